/*
 * Stand-in for ShareSDK's QZone platform (cn.sharesdk.tencent.qzone), which no package registry
 * we reach serves. Never authorised; sharing reports onError (see AbstractWeibo).
 */
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.AbstractWeibo;

public class QZone extends AbstractWeibo {

    public static final String NAME = "QZone";

    @Override
    public String getName() {
        return NAME;
    }

    public static class ShareParams extends AbstractWeibo.ShareParams {
        public String title;
        public String titleUrl;
        public String imageUrl;
        public String site;
        public String siteUrl;
    }
}
