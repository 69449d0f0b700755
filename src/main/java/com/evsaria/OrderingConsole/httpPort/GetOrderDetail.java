/*
 * Returns one order with its dishes. The order is looked up by "orderCode" when that parameter is
 * given, otherwise by the numeric "orderId". The order's dishes are then fetched by the stored
 * order code, and each is joined with its DishInfo for name, unit, kitchen id and prices. The
 * reply is code 1 with an object holding the order totals and a "menu" array. A zero id gives code
 * 0, while a missing order or dish list gives code 1 with the string "[]". Element 10 of
 * MyShared.getMs() switches time-billed dishes to a minute label.
 */
package com.evsaria.OrderingConsole.httpPort;

import android.content.Context;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderDetail {
	public GetOrderDetail(Context context,Multimap p,AsyncHttpServerResponse response) throws JSONException{	
        DatabaseHelper helper=new DatabaseHelper(context);
        // Read once per request; only the value 1 enables the minute handling below.
        int exact = new MyShared(context).getMs()[10];
		
		String orderId = p.getString("orderId");
		String orderCode = p.getString("orderCode");
		int oi = 0;
		// An empty orderId leaves oi at 0 and the request is refused below even when orderCode is
		// present, because the id check comes first.
		if (!orderId.equals("")) {
			oi = Integer.parseInt(orderId);
		}
			if (oi == 0) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("code", 0);
				jsonObject.put("result", "请求数据失败...");
				response.send(jsonObject);
			} else {
				List<OrderingInfo> listOrdering;
				// A non-empty orderCode takes priority, and orderId then only serves as the
				// nonzero gate.
				if (!OtherUtil.isNullOrEmpty(orderCode)) {
					listOrdering = helper
							.getOrders(orderCode);
				} else {
					listOrdering = helper
							.getOrderById(oi);
				}

				if (listOrdering == null || listOrdering.size() <= 0) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("code", 1);
					jsonObject.put("result", "[]");
					response.send(jsonObject);
				} else {
					// 订单json
					JSONObject jsonObjectResult = new JSONObject();
					// Only the first row is reported, even if the lookup returns several. Its
					// order code, not the request parameter, is used to fetch the dishes.
					OrderingInfo oi0 = listOrdering.get(0);
					jsonObjectResult.put("orderId",oi0.getOrderId()+"");
					jsonObjectResult.put("orderCode",oi0.getOrderCode()+"");
					jsonObjectResult.put("price",oi0.getPrice());
					jsonObjectResult.put("disPrice",oi0.getDiscountPrice());

					// 获取该订单的所有菜品
					List<OrderDish> listOrderDish = helper.getOrderDish(oi0.getOrderCode());
					// 菜品数组
					if (listOrderDish != null) {
						JSONArray jsonArray = new JSONArray();
						for (int i = 0; i < listOrderDish.size(); i++) {
							OrderDish od = listOrderDish.get(i);
							JSONObject jsonObjectMenu = new JSONObject();
							jsonObjectMenu.put("id", od.getId());
							jsonObjectMenu.put("menuId", od.getDishId());
							DishInfo orderDish = helper.getDishById(od.getDishId());
							jsonObjectMenu.put("menuName", orderDish.getName());
							jsonObjectMenu.put("remark","");
							jsonObjectMenu.put("tastes", od.getTastes());
							jsonObjectMenu.put("unitCode",orderDish.getUnitCode());
							jsonObjectMenu.put("amount", orderDish.getAmount());
							
							// Quantities may use a comma as the decimal separator, e.g. "1,5" is
							// parsed as 1.5; dish_numbers still carries the raw string.
							double dishCountNum=Double.parseDouble(od.getNums().replace(",", "."));
							jsonObjectMenu.put("dishCountNum", dishCountNum);
							jsonObjectMenu.put("kid", orderDish.getKitId());
							jsonObjectMenu.put("originalPrice",orderDish.getTimePrice());
							
							jsonObjectMenu.put("foodUnits",od.getFoodUnits());
							jsonObjectMenu.put("dish_numbers",od.getNums());
							jsonObjectMenu.put("isDiscount",od.getIsDiscount());
							jsonObjectMenu.put("timeMillis",od.getData1());
							
							Double numsDouble = Double.parseDouble(od.getNums().replace(",","."));
                            Double getTimePrice =Double.parseDouble(orderDish.getTimePrice());

                            double price = Double.parseDouble(orderDish.getPrice());
                            // When exact is 1 and the dish's unit code equals
                            // AppContext.TIME_UNIT_CODE, the regular price is passed through
                            // Arith.chu with 60 and 2 and labelled in minutes. Otherwise the
                            // stored unit name is sent and price stays the regular price.
                            if(exact==1 && orderDish.getUnitCode() == AppContext.TIME_UNIT_CODE){
                                price = Arith.chu(price, 60d,2);//单价精确到 分钟
                                jsonObjectMenu.put("unitCodename", "分钟");
                            }else{
                            	jsonObjectMenu.put("unitCodename", orderDish.getUnitCodename());
                            }                            
                            
                            jsonObjectMenu.put("price",price);
                            
                            // actualPrice uses the time price times the quantity, e.g. "12" and
                            // "1,5" give 12.0 * 1.5 = 18.0, while the price key holds the regular
                            // price.
                            jsonObjectMenu.put("actualPrice",getTimePrice*numsDouble);
                            
							jsonArray.put(jsonObjectMenu);
						}
						jsonObjectResult.put("menu", jsonArray);
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("code", 1);
						jsonObject.put("result", jsonObjectResult);
						response.send(jsonObject);
						LogAndToast.i(jsonObjectResult + "");
					} else {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("code", 1);
						jsonObject.put("result", "[]");
						response.send(jsonObject);
					}

				}
			}
		}        
}
