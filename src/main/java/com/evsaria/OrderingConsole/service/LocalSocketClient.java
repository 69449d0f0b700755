/*
 * Keeps a websocket client connected to the host IP from MyShared on port 55554, reconnecting two
 * seconds after any failure or close while running is true. Each change of connection state saves
 * a net state (1 when connected, 0 otherwise) and calls OtherUtil.f5UnPrintCount. Incoming text is
 * posted to the handler, where getData decodes it by code and hands the results to the static
 * callback last registered through sendSocket, or stores a print job. The socket is static, so
 * sendSocket can write without an instance.
 */
package com.evsaria.OrderingConsole.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OrderUtil;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.MVCCallBack;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDetails;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfoII;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客服端，收发消息的地址是 ws://ip:55554/test2?abcd1234
 */
public class LocalSocketClient extends Service {

	private Context context;
	private MyShared myShared;

	/**
	 * Starts as null, so the first outcome always counts as a change; later, net state is saved
	 * and counts refreshed only when the state actually changes.
	 */
	private ConnectState currentConnectState;
	/**
	 * It is volatile because the connect and close callbacks may read it off the main thread while
	 * the lifecycle methods write it.
	 */
	private volatile boolean running;

	private Handler restartHandler = new Handler();
	/**
	 * The reconnect task checks running again, so a retry that fires after shutdown does nothing.
	 */
	private Runnable restartRunable = new Runnable() {
		@Override
		public void run() {
			if (running) {
				connectWebSocketServer();
			}
		}
	};
	/**
	 * Holds the most recently connected socket; it is null before the first connection and after
	 * onDestroy.
	 */
	private static WebSocket socket;
	private DatabaseHelper helper;

