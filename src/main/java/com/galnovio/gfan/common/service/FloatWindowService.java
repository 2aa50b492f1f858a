package com.galnovio.gfan.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import com.galnovio.gfan.ui.FloatWindowManager;

/**
 * Shows the small floating window while it runs and removes the floating windows when it stops.
 * Without the permission to draw over other apps it stops at once.
 */
public class FloatWindowService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        FloatWindowManager.createSmallWindow(getApplicationContext());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        FloatWindowManager.destroyFloatWindow(getApplicationContext());
        super.onDestroy();
    }
}
