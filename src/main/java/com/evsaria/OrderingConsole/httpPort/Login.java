/*
 * Authenticates a device and a user. The terminal must be bound, meaning its device code is found
 * by getMacList, unless AppContext.shopId is "10012"; its bound types must also include the
 * requested "evsariaType". Type "5" then gets the first binding's ip and type with no password
 * check. Any other type needs a matching, active manager row, whose fields come back under code 1.
 * Each refusal is code 0 with a message.
 */
package com.evsaria.OrderingConsole.httpPort;

import android.content.Context;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.MacInfo;
import com.evsaria.OrderingConsole.managerData.info.ManagerInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Login {
	public Login(Context context,Multimap p,AsyncHttpServerResponse response,String deviceCode) throws JSONException{
		DatabaseHelper helper = new DatabaseHelper(context);
		String loginName = p.getString("loginName");

		String loginPass = p.getString("loginPass");
		loginPass = OtherUtil.isNullOrEmpty(loginPass) ? "" : loginPass;
		// The password reaches getManager in lower case, e.g. "AbC" as "abc", and a missing one
		// becomes "".
		loginPass = new String(loginPass).toUpperCase().toLowerCase();
		/* 绑定终端 */
		List<MacInfo> list = helper.getMacList(deviceCode.toLowerCase());
		// For shop id "10012", an empty binding list does not cause a refusal here.
		if ((list==null||list.isEmpty())&&!AppContext.shopId.equals("10012")) {// 无绑定
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("code", 0);
			jsonObject.put("msg", "终端未绑定...");
			response.send(jsonObject);
		} else {
			boolean isBand = false;
			String type = p.getString("evsariaType");
			// Each binding's data3 holds comma-separated types; e.g. evsariaType "2" matches
			// "1,2,5". The break exits only the inner loop, so later bindings are still scanned,
			// which cannot reset isBand.
			for (int i = 0; i < list.size(); i++) {
				String[] dType = list.get(i).getData3().split(",");
				for (int j = 0; j < dType.length; j++) {
					LogAndToast.i("mactypes   " + dType[j]);
					if (type.equals(dType[j])) {
						isBand = true;
						break;
					}
				}
			}
			if (isBand == false) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("code", 0);
				jsonObject.put("msg", "终端类型未绑定...");
				response.send(jsonObject);
			} else {
				if (type.equals("5")) {
					JSONObject jsonObject = new JSONObject();
					JSONObject object = new JSONObject();
					// data4 and data1 come from the first binding, which need not be the one whose
					// types matched.
					String ip = list.get(0).getData4();
					int pType = list.get(0).getData1();
					object.put("ip", ip);
					object.put("type", pType);
					jsonObject.put("code", 1);
					jsonObject.put("msg", object);
					response.send(jsonObject);
				} else {
					List<ManagerInfo> listMangerInfo = helper
							.getManager(loginName, loginPass);
					if (listMangerInfo == null || listMangerInfo.size() <= 0) {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("code", 0);
						jsonObject.put("msg", "用户名或密码错误...");
						response.send(jsonObject);
					} else {
						ManagerInfo mi = listMangerInfo.get(0);
						// A stat of 0 refuses the login even when the name and password match.
						if (mi.getStat() == 0) {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("code", 0);
							jsonObject.put("msg", "账户已经停用...");
							response.send(jsonObject);
						} else {
							JSONObject jsonObjectResult = new JSONObject();
							jsonObjectResult.put("managerId", mi.getManagerId());
							jsonObjectResult.put("restaurantId",mi.getRestaurantId());
							jsonObjectResult.put("realName", mi.getRealName());
							jsonObjectResult.put("loginName", mi.getLoginName());
							jsonObjectResult.put("loginPass", mi.getLoginPass());
							jsonObjectResult.put("managerRoot",mi.getManagerRoot());
							// createTime and lastTime are always sent as empty strings.
							jsonObjectResult.put("createTime", "");
							jsonObjectResult.put("lastTime", "");
							jsonObjectResult.put("loginCount",mi.getLoginCount());
							jsonObjectResult.put("state", mi.getStat());
							jsonObjectResult.put("isDel", mi.getIsDel());
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("code", 1);
							jsonObject.put("result", jsonObjectResult);
							response.send(jsonObject);
						}

					}
				}
			}
		}
	}
}
