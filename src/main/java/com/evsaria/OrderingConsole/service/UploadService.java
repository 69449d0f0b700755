/*
 * Periodically and on demand, this service turns locally stored orders and queue entries that are
 * not yet uploaded into JSON lines, appends them through CacheFile.saveContentToSDCard, and marks
 * them uploaded. It also posts the files in an upload directory on external storage as multipart
 * requests, one at a time and oldest first. The 60-second handler loop, onStartCommand and the
 * Broad receiver all call saveOrder, which calls upQueue, which calls postFile. The HTTP callback
 * in post calls postFile again, so files keep going out until the directory is empty. isUping
 * stops a new post from starting while one is pending, and the static UP_FAIL_COUNT slows retries
 * after repeated failures.
 */
package com.evsaria.OrderingConsole.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.SyncFileUtils;
import com.evsaria.OrderingConsole.managerData.Shared.CacheFile;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.CampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.ManagerInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderCampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderContact;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.QueueInfo;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishCoosed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service
{
    /**
     * Set to the service itself in onCreate and onStartCommand. It is the context for kitchen
     * broadcasts, MyShared and SyncFileUtils.
     */
    private Context context;
    private MyShared myShared;
    /**
     * Holds data8 of the order being serialized. It is read again after the JSON try block to
     * decide whether to write the line.
     */
    int operateType;
    private DatabaseHelper helper;
    private DBHelper dbHelper;
    private int upFailCount;
    /**
     * Static, so every instance shares the count. Each failed or unparsable upload response adds
     * one. Once it is above 5, post only waits instead of sending, and the count returns to 0 once
     * it passes 10.
     */
    public static int UP_FAIL_COUNT = 0;
    /**
     * Milliseconds between timed passes, so 60,000 ms or one minute.
     */
    private static final int UPLOAD_FILES_TIMES = 60 * 1000;

    /**
     * Set true whenever any dish is serialized. Only Broad clears it, so on timer passes it keeps
     * its last value. It is used with operateType 6 to decide whether an order line is written.
     */
    boolean isAddDish;
    /**
     * True from the moment postFile starts a post until its response is handled or the throttle
     * delay ends.
     */
    boolean isUping = false;
    Handler handler = new Handler();
    /**
     * Each run clears isUping, runs a full pass and then schedules itself again one interval
     * later, so the loop lasts as long as the handler does.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag here lets this pass start a post even if an earlier response never
            // arrived.
            isUping = false;
            saveOrder();
            try {
                handler.postDelayed(this, UPLOAD_FILES_TIMES);// 每隔60s循环执行run方法

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public UploadService()
    {
    }

    public ServiceBinder mBinder = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        context = this;
        // The first timed pass comes one interval after creation. onStartCommand runs an immediate
        // one.
        handler.postDelayed(runnable, UPLOAD_FILES_TIMES);// 打开定时器，每隔60s执行
        helper = new DatabaseHelper(context);
        dbHelper = new DBHelper(context);
        myShared = new MyShared(context);
        // Every broadcast with action Constants.UPDATA_UPLOAD_FILE starts another pass through
        // Broad.
        Broad broad = new Broad();
        IntentFilter intentFilter = new IntentFilter(Constants.UPDATA_UPLOAD_FILE);
        registerReceiver(broad, intentFilter);


    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        context = this;
        // Each start command runs a full pass right away: orders, then queue entries, then file
        // posting.
        saveOrder();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Serializes every pending order and its pending dishes into one JSON line each, marks them
     * uploaded, sends kitchen notifications, and then hands off to upQueue. JSON errors are caught
     * per order, so one bad field does not stop the remaining orders.
     */
    private void saveOrder()
    {
        // This local MyShared hides the field of the same name for the rest of the method.
        MyShared myShared = new MyShared(context);
        List<OrderingInfo> list = helper.getOrdersNoUP(0);
        // An empty list only logs and stops the progress dialog. The method goes on, so upQueue
        // and postFile still run.
        if (list.size() == 0)
        {
            LogAndToast.i("已全部上传");
            OtherUtil.stopPD();
        }
        LogAndToast.i("查询订单---");
        String mac = AppContext.mac;
        // If the cached MAC equals the get_mac_fail string resource, the stored MAC replaces it,
        // both here and in AppContext.
        if (mac.equals(this.getString(R.string.get_mac_fail)))
        {
            mac = myShared.getMyMac();
            AppContext.mac = mac;
        }
        JSONObject object = new JSONObject();
        LogAndToast.i("共有几条未上传的  " + list.size());
        for (int i = 0; i < list.size(); i++)
        {
            object = new JSONObject();
            mac = AppContext.mac;// 每单重新从本机开始，菜品 data3 里的点菜设备只用于本单
            OrderingInfo orderingInfo = list.get(i);
            int managerId = orderingInfo.getManagerId();
            String userName = myShared.getUserName();
            // A new DatabaseHelper is made for each order and also replaces the field used by
            // later calls.
            helper = new DatabaseHelper(UploadService.this);
            // An order with managerId 0 takes the id of the first manager found for the stored
            // user name. If none is found, it stays 0.
            if (managerId == 0)
            {
                List<ManagerInfo> mlist = helper.getManager(userName, null);
                if (mlist != null && mlist.size() > 0)
                {
                    managerId = mlist.get(0).getManagerId();
                }
            }
            // 按订单操作类型通知厨房
            switch (orderingInfo.getData8())
            {
                // The kitchen code sent depends on data8: -2 sends -2, 0 and 6 send 6, 3 sends 5,
                // 7 sends 7, 16 sends 16 with getNum() as "ocs", and 19 sends 19. Other values
                // send nothing here. Code 15 is sent later, once the menu JSON exists.
                case -2:
                {
                    Intent intent = new Intent();
                    intent.setAction(Constants.SEND_SOCKET_KITCHEN);
                    intent.putExtra("orderCode", orderingInfo.getOrderCode());
                    intent.putExtra("code", -2);
                    context.sendBroadcast(intent);
                }
                break;
                case 0:
                case 6:
                {
                    Intent intent = new Intent();
                    intent.setAction(Constants.SEND_SOCKET_KITCHEN);
                    intent.putExtra("orderCode", orderingInfo.getOrderCode());
                    intent.putExtra("code", 6);
                    context.sendBroadcast(intent);
                }
                break;
                case 3:
                {
                    Intent intent = new Intent();
                    intent.setAction(Constants.SEND_SOCKET_KITCHEN);
                    intent.putExtra("orderCode", orderingInfo.getOrderCode());
                    intent.putExtra("code", 5);
                    context.sendBroadcast(intent);
                }
                break;
                case 7:
                {
                    Intent intent = new Intent();
                    intent.setAction(Constants.SEND_SOCKET_KITCHEN);
                    intent.putExtra("orderCode", orderingInfo.getOrderCode());
                    intent.putExtra("code", 7);
                    context.sendBroadcast(intent);
                }
                break;
                case 16:
                {
                    Intent intent = new Intent();
                    intent.setAction(Constants.SEND_SOCKET_KITCHEN);
                    intent.putExtra("orderCode", orderingInfo.getOrderCode());
                    intent.putExtra("ocs", orderingInfo.getNum());
                    intent.putExtra("code", 16);
                    context.sendBroadcast(intent);
                }
                break;
                case 19:
                {
                    Intent intent = new Intent();
                    intent.setAction(Constants.SEND_SOCKET_KITCHEN);
                    intent.putExtra("orderCode", orderingInfo.getOrderCode());
                    intent.putExtra("code", 19);
                    context.sendBroadcast(intent);
                }
                break;
                default:
                    break;
            }
            object = new JSONObject();
            JSONArray menu = new JSONArray();

            try
            {
                operateType = orderingInfo.getData8();
                object.put("price", orderingInfo.getPrice());
                object.put("orderCode", orderingInfo.getOrderCode());
                // A desk id of -114 is replaced by the order's num string, so "deskId" carries num
                // for such orders.
                String did = String.valueOf(orderingInfo.getDeskId());
                if (did.equals("-114"))
                {
                    did = orderingInfo.getNum();
                }
                object.put("deskId", did);
                object.put("managerId", managerId);
                object.put("operateType", operateType);
                object.put("url", "http://beta.api.example/api/food/foodorder.ashx");
                object.put("pay", orderingInfo.getShMoney());
                object.put("payType", orderingInfo.getPayType());

                // "mid" comes from data7 only when it is nonzero. A linked OrderMember found below
                // overwrites it.
                if (orderingInfo.getData7() != 0)
                {
                    object.put("mid", orderingInfo.getData7());
                }

                object.put("discount", orderingInfo.getDiscount());
                object.put("type", orderingInfo.getType());
                object.put("state", orderingInfo.getState());
                object.put("clientName", orderingInfo.getClientName());
                object.put("clientPhone", orderingInfo.getClientPhone());
                object.put("clientAddress", orderingInfo.getClientAdd());
                object.put("packMoney", orderingInfo.getData5());
                String clientTime = orderingInfo.getClientTime();
                // A client time that does not already start with "20" gets that prefix. A null
                // time is put as null, and JSONObject.put then drops the key.
                if (clientTime != null && !clientTime.startsWith("20"))
                {
                    clientTime = "20" + clientTime;
                }
                object.put("clientTime", clientTime);
                object.put("remark", orderingInfo.getRemark());
                // A member record overrides mid, the three client fields, clientTime (rebuilt from
                // its millis with a "20" prefix) and remark.
                OrderMember member = helper.getOrderMember(orderingInfo.getOrderCode());
                if (member != null)
                {
                    object.put("mid", member.getMid());
                    object.put("clientName", member.getData3());
                    object.put("clientPhone", member.getPhone());
                    object.put("clientAddress", member.getData4());
                    object.put("clientTime", "20" + OtherUtil.getYMDHM(member.getTimeMillis()));
                    object.put("remark", member.getData5());
                }

                OrderContact contact = helper.getOrderContact(orderingInfo.getOrderCode());
                // The contact is applied after the member, so for name, phone, address and time
                // the contact wins when both exist.
                if (contact != null)
                {
                    object.put("clientName", contact.getName());
                    object.put("clientPhone", contact.getTel());
                    object.put("clientAddress", contact.getAddress());
                    object.put("clientTime", contact.getTime());
                }

                object.put("pNumber", orderingInfo.getPersonCount());
                // Remark is put again from the order, so any member remark written above is
                // replaced.
                object.put("remark", orderingInfo.getRemark());
                String dateTime = orderingInfo.getDate();
                object.put("dateTime", dateTime);
                object.put("deskIds", orderingInfo.getDeskIds());

                // Used as the dish list only when operateType is 3. Otherwise it is replaced by
                // getOrderDishNoUpAndTime below.
                List<OrderDish> dishs = helper.getOrderDishNoUp(orderingInfo.getOrderCode());

                CheckOutInfo checkOutInfo = helper.getCKInfo(orderingInfo.getOrderCode());

                // Payment amounts and the "paids" array are added only when checkout info exists.
                // Each paids entry carries paid and num, plus price when the campaign is found.
                if (checkOutInfo != null)
                {
                    object.put("cashMoney", checkOutInfo.getCash());
                    object.put("cardMoney", checkOutInfo.getCard());
                    object.put("memberMoney", checkOutInfo.getBalances());
                    object.put("freeOrderMoney", checkOutInfo.getFree());
                    object.put("couponMoney", checkOutInfo.getCoupons());
                    object.put("extendMoney", checkOutInfo.getData3());

                    List<OrderCampaignInfo> orderCampaignInfos = helper.getOrderCampaign(orderingInfo.getOrderCode());
                    if (orderCampaignInfos != null && orderCampaignInfos.size() > 0)
                    {
                        JSONArray jsonArray = new JSONArray();
                        for (OrderCampaignInfo c : orderCampaignInfos)
                        {
                            List<CampaignInfo> infolist = helper.getCampaign(c.getPaId());
                            CampaignInfo campaignInfo = null;
                            if (infolist != null && infolist.size() > 0)
                            {
                                campaignInfo = infolist.get(0);
                            }
                            JSONObject job = new JSONObject();
                            if (campaignInfo != null)
                            {
                                job.put("price",campaignInfo.getDenomination());
                            }
                            job.put("paid",c.getPaId());
                            job.put("num",c.getCount());
                            jsonArray.put(job);
                        }
                        object.put("paids", jsonArray);
                        LogAndToast.i("paidss"+jsonArray.toString());
                    }
                }

                if (operateType == 3)
                {
                    // For operateType 3, a price file is also generated from the full dish list
                    // with times, while the JSON menu uses the not-uploaded list from above.
                    List<OrderDish> dishsyncprice = helper.getOrderDishAndTime(orderingInfo.getOrderCode());
                    SyncFileUtils.generateDishPriceFile(context, dishsyncprice, orderingInfo);

                }
                else
                {
                    dishs = helper.getOrderDishNoUpAndTime(orderingInfo.getOrderCode());
                }
                // Ends up as data4 of the last dish serialized. With no dishes it stays null, and
                // the "oldOrderCode" key is then dropped from the JSON.
                String oldOrderCode = null;
                for (int d = 0; d < dishs.size(); d++)
                {
                    isAddDish = true;

                    JSONObject jsonDish = new JSONObject();
                    OrderDish dish = dishs.get(d);

                    jsonDish.put("dishId", dish.getDishId());
                    jsonDish.put("tastes", dish.getTastes());
                    jsonDish.put("nums", dish.getNums());
                    jsonDish.put("state", dish.getDishStat());
                    jsonDish.put("strTui", dish.getStrTui());
                    jsonDish.put("addOrChange", dish.getAddOrChange());
                    jsonDish.put("isDiscount", dish.getIsDiscount());
                    jsonDish.put("timeMillis", dish.getData1());
                    jsonDish.put("price", dish.getTimePrice());

                    // The dish managerId comes from data3. Empty data3 uses AppContext.MANAGER_ID.
                    // A value such as "12,AA:BB" gives managerId "12" and switches mac to "AA:BB"
                    // for this order's later dishes and for the order's own "mac". A value with no
                    // comma is used whole.
                    if (OtherUtil.isNullOrEmpty(dish.getData3()))
                    {
                        jsonDish.put("managerId", AppContext.MANAGER_ID);
                    }
                    else
                    {
                        String[] data3 = dish.getData3().split(",");
                        if (data3.length > 1)
                        {
                            jsonDish.put("managerId", data3[0]);
                            mac = data3[1];
                        }
                        else
                        {
                            jsonDish.put("managerId", dish.getData3());
                        }
                    }

                    int exact = 0;
                    // "units" is 1 when setting index 10 of getMs() is 0, and 0 for any other
                    // value.
                    if (myShared.getMs()[10] == 0)
                    {
                        exact = 1;
                    }
                    else
                    {
                        exact = 0;
                    }
                    jsonDish.put("units", exact);
                    oldOrderCode = dish.getData4();

                    jsonDish.put("orderCode", orderingInfo.getOrderCode());
                    menu.put(jsonDish);

                    // A dish in state 9 moves to 10 and every other dish moves to 1 on the
                    // in-memory object. The stored change is made by updateUp, keyed by data1 (the
                    // dish's timeMillis) and the order code.
                    if (dish.getUploadState() == 9)
                    {
                        dish.setUploadState(10);
                    }
                    else
                    {
                        dish.setUploadState(1);
                    }
                    LogAndToast.i("dish ----" + jsonDish.toString());
                    helper.updateUp(dish.getData1(), orderingInfo.getOrderCode());
                }
                JSONArray jaSetMeals = new JSONArray();
                // Set-meal choices are looked up by dishId and data1 parsed as a long, so data1
                // must be numeric. All orders' choices go into one flat "groupDish" array, which
                // is present even when empty.
                for (int d = 0; d < dishs.size(); d++)
                {
                    OrderDish dish = dishs.get(d);
                    List<SetMealGroupDishCoosed> setMealGrouplist = helper.getSetMealGroupChooseDishes(dish.getDishId(), Long.parseLong(dish.getData1()));
                    if (setMealGrouplist != null)
                    {
                        for (SetMealGroupDishCoosed sgdc:setMealGrouplist)
                        {
                            JSONObject objSetMeal = new JSONObject();
                            objSetMeal.put("groupId",sgdc.getGroupId());
                            objSetMeal.put("groupdishId",sgdc.getDishId());
                            objSetMeal.put("dishId",sgdc.getSubDishId());
                            objSetMeal.put("dishName",sgdc.getDishName());
                            objSetMeal.put("dishNum",sgdc.getDishNum());
                            objSetMeal.put("dishTaste",sgdc.getDishTaste());
                            objSetMeal.put("timeMillis",sgdc.getDishTag());
                            jaSetMeals.put(objSetMeal);
                        }
                    }
                }
                object.put("groupDish",jaSetMeals);
                object.put("oc", orderingInfo.getNum());
                // For orders in state -2, advance info overrides cashMoney and memberMoney with
                // its data1 and data2.
                if (orderingInfo.getState() == -2)
                {
                    AdvanceInfo info = helper.getAdvInfo(orderingInfo.getOrderCode());
                    if (info != null)
                    {
                        object.put("cashMoney", info.getData1());
                        object.put("memberMoney", info.getData2());
                    }
                }
                object.put("mac", mac);
                object.put("consumptionTime", System.currentTimeMillis());
                object.put("oldOrderCode", oldOrderCode);
                object.put("menu", menu);
                object.put("ruleId", helper.getOrderRuleId(orderingInfo.getOrderCode()));

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // The order is marked uploaded before the write. The IOException branch below sets it
            // back to 0 if the write fails.
            orderingInfo.setUploadState(1);
            helper.updataOrder(orderingInfo);
            JSONObject obj = new JSONObject();
            // For data8 15, the kitchen gets a compact JSON of orderCode, oldOrderCode and menu as
            // "ocs". If oldOrderCode was dropped, getString throws and this broadcast is skipped.
            if (orderingInfo.getData8() == 15)
            {
                try
                {
                    obj.put("orderCode", object.getString("orderCode"));
                    obj.put("oldOrderCode", object.getString("oldOrderCode"));
                    obj.put("menu", object.getJSONArray("menu"));
                    Intent intent = new Intent();
                    intent.setAction(Constants.SEND_SOCKET_KITCHEN);
                    intent.putExtra("ocs", obj.toString());
                    intent.putExtra("orderCode", object.getString("orderCode"));
                    intent.putExtra("code", 15);
                    context.sendBroadcast(intent);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            try
            {
                LogAndToast.d("Up File:" + object);
                // For operateType 6 with isAddDish false, the method returns. The order stays
                // marked uploaded, and later orders, upQueue and postFile are not reached in this
                // pass.
                if (operateType == 6 && !isAddDish)
                {
                    return;
                }
                else
                {
                    // Each order becomes one line ending in CRLF.
                    CacheFile.saveContentToSDCard(object + "\r\n");
                }
                LogAndToast.i("保存文件---" + isUping);

            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Not written: the order and the dishes it lists stay pending for the next pass.
                orderingInfo.setUploadState(0);
                helper.updataOrder(orderingInfo);
                for (OrderDish dish : helper.getOrderDishAndTime(orderingInfo.getOrderCode()))
                {
                    for (int d = 0; d < menu.length(); d++)
                    {
                        // Dishes are matched to the order's menu entries by timeMillis against
                        // data1, so only dishes serialized in this pass are set back to pending.
                        if (menu.optJSONObject(d).optString("timeMillis").equals(dish.getData1()))
                        {
                            dish.setUploadState(0);
                            helper.upOrderDish(dish, orderingInfo.getOrderCode());
                        }
                    }
                }
            }
        }
        upQueue();
    }


    /**
     * Writes each pending queue entry as an operateType 14 line, with its fields nested under
     * "arrangings", and then starts posting files.
     */
    private void upQueue()
    {
        List<QueueInfo> list = dbHelper.getQueueListNoUp();
        JSONObject object = new JSONObject();
        for (int i = 0; i < list.size(); i++)
        {
            object = new JSONObject();
            QueueInfo info = list.get(i);
            try
            {
                object.put("operateType", 14);
                JSONObject obj = new JSONObject();
                obj.put("clientName", info.getName());
                obj.put("tel", info.getTel());
                obj.put("num", info.getNumberOfpeople());
                obj.put("ruleMark", info.getMark());
                // arrNum is the stored number plus one. For example, stored 4 is sent as 5.
                obj.put("arrNum", info.getNumber() + 1);
                obj.put("state", info.getState());
                obj.put("time", info.getTime());
                obj.put("url", "http://beta.api.example/api/food/foodorder.ashx");
                object.put("arrangings", obj);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            // data8 = 1 marks the entry uploaded before the write, and nothing sets it back if the
            // write fails.
            info.setData8(1);
            dbHelper.saveQueue(info);

            try
            {
                LogAndToast.d("Up File 14:" + object);
                CacheFile.saveContentToSDCard(object + "\r\n");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        postFile();
    }

    /**
     * Starts posting the oldest file in the upload directory unless a post is already pending.
     * Later files are reached through the callback in post, which calls this method again.
     */
    private void postFile()
    {
        if (isUping)
        {
            LogAndToast.i("哈哈哈，进不去");
            return;
        }
        isUping = true;
        // Refreshes the cached MAC from stored settings when it holds the failure text or is
        // empty, so later lines get a usable value.
        if (AppContext.mac.equals("获取mac失败") || OtherUtil.isNullOrEmpty(AppContext.mac))
        {
            AppContext.mac = new MyShared(context).getMyMac();
        }
            File files = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.evsaria.com/upload");
        File[] file = files.listFiles();
        // listFiles returns null when the path is not a readable directory. In that case, and when
        // there are no files, the flag is cleared at once.
        if (file != null)
        {
            // Sorting by last-modified time ascending puts the oldest file first. Only file[0] is
            // posted per call.
            Arrays.sort(file, new CompratorByLastModified());

            if (file.length == 0) //判断当前有没有要上传的文件
            {
                isUping = false;
                LogAndToast.i("isUping: "+isUping);
            }
            else
            {
                try
                {
                    LogAndToast.d("开始上传---" + file[0].getName() + "  文件数量：" + file.length);
                    post(file[0]);
                } catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else isUping = false;
    }

    /**
     * Uploads one file, or waits a second if too many failures have built up. Each path ends by
     * calling postFile again: the delayed runnable does this after the wait, and the response
     * handler does it after the reply.
     */
    private void post(final File file) throws FileNotFoundException
    {
        LogAndToast.i("upFailCount: " + UP_FAIL_COUNT);
        // Worked example: after six failures the count is 6. Five waiting rounds take it to 7, 8,
        // 9, 10, then 11, which resets it to 0, and the next call sends again.
        if (UP_FAIL_COUNT > 5)
        {
            UP_FAIL_COUNT++;
            if (UP_FAIL_COUNT > 10)
            {
                UP_FAIL_COUNT = 0;
        }
            // The next try waits a second without holding up the main thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isUping = false;
                    LogAndToast.i("isUping: "+isUping);
                    postFile();
                }
            }, 1000);
        }
        else
        {
            MultipartFormDataBody body = new MultipartFormDataBody();
            // If the file no longer exists nothing is sent, and isUping stays true until the timer
            // clears it.
            if (file.exists())
            {
                // The request carries the file under "file" and a string part "type" set to "2".
                body.addFilePart("file", file);
                body.addStringPart("type", "2");
                // AsyncHttp sends to Constants.synchronous and calls handleMessage with the
                // response text under "json".
                new AsyncHttp(Constants.synchronous, body){
                    @Override
                    public boolean handleMessage(Message msg)
                    {
                        LogAndToast.d(msg.getData().getString("json") + "--上传结果  " + file.getName());
                        LogAndToast.i("上传完成---");
                        try
                        {
                            JSONObject object = new JSONObject(msg.getData().getString("json"));
                            // Only code 1 deletes the file. Any other code counts a failure and
                            // leaves the file, so it is still the oldest and is tried first next
                            // time.
                            if (object.getInt("code") == 1)
                            {
                                file.delete();
                            }
                            else
                            {
                                UP_FAIL_COUNT++;
                                LogAndToast.d("上传错误：" + object.getString("msg"));
                            }
                        } catch (JSONException e)
                        {
                            UP_FAIL_COUNT++;
                            isUping = false;
                            LogAndToast.i(e.getLocalizedMessage());
                        }
                        // After every response the flag is cleared and the next file is started,
                        // so uploads chain until the directory is empty or the throttle takes
                        // over.
                        isUping = false;
                        LogAndToast.i("isUping: "+isUping);
                        postFile();
                        return super.handleMessage(msg);
                    }
                };
            }
        }
    }


    /**
     * Writes a single order's line from its code alone: header, client, member, checkout and
     * advance fields, but no menu, groupDish, paids, contact or oldOrderCode. It marks the order
     * uploaded whether or not the write succeeds. JSON errors go to the caller.
     */
    public static void createFile(Context context, String orderCode) throws JSONException
    {
        JSONObject object = new JSONObject();

        DatabaseHelper helper = new DatabaseHelper(context);
        OrderingInfo orderingInfo = helper.getOrderByCode(orderCode);

        int operateType = orderingInfo.getData8();
        int managerId = orderingInfo.getManagerId();

            object.put("price", orderingInfo.getPrice());
            object.put("orderCode", orderingInfo.getOrderCode());
        // Desk id -114 is replaced by num here, the same way as in saveOrder.
        String did = String.valueOf(orderingInfo.getDeskId());
        if (did.equals("-114"))
        {
            did = orderingInfo.getNum();
        }
        object.put("deskId", did);
            object.put("managerId", managerId);
            object.put("operateType", operateType);
            object.put("url", "http://beta.api.example/api/food/foodorder.ashx");
        object.put("pay", orderingInfo.getShMoney());
        object.put("payType", orderingInfo.getPayType());

        if (orderingInfo.getData7() != 0)
        {
            object.put("mid", orderingInfo.getData7());
        }

        object.put("discount", orderingInfo.getDiscount());
        object.put("type", orderingInfo.getType());
            object.put("state", orderingInfo.getState());
        object.put("clientName", orderingInfo.getClientName());
        object.put("clientPhone", orderingInfo.getClientPhone());
        object.put("clientAddress", orderingInfo.getClientAdd());
            String clientTime = orderingInfo.getClientTime();
            if (clientTime != null && !clientTime.startsWith("20"))
            {
                clientTime = "20" + clientTime;
            }
            object.put("clientTime", clientTime);
            object.put("remark", orderingInfo.getRemark());

            OrderMember member = helper.getOrderMember(orderingInfo.getOrderCode());
            if (member != null)
            {
                object.put("mid", member.getMid());
                object.put("clientName", member.getData3());
                object.put("clientPhone", member.getPhone());
                object.put("clientAddress", member.getData4());
                object.put("clientTime", "20" + OtherUtil.getYMDHM(member.getTimeMillis()));
                object.put("remark", member.getData5());
            }
            object.put("pNumber", orderingInfo.getPersonCount());
            String dateTime = orderingInfo.getDate();
            object.put("dateTime", dateTime);
            object.put("deskIds", orderingInfo.getDeskIds());

        CheckOutInfo checkOutInfo = helper.getCKInfo(orderingInfo.getOrderCode());

        if (checkOutInfo != null)
        {
            object.put("cashMoney", checkOutInfo.getCash());
            object.put("cardMoney", checkOutInfo.getCard());
            object.put("memberMoney", checkOutInfo.getBalances());
            object.put("freeOrderMoney", checkOutInfo.getFree());
            object.put("couponMoney", checkOutInfo.getCoupons());
            object.put("extendMoney",checkOutInfo.getData3());
        }


            object.put("oc", orderingInfo.getNum());
            if (orderingInfo.getState() == -2)
            {
                AdvanceInfo info = helper.getAdvInfo(orderingInfo.getOrderCode());
                if (info != null)
                {
                    object.put("cashMoney", info.getData1());
                    object.put("memberMoney", info.getData2());
                }
            }
            // Uses AppContext.mac as it is, without the refresh done in saveOrder and postFile.
            object.put("mac", AppContext.mac);
        object.put("consumptionTime", System.currentTimeMillis());
        object.put("ruleId",helper.getOrderRuleId(orderingInfo.getOrderCode()));
        orderingInfo.setUploadState(1);
        helper.updataOrder(orderingInfo);
        try
        {
            LogAndToast.d("新开台:" + object);
            CacheFile.saveContentToSDCard(object + "\r\n");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Orders files by last-modified time, oldest first, for postFile.
     */
    class CompratorByLastModified implements Comparator<File>
    {
        public int compare(File file1, File file2)
        {
            // Comparing the sign of the long difference avoids narrowing it to an int. For
            // example, 1000 against 3000 gives -1, so the first file sorts first.
            long diff = file1.lastModified() - file2.lastModified();
            if (diff > 0)
            {
                return 1;
            } else if (diff == 0)
            {
                return 0;
            } else
            {
                return -1;
            }
        }


        public boolean equals(Object obj)
        {
            return true;

        }

    }


    /**
     * 收到更新文件广播
     */
    public class Broad extends BroadcastReceiver
    {
        /**
         * Clears isAddDish and runs a full pass. It then stores the current time only if more than
         * 500 ms have passed since the stored one.
         */
        public void onReceive(Context context, Intent intent)
        {
            x++;
            LogAndToast.i("收到广播---");

            isAddDish = false;
            saveOrder();
            MyShared myShared = new MyShared(UploadService.this);
            long upTm = myShared.getUpTimemillis();
            long sub = System.currentTimeMillis() - upTm;
            if (sub > 500)
            {
                myShared.saveUpTimemillis(System.currentTimeMillis());
            }
        }
    }


    /**
     * Its startDownload only writes a log line.
     */
    public class ServiceBinder extends Binder
    {
        public void startDownload() throws InterruptedException
        {
            LogAndToast.i("ServiceBinder ServiceBinder");
        }
    }
    int x = 0;

}
