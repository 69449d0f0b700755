/*
 * Holds one cloud-side rule as plain values: who it applies to, its conditions (spending and
 * recharge bounds, dish ids and counts, time windows) and its reward (discount, reduction,
 * balance, points or gift dishes). There are no setters, so instances are filled by reflection
 * from the JSON and read through getters. The validity-window, repeat-mask, hour-range and
 * recharge fields have no getter at all.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Discount/gift rule from the cloud (ruleCondition.ashx). The field names are the JSON keys and the
 * columns OrderUtil's SQL filters on (conditionType bits, validity window, WeekRepeat/MonthRepeat masks,
 * startTime/endTime as HHmm, data6/data7 balance range).
 */
public class RuleConditionII {
    private int id;
    private int ruleId;
    private String ruleName;
    private int paID;
    private int privilegeType;
    private int conditionType;
    private int memberClassId;
    private int mid;
    private long startValidTime;
    /**
     * EndValidTime, WeekRepeat and MonthRepeat start with a capital letter, unlike their
     * neighbours. Since the field names are the JSON keys, renaming them changes which key fills
     * them.
     */
    private long EndValidTime;
    private long WeekRepeat;
    private long MonthRepeat;
    private int startTime;
    private int endTime;
    private double rechargeTotalMin;
    private double rechargeTotalMax;
    private double consumeMin;
    private double consumeMax;
    private double rechargeMin;
    private double rechargeMax;
    private long conditionDishClassId;
    /**
     * The pairs conditionDishId with conditionDishNum, and conditionGroupDishId with
     * conditionGroupDishNum, are Strings stored as received. Nothing here parses them or checks
     * that both halves of a pair list the same number of entries.
     */
    private String conditionDishId;
    private String conditionDishNum;
    private String conditionGroupDishId;
    private String conditionGroupDishNum;
    private double discount;
    private String discountDishId;
    /**
     * discountDishclassId has a lower-case c, unlike conditionDishClassId, and its getter keeps
     * that spelling; both are long, while the dish id fields are Strings.
     */
    private long discountDishclassId;
    /**
     * dishPrice is a String, not a number, so callers must parse it before any arithmetic.
     */
    private String dishPrice;
    private double reduceAmount;
    private double giveBalanceAmount;
    private double giveIntegral;
    private String giveDishId;
    private String giveDishNum;
    private int giveDishTotalNum;
    /**
     * data0 is the only dataN field with a getter. data6 and data7 are Strings, so a balance-range
     * check needs a numeric conversion first.
     */
    private int data0;
    private String data6;
    private String data7;

    public int getRuleId() {
        return ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public int getPaID() {
        return paID;
    }

    public int getPrivilegeType() {
        return privilegeType;
    }

    public int getConditionType() {
        return conditionType;
    }

    public double getConsumeMin() {
        return consumeMin;
    }

    public double getConsumeMax() {
        return consumeMax;
    }

    public String getConditionDishId() {
        return conditionDishId;
    }

    public String getConditionDishNum() {
        return conditionDishNum;
    }

    public String getConditionGroupDishId() {
        return conditionGroupDishId;
    }

    public String getConditionGroupDishNum() {
        return conditionGroupDishNum;
    }

    public double getDiscount() {
        return discount;
    }

    public String getDiscountDishId() {
        return discountDishId;
    }

    public long getDiscountDishclassId() {
        return discountDishclassId;
    }

    public String getDishPrice() {
        return dishPrice;
    }

    public double getReduceAmount() {
        return reduceAmount;
    }

    public double getGiveBalanceAmount() {
        return giveBalanceAmount;
    }

    public double getGiveIntegral() {
        return giveIntegral;
    }

    public String getGiveDishId() {
        return giveDishId;
    }

    public String getGiveDishNum() {
        return giveDishNum;
    }

    public int getGiveDishTotalNum() {
        return giveDishTotalNum;
    }

    public int getData0() {
        return data0;
    }
}
