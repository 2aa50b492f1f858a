/*
 * Stand-in for ShareSDK's Tencent Weibo platform (cn.sharesdk.tencent.weibo), which no package
 * registry we reach serves. Never authorised; sharing reports onError (see AbstractWeibo).
 */
package cn.sharesdk.tencent.weibo;

import cn.sharesdk.framework.AbstractWeibo;

public class TencentWeibo extends AbstractWeibo {

    public static final String NAME = "TencentWeibo";

    @Override
    public String getName() {
        return NAME;
    }

    public static class ShareParams extends AbstractWeibo.ShareParams {
        public String imagePath;
    }
}
