/*
 * Turns a JSON sync payload into rows in local database tables by building multi-row INSERT
 * statements as text and running them through DatabaseHelper.exSql. The constructor fixes the
 * payload, context, handler and parse type, and doInBackground uses the type to pick one of four
 * parse methods. Each method walks a JSON array, appends one parenthesised value tuple per item
 * with text quoted through escapeSql, and runs the statement every 500 rows and once more at the
 * end. Only the dish path stops the progress dialog and posts a status string to the handler; the
 * others return a boolean that doInBackground discards.
 */
package com.evsaria.OrderingConsole.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;

import net.tsz.afinal.core.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class asynTaskForSyncData extends AsyncTask<String, Integer, Boolean> {

	private Context context;
	/**
	 * Chooses the parse method in doInBackground; it is set only by the constructor.
	 */
	private int curType;
	private String jsonStr;
	/**
	 * Used only by the dish path, which posts a Message whose obj is a status string; the other
	 * parse types never touch it.
	 */
	private Handler handler;

	// 解析类型
	public static final int PARSE_TYPE_MEMBER = 9;
	public static final int PARSE_TYPE_DISH = 10;
	public static final int PARSE_TYPE_DISH_IN_TYPE = 11;
	public static final int PARSE_TYPE_COMBO = 12;
	/**
	 * No case in doInBackground matches this value, so a task built with it falls to default and
	 * inserts nothing.
	 */
	public static final int PARSE_TYPE_DISH_TYPE = 13;

	/**
	 * 构造方法
	 * 
	 * @param memberJson
	 *            需要解析的json字符传
	 * @param context
	 *            上下文
	 * @param curType
	 *            当前解析类型
	 */
	public asynTaskForSyncData(String memberJson, Context context,
			Handler handler, int curType) {
		// Only stores its arguments; parsing starts when the task executes, and any strings passed
		// to execute are ignored because doInBackground reads jsonStr instead.
		this.jsonStr = memberJson;
		this.context = context;
		this.handler = handler;
		this.curType = curType;
	}

	/**
	 * Runs as the task's background step; the boolean from the chosen parse method is dropped, so
	 * success or failure is visible only through the handler, and only for the dish type.
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		// PARSE_TYPE_DISH_IN_TYPE runs parseDishTypeData, which fills both DishTypeInfo and
		// DishAndType.
		switch (curType) {
		case PARSE_TYPE_MEMBER:// 会员数据解析
			parseMemberJson();
			break;
		case PARSE_TYPE_DISH:// 菜单数据解析
			parseDishData();
			break;
		case PARSE_TYPE_DISH_IN_TYPE:// 分类数据解析
			parseDishTypeData();
			break;
		case PARSE_TYPE_COMBO:// 套餐数据解析
			parseComboData();
			break;
		default:
			break;
		}
		// Returns false for every type, whatever the parse outcome.
		return false;
	}

	// 转义单引号，防止拼接SQL时出错
	private static String escapeSql(String value) {
		// Doubling each single quote keeps text inside its SQL literal, e.g. O'Neil becomes
		// O''Neil; a null stays null, and StringBuilder then appends the four letters null.
		return value == null ? null : value.replace("'", "''");
	}

	// 停止进度框并通知更新失败
	private void notifyDishSyncFailed() {
		// handler must be non-null here, as obtainMessage is called on it directly.
		OtherUtil.stopPD();
		Message msg = handler.obtainMessage();
		msg.obj = "更新失败！";
		handler.sendMessage(msg);
	}

	/**
	 * 
	 * @Description:解析会员获取到的json
	 * @return 解析是否成功
	 */
	private boolean parseMemberJson() {
		// 判断获取的json是否为空
		if (TextUtils.isEmpty(jsonStr)) {
			return false;
		}
		// Its 34 columns must match, one for one and in this order, the values appended per member
		// below; data1 comes before data0 in both lists.
		String sqlHeader = "INSERT INTO "
				+ "com_evsaria_OrderingConsole_managerData_info_CustomerInfo (mid"
				+ ",userName" + ",ismember" + ",tel" + ",levelId"
				+ ",levelName" + ",sex" + ",birthDay" + ",memberCardId"
				+ ",loginPwd" + ",payPwd" + ",address" + ",remark"
				+ ",customerBalance" + ",customerIntegral" + ",recommendTel"
				+ ",clerkManagerId" + ",totalConsumption" + ",reserveTimes"
				+ ",takeAwayTimes" + ",orderTimes" + ",queueTimes"
				+ ",isEnabled" + ",giftMoney" + ",data1" + ",data0" + ",data2"
				+ ",data3" + ",data4" + ",data5" + ",data6" + ",data7"
				+ ",data8" + ",data9" + ") VALUES ";
		// Members are inserted in batches of at most 500 rows per INSERT.
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		StringBuilder sb = new StringBuilder(5000);
		sb.append(sqlHeader);
		try {
			// "result" is read with getString and parsed again, so it may arrive either as a JSON
			// array or as a string holding one.
			JSONObject jsonObjRoot = new JSONObject(jsonStr);
			// 取出result字段
			String resultStr = jsonObjRoot.getString("result");
			// 将json字符串转换为jsonArray对象
			JSONArray jsonMembers = new JSONArray(resultStr);
			int len = jsonMembers.length();
			for (int i = 0; i < len; i++) {
				JSONObject memberItem = jsonMembers.getJSONObject(i);
				// 每500条数据执行一次插入，执行完成之后清空StringBuilder缓存sb
				if (i % 500 == 0) {
					// For 1200 members: at i=0 the header is reset with no flush, at i=500 rows
					// 0–499 run, at i=1000 rows 500–999 run, and the final exSql runs rows
					// 1000–1199.
					if (i >= 500) {
						databaseHelper.exSql(sb.toString());
					}
					sb.delete(0, sb.length());
					sb.append(sqlHeader);
				} else {
					sb.append(",");
				}
				sb.append("(");
				long mid = memberItem.getLong("mid");
				sb.append(mid);
				String userName = memberItem.getString("userName");
				// Text fields are wrapped in quotes after escaping; numeric fields such as mid are
				// appended bare.
				sb.append(",'").append(escapeSql(userName)).append("'");
				int isMember = memberItem.getInt("ismember");
				sb.append(",").append(isMember);
				String tel = memberItem.getString("tel");
				sb.append(",'").append(escapeSql(tel)).append("'");
				int levelId = memberItem.getInt("levelId");
				sb.append(",").append(levelId);
				String levelName = memberItem.getString("levelName");
				sb.append(",'").append(escapeSql(levelName)).append("'");
				int sex = memberItem.getInt("sex");
				sb.append(",").append(sex);
				String birthDay = memberItem.getString("birthDay");
				sb.append(",'").append(escapeSql(birthDay)).append("'");
				String memberCardId = memberItem.getString("memberCardId");
				sb.append(",'").append(escapeSql(memberCardId)).append("'");
				String loginPwd = memberItem.getString("loginPwd");
				sb.append(",'").append(escapeSql(loginPwd)).append("'");
				String payPwd = memberItem.getString("payPwd");
				sb.append(",'").append(escapeSql(payPwd)).append("'");
				String address = memberItem.getString("address");
				sb.append(",'").append(escapeSql(address)).append("'");
				String remark = memberItem.getString("remark");
				sb.append(",'").append(escapeSql(remark)).append("'");
				double customerBalance = memberItem
						.getDouble("customerBalance");
				sb.append(",").append(customerBalance);
				double customerIntegral = memberItem
						.getDouble("customerIntegral");
				sb.append(",").append(customerIntegral);
				String recommendTel = memberItem.getString("recommendTel");
				sb.append(",'").append(escapeSql(recommendTel)).append("'");
				String clerkManagerId = memberItem.getString("clerkManagerId");
				sb.append(",'").append(escapeSql(clerkManagerId)).append("'");
				double totalConsumption = memberItem
						.getDouble("totalConsumption");
				sb.append(",").append(totalConsumption);
				int reserveTimes = memberItem.getInt("reserveTimes");
				sb.append(",").append(reserveTimes);
				int takeAwayTimes = memberItem.getInt("takeAwayTimes");
				sb.append(",").append(takeAwayTimes);
				int orderTimes = memberItem.getInt("orderTimes");
				sb.append(",").append(orderTimes);
				int queueTimes = memberItem.getInt("queueTimes");
				sb.append(",").append(queueTimes);
				int isEnabled = memberItem.getInt("isEnabled");
				sb.append(",").append(isEnabled);
				double giftMoney = memberItem.getDouble("giftMoney");
				sb.append(",").append(giftMoney);
				String data1 = memberItem.getString("data1");
				sb.append(",'").append(escapeSql(data1)).append("'");
				String data0 = memberItem.getString("data0");
				sb.append(",'").append(escapeSql(data0)).append("'");
				String data2 = memberItem.getString("data2");
				sb.append(",'").append(escapeSql(data2)).append("'");
				String data3 = memberItem.getString("data3");
				sb.append(",'").append(escapeSql(data3)).append("'");
				String data4 = memberItem.getString("data4");
				sb.append(",'").append(escapeSql(data4)).append("'");
				// Fills data5 with an empty string and data6 through data9 with 0; these columns
				// are not read from the JSON.
				sb.append(",'").append("'");
				sb.append(",").append(0);
				sb.append(",").append(0);
				sb.append(",").append(0);
				sb.append(",").append(0);
				sb.append(")");
			}
			// Flushes the last batch. A JSONException part-way leaves earlier batches inserted.
			databaseHelper.exSql(sb.toString());
			return true;
		} catch (JSONException e) {
			// With an empty result array, the final exSql above still runs, but only with the
			// header and no row values.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 菜品数据解析
	 * @return
	 */
	private boolean parseDishData() {
		// 判断获取的json是否为空
		if (!TextUtils.isEmpty(jsonStr)) {
			StringBuilder sb = new StringBuilder(2000);
			// Holds 27 columns, matched in order by the values appended per dish; typeId is always
			// written as 0 here, and dish-to-type links go to DishAndType through
			// parseDishTypeData.
			String sqlHeader = "INSERT INTO DishInfo (startDate" + ",timePrice"
					+ ",stopDate" + ",unitsNameByCode" + ",count" + ",state"
					+ ",kitId" + ",amount" + ",startTime" + ",isDel"
					+ ",unitCodename" + ",name" + ",dishId" + ",unitCode"
					+ ",data1" + ",countL" + ",data4" + ",data2" + ",data8"
					+ ",data9" + ",data7" + ",stopTime" + ",price"
					+ ",isDiscount" + ",isOutsell" + ",typeId" + ",tastes"
					+ ") VALUES ";

			DatabaseHelper databaseHelper = new DatabaseHelper(context);
			int len;
			JSONObject jobRoot;
			JSONArray jaDishes;
			JSONObject dishItem;
			try {
				jobRoot = new JSONObject(jsonStr);
				// Unlike the member path, "result" must be a real JSON array, or getJSONArray
				// throws JSONException.
				jaDishes = jobRoot.getJSONArray("result");
				len = jaDishes.length();
				for (int i = 0; i < len; i++) {
					dishItem = jaDishes.getJSONObject(i);
					// 每500条数据执行一次插入，执行完成之后清空StringBuilder缓存sb
					if (i % 500 == 0) {
						if (i >= 500) {
							databaseHelper.exSql(sb.toString());
						}
						sb.delete(0, sb.length());
						sb.append(sqlHeader);
					} else {
						sb.append(",");
					}
					sb.append("(");
					String startDate = dishItem.getString("limitStartDate");
					if (startDate.equals("")) {
						startDate = "0";
					}
					// Date text has its dashes removed and is stored as a number, e.g. 2015-03-01
					// becomes 20150301. Empty becomes 0. Any other non-digit text throws
					// NumberFormatException, which is handled below.
					sb.append(Long.parseLong(startDate.replace("-", "")));

					// The JSON "price" fills the timePrice column, while "originalPrice" fills the
					// price column further on; both are stored as quoted text.
					String timePrice = dishItem.getString("price");
					sb.append(",'").append(escapeSql(timePrice)).append("'");

					String endDate = dishItem.getString("limitEndDate");
					if (endDate.equals("")) {
						endDate = "0";
					}
					sb.append(",")
							.append(Long.parseLong(endDate.replace("-", "")));

					String unitsNameByCode = dishItem
							.getString("unitsNameByCode");
					sb.append(",'").append(escapeSql(unitsNameByCode)).append("'");

					// The count column always gets 0, and countL later does too.
					sb.append(",").append(0);

					// state, kid, menuId, unitCode, isDiscount and isOutsell come as strings and
					// go through Integer.parseInt, so a non-numeric value raises
					// NumberFormatException and triggers the failure message.
					int state = Integer.parseInt(dishItem.getString("state"));
					sb.append(",").append(state);

					int kitId = Integer.parseInt(dishItem.getString("kid"));
					sb.append(",").append(kitId);

					String amount = dishItem.getString("amount");
					if (amount.equals("")) {
						// An empty amount is stored as -1.0; otherwise the text is parsed as a
						// float, e.g. "12" becomes 12.0.
						amount = "-1";
					}
					sb.append(",").append(Float.parseFloat(amount));

					String startTime = dishItem.getString("limitStartTime");
					if (startTime.equals("")) {
						startTime = "0";
					}
					// Colons are removed from the time, so "10:30" is stored as 1030 and an empty
					// value as 0.
					sb.append(",")
							.append(Integer.parseInt(startTime.replace(":", "")));

					int isDel = dishItem.getInt("isDel");
					sb.append(",").append(isDel);

					String unitCodename = dishItem.getString("unitCodename");
					sb.append(",'").append(escapeSql(unitCodename)).append("'");

					String name = dishItem.getString("menuName");
					sb.append(",'").append(escapeSql(name)).append("'");

					int dishId = Integer.parseInt(dishItem.getString("menuId"));
					sb.append(",").append(dishId);

					int unitCode = Integer.parseInt(dishItem
							.getString("unitCode"));
					sb.append(",").append(unitCode);

					String data1 = dishItem.getString("picurl");
					sb.append(",'").append(escapeSql(data1)).append("'");

					sb.append(",").append(0);

					// The chineseSpell value passes through StringUtils.abcTo123 before escaping
					// and goes into data4.
					String data4 = StringUtils.abcTo123(dishItem.getString("chineseSpell"));
					sb.append(",'").append(escapeSql(data4)).append("'");

					String data2 = dishItem.getString("bigPicUrl");
					sb.append(",'").append(escapeSql(data2)).append("'");

					int data8 = 0;
					sb.append(",").append(data8);
					int data9 = 0;
					sb.append(",").append(data9);

					int data7 = dishItem.getInt("dishAttribute");
					sb.append(",").append(data7);

					String stopTime = dishItem.getString("limitEndTime");
					if (stopTime.equals("")) {
						stopTime = "0";
					}
					sb.append(",")
							.append(Integer.parseInt(stopTime.replace(":", "")));
					
					String price=dishItem.getString("originalPrice");
					sb.append(",'").append(escapeSql(price)).append("'");
					
					int isDiscount = Integer.parseInt(dishItem
							.getString("isDiscount"));
					sb.append(",").append(isDiscount);
					
					int isOutsell = Integer.parseInt(dishItem
							.getString("isOutsell"));
					sb.append(",").append(isOutsell);
					
					int typeId = 0;
					sb.append(",").append(typeId);
					//口味
					String tastes=dishItem.getString("tastes");
					sb.append(",'").append(escapeSql(tastes)).append("'");
					sb.append(")");
				}
				databaseHelper.exSql(sb.toString());
				// The progress dialog is stopped and the handler is notified on success and on
				// failure. handler must be non-null for this type.
				OtherUtil.stopPD();
				Message msg=handler.obtainMessage();
				msg.obj="更新完成！";
				handler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
				notifyDishSyncFailed();
			} catch (NumberFormatException e) {
				e.printStackTrace();
				notifyDishSyncFailed();
			}
		}
		// Always returns false; an empty jsonStr inserts nothing, sends no message and leaves the
		// progress dialog running.
		return false;
	}
	/**
	 * 分类数据解析
	 * @return
	 */
	private boolean parseDishTypeData(){
		if(TextUtils.isEmpty(jsonStr)){
			return false;
		}
		StringBuilder sb=new StringBuilder(500);
		// Every type goes into this one INSERT with no 500-row split, so an empty result array
		// leaves only the header for the exSql call.
		String sqlHeader="INSERT INTO DishTypeInfo (typeName,data8,typeId,data9,data7) VALUES ";
		sb.append(sqlHeader);
		DatabaseHelper databaseHelper=new DatabaseHelper(context);
		try {
			JSONObject jobRoot = new JSONObject(jsonStr);
			JSONArray jaDishTypes = jobRoot.getJSONArray("result");
			int len = jaDishTypes.length();
			for (int i = 0; i < len; i++) {
				JSONObject dishTypeItem=jaDishTypes.getJSONObject(i);
				if (i > 0) {
					sb.append(",");
				}
				sb.append("(");
				
				String typeName = dishTypeItem.getString("cname");
				sb.append("'").append(escapeSql(typeName)).append("'");
				
				sb.append(",").append(0);
				
				// Only JSONException is caught in this method, so a cid that Integer.parseInt
				// rejects throws NumberFormatException out of it.
				int typeId = Integer.parseInt(dishTypeItem.getString("cid"));
				sb.append(",").append(typeId);
				
				sb.append(",").append(0);
				
				sb.append(",").append(0);
				sb.append(")");
			}
			// Types are written before the links are parsed; if "dishIndishClass" is missing
			// afterwards, the type rows are already inserted and the method returns false.
			databaseHelper.exSql(sb.toString());
			sb.delete(0, sb.length());
			String sqlHeader2="INSERT INTO DishAndType (typeId,dishId) VALUES ";
			// Each link item holds a type id in dishCId and a dish id in dishId, written as one
			// (typeId,dishId) pair per row.
			JSONArray jaDishInTypes= jobRoot.getJSONArray("dishIndishClass");
			len=jaDishInTypes.length();
			for(int i=0;i<len;i++){
				JSONObject dishInTypeItem = jaDishInTypes.getJSONObject(i);
				if(i%500==0){
					if(i>=500){
						databaseHelper.exSql(sb.toString());
					}
					sb.delete(0, sb.length());
					sb.append(sqlHeader2);
				}else{
					sb.append(",");
				}
				sb.append("(");
				int typeId = dishInTypeItem.getInt("dishCId");
				sb.append(typeId);
				int dishId=dishInTypeItem.getInt("dishId");
				sb.append(",").append(dishId);
				sb.append(")");
			}
			// With an empty link array sb remains empty after the delete above, so exSql receives
			// an empty string.
			databaseHelper.exSql(sb.toString());
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * 解析套餐数据
	 * @return
	 */
	private boolean parseComboData(){
		//判断json内容是否为空
		if(TextUtils.isEmpty(jsonStr)){
			return false;
		}else{
			//sb用来生成组ID的sql语句，sbDish用来生成组内的菜信息的sql语句
			StringBuilder sb=new StringBuilder(500);
			// Groups and their dishes are built in two separate buffers, each flushed on its own
			// 500-row schedule.
			StringBuilder sbDish=new StringBuilder(500);
			String sqlHeaderGroup=" INSERT INTO set_meal_group"+
					" (containNum,groupId,selectedNum,groupName," +
					"dishId) VALUES ";
			String sqlHeaderDish=" INSERT INTO SetMealGroupDishs"+
					"(groupId, dishTaste, subDishId, dishNum, dishName, unitName) VALUES ";
			DatabaseHelper databaseHelper=new DatabaseHelper(context);
			try{
				JSONObject jobRoot=new JSONObject(jsonStr);
				JSONArray array=jobRoot.getJSONArray("result");
				int groupLen=array.length();
				// Counts dish rows across all groups, because gdish lengths vary and the dish
				// buffer has to split on the running total rather than on i or j.
				int dishNum=0;
				for(int i=0;i<groupLen;i++){
					//每500条数据执行一次插入
					if(i%500==0){
						if(i>=500){
							databaseHelper.exSql(sb.toString());
						}
						sb.delete(0, sb.length());
						sb.append(sqlHeaderGroup);
					}else{
						sb.append(",");
					}
					JSONObject groupItem=array.getJSONObject(i);
					sb.append("(");
					int containNum=groupItem.getInt("containNum");
					sb.append(containNum);
					
					long groupId=groupItem.getLong("groupId");
					sb.append(",").append(groupId);
					
					int selectedNum=groupItem.getInt("selectedNum");
					sb.append(",").append(selectedNum);
					
					String groupName=groupItem.getString("groupName");
					sb.append(",'").append(escapeSql(groupName)).append("'");
					
					// This dishId belongs to the group row itself, separate from the subDishId of
					// each dish inside the group.
					long dishId=groupItem.getLong("dishId");
					sb.append(",").append(dishId);
					sb.append(")");
					JSONArray gdishes=groupItem.getJSONArray("gdish");
					int dishLen=gdishes.length();
					for(int j=0;j<dishLen;j++){
						// The check runs before dishNum++, so rows 0, 500, 1000 and so on start a
						// new statement; with groups of 300 and 250 dishes, the second group's
						// j=200 flushes 500 rows and the final flush carries 50.
						if(dishNum%500==0){
							if(dishNum>=500){
								databaseHelper.exSql(sbDish.toString());
							}
							sbDish.delete(0, sbDish.length());
							sbDish.append(sqlHeaderDish);
						}else{
							sbDish.append(",");
						}
						dishNum++;
						JSONObject groupDishItem=gdishes.getJSONObject(j);
						sbDish.append("(");
						
						// Each inner dish carries its own groupId from its JSON item rather than
						// taking groupId from the enclosing group.
						long groupIdDish=groupDishItem.getLong("groupId");
						sbDish.append(groupIdDish);
						
						String dishTaste=groupDishItem.getString("dishtaste");
						sbDish.append(",'").append(escapeSql(dishTaste)).append("'");
						
						long subDishId=groupDishItem.getLong("dishId");
						sbDish.append(",").append(subDishId);
						
						int subdishNum=groupDishItem.getInt("dishNum");
						sbDish.append(",").append(subdishNum);
						
						String dishName=groupDishItem.getString("dishName");
						sbDish.append(",'").append(escapeSql(dishName)).append("'");
						
						String unitName=groupDishItem.getString("unitName");
						sbDish.append(",'").append(escapeSql(unitName)).append("'");
						sbDish.append(")");
					}
				}
				// Runs the last group batch and then the last dish batch; if no group had any
				// dishes, sbDish never got its header and the second call receives an empty
				// string.
				databaseHelper.exSql(sb.toString());
				databaseHelper.exSql(sbDish.toString());
				return true;
			}catch(JSONException e){
				e.printStackTrace();
				return false;
			}
		}
	}
}
