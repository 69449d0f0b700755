/*
 * Keeps one staff account: loginName, loginPass, realName, restaurantId, managerRoot, loginCount,
 * isDel, stat and data9 each have a getter and setter alongside managerId, and only id lacks
 * accessors.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Staff account, kept for offline login.
 */
public class ManagerInfo {
    private int id;
    private int managerId;
    private String loginName;
    /**
     * loginPass is returned exactly as stored; no hashing or comparison happens in this class.
     */
    private String loginPass;
    private String realName;
    /**
     * restaurantId is a String while managerId is an int, so comparing restaurant ids needs equals
     * rather than ==.
     */
    private String restaurantId;
    private int managerRoot;
    /**
     * loginCount has no increment helper; callers read it, change it and set it back.
     */
    private int loginCount;
    private int isDel;
    private int stat;
    private int data9;

    public int getManagerId() {
        return managerId;
    }

    public void setManagerId(int managerId) {
        this.managerId = managerId;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getLoginPass() {
        return loginPass;
    }

    public void setLoginPass(String loginPass) {
        this.loginPass = loginPass;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getRestaurantId() {
        return restaurantId;
    }

    public void setRestaurantId(String restaurantId) {
        this.restaurantId = restaurantId;
    }

    public int getManagerRoot() {
        return managerRoot;
    }

    public void setManagerRoot(int managerRoot) {
        this.managerRoot = managerRoot;
    }

    public int getLoginCount() {
        return loginCount;
    }

    public void setLoginCount(int loginCount) {
        this.loginCount = loginCount;
    }

    public int getIsDel() {
        return isDel;
    }

    public void setIsDel(int isDel) {
        this.isDel = isDel;
    }

    public int getStat() {
        return stat;
    }

    public void setStat(int stat) {
        this.stat = stat;
    }

    public int getData9() {
        return data9;
    }

    public void setData9(int data9) {
        this.data9 = data9;
    }
}
