package com.evsaria.OrderingConsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.activity.NeedConfirmActivity;
import com.evsaria.OrderingConsole.activity.ReservationActivity;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerUI.MainActivity;
import com.evsaria.OrderingConsole.service.UploadService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: online orders pushed on the cloud websocket (SockteService), confirmed or cancelled in NeedConfirmActivity
 * (Main tile 01), and the order upload (UploadService → synchronous.ashx).
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineOrderJobTest {

    /** The network printer at 127.0.0.1; one per JVM. */
    private static AppDriver.NetPrinter printer;

    private AppDriver app;
    private CloudStandIn cloud;
    private DatabaseHelper db;
    private int orderPush;
    private final List<String> codes = new ArrayList<>();

    /** Closes this test's orders at the stand-in, so that later logins do not download them as open. */
    @After
    public void close() throws Exception {
        if (app != null) {
            app.close();
        }
        for (String code : codes) {
            setAtCloud(code, 3);
        }
    }

    private static synchronized void printer() throws Exception {
        if (printer == null) {
            printer = new AppDriver.NetPrinter();
        }
    }

    private static String printedText() {
        return String.join("", printer.jobs);
    }

    /** Logs in on the host (the kitchen printer prints a kitchen ticket per order) and waits for its push socket. */
    private MainActivity host() throws Exception {
        printer();
        cloud = AppDriver.cloud();
        int hellos = hellos();
        app = new AppDriver(AppDriver.MAC);
        MainActivity main = app.loggedIn("admin", "123456");
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        assertTrue("no push socket", app.runUntil(() -> hellos() > hellos, 20000));
        return main;
    }

    private JSONObject shop() throws Exception {
        return cloud.data().getJSONArray("shops").getJSONObject(0);
    }

    private int hellos() {
        int n = 0;
        for (JSONObject m : cloud.received()) {
            n += "0".equals(m.optString("deviceCode")) ? 1 : 0;
        }
        return n;
    }

    /** An order in the getorderdetail layout: dine-in (type 2) on the given desk, two dishes for the kitchen. */
    private static JSONObject order(String code, String deskId, String deskName, int state) throws Exception {
        long now = System.currentTimeMillis();
        JSONArray menu = new JSONArray();
        if (!deskId.equals("-114")) {
            menu.put(line(1, 101, "Kung Pao Chicken", "28", now)).put(line(2, 102, "Fried Rice", "15", now + 1));
        }
        return new JSONObject().put("orderType", 2).put("orderCode", code).put("packMoney", 0).put("timestamp", "" + now)
                .put("deskTypeId", "0").put("deskId", deskId).put("deskName", deskName).put("subState", "0")
                .put("state", "" + state).put("orderMoney", "43").put("discountPrice", 43).put("managerId", "0")
                .put("realName", "").put("fromSource", "wx").put("contactMan", "").put("contactTel", "").put("address", "")
                .put("remark", "").put("client", new JSONObject().put("clientId", 0).put("clientName", "").put("tel", ""))
                .put("useStartTime", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(now)))
                .put("bookTime", "").put("bookNum", "0").put("outTime", "").put("menu", menu);
    }

    private static JSONObject line(int id, int menuId, String name, String price, long tm) throws Exception {
        // isDiscount 5: discountable (1) and printed in its kitchen (4)
        return new JSONObject().put("id", id).put("menuId", menuId).put("menuName", name).put("price", price)
                .put("foodUnits", "1份").put("timeMillis", "" + tm).put("isDiscount", 5).put("dish_numbers", "1")
                .put("tastes", "").put("unitCode", 1);
    }

    /** Puts a new online order (state 4, desk A1) into the stand-in, pushes it as type 300 and waits until stored. */
    private String pushNewOrder(String prefix) throws Exception {
        return pushNew(order(prefix + System.currentTimeMillis(), "1", "A1", 4));
    }

    private String pushNew(JSONObject o) throws Exception {
        String code = o.getString("orderCode");
        synchronized (cloud) {
            shop().getJSONArray("orders").put(o);
        }
        orderPush = push300(o);
        assertTrue("order not stored", app.runUntil(() -> db.getOrderByCode(code) != null, 20000));
        return code;
    }

    private int push300(JSONObject order) throws Exception {
        codes.add(order.getString("orderCode"));
        JSONObject reply = new JSONObject().put("code", 1).put("result", order);
        return cloud.push(new JSONObject().put("type", 300).put("fromSource", 1).put("orderInfo", reply.toString()));
    }

    /** The console's messages with that pushId, once there are at least n of them. */
    private List<JSONObject> replies(int pushId, int n) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        assertTrue("no reply to push " + pushId, app.runUntil(() -> {
            out.clear();
            for (JSONObject m : cloud.received()) {
                if (m.optInt("pushId", -1) == pushId) {
                    out.add(m);
                }
            }
            return out.size() >= n;
        }, 20000));
        return out;
    }

    /** Runs only what is due now on the main looper (its clock does not move) until the condition holds. */
    private static boolean nowUntil(java.util.function.BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private int state(String code) {
        return db.getOrderByCode(code).getState();
    }

    /** The order as the stand-in holds it, or null. */
    private JSONObject atCloud(String code) {
        try {
            JSONObject o = cloud.orderReply(code);
            return o == null ? null : o.getJSONObject("result");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void setAtCloud(String code, int state) throws Exception {
        synchronized (cloud) {
            if (atCloud(code) != null) {
                atCloud(code).put("state", state);
            }
        }
    }

    private NeedConfirmActivity openNeedConfirm(MainActivity main) throws Exception {
        main.findViewById(R.id.item_btn_01).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof NeedConfirmActivity, 20000));
        return (NeedConfirmActivity) app.current();
    }

    @Test
    public void pushedOrderIsConfirmedPrintedForTheKitchenAndReportedToTheCloud() throws Exception {
        MainActivity main = host();
        String code = pushNewOrder("W");
        assertEquals(4, state(code));
        assertEquals(AppDriver.MAC, replies(orderPush, 1).get(0).getString("deviceCode"));   // acked once stored
        TextView badge = main.findViewById(R.id.msg_count);
        assertTrue(app.runUntil(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"), 20000));

        NeedConfirmActivity screen = openNeedConfirm(main);
        List<String> shown = AppDriver.texts(screen);
        assertTrue(shown.toString(), shown.contains(code) && shown.contains("待确认") && shown.contains("A1") && shown.contains("43.0"));
        screen.findViewById(R.id.confirm_ok).performClick();

        assertTrue(app.runUntil(() -> state(code) == 0, 20000));
        assertTrue(cloud.served().contains("2.0/food/updatestate"));
        assertEquals(0, atCloud(code).getInt("state"));
        assertTrue(app.runUntil(() -> printedText().contains(code), 30000));
        String ticket = printedText().substring(printedText().lastIndexOf("出品总单"));
        assertTrue(ticket, ticket.contains("A1") && ticket.contains("Kung Pao Chicken") && ticket.contains("Fried Rice"));
        assertTrue("nothing left to confirm", app.runUntil(() -> app.current() == main && badge.getVisibility() == View.GONE, 20000));

        // of two waiting orders the second row is confirmed; the statement then prints the one left
        String first = pushNewOrder("X");
        String second = pushNewOrder("Y");
        screen = openNeedConfirm(main);
        AdapterView<?> rows = screen.findViewById(R.id.confirm_msg_lv);
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        screen.findViewById(R.id.confirm_ok).performClick();
        assertTrue(app.runUntil(() -> state(second) == 0, 20000));
        screen.findViewById(R.id.confirm_statement).performClick();
        assertEquals("[-104 对账单]", AppDriver.rows("select printIp||' '||title from printinfo where orderCode=?", first).toString());
        assertTrue(app.runUntil(() -> printedText().contains(first), 30000));
        String statement = printedText().substring(printedText().indexOf(first));
        assertTrue(statement, statement.contains("Fried Rice") && statement.contains("43.0") && statement.contains("对账单"));
    }

    /** A booking (orderType 1) pushed in state 4 is confirmed on a desk free in its round (bookTimes 17:00-21:00). */
    @Test
    public void pushedReservationIsConfirmedOnADeskFreeInItsRound() throws Exception {
        MainActivity main = host();
        String day = new SimpleDateFormat("yyyy-MM-dd ").format(new Date());
        pushNew(order("B" + System.currentTimeMillis(), "3", "B1", 0).put("orderType", 1).put("bookTime", day + "18:00"));
        String code = pushNew(order("V" + System.currentTimeMillis(), "", "", 4).put("orderType", 1).put("bookTime", day + "18:30")
                .put("bookNum", "5").put("deskTypeId", "2").put("contactMan", "Zhou").put("contactTel", "13900000007"));
        openNeedConfirm(main).findViewById(R.id.confirm_ok).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof ReservationActivity, 20000));
        Activity r = app.current();
        assertEquals("17:00-21:00", ((TextView) r.findViewById(R.id.time_round)).getText().toString());
        r.findViewById(R.id.fgnewreserve_btn_c_desk).performClick();
        AdapterView<?> grid = r.findViewById(R.id.fgnewreserve_grid_desk);
        for (int d = 2; d < 4; d++) {   // B1 (booked at dinner), B2
            grid.performItemClick(grid.getAdapter().getView(d, null, grid), d, d);
        }
        assertTrue(ShadowToast.showedToast("该桌子，这个时段已经被人预定，请选择其他座位"));
        r.findViewById(R.id.order_have).performClick();   // closes the desk grid
        r.findViewById(R.id.order_have).performClick();   // saves
        assertEquals("[0 4 4]", AppDriver.rows("select a.state||' '||deskIds||' '||b.deskId from OrderingInfo a, OrderDesk b"
                + " where a.orderCode=b.orderCode and a.orderCode=?", code).toString());
    }

    @Test
    public void orderCancelledOnTheConsoleIsUploadedAndItsFileDeleted() throws Exception {
        MainActivity main = host();
        String code = pushNewOrder("C");
        String handheld = notUploaded("H");   // a newer order not yet uploaded: its dishes name a handheld
        for (OrderDish dish : db.getOrderDish(handheld)) {
            dish.setData3("3,0a0000000018");
            db.upOrderDishById(dish);
        }
        openNeedConfirm(main).findViewById(R.id.confirm_cancel).performClick();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the upload broadcast makes UploadService write the change to its folder and post it to synchronous.ashx
        // at once: the clock stands still here, so its 60 s timer cannot be what sends it
        assertTrue("not uploaded", nowUntil(() -> atCloud(code).optInt("state") == -2, 30000));
        assertEquals(-2, state(code));
        JSONObject settle = atCloud(code).getJSONObject("settle");
        assertEquals(-2, settle.getInt("operateType"));
        assertEquals(AppDriver.MAC, settle.getString("mac"));   // sent in the same pass, after the handheld's order
        assertEquals("0a0000000018", atCloud(handheld).getJSONObject("settle").getString("mac"));
        File folder = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.evsaria.com/upload");
        assertTrue("file kept", nowUntil(() -> folder.list() != null && folder.list().length == 0, 20000));
    }

    /** The folder UploadService sends from, once its earlier records are sent. */
    private static File sentUploads() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.evsaria.com/upload");
        assertTrue("queue not sent", nowUntil(() -> folder.list() == null || folder.list().length == 0, 20000));
        return folder;
    }

    /** An order of this console with two dishes, not yet uploaded (uploadState 0). */
    private String notUploaded(String prefix) {
        String code = prefix + System.currentTimeMillis();
        OrderingInfo o = new OrderingInfo();
        o.setOrderCode(code);
        o.setType(2);
        o.setDeskIds("2");
        o.setTimeMillis(System.currentTimeMillis());
        db.saveOrders(o);
        for (int id = 101; id <= 102; id++) {
            OrderDish dish = new OrderDish();
            dish.setOrderCode(code);
            dish.setDishId(id);
            dish.setNums("1");
            dish.setData1("" + (System.currentTimeMillis() + id));
            db.saveOrderDish(dish);
        }
        codes.add(code);
        return code;
    }

    private List<String> uploadStates(String code) {
        List<String> s = AppDriver.rows("select uploadState from OrderingInfo where orderCode=?", code);
        s.addAll(AppDriver.rows("select uploadState from OrderDish where orderCode=? order by id", code));
        return s;
    }

    /** A record that cannot be written to the upload folder leaves its order and dishes pending for the next pass. */
    @Test
    public void orderNotWrittenToTheUploadFolderIsSentOnTheNextPass() throws Exception {
        host();
        File folder = sentUploads();
        folder.delete();
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());   // a plain file where the folder belongs: no record can be written
        String code = notUploaded("F");
        OtherUtil.sendToUp(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0, 0, 0]", uploadStates(code).toString());
        assertNull(atCloud(code));

        assertTrue(folder.delete());
        OtherUtil.sendToUp(RuntimeEnvironment.getApplication());
        assertTrue("not uploaded", nowUntil(() -> atCloud(code) != null, 30000));
        assertEquals(2, atCloud(code).getJSONArray("menu").length());
        assertEquals("[1, 1, 1]", uploadStates(code).toString());
    }

    /** After six failed uploads in a row the tries wait a second each on the looper, not on the main thread. */
    @Test
    public void uploadAfterFailuresWaitsWithoutHoldingTheMainThread() throws Exception {
        host();
        File folder = sentUploads();
        String code = notUploaded("S");
        UploadService.UP_FAIL_COUNT = 6;
        try {
            OtherUtil.sendToUp(RuntimeEnvironment.getApplication());
            long start = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idle();
            long ms = (System.nanoTime() - start) / 1000000;
            assertTrue("main thread held " + ms + " ms", ms < 1500);
            assertEquals(1, folder.list().length);   // written, waiting to be sent
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue("not uploaded", nowUntil(() -> atCloud(code) != null, 30000));
            assertEquals(2, atCloud(code).getJSONArray("menu").length());
        } finally {
            UploadService.UP_FAIL_COUNT = 0;
        }
    }

    @Test
    public void repeatedPushIsDroppedOrderNumbersFollowAndTheCloudCancels() throws Exception {
        host();
        String code = pushNewOrder("R");
        replies(orderPush, 1);

        // the same pushId again (here a cancel) is acknowledged but not acted on
        cloud.push(new JSONObject().put("pushId", orderPush).put("type", -2).put("orderCode", code));
        replies(orderPush, 2);
        assertEquals(4, state(code));

        // 667 answers the number after today's last fast-food order (deskId -114), back to the minimum after 999
        String kfc = "K" + System.currentTimeMillis();
        push300(order(kfc, "-114", "7", 0));
        assertEquals("8", replies(cloud.push(new JSONObject().put("type", 667)), 1).get(0).getString("orderCode"));
        assertTrue("fast-food order not uploaded", app.runUntil(() -> atCloud(kfc) != null, 20000));
        push300(order("K" + System.currentTimeMillis(), "-114", "999", 0));
        assertEquals("1", replies(cloud.push(new JSONObject().put("type", 667)), 1).get(0).getString("orderCode"));

        // a table change moves the order and its desk link from A1 to A2
        cloud.push(new JSONObject().put("type", 5).put("orderCode", code).put("oldTableInid", "1").put("newTableInid", "2")
                .put("mac", "cloud").put("timestamp", System.currentTimeMillis()).put("fromSource", 1).put("fileName", "")
                .put("menu", new JSONArray()));
        assertTrue("no link at A2", app.runUntil(() -> AppDriver.rows("select deskId from OrderDesk where orderCode=?", code)
                .contains("2"), 20000));
        assertEquals(2, db.getOrderByCode(code).getDeskId());
        assertEquals("[2]", AppDriver.rows("select deskId from OrderDesk where orderCode=?", code).toString());

        // a new pushId with -2 cancels the order
        setAtCloud(code, -2);
        cloud.push(new JSONObject().put("type", -2).put("orderCode", code));
        assertTrue(app.runUntil(() -> state(code) == -2, 20000));
    }
}
