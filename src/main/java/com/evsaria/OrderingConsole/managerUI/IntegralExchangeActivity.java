/*
 * Screen for exchanging a member's points. onCreate reads the member id, a detail string and the
 * current point balance from the intent. OK parses a whole number, checks it against that balance,
 * and sends the exchange request. A success code broadcasts the points on the same action the
 * deposit screen uses and closes the screen, and the server's msg is shown either way.
 */
package com.evsaria.OrderingConsole.managerUI;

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
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.api.ApiParam;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.integral_exchange_activity)
public class IntegralExchangeActivity extends BaseActivity {

	private int mid; 
	private Context context;
	@ViewInject(R.id.member_details)
	private TextView memberDetails;
	@ViewInject(R.id.integral_exchange_amount)
	private EditText integral_exchangeAmount;

	private String memberDetailStr;
	private int memberIntegral;
	/**
	 * Set by the OK click, then read both by the request and by the broadcast.
	 */
	private int amount;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewUtils.inject(this);
		context = this;
		
		mid = getIntent().getIntExtra("mid", -1);
		memberDetailStr = getIntent().getStringExtra("member_details");
		// Defaults to 0 when the extra is missing, which blocks every positive exchange below.
		memberIntegral = getIntent().getIntExtra("member_integral", 0);

		memberDetails.setText(memberDetailStr);
		
	}
	
	@OnClick({R.id.dialog_cancl,R.id.dialog_ok})
	public void Onclick(View v){
		switch (v.getId()) {
		case R.id.dialog_cancl:
			finish();
			break;

		case R.id.dialog_ok:
			String integral_exchangeAmountStr = integral_exchangeAmount.getText().toString();
			if (!integral_exchangeAmountStr.equals("")) {
				// Non-numeric or out-of-range text only shows a prompt.
				try {
					amount = Integer.parseInt(integral_exchangeAmountStr);
				} catch (NumberFormatException e) {
					LogAndToast.tt(context, "请输入兑换的积分...");
					break;
				}
				// The exchange only goes ahead when the balance is at least the
				// requested points.
				if (memberIntegral >= amount) {
					// For example, with memberIntegral at 500, entering 500 goes ahead and
					// entering 501 shows the shortage prompt.
					integral_exchange();
				}else {
					LogAndToast.tt(context, "剩余积分不足...");
				}
			}else {
				LogAndToast.tt(context, "请输入兑换的积分...");
			}
			break;
		}
		
	}
	
	public void integral_exchange(){
		TaskInfo taskinfo = ApiParam.integral_exchange(mid,amount);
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
					// The toast after this block runs for success and failure alike. On success it
					// appears after finish has been called.
					if (jsonobj.getInt("code") == 1) {
						sendboard();
						finish();
					} 
					LogAndToast.tt(context, jsonobj.getString("msg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	public void sendboard(){
		Intent intent = new Intent();
		intent.setAction("com.evsaria.orderingConsole.balance");
		// The value 1 sets this apart from the deposit screen's 0 on the same action. Here amount
		// is an int extra, while the deposit screen sends a double.
		intent.putExtra("requestType",1);
		intent.putExtra("amount", amount);
		sendBroadcast(intent);
		
	}
	
}
