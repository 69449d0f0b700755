/*
 * Computes discounts and gift dishes for an order and keeps order and dish timers, mostly through
 * a DatabaseHelper bound to the given Context. calculateDis2 and calculateDis3 select rule rows
 * whose SQL conditions match the member, the time and the order, and then check amount and count
 * conditions in Java. They rewrite orderDish timePrice values, save checkout amounts and the
 * applied rule ids, and then build the displayed dish list. That list is built in stages that
 * share the instance field tempList: resolveOrderDish splits order lines into units,
 * giveDishCondition and giveDish mark gifted units, and groupsOrderDish merges the units and
 * publishes STATE_DISHS, so resolveOrderDish must run before the other two. The timer methods work
 * out elapsed time from stored start, pause and total values.
 */
package com.evsaria.OrderingConsole.Utils;

import android.content.Context;
import android.database.DatabaseUtils;

import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTimer;
import com.evsaria.OrderingConsole.managerData.info.OrderCampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderRuleII;
import com.evsaria.OrderingConsole.managerData.info.OrderTimer;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.RuleConditionII;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishCoosed;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class OrderUtil {
	
	/**
	 * A shared result list. groupsOrderDish and resolveOrderDish replace it with a new list, so a
	 * list already handed out (an order screen's dishes) is not emptied by a later calculation.
	 */
	public static List<OrderDish> STATE_DISHS = new ArrayList<OrderDish>();
	
	
	
	public static List<OrderDish> ADD_DISHS = new ArrayList<OrderDish>();
	
	/**
	 * Held for the life of the instance; DBHelper objects for customer lookups are created from it
	 * on each call.
	 */
	private Context context;
	/**
	 * Created once in the constructor; nearly every query and update in this class goes through
	 * it.
	 */
	private DatabaseHelper helper;
	/**
	 * Per-unit working rows shared by resolveOrderDish, giveDishCondition, giveDish and
	 * groupsOrderDish. resolveOrderDish replaces the list, and the others read it and change the
	 * addOrChange and timePrice of its entries in place.
	 */
	private List<OrderDish>tempList=new ArrayList<OrderDish>();
	/**
	 * Raised on every giveDish call and read only for log text; nothing in this class resets it
	 * between calculations.
	 */
	int conditionHitCount=1;//用户该条件的第几次满足


	public OrderUtil(Context context){
		this.context=context;
		helper=new DatabaseHelper(context);
	}

	/**
	 * Calls helper.ztOrderDesk first, then reloads the order and rewrites its desk fields, manager
	 * id, data8 (19) and uploadState (0) before saving. newDeskIds and mangerId must parse with
	 * Integer.parseInt when newDeskIds holds a single id.
	 */
	public void changeSeat(String deskIds,String newDeskIds,String orderCode,String mangerId){

			helper.ztOrderDesk(""+deskIds, newDeskIds, orderCode);

			OrderingInfo order=helper.getOrderByCode(orderCode);
			String[] dids=deskIds.split(",");
			if (dids.length>1||deskIds.equals("")){
				order.setDeskId(0);
			}else {
				order.setDeskId(Integer.parseInt(deskIds));
			}
			// This decision replaces the deskId set from the old ids above, so the saved value
			// depends only on newDeskIds: "12" gives 12 and "12,13" gives 0.
			String newdeskids=newDeskIds;
			String[] newids=newdeskids.split(",");
			if (newids.length==1){
				order.setDeskId(Integer.parseInt(newdeskids));
			}else {
				order.setDeskId(0);
			}
			order.setDeskIds(newDeskIds);
			order.setManagerId(Integer.parseInt(mangerId));
			order.setData8(19);
			order.setUploadState(0);
			helper.updataOrder(order);



	}
	
	/**
	 * Looks up the customer for mid 0 and the full rule list but keeps neither result, so no field
	 * of this class changes and nothing is returned.
	 */
	public void calculateDis(){
		DBHelper dbHelper=new DBHelper(context);
		int mid=0;
		dbHelper.getCustomerByMid(mid);
		
		helper.getRuleList();
		
	}
	
	/**
	 * Collects distinct kitId values, in first-seen order, for the dishes of one or more orders.
	 * ordercode may hold several codes separated by commas, each read on its own, and a code with
	 * no dishes is skipped. A dish adds its own kitId only when its data7 is not 1 and bit 0x4 of
	 * its isDiscount is set. Each chosen sub-dish adds its kitId when bit 0x2 of its isDiscount is
	 * set.
	 */
	public List<Integer>getKids(String ordercode){
		List<Integer> kidList=new ArrayList<Integer>();
		String[] ocs=ordercode.split(",");
		for(int j=0;j<ocs.length;j++){
			LogAndToast.i(ocs[j]+" ------------");
			List<OrderDish>dishList=helper.getOrderDish(ocs[j]);
			if(dishList==null)
				continue;
			for(int i=0;i<dishList.size();i++){
			OrderDish dish=dishList.get(i);
			int kitId=helper.getDishById(dish.getDishId()).getKitId();
			DishInfo dishInfo=helper.getDishById(dish.getDishId());
			if(dishInfo.getData7()!=1) {
				if (!kidList.contains(kitId)) {
					if ((dishInfo.getIsDiscount() & 0x4) == 4)
						kidList.add(kitId);
				}
			}
			// Runs for every dish line, whatever its data7; the line's data1 must be numeric or
			// Long.parseLong throws.
			List<SetMealGroupDishCoosed>coosedList=helper.getSetMealGroupChooseDishes(dish.getDishId(),Long.parseLong(dish.getData1()));
			if(coosedList!=null){
				for(SetMealGroupDishCoosed smgdc:coosedList){
					int dishId_c=(int) smgdc.getSubDishId();
					DishInfo dishInfo_c=helper.getDishById(dishId_c);
					int kit_id=dishInfo_c.getKitId();
					if(!kidList.contains(kit_id))
						if((dishInfo_c.getIsDiscount()&0x2)==2)
							kidList.add(kit_id);
				}
			}
			}
		}
		return kidList;
	}
	
	/**
	 * Recomputes all privileges of order oc for member mid. acId is the campaign id that the bit-4
	 * SQL test matches, and acCount is the multiplier handed to gift rules. Returns the number of
	 * rules the SQL selected, not the number that passed the Java checks. When the order has no
	 * dishes, it returns 0 and leaves STATE_DISHS empty.
	 */
	public int calculateDis2(String oc,int mid,int acId,int acCount){//acId 用券的优惠活动id
		helper.recoverPrice(oc);
		// Defaults when mid has no customer row: level 0, total -1, consumes and recharge 0, empty
		// birthday and balance 0; sqlNumber turns the strings into SQL literals.
		String total="-1";
		String consumes = "0";
		String birthDay = "";
		String recharge = "0";
		int lid=0;
		double balance=0;
		DBHelper dbHelper=new DBHelper(context);
		CustomerInfo customerInfo = dbHelper.getCustomerByMid(mid);
		if (customerInfo!=null) {
			lid =customerInfo.getLevelId();// 等级
			total = customerInfo.getData0();// 实充总金额
			consumes = customerInfo.getData1();  // 消费总金额
			recharge = customerInfo.getData2();   //充值金额
			birthDay=customerInfo.getBirthDay();// 生日
			balance=customerInfo.getCustomerBalance();//当前余额
		}
		Date date =new Date();
		int dayOfWeek=OtherUtil.getDayOfWeek();
		// Bit masks for today: with dayOfWeek 3, wPow is 8, and a rule with conditionType bit 8
		// then needs bit 8 set in WeekRepeat; mPow does the same for the day of the month in
		// MonthRepeat. Both are doubles, so they appear in the SQL as e.g. 8.0.
		double wPow= Math.pow(2,dayOfWeek);
		int dayOfMonth=OtherUtil.getDayOfMonth();
		double mPow=Math.pow(2,dayOfMonth);
		// The clock as an HHmm number, e.g. 14:05 gives 1405, compared with the rule's startTime
		// and endTime.
		long currentTime= Long.parseLong(new SimpleDateFormat("HHmm").format(date));
		//生日 优惠
		String today=new SimpleDateFormat("yyyy-MM-dd").format(date);
		LogAndToast.i("今天周"+OtherUtil.getDayOfWeek()+"   "+Math.pow(2,10));
		// The order must exist, because its timeMillis must fall strictly between startValidTime
		// and EndValidTime.
		long tms=helper.getOrderByCode(oc).getTimeMillis();
	  	if(helper.getOrderDish(oc)==null){
			STATE_DISHS=new ArrayList<OrderDish>();
			return 0;
		}
		List<Integer> typeList=helper.getOrderDishType(oc);
		// Each conditionType bit, when set, adds one test, and when clear lets the rule through: 1
		// memberClassId equals lid, 2 mid, 4 paId, 8 weekday, month day and time window, 16
		// rechargeTotal range, 32 consume range, 64 recharge range, 512 conditionDishClassId among
		// the order's classes, 1024 birthday text equal to today as yyyy-MM-dd, 2048 balance
		// between data6 and data7. A null from sqlNumber makes its range comparison evaluate to
		// null, so that rule is excluded. Rows come ordered by privilegeType.
		String sql="(startValidTime<" + tms + " and EndValidTime>" + tms + ") "
			+"and (conditionType&1=0 or memberClassId="+ lid +")"
			+"and (conditionType&2=0 or mid="+mid+")"
			+"and (conditionType&4=0 or paId="+acId+")"
			+"and (conditionType&8=0 or (WeekRepeat&" + wPow + "=" + wPow + " and MonthRepeat&" +mPow+ "=" + mPow+" and " + currentTime + ">=startTime and endTime >=" +currentTime+")"+")"
			+"and (conditionType&16=0 or "+"(rechargeTotalMin<="+sqlNumber(total)+" and rechargeTotalMax>="+sqlNumber(total)+")"+")"
			+"and (conditionType&32=0 or "+"(consumeMin<="+sqlNumber(consumes)+" and consumeMax>="+sqlNumber(consumes)+")"+")"
			+"and (conditionType&64=0 or (rechargeMin<=" + sqlNumber(recharge) + " and rechargeMax>=" + sqlNumber(recharge) + ")"+")"
			+"and (conditionType&512=0 or conditionDishClassId in ("+ StringUtils.join(typeList,",")+")  "+")"//分类
			+"and (conditionType&1024=0 or "+sqlText(birthDay)+"='"+today+"'"+")"
			+"and (conditionType&2048=0 or (data6*1<="+balance+" and data7*1>="+balance+")"+")"
			+" order by privilegeType asc";
		
		List<OrderRuleII>orderRuleIIList=new ArrayList<OrderRuleII>();
		List<RuleConditionII>ruleList=helper.getRuleList(sql);
		List<RuleConditionII>giveRuleList=new ArrayList<RuleConditionII>();//赠菜
		List<RuleConditionII>disTypeList=new ArrayList<RuleConditionII>();
		List<RuleConditionII>disDishList=new ArrayList<RuleConditionII>();
		List<RuleConditionII>dishPriceList=new ArrayList<RuleConditionII>();//单菜价格修改
		List<RuleConditionII>disOrderList=new ArrayList<RuleConditionII>();
		List<RuleConditionII>orderPriceList=new ArrayList<RuleConditionII>();
		List<RuleConditionII>balanceList=new ArrayList<RuleConditionII>();
		List<RuleConditionII>IntegralList=new ArrayList<RuleConditionII>();
		List<RuleConditionII>campaignlList=new ArrayList<RuleConditionII>();
		for(int index=0;index<ruleList.size();index++){
			RuleConditionII condiction=ruleList.get(index);
			
			boolean isMeet = true;//是否满足 条件
			int conditionType=condiction.getConditionType();//条件满足类型：消费额，点菜量，赠菜
			//条件类型需要逐一判断
			
			//消费额
			List<Double> price = getTotalPrice(oc);
			if ((conditionType & 0x80) == 128) {
				if (price.get(condiction.getData0()) < condiction
						.getConsumeMin()
						|| price.get(condiction.getData0()) > condiction
								.getConsumeMax()) {
					isMeet = false;	
				}
			}
			//点菜数量
			if((conditionType&0x100)==256){
				// conditionDishId and conditionDishNum are parallel comma lists of equal length;
				// helper.getDishNum for every listed id must reach its paired number, e.g. ids
				// "5,7" with nums "2,1" need at least 2 for dish 5 and 1 for dish 7.
				String[] conDishId=condiction.getConditionDishId().split(",");
				String[] conDishNum=condiction.getConditionDishNum().split(",");
				for(int p=0;p<conDishId.length;p++){
					double dishNum = helper.getDishNum(oc,Integer.parseInt(conDishId[p]));
					if(dishNum<Double.parseDouble(conDishNum[p])){
						isMeet=false;
					}
				}
			}
			//赠菜组合菜
			if((conditionType&0x1000)==0x1000){//满足类型为组合中用户的点菜量
				String[] groupDishId=condiction.getConditionGroupDishId().split(",");
				int groupDishNum= Integer.parseInt(condiction.getConditionGroupDishNum());
				double dishNum =0;
				for(int p=0;p<groupDishId.length;p++){
					dishNum = Arith.jia(dishNum,helper.getDishNum(oc,Integer.parseInt(groupDishId[p])));
				}
				if(dishNum<groupDishNum)
					isMeet=false;
			}
			
			// A rule that passes goes into one list per privilegeType; types not named below are
			// dropped.
			if(isMeet){
				//条件满足后   每一条收集到一个List
				switch (condiction.getPrivilegeType()) {
				case 1:
					disDishList.add(condiction);
					break;
				case 2:
					dishPriceList.add(condiction);
					break;
				case 3:
					disTypeList.add(condiction);
					break;
				case 4:
					disOrderList.add(condiction);
					break;
				case 5:
					orderPriceList.add(condiction);
					break;
				case 6:
					balanceList.add(condiction);
					break;
				case 7:
					IntegralList.add(condiction);
					break;
				case 8:
					giveRuleList.add(condiction);
					break;
				case 10:
					campaignlList.add(condiction);
					break;
				default:
					break;
				}
			}
		}
		
		// Type 2 sets a fixed timePrice for the rule's dish id on every line of the order whose
		// dishStat is not 2; each such rule with a nonzero id is recorded, even if several target
		// the same dish.
		for(int index=0;index<dishPriceList.size();index++){
			RuleConditionII condition=dishPriceList.get(index);
			LogAndToast.i(condition.getDiscount()+"  单菜  "+condition.getRuleId());
			sql="update orderDish set timePrice="+condition.getDishPrice()+" where orderCode="+sqlText(oc)+" and "
		    +"dishId="+condition.getDiscountDishId()+" and dishStat<>2";
			helper.exSql(sql);
			if(condition.getRuleId()!=0){
			OrderRuleII orderRuleII=new OrderRuleII();
			orderRuleII.setOrderCode(oc);
			orderRuleII.setRuleId(condition.getRuleId());
			orderRuleIIList.add(orderRuleII);
			}
		}
		
		// disDis holds the largest discount factor seen. Only the rule with that factor is
		// recorded, and the order-wide loop below reads the same value, so an order-wide rule is
		// recorded only when its factor is larger than every type 1 factor.
		double disDis=0;
		int ruleId=0;
		for(int index=0;index<disDishList.size();index++){
			RuleConditionII condition=disDishList.get(index);
			LogAndToast.i(condition.getDiscount()+"  单菜  "+condition.getRuleId());
			// Sets timePrice to data6 times the factor only where that lowers the current price,
			// so overlapping discounts keep the lowest result: data6 20 with factors 0.9 and 0.8
			// ends at 16 in either order.
			sql="update orderDish set timePrice=data6*"+condition.getDiscount()+" where orderCode="+sqlText(oc)+" and "
			    +"dishId="+condition.getDiscountDishId()+""
			    +" and timePrice>data6*"+condition.getDiscount()+" and dishStat<>2";
			helper.exSql(sql);
			if(disDis<condition.getDiscount()){
				disDis=condition.getDiscount();
				ruleId=condition.getRuleId();
			}
		}

		OrderRuleII orderRuleII=new OrderRuleII();
		if(ruleId!=0){
			orderRuleII.setOrderCode(oc);
			orderRuleII.setRuleId(ruleId);
			orderRuleIIList.add(orderRuleII);
		}
		
		// Type 3 applies the same lowering rule to lines whose data7 equals the rule's dish class
		// id; every such rule with a nonzero id is recorded, whether or not it lowered any price.
		for(int index=0;index<disTypeList.size();index++){
			RuleConditionII condition=disTypeList.get(index);
			LogAndToast.i(condition.getDiscount()+"  -*-  "+condition.getRuleId());
			sql="update orderDish set timePrice=data6*"+condition.getDiscount()+" where orderCode="+sqlText(oc)+" and "
			    +"data7="+condition.getDiscountDishclassId()+""
			    +" and timePrice>data6*"+condition.getDiscount()+" and dishStat<>2";
			helper.exSql(sql);
			
			if(condition.getRuleId()!=0){
				OrderRuleII orderRuleII2=new OrderRuleII();
				orderRuleII2.setOrderCode(oc);
				orderRuleII2.setRuleId(condition.getRuleId());
				orderRuleIIList.add(orderRuleII2);
				}
		}
		
		ruleId=0;
		for(int index=0;index<disOrderList.size();index++){
			RuleConditionII condition=disOrderList.get(index);
			LogAndToast.i(condition.getDiscount()+"  -*-  "+condition.getRuleId());
			// Type 4 applies the factor to every line of the order; in this method the update also
			// reaches lines with dishStat 2.
			sql="update orderDish set timePrice=data6*"+condition.getDiscount()+" where orderCode="+sqlText(oc)+" and "
			    +" timePrice>data6*"+condition.getDiscount();
			helper.exSql(sql);
			
			if(disDis<condition.getDiscount()){
				disDis=condition.getDiscount();
				ruleId=condition.getRuleId();
			}
		}
		
		if(ruleId!=0){
			OrderRuleII orderRuleII2=new OrderRuleII();
			orderRuleII2.setOrderCode(oc);
			orderRuleII2.setRuleId(ruleId);
			orderRuleIIList.add(orderRuleII2);
			}
		
		double reduceAmount=0;
		// An existing checkout row for the order is updated; otherwise a new one holding only the
		// order code is created.
		CheckOutInfo checkOutInfo=helper.getCKInfo(oc);
		if(checkOutInfo==null){
			checkOutInfo=new CheckOutInfo();
			checkOutInfo.setOrderCode(oc);
		}
		ruleId=0;
		// Type 5 keeps only the largest reduceAmount and its rule id, e.g. rules of 10 and 30 give
		// 30.
		for(int index=0;index<orderPriceList.size();index++){
			RuleConditionII condition=orderPriceList.get(index);
			if(reduceAmount<condition.getReduceAmount()){
				reduceAmount=condition.getReduceAmount();
				ruleId=condition.getRuleId();
			}
			}
		if(ruleId!=0){
			OrderRuleII orderRuleII2=new OrderRuleII();
			orderRuleII2.setOrderCode(oc);
			orderRuleII2.setRuleId(ruleId);
			orderRuleIIList.add(orderRuleII2);
		}
		// Stored as text such as "30.0", or as an empty string when no type 5 rule applied.
		checkOutInfo.setData9(reduceAmount+"");
		if(reduceAmount==0)
			checkOutInfo.setData9("");
		helper.saveCKInfo(checkOutInfo);
		
		double reduceAmountYE=0;
		ruleId=0;
		// Type 6 keeps the largest giveBalanceAmount, while the recorded rule id is the last
		// rule's id in the list.
		for(int index=0;index<balanceList.size();index++){
			LogAndToast.i("///////////送余额");
			RuleConditionII condition=balanceList.get(index);
			if(reduceAmountYE<condition.getGiveBalanceAmount()){
				reduceAmountYE=condition.getGiveBalanceAmount();
			}
			ruleId=condition.getRuleId();
			}
		if(ruleId!=0){
			OrderRuleII orderRuleII2=new OrderRuleII();
			orderRuleII2.setOrderCode(oc);
			orderRuleII2.setRuleId(ruleId);
			orderRuleIIList.add(orderRuleII2);
		}
		
		double reduceAmountJF=0;
		ruleId=0;
		// Type 7 keeps the largest giveIntegral together with the id of the rule that gave it.
		for(int index=0;index<IntegralList.size();index++){
			RuleConditionII condition=IntegralList.get(index);
			if(reduceAmountJF<condition.getGiveIntegral()){
				reduceAmountJF=condition.getGiveIntegral();
				 ruleId=condition.getRuleId();
			}
			}
		if(ruleId!=0){
			OrderRuleII orderRuleII2=new OrderRuleII();
			orderRuleII2.setOrderCode(oc);
			orderRuleII2.setRuleId(ruleId);
			orderRuleIIList.add(orderRuleII2);
		}
		
		// A positive reduction is also copied to data5 and saved a second time.
		if(reduceAmount>0){
			checkOutInfo.setData5(reduceAmount+"");
			helper.saveCKInfo(checkOutInfo);
		}
		
		ruleId=0;
		double camAmount=0;

		// Type 10 keeps the largest reduceAmount among campaign rules.
		for(int index=0;index<campaignlList.size();index++){
			RuleConditionII condition=campaignlList.get(index);
			if(camAmount<condition.getReduceAmount()){
				camAmount=condition.getReduceAmount();
				ruleId=condition.getRuleId();
			}
			}
		if(ruleId!=0){
			OrderRuleII orderRuleII2=new OrderRuleII();
			orderRuleII2.setOrderCode(oc);
			orderRuleII2.setRuleId(ruleId);
			orderRuleIIList.add(orderRuleII2);
		}

		// Three amounts packed as "campaign,balance,integral", e.g. "15.0,0.0,50.0".
		checkOutInfo.setData6(camAmount+","+reduceAmountYE+","+reduceAmountJF);
		helper.saveCKInfo(checkOutInfo);	
		// All recorded rule ids for oc are handed over in one call.
		helper.saveOrderRule(orderRuleIIList, oc);
		// Gift rules share one split list: resolveOrderDish runs only before the first rule, and
		// each giveDishCondition marks units and regroups, so later rules see units that earlier
		// ones used or gifted. Without gift rules the list is split and regrouped once, so
		// STATE_DISHS still shows the prices written above.
		boolean isGrouped=false;
		
		//循环得赠菜包
		for(int index=0;index<giveRuleList.size();index++){
			if(index==0){
			List<OrderDish> list=helper.getOrderDishByPrice(oc);
			resolveOrderDish(list);
			}
			RuleConditionII condiction=giveRuleList.get(index);
			LogAndToast.i(condiction.getRuleName()+"----------------");
			giveDishCondition(condiction,oc,acCount);
			isGrouped=true;
		}
		if(!isGrouped){
			List<OrderDish> list=helper.getOrderDishByPrice(oc);
			resolveOrderDish(list);
			groupsOrderDish(oc);
		}
		return ruleList.size();

	}

	
	/**
	 * Runs the same pipeline as calculateDis2, with these differences. The member comes from the
	 * order's member row (0 when there is none), and the campaigns are all those attached to the
	 * order. isAdd reads getOrderDishAdd instead of getOrderDish and publishes that list as
	 * STATE_DISHS at once. Type 11 rules are handled, and 1 is passed as the gift multiplier. The
	 * rule SQL, the totals and the price updates still cover the whole order oc.
	 */
	public int calculateDis3(String oc,boolean isAdd){
		helper.recoverPrice(oc);
		LogAndToast.i("计算 折扣 ");
		OrderMember omember=helper.getOrderMember(oc);
		int mid=0;
		if(omember!=null){
			mid=omember.getMid();
		}
			// Campaign ids 3 and 8 give "3,8" for the paId in (...) test; with no campaigns the
			// list stays empty, so a rule with bit 4 matches nothing.
			String acIds="";
			List<OrderCampaignInfo>camList=helper.getOrderCampaign(oc);
			if(camList!=null){
				for(int i=0;i<camList.size();i++){
				if(i==0)	{
					acIds=camList.get(i).getPaId()+"";
				}else{
					acIds=acIds+","+camList.get(i).getPaId()+"";
				}
				}
			}
			
		String total = "-1";
		String consumes = "0";
		String birthDay = "";
		String recharge = "0";
		int lid=0;
		double balance=0;
		DBHelper dbHelper=new DBHelper(context);
		CustomerInfo customerInfo = dbHelper.getCustomerByMid(mid);
		if (customerInfo!=null) {
			lid =customerInfo.getLevelId();// 等级
			total = customerInfo.getData0();// 实充总金额
			consumes = customerInfo.getData1();  // 消费总金额
			recharge = customerInfo.getData2();   //充值金额
			birthDay=customerInfo.getBirthDay();// 生日
			 balance=customerInfo.getCustomerBalance();//当前余额
		}
		Date date =new Date();
		int dayOfWeek=OtherUtil.getDayOfWeek();
		double wPow= Math.pow(2,dayOfWeek);
		int dayOfMonth=OtherUtil.getDayOfMonth();
		double mPow=Math.pow(2,dayOfMonth);
		long currentTime= Long.parseLong(new SimpleDateFormat("HHmm").format(date));
		//生日 优惠
		String today=new SimpleDateFormat("yyyy-MM-dd").format(date);
		LogAndToast.i("今天周"+OtherUtil.getDayOfWeek()+"   "+Math.pow(2,10));
		long tms=helper.getOrderByCode(oc).getTimeMillis();
		List<OrderDish>dishList=null;
		if(isAdd){
			 dishList=helper.getOrderDishAdd(oc);
			LogAndToast.i("  ocococococ "+oc);
			// Set before the rules are applied; the grouping at the end replaces it.
			STATE_DISHS=dishList;

			for (OrderDish od:dishList){
				LogAndToast.i("  ===="+od.getOrderCode());
			}
		}else {
			 dishList=helper.getOrderDish(oc);
		}
		
	  	if(dishList==null){
			LogAndToast.i(" dish list  is null");
			STATE_DISHS=new ArrayList<OrderDish>();
			return 0;
		}
		List<Integer> typeList=helper.getOrderDishType(oc);
		String sql="(startValidTime<" + tms + " and EndValidTime>" + tms + ") "
			+"and (conditionType&1=0 or memberClassId="+ lid +")"
			+"and (conditionType&2=0 or mid="+mid+")"
			+"and (conditionType&4=0 or paId in ("+acIds+")"+")"
			+"and (conditionType&8=0 or (WeekRepeat&" + wPow + "=" + wPow + " and MonthRepeat&" +mPow+ "=" + mPow+" and " + currentTime + ">=startTime and endTime >=" +currentTime+")"+")"
			+"and (conditionType&16=0 or "+"(rechargeTotalMin<="+sqlNumber(total)+" and rechargeTotalMax>="+sqlNumber(total)+")"+")"
			+"and (conditionType&32=0 or "+"(consumeMin<="+sqlNumber(consumes)+" and consumeMax>="+sqlNumber(consumes)+")"+")"
			+"and (conditionType&64=0 or (rechargeMin<=" + sqlNumber(recharge) + " and rechargeMax>=" + sqlNumber(recharge) + ")"+")"
			+"and (conditionType&512=0 or conditionDishClassId in ("+ StringUtils.join(typeList,",")+")  "+")"//分类
			+"and (conditionType&1024=0 or "+sqlText(birthDay)+"='"+today+"'"+")"
			+"and (conditionType&2048=0 or (data6*1<="+balance+" and data7*1>="+balance+")"+")"
			+" order by privilegeType asc";
		
		List<OrderRuleII>orderRuleIIList=new ArrayList<OrderRuleII>();
		List<RuleConditionII>ruleList=helper.getRuleList(sql);
		List<RuleConditionII>disTypeList=new ArrayList<RuleConditionII>();
		List<RuleConditionII>disDishList=new ArrayList<RuleConditionII>();
		List<RuleConditionII>dishPriceList=new ArrayList<RuleConditionII>();//单菜价格修改
		List<RuleConditionII>disOrderList=new ArrayList<RuleConditionII>();
		
		
		List<RuleConditionII>orderPriceList=new ArrayList<RuleConditionII>();
		List<RuleConditionII>balanceList=new ArrayList<RuleConditionII>();
		List<RuleConditionII>IntegralList=new ArrayList<RuleConditionII>();
		
		List<RuleConditionII>campaignlList=new ArrayList<RuleConditionII>();
		List<RuleConditionII>deductionList = new ArrayList<>();
		
		List<RuleConditionII>giveRuleList=new ArrayList<RuleConditionII>();//赠菜
		// Computed once here, before any price is rewritten, and used for every rule.
		List<Double> price = getTotalPrice(oc);
		for(int index=0;index<ruleList.size();index++){
			RuleConditionII condiction=ruleList.get(index);
			boolean isMeet = true;//是否满足 条件
			int conditionType=condiction.getConditionType();//条件满足类型：消费额，点菜量，赠菜
			//条件类型需要逐一判断
			
			//消费额
			if ((conditionType & 0x80) == 128) {
				if (price.get(condiction.getData0()) < condiction
						.getConsumeMin()
						|| price.get(condiction.getData0()) > condiction
								.getConsumeMax()) {
					isMeet = false;	
				}
			}
			//点菜数量
			if((conditionType&0x100)==256){
				String[] conDishId=condiction.getConditionDishId().split(",");
				String[] conDishNum=condiction.getConditionDishNum().split(",");
				double dishNum =0;
				for(int p=0;p<conDishId.length;p++){
					dishNum = helper.getDishNum(oc,Integer.parseInt(conDishId[p]));
					if(dishNum<Double.parseDouble(conDishNum[p])){
						isMeet=false;
					}
				}
			}
			//赠菜组合菜
			if((conditionType&0x1000)==0x1000){//满足类型为组合中用户的点菜量
				String[] groupDishId=condiction.getConditionGroupDishId().split(",");
				int groupDishNum= Integer.parseInt(condiction.getConditionGroupDishNum());
				double dishNum =0;
				for(int p=0;p<groupDishId.length;p++){
					dishNum = Arith.jia(dishNum,helper.getDishNum(oc,Integer.parseInt(groupDishId[p])));
				}
				if(dishNum<groupDishNum)
					isMeet=false;
			}
			
			if(isMeet){
				//条件满足后   每一条收集到一个List
				switch (condiction.getPrivilegeType()) {
				case 1:
					disDishList.add(condiction);
					break;
				case 2:
					dishPriceList.add(condiction);
					break;
				case 3:
					disTypeList.add(condiction);
					LogAndToast.i("");
					break;
				case 4:
					disOrderList.add(condiction);
					break;
				case 5:
					orderPriceList.add(condiction);
					break;
				case 6:
					balanceList.add(condiction);
					break;
				case 7:
					IntegralList.add(condiction);
					break;
				case 8:
					giveRuleList.add(condiction);
					break;
				case 10:
					campaignlList.add(condiction);
					break;
				case 11:
					deductionList.add(condiction);
					break;
				default:
					break;
				}
			}
		}
		//如果能多个共享，  需要排序顺序：  单菜折扣 --菜类折扣--整单折扣--
		
		for(int index=0;index<dishPriceList.size();index++){

			RuleConditionII condition=dishPriceList.get(index);
			LogAndToast.i(condition.getDiscount()+"  单菜  "+condition.getRuleId());
			sql="update orderDish set timePrice="+condition.getDishPrice()+" where orderCode="+sqlText(oc)+" and "
		    +"dishId="+condition.getDiscountDishId()+" and dishStat<>2";
			helper.exSql(sql);
			if(condition.getRuleId()!=0){
			OrderRuleII orderRuleII=new OrderRuleII();
			orderRuleII.setOrderCode(oc);
			orderRuleII.setRuleId(condition.getRuleId());
			orderRuleIIList.add(orderRuleII);
			}
		}
		
		double disDis=0;
		int ruleId=0;
		for(int index=0;index<disDishList.size();index++){
			RuleConditionII condition=disDishList.get(index);
			LogAndToast.i(condition.getDiscount()+"  单菜  "+condition.getRuleId());
			sql="update orderDish set timePrice=data6*"+condition.getDiscount()+" where orderCode="+sqlText(oc)+" and "
			    +"dishId="+condition.getDiscountDishId()+""
			    +" and timePrice>data6*"+condition.getDiscount()+" and dishStat<>2";
			helper.exSql(sql);
			if(disDis<condition.getDiscount()){
				disDis=condition.getDiscount();
				ruleId=condition.getRuleId();
			}
		}

		OrderRuleII orderRuleII=new OrderRuleII();
		if(ruleId!=0){
			orderRuleII.setOrderCode(oc);
			orderRuleII.setRuleId(ruleId);
			orderRuleIIList.add(orderRuleII);
		}
		
		
		for(int index=0;index<disTypeList.size();index++){
			RuleConditionII condition=disTypeList.get(index);

			LogAndToast.i(condition.getDiscount()+"  -*-  "+condition.getRuleId());
			sql="update orderDish set timePrice=data6*"+condition.getDiscount()+" where orderCode="+sqlText(oc)+" and "
			    +"data7="+condition.getDiscountDishclassId()+""
			    +" and timePrice>data6*"+condition.getDiscount()+" and dishStat<>2";
			helper.exSql(sql);
			
			if(condition.getRuleId()!=0){
				OrderRuleII orderRuleII2=new OrderRuleII();
				orderRuleII2.setOrderCode(oc);
				orderRuleII2.setRuleId(condition.getRuleId());
				orderRuleIIList.add(orderRuleII2);
				}
		}
		
		ruleId=0;
		for(int index=0;index<disOrderList.size();index++){
			RuleConditionII condition=disOrderList.get(index);
			LogAndToast.i(condition.getDiscount()+"  -*-  "+condition.getRuleId());
			// Unlike calculateDis2, the order-wide update here skips lines with dishStat 2.
			sql="update orderDish set timePrice=data6*"+condition.getDiscount()+" where orderCode="+sqlText(oc)+" and "
			    +" timePrice>data6*"+condition.getDiscount()+" and dishStat<>2";
			helper.exSql(sql);
			
			if(disDis<condition.getDiscount()){
				disDis=condition.getDiscount();
				ruleId=condition.getRuleId();
			}
		}
		
		if(ruleId!=0){
			OrderRuleII orderRuleII2=new OrderRuleII();
			orderRuleII2.setOrderCode(oc);
			orderRuleII2.setRuleId(ruleId);
			orderRuleIIList.add(orderRuleII2);
			}
		
		double reduceAmount=0;
		CheckOutInfo checkOutInfo=helper.getCKInfo(oc);
		if(checkOutInfo==null){
			checkOutInfo=new CheckOutInfo();
			checkOutInfo.setOrderCode(oc);
		}
		ruleId=0;
		for(int index=0;index<orderPriceList.size();index++){
			RuleConditionII condition=orderPriceList.get(index);
			if(reduceAmount<condition.getReduceAmount()){
				reduceAmount=condition.getReduceAmount();
				ruleId=condition.getRuleId();
			}
			}
		if(ruleId!=0){
			OrderRuleII orderRuleII2=new OrderRuleII();
			orderRuleII2.setOrderCode(oc);
			orderRuleII2.setRuleId(ruleId);
			orderRuleIIList.add(orderRuleII2);
		}
		checkOutInfo.setData9(reduceAmount+"");
		if(reduceAmount==0)
			checkOutInfo.setData9("");
		helper.saveCKInfo(checkOutInfo);
		
		double reduceAmountYE=0;
		ruleId=0;
		for(int index=0;index<balanceList.size();index++){
			LogAndToast.i("///////////送余额");
			RuleConditionII condition=balanceList.get(index);
			if(reduceAmountYE<condition.getGiveBalanceAmount()){
				reduceAmountYE=condition.getGiveBalanceAmount();
			}
			ruleId=condition.getRuleId();
			}
		if(ruleId!=0){
			OrderRuleII orderRuleII2=new OrderRuleII();
			orderRuleII2.setOrderCode(oc);
			orderRuleII2.setRuleId(ruleId);
			orderRuleIIList.add(orderRuleII2);
		}
		
		
		double reduceAmountJF=0;
		ruleId=0;
		for(int index=0;index<IntegralList.size();index++){
			RuleConditionII condition=IntegralList.get(index);
			if(reduceAmountJF<condition.getGiveIntegral()){
				reduceAmountJF=condition.getGiveIntegral();
				 ruleId=condition.getRuleId();
			}
			}
		if(ruleId!=0){
			OrderRuleII orderRuleII2=new OrderRuleII();
			orderRuleII2.setOrderCode(oc);
			orderRuleII2.setRuleId(ruleId);
			orderRuleIIList.add(orderRuleII2);
		}
		
		if(reduceAmount>0){
			checkOutInfo.setData5(reduceAmount+"");
			helper.saveCKInfo(checkOutInfo);
		}
		
		
		ruleId=0;
		double camAmount=0;

		for(int index=0;index<campaignlList.size();index++){
			RuleConditionII condition=campaignlList.get(index);
			if(camAmount<condition.getReduceAmount()){
				camAmount=condition.getReduceAmount();
				ruleId=condition.getRuleId();
			}
			}

		// Type 11: each rule with a positive dish class id adds helper.getPriceByClassify for that
		// class. A positive sum, passed through StringUtils.keepTwodecimals, replaces the type 10
		// amount, while the recorded rule id is still the type 10 one.
		double countAmount=0;
		for(int index=0;index<deductionList.size();index++){
			RuleConditionII condition=deductionList.get(index);
			if(condition.getDiscountDishclassId()>0) {
				countAmount += (double) helper.getPriceByClassify(oc, condition.getDiscountDishclassId());
				LogAndToast.i(" 分类  价格 "+countAmount);
			}
		}
		if(countAmount>0) {
			countAmount=StringUtils.keepTwodecimals(countAmount);
			camAmount = countAmount;
			LogAndToast.i("---------- "+camAmount);
		}
		if(ruleId!=0){
			OrderRuleII orderRuleII2=new OrderRuleII();
			orderRuleII2.setOrderCode(oc);
			orderRuleII2.setRuleId(ruleId);
			orderRuleIIList.add(orderRuleII2);
			orderRuleIIList.add(orderRuleII2);
		}

		checkOutInfo.setData6(camAmount+","+reduceAmountYE+","+reduceAmountJF);
		helper.saveCKInfo(checkOutInfo);	
		helper.saveOrderRule(orderRuleIIList, oc);
		boolean isGrouped=false;
		
		
		//循环得赠菜包
		for(int index=0;index<giveRuleList.size();index++){
			if(index==0){
			List<OrderDish> list=helper.getOrderDishByPrice(oc);
			resolveOrderDish(list);
			}
			RuleConditionII condiction=giveRuleList.get(index);
			LogAndToast.i(condiction.getRuleName()+"----------------");
			// The multiplier is 1 here; giveDishCondition still replaces it with the campaign
			// count for rules that carry a paID.
			giveDishCondition(condiction,oc,1);
			isGrouped=true;
		}
		if(!isGrouped){
			List<OrderDish> list=helper.getOrderDishByPrice(oc);
			resolveOrderDish(list);
			groupsOrderDish(oc);
		}
		return ruleList.size();
	}
	
	/**
	 * 
	 * @param oc
	 * @return 0：可折扣菜原价总额   1：原价菜总额   2：总价   3：可折扣菜总额
	 */
	public List<Double>getTotalPrice(String oc){
		// The four totals follow the order of the doc comment above; a null or empty dish list
		// gives four zeros.
		List<OrderDish>dishList=helper.getOrderDish(oc);
		List<Double>listDouble=new ArrayList<Double>();
		double totalPrice=0;
		double totalDiscountPrice = 0;// 折扣总价格
		double price=0;
		double priceDis=0;
		MyShared myShared=new MyShared(context);
		if(dishList==null||dishList.size()==0){
			listDouble.add(.0);
			listDouble.add(.0);
			listDouble.add(.0);
			listDouble.add(.0);
			return listDouble;
		}
		LogAndToast.i("  total  dish list  "+dishList.size());
		for(int i=0;i<dishList.size();i++){
			OrderDish orderDish=dishList.get(i);
			// A comma in nums is read as a decimal point, so "1,5" counts as 1.5.
			Double count=Double.parseDouble(orderDish.getNums().replace(",", "."));
			DishInfo dishInfo=helper.getDishById(orderDish.getDishId());
			LogAndToast.i(" addddddddddddd   "+dishInfo.getName());
			String data6 = orderDish.getData6();
	
			
			if (OtherUtil.isNullOrEmpty(data6))
				data6 = dishInfo.getPrice();
			// The per-60 branch needs shared setting index 10 to equal 1 and the dish's unit code
			// to equal AppContext.TIME_UNIT_CODE; there timePrice goes through Arith.chu with 60
			// and two places before being combined with the count.
			int ex=myShared.getMs()[10];
			if (dishInfo.getUnitCode()==AppContext.TIME_UNIT_CODE&&ex==1){
				//时价计算
				price = Arith.jia(price,Arith.cheng(Arith.chu(orderDish.getTimePrice(), 60.0, 2), count));
				if((orderDish.getIsDiscount()&0x1)==1){
					totalDiscountPrice = Arith.jia(totalDiscountPrice,
							Arith.cheng(Arith.chu(orderDish.getTimePrice(), 60.0, 2), count));
					// data6, or the dish price when data6 is empty, is compared exactly with
					// timePrice, so a line that any discount lowered no longer counts toward
					// totals 0 and 1.
					if(Double.parseDouble(data6)==orderDish.getTimePrice())
						totalPrice =Arith.jia(totalPrice, Arith.cheng(Arith
								.chu(orderDish.getTimePrice(), 60.00,2), count));
				}
			
				if(Double.parseDouble(data6)==orderDish.getTimePrice())
					priceDis = Arith
							.jia(priceDis,Arith.cheng(Arith.chu(orderDish.getTimePrice(), 60.00,2), count));}
			else{
				price = Arith.jia(price,Arith.cheng(orderDish.getTimePrice(), count));
				if((orderDish.getIsDiscount()&0x1)==1){
				totalDiscountPrice=Arith.jia(totalDiscountPrice,Arith.cheng(orderDish.getTimePrice(), count));
				if(Double.parseDouble(data6)==orderDish.getTimePrice())
				totalPrice =Arith.jia(totalPrice, Arith.cheng(orderDish.getTimePrice(), count));
				}
			
				if(Double.parseDouble(data6)==orderDish.getTimePrice())
				priceDis = Arith.jia(priceDis,Arith.cheng(orderDish.getTimePrice(), count));
			}
		}
		listDouble.add(totalPrice);
		listDouble.add(priceDis);
		listDouble.add(price);
		listDouble.add(totalDiscountPrice);
		return listDouble;
	}
	
	/**
	 * 暂停订单计时的方法
	 */
	public void pauseTimer(String oc){
		// Adds the span since timeMillis to the time already stored in data6, where an empty data6
		// counts as 0, and then clears timeMillis.
		long addTime=0;
		OrderingInfo info = helper.getOrderByCode(oc);
		if (info!=null){
			String oldTime=(info.getData6());
			if (StringUtils.isEmpty(oldTime)){
				oldTime="0";
			}
			long oldTimeLong=Long.parseLong(oldTime);
			long timeMillis=info.getTimeMillis();//计价计时器时间
			
			// The new elapsed time, stored in data6 as milliseconds. Started 60000 ms ago with
			// 30000 already stored, it becomes 90000. timeMillis 0 then marks the timer as paused,
			// and pausing again keeps the stored time.
			addTime = (timeMillis == 0 ? 0 : System.currentTimeMillis() - timeMillis)+oldTimeLong;
		}
		info.setTimeMillis(0);
		info.setData6(addTime+"");
		helper.updataOrder(info);
	}
	
	
	/**
	 * 开始订单计时的方法
	 */
	public void startTimer(String oc){
		// Only stamps timeMillis with now; data6 keeps the time already stored, so the next
		// pauseTimer adds the new span to it.
		OrderingInfo info = helper.getOrderByCode(oc);
		info.setTimeMillis(System.currentTimeMillis());
		helper.updataOrder(info);
	}
	
	
	
	/**
	 * Quotes a value as a SQL string literal with inner quotes doubled, e.g. it's becomes 'it''s';
	 * a null value becomes the quoted text null through String.valueOf.
	 */
	private static String sqlText(String value){
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Normalises a numeric string for SQL, e.g. " 1.50 " gives 1.50 and "1E+3" gives 1000; null,
	 * empty or non-numeric text gives the SQL keyword null.
	 */
	private static String sqlNumber(String value){
		try {
			return new BigDecimal(value.trim()).toPlainString();
		} catch (RuntimeException e) {
			return "null";
		}
	}

	private void saveGiveDish(OrderDish dish,double nums,String unitName){
		
		// nums is written only for a whole amount, e.g. 2.0 gives "2"; an amount such as 1.5
		// leaves nums empty and foodUnits holds just the unit name.
		String strNum="";
		if(nums==(int)nums)
			strNum=""+(int)nums;
		
		OrderDish orderDish=new OrderDish();
		orderDish.setNums(strNum);
		orderDish.setFoodUnits(strNum+unitName);
		orderDish.setOrderCode(dish.getOrderCode());
		orderDish.setTimePrice(0);
		orderDish.setData6(dish.getData6());//原价
		orderDish.setData7(dish.getData7());
		orderDish.setTastes(dish.getTastes());
		orderDish.setData1(System.currentTimeMillis()+"");
		orderDish.setData3(AppContext.MANAGER_ID+"");
		orderDish.setIsDiscount(dish.getIsDiscount());
		orderDish.setDishId(dish.getDishId());
		orderDish.setDishStat(dish.getDishStat());
		helper.saveOrderDish(orderDish);
	}

	
	/**
	 * 按条件的点菜量或组合菜判定赠菜，之后重新合并菜品
	 * @param condition
	 * @param acCount 优惠券使用次数
	 */
	private void giveDishCondition(RuleConditionII condition,String oc,int acCount){
		
		// Set when the rule has a count or group condition; a rule with neither gives its gift
		// exactly once in the final branch.
		boolean is256or2048=false;
		
		
		if((condition.getConditionType()&0x100)==256){
			is256or2048=true;
			String[] conDishId=condition.getConditionDishId().split(",");
			String[] conDishNum=condition.getConditionDishNum().split(",");
			//有优惠券用券  优惠
			if(condition.getPaID()>0)
			 acCount=helper.getOrderCampaignCount(oc, condition.getPaID());
			// A rule tied to a campaign id replaces the caller's acCount with the number of times
			// that campaign is on the order.
			int q=tempList.size();
			int lCount=0;//已满足数量的菜品种数
			int g=conDishId.length;
			int[]conNums=new int[g];
			// Each listed dish takes units, marked 7, until its count is reached, and lCount
			// counts the dishes whose count is full. When all g are full, one gift is given, the 7
			// marks turn to 9 so those units are spent, the counters reset and p=-1 restarts the
			// scan. A condition of "5" with "2" and four units of dish 5 therefore gives twice.
			// Units marked 8 or 9 and units priced 0 are skipped.
			for(int p=0;p<q;p++){
				OrderDish orderDish=tempList.get(p);
				int dishId=orderDish.getDishId();
				if(orderDish.getAddOrChange()==9||orderDish.getAddOrChange()==8||orderDish.getTimePrice()==0)
					continue;
				for(int l=0;l<g;l++){
					double dishCount=Double.parseDouble(conDishNum[l]);
					if(dishId==Integer.parseInt(conDishId[l])&&conNums[l]<dishCount){

						orderDish.setAddOrChange(7);
						conNums[l]++;
						if(conNums[l]==Double.parseDouble(conDishNum[l]))
							lCount++;
						
						if(lCount==g){
							conNums=new int[g];
							lCount=0;//置0，在计算一次条件
							 p=-1;
							giveDish(condition,acCount);
							for(int y=0;y<tempList.size();y++){
								if(tempList.get(y).getAddOrChange()==7)
									tempList.get(y).setAddOrChange(9);
							}
						}
					}
				}
			}
			}
		//组合菜
		if((condition.getConditionType()&0x1000)==0x1000){
			// Every qualifying unit of any group dish is marked 9 at once and counted, and each
			// groupDishNum of them gives one gift: num 3 with five units gives one gift and leaves
			// two counted units.
			is256or2048=true;
			String[] groupDishId=condition.getConditionGroupDishId().split(",");
			int groupDishNum= Integer.parseInt(condition.getConditionGroupDishNum());
			int lCount=0;
			int q=tempList.size();
			
			for(int p=0;p<q;p++){
				OrderDish orderDish=tempList.get(p);
				for(int u=0;u<groupDishId.length;u++){
					if(orderDish.getDishId()==Integer.parseInt(groupDishId[u])&&orderDish.getAddOrChange()!=9&&orderDish.getAddOrChange()!=8&&orderDish.getTimePrice()!=0){

						orderDish.setAddOrChange(9);
						lCount++;
						if(lCount==groupDishNum){
							lCount=0;
							giveDish(condition,acCount);
							for(int y=0;y<tempList.size();y++){
								if(orderDish.getAddOrChange()==7)
									orderDish.setAddOrChange(9);
							} 
							
						}
					}
				}
			}
		}
		// Rules met by amount or member conditions alone give their gifts once, without consuming
		// any units.
		if(!is256or2048){
			//满足金额等条件  ，不用菜类点菜量命中的赠菜
			giveDish(condition,acCount);
		
		}
		// Regrouping runs after every rule, so STATE_DISHS reflects the gifts of all rules
		// processed so far.
		groupsOrderDish(oc);
	}
	
	/**
	 * 赠菜
	 * @param condition
	 * @return	是否有菜品被赠出
	 */
	private boolean giveDish(RuleConditionII condition,int acCount){
		// giveDishNum counts are multiplied by acCount, so "1" with acCount 2 allows up to two
		// units of that dish. g is the number of gift dishes that may be completed
		// (giveDishTotalNum, or every listed dish when it is 0), and once lCount reaches g the
		// lCount<g test stops further gifts.
		LogAndToast.i("第"+conditionHitCount+"次满足条件 "+acCount);
		conditionHitCount++;
		boolean isGive=false;
		String[] giveDishId=condition.getGiveDishId().split(",");
		String[] giveDishNum=condition.getGiveDishNum().split(",");
		int lCount=0;
		int g=condition.getGiveDishTotalNum();
		
		
		if(g==0)
			g=giveDishId.length;
		int[]conNums=new int[giveDishNum.length];
		//从尾部开始赠菜
		int size = tempList.size()-1;
		// Scans from the end of tempList, so the last units are gifted first; a gifted unit gets
		// price 0 and mark 8, and units marked 7, 8 or 9 or already free are never taken.
		for(int i=size;i>=0;i--){
			OrderDish orderDish=tempList.get(i);
			int dishId=orderDish.getDishId();
			//ao=9条件赠菜的正常菜  ao=8  赠菜
			if(orderDish.getAddOrChange()==9||orderDish.getAddOrChange()==8||orderDish.getAddOrChange()==7||orderDish.getTimePrice()==0)
				continue;
			for(int l=0;l<giveDishId.length;l++){
				// A count that is not whole can never equal conNums[l], so that dish stops adding
				// to lCount.
				double giveCount=Double.parseDouble(giveDishNum[l])*acCount;//乘于acCount
				if(dishId==Integer.parseInt(giveDishId[l])&&conNums[l]<giveCount&&lCount<g){

					isGive=true;

					orderDish.setTimePrice(0);
					orderDish.setAddOrChange(8);

					conNums[l]++;
					if(conNums[l]==giveCount)
						lCount++;
					if(lCount==g)
						break;
				}
			}
		}
		for(int iu=0;iu<tempList.size();iu++){
			LogAndToast.i(conditionHitCount+"次："+g+"  "+tempList.get(iu).getDishId()+" ao:"+tempList.get(iu).getAddOrChange()+" pr:"+tempList.get(iu).getTimePrice());
		}
		return isGive;
	}
	
	
	
	public void resolveOrderDish(List<OrderDish>list){
		// Both lists are replaced with fresh ones, so STATE_DISHS is empty until groupsOrderDish
		// runs.
		STATE_DISHS=new ArrayList<OrderDish>();
		tempList=new ArrayList<OrderDish>();
		if(list==null||list.size()==0)
			return ;
		
		int c=list.size();
		for(int u=0;u<c;u++){
			OrderDish orderDish=list.get(u);
			orderDish.getUnitCode();
			orderDish.getDishType();
			orderDish.getData6();
			DishInfo dishInfo=helper.getDishById(orderDish.getDishId());
			int unitCode1=dishInfo.getUnitCode();
			int dishType1=dishInfo.getData7();
			String data61=dishInfo.getPrice();
			//单位为18、2或已改价的菜品不拆分
			if(unitCode1==AppContext.TIME_UNIT_CODE||unitCode1==2||orderDish.getTimePrice()!=Double.parseDouble(orderDish.getData6())){
				OrderDish orderDish2=new OrderDish();
				orderDish2.setNums(orderDish.getNums());
				orderDish2.setTimePrice(orderDish.getTimePrice());
				orderDish2.setFoodUnits(orderDish.getFoodUnits());
				orderDish2.setOrderCode(orderDish.getOrderCode());
				orderDish2.setData6(orderDish.getData6());
				orderDish2.setData7(orderDish.getData7());
				orderDish2.setTastes(orderDish.getTastes());
				orderDish2.setData1(orderDish.getData1());
				orderDish2.setData3(orderDish.getData3());
				orderDish2.setIsDiscount(orderDish.getIsDiscount());
				orderDish2.setDishId(orderDish.getDishId());
				orderDish2.setDishStat(orderDish.getDishStat());
				orderDish2.setAddOrChange(0);
				orderDish2.setUploadState(orderDish.getUploadState());
				orderDish2.setId(orderDish.getId());
				orderDish2.setStrTui(orderDish.getStrTui());
				tempList.add(orderDish);
			}else{
			if(dishType1==1){
				OrderDish orderDish1=new OrderDish();
				orderDish1.setId(orderDish.getId());
				orderDish1.setNums(orderDish.getNums());
				// The copy takes its price from DishInfo.getPrice rather than from the line, and
				// its data3 is stamped with the current manager id.
				orderDish1.setTimePrice(Double.parseDouble(data61));//原价
				
				orderDish1.setOrderCode(orderDish.getOrderCode());
				orderDish1.setData6(orderDish.getData6());
				orderDish1.setData7(orderDish.getData7());
				orderDish1.setTastes(orderDish.getTastes());
				orderDish1.setData1(orderDish.getData1());
				orderDish1.setData3(AppContext.MANAGER_ID+"");
				orderDish1.setIsDiscount(orderDish.getIsDiscount());
				orderDish1.setDishId(orderDish.getDishId());
				orderDish1.setDishStat(orderDish.getDishStat());
				orderDish1.setAddOrChange(0);
				orderDish1.setUploadState(orderDish.getUploadState());
				orderDish1.setStrTui(orderDish.getStrTui());
				tempList.add(orderDish1);
			}else{
			
			// Whole units only: nums "3" gives three one-unit entries and "2,5" gives two,
			// dropping the fraction.
			int n=(int)Double.parseDouble(orderDish.getNums().replace(",", "."));
			for(int t=0;t<n;t++){
				OrderDish orderDish1=new OrderDish();
				orderDish1.setId(orderDish.getId());
				orderDish1.setNums("1");
				orderDish1.setTimePrice(Double.parseDouble(data61));//原价
				orderDish1.setOrderCode(orderDish.getOrderCode());
				orderDish1.setData6(orderDish.getData6());
				orderDish1.setData7(orderDish.getData7());
				orderDish1.setTastes(orderDish.getTastes());
				orderDish1.setData1(orderDish.getData1());
				orderDish1.setData3(AppContext.MANAGER_ID+"");
				orderDish1.setIsDiscount(orderDish.getIsDiscount());
				orderDish1.setDishId(orderDish.getDishId());
				orderDish1.setDishStat(orderDish.getDishStat());
				LogAndToast.i(orderDish.getFoodUnits()+" () "+orderDish.getDishId());
				orderDish1.setAddOrChange(0);
				orderDish1.setUploadState(orderDish.getUploadState());
				orderDish1.setStrTui(orderDish.getStrTui());

				tempList.add(orderDish1);
				}}}
		}
	}
	
	
	public void groupsOrderDish(String oc){
		// Only builds and publishes the list; nothing here writes to the database.
		List<OrderDish> saveList=new ArrayList<OrderDish>();
		for(int jj=0;jj<tempList.size();jj++){
			int dishId=tempList.get(jj).getDishId();
			int addOrChange=tempList.get(jj).getAddOrChange();
			double timePrice=tempList.get(jj).getTimePrice();
			String taste=tempList.get(jj).getTastes();
			String strTui=tempList.get(jj).getStrTui();
			double tNum = Double.parseDouble(tempList.get(jj).getNums().replace(",", "."));
			double num;
			DishInfo dishInfo=helper.getDishById(tempList.get(jj).getDishId());
			tempList.get(jj).getFoodUnits();
			LogAndToast.i(" food nunit "+tempList);
			boolean isAdd=true;
			if(dishInfo!=null){
				// Units of a dish whose data7 is 1 are never merged. Any other unit joins an
				// earlier saved line when dish id, taste, mark and timePrice match. Its strTui
				// must equal the saved one, both must be empty, or the saved one must start with
				// *, and the dish unit code must be neither 2 nor the time code. A gifted unit
				// with mark 8 and price 0 therefore stays apart from paid units of the same dish.
				if(dishInfo.getData7()!=1)
				for(int f=0;f<saveList.size();f++){
					
					if(dishId==saveList.get(f).getDishId()&&(taste.equals(saveList.get(f).getTastes()))&&(strTui.equals(saveList.get(f)
							.getStrTui())||OtherUtil.isNullOrEmpty(strTui)&&OtherUtil.isNullOrEmpty(saveList.get(f)
							.getStrTui())||saveList.get(f)
							.getStrTui().trim().startsWith("*"))
							&&addOrChange==saveList.get(f).getAddOrChange()&&dishInfo.getUnitCode()!=2&&dishInfo.getUnitCode()!=AppContext.TIME_UNIT_CODE&&saveList.get(f).getTimePrice()==timePrice){
					isAdd=false;
					// The merged count comes from Arith.jia; a whole value such as 3.0 is written
					// as "3", and foodUnits is rebuilt as count plus unit name.
					num=Arith.jia(tNum,Double.parseDouble(saveList.get(f).getNums().replace(",", ".")));
					String n= num+"";
					if(num==(int)num)
						n=(int)num+"";
					saveList.get(f).setFoodUnits(n+dishInfo.getUnitCodename());
					saveList.get(f).setNums(n);
					}
				}
				if(isAdd){
					// Only a unit at its original price (timePrice equals data6) and not of unit
					// code 2 or the time code gets foodUnits rebuilt from nums; the others keep
					// their own.
					if(dishInfo.getUnitCode()!=2&&dishInfo.getUnitCode()!=AppContext.TIME_UNIT_CODE&&tempList.get(jj).getTimePrice()==Double.parseDouble(tempList.get(jj).getData6()))
					tempList.get(jj).setFoodUnits(tempList.get(jj).getNums()+dishInfo.getUnitCodename());
					// A copy is listed, so that merging leaves tempList as it was for the next gift rule.
					try {
						saveList.add(JsonUtil.getEntityByJsonString(JsonUtil.getJsonStringByEntity(tempList.get(jj)),OrderDish.class));
					} catch (Exception e) {
						e.printStackTrace();
					}
					LogAndToast.i("tp:"+tempList.get(jj).getTimePrice()+" "+tempList.get(jj).getDishId() + " num " + tempList.get(jj).getNums()+dishInfo.getUnitCodename());
				}
			}
		}
		LogAndToast.i("开始排序！！！！！！");
		Comparator comparator = new SortComparator(context);

		Collections.sort(saveList,comparator);
		LogAndToast.i("结束排序！！！！！！");
		// Replaces the shared reference, so a list handed out earlier stays as it was.
		STATE_DISHS = saveList;
	}

	/**
	 * 获取订单计时时间
	 * @param code
	 * @return
     */
	public  long  getOrderTime(String code){
		// Running time in ms: now minus start minus all paused time, where a current pause
		// (pause>0) adds now-pause. Start 0, now 100000, pauseTime 20000 and paused at 90000 give
		// 100000-30000=70000. With no timer row the result is 0.
		long l = 0;
		OrderTimer orderTimer = helper.getOrderTime(code);
		if (null != orderTimer) {
			long start = orderTimer.getStart();
			long now = System.currentTimeMillis();
			long pause = orderTimer.getPause();
			long pauseTime = orderTimer.getPauseTime();
			long temp = 0;
			if (pause > 0) {
				temp = now - pause;
			}
			pauseTime = pauseTime + temp;

			l = now - pauseTime - start;


		}
		return l;
	}

	public void suspendTimeDishByOrderCode(String orderCode){
		// Each timed dish on the order is paused; setDishPause leaves an already paused timer
		// unchanged.
		List<DishTimer> orderTimers = helper.getOrderTimeDishes(orderCode);
		for(DishTimer ot:orderTimers){
			 setDishPause(ot.getOrderDishId());
		}
	}

	/**
	 * 暂停订单
	 * @param orderCode
	 */
	public void setOrderPause(String orderCode){
		// Records the moment of the pause, and a missing timer is created starting now. Pausing
		// twice moves pause to the later call, so the span between the two calls counts as running
		// time.
		OrderTimer orderTimer=helper.getOrderTime(orderCode);
		long now=System.currentTimeMillis();
		if (orderTimer==null){//没有有订单计时时创建
			orderTimer=new OrderTimer();
			orderTimer.setOrderCode(orderCode);
			orderTimer.setStart(now);
		}
		orderTimer.setPause(now);
		helper.saveOrderTime(orderTimer);
	}

	/**
	 * 开始订单
	 * @param orderCode
	 */
	public void setOrderStart(String orderCode){
		OrderTimer orderTimer=helper.getOrderTime(orderCode);
		long now=System.currentTimeMillis();
		if (orderTimer==null){
			orderTimer=new OrderTimer();
			orderTimer.setOrderCode(orderCode);
			orderTimer.setStart(now);
		}
		// Folds the current pause into pauseTime, e.g. paused at 50000 and resumed at 80000 adds
		// 30000; a timer that is not paused is saved unchanged apart from pause staying 0.
		if (orderTimer.getPause()!=0) {
			orderTimer.setPauseTime(orderTimer.getPauseTime() + (now - orderTimer.getPause()));
		}
		orderTimer.setPause(0);
		helper.saveOrderTime(orderTimer);
	}

	/**
	 * 重新开始订单计时
	 * @param orderCode
     */
	public void setOrderReStart(String orderCode){
		// Starts the count again from now with no paused time; the timer row must already exist.
		OrderTimer orderTimer=helper.getOrderTime(orderCode);
		long now=System.currentTimeMillis();
		orderTimer.setStart(now);
		orderTimer.setPause(0);
		orderTimer.setPauseTime(0);
		helper.saveOrderTime(orderTimer);
	}

	/**
	 * 获取菜品计时时间
	 * @param orderDishId
	 * @return
     */
	public  long  getDishTime(int orderDishId){
		// While the timer is running (start>0), adds now-start to total, saves it and moves start
		// to now, so each call both reads and checkpoints it: total 5000, start 1000 and now 4000
		// give 8000.
		long now=System.currentTimeMillis();
		DishTimer timer=helper.getDishTimer(orderDishId);
		if (timer==null){
			return 0;
		}
		long total=timer.getTotal();
		long  start=timer.getStart();
		if(start>0){
			total=now-start+timer.getTotal();
			timer.setTotal(total);
			timer.setStart(now);
			helper.saveDishTimer(timer);
		}
		return total;
	}

	/**
	 * 暂停菜品计时
	 * @param orderDishId
     */
 	 public void setDishPause(int orderDishId){
		 // Adds the running span to total and sets start to 0, which getDishTime treats as paused;
		 // the timer row must exist.
		 long now=System.currentTimeMillis();
		 DishTimer timer=helper.getDishTimer(orderDishId);
		 long  start=timer.getStart();
		 if(start>0){
			 long total=now-start+timer.getTotal();
			 timer.setTotal(total);
			 timer.setStart(0);
			 helper.saveDishTimer(timer);
		 }
	 }

	public void setDishStart(int orderDishId){
		// Sets start to now and leaves total alone, so time accumulates on top of it; on a running
		// timer, the span since the previous start is not added.
		DishTimer timer=helper.getDishTimer(orderDishId);
		timer.setStart(System.currentTimeMillis());
		helper.saveDishTimer(timer);
	}

	/**
	 * 重新开始菜品计时
	 * @param orderDishId
     */
	public void setDishReStart(int orderDishId){
		// Counts from zero again: total is cleared and start is set to now.
		DishTimer timer=helper.getDishTimer(orderDishId);
		timer.setStart(System.currentTimeMillis());
		timer.setTotal(0);
		helper.saveDishTimer(timer);

	}


}
