package com.evsaria.OrderingConsole;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.activity.CheckOutActivity;
import com.evsaria.OrderingConsole.activity.CkOutActivity;
import com.evsaria.OrderingConsole.activity.MenuSetActivity;
import com.evsaria.OrderingConsole.activity.TableDishes;
import com.evsaria.OrderingConsole.clientActivity.OrderAddClient;
import com.evsaria.OrderingConsole.clientActivity.OrderDeskClient;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerUI.LoginActivity;
import com.evsaria.OrderingConsole.managerUI.MainActivity;
import com.evsaria.OrderingConsole.service.LocalSocketClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.evsaria.OrderingConsole.AppDriver.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A second console (isHost 0, hostIp 127.0.0.1) works through the host's port 50051 and ws 55554/test2.
 * The host's servers run in this process on the same database, where the host's records are read.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondConsoleJobTest {
    /**
     * MAC2 is the terminal code this console takes in secondConsole. T is a table-name prefix that
     * some queries put before the table name, as in T + "OrderStaff".
     */
    static final String MAC2 = "0A1B2C3D4E60", T = "com_evsaria_OrderingConsole_managerData_info_";
    /**
     * Created by secondConsole; it stays null if a test fails before that point, which close
     * allows for.
     */
    private AppDriver app;
    /**
     * Only the billing test creates it; its jobs list collects what is printed to it over the
     * network.
     */
    private AppDriver.NetPrinter printer;

    @After
    public void close() throws Exception {
        OtherUtil.stopPD();   // a screen may still wait for the host; its dialog must not outlive the test
        if (app != null) {
            app.close();
        }
        if (printer != null) {
            printer.close();
        }
    }

    @Test
    public void desksOrderedAndPaidOnTheSecondConsoleAreRecordedByTheHost() throws Exception {
        secondConsole();
        // Desk position 0, three persons, no member, menu positions 0 and 1; the assertion below
        // expects 28 + 15 = 43.0 as the price.
        String a1 = order(0, "3", null, 0, 1);   // Kung Pao Chicken 28, Fried Rice 15 (socket code 5)
        // The person count is left untouched, and the assertion reads it as 0; the price is the
        // single 6.0 dish.
        String a2 = order(1, null, null, 2);     // Green Tea 6
        // Ordering by deskIds puts a1 (desk 1) before a2 (desk 2); both orders are type 2 and
        // state 0 before the merge.
        assertEquals("[2 1 3 43.0 0, 2 2 0 6.0 0]", q("select type||' '||deskIds||' '||personCount||' '||price||' '||state"
                + " from OrderingInfo where orderCode in (?,?) order by deskIds", a1, a2));
        // One row per ordered dish with nums 1; dish ids 101 and 102 belong to menu positions 0
        // and 1.
        assertEquals("[101 1, 102 1]", q("select dishId||' '||nums from OrderDish where orderCode=? order by dishId", a1));
        assertEquals("[1, 2]", q("select deskId from OrderDesk where orderCode in (?,?) order by deskId", a1, a2));
        assertEquals("[1]", q("select memberId from " + T + "OrderStaff where orderCode=?", a1));

        // mergeAndPay returns only once the amount due reads 49.0, which is 43 + 6.
        CkOutActivity ck = mergeAndPay(0, 1);   // the host merges both orders for payment (type 1 → 3)
        // The checkout screen carries the merged order's own code, which differs from both a1 and
        // a2.
        String oc = ck.getIntent().getStringExtra("orderCode");
        ((TextView) ck.findViewById(R.id.shouxian)).setText("50");
        // 50 is entered against 49 due; the checks below find 49.0 stored as both money and cash.
        ck.findViewById(R.id.checkout_button).performClick();
        // The screen finishing alone is not enough; the success toast must also be the latest one.
        assertTrue(app.runUntil(() -> ck.isFinishing() && "结算成功".equals(ShadowToast.getTextOfLatestToast()), 30000));

        // The merged order lists its source orders in num as "a1,a2" and keeps 49.0 as shMoney.
        assertEquals("[3 -113 " + a1 + "," + a2 + " 49.0]", q("select state||' '||deskId||' '||num||' '||shMoney from OrderingInfo where orderCode=?", oc));
        // Both source orders move to state 11 once the merged order is paid.
        assertEquals("[11, 11]", q("select state from OrderingInfo where orderCode in (?,?)", a1, a2));
        // The merged order holds every dish of both orders, 101 and 102 from a1 and 103 from a2.
        assertEquals("[101, 102, 103]", q("select dishId from OrderDish where orderCode=? order by dishId", oc));
        assertEquals("[49.0 49.0]", q("select money||' '||cash from " + T + "CheckOutInfo where orderCode=?", oc));
        assertTrue(app.runUntil(() -> rows("select title from printinfoII where orderCode=?", oc).size() == 2, 20000));   // the host's copy and the one it sent back
    }

    @Test
    public void desksMovedAndMergedOnTheSecondConsoleAreChangedByTheHost() throws Exception {
        secondConsole();
        // With a phone given, order picks the first row of the member list; the check below finds
        // member id 1 on the order.
        String a1 = order(0, null, "13800000001", 0);   // with member Alice: the host keeps her on the order
        assertEquals("[1 Alice]", q("select mid||' '||data3 from " + T + "OrderMember where orderCode=?", a1));

        clickItem(grid(), 0);   // A1 → 转台 → B1 → 确 定 (/moveDesk)
        press(R.id.order_move);
        clickItem(grid(), 2);
        press(R.id.order_move);
        // Grid position 2 is desk id 3: the wait needs the order moved there, that tile marked
        // taken and position 0 freed.
        assertTrue(app.runUntil(() -> q("select deskId from OrderDesk where orderCode=?", a1).equals("[3]") && taken(2) && !taken(0), 20000));
        assertEquals("[-101 A1 新桌号：B1]", q("select distinct printIp||' '||desk||' '||body from printinfo where orderCode=? and title='转台'", a1));

        // a2 takes grid position 1 (A2) with menu position 2, priced 6.
        String a2 = order(1, null, null, 2);
        clickItem(grid(), 2);   // B1 and A2 → 并台 → B2 → 确 定 (/mergerDesk type 0)
        clickItem(grid(), 1);
        press(R.id.merger_desk);
        clickItem(grid(), 3);
        press(R.id.merger_desk);
        // The merged order is found by its num value "a1,a2"; exactly one such order must exist,
        // with B2 taken and B1 and A2 free.
        assertTrue(app.runUntil(() -> rows("select orderCode from OrderingInfo where num=?", a1 + "," + a2).size() == 1 && taken(3) && !taken(2) && !taken(1), 20000));
        String oc = rows("select orderCode from OrderingInfo where num=?", a1 + "," + a2).get(0);
        // Unlike the paid merge in the first test, merging desks leaves both source orders in
        // state -3.
        assertEquals("[-3, -3]", q("select state from OrderingInfo where orderCode in (?,?)", a1, a2));
        // 34.0 is 28 from a1 plus 6 from a2.
        assertEquals("[0 并台 34.0]", q("select state||' '||remark||' '||price from OrderingInfo where orderCode=?", oc));
        assertEquals("[101, 103]", q("select dishId from OrderDish where orderCode=? order by dishId", oc));
        // Grid position 3 is desk id 4.
        assertEquals("[4]", q("select deskId from OrderDesk where orderCode=?", oc));
        // The member from a1 is carried onto the merged order.
        assertEquals("[1]", q("select mid from " + T + "OrderMember where orderCode=?", oc));
        // This print row is keyed by the joined codes "a1,a2", not by the new order's code.
        assertEquals("[-102 B1,A2 新桌号：B2]", q("select printIp||' '||desk||' '||body from printinfo where orderCode=?", a1 + "," + a2));
    }

    @Test
    public void billsAreMadeByTheHostAndPrintedByTheConsoleThatAsked() throws Exception {
        // Created before the consoles start; every network print job in this test lands in
        // printer.jobs.
        printer = new AppDriver.NetPrinter();
        secondConsole();
        order(0, null, null, 0, 1);
        order(1, null, null, 2);
        CkOutActivity ck = mergeAndPay(0, 1);
        String oc = ck.getIntent().getStringExtra("orderCode");
        assertTrue(app.runUntil(() -> printer.jobs.size() == 2, 30000));   // each order's statement (statement printer)
        // Cleared so the counts below include only the statement and the bill.
        printer.jobs.clear();
        ck.findViewById(R.id.ck_statement).performClick();   // 结账单: code 7, type 32; the host keeps no copy
        // printed lists printinfoII rows for oc in insertion order as "title isPrint".
        assertTrue(app.runUntil(() -> printer.jobs.size() == 1 && printed(oc).equals("[对账单 1]"), 30000));
        assertTrue(printer.jobs.get(0).contains("对账单") && printer.jobs.get(0).contains("￥49.00"));

        ((TextView) ck.findViewById(R.id.shouxian)).setText("49");
        ck.findViewById(R.id.checkout_button).performClick();   // pays, then the bill: code 7, type 320
        // Three rows are expected after payment: the earlier statement and two receipts, both
        // flagged 1; jobs is read with >= and then checked for exactly 2.
        assertTrue(app.runUntil(() -> printed(oc).equals("[对账单 1, 收银单 1, 收银单 1]") && printer.jobs.size() >= 2, 30000));
        assertEquals(2, printer.jobs.size());   // the host's copy is kept as printed; only this console's copy prints
        assertTrue(printer.jobs.get(1).contains("收银单") && printer.jobs.get(1).contains("现金支付：49.00"));
    }

    @Test
    public void memberExtendAtCheckOutOnTheSecondConsoleIsKept() throws Exception {
        // Set in the cloud data before the consoles start, so the download carries it to both.
        AppDriver.cloud().data().getJSONArray("shops").getJSONObject(0).getJSONArray("members").getJSONObject(0).put("data3", "100");
        secondConsole();   // Alice may put up to 100 on account
        String a1 = order(0, null, "13800000001", 0);   // Kung Pao Chicken 28
        // Checkout is opened directly with the order code, without going through the desk grid.
        app.open(new Intent(RuntimeEnvironment.getApplication(), CheckOutActivity.class).putExtra("orderCode", a1));
        Activity ck = app.current();
        assertTrue(app.runUntil(() -> ((TextView) ck.findViewById(R.id.member_name)).getText().toString().equals("Alice")
                && !((TextView) ck.findViewById(R.id.yingshou)).getText().toString().isEmpty(), 20000));
        app.run(2000);   // the member confirmed from the order is saved, and the order read again after 1 s
        ((TextView) ck.findViewById(R.id.ck_extend)).setText("28");
        // The 28 on account is more than this flow pays at once, so a password dialog follows;
        // 123456 is entered in it.
        ck.findViewById(R.id.checkout_button).performClick();
        ((TextView) ck.findViewById(R.id.pw_pay_et)).setText("123456");
        ck.findViewById(R.id.pay_ok).performClick();
        assertTrue(app.runUntil(ck::isFinishing, 30000));
        // The extend row keeps member 1, the 28.0 amount and the member's phone.
        assertEquals("[1 28.0 13800000001]", q("select mid||' '||price||' '||tel from " + T + "ExtendInfo where orderCode=?", a1));
    }

    /** Presses a desk screen button that reloads the desks from the host, and waits for them. */
    private void press(int id) throws Exception {
        // press relies on the screen swapping its deskList object on reload: the wait compares
        // references, so a reload that mutated the same list would time out after 20 s.
        Activity desks = app.current();
        Object before = field(desks, "deskList");
        desks.findViewById(id).performClick();
        assertTrue(app.runUntil(() -> field(desks, "deskList") != before, 20000));
    }

    /** Host console starts (twice: the first start learns its role), then this console as terminal MAC2. */
    private void secondConsole() throws Exception {
        JSONObject shop = AppDriver.cloud().data().getJSONArray("shops").getJSONObject(0);
        JSONArray terminals = shop.getJSONArray("terminals");
        if (terminals.length() == 1) {
            // The JSON round trip makes a separate copy, so the edits below leave terminal 0
            // unchanged.
            terminals.put(new JSONObject(terminals.getJSONObject(0).toString()).put("terminaCode", MAC2)
                    .put("terminalId", 2).put("name", "Cashier 2").put("mark", "B").put("isHost", 0));
        }
        for (int i = 0; i < shop.getJSONArray("printers").length(); i++) {
            shop.getJSONArray("printers").getJSONObject(i).put("printerModel", 2);   // 80 mm printers
        }
        // No open orders come down with the download, so the desks start free.
        shop.put("orders", new JSONArray());
        AppDriver.cloud().save();
        List<String> served = AppDriver.cloud().served();
        // Counts earlier downloads so that the wait below sees only a new one.
        int downloads = Collections.frequency(new ArrayList<>(served), "2.0/food/getOrderCodeList");
        app = new AppDriver(AppDriver.MAC);
        app.loggedIn("admin", "123456");   // first start: the full download ends with the open orders
        // Counting runs on a fresh copy of served each time the condition is checked.
        assertTrue(app.runUntil(() -> Collections.frequency(new ArrayList<>(served), "2.0/food/getOrderCodeList") > downloads, 30000));
        // The host is closed and started again; the second start is the one that acts as host.
        app.close();
        app = new AppDriver(AppDriver.MAC);
        MainActivity host = app.loggedIn("admin", "123456");
        MyShared own = new MyShared(RuntimeEnvironment.getApplication());   // this console's settings: MAC2, no host yet
        own.saveMac(MAC2);
        own.saveHostIp("");
        // Starts the app again, now with this console's settings, and it opens on the login
        // screen.
        app.start();
        assertTrue(app.runUntil(() -> app.current() instanceof LoginActivity, 20000));
        assertTrue(app.runUntil(() -> !own.isHost() && "127.0.0.1".equals(own.getHostIp()), 20000));   // from the terminal list
        StartJobTest.login(app.current(), "admin", "123456");
        // The reference check tells this console's main screen apart from the host's.
        assertTrue(app.runUntil(() -> app.current() instanceof MainActivity && app.current() != host, 20000));
        // Passing a Class to field reads LocalSocketClient's static socket.
        assertTrue(app.runUntil(() -> field(LocalSocketClient.class, "socket") != null
                && ((WebSocket) field(LocalSocketClient.class, "socket")).isOpen(), 20000));   // connected to the host's ws
        // Tile 03 opens the desk grid (OrderDeskClient) that the later helpers click in.
        app.current().findViewById(R.id.item_btn_03).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof OrderDeskClient && grid().getAdapter() != null, 20000));
    }

    /** Opens a free desk (persons, member phone optional) and orders the dishes at those menu positions. */
    private String order(int desk, String persons, String phone, int... dishes) throws Exception {
        // desk is a grid position, not a desk id.
        clickItem(grid(), desk);
        app.current().findViewById(R.id.table_dishes).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof TableDishes, 20000));
        Activity table = app.current();
        if (persons != null) {
            ((TextView) table.findViewById(R.id.td_number)).setText(persons);
        }
        if (phone != null) {
            ((TextView) table.findViewById(R.id.td_phone)).setText(phone);
            // Picks the first member row found for the phone.
            clickItem((AdapterView<?>) table.findViewById(R.id.td_member_lv), 0);
        }
        table.findViewById(R.id.dialog_ok).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof OrderAddClient, 20000));
        OrderAddClient add = (OrderAddClient) app.current();
        String oc = add.getIntent().getStringExtra("orderCode");
        // The order is ready for dishes only once the host has sent it back.
        assertTrue(app.runUntil(() -> field(add, "orderingInfo") != null, 20000));   // read back from the host (code 1)
        // Each menu click opens MenuSetActivity, which is confirmed with its defaults; the loop
        // waits to return to the same order screen.
        for (int dish : dishes) {
            clickItem((AdapterView<?>) add.findViewById(R.id.snack_menu), dish);
            assertTrue(app.runUntil(() -> app.current() instanceof MenuSetActivity, 20000));
            app.current().findViewById(R.id.dialog_ok).performClick();
            assertTrue(app.runUntil(() -> app.current() == add, 20000));
        }
        add.findViewById(R.id.td_ok).performClick();
        // The wait needs one OrderDish row for each clicked menu position and the desk shown as
        // taken.
        assertTrue(app.runUntil(() -> app.current() instanceof OrderDeskClient
                && rows("select id from OrderDish where orderCode=?", oc).size() == dishes.length, 20000));
        assertTrue(app.runUntil(() -> taken(desk), 20000));
        return oc;
    }

    /** Two taken desks → 合并结账: the checkout screen opens with the merged order's total. */
    private CkOutActivity mergeAndPay(int first, int second) throws Exception {
        // Selecting two taken desks makes the merge-checkout button visible, which is asserted
        // before it is clicked.
        clickItem(grid(), first);
        clickItem(grid(), second);
        View button = app.current().findViewById(R.id.merger_cash);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The wait expects exactly 49.0 due, so this helper only fits orders that add up to 49.
        assertTrue(app.runUntil(() -> app.current() instanceof CkOutActivity
                && ((TextView) app.current().findViewById(R.id.yingshou)).getText().toString().equals("49.0"), 30000));
        return (CkOutActivity) app.current();
    }

    private static String printed(String oc) {
        return q("select title||' '||isPrint from printinfoII where orderCode=? order by id", oc);
    }

    /**
     * Returns the row list's toString, for example "[1, 2]".
     */
    private static String q(String sql, String... args) {
        return rows(sql, args).toString();
    }

    private boolean taken(int desk) {
        // Builds a fresh row view from the adapter; a desk counts as taken when its used-time text
        // is not empty.
        View v = ((ListAdapter) grid().getAdapter()).getView(desk, null, (ViewGroup) grid());
        return ((TextView) v.findViewById(R.id.desk_used_time)).getText().length() > 0;
    }

    private AdapterView<?> grid() {
        return app.current().findViewById(R.id.order_desk_gv);
    }

    /** A field of the object (or a static field of the class). */
    private static Object field(Object o, String name) {
        try {
            // A Class argument means a static field; getDeclaredField looks only in that exact
            // class, not in its superclasses.
            Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            // A static field is read with a null receiver.
            return f.get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            // Wrapped so that callers need not declare reflection exceptions.
            throw new IllegalStateException(e);
        }
    }

    private static void clickItem(AdapterView<?> list, int pos) {
        ListAdapter a = (ListAdapter) list.getAdapter();
        // The row view comes from the adapter, and the id passed is the adapter's item id for that
        // position.
        list.performItemClick(a.getView(pos, null, (ViewGroup) list), pos, a.getItemId(pos));
    }
}
