/*
 * Drives the ordering console end to end under Robolectric to check that changes to an open order
 * reach the local database, the desk grid, the cloud data and the printed tickets. Each test opens
 * orders with openOrder, acts on the order screen reached through orderAt or loaded, then reads
 * results back through DatabaseHelper, cloudOrder and the printer's jobs. Every wait goes through
 * app.runUntil with a time limit, so a step that never completes fails an assertion instead of
 * hanging. The app and the tests share the cloud data and the network printer; open resets the
 * shop's orders and dish flags before login, and close shuts the app and printer down.
 */
package com.evsaria.OrderingConsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evsaria.OrderingConsole.activity.CancelOrderActivity;
import com.evsaria.OrderingConsole.activity.OrderDesksActivity;
import com.evsaria.OrderingConsole.activity.OrderListActivity;
import com.evsaria.OrderingConsole.activity.OrderLogsActivity;
import com.evsaria.OrderingConsole.activity.TableDishes;
import com.evsaria.OrderingConsole.clientActivity.OrderAddClient;
import com.evsaria.OrderingConsole.clientActivity.OrderClient;
import com.evsaria.OrderingConsole.clientActivity.OrderDeskClient;
import com.evsaria.OrderingConsole.clientActivity.ReturnDishClient;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Change an open order (return, gift, move dishes; move and merge desks; urge, pre-bill; cancel, un-checkout; log). */
@RunWith(RobolectricTestRunner.class)
public class OrderChangeJobTest {
    /**
     * These are dish ids as stored on order lines, while openOrder takes menu positions. So
     * openOrder(0, 0, 1) orders KUNG_PAO and FRIED_RICE, and the order totals 28 + 15 = 43.
     */
    static final int KUNG_PAO = 101, FRIED_RICE = 102, TEA = 103;   // menu positions 0, 1, 2: 28, 15, 6
    private AppDriver app;
    /**
     * Opened on the app's own application context, so its reads see what the app wrote. Two tests
     * also write through it directly: a prepayment and a paid checkout.
     */
    private DatabaseHelper db;
    /** The network printer at 127.0.0.1; its jobs are the tickets received. */
    private AppDriver.NetPrinter printer;

