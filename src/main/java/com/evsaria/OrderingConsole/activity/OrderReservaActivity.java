/*
 * Shows one reservation order, loaded from the local database by the code passed in the launching
 * intent, and lets staff act on it: mark the customer as arrived, pre-order or confirm, reprint,
 * check out, move dishes or the whole order to another table, return dishes, and cancel. If the
 * order is not yet stored, getData requests it from the server and a Handler runnable polls the
 * database until the order appears or the retries run out. The same runnable rebuilds the screen
 * when a desk-state broadcast arrives and after a bulk return. initView fills the header and
 * buttons, then getDishs reloads the dish rows, recomputes timed items from the elapsed time and
 * refreshes the totals. Grid taps collect dishes in tuiList, which the transfer and return actions
 * consume. Edits are saved through DatabaseHelper with upload state 0 and pushed by
 * OtherUtil.sendToUp, which onPause also calls.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 预订订单详情界面
 */
public class OrderReservaActivity extends Activity {

	/**
	 * Key for every database lookup on this screen. It is filled from the "orderCode" extra and
	 * keeps its initial value when the intent has no extras.
	 */
	private String Code = "";// 订单CODE
	private Context context;

	private TextView desk;
	private TextView textState;
	private TextView price;
	private TextView count;
	private ImageView orderTwoD;
	private String strDate = "";
	private String strPrice = "";

	/**
	 * Replaced by getDishs on each reload. DishAdapter reads this list directly, so a grid
	 * position is an index into it.
	 */
	private List<OrderDish> dishList = new ArrayList<OrderDish>();
	private DishAdapter adapter;
	private DatabaseHelper helper;
	private MyShared myShared;
	/**
	 * Set to true only in getData, when the stored order type is 3. It tells PrinterKit and the
	 * hand-built return slips to use the client name in place of the table name.
	 */
	private boolean isTakeOut;// 外卖订单
	private int orderType;
	/**
	 * Refreshed from orderingInfo in getData and initView. It chooses the button set in initView
	 * and the label in setState, and state 4 makes the advance button open the reservation editor.
	 */
	private int state;
	/**
	 * Row shown for states 0 and 4 and hidden for -2 and 3. Other states leave it as it was.
	 */
	private LinearLayout mRlSix;

	/**
	 * When this is 0 or -111, the table name is built from the comma list in deskIds. When it is
	 * -110, the name is blanked and the settle amount row may be shown.
	 */
	private int deskId;
	private String deskName;

	// 退菜
	private List<OrderDish> tuiList = new ArrayList<OrderDish>();
	/**
	 * One selection flag per dishList entry, matched by position. getDishs rebuilds it as all
	 * false, DishAdapter reads it to show the tick, and setSelected and setNoSelected flip single
	 * entries.
	 */
	private ArrayList<Boolean> mStates = new ArrayList<Boolean>();
	/**
	 * Reason appended to returned dishes as "  *reason". Each return dialog resets it to the first
	 * choice.
	 */
	private String mReason;
	/**
	 * Last dish tapped in the grid, whether that tap selected it or cleared it.
	 */
	private OrderDish tuiDish;
	
	//服务费
	private double serveMoney = 0.0;
	/**
	 * Stored order price plus serveMoney, computed in getDishs and shown in the price field.
	 */
	private double totalConsumption = 0.0;

	/**
	 * Null until the database holds the order. initView and every button handler dereference it,
	 * so they may run only after a successful load.
	 */
	private OrderingInfo orderingInfo;

	/**
	 * Counts the runnable's retries. The first check runs 2 s after getData, then the runnable
	 * reposts every 1 s while the count is below 8, so there are at most nine checks before it
	 * gives up. The count is not reset here, so a value reached once carries over to later posts.
	 */
	private int downCount;
	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts reload the screen only
	 * while it is in the foreground.
	 */
	private JPushReceiver jPushReceiver;
	/**
	 * Created during construction on the UI thread, so posted runnables run there and may touch
	 * views.
	 */
	Handler handler = new Handler();
	/**
	 * Re-reads the order from the database. When it is found, the runnable closes the progress
	 * dialog and rebuilds the screen through initView; when it is missing, it retries.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Overwrites the in-memory order each run, so a reload picks up changes that other
			// screens or the server wrote to the database.
			orderingInfo = helper.getOrderByCode(Code);
			if (orderingInfo == null) {
				if (downCount < 8) {
					handler.postDelayed(this, 1000);
					downCount++;
				} else {
					// Retries are used up. The dialog closes and orderingInfo stays null, so
					// nothing is filled in.
					OtherUtil.stopPD();
				}
			} else {
				OtherUtil.stopPD();
				// initView reads state and type itself, which is why this path does not set them
				// the way getData does.
				initView();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_order_reserve);
		
		context = this;
		// The helper and preferences must exist before onResume calls getData, and onResume always
		// follows onCreate.
		helper = new DatabaseHelper(context);
		myShared = new MyShared(context);

		// 接收上个界面的订单code值
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
			Code = bundle.getString("orderCode");

		// Only created here. Registration waits for onResume.
		jPushReceiver = new JPushReceiver();

		setTit("预 订");
	}

	/**
	 * Sets the title text and wires the back arrow to finish the activity.
	 */
	private void setTit(String tit) {
		TextView mOrderInfoCode = (TextView) findViewById(R.id.tit_txt);
		mOrderInfoCode.setText(tit);

		// 返回按钮
		View back = findViewById(R.id.tit_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Each time the screen leaves the foreground, pending changes are uploaded and the receiver
	 * registered in onResume is released. unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered, so the pairing with onResume matters.
	 */
	@Override
	public void onPause() {
		super.onPause();
		LogAndToast.i("uploaddata");
		OtherUtil.sendToUp(context);
		context.unregisterReceiver(jPushReceiver);
	}

	/**
	 * Listens for Constants.UPDATA_DESK_STATE while visible, drops any selection, and reloads,
	 * because the screens opened from here can change the order's dishes.
	 */
	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.UPDATA_DESK_STATE);
		context.registerReceiver(jPushReceiver, filter);

		tuiList.clear();

		getData();
	}

	/**
	 * Local first. A stored order sets type and state and builds the screen at once. Otherwise a
	 * progress dialog is shown, the polling runnable is scheduled, and GetData.getOrdering is
	 * asked for this code.
	 */
	private void getData() {
		orderingInfo = helper.getOrderByCode(Code);

		if (orderingInfo == null) {// 如果本地没有则网络获取
			OtherUtil.creatPD(context);

			// The runnable checks the database for the order rather than taking a result from
			// getOrdering. The 2 s delay comes before its first check.
			handler.postDelayed(runnable, 2000);

			GetData data = new GetData(context);
			data.getOrdering(Code, 1, 0);
		} else {
			orderType = orderingInfo.getType();// 3为外卖

			if (orderType == 3)
				isTakeOut = true;

			state = orderingInfo.getState();// 0下单,4待确认

			initView();
		}
	}

	private TextView usedTimeTv;
	private Button pauseBtn;

