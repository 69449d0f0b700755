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

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
