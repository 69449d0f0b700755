/*
 * Shows the desks in a grid and lets staff select desks and act on their orders: open a follow-up
 * screen, merge desks, check out several orders as one, or, when launched with the "zhuan" or
 * "dish_zhuan" extras, pick target desks for changeSeat or for a passed-in list of dishes. Desk
 * data arrives asynchronously: initData asks LanHelper for the desks and the solve callback
 * replaces deskList, resets the parallel mStates flags and clears the selection. Taps flow through
 * itemClick and deskClick, which keep chooseList, ocList and fristStart in step and choose the
 * visible buttons through setBtnShow. Write paths store records through DatabaseHelper, queue
 * print records, then call OtherUtil.sendToUp; a broadcast receiver and a repeating timer refresh
 * the grid.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OrderUtil;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.Utils.Timer;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.LanHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.MVCCallBack;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.DiscountInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderDesksActivity extends Activity implements MVCCallBack {

    private GridView mDeskGrid;
    private GridView dishGrid;
    private TextView title;
    private TextView mStat;
    private TextView txtTime;

    private Context context;
    /**
     * Local store for orders, order dishes, desks, members' discounts, checkout, advance and print
     * records; almost every action on this screen reads or writes through it.
     */
    private DatabaseHelper helper;

    /**
     * Desks currently in the grid, replaced wholesale by solve; grid positions index into this
     * list and into mStates, so the two must always have the same length once loaded.
     */
    private List<DesksInfo> deskList = new ArrayList<>();
    /**
     * Desks the user has selected, in tap order. Several actions read the last element, so the
     * desk tapped most recently decides the order code passed on by table_dishes and order() and
     * the order type used by ZtDialog.
     */
    private List<DesksInfo> chooseList = new ArrayList<>();
    /**
     * Replaced in onCreate by the "dishList" intent extra; only ZtDialog reads it, and only when
     * "dish_zhuan" was set.
     */
    private List<OrderDish> dishList = new ArrayList<>();

    private String titleStr;

    /**
     * Both flags come from the intent. When either is true, desk taps only toggle selection, the
     * normal action buttons stay hidden and ztOk is the single action.
     */
    private boolean isZhuan;
    private boolean isDishZhuan;
    private boolean isOut;

    /**
     * zDeskId is used by printZT to find the source desk name in deskList; zDeskIds is a
     * comma-joined id list passed to changeSeat and used as the name fallback; zOrderCode is the
     * order whose price is reduced or whose desks change.
     */
    private int zDeskId; //转枱专用
    private String zDeskIds; //转枱专用
    private String zOrderCode; //转枱专用

    LanHelper lanHelper;
    private DBHelper dbHelper;

    /**
     * One flag per deskList position; true draws the selection image in getView. solve rebuilds it
     * with one false per desk, and the adapter's setters ignore positions beyond its size.
     */
    private ArrayList<Boolean> mStates = new ArrayList<>();
    /**
     * Distinct non-empty order codes among the chosen desks, rebuilt on every normal-mode tap in
     * deskClick. It is not rebuilt while mergering is true, so during a merge it still holds the
     * source orders.
     */
    private ArrayList<String> ocList = new ArrayList<>();

    private DeskAdapter deskAdapter;
    private Button tableDishes;
    private Button ztOk;
    private Button mergerBtn;
    private Button mergerCashBtn;
    private Button deskOrder;
    /**
     * Two-step merge flag: the first press of the merge button sets it and collects nothing but
     * the old names; the second press, with target desks chosen, writes the merged order and
     * clears it.
     */
    private boolean mergering;
    private Button shareDesk;

    private OrderUtil orderUtil;
    private JPushReceiver jPushReceiver;
    /**
     * State of the first desk chosen in normal mode, -1 when solve has reset it. deskClick rejects
     * desks whose state differs, and the table_dishes button switches on this value.
     */
    private int fristStart = -1;

    private List<Integer> positionList = new ArrayList<>();


    /**
     * Builds the helpers, the adapter and the receiver once and reads the extras that pick the
     * mode. Views are not looked up here; initView runs on every onResume instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_desk);
        context = this;
        helper = new DatabaseHelper(context);
        dbHelper = new DBHelper(context);
        orderUtil = new OrderUtil(context);
        deskAdapter = new DeskAdapter();
        jPushReceiver = new JPushReceiver();
        titleStr = getString(R.string.ordering);
        Intent intent = getIntent();
        lanHelper = new LanHelper(context);
        // Missing extras fall back to false or 0; "deskIds" and "orderCode" remain null when
        // absent.
        if (intent != null) {
            isZhuan = intent.getBooleanExtra("zhuan", false);
            zDeskId = intent.getIntExtra("deskId", 0);
            zDeskIds = intent.getStringExtra("deskIds");
            zOrderCode = intent.getStringExtra("orderCode");
            isDishZhuan = intent.getBooleanExtra("dish_zhuan", false);
            dishList = (List<OrderDish>) intent.getSerializableExtra("dishList");
        }
    }

    /**
     * Each resume re-binds views, requests a fresh desk list, starts the refresh timer and
     * registers the receiver; onPause undoes the timer and the receiver, so the two methods must
     * stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        initView();
        initData();
        tmrBlink.start();
        // Normal mode starts with every action button hidden (type 0) until a desk is tapped; the
        // transfer modes show only ztOk and change the title text.
        if (!isZhuan && !isDishZhuan) {
            setBtnShow(0);
        } else {
            setBtnShow(2);
            title.setText(getString(R.string.info_trading));
        }
        // deskOrder becomes visible again only through deskClick, for a chosen state 0 desk whose
        // order type is 1.
        deskOrder.setVisibility(View.GONE);
        /**注册广播:*/
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.UPDATA_DESK_STATE);
        // onPause unregisters this receiver; unregisterReceiver throws IllegalArgumentException
        // for a receiver that is not registered, so registration here and removal there must stay
        // one-to-one.
        registerReceiver(jPushReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the timer and dismissing any progress dialog here covers the dialog shown
        // before OrderActivity starts.
        tmrBlink.stop();
        OtherUtil.stopPD();
        unregisterReceiver(jPushReceiver);
    }

    /**
     * One listener for every button on the screen, dispatching on the view id.
     */
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tit_back:
                    finish();
                    break;
                case R.id.order_list:
                    Intent intent;
                    intent = new Intent(context, OrderListActivity.class);
                    intent.putExtra("type", 2);

                    startActivity(intent);
                    break;
                case R.id.table_dishes:
                    // The action depends on fristStart, the state of the first chosen desk.
                    // Example: first desk state 0 with order type 1 on the last chosen desk opens
                    // OrderReservaActivity with that desk's order code; state 10 goes through
                    // order(); state -1 opens TableDishes with the whole selection; any other
                    // state does nothing.
                    if (chooseList.size() > 0) {
                        switch (fristStart) {
                            case -1:
                                Intent intent1 = new Intent(context, TableDishes.class);
                                // chooseList is an ArrayList, so the cast holds; the extra can
                                // only be written if every DesksInfo in it is serializable as
                                // well.
                                intent1.putExtra("deskList", (Serializable) chooseList);
                                startActivity(intent1);
                                break;
                            case 0:
                                // The progress dialog shown here is dismissed by onPause when the
                                // next activity covers this one.
                                OtherUtil.creatPD(context);
                                Intent intent2 = new Intent(context, OrderActivity.class);
                                if (chooseList.get(chooseList.size() - 1).getOrderType() == 1) {
                                    intent2 = new Intent(context, OrderReservaActivity.class);
                                }
                                intent2.putExtra("orderCode", chooseList.get(chooseList.size() - 1).getOrderCode());
                                startActivity(intent2);
                                break;
                            case 10:
                                order();
                                break;
                        }
                    } else {
                        LogAndToast.tt(context, "请选择餐桌进行开台");
                    }
                    break;
                case R.id.zt_ok:
                    // The dish transfer is checked first, so if both extras are set, ZtDialog runs
                    // and zhuan does not.
                    if (isDishZhuan) {
                        ZtDialog();
                    } else if (isZhuan) {
                        zhuan();
                    }
                    break;
                case R.id.merger_desk:
                    mergerDesks();
                    break;
                case R.id.merger_cash:
                    mergerCash();
                    break;
                // Same target as the table_dishes case -1, but reached from the separate button
                // that deskClick shows for a chosen state 0 desk with order type 1.
                case R.id.desk_order:
                    Intent intent1 = new Intent(context, TableDishes.class);
                    intent1.putExtra("deskList", (Serializable) chooseList);
                    startActivity(intent1);
                    break;
                // Also opens TableDishes with the current selection; setBtnShow makes this button
                // visible only when exactly one distinct order is chosen and systemVersion is not
                // 3.
                case R.id.share_desk:
                    Intent intent3 = new Intent(context, TableDishes.class);
                    intent3.putExtra("deskList", (Serializable) chooseList);
                    startActivity(intent3);
                    break;
            }
        }
    };
    /**
     * Names of the desks chosen when the first merge press happened, joined with commas, e.g.
     * desks A1 and A2 give "A1,A2"; printMergerDesk prints them as the old desks.
     */
    String oldDeskNames = "";

    /**
     * Called on every resume, so listeners are re-bound each time; the adapter instance is the one
     * made in onCreate and keeps reading the current deskList.
     */
    private void initView() {
        mDeskGrid = (GridView) findViewById(R.id.order_desk_gv);
        mDeskGrid.setAdapter(deskAdapter);
        mDeskGrid.setOnItemClickListener(itemClick);
        title = (TextView) findViewById(R.id.tit_txt);
        title.setText(titleStr);
        Button titBack = (Button) findViewById(R.id.tit_back);
        titBack.setOnClickListener(click);
        tableDishes = (Button) findViewById(R.id.table_dishes);
        tableDishes.setOnClickListener(click);

        ztOk = (Button) findViewById(R.id.zt_ok);
        ztOk.setOnClickListener(click);
        mergerBtn = (Button) findViewById(R.id.merger_desk);
        mergerBtn.setOnClickListener(click);
        mergerCashBtn = (Button) findViewById(R.id.merger_cash);
        mergerCashBtn.setOnClickListener(click);

        deskOrder = (Button) findViewById(R.id.desk_order);
        deskOrder.setOnClickListener(click);

        shareDesk = (Button) findViewById(R.id.share_desk);
        shareDesk.setOnClickListener(click);

        Button btnList = (Button) findViewById(R.id.order_list);
        btnList.setOnClickListener(click);
    }

    /**
     * A desk may carry several comma-separated order codes. In that case each code is turned into
     * a label "code, ￥price , time" and, unless the desk is already chosen, a dialog asks which
     * order to act on; otherwise the tap goes straight to deskClick.
     */
    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            final DesksInfo info = deskList.get(position);

            String oc = info.getOrderCode();
            // A null or empty code becomes "", which splits into a single element, so ocCount is 1
            // and the tap goes to deskClick without any order lookups.
            if (OtherUtil.isNullOrEmpty(oc)) {
                oc = "";
            }
            final String[] ocs = oc.split(",");
            int ocCount = ocs.length;
            if (ocCount > 1) {
                for (int i = 0; i < ocCount; i++) {
                    String t = "";
                    String ding = "";
                    // Each code is looked up by its own order; for type 1 orders the shown time is
                    // the client time and a marker is appended. Example: codes "A,B" with prices
                    // 30 and 45 become two labels starting "A, ￥30.0" and "B, ￥45.0".
                    OrderingInfo orderingInfo = helper.getOrderByCode(ocs[i]);
                    t = OtherUtil.getYMDHM(orderingInfo.getTimeMillis());
                    if (orderingInfo.getType() == 1) {
                        ding = "(订)";
                        t = orderingInfo.getClientTime();
                    }
                    ocs[i] += ", ￥" + orderingInfo.getPrice() + " , " + t + ding;
                }
            }

            // A desk already in the selection skips the dialog so a second tap reaches deskClick
            // and deselects it.
            if (ocCount > 1 && !chooseList.contains(info)) {
                dialogOc(ocs, info, position);
                positionList.add(position);
            } else {
                deskClick(info, position);
            }
        }
    };

    /**
     * MVCCallBack result of lanHelper.getOrderDesk. It swaps in the new desk list, clears
     * chooseList, gives mStates one false per desk, hides the merge button and resets fristStart
     * to -1, so every reload discards any selection in progress.
     */
    @Override
    public void solve(List<?> list) {
        OtherUtil.stopPD();
        chooseList.clear();
        mStates.clear();
        // Unchecked cast: the callback must deliver DesksInfo elements or later reads from
        // deskList fail.
        deskList = (List<DesksInfo>) list;
        for (int i = 0; i < deskList.size(); i++) {
            mStates.add(false);
        }
        deskAdapter.notifyDataSetChanged();
        mergerBtn.setVisibility(View.GONE);

        fristStart = -1;
        OtherUtil.stopPD();
    }

    @Override
    public void solveInfo(Object t, int type) {

    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Clearing mStates first means that until solve refills it, getView's size check hides
        // every selection image.
        mStates.clear();
        // The desk list is requested again on each resume, on each desk-state broadcast and after
        // a merge; results arrive later through solve.
        lanHelper.getOrderDesk(this, this);
    }

    private void setBtnShow(int type) {
        //0什么都不显示，1显示操作按钮，2显示转台按钮，3显示并台和并台结账，4只显示并台结账
        switch (type) {
            case 0:
                tableDishes.setVisibility(View.GONE);
                ztOk.setVisibility(View.GONE);
                mergerBtn.setVisibility(View.GONE);
                mergerCashBtn.setVisibility(View.GONE);
                shareDesk.setVisibility(View.GONE);
                break;
            case 1:
                tableDishes.setVisibility(View.VISIBLE);
                ztOk.setVisibility(View.GONE);
                mergerBtn.setVisibility(View.GONE);
                mergerCashBtn.setVisibility(View.GONE);
                break;
            case 2:
                tableDishes.setVisibility(View.GONE);
                ztOk.setVisibility(View.VISIBLE);
                mergerBtn.setVisibility(View.GONE);
                mergerCashBtn.setVisibility(View.GONE);
                shareDesk.setVisibility(View.GONE);

                break;
            case 3:
                tableDishes.setVisibility(View.GONE);
                ztOk.setVisibility(View.GONE);
                mergerBtn.setVisibility(View.VISIBLE);
                mergerCashBtn.setVisibility(View.VISIBLE);
                shareDesk.setVisibility(View.GONE);
                break;
            case 4:
                tableDishes.setVisibility(View.GONE);
                ztOk.setVisibility(View.GONE);
                mergerBtn.setVisibility(View.GONE);
                mergerCashBtn.setVisibility(View.VISIBLE);
                shareDesk.setVisibility(View.GONE);
                break;

        }
        // Runs after the switch, so a single distinct order in ocList re-shows the share button
        // even for types that hid it. ocList holds the value from the latest normal-mode tap at
        // this point.
        if (ocList.size() == 1) {
            if (AppContext.systemVersion != 3) {
                shareDesk.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds one combined order from ocList via createNewOrder and opens CheckOutActivity with the
     * new code. The button is only made visible by setBtnShow(3), which deskClick picks when
     * ocList has two or more codes.
     */
    private void mergerCash() {
        if (chooseList.size() == 0) {
            LogAndToast.tt(context, "请选择用餐中桌子进行合并结账");
        } else {

            String oc = createNewOrder(ocList);
            Intent intent = new Intent(context, CheckOutActivity.class);
            intent.putExtra("orderCode", oc);
            startActivity(intent);
        }
    }

    /**
     * First press: records the names of the chosen source desks, clears the selection and check
     * marks, sets mergering and hides merged checkout, while ocList keeps the source orders.
     * Second press: with target desks chosen, moves every source order's dishes, payments and
     * member onto one new order, links it to the target desks, prints notices, reloads and
     * uploads.
     */
    private void mergerDesks() {
        if (!mergering) {
            mergerBtn.setText("确定并台");
            oldDeskNames = "";
            for (int i = 0; i < chooseList.size(); i++) {
                if (i == 0) {
                    oldDeskNames = chooseList.get(i).getName();
                } else {
                    oldDeskNames += "," + chooseList.get(i).getName();
                }
            }
            // Clearing the selection lets the second phase collect target desks; deskClick's merge
            // branch only toggles chooseList and never rebuilds ocList, so the sources survive
            // until the second press.
            chooseList.clear();
            for (int i = 0; i < mStates.size(); i++) {
                mStates.set(i, false);
            }
            deskAdapter.notifyDataSetChanged();
            mergering = true;
            mergerCashBtn.setVisibility(View.GONE);
        } else {
            if (chooseList.size() == 0) {
                LogAndToast.ttt(context, "请选择至少一个餐桌进行并台");
            } else {
                mergerBtn.setText("并 台");
                List<OrderingInfo> orderList = new ArrayList<>();

                long timemillis = System.currentTimeMillis();
                MyShared myShared = new MyShared(context);
                // New code is the prefix from MyShared.getDH followed by
                // StringUtils.tentoThirtysix applied to shopId concatenated with the current time
                // in milliseconds.
                String orderCode = myShared.getDH()
                        + StringUtils.tentoThirtysix(AppContext.shopId + "" + timemillis + "");
                double price = 0;
                double disPrice = 0;
                String oc = "";

                // Starts at -1, so the first member with a positive level and a discount above -1
                // is taken; later members replace it only with a strictly larger discount value,
                // so ties keep the earlier order's member.
                double dis = -1;
                int midMin = 0;
                String telMin = "";
                String nameMin = "";
                AdvanceInfo advanceInfo = new AdvanceInfo();
                for (int i = 0; i < ocList.size(); i++) {
                    // A fresh AdvanceInfo per source order means the sums below combine this
                    // order's amounts with zeros, so each saved advance record carries only one
                    // source order's amounts under the new code.
                    advanceInfo = new AdvanceInfo();
                    if (i == 0) {
                        oc = ocList.get(i);
                    } else {
                        oc += "," + ocList.get(i);
                    }
                    OrderingInfo orderingInfo = helper.getOrderByCode(ocList.get(i));
                    //获取总价格
                    price = Arith.jia(price, orderingInfo.getPrice());
                    disPrice = Arith.jia(disPrice, orderingInfo.getDiscountPrice());

                    //获取订单菜品
                    List<OrderDish> odList = helper.getOrderDish(ocList.get(i));
                    if (odList != null) {
                        for (int j = 0; j < odList.size(); j++) {
                            // Dishes are moved, not copied: each row gets the new order code and
                            // is updated in place by id.
                            odList.get(j).setOrderCode(orderCode);
                            helper.upOrderDishById(odList.get(j));
                        }
                    }
                    // The old order is kept but saved with state -3 so it is distinguishable from
                    // live orders.
                    orderingInfo.setState(-3);
                    //更新老订单状态
                    helper.updataOrder(orderingInfo);
                    OrderMember orderMember = helper.getOrderMember(ocList.get(i));
                    if (orderMember != null) {
                        int mid = orderMember.getMid();
                        CustomerInfo customerInfo = dbHelper.getCustomerByMid(mid);
                        if (customerInfo != null) {
                            int lId = customerInfo.getLevelId();
                            if (lId > 0) {
                                DiscountInfo discountInfo = helper.getDiscountByLid(lId);
                                double discount = discountInfo.getDiscount();
                                if (dis < discount) {
                                    dis = discount;
                                    midMin = mid;
                                    nameMin = customerInfo.getUserName();
                                    telMin = customerInfo.getTel();
                                }
                            }
                        }

                    }

                    CheckOutInfo checkOutInfo = helper.getCKInfo(ocList.get(i));
                    // Only checkout records with a nonzero data2 are carried. The record under the
                    // new code is read back each time, so when an earlier source order already
                    // saved one, this order's cash, card, balance, free and coupon amounts are
                    // added onto it, while money is overwritten with this order's value.
                    if (checkOutInfo != null && checkOutInfo.getData2() != 0) {
                        CheckOutInfo newInfo = helper.getCKInfo(orderCode);
                        if (newInfo == null) {
                            newInfo = new CheckOutInfo();
                        }
                        newInfo.setMoney(checkOutInfo.getMoney());
                        newInfo.setOrderCode(orderCode);
                        newInfo.setCash(Arith.jia(newInfo.getCash(), checkOutInfo.getCash()));
                        newInfo.setCard(Arith.jia(newInfo.getCard(), checkOutInfo.getCard()));
                        newInfo.setBalances(Arith.jia(newInfo.getBalances(), checkOutInfo.getBalances()));
                        newInfo.setFree(Arith.jia(newInfo.getFree(), checkOutInfo.getFree()));
                        newInfo.setCoupons(Arith.jia(newInfo.getCoupons(), checkOutInfo.getCoupons()));
                        newInfo.setData2(Arith.jia(newInfo.getData2(), checkOutInfo.getData2()));
                        newInfo.setData4(System.currentTimeMillis() + "");
                        helper.saveCKInfo(newInfo);
                    }
                    AdvanceInfo aInfo = helper.getAdvInfo(ocList.get(i));
                    if (aInfo != null) {
                        advanceInfo.setOrderCode(orderCode);
                        advanceInfo.setCash(Arith.jia(aInfo.getCash(), advanceInfo.getCash()));
                        advanceInfo.setCard(Arith.jia(aInfo.getCard(), advanceInfo.getCard()));
                        advanceInfo.setBalances(Arith.jia(aInfo.getBalances(), advanceInfo.getBalances()));
                        advanceInfo.setFree(Arith.jia(aInfo.getFree(), advanceInfo.getFree()));
                        advanceInfo.setCoupons(Arith.jia(aInfo.getCoupons(), advanceInfo.getCoupons()));
                        advanceInfo.setMoney(Arith.jia(aInfo.getMoney(), advanceInfo.getMoney()));
                        advanceInfo.setTimeMillis(System.currentTimeMillis());
                        helper.saveAdvance(advanceInfo);
                    }
                }
                // Target desk ids and names are joined in tap order, e.g. desks 3 and 7 give
                // "3,7".
                String deskIds = "";
                String deskNames = "";
                for (int i = 0; i < chooseList.size(); i++) {
                    if (i == 0) {
                        deskIds = chooseList.get(i).getDeskId() + "";
                        deskNames = chooseList.get(i).getName();
                    } else {
                        deskIds += "," + chooseList.get(i).getDeskId();
                        deskNames += "," + chooseList.get(i).getName();
                    }
                }

                // The merged order is type 2 and state 0, its num field keeps the comma-joined old
                // codes and its prices are the sums built above.
                OrderingInfo orderingInfo = new OrderingInfo();
                orderingInfo.setOrderCode(orderCode);
                orderingInfo.setData(OtherUtil.getYMD());
                orderingInfo.setTimeMillis(System.currentTimeMillis());
                orderingInfo.setUploadState(0);
                orderingInfo.setData1(AppContext.REAL_NAME);
                orderingInfo.setData8(16);
                orderingInfo.setNum(oc);
                orderingInfo.setDate(OtherUtil.getYMDHM());
                orderingInfo.setType(2);
                orderingInfo.setState(0);
                orderingInfo.setManagerId(AppContext.MANAGER_ID);
                orderingInfo.setDeskIds(deskIds);
                orderingInfo.setRemark("并台");
                orderingInfo.setPrice(price);
                orderingInfo.setDiscountPrice(disPrice);
                orderingInfo.setDeskIds(deskIds);
                //存储新订单:
                helper.saveOrders(orderingInfo);
                // The member record is saved even when no source order had a qualifying member, in
                // which case it holds mid 0 and empty name and phone.
                OrderMember orderMember = new OrderMember();
                orderMember.setMid(midMin);
                orderMember.setPhone(telMin);
                orderMember.setData3(nameMin);
                orderMember.setOrderCode(orderCode);
                orderMember.setTimeMillis(timemillis);
                helper.saveOrderMember(orderMember);

                // One desk link per target desk, all pointing to the new order code.
                for (int i = 0; i < chooseList.size(); i++) {
                    helper.saveOrderDesk(chooseList.get(i).getDeskId(), orderCode, System.currentTimeMillis() + "");
                }
                // The flag is cleared before printing and reloading; solve then clears the
                // selection, and the button text was already reset above.
                mergering = false;
                // Printing runs after the dishes were moved under the new code, since kitchen ids
                // are looked up from that code.
                printMergerDesk(deskNames, oldDeskNames, orderCode);
                lanHelper.getOrderDesk(this, context);
                OtherUtil.sendToUp(context);

            }
        }
    }

    /**
     * Joins the chosen desk ids, e.g. desks 3 and 7 give "3,7", and opens OrderAddActivity with
     * the last chosen desk's order code. Reached only from table_dishes when fristStart is 10.
     */
    private void order() {
        String deskIds = "";
        for (int i = 0; i < chooseList.size(); i++) {
            if (i == 0) {
                deskIds = chooseList.get(i).getDeskId() + "";
            } else {
                deskIds += "," + chooseList.get(i).getDeskId();
            }
        }
        Intent intent = new Intent(context, OrderAddActivity.class);
        intent.putExtra("orderCode", chooseList.get(chooseList.size() - 1).getOrderCode());
        intent.putExtra("deskIds", deskIds);
        startActivity(intent);
    }

    /**
     * Lists the labels built by itemClick and, on a pick, recovers the order code by splitting on
     * ", ￥". Example: "A, ￥30.0 , 12:00" splits into "A" and the rest, so oc becomes "A"; a label
     * without exactly one separator leaves oc empty.
     */
    private void dialogOc(final String[] mItems, final DesksInfo info, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请点击要选择的订单");
        builder.setItems(mItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String oc = "";
                String[] occ = mItems[which].split(", ￥");
                if (occ.length == 2) {
                    oc = occ[0];
                }
                final DesksInfo desksInfo = new DesksInfo();
                LogAndToast.i("choose:" + oc);
                OrderingInfo info1 = helper.getOrderByCode(oc);
                // info is the same object held in deskList, so the desk now carries only the
                // picked code and that order's type until the next reload; later taps on it see
                // one code and skip the dialog.
                info.setOrderType(info1.getType());
                info.setOrderCode(oc);
                desksInfo.setOrderCode(mItems[which]);
                desksInfo.setOrderId(info.getOrderId());
                desksInfo.setOrderType(info.getOrderType());
                desksInfo.setUseTime(info.getUseTime());
                desksInfo.setState(info.getState());
                deskClick(info, position);
                LogAndToast.i("choose:" + info.getOrderCode() + " - " + info.getOrderType());
            }
        });
        builder.show();
    }

    /**
     * Two modes. In transfer or merge-target mode a tap just toggles this desk. In normal mode the
     * first chosen desk fixes the allowed state, desks sharing an order code are toggled together,
     * the main button's text follows the state, and ocList and the button set are rebuilt after
     * every tap.
     */
    private void deskClick(final DesksInfo info, final int position) {
        if (isZhuan || isDishZhuan || mergering) {
            if (chooseList.contains(info)) {
                chooseList.remove(info);
                deskAdapter.setNoSelected(position);
            } else {
                chooseList.add(info);
                deskAdapter.setSelected(position);
            }
            String size = "";
            if (chooseList.size() > 0) {
                // The title gains a second line with the number of chosen desks, e.g. two desks
                // show the count 2; an empty selection shows the plain title.
                size = "\n已选 " + chooseList.size();
            }
            title.setText(titleStr + size);

        } else {
            //判断状态是否相同:
            if (chooseList.size() == 0) {
                // Set only when nothing is chosen, so the first desk of each new selection defines
                // the allowed state.
                fristStart = info.getState();
            }
            // Rejects a desk with a different state, e.g. first desk state 0 then a state -1 desk.
            // With fristStart 10, once a desk is chosen any other desk is refused, so only one
            // state-10 desk can be chosen; tapping the chosen one again passes.
            if (fristStart != info.getState() || (fristStart == 10 && chooseList.size() > 0 && !chooseList.contains(info))) {
                if (chooseList.contains(info)) {
                    chooseList.remove(info);
                    deskAdapter.setNoSelected(position);
                }
                return;
            }
            // Desks sharing a non-empty order code are treated as one group: if order "A" sits on
            // positions 2 and 5, tapping either deselects both; below, tapping either selects
            // both.
            if (chooseList.contains(info)) {
                if (!OtherUtil.isNullOrEmpty(info.getOrderCode())) {
                    for (int i = 0; i < deskList.size(); i++) {
                        if (info.getOrderCode().equals(deskList.get(i).getOrderCode())) {
                            chooseList.remove(deskList.get(i));
                            deskAdapter.setNoSelected(i);
                        }
                    }
                } else {
                    chooseList.remove(info);
                    deskAdapter.setNoSelected(position);
                }
            } else {
                if (!OtherUtil.isNullOrEmpty(info.getOrderCode())) {
                    for (int i = 0; i < deskList.size(); i++) {
                        if (info.getOrderCode().equals(deskList.get(i).getOrderCode())) {
                            chooseList.add(deskList.get(i));
                            deskAdapter.setSelected(i);
                        }
                    }
                } else {
                    chooseList.add(info);
                    deskAdapter.setSelected(position);
                }
            }
            String size = "";
            if (chooseList.size() > 0) {
                size = "\n已选 " + chooseList.size();
            }
            title.setText(titleStr + size);
            if (info.getState() == 10) {
                tableDishes.setText(getString(R.string.info_jia));
            }
            LogAndToast.i(" -- " + info.getState());
            // Hidden first and re-shown only for a chosen state 0 desk with order type 1, so it
            // never lingers from an earlier tap.
            deskOrder.setVisibility(View.GONE);
            switch (info.getState()) {
                case -1:
                    tableDishes.setText(getString(R.string.table_dish));
                    break;
                case 0:
                    tableDishes.setText("详 情");
                    if (info.getOrderType() == 1 && chooseList.contains(info)) {
                        deskOrder.setVisibility(View.VISIBLE);
                    }
                    break;
                case 10:
                    tableDishes.setText(getString(R.string.info_jia));
                    break;
            }
            // Rebuilds the distinct non-empty order codes in selection order. Example: chosen
            // desks with codes A, A, B give [A, B] and setBtnShow(3); one code gives type 1; no
            // codes give type 1; an empty selection finally gives type 0. The last call wins.
            ocList.clear();
            boolean isSet = false;
            for (int i = 0; i < chooseList.size(); i++) {
                DesksInfo desksInfo = chooseList.get(i);
                if (ocList.contains(desksInfo.getOrderCode())) {
                    continue;
                }
                if (!OtherUtil.isNullOrEmpty(desksInfo.getOrderCode())) {
                    isSet = true;
                    ocList.add(desksInfo.getOrderCode());
                    if (ocList.size() > 1) {
                        setBtnShow(3);
                    } else {
                        setBtnShow(1);
                    }
                }
            }
            if (!isSet) {
                setBtnShow(1);
            }
            if (chooseList.size() == 0) {
                setBtnShow(0);
            }
            LogAndToast.i(ocList.size() + "  /////////*****");
        }
    }

    /**
     * Confirms moving the passed dishes onto the chosen desks. Cancel finishes without changes.
     * Confirm either creates a new order for the targets when the last chosen desk's order type is
     * not 2, or adds to that desk's existing order when it is 2; in both cases each dish is split
     * into a moved line and a remainder line, and zOrderCode's totals drop by the moved amount.
     */
    private void ZtDialog() {
        StringBuffer stringBuffer = new StringBuffer();
        // The message lists each dish's name and its food units, one per line.
        for (int i = 0; i < dishList.size(); i++) {
            DishInfo dishInfo = helper.getDishById(dishList.get(i).getDishId());
            String dd = dishInfo.getName() + " " + dishList.get(i).getFoodUnits();
            stringBuffer.append(dd + "\n");
        }
        int type = 2;
        int did = 0;
        String dids = null;
        String oc = "";
        StringBuffer dName = new StringBuffer();
        // A single target desk id is stored as the order's desk id; with several targets it stays
        // 0 and only the joined id list is used.
        if (chooseList.size() == 1) {
            did = chooseList.get(0).getDeskId();
        }
        for (int i = 0; i < chooseList.size(); i++) {
            dName.append(chooseList.get(i).getName() + "\n");
            // Overwritten on every pass, so the last chosen desk decides the branch and the target
            // order code; with no chosen desk type stays 2 and the code stays empty.
            type = chooseList.get(i).getOrderType();
            oc = chooseList.get(i).getOrderCode();
            if (i == 0) {
                dids = "" + chooseList.get(i).getDeskId();
            } else {
                dids += "," + chooseList.get(i).getDeskId();
            }
        }
        final int finalType = type;
        final int finalDid = did;
        final String finalDids = dids;
        final String finalOc = oc;
        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.info_trading))
                .setMessage("确定将以下菜品转入:" + dName + "？" + "\n\n" + stringBuffer)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyShared myShared = new MyShared(context);
                        double price = 0;
                        double disPrice = 0;
                        if (finalType != 2) {
                            String orderCode = myShared.getDH()
                                    + StringUtils.tentoThirtysix(AppContext.shopId + System.currentTimeMillis());
                            for (int i = 0; i < dishList.size(); i++) {
                                OrderDish dish = dishList.get(i);
                                OrderDish yDish = helper.getOrderDishById(dish.getId());
                                String yCode = dish.getOrderCode();
                                DishInfo dishInfo = helper.getDishById(dish.getDishId());
                                //新订单记录原来的订单号
                                dish.setDishStat(1);
                                dish.setFoodUnits(dish.getNums() + dishInfo.getUnitCodename());
                                dish.setOrderCode(orderCode);
                                dish.setUploadState(0);
                                dish.setData3(AppContext.MANAGER_ID + "");
                                dish.setData4(yCode);
                                helper.saveOrderDish(dish);
                                //旧订单更新剩余
                                String num = dish.getNums();
                                // A comma in the quantity is read as a decimal point, e.g. "1,5"
                                // gives 1.5; count is parsed before nums is overwritten, so the
                                // price below covers the moved amount.
                                double count = Double.parseDouble(num.replace(",", "."));
                                String yCount = yDish.getNums();
                                LogAndToast.i("y:" + yCount + " x:" + count);
                                // For counted units the remainder is source quantity minus moved
                                // quantity, e.g. 5 minus 2 leaves 3; a remainder of 0 or less, and
                                // any unit code 2 or time unit, marks the remainder line stat -2.
                                if (dishInfo.getUnitCode() != 2 && dishInfo.getUnitCode() != AppContext.TIME_UNIT_CODE) {
                                    int c = Integer.parseInt(yCount) - Integer.parseInt(dish.getNums());

                                    dish.setNums(c + "");
                                    dish.setFoodUnits(c + dishInfo.getUnitCodename());
                                    if (c <= 0) {
                                        dish.setDishStat(-2);
                                    }
                                } else {
                                    dish.setDishStat(-2);
                                }

                                // The same object is repointed to the source order with the
                                // remainder and id 0 and saved again, so the moved line must be
                                // saved before nums and orderCode are overwritten.
                                dish.setOrderCode(yCode);
                                dish.setData3(AppContext.MANAGER_ID + "");

                                dish.setId(0);
                                helper.saveOrderDish(dish);
                                // Line total is time price times moved count, e.g. 12 times 2
                                // gives 24; it counts toward the discountable sum only when bit 0
                                // of isDiscount is set.
                                double xj = Arith.cheng(dish.getTimePrice(), count);
                                if ((dish.getIsDiscount() & 1) == 1) {
                                    disPrice = Arith.jia(disPrice, xj);
                                }
                                price = Arith.jia(price, xj);
                            }
                            String data = OtherUtil.getYMD();
                            OrderingInfo orderingInfo = new OrderingInfo();
                            orderingInfo.setOrderCode(orderCode);
                            orderingInfo.setData(data);
                            orderingInfo.setDeskId(finalDid);
                            orderingInfo.setDeskIds(finalDids);
                            orderingInfo.setManagerId(AppContext.MANAGER_ID);
                            orderingInfo.setType(2);
                            orderingInfo.setDate(OtherUtil.getYMDHM());
                            orderingInfo.setTimeMillis(System.currentTimeMillis());
                            orderingInfo.setUploadState(0);
                            orderingInfo.setData1(AppContext.REAL_NAME);
                            orderingInfo.setData8(15);
                            orderingInfo.setPrice(price);
                            orderingInfo.setDiscountPrice(disPrice);
                            helper.saveOrders(orderingInfo);
                            //保存餐桌对应生成的新订单
                            for (int i = 0; i < chooseList.size(); i++) {
                                helper.saveOrderDesk(chooseList.get(i).getDeskId(), orderCode, null);
                            }
                            //更新旧订单总价格
                            orderingInfo = helper.getOrderByCode(zOrderCode);
                            orderingInfo.setPrice(Arith.jian(orderingInfo.getPrice(), price));
                            orderingInfo.setDiscountPrice(Arith.jian(orderingInfo.getDiscountPrice(), disPrice));
                            orderingInfo.setManagerId(AppContext.MANAGER_ID);
                            orderingInfo.setData8(15);
                            helper.updataOrder(orderingInfo);

                            OtherUtil.sendToUp(context);
                        } else {
                            // Adds to the existing order of the last chosen desk; if that order is
                            // not found nothing is written, yet the activity still finishes.
                            String code = finalOc;
                            OrderingInfo info = helper.getOrderByCode(code);
                            if (info != null) {
                                for (int i = 0; i < dishList.size(); i++) {
                                    OrderDish dish = dishList.get(i);
                                    String yCode = dish.getOrderCode();
                                    OrderDish yDish = helper.getOrderDishById(dish.getId());
                                    DishInfo dishInfo = helper.getDishById(dish.getDishId());
                                    dish.setDishStat(1);
                                    dish.setFoodUnits(dish.getNums() + dishInfo.getUnitCodename());
                                    dish.setOrderCode(code);
                                    dish.setUploadState(0);
                                    dish.setData3(AppContext.MANAGER_ID + "");
                                    dish.setData4(yCode);

                                    helper.saveOrderDish(dish);
                                    String num = dish.getNums();
                                    double count = Double.parseDouble(num.replace(",", "."));
                                    // Here the price is taken before the remainder overwrites
                                    // nums, so it again covers the moved quantity only.
                                    double xj = Arith.cheng(dish.getTimePrice(), count);

                                    if ((dish.getIsDiscount() & 1) == 1) {
                                        disPrice = Arith.jia(disPrice, xj);
                                    }
                                    price = Arith.jia(price, xj);

                                    String yCount = yDish.getNums();
                                    if (dishInfo.getUnitCode() != 2 && dishInfo.getUnitCode() != AppContext.TIME_UNIT_CODE) {
                                        int c = Integer.parseInt(yCount) - Integer.parseInt(dish.getNums());
                                        dish.setNums(c + "");
                                        dish.setFoodUnits(c + dishInfo.getUnitCodename());
                                        // In this branch only a remainder of exactly 0, or any
                                        // unit code 2 or time unit, marks the remainder line stat
                                        // -2.
                                        if (c == 0) {
                                            dish.setDishStat(-2);
                                        }
                                    } else {
                                        dish.setDishStat(-2);
                                    }
                                    dish.setOrderCode(yCode);
                                    dish.setData3(AppContext.MANAGER_ID + "");
                                    dish.setId(0);
                                    helper.saveOrderDish(dish);
                                }

                                // The target order's totals grow by the moved sums while the
                                // source order's drop by the same amounts, keeping the combined
                                // total unchanged.
                                double pr = info.getPrice();
                                double di = info.getDiscountPrice();
                                info.setPrice(Arith.jia(pr, price));
                                info.setDiscountPrice(Arith.jia(di, disPrice));
                                info.setUploadState(0);
                                info.setManagerId(AppContext.MANAGER_ID);
                                info.setData8(15);
                                helper.updataOrder(info);

                                OrderingInfo orderingInfo = helper.getOrderByCode(zOrderCode);
                                orderingInfo.setPrice(Arith.jian(orderingInfo.getPrice(), price));
                                orderingInfo.setDiscountPrice(Arith.jian(orderingInfo.getDiscountPrice(), disPrice));
                                orderingInfo.setManagerId(AppContext.MANAGER_ID);
                                orderingInfo.setData8(15);
                                helper.updataOrder(orderingInfo);
                                OtherUtil.sendToUp(context);
                            }
                        }
                        // Runs after either branch, so the screen closes even when no order was
                        // found.
                        finish();
                    }
                })
                .create().show();
    }

    /**
     * Joins the chosen desk ids and names, stops with a toast when nothing is chosen, then calls
     * changeSeat with the source ids, the new ids, the source order and the manager id, queues the
     * print notices and closes the screen.
     */
    private void zhuan() {
        String nd = null;
        String name = "";
        for (int i = 0; i < chooseList.size(); i++) {
            if (i == 0) {
                nd = "" + chooseList.get(i).getDeskId();
                name = chooseList.get(i).getName();
            } else {
                nd += "," + chooseList.get(i).getDeskId();
                name += "," + chooseList.get(i).getName();
            }
        }
        int did = 0;
        if (chooseList.size() == 0) {
            LogAndToast.tt(context, "请选择要转入的餐桌");
            return;
        } else if (chooseList.size() > 1) {
            did = 0;
        } else {
            did = chooseList.get(0).getDeskId();
        }
        orderUtil.changeSeat(zDeskIds, nd, zOrderCode, AppContext.MANAGER_ID + "");
        printZT(name);
        finish();

    }

    /**
     * The source desk name is looked up by zDeskId in the loaded desks; if not found, it is built
     * from zDeskIds through the store, e.g. "4,9" gives the two names joined by a comma. One print
     * record goes to "-102", then one per kitchen id that has a record, and finally sendToPrint is
     * called with type 1.
     */
    private void printZT(String deskName) {
        String zDeskName = null;
        for (int i = 0; i < deskList.size(); i++) {
            if (deskList.get(i).getDeskId() == zDeskId) {
                zDeskName = deskList.get(i).getName();
                break;
            }
        }
        if (OtherUtil.isNullOrEmpty(zDeskName)) {
            String[] ds = zDeskIds.split(",");
            for (int i = 0; i < ds.length; i++) {
                if (i == 0) {
                    zDeskName = helper.getDeskById(Integer.parseInt(ds[i])).getName();
                } else {
                    zDeskName += "," + helper.getDeskById(Integer.parseInt(ds[i])).getName();
                }
            }
        }
        PrintInfo info = new PrintInfo();
        info.setBody("新桌号：" + deskName);
        info.setTitle(getString(R.string.info_trading));
        info.setOrderCode(zOrderCode);
        info.setDesk(zDeskName);
        info.setOper(AppContext.REAL_NAME);
        info.setPrintIp("-102");
        info.setTime(OtherUtil.getYMDHM(System.currentTimeMillis()));
        info.setAddress("");
        helper.savePrint(info);

        // The same PrintInfo object is reused: each kitchen copy changes title, printIp and type
        // before being saved again.
        List<Integer> kitId = new OrderUtil(context).getKids(zOrderCode);
        for (int i = 0; i < kitId.size(); i++) {
            int kit = kitId.get(i);
            KitPrintInfo kitPrintInfo = helper.getkit(kit);
            if (kitPrintInfo != null) {
                info.setTitle(kitPrintInfo.getName() + "转台通知单");
                info.setPrintIp(kit + "");
                info.setType(5);
                helper.savePrint(info);
            }
        }
        Intent intent = new Intent();
        intent.putExtra("type", 1);
        OtherUtil.sendToPrint(context, intent);
    }

    /**
     * Same pattern as printZT: the order code printed is the comma-joined list of source orders,
     * the desk field holds the old desk names and the body the new ones. Kitchens are looked up
     * from the new merged code, and kitchen copies keep the default type.
     */
    private void printMergerDesk(String deskNames, String oldDeskNames, String orderCode) {
        String ocs = "";
        for (int i = 0; i < ocList.size(); i++) {
            if (i == 0) {
                ocs = ocList.get(i);
            } else {
                ocs += "," + ocList.get(i);
            }
        }

        PrintInfo info = new PrintInfo();
        info.setBody("新桌号：" + deskNames);
        info.setTitle("并 台");
        info.setOrderCode(ocs);
        info.setDesk(oldDeskNames);
        info.setOper(AppContext.REAL_NAME);
        info.setPrintIp("-102");
        info.setTime(OtherUtil.getYMDHM(System.currentTimeMillis()));
        info.setAddress("");
        helper.savePrint(info);

        List<Integer> kitId = new OrderUtil(context).getKids(orderCode);
        for (int i = 0; i < kitId.size(); i++) {
            int kit = kitId.get(i);
            KitPrintInfo kitPrintInfo = helper.getkit(kit);
            if (kitPrintInfo != null) {
                info.setTitle(kitPrintInfo.getName() + "并台通知单");
                info.setPrintIp(kit + "");
                helper.savePrint(info);
            }
        }
        Intent intent = new Intent();
        intent.putExtra("type", 1);
        OtherUtil.sendToPrint(context, intent);
    }

    /**
     * The runnable only redraws the grid, which recomputes the elapsed times shown by getView; the
     * timer is started in onResume and stopped in onPause.
     */
    Timer tmrBlink = new Timer(1000 * 60, new Runnable() {
        @Override
        public void run() {
            deskAdapter.notifyDataSetChanged();
        }
    });

    /**
     * Items are read straight from deskList by position; getItem returns null and ids are 0, so
     * item clicks rely only on the position.
     */
    private class DeskAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return deskList != null ? deskList.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * A fresh row is inflated on every call and orders are looked up per desk, so each redraw
         * re-reads the store. Order type 1 shows use time and client name; type 2 shows elapsed
         * time or, for state 10, a tag without time; other desks get a plain background.
         */
        @Override
        public View getView(int position, View view1, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder vh = new ViewHolder();
            view1 = inflater.inflate(R.layout.fg_order_add_desk_item, null);
            vh.textView = (TextView) view1.findViewById(R.id.desk_name);
            vh.tag = (TextView) view1.findViewById(R.id.desk_tag);
            vh.usedTime = (TextView) view1.findViewById(R.id.desk_used_time);
            vh.imgSelected = (ImageView) view1.findViewById(R.id.taking_selected);
            view1.setTag(vh);
            vh.textView.setText(deskList.get(position).getName());
            int state = deskList.get(position).getState();
            int type = deskList.get(position).getOrderType();
            if (type == 1) {
                view1.setBackgroundResource(R.drawable.desk_back_d);
                OrderingInfo info = helper.getOrderByCode(deskList.get(position).getOrderCode());
                String cName = info == null ? "" : info.getClientName();
                vh.tag.setText(deskList.get(position).getUseTime() + "\n" + cName);
            } else if (type == 2) {
                if (helper.getOrderByCode(deskList.get(position).getOrderCode()) != null) {

                    OrderingInfo orderingInfo = helper.getOrderByCode(deskList.get(position).getOrderCode());
                    long totalTime = 0;
                    // Elapsed time is now minus the order's start plus any stored extra
                    // milliseconds in data6, e.g. started 30 minutes ago with data6 "600000" gives
                    // 40 minutes; a nonzero value from getOrderTime replaces it.
                    long timeMillis = orderingInfo.getTimeMillis();
                    if (timeMillis != 0) {
                        totalTime = System.currentTimeMillis() - timeMillis;
                    }
                    String oldTime = orderingInfo.getData6();
                    if (StringUtils.isEmpty(oldTime)) {
                        oldTime = "0";
                    }
                    long time2 = Long.parseLong(oldTime);
                    totalTime = totalTime + time2;
                    String fromCurrentTime = TimeUtil.time2format(totalTime);
                    //订单另有计时时以其为准
                    long l = orderUtil.getOrderTime(orderingInfo.getOrderCode());
                    if (l != 0) {
                        fromCurrentTime = TimeUtil.time2format(l);
                    }

                    OrderingInfo info = helper.getOrderByCode(deskList.get(position).getOrderCode());
                    String cName = info == null ? "" : info.getClientName();
                    // The client name falls back to the order member's data3 and then to an empty
                    // string, so the tag never shows null.
                    if (OtherUtil.isNullOrEmpty(cName)) {
                        OrderMember orderMember = helper.getOrderMember(deskList.get(position).getOrderCode());
                        if (orderMember != null) {
                            cName = orderMember.getData3();
                        }
                    }
                    if (OtherUtil.isNullOrEmpty(cName)) {
                        cName = "";
                    }
                    if (orderingInfo.getState() == 10) {
                        vh.tag.setText(cName + " 已开台");
                    } else {
                        vh.tag.setText(cName + " 已使用:");
                        vh.usedTime.setText(fromCurrentTime);
                    }
                }

                view1.setBackgroundResource(R.drawable.desk_back_c);
            } else {
                view1.setBackgroundResource(R.drawable.desk_back_k);
            }

            // mStates is empty between initData and solve, and the size check keeps get from
            // throwing during that window.
            if (mStates.size() > 0 && mStates.get(position)) {
                vh.imgSelected.setVisibility(View.VISIBLE);
            } else {
                vh.imgSelected.setVisibility(View.GONE);
            }
            return view1;
        }

        private class ViewHolder {
            TextView textView;
            TextView tag;
            TextView usedTime;
            ImageView imgSelected;
        }

        /**
         * Both setters ignore positions outside mStates and always redraw the grid.
         */
        public void setSelected(int s) {
            if (s < mStates.size()) {
                mStates.set(s, true);
            }
            notifyDataSetChanged();
        }

        public void setNoSelected(int s) {
            if (s < mStates.size()) {
                mStates.set(s, false);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Builds one combined order for checkout from the given codes without changing the originals'
     * state. First pass sums each order's dish totals and tags each dish's data5 with the new
     * code; second pass picks a member, carries checkout and advance records and copies every dish
     * under the new code. Returns the new code.
     */
    public String createNewOrder(List<String> orderList) {
        long timemillis = System.currentTimeMillis();
        MyShared myShared = new MyShared(context);
        String orderCode = myShared.getDH()
                + StringUtils.tentoThirtysix(AppContext.shopId + "" + timemillis + "");
        double totalPrice = 0;
        double totalDiscountPrice = 0;
        String totalOrderCode = "";
        String deskIds = "";

        for (int i = 0; i < orderList.size(); i++) {
            List<OrderDish> orderDishs = helper.getOrderDish(orderList.get(i));

            OrderingInfo orderingInfo = helper.getOrderByCode(orderList.get(i));
            // A desk id of 0 falls back to the order's desk id list, e.g. orders on desk 3 and on
            // desks "5,6" give "3,5,6", and num becomes "A,B" for codes A and B.
            String did = orderingInfo.getDeskId() + "";
            if (did.equals("0")) {
                did = orderingInfo.getDeskIds();
            }
            if (i == 0) {
                totalOrderCode = orderList.get(i);
                deskIds = did;
            } else {
                totalOrderCode += "," + orderList.get(i);
                deskIds += "," + did;
            }
            long totalTime = 0;
            long timeMillis = orderingInfo.getTimeMillis();
            if (timeMillis != 0) {
                totalTime = System.currentTimeMillis() - timeMillis;
            }
            String oldTime = orderingInfo.getData6();
            if (StringUtils.isEmpty(oldTime)) {
                oldTime = "0";
            }
            long time2 = Long.parseLong(oldTime);
            totalTime = totalTime + time2;
            if (orderDishs != null) {
                TimeUtil.customRoundTime(totalTime, context);
                for (int j = 0; j < orderDishs.size(); j++) {
                    int dishId = orderDishs.get(j).getDishId();
                    OrderDish orderDish;
                    if (helper.getDishById(dishId).getUnitCode() == AppContext.TIME_UNIT_CODE) {
                        OrderDish dish = orderDishs.get(j);
                    }
                    orderDish = orderDishs.get(j);
                    // Quantity parsing accepts a decimal comma, e.g. "1,5" becomes 1.5; a line
                    // with time price 18 then adds 27 to the total, and also to the discountable
                    // total when bit 0 of isDiscount is set.
                    Double count = Double.parseDouble(orderDish.getNums().replace(",", "."));//菜品数量
                    totalPrice += orderDishs.get(j).getTimePrice() * (count);
                    if ((orderDishs.get(j).getIsDiscount() & 1) == 1) {
                        totalDiscountPrice += orderDishs.get(j).getTimePrice() * (count);
                    }
                    // data5 on the source dish rows records the new code they were copied into.
                    orderDish.setData5(orderCode);
                    helper.upOrderDish(orderDish, orderList.get(i));
                }
            }

        }

        int midMin = 0;
        String telMin = "";
        String nameMin = "";
        // Starts at 10, so only a discount below 10 is taken, and later members replace it only
        // with a strictly smaller value; ties keep the earlier order's member.
        double dis = 10;
        AdvanceInfo advanceInfo = new AdvanceInfo();
        for (int i = 0; i < orderList.size(); i++) {
            advanceInfo = new AdvanceInfo();
            OrderMember orderMember = helper.getOrderMember(orderList.get(i));
            if (orderMember != null) {
                int mid = orderMember.getMid();
                CustomerInfo customerInfo = dbHelper.getCustomerByMid(mid);
                if (customerInfo != null) {
                    int lId = customerInfo.getLevelId();
                    if (lId > 0) {
                        DiscountInfo discountInfo = helper.getDiscountByLid(lId);
                        double discount = discountInfo.getDiscount();
                        if (discount < dis) {
                            dis = discount;
                            midMin = mid;
                            nameMin = customerInfo.getUserName();
                            telMin = customerInfo.getTel();
                        }
                    }
                }
            }

            CheckOutInfo checkOutInfo = helper.getCKInfo(orderList.get(i));
            // As in mergerDesks: only records with nonzero data2 are carried, amounts add onto any
            // record already saved under the new code, and money is overwritten with the latest
            // order's value.
            if (checkOutInfo != null && checkOutInfo.getData2() != 0) {
                CheckOutInfo newInfo = helper.getCKInfo(orderCode);
                if (newInfo == null) {
                    newInfo = new CheckOutInfo();
                }
                newInfo.setMoney(checkOutInfo.getMoney());
                newInfo.setOrderCode(orderCode);
                newInfo.setCash(Arith.jia(newInfo.getCash(), checkOutInfo.getCash()));
                newInfo.setCard(Arith.jia(newInfo.getCard(), checkOutInfo.getCard()));
                newInfo.setBalances(Arith.jia(newInfo.getBalances(), checkOutInfo.getBalances()));
                newInfo.setFree(Arith.jia(newInfo.getFree(), checkOutInfo.getFree()));
                newInfo.setCoupons(Arith.jia(newInfo.getCoupons(), checkOutInfo.getCoupons()));
                newInfo.setData2(Arith.jia(newInfo.getData2(), checkOutInfo.getData2()));
                newInfo.setData4(System.currentTimeMillis() + "");
                helper.saveCKInfo(newInfo);
            }


            // Dish rows are re-read after the data5 update and copied field by field into new rows
            // under the new code; the id is not copied and strTui keeps the source order code.
            List<OrderDish> dishList = helper.getOrderDish(orderList.get(i));
            if (dishList != null) {
                for (int j = 0; j < dishList.size(); j++) {
                    OrderDish dish = dishList.get(j);
                    OrderDish orderDish = new OrderDish();
                    orderDish.setOrderCode(orderCode);
                    orderDish.setNums(dish.getNums());
                    orderDish.setFoodUnits(dish.getFoodUnits());
                    orderDish.setTimePrice(dish.getTimePrice());
                    orderDish.setData6(dish.getData6());
                    orderDish.setData7(dish.getData7());
                    orderDish.setTastes(dish.getTastes());
                    orderDish.setData1(dish.getData1());
                    orderDish.setData3(dish.getData3());
                    orderDish.setIsDiscount(dish.getIsDiscount());
                    orderDish.setDishId(dish.getDishId());
                    orderDish.setDishStat(dish.getDishStat());
                    orderDish.setStrTui(orderList.get(i));
                    helper.saveOrderDish(orderDish);
                }
            }
            // A fresh AdvanceInfo per order, so each saved advance record under the new code
            // carries only one source order's amounts.
            AdvanceInfo aInfo = helper.getAdvInfo(orderList.get(i));
            if (aInfo != null) {
                LogAndToast.i("已预付：" + aInfo.getMoney());
                advanceInfo.setOrderCode(orderCode);
                advanceInfo.setCash(Arith.jia(aInfo.getCash(), advanceInfo.getCash()));
                advanceInfo.setCard(Arith.jia(aInfo.getCard(), advanceInfo.getCard()));
                advanceInfo.setBalances(Arith.jia(aInfo.getBalances(), advanceInfo.getBalances()));
                advanceInfo.setFree(Arith.jia(aInfo.getFree(), advanceInfo.getFree()));
                advanceInfo.setCoupons(Arith.jia(aInfo.getCoupons(), advanceInfo.getCoupons()));
                advanceInfo.setMoney(Arith.jia(aInfo.getMoney(), advanceInfo.getMoney()));
                LogAndToast.i(advanceInfo.getMoney() + "  --mmm  " + aInfo.getMoney());
                advanceInfo.setTimeMillis(System.currentTimeMillis());
                helper.saveAdvance(advanceInfo);
            }
        }
        String data = OtherUtil.getYMD();
        OrderingInfo info = new OrderingInfo();
        info.setOrderCode(orderCode);
        info.setData(data);
        info.setNum(totalOrderCode);
        // The merged order gets desk id -113 and the comma-joined desk ids; num keeps the source
        // codes so later screens can find them.
        info.setDeskId(-113);
        info.setDeskIds(deskIds);
        info.setPrice(totalPrice);
        info.setDiscountPrice(totalDiscountPrice);
        info.setManagerId(AppContext.MANAGER_ID);
        info.setType(2);
        info.setDate(OtherUtil.getYMDHM());
        info.setTimeMillis(System.currentTimeMillis());
        info.setUploadState(0);
        info.setData1(AppContext.REAL_NAME);
        info.setData8(16);

        helper.saveOrders(info);

        // Unlike the merge path, a member record is saved only when some source order had a
        // qualifying member.
        if (midMin != 0) {
            OrderMember orderMember = new OrderMember();
            orderMember.setMid(midMin);
            orderMember.setPhone(telMin);
            orderMember.setData3(nameMin);
            orderMember.setOrderCode(orderCode);
            orderMember.setTimeMillis(timemillis);
            helper.saveOrderMember(orderMember);
        }



        // Upload is triggered only after every record for the new order has been saved.
        OtherUtil.sendToUp(context);
        return orderCode;
    }

    /**
     * On each desk-state broadcast the desk list is requested again; the resulting solve call
     * clears any selection the user had made.
     */
    private class JPushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogAndToast.i("JPushReceiver:更新桌子");
            initData();
        }
    }
}
