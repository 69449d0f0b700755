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

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPaId() {
        return paId;
    }

    public void setPaId(int paId) {
        this.paId = paId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDenomination() {
        return denomination;
    }

    public void setDenomination(String denomination) {
        this.denomination = denomination;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getData7() {
        return data7;
    }

    public void setData7(int data7) {
        this.data7 = data7;
    }
}
