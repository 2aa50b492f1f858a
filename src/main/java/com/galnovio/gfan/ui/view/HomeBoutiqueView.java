/*
 * Tab host for the boutique section that builds five fragments, passing each its index under
 * HOME_BOUTIQUE_TYPE. Indices 0 to 3 become BoutiqueFragment, matching the HOME_BOUTIQUE_*
 * constants, and index 4 becomes GfanForumFragment.
 */
package com.galnovio.gfan.ui.view;

import android.content.Context;
import android.os.Bundle;

import com.galnovio.gfan.R;
import com.galnovio.gfan.ui.fragment.BoutiqueFragment;
import com.galnovio.gfan.ui.fragment.GfanForumFragment;
import com.galnovio.gfan.ui.fragment.base.BaseFragment;
import com.galnovio.gfan.ui.view.base.AbsFragmentHomeView;

import java.util.ArrayList;
import java.util.List;

public class HomeBoutiqueView extends AbsFragmentHomeView {
    
    public static final String HOME_BOUTIQUE_TYPE = "home_boutique_type";
    
    public static final int HOME_BOUTIQUE_RECOMMOEND = 0;
    public static final int HOME_BOUTIQUE_HOT = 1;
    public static final int HOME_BOUTIQUE_NEW = 2;
    public static final int HOME_BOUTIQUE_NECESSARY = 3;
    
    public HomeBoutiqueView(Context context) {
        super(context);
    }

    @Override
    public int getType() {
        return R.string.home_boutique;
    }

    @Override
    protected String[] getTabNames() {
        
        return mContext.getResources()
                .getStringArray(R.array.home_boutique_tab);
    }

    @Override
    protected List<BaseFragment> getFragments() {
        
        List<BaseFragment> mFragmentList = new ArrayList<BaseFragment>();
        
        // The count is fixed at 5 and does not read getTabNames, unlike the other home views.
        // Fragment i lines up with tab name i only as far as the home_boutique_tab array also has
        // five entries.
        for(int i = 0; i < 5; i++){
            Bundle mBundle = new Bundle();
            mBundle.putInt(HOME_BOUTIQUE_TYPE,i);
            
            // the last tab is the forum
            if (i < 4) {
                mFragmentList.add(new BoutiqueFragment(this, mBundle));
            } else{
                mFragmentList.add(new GfanForumFragment(this, mBundle));
            }
        }
        
        return mFragmentList;
    }
   
}
