/*
 * Shows the shop's desks in a grid and sends a tap to the next step: opening a new order, resuming
 * an existing one, moving an order or some of its dishes to another desk, or picking several
 * occupied desks to merge into one order for checkout. A ViewFlipper swaps the grid for a delivery
 * form, whose fields open an OrderAdd with deskId -110. Desk rows come from
 * DatabaseHelper.getOrderDesk. Each server refresh through GetData is followed by a delayed
 * runnable that rereads that list and rebuilds mStates, which must stay the same length as
 * deskList. A timer and a broadcast receiver, both active only between onResume and onPause,
 * redraw or reload the grid.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.ContactUtil;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.Utils.Timer;
import com.evsaria.OrderingConsole.Utils.UIUtils;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerUI.MyActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择桌号的Fragment
 */

public class OrderDesks extends Fragment {
	/**
	 * Rows drawn by the grid, reread from the database on every reload; the code treats null as no
	 * desks loaded, and getCount then reports an empty grid.
	 */
	private List<DesksInfo> deskList = new ArrayList<DesksInfo>();
	/**
	 * Only desks that carry a non-empty order code are added, a second tap removes a desk, and the
	 * shared reload runnable clears the list.
	 */
	private List<DesksInfo> chooseDeskList = new ArrayList<DesksInfo>(); // 需要并桌合并结帐的列表
	private TextView mStat, title;
	private int pageTag = 1;
	private GridView mDeskGrid;// 桌子Grid
	private DeskAdapter deskAdapter;
	private ViewFlipper viewFlipper;
	private View view;
	private EditText phone, cName, address, remark;// 外卖输入
	private TextView txtTime;
	
	private Button next;
	private Context context;
	/**
	 * Both flags come from the fragment arguments: isZhuan moves a whole order away from zDeskId,
	 * and isDishZhuan moves only the dishes in dishList.
	 */
	private boolean isZhuan, isDishZhuan; // 台转标记
	private int zDeskId; // 台转输入的台号
	/**
	 * Code of the order being moved; its price and discount totals are reduced when dishes leave
	 * it.
	 */
	private String zOrderCode;
	/**
	 * One OrderAdd is created per view and reused by both the delivery button and the dish-picking
	 * button, each of which sets its arguments before showing it.
	 */
	private OrderAdd order;
	private DatabaseHelper helper;// 数据库操作类
	/**
	 * True while the flipper shows the delivery form; only the next button toggles it.
	 */
	private boolean isOut;
	/**
	 * Entry i belongs to deskList entry i, and getView reads it for every position drawn.
	 */
	private ArrayList<Boolean> mStates = new ArrayList<Boolean>();// 多选桌号保存是否选中
	/**
	 * Dishes to move: filled from the "dishList" argument for a dish transfer, or from the source
	 * order when a whole-order transfer lands on an occupied desk.
	 */
	private List<OrderDish> dishList=new ArrayList<OrderDish>();

	/**
	 * Reads the transfer arguments before initView, because initView hides the next button when
	 * isZhuan is set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		helper = new DatabaseHelper(context);
		view = inflater.inflate(R.layout.fg_order_add, container, false);

		Bundle bundle = this.getArguments();
		if (bundle != null) {
			isZhuan = bundle.getBoolean("zhuan");
			zDeskId = bundle.getInt("deskId");
			zOrderCode = bundle.getString("orderCode");
			isDishZhuan = bundle.getBoolean("dish_zhuan");
			if (isDishZhuan) {
				// The dish list arrives wrapped as the first element of a parcelable array list,
				// so element 0 is unpacked as the list itself.
				ArrayList list = bundle.getParcelableArrayList("dishList");
				dishList = (List<OrderDish>) list.get(0);
			for (int i = 0; i < dishList.size(); i++) {
				LogAndToast.i(dishList.get(i).getDishId()+" ---");
			}
			}
		}
		order = new OrderAdd();
		initView();
		chooseDeskList = new ArrayList<DesksInfo>();
		return view;
	}

	private GridView dishGrid;
	/**
	 * Merge-checkout mode: while true, a desk tap toggles its selection instead of opening
	 * anything.
	 */
	private boolean isMerger = false;

