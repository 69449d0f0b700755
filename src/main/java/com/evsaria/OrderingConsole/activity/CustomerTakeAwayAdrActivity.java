/*
 * Lists a customer's take-away addresses for the phone number passed as "customerTel". onCreate
 * downloads the addresses from the server and stores them in the local database through DBHelper.
 * setTakeAwayAdrListView always rebuilds the list from that database, both after the download and
 * on every onResume. Tapping a row or the add button opens AddTakeAwayAdrActivity. The delete
 * button in each row asks for confirmation before deleteTakeAwayAddress removes the address on the
 * server and then locally.
 */
package com.evsaria.OrderingConsole.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.api.ApiParam;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.info.TakeAwayAddressInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_take_away_adr)
public class CustomerTakeAwayAdrActivity extends BaseActivity {

    private DBHelper dbHelper;

    private Context context;

    @ViewInject(R.id.tit_back)
    private Button backBtn;

    @ViewInject(R.id.add_take_away_btn)
    private Button addBtn;

    @ViewInject(R.id.take_away_address_list)
    private ListView takeAwayAdrListView;

    /**
     * Rows shown by the current adapter, read from the local database; item clicks index into this
     * field by position.
     */
    private ArrayList<TakeAwayAddressInfo> takeAwayAddressInfos;

