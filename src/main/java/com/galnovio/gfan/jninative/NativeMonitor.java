/*
 * Loads the gfannative native library on class initialization and declares its single native init
 * call.
 */
package com.galnovio.gfan.jninative;

public class NativeMonitor {

    static {
        System.loadLibrary("gfannative");
    }

    public static native int init(String storeVerson, String sourceId,
            String previousSourceId, String channelId, int screen,
            String market, String pkg);

}
