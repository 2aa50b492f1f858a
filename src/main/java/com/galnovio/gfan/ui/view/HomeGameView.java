/*
 * Tab host for the game section, with one CommonGameFragment for each entry of
 * R.array.home_game_tab. Each fragment receives its tab index under HOME_GAME_TYPE; the
 * HOME_GAME_* constants name those index values 0 to 4.
 */
package com.galnovio.gfan.ui.view;

import android.content.Context;
import android.os.Bundle;

import com.galnovio.gfan.R;
import com.galnovio.gfan.ui.fragment.CommonGameFragment;
import com.galnovio.gfan.ui.fragment.base.BaseFragment;
import com.galnovio.gfan.ui.view.base.AbsFragmentHomeView;

import java.util.ArrayList;
import java.util.List;

public class HomeGameView extends AbsFragmentHomeView {
    
    public static final String HOME_GAME_TYPE = "home_game_type";
    
    public static final int HOME_GAME_RECOMMEND = 0;
    public static final int HOME_GAME_HOT = 1;
    public static final int HOME_GAME_CATEGORY  = 2;
    public static final int HOME_GAME_LOCALIZATION  = 3;
    public static final int HOME_GAME_BIG  = 4;
    
    public HomeGameView(Context context) {
        super(context);
    }

    @Override
    public int getType() {
        return R.string.home_game;
    }

    @Override
    protected String[] getTabNames() {
        return mContext.getResources()
                .getStringArray(R.array.home_game_tab);
    }

    @Override
    protected List<BaseFragment> getFragments() {
        
        List<BaseFragment> mFragmentList = new ArrayList<BaseFragment>();
        
        // The fragment count follows the length of the tab-name array, so tab i always pairs with
        // the fragment built with index i. The array is read again on every iteration.
        for(int i = 0; i < getTabNames().length; i++){
            Bundle mBundle = new Bundle();
            mBundle.putInt(HOME_GAME_TYPE,i);
            mFragmentList.add(new CommonGameFragment(this, mBundle));
        }
        
        return mFragmentList;
    }
 
}
