/*
 * Keeps the console's local SQLite data in one afinal FinalDb handle. It turns server JSON replies
 * into rows and gives the rest of the app lookups and updates for orders, ordered dishes, desks,
 * printers, menus, members and payments. Sync methods such as saveDishType(String) or saveDesks
 * check that code is 1, empty the whole table, then insert each result item. Order methods mostly
 * find a row by orderCode and then update or save it. The handle is static, so the constructor
 * must run before any other method, and shop and terminal settings reach MyShared as a side
 * effect.
 */
package com.evsaria.OrderingConsole.managerData.database_helper;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Message;
import android.util.Log;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OrderUtil;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.managerData.Shared.CacheFile;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.CampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.CheckCashForTwoD;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.ConfigItem;
import com.evsaria.OrderingConsole.managerData.info.DeliveryMan;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.DesksTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.DiscountInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTasteInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTimer;
import com.evsaria.OrderingConsole.managerData.info.DishTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.ExtendInfo;
import com.evsaria.OrderingConsole.managerData.info.GiveDish;
import com.evsaria.OrderingConsole.managerData.info.JPushInfo;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.info.MacInfo;
import com.evsaria.OrderingConsole.managerData.info.ManagerInfo;
import com.evsaria.OrderingConsole.managerData.info.MemberInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderCampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderContact;
import com.evsaria.OrderingConsole.managerData.info.OrderDeliveries;
import com.evsaria.OrderingConsole.managerData.info.OrderDesk;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderRuleII;
import com.evsaria.OrderingConsole.managerData.info.OrderStaff;
import com.evsaria.OrderingConsole.managerData.info.OrderTimer;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfoII;
import com.evsaria.OrderingConsole.managerData.info.PrintInfoIII;
import com.evsaria.OrderingConsole.managerData.info.RuleConditionII;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroup;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishCoosed;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishs;
import com.evsaria.OrderingConsole.managerData.info.ShopInfo;
import com.evsaria.OrderingConsole.managerData.info.TakeoutMoney;
import com.evsaria.OrderingConsole.managerData.info.TakeoutTimeInfo;
import com.evsaria.OrderingConsole.managerData.info.TimeCanon;
import com.evsaria.OrderingConsole.managerData.tableRelationships.DishAndTaste;
import com.evsaria.OrderingConsole.managerData.tableRelationships.DishAndType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.db.sqlite.SqlBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the FinalDb update listener, so onUpgrade below runs the schema steps when
 * the stored database version is lower than the one passed at creation.
 */
public class DatabaseHelper implements FinalDb.DbUpdateListener {
    /**
     * Static: each new DatabaseHelper replaces it. Every instance, and the cleanup thread started
     * by del15DayData, then works on the handle created last.
     */
    static FinalDb db;//afinal数据库框架对象
    /**
     * Preference store built together with this helper. The sync methods write shop, terminal and
     * member-check settings into it.
     */
    MyShared myShared;
    private String myDH;
    Context context;

    /**
     * 构造方法
     *
     * @param context context
     */
    public DatabaseHelper(Context context) {
        // Version 1001 must equal the highest step handled in onUpgrade. Raising it without a
        // matching case there still marks the database as upgraded but adds no columns.
        db = FinalDb.create(context, "Ordering", true, 1001, this);
        // MyShared receives this helper as well as the context, and myDH takes the value MyShared
        // holds at construction time.
        myShared = new MyShared(context, this);
        myDH = myShared.getDH();
        this.context = context;
    }

    /**
     * 保存用户 对比后走保存或者更新
     */
    public void saveManager(ManagerInfo info) {
        // Upsert keyed by loginName: if a row with the same login exists, updateUser rewrites it,
        // otherwise a new row is inserted. DatabaseUtils.sqlEscapeString wraps the login in single
        // quotes and doubles any quote inside it.
        List<ManagerInfo> list = db
                .findAllByWhere(ManagerInfo.class, "loginName = "
                        + DatabaseUtils.sqlEscapeString(String.valueOf(info.getLoginName())));
        if (list.size() > 0) {
            updateUser(info);
        } else {
            db.save(info);
        }
    }

    public List<ManagerInfo> getUserList() {
        // Only staff whose isDel flag is 0. deleteUser sets the flag to 1 instead of removing the
        // row, so flagged staff stay in the table but drop out here.
        List<ManagerInfo> list = db.findAllByWhere(ManagerInfo.class,
                "isDel==0");
        return list;
    }

    public List<ManagerInfo> getUserList(String staffId) {
        // Substring search: staffId is wrapped as %staffId% before escaping, so "12" matches
        // logins "a12" and "123". Soft-deleted staff are left out as in the overload above.
        List<ManagerInfo> list = db.findAllByWhere(ManagerInfo.class,
                "isDel==0 and loginName like " + DatabaseUtils.sqlEscapeString("%" + staffId + "%"));
        return list;
    }

    /**
     * @param mangerinfo 更新员工信息
     */
    public void updateUser(ManagerInfo mangerinfo) {
        // Every row sharing this loginName receives the object's field values.
        db.update(mangerinfo, "loginName=" + DatabaseUtils.sqlEscapeString(String.valueOf(mangerinfo.getLoginName())));
    }

    /**
     * @param loginName 删除员工标记为 1删除
     */
    public void deleteUser(String loginName) {
        // Soft delete: a fresh ManagerInfo with only isDel set to 1 is the update source, keyed by
        // login, so the row is kept and getUserList no longer returns it.
        ManagerInfo mangerinfo = new ManagerInfo();
        mangerinfo.setIsDel(1);
        db.update(mangerinfo, "loginName = " + DatabaseUtils.sqlEscapeString(String.valueOf(loginName)));
    }

    public void delAllUser() {
        // Hard delete of all staff rows, soft-deleted ones included.
        db.deleteAll(ManagerInfo.class);
    }

    /**
     * @return int 返回用户表的大小进行是否有该用户判断
     */
    public int getUserListSize() {
        // Counts every row, soft-deleted staff included, so a table holding only deleted staff
        // still gives a size above zero.
        List<ManagerInfo> list = db.findAll(ManagerInfo.class);
        list.size();
        return list.size();

    }

    /**
     * @param name 用户名
     * @param psd  密码
     * @param root 判断是否需要根据角色判断权限
     * @return 返回用户信 若用户名和密码不对接或者角色不对接 返回NULL
     */
    public List<ManagerInfo> getManager(String name, String psd, int... root) {
        // Three outcomes. With psd null it returns every row for the login, which may be an empty
        // list. With a password it also matches loginPass and, when a role is passed, managerRoot
        // equal to the first vararg, and returns null instead of an empty list when nothing
        // matches. Example: getManager("a", "p", 2) appends " and managerRoot=2"; further role
        // values are ignored.
        List<ManagerInfo> list;
        if (psd == null) {
            list = db.findAllByWhere(ManagerInfo.class,
                    "loginName=" + DatabaseUtils.sqlEscapeString(String.valueOf(name)));
        } else {

            String strWhere = "loginName=" + DatabaseUtils.sqlEscapeString(String.valueOf(name))
                    + " AND loginPass=" + DatabaseUtils.sqlEscapeString(psd);
            if (root != null && root.length > 0) {
                strWhere += ("  and managerRoot=" + root[0]);
            }
            list = db.findAllByWhere(ManagerInfo.class, strWhere);
            if (list.size() > 0) {
                return list;
            } else {
                return null;
            }
        }

        return list;
    }

    public ManagerInfo findManager(long managerId) {
        // Returns the first row with this managerId, or null.
        List<ManagerInfo> list = db.findAllByWhere(ManagerInfo.class, "managerId="+managerId);
        if(list.size()>0){
            return list.get(0);
        }else{
            return null;
        }
    }
    public List<ManagerInfo> findManager(String key) {
        // One escaped %key% pattern is tested against both realName and loginName, so a match in
        // either column is enough. An empty result becomes null, not an empty list.
        String pattern = DatabaseUtils.sqlEscapeString("%" + key + "%");
        List<ManagerInfo> list = db.findAllByWhere(ManagerInfo.class, "realName like " + pattern + " or loginName like " + pattern);
        if(list.size()>0){
            return list;
        }else{
            return null;
        }
    }

    public void saveDishType(DishTypeInfo info) {
        // After the insert the row is found again by typeName and its typeId is set to its
        // generated id, so locally created types use one number in both columns. With duplicate
        // names the first matching row is the one updated.
        db.save(info);
        DishTypeInfo dti = db.findAllByWhere(DishTypeInfo.class, "typeName='" + info.getTypeName() + "'").get(0);
        dti.setTypeId(dti.getId());
        db.update(dti, "id="+dti.getId());
    }

    public void updateDishType(DishTypeInfo info) {
        // Updates by the local primary key id.
        db.update(info, "id=" + info.getId());
    }

