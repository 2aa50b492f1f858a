package com.galnovio.gfan.common.vo;

import java.io.Serializable;

/**
 * 下载任务信息: one download as Session sees it in the download provider. Passed in Bundles and
 * Intents, so it is Serializable; the icon may be a Drawable and is therefore transient.
 */
public class DownloadInfo implements Serializable {

    private static final long serialVersionUID = 7613527108219043548L;

    // 下载id
    public long id;
    public String mPackageName;
    public String mAppName;
    // 下载来源
    public int mSource;
    // 图标: a Drawable for the bundled sources, else the icon url String
    public transient Object mIconUrl;
    // Session 下载表中的键: the package name, or the id when there is none
    public String mKey;
    public int mControl;
    public int mStatus;
    public int download_type;
    // 活动id
    public String isCampgian;
    // 活动是否中奖
    public String isCampgian_win;
    public String mFilePath;
    public long mTotalSize;
    public long mCurrentSize;
    // 进度文字, like "45%"
    public String mProgress;
    // 进度 0..100
    public int mProgressNumber;
    // 进度等级
    public int mProgressLevel;

    @Override
    public String toString() {
        return "DownloadInfo{" +
                "id=" + id +
                ", mPackageName='" + mPackageName + '\'' +
                ", mAppName='" + mAppName + '\'' +
                ", mKey='" + mKey + '\'' +
                ", mControl=" + mControl +
                ", mStatus=" + mStatus +
                ", mFilePath='" + mFilePath + '\'' +
                ", mProgress='" + mProgress + '\'' +
                ", mProgressLevel=" + mProgressLevel +
                '}';
    }
}
