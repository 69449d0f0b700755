/*
 * Holds one print job as a row of the printinfo table: the orderCode it belongs to, its target
 * printer, a status code and the text blocks title, top, body and foot. It also carries desk,
 * operator, contact and time strings. The class only stores these values; turning the blocks into
 * printer output is not done here.
 */
package com.evsaria.OrderingConsole.managerData.info;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * Print job, table printinfo. printIp holds the printer's kid; isPrint: 0 waiting, 1 printed,
 * -1 failed.
 */
@Table(name = "printinfo")
public class PrintInfo {
    private int id;
    private String orderCode;
    private int type;
    private String printIp;
    /**
     * isPrint has a setter but no getter, so in this class its value is visible only through
     * toString.
     */
    private int isPrint;
    private String title;
    private String top;
    private String body;
    private String foot;
    private String desk;
    private String oper;
    private String phone;
    private String address;
    private String time;
    private String data1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPrintIp() {
        return printIp;
    }

    public void setPrintIp(String printIp) {
        this.printIp = printIp;
    }

    public void setIsPrint(int isPrint) {
        this.isPrint = isPrint;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getFoot() {
        return foot;
    }

    public void setFoot(String foot) {
        this.foot = foot;
    }

    public String getDesk() {
        return desk;
    }

    public void setDesk(String desk) {
        this.desk = desk;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * The log form lists only id, orderCode, type, printIp, isPrint, title, desk and time. It
     * leaves out top, body, foot, oper, phone, address and data1, so two jobs that differ only in
     * content print alike, and null fields appear as the text null.
     */
    @Override
    public String toString() {
        return "PrintInfo{id=" + id + ", orderCode=" + orderCode + ", type=" + type + ", printIp=" + printIp
                + ", isPrint=" + isPrint + ", title=" + title + ", desk=" + desk + ", time=" + time + "}";
    }
}