	// 设置数据
	private void initView() {
		// Binds the screen from orderingInfo, which must be non-null: prepayment, timer row,
		// listeners, client fields, elapsed time, price, date, table name and dish count. It then
		// builds a new adapter, loads dishes with getDishs and picks the buttons by state. It runs
		// again on every reload, so views are looked up and listeners set each time. A missing
		// advance record leaves dd at 0.
		AdvanceInfo advanceInfo = helper.getAdvInfo(Code);
		
		double dd = 0;
		
		if (advanceInfo != null)
			dd = advanceInfo.getMoney();
		
		TextView yufu = (TextView) findViewById(R.id.txt_yufu);
		
		//设置预付价格
		if(dd>0){
			// Only a positive prepayment is written. With none, the view keeps the text it already
			// had.
			yufu.setText(",已预付：￥"+dd);
		}
		
		LinearLayout orderUsedTime = (LinearLayout)findViewById(R.id.order_used_time);
		// The timer row is visible only when AppContext.systemVersion is 1.
		if(AppContext.systemVersion != 1)
			orderUsedTime.setVisibility(View.GONE);
		usedTimeTv = (TextView)findViewById(R.id.used_time);
		pauseBtn = (Button)findViewById(R.id.pause_btn);
		// A nonzero timeMillis is the stored timer start. In that case isPause is set true and the
		// button reads pause; with no start it reads start.
		if(orderingInfo.getTimeMillis()>0){
			isPause = true;
			pauseBtn.setText("暂停");
		}else{
			isPause = false;
			pauseBtn.setText("开始");
		}
		
		Button reset = (Button)findViewById(R.id.reset_btn); 
		
		Button come = (Button) findViewById(R.id.ore_come);
		Button advance = (Button) findViewById(R.id.ore_advance);
		Button print = (Button) findViewById(R.id.ore_print);
		Button ck = (Button) findViewById(R.id.ore_ck);
		Button trad = (Button) findViewById(R.id.ore_trad);
		Button returnBtn = (Button) findViewById(R.id.ore_return);
		Button cancel = (Button) findViewById(R.id.ore_cancel);
		// Every action button shares the click listener, which branches on the view id.
		cancel.setOnClickListener(click);
		come.setOnClickListener(click);
		returnBtn.setOnClickListener(click);
		trad.setOnClickListener(click);
		advance.setOnClickListener(click);
		print.setOnClickListener(click);
		ck.setOnClickListener(click);
		pauseBtn.setOnClickListener(click);
		reset.setOnClickListener(click);

		TextView take_money = (TextView) findViewById(R.id.snack_take_money);
		TextView mOrderName = (TextView) findViewById(R.id.order_info_client_name);// 客户名字
		TextView mOrderPhone = (TextView) findViewById(R.id.order_info_client_phone);// 客户电话
		TextView mOrdeAddress = (TextView) findViewById(R.id.order_info_client_address);// 客户地址
		TextView orderCode = (TextView) findViewById(R.id.order_info_getId);
		LinearLayout ll_s = (LinearLayout) findViewById(R.id.snack_take_ll);
		desk = (TextView) findViewById(R.id.order_info_getdesk);
		textState = (TextView) findViewById(R.id.order_info_getstate);
		TextView date = (TextView) findViewById(R.id.order_info_gettime);
		price = (TextView) findViewById(R.id.order_info_money);
		count = (TextView) findViewById(R.id.order_info_Count);
		mRlSix = (LinearLayout) findViewById(R.id.order_info_rl_six);
		
		// 订单编号
		orderCode.setText(Code);

		// The address line is the address, a newline, the remark with its label if present, two
		// spaces, then the client time. For example, address "A", remark "r" and time "t" give
		// "A", then "备注：r  t" on the next line.
		String time = "";
		String remark = orderingInfo.getRemark();
		if (!OtherUtil.isNullOrEmpty(remark)) {
			time += "备注：" + remark;
		}
		String clienttime = orderingInfo.getClientTime();
		time += "  " + clienttime;
		String clientName = orderingInfo.getClientAdd();
		// A null address would otherwise be concatenated as the text "null".
		if (OtherUtil.isNullOrEmpty(clientName))
			clientName = "";

		// 客户名字
		String name = orderingInfo.getClientName();
		mOrderName.setText(name);
		// 客户电话
		String phone = orderingInfo.getClientPhone();
		mOrderPhone.setText(phone);
		// 客户地址
		mOrdeAddress.setText(clientName + "\n" + time);

		// 客户立即结算金额
		take_money.setText(orderingInfo.getData5());
		
		//目前已使用的毫秒数。
		long time1 = orderingInfo.getTimeMillis();// 计时开始时间
		// Elapsed ms = (now − timer start, or 0 when no timer is running) + the stored total in
		// data6. For example, a timer started 90 000 ms ago with data6 "30000" gives 120 000 ms.
		// An empty data6 counts as "0"; non-numeric text throws NumberFormatException.
		long start = 0;
		if(time1==0){
			start = 0;
		}else{
			start = System.currentTimeMillis()-time1;
		}
		String time2 = orderingInfo.getData6();
		if(StringUtils.isEmpty(time2)){
			time2 = "0";
		}
		long end = Long.parseLong(time2);
		// getDishs and DishAdapter both read this value, so it must be set before getDishs runs at
		// the end of this method.
		totalUsedTime = start+end;
		String timeUsed = TimeUtil.time2format(totalUsedTime);
		usedTimeTv.setText(timeUsed);

		// 总金额
		price.setText(orderingInfo.getPrice() + "");

		// 日期
		Log.i("1234", "orderingInfo.getDate()=" + orderingInfo.getDate());
		date.setText(orderingInfo.getDate());

		// 桌台名
		deskId = orderingInfo.getDeskId();

		// A single id is looked up, and an unknown desk gives an empty name. Otherwise each entry
		// of deskIds is looked up, with blanks and unknown ids skipped, and the names are prefixed
		// with commas. For example, "3,,7" with both desks known gives ",A,B", and the leading
		// comma is cut to give "A,B". A non-numeric entry throws NumberFormatException.
		if (deskId != 0 && deskId != -111) {
			deskName = helper.getDeskById(deskId) == null ? "" : helper
					.getDeskById(deskId).getName();
		} else {
			String deskIds = orderingInfo.getDeskIds();
			if (deskIds == null)
				deskIds = "";
			String[] de = deskIds.split(",");
			deskName = "";
			int len = de.length;
			for (int i = 0; i < len; i++) {
				if (!OtherUtil.isNullOrEmpty(de[i]) && helper.getDeskById(Integer.parseInt(de[i])) != null) {
					deskName += "," + helper.getDeskById(Integer.parseInt(de[i])).getName();
				}
			}
			if (deskName.length() > 0)
				deskName = deskName.substring(1);
		}

		// This overrides the name computed above. The settle amount row appears only when data5
		// parses to a positive number, and a null or empty data5 is read as 0.
		if (deskId == -110) {// 外卖
			deskName = "";

			String tm = orderingInfo.getData5();

			if (tm == null || tm.equals("")) {
				tm = "0";
			}

			if (Double.parseDouble(tm) > 0) {

				ll_s.setVisibility(View.VISIBLE);

			}

		}

		desk.setText(deskName);

		// Counts dish rows, not the sum of their quantities. getDishs sets this field again from a
		// fresh query.
		List<OrderDish> list = helper.getOrderDish(Code);
		int cc = 0;
		if (list == null) {
			cc = 0;
		} else
			cc = list.size();

		count.setText(cc + "");

		// Re-read here because the runnable path reaches initView without setting these fields.
		state = orderingInfo.getState();
		orderType = orderingInfo.getType();

		GridView gridView = (GridView) findViewById(R.id.order_info_gridview);
		gridView.setOnItemClickListener(itemClick);
		// A fresh adapter on each call. Selection flags come from mStates, which getDishs rebuilds
		// just after.
		adapter = new DishAdapter();
		gridView.setAdapter(adapter);

		// Needs the adapter, the price and count views and totalUsedTime from above; calling it
		// earlier would hit null fields.
		getDishs();

		// Only states 0 and 4 change the buttons. Any other state keeps the visibility the layout
		// or an earlier call left.
		switch (state) {
		case 0:
			advance.setText("预点餐");
			come.setVisibility(View.VISIBLE);
			print.setVisibility(View.VISIBLE);
			ck.setVisibility(View.VISIBLE);
			returnBtn.setVisibility(View.VISIBLE);
			trad.setVisibility(View.VISIBLE);
			break;
		case 4:// 待确认
			advance.setText("确认订单");
			come.setVisibility(View.GONE);
			print.setVisibility(View.GONE);
			ck.setVisibility(View.GONE);
			returnBtn.setVisibility(View.GONE);
			trad.setVisibility(View.GONE);
			break;
		}
		setState();
	}

