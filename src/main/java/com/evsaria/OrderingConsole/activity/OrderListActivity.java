/*
 * Shows local orders of one kind, chosen by the launching intent's "type" extra, in a grid
 * filtered by a status button and a start/end date range. It also lets the user assign selected
 * orders to a staff member for delivery. initData is the single reload path: it refetches
 * orderList, rebuilds mStates as one false flag per order and clears chooseList, so resuming,
 * status buttons and date picks all drop any selection. In selection mode, taps fill chooseList;
 * the staff panel sets chooseStaff, staff_ok saves deliveries and posts to handler, and delive
 * prints, marks and resets.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.clientActivity.OrderClient;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.ManagerInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDeliveries;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@ContentView(R.layout.order_list_activity)
public class OrderListActivity extends Activity {

    /**
     * True while grid taps select orders for delivery instead of opening them; set by the first
     * press of the distribution button and cleared in delive.
     */
    private boolean isDistribution;

    @ViewInject(R.id.order_gridview)
    private GridView orderGV;
    @ViewInject(R.id.start_date)
    private TextView dateText;
    @ViewInject(R.id.end_date)
    private TextView endDate;
    @ViewInject(R.id.order_have)
    private Button orderHave;
    @ViewInject(R.id.order_wait)
    private Button orderWait;


    @ViewInject(R.id.order_distribution)
    private Button distribution;//配送，确定
    @ViewInject(R.id.distribution_ll)
    private LinearLayout distributionLL;
    @ViewInject(R.id.order_ck)
    private Button orderCK;
    @ViewInject(R.id.order_cancel)
    private Button orderCancel;
    @ViewInject(R.id.order_extend)
    private Button orderExtend;
    @ViewInject(R.id.empty_iv)
    private ImageView emptyIV;
    @ViewInject(R.id.order_filter)
    private Button orderFilter;


    @ViewInject(R.id.choose_staff_gv)
    GridView staffGv;
    @ViewInject(R.id.choose_staff_id_et)
    EditText staffIdEt;
    @ViewInject(R.id.choose_staff_rl)
    RelativeLayout staffRL;

    private OrderAdapter adapter;

    /**
     * Orders currently shown, replaced wholesale by each initData and indexed by grid position, so
     * mStates must hold one flag per entry.
     */
    private List<OrderingInfo> orderList = new ArrayList<OrderingInfo>();
    /**
     * Orders picked in selection mode; read by the staff_ok branch and by DeliverSaveHttp, and
     * emptied by initData and delive.
     */
    List<OrderingInfo> chooseList = new ArrayList<OrderingInfo>();
    private Context context;
    /**
     * Selection flag per orderList position, read by OrderAdapter.getView to show the tick image;
     * rebuilt all false by initData.
     */
    private ArrayList<Boolean> mStates = new ArrayList<Boolean>();
    /**
     * Status filter passed to the database queries; one of 0, 4, 3, -2 or 9, each set by its own
     * button, and forced to 4 when type is -1.
     */
    private int state = 0;
    private String mYMD;
    /**
     * Order kind from the intent: -1, 1, 2 and 3 pick the title, 3 also shows the distribution
     * button, and the value is passed to every query.
     */
    private int type;
    private MyShared myShared;
    /**
     * Range bounds as six-digit yyMMdd strings; initData compares them as integers, which only
     * orders correctly while both keep that fixed width.
     */
    private String startYmd;
    private String endYmd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        context = this;
        helper = new DatabaseHelper(this);
        adapter = new OrderAdapter();
        orderGV.setAdapter(adapter);
        orderGV.setOnItemClickListener(itemClick);
        Intent intent = getIntent();
        // Defaults to 0 when there is no intent or extra; 0 matches no case below, so the title
        // stays empty.
        type = 0;
        if (intent != null) {
            type = intent.getIntExtra("type", 0);
        }
        String tit = "";
        switch (type) {
            case -1:
                tit = "待确认";
                break;
            case 1:
                tit = "预 订\n订 单";
                break;
            case 2:
                tit = "点 菜\n订 单";
                break;
            case 3:
                tit = "外 卖\n订 单";
                distribution.setVisibility(View.VISIBLE);
                break;
        }

        // All three start from the same OtherUtil.getYMD value, so the first load covers a one-day
        // range.
        mYMD = OtherUtil.getYMD();
        startYmd = OtherUtil.getYMD();
        endYmd = OtherUtil.getYMD();
        setTit(tit);
    }

    private void setTit(String tit) {
        TextView title = (TextView) findViewById(R.id.tit_txt);
        title.setText(tit);
        // The title bar's back control just finishes this activity.
        findViewById(R.id.tit_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made in the detail screens, and also drops
        // any selection, since initData clears chooseList.
        initData();
    }

    private void initData() {
        // If the start is after the end, the whole reload is skipped, including the button
        // highlight and the date labels, and the old list stays on screen.
        if (Integer.parseInt(startYmd) <= Integer.parseInt(endYmd)) {
            mStates.clear();
            chooseList.clear();
            orderList.clear();
            // Type -1 ignores the date range and always queries status 4.
            if (type == -1) {
                state = 4;
                orderList = helper.getOrders(type, state);
            } else {
                orderList = helper.getOrdersByDate(type, state, startYmd, endYmd);
            }
            // Notified after orderList is swapped because the adapter reads this field directly
            // rather than holding its own list.
            adapter.notifyDataSetChanged();
            if (orderList == null || orderList.size() == 0) {
                emptyIV.setVisibility(View.VISIBLE);
            } else {
                emptyIV.setVisibility(View.GONE);
                // One false flag per order keeps mStates index-aligned with orderList; an empty
                // result leaves mStates empty.
                for (int i = 0; i < orderList.size(); i++) {
                    mStates.add(false);
                }
            }

            // All five status buttons get the normal look first, so only the one matching state is
            // highlighted below.
            orderHave.setBackgroundResource(R.drawable.button_blue);
            orderHave.setTextColor(getResources().getColor(R.color.white));
            orderWait.setBackgroundResource(R.drawable.button_blue);
            orderWait.setTextColor(getResources().getColor(R.color.white));
            orderCK.setBackgroundResource(R.drawable.button_blue);
            orderCK.setTextColor(getResources().getColor(R.color.white));
            orderCancel.setBackgroundResource(R.drawable.button_blue);
            orderCancel.setTextColor(getResources().getColor(R.color.white));
            orderExtend.setBackgroundResource(R.drawable.button_blue);
            orderExtend.setTextColor(getResources().getColor(R.color.white));

            // A state with no case here leaves every button unhighlighted.
            switch (state) {
                case 0:
                    orderHave.setBackgroundColor(getResources().getColor(R.color.button_pre));
                    orderHave.setTextColor(getResources().getColor(R.color.main_blue));
                    break;
                case 4:
                    orderWait.setBackgroundColor(getResources().getColor(R.color.button_pre));
                    orderWait.setTextColor(getResources().getColor(R.color.main_blue));
                    break;

                case 3:
                    orderCK.setBackgroundColor(getResources().getColor(R.color.button_pre));
                    orderCK.setTextColor(getResources().getColor(R.color.main_blue));
                    break;
                case -2:
                    orderCancel.setBackgroundColor(getResources().getColor(R.color.button_pre));
                    orderCancel.setTextColor(getResources().getColor(R.color.main_blue));
                    break;
                case 9:
                    orderExtend.setBackgroundColor(getResources().getColor(R.color.button_pre));
                    orderExtend.setTextColor(getResources().getColor(R.color.main_blue));
                    break;
            }
            // Labels show the stored yyMMdd values reformatted as yyyy-MM-dd.
            dateText.setText(formatDate(startYmd));
            endDate.setText(formatDate(endYmd));
        }
    }

    @OnClick({R.id.start_date, R.id.end_date, 2131493226})
    public void dateClick(View v) {
        switch (v.getId()) {
            case R.id.start_date:
                showDialogTime(dateText);
                break;
            case R.id.end_date:
                showDialogTime(endDate);
                break;
        }
    }

    @OnClick({R.id.order_have, R.id.order_wait, R.id.order_ck, R.id.order_cancel, R.id.order_filter, R.id.order_distribution
            , R.id.order_extend, R.id.staff_cancel, R.id.staff_ok})
    public void OnClick(View v) {
        switch (v.getId()) {
            // Each status button sets state and reloads; initData then highlights that same
            // button.
            case R.id.order_have:
                state = 0;
                initData();
                break;
            case R.id.order_wait:
                state = 4;
                initData();
                break;


            case R.id.order_ck:
                state = 3;
                initData();
                break;
            case R.id.order_cancel:
                state = -2;
                initData();
                break;
            case R.id.order_extend:
                state = 9;
                initData();
                break;
            case R.id.order_filter:
                // A null target matches neither date label, so the pick changes only mYMD and the
                // current range is reloaded.
                showDialogTime(null);
                break;

            case R.id.order_distribution:
                // For type 3 this button opens DeliveriesActivity and never enters selection mode.
                if (type == 3) {
                    startActivity(new Intent(context, DeliveriesActivity.class));
                    break;
                }
                // First press enters selection mode, hiding distributionLL and relabelling the
                // button as the confirm action; later presses open the staff panel, but only when
                // at least one order is chosen.
                if (!isDistribution) {//配送
                    distributionLL.setVisibility(View.GONE);
                    distribution.setText("确 定");
                    isDistribution = true;
                } else {//确定
                    if (chooseList.size() > 0) {
                        chooseStaff();
                    }
                }
                break;
            // Cancel hides the staff panel and writes no OrderDeliveries record; the selection
            // stays.
            case R.id.staff_cancel:
                staffRL.setVisibility(View.GONE);
                chooseStaff = null;
                break;
            // Needs both a picked staff member and a selection: each chosen order gets an
            // OrderDeliveries row with the staff id as text and the real name, then handler runs
            // delive. DeliverSaveHttp.handleMessage performs the same writes and signal.
            case R.id.staff_ok:
                if (chooseStaff != null && chooseList.size() > 0) {
                    int managerIds = chooseStaff.getManagerId();
                    String managerNames = chooseStaff.getRealName();
                    for (OrderingInfo orderingInfo : chooseList) {
                        OrderDeliveries deliveries = new OrderDeliveries();
                        deliveries.setOrderCode(orderingInfo.getOrderCode());
                        deliveries.setManagerId(managerIds + "");
                        deliveries.setManagerName(managerNames);
                        helper.saveOrderDeliveries(deliveries);
                    }
                    handler.sendEmptyMessage(0);
                }

                break;
        }
    }

    /**
     * Any message, whatever its what value, runs delive; both staff_ok and DeliverSaveHttp post
     * here to finish a delivery assignment.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            delive();
        }
    };

    private void delive() {//确定订单
        // For each chosen order, prints through PrinterKit, then sets yhMoney to -1, the marker
        // OrderAdapter checks to add the delivered prefix, and saves the order.
        for (int i = 0; i < chooseList.size(); i++) {
            PrinterKit kit_y = new PrinterKit(context, chooseList.get(i).getOrderCode(), 32, true);
            kit_y.xianjin(chooseList.get(i).getOrderCode(), "-4", "-4", "", "", false);
            chooseList.get(i).setYhMoney(-1.0);
            helper.updataOrder(chooseList.get(i));
        }

        // Afterwards the selection and all flags are cleared, the normal bar and button label
        // return, selection mode ends and the staff panel closes with no staff chosen.
        chooseList.clear();
        int i = 0;
        // set only replaces elements, so changing mStates inside its own for-each loop does not
        // throw ConcurrentModificationException.
        for (boolean b : mStates) {
            mStates.set(i, false);
            i++;
        }
        adapter.notifyDataSetChanged();
        distributionLL.setVisibility(View.VISIBLE);
        distribution.setText("配 送");
        isDistribution = false;
        staffRL.setVisibility(View.GONE);
        chooseStaff = null;

    }

    private void showDialogTime(final TextView textView) {
        // The dialog opens on the current date whatever range is set.
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(System.currentTimeMillis());
        int year = cal2.get(Calendar.YEAR);
        int month = cal2.get(Calendar.MONTH);
        int dayOfMonth = cal2.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is 0-based, hence the +1. year - 2000 is zero-filled to two digits.
                String pickTime = TimeUtil.Timezerofill(year - 2000) + TimeUtil.Timezerofill(monthOfYear + 1) + TimeUtil.Timezerofill(dayOfMonth);
                mYMD = pickTime;
                // Identity checks on the passed TextView decide which bound the pick replaces;
                // that bound keeps the new value even when initData then skips a reversed range.
                if (textView == dateText)
                    startYmd = pickTime;
                if (textView == endDate)
                    endYmd = pickTime;
                initData();
                LogAndToast.d("ymd" + year + monthOfYear + dayOfMonth);
            }
        }, year, month, dayOfMonth);
        datePickerDialog.getDatePicker().setMinDate(978282061000l);
        datePickerDialog.getDatePicker().setMaxDate(2682345600000l);
        datePickerDialog.show();
    }

    private String formatDate(String ymd) {
        // Parses the yyMMdd string into a time value and formats it back as yyyy-MM-dd.
        return TimeUtil.getTime2String(TimeUtil.getCurrentDateTimeToLong(ymd, "yyMMdd"), "yyyy-MM-dd");
    }


    /**
     * Grid adapter over orderList; getItem returns null and getItemId 0, so the click handlers
     * index orderList directly.
     */
    private class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return orderList.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.ac_take_out_item, null);
                vh.ordercode = (TextView) convertView.findViewById(R.id.order_item_id);
                vh.data = (TextView) convertView.findViewById(R.id.order_item_data);
                vh.desk = (TextView) convertView.findViewById(R.id.order_item_desk);
                vh.count = (TextView) convertView.findViewById(R.id.order_item_count);
                vh.price = (TextView) convertView.findViewById(R.id.order_item_price);
                vh.imgSelected = (ImageView) convertView.findViewById(R.id.taking_selected);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Views are reused, so every label is reset on each call; the desk text starts blank
            // for that reason.
            OrderingInfo info = orderList.get(position);
            vh.ordercode.setText(info.getOrderCode());
            vh.data.setText(info.getDate());
            int deskId = info.getDeskId();
            vh.desk.setText("");
            // The desk label depends on the order type; any other type keeps it blank.
            switch (info.getType()) {
                case 3:
                    vh.data.setText(info.getClientTime());
                    // Delivery orders prefer the linked OrderMember's address, data3 and phone
                    // over the order's own client fields; a blank address becomes empty before the
                    // line break.
                    OrderMember members = helper.getOrderMember(info.getOrderCode());
                    if (members == null) {
                        String add = info.getClientAdd();
                        if (OtherUtil.isNullOrEmpty(add)) add = "";
                        vh.desk.setText(add + "\r\n" + info.getClientName() + "," + info.getClientPhone());
                    } else {
                        String add = members.getData4();
                        if (OtherUtil.isNullOrEmpty(add)) add = "";
                        vh.desk.setText(add + "\r\n" + members.getData3() + "," + members.getPhone());
                    }
                    break;
                case 2:
                    // Here the desks come from the comma list in getDeskIds: blank or unknown ids
                    // are skipped and names are joined with leading commas, then the first comma
                    // is cut, e.g. "4,,9" naming desks A and B gives ",A,B" then "A,B". If none
                    // resolve, the label stays blank.
                    if (deskId == -111 || deskId == 0) {
                        String deskIds = info.getDeskIds();
                        if (deskIds == null) deskIds = "";
                        String[] de = deskIds.split(",");
                        String deskName = "";
                        if (de.length >= 1) {
                            for (int i = 0; i < de.length; i++) {
                                DesksInfo desk = OtherUtil.isNullOrEmpty(de[i]) ? null : helper.getDeskById(Integer.parseInt(de[i]));
                                if (desk != null)
                                    deskName += "," + desk.getName();
                            }
                            if (deskName.length() > 0)
                                vh.desk.setText(deskName.substring(1));
                        }
                    } else if (deskId == -113) {
                        vh.desk.setText("合并结账");
                    } else if (deskId == -114) {
                        vh.desk.setText(info.getNum());
                    } else if (helper.getDeskById(deskId) != null)
                        vh.desk.setText(helper.getDeskById(deskId).getName());

                    // A linked member's data3 is appended on a new line under whatever desk text
                    // was set above.
                    OrderMember orderMember = helper.getOrderMember(info.getOrderCode());
                    if (orderMember != null) {
                        vh.desk.setText(vh.desk.getText() + "\n" + orderMember.getData3());
                    }

                    break;
                case 1:
                    vh.desk.setText(info.getClientName() + "," + info.getClientPhone());
                    vh.data.setText(info.getClientTime());
                    break;
            }
            // The count label ends with the currency sign so it reads just before this separate
            // price view.
            vh.price.setText(info.getPrice() + "");
            List<OrderDish> orderDish = helper.getOrderDish(info.getOrderCode());
            if (deskId == -113) {
                orderDish = helper.getOrderDishsM(info.getOrderCode());
            }
            // A null dish list counts as zero items.
            int count = orderDish == null ? 0 : orderDish.size();
            vh.count.setText(count + "项，￥");
            // The size check covers an empty mStates; otherwise a flag must exist at this
            // position.
            if (mStates.size() > 0 && mStates.get(position))
                vh.imgSelected.setVisibility(View.VISIBLE);
            else
                vh.imgSelected.setVisibility(View.GONE);

            // yhMoney of -1, set in delive, replaces the count label with the delivered-prefix
            // version.
            if (info.getYhMoney() == -1) {
                vh.count.setText("（已配送）" + count + "项，￥");
            }
            return convertView;
        }

        private class ViewHolder {
            TextView ordercode;
            TextView data;
            TextView desk;
            TextView count;
            TextView price;
            ImageView imgSelected;
        }

        /**
         * Both set one position's flag and redraw; the caller keeps chooseList in step with them.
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

    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In selection mode a tap toggles the order in chooseList and its tick; otherwise it
            // opens the order's detail screen, OrderReservaActivity for type 1 and OrderClient for
            // the rest, passing the order code.
            OrderingInfo info = orderList.get(position);
            if (isDistribution) {
                if (chooseList.contains(info)) {
                    chooseList.remove(info);
                    adapter.setNoSelected(position);
                } else {
                    chooseList.add(info);
                    adapter.setSelected(position);
                }
            } else {
                OrderingInfo info1 = orderList.get(position);
                Intent intent = new Intent(context, OrderClient.class);
                if (info1.getType() == 1)
                    intent.setClass(context, OrderReservaActivity.class);
                intent.putExtra("orderCode", info1.getOrderCode());
                startActivity(intent);
            }
        }
    };

    /**
     * Created in onCreate and also used by DeliverSaveHttp.
     */
    DatabaseHelper helper;
    StaffAdapter staffAdapter;
    /**
     * Staff member picked in the panel; null means none and blocks staff_ok. Cleared by
     * staff_cancel and delive.
     */
    ManagerInfo chooseStaff = null;

    /**
     * Fills the staff grid with every user from helper, installs the grid click and search
     * listeners, and shows the panel; a fresh StaffAdapter is built on each call.
     */
    private void chooseStaff() {
        List<ManagerInfo> managerList = helper.getUserList();
        staffAdapter = new StaffAdapter(managerList);
        staffGv.setAdapter(staffAdapter);
        staffGv.setOnItemClickListener(itemClickGv);
        staffIdEt.addTextChangedListener(watch);
        staffRL.setVisibility(View.VISIBLE);

    }

    AdapterView.OnItemClickListener itemClickGv = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Stores that exact ManagerInfo as chooseStaff and redraws so its row turns red.
            ManagerInfo info = (ManagerInfo) staffAdapter.getItem(position);
            chooseStaff = info;
            staffAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Staff grid adapter; setData swaps in a new list, as the search watcher does on each
     * keystroke.
     */
    class StaffAdapter extends BaseAdapter {
        List<ManagerInfo> managerList;

        public void setData(List<ManagerInfo> list) {
            this.managerList = list;
            notifyDataSetChanged();
        }

        public StaffAdapter(List<ManagerInfo> list) {
            managerList = list;
        }

        @Override
        public int getCount() {
            return managerList.size();
        }

        @Override
        public Object getItem(int position) {
            return managerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.choose_staff_item, null);
                vh.staffId = (TextView) convertView.findViewById(R.id.staff_id);
                vh.staffName = (TextView) convertView.findViewById(R.id.staff_name);
                vh.ll = (LinearLayout) convertView.findViewById(R.id.staff_ll);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            ManagerInfo managerInfo = managerList.get(position);
            // Reference equality: a row is red only when it holds the very instance stored in
            // chooseStaff.
            if (chooseStaff == managerInfo) {
                vh.ll.setBackgroundColor(getResources().getColor(R.color.red));
            } else {
                vh.ll.setBackgroundColor(getResources().getColor(R.color.img_grey));
            }
            vh.staffName.setText(managerInfo.getRealName());
            // The id column shows the login name, not the numeric manager id.
            vh.staffId.setText(managerInfo.getLoginName());
            return convertView;
        }

        private class ViewHolder {
            TextView staffId;
            TextView staffName;
            LinearLayout ll;
        }
    }


    TextWatcher watch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {


        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each text change reloads from the database: all users for empty text, otherwise
            // getUserList with the typed text.
            List<ManagerInfo> managerList;
            if (OtherUtil.isNullOrEmpty(s.toString())) {
                managerList = helper.getUserList();
            } else {
                managerList = helper.getUserList(s.toString());
            }
            staffAdapter.setData(managerList);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
