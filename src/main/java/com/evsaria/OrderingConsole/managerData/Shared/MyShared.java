/*
 * Typed get and save pairs for app settings and state, each keyed by a fixed string in one
 * ConfigSaveUtils store built from the context and the static DatabaseHelper. Every save puts its
 * values and then calls commit once. Every getter supplies a default that is returned when the key
 * holds nothing. Some settings travel as fixed-layout arrays whose index order must match between
 * the save and get methods. Several flags are kept as ints, and only a stored 1 counts as true.
 */
package com.evsaria.OrderingConsole.managerData.Shared;

import android.content.Context;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.ConfigSaveUtils;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;

/**
 * sharedpreference
 */
public class MyShared {
    private Context context;
    /**
     * Static, so it is shared by every instance; the two-argument constructor replaces it for all
     * of them.
     */
    public static DatabaseHelper db = null;
    ConfigSaveUtils sp;
    ConfigSaveUtils editor;

    public MyShared(Context context) {
        this.context = context;
        // When db is already set, the existing helper is reused for this instance's store.
        if (db == null)
            new DatabaseHelper(context);
        // sp and editor point to one object, so reads and writes go through the same store.
        sp = editor = new ConfigSaveUtils(context, db);
    }

    public MyShared(Context context, DatabaseHelper databaseHelper) {
        this.context = context;
        db = databaseHelper;
        sp = editor = new ConfigSaveUtils(context, db);
    }

    /** 顾客信息刷新时间保存 */
    public void saveCustomerRefreshTime(long time) {
        // The key must keep exactly this spelling, or previously saved times are no longer found.
        editor.putLong("customer_redresh_time", time);
        editor.commit();
    }


    public long getCustomerRefreshTime() {
        // Returns 0 when no time has been saved.
        return sp.getLong("customer_redresh_time", 0);
    }

    /** 催菜 */
    public void saveCui(String orderCord) {
        // There is one entry per order code: for code "A12" the key is "CUI_CAI_TIMEA12". The
        // value is in whole seconds, so 5,999 ms since the epoch is stored as 5.
        editor.putLong("CUI_CAI_TIME" + orderCord, System.currentTimeMillis() / 1000);
        editor.commit();
    }

    public long getCui(String orderCord) {
        // Returns 0 for an order code that has never been saved here.
        return sp.getLong("CUI_CAI_TIME" + orderCord, 0);
    }

    /** daihao */
    public void saveDH(String s) {
        editor.putString("daihao", s);
        editor.commit();
    }

    public String getDH() {
        // Returns an empty string when nothing is saved.
        return sp.getString("daihao", "");
    }

    /** 自动登录信息 */
    public void saveUserPsd(String user, String psd) {
        // Both values go into a single commit.
        editor.putString("user_name", user);
        editor.putString("user_psd", psd);
        editor.commit();
    }

    public String getUserName() {
        // Returns an empty string when no user name has been saved.
        return sp.getString("user_name", "");
    }

    public String getUserPsd() {
        return sp.getString("user_psd", "");
    }

    /***手动入座上桌时间***/
    public void saveUpTime(int t) {
        editor.putInt("up_time", t);
        editor.commit();
    }

    public int getUpTime() {
        // Returns 2 when nothing is saved.
        return sp.getInt("up_time", 2);
    }

    /*****时间戳******/
    public void saveTimemillis(long time) {
        editor.putLong("time_millis", time);
        editor.commit();
    }

    public long getTimemillis() {
        return sp.getLong("time_millis", 0);
    }

    /*******
     * 各个项目的信息
     ********/
    public int[] getMs() {
        // The index order here must match saveM. Defaults are 1 for indices 0 to 3 and for index
        // 8, and 0 for all the rest.
        int mxt[] = {sp.getInt("menu_yd", 1), // 0
                sp.getInt("menu_pd", 1),   // 1
                sp.getInt("menu_wm", 1),   // 2
                sp.getInt("menu_kh", 1),   // 3
                sp.getInt("menu_mrwm", 0), // 4
                sp.getInt("set_ck_psd", 0),  // 5
                sp.getInt("set_ck_sms", 0),  // 6
                sp.getInt("set_ck_kuai", 0),  // 7
                sp.getInt("set_ck_remind", 1),  // 8
                sp.getInt("set_order_code", 0),  //  9
                sp.getInt("set_dish_time", 0)    // 10
        };

        return mxt;
    }

