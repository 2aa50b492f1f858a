/*
 * Hosts a single MenuManagerFragement in the fragment_container view.
 */
package com.galnovio.gfan.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.galnovio.gfan.R;
import com.galnovio.gfan.ui.fragment.MenuManagerFragement;

public class MenuActivity extends FragmentActivity {
    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_manager_fragment);
        FragmentManager fragmentManager = getSupportFragmentManager();
        mFragment = fragmentManager.findFragmentById(R.id.fragment_container /* 上下文填充新片段id. */);
        // After recreation the fragment manager has already restored the fragment, so a new one is
        // added only when none is found. commitAllowingStateLoss lets the commit go through even
        // after state was saved.
        if (mFragment == null) {
            mFragment = new MenuManagerFragement();
            fragmentManager.beginTransaction().replace(R.id.fragment_container, mFragment).commitAllowingStateLoss();
        }
    }
}
