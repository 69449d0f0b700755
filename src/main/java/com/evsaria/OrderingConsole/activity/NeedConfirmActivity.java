/*
 * Shows the orders that are waiting for confirmation and lets staff confirm or cancel them. Each
 * order is either a new order or a pending add-dish batch. initData turns the orders from
 * helper.getOrders(-1, 4) into needList, then getOrder fills the detail panel and dish grid for
 * the selected entry, setting the shared orderingInfo, orderCode and dishList. Confirming first
 * posts the dish menu in updatestate. Only a server reply with code 1 reaches confirming through
 * the handler, which updates local records, stock and printing and then reloads. Cancelling and
 * the broadcast receiver reload the whole list, while a dish edit from MenuSetActivity reloads
 * only the current order.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.DesksTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.NeedConfirmInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroup;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishCoosed;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;
import com.evsaria.OrderingConsole.myView.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the long-click listener of the dish grid, where a long press on a set-meal
 * dish opens its popup.
 */
@ContentView(R.layout.ac_need_confirm)
public class NeedConfirmActivity extends BaseActivity implements AdapterView.OnItemLongClickListener {

	/**
	 * The activity itself, used as the Context for dialogs, adapters, printing and intents.
	 */
	private Context context;
	/**
	 * Local database access. Every read and write of orders, dishes and stock in this class goes
	 * through it.
	 */
	private DatabaseHelper helper;

	@ViewInject(R.id.confirm_msg_lv)
	private GridView lvMsg;

	@ViewInject(R.id.order_info_getId)
	private TextView txtOc;
	@ViewInject(R.id.order_info_getstate)
	private TextView txtState;
	@ViewInject(R.id.order_info_gettime)
	private TextView txtTime;
	@ViewInject(R.id.order_info_getdesk)
	private TextView txtDesk;
	@ViewInject(R.id.snack_take_money)
	private TextView txtTakeMoney;
	@ViewInject(R.id.order_info_client_name)
	private TextView txtClientName;
	@ViewInject(R.id.order_info_client_phone)
	private TextView txtClientPhone;
	@ViewInject(R.id.order_info_client_address)
	private TextView txtClientAddress;
	@ViewInject(R.id.txt_yufu)
	private TextView txtYufu;

	@ViewInject(R.id.order_info_Count)
	private TextView txtDishCount;
	@ViewInject(R.id.order_info_money)
	private TextView txtOrderPrice;

	@ViewInject(R.id.confirm_ok)
	private Button btnConfirmOk;
	@ViewInject(R.id.confirm_cancel)
	private Button btnConfirmCancel;
	
	@ViewInject(R.id.order_info_gridview)
	private GridView gvDish;


	private List<OrderingInfo> orderList = new ArrayList<OrderingInfo>();
	/**
	 * Dishes of the order now shown in the detail panel, replaced on each getOrder call. The dish
	 * click, cancel, confirm and upload paths all read it, so it must stay in step with
	 * orderingInfo.
	 */
	private List<OrderDish> dishList = new ArrayList<OrderDish>();
	/**
	 * One entry per pending order, in the order getOrders returned them. Positions match the rows
	 * of lvMsg and are what selectId indexes.
	 */
	private List<NeedConfirmInfo> needList = new ArrayList<NeedConfirmInfo>();
	private List<Boolean> stateList = new ArrayList<>();
	private OrderAdapter orderAdapter;
	private DishAdapter dishAdapter;
	private AdvanceInfo advanceInfo;
	/**
	 * Set together with orderCode by getOrder. Both always describe the order in the detail panel,
	 * and the confirm, cancel and print paths act on them.
	 */
	private OrderingInfo orderingInfo;
	private String orderCode;

