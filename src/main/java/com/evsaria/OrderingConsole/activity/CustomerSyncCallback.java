/*
 * Callback for a customer sync request. It shows CustomerActivity's progress bar while the call
 * runs. On a reply with code 1 it stores each returned customer in the local database and reloads
 * the list.
 */
package com.evsaria.OrderingConsole.activity;

import android.view.View;

import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class CustomerSyncCallback implements RequestAction.IJSONtoObjectUtil {
    private final CustomerActivity activity;

    CustomerSyncCallback(CustomerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        activity.updataPg.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClientError() {
        activity.updataPg.setVisibility(View.GONE);
    }

    @Override
    public void Response(JSONObject jsonObject) {
        // Hidden on every reply before parsing, so a failed parse does not leave it showing.
        activity.updataPg.setVisibility(View.GONE);
        try {
            int state = jsonObject.getInt("code");
            //返回1表示成功
            if (state == 1) {

                List<CustomerInfo> customerInfos = JsonUtil.getListByJsonString(jsonObject.getString("result"), CustomerInfo.class);
                for (int i = 0; i < customerInfos.size(); i++) {
                    activity.dbHelper.saveCustomer(customerInfos.get(i));
                }

                // Resets the activity's shared query state before appending: page 1, level -2 (the
                // value of the spinner's second entry) and an empty key, so the list shows the
                // fresh rows under those filters.
                activity.page = 1;
                activity.levelId = -2;
                activity.searchKeyStr = "";
                activity.setCustomerListView(false);
            }

        } catch (JSONException e) {
            OtherUtil.stopPD();
            e.printStackTrace();
        }
    }
}
