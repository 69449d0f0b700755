/*
 * Holds one queue ticket: a queueId string, a running number, the party size, a mark with its
 * markNumber, a remark, an int state and a long time. The class carries no table annotation and
 * only stores values; nothing here links number to markNumber or checks state.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Queue ticket.
 */
public class QueueInfo {
    /**
     * id has no accessor at all, so it can be neither read nor set through this class.
     */
    private int id;
    private String queueId;
    private String name;
    private String tel;
    /**
     * number is an int while markNumber is a String; the two are stored separately and nothing
     * keeps them in step.
     */
    private int number;
    private int numberOfpeople;
    private String mark;
    private String markNumber;
    private String remark;
    private int state;
    /**
     * time is a long, unlike the String time fields of the print jobs, so it can be compared and
     * subtracted directly.
     */
    private long time;
    /**
     * data7 and data8 can be set but not read through this class.
     */
    private int data7;
    private int data8;

    public String getQueueId() {
        return queueId;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getNumberOfpeople() {
        return numberOfpeople;
    }

    public void setNumberOfpeople(int numberOfpeople) {
        this.numberOfpeople = numberOfpeople;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getMarkNumber() {
        return markNumber;
    }

    public void setMarkNumber(String markNumber) {
        this.markNumber = markNumber;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setData7(int data7) {
        this.data7 = data7;
    }

    public void setData8(int data8) {
        this.data8 = data8;
    }
}
