/*
 * Drives whole check-out flows through AppDriver and the cloud data it serves, then checks the
 * stored order, the check-out record, the cloud member, the receipt row and device counters. Each
 * test calls login, which edits the shop in the cloud data and saves it before logging in.
 * openOrder then writes an order and its dish lines through LanHelper, and checkOut opens
 * CheckOutActivity on that order code. The totals below use dish 101 at 28, 102 at 15 and 103
 * (Green Tea) at 6.5. The cloud data lasts for the whole JVM, so edits made here must either be
 * safe to repeat or be undone, as the gift test does in its finally block.
 */
package com.evsaria.OrderingConsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.activity.CheckOutActivity;
import com.evsaria.OrderingConsole.activity.DialogActivity;
import com.evsaria.OrderingConsole.activity.IntegralExchangeActivity;
import com.evsaria.OrderingConsole.activity.MenuSetActivity;
import com.evsaria.OrderingConsole.activity.OrderAddActivity;
import com.evsaria.OrderingConsole.activity.RechargeActivity;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.LanHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.MVCCallBack;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderStaff;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfoII;
import com.evsaria.OrderingConsole.managerUI.MainActivity;
import com.posin.device.CashDrawer;
import com.posin.device.CustomerDisplay;
import com.unionpay.CloudPosPaymentClient.aidl.ICloudPay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Check out an order on the host (CheckOutActivity), print the receipt; fast food from Main tile 05. */
@RunWith(RobolectricTestRunner.class)
public class CheckOutJobTest {
    /**
     * Set by login; stays null when a test fails before login builds it, which close allows for.
     */
    private AppDriver app;
    /**
     * Opened in login after logging in; the helpers read orders, desks, dishes and print rows
     * through it.
     */
    private DatabaseHelper db;

    @After
    public void close() {
        // Both paid answers are static, so they are reset here: the barcode test sets the cloud's
        // answer to paid, and that must not carry into the next test.
        ICloudPay.Stub.answerPaid(false);
        CloudStandIn.answerPaid(false);
        if (app != null) {
            app.close();
        }
    }

    /** Logs in to a shop with drawer and display (model 1), an 80 mm cashier printer, Green Tea at 6.5, and member Bob
     *  at level 2, which a rule gives 10% off. */
    private void login() throws Exception {
        app = new AppDriver(AppDriver.MAC);
        JSONObject shop = AppDriver.cloud().data().getJSONArray("shops").getJSONObject(0);
        shop.getJSONArray("terminals").getJSONObject(0).put("terminalModel", 1);
        JSONArray printers = shop.getJSONArray("printers");
        printers.getJSONObject(0).put("printerModel", 2);
        shop.getJSONArray("dishes").getJSONObject(2).put("price", "6.5").put("originalPrice", "6.5");
        // The extra level and rule are added only while the shop still has one level, so a second
        // login in the same JVM does not add them twice. The rule is a copy of rule 0 with its id,
        // conditions and discount replaced.
        if (shop.getJSONArray("levels").length() == 1) {
            shop.getJSONArray("levels").put(new JSONObject("{levelId:2,title:'Silver',discount:0.9}"));
            shop.getJSONArray("rules").put(new JSONObject(shop.getJSONArray("rules").getJSONObject(0).toString())
                    .put("ruleId", 2).put("conditionType", 1).put("memberClassId", 2).put("privilegeType", 4).put("discount", 0.9));
        }
        // Member index 1 is moved to level 2, which the added rule gives 0.9.
        shop.getJSONArray("members").getJSONObject(1).put("levelId", 2);
        // Saved before loggedIn, so the download at login already sees these edits.
        AppDriver.cloud().save();
        app.loggedIn("admin", "123456");
        db = new DatabaseHelper(ctx());
    }

