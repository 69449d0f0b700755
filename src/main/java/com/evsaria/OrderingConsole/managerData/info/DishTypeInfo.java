/*
 * Holds one dish category row mapped by afinal to table DishTypeInfo: getId exposes id, which has
 * no setter here, typeId and typeName are read and written by callers, and data7 to data9 have no
 * accessors.
 */
package com.evsaria.OrderingConsole.managerData.info;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * Dish category, table DishTypeInfo.
 */
@Table(name = "DishTypeInfo")
public class DishTypeInfo {
    private int id;
    private int typeId;
    private String typeName;
    private int data7;
    private int data8;
    private int data9;

    public int getId() {
        return id;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
