package com.galnovio.gfan.common.vo;

import java.io.Serializable;

/**
 * 应用标签: a tag shown on the detail page (characteristic, safety check or related tag).
 * setTagName returns this so a tag can be made in one expression.
 */
public class TagsInfo implements Serializable {

    private static final long serialVersionUID = 6651893120657794431L;

    // 标签id
    private String tagId;
    // 标签名
    private String tagName;
    // 状态
    private int status;
    // 相关应用数
    private String appCount;

    public String getAppCount() {
        return appCount;
    }

    public int getStatus() {
        return status;
    }

    public String getTagId() {
        return tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setAppCount(String appCount) {
        this.appCount = appCount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public TagsInfo setTagName(String tagName) {
        this.tagName = tagName;
        return this;
    }

    @Override
    public String toString() {
        return "TagsInfo{" +
                "tagId='" + tagId + '\'' +
                ", tagName='" + tagName + '\'' +
                ", status=" + status +
                ", appCount='" + appCount + '\'' +
                '}';
    }
}
