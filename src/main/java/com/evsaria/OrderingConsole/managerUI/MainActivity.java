/*
 * Home screen of the ordering console. It picks a layout, starts background services and sends the
 * grid buttons to other screens, some of them gated by the shop level. Each onResume reloads the
 * shop level and the KFC flag, then calls updataCount to refresh two badges and a network-error
 * icon. UnPrintReceiver calls updataCount again each time an UPDATA_UNPRINT_COUNT broadcast
 * arrives. The static mainActivity field exposes the live instance to other code. parseOff and
 * handler work as a pair: parseOff posts each unknown order code, and handler fetches that order.
 */
package com.evsaria.OrderingConsole.managerUI;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LocalDbmanger;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.activity.CustomerActivity;
import com.evsaria.OrderingConsole.activity.NeedConfirmActivity;
import com.evsaria.OrderingConsole.activity.OrderAddActivity;
import com.evsaria.OrderingConsole.activity.OrderListActivity;
import com.evsaria.OrderingConsole.activity.OrderTakeOutActivity;
import com.evsaria.OrderingConsole.activity.PrintListActivity;
import com.evsaria.OrderingConsole.activity.QueueActivity;
import com.evsaria.OrderingConsole.activity.ReservationActivity;
import com.evsaria.OrderingConsole.activity.SettingActivity;
import com.evsaria.OrderingConsole.activity.TransitionActivity;
import com.evsaria.OrderingConsole.clientActivity.OrderDeskClient;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfoII;
import com.evsaria.OrderingConsole.managerData.tableRelationships.DishAndTaste;
import com.evsaria.OrderingConsole.managerData.tableRelationships.DishAndType;
import com.evsaria.OrderingConsole.service.DownLoadService;
import com.evsaria.OrderingConsole.service.LocalSocketClient;
import com.evsaria.OrderingConsole.service.LocalSocketServer;
import com.evsaria.OrderingConsole.service.PrintService;
import com.evsaria.OrderingConsole.service.SockteService;
import com.evsaria.OrderingConsole.service.UploadService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that initView can register this activity as the click handler for
 * every grid button, and onClick then dispatches on the view id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Filled by updataCount with the failed print records from getFailurePrint(-1); only its size
	 * is used, for the badge.
	 */
	private List<PrintInfo> printList = new ArrayList<PrintInfo>();
	private DatabaseHelper helper;
	/**
	 * Zero makes checkLevel show the upgrade dialog and keeps the gated buttons from opening
	 * anything. It is reloaded in each onResume, so a level saved elsewhere takes effect when this
	 * screen comes back.
	 */
	private int shopLevel = 0;
	private UnPrintReceiver unPrintReceiver;
	public static MainActivity mainActivity;
	private MyShared myShared;
	private TextView printCount;
	private ImageView ivNetErr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		helper = new DatabaseHelper(this);
		myShared = new MyShared(this);
		myShared.saveIsExit(false);
		// Static handle to the most recently created instance; it is replaced on each onCreate and
		// cleared in onDestroy when it still points to this instance.
		mainActivity = this;
		unPrintReceiver = new UnPrintReceiver();
		// systemVersion 3 takes priority over the host flag; otherwise a host gets main_activity
		// and a non-host gets the affiliated layout. initView looks up the same ids whatever the
		// layout, so every layout must contain them.
		if (AppContext.systemVersion == 3) {
			setContentView(R.layout.main_auto_activity);
			LogAndToast.i(" layout 11111");
		} else {
			if (!myShared.isHost()) {
				setContentView(R.layout.main_activity_affiliated);
				LogAndToast.i(" layout 22222");
			} else {
				setContentView(R.layout.main_activity);
				LogAndToast.i(" layout 333333");
			}
		}

		// Upload, download and print services, plus SockteService on a host, start only when
		// systemState is 0. The local socket service below starts in every state: the server on a
		// host, the client otherwise.
		if (AppContext.systemState == 0) {
			startService(new Intent(this, UploadService.class));
			startService(new Intent(this, DownLoadService.class));
			startService(new Intent(this, PrintService.class));
			myShared.getDH();
			if (myShared.isHost()) {
				startService(new Intent(this, SockteService.class));
			}
		}
		if (myShared.isHost()) {
			startService(new Intent(this, LocalSocketServer.class));
		} else {
			startService(new Intent(this, LocalSocketClient.class));
		}
		// Must run before onResume, because updataCount writes to printCount and ivNetErr, which
		// initView looks up.
		initView();
		test();
		LocalDbmanger.copyDatabase(this);
		OtherUtil.checkUpdate(this, false);
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		LogAndToast.i("event.getKeyCode()=" + event.getKeyCode());
		// Returning false without calling super means Enter and Back are not passed on to the view
		// hierarchy or to onKeyDown.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		shopLevel = myShared.getShopLevel();

		OtherUtil.stopPD();
		updataCount();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.UPDATA_UNPRINT_COUNT);
		registerReceiver(unPrintReceiver, filter);
		// True when the first entry of getKfcCode() equals "-1"; item_btn_05 then shows a notice
		// instead of opening the order screen.
		isKfcClose = myShared.getKfcCode()[0].equals("-1") ? true:false;
	}

	/**
	 * The unprint badge adds the failed records from both tables, and a null second list adds
	 * nothing: 2 + 3 shows "5". The message badge counts getOrders(-1, 4). Each badge hides at
	 * zero, and the error icon hides only when the net state is 1.
	 */
	private void updataCount() {
		printList = helper.getFailurePrint(-1);
		int c = printList.size();
		List<PrintInfoII> infoIIs = helper.getFailurePrintII();
		if (infoIIs != null) {
			c += infoIIs.size();
		}
		printCount.setText(c + "");
		if (c > 0) {
			printCount.setVisibility(View.VISIBLE);
		} else {
			printCount.setVisibility(View.GONE);
		}
		List<OrderingInfo> orderList = helper.getOrders(-1, 4);
		TextView msgCount = (TextView) findViewById(R.id.msg_count);
		c = orderList.size();
		if (c > 0) {
			msgCount.setText(c + "");
			msgCount.setVisibility(View.VISIBLE);
		} else {
			msgCount.setVisibility(View.GONE);
		}
		if (myShared.getNetState() == 1) {
			ivNetErr.setVisibility(View.GONE);
		} else {
			ivNetErr.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(unPrintReceiver);
		// Cleared only if this instance is still the static one, so an older instance destroyed
		// after a newer onCreate does not wipe the newer reference.
		if (mainActivity == this) {
			mainActivity = null;
		}
	}

	/**
	 * Reads this package's version code. If it is above the saved code and equals 102, it opens
	 * SettingActivity with tag 1, saves the code and skips patch. Otherwise it opens the same
	 * screen once on first login and then runs patch.
	 */
	private void test() {
		PackageManager pm = this.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		int code = pi.versionCode;

		if (code > myShared.getVCode() && code == 102) {
			Intent intent = new Intent(MainActivity.this, SettingActivity.class);
			intent.putExtra("tag", 1);
			startActivity(intent);
			myShared.saveVCode(code);
		} else {
			if (myShared.IsfirstLogin()) {
				Intent intent = new Intent(MainActivity.this, SettingActivity.class);
				intent.putExtra("tag", 1);
				startActivity(intent);
				myShared.saveIsfirstLogin();
			}
			patch();
		}
	}

	private void createEmptyTable() {
		OrderDish od = new OrderDish();
		helper.saveOrderDish(od);
		DishInfo dishInfo = new DishInfo();
		helper.saveDish(dishInfo);
		DishAndType dishAndType = new DishAndType();
		helper.saveDishAndType(dishAndType);
		DishAndTaste dishAndTaste = new DishAndTaste();
		helper.saveDishAndTaste(dishAndTaste);
	}

	/**
	 * Calls ruleCondition only when the installed version code is 80 and the local rule list is
	 * null; in every other case it does nothing. It uses its own DatabaseHelper rather than the
	 * field.
	 */
	private void patch() {
		GetData mGetData = new GetData(this);
		DatabaseHelper helper = new DatabaseHelper(this);
		try {
			if (this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode == 80) {
				if (helper.getRuleList()==null) {
					mGetData.ruleCondition();
				}
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Registers this activity for all fourteen grid buttons. item_btn_25 and item_btn_22 also get
	 * longClick.
	 */
	public void initView() {
		findViewById(R.id.item_btn_01).setOnClickListener(this);
		findViewById(R.id.item_btn_02).setOnClickListener(this);
		findViewById(R.id.item_btn_03).setOnClickListener(this);
		findViewById(R.id.item_btn_04).setOnClickListener(this);
		findViewById(R.id.item_btn_05).setOnClickListener(this);

		findViewById(R.id.item_btn_11).setOnClickListener(this);
		findViewById(R.id.item_btn_12).setOnClickListener(this);
		findViewById(R.id.item_btn_13).setOnClickListener(this);
		findViewById(R.id.item_btn_14).setOnClickListener(this);

		findViewById(R.id.item_btn_21).setOnClickListener(this);
		findViewById(R.id.item_btn_22).setOnClickListener(this);
		findViewById(R.id.item_btn_23).setOnClickListener(this);
		findViewById(R.id.item_btn_24).setOnClickListener(this);
		findViewById(R.id.item_btn_25).setOnClickListener(this);

		findViewById(R.id.item_btn_25).setOnLongClickListener(longClick);
		findViewById(R.id.item_btn_22).setOnLongClickListener(longClick);
		printCount = (TextView) findViewById(R.id.unprint_count);
		ivNetErr = (ImageView) findViewById(R.id.net_error_iv53);
	}

	/**
	 * Only item_btn_25 has a case: it opens MyActivity with fragementType 24. Returning false
	 * leaves the long press unconsumed, so the view still performs its normal click, which is
	 * logout for that button, when it is released.
	 */
	View.OnLongClickListener longClick = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {

			switch (v.getId()) {

			case R.id.item_btn_25:
				Intent intent = new Intent(MainActivity.this, MyActivity.class);
				intent.putExtra("fragementType", 24);
				startActivity(intent);

				break;

			default:
				break;
			}
			return false;
		}
	};
	private boolean isKfcClose;

	/**
	 * Returns shopLevel and, when it is 0, shows the upgrade dialog as a side effect; callers open
	 * their screen only on a nonzero result.
	 */
	private int checkLevel() {
		if (shopLevel == 0) {
			showToastMsg();
		}
		return shopLevel;
	}

	/**
	 * 显示无权限提示对话框
	 */
	private void showToastMsg() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("提示");
		dialog.setMessage("温馨提示:使用此功能需要升级，请致电示例餐饮客服热线：400-000-0000。");
		dialog.create();
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Every case replaces this default intent before starting it, so MyActivity is never
		// launched from here.
		Intent intent = new Intent(this, MyActivity.class);
		// Buttons 01, 04 and 11 to 14 need a nonzero shopLevel. Buttons 02, 03 and 21 to 25 have
		// no check, and 05 has its own.
		switch (v.getId()) {
		// console
		case R.id.item_btn_01:
			// 待确认
			if (checkLevel() != 0) {
				intent = new Intent(this, NeedConfirmActivity.class);
				intent.putExtra("type", 2);
				startActivity(intent);
			}
			break;
		case R.id.item_btn_02:
			intent = new Intent(this, OrderListActivity.class);
			intent.putExtra("type", 3);
			startActivity(intent);
			break;
			 case R.id.item_btn_03: //開啟點餐平板
			 intent = new Intent(this, OrderDeskClient.class);
			 startActivity(intent);
			 break;
		case R.id.item_btn_04:
			if (checkLevel() != 0) {
				intent = new Intent(this, OrderTakeOutActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.item_btn_05: //开启快餐通知界面
			// Non-host devices, and shops where isKfcClose is true, get a toast and return without
			// starting anything; checkLevel is not consulted for this button.
			if (!myShared.isHost()) {
				LogAndToast.tt(this, "该功能还未开启，敬请期待");
				return;
			}
			if (isKfcClose) {
				LogAndToast.tt(this, "未开通快餐业务，请到网站后台设置。");
				return;
			}
			intent = new Intent(this, OrderAddActivity.class);
			intent.putExtra("isKFC", true);
			startActivity(intent);
			break;
		// waiter
		case R.id.item_btn_11:
			// 排队
			if (checkLevel() != 0) {
				intent = new Intent(this, QueueActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.item_btn_12:
			if (checkLevel() != 0) {
				intent = new Intent(this, ReservationActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.item_btn_13:
			if (checkLevel() != 0) {
				intent = new Intent(this, OrderListActivity.class);
				intent.putExtra("type", 1);
				startActivity(intent);
			}
			break;
		case R.id.item_btn_14:
			if (checkLevel() != 0) {
				intent = new Intent(this, CustomerActivity.class);
				startActivity(intent);
			}
			break;

		// manager
		case R.id.item_btn_21:
			// 打印失败-->日志管理
			intent = new Intent(this, PrintListActivity.class);
			startActivity(intent);
			break;
		case R.id.item_btn_22:
			intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.item_btn_23:
			// Buttons 23 and 24 open the same screen and differ only in the state extra, 1 or 2.
			intent = new Intent(this, TransitionActivity.class);
			intent.putExtra("state", 1);
			startActivity(intent);
			break;
		case R.id.item_btn_24:
			intent = new Intent(this, TransitionActivity.class);
			intent.putExtra("state", 2);
			startActivity(intent);
			break;
		case R.id.item_btn_25:
			logout();
			break;

		}
	}

	private void testUp() {
		// Two separate threads each call sendToUp with this activity, so the two calls can run at
		// the same time.
		new Thread() {
			@Override
			public void run() {
				super.run();
				OtherUtil.sendToUp(MainActivity.this);
			}
		}.start();

		new Thread() {
			@Override
			public void run() {
				super.run();
				OtherUtil.sendToUp(MainActivity.this);
			}
		}.start();
	}

	/**
	 * 注销
	 */
	private void logout() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("提示");
		dialog.setMessage("确定注销当前用户？");
		dialog.setNegativeButton("取 消", null);
		dialog.setPositiveButton("注 销", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming clears the global user name and manager id before opening
				// LoginActivity and finishing this screen; cancelling leaves everything as it was.
				AppContext.USER_NAME = "";
				AppContext.MANAGER_ID = -1;
				startActivity(new Intent(MainActivity.this, LoginActivity.class));
				MainActivity.this.finish();
			}
		});
		dialog.create();
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogAndToast.i("KeyEvent.KEYCODE_ENTER=" + keyCode);
		// KEYCODE_8 falls through to the shared return true, so it is consumed with nothing done.
		// Back on ACTION_DOWN opens the exit dialog, and other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_8) {
			// consumed without further handling
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			backDialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * 提示退出程序
	 */
	private void backDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("提示");
		dialog.setMessage("确定退出程序？");
		dialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The exit flag is saved before finish and killProcess end the process; the
				// neutral button only closes the dialog.
				myShared.saveIsExit(true);
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		dialog.setNeutralButton("不", null);
		dialog.show();
	}

	/**
	 * Registered in onResume for UPDATA_UNPRINT_COUNT; onReceive runs on the main thread, so
	 * updataCount can touch the views directly.
	 */
	private class UnPrintReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updataCount();
			LogAndToast.i(" net state......");
		}
	}

	private void getOffLineList() {
		MultipartFormDataBody mFormDataBody = new MultipartFormDataBody();
		mFormDataBody.addStringPart("type", "1");
		// Posts type 1 to getReatausesList. The response handler logs the JSON and passes it to
		// parseOff, then defers to the base handling.
		new AsyncHttp(Constants.getReatausesList, mFormDataBody) {

			@Override
			public boolean handleMessage(Message msg) {
				Log.i("1234", "OffLine: " + msg.getData().getString("json"));
				parseOff(msg.getData().getString("json"));
				return super.handleMessage(msg);
			}

		};
	}

	/**
	 * Does nothing unless code is 1. Malformed JSON or a missing field stops the loop at that
	 * entry, and codes found before it have already been sent.
	 */
	private void parseOff(String json) {
		DatabaseHelper helper = new DatabaseHelper(this);
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.getInt("code") == 1) {
				JSONArray array = jsonObject.getJSONArray("result");
				OrderingInfo info = null;
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					String orderCode = obj.getString("orderCode");
					// An order code with no local row is posted to handler, which fetches that
					// order; codes already stored are skipped.
					info = helper.getOrderByCode(orderCode);
					if (info == null) {

						Message message = new Message();
						message.obj = orderCode;
						handler.sendMessage(message);
					}
					// The 500 ms pause comes after every entry, found or not, so four results take
					// about two seconds.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created with no Looper argument during activity construction, so it is bound to the main
	 * thread and runs getOrdering for one code per message, in the order parseOff sent them.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String orderCode = (String) msg.obj;
			new GetData(MainActivity.this).getOrdering(orderCode, 0, 8);
		}
	};
}
