/*
 * Tops up a member's account. onCreate loads the member from the local database using the "mid"
 * extra, and the radio buttons choose cash or card. The deposit button parses the three input
 * fields and calls customerRecharge. A code of 1 adds the amounts to the local CustomerInfo, then
 * runs print, saves the member and closes. print sets result 102 with the new totals, stores a
 * receipt record and hands it to printing. Cancel closes with RESULT_CANCELED.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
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
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员充值
 *
 */
@ContentView(R.layout.deposit_activity)
public class RechargeActivity extends BaseActivity {

	@ViewInject(R.id.member_details)
	private TextView memberDetails; //会员信息
	@ViewInject(R.id.deposit_amount)
	private EditText depositAmountEt; //金额
	@ViewInject(R.id.gift_amount)
	private EditText giftAmountEt; //赠送金额
	@ViewInject(R.id.gift_integral)
	private EditText giftIntegral; //赠送积分
	@ViewInject(R.id.deposit_cash)
	private RadioButton depositCashRb; //现金
	@ViewInject(R.id.deposit_swipe)
	private RadioButton depositSwipeRb; //刷卡

	private Context context;
	private DBHelper dbhelper;
	private CustomerInfo customerInfo; //要充值的会员
	/**
	 * Sent to the server and also used to choose the payment line on the receipt. It stays 0
	 * (cash) until a radio button is clicked.
	 */
	private int isCashDeposit = 0; //现金充值为 0，刷卡充值为 1
	/**
	 * Stays -1 when the intent has no "mid". Then no member is loaded and the deposit button does
	 * nothing.
	 */
	private int mid;  //会员id
	private String chargeTel;
	private String memberDetailStr;
	private boolean isSend;
	/**
	 * Kept as fields because the asynchronous response handler and print read them after the
	 * request returns.
	 */
	private double amountDouble = 0, giftAmountDouble = 0, integralDouble = 0;
	private DatabaseHelper helper;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		context = this;
		dbhelper = new DBHelper(this);
		helper=new DatabaseHelper(context);
		//会员详情
		Intent intent = getIntent();
		mid = intent.getIntExtra("mid", -1);
		// Without a member id, customerInfo stays null and the detail text keeps its layout value.
		if(mid != -1){
			customerInfo = dbhelper.getCustomerByMid(mid);
			memberDetailStr = "会员名： "+customerInfo.getUserName()+"   会员手机号："+customerInfo.getTel();
			memberDetails.setText(memberDetailStr);
		}
	}
	
	@OnClick({R.id.deposit_cash,R.id.deposit_swipe,R.id.deposit_cancel_btn,R.id.deposit_btn})
	public void Onclick(View v){
		switch (v.getId()) {
		case R.id.deposit_cash: //现金
			isCashDeposit = 0;
			break;
		case R.id.deposit_swipe://刷卡
			isCashDeposit = 1;
			break;
		case R.id.deposit_cancel_btn://取消
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.deposit_btn://充值
			if(mid != -1){
				String depositAmountStr = depositAmountEt.getText().toString();
				String giftAmount = giftAmountEt.getText().toString();
				String integral  = giftIntegral.getText().toString();	
				// Goes ahead if at least one of the three fields is filled, and blank fields count
				// as 0. Entering only 50 points sends amount 0, gift 0, points 50. Text that is
				// not a number shows a prompt and sends nothing.
				if(!OtherUtil.isNullOrEmpty(depositAmountStr) || !OtherUtil.isNullOrEmpty(giftAmount) || !OtherUtil.isNullOrEmpty(integral)){  
				if(OtherUtil.isNullOrEmpty(depositAmountStr)){
					depositAmountStr = "0";
				}if(OtherUtil.isNullOrEmpty(giftAmount)){
					giftAmount = "0";
				}if(OtherUtil.isNullOrEmpty(integral)){
					integral = "0";
				}
				// All three fields must parse before anything is sent. If a later field fails, the
				// fields already parsed keep their new values but no request goes out.
				try {
					amountDouble = Double.parseDouble(depositAmountStr);
					giftAmountDouble = Double.parseDouble(giftAmount);
					integralDouble = Double.parseDouble(integral);
				} catch (NumberFormatException e) {
					LogAndToast.ttt(context, "请输入充值金额或赠送积分...");
					return;
				}
				customerRecharge();
				}else{
				LogAndToast.ttt(context, "请输入充值金额或赠送积分...");
			}
			}
			break;
			
		default:
			break;
		}
	}

	/**
	 * 充值
	 */
	public void customerRecharge(){
		// Uses the member id, the three parsed amounts and the payment flag as they stand when the
		// button was pressed.
		TaskInfo taskinfo = ApiParam.customerRecharge(mid, amountDouble, giftAmountDouble, integralDouble, isCashDeposit);
		
		Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {
			
			@Override
			public void onStart() {
				OtherUtil.creatPD(context);
			}
			
			@Override
			public void Response(JSONObject jsonobj) {
				OtherUtil.stopPD();
				try {
					if(jsonobj.getInt("code") == 1){
						//充值成功...
						double amount = amountDouble;
						double giftAmount = giftAmountDouble;
						// The toast balance is the new money plus the old balance and old gift
						// money. For example, old 100 and 20 with a top-up of 50 plus a gift of 10
						// shows 180.
						double balance = Arith.jia(Arith.jia(amountDouble,giftAmountDouble),(customerInfo.getCustomerBalance()+customerInfo.getGiftMoney()));
						double Integral = Arith.jia(integralDouble,customerInfo.getCustomerIntegral());
						LogAndToast.ttt(context,".....充值成功.....\n充值金额: "+amount+"\n赠送金额: "+giftAmount+"\n账户余额: "+balance+"\n账户积分: "+Integral);
						//修改本地会员数据			
						customerInfo.setCustomerBalance(Arith.jia(amountDouble,customerInfo.getCustomerBalance()));//余额
						// Paid money and gift money are kept in separate fields, each raised only
						// by its own part of the top-up.
						customerInfo.setGiftMoney(Arith.jia(giftAmountDouble, customerInfo.getGiftMoney()));//赠送余额
						customerInfo.setCustomerIntegral(Arith.jia(integralDouble, customerInfo.getCustomerIntegral()));//积分
						// data0 and data2 are numeric strings, and each is raised by the paid
						// amount only, not the gift.
						customerInfo.setData0(""+Arith.jia(Double.parseDouble(customerInfo.getData0()),amountDouble));
						customerInfo.setData2(""+Arith.jia(Double.parseDouble(customerInfo.getData2()),amountDouble));
						// Runs after the setters so that the receipt and the result intent show
						// the new totals, and before finish so that result 102 reaches the caller.
						print();
						dbhelper.updateCustomer(customerInfo);
						finish();
					}
						else{
						// A failed top-up keeps the screen open and leaves the local member data
						// untouched.
						LogAndToast.ttt(context,"充值失败，请重试...");
						}
				} catch (JSONException e) {
					// The progress dialog is already stopped, but no message is shown.
					e.printStackTrace();
				}
			}
			
			@Override
			public void onClientError() {
				OtherUtil.stopPD();
				LogAndToast.ttt(context,"充值失败，请重试...");
			}
		});
		
	}
	
	/**
	 * 充值打印
	 */
	private void print(){
		Intent  Ring = new Intent();
		// "amount" is paid plus gift. "Integral" is the updated point total, because the setters
		// have already run.
		Ring.putExtra("amount", Arith.jia(amountDouble, giftAmountDouble));//充值金额
		Ring.putExtra("Integral", customerInfo.getCustomerIntegral());//会员积分
		setResult(102, Ring);
		
		LogAndToast.i("充值："+customerInfo.getUserName());
		StringBuffer sb = new StringBuffer();
		sb.append("会员姓名："+customerInfo.getUserName());
		sb.append("\n会员电话："+customerInfo.getTel());
		String cardNo = customerInfo.getMemberCardId();
		// The card line is left out when the card number is empty or "0".
		if(!OtherUtil.isNullOrEmpty(cardNo) && !cardNo.equals("0")){
			sb.append("\n会员卡号："+cardNo);
		}
		if(isCashDeposit == 0){
			sb.append("\n充值方式：现金");
		}else{
			sb.append("\n充值方式：刷卡");
		}
		
		sb.append("\n\n充值金额："+amountDouble);
		// The gift line is printed only for a nonzero gift, while the paid amount always appears,
		// even when it is 0.
		if(giftAmountDouble != 0){
			sb.append("\n赠送金额："+giftAmountDouble);
		}
		// The balance line is the member's updated balance plus gift money, matching the figure in
		// the success toast.
		sb.append("\n会员余额："+Arith.jia(customerInfo.getCustomerBalance(), customerInfo.getGiftMoney()));
		sb.append("\n会员积分："+customerInfo.getCustomerIntegral());
		
		PrintInfo printInfo = new PrintInfo();
		printInfo.setTitle("会员充值");
		printInfo.setPrintIp("-101");
		printInfo.setTime(OtherUtil.getYMDHM(System.currentTimeMillis()));
		printInfo.setOper(AppContext.REAL_NAME);
		printInfo.setType(7);
		printInfo.setBody(sb.toString());
		// The receipt is stored first, and then an intent with type 1 is passed to
		// OtherUtil.sendToPrint.
		helper.savePrint(printInfo);
		Intent intent = new Intent();
		intent.putExtra("type", 1);
		OtherUtil.sendToPrint(context, intent);	
	}
}
