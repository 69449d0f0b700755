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

    public void setId(int id) {
        this.id = id;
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

    public int getData7() {
        return data7;
    }

    public void setData7(int data7) {
        this.data7 = data7;
    }

    public int getData8() {
        return data8;
    }

    public void setData8(int data8) {
        this.data8 = data8;
    }

    public int getData9() {
        return data9;
    }

    public void setData9(int data9) {
        this.data9 = data9;
    }
}
