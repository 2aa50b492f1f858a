/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity, which no package registry we
 * reach serves: a support FragmentActivity that owns one SlidingMenu and hands it out.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private final SlidingMenu mSlidingMenu = new SlidingMenu();

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }
}
