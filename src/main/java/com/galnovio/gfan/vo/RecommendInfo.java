/*
 * Serializable recommendation group with an int id, a title, one banner ContentInfo and a list of
 * ordinary ContentInfo entries. The banner is kept apart from the list and is not one of its
 * entries.
 */
package com.galnovio.gfan.vo;

import java.io.Serializable;
import java.util.List;

public class RecommendInfo implements Serializable {

    private static final long serialVersionUID = -2543222878993733525L;

    private int id;

    private String title;

    private ContentInfo bannerContent;

    private List<ContentInfo> normalContentinfos;

    public ContentInfo getBannerContent() {
        return bannerContent;
    }

    public int getId() {
        return id;
    }

    public List<ContentInfo> getNormalContentinfos() {
        return normalContentinfos;
    }

    public String getTitle() {
        return title;
    }

    public void setBannerContent(ContentInfo bannerContent) {
        this.bannerContent = bannerContent;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Stores the list reference itself, so later changes the caller makes to that list show
     * through getNormalContentinfos, and a null list stays null.
     */
    public void setNormalContentinfos(List<ContentInfo> normalContentinfos) {
        this.normalContentinfos = normalContentinfos;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
