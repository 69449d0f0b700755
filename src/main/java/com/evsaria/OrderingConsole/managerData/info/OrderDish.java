/*
 * Represents one ordered dish line with its dish, quantity text, price, tastes and many state
 * ints, mapped by afinal to table orderdish. A set meal line carries its dishes as nested
 * OrderDish objects in setMealDishes and its choices in coosed. Since these two lists and
 * isInSetMeal are @Transient, a line loaded from the table has them at their defaults, null and
 * false, until callers fill them again. Unlike most beans here, id has both a getter and a setter.
 */
package com.evsaria.OrderingConsole.managerData.info;

import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;

import java.io.Serializable;
import java.util.List;

/**
 * Dish line of an order, table OrderDish. data1 is the time the line was ordered (its key in the
 * cloud), data5 the merged order code, data6 the original price and data7 the dish category;
 * timePrice is the price after discounts. The lists hold a set meal's dishes and are not columns.
 */
@Table(name = "orderdish")
public class OrderDish implements Serializable {
    private int id;
    private String orderCode;
    private int dishId;
    private String dishName;
    private int dishType;
    private int dishStat;
    /**
     * nums is a String, so any arithmetic on it needs a parse, which throws on null or non-numeric
     * text.
     */
    private String nums;
    /**
     * timePrice is a double, so totals built from it can carry rounding error, as 0.1 + 0.2 gives
     * 0.30000000000000004.
     */
    private double timePrice;
    private String foodUnits;
    /**
     * tastes and strTui start as empty strings rather than null, so a fresh OrderDish can be
     * appended to or compared without a null check until a setter passes null.
     */
    private String tastes = "";
    private String strTui = "";
    private int addOrChange;
    private int isDiscount;
    private int jiacai;
    private int unitCode;
    private int cookState;
    /**
     * uploadState has a getter and setter, while cookState can only be set; neither value is
     * interpreted in this class.
     */
    private int uploadState;
    private String data1;
    private String data2;
    private String data3;
    private String data4;
    private String data5;
    /**
     * data6 is text, so the original price has to be parsed before it can be compared with the
     * double timePrice.
     */
    private String data6;
    /**
     * data7 to data9 are ints while data1 to data6 are Strings; among the ints only data7 has a
     * getter.
     */
    private int data7;
    private int data8;
    private int data9;
    @Transient
    private List<OrderDish> setMealDishes;
    @Transient
    private List<SetMealGroupDishCoosed> coosed;
    @Transient
    private boolean isInSetMeal;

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

    public int getDishId() {
        return dishId;
    }

    public void setDishId(int dishId) {
        this.dishId = dishId;
    }

    public String getDishName() {
        return dishName;
    }

    public void setDishName(String dishName) {
        this.dishName = dishName;
    }

    public int getDishType() {
        return dishType;
    }

    public void setDishType(int dishType) {
        this.dishType = dishType;
    }

    public int getDishStat() {
        return dishStat;
    }

    public void setDishStat(int dishStat) {
        this.dishStat = dishStat;
    }

    public String getNums() {
        return nums;
    }

    public void setNums(String nums) {
        this.nums = nums;
    }

    public double getTimePrice() {
        return timePrice;
    }

    public void setTimePrice(double timePrice) {
        this.timePrice = timePrice;
    }

    public String getFoodUnits() {
        return foodUnits;
    }

    public void setFoodUnits(String foodUnits) {
        this.foodUnits = foodUnits;
    }

    public String getTastes() {
        return tastes;
    }

    public void setTastes(String tastes) {
        this.tastes = tastes;
    }

    public String getStrTui() {
        return strTui;
    }

    public void setStrTui(String strTui) {
        this.strTui = strTui;
    }

    public int getAddOrChange() {
        return addOrChange;
    }

    public void setAddOrChange(int addOrChange) {
        this.addOrChange = addOrChange;
    }

    public int getIsDiscount() {
        return isDiscount;
    }

    public void setIsDiscount(int isDiscount) {
        this.isDiscount = isDiscount;
    }

    public int getJiacai() {
        return jiacai;
    }

    public void setJiacai(int jiacai) {
        this.jiacai = jiacai;
    }

    public int getUnitCode() {
        return unitCode;
    }

    public void setUnitCode(int unitCode) {
        this.unitCode = unitCode;
    }

    public void setCookState(int cookState) {
        this.cookState = cookState;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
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

    public String getData5() {
        return data5;
    }

    public void setData5(String data5) {
        this.data5 = data5;
    }

    public String getData6() {
        return data6;
    }

    public void setData6(String data6) {
        this.data6 = data6;
    }

    public int getData7() {
        return data7;
    }

    public void setData7(int data7) {
        this.data7 = data7;
    }

    public void setData8(int data8) {
        this.data8 = data8;
    }

    public void setData9(int data9) {
        this.data9 = data9;
    }

    public List<OrderDish> getSetMealDishes() {
        return setMealDishes;
    }

    public void setSetMealDishes(List<OrderDish> setMealDishes) {
        this.setMealDishes = setMealDishes;
    }

    public List<SetMealGroupDishCoosed> getCoosed() {
        return coosed;
    }

    public void setCoosed(List<SetMealGroupDishCoosed> coosed) {
        this.coosed = coosed;
    }

    public void setIsInSetMeal(boolean isInSetMeal) {
        this.isInSetMeal = isInSetMeal;
    }
}
