/*
 * Answers a menu request for one dish category: it parses the "cid" parameter, loads that
 * category's dishes through DatabaseHelper and sends them as a JSON envelope with code 1 and a
 * "result" array. Each dish object carries the price in effect at request time, picture and unit
 * fields defaulted to empty strings, and, for set meals, nested choice groups with their
 * selectable dishes and those dishes' tastes. All work happens in the constructor, which sends one
 * response on each path that completes.
 */
package com.evsaria.OrderingConsole.httpPort;

import android.content.Context;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroup;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishs;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMenu {
	public GetMenu(Context context,Multimap p,AsyncHttpServerResponse response) throws JSONException{
		// A missing, empty or non-numeric cid ends up as 0. For example, "abc" makes parseInt
		// throw and ci stays 0, so every bad value reaches the failure reply below.
		String cid = p.getString("cid");
		int ci = 0;
		if (cid != null && !cid.equals("")) {
			try {
				ci=Integer.parseInt(cid);
			} catch (NumberFormatException e) {
				ci = 0;
			}
		}
			// Zero and negative ids, such as cid "-3", are refused with code 0 and a message
			// before any database work.
			if (ci <= 0) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("code",0);
				jsonObject.put("msg", "获取失败...请传入正常的分类id");
				response.send(jsonObject);
				return ;
			} else {
				
				DatabaseHelper helper = new DatabaseHelper(context);
				// 获取菜品
				List<DishInfo> listDishInfo = helper
						.getDishList(ci);
				// 将菜品以json发送
				JSONArray jsonArray = new JSONArray();

				// An empty category still counts as success: code 1 with an empty result array,
				// which clients can tell apart from the code 0 reply for a bad id.
				if (listDishInfo == null || listDishInfo.size() == 0) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("code", 1);
					jsonObject.put("result", jsonArray);
					response.send(jsonObject);
				} else {
					for (int i = 0; i < listDishInfo.size(); i++) {
						DishInfo df = listDishInfo.get(i);
						JSONObject jsonObjectResult = new JSONObject();
						jsonObjectResult.put("menuId", df.getDishId());
						jsonObjectResult.put("unitCode", df.getUnitCode());
						
						jsonObjectResult.put("unitCodename", df.getUnitCodename());
						
						// Null strings are swapped for "" because JSONObject.put with a null value
						// removes the key, and the key would vanish from the dish object.
						String unidtsNameByCode = df.getUnitsNameByCode() == null ? "" : df.getUnitsNameByCode();
						jsonObjectResult.put("unitsNameByCode", unidtsNameByCode);
						
						jsonObjectResult.put("menuName", df.getName());
						// 计算限时价格
						if (df.getStartDate() == 0 || df.getStopDate() == 0) {
							jsonObjectResult.put("price", df.getPrice());
						} else {
							boolean islimited = TimeUtil.isInTime(
									df.getStartDate(), df.getStopDate(),
									df.getStartTime(), df.getStopTime());
							if (islimited) {
								jsonObjectResult.put("price",
										df.getTimePrice());
							} else {
								jsonObjectResult.put("price",
										df.getPrice());
							}
						}
						String picurl = df.getData1() == null ? ""
								: df.getData1();
						String bigPicUrl = df.getData2() == null ? ""
								: df.getData2();
						jsonObjectResult.put("picurl", picurl);
						jsonObjectResult.put("bigPicUrl", bigPicUrl);
						jsonObjectResult.put("remark", "");
						jsonObjectResult.put("amount", df.getAmount());
						jsonObjectResult.put("state", df.getState());
						jsonObjectResult.put("isOutsell",
								df.getIsOutsell());
						jsonObjectResult.put("tastes", df.getTastes());
						jsonObjectResult.put("kid", df.getKitId());
						// originalPrice always holds the regular price, so while a time price is
						// active the client gets both, e.g. price 8 beside originalPrice 10.
						jsonObjectResult.put("originalPrice",
								df.getPrice());
						jsonObjectResult.put("isDiscount",df.getIsDiscount());
						jsonObjectResult.put("isDel", df.getIsDel());
						String t9key = df.getData4();
						if (StringUtils.isEmpty(t9key)) {
							t9key = "";
						}
						jsonObjectResult.put("t9key", t9key);
						// getData7 feeds dishType, and the value 1 is the only one that triggers
						// the set-meal block.
						int dishType = df.getData7();
						jsonObjectResult.put("dishType",dishType);
						// 如果是套餐
						if (dishType==1) {
							// If getSetMealGroupsAndDishes returns null or an empty list, the
							// "comboGroups" key is left out entirely instead of being sent as an
							// empty array.
							List<SetMealGroup> combos = helper.getSetMealGroupsAndDishes(df.getDishId());
							if(combos!=null&&combos.size()>0){
								JSONArray comboGroups = new JSONArray();
								for (SetMealGroup smg : combos) {
									JSONObject comboGroupItem = new JSONObject();
									comboGroupItem.put("dishId",smg.getDishId());
									comboGroupItem.put("groupId",smg.getGroupId());
									comboGroupItem.put("groupName",smg.getGroupName());
									// The JSON names differ from the getters: totalNum comes from
									// getContainNum and needChooseNum from getSelectedNum.
									comboGroupItem.put("totalNum",smg.getContainNum());
									comboGroupItem.put("needChooseNum",smg.getSelectedNum());
									// The group object is appended before its dishes are attached.
									// The later put of "groupDishes" still shows up in the output
									// because the array holds that same object.
									comboGroups.put(comboGroupItem);
									LogAndToast.i("SetMealGroup ........."+smg.getGroupName());
									//加入分组菜品
									List<SetMealGroupDishs> groupDishses = smg.getCanChoosedDishes();
									if(null!=groupDishses&&groupDishses.size()!=0){
										JSONArray groupDishArray = new JSONArray();
										for (SetMealGroupDishs groupDish : groupDishses) {
											JSONObject groupDishItem = new JSONObject();
											groupDishItem.put("groupId",groupDish.getGroupId());
											groupDishItem.put("groupDishId",groupDish.getSubDishId());
											groupDishItem.put("groupDishName",groupDish.getDishName());
											groupDishItem.put("groupDishNum",groupDish.getDishNum());
											groupDishItem.put("groupDishUnitName",groupDish.getUnitName());
											// Each selectable dish is looked up again by id only
											// for its tastes; an id that returns no DishInfo
											// yields "" instead of failing.
											DishInfo dishInfo = helper.getDishById((int)groupDish.getSubDishId());
											String taste="";
											if(dishInfo!=null){
												taste = dishInfo.getTastes();
											}
											groupDishItem.put("groupDishTastes",taste);
											groupDishArray.put(groupDishItem);
										}
										comboGroupItem.put("groupDishes",groupDishArray);
									}
								}
								jsonObjectResult.put("comboGroups",comboGroups);
							}
						}
						jsonArray.put(jsonObjectResult);
					}
					LogAndToast.i("pic\n" + jsonArray);
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("code", 1);
					jsonObject.put("result", jsonArray);
					response.send(jsonObject);
				}

			}
		
	}

}
