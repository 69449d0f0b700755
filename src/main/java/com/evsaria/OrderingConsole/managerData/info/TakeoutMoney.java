package com.evsaria.OrderingConsole.managerData.info;

/**
 * Take-away fee for an order total between min and max.
 */
public class TakeoutMoney {
    private int id;
    private double min;
    private double max;
    private double money;

    public void setMin(double min) {
        this.min = min;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }
}
