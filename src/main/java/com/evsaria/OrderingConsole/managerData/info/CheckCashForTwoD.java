/*
 * Holds one order's settlement figures. Callers fill them one setter at a time and read them back
 * unchanged, and no rule here ties clearingMoney, the clearing parts, the discounts and payMoney
 * together. Each field becomes a column of the same name, so renaming a field changes what is
 * stored.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Settlement summary of an order, stored with FinalDb and sent back on the cloud's settlement query.
 */
public class CheckCashForTwoD {
    /**
     * Has no accessor, so code outside this class can neither read nor assign it.
     */
    private int id;
    private String orderCode;
    /**
     * mid and managerId have setters only, so they can be written here but not read back through
     * this class.
     */
    private int mid;
    private int managerId;
    /**
     * clearingMoney and the clear* fields below are independent doubles. A change to one is not
     * reflected in the others or in payMoney.
     */
    private double clearingMoney;
    private double clearCardMoney;
    private double clearBalance;
    private double clearCash;
    private double preferentialMoney;
    private double freeOrderMoney;
    private double couponMoney;
    private double extendMoney;
    private double payMoney;
    /**
     * data6 is a string with a setter only. data7 is the only data field that can be both set and
     * read, and data8 has a setter only.
     */
    private String data6;
    private int data7;
    private int data8;

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public void setManagerId(int managerId) {
        this.managerId = managerId;
    }

    public double getClearingMoney() {
        return clearingMoney;
    }

    public void setClearingMoney(double clearingMoney) {
        this.clearingMoney = clearingMoney;
    }

    public double getClearCardMoney() {
        return clearCardMoney;
    }

    public void setClearCardMoney(double clearCardMoney) {
        this.clearCardMoney = clearCardMoney;
    }

    public double getClearBalance() {
        return clearBalance;
    }

    public void setClearBalance(double clearBalance) {
        this.clearBalance = clearBalance;
    }

    public double getClearCash() {
        return clearCash;
    }

    public void setClearCash(double clearCash) {
        this.clearCash = clearCash;
    }

    public double getPreferentialMoney() {
        return preferentialMoney;
    }

    public void setPreferentialMoney(double preferentialMoney) {
        this.preferentialMoney = preferentialMoney;
    }

    public double getFreeOrderMoney() {
        return freeOrderMoney;
    }

    public void setFreeOrderMoney(double freeOrderMoney) {
        this.freeOrderMoney = freeOrderMoney;
    }

    public double getCouponMoney() {
        return couponMoney;
    }

    public void setCouponMoney(double couponMoney) {
        this.couponMoney = couponMoney;
    }

    public double getExtendMoney() {
        return extendMoney;
    }

    public void setExtendMoney(double extendMoney) {
        this.extendMoney = extendMoney;
    }

    public double getPayMoney() {
        return payMoney;
    }

    public void setPayMoney(double payMoney) {
        this.payMoney = payMoney;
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

    public void setData8(int data8) {
        this.data8 = data8;
    }
}
