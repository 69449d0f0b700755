/*
 * Links a member, by mid and phone, to an order code, together with a number, a millisecond
 * timestamp and the three text slots data3 to data5; every field except id has a getter and
 * setter, and the class is Serializable.
 */
package com.evsaria.OrderingConsole.managerData.info;

import java.io.Serializable;

/**
 * Member attached to an order (data3 name, data4 address, data5 remark). FinalDb keeps it under
 * afinal's default table name, which the raw SQL in DatabaseHelper uses.
 */
public class OrderMember implements Serializable {
    private int id;
    private String orderCode;
    private int mid;
    private String phone;
    /**
     * number is stored as given; zero and negative values are not checked here.
     */
    private int number;
    /**
     * timeMillis is a long because an int stops at 2147483647, which is only about 24.8 days
     * counted in milliseconds.
     */
    private long timeMillis;
    private String data3;
    private String data4;
    private String data5;

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public String getData3() {
        return data3;
    }

    public void setData3(String data3) {
        this.data3 = data3;
    }

    public String getData4() {
        return data4;
    }

    public void setData4(String data4) {
        this.data4 = data4;
    }

    public String getData5() {
        return data5;
    }

    public void setData5(String data5) {
        this.data5 = data5;
    }
}
