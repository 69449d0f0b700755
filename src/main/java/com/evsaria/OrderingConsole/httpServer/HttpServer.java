/*
 * Runs as an Android service that hosts two embedded HTTP servers for devices on the local
 * network. Port 50050 takes order creation, order changes, table operations and lookups from
 * ordering clients. Port 50051 reads and writes order, checkout, member, desk and campaign records
 * by order code. Most routes read a URL-encoded form, hand it to a port class or a database
 * helper, and reply with JSON or a short text. New orders and order changes are validated, priced
 * and saved here, then posted to a main-thread handler that broadcasts desk and kitchen updates
 * and prints. onStartCommand must run first, because it creates the context and helpers the routes
 * use.
 */
package com.evsaria.OrderingConsole.httpServer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OrderUtil;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.httpPort.BookCompletion;
import com.evsaria.OrderingConsole.httpPort.ChangeTable;
import com.evsaria.OrderingConsole.httpPort.Consume;
import com.evsaria.OrderingConsole.httpPort.GetCustomer;
import com.evsaria.OrderingConsole.httpPort.GetDesk;
import com.evsaria.OrderingConsole.httpPort.GetManager;
import com.evsaria.OrderingConsole.httpPort.GetMenu;
import com.evsaria.OrderingConsole.httpPort.GetMenuCatalog;
import com.evsaria.OrderingConsole.httpPort.GetOrderDetail;
import com.evsaria.OrderingConsole.httpPort.IsElectronic;
import com.evsaria.OrderingConsole.httpPort.Login;
import com.evsaria.OrderingConsole.httpPort.MergerDesks;
import com.evsaria.OrderingConsole.httpPort.UrgesDish;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.LanHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.MVCCallBack;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTimer;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderCampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderStaff;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfoII;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishCoosed;
import com.evsaria.OrderingConsole.managerData.info.ShopInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started, never bound service: each start command rebuilds the helpers and both servers. The
 * three Handler fields are created when the service object is constructed, so they attach to the
 * looper of the constructing thread, which for an Android service is the main thread.
 */
