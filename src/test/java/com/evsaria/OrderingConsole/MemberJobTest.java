package com.evsaria.OrderingConsole;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsaria.OrderingConsole.Utils.ICCardUtils;
import com.evsaria.OrderingConsole.activity.ConfirmationDialogActivity;
import com.evsaria.OrderingConsole.activity.CustomerActivity;
import com.evsaria.OrderingConsole.activity.CustomerCardManageActivity;
import com.evsaria.OrderingConsole.activity.CustomerDetailActivity;
import com.evsaria.OrderingConsole.activity.CustomerIntegralExchangeActivity;
import com.evsaria.OrderingConsole.activity.CustomerRegisterActivity;
import com.evsaria.OrderingConsole.activity.DialogActivity;
import com.evsaria.OrderingConsole.activity.ExtendActivity;
import com.evsaria.OrderingConsole.activity.ExtendCKActivity;
import com.evsaria.OrderingConsole.activity.RechargeActivity;
import com.evsaria.OrderingConsole.activity.RecentConsumerActivity;
import com.evsaria.OrderingConsole.activity.RegisterConfirmationDialogActivity;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerUI.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Members (Main tile 14): register with an SMS code, recharge, search, points to gifts, IC card. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobTest {
    /**
     * Set only by members(); stays null if a test fails before that, which is why close() checks
     * it.
     */
    private AppDriver app;
    private CloudStandIn cloud;
    /** A receipt printer on 127.0.0.1 (data.json). */
    private AppDriver.NetPrinter printer;

    /**
     * Runs after each test and closes only what that test opened: the printer exists only in the
     * recharge test.
     */
    @After
    public void close() throws Exception {
        if (app != null) app.close();
        if (printer != null) printer.close();
    }

    private CustomerActivity members() throws Exception {
        cloud = AppDriver.cloud();
        app = new AppDriver(AppDriver.MAC);
        app.loggedIn("admin", "123456");
        // the first login's member download lands in the background
        assertTrue(app.runUntil(() -> local("13800000002") != null, 20000));
        app.screen(MainActivity.class).findViewById(R.id.item_btn_14).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof CustomerActivity, 20000));
        return (CustomerActivity) app.current();
    }

    private <T extends Activity> T until(Class<T> cls) throws Exception {
        // The failure message names the current activity and the latest toast, which shows where
        // the flow stopped.
        assertTrue(app.current() + " " + ShadowToast.getTextOfLatestToast(), app.runUntil(() -> cls.isInstance(app.current()), 20000));
        return cls.cast(app.current());
    }

    private static CustomerInfo local(String tel) {
        // A new DBHelper on each call reads whatever the console has stored so far; returns null
        // while no row has that phone number.
        return new DBHelper(RuntimeEnvironment.getApplication()).getCustomerByTel(tel);
    }

    private JSONObject shop() {
        return cloud.data().optJSONArray("shops").optJSONObject(0);
    }

    private JSONObject member(String tel) {
        JSONArray m = shop().optJSONArray("members");
        // Linear scan by phone number; returns null when no member matches, which the registration
        // test relies on.
        for (int i = 0; i < m.length(); i++) if (m.optJSONObject(i).optString("tel").equals(tel)) return m.optJSONObject(i);
        return null;
    }

    /**
     * The number of codes issued so far, which also serves as the index the next issued code will
     * take.
     */
    private int codes() {
        return shop().optJSONArray("verifyCodes").length();
    }

    /** Taps send and returns the SMS code the stand-in issued, once the screen has its reply. */
    private String sendCode(Activity a) throws Exception {
        // Example: with 3 codes already issued, this waits for a fourth and for a toast containing
        // "发送", then reads the code at index 3.
        int before = codes();
        // Clears earlier toasts so a "发送" toast from a previous send cannot satisfy the wait.
        ShadowToast.reset();
        a.findViewById(R.id.send_msg_btn).performClick();
        assertTrue(app.runUntil(() -> codes() > before && String.valueOf(ShadowToast.getTextOfLatestToast()).contains("发送"), 20000));
        return shop().optJSONArray("verifyCodes").optJSONObject(before).optString("code");
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The month is 1-based here while updateDate takes it 0-based. Example: (1990, 5, 1) calls
     * updateDate(1990, 4, 1), then waits for the field to read "1990-05-01".
     */
    private void pickDate(Activity a, int id, int year, int month, int day) throws Exception {
        a.findViewById(id).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month - 1, day);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        String want = String.format("%d-%02d-%02d", year, month, day);
        assertTrue(app.runUntil(() -> want.equals(text(a, id)), 20000));
    }

    private boolean toast(String text) throws Exception {
        // Compares only the latest toast, so a later toast with other text hides the expected one.
        return app.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    /** Searches the member list for the key and opens the first row's detail. */
    private CustomerDetailActivity find(CustomerActivity list, String key) throws Exception {
        list.findViewById(R.id.search_customer_btn).performClick();
        type(list, R.id.member_search_key, key);
        list.findViewById(R.id.member_search).performClick();
        ListView rows = list.findViewById(R.id.customer_list_view);
        // Waits until at least one data row exists beyond the header and footer views.
        assertTrue(app.runUntil(() -> rows.getAdapter().getCount() > rows.getHeaderViewsCount() + rows.getFooterViewsCount(), 20000));
        // List positions count the header views, so the first data row sits at
        // getHeaderViewsCount().
        rows.performItemClick(null, rows.getHeaderViewsCount(), 0);   // the first member's row
        return until(CustomerDetailActivity.class);
    }

    /** Opens a detail screen button that asks for the member's SMS confirmation, and passes it. */
    private <T extends Activity> T confirmed(Activity detail, int button, Class<T> next) throws Exception {
        // The button leads to the SMS confirmation screen; a freshly issued code is typed and
        // confirmed before the test waits for the target screen.
        detail.findViewById(button).performClick();
        ConfirmationDialogActivity c = until(ConfirmationDialogActivity.class);
        type(c, R.id.confirmation_by_code, sendCode(c));
        c.findViewById(R.id.confirm_btn).performClick();
        return until(next);
    }

    private String printed() {
        // Joins all received print jobs, so text split across jobs still matches.
        return String.join("", printer.jobs);
    }

    @Test
    public void memberRegisteredWithTheSmsCodeIsRechargedAndFoundByPhone() throws Exception {
        printer = new AppDriver.NetPrinter();
        CustomerActivity list = members();
        list.findViewById(R.id.add_customer_btn).performClick();
        RegisterConfirmationDialogActivity sms = until(RegisterConfirmationDialogActivity.class);
        ((CheckBox) sms.findViewById(R.id.confirmation_issend_code)).setChecked(true);
        type(sms, R.id.confirmation_tel, "13900000009");
        type(sms, R.id.identifying_code, sendCode(sms));
        sms.findViewById(R.id.confirm_btn).performClick();

        CustomerRegisterActivity reg = until(CustomerRegisterActivity.class);
        // The phone number confirmed by SMS is carried over into the registration form.
        assertEquals("13900000009", text(reg, R.id.customer_tel));
        type(reg, R.id.customer_name, "Carol");
        for (int id : new int[]{R.id.login_pwd, R.id.login_pwd2, R.id.pay_pwd, R.id.pay_pwd2}) type(reg, id, "2222");
        ((Spinner) reg.findViewById(R.id.spinner_level)).setSelection(0);
        pickDate(reg, R.id.customer_birthday, 1990, 5, 1);
        reg.findViewById(R.id.customer_save_btn).performClick();
        CustomerDetailActivity detail = until(CustomerDetailActivity.class);
        JSONObject carol = member("13900000009");
        assertEquals("Carol", carol.getString("userName"));
        assertEquals(1, carol.getInt("levelId"));
        // the detail screen fetches the new member's full record from the cloud
        assertTrue(app.runUntil(() -> local("13900000009").getData0() != null, 20000));
        assertEquals("1990-05-01", local("13900000009").getBirthDay());

        detail.findViewById(R.id.recharge_btn).performClick();
        RechargeActivity recharge = until(RechargeActivity.class);
        type(recharge, R.id.deposit_amount, "100");
        recharge.findViewById(R.id.deposit_btn).performClick();
        DialogActivity done = until(DialogActivity.class);
        // The dialog reports the new balance after the 100 deposit.
        assertTrue(AppDriver.texts(done).toString().contains("账户余额: 100.0"));
        done.findViewById(R.id.dia_dimiss).performClick();
        until(CustomerDetailActivity.class);
        assertEquals(100.0, carol.getDouble("customerBalance"), 0.001);
        assertEquals("100.0", text(detail, R.id.customer_detail_balance));
        // Printing can lag the screen, so the wait here is 30 s.
        assertTrue(app.runUntil(() -> printed().contains("充值金额：100.0"), 30000));
        detail.findViewById(R.id.recent_consumer_btn).performClick();   // 消费记录: the amount, the balance after it, the kind
        ListView spent = until(RecentConsumerActivity.class).findViewById(R.id.recent_customer_list_view);
        assertTrue(app.runUntil(() -> spent.getAdapter().getCount() > spent.getHeaderViewsCount() + spent.getFooterViewsCount(), 20000));
        // Builds the first data row from the adapter instead of reading an on-screen child.
        View row = spent.getAdapter().getView(spent.getHeaderViewsCount(), null, spent);
        String shown = "";
        // Each value is followed by a space, hence the trailing space in the expected string.
        for (int id : new int[]{R.id.recent_customer_money, R.id.balance_money, R.id.recent_customer_type}) shown += ((TextView) row.findViewById(id)).getText() + " ";
        assertEquals("+100.0 100.0 充值 ", shown);
        app.current().findViewById(R.id.tit_back).performClick();
        until(CustomerDetailActivity.class);

        detail.findViewById(R.id.tit_back).performClick();
        until(CustomerActivity.class);
        // Searching by the new number from the list reopens the detail, which shows the name and
        // balance kept across screens.
        CustomerDetailActivity again = find(list, "13900000009");
        assertEquals("Carol", text(again, R.id.customer_detail_name));
        assertEquals("100.0", text(again, R.id.customer_detail_balance));
    }

    @Test
    public void registrationNeedsANewNumberAndTheIssuedCode() throws Exception {
        CustomerActivity list = members();
        list.findViewById(R.id.add_customer_btn).performClick();
        RegisterConfirmationDialogActivity sms = until(RegisterConfirmationDialogActivity.class);
        ((CheckBox) sms.findViewById(R.id.confirmation_issend_code)).setChecked(true);
        int before = codes();
        // Alice's number is already registered, so the send is refused with a toast and no code is
        // issued, as the next assertion shows.
        type(sms, R.id.confirmation_tel, "13800000001");
        sms.findViewById(R.id.send_msg_btn).performClick();
        assertTrue(toast("此号码已经在本店铺注册"));
        assertEquals(before, codes());

        type(sms, R.id.confirmation_tel, "13900000010");
        // No code has been issued for this number yet, so any typed code fails.
        type(sms, R.id.identifying_code, "123456");
        sms.findViewById(R.id.confirm_btn).performClick();
        assertTrue(toast("验证失败,请重试。"));
        String code = sendCode(sms);
        // Always types a code different from the issued one: "111111" if the issued code is
        // "000000", otherwise "000000".
        type(sms, R.id.identifying_code, code.equals("000000") ? "111111" : "000000");
        // The same failure toast was already shown, so it is cleared to prove that this attempt
        // fails too.
        ShadowToast.reset();
        sms.findViewById(R.id.confirm_btn).performClick();
        assertTrue(toast("验证失败,请重试。"));
        assertTrue(app.current() instanceof RegisterConfirmationDialogActivity);
        assertNull(member("13900000010"));
    }

    @Test
    public void pointsBeyondTheBalanceAreRefusedAndTheBalanceCanBeSpent() throws Exception {
        CustomerActivity list = members();
        CustomerDetailActivity alice = find(list, "13800000001");
        CustomerIntegralExchangeActivity gifts = confirmed(alice, R.id.integral_exchange_btn, CustomerIntegralExchangeActivity.class);
        ListView rows = gifts.findViewById(R.id.gift_list_view);
        // Waits for a laid-out child, because the taps below reach the gift rows through
        // getChildAt.
        assertTrue(app.runUntil(() -> rows.getAdapter() != null && rows.getChildCount() > 0, 20000));
        // Four units of the first gift exceed Alice's 300 points; the refusal leaves her points
        // untouched.
        for (int i = 0; i < 4; i++) rows.getChildAt(0).findViewById(R.id.exchange_plus).performClick();
        gifts.findViewById(R.id.exchange_btn).performClick();
        assertTrue(toast("很抱歉，您的积分不足"));
        assertEquals(300, member("13800000001").getInt("customerIntegral"));

        rows.getChildAt(0).findViewById(R.id.exchange_minus).performClick();
        gifts.findViewById(R.id.exchange_btn).performClick();
        assertTrue(toast("兑换成功"));
        assertEquals(0, member("13800000001").getInt("customerIntegral"));
        assertEquals(7, shop().getJSONArray("gifts").getJSONObject(0).getInt("leaveNum"));
        assertEquals(0.0, local("13800000001").getCustomerIntegral(), 0.001);
    }

    @Test
    public void membersBeyondTheFirstPageShowWhenMoreIsTapped() throws Exception {
        // Leaves the list for Main, so reopening tile 14 loads the rows inserted below.
        members().findViewById(R.id.tit_back).performClick();
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 118; i++) {   // 120 stored: Alice, Bob and 118 more; a page holds 100
            CustomerInfo c = new CustomerInfo();
            // New members get mids 100 to 217 and phone numbers 13700000000 to 13700000117.
            c.setMid(100 + i);
            c.setTel(String.valueOf(13700000000L + i));
            c.setUserName("Guest " + i);
            c.setLevelId(1);
            c.setIsmember(1);
            db.saveNewCustomer(c);
        }
        until(MainActivity.class).findViewById(R.id.item_btn_14).performClick();
        ListView rows = until(CustomerActivity.class).findViewById(R.id.customer_list_view);
        assertEquals(100, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        // The last adapter position is the footer that loads the next page.
        View more = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
        assertEquals("查看更多", ((TextView) more).getText().toString());
        more.performClick();
        Set<String> tels = new HashSet<>();
        // Collecting data rows into a set proves 120 distinct members, with none repeated across
        // the two pages.
        for (int i = rows.getHeaderViewsCount(); i < rows.getAdapter().getCount() - rows.getFooterViewsCount(); i++)
            tels.add(((CustomerInfo) rows.getAdapter().getItem(i)).getTel());
        assertEquals(120, tels.size());   // the second page holds the other 20
    }

    @Test
    public void onAccountCreditSettledInCashIsPaidAndNoLongerListed() throws Exception {
        cloud = AppDriver.cloud();
        // These records go in before members() calls AppDriver.cloud() again and replaces this
        // field; the test relies on save() keeping them across that call.
        for (String[] x : new String[][]{{"X1", "35.5"}, {"X2", "12.25"}})   // Bob's two on-account records
            shop().getJSONArray("memberLogs").put(new JSONObject().put("mid", 2).put("kind", "extend").put("orderCode", x[0])
                    .put("money", Double.parseDouble(x[1])).put("time", System.currentTimeMillis()));
        cloud.save();
        find(members(), "13800000002").findViewById(R.id.customer_extend).performClick();   // 挂账
        ExtendActivity credit = until(ExtendActivity.class);
        GridView grid = credit.findViewById(R.id.order_gridview);
        // Waits until both of Bob's records are in the grid.
        assertTrue(app.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 20000));
        // Selects every record, then opens the settlement screen.
        credit.findViewById(R.id.extend_all).performClick();
        credit.findViewById(R.id.extend_ck).performClick();
        ExtendCKActivity ck = until(ExtendCKActivity.class);
        assertTrue(app.runUntil(() -> text(ck, R.id.member_name).equals("Bob"), 20000));
        type(ck, R.id.shouxian, "50");
        // 35.5 + 12.25 = 47.75 owed; 50 tendered leaves 2.25 change.
        assertEquals("2.25", text(ck, R.id.zhaoling));
        ck.findViewById(R.id.checkout_button).performClick();
        // Settling returns to the same ExtendActivity instance.
        assertTrue(app.runUntil(() -> app.current() == credit, 20000));
        // Both of Bob's local on-account rows now have state 3.
        assertEquals("[3, 3]", AppDriver.rows("select state from com_evsaria_OrderingConsole_managerData_info_ExtendInfo where mid=2").toString());
        assertEquals("[2 13800000002 Bob]", AppDriver.rows("select mid||' '||phone||' '||data3 from com_evsaria_OrderingConsole_managerData_info_OrderMember"
                + " where orderCode in (select orderCode from OrderingInfo where deskId=-113)").toString());   // the settling order is Bob's
        assertTrue(app.runUntil(() -> creditListed() == 0, 20000));
    }

    /** Bob's on-account records as the stand-in lists them (2.0/food/extendMoneyList). */
    private int creditListed() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(cloud.baseUrl() + "api/2.0/food/extendMoneyList.ashx?mid=2").openConnection();
            c.setRequestProperty("deviceCode", AppDriver.MAC);
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("result").getJSONArray("list").length();
        } catch (Exception e) {
            // Any I/O or JSON failure becomes an assertion error, which ends the polling wait with
            // a test failure.
            throw new AssertionError(e);
        }
    }

    @Test
    public void cardWrittenForAMemberIsReadBackToFindHimAndCanBeChanged() throws Exception {
        CustomerActivity list = members();
        // Card type 1 is stored before the card screen opens.
        new MyShared(list).saveCardType(1);
        CustomerDetailActivity bob = find(list, "13800000002");
        CustomerCardManageActivity card = confirmed(bob, R.id.card_manger_btn, CustomerCardManageActivity.class);
        type(card, R.id.out_card_number, "IC1234");
        card.findViewById(R.id.out_card_btn).performClick();
        assertTrue(toast("卡号写入成功！"));
        // The validity date is set before the save button is tapped.
        pickDate(card, R.id.term_of_validity, 2030, 12, 31);
        card.findViewById(R.id.card_manage_btn).performClick();
        until(CustomerDetailActivity.class);
        assertEquals("IC1234", member("13800000002").getString("memberCardId"));
        assertEquals("IC1234", text(bob, R.id.customer_detail_card));

        bob.findViewById(R.id.tit_back).performClick();
        until(CustomerActivity.class);
        // The number read back from the card is used as the search key, so finding Bob proves the
        // card holds his number.
        CustomerDetailActivity byCard = find(list, new ICCardUtils(list).readCard());
        assertEquals("13800000002", text(byCard, R.id.customer_detail_tel));

        // Changing the card asks for a fresh SMS confirmation, just as writing it did.
        CustomerCardManageActivity change = confirmed(byCard, R.id.card_manger_btn, CustomerCardManageActivity.class);
        type(change, R.id.change_card_number, "IC5678");
        change.findViewById(R.id.change_card_btn).performClick();
        change.findViewById(R.id.card_manage_btn).performClick();
        until(CustomerDetailActivity.class);
        // The static ICCardUtils.cardNo holds the number last written, which must match the cloud
        // and local records.
        assertEquals("IC5678", ICCardUtils.cardNo);
        assertEquals("IC5678", member("13800000002").getString("memberCardId"));
        assertEquals("IC5678", local("13800000002").getMemberCardId());
    }
}
