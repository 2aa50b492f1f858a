/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no package
 * registry we reach serves. It holds only what the app calls: setting the touch mode of the content
 * above the menu. The app's menu is its own MenuActivity, so there is no menu to drag here and the
 * mode has nothing to act on.
 */
package com.jeremyfeinstein.slidingmenu.lib;

public class SlidingMenu {

    public static final int TOUCHMODE_FULLSCREEN = 1;

    public static final int TOUCHMODE_NONE = 2;

    public void setTouchModeAbove(int mode) {
    }
}
