/*
 * Bundles the separate parts of one order (its order row, member, dish list, checkout, advance and
 * delivery data) into one holder with a getter and setter per part. Every part starts null until
 * it is set.
 */
package com.evsaria.OrderingConsole.managerData.info;

import java.util.List;

/**
 * 刷新订单用 几个实体
 */

public class OrderDetails {
    private OrderingInfo orderingInfo; // 订单信息
    private OrderMember orderMember; // 订单会员
    private List<OrderDish> orderDishs; // 订单菜品信息
    private CheckOutInfo checkOutInfo; // 结账信息
    /**
     * No part depends on another, so any part may be left null on its own.
     */
    private AdvanceInfo advanceInfo;
    private OrderDeliveries orderDeliverie;

    public OrderingInfo getOrderingInfo() {
        return orderingInfo;
    }

    public void setOrderingInfo(OrderingInfo orderingInfo) {
        this.orderingInfo = orderingInfo;
    }

    public OrderMember getOrderMember() {
        return orderMember;
    }

    public void setOrderMember(OrderMember orderMember) {
        this.orderMember = orderMember;
    }

    public List<OrderDish> getOrderDishs() {
        return orderDishs;
    }

    /**
     * Stores the caller's list reference rather than a copy, so later changes to that list show
     * through getOrderDishs.
     */
    public void setOrderDishs(List<OrderDish> orderDishs) {
        this.orderDishs = orderDishs;
    }

    public CheckOutInfo getCheckOutInfo() {
        return checkOutInfo;
    }

    public void setCheckOutInfo(CheckOutInfo checkOutInfo) {
        this.checkOutInfo = checkOutInfo;
    }

    public AdvanceInfo getAdvanceInfo() {
        return advanceInfo;
    }

    public void setAdvanceInfo(AdvanceInfo advanceInfo) {
        this.advanceInfo = advanceInfo;
    }

    public OrderDeliveries getOrderDeliverie() {
        return orderDeliverie;
    }

    public void setOrderDeliverie(OrderDeliveries orderDeliverie) {
        this.orderDeliverie = orderDeliverie;
    }
}
