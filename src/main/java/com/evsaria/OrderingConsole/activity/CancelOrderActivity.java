/*
 * Refund screen for an order. onCreate reads orderCode from the Intent and asks LanHelper.getAllCk
 * for the order's records, which come back through callBack. Once three have arrived, initData
 * shows the paid amount and its breakdown and wires up the keypad and the text watcher. The
 * watcher keeps the refund total in step with the three input fields. Confirm posts the cash and
 * member refund amounts to Constants.refundMoney, and a successful reply makes handler call canel,
 * which asks LanHelper to cancel the order locally through the same callBack.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.database_helper.LanHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.MVCCallBack;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.myView.MyKeyboard2;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退款
 */
@ContentView(R.layout.cancel_order_activity)
public class CancelOrderActivity extends Activity {
    @ViewInject(R.id.adv_money)
    private TextView txtAdvMoney;//总金额
    @ViewInject(R.id.adv_detailed)
    private TextView txtAdvDetailed;//总明细
    @ViewInject(R.id.adv_refund_cash)
    private TextView txtReCash;//退现金
    @ViewInject(R.id.adv_refund_balance)
    private TextView txtReBalance;//退会员
    @ViewInject(R.id.adv_refund_591)
    private TextView txtRe591;//退591
    @ViewInject(R.id.adv_re_money)
    private TextView txtAdvReMoney;//总共

    private Context context;
    private OrderMember orderMember;
    private OrderingInfo orderingInfo;
    private AdvanceInfo advanceInfo;

    private LanHelper lanHelper;
    private String orderCode;

    /**
     * Set from advanceInfo.getMoney() in initData; it stays 0 until the records load, so before
     * then any positive refund counts as exceeding it.
     */
    private double allMoney;//预付金额
    /**
     * Sum of the three refund fields, recomputed by watcher on every edit; compared with allMoney
     * both for the red total and for the confirm dialog.
     */
    private double allReMoney;//退款

    private double reCash;//退现
    private double reBalance;//退会员
    private double re591;//退591

    /**
     * Null until initData runs; OnClick checks it so that taps on the fields before the data loads
     * do nothing.
     */
    private MyKeyboard2 myKeyboard;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        context = this;

        // orderCode keys the local lookup here as well as the refund request and the local cancel
        // later.
        orderCode = getIntent().getStringExtra("orderCode");

