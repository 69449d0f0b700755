package com.evsaria.OrderingConsole.managerData.info;

/**
 * Promotion or coupon from the cloud (GetVerifyCodePaids), stored with FinalDb. data7 is the quantity
 * chosen on the check-out screen; denomination is the coupon value as text.
 */
public class CampaignInfo {
    private int id;
    private int paId;
    private String name;
    private String description;
    private String denomination;
    private int type;
    private int data7;

    public int getPaId() {
        return paId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDenomination() {
        return denomination;
    }

    public int getData7() {
        return data7;
    }

    public void setData7(int data7) {
        this.data7 = data7;
    }
}
