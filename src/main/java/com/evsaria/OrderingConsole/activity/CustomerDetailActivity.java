/*
 * Shows one member's profile and routes staff to member actions. The record is read from the local
 * database using the phone number passed in the "customerTel" extra, and onCreate also calls
 * GetData.getCustomer with the record's mid. onResume registers PushReceiver for
 * Constants.F5CUSTOMER and reloads the record through getData, which fills the views, so each
 * refresh broadcast received while the screen is in front redraws it. Guarded actions open their
 * screen directly only when the confirmation phone stored in MyShared matches this customer;
 * otherwise they go through ConfirmationDialogActivity with a destination code. onDestroy clears
 * that stored phone, and customerLogOut deletes the customer locally and queues a logout slip once
 * the server reports success.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.api.ApiParam;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名称：CustomerDetailActivity
 * 描述：会员详情
 */
@ContentView(R.layout.activity_customer_detail)
public class CustomerDetailActivity extends BaseActivity {

    @ViewInject(R.id.tit_back)
    private Button titBack;
    @ViewInject(R.id.customer_detail_name)
    private TextView customerDetailName;//会员昵称
    @ViewInject(R.id.customer_detail_level)
    private TextView customerDetailLevel;//会员等级
    @ViewInject(R.id.customer_detail_sex)
    private TextView customerDetailSex;//会员性别
    @ViewInject(R.id.customer_detail_tel)
    private TextView customerDetailTel;//会员手机号
    @ViewInject(R.id.customer_detail_card)
    private TextView customerDetailCard;//会员卡号
    @ViewInject(R.id.customer_detail_birthday)
    private TextView customerDetailBirthday;//会员生日
    @ViewInject(R.id.customer_detail_balance)
    private TextView customerDetailBalance;//会员余额
    @ViewInject(R.id.customer_detail_integral)
    private TextView customerDetailIntegral;//会员积分
    @ViewInject(R.id.customer_reserve_times)
    private TextView customerReserveTimes;//会员预定次数
    @ViewInject(R.id.customer_take_away_times)
    private TextView customerTakeAwayTimes;//会员外卖次数
    @ViewInject(R.id.customer_order_times)
    private TextView customerOrderTimes;//会员内点单次数
    @ViewInject(R.id.customer_queue_times)
    private TextView customerQueueTimes;//会员排队次数
    @ViewInject(R.id.customer_total_consumption)
    private TextView customerTotalConsumption;//会员总消费
    @ViewInject(R.id.customer_detail_address)
    private TextView customerDetailAddress;//会员地址
    @ViewInject(R.id.customer_detail_remark)
    private TextView customerDetailRemark;//会员备注
    @ViewInject(R.id.logout_btn)
    private Button logoutBtn;
    @ViewInject(R.id.customer_modify)
    private Button customerModify;

    @ViewInject(R.id.recharge_btn)
    private Button rechargeBtn;
    @ViewInject(R.id.integral_exchange_btn)
    private Button integralExchangeBtn;
    @ViewInject(R.id.take_away_address_btn)
    private Button takeAwayAddressBtn;
    @ViewInject(R.id.recent_consumer_btn)
    private Button recentConsumerBtn;
    @ViewInject(R.id.card_manger_btn)
    private Button cardMangerBtn;
    @ViewInject(R.id.customer_extend)
    private Button customerExtend;

    /**
     * Not read or written anywhere in this class.
     */
    private int pageIndex = 1;
    private Context context;
    /**
     * Read in onCreate and re-read by every getData call, so the click handlers and customerLogOut
     * always work on the most recently loaded copy.
     */
    private CustomerInfo customerInfo;
    /**
     * Android delivers no result for a launch with a negative request code, so the recharge screen
     * never reaches onActivityResult through this code.
     */
    private int RECHARGE_REQUEST_CODE = -1;
    private DBHelper dbHelper;
    private MyShared myShared;
    /**
     * Static handle set to the instance that last ran getData; customerLogOut closes it through
     * this field after a successful logout.
     */
    public static Activity CUSTO;
    /**
     * Derived in getData as getIsmember() != 0, so any nonzero flag counts as a full member.
     */
    private boolean isMember;


    /**
     * Key for every database lookup; it comes only from the launching intent and is never changed
     * afterwards.
     */
    private String customerTel = "";

    private DatabaseHelper helper;

