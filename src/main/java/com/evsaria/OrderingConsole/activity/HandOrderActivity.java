/*
 * Shows a hand-over summary passed in through the intent and lets the manager confirm it or refuse
 * it. fillViews reads the summary, fills the amount fields and wires both buttons to
 * affirmHandOrder. affirmHandOrder posts a multipart form to the affirm endpoint. Its reply
 * callback parses the JSON and forwards the outcome to the activity's Handler, which shows a toast
 * and closes the screen on success.
 */
package com.evsaria.OrderingConsole.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.HandOrderInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class HandOrderActivity extends BaseActivity {

    /**
     * Set in fillViews before any click can happen; both buttons read its admin and jb ids when
     * pressed.
     */
    private HandOrderInfo handOrderInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hand_order_activity);
        fillViews();
    }

    private void fillViews() {
        // The "hand_info" extra; when it is absent this is null and the display block below is
        // skipped.
        handOrderInfo = (HandOrderInfo) getIntent().getSerializableExtra("hand_info");
        TextView handDelivery = findViewById(R.id.over_delivery);
        TextView handCash = findViewById(R.id.over_cash);
        TextView handPos = findViewById(R.id.over_pos);
        TextView handWX = findViewById(R.id.over_wx);
        TextView handAlipay = findViewById(R.id.over_alipay);
        TextView handTotal = findViewById(R.id.over_total);
        TextView handMyCash = findViewById(R.id.over_mycash);
        Button commit = findViewById(R.id.commit);
        Button cancel = findViewById(R.id.cancel);
        commit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Type 1 is the confirm action; on a code-1 reply the callback maps it to handler
                // message 2.
                affirmHandOrder(AppContext.MANAGER_ID, handOrderInfo.getAdminId(), handOrderInfo.getJbId(), 1);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Type 2 is the refuse action; on a code-1 reply the callback maps it to handler
                // message 3.
                affirmHandOrder(AppContext.MANAGER_ID, handOrderInfo.getAdminId(), handOrderInfo.getJbId(), 2);
            }
        });

        if (handOrderInfo != null) {
            // One format string resource is applied to every float amount on the screen.
            String formatMoney = getResources().getString(R.string.format_money);
            handDelivery.setText(handOrderInfo.getDeliveryName());
            handCash.setText(String.format(formatMoney, handOrderInfo.getClearCash()));
            handPos.setText(String.format(formatMoney, handOrderInfo.getClearCardMoney()));
            handWX.setText(String.format(formatMoney, handOrderInfo.getWeixinPayMoney()));
            handAlipay.setText(String.format(formatMoney, handOrderInfo.getAliPayMoney()));
            handMyCash.setText(String.format(formatMoney, handOrderInfo.getAdvancePayMoney()));
            // The total adds cash, card, WeChat, Alipay and getMyCash; for example 10 + 20 + 5 + 0
            // + 2 gives 37, which is then formatted like the other amounts.
            float total = handOrderInfo.getClearCash() + handOrderInfo.getClearCardMoney() + handOrderInfo.getWeixinPayMoney() + handOrderInfo.getAliPayMoney() + handOrderInfo.getMyCash();
            handTotal.setText(String.format(formatMoney, total));
        }
    }

    /**
     * Message codes: 0 carries the server's error text in obj, 2 means confirm succeeded and 3
     * means refuse succeeded; any other code is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Concatenating with "" turns obj into text, so a null obj shows as "null".
                    LogAndToast.tt(HandOrderActivity.this, msg.obj + "");
                    break;
                case 2:
                    LogAndToast.tt(HandOrderActivity.this, "交单确认成功");
                    finish();
                    break;
                case 3:
                    LogAndToast.tt(HandOrderActivity.this, "拒绝交单成功");
                    finish();
                    break;
            }
        }
    };

    private void affirmHandOrder(long managerId, long adminId, long jbId, final int type) {
        // The progress dialog opened here is closed at the top of the reply callback, before any
        // parsing.
        OtherUtil.creatPD(this);

        MultipartFormDataBody body = new MultipartFormDataBody();
        body.addStringPart("managerId", String.valueOf(managerId));
        body.addStringPart("adminId", String.valueOf(adminId));
        body.addStringPart("jbId", String.valueOf(jbId));
        body.addStringPart("type", String.valueOf(type));
        // The reply arrives in handleMessage, with the response text stored under the "json" key
        // of the message's data bundle.
        new AsyncHttp(Constants.affirmOrder, body) {
            @Override
            public boolean handleMessage(Message msg) {
                OtherUtil.stopPD();
                try {
                    JSONObject object = new JSONObject(msg.getData().getString("json"));
                    // Only code 1 counts as success; any other code forwards the server's "msg"
                    // text to the toast.
                    if (object.getInt("code") == 1) {
                        if (type == 1) {
                            handler.sendEmptyMessage(2);
                        } else {
                            handler.sendEmptyMessage(3);
                        }
                    } else {
                        // The incoming message is reused, with its what and obj overwritten,
                        // before it is sent to the activity handler.
                        msg.what = 0;
                        msg.obj = object.getString("msg");
                        handler.sendMessage(msg);
                    }

                } catch (JSONException e) {
                    // Parse failures are only logged, so the user sees no toast and the screen
                    // stays open.
                    e.printStackTrace();
                }
                return super.handleMessage(msg);
            }
        };
    }

}
