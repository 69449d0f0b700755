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
    private String conditionDishId;
    private String conditionDishNum;
    private String conditionGroupDishId;
    private String conditionGroupDishNum;
    private double discount;
    private String discountDishId;
    private long discountDishclassId;
    private String dishPrice;
    private double reduceAmount;
    private double giveBalanceAmount;
    private double giveIntegral;
    private String giveDishId;
    private String giveDishNum;
    private int giveDishTotalNum;
    private int data0;
    private String data6;
    private String data7;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRuleId() {
        return ruleId;
    }

    public void setRuleId(int ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public int getPaID() {
        return paID;
    }

    public void setPaID(int paID) {
        this.paID = paID;
    }

    public int getPrivilegeType() {
        return privilegeType;
    }

    public void setPrivilegeType(int privilegeType) {
        this.privilegeType = privilegeType;
    }

    public int getConditionType() {
        return conditionType;
    }

    public void setConditionType(int conditionType) {
        this.conditionType = conditionType;
    }

    public int getMemberClassId() {
        return memberClassId;
    }

    public void setMemberClassId(int memberClassId) {
        this.memberClassId = memberClassId;
    }

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public long getStartValidTime() {
        return startValidTime;
    }

    public void setStartValidTime(long startValidTime) {
        this.startValidTime = startValidTime;
    }

    public long getEndValidTime() {
        return EndValidTime;
    }

    public void setEndValidTime(long EndValidTime) {
        this.EndValidTime = EndValidTime;
    }

    public long getWeekRepeat() {
        return WeekRepeat;
    }

    public void setWeekRepeat(long WeekRepeat) {
        this.WeekRepeat = WeekRepeat;
    }

    public long getMonthRepeat() {
        return MonthRepeat;
    }

    public void setMonthRepeat(long MonthRepeat) {
        this.MonthRepeat = MonthRepeat;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public double getRechargeTotalMin() {
        return rechargeTotalMin;
    }

    public void setRechargeTotalMin(double rechargeTotalMin) {
        this.rechargeTotalMin = rechargeTotalMin;
    }

    public double getRechargeTotalMax() {
        return rechargeTotalMax;
    }

    public void setRechargeTotalMax(double rechargeTotalMax) {
        this.rechargeTotalMax = rechargeTotalMax;
    }

    public double getConsumeMin() {
        return consumeMin;
    }

    public void setConsumeMin(double consumeMin) {
        this.consumeMin = consumeMin;
    }

    public double getConsumeMax() {
        return consumeMax;
    }

    public void setConsumeMax(double consumeMax) {
        this.consumeMax = consumeMax;
    }

    public double getRechargeMin() {
        return rechargeMin;
    }

    public void setRechargeMin(double rechargeMin) {
        this.rechargeMin = rechargeMin;
    }

    public double getRechargeMax() {
        return rechargeMax;
    }

    public void setRechargeMax(double rechargeMax) {
        this.rechargeMax = rechargeMax;
    }

    public long getConditionDishClassId() {
        return conditionDishClassId;
    }

    public void setConditionDishClassId(long conditionDishClassId) {
        this.conditionDishClassId = conditionDishClassId;
    }

    public String getConditionDishId() {
        return conditionDishId;
    }

    public void setConditionDishId(String conditionDishId) {
        this.conditionDishId = conditionDishId;
    }

    public String getConditionDishNum() {
        return conditionDishNum;
    }

    public void setConditionDishNum(String conditionDishNum) {
        this.conditionDishNum = conditionDishNum;
    }

    public String getConditionGroupDishId() {
        return conditionGroupDishId;
    }

    public void setConditionGroupDishId(String conditionGroupDishId) {
        this.conditionGroupDishId = conditionGroupDishId;
    }

    public String getConditionGroupDishNum() {
        return conditionGroupDishNum;
    }

    public void setConditionGroupDishNum(String conditionGroupDishNum) {
        this.conditionGroupDishNum = conditionGroupDishNum;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getDiscountDishId() {
        return discountDishId;
    }

    public void setDiscountDishId(String discountDishId) {
        this.discountDishId = discountDishId;
    }

    public long getDiscountDishclassId() {
        return discountDishclassId;
    }

    public void setDiscountDishclassId(long discountDishclassId) {
        this.discountDishclassId = discountDishclassId;
    }

    public String getDishPrice() {
        return dishPrice;
    }

    public void setDishPrice(String dishPrice) {
        this.dishPrice = dishPrice;
    }

    public double getReduceAmount() {
        return reduceAmount;
    }

    public void setReduceAmount(double reduceAmount) {
        this.reduceAmount = reduceAmount;
    }

    public double getGiveBalanceAmount() {
        return giveBalanceAmount;
    }

    public void setGiveBalanceAmount(double giveBalanceAmount) {
        this.giveBalanceAmount = giveBalanceAmount;
    }

    public double getGiveIntegral() {
        return giveIntegral;
    }

    public void setGiveIntegral(double giveIntegral) {
        this.giveIntegral = giveIntegral;
    }

    public String getGiveDishId() {
        return giveDishId;
    }

    public void setGiveDishId(String giveDishId) {
        this.giveDishId = giveDishId;
    }

    public String getGiveDishNum() {
        return giveDishNum;
    }

    public void setGiveDishNum(String giveDishNum) {
        this.giveDishNum = giveDishNum;
    }

    public int getGiveDishTotalNum() {
        return giveDishTotalNum;
    }

    public void setGiveDishTotalNum(int giveDishTotalNum) {
        this.giveDishTotalNum = giveDishTotalNum;
    }

    public int getData0() {
        return data0;
    }

    public void setData0(int data0) {
        this.data0 = data0;
    }

    public String getData6() {
        return data6;
    }

    public void setData6(String data6) {
        this.data6 = data6;
    }

    public String getData7() {
        return data7;
    }

    public void setData7(String data7) {
        this.data7 = data7;
    }
}
