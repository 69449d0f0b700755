/*
 * Handles a new-order request. It generates an order code, then saves an OrderingInfo with the
 * client's timestamp, desk, operator name, price and manager. It then saves one OrderDish per menu
 * entry under that code and replies with code 1. Afterwards a Handler message with the code
 * triggers a desk refresh, PrinterKit.allPrint and an upload on the Handler's thread. The order
 * price is taken from the client as sent and is not recomputed from the dish lines.
 */
package com.evsaria.OrderingConsole.httpPort;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitOrder {
    Context context;
    DatabaseHelper helper;
    /**
     * Bound to the Looper of the thread that constructs SubmitOrder; runs after the reply,
     * creating PrinterKit with argument 12.
     */
    Handler handler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OtherUtil.f5Desk(context);
            Bundle data=msg.getData();
            String orderCode=data.getString("orderCode");
            PrinterKit pk=new PrinterKit(context,orderCode,12,false);
            pk.allPrint();
            OtherUtil.sendToUp(context);
        }
    };
    public SubmitOrder(Context context, Multimap data, AsyncHttpServerResponse response) throws JSONException {
        LogAndToast.i("ttt sssssssssssssssssssssss");
        this.context = context;
        this.helper = new DatabaseHelper(context);
        JSONObject resultObject=new JSONObject();
        OrderingInfo oi=new OrderingInfo();
        String orderCode=getOrderCode();
        oi.setOrderCode(orderCode);
        //客户端传递回来的订单工作时间
        long timeMillis=Long.parseLong(data.getString("timestamp"));
        LogAndToast.i("ttt "+timeMillis+"  "+orderCode);
        oi.setTimeMillis(timeMillis);
        oi.setData(OtherUtil.getYMD(timeMillis));
        oi.setDate(OtherUtil.getYMDHM(timeMillis));
        oi.setType(2);
        oi.setDeskId(Integer.parseInt(data.getString("deskId")));
        oi.setData1(data.getString("realName"));
        oi.setPrice(Double.parseDouble(data.getString("price")));
        oi.setManagerId(Integer.parseInt(data.getString("manager")));
        // The order row is saved before its dishes, and the reply is sent only after both have
        // been written.
        helper.saveOrders(oi);
        saveOrderDish(new JSONArray(data.getString("menu")), orderCode);
        resultObject.put("code", 1);
        resultObject.put("msg", "下单成功");
        response.send(resultObject);
        Bundle bundle=new Bundle();
        bundle.putString("orderCode",orderCode);
        Message msg=new Message();
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    /**
     * Gets the serial from helper.getLastNum: "-1" or "null" start at 001, otherwise the number is
     * incremented and zero-padded to three digits ("007" becomes "008", "999" becomes "1000"). The
     * result is today's date, then the shop id, then "Z", then the serial.
     */
    private String getOrderCode() {
     MyShared sp=new MyShared(context);
       String code="";
    code=helper.getLastNum();
        LogAndToast.i("code1 "+code);
        if(code.equals("-1")||code.equals("null")){
            code="001";
        }else{
            int t=Integer.parseInt(code);
            t+=1;
            code=String.format("%1$03d",t);
        }
       LogAndToast.i("code2 "+code);

        String temp=OtherUtil.getYMD();
        return temp+ AppContext.shopId+"Z"+code;
    }
    //保存菜品
    private void saveOrderDish(JSONArray dishs,String orderCode) throws JSONException {
        for (int i=0;i<dishs.length();i++){
            JSONObject dish=dishs.getJSONObject(i);
            OrderDish orderDish=new OrderDish();
            int dishId=Integer.parseInt(dish.getString("dishId"));
            DishInfo di= helper.getDishById(dishId);
            orderDish.setTimePrice(Double.parseDouble(dish.getString("price")));
            orderDish.setDishStat(0);
            orderDish.setOrderCode(orderCode);
            orderDish.setData1(dish.getString("timeMillis"));
            orderDish.setDishId(dishId);
            orderDish.setIsDiscount(di.getIsDiscount());
            orderDish.setTastes(dish.getString("tastes"));
            //是称重的菜
            if(di.getUnitCode()==2){
                String[] nums=dish.getString("dish_number").split(",");
                String[] codenames=dish.getString("foodUnits").split(",");
                orderDish.setFoodUnits(nums[0]+codenames[0]+nums[1]+codenames[1]);
            }else{
                // For other dishes, nums is the raw number and foodUnits is the number followed by
                // the unit, so "3" and "plate" give "3plate".
                orderDish.setNums(dish.getString("dish_number"));
                orderDish.setFoodUnits(dish.getString("dish_number")+dish.getString("foodUnits"));
            }

            helper.saveOrderDish(orderDish);
        }
    }
}
