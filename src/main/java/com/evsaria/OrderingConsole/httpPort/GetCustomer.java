/*
 * Looks up one customer by the key request parameter through DBHelper.getCustomerListByKey. On a
 * match it replies with code 1 and a nested result object holding mid, userName and tel. When the
 * lookup returns null it replies with code 0 and a not-found message.
 */
package com.evsaria.OrderingConsole.httpPort;

import android.content.Context;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe:获取客户信息
 */
public class GetCustomer {
    DBHelper dbHelper;

    public GetCustomer(Context context, Multimap map, AsyncHttpServerResponse response) throws JSONException {
        dbHelper = new DBHelper(context);
        //通过此key查找客户的信息
        String key = map.getString("key");
        //获取会员信息
        CustomerInfo customerInfo = dbHelper.getCustomerListByKey(key,true);

        //初始化一个JSON对象，用于给终端返回调用结果
        JSONObject jsonObject = new JSONObject();
        if (customerInfo != null) {
            jsonObject.put("code", 1);
            //JsonObject里面包裹JsonObject赖以区分resultCode和result
            JSONObject customerJsonObject = new JSONObject();
            // mid is sent as a string because an empty string is appended to it. userName and tel
            // keep the types their getters return.
            customerJsonObject.put("mid", customerInfo.getMid()+"");
            customerJsonObject.put("userName", customerInfo.getUserName());
            customerJsonObject.put("tel", customerInfo.getTel());
            jsonObject.put("result", customerJsonObject);
            response.send(jsonObject);
        } else {
            jsonObject.put("code", 0);
            jsonObject.put("msg", "未查找到相关会员信息");
            response.send(jsonObject);
        }
    }
}
