/*
 * Holds one terminal record: macId, the mac string, a name, a state and six generic slots, where
 * data1 and data2 are ints and data3 to data6 are Strings; mac, state and data6 have setters only,
 * and id has no accessor.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Terminal of the shop (terminallist), keyed by its MAC.
 */
public class MacInfo {
    private int id;
    /**
     * macId is a separate int from the id field, which this class never exposes.
     */
    private int macId;
    private String mac;
    private String name;
    /**
     * state can be set but is not read back through this class.
     */
    private int state;
    private int data1;
    private int data2;
    private String data3;
    private String data4;
    private String data5;
    private String data6;

    public int getMacId() {
        return macId;
    }

    public void setMacId(int macId) {
        this.macId = macId;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getData1() {
        return data1;
    }

    public void setData1(int data1) {
        this.data1 = data1;
    }

    public int getData2() {
        return data2;
    }

    public void setData2(int data2) {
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

    public String getData5() {
        return data5;
    }

    public void setData5(String data5) {
        this.data5 = data5;
    }

    public void setData6(String data6) {
        this.data6 = data6;
    }
}
