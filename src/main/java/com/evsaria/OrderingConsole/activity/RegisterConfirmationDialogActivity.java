/*
 * Runs a phone-number check before customer registration, with the route chosen by a checkbox.
 * With the box checked, the send button asks the server to text a code to a number that is not
 * already held locally, and keeps the returned mverifyrecorId and any customer record. Confirm
 * then submits the typed code through confirmationMsg. With the box unchecked, confirm validates
 * the number and calls sendMsg with type 3, whose success skips code entry. Both routes end by
 * opening CustomerRegisterActivity with the customer list and the number, then closing this
 * screen, and the click handler and the response callbacks share repeatSend, tel, mverifyrecorId
 * and customerInfo.
 */
package com.evsaria.OrderingConsole.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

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
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.register_confirmation_dialog_activity)
public class RegisterConfirmationDialogActivity extends BaseActivity {
    /**
     * Holds this activity so the anonymous callbacks can use it for toasts, progress dialogs and
     * intents.
     */
    private Context context;
    @ViewInject(R.id.confirmation_issend_code)
    private CheckBox cbSend;
    @ViewInject(R.id.confirmation_tel)
    private EditText confirmationTel;
    @ViewInject(R.id.identifying_code)
    private EditText identifyingCode;
    @ViewInject(R.id.cancel_btn)
    private Button cancelBtn;
    @ViewInject(R.id.confirm_btn)
    private Button confirmBtn;
    @ViewInject(R.id.send_msg_btn)
    private Button sendMsgBtn;
    @ViewInject(R.id.send_code_ll)
    private LinearLayout sendLl;
    /**
     * Set after a send request is issued and cleared in the send callbacks, so repeated taps of
     * the send button are ignored while a request is pending.
     */
    private boolean repeatSend;
    /**
     * The number last read from the input field; confirmationMsg and the response handlers use
     * this stored value, not the current field text, so a code is checked against the number it
     * was sent to.
     */
    private String tel;
    /**
     * -1 means no successful send response yet; confirm refuses to verify a code until sendMsg's
     * success stores the server's id.
     */
    private int mverifyrecorId = -1;
    /**
     * First record from the send response's result, passed on to the registration screen; it stays
     * null when the result is empty.
     */
    private CustomerInfo customerInfo = null;
    /**
     * In this class only RESULT_CODE_0 is set, by the cancel button.
     */
    public static int RESULT_CODE_0 = 0;
    public static int RESULT_CODE_1 = 1;
    public static int RESULT_CODE_2 = 2;
    public DBHelper dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before the listeners are attached below, because the view fields are
        // null until ViewUtils fills them from the @ViewInject ids.
        ViewUtils.inject(this);
        context = this;
        dbHelper = new DBHelper(this);
        // Both fields share onKey, which turns Enter into a click on the matching button.
        confirmationTel.setOnKeyListener(onKey);
        identifyingCode.setOnKeyListener(onKey);
        cbSend.setOnCheckedChangeListener(changeListener);
    }

    @OnClick({R.id.send_msg_btn, R.id.cancel_btn, R.id.confirm_btn})
    public void onClick(View v) {
        String code;
        switch (v.getId()) {
            case R.id.send_msg_btn:
                if(repeatSend){
                	return;
                }
                tel = confirmationTel.getText().toString();
                // A non-null result means a local customer already has this number, so no code is
                // sent and a toast reports it as already registered in this store.
                CustomerInfo cInof = dbHelper.getCustomerByTelNot(tel);

                if (cInof == null) {
                    sendMsg(tel, 1);
                    repeatSend  = true;
                } else {
                    LogAndToast.tt(context, "此号码已经在本店铺注册");
                }
                break;
            case R.id.cancel_btn:
                setResult(RESULT_CODE_0);
                this.finish();
                break;
            case R.id.confirm_btn:
                // On the checked path a code is verified only if it is non-empty and an earlier
                // send succeeded, that is, mverifyrecorId is no longer -1.
                if (cbSend.isChecked()) {
                    code = identifyingCode.getText().toString();
                    if(code.equals("")){
                        LogAndToast.tt(context, "请输入验证码");
                        return ;
                    }
                    if (mverifyrecorId == -1) {
                        LogAndToast.tt(context, "验证失败,请重试。");
                        return;
                    }
                    confirmationMsg(code, 1);
                } else {
                    // The unchecked path reads the number again because the send button may never
                    // have been pressed, and rejects known local numbers and bad formats before
                    // requesting with type 3.
                    tel = confirmationTel.getText().toString();
                    cInof = dbHelper.getCustomerByTelNot(tel);
                    if (cInof != null) {
                    	LogAndToast.ttt(context, "此号码已经在本店铺注册");
                        return;
                    }
                    if(!OtherUtil.isMobileNO(tel)){
                    	LogAndToast.ttt(context, "输入的电话格式不正确");
                    	return;
                    }
                    if (!OtherUtil.isNullOrEmpty(tel)) {
                        sendMsg(tel, 3);
                    }
                }
                break;
        }
    }

    /**
     * 发短信
     */
    public void sendMsg(final String mtel, final int type) {
        // Builds the request for the given number and type; on success the callbacks store the
        // verification id and customer, and for type 3 they go straight to registration.
        TaskInfo taskinfo = ApiParam.SendMessage(mtel, type);
        Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {
            @Override
            public void onStart() {
            	String message = "";
            	// The dialog text follows the checkbox: it reads as getting information when
            	// unchecked and as sending an SMS when checked.
            	if(!cbSend.isChecked()){
            		message = "正在获取信息";
            	}else {
            		message = "正在发送短信";
            	} 
                OtherUtil.creatPD(context, message);
            }
            @Override
            public void onClientError(){
                repeatSend = false;
            }

            @Override
            public void Response(JSONObject jsonobj) {
            	OtherUtil.stopPD();
                // Clearing the flag here lets the send button work again after any parsed
                // response, successful or not.
                repeatSend = false;
            	sendMsgBtn.setTextColor(RegisterConfirmationDialogActivity.this.getResources().getColor(R.color.white));
                try {
                	LogAndToast.i("hui::"+jsonobj);
                    // A code of 1 is success; any other code only shows the server's msg.
                    if (jsonobj.getInt("code") == 1) {
                        mverifyrecorId = jsonobj.getInt("mverifyrecorId");
                        try {
                            if(!OtherUtil.isNullOrEmpty(jsonobj.getString("result"))){
                                // Only the first parsed customer is kept; a result array of two
                                // records leaves customerInfo as the first one.
                                List<CustomerInfo> list = JsonUtil.getListByJsonString(jsonobj.getString("result"), CustomerInfo.class);
                                if(list != null && !list.isEmpty()){
                                    customerInfo = list.get(0);
                                }
                            }
                            // Type 3 has no code step, so the registration screen opens at once
                            // with a one-element list under "CustomerInfos" and the number under
                            // "customerTel", and this screen finishes.
                            if (type == 3) {
                                Intent intent = new Intent(context, CustomerRegisterActivity.class);
                                ArrayList<CustomerInfo> infoList = new ArrayList<CustomerInfo>();
                                infoList.add(customerInfo);
                                intent.putExtra("CustomerInfos", infoList);
                                intent.putExtra("customerTel", tel);
                                startActivity(intent);
                                RegisterConfirmationDialogActivity.this.finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LogAndToast.tt(context, jsonobj.getString("msg"));
                    } else {
                        LogAndToast.tt(context, jsonobj.getString("msg"));
                    }
                } catch (JSONException e) {
                    repeatSend = false;
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 是否选择短信获取信息
     */
    CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Shows the code entry row only when SMS verification is chosen; INVISIBLE keeps the
            // row's space in the layout.
            if (isChecked) {
                sendLl.setVisibility(View.VISIBLE);
            } else {
                sendLl.setVisibility(View.INVISIBLE);
            }
        }
    };

    // 输入框 回车键 监听
    View.OnKeyListener onKey = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean result = false;
            // 66 and 160 equal KeyEvent.KEYCODE_ENTER and KEYCODE_NUMPAD_ENTER. Both the down and
            // the up event are consumed, but only ACTION_DOWN triggers a click, so one press fires
            // one click.
            if (keyCode == 66 || keyCode == 160) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Enter in the code field confirms, and Enter in the phone field sends the
                    // SMS.
                    if (v.getId() == R.id.identifying_code) {
                        confirmBtn.callOnClick();
                    } else {
                        sendMsgBtn.callOnClick();
                    }
                }
                result = true;
            }
            return result;
        }
    };

    /**
     * 验证短信
     */
    public void confirmationMsg(String code, final int issend) {
        // Sends the stored tel, the id from the earlier send response and the typed code; issend
        // is passed through unchanged, and onClick calls this with 1.
        TaskInfo taskinfo = ApiParam.confirmationMsg(tel, issend, mverifyrecorId, code);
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
                OtherUtil.stopPD();
                try {
                    // On success, customerInfo and the number go to the registration screen the
                    // same way as on the type 3 send path; on failure the user can retype the code
                    // and confirm again with the same id.
                    if (jsonobj.getInt("code") == 1) {
                        Intent intent = new Intent(context, CustomerRegisterActivity.class);
                        ArrayList<CustomerInfo> infoList = new ArrayList<CustomerInfo>();
                        infoList.add(customerInfo);
                        intent.putExtra("CustomerInfos", infoList);
                        intent.putExtra("customerTel", tel);
                        startActivity(intent);
                        RegisterConfirmationDialogActivity.this.finish();
                    }else{
                    	LogAndToast.tt(context, "验证失败,请重试。");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
