/*
 * Serializable record of one contest's details. It holds the name, start and end times kept as
 * strings, picture links, introduction text, a participant count and three int flags or codes. It
 * only stores values: no method parses the times or validates the ints, so a time string is
 * whatever was supplied and an int field reads 0 when it was never set.
 */
package com.galnovio.gfan.vo;

import java.io.Serializable;

/**
 * 参赛详情
 */

public class CampaignDetail implements Serializable {

    /**
     * A fixed id lets Java serialization keep reading stored instances after compatible field
     * edits; changing it makes previously serialized objects fail to load.
     */
    private static final long serialVersionUID = -412617341563080983L;

    /**
     * id
     */
    private String campaignId;

    /**
     * 大赛名称
     */
    private String name;

    /**
     * 开始时间
     */
    private String start_time;

    /**
     * 结束时间
     */
    private String end_time;

    /**
     * 大图
     */
    private String picurl;

    /**
     * 大赛介绍
     */
    private String introduction;

    /**
     * 规则图片
     */
    private String picrule;

    /**
     * 参与人数
     */
    private long joinPeoples;

    /**
     * 是否中奖
     */
    private int isWin;

    /**
     * 是否有热门标签
     */
    private int hot;

    /**
     * 规则类型
     */
    private int rule;

    /**
     * Static accessor for the serialization id; it returns the constant above and does not depend
     * on any instance.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getEnd_time() {
        return end_time;
    }

    public int getHot() {
        return hot;
    }

    public String getIntroduction() {
        return introduction;
    }

    public int getIsWin() {
        return isWin;
    }

    public long getJoinPeoples() {
        return joinPeoples;
    }

    public String getName() {
        return name;
    }

    public String getPicrule() {
        return picrule;
    }

    public String getPicurl() {
        return picurl;
    }

    public int getRule() {
        return rule;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public void setHot(int hot) {
        this.hot = hot;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setIsWin(int isWin) {
        this.isWin = isWin;
    }

    public void setJoinPeoples(long joinPeoples) {
        this.joinPeoples = joinPeoples;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPicrule(String picrule) {
        this.picrule = picrule;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public void setRule(int rule) {
        this.rule = rule;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    @Override
    public String toString() {
        // Covers the id, name, times, pictures, introduction and hot only; joinPeoples, isWin and
        // rule are left out of this text.
        return "CampaignDetail{" +
                "campaignId=" + campaignId +
                ", name='" + name + '\'' +
                ", start_time='" + start_time + '\'' +
                ", end_time='" + end_time + '\'' +
                ", picurl='" + picurl + '\'' +
                ", introduction='" + introduction + '\'' +
                ", picrule='" + picrule + '\'' +
                ", hot='" + hot +
                '}';
    }
}
