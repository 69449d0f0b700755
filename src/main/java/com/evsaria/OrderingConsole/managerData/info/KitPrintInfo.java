/*
 * Describes one printer row that afinal maps to table kitprintinfo: name, kitIP, the kid and pid
 * ids and the data7 to data9 flags all have getters and setters, while data4 can only be set and
 * id can only be read.
 */
package com.evsaria.OrderingConsole.managerData.info;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * Printer (kitchen, cashier, ...). kitIP is the address or a code ("0" USB, "1" disabled, "2"/"3"
 * built-in); data7 is the paper width flag and data8 = 1 a kitchen display.
 */
@Table(name = "kitprintinfo")
public class KitPrintInfo {
    private int id;
    private int kid;
    private int pid;
    private String name;
    /**
     * kitIP is a String so that both network addresses and the short mode codes fit in one column.
     */
    private String kitIP;
    /**
     * data4 has a setter but no getter, unlike the int slots data7 to data9.
     */
    private String data4;
    private int data7;
    private int data8;
    private int data9;

    public int getId() {
        return id;
    }

    public int getKid() {
        return kid;
    }

    public void setKid(int kid) {
        this.kid = kid;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKitIP() {
        return kitIP;
    }

    public void setKitIP(String kitIP) {
        this.kitIP = kitIP;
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

    public int getData8() {
        return data8;
    }

    public void setData8(int data8) {
        this.data8 = data8;
    }

    public int getData9() {
        return data9;
    }

    public void setData9(int data9) {
        this.data9 = data9;
    }
}
