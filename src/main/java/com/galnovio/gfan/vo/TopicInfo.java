/*
 * Serializable holder for one topic: id, title, description, logo reference and three counters.
 * Fields are set one by one with no validation, so an instance can hold any mix of nulls and
 * zeros. toString prints all seven fields.
 */
package com.galnovio.gfan.vo;

import java.io.Serializable;

/**
 * 专题信息. Passed in Intents as a Serializable extra and kept inside a Banner.
 */
public class TopicInfo implements Serializable {

    /**
     * This value must stay the same for as long as serialized copies of this class need to be read
     * back.
     */
    private static final long serialVersionUID = 8370215617453307431L;

    // 专题id
    private String id;
    // 标题
    private String title;
    // 描述
    private String description;
    // 图片
    private String logo;
    // 应用数
    private int app_count;
    // 浏览数
    private long browse_count;
    // 热度
    private long hot;

    /**
     * app_count is an int, unlike the two long counters, so it cannot hold values above
     * Integer.MAX_VALUE.
     */
    public int getApp_count() {
        return app_count;
    }

    public String getDescription() {
        return description;
    }

    public long getHot() {
        return hot;
    }

    public String getId() {
        return id;
    }

    public String getLogo() {
        return logo;
    }

    public String getTitle() {
        return title;
    }

    public void setApp_count(int app_count) {
        this.app_count = app_count;
    }

    public void setBrowse_count(long browse_count) {
        this.browse_count = browse_count;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * hot is stored as given, with no range check, so negative values are kept as well.
     */
    public void setHot(long hot) {
        this.hot = hot;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "TopicInfo{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", logo='" + logo + '\'' +
                ", app_count=" + app_count +
                ", browse_count=" + browse_count +
                ", hot=" + hot +
                '}';
    }
}
