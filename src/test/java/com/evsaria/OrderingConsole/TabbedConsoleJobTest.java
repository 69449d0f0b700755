/*
 * Exercises MyActivity, the tabbed console, end to end. open logs in through AppDriver, edits and
 * saves the cloud's shop data, registers a fake contacts provider, long-presses Main's logout tile
 * and keeps the console in my. The helpers click, type, clickItem, text and rowText all act on
 * views found in my; click and clickItem then run the app 300 ms so handlers settle, and until
 * waits up to 20 s for a condition. Results are checked on screen, in the app's database through
 * AppDriver.rows and in the cloud's JSON through shop(). close resets the static AppContext
 * fields, which outlive each app.
 */
package com.evsaria.OrderingConsole;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.activity.RechargeActivity;
import com.evsaria.OrderingConsole.managerUI.DepositActivity;
import com.evsaria.OrderingConsole.managerUI.MyActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static com.evsaria.OrderingConsole.AppDriver.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MyActivity, the older tabbed console (long press on Main's logout tile): ordering and paying, local settings, callers, rules. */
@RunWith(RobolectricTestRunner.class)
public class TabbedConsoleJobTest {
    private AppDriver app;
    /**
     * Set by open; every helper looks its views up here, so open must run first.
     */
    private MyActivity my;
    /**
     * The fake provider's number-to-name map; being a TreeMap, its toString lists numbers in
     * order, which the assertions compare against.
     */
    private Map<String, String> contacts;

    @After
    public void close() {
        if (app != null) {
            app.close();
        }
        // These statics survive the closed app: one test sets systemState to 1, and the caller
        // tests leave the LAST_* fields set.
        AppContext.systemState = 0;
        AppContext.LAST_NUMBER = AppContext.LAST_NAME = AppContext.LAST_ADD = "";
        AppContext.isFromPhone = false;
    }

    @Test
    public void tableOrderedAndPaidThroughTheTabs() throws Exception {
        open("admin");
        clickItem(R.id.fg_order_add_desk, 0);   // desk A1, free: the order screen
        clickItem(R.id.snack_menu, 1);   // Kung Pao Chicken 28 (row 0 is the type's header)
        clickItem(R.id.snack_menu, 2);   // Fried Rice 15
        // The selection total sums both dishes: 28 + 15 = 43.0.
        assertEquals("43.0", text(R.id.snack_select_price));
        click(R.id.next);
        assertTrue(until(() -> my.findViewById(R.id.fg_order_add_desk) != null));
        // The new order is the only open (state 0) one on desk 1; its code keys every later query.
        String oc = rows("select orderCode from OrderingInfo where deskId=1 and state=0").get(0);
        // Each line reads as dishId, count and price, ordered by dishId.
        assertEquals("[101 1 28.0, 102 1 15.0]", rows("select dishId||' '||nums||' '||timePrice from OrderDish where orderCode=? order by dishId", oc).toString());

        clickItem(R.id.fg_order_add_desk, 0);   // the taken desk opens its order
        click(R.id.info_js);   // the checkout screen
        click(R.id.shouxian);
        type(R.id.shouxian, "50");
        // The change is cash minus the total: 50 − 43 = 7.0.
        assertEquals("7.0", text(R.id.zhaoling));
        click(R.id.checkout_button);
        assertTrue(until(() -> "已完成".equals(text(R.id.order_info_getstate))));
        // After checkout the order is in state 3, with both money columns equal to the total.
        assertEquals("[3 43.0 43.0]", rows("select state||' '||shMoney||' '||data2 from OrderingInfo where orderCode=?", oc).toString());
        assertEquals("[43.0 0.0]", rows("select cash||' '||card from com_evsaria_OrderingConsole_managerData_info_CheckOutInfo where orderCode=?", oc).toString());
        assertEquals("[-104 对账单, -101 收银单]", rows("select printIp||' '||title from printinfoII where orderCode=?", oc).toString());   // the statement, the receipt

        click(R.id.tit_statistics);
        assertTrue(AppDriver.texts(my).containsAll(List.of("合计：1 单    实收 ￥43.0", "现金：￥43.0")));
    }

    @Test
    public void memberDepositAndPointsExchangedFromTheCheckoutShowTheNewFigures() throws Exception {
        // Edits the cloud's member data before open, which saves the shop afterwards so the app
        // sees the change.
        shop().getJSONArray("members").getJSONObject(1).put("customerIntegral", 300);   // Bob: 300 points
        open("admin");
        clickItem(R.id.fg_order_add_desk, 0);
        clickItem(R.id.snack_menu, 1);
        click(R.id.next);
        assertTrue(until(() -> my.findViewById(R.id.fg_order_add_desk) != null));
        clickItem(R.id.fg_order_add_desk, 0);
        click(R.id.info_js);
        click(R.id.rb_member);
        type(R.id.search_key_et, "13800000002");
        click(R.id.search_member_btn);
        assertTrue(until(() -> "50.0".equals(text(R.id.member_balance))));   // Bob
        // Each pair is an amount and the balance expected after it: 50 + 100 = 150.0, then 150 +
        // 11.5 = 161.5, so the checkout must refresh the balance on each return.
        for (String[] d : new String[][]{{"100", "150.0"}, {"11.5", "161.5"}}) {   // twice from the same checkout
            click(R.id.member_deposit_btn);
            assertTrue(until(() -> app.current() instanceof DepositActivity));   // a dialog: the checkout beneath stays started
            ((TextView) app.current().findViewById(R.id.deposit_amount)).setText(d[0]);
            app.current().findViewById(R.id.deposit_btn).performClick();
            assertTrue(until(() -> app.current() == my));
            assertEquals(d[1], text(R.id.member_balance));
        }
        click(R.id.member_integral_exchange_btn);   // 100 of the 300 points to cash
        ((TextView) app.current().findViewById(R.id.integral_exchange_amount)).setText("100");
        app.current().findViewById(R.id.dialog_ok).performClick();
        assertTrue(until(() -> app.current() == my));
        // 300 − 100 = 200 points remain.
        assertEquals("200", text(R.id.member_integral));
    }

    @Test
    public void memberTabLeftAfterARechargeScreenGivesWayToTheDesks() throws Exception {
        open("admin");
        click(R.id.tit_member);
        // The member list is filled later, so the test waits for its first row.
        assertTrue(until(() -> "Alice".equals(rowText(R.id.client_listview, 0, R.id.member_name))));
        clickItem(R.id.client_listview, 0);
        click(R.id.recharge_button);   // a full screen: the console stops
        assertTrue(until(() -> app.current() instanceof RechargeActivity));
        app.current().findViewById(R.id.deposit_cancel_btn).performClick();
        assertTrue(until(() -> app.current() == my));
        click(R.id.tit_order);   // the member tab stops again
        // The desk list is back, so the member tab did not stay shown after the recharge screen.
        assertTrue(my.findViewById(R.id.fg_order_add_desk) != null);
    }

    @Test
    public void dishTypeAndDishAddedInLocalSettingsAreOffered() throws Exception {
        AppContext.systemState = 1;   // the stand-alone console: local settings
        open("admin");
        click(R.id.tit_setting);
        clickItem(R.id.set_type_listview, 1);   // 菜品分类
        type(R.id.dish_type_edit_name, "Soups");
        click(R.id.dish_type_add);
        clickItem(R.id.set_type_listview, 2);   // 菜品管理
        click(R.id.dish_add);
        type(R.id.dish_name, "Hot Sour Soup");
        type(R.id.dish_price, "12");
        ((CompoundButton) ((ViewGroup) my.findViewById(R.id.dishes_show_type)).getChildAt(2)).setChecked(true);   // Hot dishes, Set meals, Soups
        ((CompoundButton) ((ViewGroup) my.findViewById(R.id.unit_group)).getChildAt(0)).setChecked(true);   // 份
        click(R.id.dish_save);
        clickItem(R.id.set_type_listview, 4);   // 餐桌管理: a count that is no number is refused
        type(R.id.set_desks_name, "C1");
        type(R.id.set_desks_count, "two");
        click(R.id.dish_type_add);
        assertEquals("请输入正确的人数！", ShadowToast.getTextOfLatestToast());
        // The refused form stored no desk row named C1.
        assertEquals("[]", rows("select name from com_evsaria_OrderingConsole_managerData_info_DesksInfo where name='C1'").toString());

        click(R.id.tit_order);
        clickItem(R.id.fg_order_add_desk, 1);   // desk A2
        // The new type and dish come last in the menu: the type's header row, then the dish row.
        int last = ((AdapterView<?>) my.findViewById(R.id.snack_menu)).getCount() - 1;
        assertEquals("Soups Hot Sour Soup", rowText(R.id.snack_menu, last - 1, R.id.snack_menu_title_name) + " " + rowText(R.id.snack_menu, last, R.id.snack_menu_name));
        clickItem(R.id.snack_menu, last);
        click(R.id.next);
        assertTrue(until(() -> my.findViewById(R.id.fg_order_add_desk) != null));
        // Joins the order line to its dish and to the order on desk 2 to check name, count, price
        // and unit together.
        assertEquals("[Hot Sour Soup 1 12.0 份]", rows("select name||' '||nums||' '||o.timePrice||' '||unitCodename from OrderDish o, DishInfo d,"
                + " OrderingInfo i where d.dishId=o.dishId and i.orderCode=o.orderCode and i.deskId=2").toString());
    }

    @Test
    public void incomingCallerIsLookedUpRemarkedAndPrefillsTheTakeAway() throws Exception {
        open("admin");
        ring("13800000001", TelephonyManager.CALL_STATE_RINGING);   // Alice, a member
        notified();
        assertTrue(until(() -> "Alice".equals(text(R.id.call_name))));
        // These card fields come from Alice's member record in the cloud data.
        assertEquals("[13800000001, 2 Sample Street, Gold, 200.0, 300]", List.of(text(R.id.call_phone), text(R.id.call_address),
                text(R.id.call_lev), text(R.id.call_yue), text(R.id.call_jf)).toString());
        assertTrue(until(() -> "{13800000001=Alice}".equals(contacts.toString())));   // known: saved to the contacts
        click(R.id.call_btn_remake);
        answer("window seat");
        assertTrue(until(() -> "备注修改成功！".equals(ShadowToast.getTextOfLatestToast())));
        // The remark is written back to the cloud's member record.
        assertEquals("window seat", shop().getJSONArray("members").getJSONObject(0).getString("remark"));

        click(R.id.tit_order);   // the caller fills the take-away form
        assertEquals("[13800000001, Alice, 2 Sample Street]", List.of(text(R.id.out_phone), text(R.id.out_name), text(R.id.out_add)).toString());

        ring("13900000009", TelephonyManager.CALL_STATE_IDLE);   // only a ringing call is kept
        assertEquals("13800000001", AppContext.LAST_NUMBER);
        ring("13900000009", TelephonyManager.CALL_STATE_RINGING);   // unknown: the number, and an offer to save it
        notified();
        assertTrue(until(() -> "13900000009".equals(text(R.id.call_phone))));
        assertEquals("", text(R.id.call_name));
        assertTrue(until(() -> my.findViewById(R.id.call_btn_save).getVisibility() == View.VISIBLE));
        click(R.id.call_btn_save);
        answer("Dave");
        // Saving the unknown caller adds it to the provider map, after Alice in number order.
        assertEquals("{13800000001=Alice, 13900000009=Dave}", contacts.toString());
        assertEquals(View.GONE, my.findViewById(R.id.call_btn_save).getVisibility());
    }

    @Test
    public void settingsAndStatisticsNeedTheManagerAndOfferTheHandover() throws Exception {
        open("cashier");   // root 1
        for (int tab : new int[]{R.id.tit_setting, R.id.tit_statistics}) {
            click(tab);
            // Each locked tab raises the same permission dialog instead of switching tabs.
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("该操作需要店长权限\r\n您可以：", shadowOf(d).getMessage().toString());
            assertTrue(my.findViewById(R.id.fg_order_add_desk) != null);   // the desks stay
            d.dismiss();
        }
        // The latest dialog is still the one just dismissed; its neutral button still works and
        // opens the handover.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();   // 交 班
        // The report body is empty until the cloud answers, so the test waits for text before
        // checking the title.
        assertTrue(until(() -> text(R.id.transition_body) != null && !text(R.id.transition_body).isEmpty()));
        assertEquals("交班对账", text(R.id.title));   // the cloud's shift report
    }

    @Test
    public void cloudQueueTakesTheCallerAndLetsThePartyIn() throws Exception {
        open("admin");
        ring("13900000003", TelephonyManager.CALL_STATE_RINGING);
        click(R.id.tit_queued);
        assertEquals("13900000003", text(R.id.line_up_add_phone));   // the caller's number, used once
        // Opening the queue tab uses the caller's number and clears LAST_NUMBER.
        assertEquals("", AppContext.LAST_NUMBER);
        click(R.id.lineup_add);   // no name yet
        assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
        type(R.id.line_up_add_name, "Carol");
        assertEquals("1", text(R.id.mcount));   // the form counts from 1
        // One click takes the party size from 1 to 2, as the cloud entry shows below.
        click(R.id.mjia);
        click(R.id.lineup_add);
        assertTrue(until(() -> "Carol".equals(rowText(R.id.line_up_listview, 1, R.id.line_up_item_client_name))));   // row 0 is the list's header
        JSONObject q = shop().getJSONArray("queue").getJSONObject(0);
        // The cloud's queue entry holds name, the caller's number, a party of 2 and state 1.
        assertEquals("Carol 13900000003 2 1", q.getString("name") + " " + q.getString("phone") + " " + q.getInt("num") + " " + q.getInt("state"));
        // Queueing also saves the caller to the contacts.
        assertEquals("{13900000003=Carol}", contacts.toString());

        AdapterView<?> list = my.findViewById(R.id.line_up_listview);
        // The row's enter button is reached through a freshly built row view, and the confirm
        // dialog it raises is accepted.
        list.getAdapter().getView(1, null, list).findViewById(R.id.line_up_item_ruchang).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> "已入场".equals(rowText(R.id.line_up_listview, 1, R.id.line_up_state))));
        // Letting the party in takes the cloud entry's state from 1 to 0.
        assertEquals(0, shop().getJSONArray("queue").getJSONObject(0).getInt("state"));
    }

    /** Logs in, long-presses Main's logout tile and waits for the tabbed console. */
    private void open(String user) throws Exception {
        // Each test opens its own driver; close releases it afterwards.
        app = new AppDriver(AppDriver.MAC);
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.unionpay.CloudPosPaymentClient.aidl.ICloudPay");   // no card terminal
        JSONArray printers = shop().getJSONArray("printers");
        printers.getJSONObject(0).put("printerModel", 2);   // 80 mm
        // An empty cloud order list leaves every desk free, which the ordering tests rely on.
        shop().put("orders", new JSONArray());
        // Writes the shop back to the cloud, including any edits a test made before calling open.
        AppDriver.cloud().save();
        // Registers Contacts for the contacts authority and keeps its map for the assertions.
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).byPhone;
        // loggedIn returns the main screen, whose tile item_btn_25 opens the console on a long
        // press.
        app.loggedIn(user, "123456").findViewById(R.id.item_btn_25).performLongClick();
        assertTrue(until(() -> app.current() instanceof MyActivity));
        my = (MyActivity) app.current();
        // Lets the console finish its first loading before the test acts.
        app.run(300);
    }

    /** The system's phone-state broadcast for a call from that number. */
    private void ring(String number, int state) throws Exception {
        // Robolectric's telephony shadow reports the call state the app reads; the broadcast also
        // carries the number as the incoming_number extra.
        shadowOf((TelephonyManager) my.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        my.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", number));
        app.run(200);
    }

    /** The caller notification tapped: MyActivity (singleTask) gets intent 3 and shows the caller 1 s later. */
    private void notified() throws Exception {
        // Delivers the intent through the controller of the console screen, as a tapped
        // notification reaches an existing singleTask activity.
        app.screens.stream().filter(c -> c.get() == my).forEach(c -> c.newIntent(new Intent(my, MyActivity.class).putExtra("intentid", 3)));
        // 1300 ms covers the 1 s delay before the caller card shows.
        app.run(1300);
    }

    /** Types into the dialog's field and confirms. */
    private void answer(String text) throws Exception {
        // Takes the latest dialog's custom view as the text field, types the answer and confirms.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.run(200);
    }

    private void click(int id) throws Exception {
        my.findViewById(id).performClick();
        // 300 ms lets the click's handlers and posted work finish before the next step.
        app.run(300);
    }

    /**
     * Sets text only; no run follows, so listeners fire but posted work waits for the next click.
     */
    private void type(int id, String text) {
        ((TextView) my.findViewById(id)).setText(text);
    }

    private boolean until(java.util.function.BooleanSupplier done) throws Exception {
        return app.runUntil(done, 20000);
    }

    /**
     * Returns null when the current layout lacks the view, so until conditions can test for a
     * tab's views before they exist.
     */
    private String text(int id) {
        TextView t = my.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    private void clickItem(int list, int pos) throws Exception {
        AdapterView<?> v = my.findViewById(list);
        // Builds a fresh row view from the adapter to pass as the clicked view, so the row need
        // not be laid out; the row id passed is 0.
        v.performItemClick(v.getAdapter().getView(pos, null, v), pos, 0);
        app.run(300);
    }

    /**
     * Reads a field from a newly built row view, so it sees the adapter's current data; null if
     * the row has no such view.
     */
    private String rowText(int list, int pos, int id) {
        AdapterView<?> v = my.findViewById(list);
        TextView t = v.getAdapter().getView(pos, null, v).findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    private static JSONObject shop() throws Exception {
        // The first shop in the cloud's data; tests edit it in place, and open saves it.
        return AppDriver.cloud().data().getJSONArray("shops").getJSONObject(0);
    }

    /** The phone's contacts, as far as the app uses them: added in a batch, found by number. */
    public static class Contacts extends ContentProvider {
        /**
         * Maps each saved number to its display name; the tests read it directly.
         */
        final Map<String, String> byPhone = new TreeMap<>();
        /**
         * The display name from the latest non-phone insert, held until the phone row of the same
         * batch arrives.
         */
        private String name;

        @Override
        public Uri insert(Uri uri, ContentValues v) {   // the raw contact, its name, its number (data1 holds both)
            // Rows arrive in batch order: the raw contact row sets name to null, the name row sets
            // it, and the phone row then maps its number to that name.
            if (Phone.CONTENT_ITEM_TYPE.equals(v.getAsString(ContactsContract.Data.MIMETYPE))) {
                byPhone.put(v.getAsString(Phone.NUMBER), name);
            } else {
                name = v.getAsString(StructuredName.DISPLAY_NAME);
            }
            // Every insert answers with id 1.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the requested columns and, for a known number, one row holding just
            // the name; an unknown number gives an empty cursor.
            MatrixCursor c = new MatrixCursor(projection);
            // The number to look up is the URI's last path segment.
            String name = byPhone.get(uri.getLastPathSegment());
            if (name != null) {
                c.addRow(new Object[]{name});
            }
            return c;
        }

        /**
         * The remaining operations do nothing: creation succeeds, there is no type, and delete and
         * update change no rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}

