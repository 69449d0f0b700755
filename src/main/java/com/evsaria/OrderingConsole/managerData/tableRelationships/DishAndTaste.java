/*
 * Holds one dish-to-taste link with its own id. tasteId is a boxed Integer and may be null, unlike
 * dishId; unboxing a null tasteId into an int throws NullPointerException.
 */
package com.evsaria.OrderingConsole.managerData.tableRelationships;

/**
 * Link of a dish to a taste.
 */
public class DishAndTaste {
    private int id;
    private int dishId;
    private Integer tasteId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDishId() {
        return dishId;
    }

    public void setDishId(int dishId) {
        this.dishId = dishId;
    }

    public Integer getTasteId() {
        return tasteId;
    }

    public void setTasteId(Integer tasteId) {
        this.tasteId = tasteId;
    }
}
