/*
 * Creates a new order from a terminal request. It builds an order code from the shop id and
 * current time plus the dh suffix, and rejects a single-table order when that table already has an
 * unsettled one, unless isMerger is 1. It records the staff action and an optional member, then
 * reprices every dish from the database and checks the sum against the client total. Only when
 * every dish passes and the totals match are the order, its table links and its dishes saved; the
 * JSON reply is sent either way. After a save, a message to handler triggers the upstream upload,
 * a table-state broadcast and printing.
 */
package com.evsaria.OrderingConsole.httpPort;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderStaff;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.ShopInfo;
import com.evsaria.OrderingConsole.managerData.tableRelationships.DishAndType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe:
 * 下单
 */
public class FoodOrder  {
    public Context context;
    DatabaseHelper helper;
    /**
     * Created with no Looper argument, so it runs on the thread that constructed this object.
     * Every message first notifies the upstream server. A message with what 7 requests printing by
     * intent. Any other message must carry orderCode and print in its bundle.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //通知上级服务器更新数据
            OtherUtil.sendToUp(context);
            if (msg.what == 7){
                //通知打印
                Intent intents = new Intent();
                intents.putExtra("type", 1);
                OtherUtil.sendToPrint(context,intents);
                String orderid = (String)msg.obj;
                OrderingInfo oederInfo = helper.getOrderById(Integer.parseInt(orderid)).get(0);
            }else{
                Bundle data = msg.getData();
                String orderCode = data.getString("orderCode");
                Intent intent = new Intent();
                intent.putExtra("orderCode", orderCode);
                intent.putExtra("state",0);
                intent.setAction(Constants.UPDATA_DESK_STATE);
                context.sendBroadcast(intent);
                // print 4 and print 41 each run jiacai in that mode. Any other value, including
                // the 12 sent by the constructor, runs allPrint in mode 12.
                int print = data.getInt("print");
                if (print==4){
                    PrinterKit kit = new PrinterKit(context, orderCode, 4, false);
                    kit.jiacai();
                }
                else if (print==41){
                    PrinterKit kit = new PrinterKit(context, orderCode, 41, false);
                    kit.jiacai();
                }
                else {
                    PrinterKit kit = new PrinterKit(context, orderCode, 12, false);
                    kit.allPrint();//全部打印
                }
            }
        }
    };
    public FoodOrder(final Context context,
                     Multimap map, AsyncHttpServerResponse response,
                     String dh, String deviceCode)throws JSONException {
        LogAndToast.i("0000000000000000");
        helper = new DatabaseHelper(context);
        this.context = context;
        LogAndToast.i("111111111111111111111111111111111111111");
        //是否拼桌
        int isMerger = Integer.parseInt(map.getString("isMerger"));
        //会员ID，没有保存为0
        int mid = Integer.parseInt(map.getString("mid"));
        Integer.parseInt(map.getString("pCount"));
        //备注 没有保存""
        String remark = map.getString("remark");
        //会员名称，没有保存""
        String mName = map.getString("mName");
        //会员电话，没有保存""
        String tel = map.getString("tel");
        //创建订单对象
        OrderingInfo orders = new OrderingInfo();
        String orderCode = getOrderCode()+dh;

        LogAndToast.i("orderCode***** " + "  " + orderCode);
        orders.setOrderCode(orderCode);

        // The client timestamp sets the order time and both date strings. The staff record below
        // uses System.currentTimeMillis instead.
        long timeMillis = Long.parseLong(map.getString("timestamp"));
        orders.setTimeMillis(timeMillis);
        orders.setData(OtherUtil.getYMD(timeMillis));
        orders.setDate(OtherUtil.getYMDHM(timeMillis));
        orders.setType(2);
        orders.setRemark(remark);

        //拼接的桌号
        String did=map.getString("deskId");
        LogAndToast.i("222222222222222222222222222222");
        // More than one comma-separated id marks a merged order: deskId becomes -111 and the full
        // list goes into deskIds. For example, "2,5" gives -111 and "2,5", while "2" gives 2 and
        // "2".
        if (did.split(",").length > 1) {//是拼桌的
            orders.setDeskId(-111);//拼桌用-111标记
            orders.setDeskIds(did);
        } else {//这是单桌的情况
            orders.setDeskId(Integer.parseInt(did));
            orders.setDeskIds(did);
            // Only single-table orders are checked for an open order. A positive id from queryDesk
            // with isMerger other than 1 ends the request with code -1 and that orderId, before
            // anything is saved.
            int orderid = helper.queryDesk(Integer.parseInt(did));//看桌子上是否有未结的单，看返回结果
            LogAndToast.i("32312312312312::::"+ orderid);
            if (orderid > 0 && isMerger != 1) {//桌上有未结的单且不是拼桌
                JSONObject json = new JSONObject();
                json.put("code", -1);
                json.put("orderId", orderid);
                json.put("msg", "请选择拼桌或是加菜");
                response.send(json);
                return;
            }
        }
        //创建单子时的提交者
        orders.setData1(map.getString("realName"));
        orders.setManagerId(Integer.parseInt(map.getString("manager")));
        //保存员工的活动
        OrderStaff orderStaff = new OrderStaff();
        orderStaff.setMemberId(orders.getManagerId());
        orderStaff.setOrderCode(orderCode);
        orderStaff.setTimeMillis(System.currentTimeMillis());
        orderStaff.setOperate(0);
        helper.saveOrderStaff(orderStaff);
        //保存本单的会员信息
        if (mid > 0) {
            OrderMember orderMember = new OrderMember();
            orderMember.setOrderCode(orderCode);
            orderMember.setMid(mid);
            orderMember.setData3(mName);
            orderMember.setPhone(tel);
            orderMember.setTimeMillis(timeMillis);
            helper.saveOrderMember(orderMember);
        }
        //校验价格是否和数据库一样
        double fromPrice = Double.parseDouble(map.getString("price"));
        String dishs = map.getString("menu");
        JSONArray oderDishjson = new JSONArray(dishs);
        List<OrderDish> orderDishList = new ArrayList<>();
        String errStr = null;

        double discountPrice = 0;
        double orderPrice = 0;
        //判断数据
        for (int i = 0; i < oderDishjson.length(); i++) {
            JSONObject o = oderDishjson.getJSONObject(i);
            OrderDish orderDish = new OrderDish();
            int dishId = Integer.parseInt(o.getString("dishId"));
            DishInfo dishInfo = helper.getDishById(dishId);
            orderDish.setDishStat(0);
            orderDish.setOrderCode(orderCode);
            orderDish.setData1(o.getString("timeMillis"));
            orderDish.setDishId(dishId);
            orderDish.setIsDiscount(dishInfo.getIsDiscount());
            orderDish.setTastes(o.getString("tastes"));
            // Commas in dish_number are read as decimal points, so "1,5" counts as 1.5. The raw
            // string is still what gets stored as nums.
            double count = Double.parseDouble(o.getString("dish_number").replace(",", "."));
            if (dishInfo.getState() == -1) {//表示下架
                errStr = dishInfo.getName() + "已下架";
            } else if (dishInfo.getState() == 0 && dishInfo.getUnitCode() != 2) {//如果售罄,且没有称重
                int nums = Integer.parseInt(o.getString("dish_number"));
                if (nums > dishInfo.getAmount()) {
                    errStr = dishInfo.getName() + "数量不足";
                }
            }
            String unitName = dishInfo.getUnitCodename();
            int c = (int) count;
            // Whole counts are shown without a decimal. With unit name X, 2.0 becomes "2X" while
            // 1.5 becomes "1.5X".
            if (c == count) {
                orderDish.setFoodUnits(c + unitName);
            } else {
                orderDish.setFoodUnits(count + unitName);
            }
            orderDish.setNums(o.getString("dish_number"));
            double price;
            // The time price is used only when both start and stop dates are non-zero and
            // TimeUtil.isInTime returns true for the dish's window. Otherwise the regular price is
            // used.
            if ((dishInfo.getStartDate() != 0 && dishInfo.getStopDate() != 0)) {
                boolean b = TimeUtil.isInTime(dishInfo.getStartDate(), dishInfo.getStopDate(), dishInfo.getStartTime(), dishInfo.getStopTime());
                if (b) {//在时间组内
                    price = Double.parseDouble(dishInfo.getTimePrice());
                } else {
                    price = Double.parseDouble(dishInfo.getPrice());
                }
            } else {
                price = Double.parseDouble(dishInfo.getPrice());
            }
            orderDish.setTimePrice(price);
            orderDish.setData6(price+"");

            //查找菜对应的分类
            List<DishAndType> dishAndTypes = helper.getDishAndType(dishInfo.getDishId());
            for (int j = 0; j < dishAndTypes.size(); j++) {//因为一个菜可以对多个类型
            }
            // Only the first linked type goes into data7, even when the dish belongs to several
            // types.
            int typeId = helper.getDishAndType(dishInfo.getDishId()).get(0).getTypeId();
            orderDish.setData7(typeId);
            orderDish.setData3(map.getString("manager") + "," + deviceCode);
            // 小计=菜的单价*选择的份数
            double xiaoji = Arith.cheng(count,price);
            orderPrice = Arith.jia(orderPrice, xiaoji);
            if ((dishInfo.getIsDiscount() & 1) == 1) {
                discountPrice =  Arith.jia(discountPrice, xiaoji);
            }
            //只有没问题，才添加。有错误就不添加，如果有1个出错，整个单子都通知用户错误
            if (errStr == null) {
                orderDishList.add(orderDish);
            }
        }
        // The client total must equal the recomputed double exactly. Any difference replaces
        // errStr with the price-mismatch message, even when a dish error was already set.
        if (fromPrice == orderPrice) {
            orders.setPrice(orderPrice);//价格不变
        } else {
            errStr = "价格与服务器价格不符,请更新菜品";
        }
        orders.setDiscountPrice(discountPrice);

        int code = 1;
        if (errStr == null) {
            errStr = "下单成功";
        } else {
            code = 0;
        }
        //保存数据
        if (code == 1) {
            // Runs only with code 1. It saves the order, then one order-desk link per id in
            // deskId, then every collected dish in list order.
            helper.saveOrders(orders);
            //订单与桌子的管理
            String[] strDeskId = map.getString("deskId").split(",");
            for (int i = 0; i < strDeskId.length; i++) {
                helper.saveOrderDesk(Integer.parseInt(strDeskId[i]), orderCode, null);
            }
            for (int i = 0; i < orderDishList.size(); i++) {
                helper.saveOrderDish(orderDishList.get(i));
            }
        }
        //返回调用结果
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", code);
        jsonObject.put("result", "");
        jsonObject.put("msg", errStr);
        response.send(jsonObject);
        // The reply is sent before the handler message, so upload and printing follow the client's
        // answer. message.what stays 0, so the handler takes the broadcast branch with print 12.
        if (code == 1) {
            Bundle bundle = new Bundle();
            bundle.putInt("print",12);
            bundle.putString("orderCode",orderCode);
            Message message = new Message();
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }
    /**
     * 生成订单编号
     */
    private String getOrderCode() {
        // Without shop info the id is 0. The id and the millisecond time are joined as decimal
        // text before being passed to StringUtils.tentoThirtysix; for example, id 12 and time 345
        // give "12345".
        ShopInfo info = helper.getShopInfo();
        int id = 0;
        if (info != null) {
            id = info.getShopId();
        }
        LogAndToast.i("ten to 36:: "+id);
        String orderCode = StringUtils.tentoThirtysix(id + "" + System.currentTimeMillis());
        return orderCode;
    }

}
