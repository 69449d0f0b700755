/*
 * Maps one row of the DishAndType table through the afinal @Table annotation, linking one dish id
 * to one type id; CheckOutJobTest's openOrder reads the typeId of a dish's first such link.
 */
package com.evsaria.OrderingConsole.managerData.tableRelationships;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * Link of a dish to a dish category, table DishAndType.
 */
@Table(name = "DishAndType")
public class DishAndType {
    private int id;
    private int typeId;
    private int dishId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getDishId() {
        return dishId;
    }

    public void setDishId(int dishId) {
        this.dishId = dishId;
    }
}
