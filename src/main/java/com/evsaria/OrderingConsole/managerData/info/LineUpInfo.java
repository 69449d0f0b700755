/*
 * Carries one queue entry with number, cname, cphone, renshu, state, time and remark, each
 * readable and writable, and toString prints every field on one line for logs.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Queue entry from the cloud's queue list (in memory only).
 */
public class LineUpInfo {
    private int id;
    private String number;
    private String cname;
    private String cphone;
    /**
     * renshu and state are Integer, not int, so they can be null when a value is absent, and
     * unboxing a null into an int throws NullPointerException.
     */
    private Integer renshu;
    private Integer state;
    private String time;
    private String remark;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getCphone() {
        return cphone;
    }

    public void setCphone(String cphone) {
        this.cphone = cphone;
    }

    public Integer getRenshu() {
        return renshu;
    }

    public void setRenshu(Integer renshu) {
        this.renshu = renshu;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public String toString() {
        // String concatenation prints null fields as the text null, so toString does not throw on
        // missing values.
        return "LineUpInfo{id=" + id + ", number=" + number + ", cname=" + cname + ", cphone=" + cphone
                + ", renshu=" + renshu + ", state=" + state + ", time=" + time + ", remark=" + remark + "}";
    }
}
