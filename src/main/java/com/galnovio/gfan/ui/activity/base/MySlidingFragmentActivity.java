/*
 * Sliding-menu fragment activity that fetches the Session in onCreate for subclasses, through
 * mSession. It reports each pause and resume to TCAgent before calling the superclass.
 */
package com.galnovio.gfan.ui.activity.base;

import android.os.Bundle;

import com.galnovio.gfan.Session;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tendcloud.tenddata.TCAgent;

public class MySlidingFragmentActivity extends SlidingFragmentActivity {

    protected Session mSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSession = Session.get(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        TCAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        TCAgent.onResume(this);
        super.onResume();
    }
}
