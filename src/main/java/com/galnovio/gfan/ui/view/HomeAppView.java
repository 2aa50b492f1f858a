/*
 * Tab host for the app section, with one CommonAppFragment for each entry of R.array.home_app_tab.
 * Each fragment receives its tab index under HOME_APP_TYPE; the HOME_APP_* constants name those
 * index values 0 to 4.
 */
package com.galnovio.gfan.ui.view;

import android.content.Context;
import android.os.Bundle;

import com.galnovio.gfan.R;
import com.galnovio.gfan.ui.fragment.CommonAppFragment;
import com.galnovio.gfan.ui.fragment.base.BaseFragment;
import com.galnovio.gfan.ui.view.base.AbsFragmentHomeView;

import java.util.ArrayList;
import java.util.List;

public class HomeAppView extends AbsFragmentHomeView {
    
    public static final String HOME_APP_TYPE = "home_app_type";
    
    public static final int HOME_APP_RECOMMEND = 0;
    public static final int HOME_APP_HOT = 1;
    public static final int HOME_APP_CATEGORY  = 2;
    public static final int HOME_APP_LOCALIZATION  = 3;
    public static final int HOME_APP_BILLBOARD  = 4;
    
    public HomeAppView(Context context) {
        super(context);
    }

    @Override
    public int getType() {
        return R.string.home_app;
    }

    @Override
    protected String[] getTabNames() {
        return mContext.getResources()
                .getStringArray(R.array.home_app_tab);
    }

    @Override
    protected List<BaseFragment> getFragments() {
        
        List<BaseFragment> mFragmentList = new ArrayList<BaseFragment>();
        
        // The fragment count follows the length of the tab-name array, so tab i always pairs with
        // the fragment built with index i. The array is read again on every iteration.
        for(int i = 0; i < getTabNames().length; i++){
            Bundle mBundle = new Bundle();
            mBundle.putInt(HOME_APP_TYPE,i);
            mFragmentList.add(new CommonAppFragment(this, mBundle));
        }
        
        return mFragmentList;
    }

   
}
