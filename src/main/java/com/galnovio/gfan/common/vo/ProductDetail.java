/*
 * Carries one product's detail data as a plain Serializable holder: five public boolean flags are
 * read and written directly, while the other fields are private and filled through setters. Only
 * some private fields have getters; others, such as price, authorName and the three counts, are
 * written here and show up only in toString. Setters and getters neither validate nor copy, so
 * each field keeps its Java default (null, 0, 0f, false) until its setter runs.
 */
package com.galnovio.gfan.common.vo;

import com.galnovio.gfan.vo.GiftInfo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * 应用详情: everything the detail page shows about one product. Passed between the detail
 * screens as a Serializable extra. The flags from the product's flag children are public fields.
 */
public class ProductDetail implements Serializable {

    /**
     * Pinned so a ProductDetail serialized into an extra deserializes in another build with the
     * same fields; changing it makes Java serialization reject such streams with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 3919706725485071627L;

    // 本地热门
    public boolean isLocal;
    // 干净轻巧
    public boolean isClean;
    // 独家首发
    public boolean isFirst;
    // 明星应用
    public boolean isStar;
    // 已请求下载, 等待开始
    public boolean isPendingDownload;
    // 产品id
    private String pid;
    // 产品类型
    private String productType;
    // 名称
    private String name;
    // 价格
    private int price;
    // 付费类型
    private int payCategory;
    // 评分
    private float rating;
    // 图标
    private String iconUrl;
    // 简介
    private String shotDes;
    // 大小 (bytes)
    private int appSize;
    // 子分类
    private String subCategory;
    // 来源类型
    private String sourceType;
    // 包名
    private String packageName;
    // 版本名
    private String versionName;
    // 版本号
    private int versionCode;
    // 评论数
    private int commentsCount;
    // 评分人数
    private int ratingCount;
    // 下载数
    private int downloadCount;
    // 详细介绍
    private String longDescription;
    // 作者
    private String authorName;
    // 发布时间
    private int publishTime;
    // 截图
    private String[] screenshot;
    // 小截图
    private String[] screenshotLdpi;
    // 更新原因
    private String upReason;
    // 更新时间
    private long upTime;
    // 权限
    private String permission;
    // 签名MD5
    private String rsaMd5;
    // 更新时间
    private long updateTime;
    // 角标
    private int miniflag;
    // 礼包
    private List<GiftInfo> giftInfos;
    // 已下载的安装包
    private String filePath;

    /**
     * Sizes above 2,147,483,647 bytes (just under 2 GiB) cannot be held here, since both the field
     * and setAppSize use int.
     */
    public int getAppSize() {
        return appSize;
    }

    /**
     * Null until setFilePath is called; nothing here checks that the path still exists on disk.
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it change this object;
     * null until setGiftInfos runs.
     */
    public List<GiftInfo> getGiftInfos() {
        return giftInfos;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPayCategory() {
        return payCategory;
    }

    public String getPid() {
        return pid;
    }

    /**
     * publishTime is an int while upTime and updateTime are long, so copying either of those into
     * it needs a narrowing cast that can drop high bits.
     */
    public int getPublishTime() {
        return publishTime;
    }

    public float getRating() {
        return rating;
    }

    public String getRsaMd5() {
        return rsaMd5;
    }

    /**
     * Returns the array reference held by this object, so writing into the returned array changes
     * this object's screenshots; getScreenshotLdpi behaves the same way.
     */
    public String[] getScreenshot() {
        return screenshot;
    }

    public String[] getScreenshotLdpi() {
        return screenshotLdpi;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setAppSize(int appSize) {
        this.appSize = appSize;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setGiftInfos(List<GiftInfo> giftInfos) {
        this.giftInfos = giftInfos;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public void setMiniflag(int miniflag) {
        this.miniflag = miniflag;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPayCategory(int payCategory) {
        this.payCategory = payCategory;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setPublishTime(int publishTime) {
        this.publishTime = publishTime;
    }

    /**
     * No range check: any float, including negative values or NaN, is kept exactly as given.
     */
    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setRatingCount(int ratingCount) {
        this.ratingCount = ratingCount;
    }

    public void setRsaMd5(String rsaMd5) {
        this.rsaMd5 = rsaMd5;
    }

    /**
     * Stores the caller's array as is; later changes the caller makes to it show through
     * getScreenshot and toString.
     */
    public void setScreenshot(String[] screenshot) {
        this.screenshot = screenshot;
    }

    public void setScreenshotLdpi(String[] screenshotLdpi) {
        this.screenshotLdpi = screenshotLdpi;
    }

    public void setShotDes(String shotDes) {
        this.shotDes = shotDes;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setUpReason(String upReason) {
        this.upReason = upReason;
    }

    public void setUpTime(long upTime) {
        this.upTime = upTime;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String toString() {
        // Lists every private field except permission and giftInfos, and none of the five public
        // flags. Arrays go through Arrays.toString so their contents print: a screenshot of
        // {"a.png", "b.png"} gives screenshot=[a.png, b.png], and a null array gives
        // screenshot=null. A null String field prints as 'null' inside the quotes, so it looks the
        // same as the literal text null.
        return "ProductDetail{" +
                "pid='" + pid + '\'' +
                ", productType='" + productType + '\'' +
                ", name='" + name + '\'' +
                ", price=" + price +
                ", payCategory=" + payCategory +
                ", rating=" + rating +
                ", iconUrl='" + iconUrl + '\'' +
                ", shotDes='" + shotDes + '\'' +
                ", appSize=" + appSize +
                ", subCategory='" + subCategory + '\'' +
                ", sourceType='" + sourceType + '\'' +
                ", packageName='" + packageName + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", commentsCount=" + commentsCount +
                ", ratingCount=" + ratingCount +
                ", downloadCount=" + downloadCount +
                ", authorName='" + authorName + '\'' +
                ", publishTime=" + publishTime +
                ", screenshot=" + Arrays.toString(screenshot) +
                ", screenshotLdpi=" + Arrays.toString(screenshotLdpi) +
                ", upReason='" + upReason + '\'' +
                ", upTime=" + upTime +
                ", rsaMd5='" + rsaMd5 + '\'' +
                ", updateTime=" + updateTime +
                ", miniflag=" + miniflag +
                ", filePath='" + filePath + '\'' +
                '}';
    }
}
