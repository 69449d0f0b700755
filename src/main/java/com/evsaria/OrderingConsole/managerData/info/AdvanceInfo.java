/*
 * Plain holder with no logic: every setter stores its value as given, and nothing checks that
 * money equals the sum of the payment-method fields. afinal maps each field to a column of the
 * same name, so renaming a field changes the stored column.
 */
package com.evsaria.OrderingConsole.managerData.info;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * Advance payment (deposit) of an order: FinalDb row of table AdvanceInfo, also read from the
 * order JSON ("pm") and the LAN replies. data3 holds the WeChat amount.
 */
@Table(name = "AdvanceInfo")
public class AdvanceInfo {
    /**
     * Has no accessor, so code outside this class can neither read nor assign it.
     */
    private int id;
    private String orderCode;
    /**
     * Total of the advance. It is kept apart from the per-method amounts below, which callers must
     * keep consistent themselves.
     */
    private double money;
    private double cash;
    private double card;
    private double balances;
    private double coupons;
    private double free;
    private double wxBarcode;
    private double pay591;
    private double payAlipay;
    private double payShop;
    /**
     * data1 and data2 have getters but no setters, so outside code can read them but cannot assign
     * them.
     */
    private double data1;
    private double data2;
    private double data3;
    /**
     * Has a setter but no getter, so the value can be written through this class but not read back
     * through it.
     */
    private long timeMillis;

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public double getCash() {
        return cash;
    }

    public void setCash(double cash) {
        this.cash = cash;
    }

    public double getCard() {
        return card;
    }

    public void setCard(double card) {
        this.card = card;
    }

    public double getBalances() {
        return balances;
    }

    public void setBalances(double balances) {
        this.balances = balances;
    }

    public double getCoupons() {
        return coupons;
    }

    public void setCoupons(double coupons) {
        this.coupons = coupons;
    }

    public double getFree() {
        return free;
    }

    public void setFree(double free) {
        this.free = free;
    }

    public double getWxBarcode() {
        return wxBarcode;
    }

    public void setWxBarcode(double wxBarcode) {
        this.wxBarcode = wxBarcode;
    }

    public double getPay591() {
        return pay591;
    }

    public void setPay591(double pay591) {
        this.pay591 = pay591;
    }

    public double getPayAlipay() {
        return payAlipay;
    }

    public void setPayAlipay(double payAlipay) {
        this.payAlipay = payAlipay;
    }

    public double getPayShop() {
        return payShop;
    }

    public void setPayShop(double payShop) {
        this.payShop = payShop;
    }

    public double getData1() {
        return data1;
    }

    public double getData2() {
        return data2;
    }

    public double getData3() {
        return data3;
    }

    public void setData3(double data3) {
        this.data3 = data3;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }
}
