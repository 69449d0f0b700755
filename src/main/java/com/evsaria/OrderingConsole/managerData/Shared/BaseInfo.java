/*
 * Opens the private "base_info" SharedPreferences file and one editor for it when constructed, and
 * keeps both for the instance's methods to use.
 */
package com.evsaria.OrderingConsole.managerData.Shared;

import android.content.Context;
import android.content.SharedPreferences;

/***
 * 基本信息
 */

public class BaseInfo {
    private Context context;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    public BaseInfo(Context context) {
        this.context = context;
        sp = context.getSharedPreferences("base_info", Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    public void saveBaseInfo(int shopId, int managerId) {
    }


}
