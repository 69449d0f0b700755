/*
 * Shows one order on screen and carries out the staff actions on it: confirm, checkout and
 * pre-checkout, add dishes, return, move, gift or reprice dishes, rush kitchen tickets, cancel,
 * hang the bill on a member, reverse checkout and printing. onResume asks LanHelper for the order
 * details, and the answer comes back through solveInfo. solveInfo stores the header, member,
 * advance, checkout and delivery data, then getDishs recomputes the total from the dish lines and
 * initView renders the header. Taps in the grid fill tuiList and mStates, which are the selection
 * that most buttons act on. A broadcast receiver is registered in onResume and unregistered in
 * onPause, and each broadcast reloads only the dish list.
 */
package com.evsaria.OrderingConsole.clientActivity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OrderUtil;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.activity.CancelOrderActivity;
import com.evsaria.OrderingConsole.activity.CheckOutActivity;
import com.evsaria.OrderingConsole.activity.OrderLogsActivity;
import com.evsaria.OrderingConsole.activity.OrderTakeOutActivity;
import com.evsaria.OrderingConsole.activity.TableDishes;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.LanHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.MVCCallBack;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTimer;
import com.evsaria.OrderingConsole.managerData.info.ExtendInfo;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDeliveries;
import com.evsaria.OrderingConsole.managerData.info.OrderDetails;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroup;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishCoosed;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;
import com.evsaria.OrderingConsole.myView.PinnedSectionListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own MVCCallBack, so order details requested with `this` arrive in solveInfo. It is
 * also the grid's long-press listener, which opens set-meal details.
 */
