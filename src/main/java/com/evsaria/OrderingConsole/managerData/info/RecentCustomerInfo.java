/*
 * Holds one recent-consumption row (time text, amount, type name, remark) for display. It has no
 * setters and no constructor arguments, so its private fields can only be filled by reflection;
 * otherwise each getter returns null or 0.0.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Recent consumption row shown by RecentCustomerAdapter (in memory only).
 */
public class RecentCustomerInfo {
    private String dataTime;
    private double money;
    private String typeName;
    private String remark;

    public String getDataTime() {
        return dataTime;
    }

    public double getMoney() {
        return money;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getRemark() {
        return remark;
    }
}
