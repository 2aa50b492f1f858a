/*
 * Serializable item with an id, a logo string, an int type and a single hot-words string; values
 * pass through the setters and getters unchanged.
 */
package com.galnovio.gfan.vo;

import java.io.Serializable;

public class DiagramInfo implements Serializable {
    private static final long serialVersionUID = -8441416254883073387L;
    private String id;
    private String logo;
    private int type;
    /**
     * Hot words stay one string, so any splitting into separate words is left to the caller.
     */
    private String hotwords;

    public String getHotwords() {
        return hotwords;
    }

    public String getId() {
        return id;
    }

    public String getLogo() {
        return logo;
    }

    public int getType() {
        return type;
    }

    public void setHotwords(String hotwords) {
        this.hotwords = hotwords;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setType(int type) {
        this.type = type;
    }
}
