/*
 * Carries one order header between the order screens and the OrderingInfo table, which afinal maps
 * through the annotations. An order is built either empty and filled by setters, or through the
 * booking constructor. That constructor sets fourteen fields and leaves the money, payment,
 * deskId, upload and dataN fields at their Java defaults (0, 0.0 or null). The class only stores
 * values: nothing in it checks the type or state ranges or keeps the price fields consistent with
 * each other.
 */
package com.evsaria.OrderingConsole.managerData.info;

import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import java.io.Serializable;

/**
 * Order header, table OrderingInfo. type: 1 booking, 2 dine-in, 3 take-away. data is the day
 * (OtherUtil.getYMD) and date the time (OtherUtil.getYMDHM) of the order, num its number of the day.
 */
@Table(name = "OrderingInfo")
public class OrderingInfo implements Serializable {
    /**
     * id and orderId have getters but no setters here, so plain calls cannot change them; they
     * stay 0 unless filled by reflection.
     */
    private int id;
    private int orderId;
    private String orderCode;
    private int type;
    private int state;
    /**
     * deskId and deskIds are separate columns: the booking constructor fills only deskIds, so
     * deskId stays 0 until setDeskId is called.
     */
    private int deskId;
    private String deskIds;
    private int managerId;
    private String num;
    private String data;
    private String date;
    private String remark;
    private String clientName;
    private String clientPhone;
    private String clientTime;
    private String clientAdd;
    private int personCount;
    private long timeMillis;
    /**
     * price, discount and discountPrice are set independently; changing price or discount does not
     * recompute discountPrice, so callers must update all three together to keep them consistent.
     */
    private double price;
    private double discount;
    private double discountPrice;
    private double shMoney;
    private double yhMoney;
    private int payType;
    private int uploadState;
    private String data1;
    private String data2;
    private String data3;
    private String data4;
    private String data5;
    private String data6;
    /**
     * data7 to data9 are int columns while data1 to data6 are String columns, so an unset one
     * reads as 0 in the first group and null in the second.
     */
    private int data7;
    private int data8;
    private int data9;
    @Transient
    private OrderMember member;

    /**
     * Declaring the booking constructor removes Java's implicit no-arg constructor, so this
     * explicit one is what keeps new OrderingInfo() and reflective no-arg instantiation working.
     */
    public OrderingInfo() {
    }

    /**
     * Booking order, as the reservation screens create it.
     */
    public OrderingInfo(String deskIds, int managerId, String remark, String orderCode, int type, String data,
            String date, String num, int state, String clientPhone, String clientName, String clientTime,
            int personCount, long timeMillis) {
        // Parameters arrive in a different order from the fields: clientPhone comes before
        // clientName, and data sits beside date, all of them Strings. Swapped arguments therefore
        // compile and silently land in the wrong columns.
        this.deskIds = deskIds;
        this.managerId = managerId;
        this.remark = remark;
        this.orderCode = orderCode;
        this.type = type;
        this.data = data;
        this.date = date;
        this.num = num;
        this.state = state;
        this.clientPhone = clientPhone;
        this.clientName = clientName;
        this.clientTime = clientTime;
        this.personCount = personCount;
        // timeMillis is stored as given; the constructor does not derive it from date or
        // clientTime, so the three can disagree if the caller passes mismatched values.
        this.timeMillis = timeMillis;
    }

    public int getId() {
        return id;
    }

    public int getOrderId() {
        return orderId;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDeskId() {
        return deskId;
    }

    public void setDeskId(int deskId) {
        this.deskId = deskId;
    }

    public String getDeskIds() {
        return deskIds;
    }

    public void setDeskIds(String deskIds) {
        this.deskIds = deskIds;
    }

    public int getManagerId() {
        return managerId;
    }

    public void setManagerId(int managerId) {
        this.managerId = managerId;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    /**
     * setData is the only accessor for data in this class; no getter reads it back.
     */
    public void setData(String data) {
        this.data = data;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public void setClientPhone(String clientPhone) {
        this.clientPhone = clientPhone;
    }

    public String getClientTime() {
        return clientTime;
    }

    public void setClientTime(String clientTime) {
        this.clientTime = clientTime;
    }

    public String getClientAdd() {
        return clientAdd;
    }

    public void setClientAdd(String clientAdd) {
        this.clientAdd = clientAdd;
    }

    public int getPersonCount() {
        return personCount;
    }

    public void setPersonCount(int personCount) {
        this.personCount = personCount;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(double discountPrice) {
        this.discountPrice = discountPrice;
    }

    public double getShMoney() {
        return shMoney;
    }

    public void setShMoney(double shMoney) {
        this.shMoney = shMoney;
    }

    public double getYhMoney() {
        return yhMoney;
    }

    public void setYhMoney(double yhMoney) {
        this.yhMoney = yhMoney;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public String getData1() {
        return data1;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public void setData2(String data2) {
        this.data2 = data2;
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

    public String getData6() {
        return data6;
    }

    public void setData6(String data6) {
        this.data6 = data6;
    }

    public int getData7() {
        return data7;
    }

    public void setData7(int data7) {
        this.data7 = data7;
    }

    public int getData8() {
        return data8;
    }

    public void setData8(int data8) {
        this.data8 = data8;
    }

    public void setData9(int data9) {
        this.data9 = data9;
    }

    /**
     * member has no getter here and is not stored in the table, so a copy of the order reloaded
     * from the table has a null member.
     */
    public void setMember(OrderMember member) {
        this.member = member;
    }
}