    /**
     * m needs at least 11 entries. A shorter array throws ArrayIndexOutOfBoundsException before
     * commit is reached, and entries past index 10 are ignored.
     */
    public void saveM(int[] m) {
        editor.putInt("menu_yd", m[0]);
        editor.putInt("menu_pd", m[1]);
        editor.putInt("menu_wm", m[2]);
        editor.putInt("menu_kh", m[3]);
        editor.putInt("menu_mrwm", m[4]);
        editor.putInt("set_ck_psd", m[5]);
        editor.putInt("set_ck_sms", m[6]);
        editor.putInt("set_ck_kuai", m[7]);
        editor.putInt("set_ck_remind", m[8]);
        editor.putInt("set_order_code", m[9]);
        editor.putInt("set_dish_time", m[10]);
        editor.commit();
    }

    /****
     * 登录的时间
     **********/
    public void saveLoginTime(long t) {
        editor.putLong("loginTime", t);
        editor.commit();
    }

    public long getLoginTime() {
        return sp.getLong("loginTime", 0);
    }

    /*****推送成功的时间********/
    public void saveJPushTime(long t) {
        editor.putLong("JPushTime", t);
        editor.commit();
    }

    public long getJPushTime() {
        return sp.getLong("JPushTime", 0);
    }

    /*****保存打印成功的时间********/
    public void savePrintTime(long t) {
        editor.putLong("printTime", t);
        editor.commit();
    }

    public long getPrintTime() {
        return sp.getLong("printTime", 0);
    }

    /*****餐厅id*****/
    public void saveShopId(String id) {
        editor.putString("shop_id", id);
        editor.commit();
    }

    public String getShopId() {
        // Stored as a string under shop_id with default "100"; the int store id read by getShopID
        // uses a separate key.
        return sp.getString("shop_id", "100");
    }

    /*******IP地址类型**********/
    public void saveIpType(int ipType) {
        editor.putInt("ip_type", ipType);
        editor.commit();
    }

    public int getIpType() {
        return sp.getInt("ip_type", 0);
    }

    /****卡类型*****/
    public void saveCardType(int type) {
        editor.putInt("card_type", type);
        editor.commit();
    }

    public int getCardType() {
        return sp.getInt("card_type", 0);
    }

    public void saveRoundTime(int type) {
        editor.putInt("round_time", type);
        editor.commit();
    }

    public int getRoundTime() {
        // Falls back to AppContext.RoundTime when nothing is saved.
        return sp.getInt("round_time", AppContext.RoundTime);
    }

    /******提前确认短信************/
    public void saveConfirmationTel(String tel) {
        editor.putString("confirmationTel", tel);
        editor.commit();
    }

    public String getConfirmationTel() {
        return sp.getString("confirmationTel", "");
    }

    /*****本周的时间段*******/
    public void saveSettingTime(long[] m) {
        // m needs at least 14 entries, which are stored under set_0 to set_13 in index order.
        editor.putLong("set_0", m[0]);
        editor.putLong("set_1", m[1]);
        editor.putLong("set_2", m[2]);
        editor.putLong("set_3", m[3]);
        editor.putLong("set_4", m[4]);
        editor.putLong("set_5", m[5]);
        editor.putLong("set_6", m[6]);
        editor.putLong("set_7", m[7]);
        editor.putLong("set_8", m[8]);
        editor.putLong("set_9", m[9]);
        editor.putLong("set_10", m[10]);
        editor.putLong("set_11", m[11]);
        editor.putLong("set_12", m[12]);
        editor.putLong("set_13", m[13]);
        editor.commit();
    }

