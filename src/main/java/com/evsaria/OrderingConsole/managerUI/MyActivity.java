/*
 * Main manager screen: a row of title buttons swaps fragments into the body container. Every
 * switch goes through cClick, which picks the fragment and tag, moves the gray highlight, clears
 * the back stack, and replaces the body only when the tab index changed. onCreate starts
 * background services when systemState is 0, builds the buttons and fragments, then simulates the
 * click chosen by the fragementType extra; onNewIntent does the same after one second, with
 * arguments taken from a notification. The unprinted badge is recounted from the database on
 * create, on resume and on each UPDATA_UNPRINT_COUNT broadcast received while resumed.
 */
package com.evsaria.OrderingConsole.managerUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.activity.PrintListActivity;
import com.evsaria.OrderingConsole.fragments.CallInfoFragment;
import com.evsaria.OrderingConsole.fragments.Client;
import com.evsaria.OrderingConsole.fragments.LocationSetting;
import com.evsaria.OrderingConsole.fragments.OrderDesks;
import com.evsaria.OrderingConsole.fragments.OrderList;
import com.evsaria.OrderingConsole.fragments.Queued;
import com.evsaria.OrderingConsole.fragments.Reserve;
import com.evsaria.OrderingConsole.fragments.Setting;
import com.evsaria.OrderingConsole.fragments.Statistics;
import com.evsaria.OrderingConsole.fragments.Transition;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.myView.MyTitBtn;
import com.evsaria.OrderingConsole.service.CheckNetWork;
import com.evsaria.OrderingConsole.service.DownLoadService;
import com.evsaria.OrderingConsole.service.SockteService;
import com.evsaria.OrderingConsole.service.UploadService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MyActivity extends Activity {
	// The fragments
	public Fragment fragment = null;
	/**
	 * orderDesksFragment, orderListFragment, clientFragment and settingFragment are built once in
	 * initView and reused by cClick, so the same instance comes back on every switch to that tab.
	 */
	private Fragment orderDesksFragment, orderListFragment, reserveFragment,
			queuedFragment, clientFragment, settingFragment;
	// View
	private MyTitBtn titBtnOrder, titTakeOut,
			titReserve, titQueued, titMember, titSetting, titStatistics,
			previous, notiButton, titPrintList;
	private Button logout;

	// Tag
	private String mFragmentTag;

	/**
	 * Index of the tab just requested. 1 order, 2 take-out, 3 reserve, 4 queued, 5 member,
	 * 6 setting, 7 statistics, 8 call info.
	 */
	private int index = -1;
	// the record of fragment
	private int index2 = -2;
	/**
	 * Arguments from a notification intent, put on the next fragment that cClick actually swaps in
	 * and then cleared; the click listener nulls it, so ordinary taps carry none.
	 */
	private Bundle noBundle = null;

	/**
	 * Static fields are set in onCreate and hold the values of the most recently created instance.
	 */
	public static FragmentManager fragmentManager = null;

	public static int body;

	public static TextView test;

	private Intent pingIntent;
	private DatabaseHelper helper;

	// fragementType =10 订单
	// fragementType =11 排队
	private int fragementType = 10;
	private UnPrintReceiver unPrintReceiver;
	private TextView printCount;
	private List<PrintInfo> printList = new ArrayList<PrintInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.pingIntent = new Intent(this, CheckNetWork.class);
		setContentView(R.layout.main);
		setTag();
		fragmentManager = getFragmentManager();
		body = R.id.body;

		// Must exist before initView, which reads the permission flags from it.
		myShared = new MyShared(this);
		// 判断主机状态
		if (AppContext.systemState == 0) {
			startService(new Intent(this, UploadService.class));
			startService(new Intent(this, DownLoadService.class));
			myShared.getDH();
			if (myShared.isHost())
				startService(new Intent(this, SockteService.class));
		}

		initView();
		// ----------------------获取接收的订单类型--------------------
		fragementType = getIntent().getIntExtra("fragementType", 10);
		switch (fragementType) {
		case 10:
			this.titBtnOrder.callOnClick();// 订单
			break;
		case 11:
			this.titQueued.callOnClick();// 排号
			break;
		default:
			break;
		}
		// updataCount below needs both this helper and printCount from initView, so it has to run
		// after both.
		helper = new DatabaseHelper(this);
		unPrintReceiver = new UnPrintReceiver();

		updataCount();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Codes 11, 12 and 13 open reserve or take-out with state 4 and a type of 1, 2 or 3; code
		// 3 opens the caller screen; any other value only leaves a fresh noBundle that the next
		// tap clears.
		int i = intent.getIntExtra("intentid", 0);
		noBundle = new Bundle();
		noBundle.putInt("state", 4);
		switch (i) {
		case 11: // -----------预定点击-----------
			noBundle.putInt("type", 1);
			notiButton = this.titReserve;
			// The runnable calls cClick directly rather than the click listener, so noBundle
			// survives until the fragment is swapped in.
			this.handler
					.postDelayed(this.runnable, 1000L);
			break;
		case 12: // -----------完成外卖点击-----------
			noBundle.putInt("type", 2);
			notiButton = this.titTakeOut;
			this.handler
					.postDelayed(this.runnable, 1000L);
			break;
		case 13: // -----------待取外卖点击-----------
			noBundle.putInt("type", 3);
			notiButton = this.titTakeOut;
			this.handler
					.postDelayed(this.runnable, 1000L);
			break;
		case 3: // -----------通知点击 new-----------
			// A throwaway button tagged "0"; cClick turns any view carrying that tag into a
			// CallInfoFragment with index 8.
			notiButton = new MyTitBtn(this);
			notiButton.setTag("0");
			noBundle = null; // the caller screen looks up the last number, not a clientId
			this.handler
					.postDelayed(this.runnable, 1000L);
			break;

		default:
			break;
		}
	}

	private MyShared myShared;
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			cClick(notiButton);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from LoginActivity without a user sends the user back
		// there again.
		isLogin();
		updataCount();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.UPDATA_UNPRINT_COUNT);
		// The receiver is registered only while resumed; the recount just above covers broadcasts
		// missed while paused.
		registerReceiver(unPrintReceiver, intentFilter);

	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(unPrintReceiver);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	private void setTag() {
		String[] sArray = { AppContext.shopId };
		Set<String> tagSet = new LinkedHashSet<String>();
		for (String sTagItme : sArray) {
			tagSet.add(sTagItme);
		}
	}

	// ------------------------------------------------判断是否登录-------------------------------------------------
	private void isLogin() {
		// An empty user name or a manager id of -1 counts as not logged in; this activity stays
		// underneath LoginActivity.
		if (OtherUtil.isNullOrEmpty(AppContext.USER_NAME)
				|| AppContext.MANAGER_ID == -1) {// 未登录
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			GetData getData = new GetData(this);
			getData.getMac();
			getData.getTakeoutMoney();
		}
	}

	// ---------------------------------------------初始化界面-------------------------------------------------------
	private void initView() {
		// -------------------------------------tvText--------------------------------------------------
		test = (TextView) findViewById(R.id.test);
		// -----------------------------------------------------------------------------
		titBtnOrder = (MyTitBtn) findViewById(R.id.tit_order);// 点餐
		titTakeOut = (MyTitBtn) findViewById(R.id.tit_take_out);// 外卖
		titReserve = (MyTitBtn) findViewById(R.id.tit_reserve);// 预定
		titQueued = (MyTitBtn) findViewById(R.id.tit_queued);// 排队
		titMember = (MyTitBtn) findViewById(R.id.tit_member);// 会员
		titSetting = (MyTitBtn) findViewById(R.id.tit_setting);// 设置
		titStatistics = (MyTitBtn) findViewById(R.id.tit_statistics);// 统计

		titPrintList = (MyTitBtn) findViewById(R.id.tit_print_list);// 打印列表

		logout = (Button) findViewById(R.id.button_logout);// 注销
		// -----------------------------------------------------------------------------
		titBtnOrder.setTextViewText(getResources().getString(R.string.ordering));// 点餐(点餐)
		titTakeOut.setTextViewText(getResources().getString(R.string.order));// 外卖
		titReserve.setTextViewText(getResources().getString(R.string.reserve));// 预定
		titQueued.setTextViewText(getResources().getString(R.string.queued));// 排队
		titMember.setTextViewText(getResources().getString(R.string.member));// 会员
		titSetting.setTextViewText(getResources().getString(R.string.set));// 设置
		printCount = (TextView) findViewById(R.id.unprint_count);
		titStatistics.setTextViewText(getResources().getString(
				R.string.statistics));// 统计
		titPrintList.setTextViewText("未打印");
		// -----------------------------------------------------------------------------

		// -----------------------------按钮图片--------------------------------
		titPrintList.setImageResource(R.drawable.tit_dc);
		titBtnOrder.setImageResource(R.drawable.tit_dc);
		titTakeOut.setImageResource(R.drawable.tit_wm);
		titReserve.setImageResource(R.drawable.tit_yd);
		titQueued.setImageResource(R.drawable.tit_pd);
		titMember.setImageResource(R.drawable.tit_kh);
		titSetting.setImageResource(R.drawable.tit_sz);
		titStatistics.setImageResource(R.drawable.tit_tj);
		// -----------------------------------------------------------------------------
		// ---------------------------根据预定排队是否开启进行初始化------------------------------------
		if (AppContext.systemState == 1) {
			titReserve.setVisibility(View.GONE);
			titQueued.setVisibility(View.GONE);
		}
		if (AppContext.systemVersion == 1) {
			titQueued.setVisibility(View.GONE);
		}
		titBtnOrder.setOnClickListener(click);
		titTakeOut.setOnClickListener(click);
		titReserve.setOnClickListener(click);
		titQueued.setOnClickListener(click);
		titMember.setOnClickListener(click);
		titSetting.setOnClickListener(click);
		titStatistics.setOnClickListener(click);
		logout.setOnClickListener(click);
		titPrintList.setOnClickListener(click);

		logout.setText(AppContext.REAL_NAME + "\n注销");
		// ----------------------检查权限并初始化------------------------------------------
		int[] chenk = myShared.getMs();
		AppContext.tack_mode = chenk[4];
		if (chenk[0] == 0)
			titReserve.setVisibility(View.GONE);
		if (chenk[1] == 0)
			titQueued.setVisibility(View.GONE);
		if (chenk[3] == 0)
			titMember.setVisibility(View.GONE);
		// ---------------------------------------------------------------------------------------
		orderDesksFragment = new OrderDesks();// 桌位
		// A separate instance from orderDesksFragment, so the first click on the order tab
		// replaces it even though both show the same screen.
		fragment = new OrderDesks();// 桌位
		mFragmentTag = "OrderDesks";

		orderListFragment = new OrderList();// 外卖
		reserveFragment = new Reserve();// 预定
		queuedFragment = new Queued();// 排队
		clientFragment = new Client();// 客户

		if (AppContext.systemState == 1) {
			settingFragment = new LocationSetting();
		} else {
			settingFragment = new Setting();
		}

		fragmentManager.beginTransaction()
				.replace(body, fragment, mFragmentTag).commit();
		titBtnOrder.setBackgroundResource(R.drawable.button_gray2_1);
		// previous marks the highlighted button so cClick can gray it when another one is chosen.
		previous = titBtnOrder;

	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Manual taps drop any pending notification arguments.
			noBundle = null;
			cClick(v);
		}
	};

	// ----------------------------------------点击监听----------------------------------------------
	private void cClick(View v) {

		switch (v.getId()) {
		case R.id.tit_order:// 订单
			index = 1;
			fragment = orderDesksFragment;// 桌位
			mFragmentTag = "OrderDesks";
			break;

		case R.id.tit_take_out:
			index = 2;
			fragment = orderListFragment;// 外卖
			mFragmentTag = "TakeOut";
			break;

		case R.id.tit_reserve:
			index = 3;
			fragment = new Reserve();// 预定
			mFragmentTag = "Reserve";
			break;

		case R.id.tit_queued:
			index = 4;
			fragment = new Queued();// 排队
			mFragmentTag = "Queued";
			break;

		case R.id.button_logout:// 注销
			craetDialog(1);
			break;

		case R.id.tit_member:
			index = 5;
			fragment = clientFragment;// 客户
			mFragmentTag = "Member";
			break;

		case R.id.tit_setting:
			// Without root 0 the permission dialog opens and the method returns before index,
			// highlight or body change.
			if (AppContext.root != 0) {
				craetDialog(2);
				return;
			}
			index = 6;
			fragment = settingFragment;// 设置
			mFragmentTag = "Setting";
			break;

		case R.id.tit_statistics:
			if (AppContext.root != 0) {
				craetDialog(2);
				return;
			}
			index = 7;
			fragment = new Statistics();// 统计
			mFragmentTag = "Statistics";
			break;
		// index stays as it was, so the later index check finds it equal to index2 and skips the
		// replace; only the highlight moves and the back stack is popped.
		case R.id.tit_print_list:
			startActivity(new Intent(this, PrintListActivity.class));
			break;
		}
		// Logout only opens its dialog and leaves highlight and body untouched.
		if (v.getId() != R.id.button_logout) {
			// -----------------------------按钮接收点击预订信息------------------------------
			if (v.getTag() != null) {
				// A tag of "0" overrides whatever the switch picked.
				if (v.getTag().toString().equals("0")) {
					fragment = new CallInfoFragment();
					mFragmentTag = "CallInfoFragment";
					// Has its own index, so the replace below still runs when Member is current.
					index = 8;
				}
			}

			if (previous != null)
				previous.setBackgroundResource(R.drawable.button_gray2);
			v.setBackgroundResource(R.drawable.button_gray2_1);
			previous = (MyTitBtn) v;
			// ------------------------------清空退回栈------------------------------------
			int backStackCount = MyActivity.fragmentManager.getBackStackEntryCount();
			for (int i = 0; i < backStackCount; i++) {
				MyActivity.fragmentManager.popBackStack();
			}
			// Example: order tab shown (index2 1), take-out tapped gives index 2, so the body is
			// replaced and index2 becomes 2; tapping take-out again gives 2 == 2 and nothing is
			// committed.
			if (index != index2) {
				if (noBundle != null) {
					fragment.setArguments(noBundle);
					noBundle = null;
				}

				fragmentManager.popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				MyActivity.fragmentManager.beginTransaction()
						.replace(body, fragment, mFragmentTag).commit();
				index2 = index;
			}
		}
	}

	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Example: exitTime 0, a press at 10000 ms only stores 10000; a second press at 11500
			// ms is within 2000 ms and finishes the activity.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				exitTime = System.currentTimeMillis();
			} else {
				MyActivity.this.finish();
			}
			// The back key is always consumed here, so it never pops fragments or finishes the
			// activity by default.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// //////////////////////////////////////////////////////// 弹窗/////////////////////////////////////////
	private void craetDialog(int i) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		if (i == 1) {
			builder.setMessage("确定注销当前用户？");
			builder.setNegativeButton("取 消", null);
			builder.setPositiveButton("注 销", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing both values makes isLogin treat the session as logged out.
					AppContext.USER_NAME = "";
					AppContext.MANAGER_ID = -1;
					startActivity(new Intent(MyActivity.this, LoginActivity.class));
					MyActivity.this.finish();
				}
			});
		} else {
			builder.setMessage("该操作需要店长权限\r\n您可以：");
			builder.setNegativeButton("关 闭", null);
			builder.setPositiveButton("切换账号",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// This activity is not finished; on return, onResume checks the login
							// again with MANAGER_ID at -1.
							MyActivity.this.startActivity(new Intent(
									MyActivity.this, LoginActivity.class));
							AppContext.MANAGER_ID = -1;
						}
					});
			builder.setNeutralButton("交 班",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							goTransition(1);// -------------------交班----------
						}
					});
			// This second setNegativeButton call replaces the earlier one, so the negative button
			// reads 日结账 and runs goTransition(2).
			builder.setNegativeButton("日结账",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							goTransition(2);// -------------------日结账----------
						}
					});
		}

		builder.create().show();
	}

	// ///////////////////////////////////////// 交班////////////////////////////////////////////
	private void goTransition(int i) {

		// Added on top of the body instead of replacing it, and not put on the back stack; index2
		// is not changed.
		Fragment callInfoFragment = new Transition();
		FragmentTransaction ft2 = fragmentManager.beginTransaction();
		Bundle bundle = new Bundle();
		bundle.putInt("stat", i);
		callInfoFragment.setArguments(bundle);
		ft2.add(body, callInfoFragment);
		ft2.commit();
	}

	/**
	 * receives updates of the unprinted count
	 *
	 */
	private class UnPrintReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updataCount();
		}

	}

	private void updataCount() {
		LogAndToast.i("UnPrintReceiver: updataCount();");
		// Counts the rows returned by getFailurePrint(-1) and stores that list in printList.
		printList = helper.getFailurePrint(-1);
		int c = printList.size();
		this.printCount.setText("" + c);
		// The badge shows only for a positive count, so zero hides it.
		if (c > 0) {
			printCount.setVisibility(View.VISIBLE);
		} else {
			printCount.setVisibility(View.GONE);
		}
	}
}
