/*
 * Records one credit amount tied to an order code and to a member by mid and tel, with a price, a
 * millisecond timestamp and a state; state can be written but is never read back here, and id has
 * no accessor.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Amount a member leaves on account (credit) for an order; state 0 = still open.
 */
public class ExtendInfo {
    private int id;
    private int mid;
    private String tel;
    private String orderCode;
    /**
     * price is a double, so sums of many entries can carry small binary rounding error.
     */
    private double price;
    private long timeMillis;
    private int state;

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void setState(int state) {
        this.state = state;
    }
}
