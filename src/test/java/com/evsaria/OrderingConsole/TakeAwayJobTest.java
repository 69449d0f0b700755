package com.evsaria.OrderingConsole;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evsaria.OrderingConsole.activity.DeliveriesActivity;
import com.evsaria.OrderingConsole.activity.HandOrderActivity;
import com.evsaria.OrderingConsole.activity.MenuSetActivity;
import com.evsaria.OrderingConsole.activity.OrderListActivity;
import com.evsaria.OrderingConsole.activity.OrderTakeOutActivity;
import com.evsaria.OrderingConsole.activity.SetMealActivity;
import com.evsaria.OrderingConsole.activity.TakeOutInfo;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerUI.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudStandIn;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Take-away orders (Main 04 → OrderTakeOut → TakeOutInfo), deliveries (Main 02 → Deliveries) and courier hand-over. */
@RunWith(RobolectricTestRunner.class)
public class TakeAwayJobTest {
    /**
     * Set by login(); until then all three are null.
     */
    private AppDriver app;
    private MainActivity main;
    private DatabaseHelper db;

    @After
    public void close() {
        // app is still null when a test throws before login() assigns it, so the guard keeps
        // teardown from adding a NullPointerException to the real failure.
        if (app != null) app.close();
    }

    /** The shop's pass printer (kitchen -102) is what assigning a courier prints to. */
    private void login() throws Exception {
        app = new AppDriver(AppDriver.MAC);
        main = app.loggedIn("admin", "123456");
        // Built only after loggedIn returns, because it needs the main activity as its Context.
        db = new DatabaseHelper(main);
    }

    private <T extends Activity> T open(View button, Class<T> cls) throws Exception {
        // The click only starts the activity, so open() has to wait for it to become current.
        button.performClick();
        return await(cls);
    }

    private <T extends Activity> T await(Class<T> cls) throws Exception {
        // runUntil gives false on timeout; the message then names the activity that never
        // appeared, and the cast below runs only once the check has passed.
        assertTrue("no " + cls.getSimpleName(), app.runUntil(() -> cls.isInstance(app.current()), 20000));
        return cls.cast(app.current());
    }

    /** Taps row pos of an AdapterView as the user would. */
    private static void row(Activity a, int id, int pos) {
        AdapterView<?> v = a.findViewById(id);
        // The row view comes from the adapter rather than from the on-screen children, so any
        // position the adapter holds can be tapped.
        v.performItemClick(v.getAdapter().getView(pos, null, v), pos, v.getAdapter().getItemId(pos));
    }

    /** Position of an order in an order list, or -1 (the list may hold orders of earlier tests, synced from the cloud). */
    private static int indexOf(Activity a, String code) {
        AdapterView<?> v = a.findViewById(R.id.order_gridview);
        for (int i = 0; i < v.getAdapter().getCount(); i++) {
            // Matches on the order_item_id label of each row; the first row whose text equals the
            // code wins.
            if (code.equals(text(v.getAdapter().getView(i, null, v), R.id.order_item_id))) return i;
        }
        return -1;
    }

    private static String desk(Activity a, String code) {
        AdapterView<?> v = a.findViewById(R.id.order_gridview);
        // Assumes the order is listed: the position from indexOf goes straight to getView.
        return text(v.getAdapter().getView(indexOf(a, code), null, v), R.id.order_item_desk);
    }

