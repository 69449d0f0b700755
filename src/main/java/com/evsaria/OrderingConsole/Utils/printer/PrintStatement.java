/*
 * Builds cashier and statement print jobs for one order and stores them for printing. Both print
 * methods read the order, its dishes, member, contact, desk and checkout records through
 * DatabaseHelper. They turn the dish lines into a JSON array of rows keyed by "type" (0 dish, 1
 * dish-type subtotal, 2 desk subtotal, 3 total), fill a PrintInfoII with header and payment text,
 * and save it with savePrintII. The constructor sets the title from the type code. After a save, a
 * Runnable posted 1200 ms later sends a type-4 intent through OtherUtil.sendToPrint. printSt first
 * recalculates the order through OrderUtil and reads the shared static OrderUtil.STATE_DISHS list.
 */
package com.evsaria.OrderingConsole.Utils.printer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OrderUtil;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.managerData.Shared.CacheFile;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderContact;
import com.evsaria.OrderingConsole.managerData.info.OrderDeliveries;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfoII;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishCoosed;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintStatement {

	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * constructs this object; that thread must have one.
	 */
	private Handler handler = new Handler();

	private DatabaseHelper helper;

	private MyShared myShared;

	private Context context;
	/** 当前订单编号 */
	private String orderCode;
	/** 当前订单类型 */
	private int type;

	/**
	 * Set by the constructor from the type code and changed in place by both print methods, so
	 * changes persist for later calls on the same instance.
	 */
	private String title;
	private String ip;
	/**
	 * Posted by the print methods only after savePrintII, so the type-4 notification follows the
	 * stored job by 1200 ms.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent();
			intent.putExtra("type", 4);
			OtherUtil.sendToPrint(context, intent);// 发送数据
		}
	};

	/**
	 * An unmatched type leaves title null. Type 3 sends a type-5 intent carrying orderCode
	 * immediately, during construction, before either print method is called.
	 */
	public PrintStatement(Context context, String orderCode, int type) {
		this.context = context;
		this.orderCode = orderCode;
		this.type = type;
		myShared = new MyShared(context);
		helper = new DatabaseHelper(context);

		// Several codes share a title, e.g. 0, 310 and 320 all print as the cashier slip; they
		// still differ later through the type checks in printSt.
		switch (type) {
		case -4:
			title = "配送单";
			break;
		case 1: // 预结单
			title = "预结单";
			break;
		case 0:
		case 310:
		case 320:
			title = "收银单";
			break;
		case 2:
			title = "收银对账单";
			break;
		case 3:// 重打结账单
			title = "收银单（重打）";
			Intent i = new Intent();
			i.putExtra("type", 5);
			i.putExtra("orderCode", orderCode);
			OtherUtil.sendToPrint(context, i);
			break;
		case 22:
		case 23:
			title = "对账单";
			break;
		case 32:
		case 35:
			title = "对账单";
			break;
		case 36:
			title = "对账单";
			break;
		case 37:
		case 38:
			title = "对账单（待确认）";
			break;
		default:
			break;
		}
	}


	/**
	 * Builds a statement from the caller's dishList. isAdd == 1 marks an add-on print: it appends
	 * a suffix to the title and keeps the data5 amount out of the total. printerIds pins the
	 * printer only when exactly one id is given.
	 */
	public void printStatement(List<OrderDish> dishList,int isAdd, int... printerIds) {
		// The order must exist; its manager id is read right away, so a null here stops the method
		// before anything is saved.
		OrderingInfo o = helper.getOrderByCode(orderCode);
		// 通过订单编号查询订单的会员
		helper.getOrderMember(orderCode);
		// 查询订单的管理员
		String oper = helper.getOperName(o.getManagerId());
		// 查询订单的菜品类型
		List<Integer> typeList = helper.getOrderDishType(orderCode);

		// Reassigned from data3 for every dish scanned, whether or not it matches. It therefore
		// ends as the data3 of the last entry in dishList, or stays "" when typeList is empty.
		String managerId = "";
		try {
			double yPrice = 0.0;
			double zPrice = 0.0;
			JSONArray array = new JSONArray();
			for (int i = 0; i < typeList.size(); i++) {
				int tId = typeList.get(i);
				LogAndToast.i("type-----id " + tId);
				DishTypeInfo dishType = helper.getDishType(tId);
				// A type id with no record still prints, under the fallback name "其他".
				String tName = dishType != null ? dishType.getTypeName() : "其他";
				double typePrice = 0.0;
				JSONObject obj = new JSONObject();
				// 判断是否有当前类型的菜品
				boolean isHasType = false;
				for (int j = 0; j < dishList.size(); j++) {
					OrderDish orderDish = dishList.get(j);

					// The order dish's data7 holds its type id, compared with the current
					// outer-loop type.
					int tOid = orderDish.getData7();
					managerId = orderDish.getData3();
					if (tId == tOid
							) {
						// 实时查询数据库获得当前菜品
						DishInfo dishInfo = helper.getDishById(orderDish
								.getDishId());
						// Setting index 10 equal to 1 switches time-unit dishes to per-minute
						// pricing below.
						int exact = myShared.getMs()[10];

						// Commas become dots so a quantity stored as "1,5" parses as 1.5.
						double count = Double.parseDouble(orderDish.getNums().replace(",", "."));
						// Charged line total = quantity × current unit price, e.g. 2 × 18.5 = 37.
						double price = Arith.cheng(count,
								orderDish.getTimePrice());

						// 原价为空时，取当前数据库的原价
						String data6 = orderDish.getData6();
						if (OtherUtil.isNullOrEmpty(data6)) {
							data6 = dishInfo.getPrice();
						}
						// Original line total uses data6, the recorded original unit price, e.g. 2
						// × 20 = 40.
						double yPrict = Arith.cheng(count,
								Double.parseDouble(data6));
						// 默认单位为数据库单位
						String dishfu = StringUtils.delDou0(count)
								+ dishInfo.getUnitCodename();
						// When exact == 1 and the dish uses the time unit, both prices are divided
						// by 60 (2 decimals) and multiplied by the count. For example, 30 per hour
						// for a count of 90 gives 0.5 × 90 = 45, and the count column uses the
						// dish's own foodUnits text.
						if (exact == 1
								&& dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE) {
							dishfu = orderDish.getFoodUnits();
							// 计时菜品按分钟换算价格
							price = Arith.cheng(
									Arith.chu(orderDish.getTimePrice(), 60, 2),
									count);
							yPrict = Arith.cheng(
									Arith.chu(Double.parseDouble(data6), 60, 2),
									count);
						}
						// 名字
						String name = dishInfo.getName();
						// A DishInfo data7 of 1 marks a set meal; the same flag later triggers the
						// component rows.
						if (dishInfo.getData7() == 1) {
							name = "(套)" + name;
						}

						// A charged total of exactly zero is labelled as a gift.
						if (price == 0) {
							name = name + "（赠送）";
						}
						// The discount ratio is timePrice / data6 rounded to 2 decimals, times 10.
						// For example, 8 / 10 gives 0.8 and prints "（8折）". Full price yields 10
						// and zero price yields 0, and neither is labelled.
						double zhekou = Arith.chu(orderDish.getTimePrice(),
								Double.parseDouble(data6), 2) * 10;
						if (zhekou != 10 && zhekou != 0) {
							name += "（"
									+ StringUtils.delDou0(zhekou)
									+ "折）";
						}

						// In a dish row, price is the original unit price, yPrice the original
						// line total and zPrice the charged line total.
						obj = new JSONObject();
						obj.put("type", 0);// 菜品
						obj.put("dishName", name);
						obj.put("count", dishfu);
						obj.put("price", StringUtils.addDou0(Double
								.parseDouble(data6)));
						obj.put("yPrice", StringUtils.addDou0(yPrict));
						obj.put("zPrice", StringUtils.addDou0(price));
						LogAndToast.i(" zzzzzzzzzzzz "+price);
						obj.put("deskName", "");
						obj.put("typeName", tName);
						array.put(obj);

						isHasType = true;// 有当前类型的菜品
						// The charged amount feeds both the type subtotal and the grand total, and
						// the original amount feeds yPrice.
						typePrice = Arith.jia(typePrice, price);
						zPrice = Arith.jia(zPrice, price);
						yPrice = Arith.jia(yPrice, yPrict);// 把当前菜品的原价加起来
						// 判断是否套餐 只有点套餐的时候才做操作
						if (dishInfo.getData7() == 1) {
							// 此套餐所选的菜品
							List<SetMealGroupDishCoosed> list = helper
									.getSetMealGroupChooseDishes(
											orderDish.getDishId(),
											Long.parseLong(orderDish.getData1()));
							// Each chosen component becomes a child row prefixed "->". Its count
							// is component quantity × ordered quantity plus the unit name. It
							// carries no price fields, so components never change any total. data1
							// of the set-meal dish must parse as a long.
							for (SetMealGroupDishCoosed smgdc : list) {
								DishInfo dishInfo2 = helper
										.getDishById((int) smgdc.getDishId());
								LogAndToast.i("333333333333333333333"+smgdc.getDishName());
								obj = new JSONObject();
								obj.put("type", 0);
								obj.put("dishName", "->" + smgdc.getDishName());
								obj.put("count", StringUtils.delDou0(smgdc.getDishNum()
										* count)
										+ dishInfo2.getUnitCodename());
								obj.put("typeName", tName);
								obj.put("deskName", "");
								array.put(obj);
							}

						}
					}
				}
				// 如果有当前类型的菜品 放到json数组中
				if (isHasType) {
					// The subtotal row is appended after that type's dish rows, so the array reads
					// dishes first, then the type total.
					obj = new JSONObject();
					obj.put("type", 1);// 类型
					obj.put("typeName", tName);
					obj.put("typePrice", StringUtils.addDou0(typePrice));
					array.put(obj);
				}
			}

			String address = "";
			// The client name is the default contact; delivery orders replace it below.
			String outName = o.getClientName();
			String outPhone = null;
			String outTime = null;
			String outremark = null;
			// 查询订单的会员 赋值
			String mName = "";
			String mPhone = "";
			OrderMember orderMember2 = helper.getOrderMember(o.getOrderCode());
			if (orderMember2 != null) {
				mName = orderMember2.getData3();
				mPhone = orderMember2.getPhone();
			}
			// 如果是外卖 把外卖信息Address->Remark都赋值
			if (o.getType() == 3) {
				// For order type 3 all contact fields come from the contact record, which must
				// exist for that type.
				OrderContact contact = helper.getOrderContact(orderCode);
				outName = contact.getName();
				outPhone = contact.getTel();
				address = contact.getAddress();
				outTime = contact.getTime();
				outremark = contact.getRemark();
			}
			// 查询餐桌
			String desknames ;
			int deskId = o.getDeskId();
			// The ids -111, 0, -113 and -114 are not looked up as desks. -114 prints o.getNum() in
			// the desk column and puts "-114" into address; the others take the name from
			// getDeskName(orderCode).
			if (deskId != -111
					&& deskId != 0
					&& deskId != -113
					&& deskId != -114) {
				// 查询订单的餐桌
				DesksInfo dInfo = helper.getDeskById(o.getDeskId());
				if (dInfo == null) {
					desknames = "";
				} else {
					desknames = dInfo.getName();
				}
			} else {
				if (deskId == -114) {
					// 会员单
					desknames = o.getNum();
					address = "-114";
				} else {
					desknames = helper.getDeskName(orderCode);
				}
			}
			CheckOutInfo info = helper.getCKInfo(orderCode);
			if (info == null) {
				info = new CheckOutInfo();
			}

			// Nothing is appended to this buffer in this method, so data1 is always just "对账单".
			StringBuffer sbZF = new StringBuffer();

			String data5 = o.getData5();
			// An empty data5 counts as 0; any other value must parse as a double.
			if (OtherUtil.isNullOrEmpty(data5)) {
				data5 = "0";
			}
			double wmf = Double.parseDouble(data5);

			String ip = "-104";

			if(isAdd==1){
				title = title + "（加）";
			}
			// 赋值组装printinfo对象
			PrintInfoII pInfoII = new PrintInfoII();
			// data5 joins the total only for non-add-on prints. For example, dishes 50 plus data5
			// 5 gives ocPrice 55.00, while with isAdd == 1 the total stays 50.00.
			if (wmf > 0 &&isAdd!=1) {
				pInfoII.setData3(wmf + "");
				zPrice = Arith.jia(zPrice,wmf);
			}
			// The type-3 total row is appended last, after every dish and subtotal row.
			JSONObject objOcPrice = new JSONObject();
			objOcPrice.put("type", 3);
			LogAndToast.i("ocPrice::::" + zPrice);
			objOcPrice.put("ocPrice", StringUtils.addDou0(zPrice));
			array.put(objOcPrice);

			pInfoII.setOrderCode(orderCode);
			pInfoII.setTitle(title);
			pInfoII.setType(type);
			pInfoII.setDesk(desknames);
			pInfoII.setMemberName(mName);
			pInfoII.setPhone(outPhone);
			pInfoII.setTime(System.currentTimeMillis() + "");
			pInfoII.setData2(o.getDate());
			// Delivery details are copied only when the desk id is not -114, a delivery time
			// exists and the order is type 3.
			if (deskId != -114
					&& !OtherUtil.isNullOrEmpty(outTime)
					&& o.getType() == 3) {
				pInfoII.setOutTime(outTime);
				pInfoII.setAddress(address);
				pInfoII.setName(outName);
				pInfoII.setPhone(outPhone);
			}
			// The member phone is stored in memberRemark, separate from the delivery phone.
			pInfoII.setMemberRemark(mPhone);
			pInfoII.setRemark(outremark);
			// 查询订单的管理员 赋值 管理员编号无效时 自助点单 否则获取对应姓名
			if(managerId!=null){
				try {
					int mid = Integer.parseInt(managerId.split(",")[0]);
					oper = helper.getOperName(mid);
				} catch (NumberFormatException e) {
					if(OtherUtil.isNullOrEmpty(managerId)){
						oper= "(自助操作)";
					}else{
						oper = managerId;
					}

				}
			}
			pInfoII.setOper(oper);

			pInfoII.setPrintIp(ip);
			// With no ids or several ids, data9 stays unset and the printer is chosen elsewhere.
			if (printerIds != null && printerIds.length == 1) {
				pInfoII.setData9(printerIds[0]);
			}
			pInfoII.setBody(array + "");
			pInfoII.setData1(sbZF + "对账单");

			pInfoII.setTop("");
			pInfoII.setBottom("");
			// A JSONException skips this save, but the runnable below is still posted.
			helper.savePrintII(pInfoII);// 保存数据
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.postDelayed(runnable, 1200);
	}

	/**
	 * 打印收银单
	 * @param cash 收现金
	 * @param zl 找零
	 * @param isUpfront 是否预付款
	 * @param balance 会员卡余额
	 */
	public  PrintInfoII printSt(String tag, String cash, String zl,
			boolean isUpfront, String balance,boolean idAdd, int... printerIds) {
		// tag is consulted only for type 310, where "-2" sets isPrint to 1. idAdd is passed
		// straight to calculateDis3. The job is returned only for types 22, 23 and 310; every
		// other type, and any JSONException, returns null.
		LogAndToast.i("222 cahs  "+cash);
		OrderingInfo o = helper.getOrderByCode(orderCode);
		// memberName gates the balance-payment lines later; a missing member suppresses them.
		OrderMember orderMember = helper.getOrderMember(orderCode);
		// 通过订单编号查询订单的会员
		String memberName = null;
		if (orderMember != null) {
			memberName = orderMember.getData3();
		}
		// 查询订单的管理员
		String oper = helper.getOperName(o.getManagerId());
		// 查询订单的餐桌号
		List<String> ocList = helper.getMemgerOc(orderCode);
		// 查询订单的菜品类型
		List<Integer> typeList = helper.getOrderDishType(orderCode);
		// 当前订单的所有菜品名及价格
		List<OrderDish> dishList = null;
		// 重新计算
		OrderUtil orderUtil = new OrderUtil(context);
		// This call must run before the next line: it fills the static OrderUtil.STATE_DISHS,
		// which dishList then refers to directly.
		if (idAdd) {
			orderUtil.calculateDis3(orderCode, true);
		}else{
			orderUtil.calculateDis3(orderCode, false);
		}
		// dishList is the static list itself, so the quantity filter below removes entries from
		// OrderUtil.STATE_DISHS too.
		dishList = OrderUtil.STATE_DISHS;

		// 待确认内容
		if (type == 37) {
			typeList = helper.getOrderDishTypeNC(orderCode);
			dishList = helper.getOrderDishNC(orderCode);
			LogAndToast.i(" 待确认 加22222");
		}else if (type == 38){
			// 所有
			dishList = helper.getOrderDishGroup(orderCode);
			LogAndToast.i(" 3833838383838 ");
		}
		
		// Entries with quantity ≤ 0 are dropped; an empty quantity counts as 0. i-- re-checks the
		// element that shifts into the freed slot, e.g. quantities [0, 0, 2] leave only [2].
		for (int i = 0; i < dishList.size(); i++) {
			String num = dishList.get(i).getNums()
					.replace(",", ".");
			if (OtherUtil.isNullOrEmpty(num)) {
				num = "0";
			}
			if (Double.parseDouble(num) <= 0) {
				dishList.remove(i);
				i--;
			}
		}
		// This overwrites the constructor's title on the instance, not just for this call.
		if (isUpfront) {
			title = "预付收银单";
		}

		String managerId = "";
		try {
			double yPrice = 0.0;// 原价
			double zPrice = 0.0;// 折后
			// 收银单的json串
			JSONArray array = new JSONArray();
			// There is always at least one section. With 0 or 1 codes the order prints as one
			// block; with 3 codes it prints three blocks, each ending in a type-2 desk row.
			int ocCount = 1;
			if (ocList != null && ocList.size() > 1) {
				ocCount = ocList.size();
			}
			
			for (int u = 0; u < ocCount; u++) {
				double ocPrice = 0.0;
				String oc = "";
				if (ocList != null && ocList.size() > 0) {
					oc = ocList.get(u);
				}
				// A missing or empty code falls back to this order's own code.
				if (OtherUtil.isNullOrEmpty(oc)) {
					oc = orderCode;
				}
				String deskName = helper.getDeskName(oc);
				JSONObject obj = new JSONObject();
				// With a single section the desk name is blanked so the dish rows don't repeat it.
				if(ocCount==1){
					deskName = "";
				}
				
				for (int i = 0; i < typeList.size(); i++) {
					int tId = typeList.get(i);
					String tName ;
					if(helper.getDishType(tId)!=null){
						tName = helper.getDishType(tId).getTypeName();
					}else{
						tName = "其他";
					}
					double typePrice = 0.0;
					boolean isHasDish = false;
					for (int j = 0; j < dishList.size(); j++) {
						OrderDish orderDish = dishList.get(j);

						String ooc = orderDish.getStrTui();
						int tOid = orderDish.getData7();
						
						LogAndToast.i(ooc+" - " + oc + " - " + orderDish.getDishId() + "  type:" + tId + " - " + tOid);

						// A dish matches when its type equals tId and either strTui equals the
						// section code, strTui is empty, or its default-charset byte length
						// differs from its character length (multibyte text). Dishes in the last
						// two cases appear in every section.
						if (tId == tOid
								&& ((!OtherUtil.isNullOrEmpty(ooc) && oc.equals(ooc)) || 
										(OtherUtil.isNullOrEmpty(ooc) ||ooc.getBytes().length!=ooc.length()))) {

							double count = 0.0;
							double price = 0.0;
							double yPrict = 0.0;
							int exact = myShared.getMs()[10];

							// 原价记录 + 改价
							String data6 = orderDish.getData6();
							String dishName = orderDish.getDishName();
							int unitCode = orderDish.getUnitCode();
							int dishType = orderDish.getDishType();
							// If the original price or name is missing, or unitCode is 0, all four
							// fields come from the current dish record together. Otherwise the
							// values stored with the order dish are printed.
							if (OtherUtil.isNullOrEmpty(data6)
									|| OtherUtil.isNullOrEmpty(dishName)
									|| unitCode == 0) {
								// 实时查询数据库获得当前菜品
								DishInfo dishInfo = helper.getDishById(orderDish
										.getDishId());
								data6 = dishInfo.getPrice();
								unitCode = dishInfo.getUnitCode();
								dishType = dishInfo.getData7();
								dishName = dishInfo.getName();
								
							}

							managerId = orderDish.getData3();
							count = Double.parseDouble(orderDish.getNums()
									.replace(",", "."));
							price = Arith.cheng(count, orderDish.getTimePrice());
							yPrict = Arith.cheng(count,
									Double.parseDouble(data6));

							// The count column takes foodUnits as stored, unlike printStatement,
							// which builds it from the count and the unit name.
							String dishfu = orderDish.getFoodUnits();
							LogAndToast.i("c22222222222222222'" + dishfu
									+ "' " + orderDish.getDishId());
							// The same per-minute conversion as printStatement: 30 per hour for a
							// count of 90 gives 45.
							if (exact == 1 && unitCode == AppContext.TIME_UNIT_CODE) {
								dishfu = orderDish.getFoodUnits();

								price = Arith.cheng(
										Arith.chu(orderDish.getTimePrice(),
												60, 2), count);
								yPrict = Arith.cheng(
										Arith.chu(Double.parseDouble(data6),
												60, 2), count);
							}
							// 名字
							String name = dishName;
							if (dishType == 1) {
								name = "(套)" + name;
							}
							// 价格为0 是赠送
							if (price == 0) {
								name = name + "（赠送）";
							}
							// The same discount label as printStatement: 8 against 10 prints
							// "（8折）".
							double zhekou = Arith.chu(orderDish.getTimePrice(),
									Double.parseDouble(data6), 2) * 10;
							if (zhekou != 10 && zhekou != 0) {
								name += "（"
										+ StringUtils.delDou0(zhekou)
										+ "折）";
							}

							obj = new JSONObject();
							obj.put("type", 0);// 菜品
							obj.put("dishName", name);
							obj.put("count", dishfu);
							LogAndToast.i("ccccccccccccc" + dishfu);
							obj.put("price", StringUtils.addDou0(Double
									.parseDouble(data6)));
							obj.put("yPrice", StringUtils.addDou0(yPrict));
							obj.put("zPrice", StringUtils.addDou0(price));
							obj.put("typeName", tName);
							obj.put("deskName", deskName);
							array.put(obj);

							typePrice = Arith.jia(typePrice, price);
							zPrice = Arith.jia(zPrice, price);
							yPrice = Arith.jia(yPrice, yPrict);
							isHasDish = true;
							// 判断是否套餐
							if (dishType == 1) {
								// 此套餐所选的菜品
								List<SetMealGroupDishCoosed> list = helper
										.getSetMealGroupChooseDishes(
												orderDish.getDishId(),
												Long.parseLong(orderDish
														.getData1()));
								for (SetMealGroupDishCoosed smgdc : list) {
									DishInfo dishInfo2 = helper
											.getDishById((int) smgdc.getDishId());
									LogAndToast.i("333333333333333333333" + smgdc.getDishName());
									obj = new JSONObject();
									obj.put("type", 0);
									obj.put("dishName", "->" + smgdc.getDishName());
									
									// A whole ordered quantity is multiplied as an int, so 2.0
									// sets act as 2; a fractional one like 1.5 is multiplied as a
									// float.
									float num = Float.parseFloat(orderDish.getNums().replace(",", "."));
									int n = (int) num;
									if(n == num){
										obj.put("count", smgdc.getDishNum() 
												* n + dishInfo2.getUnitCodename());
									}else{
										obj.put("count", smgdc.getDishNum() 
												* num + dishInfo2.getUnitCodename());
									}
									
									obj.put("typeName", tName);
									obj.put("deskName", deskName);
									array.put(obj);

								}

							}
						}
					}

					// Each printed type subtotal also accumulates into the current section's
					// total.
					if (isHasDish) {
						obj = new JSONObject();
						obj.put("type", 1);// 类型
						obj.put("typeName", tName);
						obj.put("typePrice", StringUtils.addDou0(typePrice));
						array.put(obj);
						ocPrice = Arith.jia(ocPrice,typePrice);
					}

				}
				// Per-section totals are emitted only when the order is split into several
				// sections.
				if(ocCount>1){
					obj = new JSONObject();
					obj.put("type", 2);// 餐桌价格
					obj.put("deskName", deskName);
					obj.put("ocPrice", StringUtils.addDou0(ocPrice));
					array.put(obj);
				}
			}

			String address = "";
			String outName = o.getClientName();
			String outPhone = null;
			String outTime = null;

			// 如果是外卖 把外卖信息Address都赋值
			if (o.getType() == 3) {
				// A delivery order must have a contact record; its remark is not used here,
				// because the job remark comes from the order.
				OrderContact contact = helper.getOrderContact(orderCode);
				outName = contact.getName();
				outPhone = contact.getTel();
				address = contact.getAddress();
				outTime = contact.getTime();
			}
			// 查询订单的会员 赋值
			String mName = "";
			String mPhone = "";
			OrderMember orderMember2 = helper.getOrderMember(o.getOrderCode());
			if (orderMember2 != null) {
				mName = orderMember2.getData3();
				mPhone = orderMember2.getPhone();
			}

			// 查询餐桌
			String desknames;
			int deskId = o.getDeskId();
			if (deskId != -111
					&& deskId != 0
					&& deskId != -113
					&& deskId != -114) {
				// 查询订单的餐桌
				DesksInfo dInfo = helper.getDeskById(o.getDeskId());
				if (dInfo == null) {
					desknames = "";
				} else {
					desknames = dInfo.getName();
				}
			} else {
				if (deskId == -114) {
					// 会员单显示会员号
					desknames = o.getNum();
					address = "-114";
				} else {
					// A comma-separated desk id list is resolved name by name, with an unknown id
					// printing as empty. The leading comma is then cut, e.g. ids "3,7" build
					// ",A1,A2" and end as "A1,A2". Each id must parse as an int.
					String dids = o.getDeskIds();
					if (OtherUtil.isNullOrEmpty(dids)) {
						desknames = "";
					} else {
						desknames = "";
						String[] de = dids.split(",");
						for (int i = 0; i < de.length; i++) {
							int id = Integer.parseInt(de[i]);
							DesksInfo d = helper.getDeskById(id);
							desknames = desknames + "," + (d == null ? "" : d.getName());
						}
						desknames = desknames.substring(1);
					}
				}
			}

			// A missing checkout record is replaced by a fresh CheckOutInfo, so the payment
			// amounts below come from its defaults.
			CheckOutInfo info = helper.getCKInfo(orderCode);
			if (info == null) {
				info = new CheckOutInfo();
			}
			double cashMoney = info.getCash();

			double cardMoney = info.getCard();
			double memberMoney = info.getBalances();// 会员支付
			double free = info.getFree();
			double coupon = info.getCoupons();
			info.getData2();
			double extend = info.getData3();

			// A stored amount of 0 falls back to dishes plus data5 for every type except 0, e.g.
			// 80 + 5 = 85.
			double shishou = o.getShMoney();

			StringBuffer sbZF = new StringBuffer();

			String data5 = o.getData5();
			if (OtherUtil.isNullOrEmpty(data5)) {
				data5 = "0";
			}
			double wmf = Double.parseDouble(data5);
			if (shishou == 0&& type!=0) {
				shishou = Arith.jia(zPrice, wmf);
			}
			// Type 35 omits the total row entirely.
			if (type!=35) {
				JSONObject objOcPrice = new JSONObject();
				objOcPrice.put("type", 3);
				objOcPrice.put("ocPrice", StringUtils.addDou0(shishou));
				objOcPrice.put("yhPrice", StringUtils.addDou0(o.getYhMoney()));
				array.put(objOcPrice);
			}
			
			AdvanceInfo advInfo = helper.getAdvInfo(orderCode);
			// 查询点单人姓名
			try {
				int mid = Integer.parseInt(managerId);
				oper = helper.getOperName(mid);
			} catch (NumberFormatException e) {
				oper = managerId + "(自助操作)";
			}
			// The cash branch is the last place this flag is assigned, so the drawer opens exactly
			// when cash parses above 0, regardless of the advance or balance branches.
			boolean isOpenCashDrawer = false;
			// Each non-zero advance amount adds its own line; data3 and wxBarcode are summed into
			// one line.
			if (advInfo != null) {
				if (advInfo.getPayShop() != 0) {
					sbZF.append("\n店铺余额已预付："
							+ advInfo.getPayShop());
					isOpenCashDrawer = false;
				}
				if (advInfo.getPay591() != 0) {
					sbZF.append("\n591余额已预付："
							+ advInfo.getPay591());
					isOpenCashDrawer = false;
				}
				
				if (advInfo.getPayAlipay() != 0) {
					sbZF.append("\n支付宝已预付："
							+ advInfo.getPayAlipay());
					isOpenCashDrawer = false;
				}
			
				if (Arith.jia(advInfo.getData3(), advInfo.getWxBarcode()) != 0) {
					sbZF.append("\n微信已预付："
							+ Arith.jia(advInfo.getData3(), advInfo.getWxBarcode()));
					isOpenCashDrawer = false;
				}
				if (advInfo.getCard() != 0) {
					sbZF.append("\n刷卡已预付：" + advInfo.getCard());
					isOpenCashDrawer = false;
				}
				if (advInfo.getCash() != 0) {
					sbZF.append("\n现金已预付："
							+ advInfo.getCash());
				}
				
				if (advInfo.getBalances() != 0) {
					sbZF.append("\n含预付余额：" + advInfo.getBalances());
				}
				if (advInfo.getCard() != 0) {
					sbZF.append("\n含预刷卡：" + advInfo.getCard());
				}
				if (advInfo.getCoupons() != 0) {
					sbZF.append("\n含预付优惠券：" + advInfo.getCoupons());
				}
				if (advInfo.getFree() != 0) {
					sbZF.append("\n含预付其它："
							+ advInfo.getFree());
				}
			}
		

			// The balance-payment amount is left-justified and padded to 12 characters so the
			// remaining balance follows on the same line.
			if (!OtherUtil.isNullOrEmpty(memberName) && memberMoney > 0) {
				sbZF.append("\n会员：" + memberName);
				sbZF.append("\n余额支付："
						+ String.format("%-12s", memberMoney));
				sbZF.append("余额：" + balance);
				isOpenCashDrawer = false;
			}
			// Change is shown beside cash only when this is not an upfront payment and zl is at
			// least 0; an empty zl counts as 0.
			if (!OtherUtil.isNullOrEmpty(cash) && Double.parseDouble(cash) > 0) {
				sbZF.append("\n\n收现："
						+ String.format("%-16s",
								StringUtils.addDou0(Double.parseDouble(cash))));
				isOpenCashDrawer = true;
				if (cashMoney != 0) {
					sbZF.append("\n现金支付："
							+ StringUtils.addDou0(cashMoney));
				}
				
				if (!isUpfront) {
					if (OtherUtil.isNullOrEmpty(zl)) {
						zl = "0";
					}
					if (Double.parseDouble(zl) >= 0) {
						sbZF.append("    找零："
								+ StringUtils.addDou0(Double.parseDouble(zl)));
					}
				}
				}
			if (cardMoney > 0) {
				sbZF.append("\n\n刷卡支付："
						+ StringUtils.addDou0(cardMoney));
			}

			if (coupon > 0) {

				// info.getData6() must be non-null here. Only a value with exactly three comma
				// fields shows its first field as an available amount, and only when that amount
				// is positive.
				String[] data6 = info.getData6().split(",");
				LogAndToast.i("checkOutInfo.getData6():"
						+ info.getData6());
				sbZF.append("\n\n优惠劵：");
				if (data6.length == 3) {
					double cou = Double.parseDouble(data6[0]);
					if (cou > 0) {
						sbZF.append("可用" + cou + ",支付");
					}
				}

				sbZF.append(StringUtils.addDou0(coupon));

			}
			if (free > 0) {
				sbZF.append("\n\n其他：" + StringUtils.addDou0(free));
			}
			if (extend > 0) {
				sbZF.append("\n\n挂单：" + StringUtils.addDou0(extend));
			}

			if (OtherUtil.isNullOrEmpty(zl)) {
				zl = "0";
			}
			// A cash string given as 0 or below still prints a change line; an empty cash string
			// prints none.
			if (!OtherUtil.isNullOrEmpty(cash) && (Double.parseDouble(cash) <= 0)
					&& (Double.parseDouble(zl) >= 0)) {
				sbZF.append("    找零："
						+ StringUtils.addDou0(Double.parseDouble(zl)));
			}

			// Header and footer text come from cached files and are stored unchanged on the job.
			String topCache = CacheFile.readSDFile("print_top_info");
			String bottomCcache = CacheFile.readSDFile("print_bottom_info");

			String ip = "-101";

			PrintInfoII pInfoII = new PrintInfoII();
			if (wmf > 0) {
				pInfoII.setData3(wmf + "");
			}
			pInfoII.setOrderCode(orderCode);
			pInfoII.setTitle(title);
			pInfoII.setType(type);
			// Statement type 2 is stored as 43 for delivery orders (order type 3). Types 2 and 23
			// are stored as 42 for order type 2.
			if (o.getType() == 3 && type == 2) {
				pInfoII.setType(43);
			} else if (o.getType() == 2
					&& ((type == 2) || (type == 23 ) )) {
				pInfoII.setType(42);
			}

			pInfoII.setDesk(desknames);
			pInfoII.setMemberName(mName);
			pInfoII.setPhone(outPhone);
			pInfoII.setTime(System.currentTimeMillis() + "");
			pInfoII.setData2(o.getDate());
			if (deskId != -114 && !OtherUtil.isNullOrEmpty(outTime)
					&& o.getType() == 3) {
				pInfoII.setOutTime(outTime);
				pInfoII.setAddress(address);
				pInfoII.setName(outName);
				pInfoII.setPhone(outPhone);
			}
			pInfoII.setMemberRemark(mPhone);
			pInfoII.setRemark(o.getRemark());
			pInfoII.setTop(topCache);
			pInfoII.setBottom(bottomCcache);
			pInfoII.setIsOpenCashDrawer(isOpenCashDrawer?1:0);
			

			// The printed operator comes from the order's manager id, with 0 falling back to
			// AppContext.MANAGER_ID; this replaces the earlier lookup.
			int managerid = o.getManagerId();
			if(managerid==0){
				managerid = AppContext.MANAGER_ID;
			}
			oper = helper.getOperName(managerid);
			pInfoII.setOper(oper);
			pInfoII.setPrintIp(ip);
			// A single explicit printer id wins. Otherwise types 0 and 35 use the cashier printer
			// when its pid is positive, and other types leave data9 unset.
			if (printerIds != null && printerIds.length == 1) {
				pInfoII.setData9(printerIds[0]);
			} else if (type == 0  || type == 35) {
				// 点单打印获取打印机编号否则按照之前方式
				KitPrintInfo kitPrintInfo = helper.getCashierOrderPrinter();
				if (kitPrintInfo != null && kitPrintInfo.getPid() > 0) {
					pInfoII.setData9(kitPrintInfo.getPid());
				}
			}

			pInfoII.setBody(array + "");
			pInfoII.setData1(sbZF + "");
			

			LogAndToast.i("返回infoII " + type);
			OrderDeliveries deliveries = helper.getOrderDeliveries(orderCode);
			// The delivery manager's name goes into data4 only when a delivery record with a
			// non-empty name exists.
			if (deliveries != null && !OtherUtil.isNullOrEmpty(deliveries.getManagerName())) {
				pInfoII.setData4(deliveries.getManagerName());
			}
			// Types 22 and 23 are returned without saving. Type 310 is saved and returned, so
			// neither posts the print runnable.
			if (type == 22 ||type == 23  ) {
				return pInfoII;
			}else if(type == 310){
				if(tag.equals("-2")){
					pInfoII.setIsPrint(1);
					}
				helper.savePrintII(pInfoII);
				return pInfoII;	
			} else {

				helper.savePrintII(pInfoII);// 保存数据
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This mirrors the returns above. It also runs after a JSONException, so the runnable is
		// posted even when nothing was saved.
		if (type != 22 && type != 23  && type != 310) {
			handler.postDelayed(runnable, 1200);
		}
		return null;
	}

}
