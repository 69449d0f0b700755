/*
 * Lists each table returned by getOrderDesk(0L, 1) with its occupancy and a short summary of the
 * orders on it. Each entry gets useState from orderType, and its detail is built from one
 * getOrders lookup per order code. A null list still produces code 1 with an empty result array.
 */
package com.evsaria.OrderingConsole.httpPort;

import android.content.Context;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe:
 * 获取桌子状态及桌上订单简要信息
 */
public class GetDesk {
    public GetDesk(Context context, Multimap map, AsyncHttpServerResponse response) throws JSONException {
        DatabaseHelper helper = new DatabaseHelper(context);
        List<DesksInfo> desksInfoList = helper.getOrderDesk(0L, 1);
        if (desksInfoList != null) {
            int code = 1;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("msg", "操作成功");

            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < desksInfoList.size(); i++) {
                DesksInfo desksInfo = desksInfoList.get(i);
                //桌子状态
                int orderType=desksInfo.getOrderType();
                // Any non-zero orderType, negative ones included, reports the table as occupied.
                int stu=0;//0空闲
                if (orderType != 0) {
                    stu=1;//桌子被占用
                }
                JSONObject obj2 = new JSONObject();
                obj2.put("deskId", desksInfo.getDeskId());
                obj2.put("deskName", desksInfo.getName());
                obj2.put("seatNum", desksInfo.getCount());
                obj2.put("useState", stu);
                obj2.put("relOrderId", desksInfo.getOrderId());
                obj2.put("relOrderType", orderType);
                obj2.put("relUseTime", desksInfo.getUseTime()+"");
                // A null order code is sent as an empty string, so the field is always present.
                obj2.put("orderCode", desksInfo.getOrderCode()==null?"":desksInfo.getOrderCode());
                String detail = "";
                //桌子上可能有多个订单
                if (desksInfo.getOrderCode() != null && !desksInfo.getOrderCode().equals("")) {
                    // orderCode may hold several comma-joined codes. Each summary is code, date,
                    // price and type separated by two spaces, and summaries are joined by commas,
                    // e.g. "A  d1  10.0  2,B  d2  5.0  2".
                    String[] str = desksInfo.getOrderCode().split(",");//看这个桌子上面有多少单
                    for (int j = 0; j < str.length; j++) {
                        // Only the first order returned for each code goes into its summary.
                        List<OrderingInfo> listTem = helper.getOrders(str[j]);
                        if (j != 0)
                            detail=detail+",";
                        //获取订单简要信息
                        detail=detail + listTem.get(0).getOrderCode() + "  " + listTem.get(0).getDate()
                                + "  " + listTem.get(0).getPrice() + "  " + listTem.get(0).getType();
                    }
                }
                obj2.put("detail", detail);
                jsonArray.put(obj2);
            }
            jsonObject.put("result", jsonArray);
            response.send(jsonObject);
            LogAndToast.i(jsonObject+"  --");
        } else {
            response.send(new JSONObject().put("code", 1).put("msg", "操作成功").put("result", new JSONArray()));
        }
    }
}
