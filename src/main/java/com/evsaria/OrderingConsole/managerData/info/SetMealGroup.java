/*
 * Holds one group of a set meal as a row of set_meal_group, plus two in-memory lists: the dishes
 * the group offers and the dishes picked from it. The lists are @Transient, so they are not stored
 * with the row and are null until set. After a load they can be filled from the SetMealGroupDishs
 * and SetMealGroupDishCoosed rows that share this groupId.
 */
package com.evsaria.OrderingConsole.managerData.info;

import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import java.io.Serializable;
import java.util.List;

/**
 * Group of a set meal (dishId is the set meal) with the dishes it offers and those chosen;
 * table set_meal_group.
 */
@Table(name = "set_meal_group")
public class SetMealGroup implements Serializable {
    private int id;
    private long groupId;
    private long dishId;
    private String groupName;
    /**
     * containNum and selectedNum are plain ints; selectedNum is not recounted from choosedDishes,
     * and nothing checks it against containNum.
     */
    private int containNum;
    private int selectedNum;
    @Transient
    private List<SetMealGroupDishs> canChoosedDishes;
    @Transient
    private List<SetMealGroupDishCoosed> choosedDishes;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getDishId() {
        return dishId;
    }

    public void setDishId(long dishId) {
        this.dishId = dishId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getContainNum() {
        return containNum;
    }

    public void setContainNum(int containNum) {
        this.containNum = containNum;
    }

    public int getSelectedNum() {
        return selectedNum;
    }

    public void setSelectedNum(int selectedNum) {
        this.selectedNum = selectedNum;
    }

    public List<SetMealGroupDishs> getCanChoosedDishes() {
        return canChoosedDishes;
    }

    /**
     * The setters keep the caller's list reference and the getters return that same reference, so
     * adding to a returned list changes this group's contents directly.
     */
    public void setCanChoosedDishes(List<SetMealGroupDishs> canChoosedDishes) {
        this.canChoosedDishes = canChoosedDishes;
    }

    public List<SetMealGroupDishCoosed> getChoosedDishes() {
        return choosedDishes;
    }

    public void setChoosedDishes(List<SetMealGroupDishCoosed> choosedDishes) {
        this.choosedDishes = choosedDishes;
    }
}