        lanHelper = new LanHelper(context);
        // Results arrive through callBack.solveInfo; the screen shows no order data until three of
        // them have come in.
        lanHelper.getAllCk(callBack, orderCode);
    }

    /**
     * Counts deliveries of types 1, 2 and 4; initData runs when it reaches exactly 3.
     */
    private int getSoleCount = 0;//计数器

    MVCCallBack callBack = new MVCCallBack() {

        @Override
        public void solve(List<?> list) {

        }

        @Override
        public void solveInfo(Object object, int handlerType) {

            // Types 1, 2 and 4 carry the order, the member and the advance record; 99 closes the
            // screen. The same callBack also receives whatever cancelOrder reports.
            switch (handlerType) {
                case 1:
                    getSoleCount++;
                    orderingInfo = (OrderingInfo) object;
                    break;
                case 2:
                    getSoleCount++;
                    orderMember = (OrderMember) object;
                    break;
                case 4:
                    getSoleCount++;
                    advanceInfo = (AdvanceInfo) object;
                    break;
                case 99:
                    finish();
                    break;
                default:
                    break;
            }

            // Calls are counted, not distinct objects, so a null member still counts. The == 3
            // test plus the type check keep initData to one run: a fourth delivery makes the count
            // 4, and a 99 never matches.
            if (getSoleCount == 3 && (handlerType == 1 || handlerType == 2 || handlerType == 4)) {//拿到数据
                initData();
            }
        }

    };

    private void initData() {

        myKeyboard = (MyKeyboard2) findViewById(R.id.ck_mykey);
        // The cash field starts as the keypad target and is drawn highlighted, matching what
        // OnClick does for a tapped field.
        myKeyboard.setEdit(txtReCash);
        txtReCash.setBackgroundResource(R.drawable.input_base_pre);

        txtReCash.addTextChangedListener(watcher);
        txtReBalance.addTextChangedListener(watcher);
        txtRe591.addTextChangedListener(watcher);

        // With no member record the balance field is disabled, so its text stays empty, reBalance
        // stays 0 and mid is sent as 0.
        if (orderMember == null) {
            txtReBalance.setEnabled(false);
        }

        allMoney = advanceInfo.getMoney();

        txtAdvMoney.setText("￥" + allMoney);

        // Each positive payment part is appended to whatever text the detail view already holds;
        // e.g. cash 20 and card 30 add "现金：20.0   刷卡：30.0   ". Zero parts are left out.
        if (advanceInfo.getCash() > 0.00)
            txtAdvDetailed.setText(txtAdvDetailed.getText().toString() + "现金：" + advanceInfo.getCash() + "   ");

        if (advanceInfo.getCard() > 0.00)
            txtAdvDetailed.setText(txtAdvDetailed.getText().toString() + "刷卡：" + advanceInfo.getCard() + "   ");

        if (advanceInfo.getBalances() > 0.00)
            txtAdvDetailed.setText(txtAdvDetailed.getText().toString() + "会员余额：" + advanceInfo.getBalances() + "   ");

        if (advanceInfo.getPayShop() > 0.00)
            txtAdvDetailed.setText(txtAdvDetailed.getText().toString() + "会员余额（591支付）：" + advanceInfo.getPayShop() + "   ");

        if (advanceInfo.getPay591() > 0.00)
            txtAdvDetailed.setText(txtAdvDetailed.getText().toString() + "591支付：" + advanceInfo.getPay591() + "   ");

        if (advanceInfo.getPayAlipay() > 0.00)
            txtAdvDetailed.setText(txtAdvDetailed.getText().toString() + "支付宝：" + advanceInfo.getPayAlipay() + "   ");

        // WeChat shows a single value that Arith.jia gives for data3 and wxBarcode; it is computed
        // once for the test and again for the text.
        if (Arith.jia(advanceInfo.getData3(), advanceInfo.getWxBarcode()) > 0.00)
            txtAdvDetailed.setText(txtAdvDetailed.getText().toString() + "微信：" + Arith.jia(advanceInfo.getData3(), advanceInfo.getWxBarcode()) + "   ");

        if (advanceInfo.getFree() > 0.00)
            txtAdvDetailed.setText(txtAdvDetailed.getText().toString() + "其它：" + advanceInfo.getFree() + "   ");

        if (advanceInfo.getCoupons() > 0.00)
            txtAdvDetailed.setText(txtAdvDetailed.getText().toString() + "优惠券：" + advanceInfo.getCoupons() + "   ");

    }

    /**
     * Moves keypad input to the tapped refund field and makes it the only highlighted one.
     */
    @OnClick({R.id.adv_refund_cash, R.id.adv_refund_balance, R.id.adv_refund_591})
    public void OnClick(View v) {
        if (myKeyboard == null) return;
        myKeyboard.setEdit((TextView) v);
        txtReCash.setBackgroundResource(R.drawable.input_base);
        txtReBalance.setBackgroundResource(R.drawable.input_base);
        txtRe591.setBackgroundResource(R.drawable.input_base);
        v.setBackgroundResource(R.drawable.input_base_pre);

    }


    @OnClick({R.id.dialog_ok, R.id.dialog_cancl})
    public void Click(View v) {
        switch (v.getId()) {
            case R.id.dialog_ok://确认
                // Example: paid 100, refund cash 80 plus balance 30 gives 110, so the dialog asks
                // first; a total of 100 or less goes straight to the request.
                if (allReMoney > allMoney) {//退款大于预付金额时需确认
                    dialog();

                } else {
                    cancelBalance();
                }
                break;

            case R.id.dialog_cancl://取消
                finish();
                break;
        }
    }

    private void dialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("取消订单");
        dialog.setMessage("退款金额大于预付金额，确认继续支付吗？");
        dialog.setNegativeButton("取消", null);
        // Only the positive button sends the refund; the negative one just closes the dialog.
        dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelBalance();
            }
        });
        dialog.create();
        dialog.show();
    }

    /**
     * 退款
     */
    private void cancelBalance() {
        // The progress dialog stays up until the reply reaches handleMessage, which stops it
        // first.
        OtherUtil.creatPD(context);

        MultipartFormDataBody body = new MultipartFormDataBody();
        if (orderMember != null) {
            // mid is 0 when there is no member record.
            body.addStringPart("mid", orderMember.getMid() + "");
        } else {
            body.addStringPart("mid", "0");
        }
        body.addStringPart("orderCode", orderCode);
        // Amounts are sent as Java's double text, e.g. 50.0.
        body.addStringPart("cashMoney", reCash + "");
        body.addStringPart("memberMoney", reBalance + "");
        body.addStringPart("managerId", AppContext.MANAGER_ID + "");
        new AsyncHttp(Constants.refundMoney, body) {

            @Override
            public boolean handleMessage(Message msg) {
                OtherUtil.stopPD();
                LogAndToast.i("ruleCondition:" + msg.getData().getString("json"));
                JSONObject object;
                try {
                    object = new JSONObject(msg.getData().getString("json"));
                    // Code 1 maps to what 1; any other code gives what 0, and the server's msg is
                    // toasted either way.
                    int code = object.getInt("code");
                    Message message = new Message();
                    message.what = 0;
                    if (code == 1) message.what = 1;
                    message.obj = object.getString("msg");
                    // The result goes through handler, which the activity created on the main
                    // thread, so the toast and the local cancel run there.
                    handler.sendMessage(message);

                } catch (JSONException e) {
                    // On a parse error handler gets what 0, so there is a toast but no local
                    // cancel.
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = 0;
                    message.obj = "退款结果解析失败";
                    handler.sendMessage(message);
                }
                return super.handleMessage(msg);
            }
        };

    }

    /**
     * Toasts msg.obj for every result and cancels the order locally only on what 1, i.e. after the
     * server accepted the refund.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogAndToast.tt(context, msg.obj + "");
            if (msg.what == 1) {//成功
                canel();
            }

        }
    };

    /**
     * 取消订单
     */
    private void canel() {
        // Only reCash is passed to the local cancel. Its result goes to callBack, so if it reports
        // type 99 the screen closes.
        lanHelper.cancelOrder(callBack, orderCode, reCash, AppContext.MANAGER_ID, 1);
    }

    /**
     * Attached to all three refund fields, so an edit in any one rereads all three and rebuilds
     * allReMoney.
     */
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (OtherUtil.isNullOrEmpty(s.toString())) {
            }

            String cash = txtReCash.getText().toString();
            String balance = txtReBalance.getText().toString();
            String r591 = txtRe591.getText().toString();

            // Empty fields count as 0; e.g. cash "50", balance "" and 591 "12.5" give 62.5. Text
            // that is not a number makes Double.parseDouble throw NumberFormatException.
            reCash = OtherUtil.isNullOrEmpty(cash) ? 0.00 : Double.parseDouble(cash);
            reBalance = OtherUtil.isNullOrEmpty(balance) ? 0.00 : Double.parseDouble(balance);
            re591 = OtherUtil.isNullOrEmpty(r591) ? 0.00 : Double.parseDouble(r591);

            allReMoney = reCash + reBalance + re591;

            txtAdvReMoney.setText("￥" + allReMoney); //详细  更新

            // Turns the total red when it exceeds allMoney, the same test that makes confirm ask
            // first.
            if (allReMoney > allMoney) {//退款大于预付金额时标红
                txtAdvReMoney.setTextColor(getResources().getColor(R.color.red));
            } else {
                txtAdvReMoney.setTextColor(getResources().getColor(R.color.white));
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
