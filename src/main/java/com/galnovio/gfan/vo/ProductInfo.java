/*
 * Serializable description of one app product. It holds identity and package, version code and
 * name, rating, author, category, icon link, size text, short description, source type, an md5
 * string, a flag, download and hot counts, a corner mark object, an int state and a free extension
 * string. It can be built empty and filled through setters, or filled in one step through the
 * nineteen-argument constructor; either way the values are stored unchanged. No method checks or
 * derives anything, so values such as rating or state are whatever was supplied.
 */
package com.galnovio.gfan.vo;

import com.galnovio.gfan.common.widget.CornerMark;

import java.io.Serializable;

/**
 * 产品信息
 */
public class ProductInfo implements Serializable {

    /**
     * 产品id
     */
    private String id;

    /**
     * 包名
     */
    private String packagename;

    /**
     * 版本号
     */
    private int version_code;

    /**
     * 版本名
     */
    private String version_name;

    /**
     * 应用名
     */
    private String name;

    /**
     * 应用评分
     */
    private float rating;

    /**
     * 作者
     */
    private String author_name;

    /**
     * 产品类别
     */
    private String sub_category;

    /**
     * 图标链接
     */
    private String icon_url;

    /**
     * 包大小
     */
    private String app_size;

    /**
     * 短描述
     */
    private String short_description;

    /**
     * 来源类型
     */
    private String source_type;

    /**
     * md5校验值
     */
    private String rsa_md5;

    /**
     * 标志
     */
    private String flag;

    /**
     * 下载量
     */
    private int product_download;

    /**
     * 热度
     */
    private int hot_rating;

    /**
     * 角标
     */
    private CornerMark cornermark;

    /**
     * Kept as a plain int that reads 0 until set; this class gives it no special values.
     */
    private int state;

    /**
     * 拓展字段
     */
    private String product_info;

    /**
     * Leaves every field null, 0 or 0.0f, so callers then fill fields one setter at a time.
     */
    public ProductInfo() {
        super();
    }

    /**
     * Arguments follow this list, not the field order: rsa_md5 comes fifth, right after
     * version_name; rating comes ninth, after sub_category; and app_size comes before icon_url.
     * With so many adjacent String parameters, the compiler cannot catch two of them being
     * swapped, for example passing name where author_name belongs.
     */
    public ProductInfo(String id, String packagename, int version_code, String version_name, String rsa_md5, String name, String author_name, String sub_category, float rating, String app_size, String icon_url, String short_description, String source_type, String flag, int product_download, int hot_rating, CornerMark cornermark, int state, String product_info) {
        this.id = id;
        this.packagename = packagename;
        this.version_code = version_code;
        this.version_name = version_name;
        this.rsa_md5 = rsa_md5;
        this.name = name;
        this.author_name = author_name;
        this.sub_category = sub_category;
        this.rating = rating;
        this.app_size = app_size;
        this.icon_url = icon_url;
        this.short_description = short_description;
        this.source_type = source_type;
        this.flag = flag;
        this.product_download = product_download;
        this.hot_rating = hot_rating;
        this.cornermark = cornermark;
        this.state = state;
        this.product_info = product_info;
    }

    public String getApp_size() {
        return app_size;
    }

    public String getAuthor_name() {
        return author_name;
    }

    /**
     * Serializing a ProductInfo also writes this object, so Java serialization throws
     * NotSerializableException unless the CornerMark instance's class is serializable or the field
     * is null.
     */
    public CornerMark getCornermark() {
        return cornermark;
    }

    public String getFlag() {
        return flag;
    }

    public int getHot_rating() {
        return hot_rating;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPackagename() {
        return packagename;
    }

    /**
     * Download and hot counts are ints, so values above 2147483647 cannot be held.
     */
    public int getProduct_download() {
        return product_download;
    }

    public String getProduct_info() {
        return product_info;
    }

    /**
     * rating is a float, while app_size is a String that holds display text and is never used as a
     * number here.
     */
    public float getRating() {
        return rating;
    }

    /**
     * Returns the md5 text as stored; this class never computes it or compares it against a file.
     */
    public String getRsa_md5() {
        return rsa_md5;
    }

    public String getShort_description() {
        return short_description;
    }

    public String getSource_type() {
        return source_type;
    }

    public int getState() {
        return state;
    }

    public String getSub_category() {
        return sub_category;
    }

    public int getVersion_code() {
        return version_code;
    }

    public String getVersion_name() {
        return version_name;
    }

    public void setApp_size(String app_size) {
        this.app_size = app_size;
    }

    public void setAuthor_name(String author_name) {
        this.author_name = author_name;
    }

    public void setCornermark(CornerMark cornermark) {
        this.cornermark = cornermark;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setHot_rating(int hot_rating) {
        this.hot_rating = hot_rating;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public void setProduct_download(int product_download) {
        this.product_download = product_download;
    }

    public void setProduct_info(String product_info) {
        this.product_info = product_info;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setRsa_md5(String rsa_md5) {
        this.rsa_md5 = rsa_md5;
    }

    public void setShort_description(String short_description) {
        this.short_description = short_description;
    }

    public void setSource_type(String source_type) {
        this.source_type = source_type;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setSub_category(String sub_category) {
        this.sub_category = sub_category;
    }

    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }

    @Override
    public String toString() {
        // Uses square brackets, unlike the braces in the other classes, and includes all nineteen
        // fields; cornermark is printed through its own toString, or as null when unset.
        return "ProductInfo[" +
                "id='" + id + '\'' +
                ", packagename='" + packagename + '\'' +
                ", version_code=" + version_code +
                ", version_name='" + version_name + '\'' +
                ", rsa_md5='" + rsa_md5 + '\'' +
                ", name='" + name + '\'' +
                ", author_name='" + author_name + '\'' +
                ", sub_category='" + sub_category + '\'' +
                ", rating=" + rating +
                ", app_size='" + app_size + '\'' +
                ", icon_url='" + icon_url + '\'' +
                ", short_description='" + short_description + '\'' +
                ", source_type='" + source_type + '\'' +
                ", flag='" + flag + '\'' +
                ", product_download=" + product_download +
                ", hot_rating=" + hot_rating +
                ", cornermark=" + cornermark +
                ", state=" + state +
                ", product_info='" + product_info + '\'' +
                ']';
    }
}
