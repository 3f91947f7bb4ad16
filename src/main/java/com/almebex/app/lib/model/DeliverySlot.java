/*
 * Plain holder for one delivery slot: the id is an int while the day, date and times stay Strings,
 * and none of them is parsed or checked here.
 */
package com.almebex.app.lib.model;

/**
 * One delivery time slot; deliveryDate is "yyyy-MM-dd".
 */
public class DeliverySlot {

    /**
     * A primitive int starts at 0 instead of null, so a slot never given an id cannot be told
     * apart from one whose id is 0.
     */
    private int id;
    private String deliveryDay;
    /**
     * In the zero-padded year-month-day form, String.compareTo orders two such values by date.
     */
    private String deliveryDate;
    private String orderTime;
    private String stateId;
    /**
     * Start and end times are separate texts; nothing here checks that the start comes before the
     * end.
     */
    private String startTime;
    private String endTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDeliveryDay(String deliveryDay) {
        this.deliveryDay = deliveryDay;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public void setStateId(String stateId) {
        this.stateId = stateId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

}