    private static String text(Activity a, int id) {
        // Searches the whole window from the decor view, so any TextView of the activity can be
        // read by id.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private boolean toast(String t) throws Exception {
        // Only the newest toast is compared, so a test expecting the same text twice must call
        // ShadowToast.reset() in between.
        return app.runUntil(() -> t.equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    private static JSONArray shop(String key) throws Exception {
        return AppDriver.cloud().data().getJSONArray("shops").getJSONObject(0).getJSONArray(key);
    }

    private static JSONObject cloudOrder(String code) {
        try {
            JSONArray a = shop("orders");
            // Gives null until an order with that code has been uploaded; callers poll on that.
            for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString("orderCode").equals(code)) return a.getJSONObject(i);
            return null;
        } catch (Exception e) {
            // Wraps the checked exception so the method can be called inside runUntil lambdas.
            throw new RuntimeException(e);
        }
    }

    /** Titles of the ticket rows (printinfo, printinfoII) stored for an order. */
    private static List<String> tickets(String code) {
        List<String> out = new ArrayList<>();
        Context c = RuntimeEnvironment.getApplication();
        // A separate read-only connection to the app's Ordering database file, opened on each
        // call.
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(c.getDatabasePath("Ordering").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        for (String t : new String[]{"printinfo", "printinfoII"}) {
            try (Cursor k = sql.rawQuery("select title from " + t + " where orderCode=?", new String[]{code})) {
                while (k.moveToNext()) out.add(k.getString(0));
            }
        }
        // Closed only after both tables have been read.
        sql.close();
        return out;
    }

    @Test
    public void takeAwayOrderIsListedPrintedAndAssignedToACourier() throws Exception {
        login();
        // item_btn_04 leads to take-out ordering.
        OrderTakeOutActivity take = open(main.findViewById(R.id.item_btn_04), OrderTakeOutActivity.class);
        row(take, R.id.snack_type, 1);                                // set meals
        row(take, R.id.snack_menu, 0);
        // Tapping a set meal opens SetMealActivity to pick its dishes.
        SetMealActivity meal = await(SetMealActivity.class);
        row(meal, R.id.set_meal_group_dish, 0);                       // Kung Pao Chicken; the drink group is fixed
        meal.findViewById(R.id.td_ok).performClick();
        // Compares with ==, so only a return to this very activity instance passes.
        assertTrue(app.runUntil(() -> app.current() == take, 20000));
        // Tapping the selected line opens the taste dialog for it.
        row(take, R.id.snack_selected, 0);
        MenuSetActivity taste = await(MenuSetActivity.class);
        type(taste, R.id.ms_taste_ed, "Spicy");
        taste.findViewById(R.id.dialog_ok).performClick();
        assertTrue(app.runUntil(() -> app.current() == take, 20000));
        TakeOutInfo info = open(take.findViewById(R.id.toi_btn), TakeOutInfo.class);
        // The code exists before the order is placed and is the key for every later lookup.
        String code = info.getIntent().getStringExtra("orderCode");
        type(info, R.id.oto_tel, "13900000001");
        type(info, R.id.oto_name, "Carol");
        type(info, R.id.oto_address, "9 Harbour Road");
        info.findViewById(R.id.dialog_ok).performClick();
        assertTrue(app.runUntil(() -> app.current() == take, 20000));
        take.findViewById(R.id.td_ok).performClick();
        assertTrue(toast("下单成功!"));
        OrderingInfo o = db.getOrderByCode(code);
        assertEquals("9 Harbour Road", o.getClientAdd());
        // data4 is 115 here; it must stay so until a courier is assigned, when it becomes 116.
        assertEquals("115", o.getData4());
        assertEquals("Carol", db.getOrderContact(code).getName());
        // Exactly one ticket title is stored; the hand-over checks below compare against the same
        // list.
        assertEquals("[外卖对账单]", tickets(code).toString());

        OrderListActivity list = open(main.findViewById(R.id.item_btn_02), OrderListActivity.class);
        // For a take-away order the desk label shows the address, a CRLF, then name and phone.
        assertEquals("9 Harbour Road\r\nCarol,13900000001", desk(list, code));
        // The upload to the cloud runs in the background, hence the longer limit.
        assertTrue(app.runUntil(() -> cloudOrder(code) != null, 30000));
        JSONObject up = cloudOrder(code);
        assertEquals("9 Harbour Road", up.getString("address"));
        assertEquals(43.0, up.getDouble("orderMoney"), 0.001);      // 38 and a packing fee of 5
        assertEquals("Spicy", up.getJSONArray("menu").getJSONObject(0).getString("tastes"));
        // gp holds the set meal's group-dish records; two are expected for this one set meal.
        assertEquals(2, up.getJSONArray("gp").length());
        // outTime must start with today's date and a space, so a date-only or wrongly dated value
        // fails.
        assertTrue(up.getString("outTime"), up.getString("outTime").startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + " "));

        DeliveriesActivity del = open(list.findViewById(R.id.order_distribution), DeliveriesActivity.class);
        // The order row is selected first so the distribution button acts on it.
        row(del, R.id.order_gridview, indexOf(del, code));
        del.findViewById(R.id.order_distribution).performClick();
        del.findViewById(R.id.staff_cancel).performClick();      // no courier after all: nothing is handed over
        // Lets queued work run before checking that cancelling changed nothing.
        app.run(300);
        assertEquals("115", db.getOrderByCode(code).getData4());
        assertEquals("[外卖对账单]", tickets(code).toString());
        AdapterView<?> rows = del.findViewById(R.id.order_gridview);
        assertFalse(text(rows.getAdapter().getView(indexOf(del, code), null, rows), R.id.order_item_count).startsWith("（已配送）"));
        del.findViewById(R.id.order_distribution).performClick();
        del.findViewById(R.id.staff_ok).performClick();          // no courier picked: the cloud refuses
        assertTrue(toast("配送员不存在"));
        assertEquals("115", db.getOrderByCode(code).getData4());
        // Picks the first courier in the chooser.
        row(del, R.id.choose_staff_gv, 0);
        del.findViewById(R.id.staff_ok).performClick();
        assertTrue(toast("订单交付成功"));
        assertEquals(1, cloudOrder(code).getJSONObject("distribution").getInt("id"));
        assertEquals("Courier Li", db.getOrderDeliveries(code).getManagerName());
        assertEquals("116", db.getOrderByCode(code).getData4());
        // Once handed over, the order is no longer in the deliveries list.
        assertEquals(-1, indexOf(del, code));
    }

    @Test
    public void packingFeeFollowsTheAmountAndAnOrderNeedsDishesPhoneAndAddress() throws Exception {
        login();
        OrderTakeOutActivity take = open(main.findViewById(R.id.item_btn_04), OrderTakeOutActivity.class);
        // Confirming with an empty order is refused.
        take.findViewById(R.id.td_ok).performClick();
        assertTrue(toast("请选择菜品"));
        // Each tap on the first dish adds one more at 28, so the fee follows the running total.
        row(take, R.id.snack_menu, 0);
        assertEquals("5.0", text(take, R.id.snack_take_money));      // 28 is in the 0-50 band
        row(take, R.id.snack_menu, 0);
        assertEquals("0.0", text(take, R.id.snack_take_money));      // 56 is in the free band
        take.findViewById(R.id.td_ok).performClick();                 // no contact yet
        assertTrue(toast("请输入联系人信息"));
        // Without a contact the app opens TakeOutInfo itself, so the test waits instead of
        // clicking.
        TakeOutInfo info = await(TakeOutInfo.class);
        String code = info.getIntent().getStringExtra("orderCode");
        type(info, R.id.oto_tel, "13900000002");
        type(info, R.id.oto_name, "Dan");
        ShadowToast.reset();
        info.findViewById(R.id.dialog_ok).performClick();            // no address
        assertTrue(toast("外送信息必填！"));
        type(info, R.id.oto_tel, "");                                 // clears name and address too
        type(info, R.id.oto_name, "Dan");
        type(info, R.id.oto_address, "1 Pier");
        ShadowToast.reset();
        info.findViewById(R.id.dialog_ok).performClick();            // no phone
        assertTrue(toast("外送信息必填！"));
        // The dialog stays open and no contact is saved while phone or address is missing.
        assertFalse(info.isFinishing());
        assertNull(db.getOrderContact(code));
        type(info, R.id.oto_tel, "13900000002");
        info.findViewById(R.id.dialog_ok).performClick();
        assertTrue(app.runUntil(() -> app.current() == take, 20000));
        take.findViewById(R.id.td_ok).performClick();
        assertTrue(toast("下单成功!"));
        OrderingInfo o = db.getOrderByCode(code);
        // 56 is two dishes at 28 with no packing fee added.
        assertEquals(56.0, o.getPrice(), 0.001);
        assertNull(o.getData5());                                      // a zero fee is not stored
        assertEquals("1 Pier", o.getClientAdd());
    }

    @Test
    public void aMembersAddressIsSavedToTheCloudAndOfferedFromTheConsoleNextTime() throws Exception {
        login();
        OrderTakeOutActivity take = open(main.findViewById(R.id.item_btn_04), OrderTakeOutActivity.class);
        row(take, R.id.snack_menu, 0);
        TakeOutInfo info = open(take.findViewById(R.id.toi_btn), TakeOutInfo.class);
        type(info, R.id.oto_tel, "13800000001");
        // A placeholder, so the test can see the field being replaced by the member's address from
        // the cloud.
        type(info, R.id.oto_address, "?");
        row(info, R.id.member_box_lv, 0);                             // Alice; the cloud has no address for her
        // The member lookup is asynchronous; an empty field means the cloud held no address for
        // her.
        assertTrue(app.runUntil(() -> text(info, R.id.oto_address).isEmpty(), 20000));
        assertEquals("Alice", text(info, R.id.to_cname));
        type(info, R.id.oto_address, "5 Lake Lane");
        info.findViewById(R.id.dialog_ok).performClick();
        // Saving goes to the cloud first; the local copy appears only after its reply.
        assertTrue(app.runUntil(() -> new DBHelper(info).getTakeAwayAdrByTel("13800000001").size() == 1, 20000));
        JSONObject saved = shop("addresses").getJSONObject(0);
        assertEquals("5 Lake Lane", saved.getString("address"));
        // The local row keeps the contactId the cloud assigned.
        assertEquals(saved.getInt("contactId"), new DBHelper(info).getTakeAwayAdrByTel("13800000001").get(0).getContactId());
        take.findViewById(R.id.td_ok).performClick();
        assertTrue(toast("下单成功!"));
        OrderListActivity list = open(main.findViewById(R.id.item_btn_02), OrderListActivity.class);
        assertEquals("5 Lake Lane\r\nAlice,13800000001", desk(list, info.getIntent().getStringExtra("orderCode")));
        list.finish();

        CloudStandIn cloud = AppDriver.cloud();
        // Counts address requests made so far, to compare after the second order.
        long asked = cloud.served().stream().filter("2.0/member/outMcontactMan"::equals).count();
        OrderTakeOutActivity take2 = open(main.findViewById(R.id.item_btn_04), OrderTakeOutActivity.class);
        row(take2, R.id.snack_menu, 0);
        TakeOutInfo info2 = open(take2.findViewById(R.id.toi_btn), TakeOutInfo.class);
        type(info2, R.id.oto_tel, "13800000001");
        row(info2, R.id.member_box_lv, 0);
        assertEquals("5 Lake Lane", text(info2, R.id.oto_address));
        // An unchanged count shows the address was offered from the local copy, without another
        // cloud request.
        assertEquals(asked, cloud.served().stream().filter("2.0/member/outMcontactMan"::equals).count());
    }

    @Test
    public void aCouriersHandOverPushOpensTheConfirmationWhichTheCloudRecords() throws Exception {
        login();
        CloudStandIn cloud = AppDriver.cloud();
        // A push reaches only connected consoles, so the test waits for the websocket.
        assertTrue(app.runUntil(() -> cloud.connections() > 0, 20000));
        // A type-401 message carrying the courier's hand-over amounts.
        cloud.push(new JSONObject().put("type", 401).put("result",
                new JSONObject().put("adminId", 1).put("jbId", 77).put("clearCash", 30).put("myCash", 30).put("weixinPayMoney", 12)));
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(app.runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 20000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Courier Li--交单", shadowOf(n).getContentText().toString());
        // Opening the notification's saved intent stands for the user tapping it.
        HandOrderActivity hand = (HandOrderActivity) app.open(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("Courier Li", text(hand, R.id.over_delivery));
        hand.findViewById(R.id.commit).performClick();
        assertTrue(toast("交单确认成功"));
        assertTrue(hand.isFinishing());
        JSONObject h = shop("handovers").getJSONObject(0);
        assertEquals("77", h.getString("jbId"));
        assertEquals("1", h.getString("adminId"));
        // The hand-over confirmation is stored with type 1.
        assertEquals(1, h.getInt("type"));
    }
}