    private static Application ctx() {
        return RuntimeEnvironment.getApplication();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        // The field is clicked before its text is set, as a user's tap would be, so any click
        // handling the screen has for that field runs first.
        a.findViewById(id).performClick();
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** Opens an order at a desk with one of each dish, through the LanHelper calls TableDishes and OrderAddClient make. */
    private String openOrder(int deskId, int... dishIds) throws Exception {
        LanHelper lan = new LanHelper(ctx());
        // nanoTime makes each order code distinct, so several orders at one desk in one test never
        // share a code.
        String code = "T" + System.nanoTime();
        OrderingInfo o = new OrderingInfo();
        o.setOrderCode(code);
        o.setType(2);
        o.setManagerId(AppContext.MANAGER_ID);
        o.setDeskIds("" + deskId);
        o.setData(OtherUtil.getYMD());
        o.setTimeMillis(System.currentTimeMillis());
        OrderStaff staff = new OrderStaff();
        staff.setOrderCode(code);
        staff.setMemberId(AppContext.MANAGER_ID);
        lan.saveOrder(o, staff, null, List.of(db.getDeskById(deskId)));
        // Drains the main looper, so any work saveOrder queued there is done before
        // db.getOrderByCode reads the order below.
        shadowOf(Looper.getMainLooper()).idle();
        List<OrderDish> dishes = new ArrayList<>();
        for (int id : dishIds) {
            DishInfo d = db.getDishById(id);
            OrderDish od = new OrderDish();
            od.setNums("1");
            od.setOrderCode(code);
            // The dish's price is stored as text, so it is parsed here; data6 keeps it as text
            // again, e.g. "6.5" for Green Tea.
            od.setTimePrice(Double.parseDouble(d.getPrice()));
            od.setData6(Double.parseDouble(d.getPrice()) + "");
            // The type of the dish's first DishAndType link; a dish with no link would throw here.
            od.setData7(db.getDishAndType(id).get(0).getTypeId());
            // The numbers are added before the string is made: at millis 1000 the third line gets
            // "1002", so lines made in the same millisecond still differ.
            od.setData1(System.currentTimeMillis() + dishes.size() + "");
            od.setIsDiscount(d.getIsDiscount());
            od.setDishId(id);
            od.setDishStat(d.getState());
            od.setDishName(d.getName());
            od.setCookState(1);
            od.setUnitCode(d.getUnitCode());
            dishes.add(od);
        }
        AtomicBoolean saved = new AtomicBoolean();
        // saveOrderDish answers through this callback; only solveInfo sets the flag, and runUntil
        // steps the app while it waits.
        lan.saveOrderDish(new MVCCallBack() {
            public void solve(List<?> list) { }

            public void solveInfo(Object t, int type) { saved.set(true); }
        }, db.getOrderByCode(code), dishes);
        assertTrue(app.runUntil(saved::get, 20000));
        return code;
    }

    /** Opens the check-out screen as OrderClient's 结账 does, and waits for its figures. */
    private CheckOutActivity checkOut(String code) throws Exception {
        Intent i = new Intent(ctx(), CheckOutActivity.class).putExtra("orderCode", code);
        // The new-task flag is needed because the start comes from the application context, not an
        // activity; the driver opens it from the started-activity queue.
        ctx().startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // The yingshou field stays empty until the screen has its figures, so waiting for it keeps
        // the reads below from seeing a blank screen.
        assertTrue(app.runUntil(() -> app.screen(CheckOutActivity.class) != null
                && !text(app.screen(CheckOutActivity.class), R.id.yingshou).isEmpty(), 20000));
        return app.screen(CheckOutActivity.class);
    }

    private void member(CheckOutActivity ck, String tel) throws Exception {
        ((TextView) ck.findViewById(R.id.search_key_et)).setText(tel);
        ck.findViewById(R.id.search_member_btn).performClick();
        assertTrue(app.runUntil(() -> !text(ck, R.id.member_name).isEmpty(), 20000));
    }

    private static JSONObject cloudMember(int index) throws Exception {
        return AppDriver.cloud().data().getJSONArray("shops").getJSONObject(0).getJSONArray("members").getJSONObject(index);
    }

    private int deskState(int deskId) {
        // get() throws when the desk is not in getOrderDesk(0L, 1), so callers must pass a desk
        // that exists.
        return db.getOrderDesk(0L, 1).stream().filter(d -> d.getDeskId() == deskId).findFirst().get().getState();
    }

    /** The receipt row, printed (-1: no printer answers on 127.0.0.1) or not yet; not the order's 对账单 (type 36). */
    private PrintInfoII receipt(String code) {
        // The state -1 row comes first; when there is none, or it is the type-36 row, the state-0
        // row is read.
        PrintInfoII p = db.getPrintIIItem(code, -1);
        return p != null && p.getType() != 36 ? p : db.getPrintIIItem(code, 0);
    }

    @Test
    public void memberPaysPartCashPartBalance() throws Exception {
        login();
        String code = openOrder(1, 101, 102);
        // Desk 1 is at state 0 while the order is open and must be back at -1 after the check-out.
        assertEquals(0, deskState(1));
        CheckOutActivity ck = checkOut(code);
        // 28 for dish 101 plus 15 for dish 102 is 43.0; no member is chosen yet.
        assertEquals("43.0", text(ck, R.id.shishou));
        member(ck, "13800000001");
        assertEquals("200.0", text(ck, R.id.member_balance));
        // 20 from the balance plus 30 in cash is 50 against 43.0, which leaves the 7.0 change
        // asserted next.
        type(ck, R.id.use_member_balance, "20");
        type(ck, R.id.shouxian, "30");
        assertEquals("7.0", text(ck, R.id.zhaoling));
        ck.findViewById(R.id.checkout_button).performClick();
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要现金找零:￥7.0\n确定结账？", shadowOf(change).getMessage().toString());
        // On this dialog the negative button carries on with the check-out; the balance password
        // panel then appears.
        change.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(app.runUntil(() -> ck.findViewById(R.id.make_sure_pay).getVisibility() == View.VISIBLE, 20000));
        type(ck, R.id.pw_pay_et, "123456");
        ck.findViewById(R.id.pay_ok).performClick();
        assertTrue(app.runUntil(ck::isFinishing, 20000));

        OrderingInfo o = db.getOrderByCode(code);
        assertEquals(3, o.getState());
        assertEquals(1, o.getPayType());
        assertEquals(1, o.getData7());
        CheckOutInfo c = db.getCKInfo(code);
        assertEquals(43.0, c.getMoney(), 0);
        // The cash kept is 43 - 20 = 23, not the 30 tendered, and the cloud balance drops from 200
        // to 180.
        assertEquals(23.0, c.getCash(), 0);
        assertEquals(20.0, c.getBalances(), 0);
        assertEquals(180.0, cloudMember(0).getDouble("customerBalance"), 0);
        JSONObject up = AppDriver.cloud().orderReply(code).getJSONObject("result");   // settled by member/consume
        // The cloud's copy of the order must carry the same state and split as the local record.
        assertEquals("3 23.0 20.0", up.getInt("state") + " " + up.getJSONObject("settle").optDouble("cashMoney") + " " + up.getJSONObject("settle").optDouble("memberMoney"));
        assertEquals(-1, deskState(1));
        PrintInfoII r = receipt(code);
        assertEquals("Alice", r.getMemberName());
        assertTrue(r.getData1(), r.getData1().contains("余额：180.0") && r.getData1().contains("找零：7.00"));
        // The third row of the customer display shows the change.
        assertEquals("找零:7.0", CustomerDisplay.rows[2]);

        CheckOutActivity next = checkOut(openOrder(1, 102));   // Alice's 300 points, 100 to cash
        member(next, "13800000001");
        next.findViewById(R.id.member_deposit_btn).performClick();   // 充值 for the member found with 查找
        assertTrue(app.runUntil(() -> app.current() instanceof RechargeActivity, 20000));
        assertEquals("会员名： Alice   会员手机号：13800000001", text(app.current(), R.id.member_details));
        // Cancelling the recharge must return to this same CheckOutActivity instance, not to a new
        // one.
        app.current().findViewById(R.id.deposit_cancel_btn).performClick();
        assertTrue(app.runUntil(() -> app.current() == next, 20000));
        next.findViewById(R.id.member_integral_exchange_btn).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof IntegralExchangeActivity, 20000));
        // 300 points less 100 exchanged leaves the 200 asserted on return.
        type(app.current(), R.id.integral_exchange_amount, "100");
        app.current().findViewById(R.id.dialog_ok).performClick();
        assertTrue(app.runUntil(() -> app.current() == next, 20000));
        assertEquals("200", text(next, R.id.member_integral));   // the local row re-read on return keeps the exchange
    }

    @Test
    public void fastFoodFromTileFiveIsPaidInCash() throws Exception {
        login();
        // CashDrawer.kicks is a counter kept across tests, so the test compares it with its value
        // before the check-out.
        int kicks = CashDrawer.kicks;
        app.screen(MainActivity.class).findViewById(R.id.item_btn_05).performClick();
        assertTrue(app.runUntil(() -> app.screen(OrderAddActivity.class) != null, 20000));
        Activity add = app.screen(OrderAddActivity.class);
        ((ListView) add.findViewById(R.id.snack_menu)).performItemClick(null, 0, 0);   // Kung Pao Chicken
        ((ListView) add.findViewById(R.id.snack_selected)).performItemClick(null, 0, 0);   // its line: 2 portions
        assertTrue(app.runUntil(() -> app.current() instanceof MenuSetActivity, 20000));
        // Picks two portions on the set-meal screen before confirming.
        app.current().findViewById(R.id.ms_count2).performClick();
        app.current().findViewById(R.id.dialog_ok).performClick();
        assertTrue(app.runUntil(() -> app.current() == add, 20000));
        ((ListView) add.findViewById(R.id.snack_menu)).performItemClick(null, 2, 0);   // Green Tea
        // 2 × 28 for Kung Pao Chicken plus 6.5 for Green Tea is 62.5.
        assertEquals("62.5", text(add, R.id.snack_select_price));
        add.findViewById(R.id.td_ok).performClick();
        assertTrue(app.runUntil(() -> app.screen(CheckOutActivity.class) != null
                && !text(app.screen(CheckOutActivity.class), R.id.yingshou).isEmpty(), 20000));
        CheckOutActivity ck = app.screen(CheckOutActivity.class);
        String code = ck.getIntent().getStringExtra("orderCode");
        // A fast-food check-out shows the add-dish control.
        assertEquals(View.VISIBLE, ck.findViewById(R.id.add_dish).getVisibility());
        assertEquals("62.0", text(ck, R.id.shishou));   // wipe-zero is ticked; unticked it charges the whole
        // Unticking wipe-zero charges the whole 62.5, and 70 in cash then leaves 7.5 change.
        ck.findViewById(R.id.ck_moling).performClick();
        assertEquals("62.5", text(ck, R.id.shishou));
        type(ck, R.id.shouxian, "70");
        assertEquals("7.5", text(ck, R.id.zhaoling));
        AtomicInteger uploads = new AtomicInteger();
        // Counts UPDATA_UPLOAD_FILE broadcasts during the check-out; RECEIVER_NOT_EXPORTED limits
        // it to broadcasts from the app itself or the system.
        ctx().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { uploads.incrementAndGet(); }
        }, new IntentFilter(Constants.UPDATA_UPLOAD_FILE), Context.RECEIVER_NOT_EXPORTED);
        ck.findViewById(R.id.checkout_button).performClick();
        // A fast-food check-out ends back on the order screen, not on Main.
        assertTrue(app.runUntil(() -> ck.isFinishing() && app.screen(OrderAddActivity.class) != null, 20000));

        // Exactly one drawer kick for the cash payment.
        assertEquals(kicks + 1, CashDrawer.kicks);
        OrderingInfo o = db.getOrderByCode(code);
        assertEquals(3, o.getState());
        assertEquals(-114, o.getDeskId());
        assertEquals("1", o.getNum());
        // The stored cash is the 62.5 charged, not the 70 tendered.
        assertEquals(62.5, db.getCKInfo(code).getCash(), 0);
        assertNotNull(receipt(code));
        assertTrue(uploads.get() > 0);
    }

    @Test
    public void levelDiscountRoundOffChangeAndManualDiscountRules() throws Exception {
        login();
        CheckOutActivity ck = checkOut(openOrder(2, 101, 102));
        assertEquals("43.0", text(ck, R.id.shishou));
        member(ck, "13800000002");
        assertEquals("Silver", text(ck, R.id.member_level));
        // Silver's 0.9 on 43.0 gives 38.7.
        assertEquals("38.7", text(ck, R.id.shishou));
        // The two clicks leave wipe-zero as it was; after them the charge is 38.0 and the discount
        // shown is 43.0 - 38.0 = 5.0.
        ck.findViewById(R.id.ck_moling).performClick();
        ck.findViewById(R.id.ck_moling).performClick();
        assertEquals("38.0", text(ck, R.id.shishou));
        assertEquals("5.0", text(ck, R.id.youhui));
        type(ck, R.id.shouxian, "30");
        // 30 in cash against 38.0 gives -8.0, and the check-out is refused with a toast.
        assertEquals("-8.0", text(ck, R.id.zhaoling));
        ck.findViewById(R.id.checkout_button).performClick();
        assertEquals("金额输入有误请检查！", ShadowToast.getTextOfLatestToast());
        // A manual discount of 6 makes the charge 43 - 6 = 37.0, but the check-out refuses it with
        // another toast.
        type(ck, R.id.youhui, "6");
        assertEquals("37.0", text(ck, R.id.shishou));
        ck.findViewById(R.id.checkout_button).performClick();
        assertEquals("手动优惠金额不能大于 0", ShadowToast.getTextOfLatestToast());
        // Back to 5, then 40 in cash gives 2.0 change, and the record keeps 38.0 as both the money
        // and the cash.
        type(ck, R.id.youhui, "5");
        type(ck, R.id.shouxian, "40");
        assertEquals("2.0", text(ck, R.id.zhaoling));
        ck.findViewById(R.id.checkout_button).performClick();
        assertTrue(app.runUntil(ck::isFinishing, 20000));
        CheckOutInfo c = db.getCKInfo(ck.getIntent().getStringExtra("orderCode"));
        assertEquals(38.0, c.getMoney(), 0);
        assertEquals(38.0, c.getCash(), 0);
    }

    /** A gift rule (privilege 8) for one member (condition 2), on a set of dishes (condition 256) when ids are given. */
    private static JSONObject giftRule(int ruleId, int mid, String ids, String nums, int giveId) throws Exception {
        // A copy of rule 0 with these fields overwritten; conditionType is 2 alone when no dish
        // ids are given, else 2 | 256 = 258.
        return new JSONObject(AppDriver.cloud().data().getJSONArray("shops").getJSONObject(0).getJSONArray("rules")
                .getJSONObject(0).toString()).put("ruleId", ruleId).put("ruleName", "gift " + ruleId).put("privilegeType", 8)
                .put("mid", mid).put("conditionType", ids.isEmpty() ? 2 : 2 | 256).put("conditionDishId", ids)
                .put("conditionDishNum", nums).put("giveDishId", "" + giveId).put("giveDishNum", "1");
    }

    @Test
    public void giftRulesGiveForEveryFullSetAndAddUp() throws Exception {
        JSONObject shop = AppDriver.cloud().data().getJSONArray("shops").getJSONObject(0);
        JSONArray rules = shop.getJSONArray("rules"), members = shop.getJSONArray("members");
        // All three ids are above 10, which is how the finally block finds and removes them again.
        rules.put(giftRule(11, 3, "102,103", "1,1", 103)).put(giftRule(12, 3, "", "", 101)).put(giftRule(13, 4, "102", "2", 103));
        members.put(new JSONObject(members.getJSONObject(0).toString()).put("mid", 3).put("userName", "Carol").put("tel", "13800000003"));
        members.put(new JSONObject(members.getJSONObject(0).toString()).put("mid", 4).put("userName", "Dan").put("tel", "13800000004"));
        // The rules and members are added before login, so the download at login sees them;
        // finally undoes this even when an assert fails.
        try {
            login();
            // 84.0 before the rules; two free Teas (13.0) and one free Kung Pao (28) leave 43.0.
            CheckOutActivity ck = checkOut(openOrder(1, 101, 102, 102, 103, 103, 103, 103));   // 28 + 2 × 15 + 4 × 6.5
            member(ck, "13800000003");   // two sets of Fried Rice and Tea give two Teas, and the second rule a Kung Pao
            assertEquals("43.0", text(ck, R.id.shishou));
            // The first screen is finished so that app.screen, which skips finishing screens,
            // finds the new CheckOutActivity in the next checkOut.
            ck.finish();
            ck = checkOut(openOrder(2, 102, 102, 102, 102, 103, 103, 103));   // 4 × 15 + 3 × 6.5
            member(ck, "13800000004");   // each pair of Fried Rice gives one Tea, and a Fried Rice counts only once
            // 79.5 before the rules; rule 13 gives two Teas for four Fried Rice, 79.5 - 13.0 =
            // 66.5, and Dan gets neither of Carol's rules.
            assertEquals("66.5", text(ck, R.id.shishou));
        } finally {
            // Removing from the end keeps the indexes of the entries not yet visited unchanged.
            for (int i = rules.length() - 1; i >= 0; i--) {   // the stand-in outlives the test: the rules and members go
                if (rules.getJSONObject(i).getInt("ruleId") > 10) {
                    rules.remove(i);
                }
            }
            for (int i = members.length() - 1; i >= 0; i--) {
                if (members.getJSONObject(i).getInt("mid") == 3 || members.getJSONObject(i).getInt("mid") == 4) {
                    members.remove(i);
                }
            }
            // Saved again, so later logins in the JVM download the shop without the test's rules
            // and members.
            AppDriver.cloud().save();
        }
    }

    @Test
    public void shortBalanceUnpaidCardAndUnpaidBarcodeLeaveTheOrderOpenUntilABarcodeIsPaid() throws Exception {
        login();
        // Answers the bind to the payment component with a plain Binder, so the app's bindService
        // call finds it.
        shadowOf(ctx()).setComponentNameAndServiceForBindService(
                new ComponentName("com.unionpay.CloudPosPaymentClient", "Pay"), new Binder());
        String code = openOrder(3, 101, 104);
        CheckOutActivity ck = checkOut(code);
        member(ck, "13800000002");
        // Silver's 0.9 on the order's 66.0 gives 59.4.
        assertEquals("59.4", text(ck, R.id.shishou));
        // 55 from the balance plus 4.4 in cash covers 59.4 exactly, but the member's cloud balance
        // is only 50.
        type(ck, R.id.use_member_balance, "55");
        type(ck, R.id.shouxian, "4.4");
        ck.findViewById(R.id.checkout_button).performClick();
        type(ck, R.id.pw_pay_et, "123456");
        ck.findViewById(R.id.pay_ok).performClick();
        assertTrue(app.runUntil(() -> app.screen(DialogActivity.class) != null, 20000));
        Activity refused = app.screen(DialogActivity.class);
        assertEquals("余额不足", text(refused, R.id.dia_body));
        refused.findViewById(R.id.dia_dimiss).performClick();
        assertTrue(app.runUntil(() -> app.current() == ck, 20000));
        // After the refusal nothing has moved: the cloud balance stays 50 and the order stays at
        // state 0.
        assertEquals(50.0, cloudMember(1).getDouble("customerBalance"), 0);
        assertEquals(0, db.getOrderByCode(code).getState());

        // The balance field is emptied and the whole 59.4 is put on the card.
        type(ck, R.id.use_member_balance, "");
        type(ck, R.id.credit_card, "59.4");
        ck.findViewById(R.id.member_card).performClick();
        assertTrue(app.runUntil(() -> "交易未完成（未支付）".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // 59.4 becomes 5940 cents, zero-padded to twelve digits in the payment request.
        assertTrue(ICloudPay.Stub.lastRequest.contains("\"TransAmount\":\"000000005940\""));
        assertEquals(0, db.getOrderByCode(code).getState());
        // Neither the unpaid card nor the failed barcode below stores a data4 value, and the order
        // stays open.
        assertNull(checkOut("data4", code));

        assertEquals("微信扫码支付失败！", barcode(ck));
        assertNull(checkOut("data4", code));
        CloudStandIn.answerPaid(true);
        // Once the cloud answers paid, the barcode payment goes through and the latest record
        // keeps 59.4 in wxBarcode.
        assertEquals("微信扫码支付成功！", barcode(ck));
        assertEquals("59.4", checkOut("wxBarcode", code));
    }

    /** A column of the order's latest check-out record, as stored. */
    private static String checkOut(String column, String code) {
        // The newest row comes first through order by id desc; get(0) throws when the order has no
        // check-out row, so callers rely on one existing.
        return AppDriver.rows("select " + column + " from com_evsaria_OrderingConsole_managerData_info_CheckOutInfo where orderCode=? order by id desc", code).get(0);
    }

    /** Scans a barcode for 59.4 (扫码 panel, scanner's Enter); returns the answer shown. */
    private String barcode(CheckOutActivity ck) throws Exception {
        // Opens the scan panel, then fills the barcode and the amount before the key press starts
        // the payment.
        ck.findViewById(R.id.ck_scan_barcode).performClick();
        ((TextView) ck.findViewById(R.id.et_scan_barcode)).setText("134512345678901234");
        ((TextView) ck.findViewById(R.id.txt_wx_barcode)).setText("59.4");
        // The key is sent through the activity's dispatchKeyEvent, so the screen's own key
        // handling starts the payment.
        ck.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(app.runUntil(() -> app.screen(DialogActivity.class) != null, 20000));
        Activity answer = app.screen(DialogActivity.class);
        String shown = text(answer, R.id.dia_body);
        // The answer is dismissed and the test waits for the check-out screen, so the next call
        // starts from the same state.
        answer.findViewById(R.id.dia_dimiss).performClick();
        assertTrue(app.runUntil(() -> app.current() == ck, 20000));
        return shown;
    }
}
