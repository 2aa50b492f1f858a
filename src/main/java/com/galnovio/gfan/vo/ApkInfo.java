/*
 * Serializable value object that holds a product's id, display name and package name, each set and
 * read through a plain accessor pair with no checks. toString prints all three fields. Keeping the
 * fixed serialVersionUID unchanged lets serialized instances be read back.
 */
package com.galnovio.gfan.vo;

import java.io.Serializable;

/**
 * 运营链接: 应用 (the target of a banner of type "product").
 */
public class ApkInfo implements Serializable {

    private static final long serialVersionUID = -3104738839361628245L;

    // 产品id
    private String id;
    // 名称
    private String name;
    // 包名
    private String pkgname;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPkgname() {
        return pkgname;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    @Override
    public String toString() {
        return "ApkInfo{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", pkgname='" + pkgname + '\'' +
                '}';
    }
}
