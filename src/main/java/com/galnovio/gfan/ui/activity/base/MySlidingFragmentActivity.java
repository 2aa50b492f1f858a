package com.galnovio.gfan.ui.activity.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galnovio.gfan.Session;
import com.tendcloud.tenddata.TCAgent;

public class MySlidingFragmentActivity extends FragmentActivity {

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
