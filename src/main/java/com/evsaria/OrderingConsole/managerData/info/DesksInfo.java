/*
 * Holds one desk and its current order details as plain fields, which callers set and read with no
 * checks. It implements Serializable, so a whole desk can be passed on, including its in-memory
 * fields. The persisted fields map to columns of the same names.
 */
package com.evsaria.OrderingConsole.managerData.info;

import net.tsz.afinal.annotation.sqlite.Transient;

import java.io.Serializable;
import java.util.List;

/**
 * Table (desk) of the restaurant and its current use.
 */
public class DesksInfo implements Serializable {
    /**
     * Has a getter but no setter, so code outside this class cannot assign it.
     */
    private int id;
    private int deskId;
    private String name;
    private int count;
    /**
     * An int stored as given; this class gives no meaning to its values.
     */
    private int state;
    private String orderCode;
    private int orderId;
    private int orderType;
    private String memberName;
    /**
     * useTime is text and usedTime is a long. They are set separately, and nothing keeps the two
     * in agreement.
     */
    private String useTime;
    private long usedTime;
    private String data1;
    @Transient
    private boolean selected;
    @Transient
    private List<OrderingInfo> orderingInfos;

    public int getId() {
        return id;
    }

    public int getDeskId() {
        return deskId;
    }

    public void setDeskId(int deskId) {
        this.deskId = deskId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getUseTime() {
        return useTime;
    }

    public void setUseTime(String useTime) {
        this.useTime = useTime;
    }

    public long getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(long usedTime) {
        this.usedTime = usedTime;
    }

    public String getData1() {
        return data1;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setOrderingInfos(List<OrderingInfo> orderingInfos) {
        this.orderingInfos = orderingInfos;
    }
}
