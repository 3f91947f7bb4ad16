/*
 * Holds one category with two nested lists, child categories and products, so linked instances can
 * form a whole category tree. Getters hand back the live lists, so adding to a returned list
 * changes this category, while setters replace the list references outright.
 */
package com.almebex.app.lib.model;

import java.util.ArrayList;

/**
 * One category as parsed from the server: its children and, for the home screen's category rows,
 * its products. The lists start empty rather than null.
 */
public class Category {

    private String id;
    private String name;
    private String imgUrl;
    /**
     * Set independently of categoryList, so it can disagree with whether that list holds any
     * entries.
     */
    private boolean hasChild;
    private ArrayList<Category> categoryList = new ArrayList<>();
    private ArrayList<Product> productsList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }

    public ArrayList<Category> getCategoryList() {
        return categoryList;
    }

    /**
     * Passing null replaces the empty default, after which getCategoryList returns null.
     */
    public void setCategoryList(ArrayList<Category> categoryList) {
        this.categoryList = categoryList;
    }

    public ArrayList<Product> getProductsList() {
        return productsList;
    }

    public void setProductsList(ArrayList<Product> productsList) {
        this.productsList = productsList;
    }

}
