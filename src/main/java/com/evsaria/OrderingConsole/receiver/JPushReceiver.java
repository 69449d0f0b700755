/*
 * Each broadcast re-creates the data fetcher, database helper and shared settings that the other
 * methods rely on. getFile downloads a URL as text and posts it to the handler. The handler parses
 * the text as JSON, skips messages from this device, and passes type 6 to getData.addDish and type
 * 7 to getData.tuiDish. getDish, getQueued and updataDesk reload dishes, queue a print of a queue
 * ticket, or broadcast a desk state change, all through those fields.
 */
package com.evsaria.OrderingConsole.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.info.JPushInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
	Context context;
	GetData getData;
	DatabaseHelper helper;
	List<JPushInfo> jPList=new ArrayList<>();
	@Override
	public void onReceive(Context context, Intent intent) {
		// These fields are refreshed on every broadcast, and the handler and private helpers use
		// them, so they must be set here before any of those run.
		this.context=context;
		getData = new GetData(context);
		helper = new DatabaseHelper(context);
		new MyShared(context);
		intent.getExtras();
	}


	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the receiver, so
	 * JSON parsing and the getData calls run there rather than on the HTTP callback thread.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String s= (String) msg.obj;
			try {
				JSONObject jsonObject = new JSONObject(s);
				String mac=jsonObject.getString("mac");
				// A message carrying this device's own mac is skipped, and any type other than 6
				// or 7 falls through the switch unhandled.
				if(!mac.equals(AppContext.mac)) {
					int type = jsonObject.getInt("type");
					switch (type) {
						case 6:
							getData.addDish(jsonObject);
							break;
						case 7:
							getData.tuiDish(jsonObject);
							break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};


	public void getFile(String fileUrl){
		LogAndToast.i("fileUrl:"+fileUrl);
		AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
		AsyncHttpGet get = new AsyncHttpGet(fileUrl);
		client.executeString(get, new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, String s) {
				LogAndToast.i("--:"+s);
				//解析内容
				Message message=new Message();
				message.obj=s;
				handler.sendMessage(message);
			}
		});
	}

	/**
	 * Type 0 reloads the dish categories first and then all dishes; any other value fetches only
	 * that one type.
	 */
	private void getDish(int type){
		if(type==0){
			getData.getDishType();
			getData.getDishs();
		}else{
			getData.getDish(type);
		}
	}

	/**
	 * Builds a queue-ticket print record from the keys name, num, phone, number and rowId, saves
	 * it, and then signals the print path with type 1. A missing key throws before savePrint, so
	 * nothing is stored or printed.
	 */
	private void getQueued(JSONObject data) {
		try {
			PrintInfo printInfo=new PrintInfo();
			printInfo.setDesk(data.getString("name")+" "+data.getString("num")+"人");
			printInfo.setTitle("排号单");
			printInfo.setPhone(data.getString("phone"));
			printInfo.setBody("您的号码：\n  "+data.getString("number"));
			printInfo.setPrintIp("-101");
			printInfo.setOrderCode(data.getString("rowId"));
			helper.savePrint(printInfo);
			Intent intent=new Intent();
			intent.putExtra("type",1);
			OtherUtil.sendToPrint(context,intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Broadcasts UPDATA_DESK_STATE with num as the orderCode extra and state 3.
	 */
	private void updataDesk(int desk,String num) {
		Intent intent=new Intent();
		intent.putExtra("orderCode",num);
		intent.putExtra("state",3);
		intent.setAction(Constants.UPDATA_DESK_STATE);
		context.sendBroadcast(intent);
	}
}
