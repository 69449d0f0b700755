/*
 * Links one promotion, by paId, to an order code together with a count; id has no accessor.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Promotion used on an order, with its quantity.
 */
public class OrderCampaignInfo {
    private int id;
    private String orderCode;
    private int paId;
    /**
     * count is stored as given, with no check against zero or negative values.
     */
    private int count;

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public int getPaId() {
        return paId;
    }

    public void setPaId(int paId) {
        this.paId = paId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
