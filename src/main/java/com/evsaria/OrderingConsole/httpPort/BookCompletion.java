/*
 * Marks a reservation as complete. It reads orderId from the request, loads that order through
 * DatabaseHelper, sets its state to 3 and data8 to 1, and writes it back. It then replies with a
 * JSON object holding code and msg: code 1 after the update, and code 0 when orderId is missing or
 * empty or when no order matches it.
 */
package com.evsaria.OrderingConsole.httpPort;

import android.content.Context;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe:
 * 预定完成
 * data8 = 1
 * state = 3
 */

public class BookCompletion {
    public BookCompletion(Context context, Multimap map, AsyncHttpServerResponse response) throws JSONException {
        //订单ID
        String orderId = map.getString("orderId");
        // An absent or empty orderId goes straight to the failure reply. A non-numeric one makes
        // parseInt throw NumberFormatException before any reply is sent.
        if (orderId != null && !orderId.equals("")){
            DatabaseHelper helper = new DatabaseHelper(context);
            //查询订单
            List<OrderingInfo> listOrderInfo = helper.getOrderById(Integer.parseInt(orderId));
            if (listOrderInfo != null && listOrderInfo.size() > 0){
                OrderingInfo orderingInfo = listOrderInfo.get(0);
                //改变订单状态修改为已完成状态
                orderingInfo.setState(3);
                //设置是否是月订状态
                orderingInfo.setData8(1);
                //修改数据库订单状态
                helper.updataOrder(orderingInfo);
                //设置返回响应，并发送
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 1);
                jsonObject.put("msg", "操作成功...");
                response.send(jsonObject);
            } else {
                //设置返回响应，并发送
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 0);
                jsonObject.put("msg", "查询预定订单失败...");
                response.send(jsonObject);
            }
        } else {
            //设置返回响应，并发送
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 0);
            jsonObject.put("msg", "操作失败，请重试...");
            response.send(jsonObject);
        }
    }
}
