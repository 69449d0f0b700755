/*
 * Handles an add-dishes request for an existing order. It looks up the order by orderId, builds an
 * OrderDish for each menu entry with its unit price, and accumulates total and discountable
 * amounts. Dishes are saved and the order's price and discount price raised only if no dish is
 * delisted (state -1) or short on stock. Otherwise the reply carries code 0 and the problem
 * message. On success a Handler message with the order code runs PrinterKit.jiacai and
 * OtherUtil.sendToUp after the JSON reply.
 */
package com.evsaria.OrderingConsole.httpPort;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class OrdeChange {
    public Context context;
    /**
     * A Handler built with no Looper argument binds to the thread that constructs OrdeChange, so
     * handleMessage runs there once the reply has been sent, creating PrinterKit with argument 4.
     */
    Handler handler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data=msg.getData();
            String orderCode=data.getString("orderCode");
            PrinterKit pk=new PrinterKit(context,orderCode,4,false);
            pk.jiacai();
            OtherUtil.sendToUp(context);
        }
    };
    public OrdeChange(Context context, Multimap data, AsyncHttpServerResponse response) throws JSONException {
        this.context=context;
        DatabaseHelper helper=new DatabaseHelper(context);
        //保存客户端传递过来的数据
        int operation=Integer.parseInt(data.getString("operation"));
        int orderId=Integer.parseInt(data.getString("orderId"));
        double tPrice=Double.parseDouble(data.getString("totalPrice"));
        JSONArray dishList=new JSONArray(data.getString("menu"));
        int code=1;
        String msg=null;
        //得到这个order
        OrderingInfo order= helper.getOrderById(orderId).get(0);
        double priceAll=0;
        double discountAll=0;
        List<OrderDish> pending=new ArrayList<OrderDish>();
        for (int i=0;i<dishList.length();i++){
            JSONObject dish=dishList.getJSONObject(i);
            OrderDish orderDish=new OrderDish();
            int dishId=Integer.parseInt(dish.getString("dishId"));
            DishInfo di= helper.getDishById(dishId);
            orderDish.setDishStat(0);
            orderDish.setOrderCode(order.getOrderCode());
            orderDish.setData1(""+System.currentTimeMillis());
            orderDish.setDishId(dishId);
            orderDish.setIsDiscount(di.getIsDiscount());
            orderDish.setTastes(dish.getString("tastes"));
            orderDish.setDishStat(1);
            orderDish.setJiacai(1);
            double sum=0;
            //份数或斤数
           double nums=Double.parseDouble(dish.getString("nums").replace(",","."));
            String comeon=di.getUnitCodename();
            // A dish fails if delisted, or if its state is 0, it is not a weighed dish (unit code
            // 2) and the requested amount exceeds stock. A later failure overwrites msg, so the
            // reply names the last failing dish.
            if(di.getState()==-1){
                msg=di.getName()+"已下架";
            }else  if(di.getState()==0&&di.getUnitCode()!=2&&nums>di.getAmount()){
                msg=di.getName()+"数量不足";
            }
            orderDish.setNums(dish.getString("nums"));
            orderDish.setFoodUnits(nums+comeon);
            double price=0;
            // The time price applies only when both dates are set and TimeUtil.isInTime accepts
            // the current moment; a dish with a start date of 0 always uses the regular price.
            if(di.getStartDate()!=0&&di.getStopDate()!=0){
                if(TimeUtil.isInTime(di.getStartDate(),di.getStopDate(),di.getStartTime(),di.getStopTime())){
                    price=Double.parseDouble(di.getTimePrice());
                }else{
                    price=Double.parseDouble(di.getPrice());
                }
            }else{
                price=Double.parseDouble(di.getPrice());
            }
            orderDish.setTimePrice(price);
            sum= Arith.cheng(nums,price);
            priceAll= Arith.jia(priceAll,sum);
            // Only dishes with bit 0 of isDiscount set add to discountAll: a value of 3 counts,
            // while a value of 2 does not.
            if(((di.getIsDiscount()&1)==1)){
                discountAll=Arith.jia(discountAll,sum);
            }
            if(msg==null){
                pending.add(orderDish);
            }
        }
        // All or nothing: a single failing dish keeps the whole batch, and the price increase,
        // from being saved.
        if(msg==null){
            for(OrderDish od:pending){
                helper.saveOrderDish(od);
            }
            order.setPrice(Arith.jia(order.getPrice(),priceAll));
            order.setDiscountPrice(Arith.jia(order.getDiscountPrice(),discountAll));
        }
        // The order is written back in both outcomes; on failure its prices are unchanged.
        helper.updataOrder(order);
        if(msg!=null){
            code=0;
        }else{
            msg="下单成功";
            helper.saveOrders(order);
        }
        JSONObject jsonObject=new JSONObject();
        jsonObject.put("code",code);
        jsonObject.put("result","");
        jsonObject.put("msg",msg);
        response.send(jsonObject);
        // Printing and upload are queued only on success, and only after the reply has been sent.
        if(code==1){
            Bundle bundle=new Bundle();
            bundle.putString("orderCode",order.getOrderCode());
            Message msg1=new Message();
            msg1.setData(bundle);
            handler.sendMessage(msg1);
        }
    }
}