	/**
	 * Binds views and click listeners, prefills the delivery fields from the last values kept in
	 * AppContext, and loads the desks. chenk holds the flags from MyShared.getMs(): index 2,
	 * together with the system version, decides whether the next button shows, and index 4 equal
	 * to 1 skips the server download when no desks are stored.
	 */
	private void initView() {
		mStat = (TextView) view.findViewById(R.id.order_add_stat);
		title = (TextView) view.findViewById(R.id.order_add_tit);
		Button btnWM = (Button) view.findViewById(R.id.btn_waimai);
		Button btnUpDesk = (Button) view.findViewById(R.id.order_add_updata_desk);
		Button btnXuancai = (Button) view.findViewById(R.id.btn_xuancai);
		Button mergerBtn = (Button) view.findViewById(R.id.order_chenk_out);

		phone = (EditText) view.findViewById(R.id.out_phone);
		cName = (EditText) view.findViewById(R.id.out_name);
		address = (EditText) view.findViewById(R.id.out_add);
		txtTime=(TextView)view.findViewById(R.id.out_time);
		txtTime.setText(UIUtils.gettime(System.currentTimeMillis()));
		txtTime.setOnClickListener(click);
		remark = (EditText) view.findViewById(R.id.out_remark);

		phone.setText(AppContext.LAST_NUMBER);
		cName.setText(AppContext.LAST_NAME);
		address.setText(AppContext.LAST_ADD);
		// Attached after the prefill, so filling in the stored number does not trigger the contact
		// lookup that would overwrite cName.
		phone.addTextChangedListener(watcher);
		title.setText("选择桌号");
		next = (Button) view.findViewById(R.id.order_add_next);
		next.setOnClickListener(click);
		if (isZhuan) {
			title.setText("选择桌号（转台）");
			next.setVisibility(View.GONE);
		}
		btnWM.setOnClickListener(click);
		btnUpDesk.setOnClickListener(click);
		btnXuancai.setOnClickListener(click);
		mergerBtn.setOnClickListener(click);

		MyShared shared = new MyShared(context);
		final int[] chenk = shared.getMs();
		// 判断是否开启外卖
		if (chenk[2] == 0 || AppContext.systemVersion == 1) {
			next.setVisibility(View.GONE);
		}

		viewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);

		deskList = new ArrayList<DesksInfo>();
		deskList = helper.getOrderDesk(0, 0);
		mStates.clear();

		mDeskGrid = (GridView) view.findViewById(R.id.fg_order_add_desk);
		deskAdapter = new DeskAdapter();
		mDeskGrid.setAdapter(deskAdapter);
		mDeskGrid.setOnItemClickListener(itemClick);
		// With tack_mode 1 the flipper starts on its second child instead of the grid.
		if (AppContext.tack_mode == 1) {
			viewFlipper.showNext();
		}

