/*
 * Runs the checkout screen for one order, computing the amount due and splitting it across member
 * balance, free amount, coupons, cash and card before closing the order. _onCreateView reads the
 * order code from the arguments, and getData loads the order and its dishes from DatabaseHelper,
 * totals them with getTotalPrice, then binds the views and discount spinner. Discount choice,
 * wipe-zero, the collected-amount field and the payment fields are linked by TextWatchers and
 * shared fields such as shMoney, balancePay, cashMoney and creditCardMoney, which each recompute
 * the others. The checkout button checks that the parts add up to shMoney exactly. Member balance
 * payments first go to the server through memberConsume, optionally behind a password or SMS code,
 * and every successful path ends in pay(), which writes local records, prints, uploads and pops
 * the back stack. Card terminal results arrive through the pos and handler pair, and QR-code
 * payment results arrive through JPushReceiver.
 */
package com.evsaria.OrderingConsole.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.ICCardUtils;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.Utils.printer.Pos;
import com.evsaria.OrderingConsole.Utils.printer.RTPrinter;
import com.evsaria.OrderingConsole.activity.IntegralExchangeActivity;
import com.evsaria.OrderingConsole.api.ApiParam;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.info.CampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.DiscountInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.MemberInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderCampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.DepositActivity;
import com.evsaria.OrderingConsole.managerUI.MyActivity;
import com.evsaria.OrderingConsole.myView.MyKeyboard2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckOut extends BaseFragment {

    /**
     * Amount entered in the freeMoney field, re-read from that field on every sxwatch pass and
     * stored in the CheckOutInfo and the consume request.
     */
    private double free;
    private String orderCode;
    /**
     * Full order total: the sum of every dish line plus the order's data5 value, set in getData.
     * Every discount and youhui value is measured against it.
     */
    private double money;
    private Spinner spinner;
    /**
     * Card-terminal client whose callback turns the terminal's JSON reply into a what/respDesc
     * Message for the fragment's handler: what 0 for success, 1 for anything else.
     */
    Pos pos = new Pos(getActivity()) {
        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj is expected to be a JSON string holding RespCode and RespDesc; any parse
            // failure falls to the catch block below.
            String json = String.valueOf(msg.obj);
            Log.i("1234", "json:" + json);

            try {
                JSONObject object = new JSONObject(json);
                Message message = new Message();
                // getString throws JSONException when the key is absent, so a reply without
                // RespCode or RespDesc is reported as a failure carrying the exception text.
                String respCode = object.getString("RespCode");

                String respDesc = object.getString("RespDesc");

                // Only a RespCode of "00" yields what 0, which makes the handler re-run the
                // checkout button; every other code only shows the description.
                if (respCode.equals("00") || respCode.equals("00") || respCode.equals("00") || respCode.equals("00") ||
                        respCode.equals("00") || respCode.equals("00") || respCode.equals("00")) {
                    message.what = 0;
                } else {
                    message.what = 1;
                }
                Bundle bundle = new Bundle();
                bundle.putString("respDesc", respDesc);
                message.setData(bundle);
                // The result goes through the fragment's handler, so the follow-up work (toast,
                // disconnect, checkout click) runs on the thread that handler was created on.
                handler.sendMessage(message);
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed reply still produces a failure message, so the cashier always sees a
                // toast and the terminal still gets disconnected in the handler.
                Message message = new Message();
                message.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("respDesc", e.getMessage());
                message.setData(bundle);
                handler.sendMessage(message);
            }
            // The parent's handleMessage runs after the reply has been forwarded.
            return super.handleMessage(msg);
        }
    };
    private OrderingInfo orderingInfo;
    /**
     * Declared but not read or written anywhere in this fragment.
     */
    private Double serveMoney;
    private long totalUsedTime;
    private String[] discounts;
    private double disMoney;
    /**
     * Rate of the selected spinner entry: 1 means no reduction and 0 means a free order. It starts
     * at 1 so the amounts are correct before any selection event.
     */
    private double zhekou = 1;
    /**
     * Amount paid from the member balance, parsed from useMemberBalance by sxwatchMember. It is
     * subtracted before cash and card are worked out.
     */
    private double balancePay = 0;
    private List<DiscountInfo> discountList = new ArrayList<>();
    private TextView couponsText;
    private TextView zhaoling;
    private TextView shishou;
    private TextView creditCard;
    private TextView freeMoney;
    private CheckBox jiushui;
    private CheckBox remberCheckBox;
    private CheckBox wipeTheZeroCB;
    private List<String> orderCodeList;
    /**
     * Passed to memberConsume from the pay_ok branch; it keeps its initial 0 in this fragment.
     */
    private int payType = 0;
    private LinearLayout searchMemberLl;
    private LinearLayout memberDetailsLl;
    private LinearLayout memberUserBalanceLl;
    private EditText searchKeyEt;
    private TextView memberName;
    private TextView memberLevel;
    private TextView memberAccumulatePoints;
    private TextView memberBalance;
    private MemberInfo memberInfo;
    /**
     * Set to 1 after a successful member search and back to 0 when the member panel is hidden. It
     * decides the receipt layout, the order's pay type and whether the member id is saved.
     */
    private int isMember = 0;
    private EditText useAccumulatePoints;
    private TextView useMemberBalance;
    private LinearLayout memberPayLl;
    private MyShared myShared;
    /**
     * Flags from MyShared: index 5 set to 1 requires a password, and index 6 set to 1 requires an
     * SMS code, before a member-balance payment is sent.
     */
    private int[] mxt;
    private EditText pwPayEt;
    private LinearLayout memberChildLl0;
    private LinearLayout memberChildLl2;
    private Button sendMsgBtn;
    private Button payOkBtn;
    private Button payCancelBtn;
    private RelativeLayout makeSurePayRl;
    private EditText msgPayEt;
    /**
     * Guards the SMS button so a second request cannot start until the previous one answers; both
     * callbacks of sendMsg set it back to true.
     */
    private boolean repeatSend = true;
    private Context context;
    private LinearLayout llPsd;
    private LinearLayout llSms;
    private Button searchMemberBtn;
    private TextView shouxian;
    private View view;
    /**
     * True while the youhui field owns the keypad. youhuiWatch only acts when it is true and watch
     * only acts when it is false, so setting shishou from youhuiWatch does not feed back.
     */
    private boolean isOnYouhui;
    private Button btnPay;
    /**
     * Lets the Enter key start only one member search. searchMember's callbacks set it back to
     * true once the request finishes.
     */
    private boolean isKeydown = true;
    private TextView youhui;
    private MyKeyboard2 myKeyboard2;
    private Button memberDepositBtn;
    /**
     * Set when a card-terminal payment is started or succeeds. pay() then shows a success label
     * and pops the back stack after an 800 ms delay instead of at once.
     */
    private boolean isPos;
    /**
     * Cash applied to the bill, capped at what is still owed, so the change is not counted in it.
     * Computed in sxwatch.
     */
    private double cashMoney;
    private double creditCardMoney;
    /**
     * Coupon amount parsed from couponsText in sxwatch; 0 when the field is empty.
     */
    private double coupon;
    /**
     * Amount removed by wipe-zero, kept so unchecking the box can add exactly that amount back to
     * shMoney.
     */
    private double mlMoney;
    /**
     * Amount actually to be collected after discount, wipe-zero or manual edits. Every payment
     * split and the final equality check use it.
     */
    private double shMoney;
    /**
     * Cash handed over by the customer, from the shouxian field; it can exceed cashMoney, and any
     * value above 0 opens the cash drawer in pay().
     */
    private double sxMoney;
    private int orderType;
    private boolean isKuai;
    private List<OrderDish> dishList = new ArrayList<>();
    /**
     * Quantity text of the dish line whose unit code equals AppContext.TIME_UNIT_CODE; with
     * several such lines the last one wins. It stays "0" when there are none.
     */
    private String dishUsedTimes = "0";
    private int deskId;
    private ImageView orderTwoD;
    private DatabaseHelper helper;
    private myBroadcastReceiver broadcastReceiver;

    @Override
    public View _onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // context must be set before everything below, since the database helper, the
        // shared-preference wrapper and both receivers use it in later lifecycle calls.
        context = getActivity();
        broadcastReceiver = new myBroadcastReceiver();
        myShared = new MyShared(context);
        // The flag array is read once here, so a change to the verification settings takes effect
        // only when the fragment view is recreated.
        mxt = myShared.getMs();
        memberInfo = new MemberInfo();
        // A zero balance placeholder keeps the member-panel check in rb_member and the broadcast
        // arithmetic working before any member has been searched.
        memberInfo.setMemberBalance(0.0);

        helper = new DatabaseHelper(context);
        view = inflater.inflate(R.layout.fg_checkout_new, container, false);
        Bundle bundle = getArguments();
        // Without arguments no order is loaded and initView never runs, leaving the view fields
        // null for the listeners and lifecycle calls that use them.
        if (bundle != null) {
            orderCode = bundle.getString("orderCode");
            getData();
        }
        return view;
    }

    @Override
    public void onResume() {
        // pos is connected on every resume and disconnected in the handler after each terminal
        // reply.
        if (context != null) {
            pos.conn(context);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        // Receivers are registered here and unregistered in onStop, so they only update this
        // screen while it is started.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evsaria.orderingConsole.balance");
        context.registerReceiver(broadcastReceiver, filter);
        // The push receiver is recreated on every start, and onStop unregisters the instance
        // created here.
        jPushReceiver = new JPushReceiver();
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(Constants.UPDATA_DESK_STATE);
        context.registerReceiver(jPushReceiver, filter1);
        super.onStart();
    }

    /**
     * Updates the displayed member figures after a deposit or a points exchange without a new
     * search.
     */
    public class myBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogAndToast.i("888888");
            // requestType 0 adds a double amount to the balance; any other value subtracts an int
            // amount from the points. For example, balance 50.0 and amount 20.0 give 70.0.
            int requestType = intent.getIntExtra("requestType", 0);
            if (requestType == 0) {
                Double amount = intent.getExtras().getDouble("amount");
                // The new balance is written back to memberInfo as well, so the later checks on
                // balancePay against the balance and the receipt's remaining balance see the
                // deposit.
                Double balance = Arith.jia(memberInfo.getMemberBalance(), amount);
                memberInfo.setMemberBalance(balance);
                memberBalance.setText(balance + "");
            } else {
                int integralCount = intent.getExtras().getInt("amount");
                int integral = memberInfo.getMemberIntegral() - integralCount;
                memberInfo.setMemberIntegral(integral);
                memberAccumulatePoints.setText(integral + "");
            }

        }
    }

    /**
     * Recomputes every order figure from the local database and rebuilds the views. JPushReceiver
     * calls it again when the order changes.
     */
    private void getData() {
        orderingInfo = helper.getOrderByCode(orderCode);
        dishList = helper.getOrderDish(orderCode);
        // When the order has no dish list and its desk id is -113, the dishes come from
        // getOrderDishByMerger instead.
        if (dishList == null && orderingInfo.getDeskId() == -113) {
            dishList = helper.getOrderDishByMerger(orderCode);
        }
        // Each dish line is checked against its dish record; a line whose unit code is the time
        // unit sets dishUsedTimes, which memberConsume later sends.
        for (int i = 0; i < dishList.size(); i++) {
            int dishId = dishList.get(i).getDishId();
            DishInfo orderDish = helper.getDishById(dishId);
            if (orderDish.getUnitCode() == AppContext.TIME_UNIT_CODE) {
                dishUsedTimes = dishList.get(i).getNums();
            }
        }
        // data5 is added to the dish total; an empty value counts as 0.
        String tm = orderingInfo.getData5();
        if (OtherUtil.isNullOrEmpty(tm)) {
            tm = "0";
        }
        deskId = orderingInfo.getDeskId();
        // Type 3 orders make pay() pop two back-stack entries instead of one.
        isKuai = orderingInfo.getType() == 3;
        orderType = orderingInfo.getType();
        // Example: dish total 180 and data5 "20" give money = 200.
        money = getTotalPrice(dishList).get(0) + Double.parseDouble(tm);
        // disMoney is the part of the total whose dishes carry the discount flag, the base that
        // the selected rate reduces when jiushui is checked.
        disMoney = getTotalPrice(dishList).get(1);
        initView();
        getDiscount();
    }

    /**
     * Binds the views and attaches listeners. The initial texts are set before the TextWatchers
     * are added, so filling shishou here does not run watch.
     */
    private void initView() {

        makeSurePayRl = (RelativeLayout) view.findViewById(R.id.make_sure_pay);
        sendMsgBtn = (Button) view.findViewById(R.id.send_msg);
        payOkBtn = (Button) view.findViewById(R.id.pay_ok);
        payCancelBtn = (Button) view.findViewById(R.id.pay_cancel);
        pwPayEt = (EditText) view.findViewById(R.id.pw_pay_et);
        msgPayEt = (EditText) view.findViewById(R.id.msg_pay_et);
        Button btnCard = (Button) view.findViewById(R.id.member_card);

        sendMsgBtn.setOnClickListener(click);
        payOkBtn.setOnClickListener(click);
        payCancelBtn.setOnClickListener(click);
        btnCard.setOnClickListener(click);
        // The card-terminal button appears only when AppContext.systemVersion is 2.
        if (AppContext.systemVersion != 2) {
            btnCard.setVisibility(View.GONE);
        }
        searchMemberLl = (LinearLayout) view.findViewById(R.id.search_member_ll);
        memberDetailsLl = (LinearLayout) view.findViewById(R.id.member_details_ll);
        memberUserBalanceLl = (LinearLayout) view.findViewById(R.id.member_user_balance_ll);
        llPsd = (LinearLayout) view.findViewById(R.id.ll_psd);
        llSms = (LinearLayout) view.findViewById(R.id.ll_msg);
        memberChildLl0 = (LinearLayout) view.findViewById(R.id.ll_0);
        memberChildLl2 = (LinearLayout) view.findViewById(R.id.ll_2);
        searchMemberBtn = (Button) view.findViewById(R.id.search_member_btn);
        searchMemberBtn.setOnClickListener(click);
        searchKeyEt = (EditText) view.findViewById(R.id.search_key_et);
        memberName = (TextView) view.findViewById(R.id.member_name);
        memberLevel = (TextView) view.findViewById(R.id.member_level);
        memberAccumulatePoints = (TextView) view.findViewById(R.id.member_integral);
        memberBalance = (TextView) view.findViewById(R.id.member_balance);
        useAccumulatePoints = (EditText) view.findViewById(R.id.use_accumulate_points);
        useMemberBalance = (TextView) view.findViewById(R.id.use_member_balance);
        memberDepositBtn = (Button) view.findViewById(R.id.member_deposit_btn);
        memberDepositBtn.setOnClickListener(click);
        view.findViewById(R.id.member_integral_exchange_btn).setOnClickListener(click);

        btnPay = (Button) view.findViewById(R.id.checkout_button);
        spinner = (Spinner) view.findViewById(R.id.checkout_spinner);
        shishou = (TextView) view.findViewById(R.id.shishou);
        creditCard = (TextView) view.findViewById(R.id.credit_card);
        zhaoling = (TextView) view.findViewById(R.id.zhaoling);
        youhui = (TextView) view.findViewById(R.id.youhui);
        shouxian = (TextView) view.findViewById(R.id.shouxian);
        couponsText = (TextView) view.findViewById(R.id.credit_coupons);
        freeMoney = (TextView) view.findViewById(R.id.credit_free);
        jiushui = (CheckBox) view.findViewById(R.id.jiushui);
        // Checked before the change listener is attached, so this does not trigger a
        // recalculation.
        jiushui.setChecked(true);
        wipeTheZeroCB = (CheckBox) view.findViewById(R.id.ck_moling);
        remberCheckBox = (CheckBox) view.findViewById(R.id.rb_member);
        myKeyboard2 = (MyKeyboard2) view.findViewById(R.id.ck_mykey);
        Button showTwoD = (Button) view.findViewById(R.id.info_twoD);
        orderTwoD = (ImageView) view.findViewById(R.id.order_twoD);
        orderTwoD.setOnClickListener(click);
        // The keypad starts by typing into shouxian (cash tendered), and its highlighted
        // background matches that choice.
        myKeyboard2.setEdit(shouxian);
        shouxian.setBackgroundResource(R.drawable.input_base_pre);
        Button back = (Button) view.findViewById(R.id.back);
        TextView yingshou = (TextView) view.findViewById(R.id.yingshou);

        // The due label shows the full total followed by the order's stored discount price in
        // brackets.
        yingshou.setText(money + " (" + orderingInfo.getDiscountPrice() + ")");
        shishou.setText(disMoney + "");
        // shMoney starts at the full total while shishou shows disMoney, until a spinner selection
        // or checkbox recomputes both.
        shMoney = money;

        jiushui.setOnCheckedChangeListener(changeListener);
        wipeTheZeroCB.setOnCheckedChangeListener(changeListener);
        remberCheckBox.setOnClickListener(click);
        youhui.setOnClickListener(click);
        shouxian.addTextChangedListener(sxwatch);
        shishou.addTextChangedListener(watch);
        useMemberBalance.addTextChangedListener(sxwatchMember);
        shishou.setOnClickListener(click);
        shouxian.setOnClickListener(click);
        btnPay.setOnClickListener(click);

        useMemberBalance.setOnClickListener(click);
        freeMoney.setOnClickListener(click);
        couponsText.setOnClickListener(click);
        freeMoney.addTextChangedListener(freeWatch);
        couponsText.addTextChangedListener(couponsWatch);
        youhui.addTextChangedListener(youhuiWatch);

        back.setOnClickListener(click);
        showTwoD.setOnClickListener(click);
        searchKeyEt.setOnKeyListener(keyListener);

        // Card type 1 turns an empty search into a card read, so the button label changes to
        // match.
        if (myShared.getCardType() == 1) {
            searchMemberBtn.setText("读卡、查找");
        }
    }

    /**
     * Enter in the search field starts a member search with the typed key. The isKeydown gate
     * keeps one key press, which sends both a down and an up event, from searching twice.
     */
    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (isKeydown) {
                    InputMethodManager inputManager = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    searchMember(searchKeyEt.getText().toString());
                }
                isKeydown = false;
            }
            // Returning false lets the field handle the key as well.
            return false;
        }
    };

    /**
     * Fills the discount spinner from the locally stored discount list.
     */
    private void getDiscount() {
        discountList = helper.getDiscount();
        // With no stored discounts, a download is started through GetData and the spinner gets no
        // adapter on this pass.
        if ((discountList == null) || (discountList.size() == 0)) {
            GetData getData = new GetData(context);
            getData.getDisCount();
        } else {
            // A 1.0 entry is put at index 0 so spinner positions match discountList indices, which
            // itemSelected and the member level match rely on.
            DiscountInfo info = new DiscountInfo();
            info.setName("无折扣");
            info.setDiscount(1.0);
            discountList.add(0, info);

            int c = discountList.size();
            discounts = new String[c];

            for (int i = 0; i < c; i++) {
                // Rates are shown in tenths: 0.85 becomes 8.5 and is shown as "8.5折", 1.0 becomes
                // 10 (the no-discount label) and 0 becomes the free-order label.
                double d = Arith.cheng(discountList.get(i).getDiscount(), 10);
                if (d == 10) {
                    discounts[i] = "无折扣";
                } else if (d == 0) {
                    discounts[i] = "免单";
                } else {
                    discounts[i] = d + "折";
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.my_spinner, discounts);
            adapter.setDropDownViewResource(R.layout.order_list_type);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(itemSelected);
        }
    }

    /**
     * Applies the chosen rate and recomputes shishou, shMoney and youhui. searchMember also
     * triggers it by calling spinner.setSelection.
     */
    AdapterView.OnItemSelectedListener itemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            zhekou = discountList.get(position).getDiscount();
            double dis;
            // With jiushui checked, only the discountable part is reduced. Example: money 200,
            // disMoney 150, rate 0.8 gives 150×0.8 = 120, a reduction of 30, so 170. Unchecked,
            // the whole total is scaled: 200×0.8 = 160.
            if (jiushui.isChecked()) {
                dis = Arith.cheng(disMoney, zhekou);
                LogAndToast.i(dis + " z " + disMoney + " z " + zhekou);
                dis = Arith.jian(money, Arith.jian(disMoney, dis));
            } else {
                dis = Arith.cheng(money, zhekou);
            }

            // Wipe-zero drops the units digit and any fraction: 167.5 → (int)16.75 × 10 = 160.
            if (wipeTheZeroCB.isChecked()) {
                int ml = (int) (dis / 10) * 10;
                dis = ml;
            }

            // Setting shishou also runs watch, which sets shMoney again from the text and clears
            // the payment fields unless youhui mode is active.
            shishou.setText(dis + "");
            shMoney = dis;
            youhui.setText(Arith.jian(money, shMoney) + "");
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registrations in onStart.
        context.unregisterReceiver(broadcastReceiver);
        context.unregisterReceiver(jPushReceiver);
    }

    /**
     * Recomputes the amount due when the jiushui or wipe-zero box changes.
     */
    CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                // Uses the same formula as itemSelected with the current zhekou, so toggling the
                // box gives the same result a new spinner selection would.
                case R.id.jiushui:
                    double dis;
                    if (isChecked) {
                        dis = Arith.cheng(disMoney, zhekou);
                        dis = Arith.jian(money, Arith.jian(disMoney, dis));
                    } else {
                        dis = Arith.cheng(money, zhekou);
                    }

                    // A wipe-zero that is still checked is reapplied, because the fresh amount
                    // above does not include it.
                    if (wipeTheZeroCB.isChecked()) {
                        int ml = (int) (dis / 10) * 10;
                        dis = ml;
                    }

                    shishou.setText(dis + "");
                    shMoney = dis;
                    youhui.setText(Arith.jian(money, shMoney) + "");
                    break;
                // Toggles wipe-zero on the current shMoney, so manual edits made before the toggle
                // are kept.
                case R.id.ck_moling:
                    // Example: shMoney 127.5 gives ml 120, so checking stores mlMoney 7.5 and sets
                    // shMoney to 120.
                    int ml = (int) (shMoney / 10) * 10;
                    if (isChecked) {
                        mlMoney = Arith.jian(shMoney, ml);
                        shMoney = Arith.jian(shMoney, mlMoney);
                        shishou.setText(shMoney + "");
                    } else {
                        // Unchecking adds back the stored mlMoney: 120 + 7.5 restores 127.5.
                        shMoney = shMoney + mlMoney;
                        shishou.setText(shMoney + "");
                    }
                    youhui.setText(Arith.jian(money, shMoney) + "");
                    break;

            }
        }
    };

    /**
     * Closes the order locally once the payment is settled: it is reached from the checkout button
     * when no member balance is used, or after a successful memberConsume.
     */
    private void pay() {
        // The drawer opens only when cash was tendered in shouxian.
        if (sxMoney > 0.0) {
            openDrawer();
        }
        // The order is read again from the database, so the update starts from the stored row
        // rather than the fields loaded in getData.
        OrderingInfo info = helper.getOrderByCode(orderCode);
        info.setState(3);
        info.setShMoney(shMoney);
        info.setYhMoney(Arith.jian(money, shMoney));
        info.setData2(cashMoney + "");
        info.setData3(creditCardMoney + "");
        info.setData4(balancePay + "");
        info.setDiscount(zhekou);
        // The pay type stored on the order is isMember, so 1 marks a member checkout.
        info.setPayType(isMember);
        if (isMember == 1) {
            info.setData7(memberInfo.getMid());
        }
        // Upload state 0 leaves the row for OtherUtil.sendToUp, which is called after printing
        // below.
        info.setUploadState(0);
        info.setManagerId(AppContext.MANAGER_ID);
        info.setData8(3);
        helper.updataOrder(info);

        // A separate checkout record keeps each payment part, with the current time in
        // milliseconds stored in data4.
        CheckOutInfo checkOutInfo = new CheckOutInfo();
        checkOutInfo.setMoney(money);
        checkOutInfo.setOrderCode(orderCode);
        checkOutInfo.setCash(cashMoney);
        checkOutInfo.setCard(creditCardMoney);
        checkOutInfo.setBalances(balancePay);
        checkOutInfo.setFree(free);
        checkOutInfo.setCoupons(coupon);
        checkOutInfo.setData4(System.currentTimeMillis() + "");
        helper.saveCKInfo(checkOutInfo);

        // For desk id -113, num holds comma-separated order codes. Each listed order is looked up,
        // set to state 3 and given the same manager, member id and a remark.
        if (info.getDeskId() == -113) {
            String[] dids = info.getNum().split(",");
            for (int i = 0; i < dids.length; i++) {
                String did = dids[i];
                OrderingInfo oi = helper.getOrderByCode(did);
                oi.setState(3);
                if (isMember == 1) {
                    oi.setData7(memberInfo.getMid());
                }
                oi.setRemark("合并结账");
                oi.setManagerId(AppContext.MANAGER_ID);
                oi.setData8(3);
                helper.updataOrder(oi);
            }
        }
        // The progress dialog started by memberConsume is closed before printing.
        OtherUtil.stopPD();
        print(payType);
        OtherUtil.sendToUp(context);

        // Type 3 orders pop two back-stack entries. Terminal payments show a success label and
        // leave after 800 ms. All others pop once.
        if (isKuai) {
            MyActivity.fragmentManager.popBackStack();
            MyActivity.fragmentManager.popBackStack();
        } else if (isPos) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyActivity.fragmentManager.popBackStack();
                }
            }, 800);
            payOkBtn.setText("支付成功");
        } else {
            MyActivity.fragmentManager.popBackStack();
        }

    }

    /**
     * Prints the receipt with the texts now in the cash and change fields. The payType argument is
     * not read.
     */
    private void print(int payType) {
        // Non-members get the cash receipt (type value 32); members get the member receipt (31),
        // which shows the balance left after subtracting balancePay.
        if (isMember == 0) {
            PrinterKit kit = new PrinterKit(context, orderCode, 32, orderType == 3);
            kit.xianjin(orderCode, money + "", shMoney + "", shouxian.getText().toString(), zhaoling.getText()
                    .toString(), false);
        } else {
            PrinterKit kit = new PrinterKit(context, orderCode, 31, orderType == 3);
            kit.huiyuan(money + "", shouxian.getText().toString(), zhaoling.getText().toString(), memberInfo
                    .getMemberName(), Arith
                    .jian(memberInfo.getMemberBalance(), balancePay), shMoney + "", false);
        }
    }

    /**
     * Opens the cash drawer on a background thread, so the network connect does not block the UI
     * thread.
     */
    private void openDrawer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The printer address comes from getkitIP with id -101.
                String ip = helper.getkitIP(-101);
                RTPrinter printer = new RTPrinter(context);
                printer.conn(ip, null);
                printer.openDrawer();
                printer.close();
            }
        }).start();
    }

    /**
     * Handles typing in the youhui field: it sets the amount to collect to money minus the typed
     * amount.
     */
    TextWatcher youhuiWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // youhui is also set by code after every recalculation; it only counts as input while
            // youhui has the keypad.
            if (!isOnYouhui) {
                return;
            }
            if (s.toString().equals("")) {
                s = "0";
            }
            // An empty field counts as 0, so clearing it restores shishou and shMoney to the full
            // money.
            double yh = Double.parseDouble(s.toString());
            // Amounts above the total are rejected with a toast and leave shMoney unchanged.
            // Example: money 200, typed 250 is rejected, typed 30 gives 170.
            if (yh > money) {
                LogAndToast.tt(context, "优惠金额不得大于应收金额！");
            } else {
                // The payment fields are cleared because their split was worked out from the
                // previous amount to collect.
                useMemberBalance.setText("");
                shouxian.setText("");
                creditCard.setText("");
                shishou.setText(Arith.jian(money, Double.parseDouble(s.toString())) + "");
                shMoney = Arith.jian(money, Double.parseDouble(s.toString()));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * A coupon change clears cash and card, so the split is recomputed; sxwatch reads the coupon
     * field again on its next run.
     */
    TextWatcher couponsWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clearing shouxian runs sxwatch with 0 cash, which sets creditCardMoney to the amount
            // still owed before the card field text is cleared.
            shouxian.setText("");
            creditCard.setText("");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Same reset as couponsWatch, for the free-amount field.
     */
    TextWatcher freeWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            shouxian.setText("");
            creditCard.setText("");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Reads the member-balance amount into balancePay and resets cash and card so they are worked
     * out on the remainder.
     */
    TextWatcher sxwatchMember = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s.toString().equals("")) {
                s = "0";
            }
            // An empty field counts as 0, so balancePay returns to 0 when the field is cleared.
            balancePay = Double.parseDouble(s.toString());
            if (balancePay > shMoney) {
                Toast.makeText(getActivity(), "输入金额不得大于实收金额..", Toast.LENGTH_SHORT).show();
            }
            // An amount above shMoney only shows a toast here; the checkout button is where it
            // blocks payment.
            if (balancePay >= shMoney) {
                shouxian.setText("0.0");
                creditCard.setText("0.0");
            }
            // Clearing shouxian runs sxwatch, which recomputes cashMoney and creditCardMoney with
            // the new balancePay.
            shouxian.setText("");
            creditCard.setText("");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Handles manual edits of shishou: the typed value becomes shMoney and youhui shows the
     * difference from money.
     */
    TextWatcher watch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Skipped while youhui has the keypad, because youhuiWatch then sets shishou itself.
            if (isOnYouhui) {
                return;
            }
            LogAndToast.i("CharSequence " + s);
            if (s.toString().equals("")) {
                s = "0";
            }
            // An empty field sets shMoney to 0.
            shMoney = Double.parseDouble(s + "");
            // Clearing these fields runs their watchers, so balancePay and the cash and card split
            // are reset for the new amount.
            useMemberBalance.setText("");
            shouxian.setText("");
            creditCard.setText("");
            // Example: money 200 and typed 180 show 20 in youhui; youhuiWatch ignores this because
            // isOnYouhui is false here.
            youhui.setText(Arith.jian(money, shMoney) + "");
            if (!shouxian.getText().toString().equals("")) {
                Double d1 = Double.parseDouble(shouxian.getText().toString());
                if (d1 > shMoney) {
                    zhaoling.setText(Arith.jian(d1, shMoney) + "");
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Splits the bill once cash is entered: member balance, free and coupon come off first, cash
     * covers what it can, and the card takes the rest.
     */
    TextWatcher sxwatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An empty field counts as 0 cash, which puts the whole remainder on the card.
            if (s.toString().equals("")) {
                s = "0";
            }

            // Free and coupon amounts are re-read from their fields on every run, so they are up
            // to date whichever field changed last.
            if (!OtherUtil.isNullOrEmpty(freeMoney.getText().toString())) {
                free = Double.parseDouble(freeMoney.getText().toString());
            } else {
                free = 0;
            }

            if (!OtherUtil.isNullOrEmpty(couponsText.getText().toString())) {
                coupon = Double.parseDouble(couponsText.getText().toString());
            } else {
                coupon = 0;
            }
            sxMoney = Double.parseDouble(s.toString());
            // Example: shMoney 100, balancePay 20, free 5, coupon 5 give bfc 30 and yf 70 still
            // owed.
            double bfc = Arith.jia(balancePay, Arith.jia(free, coupon));
            double yf = Arith.jian(shMoney, bfc);
            LogAndToast.i("balancePay:" + sxMoney + " " + yf);
            // With cash below what is owed (or a negative remainder), all cash is applied and no
            // change is due. Example: 50 cash gives cashMoney 50 and a card share of 100 − 80 =
            // 20. Cash of 100 gives 30 change, cashMoney 70 and card 0.
            if (yf < 0 || sxMoney < yf) {
                cashMoney = sxMoney;
                zhaoling.setText("0.0");
            } else {
                zhaoling.setText(Arith.jian(sxMoney, yf) + "");
                cashMoney = yf;
            }
            // The card share never goes below 0.
            creditCardMoney = Arith.jian(shMoney, Arith.jia(sxMoney, bfc)) > 0 ? Arith.jian
                    (shMoney, Arith.jia(sxMoney, bfc)) : 0;
            creditCard.setText(creditCardMoney + "");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Single click handler for every button and tappable field on the screen, dispatched by view
     * id.
     */
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Leaving without paying sets an order with desk id -113 to state -2 before
                // returning.
                case R.id.back:
                    OrderingInfo info = helper.getOrderByCode(orderCode);
                    if (info.getDeskId() == -113) {
                        info.setState(-2);
                        helper.updataOrder(info);
                    }
                    MyActivity.fragmentManager.popBackStack();
                    break;
                // Toggles the QR image. Each time it is shown, orderType flips between 3 and 2
                // before the code is built, and print() later reads the same field.
                case R.id.info_twoD:
                    if (orderTwoD.getVisibility() == View.GONE) {
                        orderTwoD.setVisibility(View.VISIBLE);
                        if (orderType == 3) {
                            orderType = 2;
                        } else {
                            orderType = 3;
                        }
                        // The QR content carries the order code, a fixed type of 5 and the current
                        // orderType.
                        Bitmap bitmap = OtherUtil.Create2DCode("http://www.orderdesk.example/barcode?orderId=" +
                                orderCode + "&type=5&orderType=" +
                                orderType);
                        orderTwoD.setImageBitmap(bitmap);
                    } else {
                        orderTwoD.setVisibility(View.GONE);
                    }
                    break;
                case R.id.order_twoD:
                    orderTwoD.setVisibility(View.GONE);
                    break;
                // Starts a card-terminal payment for the amount shown in the card field; the reply
                // comes back through pos and handler.
                case R.id.member_card:
                    isPos = true;
                    String card = creditCard.getText().toString();
                    // An empty or "0.0" card amount is refused, so terminal payment needs a card
                    // share worked out by sxwatch first.
                    if (card.equals("") || card.equals("0.0")) {
                        LogAndToast.tt(context, "刷卡金额不能为0");
                    } else {
                        pos.posPay(card);
                    }
                    break;
                // The keypad-target cases move myKeyboard2 to the tapped field and highlight only
                // that field.
                case R.id.credit_coupons:
                    myKeyboard2.setEdit(couponsText);
                    couponsText.setBackgroundResource(R.drawable.input_base_pre);
                    freeMoney.setBackgroundResource(R.drawable.input_base);
                    useMemberBalance.setBackgroundResource(R.drawable.input_base);
                    shouxian.setBackgroundResource(R.drawable.input_base);
                    shishou.setBackgroundResource(R.drawable.input_base);
                    youhui.setBackgroundResource(R.drawable.input_base);
                    break;
                case R.id.credit_free:
                    myKeyboard2.setEdit(freeMoney);
                    freeMoney.setBackgroundResource(R.drawable.input_base_pre);
                    couponsText.setBackgroundResource(R.drawable.input_base);
                    useMemberBalance.setBackgroundResource(R.drawable.input_base);
                    shouxian.setBackgroundResource(R.drawable.input_base);
                    shishou.setBackgroundResource(R.drawable.input_base);
                    youhui.setBackgroundResource(R.drawable.input_base);
                    break;
                case R.id.use_member_balance:
                    myKeyboard2.setVisibility(View.VISIBLE);
                    myKeyboard2.setEdit(useMemberBalance);
                    useMemberBalance.setBackgroundResource(R.drawable.input_base_pre);
                    shouxian.setBackgroundResource(R.drawable.input_base);
                    shishou.setBackgroundResource(R.drawable.input_base);
                    freeMoney.setBackgroundResource(R.drawable.input_base);
                    couponsText.setBackgroundResource(R.drawable.input_base);
                    youhui.setBackgroundResource(R.drawable.input_base);
                    break;
                case R.id.shishou:
                    // Leaving youhui mode lets watch react again to edits of shishou.
                    isOnYouhui = false;
                    myKeyboard2.setVisibility(View.VISIBLE);
                    myKeyboard2.setEdit(shishou);
                    shishou.setBackgroundResource(R.drawable.input_base_pre);
                    shouxian.setBackgroundResource(R.drawable.input_base);
                    useMemberBalance.setBackgroundResource(R.drawable.input_base);
                    freeMoney.setBackgroundResource(R.drawable.input_base);
                    couponsText.setBackgroundResource(R.drawable.input_base);
                    youhui.setBackgroundResource(R.drawable.input_base);
                    break;
                // Entering youhui mode makes youhuiWatch act on keypad input and makes watch
                // ignore the shishou updates it causes.
                case R.id.youhui:
                    isOnYouhui = true;
                    myKeyboard2.setEdit(youhui);
                    youhui.setBackgroundResource(R.drawable.input_base_pre);
                    couponsText.setBackgroundResource(R.drawable.input_base);
                    freeMoney.setBackgroundResource(R.drawable.input_base);
                    useMemberBalance.setBackgroundResource(R.drawable.input_base);
                    shouxian.setBackgroundResource(R.drawable.input_base);
                    shishou.setBackgroundResource(R.drawable.input_base);
                    break;
                case R.id.shouxian:
                    // When the member balance already covers the bill, the cash field cannot be
                    // selected.
                    if (balancePay >= shMoney) {
                        break;
                    }
                    myKeyboard2.setVisibility(View.VISIBLE);
                    myKeyboard2.setEdit(shouxian);
                    shishou.setBackgroundResource(R.drawable.input_base);
                    shouxian.setBackgroundResource(R.drawable.input_base_pre);
                    useMemberBalance.setBackgroundResource(R.drawable.input_base);
                    freeMoney.setBackgroundResource(R.drawable.input_base);
                    couponsText.setBackgroundResource(R.drawable.input_base);
                    youhui.setBackgroundResource(R.drawable.input_base);
                    break;
                // Opens the deposit screen for the current member; a balance change comes back
                // through myBroadcastReceiver.
                case R.id.member_deposit_btn:
                    Intent intent = new Intent(context, DepositActivity.class);
                    intent.putExtra("mid", memberInfo.getMid());
                    String member_detail = "会员名： " + memberInfo.getMemberName() + "   会员手机号：" + memberInfo.getTel();
                    intent.putExtra("member_details", member_detail);
                    startActivity(intent);
                    break;
                // Opens the points exchange screen with the member's current points.
                case R.id.member_integral_exchange_btn:
                    Intent intent2 = new Intent(context, IntegralExchangeActivity.class);
                    intent2.putExtra("mid", memberInfo.getMid());
                    String member_detail2 = "会员名： " +
                            memberInfo.getMemberName() +
                            "   " +
                            "会员手机号：" +
                            memberInfo.getTel() + "\n" +
                            "积分：" + memberInfo
                            .getMemberIntegral();
                    intent2.putExtra("member_details", member_detail2);
                    intent2.putExtra("member_integral", memberInfo.getMemberIntegral());
                    startActivity(intent2);
                    break;

                case R.id.search_member_btn:
                    String key = searchKeyEt.getText().toString();
                    // With card type 1 and an empty key, the IC card is read. The number it
                    // returns fills the search field and is searched if it is not empty.
                    if (myShared.getCardType() == 1 && OtherUtil.isNullOrEmpty(key)) {
                        ICCardUtils icCardUtils = new ICCardUtils(context);
                        try {
                            String s = icCardUtils.readCard();
                            searchKeyEt.setText(s);
                            if (!OtherUtil.isNullOrEmpty(s)) {
                                searchMember(s);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        InputMethodManager inputManager = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        break;
                    }
                    // Otherwise a typed key is required.
                    if (key.equals("")) {
                        LogAndToast.tt(getActivity(), "请输入搜索关键字...");
                    } else {
                        searchMember(key);
                    }
                    break;
                // A tap on the search field also reads an IC card, and searches only if the card
                // returns a non-empty value.
                case R.id.search_key_et:
                    ICCardUtils icCardUtils = new ICCardUtils(context);
                    try {
                        String s = icCardUtils.readCard();
                        searchKeyEt.setText(s);
                        if (!OtherUtil.isNullOrEmpty(s)) {
                            InputMethodManager inputManager = (InputMethodManager) context
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            searchMember(s);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                // Validates the payment split, then either starts member verification, sends the
                // consumption request or closes the order directly.
                case R.id.checkout_button:
                    // An empty card field means no card share, even if sxwatch computed one before
                    // the field was cleared.
                    if (creditCard.getText().toString().equals("")) {
                        creditCardMoney = 0;
                    }
                    // With the member box checked, balancePay may not exceed the amount due or the
                    // member's balance.
                    if (remberCheckBox.isChecked() && (balancePay > shMoney || balancePay > memberInfo
                            .getMemberBalance())) {
                        LogAndToast.tt(context, "会员余额消费输入有误请检查！");
                        break;
                    }
                    double zj = Arith.jia(Arith.jia(balancePay, cashMoney), Arith.jia(free, coupon));
                    // The parts must equal shMoney exactly. Example: 20 balance + 50 cash + 5 free
                    // + 5 coupon + 20 card = 100. A mismatch clears the balance, cash and card
                    // fields.
                    if (shMoney != Arith.jia(zj, creditCardMoney)) {
                        useMemberBalance.setText("");
                        shouxian.setText("");
                        creditCard.setText("");
                        LogAndToast.tt(context, "输入金额有误，请检查！");
                        break;
                    }
                    // Any balance payment goes through memberConsume, and pay() runs only after
                    // the server confirms it.
                    if (balancePay > 0) {
                        // Flag 5 shows the password row, flag 6 the SMS row, and both flags
                        // together show both rows.
                        if (mxt[5] == 1 || mxt[6] == 1) {
                            makeSurePayRl.setVisibility(View.VISIBLE);
                            if (mxt[5] == 1) {
                                llPsd.setVisibility(View.VISIBLE);
                                llSms.setVisibility(View.GONE);
                            }
                            if (mxt[6] == 1) {
                                llPsd.setVisibility(View.GONE);
                                llSms.setVisibility(View.VISIBLE);
                            }
                            if (mxt[5] == 1 && mxt[6] == 1) {
                                llPsd.setVisibility(View.VISIBLE);
                                llSms.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Without verification flags, an empty credential and pay type 2 are
                            // sent.
                            memberConsume("", 2);
                        }
                    } else {
                        pay();
                    }
                    break;
                // Requests an SMS code for the current member and amount; the button is greyed
                // until the request answers.
                case R.id.send_msg:
                    if (repeatSend) {
                        repeatSend = false;
                        sendMsg(memberInfo.getTel(), shMoney);
                        sendMsgBtn.setTextColor(getResources().getColor(R.color.gray));
                    } else {
                        LogAndToast.tt(context, "发送短信中...");
                    }
                    break;
                case R.id.pay_cancel:
                    makeSurePayRl.setVisibility(View.GONE);
                    break;
                // Confirms the verification overlay: each field whose flag is set must be filled,
                // and an SMS code takes precedence over the password.
                case R.id.pay_ok:
                    String payPw = pwPayEt.getText().toString();
                    String payMsg = msgPayEt.getText().toString();
                    if (mxt[5] == 1 && payPw.equals("")) {
                        LogAndToast.tt(context, "请输入密码");
                        break;
                    }
                    if (mxt[6] == 1 && payMsg.equals("")) {
                        LogAndToast.tt(context, "请输入短信验证码");
                        break;
                    }
                    if (!payMsg.equals("") && mxt[6] == 1) {
                        memberConsume(payMsg, payType);
                        makeSurePayRl.setVisibility(View.GONE);
                    } else if (!payPw.equals("") && mxt[5] == 1) {
                        memberConsume(payPw, payType);
                        makeSurePayRl.setVisibility(View.GONE);
                    } else {
                        // With neither flag set, the request is sent with an empty credential and
                        // pay type 2.
                        memberConsume("", 2);
                    }
                    makeSurePayRl.setVisibility(View.GONE);
                    break;
                // Toggles the member panel and clears the payment fields so the split is
                // recomputed.
                case R.id.rb_member:
                    OtherUtil.sendToUp(context);
                    useMemberBalance.setText("");
                    shouxian.setText("");
                    creditCard.setText("");
                    // Hiding the panel sets isMember to 0, so pay() and print() treat the order as
                    // non-member while memberInfo is kept.
                    if (searchMemberLl.getVisibility() == View.VISIBLE) {
                        isMember = 0;
                        searchMemberLl.setVisibility(View.GONE);
                        memberDetailsLl.setVisibility(View.GONE);
                        memberUserBalanceLl.setVisibility(View.GONE);
                    } else {
                        // The details rows reappear only when the last found member has a positive
                        // balance.
                        if (memberInfo.getMemberBalance() > 0) {
                            memberDetailsLl.setVisibility(View.VISIBLE);
                            memberUserBalanceLl.setVisibility(View.VISIBLE);
                        }
                        searchMemberLl.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * Looks up a member by phone, card number or other key and fills the member panel.
     */
    public void searchMember(String key) {
        TaskInfo taskinfo = ApiParam.searchMember(key);
        Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {

            @Override
            public void onStart() {
                OtherUtil.creatPD(context);
            }

            @Override
            public void onClientError() {
                OtherUtil.stopPD();
                // Re-enables Enter-key searching after a failed request.
                isKeydown = true;
            }

            @Override
            public void Response(JSONObject jsonobj) {

                int state;
                OtherUtil.stopPD();
                isKeydown = true;
                try {
                    state = jsonobj.getInt("code");
                    // code 1 means the member was found: isMember becomes 1 and memberInfo is
                    // replaced with the parsed data.
                    if (state == 1) {
                        isMember = 1;
                        memberInfo = MemberInfo.parse(jsonobj);
                        // The details rows are shown only for a member id above 0.
                        if (memberInfo.getMid() > 0) {
                            memberDetailsLl.setVisibility(View.VISIBLE);
                            memberUserBalanceLl.setVisibility(View.VISIBLE);
                        }
                        memberName.setText(memberInfo.getMemberName());
                        memberLevel.setText(memberInfo.getLevelName());
                        memberBalance.setText(memberInfo.getMemberBalance() + "");
                        memberAccumulatePoints.setText(memberInfo.getMemberIntegral() + "");
                        // The spinner moves to the discount whose level id matches the member's
                        // level; with several matches the last one is selected. The selection runs
                        // itemSelected, which recomputes the amount due.
                        for (int i = 0; i < discountList.size(); i++) {
                            if (discountList.get(i).getLevelId() == memberInfo.getLevelId()) {
                                spinner.setSelection(i);
                            }
                        }
                        Log.i("1234", "memberInfo.getMemberBalance()=" + memberInfo.getMemberBalance());
                        Log.i("1234", "memberInfo.getMemberBalance()2=" + shMoney);
                    } else {
                        LogAndToast.t(getActivity(), "查询客户详情失败...");
                    }
                    InputMethodManager inputManager = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Asks the server to send a verification code to the member's phone for the given amount.
     */
    public void sendMsg(String tel, Double balance) {
        TaskInfo taskinfo = ApiParam.sendMsg(memberInfo.getMid(), tel, balance);
        Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {

            @Override
            public void onStart() {
                OtherUtil.creatPD(context);
            }

            @Override
            public void onClientError() {
                OtherUtil.stopPD();
                // Both outcomes re-enable the SMS button.
                repeatSend = true;
                sendMsgBtn.setTextColor(getResources().getColor(R.color.white));
            }

            @Override
            public void Response(JSONObject jsonobj) {

                int state;
                OtherUtil.stopPD();
                repeatSend = true;
                sendMsgBtn.setTextColor(getResources().getColor(R.color.white));
                try {
                    state = jsonobj.getInt("code");
                    if (state == 1) {
                        LogAndToast.tt(context, "短信发送成功...");
                    } else {
                        LogAndToast.tt(context, "短信发送失败，请重试...");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Reports a member consumption to the server with every payment part and the order's campaign
     * entries, and calls pay() when the server returns code 1.
     */
    public void memberConsume(String input, int payType) {
        int mid = memberInfo.getMid();
        // The amount sent is the current shMoney, so it must not change between the checkout check
        // and this call.
        double consumeMoney = shMoney;
        int consumeType = 1;
        // The youhui text is parsed as the discount amount.
        double preferentialMoney = Double.parseDouble(youhui.getText().toString());
        JSONArray jsonArray = new JSONArray();
        // Each campaign linked to the order becomes a JSON entry with paid, num and, when the
        // campaign record exists, its price.
        List<OrderCampaignInfo> orderCampaignInfos = helper.getOrderCampaign(orderingInfo.getOrderCode());
        if (orderCampaignInfos.size() > 0) {
            CampaignInfo campaignInfo1;
            for (OrderCampaignInfo campaignInfo : orderCampaignInfos) {
                // Only the first campaign record returned for each id is used.
                campaignInfo1 = helper.getCampaign(campaignInfo.getPaId()).get(0);
                JSONObject job = new JSONObject();
                try {
                    if (campaignInfo1 != null) {
                        job.put("price", campaignInfo1.getDenomination());
                    }
                    job.put("paid", campaignInfo.getPaId());
                    job.put("num", campaignInfo.getCount());
                    jsonArray.put(job);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }

        // Besides the amounts, the request carries the selected rate, the dishUsedTimes quantity
        // and the order's person count; the empty strings and 0.0 values are sent as given.
        TaskInfo taskinfo = ApiParam.memberConsume(input, payType, mid, consumeMoney, consumeType, orderCode, zhekou,
                preferentialMoney,
                balancePay, cashMoney, creditCardMoney, dishUsedTimes, free, coupon, "", 0.0, 0.0, "", jsonArray.toString(),
                orderingInfo.getPersonCount());
        Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {

            @Override
            public void onStart() {
                OtherUtil.creatPD(context);
            }

            @Override
            public void onClientError() {
                OtherUtil.stopPD();
            }

            @Override
            public void Response(JSONObject jsonobj) {

                int state;
                OtherUtil.stopPD();
                repeatSend = true;
                Log.i("1234", "jsonobj====" + jsonobj.toString());
                try {
                    state = jsonobj.getInt("code");
                    // Only code 1 finishes the checkout; any other result leaves the order open so
                    // the cashier can retry.
                    if (state == 1) {
                        LogAndToast.tt(context, "会员消费成功...");
                        pay();
                    } else {
                        LogAndToast.tt(context, "会员消费失败，请重试...");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    //获得原价和折扣价
    public List<Double> getTotalPrice(List<OrderDish> dishList) {
        // Returns two values: index 0 is the price of every line, index 1 is the price of lines
        // whose discount flag has bit 0 set. Example: 10 × "2" with flag 1 adds 20 to both; 8 ×
        // "1,5" with flag 2 adds 12 to index 0 only.
        List<Double> listDouble = new ArrayList<>();
        double totalPrice = 0;
        double totalDiscountPrice = 0;
        for (int i = 0; i < dishList.size(); i++) {
            OrderDish orderDish = dishList.get(i);
            // A comma in the quantity is read as a decimal point, so "1,5" parses as 1.5.
            Double count = Double.parseDouble(orderDish.getNums().replace(",", "."));
            totalPrice = totalPrice + dishList.get(i).getTimePrice() * count;
            if ((dishList.get(i).getIsDiscount() & 0x01) == 0x01) {
                totalDiscountPrice = totalDiscountPrice + dishList.get(i).getTimePrice() * count;
            }
        }
        listDouble.add(totalPrice);
        listDouble.add(totalDiscountPrice);
        return listDouble;
    }


    /**
     * Receives the card-terminal result that pos forwards, shows the terminal's description and
     * disconnects the terminal.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            // pos.duan runs for success and failure, and onResume reconnects.
            pos.duan(context);
            if (msg.what == 0) {
                LogAndToast.tt(context, bundle.getString("respDesc"));
                isPos = true;
                // On success the checkout button is clicked in code, so the normal validation
                // runs, and pay() sees isPos and delays leaving the screen.
                btnPay.callOnClick();
            } else {
                LogAndToast.tt(context, bundle.getString("respDesc"));
            }

        }
    };

    /**
     * Created in onStart and unregistered in onStop.
     */
    private JPushReceiver jPushReceiver;

    /**
     * Handles order updates broadcast with Constants.UPDATA_DESK_STATE, including QR-code payment
     * completion, for the order on this screen.
     */
    private class JPushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogAndToast.i("JPushReceiver:二维码支付完成");
            String code = intent.getStringExtra("orderCode");
            LogAndToast.i("c:" + code + " o:" + orderCode);
            // Updates for other orders, or without an order code, are ignored.
            if (code == null || !code.equals(orderCode)) {
                return;
            }
            int state = intent.getIntExtra("state", -1);
            // State 3 means the order was paid elsewhere: a cash-type receipt with "-2" amounts is
            // printed and the screen closes without calling pay().
            if (state == 3) {
                PrinterKit kit_y = new PrinterKit(context, code, 32, false);
                kit_y.xianjin(code, "-2", "-2", "", "", false);
                MyActivity.fragmentManager.popBackStack();
            } else if (state == 0) {
                //订单发生变化  需要重新确认
                LogAndToast.tt(context, "订单发生变化，请重新确认");
                // State 0 reloads the order and rebuilds the views, so totals reflect the changed
                // dishes.
                getData();
            }
        }
    }

}
