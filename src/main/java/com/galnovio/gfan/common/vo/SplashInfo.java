package com.galnovio.gfan.common.vo;

import java.io.Serializable;

/**
 * 开屏图信息: the splash image's address and the time it was published.
 */
public class SplashInfo implements Serializable {

    private static final long serialVersionUID = 8129354401576227715L;

    // 图片地址
    public String url;
    // 时间戳
    public long timestamp;

    @Override
    public String toString() {
        return "SplashInfo{" +
                "url='" + url + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
