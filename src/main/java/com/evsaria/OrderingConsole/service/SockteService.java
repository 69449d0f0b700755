/*
 * Keeps a WebSocket connection to a push server open from an Android service and applies each
 * incoming JSON push to the local order, payment, queue and customer tables. onStartCommand builds
 * the helpers and calls con2asyncWS, which connects, sends an initial frame, starts the heartbeat
 * runnable and passes every non-heartbeat string to getData. getData acknowledges most pushes by
 * pushId, records each pushId so a repeat is not applied twice, then dispatches on the "type"
 * field; some branches reply with computed data through the shared client, and others post to
 * handler so printing runs on the service's thread. A connect error, close, end of stream, missed
 * heartbeat reply or exit flag stops the service, and onDestroy tears the socket down and
 * broadcasts a restart request.
 */
package com.evsaria.OrderingConsole.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.hqc.updatechecker.AutoUpdateChecker;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.WebSocket;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.Debug;
import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OrderUtil;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.SyncFileUtils;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.http.OneKeyUpdata;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.CheckCashForTwoD;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.DeliveryMan;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.HandOrderInfo;
import com.evsaria.OrderingConsole.managerData.info.JPushInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerData.info.QueueInfo;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs only as a started service. All helpers and the socket live in instance fields that
 * onStartCommand and the connect callback fill in.
 */
public class SockteService extends Service {

    /**
     * Set to the service itself in onStartCommand. It is passed to every helper and used for all
     * broadcasts.
     */
    private Context context;
    OrderUtil orderUtil;
    GetData getData;
    private DatabaseHelper helper;
    private DBHelper dbHelper;
    MyShared myShared;
    Debug debug;

    /**
     * Returning null means clients cannot bind; the service is driven only through startService
     * and the broadcasts it sends.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each start command rebuilds the helpers and opens a new connection, then returns whatever
     * the base Service class returns.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Must be assigned before the helpers below, because each helper constructor takes this
        // context.
        context = SockteService.this;
        debug = new Debug();
        orderUtil = new OrderUtil(context);
        getData = new GetData(context);
        helper = new DatabaseHelper(context);
        dbHelper = new DBHelper(context);
        myShared = new MyShared(context);
        // Called last so that myShared, helper and the other fields used inside the connect
        // callbacks already exist.
        con2asyncWS();
        LogAndToast.d("SockteService onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The open socket. It is assigned only after a successful connect, and getData, checkCash and
     * the heartbeat all send through it.
     */
    WebSocket client;
    /**
     * Set to true when a heartbeat is sent and back to false when any frame arrives. If it is
     * still true at the next heartbeat tick, no reply came in between.
     */
    boolean isSend;

