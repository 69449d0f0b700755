/*
 * Shows a cashier's shift-handover report (state 1) or a day-end report, fetched from the server
 * for a time range. onCreate picks the range and calls getData, whose reply goes to parseJson;
 * that builds an on-screen report in jsonSB and a printable one in printSB, then posts message 0
 * so handler puts jsonSB on screen. The confirm button saves printSB as a print record, sends it
 * to printing and returns to login. In day-end mode the date buttons open a picker that re-runs
 * getData with the new range.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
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
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerUI.LoginActivity;
import com.evsaria.OrderingConsole.managerUI.MainActivity;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交班日结
 * 
 */
@ContentView(R.layout.transition_activity)
public class TransitionActivity extends Activity {

	/**
	 * Holds this activity; used for preferences, the database helper, dialogs, toasts and the
	 * progress dialog.
	 */
	private Context context;
	private DatabaseHelper helper;
	private MyShared myShared;

	@ViewInject(R.id.ta_date)
	Button date;

	@ViewInject(R.id.ta_date_end)
	Button date_end;

	@ViewInject(R.id.y_cash_txt)
	TextView yTxt1;

	@ViewInject(R.id.y_card_txt)
	TextView yTxt2;

	@ViewInject(R.id.y_banl_txt)
	TextView yTxt3;

	@ViewInject(R.id.y_591_txt)
	TextView yTxt4;

	@ViewInject(R.id.y_cou_txt)
	TextView yTxt5;

	@ViewInject(R.id.y_free_txt)
	TextView yTxt6;

	@ViewInject(R.id.y_g_txt)
	TextView yTxt7;

	@ViewInject(R.id.y_all_txt)
	TextView yTxt8;

	/**
	 * Amounts from the latest server reply; parseJson overwrites them on each reply, while its
	 * other amounts are locals.
	 */
	double cash, card, memberCash, memberCard, memberConsume, memberRefund,
			free, banlean, coupon, m591;

	/**
	 * jsonSB is the on-screen report and printSB the printed one; parseJson swaps in new buffers
	 * so a re-query never appends to an older report. jsonTit is reset there but never filled.
	 */
	private StringBuffer jsonSB = new StringBuffer();
	private StringBuffer jsonTit = new StringBuffer();
	private StringBuffer printSB = new StringBuffer();

	/**
	 * Defaults to 1 (handover), also when the intent has no "state" extra; parseJson shows the 591
	 * and WeChat lines only when it equals 2.
	 */
	private int state = 1; // 交班
	String tit = "";