public class OrderClient extends BaseActivity implements MVCCallBack,
        AdapterView.OnItemLongClickListener {

    TextView clientName, clientPhone, clientAdd, orderCodeTxt, date,
            snack_take_money;

    /**
     * Action buttons share the single click listener bound in setView. setView hides some of them
     * on non-host terminals, and getState or initView hide others depending on the order state.
     */
    Button tui, back, cui, jiacai, jiesuan, printAgain, yujie, dayin, orderCancel,
            showTwoD, yjiesuan, updateFoundingInfo, guarantee, changeDishPrice, giftDishes;

    private MyShared mShared;
    private DatabaseHelper helper;
    private LanHelper lanHelper;
    /**
     * state is copied from orderingInfo in initView. getState maps it to labels: -2 cancelled, 0
     * placed, 3 and 11 completed, 4 awaiting confirmation, 9 hung. The checkout button also
     * branches on it.
     */
    private int deskId, state;
    /**
     * The staff member recorded on the order, or the global manager id if none is recorded. It is
     * written into the order when confirming or hanging it, and is sent with reverse checkout.
     */
    private int managerId;
    private String orderCode = "", deskName, strDate = "", strPrice = "";
    private TextView desk, price, textState, count, used_time;
    /**
     * Replaced as a whole on every load, and may be null. DishAdapter reads it directly, so call
     * notifyDataSetChanged after every replacement.
     */
    private List<OrderDish> dishList = new ArrayList<>();
    private LinearLayout mRlSix;
    private LinearLayout snackTake_ll;
    private OrderingInfo orderingInfo;
    private OrderMember orderMember;
    /**
     * Stays 0 until an order member is found. The dish reload in runnable passes it to LanHelper.
     */
    private int memberId = 0;
    private AdvanceInfo advanceInfo;
    private OrderDeliveries deliveries;
    private CheckOutInfo checkOutInfo;
    private Button dayinShouyinDan, orderRecord, fanJZ;
    private Button twoD;
    private ImageView orderTwoD;
    private Context context;
    private DishAdapter adapter;
    private int downCount;
    private JPushReceiver jPushReceiver;
    /**
     * Readiness flags checked by solve. solve marks index 0 and only stops the progress dialog and
     * renders once every entry is true. onResume and the add-dish button clear indices 0 to 4.
     */
    private boolean[] allGet = new boolean[6];
    /**
     * Dishes currently selected in the grid, toggled by itemClick. It is the input for the return,
     * move, gift, price-change and rush actions. It is cleared on resume, on every dish reload,
     * after a rush, after a move and after a price change.
     */
    private List<OrderDish> tuiList = new ArrayList<>();
    private OrderDish tuiDish;
    /**
     * One selection flag per dishList position, kept the same length as dishList. getDishs and
     * runnable rebuild it on every reload, and DishAdapter reads it to show the tick mark.
     */
    private ArrayList<Boolean> mStates = new ArrayList<Boolean>();
    private Button pauseBtn, resetBtn;
    /**
     * isTakeOut becomes true when the order type is 3. It hides the move-table button and is
     * passed to the printers. isPause is flipped by the pause button.
     */
    private boolean isTakeOut, isPause;
    private int orderType;
    private DBHelper dbHelper;
    private CustomerInfo customerInfo;
    /**
     * totalConsumption holds the total last computed by getDishs. It is also the basis for the
     * take-out fee on type-3 orders.
     */
    private double serveMoney = 0, totalConsumption = 0;
    /**
     * Elapsed time in ms, as computed by initView. The reset button sets it to zero.
     */
    private long totalUsedTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The helpers and the adapter are created before setView runs. solve, solveInfo and
        // getDishs use them once the first callback arrives.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_order);
        context = this;
        dbHelper = new DBHelper(this);
        lanHelper = new LanHelper(this);
        helper = new DatabaseHelper(context);
        mShared = new MyShared(context);
        orderUtil = new OrderUtil(context);

        // orderCode stays the empty string when the activity is started without extras. Every
        // LanHelper request below is keyed on it.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            orderCode = bundle.getString("orderCode");

        }
        // Looks up the order's staff record once to test for it and again to read it. When the
        // order has no staff record, the global manager id is used.
        if (helper.getOrderStaff(orderCode)!=null){
            managerId = helper.getOrderStaff(orderCode).getMemberId();
        }
        else{
            managerId = AppContext.MANAGER_ID;
        }

        // The receiver is only created here; onResume and onPause register and unregister it.
        jPushReceiver = new JPushReceiver();
        GridView gv = (GridView) findViewById(R.id.order_info_gridview);
        // The activity is the long-press handler and itemClick is the tap handler. Because the
        // long press returns true, a long press never also toggles the selection.
        gv.setOnItemLongClickListener(this);
        gv.setOnItemClickListener(itemClick);
        adapter = new DishAdapter();
        gv.setAdapter(adapter);
        setView();

    }


    /**
     * Uploads pending changes, then undoes the registration made in onResume. Unregistering a
     * receiver that is not registered throws, so these two calls must stay paired. Clearing
     * isGetRoot means a permission grant does not carry over to another screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        OtherUtil.sendToUp(context);
        context.unregisterReceiver(jPushReceiver);
        OtherUtil.stopPD();
        AppContext.isGetRoot = false;
    }

    @Override
    public void onResume() {
        LogAndToast.i("onResume onResume onResume");
        super.onResume();
        // Only the first five readiness flags are cleared here.
        for (int i = 0; i < 5; i++) {
            allGet[i] = false;
        }
        // The progress dialog opened here is closed by solve or solveInfo through
        // OtherUtil.stopPD, and again in onPause.
        OtherUtil.creatPD(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.UPDATA_DESK_STATE);
        context.registerReceiver(jPushReceiver, intentFilter);
        // A fresh load invalidates the old selection, because dish positions may change.
        tuiList.clear();
        // The count view is bound here rather than in setView. It has to exist before the first
        // callback writes the dish count into it.
        count = (TextView) findViewById(R.id.order_info_Count);
        // A host terminal requests the order details at once. Other terminals post
        // refreshDataRunable to make the same request one second later. onResume is also called
        // directly after pre-billing and price changes so that the screen reloads.
        if (mShared.isHost()) {
            lanHelper.getOrderDetails(this, orderCode);
        } else {
            handler.postDelayed(refreshDataRunable, 1000);
        }
    }

    /**
     * Binds every view and attaches the shared click listener, then hides buttons depending on the
     * configuration. It must run after setContentView, because findViewById returns null before
     * that.
     */
    private void setView() {
        used_time = (TextView) findViewById(R.id.used_time);
        pauseBtn = (Button) findViewById(R.id.pause_btn);
        resetBtn = (Button) findViewById(R.id.reset_btn);
        yujie = (Button) findViewById(R.id.info_yujie);
        jiesuan = (Button) findViewById(R.id.info_js);
        yjiesuan = (Button) findViewById(R.id.info_yjs);
        jiacai = (Button) findViewById(R.id.info_jia);
        tui = (Button) findViewById(R.id.info_tui);
        updateFoundingInfo = (Button) findViewById(R.id.info_update_user);
        changeDishPrice = (Button) findViewById(R.id.btn_present);
        giftDishes = (Button) findViewById(R.id.btn_gift);
        cui = (Button) findViewById(R.id.info_cui);
        dayin = (Button) findViewById(R.id.info_daying);
        printAgain = (Button) findViewById(R.id.order_info_print);
        orderCancel = (Button) findViewById(R.id.info_cancel);
        showTwoD = (Button) findViewById(R.id.info_twoD);
        back = (Button) findViewById(R.id.tit_back);
        guarantee = (Button) findViewById(R.id.order_info_guarantee);
        Button orderLogs = (Button) findViewById(R.id.order_logs);
        // A system version of 3 removes the rush-kitchen button whatever the host role.
        if (AppContext.systemVersion == 3) {
            cui.setVisibility(View.GONE);
        }

        guarantee.setOnClickListener(click);
        printAgain.setOnClickListener(click);
        yujie.setOnClickListener(click);
        back.setOnClickListener(click);
        showTwoD.setOnClickListener(click);
        orderCancel.setOnClickListener(click);
        dayin.setOnClickListener(click);
        updateFoundingInfo.setOnClickListener(click);
        changeDishPrice.setOnClickListener(click);
        cui.setOnClickListener(click);
        jiesuan.setOnClickListener(click);
        yjiesuan.setOnClickListener(click);
        jiacai.setOnClickListener(click);
        giftDishes.setOnClickListener(click);
        tui.setOnClickListener(click);
        orderLogs.setOnClickListener(click);
        pauseBtn.setOnClickListener(click);
        resetBtn.setOnClickListener(click);
        txtYufu = (TextView) findViewById(R.id.txt_yufu);
        snack_take_money = (TextView) findViewById(R.id.snack_take_money);
        clientName = (TextView) findViewById(R.id.order_info_client_name);
        clientPhone = (TextView) findViewById(R.id.order_info_client_phone);
        clientAdd = (TextView) findViewById(R.id.order_info_client_address);
        orderCodeTxt = (TextView) findViewById(R.id.order_info_getId);
        snackTake_ll = (LinearLayout) findViewById(R.id.snack_take_ll);
        desk = (TextView) findViewById(R.id.order_info_getdesk);
        textState = (TextView) findViewById(R.id.order_info_getstate);
        date = (TextView) findViewById(R.id.order_info_gettime);
        price = (TextView) findViewById(R.id.order_info_money);
        dayinShouyinDan = (Button) findViewById(R.id.order_info_dayin_shouyindan);
        dayinShouyinDan.setOnClickListener(click);
        fanJZ = (Button) findViewById(R.id.order_info_fan);
        orderRecord = (Button) findViewById(R.id.order_logs2);
        fanJZ.setOnClickListener(click);
        orderRecord.setOnClickListener(click);
        twoD = (Button) findViewById(R.id.info_twoD);
        mRlSix = (LinearLayout) findViewById(R.id.order_info_rl_six);
        orderTwoD = (ImageView) findViewById(R.id.order_twoD);
        orderTwoD.setOnClickListener(click);

        // The order code is known from the intent, so it is shown before any data arrives.
        orderCodeTxt.setText(orderCode);

        // Non-host terminals lose pre-checkout, member editing, price change, gift, reprint and
        // rush.
        if (!mShared.isHost()) {
            yjiesuan.setVisibility(View.GONE);
            updateFoundingInfo.setVisibility(View.GONE);
            changeDishPrice.setVisibility(View.GONE);
            giftDishes.setVisibility(View.GONE);
            printAgain.setVisibility(View.GONE);
            cui.setVisibility(View.GONE);
        }

    }

    /**
     * List callback from LanHelper. It stores the list, updates the count and redraws the grid. It
     * then continues to stopPD, initView and getDishs only when no readiness flag is still false.
     */
    @Override
    public void solve(List<?> list) {
        allGet[0] = true;
        // Unchecked cast; LanHelper is expected to deliver OrderDish elements for this callback.
        dishList = (List<OrderDish>) list;
        int c;
        if (dishList == null) {
            c = 0;
        } else {
            c = dishList.size();
        }
        adapter.notifyDataSetChanged();
        count.setText(c + "");
        for (boolean b : allGet) {
            if (!b) {
                return;
            }
        }
        OtherUtil.stopPD();
        initView();
        getDishs(false);
    }

    /**
     * Type 11 carries the full OrderDetails. Each part is stored in a field, and getDishs then
     * recomputes the dish total before initView renders the header. Any other type skips the
     * unpacking and re-renders from the fields already held. orderingInfo must therefore be set
     * before that can run.
     */
    @Override
    public void solveInfo(Object t, int type) {
        if (type == 11) {
            OrderDetails orderDetails = (OrderDetails) t;
            orderingInfo = orderDetails.getOrderingInfo();
            if (orderingInfo != null) {
                orderType = orderingInfo.getType();
                // Order type 3 marks a take-out order. This changes add-dish routing, hides the
                // move-table button and triggers the take-out fee calculation.
                if (orderType == 3) {
                    isTakeOut = true;
                }
            }
            orderMember = orderDetails.getOrderMember();
            if (orderMember != null) {
                memberId = orderMember.getMid();
            }
            checkOutInfo = orderDetails.getCheckOutInfo();
            advanceInfo = orderDetails.getAdvanceInfo();
            deliveries = orderDetails.getOrderDeliverie();
            dishList = orderDetails.getOrderDishs();
            int c;
            if (dishList == null) {
                c = 0;
            } else {
                c = dishList.size();
            }
            adapter.notifyDataSetChanged();
            count.setText(c + "");
            // Recomputing before initView means initView renders the price that getDishs has just
            // written into orderingInfo.
            getDishs(false);
        }
        OtherUtil.stopPD();
        initView();
    }


    /**
     * Fills the customer block, remarks, prices, the prepaid note and state-dependent buttons from
     * the stored fields. It also asks LanHelper for the desk name and the used time. It reads
     * orderingInfo without a null check, so it must only run after details have loaded.
     */
    private void initView() {
        txtYufu.setText("");
        // yufu keeps its previous value when advanceInfo is null. Only a positive amount is shown.
        if (advanceInfo != null) {
            yufu = advanceInfo.getMoney();
        }
        if (yufu > 0) {
            txtYufu.setText(",已预付：￥" + yufu);
        }
        // The remark is built up in steps. For example, remark "no ice" on a type-3 order with
        // client time 18:30 and a named courier gives the remark label, then the delivery-time
        // label with 18:30, then a new line with the courier's name. An empty remark starts from
        // "", so only the time and courier parts appear.
        String remark = orderingInfo.getRemark();
        if (!OtherUtil.isNullOrEmpty(remark)) {
            remark = "备注：" + remark;
        } else {
            remark = "";
        }
        if (orderingInfo.getType() == 3) {
            remark += " 送达时间：" + orderingInfo.getClientTime();
        }
        if (orderingInfo.getType() == 1) {
            remark += " 预定时间：" + orderingInfo.getClientTime();
        }
        if (deliveries != null) {
            if (!OtherUtil.isNullOrEmpty(deliveries.getManagerName()))
                remark += "\n配送员：" + deliveries.getManagerName();
        }

        String add = orderingInfo.getClientAdd();
        if (OtherUtil.isNullOrEmpty(add)) {
            add = "";
        }
        // A bound member supplies name, phone and address, except on take-out orders. Those always
        // use the client name, phone and address typed into the order itself.
        if (orderMember != null && orderingInfo.getType() != 3) {
            memberId = orderMember.getMid();
            clientName.setText(orderMember.getData3());
            clientPhone.setText(orderMember.getPhone());
            add = orderMember.getData4();
            if (OtherUtil.isNullOrEmpty(add)) {
                add = "";
            }
            clientAdd.setText(add + "\n" + remark);

        } else {
            clientName.setText(orderingInfo.getClientName());
            clientPhone.setText(orderingInfo.getClientPhone());
            // The order's own address gets a trailing line break only when it is non-empty. This
            // avoids a blank first line above the remark.
            if (OtherUtil.isNullOrEmpty(add)) {
                add = "";
            } else {
                add = add + "\n";
            }
            clientAdd.setText(add + remark);
        }
        if (orderMember != null) {
            memberId = orderMember.getMid();
        }
        snack_take_money.setText(orderingInfo.getData5());
        // Used time is the time since the order's start stamp plus the stored offset in data6. For
        // example, a start 600000 ms ago and data6 "120000" give 720000. A zero stamp adds
        // nothing, and an empty data6 counts as 0. A non-numeric data6 makes Long.parseLong throw.
        long timeMillis = orderingInfo.getTimeMillis();
        long timePast = 0;
        if (timeMillis != 0) {
            timePast = System.currentTimeMillis() - timeMillis;
        }
        String oldTime = orderingInfo.getData6();
        if (StringUtils.isEmpty(oldTime)) {
            oldTime = "0";
        }
        long time2 = Long.parseLong(oldTime);
        totalUsedTime = timePast + time2;
        price.setText(orderingInfo.getPrice() + "");
        date.setText(orderingInfo.getDate());
        // data5 holds the take-out fee as text, with null or empty read as 0. The fee row is made
        // visible only for a positive amount; nothing here hides it again.
        String tm = orderingInfo.getData5();
        if (tm == null || tm.equals("")) {
            tm = "0";
        }
        if (Double.parseDouble(tm) > 0) {
            snackTake_ll.setVisibility(View.VISIBLE);
        }

        // One callback serves both requests below, and type tells the replies apart. Type 11 is
        // the desk name, which is kept in deskName for the add-dish screen and the kitchen
        // tickets. Type 12 is a millisecond count as text, formatted for display.
        MVCCallBack callBack = new MVCCallBack() {

            @Override
            public void solve(List<?> list) {

            }

            @Override
            public void solveInfo(Object t, int type) {
                switch (type) {
                    case 11:
                        deskName = (String) t;
                        desk.setText(deskName);

                        break;
                    case 12:
                        String s = (String) t;
                        used_time.setText(TimeUtil.time2format(Long.parseLong(s)));
                        break;
                }
            }
        };
        lanHelper.getDeskName(callBack, orderCode);
        lanHelper.getOrderTime(callBack, orderCode);


        // state and orderType are refreshed from orderingInfo on every render, so getState and the
        // checkout branch always see the latest saved values.
        state = orderingInfo.getState();
        orderType = orderingInfo.getType();
        getState();
        // An order awaiting confirmation reuses the checkout button as a confirm button. The click
        // handler checks state 4 to take that path.
        if (state == 4) {
            jiesuan.setTextSize(18);
            jiesuan.setText("确认订单");
        }
        if (isTakeOut) {
            dayin.setVisibility(View.GONE);
        }

        // checkOutInfo.data6 is read as three comma-separated amounts: voucher, member balance
        // gift and member points gift. Each part is compared to the literal text "0.0". For
        // example, "5.0,0.0,20.0" appends the voucher 5.0 and the points 20.0. Any other number of
        // parts is ignored.
        if (checkOutInfo != null) {
            String mData6 = checkOutInfo.getData6();
            if (!OtherUtil.isNullOrEmpty(mData6)) {
                String[] s2 = mData6.split(",");
                if (s2.length == 3) {
                    if (!s2[0].equals("0.0")) {
                        txtYufu.setText(txtYufu.getText() + ",可用现金抵扣券：" + s2[0]);
                    }
                    if (!s2[1].equals("0.0")) {
                        txtYufu.setText(txtYufu.getText() + ",可赠送会员余额：" + s2[1]);
                    }
                    if (!s2[2].equals("0.0")) {
                        txtYufu.setText(txtYufu.getText() + ",可赠送会员积分：" + s2[2]);
                    }
                }
                // The hung amount from data3 is only appended for state 9, and only inside the
                // branch where data6 is non-empty.
                if (orderingInfo.getState() == 9) {
                    if (checkOutInfo.getData3() > 0){
                        txtYufu.setText(txtYufu.getText() + ",挂单金额：" + checkOutInfo.getData3());

                    }
                }
            }
        }
    }

    /**
     * Maps the order state to the state label and to the visibility of reverse checkout, print
     * receipt, order logs and the row of action buttons. A state not listed leaves every view as
     * it was.
     */
    private void getState() {


        switch (state) {
            case -2:
                fanJZ.setVisibility(View.GONE);
                dayinShouyinDan.setVisibility(View.GONE);
                mRlSix.setVisibility(View.GONE);
                textState.setText("已取消");
                break;

            case 0:
                fanJZ.setVisibility(View.GONE);
                dayinShouyinDan.setVisibility(View.GONE);
                orderRecord.setVisibility(View.GONE);
                mRlSix.setVisibility(View.VISIBLE);
                textState.setText("已下单");
                break;
            // Completed states 11 and 3 share the same layout, but only state 3 shows the
            // reverse-checkout button.
            case 11:
            case 3:
                if (state == 3)
                    fanJZ.setVisibility(View.VISIBLE);
                orderRecord.setVisibility(View.VISIBLE);
                dayinShouyinDan.setVisibility(View.VISIBLE);
                mRlSix.setVisibility(View.GONE);
                textState.setText("已完成");
                break;
            // Awaiting confirmation also hides the 2-D code button.
            case 4:
                fanJZ.setVisibility(View.GONE);
                dayinShouyinDan.setVisibility(View.GONE);
                mRlSix.setVisibility(View.VISIBLE);
                orderRecord.setVisibility(View.GONE);
                twoD.setVisibility(View.GONE);
                textState.setText("待确认");
                break;
            case 9:
                fanJZ.setVisibility(View.GONE);
                dayinShouyinDan.setVisibility(View.GONE);
                mRlSix.setVisibility(View.GONE);
                textState.setText("挂 单");
                break;

        }
    }


    /**
     * Recomputes the order total from every dish line and writes it to orderingInfo and the price
     * view. It also rebuilds mStates, so any selection is lost. Timed lines have their quantity
     * recalculated and saved, and the order is queued for upload when any exist, unless isTui is
     * true.
     */
    private void getDishs(boolean isTui) {
        // getEmpty runs first and may replace an empty dishList for desk -113, so the loop below
        // sees that list.
        getEmpty();
        if (dishList != null) {
            // mStates is refilled with one false per line, keeping it the same length as dishList
            // for the adapter and the click handlers.
            mStates.clear();
            tuiList.clear();
            serveMoney = 0;
            double p = 0;
            boolean isHas18 = false;
            for (int i = 0; i < dishList.size(); i++) {
                mStates.add(false);
                OrderDish info = dishList.get(i);
                // Quantities may use a comma as the decimal separator, so "1,5" is parsed as 1.5.
                // This local count hides the count TextView field inside the loop.
                Double count = Double.parseDouble(info.getNums().replace(",", "."));
                int dishId = info.getDishId();
                // Every line needs its catalogue entry here, to decide between timed and plain
                // pricing.
                DishInfo dishInfo = helper.getDishById(dishId);
                if (dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE) {

                    // Index 10 of the stored settings selects the billing mode for timed dishes.
                    // With 0, the quantity comes from TimeUtil.customRoundTime and the unit name
                    // is appended. Otherwise it comes from customRoundTime2, the unit text shows
                    // the formatted duration, and the price is first passed through Arith with
                    // 60.00.
                    int ms = mShared.getMs()[10];
                    long dishTime = orderUtil.getDishTime(info.getId());
                    LogAndToast.i("已用时：" + TimeUtil.customRoundTime2(dishTime, context) + "  :  " + TimeUtil.customRoundTime(dishTime, context));
                    isHas18 = true;
                    if (ms == 0) {
                        long serveCount = TimeUtil.customRoundTime(dishTime, context);
                        info.setNums(serveCount + "");
                        info.setFoodUnits(serveCount + dishInfo.getUnitCodename());
                        // Each rewritten timed line is marked not uploaded and saved at once, so
                        // other terminals get the new quantity on the next upload.
                        info.setUploadState(0);
                        helper.updateJiacai(info);
                        p = Arith.jia(p, Arith.cheng(info.getTimePrice(), serveCount));
                    } else {
                        long serveCount = TimeUtil.customRoundTime2(dishTime, context);
                        info.setNums(serveCount + "");
                        info.setFoodUnits(TimeUtil.time2format(dishTime));
                        info.setUploadState(0);
                        helper.updateJiacai(info);
                        p = Arith.jia(p, Arith.cheng(Arith.chu(info.getTimePrice(), 60.00, 2), serveCount));
                    }
                } else
                    p = Arith.jia(p, Arith.cheng(info.getTimePrice(), count));
            }

            adapter.notifyDataSetChanged();
            totalConsumption = p;
            orderingInfo.setPrice(p);
            // When timed dishes exist, data8 is set to 167, the order is marked not uploaded and
            // an upload is pushed immediately.
            if (isHas18 && !isTui) {
                orderingInfo.setUploadState(0);
                orderingInfo.setData8(167);
                helper.updataOrder(orderingInfo);
                OtherUtil.sendToUp(context);
            }

            // Take-out orders have their fee recalculated from the new total through
            // helper.getTakeMoney. The fee is saved and shown.
            if (orderingInfo.getType() == 3) {
                orderingInfo.setData5(helper.getTakeMoney(totalConsumption) + "");
                helper.updataOrder(orderingInfo);
                snack_take_money.setText(orderingInfo.getData5());
            }
            price.setText(totalConsumption + "");
            int c = dishList.size();

            count.setText(c + "");
        }
    }

    /**
     * Shows the empty-list image when there are no dish lines, and then zeroes the price and
     * count. For desk -113 it reloads the lines with getOrderDishsM, but the empty view and zeros
     * are still applied on this pass.
     */
    private void getEmpty() {
        ImageView emptyIV = (ImageView) findViewById(R.id.empty_iv);
        if (dishList == null || dishList.size() == 0) {
            if (orderingInfo.getDeskId() == -113) {
                dishList = helper.getOrderDishsM(orderCode);
            }
            emptyIV.setVisibility(View.VISIBLE);
            price.setText("0");
            count.setText("0");
        } else {
            emptyIV.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        OrderDish dInfo = adapter.getItem(position);
        DishInfo dishInfo = helper.getDishById(dInfo.getDishId());
        // set meal dishes show their chosen sub dishes
        if (dishInfo.getData7() == 1) {
            LogAndToast.i("查看套选详情");
            showSetMealDetails(view, dishInfo, dInfo);
        }
        return true;
    }


    /**
     * Created on the thread that builds the activity, which is the main thread, so posted
     * runnables can update views directly.
     */
    private Handler handler = new Handler();
    private OrderUtil orderUtil;
    private TextView txtYufu;

    /**
     * Reloads only the dish list with orderCode and memberId, without header data or a new total.
     * Each result rebuilds mStates to the new size and clears the selection so positions stay
     * aligned. The receiver posts it with a 10 ms delay and the 2-D code button with a 2 s delay.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            LogAndToast.i("runnable   run");
            lanHelper.getOrderDish(
                    new MVCCallBack() {
                        @Override
                        public void solve(List<?> list) {
                            LogAndToast.i("runnable   run2222");
                            dishList = (List<OrderDish>) list;
                            int c;
                            // A null reply leaves mStates and tuiList as they were, and the count
                            // shows 0.
                            if (dishList == null) {
                                c = 0;
                            } else {
                                c = dishList.size();
                                mStates.clear();
                                tuiList.clear();
                                for (OrderDish dish : dishList) {
                                    mStates.add(false);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            count.setText(c + "");
                        }

                        @Override
                        public void solveInfo(Object t, int type) {

                        }
                    }, orderCode, memberId);

        }
    };

    /**
     * Full detail reload used by non-host terminals. Results arrive in solveInfo.
     */
    Runnable refreshDataRunable = new Runnable() {
        @Override
        public void run() {
            lanHelper.getOrderDetails(OrderClient.this, orderCode);
        }
    };

    /**
     * Toggles the tapped line in tuiList, matching by OrderDish.equals, and flips its flag in
     * mStates to redraw the tick. tuiDish always holds the last tapped line, whether it was
     * selected or deselected.
     */
    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            OrderDish dInfo = adapter.getItem(position);
            if (tuiList.contains(dInfo)) {
                tuiList.remove(dInfo);
                adapter.setNoSelected(position);
            } else {
                tuiList.add(dInfo);
                adapter.setSelected(position);
            }
            tuiDish = dInfo;
        }
    };

    /**
     * Opens the single-dish discount dialog for the long-pressed line. It returns false, so the
     * press is not consumed.
     */
    AdapterView.OnItemLongClickListener longItemClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            OrderDish dInfo = adapter.getItem(position);
            setDishDisCount(dInfo);
            return false;
        }
    };

    /**
     * One handler for every button, dispatched on view id. Permission-gated actions run directly
     * when AppContext.root is 0 or a grant is pending in isGetRoot. Otherwise OtherUtil.getRoot
     * asks for verification and runs the action in success.
     */
    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The first press shows a generated code image built from the order code. It also
                // schedules the dish reload two seconds later so lines added from that code
                // appear. A second press hides the image.
                case R.id.info_twoD:
                    if (orderTwoD.getVisibility() == View.GONE) {
                        orderTwoD.setVisibility(View.VISIBLE);
                        Bitmap bitmap = OtherUtil
                                .Create2DCode("" + "http://www.ordering.example/barcode?orderId="
                                        + orderingInfo.getOrderCode() + "&type=5" + "" + "&orderType=3");
                        orderTwoD.setImageBitmap(bitmap);
                        handler.postDelayed(runnable, 2000);
                    } else {
                        orderTwoD.setVisibility(View.GONE);
                    }
                    break;
                case R.id.order_twoD:
                    orderTwoD.setVisibility(View.GONE);
                    break;
                // Flips isPause, calls the matching OrderUtil pause or start method on the order,
                // relabels the button and saves orderingInfo.
                case R.id.pause_btn:
                    if (isPause) {
                        isPause = false;
                        orderUtil.setOrderPause(orderCode);
                        pauseBtn.setText("开始");
                    } else {
                        isPause = true;
                        orderUtil.setOrderStart(orderCode);
                        pauseBtn.setText("暂停");
                    }
                    helper.updataOrder(orderingInfo);
                    break;
                // Zeroes the elapsed time, recomputes the total, shows a zero duration and then
                // restarts the order's timer through OrderUtil, in that order.
                case R.id.reset_btn:
                    totalUsedTime = 0;
                    getDishs(false);
                    used_time.setText(TimeUtil.time2format(0));
                    orderUtil.setOrderReStart(orderCode);
                    break;
                case R.id.order_info_dayin_shouyindan:
                    PrinterKit printerKit3 = new PrinterKit(context,
                            orderingInfo.getOrderCode(), 3, false);
                    printerKit3.chongda();
                    break;
                // For state 4 the button confirms the order. It sets state 0, marks it not
                // uploaded with data8 4 and saves it. An immediate upload happens only when the
                // upload interval setting is 0. Desk -114 then goes straight to checkout, while
                // other desks print all kitchen tickets. The screen closes without reaching the
                // normal checkout below.
                case R.id.info_js:
                    if (state == 4) {
                        orderingInfo.setState(0);
                        orderingInfo.setUploadState(0);
                        orderingInfo.setManagerId(managerId);
                        orderingInfo.setData8(4);
                        helper.updataOrder(orderingInfo);
                        LogAndToast.tt(context, "下单成功!");
                        if (mShared.getUpTime() == 0) {
                            OtherUtil.sendToUp(context);
                        }
                        if (orderingInfo.getDeskId() == -114) {
                            Intent intent = new Intent(context, CheckOutActivity.class);
                            intent.putExtra("orderCode", orderCode);
                            startActivity(intent);
                        } else {
                            PrinterKit kit = new PrinterKit(context,
                                    orderingInfo.getOrderCode(), 12, isTakeOut);
                            kit.allPrint();
                        }
                        finish();
                        return;
                    }
                    LogAndToast.i((dishList == null ? 0 : dishList.size()) + " size()");
                    // Checkout is refused silently when there are no dish lines.
                    if (dishList == null || dishList.size() == 0) {
                        return;
                    }

                    OtherUtil.creatPD(context);
                    Intent intent2 = new Intent(context, CheckOutActivity.class);
                    intent2.putExtra("orderCode", orderingInfo.getOrderCode());
                    startActivity(intent2);


                    break;
                // Pre-checkout pushes pending changes first, then opens the checkout screen with
                // upfront set to true. An empty dish list does nothing.
                case R.id.info_yjs:
                    if (dishList == null || dishList.size() == 0) {
                        return;
                    }
                    OtherUtil.sendToUp(context);
                    Intent intent = new Intent(context, CheckOutActivity.class);
                    intent.putExtra("orderCode", orderingInfo.getOrderCode());
                    intent.putExtra("upfront", true);
                    startActivity(intent);
                    break;
                case R.id.info_jia:
                    // Clears the readiness flags so that the next reload goes through the full
                    // readiness check again.
                    for (int i = 0; i < 5; i++) {
                        allGet[i] = false;
                    }
                    // Cancelled (-2) and completed (3) orders cannot take more dishes. Take-out
                    // orders go to OrderTakeOutActivity and all others to OrderAddClient. deskName
                    // comes from the desk-name callback in initView and may still be null if that
                    // reply has not arrived yet.
                    if (-2 == orderingInfo.getState() || 3 == orderingInfo.getState()) {
                        break;
                    }

                    Intent intent1 = null;

                    if (orderType == 3) {
                        intent1 = new Intent(context, OrderTakeOutActivity.class);
                        intent1.putExtra("isAddDish", true);
                    } else {
                        intent1 = new Intent(context, OrderAddClient.class);
                    }
                    intent1.putExtra("isAddDish", true);
                    intent1.putExtra("deskId", orderingInfo.getDeskId());
                    intent1.putExtra("orderCode", orderingInfo.getOrderCode());
                    intent1.putExtra("deskName", deskName);
                    startActivity(intent1);
                    break;
                case R.id.info_tui:


                    // Returning dishes needs a selection. Both the direct path and the verified
                    // path clear isGetRoot, so each grant covers one action. The selected list is
                    // passed to ReturnDishClient.
                    if (tuiList.size() == 0) {
                        LogAndToast.tt(context, "请选择菜品进行退菜！");
                        break;
                    } else {
                        if (AppContext.isGetRoot || AppContext.root == 0) {
                            AppContext.isGetRoot = false;
                            Intent intent_ = new Intent(context, ReturnDishClient.class);
                            intent_.putExtra("dishList", (Serializable) tuiList);
                            startActivity(intent_);
                        } else {
                            OtherUtil.getRoot(context, new OtherUtil.PowerVerifyListener() {
                                @Override
                                public void success() {
                                    AppContext.isGetRoot = false;
                                    Intent intent_ = new Intent(context, ReturnDishClient.class);
                                    intent_.putExtra("dishList", (Serializable) tuiList);
                                    startActivity(intent_);
                                }

                                @Override
                                public void fail() {

                                }
                            });
                        }
                    }
                    break;
                // Moves the selected dishes to another table by opening ReturnDishClient with
                // dish_move set and the order code. tuiList is cleared after startActivity, but
                // the grid ticks in mStates are left set.
                case R.id.info_daying:
                    if (tuiList.size() == 0) {
                        LogAndToast.tt(context, "请选择菜品进行转台！");
                        break;
                    }
                    Intent DY = new Intent(context, ReturnDishClient.class);
                    DY.putExtra("dishList", (Serializable) tuiList);
                    DY.putExtra("dish_move", true);
                    DY.putExtra("orderCode", orderingInfo.getOrderCode());
                    startActivity(DY);
                    tuiList.clear();
                    break;
                case R.id.order_logs:
                case R.id.order_logs2:
                    Intent intent3 = new Intent(context, OrderLogsActivity.class);
                    intent3.putExtra("orderCode", orderCode);
                    startActivity(intent3);
                    break;
                // Requests a pre-bill through LanHelper.getBill with fixed arguments, then calls
                // onResume to reload the whole screen.
                case R.id.info_yujie:
                    lanHelper.getBill(orderCode, "-1", 35, "", "", false, -2);
                    onResume();
                    break;
                // Opens TableDishes in update mode for this order, passing the current member,
                // which may be null.
                case R.id.info_update_user:
                    Intent intent3_ = new Intent(context, TableDishes.class);
                    intent3_.putExtra("order_code", orderingInfo.getOrderCode());
                    intent3_.putExtra("is_update", true);
                    intent3_.putExtra("order_member", orderMember);
                    startActivity(intent3_);
                    break;
                // A price change is allowed for exactly one selected line, and not for a line
                // priced 0, since that is how gifted lines appear. The permission toast shows
                // whenever verification is requested, whatever the outcome.
                case R.id.btn_present:
                    if (tuiList.size() > 0) {
                        if (tuiList.size() > 1) {
                            LogAndToast.tt(context, "一次只能对一个菜品进行调价");
                        } else {
                            for (OrderDish dish : tuiList) {
                                if (dish.getTimePrice() == 0) {
                                    LogAndToast.tt(context, "所选菜品中包含赠送菜品，不能调价");
                                    return;
                                }
                            }
                            if (AppContext.root == 0 || AppContext.isGetRoot) {
                                AppContext.isGetRoot = false;
                                showUpdatepriceDialog(tuiList.get(0));
                            } else {
                                OtherUtil.getRoot(context, new OtherUtil.PowerVerifyListener() {
                                    @Override
                                    public void success() {
                                        AppContext.isGetRoot = false;
                                        showUpdatepriceDialog(tuiList.get(0));
                                    }

                                    @Override
                                    public void fail() {

                                    }
                                });
                                LogAndToast.tt(context, "赠送需要店长权限");
                            }
                        }
                    } else {
                        LogAndToast.tt(context, "请选择菜品进行调价");
                    }
                    break;
                // Clears any pending grant first, so only root 0 skips verification here. A
                // selection containing a line priced 0 is rejected as a whole.
                case R.id.btn_gift:
                    AppContext.isGetRoot = false;
                    if (tuiList.size() == 0) {
                        LogAndToast.tt(context, "请选择菜品进行赠送!");
                    } else {
                        for (OrderDish rDish : tuiList) {
                            if (rDish.getTimePrice() == 0) {
                                LogAndToast.tt(context, "所选菜品中包含赠送菜品，请重新选择");
                                return;
                            }
                        }
                        if (AppContext.root == 0 || AppContext.isGetRoot) {
                            Intent giftIntent = new Intent(context, ReturnDishClient.class);
                            giftIntent.putExtra("dishList", (Serializable) tuiList);
                            giftIntent.putExtra("is_gift", true);
                            startActivity(giftIntent);
                        } else {
                            OtherUtil.getRoot(context, new OtherUtil.PowerVerifyListener() {
                                @Override
                                public void success() {
                                    AppContext.isGetRoot = false;
                                    Intent intent3_ = new Intent(context, ReturnDishClient.class);
                                    intent3_.putExtra("dishList", (Serializable) tuiList);
                                    intent3_.putExtra("is_gift", true);
                                    startActivity(intent3_);
                                }

                                @Override
                                public void fail() {

                                }
                            });
                            LogAndToast.tt(context, "赠送需要店长权限");
                        }
                    }
                    break;
                case R.id.info_cui:
                    if (tuiList.size() < 1) {
                        LogAndToast.tt(context, "请选择菜品进行催菜");
                        break;
                    }
                    cuicai();
                    break;
                // Cancelling goes through the same permission gate before cancelOrder decides
                // between refund handling and a plain confirmation.
                case R.id.info_cancel:
                    if (AppContext.root == 0 || AppContext.isGetRoot) {
                        AppContext.isGetRoot = false;
                        cancelOrder();
                    } else {
                        OtherUtil.getRoot(context, new OtherUtil.PowerVerifyListener() {
                            @Override
                            public void success() {
                                AppContext.isGetRoot = false;
                                cancelOrder();
                            }

                            @Override
                            public void fail() {

                            }
                        });
                    }
                    break;
                case R.id.order_info_print:
                    PrinterKit printerKit = new PrinterKit(context,
                            orderingInfo.getOrderCode(), 12, isTakeOut);
                    printerKit.printAge();
                    break;
                // Hanging the bill is refused when the prepaid amount already covers the order
                // price. Without a member the first press only binds one through searchCustomer,
                // and a second press is needed to hang.
                case R.id.order_info_guarantee:
                    if (yufu >= orderingInfo.getPrice()) {
                        LogAndToast.tt(context, "预付金额可以完结此单，无需挂单！");
                        break;
                    }
                    if (orderMember == null) {
                        searchCustomer();
                    } else {
                        extend();
                    }
                    break;
                // Reverse checkout sends the order code and managerId to LanHelper.fanCk, then
                // closes the screen.
                case R.id.order_info_fan:
                    if (AppContext.root == 0 || AppContext.isGetRoot) {
                        AppContext.isGetRoot = false;
                        lanHelper.fanCk(orderCode, managerId);
                        finish();
                    } else {
                        OtherUtil.getRoot(context, new OtherUtil.PowerVerifyListener() {
                            @Override
                            public void success() {
                                AppContext.isGetRoot = false;
                                lanHelper.fanCk(orderCode, managerId);
                                finish();
                            }

                            @Override
                            public void fail() {

                            }
                        });
                    }
                    break;
                case R.id.tit_back:
                    finish();
                    break;
            }
        }
    };

    /**
     * Confirms and hangs the unpaid rest of the bill on the bound member. It requires orderMember
     * to be non-null. The order moves to state 9 with data8 9 and takes the member's name and
     * phone, with its id in data7. An ExtendInfo records the amount still owed. For example, price
     * 120 with 20 prepaid records 100. initView then re-renders with the hung amount.
     */
    private void extend() {
        new AlertDialog.Builder(this)
                .setTitle("没有会员信息，请先绑定会员")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage("确定将该单挂到会员：" + orderMember.getData3())
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        orderingInfo.setState(9);
                        orderingInfo.setUploadState(0);
                        orderingInfo.setManagerId(managerId);
                        orderingInfo.setData8(9);
                        orderingInfo.setClientName(orderMember.getData3());
                        orderingInfo.setUploadState(0);
                        orderingInfo.setClientPhone(orderMember.getPhone());
                        orderingInfo.setData7(orderMember.getMid());
                        helper.updataOrder(orderingInfo);
                        ExtendInfo extendInfo = new ExtendInfo();
                        extendInfo.setOrderCode(orderCode);
                        extendInfo.setMid(orderMember.getMid());
                        extendInfo.setPrice(orderingInfo.getPrice()-yufu);
                        extendInfo.setTimeMillis(System.currentTimeMillis());
                        extendInfo.setTel(orderMember.getPhone());
                        helper.saveExtend(extendInfo);
                        initView();
                    }
                }).show();
    }

    /**
     * Looks up a customer by the typed phone number or card number and copies their id, phone,
     * name and address into orderMember. orderMember is created if missing. The result is saved
     * and the header re-rendered; the order itself is not changed here.
     */
    private void searchCustomer() {
        final EditText editText = new EditText(this);
        editText.setHint("手机号码|会员卡号");
        new AlertDialog.Builder(this)
                .setTitle("没有会员信息，请先绑定会员")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(editText)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String p = editText.getText().toString();
                        CustomerInfo tempInfo = dbHelper.getCustomerListByKey(p, true);
                        if (orderMember == null) {
                            orderMember = new OrderMember();
                        }
                        orderMember.setMid(tempInfo.getMid());
                        orderMember.setOrderCode(orderingInfo.getOrderCode());
                        orderMember.setPhone(tempInfo.getTel());
                        orderMember.setData3(tempInfo.getUserName());
                        orderMember.setData4(tempInfo.getAddress());
                        orderMember.setPhone(tempInfo.getTel());
                        helper.saveOrderMember(orderMember);
                        initView();
                    }
                }).show();
    }


    /**
     * Discounts one line. An input below 1 is combined with the current price through Arith. Any
     * other input becomes the new price directly, so entering 1 sets the price to 1. Before
     * changing anything the current price is copied to data6, which DishAdapter uses as the
     * original for its discount label. The line's isDiscount becomes 6.
     */
    private void setDishDisCount(final OrderDish dInfo) {
        final EditText disText = new EditText(context);
        disText.setTextSize(20);
        disText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        disText.setTextColor(getResources().getColor(R.color.white));
        disText.setBackgroundResource(R.drawable.input_base);
        disText.setHint("请输入折扣或折后价格");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("单品打折");
        builder.setMessage("注：小于1为折扣值，大于1为折后价格");
        builder.setView(disText);
        builder.setPositiveButton("确 定", new DialogInterface.OnClickListener() {// 确定
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String dis = disText.getText().toString();
                if (OtherUtil.isNullOrEmpty(dis)) {
                    LogAndToast.tt(context, "请输入折后价格");
                } else {
                    double newP;
                    double disP = Double.parseDouble(dis);
                    dInfo.setData6(dInfo.getTimePrice() + "");
                    // When bit 0 of isDiscount is set, the order's discount price is first derived
                    // through Arith from the order price and this line's current price, then
                    // saved.
                    if ((dInfo.getIsDiscount() & 1) == 1) {
                        double disPrice = orderingInfo.getPrice();
                        disPrice = Arith.jian(disPrice, dInfo.getTimePrice());
                        orderingInfo.setDiscountPrice(disPrice);
                        helper.updataOrder(orderingInfo);
                    }
                    dInfo.setIsDiscount(6);
                    if (disP < 1)
                    {
                        newP = Arith.cheng(dInfo.getTimePrice(), disP);
                    }
                    else newP = disP;
                    dInfo.setTimePrice(newP);
                    helper.updateOrderDish(dInfo, orderingInfo.getOrderCode());
                    initView();
                    getDishs(false);
                }
            }
        });
        // Restores the catalogue price. It uses the dish's time price when the dish has both a
        // start and a stop date and TimeUtil.isInTime accepts the window, and the regular price
        // otherwise. data6 is always set to the catalogue time price and isDiscount to the
        // catalogue value. The total is then recomputed.
        builder.setNegativeButton("恢复原价", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DishInfo dishInfo = helper.getDishById(dInfo.getDishId());
                if (dishInfo.getStartDate() != 0L && dishInfo.getStopDate() != 0L){
                    if (TimeUtil.isInTime(dishInfo.getStartDate(), dishInfo.getStopDate(), dishInfo.getStartTime(), dishInfo.getStopTime())) {
                        dInfo.setTimePrice(Double.parseDouble(dishInfo.getTimePrice()));
                        dInfo.setData6(dishInfo.getTimePrice());
                    } else {
                        dInfo.setTimePrice(Double.parseDouble(dishInfo.getPrice()));
                        dInfo.setData6(dishInfo.getTimePrice());
                    }
                }else {
                    dInfo.setTimePrice(Double.parseDouble(dishInfo.getPrice()));
                    dInfo.setData6(dishInfo.getTimePrice());
                }
                dInfo.setIsDiscount(dishInfo.getIsDiscount());
                helper.updateOrderDish(dInfo, orderingInfo.getOrderCode());
                getDishs(false);
            }
        });
        builder.setNeutralButton("取 消", null);
        builder.show();
    }

    /**
     * Moves part of a line to another table. The count picker starts at the first selected line's
     * quantity and can only go down to 1. On confirm, the matching lines with the same dish and
     * tastes are taken in order until the count is used up, and a line larger than the remainder
     * is trimmed. For example, count 5 over lines of 3 and 4 takes the 3, trims the 4 to 2, and
     * then stops.
     */
    private void dishZT(final List<OrderDish> tuiList) {

        // Quantities are parsed as whole numbers here, so a fractional quantity such as "1.5"
        // makes Integer.parseInt throw.
        final int zcCount = Integer.parseInt(tuiList.get(0).getNums());
        final View view = LayoutInflater.from(context).inflate(R.layout.zhuancai_dialog, null);
        Button jia = (Button) view.findViewById(R.id.zc_jia);
        Button jian = (Button) view.findViewById(R.id.zc_jian);
        final TextView count = (TextView) view.findViewById(R.id.zc_count);
        count.setText(zcCount + "");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("转 台");
        builder.setView(view);
        builder.setNegativeButton("取 消", null);
        builder.setNeutralButton("确 定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                DishInfo dishInfo = helper.getDishById(tuiList.get(0).getDishId());
                List<OrderDish> tDishs = helper.getOrderDishList(orderCode, tuiList.get(0).getDishId(), tuiList.get(0).getTastes());
                int tCount = Integer.parseInt(count.getText().toString());
                List<OrderDish> chuanList = new ArrayList<>();
                for (int i = 0; i < tDishs.size(); i++) {
                    int iCount = Integer.parseInt(tDishs.get(i).getNums());
                    if (tCount <= 0) {
                        break;
                    }
                    if (tCount < iCount) {
                        tDishs.get(i).setNums(tCount + "");
                        tDishs.get(i).setFoodUnits(tCount + dishInfo.getUnitCodename());
                        chuanList.add(tDishs.get(i));
                        tCount = tCount - iCount;
                    } else {
                        chuanList.add(tDishs.get(i));
                        tCount = tCount - iCount;
                    }

                }
                // The first selected line is rewritten to the chosen count before being passed to
                // OrderDeskClient with the move flags, the order code and the desk id.
                tuiList.get(0).setNums(count.getText() + "");
                tuiList.get(0).setFoodUnits(count.getText() + dishInfo.getUnitCodename());
                Intent intent = new Intent(context, OrderDeskClient.class);
                intent.putExtra("dish_zhuan", true);
                intent.putExtra("dishList", (Serializable) tuiList);
                intent.putExtra("zhuan", true);
                intent.putExtra("orderCode", orderingInfo.getOrderCode());
                intent.putExtra("deskId", orderingInfo.getDeskId());
                startActivity(intent);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        View.OnClickListener ztClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus stops at 1 and plus stops at the starting quantity. With a starting
                // quantity of 3, the picker only ever shows 1, 2 or 3.
                int jc = Integer.parseInt(count.getText().toString());
                switch (v.getId()) {
                    case R.id.zc_jian:
                        if (jc > 1) {
                            jc--;
                        }
                        count.setText(jc + "");
                        break;
                    case R.id.zc_jia:
                        if (jc < zcCount) {
                            jc++;
                        }
                        count.setText(jc + "");
                        break;
                }
            }
        };
        jia.setOnClickListener(ztClick);
        jian.setOnClickListener(ztClick);
    }

    /**
     * Registered in onResume for the desk-state broadcast action. Each broadcast posts the dish
     * reload after 10 ms, so several broadcasts cause several reloads.
     */
    private class JPushReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context mContext, Intent intent) {
            LogAndToast.i("JPushReceiver:更新菜品");
            handler.postDelayed(runnable, 10);
        }
    }

    /**
     * Reads dishList and mStates from the activity directly. Whatever replaces dishList must call
     * notifyDataSetChanged before the next layout pass.
     */
    private class DishAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (dishList == null || dishList.size() == 0) {
                return 0;
            } else {
                return dishList.size();
            }
        }

        @Override
        public OrderDish getItem(int position) {
            LogAndToast.i("position positionv " + position);
            return dishList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Fills each row with the dish name, tastes, quantity text and price label. It marks lines
         * with dishStat -3 as awaiting confirmation and shows the tick from mStates. A start or
         * pause button appears only for timed dishes that have a timer record.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.fg_order_dish_item, null);
                vh.name = (TextView) convertView.findViewById(R.id.dish_item_name);
                vh.kw = (TextView) convertView.findViewById(R.id.dish_item_kw);
                vh.count = (TextView) convertView.findViewById(R.id.dish_item_count);
                vh.price = (TextView) convertView.findViewById(R.id.dish_item_price);
                vh.imgSelected = (ImageView) convertView.findViewById(R.id.taking_selected);
                vh.startAndPause = (Button) convertView.findViewById(R.id.dish_item_start);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            final OrderDish dish = dishList.get(position);
            int dishId = dish.getDishId();
            final DishInfo orderDish = helper.getDishById(dishId);
            // data6 holds the price before a manual discount. When it is empty, the current price
            // stands in, for a line that was never discounted.
            String yj = dish.getData6();
            if (OtherUtil.isNullOrEmpty(yj)) {
                yj = dish.getTimePrice() + "";
            }
            // zk is derived through Arith from the current and original prices and then multiplied
            // by 10. A whole value such as 8.0 is shown as "8"; anything else is rounded to two
            // places. A result of "10" or "0" shows no discount tag, and within that case a price
            // of 0 is labelled as gifted.
            double zk = Arith.chu(dish.getTimePrice(), Double.parseDouble(yj), 2) * 10;
            String s = Arith.round(zk, 2) + "";
            if (zk % 1 == 0) {
                s = (long) zk + "";
            }
            vh.count.setText((dish.getFoodUnits()));
            if (!StringUtils.isEmpty(dish.getTastes())) {
                vh.kw.setText(dish.getTastes());
            } else vh.kw.setText("");
            vh.name.setText(orderDish.getName());
            if (s.equals("10") || s.equals("0")) {
                if (dish.getTimePrice() == 0) {
                    vh.price.setText("(赠送)");
                } else {
                    vh.price.setText(dish.getTimePrice() + "/" + orderDish.getUnitCodename());
                }

            } else {
                vh.price.setText(dish.getTimePrice() + "/" + orderDish.getUnitCodename() + "  (" + s + "折)");
            }
            if (dish.getDishStat() == -3) {
                vh.name.setText(vh.name.getText() + "\n(待确认)");
            }
            Boolean isSelected = false;
            // mStates can be empty when the grid draws before the first rebuild, so the guard
            // avoids reading an empty list.
            if (mStates.size() > 0) {
                isSelected = mStates.get(position);
            }
            if (isSelected != null && isSelected == true) {
                vh.imgSelected.setVisibility(View.VISIBLE);
            } else {
                vh.imgSelected.setVisibility(View.INVISIBLE);
            }
            if (orderDish.getUnitCode() == AppContext.TIME_UNIT_CODE) {
                DishTimer dishTimer = helper.getDishTimer(dish.getId());
                if (dishTimer != null) {
                    boolean isStart = dishTimer.getStart() != 0;
                    if (isStart) {
                        vh.startAndPause.setText("暂 停");
                    } else {
                        vh.startAndPause.setText("开 始");
                    }
                    vh.startAndPause.setVisibility(View.VISIBLE);
                    // The timer state is captured when the row is bound. The click uses that
                    // value, then redraws so the next bind reads the new timer state.
                    final boolean finalIsStart = isStart;
                    vh.startAndPause.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (finalIsStart) {
                                orderUtil.setDishPause(dish.getId());
                            } else {
                                orderUtil.setDishStart(dish.getId());
                            }
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    vh.startAndPause.setVisibility(View.INVISIBLE);
                }

            } else {
                vh.startAndPause.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * Both selection methods assume mStates already has an entry at position s; otherwise set
         * throws IndexOutOfBoundsException.
         */
        public void setSelected(int s) {
            mStates.set(s, true);
            notifyDataSetChanged();
        }

        public void setNoSelected(int s) {
            mStates.set(s, false);
            notifyDataSetChanged();
        }

        private class ViewHolder {
            TextView name;
            TextView count;
            TextView price;
            TextView kw;
            ImageView imgSelected;
            Button startAndPause;
        }
    }

    /**
     * Sends a rush ticket to each kitchen involved in the selection. First it collects kitchen
     * ids. A plain dish adds its own kitchen. A set meal adds the kitchens of its chosen
     * sub-dishes, looked up by dish id and the line's data1 parsed as a long, and those sub-dishes
     * are attached to the line. For example, two plain dishes in kitchen 2 and a set meal with
     * sub-dishes in kitchens 2 and 5 give kitchens [2, 5] and two tickets.
     */
    private void cuicai() {
        List<Integer> kidList = new ArrayList<>();
        int i;
        for (i = 0; i < tuiList.size(); i++) {
            DishInfo dishInfo = helper.getDishById(tuiList.get(i).getDishId());
            final int kitid = dishInfo.getKitId();
            // A set-meal line's own kitchen is never added here; only its sub-dishes count.
            if (dishInfo.getData7() != 1 && !kidList.contains(kitid)) {
                kidList.add(kitid);
            }
            List<SetMealGroupDishCoosed> coosedList = helper.getSetMealGroupChooseDishes(tuiList.get(i).getDishId(), Long.parseLong(tuiList.get(i).getData1()));
            if (coosedList != null) {
                List<OrderDish> setMealsDishesss = new ArrayList<>();
                for (SetMealGroupDishCoosed smgdc : coosedList) {
                    LogAndToast.i("套餐 菜品 id  ---" + (int) smgdc.getSubDishId());
                    DishInfo dishInfo_c = helper.getDishById((int)smgdc.getSubDishId());
                    int kit_id = dishInfo_c.getKitId();
                    if (!kidList.contains(kit_id)) {
                        kidList.add(kit_id);
                    }
                    OrderDish mealDish = new OrderDish();
                    mealDish.setDishId((int) smgdc.getSubDishId());
                    mealDish.setOrderCode(smgdc.getOrderCode());
                    mealDish.setIsDiscount(dishInfo_c.getIsDiscount());
                    mealDish.setNums(smgdc.getDishNum() + "");
                    mealDish.setFoodUnits(smgdc.getDishNum() + dishInfo_c.getUnitCodename());
                    mealDish.setIsInSetMeal(true);
                    mealDish.setTastes(smgdc.getDishTaste());
                    mealDish.setData1(String.valueOf(smgdc.getDishTag()));
                    setMealsDishesss.add(mealDish);
                }
                tuiList.get(i).setSetMealDishes(setMealsDishesss);
            }
        }


        // One text buffer per kitchen, each starting with the desk name and the current date and
        // time.
        final StringBuffer[] cui = new StringBuffer[kidList.size()];
        for (int k = 0; k < kidList.size(); k++) {
            final int kitId = kidList.get(k);


            KitPrintInfo kitPrintInfoDish = helper.getkit(kitId);

            cui[k] = new StringBuffer();
            cui[k].append("桌号：" + deskName);
            cui[k].append("\r\n" + OtherUtil.getYMDHM() + "\n");

            String jsonStr = "[";
            JSONArray array = new JSONArray();
            for (int c = 0; c < tuiList.size(); c++) {
                OrderDish dish = tuiList.get(c);
                DishInfo dishInfo = helper.getDishById(dish.getDishId());
                // A set meal prints its name once, before the first matching sub-dish. Only
                // sub-dishes in this kitchen with bit 2 of isDiscount set are printed, each
                // prefixed by "->" and followed by its tastes.
                if (dishInfo.getData7() == 1) {
                    boolean printSetMealTitleOnly = false;
                    for (OrderDish setMealDish : dish.getSetMealDishes()) {
                        DishInfo setMealDishInfo = helper.getDishById(setMealDish.getDishId());
                        if (kitPrintInfoDish.getKid() != setMealDishInfo.getKitId() || (setMealDishInfo.getIsDiscount() & 2) != 2) {
                            continue;
                        }
                        if (!printSetMealTitleOnly) {
                            cui[k].append(dishInfo.getName() + "\n");
                            printSetMealTitleOnly = true;
                        }
                        new StringBuilder();
                        cui[k].append("->" + setMealDishInfo.getName() + "\n");
                        if (!OtherUtil.isNullOrEmpty(setMealDish.getTastes())) {
                            if (setMealDish.getTastes().equals("")) {
                                cui[k].append("\r\n");
                            } else {
                                cui[k].append(setMealDish.getTastes() + "\r\n");
                            }
                        }
                    }

                } else {
                    int kid = dishInfo.getKitId();
                    if (kid != kitId) {
                        continue;
                    }
                    // Each plain dish in this kitchen adds a JSON object with code 4, the kitchen
                    // id, the dish id, the line's data1 as timeMillis and the order code. This
                    // array goes to the printer along with the text.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("code", 4);
                        object.put("kid", kid + "");
                        object.put("dishId", dishInfo.getDishId());
                        object.put("timeMillis", tuiList.get(c).getData1());
                        object.put("orderCode", orderCode);
                        array.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!jsonStr.equals("[")) {
                        jsonStr += ",";
                    }
                    jsonStr += "{";
                    jsonStr += "timeMillis:" + System.currentTimeMillis();
                    jsonStr += ",id:" + dishInfo.getId();
                    jsonStr += ",dishId:" + dishInfo.getDishId();
                    jsonStr += ",dishName:" + dishInfo.getName();
                    jsonStr += "}";
                    if (kid == kitId) {
                        cui[k].append("\r\n" + dishInfo.getName());
                        if (tuiList.get(c).getTastes().equals("")) {
                            cui[k].append("\r\n");
                        } else {
                            cui[k].append("\r\n" + tuiList.get(c).getTastes());
                        }
                    }
                }
            }
            jsonStr += "]";
            // The kitchen id is passed as text, with no order code and type -1, to PrinterKit.cui.
            new PrinterKit(context, null, -1, false).cui(cui[k], kitId + "", array + "");
        }

        // After sending, the selection is cleared and every tick reset so the grid matches
        // tuiList.
        tuiList.clear();
        for (i = 0; i < mStates.size(); i++) {
            mStates.set(i, false);

        }
        adapter.notifyDataSetChanged();
        LogAndToast.tt(context, "已发送催菜信息！");
    }

    /**
     * Prepaid amount. initView and cancelOrder set it from advanceInfo, and hanging a bill
     * subtracts it from the order price.
     */
    private double yufu = 0;

    /**
     * Orders with a positive prepaid amount go to CancelOrderActivity. Otherwise a confirmation
     * dialog cancels the order with op 102.
     */
    private void cancelOrder() {
        String msg = "确定取消该订单吗？";

        if (advanceInfo != null) {
            yufu = advanceInfo.getMoney();
            advanceInfo.getCash();
            advanceInfo.getCard();
        }
        if (yufu > 0) {
            Intent intent = new Intent(context, CancelOrderActivity.class);
            intent.putExtra("orderCode", orderCode);
            startActivity(intent);
        } else {
            int state = 102;
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle("取消订单");
            dialog.setMessage(msg);
            dialog.setNegativeButton("取消", null);
            if (state == 1) {
                dialog.setPositiveButton("退现金", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        canel(100);
                    }
                });
                dialog.setNeutralButton("存入余额", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        canel(101);
                    }
                });
            } else {
                final int finalState = state;
                dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        canel(finalState);
                    }
                });
            }
            dialog.create();
            dialog.show();
        }
    }

    /**
     * Cancels through LanHelper with the given op and the global manager id, not managerId. The
     * screen closes only when the callback reports type 99.
     */
    private void canel(int op) {
        MVCCallBack callBack = new MVCCallBack() {
            @Override
            public void solve(List<?> list) {

            }

            @Override
            public void solveInfo(Object t, int type) {
                if (type == 99) {
                    finish();
                }
            }
        };

        lanHelper.cancelOrder(callBack, orderCode, op, AppContext.MANAGER_ID, 0);
    }

    /**
     * The set-meal popup and its views are created once, on the first long press, and then reused.
     */
    private PopupWindow window;

    private TextView setMealName;
    private PinnedSectionListView setMealListView;
    private SimpleAdapter simpleAdapter;

    /**
     * Each call reloads the adapter for the pressed line before showing the popup. The popup is
     * shown vertically centred in the target's window, 20 px in from its left edge, with a
     * vertical offset of 20 px.
     */
    private void showSetMealDetails(View tartget, DishInfo info, OrderDish orderDish) {
        if (window == null) {
            View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pup_setmeal_details, null);
            setMealName = (TextView) v.findViewById(R.id.setmeal_name);
            setMealListView = (PinnedSectionListView) v.findViewById(R.id.setmeal_listview);
            simpleAdapter = new SimpleAdapter();
            setMealListView.setAdapter(simpleAdapter);
            window = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setMealName.setText(info.getName());
        simpleAdapter.changeData(orderDish);
        window.setBackgroundDrawable(getResources().getDrawable(R.color.white));
        window.setFocusable(true);
        window.update();
        window.showAtLocation(tartget, Gravity.CENTER_VERTICAL, 20, 20);
    }

    /**
     * Flattens the chosen set-meal groups into one list: each group header is followed by its
     * chosen dishes. Group rows are the pinned sections in PinnedSectionListView.
     */
    private class SimpleAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        private static final int GROUP_COLOR = R.color.main_blue;
        private static final int DISH_COLOR = R.color.text_color_meal;
        private List<Item> items;
        /**
         * Read when the adapter is constructed. That happens in showSetMealDetails after onCreate
         * has set context, so the resource lookup has a context.
         */
        private String format_unit = OrderClient.this.context.getResources().getString(R.string.num_unit);

        protected void prepareSections(int sectionsNumber) {
        }

        protected void onSectionAdded(Item section, int sectionPosition) {
        }


        /**
         * Rebuilds the item list in place. For example, a group with two chosen dishes becomes
         * [group, dish, dish]. The group item stores the number of chosen dishes and the group's
         * selected number.
         */
        private void generateData(List<SetMealGroup> setMealGroupsChoosed) {
            if (items == null) {
                items = new ArrayList<Item>();
            }
            items.clear();
            for (SetMealGroup sg : setMealGroupsChoosed) {
                items.add(new Item(sg.getGroupName(), sg.getChoosedDishes().size(), sg.getSelectedNum()));
                for (SetMealGroupDishCoosed sgd : sg.getChoosedDishes()) {
                    items.add(new Item(sgd.getSubDishId(), sgd.getDishName(), String.valueOf(sgd.getDishNum()), sgd.getUnitName(), sgd.getDishTaste()));
                }
            }

        }

        /**
         * Loads the chosen groups with the same key as cuicai: dish id plus the line's data1
         * parsed as a long. A non-numeric data1 makes Long.parseLong throw.
         */
        public void changeData(OrderDish orderDish) {
            List<SetMealGroup> setMealGroups = helper.getSetMealGroupChooseDishesByGroup(orderDish.getDishId(), Long.parseLong(orderDish.getData1()));
            generateData(setMealGroups);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Item getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * One layout serves both row types. Group rows hide the quantity and taste views and use
         * the group colour and background. Dish rows show them again and format the quantity with
         * the num_unit string.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            GDViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(OrderClient.this.context).inflate(R.layout.set_meal_group_dish_item, null);
                vh = new GDViewHolder();
                vh.Name = (TextView) convertView.findViewById(R.id.dish_name);
                vh.numUnit = (TextView) convertView.findViewById(R.id.dish_num_unit);
                vh.taste = (TextView) convertView.findViewById(R.id.dish_taste);
                convertView.setTag(vh);
            } else {
                vh = (GDViewHolder) convertView.getTag();
            }
            Item item = getItem(position);
            if (item != null) {
                if (item.type == Item.GROUP) {
                    vh.Name.setText(item.groupName);
                    vh.Name.setTextColor(parent.getResources().getColor(GROUP_COLOR));
                    convertView.setBackgroundResource(R.drawable.item_setmeal_group_bg);
                    vh.numUnit.setVisibility(View.GONE);
                    vh.taste.setVisibility(View.GONE);
                } else if (item.type == Item.DISH) {
                    vh.numUnit.setVisibility(View.VISIBLE);
                    vh.taste.setVisibility(View.VISIBLE);
                    vh.Name.setText(item.dishName);
                    vh.Name.setTextColor(parent.getResources().getColor(DISH_COLOR));
                    vh.numUnit.setText(String.format(format_unit, item.numUnit, item.unitName));
                    vh.taste.setText(item.taste);
                    convertView.setBackgroundResource(R.drawable.item_white_blue);
                }
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // ListView requires view types from 0 up to this count minus one, and DISH 0 and GROUP
            // 1 fill that range exactly.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // getItem is dereferenced without a null check; this is only reached when getCount is
            // positive, which needs items to be non-null.
            return getItem(position).type;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only group rows stay pinned at the top while the list scrolls.
            return viewType == Item.GROUP;
        }

        class GDViewHolder {
            TextView Name;
            TextView numUnit;
            TextView taste;
        }
    }

    /**
     * One row of the set-meal popup. The constructor used sets type, and only the fields of that
     * type are filled. toString returns groupName, which is null for dish rows.
     */
    private static class Item {
        public static final int GROUP = 1;
        public static final int DISH = 0;

        public final int type;

        //SetMealGroup
        public String groupName;
        public int nowChooseNum;
        public int minChooseNum;

        //SetMealGroupDish
        public String dishName;
        private long dishId;
        public String numUnit;
        public String unitName;
        public String taste;

        public Item(String groupName, int nowChooseNum, int minChooseNum) {
            type = GROUP;
            this.groupName = groupName;
            this.nowChooseNum = nowChooseNum;
            this.minChooseNum = minChooseNum;
        }

        public Item(long dishId, String dishName, String numUnit, String unitName, String taste) {
            type = DISH;
            this.dishId = dishId;
            this.dishName = dishName;
            this.numUnit = numUnit;
            this.unitName = unitName;
            this.taste = taste;
        }

        @Override
        public String toString() {
            return groupName;
        }
    }


    /**
     * Sets a new price for one line through a custom dialog with its own OK button. builder.show
     * returns the dialog so the handler can close it. Empty or unparsable input only shows a toast
     * and leaves the dialog open.
     */
    private void showUpdatepriceDialog(final OrderDish changedDish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_change_dish_price, null);
        final EditText newPrice = (EditText) contentView.findViewById(R.id.ed_new_price);
        Button ok = (Button) contentView.findViewById(R.id.change_ok);
        TextView title = (TextView) contentView.findViewById(R.id.title);
        TextView oldPrice = (TextView) contentView.findViewById(R.id.old_price);
        final DishInfo orderDish = helper.getDishById(changedDish.getDishId());
        title.setText(orderDish.getName());
        String format = "当前价格  %1$s";
        oldPrice.setText(String.format(format, changedDish.getTimePrice()));
        builder.setView(contentView);
        final AlertDialog dialog = builder.show();
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String newPriceStr = newPrice.getText().toString();
                if (TextUtils.isEmpty(newPriceStr)) {
                    LogAndToast.tt(context, "价格不能为空");
                } else {
                    double price = 0;
                    try {
                        price = Double.parseDouble(newPriceStr);
                    } catch (Exception e) {
                        LogAndToast.tt(context, "请输入格式错误");
                        return;
                    }
                    // Valid input sets dishStat to 2 and saves the price under the line's own
                    // order code. It then clears the selection and calls onResume to reload. A new
                    // price of 0 makes the grid label the line as gifted and blocks any later gift
                    // or price change on it.
                    changedDish.setDishStat(2);
                    changedDish.setTimePrice(price);
                    helper.changeDishPrice(changedDish, changedDish.getOrderCode());
                    tuiList.clear();
                    dialog.cancel();
                    onResume();
                }
            }
        });
    }

}