    private String customerTel;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);

        dbHelper = new DBHelper(this);
        context = this;

        customerTel = getIntent().getStringExtra("customerTel");

        // Only a non-empty phone triggers the download; the list is still built from local data in
        // onResume.
        if(!customerTel.equals("")){
            // 获取外卖地址
            getTakeAwayAdrList(customerTel);
        }

    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so the first display and each return from
        // AddTakeAwayAdrActivity both read the database again.
        super.onResume();
        // 重新加载列表
        setTakeAwayAdrListView();
    }


    @OnClick(value = {R.id.tit_back, R.id.add_take_away_btn})
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tit_back:
                finish();
                break;
            case R.id.add_take_away_btn:
                // Adding passes only the phone number, while editing from a row also passes the
                // address under "takeAwayAdr".
                Intent intent = new Intent(CustomerTakeAwayAdrActivity.this, AddTakeAwayAdrActivity.class);
                intent.putExtra("customerTel", customerTel);
                startActivity(intent);
                break;
        }
    }

    public void setTakeAwayAdrListView(){
        // The previous list is emptied before the database result replaces it, and a new adapter
        // is then set, so the ListView shows a fresh snapshot on each call.
        if(takeAwayAddressInfos != null) {
            takeAwayAddressInfos.clear();
        }
        takeAwayAddressInfos = dbHelper.getTakeAwayAdrByTel(customerTel);

        final TakeAwayAdrAdapter adapter = new TakeAwayAdrAdapter(context, takeAwayAddressInfos);
        takeAwayAdrListView.setAdapter(adapter);

        takeAwayAdrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Intent intent = new Intent(context, AddTakeAwayAdrActivity.class);
                intent.putExtra("takeAwayAdr", (Serializable) takeAwayAddressInfos.get(i));
                intent.putExtra("customerTel", customerTel);
                startActivity(intent);
            }

        });
    }

    public void getTakeAwayAdrList(String tel){
        // Requests with action code 2 and an empty key; a reply with code 1 carries the addresses
        // as a JSON list under "result".
        TaskInfo taskinfo = ApiParam.operateTakeAwayAdr(tel, 2, "");
        Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {
            @Override
            public void Response(JSONObject jsonObject) {
                OtherUtil.stopPD();
                try {
                    int code = jsonObject.getInt("code");
                    if(code == 1) {
                        List<TakeAwayAddressInfo> takeAwayAddressInfos =
                                JsonUtil.getListByJsonString(jsonObject.getString("result"),
                                        TakeAwayAddressInfo.class);
                        // Each downloaded address gets this customer's phone as its contact phone
                        // before DBHelper stores it; afterwards the list is rebuilt from the
                        // database.
                        for(int i = 0; i < takeAwayAddressInfos.size(); i++){
                            TakeAwayAddressInfo taaInfo =takeAwayAddressInfos.get(i);
                            taaInfo.setContactTel(customerTel);
                            dbHelper.saveTakeAwayAdr(taaInfo);
                        }
                        setTakeAwayAdrListView();
                    }
                } catch (JSONException e) {
                    OtherUtil.stopPD();
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart() {
                OtherUtil.creatPD(context);
            }

            @Override
            public void onClientError() {
                OtherUtil.stopPD();
            }
        });

    }

    public void deleteTakeAwayAddress(final String customerTel, final TakeAwayAddressInfo info){
        // The address is serialized to JSON and wrapped in square brackets, so the server receives
        // a one-element array, sent with action code 3.
        String key = "[" + JsonUtil.getJsonStringByEntity(info) + "]";
        TaskInfo taskinfo = ApiParam.operateTakeAwayAdr(customerTel, 3, key);
        Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {
            @Override
            public void Response(JSONObject jsonObject) {
                OtherUtil.stopPD();
                try {
                    int code = jsonObject.getInt("code");
                    // Only code 1 deletes the local row and reloads the list; any other code
                    // leaves both unchanged and only closes the progress dialog.
                    if(code == 1) {
                        LogAndToast.tt(context, "删除成功");
                        dbHelper.deleteTakeAwayAdr(info);
                        setTakeAwayAdrListView();
                    }
                } catch (JSONException e) {
                    OtherUtil.stopPD();
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart() {
                OtherUtil.creatPD(context);
            }

            @Override
            public void onClientError() {
                OtherUtil.stopPD();
            }
        });
    }


    /**
     * Adapter over the address list. getView inflates a new row on every call and ignores the
     * recycled view, so the ViewHolder only groups the lookups within one call.
     */
    public class TakeAwayAdrAdapter extends BaseAdapter {
        private Context context = null ;
        private LayoutInflater inflater = null;

        private class ViewHolder {
            TextView contactName;
            TextView contactTel;
            TextView isDefault;
            TextView contactDetail;
            TextView adrDeleteBtn;
        }

        private List<TakeAwayAddressInfo> list;

        public TakeAwayAdrAdapter(Context context, ArrayList<TakeAwayAddressInfo> customerInfos){
            this.context = context;
            this.list = customerInfos ;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public TakeAwayAddressInfo getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint("ResourceAsColor")
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder vh = new ViewHolder();
            final View itemView = inflater.inflate(R.layout.item_customer_take_away_adr, null);// 获取listview的item的视图View布局
            vh.contactName = (TextView) itemView.findViewById(R.id.contact_name);
            vh.contactTel = (TextView) itemView.findViewById(R.id.contact_tel);
            vh.contactDetail = (TextView) itemView.findViewById(R.id.contact_txt_detail);
            vh.isDefault = (TextView) itemView.findViewById(R.id.is_default);
            vh.adrDeleteBtn = (Button) itemView.findViewById(R.id.adr_delete_btn);
            vh.contactName.setText(list.get(i).getName());
            vh.contactTel.setText(list.get(i).getTel());
            vh.contactDetail.setText(list.get(i).getAddress());

            // INVISIBLE keeps the default label's space, so rows line up whether or not an address
            // has the checked flag set to 1.
            if(list.get(i).getIsChecked() == 1){
                vh.isDefault.setVisibility(View.VISIBLE);
            }else {
                vh.isDefault.setVisibility(View.INVISIBLE);
            }
            // Row position i is captured, so the confirmation message and the delete call both use
            // the address shown in this row.
            vh.adrDeleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 提示确定删除
                    new AlertDialog.Builder(context)
                            .setTitle("提示")
                            .setMessage("确定删除" + list.get(i).getName() + "的外送地址信息？")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteTakeAwayAddress(customerTel, list.get(i));
                                        }
                                    })
                            .setNegativeButton("取消", null).show();
                }
            });
            return itemView;
        }
    }
}
