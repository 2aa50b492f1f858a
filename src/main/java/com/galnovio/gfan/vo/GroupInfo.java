/*
 * Serializable pair of a group name and an ArrayList of ProductInfo. getProductList returns the
 * stored list itself, so a caller that adds or removes items changes this group. toString prints
 * every product through the list's toString.
 */
package com.galnovio.gfan.vo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 装机必备分组: a group name and its products.
 */
public class GroupInfo implements Serializable {

    private static final long serialVersionUID = 5291720163847365302L;

    // 分组名
    private String name;
    // 产品
    private ArrayList<ProductInfo> productList;

    public String getName() {
        return name;
    }

    public ArrayList<ProductInfo> getProductList() {
        return productList;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProductList(ArrayList<ProductInfo> productList) {
        this.productList = productList;
    }

    @Override
    public String toString() {
        return "GroupInfo{" +
                "name='" + name + '\'' +
                ", productList=" + productList +
                '}';
    }
}
