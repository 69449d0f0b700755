/*
 * Holds one dish offered by a set-meal group, as a row of the SetMealGroupDishs table. groupId
 * matches SetMealGroup.groupId, and the offering group collects these rows in its canChoosedDishes
 * list. The class only stores values and is Serializable, so that list can be serialized together
 * with the group.
 */
package com.evsaria.OrderingConsole.managerData.info;

import net.tsz.afinal.annotation.sqlite.Table;

import java.io.Serializable;

/**
 * Dish offered in a set-meal group, table SetMealGroupDishs.
 */
@Table(name = "SetMealGroupDishs")
public class SetMealGroupDishs implements Serializable {
    private int id;
    private long groupId;
    private long subDishId;
    private String dishName;
    private int dishNum;
    private String dishTaste;
    private String unitName;
    /**
     * reckon is a float, unlike the double money fields elsewhere, so values stored here keep only
     * about seven significant decimal digits.
     */
    private float reckon;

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

    /**
     * dishTaste can be set but not read back through this class.
     */
    public void setDishTaste(String dishTaste) {
        this.dishTaste = dishTaste;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public float getReckon() {
        return reckon;
    }

    public void setReckon(float reckon) {
        this.reckon = reckon;
    }
}
