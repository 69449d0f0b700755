/*
 * Plain holder for one member record. All its fields are primitives, String or Double, so Java
 * serialization can write a whole member. No serialVersionUID is declared, so the runtime derives
 * one from the class shape: adding, removing or retyping a field makes copies serialized before
 * the change fail to read. Each field is also a column under its own name.
 */
package com.evsaria.OrderingConsole.managerData.info;

import java.io.Serializable;

/**
 * Member (customer) from the cloud's member list, stored with FinalDb under afinal's default table
 * name. data0 is the total recharged, data1 the total consumed and data2 the recharge amount.
 */
public class CustomerInfo implements Serializable {
    /**
     * Has no accessor, so code outside this class can neither read nor assign it.
     */
    private int id;
    private int mid;
    private String userName;
    /**
     * ismember and isEnabled are int flags stored as given; this class gives no meaning to their
     * values.
     */
    private int ismember;
    private String tel;
    private int levelId;
    private String levelName;
    private int sex;
    private String birthDay;
    private String memberCardId;
    /**
     * Both passwords are kept as the strings that were set, and this class does no hashing or
     * checking.
     */
    private String loginPwd;
    private String payPwd;
    private String address;
    private String remark;
    private double customerBalance;
    private double customerIntegral;
    private String recommendTel;
    private String clerkManagerId;
    /**
     * totalConsumption and the four *Times counters have getters but no setters, so outside code
     * can only read them.
     */
    private double totalConsumption;
    private int reserveTimes;
    private int takeAwayTimes;
    private int orderTimes;
    private int queueTimes;
    private int isEnabled;
    /**
     * The only boxed field. It starts at 0.0, so a new object returns 0.0, but setGiftMoney(null)
     * is accepted, and a caller that then unboxes the value gets a NullPointerException.
     */
    private Double giftMoney = 0.0;
    /**
     * A long stored as given; its unit is not set by this class.
     */
    private long cardTermOfValidity;
    /**
     * The amounts in data0 to data2 are held as text, so callers must parse them, and empty or
     * non-numeric text is not rejected. Among data0 to data5, only data0 and data2 have setters.
     */
    private String data0;
    private String data1;
    private String data2;
    private String data3;
    private String data4;
    private String data5;
    /**
     * data6 to data9 have no accessors, so code outside this class can neither read nor assign
     * them.
     */
    private int data6;
    private int data7;
    private int data8;
    private int data9;

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getIsmember() {
        return ismember;
    }

    public void setIsmember(int ismember) {
        this.ismember = ismember;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public int getLevelId() {
        return levelId;
    }

    public void setLevelId(int levelId) {
        this.levelId = levelId;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(String birthDay) {
        this.birthDay = birthDay;
    }

    public String getMemberCardId() {
        return memberCardId;
    }

    public void setMemberCardId(String memberCardId) {
        this.memberCardId = memberCardId;
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    public void setLoginPwd(String loginPwd) {
        this.loginPwd = loginPwd;
    }

    public String getPayPwd() {
        return payPwd;
    }

    public void setPayPwd(String payPwd) {
        this.payPwd = payPwd;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public double getCustomerBalance() {
        return customerBalance;
    }

    public void setCustomerBalance(double customerBalance) {
        this.customerBalance = customerBalance;
    }

    public double getCustomerIntegral() {
        return customerIntegral;
    }

    public void setCustomerIntegral(double customerIntegral) {
        this.customerIntegral = customerIntegral;
    }

    public String getRecommendTel() {
        return recommendTel;
    }

    public void setRecommendTel(String recommendTel) {
        this.recommendTel = recommendTel;
    }

    public String getClerkManagerId() {
        return clerkManagerId;
    }

    public void setClerkManagerId(String clerkManagerId) {
        this.clerkManagerId = clerkManagerId;
    }

    public double getTotalConsumption() {
        return totalConsumption;
    }

    public int getReserveTimes() {
        return reserveTimes;
    }

    public int getTakeAwayTimes() {
        return takeAwayTimes;
    }

    public int getOrderTimes() {
        return orderTimes;
    }

    public int getQueueTimes() {
        return queueTimes;
    }

    public int getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(int isEnabled) {
        this.isEnabled = isEnabled;
    }

    public Double getGiftMoney() {
        return giftMoney;
    }

    public void setGiftMoney(Double giftMoney) {
        this.giftMoney = giftMoney;
    }

    public long getCardTermOfValidity() {
        return cardTermOfValidity;
    }

    public void setCardTermOfValidity(long cardTermOfValidity) {
        this.cardTermOfValidity = cardTermOfValidity;
    }

    public String getData0() {
        return data0;
    }

    public void setData0(String data0) {
        this.data0 = data0;
    }

    public String getData1() {
        return data1;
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

    public String getData4() {
        return data4;
    }
}
