/*
 * An Android service that runs two WebSocket servers. One listens on port 55554 at "/test2" and
 * answers order queries from client consoles. The other listens on port 55553 at "/kitchen" and
 * serves kitchen display terminals identified by a "mac" query parameter. Incoming text is parsed
 * as JSON and dispatched on its "code" field by getData or kitchen, and most replies are the
 * request object with result fields added. Replies go to the socket that last sent a message,
 * which is kept in myWebSocket or kitWebSocket. Saving an order and building a bill are handed to
 * a Handler along with their socket. A broadcast receiver registered in onCreate pushes order
 * updates and urge requests to each registered kitchen socket whose kitchen ids match.
 */
package com.evsaria.OrderingConsole.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OrderUtil;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.LanHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.MVCCallBack;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.MacInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.tsz.afinal.db.sqlite.DbModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalSocketServer extends Service {

    /**
     * The chat socket that sent the most recent message; every direct reply in getData goes here.
     */
    WebSocket myWebSocket;
    /**
     * The kitchen socket that sent the most recent message; kitchen() replies only here, and it
     * stays null until some kitchen terminal has sent text.
     */
    WebSocket kitWebSocket;
    /**
     * Every open chat connection, added on connect and removed on close; it is used only to match
     * the sender of a message.
     */
    List<WebSocket> _sockets = new ArrayList<WebSocket>();
    /**
     * Kitchen sockets that passed the mac check; the registration step checks this list so a
     * socket is not registered twice.
     */
    List<WebSocket> kitSockets = new ArrayList<WebSocket>();
    /**
     * Pairs each registered kitchen socket with its mac and kitchen id string; sendDish and
     * urgeDish iterate this list to push to every terminal.
     */
    List<KidSocket> socketList = new ArrayList<KidSocket>();

    LanHelper lanHelper;
    DatabaseHelper helper;
    Context context;

    OrderUtil orderUtil;
    /**
     * Kitchen id string of the last kitchen sender, used as the filter for kitchen codes 2 and 3.
     */
    String mKid;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The helpers are built before the receiver is registered because the receiver's paths
        // query helper.
        lanHelper=new LanHelper(this);
        helper=new DatabaseHelper(this);
        orderUtil=new OrderUtil(this);
        this.context=this;
        Broad broad=new Broad();
        IntentFilter intentFilter=new IntentFilter(Constants.SEND_SOCKET_KITCHEN);
        // Registered once per service instance, so pushes for Constants.SEND_SOCKET_KITCHEN reach
        // this service for as long as it lives.
        registerReceiver(broad,intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogAndToast.i("LocalSocketServer onStartCommand");
        // Each start command calls both methods, and each call builds a new AsyncHttpServer and
        // listens on its fixed port.
        test();
        kitchenDisplay();

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        //发送广播
        Intent intent=new Intent();
        // Whatever listens for AppContext.RESTART_SC can read the "type" extra to learn which
        // component stopped, with 1 standing for this service.
        intent.setAction(AppContext.RESTART_SC);
        intent.putExtra("type",1);//服务
        sendBroadcast(intent);

    }

    /**
     * Receives codes 5 and 7 from getData. msg.obj is always Object[]{request JSONObject,
     * WebSocket}, and the handler runs on the looper of the thread that constructed the service.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 5:
                    // The order and the socket it came on: the console is told once the order is saved.
                    JSONObject jsonObject=(JSONObject)((Object[])msg.obj)[0];
                    final WebSocket ws5=(WebSocket)((Object[])msg.obj)[1];
                    try {
                        // Both values are JSON strings nested inside the request and are parsed
                        // into entities. A missing key throws, the exception is caught below, and
                        // the client gets no reply.
                        String dList=jsonObject.getString("dishList");
                        List<OrderDish> dishList= JsonUtil.getListByJsonString(dList,OrderDish.class);
                        String oIfo=jsonObject.getString("orderingInfo");
                        OrderingInfo orderingInfo=JsonUtil.getEntityByJsonString(oIfo,OrderingInfo.class);
                        // saveOrderDish reports back through this callback. Only solveInfo answers
                        // the client, and solve is left empty.
                        lanHelper.saveOrderDish(new MVCCallBack() {
                            @Override
                            public void solve(List<?> list) {
                            }

                            @Override
                            public void solveInfo(Object t, int type) {
                                try {
                                    // The confirmation holds only {"code":5}, with no order data.
                                    JSONObject jsonObject51=new JSONObject();
                                    jsonObject51.put("code",5);
                                    ws5.send(jsonObject51.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, orderingInfo, dishList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 7:
                    // The request and the socket it came on: myWebSocket may belong to another client by now.
                    JSONObject stbObject=(JSONObject)((Object[])msg.obj)[0];
                    try {
                        // All seven fields are read with getString, so a missing one throws
                        // JSONException and no reply is sent.
                        String orderCode=stbObject.getString("orderCode");//订单号
                        String  cashTag=stbObject.getString("cashTag");//财务号
                        String  sx=stbObject.getString("sx");//顺序
                        String  zl=stbObject.getString("zl");//种类
                        String  type=stbObject.getString("type");//支付方式
                        String isUpfront=stbObject.getString("isUpfront");//是否先付款
                        String balanceM=stbObject.getString("balanceM");//金额
                        // type becomes an int, balanceM a double, and isUpfront is true only for
                        // "1"; "-2" is always the second argument. For example, type "3",
                        // isUpfront "0" and balanceM "12.5" call getBill(orderCode, "-2", 3, sx,
                        // zl, false, 12.5). The bill is serialized into "infoII" and the whole
                        // request is echoed back. Bad numbers raise NumberFormatException, which
                        // is caught, so no reply is sent.
                        stbObject.put("infoII", JsonUtil.getJsonStringByEntity(lanHelper.getBill(orderCode, "-2",
                                Integer.parseInt(type), sx, zl, isUpfront.equals("1"), Double.parseDouble(balanceM))));
                        ((WebSocket)((Object[])msg.obj)[1]).send(""+stbObject);
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    private void test(){
        // A new server object per call; its route and port are fixed here.
        AsyncHttpServer server = new AsyncHttpServer();
        server.websocket("/test2", "chat", new AsyncHttpServer.WebSocketRequestCallback() {
            @Override
            public void onConnected(final WebSocket webSocket, AsyncHttpServerRequest request) {
                // Added on connect so the string callback can find this socket among the open
                // ones.
                _sockets.add(webSocket);

                webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception e) {
                        try {
                            if (e != null)
                                LogAndToast.i("WebSocketError:"+e.getLocalizedMessage());
                        } finally {
                            // Removal sits in finally so the socket leaves the list even if
                            // logging fails.
                            _sockets.remove(webSocket);
                        }
                    }
                });
                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    public void onStringAvailable(final String data) {
                        LogAndToast.i("server 知道了~~~！你发的是:"+data+webSocket.toString());
                        // Matches the sender by identity. While the socket is still in the list
                        // this amounts to myWebSocket = webSocket, set before getData runs so the
                        // replies reach it.
                        for (WebSocket socket : _sockets) {
                            if (socket ==webSocket) {
                                myWebSocket=socket;
                            }
                        }


                        // Text starting with "fjhe" gets a fixed reply and is still passed to
                        // getData. Text that is not JSON throws there and is caught below.
                        if(data.startsWith("fjhe")){
                           myWebSocket.send("瞎发！！~~");
                        }

                        try {
                            // getData is synchronized, so messages arriving on different sockets
                            // are processed one at a time.
                            getData(data);
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        server.listen(55554);
    }

    /**
     *  code  说明                    数据
     *   1    查询订单信息            orderCode  orderingInfo
     *  -2    取消订单                orderCode  op  managerId
     *   2    查询订单信息和支付记录   orderCode  orderingInfo  orderMember  advanceInfo  checkOutInfo
     *   3    查询订单菜品            orderCode  orderDish
     *   4    查询所有台桌            desksInfoList
     *   5    下单                   orderingInfo  dishList
     *   6    查询下单时间            orderCode  orderTime
     *   7    获取账单                orderCode  财务号  顺序  种类  支付方式  是否先付款  金额  infoII
     *   11   查询订单信息和菜品       orderCode  orderingInfo  orderMember  advanceInfo  checkOutInfo  orderDish
     */
    private synchronized void getData(String ret) throws JSONException{
        // Unparseable text or a missing "code" throws to the caller. An unknown code matches no
        // case and sends nothing.
        JSONObject jsonObject=new JSONObject(ret);
        int code=jsonObject.getInt("code");
        switch (code){
            case 1:
                String orderCode=jsonObject.getString("orderCode");
                // Entities are stored as JSON strings rather than nested objects, so the client
                // must parse each of these values a second time.
                jsonObject.put("orderingInfo",JsonUtil.getJsonStringByEntity(helper.getOrderByCode(orderCode)));
                myWebSocket.send(""+jsonObject);
                break;
            case -2:
                String oCode=jsonObject.getString("orderCode");       //取消的订单号
                double op=jsonObject.getDouble("op");        //取消的金额
                int managerId=jsonObject.getInt("managerId");//操作人员ID
                // The callback is null and the last argument is 0. The reply echoes the raw
                // request text unchanged and is sent once cancelOrder returns.
                lanHelper.cancelOrder(null,oCode,op,managerId,0);//调用取消订单
                myWebSocket.send(ret);
                break;
            case 2:
                String orderCode2=jsonObject.getString("orderCode");
                // Four lookups by the same order code, each serialized into its own key.
                OrderingInfo orderingInfo=helper.getOrderByCode(orderCode2);
                OrderMember orderMember=helper.getOrderMember(orderCode2);
                AdvanceInfo advanceInfo=helper.getAdvInfo(orderCode2);
                CheckOutInfo checkOutInfo=helper.getCKInfo(orderCode2);
                jsonObject.put("orderingInfo",JsonUtil.getJsonStringByEntity(orderingInfo));
                jsonObject.put("orderMember",JsonUtil.getJsonStringByEntity(orderMember));
                jsonObject.put("advanceInfo",JsonUtil.getJsonStringByEntity(advanceInfo));
                jsonObject.put("checkOutInfo",JsonUtil.getJsonStringByEntity(checkOutInfo));
                myWebSocket.send(""+jsonObject);
                break;
            case 3:
                String orderCode3=jsonObject.getString("orderCode");
                // The dish list is read from the static OrderUtil.STATE_DISHS right after
                // calculateDis3, not from a return value, so the call must come before the read.
                orderUtil.calculateDis3(orderCode3,false);
                jsonObject.put("orderDish",JsonUtil.getJsonStringByList(OrderUtil.STATE_DISHS));
                myWebSocket.send(""+jsonObject);
                break;
            case 4:
                // The two arguments are fixed, so every request gets the same desk query.
                jsonObject.put("desksInfoList",JsonUtil.getJsonStringByList(helper.getOrderDesk(0L,1)));
                myWebSocket.send(""+jsonObject);
                break;
            case 5:
                Message message5=new Message();
                // These codes reply later from the Handler. Putting the current myWebSocket into
                // the message ties that reply to this request's sender.
                message5.obj=new Object[]{jsonObject,myWebSocket};
                message5.what=5;
                handler.sendMessage(message5);
                break;
            case 6:
                String orderCode6=jsonObject.getString("orderCode");
                // Reply is the request plus "orderTime" for the given code.
                jsonObject.put("orderTime",orderUtil.getOrderTime(orderCode6));
                myWebSocket.send(""+jsonObject);
                break;
            case 7:
                Message message7=new Message();
                message7.obj=new Object[]{jsonObject,myWebSocket};
                message7.what=7;
                handler.sendMessage(message7);

                break;
            case 11:
                // Combines case 2 and case 3 in a single reply: the four order records plus the
                // dish list from STATE_DISHS.
                String orderCode11=jsonObject.getString("orderCode");
                OrderingInfo orderingInfos=helper.getOrderByCode(orderCode11);
                OrderMember orderMembers=helper.getOrderMember(orderCode11);
                AdvanceInfo advanceInfos=helper.getAdvInfo(orderCode11);
                CheckOutInfo checkOutInfos=helper.getCKInfo(orderCode11);
                jsonObject.put("orderingInfo",JsonUtil.getJsonStringByEntity(orderingInfos));
                jsonObject.put("orderMember",JsonUtil.getJsonStringByEntity(orderMembers));
                jsonObject.put("advanceInfo",JsonUtil.getJsonStringByEntity(advanceInfos));
                jsonObject.put("checkOutInfo",JsonUtil.getJsonStringByEntity(checkOutInfos));
                orderUtil.calculateDis3(orderCode11,false);
                jsonObject.put("orderDish",JsonUtil.getJsonStringByList(OrderUtil.STATE_DISHS));
                myWebSocket.send(""+jsonObject);
                break;
        }
    }

    private void kitchenDisplay(){
        AsyncHttpServer server = new AsyncHttpServer();
        // Kitchen terminals connect with ?mac=... in the query. Every status reply uses code 1,
        // with state 2 when the device is not bound, 3 when no kitchen is set, and 1 when
        // connected.
        server.websocket("/kitchen", "kitchen", new AsyncHttpServer.WebSocketRequestCallback() {
            @Override
            public void onConnected(final WebSocket webSocket, AsyncHttpServerRequest webSocketRequest) {
                //配对Mac地址
                String mac=webSocketRequest.getQuery().getString("mac");
                // A device is accepted only if a MacInfo row matches its mac and the first row's
                // data5, the kitchen id string, is not empty.
                List<MacInfo> lists=helper.getMacList(mac);
                if(lists!=null&&lists.size()>=1){
                    //获取data5
                    String   kids=lists.get(0).getData5();
                    // No string or close callback is set on this path, so text from this socket is
                    // not handled.
                    if(OtherUtil.isNullOrEmpty(kids)){
                        JSONObject jsonObject=new JSONObject();
                        try {
                            jsonObject.put("code",1);
                            jsonObject.put("state",3);//设备未指定出品厨房
                            jsonObject.put("msg","设备未指定出品厨房！");
                            webSocket.send(""+jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        KidSocket kidSocket=new KidSocket();
                        kidSocket.setMac(mac);
                        kidSocket.setKid(kids);
                        kidSocket.setWebSocket(webSocket);
                        // KidSocket does not override equals, so a freshly built one never matches
                        // an entry in socketList; the kitSockets check is what stops a second
                        // registration of the same socket.
                        if (!socketList.contains(kidSocket)&&!kitSockets.contains(webSocket)){
                            socketList.add(kidSocket);
                            kitSockets.add(webSocket);
                            LogAndToast.i("划菜终端 add:"+webSocket.toString()+" -"+mac+" "+kids);
                        }
                        // The "connected" status is sent whether or not the socket was just added.
                        JSONObject jsonObject=new JSONObject();
                        try {
                            jsonObject.put("code",1);
                            jsonObject.put("state",1);//已连接
                            jsonObject.put("msg","已连接！");
                            webSocket.send(""+jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        webSocket.setClosedCallback(new CompletedCallback() {
                            @Override
                            public void onCompleted(Exception ex) {
                                try {
                                    if (ex != null)
                                        if(ex.getLocalizedMessage()!=null)
                                            LogAndToast.i("WebSocket-Error:"+ex.getLocalizedMessage());
                                } finally {
                                    // Entries are removed by socket identity from both lists,
                                    // which keeps them in step.
                                    kitSockets.remove(webSocket);
                                    for (int i = 0; i <socketList.size() ; i++) {
                                        if(socketList.get(i).getWebSocket()==webSocket){
                                            socketList.remove(i);
                                        }
                                    }
                                }
                                LogAndToast.i("remove:"+webSocket.toString());
                            }
                        });
                        webSocket.setStringCallback(new WebSocket.StringCallback() {
                            public void onStringAvailable(final String data) {

                                LogAndToast.i("划菜发来:"+socketList.size()+"  " + data);
                                // Before kitchen() runs, kitWebSocket and mKid are set from the
                                // sender's pair, so the reply target and kitchen filter match the
                                // terminal that spoke.
                                for (int i = 0; i <socketList.size() ; i++) {
                                   WebSocket ws= socketList.get(i).getWebSocket();
                                    if(ws==webSocket){
                                        kitWebSocket=ws;
                                        mKid=socketList.get(i).kid;
                                    }
                                }
                                try {
                                    kitchen(data);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }else{
                    JSONObject jsonObject=new JSONObject();
                    try {
                        jsonObject.put("code",1);
                        jsonObject.put("state",2);//设备未绑定
                        jsonObject.put("msg","设备未绑定！");
                        webSocket.send(""+jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        server.listen(55553);
    }


    /**
     * Holds a kitchen terminal's mac, its kitchen id string (comma separated, as urgeDish splits
     * it) and its socket. Equality is identity, since equals is not overridden.
     */
    class  KidSocket{
        private  String mac;
        private  String  kid;
        private  WebSocket webSocket;

        public String getKid() {
            return kid;
        }

        public void setKid(String kid) {
            this.kid = kid;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public WebSocket getWebSocket() {
            return webSocket;
        }

        public void setWebSocket(WebSocket webSocket) {
            this.webSocket = webSocket;
        }
    }

    /**
     * code  说明
     *   1     刚连接
     *   2     划菜终端主动请求订单
     *   3     查询订单菜品
     *   1001  获取分类
     *   1002  获取菜品
     */
    private void kitchen(String s) throws JSONException{
       // Replies always go to kitWebSocket. An unknown code sends nothing but is still logged.
       JSONObject  jsonObject=new JSONObject(s);
        int code=jsonObject.getInt("code");
        switch (code){
            case 1:
                // Every terminal gets kid 14 on code 1, regardless of mKid.
                jsonObject.put("kid",14);
                kitWebSocket.send(""+jsonObject);
                break;
            case 2:
                // An empty order code with mKid asks for the orders of the sender's kitchens. The
                // broadcast for code 2 also reaches this path.
                jsonObject.put("orders",JsonUtil.getJsonStringByList(helper.getOrderToKitchen("",mKid)));
                kitWebSocket.send(""+jsonObject);
                break;
            case 3:
                String orderCode=jsonObject.getString("orderCode");
               // A null result gives state 0 and no "orderDish" key. Any non-null list, including
               // an empty one, gives state 1 with the list attached.
               List<DbModel> orders= helper.getOrderDishToKitchen(orderCode, mKid);
                int tip=0;
                if(orders==null){
                   tip=0;
                }else{
                    jsonObject.put("orderDish",JsonUtil.getJsonStringByList(orders));
                    tip=1;
                }
                jsonObject.put("state",tip);
                kitWebSocket.send(""+jsonObject);
                break;

            case 1001://获取分类
                // getMenuType returns a JSON string already wrapped as {code, result}, so
                // "dishType" holds that whole string.
                jsonObject.put("dishType",getMenuType());
                kitWebSocket.send(jsonObject.toString());
                break;
            case 1002://获取菜品
                jsonObject.put("dishList",JsonUtil.getJsonStringByList(helper.getDishList()));
                kitWebSocket.send(jsonObject.toString());
                break;

        }
        LogAndToast.i("发往划菜: - "+jsonObject);
    }

    /**
     * For each registered terminal, looks up the order's rows filtered by that terminal's kitchen
     * ids, and sends only if rows exist. The message carries code = condition; 15 and 16 add
     * "ocs"; 5 carries only "orderCode"; every other code carries "orders". Code 6 also adds
     * "dishs", built as in kitchen code 3, e.g.
     * {"code":6,"orders":"[...]","dishs":{"state":1,"orderDish":"[...]"}}.
     */
    public void sendDish(String orderCode,int condition,String ocs){
        for (int i = 0; i <socketList.size() ; i++) {
            WebSocket ws=socketList.get(i).getWebSocket();
            String kids=socketList.get(i).getKid();//多个
            List<DbModel> ods= helper.getOrderToKitchen(orderCode,kids);
            if(ods!=null&&ods.size()>0){
                JSONObject object=new JSONObject();
                try {
                    if(condition==16||condition==15){
                        object.put("ocs",ocs);
                    }
                    object.put("code",condition);
                    if(condition==5){
                        object.put("orderCode",orderCode);
                    }else{
                        object.put("orders",JsonUtil.getJsonStringByList(ods));

                        if(condition==6){
                            JSONObject jsonObject=new JSONObject();

                           List<DbModel> orders= helper.getOrderDishToKitchen(orderCode,kids);
                            int tip=0;
                            if(orders==null){
                                tip=0;
                            }else{
                                jsonObject.put("orderDish",JsonUtil.getJsonStringByList(orders));
                                tip=1;
                            }
                            jsonObject.put("state",tip);
                            object.put("dishs",jsonObject);

                        }
                    }
                    ws.send(""+object);
                    LogAndToast.i("主动发往划菜:"+object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * The input is a JSON array of items with kid, orderCode, timeMillis and dishId. Each terminal
     * receives code 4 with the items whose kid is among its own ids.
     */
    private void urgeDish(String object) throws JSONException {
        LogAndToast.i("主动发往划菜-催菜11:"+object);

        for (int i = 0; i <socketList.size() ; i++) {
            WebSocket ws=socketList.get(i).getWebSocket();
            String kids=socketList.get(i).getKid();//多个
            // Parsed again for each terminal; with no terminals registered the text is never
            // parsed.
            JSONArray array=new JSONArray(object);
            // Matching is exact string equality. Ids "3,5" accept items with kid "3" or "5", so
            // items with kids 3, 7 and 5 send the first and third.
            String[] kitId=kids.split(",");
            JSONObject object1=new JSONObject();
           object1.put("code",4);
            JSONArray jsonArray=new JSONArray();
            for (int j = 0; j <array.length(); j++) {
                JSONObject jsonObject=array.getJSONObject(j);
                String kid= jsonObject.getString("kid");
                if(Arrays.asList(kitId).contains(kid)){
                    // Overwritten on each match, so the last matching item's order code is the one
                    // sent.
                    object1.put("orderCode",jsonObject.getString("orderCode"));
                    JSONObject object2=new JSONObject();
                    object2.put("timeMillis",jsonObject.getString("timeMillis"));
                    object2.put("dishId",jsonObject.getString("dishId"));
                    jsonArray.put(object2);
                }
            }
            // Terminals with no matching item receive nothing.
            if(jsonArray.length()>0) {
                object1.put("dish", jsonArray);
                ws.send("" + object1);
                LogAndToast.i("主动发往划菜-催菜:" + object1);
            }

        }
    }

    /**
     * Dispatches on the "code" extra, which defaults to 0. Code 2 goes only to the last kitchen
     * sender. 15 and 16 forward "ocs", 4 urges dishes, and 6 and every other code, including a
     * missing one, go to sendDish with an empty ocs.
     */
    public class Broad extends  BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            LogAndToast.i("收到广播--主动推往划菜");
            String orderCode=intent.getStringExtra("orderCode");
            int code=intent.getIntExtra("code",0);
            switch (code){
                case 2:
                    JSONObject object=new JSONObject();
                    try {
                        object.put("code",2);
                        if (kitWebSocket != null) // null until a kitchen screen has sent a message
                            kitchen(""+object);
                        LogAndToast.i("-----------"+object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 16:
                case 15:
                    String ocs=intent.getStringExtra("ocs");
                    sendDish(orderCode, code, ocs);
                    break;
                case 4:
                    try {
                        String jsong=intent.getStringExtra("json");
                        urgeDish(jsong);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 6:
                    sendDish(orderCode,code,"");
                    break;
                default:
                    sendDish(orderCode, code, "");
                    break;
            }

        }
    }

    /**
     * Uses a new DatabaseHelper built from context instead of the field. The result is
     * {"code":1,"result":[{cid,cname,oid}, ...]}, and when there are no types "result" is the
     * string "[]" rather than an array.
     */
    public String getMenuType() throws JSONException {
        DatabaseHelper helper=new DatabaseHelper(context);
        String result;

               List<DishTypeInfo> listDishTypeInfo=helper.getDishType();
                LogAndToast.i("--  --  " +  listDishTypeInfo.size());
                if (listDishTypeInfo.size() > 0) {
                    JSONArray jsonArray=new JSONArray();
                    for (int i = 0; i < listDishTypeInfo.size(); i++) {

                        JSONObject jsonObjectResult = new JSONObject();
                        // cid is the type id, cname the type name, and oid the row id.
                        jsonObjectResult.put("cid", listDishTypeInfo.get(i).getTypeId());
                        jsonObjectResult.put("cname", listDishTypeInfo.get(i).getTypeName());
                        jsonObjectResult.put("oid", listDishTypeInfo.get(i).getId());
                        jsonArray.put(jsonObjectResult);
                    }
                    JSONObject jsonObject=new JSONObject();
                    jsonObject.put("code",1);
                    jsonObject.put("result",jsonArray);
                    result = jsonObject.toString();
                } else {
                    JSONObject jsonObject=new JSONObject();
                    jsonObject.put("code",1);
                    jsonObject.put("result","[]");
                    result = jsonObject.toString();
                }
        return result;
    }

}
