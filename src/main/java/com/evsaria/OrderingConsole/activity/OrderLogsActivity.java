/*
 * Shows the change log for one order: onCreate reads the order code from the launching Intent,
 * shows a progress dialog and posts the code to the order-log endpoint through AsyncHttp. The
 * request's callback closes the dialog and forwards the reply message to MyHandler. MyHandler
 * parses the JSON and writes one text block per log entry into the scrollable text view.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderLogsActivity extends Activity{
@ViewInject(R.id.order_logs_text)
private TextView logsTxt;
/**
 * Created in onCreate before getData runs, so it exists when the request callback forwards the
 * reply.
 */
private MyHandler handler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_logs_activity);
		ViewUtils.inject(this);
		OtherUtil.creatPD(this);
		// Lets the TextView scroll by itself without being placed inside a ScrollView, so long
		// logs stay readable.
		logsTxt.setMovementMethod(ScrollingMovementMethod.getInstance());
		handler = new MyHandler(OrderLogsActivity.this);
		Intent intent = getIntent();
		String orderCode = intent.getStringExtra("orderCode");
		getData(orderCode);
	}
	/**
	 * The code is sent as the multipart field "orderCode"; a missing extra passes null through
	 * unchanged.
	 */
	private void getData(String orderCode){
		MultipartFormDataBody formData = new MultipartFormDataBody();
		formData.addStringPart("orderCode", orderCode);
		AsyncHttp async = new AsyncHttp(Constants.getOrderLog, formData){
			@Override
			public boolean handleMessage(Message message) {
				// Pairs with creatPD in onCreate; the dialog is closed whatever the reply holds,
				// including an error reply.
				OtherUtil.stopPD();
				LogAndToast.d("getOrderLog"+message.getData().getString("json"));
				// Hands the reply to MyHandler, which does all parsing and UI work.
				handler.sendMessage(message);
				return super.handleMessage(message);
			}
		};
	}
	@OnClick({R.id.order_logs_back})
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.order_logs_back:
			finish();
			break;
		}
	}
	/**
	 * Static, and holds the activity only through a WeakReference, so a reply arriving after the
	 * activity is gone does not keep it in memory.
	 */
	static class MyHandler extends Handler{
		WeakReference<OrderLogsActivity> myActivity;
		MyHandler(OrderLogsActivity activity){
			myActivity = new WeakReference<OrderLogsActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			OrderLogsActivity theActivity = myActivity.get();
			// The activity has been collected; the reply is dropped.
			if (theActivity == null) {
				return;
			}
			String logs = msg.getData().getString("json");
			try {
				JSONObject jsonObject = new JSONObject(logs);
				// Only code 1 replaces the text; any other code, or a JSON error, leaves the view
				// as it was.
				if(jsonObject.getInt("code") == 1){
					StringBuffer buffer = new StringBuffer();
					JSONArray jsonArray = jsonObject.getJSONArray("result");
					for (int i = 0; i < jsonArray.length();i++) {
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						// Pads the name on the right to 7 columns, e.g. "Li" becomes "Li" followed
						// by five spaces, so the times line up in one column.
						buffer.append(String.format("%-7s", jsonObj.getString("realName")));
						long tm = jsonObj.getLong("addTime");
						buffer.append(String.format("%-12s",OtherUtil.getYMDHM(tm)));
						buffer.append("\n");
						// Indents the contents line by the same 7 columns as the name column, and
						// the double newline leaves a blank line between entries.
						buffer.append(String.format("%-7s", " "));
						buffer.append(jsonObj.getString("contents"));
						buffer.append("\n\n");
					}
					theActivity.logsTxt.setText(buffer);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
}
