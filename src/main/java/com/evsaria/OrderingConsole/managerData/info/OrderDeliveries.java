/*
 * Ties one courier, by managerId and managerName, to an order code; managerId can only be set,
 * while the name can be read back.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Courier assigned to an order.
 */
public class OrderDeliveries {
    private int id;
    private String orderCode;
    /**
     * managerId is a String here, unlike the int managerId of ManagerInfo.
     */
    private String managerId;
    private String managerName;

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getManagerName() {
        return managerName;
    }

    public void setManagerName(String managerName) {
        this.managerName = managerName;
    }
}
