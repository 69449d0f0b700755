/*
 * Routes order operations of the ordering console either to local storage or to another device,
 * depending on whether this device is the host. Most public methods check the isHost flag cached
 * at construction. On the host they read or write through DatabaseHelper, DBHelper and OrderUtil
 * and answer at once. On other devices they forward the request, either as a JSON message over
 * LocalSocketClient or as a form POST to url2, which is built from the stored host IP. Results
 * come back through MVCCallBack, either as solve with a list or as solveInfo with an object and a
 * numeric tag naming the kind of result. Many host-side writes end with OtherUtil.sendToUp, and
 * those that queue slips with helper.savePrint followed by OtherUtil.sendToPrint.
 */
package com.evsaria.OrderingConsole.managerData.database_helper;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OrderUtil;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.activity.CheckOutActivity;
import com.evsaria.OrderingConsole.activity.CkOutActivity;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.CampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.CheckCashForTwoD;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTimer;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderCampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDetails;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderStaff;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfoII;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishCoosed;
import com.evsaria.OrderingConsole.service.LocalSocketClient;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class LanHelper {

    private static String url = "http://192.168.3.100:50050";
    /**
     * Base address of the host's HTTP service, used by every FinalHttp POST in client mode. It is
     * static, so each new LanHelper rewrites it from the currently stored host IP, and the new
     * value holds for all instances.
     */
    private static String url2 ;
    private Context context;
    private DBHelper dbHelper;
    private DatabaseHelper helper;
    private MyShared myShared;
    private OrderUtil orderUtil;
    /**
     * Host role read once in the constructor, so a later change to the stored setting is not seen
     * through this field. Only getOrderDetails reads MyShared again.
     */
    private boolean isHost;

    String s = null;

    public LanHelper(Context context){


        // Each instance builds its own helpers from the given context and takes a snapshot of the
        // host role and host IP. After a role or IP change, callers need a new instance to pick up
        // the new values.
        this.context = context;
        myShared = new MyShared(context);
        dbHelper = new DBHelper(context);
        helper = new DatabaseHelper(context);
        orderUtil = new OrderUtil(context);
        isHost =  myShared.isHost();
        url2 = "http://" + myShared.getHostIp() + ":50051";

    }

    /*查询目前所有订单*/
    public void getOrderDesk(final MVCCallBack callBack , Context context){

        // Shows the progress dialog for the passed context, not the field. On the host,
        // helper.getOrderDesk(0L, 1) goes straight to solve on the calling thread. Otherwise
        // request code 4 goes over the local socket, and LocalSocketClient is handed the same
        // callback for the reply.
        OtherUtil.creatPD(context);

        LogAndToast.i("getOrderDesk: isHost  :"+ isHost);

        if(isHost){
            callBack.solve(helper.getOrderDesk(0L, 1));
        }else {
            JSONObject object = new JSONObject();
            try {
                object.put("code",4);
                LocalSocketClient.sendSocket( callBack, object+"");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /*查询订单详情*/
    public void getOrder(final MVCCallBack callBack ,String orderCode){
        // Tag 1 marks an order record. getAllCk uses the same tag for the same
        // helper.getOrderByCode result, so one callback can serve both. Client mode sends socket
        // request code 1 with the order code.
        if(isHost){
            callBack.solveInfo(helper.getOrderByCode(orderCode), 1);
        }else {

            JSONObject object = new JSONObject();
            try {
                object.put("code",1);
                object.put("orderCode",orderCode);
                LocalSocketClient.sendSocket( callBack, object+"");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /*查询订单菜品*/
    public void getOrderDish(final MVCCallBack callBack, final String orderCode, int memberId){
        // On the host, calculateDis3 runs on a worker thread and leaves its result in the static
        // OrderUtil.STATE_DISHS. The Handler is created on the calling thread's Looper, so this
        // must be called from a thread that has one, such as the main thread. The Handler then
        // hands that list to callBack.solve on the calling thread. The worker stops the progress
        // dialog before posting. STATE_DISHS is shared with getOrderDetails, which fills it the
        // same way.
        if(isHost){
            final Handler  handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    callBack.solve(OrderUtil.STATE_DISHS);
                }
            };

            new Thread(new Runnable() {
                @Override
                public void run() {

                    OrderUtil orderUtil = new OrderUtil(context);
                    orderUtil.calculateDis3(orderCode, false);

                    OtherUtil.stopPD();
                    handler.sendEmptyMessage(0);
                }
            }).start();



        }else {

            // Client mode sends socket request code 3 with the order code.
            JSONObject object = new JSONObject();
            try {
                object.put("code",3);
                object.put("orderCode",orderCode);
                LocalSocketClient.sendSocket( callBack, object+"");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /*保存会员订单*/
    public void saveOrderMember(MVCCallBack callBack ,OrderMember orderMember , int ...type){
        // The optional type decides the host action: a first value of 0 saves the member and then
        // deletes it, while any other value, or none, only saves. Client mode forwards the first
        // value as the type field and defaults to "1". For example, saveOrderMember(cb, m) posts
        // type 1, and saveOrderMember(cb, m, 0) posts type 0. The callback is not invoked in
        // either mode.
        if(isHost){
            LogAndToast.i("saveOrderMember  saveOrderMembersaveOrderMember");
            helper.saveOrderMember(orderMember);
            if(type !=null && type.length > 0 && type[0] == 0){
                helper.deleteOrderMember(orderMember);
            }
        }else {
            String json = JsonUtil.getJsonStringByEntity(orderMember);
            AjaxParams params = new AjaxParams();
            params.put("json", json);

            if(type !=null && type.length > 0){
                params.put("type", String.valueOf(type[0]));
                LogAndToast.i("delete  order member");
            }else {
                params.put("type", "1");
            }


            FinalHttp fh = new FinalHttp();
            // 传递参数的post求情
            fh.post(url2 + "/saveOrderMember", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    LogAndToast.i("saveOrderMember:" + t);
                }
            });
        }
    }

    /*获取订单关联会员*/
    public void getOrderMember(final MVCCallBack callBack ,String orderCode){
        // Tag 2 carries an OrderMember. In client mode the body is parsed with JsonUtil. If
        // parsing throws, the exception is only printed and the callback is not called. Only
        // onSuccess is overridden, so a failed request never reaches the callback either.
        if(isHost){
            callBack.solveInfo(helper.getOrderMember(orderCode), 2);
        }else {
            AjaxParams params = new AjaxParams();
            params.put("orderCode", orderCode);

            FinalHttp fh = new FinalHttp();
            // 传递参数的post求情
            fh.post(url2 + "/getOrderMember", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    LogAndToast.i("getOrderMember:" + t);
                    try {
                        OrderMember orderMember = JsonUtil.getEntityByJsonString(t, OrderMember.class);
                        callBack.solveInfo(orderMember, 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /*获取订单计时信息*/
    public void getOrderTimer(final MVCCallBack callBack ,final String orderCode){

        // The tag-10 payload is always a String. The host turns the value from
        // orderUtil.getOrderTime into text, and client mode passes the raw response body on.
        // setOrderTimer relies on this when it parses the payload with Long.parseLong.
        if(isHost){
            callBack.solveInfo(orderUtil.getOrderTime(orderCode)+"", 10);
        }else {

            JSONObject object = new JSONObject();
            try {
                object.put("orderCode",orderCode);
                object.put("code",6);
            } catch (JSONException e) {
                e.printStackTrace();
            }



            AjaxParams params = new AjaxParams();
            params.put("orderCode", orderCode);

            FinalHttp fh = new FinalHttp();
            // 传递参数的post求情
            fh.post(url2 + "/getOrderTimer", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    LogAndToast.i("getOrderTimer:" + t);
                    try {

                        callBack.solveInfo(t, 10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /*获取订单结账信息*/
    public void getCKInfo(final MVCCallBack callBack ,String orderCode){
        // Tag 3 carries a CheckOutInfo. The host passes on whatever helper.getCKInfo gives, which
        // wxBarcode and ckWxBarcode treat as possibly null.
        if(isHost){
            callBack.solveInfo(helper.getCKInfo(orderCode), 3);
        }else {
            AjaxParams params = new AjaxParams();
            params.put("orderCode", orderCode);

            FinalHttp fh = new FinalHttp();
            // 传递参数的post求情
            fh.post(url2 + "/getCKInfo", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    LogAndToast.i("getCKInfo:" + t);
                    try {
                        CheckOutInfo checkOutInfo = JsonUtil.getEntityByJsonString(t, CheckOutInfo.class);
                        callBack.solveInfo(checkOutInfo, 3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /*获取订单预付信息*/
    public void getAdvInfo(final MVCCallBack callBack ,String orderCode){
        // Tag 4 carries an AdvanceInfo. mergerDesk, wxBarcode and fanCk treat the
        // helper.getAdvInfo result as possibly null, so callbacks should too.
        if(isHost){
            callBack.solveInfo(helper.getAdvInfo(orderCode), 4);
        }else {
            AjaxParams params = new AjaxParams();
            params.put("orderCode", orderCode);

            FinalHttp fh = new FinalHttp();
            // 传递参数的post求情
            fh.post(url2 + "/getAdvInfo", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    LogAndToast.i("getAdvInfo:" + t);
                    try {
                        AdvanceInfo advanceInfo = JsonUtil.getEntityByJsonString(t, AdvanceInfo.class);
                        callBack.solveInfo(advanceInfo, 4);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /*手机号查询客户信息*/
    public void getCustomerByTel(final MVCCallBack callBack , String tel){

        // Unlike the order lookups, this one reads through DBHelper rather than DatabaseHelper.
        // Tag 5 carries a CustomerInfo, and the client posts the number under the field name Tel.
        if(isHost){
            callBack.solveInfo(dbHelper.getCustomerByTel(tel), 5);
        }else {
            AjaxParams params = new AjaxParams();
            params.put("Tel", tel);

            FinalHttp fh = new FinalHttp();
            // 传递参数的post求情
            fh.post(url2 + "/getCustomerByTel", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    LogAndToast.i("getCustomerByTel:" + t);
                    try {
                        CustomerInfo customerInfo = JsonUtil.getEntityByJsonString(t, CustomerInfo.class);
                        callBack.solveInfo(customerInfo, 5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /*获取外卖外送信息*/
    public void getOrderDeliveries(final MVCCallBack callBack ,String orderCode){

        // Tag 13. Only the host reads delivery data here. Client mode always answers null,
        // synchronously, so callers must accept a null payload.
        if(isHost){
            callBack.solveInfo(helper.getOrderDeliveries(orderCode), 13);
        }else {
            callBack.solveInfo(null,13);

        }
    }

    /*查询全部结账所需信息*/
    public void getAllCk(final MVCCallBack callBack ,String orderCode){
        // On the host, the four results arrive synchronously in a fixed order: member (2),
        // checkout (3), advance (4), order (1). A callback that waits for the order record has
        // therefore already seen the other three. Client mode sends a single socket request, code
        // 2, for all of them.
        if(isHost){
            callBack.solveInfo(helper.getOrderMember(orderCode), 2);
            callBack.solveInfo(helper.getCKInfo(orderCode), 3);
            callBack.solveInfo(helper.getAdvInfo(orderCode), 4);
            callBack.solveInfo(helper.getOrderByCode(orderCode), 1);
        }else {

            JSONObject object = new JSONObject();
            try {
                object.put("code",2);
                object.put("orderCode",orderCode);
                LocalSocketClient.sendSocket( callBack, object+"");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /*保存订单信息*/
    public void saveOrder(final MVCCallBack callBack ,OrderingInfo info){

        // The tag-6 payload differs by mode. The host passes a JSONObject holding code 1 after
        // writing locally, while the client passes the raw POST response String, so callers must
        // not cast it to one type.
        JSONObject object = new JSONObject();
        if(isHost){
            helper.updataOrder(info);
            // -113 is the deskId mergerDesk gives a merged-checkout order for type 1 or 3; its num
            // holds the source order codes joined by commas. Saving such an order also updates
            // each source order. For num "A1,B2", both A1 and B2 get state 11, the merged order's
            // data7, a fixed remark, the current manager and data8 3.
            if(info.getDeskId() == -113){
                String[] dids = info.getNum().split(",");

                for (int i = 0; i < dids.length; i++) {
                    String did = dids[i];
                    // Every code in num must resolve to a stored order; the result is used without
                    // a null check.
                    OrderingInfo oi = helper.getOrderByCode(did);

                    oi.setState(11);
                    oi.setData7(info.getData7());
                    oi.setRemark("合并结账");
                    oi.setManagerId(AppContext.MANAGER_ID);
                    oi.setData8(3);
                    helper.updataOrder(oi);
                }
            }

            try {
                object.put("code", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callBack.solveInfo(object, 6);
        }else {
            String orderStr = JsonUtil.getJsonStringByEntity(info);
            AjaxParams params = new AjaxParams();
            params.put("order", orderStr);

            FinalHttp fh = new FinalHttp();
            // 传递参数的post求情
            fh.post(url2 + "/updataOrder", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    LogAndToast.i("updataOrder:" + t);

                    callBack.solveInfo(t, 6);
                }
            });

        }

    }

    /*更新多方式结账数据*/
    public void saveCkOutInfo(final MVCCallBack callBack , CheckOutInfo checkOutInfo){
        // Same shape as saveOrder. The host writes via helper.saveCKInfo and passes a JSONObject
        // with code 1 under tag 7, while the client passes the raw response string under tag 7.
        if(isHost){
            helper.saveCKInfo(checkOutInfo);

            JSONObject object = new JSONObject();
            try {
                object.put("code", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callBack.solveInfo(object, 7);
        }else {
            String orderStr = JsonUtil.getJsonStringByEntity(checkOutInfo);
            AjaxParams params = new AjaxParams();
            params.put("info", orderStr);

            FinalHttp fh = new FinalHttp();
            fh.post(url2 + "/saveCKInfo", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    LogAndToast.i("saveCKInfo:" + t);
                    callBack.solveInfo(t, 7);
                }
            });
        }
    }

    /*返回adapter显示时间*/
    public void setOrderTimer(final TextView textView , String oc){

        // Counts comma-separated order codes. A merged entry such as "A1,B2" shows "（2）" with no
        // lookup. A single code triggers getOrderTimer, whose string must parse as a long before
        // TimeUtil.time2format formats it. In client mode the text is set only when the POST
        // response arrives.
        int oxCount = oc.split(",").length;

        if(oxCount > 1 )
            textView.setText("（"+oxCount+"）");
        else {
            getOrderTimer(new MVCCallBack() {
                @Override
                public void solve(List<?> list) {

                }

                @Override
                public void solveInfo(Object t, int type) {
                    textView.setText(TimeUtil.time2format(Long.parseLong( (String) t)));
                }
            } , oc);

            getOrderMember(new MVCCallBack() {
                @Override
                public void solve(List<?> list) {

                }

                @Override
                public void solveInfo(Object t, int type) {

                }
            },oc);

        }

    }

    /*换桌*/
    public void moveDesk(String oldDesk ,String newDesk , String oc ,String oldName , String newName ,int managerId){

        // On the host, orderUtil.changeSeat does the move, with the manager id as text. In client
        // mode the host endpoint receives both desk ids, both names and the manager. In both modes
        // the slips below are saved into the local print table.
        if(isHost){
            LogAndToast.i(oldDesk + " - " + newDesk +" = " + oc + " - " + oldName + " " + newName  );
            orderUtil.changeSeat(oldDesk, newDesk, oc, "" + managerId);
        }else {
            AjaxParams params = new AjaxParams();
            params.put("oldDesk", oldDesk);
            params.put("newDesk", newDesk);
            params.put("orderCode", oc);
            params.put("oldName",oldName);
            params.put("newName",newName);
            params.put("managerId",managerId + "");

            FinalHttp fh = new FinalHttp();
            // 传递参数的post求情
            fh.post(url2 + "/moveDesk", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    LogAndToast.i("moveDesk:" + t);


                }
            });

        }


        // A general slip to print target -101 is queued first. It has the new desk name in the
        // body and the old desk name as the desk.
        PrintInfo info = new PrintInfo();
        info.setBody("新桌号：" + newName);
        info.setTitle(context.getResources().getString(
                R.string.info_trading));
        info.setOrderCode(oc);
        info.setDesk(oldName);
        info.setOper(AppContext.REAL_NAME);
        info.setPrintIp("-101");
        info.setTime(OtherUtil.getYMDHM(System.currentTimeMillis()));
        info.setAddress("");
        helper.savePrint(info);

        /*打印转台通知单*/
        MVCCallBack callBack = new MVCCallBack() {
            @Override
            public void solve(List<?> list) {
                List<Integer> kitId = (List<Integer>) list;
                for (int i = 0; i < kitId.size(); i++) {
                    int kit = kitId.get(i);
                    KitPrintInfo kitPrintInfo = helper.getkit(kit);
                    if (kitPrintInfo == null) {
                        continue;
                    }
                    PrintInfo info = new PrintInfo();
                    info.setBody("新桌号：" + newName);
                    info.setTitle(context.getResources().getString(
                            R.string.info_trading));
                    info.setOrderCode(oc);
                    info.setDesk(oldName);
                    info.setOper(AppContext.REAL_NAME);
                    info.setPrintIp("-101");
                    info.setTime(OtherUtil.getYMDHM(System.currentTimeMillis()));
                    info.setAddress("");
                    info.setTitle(kitPrintInfo.getName() + "转台通知单");
                    info.setPrintIp("" + kit);
                    info.setType(5);
                    helper.savePrint(info);
                }


                Intent intent = new Intent();
                intent.putExtra("type", 1);
                OtherUtil.sendToPrint(context, intent);
            }

            @Override
            public void solveInfo(Object t, int type) {

            }
        };


        // Because this runs last, the -101 slip is already saved when the callback sends the print
        // request.
        getKidsByOc(callBack,oc);

    }

    /**
     * Delivers the kitchen ids of an order through solve, not solveInfo. The host calls
     * OrderUtil.getKids directly. Client mode parses the POST response as a JSON list of integers;
     * a parse failure leaves the callback uncalled.
     */
    public void getKidsByOc(final MVCCallBack callBack , String oc){
        if(isHost){
            List<Integer> kitId = new OrderUtil(context).getKids(oc);

            callBack.solve(kitId);
        }else {
            AjaxParams params = new AjaxParams();
            params.put("orderCode", oc);

            FinalHttp fh = new FinalHttp();
            fh.post(url2 + "/getKidsByOc", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    LogAndToast.i("getKidsByOc:" + t);
                    try {
                        List<Integer> kitId = JsonUtil.getListByJsonString(t, Integer.class);
                        callBack.solve(kitId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * type 0 并台 type 1  直接 进入结账界面（合并结账）
     * @param ocList   单据列表
     * @param chooseList  桌台列表
     * @param type
     * @return 新单号（非主机时为空）
     */

    public String mergerDesk(List<String> ocList, List<DesksInfo> chooseList, int type){
        // On the host the merged order's code is generated below and returned. In client mode the
        // method returns this empty string at once, and the code only arrives later in the POST
        // response.
        String newOrderCode = "";
        if(isHost){
            String ocs = "";
            // flag and dFlag only record whether the first item has been written, so the joined
            // strings get no leading comma. For example, ocList [A1, B2] yields ocs "A1,B2".
            boolean flag = false,dFlag = false;
            String deskIds = "";
            String oldDeskName = "";
            double price=0;
            List<OrderDish> newDishList = new ArrayList<>();
            long timemillis = System.currentTimeMillis();
            // The new code is the MyShared.getDH prefix followed by StringUtils.tentoThirtysix
            // applied to the shop id and the current time. timemillis is kept because the same
            // value is later stored with each desk link.
            newOrderCode = new MyShared(context).getDH() + StringUtils.tentoThirtysix(AppContext.shopId+timemillis+"");
            // 会员  预付 更改
            OrderMember orderMember = null;
            // The code was just generated, so this lookup normally finds nothing and a zero-money
            // AdvanceInfo is used. Each source order's advance amounts are then added into it
            // field by field.
            AdvanceInfo newAdv = helper.getAdvInfo(newOrderCode);
            if(newAdv == null){
                newAdv = new AdvanceInfo();
                newAdv.setMoney(0);
            }

            // For each source order: its price is added with Arith.jia, its dish rows are
            // relinked, and it is set to state -3 and saved. Its member, advance payment and desk
            // name are then folded into the merged values. Desk names are joined in ocList order,
            // for example "T1,T2", and later serve as the old desk names on the merge slip.
            for (String oc : ocList){

                if (!flag){
                    ocs = oc;
                    flag = true;
                }else {
                    ocs = ocs +","+oc;
                }
                // Each code in ocList must name a stored order; the record is used without a null
                // check.
                OrderingInfo orderingInfo = helper.getOrderByCode(oc);
                //加钱
                price = Arith.jia(price , orderingInfo.getPrice());
                // 合并后的单号替换 老订单号
                List<OrderDish> odList = helper.getOrderDish(oc);
                if (odList != null){
                    for (int j = 0; j< odList.size(); j++){
                        // For type 1 or 3, rows stay on the source order with data5 pointing to
                        // the new code and are also collected to be copied below. For other types
                        // the rows themselves move, because orderCode is rewritten. upOrderDish
                        // receives the source code oc alongside the changed row.
                        if (type ==1||type == 3)
                            odList.get(j).setData5(newOrderCode);
                        else
                            odList.get(j).setOrderCode(newOrderCode);

                        helper.upOrderDish(odList.get(j),oc);
                    }
                    if (type ==1||type == 3)
                        newDishList.addAll(odList);
                }
                orderingInfo.setState(-3);

                helper.updataOrder(orderingInfo);

                //  会员
                OrderMember om = helper.getOrderMember(oc);
                // When several source orders have a member, the last one in ocList wins.
                if (om != null){
                    orderMember = om;
                }

                //  预付
                AdvanceInfo adv = helper.getAdvInfo(oc);
                // newAdv is saved after each addition, so after the loop it holds the totals over
                // all source orders; advances of 30 and 20 give money 50. Only the fields listed
                // here are summed.
                if (adv != null){
                    LogAndToast.i(" 订单 "+ adv.getOrderCode()+" 222  "+ adv.getMoney()+"  "+newOrderCode);
                    newAdv.setOrderCode(newOrderCode);
                    newAdv.setMoney(adv.getMoney() + newAdv.getMoney());
                    LogAndToast.i(" total  money "+ newAdv.getMoney());
                    newAdv.setData3(adv.getData3() + newAdv.getData3());
                    newAdv.setWxBarcode(adv.getWxBarcode() + newAdv.getWxBarcode());
                    newAdv.setPay591(adv.getPay591() + newAdv.getPay591());
                    newAdv.setPayAlipay(adv.getPayAlipay()+ newAdv.getPayAlipay());
                    newAdv.setPayShop(adv.getPayShop()+newAdv.getPayShop());
                    newAdv.setCard(adv.getCard() + newAdv.getCard());

                    newAdv.setCash(adv.getCash() + newAdv.getCash());
                    newAdv.setBalances(adv.getBalances()+newAdv.getBalances());
                    newAdv.setCoupons(adv.getCoupons()+newAdv.getCoupons());
                    newAdv.setFree(adv.getFree()+newAdv.getFree());
                    helper.saveAdvance(newAdv);
                }

                //  桌名   第一个单的 用--- 第二个单起用
                if(OtherUtil.isNullOrEmpty(oldDeskName))
                    oldDeskName = helper.getDeskName(oc);
                else
                    oldDeskName = oldDeskName + "," + helper.getDeskName(oc);

            }


            //以上是更新  ,   ///////  以下是保存。

            // 保存 菜  到 新的单
            for (OrderDish dish : newDishList){
                // For type 1 or 3 each collected row is saved again as a copy with id 0. strTui
                // must take the old orderCode before setOrderCode replaces it, so the copy records
                // which source order it came from.
                dish.setId(0);
                dish.setStrTui(dish.getOrderCode());
                dish.setOrderCode(newOrderCode);
                helper.saveOrderDish(dish);
            }

            // 存桌号
            for (DesksInfo info : chooseList){
                // Chosen desk ids are joined the same way, so desks 3 and 5 give "3,5".
                if (!dFlag){
                    deskIds = info.getDeskId() + "";
                    dFlag = true;
                }else {
                    deskIds = deskIds +","+ info.getDeskId();
                }
            }

            // 保存 新单
            OrderingInfo orderingInfo = new OrderingInfo();
            // The merged order starts at state 0 with type 2 and data8 16. Its price is the sum of
            // the source prices, and num holds the joined source codes, which saveOrder splits
            // when deskId is -113.
            orderingInfo.setOrderCode(newOrderCode);
            orderingInfo.setData(OtherUtil.getYMD());
            orderingInfo.setTimeMillis(System.currentTimeMillis());
            orderingInfo.setUploadState(0);
            orderingInfo.setData1(AppContext.REAL_NAME);
            orderingInfo.setData8(16);

            orderingInfo.setNum(ocs);
            orderingInfo.setDate(OtherUtil.getYMDHM());
            orderingInfo.setType(2);
            orderingInfo.setState(0);
            orderingInfo.setManagerId(AppContext.MANAGER_ID);
            orderingInfo.setDeskIds(deskIds);
            if(type == 1||type == 3){
                orderingInfo.setDeskId(-113);
                orderingInfo.setRemark("合并结账");
            }else
                orderingInfo.setRemark("并台");

            orderingInfo.setPrice(price);
            helper.saveOrders(orderingInfo);
            // Each chosen desk is linked to the new order with the timemillis captured at the
            // start.
            for (DesksInfo info : chooseList){
                    helper.saveOrderDesk(info.getDeskId(), newOrderCode ,timemillis+"");
            }



            // 保存会员
            if (orderMember != null){
                // The member taken from the source orders is re-saved under the merged code.
                orderMember.setOrderCode(newOrderCode);
                helper.saveOrderMember(orderMember);

            }

            // Only type 1 opens CheckOutActivity. Type 3 builds the same merged-checkout data
            // without opening a screen, and only type 0 prints merge slips. The slip's desk name
            // is read back after the desk links above are saved.
            if(type == 1){
                Intent checkOutInfo = new Intent(context, CheckOutActivity.class);
                checkOutInfo.putExtra("orderCode", newOrderCode);
                context.startActivity(checkOutInfo);
            }


            OtherUtil.sendToUp(context);
            if(type == 0)
                printMergerDesk(helper.getDeskName(newOrderCode),oldDeskName,newOrderCode,ocs);
        }else {

            // The host performs the merge. For type 1 the response body is taken as the new order
            // code and opens CkOutActivity, a different screen from the host path.
            AjaxParams params = new AjaxParams();
            params.put("ocList", JsonUtil.getJsonStringByList(ocList));
            params.put("chooseList", JsonUtil.getJsonStringByList(chooseList));
            params.put("type", type+"");

            FinalHttp fh = new FinalHttp();
            // 传递参数的post求情
            fh.post(url2 + "/mergerDesk", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    LogAndToast.i("mergerDesk:" + t);

                    if(type == 1){
                        Intent checkOutInfo = new Intent(context, CkOutActivity.class);
                        checkOutInfo.putExtra("orderCode", t);
                        context.startActivity(checkOutInfo);
                    }
                }
            });

        }
        return newOrderCode;


    }
    /*并台打印*/
    public void printMergerDesk(String deskNames , String oldDeskNames ,String orderCode,String ocs){

        // 桌台不一样才发送
        if (deskNames.equals(oldDeskNames)) {

        } else {

            // Nothing prints when the new desk names equal the old ones. Otherwise one PrintInfo
            // is saved to target -102 and then reused: for each kitchen with a KitPrintInfo, its
            // title and target are changed and it is saved again. A single print request of type 1
            // follows.
            PrintInfo info = new PrintInfo();
            info.setBody("新桌号：" + deskNames);
            info.setTitle("并 台");
            info.setOrderCode(ocs);
            info.setDesk(oldDeskNames);
            info.setOper(AppContext.REAL_NAME);
            info.setPrintIp("-102");
            info.setTime(OtherUtil.getYMDHM(System.currentTimeMillis()));
            info.setAddress("");
            helper.savePrint(info);

            // Kitchens are looked up by the merged order code, which for type 0 already owns the
            // moved dish rows.
            List<Integer> kitId = new OrderUtil(context).getKids(orderCode);
            for (int i = 0; i < kitId.size(); i++) {
                int kit = kitId.get(i);
                KitPrintInfo kitPrintInfo = helper.getkit(kit);
                if (kitPrintInfo == null) {
                    continue;
                }

                info.setTitle(kitPrintInfo.getName() + "并台通知单");
                info.setPrintIp("" + kit);
                helper.savePrint(info);
            }

            Intent intent = new Intent();
            intent.putExtra("type", 1);
            OtherUtil.sendToPrint(context, intent);


        }
    }

    /*点菜保存订单记录*/
    public boolean saveOrderDish(final MVCCallBack callBack ,final OrderingInfo orderingInfo  , final List<OrderDish> dishList){
        // Host work runs on a background thread. The Handler, created on the calling thread's
        // Looper, receives the outcome and starts the kitchen print on that thread. Message 1
        // builds a PrinterKit with mode 4 and calls jiacai; message 2 uses mode 12 and allPrint.
        if(isHost){
            /*保存点菜数据保存本地*/
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 1:
                            LogAndToast.i("打印加菜！~~~~~~~");
                            PrinterKit kit = new PrinterKit(context,
                                    orderingInfo.getOrderCode(), 4,false);
                            kit.jiacai();
                            break;
                        case 2:

                            LogAndToast.i("打印全部！~~~~~~~");
                            PrinterKit kit2 = new PrinterKit(context,
                                    orderingInfo.getOrderCode(), 12,false);
                            kit2.allPrint();
                            break;
                    }
                }
            };

            new Thread(new Runnable() {
                @Override
                public void run() {
                    OrderUtil orderUtil = new OrderUtil(context);
                    OrderingInfo info = helper
                            .getOrderByCode(orderingInfo
                                    .getOrderCode());
                    if (info == null) {
                        info = orderingInfo;
                    }
                    info.getState();

                    /* 保存信息 */
                    boolean isAddDish = false;


                    // isAddDish is overwritten for every dish, so the jiacai flag of the last dish
                    // in dishList picks the print message.
                    for (OrderDish orderDish : dishList) {

                        if (orderDish.getJiacai() == 1) {
                            isAddDish = true;
                        } else {
                            isAddDish = false;
                        }
                        // getDishById must find each dish. When the dish's amount is 0 or more,
                        // the ordered quantity is subtracted, so an amount of 5 with nums "2"
                        // becomes 3. A negative amount is left unchanged. nums must parse as a
                        // float.
                        DishInfo dishInfo = helper
                                .getDishById(orderDish
                                        .getDishId());
                        float reckonNum = dishInfo.getAmount();
                        if (reckonNum >= 0) {
                            dishInfo.setAmount(reckonNum
                                    - Float.parseFloat(orderDish
                                    .getNums()));
                            helper.updateDish(dishInfo);
                        }

                        helper.saveOrderDish(orderDish);
                    }

                    // Walks every dish row now stored for the order, not only dishList. Each row
                    // whose dish is billed by time (TIME_UNIT_CODE) gets a running DishTimer that
                    // starts now with a total of 0.
                    List<OrderDish> list = helper
                            .getOrderDish(orderingInfo
                                    .getOrderCode());
                    for (int i = 0; i < list.size(); i++) {
                        int dishId = list.get(i).getDishId();
                        DishInfo dishInfo = helper
                                .getDishById(dishId);
                        if (dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE) {
                            DishTimer dishTimer = new DishTimer();
                            dishTimer.setOrderCode(orderingInfo.getOrderCode());
                            dishTimer.setOrderDishId(list.get(i).getId());
                            dishTimer.setState(1);
                            dishTimer.setStart(System.currentTimeMillis());
                            dishTimer.setNowTime(System.currentTimeMillis());
                            dishTimer.setTotal(0);
                            helper.addDishTime(dishTimer);
                        }

                    }

                    // The order price becomes element 2 of the list getTotalPrice returns. This
                    // runs after the new rows are saved, so they are included.
                    double pr = (double) orderUtil.getTotalPrice(orderingInfo.getOrderCode() ).get(2);
                    LogAndToast.i("prprpr:" +pr);
                    orderingInfo.setPrice(pr);
                    helper.updataOrder(orderingInfo);
                    OtherUtil.sendToUp(context);
                    if (isAddDish) {
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(2);
                    }

                    // Runs on the worker thread, not through the Handler, so a callback that
                    // touches views must post to the UI thread itself. It can run before the print
                    // message is handled.
                    if (callBack != null)
                        callBack.solveInfo(0,99);

                }
            }).start();

        }else {

            // Client mode ships the dishes and the order as JSON strings inside one socket message
            // with code 5. In both modes the method returns true without waiting for a result.
            JSONObject object = new JSONObject();
            try {
                object.put("code",5);
                object.put("dishList",JsonUtil.getJsonStringByList(dishList));
                object.put("orderingInfo",JsonUtil.getJsonStringByEntity(orderingInfo));
                LocalSocketClient.sendSocket( callBack, object+"");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            LogAndToast.i("send json" + object);

        }
        return true;
    }

    /*保存创建订单新订单信息*/
    public void saveOrder(OrderingInfo orderingInfo ,OrderStaff orderStaff ,OrderMember orderMember,List<DesksInfo> deskList){

        // The order goes through saveOrder with a callback that ignores the result. In client mode
        // the order POST and the three POSTs below are sent independently, and none waits for
        // another.
        saveOrder(new MVCCallBack() {
            @Override
            public void solve(List<?> list) {

            }

            @Override
            public void solveInfo(Object t, int type) {

            }
        },orderingInfo);

        // On the host the staff record is always saved and the member only when present. Each desk
        // is linked with a null time value, whereas mergerDesk stores a timestamp.
        if(isHost){
            helper.saveOrderStaff(orderStaff);

            if(orderMember != null){
                helper.saveOrderMember(orderMember);
            }

            if(deskList.size() > 0){
                for (int i = 0; i < deskList.size() ; i++) {
                    helper.saveOrderDesk(deskList.get(i).getDeskId(), orderingInfo.getOrderCode() ,null );
                }
            }

            LogAndToast.i("sendToUp---------");

            OtherUtil.sendToUp(context);
        }else {
            AjaxParams params = new AjaxParams();
            params.put("orderStaff", JsonUtil.getJsonStringByEntity(orderStaff));

            FinalHttp fh = new FinalHttp();
            fh.post(url2 + "/saveOrderStaff", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    LogAndToast.i("orderStaff:" + t);
                }
            });

            // The member is posted with type 1, the value saveOrderMember sends by default.
            AjaxParams params1 = new AjaxParams();
            params1.put("json", JsonUtil.getJsonStringByEntity(orderMember));
            params1.put("type", "1");

            FinalHttp fh1 = new FinalHttp();
            fh1.post(url2 + "/saveOrderMember", params1, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    LogAndToast.i("orderMember:" + t);
                }
            });

            AjaxParams params2 = new AjaxParams();
            params2.put("deskList", JsonUtil.getJsonStringByList(deskList));
            params2.put("orderCode", orderingInfo.getOrderCode());

            FinalHttp fh2 = new FinalHttp();
            fh2.post(url2 + "/saveOrderDesk", params2, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    LogAndToast.i("saveOrderDesk:" + t);
                }
            });

        }

    }

    /*退菜*/
    public void returnDish(List<OrderDish> dishList,String reason, int mid, String mName,String mac){

        // Host path: optionally queues return slips, reduces the quantities of matching dish rows,
        // recalculates the price, then triggers upload, printing and desk refresh. mid > 0 enables
        // the slips and marks changed rows and the order for upload. moveDish calls this with mid
        // 0, so a moved dish produces no return slip.
        if(isHost){

            // A null or empty reason becomes "", so it can be appended to slips and compared
            // safely below.
            if (StringUtils.isEmpty(reason)) reason = "";

            // The order comes from the first dish, so dishList must not be empty, and all dishes
            // are treated as belonging to that order.
            String orderCode = dishList.get(0).getOrderCode();
            OrderingInfo orderingInfo = helper.getOrderByCode(orderCode);


            if(mid > 0){
                /*退菜打印*/
                List<Integer> kitId = new OrderUtil(context).getKids(orderCode);
                LogAndToast.i("kitId.size(): " + kitId.size());
                // 组装套餐内的菜品
                for (OrderDish orderDish : dishList) {
                    // data1 of each order dish must be numeric. It is parsed as a long and, with
                    // the dish id, selects the chosen set-meal items. Each item becomes a
                    // temporary OrderDish flagged as in a set meal, carrying the item's count,
                    // taste and tag. The list is attached to the dish for the per-kitchen pass
                    // below.
                    List<SetMealGroupDishCoosed> coosedList = helper.getSetMealGroupChooseDishes(orderDish.getDishId(), Long.parseLong(orderDish.getData1()));
                    if (coosedList != null) {
                        List<OrderDish> setMealsDishesss = new ArrayList<>();
                        for (SetMealGroupDishCoosed smgdc : coosedList) {
                            LogAndToast.i("套餐 菜品 id  ---" + (int) smgdc.getSubDishId());

                            DishInfo dishInfo_c = helper.getDishById((int) smgdc.getSubDishId());
                            int titleKitId = dishInfo_c
                                    .getKitId();

                            OrderDish mealDish = new OrderDish();
                            mealDish.setDishId((int) smgdc.getSubDishId());
                            mealDish.setOrderCode(smgdc.getOrderCode());
                            mealDish.setIsDiscount(dishInfo_c.getIsDiscount());

                            mealDish.setNums(smgdc.getDishNum()+"");
                            mealDish.setFoodUnits(smgdc.getDishNum()+ dishInfo_c.getUnitCodename());

                            mealDish.setIsInSetMeal(true);
                            mealDish.setTastes(smgdc.getDishTaste());
                            mealDish.setData1(String.valueOf(smgdc.getDishTag()));
                            setMealsDishesss.add(mealDish);

                        }

                        orderDish.setSetMealDishes(setMealsDishesss);

                    }
                }

                // ccSb and tagDish gather the combined slip across all kitchens, so they live
                // outside the kitchen loop.
                StringBuffer ccSb = new StringBuffer();
                List<OrderDish> tagDish = new ArrayList<>();
                // One slip per kitchen. returnBuffer collects the lines for kitchen kit, and a
                // kitchen whose buffer stays empty gets no slip. A non-empty slip ends with the
                // reason in brackets.
                for (int kit : kitId) {

                    PrintInfo info = new PrintInfo();

                    LogAndToast.i("kit----  "+kit);

                    KitPrintInfo kitPrintInfo = helper.getkit(kit);
                    //发送退一次 单

                    StringBuffer returnBuffer = new StringBuffer();

                    for (OrderDish  orderDish: dishList) {
                        //处理套餐内的
                        DishInfo dishInfo = helper.getDishById( orderDish.getDishId() );
                        // A dish with data7 equal to 1 is handled as a set meal. Its name is
                        // written once as a heading before the first item cooked in this kitchen.
                        // Each such item follows as "->name" with its taste line, and the set meal
                        // itself never gets a quantity line.
                        if (dishInfo.getData7() == 1) {

                            boolean printSetMealTitleOnly = false;

                            for (OrderDish setMealDish : orderDish
                                    .getSetMealDishes()) {
                                DishInfo setMealDishInfo = helper.getDishById(setMealDish.getDishId());
                                if (kitPrintInfo != null
                                        && kitPrintInfo
                                        .getKid() == setMealDishInfo
                                        .getKitId()) {
                                    // Items whose dish info lacks bit 4 of isDiscount are left off
                                    // return slips; plain dishes below face the same test.
                                    if ((setMealDishInfo.getIsDiscount() & 4) != 4) {
                                        continue;
                                    }
                                    if (!printSetMealTitleOnly) {
                                        returnBuffer.append(dishInfo.getName() + "\n");
                                        printSetMealTitleOnly = true;
                                    }
                                    new StringBuilder();
                                    returnBuffer.append("->"
                                            + setMealDishInfo
                                            .getName() + "\n");
                                    if (OtherUtil
                                            .isNullOrEmpty(setMealDish.getTastes())) {
                                        continue;
                                    } else {
                                        if (setMealDish.getTastes()
                                                .equals("")) {
                                            returnBuffer.append("\r\n");
                                        } else {
                                            returnBuffer.append(setMealDish
                                                    .getTastes()
                                                    + "\r\n");
                                        }
                                    }
                                }
                            }
                            continue;
                        }
                        // 普通菜
                        if ((dishInfo.getIsDiscount() & 4) != 4) {
                            continue;
                        }
                        String codeName = dishInfo.getUnitCodename();
                        if (dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE) {

                            // For time-billed dishes the unit label switches to the minutes label
                            // when setting 10 of MyShared.getMs() is 1.
                            int exact = myShared.getMs()[10];
                            if (exact == 1) {
                                codeName = "分钟";
                            }
                        }
                        // A plain dish line reads name（taste）（2 unit）, with the taste part omitted
                        // when empty.
                        if (kitPrintInfo != null
                                && dishInfo.getKitId() == kit) {
                            returnBuffer.append(dishInfo.getName() );
                            if (!OtherUtil.isNullOrEmpty(orderDish.getTastes()))
                                returnBuffer.append("（").append(orderDish.getTastes()).append("）");
                            returnBuffer.append("（").append(orderDish.getNums()).append(codeName).append("）"+"\n");
                        }
                        // Dishes with bit 2 set on the order dish's isDiscount also go onto the
                        // combined slip in ccSb. tagDish stops the same dish being added again on
                        // later kitchen passes, since this loop runs once per kitchen.
                        if ((orderDish.getIsDiscount() & 2) == 2
                                && !tagDish.contains(orderDish)) {
                            tagDish.add(orderDish);
                            ccSb.append(dishInfo
                                    .getName()).append("（");
                            ccSb.append(orderDish.getNums())
                                    .append(codeName).append("）"+"\n");
                            if (!OtherUtil
                                    .isNullOrEmpty(orderDish
                                            .getTastes())) {
                                ccSb.append("（").append(orderDish.getTastes()).append("）"+"\n");
                            }
                        }

                    }

                    LogAndToast.i("returnBuffer: " + returnBuffer.toString());

                    if(OtherUtil.isNullOrEmpty(returnBuffer.toString())){
                        continue;
                    }else {
                        returnBuffer.append("（").append(reason).append("）");
                    }

                    info.setTime(OtherUtil.getYMDHM());
                    info.setOper(mName);
                    info.setTitle(kitPrintInfo.getName() + " 退菜");
                    info.setPrintIp(kit+"");
                    info.setOrderCode(orderCode);
                    info.setDesk(helper.getDeskName(orderCode));
                    info.setBody(returnBuffer.toString());
                    helper.savePrint(info);
                }

                // The combined slip goes to target -102 with type 2 and isPrint 0. The operator is
                // the order's data1, and the desk shown is replaced by the client name when one is
                // set.
                if (ccSb.length() > 0) {
                    PrintInfo printInfo = new PrintInfo();
                    printInfo.setTitle("传菜单（退）");
                    printInfo.setBody(ccSb.toString() + "\n  "
                            + reason);
                    printInfo.setDesk(helper
                            .getDeskName(orderCode));
                    printInfo.setOper(orderingInfo
                            .getData1());
                    printInfo
                            .setOrderCode(orderingInfo
                                    .getOrderCode());
                    printInfo.setType(2);
                    printInfo.setIsPrint(0);
                    if (!OtherUtil
                            .isNullOrEmpty(orderingInfo
                                    .getClientName())) {
                        printInfo.setDesk(orderingInfo
                                .getClientName());
                    }
                    printInfo.setTime("" + OtherUtil.getYMDHM());
                    printInfo.setPrintIp("-102");
                    printInfo.setPhone(""
                            + orderingInfo.getClientPhone());
                    printInfo.setAddress("" + orderingInfo.getClientAdd());
                    helper.savePrint(printInfo);

                }

            }

            /*修改订单*/
            for (OrderDish orderDish : dishList) {

                // For time-billed dishes and unit code 2, rows to reduce are found by the order
                // dish's own id. For other units they are found by dish id, and an empty taste is
                // first set to "" before the lookup.
                DishInfo dishInfo = helper.getDishById(orderDish.getDishId());
                List<OrderDish> tuiDish;
                if (dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE
                        || dishInfo.getUnitCode() == 2) {

                    tuiDish = helper.getOrderDishList(orderCode,
                            orderDish.getId());
                } else {
                    if (StringUtils.isEmpty(orderDish.getTastes())) orderDish.setTastes("");

                    tuiDish = helper.getOrderRetrunDishList(orderCode,
                            orderDish.getDishId());
                }

                LogAndToast.i("退菜   "+tuiDish.size());

                // The returned quantity is spread over the rows in order. Returning 3 against rows
                // of 2 and 2 zeroes the first row (state -1, data2 "2.0" plus unit), leaving 1.
                // The second row is then cut to "1" with data2 "1.0" plus unit. Once the count
                // reaches 0 or below, later rows are untouched. A time-billed row is always zeroed
                // whole.
                double returnCount = Double.parseDouble(orderDish
                        .getNums());
                for (OrderDish dish : tuiDish) {
                    double iCount = Double.parseDouble(dish.getNums());
                    LogAndToast.i("退菜  " + dish.getDishId() + "--- " + returnCount +"  " + iCount );


                    if (returnCount>0) {
                        if (returnCount >= iCount || dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE) {
                            dish.setNums("0");
                            dish.setDishStat(-1);
                            dish.setAddOrChange(2);
                            dish.setData2(iCount + dishInfo.getUnitCodename());
                            dish.setData3(mid + "," + mac);
                            if(mid > 0)
                                dish.setUploadState(0);
                            if (!OtherUtil.isNullOrEmpty(reason))
                                dish.setStrTui("  *"
                                        + reason);
                            dish.setFoodUnits("0" + dishInfo.getUnitCodename());
                            returnCount = returnCount - iCount;
                            helper.upOrderDish(dish,dish.getOrderCode());
                        }else {
                            // The remaining quantity is cast to int, so returning 0.5 from a row
                            // of 2 stores "1".
                            String newNums = (int)(iCount - returnCount) + "";
                            dish.setNums(newNums);
                            dish.setFoodUnits(newNums
                                    + dishInfo.getUnitCodename());
                            dish.setAddOrChange(2);
                            if (!OtherUtil.isNullOrEmpty(reason))
                                dish.setStrTui("  *"
                                        + reason);
                            dish.setData2(returnCount+dishInfo.getUnitCodename());
                            dish.setData3(mid + "," + mac);
                            if(mid > 0)
                                dish.setUploadState(0);
                            returnCount = returnCount - iCount;
                            helper.upOrderDish(dish,dish.getOrderCode());
                        }
                    }

                }


            }

            // Once all rows have changed, the price becomes element 2 of getTotalPrice again.
            // managerId mid and data8 7 are stored, and only mid > 0 resets the upload state.
            double pr = (double) orderUtil.getTotalPrice(orderCode ).get(2);
            orderingInfo.setPrice(pr);
            if(mid > 0)
                orderingInfo.setUploadState(0);
            orderingInfo.setManagerId(mid);
            orderingInfo.setData8(7);
            helper.updataOrder(orderingInfo);

            OtherUtil.sendToUp(context);

            // Upload, the print request and desk refresh happen even when mid is 0 and no slip was
            // queued.
            Intent intent = new Intent();
            intent.putExtra("type", 1);
            OtherUtil.sendToPrint(context, intent);

            OtherUtil.f5Desk(context);
        }else {
            // Client mode posts the dish list as JSON and the other arguments as text; nothing is
            // changed locally.
            AjaxParams params = new AjaxParams();
            params.put("dishList", JsonUtil.getJsonStringByList(dishList));
            params.put("reason", reason);
            params.put("mid", mid+"");
            params.put("mName", mName);
            params.put("mac", mac);

            FinalHttp fh = new FinalHttp();
            fh.post(url2 + "/returnDish", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    LogAndToast.i("returnDish:" + t);
                }
            });
        }
    }

    /*赠菜*/
    public void giftDish(List<OrderDish> giftDishes){


        // Host only; client mode does nothing. For each gifted dish, the taken row comes from
        // getOrderDishByPrice with the dish's order code and dish id.
        if(isHost){
            for (int i = 0; i < giftDishes.size(); i++) {

                OrderDish dish =  giftDishes.get(i);
                String yCode = dish.getOrderCode();

                DishInfo dishInfo = helper.getDishById(dish.getDishId());
                OrderDish dishTaked = helper.getOrderDishByPrice(yCode, dish.getDishId());

                double nowNum   = Double.parseDouble(dishTaked.getNums());
                double giftNum  = Double.parseDouble(dish.getNums());

                // A gift quantity of 0 is skipped before any row changes.
                if(giftNum  == 0)
                    continue;

                LogAndToast.i("noGiftNum "+nowNum+"  "+giftNum);

                // Gifting the whole quantity turns the row itself into a gift (state 2, timePrice
                // 0). A partial gift splits it: with 3 taken and 1 gifted, the row keeps "2" and a
                // gift row of 1 is saved. Whole numbers lose the fraction, so 2.0 is written "2"
                // while 1.5 stays "1.5". A gift larger than the taken quantity changes nothing.
                if(nowNum == giftNum ){

                    dishTaked.setTimePrice(0);
                    dishTaked.setDishStat(2);
                    helper.saveOrderDish(dishTaked);

                }else {
                    double noGiftNum = nowNum - giftNum;
                    if(noGiftNum > 0){

                        int intNoGitNum = (int) noGiftNum;
                        if(intNoGitNum == noGiftNum){
                            dishTaked.setNums(String.valueOf(intNoGitNum));
                            dishTaked.setFoodUnits(String.valueOf(intNoGitNum) + dishInfo.getUnitCodename());
                        }else {
                            dishTaked.setNums(String.valueOf(noGiftNum));
                            dishTaked.setFoodUnits(String.valueOf(noGiftNum) + dishInfo.getUnitCodename());
                        }

                        helper.saveOrderDish(dishTaked);
                        // The gift row gets id -2, state 2, the current manager in data3 and its
                        // source order code in data4 before saving.
                        dish.setId(-2);
                        dish.setDishStat(2);

                        int intGitNum = (int) giftNum;
                        if(intGitNum == giftNum){
                            dish.setFoodUnits(String.valueOf(intGitNum) + dishInfo.getUnitCodename());
                        }else {
                            dish.setFoodUnits(dish.getNums() + dishInfo.getUnitCodename());
                        }

                        dish.setOrderCode(yCode);
                        dish.setUploadState(0);
                        dish.setData3(""+AppContext.MANAGER_ID);
                        dish.setData4(yCode);
                        dish.setTimePrice(0);

                        // Time-billed gifts are saved through saveOrderDishTime, and the returned
                        // id links a running DishTimer. Its total is the gifted count in hours
                        // when setting 10 of MyShared.getMs() is 0, otherwise in minutes: 2 gives
                        // 7,200,000 or 120,000 ms. nums must be an integer string for
                        // Integer.parseInt.
                        if(dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE ){
                            int id =  helper.saveOrderDishTime(dish);
                            int num = Integer.parseInt(dish.getNums());
                            long start ;
                            if (myShared.getMs()[10] == 0) {
                                start = num * 60 * 60 * 1000;
                            } else {
                                start = num * 60 * 1000;
                            }

                            DishTimer dishTimer = new DishTimer();
                            dishTimer.setOrderCode(yCode);
                            dishTimer.setOrderDishId(id);
                            dishTimer.setState(1);
                            dishTimer.setStart(System.currentTimeMillis());
                            dishTimer.setTotal(start);
                            helper.addDishTime(dishTimer);

                        }else {

                            helper.saveOrderDish(dish);
                        }
                    }
                }
            }

            OtherUtil.sendToUp(context);

        }
    }

    /*查询桌台名字*/
    public void getDeskName(MVCCallBack callBack ,String orderCode){
        // Tag 11 carries the desk name as a String in both modes.
        if(isHost){
            callBack.solveInfo(helper.getDeskName(orderCode), 11);
        }else {
            AjaxParams params = new AjaxParams();
            params.put("orderCode", orderCode);

            FinalHttp fh = new FinalHttp();
            // 传递参数的post求情
            fh.post(url2 + "/getDeskName", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    callBack.solveInfo(t,11);
                    LogAndToast.i("getDeskName:" + t);
                }
            });

        }
    }

    /*获取订单时间*/
    public void getOrderTime(MVCCallBack callBack ,String orderCode){
        // Returns the same order-time value as getOrderTimer, but under tag 12 and through the
        // /getOrderTime endpoint.
        if(isHost){
            callBack.solveInfo(orderUtil.getOrderTime(orderCode)+"", 12);
        }else {
            AjaxParams params = new AjaxParams();
            params.put("orderCode", orderCode);

            FinalHttp fh = new FinalHttp();
            // 传递参数的post求情
            fh.post(url2 + "/getOrderTime", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    callBack.solveInfo(t, 12);
                    LogAndToast.i("getOrderTime:" + t);
                }
            });

        }
    }

    /*转菜*/
    public void moveDish( List<OrderDish> oDishList , List<DesksInfo> chooseList, String orderCode){

        // The host moves dishes by returning them from their orders and re-adding them to the
        // target. The return goes through returnDish with mid 0 and an empty reason, so no return
        // slips print and the source rows shrink first.
        if(isHost){

            // dishList is a second list over the same dish objects. It is walked below, after
            // returnDish has run on oDishList.
            List<OrderDish> dishList = new ArrayList<OrderDish>() ;
            dishList.addAll(oDishList);
            //退菜
            returnDish(oDishList,"",0,null,null);

            boolean isNewOrder = false;
            // An empty orderCode sends the dishes to a new order, whose code is built as in
            // mergerDesk from getDH and the shop id with the current time.
            if(OtherUtil.isNullOrEmpty(orderCode)){

                isNewOrder = true;
                //新单号
                orderCode = myShared.getDH()+ StringUtils.tentoThirtysix(AppContext.shopId+System.currentTimeMillis());

            }

            // did is set only when exactly one desk is chosen and stays 0 otherwise. dids lists
            // every chosen desk id, for example "3,5".
            int did = 0;
            String dids = null;
            if (chooseList.size() == 1) {
                did = chooseList.get(0).getDeskId();
            }
            for (int i = 0; i < chooseList.size(); i++) {
                if(i==0)
                    dids = chooseList.get(i).getDeskId()+"";
                else
                    dids = dids +","+ chooseList.get(i).getDeskId();

            }

            for (int i = 0; i < dishList.size(); i++) {

                // Each dish is saved as a new row on the target order with id -2 and state 1, the
                // current manager in data3 and its source order in data4. Time-billed dishes get a
                // running DishTimer sized as in giftDish.
                OrderDish dish =  dishList.get(i);
                String yCode = dish.getOrderCode();

                DishInfo dishInfo = helper.getDishById(dish.getDishId());

                dish.setId(-2);
                dish.setDishStat(1);
                dish.setFoodUnits(dish.getNums() + dishInfo.getUnitCodename());

                dish.setOrderCode(orderCode);
                dish.setUploadState(0);
                dish.setData3(""+AppContext.MANAGER_ID);
                dish.setData4(yCode);

                if(dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE ){
                    int id =  helper.saveOrderDishTime(dish);
                    int num = Integer.parseInt(dish.getNums());
                    long start ;
                    if (myShared.getMs()[10] == 0) {
                        start = num * 60 * 60 * 1000;
                    } else {
                        start = num * 60 * 1000;
                    }

                    DishTimer dishTimer = new DishTimer();
                    dishTimer.setOrderCode(orderCode);
                    dishTimer.setOrderDishId(id);
                    dishTimer.setState(1);
                    dishTimer.setStart(System.currentTimeMillis());
                    dishTimer.setTotal(start);
                    helper.addDishTime(dishTimer);

                }else {
                    helper.saveOrderDish(dish);
                }
            }


            // The price is recomputed after the rows are saved. An existing target's stored order
            // is updated. For a new order, a fresh OrderingInfo with type 2 and the chosen desks
            // is built.
            double price = (double) orderUtil.getTotalPrice(orderCode ).get(2);
            OrderingInfo orderingInfo = helper.getOrderByCode(orderCode);

            if(isNewOrder){
                String data = OtherUtil.getYMD();
                orderingInfo = new OrderingInfo();
                orderingInfo.setOrderCode(orderCode);
                orderingInfo.setData(data);
                orderingInfo.setDeskId(did);
                orderingInfo.setDeskIds(dids);
                orderingInfo.setManagerId(AppContext.MANAGER_ID);
                orderingInfo.setType(2);
                orderingInfo.setDate(OtherUtil.getYMDHM());
                orderingInfo.setTimeMillis(System.currentTimeMillis());
            }

            orderingInfo.setUploadState(0);
            orderingInfo.setData1(AppContext.REAL_NAME);
            orderingInfo.setData8(15);
            orderingInfo.setPrice(price);
            helper.updataOrder(orderingInfo);

            // Desk links are saved only for a new order, each with a null time value.
            if(isNewOrder){
                for (int i = 0; i < chooseList.size() ; i++) {
                    helper.saveOrderDesk(chooseList.get(i).getDeskId(), orderCode ,null );
                }
            }

            OtherUtil.sendToUp(context);

        }else {

            AjaxParams params = new AjaxParams();
            params.put("orderCode", orderCode);
            params.put("dishList", JsonUtil.getJsonStringByList(oDishList));
            params.put("chooseList", JsonUtil.getJsonStringByList(chooseList));


            FinalHttp fh = new FinalHttp();
            // 传递参数的post求情
            fh.post(url2 + "/moveDish", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    LogAndToast.i("moveDish:" + t);
                }
            });

        }
    }

    /*提交预付信息*/
    public void upfront(final MVCCallBack callBack, OrderingInfo orderingInfo, CheckOutInfo checkOutInfo,AdvanceInfo advanceInfo){

        // Always posts to the host endpoint, even on the host itself. When the POST succeeds it
        // reports "ok" under tag 0, whatever the body says.
        AjaxParams params = new AjaxParams();
        params.put("orderingInfo", JsonUtil.getJsonStringByEntity(orderingInfo));
        params.put("checkOutInfo", JsonUtil.getJsonStringByEntity(checkOutInfo));
        params.put("advanceInfo", JsonUtil.getJsonStringByEntity(advanceInfo));


        FinalHttp fh = new FinalHttp();
        // 传递参数的post求情
        fh.post(url2 + "/upfront", params, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                LogAndToast.i("upfront:" + t);
                callBack.solveInfo("ok" ,0 );
            }
        });

    }

    /*取消订单*/
    public void cancelOrder(final MVCCallBack callBack , final String orderCode, double op , int managerId,int upState){
        // Host path marks the order with state -2 and data8 -2, stores op as its discount along
        // with the given upload state and manager, and calls helper.upPrint for the order before
        // queuing slips.
        if(isHost){
            String deskName = helper.getDeskName(orderCode);

            OrderingInfo orderingInfo = helper.getOrderByCode(orderCode);
            orderingInfo.setDiscount(op);
            orderingInfo.setState(-2);
            orderingInfo.setUploadState(upState);
            orderingInfo.setManagerId(managerId);
            orderingInfo.setData8(-2);
            helper.updataOrder(orderingInfo);
            helper.upPrint(orderCode);

            // One slip goes to -102. The same object is then retitled and saved for each kitchen
            // that has a KitPrintInfo, followed by one print request. The callback, if given,
            // receives 1 under tag 99.
            PrintInfo info = new PrintInfo();
            info.setBody("取消订单");
            info.setTitle("取消订单");
            info.setOrderCode(orderingInfo.getOrderCode());
            info.setDesk(deskName);
            info.setOper(helper.getOperName(managerId));
            info.setPrintIp("-102");
            info.setTime(OtherUtil.getYMDHM(System.currentTimeMillis()));
            info.setAddress("");
            helper.savePrint(info);

            List<Integer> kitId = orderUtil.getKids(orderingInfo
                    .getOrderCode());
            for (int i = 0; i < kitId.size(); i++) {
                int kit = kitId.get(i);

                KitPrintInfo kitPrintInfo = helper.getkit(kit);
                if (kitPrintInfo == null) {
                    continue;
                }

                info.setTitle(kitPrintInfo.getName() + "取消订单");
                info.setPrintIp("" + kit);
                helper.savePrint(info);
            }

            Intent intent = new Intent();
            intent.putExtra("type", 1);
            OtherUtil.sendToPrint(context, intent);

            if (callBack != null) {
                callBack.solveInfo(1,99);
            }

        }else {

            // Client mode sends socket code -2 with all arguments and hands the callback to
            // LocalSocketClient.
            JSONObject params = new JSONObject();
            try {
                params.put("code",-2);
                params.put("orderCode",orderCode);
                params.put("op",op);
                params.put("managerId",managerId);
                params.put("upState",upState);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            LocalSocketClient.sendSocket(callBack, params + "");

        }

    }

    /*打印单据*/
    public PrintInfoII getBill(String orderCode  , String cashTag , int type , String sx , String zl ,boolean isUpfront , double balanceM ,  boolean ... isNotHost ){

        // On the host, builds the bill through PrinterKit and returns it. A negative balanceM
        // selects xianjin with "-1"; zero or more selects huiyuan with that balance. So balanceM
        // -1 uses xianjin, and balanceM 0 uses huiyuan.
        LogAndToast.i("oc="+orderCode +",ct="+ cashTag +",type="+type+",balanceM: " + balanceM);
        PrintInfoII ii ;
        if (isHost){
            PrinterKit kit_y = new PrinterKit(context, orderCode, type,false);

            if (balanceM < 0)
                ii = kit_y.xianjin(orderCode,cashTag,"-1",sx,zl,isUpfront);
            else
                ii =  kit_y.huiyuan(cashTag,sx,zl,"",balanceM,"",isUpfront);


        }else {

            // Client mode sends socket code 7 with no callback and returns null, so callers get no
            // PrintInfoII here. Numbers travel as strings, and isUpfront as "1" or "0".
            JSONObject params = new JSONObject();
            try {
                params.put("code",7);
                params.put("orderCode",orderCode);
                params.put("cashTag",cashTag);
                params.put("sx",sx);
                params.put("zl",zl);
                params.put("type",String.valueOf(type));
                params.put("isUpfront", isUpfront ?"1":"0");
                params.put("balanceM",balanceM+"");

                LocalSocketClient.sendSocket(null, params + "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ii = null;
        }

        return ii;

    }

    public void getBill2(String orderCode){

        PrintInfoII ii = new PrintInfoII();
        ii.setOrderCode(orderCode);


    }

    /*反结账*/
    public void fanCk(String orderCode , int managerId){

        // Reopens a settled order on the host with state 0, data8 8 and upload state 0, then moves
        // the settled amounts back into the advance record. A checkout record must exist for the
        // order.
        if(isHost){

            OrderingInfo orderingInfo = helper.getOrderByCode(orderCode);
            CheckOutInfo checkOutInfo = helper.getCKInfo(orderCode);
            AdvanceInfo advanceInfo = helper.getAdvInfo(orderCode);
            CheckCashForTwoD twoDInfo = helper.getCashForTwoD(orderCode);

            orderingInfo.setState(0);
            orderingInfo.setManagerId(managerId);
            orderingInfo.setData8(8);
            orderingInfo.setUploadState(0);
            helper.updataOrder(orderingInfo);

            if(advanceInfo == null)
                advanceInfo = new AdvanceInfo() ;
            // yf sums the checkout's cash, card, balances, free and coupons. With cash 50 and card
            // 30 and an existing advance of 20, yf is 80 and advance money becomes 100. Each
            // listed field is also added to its advance counterpart with Arith.jia.
            double yf = checkOutInfo.getCash() + checkOutInfo.getCard()  + checkOutInfo.getBalances() + checkOutInfo.getFree() + checkOutInfo.getCoupons();

            advanceInfo.setOrderCode(orderCode);
            advanceInfo.setCash(Arith.jia(checkOutInfo.getCash(), advanceInfo.getCash()));
            advanceInfo.setCard(Arith.jia(checkOutInfo.getCard(), advanceInfo.getCard()));
            advanceInfo.setBalances(Arith.jia(checkOutInfo.getBalances(), advanceInfo.getBalances()));
            advanceInfo.setFree(Arith.jia(checkOutInfo.getFree(), advanceInfo.getFree()));
            advanceInfo.setCoupons(Arith.jia(checkOutInfo.getCoupons(), advanceInfo.getCoupons()));
            advanceInfo.setMoney(Arith.jia(yf, advanceInfo.getMoney()));
            advanceInfo.setTimeMillis(System.currentTimeMillis());
            helper.saveAdvance(advanceInfo);

            if(twoDInfo == null){
                twoDInfo = new CheckCashForTwoD();
                twoDInfo.setOrderCode(orderCode);
            }

            twoDInfo.setData7(0);
            // The remaining payable is the order price minus the new advance money, for example
            // 120 - 100 = 20. It is stored with data7 0 on the CheckCashForTwoD record, which is
            // created when missing.
            twoDInfo.setPayMoney(Arith.jian(orderingInfo.getPrice(),advanceInfo.getMoney()));
            helper.saveCashForTwoD(twoDInfo);

            OtherUtil.sendToUp(context);

            orderUtil.setOrderStart(orderCode);

        }else{
            AjaxParams params = new AjaxParams();
            params.put("orderCode", orderCode);
            params.put("managerId", managerId+"");

            FinalHttp fh = new FinalHttp();
            fh.post(url2 + "/fanCk", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);

                    try {
                        LogAndToast.i("fanCk:" + t);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /*查询活动*/
    public void getCampaign(final MVCCallBack callBack ,int type){

        // Delivers a list through solve; client mode parses CampaignInfo entries from the response
        // and prints any parse error without calling back.
        if(isHost){
            callBack.solve(helper.getCampaign(type));
        }else {
            AjaxParams params = new AjaxParams();
            params.put("type", type+"");

            FinalHttp fh = new FinalHttp();
            // 传递参数的post求情
            fh.post(url2 + "/getCampaign", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    try {

                        callBack.solve(JsonUtil.getListByJsonString(t, CampaignInfo.class));
                        LogAndToast.i("getCampaign:" + t);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        }
    }

    /*订单活动保存*/
    public void saveOrderCampaign(final MVCCallBack callBack ,List<OrderCampaignInfo> list){

        // Both modes report 0 under tag 99. In client mode that happens on any successful POST,
        // whatever the body.
        if(isHost){
            helper.saveOrderCampaign(list);
            callBack.solveInfo(0,99);
        }else {
            AjaxParams params = new AjaxParams();
            params.put("cpList", JsonUtil.getJsonStringByList(list));

            FinalHttp fh = new FinalHttp();
            // 传递参数的post求情
            fh.post(url2 + "/saveOrderCampaign", params, new AjaxCallBack<String>() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    LogAndToast.d("saveOrderCampaign:" + t);
                    callBack.solveInfo(0,99);
                }
            });

        }

    }

    /*微信扫码*/
    public void wxBarcode(final MVCCallBack callBack ,final String oc , final String barcode , final double barcodeM){
        // Host only; on other devices nothing happens. Before the payment request, the checkout
        // record is created if missing and saved with isDisCount 1.
        if(isHost){

            CheckOutInfo ckInfo = helper.getCKInfo(oc);

            if(ckInfo == null)
                ckInfo = new CheckOutInfo();

            ckInfo.setOrderCode(oc);
            ckInfo.setIsDisCount(1);
            helper.saveCKInfo(ckInfo);

            MultipartFormDataBody body = new MultipartFormDataBody();
            body.addStringPart("orderCode", oc);
            body.addStringPart("authCode", barcode);
            body.addStringPart("managerId", AppContext.MANAGER_ID + "");
            body.addStringPart("money", barcodeM+"");


            // The response JSON arrives under the key json in the message data. Code 1 stores
            // result.total as the wxBarcode amount on both the checkout and advance records,
            // replacing any earlier value. Every parsed code is then passed under tag 99;
            // unparsable JSON skips the callback.
            new AsyncHttp(Constants.ystPay , body){

                @Override
                public boolean handleMessage(Message msg) {
                    LogAndToast.d("ystPay:" + msg.getData().getString("json"));

                    try {
                        JSONObject object = new JSONObject(msg.getData().getString("json"));

                        int code = object.getInt("code");

                        switch (code) {
                            case 1 :
                                double total = object.getJSONObject("result").getDouble("total");
                                CheckOutInfo ckInfo = helper.getCKInfo(oc);
                                if(ckInfo == null)
                                    ckInfo = new CheckOutInfo();

                                ckInfo.setOrderCode(oc);
                                ckInfo.setData4(System.currentTimeMillis()+"");
                                ckInfo.setWxBarcode(total);
                                helper.saveCKInfo(ckInfo);

                                AdvanceInfo advanceInfo = helper.getAdvInfo(oc);
                                if(advanceInfo == null){
                                    advanceInfo = new AdvanceInfo();
                                    advanceInfo.setOrderCode(oc);
                                }
                                advanceInfo.setWxBarcode(total);
                                helper.saveAdvance(advanceInfo);


                                break;
                            default:
                                break;
                        }

                        callBack.solveInfo(code,99);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return super.handleMessage(msg);
                }
            };


        }

    }

    /*查看微信支付宝订单是否已付款*/
    public void ckWxBarcode(final MVCCallBack callBack , final String oc){

        // Runs in both modes. On code 1 it updates the local checkout and advance records the same
        // way as wxBarcode, but it reports the code under tag 98.
        MultipartFormDataBody body = new MultipartFormDataBody();
        body.addStringPart("orderCode", oc);

        new AsyncHttp(Constants.seeScnaPay , body){

            @Override
            public boolean handleMessage(Message msg) {

                LogAndToast.d("seeScnaPay:" + msg.getData().getString("json"));

                try {
                    JSONObject jsonObject = new JSONObject(msg.getData().getString("json"));
                    if(jsonObject.getInt("code") == 1){


                        double total = jsonObject.getJSONObject("result").getDouble("total");

                        CheckOutInfo ckInfo = helper.getCKInfo(oc);
                        if(ckInfo == null)
                            ckInfo = new CheckOutInfo();

                        ckInfo.setOrderCode(oc);
                        ckInfo.setData4(System.currentTimeMillis()+"");
                        ckInfo.setWxBarcode(total);
                        helper.saveCKInfo(ckInfo);

                        AdvanceInfo advanceInfo = helper.getAdvInfo(oc);
                        if(advanceInfo == null){
                            advanceInfo = new AdvanceInfo();
                            advanceInfo.setOrderCode(oc);
                        }
                        advanceInfo.setWxBarcode(total);
                        helper.saveAdvance(advanceInfo);

                    }

                    callBack.solveInfo(jsonObject.getInt("code"),98);

                } catch (JSONException e) {
                    e.printStackTrace();
                }



                return super.handleMessage(msg);
            }
        };

    }

    /*获取全部基础信息*/
    public void getOrderDetails(final MVCCallBack callBack , final String orderCode){

        // Reads the host setting again from MyShared instead of using the isHost field, so it
        // follows the current preference.
        if(myShared.isHost()){
            // orderDetails is filled on a worker thread. After the worker stops the progress
            // dialog, a Handler on the calling thread passes it to the callback under tag 11. The
            // dishes come from the static OrderUtil.STATE_DISHS that calculateDis3 fills, as in
            // getOrderDish.
            final OrderDetails orderDetails = new OrderDetails();

            final Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    callBack.solveInfo(orderDetails,11);
                }
            };

            new Thread(new Runnable() {
                @Override
                public void run() {

                    orderDetails.setOrderingInfo(helper.getOrderByCode(orderCode));
                    orderDetails.setOrderMember(helper.getOrderMember(orderCode));
                    OrderUtil orderUtil = new OrderUtil(context);
                    orderUtil.calculateDis3(orderCode, false);
                    orderDetails.setOrderDishs(OrderUtil.STATE_DISHS);
                    orderDetails.setAdvanceInfo(helper.getAdvInfo(orderCode));
                    orderDetails.setCheckOutInfo(helper.getCKInfo(orderCode));
                    orderDetails.setOrderDeliverie(helper.getOrderDeliveries(orderCode));

                    OtherUtil.stopPD();
                    handler.sendEmptyMessage(0);

                }
            }).start();

        }else {

            // Client mode sends socket code 11 with the order code and hands the callback to
            // LocalSocketClient.
            JSONObject object = new JSONObject();
            try {
                object.put("code",11);
                object.put("orderCode",orderCode);
                LocalSocketClient.sendSocket( callBack, object+"");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