    /**
     * Opens the socket and installs its close, end and string callbacks. On success it starts the
     * heartbeat cycle. On every failure path it stops the service.
     */
    private void con2asyncWS() {
        test++;
        // Stays 0 if the package lookup fails, so the URL then ends with "&0".
        int vc =0;
        try {
           vc = context.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The URL is wsIp, then "?", the device MAC, "&1&a&" and the version code. For example,
        // MAC "AA" with versionCode 12 gives wsIp?AA&1&a&12. The subprotocol is "my-protocol".
        AsyncHttpClient.getDefaultInstance().websocket(Constants.wsIp +"?" + AppContext.mac+"&1&a" +"&"+vc, "my-protocol", new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {
                // A failed connect reports net state 0, refreshes the unprinted count and stops
                // the service. onDestroy then sends the restart broadcast.
                if (ex != null) {
                    LogAndToast.i("I got a error: " + ex.getLocalizedMessage());
                    Message msg = new Message();
                    msg.obj = "disconnect:\r\n code:" + ex.getMessage() + "  reason:" + ex.getLocalizedMessage();
                    handler.sendMessage(msg);
                    myShared.saveNetState(0);
                    OtherUtil.f5UnPrintCount(context);
                    stopSelf();
                    return;
                }

                // A null socket without an exception is also treated as a failure, but without the
                // status update.
                if (webSocket == null) {
                    stopSelf();
                    return;
                }
                // This fixed JSON frame is sent once, right after connecting and before client is
                // stored.
                String S = "{\"pushId\":0,\"deviceCode\":\"0\"}";
                webSocket.send(S);//初始化连接
                client = webSocket;

                Message msg = new Message();
                msg.obj = "Connect " + "已连接！";
                handler.sendMessage(msg);

                // Net state 1 marks the device as connected. The string callback saves it again on
                // every frame.
                myShared.saveNetState(1);

                // The upload and refresh run only after the connection is confirmed.
                OtherUtil.sendToUp(context);
                OtherUtil.f5UnPrintCount(context);
                // The first heartbeat check runs 5 s after connecting. The runnable then
                // reschedules itself every 10 s.
                sendHandler.postDelayed(runnable, 5000);

                //连接关闭时回调方法
                webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception e) {
                        Message msg = new Message();
                        // The exception can be null on a normal close, so code and reason fall
                        // back to empty strings.
                        msg.obj = "ClosedCallback:\r\n code:" + (e == null ? "" : e.getMessage()) + "  reason:" + (e == null ? "" : e.getLocalizedMessage());
                        handler.sendMessage(msg);
                        myShared.saveNetState(0);
                        OtherUtil.f5UnPrintCount(context);
                        stopSelf();
                    }
                });
                //数据流结束时回调方法
                webSocket.setEndCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception e) {
                        Message msg = new Message();
                        msg.obj = "EndCallback:\r\n code:" + e.getMessage() + "  reason:" + e.getLocalizedMessage();
                        handler.sendMessage(msg);
                        myShared.saveNetState(0);
                        OtherUtil.f5UnPrintCount(context);
                        stopSelf();
                    }
                });
                //接收信息
                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String s) {
                        isSend = false;
                        myShared.saveNetState(1);
                        // Only frames other than "heartbeat" are parsed. Each is also echoed to
                        // handler for logging, and the unprinted count is refreshed.
                        if (!s.equals("heartbeat")) {
                            getData(s);
                            Message msg = new Message();
                            msg.obj = "msg:" + s;
                            handler.sendMessage(msg);
                            OtherUtil.f5UnPrintCount(context);
                        }
                    }
                });
            }
        });
    }

    int test = 0;
    /**
     * Created on the thread that builds the service, so its work runs there rather than on the
     * socket's thread. msg.what picks the action. Plain messages from the socket callbacks leave
     * what at 0 and are only logged.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String s;
            switch (msg.what) {
                // Sent by getQueued after it saves a queue print row. It requests a print with
                // type 1 and refreshes the queue list.
                case 1:
                    Intent qintent = new Intent();
                    qintent.putExtra("type", 1);
                    OtherUtil.sendToPrint(context, qintent);
                    OtherUtil.f5QueueList(context);
                    break;
                // Sent by the 6612 branch. obj carries the order code, which is printed through
                // PrinterKit mode 33 and pay591.
                case 2:
                    String oc = (String) msg.obj;
                    PrinterKit kit2 = new PrinterKit(context, oc, 33, false);
                    kit2.pay591();
                    break;

                // Sent by the 66/67 branch when an order moves from state 7 to 3. The bundle
                // carries orderCode, the order type and the amount paid. This case prints the
                // order, deducts stock, prints a payment slip and notifies the kitchen.
                case 4:
                    Bundle bundle = msg.getData();
                    String orderCode = bundle.getString("orderCode");
                    int type = bundle.getInt("type");
                    double fukuan = bundle.getDouble("fukuan");

                    PrinterKit xPrinter = new PrinterKit(context, orderCode, 12, type == 3);
                    xPrinter.allPrint();
                    LogAndToast.i("   xian  付款啊 ");
                    List<OrderDish> dishes = helper.getOrderDish(orderCode);
                    for (OrderDish od : dishes) {
                        DishInfo dishInfo = helper.getDishById(od.getDishId());
                        // reckonNum is the dish's stock and surplusNum is stock minus the ordered
                        // quantity. Stock 5 with 2 ordered becomes 3. Stock 1 with 3 ordered is
                        // clamped to 0. A negative stock value is left untouched.
                        float reckonNum = dishInfo.getAmount();
                        float surplusNum = reckonNum - Float.parseFloat(od.getNums());

                        LogAndToast.i("  state 7 reckonNum" + reckonNum + "  surplusNum" + surplusNum);
                        if (reckonNum >= 0) {
                            if (surplusNum >= 0) {
                                dishInfo.setAmount(surplusNum);
                            } else {
                                dishInfo.setAmount(0);

                            }
                            helper.updateDish(dishInfo);
                        }
                    }

                    OrderMember orderMember = helper.getOrderMember(orderCode);
                    OrderingInfo orderingInfo = helper.getOrderByCode(orderCode);
                    PrinterKit pp;
                    CustomerInfo customerInfo;
                    // A member whose customer record exists gets a mode-31 member slip. A member
                    // without a record, or an order with no member, gets a mode-32 cash slip
                    // showing fukuan.
                    if (orderMember != null) {
                        customerInfo = dbHelper.getCustomerByMid(orderMember.getMid());
                        if (customerInfo != null) {
                            pp = new PrinterKit(context, orderCode, 31, orderingInfo.getType() == 3);//打印会员单子
                            // The balance shown is the customer balance combined with gift money
                            // through Arith.jia.
                            pp.huiyuan("", "0", "0", customerInfo.getUserName(), Arith.jia(customerInfo.getCustomerBalance(), customerInfo.getGiftMoney()), fukuan + "", false);
                        } else {
                            pp = new PrinterKit(context, orderCode, 32, orderingInfo.getType() == 3);//没有查询到会员，打印现金单子
                            pp.xianjin(orderCode, "0", fukuan + "", "0", "0", false);
                        }
                    } else {
                        pp = new PrinterKit(context, orderCode, 32, orderingInfo.getType() == 3);
                        pp.xianjin(orderCode, "0", fukuan + "", "0", "0", false);
                    }

                    // Tells the kitchen side about this order with code 6.
                    Intent intent = new Intent();
                    intent.setAction(Constants.SEND_SOCKET_KITCHEN);
                    intent.putExtra("orderCode", orderingInfo.getOrderCode());
                    intent.putExtra("code", 6);
                    context.sendBroadcast(intent);
                    break;
            }
            // Runs for every what value. Messages without obj, such as what 4 and what 1, log
            // "ws::null".
            s = (String) msg.obj;
            LogAndToast.i("ws::" + s);
        }
    };

    /**
     * Synchronized, so frames are handled one at a time even if callbacks overlap. Every exception
     * is caught at the end, so a bad frame is only logged.
     */
    private synchronized void getData(String s) {
        LogAndToast.d("webs:--- " + s);
        // These two literal frames carry no push and are ignored before any JSON parsing.
        if (s.equals("{\"code\":1}") || s.equals("heartbeat"))
            return;
        try {
            JSONObject jsonObject = new JSONObject(s);
            // pushId and type are required. If either is missing, a JSONException skips the whole
            // frame and sends no acknowledgement.
            int pushId = jsonObject.getInt("pushId");
            int type = jsonObject.getInt("type");

            JSONObject sendJson = new JSONObject();
            sendJson.put("pushId", pushId);
            sendJson.put("deviceCode", AppContext.mac);

            // The plain acknowledgement goes out before the duplicate check, so repeats are
            // acknowledged too. Types 88, 667 and 300 are skipped here because each branch sends
            // its own reply later with the same pushId.
            if (type != 88 && type != 667 && type != 300) {
                client.send(sendJson + "");
            }
            JPushInfo jPushInfo = new JPushInfo();
            // A pushId already stored means this push was applied before, so nothing more is done.
            if (helper.getJpushById(jsonObject.getInt("pushId"))) {
                LogAndToast.i("socket 本地已有~~~~~~~~~~~~~~~");
                return;
            }
            // The pushId is recorded before dispatch, so a push that fails partway through is
            // still treated as seen next time.
            jPushInfo.setType(type);
            jPushInfo.setOrderCode("11");
            jPushInfo.setData7(jsonObject.getInt("pushId"));
            helper.saveJPush(jPushInfo);
            switch (type) {
                // Marks a known order as state -2 and refreshes the desks. An unknown order code
                // is ignored.
                case -2:
                    String orderCode1 = jsonObject.getString("orderCode");
                    OrderingInfo info = helper.getOrderByCode(orderCode1);
                    if (info != null) {
                        info.setState(-2);
                        helper.updataOrder(info);
                        OtherUtil.f5Desk(context);
                    }
                    return;
                // Type 3 does nothing beyond the acknowledgement and the record above.
                case 3://客户付款
                    return;
                // A phone payment for an order. If the order is already in state 3 or -2, a reply
                // with freeOrderMoney 1 is sent and nothing is added.
                case 66:
                case 67: {
                    String orderCode = jsonObject.getString("orderCode");
                    OrderingInfo orderingInfo = helper.getOrderByCode(orderCode);
                    if (orderingInfo != null && (orderingInfo.getState() == 3 || orderingInfo.getState() == -2)) {
                        JSONObject sendJson2 = new JSONObject();
                        sendJson2.put("pushId", pushId);
                        sendJson2.put("deviceCode", AppContext.mac);
                        sendJson2.put("freeOrderMoney", 1);
                        client.send(sendJson2 + "");

                        return;
                    }
                    // A second record stores this payment's timestamp and order code next to the
                    // pushId record saved above.
                    JPushInfo jPush1 = new JPushInfo();
                    jPush1.setType(type);
                    jPush1.setData7(jsonObject.getInt("pushId"));
                    jPush1.setData1(jsonObject.getLong("timestamp") + "");
                    jPush1.setOrderCode(orderCode);
                    helper.saveJPush(jPush1);
                    // yufu is the amount paid. oldTableInid must be numeric; otherwise the parse
                    // exception ends the branch before anything below is saved.
                    double yufu = jsonObject.getDouble("totalCount");
                    int mid = Integer.parseInt(jsonObject.getString("oldTableInid"));
                    CustomerInfo customerInfo = dbHelper.getCustomerByMid(mid);

                    // Links the paying customer to the order only when the customer is known
                    // locally and the order has no member yet.
                    if (customerInfo != null) {
                        OrderMember om = helper.getOrderMember(orderCode);
                        if (om == null) {
                            OrderMember orderMember = new OrderMember();//没有会员的话，保存会员
                            orderMember.setOrderCode(orderCode);
                            orderMember.setMid(customerInfo.getMid());
                            orderMember.setData3(customerInfo.getUserName());
                            orderMember.setPhone(customerInfo.getTel());
                            orderMember.setTimeMillis(System.currentTimeMillis());
                            helper.saveOrderMember(orderMember);
                        }
                    }
                    // An order not held locally is requested from the server instead. The amounts
                    // in this push are not stored in this branch.
                    if (orderingInfo == null) {
                        getData.getOrdering(orderCode, 1, 0);
                        return;
                    }
                    // ShMoney, CheckOutInfo Data1 and Data2, and the advance total each take yufu
                    // added to what was stored, so repeated partial payments accumulate.
                    orderingInfo.setShMoney(Arith.jia(yufu, orderingInfo.getShMoney()));
                    orderingInfo.setManagerId(AppContext.MANAGER_ID);
                    orderingInfo.setData8(18);


                    CheckOutInfo checkOutInfo = helper.getCKInfo(orderCode);
                    if (checkOutInfo == null)
                        checkOutInfo = new CheckOutInfo();
                    // The coupon amount travels in "fileName". A value that is not numeric leaves
                    // it at 0.
                    String couponMoneyStr = jsonObject.getString("fileName");
                    double couponMoney = 0;
                    try {
                        couponMoney = Double.parseDouble(couponMoneyStr);
                    } catch (Exception e) {
                    }
                    checkOutInfo.setCoupons(couponMoney);
                    checkOutInfo.setOrderCode(orderCode);
                    checkOutInfo.setData1(Arith.jia(yufu, checkOutInfo.getData1()));
                    checkOutInfo.setData2(Arith.jia(yufu, checkOutInfo.getData2()));
                    checkOutInfo.setData4(System.currentTimeMillis() + "");
                    helper.saveCKInfo(checkOutInfo);

                    AdvanceInfo advanceInf = helper.getAdvInfo(orderCode);
                    if (advanceInf == null) {
                        advanceInf = new AdvanceInfo();
                        advanceInf.setOrderCode(orderCode);
                    }
                    // Plain accumulation: an existing advance of 30 plus a payment of 20 gives 50.
                    // It is saved only after the per-channel split below.
                    advanceInf.setMoney(advanceInf.getMoney() + yufu);


                    CheckCashForTwoD cashForTwoD = helper.getCashForTwoD(orderCode);
                    if (cashForTwoD == null) {
                        cashForTwoD = new CheckCashForTwoD();
                        cashForTwoD.setOrderCode(orderCode);
                    }
                    // Data7 is reset to 0 so checkCash will not reuse earlier stored clearing
                    // figures. payMoney is the order price reduced by the new advance total
                    // through Arith.jian.
                    cashForTwoD.setData7(0);
                    cashForTwoD.setPayMoney(Arith.jian(orderingInfo.getPrice(), advanceInf.getMoney()));

                    helper.saveCashForTwoD(cashForTwoD);


                    // mangerId picks which per-channel total also takes yufu. Only value 1 also
                    // refreshes the customer. Values not listed change only the overall money.
                    switch (jsonObject.getInt("mangerId")) {
                        case 1:
                            advanceInf.setPayShop(advanceInf.getPayShop() + yufu);
                            getData.getCustomer(1, -1, "", mid);
                            break;
                        case 2:
                            advanceInf.setPay591(advanceInf.getPay591() + yufu);
                            break;
                        case 3:
                            advanceInf.setPayAlipay(advanceInf.getPayAlipay() + yufu);
                            break;
                        case 6:
                            advanceInf.setData3(advanceInf.getData3() + yufu);
                            break;
                        case 7:
                            advanceInf.setCash(advanceInf.getCash() + yufu);
                            break;
                        case 8:
                            advanceInf.setCard(advanceInf.getCard() + yufu);
                            break;

                    }
                    helper.saveAdvance(advanceInf);
                    // Type 6 makes updataDesk broadcast desk state 0.
                    updataDesk(6, orderCode);
                    // An order in state 7 becomes 3, with Data4 "115". type is changed to -66 so
                    // the notification below carries -66. Printing and stock deduction are handed
                    // to handler case 4, and a price file is written from the order's dishes.
                    if (orderingInfo.getState() == 7) {
                        orderingInfo.setState(3);
                        orderingInfo.setData4("115");
                        type = -66;
                        Bundle bundle = new Bundle();
                        bundle.putString("orderCode", orderCode);
                        bundle.putInt("type", orderingInfo.getType());
                        bundle.putDouble("fukuan", yufu);
                        Message msg = new Message();
                        msg.what = 4;
                        msg.setData(bundle);
                        handler.sendMessage(msg);

                        List<OrderDish> dishsyncprice = helper.getOrderDishAndTime(orderingInfo.getOrderCode());
                        SyncFileUtils.generateDishPriceFile(context, dishsyncprice, orderingInfo);//生成价格文件
                    }
                    // Saved after the state change so the update above is persisted in the same
                    // write.
                    helper.updataOrder(orderingInfo);//更新订单

                    // The notification names the local customer when found; otherwise it uses the
                    // name sent in newTableInid.
                    String uName;
                    if (customerInfo != null) {
                        uName = customerInfo.getUserName();
                    } else {
                        uName = jsonObject.getString("newTableInid");
                    }
                    OtherUtil.callNotification(context, uName + "通过手机付款成功！" + helper.getDeskName(orderCode), type, orderCode, null);
                    OtherUtil.f5Desk(context);
                    return;
                }
                case 109://呼叫
                    // The caller's name comes from newTableInid, and an empty order code is
                    // passed.
                    OtherUtil.callNotification(context, jsonObject.getString("newTableInid") + " 进行了呼叫", type, "", null);
                    return;
                // Marks a known order as state 4, refreshes the desks and raises a notification.
                // Unknown codes are ignored.
                case 111:
                    String orderCode3 = jsonObject.getString("orderCode");
                    OrderingInfo infos = helper.getOrderByCode(orderCode3);
                    if (infos != null) {
                        infos.setState(4);
                        helper.updataOrder(infos);
                        OtherUtil.f5Desk(context);
                        OtherUtil.createnotification(context, type);
                    }
                    return;
                case 401://交单
                    LogAndToast.i("handOrderInfos  ing ");
                    // "result" is parsed into a HandOrderInfo. If a local delivery man matches
                    // adminId, his name and did replace the incoming values and name the
                    // notification.
                    HandOrderInfo handOrderInfos = JsonUtil.getEntityByJsonString(jsonObject.getString("result"), HandOrderInfo.class);
                    if (handOrderInfos == null) {
                        LogAndToast.i("handOrderInfos  null  null  null");
                        return;

                    }
                    DeliveryMan dman = dbHelper.getDeliveryman(handOrderInfos.getAdminId());
                    String jiaoName = "";
                    if (dman != null) {
                        handOrderInfos.setDeliveryName(dman.getName());
                        handOrderInfos.setAdminId(dman.getDid());
                        jiaoName = dman.getName();
                    }
                    OtherUtil.callNotification(context, jiaoName + "--交单", type, "", handOrderInfos);
                    return;
                // Marks the order state 3 and writes a freshly built CheckOutInfo whose money and
                // Data1 are both the order price. The advance total takes totalCount, and only
                // channels 1 to 3 get a per-channel share. Printing happens in handler case 2.
                case 6612://付款完成并打印
                    String oc = jsonObject.getString("orderCode");
                    double yufu1 = jsonObject.getDouble("totalCount");
                    OrderingInfo info2 = helper.getOrderByCode(oc);
                    if (info2 == null) {
                        getData.getOrdering(oc, 1, 0);
                        return;
                    }
                    info2.setState(3);
                    helper.updataOrder(info2);

                    CheckOutInfo checkOutInfo = new CheckOutInfo();
                    checkOutInfo.setMoney(info2.getPrice());
                    checkOutInfo.setData1(info2.getPrice());
                    checkOutInfo.setOrderCode(oc);
                    checkOutInfo.setData4(System.currentTimeMillis() + "");
                    helper.saveCKInfo(checkOutInfo);
                    AdvanceInfo advanceInf = helper.getAdvInfo(oc);
                    if (advanceInf == null) {
                        advanceInf = new AdvanceInfo();
                        advanceInf.setOrderCode(oc);
                    }
                    advanceInf.setMoney(advanceInf.getMoney() + yufu1);
                    int mangerId = jsonObject.getInt("mangerId");
                    switch (mangerId) {
                        case 1:
                            advanceInf.setPayShop(advanceInf.getPayShop() + yufu1);
                            break;
                        case 2:
                            advanceInf.setPay591(advanceInf.getPay591() + yufu1);
                            break;
                        case 3:
                            advanceInf.setPayAlipay(advanceInf.getPayAlipay() + yufu1);
                            break;
                    }
                    helper.saveAdvance(advanceInf);
                    Message msg = new Message();
                    msg.obj = oc;
                    msg.what = 2;
                    handler.sendMessage(msg);
                    return;
                // Issues the next order number within the range held at indexes 2 and 3 of
                // getKfcCode. A value of -1 there means 1 and 100.
                case 667://客户端请求生成订单号
                    int min = Integer.parseInt(myShared.getKfcCode()[2]);
                    int max = Integer.parseInt(myShared.getKfcCode()[3]);
                    if (min == -1) {
                        min = 1;
                    }
                    if (max == -1) {
                        max = 100;
                    }
                    String code = helper.getLastNum();
                    // No stored number ("-1" or empty) starts at min. Otherwise last+1 is used,
                    // raised to min if lower and wrapped to min if above max. With range 1–100,
                    // last 42 gives "43" and last 100 gives "1". When min equals max no wrap
                    // happens, so min=max=5 with last 5 gives "6".
                    if (code.equals("-1") || OtherUtil.isNullOrEmpty(code)) {
                        code = min + "";
                    } else {
                        int i = min;
                        try {
                            // A stored number that is not numeric leaves i at min, so the result
                            // is min+1.
                            i = Integer.parseInt(code);
                        } catch (NumberFormatException e) {
                            LogAndToast.i(e.getLocalizedMessage());
                        }

                        i++;//在原有基础上加1
                        if (i < min) {
                            i = min;
                        }
                        if ((max < i && min != max)) {
                            code = min + "";
                        } else {
                            code = i + "";
                        }
                    }
                    // This reply replaces the plain acknowledgement and adds type and the new
                    // orderCode.
                    sendJson = new JSONObject();
                    sendJson.put("pushId", pushId);
                    sendJson.put("type", type);
                    sendJson.put("deviceCode", AppContext.mac);
                    sendJson.put("orderCode", code);
                    client.send(sendJson + "");
                    return;

                case 1114://查询叫号状态
                    // Each element is matched to a local queue row by timeMillis. Rows not found
                    // are skipped, and the list is refreshed after each update.
                    JSONArray array = jsonObject.getJSONArray("result");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        int state = obj.getInt("state");
                        long timeMillis = obj.getLong("timeMillis");
                        QueueInfo queueInfo = dbHelper.getQueue(timeMillis);
                        if (queueInfo != null) {
                            queueInfo.setState(state);
                            dbHelper.updateQueue(queueInfo);
                            OtherUtil.f5QueueList(context);//更新列队
                        }
                    }
                    return;
                // Stores the push timestamp with order code "101" before calling getDish with the
                // dish id.
                case 101: {
                    long timestamp = jsonObject.getLong("timestamp");
                    int dishId = jsonObject.getInt("dishId");
                    JPushInfo jPush = new JPushInfo();
                    jPush.setType(type);
                    jPush.setData1(timestamp + "");
                    jPush.setOrderCode("101");
                    helper.saveJPush(jPush);
                    getDish(dishId);
                    return;
                }
                // Same as 101, with order code "102" and dish id 0.
                case 102: {
                    long timestamp = jsonObject.getLong("timestamp");
                    JPushInfo jPush = new JPushInfo();
                    jPush.setType(type);
                    jPush.setData1(timestamp + "");
                    jPush.setOrderCode("102");
                    helper.saveJPush(jPush);
                    getDish(0);
                    return;
                }
                case 302://crash_log
                    String msgDate = jsonObject.getString("msg");
                    debug.upDataFile(msgDate);
                    return;
                // Looper.prepare lets the update checker be built on this socket thread. It throws
                // if the thread already has a looper, which is caught. Code 66 downloads and
                // installs from the msg JSON. Code 77 runs msg.sql on the local database. Any
                // other code is passed to OneKeyUpdata on a new thread.
                case 303://版本更新
                    int code303 = jsonObject.getInt("code");

                    try {
                        Looper.prepare();
                    } catch (RuntimeException e) {
                        LogAndToast.w(e.getLocalizedMessage());
                    }
                    if (code303 == 66) {

                        JSONObject data = jsonObject.getJSONObject("msg");

                        AutoUpdateChecker updateChecker = new AutoUpdateChecker(getBaseContext());
                        updateChecker.setInstallAuto(true);
                        updateChecker.setShowNotification();
                        updateChecker.setDownAuto(true);
                        updateChecker.parseJsonAndLoadApk(data.toString());
                    } else if (code303 == 77) {
                        JSONObject data = jsonObject.getJSONObject("msg");
                        String sqlStr = data.getString("sql");
                        helper.exSql(sqlStr);
                    } else {
                        OneKeyUpdata oneKeyUpdata = new OneKeyUpdata(context, null, null, code303);
                        new Thread(oneKeyUpdata).start();
                    }
                    return;
                case 113://会员更新
                    // Every customer in "result" is saved before the customer list is refreshed
                    // once.
                    List<CustomerInfo> customerInfos = JsonUtil.getListByJsonString(jsonObject.getString("result"), CustomerInfo.class);
                    for (int i = 0; i < customerInfos.size(); i++) {
                        new DBHelper(context).saveCustomer(customerInfos.get(i));
                    }
                    OtherUtil.f5Customer(context, 1);
                    return;

                case 88://客户请求结算价格
                    // checkCash sends this push's only reply.
                    checkCash(pushId, jsonObject.getString("orderCode"), jsonObject.getDouble("discount"), jsonObject.getInt("mangerId"));
                    return;
                case 11:
                    // Records the timestamp with order code "11", then creates or updates the
                    // queue entry.
                    long timestamp1 = jsonObject.getLong("timeMillis");
                    JPushInfo jPush1 = new JPushInfo();
                    jPush1.setType(type);
                    jPush1.setData1(timestamp1 + "");
                    jPush1.setOrderCode("11");
                    helper.saveJPush(jPush1);
                    getQueued(jsonObject);
                    return;
                case 300://客户上报下单
                    // The reply is sent only after parseOrder returns. It reuses sendJson, which
                    // holds just pushId and deviceCode.
                    getData.parseOrder(jsonObject.getString("orderInfo"), jsonObject.getInt("fromSource"), -1);
                    client.send(sendJson + "");
                    LogAndToast.d("下单socket back:" + sendJson);
                    return;

                case 4441:
                case 4442:
                case 4443:
                case 4444:
                case 4445:
                case 4446:
                    // The six types map to order states 116, 0, 117, 118, 119 and 119. break, not
                    // return, so these pushes continue into the shared order path below.
                    String tartgetOrderCode = jsonObject.getString("orderCode").trim();
                    int targetState = 0;
                    switch (type) {
                        case 4441:
                            targetState = 116;
                            break;
                        case 4442:
                            targetState = 0;
                            break;
                        case 4443:
                            targetState = 117;
                            break;
                        case 4444:
                            targetState = 118;
                            break;
                        case 4445:
                            targetState = 119;
                            break;
                        case 4446:
                            targetState = 119;
                            break;
                    }
                    helper.changeOrderState(tartgetOrderCode, targetState);
                    break;
            }

            // Reached only by types not handled above and by 4441–4446. orderCode, mac, timestamp
            // and menu are required, and a missing key aborts the frame. fileName and fromSource
            // are read with opt, giving "" and 0 when absent.
            String orderCode = jsonObject.getString("orderCode");
            String fileName = jsonObject.optString("fileName");
            int fromS = jsonObject.optInt("fromSource");
            String mac = jsonObject.getString("mac");
            long timestamp = jsonObject.getLong("timestamp");
            // Pushes this device sent itself come back with its own MAC and are ignored.
            if (mac.equals(AppContext.mac))//是服务机本机发送的推送~
                return;

            // A second duplicate check by order code plus timestamp catches the same order event
            // arriving under a different pushId.
            if (helper.getJPush(orderCode, timestamp + "")) {
                return;
            }
            JSONArray menu = jsonObject.getJSONArray("menu");
            // Reuses the record saved earlier for this pushId and saves it again, now with the
            // type, order, menu, source, timestamp and fileName.
            jPushInfo.setType(type);
            jPushInfo.setOrderCode(orderCode);
            jPushInfo.setMenu(menu + "");

            jPushInfo.setFromS(fromS);
            jPushInfo.setData1(timestamp + "");
            jPushInfo.setData2(jsonObject.getString("fileName"));
            helper.saveJPush(jPushInfo);
            // The desk broadcast goes out before the type-specific fetch, so the desk state
            // changes even if the fetch fails.
            updataDesk(type, orderCode);

            switch (type) {
                // Type 0 fetches the order only when no local rows exist for that code.
                case 0:

                    List<OrderingInfo> list = helper.getOrders(orderCode);
                    if (list == null || list.size() == 0) {
                        getData.getOrdering(orderCode, fromS, type);
                    }
                    break;
                // These types always refetch the order from the server with its source and type.
                case 1:
                case 8:
                case 4:
                case 3:
                case -2:
                    getData.getOrdering(orderCode, fromS, type);
                    break;
                case 5:
                    getData.receiveZT(jsonObject);
                    break;
                case 6:
                    // Type 6 downloads the file named in the push. handler1 then applies its
                    // content.
                    if (!OtherUtil.isNullOrEmpty(fileName)) {
                        getFile(fileName);
                    }
                    break;
                case 7://加菜
                    getData.addDish(jsonObject);
                    break;
                case 301:
                    getData.addDish(jsonObject);
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works out the amount still due for an order and replies with a type-88 frame carrying the
     * breakdown. If there is no CashForTwoD row, the reply holds only payMoney -1.
     */
    private void checkCash(int pushId, String oc, double dis, int mid) {

        JSONObject object = new JSONObject();
        CheckCashForTwoD cashForTwoD = helper.getCashForTwoD(oc);
        if (cashForTwoD == null) {
            try {
                object.put("pushId", pushId);
                object.put("deviceCode", AppContext.mac);
                object.put("payMoney", -1);
                client.send(object + "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }


        double clearingMoney = 0;
        double clearCardMoney = 0;
        double clearBalance = 0;
        double clearCash = 0;
        double preferentialMoney = 0;
        double freeOrderMoney = 0;
        double couponMoney = 0;
        double extendMoney = 0;
        double payMoney = 0;
        // The reply always reports this device's manager id, not the mid that was received.
        int managerId = AppContext.MANAGER_ID;

        double chajia = 0;

        OrderingInfo info = helper.getOrderByCode(oc);
        double price = info.getPrice();
        info.getDiscountPrice();
        // A settled order (state 3 or -2) gets price 0, so the price block is skipped and every
        // amount in the reply stays 0.
        if (info.getState() == 3 || info.getState() == -2) {//已结算的重置账单价格
            payMoney = 0;
            price = 0;
        }
        if (price > 0) {
            // With no member on the order, mid is attached only when that customer exists locally.
            // With a member, price is replaced by the total of the dish list that calculateDis3
            // leaves in OrderUtil.STATE_DISHS.
            OrderMember orderMember = helper.getOrderMember(oc);
            if (orderMember == null) {
                CustomerInfo customerInfo = dbHelper.getCustomerByMid(mid);
                OrderMember orderMember1 = new OrderMember();
                orderMember1.setOrderCode(oc);
                orderMember1.setMid(mid);
                if (customerInfo != null) {
                    orderMember1.setData3(customerInfo.getUserName());
                    orderMember1.setPhone(customerInfo.getTel());
                    orderMember1.setTimeMillis(System.currentTimeMillis());
                    helper.saveOrderMember(orderMember1);
                    OtherUtil.f5Desk(context);
                }

            } else {
                orderUtil.calculateDis3(oc, false);
                List<OrderDish> list = OrderUtil.STATE_DISHS;
                price = getTotalPrice(list);
            }

            // The discounted total is taken again. chajia is the gap between price and this total,
            // which stays 0 when price was already recomputed from the same list.
            orderUtil.calculateDis3(oc, false);

            List<OrderDish> list = OrderUtil.STATE_DISHS;
            double disPrice = getTotalPrice(list);

            chajia = Arith.jian(price, disPrice);
            price = disPrice;
            payMoney = price;

            // Data5, when present, holds a packing charge that is added to the amount due.
            if (!OtherUtil.isNullOrEmpty(info.getData5())) {
                double packMoney = Double.parseDouble(info.getData5());
                Log.i("pack pack pack", packMoney + "");
                payMoney = Arith.jia(packMoney, payMoney);
            }

            AdvanceInfo advanceInf = helper.getAdvInfo(oc);
            if (advanceInf != null) {
                // Money already paid in advance is subtracted and the result is floored at 0. For
                // example, 95 due with 120 paid gives 0.
                payMoney = payMoney - advanceInf.getMoney();
            }
            if (payMoney < 0) {
                payMoney = 0;
            }
            // Data7 of 1 means clearing figures were stored earlier, and these are reused. If
            // clearingMoney still equals the stored payMoney, chajia is taken off it; otherwise
            // the stored payMoney is used as is. The row is then marked with Data8 and removed so
            // the next calculation starts over.
            if (cashForTwoD != null && cashForTwoD.getData7() == 1) {
                clearingMoney = cashForTwoD.getClearingMoney();
                clearCardMoney = cashForTwoD.getClearCardMoney();
                clearBalance = cashForTwoD.getClearBalance();
                clearCash = cashForTwoD.getClearCash();
                preferentialMoney = cashForTwoD.getPreferentialMoney();
                freeOrderMoney = cashForTwoD.getFreeOrderMoney();
                couponMoney = cashForTwoD.getCouponMoney();
                extendMoney = cashForTwoD.getExtendMoney();
                if (clearingMoney == cashForTwoD.getPayMoney()) {//客户端没有更新资料
                    payMoney = Arith.jian(cashForTwoD.getPayMoney(), chajia);
                } else {
                    payMoney = cashForTwoD.getPayMoney();
                }
                cashForTwoD.setData8(1);//重新算账时设置
                helper.delTwoDCode(cashForTwoD);//避免重新算账使用了未更新的数据
            }
        }
        try {
            object.put("pushId", pushId);
            object.put("orderCode", oc);
            object.put("deviceCode", AppContext.mac);
            object.put("type", 88);
            object.put("clearingMoney", clearingMoney);
            object.put("clearCardMoney", clearCardMoney);
            object.put("clearBalance", clearBalance);
            object.put("clearCash", clearCash);
            object.put("preferentialMoney", preferentialMoney);
            object.put("freeOrderMoney", freeOrderMoney);
            object.put("couponMoney", couponMoney);
            object.put("extendMoney", extendMoney);
            object.put("payMoney", payMoney);
            object.put("mid", mid);
            object.put("managerId", managerId);

            LogAndToast.d("88 返回服务器:" + object);
            client.send(object + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getDish(int dishId) {
    }

    /**
     * Downloads a file and hands its text to handler1. Errors, empty bodies and bodies under 3
     * bytes are dropped silently.
     */
    public void getFile(final String fileUrl) {
        LogAndToast.i("fileUrl:" + fileUrl);
        AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(fileUrl), new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, ByteBufferList byteBufferList) {
                try {
                    if (e != null || byteBufferList == null) {
                        return;
                    }
                    byte[] bytes = byteBufferList.getAllByteArray();
                    if (bytes == null || bytes.length < 3) {
                        return;
                    }
                    // The first three bytes are skipped and only the rest is decoded as UTF-8.
                    byte[] b = new byte[bytes.length - 3];
                    System.arraycopy(bytes, 3, b, 0, b.length);

                    String s = new String(b, "utf-8");
                    LogAndToast.d("byte--:" + s);
                    Message message = new Message();
                    message.obj = s;
                    handler1.sendMessage(message);

                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the service's thread with downloaded file contents. Pushes from this device are
     * ignored. Type 6 adds dishes and type 7 calls tuiDish; other types are left alone.
     */
    Handler handler1 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String s = (String) msg.obj;
            try {
                JSONObject jsonObject = new JSONObject(s);
                String mac = jsonObject.getString("mac");
                if (mac.equals(AppContext.mac))//是服务机本机发送的推送~
                    return;
                int t = jsonObject.getInt("type");
                switch (t) {
                    case 6://加菜
                        getData.addDish(jsonObject);
                        break;
                    case 7://退菜
                        getData.tuiDish(jsonObject);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Updates the state of the queue row matching rowId. If no row exists, it creates one with the
     * next number for its mark, reports that number back to the server, saves a queue print row
     * and asks handler to print it.
     */
    private void getQueued(JSONObject jsonObject1) {
        // A local DBHelper shadows the field for the rest of this method.
        DBHelper dbHelper = new DBHelper(context);
        try {
            JSONObject jsonObject = jsonObject1.getJSONObject("result");
            int rowId = jsonObject.getInt("rowId");
            int state = jsonObject.getInt("state");
            QueueInfo queueInfo = dbHelper.getQueue(rowId);
            if (queueInfo != null) {
                queueInfo.setState(state);
                dbHelper.updateQueue(queueInfo);
                OtherUtil.f5QueueList(context);//更新列队
            } else {
                String name = jsonObject.getString("name");
                int numberOfpeople = jsonObject.getInt("num");
                String tel = jsonObject.getString("phone");
                String mark = dbHelper.getRuleMarkById(jsonObject.getInt("deskTypeId"));
                if (OtherUtil.isNullOrEmpty(mark)) {
                    mark = "";
                }
                QueueInfo qInfo = new QueueInfo();
                // The queue id comes from the current time through StringUtils.tentoThirtysix.
                // Data7 keeps the server's rowId so later pushes find this row.
                qInfo.setQueueId(StringUtils.tentoThirtysix(System.currentTimeMillis() + ""));
                qInfo.setName(name);
                qInfo.setTel(tel);
                qInfo.setNumberOfpeople(numberOfpeople);
                qInfo.setTime(Long.parseLong(jsonObject.getString("addtime")));
                qInfo.setState(state);
                qInfo.setMark(mark);
                qInfo.setRemark("");
                qInfo.setData7(rowId);//网络排号
                qInfo.setData8(state);


                // The number continues from the last one for this mark, and markNumber joins them.
                // With mark "A" and last number 11, this gives 12 and "A12".
                int number = dbHelper.searchLastQueueMark(qInfo) + 1;
                qInfo.setNumber(number);
                qInfo.setMarkNumber(mark + number);
                dbHelper.saveQueue(qInfo);

                getData.subQueueNumber(rowId, number, mark);

                PrintInfo info = new PrintInfo();
                info.setDesk(name + " " + numberOfpeople + "人");
                info.setTitle("排号单");
                info.setPhone(tel);
                info.setBody("您的号码：\n  " + qInfo.getMarkNumber());
                info.setPrintIp("-103");
                info.setOrderCode(jsonObject.getString("rowId"));
                info.setTime(OtherUtil.getYMDHM(jsonObject1.getLong("timeMillis")));
                info.setOper(jsonObject.getString("source"));
                info.setType(6);
                helper.savePrint(info);
                handler.sendEmptyMessage(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts a desk refresh for an order. Type 3 adds state 3, types 6 and 7 add state 0, and
     * other types send no state extra.
     */
    private void updataDesk(int type, String orderCode) {
        Intent intent = new Intent();
        intent.setAction(Constants.UPDATA_DESK_STATE);
        intent.putExtra("orderCode", orderCode);
        if (type == 3) {
            intent.putExtra("state", 3);
        } else if (type == 6 || type == 7) {
            intent.putExtra("state", 0);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Bound to the thread that built the service, so heartbeat checks run there.
     */
    Handler sendHandler = new Handler();

    /**
     * Checks the heartbeat every 10 s. If no frame arrived since the last send, or the exit flag
     * is set, it stops the service. Otherwise it sends "heartbeat", schedules the next check and
     * sets isSend.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // 上次心跳未收到回应或已退出时断开
            if (isSend || myShared.isExit()) {
                myShared.saveNetState(0);
                OtherUtil.f5UnPrintCount(context);
                stopSelf();
                return;
            }
            client.send("heartbeat");
            sendHandler.postDelayed(runnable, 10000);
            isSend = true;
        }
    };

    /**
     * Cancels the pending heartbeat so it cannot run after teardown. The callbacks are cleared
     * before close so closing does not fire them and call stopSelf again. The RESTART_SC broadcast
     * with type 2 asks for a new start.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        sendHandler.removeCallbacks(runnable);
        if (client != null) {
            client.setClosedCallback(null);
            client.setEndCallback(null);
            client.close();
        }
        Intent intent=new Intent();
        intent.setAction(AppContext.RESTART_SC);
        intent.putExtra("type",2);
        context.sendBroadcast(intent);
        LogAndToast.i("socket server onDestroy!!");
    }

    /**
     * Sums each dish's timePrice multiplied by its quantity. A comma in the quantity is read as a
     * decimal point, so "1,5" counts as 1.5. Dishes whose unit code is TIME_UNIT_CODE, when index
     * 10 of getMs is 1, use timePrice divided by 60 through Arith.chu before the multiplication.
     */
    public double getTotalPrice(List<OrderDish> dishList) {
        double price = 0;
        for (int i = 0; i < dishList.size(); i++) {
            OrderDish orderDish = dishList.get(i);
            Double count = Double.parseDouble(orderDish.getNums().replace(",", "."));
            DishInfo dishInfo = helper.getDishById(orderDish.getDishId());
            int[] ms = myShared.getMs();
            int ex = ms[10];
            if (dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE && ex == 1) {
                price = Arith.jia(price, Arith.cheng(Arith.chu(orderDish.getTimePrice(), 60, 2), count));
            } else {
                price = Arith.jia(price, Arith.cheng(orderDish.getTimePrice(), count));
            }
        }

        return price;
    }
}
