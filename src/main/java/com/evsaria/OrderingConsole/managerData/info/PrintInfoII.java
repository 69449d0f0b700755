/*
 * Holds one print job of the bill format as a row of the printinfoII table. Compared with the
 * printinfo rows, it has a bottom block instead of foot, a cash-drawer flag, an out time, a name,
 * a member name and remark, an order remark, and extra data columns (data1 to data4 as Strings,
 * data7 and data9 as ints). The class only stores values and has no toString, so logging an
 * instance prints the default class-name-and-hash form.
 */
package com.evsaria.OrderingConsole.managerData.info;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * Print job of the second format (bills), table printinfoII.
 */
@Table(name = "printinfoII")
public class PrintInfoII {
    /**
     * id has a getter but no setter here, so it stays 0 unless set by reflection.
     */
    private int id;
    private String orderCode;
    private int type;
    private String printIp;
    /**
     * isPrint can be set but not read through this class, and no status range is enforced here:
     * any int passed in is stored.
     */
    private int isPrint;
    /**
     * isOpenCashDrawer is a plain int with no range check; whatever value the caller sets is
     * written to the row as is.
     */
    private int isOpenCashDrawer;
    private String title;
    private String top;
    private String body;
    /**
     * bottom sits where PrintInfo has foot. Because the names differ, copying a job between the
     * two formats needs an explicit foot-to-bottom step.
     */
    private String bottom;
    private String desk;
    private String oper;
    private String phone;
    private String address;
    private String time;
    /**
     * outTime is a String like time, so nothing here orders, compares or subtracts the two.
     */
    private String outTime;
    private String name;
    /**
     * memberName and memberRemark are separate from remark, giving the job two remark columns that
     * are set and read independently.
     */
    private String memberName;
    private String memberRemark;
    private String remark;
    private String data1;
    private String data2;
    private String data3;
    private String data4;
    /**
     * data7 and data9 are ints while data1 to data4 are Strings; this format has no data5, data6
     * or data8 column.
     */
    private int data7;
    private int data9;

    public int getId() {
        return id;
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

    public int getIsOpenCashDrawer() {
        return isOpenCashDrawer;
    }

    public void setIsOpenCashDrawer(int isOpenCashDrawer) {
        this.isOpenCashDrawer = isOpenCashDrawer;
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

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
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

    public String getOutTime() {
        return outTime;
    }

    public void setOutTime(String outTime) {
        this.outTime = outTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getMemberRemark() {
        return memberRemark;
    }

    public void setMemberRemark(String memberRemark) {
        this.memberRemark = memberRemark;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getData1() {
        return data1;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public String getData2() {
        return data2;
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }

    public String getData3() {
        return data3;
    }

    public void setData3(String data3) {
        this.data3 = data3;
    }

    public String getData4() {
        return data4;
    }

    public void setData4(String data4) {
        this.data4 = data4;
    }

    public int getData7() {
        return data7;
    }

    public void setData7(int data7) {
        this.data7 = data7;
    }

    public int getData9() {
        return data9;
    }

    public void setData9(int data9) {
        this.data9 = data9;
    }
}
