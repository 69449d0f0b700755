/*
 * Edits an existing customer. onCreate takes the first CustomerInfo from the intent, fills the
 * level spinner from the local discount table, and then copies the customer's values into the
 * form. A customer treated as a member sees masked password fields, and only password pairs the
 * operator changes are validated and hashed. On save, getCustomerInfo validates the form and
 * writes its values back into the same CustomerInfo object; customerModify sends that object to
 * the server and, on success, stores it in the local database before closing. levelId and
 * levelName are shared state, set only by the spinner listener and read at save time.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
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

@ContentView(R.layout.activity_customer_modify)
public class CustomerModifyActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.tit_back)
    private Button backBtn;
    @ViewInject(R.id.customer_name)
    private TextView customerName;//用户姓名
    @ViewInject(R.id.customer_tel)
    private TextView customerTel;
    @ViewInject(R.id.pay_pwd)
    private TextView payPwd;//支付密码
    @ViewInject(R.id.pay_pwd2)
    private TextView payPwd2;//支付密码
    @ViewInject(R.id.login_pwd)
    private TextView loginPwd;//登录密码
    @ViewInject(R.id.login_pwd2)
    private TextView loginPwd2;//登录密码
    @ViewInject(R.id.spinner_level)
    private Spinner spinnerLevel;
    @ViewInject(R.id.customer_birthday)
    private TextView customerBirthday;

    /**
     * Reset each time the date dialog opens, so the picker starts at today's date.
     */
    private Calendar calendar = null;
    @ViewInject(R.id.customer_remark)
    private TextView customerRemark;
    @ViewInject(R.id.female)
    private RadioButton femaleRB;
    @ViewInject(R.id.male)
    private RadioButton maleRB;

    private DatabaseHelper databaseHelper;

    private ArrayAdapter<String> spinnerAdapter;

    @ViewInject(R.id.customer_save_btn)
    private Button customerSaveBtn;

    @ViewInject(R.id.customer_address)
    private TextView customerAddress;

    /**
     * Level choices loaded from the local database; spinner positions index straight into this
     * list.
     */
    private List<DiscountInfo> discountList = new ArrayList<>();
    /**
     * -1 until the spinner reports a selection; getCustomerInfo refuses to save while it is
     * negative.
     */
    private int levelId = -1;
    private String levelName = "";
    private boolean isMember ;

    private CustomerInfo info;
    private Context context;
    private DBHelper dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        context = this;
        databaseHelper = new DatabaseHelper(this);
        dbHelper = new DBHelper(this);
        // The caller must put a non-empty list of CustomerInfo under the "customerInfos" extra;
        // only its first entry is edited.
        info = ((ArrayList<CustomerInfo>) getIntent().getSerializableExtra("customerInfos")).get(0);
        // A customer counts as a member only when getIsmember is non-zero and the login password
        // is not empty. For example, getIsmember 1 with an empty password gives false, so no masks
        // are shown and both passwords must be entered before saving.
        isMember = info.getIsmember() == 0 ? false : !info.getLoginPwd().equals("") ? true : false;
        // Must run before setOldData, which searches discountList to select the customer's current
        // level.
        setLevelSpinner();
        setOldData();

        // All four password fields share onkey, which swallows Enter.
        loginPwd.setOnKeyListener(onkey);
        loginPwd2.setOnKeyListener(onkey);
        payPwd.setOnKeyListener(onkey);
        payPwd2.setOnKeyListener(onkey);

    }

    @Override
    @OnClick({R.id.tit_back, R.id.customer_birthday, R.id.customer_save_btn})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tit_back:
                finish();
                break;
            case R.id.customer_birthday:
                onCreateDialog().show();
                break;
            case R.id.customer_save_btn:
                // On a valid form the second call rebuilds the same info object, so the request
                // sends what passed the check.
                if (getCustomerInfo() != null) {
                    customerModify(getCustomerInfo());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the edited customer. On code 1 it shows the server message, saves the customer locally
     * and closes; otherwise it shows the message and keeps the form open.
     */
    public void customerModify(final CustomerInfo customerInfo) {
        TaskInfo taskinfo = ApiParam.customerModify(customerInfo);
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
            public void Response(JSONObject jsonobj) {
                Log.i("1234", "jsonobj==" + jsonobj.toString());
                OtherUtil.stopPD();
                try {
                    if (jsonobj.getInt("code") == 1) {
                        LogAndToast.tt(CustomerModifyActivity.this.context, jsonobj.getString("msg"));
                        // The object was sent with the birthday converted to a long; here it is
                        // set back to the displayed yyyy-MM-dd text, so the local record keeps the
                        // text form.
                        customerInfo.setBirthDay(customerBirthday.getText().toString());
                        dbHelper.saveCustomer(customerInfo);
                        finish();

                    } else {
                        LogAndToast.tt(CustomerModifyActivity.this.context, jsonobj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Validates the form and copies it into this.info, returning that object, or null after a
     * toast for the first problem found. Name and phone must be non-empty. A password pair is
     * checked only if either field differs from the mask; then both fields must be non-empty and
     * equal, and the value is stored as an MD5 hash.
     */
    public CustomerInfo getCustomerInfo() {
        CustomerInfo info = null;
        String nameStr = customerName.getText().toString();
        String telStr = customerTel.getText().toString();
        String loginPwdStr = loginPwd.getText().toString();
        String loginPwdStr2 = loginPwd2.getText().toString();
        String payPwdStr = payPwd.getText().toString();
        String payPwdStr2 = payPwd2.getText().toString();
        if (nameStr.equals("")) {
            LogAndToast.tt(context, "会员姓名不能为空");
        } else if (telStr.equals("")) {
            LogAndToast.tt(context, "会员手机号不能为空");
        } else {
            // Leaving both fields as the mask keeps the stored hash unchanged.
            if (!loginPwdStr.equals("******") || !loginPwdStr2.equals("******")) {
                if (loginPwdStr.equals("")) {
                    LogAndToast.tt(context, "登陆密码不能为空");
                    return info;
                } else if (!loginPwdStr.equals(loginPwdStr2)) {
                    LogAndToast.tt(context, "两次登陆密码不一致");
                    return info;
                }
                this.info.setLoginPwd(MD5.getMD5(loginPwdStr));
            }
            if (!payPwdStr.equals("******") || !payPwdStr2.equals("******")) {

                if (payPwdStr.equals("")) {
                    LogAndToast.tt(context, "登陆密码不能为空");
                    return info;
                } else if (!payPwdStr.equals(payPwdStr2)) {
                    LogAndToast.tt(context, "两次支付密不一致");
                    return info;
                }

                this.info.setPayPwd(MD5.getMD5(payPwdStr));
            }

            this.info.setUserName(nameStr);
            this.info.setTel(telStr);
            // levelId comes only from the spinner listener, so an empty level list leaves it at -1
            // and blocks the save.
            if (levelId < 0) {
                LogAndToast.tt(context, "请选择会员等级");
            } else {


                this.info.setLevelId(levelId);
                this.info.setLevelName(levelName);
                this.info.setRemark(customerRemark.getText().toString());
                this.info.setAddress(customerAddress.getText().toString());
                // Male maps to 1 and anything else to 0, matching setOldData, which checks only
                // for 0 to pick female.
                this.info.setSex((maleRB.isChecked()) ? 1 : 0);
                if (customerBirthday.getText().toString().equals("")) {
                    this.info.setBirthDay("");
                } else {
                    // A filled birthday is sent as the yyyy-MM-dd text converted by
                    // TimeUtil.getDateTimeToLong; an empty field stays empty.
                    this.info.setBirthDay(TimeUtil.getDateTimeToLong(customerBirthday.getText().toString(), "yyyy-MM-dd") + "");
                }
                info = this.info;
            }

        }

        return info;
    }


    /**
     * Builds a date picker that starts at today and writes the chosen date back to the birthday
     * field as text.
     */
    protected Dialog onCreateDialog() {
        calendar = Calendar.getInstance();
        Dialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                // DatePicker months start at 0, so March arrives as 2 and is written as 3; month
                // and day go through TimeUtil.Timezerofill before being joined with dashes.
                customerBirthday.setText(year + "-"
                        + TimeUtil.Timezerofill(month + 1) + "-" + TimeUtil.Timezerofill(dayOfMonth));

            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        return dialog;

    }

    /**
     * Fills the spinner with level names in discountList order, so a spinner position maps
     * straight to the list entry whose id and name the listener stores.
     */
    protected void setLevelSpinner() {
        discountList = databaseHelper.getDiscount();
        String[] strings = new String[discountList.size()];
        for (int i = 0; i < discountList.size(); i++) {
            strings[i] = discountList.get(i).getName();
        }
        spinnerAdapter = new ArrayAdapter<String>(context, R.layout.my_spinner, strings);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLevel.setAdapter(spinnerAdapter);
        spinnerLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                levelId = discountList.get(position).getLevelId();
                levelName = discountList.get(position).getName();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Copies the stored customer into the form. The level is matched by id against discountList;
     * if several entries share the id, the last one ends up selected.
     */
    public void setOldData() {
        customerName.setText(info.getUserName());
        customerTel.setText(info.getTel());
        if (isMember) {
            loginPwd.setText("******");
            loginPwd2.setText("******");
            payPwd.setText("******");
            payPwd2.setText("******");
        }
        for (int i = 0; i < discountList.size(); i++) {
            if (info.getLevelId() == discountList.get(i).getLevelId()) {
                spinnerLevel.setSelection(i);
            }
        }
        // The birthday is shown exactly as stored, with no conversion.
        customerBirthday.setText(info.getBirthDay());
        customerRemark.setText(info.getRemark());
        customerAddress.setText(info.getAddress());
        if (info.getSex() == 0) {
            femaleRB.setChecked(true);
        } else {
            maleRB.setChecked(true);
        }
    }

    /**
     * Consumes both Enter keys by returning true for them; all other keys pass through.
     */
    View.OnKeyListener onkey = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;

        }
    };


}
