/*
 * Stand-in for the TalkingData analytics SDK (com.tendcloud.tenddata), which no package registry
 * we reach serves. Nothing is sent anywhere: page starts and ends are only logged.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.util.Log;

public class TCAgent {

    private static final String TAG = "TCAgent";

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause " + activity.getClass().getSimpleName());
    }
}
