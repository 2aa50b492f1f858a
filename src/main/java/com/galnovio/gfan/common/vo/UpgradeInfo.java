package com.galnovio.gfan.common.vo;

import java.io.Serializable;

/**
 * 可升级应用: one installed app with a newer version on the server, keyed by package name in
 * Session's update list.
 */
public class UpgradeInfo implements Serializable {

    private static final long serialVersionUID = -4781205592413348176L;

    // 产品id
    public String pid;
    // 包名
    public String pkgName;
    // 新版本名
    public String versionName;
    // 新版本号
    public int versionCode;
    // 签名 (rsa_md5)
    public String signature;
    // 来源类型
    public String sourceType;
    public int update;
    // 应用名
    public String name;
    // 大小, already formatted like "12.5M"
    public String size;
    // 更新说明
    public String update_desc;
    // 已下载的安装包
    public String filePath;
    // 0 = 未下载, 1 = 下载中或已下载
    public int status;

    @Override
    public String toString() {
        return "UpgradeInfo{" +
                "pid='" + pid + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", name='" + name + '\'' +
                ", size='" + size + '\'' +
                ", filePath='" + filePath + '\'' +
                ", status=" + status +
                '}';
    }
}
