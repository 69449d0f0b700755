/*
 * Holds the terminal's shop record: id, name, address, phone, picture, remark, three int feature
 * flags and a state. Only shopId can be read back through this class; the other fields are
 * write-only here, and the class carries no table annotation.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * The shop (restaurant) this terminal belongs to.
 */
public class ShopInfo {
    private int id;
    private int shopId;
    private String shopName;
    private String address;
    private String phone;
    private String pic;
    private String remark;
    /**
     * isBook, isQueued and isTakeOut are ints with no range check, so any value passed to their
     * setters is kept.
     */
    private int isBook;
    private int isQueued;
    private int isTakeOut;
    private int state;

    public int getShopId() {
        return shopId;
    }

    public void setShopId(int shopId) {
        this.shopId = shopId;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setIsBook(int isBook) {
        this.isBook = isBook;
    }

    public void setIsQueued(int isQueued) {
        this.isQueued = isQueued;
    }

    public void setIsTakeOut(int isTakeOut) {
        this.isTakeOut = isTakeOut;
    }

    public void setState(int state) {
        this.state = state;
    }
}