	/**
	 * Index into needList of the highlighted row. initData resets it to 0 because it always shows
	 * the first entry after reloading.
	 */
	private int selectId = 0;
	/**
	 * Dish picked for editing, kept until onActivityResult with request 909 writes the edited
	 * count and taste back to it.
	 */
	private OrderDish setNumOrderDish;
	private UnPrintReceiver unPrintReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		context = this;
		helper = new DatabaseHelper(this);
		setTit("消息\n中心");
	}

	/**
	 * Sets the header text and makes the header back control finish the activity.
	 */
	private void setTit(String tit) {
		TextView title = (TextView) findViewById(R.id.tit_txt);
		title.setText(tit);
		findViewById(R.id.tit_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		// Data is reloaded before the receiver is registered. The receiver is unregistered in
		// onPause, so it listens only while the activity is resumed.
		super.onResume();
		initData();

		unPrintReceiver = new UnPrintReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.UPDATA_UNPRINT_COUNT);
		registerReceiver(unPrintReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(unPrintReceiver);
	}


	/**
	 * Rebuilds the whole pending list from the database and shows the first entry. needList and
	 * stateList get fresh lists so old positions cannot survive. A new OrderAdapter is set each
	 * time, so the grid never holds a stale adapter.
	 */
	private void initData() {
		needList = new ArrayList<>();
		stateList = new ArrayList<>();
		selectId = 0;
		orderList = helper.getOrders(-1, 4);
		for (int i = 0; i < orderList.size(); i++) {
			OrderingInfo orderingInfo = orderList.get(i);
			OrderMember orderMember = helper.getOrderMember(orderingInfo.getOrderCode());

			NeedConfirmInfo info = new NeedConfirmInfo();
			info.setType(0);
			// An uploadState of 2 marks a pending add-dish batch (type 1). Every other order is
			// type 0, which the row adapter labels by its order type.
			if(orderingInfo.getUploadState()==2){
				info.setType(1);
			}
			info.setOrderCode(orderingInfo.getOrderCode());
			info.setOrderType(orderingInfo.getType());

			// The member name is filled only when a member record exists, and it is taken from the
			// order's client name, not from the member record.
			if (orderMember != null) {
				info.setMemberName(orderingInfo.getClientName());
			}
			info.setDeskName(helper.getDeskName(orderingInfo.getOrderCode()));

			needList.add(info);
			stateList.add(false);
		}
		

		orderAdapter = new OrderAdapter();
		lvMsg.setAdapter(orderAdapter);
		lvMsg.setOnItemClickListener(itemClick);

		// With nothing pending, a toast is shown and the activity closes. Otherwise the first
		// order is displayed, matching selectId 0.
		if (needList.size() > 0) {
			getOrder(needList.get(0).getOrderCode(), needList.get(0).getDeskName());
		} else {
			LogAndToast.tt(context, "没有待确认的消息！");
			finish();
		}
	}
	
	/**
	 * Loads one order by code and renders its header, client block, fees, prepayment, dish count,
	 * total and dish grid. It also stores orderingInfo, orderCode and dishList for the confirm,
	 * cancel and edit paths.
	 */
	private void getOrder(String code,String deskName) {
		OrderingInfo orderingInfo = helper.getOrderByCode(code);
		this.orderingInfo=orderingInfo;
		orderCode = code;
		int state = orderingInfo.getState();
		String stateName = "";
		// Only state 4 gets a label; any other state leaves it empty. An uploadState of 2 then
		// overrides it with the add-dish label.
		switch (state) {
		case 4:
			stateName = "待确认";
			break;
		default:
			break;
		}
		if (orderingInfo.getUploadState() == 2) {
			stateName = "待确认加菜";
		}
		txtOc.setText(orderingInfo.getOrderCode());
		txtState.setText(stateName);
		txtTime.setText(orderingInfo.getDate() );
		txtDesk.setText(deskName);

		String remark = orderingInfo.getRemark();
		if (!OtherUtil.isNullOrEmpty(remark)) {
			remark = "备注：" + remark;
		} else {
			remark = "";
		}

		// Type 3 appends a delivery time to the remark. Type 1 then replaces the remark entirely
		// with reservation time, an optional desk type looked up from data3, person count and
		// remark. For example, empty data3, 4 people and remark "x" give reservation time, "人数:4"
		// and "备注:x".
		if (orderingInfo.getType() == 3) {
			remark += " 送达时间：" + orderingInfo.getClientTime() ;
		}
		if (orderingInfo.getType() == 1) {
			StringBuilder sb = new StringBuilder();
			sb.append(" 预定时间:" + orderingInfo.getClientTime());
			String desktypeid  = orderingInfo.getData3();
			if(!TextUtils.isEmpty(desktypeid)){
				DesksTypeInfo desksTypeInfo = helper.getDeskTypeInfoById(Long.parseLong(desktypeid));
				sb.append("  桌子:"+desksTypeInfo.getNames() );
			}
			sb.append("     人数:"+orderingInfo.getPersonCount());
			if(!TextUtils.isEmpty(orderingInfo.getRemark())){
				sb.append("  备注:"+orderingInfo.getRemark());
			}
			remark = sb.toString();
		}

		OrderMember orderMember = helper.getOrderMember(code);
		String add = orderingInfo.getClientAdd();
		// If there is a member record and the order is not type 3, the name comes from member
		// data3, the phone from the member, and the address from data4 followed by a newline and
		// the remark. Otherwise the order's own client fields are used, and a newline is added
		// only when an address exists, so no blank first line appears.
		if (orderMember != null&&orderingInfo.getType()!=3) {
			orderMember.getMid();
			txtClientName.setText(orderMember.getData3());
			txtClientPhone.setText(orderMember.getPhone());

			add = orderMember.getData4();
			if (OtherUtil.isNullOrEmpty(add)) {
				add = "";
			}
			txtClientAddress.setText(add  + "\n" + remark);
		} else {
			txtClientName.setText(orderingInfo.getClientName());
			txtClientPhone.setText(orderingInfo.getClientPhone());
			if (OtherUtil.isNullOrEmpty(add)) {
				add = "";
			} else {
				add += "\n";
			}
			txtClientAddress.setText(add + remark);
		}
		String tMoney = orderingInfo.getData5();
		// The delivery fee line appears only when data5 is present and parses to a value above
		// zero. Zero, negative or empty values clear the line.
		if (!OtherUtil.isNullOrEmpty(tMoney) && Double.parseDouble(tMoney) > 0) {
			txtTakeMoney.setText("外卖费：" + tMoney);
		} else {
			txtTakeMoney.setText("");
		}

		List<OrderDish> dishList = helper.getOrderDish(code);
		// A pending add-dish batch shows only its unconfirmed dishes from getOrderDishNC instead
		// of the full order. A null result becomes an empty list, so the loops and adapter below
		// see zero rows.
		if (orderingInfo.getUploadState() == 2) {
			dishList = helper.getOrderDishNC(code);
		}
		if (dishList == null) {
			dishList = new ArrayList<>();
		}

		this.dishList = dishList;

		int dishCount = 0;
		if (dishList != null) {

			dishCount = dishList.size();
		}
		// Counts dish rows, not quantities. Three rows of two portions each still show 3.
		txtDishCount.setText(dishCount + "");


		double pri = 0;

		// Each quantity has commas turned into dots, so "1,5" parses as 1.5 and an empty string
		// counts as 0. The product of timePrice and quantity from Arith.cheng is accumulated with
		// Arith.jia.
		for (int i = 0; i < dishList.size(); i++) {
			String num = dishList.get(i).getNums().replace(",", ".");
			if (OtherUtil.isNullOrEmpty(num)) {
				num = "0";
			}
			double nums = Double.parseDouble(num);
			pri = Arith.jia(Arith.cheng(dishList.get(i).getTimePrice(), nums), pri);
		}

		txtOrderPrice.setText(pri + "");
		// The advance payment line is cleared when no advance exists.
		AdvanceInfo advanceInfo = helper.getAdvInfo(code);
		if (advanceInfo != null) {
			txtYufu.setText("已预付：" + advanceInfo.getMoney());
		} else {
			txtYufu.setText("");
		}

		// The grid gets a fresh adapter over this order's list, and its listeners are bound again
		// on every call.
		dishAdapter = new DishAdapter(dishList);
		gvDish.setAdapter(dishAdapter);
		gvDish.setOnItemClickListener(dishItemClick);
		gvDish.setOnItemLongClickListener(this);
	}
	

	/**
	 * Opens MenuSetActivity for the tapped dish with its id and current quantity. Request code 909
	 * is the one onActivityResult handles.
	 */
	AdapterView.OnItemClickListener dishItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			setNumOrderDish = dishList.get(position);
			Intent it = new Intent(context, MenuSetActivity.class);
			it.putExtra("dishId", setNumOrderDish.getDishId());
			it.putExtra("nums", setNumOrderDish.getNums());
			startActivityForResult(it, 909);
		}
	};
	

	/**
	 * Switches the detail panel to the tapped order. The notify call repaints the rows so the
	 * highlight moves to the new selectId.
	 */
	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			NeedConfirmInfo info = needList.get(position);
			selectId = position;
			getOrder(info.getOrderCode(),info.getDeskName());
			orderAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Confirm shows a progress dialog and starts the server call. Statement prints the current
	 * order with PrinterKit type 37 for add-dish entries and 38 for other entries, reading the
	 * type from the selected needList row, which getOrder keeps in step with orderingInfo. Cancel
	 * asks first in a dialog.
	 */
	@OnClick({ R.id.confirm_ok, R.id.confirm_cancel, R.id.confirm_statement })
	public void OnClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_ok:
			OtherUtil.creatPD(context);
			updatestate();
			break;
		case R.id.confirm_statement:
			NeedConfirmInfo info = needList.get(selectId);

			int type = 37;
			if(info.getType()==0){
				type = 38;
			}
			PrinterKit kit_y = new PrinterKit(context, orderingInfo.getOrderCode(), type, false);
			kit_y.xianjin(orderingInfo.getOrderCode(), "-1", "-1", "-1", "-1", false);
			break;
		case R.id.confirm_cancel:
			diaLog();
			break;
		default:
			break;
		}
	}


	// 确定订单之后需要打印的单据
	private void confirming() {
		// Runs only after the server accepted the confirmation, and ends by reloading the list.
		// Type 1 orders either settle an add-dish batch or open ReservationActivity in edit mode
		// for the whole order. Types 2 and 3 also update stock, print and notify the kitchen.
		// Other types change nothing before the reload.
		int orderType = orderingInfo.getType();
		switch (orderType) {
		case 1:
			// Settling a batch sets uploadState back to 1 and marks each dish with stat 1. A dish
			// whose quantity string is exactly "0" gets -1 instead.
			if(orderingInfo.getUploadState()==2){
				orderingInfo.setUploadState(1);
				helper.updataOrder(orderingInfo);

				int count = dishList.size();
				for (int i = 0; i < count; i++) {
					OrderDish orderDish = dishList.get(i);
					orderDish.setDishStat(1);
					if(orderDish.getNums().equals("0")){
						LogAndToast.i("nums:"+orderDish.getNums());
						orderDish.setDishStat(-1);
					}
					helper.updateJiacai(orderDish);
				}
			}else{
				Intent intent=new Intent(context, ReservationActivity.class);
				intent.putExtra("isEdit", true);
				intent.putExtra("orderCode", orderingInfo.getOrderCode());
				startActivity(intent);
			}
			break;
		
			//直接下单，下单需要自动计算库存
		case 2:
		case 3:
			// data4 is set on the in-memory order before branching. The add-dish branch saves it
			// through updataOrder, and the new-order branch sets it again before saving.
			orderingInfo.setData4("115");
			
			LogAndToast.i("   wait wo  recevice " );
			if (orderingInfo.getUploadState() == 2) {
				
				orderingInfo.setUploadState(1);
				helper.updataOrder(orderingInfo);

				int count = dishList.size();
				for (int i = 0; i < count; i++) {
					OrderDish orderDish = dishList.get(i);
					orderDish.setDishStat(1);
					if(orderDish.getNums().equals("0")){
						LogAndToast.i("nums:"+orderDish.getNums());
						orderDish.setDishStat(-1);
					}
					
					// Stock is reduced by the ordered quantity only when the stored amount is not
					// negative, and it is floored at zero. For example, amount 5 with 2 ordered
					// leaves 3, and amount 1 with 3 ordered leaves 0. A negative amount is left
					// untouched.
					DishInfo dishInfo = helper.getDishById(orderDish.getDishId());
					
					float reckonNum = dishInfo.getAmount();
					float surplusNum = reckonNum - Float.parseFloat(orderDish.getNums());
					LogAndToast.i("  state 4 reckonNum" + reckonNum + "  surplusNum" + surplusNum);
					if(reckonNum>=0){
						if(surplusNum >= 0 ){
							dishInfo.setAmount(surplusNum);
						}else{
							dishInfo.setAmount(0);
						}
						helper.updateDish(dishInfo);
					}
					
					
					helper.updateJiacai(orderDish);
				}
				
				
				// Prints the add-dish ticket with PrinterKit type 4. The flag is true for type 3
				// orders.
				PrinterKit kit = new PrinterKit(context, orderCode, 4, orderType == 3);
				kit.jiacai();
			} else {
				
				// A new order is accepted: state 0, uploadState 1, the current manager id, data8
				// set to 4 and data4 set to "115", all saved in one updataOrder call.
				orderingInfo.setState(0);
				orderingInfo.setUploadState(1);
				orderingInfo.setManagerId(AppContext.MANAGER_ID);
				orderingInfo.setData8(4);
				orderingInfo.setData4("115");
				helper.updataOrder(orderingInfo);

				LogAndToast.tt(context, "下单成功!");
				
				// Stock for a new order is taken from the dishes stored in the database, not from
				// dishList.
				List<OrderDish> dishes = helper.getOrderDish(orderCode);
				
				for (OrderDish od : dishes) {
					DishInfo dishInfo = helper.getDishById(od.getDishId());
					float reckonNum = dishInfo.getAmount();
					float surplusNum = reckonNum - Float.parseFloat(od.getNums());
					LogAndToast.i("  state 4 reckonNum" + reckonNum + "  surplusNum" + surplusNum);
					if(reckonNum>=0){
						if(surplusNum >= 0 ){
							dishInfo.setAmount(surplusNum);
						}else{
							dishInfo.setAmount(0);
						}
						helper.updateDish(dishInfo);
					}
				}
				
				OtherUtil.sendToUp(context);
				// A desk id of -114 goes straight to CheckOutActivity for this order. Every other
				// order prints through PrinterKit type 12 with allPrint.
				if (orderingInfo.getDeskId() == -114) {
					Intent it = new Intent(context, CheckOutActivity.class);
					it.putExtra("orderCode", orderCode);
					startActivity(it);
				} else {
					PrinterKit kit = new PrinterKit(context, orderingInfo.getOrderCode(), 12,
							orderingInfo.getType() == 3);
					kit.allPrint();
				}

			}
			// Both branches tell the kitchen socket sender about this order with code 6.
			Intent intent = new Intent();
			intent.setAction(Constants.SEND_SOCKET_KITCHEN);
			intent.putExtra("orderCode", orderingInfo.getOrderCode());
			intent.putExtra("code", 6);
			context.sendBroadcast(intent);
			break;
		default:
			break;
		}
		initData();
	}



	/**
	 * Asks before cancelling. The message and the action depend on whether the current order is an
	 * add-dish batch. state is read once here, and the positive handler acts on that captured
	 * value.
	 */
	private void diaLog() {
		String msg = "";
		int state = orderingInfo.getUploadState();
		if (state == 2) {
			msg = "确定取消加菜么？";
		} else {
			msg = "确定取消该订单么？";
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("取消订单");
		dialog.setMessage(msg);
		dialog.setNegativeButton("取消", null);

		dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling an add-dish zeroes and disables its dishes. It takes their summed
				// timePrice × quantity off the order price and resets uploadState to 0.
				if (state == 2 ) {

					// The price of each dish is summed before setNums("0") resets it. Reversing
					// those steps would leave nothing to subtract from the order price.
					double price = 0;
					int count = dishList.size();
					for (int i = 0; i < count; i++) {
						OrderDish orderDish = dishList.get(i);
						orderDish.setDishStat(-1);
						String num = orderDish.getNums().replace(",", ".");
						if (OtherUtil.isNullOrEmpty(num)) {
							num = "0";
						}
						price = Arith.jia(price, Arith.cheng(orderDish.getTimePrice(), Double.parseDouble(num)));
						orderDish.setNums("0");
						orderDish.setUploadState(0);
						helper.updateJiacai(orderDish);
					}
					
					orderingInfo.setUploadState(0);
					orderingInfo.setData8(7);
					orderingInfo.setPrice(Arith.jian(orderingInfo.getPrice(), price));
					helper.updataOrder(orderingInfo);
					
				} else {
					// Cancelling a whole order sets state -2, uploadState 0, data8 -2 and the
					// current manager id.
					orderingInfo.setState(-2);
					orderingInfo.setUploadState(0);
					orderingInfo.setManagerId(AppContext.MANAGER_ID);
					orderingInfo.setData8(-2);
					helper.updataOrder(orderingInfo);
					LogAndToast.tt(context, "已取消!");
				}
				// The list is reloaded before sendToUp, so the cancelled entry is re-read from the
				// database at once.
				initData();

				OtherUtil.sendToUp(context);
			}
		});

		dialog.create();
		dialog.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 909:
			if (data != null) {
				DishInfo dishInfo = helper.getDishById(setNumOrderDish.getDishId());

				String nums = data.getStringExtra("count");
				String taste = data.getStringExtra("taste");
				setNumOrderDish.setNums(nums);
				setNumOrderDish.setTastes(taste);
				setNumOrderDish.setFoodUnits(nums + dishInfo.getUnitCodename());
				helper.updateJiacai(setNumOrderDish);
				NeedConfirmInfo info = needList.get(selectId);
				getOrder(info.getOrderCode(),info.getDeskName());
				orderAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		OrderDish dInfo = dishAdapter.getItem(position);
		DishInfo dishInfo = helper.getDishById(dInfo.getDishId());

		if (dishInfo.getData7() == 1) {
			LogAndToast.i("查看套选详情");
			showSetMealDetails(view, dishInfo, dInfo);
		}
		return false;
	}


	/**
	 * Renders the dishes of one order from the list given at construction. getOrder builds a new
	 * instance for each order.
	 */
	private class DishAdapter extends BaseAdapter {
		List<OrderDish> dishList = new ArrayList<>();

		public DishAdapter(List<OrderDish> dishList) {
			this.dishList = dishList;
		}

		@Override
		public int getCount() {
			return dishList == null ? 0 : dishList.size();
		}

		@Override
		public OrderDish getItem(int position) {

			return dishList.get(position);
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(context);
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.fg_order_dish_item, null);
				vh.name = (TextView) convertView.findViewById(R.id.dish_item_name);
				vh.kw = (TextView) convertView.findViewById(R.id.dish_item_kw);
				vh.count = (TextView) convertView.findViewById(R.id.dish_item_count);
				vh.price = (TextView) convertView.findViewById(R.id.dish_item_price);
				vh.imgSelected = (ImageView) convertView.findViewById(R.id.taking_selected);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			OrderDish dish = dishList.get(position);
			int dishId = dish.getDishId();
			DishInfo orderDish = helper.getDishById(dishId);

			// data6 is the reference price. When it is empty, the current price is used, so the
			// ratio below gives the "10" that hides the discount label.
			String yj = dish.getData6();
			if (OtherUtil.isNullOrEmpty(yj)) {
				yj = dish.getTimePrice() + "";
			}

			// The ratio from Arith.chu of timePrice and data6 is scaled by 10. A whole number
			// prints without decimals, for example 8.0 shows as "8" and the name gains "(8折)".
			double zk = Arith.chu(dish.getTimePrice(), Double.parseDouble(yj), 2) * 10;
			String s = Arith.round(zk, 2) + "";
			if (zk % 1 == 0) {
				s = (long) zk + "";
			}
			vh.count.setText(dish.getFoodUnits());
			vh.kw.setText(dish.getTastes());
			vh.name.setText(orderDish.getName());

			// No discount label is shown for "10" or "0". A zero price instead gets the gift label
			// below.
			if (!s.equals("10") && !s.equals("0")) {
				vh.name.setText(vh.name.getText() + "(" + (s) + "折)");

			}

			if (dish.getTimePrice() == 0) {
				vh.name.setText(vh.name.getText() + "(赠送)");
			}
			vh.price.setText(dish.getTimePrice() + "/" + orderDish.getUnitCodename());

			return convertView;
		}

		private class ViewHolder {
			TextView name;
			TextView kw;
			TextView count;
			TextView price;
			ImageView imgSelected;
		}
	}

	/**
	 * Lists the pending orders straight from needList. The row at selectId gets the highlight
	 * colour and every other row the green one.
	 */
	private class OrderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return needList.size();
		}

		@Override
		public NeedConfirmInfo getItem(int position) {
			return needList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.ac_need_order_item, null);
				vh.type = (TextView) convertView.findViewById(R.id.need_item_type);
				vh.desk = (TextView) convertView.findViewById(R.id.need_item_desk);
				vh.mName = (TextView) convertView.findViewById(R.id.need_item_name);
				vh.rl=(RelativeLayout) convertView.findViewById(R.id.need_item_b);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			NeedConfirmInfo info = needList.get(position);
			// Type 0 rows are labelled by order type 1, 2 or 3, and type 1 rows get the add-dish
			// label.
			if (info.getType() == 0) {
				switch (info.getOrderType()) {
				case 1:
					vh.type.setText("预订");
					break;
				case 2:
					vh.type.setText("点餐");
					break;
				case 3:
					vh.type.setText("外卖");
					break;

				}
			} else if (info.getType() == 1) {
				vh.type.setText("加菜");
			}
			vh.desk.setText(info.getDeskName());
			vh.mName.setText(info.getMemberName());
			
			if(selectId == position){
				vh.rl.setBackgroundColor(getResources().getColor(R.color.bordercolor_color));
			}else{
				vh.rl.setBackgroundColor(getResources().getColor(R.color.order_item_green));
			}
			

			return convertView;
		}

		private class ViewHolder {
			TextView type;
			TextView desk;
			TextView mName;
			ImageView imgSelected;
			RelativeLayout rl;
		}
	}

	/**
	 * Sends the confirmation to the server. state is 2 with the newest unconfirmed dish time for
	 * an add-dish batch, or 1 with time 0 otherwise. The menu is a JSON array of dishId, nums,
	 * tastes and data1 as timeMillis for every dish in dishList.
	 */
	public void updatestate() {
		int state = 1;
		long tm = 0;
		if(orderingInfo.getUploadState()==2){
			state = 2;
			tm = helper.getOrderDishNCMaxTm(orderCode);
		}
		
		

		JSONArray array = new JSONArray();
		
		for (int i = 0; i < dishList.size(); i++) {
			JSONObject object = new JSONObject();
			OrderDish dish = this.dishList.get(i);
			try {
				object.put("dishId", dish.getDishId());
				object.put("nums", dish.getNums());
				object.put("tastes", dish.getTastes());
				
				object.put("timeMillis", dish.getData1());
				
				array.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		LogAndToast.i("max tm:"+tm);
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("orderCode", orderCode);
		body.addStringPart("state", state + "");
		body.addStringPart("timeMillis", tm + "");
		body.addStringPart("menu", array + "");
		LogAndToast.d("确认订单：" + orderCode + "\n" + array);
		new AsyncHttp(Constants.updateState, body) {
			// The progress dialog opened by the confirm click is closed on any reply. Only code 1
			// moves on to confirming. Any other code or unparseable JSON leaves local data
			// unchanged.
			@Override
			public boolean handleMessage(Message msg) {
				LogAndToast.d("updateState 2.0:" + msg.getData().getString("json"));
				OtherUtil.stopPD();
				try {
					JSONObject obj = new JSONObject(msg.getData().getString("json"));
					if (obj.getInt("code") == 1) {
						handler.sendEmptyMessage(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return super.handleMessage(msg);
			}
		};
	}


	/**
	 * Message 0 from the upload callback runs confirming through this Handler.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				confirming();
				break;

			default:
				break;
			}
		};
	};


	/**
	 * Built once, on the first set-meal long press, and reused for later popups. Only its title
	 * and adapter data change.
	 */
	private PopupWindow window;

	private TextView setMealName;

	private PinnedSectionListView setMealListView;

	private SimpleAdapter simpleAdapter;

	/**
	 * Fills the popup with the set meal's name and chosen dishes, then shows it focusable at a
	 * fixed offset relative to the pressed view.
	 */
	private void showSetMealDetails(View tartget, DishInfo info, OrderDish orderDish) {
		if (window == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.pup_setmeal_details, null);
			setMealName = (TextView) v.findViewById(R.id.setmeal_name);
			setMealListView = (PinnedSectionListView) v.findViewById(R.id.setmeal_listview);

			simpleAdapter = new SimpleAdapter();
			setMealListView.setAdapter(simpleAdapter);

			window = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		setMealName.setText(info.getName());
		simpleAdapter.changeData(orderDish);

		window.setBackgroundDrawable(getResources().getDrawable(R.color.white));
		window.setFocusable(true);
		window.update();

		window.showAtLocation(tartget, Gravity.CENTER_VERTICAL, 20, 20);
	}

	/**
	 * One row of the set-meal popup, either a group header or a chosen dish. GROUP and DISH double
	 * as view types 0 and 1, which stay inside the range allowed by getViewTypeCount returning 2.
	 */
	private static class Item {

		public static final int GROUP = 1;
		public static final int DISH = 0;
		public final int type;
		public String groupName;
		private long dishId;
		public String dishName;
		public String numUnit;
		public String unitName;
		public String taste;
		public int nowChooseNum;
		public int minChooseNum;

		public Item(String groupName, int nowChooseNum, int minChooseNum) {
			this.type = GROUP;
			this.groupName = groupName;
			this.nowChooseNum = nowChooseNum;
			this.minChooseNum = minChooseNum;
		}

		public Item(long dishId, String dishName, String numUnit, String unitName, String taste) {
			this.type = DISH;
			this.dishId = dishId;
			this.dishName = dishName;
			this.numUnit = numUnit;
			this.unitName = unitName;
			this.taste = taste;
		}

		@Override
		public String toString() {
			return groupName;
		}
	}

	/**
	 * Shows a set meal's groups with their chosen dishes, and the list view pins the group header
	 * rows.
	 */
	private class SimpleAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

		private List<Item> items;
		private static final int GROUP_COLOR = R.color.main_blue;
		private static final int DISH_COLOR = R.color.text_color_meal;
		private String format_unit;

		public SimpleAdapter() {
			format_unit = context.getResources().getString(R.string.num_unit);
		}

		protected void prepareSections(int sectionsNumber) {
		}

		protected void onSectionAdded(Item section, int sectionPosition) {
		}

		/**
		 * Flattens the groups into rows, each header followed by its chosen dishes. Group A with
		 * two dishes and group B with one give five rows: A, dish, dish, B, dish. Each header
		 * keeps its chosen count and selected number.
		 */
		private void generateData(List<SetMealGroup> setMealGroupsChoosed) {
			if (items == null)
				items = new ArrayList<Item>();
			items.clear();

			for (SetMealGroup sg : setMealGroupsChoosed) {
				items.add(new Item(sg.getGroupName(), sg.getChoosedDishes().size(), sg.getSelectedNum()));
				for (SetMealGroupDishCoosed sgd : sg.getChoosedDishes()) {
					items.add(new Item(sgd.getSubDishId(), sgd.getDishName(), String.valueOf(sgd.getDishNum()), sgd
							.getUnitName(), sgd.getDishTaste()));
				}
			}
		}

		/**
		 * Looks up the chosen dishes by dish id and the dish's data1 parsed as a long, then
		 * rebuilds the rows.
		 */
		public void changeData(OrderDish orderDish) {
			List<SetMealGroup> setMealGroups = helper.getSetMealGroupChooseDishesByGroup(orderDish.getDishId(),
					Long.parseLong(orderDish.getData1()));
			generateData(setMealGroups);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Item getItem(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled across both types, so each branch sets visibility, colour and
		 * background itself. Otherwise a dish row could keep a header's hidden fields.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			GDViewHolder vh = null;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.set_meal_group_dish_item, null);
				vh = new GDViewHolder();
				vh.Name = (TextView) view.findViewById(R.id.dish_name);
				vh.numUnit = (TextView) view.findViewById(R.id.dish_num_unit);
				vh.taste = (TextView) view.findViewById(R.id.dish_taste);
				view.setTag(vh);
			} else {
				vh = (GDViewHolder) view.getTag();
			}
			Item item = getItem(position);
			if (item != null) {
				if (item.type == Item.GROUP) {
					vh.Name.setText(item.groupName);
					vh.Name.setTextColor(parent.getResources().getColor(GROUP_COLOR));
					view.setBackgroundResource(R.drawable.item_setmeal_group_bg);
					vh.numUnit.setVisibility(View.GONE);
					vh.taste.setVisibility(View.GONE);
				} else if (item.type == Item.DISH) {
					vh.numUnit.setVisibility(View.VISIBLE);
					vh.taste.setVisibility(View.VISIBLE);

					vh.Name.setText(item.dishName);
					vh.Name.setTextColor(parent.getResources().getColor(DISH_COLOR));
					// Quantity and unit are filled into the num_unit string resource.
					vh.numUnit.setText(String.format(format_unit, item.numUnit, item.unitName));
					vh.taste.setText(item.taste);
					view.setBackgroundResource(R.drawable.item_white_blue);
				}
			}
			return view;
		}

		class GDViewHolder {
			TextView Name;
			TextView numUnit;
			TextView taste;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Returns the row's type constant, which the list view uses to choose pinned headers.
			return getItem(position).type;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return viewType == Item.GROUP;
		}

	}

	/**
	 * On the unprint-count broadcast, the whole pending list is reloaded and the selection goes
	 * back to the first entry.
	 */
	private class UnPrintReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			initData();
		}
	}

}