    /**
     * The cloud data is edited and saved before login, so the app starts from an empty order list
     * whatever an earlier test left.
     */
    @Before
    public void open() throws Exception {
        app = new AppDriver(AppDriver.MAC);
        JSONObject shop = AppDriver.cloud().data().getJSONArray("shops").getJSONObject(0);
        shop.put("orders", new JSONArray());   // the stand-in outlives a test: no open orders from an earlier one
        JSONArray dishes = shop.getJSONArray("dishes");
        // Every dish gets the same flag value, so a gift, return or urge works on any of them and
        // prints a kitchen ticket.
        for (int i = 0; i < dishes.length(); i++) {
            dishes.getJSONObject(i).put("isDiscount", 5);   // discountable (1), kitchen tickets (4)
        }
        // Must come after the edits and before login, or the app would read the earlier data.
        AppDriver.cloud().save();
        // Started before any order is placed, so no ticket sent during a test is lost.
        printer = new AppDriver.NetPrinter();
        // The helpers expect the screen reached through item_btn_03 to lead to OrderDeskClient,
        // the desk grid.
        app.loggedIn("admin", "123456").findViewById(R.id.item_btn_03).performClick();
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() throws Exception {
        // The app is closed before the printer it sends tickets to.
        app.close();
        printer.close();
    }

    /** The first ticket holding all the parts, once it comes; null when none does. */
    private String ticket(String... parts) throws Exception {
        // The one-element array lets the polling lambda hand its result out.
        String[] found = new String[1];
        // Polls for up to 20000 ms. Each pass checks every job and overwrites found on each match,
        // so the kept ticket is the last matching one.
        app.runUntil(() -> {
            for (String t : printer.jobs) {
                boolean all = true;
                for (String p : parts) {
                    // With no parts given, all stays true and any ticket matches.
                    all &= t.contains(p);
                }
                if (all) {
                    found[0] = t;
                }
            }
            return found[0] != null;
        }, 20000);
        // Stays null when no ticket matched before the time ran out, which the callers'
        // assertNotNull then reports along with every job.
        return found[0];
    }

    private <T extends Activity> T await(Class<T> cls) throws Exception {
        // Fails with the wanted class name and the activity actually on top when none appears
        // within 20 s.
        assertTrue("no " + cls.getSimpleName() + " over " + app.current(), app.runUntil(() -> cls.isInstance(app.current()), 20000));
        return cls.cast(app.current());
    }

    private static void pick(Activity a, int listId, int position) {
        AdapterView<?> list = (AdapterView<?>) a.findViewById(listId);
        // The row view comes from the adapter and goes to performItemClick, so the list's item
        // click listener runs as for a tap. The item id is always 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    private void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        // Runs the looper for 300 ms so the handlers the click posted finish before the next step.
        app.run(300);
    }

    private static void confirm() {
        // Presses the positive button of the most recent dialog. If no dialog has been shown,
        // there is none to press and the call fails.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private DesksInfo desk(int position) {
        // Indexes the list from getOrderDesk(0L, 1). The tests pass the same positions they pick
        // on the desk grid.
        return db.getOrderDesk(0L, 1).get(position);
    }

    /** Opens an order as the ordering job does: desk grid → TableDishes → OrderAddClient, one portion per menu position. */
    private String openOrder(int desk, int... menu) throws Exception {
        // Selecting a desk and then pressing table_dishes leads through TableDishes to the dish
        // picker.
        OrderDeskClient desks = await(OrderDeskClient.class);
        pick(desks, R.id.order_desk_gv, desk);
        click(desks, R.id.table_dishes);
        click(await(TableDishes.class), R.id.dialog_ok);
        OrderAddClient add = await(OrderAddClient.class);
        // Each value is a menu position, and repeating one adds another portion.
        for (int d : menu) {
            pick(add, R.id.snack_menu, d);
            app.run(300);
            // Any screen other than OrderAddClient on top here is a picker opened by the tap.
            if (!(app.current() instanceof OrderAddClient)) {
                app.current().finish();   // the quantity and taste picker: one portion is taken already
                app.run(300);
            }
        }
        click(add, R.id.td_ok);
        await(OrderDeskClient.class);
        String[] code = new String[1];
        // Waits until the desk carries an order code and the database holds exactly menu.length
        // lines. Repeated positions are therefore separate lines: openOrder(0, 0, 1, 1, 2) waits
        // for four, though the order screen groups the two Fried Rice.
        assertTrue(app.runUntil(() -> (code[0] = desk(desk).getOrderCode()) != null
                && db.getOrderDish(code[0]) != null && db.getOrderDish(code[0]).size() == menu.length, 20000));
        return code[0];
    }

    /** The order at a desk, opened from the desk grid (order details) and loaded. */
    private OrderClient orderAt(int desk) throws Exception {
        OrderDeskClient desks = await(OrderDeskClient.class);
        pick(desks, R.id.order_desk_gv, desk);
        // With a desk selected, order_details opens OrderClient for that desk's order.
        click(desks, R.id.order_details);
        return loaded();
    }

    private OrderClient loaded() throws Exception {
        OrderClient order = await(OrderClient.class);
        // The screen counts as loaded only once the dish grid has rows and the state text is
        // filled in, since both arrive after the activity starts.
        assertTrue(app.runUntil(() -> grid(order).getCount() > 0 && text(order, R.id.order_info_getstate).length() > 0, 20000));
        return order;
    }

    private static AdapterView<?> grid(OrderClient order) {
        return (AdapterView<?>) order.findViewById(R.id.order_info_gridview);
    }

    /** Taps the rows of these dishes on the order screen, or returns the last one's row view. */
    private static View choose(OrderClient order, boolean tap, int... dishIds) {
        View row = null;
        // For each id, every row is scanned. row ends up as the view of the last match for the
        // last id, and a matched row is tapped only when tap is true.
        for (int id : dishIds) {
            for (int i = 0; i < grid(order).getCount(); i++) {
                if (((OrderDish) grid(order).getAdapter().getItem(i)).getDishId() == id) {
                    // A fresh view is built from the adapter, so its text reflects the adapter's
                    // current data, not what is drawn.
                    row = grid(order).getAdapter().getView(i, null, grid(order));
                    if (tap) {
                        pick(order, R.id.order_info_gridview, i);
                    }
                }
            }
        }
        return row;
    }

    private static String text(Object v, int id) {
        // Accepts an activity or a row view. A non-TextView at that id throws ClassCastException.
        View view = v instanceof Activity ? ((Activity) v).findViewById(id) : ((View) v).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private boolean shows(OrderClient order, String money) throws Exception {
        // The comparison is on exact text, so the expected value must match the screen's format,
        // e.g. "28.0", not "28".
        return app.runUntil(() -> money.equals(text(order, R.id.order_info_money)), 20000);
    }

    private static OrderDish line(List<OrderDish> dishes, int dishId) {
        for (OrderDish d : dishes) {
            if (d.getDishId() == dishId) {
                return d;
            }
        }
        // Null means the order has no line for that dish, which the tests assert after a move.
        return null;
    }

    private static JSONObject cloudOrder(String code) throws Exception {
        // Searches shop 0's order array in the live cloud data by orderCode, and returns the
        // JSONObject itself, not a copy.
        JSONArray orders = AppDriver.cloud().data().getJSONArray("shops").getJSONObject(0).getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("orderCode").equals(code)) {
                return orders.getJSONObject(i);
            }
        }
        // Null when the cloud does not know the code yet, for example before the upload queue has
        // been sent.
        return null;
    }

