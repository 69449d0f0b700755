package com.evsaria.OrderingConsole;

import android.app.Activity;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evsaria.OrderingConsole.activity.MenuSetActivity;
import com.evsaria.OrderingConsole.activity.OrderAddActivity;
import com.evsaria.OrderingConsole.activity.SettingActivity;
import com.evsaria.OrderingConsole.clientActivity.OrderDeskClient;
import com.evsaria.OrderingConsole.managerData.Shared.CacheFile;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerUI.MainActivity;
import com.evsaria.OrderingConsole.managerUI.MyActivity;
import com.hqc.updatechecker.AutoUpdateChecker;
import com.koushikdutta.async.http.body.MultipartFormDataBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (tile 22): the cloud download (rows 0-12), sold-out limits, printers, the update check (row 13). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    private AppDriver app;
    private CloudStandIn cloud;
    private Object shops;
    private AppDriver.NetPrinter printer;

    @Before
    public void keepCloud() throws Exception {
        cloud = AppDriver.cloud();
        // Parsing the serialized data gives a copy that later edits to cloud.data() do not reach.
        shops = new JSONObject(cloud.data().toString()).get("shops");
    }

    @After
    public void close() throws Exception {
        if (app != null) {
            app.close();
        }
        if (printer != null) {
            printer.close();
        }
        synchronized (cloud) {   // the stand-in serves the whole JVM: put its data back
            cloud.data().put("shops", shops).remove("failing");
            cloud.data().remove("appVersion");
            cloud.save();
        }
    }

    private JSONObject shop() throws Exception {
        return cloud.data().getJSONArray("shops").getJSONObject(0);
    }

    /**
     * A new helper each call, so each read goes to the database as it is at that moment.
     */
    private static DatabaseHelper db() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /** The visible texts of each row of a list. */
    static List<String> rows(AdapterView<?> lv) {
        // For each adapter position a fresh row view is built, and its texts are joined, for
        // example "Kung Pao Chicken|28|份".
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            List<String> t = new ArrayList<>();
            collect(lv.getAdapter().getView(i, null, lv), t);
            out.add(String.join("|", t));
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Only visible TextViews with text count; hidden or empty ones add nothing.
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        // The loop condition checks visibility too, so a hidden group's children are skipped
        // entirely; texts come in depth-first order.
        for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static void clickRow(Activity a, int list, int i) {
        AdapterView<?> lv = a.findViewById(list);
        // The position is passed as the item id as well, unlike the clickItem helper that asks the
        // adapter.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
    }

    /** Logs in and waits for the first login's download to end (the driver's own wait also sees earlier tests' steps). */
    private void login() throws Exception {
        // The mark is taken before the driver starts, so requests from earlier tests are not
        // counted.
        int mark = cloud.served().size();
        app = new AppDriver(AppDriver.MAC);
        app.loggedIn("admin", "123456");
        assertTrue(app.runUntil(() -> servedSince(mark).contains("2.0/food/getOrderCodeList"), 30000));
        // A short extra run lets the steps after the last route finish.
        app.run(500);
    }

    private <T extends Activity> T open(int tile, Class<T> cls) throws Exception {
        // Tiles are clicked on the MainActivity screen, even when another screen is on top.
        app.screen(MainActivity.class).findViewById(tile).performClick();
        return child(cls);
    }

    private <T extends Activity> T child(Class<T> cls) throws Exception {
        assertTrue(app.runUntil(() -> cls.isInstance(app.current()), 20000));
        return cls.cast(app.current());
    }

    private void back(Activity screen) throws Exception {
        // The screen is finished, and the helper waits until MainActivity is current again.
        screen.finish();
        assertTrue(app.runUntil(() -> app.current() instanceof MainActivity, 20000));
    }

    /** The routes asked for since the mark, but those that Main and UploadService ask for on their own. */
    private List<String> servedSince(int mark) {
        List<String> s = new ArrayList<>(cloud.served().subList(mark, cloud.served().size()));
        // removeAll drops every occurrence of both routes.
        s.removeAll(List.of("2.0/food/GetCheckVersion", "2.0/food/synchronous"));
        return s;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void fullDownloadLandsTheShopAndTheOrderingScreensShowIt() throws Exception {
        login();
        DatabaseHelper db = db();
        DBHelper db2 = new DBHelper(RuntimeEnvironment.getApplication());
        assertEquals(shop().getJSONArray("dishes").length(), db.getDishList().size());
        // The first choice group of set meal 104 offers two dishes.
        assertEquals(2, db.getSetMealGroupsAndDishes(104).get(0).getCanChoosedDishes().size());
        assertEquals(2, db2.getDeskTypeList().size());
        assertEquals(3, db.getUserList().size());
        assertEquals("Sample Restaurant", AppDriver.rows("select shopName from com_evsaria_OrderingConsole_managerData_info_ShopInfo").get(0));
        assertTrue(app.runUntil(() -> db2.getCustomerByTel("13800000001") != null, 20000));   // stored by a background task
        assertEquals("Alice", db2.getCustomerByTel("13800000001").getUserName());
        // the cashier printer (kid 0, useType 1) becomes kid -101 and brings the receipt header
        assertEquals("127.0.0.1 Welcome to Sample Restaurant", db.getkitIP(-101) + " " + AppDriver.rows("select data4 from kitprintinfo where kid=-101").get(0));
        // The same header is also written to the cached file print_top_info.
        assertEquals("Welcome to Sample Restaurant", CacheFile.readSDFile("print_top_info"));
        assertEquals("Kitchen printer", db.getkit(1).getName());

        OrderAddActivity order = open(R.id.item_btn_05, OrderAddActivity.class);
        assertEquals(List.of("Hot dishes", "Set meals"), rows(order.findViewById(R.id.snack_type)));
        assertEquals(List.of("Kung Pao Chicken|28|份", "Fried Rice|15|份", "Green Tea|6|份"), rows(order.findViewById(R.id.snack_menu)));
        // Type position 1 is the set meals, and the menu then shows only the set meal.
        clickRow(order, R.id.snack_type, 1);
        assertEquals(List.of("Lunch Set|38|份"), rows(order.findViewById(R.id.snack_menu)));
        back(order);
        OrderDeskClient desks = open(R.id.item_btn_03, OrderDeskClient.class);
        AdapterView<?> grid = desks.findViewById(R.id.order_desk_gv);
        // The grid shows the desk names in order once its adapter is set.
        assertTrue(app.runUntil(() -> grid.getAdapter() != null && rows(grid).equals(List.of("A1", "A2", "B1", "B2")), 20000));
        back(desks);

        // settings: every download row done, the update check never run
        List<String> data = rows(open(R.id.item_btn_22, SettingActivity.class).findViewById(R.id.setting_data_lv));
        // Rows 0 to 12 must not show the never-run text; the message gives the whole list on
        // failure.
        assertFalse(data.toString(), data.subList(0, 13).toString().contains("从未"));
        assertEquals("检查更新|从未", data.get(13));
    }

    @Test
    public void printerRowsAreMappedAsTheCloudSaysListedAndTestedOverTheNetwork() throws Exception {
        JSONArray printers = shop().getJSONArray("printers");
        // Printer index 2 gets model 2 and the address 127.0.0.9.
        printers.getJSONObject(2).put("printerModel", 2).put("printerPortName", "127.0.0.9");   // the pass printer
        // Each string fills, in order, kid, name, useType, state, printerType and printerModel;
        // for example "5,Bar,0,0,1,1" gives kid 5, state 0.
        for (String r : List.of("5,Bar,0,0,1,1", "6,Cold,0,1,0,1", "7,Counter,0,1,2,1", "8,Display,-1,1,1,1")) {
            // org.json accepts unquoted keys and single-quoted values here.
            printers.put(new JSONObject(String.format("{kid:%s,name:%s,useType:%s,state:%s,printerType:%s,printerModel:%s,printFormat:1,"
                    + "rpId:9,printerPortName:'127.0.0.9',printerCheader:'',printerCfooter:''}", (Object[]) r.split(","))));
        }
        login();
        DatabaseHelper db = db();
        KitPrintInfo pass = db.getkit(-102);   // kid 0 with useType 2
        // Name, data7 and data9 of the mapped pass printer, joined by spaces.
        assertEquals("传菜打印机 0 1", pass.getName() + " " + pass.getData7() + " " + pass.getData9());
        assertEquals(List.of("1", "0", "3"), List.of(db.getkitIP(5), db.getkitIP(6), db.getkitIP(7)));   // off, USB, built-in
        assertEquals(1, db.getkit(8).getData8());   // kitchen display

        // row 1 downloads only the printers again: the one dropped in the cloud goes
        synchronized (cloud) {
            printers.remove(printers.length() - 1);
        }
        int mark = cloud.served().size();
        SettingActivity set = open(R.id.item_btn_22, SettingActivity.class);
        clickRow(set, R.id.setting_data_lv, 1);
        // The row is done when the status text shows completion and kid 8 is gone from the
        // database.
        assertTrue(app.runUntil(() -> "更新完成！".equals(text(set, R.id.updata_text)) && db().getkit(8) == null, 20000));
        // Only the printer route was requested, with the background routes filtered out.
        assertEquals(List.of("2.0/food/PrintIpList"), servedSince(mark));

        // the printing tab lists enabled ones: USB/built-in always normal, network ones tested only at "192..."
        set.findViewById(R.id.sab_print).performClick();
        // Bar (state 0) and the removed Display are not listed; the NetPrinter has not been
        // started yet, so every network row reads 连接异常.
        assertEquals(List.of("Cashier printer|127.0.0.1|连接异常", "Kitchen printer|127.0.0.1|连接异常", "传菜打印机|127.0.0.9|连接异常",
                "Statement printer|127.0.0.1|连接异常", "Cold|USB|正常", "Counter|3|正常"), rows(set.findViewById(R.id.set_kit_listview)));
        back(set);

        // the older console's kitchen printers (long press 25, 设置) are each tested on port 9100
        printer = new AppDriver.NetPrinter();   // takes 127.0.0.1:9100
        // A long press on tile 25 opens MyActivity.
        app.screen(MainActivity.class).findViewById(R.id.item_btn_25).performLongClick();
        MyActivity my = child(MyActivity.class);
        my.findViewById(R.id.tit_setting).performClick();
        assertTrue(app.runUntil(() -> my.findViewById(R.id.set_type_listview) != null, 20000));
        // Row position 2 of the type list opens the kitchen printer list.
        clickRow(my, R.id.set_type_listview, 2);   // 厨房打印
        assertTrue(app.runUntil(() -> my.findViewById(R.id.set_kit_listview) != null, 20000));
        ListView kits = my.findViewById(R.id.set_kit_listview);
        assertTrue(app.runUntil(() -> rows(kits).subList(0, 3).equals(List.of("Cashier printer|127.0.0.1|正常",
                "Kitchen printer|127.0.0.1|正常", "传菜打印机|127.0.0.9|连接异常")), 20000));
        // Selecting the kitchen row fills the edit fields, which are then overwritten with a new
        // IP and the 80 mm option.
        clickRow(my, R.id.set_kit_listview, 1);
        ((TextView) my.findViewById(R.id.set_kit_count)).setText("127.0.0.2");
        ((RadioButton) my.findViewById(R.id.set_kit_80)).setChecked(true);
        my.findViewById(R.id.kitPring_modify).performClick();
        // The change is stored at once, with data7 0 for the 80 mm choice.
        assertEquals("127.0.0.2 0", db().getkitIP(1) + " " + db().getkit(1).getData7());
        assertTrue(app.runUntil(() -> rows(kits).get(1).equals("Kitchen printer|127.0.0.2|连接异常"), 20000));
    }

    @Test
    public void failedMenuStepStopsTheChainThenTheMenuIsReplacedWithItsLinks() throws Exception {
        login();
        synchronized (cloud) {
            // A third type, Drinks (cid 3), is added, dish 103 is linked to it, and the
            // menu-catalog route is set to fail.
            shop().getJSONArray("dishTypes").put(new JSONObject().put("cid", 3).put("cname", "Drinks"));
            shop().getJSONArray("dishInType").put(new JSONObject().put("dishCId", 3).put("dishId", 103));
            cloud.data().put("failing", new JSONArray().put("food/getmenucatalog"));
        }
        // 一键更新: the dish types answer "busy", so nothing after them is asked for and the old menu stays
        int mark = cloud.served().size();
        SettingActivity set = open(R.id.item_btn_22, SettingActivity.class);
        clickRow(set, R.id.setting_data_lv, 0);
        // The wait stops at the failing route, and the extra 2 s show that nothing is asked for
        // after it.
        assertTrue(app.runUntil(() -> servedSince(mark).contains("food/getmenucatalog"), 20000));
        app.run(2000);
        assertEquals(List.of("2.0/food/PrintIpList", "food/GetMangerList", "2.0/distribution/getdistributionInfo", "food/getmenucatalog"),
                servedSince(mark));
        assertEquals("正在更新菜品...", text(set, R.id.updata_text));
        // The two old dish types remain.
        assertEquals(2, db().getDishType().size());

        // 菜谱 once the cloud answers: types and their dish links are replaced, a dish can sit in two types
        synchronized (cloud) {
            cloud.data().remove("failing");
        }
        // Row 4 downloads only the menu.
        clickRow(set, R.id.setting_data_lv, 4);
        // Dish 103 now sits in two types, and both type 2 and type 3 have dish lists.
        assertTrue(app.runUntil(() -> db().getDishAndType(103).size() == 2 && db().getDishList(3) != null && db().getDishList(2) != null, 20000));
        assertEquals(3, db().getDishType().size());
    }

    @Test
    public void soldOutLimitIsSetShownAndCleared() throws Exception {
        login();
        SettingActivity set = open(R.id.item_btn_22, SettingActivity.class);
        ListView menu = set.findViewById(R.id.snack_menu);
        // The data panel shows first, and the menu panel stays hidden.
        assertTrue(set.findViewById(R.id.setting_data_lv).isShown() && !menu.isShown());
        set.findViewById(R.id.sab_sys).performClick();   // each tab shows its own panel only
        assertTrue(menu.isShown() && !set.findViewById(R.id.setting_data_lv).isShown() && !set.findViewById(R.id.set_kit_listview).isShown());
        assertTrue(((CheckBox) set.findViewById(R.id.set_ck_yd)).isChecked());   // the stored function flags show, a tick is stored
        set.findViewById(R.id.set_ck_sms).performClick();
        // Ticking SMS stores 1 at index 6 of the stored flags.
        assertEquals(1, new MyShared(set).getMs()[6]);
        clickRow(set, R.id.snack_menu, 0);
        MenuSetActivity count = child(MenuSetActivity.class);   // it offers the dish's tastes too
        assertTrue(AppDriver.texts(count).containsAll(List.of("Kung Pao Chicken", "Mild", "Spicy")));
        // The ms_count3 choice gives the 3.0 shown in the selected list.
        count.findViewById(R.id.ms_count3).performClick();
        count.findViewById(R.id.dialog_ok).performClick();
        assertTrue(app.runUntil(() -> app.current() == set, 20000));
        assertEquals(List.of("Kung Pao Chicken|3.0"), rows(set.findViewById(R.id.snack_selected)));
        assertEquals(-1f, db().getDishById(101).getAmount(), 0);   // nothing is stored before 确定

        set.findViewById(R.id.td_ok).performClick();
        assertEquals("估清设置成功", ShadowToast.getTextOfLatestToast());
        // The amount is -1 before setting and after clearing; after 确定 it holds 3.
        assertEquals(3f, db().getDishById(101).getAmount(), 0);
        // The menu row now ends with the remaining count.
        assertEquals("Kung Pao Chicken|28|份|剩3份", rows(menu).get(0));

        clickRow(set, R.id.snack_type, 1);
        clickRow(set, R.id.snack_menu, 0);   // a set meal has no limit of its own
        assertEquals("套餐不可估清", ShadowToast.getTextOfLatestToast());
        // After 300 ms the settings screen is still current, so no count screen opened.
        app.run(300);
        assertTrue(app.current() == set);

        set.findViewById(R.id.reckon_clear).performClick();
        assertEquals("估清清除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(-1f, db().getDishById(101).getAmount(), 0);
        clickRow(set, R.id.snack_type, 0);
        assertEquals("Kung Pao Chicken|28|份", rows(menu).get(0));
    }

    @Test
    public void updateCheckHandsANewerVersionToTheUpdaterElseSaysItIsCurrent() throws Exception {
        login();
        SettingActivity set = open(R.id.item_btn_22, SettingActivity.class);
        clickRow(set, R.id.setting_data_lv, 13);
        // With no appVersion in the cloud data, the check ends in the already-current toast.
        assertTrue(app.runUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 20000));

        // Reset first, so a value left from before cannot satisfy the wait below.
        AutoUpdateChecker.lastJson = null;
        synchronized (cloud) {
            cloud.data().put("appVersion", new JSONObject().put("versionCode", 2).put("url", "http://127.0.0.1/app.apk"));
        }
        clickRow(set, R.id.setting_data_lv, 13);
        assertTrue(app.runUntil(() -> AutoUpdateChecker.lastJson != null, 20000));
        // The JSON handed to the updater carries the url given in the cloud data.
        assertEquals("http://127.0.0.1/app.apk", new JSONObject(AutoUpdateChecker.lastJson).getString("url"));

        String[] told = new String[1];   // a request that cannot reach its server is told so
        // Creating the object is enough to send the request; the override keeps the json string
        // from the message it gets.
        new AsyncHttp("http://127.0.0.1:9/api/2.0/food/GetCheckVersion.ashx", new MultipartFormDataBody()) {
            @Override
            public boolean handleMessage(Message msg) {
                told[0] = msg.getData().getString("json");
                return true;
            }
        };
        // Only a non-null answer is required, whatever its content.
        assertTrue(app.runUntil(() -> told[0] != null, 20000));
    }
}
