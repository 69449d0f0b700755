package com.evsaria.OrderingConsole.managerData.info;

/**
 * Staff member who worked on an order. FinalDb keeps it under afinal's default table name.
 */
public class OrderStaff {
    private int id;
    private String orderCode;
    private int memberId;
    private int operate;
    private long timeMillis;

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public void setOperate(int operate) {
        this.operate = operate;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }
}
