/*
 * Collects the take-out delivery details for the order named by the "orderCode" intent extra:
 * recipient name and phone, address, remark, date and time period. Typing a phone number drives a
 * member search box. Picking a member fills the name and phone, then loads that phone's addresses
 * from the local database, or from the server when none are stored; the add-next button cycles
 * through them when there are several. On start the form is prefilled from any contact and member
 * already saved for this order. Saving checks the required fields and writes the member and
 * contact records locally. When the server had no address for the phone, saving also uploads the
 * typed address and stores it with the id the server returns.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.api.ApiParam;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.ManagerInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderContact;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.TakeAwayAddressInfo;
import com.evsaria.OrderingConsole.managerData.info.TakeoutTimeInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;
import com.evsaria.OrderingConsole.myView.MemberBox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.take_out_info)
public class TakeOutInfo extends BaseActivity {

    private String orderCode;
    private TakeAwayAddressInfo addressInfo;
    private CustomerInfo customerInfo;
    private List<ManagerInfo> managerList = new ArrayList<>();
    private List<DesksInfo> deskList = new ArrayList<>();
    /**
     * Addresses known for the current customer's phone, filled from the local database or replaced
     * by the server lookup; addNextP indexes into it.
     */
    private ArrayList<TakeAwayAddressInfo> addInfoList = new ArrayList<>();
    /**
     * Index of the address on screen: reset to 0 when a member is picked and wrapped back to 0 by
     * the add-next button.
     */
    private int addNextP = 0;
    @ViewInject(R.id.to_cname)
    TextView toCanme;
    @ViewInject(R.id.to_ctel)
    TextView toCtel;
    @ViewInject(R.id.oto_name)
    EditText otoName;
    @ViewInject(R.id.oto_address)
    EditText otoAddress;
    @ViewInject(R.id.oto_remark)
    EditText otoRemark;
    @ViewInject(R.id.oto_tel)
    EditText otoTel;
    @ViewInject(R.id.oto_add_next)
    Button otoAddNext;
    @ViewInject(R.id.oto_time)
    TextView otoTime;
    private Context context;
    private DatabaseHelper helper;
    private String deskIds;
    private int staffId;
    private long timeMillis;
    private MyShared myShared;
    @ViewInject(R.id.member_box)
    MemberBox memberBox;
    @ViewInject(R.id.outime_spinner)
    private Spinner spinner;
    /**
     * Stays null until the spinner reports a selection; saveOto then appends it to the date.
     */
    private String timePeriod;
    private DBHelper dbHelper;
    /**
     * True only after the server lookup returned zero addresses for the phone, and reset when a
     * member is picked; saveOto uploads the typed address only while it is true.
     */
    private boolean noContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to run before any annotated view field is touched below, or those fields
        // are still null.
        ViewUtils.inject(this);
        timeMillis = System.currentTimeMillis();
        myShared = new MyShared(this);
        helper = new DatabaseHelper(this);
        dbHelper = new DBHelper(this);
        context = this;
        Intent intent = getIntent();
        if (intent != null) {
            orderCode = intent.getStringExtra("orderCode");
        }
        // The date defaults to today's date as formatted by OtherUtil, so the required date field
        // is never empty at start.
        otoTime.setText(OtherUtil.getY_M_D());
        otoTel.addTextChangedListener(watcher);
        otoName.addTextChangedListener(nameWatcher);
        memberBox.setonClick(new MemberBox.ICoallBack() {
            @Override
            public void onClickButton(CustomerInfo s) {
                // A new customer starts again at the first address and with no pending upload.
                addNextP = 0;
                noContent = false;
                customerInfo = s;
                otoName.setText(s.getUserName());
                otoTel.setText(s.getTel());
                // Local addresses are tried first; the server is asked only when none are stored
                // for this phone.
                addInfoList = dbHelper.getTakeAwayAdrByTel(customerInfo.getTel());
                if(addInfoList.size()>0){
                    addressInfo = addInfoList.get(0);
                    toCanme.setText(addressInfo.getName());
                    toCtel.setText(addressInfo.getTel());
                    otoAddress.setText(addressInfo.getAddress());
                    if (addInfoList.size() > 1) {
                        otoAddNext.setVisibility(View.VISIBLE);
                    } else {
                        otoAddNext.setVisibility(View.GONE);
                    }
                }else{
                    // Asynchronous: addInfoList and the add-next button are updated later, in the
                    // response callback.
                    getTakeAwayAdrList(customerInfo.getTel());
                    otoAddNext.setVisibility(View.GONE);
                }
                memberBox.setVisibility(View.GONE);
            }
        });
        // The time periods come from one comma-separated string, so "11:00-12:00,17:00-18:00"
        // gives two spinner entries.
        TakeoutTimeInfo timeInfo = helper.getOutTime();
        if (timeInfo != null) {
            final String[] strings = timeInfo.getTimePeriod().split(",");
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, R.layout.my_spinner, strings);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the same array that backs the adapter, so it always maps to
                    // the shown entry.
                    timePeriod = strings[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        // Reopening the form for an order already saved restores the recipient fields from its
        // contact record.
        OrderContact contact = helper.getOrderContact(orderCode);
        if (contact != null) {
            toCanme.setText(contact.getName());
            toCtel.setText(contact.getTel());
            otoAddress.setText(contact.getAddress());
        }
        OrderMember orderMember = helper.getOrderMember(orderCode);
        if (orderMember != null) {
            // setText fires the text watchers synchronously. The raised flag keeps them from
            // opening the member search or overwriting the recipient fields while the saved member
            // is restored.
            AppContext.isFromPhone = true;
            otoTel.setText(orderMember.getPhone());
            otoName.setText(orderMember.getData3());
            AppContext.isFromPhone = false;
        }
    }

    /**
     * Single handler for the five views, bound through the xUtils OnClick annotation.
     */
    @OnClick({R.id.dialog_ok, R.id.dialog_cancl, R.id.oto_time, R.id.oto_tel, R.id.oto_add_next})
    public void Onclick(View v) {
        switch (v.getId()) {
            case R.id.dialog_ok:
                saveOto();
                break;
            case R.id.dialog_cancl:
                finish();
                break;
            case R.id.oto_time:
                showDialogTime();
                break;
            case R.id.oto_tel:
                // Tapping the phone field clears the flag, so typing there runs the member search
                // again.
                AppContext.isFromPhone = false;
                break;
            case R.id.oto_add_next:
                // With three addresses the index goes 0, 1, 2, then wraps to 0.
                addNextP++;
                if (addNextP == addInfoList.size()) {
                    addNextP = 0;
                }
                addressInfo = addInfoList.get(addNextP);
                toCanme.setText(addressInfo.getName());
                toCtel.setText(addressInfo.getTel());
                otoAddress.setText(addressInfo.getAddress());
                break;
            default:
                break;
        }
    }


    /**
     * Watches the phone field. It is ignored while AppContext.isFromPhone is set.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!AppContext.isFromPhone) {
                // Clearing the phone clears name, address and recipient phone. Clearing the name
                // in turn makes nameWatcher blank the recipient name.
                if (s.toString().equals("")) {
                    otoName.setText("");
                    otoAddress.setText("");
                    toCtel.setText("");
                } else {
                    // Each keystroke searches members with the partial number and copies it into
                    // the recipient phone.
                    memberBox.setVisibility(View.VISIBLE);
                    memberBox.searchMember(s.toString());
                    toCtel.setText(s);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Mirrors the typed name into the recipient name unless AppContext.isFromPhone is set.
     */
    TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!AppContext.isFromPhone) {
                if (OtherUtil.isNullOrEmpty(s.toString())) {
                    toCanme.setText("");
                } else {
                    toCanme.setText(s);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void saveOto() {
        // Recipient name, recipient phone, address and date must all be non-empty; otherwise only
        // a toast is shown and nothing is saved.
        if (OtherUtil.isNullOrEmpty(toCanme.getText().toString()) ||
                OtherUtil.isNullOrEmpty(toCtel.getText().toString()) ||
                OtherUtil.isNullOrEmpty(otoAddress.getText().toString()) ||
                OtherUtil.isNullOrEmpty(otoTime.getText().toString())) {
            LogAndToast.tt(context, "外送信息必填！");
        } else {

// 保存顾客信息到本地
            if (customerInfo != null) {
                OrderMember orderMember = new OrderMember();
                orderMember.setMid(customerInfo.getMid());
                orderMember.setOrderCode(orderCode);
                orderMember.setPhone(customerInfo.getTel());
                orderMember.setData3(customerInfo.getUserName());
                orderMember.setData4(otoAddress.getText().toString());
                orderMember.setData5(otoRemark.getText().toString());
                helper.saveOrderMember(orderMember);
            }
            // 保存外送信息到本地
            OrderContact contact = new OrderContact();
            // The contact record is keyed by the order code, which is how onCreate finds it again.
            contact.setOrderCode(orderCode);
            // Stored as the picked date, then a space and the selected time period when one is chosen.
            contact.setTime(otoTime.getText().toString()+(timePeriod == null ? "" : " "+timePeriod));
            contact.setName(toCanme.getText().toString());
            contact.setTel(toCtel.getText().toString());
            contact.setAddress(otoAddress.getText().toString());
            contact.setRemark(otoRemark.getText().toString());
            helper.saveOrderContact(contact);
            //外址存入taa
            TakeAwayAddressInfo taaInfo=new TakeAwayAddressInfo();
            taaInfo.setAddress(otoAddress.getText().toString());
            taaInfo.setContactTel(otoTel.getText().toString());
            taaInfo.setName(otoName.getText().toString());
            taaInfo.setTel(otoTel.getText().toString());
            // Only a phone the server reported as having no addresses gets its new address
            // uploaded and marked as checked.
            if(noContent){
                taaInfo.setIsChecked(1);
                //上传地址（外送地址）
                ArrayList<TakeAwayAddressInfo> infos=new ArrayList<TakeAwayAddressInfo>();
                infos.add(taaInfo);
                String jsonArrayStr = JsonUtil.getJsonStringByList(infos);
                // Action code 1 carries a JSON array holding the one address; getTakeAwayAdrList
                // uses code 2 with an empty payload to read addresses.
                TaskInfo taskinfo = ApiParam.operateTakeAwayAdr(taaInfo.getContactTel(), 1, jsonArrayStr);
                Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void Response(JSONObject jsonObject) {
                        OtherUtil.stopPD();
                        try {
                            int state = jsonObject.getInt("code");
                            // A code of 1 means success: the server-assigned contactId is taken
                            // from the first result entry before the address is saved locally.
                            if (state == 1) {
                                List<TakeAwayAddressInfo> takeAwayAddressInfos = JsonUtil.getListByJsonString(jsonObject.getString("result"), TakeAwayAddressInfo.class);
                                taaInfo.setContactId(takeAwayAddressInfos.get(0).getContactId());
                                dbHelper.localSaveTakeAwayAdr(taaInfo);
                                finish();
                            }else{
                                LogAndToast.tt(context,"操作失败，请重试");
                            }
                        } catch (JSONException e) {
                            OtherUtil.stopPD();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onClientError() {
                    }
                });
            }
            // When an address is uploaded, the callback closes the form after its local save.
            if (!noContent) {
                finish();
            }
        }
    }


    /**
     * Fetches the saved addresses for a phone from the server, with a progress dialog shown in
     * onStart and dismissed in onClientError or Response.
     */
    public void getTakeAwayAdrList(final String tel) {
        TaskInfo taskinfo = ApiParam.operateTakeAwayAdr(tel, 2, "");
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
                    int state = jsonObject.getInt("code");
                    if (state == 1) {
                        List<TakeAwayAddressInfo> takeAwayAddressInfos = JsonUtil.getListByJsonString(jsonObject.getString("result"), TakeAwayAddressInfo.class);
                        // Each address is stamped with the queried phone and stored locally, so
                        // the next pick of this member finds it without a request. The address
                        // field ends up showing the last entry.
                        for (int i = 0; i < takeAwayAddressInfos.size(); i++) {
                            TakeAwayAddressInfo taaInfo = takeAwayAddressInfos.get(i);
                            taaInfo.setContactTel(tel);
                            dbHelper.saveTakeAwayAdr(taaInfo);
                            otoAddress.setText(taaInfo.getAddress());
                        }
                        // An empty result clears the address and flags the phone so saveOto
                        // uploads whatever address is typed.
                        if (takeAwayAddressInfos.size() == 0) {//没地址
                         otoAddress.setText("");
                            noContent=true;
                          otoAddNext.setVisibility(View.GONE);
                        }

                        // Only more than one address is worth cycling, so the add-next button is
                        // shown just in that case.
                        if (takeAwayAddressInfos.size() > 1) {
                            otoAddNext.setVisibility(View.VISIBLE);
                        }
                        // The server list replaces addInfoList, so add-next cycles over these
                        // entries starting from the index reset when the member was picked.
                        addInfoList = (ArrayList<TakeAwayAddressInfo>) takeAwayAddressInfos;
                    }
                } catch (JSONException e) {
                    OtherUtil.stopPD();
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 弹出日期选择dialog
     */
    private void showDialogTime() {
        // The picker starts on today's date.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_date_time, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
                .get(Calendar.DAY_OF_MONTH), null);
        builder.setView(view);

        builder.setTitle("选取日期");
        builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                datePicker.clearFocus();
                dialog.cancel();
                // DatePicker months are 0-based, so 1 is added and both parts are zero-filled;
                // month index 2 with day 5 gives "03" and "05".
                String pickTime = datePicker.getYear() + "-" + TimeUtil.Timezerofill(datePicker.getMonth() + 1) + "-" + TimeUtil.Timezerofill(datePicker.getDayOfMonth());
                // The end of the picked day (23:59) is compared with now, so today stays
                // selectable until 23:59 and every earlier day is rejected.
                long start = TimeUtil.getDateTimeToLong(pickTime + " 23:59", "yyyy-MM-dd HH:mm");
                long now = System.currentTimeMillis();
                if (start < now) {
                    LogAndToast.tt(context, "日期不能小于当前日期");
                } else {
                    otoTime.setText(pickTime);
                }
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
    }
}
