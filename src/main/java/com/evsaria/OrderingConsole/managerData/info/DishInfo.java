/*
 * Holds one dish of the menu as plain fields, with no logic. Prices are text, and the date, time
 * and stock limits are numbers that callers compare themselves. Every persisted field maps to a
 * column of the same name in DishInfo.
 */
package com.evsaria.OrderingConsole.managerData.info;

import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import java.util.ArrayList;

/**
 * Dish of the menu, table DishInfo. startDate/stopDate are yyyyMMdd and startTime/stopTime HHmm
 * numbers (0 = no limit); amount is the stock left (-1 = no limit).
 */
@Table(name = "DishInfo")
public class DishInfo {
    /**
     * This class has the only id with a setter, so callers can assign the row id directly.
     */
    private int id;
    private int dishId;
    private String name;
    /**
     * price and timePrice are text, so callers must parse them, and empty or non-numeric text is
     * not rejected here.
     */
    private String price;
    private String timePrice;
    private int typeId;
    private int kitId;
    private int state;
    private int isDel;
    private int isDiscount;
    private int isOutsell;
    /**
     * A float, so fractional stock is allowed. The no-limit value -1 is exact in float, so a test
     * against -1 is reliable.
     */
    private float amount;
    private int count;
    private int countL;
    /**
     * unitCode sits beside two separately set unit-name strings, and nothing keeps them in
     * agreement.
     */
    private int unitCode;
    private String unitCodename;
    private String unitsNameByCode;
    /**
     * yyyyMMdd values compare in calendar order as plain longs. Because 0 means no limit, a range
     * check must test for 0 before comparing.
     */
    private long startDate;
    private long stopDate;
    /**
     * HHmm values also compare in order as numbers: 1130 < 1400 means 11:30 is before 14:00.
     */
    private long startTime;
    private long stopTime;
    /**
     * A single string as stored. The list of chosen values lives in checkkouwei.
     */
    private String tastes;
    private String data1;
    private String data2;
    private String data4;
    private int data7;
    /**
     * data8 and data9 have no accessors, so code outside this class can neither read nor assign
     * them.
     */
    private int data8;
    private int data9;
    /**
     * A float that callers can set and read freely, with no rule applied here.
     */
    private float tempReckon;
    /**
     * Not stored by afinal and null until setCheckkouwei is called, so readers must handle null.
     */
    @Transient
    private ArrayList<String> checkkouwei;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDishId() {
        return dishId;
    }

    public void setDishId(int dishId) {
        this.dishId = dishId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getTimePrice() {
        return timePrice;
    }

    public void setTimePrice(String timePrice) {
        this.timePrice = timePrice;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public int getKitId() {
        return kitId;
    }

    public void setKitId(int kitId) {
        this.kitId = kitId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getIsDel() {
        return isDel;
    }

    public void setIsDel(int isDel) {
        this.isDel = isDel;
    }

    public int getIsDiscount() {
        return isDiscount;
    }

    public void setIsDiscount(int isDiscount) {
        this.isDiscount = isDiscount;
    }

    public int getIsOutsell() {
        return isOutsell;
    }

    public void setIsOutsell(int isOutsell) {
        this.isOutsell = isOutsell;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCountL() {
        return countL;
    }

    public void setCountL(int countL) {
        this.countL = countL;
    }

    public int getUnitCode() {
        return unitCode;
    }

    public void setUnitCode(int unitCode) {
        this.unitCode = unitCode;
    }

    public String getUnitCodename() {
        return unitCodename;
    }

    public void setUnitCodename(String unitCodename) {
        this.unitCodename = unitCodename;
    }

    public String getUnitsNameByCode() {
        return unitsNameByCode;
    }

    public void setUnitsNameByCode(String unitsNameByCode) {
        this.unitsNameByCode = unitsNameByCode;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getStopDate() {
        return stopDate;
    }

    public void setStopDate(long stopDate) {
        this.stopDate = stopDate;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    public String getTastes() {
        return tastes;
    }

    public void setTastes(String tastes) {
        this.tastes = tastes;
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

    public float getTempReckon() {
        return tempReckon;
    }

    public void setTempReckon(float tempReckon) {
        this.tempReckon = tempReckon;
    }

    public ArrayList<String> getCheckkouwei() {
        return checkkouwei;
    }

    public void setCheckkouwei(ArrayList<String> checkkouwei) {
        this.checkkouwei = checkkouwei;
    }
}