	/**
	 * Lets a bound component call this service's methods directly through getService.
	 */
	public class MyBinder extends Binder {
		public LocalSocketClient getService() {
			return LocalSocketClient.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogAndToast.i("绑定成功！！");
		return new MyBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Clearing running first makes late callbacks return early, and detaching the closed
		// callback before close() keeps this shutdown from scheduling a reconnect.
		running = false;
		restartHandler.removeCallbacks(restartRunable);
		if (socket != null) {
			socket.setClosedCallback(null);
			socket.close();
			socket = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// These are reassigned on every start command because connectWebSocketServer and its
		// callbacks use context, myShared and helper.
		myShared = new MyShared(this);
		context = this;
		helper = new DatabaseHelper(this);


		// The running flag stops a repeated start command from opening a second connection.
		if (!running) {
			running = true;
			connectWebSocketServer();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 连接服务器
	 */
	private void connectWebSocketServer() {
		String ip = myShared.getHostIp();
		// With no host IP, running is reset and no retry is scheduled, so only a later start
		// command tries again.
		if (OtherUtil.isNullOrEmpty(ip)) {
			running = false;
			Toast.makeText(context, "主机IP未设置，请去网站上设置", Toast.LENGTH_SHORT).show();
		} else {
			AsyncHttpClient.getDefaultInstance().websocket("ws://" +
					ip + ":55554/test2?abcd1234", "chat", new AsyncHttpClient.WebSocketConnectCallback() {
				@Override
				public void onCompleted(Exception error, WebSocket webSocket) {
					// A connection that completes after onDestroy is closed at once and ignored.
					if (!running) {
						if (webSocket != null) {
							webSocket.close();
						}
						return;
					}
					// On failure it marks ERROR once and then retries in two seconds; the runnable
					// calls back into this method, which forms the reconnect loop.
					if (error != null) {
						LogAndToast.w(error.getLocalizedMessage());
						if (currentConnectState != ConnectState.ERROR) {
							currentConnectState = ConnectState.ERROR;
							myShared.saveNetState(0);
							OtherUtil.f5UnPrintCount(context);
						}
						restartHandler.postDelayed(restartRunable, 2000);//在handler中运行一个延迟2秒运行的线程
						return;
					}
					// The close handler mirrors the error path: if still running, it marks
					// DISCONNECT once and schedules the same two-second reconnect.
					webSocket.setClosedCallback(new CompletedCallback() {
						@Override
						public void onCompleted(Exception ex) {
							LogAndToast.i("  loacl  client server  is  close");
							if (!running) {
								return;
							}
							if (currentConnectState != ConnectState.DISCONNECT) {
								currentConnectState = ConnectState.DISCONNECT;
								myShared.saveNetState(0);
								OtherUtil.f5UnPrintCount(context);
							}
							restartHandler.postDelayed(restartRunable, 2000);//在handler中运行一个延迟2秒运行的线程
						}
					});
					LogAndToast.i("local socket client start");
					// For example, after ERROR a successful connect saves net state 1 and
					// refreshes the counts once, while a connect made while already CONNECT
					// changes nothing.
					if (currentConnectState != ConnectState.CONNECT) {
						currentConnectState = ConnectState.CONNECT;
						myShared.saveNetState(1);
						OtherUtil.f5UnPrintCount(context);
					}
					socket = webSocket;
					webSocket.setStringCallback(new WebSocket.StringCallback() {
						@Override
						public void onStringAvailable(String s) {
							LogAndToast.i("客户端收到：" + s);
							// Text starting with test2 is dropped; everything else goes to the
							// handler, so getData and the callbacks run on the handler's thread.
							if (!s.startsWith("test2")) {
								Message message = new Message();
								message.obj = s;
								message.what = 1;
								handler.sendMessage(message);
							}
						}
					});
				}
			});
		}
	}
	/**
	 * One shared callback: every reply decoded in getData goes to the callback most recently
	 * passed to sendSocket, whichever call caused the reply.
	 */
	static MVCCallBack callBack;

	/**
	 * A null cback keeps the previous callback. With no connection, the message is only logged and
	 * is not sent or queued.
	 */
	public static void sendSocket(MVCCallBack cback,String s) {
		if(cback!=null){
			callBack=cback;
		}
		if (socket != null) {
			LogAndToast.i(" send msg : " + s);
			socket.send(s);
		}else{
			LogAndToast.i(" socket is null "+" : " + s);
		}
	}

	/**
	 * Only what == 1 is handled; a JSON error from getData is printed and the message is dropped.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case 1:
					String s= (String) msg.obj;
					try {
						getData(s);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
		}
	};
	/**
	 * Dispatches on code. -2 reports (1, 99). 1 reports an OrderingInfo. 3 reports the dish list,
	 * 4 the desks, 5 null and 6 the order time. 7 stores a print job. 11 bundles everything into
	 * OrderDetails. Unknown codes are ignored.
	 */
	private void getData(String s) throws JSONException {
		List<OrderDish> orderDish;
		OrderingInfo ordering;
		JSONObject jsonObject = new JSONObject(s);
		int code = jsonObject.getInt("code");
		switch (code) {
			case -2:
				callBack.solveInfo(1, 99);
				break;
			case 1:
				try {
					ordering = JsonUtil.getEntityByJsonString(jsonObject.getString("orderingInfo"), OrderingInfo.class);
					callBack.solveInfo(ordering, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					ordering = JsonUtil.getEntityByJsonString(jsonObject.getString("orderingInfo"), OrderingInfo.class);
					OrderMember orderMember= JsonUtil.getEntityByJsonString(jsonObject.getString("orderMember"),OrderMember.class);
					CheckOutInfo checkOutInfo= JsonUtil.getEntityByJsonString(jsonObject.getString("checkOutInfo"), CheckOutInfo.class);
					AdvanceInfo advanceInfo= JsonUtil.getEntityByJsonString(jsonObject.getString("advanceInfo"), AdvanceInfo.class);
					// All four objects are parsed before any callback fires, so a missing key
					// aborts the message without a partial report; the results then arrive tagged
					// 2, 3, 4 and 1, in that order.
					callBack.solveInfo(orderMember,2);
					callBack.solveInfo(checkOutInfo,3);
					callBack.solveInfo(advanceInfo,4);
					callBack.solveInfo(ordering, 1);
					LogAndToast.i("Thread"+Thread.currentThread().getStackTrace()[3].getMethodName());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				// The shared static OrderUtil.STATE_DISHS is replaced with the new list before the
				// callback receives the same list.
				OrderUtil.STATE_DISHS = orderDish=JsonUtil.getListByJsonString(jsonObject.getString("orderDish"), OrderDish.class);
				callBack.solve(orderDish);
				break;
			case 4:
				List<DesksInfo> desksInfoList=JsonUtil.getListByJsonString(jsonObject.getString("desksInfoList"),DesksInfo .class);
				callBack.solve(desksInfoList);
				break;
			case 5:
				callBack.solveInfo(null,5);
				break;
			case 6:
				// getLong followed by concatenation turns, for example, 12345 into the string
				// "12345", reported with tag 10.
				String orderTime = jsonObject.getLong("orderTime") + "";
				callBack.solveInfo(orderTime,10);
				break;
			case 7:
				try {
					PrintInfoII printer= JsonUtil.getEntityByJsonString(jsonObject.getString("infoII"),
							PrintInfoII.class);
					// The job is stored with isPrint set to 0 before the print path is signalled
					// with type 4.
					printer.setIsPrint(0);
					helper.savePrintII(printer);
					Intent intent=new Intent();
					intent.putExtra("type",4);
					OtherUtil.sendToPrint(context,intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 11:
				try {
					ordering = JsonUtil.getEntityByJsonString(jsonObject.getString("orderingInfo"), OrderingInfo.class);
					OrderMember orderMember= JsonUtil.getEntityByJsonString(jsonObject.getString("orderMember"),OrderMember.class);
					CheckOutInfo checkOutInfo= JsonUtil.getEntityByJsonString(jsonObject.getString("checkOutInfo"), CheckOutInfo.class);
					AdvanceInfo advanceInfo= JsonUtil.getEntityByJsonString(jsonObject.getString("advanceInfo"), AdvanceInfo.class);
					// The dishes go into both STATE_DISHS and the OrderDetails, so both refer to
					// the same list.
					OrderUtil.STATE_DISHS = JsonUtil.getListByJsonString(jsonObject.getString("orderDish"), OrderDish.class);
					OrderDetails orderDetails=new OrderDetails();
					orderDetails.setOrderingInfo(ordering);
					orderDetails.setOrderMember(orderMember);
					orderDetails.setCheckOutInfo(checkOutInfo);
					orderDetails.setAdvanceInfo(advanceInfo);
					orderDetails.setOrderDishs(OrderUtil.STATE_DISHS);
					callBack.solveInfo(orderDetails, 11);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	/**
	 * Used only to detect state transitions through currentConnectState.
	 */
	public enum ConnectState {
		CONNECT, DISCONNECT, ERROR
	}

}
