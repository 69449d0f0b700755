/*
 * Carries one order awaiting confirmation in memory: its order code, desk name, member name and
 * the two int codes orderType and type, all readable and writable, with no table annotation and no
 * id field.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Order waiting for confirmation on the message screen (in memory only).
 */
public class NeedConfirmInfo {
    private String orderCode;
    private String deskName;
    private String memberName;
    /**
     * orderType and type are separate ints; this class does not relate one to the other.
     */
    private int orderType;
    private int type;

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getDeskName() {
        return deskName;
    }

    public void setDeskName(String deskName) {
        this.deskName = deskName;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
