/*
 * Joins an order, by both orderCode and orderId, to one deskId with a time string in table
 * orderdesk, so an order spread over several desks has several rows; only id can be read back.
 */
package com.evsaria.OrderingConsole.managerData.info;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * Link between an order and one of its desks, table orderdesk.
 */
@Table(name = "orderdesk")
public class OrderDesk {
    private int id;
    private String orderCode;
    private int orderId;
    private int deskId;
    private String time;

    public int getId() {
        return id;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setDeskId(int deskId) {
        this.deskId = deskId;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
