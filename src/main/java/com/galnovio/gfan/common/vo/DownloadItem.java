package com.galnovio.gfan.common.vo;

import java.io.Serializable;

/**
 * 下载地址信息: what the server answers for "get download url" of one product.
 */
public class DownloadItem implements Serializable {

    private static final long serialVersionUID = 5588196440207632981L;

    // 产品id
    public String pId;
    public String packageName;
    // 下载地址
    public String url;
    // 文件MD5
    public String fileMD5;

    @Override
    public String toString() {
        return "DownloadItem{" +
                "pId='" + pId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", url='" + url + '\'' +
                ", fileMD5='" + fileMD5 + '\'' +
                '}';
    }
}