public class HttpServer extends Service {
	/**
	 * Set to the service itself in onStartCommand. The handlers and every route callback read it,
	 * so they rely on onStartCommand having run.
	 */
	Context context;
	/**
	 * Main order database access for the routes and for the order logic below. It is replaced with
	 * a new instance on each start command.
	 */
	DatabaseHelper helper;
	/**
	 * Only used by the customer lookup by telephone on the second server.
	 */
	DBHelper dbHelper;
	/**
	 * Helper for multi-step LAN operations: saving dishes, building bills, moving desks and
	 * dishes, merging, returning dishes, cancelling orders and the fanCk route.
	 */
	LanHelper lanHelper;
	/**
	 * Server on port 50050. It is kept so that a later start or onDestroy can stop it before a
	 * replacement listens.
	 */
	private AsyncHttpServer httpServer;
	/**
	 * Server on port 50051, kept for the same stop-before-restart reason as the first server.
	 */
	private AsyncHttpServer httpServer2;
	/**
	 * Main-thread handler posted to after table changes and after successful order or change
	 * requests. Every message first triggers OtherUtil.sendToUp. A message with what 7 then asks
	 * for a print of type 1; any other message is treated as a print job described by its Bundle.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			OtherUtil.sendToUp(context);
			// what 7 is posted only by the ChangeTable route, with the order id string in obj.
			if (msg.what == 7) {
				Intent intent = new Intent();
				intent.putExtra("type", 1);
				OtherUtil.sendToPrint(context, intent);
				String orderid = (String) msg.obj;
				// parseInt throws if obj is not a numeric string, and get(0) throws when no order
				// has that id.
				OrderingInfo info = helper.getOrderById(Integer.parseInt(orderid)).get(0);
			} else {
				// The Bundle carries orderCode, print (the print mode) and, when the device has a
				// printer, printer_id. A missing printer_id reads as 0 from Bundle.getInt.
				Bundle bundle = msg.getData();
				String orderCode = bundle.getString("orderCode");
				Intent intent = new Intent();
				intent.putExtra("orderCode", orderCode);
				intent.putExtra("state", 0);
				// Tells desk-state listeners to refresh the desk of this order, with state 0.
				intent.setAction(Constants.UPDATA_DESK_STATE);
				context.sendBroadcast(intent);
				
				Intent intent4 = new Intent();
				// Notifies the kitchen socket sender with code 6 for the same order code.
				intent4.setAction(Constants.SEND_SOCKET_KITCHEN);
				intent4.putExtra("orderCode", orderCode);
				intent4.putExtra("code", 6);
				context.sendBroadcast(intent4);
				int print = bundle.getInt("print");
				int printerId = bundle.getInt("printer_id");
				LogAndToast.i("  printer  ");
				LogAndToast.i(".... printerId.... " + printerId);
				// Mode 4 comes from the add-dish branch of menuchange and 41 from its return
				// branch; both print through jiacai. Any other mode, such as 12 from foodorder,
				// prints the whole order through allPrint.
				if (print == 4) {
					PrinterKit kit = new PrinterKit(context, orderCode, 4, false);
					kit.jiacai(printerId);
				} else if (print == 41) {
					PrinterKit kit = new PrinterKit(context, orderCode, 41, false);
					kit.jiacai(printerId);
				} else {
					PrinterKit kit = new PrinterKit(context, orderCode, 12, false);
					kit.allPrint(printerId);
				}
			}

		};
	};
	/**
	 * Runs LanHelper.saveOrderDish on the main thread for the /saveOrderDish route, which puts the
	 * pending response in obj and the raw JSON strings in the Bundle. The client gets the success
	 * text only when the callback's solveInfo fires. A parse or other failure ends the response
	 * with no body.
	 */
	Handler printHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			final AsyncHttpServerResponse response = (AsyncHttpServerResponse) msg.obj;
			String json;
			List<OrderDish> dishList = new ArrayList<>();
			OrderingInfo orderingInfo = null;
			json = bundle.getString("");
			try {
				// dishList must be a JSON array of OrderDish, and orderingInfo a single
				// OrderingInfo object. Both arrive as raw strings from the form.
				dishList = JsonUtil.getListByJsonString(bundle.getString("dishList"), OrderDish.class);
				orderingInfo = JsonUtil.getEntityByJsonString(bundle.getString("orderingInfo"),
						OrderingInfo.class);
				lanHelper.saveOrderDish(new MVCCallBack() {
					@Override
					public void solveInfo(Object obj, int currentNumber) {
						response.send("成功");
					}

					@Override
					public void solve(List<?> list) {

					}
				}, orderingInfo, dishList);
			} catch (JSONException e) {
				e.printStackTrace();
				response.end();
			} catch (Exception e) {
				e.printStackTrace();
				response.end();
			}
		};
	};
	/**
	 * Builds a bill on the main thread for the /getBill route and replies with it serialized as
	 * JSON. Every value comes from the Bundle filled by that route. type is parsed to an int here,
	 * so a non-numeric type throws inside this handler rather than in the route.
	 */
	Handler billHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			// The second argument is the fixed value -2 for this route. The other values are the
			// route's form fields, with isUpfront already turned into a boolean and balanceM into
			// a double.
			PrintInfoII infoII = lanHelper.getBill(bundle.getString("oc"), "-2",
					Integer.parseInt(bundle.getString("type")), bundle.getString("sx"), bundle.getString("zl"),
					bundle.getBoolean("isUpfront"), bundle.getDouble("balanceM"));
			LogAndToast.i("getBill::: ser,infoII "+infoII.getTitle() );
			AsyncHttpServerResponse response = (AsyncHttpServerResponse) msg.obj;
			response.send(JsonUtil.getJsonStringByEntity(infoII));
		};
	};

	/**
	 * Returning null means clients cannot bind; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Each start recreates the three helpers and calls conn and conn2. Both methods stop a server
	 * left from an earlier start before creating a new one, so a repeated start replaces the
	 * servers rather than adding to them.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogAndToast.i("HttpServer Start");
		context = this;
		helper = new DatabaseHelper(context);
		dbHelper = new DBHelper(context);
		lanHelper = new LanHelper(context);
		conn();
		conn2();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds the client-facing server on port 50050. It is synchronized so that two starts cannot
	 * interleave stopping the old server with creating the new one. Route bodies are handled only
	 * when they are URL-encoded forms; other body types skip the form branch.
	 */
	private synchronized void conn() {
		if (httpServer != null) {
			httpServer.stop();
		}
		AsyncHttpServer server = new AsyncHttpServer();
		httpServer = server;
		// Only logs when the server reports an error or ends. Nothing restarts the server from
		// here.
		server.setErrorCallback(new CompletedCallback() {
			@Override
			public void onCompleted(Exception e) {
				LogAndToast.d(" http server  is  over ");
			}
		});
		// Passes the form and the deviceCode header to Login, which writes the response itself.
		server.post("/api/food/login.ashx", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				LogAndToast.i("deviceCode:" + request.getHeaders().get("deviceCode"));
				// If the header is absent this is null, and null is passed on to Login.
				String deviceCode = request.getHeaders().get("deviceCode");
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					LogAndToast.i("↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓");
					if (body.get() != null) {
						for (NameValuePair pair : body.get()) {
							LogAndToast.i(pair.getName() + " -  " + pair.getValue());
						}
					}
					LogAndToast.i("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
					Multimap multimap = body.get();
					try {
						new Login(context, multimap, response, deviceCode);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// The getdesks, getmenucatalog, getmenu and getorderdetail routes follow the login
		// pattern. Each one logs the form fields, then constructs one port class with the context,
		// form and response, and that class replies.
		server.post("/api/food/getdesks.ashx", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					if (body.get() != null) {
						LogAndToast.i("getdesks ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓");
						for (NameValuePair pair : body.get()) {
							LogAndToast.i(pair.getName() + " -  " + pair.getValue());
						}
						LogAndToast.i("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
					}
					Multimap multimap = body.get();
					try {
						new GetDesk(context, multimap, response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		server.post("/api/food/getmenucatalog.ashx", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					LogAndToast.i("getmenucatalog ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓");
					if (body.get() != null) {
						for (NameValuePair pair : body.get()) {
							LogAndToast.i(pair.getName() + " -  " + pair.getValue());
						}
					}
					LogAndToast.i("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
					Multimap multimap = body.get();
					try {
						new GetMenuCatalog(context, multimap, response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		server.post("/api/food/getmenu.ashx", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					LogAndToast.i("getmenu ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓");
					if (body.get() != null) {
						for (NameValuePair pair : body.get()) {
							LogAndToast.i(pair.getName() + " -  " + pair.getValue());
						}
					}
					LogAndToast.i("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
					Multimap multimap = body.get();
					try {
						new GetMenu(context, multimap, response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		server.post("/api/food/getorderdetail.ashx", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					LogAndToast.i("↓↓↓↓↓↓↓↓↓mmmmmm↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓");
					if (body.get() != null) {
						for (NameValuePair pair : body.get()) {
							LogAndToast.i(pair.getName() + " -  " + pair.getValue());
						}
					}
					LogAndToast.i("↑↑↑↑↑↑hhhmmm↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
					Multimap multimap = body.get();
					try {
						new GetOrderDetail(context, multimap, response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Creates a new order. The deviceCode and ReqTime headers are compared with the last
		// accepted pair, which is shared with the menuchange route, and a repeat is dropped
		// without any reply. For example, if device A sends ReqTime 1000 twice, the order is
		// processed once.
		server.post("/api/food/foodorder.ashx", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				String deviceCode = request.getHeaders().get("deviceCode");
				// ReqTime must be a numeric header. Long.parseLong throws when it is missing or
				// not a number.
				long optTag = Long.parseLong(request.getHeaders().get("ReqTime"));
				if (!(orderDevice != null && orderDevice.equals(deviceCode) && optTag == orderTag)) {
					// The pair is recorded before any validation. A retry with the same headers is
					// therefore dropped even when the first attempt was rejected.
					orderDevice = deviceCode;
					orderTag = optTag;
					// Pubkey selects the one-letter suffix of the order code: orderdishapp gives
					// B, padorderdishmanager gives C, and any other value keeps the default B. A
					// missing header makes equals throw.
					String pubkey = request.getHeaders().get("Pubkey");
					String dh = "B";
					if (pubkey.equals("orderdishapp")) {
						dh = "B";
					} else if (pubkey.equals("padorderdishmanager")) {
						dh = "C";
					}
					if (request.getBody() instanceof UrlEncodedFormBody) {
						UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
						LogAndToast.i("↓foodorder↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓222");
						if (body.get() != null) {
							for (NameValuePair pair : body.get()) {
								LogAndToast.i(pair.getName() + "=" + pair.getValue());
							}
						}
						LogAndToast.i("↑foodorder↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑222");
						Multimap multimap = body.get();
						foodorder(multimap, response, dh, deviceCode);
					}
				}
			}
		});
		// Adds dishes to or returns dishes from an existing order. It shares the duplicate check
		// with foodorder, so an order and a change sent with the same header pair drop the change.
		server.post("/api/food/menuchange.ashx", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				String deviceCode = request.getHeaders().get("deviceCode");
				long optTag = Long.parseLong(request.getHeaders().get("ReqTime"));
				if (!(orderDevice != null && orderDevice.equals(deviceCode) && optTag == orderTag)) {
					orderDevice = deviceCode;
					orderTag = optTag;
					if (request.getBody() instanceof UrlEncodedFormBody) {
						UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
						LogAndToast.i(" menuchange ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓");
						if (body.get() != null) {
							for (NameValuePair pair : body.get()) {
								LogAndToast.i(pair.getName() + " -  " + pair.getValue());
							}
						}
						LogAndToast.i(" menuchange ↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
						Multimap multimap = body.get();
						// Passing orderId 0 makes menuchange read orderId, orderCode and operation
						// from the form itself.
						menuchange(multimap, response, 0, deviceCode);
					}
				}
			}
		});
		server.post("/api/food/bookfinish.ashx", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					LogAndToast.i("↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓");
					if (body.get() != null) {
						for (NameValuePair pair : body.get()) {
							LogAndToast.i(pair.getName() + " -  " + pair.getValue());
						}
					}
					LogAndToast.i("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
					Multimap multimap = body.get();
					try {
						new BookCompletion(context, multimap, response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Only logs the fields of URL-encoded or multipart bodies; nothing is stored.
		server.post("/api/food/uploadFile.ashx", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					LogAndToast.i("↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓");
					if (body.get() != null) {
						for (NameValuePair pair : body.get()) {
							LogAndToast.i(pair.getName() + " -  " + pair.getValue());
						}
					}
					LogAndToast.i("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
				}
				if (request.getBody() instanceof MultipartFormDataBody) {
					MultipartFormDataBody body = (MultipartFormDataBody) request.getBody();
					LogAndToast.i("↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓3");
					if (body.get() != null) {
						for (NameValuePair pair : body.get()) {
							LogAndToast.i(pair.getName() + " -  " + pair.getValue());
						}
					}
					LogAndToast.i("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑3");
				}
			}
		});
		// The consume, getCustomer, urgesDish, mergerDesks, getManager and isElectronic routes use
		// the same log-then-delegate pattern as getdesks.
		server.post("/api/food/consume.ashx", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					LogAndToast.i("↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓");
					if (body.get() != null) {
						for (NameValuePair pair : body.get()) {
							LogAndToast.i(pair.getName() + " -  " + pair.getValue());
						}
					}
					LogAndToast.i("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
					Multimap multimap = body.get();
					try {
						new Consume(context, multimap, response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		server.post("/api/food/getCustomer.ashx", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					LogAndToast.i("getCustomer ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓");
					if (body.get() != null) {
						for (NameValuePair pair : body.get()) {
							LogAndToast.i(pair.getName() + " -  " + pair.getValue());
						}
					}
					LogAndToast.i("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
					Multimap multimap = body.get();
					try {
						new GetCustomer(context, multimap, response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// After ChangeTable handles the request, posts what 7 with the orderId form value to
		// handler. That triggers an upload and a print request of type 1.
		server.post("/api/food/ChangeTable.ashx", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					LogAndToast.i("ChangeTable ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓");
					if (body.get() != null) {
						for (NameValuePair pair : body.get()) {
							LogAndToast.i(pair.getName() + " -  " + pair.getValue());
						}
					}
					LogAndToast.i("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
					Multimap multimap = body.get();
					try {
						new ChangeTable(context, multimap, response);
						Message message = new Message();
						// orderId is passed as a string, and the handler parses it.
						String orderId = multimap.getString("orderId");
						message.obj = orderId;
						message.what = 7;
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		server.post("/api/food/urgesDish.ashx", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					LogAndToast.i("urgesDish ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓");
					if (body.get() != null) {
						for (NameValuePair pair : body.get()) {
							LogAndToast.i(pair.getName() + " -  " + pair.getValue());
						}
					}
					LogAndToast.i("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
					Multimap multimap = body.get();
					try {
						new UrgesDish(context, multimap, response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		server.post("/api/food/mergerDesks.ashx", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					LogAndToast.i("mergerDesks ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓" );
					if (body.get() != null) {
						for (NameValuePair pair : body.get()) {
							LogAndToast.i(pair.getName() + " -  " + pair.getValue());
						}
					}
					LogAndToast.i("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
					Multimap multimap = body.get();
					try {
						new MergerDesks(context, multimap, response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		server.post("/api/food/getManager.ashx", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					LogAndToast.i("getManager ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓");
					if (body.get() != null) {
						for (NameValuePair pair : body.get()) {
							LogAndToast.i(pair.getName() + " -  " + pair.getValue());
						}
					}
					LogAndToast.i("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
					Multimap multimap = body.get();
					try {
						new GetManager(context, multimap, response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		server.post("/api/food/isElectronic.ashx", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					LogAndToast.i("isElectronic ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓");
					if (body.get() != null) {
						for (NameValuePair pair : body.get()) {
							LogAndToast.i(pair.getName() + " -  " + pair.getValue());
						}
					}
					LogAndToast.i("↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
					Multimap multimap = body.get();
					try {
						new IsElectronic(context, multimap, response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Starts listening once every route of this server has been registered.
		server.listen(50050);
	}

	/**
	 * Builds the base of a new order code from the shop id and the current time. The id comes from
	 * shared preferences. When that id is zero or less, the shop record in the database is tried
	 * instead, and any exception or missing record gives 0. The decimal id and
	 * System.currentTimeMillis are joined and passed to StringUtils.tentoThirtysix; for shop 12 at
	 * time 5000 the input is 125000. foodorder appends the B or C suffix.
	 */
	private String getOrderCode() {
		int shopId = new MyShared(context).getShopID();
		if (shopId <= 0) {

			ShopInfo shopInfo = null;
			try {
				shopInfo = helper.getShopInfo();
			} catch (Exception e) {
			}
			if (shopInfo == null) {
				shopId = 0;
			} else {
				shopId = shopInfo.getShopId();
			}
		}
		LogAndToast.i("ten to 36:: " + shopId);
		String orderCode = StringUtils.tentoThirtysix("" + shopId + System.currentTimeMillis());
		return orderCode;
	}

	/**
	 * Validates, prices and saves a new order, then replies with JSON holding code, result and
	 * msg. Code -1 means the single desk already has an order and isMerger is not 1. Code -2 means
	 * a dish is off sale. Code 0 means a price mismatch, 1 means success, and -3 means some dish
	 * exceeds its stock, which replaces 0. Only the code 1 path saves the order and posts a print
	 * message. A JSONException ends the response without a body.
	 */
	private void foodorder(Multimap multimap, AsyncHttpServerResponse response, String dh, String deviceCode) {
		// These form fields must be present and numeric, or parseInt throws before anything is
		// written.
		int isMerger = Integer.parseInt(multimap.getString("isMerger"));
		int mid = Integer.parseInt(multimap.getString("mid"));
		int pCount = Integer.parseInt(multimap.getString("pCount"));
		String remark = multimap.getString("remark");
		String mName = multimap.getString("mName");
		String tel = multimap.getString("tel");
		try {
			OrderingInfo info = new OrderingInfo();
			String orderCode = getOrderCode() + dh;
			LogAndToast.d("orderCode*****   " + orderCode);
			info.setOrderCode(orderCode);
			// The client's timestamp, not the server clock, sets the order time and both date
			// strings.
			long timeMillis = Long.parseLong(multimap.getString("timestamp"));
			info.setTimeMillis(timeMillis);
			info.setData(OtherUtil.getYMD(timeMillis));
			info.setDate(OtherUtil.getYMDHM(timeMillis));
			info.setType(2);
			info.setRemark(remark);
			String did = multimap.getString("deskId");
			// A comma list of desks marks the order with desk id -111 and keeps the full list in
			// deskIds, and no occupancy check is made in that case. A single desk is checked with
			// queryDesk. An existing order id greater than 0 rejects the request with code -1 and
			// that id, unless isMerger is 1.
			if (did.split(",").length > 1) {
				info.setDeskId(-111);
				info.setDeskIds(did);
			} else {
				info.setDeskId(Integer.parseInt(did));
				info.setDeskIds(did);
				int orderid = helper.queryDesk(Integer.parseInt(did));
				LogAndToast.i("32312312312312::::" + orderid);
				if (orderid > 0) {
					if (isMerger != 1) {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("code", -1);
						jsonObject.put("orderId", orderid);
						jsonObject.put("msg", "请选择拼桌或是加菜");
						response.send(jsonObject);
						return;
					}
				}
			}
			MyShared myShared = new MyShared(context);
			info.setData1(multimap.getString("realName"));
			// The manager field becomes both the order's manager id and the staff member recorded
			// below.
			info.setManagerId(Integer.parseInt(multimap.getString("manager")));
			OrderStaff staff = new OrderStaff();
			staff.setMemberId(info.getManagerId());
			staff.setOrderCode(orderCode);
			staff.setTimeMillis(System.currentTimeMillis());
			staff.setOperate(0);
			// The staff record (operate 0) is saved before the dishes are checked, so it is
			// written even when the order is later refused.
			helper.saveOrderStaff(staff);
			// A member is linked only when mid is positive. With mid 0, no member record is
			// written.
			if (mid > 0) {
				OrderMember orderMember = new OrderMember();
				orderMember.setOrderCode(orderCode);
				orderMember.setMid(mid);
				orderMember.setData3(mName);
				orderMember.setPhone(tel);
				orderMember.setTimeMillis(timeMillis);
				helper.saveOrderMember(orderMember);
			}
			// Total claimed by the client. It must equal the computed total exactly, or msg is set
			// and the order is not saved.
			double fromPrice = Double.parseDouble(multimap.getString("price"));
			String dishs = multimap.getString("menu");
			JSONArray array = new JSONArray(dishs);
			List<OrderDish> dishList = new ArrayList<OrderDish>();

			String msg = null;
			double discountPrice = 0;
			double orderPrice = 0;
			JSONArray reckonArray = new JSONArray();
			// Each menu entry becomes one OrderDish. Its data1 tag is the entry index plus the
			// entry's timeMillis, so index 2 with timeMillis 1000 gives 1002. Combo choices reuse
			// that value as their dishTag to link back to the line.
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				OrderDish orderDish = new OrderDish();
				int dishId = Integer.parseInt(object.getString("dishId"));
				DishInfo dishInfo = helper.getDishById(dishId);
				orderDish.setDishStat(0);
				orderDish.setOrderCode(orderCode);
				long tm = Long.parseLong(object.getString("timeMillis"));
				orderDish.setData1("" + (i + tm));
				orderDish.setDishId(dishId);
				orderDish.setIsDiscount(dishInfo.getIsDiscount());
				// optString gives an empty string for a missing key. Carriage returns and spaces
				// are then stripped, so a taste of 'a b' is stored as 'ab'.
				String tastes = object.optString("tastes");
				if (StringUtils.isEmpty(tastes)) {
					tastes = "";
				}
				tastes = tastes.replace("\r", "");
				tastes = tastes.replace(" ", "");
				orderDish.setTastes(tastes);
				// Commas are treated as decimal points, so a dish_number of 1,5 counts as 1.5.
				double count = Double.parseDouble(object.getString("dish_number").replace(",", "."));
				// A dish with state -1 stops the request with code -2 and the dish id in result,
				// before anything is saved.
				if (dishInfo.getState() == -1) {
					msg = dishInfo.getName() + "  已下架";
					JSONObject result = new JSONObject();
					result.put("dishId", dishInfo.getDishId());
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("code", -2);
					jsonObject.put("result", result);
					jsonObject.put("msg", dishInfo.getName() + " 已经停售");
					response.send(jsonObject);
					return;
				} else if (dishInfo.getAmount() != -1 && dishInfo.getUnitCode() != 2) {
					if (!myShared.isForcibleReckon()) {
						int nums = Integer.parseInt(object.getString("dish_number"));
						if (nums > dishInfo.getAmount()) {
							msg = dishInfo.getName() + "  数量不足";
							JSONObject result = new JSONObject();
							result.put("dishId", dishInfo.getDishId());
							result.put("name", dishInfo.getName());
							result.put("num", dishInfo.getAmount());
							reckonArray.put(result);
						}
					}
				}
				String unitName = dishInfo.getUnitCodename();
				// Whole counts drop the decimal part. A count of 2.0 with unit U gives 2U, while
				// 1.5 gives 1.5U.
				if ((int) count == count) {
					orderDish.setFoodUnits((int) count + unitName);
				} else {
					orderDish.setFoodUnits(count + unitName);
				}
				orderDish.setNums(object.getString("dish_number"));
				double price = 0;
				// The base price applies when either the start date or the stop date is 0.
				// Otherwise TimeUtil.isInTime chooses between the timed price and the base price.
				if ((dishInfo.getStartDate() == 0) || (dishInfo.getStopDate() == 0)) {
					price = Double.parseDouble(dishInfo.getPrice());
				} else {
					if (TimeUtil.isInTime(dishInfo.getStartDate(), dishInfo.getStopDate(), dishInfo.getStartTime(),
							dishInfo.getStopTime())) {
						price = Double.parseDouble(dishInfo.getTimePrice());
					} else {
						price = Double.parseDouble(dishInfo.getPrice());
					}
				}
				orderDish.setTimePrice(price);
				orderDish.setData6("" + price);
				// Uses the type of the first dish-type link. get(0) throws when the dish has no
				// type.
				int typeId = helper.getDishAndType(dishInfo.getDishId()).get(0).getTypeId();
				orderDish.setData7(typeId);
				// data3 stores the manager id and the device code, joined by a comma.
				orderDish.setData3(multimap.getString("manager") + "," + deviceCode);

				int dishType = dishInfo.getData7();
				// Dishes whose data7 is 1 carry combo groups. The comboGroups key must exist,
				// because getString throws otherwise, but an empty value yields an empty choice
				// list. Each group adds one choice record for every entry in its groupDishes, all
				// tagged with this line's dishTag and the parent dish id.
				if (dishType == 1) {
					String comboStr = object.getString("comboGroups");
					LogAndToast.i("combostr " + comboStr);

					List<SetMealGroupDishCoosed> dishChooseds = new ArrayList<>();

					if (!StringUtils.isEmpty(comboStr)) {
						JSONArray comboGroups = new JSONArray(comboStr);
						int groupLen = comboGroups.length();

						LogAndToast.i(" combo len " + groupLen);
						if (comboGroups != null && groupLen > 0) {
							for (int k = 0; k < groupLen; k++) {
								JSONObject comboGroupItem = comboGroups.getJSONObject(k);
								long groupId = Long.parseLong(comboGroupItem.getString("groupId"));
								String groupDishesStr = comboGroupItem.getString("groupDishes");
								LogAndToast.i(" groupDishes  " + groupDishesStr);
								JSONArray groupDishes = new JSONArray(groupDishesStr);
								if (groupDishes != null && groupDishes.length() > 0) {
									int len = groupDishes.length();
									for (int j = 0; j < len; j++) {
										JSONObject groupDishItem = null;
										groupDishItem = groupDishes.getJSONObject(j);

										SetMealGroupDishCoosed dishCoosed = new SetMealGroupDishCoosed();
										dishCoosed.setOrderCode(orderCode);
										dishCoosed.setGroupId(groupId);
										dishCoosed.setDishId(dishId);
										dishCoosed.setDishTag(i + tm);
										dishCoosed.setSubDishId(groupDishItem.getLong("groupDishId"));
										dishCoosed.setDishName(groupDishItem.getString("groupDishName"));
										dishCoosed.setDishNum(groupDishItem.getInt("groupDishNum"));
										dishCoosed.setUnitName(groupDishItem.getString("groupDishUnitName"));
										String itemtastes = groupDishItem.optString("groupDishTastes");
										dishCoosed.setDishTaste(itemtastes);

										dishChooseds.add(dishCoosed);
										LogAndToast.i(groupDishItem.getString("groupDishName"));
									}
								}
							}
						}
					}
					orderDish.setCoosed(dishChooseds);
				}

				// The line subtotal is count times price through Arith, and it is added to the
				// order total. Lines whose isDiscount has bit 1 set also add to discountPrice. For
				// example, 2 at 10.5 plus 1 at 8, with only the first discountable, give a total
				// of 29 and a discount total of 21.
				double xiaoji = Arith.cheng(count, price);
				orderPrice = Arith.jia(orderPrice, xiaoji);
				if ((dishInfo.getIsDiscount() & 1) == 1) {
					discountPrice = Arith.jia(discountPrice, xiaoji);
				}
				LogAndToast.i("errStr=" + msg);
				// msg is never cleared. Once a shortage sets it, this line and every later line
				// are left out of dishList, but the totals keep accumulating.
				if (msg == null) {
					dishList.add(orderDish);

				}
			}

			// This is an exact double comparison. Any difference sets msg, which gives code 0
			// unless a shortage makes it -3.
			if (fromPrice == orderPrice) {
				info.setPrice(orderPrice);
			} else {
				msg = "价格与服务器价格不符,请更新菜品";
			}
			info.setDiscountPrice(discountPrice);
			LogAndToast.i(" msg 222" + msg);
			try {
				// Pauses the calling thread for 500 ms before the outcome is decided. An interrupt
				// is only logged.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int code;
			if (msg != null) {
				code = 0;
			} else {
				code = 1;
				msg = "下单成功";
				// On success, saves the order first, then one desk link for each comma-separated
				// desk id, then each dish line in input order.
				helper.saveOrders(info);
				String strDeskId[] = multimap.getString("deskId").split(",");

				for (int j = 0; j < strDeskId.length; j++) {
					helper.saveOrderDesk(Integer.parseInt(strDeskId[j]), orderCode, null);
				}
				LogAndToast.i("dishList.size " + dishList.size());
				for (int i = 0; i < dishList.size(); i++) {
					helper.saveOrderDish(dishList.get(i));
				}
				// Rereads the saved lines to get their database ids. It then starts a running
				// timer (state 1, total 0) for each line whose dish uses the time unit code.
				List<OrderDish> list = helper.getOrderDish(orderCode);
				for (int i = 0; i < list.size(); i++) {
					int dishId = list.get(i).getDishId();
					if (helper.getDishById(dishId).getUnitCode() == AppContext.TIME_UNIT_CODE) {
						DishTimer dishTimer = new DishTimer();
						dishTimer.setOrderCode(orderCode);
						dishTimer.setOrderDishId(list.get(i).getId());
						dishTimer.setState(1);
						dishTimer.setStart(System.currentTimeMillis());
						dishTimer.setNowTime(System.currentTimeMillis());
						dishTimer.setTotal(0);
						helper.addDishTime(dishTimer);
					}
				}
			}
			// A non-empty reckonArray means msg was set, so nothing was saved; -3 then replaces 0.
			// result is reckonArray as a JSON string, which is an empty array when no dish is
			// short.
			if (reckonArray.length() > 0) {
				code = -3;
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("code", code);
			jsonObject.put("result", reckonArray.toString());
			jsonObject.put("msg", msg);
			response.send(jsonObject);
			// A successful order is printed only after the reply. It goes through handler with
			// print mode 12 and, when this device has a printer, that printer's id.
			if (code == 1) {
				Bundle bundle = new Bundle();
				bundle.putInt("print", 12);
				bundle.putString("orderCode", orderCode);
				KitPrintInfo printer = helper.getPrinterByDeviceCode(deviceCode);
				if (printer != null) {
					bundle.putInt("printer_id", printer.getPid());
				}
				android.os.Message msg2 = new android.os.Message();
				msg2.setData(bundle);
				handler.sendMessage(msg2);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			response.end();
		}
	}

	/**
	 * Last accepted deviceCode and ReqTime. Both fields are shared by the foodorder and menuchange
	 * routes and, being static, by every instance of this class.
	 */
	private static String orderDevice;
	private static long orderTag;

	/**
	 * Adds dishes to or returns dishes from an existing order, and replies with code, result and
	 * msg as foodorder does. Orders in state 3, -2 or -3 are refused with code 0. Operation -1
	 * returns dishes and prints in mode 41; any other operation adds dishes and prints in mode 4.
	 * The method is synchronized, so changes on one service instance run one at a time.
	 */
	private synchronized void menuchange(Multimap multimap, AsyncHttpServerResponse response, int orderId,
			String deviceCode) {
		try {
			boolean isEngine = false;
			// This local DatabaseHelper shadows the field and serves every read and write in this
			// method.
			DatabaseHelper helper = new DatabaseHelper(context);
			String realName = multimap.getString("realName");
			int manager = Integer.parseInt(multimap.getString("manager"));
			int operate = 1;
			String orderCode = "";
			// The route always passes 0, which switches to reading orderId, an optional orderCode
			// and operation from the form. It also sets isEngine, so entries take their quantity
			// from nums rather than dish_number.
			if (orderId == 0) {
				isEngine = true;
				orderId = Integer.parseInt(multimap.getString("orderId"));
				// A missing orderCode is logged and left empty, so the order is looked up by id
				// below.
				try {
					orderCode = multimap.getString("orderCode");
				} catch (Exception e) {
					LogAndToast.i(e.getLocalizedMessage());
				}
				operate = Integer.parseInt(multimap.getString("operation"));
			}
			JSONArray array = new JSONArray(multimap.getString("menu"));
			OrderingInfo orderingInfo;

			// With an empty code, the order is loaded by id and its code is taken from it; get(0)
			// throws when no order has that id. Otherwise the order is loaded by code.
			if (OtherUtil.isNullOrEmpty(orderCode)) {
				orderingInfo = helper.getOrderById(orderId).get(0);
				orderCode = orderingInfo.getOrderCode();

			} else {
				orderingInfo = helper.getOrderByCode(orderCode);
			}

			int state = orderingInfo.getState();
			String msg = null;

			if (state == 3 || state == -2 || state == -3) {
				msg = "该订单已结账或取消，无法操作";
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("code", 0);
				jsonObject.put("result", "");
				jsonObject.put("msg", msg);
				response.send(jsonObject);
			} else {
				double discountPrice = 0;
				double orderPrice = 0;
				JSONArray reckonArray = new JSONArray();
				int print;
				// Return branch: records a staff entry with operate 7, then finds each saved line
				// by its id and reduces it.
				if (operate == -1) {
					print = 41;
					OrderStaff staff = new OrderStaff();
					staff.setMemberId(manager);
					staff.setOrderCode(orderCode);
					staff.setTimeMillis(System.currentTimeMillis());
					staff.setOperate(7);
					helper.saveOrderStaff(staff);
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						int id = obj.getInt("id");
						int dishId = obj.getInt("dishId");
						int codeUnit = helper.getDishById(dishId).getUnitCode();
						String cnt;
						if (isEngine) {
							cnt = obj.getString("nums");
						} else {
							cnt = obj.getString("dish_number");
						}
						String tastes = obj.getString("reason");
						OrderDish orderDish = helper.getOrderDishById(id);
						// For unit code 2, the whole stored quantity is returned, whatever count
						// was sent.
						if (codeUnit == 2) {
							cnt = orderDish.getNums().replace(",", ".");
						}
						int disCount = orderDish.getIsDiscount();
						// The returned amount is priced at the line's stored timePrice and
						// collected so the order totals can be reduced afterwards.
						double xiaoji = Arith.cheng(Double.parseDouble(cnt.replace(",", ".")),
								orderDish.getTimePrice());
						if ((disCount & 1) == 1) {
							discountPrice = Arith.jia(discountPrice, xiaoji);
						}
						orderPrice = Arith.jia(orderPrice, xiaoji);

						double lNums = Double.parseDouble(orderDish.getNums().replace(",", "."));
						// A line already fully returned (negative dishStat) aborts with code 0.
						// Lines handled earlier in the same request have already been saved by
						// then, while the order totals have not been changed.
						if (orderDish.getDishStat() < 0) {
							msg = "菜已退完";
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("code", 0);
							jsonObject.put("result", "");
							jsonObject.put("msg", msg);
							response.send(jsonObject);
							return;
						}

						// Remaining quantity after the return: 3 minus 1 leaves 2, so nums becomes
						// 2, and foodUnits keeps only the last character of the old text, so 3x
						// becomes 2x. Exactly 0 marks the line returned, with addOrChange -1. A
						// result below 0 sets nums to 0 and dishStat to -1 but leaves addOrChange
						// unchanged.
						lNums = Arith.jian(lNums, Double.parseDouble(cnt.replace(",", ".")));

						String str = (int) lNums == lNums ? (int) lNums + "" : lNums + "";
						if (lNums == 0) {
							orderDish.setNums("0");
							orderDish.setDishStat(-1);
							orderDish.setAddOrChange(-1);
						} else if (lNums > 0) {
							orderDish.setNums(str);
							orderDish
									.setFoodUnits(str + orderDish.getFoodUnits().substring(
											orderDish.getFoodUnits().length() - 1));
						} else {
							orderDish.setNums("0");
							orderDish.setDishStat(-1);
						}

						orderDish.setData3(manager + "," + deviceCode);
						orderDish.setData8(1);
						// data2 holds the returned count plus that same last unit character.
						// strTui holds the reason as two spaces, an asterisk, the reason and CRLF,
						// or is empty when no reason was given.
						orderDish.setData2(
								cnt + orderDish.getFoodUnits().substring(orderDish.getFoodUnits().length() - 1));
						orderDish.setStrTui(tastes.equals("") ? "" : "  *" + tastes + "\r\n");
						orderDish.setJiacai(1);
						orderDish.setUploadState(0);
						
						helper.upOrderDish(orderDish, orderCode);
					}
					// Order totals are reduced by the returned amounts, data8 is set to 7 and
					// uploadState to 0, and then the order is saved.
					orderingInfo.setPrice(Arith.jian(orderingInfo.getPrice(), orderPrice));
					orderingInfo.setDiscountPrice(Arith.jian(orderingInfo.getDiscountPrice(), discountPrice));
					orderingInfo.setData8(7);
					orderingInfo.setUploadState(0);
					helper.updataOrder(orderingInfo);
				} else {
					// Add branch: records a staff entry with operate 6. It validates and prices
					// each entry in a first pass, and it saves lines in a second pass only when no
					// entry set msg.
					print = 4;
					OrderStaff staff = new OrderStaff();
					staff.setMemberId(manager);
					staff.setOrderCode(orderCode);
					staff.setTimeMillis(System.currentTimeMillis());
					staff.setOperate(6);
					helper.saveOrderStaff(staff);
					long tms = System.currentTimeMillis();
					MyShared myShared = new MyShared(context);
					List<OrderDish> addDishes = new ArrayList<>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						OrderDish orderDish = new OrderDish();
						int dishId = Integer.parseInt(object.getString("dishId"));
						DishInfo dishInfo = helper.getDishById(dishId);
						orderDish.setData3(manager + "," + deviceCode);
						orderDish.setDishStat(0);
						orderDish.setOrderCode(orderingInfo.getOrderCode());
						orderDish.setData1((i + tms) + "");
						orderDish.setDishId(dishId);
						orderDish.setIsDiscount(dishInfo.getIsDiscount());
						// dishStat is set to 0 above and then to 1 here, so added lines are saved
						// with 1.
						orderDish.setTastes(object.optString("tastes"));
						orderDish.setDishStat(1);
						orderDish.setJiacai(1);
						int typeId = helper.getDishAndType(dishInfo.getDishId()).get(0).getTypeId();
						orderDish.setData7(typeId);
						String cnt;
						if (isEngine) {
							cnt = object.getString("nums");
						} else {
							cnt = object.getString("dish_number");
						}
						double count = Double.parseDouble(cnt.replace(",", "."));
						String unitName = dishInfo.getUnitCodename();
						if (dishInfo.getState() == -1) {
							msg = dishInfo.getName() + "已下架";
							JSONObject result = new JSONObject();
							result.put("dishId", dishInfo.getDishId());
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("code", -2);
							jsonObject.put("result", result);
							jsonObject.put("msg", dishInfo.getName() + " 已经停售");
							response.send(jsonObject);
							return;
						} else if (dishInfo.getAmount() != -1 && dishInfo.getUnitCode() != 2) {
							if (!myShared.isForcibleReckon()) {
								if (count > dishInfo.getAmount()) {
									msg = dishInfo.getName() + "数量不足";
									JSONObject result = new JSONObject();
									result.put("dishId", dishInfo.getDishId());
									result.put("name", dishInfo.getName());
									result.put("num", dishInfo.getAmount());
									reckonArray.put(result);
								}
							}
						}
						if ((int) count == count) {
							orderDish.setFoodUnits((int) count + unitName);
						} else {
							orderDish.setFoodUnits(count + unitName);
						}

						orderDish.setNums(cnt);
						double price = 0;
						if ((dishInfo.getStartDate() == 0) || (dishInfo.getStopDate() == 0)) {
							price = Double.parseDouble(dishInfo.getPrice());
						} else {
							if (TimeUtil.isInTime(dishInfo.getStartDate(), dishInfo.getStopDate(),
									dishInfo.getStartTime(), dishInfo.getStopTime())) {
								price = Double.parseDouble(dishInfo.getTimePrice());
							} else {
								price = Double.parseDouble(dishInfo.getPrice());
							}
						}
						orderDish.setTimePrice(price);
						orderDish.setData6("" + price);
						int dishType = dishInfo.getData7();
						if (dishType == 1) {
							String comboStr = object.getString("comboGroups");
							List<SetMealGroupDishCoosed> dishChooseds = new ArrayList<>();

							if (!StringUtils.isEmpty(comboStr)) {
								JSONArray comboGroups = new JSONArray(comboStr);
								int groupLen = comboGroups.length();

								if (comboGroups != null && groupLen > 0) {
									for (int k = 0; k < groupLen; k++) {
										JSONObject comboGroupItem = comboGroups.getJSONObject(k);
										long groupId = Long.parseLong(comboGroupItem.getString("groupId"));
										String groupDishesStr = comboGroupItem.getString("groupDishes");
										JSONArray groupDishes = new JSONArray(groupDishesStr);
										if (groupDishes != null && groupDishes.length() > 0) {
											int len = groupDishes.length();
											for (int j = 0; j < len; j++) {
												JSONObject groupDishItem = null;
												groupDishItem = groupDishes.getJSONObject(j);

												SetMealGroupDishCoosed dishCoosed = new SetMealGroupDishCoosed();
												dishCoosed.setOrderCode(orderCode);
												dishCoosed.setGroupId(groupId);
												dishCoosed.setDishId(dishId);
												dishCoosed.setDishTag(i + tms);
												dishCoosed.setSubDishId(groupDishItem.getLong("groupDishId"));
												dishCoosed.setDishName(groupDishItem.getString("groupDishName"));
												dishCoosed.setDishNum(groupDishItem.getInt("groupDishNum"));
												dishCoosed.setUnitName(groupDishItem.getString("groupDishUnitName"));
												String itemtastes = groupDishItem.optString("groupDishTastes");
												dishCoosed.setDishTaste(itemtastes);

												dishChooseds.add(dishCoosed);
											}
										}
									}
								}
							}
							orderDish.setCoosed(dishChooseds);
						}
						double xiaoji = Arith.cheng(count, price);
						orderPrice = Arith.jia(orderPrice, xiaoji);
						if ((dishInfo.getIsDiscount() & 1) == 1) {
							discountPrice = Arith.jia(discountPrice, xiaoji);
						}
						// Adding any time-unit dish resets the order's timeMillis to now.
						if (dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE) {
							orderingInfo.setTimeMillis(System.currentTimeMillis());
						}
						if (msg == null)
							addDishes.add(orderDish);
						LogAndToast.i("errStr  " + msg);
					}
					// Second pass: when the tracked amount is 0 or more, stock is reduced by the
					// line's nums, so 10 minus 2.5 leaves 7.5. A negative amount is left alone.
					// The line is then saved.
					if (msg == null) {
						for (OrderDish orderDish : addDishes) {
							DishInfo dishInfo = helper.getDishById(orderDish.getDishId());
							if (msg == null) {
								float reckonNum = dishInfo.getAmount();
								if (reckonNum >= 0) {
									dishInfo.setAmount(reckonNum - Float.parseFloat(orderDish.getNums().replace(",", ".")));
									helper.updateDish(dishInfo);
								}
								helper.saveOrderDish(orderDish);
							}
							// A time-unit line gets a timer linked to the saved row with this dish
							// id and the highest id, which is the newest row for that dish in the
							// order.
							if (dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE) {
								DishTimer dishTimer = new DishTimer();
								dishTimer.setOrderCode(orderCode);
								OrderDish savedLine = null;
								for (OrderDish saved : helper.getOrderDish(orderCode)) {
									if (saved.getDishId() == orderDish.getDishId()
											&& (savedLine == null || saved.getId() > savedLine.getId())) {
										savedLine = saved;
									}
								}
								if (savedLine != null) {
									dishTimer.setOrderDishId(savedLine.getId());
								}
								dishTimer.setState(1);
								dishTimer.setStart(System.currentTimeMillis());
								dishTimer.setNowTime(System.currentTimeMillis());
								dishTimer.setTotal(0);
								helper.addDishTime(dishTimer);
							}
						}
					// Runs only when no entry set msg. The order is reopened (state 0), its date
					// is reset to today and its manager fields are taken from the form. Its totals
					// are raised by the added amounts, data8 is set to 6 and uploadState to 0.
					orderingInfo.setState(0);
					orderingInfo.setData1(multimap.getString("realName"));
					orderingInfo.setData(OtherUtil.getYMD());
					orderingInfo.setData3(multimap.getString("manager"));
					orderingInfo.setPrice(Arith.jia(orderingInfo.getPrice(), orderPrice));
					orderingInfo.setDiscountPrice(Arith.jia(orderingInfo.getDiscountPrice(), discountPrice));
					orderingInfo.setUploadState(0);
					orderingInfo.setData8(6);
					orderingInfo.setManagerId(Integer.parseInt(multimap.getString("manager")));
					helper.updataOrder(orderingInfo);
					}
				}
				// Code 1 requires msg to be still null. A shortage sets both msg and reckonArray,
				// which gives -3 with no lines saved.
				int code = 1;
				if (msg != null) {
					code = 0;
				} else {
					msg = "下单成功";
				}
				if (reckonArray.length() > 0) {
					code = -3;
				}
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("code", code);
				jsonObject.put("result", reckonArray.toString());
				jsonObject.put("msg", msg);
				response.send(jsonObject);
				// A successful change is printed after the reply. It goes through handler with
				// mode 41 or 4 and the device's printer id when one is found.
				if (code == 1) {
					Bundle bundle = new Bundle();
					bundle.putInt("print", print);
					bundle.putString("orderCode", orderingInfo.getOrderCode());
					KitPrintInfo printer = helper.getPrinterByDeviceCode(deviceCode);
					LogAndToast.i(" printer " + printer);
					if (printer != null) {
						bundle.putInt("printer_id", printer.getPid());
					}
					android.os.Message msg2 = new android.os.Message();
					msg2.setData(bundle);
					handler.sendMessage(msg2);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			response.end();
		}
	}


	/**
	 * Builds the second server on port 50051, whose routes read and write stored records, mostly
	 * keyed by the orderCode form field. Entities are sent back as JSON strings produced by
	 * JsonUtil. Unlike conn, this method sets no error callback and is not synchronized.
	 */
	private void conn2() {
		if (httpServer2 != null) {
			httpServer2.stop();
		}
		AsyncHttpServer server = new AsyncHttpServer();
		httpServer2 = server;
		server.post("/getOrderByCode", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					LogAndToast.i("getOrderByCode:" + "↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓");
					if (body.get() != null) {
						for (NameValuePair pair : body.get()) {
							LogAndToast.i(pair.getName() + " -  " + pair.getValue());
						}
					}
					LogAndToast.i("↑↑↑↑↑↑hhhmmm↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑");
					Multimap multimap = body.get();
					// Replies with the stored order selected by orderCode, serialized as JSON.
					response.send(
							JsonUtil.getJsonStringByEntity(helper.getOrderByCode(multimap.getString("orderCode"))));
				}
			}
		});
		server.post("/getOrderDish", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				OrderUtil orderUtil = new OrderUtil(context);
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					String orderCode = body.get().getString("orderCode");
					// calculateDis3 fills the static OrderUtil.STATE_DISHS list, and the reply
					// sends that list. The call must therefore come first, because the reply reads
					// only that shared list.
					orderUtil.calculateDis3(orderCode, false);
					response.send(JsonUtil.getJsonStringByList(OrderUtil.STATE_DISHS));
				}
			}
		});
		server.post("/saveOrderMember", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					Multimap multimap = body.get();
					try {
						OrderMember orderMember = JsonUtil
								.getEntityByJsonString(multimap.getString("json"), OrderMember.class);
						// type 0 deletes the member record, and any other number saves it. A value
						// that parses to null gets no reply.
						int type = Integer.parseInt(multimap.getString("type"));
						if (orderMember != null) {
							if (type == 0) {
								helper.deleteOrderMember(orderMember);
								LogAndToast.i(" delete ordermember  by  server  ");
							} else {
								helper.saveOrderMember(orderMember);
							}
							response.send("保存会员完成");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		});
		server.post("/getOrderMember", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					Multimap multimap = body.get();
					response.send(JsonUtil.getJsonStringByEntity(helper.getOrderMember(multimap.getString("orderCode"))));
				}
			}
		});
		server.post("/getCKInfo", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					Multimap multimap = body.get();
					response.send(JsonUtil.getJsonStringByEntity(helper.getCKInfo(multimap.getString("orderCode"))));
				}
			}
		});
		server.post("/getAdvInfo", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					Multimap multimap = body.get();
					response.send(JsonUtil.getJsonStringByEntity(helper.getAdvInfo(multimap.getString("orderCode"))));
				}
			}
		});
		// Looks up a customer by the Tel form field and sends it as JSON.
		server.post("/getCustomerByTel", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					Multimap multimap = body.get();
					response.send(
							JsonUtil.getJsonStringByEntity(dbHelper.getCustomerByTel(multimap.getString("Tel"))));
				}
			}
		});
		// Saves the posted order and replies with code 1 only if no exception occurred, otherwise
		// with code 0. The desk display is refreshed after the reply in both cases.
		server.post("/updataOrder", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					Multimap multimap = body.get();
					JSONObject object = new JSONObject();
					int code = 0;
					try {
						OrderingInfo orderingInfo = JsonUtil
								.getEntityByJsonString(multimap.getString("order"), OrderingInfo.class);
						helper.updataOrder(orderingInfo);
						// For desk id -113, num is read as a comma list of other order codes. Each
						// of those orders is set to state 11 and data8 3, receives this order's
						// data7, a fixed remark and AppContext.MANAGER_ID, and is then saved.
						if (orderingInfo.getDeskId() == -113) {
							String dids[] = orderingInfo.getNum().split(",");
							for (int i = 0; i < dids.length; i++) {
								String did = dids[i];
								OrderingInfo oi = helper.getOrderByCode(did);
								oi.setState(11);
								oi.setData7(orderingInfo.getData7());
								oi.setRemark("合并结账");
								oi.setManagerId(AppContext.MANAGER_ID);
								oi.setData8(3);
								helper.updataOrder(oi);
							}
						}
						code = 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						object.put("code", code);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					response.send(object);
					OtherUtil.f5Desk(context);
				}
			}
		});
		// Replies with code 1 only when the checkout info parses and saves without an exception.
		server.post("/saveCKInfo", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					Multimap multimap = body.get();
					JSONObject object = new JSONObject();
					int code = 0;
					try {
						CheckOutInfo checkOutInfo = JsonUtil
								.getEntityByJsonString(multimap.getString("info"), CheckOutInfo.class);
						helper.saveCKInfo(checkOutInfo);
						code = 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						object.put("code", code);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					response.send(object);
				}
				// sendToUp runs for every request to this route, including one whose body is not
				// URL-encoded.
				OtherUtil.sendToUp(context);
			}
		});
		// Replies with a JSON array of four serialized strings in a fixed order: order, member,
		// checkout info and advance info, all for one orderCode.
		server.post("/getAllCK", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				OrderUtil orderUtil = new OrderUtil(context);
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					Multimap multimap = body.get();
					JSONArray array = new JSONArray();
					array.put(
							JsonUtil.getJsonStringByEntity(helper.getOrderByCode(multimap.getString("orderCode"))));
					array.put(
							JsonUtil.getJsonStringByEntity(helper.getOrderMember(multimap.getString("orderCode"))));
					array.put(JsonUtil.getJsonStringByEntity(helper.getCKInfo(multimap.getString("orderCode"))));
					array.put(JsonUtil.getJsonStringByEntity(helper.getAdvInfo(multimap.getString("orderCode"))));
					response.send(array + "");
				}
			}
		});
		server.post("/getOrderTimer", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					Multimap multimap = body.get();
					// Sends the order time computed by OrderUtil as text.
					response.send(
							"" + new OrderUtil(context).getOrderTime(multimap.getString("orderCode")));

				}
			}
		});
		// Moves an order from the old desk to the new desk through LanHelper, replies with a fixed
		// text and then refreshes the desk display.
		server.post("/moveDesk", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					Multimap multimap = body.get();
					String oldDesk = multimap.getString("oldDesk");
					String newDesk = multimap.getString("newDesk");
					String oc = multimap.getString("orderCode");
					int managerId = Integer.parseInt(multimap.getString("managerId"));
					String oldName = multimap.getString("oldName");
					String newName = multimap.getString("newName");
					LogAndToast.i(oldDesk + " -==- " + newDesk);
					lanHelper.moveDesk(oldDesk, newDesk, oc, oldName, newName, managerId);
					response.send("转台成功");
					OtherUtil.f5Desk(context);
				}
			}
		});
		server.post("/getKidsByOc", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					Multimap multimap = body.get();
					OrderUtil orderUtil = new OrderUtil(context);
					// Sends the list of ids that getKids returns for the order, as JSON.
					List<Integer> kitId = orderUtil.getKids(multimap.getString("orderCode"));
					response.send(JsonUtil.getJsonStringByList(kitId));
				}
			}
		});
		server.post("/mergerDesk", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					try {
						List<String> ocList = JsonUtil.getListString(body.get().getString("ocList"));
						List<DesksInfo> chooseList = JsonUtil.getListByJsonString(body.get().getString("chooseList"),
								DesksInfo.class);
						// type 1 is mapped to 3 before merging, and other values pass through
						// unchanged. The reply is the order code that LanHelper.mergerDesk
						// returns.
						int type = Integer.parseInt(body.get().getString("type"));
						if (type == 1) {
							type = 3;
						}
						String oc = lanHelper.mergerDesk(ocList, chooseList, type);
						response.send(oc);
						OtherUtil.f5Desk(context);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Hands the dish list and order JSON to printHandler, with the response in obj, so the
		// save and the reply happen later on the main thread. The desk refresh is triggered right
		// after posting, without waiting for the save.
		server.post("/saveOrderDish", new HttpServerRequestCallback() {

			@Override
			public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					try {
						android.os.Message msg = new android.os.Message();
						Bundle bundle = new Bundle();
						bundle.putString("dishList", body.get().getString("dishList"));
						bundle.putString("orderingInfo", body.get().getString("orderingInfo"));
						msg.obj = response;
						msg.setData(bundle);
						printHandler.sendMessage(msg);
						OtherUtil.f5Desk(context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Saves one staff record parsed from the orderStaff field and replies with a fixed success
		// text.
		server.post("/saveOrderStaff", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					try {
						OrderStaff orderStaff = JsonUtil
								.getEntityByJsonString(body.get().getString("orderStaff"), OrderStaff.class);
						helper.saveOrderStaff(orderStaff);
						response.send("成功");
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		server.post("/saveOrderDesk", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					try {
						List<DesksInfo> deskList = JsonUtil.getListByJsonString(body.get().getString("deskList"),
								DesksInfo.class);
						// Links each posted desk to orderCode, then refreshes the desks and
						// triggers an upload.
						if (deskList.size() > 0) {
							for (int i = 0; i < deskList.size(); i++) {
								helper.saveOrderDesk(deskList.get(i).getDeskId(), body.get().getString("orderCode"),
										null);
							}

						}
						OtherUtil.f5Desk(context);
						OtherUtil.sendToUp(context);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		server.post("/returnDish", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					try {
						List<OrderDish> orderDishList = JsonUtil.getListByJsonString(body.get().getString("dishList"),
								OrderDish.class);
						String reason = body.get().getString("reason");
						int mid = Integer.parseInt(body.get().getString("mid"));
						String mName = body.get().getString("mName");
						String mac = body.get().getString("mac");
						// Returns the listed dishes through LanHelper, passing the reason, the
						// manager id and name, and the mac value from the form.
						lanHelper.returnDish(orderDishList, reason, mid, mName, mac);
						response.send("成功");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Replies with the desk name text for the order code.
		server.post("/getDeskName", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					response.send(helper.getDeskName(body.get().getString("orderCode")));
				}
			}
		});
		server.post("/getOrderTime", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					OrderUtil util = new OrderUtil(context);
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					response.send("" + util.getOrderTime(body.get().getString("orderCode")));
				}
			}
		});
		server.post("/moveDish", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					OrderUtil util = new OrderUtil(context);
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					try {
						String orderCode = body.get().getString("orderCode");
						List<OrderDish> dishList = JsonUtil.getListByJsonString(body.get().getString("dishList"),
								OrderDish.class);
						List<DesksInfo> chooseList = JsonUtil.getListByJsonString(body.get().getString("chooseList"),
								DesksInfo.class);
						// Moves the listed dishes of orderCode to the chosen desks through
						// LanHelper.
						lanHelper.moveDish(dishList, chooseList, orderCode);
						response.send("成功");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// Updates the order, then saves the checkout record and then the advance record, in that
		// order. ok is sent only if all three parse and save without an exception.
		server.post("/upfront", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					try {
						OrderingInfo orderingInfo = JsonUtil
								.getEntityByJsonString(body.get().getString("orderingInfo"), OrderingInfo.class);
						CheckOutInfo checkOutInfo = JsonUtil
								.getEntityByJsonString(body.get().getString("checkOutInfo"), CheckOutInfo.class);
						AdvanceInfo advanceInfo = JsonUtil
								.getEntityByJsonString(body.get().getString("advanceInfo"), AdvanceInfo.class);
						helper.updataOrder(orderingInfo);
						helper.saveCKInfo(checkOutInfo);
						helper.saveAdvance(advanceInfo);
						response.send("ok");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		server.post("/cancelOrder", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					String oc = body.get().getString("orderCode");
					// op is parsed as a decimal and passed to cancelOrder together with a null
					// first argument, the manager id and upState.
					double op = Double.parseDouble(body.get().getString("op"));
					int managerId = Integer.parseInt(body.get().getString("managerId"));
					int upState = Integer.parseInt(body.get().getString("upState"));
					lanHelper.cancelOrder(null, oc, op, managerId, upState);
					response.send("ok");
				}
			}
		});
		// Collects the bill parameters into a Bundle and leaves building the bill and replying to
		// billHandler on the main thread. isUpfront is false only for the exact string 0; any
		// other value, such as 1, gives true.
		server.post("/getBill", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				if (request.getBody() instanceof UrlEncodedFormBody) {
					UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
					String oc = body.get().getString("orderCode");
					String type = body.get().getString("type");
					boolean isUpfront;
					if (body.get().getString("isUpfront").equals("0")) {
						isUpfront = false;
					} else {
						isUpfront = true;
					}
					android.os.Message msg = new android.os.Message();
					Bundle bundle = new Bundle();
					bundle.putString("oc", oc);
					bundle.putString("type", type);
					bundle.putString("cashTag", body.get().getString("cashTag"));
					bundle.putString("sx", body.get().getString("sx"));
					bundle.putString("zl", body.get().getString("zl"));
					bundle.putBoolean("isUpfront", isUpfront);
					bundle.putDouble("balanceM", Double.parseDouble(body.get().getString("balanceM")));
					msg.setData(bundle);
					msg.obj = response;
					billHandler.sendMessage(msg);
				}
			}
		});
		// Calls LanHelper.fanCk for the order with the manager id and replies ok.
		server.post("/fanCk", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
				String oc = body.get().getString("orderCode");
				int managerId = Integer.parseInt(body.get().getString("managerId"));
				lanHelper.fanCk(oc, managerId);
				response.send("ok");
			}
		});
		// Sends the campaigns of the given numeric type as a JSON list.
		server.post("/getCampaign", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
				int type = Integer.parseInt(body.get().getString("type"));
				response.send(JsonUtil.getJsonStringByList(helper.getCampaign(type)));
			}
		});
		server.post("/saveOrderCampaign", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
				try {
					List<OrderCampaignInfo> list = JsonUtil.getListByJsonString(body.get().getString("cpList"),
							OrderCampaignInfo.class);
					// Saves the posted campaign list in one call and replies ok.
					helper.saveOrderCampaign(list);
					response.send("ok");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		server.listen(50051);
	};

	/**
	 * Returns the member id linked to an order, or 0 when the order has no member record.
	 */
	private int getMember(String orderCode) {
		OrderMember orderMember = helper.getOrderMember(orderCode);
		return orderMember != null ? orderMember.getMid() : 0;
	}

	/**
	 * Broadcasts RESTART_SC with type 3 before stopping both servers. It reads context, which is
	 * set only in onStartCommand.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Intent intent = new Intent();
		intent.setAction(AppContext.RESTART_SC);
		intent.putExtra("type", 3);
		context.sendBroadcast(intent);
		LogAndToast.i(" httpserver is  over ");
		if (httpServer != null) {
			httpServer.stop();
		}
		if (httpServer2 != null) {
			httpServer2.stop();
		}
	}
}
