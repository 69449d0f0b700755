/*
 * Lists every dish category from DatabaseHelper.getDishType. Each category becomes an object with
 * cid (type id), cname (type name) and oid (row id), and the array is sent under "result" with
 * code 1.
 */
package com.evsaria.OrderingConsole.httpPort;

import android.content.Context;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.DishTypeInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMenuCatalog {
    private Context context;
    public GetMenuCatalog(Context context,Multimap p,AsyncHttpServerResponse response) throws JSONException{
        this.context=context;
        DatabaseHelper helper=new DatabaseHelper(context);
        List<DishTypeInfo> listDishTypeInfo = helper
                .getDishType();
        // With no categories the reply is still code 1, but "result" holds the string "[]" rather
        // than a JSON array, so clients receive a different value type on this path.
        if(listDishTypeInfo.size()>0){
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < listDishTypeInfo.size(); i++) {
                JSONObject jsonObjectResult = new JSONObject();
                jsonObjectResult.put("cid", listDishTypeInfo.get(i)
                        .getTypeId());
                jsonObjectResult.put("cname", listDishTypeInfo.get(i)
                        .getTypeName());
                jsonObjectResult.put("oid", listDishTypeInfo.get(i)
                        .getId());
                jsonArray.put(jsonObjectResult);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("result", jsonArray);
            response.send(jsonObject);
        }else{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 1);
            jsonObject.put("result", "[]");
            response.send(jsonObject);
        }
    }
}
