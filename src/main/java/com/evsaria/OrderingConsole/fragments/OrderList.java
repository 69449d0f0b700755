/*
 * Shows a grid of orders read from the local database, filtered by order type, order state and a
 * search date, and opens the order's detail screen when one is tapped. The type and starting state
 * come from the fragment arguments, and the buttons and the date dialog then refill the list
 * through getData, which also starts a single download of a remote order list. Each order code
 * from that download that is not yet stored is posted to a Handler, which asks GetData to fetch
 * it. The adapter reads orderList directly, so orderList must hold the current query result
 * whenever the grid redraws.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerUI.MyActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderList extends Fragment {

    private View view;
    private Context context;
    private GridView gridView;
    private DatabaseHelper helper;
    private OrderAdapter adapter;
    /**
     * Backing list for the adapter; getData replaces it with the database result and swaps in an
     * empty list if that result is null.
     */
    private List<OrderingInfo> orderList = new ArrayList<OrderingInfo>();
    /**
     * Order type passed to the database query; the toggle switches it between 2 and 3, and 2 is
     * the default when no arguments are given.
     */
    private int type = 2;
    private Button orderQH, yxd, dqr, yjz, yqx;
    private Button orderSx;
    private ImageView imgLine;
    /**
     * Starts as today's date from OtherUtil.getYMD and is replaced by the date chosen in the
     * dialog, so later state changes keep that date.
     */
    private String searchDate = OtherUtil.getYMD(System.currentTimeMillis());//搜索日期
    /**
     * Last state passed to getData, reused when a new date is picked so the state filter is kept.
     */
    private int mState = 0;
    /**
     * Button whose text is currently red; the click listener whitens it before highlighting the
     * newly clicked view.
     */
    private Button mButton;
    /**
     * True while the type is 3, so the next toggle click knows to go back to type 2.
     */
    private boolean mQH;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        helper = new DatabaseHelper(context);

        view = inflater.inflate(R.layout.fg_take_out, container, false);
        initView();
        // Arguments select the type and starting state; for example state 3 picks the line3 image
        // and loads state 3, and any state outside 4, 3 and -2 falls back to line1.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            int t = bundle.getInt("type");
            int s = bundle.getInt("state");
            type = t;
            if (type == 2)
                orderQH.setBackgroundResource(R.drawable.qiehuan1);
            else {
                mQH = true;
                orderQH.setBackgroundResource(R.drawable.qiehuan);
            }
            imgLine.setBackgroundResource(s == 4 ? R.drawable.line2 : s == 3 ? R.drawable.line3
                    : s == -2 ? R.drawable.line4 : R.drawable.line1);
            getData(s, searchDate);
        } else {
            type = 2;
            getData(0, searchDate);
        }
        return view;
    }

    private void initView() {
        orderQH = (Button) view.findViewById(R.id.order_qh);//切换订单类型
        orderQH.setOnClickListener(click);
        // The type toggle and its two labels are hidden when the third value from MyShared.getMs()
        // is 0 or when AppContext.systemVersion is 1.
        if (new MyShared(context).getMs()[2] == 0 || AppContext.systemVersion == 1) {
            orderQH.setVisibility(View.GONE);
            TextView t = (TextView) view.findViewById(R.id.text_xc);
            TextView tt = (TextView) view.findViewById(R.id.text_wm);
            t.setVisibility(View.GONE);
            tt.setVisibility(View.GONE);
        }
        yxd = (Button) view.findViewById(R.id.order_yxd);//已下单
        dqr = (Button) view.findViewById(R.id.order_dqr);//待确认
        yjz = (Button) view.findViewById(R.id.order_yjz);
        yqx = (Button) view.findViewById(R.id.order_yqx);//已取消
        imgLine = (ImageView) view.findViewById(R.id.img_line);
        orderSx = (Button) view.findViewById(R.id.order_sx);//筛选
        yxd.setOnClickListener(click);
        dqr.setOnClickListener(click);
        yjz.setOnClickListener(click);
        yqx.setOnClickListener(click);
        orderSx.setOnClickListener(click);

        gridView = (GridView) view.findViewById(R.id.order_list_gridview);
        adapter = new OrderAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClick);
        // The first state button starts as the highlighted one, matching the default state 0.
        mButton = yxd;
        yxd.setTextColor(getResources().getColor(R.color.red));
    }

    /**
     * 按状态和日期加载订单
     *
     * @param state 订单状态
     * @param date  日期
     */
    private void getData(int state, String date) {
        mState = state;
        // All four state buttons are reset to white first, so only the button for the requested
        // state ends up red; a state outside 0, 3, 4 and -2 leaves them all white.
        yxd.setTextColor(getResources().getColor(R.color.white));
        dqr.setTextColor(getResources().getColor(R.color.white));
        yjz.setTextColor(getResources().getColor(R.color.white));
        yqx.setTextColor(getResources().getColor(R.color.white));
        switch (state) {
            case 0://已下单
                yxd.setTextColor(getResources().getColor(R.color.red));
                break;
            case 3:
                yjz.setTextColor(getResources().getColor(R.color.red));
                break;
            case 4:
                dqr.setTextColor(getResources().getColor(R.color.red));
                break;
            case -2:
                yqx.setTextColor(getResources().getColor(R.color.red));
                break;
        }
        orderList.clear();
        // The query result replaces the list object, so the clear above only empties the old list.
        orderList = helper.getOrders(type, state, date);
        adapter.notifyDataSetChanged();
        ImageView im = (ImageView) view.findViewById(R.id.imageView_null);
        // The empty-result image is shown only when the database returns null, not when it returns
        // an empty list.
        im.setVisibility(orderList == null ? View.VISIBLE : View.GONE);
        if (orderList == null) {
            orderList = new ArrayList<OrderingInfo>();
        }
        // The shared flag is set right after the request is started, not when it succeeds, so the
        // remote list is requested at most once while the flag stays true.
        if (!AppContext.isDownOff) {
            getOffLineList();
            AppContext.isDownOff = true;
        }
    }

    /**
     * 获取离线数据
     */
    private void getOffLineList() {
        MultipartFormDataBody body = new MultipartFormDataBody();
        // The multipart body carries a single part with empty name and value.
        body.addStringPart("", "");
        new AsyncHttp(Constants.getReatausesList, body) {
            @Override
            public boolean handleMessage(Message msg) {
                Log.i("1234", "OffLine: " + msg.getData().getString("json"));
                parseOff(msg.getData().getString("json"));
                return super.handleMessage(msg);
            }
        };
    }

    private void parseOff(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            // Only a code of 1 is handled; any other code, or malformed JSON, is logged by the
            // catch and nothing is fetched.
            if (code == 1) {
                JSONArray array = jsonObject.getJSONArray("result");
                for (int i = 0; i < array.length(); i++) {
                    String orderCode = array.getJSONObject(i).getString("orderCode");
                    OrderingInfo info = helper.getOrderByCode(orderCode);
                    // An order already in the database is skipped; a missing one is handed to the
                    // Handler as the message object.
                    if (info == null) {
                        Message message = new Message();
                        message.obj = orderCode;
                        handler.sendMessage(message);
                    }
                    // Waits half a second after each entry, so a result of ten codes takes about
                    // five seconds to walk through.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 时间筛选
     */
    private void showDialogTime() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(), R.layout.dialog_date_time, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // The picker opens on today's date, whatever date is currently being searched.
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
                .get(Calendar.DAY_OF_MONTH), null);
        builder.setView(view);
        builder.setTitle("选取时间");
        builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                datePicker.clearFocus();
                dialog.cancel();
                // The date string is built from the year minus 2000, the one-based month and the
                // day, each passed through TimeUtil.Timezerofill; for example a pick of year 2024
                // and month index 2 gives the parts 24 and 3 before padding.
                String s = TimeUtil.Timezerofill(datePicker.getYear() - 2000) + TimeUtil.Timezerofill(datePicker.getMonth() + 1)
                        + TimeUtil.Timezerofill(datePicker.getDayOfMonth());
                searchDate = s;
                getData(mState, searchDate);
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 点击事件
     */
    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The filter button only opens the dialog, so it keeps the current list and returns
            // before the highlight is changed.
            if (v.getId() != R.id.order_sx)
                orderList.clear();
            switch (v.getId()) {
                case R.id.order_qh:
                    // Each toggle flips the type, reloads state 0 for the current date and resets
                    // the line image to line1.
                    if (mQH) {
                        v.setBackgroundResource(R.drawable.qiehuan1);
                        type = 2;
                        getData(0, searchDate);
                        mQH = false;
                    } else {
                        v.setBackgroundResource(R.drawable.qiehuan);
                        type = 3;
                        getData(0, searchDate);
                        mQH = true;
                    }
                    imgLine.setBackgroundResource(R.drawable.line1);
                    // Clearing mButton keeps the previous state button from being whitened again,
                    // since getData has already recolored all four.
                    mButton = null;
                    break;
                case R.id.order_yxd://已下单
                    imgLine.setBackgroundResource(R.drawable.line1);
                    getData(0, searchDate);
                    break;
                case R.id.order_dqr://待确认
                    imgLine.setBackgroundResource(R.drawable.line2);
                    getData(4, searchDate);
                    break;
                case R.id.order_yjz:
                    imgLine.setBackgroundResource(R.drawable.line3);
                    getData(3, searchDate);
                    break;
                case R.id.order_yqx://已取消
                    imgLine.setBackgroundResource(R.drawable.line4);
                    getData(-2, searchDate);
                    break;
                case R.id.order_sx://筛选
                    showDialogTime();
                    return;
            }
            if (mButton != null) {
                mButton.setTextColor(getResources().getColor(R.color.white));
            }
            // The clicked view becomes the highlighted one, which is also the toggle itself after
            // a type switch.
            mButton = (Button) v;
            mButton.setTextColor(getResources().getColor(R.color.red));
        }
    };

    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The position indexes orderList directly, so the list must still match what the grid
            // is showing.
            OrderingInfo info = orderList.get(position);

            FragmentTransaction ft = MyActivity.fragmentManager.beginTransaction();
            Fragment order = new Order();

            Bundle bundle = new Bundle();
            bundle.putString("orderCode", info.getOrderCode());
            order.setArguments(bundle);
            ft.replace(MyActivity.body, order);
            // Adding the replacement to the back stack lets the back key return to this list.
            ft.addToBackStack("TakeOut");
            ft.commit();
        }
    };

    private class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count comes straight from orderList, which getData keeps non-null after each
            // load.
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
            ViewHolder vh;
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated rows are reused through their ViewHolder tag, so only new rows run
            // findViewById.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.fg_take_out_item, null);

                vh.ordercode = (TextView) convertView.findViewById(R.id.order_item_id);
                vh.data = (TextView) convertView.findViewById(R.id.order_item_data);
                vh.desk = (TextView) convertView.findViewById(R.id.order_item_desk);
                vh.count = (TextView) convertView.findViewById(R.id.order_item_count);
                vh.price = (TextView) convertView.findViewById(R.id.order_item_price);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            OrderingInfo info = orderList.get(position);
            vh.ordercode.setText(info.getOrderCode());
            vh.data.setText(info.getDate());

            int deskId = info.getDeskId();
            // A desk id of -110 shows the client's address on one line and the name and phone on
            // the next.
            if (deskId == -110) {
                vh.desk.setText(info.getClientAdd() + "\r\n" + info.getClientName() + "," + info.getClientPhone());
            } else if (deskId == -111) {
                // A desk id of -111 treats getDeskIds as a comma-separated id list; for example
                // "3,7" where only desk 7 exists builds ",Name7", and substring(1) removes the
                // leading comma.
                String[] de = info.getDeskIds().split(",");
                String deskName = "";
                for (int i = 0; i < de.length; i++) {
                    DesksInfo desk = helper.getDeskById(Integer.parseInt(de[i]));
                    if (desk != null)
                        deskName += "," + desk.getName();
                }
                vh.desk.setText(deskName.length() > 0 ? deskName.substring(1) : "");
            } else if (helper.getDeskById(deskId) != null)
                vh.desk.setText(helper.getDeskById(deskId).getName());
            vh.price.setText(info.getPrice() + "");
            List<OrderDish> orderDish = helper.getOrderDish(info.getOrderCode());
            int count;
            // With no stored dishes the count shows 0; otherwise it is the number of dish rows for
            // the order code.
            if (orderDish == null) {
                count = 0;
            } else {
                count = orderDish.size();
            }
            // The count text ends with the currency sign, and the price goes in its own view
            // beside it.
            vh.count.setText(count + "项，￥");
            return convertView;
        }

        private class ViewHolder {
            TextView ordercode, data, desk, count, price;
        }
    }


    /**
     * The Handler is created with the fragment and runs on that thread's looper, so each fetch of
     * a missing order code starts there and not in the download callback.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String orderCode = (String) msg.obj;
            // The order code from the message is passed to GetData.getOrdering along with the
            // values 0 and 8.
            new GetData(context).getOrdering(orderCode, 0, 8);
        }
    };
}
