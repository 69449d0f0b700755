/*
 * Holds one gift entry, a title plus four int counts, each read and written unchanged through its
 * getter and setter.
 */
package com.evsaria.OrderingConsole.managerData.info;

public class GiftInfo {
    private String title;
    private int IntegralItemId;
    private int needIntegral;
    private int leaveNum;
    private int convertNum;

    public int getIntegralItemId() {
        return IntegralItemId;
    }

    public void setIntegralItemId(int integralItemId) {
        // The field name is capitalised and differs from the parameter only in case, so a plain
        // assignment reaches the field without this.
        IntegralItemId = integralItemId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getNeedIntegral() {
        return needIntegral;
    }

    public void setNeedIntegral(int needIntegral) {
        this.needIntegral = needIntegral;
    }

    public int getLeaveNum() {
        return leaveNum;
    }

    public void setLeaveNum(int leaveNum) {
        this.leaveNum = leaveNum;
    }

    public int getConvertNum() {
        return convertNum;
    }

    public void setConvertNum(int convertNum) {
        this.convertNum = convertNum;
    }
}
