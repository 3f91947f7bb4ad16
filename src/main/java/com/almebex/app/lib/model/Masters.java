/*
 * Single id/name record with optional extras and a child list, letting one type stand for many
 * kinds of entry and nest into a tree. Nothing is validated or derived: each setter stores its
 * argument and each getter returns what was stored. Which fields carry meaning depends on the kind
 * of entry a caller built.
 */
package com.almebex.app.lib.model;

import java.util.ArrayList;

/**
 * Generic id/name record the parsers reuse for countries, states and cities (as a tree through
 * childList), sliders, banners, media, currencies, pages, colours, add-ons and sort options. childList
 * starts empty; every other field stays null or false until its setter runs.
 */
public class Masters {

    private String id;
    private String name;
    /**
     * Free text; nothing here restricts it to a fixed set of values.
     */
    private String type;
    private String imgUrl;
    private String linkUrl;
    /**
     * Defaults to false. Setting it on one entry does not touch any other, so single-choice lists
     * must clear the others themselves.
     */
    private boolean selected;
    /**
     * Each child is itself a Masters, so levels nest to any depth, for example three levels deep.
     * getChildList returns this live list, and after setChildList(null) later getChildList calls
     * return null.
     */
    private ArrayList<Masters> childList = new ArrayList<>();
    private String categoryId;
    private String productId;
    private String pageSlug;
    /**
     * Kept apart from childList, so it may be true while childList is still empty, or false while
     * it holds entries.
     */
    private boolean hasChild;
    private boolean autoplay;
    /**
     * Stored as the given text, with no check of its format.
     */
    private String colorCode;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ArrayList<Masters> getChildList() {
        return childList;
    }

    public void setChildList(ArrayList<Masters> childList) {
        this.childList = childList;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPageSlug() {
        return pageSlug;
    }

    public void setPageSlug(String pageSlug) {
        this.pageSlug = pageSlug;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

}