    public long[] getSettingTime() {
        // Always returns 14 values, and any unsaved slot reads as 0.
        long m[] = {sp.getLong("set_0", 0),
                sp.getLong("set_1", 0),
                sp.getLong("set_2", 0),
                sp.getLong("set_3", 0),
                sp.getLong("set_4", 0),
                sp.getLong("set_5", 0),
                sp.getLong("set_6", 0),
                sp.getLong("set_7", 0),
                sp.getLong("set_8", 0),
                sp.getLong("set_9", 0),
                sp.getLong("set_10", 0),
                sp.getLong("set_11", 0),
                sp.getLong("set_12", 0),
                sp.getLong("set_13", 0)
        };

        return m;
    }

    /******本周接单开单时间戳********/
    public void saveUpTimemillis(long time) {
        editor.putLong("up_timemillis", time);
        editor.commit();
    }

    public long getUpTimemillis() {
        return sp.getLong("up_timemillis", 0);
    }

    public void saveKfcCode(String[] kfc) {
        // kfc needs at least 4 entries, and their order maps onto these four keys in the same
        // order getKfcCode reads them.
        editor.putString("kfc_type", kfc[0]);
        editor.putString("kfc_code_type", kfc[1]);
        editor.putString("kfc_code_min", kfc[2]);
        editor.putString("kfc_code_max", kfc[3]);
        editor.commit();
    }

    public String[] getKfcCode() {
        // Each slot returns the string "-1" when it has not been saved.
        String[] code = {sp.getString("kfc_type", "-1"),
                sp.getString("kfc_code_type", "-1"),
                sp.getString("kfc_code_min", "-1"),
                sp.getString("kfc_code_max", "-1")};
        return code;
    }

    /*****平板网络状态*****/
    public void saveNetState(int state) {
        editor.putInt("net_state", state);
        editor.commit();
    }

    public int getNetState() {
        // Returns 0 when no state is saved.
        return sp.getInt("net_state", 0);
    }

    /****MAC地址保存*****/
    public void saveMac(String mac) {
        editor.putString("my_mac", mac);
        editor.commit();
    }

    public String getMyMac() {
        // Falls back to the get_mac_fail string resource, so callers get text rather than an empty
        // value when no address was saved.
        return sp.getString("my_mac", context.getString(R.string.get_mac_fail));
    }

    /******是否退出登录***********/
    public void saveIsExit(boolean isExit) {
        editor.putBoolean("is_exit", isExit);
        editor.commit();
    }

    public boolean isExit() {
        // Returns false until saveIsExit stores true.
        return sp.getBoolean("is_exit", false);
    }

    /******是否是主机***********/
    public void saveIsHost(boolean isHost) {
        editor.putBoolean("is_host", isHost);
        editor.commit();
    }

    public boolean isHost() {
        // Returns false when nothing is saved.
        return sp.getBoolean("is_host", false);
    }

    /*************是否首次登录*********/
    public void saveIsfirstLogin() {
        // Only ever writes false; nothing in this class sets the flag back to true.
        editor.putBoolean("is_first", false);
        editor.commit();
    }

    public boolean IsfirstLogin() {
        // Returns true until saveIsfirstLogin has been called.
        return sp.getBoolean("is_first", true);
    }

    /****主机IP*****/
    public void saveHostIp(String ip) {
        editor.putString("host_ip", ip);
        editor.commit();
    }

    public String getHostIp() {
        return sp.getString("host_ip", "");
    }

    public void saveIsTea(int tea) {
        editor.putInt("teaCode", tea);
        editor.commit();
    }

    public int isTea() {
        // Returns the stored int unchanged, 0 when unsaved, rather than a boolean.
        return sp.getInt("teaCode", 0);
    }

    /******小米MAC地址**********/
    public void saveXiaomiMac(String miMac) {
        editor.putString("mi_mac", miMac);
        editor.commit();
    }

    public String getMiMac() {
        return sp.getString("mi_mac", "");
    }

    /****平板设备号****/
    public void saveVCode(int vcode) {
        editor.putInt("vcode", vcode);
        editor.commit();
    }

    public int getVCode() {
        return sp.getInt("vcode", 0);
    }

    /****设置P屏====B屏*****/
    public int getTerminalModel() {
        // Returns 0 when no model is saved.
        return sp.getInt("tmodel", 0);
    }

    public void saveTerminalModel(int tmodel) {
        editor.putInt("tmodel", tmodel);
        editor.commit();
    }

