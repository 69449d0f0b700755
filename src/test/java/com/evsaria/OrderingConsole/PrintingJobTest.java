package com.evsaria.OrderingConsole;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evsaria.OrderingConsole.activity.PrintListActivity;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;

import com.evsaria.OrderingConsole.activity.TransitionActivity;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfoII;
import com.evsaria.OrderingConsole.managerUI.LoginActivity;
import com.evsaria.OrderingConsole.managerUI.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shift handover and day-end reports printed on the network printer, failed prints, reprint. */
@RunWith(RobolectricTestRunner.class)
public class PrintingJobTest {

    /**
     * Assigned by each test; close() shuts it down only when a test has created it.
     */
    private AppDriver app;
    /**
     * Left null where a test wants prints to fail; the failed-report test creates it midway, so
     * only reprints after that point find a listener.
     */
    private AppDriver.NetPrinter printer;

    @After
    public void close() throws Exception {
        // Runs after every test, and each resource is null-checked because a test creates only
        // what it uses.
        if (app != null) {
            app.close();
        }
        if (printer != null) {
            printer.close();
        }
    }

    private static JSONObject shop() throws Exception {
        return AppDriver.cloud().data().getJSONArray("shops").getJSONObject(0);
    }

    private static DatabaseHelper db() {
        // A new helper on the Robolectric application for each call; callers use it for one query
        // only.
        return new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /** Tile 23 or 24: the shift's report on screen, then 确定 (saves the report for printing, back to Login). */
    private String transition(int tile, String title) throws Exception {
        app.screen(MainActivity.class).findViewById(tile).performClick();
        // Waits for the body text as well as the screen, so the text returned is the filled-in
        // report.
        assertTrue(app.runUntil(() -> app.current() instanceof TransitionActivity
                && ((TextView) app.current().findViewById(R.id.transition_body)).getText().length() > 0, 20000));
        TransitionActivity trans = (TransitionActivity) app.current();
        assertEquals(title, ((TextView) trans.findViewById(R.id.transition_tit)).getText().toString());
        String shown = ((TextView) trans.findViewById(R.id.transition_body)).getText().toString();
        trans.findViewById(R.id.dialog_ok).performClick();
        // Needs both conditions: confirming the report ends the session, leaving LoginActivity on
        // top with no MainActivity behind it.
        assertTrue(app.runUntil(() -> app.current() instanceof LoginActivity && app.screen(MainActivity.class) == null, 20000));
        // Returns the report as shown on screen, so callers can check its figures.
        return shown;
    }

    private void loginAgain() throws Exception {
        // Reuses StartJobTest's login on the current LoginActivity, then waits for MainActivity to
        // come back.
        StartJobTest.login(app.current(), "admin", "123456");
        assertTrue(app.runUntil(() -> app.screen(MainActivity.class) != null, 20000));
    }

    private static PrintInfo report(String title) {
        // Looks through the rows getFailurePrint(-1) returns, which hold the failed prints in
        // these tests, for a type 9 row with this title; null means no such report is pending.
        for (PrintInfo p : db().getFailurePrint(-1)) {
            if (p.getType() == 9 && title.equals(p.getTitle())) {
                return p;
            }
        }
        return null;
    }

    @Test
    public void handoverReportIsPrintedWithTheShiftsFiguresThenLogin() throws Exception {
        printer = new AppDriver.NetPrinter();
        app = new AppDriver(AppDriver.MAC);
        app.loggedIn("admin", "123456");
        // Read after login, so records stamped with it fall inside the shift that login opened.
        long now = System.currentTimeMillis() - 1;
        long shiftStart = new MyShared(RuntimeEnvironment.getApplication()).getLoginTime();
        // Local midnight of today: a sale stamped then counts toward the day-end but comes before
        // the shift.
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        synchronized (AppDriver.cloud()) {   // the shift's sales and recharges in the cloud, and a sale of today before the shift
            shop().getJSONArray("memberLogs").put(new JSONObject().put("kind", "recharge").put("mid", 1)
                    .put("time", now).put("cash", 50).put("card", 30).put("money", 80).put("gift", 0));
            shop().getJSONArray("orders").put(new JSONObject().put("orderCode", "J16-1").put("state", "3")
                    .put("settle", new JSONObject().put("consumptionTime", now).put("cashMoney", 120).put("cardMoney", 0)));
            shop().getJSONArray("orders").put(new JSONObject().put("orderCode", "J16-0").put("state", "3")
                    .put("settle", new JSONObject().put("consumptionTime", midnight).put("cashMoney", 57).put("cardMoney", 0)));
            AppDriver.cloud().save();
        }

        String shown = transition(R.id.item_btn_23, "交 班");
        // Worked figures: the shift takes in only the 120.0 cash sale, and the 57.0 sale from
        // before the shift is left out; the 50 cash recharge is listed apart from sales.
        assertTrue(shown, shown.contains("营业实收共计：￥120.0") && shown.contains("现金充值：￥50.0"));
        assertTrue(app.runUntil(() -> printer.jobs.size() > 0, 30000));
        String ticket = printer.jobs.get(0);
        // The cash total of 170.0 is the 120.0 cash sale plus the 50.0 cash recharge; the 30.0
        // card recharge is not part of it.
        assertTrue(ticket, ticket.contains("交 班") && ticket.contains("收银员：Manager") && ticket.contains("现   金：￥120.0")
                && ticket.contains("现金充值：￥50.0") && ticket.contains("刷卡充值：￥30.0") && ticket.contains("现金总额：￥170.0"));
        // After a good print the report is stored in state 1, and exactly one such row exists.
        assertTrue(app.runUntil(() -> db().getFailurePrint(1).size() == 1, 10000));
        // Confirming the handover starts a new shift, so the stored login time moves past the old
        // start.
        assertTrue(new MyShared(RuntimeEnvironment.getApplication()).getLoginTime() > shiftStart);

        loginAgain();   // the day-end takes in the whole day
        shown = transition(R.id.item_btn_24, "日 结");
        // Worked figures: the 120.0 sale plus the 57.0 sale stamped at midnight gives 177.0 for
        // the whole day.
        assertTrue(shown, shown.contains("营业实收共计：￥177.0"));
    }

    @Test
    public void failedReportIsCountedListedReprintedAndCancelled() throws Exception {
        app = new AppDriver(AppDriver.MAC);
        app.loggedIn("admin", "123456");
        // no printer listens: the status probe on port 4000 fails, both reports stay failed
        transition(R.id.item_btn_23, "交 班");
        assertTrue(app.runUntil(() -> "Cashier printer 连接失败！".equals(ShadowToast.getTextOfLatestToast()), 30000));
        // The report is kept as a pending row even though its print failed.
        assertTrue(report("交 班") != null);
        loginAgain();
        transition(R.id.item_btn_24, "日 结");
        assertTrue(app.runUntil(() -> report("日 结") != null, 30000));
        loginAgain();
        TextView badge = app.screen(MainActivity.class).findViewById(R.id.unprint_count);
        // The badge counts both pending reports, handover and day-end.
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        app.screen(MainActivity.class).findViewById(R.id.item_btn_21).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof PrintListActivity, 20000));
        PrintListActivity list = (PrintListActivity) app.current();
        ListView rows = list.findViewById(R.id.print_list_lv);
        // One row for each pending report, and the first row's body is shown before any tap.
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(((TextView) list.findViewById(R.id.print_body_txt)).getText().toString().contains("交 班"));

