/*
 * Screen for topping up a member's balance. onCreate reads the member id and a detail string from
 * the intent, and clicks store the payment mode. The deposit button parses the deposit and gift
 * fields into fields that later steps read, then deposit() sends the recharge request. On a
 * success code it broadcasts the deposit amount, queues and triggers a receipt, returns result 102
 * and updates the local balance, then finishes.
 */
package com.evsaria.OrderingConsole.managerUI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员充值
 *
 */
@ContentView(R.layout.deposit_activity)
public class DepositActivity extends BaseActivity{

	private int mid;
	private Context context;
	private String memberDetailStr;
	@ViewInject(R.id.deposit_cash)
	private RadioButton depositCashRb;
	@ViewInject(R.id.deposit_swipe)
	private RadioButton depositSwipeRb;
	@ViewInject(R.id.member_details)
	private TextView memberDetails;
	@ViewInject(R.id.deposit_amount)
	private EditText depositAmountEt;
	@ViewInject(R.id.gift_amount)
	private EditText giftAmountEt;

	/**
	 * A value of 0 means cash and 1 means card swipe. It is sent to the server and picks the
	 * payment line on the receipt.
	 */
	private int isCashDeposit = 0;
	private double amountDouble = 0;
	private double giftAmountDouble = 0;
	private DatabaseHelper helper;
	/**
	 * Makes sendboard broadcast at most once for each activity instance, even if a success
	 * response is handled again.
	 */
	private boolean isSend;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		context = this;
		helper = new DatabaseHelper(context);

		// Falls back to -1 when the extra is missing. The value is passed unchanged to the request
		// and to the local balance update.
		mid = getIntent().getIntExtra("mid", -1);
		memberDetailStr = getIntent().getStringExtra("member_details");

		memberDetails.setText(memberDetailStr);

	}

	@OnClick({R.id.deposit_cancel_btn,R.id.deposit_btn,R.id.deposit_cash,R.id.deposit_swipe})
	public void Onclick(View v){
		switch(v.getId()){
			case R.id.deposit_cash:
				isCashDeposit = 0;
				break;
			case R.id.deposit_swipe:
				isCashDeposit = 1;
				break;
			case R.id.deposit_cancel_btn:
				finish();
				break;
			case R.id.deposit_btn://充值
				String depositAmountStr = depositAmountEt.getText().toString();
				String giftAmount = giftAmountEt.getText().toString();
				// An empty deposit field only shows a prompt. deposit() runs only after both
				// fields have parsed.
				if (!depositAmountStr.equals("")) {
					// Non-numeric text makes parseDouble throw NumberFormatException, which is
					// caught here and reported to the user.
					try {
						amountDouble = Double.parseDouble(depositAmountStr);
						// An empty gift field resets giftAmountDouble to 0.
						if (!giftAmount.equals("")) {
							giftAmountDouble = Double.parseDouble(giftAmount);
						} else {
							giftAmountDouble = 0;
						}
					} catch (NumberFormatException e) {
						LogAndToast.tt(context, "请输入正确的金额");
						break;
					}
					deposit();
				}else {
					LogAndToast.tt(context, "请输入充值金额...");
				}
				break;
		}
	}

	public void deposit(){
		// The request reads the field values stored by the click that triggered it.
		TaskInfo taskinfo = ApiParam.customerRecharge(mid, amountDouble, giftAmountDouble, 0d, isCashDeposit);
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
					// On code 1 the steps run as broadcast, receipt, result and local balance,
					// then finish, so the result is set before the screen closes. Any other code
					// shows a retry toast. A missing key is only logged, after the progress dialog
					// has already stopped.
					if (jsonobj.getInt("code") == 1) {
						LogAndToast.tt(context, "充值成功");
						sendboard();
						
						print(jsonobj);//打印小票
						
						saveMoney();
						
						finish();
					}else {
						LogAndToast.tt(context, "充值失败，请重试");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void sendboard() {
		Log.i("1234", "7779898988");
		Log.i("1234", "7779898988isSend"+isSend);
		if (!isSend) {
			Log.i("1234", "888889898988");
			Log.i("1234", "amountDouble="+amountDouble);
			isSend = true;
			Intent intent = new Intent();
			intent.setAction("com.evsaria.orderingConsole.balance");
			intent.putExtra("requestType",0);
			intent.putExtra("amount", amountDouble);
			sendBroadcast(intent);
		}

	}

	/**
	 * The receipt prints the deposit and gift amounts as the raw text in the fields, not as the
	 * parsed doubles.
	 */
	private void print(JSONObject object1){//打印小票
		LogAndToast.i("充值："+object1);
		try {
			JSONObject object = object1.getJSONObject("result");

			StringBuffer sb = new StringBuffer();
			sb.append("会员姓名："+object.getString("userName"));
			sb.append("\n会员电话："+object.getString("tel"));
			String cardNo = object.getString("memberCardId");
			// The card line is left out when the number is empty or "0".
			if (!(OtherUtil.isNullOrEmpty(cardNo)||cardNo.equals("0"))) {
				sb.append("\n会员卡号："+cardNo);
			}
			if (isCashDeposit == 0) {
				sb.append("\n充值方式：现金");
			}else {
				sb.append("\n充值方式：刷卡");
			}
			sb.append("\n\n充值金额："+depositAmountEt.getText().toString());
			String gift = giftAmountEt.getText().toString();
			if (!OtherUtil.isNullOrEmpty(gift)) {
				sb.append("\n赠送金额："+gift);
			}
			sb.append("\n会员余额："+object.getString("memberBalance"));
			sb.append("\n会员积分："+object.getString("memberIntegral"));
			
			PrintInfo printInfo = new PrintInfo();
			printInfo.setTitle("会员充值");
			printInfo.setPrintIp("-101");
			printInfo.setTime(OtherUtil.getYMDHM(System.currentTimeMillis()));
			printInfo.setOper(AppContext.REAL_NAME);
			printInfo.setType(7);
			printInfo.setBody(sb.toString());
			helper.savePrint(printInfo);


		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This sits outside the try, so the print intent is still sent when parsing the result
		// fails and no PrintInfo was saved.
		Intent intent = new Intent();
		intent.putExtra("type",1);
		OtherUtil.sendToPrint(context, intent);

	}


	
  private void saveMoney() {
	  	Intent intent = new Intent();
	  	// The same Arith.jia value, built from the deposit and gift, goes to the caller under
	  	// result code 102 and to the local balance update for mid.
	  	intent.putExtra("amount", Arith.jia(amountDouble, giftAmountDouble));
	  	setResult(102, intent);
	  
		DBHelper dbHelper = new DBHelper(context);
		dbHelper.updateCustomerBalanceByMid(mid, Arith.jia(amountDouble, giftAmountDouble));
	}
	
}
