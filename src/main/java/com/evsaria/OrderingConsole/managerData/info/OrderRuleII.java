/*
 * Links one rule, by ruleId, to an order code; only ruleId can be read back, and id has no
 * accessor.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Discount rule applied to an order.
 */
public class OrderRuleII {
    private int id;
    private String orderCode;
    private int ruleId;

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public int getRuleId() {
        return ruleId;
    }

    public void setRuleId(int ruleId) {
        this.ruleId = ruleId;
    }
}
