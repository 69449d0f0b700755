/*
 * Shows one order, identified by a code passed in the arguments, and lets staff change it. The
 * order and its dish lines are read from the local DatabaseHelper into header views and a dish
 * grid, along with a used-time clock. Every button goes through the shared click listener, which
 * edits the order, writes it back through the helper, starts uploads and printing, or replaces
 * this fragment with another one. If the order is not stored locally yet, getData asks GetData to
 * fetch it. A Handler-posted runnable then re-reads the database until the order appears and calls
 * initView. Tapped grid items collect in tuiList, and the adapter draws checkmarks from mStates.
 * getDishs reloads the lines, clears both lists and recomputes the time-based extra charge, so it
 * depends on initView having created the adapter and the price view.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerUI.MyActivity;

import java.util.ArrayList;
import java.util.List;

public class Order extends Fragment {

    /**
     * Code is the order code from the "orderCode" argument and stays "" without one. It keys every
     * lookup of the order, its dish lines and its display.
     */
    private String Code = "", strDate = "", strPrice = "";
    private TextView count, desk, textState, price;
    private TextView usedTimeTv;

    /**
     * Created in initView only; getDishs calls notifyDataSetChanged on it, so getDishs must not
     * run before initView.
     */
    private DishAdapter adapter;
    private Button twoD, fanJZ, dayinShouyinDan, pauseBtn;
    private ImageView orderTwoD;
    private JPushReceiver jPushReceiver;

    private DatabaseHelper helper;
    private View view;
    private OrderingInfo orderingInfo;
    /**
     * Grid data, replaced wholesale by getDishs from the database; the adapter reads this field
     * directly, so a reassignment plus notify is enough to refresh.
     */
    private List<OrderDish> dishList = new ArrayList<>();
    /**
     * Dish lines the user has tapped; the return, transfer and urge-kitchen actions read it, and
     * getDishs and onResume empty it.
     */
    private List<OrderDish> tuiList = new ArrayList<>();
    /**
     * One flag per position of dishList; getDishs rebuilds it with one false per line so the
     * adapter's get(position) stays in range.
     */
    private ArrayList<Boolean> mStates = new ArrayList<>();
    private Context context;

    private int deskId;
    private String deskName;
    /**
     * serveMoney is the extra charge getDishs derives from time-billed lines; totalConsumption is
     * the stored order price combined with it, as shown in the price view.
     */
    private double serveMoney = 0, totalConsumption = 0;
    /**
     * Copy of the order state taken in initView; it picks the branch of the info_js button and the
     * views getState shows.
     */
    private int state;
    private OrderDish tuiDish;
    private int orderType;
    /**
     * isTakeOut is set when the order type is 3 and is passed to PrinterKit and used to hide the
     * transfer button. isPause is true while a start timestamp is stored on the order, meaning the
     * clock is running.
     */
    private boolean isTakeOut, isPause;
    private String mReason;
    private RelativeLayout mRlSix;

    /**
     * Milliseconds of used time: the running segment since the stored start plus the accumulated
     * value kept in the order's data6 string.
     */
    private long totalUsedTime;
    private MyShared myShared;
    /**
     * Counts the 1-second re-posts made by the runnable; at 8 it stops the progress dialog instead
     * of posting again.
     */
    private int downCount;
    Handler handler = new Handler();
    /**
     * Polling step that waits for a fetched order to land in the database. The receiver, the QR
     * toggle and the multi-line return also post it, and each time it finds the order it rebuilds
     * the whole screen through initView.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // handler自带方法实现定时器
            orderingInfo = helper.getOrderByCode(Code);
            // Still missing: retry one second later until the retry budget is spent, then give up
            // silently after stopping the progress dialog.
            if (orderingInfo == null) {
                if (downCount < 8) {
                    handler.postDelayed(this, 1000);
                    downCount++;
                } else
                    OtherUtil.stopPD();
            } else {
                // Found: the dialog is stopped and the screen is built from the freshly read
                // order.
                OtherUtil.stopPD();
                initView();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is kept as the context for the database helper, dialogs, printers and the
        // receiver registration in later callbacks.
        context = getActivity();
        helper = new DatabaseHelper(context);
        myShared = new MyShared(context);
        Bundle bundle = getArguments();
        if (bundle != null)
            Code = bundle.getString("orderCode");
        // The view is inflated before getData because getData may call initView at once, and
        // initView looks everything up in this view.
        view = inflater.inflate(R.layout.fg_order, container, false);

        // Only created here; registration happens in onResume so that it pairs with the unregister
        // in onPause.
        jPushReceiver = new JPushReceiver();
        getData();
        return view;
    }

    @Override
    public void onPause() {
        // Pending changes are pushed upward each time the fragment leaves the foreground, then the
        // receiver registered in onResume is removed.
        super.onPause();
        LogAndToast.i("uploaddata");
        OtherUtil.sendToUp(context);
        context.unregisterReceiver(jPushReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens only for the desk-state update action; a matching broadcast makes the screen
        // reload.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.UPDATA_DESK_STATE);
        context.registerReceiver(jPushReceiver, filter);

        // A resumed screen starts with no selected dish lines.
        tuiList.clear();
    }

    /**
     * Reacts to a desk-state broadcast by re-reading the order a moment later through the polling
     * runnable.
     */
    private class JPushReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogAndToast.i("JPushReceiver:更新菜品");

            // A short delay keeps the reload off the broadcast callback; the runnable calls
            // initView if the order exists.
            handler.postDelayed(runnable, 10);
        }

    }

    /**
     * Loads the order for Code, either straight from the database or by requesting it and polling.
     */
    private void getData() {
        orderingInfo = helper.getOrderByCode(Code);

        // Missing locally: show a progress dialog, schedule the first poll in two seconds and ask
        // GetData for the order with arguments 1 and 0; the runnable takes over from there.
        if (orderingInfo == null) {
            OtherUtil.creatPD(context);
            handler.postDelayed(runnable, 2000);
            new GetData(context).getOrdering(Code, 1, 0);
        } else {
            orderType = orderingInfo.getType();
            // initView sets isTakeOut again for an order that is loaded later by the runnable.
            if (orderType == 3)
                isTakeOut = true;
            initView();
        }
    }

    /**
     * Single listener for every button and the QR image, dispatching on view id. Most branches end
     * by saving orderingInfo through helper.updataOrder and often calling OtherUtil.sendToUp.
     */
    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Fragment f = null;
            FragmentTransaction ft;
            switch (v.getId()) {
                // Back pops the activity-wide fragment manager, returning to the previous screen.
                case R.id.order_back://返回
                    MyActivity.fragmentManager.popBackStack();
                    break;

                // Toggles the QR image; showing it builds a bitmap whose text embeds the order
                // code.
                case R.id.info_twoD://查看二维码
                    if (orderTwoD.getVisibility() == View.GONE) {
                        orderTwoD.setVisibility(View.VISIBLE);
                        Bitmap bitmap = OtherUtil.Create2DCode("http://www.ordering.example/barcode?orderId="
                                + orderingInfo.getOrderCode() + "&type=5&orderType=3");
                        orderTwoD.setImageBitmap(bitmap);
                        // Also schedules a reload in two seconds, so changes made from the QR side
                        // show up on this screen.
                        handler.postDelayed(runnable, 2000);
                    } else {
                        orderTwoD.setVisibility(View.GONE);
                    }
                    break;
                // Tapping the enlarged image hides it again.
                case R.id.order_twoD:
                    orderTwoD.setVisibility(View.GONE);
                    break;
                // Reprints through PrinterKit with code 3 using chongda.
                case R.id.order_info_dayin_shouyindan:// 打印消费清单
                    PrinterKit kit = new PrinterKit(context, orderingInfo.getOrderCode(), 3, false);
                    kit.chongda();
                    break;
                case R.id.info_js://结算
                    // State 4 confirms the order: it sets state 0, marks it for upload with data8
                    // 4, saves, prints all kitchen slips with code 12 and leaves the screen.
                    // Uploads are sent here only when myShared.getUpTime() returns 0.
                    if (state == 4) {
                        orderingInfo.setState(0);
                        orderingInfo.setUploadState(0);
                        orderingInfo.setManagerId(AppContext.MANAGER_ID);
                        orderingInfo.setData8(4);
                        helper.updataOrder(orderingInfo);// 订单状态下单
                        LogAndToast.tt(context, "下单成功!");
                        if (myShared.getUpTime() == 0) {
                            OtherUtil.sendToUp(context);
                        }
                        PrinterKit k = new PrinterKit(context, orderingInfo.getOrderCode(), 12, isTakeOut);
                        k.allPrint();// 打印厨房单
                        MyActivity.fragmentManager.popBackStack();
                    } else if (dishList != null && dishList.size() != 0) {
                        OtherUtil.sendToUp(context);
                        ft = getFragmentManager().beginTransaction();
                        f = new CheckOut();
                        Bundle bundle = new Bundle();
                        bundle.putString("orderCode", orderingInfo.getOrderCode());
                        f.setArguments(bundle);
                        ft.replace(MyActivity.body, f);
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                    break;
                case R.id.info_jia://加菜
                    // Adding dishes is refused for states -2 and 3, the cancelled and finished
                    // states in getState.
                    if (-2 == orderingInfo.getState() || 3 == orderingInfo.getState())
                        return;
                    // OrderAdd receives the desk id, order code and the deskName computed in
                    // initView, under the back-stack name given in addToBackStack.
                    f = new OrderAdd();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isAddDish", true);
                    bundle.putInt("deskId", orderingInfo.getDeskId());
                    bundle.putString("orderCode", orderingInfo.getOrderCode());
                    bundle.putString("deskName", deskName);
                    f.setArguments(bundle);
                    MyActivity.fragmentManager.beginTransaction()
                            .replace(R.id.body, f, "orderAdd")
                            .addToBackStack("OrderListInfoFragments").commit();
                    break;
                case R.id.info_tui://退菜
                    // Returning dishes needs at least one selected line; tuicai reads
                    // tuiList.get(0) unconditionally.
                    if (tuiList.size() == 0) {
                        LogAndToast.tt(context, "请选择菜品进行退菜！");
                        return;
                    }
                    tuicai();
                    break;
                case R.id.info_daying://转台
                    ft = getFragmentManager().beginTransaction();
                    f = new OrderDesks();
                    Bundle bd = new Bundle();
                    // With no selection the whole order is transferred; with a selection only
                    // those lines go, inside a one-element list under "dishList".
                    if (tuiList.size() > 0) {
                        if (tuiList.size() == 1) {
                            String num = tuiList.get(0).getNums();
                            String[] ns = num.split(",");
                            // One selected line with a plain count above 1 first asks how many to
                            // move. For example, "3" opens the dishZT dialog, while "1" or a comma
                            // form like "1,5" skips it.
                            if (ns.length == 1 && Integer.parseInt(num) > 1) {
                                dishZT(tuiList);
                                break;
                            }
                        }
                        bd.putBoolean("dish_zhuan", true);
                        ArrayList list = new ArrayList<>();
                        list.add(tuiList);
                        bd.putParcelableArrayList("dishList", list);
                    }
                    // Both paths mark the transfer with "zhuan" and pass the order code and
                    // current desk id to OrderDesks.
                    bd.putBoolean("zhuan", true);
                    bd.putString("orderCode", orderingInfo.getOrderCode());
                    bd.putInt("deskId", orderingInfo.getDeskId());
                    f.setArguments(bd);
                    ft.replace(MyActivity.body, f);
                    ft.addToBackStack(null);
                    ft.commit();
                    break;
                case R.id.info_yujie://预结
                    // Prints a pre-settlement slip with PrinterKit code 32 and placeholder "-1"
                    // arguments.
                    PrinterKit kit_y = new PrinterKit(context, orderingInfo.getOrderCode(), 32, isTakeOut);
                    kit_y.xianjin(orderingInfo.getOrderCode(), "-1", "-1", "", "", false);
                    break;
                case R.id.info_cui:// 催菜
                    // Urging the kitchen is throttled per order. The last time, saved by saveCui,
                    // is compared with the current time in seconds, and presses within 60 seconds
                    // are refused.
                    long cui = myShared.getCui(orderingInfo.getOrderCode());
                    long now = System.currentTimeMillis() / 1000;
                    if (now - cui < 60) {
                        LogAndToast.tt(context, "请等一会再催");
                        return;
                    }
                    // The time is saved before cuicai runs; with nothing selected cuicai builds no
                    // slips, but the 60-second wait still starts.
                    myShared.saveCui(orderingInfo.getOrderCode());
                    cuicai();
                    break;
                case R.id.info_cancel:// 取消订单
                    // cancelOrder only opens a confirmation dialog; the change happens in its
                    // positive button.
                    cancelOrder();
                    break;
                case R.id.order_info_print:// 打印厨房单
                    // Same kitchen print call as the one made when a state-4 order is confirmed.
                    PrinterKit kit1 = new PrinterKit(context, orderingInfo.getOrderCode(), 12, isTakeOut);
                    kit1.allPrint();
                    break;
                case R.id.order_info_guarantee:// 会员信息
                    // Opens Client with the "guarantee" flag for this order code.
                    ft = getFragmentManager().beginTransaction();
                    f = new Client();
                    bd = new Bundle();
                    bd.putBoolean("guarantee", true);
                    bd.putString("orderCode", orderingInfo.getOrderCode());
                    f.setArguments(bd);
                    ft.replace(MyActivity.body, f);
                    ft.addToBackStack(null);
                    ft.commit();
                    break;
                case R.id.order_info_fan://反结帐
                    // Reversing a finished order needs AppContext.root to be 0; otherwise a toast
                    // refuses it.
                    if (AppContext.root != 0) {
                        LogAndToast.tt(context, "该操作需店长权限");
                        return;
                    }
                    // Puts the order back to state 0 with data8 8, queues it for upload, sends at
                    // once and leaves the screen.
                    orderingInfo.setState(0);
                    orderingInfo.setManagerId(AppContext.MANAGER_ID);
                    orderingInfo.setData8(8);
                    orderingInfo.setUploadState(0);
                    helper.updataOrder(orderingInfo);
                    OtherUtil.sendToUp(context);
                    MyActivity.fragmentManager.popBackStack();
                    break;
                case R.id.pause_btn:
                    // Running clock: fold the current segment into the stored total. For example,
                    // start 1,000,000, now 1,600,000 and data6 "300000" give 900,000 ms.
                    if (isPause) {
                        isPause = false;
                        long addTime = 0L;
                        // The start time and total come from the database copy; if that read
                        // fails, addTime stays 0 and the stored total becomes "0".
                        OrderingInfo info = helper.getOrderByCode(orderingInfo.getOrderCode());
                        if (info != null) {
                            String str = info.getData6();
                            if (StringUtils.isEmpty(str)) {
                                str = "0";
                            }
                            long time = Long.parseLong(str);
                            long timeMillis = info.getTimeMillis();
                            addTime = System.currentTimeMillis() - timeMillis + time;
                        }
                        orderingInfo.setTimeMillis(0);
                        orderingInfo.setData6(addTime + "");
                        pauseBtn.setText("开始");
                    } else {
                        // Stopped clock: store the start time now; the button label then shows the
                        // pause text.
                        isPause = true;
                        orderingInfo.setTimeMillis(System.currentTimeMillis());
                        pauseBtn.setText("暂停");
                    }
                    // Both branches save the order so the clock survives leaving and re-entering
                    // the screen.
                    helper.updataOrder(orderingInfo);
                    break;
                case R.id.reset_btn:
                    // getDishs runs before totalUsedTime is zeroed, so the time-billed line is
                    // recomputed with the previous total.
                    getDishs();
                    totalUsedTime = 0;
                    usedTimeTv.setText(TimeUtil.time2format(0));
                    // A running clock restarts from now with a zero total; a stopped clock keeps
                    // no start time.
                    orderingInfo.setTimeMillis(isPause ? System.currentTimeMillis() : 0);
                    orderingInfo.setData6("0");
                    helper.updataOrder(orderingInfo);
                    break;
            }
        }

    };

    /**
     * Builds the whole screen from orderingInfo: binds buttons to the shared listener, fills the
     * header, computes the clock and desk name, applies state rules and loads the dish grid. It
     * can run repeatedly, each time re-binding and creating a new adapter.
     */
    private void initView() {
        LinearLayout orderUsedTime = (LinearLayout) view.findViewById(R.id.order_used_time);// 时间计算
        // The used-time panel is shown only when AppContext.systemVersion is 1.
        if (AppContext.systemVersion != 1) {
            orderUsedTime.setVisibility(View.GONE);
        }
        usedTimeTv = (TextView) view.findViewById(R.id.used_time);
        pauseBtn = (Button) view.findViewById(R.id.pause_btn);
        // A stored start time means the clock is running, which sets isPause and the label used by
        // the pause button.
        if (orderingInfo.getTimeMillis() > 0) {
            isPause = true;
            pauseBtn.setText("暂停");
        } else {
            isPause = false;
            pauseBtn.setText("开始");
        }
        Button resetBtn = (Button) view.findViewById(R.id.reset_btn);


        Button yujie = (Button) view.findViewById(R.id.info_yujie);// 预结
        Button back = (Button) view.findViewById(R.id.order_back);// 返回
        Button showTwoD = (Button) view.findViewById(R.id.info_twoD);// 二维码
        Button orderCancel = (Button) view.findViewById(R.id.info_cancel);// 取消
        Button dayin = (Button) view.findViewById(R.id.info_daying);// 转台
        Button cui = (Button) view.findViewById(R.id.info_cui);// 催菜
        Button jiesuan = (Button) view.findViewById(R.id.info_js);// 结算
        Button jiacai = (Button) view.findViewById(R.id.info_jia);// 加菜
        Button tui = (Button) view.findViewById(R.id.info_tui);// 退菜

        Button printAgain = (Button) view.findViewById(R.id.order_info_print);// 再次打印
        Button guarantee = (Button) view.findViewById(R.id.order_info_guarantee);// 会员
        // 信息

        guarantee.setOnClickListener(click);
        printAgain.setOnClickListener(click);

        yujie.setOnClickListener(click);
        back.setOnClickListener(click);
        showTwoD.setOnClickListener(click);
        orderCancel.setOnClickListener(click);
        dayin.setOnClickListener(click);
        cui.setOnClickListener(click);
        jiesuan.setOnClickListener(click);
        jiacai.setOnClickListener(click);
        tui.setOnClickListener(click);
        pauseBtn.setOnClickListener(click);
        resetBtn.setOnClickListener(click);

        TextView takeMoney = (TextView) view.findViewById(R.id.snack_take_money);
        TextView clientName = (TextView) view.findViewById(R.id.order_info_client_name);
        TextView clientPhone = (TextView) view.findViewById(R.id.order_info_client_phone);
        TextView clientAdd = (TextView) view.findViewById(R.id.order_info_client_address);
        TextView orderCode = (TextView) view.findViewById(R.id.order_info_getId);
        LinearLayout takeLL = (LinearLayout) view.findViewById(R.id.snack_take_ll);
        desk = (TextView) view.findViewById(R.id.order_info_getdesk);
        textState = (TextView) view.findViewById(R.id.order_info_getstate);
        TextView date = (TextView) view.findViewById(R.id.order_info_gettime);
        price = (TextView) view.findViewById(R.id.order_info_money);
        count = (TextView) view.findViewById(R.id.order_info_Count);
        dayinShouyinDan = (Button) view.findViewById(R.id.order_info_dayin_shouyindan);
        dayinShouyinDan.setOnClickListener(click);
        fanJZ = (Button) view.findViewById(R.id.order_info_fan);
        fanJZ.setOnClickListener(click);
        twoD = (Button) view.findViewById(R.id.info_twoD);
        mRlSix = (RelativeLayout) view.findViewById(R.id.order_info_rl_six);

        orderTwoD = (ImageView) view.findViewById(R.id.order_twoD);
        orderTwoD.setOnClickListener(click);

        // The header shows Code itself, not a value read back from the order.
        orderCode.setText(Code);
        String remark = orderingInfo.getRemark();
        // A non-empty remark gets a prefix and is shown under the client address; an empty one
        // adds nothing after the line break.
        if (!OtherUtil.isNullOrEmpty(remark)) {
            remark = "备注：" + remark;
        } else {
            remark = "";
        }

        String add = orderingInfo.getClientAdd();
        if (OtherUtil.isNullOrEmpty(add)) {
            add = "";
        }
        clientName.setText(orderingInfo.getClientName());
        clientPhone.setText(orderingInfo.getClientPhone());
        clientAdd.setText(add + "\n" + remark);
        takeMoney.setText(orderingInfo.getData5());

        // Used time is now minus the stored start, when one exists, plus the stored total. For
        // example, a start ten minutes ago and data6 "120000" give 720,000 ms.
        long timeMillis = orderingInfo.getTimeMillis();
        long currentTimeMillis = 0;
        if (timeMillis != 0) {
            currentTimeMillis = System.currentTimeMillis() - timeMillis;
        }
        String str = orderingInfo.getData6();
        if (StringUtils.isEmpty(str)) {
            str = "0";
        }
        long time = Long.parseLong(str);
        totalUsedTime = currentTimeMillis + time;
        String fromCurrentTime = TimeUtil.time2format(totalUsedTime);
        usedTimeTv.setText(fromCurrentTime);

        price.setText(orderingInfo.getPrice() + "");

        LogAndToast.i(price.getText() + "  price.getText()  ");
        date.setText(orderingInfo.getDate());
        int deskId = orderingInfo.getDeskId();
        // Desk id -110 has no desk name; the take-money row appears only when data5 parses to more
        // than 0, with empty or null read as "0".
        if (deskId == -110) {
            deskName = "";
            String tm = orderingInfo.getData5();
            if (tm == null || tm.equals(""))
                tm = "0";
            if (Double.parseDouble(tm) > 0)
                takeLL.setVisibility(View.VISIBLE);
        } else if (deskId == 0) {
            deskName = "大 厅";
        } else if (deskId == -111) {
            String deskIds = orderingInfo.getDeskIds();
            String[] de = deskIds.split(",");
            deskName = "";
            for (int i = 0; i < de.length; i++) {
                deskName = deskName + "," + helper.getDeskById(Integer.parseInt(de[i])).getName();
            }
            deskName = deskName.substring(1);
        } else {
            // Any other id is looked up once, with "" when no desk is found.
            deskName = helper.getDeskById(deskId) == null ? "" : helper.getDeskById(deskId).getName();
        }

        desk.setText(deskName);
        // Initial line count; getDishs overwrites it with a fresh query.
        List<OrderDish> list = helper.getOrderDish(Code);
        int c = 0;
        if (list == null) {
            c = 0;
        } else {
            c = list.size();
        }
        count.setText(c + "");

        // State and type are refreshed on every build, so a reload after a change picks up the new
        // label and buttons.
        state = orderingInfo.getState();
        orderType = orderingInfo.getType();
        if (orderType == 3)
            isTakeOut = true;
        getState();
        // A state-4 order relabels the settle button, whose click branch confirms the order
        // instead.
        if (state == 4)
            jiesuan.setText("确认订单");
        // Take-out orders hide the transfer button.
        if (isTakeOut) {
            dayin.setVisibility(View.GONE);
        }

        // Taps toggle selection and long presses open the discount dialog, both through the
        // adapter created here.
        GridView gridView = (GridView) view.findViewById(R.id.order_info_gridview);
        gridView.setOnItemClickListener(itemClick);
        gridView.setOnItemLongClickListener(longItemClick);
        adapter = new DishAdapter();
        gridView.setAdapter(adapter);

        // Must run after the adapter and price view exist, since it notifies the adapter and
        // writes the total.
        getDishs();

    }

    /**
     * Applies the visibility rules for each known state; any other value leaves the views as the
     * layout defines them.
     */
    private void getState() {
        switch (state) {
            case 0: // 已下单
                fanJZ.setVisibility(View.GONE);
                dayinShouyinDan.setVisibility(View.GONE);
                mRlSix.setVisibility(View.VISIBLE);
                textState.setText("已下单");
                break;
            case 3: // 已完成
                fanJZ.setVisibility(View.VISIBLE);
                dayinShouyinDan.setVisibility(View.VISIBLE);
                mRlSix.setVisibility(View.GONE);
                textState.setText("已完成");
                break;
            case 9: // 挂单
                fanJZ.setVisibility(View.GONE);
                dayinShouyinDan.setVisibility(View.GONE);
                mRlSix.setVisibility(View.GONE);
                textState.setText("挂 单");
                break;
            case -2: // 订单已取消
                fanJZ.setVisibility(View.GONE);
                dayinShouyinDan.setVisibility(View.GONE);
                mRlSix.setVisibility(View.GONE);
                textState.setText("已取消");
                break;
            // State 4 is the only case that also hides the QR button.
            case 4: // 待确认
                fanJZ.setVisibility(View.GONE);
                dayinShouyinDan.setVisibility(View.GONE);
                mRlSix.setVisibility(View.VISIBLE);
                twoD.setVisibility(View.GONE);
                textState.setText("待确认");
                break;
        }

    }

    /**
     * Toggles a line in and out of tuiList and mirrors that in mStates for the checkmark;
     * membership is tested with contains on the OrderDish object.
     */
    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            OrderDish dInfo = adapter.getItem(position);
            LogAndToast.i(dInfo.getId() + "   id");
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
     * Opens the per-dish discount dialog for the pressed line and returns false, leaving the long
     * press unconsumed.
     */
    AdapterView.OnItemLongClickListener longItemClick = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
            OrderDish dInfo = adapter.getItem(position);
            setDishDisCount(dInfo);
            return false;
        }
    };

    /**
     * Reloads the lines, resets selection, and recomputes serveMoney from lines whose dish unit
     * code equals AppContext.TIME_UNIT_CODE. Of those, the one with the largest data1 becomes the
     * line billed by elapsed time; the rest each add their price over count minus one. A null
     * result from the helper leaves every field and view unchanged.
     */
    private void getDishs() {
        dishList = helper.getOrderDish(Code);
        if (dishList != null) {
            mStates.clear();
            tuiList.clear();
            serveMoney = 0;
            ArrayList<OrderDish> infos = new ArrayList<>();
            OrderDish info = null;
            long dateTime = 0L;
            // mStates receives one false per line before the adapter is notified, keeping it the
            // same length as dishList.
            for (int i = 0; i < dishList.size(); i++) {
                mStates.add(false);
                // The rounded time count comes from totalUsedTime, so callers that change the
                // clock must set totalUsedTime first.
                long serveCount = TimeUtil.customRoundTime(totalUsedTime, context);
                int dishId = dishList.get(i).getDishId();
                DishInfo orderDish = helper.getDishById(dishId);
                if (orderDish.getUnitCode() == AppContext.TIME_UNIT_CODE) {
                    infos.add(dishList.get(i));
                    // Only data1 values above the running maximum, which starts at 0, are chosen.
                    // For example, time lines with "100" and "250" pick the "250" line, and a line
                    // with "0" is never picked.
                    if (Long.parseLong(dishList.get(i).getData1()) > dateTime) {
                        dateTime = Long.parseLong(dishList.get(i).getData1());
                        info = dishList.get(i);
                    }
                }
                // The time line is settled once, on the last iteration, after every time-billed
                // line has been collected.
                if (i == dishList.size() - 1) {
                    if (info != null) {
                        infos.remove(info);
                        DishInfo timeDish = helper.getDishById(info.getDishId());
                        // A zero time count is stored as a count of 1, while the unit text keeps
                        // the raw count, so 0 shows as 0 units.
                        info.setNums((serveCount == 0 ? 1 : serveCount) + "");
                        // Upload state 9 is saved for this line through updateJiacai, so the
                        // recomputed count is written back on every reload.
                        info.setFoodUnits(serveCount + timeDish.getUnitCodename());
                        info.setUploadState(9);
                        helper.updateJiacai(info);
                        // The chosen time-billed line adds price × (serveCount − 1), with serveCount
                        // floored at 1, on top of the stored order price; for example, price 20 and
                        // serveCount 3 add 40.
                        serveMoney = serveMoney + Double.parseDouble(timeDish.getPrice()) * ((serveCount == 0 ? 1 : serveCount) - 1);
                        // Each remaining time-billed line adds its dish price combined by
                        // Arith.cheng with its count minus one; a count of 1 adds with 0.
                        for (int j = 0; j < infos.size(); j++) {
                            int num = Integer.parseInt(infos.get(j).getNums()) - 1;
                            serveMoney = serveMoney + Arith.cheng(Double.parseDouble(helper.getDishById(infos.get(j).getDishId()).getPrice()), num);
                        }
                    }
                }
            }

            // Refreshes the grid after mStates is rebuilt, so rows and checkmarks match the new
            // list.
            adapter.notifyDataSetChanged();
            // The price view shows the stored order price combined with serveMoney by Arith.jia,
            // not the stored price alone.
            totalConsumption = Arith.jia(orderingInfo.getPrice(), serveMoney);
            price.setText(totalConsumption + "");
            LogAndToast.i(orderingInfo.getPrice() + "   " + serveMoney + "  price.getText()  ");

            // Counts lines with a second query instead of reusing dishList.size().
            int c = helper.getOrderDish(Code).size();
            count.setText(c + "");
        }

    }

    /**
     * Dialog for one line's price: values under 1 are combined with the current price as a factor,
     * while other values become the new price. It also tells the order when the line leaves a
     * whole-order discount, and a restore button resets the line to the catalogue price.
     */
    private void setDishDisCount(final OrderDish dInfo) {

        final EditText disText = new EditText(context);
        disText.setTextSize(20);
        // Numeric input class only; the parse in the positive button takes whatever text the field
        // holds.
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
                // An empty entry only shows a toast and changes nothing.
                if (OtherUtil.isNullOrEmpty(dis)) {
                    LogAndToast.tt(context, "请输入折后价格");
                } else {
                    double disP = Double.parseDouble(dis);
                    // data6 keeps the price before this discount, which the adapter uses to show
                    // the ratio. A second discount records the already discounted price as that
                    // base.
                    dInfo.setData6(dInfo.getTimePrice() + "");
                    // 全单打折后，又单品打折，减去打折后的菜品
                    if ((dInfo.getIsDiscount() & 1) == 1) {
                        double disPrice = orderingInfo.getPrice();
                        disPrice = Arith.jian(disPrice, dInfo.getTimePrice());
                        orderingInfo.setDiscountPrice(disPrice);
                        helper.updataOrder(orderingInfo);
                    }
                    // 6 is written whatever the entry, and the confirm branch of this dialog never
                    // reads the previous value back.
                    dInfo.setIsDiscount(6);// 菜品打过折，不能再参与全单优惠
                    double newP = disP;
                    // For example, with a price of 30, an entry of 0.8 gives Arith.cheng(30, 0.8),
                    // while 25 becomes the price itself; an entry of exactly 1 is not below 1, so
                    // the price becomes 1.
                    if (disP < 1) {
                        newP = Arith.cheng(dInfo.getTimePrice(), disP);
                    }
                    dInfo.setTimePrice(newP);
                    helper.updateOrderDish(dInfo, orderingInfo.getOrderCode());
                    getDishs();
                }
            }
        });
        // Restore uses the dish's timed price only when both start and stop dates are set and
        // TimeUtil.isInTime accepts the current time; otherwise it uses the plain price. Either
        // way data6 is cleared, so no ratio shows.
        builder.setNegativeButton("恢复原价", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DishInfo dishInfo = helper.getDishById(dInfo.getDishId());
                if (dishInfo.getStartDate() == 0 || dishInfo.getStopDate() == 0)
                {
                    dInfo.setTimePrice(Double.parseDouble(dishInfo.getPrice()));
                    dInfo.setData6("");
                } else if (TimeUtil.isInTime(dishInfo.getStartDate(), dishInfo.getStopDate(),
                        dishInfo.getStartTime(), dishInfo.getStopTime())) // 具体某段时间是特价
                {
                    dInfo.setTimePrice(Double.parseDouble(dishInfo.getTimePrice()));
                    dInfo.setData6("");
                } else {
                    dInfo.setTimePrice(Double.parseDouble(dishInfo.getPrice()));
                    dInfo.setData6("");
                }
                // isDiscount is copied back from the catalogue dish, undoing the 6 set by a
                // discount.
                dInfo.setIsDiscount(dishInfo.getIsDiscount());// 打折状态被归零
                helper.updateOrderDish(dInfo, orderingInfo.getOrderCode());
                getDishs();
            }
        });
        // A null listener lets this button just close the dialog.
        builder.setNeutralButton("取 消", null);
        builder.show();

    }

    /**
     * 单菜多份转台
     */
    private void dishZT(final List<OrderDish> tuiList) {
        // Upper bound for the count to move, taken from the selected line's count; dishZT is
        // reached only when that count is a plain integer above 1.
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
                DishInfo dishInfo = helper.getDishById(tuiList.get(0).getDishId());
                LogAndToast.i(count.getText() + "");
                // The chosen count is written into the selected OrderDish object itself, not
                // saved, and travels to OrderDesks inside the bundle.
                tuiList.get(0).setNums(count.getText() + "");
                tuiList.get(0).setFoodUnits(count.getText() + dishInfo.getUnitCodename());

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment f = new OrderDesks();
                Bundle bd = new Bundle();
                bd.putBoolean("dish_zhuan", true);
                // Same bundle layout as the multi-line transfer in the click listener, so
                // OrderDesks receives one shape from both paths.
                ArrayList list = new ArrayList<>();
                list.add(tuiList);
                bd.putParcelableArrayList("dishList", list);
                bd.putBoolean("zhuan", true);
                bd.putString("orderCode", orderingInfo.getOrderCode());
                bd.putInt("deskId", orderingInfo.getDeskId());
                f.setArguments(bd);
                ft.replace(MyActivity.body, f);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        builder.create().show();

        // Plus and minus keep the count between 1 and the original count; the listeners are
        // attached after the dialog is shown, which is fine because they act only on later taps.
        View.OnClickListener ztClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int jc = Integer.parseInt(count.getText().toString());
                switch (v.getId()) {
                    case R.id.zc_jia:
                        if (jc < zcCount)
                            jc++;
                        count.setText(jc + "");
                        break;
                    case R.id.zc_jian:
                        if (jc > 1)
                            jc--;
                        count.setText(jc + "");
                        break;

                }

            }
        };

        jia.setOnClickListener(ztClick);
        jian.setOnClickListener(ztClick);
    }

    /**
     * 退菜
     */
    private void tuicai() {
        // The reason starts at the first choice so that it matches the button highlighted and the
        // item preselected in both dialogs.
        mReason = "上菜过慢";
        final String c = tuiList.get(0).getNums();
        final String cs[] = c.split(",");
        // One selected line with a count without a comma gets a dialog for how many to return;
        // several lines, or a comma count, go to the list dialog, where each line is returned
        // whole.
        if (tuiList.size() == 1 && cs.length == 1) {// 单菜并且不是多份
            View view = LayoutInflater.from(context).inflate(R.layout.tui_dialog_view, null);
            Button man = (Button) view.findViewById(R.id.tui_man);
            man.setBackgroundResource(R.drawable.button_cheng);
            // One-element array so the anonymous listener can swap which reason button is
            // highlighted.
            final Button tempBtn[] = new Button[]{man};
            Button cuo = (Button) view.findViewById(R.id.tui_cuo);
            Button chong = (Button) view.findViewById(R.id.tui_chong);
            Button other = (Button) view.findViewById(R.id.tui_other);
            Button jia = (Button) view.findViewById(R.id.tui_jia);
            Button jian = (Button) view.findViewById(R.id.tui_jian);
            final TextView tuiCountTv = (TextView) view.findViewById(R.id.tui_count);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("退 菜");
            builder.setView(view);
            builder.setNeutralButton("退 菜", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    OrderDish dish = tuiList.get(0);
                    // Remaining count is the stored count combined with the returned count by
                    // Arith.jian, then cut to an int for the stored count and unit text.
                    double tuiCount = Double.parseDouble(tuiCountTv.getText().toString());
                    double nowCount = Arith.jian(Double.parseDouble(dish.getNums()), tuiCount);
                    double nowDisCountPrice = 0;
                    int n = (int) nowCount;
                    dish.setNums(n + "");
                    // Takes only the last character of foodUnits as the unit and rebuilds the unit
                    // text as the new count plus that character.
                    String danwei = dish.getFoodUnits();
                    danwei = danwei.substring(danwei.length() - 1);
                    // Returning everything marks the line removed, with dishStat -1, addOrChange
                    // -1, data8 1 and the returned amount in data2. A partial return keeps it
                    // active with addOrChange 2.
                    if (nowCount == 0) {
                        dish.setDishStat(-1);
                        dish.setAddOrChange(-1);
                        dish.setData8(1);
                        dish.setData2(tuiCount + danwei);
                    } else {
                        dish.setDishStat(0);
                        dish.setAddOrChange(2);
                    }

                    dish.setJiacai(1);
                    dish.setStrTui("  *" + mReason);
                    dish.setUploadState(0);
                    dish.setFoodUnits(n + danwei);
                    // Value of the returned part, combined from the returned count and the line
                    // price; it comes off the order price, and also off discountPrice when bit 1
                    // of isDiscount is set.
                    double xiaoji = Arith.cheng(tuiCount, dish.getTimePrice());
                    if ((dish.getIsDiscount() & 1) == 1) {
                        nowDisCountPrice = xiaoji;
                    }
                    dish.setData3(AppContext.MANAGER_ID + "");
                    helper.upOrderDish(dish, dish.getOrderCode());
                    // The order is saved with data8 7 and upload state 0 after the line, so the
                    // totals follow the line change.
                    orderingInfo.setPrice(Arith.jian(orderingInfo.getPrice(), xiaoji));
                    orderingInfo.setDiscountPrice(Arith.jian(orderingInfo.getDiscountPrice(),
                            nowDisCountPrice));
                    orderingInfo.setUploadState(0);
                    orderingInfo.setManagerId(AppContext.MANAGER_ID);
                    orderingInfo.setData8(7);
                    helper.updataOrder(orderingInfo);

                    // Selection is emptied before getDishs, which would clear it anyway, and the
                    // grid redraws with the new count.
                    tuiList.clear();
                    getDishs();
                    LogAndToast.t(context, "退菜成功!");
                    // A full return prints through PrinterKit code 41. A partial one builds print
                    // records itself, since the returned amount differs from what the line still
                    // holds.
                    if (nowCount == 0) {
                        PrinterKit kit = new PrinterKit(context, orderingInfo.getOrderCode(), 41,
                                isTakeOut);
                        kit.jiacai();// 打印退菜部分
                    } else {
                        DishInfo dishInfo = helper.getDishById(dish.getDishId());
                        KitPrintInfo kitPrintInfo = helper.getkit(dishInfo.getKitId());
                        PrintInfo printInfo;
                        // Bit 4 of isDiscount queues a type-1 slip for the dish's own kitchen
                        // printer, carrying the returned amount, tastes and reason.
                        if ((dish.getIsDiscount() & 4) == 4) {
                            printInfo = new PrintInfo();
                            printInfo.setTitle(kitPrintInfo.getName() + "退菜");
                            String tastes = dish.getTastes();
                            if (tastes != null && !tastes.equals("")) {
                                tastes = tastes + "\r\n" + dish.getStrTui();
                            } else {
                                tastes = dish.getStrTui();
                            }
                            printInfo.setBody(dishInfo.getName() + "（" + tuiCountTv.getText().toString() + danwei + "）" + "\r\n" + tastes);
                            printInfo.setDesk(deskName);
                            printInfo.setOper(orderingInfo.getData1());
                            printInfo.setOrderCode(orderingInfo.getOrderCode());
                            printInfo.setType(1);
                            printInfo.setIsPrint(0);
                            if (isTakeOut)
                                printInfo.setDesk(orderingInfo.getClientName());
                            printInfo.setTime(System.currentTimeMillis() + "");
                            printInfo.setPrintIp(kitPrintInfo.getKitIP());
                            printInfo.setPhone(orderingInfo.getClientPhone() + "");
                            printInfo.setAddress(orderingInfo.getClientAdd() + "");
                            helper.savePrint(printInfo);
                        }
                        // Bit 2 queues a type-2 slip for the kitchen entry with id -102; both
                        // slips use the client name as desk for take-out orders.
                        if ((dish.getIsDiscount() & 2) == 2) {
                            kitPrintInfo = helper.getkit(-102);
                            printInfo = new PrintInfo();
                            printInfo.setTitle("传菜单（退）");
                            printInfo.setBody(dishInfo.getName() + "（" + tuiCountTv.getText().toString() + danwei + "）");
                            printInfo.setDesk(deskName);
                            printInfo.setOper(orderingInfo.getData1());
                            printInfo.setOrderCode(orderingInfo.getOrderCode());
                            printInfo.setType(2);
                            printInfo.setIsPrint(0);
                            if (isTakeOut)
                                printInfo.setDesk(orderingInfo.getClientName());
                            printInfo.setTime(System.currentTimeMillis() + "");
                            printInfo.setPrintIp(kitPrintInfo.getKitIP());
                            printInfo.setPhone(orderingInfo.getClientPhone() + "");
                            printInfo.setAddress(orderingInfo.getClientAdd() + "");
                            helper.savePrint(printInfo);
                        }

                        // Saved records are only queued; this intent with type 1 asks the print
                        // side to send them.
                        Intent intent = new Intent();
                        intent.putExtra("type", 1);
                        OtherUtil.sendToPrint(context, intent);
                    }
                    // Both the full and partial paths send pending data upward at the end.
                    OtherUtil.sendToUp(context);
                }
            });
            builder.setNegativeButton("取 消", null);
            builder.create().show();

            // The dialog starts at returning 1.
            tuiCountTv.setText("1");
            View.OnClickListener click1 = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int jc = Integer.parseInt(tuiCountTv.getText().toString());
                    switch (v.getId()) {
                        case R.id.tui_jia:
                            // c has no comma on this path, so it parses as an int and caps the
                            // count; for example, a line of 3 allows 1 to 3.
                            if (jc < Integer.parseInt(c))
                                jc++;
                            tuiCountTv.setText(jc + "");
                            break;
                        case R.id.tui_jian:
                            if (jc > 1)
                                jc--;
                            tuiCountTv.setText(jc + "");
                            break;
                        case R.id.tui_man:
                            // Each reason button resets the previously highlighted one, highlights
                            // itself and sets mReason, so exactly one stays highlighted.
                            if (tempBtn[0] != null) {
                                tempBtn[0].setBackgroundResource(R.drawable.button_xianhui);
                            }
                            mReason = "上菜过慢";
                            setColor(v);
                            tempBtn[0] = (Button) v;
                            break;
                        case R.id.tui_cuo:
                            if (tempBtn[0] != null) {
                                tempBtn[0].setBackgroundResource(R.drawable.button_xianhui);
                            }
                            mReason = "点错菜";
                            setColor(v);
                            tempBtn[0] = (Button) v;
                            break;
                        case R.id.tui_chong:
                            if (tempBtn[0] != null) {
                                tempBtn[0].setBackgroundResource(R.drawable.button_xianhui);
                            }
                            mReason = "点重复";
                            setColor(v);
                            tempBtn[0] = (Button) v;
                            break;
                        case R.id.tui_other:
                            if (tempBtn[0] != null) {
                                tempBtn[0].setBackgroundResource(R.drawable.button_xianhui);
                            }
                            mReason = "其他原因";
                            setColor(v);
                            tempBtn[0] = (Button) v;
                            break;

                    }

                }

                private void setColor(View v) {
                    v.setBackgroundResource(R.drawable.button_cheng);
                }
            };

            jia.setOnClickListener(click1);
            jian.setOnClickListener(click1);
            man.setOnClickListener(click1);
            cuo.setOnClickListener(click1);
            chong.setOnClickListener(click1);
            other.setOnClickListener(click1);
        } else {
            // Index 0 is preselected, matching the default mReason set above.
            final String[] str = {"上菜过慢", "点错菜", "点重复", "其他原因"};
            new AlertDialog.Builder(context).setTitle("退 菜").setSingleChoiceItems(str, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mReason = str[which];
                }
            }).setNegativeButton("取 消", null).setPositiveButton("退 菜", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    double p = 0, dp = 0;
                    for (int i = 0; i < tuiList.size(); i++) {
                        OrderDish dish = tuiList.get(i);
                        dish.setDishStat(-1);
                        dish.setJiacai(1);
                        dish.setStrTui("  *" + mReason);
                        dish.setAddOrChange(-1);
                        String nums = dish.getNums();
                        String[] ns = nums.split(",");
                        // A comma count becomes a decimal before parsing. For example, "1,5" is
                        // read as 1.5.
                        if (ns.length > 1) {
                            nums = ns[0] + "." + ns[1];
                        }
                        // Each line's value adds to p, and also to dp when bit 1 of isDiscount is
                        // set; both come off the order totals after the loop.
                        double xiaoji = Arith.cheng(Double.parseDouble(nums),
                                dish.getTimePrice());
                        if ((dish.getIsDiscount() & 1) == 1) {
                            dp = Arith.jia(dp, xiaoji);
                        }
                        p = Arith.jia(p, xiaoji);
                        dish.setUploadState(0);
                        dish.setData8(1);
                        dish.setData2(dish.getFoodUnits());
                        helper.upOrderDish(dish, orderingInfo.getOrderCode());
                    }
                    orderingInfo.setPrice(Arith.jian(orderingInfo.getPrice(), p));
                    orderingInfo.setDiscountPrice(Arith.jian(orderingInfo.getDiscountPrice(), dp));
                    orderingInfo.setUploadState(0);
                    orderingInfo.setManagerId(AppContext.MANAGER_ID);
                    orderingInfo.setData8(7);
                    helper.updataOrder(orderingInfo);

                    // After saving, the grid reloads at once and the runnable rebuilds the screen
                    // shortly after from the saved order.
                    tuiList.clear();
                    getDishs();
                    handler.postDelayed(runnable, 10);
                    LogAndToast.t(context, "退菜成功!");
                    PrinterKit kit = new PrinterKit(context, orderingInfo.getOrderCode(), 41,
                            isTakeOut);
                    kit.jiacai();// 打印退菜部分
                }

            }).create().show();
        }
    }

    /**
     * 催菜
     */
    private void cuicai() {
        // Collects the distinct kitchen ids of the selected dishes in first-seen order. For
        // example, kits 2, 5, 2 give [2, 5] and two slips.
        List<Integer> kidList = new ArrayList<Integer>();
        for (int i = 0; i < tuiList.size(); i++) {
            DishInfo dishInfo = helper.getDishById(tuiList.get(i).getDishId());
            int kitid = dishInfo.getKitId();
            if (!kidList.contains(kitid))
                kidList.add(kitid);
        }
        // One text slip per kitchen, starting with the desk name and current time.
        StringBuffer[] cui = new StringBuffer[kidList.size()];
        for (int k = 0; k < kidList.size(); k++) {
            int kitId = (int) kidList.get(k);
            cui[k] = new StringBuffer();
            cui[k].append("桌号：" + deskName);
            cui[k].append("\r\n" + OtherUtil.getTime());
            // Alongside each slip, a bracketed list of unquoted key:value entries holding the
            // time, id, dishId and dish name is built and passed to PrinterKit.cui.
            String jsonStr = "[";
            for (int c = 0; c < tuiList.size(); c++) {
                DishInfo dishInfo = helper.getDishById(tuiList.get(c).getDishId());
                if (dishInfo.getKitId() != kitId) {
                    continue;
                }
                // A comma separates entries only after the first one, detected by the string still
                // being just the opening bracket.
                if (!jsonStr.equals("["))
                    jsonStr += ",";
                jsonStr += "{";
                jsonStr += "timeMillis:" + System.currentTimeMillis();
                jsonStr += ",id:" + dishInfo.getId();
                jsonStr += ",dishId:" + dishInfo.getDishId();
                jsonStr += ",dishName:" + dishInfo.getName();
                jsonStr += "}";
                int kid = dishInfo.getKitId();
                if (kid == kitId) {
                    cui[k].append("\r\n" + dishInfo.getName());
                    // An empty tastes value adds a blank line so every dish takes two lines on the
                    // slip.
                    if (tuiList.get(c).getTastes().equals("")) {
                        cui[k].append("\r\n");
                    } else
                        cui[k].append("\r\n" + tuiList.get(c).getTastes());
                }
            }
            jsonStr += "]";
            // Each slip goes to the IP stored for that kitchen, through a PrinterKit built without
            // an order code.
            new PrinterKit(context, null, -1, false).cui(cui[k],
                    helper.getkitIP(kitId), jsonStr);

        }
    }

    // 取消订单
    private void cancelOrder() {
        // Nothing changes until the confirm button is pressed; the other button just closes the
        // dialog.
        Dialog dialog = new AlertDialog.Builder(context).setTitle("取消订单").setMessage("确定取消该订单吗？")
                .setNegativeButton("取消", null).setPositiveButton("确认", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling sets state -2 and data8 -2, queues the order for upload,
                        // calls helper.upPrint with the order code, sends and leaves the screen.
                        orderingInfo.setState(-2);
                        orderingInfo.setUploadState(0);
                        orderingInfo.setManagerId(AppContext.MANAGER_ID);
                        orderingInfo.setData8(-2);
                        helper.updataOrder(orderingInfo);
                        helper.upPrint(orderingInfo.getOrderCode());

                        OtherUtil.sendToUp(context);

                        MyActivity.fragmentManager.popBackStack();

                    }
                }).create();
        dialog.show();
    }

    /**
     * Draws dishList rows with the catalogue name, tastes, count text, price per unit and discount
     * ratio, plus a checkmark from mStates.
     */
    private class DishAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dishList == null ? 0 : dishList.size();
        }

        @Override
        public OrderDish getItem(int position) {
            // Positions come from the grid, which is sized by getCount over the same list.
            return dishList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are all 0; selection works by position and object identity instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder vh = null;
            // Row views are reused through a ViewHolder stored as the tag, so the lookups run once
            // per row view.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.fg_order_dish_item, null);
                vh.name = (TextView) convertView.findViewById(R.id.dish_item_name);
                vh.kw = (TextView) convertView.findViewById(R.id.dish_item_kw);
                vh.count = (TextView) convertView.findViewById(R.id.dish_item_count);
                vh.price = (TextView) convertView.findViewById(R.id.dish_item_price);
                vh.imgSelected = (ImageView) convertView.findViewById(R.id.taking_selected);
                convertView.setTag(vh);
            } else
                vh = (ViewHolder) convertView.getTag();

            OrderDish dish = dishList.get(position);

            int dishId = dish.getDishId();
            DishInfo orderDish = helper.getDishById(dishId);
            vh.count.setText(dish.getFoodUnits());
            vh.kw.setText(dish.getTastes());
            LogAndToast.i(orderDish.getName() + "  " + orderDish.getPrice() + " "
                    + orderDish.getUnitCodename());
            vh.name.setText(orderDish.getName());
            // data6 holds the price before a per-dish discount; when set, the row shows the
            // current-to-original ratio from Arith.chu multiplied by 10.
            String yj = dish.getData6();
            LogAndToast.i("yuanjia:: " + yj + " * " + yj);
            String s = "";
            if (!OtherUtil.isNullOrEmpty(yj)) {
                double zk = Arith.chu(dish.getTimePrice(), Double.parseDouble(yj)) * 10;
                s = "(" + Arith.round(zk, 1) + "折)";
                // A whole ratio such as 8.0 prints as 8 instead of the one-decimal rounded form.
                if (zk % 1 == 0) {
                    s = "(" + (long) zk + "折)";
                }
            }
            vh.price.setText(dish.getTimePrice() + "/" + orderDish.getUnitCodename() + s);

            // Relies on mStates having an entry for every position, which getDishs guarantees each
            // time it replaces dishList.
            if (mStates.get(position)) {
                vh.imgSelected.setVisibility(View.VISIBLE);
            } else {
                vh.imgSelected.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView name, kw, count, price;
            ImageView imgSelected;
        }

        /**
         * Both setters change one flag and redraw the grid, keeping checkmarks in step with
         * tuiList.
         */
        public void setSelected(int s) {
            mStates.set(s, true);
            notifyDataSetChanged();
        }

        public void setNoSelected(int s) {
            mStates.set(s, false);
            notifyDataSetChanged();
        }
    }

}