    @Test
    public void returnedDishAndMovedDeskShowInTheDatabaseOnTheDesksAndOnTickets() throws Exception {
        // Desk position 0 is printed as A1 and position 1 as A2 on the tickets below.
        String oc = openOrder(0, 0, 1);   // A1
        assertEquals(43.0, db.getOrderByCode(oc).getPrice(), 0.001);
        // The line id is taken before the return, because afterwards getOrderDish no longer lists
        // that line.
        int rice = line(db.getOrderDish(oc), FRIED_RICE).getId();
        OrderClient order = orderAt(0);
        choose(order, true, FRIED_RICE);
        click(order, R.id.info_tui);
        ReturnDishClient ret = await(ReturnDishClient.class);
        ((TextView) ret.findViewById(R.id.et_reason)).setText("上错了");
        click(ret, R.id.dialog_ok);
        // 43 - 15 for the returned Fried Rice leaves 28.
        assertTrue(shows(await(OrderClient.class), "28.0"));
        // The returned line is still found by order code and line id, now marked with dish state
        // -1 and the reason with a leading "  *".
        OrderDish returned = db.getOrderDishList(oc, rice).get(0);
        assertEquals(-1, returned.getDishStat());
        assertEquals("  *上错了", returned.getStrTui());
        assertEquals(1, db.getOrderDish(oc).size());
        assertEquals(28.0, db.getOrderByCode(oc).getPrice(), 0.001);
        assertNotNull(printer.jobs.toString(), ticket("Kitchen printer 退菜", "桌号：A1", "Fried Rice", "上错了"));
        OrderingInfo o = db.getOrderByCode(oc);   // the console's order screen opens 转台 with these
        Activity move = app.open(new Intent(order, OrderDesksActivity.class).putExtra("zhuan", true).putExtra("orderCode", oc)
                .putExtra("deskId", o.getDeskId()).putExtra("deskIds", o.getDeskIds()));
        click(move, R.id.zt_ok);   // no desk picked yet
        assertTrue(ShadowToast.showedToast("请选择要转入的餐桌"));
        // Pressing OK with no desk chosen shows the toast and keeps the move screen open, and desk
        // A1 still holds the order.
        assertTrue(app.current() == move);
        assertEquals(oc, desk(0).getOrderCode());
        move.finish();
        assertTrue(app.runUntil(() -> app.current() == order, 20000));
        click(order, R.id.tit_back);

        OrderDeskClient desks = await(OrderDeskClient.class);
        // The desk grid's move works in two presses: select the source desk and press order_move,
        // then select the target and press it again.
        pick(desks, R.id.order_desk_gv, 0);
        click(desks, R.id.order_move);
        pick(desks, R.id.order_desk_gv, 1);
        click(desks, R.id.order_move);
        assertTrue(app.runUntil(() -> oc.equals(desk(1).getOrderCode()), 20000));
        assertNull(desk(0).getOrderCode());
        assertEquals("A2", db.getDeskName(oc));
        assertNotNull(printer.jobs.toString(), ticket("Kitchen printer转台通知单", "桌号：A1", "新桌号：A2"));
        AdapterView<?> grid = (AdapterView<?>) desks.findViewById(R.id.order_desk_gv);
        // A desk's used-time text is empty once the desk is free.
        assertEquals("", text(grid.getAdapter().getView(0, null, grid), R.id.desk_used_time));   // A1 free, A2 in use
        assertFalse(text(grid.getAdapter().getView(1, null, grid), R.id.desk_used_time).isEmpty());
    }

