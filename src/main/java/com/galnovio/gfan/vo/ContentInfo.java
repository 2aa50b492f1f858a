/*
 * Serializable record of one editorial recommendation: an integer id, text fields, a publication
 * Date and a nested ProductInfo for the recommended product. The setters store references as
 * given, so the Date object is shared with the caller, and calling setTime on it later also
 * changes this record. toString concatenates every field, and null fields print as "null".
 */
package com.galnovio.gfan.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * 编辑推荐内容 with the product it recommends.
 */
public class ContentInfo implements Serializable {

    private static final long serialVersionUID = -1566037325405618209L;

    // 内容id
    private int id;
    // 应用id
    private String appid;
    // 描述
    private String description;
    // 应用名
    private String name;
    // 图片
    private String logo;
    // 发布时间
    private Date publishTime;
    // 标题
    private String title;
    // 推荐的产品
    private ProductInfo productinfo;

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public ProductInfo getProductinfo() {
        return productinfo;
    }

    public Date getPublishTime() {
        return publishTime;
    }

    public String getTitle() {
        return title;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Serializing a ContentInfo also writes this object, so a non-null productinfo whose class is
     * not Serializable makes writeObject throw NotSerializableException.
     */
    public void setProductinfo(ProductInfo productinfo) {
        this.productinfo = productinfo;
    }

    public void setPublishTime(Date publishTime) {
        this.publishTime = publishTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Concatenation uses the Date's and the ProductInfo's own toString, and null fields print
        // as "null" instead of throwing.
        return "ContentInfo{" +
                "id=" + id +
                ", appid='" + appid + '\'' +
                ", description='" + description + '\'' +
                ", name='" + name + '\'' +
                ", logo='" + logo + '\'' +
                ", publishTime=" + publishTime +
                ", title='" + title + '\'' +
                ", productinfo=" + productinfo +
                '}';
    }
}
