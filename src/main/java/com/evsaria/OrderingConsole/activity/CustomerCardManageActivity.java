/*
 * Issues, replaces or removes the membership card of the one customer passed in the intent.
 * operateType holds the chosen action (1 issue, 2 replace, 3 delete). onCreate picks 1 or 2 from
 * whether the customer already has a card, and tabChange switches between 2 and 3. The submit
 * button applies that action to customerInfo, then cardManage sends it; a reply code of 1 saves
 * the changed customer locally and closes the screen. The typed number can also be written to an
 * IC card when the saved card type is 1.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.ICCardUtils;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.api.ApiParam;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_customer_card_manage)
public class CustomerCardManageActivity extends BaseActivity implements View.OnClickListener {


    @ViewInject(R.id.tit_back)
    private Button backBtn;

    @ViewInject(R.id.card_manage_btn)
    private Button cardManageBtn;

    @ViewInject(R.id.customer_name)
    private TextView customerName;

    @ViewInject(R.id.customer_tel)
    private TextView customerTel;

    @ViewInject(R.id.customer_card_number)
    private TextView customerCardNumber;


    // 外层
    @ViewInject(R.id.out_card)
    private Button outCard;
    @ViewInject(R.id.change_card)
    private Button changeCard;
    @ViewInject(R.id.card_delete)
    private Button cardDelete;
    @ViewInject(R.id.out_card_ll)
    private LinearLayout outCardLl;
    @ViewInject(R.id.change_card_ll)
    private LinearLayout changeCardLl;
    @ViewInject(R.id.is_delete_card)
    private TextView isDeleteCard;


    // 开卡
    @ViewInject(R.id.out_card_number)
    private TextView outCardNumber;
    @ViewInject(R.id.term_of_validity)
    private TextView termOfValidity;
    @ViewInject(R.id.out_card_btn)
    private Button readCard;


    // 换卡
    @ViewInject(R.id.change_card_number)
    private TextView changeCardNumber;
    @ViewInject(R.id.change_card_btn)
    private Button chawCard;

    private Context context;
    private CustomerInfo customerInfo;
    private DBHelper dbHelper;

    /**
     * 1 issues a card, 2 changes it, 3 deletes it; it is sent unchanged to
     * ApiParam.customerCardManage.
     */
    private int operateType = 1;
    /**
     * Reassigned to the current time each time the date dialog is built.
     */
    private Calendar calendar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);

        context = this;
        dbHelper = new DBHelper(this);
        // These listeners are always set; the tab buttons get theirs below, depending on whether a
        // card exists.
        cardManageBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        termOfValidity.setOnClickListener(this);
        readCard.setOnClickListener(this);

        chawCard.setOnClickListener(this);


        // Expects a serializable ArrayList under customerInfos and uses only its first element; a
        // missing or empty extra throws here.
        ArrayList<CustomerInfo> customerInfos = (ArrayList<CustomerInfo>) getIntent().getSerializableExtra("customerInfos");
        customerInfo = customerInfos.get(0);
        customerName.setText(customerInfo.getUserName());
        customerTel.setText(customerInfo.getTel());
        customerCardNumber.setText(customerInfo.getMemberCardId());

        // A card id that is null, empty or "0" counts as no card. Only the issue form is shown,
        // and the change and delete tabs stay grey with no listener, so they cannot be used.
        if (OtherUtil.isNullOrEmpty(customerInfo.getMemberCardId()) || customerInfo.getMemberCardId().equals("0")) {
            operateType = 1;
            outCard.setBackgroundResource(R.drawable.card_btn_pre);
            changeCard.setBackgroundResource(R.drawable.card_btn_grey);
            cardDelete.setBackgroundResource(R.drawable.card_btn_grey);
            outCardLl.setVisibility(View.VISIBLE);
            changeCardLl.setVisibility(View.GONE);
            isDeleteCard.setVisibility(View.GONE);

            outCard.setOnClickListener(this);
        } else {
            // With a card, the issue tab is greyed out and gets no listener; change is preselected
            // and delete can be chosen.
            operateType = 2;
            outCard.setBackgroundResource(R.drawable.card_btn_grey);
            changeCard.setBackgroundResource(R.drawable.card_btn_pre);
            cardDelete.setBackgroundResource(R.drawable.card_btn);
            outCardLl.setVisibility(View.GONE);
            changeCardLl.setVisibility(View.VISIBLE);
            isDeleteCard.setVisibility(View.GONE);

            changeCard.setOnClickListener(this);
            cardDelete.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tit_back:
                finish();
                break;

            // 切换标签
            case R.id.change_card:
                // Reachable only for a customer with a card, since these tab listeners are set
                // only in that branch of onCreate.
                tabChange(2);
                break;
            case R.id.card_delete:
                tabChange(3);

                break;

            // 写卡
            case R.id.out_card_btn:
                // Tries to write the number typed in the issue form to a card; see wirteCard for
                // when anything happens.
                wirteCard(outCardNumber.getText().toString().trim());
                break;
            // 有效期日期弹窗
            case R.id.term_of_validity:
                // A new dialog is built on each tap, starting on today's date.
                onCreateDialog().show();
                break;

            // 写卡
            case R.id.change_card_btn:
                wirteCard(changeCardNumber.getText().toString().trim());
                break;

            // 请求逻辑
            case R.id.card_manage_btn:
                // 开卡
                if (operateType == 1) {
                    String outCardNumberStr = outCardNumber.getText().toString();
                    String termOfValidityStr = termOfValidity.getText().toString();

                    // A break inside these checks leaves the whole switch, so cardManage is not
                    // called and nothing is sent.
                    if (outCardNumberStr.equals("")) {
                        LogAndToast.tt(context, "请录入卡号");
                        break;
                    }

                    if (termOfValidityStr.equals("")) {
                        LogAndToast.tt(context, "请录入有效期");
                        break;
                    }
                    // 转换成long类型
                    long termOfValidityLong = TimeUtil.getCurrentDateTimeToLong(termOfValidityStr, "yyyy-MM-dd");
                    // customerInfo is changed before the request, so a failed request leaves these
                    // values on the object while the database keeps the old ones.
                    customerInfo.setCardTermOfValidity(termOfValidityLong);
                    customerInfo.setMemberCardId(outCardNumberStr);
                }
                // 换卡
                if (operateType == 2) {
                    // Replacement only swaps the card number; the stored validity stays as it was.
                    String outCardNumberStr = changeCardNumber.getText().toString();

                    if (outCardNumberStr.equals("")) {
                        LogAndToast.tt(context, "请录入新卡号");
                        break;
                    }
                    customerInfo.setMemberCardId(outCardNumberStr);

                }
                // 删卡
                if (operateType == 3) {
                    // Deleting sets the number to an empty string and the validity to 0.
                    customerInfo.setMemberCardId("");
                    customerInfo.setCardTermOfValidity(0L);
                }
                cardManage();
                break;

            default:
                break;
        }
    }

    // 切换标签
    public void tabChange(int type) {
        // Switches between change (2) and delete (3). The issue form is left as onCreate set it,
        // because these tabs exist only for customers with a card; any other type does nothing.
        switch (type) {
            case 2:
                operateType = 2;
                changeCard.setBackgroundResource(R.drawable.card_btn_pre);
                cardDelete.setBackgroundResource(R.drawable.card_btn);

                changeCardLl.setVisibility(View.VISIBLE);
                isDeleteCard.setVisibility(View.GONE);
                break;
            case 3:
                operateType = 3;
                changeCard.setBackgroundResource(R.drawable.card_btn);
                cardDelete.setBackgroundResource(R.drawable.card_btn_pre);

                changeCardLl.setVisibility(View.GONE);
                isDeleteCard.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }


    public void cardManage() {
        // Builds the request from the current operateType and the already changed customerInfo.
        TaskInfo taskinfo = ApiParam.customerCardManage(operateType, customerInfo);

        Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {
            @Override
            public void onStart() {
                // A progress dialog opens at start and is closed on a client error and on any
                // reply.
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
                    // Code 1 means success: the customer is saved locally and the screen closes.
                    // Any other code shows the server message and leaves the form open for another
                    // try.
                    if (state == 1) {
                        dbHelper.saveCustomer(customerInfo);
                        LogAndToast.tt(context, jsonObject.getString("msg"));
                        finish();
                    } else {
                        LogAndToast.tt(context, jsonObject.getString("msg"));
                    }

                } catch (JSONException e) {
                    // A reply without code or msg lands here; the dialog is closed and no message
                    // is shown.
                    OtherUtil.stopPD();
                    e.printStackTrace();
                }
            }
        });

    }


    protected Dialog onCreateDialog() {
        // The dialog opens on today's date; DatePicker months are 0-based.
        calendar = Calendar.getInstance();//取得系统日期:
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Dialog dialog = new DatePickerDialog(context,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker dp,
                                          int year,
                                          int month,
                                          int dayOfMonth) {
                        // Adds one to the 0-based month and passes month and day through
                        // TimeUtil.Timezerofill, giving text that submit parses as yyyy-MM-dd.
                        // Example: month index 2 becomes 3.
                        termOfValidity.setText(year + "-" + TimeUtil.Timezerofill(month + 1) + "-" + TimeUtil.Timezerofill(dayOfMonth));
                    }
                }, year, month, day);
        return dialog;
    }

    /**
     * Writes only when the saved card type is 1 and the number is not empty; otherwise it returns
     * without a message. A writeCard result of 1 shows success and any other value shows failure.
     * An UnsupportedEncodingException is only printed.
     */
    private void wirteCard(String ICNo) {
        MyShared myShared = new MyShared(context);
        if (myShared.getCardType() == 1) {
            if (!OtherUtil.isNullOrEmpty(ICNo)) {
                ICCardUtils icCardUtils = new ICCardUtils(context);
                try {
                    if (icCardUtils.writeCard(ICNo) == 1) {
                        LogAndToast.tt(context, "卡号写入成功！");
                    } else {
                        LogAndToast.tt(context, "卡号写入失败，请重试！");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