    @Test
    public void giftAndReturnSetTheMoneyAndUrgeAndPreBillPrint() throws Exception {
        String oc = openOrder(0, 0, 1, 1, 2);   // Fried Rice twice: one line of 2 portions on the order screen
        OrderClient order = orderAt(0);
        choose(order, true, TEA);
        click(order, R.id.btn_gift);
        click(await(ReturnDishClient.class), R.id.dialog_ok);
        // 28 + 15 + 15 + 6 = 64, and the gifted Tea takes off 6, giving 58.
        assertTrue(shows(await(OrderClient.class), "58.0"));
        // A gift is stored as a time price of 0 on the line, not as a removed line.
        assertEquals(0.0, line(db.getOrderDish(oc), TEA).getTimePrice(), 0);
        assertEquals("(赠送)", text(choose(order, false, TEA), R.id.dish_item_price));
        choose(order, true, TEA);   // a gift is not given twice
        click(order, R.id.btn_gift);
        assertTrue(ShadowToast.showedToast("所选菜品中包含赠送菜品，请重新选择"));
        assertTrue(app.current() == order);
        choose(order, true, TEA, KUNG_PAO);   // Tea off again, Kung Pao on
        click(order, R.id.info_tui);
        click(await(ReturnDishClient.class), R.id.dialog_ok);
        // 58 minus the returned Kung Pao at 28 gives 30.
        assertTrue(shows(await(OrderClient.class), "30.0"));
        assertEquals(30.0, db.getOrderByCode(oc).getPrice(), 0.001);   // the gift stays at 0 and the return left the bill

        choose(order, true, FRIED_RICE);
        // Urging prints a ticket for only the selected dish.
        click(order, R.id.info_cui);
        assertNotNull(printer.jobs.toString(), ticket("催菜", "桌号：A1", "Fried Rice"));
        click(order, R.id.info_yujie);
        // The pre-bill ticket carries the order code and lists the gifted Tea with its mark.
        String bill = ticket("对账单", oc, "Green Tea（赠送）");
        assertNotNull(printer.jobs.toString(), bill);
        // The returned dish is left off the pre-bill, while the live Fried Rice stays on it.
        assertTrue(bill.contains("Fried Rice") && !bill.contains("Kung Pao"));
    }

