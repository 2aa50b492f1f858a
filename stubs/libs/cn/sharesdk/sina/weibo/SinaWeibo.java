/*
 * Stand-in for ShareSDK's Sina Weibo platform (cn.sharesdk.sina.weibo), which no package registry
 * we reach serves. Never authorised; sharing reports onError (see AbstractWeibo).
 */
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.AbstractWeibo;

public class SinaWeibo extends AbstractWeibo {

    public static final String NAME = "SinaWeibo";

    @Override
    public String getName() {
        return NAME;
    }

    public static class ShareParams extends AbstractWeibo.ShareParams {
        public String imageUrl;
    }
}
