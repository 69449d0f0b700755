/*
 * Holds one order's check-out amounts, split by payment method, with no logic of its own.
 * Statistics reads cash, card, balances, coupons, free and data3 from it for today's per-method
 * lines, so changing what those getters return changes that screen. Field names are the column
 * names used by afinal and by the raw SQL.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Check-out record of an order. FinalDb keeps it under afinal's default table name, which the raw SQL
 * in DatabaseHelper uses.
 */
public class CheckOutInfo {
    /**
     * Has no accessor, so code outside this class can neither read nor assign it.
     */
    private int id;
    private String orderCode;
    /**
     * Stored as given, and nothing here checks that the method amounts below add up to it.
     */
    private double money;
    private double cash;
    private double card;
    private double balances;
    private double coupons;
    private double free;
    /**
     * Has a setter but no getter here, so this amount is not part of the Statistics totals.
     */
    private double wxBarcode;
    /**
     * An int flag stored as given; this class gives no meaning to its values.
     */
    private int isDisCount;
    private double data1;
    private double data2;
    /**
     * Statistics adds this field into its on-account (挂单) line.
     */
    private double data3;
    /**
     * data4 and data5 have setters only, while data6 and data9 can be both set and read.
     */
    private String data4;
    private String data5;
    private String data6;
    private String data9;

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

    public void setWxBarcode(double wxBarcode) {
        this.wxBarcode = wxBarcode;
    }

    public int getIsDisCount() {
        return isDisCount;
    }

    public void setIsDisCount(int isDisCount) {
        this.isDisCount = isDisCount;
    }

    public double getData1() {
        return data1;
    }

    public void setData1(double data1) {
        this.data1 = data1;
    }

    public double getData2() {
        return data2;
    }

    public void setData2(double data2) {
        this.data2 = data2;
    }

    public double getData3() {
        return data3;
    }

    public void setData3(double data3) {
        this.data3 = data3;
    }

    public void setData4(String data4) {
        this.data4 = data4;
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

    public String getData9() {
        return data9;
    }

    public void setData9(String data9) {
        this.data9 = data9;
    }
}
