/*
 * Points-exchange dialog for one member, who is given by the intent's mid, details text and points
 * balance. The OK button parses the typed amount and checks it against the balance. It then sends
 * the exchange request through BaseActivity's Request. On a code-1 reply, the member's local
 * database row is updated and a balance broadcast carrying the amount is sent before the dialog
 * closes.
 */
package com.evsaria.OrderingConsole.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.api.ApiParam;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.integral_exchange_activity)
public class IntegralExchangeActivity extends BaseActivity {

    @ViewInject(R.id.member_details)
    private TextView memberDetails;
    private String memberDetailStr;
    private int memberIntegral;
    /**
     * Falls back to -1 when the "mid" extra is missing.
     */
    private int mid;
    /**
     * Parsed from the input in Onclick before integral_exchange runs; both the request and the
     * broadcast read it afterwards.
     */
    private int amount;
    private Context context;
    @ViewInject(R.id.integral_exchange_amount)
    private EditText integral_exchangeAmount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        context = this;

        mid = getIntent().getIntExtra("mid", -1);
        memberDetailStr = getIntent().getStringExtra("member_details");
        // With the default of 0, any positive amount is refused by the balance check.
        memberIntegral = getIntent().getIntExtra("member_integral", 0);
        memberDetails.setText(memberDetailStr);
    }

    @OnClick({R.id.dialog_ok, R.id.dialog_cancl})
    public void Onclick(View view) {
        switch (view.getId()) {
            case R.id.dialog_ok:
                String integral_exchangeAmountStr = integral_exchangeAmount
                        .getText().toString();
                if (!integral_exchangeAmountStr.equals("")) {
                    try {
                        // Text that is not an integer, or is too large for an int, gives a toast;
                        // break then leaves the switch without sending anything.
                        amount = Integer.parseInt(integral_exchangeAmountStr);
                    } catch (NumberFormatException e) {
                        LogAndToast.tt(context, "请输入兑换的积分...");
                        break;
                    }
                    // The balance must be at least the amount. With 100 points, exchanging 100
                    // is allowed and 101 is refused.
                    if (memberIntegral >= amount) {
                        integral_exchange();
                    } else {
                        LogAndToast.tt(context, "剩余积分不足...");
                    }
                } else {
                    LogAndToast.tt(context, "请输入兑换的积分...");
                }

                break;
            case R.id.dialog_cancl:
                finish();
                break;
        }
    }

    public void integral_exchange() {
        TaskInfo taskinfo = ApiParam.integral_exchange(mid, amount);
        // onStart shows the progress dialog; onClientError and Response both close it.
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
                    if (jsonobj.getInt("code") == 1) {
                        // The local member row keeps the points left, as a recharge keeps its
                        // balance, so the checkout's re-read on return shows them.
                        DBHelper dbhelper = new DBHelper(context);
                        CustomerInfo customerInfo = dbhelper.getCustomerByMid(mid);
                        if (customerInfo != null) {
                            // The stored points are replaced with Arith.jian of the stored points
                            // and the exchanged amount; no row for mid means no update.
                            customerInfo.setCustomerIntegral(Arith.jian(customerInfo.getCustomerIntegral(), amount));
                            dbhelper.updateCustomer(customerInfo);
                        }
                        // The broadcast goes out before finish, and only on code 1.
                        sendboard();
                        finish();
                    }
                    // The server's message is shown whether the code was 1 or not.
                    LogAndToast.tt(context, jsonobj.getString("msg"));

                } catch (JSONException e) {
                    // A malformed reply is only logged; the dialog has already been closed.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 发送广播
     */
    public void sendboard() {
        // Receivers of this action get requestType 1 and the exchanged amount.
        Intent it = new Intent();
        it.setAction("com.evsaria.orderingConsole.balance");
        it.putExtra("requestType", 1);
        it.putExtra("amount", amount);
        sendBroadcast(it);
    }
}
