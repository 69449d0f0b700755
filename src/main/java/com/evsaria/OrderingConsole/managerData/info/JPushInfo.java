/*
 * Collects the fields of one handled push message: type, fromS, orderCode, menu, data1, data2 and
 * data7 each have only a setter, so nothing in this class reads a value back.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Push message already handled; data7 holds the pushId.
 */
public class JPushInfo {
    private int id;
    private int type;
    private int fromS;
    private String orderCode;
    private String menu;
    private String data1;
    private String data2;
    /**
     * data7 is an int, so a pushId must fit the int range.
     */
    private int data7;

    public void setType(int type) {
        this.type = type;
    }

    public void setFromS(int fromS) {
        this.fromS = fromS;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }

    public void setData7(int data7) {
        this.data7 = data7;
    }
}