		// With no desk rows, downloads every kind of reference data behind a progress dialog. The
		// runnable then runs after a fixed 8000 ms and reads whatever those downloads have stored
		// by then.
		if (deskList == null && chenk[4] != 1) {
			ImageView view = (ImageView) this.view.findViewById(R.id.imageView_null);
			OtherUtil.creatPD(context);
			GetData getData = new GetData(context);
			getData.getDesks();
			getData.getDishs();
			getData.getDisCount();
			getData.getDishType();
			getData.getManager();
			getData.getShopInfo();
			getData.getKit();
			getData.getTimeCanon();
			handler.postDelayed(runnable, 8000);
		} else {
			// Every desk starts unselected, which keeps mStates aligned with deskList.
			if (deskList != null) {
				for (int i = 0; i < deskList.size(); i++) {
					mStates.add(false);
				}
			}
		}
	}

	/**
	 * Builds one merged order from the given order codes and returns its new code. For each code
	 * whose order exists, it adds the code and desk id to comma-separated lists, settles
	 * time-billed dishes to the elapsed time, and sums the prices. It also tags each dish with the
	 * new code in data5 and writes it back under its own order. The merged order is saved with
	 * desk id -113, the source codes in num and the desk ids in deskIds.
	 */
	public String createNewOrder(List<String> orderList) {
		MyShared myShared = new MyShared(context);
		// The new code is the getDH prefix followed by tentoThirtysix applied to the string of
		// shopId joined with the current millis.
		String orderCode = myShared.getDH()
				+ StringUtils
						.tentoThirtysix(AppContext.shopId
								+ System.currentTimeMillis() + "");// 生成流水号
		double totalPrice=0,totalDiscountPrice=0;
		String totalOrderCode="";
		String deskIds = "";
		for (int i = 0; i < orderList.size(); i++) {
			List<OrderDish> orderDishs = helper.getOrderDish(orderList.get(i));
			OrderingInfo orderingInfo = helper.getOrderByCode(orderList.get(i));
			// Codes with no stored order are skipped, so the comma lists and totals hold only
			// orders that were found.
			if (orderingInfo == null) {
				continue;
			}
			// The first order found starts each list without a leading comma; codes A and B on
			// desks 3 and 5 give "A,B" and "3,5".
			if (totalOrderCode.length()==0) {
				totalOrderCode=orderList.get(i);
				deskIds = orderingInfo.getDeskId() + "";
			}else {
				totalOrderCode=totalOrderCode+","+orderList.get(i);
				deskIds = deskIds + "," + orderingInfo.getDeskId();
			}
			// Used time is the time since timeMillis (0 when unset) plus the earlier time stored
			// as text in data6, where an empty value counts as 0. An order opened 30 min ago with
			// data6 "600000" gives 1,800,000 + 600,000 = 2,400,000 ms.
			long timeMillis = orderingInfo.getTimeMillis();
			long time1 = 0;
			if (timeMillis != 0) {
				time1 = System.currentTimeMillis() - timeMillis;
			}
			String oldTime = orderingInfo.getData6();
			if (StringUtils.isEmpty(oldTime)) {
				oldTime = "0";
			}
			long time2 = Long.parseLong(oldTime);
			long totalUsedTime = time1 + time2;

			if (orderDishs != null) {
				for (int j = 0; j < orderDishs.size(); j++) {
					long serveCount = TimeUtil.customRoundTime(totalUsedTime,context);
					int dishId = orderDishs.get(j).getDishId();
					DishInfo dishInfo = helper.getDishById(dishId);
					// For a dish whose unit is TIME_UNIT_CODE, the quantity becomes the rounded
					// time from customRoundTime, with upload state 9, and is saved through
					// updateJiacai before pricing, so the totals use the settled quantity.
					if (dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE) {
						orderDishs.get(j).setNums(serveCount + "");
						orderDishs.get(j).setFoodUnits(
								serveCount + dishInfo.getUnitCodename());
						orderDishs.get(j).setUploadState(9);
						helper.updateJiacai(orderDishs.get(j));
					}
					OrderDish orderDish = orderDishs.get(j);
					// Quantities may use a comma as the decimal separator; replacing it makes
					// "1,5" parse as 1.5.
					Double count=Double.parseDouble(orderDish.getNums().replace(",", "."));
					
					totalPrice+=orderDishs.get(j).getTimePrice()*count;
					// Every line adds price × quantity to totalPrice; only lines with bit 0 of
					// isDiscount set also add to totalDiscountPrice. A price of 20 × 1.5 adds 30
					// to both when the bit is set.
					if ((orderDishs.get(j).getIsDiscount() & 1) == 1) {
						totalDiscountPrice+=orderDishs.get(j).getTimePrice()*count;
					}
					// data5 links the dish to the merged order, while upOrderDish stores it under
					// its original order code.
					orderDish.setData5(orderCode);
					LogAndToast.i("od1:"+orderDish.getOrderCode());
					helper.upOrderDish(orderDish,orderList.get(i));
				}
			}
		}
		
		final String data = OtherUtil.getYMD();
		OrderingInfo info = new OrderingInfo();
		info.setOrderCode(orderCode);
		info.setData(data);
		info.setNum(totalOrderCode);
		info.setDeskId(-113);
		info.setDeskIds(deskIds);
		info.setPrice(totalPrice);
		info.setDiscountPrice(totalDiscountPrice);
		info.setManagerId(AppContext.MANAGER_ID);
		info.setType(2);
		info.setDate(OtherUtil.getYMDHM());
		info.setTimeMillis(System.currentTimeMillis());
		info.setUploadState(0);
		info.setData1(AppContext.REAL_NAME);
		info.setData8(16);
		helper.saveOrders(info);
		
		// Called only after the merged order is saved, so that order is already in the database.
		OtherUtil.sendToUp(context);
		
		return orderCode;
	}

	GridView.OnItemClickListener itemClick = new GridView.OnItemClickListener() {
		// Desk from the last tap made outside merge mode; printZT reads its name as the new desk,
		// so it must be set before printZT runs.
		DesksInfo	info;
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {

			if (isMerger) {
				// A local variable that shadows the field, so taps in merge mode leave the field
				// untouched.
				DesksInfo info = deskList.get(position);
				if (!OtherUtil.isNullOrEmpty(info.getOrderCode())) {
					if (chooseDeskList.contains(info)) {
						chooseDeskList.remove(info);
						deskAdapter.setNoSelected(position);
					} else {
						chooseDeskList.add(info);
						deskAdapter.setSelected(position);
					}
				}
			} else {
				info = deskList.get(position);
				// A dish transfer always goes through the confirmation dialog, whatever the target
				// desk's state.
				if (isDishZhuan) {
					ZtDialog(info);					
				}else {
				final int did = info.getDeskId();
				if (isZhuan) {

					// 判断不是空桌
					if (info.getOrderCode() != null) {
						dishList = helper.getOrderDish(zOrderCode);
						ZtDialog(info);
					} else {
						// Records the new desk for the order, points the order at it with data8 1,
						// and leaves this screen. It then sends the old and new desk ids through
						// sendZT and queues a print slip.
						helper.saveOrderDesk(zDeskId, zOrderCode, did);
						OrderingInfo order = helper.getOrderByCode(zOrderCode);
						order.setDeskId(did);
						order.setManagerId(AppContext.MANAGER_ID);
						order.setData8(1);
						helper.updataOrder(order);
						MyActivity.fragmentManager.popBackStack();
						GetData getData = new GetData(context);
						getData.sendZT(zOrderCode, zDeskId + "", did + "");
						printZT();
					}

				} else {

					// orderType 1 offers the two-choice dialog; 2 opens the existing order in
					// Order; any other value starts a new OrderAdd for the desk.
					if (info.getOrderType() == 1) {
						orderDialog(info.getOrderCode(), did,
								info.getName());
					} else {
						FragmentTransaction ft = MyActivity.fragmentManager
								.beginTransaction();
						Fragment order;
						if (info.getOrderType() == 2) {
							order = new Order();
							Bundle bundle = new Bundle();
							bundle.putString("orderCode", info.getOrderCode());
							order.setArguments(bundle);
						} else {
							order = new OrderAdd();
							Bundle bundle = new Bundle();
							bundle.putInt("deskId", did);
							bundle.putString("deskName", info.getName());
							order.setArguments(bundle);
						}

						ft.replace(MyActivity.body, order);
						ft.addToBackStack("OrderDesks");
						ft.commit();
					}
				}
			}
		}
		}

		// Queues a transfer slip. It looks up the old desk's name by zDeskId in deskList, leaving
		// it null if no desk matches, and takes the new name from the field info. It then saves a
		// PrintInfo with print IP "-102" and calls sendToPrint with an intent carrying type 1.
		private void printZT() {
			String zDeskName = null;
			for (int i = 0; i < deskList.size(); i++) {
				if (deskList.get(i).getDeskId()==zDeskId) {
					zDeskName = deskList.get(i).getName();
					break;
				}
			}
			PrintInfo info = new PrintInfo();
			info.setBody("新桌号：" + this.info.getName());

			info.setTitle("转 台");
			info.setOrderCode(zOrderCode);
			info.setDesk(zDeskName);
			info.setOper(AppContext.REAL_NAME);
			info.setPrintIp("-102");
			info.setTime(System.currentTimeMillis() + "");
			info.setAddress("");
			helper.savePrint(info);

			Intent intent = new Intent();
			intent.putExtra("type", 1);
			OtherUtil.sendToPrint(context, intent);
		}
	};

	/**
	 * A transaction is begun on every click, but only the branches that navigate commit it.
	 */
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FragmentTransaction ft = MyActivity.fragmentManager
					.beginTransaction();
			switch (v.getId()) {
			// isOut tracks which child is shown, so the title and button label always match the
			// visible page.
			case R.id.order_add_next:
				viewFlipper.showNext();
				if (!isOut) {
					title.setText("输入外送地址");
					next.setText("现场点菜");
					isOut = true;
				} else {
					title.setText("选择桌号");
					next.setText("外 卖");
					isOut = false;
				}
				break;

			// The first press enters merge mode. A second press with nothing picked leaves it;
			// otherwise it builds the merged order from the picked desks' codes and opens CheckOut
			// on the returned code.
			case R.id.order_chenk_out:
				if (isMerger) {
					if (chooseDeskList.size() == 0) {
						((Button) v).setText("合 并\n结 账");
						isMerger = false;
						LogAndToast.tt(context, "请选择用餐中桌子进行合并结账");
					} else {
						List<String> ocList = new ArrayList<String>();
						for (int i = 0; i < chooseDeskList.size(); i++) {
							LogAndToast.i(chooseDeskList.get(i)
									.getOrderCode());
							ocList.add(chooseDeskList.get(i).getOrderCode());
						}
						String oc = createNewOrder(ocList);
						Fragment checkOut = new CheckOut();
						Bundle bundle = new Bundle();
						bundle.putString("orderCode", oc);
						checkOut.setArguments(bundle);
						ft.replace(MyActivity.body, checkOut);
						ft.addToBackStack(null);
						ft.commit();
						isMerger = false;
					}
				} else {
					isMerger = true;
					((Button) v).setText("确 定");
					LogAndToast.tt(context, "请选择用餐中桌子进行合并结账");
				}
				break;
			// Requests fresh desks from the server, then rereads them from the database 5000 ms
			// later.
			case R.id.order_add_updata_desk:
				OtherUtil.creatPD(context);
				GetData getData = new GetData(context);
				getData.getDesks();
				handler.postDelayed(runnable, 5000);
				break;
			case R.id.out_time:
				setTime();
				break;
			case R.id.btn_waimai:
				String name = cName.getText().toString();
				String add = address.getText().toString();
				String remarl = remark.getText().toString();
				String p = phone.getText().toString();
				String t=txtTime.getText().toString();
				// Name, phone and address are required; remark and time may be blank.
				if (name.equals("") || p.equals("") || add.equals("")) {
					LogAndToast.tt(context, "请输入完整信息");
				} else {
					// A number not found among the contacts is saved as a contact under the
					// entered name before moving on.
					if (!ContactUtil.isContainPhone(context, p)) {
						ContactUtil.saveContact(context, name, p, "");
					}
					Bundle bundle = new Bundle();
					bundle.putInt("deskId", -110);
					bundle.putString("deskName", name);
					bundle.putString("clientAdd", add);
					bundle.putString("clientRemark", remarl);
					bundle.putString("clientPhone", p);
					bundle.putString("clientTime", t);
					order.setArguments(bundle);
					ft.replace(MyActivity.body, order);
					ft.addToBackStack("OrderDesks");
					ft.commit();
				}
				break;
			case R.id.btn_xuancai:
				Bundle bundle = new Bundle();
				bundle.putInt("deskId", -110);
				order.setArguments(bundle);
				// Uses add rather than replace, so this desk list stays in the container
				// underneath OrderAdd.
				ft.add(MyActivity.body, order);
				ft.addToBackStack("OrderDesks");
				ft.commit();
				break;
			default:
				break;
			}
		}
	};

	Handler handler = new Handler();

	/**
	 * Shared last step of every refresh: it dismisses the progress dialog and rereads the desks.
	 * It is posted after 8000 ms by initView, after 5000 ms by the refresh button and after 2000
	 * ms by the receiver. If the read gives null, deskList becomes null and the adapter is not
	 * notified. Otherwise the selection flags and merge picks are rebuilt to fit the new list
	 * size.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			OtherUtil.stopPD();
			deskList = new ArrayList<DesksInfo>();
			deskList = helper.getOrderDesk(0, 0);

			if (deskList != null) {
				mStates.clear();
				chooseDeskList.clear();
				for (int i = 0; i < deskList.size(); i++) {
					mStates.add(false);
				}
				deskAdapter.notifyDataSetChanged();
			}

		}
	};

	// 判断是不是联系人电话号码
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			// Unless AppContext.isFromPhone is set, each edit looks up the number among the
			// contacts and fills in or clears the name. An empty field is looked up as "0".
			if (!AppContext.isFromPhone) {
				if (s.toString().equals("")) {
					s = "0";
				}
				String name = ContactUtil.getName(getActivity(), s + "");
				// 如果是联系人
				if (name != null) {
					cName.setText(name);
				} else {
					cName.setText("");
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void afterTextChanged(Editable arg0) {
		}
	};

	Dialog dialogTime;

	/**
	 * Splits txtTime on one space into a date part split on "-" and a time part split on ":", and
	 * opens a date picker at that date. On confirm, it writes back the picked date, zero-padded,
	 * followed by the original time part unchanged. Month 3 and day 5 become "03" and "05".
	 */
	private void setTime() {
		dialogTime = new Dialog(getActivity());
		dialogTime.setTitle("选择外卖时间");
		dialogTime.setContentView(R.layout.res_time);
		Button btn = (Button) dialogTime.findViewById(R.id.queding_time);
		final DatePicker datepicker = (DatePicker) dialogTime
				.findViewById(R.id.datepicker);
		// The minimum sits 10 s before now so that today stays selectable.
		datepicker.setMinDate(System.currentTimeMillis()-10000);
		String alltimes=txtTime.getText().toString();
		final String[] alltime=alltimes.split(" ");
		String[] dates=alltime[0].split("-");
		int year=Integer.parseInt(dates[0]);
		// DatePicker months count from 0, so 1 is subtracted here and added back on confirm.
		int month=Integer.parseInt(dates[1])-1;
		int day=Integer.parseInt(dates[2]);
		String[] times=alltime[1].split(":");
		int hour=Integer.parseInt(times[0]);
		int minute=Integer.parseInt(times[1]);
		datepicker.init(year, month, day, null);
		

		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogTime.cancel();
				StringBuilder tsBuilder=new StringBuilder();
				int month=datepicker.getMonth()+1;
				tsBuilder.append(datepicker.getYear()+ "-");
				if (month<10) {
					tsBuilder.append("0");
				}
				// 补全月、日并保留原来的时分，保持 "年-月-日 时:分" 格式
				tsBuilder.append(month).append("-");
				int day=datepicker.getDayOfMonth();
				if (day<10) {
					tsBuilder.append("0");
				}
				tsBuilder.append(day).append(" ").append(alltime[1]);
				txtTime.setText(tsBuilder.toString());
				dialogTime = null;
			}
		});
		dialogTime.show();
	}

	/**
	 * Constructed with 60000 and a runnable that redraws the grid, which refreshes the used-time
	 * labels; it runs only between onResume and onPause.
	 */
	Timer tmrBlink = new Timer(60000, new Runnable() {
		@Override
		public void run() {
			deskAdapter.notifyDataSetChanged();
		}
	});

	private OrderDesks.JPushReceiver jPushReceiver;

	@Override
	public void onResume() {
		super.onResume();
		tmrBlink.start();
		// A new receiver is registered on each resume, and onPause unregisters that same instance,
		// so the two calls must stay paired.
		jPushReceiver = new OrderDesks.JPushReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.UPDATA_DESK_STATE);
		context.registerReceiver(jPushReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		tmrBlink.stop();
		context.unregisterReceiver(jPushReceiver);
	}

	/**
	 * Draws each desk by position from deskList and mStates; the click listener reads deskList
	 * directly rather than going through getItem.
	 */
	private class DeskAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return deskList != null ? deskList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater
						.inflate(R.layout.fg_order_add_desk_item, null);
				vh.textView = (TextView) convertView
						.findViewById(R.id.desk_name);
				vh.tag = (TextView) convertView.findViewById(R.id.desk_tag);
				vh.usedTime = (TextView) convertView
						.findViewById(R.id.desk_used_time);
				vh.imgSelected = (ImageView) convertView
						.findViewById(R.id.taking_selected);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			int state = deskList.get(position).getState();
			int type = deskList.get(position).getOrderType();
			vh.textView.setText(deskList.get(position).getName());
			// orderType 1 uses background d and shows useTime in the tag. Type 2 uses background c
			// and shows the used time only when systemVersion is 1 and the order exists. Any other
			// type uses background k with both labels hidden.
			if (type == 1) {
				convertView.setBackgroundResource(R.drawable.desk_back_d);
				vh.tag.setText(deskList.get(position).getUseTime());
				vh.tag.setVisibility(View.VISIBLE);
				vh.usedTime.setVisibility(View.INVISIBLE);
			} else if (type == 2) {
				vh.tag.setVisibility(View.INVISIBLE);
				vh.usedTime.setVisibility(View.INVISIBLE);

				if (helper
						.getOrderByCode(deskList.get(position).getOrderCode()) != null) {

					if (AppContext.systemVersion == 1) {
						vh.tag.setVisibility(View.VISIBLE);
						vh.usedTime.setVisibility(View.VISIBLE);

						OrderingInfo orderingInfo = helper.getOrderByCode(
								deskList.get(position).getOrderCode());
						long timeMillis = orderingInfo.getTimeMillis();
						long time1 = 0;
						if (timeMillis != 0) {
							time1 = System.currentTimeMillis() - timeMillis;
						}
						String oldTime = orderingInfo.getData6();
						if (StringUtils.isEmpty(oldTime)) {
							oldTime = "0";
						}
						long time2 = Long.parseLong(oldTime);
						// Same sum as in createNewOrder: 30 min since timeMillis plus data6
						// "600000" passes 2,400,000 ms to time2format.
						long totalUsedTime = time1 + time2;

						String fromCurrentTime = TimeUtil
								.time2format(totalUsedTime);
						vh.tag.setText("已使用:");
						vh.usedTime.setText(fromCurrentTime);
					}
				}

				convertView.setBackgroundResource(R.drawable.desk_back_c);
			} else {
				convertView.setBackgroundResource(R.drawable.desk_back_k);
				vh.tag.setVisibility(View.INVISIBLE);
				vh.usedTime.setVisibility(View.INVISIBLE);
			}

			// Requires mStates to have an entry for every position below getCount.
			if (mStates.get(position)) {
				vh.imgSelected.setVisibility(View.VISIBLE);
			} else {
				vh.imgSelected.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder {
			TextView textView, tag, usedTime;
			ImageView imgSelected;
		}

		/**
		 * Both setters change the flag at s and redraw; s must be a valid index into mStates.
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
	 * Used for desks with orderType 1. "用户到店" sets the order's state to 3 and data8 to 1 and
	 * passes its deskIds along. "直接点餐" opens OrderAdd for the desk without touching the order.
	 * Both buttons share one transaction, and only the chosen button commits it.
	 */
	private void orderDialog(final String code, final int did,
			final String deskName) {
		final FragmentTransaction ft = MyActivity.fragmentManager
				.beginTransaction();
		Dialog dialog = new AlertDialog.Builder(context).setTitle("选择操作")
				.setMessage("请选择需要的操作：")
				.setNegativeButton("用户到店", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						OrderingInfo oi = helper.getOrderByCode(code);
						oi.setState(3);
						oi.setManagerId(AppContext.MANAGER_ID);
						oi.setData8(1);// 已更改状态
						helper.updataOrder(oi);
						Fragment order = new OrderAdd();
						Bundle bundle = new Bundle();
						bundle.putInt("deskId", did);
						bundle.putString("deskIds", oi.getDeskIds());
						bundle.putString("deskName", deskName);
						order.setArguments(bundle);
						ft.replace(MyActivity.body, order);
						ft.addToBackStack("OrderDesks");
						ft.commit();
					}
				}).setPositiveButton("直接点餐", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Fragment order = new OrderAdd();
						Bundle bundle = new Bundle();
						bundle.putInt("deskId", did);
						bundle.putString("deskName", deskName);
						order.setArguments(bundle);
						ft.replace(MyActivity.body, order);
						ft.addToBackStack("OrderDesks");
						ft.commit();
					}
				}).create();
		dialog.show();
	}

	/**
	 * Lists each dish in dishList with its unit text and asks for confirmation before moving them
	 * to desksInfo; cancel just leaves this screen. A target whose orderType is not 2 gets a new
	 * order built from the dishes, while a type-2 target has them added to its existing order. In
	 * both cases each dish is saved as a copy under the target with data4 holding the source code,
	 * the source row is reduced by the moved quantity, and the moved value moves between the two
	 * orders' totals.
	 */
	private void ZtDialog(final DesksInfo desksInfo) {
		
		StringBuffer stringBuffer=new StringBuffer();
		for (int i = 0; i < dishList.size(); i++) {
			DishInfo dishInfo=helper.getDishById(dishList.get(i).getDishId());
			
			stringBuffer.append(dishInfo.getName()+" "+dishList.get(i).getFoodUnits()+"\n");
		}
		Dialog dialog = new AlertDialog.Builder(context).setTitle("转 台")
				.setMessage("确定将以下菜品转入:"+ desksInfo.getName()+"？\n\n"+stringBuffer)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyActivity.fragmentManager.popBackStack();
					}
				}).setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyShared myShared=new MyShared(context);
						int state=desksInfo.getState();
						int type=desksInfo.getOrderType();
						double price=0.0,disPrice=0.0;
						if (type!=2) {
							String orderCode=myShared.getDH()+StringUtils.tentoThirtysix(AppContext.shopId+System.currentTimeMillis());
							for (int i = 0; i < dishList.size(); i++) {

								OrderDish dish=dishList.get(i);
								// Reads the stored source row before the in-memory dish is
								// changed, so yNum is the quantity before the move.
								OrderDish yDish=helper.getOrderDishById(dish.getId());
								
								String yCode=dish.getOrderCode();
								DishInfo dishInfo=helper.getDishById(dish.getDishId());
								dish.setFoodUnits(dish.getNums()+dishInfo.getUnitCodename());
								
								dish.setOrderCode(orderCode);
								dish.setUploadState(0);
								dish.setData3(AppContext.MANAGER_ID+"");
								dish.setData4(yCode);
								helper.saveOrderDish(dish);
								
								String num=dish.getNums();
								double x=Double.parseDouble(num.replace(",", "."));
								String yNum=yDish.getNums();
								LogAndToast.i("y:"+yNum+" x:"+x);
								// Whole-number quantities are reduced by the moved amount, and
								// dish.getNums() still holds that amount here because setNums
								// comes later. 5 - 2 leaves 3, and a result of 0 sets dish state
								// -2. A stored quantity containing a comma sets -2 without
								// subtracting.
								String[] s=yNum.split(",");
								if (s.length==1) {
									int remain=Integer.parseInt(yNum)-Integer.parseInt(dish.getNums());
									dish.setNums(remain+"");
									dish.setFoodUnits(remain+dishInfo.getUnitCodename());
									if (remain==0) {
										dish.setDishStat(-2);
									}
									
								}else {
									dish.setDishStat(-2);
								}
								// The same object is then pointed back at the source code and
								// written through upOrderDish, so it ends up describing the
								// reduced source row.
								dish.setOrderCode(yCode);
								dish.setUploadState(0);
								dish.setData3(AppContext.MANAGER_ID+"");
								helper.upOrderDish(dish,yCode);
								// x was parsed before setNums changed the quantity, so the totals
								// use the moved amount; a price of 12 × 2 adds 24.
								double xj=Arith.cheng(dish.getTimePrice(), x);
								if ((dish.getIsDiscount()&1)==1) {
									disPrice=Arith.jia(disPrice, xj);
								}
								price=Arith.jia(price, xj);
							}
							
							final String data = OtherUtil.getYMD();
							OrderingInfo orderingInfo = new OrderingInfo();
							orderingInfo.setOrderCode(orderCode);
							orderingInfo.setData(data);
							orderingInfo.setDeskId(desksInfo.getDeskId());
							orderingInfo.setManagerId(AppContext.MANAGER_ID);
							orderingInfo.setType(2);
							orderingInfo.setDate(OtherUtil.getYMDHM());
							orderingInfo.setTimeMillis(System.currentTimeMillis());
							orderingInfo.setUploadState(0);
							orderingInfo.setData1(AppContext.REAL_NAME);
							orderingInfo.setData8(15);
							orderingInfo.setPrice(price);
							orderingInfo.setDiscountPrice(disPrice);
						
							helper.saveOrders(orderingInfo);
							helper.saveOrderDesk(desksInfo.getDeskId(), orderCode, null);
							
							// The source order's totals drop by exactly what the new order
							// received.
							orderingInfo=helper.getOrderByCode(zOrderCode);
							orderingInfo.setPrice(Arith.jian(orderingInfo.getPrice(), price));
							orderingInfo.setDiscountPrice(Arith.jian(orderingInfo.getDiscountPrice(), disPrice));
							orderingInfo.setManagerId(AppContext.MANAGER_ID);
							orderingInfo.setData8(15);
							
							helper.updataOrder(orderingInfo);
							
							OtherUtil.sendToUp(context);
							
							
						}else {
							String code=desksInfo.getOrderCode();
							OrderingInfo info=helper.getOrderByCode(code);
							// When the target desk has no stored order, nothing is saved, but the
							// screen still closes below.
							if (info!=null) {
								for (int i = 0; i < dishList.size(); i++) {
									OrderDish dish=dishList.get(i);
									String yCode = dish.getOrderCode();
									OrderDish yDish=helper.getOrderDishById(dish.getId());
									// The copy is saved with dish state 1, set before it is stored
									// under the target code.
									dish.setDishStat(1);
									dish.setOrderCode(code);
									dish.setUploadState(0);
									dish.setData3(AppContext.MANAGER_ID+"");
									dish.setData4(yCode);
									helper.saveOrderDish(dish);
									String y=dish.getNums();
									Double x=Double.parseDouble(y.replace(",", "."));
									double xj=Arith.cheng(dish.getTimePrice(), x);
									if ((dish.getIsDiscount()&1)==1) {
										disPrice=Arith.jia(disPrice, xj);
									}

									price=Arith.jia(price, xj);

									
									String yNum=yDish.getNums();
									DishInfo dishInfo=helper.getDishById(dish.getDishId());
									
									String[] s=yNum.split(",");
									if (s.length==1) {
										int remain=Integer.parseInt(yNum)-Integer.parseInt(dish.getNums());
										dish.setNums(remain+"");
										dish.setFoodUnits(remain+dishInfo.getUnitCodename());
										if (remain==0) {
											dish.setDishStat(-2);
										}
									}else {
										dish.setDishStat(-2);
									}
									dish.setOrderCode(yCode);
									dish.setUploadState(0);
									dish.setData3(AppContext.MANAGER_ID+"");
									helper.upOrderDish(dish,yCode);
								}

								double pr=info.getPrice();
								double di=info.getDiscountPrice();
								info.setPrice(Arith.jia(pr, price));
								info.setDiscountPrice(Arith.jia(di, disPrice));
								info.setUploadState(0);
								info.setManagerId(AppContext.MANAGER_ID);
								info.setData8(15);
								
								helper.updataOrder(info);

								
								OrderingInfo orderingInfo=helper.getOrderByCode(zOrderCode);
								LogAndToast.i("y:"+orderingInfo.getPrice()+" x:"+price);
								orderingInfo.setPrice(Arith.jian(orderingInfo.getPrice(), price));
								orderingInfo.setDiscountPrice(Arith.jian(orderingInfo.getDiscountPrice(), disPrice));
								orderingInfo.setManagerId(AppContext.MANAGER_ID);
								orderingInfo.setData8(15);
								
								helper.updataOrder(orderingInfo);
								
								OtherUtil.sendToUp(context);

							}
						}
						
						// Every type takes the default branch, so the screen always closes after
						// confirm.
						switch (type) {
						default:
							MyActivity.fragmentManager.popBackStack();
							break;
						}
					}
				}).create();
		dialog.show();
	}
	private void dishZT() {
		
	}

	/**
	 * On each UPDATA_DESK_STATE broadcast, it posts the shared reload to run 2000 ms later; each
	 * broadcast posts its own run.
	 */
	private class JPushReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogAndToast.i("JPushReceiver:更新桌子");

			handler.postDelayed(runnable, 2000);
		}
	}

}
