/*
 * Shows a single order, found by the orderCode extra, and lets staff act on it. Staff can confirm
 * it, check it out or pre-settle it, add, refund, transfer or urge dishes, cancel it, reverse a
 * checkout, hang the bill on a member, set per-dish discounts, print tickets, and pause or reset
 * the order timer. On resume it asks LanHelper for the order and its member. Each reply to
 * solveInfo rebuilds the screen in initView, which then requests the dish rows; that reply reaches
 * solve, and getDishs recomputes the total and refreshes the grid. Rows live in dishList, with one
 * selection flag per position in mStates and the tapped rows in tuiList. Record changes go through
 * DatabaseHelper with uploadState 0 and a data8 code, followed by OtherUtil.sendToUp.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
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
import android.util.Log;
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
import com.evsaria.OrderingConsole.clientActivity.OrderAddClient;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.LanHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.MVCCallBack;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.CheckCashForTwoD;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTimer;
import com.evsaria.OrderingConsole.managerData.info.ExtendInfo;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderTimer;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishCoosed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself as the MVCCallBack on every LanHelper request. It receives the order
 * (type 1) and the member (type 2) through solveInfo and the dish rows through solve.
 */
public class OrderActivity extends Activity implements MVCCallBack {
    private DatabaseHelper helper;
    private DishAdapter adapter;
    /**
     * The in-memory order record. Most handlers change fields on it and save the whole object with
     * helper.updataOrder, so anything set on it earlier is written again by the next save.
     */
    private OrderingInfo orderingInfo;
    private LinearLayout mRlSix;
    private String mReason;
    private TextView usedTimeTv;
    /**
     * Reloaded from helper.getCKInfo in getData and again in initView. It is null while the order
     * has no checkout record, which initView checks before reading data6 and data3.
     */
    private CheckOutInfo checkOutInfo;
    private Context context;
    private LanHelper lanHelper;
    /**
     * Stays null until the type 2 reply arrives or searchCustomer builds one. The hang-bill button
     * uses it to choose between the member search and extend.
     */
    private OrderMember orderMember;
    /**
     * Holds the row most recently added to the selection by a tap. The refund stepper path
     * overwrites it with the first selected row.
     */
    private OrderDish tuiDish;
    private JPushReceiver jPushReceiver;
    private MyShared myShared;
    private OrderUtil orderUtil;
    private DBHelper dbHelper;
    private String orderCode = "", strDate = "", strPrice = "";
    private TextView desk, price, count;
    private TextView textState;
    private Button twoD, fanJZ, dayinShouyinDan;
    private ImageView orderTwoD;
    private Button pauseBtn;
    /**
     * True while the order timer runs, when the button offers "暂停" (pause). False while it is
     * stopped, when the button offers "开始" (start). The pause handler flips it and calls the
     * matching OrderUtil method.
     */
    private boolean isPause;
    // 总耗时
    private long totalUsedTime;
    private String deskName;
    /**
     * Replaced wholesale by solve and, for desk -113, by getDishs. The adapter reads it directly,
     * so any change needs notifyDataSetChanged before the grid is consistent.
     */
    private List<OrderDish> dishList = new ArrayList<OrderDish>();
    /**
     * Rows the user has tapped in the grid. Refund, transfer and urge all act on this list. It is
     * cleared on resume, at each getDishs pass and after a refund, so a selection does not outlive
     * a reload.
     */
    private List<OrderDish> tuiList = new ArrayList<OrderDish>();
    /**
     * Holds one flag per dishList position and is kept parallel by index. getDishs rebuilds it as
     * all false, one entry per row, and getView reads it by position, so it must be rebuilt
     * whenever dishList changes size.
     */
    private ArrayList<Boolean> mStates = new ArrayList<Boolean>();
    private double serveMoney = 0, totalConsumption = 0;
    /**
     * state and orderType are copied from orderingInfo in initView and drive getState and the
     * confirm/checkout button. memberId stays 0 until a member is known and is passed to
     * getOrderDish.
     */
    private int state, deskId, orderType, downCount, managerId, memberId = 0;
    private boolean isTakeOut;
    /**
     * The advance payment on this order, taken from AdvanceInfo.getMoney. initView and cancelOrder
     * overwrite it only when an advance record exists; otherwise it keeps its previous value.
     */
    private double yufu = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_order);
        context = this;
        dbHelper = new DBHelper(this);
        lanHelper = new LanHelper(this);
        helper = new DatabaseHelper(context);
        myShared = new MyShared(context);
        orderUtil = new OrderUtil(context);
        // With no extras, orderCode keeps its field initializer. With extras it takes whatever
        // getString returns for the key.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // 有木有订单编号
            orderCode = bundle.getString("orderCode");
        }
        // This operator id is stamped on every order update from this screen. It is the staff
        // member stored for this order, or AppContext.MANAGER_ID when none is stored.
        if (helper.getOrderStaff(orderCode) != null) {
            managerId = helper.getOrderStaff(orderCode).getMemberId();
        } else {
            managerId = AppContext.MANAGER_ID;
        }
        // Created once here, but registered in onResume and unregistered in onPause, so it only
        // receives broadcasts while the screen is in the foreground.
        jPushReceiver = new JPushReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Calls OtherUtil.sendToUp once more on leaving, as the handlers do after writing records
        // with uploadState 0.
        OtherUtil.sendToUp(context);
        // Balances registerReceiver in onResume. Android throws IllegalArgumentException when an
        // unregistered receiver is unregistered, so the two calls must stay paired across the
        // lifecycle.
        context.unregisterReceiver(jPushReceiver);
        OtherUtil.stopPD();
        // Clears the one-shot permission flag so an authorization passed on this screen does not
        // stay granted after it is left.
        AppContext.isGetRoot = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with OtherUtil.stopPD, which runs in solve once the dish rows arrive and in
        // onPause.
        OtherUtil.creatPD(context);
        IntentFilter intentFilter = new IntentFilter();
        // Only the desk-state update action is listened for. When it arrives, JPushReceiver
        // re-requests the order, which rebuilds the whole screen.
        intentFilter.addAction(Constants.UPDATA_DESK_STATE);
        context.registerReceiver(jPushReceiver, intentFilter);
        // The dish rows are about to be reloaded, so a selection from before the pause is dropped.
        tuiList.clear();
        getData();
    }

    // 获取数据
    private void getData() {
        // Refreshes the checkout record, then starts the request chain. The order reply arrives in
        // solveInfo as type 1 and the member reply as type 2; each triggers initView, which
        // requests the dish rows.
        checkOutInfo = helper.getCKInfo(orderCode);
        lanHelper.getOrder(this, orderCode);
        lanHelper.getOrderMember(this, orderCode);
    }

    // ===========================MVC===============================

    @SuppressWarnings("unchecked")
    @Override
    public void solve(List<?> list) {
        // Replaces the row list with the reply. The count TextView is set in initView, which also
        // issued this request, so it already exists here.
        dishList = (List<OrderDish>) list;
        int c = list == null ? 0 : list.size();
        count.setText(c + "");
        // false lets getDishs save timed rows and, when any exist, push the order update.
        getDishs(false);

        OtherUtil.stopPD();

    }

    @Override
    public void solveInfo(Object t, int type) {
        // Type 1 carries the order and type 2 the member. Any other type still falls through to
        // initView, so every reply rebuilds the screen.
        switch (type) {
            case 1:
                orderingInfo = (OrderingInfo) t;
                orderType = orderingInfo.getType();
                // Order type 3 is treated as take-out. isTakeOut is only ever set to true, never
                // cleared, for the life of the activity.
                if (orderType == 3) {
                    isTakeOut = true;
                }
                break;
            case 2:
                orderMember = (OrderMember) t;
                break;

            default:
                break;
        }

        // Each reply rebuilds every view and listener and requests the dish rows again. initView
        // reads orderingInfo throughout, so it expects the type 1 reply to have been stored first.
        initView();

    }

    private void initView() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.order_used_time);
        usedTimeTv = (TextView) findViewById(R.id.used_time);
        pauseBtn = (Button) findViewById(R.id.pause_btn);

        // A stored OrderTimer decides the button state, and pause 0 means the timer is running.
        // Without one, a nonzero order timeMillis is taken to mean running.
        OrderTimer orderTimer = helper.getOrderTime(orderCode);
        if (orderTimer != null) {
            if (orderTimer.getPause() == 0) {// 计时中
                isPause = true;
                pauseBtn.setText("暂停");
            } else {// 停止中
                isPause = false;
                pauseBtn.setText("开始");
            }
        } else {
            if (orderingInfo.getTimeMillis() > 0) {
                isPause = true;
                pauseBtn.setText("暂停");
            } else {
                isPause = false;
                pauseBtn.setText("开始");
            }
        }
        Button resetBtn = (Button) findViewById(R.id.reset_btn);

        Button yujie = (Button) findViewById(R.id.info_yujie);
        Button jiesuan = (Button) findViewById(R.id.info_js);
        Button yjiesuan = (Button) findViewById(R.id.info_yjs);
        Button jiacai = (Button) findViewById(R.id.info_jia);
        Button tui = (Button) findViewById(R.id.info_tui);
        Button cui = (Button) findViewById(R.id.info_cui);
        Button dayin = (Button) findViewById(R.id.info_daying);
        Button printAgain = (Button) findViewById(R.id.order_info_print);
        Button orderCancel = (Button) findViewById(R.id.info_cancel);
        Button showTwoD = (Button) findViewById(R.id.info_twoD);
        Button back = (Button) findViewById(R.id.tit_back);
        Button guarantee = (Button) findViewById(R.id.order_info_guarantee);
        // System version 3 hides the urge button entirely, so cuicai cannot be reached there.
        if (AppContext.systemVersion == 3) {
            cui.setVisibility(View.GONE);
        }

        // Every button shares the single click listener, which switches on the view id.
        guarantee.setOnClickListener(click);
        printAgain.setOnClickListener(click);
        yujie.setOnClickListener(click);
        back.setOnClickListener(click);
        showTwoD.setOnClickListener(click);
        orderCancel.setOnClickListener(click);
        dayin.setOnClickListener(click);
        cui.setOnClickListener(click);
        jiesuan.setOnClickListener(click);
        yjiesuan.setOnClickListener(click);
        jiacai.setOnClickListener(click);
        tui.setOnClickListener(click);
        pauseBtn.setOnClickListener(click);
        resetBtn.setOnClickListener(click);
        TextView txtYufu = (TextView) findViewById(R.id.txt_yufu);
        txtYufu.setText("");

        // The advance payment is shown next to the price, for example ",已预付：￥20.0" (already
        // prepaid) when the advance money is 20.0.
        AdvanceInfo advanceInfo = helper.getAdvInfo(orderCode);
        if (advanceInfo != null) {
            yufu = advanceInfo.getMoney();
        }

        if (yufu > 0) {
            txtYufu.setText(",已预付：￥" + yufu);
        }
        TextView takeMoney = (TextView) findViewById(R.id.snack_take_money);
        TextView clientName = (TextView) findViewById(R.id.order_info_client_name);
        TextView clientPhone = (TextView) findViewById(R.id.order_info_client_phone);
        TextView clientAdd = (TextView) findViewById(R.id.order_info_client_address);
        // This local TextView shadows the orderCode field, which is why the rest of this method
        // uses this.orderCode for the string.
        TextView orderCode = (TextView) findViewById(R.id.order_info_getId);
        LinearLayout takeLL = (LinearLayout) findViewById(R.id.snack_take_ll);
        desk = (TextView) findViewById(R.id.order_info_getdesk);
        textState = (TextView) findViewById(R.id.order_info_getstate);
        TextView date = (TextView) findViewById(R.id.order_info_gettime);
        price = (TextView) findViewById(R.id.order_info_money);
        count = (TextView) findViewById(R.id.order_info_Count);

        dayinShouyinDan = (Button) findViewById(R.id.order_info_dayin_shouyindan);
        dayinShouyinDan.setOnClickListener(click);

        fanJZ = (Button) findViewById(R.id.order_info_fan);
        fanJZ.setOnClickListener(click);

        twoD = (Button) findViewById(R.id.info_twoD);

        mRlSix = (LinearLayout) findViewById(R.id.order_info_rl_six);

        orderTwoD = (ImageView) findViewById(R.id.order_twoD);
        orderTwoD.setOnClickListener(click);

        orderCode.setText(this.orderCode);
        // The remark line gets a "备注：" (note) prefix when present. Take-out orders (type 3) then
        // append the delivery time and type 1 orders the reservation time, so the line can begin
        // with a space when there is no note.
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

        String add = orderingInfo.getClientAdd();
        if (OtherUtil.isNullOrEmpty(add)) {
            add = "";
        }
        // The member's name, phone and address are shown for non-take-out orders that have a
        // member. Take-out orders, or orders without a member, show the client fields stored on
        // the order itself.
        if (orderMember != null && orderingInfo.getType() != 3) {
            memberId = orderMember.getMid();
            clientName.setText(orderMember.getData3());
            clientPhone.setText(orderMember.getPhone());

            add = orderMember.getData4();
            if (OtherUtil.isNullOrEmpty(add))
                add = "";
            clientAdd.setText(add + "\n" + remark);

        } else {// 外卖信息，客户信息算到订单头
            clientName.setText(orderingInfo.getClientName());
            clientPhone.setText(orderingInfo.getClientPhone());
            if (OtherUtil.isNullOrEmpty(add)) {
                add = "";
            } else {
                add += "\n";
            }
            clientAdd.setText(add + remark);
        }
        // memberId is set whenever a member exists, take-out included, because it is passed to
        // getOrderDish below.
        if (orderMember != null) {
            memberId = orderMember.getMid();
        }
        takeMoney.setText(orderingInfo.getData5());

        // 总耗时
        long timeMillis = orderingInfo.getTimeMillis();
        // The elapsed time is the running span plus the stored total. For example, a timer started
        // 600000 ms ago with data6 "300000" gives 900000 ms, and a zero timeMillis contributes
        // nothing.
        long time1 = 0;
        if (timeMillis != 0) {
            time1 = System.currentTimeMillis() - timeMillis;
        }
        String oldTime = orderingInfo.getData6();
        if (StringUtils.isEmpty(oldTime)) {
            oldTime = "0";
        }
        long time2 = Long.parseLong(oldTime);
        this.totalUsedTime = time1 + time2;
        TimeUtil.time2format(totalUsedTime);
        // The label shows orderUtil.getOrderTime for this order rather than totalUsedTime.
        usedTimeTv.setText(TimeUtil.time2format(orderUtil.getOrderTime(this.orderCode)));

        price.setText(orderingInfo.getPrice() + "");
        Log.i("1234", "orderingInfo.getDate()=" + orderingInfo.getDate());
        date.setText(orderingInfo.getDate());
        // deskName is reused later on urge tickets, cancel tickets, refund tickets and in the
        // add-dish intent.
        deskName = helper.getDeskName(this.orderCode);

        // data5 is the take-money amount. Null or empty is read as "0", and only a positive value
        // shows its row.
        String tm = orderingInfo.getData5();
        if (tm == null || tm.equals("")) {
            tm = "0";
        }
        if (Double.parseDouble(tm) > 0) {
            takeLL.setVisibility(View.VISIBLE);
        }
        desk.setText(deskName);

        // getState relies on state and on the button fields bound above, so it must run after the
        // findViewById calls.
        state = orderingInfo.getState();
        orderType = orderingInfo.getType();
        getState();
        // Pending orders (state 4) relabel the checkout button "确认订单" (confirm order). The info_js
        // handler then confirms instead of opening checkout.
        if (state == 4) {
            jiesuan.setTextSize(18);
            jiesuan.setText("确认订单");
        }
        // The transfer button is hidden for take-out orders.
        if (isTakeOut) {
            dayin.setVisibility(View.GONE);
        }
        // Reloaded so the extra summary below reflects the latest checkout record.
        checkOutInfo = helper.getCKInfo(this.orderCode);

        if (checkOutInfo != null && !OtherUtil.isNullOrEmpty(checkOutInfo.getData6())) {
            // data6 is expected as three comma-separated numbers. Any other count adds nothing.
            // Each value other than "0.0" is appended, so "5.0,0.0,10.0" adds the cash voucher
            // (5.0) and member points (10.0) parts only.
            String[] data6 = checkOutInfo.getData6().split(",");
            if (data6.length == 3) {
                if (!data6[0].equals("0.0")) {
                    txtYufu.setText(txtYufu.getText() + ",可用现金抵扣券：" + data6[0]);
                }

                if (!data6[1].equals("0.0")) {
                    txtYufu.setText(txtYufu.getText() + ",可赠送会员余额：" + data6[1]);
                }
                if (!data6[2].equals("0.0")) {
                    txtYufu.setText(txtYufu.getText() + ",可赠送会员积分：" + data6[2]);
                }
            }

            // For a hung order (state 9), the checkout record's data3 is shown as the hung amount
            // when it is positive.
            if (orderingInfo.getState() == 9) // 挂单状态
            {
                if (checkOutInfo.getData3() > 0) {
                    txtYufu.setText(txtYufu.getText() + ",挂单金额：" + checkOutInfo.getData3());
                }
            }
        }
        GridView gridView = (GridView) findViewById(R.id.order_info_gridview);
        // A tap toggles a row in the selection used by refund, transfer and urge. A long press
        // opens the per-dish discount dialog.
        gridView.setOnItemClickListener(itemClick);
        gridView.setOnItemLongClickListener(longItemClick);

        // A new adapter is made on every rebuild. It reads the shared dishList and mStates fields
        // rather than a copy.
        adapter = new DishAdapter();
        gridView.setAdapter(adapter);

        // The dish rows are requested last, so the reply reaches solve after every view it updates
        // has been bound.
        lanHelper.getOrderDish(this, this.orderCode, memberId);
    }

    // 单菜打折
    AdapterView.OnItemLongClickListener longItemClick = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens the discount dialog for the pressed row. Returning false reports the long
            // press as not consumed.
            OrderDish dInfo = adapter.getItem(position);
            setDishDisCount(dInfo);
            return false;
        }

    };

    /**
     * Sets the state label and shows or hides the reverse-checkout button, the receipt button, the
     * action row and the QR button to match the order state code.
     */
    private void getState() {
        switch (state) {
            // Cancelled (-2): no reverse checkout, no receipt and no action row.
            case -2:
                fanJZ.setVisibility(View.GONE);
                dayinShouyinDan.setVisibility(View.GONE);
                mRlSix.setVisibility(View.GONE);
                textState.setText("已取消");
                break;
            // Ordered (0): the action row is shown and the completed-only buttons are hidden.
            case 0:
                fanJZ.setVisibility(View.GONE);
                dayinShouyinDan.setVisibility(View.GONE);
                mRlSix.setVisibility(View.VISIBLE);
                textState.setText("已下单");
                break;
            // States 3 and 11 both read "已完成" (completed) and show the receipt button. Only state
            // 3 also shows reverse checkout.
            case 3:
            case 11:
                if (state == 3)
                    fanJZ.setVisibility(View.VISIBLE);
                dayinShouyinDan.setVisibility(View.VISIBLE);
                mRlSix.setVisibility(View.GONE);
                textState.setText("已完成");

                break;
            // Pending confirmation (4) also hides the QR code button.
            case 4:
                fanJZ.setVisibility(View.GONE);
                dayinShouyinDan.setVisibility(View.GONE);
                mRlSix.setVisibility(View.VISIBLE);
                twoD.setVisibility(View.GONE);
                textState.setText("待确认");
                break;
            // Hung (9) hides the action row as well as the completed-only buttons.
            case 9:
                fanJZ.setVisibility(View.GONE);
                dayinShouyinDan.setVisibility(View.GONE);
                mRlSix.setVisibility(View.GONE);
                textState.setText("挂 单");
                break;
            // Other state codes leave visibility as the layout or a previous rebuild set it, and
            // the label unchanged.
            default:
                break;
        }
    }

    // 订单菜品
    private void getDishs(boolean isTui) {
        // Recomputes the order total from dishList, rebuilds mStates and clears the selection.
        // Timed dishes have their quantity re-derived from elapsed time and saved. The total is
        // shown and kept in orderingInfo, but only saved here when a timed dish exists and isTui
        // is false.
        ImageView emptyIV = (ImageView) findViewById(R.id.empty_iv);

        // An empty list shows the empty image and zeros. For desk -113 the rows are then loaded
        // locally with getOrderDishsM, and the block below totals them while the empty image stays
        // visible.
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
        if (dishList != null) {
            double p = 0;
            mStates.clear();
            tuiList.clear();
            // serveMoney, the selection and the flags restart from zero on each pass, so calling
            // this again does not double anything.
            serveMoney = 0;
            boolean isHas18 = false;
            for (int i = 0; i < dishList.size(); i++) {
                mStates.add(false);
                OrderDish info = dishList.get(i);
                // Quantities may use a comma as the decimal mark, so "1,5" parses as 1.5.
                Double count = Double.parseDouble(info.getNums().replace(",", "."));
                int dishId = info.getDishId();
                DishInfo orderDish = helper.getDishById(dishId);

                // Timed dishes, whose unit is TIME_UNIT_CODE, get their quantity from the dish's
                // elapsed time. The row is rewritten with uploadState 0 via updateJiacai before it
                // is priced.
                if (orderDish.getUnitCode() == AppContext.TIME_UNIT_CODE) {// 计时
                    // Index 10 of the stored settings chooses between the two rounding modes used
                    // below.
                    int exact = myShared.getMs()[10];
                    long useTime = orderUtil.getDishTime(info.getId());

                    LogAndToast.i("已用时：" + TimeUtil.customRoundTime2(useTime, context) + "  :  "
                            + TimeUtil.customRoundTime(useTime, context));
                    isHas18 = true;
                    // With setting 0, the rounded unit count from customRoundTime becomes the
                    // quantity, the unit label reads count plus unit name, and the price is
                    // timePrice against that count.
                    if (exact == 0) {
                        long l = TimeUtil.customRoundTime(useTime, context);
                        info.setNums(l + "");
                        info.setFoodUnits(l + orderDish.getUnitCodename());
                        info.setUploadState(0);
                        helper.updateJiacai(info);
                        p = Arith.jia(p, Arith.cheng((info.getTimePrice()), (double) l));
                    } else {

                        // Otherwise the count from customRoundTime2 becomes the quantity, the unit
                        // label shows the formatted duration, and the price uses a rate derived
                        // from timePrice and 60 (via Arith.chu to two places) against that count.
                        long serveCount = TimeUtil.customRoundTime2(useTime, context);
                        info.setNums(serveCount + "");
                        info.setFoodUnits(TimeUtil.time2format(useTime));
                        info.setUploadState(0);
                        helper.updateJiacai(info);
                        p = Arith.jia(p, Arith.cheng((Arith.chu(info.getTimePrice(), 60, 2)), (double) serveCount));

                    }
                } else {

                    // Untimed dishes are priced by their stored price against the parsed quantity.
                    p = Arith.jia(p, Arith.cheng(info.getTimePrice(), count));
                }
            }
            adapter.notifyDataSetChanged();
            // The total replaces the in-memory order price here; it reaches storage only through
            // the save below or a later updataOrder.
            totalConsumption = p;
            orderingInfo.setPrice(p);
            // At least one timed dish changed, so the order is saved with uploadState 0 and data8
            // 167 and pushed. isTui true skips this save.
            if (isHas18 && !isTui) {
                orderingInfo.setUploadState(0);
                orderingInfo.setData8(167);
                helper.updataOrder(orderingInfo);
                OtherUtil.sendToUp(context);
            }

            price.setText(totalConsumption + "");
            int c = dishList == null ? 0 : dishList.size();
            count.setText(c + "");
        }

    }

    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap toggles the row in tuiList and mirrors it in mStates through the adapter.
            // contains and remove depend on how OrderDish defines equality.
            OrderDish dInfo = adapter.getItem(position);
            if (tuiList.contains(dInfo)) {
                tuiList.remove(dInfo);
                adapter.setNoSelected(position);
            } else {
                tuiList.add(dInfo);
                adapter.setSelected(position);
                tuiDish = dInfo;
            }
        }
    };
    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every button on the screen routes here by view id. Actions that need permission run
            // directly when AppContext.root is 0 or a permission check was just passed, and
            // otherwise ask OtherUtil.getRoot first.
            switch (v.getId()) {
                case R.id.order_info_guarantee:
                    // Hanging the bill is refused when the advance already covers the price.
                    // Otherwise a member is searched for first if none is bound, then extend
                    // confirms the hang.
                    if (yufu >= orderingInfo.getPrice()) {
                        LogAndToast.tt(context, "预付金额可以完结此单，无需挂单！");
                    } else {
                        if (orderMember == null) {
                            searchCustomer();
                        } else {
                            extend();
                        }

                    }
                    break;
                case R.id.order_info_fan:
                    // Reverse checkout reopens a completed order. The state goes back to 0 with
                    // data8 8, and everything paid at checkout is moved into the advance record so
                    // it counts as prepaid.
                    if (AppContext.root == 0 || AppContext.isGetRoot) {
                        AppContext.isGetRoot = false;
                        orderingInfo.setState(0);
                        orderingInfo.setManagerId(managerId);
                        orderingInfo.setData8(8);
                        orderingInfo.setUploadState(0);
                        helper.updataOrder(orderingInfo);
                        // This path reads the checkout record without a null check, so it expects
                        // one to exist. The button is only shown for state 3.
                        CheckOutInfo checkOutInfo = helper.getCKInfo(orderCode);

                        AdvanceInfo advanceInfo = helper.getAdvInfo(orderCode);
                        if (advanceInfo == null) {
                            advanceInfo = new AdvanceInfo();
                        }
                        // yf sums the five checkout payment fields. For example, cash 50, card 30
                        // and the other three at 0 give 80.
                        double yf = checkOutInfo.getCash() + checkOutInfo.getCard() + checkOutInfo.getBalances()
                                + checkOutInfo.getFree() + checkOutInfo.getCoupons();

                        advanceInfo.setOrderCode(orderCode);

                        // Each payment field is merged with any amount already on the advance
                        // record, so an earlier advance is kept rather than replaced.
                        advanceInfo.setCash(Arith.jia(checkOutInfo.getCash(), advanceInfo.getCash()));
                        advanceInfo.setCard(Arith.jia(checkOutInfo.getCard(), advanceInfo.getCard()));
                        advanceInfo.setBalances(Arith.jia(checkOutInfo.getBalances(), advanceInfo.getBalances()));
                        advanceInfo.setFree(Arith.jia(checkOutInfo.getFree(), advanceInfo.getFree()));
                        advanceInfo.setCoupons(Arith.jia(checkOutInfo.getCoupons(), advanceInfo.getCoupons()));

                        advanceInfo.setMoney(Arith.jia(yf, advanceInfo.getMoney()));
                        advanceInfo.setTimeMillis(System.currentTimeMillis());
                        helper.saveAdvance(advanceInfo);

                        // The QR payment record is created if missing. Its payMoney is set from
                        // the order price and the new advance money, with data7 reset to 0.
                        CheckCashForTwoD twoDInfo = helper.getCashForTwoD(orderCode);
                        if (twoDInfo == null) {
                            twoDInfo = new CheckCashForTwoD();
                            twoDInfo.setOrderCode(orderCode);
                        }
                        twoDInfo.setData7(0);
                        twoDInfo.setPayMoney(Arith.jian(orderingInfo.getPrice(), advanceInfo.getMoney()));
                        helper.saveCashForTwoD(twoDInfo);

                        helper.upCKInfo(checkOutInfo);

                        OtherUtil.sendToUp(context);
                        //打开时间
                        orderUtil.setOrderStart(orderCode);

                        // The screen closes right after the reversal instead of rebuilding itself.
                        finish();
                    } else {
                        // This runs the same reversal steps only after OtherUtil.getRoot reports
                        // success. A failed check does nothing.
                        OtherUtil.getRoot(context, new OtherUtil.PowerVerifyListener() {
                            public void success() {
                                AppContext.isGetRoot = false;
                                orderingInfo.setState(0);
                                orderingInfo.setManagerId(managerId);
                                orderingInfo.setData8(8);
                                orderingInfo.setUploadState(0);
                                helper.updataOrder(orderingInfo);
                                CheckOutInfo checkOutInfo = helper.getCKInfo(orderCode);

                                AdvanceInfo advanceInfo = helper.getAdvInfo(orderCode);
                                if (advanceInfo == null) {
                                    advanceInfo = new AdvanceInfo();
                                }
                                double yf = checkOutInfo.getCash() + checkOutInfo.getCard() + checkOutInfo.getBalances()
                                        + checkOutInfo.getFree() + checkOutInfo.getCoupons();

                                advanceInfo.setOrderCode(orderCode);

                                advanceInfo.setCash(Arith.jia(checkOutInfo.getCash(), advanceInfo.getCash()));
                                advanceInfo.setCard(Arith.jia(checkOutInfo.getCard(), advanceInfo.getCard()));
                                advanceInfo.setBalances(Arith.jia(checkOutInfo.getBalances(), advanceInfo.getBalances()));
                                advanceInfo.setFree(Arith.jia(checkOutInfo.getFree(), advanceInfo.getFree()));
                                advanceInfo.setCoupons(Arith.jia(checkOutInfo.getCoupons(), advanceInfo.getCoupons()));

                                advanceInfo.setMoney(Arith.jia(yf, advanceInfo.getMoney()));
                                advanceInfo.setTimeMillis(System.currentTimeMillis());
                                helper.saveAdvance(advanceInfo);

                                CheckCashForTwoD twoDInfo = helper.getCashForTwoD(orderCode);
                                if (twoDInfo == null) {
                                    twoDInfo = new CheckCashForTwoD();
                                    twoDInfo.setOrderCode(orderCode);
                                }
                                twoDInfo.setData7(0);
                                twoDInfo.setPayMoney(Arith.jian(orderingInfo.getPrice(), advanceInfo.getMoney()));
                                helper.saveCashForTwoD(twoDInfo);

                                helper.upCKInfo(checkOutInfo);

                                OtherUtil.sendToUp(context);
                                //打开时间
                                orderUtil.setOrderStart(orderCode);

                                finish();
                            }

                            @Override
                            public void fail() {
                            }
                        });
                    }
                    break;
                case R.id.info_cancel:// 取消
                    // Cancelling needs permission. cancelOrder decides between the refund screen
                    // and a plain confirmation.
                    if (AppContext.root == 0 || AppContext.isGetRoot) {
                        AppContext.isGetRoot = false;
                        cancelOrder();
                    } else {
                        OtherUtil.getRoot(context, new OtherUtil.PowerVerifyListener() {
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
                case R.id.info_twoD:
                    // The QR button toggles the code image. Showing it builds the bitmap from the
                    // order code, then re-requests the order 2000 ms later so a payment made by
                    // scanning can show up.
                    if (orderTwoD.getVisibility() == View.GONE) {
                        orderTwoD.setVisibility(View.VISIBLE);
                        Bitmap bitmap = OtherUtil.Create2DCode("http://www.ordering.example/barcode?orderId="
                                + orderingInfo.getOrderCode() + "&type=5&orderType=3");
                        orderTwoD.setImageBitmap(bitmap);
                        handler.postDelayed(runnable, 2000);
                    } else {
                        orderTwoD.setVisibility(View.GONE);
                    }
                    break;
                // Tapping the code image itself hides it.
                case R.id.order_twoD:
                    orderTwoD.setVisibility(View.GONE);
                    break;
                case R.id.info_js:
                    // A pending order (state 4) is confirmed here: state 0, data8 4, then saved.
                    // The break inside this block keeps the checkout path below from running.
                    if (state == 4) {
                        orderingInfo.setState(0);
                        orderingInfo.setUploadState(0);
                        orderingInfo.setManagerId(managerId);
                        orderingInfo.setData8(4);
                        helper.updataOrder(orderingInfo);
                        LogAndToast.tt(context, "下单成功!");
                        // The push runs only when the stored upload interval reads 0.
                        if (myShared.getUpTime() == 0) {
                            OtherUtil.sendToUp(context);
                        }

                        // Desk -114 goes straight to checkout after confirming. Other desks print
                        // every ticket with PrinterKit type 12 instead.
                        if (orderingInfo.getDeskId() == -114) {
                            Intent intent = new Intent(context, CheckOutActivity.class);
                            intent.putExtra("orderCode", OrderActivity.this.orderCode);
                            startActivity(intent);

                        } else {
                            PrinterKit kit = new PrinterKit(OrderActivity.this.context, orderingInfo.getOrderCode(),
                                    12, isTakeOut);
                            kit.allPrint();
                        }
                        finish();
                        break;
                    }
                    // For other states, checkout opens only when the order has dish rows. The
                    // progress indicator is shown before leaving.
                    LogAndToast.i((dishList == null ? 0 : dishList.size()) + " size()");
                    if (dishList != null && dishList.size() != 0) {
                        OtherUtil.creatPD(context);
                        Intent intent = new Intent(context, CheckOutActivity.class);
                        intent.putExtra("orderCode", orderingInfo.getOrderCode());
                        startActivity(intent);
                    }

                    break;
                case R.id.info_yjs:
                    // 检查菜品状态
                    if (dishList != null && dishList.size() != 0) {
                        // 同步数据
                        OtherUtil.sendToUp(context);
                        // 跳转至结算界面
                        Intent intent = new Intent(context, CheckOutActivity.class);
                        // The upfront extra marks this checkout as a pre-settlement rather than a
                        // final one.
                        intent.putExtra("orderCode", orderingInfo.getOrderCode());
                        intent.putExtra("upfront", true);
                        startActivity(intent);
                    }
                    break;
                case R.id.info_jia:// 加菜
                    // Cancelled (-2) and completed (3) orders take no added dishes.
                    if (-2 == orderingInfo.getState() || 3 == orderingInfo.getState())// 取消订单要去除
                        break;
                    Intent intent;
                    // Take-out orders (type 3) add dishes in the take-out screen and others in
                    // OrderAddClient. Both receive the desk, order code, desk name and isAddDish.
                    if (OrderActivity.this.orderType == 3) {
                        intent = new Intent(context, OrderTakeOutActivity.class);
                        intent.putExtra("isAddDish", true);
                    } else {
                        intent = new Intent(context, OrderAddClient.class);
                    }

                    intent.putExtra("isAddDish", true);
                    intent.putExtra("deskId", orderingInfo.getDeskId());
                    intent.putExtra("orderCode", orderingInfo.getOrderCode());
                    intent.putExtra("deskName", deskName);
                    startActivity(intent);
                    break;

                case R.id.info_tui:// 退菜
                    // Refund needs at least one selected row. The toast and return leave the
                    // selection untouched.
                    if (tuiList.size() == 0) {
                        LogAndToast.tt(context, "请选择菜品进行退菜！");
                        return;

                    }
                    if (AppContext.root == 0 || AppContext.isGetRoot) {
                        AppContext.isGetRoot = false;
                        tuicai();
                    } else {
                        OtherUtil.getRoot(context, new OtherUtil.PowerVerifyListener() {
                            public void success() {
                                AppContext.isGetRoot = false;
                                tuicai();
                            }

                            @Override
                            public void fail() {
                            }
                        });
                    }

                    break;

                case R.id.info_daying:// 转菜
                    // Transfer opens the desk picker. With nothing selected, only the "zhuan"
                    // flags and the order are sent, and the picker gets no dish list.
                    intent = new Intent(context, OrderDesksActivity.class);

                    if (tuiList.size() > 0) {
                        // A single selected dish whose unit is neither code 2 nor timed, with a
                        // quantity above 1, first asks how many to move in dishZT.
                        if (tuiList.size() == 1) {
                            String num = (tuiList.get(0)).getNums();
                            int dishId = (tuiList.get(0)).getDishId();
                            DishInfo dishInfo = helper.getDishById(dishId);
                            if (dishInfo.getUnitCode() != 2 && dishInfo.getUnitCode() != AppContext.TIME_UNIT_CODE
                                    && Double.parseDouble(num) > 1) {
                                dishZT(tuiList);
                                break;
                            }
                        }
                        // Every stored row with the same dish id and tastes as a selected row is
                        // collected. For unit code 2 and timed dishes, only the exact selected
                        // row, matched by id, is taken.
                        List<OrderDish> tuiDish = new ArrayList<OrderDish>();
                        for (int i = 0; i < tuiList.size(); i++) {
                            List<OrderDish> dishs = helper.getOrderDishList(orderCode, tuiList.get(i).getDishId(),
                                    tuiList.get(i).getTastes());
                            for (int j = 0; j < dishs.size(); j++) {
                                DishInfo dishInfo = helper.getDishById(dishs.get(j).getDishId());
                                if (dishInfo.getUnitCode() == 2 || dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE) {
                                    if (tuiList.get(i).getId() == dishs.get(j).getId()) {
                                        tuiDish.add(dishs.get(j));
                                    }
                                    continue;
                                }
                                tuiDish.add(dishs.get(j));
                            }
                        }
                        intent.putExtra("dish_zhuan", true);
                        intent.putExtra("dishList", (Serializable) tuiDish);
                    }
                    intent.putExtra("zhuan", true);
                    intent.putExtra("orderCode", orderingInfo.getOrderCode());
                    intent.putExtra("deskId", orderingInfo.getDeskId());
                    intent.putExtra("deskIds", orderingInfo.getDeskIds());
                    startActivity(intent);
                    break;
                case R.id.info_yujie:// 打印结算单
                    // Prints the pre-settlement bill with PrinterKit type 35, passing "-1" for
                    // both amounts.
                    PrinterKit kit_y = new PrinterKit(context, orderingInfo.getOrderCode(), 35,
                            isTakeOut);
                    kit_y.xianjin(orderingInfo.getOrderCode(), "-1","-1", "", "", false);

                    break;

                case R.id.info_cui:// 催菜
                    // Urging needs a selection. An empty one shows a toast and leaves the click.
                    if (tuiList.size() < 1) {
                        LogAndToast.tt(context, "请选择菜品进行催菜");
                        break;
                    }
                    // Urges for one order are limited to one per 60 seconds. The saved value is
                    // compared with the current epoch seconds, so an urge at 1000 s followed by a
                    // tap at 1030 s is refused.
                    long cui = myShared.getCui(orderingInfo.getOrderCode());
                    if ((System.currentTimeMillis() / 1000) - cui < 60) {
                        LogAndToast.tt(context, "请等一会再催");
                        return;
                    }
                    myShared.saveCui(orderingInfo.getOrderCode());

                    cuicai();

                    break;

                case R.id.order_info_dayin_shouyindan:// 打印收银单
                    // Reprints the cashier receipt with PrinterKit type 3, without the take-out
                    // flag.
                    PrinterKit kit_chongda = new PrinterKit(context, orderingInfo.getOrderCode(), 3,
                            false);
                    kit_chongda.chongda();

                    break;

                case R.id.order_info_print:// 打印传菜单
                    // Reprints the runner ticket with PrinterKit type 12.
                    PrinterKit kit_total = new PrinterKit(context, orderingInfo.getOrderCode(), 12,
                            isTakeOut);
                    kit_total.printAge();

                    break;
                case R.id.pause_btn:
                    // Toggles the order timer through OrderUtil and relabels the button.
                    if (isPause) {
                        isPause = false;
                        orderUtil.setOrderPause(orderCode);
                        pauseBtn.setText("开始");

                    } else {
                        isPause = true;
                        orderUtil.setOrderStart(orderCode);
                        pauseBtn.setText("暂停");
                    }
                    // The in-memory order is saved after the toggle. Any unsaved change to
                    // orderingInfo is written too.
                    helper.updataOrder(orderingInfo);
                    break;
                case R.id.reset_btn:
                    // Reset zeroes the field, re-runs the pricing pass on the current rows and
                    // restarts the stored order timer.
                    totalUsedTime = 0;
                    getDishs(false);
                    usedTimeTv.setText(TimeUtil.time2format(totalUsedTime));
                    orderUtil.setOrderReStart(orderCode);
                    break;
                case R.id.tit_back:
                    OrderActivity.this.finish();
                    break;

                default:
                    break;
            }
        }
    };

    Handler handler = new Handler();
    /**
     * Re-requesting the order makes solveInfo rebuild the screen and fetch the dish rows again.
     * The QR display, the receiver and the list refund path all post it.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            lanHelper.getOrder(OrderActivity.this, orderCode);
        }
    };

    // 收到更新广播后重新加载订单
    private class JPushReceiver extends BroadcastReceiver {

        /**
         * Each desk-state broadcast schedules a reload 10 ms later on the main thread through the
         * shared handler.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            LogAndToast.i("JPushReceiver:更新菜品");
            handler.postDelayed(runnable, 10);
        }
    }

    private class DishAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list counts as empty, so the grid can be attached before solve delivers rows.
            return dishList == null ? 0 : dishList.size();
        }

        @Override
        public OrderDish getItem(int position) {
            // Items come straight from dishList by position. getItemId gives 0 for every row.
            return dishList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The ViewHolder is stored as the row's tag, so recycled rows skip findViewById.
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder vh = null;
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

            // data6 holds the price before discount. When it is missing, the current price is
            // used, which gives a full-price ratio.
            String yj = dish.getData6();
            if (OtherUtil.isNullOrEmpty(yj)) {
                yj = dish.getTimePrice() + "";
            }
            // zk compares the current price with the original, on a scale of 10. A whole value
            // such as 8.0 prints as "8"; other values keep two decimals. A label of "10" or "0"
            // adds nothing.
            double zk = Arith.chu(dish.getTimePrice(), Double.parseDouble(yj), 2) * 10;
            String s = Arith.round(zk, 2) + "";
            if (zk % 1 == 0) {
                s = (long) zk + "";

            }
            vh.count.setText(dish.getFoodUnits());
            vh.kw.setText(dish.getTastes());
            LogAndToast.i("  tattttttttt  " + dish.getTastes());
            vh.name.setText(orderDish.getName());
            if (!s.equals("10") && !s.equals("0")) {
                vh.name.setText(vh.name.getText() + "(" + s + "折)");
            }
            // A zero price is labelled "(赠送)" (complimentary), and dish status -3 adds "(待确认)"
            // (awaiting confirmation) on a new line.
            if (dish.getTimePrice() == 0) {
                vh.name.setText(vh.name.getText() + "(赠送)");
            }
            if (dish.getDishStat() == -3) {
                vh.name.setText(vh.name.getText() + "\n(待确认)");
            }
            vh.price.setText(dish.getTimePrice() + "/" + orderDish.getUnitCodename());

            // A selected row shows the tick image and appends the time from data1, parsed as a
            // long timestamp.
            if (mStates.get(position)) {
                vh.imgSelected.setVisibility(View.VISIBLE);
                vh.name.setText(vh.name.getText() + "\n" + OtherUtil.getYMDHM(Long.parseLong(dish.getData1())));
            } else {
                vh.imgSelected.setVisibility(View.GONE);
            }

            // Only timed dishes with a DishTimer record get the start/pause button. A nonzero
            // start value means the timer is running.
            if (orderDish.getUnitCode() == AppContext.TIME_UNIT_CODE) {// 计时
                boolean isStart;
                DishTimer dishTimer = helper.getDishTimer(dish.getId());
                if (dishTimer != null) {
                    if (dishTimer.getStart() != 0) {// 计时
                        isStart = true;
                    } else {
                        isStart = false;
                    }
                    if (isStart) {
                        vh.startAndPause.setText("暂 停");
                    } else {
                        vh.startAndPause.setText("开 始");
                    }
                    vh.startAndPause.setVisibility(View.VISIBLE);
                    // The running flag is captured when the row is bound. The click pauses or
                    // starts that dish's timer, and notifyDataSetChanged rebinds the row so the
                    // label and captured flag follow the new state.
                    final boolean f = isStart;
                    vh.startAndPause.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (f) {
                                orderUtil.setDishPause(dish.getId());
                            } else {
                                orderUtil.setDishStart(dish.getId());
                            }
                            DishAdapter.this.notifyDataSetChanged();
                        }
                    });

                } else {
                    vh.startAndPause.setVisibility(View.GONE);
                }

            } else {
                vh.startAndPause.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Marks a position as selected and redraws the grid. The position must be within mStates,
         * which getDishs sizes to dishList.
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
            TextView price;
            TextView count;
            TextView kw;
            Button startAndPause;
            ImageView imgSelected;
        }
    }

    // 挂单给执行客户
    private void extend() {
        // Confirms hanging the unpaid part of the order on the bound member. The order moves to
        // state 9 with the member's name, phone and id, and an ExtendInfo record stores the amount
        // due.
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("没有会员信息，请先绑定会员").setIcon(android.R.drawable.ic_dialog_info)
                .setMessage("确定将该单挂到会员：" + orderMember.getData3())
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // State 9 with data8 9 marks the order as hung. data7 stores the member
                        // id.
                        orderingInfo.setState(9);
                        orderingInfo.setUploadState(0);
                        orderingInfo.setManagerId(managerId);
                        orderingInfo.setData8(9);
                        orderingInfo.setClientName(orderMember.getData3());
                        orderingInfo.setUploadState(0);
                        orderingInfo.setClientPhone(orderMember.getPhone());
                        orderingInfo.setData7(orderMember.getMid());
                        helper.updataOrder(orderingInfo);

                        // 插入挂单
                        ExtendInfo extendInfo = new ExtendInfo();
                        extendInfo.setOrderCode(orderCode);
                        extendInfo.setMid(orderMember.getMid());
                        // The hung amount is the price less the advance, for example 120 - 20 =
                        // 100.
                        extendInfo.setPrice(orderingInfo.getPrice() - yufu);
                        extendInfo.setTimeMillis(System.currentTimeMillis());
                        extendInfo.setTel(orderMember.getPhone());
                        helper.saveExtend(extendInfo);

                        // The screen is rebuilt so the hung state and hung amount show at once.
                        initView();
                    }
                })
                .show();
    }

    // 折扣信息等设置修改
    private void setDishDisCount(final OrderDish dInfo) {

        // Opens a dialog for a per-dish discount or price override. The confirm button applies the
        // input, and the "恢复原价" (restore original price) button reloads the price from the dish
        // definition.
        final EditText disText = new EditText(context);
        disText.setTextSize(20);
        // Raw numeric input sets the soft keyboard; the text still goes through Double.parseDouble
        // below.
        disText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        disText.setTextColor(getResources().getColor(R.color.white));
        disText.setBackgroundResource(R.drawable.input_base);
        disText.setHint("请输入折扣或折后价格");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("单品打折");
        builder.setMessage("注：小于1为折扣值，大于1为折后价格");
        builder.setView(disText);
        builder.setPositiveButton("确 定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String dis = disText.getText().toString();
                // Empty input shows a toast and changes nothing.
                if (OtherUtil.isNullOrEmpty(dis)) {
                    LogAndToast.tt(context, "请输入折后价格");

                } else {
                    double newP, disP = Double.parseDouble(dis);
                    // The current price goes to data6 before it changes. The adapter later
                    // compares against it to show the discount label.
                    dInfo.setData6(dInfo.getTimePrice() + "");
                    // When bit 1 of isDiscount is set, the order's discountPrice is recomputed
                    // from the order price and this dish's current price, then saved before the
                    // dish changes.
                    if ((dInfo.getIsDiscount() & 1) == 1) {
                        double disPrice = orderingInfo.getPrice();
                        disPrice = Arith.jian(disPrice, dInfo.getTimePrice());
                        orderingInfo.setDiscountPrice(disPrice);
                        helper.updataOrder(orderingInfo);
                    }
                    // isDiscount becomes 6 for any dish changed here, whatever it was before.
                    dInfo.setIsDiscount(6);

                    // A value below 1 is a rate applied to the current price; for example 0.8
                    // takes this path. A value of 1 or more, such as 18, becomes the new price as
                    // typed.
                    if (disP < 1) {
                        newP = Arith.cheng(dInfo.getTimePrice(), disP);
                    } else {
                        newP = disP;
                    }
                    dInfo.setTimePrice(newP);
                    helper.updateOrderDish(dInfo, orderingInfo.getOrderCode());
                    // initView re-requests the rows from LanHelper, and getDishs re-totals the
                    // rows already in memory.
                    initView();
                    getDishs(false);
                }
            }
        });
        builder.setNegativeButton("恢复原价", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DishInfo dishInfo = helper.getDishById(dInfo.getDishId());
                // When the dish has a start and a stop date and the current time falls inside
                // them, the timed price is restored; otherwise the regular price is. data6 gets
                // the timed price in every branch.
                if (dishInfo.getStartDate() != 0 && dishInfo.getStopDate() != 0) {
                    if (TimeUtil.isInTime(dishInfo.getStartDate(), dishInfo.getStopDate(), dishInfo.getStartTime(),
                            dishInfo.getStopTime())) {
                        dInfo.setTimePrice(Double.parseDouble(dishInfo.getTimePrice()));
                        dInfo.setData6(dishInfo.getTimePrice());
                    } else {
                        dInfo.setTimePrice(Double.parseDouble(dishInfo.getPrice()));
                        dInfo.setData6(dishInfo.getTimePrice());
                    }
                } else {
                    dInfo.setTimePrice(Double.parseDouble(dishInfo.getPrice()));
                    dInfo.setData6(dishInfo.getTimePrice());
                }
                // The discount flags also go back to the dish definition's value, undoing the 6
                // set above.
                dInfo.setIsDiscount(dishInfo.getIsDiscount());
                helper.updateOrderDish(dInfo, orderingInfo.getOrderCode());
                getDishs(false);
            }
        });

        builder.setNeutralButton("取 消", null);

        builder.show();

    }

    // 转菜／多转一
    private void dishZT(final List<OrderDish> tuiList) {
        // Asks how many units of one selected dish to transfer, then sends the matching stored
        // rows to the desk picker. The stepper is bounded by the selected row's integer quantity,
        // so a decimal quantity there would fail Integer.parseInt.
        final int zcCount = Integer.parseInt(tuiList.get(0).getNums());

        View view = LayoutInflater.from(context).inflate(R.layout.zhuancai_dialog, null);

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
                // All stored rows of this dish and taste are fetched, so the chosen count can be
                // spread over several rows.
                DishInfo dishInfo = helper.getDishById(tuiList.get(0).getDishId());
                List<OrderDish> tDishs = helper.getOrderDishList(orderCode, tuiList.get(0).getDishId(),
                        tuiList.get(0).getTastes());
                int iCount;
                int tCount = Integer.parseInt(count.getText().toString());
                List<OrderDish> chuanList = new ArrayList<OrderDish>();
                // Rows are taken in order until the count is used up, and a row bigger than the
                // remainder is cut down to it. For example, rows of 2 and 3 with a count of 4 send
                // rows of 2 and 2.
                for (int i = 0; i < tDishs.size(); i++) {
                    iCount = Integer.parseInt(tDishs.get(i).getNums());
                    if (tCount <= 0)
                        break;
                    if (tCount < iCount) {
                        // These quantity changes are made on the fetched objects and passed in the
                        // intent; nothing is saved to the database here.
                        tDishs.get(i).setNums(tCount + "");
                        tDishs.get(i).setFoodUnits(tCount + dishInfo.getUnitCodename());
                        chuanList.add(tDishs.get(i));
                        tCount = tCount - iCount;
                    } else {
                        chuanList.add(tDishs.get(i));
                        tCount = tCount - iCount;
                    }
                }
                // The selected row is relabelled with the chosen count before the picker opens.
                tuiList.get(0).setNums(count.getText() + "");
                tuiList.get(0).setFoodUnits(count.getText() + dishInfo.getUnitCodename());
                Intent intent = new Intent(context, OrderDesksActivity.class);
                intent.putExtra("dish_zhuan", true);
                intent.putExtra("dishList", (Serializable) chuanList);
                intent.putExtra("zhuan", true);
                intent.putExtra("orderCode", orderingInfo.getOrderCode());
                intent.putExtra("deskId", orderingInfo.getDeskId());
                startActivity(intent);

            }
        });

        builder.create().show();

        View.OnClickListener ztClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int jc = Integer.parseInt(count.getText().toString());

                switch (v.getId()) {
                    case R.id.zc_jian:
                        // The minus button stops at 1 and the plus button at the selected
                        // quantity, so the count stays between 1 and zcCount.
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
                    default:

                        break;
                }

            }
        };

        jia.setOnClickListener(ztClick);
        jian.setOnClickListener(ztClick);

    }

    /**
     * Sends an urge ticket to each kitchen involved in the selected dishes. The first loop gathers
     * kitchen ids, skipping set-meal headers (data7 1) but including each chosen sub-dish's
     * kitchen. The second loop builds one text ticket and one JSON-like list per kitchen and hands
     * both to PrinterKit.cui.
     */
    private void cuicai() {
        List<Integer> kidList = new ArrayList<Integer>();
        for (int i = 0; i < tuiList.size(); i++) {
            DishInfo dishInfo = helper.getDishById(tuiList.get(i).getDishId());
            int kitid = dishInfo.getKitId();
            if (dishInfo.getData7() != 1) {
                if (!kidList.contains(kitid)) {
                    kidList.add(kitid);
                }

            }
            // A set meal's chosen sub-dishes are found by dish id and the row's data1 tag. They
            // are converted to OrderDish objects and attached to the selected row for the printing
            // loop below.
            List<SetMealGroupDishCoosed> coosedList = helper.getSetMealGroupChooseDishes(tuiList.get(i).getDishId(),
                    Long.parseLong(tuiList.get(i).getData1()));
            if (coosedList != null) {
                List<OrderDish> setMealsDishesss = new ArrayList<OrderDish>();
                for (SetMealGroupDishCoosed smgdc : coosedList) {
                    LogAndToast.i("套餐 菜品 id  ---" + (int) smgdc.getSubDishId());

                    DishInfo dishInfo_c = helper.getDishById((int) smgdc.getSubDishId());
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
        // One buffer per kitchen, indexed in the same order as kidList.
        StringBuffer[] cui = new StringBuffer[kidList.size()];
        for (int k = 0; k < kidList.size(); k++) {
            int kitId = kidList.get(k);
            // getkit's result is dereferenced for set meals below without a null check, so a
            // kitchen record is expected for each collected id.
            KitPrintInfo kitPrintInfoDish = helper.getkit(kitId);

            cui[k] = new StringBuffer();
            cui[k].append("桌号：" + deskName);
            cui[k].append("\r\n" + OtherUtil.getYMDHM());
            String jsonStr = "[";

            for (int c = 0; c < tuiList.size(); c++) {
                OrderDish dish = tuiList.get(c);
                DishInfo dishInfo = helper.getDishById(dish.getDishId());
                // For a set meal, only sub-dishes of this kitchen whose isDiscount has bit 2 are
                // listed. The meal name is printed once before the first of them, and the meal
                // adds nothing to the JSON list.
                if (dishInfo.getData7() == 1) {
                    boolean printSetMealTitleOnly = false;
                    for (OrderDish setMealDish : dish.getSetMealDishes()) {
                        DishInfo setMealDishInfo = helper.getDishById(setMealDish.getDishId());
                        if (kitPrintInfoDish.getKid() == setMealDishInfo.getKitId()
                                && (setMealDishInfo.getIsDiscount() & 2) == 2) {
                            if (!printSetMealTitleOnly) {
                                cui[k].append(dishInfo.getName() + "\n");
                                printSetMealTitleOnly = true;
                            }
                            new StringBuilder();
                            cui[k].append("->" + setMealDishInfo.getName() + "\n");
                            if (!OtherUtil.isNullOrEmpty(setMealDish.getTastes())) {
                                if (setMealDish.getTastes().equals(""))
                                    cui[k].append("\r\n");
                                else
                                    cui[k].append(setMealDish.getTastes() + "\r\n");

                            }
                        }
                    }
                } else {
                    // jsonStr and the ticket text list only the dishes of this kitchen.
                    if (dishInfo.getKitId() != kitId) {
                        continue;
                    }
                    // Entries after the first are comma-separated, so two dishes give
                    // "[{...},{...}]".
                    if (!jsonStr.equals("[")) {
                        jsonStr += ",";
                    }
                    {
                        jsonStr += "{";
                        jsonStr += "timeMillis:" + System.currentTimeMillis();
                        jsonStr += ",id:" + dishInfo.getId();
                        jsonStr += ",dishId:" + dishInfo.getDishId();
                        jsonStr += ",dishName:" + dishInfo.getName();
                        jsonStr += "}";
                    }

                    int kid = dishInfo.getKitId();
                    if (kid == kitId) {
                        cui[k].append("\r\n" + dishInfo.getName());
                        if (tuiList.get(c).getTastes().equals(""))
                            cui[k].append("\r\n");
                        else {
                            cui[k].append("\r\n" + tuiList.get(c).getTastes());
                        }
                    }
                }
            }
            jsonStr += "]";
            // PrinterKit is built without an order code. The kitchen id travels as a string next
            // to the ticket text and the list.
            PrinterKit Kit = new PrinterKit(context, null, -1, false);
            Kit.cui(cui[k], kitId + "", jsonStr);

        }

    }

    /**
     * Cancels the order. When an advance payment exists it hands over to CancelOrderActivity;
     * otherwise it asks for confirmation and calls canel.
     */
    private void cancelOrder() {
        String msg = "确定取消该订单吗？";

        // 查询预结信息
        AdvanceInfo advanceInfo = helper.getAdvInfo(orderCode);
        double cash = 0, card = 0;
        // yufu is refreshed from the advance record, so a prepaid order takes the refund screen
        // instead of the dialog.
        if (advanceInfo != null) {
            yufu = advanceInfo.getMoney();
            cash = advanceInfo.getCash();
            card = advanceInfo.getCard();
        }

        if (yufu > 0) {// 有预结记录
            Intent intent = new Intent(context, CancelOrderActivity.class);
            intent.putExtra("orderCode", orderCode);
            startActivity(intent);
            return;
        }

        // With state fixed at 102, the else branch builds a single "确认" (confirm) button that
        // calls canel(102).
        final int state = 102;
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle("取消订单");
        ad.setMessage(msg);
        ad.setNegativeButton("取消", null);
        if (state == 1) {
            ad.setPositiveButton("退现金", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    canel(100);
                }
            });
            ad.setNeutralButton("存入余额", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    canel(101);
                }
            });
        } else {
            final int finalState = state;
            ad.setPositiveButton("确认", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    canel(finalState);
                }
            });
        }
        ad.create();
        ad.show();
    }

    /**
     * Marks the order cancelled (-2) and queues cancel tickets for the cashier and for each
     * kitchen that has dishes on the order. It then asks the print service to run with type 1 and
     * closes the screen.
     */
    private void canel(int op) {
        // The option code passed in is stored in the order's discount field before the save.
        orderingInfo.setDiscount(op);
        // 取消订单
        orderingInfo.setState(-2);
        orderingInfo.setUploadState(0);
        orderingInfo.setManagerId(managerId);
        orderingInfo.setData8(-2);
        helper.updataOrder(orderingInfo);
        // helper.upPrint runs on this order's print records before the new cancel tickets are
        // saved.
        helper.upPrint(orderingInfo.getOrderCode());
        // The first ticket goes to print target "-102", the same id that refund runner tickets
        // use.
        PrintInfo info = new PrintInfo();
        info.setBody("取消订单");
        info.setTitle("取消订单");
        info.setOrderCode(orderingInfo.getOrderCode());
        info.setDesk(deskName);
        info.setOper(AppContext.REAL_NAME);
        info.setPrintIp("-102");
        info.setTime(OtherUtil.getYMDHM(System.currentTimeMillis()));
        info.setAddress("");
        helper.savePrint(info);

        // One PrintInfo object is reused for every kitchen, each time with the kitchen's name in
        // the title and its id as the print target. Kitchens without a record are skipped.
        List<Integer> kitId = orderUtil.getKids(orderingInfo.getOrderCode());
        for (int i = 0; i < kitId.size(); i++) {
            int kit = kitId.get(i);
            KitPrintInfo kitPrintInfo = helper.getkit(kit);
            if (kitPrintInfo != null) {
                info.setTitle(kitPrintInfo.getName() + "取消订单");
                info.setPrintIp(kit + "");
                helper.savePrint(info);
            }
        }

        Intent intent = new Intent();
        intent.putExtra("type", 1);
        OtherUtil.sendToPrint(context, intent);
        finish();
    }

    /**
     * Refunds the selected dishes, with a reason. A single selected row with a whole-number
     * quantity above 1 gets a dialog with a count stepper and reason buttons. Any other selection
     * gets a reason list and refunds every selected dish in full.
     */
    private void tuicai() {
        // Default reason, "上菜过慢" (served too slowly), matching the reason button highlighted first
        // below.
        mReason = "上菜过慢";
        final String c = tuiList.get(0).getNums();
        // The quantity is split at the dot. "3" gives one part and parses to 3, so it takes the
        // stepper path; "2.5" gives two parts and takes the list path.
        String[] cs = c.split("\\.");
        if (tuiList.size() == 1 && cs.length == 1 && Integer.parseInt(c) > 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.tui_dialog_view, null);
            final Button man = (Button) view.findViewById(R.id.tui_man);
            man.setBackgroundResource(R.drawable.button_cheng);
            LogAndToast.i("tuicai-------------------------------------  ");
            // A one-element array lets the listeners below track and replace the highlighted
            // reason button.
            final Button[] temp = {man};
            Button cuo = (Button) view.findViewById(R.id.tui_cuo);
            Button chong = (Button) view.findViewById(R.id.tui_chong);
            Button other = (Button) view.findViewById(R.id.tui_other);
            final Button jia = (Button) view.findViewById(R.id.tui_jia);
            Button jian = (Button) view.findViewById(R.id.tui_jian);
            final TextView tuiCountTv = (TextView) view.findViewById(R.id.tui_count);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("退 菜");
            builder.setView(view);
            builder.setNeutralButton("退 菜", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tuiDish = tuiList.get(0);
                    OrderDish dish = tuiDish;
                    // The refund count comes from the stepper text, and nowCount is the selected
                    // row's quantity after the refund.
                    double tuiCount = Double.parseDouble(tuiCountTv.getText().toString()), nowCount;
                    nowCount = Arith.jian(Double.parseDouble(dish.getNums()), tuiCount);
                    // 退菜时优惠信息
                    double nowDisCountPrice = 0;
                    String strTui = (tuiCount) + "";
                    // n drops any fraction of the remaining count before it becomes the row's
                    // quantity.
                    int n = (int) nowCount;
                    dish.setNums(n + "");
                    String danwei = dish.getFoodUnits();
                    // The unit is the last character of foodUnits, so "3份" gives "份". A whole
                    // refund count such as 2.0 is written as "2".
                    danwei = danwei.substring(danwei.length() - 1);
                    // 表明退的数量是整数
                    if (tuiCount == (int) tuiCount)
                        strTui = (int) tuiCount + "";
                    // A row left with under 1 unit is marked refunded in full (status -1,
                    // addOrChange -1, data8 1). Otherwise it stays active (status 0) with
                    // addOrChange 2.
                    if (nowCount < 1) {
                        dish.setDishStat(-1);
                        dish.setAddOrChange(-1);
                        dish.setData8(1);
                        dish.setData2(strTui + danwei);
                    } else {
                        dish.setDishStat(0);
                        dish.setAddOrChange(2);
                        dish.setData2(strTui + danwei);
                    }
                    dish.setJiacai(1);
                    dish.setStrTui("  *" + mReason);
                    dish.setUploadState(0);
                    dish.setFoodUnits(n + danwei);
                    double xiaoji = Arith.cheng(tuiCount, dish.getTimePrice());
                    // Only dishes with isDiscount bit 1 carry their refunded subtotal into the
                    // order's discount adjustment.
                    if ((dish.getIsDiscount() & 1) == 1) {
                        nowDisCountPrice = xiaoji;
                    }
                    dish.setData3(managerId + "");
                    if (StringUtils.isEmpty(dish.getTastes())) {
                        dish.setTastes("");
                    }
                    // The stored rows for this dish and taste share the refund. For example, rows
                    // of 2 and 3 with a refund of 3: the first row becomes 0 (status -1) and the
                    // second keeps 2, and each is saved with its refunded part in data2.
                    List<OrderDish> tuiDish = helper.getOrderDishList(orderCode, dish.getDishId(), dish.getTastes());
                    int tCount = (int) tuiCount;
                    for (int i = 0; i < tuiDish.size(); i++) {
                        OrderDish dish1 = tuiDish.get(i);
                        int iCount = Integer.parseInt(dish1.getNums());
                        if (tCount <= 0) {
                            break;
                        }
                        if (tCount < iCount) {
                            dish1.setNums(iCount - tCount + "");
                            dish1.setDishStat(0);
                            dish1.setAddOrChange(2);
                            dish1.setData2(tCount + danwei);
                            dish1.setStrTui("  *" + mReason);
                            dish1.setUploadState(0);
                            dish1.setFoodUnits(iCount - tCount + danwei);
                            tCount = tCount - iCount;
                            helper.upOrderDish(dish1, dish.getOrderCode());
                        } else {
                            dish1.setNums("0");
                            dish1.setDishStat(-1);
                            dish1.setAddOrChange(2);
                            dish1.setData2(iCount + danwei);
                            dish1.setStrTui("  *" + mReason);
                            dish1.setUploadState(0);
                            dish1.setFoodUnits("0" + danwei);
                            tCount = tCount - iCount;
                            helper.upOrderDish(dish1, dish.getOrderCode());
                        }

                    }

                    // The order price is re-read from index 2 of OrderUtil.getTotalPrice after the
                    // row updates, so it reflects them.
                    List<?> payList = orderUtil.getTotalPrice(orderCode);
                    double pr = (Double) payList.get(2);
                    orderingInfo.setPrice(pr);
                    orderingInfo.setDiscountPrice(
                            Arith.jian(orderingInfo.getDiscountPrice(), nowDisCountPrice));// 总金额部分退，优惠部分处理退菜金额，商品单品优惠
                    orderingInfo.setUploadState(0);
                    orderingInfo.setManagerId(managerId);
                    // data8 7 marks the refund update on the order record.
                    orderingInfo.setData8(7);
                    helper.updataOrder(orderingInfo);

                    tuiList.clear();
                    // The rows are fetched again, so solve redraws the grid and re-totals.
                    lanHelper.getOrderDish(OrderActivity.this, OrderActivity.this.orderCode, memberId);
                    LogAndToast.t(context, "退菜成功!");
                    // 菜品打印信息

                    DishInfo dishInfo = helper.getDishById(dish.getDishId());
                    KitPrintInfo kitPrintInfo = helper.getkit(dishInfo.getKitId());
                    PrintInfo printInfo = new PrintInfo();

                    // Bit 4 of isDiscount queues a kitchen refund ticket for the dish's kitchen.
                    // When that kitchen's data8 is 1, the body is replaced with the JSON array
                    // built here.
                    if ((dish.getIsDiscount() & 4) == 4) {// 打印出品单(退)
                        JSONArray sbArray = new JSONArray();
                        JSONObject object = new JSONObject();
                        try {
                            object.put("dishId", dishInfo.getDishId());
                            object.put("unitName", dishInfo.getUnitCodename());
                            object.put("num", dish.getNums().replace(",", "."));
                            object.put("taste", dish.getTastes());
                            object.put("return", dish.getStrTui());
                            object.put("id", dish.getId());
                            object.put("timeMillis", dish.getData1());
                            object.put("dishName", dishInfo.getName());
                            object.put("reNum", tuiCountTv.getText().toString());
                            sbArray.put(object);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        printInfo.setTitle(kitPrintInfo.getName() + "退菜");
                        String tastes = dish.getTastes();
                        if (tastes == null || tastes.equals(""))
                        {
                            tastes = dish.getStrTui();
                        } else {
                            tastes += "\r\n" + dish.getStrTui();
                        }
                        printInfo.setBody(dishInfo.getName() + "（" + tuiCountTv.getText().toString() + danwei + "）"
                                + "\r\n" + tastes);
                        if (kitPrintInfo.getData8() == 1) {
                            printInfo.setBody(sbArray + "");
                        }
                        printInfo.setDesk(deskName);
                        printInfo.setOper(orderingInfo.getData1());
                        printInfo.setOrderCode(orderingInfo.getOrderCode());
                        printInfo.setType(1);
                        printInfo.setIsPrint(0);
                        if (isTakeOut) {
                            printInfo.setDesk(orderingInfo.getClientName());
                        }
                        printInfo.setTime(OtherUtil.getYMDHM() + "");
                        printInfo.setPrintIp(kitPrintInfo.getKid() + "");
                        printInfo.setPhone(orderingInfo.getClientPhone() + "");
                        printInfo.setAddress(orderingInfo.getClientAdd() + "");
                        helper.savePrint(printInfo);
                    }

                    // Bit 2 queues a runner refund ticket to print target -102, built the same way
                    // but always with a text body.
                    if ((dish.getIsDiscount() & 2) == 2) {// 打印传菜单
                        String tastes = dish.getTastes();
                        if (tastes == null || tastes.equals(""))
                        {
                            tastes = dish.getStrTui();
                        } else {
                            tastes += "\r\n" + dish.getStrTui();
                        }
                        KitPrintInfo kitPrintInfoDish = helper.getkit(-102);
                        PrintInfo printInfo1 = new PrintInfo();
                        printInfo1.setTitle("传菜单（退）");
                        printInfo1.setBody(dishInfo.getName() + "（" + tuiCountTv.getText().toString() + danwei + "）"
                                + "\r\n" + tastes);
                        printInfo1.setDesk(deskName);
                        printInfo1.setOper(orderingInfo.getData1());
                        printInfo1.setOrderCode(orderingInfo.getOrderCode());
                        printInfo1.setType(2);
                        printInfo1.setIsPrint(0);
                        if (isTakeOut) {
                            printInfo1.setDesk(orderingInfo.getClientName());
                        }
                        printInfo1.setTime(OtherUtil.getYMDHM() + "");
                        printInfo1.setPrintIp(-102 + "");
                        printInfo1.setPhone(orderingInfo.getClientPhone() + "");
                        printInfo1.setAddress(orderingInfo.getClientAdd() + "");
                        helper.savePrint(printInfo1);

                    }

                    // A statement with PrinterKit type 41 is printed for a single synthetic row
                    // carrying the refunded count and the dish's price fields.
                    PrinterKit kit = new PrinterKit(OrderActivity.this.context, orderingInfo.getOrderCode(),
                            41, isTakeOut);

                    List<OrderDish> dList = new ArrayList<OrderDish>();
                    OrderDish iDish = new OrderDish();
                    iDish.setDishId(dish.getDishId());
                    iDish.setData6(dish.getData6());
                    iDish.setOrderCode(dish.getOrderCode());
                    iDish.setNums(tuiCountTv.getText().toString());
                    iDish.setTimePrice(dish.getTimePrice());
                    iDish.setData2(dish.getData2());
                    iDish.setFoodUnits(dish.getFoodUnits());
                    iDish.setData5(dish.getData5());
                    dList.add(iDish);
                    kit.statement(orderingInfo, dList);

                    OtherUtil.sendToUp(OrderActivity.this.context);

                }

            });
            builder.setNegativeButton("取 消", null);
            builder.create().show();

            // In this branch the quantity has no dot, so the count starts at "1".
            if (cs.length > 1) {
                tuiCountTv.setText(c + "");
            } else {
                tuiCountTv.setText("1");
            }

            View.OnClickListener click1 = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.tui_jian:
                            int jcn = Integer.parseInt(tuiCountTv.getText().toString());
                            if (jcn > 1)
                                jcn -= 1;
                            tuiCountTv.setText(jcn + "");
                            break;
                        case R.id.tui_jia:
                            int jc = Integer.parseInt(tuiCountTv.getText().toString());
                            // The plus button stops at the selected row's quantity and the minus
                            // button at 1.
                            if (jc < Integer.parseInt(c))
                                jc += 1;

                            tuiCountTv.setText(jc + "");
                            break;
                        case R.id.tui_man:
                            // Each reason button restores the previous highlight, sets mReason and
                            // becomes the highlighted one.
                            if (temp[0] != null) {
                                temp[0].setBackgroundResource(R.drawable.button_xianhui);
                            }
                            mReason = "上菜过慢";
                            setColor(v);
                            temp[0] = (Button) v;
                            break;
                        case R.id.tui_cuo:
                            if (temp[0] != null) {
                                temp[0].setBackgroundResource(R.drawable.button_xianhui);
                            }
                            mReason = "点错菜";
                            setColor(v);
                            temp[0] = (Button) v;
                            break;
                        case R.id.tui_chong:
                            if (temp[0] != null) {
                                temp[0].setBackgroundResource(R.drawable.button_xianhui);
                            }
                            mReason = "点重复";
                            setColor(v);
                            temp[0] = (Button) v;
                            break;
                        case R.id.tui_other:
                            if (temp[0] != null) {
                                temp[0].setBackgroundResource(R.drawable.button_xianhui);
                            }
                            mReason = "其他原因";
                            setColor(v);
                            temp[0] = (Button) v;
                            break;

                        default:
                            break;
                    }
                }

                private void setColor(View v) {
                    v.setBackgroundResource(R.drawable.button_cheng);
                }
            };

            if (cs.length == 1) {
                jia.setOnClickListener(click1);
                jian.setOnClickListener(click1);
            }
            man.setOnClickListener(click1);
            cuo.setOnClickListener(click1);
            chong.setOnClickListener(click1);
            other.setOnClickListener(click1);

        } else {

            // Reason list for multi-select or fractional refunds. Item 0 is preselected, matching
            // the default mReason.
            final String str[] = {"上菜过慢", "点错菜", "点重复", "其他原因"};

            new AlertDialog.Builder(context).setTitle("退 菜")
                    .setSingleChoiceItems(str, 0, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mReason = str[which];
                        }
                    }).setNegativeButton("取 消", null).setPositiveButton("退 菜", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Every stored row matching each selected dish and taste is refunded in full.
                    // p and dp accumulate the refunded subtotals, and dp only for rows whose
                    // isDiscount has bit 1.
                    double p = 0, dp = 0, xiaoji;
                    for (int i = 0; i < tuiList.size(); i++) {
                        LogAndToast.i("tui  " + tuiList.get(i).getNums());
                        List<OrderDish> tuiDish = helper.getOrderDishList(orderCode, tuiList.get(i).getDishId(),
                                tuiList.get(i).getTastes());
                        for (int j = 0; j < tuiDish.size(); j++) {
                            LogAndToast.i("tui222  " + tuiList.get(i).getNums());
                            OrderDish dish = tuiDish.get(j);
                            String nums = dish.getNums();
                            dish.setDishStat(-1);
                            dish.setNums("0");
                            dish.setJiacai(1);
                            dish.setStrTui("  *" + mReason);
                            dish.setAddOrChange(-1);
                            // A comma decimal such as "1,5" is rebuilt as "1.5" before parsing.
                            String[] ns = nums.split(",");
                            if (ns.length > 1) {
                                nums = ns[0] + "." + ns[1];
                            }
                            xiaoji = Arith.cheng(Double.parseDouble(nums), dish.getTimePrice());
                            if ((dish.getIsDiscount() & 1) == 1) {
                                dp = Arith.jia(dp, xiaoji);
                            }
                            p = Arith.jia(p, xiaoji);
                            dish.setUploadState(0);
                            dish.setData8(1);
                            // data2 keeps the row's former unit label as the refunded amount,
                            // since the quantity is now "0".
                            dish.setData2(dish.getFoodUnits());
                            helper.upOrderDish(dish, orderingInfo.getOrderCode());
                        }
                    }

                    // The price is recomputed from the updated rows, and the discount is reduced
                    // by dp.
                    orderingInfo.setPrice(orderUtil.getTotalPrice(orderCode).get(2));
                    orderingInfo.setDiscountPrice(Arith.jian(orderingInfo.getDiscountPrice(), dp));// 总金额部分退，优惠部分处理退菜金额
                    orderingInfo.setUploadState(0);
                    orderingInfo.setManagerId(managerId);
                    orderingInfo.setData8(7);
                    helper.updataOrder(orderingInfo);

                    tuiList.clear();
                    // getDishs re-totals the rows still in memory, then the runnable reloads the
                    // order and its rows from LanHelper 10 ms later.
                    getDishs(false);
                    handler.postDelayed(runnable, 10);
                    OtherUtil.sendToUp(context);
                    LogAndToast.tt(context, "退菜成功!");

                    PrinterKit kit = new PrinterKit(OrderActivity.this.context, orderingInfo.getOrderCode(),
                            41, isTakeOut);
                    // Prints the refund through PrinterKit type 41 using jiacai.
                    kit.jiacai();
                }
            }).create().show();
        }
    }

    /**
     * Binds a member to the order before hanging it. The typed phone number or card number is
     * looked up with getCustomerListByKey, copied into orderMember and saved, then the screen is
     * rebuilt.
     */
    private void searchCustomer() {
        final EditText editText = new EditText(this);
        editText.setHint("手机号码|会员卡号");
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("没有会员信息，请先绑定会员").setIcon(android.R.drawable.ic_dialog_info).setView(editText)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String p = editText.getText().toString();
                        // The result is dereferenced straight away, so this expects the key to
                        // match a customer.
                        CustomerInfo tempInfo = dbHelper.getCustomerListByKey(p, true);

                        // An empty member record is created only when none is bound yet; an
                        // existing one is overwritten field by field.
                        if (orderMember == null) {// 如果是空，则创建一个新的订单->客户信息
                            orderMember = new OrderMember();
                        }
                        orderMember.setMid(tempInfo.getMid());
                        orderMember.setOrderCode(orderingInfo.getOrderCode());
                        orderMember.setPhone(tempInfo.getTel());
                        orderMember.setData3(tempInfo.getUserName());
                        orderMember.setData4(tempInfo.getAddress());
                        orderMember.setPhone(tempInfo.getTel());

                        // 本地保存
                        helper.saveOrderMember(orderMember);

                        // Rebuilding makes memberId and the shown client details pick up the new
                        // member. The hang button then goes to extend on its next press.
                        initView();
                    }
                })
                .show();
    }

}
