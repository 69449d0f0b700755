/*
 * Links a member level id to its name and a double discount, stored as given. How the discount is
 * applied is left to callers.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Member level and its discount.
 */
public class DiscountInfo {
    private int id;
    private int levelId;
    private String name;
    private double discount;

    public int getLevelId() {
        return levelId;
    }

    public void setLevelId(int levelId) {
        this.levelId = levelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }
}
