package com.evsaria.OrderingConsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsaria.OrderingConsole.activity.*;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.QueueInfo;
import com.evsaria.OrderingConsole.managerUI.MainActivity;
import com.evsaria.OrderingConsole.managerUI.MyActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Reservations (Main 12; 13 → OrderReservaActivity) and the waiting queue (Main 11 → AddQueueActivity). */
@RunWith(RobolectricTestRunner.class)
public class ReservationJobTest {
    /**
     * Today as yyyy-MM-dd, taken once when the class loads; the seeded bookTime values and the
     * expected client times are built from it.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    /**
     * Positions in the round list that book() taps, not hours.
     */
    private static final int LUNCH = 0, DINNER = 1;   // rounds of bookTimes: 11:00-14:00, 17:00-21:00
    /**
     * Grid positions count from 0 and desk ids from 1, so B1 at position 2 is stored as desk 3 and
     * B2 as desk 4, which gives the "3,4" checked below.
     */
    private static final int A1 = 0, B1 = 2, B2 = 3;  // desk grid positions (desks 1..4)
    private AppDriver app;
    private AppDriver.NetPrinter printer;

    /** The stand-in lives as long as the JVM: no orders and no queue from an earlier test. */
    @Before
    public void emptyCloud() throws Exception {
        // Both lists are set on the same shop object by chained puts, and save() writes them
        // before any login in the test.
        shop().put("orders", new JSONArray()).put("queue", new JSONArray());
        AppDriver.cloud().save();
    }

    @After
    public void close() throws Exception {
        // Runs after every test; each field is set only by the tests that use it.
        if (app != null) app.close();
        if (printer != null) printer.close();
    }

    static void tap(AdapterView<?> list, int i) {
        // Builds the row view from the adapter and passes the position as both the position and
        // the item id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    static JSONObject shop() throws Exception {
        return AppDriver.cloud().data().getJSONArray("shops").getJSONObject(0);
    }

