/*
 * Serializable record of one gift and the app it belongs to. It holds the gift id, picture, name,
 * description and start and end times, plus the app's name, package name, icon link and apk name.
 * Each field has one getter and one setter that store and return the value as given. No check
 * links the fields, for example that end_time falls after start_time.
 */
package com.galnovio.gfan.vo;

import java.io.Serializable;

/**
 * 赠品类
 */
public class GiftInfo implements Serializable {
    /**
     * 赠品id
     */
    private String id;

    /**
     * 大图
     */
    private String pic;

    /**
     * 赠品名称
     */
    private String goods_name;

    /**
     * 开始时间
     */
    private int start_time;

    /**
     * 结束时间
     */
    private int end_time;

    /**
     * 描述
     */
    private String desc;

    /**
     * 应用名字
     */
    private String name;

    /**
     * 包名
     */
    private String packageName;

    /**
     * 图标url
     */
    private String iconUrl;

    /**
     * apk名字
     */
    private String apkName;


    public String getApkName() {
        return apkName;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Times are ints here, unlike the string times in the campaign classes, so any conversion
     * happens outside this class; unset times read as 0.
     */
    public int getEnd_time() {
        return end_time;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * packageName and apkName are stored separately and neither is derived from the other.
     */
    public String getPackageName() {
        return packageName;
    }

    public String getPic() {
        return pic;
    }

    public int getStart_time() {
        return start_time;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setEnd_time(int end_time) {
        this.end_time = end_time;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setStart_time(int start_time) {
        this.start_time = start_time;
    }

    @Override
    public String toString() {
        // Prints all ten fields, with the strings in single quotes and the two int times bare, so
        // an unset string shows as 'null'.
        return "GiftInfo{" +
                "id='" + id + '\'' +
                ", pic='" + pic + '\'' +
                ", goods_name='" + goods_name + '\'' +
                ", start_time=" + start_time +
                ", end_time=" + end_time +
                ", desc='" + desc + '\'' +
                ", name='" + name + '\'' +
                ", packageName='" + packageName + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", apkName='" + apkName + '\'' +
                '}';
    }
}
