/*
 * Shows a customer's points balance and a list of gifts, lets the operator pick a quantity for
 * each gift, and redeems them against the balance. onCreate reads the first customer from the
 * intent, fills the header and asks the server for the gift list. The response becomes giftinfos,
 * which GiftExchangeAdapter displays and whose convert counts its plus and minus buttons change in
 * place. integralExchange then reads those same objects to total the cost, checks the total
 * against the customer's balance and submits only the chosen gifts. On success the local customer
 * record gets the reduced balance and the screen closes.
 */
package com.evsaria.OrderingConsole.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.api.ApiParam;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.GiftInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_integral_exchange)
public class CustomerIntegralExchangeActivity extends BaseActivity {
    @ViewInject(R.id.tit_back)
    private Button backBtn;
    @ViewInject(R.id.gift_list_view)
    private ListView giftListView;
    @ViewInject(R.id.exchange_btn)
    private Button exchangeBtn;
    @ViewInject(R.id.integral_name)
    private TextView integralName;
    @ViewInject(R.id.integral_tel)
    private TextView integralTel;
    @ViewInject(R.id.integral_quantity)
    private TextView integralQuantity;


    private Context context;
    private CustomerInfo customerInfo;
    /**
     * Gift list from the server, shared with the adapter by reference; it stays null until
     * getGiftList succeeds, and while null integralExchange does nothing.
     */
    private ArrayList<GiftInfo> giftinfos;
    private DBHelper dbHelper;
    /**
     * Cost of the current selection as computed by integralExchange; it is held in a field so the
     * success callback can take it off the customer's balance.
     */
    private double integral = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        dbHelper = new DBHelper(this);
        context = this;
        // The caller must put a non-empty list of CustomerInfo under the "customerInfos" extra;
        // only its first entry is used.
        customerInfo = ((ArrayList<CustomerInfo>) getIntent().getSerializableExtra("customerInfos")).get(0);
        if (customerInfo != null) {
            integralName.setText(customerInfo.getUserName());
            integralTel.setText(customerInfo.getTel());
            integralQuantity.setText(customerInfo.getCustomerIntegral() + "");

            // The gift list is requested only when a customer was found, so without one giftinfos
            // stays null.
            getGiftList(customerInfo.getTel());
        }

    }

    @OnClick({R.id.tit_back, R.id.exchange_btn})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tit_back://返回

                finish();
                break;

            case R.id.exchange_btn://积分兑换

                integralExchange();
                break;
            default:
                break;
        }
    }

    /**
     * Binds a new adapter over the given list; the adapter keeps the same list object, so quantity
     * changes made in the rows are seen by integralExchange.
     */
    public void setGiftListView(ArrayList<GiftInfo> infos) {
        GiftExchangeAdapter adapter = new GiftExchangeAdapter(context, infos);
        giftListView.setAdapter(adapter);
    }

    /**
     * Requests the gifts for this phone number with mode 2 and an empty gift payload, showing a
     * progress dialog until the client error or response callback closes it.
     */
    public void getGiftList(String tel) {
        TaskInfo taskinfo = ApiParam.integralExchange(tel,2,"");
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
            public void Response(JSONObject jsonObject) {
                OtherUtil.stopPD();
                try {
                    // Any code other than 1 leaves the list unchanged and shows nothing to the
                    // user.
                    if (jsonObject.getInt("code") == 1) {
                        // The "result" string is parsed into GiftInfo objects, kept as the shared
                        // list, and only then bound to the view.
                        List<GiftInfo> giftInfos = JsonUtil.getListByJsonString(jsonObject.getString("result"), GiftInfo.class);
                        giftinfos = (ArrayList<GiftInfo>) giftInfos;
                        setGiftListView(giftinfos);
                    }
                } catch (JSONException e) {
                    OtherUtil.stopPD();
                    e.printStackTrace();
                }
            }
        });
    }

    public void integralExchange() {
        // total is recomputed from the current selection on every attempt
        integral = 0;
        if (giftinfos == null) {
            return;
        }
        // Only gifts with a positive quantity are collected and sent.
        ArrayList<GiftInfo> infos = new ArrayList<GiftInfo>();
        for (int i = 0; i < giftinfos.size(); i++) {
            if (giftinfos.get(i).getConvertNum() > 0) {
                // Each chosen gift's quantity and per-item cost go through Arith.cheng, and the
                // result is accumulated into the total with Arith.jia.
                integral = Arith.jia(integral, Arith.cheng(giftinfos.get(i).getConvertNum(), giftinfos.get(i).getNeedIntegral()));
                infos.add(giftinfos.get(i));
            }
        }
        // A zero total means nothing was chosen, so the user is asked for a quantity and no
        // request is sent.
        if (integral == 0) {
            LogAndToast.tt(context, "请输入兑换数量");
            return;
        }
        // The total is compared with the balance loaded from the intent; a larger total stops here
        // with a warning.
        if (integral > customerInfo.getCustomerIntegral()) {
            LogAndToast.tt(context, "很抱歉，您的积分不足");
            return;
        }
        // The chosen gifts are sent as a JSON array with mode 1.
        String giftjsonArray = JsonUtil.getJsonStringByList(infos);
        TaskInfo taskinfo = ApiParam.integralExchange(customerInfo.getTel(),1,giftjsonArray);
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
            public void Response(JSONObject jsonObject) {
                OtherUtil.stopPD();
                try {
                    if (jsonObject.getInt("code") == 1) {
                        LogAndToast.tt(context, "兑换成功");
                        // The new balance is derived locally from the stored total through
                        // Arith.jian and written to the local database before the screen closes;
                        // no balance is read from the response.
                        customerInfo.setCustomerIntegral(Arith.jian(customerInfo.getCustomerIntegral(), integral));
                        dbHelper.updateCustomer(customerInfo);
                        finish();
                    } else {
                        LogAndToast.tt(context, "兑换失败，请重试");
                    }
                } catch (JSONException e) {
                    OtherUtil.stopPD();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Row adapter over the gift list; each row shows name, cost, stock left and chosen quantity,
     * with minus and plus buttons that edit the quantity.
     */
    public class GiftExchangeAdapter extends BaseAdapter {
        private List<GiftInfo> list;
        private LayoutInflater inflater = null;
        private Context context;

        public GiftExchangeAdapter(Context context, ArrayList<GiftInfo> infos) {
            this.context = context;
            this.list = infos;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public GiftInfo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so the holder
            // only groups the views for this one call.
            ViewHolder vh = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_gift_list, null);

            vh.giftName = (TextView) convertView.findViewById(R.id.gift_name);
            vh.giftIntegral = (TextView) convertView.findViewById(R.id.gift_integral);
            vh.giftNum = (TextView) convertView.findViewById(R.id.gift_num);
            vh.exchangeNum = (TextView) convertView.findViewById(R.id.exchange_num);
            vh.minusBtn = (Button) convertView.findViewById(R.id.exchange_minus);
            vh.plusBtn = (Button) convertView.findViewById(R.id.exchange_plus);

            vh.giftName.setText(list.get(position).getTitle());
            vh.giftIntegral.setText(list.get(position).getNeedIntegral() + "");
            vh.giftNum.setText(list.get(position).getLeaveNum() + "");
            vh.exchangeNum.setText(list.get(position).getConvertNum() + "");
            vh.minusBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Minus stops at zero, so the quantity never goes negative.
                    if (giftinfos.get(position).getConvertNum() != 0) {
                        giftinfos.get(position).setConvertNum(giftinfos.get(position).getConvertNum() - 1);
                        // notifyDataSetChanged redraws the rows so the new count appears.
                        notifyDataSetChanged();
                    }

                }
            });
            vh.plusBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Plus stops at the remaining stock: with getLeaveNum 3 the count goes 0, 1,
                    // 2, 3, and further presses do nothing.
                    if (giftinfos.get(position).getConvertNum() < giftinfos.get(position).getLeaveNum()) {
                        giftinfos.get(position).setConvertNum(giftinfos.get(position).getConvertNum() + 1);
                        notifyDataSetChanged();
                    }

                }
            });
            return convertView;
        }

        private class ViewHolder {
            TextView giftName, giftIntegral, giftNum, exchangeNum;
            TextView plusBtn, minusBtn;
        }
    }

}
