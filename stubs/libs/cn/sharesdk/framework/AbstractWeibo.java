/*
 * Stand-in for ShareSDK's AbstractWeibo (cn.sharesdk.framework), which no package registry we
 * reach serves. The sign-in and sharing service is not available here: no platform is ever
 * authorised, and authorize() and share() report onError to the listener.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

public abstract class AbstractWeibo {

    /** Action code reported for authorize(). */
    public static final int ACTION_AUTHORIZING = 1;

    /** Action code reported for share(); the app's listeners check for 9. */
    public static final int ACTION_SHARE = 9;

    private WeiboActionListener mListener;

    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }

    /**
     * Returns the platform of that name ("SinaWeibo", "QZone", "TencentWeibo"), or null for any
     * other name.
     */
    public static AbstractWeibo getWeibo(Context context, String name) {
        if (SinaWeibo.NAME.equals(name)) {
            return new SinaWeibo();
        } else if (QZone.NAME.equals(name)) {
            return new QZone();
        } else if (TencentWeibo.NAME.equals(name)) {
            return new TencentWeibo();
        }
        return null;
    }

    public abstract String getName();

    public boolean isValid() {
        return false;
    }

    public void setWeiboActionListener(WeiboActionListener listener) {
        mListener = listener;
    }

    public void authorize() {
        notAvailable(ACTION_AUTHORIZING);
    }

    public void share(ShareParams params) {
        notAvailable(ACTION_SHARE);
    }

    private void notAvailable(int action) {
        if (mListener != null) {
            mListener.onError(this, action,
                    new UnsupportedOperationException(getName() + " is not available here"));
        }
    }

    public static class ShareParams {
        public String text;
    }
}