	/**
	 * parseJson posts message 0 here, so the TextView is set on the looper of the thread that
	 * built the activity, whatever thread the HTTP callback ran on.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			TextView textView = (TextView) findViewById(R.id.transition_body);

			switch (msg.what) {
			case 0:
				textView.setText(jsonSB.toString());
			default:
				break;
			}

		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		context = this;
		myShared = new MyShared(context);
		helper = new DatabaseHelper(context);

		long startTime;
		Intent intent = getIntent();
		if (intent != null) {
			state = intent.getIntExtra("state", 1);
		}

		// Handover reports from the login time saved when the previous handover was confirmed, so
		// it covers the whole shift; day-end starts from the current moment.
		if (state == 1) {
			tit = "交 班";
			startTime = myShared.getLoginTime();

		} else {
			tit = "日 结";
			startTime = System.currentTimeMillis();
		}

		TextView txtTit = (TextView) findViewById(R.id.transition_tit);
		txtTit.setText(tit);

		// Both buttons start at today's date; the picker later reads them back as yyyy-MM-dd to
		// rebuild the range.
		date.setText(OtherUtil.getY_M_D());
		date_end.setText(OtherUtil.getY_M_D());
		long endtime = System.currentTimeMillis();
		getData(startTime, endtime);

	}

	@OnClick({ R.id.dialog_ok, R.id.dialog_cancl, R.id.ta_date,
			R.id.ta_date_end })
	public void Onclick(View v) {
		switch (v.getId()) {
		// Saves now as the next shift's start, opens login and clears the manager id. finish()
		// only schedules closing, so the steps below still run: the print record is stored through
		// helper, printing is triggered, the exit flag is set and the main activity is closed too.
		case R.id.dialog_ok:// 交班

			myShared.saveLoginTime(System.currentTimeMillis());
			startActivity(new Intent(context, LoginActivity.class));
			AppContext.MANAGER_ID = -1;
			finish();
			// 打印界面出来
			PrintInfo printInfo = new PrintInfo();
			printInfo.setType(9);
			printInfo.setBody(printSB.toString());
			printInfo.setPrintIp("-101");
			printInfo.setTitle(tit);
			printInfo.setTime(System.currentTimeMillis() + "");
			helper.savePrint(printInfo);

			Intent printIntent = new Intent();
			printIntent.putExtra("type", 1);

			OtherUtil.sendToPrint(context, printIntent);
			myShared.saveIsExit(true);
			MainActivity.mainActivity.finish();

			break;
		case R.id.dialog_cancl:
			finish();
			break;
		case R.id.ta_date:
			// Only day-end lets the dates change; a handover stays tied to the saved login time.
			if (state != 1) {
				showDialogTime(date);
			}
			break;

		case R.id.ta_date_end:
			if (state != 1) {
				showDialogTime(date_end);
			}
			break;
		}
	}

	/** 获取数据 */
	private void getData(final long startTime, final long endTime) {
		// The progress dialog opened here is closed at the start of the reply handler, before
		// parsing, so it closes even when the reply is bad.
		OtherUtil.creatPD(context);
		Log.i("12345", "startTime=" + startTime);
		Log.i("12345", "endTime=" + endTime);
		Log.i("12345", "managerId=" + AppContext.MANAGER_ID);
		Log.i("12345", "state=1");
		MultipartFormDataBody requestBody = new MultipartFormDataBody();
		requestBody.addStringPart("managerId", AppContext.MANAGER_ID + "");
		requestBody.addStringPart("state", "" + state);
		requestBody.addStringPart("startTime", startTime + "");
		// The end of the range is sent under "datetime", not "endTime".
		requestBody.addStringPart("datetime", endTime + "");
		new AsyncHttp(Constants.managertrans, requestBody) {
			@Override
			public boolean handleMessage(Message msg) {
				// The reply body is read from the "json" key. Only code 1 is parsed; any other
				// code or malformed JSON leaves the screen unchanged.
				OtherUtil.stopPD();
				LogAndToast.d("日结:" + msg.getData().getString("json"));

				try {
					JSONObject jsonObject = new JSONObject(msg.getData()
							.getString("json"));
					int code = jsonObject.getInt("code");
					if (code == 1) {
						Log.i("1234", "jsonObject=" + jsonObject.toString());
						parseJson(jsonObject);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				return super.handleMessage(msg);
			}
		};
	}

	private void parseJson(JSONObject jsonObject) {
		try {
			// Only the first element of "result" is read.
			JSONArray List = jsonObject.getJSONArray("result");

			JSONObject result = List.getJSONObject(0);

			// Most amounts arrive as strings and go through parseDouble. A missing key throws
			// JSONException before the buffers are replaced below, so the screen keeps the
			// previous report.
			cash = Double.parseDouble(result.getString("membercash"));
			card = Double.parseDouble(result.getString("memebercard"));
			memberConsume = Double.parseDouble(result
					.getString("memberConsume"));
			free = Double.parseDouble(result.getString("freeOrderMoney"));
			coupon = Double.parseDouble(result.getString("couponMoney"));
			memberCash = Double.parseDouble(result
					.getString("memberRechargecash"));
			memberCard = Double.parseDouble(result
					.getString("memberRechargecard"));
			memberRefund = Double.parseDouble(result
					.getString("memberRefundMoney"));
			// When this key is absent the refund counts as 0, so the totals stay numeric.
			double memberLogoutMoney = result.optDouble("memberDeleteRefundMoney", 0);
			
			m591 = Double.parseDouble(result.getString("platformMoney"));// 591
			double gCash = Double.parseDouble(result.getString("extendMoney"));// 挂单
			double giftMoney = Double.parseDouble(result.getString("giftMoney"));
			double weixindpMoney = Double.parseDouble(result.getString("weixindpMoney"));
			
			//挂单结算
			double gdcashMoney = Double.parseDouble(result.getString("gdcashMoney"));
			double gdcardMoney = Double.parseDouble(result.getString("gdcardMoney"));
			double gdmemberMoney = Double.parseDouble(result.getString("gdmemberMoney"));
			double gdpmemberMoney = Double.parseDouble(result.getString("gdpmemberMoney"));
			
			jsonSB = new StringBuffer();
			jsonTit = new StringBuffer();
			printSB = new StringBuffer();

			jsonSB.append("\r\n收银员：").append(AppContext.REAL_NAME);
			jsonSB.append("\r\n");
			jsonSB.append("\r\n时间：").append(result.getString("loginTime"));
			jsonSB.append(" —— ").append(result.getString("loginOutTime"));
			jsonSB.append("\r\n");
			// Revenue total combines Arith.jia calls over cash, card, member consumption, other,
			// coupon, 591, pending and WeChat amounts; the printed total below groups them
			// differently but uses the same eight amounts.
			jsonSB.append("\r\n营业实收共计：￥").append(Arith.jia(cash, Arith.jia(Arith.jia(card, memberConsume), Arith.jia(free, coupon+m591+gCash+weixindpMoney))));
			jsonSB.append("\r\n    现    金：￥").append(cash);
			jsonSB.append("\t\t刷   卡：￥").append(card);
			jsonSB.append("\r	会员消费：￥").append(memberConsume);
			jsonSB.append("\t\n    优 惠 劵：￥").append(coupon);
			// The 591 and WeChat lines appear on screen only when state is 2; the printed report
			// always lists them.
			if(state==2){
				jsonSB.append("\r	    591平台：￥").append(m591);
			}
			jsonSB.append("\t\t其 它 项：￥").append(free);
			if(state==2){
				jsonSB.append("\r\n    微信支付：￥").append(weixindpMoney);
			}
			jsonSB.append("\t\t    挂单金额：￥").append(gCash);
			jsonSB.append("\r\n");

			// Recharge total covers card, cash, refunded-order recharges and gifts, but not the
			// logout refund; e.g. 100 + 50 + 10 + 5 gives 165.
			jsonSB.append("\r\n会员充值共计：￥").append(Arith.jia(memberCard, Arith.jia(memberCash, memberRefund+giftMoney)));
			jsonSB.append("\r\n    现金充值：￥").append(memberCash);
			jsonSB.append("\t\t刷卡充值：￥");
			jsonSB.append(memberCard);
			jsonSB.append("\r	退单充值：￥").append(memberRefund);
			jsonSB.append("\r\n    赠送金额：￥").append(giftMoney);
			jsonSB.append("\r	   会员注销所退金额：￥").append(memberLogoutMoney);
			jsonSB.append("\r\n");
			
			// Pending-order settlement total is a plain sum of its four parts.
			jsonSB.append("\r\n挂单结算：￥").append(gdcashMoney+gdcardMoney+gdmemberMoney+gdpmemberMoney);
			jsonSB.append("\r\n    现    金：￥").append(gdcashMoney);
			jsonSB.append("\t\t刷   卡：￥").append(gdcardMoney);
			jsonSB.append("\r	会员消费：￥").append(gdmemberMoney);
			jsonSB.append("\t\t591平台：￥").append(gdpmemberMoney);
			jsonSB.append("\r\n");
			
			// Cash total is sale cash plus cash recharges plus pending-settled cash, minus logout
			// refunds: 100 + 50 + 20 − 10 gives 160. The card total has no deduction.
			jsonSB.append("\r\n现金总额：￥").append(Arith.jia(cash,memberCash+gdcashMoney-memberLogoutMoney));
			jsonSB.append("\r\n刷卡总额：￥").append(Arith.jia(card,memberCard+gdcardMoney));

			
			
			// Same figures, one per line. Member consumption, coupon and other are appended as the
			// raw JSON strings, so they keep the server's formatting instead of a parsed double's.
			printSB.append("\r\n收银员：" + AppContext.REAL_NAME);
			printSB.append("\r\n");
			printSB.append("\r\n开始时间：" + result.getString("loginTime"));
			printSB.append("\r\n结束时间：" + result.getString("loginOutTime"));
			printSB.append("\r\n");
			printSB.append("\r\n营业实收共计：￥").append(Arith.jia(cash, Arith.jia(Arith.jia(card+gCash+m591, memberConsume+weixindpMoney), Arith.jia(free, coupon))));
			printSB.append("\r\n现   金：￥").append(cash);
			printSB.append("\r\n刷   卡：￥").append(card);
			printSB.append("\r\n会员消费：￥" + result.getString("memberConsume"));
			printSB.append("\r\n优 惠 劵：￥" + result.getString("couponMoney"));
			printSB.append("\r\n591平台：￥").append(m591);
			printSB.append("\r\n其 它 项：￥" + result.getString("freeOrderMoney"));
			printSB.append("\r\n微信支付：￥").append(weixindpMoney);
			printSB.append("\r\n挂单金额：￥").append(gCash);
			printSB.append("\r\n");
			printSB.append("\r\n会员充值共计：￥").append( Arith.jia(memberCard, memberCash + memberRefund+giftMoney));
			printSB.append("\r\n现金充值：￥").append(memberCash);
			printSB.append("\r\n刷卡充值：￥").append(memberCard);
			printSB.append("\r\n退单充值：￥").append(memberRefund);
			printSB.append("\r\n赠送金额：￥").append(giftMoney);
			printSB.append("\r\n会员注销所退金额：￥").append(memberLogoutMoney);
			printSB.append("\r\n");
			
			printSB.append("\r\n挂单结算共计：￥").append(gdcashMoney+gdcardMoney+gdmemberMoney+gdpmemberMoney);
			printSB.append("\r\n现    金：￥").append(gdcashMoney);
			printSB.append("\n刷   卡：￥").append(gdcardMoney);
			printSB.append("\n会员消费：￥").append(gdmemberMoney);
			printSB.append("\n591平台：￥").append(gdpmemberMoney);
			printSB.append("\r\n");
			printSB.append("\r\n现金总额：￥").append(Arith.jia(cash,memberCash+gdcashMoney-memberLogoutMoney));
			printSB.append("\r\n刷卡总额：￥").append(Arith.jia(card,memberCard+gdcardMoney));

			// The report is only shown once both buffers are complete.
			handler.sendEmptyMessage(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/** 时间选择器 */
	private void showDialogTime(final Button textView) {

		// The picker always opens on today's date, not the date already on the button.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = View.inflate(context, R.layout.dialog_date_time, null);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		final Calendar cal = Calendar.getInstance();

		/** 设置当前时间 */
		cal.setTimeInMillis(System.currentTimeMillis());

		DatePicker.OnDateChangedListener onDateChangedListener = null;

		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), onDateChangedListener);

		builder.setView(view);

		builder.setTitle("选取时间");

		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				datePicker.clearFocus();
				dialog.cancel();

				// DatePicker months are zero-based, hence the + 1.
				String pickTime = datePicker.getYear() + "-"
						+ TimeUtil.Timezerofill(datePicker.getMonth() + 1) + "-"
						+ TimeUtil.Timezerofill(datePicker.getDayOfMonth());
				textView.setText(pickTime);

				// Both bounds are read from the buttons; the one just picked is then taken from
				// pickTime.
				long startTime = TimeUtil.getDateTimeToLong(
						date.getText().toString(), "yyyy-MM-dd");
				long endTime = TimeUtil.getDateTimeToLong(date_end.getText()
						.toString(), "yyyy-MM-dd");

				if (textView == date) {
					startTime = TimeUtil.getDateTimeToLong(pickTime,
							"yyyy-MM-dd");

				} else {
					endTime = TimeUtil
							.getDateTimeToLong(pickTime, "yyyy-MM-dd");
				}

				long current = System.currentTimeMillis();

				// A bad range only shows a toast and sends no request, though the button already
				// shows the picked date.
				if (endTime > current) {
					LogAndToast.tt(context, "结束日期不能大于当前日期");

				} else if (endTime < startTime) {
					LogAndToast.tt(context, "结束日期不能小于开始日期");

				} else {
					// A valid range re-queries the server; the reply replaces the whole report.
					getData(startTime, endTime);

				}

			}
		});

		Dialog d = builder.create();
		d.show();
	}

}