    /*****服务员出餐pad主动推送出餐信息**************/
    public boolean isNeedWaiterPushOutOrder() {
        int isNeed = sp.getInt("isNeedWaiterPushOutOrder", 0);
        // Only a stored 1 reads as true; 0, 2 or any other value reads as false.
        return isNeed == 1 ? true : false;
    }

    /****是否服务员出餐pad主动推送出餐信息***/
    public void saveIsNeedWaiterPushOutOrder(int tag) {
        editor.putInt("isNeedWaiterPushOutOrder", tag);
        editor.commit();
    }

    /*****是否支持多个外卖app下单**************/
    public boolean isSupportDeliveryApp() {
        int isNeed = sp.getInt("isSupportDeliveryApp", 0);
        // The same rule applies: only a stored 1 is true.
        return isNeed == 1 ? true : false;
    }

    /****是否支多个外卖平台**/
    public void saveIsSupportDeliveryApp(int tag) {
        editor.putInt("isSupportDeliveryApp", tag);
        editor.commit();
    }

    /*****是否打印关注微信二维码**************/
    public boolean isPrintQRCodeForAttentionWX() {
        // The key differs from the method name: it is isPrintCodeForAttentionWX, the same key the
        // save method below writes.
        int isNeed = sp.getInt("isPrintCodeForAttentionWX", 0);
        // Logs the raw stored value before converting it.
        LogAndToast.i("isPrintQRCodeForAttentionWX " + isNeed);
        return isNeed == 1 ? true : false;
    }

    /******是否打印关注微信二维码**/
    public void saveIsPrintQRCodeForAttentionWX(int tag) {
        editor.putInt("isPrintCodeForAttentionWX", tag);
        LogAndToast.i("sssssisPrintQRCodeForAttentionWX " + tag);
        editor.commit();
    }

    /*****是否强制结算**************/
    public boolean isForcibleReckon() {
        // Stored under isClearNum; only a stored 1 means true.
        int isNeed = sp.getInt("isClearNum", 0);
        return isNeed == 1 ? true : false;
    }

    /******是否强制结算**/
    public void saveForcibleReckon(int tag) {
        editor.putInt("isClearNum", tag);
        editor.commit();
    }

    public void saveFormatCountPrice(int tag) {
        editor.putInt("formatCountPrice", tag);
        // The value is logged before commit runs.
        LogAndToast.i("formatCountPrice--" + tag);
        editor.commit();
    }

    public int getFormatCountPrice() {
        // Returns 10 when nothing is saved.
        int formatCountPrice = sp.getInt("formatCountPrice", 10);
        return formatCountPrice;
    }

    /**
     * 0 正式; 1 试用; 2 过期;
     */
    public int getVersionType() {
        // Returns 0 when nothing has been saved.
        int versionType = sp.getInt("version_type", 0);
        return versionType;
    }

    public void saveVersionType(int tag) {
        editor.putInt("version_type", tag);
        editor.commit();
    }

    public long getOverdueTime() {
        // Returns 0 when no overdue time is saved.
        long overdueTime = sp.getLong("overdue_time", 0);
        return overdueTime;
    }

    public void saveOverdueTime(long time) {
        editor.putLong("overdue_time", time);
        editor.commit();
    }

    public int getDiscountAmount() {
        // Returns 200 when nothing is saved.
        int overdueTime = sp.getInt("discount_amount", 200);
        return overdueTime;
    }

    public void saveDiscountAmount(int time) {
        editor.putInt("discount_amount", time);
        editor.commit();
    }

    public int getShopID() {
        // The int store id is kept under store_id, independent of the string shop_id.
        int shopid = sp.getInt("store_id", 0);
        return shopid;
    }

    public void saveShopID(int shopid) {
        editor.putInt("store_id", shopid);
        editor.commit();
    }

    public int getShopLevel() {
        int shopid = sp.getInt("shop_level", 0);
        return shopid;
    }

    public void saveShopLevel(int shopLevel) {
        // Stored under shop_level; getShopLevel returns 0 until this has been called.
        editor.putInt("shop_level", shopLevel);
        editor.commit();
    }
}
