/*
 * Registers a new member or edits an existing one, depending on whether the launching intent
 * carries a CustomerInfo list. onCreate fills and locks the fields in edit mode. setLevelSpinner
 * then loads member levels from the local database and records the chosen level in levelId and
 * levelNameStr. The save button runs getCustomerInfo to validate the form and build the record,
 * then sends it through customerRegister or customerModify. On a success code the record is
 * completed with the server mid and the chosen level, then stored locally with
 * DBHelper.saveCustomer.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.api.ApiParam;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.MD5;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.DiscountInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_customer_register)
public class CustomerRegisterActivity extends BaseActivity implements View.OnClickListener{

    private Context context;

    private DatabaseHelper dbHelper;
    private DBHelper helper;

    @ViewInject(R.id.tit_back)
    private Button backBtn;

    @ViewInject(R.id.add_customer_title)
    private TextView addCustomerTitle;

    @ViewInject(R.id.customer_name)
    private TextView customerName;

    @ViewInject(R.id.customer_tel)
    private TextView customerTel;

    @ViewInject(R.id.male)
    private RadioButton maleRB;

    @ViewInject(R.id.female)
    private RadioButton femaleRB;

    @ViewInject(R.id.customer_address)
    private TextView customerAddress;

    @ViewInject(R.id.customer_save_btn)
    private Button customerSaveBtn;

    /**
     * Customer being edited, taken from the intent; null means a new registration, and
     * getCustomerInfo then builds a fresh record instead of changing this one.
     */
    private CustomerInfo customerInfo;

    @ViewInject(R.id.login_pwd)
    private TextView loginPwd;

    @ViewInject(R.id.login_pwd2)
    private TextView loginPwd2;

    @ViewInject(R.id.pay_pwd)
    private TextView payPwd;

    @ViewInject(R.id.pay_pwd2)
    private TextView payPwd2;

    private ArrayAdapter<String> spinnerAdapter;
    @ViewInject(R.id.spinner_level)
    private Spinner spinnerLevel;

    @ViewInject(R.id.customer_birthday)
    private TextView customerBirthday;

    private Calendar calendar = null;

    @ViewInject(R.id.referee_id)
    private TextView refereeId;

    @ViewInject(R.id.salesman_id)
    private TextView salesmanTd;

    @ViewInject(R.id.customer_remark)
    private TextView customerRemark;

    /**
     * Levels loaded by setLevelSpinner; spinner positions index this list directly, so it must
     * keep the order the adapter was built from.
     */
    private List<DiscountInfo> discountList = new ArrayList<DiscountInfo>();

    /**
     * Level id of the current spinner selection, set only by the spinner listener; -1 means
     * nothing was selected, which makes getCustomerInfo refuse to save, as happens when the level
     * list is empty.
     */
    private int levelId = -1;
    private String levelNameStr = "";
    private String customerTelStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        context = this;

        dbHelper = new DatabaseHelper(this);
        helper = new DBHelper(this);

        // The extra is expected to be an ArrayList whose first element is the customer to edit;
        // without it the screen registers a new member.
        if( (ArrayList)getIntent().getSerializableExtra("CustomerInfos") !=null ) {

            customerInfo = (CustomerInfo)((ArrayList)getIntent().getSerializableExtra("CustomerInfos")).get(0);
        }else {

            customerInfo = null;
        }

        customerTelStr = getIntent().getStringExtra("customerTel");

        // All four password fields share onKey, so the Enter key cannot act on them.
        loginPwd.setOnKeyListener(onKey);
        loginPwd2.setOnKeyListener(onKey);
        payPwd.setOnKeyListener(onKey);
        payPwd2.setOnKeyListener(onKey);

        // 存在该会员信息即变为编辑
        if(customerInfo != null) {
            addCustomerTitle.setText(R.string.register_title_msg_591);
            customerName.setEnabled(false);
            loginPwd.setEnabled(false);
            loginPwd2.setEnabled(false);
            payPwd.setEnabled(false);
            payPwd2.setEnabled(false);

            customerName.setText(customerInfo.getUserName());
            customerAddress.setText(customerInfo.getAddress());
            customerBirthday.setText(customerInfo.getBirthDay());
            customerRemark.setText(customerInfo.getRemark());
            refereeId.setText(customerInfo.getRecommendTel());
            salesmanTd.setText(customerInfo.getClerkManagerId());
            maleRB.setChecked(customerInfo.getSex() == 1);
            femaleRB.setChecked(customerInfo.getSex() != 1);

            // Placeholder text only: in edit mode getCustomerInfo never reads the password fields,
            // so these asterisks are neither hashed nor sent.
            loginPwd.setText("******");
            loginPwd2.setText("******");
            payPwd.setText("******");
            payPwd2.setText("******");
        }
        // The phone number is locked in both modes; after registration it is the value handed to
        // CustomerDetailActivity.
        customerTel.setText(customerTelStr);
        customerTel.setEnabled(false);
        // 配置等级选择器
        setLevelSpinner();

        // When AppContext.systemVersion is 3, the remark field gets a different hint naming the
        // details to record there.
        if(AppContext.systemVersion ==3){
            customerRemark.setHint("品牌/年份/月份/颜色/车架号/当前公里数");
        }

    }

    @OnClick(value = {R.id.tit_back, R.id.customer_birthday, R.id.customer_save_btn})
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tit_back:
                finish();
                break;
            case R.id.customer_birthday:
                // 生日选择
                onCreateDialog().show();
                break;
            // getCustomerInfo runs again for the check and for the call, reading the form each
            // time; a null result means a toast has already named the failing field.
            case R.id.customer_save_btn:
                // 注册，修改等操作,mid == 0 为新增,否则为修改
                if(getCustomerInfo() != null) {
                    if(getCustomerInfo().getMid() == 0) {
                        customerRegister(getCustomerInfo());
                    }else {
                        customerModify(getCustomerInfo());
                    }
                }
                break;
        }
    }

    /**
     * Sends a new member through the request built by ApiParam.customerRegister, showing a
     * progress dialog from onStart until a response or client error.
     */
    public void customerRegister(CustomerInfo customerInfo){

        TaskInfo taskinfo = ApiParam.customerRegister(customerInfo);

        Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {

            @Override
            public void onStart() {
                OtherUtil
                        .creatPD(context);
            }

            @Override
            public void Response(JSONObject jsonobj) {
                Log.i("1234", "jsonobj=1017=" + jsonobj.toString());
                OtherUtil.stopPD();
                try {
                    int state = jsonobj.getInt("code");

                    // On code 1 the record is completed before it is saved locally: mid comes from
                    // the reply, the level from the spinner fields, and the enabled and member
                    // flags are set to 1. The birthday is replaced with the field's text, so the
                    // local copy keeps the yyyy-MM-dd form while the request carried the converted
                    // value from getCustomerInfo.
                    if (state == 1) {
                        customerInfo.setMid(jsonobj.getInt("mid"));
                        customerInfo.setLevelId(levelId);
                        customerInfo.setIsEnabled(1);
                        customerInfo.setLevelName(levelNameStr);
                        customerInfo.setBirthDay(customerBirthday.getText().toString());
                        customerInfo.setIsmember(1);
                        helper.saveCustomer(customerInfo);

                        LogAndToast.tt(context,
                                jsonobj.getString("msg"));

                        // After a successful registration the detail screen opens for the same
                        // phone number and this screen closes; any other code only shows the
                        // server message and keeps the form open for correction.
                        Intent intent2 = new Intent(context, CustomerDetailActivity.class);
                        intent2.putExtra("customerTel", customerInfo.getTel());
                        startActivity(intent2);
                        finish();

                    } else {
                        LogAndToast.tt(context,
                                jsonobj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClientError() {
                OtherUtil.stopPD();
            }
        });
    }

    /**
     * Follows the same flow as customerRegister for an existing member; on success the updated
     * record is saved locally and the screen simply closes.
     */
    public void customerModify(CustomerInfo customerInfo) {

        TaskInfo taskinfo = ApiParam.customerModify(customerInfo);

        Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {

            @Override
            public void onStart() {
                OtherUtil
                        .creatPD(context);
            }

            @Override
            public void Response(JSONObject jsonobj) {
                Log.i("1234", "jsonobj==" + jsonobj.toString());
                OtherUtil.stopPD();
                try {
                    int state = jsonobj.getInt("code");

                    if (state == 1) {
                        customerInfo.setMid(jsonobj.getInt("mid"));
                        customerInfo.setLevelId(levelId);
                        customerInfo.setIsEnabled(1);
                        customerInfo.setLevelName(levelNameStr);
                        customerInfo.setBirthDay(customerBirthday.getText().toString());
                        customerInfo.setIsmember(1);
                        helper.saveCustomer(customerInfo);

                        LogAndToast.tt(context,
                                jsonobj.getString("msg"));
                        finish();
                    } else {
                        LogAndToast.tt(context,
                                jsonobj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClientError() {
                OtherUtil.stopPD();
            }
        });
    }


    // 首先取得编辑框中的内容
    public CustomerInfo getCustomerInfo() {
        // Returns the record to send, or null after a toast for the first failing check. New
        // members need a name, a phone and two matching password pairs, and the passwords are
        // stored only as MD5 hashes. In edit mode these checks are skipped and the existing
        // customerInfo is changed in place.
        String nameStr = customerName.getText().toString();
        String telStr = customerTel.getText().toString();
        String loginPwdStr = loginPwd.getText().toString();
        String loginPwdStr2 = loginPwd2.getText().toString();
        String payPwdStr = payPwd.getText().toString();
        String payPwdStr2 = payPwd2.getText().toString();

        CustomerInfo info = null;

        if(customerInfo == null) {
            info = new CustomerInfo();

            if (nameStr.equals("")) {
                LogAndToast.tt(context, "会员姓名不能为空");
                return null;
            } else if (telStr.equals("")) {
                LogAndToast.tt(context, "会员手机号不能为空");
                return null;
            }else if(loginPwdStr.equals("")){
                LogAndToast.tt(context, "登陆密码不能为空");
                return null;
            }else if (!loginPwdStr.equals(loginPwdStr2)) {
                LogAndToast.tt(context, "两次登陆密码不一致");
                return null;
            }else if(payPwdStr.equals("")){
                LogAndToast.tt(context, "登陆密码不能为空");
                return null;
            }else if (!payPwdStr.equals(payPwdStr2)) {
                LogAndToast.tt(context, "两次支付密不一致");
                return null;
            }
            info.setUserName(nameStr);
            info.setTel(telStr);
            info.setLoginPwd(MD5.getMD5(loginPwdStr));
            info.setPayPwd(MD5.getMD5(payPwdStr));
        }else {
            info = customerInfo;
        }

        if(levelId < 0){
            LogAndToast.tt(context, "请选择会员等级");
            return null;
        }
        info.setRecommendTel(refereeId.getText().toString());
        info.setClerkManagerId(salesmanTd.getText().toString());
        info.setLevelId(levelId);

        info.setRemark(customerRemark.getText().toString());

        info.setAddress(customerAddress.getText().toString());
        info.setSex(maleRB.isChecked() ? 1:0);
        // An empty birthday stays empty; otherwise the yyyy-MM-dd text is turned into a number by
        // TimeUtil.getDateTimeToLong and stored as its decimal string.
        if(customerBirthday.getText().toString().equals("")){
            info.setBirthDay("");
        }else {
            info.setBirthDay(""+TimeUtil.getDateTimeToLong(customerBirthday.getText().toString(), "yyyy-MM-dd"));
        }


        return info;
    }

    /**
     * Builds a date picker that opens on the current date and writes the chosen date into the
     * birthday field.
     */
    protected Dialog onCreateDialog() {

        calendar = Calendar.getInstance();
        Dialog dialog = new DatePickerDialog(context,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker arg0, int year,
                                          int month, int dayOfMonth) {

                        // DatePicker months start at 0, so one is added: month index 4 becomes 5
                        // before TimeUtil.Timezerofill formats it. This produces the yyyy-MM-dd
                        // text that getCustomerInfo parses.
                        customerBirthday.setText(year + "-" + TimeUtil.Timezerofill(Integer.valueOf(month + 1)) + "-" + TimeUtil.Timezerofill(Integer.valueOf(dayOfMonth)));

                    }
                }, calendar.get(Calendar.YEAR), calendar
                .get(Calendar.MONTH), calendar
                .get(Calendar.DAY_OF_MONTH));
        return dialog;
    }

    protected void setLevelSpinner() {


        // Fills the level spinner from the local discount table, using each entry's name as its
        // label.
        discountList = dbHelper.getDiscount();

        String[] strings = new String[discountList.size()];
        for (int i = 0; i < discountList.size(); i++) {
            strings[i] = discountList.get(i).getName();
        }

        spinnerAdapter = new ArrayAdapter<String>(CustomerRegisterActivity.this, R.layout.my_spinner,
                strings);
        spinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLevel.setAdapter(spinnerAdapter);
        // In edit mode the spinner starts on the customer's current level; if no entry matches, it
        // stays on the first entry.
        if (customerInfo != null) {
            for (int i = 0; i < discountList.size(); i++) {
                if (discountList.get(i).getLevelId() == customerInfo.getLevelId()) {
                    spinnerLevel.setSelection(i);
                    break;
                }
            }
        }
        // The spinner reports its initial selection to this listener after layout, so levelId and
        // levelNameStr take the first or preselected entry without a user tap.
        spinnerLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // 保存选中项对应的等级id与名称

                levelId = discountList.get(position).getLevelId();
                levelNameStr = discountList.get(position).getName();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Consumes Enter and key code 160 so that pressing them in a password field does nothing;
     * every other key passes through.
     */
    View.OnKeyListener onKey = new  View.OnKeyListener(){
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == 160){
                return true;
            }
            return false;
        }
    };
}