    @Test
    public void dishesMoveToAnotherDesksOrderAndTwoOrdersMergeOnTheChosenDesk() throws Exception {
        String first = openOrder(0, 0, 1), second = openOrder(1, 2);   // A1: 28 + 15, A2: 6
        OrderClient order = orderAt(0);
        ArrayList<OrderDish> chosen = new ArrayList<>();   // as 转菜 passes them (Robolectric hands the intent over uncopied, and 转菜 then clears its list)
        chosen.add(line(db.getOrderDish(first), FRIED_RICE));
        // ReturnDishClient opened with dish_move handles a dish move, not a return, and then sends
        // the user back to the desk grid to pick the target.
        app.open(new Intent(order, ReturnDishClient.class).putExtra("dishList", chosen).putExtra("dish_move", true).putExtra("orderCode", first));
        click(await(ReturnDishClient.class), R.id.dialog_ok);
        OrderDeskClient target = await(OrderDeskClient.class);
        pick(target, R.id.order_desk_gv, 1);
        click(target, R.id.move_dish);
        // Moving dishes onto another desk's order asks for confirmation first.
        confirm();
        assertTrue(app.runUntil(() -> db.getOrderDish(second).size() == 2, 20000));
        // The first order drops to 43 - 15 = 28 and the second rises to 6 + 15 = 21.
        assertEquals(28.0, db.getOrderByCode(first).getPrice(), 0.001);
        assertEquals(21.0, db.getOrderByCode(second).getPrice(), 0.001);
        assertNull(line(db.getOrderDish(first), FRIED_RICE));
        click(order, R.id.tit_back);

        OrderDeskClient desks = await(OrderDeskClient.class);
        // Merging takes the two source desks, then merger_desk, then the target desk, then
        // merger_desk again.
        pick(desks, R.id.order_desk_gv, 0);
        pick(desks, R.id.order_desk_gv, 1);
        click(desks, R.id.merger_desk);
        pick(desks, R.id.order_desk_gv, 2);
        click(desks, R.id.merger_desk);
        String[] merged = new String[1];
        assertTrue(app.runUntil(() -> (merged[0] = desk(2).getOrderCode()) != null, 20000));
        assertNull(desk(0).getOrderCode());
        assertNull(desk(1).getOrderCode());
        OrderingInfo joined = db.getOrderByCode(merged[0]);
        // 28 + 21 = 49. The merged order takes a new code on B1, and both source desks are freed.
        assertEquals(49.0, joined.getPrice(), 0.001);
        assertEquals("并台", joined.getRemark());
        // The source order codes are joined with a comma, in the order the desks were selected.
        assertEquals(first + "," + second, joined.getNum());
        assertEquals(3, db.getOrderDish(merged[0]).size());
        // State -3 marks a source order closed by the merge. Its lines still count toward the 1 +
        // 2 = 3 lines of the merged order.
        assertEquals(-3, db.getOrderByCode(first).getState());
        assertEquals(-3, db.getOrderByCode(second).getState());
        assertNotNull(printer.jobs.toString(), ticket("并台通知单", "桌号：A1,A2", "新桌号：B1"));
    }

