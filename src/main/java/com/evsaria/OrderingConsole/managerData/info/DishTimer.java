/*
 * Stores one cooking timer for an ordered dish line, tied to it by orderDishId and orderCode;
 * start, total, nowTime and state are set by callers, but only orderDishId, start and total can be
 * read back through getters.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Cooking timer of one dish line of an order.
 */
public class DishTimer {
    private int id;
    private int orderDishId;
    private String orderCode;
    /**
     * start and total are returned in whatever unit the caller stored; nothing in this class
     * converts them.
     */
    private long start;
    private long total;
    private long nowTime;
    private int state;

    public int getOrderDishId() {
        return orderDishId;
    }

    public void setOrderDishId(int orderDishId) {
        this.orderDishId = orderDishId;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setNowTime(long nowTime) {
        this.nowTime = nowTime;
    }

    public void setState(int state) {
        this.state = state;
    }
}
