/*
 * Keeps the local restaurant database in step with a remote server and turns pushed order messages
 * into local rows and print jobs. Most public methods post a multipart form through an anonymous
 * AsyncHttp subclass, whose handleMessage reads the reply text stored under "json". Many replies
 * go straight to a DatabaseHelper or DBHelper save call or to a private parser that wipes a table
 * and refills it when the reply's code is 1. parseOrder, addDish, tuiDish and receiveZT apply
 * whole orders, added dishes, returned dishes and desk moves to local order, dish, stock and timer
 * rows. Printing goes through the shared handler, which builds a PrinterKit and then broadcasts
 * SEND_SOCKET_KITCHEN, so data and print work needs an instance from the Context constructor,
 * built on a thread with a Looper.
 */
package com.evsaria.OrderingConsole.managerData.http;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.managerData.Shared.CacheFile;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.CampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.DesksTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTimer;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.info.ManagerInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderContact;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.RuleConditionII;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishCoosed;
import com.evsaria.OrderingConsole.managerData.info.TimeCanon;
import com.evsaria.OrderingConsole.managerData.tableRelationships.DishAndType;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetData {
	/**
	 * Joined between the command name and the formatted time in getSig, so every signed request
	 * depends on it.
	 */
	private static final String seckey = "YOUR_SIGN_KEY";
	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * creates this GetData. parseOrder and printAddDish post to it, so printing runs on that
	 * thread. what 0 carries orderCode and type in a Bundle, while 6 and 7 carry the order code in
	 * obj.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			String orderCode = "";
			switch (msg.what) {
			case 0:
				Bundle bundle = msg.getData();
				orderCode = bundle.getString("orderCode");
				int type = bundle.getInt("type");
				// The last argument is true only for type 3, the takeout orders handled in
				// parseOrder.
				PrinterKit kit = new PrinterKit(context, orderCode, 12, type == 3);
				kit.allPrint();
				break;
			case 6:
				orderCode = (String) msg.obj;
				// Message 6 comes from added dishes of type 6 or 301 and uses PrinterKit type 4;
				// message 7 below uses 41, the same value tuiDish prints with.
				kit = new PrinterKit(context, (String) msg.obj, 4, false);
				kit.jiacai();

				break;
			case 7:
				orderCode = (String) msg.obj;
				kit = new PrinterKit(context, (String) msg.obj, 41, false);
				kit.jiacai();
				break;
			}

			// Runs after every case, including an unmatched what, where orderCode stays empty. For
			// what 0, parseOrder has already sent this same broadcast itself, so that order is
			// announced twice.
			Intent intent = new Intent();
			intent.setAction(Constants.SEND_SOCKET_KITCHEN);
			intent.putExtra("orderCode", orderCode);
			intent.putExtra("code", 6);
			context.sendBroadcast(intent);
		};
	};

	/**
	 * context, helper and dbhelper are set only by the one-argument constructor; every method that
	 * reads or writes local data goes through them.
	 */
	Context context;
	DatabaseHelper helper;
	DBHelper dbhelper;

	public GetData(Context context) {
		this.context = context;
		helper = new DatabaseHelper(context);
		dbhelper = new DBHelper(context);
	}

	/**
	 * Leaves context, helper and dbhelper null, so on such an instance only methods that touch
	 * none of them work, such as getcmd, timeFormat, getSig and both getcustomerlist overloads.
	 */
	public GetData() {
	}

	public void getShopInfo() {
		// The request carries a single part with an empty name and value; the whole reply goes to
		// saveShopInfo and no result code is checked here.
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("", "");
		new AsyncHttp(Constants.getrestaurantinfo, body) {
			@Override
			public boolean handleMessage(Message msg) {
				OtherUtil.stopPD();
				helper.saveShopInfo(msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		};
	}

	public void getDesks() {
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("", "");
		// Same pattern as getShopInfo: the raw reply goes to saveDesks, and all parsing is left to
		// DatabaseHelper.
		new AsyncHttp(Constants.getdesks, body) {
			@Override
			public boolean handleMessage(Message msg) {
				OtherUtil.stopPD();
				helper.saveDesks(msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		};
	}

	public void getMac() {
		MultipartFormDataBody body = new MultipartFormDataBody();
		// managerId comes from the static AppContext.MANAGER_ID at call time, so the logged-in
		// manager must be set before this runs.
		body.addStringPart("managerId", "" + AppContext.MANAGER_ID);
		new AsyncHttp(Constants.terminallist, body) {
			@Override
			public boolean handleMessage(Message msg) {
				OtherUtil.stopPD();
				helper.saveMac(msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		};
	}

	public void getTakeoutMoney() {
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("managerId", "" + AppContext.MANAGER_ID);
		new AsyncHttp(Constants.GetPackMoneyList, body) {
			@Override
			public boolean handleMessage(Message msg) {
				OtherUtil.stopPD();
				helper.saveTakeoutMoney(msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		};
	}

	
	public void getDishType() {

		MultipartFormDataBody body = new MultipartFormDataBody();
		// merId is read from Constants.merid each time the request is built.
		body.addStringPart("merId", Constants.merid);
		new AsyncHttp(Constants.getmenucatalog, body) {
			@Override
			public boolean handleMessage(Message msg) {
				OtherUtil.stopPD();
				helper.saveDishType(msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		};

	}
	public void getDishs() {
		MultipartFormDataBody body = new MultipartFormDataBody();
		// Asks for menu type 3 and passes the raw reply, which is also logged, to saveDish.
		body.addStringPart("type", "3");
		new AsyncHttp(Constants.getmenu, body) {
			@Override
			public boolean handleMessage(Message msg) {
				OtherUtil.stopPD();
				LogAndToast.d("getDishs"+msg.getData().getString("json"));
				helper.saveDish(msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		};
	}

	/**
	 * Fetches one dish by id and lets updataDishFromNet merge it into the local table; unlike the
	 * bulk loads it does not call OtherUtil.stopPD.
	 */
	public void getDish(int dishId) {
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("dishIds", "" + dishId);
		new AsyncHttp(Constants.getdishesinfo, body) {
			@Override
			public boolean handleMessage(Message msg) {
				LogAndToast.d("getDishFrom Net:"+msg.getData().getString("json"));
				helper.updataDishFromNet(msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		};
	}


	public void getDisCount() {
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("managerId", "" + AppContext.MANAGER_ID);
		new AsyncHttp(Constants.getLevel, body) {
			@Override
			public boolean handleMessage(Message msg) {
				OtherUtil.stopPD();
				helper.saveDiscount(msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		};
	}

	public void getDeskType() {
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("", "");
		// The reply is parsed in this class by parseDeskType rather than handed to a helper save
		// call.
		new AsyncHttp(Constants.GET_DESK_TYPE_LIST, body) {
			@Override
			public boolean handleMessage(Message msg) {
				OtherUtil.stopPD();
				LogAndToast.d("getManager: "+msg.getData().getString("json"));
				parseDeskType(msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		};
	}
	/**
	 * Replaces every desk type only when code is 1; any other code leaves the table untouched. The
	 * delete runs before the loop, so a missing key in a later entry throws out of the loop and
	 * leaves only the entries saved up to that point.
	 */
	private void parseDeskType(String json) {
		try {
			JSONObject object = new JSONObject(json);
			int code = object.getInt("code");
			if (code==1) {
				dbhelper.delAllDeskType();
				JSONArray jsonArray = object.getJSONArray("listp");
				for (int i = 0; i < jsonArray.length(); i++) {
					DesksTypeInfo typeInfo = new DesksTypeInfo();
					JSONObject obj = jsonArray.getJSONObject(i);
					typeInfo.setRruleId(obj.getInt("rruleId"));
					typeInfo.setNames(obj.getString("names"));
					typeInfo.setNum(obj.getInt("num"));
					typeInfo.setRuleMark(obj.getString("ruleMark"));
					dbhelper.saveDeskType(typeInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void getKit() {
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("merId", Constants.merid);
		new AsyncHttp(Constants.getPrintIpList, body) {
			@Override
			public boolean handleMessage(Message msg) {
				OtherUtil.stopPD();
				LogAndToast.d("kitList: "+msg.getData().getString("json"));
				// parseJson2 reads the printer list in its one-entry-per-printer form.
				parseJson2(msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		};
	}

	/**
	 * Rebuilds the printer table from the result array when code is 1, deleting all stored
	 * printers first. Each entry becomes one KitPrintInfo whose kitIP field also works as a flag:
	 * printerType 0 stores "0", and state 0 stores "1", which is checked later and so wins over
	 * both the port name and "0".
	 */
	private void parseJson2(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			int code = jsonObject.getInt("code");
			if (code==1) {
				helper.delKitAll();
				KitPrintInfo info = new KitPrintInfo();
				JSONArray jsonArray = jsonObject.getJSONArray("result");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					String ip = object.getString("printerPortName");
					int type = object.getInt("printerType");
					if (type==0) {
						ip="0";
					}
					// printerModel 2 is stored as 0 in data7; every other model value is kept as
					// sent.
					int is80 = object.getInt("printerModel");
					if (is80==2) {
						is80 = 0;
					}
					int kid = object.getInt("kid");
					int useType = object.getInt("useType");
					int state = object.getInt("state");
					String name = object.getString("name");
					// 没有 kid 时按用途生成负数 kid
					if (kid==0) {
						// For example useType 1 gives -101, 2 gives -102 and 3 gives -103, the
						// same fixed kids parseJson assigns to the cashier, dish-passing and queue
						// printers.
						kid=-100-useType;
					}
					// Use types 1 to 4 replace the server's name with a fixed cashier,
					// dish-passing, queue or statement printer name; any other type keeps the name
					// from the reply.
					switch (useType) {
						case 1:
							name="收银打印机";
							break;
						case 2:
							name="传菜打印机";
							break;
						case 3:
							name="排队打印机";
							break;
						case 4:
							name="对账单打印机";
							break;
						default:
							break;
					}
					if (useType==1) {
						// Only the cashier printer carries receipt header and footer text, written
						// to the print_top_info and print_bottom_info cache files with false as
						// the third argument. A write error is only printed and the printer row is
						// still saved.
						String head = object.getString("printerCheader");
						String foot = object.getString("printerCfooter");
						LogAndToast.i("header:"+head+"\n"+foot);
						try {
							CacheFile.saveToSDCard("print_top_info", head,false);
							CacheFile.saveToSDCard("print_bottom_info", foot,false);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (state==0) {
						ip = "1";
					}
					KitPrintInfo kitInfo = new KitPrintInfo();
					kitInfo.setKid(kid);
					kitInfo.setName(name);
					kitInfo.setKitIP(ip);
					kitInfo.setData7(is80);
					// data8 is set to 1 only for useType -1; other entries leave it at its
					// default.
					if (useType == -1) {
						kitInfo.setData8(1);
					}
					helper.saveKit(kitInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the reply layout in which the cashier, pantry and queue printers sit as top-level
	 * fields and the kitchen printers sit in result. The three fixed printers are saved as -101,
	 * -103 and -102 before the header and footer files and the list, and the same type-0 and
	 * model-2 rules as parseJson2 apply.
	 */
	private void parseJson(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			int code = jsonObject.getInt("code");
			if (code==1) {
				helper.delKitAll();
				KitPrintInfo info = new KitPrintInfo();
				String cIp = jsonObject.getString("printerCashier");
				int cType = jsonObject.getInt("printerCType");
				int cIs80 = jsonObject.getInt("printerCModel");
				if (cType==0) {
					cIp="0";
				}
				if (cIs80==2) {
					cIs80 = 0;
				}
				String pIp = jsonObject.getString("printerPantry");
				int pType = jsonObject.getInt("printerPType");
				int pIs80 = jsonObject.getInt("printerPModel");
				if (pType==0) {
					pIp="0";
				}
				if (pIs80==2) {
					pIs80 = 0;
				}
				String lIp = jsonObject.getString("printerLine");
				int lType = jsonObject.getInt("printerLType");
				int lIs80 = jsonObject.getInt("printerLModel");
				if (lType==0) {
					lIp="0";
				}
				if (lIs80==2) {
					lIs80=0;
				}
				info.setKitIP(cIp);
				info.setData7(cIs80);
				info.setName("收银打印机");
				info.setKid(-101);
				helper.saveKit(info);
				info = new KitPrintInfo();
				info.setKitIP(lIp);
				info.setData7(lIs80);
				info.setName("排队打印机");
				info.setKid(-103);
				helper.saveKit(info);

				info = new KitPrintInfo();
				info.setKitIP(pIp);
				info.setData7(pIs80);
				info.setName("传菜打印机");
				info.setKid(-102);
				helper.saveKit(info);
				String head = jsonObject.getString("printerCheader");
				String foot = jsonObject.getString("printerCfooter");
				try {
					CacheFile.saveToSDCard("print_top_info", head);
					CacheFile.saveToSDCard("print_bottom_info", foot);
				} catch (IOException e) {
					e.printStackTrace();
				}
				JSONArray jsonArray = jsonObject.getJSONArray("result");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					String ip = object.getString("printerPortName");
					int type = object.getInt("printerType");
					if (type==0) {
						ip="0";
					}
					int is80 = object.getInt("printerModel");
					if (is80==2) {
						is80 = 0;
					}
					KitPrintInfo kitInfo = new KitPrintInfo();
					// Kitchen printers keep the kid and name from the reply unchanged.
					kitInfo.setKid(Integer.parseInt(object.getString("kid")));
					kitInfo.setName(object.getString("name"));
					kitInfo.setKitIP(ip);
					kitInfo.setData7(is80);
					helper.saveKit(kitInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}




	public void getTimeCanon() {
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("merId", Constants.merid);
		new AsyncHttp(Constants.timeCanon, body) {
			@Override
			public boolean handleMessage(Message msg) {
				OtherUtil.stopPD();
				LogAndToast.d("getTimeCanon: "+msg.getData().getString("json"));
				jsonTime(msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		};
	}

	/**
	 * Replaces the stored booking time windows when code is 1. isBookType 0 saves a single type-0
	 * window from bookStartTime to bookEndTime; any other value saves one type-1 window per result
	 * entry. parseOrder looks these up by an HHmm integer and prints their bounds with
	 * intToStingTime, so the values are read in that form.
	 */
	private void jsonTime(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			int code = jsonObject.getInt("code");
			if (code==1) {
				helper.deleteTimeCanon();
				int type = jsonObject.getInt("isBookType");
				TimeCanon newTime = new TimeCanon();
				if (type == 0) {
					int start = jsonObject.getInt("bookStartTime");
					int stop = jsonObject.getInt("bookEndTime");
					newTime.setType(0);
					newTime.setStart(start);
					newTime.setStop(stop);
					helper.saveTimeCanon(newTime);
				}else{
					JSONArray jsonArray = jsonObject.getJSONArray("result");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						int start = object.getInt("startTime");
						int stop = object.getInt("endTime");
						newTime.setType(1);
						newTime.setStart(start);
						newTime.setStop(stop);
						helper.saveTimeCanon(newTime);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getManager() {
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("merId", Constants.merid);
		new AsyncHttp(Constants.getManager, body) {
			@Override
			public boolean handleMessage(Message msg) {
				OtherUtil.stopPD();
				LogAndToast.d("getManager: "+msg.getData().getString("json"));
				parseManager(msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		};
	}
	

	/**
	 * Replaces all stored managers when code is 1. restaurantId arrives as a number and is stored
	 * as its decimal string.
	 */
	private void parseManager(String json) {
		try {
			JSONObject object = new JSONObject(json);
			int code = object.getInt("code");
			if (code==1) {
				helper.delAllUser();
				JSONArray jsonArray = object.getJSONArray("result");
				for (int i = 0; i < jsonArray.length(); i++) {
					ManagerInfo info = new ManagerInfo();
					JSONObject obj = jsonArray.getJSONObject(i);
					info.setStat(obj.getInt("state"));
					info.setRealName(obj.getString("realName"));
					info.setManagerId(obj.getInt("managerId"));
					info.setLoginName(obj.getString("loginName"));
					// 统一为小写的md5
					info.setLoginPass(obj.getString("loginPass").toUpperCase().toLowerCase());
					info.setManagerRoot(obj.getInt("managerRoot"));
					info.setRestaurantId(obj.getInt("restaurantId")+"");
					info.setIsDel(obj.getInt("isDel"));
					helper.saveManager(info); 
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends updatestate only for order codes ending in V, U or W; null or any other code sends
	 * nothing, and the reply is only logged.
	 */
	public void callServer(String orderCode) {
		if (orderCode != null) {
			String lastChar = orderCode.substring(orderCode.length() - 1);
			if (lastChar.equals("V") || lastChar.equals("U") || lastChar.equals("W")) {
				MultipartFormDataBody body = new MultipartFormDataBody();
				body.addStringPart("orderCode", "" + orderCode);
				LogAndToast.d("ordercode:--"+orderCode);
				new AsyncHttp(Constants.updatestate, body) {
					@Override
					public boolean handleMessage(Message msg) {
						LogAndToast.d("callServer: "+msg.getData().getString("json"));
						return super.handleMessage(msg);
					}
				};
			}
		}
	}


	public void changeDesk(String orderCode) {
		helper.getOrderByCode(orderCode);
	}

	/**
	 * 获取订单
	 * 
	 * @param orderCode
	 */
	public void getOrdering(String orderCode, final int fromS, final int state) {
		// orderId is always sent as -1 next to the order code.
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("orderId", "-1");
		body.addStringPart("orderCode", orderCode);
		new AsyncHttp(Constants.getorderdetail, body) {
			@Override
			public boolean handleMessage(Message msg) {
				LogAndToast.d("getOrdering: "+ msg.getData().getString("json"));
				parseOrder(msg.getData().getString("json"), fromS, state);
				// updataDesk broadcasts UPDATA_DESK_STATE after every reply, even when parseOrder
				// returned null; the state argument reaches parseOrder as jType.
				updataDesk();
				return super.handleMessage(msg);
			}
		};
	}

	/**
	 * Turns one order-detail reply into local rows and returns {orderCode, state, member id}, or
	 * null when code is not 1. The order counts as new when getOrderByCode finds nothing, and only
	 * a new order in state 0, 4, 7 or 9 gets its dishes, timers and set-meal choices written.
	 * jType -1 is replaced by the order type, and jType 8 or -2 suppresses printing. A
	 * JSONException is printed and the method goes on with whatever locals were already filled.
	 */
	public String[] parseOrder(String jsonStr, int fromS, int jType) {
		String[] strings = new String[3];
		String orderCode = null;
		String data = null;
		String price = null;
		long timeMillis = 0;
		double discountPrice = 0;
		String deskIds = null;
		int managerId = 0;
		int type = 0;
		String date = null;
		String clientName = null;
		String clientPhone = null;
		String clientAdd = null;
		String clientTime = null;
		String clientRemark = null;
		int deskId = 0;
		JSONObject jsonObject;
		String realName = "";
		int status = 0;
		String desktypeId = null;
		String substatus = null;
		double packMoney = 0;
		int isnew = 0;// 1--新单
		String num = "";
		int clientCount = 0;
		OrderMember orderMember = null;
		try {
			JSONObject json = new JSONObject(jsonStr);
			int code = json.getInt("code");
			if (code == 1) {
				// 获取订单信息：
				jsonObject = json.getJSONObject("result");
				// orderType picks the branch below: 1 is a booking, 2 takes its desk from deskId,
				// and 3 is takeout.
				type = Integer.parseInt(jsonObject.getString("orderType"));
				if (jType == -1) {
					jType = type;
				}
				orderCode = jsonObject.getString("orderCode");
				OrderingInfo oinfo = helper.getOrderByCode(orderCode);
				if (oinfo == null) {
					isnew = 1;
				}
				orderCode.substring(orderCode.length() - 4);
				packMoney = jsonObject.getDouble("packMoney");

				// timestamp is parsed as a long and feeds both data, via getYMD, and date, via
				// getYMDHM; a booking later rebuilds data from its book time.
				timeMillis = Long.parseLong(jsonObject.getString("timestamp"));
				data = OtherUtil.getYMD(timeMillis);
				date = OtherUtil.getYMDHM(timeMillis);
				desktypeId = jsonObject.getString("deskTypeId");
				deskIds = jsonObject.getString("deskId");
				num = jsonObject.getString("deskName");
				substatus = jsonObject.getString("subState");
				String[] strings2 = deskIds.split(",");
				status = Integer.parseInt(jsonObject.getString("state"));
				price = jsonObject.getString("orderMoney");
				discountPrice = jsonObject.getDouble("discountPrice");
				managerId = Integer.parseInt(jsonObject.getString("managerId"));
				realName = jsonObject.getString("realName");
				// An empty realName falls back to fromSource, and the chosen text is later stored
				// as the order's data1 and as each new dish's data3.
				if (realName.equals("")) {
					realName = jsonObject.getString("fromSource");
				}
				clientName = jsonObject.getString("contactMan");
				clientPhone = jsonObject.getString("contactTel");
				clientAdd = jsonObject.getString("address");
				// When contactMan is null or empty, the name and phone come from the nested client
				// object instead.
				if (OtherUtil.isNullOrEmpty(clientName)) {
					clientName = jsonObject.getJSONObject("client").getString("clientName");
					clientPhone = jsonObject.getJSONObject("client").getString("tel");
				}
				clientRemark = jsonObject.getString("remark");
				clientTime = jsonObject.getString("useStartTime");
				switch (type) {
				case 1:
					// 预约
					deskId = -111;
					clientTime = jsonObject.getString("bookTime");
					LogAndToast.i("clientTime1:" + clientTime);
					// bookTime, read with the yyyy-MM-dd HH:mm pattern, is cut to HH:mm and then
					// to an integer; for example 18:30 becomes 1830, which getTimeCanon uses to
					// find a stored window.
					clientTime = OtherUtil.getHHMM(TimeUtil.getCurrentDateTimeToLong(jsonObject.getString("bookTime"),
							"yyyy-MM-dd HH:mm"));
					int booktime = Integer.parseInt(clientTime.replace(":", ""));

					List<TimeCanon> tc = helper.getTimeCanon(booktime);
					if (tc != null && tc.size() > 0) {
						TimeCanon canon = tc.get(0);
						// With a matching window, clientTime becomes the booking date plus the
						// window, for example start 1130 and stop 1400 give 11:30-14:00; without
						// one it stays plain HH:mm.
						String canon2 = intToStingTime(canon.getStart()) + "-" + intToStingTime(canon.getStop());
						String timedata0 = OtherUtil.getY_M_D(TimeUtil.getCurrentDateTimeToLong(
								jsonObject.getString("bookTime"), "yyyy-MM-dd HH:mm"));
						clientTime = timedata0 + " " + canon2;
					}
					LogAndToast.i("clientTime2:" + clientTime);
					clientCount = Integer.parseInt(jsonObject.getString("bookNum"));
					 // data is rebuilt from clientTime in yyMMdd form, parsing clientTime with the
					 // yy-MM-dd HH:mm pattern.
					 data = TimeUtil.getTime2String(
					 TimeUtil.getCurrentDateTimeToLong(clientTime, "yy-MM-dd HH:mm"), "yyMMdd");
					break;
				case 2:
					clientTime = OtherUtil.getYMDHM(TimeUtil.getCurrentDateTimeToLong(
							jsonObject.getString("useStartTime"), "yyyy/MM/dd HH:mm:ss"));
					// deskId is set only when deskId holds exactly one id; with several ids it
					// stays 0 and the ids survive only in deskIds.
					for (int j = 0; j < strings2.length; j++) {
						if (!strings2[j].equals("")) {
							if (strings2.length == 1) {
								deskId = Integer.parseInt(strings2[j]);
							}
							Integer.parseInt(strings2[j]);
						}
					}

					break;
				case 3:
					// 外卖
					clientTime = jsonObject.getString("outTime");
					// Takeout orders use desk -110 and also save an OrderContact, while bookings
					// use -111.
					deskId = -110;
					helper.getTakeMoney(Double.parseDouble(price));
					LogAndToast.i("useStartTime:" + clientTime);
					OrderContact contact = new OrderContact();
					contact.setOrderCode(orderCode);
					contact.setName(jsonObject.getString("contactMan"));
					contact.setAddress(jsonObject.getString("address"));
					contact.setTel(jsonObject.getString("contactTel"));
					contact.setTime(clientTime);
					helper.saveOrderContact(contact);
					break;
				}
				// A member row is saved only when clientId is not 0; its time is clientTime read
				// with the yy-MM-dd HH:mm pattern.
				JSONObject client = jsonObject.getJSONObject("client");
				orderMember = new OrderMember();
				orderMember.setOrderCode(orderCode);
				orderMember.setMid(Integer.parseInt(client.getString("clientId")));
				orderMember.setData3(client.getString("clientName"));
				orderMember.setData4(jsonObject.getString("address"));
				orderMember.setData5(clientRemark);
				orderMember.setPhone(client.getString("tel"));
				orderMember.setTimeMillis(TimeUtil.getCurrentDateTimeToLong(clientTime, "yy-MM-dd HH:mm"));
				if (orderMember.getMid()!=0) {
					helper.saveOrderMember(orderMember);
				}

				JSONArray jsonArray = jsonObject.getJSONArray("menu");

				// Dishes are written only on the first reply for an order and only for states 0,
				// 4, 7 and 9; later replies for a known order update the order row but leave its
				// dishes as they are.
				if (status==0||status == 4 || status == 7||status==9) {
					if (isnew == 1) {

						for (int i = 0; i < jsonArray.length(); i++) {
							OrderDish dish = new OrderDish();
							JSONObject object = jsonArray.getJSONObject(i);
							dish.setTimePrice(Double.parseDouble(object.getString("price")));
							dish.setData6(object.getString("price"));
							dish.setFoodUnits(object.getString("foodUnits"));
							dish.setDishStat(0);
							dish.setUploadState(1);
							dish.setOrderCode(orderCode);
							dish.setData1(object.getString("timeMillis"));
							dish.setDishId(Integer.parseInt(object.getString("menuId")));
							dish.setIsDiscount(Integer.parseInt(object.getString("isDiscount")));
							// dish_numbers uses a comma for the decimal point, so "1,5" is stored
							// as "1.5", and an empty count becomes "0".
							String nums = object.getString("dish_numbers").replace(",", ".");
							if (OtherUtil.isNullOrEmpty(nums)) {
								nums = "0";
							}
							dish.setNums(nums);
							dish.setTastes(object.getString("tastes"));
							dish.setData9(Integer.parseInt(object.getString("id")));
							dish.setData6(object.getString("price"));
							dish.setDishName(object.getString("menuName"));
							dish.setUnitCode(object.getInt("unitCode"));
							int dishType = object.optInt("dishType");
							dish.setDishType(dishType);
							int cookState = object.optInt("cookState");
							dish.setCookState(cookState);
							// typeId stays 0 when getDishAndType returns nothing or throws; the
							// exception is only logged.
							int typeId = 0;
							try {
								typeId = helper.getDishAndType(Integer.parseInt(object.getString("menuId")))
										.get(0).getTypeId();
							} catch (Exception e) {
								LogAndToast.i(typeId + "---------------------");
							}
							dish.setData7(typeId);
							dish.setData3(realName);
							DishInfo info = helper.getDishById(dish.getDishId());
							// 扣减菜品库存
							if ((status != 4) & (info != null) & (status != 7)) {
								// A negative amount is left unchanged. Otherwise the ordered count
								// is subtracted and the result clamped at 0: amount 5 with nums 2
								// leaves 3, with nums 7 leaves 0. Orders in state 4 or 7 skip this
								// step.
								float val = info.getAmount();
								if (val >= 0) {

									float nn = val - Float.parseFloat(dish.getNums());
									if (nn >= 0) {
										info.setAmount(nn);
									} else {
										info.setAmount(0);
									}
									helper.updateDish(info);
								}
							}
							helper.saveOrderDish(dish);
						}

						// Each saved dish whose unit code equals AppContext.TIME_UNIT_CODE gets a
						// running DishTimer, started at the dish's timeMillis or at the current
						// time when that is empty.
						List<OrderDish> dishlist = helper.getOrderDish(orderCode);
						if (dishlist != null) {
							for (int i = 0; i < dishlist.size(); i++) {
								int dishId = dishlist.get(i).getDishId();
								DishInfo dishInfo = helper.getDishById(dishId);
								if (dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE) {
									DishTimer dishTimer = new DishTimer();
									dishTimer.setOrderCode(orderCode);
									dishTimer.setOrderDishId(dishlist.get(i).getId());
									dishTimer.setState(1);
									String tm = dishlist.get(i).getData1();
									if (OtherUtil.isNullOrEmpty(tm)) {
										tm = System.currentTimeMillis() + "";
									}
									dishTimer.setStart(Long.parseLong(tm));
									dishTimer.setNowTime(System.currentTimeMillis());
									dishTimer.setTotal(0);
									helper.addDishTime(dishTimer);
								}
							}
						}

						// 套餐分组信息
						JSONArray setMealDish = jsonObject.optJSONArray("gp");
						// Set-meal choices from gp are saved as one batch; each also lowers its
						// sub-dish's stock by dishNum when the amount was not negative, with no
						// floor at 0.
						if (setMealDish != null) {
							int len = setMealDish.length();
							List<SetMealGroupDishCoosed> setMealGroupDishCoosedList = new ArrayList<SetMealGroupDishCoosed>(
									len);
							for (int j = 0; j < len; j++) {
								JSONObject setMealObj = setMealDish.getJSONObject(j);
								SetMealGroupDishCoosed setMealDishChoosed = new SetMealGroupDishCoosed();
								setMealDishChoosed.setOrderCode(orderCode);
								setMealDishChoosed.setGroupId(setMealObj.getLong("groupId"));
								setMealDishChoosed.setDishId(setMealObj.getLong("groupdishId"));
								setMealDishChoosed.setSubDishId(setMealObj.getLong("dishId"));
								setMealDishChoosed.setDishName(setMealObj.getString("dishName"));
								setMealDishChoosed.setDishNum(setMealObj.getInt("dishNum"));

								DishInfo dish = helper.getDishById((int) setMealDishChoosed.getSubDishId());
								setMealDishChoosed.setUnitName(dish.getUnitCodename());
								setMealDishChoosed.setDishTag(setMealObj.getLong("timeMillis"));
								String taste = setMealObj.optString("dishTaste");
								if (!StringUtils.isEmpty(taste)) {
									setMealDishChoosed.setDishTaste(taste);
								}
								float val = dish.getAmount();
								if (val >= 0) {
									dish.setAmount(val - setMealDishChoosed.getDishNum());
									helper.updateDish(dish);
								}
								LogAndToast.i("ssssssssssssssttttttttttt" + setMealDishChoosed.getDishName());
								setMealGroupDishCoosedList.add(setMealDishChoosed);
							}
							helper.saveOrderGroupDishes(setMealGroupDishCoosedList);
						}

					}
				}
				try {
					// A missing pm object throws JSONException, which is ignored; an AdvanceInfo
					// is saved only when its money is above 0.
					JSONObject advObj = jsonObject.getJSONObject("pm");
					try {
						AdvanceInfo info = JsonUtil.getEntityByJsonString(advObj.toString() + "", AdvanceInfo.class);
						info.setOrderCode(orderCode);
						if (info.getMoney() > 0) {
							helper.saveAdvance(info);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (JSONException e) {
				}

			} else {
				return null;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The order row is built whether or not dishes were written. Its price leaves out
		// packMoney, so orderMoney 58 with packMoney 3 gives 55.
		OrderingInfo orderingInfo = new OrderingInfo();
		orderingInfo.setOrderCode(orderCode);
		orderingInfo.setData(data);
		orderingInfo.setNum(num);
		orderingInfo.setDeskId(deskId);
		orderingInfo.setDeskIds(deskIds);
		orderingInfo.setPrice(Arith.jian(Double.parseDouble(price), packMoney));
		orderingInfo.setDiscountPrice(discountPrice);
		orderingInfo.setManagerId(managerId);
		orderingInfo.setType(type);
		orderingInfo.setDate(date);
		orderingInfo.setTimeMillis(timeMillis);
		orderingInfo.setState(status);
		// deskIds -114 forces state 3 with uploadState 0 and, after saving, calls
		// OtherUtil.sendToUp; every other order gets uploadState 1.
		if (deskIds.equals("-114")) {
			orderingInfo.setState(3);
			orderingInfo.setUploadState(0);
		} else {
			orderingInfo.setUploadState(1);
		}
		orderingInfo.setData4(substatus);
		// Takeout orders always store 115 in data4 in place of subState.
		if (type == 3) {
			orderingInfo.setData4("115");
			LogAndToast.i("ssssss  115");
		}
		orderingInfo.setData5(packMoney + "");
		orderingInfo.setData1(realName);
		orderingInfo.setClientName(clientName);
		orderingInfo.setClientPhone(clientPhone);
		orderingInfo.setClientAdd(clientAdd);
		orderingInfo.setClientTime(clientTime);
		orderingInfo.setData3(desktypeId);
		orderingInfo.setRemark(clientRemark);
		orderingInfo.setPersonCount(clientCount);
		// saveOrders inserts only new orders in state 0 or 4; everything else, including new
		// orders in state 7 or 9, goes through updataOrder.
		if ((status == 0 || status == 4) && (isnew == 1)) {
			helper.saveOrders(orderingInfo);
		} else {
			helper.updataOrder(orderingInfo);
		}
		if (deskIds.equals("-114")) {
			OtherUtil.sendToUp(context);
		}
		// ms[8] from MyShared decides how state 4 orders are handled: 0 prints them and resets
		// them to state 0, while 1 only shows a notification.
		int[] ms = new MyShared(context).getMs();
		// Prints when fromS is 0 and the state is not 4 or 7, or when ms[8] is 0 and the state is
		// 4; the device must also be the host, and jType must not be 8 or -2.
		if (((fromS == 0 && status != 4 && status != 7)) || (ms[8] == 0 && status == 4)) {
			MyShared shared = new MyShared(context);
			if (new MyShared(context).isHost() && jType != 8
					&& jType != -2) {
				Bundle bundle = new Bundle();
				bundle.putString("orderCode", orderCode);
				bundle.putInt("type", type);
				Message msg = new Message();
				msg.what = 0;
				msg.setData(bundle);
				handler.sendMessage(msg);
				
				Intent intent = new Intent();
				intent.setAction(Constants.SEND_SOCKET_KITCHEN);
				intent.putExtra("orderCode", orderingInfo.getOrderCode());
				intent.putExtra("code", 6);
				context.sendBroadcast(intent);
			}
			if (ms[8] == 0 && status == 4) {
				// The state 4 order is stored again as state 0 and not uploaded; on the host it
				// also takes the current manager id and data8 4.
				orderingInfo.setState(0);
				orderingInfo.setUploadState(0);
				if (shared.isHost()) {
					orderingInfo.setManagerId(AppContext.MANAGER_ID);
					orderingInfo.setData8(4);
				}
				helper.updataOrder(orderingInfo);
			}
		}
		if (status == 4 && ms[8] == 1) {
			OtherUtil.createnotification(context, type);
		}
		// Each non-empty id in the comma list links the order to that desk; "3,5" makes two links
		// and an empty string makes none.
		String[] strings2 = deskIds.split(",");
		for (int j = 0; j < strings2.length; j++) {
			if (!strings2[j].equals("")) {

				helper.saveOrderDesk(Integer.parseInt(strings2[j]), orderCode, null);
			}
		}

		OtherUtil.f5Desk(context);
		// strings[1] is the stored state after the -114 and ms[8] rules, and strings[2] is "0"
		// when no member was parsed.
		strings[0] = orderCode;
		strings[1] = "" + orderingInfo.getState();
		String mid = "0";
		if (orderMember != null) {
			mid = orderMember.getMid() + "";
		}
		strings[2] = mid;
		return strings;
	}

	/**
	 * Entry point for a pushed add-dish message; all the work is done in printAddDish.
	 */
	public void addDish(JSONObject object) {
		printAddDish(object);
	}

	/**
	 * Adds the dishes of one pushed message to a local order, grows its price and discount price,
	 * and may print. Nothing happens when the order is not stored locally. A dish that already
	 * exists ends the whole method at once, so no later dish, price update, notification or print
	 * runs.
	 */
	private void printAddDish(JSONObject object) {
		int from = 0;
		String orderCode = "";
		int jiaType = 0;
		boolean isPrint  =false;
		try {
			LogAndToast.i(" addDish obj:" + object);

			from = object.getInt("fromSource");

			jiaType = object.getInt("type");
			orderCode = object.getString("orderCode");
			OrderingInfo info = helper.getOrderByCode(orderCode);
			if (info == null) {
				return;
			}
			double oldPrice = info.getPrice();
			double oldDiscountPrice = info.getDiscountPrice();

			info.getType();
			double price = 0;
			double discountPrice = 0;
			JSONArray array = object.getJSONArray("menu");
			int mStr = object.getInt("mangerId");
			OrderDish dish = null;
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				String nums = obj.getString("nums");
				String timeMillis = obj.getString("timeMillis");
				dish = new OrderDish();
				int netId = obj.getInt("id");
				// 已存在的菜品不再重复处理
				if (from != 0) {
					if (!OtherUtil.isNullOrEmpty(timeMillis)) {
						OrderDish localdish = helper.getOrderDishByTMs(timeMillis);
						if (localdish != null) {
							return;
						}
					}
				} else {
					OrderDish localdish = helper.getOrderDishByNetId(obj.getInt("dishId"),timeMillis);
					if (localdish != null) {
						return;
					}
				}
				long tm = Long.parseLong(timeMillis);
				double price2 = obj.getDouble("price");
				// nums also uses a comma as the decimal point: "2,5" at price 10 adds 25 to price,
				// and the same amount goes to discountPrice when bit 0 of isDiscount is set.
				String[] strings = nums.split(",");
				if (strings.length==1) {
					price = Arith.jia(price, Arith.cheng(price2, Double.parseDouble(strings[0])));
				}else{
					price = Arith.jia(price, Arith.cheng(price2, Double.parseDouble(strings[0] + "." + strings[1])));
				}
				int dis = obj.getInt("isDiscount");
				if ((dis & 1) == 1) {
					discountPrice = Arith.jia(discountPrice, Arith.cheng(price2, Double.parseDouble(strings.length == 1 ? strings[0] : strings[0] + "." + strings[1])));
				}
				dish = new OrderDish();
				long nextTimeMillis = tm + 1;
				dish.setData1(tm + "");
				dish.setDishId(obj.getInt("dishId"));
				dish.setOrderCode(orderCode);
				dish.setNums("" + obj.getString("nums"));
				dish.setTimePrice(price2);
				dish.setData6(price2 + "");
				dish.setFoodUnits(obj.getString("units"));
				dish.setDishStat(obj.getInt("state"));
				dish.setDishStat(1);
				dish.setStrTui(obj.getString("remark"));
				dish.setTastes(obj.getString("tastes"));
				dish.setAddOrChange(obj.getInt("addOrChange"));
				dish.setUploadState(1);
				dish.setIsDiscount(obj.getInt("isDiscount"));
				dish.setData9(netId);// 保存网络id
				dish.setJiacai(1);

				// dishStat stays 1 for orders in state 4 or 7. Other orders get -3, except that an
				// order in state 0 with mangerId 0 keeps 1 and sets isPrint.
				if (info.getState() != 4 && info.getState() != 7) {
					dish.setDishStat(-3);
					if (info.getState() == 0&&mStr==0) {
						dish.setDishStat(1);
						isPrint = true;
					}
				}
				// As in parseOrder, typeId stays 0 when the dish has no type row.
				int typeId = 0;
				try {
					typeId = helper.getDishAndType(dish.getDishId()).get(0).getTypeId();
				} catch (Exception e) {
					LogAndToast.i(typeId + "---------------------");
				}
				LogAndToast.i("typeId=" + typeId);
				dish.setData7(typeId);
				// oldTableInid, when present, is stored as data3 of every added dish.
				String oper = object.getString("oldTableInid");
				if (!OtherUtil.isNullOrEmpty(oper)) {
					dish.setData3(oper);
				}
				// addOrChange 2 with state -1 updates the stored dish instead of adding one; state
				// -2 saves only when the stored count minus the new count is not negative.
				if (obj.getInt("addOrChange") == 2) {
					int dishState = obj.getInt("state");
					if (dishState == -1) {
						helper.updateOrderDish(dish, orderCode);
					} else if (dishState == -2) {
						OrderDish dish2 = helper.getOrderDish(orderCode, dish.getDishId());
						if (dish2 != null) {
							double oldNum = Double.valueOf(dish2.getNums());
							double retreatNum = Double.valueOf(dish.getNums());
							double surplusNum = oldNum - retreatNum;
							if (surplusNum >= 0) {
								dish2.setNums(surplusNum + "");
								helper.saveOrderDish(dish);
							}
						}
					} else {
						helper.saveOrderDish(dish);
					}
				} else {
					helper.saveOrderDish(dish);
				}
			}

			// 套餐分组信息
			JSONArray setMealDish = object.optJSONArray("gp");
			if (setMealDish != null) {
				int len = setMealDish.length();
				List<SetMealGroupDishCoosed> setMealGroupDishCoosedList = new ArrayList<SetMealGroupDishCoosed>(len);
				for (int j = 0; j < len; j ++) {
					JSONObject setMealObj = setMealDish.getJSONObject(j);
					SetMealGroupDishCoosed setMealDishChoosed = new SetMealGroupDishCoosed();
					setMealDishChoosed.setOrderCode(orderCode);
					setMealDishChoosed.setGroupId(setMealObj.getLong("groupId"));
					setMealDishChoosed.setDishId(setMealObj.getLong("groupdishId"));
					setMealDishChoosed.setSubDishId(setMealObj.getLong("dishId"));
					setMealDishChoosed.setDishName(setMealObj.getString("dishName"));
					setMealDishChoosed.setDishNum(setMealObj.getInt("dishNum"));
					DishInfo subDish = helper.getDishById((int)setMealDishChoosed.getSubDishId());
					setMealDishChoosed.setUnitName(subDish.getUnitCodename());
					setMealDishChoosed.setDishTag(setMealObj.getLong("timeMillis"));
					String taste = setMealObj.optString("dishTaste");
					if (!StringUtils.isEmpty(taste)) {
						setMealDishChoosed.setDishTaste(taste);
					}
					LogAndToast.i("ssssssssssssssttttttttttt"+setMealDishChoosed.getDishName());
					setMealGroupDishCoosedList.add(setMealDishChoosed);
				}
				helper.saveOrderGroupDishes(setMealGroupDishCoosedList);
			}

			// mStr 4 sets uploadState 2, but only on an order that is not in state 4.
			if (info.getState() != 4) {
				if (mStr == 4) {
					info.setUploadState(2);
				}
			}
			// The sums are added to the values read before the loop, so a price of 100 plus added
			// dishes worth 25 becomes 125.
			info.setPrice(Arith.jia(oldPrice, price));
			info.setDiscountPrice(Arith.jia(oldDiscountPrice, discountPrice));
			helper.updataOrder(info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Also reached after a JSONException; when nothing is to be printed, a notification of
		// type 0 is shown instead.
		if (!isPrint) {
			OtherUtil.createnotification(context, 0);
		}
		OtherUtil.f5Desk(context);

		// Every time-unit dish of the order, not only the added ones, gets a new DishTimer started
		// at the current time.
		List<OrderDish> list = helper.getOrderDish(orderCode);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				int dishId = list.get(i).getDishId();
				DishInfo dishInfo = helper.getDishById(dishId);
				if (dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE) {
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

			// Only the host prints, and only for fromSource 0 with isPrint set; type 6 or 301
			// posts message 6, type 7 posts message 7, and other types print nothing.
			if (from == 0) {
				if (new MyShared(context).isHost() && isPrint) {
					if (jiaType == 6 || jiaType == 301) {
						Message msg2 = new Message();
						msg2.obj = orderCode;
						msg2.what = 6;
						handler.sendMessage(msg2);
					} else if (jiaType == 7) {
						// 原单添菜
						Message msg2 = new Message();
						msg2.obj = orderCode;
						msg2.what = 7;
						handler.sendMessage(msg2);
					}
				}
			}
	}


	/**
	 * Applies a pushed return of dishes to a local order. Each menu entry is matched against
	 * stored dishes with the same tastes, dish id and timeMillis. The order's price becomes
	 * totalCount from the message, and its discount price is replaced by the sum built here.
	 * Orders not stored locally are ignored.
	 */
	public void tuiDish(JSONObject object) {
		try {
			int from = object.getInt("fromSource");

			String managerId = object.getInt("mangerId") + "";
			String orderCode = object.getString("orderCode");
			OrderingInfo info = helper.getOrderByCode(orderCode);
			if (info != null) {
				double oldPrice = info.getPrice();
				double oldDiscountPrice = info.getDiscountPrice();
				double bendi = 0;
				JSONArray array = object.getJSONArray("menu");
				JSONObject obj;
				for (int i = 0; i < array.length(); i++) {
					obj = array.getJSONObject(i);
					int dishId = obj.getInt("dishId");
					int state = obj.getInt("state");
					String nums = obj.getString("nums");
					if (nums.equals("")) {
						nums = "0";
					}
					String[] numsAll = nums.split(",");
					// nums uses a comma as the decimal point, for example "1,5" is read as 1.5.
					double numd = -1;
					if (numsAll.length == 1) {
						numd = Integer.parseInt(nums);
					} else {
						numd = Double.parseDouble(numsAll[0] + "." + numsAll[1]);
					}
					int discount = obj.getInt("isDiscount");
					double price = obj.getDouble("price");
					String units = obj.getString("units");
					String tastes = obj.getString("tastes");
					long timeMillis = Long.parseLong(obj.getString("timeMillis"));// 时间为菜品唯一标识

					String remark = obj.getString("remark");
					List<OrderDish> list = helper.getOrderDishs(orderCode, tastes);
					// When no stored dish has these tastes, the loop stops and later menu entries
					// are not processed.
					if (list == null) {
						break;
					}
					int data8 = 1;
					OrderDish dish;
					for (int j = 0; j < list.size(); j++) {
						LogAndToast.i("for" + list.get(j).getDishId());
						dish = list.get(j);
						int lDishId = dish.getDishId();
						if (lDishId != dishId)
							continue;
						if (timeMillis != Long.parseLong(dish.getData1()))
							continue;
						LogAndToast.i("for== " + list.get(j).getDishId());
						// A full return marks every matching line -1; only the first of them gets
						// data8 1, later ones get 0.
						if (state == -1) {
							// 整单全退
							dish.setDishStat(-1);
							LogAndToast.i("for==2 " + list.get(j).getDishId());
							dish.setData8(data8);
							dish.setData2(units);
							String tui = (tastes.equals("") ? "" : ("  *" + tastes + "\r\n")) + "  *" + remark;
							dish.setStrTui(tui);
							data8 = 0;
							dish.setData3(managerId);
							helper.upOrderDish(dish, orderCode);

						} else {
							// 部分退
							int lnum = Integer.parseInt(dish.getNums());
							if (numd < lnum) {
								lnum -= numd;
								dish.setNums(lnum + "");
								dish.setFoodUnits(lnum + units.substring(units.length() - 1));

								dish.setData8(1);
								dish.setData2(units);
								String tui = (tastes.equals("") ? "" : ("  *" + tastes + "\r\n")) + "  *" + remark;
								dish.setStrTui(tui);
								dish.setData3(managerId);
								helper.upOrderDish(dish, orderCode);
								break;
							}
							dish.setDishStat(-1);
							numd = numd - lnum;
							String tui = (tastes.equals("") ? "" : ("  *" + tastes + "\r\n")) + "  *" + remark;
							dish.setStrTui(tui);
							dish.setData3(managerId);
							helper.upOrderDish(dish, orderCode);

						}
					}

					// The discount sum uses numd as it stands after matching, which the partial
					// branch may have lowered.
					if ((discount & 1) == 1) {
						bendi = Arith.jia(bendi, Arith.cheng(price, numd));
					}
				}

				info.setDiscountPrice(bendi);
				info.setPrice(object.getDouble("totalCount"));
				helper.updataOrder(info);
				// The host prints the return with PrinterKit type 41 unless fromSource is 1.
				if (new MyShared(context).isHost() && from != 1) {
					PrinterKit kit = new PrinterKit(context, orderCode, 41, false);
					kit.jiacai();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Signed request for one page of customers that returns the reply text from excutePost
	 * directly; the signature comes from the command name and the formatted current time, and the
	 * same millisecond value is passed along with it.
	 */
	public String getcustomerlist(int sort, int pagesize, int pageindex) {
		long timemillis = System.currentTimeMillis();
		String requestpath = Constants.getclientlist;
		String cmd = getcmd(requestpath);
		String strtime = timeFormat(timemillis);
		String sig = getSig(cmd, strtime);
		ArrayList<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
		data.add(new BasicNameValuePair("sort", String.valueOf(sort)));
		data.add(new BasicNameValuePair("pageSize", Integer.toString(pagesize)));
		data.add(new BasicNameValuePair("pageIndex", Integer.toString(pageindex)));
		HTTPutils util = HTTPutils.getInstance();
		return util.excutePost(requestpath, data, timemillis, sig);
	}

	/**
	 * Same as the three-argument overload, with a tel filter added to the form.
	 */
	public String getcustomerlist(int sort, int pagesize, int pageindex, String tel) {
		long timemillis = System.currentTimeMillis();
		String requestpath = Constants.getclientlist;
		String cmd = getcmd(requestpath);
		String strtime = timeFormat(timemillis);
		String sig = getSig(cmd, strtime);
		ArrayList<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
		data.add(new BasicNameValuePair("sort", String.valueOf(sort)));
		data.add(new BasicNameValuePair("pageSize", Integer.toString(pagesize)));
		data.add(new BasicNameValuePair("pageIndex", Integer.toString(pageindex)));
		data.add(new BasicNameValuePair("tel", tel));
		HTTPutils util = HTTPutils.getInstance();
		return util.excutePost(requestpath, data, timemillis, sig);
	}

	/**
	 * Returns the text between the last slash and the last dot, for example a/b/getList.do gives
	 * getList; a path with no dot after its last slash makes substring throw.
	 */
	public String getcmd(String str) {
		int start = str.lastIndexOf("/");
		int end = str.lastIndexOf(".");
		return str.substring(start + 1, end);
	}

	/**
	 * Writes the fields in the fixed order month, minute, four-digit year, second, day, hour with
	 * no separators, in the device's default time zone.
	 */
	public String timeFormat(long timemillis) {
		@SuppressWarnings("deprecation")
		SimpleDateFormat df = new SimpleDateFormat("MMmmyyyyssddHH");
		return df.format(Long.valueOf(timemillis));
	}

	/**
	 * The signature is the MD5 of the command name, seckey and formatted time joined in that
	 * order, then trimmed.
	 */
	public String getSig(String RequestUrlorcmd, String strtime) {
		String sigStr = RequestUrlorcmd + seckey + strtime;
		return MD5.getMD5(sigStr).toString().trim();
	}

	/**
	 * 转台上传
	 */
	public void sendZT(String code, String old, String newT) {
		// old and newT are desk ids sent as text; the reply is only logged.
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("orderCode", code);
		body.addStringPart("oldTableInid", old);
		body.addStringPart("newTableInid", newT);
		new AsyncHttp(Constants.zhuanTai, body) {
			@Override
			public boolean handleMessage(Message msg) {
				LogAndToast.d("zhuantai: "+msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		};
	}

	/**
	 * Applies a pushed desk move. If the local order already sits on the new desk, nothing more
	 * happens; otherwise its deskId changes and saveOrderDesk records the move from old to new, a
	 * step that also runs when the order is not stored locally.
	 */
	public void receiveZT(JSONObject object) {
		try {
			String tableInid = object.getString("oldTableInid");
			int oldD = Integer.parseInt(tableInid);
			tableInid = object.getString("newTableInid");
			int newD = Integer.parseInt(tableInid);
			String code = object.getString("orderCode");
			OrderingInfo info = helper.getOrderByCode(code);
			if (info != null) {
				if (info.getDeskId() == newD) {
					return;
				}
				info.setDeskId(newD);
				helper.updataOrder(info);
			}
			helper.saveOrderDesk(oldD, code, newD);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updataDesk() {
		// Sent after each getOrdering reply has been parsed.
		Intent intent = new Intent();
		intent.setAction(Constants.UPDATA_DESK_STATE);
		context.sendBroadcast(intent);
	}

	public void orderPay(String code) {
		// Marks the order paid on the server; the reply is only logged.
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("orderCode", code);

		new AsyncHttp(Constants.UpdateOrderCodeStatePay, body) {
			@Override
			public boolean handleMessage(Message msg) {
				Log.i("1234", "UpdateOrderCodeStatePay: " + msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		};

	}

	public void subQueueNumber(int id, int num, String mark) {
		// Sends a queue number with its rule mark; the log shows the mark followed by the number,
		// for example A12, and the reply is only logged.
		LogAndToast.d("排队号："+mark+num);
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("arrId", id + "");
		body.addStringPart("arrNum", num + "");
		body.addStringPart("ruleMark", mark);

		new AsyncHttp(Constants.GetCyarrangsNumbers, body) {
			@Override
			public boolean handleMessage(Message msg) {
				LogAndToast.d("UpdateOrderCodeStatePay: " + msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		};
	}

	public void getCampaign() {

		// Fetches the activity list and only logs it; nothing is stored.
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("", "");
		new AsyncHttp(Constants.GetActiveList, body) {
			@Override
			public boolean handleMessage(Message msg) {
				LogAndToast.d("GetActiveList: "+ msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		};
	}

	public void sendCampaign(String code, String oc, int type) {

		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("verifyCode", code);
		body.addStringPart("orderCode", oc);
		body.addStringPart("type", type + "");
		new AsyncHttp(Constants.GetVerifyCodePaid, body) {
			@Override
			public boolean handleMessage(Message msg) {
				// code is used inside the anonymous handler, which Java allows because the
				// parameter is never reassigned.
				LogAndToast.d("GetVerifyCodePaid: "+code+" :" + msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		};
	}

	public void ruleCondition() {
		// Replaces the stored rule conditions with the result array. The list is parsed before
		// delRule, so a reply without result leaves the old rules in place.
		MultipartFormDataBody msg4 = new MultipartFormDataBody();
		msg4.addStringPart("", "");
		new AsyncHttp(Constants.ruleCondition, msg4) {
			@Override
			public boolean handleMessage(Message msg) {
				LogAndToast.d("ruleCondition:" + msg.getData().getString("json"));
				List<RuleConditionII> list;
				try {
					JSONObject sss = new JSONObject(msg.getData().getString("json"));
					list = JsonUtil.getListByJsonString(sss.getJSONArray("result").toString(), RuleConditionII.class);
					helper.delRule();
					for (int i = 0; i < list.size(); i++) {
						helper.saveRule(list.get(i));
					}


				} catch (JSONException e) {
					e.printStackTrace();
				}

				return super.handleMessage(msg);
			}
		};
	}

	/**
	 * Next page for the no-argument getCustomer; it starts at 1 and is only ever increased in this
	 * class, never reset.
	 */
	int page = 1;

	/**
	 * 会员列表获取
	 */
	public void getCustomer(int page , int levelID, String keyword, int mid) {
		// The page parameter hides the field, so this call does not move the paging of
		// getCustomer(). Filters are sent only when mid or levelID is above 0 or keyword is not
		// empty, and results are merged by requestAndUpdateLocal without clearing anything.
		LogAndToast.d("GET_MEMBER_LIST BY  PAGE BY ID BY KEY : page page " + page);
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("managerId", "" + AppContext.MANAGER_ID);
		body.addStringPart("pageIndex", "" + page);
		body.addStringPart("pageSize", "100");
		if (mid >0) {
			body.addStringPart("mid", mid+"");
		}
		if (levelID>0) {
			body.addStringPart("levelId", levelID+"");
		}
		if (!OtherUtil.isNullOrEmpty(keyword)) {
			body.addStringPart("keyword", keyword+"");
		}
		
		requestAndUpdateLocal(body);
	}

	public void getCustomer() {
		// Loads all customers page by page, 489 per page. Page 1 clears the table first; each
		// non-empty page raises page and requests the next, so the chain ends at the first empty
		// page. A reply with any other code ends the chain and calls f5Customer with 1 instead of
		// 0.
		LogAndToast.i("getCustomer page:" + page);
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("managerId", "" + AppContext.MANAGER_ID);
		body.addStringPart("pageIndex", "" + page);
		body.addStringPart("pageSize", "489");
		new AsyncHttp(Constants.GET_MEMBER_LIST_URL2, body) {

			@Override
			public boolean handleMessage(Message msg) {
				LogAndToast.d("GET_MEMBER_LIST:" + msg.getData().getString("json"));
				try {
					JSONObject object2 = new JSONObject(msg.getData().getString("json"));
					int state = object2.getInt("code");
					if (state == 1) {
						List<CustomerInfo> list = JsonUtil.getListByJsonString(object2.getString("result"),CustomerInfo.class);
						if (page==1) 
							dbhelper.delAllCustomer();
						for (int i = 0; i < list.size(); i++) {
							dbhelper.saveNewCustomer(list.get(i));
						}
						OtherUtil.f5Customer(context,0);
						// 使用递归
						if (list.size() > 0) {
							page++;
							getCustomer();
						}
					}else{
						OtherUtil.f5Customer(context,1);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return super.handleMessage(msg);
			}
		};
	}
	private void requestAndUpdateLocal(MultipartFormDataBody body){
		// Saves each customer of a code 1 reply with saveCustomer, then calls f5Customer with 1;
		// other codes change nothing.
		new AsyncHttp(Constants.GET_MEMBER_LIST_URL2, body) {
			@Override
			public boolean handleMessage(Message msg) {
				LogAndToast.d("GET_MEMBER_LIST:" + msg.getData().getString("json"));
				try {
					JSONObject object2 = new JSONObject(msg.getData().getString("json"));
					int state = object2.getInt("code");
					if (state == 1) {
						List<CustomerInfo> list = JsonUtil.getListByJsonString(object2.getString("result"),CustomerInfo.class);
						for (int i = 0; i < list.size(); i++) {
							LogAndToast.i("getCustomerBalance::"+list.get(i).getCustomerBalance());
							dbhelper.saveCustomer(list.get(i));
						}
						OtherUtil.f5Customer(context,1);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

				return super.handleMessage(msg);
			}
		};
	}
	


	public void getVerifyCodePaids(String verifyCode, String orderCode, int type){
		// On code 1, all campaigns are deleted before the list is parsed, so a reply whose result
		// fails to parse leaves the table empty.
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("verifyCode", verifyCode);
		body.addStringPart("orderCode", orderCode);
		body.addStringPart("type", type+"");
		
		new AsyncHttp(Constants.GetVerifyCodePaids, body) {
			@Override
			public boolean handleMessage(Message msg) {
				LogAndToast.d("GetVerifyCodePaids:" + msg.getData().getString("json"));
				try {
					JSONObject object2 = new JSONObject(msg.getData().getString("json"));
					int state = object2.getInt("code");
					if (state == 1) {
						helper.delCampaign();
						List<CampaignInfo> list;
						list = JsonUtil.getListByJsonString(object2.getJSONArray("result").toString(), CampaignInfo.class);
						for (int i = 0; i < list.size(); i++) {
							helper.saveCampaign(list.get(i));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return super.handleMessage(msg);
			}
		};
	}
	
	// 将 HHmm 形式的整数转成 HH:mm
	private String intToStingTime(int t) {
		// Pads to four digits first: 930 becomes "0930" and then 09:30; longer numbers keep only
		// their first four digits, so 12345 gives 12:34.
		String tt = t + "";
		while (tt.length() < 4) {
			tt = "0" + tt;
		}
		return tt.substring(0, 2) + ":" + tt.substring(2, 4);

	}
}
