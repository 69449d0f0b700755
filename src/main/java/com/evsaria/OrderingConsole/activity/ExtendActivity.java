/*
 * Shows the pending orders stored locally for one member id in a grid, refreshes them from the
 * server, and lets the user pick orders and see a running total. On each resume, initData rebuilds
 * the grid from the local table and getNetData asks the server for the list. When the reply
 * arrives, saveOrder stores each entry and posts to handler, which runs initData again.
 * extendList, mStates and chooseList are shared by the adapter, the click handlers and initData;
 * mStates is kept index-aligned with extendList. The check-out button hands the chosen order
 * codes, total and phone to ExtendCKActivity.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.ExtendInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.ac_extend)
public class ExtendActivity extends Activity {
    private Context context;

    @ViewInject(R.id.extend_all)
    private Button btnAll;
    @ViewInject(R.id.extend_ck)
    private Button btnCK;
    @ViewInject(R.id.order_gridview)
    private GridView orderGV;
    @ViewInject(R.id.date_text)
    private TextView priceText;

    private DatabaseHelper helper;
    private DBHelper dbHelper;
    /**
     * Replaced wholesale by initData, so any position-based state must be rebuilt whenever this
     * list is.
     */
    private List<ExtendInfo> extendList = new ArrayList<ExtendInfo>();
    /**
     * Orders currently selected; the tap listener toggles items in and out, and select-all refills
     * it from extendList.
     */
    private List<ExtendInfo> chooseList = new ArrayList<ExtendInfo>();
    /**
     * One flag per extendList position telling getView whether to show the selection marker.
     */
    private ArrayList<Boolean> mStates = new ArrayList<Boolean>();
    private OrderAdapter orderAdapter;
    private int mMid;
    /**
     * Running total of chooseList, changed through Arith.jia on select and Arith.jian on deselect,
     * and reset to 0 whenever the selection is cleared.
     */
    private double price = 0;
    private String orderCodes;
    private String phone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);

        context = this;
        helper = new DatabaseHelper(context);
        dbHelper = new DBHelper(context);
        // Falls back to 0 when the caller passes no mid.
        mMid = getIntent().getIntExtra("mid", 0);
        phone=getIntent().getStringExtra("phone");
        setTit("挂 单");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the cached rows at once; the network call below refreshes them when its reply
        // arrives.
        initData();
        getNetData();
        price = 0;
        priceText.setText("");
    }

    private void setTit(String tit) {
        TextView title = (TextView) findViewById(R.id.tit_txt);
        title.setText(tit);
        findViewById(R.id.tit_back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    @OnClick({R.id.extend_all, R.id.extend_ck})
    public void onClick(View v) {
        switch (v.getId()) {
            //全选
            case R.id.extend_all:
                // Starts from zero and copies extendList rather than appending, so items that were
                // already selected are neither duplicated nor counted twice.
                price = 0;
                chooseList.clear();
                chooseList.addAll(extendList);
                for (int i = 0; i < chooseList.size(); i++) {
                    // Index i is valid in mStates because initData gives mStates one entry per
                    // extendList item.
                    mStates.set(i, true);
                    price = Arith.jia(price, chooseList.get(i).getPrice());
                }
                priceText.setText("共计：￥" + price);
                orderAdapter.notifyDataSetChanged();
                break;
            case R.id.extend_ck:
                // Does nothing when nothing is selected; otherwise joins the codes with commas,
                // e.g. codes A, B, C give "A,B,C".
                if (chooseList.size() != 0) {
                    for (int i = 0; i < chooseList.size(); i++) {
                        if (i == 0) {
                            orderCodes = chooseList.get(i).getOrderCode();
                        } else {
                            orderCodes = orderCodes + "," + chooseList.get(i).getOrderCode();
                        }
                    }
                    Intent intent = new Intent(context, ExtendCKActivity.class);
                    intent.putExtra("price", price);
                    intent.putExtra("phone", phone);
                    intent.putExtra("orderCodes", orderCodes);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    private void initData() {
        // Selections refer to positions in the old list, so they and the total are cleared before
        // the list is reloaded.
        mStates.clear();
        chooseList.clear();
        price = 0;
        priceText.setText("");
        List<ExtendInfo> selectList = new ArrayList<ExtendInfo>();
        extendList = helper.getExtend(mMid);
        for (int i = 0; i < extendList.size(); i++) {
            // Sizes mStates to match the newly loaded list, all unselected.
            mStates.add(false);
        }
        // A new adapter is created on every reload and attached to the grid together with the tap
        // listener.
        orderAdapter = new OrderAdapter();
        orderGV.setAdapter(orderAdapter);
        orderGV.setOnItemClickListener(itemClick);
    }

    /**
     * Created as a field of the activity, so it handles messages on the main thread; any message
     * triggers a reload, and its content is ignored.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            initData();
        }
    };

    private void getNetData() {
        MultipartFormDataBody body = new MultipartFormDataBody();
        body.addStringPart("mid", mMid + "");
        // The request body carries only the member id; the reply is handled in the overridden
        // handleMessage.
        new AsyncHttp(Constants.extendMoneyList, body) {
            @Override
            public boolean handleMessage(Message msg) {
                LogAndToast.i("extendMoneyList:" + msg.getData().getString("json"));
                try {
                    // On malformed JSON the exception is only printed, so no reload is posted and
                    // the grid keeps the cached rows.
                    saveOrder(msg.getData().getString("json"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return super.handleMessage(msg);
            }
        };
    }

    private void saveOrder(String json) throws JSONException {
        // Expects an object whose "result" holds a "list" array; each entry must have orderCode,
        // money and createTime, or the loop stops with a JSONException before the reload is
        // posted.
        JSONArray array = new JSONObject(json).getJSONObject("result").getJSONArray("list");
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            ExtendInfo extendInfo = new ExtendInfo();
            extendInfo.setOrderCode(obj.getString("orderCode"));
            extendInfo.setMid(mMid);
            extendInfo.setPrice(obj.getDouble("money"));
            extendInfo.setTimeMillis(obj.getLong("createTime"));
            // Every stored entry is tagged with this screen's mid and the phone passed in by the
            // caller.
            extendInfo.setTel(phone);
            helper.saveExtend(extendInfo);
        }
        // Sent only after all entries are saved, so the reload sees the whole batch.
        handler.sendEmptyMessage(0);
    }

    private class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return extendList.size();
        }

        @Override
        public Object getItem(int position) {
            // The tap listener reads extendList by position itself, so these adapter lookups are
            // not relied on.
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
            // Recycled views keep their ViewHolder in the tag, so findViewById runs only when a
            // row is first inflated.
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
            ExtendInfo info = extendList.get(position);
            // The desk column shows the user name of the customer looked up by the order's mid.
            CustomerInfo customerInfo = dbHelper.getCustomerByMid(info.getMid());
            vh.ordercode.setText(info.getOrderCode());
            vh.data.setText(OtherUtil.getYMDHM(info.getTimeMillis()));
            vh.price.setText("￥" + info.getPrice());
            vh.count.setText("");
            vh.desk.setText(customerInfo.getUserName());
            // Set on every bind because a recycled view may still show the previous row's marker.
            if (mStates.get(position)) {
                vh.imgSelected.setVisibility(View.VISIBLE);
            } else {
                vh.imgSelected.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Marks the position selected and redraws the grid; setNoSelected below does the reverse.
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
            TextView ordercode;
            TextView data;
            TextView desk;
            TextView count;
            TextView price;
            ImageView imgSelected;
        }
    }

    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ExtendInfo orderInfo = extendList.get(position);
            // Toggles the order: an unselected order is added, marked and counted into the total,
            // while a selected one is removed, unmarked and taken out of it.
            if (!chooseList.contains(orderInfo)) {
                chooseList.add(orderInfo);
                orderAdapter.setSelected(position);
                price = Arith.jia(price, orderInfo.getPrice());
            } else {
                chooseList.remove(orderInfo);
                orderAdapter.setNoSelected(position);
                price = Arith.jian(price, orderInfo.getPrice());

            }
            // Refreshes the total label after either branch.
            priceText.setText("共计：￥" + price);
            orderAdapter.notifyDataSetChanged();
        }
    };
}
