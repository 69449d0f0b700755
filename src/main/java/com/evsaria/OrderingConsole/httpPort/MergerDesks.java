/*
 * Handles a merge-tables HTTP request entirely inside the constructor. It reads comma-separated
 * order ids or codes and desk ids, moves every dish of each listed order onto one newly generated
 * order code, sets each source order's state to -3, and saves a new order carrying the summed
 * prices and the comma-joined source codes. It then links each requested desk to the new code and
 * stores a print record. Finally it sends a JSON success reply and calls OtherUtil to refresh
 * desks and send data up. The fields are filled during the constructor and read later by
 * printMergerDesk, so the print step must run after the loop.
 */
package com.evsaria.OrderingConsole.httpPort;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MergerDesks {
    Context context;
    DatabaseHelper helper;
    /**
     * Comma-joined codes of the source orders in loop order, stored as the merged order's num.
     */
    String orderCodes;
    /**
     * Raw orderIds parameter, reused as the order code on the print record.
     */
    String ocs;
    String realName;
    public MergerDesks(Context context, Multimap data, AsyncHttpServerResponse response) throws JSONException {
        this.context=context;
        helper=new DatabaseHelper(context);
        //客户端传递过来的 订单
        String ids=data.getString("orderIds");
        String codes=data.getString("orderCodes");
        String dIds=data.getString("deskIds");
        String deskNames=data.getString("deskNames");
        String oldNames=data.getString("oldDeskNames");
        String manager = data.getString("manager");
        realName =data.getString("realName");
        // ocIds drives the loop, so when the code list has a different length the codes are
        // ignored and every order is looked up by id instead.
        String[] ocIds = ids.split(",");
        String[] ocCodes=codes.split(",");
        String[] deskIds=dIds.split(",");
        ocs=ids;
        long l=System.currentTimeMillis();
        MyShared sp=new MyShared(context);
        String temp=sp.getDH();
        // The merged order code is the prefix from MyShared.getDH followed by a value that
        // StringUtils.tentoThirtysix derives from the shop id and the current millis.
        String code=temp+ StringUtils.tentoThirtysix(AppContext.shopId+l+"");
        double price=0;
        double discountPrice=0;
        for (int i=0;i<ocIds.length;i++){
            OrderingInfo oi = null;
            //如果订单code和订单id的数组长度不同就通过订单id 否则通过 订单code
            if(ocCodes.length!=ocIds.length){
                // Only the first order returned for an id is used.
                oi=helper.getOrderById(Integer.parseInt(ocIds[i])).get(0);
            }else{
                oi=helper.getOrderByCode(ocCodes[i]);
            }
             // The first order starts the list and later ones are appended after a comma, so
             // orders A, B and C give "A,B,C".
             if(i==0){
                 orderCodes=oi.getOrderCode();
             }else{
                 orderCodes=orderCodes+","+oi.getOrderCode();
             }
            price= Arith.jia(price,oi.getPrice());
            discountPrice=Arith.jia(discountPrice,oi.getDiscountPrice());
            //修改数据库中的数据
            //修改原来订单的菜品
            List<OrderDish> orderDish=helper.getOrderDish(oi.getOrderCode());
            // Each existing dish row is rewritten in place to point at the merged code, so dishes
            // are moved rather than copied.
            for (int j=0;j<orderDish.size();j++){
                orderDish.get(j).setOrderCode(code);
                helper.upOrderDishById(orderDish.get(j));
            }
            //原来的订单状态改为 -3

            oi.setState(-3);
            helper.updataOrder(oi);
        }

        // The merged order is built after the loop because its num, price and discount price come
        // from the loop's accumulated values.
        OrderingInfo oi=new OrderingInfo();
        oi.setOrderCode(code);
        oi.setData(OtherUtil.getYMD());
        oi.setTimeMillis(System.currentTimeMillis());
        oi.setUploadState(0);
        oi.setData1(realName);
        oi.setData8(16);
        oi.setNum(orderCodes);
        oi.setDate(OtherUtil.getYMDHM());
        oi.setType(2);
        oi.setState(0);
        // manager must parse as an int.
        oi.setManagerId(Integer.parseInt(manager));
        oi.setDeskIds(dIds);
        oi.setRemark("并台");
        oi.setPrice(price);
        oi.setDiscountPrice(discountPrice);

        oi.setDeskIds(dIds);
        helper.saveOrders(oi);
        //保存新订单所属的餐台
        for (int i=0;i<deskIds.length;i++){
           helper.saveOrderDesk(Integer.parseInt(deskIds[i]),code,System.currentTimeMillis()+"");
        }
        printMergerDesk(deskNames,oldNames);
        JSONObject result=new JSONObject();
        result.put("code",1);
        result.put("msg","并台成功");
        // The reply goes out before the desk refresh and upload calls run.
        response.send(result);
        OtherUtil.f5Desk(context);
        OtherUtil.sendToUp(context);
    }

    /**
     * The background step returns null at once, so the only effect is onPostExecute on the main
     * thread, which sends an intent with type 1 through OtherUtil.sendToPrint.
     */
    private class PrintAsync extends AsyncTask{
        @Override
        protected Object doInBackground(Object[] objects) {
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            Intent in=new Intent();
            in.putExtra("type",1);
            OtherUtil.sendToPrint(context,in);
        }
    }
    //打印 并台
    private void printMergerDesk(String deskNames,String oldNames){
        PrintInfo pi=new PrintInfo();
        pi.setBody("新桌号："+deskNames);
        pi.setTitle("并 台");
        pi.setOrderCode(ocs);
        pi.setDesk(oldNames);
        pi.setOper(realName);
        pi.setPrintIp("-102");
        pi.setTime(OtherUtil.getYMDHM(System.currentTimeMillis()));
        pi.setAddress("");
        helper.savePrint(pi);
        PrintAsync pa=new PrintAsync();
        pa.execute();

    }
}
