/*
 * Generic serializable holder that wraps one payload of any type T together with string fields for
 * an id, a logo, a type and a position. Nothing here checks or links these fields: each setter
 * overwrites one value and each getter returns it unchanged, so callers may fill them in any
 * order.
 */
package com.galnovio.gfan.vo;

import java.io.Serializable;

/**
 *
 * 通用 Banner 类,可以用来封装广告和活动等运营链接
 *
 */

public class Banner<T> implements Serializable {

    private static final long serialVersionUID = 2456834571550741872L;

    /**
     * 运营链接信息
     */
    private T object;

    /**
     * 运营链接id
     */
    private String id;

    /**
     * 小图标
     */
    private String logo;

    /**
     *
     * 广告类型
     *
     */
    private String mBannertype;

    /**
     * 广告第几屏
     */
    private String position;


    public Banner() {
        super();
    }

    /**
     * Sets only the payload; id, logo, type and position stay null until their setters run.
     */
    public Banner(T object) {
        super();
        this.object = object;
    }

    public String getId() {
        return id;
    }

    public String getLogo() {
        return logo;
    }

    public T getObject() {
        return object;
    }

    public String getPosition() {
        return position;
    }

    public String getmBannertype() {
        return mBannertype;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setmBannertype(String mBannertype) {
        this.mBannertype = mBannertype;
    }

    @Override
    public String toString() {
        // Prints just the type and the payload, so id, logo and position never appear in text
        // built from this method.
        return "Banner{" +
                "mBannertype='" + mBannertype + '\'' +
                ", object=" + object +
                '}';
    }
}
