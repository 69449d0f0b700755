/*
 * Holds one courier's local id, cloud id, name and phone. id has a getter but no setter, and did
 * is a long, unlike the int ids in the other classes.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Courier; did is the cloud's id.
 */
public class DeliveryMan {
    private int id;
    private long did;
    private String name;
    private String tel;

    public int getId() {
        return id;
    }

    public long getDid() {
        return did;
    }

    public void setDid(long did) {
        this.did = did;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }
}