    public void saveDishType(String json) {
        LogAndToast.d("getDishType:" + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Any code other than 1 leaves both the type table and the link table untouched.
            if (jsonObject.getInt("code") == 1) {
                // Full refresh: the type table is emptied and refilled from result, with cid
                // parsed as typeId and cname as the name.
                db.deleteAll(DishTypeInfo.class);
                JSONArray jsonArray = jsonObject.getJSONArray("result");
                for (int i = 0, c = jsonArray.length(); i < c; i++) {
                    DishTypeInfo info = new DishTypeInfo();
                    JSONObject object = jsonArray.getJSONObject(i);
                    // cid arrives as text and is parsed, so a non-numeric value throws
                    // NumberFormatException, which the JSONException handler below does not catch.
                    int typeId = Integer.parseInt(object.getString("cid"));
                    info.setTypeId(typeId);
                    info.setTypeName(object.getString("cname"));
                    db.save(info);
                }
                JSONArray array = jsonObject.getJSONArray("dishIndishClass");
                // DishAndType maps dishes to types. getDishList(int) selects dishes through it, so
                // it is rebuilt here together with the types from the dishIndishClass array.
                db.deleteAll(DishAndType.class);
                for (int i = 0; i < array.length(); i++) {
                    DishAndType typeInfo = new DishAndType();
                    JSONObject object = array.getJSONObject(i);
                    typeInfo.setTypeId(object.getInt("dishCId"));
                    typeInfo.setDishId(object.getInt("dishId"));
                    db.save(typeInfo);
                }

                // The refresh flag is raised only after both tables were rebuilt; saveDesks raises
                // the same flag.
                AppContext.isRefresh = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<DishTypeInfo> getDishType() {
        LogAndToast.i("--  --  2222");
        // Ordered by the local id column. An empty table yields null instead of an empty list, so
        // callers must check for null.
        List<DishTypeInfo> list = db.findAll(DishTypeInfo.class, "id");
        if (list.size() > 0) {
            LogAndToast.i("--  --  33333" + list.size());
        } else {
            list = null;
        }
        return list;

    }

    // 清除沽清标记
    public boolean clearAllDishReckon() {
        // Writes -1 into amount for every dish. saveDish(String) stores the same -1 when the
        // server sends an empty amount.
        String sql = "update DishInfo set amount=-1";
        exSql(sql);
        return true;
    }

    // 设置沽清标记
    public boolean setDishReckon(List<DishInfo> dishInfos) {

        // Each dish is written through updateDish, which matches on dishId, so every item needs
        // the dishId of a stored dish. The method always returns true.
        for (DishInfo df : dishInfos) {
            updateDish(df);
        }
        return true;
    }

    public DishTypeInfo getDishType(int typeId) {
        // First type whose server typeId matches, or null when none does.
        List<DishTypeInfo> dishTypeInfos = db.findAllByWhere(DishTypeInfo.class, "typeId=" + typeId);
        if (dishTypeInfos != null && dishTypeInfos.size() > 0) {
            return dishTypeInfos.get(0);
        }
        return null;
    }

    /**
     * 删除菜的类型表
     *
     * @param id 唯一标识
     */
    public void delDishType(int id) {
        // Deletes by the local primary key, not by typeId.
        db.deleteById(DishTypeInfo.class, id);
    }

    public void saveDishTaste(DishTasteInfo info) {
        db.save(info);
    }

    public void updateDishTaste(DishTasteInfo info) {
        db.update(info, "id=" + info.getId());
    }

    public List<DishTasteInfo> getDishTaste() {
        // An empty taste table yields null, not an empty list.
        List<DishTasteInfo> list = db.findAll(DishTasteInfo.class);

        if (list.size() > 0) {
        } else {
            list = null;
        }

        return list;
    }

    /**
     * 删除菜的口味表
     *
     * @param id 唯一标识
     */
    public void delDishTaste(int id) {
        // Deletes by the local primary key id.
        db.deleteById(DishTasteInfo.class, id);
    }

    /**
     * 保存店的信息
     *
     * @param json 店的信息（json格式）
     */
    public void saveShopInfo(String json) {

        LogAndToast.i("ShopInfo:" + json);

        JSONObject object;
        try {
            object = new JSONObject(json);
            // Only code 1 with a non-empty result array changes anything. The ShopInfo table then
            // holds just the first item; the rest of the array is ignored.
            if (object.getInt("code") == 1) {
                JSONArray jsonArray = object.getJSONArray("result");
                if (jsonArray.length() > 0) {
                    db.deleteAll(ShopInfo.class);
                    JSONObject obj = jsonArray.getJSONObject(0);
                    ShopInfo shopInfo = new ShopInfo();
                    // restaurantId arrives as text. It is kept both in the shop row and in
                    // MyShared.
                    int shopId = Integer.parseInt(obj.getString("restaurantId"));
                    shopInfo.setShopId(shopId);
                    myShared.saveShopID(shopId);

                    shopInfo.setAddress(obj.getString("address"));
                    shopInfo.setShopName(obj.getString("restaurantName"));
                    shopInfo.setPic(obj.getString("pic"));
                    shopInfo.setRemark(obj.getString("remark"));
                    shopInfo.setIsBook(Integer.parseInt(obj.getString("isBook")));
                    shopInfo.setIsQueued(Integer.parseInt(obj
                            .getString("isArranging")));
                    shopInfo.setIsTakeOut(Integer.parseInt(obj
                            .getString("isOutSale")));
                    shopInfo.setState(Integer.parseInt(obj.getString("state")));

                    // 保存下单时间频率
                    shopInfo.setPhone(obj.getString("dinnerTel"));
                    // RoundTime is read with getInt, so a missing key throws JSONException here,
                    // before db.save below, and the shop table stays empty after the deleteAll
                    // above.
                    myShared.saveRoundTime(obj.getInt("RoundTime"));

                    shopInfo.setPhone(obj.getString("dinnerTel"));
                    db.save(shopInfo);

                    // The settings below are written after the row is saved. A missing required
                    // key from here on leaves the row saved but the later preferences unwritten.
                    myShared.saveCardType(Integer.parseInt(obj
                            .getString("memberCardType")));
                    // ms is the switch array held by MyShared. Indices 5, 6 and 10 are overwritten
                    // below, and the whole array is written back by saveM at the end.
                    int[] ms = myShared.getMs();
                    int check = Integer.parseInt(obj.getString("memberVerify"));
                    int isBackCounterTime = Integer.parseInt(obj.getString("isPreciseTiming"));
                    int isNeedWaiterPushOutOrder = obj.getInt("AutomaticConfirm");
                    myShared.saveIsNeedWaiterPushOutOrder(isNeedWaiterPushOutOrder);
                    int isSupportDeliveryApp = obj.getInt("IsDistribution");
                    myShared.saveIsSupportDeliveryApp(isSupportDeliveryApp);

                    int isPrintQRCodeForAttentionWX = obj.getInt("attentionCode");
                    myShared.saveIsPrintQRCodeForAttentionWX(isPrintQRCodeForAttentionWX);

                    // optInt gives 0 when the key is absent, unlike the getInt calls above, which
                    // throw.
                    int forcibleReckon = obj.optInt("isClearNum");
                    myShared.saveForcibleReckon(forcibleReckon);

                    int formatCountPrice = obj.optInt("mstate");
                    myShared.saveFormatCountPrice(formatCountPrice);

                    // optString gives an empty string for a missing key. Empty becomes -1;
                    // otherwise the yyyy-MM-dd text is turned into a long by TimeUtil before it is
                    // stored.
                    String overdueTimeStr = obj.optString("lostFeeTime");
                    long overdueTime;
                    if(overdueTimeStr.equals("")){
                        overdueTime = -1;
                    }else{
                        overdueTime = TimeUtil.getDateTimeToLong(overdueTimeStr, "yyyy-MM-dd");
                        LogAndToast.i("time " + overdueTime);
                    }

                    myShared.saveOverdueTime(overdueTime );

                    int shopLevel = obj.optInt("versionState");
                    myShared.saveShopLevel(shopLevel);

                    // isPreciseTiming is stored in ms[10].
                    ms[10] = isBackCounterTime;
                    // 会员验证方式拆分到 ms[5] 和 ms[6]
                    switch (check) {
                        case 0:
                            ms[5] = 0;
                            ms[6] = 0;
                            break;
                        case 1:
                            ms[5] = 1;
                            ms[6] = 0;
                            break;
                        case 2:
                            ms[5] = 0;
                            ms[6] = 1;
                            break;
                        case 3:
                            ms[5] = 1;
                            ms[6] = 1;
                            break;
                    }
                    myShared.saveM(ms);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取店铺信息
     *
     * @return 店铺信息 包含店的名字，ID
     */
    public ShopInfo getShopInfo() {
        // Returns the single shop row, or null before saveShopInfo has stored one.
        List<ShopInfo> list = db.findAll(ShopInfo.class);
        return list == null || list.size() == 0 ? null : list.get(0);
    }

    // 保存mac列表
    public void saveMac(String json) {

        LogAndToast.d("MacList:" + json);

        JSONObject object;
        try {
            object = new JSONObject(json);
            // On code 1 the terminal table is rebuilt from result. While saving, the entry whose
            // terminaCode equals this device's MAC with colons removed is checked: AppContext.mac
            // "AA:BB:CC" is compared as "AABBCC".
            if (object.getInt("code") == 1) {
                db.deleteAll(MacInfo.class);
                boolean isHas = false;
                JSONArray array = object.getJSONArray("result");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    MacInfo macInfo = new MacInfo();
                    // Terminal fields go into generic columns: printerType into data1,
                    // printerPortName into data4, kids into data5 and terminalModel into data6.
                    // isElectronic(String) later reads data2.
                    String mac = obj.getString("terminaCode");
                    int state = Integer.parseInt(obj.getString("state"));
                    macInfo.setMac(mac);
                    macInfo.setData3(obj.getString("evsariaType"));
                    macInfo.setName(obj.getString("name"));
                    macInfo.setState(state);
                    macInfo.setMacId(Integer.parseInt(obj
                            .getString("terminalId")));
                    macInfo.setData1(obj.getInt("printerType"));
                    macInfo.setData4(obj.getString("printerPortName"));
                    // kids and IsElectronic are optional: a missing key is only logged and the
                    // loop goes on, leaving that column at its default.
                    try {
                        macInfo.setData5(obj.getString("kids"));
                    } catch (JSONException e) {
                        LogAndToast.i("json err mac List:" + e.getLocalizedMessage());
                    }
                    try {
                        macInfo.setData2(obj.getInt("IsElectronic"));
                    } catch (JSONException e) {
                        LogAndToast.i("json err mac List:" + e.getLocalizedMessage());
                    }
                    int deviceType = obj.optInt("terminalModel");
                    macInfo.setData6(String.valueOf(deviceType));
                    db.save(macInfo);
                    if (mac.equals(AppContext.mac.replace(":", ""))) {
                        // Only an enabled entry (state 1) for this device saves its mark, kType
                        // list, host flag and terminal model into MyShared.
                        if (state == 1) {

                            isHas = true;
                            myShared.saveDH(obj.getString("mark"));
                            // kType may use "-" or "," as separator. Dashes become commas before
                            // splitting, so "a-b,c" yields [a, b, c].
                            String kfcCode = obj.getString("kType").replace("-", ",");
                            if (!OtherUtil.isNullOrEmpty(kfcCode)) {
                                String[] key = kfcCode.split(",");
                                myShared.saveKfcCode(key);
                            }
                            boolean isHost = obj.getInt("isHost") == 1;
                            myShared.saveIsHost(isHost);
                            myShared.saveTerminalModel(deviceType);
                        }

                    }

                    // hostIp from every entry with a non-empty value is saved, so the last such
                    // entry in the array wins, whichever terminal it belongs to.
                    if (!OtherUtil.isNullOrEmpty(obj.getString("hostIp"))) {
                        myShared.saveHostIp(obj.getString("hostIp"));
                    }
                }

                // 本机不在已启用的终端列表中则退出
                if(!isHas){
                    // With no enabled entry for this device the process ends here. Rows already
                    // saved in this call stay in the table.
                    System.exit(0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isMac(String mac) {
        // The MAC is compared exactly, in the form the server sent and saveMac stored, and only
        // enabled terminals count.
        List<MacInfo> list = db.findAllByWhere(MacInfo.class,
                "mac='" + mac + "' and state=1");

        if (list == null || list.size() <= 0) {
            return false;
        }
        return true;
    }

    public List<MacInfo> getMacList(String mac) {
        // Same filter as isMac, but returns the rows themselves; getPrinterByDeviceCode uses the
        // first.
        List<MacInfo> list = db.findAllByWhere(MacInfo.class,
                "mac='" + mac + "' and state=1");
        return list;
    }

    public int isElectronic(String mac) {
        // Returns data2, which saveMac filled from IsElectronic, of the first enabled match, or 0
        // when the terminal is unknown or disabled.
        List<MacInfo> list = db.findAllByWhere(MacInfo.class,
                "mac='" + mac + "' and state=1");
        if (list != null && list.size() > 0) {
            return list.get(0).getData2();
        }
        return 0;
    }

    // 保存外卖价格set
    public void saveTakeoutMoney(String json) {

        LogAndToast.i("saveTakeoutMoney:" + json);

        JSONObject object;
        try {
            object = new JSONObject(json);
            if (object.getInt("code") == 1) {
                // Replaces every fee band. Each band stores a min and max order price and the fee
                // charged inside that range.
                db.deleteAll(TakeoutMoney.class);
                JSONArray array = object.getJSONArray("result");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    TakeoutMoney m = new TakeoutMoney();
                    m.setMin(obj.getDouble("min"));
                    m.setMax(obj.getDouble("max"));
                    m.setMoney(obj.getDouble("fee"));
                    db.save(m);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 获取外卖价
    public double getTakeMoney(double price) {
        // Picks the first returned band whose inclusive range holds the price. Example: bands
        // [0,50] fee 5 and [50,100] fee 3 both hold 50, and the one returned first decides. No
        // matching band gives 0.0.
        List<TakeoutMoney> list = db.findAllByWhere(TakeoutMoney.class,
                "min<=" + price + " and max>=" + price);
        if (list == null || list.size() <= 0) {
            return 0.0;
        }
        return list.get(0).getMoney();
    }

    // 保存外卖时间设置
    public void saveOutTime(String json) {

        try {
            // Unlike the other sync methods, code is not checked. The table is cleared only after
            // all four fields parsed, so a malformed reply keeps the previous settings.
            JSONObject object = new JSONObject(json);
            TakeoutTimeInfo tti = new TakeoutTimeInfo();
            JSONObject o = object.getJSONObject("result");
            tti.setAheadHours(o.getInt("aheadHours"));
            tti.setBackdays(o.getInt("backdays"));
            tti.setSupportWeeks(o.getInt("supportWeeks"));
            tti.setTimePeriod(o.getString("timePeriod"));
            db.deleteAll(TakeoutTimeInfo.class);
            db.save(tti);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public TakeoutTimeInfo getOutTime() {
        // Single stored row, or null when none was saved.
        List<TakeoutTimeInfo> list = db.findAll(TakeoutTimeInfo.class);

        if (list == null || list.size() <= 0) {
            return null;
        }
        return list.get(0);
    }

    public void deleteTimeCanon() {
        // Clears every time rule; saveTimeCanon then adds rows one by one.
        db.deleteAll(TimeCanon.class);
    }

    public void saveTimeCanon(TimeCanon timeCanon) {
        db.save(timeCanon);
    }

    public List<TimeCanon> getTimeCanon() {
        return db.findAll(TimeCanon.class);
    }

    public List<TimeCanon> getTimeCanon(int timetemp) {
        // Rows whose range holds timetemp, with start inclusive and stop exclusive. Example: a row
        // 1100–1400 matches 1100 and 1359 but not 1400.
        List<TimeCanon> list = db.findAllByWhere(TimeCanon.class, "start <=" + timetemp + " and stop>" + timetemp);
        return list;
    }

    // 本地保存桌子信息
    public void locationSaveDesks(DesksInfo info) {
        // Inserts a locally created desk only when no desk has that name; a duplicate name is
        // ignored without notice.
        List<DesksInfo> dsList = db.findAllByWhere(DesksInfo.class, "name='"
                + info.getName() + "'");
        if (dsList.size() == 0) {
            db.save(info);
            DesksInfo _info = db.findAllByWhere(DesksInfo.class, "name='"
                    + info.getName() + "'").get(0);
            // The new desk's deskId becomes its generated id, so getDeskById and the order links
            // find it by the same number.
            _info.setDeskId(_info.getId());
            db.update(_info, "id="+_info.getId());
        }


    }

    public DesksTypeInfo getDeskTypeInfoById(long typeId){
        // Looked up through the rruleId column; null when no type matches.
        List<DesksTypeInfo> deskTypeInfos = db.findAllByWhere(DesksTypeInfo.class, "rruleId=" + typeId);
        if (deskTypeInfos != null && deskTypeInfos.size() != 0) {
            return deskTypeInfos.get(0);
        } else {
            return null;
        }
    }

    public void upDataDesk(DesksInfo info){
        // Updates by the local primary key id.
        db.update(info, "id=" + info.getId());
    }

    public void saveDesks(String json) {
        LogAndToast.i("getDesks:" + json);

        JSONObject object;
        try {
            object = new JSONObject(json);
            if (object.getInt("code") == 1) {
                // Full replace of the desk table. deskId and seatNum arrive as text and are
                // parsed.
                db.deleteAll(DesksInfo.class);
                JSONArray array = object.getJSONArray("result");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    DesksInfo desksInfo = new DesksInfo();
                    desksInfo.setDeskId(Integer.parseInt(obj
                            .getString("deskId")));
                    desksInfo.setName(obj.getString("deskName"));
                    desksInfo.setCount(Integer.parseInt(obj
                            .getString("seatNum")));
                    db.save(desksInfo);
                }
                AppContext.isRefresh = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存订单与桌台的关联
     *
     * @param deskId    桌子的ID
     * @param orderCode 用户的唯一标识可通过其查询到用户预定的详细信息
     * @param time      时间 即毫秒数
     */
    public void saveOrderDesk(int deskId, String orderCode, String time) {
        // A null time becomes the current milliseconds as text. getOrderDesk later parses this
        // value with Long.parseLong to test it against its time window.
        if (time == null) {
            time = "" + System.currentTimeMillis();
        }
        // Reuses the existing link for this order and desk, so a second call updates the time
        // instead of adding a second link.
        List<OrderDesk> list = db.findAllByWhere(OrderDesk.class,
                "orderCode='" + orderCode + "' and deskId=" + deskId);
        OrderDesk desk = new OrderDesk();
        if (list != null && list.size() > 0) {
            desk = list.get(0);
        }
        int orderId = 0;
        // The order must already exist in OrderingInfo, because its local id is copied into the
        // link. An unknown orderCode throws IndexOutOfBoundsException at get(0).
        orderId = db.findAllByWhere(OrderingInfo.class,
                "orderCode='" + orderCode + "'").get(0).getId();
        desk.setDeskId(deskId);
        desk.setOrderCode(orderCode);
        desk.setOrderId(orderId);
        desk.setTime(time);
        if (list != null && list.size() > 0) {
            db.update(desk, "id="+desk.getId());
        } else {
            db.save(desk);
        }

    }

    /**
     * 将订单从旧桌台换到新桌台
     *
     * @param oldDesk   旧桌子的Id
     * @param orderCode 订单code
     * @param newDesk   新桌子的Id
     */
    public void saveOrderDesk(int oldDesk, String orderCode, int newDesk) {
        // Moves a link: the row for oldDesk is rewritten to newDesk with the current time. If the
        // order had no link on oldDesk, a new link to newDesk is created instead.
        List<OrderDesk> list = db.findAllByWhere(OrderDesk.class,
                "orderCode='" + orderCode + "' and deskId=" + oldDesk);
        OrderDesk desk = new OrderDesk();
        if (list != null && list.size() > 0) {
            desk = list.get(0);
        }
        int orderId = 0;
        orderId = db.findAllByWhere(OrderingInfo.class,
                "orderCode='" + orderCode + "'").get(0).getId();
        desk.setDeskId(newDesk);
        desk.setOrderCode(orderCode);
        desk.setOrderId(orderId);
        desk.setTime(""+System.currentTimeMillis());
        if (list != null && list.size() > 0) {
            db.update(desk, "id="+desk.getId());
        } else {
            db.save(desk);
        }

    }

    /**
     * 保存订单索引
     *
     * @param oldDesks     以 ，区分桌ID
     * @param newDeskIds   以，分割Id
     * @param orderCode    //保存订单code
     */
    public void ztOrderDesk(String oldDesks, String newDeskIds, String orderCode) {
        String[] nd = newDeskIds.split(",");
        int ol = oldDesks.split(",").length;
        int nl = nd.length;
        // Every existing link of the order is deleted first, so afterwards the order is linked to
        // exactly the desks in newDeskIds.
        db.deleteByWhere(OrderDesk.class, "orderCode='" + orderCode + "'");

        // One link per new desk id, each with its own current time. Example: "3,5" links the order
        // to desks 3 and 5.
        for (int i = 0; i < nl; i++) {
            saveOrderDesk(Integer.parseInt(nd[i]), orderCode, "" + System.currentTimeMillis());
        }


    }

    public List<OrderingInfo> findOrderByDeskId(Long deskId, int types){
        String time = OtherUtil.getYMD();
        // Bookings (type 1) in state 0 or 10 for this desk whose data date is today or later,
        // sorted by clientTime. Only the five fields set below are filled into each OrderingInfo.
        String sql = "select a.orderCode,a.date,a.clientTime,a.clientName,a.clientPhone,a.type,a.state,a.data,b.deskId from OrderingInfo as a,OrderDesk as b" +
                " where a.orderCode=b.orderCode and (a.state =0 or a.state=10) and a.type=1 " + "  and b.deskId =" + deskId
                + " and a.data>='" + time + "' order by a.clientTime";
        List<DbModel> models = db.findDbModelListBySQL(sql);
        List<OrderingInfo> list = new ArrayList<OrderingInfo>(models.size());
        OrderingInfo info = null;
        for(DbModel model : models){
            info = new OrderingInfo();
            info.setOrderCode(model.getString("orderCode"));
            info.setDate(model.getString("date"));
            info.setClientTime(model.getString("clientTime"));
            info.setClientName(model.getString("clientName"));
            info.setClientPhone(model.getString("clientPhone"));
            list.add(info);
        }
        return  list;

    }


    /**
     * 获取可用的桌
     *
     * @param timeMillis 提前期的时间毫秒数
     * @return 可用桌的信息
     */
    public List<DesksInfo> getOrderDesk(long timeMillis, int types) {
        // Today's date in the form OtherUtil.getYMD gives, compared as text with the order's data
        // column.
        String time = OtherUtil.getYMD();

        // Default query: orders of type 1 or 2 in state 0 or 10 dated today, joined with their
        // desk links.
        String sql = "select a.id,a.orderCode,a.clientTime,a.type,a.state,b.deskId,b.time from OrderingInfo as a,OrderDesk as b " +
                "where a.orderCode=b.orderCode and (a.state =0 or a.state=10) and (a.type=2 or a.type=1)" +
                " and a.data='" + time + "' order by timeMillis desc";
        // With types 1, type 2 orders are taken whatever their date, while type 1 orders must
        // still be today's. The union is sorted by link time, newest first.
        if (types == 1) {
            sql = "select * from (select a.id,a.orderCode,a.clientTime,a.type,a.state,a.data,b.deskId,b.time from OrderingInfo as a,OrderDesk as b " +
                    "where a.orderCode=b.orderCode and (a.state =0 or a.state=10) and (a.type=1 and a.data='" + time + "')  " +
                    "union" +
                    " select a.id,a.orderCode,a.clientTime,a.type,a.state,a.data,b.deskId,b.time from OrderingInfo as a,OrderDesk as b " +
                    "where a.orderCode=b.orderCode and (a.state =0 or a.state=10) and a.type=2 )as sd order by time desc";
        }
        List<DbModel> models = null;
        // If the join fails, every desk comes back with state -1, the same value a desk keeps
        // below when no order matches, or null when there are no desks.
        try {
            models = db.findDbModelListBySQL(sql);
        } catch (SQLiteException e) {
            List<DesksInfo> list = getDesks();
            if(list == null){
                return null;
            }
            for(int i=0;i<list.size();i++){
                list.get(i).setState(-1);
            }
            return list;
        }

        // a and b bound the window around timeMillis. They stay 0 when timeMillis is 0, and the
        // desk loop then does not use them.
        long a = 0;
        long b = 0;
        if (timeMillis != 0) {

            List<TimeCanon> canons = getTimeCanon();
            // Without time rules the window is one hour on each side: a = timeMillis − 3600000 and
            // b = timeMillis + 3600000.
            if (canons == null || canons.size() == 0) {
                a = timeMillis - 3600000;
                b = timeMillis + 3600000;
            } else {
                int type = canons.get(0).getType();
                // Type 0 reads only the first rule: start and stop are minutes before and after
                // timeMillis. Example: start 30, stop 60 and timeMillis at 18:00 give a window
                // from 17:30 to 19:00.
                if (type == 0) {
                    int sta = canons.get(0).getStart();
                    int end = canons.get(0).getStop();
                    a = timeMillis - sta * 1000 * 60;
                    b = timeMillis + end * 1000 * 60;
                } else if (type == 1) {// 时段
                    // Type 1 rules are periods of the day written as HHmm numbers. The time part
                    // of timeMillis is put into the same form, so 18:30 becomes 1830.
                    String[] ymdhm = OtherUtil.getYMDHM(timeMillis).toString().split(" ");
                    int t = Integer.parseInt(ymdhm[1].replace(
                            ":",
                            ""));
                    LogAndToast
                            .i("tt:: " + t);
                    for (int i = 0; i < canons
                            .size(); i++) {

                        int start = canons.get(i)
                                .getStart();
                        int stop = canons.get(i)
                                .getStop();
                        boolean isNextDay = false, isNoon = false;
                        // A stop below start marks a period that crosses midnight. Example:
                        // 2200–0200 becomes 2200–2600, and a time of 100 (00:01 to 02:00 range) is
                        // shifted to 2500 and marked as next day, so the range test below holds.
                        if (stop < start) {
                            isNoon = true;
                            if (t <= stop) {
                                t += 2400;
                                isNextDay = true;
                            }

                            stop += 2400;
                        }
                        // The first period containing t sets a and b and ends the search. With no
                        // match both stay 0, clientTime > 0 && clientTime < 0 never holds, and no
                        // desk is marked.
                        if (t >= start
                                && t <= stop) {

                            LogAndToast
                                    .i("start:"
                                            + start
                                            + "  stop:"
                                            + stop);
                            // The day part of timeMillis is joined with the period's HHmm value
                            // and handed to TimeUtil with the pattern yy-MM-dd HHmm.
                            String statrd = ymdhm[0]
                                    + " " + start;
                            String stopd = ymdhm[0]
                                    + " " + stop;

                            // Crossing midnight with t after midnight: the period began the day
                            // before, so one day (86400000 ms) is taken off the start.
                            if (isNoon && isNextDay) {

                                a = TimeUtil.getCurrentDateTimeToLong(
                                        statrd,
                                        "yy-MM-dd HHmm") - 86400000;

                                b = TimeUtil.getCurrentDateTimeToLong(
                                        stopd,
                                        "yy-MM-dd HHmm");
                                LogAndToast
                                        .i("1a:"
                                                + a
                                                + "  b:"
                                                + b);
                            }

                            // Crossing midnight with t before midnight: the period ends the next
                            // day, so one day is added to the end.
                            if (isNoon
                                    && !isNextDay) {
                                a = TimeUtil.getCurrentDateTimeToLong(
                                        statrd,
                                        "yy-MM-dd HHmm");

                                b = TimeUtil.getCurrentDateTimeToLong(
                                        stopd,
                                        "yy-MM-dd HHmm") + 86400000;
                                LogAndToast
                                        .i("2a:"
                                                + a
                                                + "  b:"
                                                + b);
                            }

                            // Same-day period: both parsed ends are used unchanged.
                            if (!isNoon) {
                                a = TimeUtil.getCurrentDateTimeToLong(
                                        statrd,
                                        "yy-MM-dd HHmm");

                                b = TimeUtil.getCurrentDateTimeToLong(
                                        stopd,
                                        "yy-MM-dd HHmm");
                                LogAndToast
                                        .i("3a:"
                                                + a
                                                + "  b:"
                                                + b);
                            }

                            break;
                        }
                    }
                }
            }

        }

        List<DesksInfo> list = getDesks();
        if (list != null && list.size() != 0) {
            // One OrderUtil serves every desk for the used-time lookups below.
            OrderUtil orderUtil = new OrderUtil(context);
            for (int i = 0; i < list.size(); i++) {
                DesksInfo desksInfo = list.get(i);
                int deskId = desksInfo.getDeskId();
                // Every desk starts at state -1 and takes an order's state only when a link row
                // matches it.
                desksInfo.setState(-1);
                List<OrderingInfo> orderingInfos = new ArrayList<OrderingInfo>();
                // Each desk scans every joined row, so the work grows with desks times rows.
                for (int j = 0; j < models.size(); j++) {
                    DbModel dbModel = models.get(j);
                    // The link time saved by saveOrderDesk as millisecond text; it is parsed for
                    // every row, including rows of other desks.
                    long clientTime = Long.parseLong(dbModel.getString("time"));
                    //使用deskId 对比 来进行可用桌的设置
                    if (deskId == dbModel.getInt("deskId")) {
                        if (timeMillis != 0) {
                            //判断所需订单的时间段是否在 a-b之间
                            if (clientTime > a && clientTime < b) {
                                int type = dbModel.getInt("type");
                                int state = dbModel.getInt("state");
                                String orderCode = dbModel.getString("orderCode");
                                desksInfo.setOrderCode(orderCode);
                                desksInfo.setOrderId(dbModel.getInt("id"));
                                desksInfo.setOrderType(type);
                                desksInfo.setUseTime(dbModel.getString("clientTime"));
                                desksInfo.setState(state);
                                OrderingInfo orderingInfo = getOrderByCode(orderCode);
                                orderingInfo.setMember(getOrderMember(orderCode));
                                orderingInfos.add(orderingInfo);
                                desksInfo.setOrderingInfos(orderingInfos);
                                desksInfo.setUsedTime(orderUtil.getOrderTime(orderCode));
                                OrderMember orderMember = getOrderMember(orderCode);
                                if (orderMember != null) {
                                    list.get(i).setMemberName(orderMember.getData3());
                                }
                            }
                        } else {
                            int type = dbModel.getInt("type");
                            // Overview mode (timeMillis 0): a booking only ORs its type into
                            // orderType and adds nothing else. Example: a desk with a booking and
                            // a dine-in order ends with orderType 1 | 2 = 3.
                            if(type == 1){
                                desksInfo.setOrderType(desksInfo.getOrderType()|type);
                                continue;
                            }

                            int state = dbModel.getInt("state");

                            String orderCode =  desksInfo.getOrderCode();
                            // The first non-booking order sets orderCode, used time and member
                            // name. Later ones are appended as ",code", giving e.g. "A1,A2", and
                            // added to orderingInfos with their member.
                            if(OtherUtil.isNullOrEmpty(orderCode)){
                                orderCode = dbModel.getString("orderCode");
                                orderingInfos.add(getOrderByCode(orderCode));
                                desksInfo.setUsedTime(orderUtil.getOrderTime(orderCode));
                                OrderMember orderMember = getOrderMember(orderCode);
                                if (orderMember != null) { //会员名字
                                    desksInfo.setMemberName(orderMember.getData3());
                                }
                            }else{
                                //多订单
                                String oc = dbModel.getString("orderCode");
                                orderCode = orderCode+","+oc;
                                OrderingInfo orderingInfo = getOrderByCode(oc);
                                orderingInfo.setMember(getOrderMember(oc));
                                orderingInfos.add(orderingInfo);
                            }

                            // data1 gathers the link times in the same order, comma-separated like
                            // the order codes, e.g. "t1,t2".
                            String tm = list.get(i).getData1();
                            if(OtherUtil.isNullOrEmpty(tm)){
                                tm  = dbModel.getLong("time")+"";
                            }else{
                                tm = tm + "," + dbModel.getLong("time");
                            }
                            desksInfo.setOrderCode(orderCode);
                            // Order id, use time and state come from the last non-booking row
                            // handled for this desk.
                            desksInfo.setOrderId(dbModel.getInt("id"));
                            desksInfo.setOrderType(desksInfo.getOrderType()|type);
                            desksInfo.setUseTime(dbModel.getString("clientTime"));
                            desksInfo.setState(state);
                            desksInfo.setData1(tm);
                            desksInfo.setOrderingInfos(orderingInfos);
                        }
                    }

                }
            }
            return list;
        }


        // null only when the desk table is empty.
        return null;
    }

    /**
     * 根据餐桌Id查询该桌的堂食订单
     *
     * @param deskId 餐桌Id
     * @return 只有一单时返回订单id，多于一单时返回2，没有时返回0
     */
    public int queryDesk(int deskId) {
        // Open dine-in orders (type 2, state 0) linked to the desk.
        String sql = "select a.type,a.orderCode,a.id, b.deskId from OrderingInfo as a,OrderDesk as b " +
                "where a.orderCode=b.orderCode and  b.deskId=" + deskId + " and a.type =2 and a.state=0" ;
        List<DbModel> list;
        try {
            list = db.findDbModelListBySQL(sql);
            LogAndToast.i("333333    -" + list.size());
            // Exactly one order returns its local id, several return 2, none returns 0, and a
            // failed query also returns 0.
            if (list.size()==1 ) {
                return list.get(0).getInt("id");
            } else if (list.size() >1 ) {
                return 2;
            } else {
                return 0;
            }
        } catch (SQLiteException e) {
            return 0;
        }

    }

    public DesksInfo getDeskById(int id) {
        // Matches deskId, not the local primary key.
        List<DesksInfo> list = db.findAllByWhere(DesksInfo.class, "deskId=" + id);
        return list.size() > 0 ? list.get(0) : null;
    }

    public List<DesksInfo> getDesks() {
        List<DesksInfo> list = db.findAll(DesksInfo.class);

        // An empty desk table yields null.
        if (list.size() <= 0) {
            list = null;
        }
        return list;
    }

    public void delDesks(int id) {
        // Deletes by the local primary key id.
        db.deleteById(DesksInfo.class, id);
    }


    public void saveKit(KitPrintInfo info) {
        // A kid of 0 gets getkid() + 100. Example: with the highest local id 5, getkid returns 7
        // and the printer gets kid 107; with an empty table it gets 101.
        if (info.getKid() == 0) {
            info.setKid(getkid() + 100);
        }
        db.save(info);
    }

    public void delateKit() {
        // Clears every printer row, the seeded defaults included.
        db.deleteAll(KitPrintInfo.class);
    }

    public List<KitPrintInfo> getKit() {
        // Only positive kids, so the seeded entries with kids -101 and -102 are left out.
        List<KitPrintInfo> list = db.findAllByWhere(KitPrintInfo.class, "kid>0");
        return list;
    }

    public List<KitPrintInfo> getAllKit() {
        // Printers whose kitIP is not "1". When there are none, three defaults with kids -101,
        // -102 and 99 are seeded and the whole table is returned, rows with kitIP "1" included.
        // The non-zero kids pass through saveKit unchanged.
        List<KitPrintInfo> list = db.findAllByWhere(KitPrintInfo.class, "kitIP <> '1'");
        if (list.size()<=0){
            KitPrintInfo printInfo = new KitPrintInfo();
            printInfo.setName("收银打印机");
            printInfo.setKid(-101);
            saveKit(printInfo);

            KitPrintInfo printInfo2 = new KitPrintInfo();
            printInfo2.setName("传菜打印机");
            printInfo2.setKid(-102);
            saveKit(printInfo2);

            KitPrintInfo printInfo3 = new KitPrintInfo();
            printInfo3.setName("厨房一");
            printInfo3.setKid(99);
            saveKit(printInfo3);

            list = db.findAll(KitPrintInfo.class);
        }
        return list;
    }

    public void updateKitIp(KitPrintInfo info) {
        Log.i("1234", "kid=" + info.getKid());
        // Updates every printer row sharing this kid.
        db.update(info, "kid=" + info.getKid());
    }

    public int getkid() {
        // Rows come ordered by id, so the last has the highest id; the base is that id plus 2, or
        // 1 for an empty table.
        List<KitPrintInfo> list = db.findAll(KitPrintInfo.class, "id");
        if (list == null || list.size() == 0)
            return 1;
        else
            return list.get(list.size()-1).getId() + 2;


    }

    public String getkitIP(int kid) {
        // IP of the first printer with this kid, or an empty string when none.
        List<KitPrintInfo> list = db.findAllByWhere(KitPrintInfo.class, "kid=" + kid);
        if (list == null || list.size() == 0)
            return "";
        else
            return list.get(0).getKitIP();
    }

    /** The printer whose id a print record's printer field holds; null when the field is not a number. */
    public KitPrintInfo getKitByField(String printField) {
        try {
            return getkit(Integer.parseInt(printField));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public KitPrintInfo getkit(int kid) {
        List<KitPrintInfo> list;
        // kid 0 selects the first printer with a positive kid instead of an exact match.
        if (kid == 0) {
            list = db.findAllByWhere(KitPrintInfo.class, "kid > 0");
        } else {

            list = db.findAllByWhere(KitPrintInfo.class, "kid=" + kid);
        }

        if (list == null || list.size() == 0)
            return null;
        else
            return list.get(0);
    }

    public KitPrintInfo getKitByIp(String ip) {
        // Throws IndexOutOfBoundsException when no printer has this IP.
        return db.findAllByWhere(KitPrintInfo.class, "kitIP='" + ip + "'").get(0);
    }

    public KitPrintInfo getCashierOrderPrinter() {//获取收银订单打印机
        // The printer with kid -101 is returned only when the bit with value 8 is set in data9;
        // otherwise null.
        List<KitPrintInfo> list = db.findAllByWhere(KitPrintInfo.class, "kid='-101' and data9&8=8");

        if (list == null || list.size() == 0)
            return null;
        else
            return list.get(0);
    }


    public KitPrintInfo getPrinterByPid(int pid){
        // pid is compared as quoted text; no match throws IndexOutOfBoundsException at get(0).
        KitPrintInfo kitPrintInfo = db.findAllByWhere(KitPrintInfo.class, "pid='" + pid + "'").get(0);
        return kitPrintInfo;
    }

    public KitPrintInfo getPrinterByDeviceCode(String deviceCode){
        // Resolves the device's enabled terminal entry first, then the printer whose data4 holds
        // that terminal's macId. Either miss gives null.
        List<MacInfo> macInfos = getMacList(deviceCode);
        if(macInfos!=null && macInfos.size()>0) {
            List<KitPrintInfo> kitPrintInfos = db.findAllByWhere(KitPrintInfo.class, "data4='" + macInfos.get(0).getMacId() + "'");
            if (kitPrintInfos == null || kitPrintInfos.size() == 0) {
                return null;
            }else{
                KitPrintInfo kitPrintInfo = kitPrintInfos.get(0);
                if(kitPrintInfo!=null)
                    return  kitPrintInfo;
                else
                    return null;
            }
        }

        return null;
    }

    public List<KitPrintInfo> getPrintersByTypeId(String typeId){
        // kid compared as quoted text, so typeId must be the kid in decimal form.
        return  db.findAllByWhere(KitPrintInfo.class, "kid='" + typeId + "'");
    }

    public boolean kitIs80(String kid) {
        // Goes kid → IP → first printer with that IP, and returns true when its data7 is 0. kid
        // must be numeric text for Integer.parseInt.
        String kitIP = getkitIP(Integer.parseInt(kid));
        List<KitPrintInfo> list = db.findAllByWhere(KitPrintInfo.class, "kitIP='" + kitIP + "'");
        if (list != null && list.size() > 0) {
            if (list.get(0).getData7() == 0) {
                return true;
            }
        }
        return false;
    }

    public void delKit(int kid) {
        // Removes every printer row with this kid.
        db.deleteByWhere(KitPrintInfo.class, "kid=" + kid);
    }

    public void delKitAll() {
        db.deleteAll(KitPrintInfo.class);
    }

    public List<KitPrintInfo> getKitByOrder(String code){
        // Printers whose kid is the kitId of any dish in the order.
        String sql =
                "select * from kitprintinfo where kid in (select kitid from dishInfo where dishid in (select dishid from  orderdish where ordercode ='"+code+"'))";
        List<DbModel> models = db.findDbModelListBySQL(sql);
        // The DbModel rows are turned into KitPrintInfo objects by going through a JSON string; a
        // parse error leaves the result null.
        String json = JsonUtil.getJsonStringByList(models);
        List<KitPrintInfo> list = null;
        try {
            list = JsonUtil.getListByJsonString(json, KitPrintInfo.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 保存菜的信息
     *
     * @param dishInfo 菜的基本信息
     */
    public void saveDish(DishInfo dishInfo) {

        // Upsert by name. An existing name goes to updateDish, which matches on dishId, so the
        // object must carry the stored dish's dishId.
        if (getDishName(dishInfo.getName())) {
            updateDish(dishInfo);
        } else {
            // A new dish is saved and then given dishId equal to its generated id, as saveDishType
            // does for types.
            db.save(dishInfo);
            List<DishInfo> list = db.findAllByWhere(DishInfo.class, "name=" + DatabaseUtils.sqlEscapeString(String.valueOf(dishInfo.getName())));
            if(list!=null && list.size()>0){
                DishInfo di = list.get(0);
                di.setDishId(di.getId());
                db.update(di, "id="+di.getId());
            }
        }

    }

    /**
     * 删除菜的信息
     *
     * @param id 唯一标识id
     */
    public void deleteDish(int id) {
        // Deletes by local id; the type and taste links of the dish are not touched here.
        db.deleteByWhere(DishInfo.class, "id=" + id);
    }

    /**
     * 删除所有
     *
     * @param target 唯一标识类型
     */
    public void deleteAll(Class target) {
        db.deleteAll(target);
    }

    public void updateDish(DishInfo dishinfo) {
        // Every dish row with this dishId is rewritten.
        db.update(dishinfo, "dishId=" + dishinfo.getDishId());
    }
    /**
     * 保存菜的信息
     *
     * @param json 菜的所有数据 包含信息
     */
    public void updataDishFromNet(String json) {
        try {
            JSONObject jobj = new JSONObject(json);
            // Incremental sync: unlike saveDish(String) the table is not cleared. Each menuId is
            // updated when present and inserted otherwise.
            if (jobj.getInt("code") == 1) {
                JSONArray array = jobj.getJSONArray("result");
                int c = array.length();
                for (int i = 0; i < c; i++) {
                    JSONObject object = array.getJSONObject(i);
                    int dishId = Integer.parseInt(object.getString("menuId"));
                    List<DishInfo> list = db.findAllByWhere(DishInfo.class, "dishID=" + dishId);
                    DishInfo dishinfo ;
                    boolean isSave = false;
                    if(list != null && list.size()>0) {
                        dishinfo = list.get(0);
                    }else{
                        dishinfo =new DishInfo();
                        isSave = true;
                    }
                    dishinfo.setDishId(Integer.parseInt(object.getString("menuId")));
                    dishinfo.setName(object.getString("menuName"));
                    dishinfo.setPrice(object.getString("originalPrice"));
                    dishinfo.setTimePrice(object.getString("price"));
                    dishinfo.setState(Integer.parseInt(object.getString("state")));
                    String amount = object.getString("amount");
                    // An empty amount becomes 0 here, while saveDish(String) turns it into -1.
                    if (amount.equals("")) {
                        amount = "0";
                    }
                    dishinfo.setAmount(Float.parseFloat(amount));
                    dishinfo.setIsDiscount(Integer.parseInt(object.getString("isDiscount")));
                    dishinfo.setIsOutsell(Integer.parseInt(object.getString("isOutsell")));
                    dishinfo.setTastes(object.getString("tastes"));
                    dishinfo.setKitId(Integer.parseInt(object.getString("kid")));
                    dishinfo.setUnitCodename(object.getString("unitCodename"));
                    dishinfo.setUnitCode(Integer.parseInt(object.getString("unitCode")));
                    String startDate = object.getString("limitStartDate");
                    String stopDate = object.getString("limitEndDate");
                    String startTime = object.getString("limitStartTime");
                    String stoptime = object.getString("limitEndTime");
                    // Empty limits become 0. Dates lose their dashes and times their colons before
                    // parsing, so a time of 11:30 is stored as 1130.
                    if (startDate.equals("")) {
                        startDate = "0";
                    }
                    if (stopDate.equals("")) {
                        stopDate = "0";
                    }
                    if (startTime.equals("")) {
                        startTime = "0";
                    }
                    if (stoptime.equals("")) {
                        stoptime = "0";
                    }
                    dishinfo.setStartDate(Long.parseLong(startDate.replace("-",
                            "")));
                    dishinfo.setStopDate(Long.parseLong(stopDate
                            .replace("-", "")));
                    dishinfo.setStartTime(Integer.parseInt(startTime.replace(
                            ":", "")));
                    dishinfo.setStopTime(Integer.parseInt(stoptime.replace(":",
                            "")));
                    // 获取到的数据的简拼直接存在data4之中
                    dishinfo.setData4(object.getString("chineseSpell"));
                    if(isSave) {
                        db.save(dishinfo);
                    }else {
                        db.update(dishinfo, "dishID=" + dishId);
                    }
                }// for
            }// jobj
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 保存菜的信息
     *
     * @param json 菜的所有数据 包含信息
     */
    public void saveDish(String json) {
        try {
            JSONObject jobj = new JSONObject(json);
            if (jobj.getInt("code") == 1) {
                // The raw reply is written to a cache file named temp before the table is cleared,
                // so an IOException there stops the method before any row is deleted.
                CacheFile.saveToSDCard("temp", json);
                // Full replace of the dish table from result.
                db.deleteAll(DishInfo.class);
                JSONArray array = jobj.getJSONArray("result");
                Log.i("1234", "array=" + array.toString());
                for (int i = 0, c = array.length(); i < c; i++) {
                    DishInfo dishinfo = new DishInfo();
                    JSONObject object = array.getJSONObject(i);
                    dishinfo.setDishId(Integer.parseInt(object
                            .getString("menuId")));// 菜的ID
                    dishinfo.setName(object.getString("menuName"));
                    dishinfo.setPrice(object.getString("originalPrice"));
                    dishinfo.setTimePrice(object.getString("price"));
                    dishinfo.setState(Integer.parseInt(object.getString("state")));
                    dishinfo.setData1(object.getString("picurl"));//小图url
                    dishinfo.setData2(object.getString("bigPicUrl"));//大图url
                    // dishAttribute goes to data7 and isDel is stored as sent, so the filters in
                    // getDishList(int) and getDishListByNum apply to synced rows.
                    dishinfo.setData7(object.getInt("dishAttribute"));
                    dishinfo.setIsDel(object.getInt("isDel"));
                    String amount = object.getString("amount");
                    // An empty amount becomes -1, the same value clearAllDishReckon writes.
                    if (amount.equals("")) {
                        amount = "-1";
                    }
                    dishinfo.setAmount(Float.parseFloat(amount));
                    dishinfo.setIsDiscount(Integer.parseInt(object
                            .getString("isDiscount")));
                    dishinfo.setIsOutsell(Integer.parseInt(object
                            .getString("isOutsell")));
                    dishinfo.setTastes(object.getString("tastes"));
                    dishinfo.setKitId(Integer.parseInt(object.getString("kid")));
                    dishinfo.setUnitCodename(object.getString("unitCodename"));
                    dishinfo.setUnitCode(Integer
                            .parseInt(object.getString("unitCode")));
                    dishinfo.setUnitsNameByCode(object.getString("unitsNameByCode"));
                    String startDate = object.getString("limitStartDate");
                    String stopDate = object.getString("limitEndDate");
                    String startTime = object.getString("limitStartTime");
                    String stoptime = object.getString("limitEndTime");
                    if (startDate.equals("")) {
                        startDate = "0";
                    }
                    if (stopDate.equals("")) {
                        stopDate = "0";
                    }
                    if (startTime.equals("")) {
                        startTime = "0";
                    }
                    if (stoptime.equals("")) {
                        stoptime = "0";
                    }
                    dishinfo.setStartDate(Long.parseLong(startDate.replace("-",
                            "")));
                    dishinfo.setStopDate(Long.parseLong(stopDate
                            .replace("-", "")));
                    dishinfo.setStartTime(Integer.parseInt(startTime.replace(
                            ":", "")));
                    dishinfo.setStopTime(Integer.parseInt(stoptime.replace(":",
                            "")));
                    // 获取到的数据的简拼转换后存在data4之中
                    dishinfo.setData4(StringUtils.abcTo123(object.getString("chineseSpell")));
                    db.save(dishinfo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取菜的所有信息
     *
     * @return 菜的所有信息
     */
    public List<DishInfo> getDishList() {
        // An empty dish table yields null.
        List<DishInfo> list = db.findAll(DishInfo.class);
        if (list.size() <= 0) {
            list = null;
        }
        return list;
    }

    /**
     * 根据类别ID 获取菜的所有信息
     *
     * @param typeid 类别Id
     * @return 返回菜的所有
     */
    public List<DishInfo> getDishListById(int typeid) {
        // Uses DishInfo's own typeId column, unlike getDishList(int), which goes through
        // DishAndType.
        List<DishInfo> list = db.findAllByWhere(DishInfo.class, "typeId=" + typeid);
        if (list.size() <= 0) {
            list = null;
        }
        return list;
    }

    /**
     * 根据菜号获取菜的信息
     *
     * @param dishId 与data4模糊匹配的菜号
     * @return 返回菜的信息 即Itemdish
     */
    public List<DishInfo> getDishListByNum(String dishId) {
        // Substring match on data4, skipping dishes with state -1 or isDel set; no match gives
        // null.
        List<DishInfo> list = db.findAllByWhere(DishInfo.class, "data4 like '%" + dishId + "%' and state<>-1 and isDel=0");
        if (list.size() <= 0) {
            list = null;
        }
        return list;
    }

    /**
     * @param type 菜的类型Id
     * @return 返回 菜的信息type
     */
    public List<DishInfo> getDishList(int type) {

        // Type membership comes from the DishAndType link table, and dishes with state -1 or isDel
        // set are skipped.
        List<DbModel> dbModels = db.findDbModelListBySQL("select * from DishInfo where dishId in (select dishId from  DishAndType where typeId=" + type + ") AND state<>-1 AND isDel=0");
        List<DishInfo> dishInfos = new ArrayList<DishInfo>();
        for (int i = 0; i < dbModels.size(); i++) {
            DishInfo dishInfo = new DishInfo();
            DbModel model = dbModels.get(i);
            dishInfo.setDishId(model.getInt("dishId"));
            dishInfo.setName(model.getString("name"));
            dishInfo.setPrice(model.getString("price"));
            dishInfo.setTimePrice(model.getString("timePrice"));
            // The row is copied field by field, and typeId is set to the requested type, since a
            // dish can be linked to several types.
            dishInfo.setState(Integer.parseInt(model.getString("state")));
            String amount = model.getString("amount");
            // An empty amount is read as 0.
            if (amount.equals("")) {
                amount = "0";
            }
            dishInfo.setTypeId(type);
            dishInfo.setAmount(Float.parseFloat(amount));
            dishInfo.setIsDiscount(Integer.parseInt(model.getString("isDiscount")));
            dishInfo.setIsOutsell(Integer.parseInt(model.getString("isOutsell")));
            dishInfo.setTastes(model.getString("tastes"));
            dishInfo.setKitId(Integer.parseInt(model.getString("kitId")));
            dishInfo.setUnitCodename(model.getString("unitCodename"));
            dishInfo.setUnitCode(Integer.parseInt(model.getString("unitCode")));
            dishInfo.setUnitsNameByCode(model.getString("unitsNameByCode"));
            dishInfo.setData2(model.getString("data2"));
            dishInfo.setData1(model.getString("data1"));
            dishInfo.setData7(model.getInt("data7"));
            dishInfo.setData4(model.getString("data4"));
            dishInfos.add(dishInfo);
        }

        if (dishInfos.size() <= 0) {
            dishInfos = null;
        }
        return dishInfos;
    }

    /**
     * 根据菜的名字获取Id 其中名字具有唯一性
     *
     * @param name 菜的名字
     * @return 菜的ID
     */
    public int getDishId(String name) {
        List<DishInfo> list = db.findAllByWhere(DishInfo.class,
                "name='" + name + "'");

        // Returns the local id only when exactly one dish has this name; no match and duplicates
        // both give 0.
        return list.size() ==1 ? list.get(0).getId() : 0;
    }

    /**
     * 根据菜的名字判断是否有相同的菜名
     *
     * @param name 判断是否有此菜名
     * @return 返回判断结果
     */
    public boolean getDishName(String name) {
        // True when at least one dish has this name; saveDish(DishInfo) uses it to choose update
        // or insert.
        List<DishInfo> list = db.findAllByWhere(DishInfo.class,
                "name=" + DatabaseUtils.sqlEscapeString(String.valueOf(name)));

        return list.size() > 0 ? true : false;
    }

    /**
     * 清空本地菜品并按类型ID请求菜单
     *
     * @param typeId 类型ID
     */
    public void getDishs(int typeId) {
        List<DishInfo> list = getDishList();

        // All dishes are deleted at once, so the table stays empty until the reply below arrives.
        db.deleteAll(DishInfo.class);
        final MultipartFormDataBody body = new MultipartFormDataBody();
        body.addStringPart("cId", "" + typeId);
        // The request carries cId; its handleMessage hands the reply JSON to saveDish(String),
        // which clears the table again and refills it.
        AsyncHttp getDish = new AsyncHttp(Constants.getmenu, body) {
            @Override
            public boolean handleMessage(Message msg) {
                Log.i("1234", "getDish:" + msg.getData().getString("json"));
                saveDish(msg.getData().getString("json"));
                return super.handleMessage(msg);
            }

        };

    }

    /**
     * 保存菜品类型
     *
     * @param info 菜的类型信息
     */
    public void saveDishAndType(DishAndType info) {
        db.save(info);
    }

    /**
     * 删除菜的类型信息
     *
     * @param id 唯一标识
     */
    public void delDishAndType(int id) {
        // Removes every type link of the dish; the argument is a dishId.
        db.deleteByWhere(DishAndType.class, "dishId=" + id);
    }

    /**
     * 获取除菜品类信息
     *
     * @param dishId 菜品ID
     * @return 菜品类型信息
     */
    public List<DishAndType> getDishAndType(int dishId) {
        List<DishAndType> list = db.findAllByWhere(DishAndType.class,
                "dishId=" + dishId);
        return list;
    }

    /**
     * 保存菜品口味
     *
     * @param info 菜品口味信息
     */
    public void saveDishAndTaste(DishAndTaste info) {
        db.save(info);
    }

    /**
     * 删除菜品口味表
     *
     * @param id 唯一标识
     */
    public void delDishAndTaste(int id) {
        // Removes every taste link of the dish; the argument is a dishId.
        db.deleteByWhere(DishAndTaste.class, "dishId=" + id);
    }

    /**
     * 获取菜品口味信息表
     *
     * @param dishId 菜品ID
     * @return 菜品口味信息表
     */
    public List<DishAndTaste> getDishAndTaste(int dishId) {
        List<DishAndTaste> list = db.findAllByWhere(DishAndTaste.class,
                "dishId=" + dishId);
        return list;
    }

    public int saveOrders(OrderingInfo info) {

        // Saving an order also opens its timer: an OrderTimer starting at the order's timeMillis
        // is saved, or updated if one exists. Always returns 0.
        db.save(info);
        OrderTimer orderTimer = new OrderTimer();
        orderTimer.setOrderCode(info.getOrderCode());
        orderTimer.setStart(info.getTimeMillis());
        saveOrderTime(orderTimer);
        return 0;

    }

    public List<DbModel> getOrderToKitchen(String oc, String kids){
        String sql = "";
        if(OtherUtil.isNullOrEmpty(oc)){
            String time = OtherUtil.getYMD();
             // Without an order code: dine-in or type 3 orders having a dish whose kitId is in
             // kids that are in state 0, or in state -2 with today's date. kids is a comma list
             // placed into the IN clause as is; distinct keeps one row per order when several
             // dishes match.
             sql = "select distinct a.orderCode,a.type,a.date,a.state,a.clientTime,a.remark,a.num from orderinginfo as a,orderdish as b " +
                    ",dishinfo as c " +
                    "where a.ordercode=b.ordercode and b.dishid=c.dishid and c.kitid in(" + kids + ") and (a.type=2 or a.type=3)"
                    + " and (a.state=0 or (a.state=-2 and data='" + time + "'))";
        }else {
            // With a code, only that order, whatever its state, if it has a dish for these
            // printers.
            sql = "select distinct a.orderCode,a.type,a.date,a.state,a.clientTime,a.remark,a.num from orderinginfo as a,orderdish as b " +
                    ",dishinfo as c " +
                    "where a.ordercode=b.ordercode and b.dishid=c.dishid and c.kitid in(" + kids + ") and (a.type=2 or a.type=3)"
                    + " and a.orderCode='" + oc + "'";
        }
        List<DbModel> list = db.findDbModelListBySQL(sql);
        for(DbModel model : list){
            String orderCode = model.getString("orderCode");
            String desk;
            // Type 2 rows get the desk name in num when one is found, and their date text, read as
            // yy-MM-dd HH:mm, is replaced by a long.
            if(model.getInt("type") == 2){
                desk = getDeskName(orderCode);
                if (!OtherUtil.isNullOrEmpty(desk)){
                    model.set("num", desk);
                }
                model.set("date", TimeUtil.getDateTimeToLong(model.getString("date"), "yy-MM-dd HH:mm"));
            }else {
                // Other types take num from the contact name. Their date comes from the first
                // three dash-separated parts of the contact time, read as yyyy-MM-dd HH:mm, so
                // anything after a third dash is dropped. An order without OrderContact throws
                // NullPointerException.
                OrderContact contact = getOrderContact(orderCode);
                desk = contact.getName();
                model.set("num", desk);
                String[] date = contact.getTime().split("-");
                model.set("date",  TimeUtil.getDateTimeToLong(date[0] + "-" + date[1] + "-" + date[2], "yyyy-MM-dd HH:mm"));
            }

        }
        return  list;
    }

    /**
     * 获取订单信息
     *
     * @param type 订单类型
     * @param state 订单状态
     * @return 订单信息
     */
    public List<OrderingInfo> getOrders(int type, int state, String order) {
        List<OrderingInfo> list;
        // Bookings (type 1) and states 0 or 4 ignore the date; every other combination also
        // requires data to equal the order argument. For type 1 with state 3, rows in state 11 are
        // included as well.
        if (type == 1 || state == 0 || state == 4) {
            if(state == 3){
                list = db.findAllByWhere(OrderingInfo.class, "type=" + type + " AND (state=" + state + " or state=" + 11 + ")", "id DESC");
            }else {
                list = db.findAllByWhere(OrderingInfo.class, "type=" + type + " AND state=" + state, "id DESC");
            }
        } else {
            list = db.findAllByWhere(OrderingInfo.class,
                    "type=" + type + " AND state=" + state + " AND data='" + order + "'", "id DESC");

        }
        return list;
    }

    public List<OrderingInfo> getOrders(int type, int state) {
        List<OrderingInfo> list = null;
        // type -1 selects across types.
        if (type == -1) {
            DbModel model = db.findDbModelBySQL("SELECT COUNT(*) as CNT FROM sqlite_master where type='table' and name='OrderDish'");
            int od = model.getInt("CNT");
            // The OrderDish table is created first when missing, because the filter below queries
            // it.
            if (od == 0) {
                LogAndToast.i(" no orderDish table");
                String sql = SqlBuilder.getCreatTableSQL(OrderDish.class);
                exSql(sql);
            }

            // AND binds tighter than OR, so this reads: the given state, or uploadState 2, or (an
            // order having a dish with dishStat -3 and not in state -2 or 3).
            String where = "state=" + state + "   or uploadState=" + 2 + " or" +
                    " orderCode in (select orderCode from orderDish where dishStat=-3) and state not in (-2,3)    ";
            list = db.findAllByWhere(OrderingInfo.class, where);
        } else {
            list = db.findAllByWhere(OrderingInfo.class, "type=" + type
                    + " AND state=" + state, "id DESC");
        }

        return list;
    }


    public List<OrderingInfo> getOrdersBySubState(int type, int subState) {
        List<OrderingInfo> list = null;
        // The sub state is kept as text in data4. Orders in states -2, 3, 7 and -3 are left out.
        list = db.findAllByWhere(OrderingInfo.class, "type=" + type
                + " AND data4='" + subState + "' and state<>-2 and state<>3 and state<>7 and state<>-3", " id DESC");
        return list;
    }

    /**
     * 修改订单的子状态(data4)
     */
    public boolean changeOrderState(String code ,int tartgetState){
        // Writes the sub state into data4 of the first order with this code and updates that row
        // by its primary key. Returns true even when no order matched.
        List<OrderingInfo> list = db.findAllByWhere(OrderingInfo.class, "orderCode='" + code + "'");
        if(list.size()>0) {
            OrderingInfo orderingInfo = list.get(0);
            orderingInfo.setData4(String.valueOf(tartgetState));
            LogAndToast.i("come  on-------- c  "+orderingInfo.getData4());
            db.update(orderingInfo);
        }
        return true;
    }

    /**
     * 根据时间段进行订单的获取
     *
     * @param stateTime 起始时间
     * @param endTime   结束时间
     * @return 此时间段的订单信息
     */
    public List<OrderingInfo> getOrdersByDate(int type, int state,
                                              String stateTime, String endTime) {
        List<OrderingInfo> list;
        // type -1 ignores both the type and the date range.
        if (type == -1) {
            list = db.findAllByWhere(OrderingInfo.class, "state=" + state, "id DESC");
        } else {
            // data is compared as text between stateTime and endTime inclusive, so both bounds
            // must use the same format as data.
            list = db.findAllByWhere(
                    OrderingInfo.class,
                    "type="
                            + type
                            + " AND state="
                            + state
                            + " and (data<='"
                            + endTime
                            + "' and data>='"
                            + stateTime + "')", "id DESC");
        }
        return list;
    }

    public List<OrderingInfo> getOrders(int type, int state, int pageIndex) {
        List<OrderingInfo> list;
        // Page query: 50 rows per page, pageIndex 2 skipping the first 100 rows by id descending.
        String sql = "select * from OrderingInfo order by id desc limit "+pageIndex*50+" ,50";
        List<DbModel> models = db.findDbModelListBySQL(sql);
        list = new ArrayList<OrderingInfo>();
        OrderingInfo info;
        for(int i=0,c=models.size();i<c;i++){
            info = new OrderingInfo();
            DbModel model = models.get(i);
            info.setOrderCode(model.getString("orderCode"));
            info.setDeskId(model.getInt("deskId"));
            info.setShMoney(model.getDouble("shMoney"));
            info.setClientAdd(model.getString("clientAdd"));
            info.setRemark(model.getString("remark"));
            info.setClientPhone(model.getString("clientPhone"));
            info.setState(model.getInt("state"));
            info.setTimeMillis(model.getLong("timeMillis"));
            info.setData(model.getString("data"));
            info.setType(model.getInt("type"));
            info.setDate(model.getString("date"));
            info.setUploadState(model.getInt("uploadState"));
            info.setClientName(model.getString("clientName"));
            info.setClientTime(model.getString("clientTime"));
            info.setData1(model.getString("data1"));
            info.setData2(model.getString("data2"));
            info.setData3(model.getString("data3"));
            info.setData4(model.getString("data4"));
            info.setData5(model.getString("data5"));
            info.setData6(model.getString("data6"));
            info.setData7(model.getInt("data7"));
            info.setData8(model.getInt("data8"));
            info.setData9(model.getInt("data9"));

        }
        // The list returned is the type and state filter, newest id first.
        list = db.findAllByWhere(OrderingInfo.class, "type="
                + type + " AND state=" + state, "id DESC");

        return list;
    }

    /**
     * 获取会员的订单信息
     *
     * @return 该会员堂食且状态为9的订单
     */
    public List<OrderingInfo> getOrdersExtend(int id) {
        // The member link table is addressed by its package-qualified name. Distinct codes of
        // dine-in orders in state 9 for this member are taken.
        String sql = "select distinct a.orderCode from OrderingInfo as a,com_evsaria_OrderingConsole_managerData_info_OrderMember"
                + " as b where a.orderCode=b.orderCode and b.mid=" + id + " and a.type=" + 2 + " and a.state=" + 9;
        List<DbModel> models = db.findDbModelListBySQL(sql);
        List<OrderingInfo> list = new ArrayList<OrderingInfo>();
        for (int i = 0, c = models.size(); i < c; i++) {
            // Each code is loaded through getOrders(code), whose first row is the newest by id.
            OrderingInfo orderingInfo = getOrders(models.get(i).getString("orderCode")).get(0);
            list.add(orderingInfo);
        }
        return list;
    }

    public List<OrderingInfo> getOrders(String code) {
        // All rows with this code, newest id first.
        return db.findAllByWhere(OrderingInfo.class, "orderCode='" + code
                + "'", "id DESC");
    }

    public boolean IsBookDeskInTime(long deskId, String timeDes) {
        // True means the desk is free at that time: no booking (type 1, state 0 or 10) links it
        // with clientTime equal to timeDes, compared as exact text.
        String sql = "select * from OrderingInfo as a,OrderDesk as b " +
                "where a.orderCode=b.orderCode and (a.state =0 or a.state=10) and a.type=1 and b.deskId=" + deskId
                + " and clientTime='"+timeDes+"'";
        List<DbModel> list;
        try {
            list = db.findDbModelListBySQL(sql);
        } catch (SQLiteException e) {
            return true;   // no OrderDesk table yet: no desk is booked
        }
        if(list == null || list.size() == 0){
            return true;
        }
        return false;
    }

    public List<OrderingInfo> getOrderById(int orderId) {
        // All rows with this local id; the list holds at most one.
        return db.findAllByWhere(OrderingInfo.class, "id=" + orderId, "id DESC");
    }

    public List<OrderingInfo> getOrdersNoUP(int type) {
        List<OrderingInfo> list;
        // type 0 means all types; otherwise the type must match as well.
        if (type == 0) {
            list = db.findAllByWhere(OrderingInfo.class,
                    "uploadState=" + 0, "id DESC");
        } else {
            list = db.findAllByWhere(OrderingInfo.class,
                    "uploadState=" + 0 + " AND type=" + type, "id DESC");
        }
        return list;
    }

    public OrderingInfo getOrderByCode(String code) {
        // First row with this code, or null.
        List<OrderingInfo> list = db.findAllByWhere(OrderingInfo.class,
                "orderCode='" + code + "'");
        return list.size() > 0 ? list.get(0) : null;
    }

    public void updataOrder(OrderingInfo info) {
        // Upsert by orderCode. A new order goes through saveOrders so that its timer is created
        // too.
        List<OrderingInfo> list = getOrders(info.getOrderCode());
        if (list == null || list.size() == 0) {
            saveOrders(info);
        } else {
            db.update(info, "orderCode='" + info.getOrderCode() + "'");
        }

    }

    public int saveOrderDish(OrderDish orderDish) {

        // Creates the OrderDish table from the entity class when sqlite_master has none.
        DbModel model = db.findDbModelBySQL("SELECT COUNT(*) as CNT FROM sqlite_master where type='table' and name='OrderDish'");
        int od = model.getInt("CNT");
        if (od == 0) {
            LogAndToast.i(" no orderDish table");
            String sql = SqlBuilder.getCreatTableSQL(OrderDish.class);
            exSql(sql);
        }
        LogAndToast.i(orderDish.getData7() + " *+* "
                + orderDish.getDishId());

        // Upsert by primary id. Chosen set-meal dishes are saved only on insert, so an update
        // never stores them a second time.
        List<OrderDish> lists = db.findAllByWhere(OrderDish.class, "id=" + orderDish.getId());
        if (lists != null && lists.size() != 0) {
            db.update(orderDish, "id=" + orderDish.getId());
        } else {
            db.save(orderDish);
            if(orderDish.getCoosed() != null){
                saveOrderGroupDishes(orderDish.getCoosed());
            }

        }

        return 0;
    }

    public int saveOrderDishTime(OrderDish orderDish) {
        LogAndToast.i(orderDish.getData7() + " *+* "
                + orderDish.getDishId());
        // Same upsert without the table check; the table must already exist.
        List<OrderDish> lists = db.findAllByWhere(OrderDish.class, "id=" + orderDish.getId());
        if (lists != null && lists.size() != 0) {
            db.update(orderDish, "id=" + orderDish.getId());
        } else {
            db.save(orderDish);
            // After an insert the new id is read back as the highest id, which holds only if
            // nothing else was inserted in between. An update returns 0.
            List<OrderDish> list = db.findAll(OrderDish.class, "id desc limit 0,1");
            return list.get(0).getId();

        }

        return 0;
    }


    /**
     * 删除订单
     *
     * @param code 订单所属的CODE
     */
    public void delOrderDish(String code) {
        // Removes every dish line of the order, whatever its status.
        db.deleteByWhere(OrderDish.class, "orderCode='" + code + "'");
    }

    /**
     * 获取订单信息
     *
     * @param code 获取其orderCode相同的订单
     * @return 订单信息
     */
    public List<OrderDish> getOrderDishs(String code, String tastId) {
        // dishStat -1 lines are left out. Only the stored tastes are trimmed, so tastId must be
        // passed without surrounding spaces.
        return db
                .findAllByWhere(OrderDish.class, "dishStat<>-1 AND orderCode='"
                        + code + "' and trim(tastes)='" + tastId + "'");
    }
     public List<OrderDish> getOrderDishsM(String code) {
        // data5 holds the merge code that getOrderDishByMerger also uses.
        return db
                .findAllByWhere(OrderDish.class, "dishStat<>-1 AND data5='"
                        + code + "'");
    }

    public List<Integer> getOrderDishType(String oc) {
        // Distinct data7 values of lines with dishStat of 0 or more; getOrderDishByMerger fills
        // data7 with the dish's type id.
        List<DbModel> models = db.findDbModelListBySQL("select distinct data7 from OrderDish where orderCode='" + oc + "' and dishStat>-1");
        List<Integer> ts = new ArrayList<Integer>();
        for (int i = 0; i < models.size(); i++) {
            ts.add(models.get(i).getInt("data7"));

        }
        return ts;
    }

    public List<Integer> getDishTypes(String orderCode){
        // Same query as getOrderDishType.
        List<DbModel> models = db.findDbModelListBySQL("select distinct data7 from OrderDish where orderCode='" + orderCode + "' and dishStat>-1");
        List<Integer> ts = new ArrayList<Integer>();
        for (int i = 0; i < models.size(); i++) {
            ts.add(models.get(i).getInt("data7"));

        }
        return ts;
    }

    public List<String> getMemgerOc(String oc) {
        // Distinct strTui values, leaving out the text "null" and any value containing "*".
        List<DbModel> models = db.findDbModelListBySQL("select distinct strTui from OrderDish where orderCode='" + oc + "' and dishStat>-1 and strTui<>'null' and strTui not like '%*%'");
        List<String> ts = new ArrayList<String>();
        for (int i = 0; i < models.size(); i++) {
            ts.add(models.get(i).getString("strTui"));

        }
        return ts;
    }

    public List<OrderDish> getOrderDishByPrice(String code) {
        // Lines with dishStat of 0 or more, ordered by data6. timePrice must be numeric text,
        // since it is parsed with Double.parseDouble; no lines gives null.
        String sql = "select a.* from OrderDish as a " +
                "where a.orderCode='" + code + "' and a.dishStat>-1   order by data6 asc";
        List<DbModel> models = db.findDbModelListBySQL(sql);
        List<OrderDish> infos = new ArrayList<OrderDish>();
        for (int i = 0; i < models.size(); i++) {
            OrderDish dishInfo = new OrderDish();
            DbModel model = models.get(i);
            dishInfo.setId(model.getInt("id"));
            dishInfo.setOrderCode(code);
            dishInfo.setJiacai(model.getInt("jiacai"));
            dishInfo.setAddOrChange(model.getInt("addOrChange"));
            dishInfo.setDishId(model.getInt("dishId"));
            dishInfo.setFoodUnits(model
                    .getString("foodUnits"));
            dishInfo.setUploadState(model.getInt("uploadState"));
            dishInfo.setIsDiscount(model.getInt("isDiscount"));
            dishInfo.setNums(model.getString("nums"));
            dishInfo.setTastes(model.getString("tastes"));
            dishInfo.setTimePrice(Double.parseDouble(model
                    .getString("timePrice")));
            dishInfo.setDishStat(model.getInt("dishStat"));
            LogAndToast.i("dishState:"
                    + dishInfo.getTimePrice() + "  " + dishInfo.getDishId());
            dishInfo.setData9(model.getInt("data9"));
            dishInfo.setData1(model.getString("data1"));
            dishInfo.setData6(model.getString("data6"));
            dishInfo.setData7(model.getInt("data7"));
            dishInfo.setData3(model.getString("data3"));
            dishInfo.setStrTui(model.getString("strTui"));
            infos.add(dishInfo);
        }

        if (infos.size() <= 0) {
            infos = null;
        }
        return infos;

    }
    public List<OrderDish> getOrderDish(String code) {
        // Joined with DishInfo, so lines whose dish is not stored locally drop out. Statuses -1,
        // -2 and -3 are left out, and rows come sorted by printer kitId.
        String sql = "select a.* from OrderDish as a,DishInfo as b " +
                "where a.orderCode='" + code + "' and  a.dishId=b.dishId and a.dishStat<>-1 and a.dishStat<>-2 and a.dishStat<>-3 order by b.kitId asc";
        DbModel dbModel = db.findDbModelBySQL("SELECT COUNT(*) as CNT FROM sqlite_master where type='table' and name='OrderDish'");
        int tmp = dbModel.getInt("CNT");
        if (tmp == 0) {
            LogAndToast.i(" no orderDish table");
            String creatSql = SqlBuilder.getCreatTableSQL(OrderDish.class);
            exSql(creatSql);
        }
        List<DbModel> models = db.findDbModelListBySQL(sql);
        List<OrderDish> infos = new ArrayList<OrderDish>();
        for (int i = 0; i < models.size(); i++) {
            OrderDish dishInfo = new OrderDish();
            DbModel model = models.get(i);
            dishInfo.setId(model.getInt("id"));
            dishInfo.setOrderCode(code);
            dishInfo.setJiacai(model.getInt("jiacai"));
            dishInfo.setAddOrChange(model.getInt("addOrChange"));
            dishInfo.setDishId(model.getInt("dishId"));
            dishInfo.setFoodUnits(model
                    .getString("foodUnits"));
            dishInfo.setUploadState(model.getInt("uploadState"));
            dishInfo.setIsDiscount(model.getInt("isDiscount"));
            dishInfo.setNums(model.getString("nums"));
            dishInfo.setTastes(model.getString("tastes"));
            String price = model.getString("timePrice");
            // An empty timePrice falls back to the menu's timePrice from DishInfo.
            if(OtherUtil.isNullOrEmpty(price)){
                DishInfo dishInfo1 = getDishById(dishInfo.getDishId());
                price = dishInfo1.getTimePrice();
            }
            dishInfo.setTimePrice(Double.parseDouble(price));
            dishInfo.setDishStat(Integer.parseInt(model.getString("dishStat")));
            dishInfo.setData9(model.getInt("data9"));
            dishInfo.setData1(model.getString("data1"));
            dishInfo.setData6(model.getString("data6"));
            dishInfo.setData7(model.getInt("data7"));
            dishInfo.setData3(model.getString("data3"));
            infos.add(dishInfo);
        }

        if (infos.size() <= 0) {
            infos = null;
        }
        return infos;
    }

    public List<OrderDish> getOrderDishGroup(String code) {
        // Identical lines are summed: rows sharing type, dish, price, data6 read as a number,
        // units and strTui become one line. Example: two rows of dish 7 at the same price with
        // nums 1 and 2 give one line with nums 3.
        String sql = "select data7, dishId,sum(nums) as nums,timePrice,data6,foodUnits,strTui,data1,dishName," +
                "cookState,dishType,unitCode from OrderDish od where orderCode='" + code
                + "' and dishStat>-1 group by data7, dishId,timePrice,data6+0,foodUnits,strTui";
        List<DbModel> models = db.findDbModelListBySQL(sql);
        List<OrderDish> infos = new ArrayList<OrderDish>();
        for (int i = 0; i < models.size(); i++) {
            OrderDish dishInfo = new OrderDish();
            DbModel model = models.get(i);
            dishInfo.setOrderCode(code);
            dishInfo.setDishId(model.getInt("dishId"));
            dishInfo.setNums(model.getString("nums"));
            String price = model.getString("timePrice");
            // An empty stored price falls back to the menu's timePrice. Unlike its siblings this
            // method returns an empty list, not null.
            if(OtherUtil.isNullOrEmpty(price)){
                DishInfo dishInfo1 = getDishById(dishInfo.getDishId());
                price = dishInfo1.getTimePrice();
            }
            dishInfo.setTimePrice(Double.parseDouble(price));
            dishInfo.setData6(model.getString("data6"));
            dishInfo.setData7(model.getInt("data7"));
            dishInfo.setFoodUnits(model.getString("foodUnits"));
            dishInfo.setStrTui(model.getString("strTui"));
            dishInfo.setData1(model.getString("data1"));
            dishInfo.setDishType(model.getInt("dishType"));
            dishInfo.setDishName(model.getString("dishName"));
            dishInfo.setCookState(model.getInt("cookState"));
            dishInfo.setUnitCode(model.getInt("unitCode"));
            infos.add(dishInfo);
        }

        return infos;
    }

    /**
     * 合并订单查询 选择合并订单时候 查询用
     */
    public List<OrderDish> getOrderDishByMerger(String code) {
        String sql = "select a.* from OrderDish as a,DishInfo as b " +
                "where a.data5='" + code + "' and  a.dishId=b.dishId and a.dishStat<>-1 and a.dishStat<>-2 and a.dishStat<>-3 order by a.orderCode asc";
        List<DbModel> models = db.findDbModelListBySQL(sql);
        List<OrderDish> infos = new ArrayList<OrderDish>();
        for (int i = 0; i < models.size(); i++) {
            OrderDish dishInfo = new OrderDish();
            DbModel model = models.get(i);
            dishInfo.setId(model.getInt("id"));
            dishInfo.setOrderCode(model.getString("orderCode"));
            dishInfo.setJiacai(model.getInt("jiacai"));
            dishInfo.setAddOrChange(model.getInt("addOrChange"));
            dishInfo.setDishId(model.getInt("dishId"));
            dishInfo.setFoodUnits(model
                    .getString("foodUnits"));
            dishInfo.setUploadState(model.getInt("uploadState"));
            dishInfo.setIsDiscount(model.getInt("isDiscount"));
            dishInfo.setNums(model.getString("nums"));
            dishInfo.setTastes(model.getString("tastes"));
            dishInfo.setTimePrice(Double.parseDouble(model.getString("timePrice")));
            dishInfo.setDishStat(Integer.parseInt(model.getString("dishStat")));
            dishInfo.setData9(model.getInt("data9"));
            dishInfo.setData1(model.getString("data1"));
            dishInfo.setData5(model.getString("data5"));
            dishInfo.setData6(model.getString("data6"));
            dishInfo.setData3(model.getString("data3"));
            // data7 takes the typeId of the dish's first DishAndType link; a dish without a link
            // throws IndexOutOfBoundsException.
            int typeId = getDishAndType(dishInfo.getDishId()).get(0)
                    .getTypeId();
            dishInfo.setData7(typeId);
            infos.add(dishInfo);
        }

        if (infos.size() <= 0) {
            infos = null;
        }
        return infos;
    }

    public List<DbModel> getOrderDishToKitchen(String oc, String kids){
        // Lines of the order whose dish is printed on one of the kitchens in kids; null when none.
        String sql = "select a.dishid,a.data1,a.tastes,a.nums,a.ordercode,a.data7 from orderdish as a,dishinfo as b where a.ordercode='" + oc + "' and b.kitid in(" + kids + ") and a.dishid=b.dishid";
        List<DbModel> models = db.findDbModelListBySQL(sql);
        if(models == null || models.size() == 0){
            models = null;
        }
        return models;
    }

    /**
     * 获取有dishId的点菜信息
     *
     * @param dishId （菜的唯一Id）
     */
    public OrderDish getOrderDish(String code, int dishId) {
        // First line with this dish, or null.
        List<OrderDish> orderDishes = db.findAllByWhere(OrderDish.class,
                "orderCode='" + code + "' AND dishId=" + dishId);
        return (orderDishes != null && orderDishes.size() > 0) ? orderDishes
                .get(0) : null;
    }

    /**
     * 有timePrice的点菜信息
     */
    public OrderDish getOrderDishByPrice(String code, int dishId) {
        // Like getOrderDish(code, dishId) but skips lines whose timePrice is 0.
        List<OrderDish> orderDishes = db.findAllByWhere(OrderDish.class,
                "orderCode='" + code + "' AND dishId=" + dishId + " and timePrice!=0");
        return (orderDishes != null && orderDishes.size() > 0) ? orderDishes
                .get(0) : null;
    }

    public List<OrderDish> getOrderDishList(String code, int dishId, String tastes) {
        // Tastes are trimmed on both sides here, unlike getOrderDishs; lines with dishStat -1 are
        // left out.
        return db.findAllByWhere(OrderDish.class,
                "orderCode='" + code + "' AND dishId=" + dishId + " and dishStat<>-1 " +
                        "and trim(tastes)='" + tastes.trim() + "'"
        );

    }

    public List<OrderDish> getOrderRetrunDishList(String code, int dishId) {
        return db.findAllByWhere(OrderDish.class,
                "orderCode='" + code + "' AND dishId=" + dishId + " and dishStat<>-1 ");
    }

    public List<OrderDish> getOrderDishList(String code, int dishId) {
        // The second argument is matched against the row id, not dishId.
        return db.findAllByWhere(OrderDish.class,
                "orderCode='" + code + "' AND id=" + dishId);

    }

    public OrderDish getOrderDishByTMs(String code) {
        // First line whose data1 time tag equals code, or null.
        List<OrderDish> orderDishes = db.findAllByWhere(OrderDish.class,
                "data1='" + code + "'");
        return (orderDishes != null && orderDishes.size() > 0) ? orderDishes
                .get(0) : null;
    }

    /**
     * 获取点菜信息
     *
     * @param code 点菜的时间标识(data1)
     * @param dishId 菜的ID
     * @return 点菜信息
     */
    public OrderDish getOrderDishByNetId(int dishId, String code) {
        List<OrderDish> orderDishes = db.findAllByWhere(OrderDish.class,
                "data1='" + code + "' and dishId=" + dishId);
        return (orderDishes != null && orderDishes.size() > 0) ? orderDishes
                .get(0) : null;
    }

    /**
     * 获取订单信息
     *
     * @param Id 下单菜的ID
     * @return 获取其响应的信息
     */
    public OrderDish getOrderDishById(int Id) {
        List<OrderDish> orderDishes = db.findAllByWhere(OrderDish.class,
                "id=" + Id);
        return (orderDishes != null && orderDishes.size() > 0) ? orderDishes
                .get(0) : null;
    }

    /**
     * 更新菜的订单信息
     *
     * @param dish      订单的菜的信息
     * @param code 订单code
     */
    public void updateOrderDish(OrderDish dish, String code) {
        // The first line with the same dish, order and trimmed tastes receives the new values. The
        // where clause repeats those conditions along with that line's id.
        List<OrderDish> list = db.findAllByWhere(OrderDish.class,
                "dishId=" + dish.getDishId() + " AND orderCode='" + code
                        + "' AND trim(tastes)='" + dish.getTastes() + "'");
        if (list.size() > 0) {
            int id = list.get(0).getId();
            db.update(dish, "id=" + id + " AND dishId=" + dish.getDishId()
                    + " AND orderCode='" + code + "' AND trim(tastes)='"
                    + dish.getTastes() + "'");
        }
    }

    public void changeDishPrice(OrderDish dish, String code) {
        // Unlike updateOrderDish, every matching line is rewritten with the given values.
        List<OrderDish> list = db.findAllByWhere(OrderDish.class,
            "dishId=" + dish.getDishId() + " AND orderCode='" + code
                + "' AND trim(tastes)='" + dish.getTastes() + "'");
        if (list == null || list.size() == 0) {
            return;
        }
        for(OrderDish orderDish : list){
            int id = orderDish.getId();
            db.update(dish, "id=" + id + " AND dishId=" + dish.getDishId()
                    + " AND orderCode='" + code + "' AND trim(tastes)='"
                    + dish.getTastes() + "'");
        }

    }

    public void upOrderDish(OrderDish dish, String code) {
        // Writes by row id, dish and order together.
        db.update(dish, "id=" + dish.getId() + " AND dishId="
                + dish.getDishId() + " AND orderCode='" + code + "'");

    }

    public void upOrderDishById(OrderDish dishInfo) {
        db.update(dishInfo, "id=" + dishInfo.getId() + " AND dishId=" + dishInfo.getDishId());
    }

    public void updateJiacai2(int j, String time, String oc) {
        // Sets jiacai for every line of the order sharing the data1 time tag.
        String s = "update orderDish set jiacai=" + j + " where data1='" + time + "' and orderCode='" + oc + "'";
        exSql(s);

    }

    public void updateTuicai(int j, String time, String oc) {
        // Writes "0" into data8 for the batch; getOrderDishTui looks for data8 equal to 1.
        String s = "update orderDish set data8='0' where data1='" + time + "' and orderCode='" + oc + "'";
        exSql(s);
    }

    public void updateUp(String time, String oc) {
        // Marks the batch as uploaded; getOrderDishNoUp selects uploadState 0.
        String s = "update orderDish set uploadState=1 where data1='" + time + "' and orderCode='" + oc + "'";
        exSql(s);
    }

    public int getOrderDishId(OrderDish dish, String code) {
        // tastes compared untrimmed here; no match gives 0.
        List<OrderDish> orderDishes = db.findAllByWhere(OrderDish.class,
                "dishId=" + dish.getDishId() + " AND orderCode='" + code
                        + "' AND tastes='" + dish.getTastes() + "'");
        return orderDishes.size() > 0 ? orderDishes.get(0).getId() : 0;
    }

    // 订单中未上传的菜
    public List<OrderDish> getOrderDishNoUp(String code) {
        // Lines of the order with uploadState 0.
        return db.findAllByWhere(OrderDish.class,
                "uploadState=" + 0 + " AND orderCode='" + code + "'");
    }

    public List<OrderDish> getOrderDishNoUpAndTime(String code){
        // Upload state 0 or 10.
        return  db.findAllByWhere(OrderDish.class,
                "(uploadState=10" + " or uploadState=0) AND orderCode='" + code + "'");
    }


    public List<OrderDish> getOrderDishAndTime(String code){
            return  db.findAllByWhere(OrderDish.class,
                "orderCode='" + code + "'");
    }

    public List<OrderDish> getOrderDishAdd(String code) {
        // Lines with jiacai 1 and dishStat 1.
        return db.findAllByWhere(OrderDish.class,
                "orderCode='" + code + "' AND jiacai=" + 1 + " AND dishStat=" + 1);

    }

    public List<OrderDish> getOrderDishNC(String code) {
        return db.findAllByWhere(OrderDish.class,
                "orderCode='" + code + "' AND dishStat=-3"
        );
    }

    public List<Integer> getOrderDishTypeNC(String oc) {
        // Distinct data7 values of lines with dishStat -3.
        List<DbModel> models = db.findDbModelListBySQL("select distinct data7 from OrderDish where orderCode='" + oc + "' and dishStat=-3");
        List<Integer> ts = new ArrayList<Integer>();
        for (int i = 0; i < models.size(); i++) {
            ts.add(models.get(i).getInt("data7"));

        }
        return ts;
    }

    public long getOrderDishNCMaxTm(String oc) {
        // Largest data1 among the order's lines with dishStat -3, read as a long.
        String str = "select max(data1)as tm from orderdish where orderCode='" + oc
                + "' AND dishStat=-3";
        List<DbModel> ts = db.findDbModelListBySQL(str);
        return ts != null && ts.size() > 0 ? ts.get(0).getLong("tm") : 0;
    }

    public List<OrderDish> getOrderDishTui(String code) {
        return db.findAllByWhere(OrderDish.class,
                "orderCode='" + code + "' AND data8=" + 1);
    }

    public void updateJiacai(OrderDish orderDish) {
        db.update(orderDish, "id=" + orderDish.getId());
    }

    public DishInfo getDishById(int dishId) {

        // First dish with this server dishId, or null.
        List<DishInfo> dishInfos = db.findAllByWhere(DishInfo.class,
                "dishId=" + dishId);
        return dishInfos != null && dishInfos.size() > 0 ? dishInfos.get(0)
                : null;
    }

    // 获取当天最后一单的号码
    public String getLastNum(){
        List<DbModel> dbModels = null;
         try{
             // Today's dine-in orders with deskId -114; the num of the last row returned is used.
             // No rows or a failed query give "-1".
             dbModels = db.findDbModelListBySQL("select num from OrderingInfo where data ='" + OtherUtil.getYMD()+"' and type=2 and deskId=-114");
         } catch(SQLiteException e){
             LogAndToast.i(e.getMessage());
         }
        String num = "-1";
        if(dbModels != null && dbModels.size() != 0){
            num = dbModels.get(dbModels.size()-1).getString("num");
        }
        return num;
    }

    //保存优惠信息
    public void saveDiscount(String json){
        LogAndToast.i("str:"+json);
        JSONObject object;
        try {
            object = new JSONObject(json);
            if (object.getInt("code") == 1) {

                // Full replace of the discount levels; levelId and discount arrive as text and are
                // parsed.
                db.deleteAll(DiscountInfo.class);
                JSONArray array = object.getJSONArray("result");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    DiscountInfo info = new DiscountInfo();
                    info.setLevelId(Integer.parseInt(obj.getString("levelId")));
                    info.setName(obj.getString("title"));
                    info.setDiscount(Double.parseDouble(obj.getString("discount")));
                    db.save(info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<DiscountInfo> getDiscount(){
        return db.findAll(DiscountInfo.class);
    }

    public DiscountInfo getDiscountByLid(int lid){
        // First level with this id, or null.
        List<DiscountInfo> list = db.findAllByWhere(DiscountInfo.class,  "levelId="+lid);
        return  list!=null && list.size()>0 ?  list.get(0) : null;
    }
    /**
     * 保存推送信息
     */
    public void saveJPush(JPushInfo info) {
        db.save(info);
    }

    public boolean getJpushById(int id) {
        // True when a push with data7 equal to id is stored.
        List<JPushInfo> list = db.findAllByWhere(JPushInfo.class, "data7="
                + id);
        return (list != null && list.size() != 0) ? true : false;
    }

    // 是否存在重复推送
    public boolean getJPush(String type, String time) {
        // Duplicate test on the data1 column only.
        List<JPushInfo> list = db.findAllByWhere(JPushInfo.class, "data1='"
                + time + "'");
        return (list != null && list.size() != 0) ? true : false;
    }

    // 是否不存在该推送
    public boolean getJPush(int time) {
        // The opposite test of getJpushById: true when no push has this data7.
        List<JPushInfo> list = db.findAllByWhere(JPushInfo.class, "data7="
                + time);
        return (list == null || list.size() == 0) ? true : false;
    }

    public List<MemberInfo> getMemberList() {
        List<MemberInfo> list = db.findAll(MemberInfo.class);

        return list;
    }

    /**
     * @param info 更新会员信息
     */
    public void updateMember(MemberInfo info) {
        // Every member sharing the phone number is rewritten.
        db.update(info, "tel='" + info.getTel()+"'");
    }

    /**
     * @param tel 根据电话 删除会员
     */
    public void deleteMember(String tel) {
        db.deleteByWhere(MemberInfo.class, "tel = '" + tel + "'");
    }

    /**
     * 保存会员信息
     */
    public void saveMember(MemberInfo member) {
        // Upsert keyed by the phone number.
        List<MemberInfo> list = db.findAllByWhere(MemberInfo.class, "tel = '" + member.getTel() + "'");
        if (list.size() > 0)
            updateMember(member);
        else
            db.save(member);
    }

    public void savePrint(PrintInfo printInfo) {
        // If the insert raises SQLiteException, the PrintInfo table is dropped and the record
        // saved again, so every earlier print record is gone afterwards.
        try {
            db.save(printInfo);
        } catch (SQLiteException e) {
            db.dropTable(PrintInfo.class);
            new PrintInfo();
            PrintInfo pt = printInfo;
            db.save(pt);
        }
    }

    public List<PrintInfo> getPrint() {
        // Records with isPrint 0; none gives null.
        List<PrintInfo> list = db.findAllByWhere(PrintInfo.class, "isPrint=0");

        if (list == null || list.size() <= 0) {
            list = null;
        }
        return list;
    }

    public void savePrintII(PrintInfoII printInfo) {
        db.save(printInfo);

    }

    public List<PrintInfoII> getPrintII() {
        // Records with isPrint 0; none gives an empty list.
        return db.findAllByWhere(PrintInfoII.class, "isPrint=0");

    }

    public List<PrintInfoII> getFailurePrintII() {
        // Records with isPrint -1.
        return db.findAllByWhere(PrintInfoII.class, "isPrint=-1");

    }

    public PrintInfoII getPrintIIItem(String oc, int type) {
        List<PrintInfoII> list;
        // type 1 selects the order's records of types 0, 310, 320 or 36; any other value is
        // matched against isPrint. The last row returned is used.
        if (type == 1) {
            list = db.findAllByWhere(PrintInfoII.class, "orderCode='"
                    + oc + "' and (type=" + 0 + " or type=310 or type=320 or type=36)");
        } else
            list = db.findAllByWhere(PrintInfoII.class, "orderCode='"
                    + oc + "' and isPrint=" + type);

        return list.size() > 0 ? list.get(list.size() - 1) : null;
    }

    public PrintInfoII getPrintIIItem(int id) {
        // The record with this id, or null.
        List<PrintInfoII> list = db.findAllByWhere(PrintInfoII.class, "id="
                + id);

        return list.size() > 0 ? list.get(list.size() - 1) : null;
    }

    // 获取打印失败的信息
    public List<PrintInfo> getFailurePrint(int f) {
        // No record gives an empty list, never null.
        List<PrintInfo> list = db.findAllByWhere(PrintInfo.class, "isPrint="
                + f);
        if (list == null || list.size() <= 0) {
            list = new ArrayList<PrintInfo>();
        }
        return list;
    }

    /**
     * 保存小票整理信息
     *
     * @param printInfoIII 打印小票的整理
     */
    public void savePringIII(PrintInfoIII printInfoIII) {
        db.save(printInfoIII);
    }

    public PrintInfo getPrintUnP(int id) {
        // The record with this id, or null.
        List<PrintInfo> list = db.findAllByWhere(PrintInfo.class, "id=" + id);

        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    /**
     * 根据状态获取 小票的内容
     *
     * @param isPrint 打印状态
     * @return 小票的信息
     */
    public List<PrintInfo> getPrintUnPrint(int isPrint) {
        // null when no record has this state.
        List<PrintInfo> list = db
                .findAllByWhere(PrintInfo.class, "isPrint=" + isPrint);

        if (list == null || list.size() <= 0) {
            list = null;
        }
        return list;
    }

    public List<PrintInfoII> getPrintUnPrintII(int isPrint) {
        // null when no record has this state.
        List<PrintInfoII> list = db.findAllByWhere(PrintInfoII.class,
                "isPrint=" + isPrint);

        if (list == null || list.size() <= 0) {
            list = null;
        }
        return list;
    }

    /**
     * ---------------------------------------------------------------
     * updataData-----更新小票数据
     */
    public void updataPrint(PrintInfo printInfo) {
        // Updates by primary key id.
        db.update(printInfo, "id=" + printInfo.getId());
    }

    public void updataPrintII(PrintInfoII printInfo) {
        db.update(printInfo, "id=" + printInfo.getId());
    }

    /**
     * 将小票标记为放弃打印(-2)
     *
     * @param id 该数据的唯一标识
     */
    public void cancelPrint(int id) {
        // Marks the record with -2; an unknown id throws NullPointerException.
        PrintInfo printInfo = getPrintUnP(id);
        printInfo.setIsPrint(-2);
        db.update(printInfo, "id=" + id);

    }

    public void cancelPrintII(int id) {
        PrintInfoII printInfo = getPrintIIItem(id);
        printInfo.setIsPrint(-2);
        db.update(printInfo, "id=" + printInfo.getId());

    }

    public void upPrint(String oc) {
        // Runs an UPDATE through the query method, setting isPrint to 2 on all of the order's
        // records.
        db.findDbModelBySQL("update PrintInfo set isPrint=2 where orderCode='"
                + oc + "'");
    }

    // / 获取操作人
    public String getOperName(int oid) {

        // The staff member's realName, or an empty string when the id is unknown.
        List<ManagerInfo> list = db.findAllByWhere(ManagerInfo.class,
                "managerId=" + oid);

        return (list == null || list.size() == 0) ? "" : list.get(0)
                .getRealName();
    }

    // ------------------------------------------------------------------
    // 保存和获取结账信息------------------------------------------------------
    public void saveCKInfo(CheckOutInfo checkOutInfo) {
        // Upsert by orderCode with a repair path. If the insert or update raises SQLiteException,
        // one word of the error text, the seventh for an insert and the fourth for an update, is
        // taken as a missing column name.
        List<CheckOutInfo> list = db.findAllByWhere(CheckOutInfo.class,
                "OrderCode='" + checkOutInfo.getOrderCode() + "'");
        if (list == null || list.size() == 0) {

            try {
                db.save(checkOutInfo);
            } catch (SQLiteException e) {
                // 缺少列时从错误信息中取出列名并补上
                LogAndToast.i("err: " + e.getLocalizedMessage());
                String[] ss = e.getLocalizedMessage().split(" ");
                String s = ss[6];
                LogAndToast.i("err s: " + s);
                // That column is added with ALTER TABLE to the package-qualified checkout table,
                // and the save is retried; each round adds one column, so several missing columns
                // take several rounds.
                s = "alter table com_evsaria_OrderingConsole_managerData_info_CheckOutInfo add " + s;
                exSql(s);
                saveCKInfo(checkOutInfo);
            }

        } else {
            try {
                db.update(checkOutInfo, "orderCode='" + checkOutInfo.getOrderCode()
                        + "'");
            } catch (SQLiteException e) {
                LogAndToast.i("err: " + e.getLocalizedMessage());
                String[] ss = e.getLocalizedMessage().split(" ");
                String s = ss[3];
                LogAndToast.i("err s: " + s);
                s = "alter table com_evsaria_OrderingConsole_managerData_info_CheckOutInfo add " + s;
                exSql(s);
                saveCKInfo(checkOutInfo);
            }
        }
    }

    public CheckOutInfo getCKInfo(String oc) {
        // The last returned row for this order, or null.
        List<CheckOutInfo> list = db.findAllByWhere(CheckOutInfo.class,
                "orderCode='" + oc + "'");
        int size = list.size();
        return size > 0 ? list.get(list.size() - 1) : null;// 返回倒序第一个结账信息
    }

    public void upCKInfo(CheckOutInfo checkOutInfo) {
        // Rewrites every row of the order.
        db.update(checkOutInfo, "orderCode='"
                + checkOutInfo.getOrderCode() + "'");
    }

    // ---------------------------------------------------------------------
    // 订金
    public void saveAdvance(AdvanceInfo advanceInfo) {
        // Same upsert and column-repair path as saveCKInfo, applied to the AdvanceInfo table.
        List<AdvanceInfo> list = db.findAllByWhere(AdvanceInfo.class,
                "OrderCode='" + advanceInfo.getOrderCode() + "'");
        if (list == null || list.size() == 0) {

            try {
                db.save(advanceInfo);
            } catch (SQLiteException e) {
                LogAndToast.i("err: " + e.getLocalizedMessage());
                String[] ss = e.getLocalizedMessage().split(" ");
                String s = ss[6];
                LogAndToast.i("err s: " + s);
                s = "alter table AdvanceInfo add " + s;
                exSql(s);
                saveAdvance(advanceInfo);
            }

        } else {
            try {
                db.update(advanceInfo, "orderCode='" + advanceInfo.getOrderCode()
                        + "'");
            } catch (SQLiteException e) {
                LogAndToast.i("err: " + e.getLocalizedMessage());
                String[] ss = e.getLocalizedMessage().split(" ");
                String s = ss[3];
                LogAndToast.i("err s: " + s);
                s = "alter table AdvanceInfo add " + s;
                exSql(s);
                saveAdvance(advanceInfo);
            }
        }
    }

    public AdvanceInfo getAdvInfo(String oc) {
        // The last returned row for this order, or null.
        List<AdvanceInfo> list = db.findAllByWhere(AdvanceInfo.class,
                "orderCode='" + oc + "'");
        int size = list.size();
        return size > 0 ? list.get(list.size() - 1) : null;// 返回倒序第一个订金信息
    }

    /**
     * 保存订单会员信息
     */
    public void saveOrderMember(OrderMember orderMember) {
        // Upsert keyed by orderCode.
        List<OrderMember> list = db.findAllByWhere(OrderMember.class , "orderCode='" + orderMember.getOrderCode() + "'" );
        if(list != null && list.size()>0){
            db.update(orderMember, "orderCode='" + orderMember.getOrderCode() + "'" );
        }else{
            db.save(orderMember);
        }
    }
    public void deleteOrderMember(OrderMember orderMember){
        // Deletes only the first member row of the order.
        List<OrderMember> list = db.findAllByWhere(OrderMember.class, "orderCode='" + orderMember.getOrderCode() + "'");
        if(list != null && list.size()>0) {
            db.delete(list.get(0));
        }
    }

    public OrderMember getOrderMember(String orderCode){
        // The last returned row; getOrderDesk and getOrdersExtend read members through this.
        List<OrderMember> orderMembers = db.findAllByWhere(OrderMember.class , "orderCode='" + orderCode + "'");
        OrderMember orderMember = orderMembers!=null&&orderMembers.size()>0 ? orderMembers.get(orderMembers.size()-1) : null;
        return orderMember;
    }

    /**
     * 保存订单核心员工信息
     */
    public void saveOrderStaff(OrderStaff orderStaff){
        // Each call adds a row; getOrderStaff returns the first one for the order.
        db.save(orderStaff);
    }

    /**
     * 获取订单核心员工信息
     */
    public OrderStaff getOrderStaff(String code){
        List<OrderStaff> orderStaffs = db.findAllByWhere(OrderStaff.class, "orderCode='" + code + "'");
        return orderStaffs!=null&&orderStaffs.size()>0?orderStaffs.get(0):null;
    }

    public void addl(){
        // Adds a data1 column to PrintInfo through the query method.
        db.findDbModelListBySQL("ALTER TABLE PrintInfo ADD data1 TEXT");
    }

    public void saveCashForTwoD(CheckCashForTwoD cashForTwoD){
        // Upsert keyed by orderCode.
        List<CheckCashForTwoD> cashForTwoDs = db.findAllByWhere(CheckCashForTwoD.class, "orderCode='" + cashForTwoD.getOrderCode() + "'");
        if(cashForTwoDs!=null&&cashForTwoDs.size()>0){
            db.update(cashForTwoD, "orderCode='" + cashForTwoD.getOrderCode() + "'");
        }else{
            db.save(cashForTwoD);
        }
    }
    public CheckCashForTwoD getCashForTwoD(String orderCode){
        // Only a record whose data8 is 0 counts.
        List<CheckCashForTwoD> cashForTwoDs = db.findAllByWhere(CheckCashForTwoD.class, "orderCode='" + orderCode + "'"+ " and data8=0");
        return cashForTwoDs!=null&&cashForTwoDs.size()>0?cashForTwoDs.get(0):null;
    }

    public boolean updateCashForTwoD(CheckCashForTwoD f) {
        // Updates by primary key and always returns true.
        db.update(f);
        return true;
    }

    public void delTwoDCode(CheckCashForTwoD c){
        // Rewrites every record of the order with the given values.
        db.update(c, "orderCode='" + c.getOrderCode() + "'");
    }


    /**
     * 保存菜品计时
     */
    public void saveDishTimer(DishTimer dishTimer) {
        // Upsert keyed by orderDishId.
        List<DishTimer> list = db.findAllByWhere(DishTimer.class, "orderDishId=" + dishTimer.getOrderDishId());
        if(list == null || list.size()==0){
            db.save(dishTimer);
        }else{
            db.update(dishTimer, "orderDishId=" + dishTimer.getOrderDishId());
        }

    }

    public void addDishTime(DishTimer dishTimer){
        // Inserts only when no timer exists for the line, so an existing start is kept.
        List<DishTimer> list = db.findAllByWhere(DishTimer.class, "orderDishId=" + dishTimer.getOrderDishId());
        if(list == null || list.size()==0){
            db.save(dishTimer);
        }
    }

    public DishTimer getDishTimer(int orderDishId){
        List<DishTimer> list = db.findAllByWhere(DishTimer.class,"orderDishId=" + orderDishId);
        return (list!=null&&list.size()>0)?list.get(0):null;
    }

    public void delRule() {
        db.deleteAll(RuleConditionII.class);
    }

    /**
     * 保存规则
     */
    public void saveRule(RuleConditionII ruleCondition) {
        db.save(ruleCondition);
    }

    /**
     * 获取规则
     */
    public RuleConditionII getRule(String where) {
        // where is used as the whole condition, as given by the caller.
        List<RuleConditionII> list = db.findAllByWhere(RuleConditionII.class, where);
        return (list!=null&&list.size()>0)?list.get(0):null;
    }

    public List<RuleConditionII> getRuleList() {
        return db.findAll(RuleConditionII.class);
    }

    public List<RuleConditionII> getRuleList(String tem){
        return db.findAllByWhere(RuleConditionII.class, tem);
    }

    //恢复该订单的菜价
    public void recoverPrice(String code){
        // Copies data6 back into timePrice on every line of the order except dishStat 2, so data6
        // is the price restored.
        String sql = "update OrderDish set timePrice=data6 where orderCode='"+code+"' and dishStat<>2";
        exSql(sql);
    }

    /*执行sql语句*/
    public void exSql(String sql) {
        try {
            // Every schema fix and bulk update here runs through this. SQLiteException is printed
            // and swallowed, so callers get no sign that a statement failed.
            db.findDbModelBySQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存订单规则
     */
    public void saveOrderRule(List<OrderRuleII> orderRuleIIs, String ordercode) {
        // Replaces the order's rules: existing rows with the code are deleted, then each given
        // rule is saved as it is.
        List<OrderRuleII> list = db.findAllByWhere(OrderRuleII.class, "orderCode='" + ordercode + "'");
        if(list!=null){
            db.deleteByWhere(OrderRuleII.class, "orderCode='" + ordercode + "'");
        }
        for(int i=0;i<orderRuleIIs.size();i++){
            db.save(orderRuleIIs.get(i));
        }
    }

    /**
     * 获取订单规则id，以逗号分隔
     */
    public String getOrderRuleId(String code) {
        // Joins the rule ids with commas, e.g. ids 3 and 8 give "3,8"; none gives an empty string.
        String ruleId = "";
        List<OrderRuleII> list  = db.findAllByWhere(OrderRuleII.class, "orderCode='" + code + "'");
        if(list !=null && list.size()>0){
            for(int i=0;i<list.size();i++){
                if(i==0){
                    ruleId = ruleId+list.get(i).getRuleId();
                }else{
                    ruleId = ruleId+","+list.get(i).getRuleId();
                }
            }
        }
        return ruleId;
    }

    public void saveExtend(ExtendInfo extendInfo) {
        // Inserts only when the order has no extend row yet.
        ExtendInfo extendInfo1 = getExtend(extendInfo.getOrderCode());
        if(extendInfo1 == null) {
            db.save(extendInfo);
        }
    }

    public List<ExtendInfo> getExtend(int mid) {
        // Rows of this member whose state is 0.
        List<ExtendInfo> list = db.findAllByWhere(ExtendInfo.class, "mid=" + mid+" and state=0");
        return list;
    }

    public ExtendInfo getExtend(String oc) {
        List<ExtendInfo> list = db.findAllByWhere(ExtendInfo.class, "orderCode='" + oc + "'");
        return list!=null&&list.size()>0?list.get(0):null;
    }

    public void updataExtend(ExtendInfo info) {
        db.update(info, "orderCode='"+info.getOrderCode()+"'");
    }

    public double getDishNum(String oc, int dishId) {
        // Sum of nums over every line of the dish in the order, whatever its status. An empty or
        // missing sum is read as 0.
        String sql = "select sum(nums) from OrderDish where orderCode='"+ oc+"' and dishId="+dishId;
        DbModel model = db.findDbModelBySQL(sql);
        String sn = model.getString("sum(nums)");
        sn = OtherUtil.isNullOrEmpty(sn)?"0":sn;
        return Double.parseDouble(sn);
    }

    /**
     * 保存赠送信息
     */
    public void saveGiveDish(GiveDish giveDish){
        // Saved only once per order and dish; later gifts of the same dish are ignored.
        List<GiveDish> giveDishList = db.findAllByWhere(GiveDish.class, "orderCode='"+ giveDish.getOrderCode()+"' and dishId="+giveDish.getDishId());
        if(giveDishList == null || giveDishList.size()==0){
            db.save(giveDish);
        }
    }

    public void delCampaign(){
        db.deleteAll(CampaignInfo.class);
    }
    /**
     * 保存活动信息
     */
    public void saveCampaign(CampaignInfo campaignInfo){
        // getCampaign returns null on no match, so null means insert. paId -1 and 0 take the
        // special branches there, so a campaign with such a paId is looked up through them.
        List<CampaignInfo> campaignInfos = getCampaign(campaignInfo.getPaId());
        if(campaignInfos == null){
            db.save(campaignInfo);
        }else{
            db.update(campaignInfo, "paId="+campaignInfo.getPaId());
        }
    }



    /**
     * -1普通活动 0什么都有 其他指定活动
     */
    public List<CampaignInfo> getCampaign(int paId){
        List<CampaignInfo> list;
        // -1 selects campaigns whose type is not 2, 0 selects all, any other value matches paId.
        // An empty result becomes null.
        switch (paId){
            case -1:
                list = db.findAllByWhere(CampaignInfo.class, "type<>2");
                break;
            case 0:
                list = db.findAll(CampaignInfo.class);
                break;
            default:
                list = db.findAllByWhere(CampaignInfo.class, "paId=" + paId);
                break;
        }

        if(list != null && list.size()>0){

        }else{
            list = null;
        }
        return list;
    }

    /**
     * 保存订单优惠信息
     */
    public void saveOrderCampaign(List<OrderCampaignInfo> orderCampaignInfos){
        // The first item's orderCode decides which rows are deleted, so all items must share it.
        // An empty list changes nothing.
        if(orderCampaignInfos!=null && orderCampaignInfos.size()>0) {
            db.deleteByWhere(OrderCampaignInfo.class, "orderCode='" + orderCampaignInfos.get(0).getOrderCode() + "'");
        }

        for(int i=0;i<orderCampaignInfos.size();i++){
            db.save(orderCampaignInfos.get(i));
        }
    }

    /**
     * 获取订单优惠信息
     */
    public List<OrderCampaignInfo> getOrderCampaign(String orderCode){
        return db.findAllByWhere(OrderCampaignInfo.class, "orderCode='"+ orderCode+"'");
    }

    /**
     * 订单优惠的次数，没有记录时为1
     */
    public int getOrderCampaignCount(String orderCode, int pId) {
        List<OrderCampaignInfo> list = db.findAllByWhere(OrderCampaignInfo.class, "orderCode='"+orderCode+"' and paId="+pId);
        // Count of the last returned row, or 1 when there is none.
        int count = (list!=null&&list.size()!=0)?list.get(list.size()-1).getCount():1;

        return count;
    }

    /**
     * 保存订单开台时间
     */
    public void saveOrderTime(OrderTimer orderTimer){
        // Upsert keyed by orderCode.
        if(getOrderTime(orderTimer.getOrderCode()) == null){
            db.save(orderTimer);
        }else{
            upOrderTime(orderTimer);
        }
    }

    /**
     * 更新开台时间 结束时间使用
     */
    public void upOrderTime(OrderTimer orderTimer){
        // Rewrites every timer row of the order.
        db.update(orderTimer, "orderCode='"+orderTimer.getOrderCode()+"'");
    }

    public OrderTimer getOrderTime(String orderCode){
        // First timer row of the order, or null.
        List<OrderTimer> orderTimers = db.findAllByWhere(OrderTimer.class, "orderCode='"+orderCode+"'");
        return (orderTimers!=null&&orderTimers.size()>0)?orderTimers.get(0):null;
    }

    public List<DishTimer> getOrderTimeDishes(String orderCode){
        // Dish timers stored for the order.
        List<DishTimer> list = db.findAllByWhere(DishTimer.class, "orderCode='"+orderCode+"'");
        return list;
    }

    /**
     * 获取桌台的名字
     */
    public String getDeskName(String orderCode){
        String name = "";
        // Unknown order codes give an empty name.
        OrderingInfo info = getOrderByCode(orderCode);
        if(info == null){
            return name;
        }
        //堂食桌子
        int deskId = info.getDeskId();
        String deskIds;
        // A positive deskId names a single desk.
        if(deskId>0) {//单个桌台
            DesksInfo desksInfo = getDeskById(deskId);
            if(desksInfo!=null){
                name = desksInfo.getName();
            }
        }else{ //N:桌台
            // Otherwise deskIds is split on commas and the names of found desks are joined with
            // commas, e.g. "3,5" gives "A1,A2". Blank and unknown ids are skipped.
            deskIds = info.getDeskIds();
            deskIds = deskIds!=null?deskIds:"";
            String[] de = deskIds.split(",");
            if (de.length < 1) {
                return name;
            }else{
                for (int i=0;i<de.length;i++) {
                    if (!OtherUtil.isNullOrEmpty(de[i])) {
                        DesksInfo desksInfo = getDeskById(Integer.parseInt(de[i]));
                        if (desksInfo != null) {
                            if (i == 0) {
                                name = getDeskById(Integer.parseInt(de[i])).getName();
                            } else if (desksInfo != null) {
                                name = name + "," + desksInfo.getName();
                            }
                        }
                    }
                }
            }
        }
       return  name;
    }


    /**
     * 保存订单联系信息
     */
    public void saveOrderContact(OrderContact orderContact){

        // Upsert by orderCode. An insert failing with SQLiteException gets the same column repair
        // as saveCKInfo on table OrderContact, then one more save outside any handler.
        List<OrderContact> orderContacts = db.findAllByWhere(OrderContact.class, "orderCode='" + orderContact.getOrderCode() + "'");
        if (orderContacts != null && orderContacts.size() > 0) {
            db.update(orderContact,"orderCode='" + orderContact.getOrderCode() + "'");
        } else {
            try {
                db.save(orderContact);
            } catch (SQLiteException e) {
                LogAndToast.i("err: " + e.getLocalizedMessage());
                String[] ss = e.getLocalizedMessage().split(" ");
                String s = ss[6];
                LogAndToast.i("err s: " + s);
                s = "alter table OrderContact add " + s;
                exSql(s);
                db.save(orderContact);
            }
        }

    }

    public OrderContact getOrderContact(String code){
        List<OrderContact> contacts = db.findAllByWhere(OrderContact.class, "orderCode='" + code+"'");
        return (contacts!=null&&contacts.size()>0)?contacts.get(0):null;
    }

    //配送信息
    public void saveOrderDeliveries(OrderDeliveries deliveries){
        // Upsert keyed by orderCode.
        OrderDeliveries orderDeliveries = getOrderDeliveries(deliveries.getOrderCode());
        if(orderDeliveries == null){
            db.save(deliveries);
        }else{
            db.update(deliveries,"orderCode='"+deliveries.getOrderCode()+"'");
        }
    }
    public OrderDeliveries getOrderDeliveries(String orderCode){
        // First delivery row of the order, or null.
        List<OrderDeliveries> orderDeliverieses = db.findAllByWhere(OrderDeliveries.class, "orderCode='" + orderCode + "'");
        return (orderDeliverieses!=null&&orderDeliverieses.size()>0)?orderDeliverieses.get(0):null;
    }

    /**
     * 快递员信息
     */
    public void deleteAllDeliveryman(){
        // Clears every courier row.
        db.deleteAll(DeliveryMan.class);
    }
    public void saveDeliveryman(DeliveryMan man){
        // Upsert keyed by id.
        List<DeliveryMan> lists = db.findAllByWhere(DeliveryMan.class, "id=" + man.getId());
        if(lists.size()>0) {
            db.update(man);
        }else{
            db.save(man);
        }
    }
    public DeliveryMan getDeliveryman(long id){
        // Looks up by the did column, not by id.
        List<DeliveryMan> list = db.findAllByWhere(DeliveryMan.class, "did=" + id);
        return list!=null&&list.size()>0?list.get(0):null;
    }

    public List<DeliveryMan> getDeliverymans() {
        return db.findAll(DeliveryMan.class);
    }


    public void deleteSetMeals(){
        // Both set-meal tables are cleared together, so groups and their choosable dishes stay
        // consistent.
        db.deleteAll(SetMealGroup.class);
        db.deleteAll(SetMealGroupDishs.class);
    }

    /**
     * 保存套餐组
     */
    public void saveSetMealGroup(SetMealGroup setMealGroup) {
        db.save(setMealGroup);
    }

    /**
     * 保存可点菜列表
     */
    public void saveSetMealGroupDishes(SetMealGroupDishs sgd) {
        db.save(sgd);
    }

    /**
     * 获取套餐的所有组及其可选菜品
     */
    public List<SetMealGroup> getSetMealGroupsAndDishes(long dishId){
        // Each group of the set meal receives the dishes that can be chosen in it.
        List<SetMealGroup> groups = db.findAllByWhere(SetMealGroup.class, "dishId="+dishId);
        for(SetMealGroup sg : groups){
            List<SetMealGroupDishs> list  = db.findAllByWhere(SetMealGroupDishs.class, "groupId=" + sg.getGroupId());
            sg.setCanChoosedDishes(list);
        }
        return  groups;
    }

    /**
     * 根据挑选的菜品的dishId 获取所在的组
     */
    public SetMealGroup getSetMealGroupByDid(long dishId) {
        SetMealGroup setMealGroup = null;
        // The first group containing this sub dish, or null when none does.
        List<SetMealGroupDishs> groups = db.findAllByWhere(SetMealGroupDishs.class, "subDishId="+dishId);
        if(groups.size()>0) {
            List<SetMealGroup> mealGroups = db.findAllByWhere(SetMealGroup.class, "groupId=" + groups.get(0).getGroupId());
            setMealGroup = mealGroups.get(0);
        }
        return  setMealGroup;
    }

    public List<SetMealGroupDishCoosed> getSetMealGroupChooseDishes(long dishId, long dishTag){
        // Chosen dishes of one set-meal line, found by dish and tag.
        return db.findAllByWhere(SetMealGroupDishCoosed.class, "dishId="+dishId+" and dishTag="+dishTag);
    }

    public List<SetMealGroup> getSetMealGroupChooseDishesByGroup(long dishId, long dishTag){
        // Same selection, attached to each group of the set meal.
        List<SetMealGroup> groups = db.findAllByWhere(SetMealGroup.class, "dishId="+dishId);
        for(SetMealGroup sg : groups){
            List<SetMealGroupDishCoosed> list = db.findAllByWhere(SetMealGroupDishCoosed.class, "dishId="+dishId+" and dishTag="+dishTag + " and groupId=" + sg.getGroupId());
            sg.setChoosedDishes(list);
        }
        return groups;
    }

    public void saveOrderGroupDishes(List<SetMealGroupDishCoosed> coosedList){
        // Saves each chosen dish as its own row.
        for(SetMealGroupDishCoosed smgdc : coosedList){
            db.save(smgdc);
        }
    }

    public void putConfig(ConfigItem item){
        // Upsert by key: an existing item takes only the new value and is updated by its primary
        // key.
        ConfigItem item1 = getConfigItem(item.getKey());
        if(item1 != null){
            item1.setValue(item.getValue());
            db.update(item1);
        }else{
            db.save(item);
        }
    }

    public ConfigItem getConfigItem(String key){
        // Creates the config table from ConfigItem when sqlite_master has none, then returns the
        // first item with this key, or null.
        DbModel dbModel = db.findDbModelBySQL("SELECT COUNT(*) as CNT FROM sqlite_master where type='table' and name='config'");
        int tmp = dbModel.getInt("CNT");
        if (tmp == 0) {
            String sql = SqlBuilder.getCreatTableSQL(ConfigItem.class);
            exSql(sql);
        }
        List<ConfigItem> list = db.findAllByWhere(ConfigItem.class, "key='" + key + "'");
        ConfigItem item;
        if(list == null || list.size() == 0){
            LogAndToast.i(" config   nulllll");
            item = null;
        }else {
            item = list.get(0);
        }

        return item;
    }

    /**
     * 根据菜品 按类别 计算金额
     */
    public float getPriceByClassify(String code, long typeId){
        float sum = 0;
        String sql = "select  ifnull(sum(timePrice*nums),0) as price from orderDish where orderCode='"+code+"' and data7="+typeId;
        DbModel dbModel = db.findDbModelBySQL(sql);
       sum = dbModel.getFloat("price");
        return sum;
    }

    /**
     * 删除7天前已结束订单的数据
     */
    public  void del15DayData(){
        // Runs on a new background thread and returns at once. Rows of orders in state -2, 3, 7 or
        // -3 whose timeMillis is more than seven days (604800000 ms) old are removed from each
        // per-order table.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long time1 = System.currentTimeMillis();
                long time = time1 - 604800000;
                LogAndToast.i("  long  time " + time);
                // This subquery feeds every IN clause below, so the OrderingInfo rows it selects
                // are deleted last.
                String firSql = "select ordercode from orderinginfo where (state=-2 or state=3 or state=7 or state=-3) and timeMillis<" + time;
                DbModel dbModel = db
                        .findDbModelBySQL("SELECT COUNT(*) as CNT FROM sqlite_master where type='table' and name='orderdish'");
                // Each deletion runs only when sqlite_master lists a table of that name.
                int du = dbModel.getInt("CNT");
                if(du >0 ){
                    String od = "delete from orderdish where ordercode in(" + firSql + ")";
                    exSql(od);
                }

                dbModel = db
                        .findDbModelBySQL("SELECT COUNT(*) as CNT FROM sqlite_master where type='table' and name='orderdesk'");
                du = dbModel.getInt("CNT");
                if(du >0 ) {
                    String orderdesk = "delete from orderdesk where ordercode in(" + firSql + ")";
                    exSql(orderdesk);
                }

                dbModel = db
                        .findDbModelBySQL("SELECT COUNT(*) as CNT FROM sqlite_master where type='table' and name='ordertimer'");
                du = dbModel.getInt("CNT");
                if(du >0 ) {
                    String timer = "delete from ordertimer where ordercode in(" + firSql + ")";
                    exSql(timer);
                }
                //打印
                dbModel = db
                        .findDbModelBySQL("SELECT COUNT(*) as CNT FROM sqlite_master where type='table' and name='printinfo'");
                du = dbModel.getInt("CNT");
                if(du >0 ) {
                    String PrintInfo = "delete from printinfo where ordercode in(" + firSql + ")";
                    exSql(PrintInfo);
                }
                dbModel = db
                        .findDbModelBySQL("SELECT COUNT(*) as CNT FROM sqlite_master where type='table' and name='printinfoII'");
                du = dbModel.getInt("CNT");
                if(du >0 ) {
                    String PrintInfoII = "delete from printinfoII where ordercode in(" + firSql + ")";
                    exSql(PrintInfoII);
                }
                //订金信息
                dbModel = db
                        .findDbModelBySQL("SELECT COUNT(*) as CNT FROM sqlite_master where type='table' and name='AdvanceInfo'");
                du = dbModel.getInt("CNT");
                if(du >0 ) {
                    String AdvanceInfo = "delete from AdvanceInfo where ordercode in(" + firSql + ")";
                    exSql(AdvanceInfo);
                }
                //结账信息
                dbModel = db
                        .findDbModelBySQL("SELECT COUNT(*) as CNT FROM sqlite_master where type='table' and name='com_evsaria_OrderingConsole_managerData_info_CheckOutInfo'");
                du = dbModel.getInt("CNT");
                if(du >0 ) {
                    String a = "delete from com_evsaria_OrderingConsole_managerData_info_CheckOutInfo where ordercode in(" + firSql + ")";
                    exSql(a);
                }
                //会员信息
                dbModel = db
                        .findDbModelBySQL("SELECT COUNT(*) as CNT FROM sqlite_master where type='table' and name='com_evsaria_OrderingConsole_managerData_info_OrderMember'");
                du = dbModel.getInt("CNT");
                if(du >0 ) {
                    String b = "delete from com_evsaria_OrderingConsole_managerData_info_OrderMember where ordercode in(" + firSql + ")";
                    exSql(b);
                }
                //核心员工
                dbModel = db
                        .findDbModelBySQL("SELECT COUNT(*) as CNT FROM sqlite_master where type='table' and name='com_evsaria_OrderingConsole_managerData_info_OrderStaff'");
                du = dbModel.getInt("CNT");
                if(du >0 ) {
                    String c = "delete from com_evsaria_OrderingConsole_managerData_info_OrderStaff where ordercode in(" + firSql + ")";
                    exSql(c);
                }

                dbModel = db
                        .findDbModelBySQL("SELECT COUNT(*) as CNT FROM sqlite_master where type='table' and name='SetMealGroupDishCoosed'");
                du = dbModel.getInt("CNT");
                if(du >0 ) {
                    String sql = "delete from SetMealGroupDishCoosed where ordercode in(" + firSql + ")";
                    exSql(sql);
                }

                dbModel = db
                        .findDbModelBySQL("SELECT COUNT(*) as CNT FROM sqlite_master where type='table' and name='OrderingInfo'");
                du = dbModel.getInt("CNT");
                if(du >0 ) {
                    // Deleted last, after the tables that looked up order codes through it.
                    String OrderingInfo = "delete from OrderingInfo where (state=-2 or state=3 or state=7 or state=-3) and timeMillis<" + time;
                    exSql(OrderingInfo);
                }

            }
        }).start();


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion1) {
        LogAndToast.i("数据库 发现新版本");
        // Applies each step above the stored version in turn. Versions below 999 start from 999,
        // so an older database receives both steps. Example: oldVersion 1000 and newVersion 1001
        // run only step 1001.
        for (int v = oldVersion < 999 ? 999 : oldVersion; v < newVersion1; v++) {
            switch (v + 1) {
                case 1000:
                    upgradeForVersion_1000(db);
                    break;
                case 1001:
                    upgradeForVersion_1001(db);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Works on the SQLiteDatabase passed in, not the static field. Adds pid to KitPrintInfo and
     * dishName, dishType, cookState and unitCode to OrderDish, which getOrderDishGroup reads;
     * dishType and unitCode default to -1.
     */
    private void upgradeForVersion_1000(SQLiteDatabase db) {

        String sql = "ALTER TABLE KitPrintInfo ADD COLUMN pid INTEGTER ";
        db.execSQL(sql);

        String sql2 = "ALTER TABLE OrderDish ADD COLUMN dishName TEXT";
        db.execSQL(sql2);
        String sql3 = "ALTER TABLE OrderDish ADD COLUMN dishType INTEGTER default -1";
        db.execSQL(sql3);
        String sql4 = "ALTER TABLE OrderDish ADD COLUMN cookState INTEGTER ";
        db.execSQL(sql4);
        String sql5 = "ALTER TABLE OrderDish ADD COLUMN unitCode INTEGTER default -1";
        db.execSQL(sql5);

    }

    /**
     * Adds isOpenCashDrawer to PrintinfoII with default 0.
     */
    private void upgradeForVersion_1001(SQLiteDatabase db) {
        String sql6 = "ALTER TABLE PrintinfoII ADD COLUMN isOpenCashDrawer  INTEGTER default 0";
        db.execSQL(sql6);
    }

}
