package com.evsaria.OrderingConsole.managerData.info;

/**
 * Taste that can be added to a dish.
 */
public class DishTasteInfo {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
