package com.evsaria.OrderingConsole.managerData.info;

/**
 * Dish given free on an order.
 */
public class GiveDish {
    private int id;
    private String orderCode;
    private int dishId;

    public String getOrderCode() {
        return orderCode;
    }

    public int getDishId() {
        return dishId;
    }
}
