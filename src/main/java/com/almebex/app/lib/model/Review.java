/*
 * Plain holder for one review: its texts, a verified flag and a list of image URLs, each stored
 * and returned as given.
 */
package com.almebex.app.lib.model;

import java.util.ArrayList;

/**
 * One customer review of a product; rating stays the server's text and imageList holds up to five
 * image URLs.
 */
public class Review {

    private String id;
    private String comment;
    private String customerName;
    private String date;
    /**
     * Held as text, so showing it in a rating bar means parsing it first. For example,
     * Float.parseFloat("4.5") gives 4.5f, while an empty string there throws
     * NumberFormatException.
     */
    private String rating;
    private String subject;
    /**
     * False on a new instance until the setter runs.
     */
    private boolean verified;
    private ArrayList<String> imageList = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public ArrayList<String> getImageList() {
        return imageList;
    }

    /**
     * Stores the given list reference, so later changes the caller makes to that list show through
     * getImageList.
     */
    public void setImageList(ArrayList<String> imageList) {
        this.imageList = imageList;
    }

}