    private PushReceiver pushReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before any @ViewInject field is touched, because getData calls
        // setCustomerDetail, which writes to those views.
        ViewUtils.inject(this);
        context = this;
        myShared = new MyShared(this);
        dbHelper = new DBHelper(this);
        helper = new DatabaseHelper(this);
        pushReceiver = new PushReceiver();

        Intent intent = getIntent();
        customerTel = intent.getStringExtra("customerTel");
        // This first read is needed before the next line, which takes the mid from it; the views
        // are filled later in onResume through getData.
        customerInfo = dbHelper.getCustomerByTel(customerTel);

        new GetData(context).getCustomer(1, -1, "", customerInfo.getMid());


    }

    @OnClick({R.id.tit_back, R.id.customer_modify, R.id.recharge_btn, R.id.integral_exchange_btn,
            R.id.recent_consumer_btn, R.id.take_away_address_btn, R.id.card_manger_btn, R.id.logout_btn, R.id.customer_extend})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tit_back:
                finish();
                break;
            case R.id.customer_modify:  //会员修改
                // Returning from ConfirmationDialogActivity does not reopen the target here, so
                // after confirming, staff press the button again and this equality check then
                // passes.
                if (myShared.getConfirmationTel().equals(customerInfo.getTel()) || customerInfo.getIsmember() == 0) { //确认码保存过，或者是临时会员

                    Intent intent = new Intent(this, CustomerModifyActivity.class);
                    ArrayList<CustomerInfo> listInfo = new ArrayList<CustomerInfo>();
                    listInfo.add(customerInfo);
                    intent.putExtra("customerInfos", listInfo);
                    startActivity(intent);

                } else {
                    // Destination numbers follow the jumpToConfirmation list: 1 modify, 2 points,
                    // 3 addresses, 4 cards, 5 logout.
                    jumpToConfirmation(1);
                }

                break;
            case R.id.recharge_btn: //会员充值
                //无需会员确认码
                Intent intent3 = new Intent(context, RechargeActivity.class);
                intent3.putExtra("mid", customerInfo.getMid());
                startActivityForResult(intent3, RECHARGE_REQUEST_CODE);
                break;
            case R.id.integral_exchange_btn://积分兑换
                if (myShared.getConfirmationTel().equals(customerInfo.getTel())) { //确认码保存过
                    Intent intent2 = new Intent(context, CustomerIntegralExchangeActivity.class);
                    ArrayList<CustomerInfo> listInfo = new ArrayList<CustomerInfo>();
                    listInfo.add(customerInfo);
                    intent2.putExtra("customerInfos", listInfo);
                    startActivity(intent2);
                } else {
                    jumpToConfirmation(2);

                }
                break;
            case R.id.take_away_address_btn://多地址   type=3
                if (myShared.getConfirmationTel().equals(customerInfo.getTel())) { //确认码保存过
                    Intent intent4 = new Intent(context, CustomerTakeAwayAdrActivity.class);
                    intent4.putExtra("customerTel", customerInfo.getTel());
                    startActivity(intent4);
                } else {
                    jumpToConfirmation(3);
                }

                break;
            // Recent consumption and the extend screen below run without a confirmation check and
            // receive only the phone number and mid.
            case R.id.recent_consumer_btn://最近消费
                Intent intent5 = new Intent(context, RecentConsumerActivity.class);
                intent5.putExtra("customerTel", customerInfo.getTel());
                startActivity(intent5);
                break;
            case R.id.card_manger_btn: //会员卡管理
                if (myShared.getConfirmationTel().equals(customerInfo.getTel())) { //确认码保存过
                    Intent intent6 = new Intent(context, CustomerCardManageActivity.class);
                    ArrayList<CustomerInfo> listInfo6 = new ArrayList<CustomerInfo>();
                    listInfo6.add(customerInfo);
                    intent6.putExtra("customerInfos", listInfo6);
                    startActivity(intent6);

                } else {
                    jumpToConfirmation(4);
                }
                break;
            case R.id.customer_extend:

                Intent intent7 = new Intent(context, ExtendActivity.class);
                intent7.putExtra("mid", customerInfo.getMid());
                intent7.putExtra("phone", customerInfo.getTel());
                startActivity(intent7);
                break;
            case R.id.logout_btn://注销
                // Logout goes ahead directly when AppContext.root is 0 or a permission grant is
                // pending; isGetRoot is reset at once, so one grant covers one logout attempt.
                if (AppContext.root == 0 || AppContext.isGetRoot) {
                    AppContext.isGetRoot = false;
                    // Members with ismember 0 get only a local yes/no dialog; full members must go
                    // through the confirmation screen with code 5.
                    if (customerInfo.getIsmember() == 0) {//临时会员
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("确认注销 " + customerInfo.getUserName() + " 吗？");
                        builder.setTitle("提示");
                        builder.setPositiveButton("确认",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                    }
                                });

                        builder.setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    } else {
                        jumpToConfirmation(5);
                    }
                } else {
                    // Asks OtherUtil.getRoot for a permission check; success() repeats the same
                    // branching as the direct path above, and fail() leaves the screen unchanged.
                    OtherUtil.getRoot(context, new OtherUtil.PowerVerifyListener() {
                        @Override
                        public void success() {
                            AppContext.isGetRoot = false;
                            if (customerInfo.getIsmember() == 0) {//临时会员
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("确认注销 " + customerInfo.getUserName() + " 吗？");
                                builder.setTitle("提示");
                                builder.setPositiveButton("确认",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                                builder.setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.create().show();
                            } else {
                                jumpToConfirmation(5);
                            }
                        }

                        @Override
                        public void fail() {

                        }
                    });
                    // This line runs right after getRoot is called, before either listener
                    // callback has reported.
                    LogAndToast.i("权限不够，请登录店长权限进行操作");
                }
                break;
        }
    }

    /**
     * 结果码为1344时关闭页面
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is tested whatever the request code, so any child started for a result
        // that returns 1344 also closes this screen.
        if (resultCode == 1344) {
            finish();
        }

    }


    /**
     * @param destination 1.修改信息 2.积分兑换 3.外卖地址 4.会员卡管理 5.注销
     */
    public void jumpToConfirmation(int destination) {
        // The customer goes in a one-element ArrayList under "customerInfos", the same extra key
        // that the modify, points and card screens read, plus the destination under
        // "confirmationCode"; request code 101 sends the answer back to onActivityResult.
        Intent intent4 = new Intent(context, ConfirmationDialogActivity.class);
        ArrayList<CustomerInfo> listInfo6 = new ArrayList<CustomerInfo>();
        listInfo6.add(customerInfo);
        intent4.putExtra("customerInfos", listInfo6);
        intent4.putExtra("confirmationCode", destination);
        startActivityForResult(intent4, 101);
    }

    public void setCustomerDetail(CustomerInfo info) {
        customerDetailName.setText(info.getUserName());//会员昵称
        customerDetailTel.setText(info.getTel());//会员手机号
        customerDetailLevel.setText(info.getLevelName());//会员等级
        // Only 0 is shown as female; any other value, for example 2, is shown as male.
        customerDetailSex.setText(info.getSex() == 0 ? "女" : "男");//会员性别
        customerDetailCard.setText(info.getMemberCardId());//会员卡号
        customerDetailBirthday.setText(info.getBirthDay());//会员生日
        // The balance shown is Arith.jia applied to the stored balance and the gift money, whereas
        // the logout refund and slip use getCustomerBalance alone.
        customerDetailBalance.setText("" + Arith.jia(info.getCustomerBalance(), info.getGiftMoney()));//会员余额
        // The empty-string prefix turns each numeric field into text for the TextView.
        customerDetailIntegral.setText("" + info.getCustomerIntegral());//会员积分
        customerReserveTimes.setText("" + info.getReserveTimes());//会员预定次数
        customerTakeAwayTimes.setText("" + info.getTakeAwayTimes());//会员外卖次数
        customerOrderTimes.setText("" + info.getOrderTimes());//会员内点单次数
        customerQueueTimes.setText("" + info.getQueueTimes());//会员排队次数
        customerTotalConsumption.setText("" + info.getTotalConsumption());//会员总消费
        customerDetailAddress.setText(info.getAddress());//会员地址
        customerDetailRemark.setText(info.getRemark());//会员备注
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the stored confirmation phone means that a later visit to any member's detail
        // screen must confirm again before guarded actions open.
        myShared.saveConfirmationTel("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        //刷新客户详情
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.F5CUSTOMER);
        registerReceiver(pushReceiver, intentFilter);
        // isHaveUpdateData is set to true at its declaration and is not reassigned here, so every
        // resume reloads from the database.
        if (isHaveUpdateData) {
            getData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(pushReceiver);
    }

    private void getData() {
        CUSTO = this;
        //从数据库获取客户信息
        customerInfo = dbHelper.getCustomerByTel(customerTel);
        // A null result, for example after the customer has been deleted locally, closes the
        // screen instead of drawing empty fields.
        if (customerInfo == null) {
            finish();
        } else {
            isMember = customerInfo.getIsmember() != 0;

            Log.i("1234", "customerInfo.getIsmember(=" + customerInfo.getIsmember());
            setCustomerDetail(customerInfo);

            // For non-members, the card, address, points, recharge and modify buttons are hidden;
            // no branch here makes them visible again.
            if (!isMember) {
                cardMangerBtn.setVisibility(View.GONE);
                takeAwayAddressBtn.setVisibility(View.GONE);
                integralExchangeBtn.setVisibility(View.GONE);
                rechargeBtn.setVisibility(View.GONE);
                customerModify.setVisibility(View.GONE);
            }
        }
    }


    public void customerLogOut() {
        // The request payload comes from ApiParam.customerLogout, and the callbacks show the
        // progress dialog while the call runs and stop it on client error or on a response.
        TaskInfo taskinfo = ApiParam.customerLogout(customerInfo);
        Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {

            @Override
            public void onStart() {
                OtherUtil.creatPD(context, "正在注销");
            }

            @Override
            public void onClientError() {
                OtherUtil.stopPD();
            }

            @Override
            public void Response(JSONObject jsonObject) {
                OtherUtil.stopPD();
                try {
                    int code = jsonObject.getInt("code");
                    // Only code 1 counts as success; any other code shows the server's msg and
                    // leaves the customer in place.
                    if (code == 1) {
                        // The local row is deleted first, but the in-memory customerInfo is still
                        // used afterwards for the refund message and the slip.
                        dbHelper.deleteCustomer(customerInfo);//删除
                        LogAndToast.tt(context, jsonObject.getString("msg"));
                        finish();
                        showConfirmDialog(customerInfo.getCustomerBalance());
                        printMemberLogoutBill();
                        // CUSTO is whichever instance last ran getData; when that is this screen,
                        // it receives a second finish call.
                        CUSTO.finish();
                    } else {
                        LogAndToast.tt(context, jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    // A reply without "code" or "msg" ends up here, and stopping the progress
                    // dialog again keeps the screen from being left with the dialog showing.
                    OtherUtil.stopPD();
                    e.printStackTrace();
                }
            }
        });
    }


    private void showConfirmDialog(double money) {
        // Double concatenation decides the text, so a balance of 12.5 reads "需要退去现金 12.5元", and a
        // balance of 12 reads "需要退去现金 12.0元".
        String msg = "需要退去现金 " + money + "元";

        LogAndToast.ttt(context, msg);
    }

    //打印会员注销小票
    private void printMemberLogoutBill() {
        StringBuffer sb = new StringBuffer();
        sb.append("会员姓名：" + customerInfo.getUserName());
        sb.append("\n会员电话：" + customerInfo.getTel());
        String cardNo = customerInfo.getMemberCardId();
        // The card line is left out when the card number is null, empty or exactly "0"; for
        // example "A123" is printed and "0" is not.
        if (!OtherUtil.isNullOrEmpty(cardNo) && !cardNo.equals("0")) {
            sb.append("\n会员卡号：" + cardNo);
        }
        // The refund amount printed is the plain balance without gift money, matching the message
        // from showConfirmDialog.
        sb.append("\n\n退去金额：" + customerInfo.getCustomerBalance());

        PrintInfo printInfo = new PrintInfo();
        printInfo.setTitle("会员注销");
        printInfo.setPrintIp("-101");
        printInfo.setTime(OtherUtil.getYMDHM(System.currentTimeMillis()));
        printInfo.setOper(AppContext.REAL_NAME);
        printInfo.setType(7);
        printInfo.setBody(sb.toString());
        // The slip is saved through DatabaseHelper first; only after that is the intent with extra
        // type 1 handed to OtherUtil.sendToPrint.
        helper.savePrint(printInfo);
        Intent intent = new Intent();
        intent.putExtra("type", 1);
        OtherUtil.sendToPrint(context, intent);
    }





    private boolean isHaveUpdateData = true;

    /**
     * Holds no state of its own; each F5CUSTOMER broadcast re-runs getData, which re-reads by
     * customerTel and may close the screen if the record is gone.
     */
    private class PushReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogAndToast.i("JPushReceiver dd:更新客户");
            getData();
        }
    }


}
