/*
 * Serializable row that holds up to three CategoryInfo cells, each set and read on its own, and
 * any of which may be null.
 */
package com.galnovio.gfan.vo;

import java.io.Serializable;

public class CategoryItemInfo implements Serializable {

    /**
     *  三列
     */
    private CategoryInfo info_a;
    /**
     * The second and third cells, filled only through their own setters, in the same way as
     * info_a.
     */
    private CategoryInfo info_b;
    private CategoryInfo info_c;

    public CategoryInfo getInfo_a() {
        return info_a;
    }

    public CategoryInfo getInfo_b() {
        return info_b;
    }

    public CategoryInfo getInfo_c() {
        return info_c;
    }

    public void setInfo_a(CategoryInfo info_a) {
        this.info_a = info_a;
    }

    public void setInfo_b(CategoryInfo info_b) {
        this.info_b = info_b;
    }

    public void setInfo_c(CategoryInfo info_c) {
        this.info_c = info_c;
    }
}
