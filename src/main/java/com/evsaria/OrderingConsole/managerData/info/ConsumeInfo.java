/*
 * Carries one consumption record as plain fields, each with its own getter and setter. No method
 * computes, checks or converts anything, so values come back exactly as they were set.
 */
package com.evsaria.OrderingConsole.managerData.info;

import java.io.Serializable;

/**
 * Serializable works without extra code here because every field is a primitive or a String.
 */
public class ConsumeInfo implements Serializable {
    private int id;
    /**
     * dataTime is a String, so its format is whatever the setter receives; nothing here parses it.
     */
    private String dataTime;
    private String patternMoney;
    /**
     * Amounts are doubles, so a decimal such as 0.1 is held only approximately.
     */
    private double money;
    private String restaurantName;
    private double giftMoney;
    /**
     * type is a bare int, and no constants here define its allowed values.
     */
    private int type;
    private double thisTimeGiftMoney;
    private String orderTypeName;

    private String remark; //消费记录表备注

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDataTime() {
        return dataTime;
    }

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }

    public String getPatternMoney() {
        return patternMoney;
    }

    public void setPatternMoney(String patternMoney) {
        this.patternMoney = patternMoney;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public String getRestaurantName() {
        return restaurantName;
    }

    public void setRestaurantName(String restaurantName) {
        this.restaurantName = restaurantName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getGiftMoney() {
        return giftMoney;
    }

    public void setGiftMoney(double giftMoney) {
        this.giftMoney = giftMoney;
    }

    public double getThisTimeGiftMoney() {
        return thisTimeGiftMoney;
    }

    public void setThisTimeGiftMoney(double thisTimeGiftMoney) {
        this.thisTimeGiftMoney = thisTimeGiftMoney;
    }

    public String getOrderTypeName() {
        return orderTypeName;
    }

    public void setOrderTypeName(String orderTypeName) {
        this.orderTypeName = orderTypeName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
