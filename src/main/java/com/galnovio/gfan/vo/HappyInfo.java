/*
 * Serializable holder for a logo string, a type string and a boolean mark, each read and written
 * through a plain getter and setter.
 */
package com.galnovio.gfan.vo;

import java.io.Serializable;

public class HappyInfo implements Serializable {
    private static final long serialVersionUID = -5933889303474578616L;
    private String logo;
    private String type;
    private boolean mark;

    public String getLogo() {
        return logo;
    }

    /**
     * The boolean is read through getMark rather than isMark; it returns false until setMark is
     * called.
     */
    public boolean getMark() {
        return mark;
    }

    public String getType() {
        return type;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setMark(boolean mark) {
        this.mark = mark;
    }

    public void setType(String type) {
        this.type = type;
    }
}
