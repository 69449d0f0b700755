/*
 * Holds one member's profile, level, balance, points and card data, and builds it from a JSON
 * reply through parse, which reads the result object and fills each field by key. Text fields go
 * through the text helper, so null or missing keys become empty strings instead of the word null;
 * numeric fields fall back to 0, and discount falls back to 1. The class implements Serializable,
 * so every field must stay a serializable type.
 */
package com.evsaria.OrderingConsole.managerData.info;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Member as the member screens and the check-out search use it (api/member endpoints). data1 is
 * the gift money, added to the balance on display. Stored with FinalDb.
 */
public class MemberInfo implements Serializable {
    private int id;
    private int mid;
    private String memberName;
    private String tel;
    private int sex;
    private String birthday;
    private int levelId;
    private String levelName;
    /**
     * disCount is a boxed Double with only a setter; parse always sets it, so a parsed member
     * never holds null here.
     */
    private Double disCount;
    private double memberBalance;
    private int memberIntegral;
    private String memberCardId;
    private String consumePass;
    private int payType;
    private int isEnabled;
    private String remark;
    /**
     * data1 is a String even for an amount, so adding it to memberBalance needs a parse, and
     * Double.parseDouble throws on the empty string parse yields for a missing key.
     */
    private String data1;

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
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

    public void setDisCount(Double disCount) {
        this.disCount = disCount;
    }

    public double getMemberBalance() {
        return memberBalance;
    }

    public void setMemberBalance(double memberBalance) {
        this.memberBalance = memberBalance;
    }

    public int getMemberIntegral() {
        return memberIntegral;
    }

    public void setMemberIntegral(int memberIntegral) {
        this.memberIntegral = memberIntegral;
    }

    public String getMemberCardId() {
        return memberCardId;
    }

    public void setMemberCardId(String memberCardId) {
        this.memberCardId = memberCardId;
    }

    public String getConsumePass() {
        return consumePass;
    }

    public void setConsumePass(String consumePass) {
        this.consumePass = consumePass;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public void setIsEnabled(int isEnabled) {
        this.isEnabled = isEnabled;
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

    /**
     * Member from the reply of memberdetail.ashx: {"code":1,"result":{mid, userName, tel, sex, birthday,
     * levelId, title, discount, memberBalance, memberIntegral, giftMoney, isEnabled, memberCardId,
     * remark}}. Missing keys give 0 or "" (discount 1); giftMoney goes to data1.
     */
    public static MemberInfo parse(JSONObject json) {
        // optJSONObject returns null when result is missing or is not an object; the empty object
        // substituted here lets every lookup below take its default, so parse never returns null.
        JSONObject o = json.optJSONObject("result");
        if (o == null) {
            o = new JSONObject();
        }
        MemberInfo info = new MemberInfo();
        info.setMid(o.optInt("mid"));
        info.setMemberName(text(o, "userName"));
        info.setTel(text(o, "tel"));
        info.setSex(o.optInt("sex"));
        info.setBirthday(text(o, "birthday"));
        info.setLevelId(o.optInt("levelId"));
        info.setLevelName(text(o, "title"));
        // optDouble yields the fallback 1 when discount is missing or not numeric, so a reply of
        // {} gives disCount 1.0.
        info.setDisCount(o.optDouble("discount", 1));
        // memberBalance falls back to 0, and a numeric string such as "12.5" is still converted by
        // optDouble to 12.5.
        info.setMemberBalance(o.optDouble("memberBalance", 0));
        // optInt truncates a decimal value, so 10.9 points become 10.
        info.setMemberIntegral(o.optInt("memberIntegral"));
        // Going through text, a giftMoney of 5.5 arrives as the string "5.5", and a missing key
        // gives "".
        info.setData1(text(o, "giftMoney"));
        info.setIsEnabled(o.optInt("isEnabled"));
        info.setMemberCardId(text(o, "memberCardId"));
        info.setRemark(text(o, "remark"));
        return info;
    }

    private static String text(JSONObject o, String key) {
        // isNull is true both for a missing key and for JSON null, so both give ""; without it
        // optString would return the text "null" for a JSON null value.
        return o.isNull(key) ? "" : o.optString(key);
    }
}
