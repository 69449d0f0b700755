/*
 * Pulls restaurant configuration from the server and replaces the matching local database tables,
 * reporting progress through a TextView and ProgressBar. run picks one sync step by the type code.
 * Each step builds a multipart form body and creates an AsyncHttp; the overridden handleMessage
 * reads the response from the "json" entry of the message data, saves it, and posts a status
 * String to MyHandler. For a full update (type 0) isGoing is set, and each response handler starts
 * the next step, so the steps run one after another in a fixed chain from printers to order
 * numbers. Most steps replace their table only when the response "code" is 1.
 */
package com.evsaria.OrderingConsole.managerData.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.asynTaskForSyncData;
import com.evsaria.OrderingConsole.managerData.Shared.CacheFile;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.CampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.DeliveryMan;
import com.evsaria.OrderingConsole.managerData.info.DesksTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.info.ManagerInfo;
import com.evsaria.OrderingConsole.managerData.info.RuleConditionII;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroup;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishs;
import com.evsaria.OrderingConsole.managerData.info.TimeCanon;
import com.evsaria.OrderingConsole.managerData.tableRelationships.DishAndType;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable whose run starts one sync step, or the whole chain for type 0; the step methods are
 * public, so callers can also start one directly.
 */
public class OneKeyUpdata implements Runnable {

    Context context;
    MyShared myShared;
    DatabaseHelper helper;
    DBHelper dbhelper;
    TextView textView;
    ProgressBar upPD;
    MyHandler myHandler;
    /**
     * Step selector read by run, and also the index MyHandler stamps in the saved settings times
     * when a step completes.
     */
    int type;
    /**
     * True only during a one-key update; each response handler checks it to decide whether to
     * start the next step in the chain.
     */
    boolean isGoing = false;


    /**
     * Creates both database helpers, the shared-preferences wrapper and the UI handler. The
     * no-argument Handler constructor binds to the calling thread's Looper and throws if that
     * thread has none, so this must run on a Looper thread; the handler's messages touch views, so
     * that is normally the main thread.
     */
    public OneKeyUpdata(Context context, TextView tv, ProgressBar upPD, int type) {
        this.context = context;
        helper = new DatabaseHelper(context);
        dbhelper = new DBHelper(context);
        myShared = new MyShared(context);
        textView = tv;
        this.upPD = upPD;
        myHandler = new MyHandler(this);
        this.type = type;
    }

    @Override
    public void run() {
        // Reset on every run so that a later single-step run does not keep chaining after an
        // earlier one-key update set the flag.
        isGoing = false;
        switch (type) {
            case 0:     //一键更新
                isGoing = true;
                getKit();
                break;
            case 1:     //打印机
                getKit();
                break;
            case 2:     //员工
                getManager();
                break;
            case 3:     //配送员
                getDeliverymans();
                break;
            // Dish types, dishes and set meals: isGoing is false here, so the three requests are
            // started back to back and their responses can arrive in any order.
            case 4:
                getDishType();
                getDishs();
                getSetMeal();
                break;
            case 5:     //终端
                getMac();
                break;
            // getDeskType's response handler also always calls getDesks, so for this type the desk
            // list is requested both from here and from that handler.
            case 6:     //餐桌分类
                getDeskType();
                getDesks();
                break;
            case 7:     //店铺信息
                getShopInfo();
                break;
            case 8:     //营业时间
                getTimeCanon();
                break;
            case 9:     //会员折扣
                getDisCount();
                break;
            case 10:    //外卖费
                getTakeoutMoney();
                break;
            case 11:    //客户信息
                getCustomer();
                break;
            case 12:    //同步订单号
                getOrderCodeList();
                break;
            case 13:    //检测更新
                OtherUtil.checkUpdate(context, true);
                break;
            default:
                break;
        }
    }

