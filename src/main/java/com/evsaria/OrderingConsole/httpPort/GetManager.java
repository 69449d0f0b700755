/*
 * Returns the staff list. helper.getUserList is serialised to JSON text by JsonUtil, parsed back
 * into a JSONArray and sent as result with code 1; the request parameters are not read.
 */
package com.evsaria.OrderingConsole.httpPort;

import android.content.Context;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe: 获取员工信息
 */
public class GetManager {
    DBHelper dbHelper;
    DatabaseHelper helper;

    public GetManager(Context context, Multimap map, AsyncHttpServerResponse response) throws JSONException {
        dbHelper = new DBHelper(context);
        helper =new DatabaseHelper(context);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", 1);
        // The serialised list must be JSON array text. Anything else makes the JSONArray
        // constructor throw JSONException, which this constructor declares.
        JSONArray jsonArray = new JSONArray(JsonUtil.getJsonStringByEntity(helper.getUserList()));
        jsonObject.put("result", jsonArray);//用户
        response.send(jsonObject);
    }
}
