/*
 * Serializable holder for a web link: an id, the page address, a numeric time and a title.
 * Accessors store and return values untouched, and toString prints all four fields.
 */
package com.galnovio.gfan.vo;

import java.io.Serializable;

/**
 * 运营链接: 网页 (the target of a banner of type "webview").
 */
public class WebViewInfo implements Serializable {

    private static final long serialVersionUID = -6698212436046951920L;

    // 链接id
    private String id;
    // 网页地址
    private String url;
    // 时间
    private long time;
    // 标题
    private String title;

    public String getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The time is stored as a raw long with no unit conversion, so its unit is whatever the
     * producer used.
     */
    public void setTime(long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "WebViewInfo{" +
                "id='" + id + '\'' +
                ", url='" + url + '\'' +
                ", time=" + time +
                ", title='" + title + '\'' +
                '}';
    }
}
