/*
 * Shows desks in a grid and lets the user select desks and orders, then act on them: open orders
 * or dishes, move an order to other desks, merge orders, or move dishes passed in by the starting
 * intent. Each onResume asks LanHelper for the desk list. The callback swaps in the new list and
 * posts to the handler, which resets the selection and rebuilds the grid. Taps in itemClick keep
 * chooseList, ocList and deskState in step and set fristStart, which setButton turns into the set
 * of visible action buttons. Moving and merging take two presses of the same button, and the
 * moving flag marks that sources are stored and a target is awaited.
 */
package com.evsaria.OrderingConsole.clientActivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.Utils.Timer;
import com.evsaria.OrderingConsole.activity.OrderListActivity;
import com.evsaria.OrderingConsole.activity.TableDishes;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.LanHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.MVCCallBack;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;
import com.evsaria.OrderingConsole.myView.BookOrderDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class OrderDeskClient extends BaseActivity {
    /**
     * Grid and button clicks are wired to the itemClick and onClick methods named here by afinal's
     * injection in onCreate.
     */
    @ViewInject(id = R.id.order_desk_gv, itemClick = "itemClick")
    GridView mDeskGV;
    @ViewInject(id = R.id.tit_back, click = "onClick")
    Button backBtn;
    @ViewInject(id = R.id.order_list, click = "onClick")
    Button orderListBtn;
    @ViewInject(id = R.id.order_desk_refresh, click = "onClick")
    Button refreshBtn;
    @ViewInject(id = R.id.table_dishes, click = "onClick")
    Button tableDishBtn;
    @ViewInject(id = R.id.share_desk, click = "onClick")
    Button shareDeskBtn;
    @ViewInject(id = R.id.merger_desk, click = "onClick")
    Button mergerDeskBtn;
    @ViewInject(id = R.id.order_details, click = "onClick")
    Button oDetailsBtn;
    @ViewInject(id = R.id.merger_cash, click = "onClick")
    Button mergerCashBtn;
    @ViewInject(id = R.id.order_move, click = "onClick")
    Button moveOrderBtn;
    @ViewInject(id = R.id.rerserve_order, click = "onClick")
    Button rerserveDetails;
    @ViewInject(id = R.id.move_dish, click = "onClick")
    Button moveDishBtn;

    /**
     * Desks from the last load; adapter positions index straight into this list.
     */
    private List<DesksInfo> deskList = new ArrayList<>();
    /**
     * Desks currently selected; for a desk with a single order code, every desk sharing that code
     * is added together.
     */
    private List<DesksInfo> chooseList = new ArrayList<>();
    /**
     * Selection mark per desk, kept at the same length and order as deskList; the handler refills
     * it with false after each load.
     */
    private List<Boolean> deskState = new ArrayList<>();
    /**
     * Order codes in the current selection; more than one entry switches setButton to the merge
     * buttons.
     */
    private List<String> ocList = new ArrayList<>();
    /**
     * Snapshot of ocList taken on the first merge press, holding the orders to merge while the
     * target desks are picked.
     */
    private List<String> mergerOcList = new ArrayList<>();
    /**
     * oldDesk and oldDeskName hold the comma-joined ids and names of the source desks between the
     * two move presses; ocDetail is the last order code picked.
     */
    private String oldDesk = "", ocDetail, oldDeskName;
    /**
     * Button-state tag read by setButton. -2 means nothing is chosen and shows no button, -3 and
     * -4 mark a move or merge waiting for targets, 6 marks a chosen desk with the booking bit, and
     * other values come from getState of the first chosen desk.
     */
    private int fristStart = -2;
    /**
     * moving is true between the first and second press of move or merge; isMoveDish is set when
     * the intent brings dishes, and then only the move-dish button is shown.
     */
    private boolean moving, isMoveDish = false;
    private List<OrderDish> dishList = new ArrayList<>();

    private DatabaseHelper helper;
    private LanHelper lanHelper;
    private JPushReceiver jPushReceiver;
    private Context context;
    private DeskAdapter deskAdapter;

    private Button btnOrderList;
    /**
     * Guards onResume so the timer and receiver start once per resume, since onResume is also
     * called directly to reload desks.
     */
    private boolean resumed;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_desk_client);
        FinalActivity.initInjectedView(this);
        context = this;
        helper = new DatabaseHelper(this);
        lanHelper = new LanHelper(this);
        jPushReceiver = new JPushReceiver();
        deskAdapter = new DeskAdapter();
        // A non-empty dish list in the intent puts the screen into dish-moving mode.
        dishList = (List<OrderDish>) getIntent().getSerializableExtra("dishList");
        if (dishList != null && dishList.size() > 0) {
            isMoveDish = true;
        }


        btnOrderList = (Button) findViewById(R.id.order_list);
        // The order list button is shown only when MyShared reports the host.
        if (!new MyShared(this).isHost()) {
            btnOrderList.setVisibility(View.GONE);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        OtherUtil.sendToUp(context);
        // Every call reloads the desks; the result arrives in mvcCallBack.solve.
        lanHelper.getOrderDesk(mvcCallBack, context);
        // Direct calls from refresh, move, merge and the receiver stop here, so the timer is not
        // restarted and the receiver is not registered twice.
        if (resumed) return;
        resumed = true;
        timer.start();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.UPDATA_DESK_STATE);
        // 注册广播监听
        registerReceiver(jPushReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        timer.stop();
        // Pairs with the registration in onResume; the cleared flag lets the next resume register
        // again.
        unregisterReceiver(jPushReceiver);
    }

    /**
     * Receives the desk list requested by LanHelper.getOrderDesk.
     */
    MVCCallBack mvcCallBack = new MVCCallBack() {
        @Override
        public void solve(List<?> list) {
            OtherUtil.stopPD();
            // Selection marks are cleared here and rebuilt in the handler to match the new list's
            // size.
            deskState.clear();
            deskList = (List<DesksInfo>) list;
            // A null result becomes an empty list so the handler and adapter can still iterate it.
            if (deskList == null) {
                deskList = new ArrayList<>();
                LogAndToast.tt(context, "请到591网站添加餐桌！");
            }
            // Grid work is handed to the handler, which fills deskState and sets the adapter.
            handler.sendEmptyMessage(0);
        }

        @Override
        public void solveInfo(Object t, int flag) {

        }


    };

    /**
     * Rebuilding the adapter drops every desk selection. ocList and fristStart are reset too,
     * unless a move or merge is waiting for a target.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // One false mark per desk keeps deskState.get(position) in getView within range.
            for (DesksInfo info : deskList) {
                deskState.add(false);
            }
            chooseList.clear();
            if (!moving) {
                ocList.clear();
                fristStart = -2;
            }
            // Setting the adapter again redraws every cell from the new list.
            mDeskGV.setAdapter(deskAdapter);
            setButton();
        }
    };

    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.tit_back:
                finish();
                break;
            case R.id.share_desk:
            // Both buttons open TableDishes with the chosen desks; the order selection is dropped
            // but chooseList is kept.
            case R.id.table_dishes:
                intent = new Intent(context, TableDishes.class);
                intent.putExtra("deskList", (Serializable) chooseList);
                startActivity(intent);
                ocList.clear();
                fristStart = -2;
                break;
            // The first press stores the orders to merge and shows the confirm button; the second
            // press, with moving set, sends the merge to the chosen targets.
            case R.id.merger_desk:  //并台
                if (!moving) {
                    fristStart = -4;
                    setButton();
                }
                mergerDesk();
                break;
            case R.id.merger_cash:
                // Merges the selected orders in one step without picking targets, passing flag 1
                // where the two-step merge passes 0.
                lanHelper.mergerDesk(ocList, chooseList, 1);
                ocList.clear();
                fristStart = -2;
                break;
            case R.id.order_details:
                // Opens the last picked order; ocDetail is set when an occupied desk, or one of
                // its orders, is picked.
                intent = new Intent(context, OrderClient.class);
                intent.putExtra("orderCode", ocDetail);
                startActivity(intent);
                ocList.clear();
                chooseList.clear();
                fristStart = -2;
                break;
            // Same two-press pattern as merging: the first press records the source desks, and the
            // second moves the order to the chosen ones.
            case R.id.order_move:
                if (!moving) {
                    fristStart = -3;
                    setButton();
                }
                moveOrder();
                break;
            case R.id.rerserve_order:
                DesksInfo info = chooseList.get(0);
                int desksType = info.getOrderType();
                // Bit 1 of the order type marks a booking; only then is the booking dialog shown.
                if ((desksType & 1) == 1) {
                    showBookDetails(info);
                }
                break;
            case R.id.order_list:
                intent = new Intent(context, OrderListActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
                chooseList.clear();
                ocList.clear();
                fristStart = -2;
                setButton();
                break;
            case R.id.move_dish:
                // Moving dishes needs at least one target desk before the confirm dialog.
                if (chooseList.size() == 0) {
                    LogAndToast.tt(context, "请选择要转入的餐桌！");
                    return;
                }
                ZtDialog();
                break;
            case R.id.order_desk_refresh:
                // Calls onResume only to reload desks; the resumed flag keeps it from restarting
                // the timer or receiver.
                onResume();
                break;
        }
    }

    private void showBookDetails(DesksInfo info) {
        BookOrderDialog bookOrderDialog = new BookOrderDialog(context);
        bookOrderDialog.setDeskId(info.getDeskId());
        bookOrderDialog.show();
    }

    /**
     * Shows the buttons for the current selection. tag starts from fristStart but becomes 1
     * whenever more than one order code is selected. For example, picking two occupied desks with
     * different single orders leaves fristStart at the first desk's state, yet ocList holds two
     * codes, so only the merge and merge-cash buttons appear.
     */
    private void setButton() {
        int tag = fristStart;
        if (ocList.size() > 1) {
            tag = 1;
        }
        LogAndToast.i("fristStart:" + fristStart);
        // Every button is hidden first, so a tag with no case, such as -2, leaves none visible.
        allGONE();
        if (isMoveDish) {
            moveDishBtn.setVisibility(View.VISIBLE);
        } else {
            switch (tag) {
                case -1:
                    tableDishBtn.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    oDetailsBtn.setVisibility(View.VISIBLE);
                    shareDeskBtn.setVisibility(View.VISIBLE);
                    moveOrderBtn.setVisibility(View.VISIBLE);
                    break;
                case 1: //多选
                    mergerDeskBtn.setVisibility(View.VISIBLE);
                    mergerCashBtn.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    tableDishBtn.setVisibility(View.VISIBLE);
                    rerserveDetails.setVisibility(View.VISIBLE);
                    break;
                case -3: //转台中
                    moveOrderBtn.setVisibility(View.VISIBLE);
                    // The move button doubles as the confirm for the second press; moveOrder sets
                    // its label back when done.
                    moveOrderBtn.setText("确 定");
                    break;
                case -4:
                    mergerDeskBtn.setVisibility(View.VISIBLE);
                    mergerDeskBtn.setText("确 定");
                    break;
            }
        }
    }

    private void allGONE() {
        tableDishBtn.setVisibility(View.GONE);
        moveDishBtn.setVisibility(View.GONE);
        oDetailsBtn.setVisibility(View.GONE);
        shareDeskBtn.setVisibility(View.GONE);
        moveOrderBtn.setVisibility(View.GONE);
        mergerDeskBtn.setVisibility(View.GONE);
        mergerCashBtn.setVisibility(View.GONE);
        rerserveDetails.setVisibility(View.GONE);

    }

    /**
     * Toggles the tapped desk. Tapping a chosen desk unselects it, and if it has an order code,
     * every desk holding the same code string is unselected with it. Tapping a new desk with one
     * order code selects every desk sharing that code. With several codes it asks which order to
     * take. With no code, or during a move or merge, it selects only that desk.
     */
    public void itemClick(AdapterView<?> adapterView, View view, int position, long id) {
        DesksInfo desksInfo = deskList.get(position);
        // The first desk chosen decides the button tag.
        if (chooseList.size() == 0) {
            fristStart = desksInfo.getState();
        }
        String chooseOc = desksInfo.getOrderCode();

        LogAndToast.i("chooseOc:" + chooseOc);
        if (chooseList.contains(desksInfo)) {
            if (!OtherUtil.isNullOrEmpty(chooseOc)) {
                // A desk holding several orders, such as "A,B", may have put any one of them into
                // ocList, so each part is removed as well as the whole string.
                int ocCount = chooseOc.split(",").length;
                if (ocCount > 1) {
                    for (int j = 0; j < chooseOc.split(",").length; j++) {
                        ocList.remove(chooseOc.split(",")[j]);
                    }
                }
                ocList.remove(chooseOc);
                for (int i = 0; i < deskList.size(); i++) {
                    DesksInfo info = deskList.get(i);
                    // Desks are matched on the full order-code string, so a desk with "A,B" does
                    // not match one with "A".
                    if (chooseOc.equals(info.getOrderCode())) {
                        chooseList.remove(info);
                        deskAdapter.setNoSelected(i);
                    }
                }
            } else {
                chooseList.remove(desksInfo);
                deskAdapter.setNoSelected(position);
            }
            // With nothing chosen, the buttons return to the empty state.
            if (chooseList.size() == 0) {
                fristStart = -2;
            }
        } else {
            // While moving or merging, occupied desks are taken as plain targets, so their order
            // codes are not added.
            if (!OtherUtil.isNullOrEmpty(chooseOc) && !moving) {
                int ocCount = chooseOc.split(",").length;
                if (ocCount > 1) {
                    LogAndToast.i("occ:" + ocCount);
                    // The dialog finishes the selection itself, so no buttons are set here.
                    orderDialog(chooseOc, desksInfo, position);
                    return;
                }
                ocDetail = chooseOc;
                ocList.add(chooseOc);
                for (int i = 0; i < deskList.size(); i++) {
                    DesksInfo info = deskList.get(i);
                    if (chooseOc.equals(info.getOrderCode())) {
                        chooseList.add(info);
                        deskAdapter.setSelected(i);
                    }
                }
            } else {
                chooseList.add(desksInfo);
                deskAdapter.setSelected(position);
                int desksType = desksInfo.getOrderType();
                // Bit 1 of the order type marks a booked desk, which gets the booking buttons
                // under tag 6.
                if ((desksType & 1) == 1) {
                    fristStart = 6;
                }
            }
        }
        // While moving or merging, the confirm button must stay, so the buttons are not
        // recomputed.
        if (!moving) {
            setButton();
        }
    }

    /**
     * Runs on both presses of the move button. The first stores the chosen desks as the source and
     * clears the selection. The second needs at least one target, joins the targets the same way,
     * and asks LanHelper to move order ocDetail from the old desks to the new ones. Desks with ids
     * 3 and 5 give oldDesk "3,5".
     */
    private void moveOrder() {
        String newDesk = "", newDeskName = null;
        // Marks are cleared in place; the reload at the end redraws the grid.
        for (int i = 0; i < deskState.size(); i++) {
            deskState.set(i, false);
        }
        if (!moving) {
            moving = true;
            boolean flag = false;
            // Joins ids and names with commas, with no comma before the first one.
            for (DesksInfo info : chooseList) {
                if (!flag) {
                    oldDesk = info.getDeskId() + "";
                    oldDeskName = info.getName();
                    flag = true;
                } else {
                    oldDesk += "," + info.getDeskId();
                    oldDeskName += "," + info.getName();
                }
            }
            // Cleared so the next taps pick only the targets; ocList and ocDetail are kept for the
            // second press.
            chooseList.clear();
            LogAndToast.i(oldDesk + " -0=- " + newDesk);
        } else {
            if (chooseList.size() == 0) {
                LogAndToast.tt(context, "请至少选择一个要转入的台位！");
                return;
            }
            moving = false;
            boolean flag = false;
            for (DesksInfo info : chooseList) {
                if (!flag) {
                    newDesk = info.getDeskId() + "";
                     newDeskName = info.getName();
                    flag = true;
                } else {
                    newDesk += "," + info.getDeskId();
                    newDeskName += "," + info.getName();
                }
            }
            chooseList.clear();
            LogAndToast.i(oldDesk + " -=- " + newDesk);

            lanHelper.moveDesk(oldDesk, newDesk, ocDetail,oldDeskName,newDeskName, AppContext.MANAGER_ID);
            ocList.clear();
            moveOrderBtn.setText("转 台");
            fristStart = -2;
            setButton();
        }
        // Both phases reload; the handler keeps ocList and fristStart while moving is still true.
        onResume();
    }

    /**
     * Lists the desk's orders so the user can pick one. Each item is the order code, followed by
     * its order time from the local database when the matching data1 entry is not empty.
     */
    private void orderDialog(String chooseOc, final DesksInfo desksInfo, final int position) {
        final String[] ocArr = chooseOc.split(",");
        // The -1 limit keeps trailing empty entries, so these entries line up with the order codes
        // by index.
        String[] tm = desksInfo.getData1().split(",", -1);
        for (int i = 0; i < ocArr.length; i++) {
            if (OtherUtil.isNullOrEmpty(tm[i])) continue;
            long time = helper.getOrderByCode(ocArr[i]).getTimeMillis();
            ocArr[i] += " " + OtherUtil.getYMDHM(time);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请点击要选择的订单");
        builder.setItems(ocArr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The code is the text before the first space, which strips any appended time.
                ocDetail = ocArr[which].split(" ")[0];
                // Only the tapped desk is selected here, not the other desks with the same codes.
                chooseList.add(desksInfo);
                deskAdapter.setSelected(position);
                ocList.add(ocDetail);
                if (!moving) {
                    int desksType = desksInfo.getOrderType();
                    if ((desksType & 1) == 1) {
                        fristStart = 6;
                    }
                    setButton();
                }

            }
        });
        builder.show();
    }

    /**
     * Two-press merge. The first press takes the selected order codes as the orders to merge and
     * clears the selection. The second needs at least one target desk, merges those orders onto it
     * with flag 0, and resets the buttons. Both presses end with a reload.
     */
    public void mergerDesk() {
        for (int i = 0; i < deskState.size(); i++) {
            deskState.set(i, false);
        }
        if (!moving) {
            moving = true;
            // The snapshot outlives ocList, which later taps and reloads may change.
            mergerOcList.clear();
            mergerOcList.addAll(ocList);
            ocList.clear();
            for (String s : mergerOcList) {
                LogAndToast.i("sss:" + s);
            }
            chooseList.clear();
        } else {
            if (chooseList.size() == 0) {
                LogAndToast.tt(context, "请至少选择一个台位！");
                return;
            }
            lanHelper.mergerDesk(mergerOcList, chooseList, 0);
            moving = false;
            chooseList.clear();
            ocList.clear();
            mergerDeskBtn.setText("并 台");
            fristStart = -2;
            setButton();
        }
        onResume();
    }

    /**
     * Asks to confirm moving the intent's dishes to the chosen desks. Both buttons close the
     * screen, and only Confirm calls LanHelper.moveDish with the last picked order code.
     */
    private void ZtDialog() {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < dishList.size(); i++) {
            // Dish names come from the local database by id; each line is the name followed by its
            // units.
            DishInfo dishInfo = helper.getDishById(dishList.get(i).getDishId());
            stringBuffer.append(dishInfo.getName() + " " + dishList.get(i).getFoodUnits() + "\n");
        }
        StringBuffer dName = new StringBuffer();
        for (int i = 0; i < chooseList.size(); i++) {
            // Each desk name is followed by the separator, the last one included.
            dName.append(chooseList.get(i).getName() + "、");
        }
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(getString(R.string.info_trading))
                .setMessage("确定将以下菜品转入:\n" + dName + "？\n\n" + stringBuffer)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lanHelper.moveDish(dishList, chooseList, ocDetail);
                        finish();
                    }
                }).create();
        dialog.show();
    }

    /**
     * Draws one cell per desk from deskList and deskState.
     */
    private class DeskAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return deskList != null ? deskList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is not reused; every call inflates a fresh cell.
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder vh = new ViewHolder();
            View view = inflater.inflate(R.layout.fg_order_add_desk_item, null);
            vh.textView = (TextView) view.findViewById(R.id.desk_name);
            vh.tag = (TextView) view.findViewById(R.id.desk_tag);
            vh.usedTime = (TextView) view.findViewById(R.id.desk_used_time);
            vh.imgSelected = (ImageView) view.findViewById(R.id.taking_selected);
            view.setTag(vh);
            DesksInfo desksInfo = deskList.get(position);
            vh.textView.setText(desksInfo.getName());
            // The size check covers a draw before the handler has filled deskState.
            if (deskState.size() > 0 && deskState.get(position)) {
                vh.imgSelected.setVisibility(View.VISIBLE);
            } else {
                vh.imgSelected.setVisibility(View.GONE);
            }

            desksInfo.getState();

            int desksType = desksInfo.getOrderType();
            // Occupied types also fill the time label: the number of orders in brackets when the
            // code holds several, such as "（2）" for "A,B", and otherwise the formatted used time.
            switch (desksType) {
                case 0: //空闲桌子
                    view.setBackgroundResource(R.drawable.desk_back_k);
                    break;
                case 1: //预订桌子
                    view.setBackgroundResource(R.drawable.desk_back_d);
                    break;
                case 2: //普通占用桌子
                    view.setBackgroundResource(R.drawable.desk_back_c);
                    int oxCount = desksInfo.getOrderCode().split(",").length;
                    if (oxCount > 1) {
                        vh.usedTime.setText("（" + oxCount + "）");
                    } else {
                        vh.usedTime.setText(TimeUtil.time2format(desksInfo.getUsedTime()));
                    }
                    break;
                case 3: //预订+普通占用桌子
                    view.setBackgroundResource(R.drawable.desk_back_yc);
                    oxCount = desksInfo.getOrderCode().split(",").length;
                    if (oxCount > 1) {
                        vh.usedTime.setText("（" + oxCount + "）");
                    } else {
                        vh.usedTime.setText(TimeUtil.time2format(desksInfo.getUsedTime()));
                    }
                    break;
            }

            // The member name is shown only for desks that have an order code.
            if (!OtherUtil.isNullOrEmpty(deskList.get(position).getOrderCode())) {
                vh.tag.setText(desksInfo.getMemberName());
            }

            return view;
        }

        /**
         * Both setters change one mark and then redraw the whole grid.
         */
        public void setSelected(int s) {
            deskState.set(s, true);
            notifyDataSetChanged();
        }

        public void setNoSelected(int s) {
            deskState.set(s, false);
            notifyDataSetChanged();
        }

        private class ViewHolder {
            TextView textView;
            TextView usedTime;
            TextView tag;
            ImageView imgSelected;
        }
    }

    /**
     * Started in onResume and stopped in onPause; each tick only redraws the grid from the current
     * list, without reloading it.
     */
    Timer timer = new Timer(60000, new Runnable() {
        @Override
        public void run() {
            deskAdapter.notifyDataSetChanged();
        }
    });

    /**
     * Registered for Constants.UPDATA_DESK_STATE in onResume; each broadcast reloads the desk list
     * through onResume.
     */
    private class JPushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogAndToast.i("JPushReceiver:更新桌子");
            onResume();
        }
    }
}
