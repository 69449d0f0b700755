/*
 * Carries a dish name and its nuitName as a Parcelable, so the pair can be packed into a Parcel
 * and rebuilt from it.
 */
package com.evsaria.OrderingConsole.managerData.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用于近期顾客点菜记录
 */
public class RecentCustomerDishInfo implements Parcelable {
    private String name; // 菜名
    private String nuitName; // 规格名称

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNuitName() {
        return nuitName;
    }

    public void setNuitName(String nuitName) {
        this.nuitName = nuitName;
    }


    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel, name first and then
        // nuitName; swapping one side swaps the two values.
        dest.writeString(name);
        dest.writeString(nuitName);
    }

    public static final Creator<RecentCustomerDishInfo> CREATOR = new Creator<RecentCustomerDishInfo>() {

        @Override
        public RecentCustomerDishInfo createFromParcel(Parcel source) {
            RecentCustomerDishInfo info = new RecentCustomerDishInfo();
            info.name = source.readString();
            info.nuitName = source.readString();

            return info;
        }

        @Override
        public RecentCustomerDishInfo[] newArray(int size) {
            // The array's elements start as null.
            return new RecentCustomerDishInfo[size];
        }
    };
}
