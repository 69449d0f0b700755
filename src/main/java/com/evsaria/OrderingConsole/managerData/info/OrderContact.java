/*
 * Holds the name, phone, address, time and remark of the contact for one order code, mapped by
 * afinal to table OrderContact; every field but id has a getter and setter.
 */
package com.evsaria.OrderingConsole.managerData.info;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * Contact of a take-away order, table OrderContact.
 */
@Table(name = "OrderContact")
public class OrderContact {
    private int id;
    /**
     * orderCode is the only link back to the order; this class has no numeric order id.
     */
    private String orderCode;
    private String name;
    private String tel;
    private String address;
    /**
     * time is a plain String whose format is whatever the caller sets; nothing here parses or
     * checks it.
     */
    private String time;
    private String remark;

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
