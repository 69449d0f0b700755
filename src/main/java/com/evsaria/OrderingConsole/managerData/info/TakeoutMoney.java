package com.evsaria.OrderingConsole.managerData.info;

/**
 * Take-away fee for an order total between min and max.
 */
public class TakeoutMoney {
    private int id;
    private double min;
    private double max;
    private double money;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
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
