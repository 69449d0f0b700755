/*
 * Records one dish picked inside a set-meal group for a particular order line, as a row of the
 * SetMealGroupDishCoosed table. orderCode, dishId (the set meal), dishTag and groupId together
 * place the row. subDishId, with name, count, taste and unit, describes the picked dish, mirroring
 * the fields of SetMealGroupDishs except reckon.
 */
package com.evsaria.OrderingConsole.managerData.info;

import net.tsz.afinal.annotation.sqlite.Table;

import java.io.Serializable;

/**
 * Dish chosen inside a set-meal group of an order line (dishTag ties it to the line).
 */
@Table(name = "SetMealGroupDishCoosed")
public class SetMealGroupDishCoosed implements Serializable {
    /**
     * id has no accessor here. The table is named by the annotation string, not by the class name,
     * so renaming the class keeps the same table, while editing that string points at a different
     * one.
     */
    private int id;
    private String orderCode;
    private long dishId;
    /**
     * With orderCode and dishId alone, picks for two lines of the same set meal in one order could
     * not be told apart; dishTag is the field that ties each pick to its line.
     */
    private long dishTag;
    private long groupId;
    private long subDishId;
    private String dishName;
    /**
     * dishNum is an int count stored with no range check, so zero or negative values are kept as
     * given.
     */
    private int dishNum;
    private String dishTaste;
    private String unitName;

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public long getDishId() {
        return dishId;
    }

    public void setDishId(long dishId) {
        this.dishId = dishId;
    }

    public long getDishTag() {
        return dishTag;
    }

    public void setDishTag(long dishTag) {
        this.dishTag = dishTag;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getSubDishId() {
        return subDishId;
    }

    public void setSubDishId(long subDishId) {
        this.subDishId = subDishId;
    }

    public String getDishName() {
        return dishName;
    }

    public void setDishName(String dishName) {
        this.dishName = dishName;
    }

    public int getDishNum() {
        return dishNum;
    }

    public void setDishNum(int dishNum) {
        this.dishNum = dishNum;
    }

    public String getDishTaste() {
        return dishTaste;
    }

    public void setDishTaste(String dishTaste) {
        this.dishTaste = dishTaste;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }
}
