/*
 * Holds one take-away delivery address of a customer: a name, tel, sex and address, linked to the
 * customer by contactId and contactTel, with an isChecked flag. It only stores values and is
 * Serializable; every field is a primitive or a String, so serialization needs nothing more.
 */
package com.evsaria.OrderingConsole.managerData.info;

import java.io.Serializable;

/**
 * Take-away address of a customer; contactTel is the customer's phone.
 */
public class TakeAwayAddressInfo implements Serializable {
    private int id;
    private int contactId;
    private String contactTel;
    private String name;
    /**
     * tel is a separate field from contactTel and can hold a different number, so matching
     * addresses to a customer by tel would miss those rows.
     */
    private String tel;
    private int sex;
    private String address;
    private int isChecked;

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public String getContactTel() {
        return contactTel;
    }

    public void setContactTel(String contactTel) {
        this.contactTel = contactTel;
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

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(int isChecked) {
        this.isChecked = isChecked;
    }
}