    /**
     * First link of the one-key chain; it shows the printer status text, then requests the printer
     * list for Constants.merid and rebuilds the kit table from it.
     */
    public void getKit() {      //获取打印机
        Message msg = new Message();
        msg.obj = "正在更新打印机...";
        myHandler.sendMessage(msg);
        MultipartFormDataBody param = new MultipartFormDataBody();
        param.addStringPart("merId", Constants.merid);
        new AsyncHttp(Constants.getPrintIpList, param) {
            @Override
            public boolean handleMessage(Message msg) {
                OtherUtil.stopPD();
                LogAndToast.d("kitList: " + msg.getData().getString("json"));
                parseJson2(msg.getData().getString("json"));
                Message msg1 = new Message();
                msg1.obj = "更新完成！";
                myHandler.sendMessage(msg1);
                // In a one-key update the chain goes on to staff even if parsing failed, because
                // parseJson2 catches its own errors.
                if (isGoing) {
                    getManager();
                }
                return super.handleMessage(msg1);
            }
        };
    }

    /**
     * Rebuilds the kitchen printer table from a response shaped {code, result:[...]}, mapping each
     * server printer onto KitPrintInfo fields.
     */
    private void parseJson2(String s) {
        try {
            JSONObject js = new JSONObject(s);
            int code = js.getInt("code");
            if (code == 1) {
                // All existing printers are deleted before the loop. A JSONException part way
                // through ends the loop, keeping only the printers saved so far.
                helper.delKitAll();
                KitPrintInfo kitData = new KitPrintInfo();
                JSONArray ja = js.getJSONArray("result");
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jsonObj = ja.getJSONObject(i);
                    String port = jsonObj.getString("printerPortName");
                    int printerType = jsonObj.getInt("printerType");
                    // The port is replaced by a fixed value for printer types 0 and 2; any other
                    // type keeps printerPortName. The state check further down can still override
                    // any of these with "1".
                    if (printerType == 0) {
                        port = "0";
                    } else if (printerType == 2) {
                        port = "3";
                    }
                    // A printerModel of 2 is stored as 0 in data7; other model values are stored
                    // unchanged.
                    int is80 = jsonObj.getInt("printerModel");
                    if (is80 == 2) {
                        is80 = 0;
                    }
                    int kitId = jsonObj.getInt("kid");
                    int type = jsonObj.getInt("useType");
                    int open = jsonObj.getInt("state");
                    String cName = jsonObj.getString("name");
                    // A kid of 0 gets a negative id built from the use type, so each use type
                    // still gets a distinct id; for example useType 3 with kid 0 gives -103.
                    if (kitId == 0) {
                        kitId = -100 - type;
                    }
                    // Use types 2 and 3 get a fixed name in place of the server name; the other
                    // types keep "name".
                    switch (type) {
                        case 2:
                            cName = "传菜打印机";
                            break;
                        case 3:
                            cName = "排队打印机";
                            break;
                    }
                    KitPrintInfo ki = new KitPrintInfo();
                    // For use type 1 the header and footer are also written to SD card cache
                    // files; a failed write is only logged, and the header still goes into data4.
                    if (type == 1) {
                        String hearder = jsonObj.getString("printerCheader");
                        String footer = jsonObj.getString("printerCfooter");
                        LogAndToast.i("header:" + hearder + "\n" + footer);
                        try {
                            CacheFile.saveToSDCard("print_top_info", hearder, false);
                            CacheFile.saveToSDCard("print_bottom_info", footer, false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        ki.setData4(hearder);
                    }
                    // Use type 4 keeps only the header, in data4, and writes no cache file.
                    if (type == 4) {
                        String hearder = jsonObj.getString("printerCheader");
                        ki.setData4(hearder);
                    }
                    // A disabled printer (state 0) gets port "1" whatever its printer type mapped
                    // to.
                    if (open == 0) {
                        port = "1";
                    }
                    int printStyle = jsonObj.getInt("printFormat");
                    int printerId = jsonObj.getInt("rpId");     //获取打印机id

                    ki.setKid(kitId);
                    ki.setName(cName);
                    ki.setKitIP(port);
                    ki.setData7(is80);
                    ki.setPid(printerId);
                    ki.setData9(printStyle);
                    // data8 is set to 1 only for use type -1; for every other type it is left
                    // unset.
                    if (type == -1) {
                        ki.setData8(1);
                    }
                    helper.saveKit(ki);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Second chain step: requests staff for Constants.merid and replaces the user table, then
     * moves on to delivery staff when isGoing is set.
     */
    public void getManager() {      //获取员工
        Message msg = new Message();
        msg.obj = "正在更新员工...";
        myHandler.sendMessage(msg);
        MultipartFormDataBody param = new MultipartFormDataBody();
        param.addStringPart("merId", Constants.merid);
        new AsyncHttp(Constants.getManager, param) {
            @Override
            public boolean handleMessage(Message msg) {
                OtherUtil.stopPD();
                LogAndToast.d("getManager");
                parseManager(msg.getData().getString("json"));
                Message msg1 = new Message();
                msg1.obj = "更新完成！";
                myHandler.sendMessage(msg1);
                if (isGoing) {
                    getDeliverymans();
                }
                return super.handleMessage(msg1);
            }
        };
    }

    /**
     * Replaces all users from the result array, but only when code is 1. Any other code leaves the
     * table untouched.
     */
    private void parseManager(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            if (code == 1) {
                helper.delAllUser();
                JSONArray ja = jsonObject.getJSONArray("result");
                for (int mm = 0; mm < ja.length(); mm++) {
                    ManagerInfo info = new ManagerInfo();
                    JSONObject jo = ja.getJSONObject(mm);
                    info.setStat(jo.getInt("state"));
                    info.setRealName(jo.getString("realName"));
                    info.setManagerId(jo.getInt("managerId"));
                    info.setLoginName(jo.getString("loginName"));
                    // Upper-casing and then lower-casing leaves the stored password in lower case,
                    // so a password "AbC1" is saved as "abc1".
                    info.setLoginPass(jo.getString("loginPass").toUpperCase().toLowerCase());

                    info.setManagerRoot(jo.getInt("managerRoot"));
                    // restaurantId is read as an int and stored as its decimal string.
                    info.setRestaurantId(jo.getInt("restaurantId") + "");
                    info.setIsDel(jo.getInt("isDel"));
                    info.setData9(jo.getInt("outId"));
                    helper.saveManager(info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Third chain step: fetches delivery staff and replaces the deliveryman table, then continues
     * to the dish catalog.
     */
    private void getDeliverymans() {        //获取配送员
        Message msg = new Message();
        msg.obj = "正在更新配送员...";
        myHandler.sendMessage(msg);
        MultipartFormDataBody param = new MultipartFormDataBody();
        param.addStringPart("", "");
        new AsyncHttp(Constants.getDeliverymans, param) {
            @Override
            public boolean handleMessage(Message msg) {
                OtherUtil.stopPD();
                parseDeliverymans(msg.getData().getString("json"));
                Message msg1 = new Message();
                msg1.obj = "更新完成！";
                myHandler.sendMessage(msg1);
                if (isGoing) {
                    getDishType();
                }
                return super.handleMessage(msg1);
            }
        };
    }

    /**
     * Replaces every deliveryman row with the id, name and tel of each result entry when code is
     * 1.
     */
    private void parseDeliverymans(String json) {
        LogAndToast.d("parseDeliverymans  " + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            if (code == 1) {
                helper.deleteAllDeliveryman();
                JSONArray ja = jsonObject.getJSONArray("result");
                for (int mm = 0; mm < ja.length(); mm++) {
                    DeliveryMan info = new DeliveryMan();
                    JSONObject jo = ja.getJSONObject(mm);
                    info.setDid(jo.getInt("id"));
                    info.setName(jo.getString("name"));
                    info.setTel(jo.getString("tel"));
                    helper.saveDeliveryman(info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the menu catalog. When code is 1 it clears dish types and dish-type links, then
     * hands the raw JSON to asynTaskForSyncData with PARSE_TYPE_DISH_IN_TYPE; that task gets
     * myHandler, so it can also post to the status view.
     */
    public void getDishType() {     //获取菜谱
        Message msg = new Message();
        msg.obj = "正在更新菜品...";
        myHandler.sendMessage(msg);
        MultipartFormDataBody param = new MultipartFormDataBody();
        param.addStringPart("merId", Constants.merid);
        new AsyncHttp(Constants.getmenucatalog, param) {
            @Override
            public boolean handleMessage(Message msg) {
                String jsonStr = msg.getData().getString("json");
                LogAndToast.d("getDishType" + jsonStr);
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    // Returning false here ends the one-key chain at this step, because the
                    // isGoing check below is skipped; a JSONException, by contrast, still lets the
                    // chain continue.
                    if (json.getInt("code") != 1) {
                        return false;
                    }
                    helper.deleteAll(DishTypeInfo.class);
                    helper.deleteAll(DishAndType.class);

                    // Looper.prepare throws if the thread already has a Looper, so it is called
                    // only when this thread has none yet.
                    Looper looper = Looper.myLooper();
                    if (null == looper) {
                        Looper.prepare();
                    }
                    new asynTaskForSyncData(jsonStr, context, myHandler, asynTaskForSyncData.PARSE_TYPE_DISH_IN_TYPE).execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The next request starts as soon as the parse task is launched, without waiting
                // for it to finish.
                if (isGoing) {
                    getDishs();
                }
                return super.handleMessage(msg);
            }
        };
    }

    /**
     * Fetches the dish list. When code is 1 it deletes all DishInfo rows and parses in the
     * background with PARSE_TYPE_DISH; a non-1 code returns false and stops the one-key chain, as
     * in getDishType.
     */
    public void getDishs() {        //获取菜品
        MultipartFormDataBody param = new MultipartFormDataBody();
        param.addStringPart("type", "3");
        new AsyncHttp(Constants.getmenu2, param) {
            @Override
            public boolean handleMessage(Message msg) {
                String jsonStr = msg.getData().getString("json");
                LogAndToast.d("getDishs" + jsonStr);
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    if (json.getInt("code") != 1) {
                        return false;
                    }
                    helper.deleteAll(DishInfo.class);

                    Looper looper = Looper.myLooper();
                    if (null == looper) {
                        Looper.prepare();
                    }
                    new asynTaskForSyncData(jsonStr, context, myHandler, asynTaskForSyncData.PARSE_TYPE_DISH).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isGoing) {
                    getSetMeal();
                }
                return super.handleMessage(msg);
            }
        };
    }

    /**
     * Fetches set meals, clears the set-meal tables and parses them in the background with
     * PARSE_TYPE_COMBO when code is 1.
     */
    public void getSetMeal() {
        MultipartFormDataBody param = new MultipartFormDataBody();
        param.addStringPart("", "");
        new AsyncHttp(Constants.getSetMeal, param) {
            @Override
            public boolean handleMessage(Message msg) {
                String jsonStr = msg.getData().getString("json");
                OtherUtil.stopPD();
                LogAndToast.d("getSetMeal" + jsonStr);
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    boolean result = json.getInt("code") == 1;
                    if (result) {
                        helper.deleteSetMeals();
                        Looper looper = Looper.myLooper();
                        if (null == looper) {
                            Looper.prepare();
                        }
                        new asynTaskForSyncData(jsonStr, context, myHandler, asynTaskForSyncData.PARSE_TYPE_COMBO).execute();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The chain continues to terminals whatever code the set-meal request returned,
                // unlike the two dish steps before it.
                if (isGoing) {
                    getMac();
                }
                return super.handleMessage(msg);
            }
        };
    }

    /**
     * Parses set meals in place, without a background task: each result entry becomes a
     * SetMealGroup, and each of its gdish entries becomes a SetMealGroupDishs row keyed by that
     * entry's groupId.
     */
    public void parseSetMeals(String js) {
        try {
            JSONObject json = new JSONObject(js);
            if (json.getInt("code") == 1) {
                // Groups and group dishes are cleared together, before any are saved, so a
                // JSONException part way leaves only the groups parsed so far.
                helper.deleteSetMeals();
                JSONArray jar = json.getJSONArray("result");
                for (int i = 0; i < jar.length(); i++) {
                    SetMealGroup sg = new SetMealGroup();
                    JSONObject job = jar.getJSONObject(i);
                    sg.setGroupId(job.getLong("groupId"));
                    sg.setGroupName(job.getString("groupName"));
                    sg.setDishId(job.getLong("dishId"));
                    sg.setSelectedNum(job.getInt("selectedNum"));
                    sg.setContainNum(job.getInt("containNum"));
                    helper.saveSetMealGroup(sg);

                    JSONArray gdish = job.getJSONArray("gdish");
                    for (int j = 0; j < gdish.length(); j++) {
                        SetMealGroupDishs sgd = new SetMealGroupDishs();
                        JSONObject job2 = gdish.getJSONObject(j);
                        sgd.setGroupId(job2.getLong("groupId"));
                        sgd.setSubDishId(job2.getLong("dishId"));
                        sgd.setDishName(job2.getString("dishName"));
                        sgd.setDishNum(job2.getInt("dishNum"));
                        sgd.setDishTaste(job2.getString("dishtaste"));
                        sgd.setUnitName(job2.getString("unitName"));
                        helper.saveSetMealGroupDishes(sgd);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the terminal list for AppContext.MANAGER_ID and hands the raw response to
     * helper.saveMac unparsed, then moves on to desk types.
     */
    public void getMac() {      //获取平板
        Message msg = new Message();
        msg.obj = "正在更新终端...";
        myHandler.sendMessage(msg);
        MultipartFormDataBody action = new MultipartFormDataBody();
        action.addStringPart("managerId", AppContext.MANAGER_ID + "");
        new AsyncHttp(Constants.terminallist, action) {
            @Override
            public boolean handleMessage(Message msg) {
                OtherUtil.stopPD();
                // The whole JSON string is stored; checking the code and parsing are left to
                // saveMac.
                helper.saveMac(msg.getData().getString("json"));
                Message msg1 = new Message();
                msg1.obj = "更新完成！";
                myHandler.sendMessage(msg1);
                if (isGoing) {
                    getDeskType();
                }
                return super.handleMessage(msg1);
            }
        };
    }

    /**
     * Fetches desk categories and replaces them through dbhelper. Its handler always requests the
     * desks next, whether or not isGoing is set.
     */
    public void getDeskType() {     //获取餐桌分类
        Message msg = new Message();
        msg.obj = "正在更新桌子...";
        myHandler.sendMessage(msg);

        MultipartFormDataBody param = new MultipartFormDataBody();
        param.addStringPart("", "");
        new AsyncHttp(Constants.GET_DESK_TYPE_LIST, param) {
            @Override
            public boolean handleMessage(Message msg) {
                OtherUtil.stopPD();
                LogAndToast.d("getManager: " + msg.getData().getString("json"));
                parseDeskType(msg.getData().getString("json"));
                // Called unconditionally, so the one-key chain passes through getDesks, which
                // performs the isGoing check.
                getDesks();
                return super.handleMessage(msg);
            }
        };
    }

    /**
     * Desk types come from the "listp" array, not "result", and are replaced only when code is 1.
     */
    private void parseDeskType(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            if (code == 1) {
                dbhelper.delAllDeskType();
                JSONArray ja = jsonObject.getJSONArray("listp");
                for (int mm = 0; mm < ja.length(); mm++) {
                    DesksTypeInfo info = new DesksTypeInfo();
                    JSONObject jo = ja.getJSONObject(mm);
                    info.setRruleId(jo.getInt("rruleId"));
                    info.setNames(jo.getString("names"));
                    info.setNum(jo.getInt("num"));
                    info.setRuleMark(jo.getString("ruleMark"));
                    dbhelper.saveDeskType(info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches desks and passes the raw JSON to helper.saveDesks. It is also the step that
     * continues the one-key chain to shop info.
     */
    public void getDesks() {        //获取餐桌
        MultipartFormDataBody param = new MultipartFormDataBody();
        param.addStringPart("", "");
        new AsyncHttp(Constants.getdesks, param) {
            @Override
            public boolean handleMessage(Message msg) {
                OtherUtil.stopPD();
                helper.saveDesks(msg.getData().getString("json"));
                Message msg1 = new Message();
                msg1.obj = "更新完成！";
                myHandler.sendMessage(msg1);
                if (isGoing) {
                    getShopInfo();
                }
                return super.handleMessage(msg1);
            }
        };
    }

    /**
     * Fetches restaurant info, stores the raw JSON through saveShopInfo and continues to booking
     * time rules.
     */
    public void getShopInfo() {     //获取店铺信息
        Message msg = new Message();
        msg.obj = "正在更新店铺信息...";
        myHandler.sendMessage(msg);
        MultipartFormDataBody param = new MultipartFormDataBody();
        param.addStringPart("", "");
        new AsyncHttp(Constants.getrestaurantinfo, param) {
            @Override
            public boolean handleMessage(Message msg) {
                OtherUtil.stopPD();
                helper.saveShopInfo(msg.getData().getString("json"));
                Message msg1 = new Message();
                msg1.obj = "更新完成！";
                myHandler.sendMessage(msg1);
                if (isGoing) {
                    getTimeCanon();
                }
                return super.handleMessage(msg1);
            }
        };
    }

    /**
     * 1-based page index for the member download. It is shared across the recursive getCustomer
     * calls and reset only when the server replies with code 2.
     */
    int page = 1;

    /**
     * Downloads members in pages of 500: each code-1 reply is parsed in the background and the
     * next page is requested at once; a code-2 reply ends the loop.
     */
    public void getCustomer() {     //获取客户信息
        Message msg = new Message();
        msg.obj = "正在更新会员信息...";
        myHandler.sendMessage(msg);
        MultipartFormDataBody param = new MultipartFormDataBody();
        param.addStringPart("managerId", "" + AppContext.MANAGER_ID);
        param.addStringPart("pageIndex", "" + page);
        param.addStringPart("pageSize", "500");
        new AsyncHttp(Constants.GET_MEMBER_LIST_URL2, param) {
            @Override
            public boolean handleMessage(Message msg) {
                String jsonStr = msg.getData().getString("json");
                LogAndToast.d("GET_MEMBER_LIST:" + jsonStr);
                LogAndToast.d(" thread " + Thread.currentThread());
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    int state = jsonObject.getInt("code");
                    if (state == 1) {       //有客户信息返回时
                        // The customer table is cleared only on the first page, so later pages add
                        // to the rows from earlier ones.
                        if (page == 1) {
                            dbhelper.delAllCustomer();
                        }
                        Looper looper = Looper.myLooper();
                        if (null == looper) {
                            Looper.prepare();
                        }
                        // Each page's parse task runs on its own while the next page request
                        // starts, so several page parses can overlap.
                        new asynTaskForSyncData(jsonStr, context, myHandler, asynTaskForSyncData.PARSE_TYPE_MEMBER).execute();
                        page++;
                        // For example, after page 1 returns code 1, page becomes 2 and the same
                        // method asks for rows 501–1000. This repeats until a code other than 1
                        // arrives.
                        getCustomer();  //递归用以获得全部数据
                    } else if (state == 2) {    //导入结束后执行的动作

                        // Reset so the next member sync starts again from the first page. Any code
                        // other than 1 or 2 leaves page as it is and sends no completion text.
                        page = 1;
                        msg = new Message();
                        msg.obj = "更新完成！";
                        myHandler.sendMessage(msg);
                        if (isGoing) {
                            getOrderCodeList();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return super.handleMessage(msg);
            }
        };
    }

    /**
     * Fetches the booking time rules for Constants.merid, rebuilds them through jsonTime and
     * continues to member discounts.
     */
    public void getTimeCanon() {     //营业时间
        Message msg = new Message();
        msg.obj = "正在更新预定时间规则...";
        myHandler.sendMessage(msg);
        MultipartFormDataBody param = new MultipartFormDataBody();
        param.addStringPart("merId", Constants.merid);
        new AsyncHttp(Constants.timeCanon, param) {
            @Override
            public boolean handleMessage(Message msg) {
                OtherUtil.stopPD();
                LogAndToast.d("getTimeCanon: " + msg.getData().getString("json"));
                jsonTime(msg.getData().getString("json"));
                Message msg1 = new Message();
                msg1.obj = "更新完成！";
                myHandler.sendMessage(msg1);
                if (isGoing) {
                    getDisCount();
                }
                return super.handleMessage(msg1);
            }
        };
    }

    /**
     * Replaces the TimeCanon rows when code is 1. The isBookType field picks between one top-level
     * window and a list of windows.
     */
    private void jsonTime(String str) {
        try {
            JSONObject jsonObject = new JSONObject(str);
            int code = jsonObject.getInt("code");
            if (code == 1) {
                helper.deleteTimeCanon();
                int type = jsonObject.getInt("isBookType");
                TimeCanon tc = new TimeCanon();
                // Type 0 saves a single rule from bookStartTime and bookEndTime.
                if (type == 0) {
                    int start = jsonObject.getInt("bookStartTime");
                    int stop = jsonObject.getInt("bookEndTime");
                    tc.setType(0);
                    tc.setStart(start);
                    tc.setStop(stop);
                    helper.saveTimeCanon(tc);
                } else {
                    // Any other type saves one type-1 rule per result entry, reusing the same
                    // TimeCanon object for each save.
                    JSONArray ja = jsonObject.getJSONArray("result");
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        int start = jo.getInt("startTime");
                        int stop = jo.getInt("endTime");
                        tc.setType(1);
                        tc.setStart(start);
                        tc.setStop(stop);
                        helper.saveTimeCanon(tc);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches member discount levels and stores the raw JSON. Its handler then always goes on to
     * the rule conditions, and the isGoing check is made further down, in getVerifyCodePaids.
     */
    public void getDisCount() {     //会员打折信息
        Message msg = new Message();
        msg.obj = "正在更新折扣信息...";
        myHandler.sendMessage(msg);
        MultipartFormDataBody param = new MultipartFormDataBody();
        param.addStringPart("managerId", "" + AppContext.MANAGER_ID);
        new AsyncHttp(Constants.getLevel, param) {
            @Override
            public boolean handleMessage(Message msg) {
                OtherUtil.stopPD();
                helper.saveDiscount(msg.getData().getString("json"));
                // Runs for single-step type 9 as well, so updating discounts also refreshes the
                // rule conditions and campaigns.
                ruleCondition();
                return super.handleMessage(msg);
            }
        };
    }

    /**
     * Replaces all RuleConditionII rows with the result array, then fetches campaigns.
     */
    public void ruleCondition() {
        MultipartFormDataBody param = new MultipartFormDataBody();
        param.addStringPart("", "");
        new AsyncHttp(Constants.ruleCondition, param) {
            @Override
            public boolean handleMessage(Message msg) {
                LogAndToast.d("ruleCondition:" + msg.getData().getString("json"));

                try {
                    JSONObject json = new JSONObject(msg.getData().getString("json"));

                    // "code" is not checked here. If result is missing, getJSONArray throws before
                    // the delete, so the existing rules are kept and the campaign request is not
                    // made.
                    List<RuleConditionII> list = JsonUtil.getListByJsonString(json.getJSONArray("result").toString(), RuleConditionII.class);
                    helper.delRule();
                    for (int i = 0; i < list.size(); i++)
                        helper.saveRule(list.get(i));
                    // Empty verify and order codes with type 3 make up the request that lists all
                    // campaigns in this flow.
                    getVerifyCodePaids("", "", 3);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return super.handleMessage(msg);
            }
        };
    }

    /**
     * Fetches campaign data for the given verify code, order code and type, and replaces the
     * campaign table when code is 1. Its handler posts the completion text and, during a one-key
     * update, continues to takeout fees.
     */
    public void getVerifyCodePaids(String verifyCode, String orderCode, int type) {     //获取活动信息

        MultipartFormDataBody body = new MultipartFormDataBody();
        body.addStringPart("verifyCode", verifyCode);
        body.addStringPart("orderCode", orderCode);
        body.addStringPart("type", type + "");
        new AsyncHttp(Constants.GetVerifyCodePaids, body) {
            @Override
            public boolean handleMessage(Message msg) {
                LogAndToast.d("GetVerifyCodePaids:" + msg.getData().getString("json"));
                try {
                    JSONObject json = new JSONObject(msg.getData().getString("json"));
                    if (json.getInt("code") == 1) {
                        helper.delCampaign();
                        List<CampaignInfo> list = JsonUtil.getListByJsonString(json.getJSONArray("result").toString(), CampaignInfo.class);
                        for (int i = 0; i < list.size(); i++)
                            helper.saveCampaign(list.get(i));
                    }
                    // Completion is reported even when code is not 1; only a JSONException skips
                    // it.
                    msg = new Message();
                    msg.obj = "更新完成！";
                    myHandler.sendMessage(msg);
                    if (isGoing) {
                        getTakeoutMoney();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return super.handleMessage(msg);
            }
        };
    }

    /**
     * Fetches takeout fees for the manager and stores the raw JSON. Its handler always then
     * fetches the takeout time info, so single-step type 10 covers both.
     */
    public void getTakeoutMoney() {     //外卖费
        Message msg = new Message();
        msg.obj = "正在更新外卖费...";
        myHandler.sendMessage(msg);
        MultipartFormDataBody param = new MultipartFormDataBody();
        param.addStringPart("managerId", "" + AppContext.MANAGER_ID);
        new AsyncHttp(Constants.GetPackMoneyList, param) {
            @Override
            public boolean handleMessage(Message msg) {
                OtherUtil.stopPD();
                helper.saveTakeoutMoney(msg.getData().getString("json"));
                GetOutTimeInfo();
                return super.handleMessage(msg);
            }
        };
    }

    /**
     * Fetches takeout time info for AppContext.shopId and stores the raw JSON. During a one-key
     * update it then starts the paged member download.
     */
    public void GetOutTimeInfo() {
        MultipartFormDataBody params = new MultipartFormDataBody();
        params.addStringPart("restaurantId", AppContext.shopId + "");
        new AsyncHttp(Constants.GetOutTimeInfo, params) {
            @Override
            public boolean handleMessage(Message msg) {
                LogAndToast.d("GetOutTimeInfo:" + AppContext.shopId + "\n" + msg.getData().getString("json"));
                helper.saveOutTime(msg.getData().getString("json"));
                Message msg1 = new Message();
                msg1.obj = "更新完成！";
                myHandler.sendMessage(msg1);
                if (isGoing) {
                    getCustomer();
                }
                return super.handleMessage(msg1);
            }
        };
    }


    /**
     * Last link of the one-key chain: fetches the order list and passes each "olist" entry to
     * GetData.parseOrder, then reports completion.
     */
    public void getOrderCodeList() {        //同步订单号
        LogAndToast.d("getOrderCodeList:---");
        Message msg = new Message();
        msg.obj = "正在同步订单...";
        myHandler.sendMessage(msg);
        MultipartFormDataBody param = new MultipartFormDataBody();
        param.addStringPart("", "");
        new AsyncHttp(Constants.getOrderCodeList, param) {
            @Override
            public boolean handleMessage(Message msg) {
                LogAndToast.d("getOrderCodeList:" + msg.getData().getString("json"));
                try {
                    // Prepared without first checking for a Looper. When the thread already has
                    // one, Looper.prepare throws a RuntimeException, which is caught and only
                    // logged.
                    Looper.prepare();
                } catch (RuntimeException e) {
                    LogAndToast.i("ERR " + e.getLocalizedMessage());
                }
                try {
                    JSONObject json = new JSONObject(msg.getData().getString("json"));
                    // Orders are parsed one by one in this handler; a JSONException on one entry
                    // skips the rest and also the completion message.
                    if (json.getInt("code") == 1) {
                        JSONArray ja = json.getJSONArray("olist");
                        GetData data = new GetData(context);
                        for (int i = 0; i < ja.length(); i++) {
                            LogAndToast.i("GetOrder: " + ja.getJSONObject(i).toString());
                            data.parseOrder(ja.getJSONObject(i).toString(), 0, 8);
                        }
                    }

                    msg = new Message();
                    msg.obj = "更新完成！";
                    myHandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return super.handleMessage(msg);
            }
        };
    }

    /**
     * Runs on the Looper it was created with and turns each status String into UI changes: it
     * shows the bar while a step is running and hides it and saves timestamps when a step
     * completes.
     */
    class MyHandler extends Handler {
        WeakReference<OneKeyUpdata> mActivity;

        MyHandler(OneKeyUpdata activity) {
            mActivity = new WeakReference<OneKeyUpdata>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (OneKeyUpdata.this != null) {
                // Without a TextView nothing happens: the progress bar is not touched and no
                // timestamps are saved.
                if (textView != null) {
                    long[] times = myShared.getSettingTime();
                    // Only the exact completion text hides the bar; every other String, such as a
                    // "正在…" step message, shows it.
                    if (((String) msg.obj).equals("更新完成！")) {
                        upPD.setVisibility(View.GONE);
                        // During a one-key update every step's completion stamps entries 0–12.
                        // Since each step posts its own completion, those times are rewritten
                        // after every finished step, and the bar is hidden until the next step's
                        // status text shows it again.
                        if (OneKeyUpdata.this.type == 0) {
                            for (int i = 0; i < 13; i++) {
                                times[i] = System.currentTimeMillis();
                            }
                        }
                        // For a single step the entry at its type is stamped; for example,
                        // finishing type 8 sets times[8] to the current time and saves the whole
                        // array.
                        times[OneKeyUpdata.this.type] = System.currentTimeMillis();
                        myShared.saveSettingTime(times);
                    } else {
                        upPD.setVisibility(View.VISIBLE);
                    }

                    // The status text is shown for every message that gets past the TextView
                    // check, including intermediate step messages.
                    textView.setText((String) msg.obj);
                }
            }
        }
    }
}