        // reprint the handover: first the printer is out of paper (status byte 0x0C), then it prints
        printer = new AppDriver.NetPrinter();
        printer.status = 0x0C;
        // Nothing has been tapped, so print acts on the first row, the handover.
        list.findViewById(R.id.pla_print).performClick();
        assertTrue(app.runUntil(() -> "Cashier printer 打印机  缺纸".equals(ShadowToast.getTextOfLatestToast()), 30000));
        // Under the paper-out status the report stays pending, and the next line checks that
        // nothing reached the printer.
        assertTrue(app.runUntil(() -> report("交 班") != null, 10000));
        assertEquals(0, printer.jobs.size());
        // A status value under which the test expects the print to go through.
        printer.status = 0x12;
        list.findViewById(R.id.pla_print).performClick();
        // A good print sends one job and takes the report out of the pending rows.
        assertTrue(app.runUntil(() -> printer.jobs.size() == 1 && report("交 班") == null, 30000));
        assertTrue(printer.jobs.get(0).contains("交 班"));

        // cancel the day-end report: the list empties and closes, the badge goes
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
        // The day-end row at position 1 was tapped just above, so cancel acts on it.
        list.findViewById(R.id.pla_cancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the last pending row is gone, the list closes back to MainActivity.
        assertTrue(app.runUntil(() -> app.current() instanceof MainActivity, 20000));
        assertEquals("已处理全部未打印！", ShadowToast.getTextOfLatestToast());
        // A cancelled row leaves the failed rows (-1) and appears among the -2 rows.
        assertEquals(0, db().getFailurePrint(-1).size());
        assertEquals(1, db().getFailurePrint(-2).size());
        // An empty count hides the badge instead of showing 0.
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void failedPrintsActOnTheRowSelected() throws Exception {
        app = new AppDriver(AppDriver.MAC);
        app.loggedIn("admin", "123456");
        // Two failed PrintInfo rows and one failed PrintInfoII row with an order code are added,
        // so the list mixes both kinds.
        for (String title : new String[]{"A", "B"}) {
            PrintInfo p = new PrintInfo();
            p.setTitle(title);
            p.setTime("2026-01-01 10:00");
            p.setIsPrint(-1);
            db().savePrint(p);
        }
        PrintInfoII ii = new PrintInfoII();
        ii.setTitle("C");
        ii.setOrderCode("OC-C");
        ii.setTime("2026-01-01 10:00");
        ii.setIsPrint(-1);
        db().savePrintII(ii);
        app.screen(MainActivity.class).findViewById(R.id.item_btn_21).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof PrintListActivity, 20000));
        PrintListActivity list = (PrintListActivity) app.current();
        ListView rows = list.findViewById(R.id.print_list_lv);
        // Rows of both kinds appear together in one list.
        assertEquals(3, rows.getAdapter().getCount());

        // B, the second row, is cancelled; then A, the first row once more, with no tap
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
        // Each pass cancels the current selection; after B goes, the second pass falls to the
        // first row with no new tap, so A joins B among the cancelled rows.
        for (String cancelled : new String[]{"[B]", "[A, B]"}) {
            list.findViewById(R.id.pla_cancel).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(app.runUntil(() -> cancelled.equals(db().getFailurePrint(-2).stream().map(PrintInfo::getTitle)
                    .collect(java.util.stream.Collectors.toList()).toString()), 10000));
        }
        // only C is left: print sends it by its order code
        list.findViewById(R.id.pla_print).performClick();
        // Printing the PrintInfoII row starts a service that carries type 6 and the row's order
        // code; the test peeks at that intent.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals("6 OC-C", sent.getIntExtra("type", 0) + " " + sent.getStringExtra("orderCode"));
    }
}