    @Test
    public void cancelClosesAnOrderAndRefundsAPrepaymentOnlyWhenTheCloudAgrees() throws Exception {
        String plain = openOrder(0, 0), prepaid = openOrder(1, 1);
        OrderClient order = orderAt(0);
        click(order, R.id.info_cancel);
        confirm();
        // Without a prepayment, cancelling is a confirm dialog. It sets state -2, frees the desk
        // and finishes the order screen.
        assertTrue(app.runUntil(() -> db.getOrderByCode(plain).getState() == -2 && order.isFinishing(), 20000));
        assertNull(desk(0).getOrderCode());
        assertNotNull(printer.jobs.toString(), ticket("取消订单", plain));

        AdvanceInfo advance = new AdvanceInfo();   // a prepayment, as checkout's pre-settlement stores it
        advance.setOrderCode(prepaid);
        advance.setMoney(20);
        advance.setCash(20);
        db.saveAdvance(advance);
        // With a prepayment saved, cancelling opens CancelOrderActivity instead of a dialog,
        // showing the prepaid amount and how it was paid.
        click(orderAt(1), R.id.info_cancel);
        CancelOrderActivity cancel = await(CancelOrderActivity.class);
        assertEquals("￥20.0", text(cancel, R.id.adv_money));
        assertTrue(text(cancel, R.id.adv_detailed).contains("现金：20.0"));
        // The upload service's queue directory. Empty with the order present in the cloud means
        // the prepaid order has been sent.
        File uploads = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.evsaria.com/upload");
        assertTrue(app.runUntil(() -> {   // the upload service sends its queue on its 60 s timer (looper time)
            try {
                return uploads.list() != null && uploads.list().length == 0 && cloudOrder(prepaid) != null;
            } catch (Exception e) {
                return false;
            }
        }, 60000));
        JSONObject known = cloudOrder(prepaid);
        JSONArray orders = AppDriver.cloud().data().getJSONArray("shops").getJSONObject(0).getJSONArray("orders");
        // Removal is by object identity, and the loop walks backwards so removing an entry does
        // not skip the next one.
        for (int i = orders.length() - 1; i >= 0; i--) {
            if (orders.get(i) == known) {
                orders.remove(i);   // the cloud has no such order: it refuses
            }
        }
        ((TextView) cancel.findViewById(R.id.adv_refund_cash)).setText("20");
        click(cancel, R.id.dialog_ok);
        // A refusal from the cloud leaves the order open at state 0 and keeps the cancel screen on
        // top.
        assertTrue(app.runUntil(() -> ShadowToast.showedToast("订单不存在"), 20000));
        assertEquals(0, db.getOrderByCode(prepaid).getState());
        assertTrue(app.current() == cancel);

        // The same object goes back in, so the cloud knows the order again for the second attempt.
        orders.put(known);
        ((TextView) cancel.findViewById(R.id.adv_refund_cash)).setText("25");
        click(cancel, R.id.dialog_ok);   // more than was prepaid: asks first
        confirm();
        assertTrue(app.runUntil(() -> db.getOrderByCode(prepaid).getState() == -2 && cancel.isFinishing(), 20000));
        assertTrue(ShadowToast.showedToast("退款成功"));
        // The refunded 25 is stored in the order's discount field, and the cloud copy also moves
        // to state -2.
        assertEquals(25.0, db.getOrderByCode(prepaid).getDiscount(), 0.001);
        assertEquals(-2, cloudOrder(prepaid).getInt("state"));
        // Once the cancel screen finishes, the order screen is back on top, and its log lists the
        // refund in cash with the operator.
        click(await(OrderClient.class), R.id.order_logs);
        OrderLogsActivity logs = await(OrderLogsActivity.class);
        assertTrue(app.runUntil(() -> text(logs, R.id.order_logs_text).contains("撤单退款 现金25.0"), 20000));
        assertTrue(text(logs, R.id.order_logs_text).contains("Manager"));
    }

    @Test
    public void aPaidOrderOffersUnCheckoutOnlyWhichReopensItWithThePaymentAsPrepaid() throws Exception {
        String oc = openOrder(0, 0);
        OrderingInfo paid = db.getOrderByCode(oc);   // paid in cash, as checkout on the host stores it
        CheckOutInfo ck = new CheckOutInfo();
        ck.setOrderCode(oc);
        ck.setMoney(28);
        ck.setCash(28);
        db.saveCKInfo(ck);
        // State 3 marks the order paid, which frees its desk on the grid.
        paid.setState(3);
        db.updataOrder(paid);
        OrderDeskClient desks = await(OrderDeskClient.class);
        assertNull(desk(0).getOrderCode());
        click(desks, R.id.order_list);
        OrderListActivity list = await(OrderListActivity.class);
        // order_ck filters the order list before the first entry is opened.
        click(list, R.id.order_ck);
        pick(list, R.id.order_gridview, 0);
        OrderClient order = loaded();
        assertEquals("已完成", text(order, R.id.order_info_getstate));
        // On a paid order only the un-checkout button is shown.
        assertFalse(order.findViewById(R.id.info_cancel).isShown());   // no cancel, return or checkout on a paid order
        assertFalse(order.findViewById(R.id.info_tui).isShown());
        assertFalse(order.findViewById(R.id.info_js).isShown());
        assertTrue(order.findViewById(R.id.order_info_fan).isShown());
        click(order, R.id.order_info_fan);
        // Un-checkout closes the screen, reopens the order at state 0 and turns the 28 paid in
        // cash into a prepayment of the same cash and money. The order returns to desk A1.
        assertTrue(order.isFinishing());
        assertEquals(0, db.getOrderByCode(oc).getState());
        assertEquals(28.0, db.getAdvInfo(oc).getCash(), 0.001);
        assertEquals(28.0, db.getAdvInfo(oc).getMoney(), 0.001);
        assertEquals(oc, desk(0).getOrderCode());
    }
}