    /**
     * True when some object in the named list has key equal to value and field equal to expected;
     * optString gives an empty string for a missing field, so a missing key never matches a
     * non-empty value.
     */
    static boolean cloudHas(String list, String key, String value, String field, String expected) {
        try {
            JSONArray a = shop().getJSONArray(list);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                if (value.equals(o.optString(key)) && expected.equals(o.optString(field))) return true;
            }
            return false;
        } catch (Exception e) {
            // JSON errors become an AssertionError, so the lambdas given to cloudSees need no
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The shop's cloud already holds a booking (online, or another terminal) on desk A1 at lunch. */
    MainActivity loggedInWithCloudBooking() throws Exception {
        // deskId '1' is desk A1 at grid position 0, and a bookTime of 11:30 falls in the lunch
        // round, so A1 is taken at lunch only.
        shop().getJSONArray("orders").put(new JSONObject("{orderCode:R0CLOUD1,orderType:'1',deskTypeId:'0',deskId:'1',"
                + "deskName:'',subState:'0',state:'0',orderMoney:'0',discountPrice:0,packMoney:0,managerId:'1',realName:web,"
                + "fromSource:'',contactMan:Li,contactTel:'13900000009',address:'',remark:'',useStartTime:'',bookNum:'2',"
                + "client:{clientId:'0',clientName:Li,tel:'13900000009'},menu:[],gp:[]}")
                .put("timestamp", "" + System.currentTimeMillis()).put("bookTime", TODAY + " 11:30"));
        AppDriver.cloud().save();
        MainActivity main = loggedIn();
        // Waits until the cloud booking appears in the local database after login.
        assertTrue(app.runUntil(() -> booking("Li") != null, 20000));
        return main;
    }

    MainActivity loggedIn() throws Exception {
        app = new AppDriver(AppDriver.MAC);
        return app.loggedIn("admin", "123456");
    }

    /** Name, round, desks; confirm twice (closes the desk grid, then saves). */
    void book(Activity r, String name, int round, int... desks) throws Exception {
        ((TextView) r.findViewById(R.id.fgnewreserve_edt_name)).setText(name);
        // Opens the round chooser; the short run lets its dialog appear before the tap.
        r.findViewById(R.id.time_round).performClick();
        app.run(200);
        tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.book_list), round);
        r.findViewById(R.id.fgnewreserve_btn_c_desk).performClick();
        // Desks are tapped in the given order; when the app refuses one, the other desks stay
        // selected, as the checks in bookedDeskIsRefusedInTheSameRoundOnly show.
        for (int d : desks) tap((AdapterView<?>) r.findViewById(R.id.fgnewreserve_grid_desk), d);
        r.findViewById(R.id.order_have).performClick();
        r.findViewById(R.id.order_have).performClick();
        // Gives the save and its toast time to happen before the caller checks them.
        app.run(300);
    }

    Activity open(Activity from, int button, Class<? extends Activity> screen) throws Exception {
        from.findViewById(button).performClick();
        // Waits until the top activity is of the requested class, then returns it.
        assertTrue(app.runUntil(() -> screen.isInstance(app.current()), 20000));
        return app.current();
    }

    /**
     * The latest dialog must be an AlertDialog; its positive button is pressed.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static String row(AdapterView<?> list, int i, int id) {
        // Reads one view from a row built fresh by the adapter, with no view passed in to reuse.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    static OrderingInfo booking(String name) {
        // Returns the first order from getOrdersByDate with these arguments that has the given
        // client name, or null when none has it.
        for (OrderingInfo o : new DatabaseHelper(RuntimeEnvironment.getApplication()).getOrdersByDate(1, 0, "000000", "999999")) {
            if (name.equals(o.getClientName())) return o;
        }
        return null;
    }

    @Test
    public void bookedTableIsSeatedAsDineInOrderOnArrival() throws Exception {
        MainActivity main = loggedIn();   // a fresh console: no order has stored a desk yet
        // A ringing call state plus a PHONE_STATE broadcast with a number makes the reservation
        // form open with that number filled in, as the assertion below checks.
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        main.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("incoming_number", "13800000001"));
        app.run(300);

        Activity r = open(main, R.id.item_btn_12, ReservationActivity.class);
        assertEquals("13800000001", ((TextView) r.findViewById(R.id.fgnewreserve_edt_phone)).getText().toString());
        book(r, "Alice W", DINNER, B1, B2);
        assertEquals("预订成功", ShadowToast.getTextOfLatestToast());
        OrderingInfo o = booking("Alice W");
        // Type 1 marks a booking; after the guests arrive the same order has type 2.
        assertEquals(1, o.getType());
        assertEquals("3,4", o.getDeskIds());
        // The stored client time is the date followed by the dinner round's span.
        assertEquals(TODAY + " 17:00-21:00", o.getClientTime());
        DatabaseHelper db = new DatabaseHelper(main);
        assertEquals(1, db.getOrderMember(o.getOrderCode()).getMid());   // the caller is member Alice
        String code = o.getOrderCode();
        // Waits for the upload, falling back to the timer as cloudSees does.
        assertTrue(cloudSees(() -> cloudHas("orders", "orderCode", code, "orderType", "1")));

        Activity list = open(main, R.id.item_btn_13, OrderListActivity.class);
        AdapterView<?> rows = list.findViewById(R.id.order_gridview);
        assertEquals(1, rows.getAdapter().getCount());
        // A list row shows the client name and phone together, separated by a comma.
        assertEquals("Alice W,13800000001", row(rows, 0, R.id.order_item_desk));
        tap(rows, 0);
        assertTrue(app.runUntil(() -> app.current() instanceof OrderReservaActivity, 20000));
        Activity res = app.current();
        // Desk ids 3 and 4 are shown by their names.
        assertEquals("B1,B2", ((TextView) res.findViewById(R.id.order_info_getdesk)).getText().toString());

        Activity add = open(res, R.id.ore_advance, OrderAddActivity.class);   // pre-order one dish
        tap((AdapterView<?>) add.findViewById(R.id.snack_menu), 0);
        add.findViewById(R.id.td_ok).performClick();
        assertTrue(app.runUntil(() -> app.current() == res, 20000));
        // The pre-ordered dish is stored under the booking's own order code.
        assertEquals(1, db.getOrderDish(code).size());

        res.findViewById(R.id.ore_come).performClick();   // the guests arrive
        confirm();
        assertTrue(app.runUntil(() -> app.current() instanceof OrderActivity, 20000));
        // Arrival turns the booking into type 2 with a start time, and that change is uploaded as
        // well.
        assertEquals(2, db.getOrderByCode(code).getType());
        assertTrue(db.getOrderByCode(code).getTimeMillis() > 0);
        assertTrue(cloudSees(() -> cloudHas("orders", "orderCode", code, "orderType", "2")));
    }

    /** A pre-ordered dish whose count has the comma form ("1,5" is 1.5) is returned in full, all 1.5 of it. */
    @Test
    public void preOrderedDishWithCommaCountIsReturnedInFull() throws Exception {
        loggedInWithCloudBooking();
        String code = booking("Li").getOrderCode();
        // Opens the booking screen straight from its order code, skipping the list.
        Activity res = app.open(new Intent(RuntimeEnvironment.getApplication(), OrderReservaActivity.class).putExtra("orderCode", code));
        Activity add = open(res, R.id.ore_advance, OrderAddActivity.class);
        tap((AdapterView<?>) add.findViewById(R.id.snack_menu), 0);
        add.findViewById(R.id.td_ok).performClick();
        DatabaseHelper db = new DatabaseHelper(res);
        OrderDish dish = db.getOrderDishById(db.getOrderDish(code).get(0).getId());
        dish.setNums("1,5");   // stored before the screen comes back and re-reads the booking
        db.upOrderDishById(dish);
        assertTrue(app.runUntil(() -> app.current() == res, 20000));
        // The price before the return, used to check the amount taken off below.
        double before = db.getOrderByCode(code).getPrice();

        // Selects the dish line, then returns it.
        tap((AdapterView<?>) res.findViewById(R.id.order_info_gridview), 0);
        res.findViewById(R.id.ore_return).performClick();
        confirm();   // 退 菜, the reason left at 上菜过慢
        app.run(200);
        dish = db.getOrderDishById(dish.getId());
        assertEquals(-1, dish.getDishStat());
        assertEquals("0", dish.getNums());
        // Worked figures: the count "1,5" is read as 1.5, so the order's price falls by 1.5 times
        // the dish's time price, and the line is set to "0" with state -1.
        assertEquals(before - 1.5 * dish.getTimePrice(), db.getOrderByCode(code).getPrice(), 0.001);
    }

    /** A booking that only the cloud has yet: the screen fetches it and then shows it with its state. */
    @Test
    public void bookingNotYetStoredHereIsFetchedAndShown() throws Exception {
        loggedIn();   // booked on desks A1 and 9; this console has no desk 9 (any more)
        shop().getJSONArray("orders").put(new JSONObject("{orderCode:R0CLOUD2,orderType:'1',deskTypeId:'0',deskId:'1,9',deskName:'',"
                + "subState:'0',state:'0',orderMoney:'0',discountPrice:0,packMoney:0,managerId:'1',realName:web,fromSource:'',contactMan:Ma,"
                + "contactTel:'13900000008',address:'',remark:'',useStartTime:'',bookNum:'2',client:{clientId:'0',clientName:Ma,tel:'13900000008'},"
                + "menu:[],gp:[]}").put("timestamp", "" + System.currentTimeMillis()).put("bookTime", TODAY + " 11:30"));
        AppDriver.cloud().save();
        // The code is not stored here, so the screen has to fetch the booking; the wait is on the
        // state text it fills in.
        Activity res = app.open(new Intent(RuntimeEnvironment.getApplication(), OrderReservaActivity.class).putExtra("orderCode", "R0CLOUD2"));
        assertTrue(app.runUntil(() -> ((TextView) res.findViewById(R.id.order_info_getstate)).getText().toString().equals("已下单"), 20000));
        assertEquals("13900000008", ((TextView) res.findViewById(R.id.order_info_client_phone)).getText().toString());
        // Of the ids 1 and 9, only desk 1 is displayed, as A1.
        assertEquals("A1", ((TextView) res.findViewById(R.id.order_info_getdesk)).getText().toString());
    }

    /** UploadService sends at once, or on its 60 s timer if a try found no upload folder (fresh install). */
    boolean cloudSees(BooleanSupplier uploaded) throws Exception {
        // Tries for 5 s; if the upload has not shown up, moves the main looper past the 60 s timer
        // and waits again.
        if (app.runUntil(uploaded, 5000)) return true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        return app.runUntil(uploaded, 20000);
    }

    @Test
    public void bookedDeskIsRefusedInTheSameRoundOnly() throws Exception {
        MainActivity main = loggedInWithCloudBooking();
        book(open(main, R.id.item_btn_12, ReservationActivity.class), "Wang", DINNER, B1);
        // Dinner on B1 (desk 3) is accepted, and it blocks B1 at dinner for the bookings that
        // follow.
        assertEquals("3", booking("Wang").getDeskIds());

        book(open(main, R.id.item_btn_12, ReservationActivity.class), "Zhao", DINNER, B1, A1);
        // At dinner B1 is already taken by the booking just made, and only A1 is saved.
        assertEquals("1", booking("Zhao").getDeskIds());   // B1 refused at dinner, A1 free then
        book(open(main, R.id.item_btn_12, ReservationActivity.class), "Sun", LUNCH, A1, B1);
        assertEquals("3", booking("Sun").getDeskIds());    // A1 refused at lunch (cloud booking), B1 free
        // showedToast matches any toast shown so far, not only the latest, so it still finds the
        // refusal.
        assertTrue(ShadowToast.showedToast("该桌子，这个时段已经被人预定，请选择其他座位"));

        book(open(main, R.id.item_btn_12, ReservationActivity.class), "Qian", LUNCH, A1);   // no desk left
        assertEquals("请选择餐桌", ShadowToast.getTextOfLatestToast());
        // With A1 refused and no other desk chosen, nothing is saved and the form stays open.
        assertTrue(booking("Qian") == null && app.current() instanceof ReservationActivity);
    }

    @Test
    public void tabbedConsoleBookingsAreEachKeptAndACancelIsUploaded() throws Exception {
        // A long press on tile 25 opens MyActivity, as the wait below checks.
        loggedIn().findViewById(R.id.item_btn_25).performLongClick();   // the tabbed console, 预定 tab
        assertTrue(app.runUntil(() -> app.current() instanceof MyActivity, 20000));
        Activity my = app.current();
        my.findViewById(R.id.tit_reserve).performClick();
        app.run(300);
        String[] names = {"Erin", "Frank"};
        for (int i = 0; i < 2; i++) {   // the party size left as it starts
            my.findViewById(R.id.fgreserve_btn_neworder).performClick();
            app.run(300);
            ((TextView) my.findViewById(R.id.fgnewreserve_edt_phone)).setText("1390000000" + i);
            ((TextView) my.findViewById(R.id.fgnewreserve_edt_name)).setText(names[i]);
            // B1 + i picks B1, then B2, so the two bookings take different desks.
            tap((AdapterView<?>) my.findViewById(R.id.fgnewreserve_grid_desk), B1 + i);
            my.findViewById(R.id.fgnewreserve_btn_confirm).performClick();
            app.run(300);
        }
        // The party size keeps its starting value of 1 on this form.
        assertEquals(1, booking("Erin").getPersonCount());
        // Both bookings reach the cloud in state 0.
        assertTrue(cloudSees(() -> cloudHas("orders", "contactMan", "Erin", "state", "0") && cloudHas("orders", "contactMan", "Frank", "state", "0")));
        my.findViewById(R.id.order_yxd).performClick();
        ListView list = my.findViewById(R.id.res_liebiao_listview);
        // The later booking is listed first.
        assertEquals("Frank Erin", row(list, 0, R.id.reservations_item_name) + " " + row(list, 1, R.id.reservations_item_name));

        // Row 1 is the earlier booking; cancelling it in its dialog should set its cloud state to
        // -2 once uploaded.
        tap(list, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.rd_cancel).performClick();   // 取消
        my.findViewById(R.id.tit_order).performClick();
        assertTrue(cloudSees(() -> cloudHas("orders", "contactMan", "Erin", "state", "-2")));
    }

    /** A queue printer on 127.0.0.1: status on 4000, tickets on 9100. */
    void printerOnLoopback() throws Exception {
        // Listens on this machine; the queue printer row below points the console at 127.0.0.1.
        printer = new AppDriver.NetPrinter();
        shop().getJSONArray("printers").put(new JSONObject("{kid:0,name:Queue,useType:3,state:1,printerType:1,"
                + "printerPortName:'127.0.0.1',printerModel:1,printerCheader:'',printerCfooter:'',printFormat:0,rpId:9}"));
        AppDriver.cloud().save();
    }

    /** AddQueueActivity: name, phone, people (plus presses), desk type, confirm. */
    void takeNumber(Activity queue, String name, int people, int deskType) throws Exception {
        // Each run gives the form's handlers time to act before the next step.
        Activity a = open(queue, R.id.queue_button_add, AddQueueActivity.class);
        app.run(200);
        ((TextView) a.findViewById(R.id.queue_name_et)).setText(name);
        ((TextView) a.findViewById(R.id.queue_tel_et)).setText("13911112222");
        // people is the number of plus presses; with none, confirm is refused, as
        // queueNumbersRunOnPerDeskType shows.
        for (int i = 0; i < people; i++) a.findViewById(R.id.quantity_plus_btn).performClick();
        ((Spinner) a.findViewById(R.id.queue_desk_type_spinner)).setSelection(deskType, false);
        app.run(200);
        a.findViewById(R.id.queue_button_confirm).performClick();
        app.run(300);
    }

    @Test
    public void queuedPartiesGetNumbersAndTicketsAndOneIsSeated() throws Exception {
        printerOnLoopback();
        MainActivity main = loggedIn();
        Activity q = open(main, R.id.item_btn_11, QueueActivity.class);
        takeNumber(q, "Zhou", 2, 0);
        takeNumber(q, "Wu", 3, 0);
        ListView list = q.findViewById(R.id.queue_list);
        assertEquals(2, list.getAdapter().getCount());
        // The first number for desk type 0 is A1; three plus presses show 3 people in row 1, so
        // this form's count starts at 0.
        assertEquals("A1", row(list, 0, R.id.queue_item_mark_number));
        assertEquals("3", row(list, 1, R.id.queue_item_people_quantity));
        // Each number taken sends its own ticket to the loopback printer.
        assertTrue(app.runUntil(() -> printer.jobs.size() == 2, 30000));
        String printed = String.join("|", printer.jobs);
        assertTrue(printed.contains("排号单") && printed.contains("A1") && printed.contains("A2"));

        tap(list, 0);
        q.findViewById(R.id.queue_button_entrance).performClick();   // Zhou is seated
        confirm();
        app.run(300);
        List<QueueInfo> waiting = new DBHelper(main).getQueueList(null);
        // Seating the first party takes it off the waiting list, and A2 moves to the top of the
        // list on screen.
        assertEquals(1, waiting.size());
        assertEquals("A2", waiting.get(0).getMarkNumber());
        assertEquals("A2", row(list, 0, R.id.queue_item_mark_number));
        // In the cloud, the seated A1 has state 0 and the waiting A2 has state 1.
        assertTrue(cloudSees(() -> cloudHas("queue", "number", "A1", "state", "0")
                && cloudHas("queue", "number", "A2", "state", "1")));
    }

    @Test
    public void queueNumbersRunOnPerDeskType() throws Exception {
        MainActivity main = loggedIn();
        Activity q = open(main, R.id.item_btn_11, QueueActivity.class);
        takeNumber(q, "Zheng", 0, 0);                        // no people: refused, the form stays
        assertEquals("人数不能为0", ShadowToast.getTextOfLatestToast());
        // The refused form is closed by hand, so the next takeNumber opens a new one.
        app.current().finish();
        app.run(200);
        takeNumber(q, "Zheng", 2, 1);                        // large table
        takeNumber(q, "Feng", 2, 0);                         // small table
        DBHelper db = new DBHelper(main);
        // Desk type 1 numbers take the prefix B and type 0 the prefix A, each counting from 1.
        QueueInfo first = db.getQueueList("A").get(0);
        assertEquals("B1", db.getQueueList("B").get(0).getMarkNumber());
        assertEquals("A1", first.getMarkNumber());
        assertTrue(Math.abs(Long.parseLong(first.getQueueId(), 36) - first.getTime()) < 1000);   // base-36 time code

        ((Spinner) q.findViewById(R.id.queue_spinner)).setSelection(2, false);   // only large tables
        app.run(200);
        ListView list = q.findViewById(R.id.queue_list);
        // Only the B party is listed under that filter.
        assertEquals(1, list.getAdapter().getCount());
        tap(list, 0);
        q.findViewById(R.id.queue_button_cancel).performClick();         // the B party leaves
        confirm();
        app.run(200);
        takeNumber(q, "Chen", 4, 1);                         // numbers go on after a voided ticket
        // After the cancel B1 is no longer waiting, so the first waiting B is the new party's
        // number, B2.
        assertEquals("B2", db.getQueueList("B").get(0).getMarkNumber());
    }
}
