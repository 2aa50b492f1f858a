/*
 * Plain serializable holder for one category or tag entry: two identifiers, a type, display text,
 * a logo reference, a position string and an app count. Each of the eight fields has one accessor
 * pair that stores or returns the value as given, so nulls and zero pass through unchanged, and
 * toString prints all eight.
 */
package com.galnovio.gfan.vo;

import java.io.Serializable;

/**
 * 分类/标签. pos is the dotted position (like "1.1.2") the lists are sorted and grouped by.
 */
public class CategoryInfo implements Serializable {

    /**
     * Changing this value makes Java serialization reject previously written instances with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 4473159962850207215L;

    // 分类id
    private String category_id;
    // id
    private String id;
    // 类型: category 或 tag
    private String type;
    // 描述
    private String description;
    // 位置
    private String pos;
    // 标题
    private String title;
    // 图标
    private String logo;
    // 应用数
    private long count;

    public String getCategory_id() {
        return category_id;
    }

    public long getCount() {
        return count;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getLogo() {
        return logo;
    }

    /**
     * pos is kept as text, so any ordering done on it compares strings and not numbers.
     */
    public String getPos() {
        return pos;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "CategoryInfo{" +
                "category_id='" + category_id + '\'' +
                ", id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", description='" + description + '\'' +
                ", pos='" + pos + '\'' +
                ", title='" + title + '\'' +
                ", logo='" + logo + '\'' +
                ", count=" + count +
                '}';
    }
}
