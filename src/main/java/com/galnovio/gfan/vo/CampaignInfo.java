/*
 * Serializable view of a campaign entry as shown to a user. It holds identity, times and texts as
 * strings, a participant count, a win flag, three share picture links, a popularity value and
 * whether the current user has already joined. Each field is plain storage with one getter and one
 * setter, and nothing converts or cross-checks them. So isHot (a string) and hot (a long) are set
 * independently and can disagree.
 */
package com.galnovio.gfan.vo;

import java.io.Serializable;

/**
 * 參賽信息
 */
public class CampaignInfo implements Serializable {

    /**
     * Fixed serialization id; changing it stops earlier serialized instances from deserializing.
     */
    private static final long serialVersionUID = -5729884592456041389L;

    // 活动对象Id
    private String id;
    // 活动名称
    private String name;
    // 开始时间
    private String startTime;
    //结束时间
    private String endTime;
    // 活动介绍
    private String introduction;
    //规则提示
    private String rule;
    // 是否热门
    private String isHot;
    // 参赛人数
    private int joinpeople;
    // 参赛大图
    private String picurl;
    //是否我是幸运儿
    private int iswin;
    //活动提示信息
    private String rulepic;
    /**
     * 是否已经参加过大赛--true | false
     */
    private boolean isActivate;

    /**
     * 分享图片1
     */
    private String sharePic1;

    /**
     * 分享图片2
     */
    private String sharePic2;

    /**
     * 分享图片3
     */
    private String sharePic3;

    /**
     * 热度
     */
    private long hot;


    public String getEndTime() {
        return endTime;
    }

    public long getHot() {
        return hot;
    }

    public String getId() {
        return id;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getIsHot() {
        return isHot;
    }

    public int getIswin() {
        return iswin;
    }

    /**
     * The participant count is an int, so values above 2147483647 cannot be held; the setter takes
     * an int as well.
     */
    public int getJoinpeople() {
        return joinpeople;
    }

    public String getName() {
        return name;
    }

    public String getPicurl() {
        return picurl;
    }

    public String getRule() {
        return rule;
    }

    public String getRulepic() {
        return rulepic;
    }

    /**
     * The three share picture slots are independent; any may be null, and none is checked for
     * being a link.
     */
    public String getSharePic1() {
        return sharePic1;
    }

    public String getSharePic2() {
        return sharePic2;
    }

    public String getSharePic3() {
        return sharePic3;
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * Getter and setter follow the boolean bean pattern, so bean introspection reports this
     * property as activate, not isActivate.
     */
    public boolean isActivate() {
        return isActivate;
    }

    /**
     * Pairs with isActivate() above to form that single activate property; it defaults to false
     * until called.
     */
    public void setActivate(boolean isActivate) {
        this.isActivate = isActivate;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setHot(long hot) {
        this.hot = hot;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setIsHot(String isHot) {
        this.isHot = isHot;
    }

    public void setIswin(int iswin) {
        this.iswin = iswin;
    }

    public void setJoinpeople(int joinpeople) {
        this.joinpeople = joinpeople;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public void setRulepic(String rulepic) {
        this.rulepic = rulepic;
    }

    public void setSharePic1(String sharePic1) {
        this.sharePic1 = sharePic1;
    }

    public void setSharePic2(String sharePic2) {
        this.sharePic2 = sharePic2;
    }

    public void setSharePic3(String sharePic3) {
        this.sharePic3 = sharePic3;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    @Override
    public String toString() {
        // Lists every field except isActivate and hot, so a logged instance does not show the
        // joined state or the popularity value.
        return "CampaignInfo{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", introduction='" + introduction + '\'' +
                ", rule='" + rule + '\'' +
                ", isHot='" + isHot + '\'' +
                ", joinpeople=" + joinpeople +
                ", picurl='" + picurl + '\'' +
                ", iswin=" + iswin +
                ", rulepic='" + rulepic + '\'' +
                ", sharePic1='" + sharePic1 + '\'' +
                ", sharePic2='" + sharePic2 + '\'' +
                ", sharePic3='" + sharePic3 + '\'' +
                '}';
    }
}
