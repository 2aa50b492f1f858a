/*
 * Holds the client's own upgrade data as plain fields behind getters and setters. Nothing is
 * checked, so any value, including null strings and zero codes, is stored and returned as given.
 */
package com.galnovio.gfan.common.vo;

import java.io.Serializable;

/**
 * 客户端升级信息: the market client's own new version. updageLevel is 1 for an optional and 2 for
 * a forced update; forceUpdates lists comma-separated version codes that must update.
 */
public class UpdateInfo implements Serializable {

    /**
     * The serialVersionUID is fixed so that serialized instances stay readable after the class is
     * recompiled, as long as the fields stay compatible.
     */
    private static final long serialVersionUID = -1270961424567893512L;

    // 升级级别
    private int updageLevel;
    // 版本号
    private int versionCode;
    // 版本名
    private String versionName;
    // 升级说明
    private String description;
    // 下载地址
    private String apkUrl;
    // 必须升级的版本号, comma-separated
    private String forceUpdates;

    public String getApkUrl() {
        return apkUrl;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returned as the raw comma-separated text; splitting it and comparing it with an installed
     * version code is left to the caller.
     */
    public String getForceUpdates() {
        return forceUpdates;
    }

    public int getUpdageLevel() {
        return updageLevel;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Stored without trimming or any check on the address.
     */
    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setForceUpdates(String forceUpdates) {
        this.forceUpdates = forceUpdates;
    }

    public void setUpdageLevel(int updageLevel) {
        this.updageLevel = updageLevel;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String toString() {
        // Includes every field, the description and download address as well, so the printed form
        // shows the whole record.
        return "UpdateInfo{" +
                "updageLevel=" + updageLevel +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", description='" + description + '\'' +
                ", apkUrl='" + apkUrl + '\'' +
                ", forceUpdates='" + forceUpdates + '\'' +
                '}';
    }
}
