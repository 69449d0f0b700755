/*
 * Holds one set of order amounts broken down by clearing method and payment channel, together with
 * the restaurant, admin, courier and jbId identifiers. Each field has a plain getter and setter.
 * No method adds, checks or rounds the amounts, so this class does not keep any relation between
 * them, such as parts summing to a total.
 */
package com.evsaria.OrderingConsole.managerData.info;

import java.io.Serializable;

/*
 * 用于手工落单时，一些金额的记录
 */

public class HandOrderInfo implements Serializable {

    /**
     * All amounts are floats with about seven significant digits: 123456.78 is stored as
     * 123456.78125, so sums built from these fields can drift.
     */
    private float consumptionMoney; // 非减免
    private float preferentialMoney; // 减免
    private float ClearingMoney; // 清算金额
    private float clearCardMoney; // 清算卡
    private float clearBalance;// 余额
    private float clearCash; // 现金

    /**
     * An unset float field reads as 0.0, which cannot be told apart from an amount explicitly set
     * to zero.
     */
    private float freeOrderMoney; // 免单金额
    private float couponMoney; // 优惠券
    private float memberMoney; // 会员
    private float aliPayMoney; // 支付宝
    private float weixinPayMoney; // 微信

    /**
     * restaurantId is an int while adminId and jbId are longs, so values above Integer.MAX_VALUE
     * fit only in the long fields.
     */
    private int restaurantId;
    private String deliveryName; // 快递员名称
    private long adminId;
    private long jbId;
    /**
     * These two amounts carry no label here; like the rest, they stay 0 until set.
     */
    private float myCash;
    private float advancePayMoney;


    public float getConsumptionMoney() {
        return consumptionMoney;
    }

    public void setConsumptionMoney(float consumptionMoney) {
        this.consumptionMoney = consumptionMoney;
    }

    public float getPreferentialMoney() {
        return preferentialMoney;
    }

    public void setPreferentialMoney(float preferentialMoney) {
        this.preferentialMoney = preferentialMoney;
    }

    public float getClearingMoney() {
        return ClearingMoney;
    }

    public void setClearingMoney(float clearingMoney) {
        // The field name starts with a capital letter, so assigning the lower-case parameter needs
        // no this.
        ClearingMoney = clearingMoney;
    }

    public float getClearCardMoney() {
        return clearCardMoney;
    }

    public void setClearCardMoney(float clearCardMoney) {
        this.clearCardMoney = clearCardMoney;
    }

    public float getClearBalance() {
        return clearBalance;
    }

    public void setClearBalance(float clearBalance) {
        this.clearBalance = clearBalance;
    }

    public float getClearCash() {
        return clearCash;
    }

    public void setClearCash(float clearCash) {
        this.clearCash = clearCash;
    }

    public float getFreeOrderMoney() {
        return freeOrderMoney;
    }

    public void setFreeOrderMoney(float freeOrderMoney) {
        this.freeOrderMoney = freeOrderMoney;
    }

    public float getCouponMoney() {
        return couponMoney;
    }

    public void setCouponMoney(float couponMoney) {
        this.couponMoney = couponMoney;
    }

    public float getMemberMoney() {
        return memberMoney;
    }

    public void setMemberMoney(float memberMoney) {
        this.memberMoney = memberMoney;
    }

    public float getAliPayMoney() {
        return aliPayMoney;
    }

    public void setAliPayMoney(float aliPayMoney) {
        this.aliPayMoney = aliPayMoney;
    }

    public float getWeixinPayMoney() {
        return weixinPayMoney;
    }

    public void setWeixinPayMoney(float weixinPayMoney) {
        this.weixinPayMoney = weixinPayMoney;
    }

    public String getDeliveryName() {
        return deliveryName;
    }

    public void setDeliveryName(String deliveryName) {
        this.deliveryName = deliveryName;
    }

    public int getRestaurantId() {
        return restaurantId;
    }

    public void setRestaurantId(int restaurantId) {
        this.restaurantId = restaurantId;
    }

    public long getAdminId() {
        return adminId;
    }

    public void setAdminId(long adminId) {
        this.adminId = adminId;
    }

    public long getJbId() {
        return jbId;
    }

    public void setJbId(long jbId) {
        this.jbId = jbId;
    }

    public float getMyCash() {
        return myCash;
    }

    public void setMyCash(float myCash) {
        this.myCash = myCash;
    }

    public float getAdvancePayMoney() {
        return advancePayMoney;
    }

    public void setAdvancePayMoney(float advancePayMoney) {
        this.advancePayMoney = advancePayMoney;
    }
}
