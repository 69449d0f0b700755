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
    private int isBook;
    private int isQueued;
    private int isTakeOut;
    private int state;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getShopId() {
        return shopId;
    }

    public void setShopId(int shopId) {
        this.shopId = shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getIsBook() {
        return isBook;
    }

    public void setIsBook(int isBook) {
        this.isBook = isBook;
    }

    public int getIsQueued() {
        return isQueued;
    }

    public void setIsQueued(int isQueued) {
        this.isQueued = isQueued;
    }

    public int getIsTakeOut() {
        return isTakeOut;
    }

    public void setIsTakeOut(int isTakeOut) {
        this.isTakeOut = isTakeOut;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