	// GridView点击事件
	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Tapping toggles the dish in tuiList and its flag in mStates, so a second tap clears
			// the selection. Both are reset whenever getDishs reloads the list.
			OrderDish dInfo = adapter.getItem(position);

			if (tuiList.contains(dInfo)) {
				tuiList.remove(dInfo);

				adapter.setNoSelected(position);
			} else {
				tuiList.add(dInfo);

				adapter.setSelected(position);
			}

			tuiDish = dInfo;
		}
	};

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Handlers assume orderingInfo is loaded, because the buttons get this listener only
			// in initView.
			switch (v.getId()) {
			case R.id.ore_come:// 到店
				// Arrival sets the manager, the pending-upload flag, data8 17 and type 2, starts
				// the timer, and saves all of this before any dialog. Cancelling memberCome's
				// dialog therefore still leaves the order marked as arrived.
				orderingInfo.setManagerId(AppContext.MANAGER_ID);

				orderingInfo.setUploadState(0);
				orderingInfo.setData8(17);

				orderingInfo.setType(2);// 改变为点餐。

				orderingInfo.setTimeMillis(System.currentTimeMillis());// 开始计时

				helper.updataOrder(orderingInfo);

				// With dishes already pre-ordered, memberCome asks whether to print before moving
				// on. Otherwise OrderActivity opens directly and this screen closes.
				if (dishList != null && dishList.size() > 0) {
					memberCome();// 顾客到店操作
					return;
				}

				Intent intent = new Intent(context, OrderActivity.class);
				intent.putExtra("orderCode", orderingInfo.getOrderCode());
				startActivity(intent);
				finish();
				break;
			case R.id.ore_advance:// 预点餐

				// An order waiting for confirmation opens ReservationActivity in edit mode. Any
				// other state opens OrderAddActivity in advance mode for this table. This screen
				// stays open, and onResume reloads it on return.
				if (state == 4) {

					Intent ed = new Intent(context, ReservationActivity.class);
					ed.putExtra("isEdit", true);

					ed.putExtra("orderCode", orderingInfo.getOrderCode());

					startActivity(ed);
					return;
				}

				Intent addIntent = new Intent(context, OrderAddActivity.class);
				addIntent.putExtra("isAddDish", true);
				addIntent.putExtra("deskId", orderingInfo.getDeskId());
				addIntent.putExtra("isAdvance", true);
				addIntent.putExtra("orderCode", orderingInfo.getOrderCode());
				addIntent.putExtra("deskName", deskName);
				startActivity(addIntent);

				break;
			case R.id.ore_print:// 再次打印

				// Reprints the order through PrinterKit.allPrint, the same call memberCome makes.
				PrinterKit print = new PrinterKit(context,
						orderingInfo.getOrderCode(), 12, false);
				print.allPrint();
				break;

			// 结账
			case R.id.ore_ck:

				// Checkout is opened with the upfront and reservation flags set.
				Intent check = new Intent(context, CheckOutActivity.class);
				check.putExtra("orderCode", orderingInfo.getOrderCode());
				check.putExtra("upfront", true);
				check.putExtra("isReserva", true);
				startActivity(check);

				break;
			case R.id.ore_trad:// 转台

				Intent deskIntent = new Intent(context, OrderDesksActivity.class);

				// With nothing selected, the whole order moves. When a single selected dish has a
				// whole-number count above 1, dishZT first asks how many to move; for example,
				// nums "3" opens the dialog, while "1" or "1,5" moves the dish directly. Any other
				// selection is passed whole as dishList.
				if (tuiList.size() > 0) {
					if(tuiList.size()==1){
						String num = tuiList.get(0).getNums();
						String[] nums1 = num.split(",");
						if(nums1.length==1){
							int count = Integer.parseInt(num);
							if(count>1){
								dishZT(tuiList);
								// Leaves the switch, so the whole-order intent below is not
								// started; dishZT starts its own.
								break;
							}
						}
					}
					deskIntent.putExtra("dish_zhuan", true);

					deskIntent.putExtra("dishList", (Serializable) tuiList);
				}

				deskIntent.putExtra("zhuan", true);
				deskIntent.putExtra("orderCode", orderingInfo.getOrderCode());
				deskIntent.putExtra("deskId", orderingInfo.getDeskId());
				deskIntent.putExtra("deskIds", orderingInfo.getDeskIds());
				startActivity(deskIntent);

				break;
			case R.id.ore_return:// 退菜处理
				returnDish();

				break;
			case R.id.ore_cancel:

				cancelOrder();
				break;
			}

		}

	};

	/**
	 * Shows the state label and the row. States outside 0, -2, 3 and 4 change neither.
	 */
	private void setState() {
		switch (state) {

		case 0:
			mRlSix.setVisibility(View.VISIBLE);
			textState.setText("已下单");
			break;
		case -2:
			mRlSix.setVisibility(View.GONE);
			textState.setText("已取消");

			break;
		// 已完成
		case 3:
			mRlSix.setVisibility(View.GONE); 
			textState.setText("已完成");
			break;
		case 4: //待确认
			mRlSix.setVisibility(View.VISIBLE); 
			textState.setText("待确认");
			
			
			break;
		}

	}
	
	private void getDishs() {
		// Reloads the rows, shows the empty image when there are none, resets every selection,
		// updates timed dishes in the database, then recomputes the totals. A null list leaves
		// price and count as initView set them.
		dishList = helper.getOrderDish(Code);

		ImageView emptyIV = (ImageView) findViewById(R.id.empty_iv);
		if (dishList == null || dishList.size() == 0)
			emptyIV.setVisibility(View.VISIBLE);
		else
			emptyIV.setVisibility(View.GONE);

		if (dishList != null) {
			int ss = dishList.size();
			mStates.clear();
			tuiList.clear();
			
			long serveCount;

			// Reset before summing, so repeated reloads do not stack the time charge onto the
			// price.
			serveMoney = 0.0;
			double isDServeMoney = 0;
			
			for (int i = 0; i < ss; i++) {
				mStates.add(false);

				// Elapsed time converted by TimeUtil.customRoundTime. The value is the same for
				// every row.
				serveCount = TimeUtil.customRoundTime(totalUsedTime, context);
				
				int dishId = dishList.get(i).getDishId();
				DishInfo pi = helper.getDishById(dishId);
				
				// Every row needs a DishInfo, because a null result here throws
				// NullPointerException.
				if (pi.getUnitCode() == AppContext.TIME_UNIT_CODE) {// 计时商品

					// 数量至少为1
					long nums = serveCount == 0 ? 1 : serveCount;
					
					// A timed dish's quantity is at least 1, while its units text uses the raw
					// count, which can read 0. The row is saved through updateJiacai with upload
					// state 9.
					dishList.get(i).setNums(nums+"");

					String units = serveCount+pi.getUnitCodename();
					dishList.get(i).setFoodUnits(units);
					
					dishList.get(i).setUploadState(9);

					helper.updateJiacai(dishList.get(i));
					
					// Charges every unit after the first: price × (nums − 1). For example, price
					// "10" and a count of 3 add 20; a count of 0 or 1 adds nothing.
					serveMoney+=Double.parseDouble(pi.getPrice())*(nums-1);
					
					//是否打折的
					if((pi.getIsDiscount() & 1) == 1){
						isDServeMoney+=Double.parseDouble(pi.getPrice())*(nums-1);
					}
					
				}

			}

			adapter.notifyDataSetChanged();

			// The displayed total is the stored order price plus the time charge, added with
			// Arith.jia. It replaces the plain price that initView wrote.
			totalConsumption = Arith.jia(orderingInfo.getPrice(),serveMoney);

			price.setText(totalConsumption+"");
			
			// Counts rows with a fresh query rather than dishList.
			int c = helper.getOrderDish(Code).size();
			
			count.setText(c+"");

		}

	}
	
	/**
	 * Returns the selected dishes. Nothing happens when none are selected. One dish whose count has
	 * no comma part opens a dialog with a reason and a count. Other selections are returned in full
	 * with a single reason.
	 */
	private void returnDish(){
		// 未选中菜品时不处理
		if (tuiList.size() == 0)
			return;

		// Default reason, matching the button highlighted first and the list item checked first.
		mReason = "上菜过慢";
		
		// Only the first selected dish's count is tested for a comma part.
		final String c = tuiList.get(0).getNums();
		String[] cs = c.split(",");
		
		if (tuiList.size() == 1 && cs.length == 1) {// 退一道菜
			// 打开对话框
			View view = LayoutInflater.from(context).inflate(
					R.layout.tui_dialog_view, null);
			Button man = (Button) view.findViewById(R.id.tui_man);
			

			man.setBackgroundResource(R.drawable.button_cheng);
			
			// A one-element array, so the inner listener can change which reason button is
			// highlighted while the variable stays final.
			final Button[] tempBtn = { man };
			
			Button cuo = (Button) view.findViewById(R.id.tui_cuo);
			Button chong = (Button) view.findViewById(R.id.tui_chong);
			Button other = (Button) view.findViewById(R.id.tui_other);
			Button jia = (Button) view.findViewById(R.id.tui_jia);
			Button jian = (Button) view.findViewById(R.id.tui_jian);
			final TextView tuiCountTv = (TextView) view.findViewById(R.id.tui_count);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("退 菜");
			builder.setView(view);
			builder.setNeutralButton("退 菜",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Remaining = current count − returned count, truncated to int. For
							// example, nums "3" with 1 returned gives "2". The unit is the last
							// character of foodUnits, so "3份" becomes "2份". foodUnits must be
							// non-empty.
							OrderDish dish = tuiList.get(0);

							double tuiCount = Double.parseDouble(tuiCountTv
									.getText().toString());
							
							double nowCount = Arith
									.jian(Double.parseDouble(dish.getNums()),
											tuiCount);
							
							int n = (int) nowCount;

							dish.setNums(n + "");

							String danwei = dish.getFoodUnits();
							danwei = danwei.substring(danwei.length() - 1);

							// Partial returns keep the dish active and use a different change
							// flag.
							if (nowCount == 0) {
								dish.setDishStat(-1);// 退菜后，如果剩余数量为0，则dish_stat=-1
								dish.setAddOrChange(-1);
								dish.setData8(1); //标识为退菜
			 					dish.setData2(tuiCount+danwei);
							} else {
								dish.setDishStat(0);
								dish.setAddOrChange(2);
							}

							dish.setJiacai(1);

							dish.setStrTui("  *" + mReason);

							dish.setUploadState(0);
							dish.setFoodUnits(n + danwei);

							// 总价
							double dish_unitPrice_son = Arith.cheng(
									tuiCount, dish.getTimePrice());
							
							// Refund = returned count × timePrice, from Arith.cheng; for example,
							// 1 × 12.5 takes 12.5 off the order price. It comes off discountPrice
							// only when bit 1 of getIsDiscount is set.
							double nowDisCountPrice = 0.0 ; 

							// 是否是打折菜
							if ((dish.getIsDiscount() & 1) == 1){
								nowDisCountPrice = dish_unitPrice_son ; 
							}

							dish.setData3(AppContext.MANAGER_ID + "");

							// The dish row is saved before the order totals are reduced and saved.
							helper.upOrderDish(dish, dish.getOrderCode());

							// 订单钱操作
							orderingInfo.setPrice(Arith.jian(
									orderingInfo.getPrice(),
									dish_unitPrice_son));

							orderingInfo
									.setDiscountPrice(Arith
											.jian(orderingInfo
													.getDiscountPrice(),
													nowDisCountPrice));
							orderingInfo.setUploadState(0);
							orderingInfo
									.setManagerId(AppContext.MANAGER_ID);
							orderingInfo.setData8(7);

							helper.updataOrder(orderingInfo);

							// Reloading rebuilds the rows, the flags and the total from the
							// database.
							tuiList.clear();

							getDishs();

							LogAndToast.t(context, "退菜成功!");

							// A full return prints through PrinterKit.jiacai. A partial return
							// builds slips here: bit 4 of getIsDiscount adds a kitchen slip, and
							// bit 2 adds a runner slip addressed to the kitchen record -102. Slips
							// are stored with savePrint and then sent with sendToPrint.
							if (nowCount == 0){
								PrinterKit print = new PrinterKit(context,
										orderingInfo.getOrderCode(), 41,
										isTakeOut);
								print.jiacai();// 退菜
							}
							else {// 剩余不为0则走下面打印
								
								DishInfo dishInfo = helper.getDishById(dish.getDishId());
								
								// 厨房信息
								KitPrintInfo kitPrintInfo = helper.getkit(dishInfo.getKitId());

								PrintInfo info = new PrintInfo();
								// 厨打
								if ((dish.getIsDiscount() & 4) == 4) {

									info.setTitle(kitPrintInfo.getName()
											+ "退菜");

									// The body is the dish name with the returned count and unit,
									// then tastes and the reason on the following lines.
									String noDys = dish.getTastes();

									if (noDys != null && !noDys.equals(""))
										noDys += "\r\n"+dish.getStrTui();
									else
										noDys = dish.getStrTui();

									String str = dishInfo.getName()
											+ "（"
											+ tuiCountTv.getText()
													.toString() + danwei+"）";
									info.setBody(str + "\r\n" + noDys);
									
									info.setDesk(deskName);

									info.setOper(orderingInfo.getData1());

									info.setOrderCode(orderingInfo
											.getOrderCode());// 订单号

									info.setType(1);
									info.setIsPrint(0);
									// Takeout slips carry the client name in place of the table.
									if (isTakeOut) {
										info.setDesk(orderingInfo
												.getClientName()); // 外卖
									}
									info.setTime(System
											.currentTimeMillis() + "");

									info.setPrintIp(kitPrintInfo.getKitIP());// 打印机IP
									info.setPhone(orderingInfo
											.getClientPhone() + "");
									info.setAddress(orderingInfo
											.getClientAdd() + "");

									helper.savePrint(info);
								}

								// 传菜单
								if ((dish.getIsDiscount() & 2) == 2) {

									kitPrintInfo = helper.getkit(-102);

									PrintInfo chuanPrint = new PrintInfo();

									chuanPrint.setTitle("传菜单（退）");

									// 设置菜品的名字和数量
									String dishInf = dishInfo.getName()
											+ "（"
											+ tuiCountTv.getText()
													.toString() + danwei+"）";
									chuanPrint.setBody(dishInf);
									chuanPrint.setDesk(deskName);
									chuanPrint.setOper(orderingInfo
											.getData1());
									chuanPrint.setOrderCode(orderingInfo
											.getOrderCode());// 订单号

									chuanPrint.setType(2);
									chuanPrint.setIsPrint(0);

									if (isTakeOut) {
										chuanPrint.setDesk(orderingInfo
												.getClientName()); // 外卖
									}
									chuanPrint.setTime(System
											.currentTimeMillis() + "");

									chuanPrint.setPrintIp(kitPrintInfo
											.getKitIP());// 打印机IP
									chuanPrint.setPhone(orderingInfo
											.getClientPhone() + "");
									chuanPrint.setAddress(orderingInfo
											.getClientAdd() + "");

									helper.savePrint(chuanPrint);
								}

								// The print request carries type 1 and is sent after both slips
								// are stored.
								Intent intent = new Intent();
								intent.putExtra("type", 1);
								OtherUtil.sendToPrint(context, intent);
							}

							// Uploads the changed dish and order.
							OtherUtil.sendToUp(context);

						}
					});
			builder.setNegativeButton("取 消", null);
			builder.create().show();

			// The stepper starts at 1.
			tuiCountTv.setText("1");

			// dialog 按钮监听事件
			View.OnClickListener click1 = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reason buttons move the highlight and set mReason. The minus and plus
					// buttons keep the count between 1 and the dish's original count c.
					int jc = Integer.parseInt(tuiCountTv.getText().toString());
					switch (v.getId()) {
					case R.id.tui_man: // 上菜过慢
						if(tempBtn[0]!=null){
							tempBtn[0].setBackgroundResource(R.drawable.button_xianhui);
						}
						mReason = "上菜过慢";
						setColor(v);
						tempBtn[0] = (Button) v;
						break;
					case R.id.tui_cuo: // 点错菜
						if(tempBtn[0]!=null){
							tempBtn[0].setBackgroundResource(R.drawable.button_xianhui);
						}
						mReason = "点错菜";
						setColor(v);
						tempBtn[0] = (Button) v;
						break;
					case R.id.tui_chong: // 点重复
						if(tempBtn[0]!=null){
							tempBtn[0].setBackgroundResource(R.drawable.button_xianhui);
						}
						mReason = "点重复";
						setColor(v);
						tempBtn[0] = (Button) v;
						break;
					case R.id.tui_other: // 其他原因
						if(tempBtn[0]!=null){
							tempBtn[0].setBackgroundResource(R.drawable.button_xianhui);
						}
						mReason = "其他原因";
						setColor(v);
						tempBtn[0] = (Button) v;
						break;
					case R.id.tui_jian: // 减少数量
						if (jc > 1)
							jc--;

						tuiCountTv.setText(jc + "");
						break;
					case R.id.tui_jia: // 增加数量
						if (jc < Integer.parseInt(c))
							jc++;

						tuiCountTv.setText(jc + "");
						break;
					}
				}

				private void setColor(View v) {
					v.setBackgroundResource(R.drawable.button_cheng);
				}
			};

			jia.setOnClickListener(click1);
			jian.setOnClickListener(click1);
			man.setOnClickListener(click1);
			cuo.setOnClickListener(click1);
			chong.setOnClickListener(click1);
			other.setOnClickListener(click1);
		}else {
			// Checked item 0 matches the default mReason.
			final String[] str = { "上菜过慢", "点错菜", "点重复", "其他原因" };

			new AlertDialog.Builder(context)
					.setTitle("退 菜")
					.setSingleChoiceItems(str, 0, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									mReason = str[which];
								}

							}).setNegativeButton("取 消", null)
					.setPositiveButton("退 菜", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// Returns every selected dish in full: each count is set to
									// "0", and count × timePrice is summed into p, with the
									// discounted part in dp. Both sums are then taken off the
									// order totals.
									double p = 0;
									double dp = 0;
									for (int i = 0; i < tuiList.size(); i++) {

										OrderDish dish = tuiList.get(i);

										dish.setDishStat(-1);// 整道退菜
										String nums2 = dish.getNums();
										dish.setNums("0");

										dish.setJiacai(1);

										dish.setStrTui("  *" + mReason);

										dish.setAddOrChange(-1);
										// 总价
										// Counts with a comma are read as decimals. For example,
										// "1,5" is priced as 1.5.
										String[] ss = nums2.split(",");
										if (ss.length>1) {
											nums2 = ss[0]+"."+ss[1];
										}
										double dish_unitPrice_son = Arith.cheng(
												Double.parseDouble(nums2 ),
												dish.getTimePrice());
										// 是否是打折菜
										if ((dish.getIsDiscount() & 1) == 1)
											dp = Arith
													.jia(dp, dish_unitPrice_son);
										
										p = Arith.jia(p, dish_unitPrice_son);
										
										dish.setUploadState(0);
										dish.setData8(1); //标识为退菜
										// foodUnits is left unchanged, so data2 keeps the full
										// quantity that was returned.
										dish.setData2(dish.getFoodUnits());
										helper.upOrderDish(dish,
												orderingInfo.getOrderCode());
									}
									// 订单钱操作
									orderingInfo.setPrice(Arith.jian(
											orderingInfo.getPrice(), p));
									orderingInfo.setDiscountPrice(Arith.jian(
											orderingInfo.getDiscountPrice(), dp));
									orderingInfo.setUploadState(0);
									orderingInfo.setManagerId(AppContext.MANAGER_ID);
									orderingInfo.setData8(7);
									helper.updataOrder(orderingInfo);

									tuiList.clear();
									getDishs();

									// The runnable re-reads the order and rebuilds the whole
									// screen 10 ms later.
									handler.postDelayed(runnable, 10);
									OtherUtil.sendToUp(context);

									LogAndToast.tt(context, "退菜成功!");
								}
							}).create().show();
		}
	}
	
	/**
	 * Chooses how many units of one dish to move, from 1 up to the current count. Confirming
	 * overwrites that dish's nums and foodUnits in memory only and passes the one-item list to
	 * OrderDesksActivity. For example, nums "5" with 2 chosen sends nums "2" and foodUnits "2"
	 * plus the unit name. The parameter hides the field of the same name.
	 */
	private void dishZT(final List<OrderDish> tuiList) {
		final int zcCount = Integer.parseInt(tuiList.get(0).getNums());
		
		View view = LayoutInflater.from(context).inflate(R.layout.zhuancai_dialog, null);	
		
		final Button jia = (Button) view.findViewById(R.id.zc_jia) ;
		final Button jian = (Button) view.findViewById(R.id.zc_jian) ;
		final TextView count = (TextView) view.findViewById(R.id.zc_count) ;
		
		count.setText(zcCount+"");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle("转 台");
		
		builder.setView(view);
		builder.setNegativeButton("取 消", null);
		builder.setNeutralButton("确 定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dish must exist in the database, since its unit name builds the new units
				// text.
				DishInfo dishInfo = helper.getDishById(tuiList.get(0).getDishId()) ;
				
				tuiList.get(0).setNums(count.getText()+"");
				tuiList.get(0).setFoodUnits(count.getText()+dishInfo.getUnitCodename());
				
				// 转菜
				Intent deskIntent = new Intent(context, OrderDesksActivity.class);

				deskIntent.putExtra("dish_zhuan", true);

				deskIntent.putExtra("dishList", (Serializable) tuiList);

				deskIntent.putExtra("zhuan", true);
				deskIntent.putExtra("orderCode", orderingInfo.getOrderCode());
				deskIntent.putExtra("deskId", orderingInfo.getDeskId());
				startActivity(deskIntent);
			}
		});
		
		builder.create().show() ;
		
		//点击事件
		View.OnClickListener ztClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Keeps the count between 1 and the starting count.
				int jc = Integer.parseInt(count.getText().toString());
				switch (v.getId()) {
				case R.id.zc_jian: // 减少
					if (jc > 1)
						jc--;

					count.setText(jc+"");
					break;
				case R.id.zc_jia: // 增加
					if (jc < zcCount)
						jc++;

					count.setText(jc+"");
					break ;
				}

			}
		};
		
		jia.setOnClickListener(ztClick);
		jian.setOnClickListener(ztClick);
	}
	
	// 按厨房分组打印催菜单
	private void cuicai() {

		// Groups the selected dishes by kitchen id. For each kitchen it builds one rush slip with
		// the table, the time, and each dish name followed by its tastes or a blank line, and
		// sends it to that kitchen's IP through PrinterKit.cui.
		List<Integer> kidList = new ArrayList<Integer>();

		for (int i = 0; i < tuiList.size(); i++) {

			// 获取菜品信息
			DishInfo dishInfo = helper.getDishById(tuiList.get(i).getDishId());

			int kitid = dishInfo.getKitId();
			if (!kidList.contains(kitid))
				kidList.add(kitid);
		}

		StringBuffer[] cui = new StringBuffer[kidList.size()];

		for (int k = 0; k < kidList.size(); k++) {

			int kitId = kidList.get(k);

			cui[k] = new StringBuffer();

			cui[k].append("桌号：" + deskName);

			cui[k].append("\r\n" + OtherUtil.getTime());
			// The descriptor reads, for example, [{timeMillis:…,id:…,dishId:…,dishName:…},{…}] and
			// lists only this kitchen's dishes.
			String jsonStr = "[";
			for (int c = 0; c < tuiList.size(); c++) {

				// 获取菜品信息
				DishInfo dishInfo = helper.getDishById(tuiList.get(c)
						.getDishId());
				if (dishInfo.getKitId() != kitId) {
					continue;
				}

				if (!jsonStr.equals("["))
					jsonStr += ",";
				jsonStr += "{";
				jsonStr += "timeMillis:" + System.currentTimeMillis();
				jsonStr += ",id:" + dishInfo.getId();
				jsonStr += ",dishId:" + dishInfo.getDishId();
				jsonStr += ",dishName:" + dishInfo.getName();
				jsonStr += "}";

				int kid = dishInfo.getKitId();

				if (kid == kitId) {

					cui[k].append("\r\n" + dishInfo.getName());
					// Tastes must be non-null, since equals is called on them.
					if (tuiList.get(c).getTastes().equals(""))
						cui[k].append("\r\n");
					else {
						cui[k].append("\r\n" + tuiList.get(c).getTastes());
					}
				}
			}

			PrinterKit pk = new PrinterKit(context, null, -1, false);

			pk.cui(cui[k], helper.getkitIP(kitId), jsonStr);
		}
	}
	
	/**
	 * After confirmation the order gets state -2 and data8 -2 and is saved, upPrint runs for its
	 * code, and the screen closes. The upload happens in onPause as the activity finishes.
	 */
	private void cancelOrder(){
		Dialog dialog = new AlertDialog.Builder(context)
				.setTitle("取消订单")
				.setMessage("确定取消该订单吗？")
				.setNegativeButton("取消", null)
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								orderingInfo.setState(-2);
								orderingInfo.setUploadState(0);
								orderingInfo
										.setManagerId(AppContext.MANAGER_ID);
								orderingInfo.setData8(-2);
								helper.updataOrder(orderingInfo);
								helper.upPrint(orderingInfo.getOrderCode()) ;
								finish();
							}
						}).create();
		dialog.show();
	}
	
	/**
	 * Runs after the arrival has already been saved. Confirming prints all slips and opens
	 * OrderActivity. Cancelling only closes the dialog.
	 */
	private void memberCome() {
		Dialog dialog = new AlertDialog.Builder(context)
				.setTitle("用户到店")
				.setMessage("是否立即打印出品单？")
				.setNegativeButton("取 消", null)
				.setPositiveButton("确 认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								PrinterKit print = new PrinterKit(context,
										orderingInfo.getOrderCode(), 12, false);
								print.allPrint();

								Intent intent = new Intent(context,
										OrderActivity.class);
								intent.putExtra("orderCode",
										orderingInfo.getOrderCode());
								startActivity(intent);
								finish();
							}
						}).create();
		dialog.show();
	}

	private void tuicai(){
		// Follows the same two paths as returnDish but skips the empty-selection check, so tuiList
		// must hold at least one dish.
		mReason = "上菜过慢";
		
		final String c = tuiList.get(0).getNums();
		String[] cs = c.split(",");
		if (tuiList.size() == 1 && cs.length == 1) {// 退一道菜
				// 打开对话框
				View view = LayoutInflater.from(context).inflate(
						R.layout.tui_dialog_view, null);
				Button man = (Button) view.findViewById(R.id.tui_man);
				

				man.setBackgroundResource(R.drawable.button_cheng);
				
				final Button[] tempBtn = { man };
				
				Button cuo = (Button) view.findViewById(R.id.tui_cuo);
				Button chong = (Button) view.findViewById(R.id.tui_chong);
				Button other = (Button) view.findViewById(R.id.tui_other);
				Button jia = (Button) view.findViewById(R.id.tui_jia);
				Button jian = (Button) view.findViewById(R.id.tui_jian);
				final TextView tuiCountTv = (TextView) view.findViewById(R.id.tui_count);

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("退 菜");
				builder.setView(view);
				builder.setNeutralButton("退 菜",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The arithmetic, flags and slip handling match returnDish's
								// single-dish path.
								OrderDish dish = tuiList.get(0);

								double tuiCount = Double.parseDouble(tuiCountTv
										.getText().toString());
								
								double nowCount = Arith
										.jian(Double.parseDouble(dish.getNums()),
												tuiCount);
								
								int n = (int) nowCount;

								dish.setNums(n + "");

								String danwei = dish.getFoodUnits();
								danwei = danwei.substring(danwei.length() - 1);

								if (nowCount == 0) {
									dish.setDishStat(-1);// 退菜后，如果剩余数量为0，则dish_stat=-1
									dish.setAddOrChange(-1);
									dish.setData8(1); //标识为退菜
				 					dish.setData2(tuiCount+danwei);
								} else {
									dish.setDishStat(0);
									dish.setAddOrChange(2);
								}

								dish.setJiacai(1);

								dish.setStrTui("  *" + mReason);

								dish.setUploadState(0);
								dish.setFoodUnits(n + danwei);

								// 总价
								double dish_unitPrice_son = Arith.cheng(
										tuiCount, dish.getTimePrice());
								
								double nowDisCountPrice = 0.0 ; 

								// 是否是打折菜
								if ((dish.getIsDiscount() & 1) == 1){
									nowDisCountPrice = dish_unitPrice_son ; 
								}

								dish.setData3(AppContext.MANAGER_ID + "");

								helper.upOrderDish(dish, dish.getOrderCode());

								// 订单钱操作
								orderingInfo.setPrice(Arith.jian(
										orderingInfo.getPrice(),
										dish_unitPrice_son));

								orderingInfo
										.setDiscountPrice(Arith
												.jian(orderingInfo
														.getDiscountPrice(),
														nowDisCountPrice));
								orderingInfo.setUploadState(0);
								orderingInfo
										.setManagerId(AppContext.MANAGER_ID);
								orderingInfo.setData8(7);

								helper.updataOrder(orderingInfo);

								tuiList.clear();

								getDishs();

								LogAndToast.t(context, "退菜成功!");

								if (nowCount == 0){
									PrinterKit print = new PrinterKit(context,
											orderingInfo.getOrderCode(), 41,
											isTakeOut);
									print.jiacai();// 退菜
								}
								else {// 剩余不为0则走下面打印
									
									DishInfo dishInfo = helper.getDishById(dish.getDishId());
									
									// 厨房信息
									KitPrintInfo kitPrintInfo = helper.getkit(dishInfo.getKitId());

									PrintInfo info = new PrintInfo();
									// 厨打
									if ((dish.getIsDiscount() & 4) == 4) {

										info.setTitle(kitPrintInfo.getName()
												+ "退菜");

										String noDys = dish.getTastes();

										if (noDys != null && !noDys.equals(""))
											noDys += "\r\n"+dish.getStrTui();
										else
											noDys = dish.getStrTui();

										String str = dishInfo.getName()
												+ "（"
												+ tuiCountTv.getText()
														.toString() + danwei+"）";
										info.setBody(str + "\r\n" + noDys);
										
										info.setDesk(deskName);

										info.setOper(orderingInfo.getData1());

										info.setOrderCode(orderingInfo
												.getOrderCode());// 订单号

										info.setType(1);
										info.setIsPrint(0);
										if (isTakeOut) {
											info.setDesk(orderingInfo
													.getClientName()); // 外卖
										}
										info.setTime(System
												.currentTimeMillis() + "");

										info.setPrintIp(kitPrintInfo.getKitIP());// 打印机IP
										info.setPhone(orderingInfo
												.getClientPhone() + "");
										info.setAddress(orderingInfo
												.getClientAdd() + "");

										helper.savePrint(info);
									}

									// 传菜单
									if ((dish.getIsDiscount() & 2) == 2) {

										kitPrintInfo = helper.getkit(-102);

										PrintInfo chuanPrint = new PrintInfo();

										chuanPrint.setTitle("传菜单（退）");

										// 设置菜品的名字和数量
										String dishInf = dishInfo.getName()
												+ "（"
												+ tuiCountTv.getText()
														.toString() + danwei+"）";
										chuanPrint.setBody(dishInf);
										chuanPrint.setDesk(deskName);
										chuanPrint.setOper(orderingInfo
												.getData1());
										chuanPrint.setOrderCode(orderingInfo
												.getOrderCode());// 订单号

										chuanPrint.setType(2);
										chuanPrint.setIsPrint(0);

										if (isTakeOut) {
											chuanPrint.setDesk(orderingInfo
													.getClientName()); // 外卖
										}
										chuanPrint.setTime(System
												.currentTimeMillis() + "");

										chuanPrint.setPrintIp(kitPrintInfo
												.getKitIP());// 打印机IP
										chuanPrint.setPhone(orderingInfo
												.getClientPhone() + "");
										chuanPrint.setAddress(orderingInfo
												.getClientAdd() + "");

										helper.savePrint(chuanPrint);
									}

									Intent intent = new Intent();
									intent.putExtra("type", 1);
									OtherUtil.sendToPrint(context, intent);
								}

								OtherUtil.sendToUp(context);

							}
						});
				builder.setNegativeButton("取 消", null);
				builder.create().show();

				tuiCountTv.setText("1");

				// dialog 按钮监听事件
				View.OnClickListener click1 = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int jc = Integer.parseInt(tuiCountTv.getText().toString());
						switch (v.getId()) {
						case R.id.tui_man: // 上菜过慢
							if(tempBtn[0]!=null){
								tempBtn[0].setBackgroundResource(R.drawable.button_xianhui);
							}
							mReason = "上菜过慢";
							setColor(v);
							tempBtn[0] = (Button) v;
							break;
						case R.id.tui_cuo: // 点错菜
							if(tempBtn[0]!=null){
								tempBtn[0].setBackgroundResource(R.drawable.button_xianhui);
							}
							mReason = "点错菜";
							setColor(v);
							tempBtn[0] = (Button) v;
							break;
						case R.id.tui_chong: // 点重复
							if(tempBtn[0]!=null){
								tempBtn[0].setBackgroundResource(R.drawable.button_xianhui);
							}
							mReason = "点重复";
							setColor(v);
							tempBtn[0] = (Button) v;
							break;
						case R.id.tui_other: // 其他原因
							if(tempBtn[0]!=null){
								tempBtn[0].setBackgroundResource(R.drawable.button_xianhui);
							}
							mReason = "其他原因";
							setColor(v);
							tempBtn[0] = (Button) v;
							break;
						case R.id.tui_jian: // 减少数量
							if (jc > 1)
								jc--;

							tuiCountTv.setText(jc + "");
							break;
						case R.id.tui_jia: // 增加数量
							if (jc < Integer.parseInt(c))
								jc++;

							tuiCountTv.setText(jc + "");
							break;
						}
					}

					private void setColor(View v) {
						v.setBackgroundResource(R.drawable.button_cheng);
					}
				};

				jia.setOnClickListener(click1);
				jian.setOnClickListener(click1);
				man.setOnClickListener(click1);
				cuo.setOnClickListener(click1);
				chong.setOnClickListener(click1);
				other.setOnClickListener(click1);
		}else {
			final String[] str = { "上菜过慢", "点错菜", "点重复", "其他原因" };

			new AlertDialog.Builder(context)
					.setTitle("退 菜")
					.setSingleChoiceItems(str, 0, new Dialog.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									mReason = str[which];
								}

							}).setNegativeButton("取 消", null)
					.setPositiveButton("退 菜", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									double p = 0;
									double dp = 0;
									// Unlike returnDish's bulk path, this loop leaves each dish's
									// count as it was and ends with PrinterKit.jiacai instead of
									// sendToUp.
									for (int i = 0; i < tuiList.size(); i++) {

										OrderDish dish = tuiList.get(i);

										dish.setDishStat(-1);// 整道退菜

										dish.setJiacai(1);

										dish.setStrTui("  *" + mReason);

										dish.setAddOrChange(-1);
										// 总价
										String nums2 = dish.getNums();
										String[] ss = nums2.split(",");
										if (ss.length>1) {
											nums2 = ss[0]+"."+ss[1];
										}
										double dish_unitPrice_son = Arith.cheng(
												Double.parseDouble(nums2 ),
												dish.getTimePrice());
										// 是否是打折菜
										if ((dish.getIsDiscount() & 1) == 1)
											dp = Arith
													.jia(dp, dish_unitPrice_son);
										
										p = Arith.jia(p, dish_unitPrice_son);
										
										dish.setUploadState(0);
										dish.setData8(1); //标识为退菜
										dish.setData2(dish.getFoodUnits());
										helper.upOrderDish(dish,
												orderingInfo.getOrderCode());
									}
									// 订单钱操作
									orderingInfo.setPrice(Arith.jian(
											orderingInfo.getPrice(), p));
									orderingInfo.setDiscountPrice(Arith.jian(
											orderingInfo.getDiscountPrice(), dp));
									orderingInfo.setUploadState(0);
									orderingInfo.setManagerId(AppContext.MANAGER_ID);
									orderingInfo.setData8(7);
									helper.updataOrder(orderingInfo);

									tuiList.clear();
									getDishs();

									// The runnable rebuilds the screen shortly after, from the
									// saved data.
									handler.postDelayed(runnable, 10);

									LogAndToast.t(context, "退菜成功!");
									
									PrinterKit print = new PrinterKit(context,
											orderingInfo.getOrderCode(), 41,
											isTakeOut);
									
									print.jiacai();

								}
							}).create().show();
		}
	}

	/**
	 * Each desk-state broadcast reloads the screen through the runnable after 10 ms.
	 */
	private class JPushReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogAndToast.i("JPushReceiver:更新菜品");

			handler.postDelayed(runnable, 10);
		}
	}

	/**
	 * Reads dishList and mStates directly, so both must be the same length whenever the grid
	 * draws.
	 */
	private class DishAdapter extends BaseAdapter {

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
			// Item ids are not used; rows are found by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			ViewHolder vh = null;
			// Inflated rows keep their ViewHolder in the tag, so reused rows skip the view
			// lookups.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.fg_order_dish_item,
						null);
				vh.name = (TextView) convertView
						.findViewById(R.id.dish_item_name);
				vh.kw = (TextView) convertView.findViewById(R.id.dish_item_kw);
				vh.count = (TextView) convertView
						.findViewById(R.id.dish_item_count);
				vh.price = (TextView) convertView
						.findViewById(R.id.dish_item_price);
				vh.imgSelected = (ImageView) convertView.findViewById(R.id.taking_selected);
				convertView.setTag(vh);
			} else
				vh = (ViewHolder) convertView.getTag();

			OrderDish oInfo = dishList.get(position);
			int dishId = oInfo.getDishId();
			DishInfo pi = helper.getDishById(dishId);
			// Timed dishes show the live elapsed count and unit, computed from totalUsedTime.
			// Other dishes show their stored foodUnits.
			if (pi.getUnitCode() == AppContext.TIME_UNIT_CODE) {// 计时商品

				long count = TimeUtil.customRoundTime(
						totalUsedTime, context);
				vh.count.setText(count+pi.getUnitCodename());
			} else {
				vh.count.setText(oInfo.getFoodUnits());
			}
			vh.kw.setText(oInfo.getTastes());
			vh.name.setText(pi.getName());
			// The price text is the unit price over the unit name.
			vh.price.setText(oInfo.getTimePrice() + "/"
					+ pi.getUnitCodename());

			// Entries exist only for rows that getDishs has counted.
			if (mStates.get(position))
				vh.imgSelected.setVisibility(View.VISIBLE);
			else
				vh.imgSelected.setVisibility(View.GONE);

			return convertView;
		}

		private class ViewHolder {
			TextView name, kw, count, price;
			ImageView imgSelected;
		}

		/**
		 * Both methods flip one flag and redraw the grid. The position must be inside mStates.
		 */
		public void setSelected(int s) {
			mStates.set(s, true);
			notifyDataSetChanged();
		}

		public void setNoSelected(int s) {
			mStates.set(s, false);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * initView sets this to true when the order has a stored timer start.
	 */
	private boolean isPause;
	/**
	 * Elapsed ms computed in initView and read by getDishs and getView.
	 */
	private long totalUsedTime;
	
}
