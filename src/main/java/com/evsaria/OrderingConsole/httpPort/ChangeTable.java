/*
 * Moves an open order to other tables and queues change-of-table print slips. When isDish is 1 it
 * only calls dishMerger. Otherwise it finds the order by orderCode, or by orderId when no code is
 * sent, works out the old table ids and hands old ids, new ids, code and manager to
 * OrderUtil.changeSeat. The reply with code 1 goes out before the table names are looked up and
 * the slips are built, so the client's answer does not depend on that later work. It ends by
 * refreshing the table list and notifying the upstream server.
 */
package com.evsaria.OrderingConsole.httpPort;

import android.content.Context;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.evsaria.OrderingConsole.Utils.OrderUtil;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe:
 * 转台
 */
public class ChangeTable {
    Context context;
    DatabaseHelper helper;
    /**
     * Set only on the change-table path. mangerId is passed to changeSeat, and realName becomes
     * the operator on every slip.
     */
    String mangerId;
    String realName;
    public ChangeTable(Context context, Multimap map, AsyncHttpServerResponse response) throws JSONException{
        this.context = context;
        // 0转台  1菜品并台
        int isDish = Integer.parseInt(map.getString("isDish"));
        if (isDish == 1){
            dishMerger();
        } else {
            helper = new DatabaseHelper(context);
            OrderUtil orderUtil = new OrderUtil(context);
            //转入后新桌号（可能是多张桌子，逗号分隔）
            String newDids = map.getString("newDids");
            //管理员名字
            realName = map.getString("realName");
            //管理员id
            mangerId = map.getString("manager");
            //订单id
            int orderId = Integer.parseInt(map.getString("orderId"));
            //订单编号
            String orderCode = map.getString("orderCode");
            OrderingInfo orderingInfo;
            //如果客户端没有传进来订单编号的话需要通过订单Id查询订单
            if (orderCode == null){
                //通过订单Id查询订单
                List<OrderingInfo> listOrder = helper.getOrderById(orderId);
                orderingInfo = listOrder.get(0);
                orderCode = orderingInfo.getOrderCode();
            } else {
                //通过订单编号查询订单
                orderingInfo = helper.getOrderByCode(orderCode);
            }
            //旧的桌子id
            int oldDesk = orderingInfo.getDeskId();
            String oDeskid = oldDesk+"";
            //拼桌时deskId为-111,所以当它没桌号时，去桌子ids中找
            if (oldDesk < 1)
                oDeskid = orderingInfo.getDeskIds();

            //更换桌号
            orderUtil.changeSeat(oDeskid, newDids, orderCode, mangerId);

            //返回调用结果
            JSONObject object = new JSONObject();
            object.put("code", 1);
            object.put("msg", "转台成功");
            response.send(object);

            // Names are joined in the same order as newDids. For example, ids "4,7" with names A1
            // and A2 give "A1,A2" for the slip body.
            String[] ds = newDids.split(",");
            String newDesk = null;
            String oldDeskName = "";
            //获取所有新桌子名字，为转台打印准备数据（可能是移入多张桌子）
            for (int i = 0; i < ds.length; i++) {
                if (i == 0)
                    newDesk = helper.getDeskById(Integer.parseInt(ds[i])).getName();
                else
                    newDesk = newDesk + "," + helper.getDeskById(Integer.parseInt(ds[i])).getName();
            }
            //获取旧桌子的名字（可能是转出多张桌子）
            if (oldDesk > 0){
                oldDeskName = helper.getDeskById(oldDesk).getName();
            } else{
                String[] oldDs = orderingInfo.getDeskIds().split(",");
                //获取所有旧桌子
                for (int i = 0; i < oldDs.length; i++) {
                    if (i == 0)
                        oldDeskName = helper.getDeskById(Integer.parseInt(oldDs[i])).getName();
                    else
                        oldDeskName = oldDeskName + "," + helper.getDeskById(Integer.parseInt(oldDs[i])).getName();
                }
            }
            //转台通知打印
            PrintInfo info = new PrintInfo();
            info.setBody("新桌号："+newDesk);
            info.setTitle("转 台");
            info.setOrderCode(orderCode);
            //转出桌号
            info.setDesk(oldDeskName);
            info.setOper(realName);
            info.setPrintIp("-102");
            info.setTime(OtherUtil.getYMDHM(System.currentTimeMillis()));
            info.setAddress("");
            info.setType(5);
            helper.savePrint(info);
            //给订单相关的每个厨打发转台通知
            List<Integer> kitId = new OrderUtil(context).getKids(orderCode);
            for (int i = 0; i < kitId.size(); i++) {
                int kit = kitId.get(i);
                //获取到厨打简要信息
                KitPrintInfo kitPrintInfo = helper.getkit(kit);
                // Kitchen ids for which getkit returns null are skipped and get no slip.
                if (kitPrintInfo != null){
                    info.setTitle(kitPrintInfo.getName()+"转台通知单");
                    info.setPrintIp(kit+"");
                    info.setType(5);
                    helper.savePrint(info);
                }
            }
            //刷新桌子列表
            OtherUtil.f5Desk(context);
            //通知上级服务器更新数据
            OtherUtil.sendToUp(context);
        }
    }

    private void dishMerger(){

    }
}
