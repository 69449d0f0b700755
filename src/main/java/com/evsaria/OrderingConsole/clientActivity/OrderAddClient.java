/*
 * Lets staff build a list of dishes for an order and then save it. onCreate reads flags and the
 * order code from the Intent, fills the left list with dish types and the menu with the first
 * type's dishes, and asks LanHelper for the order's OrderingInfo. Taps on dishes add OrderDish
 * lines to orderdishList, newest first, while each menu DishInfo's tempReckon is kept at its
 * stored amount minus what this session has taken. MenuSetActivity and SetMealActivity send back
 * counts, tastes and set-meal choices through onActivityResult. calculations refreshes the count
 * and total after each change, and saveOrder completes the OrderingInfo and passes it with the
 * lines to LanHelper.saveOrderDish.
 */
package com.evsaria.OrderingConsole.clientActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.activity.MenuSetActivity;
import com.evsaria.OrderingConsole.activity.SetMealActivity;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.LanHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.MVCCallBack;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroup;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishCoosed;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishs;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;
import com.evsaria.OrderingConsole.myView.T9KeyBoard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.order_add_activity)
public class OrderAddClient extends BaseActivity implements
		AdapterView.OnItemLongClickListener {

	private Context context;
	private MyShared myShared;
	@ViewInject(R.id.snack_type)
	private ListView typeLv;
	@ViewInject(R.id.snack_menu)
	private ListView menuLv;
	@ViewInject(R.id.snack_type_name)
	private TextView typeName;
	@ViewInject(R.id.t9_key)
	private T9KeyBoard t9KeyBoard;

	@ViewInject(R.id.iv_line)
	private ImageView line;
	@ViewInject(R.id.snack_tishi)
	private ImageView tishi;

	private List<DishTypeInfo> typeList = new ArrayList<DishTypeInfo>();
	private ArrayList<Integer> typeIndexList = new ArrayList<Integer>();
	private TypeAdapter typeAdapter;
	private int typeSelected = 0;

	private MenuAdapter menuAdapter;
	private List<DishInfo> dishList = new ArrayList<DishInfo>();

	@ViewInject(R.id.snack_select_count)
	private TextView menuCount;
	@ViewInject(R.id.snack_select_price)
	private TextView menuPrice;

	@ViewInject(R.id.snack_selected)
	private ListView listSelected;

	private SelectedAdapter selectedAdapter;

	private List<DishInfo> chooseList = new ArrayList<DishInfo>();

	/**
	 * Order lines taken on this screen. New lines are inserted at index 0, so position 0 is always
	 * the latest addition.
	 */
	private List<OrderDish> orderdishList = new ArrayList<OrderDish>();
	/**
	 * Totals rebuilt from scratch by calculations on each change; only price is shown.
	 */
	private double price = 0.00, disPrice = 0.00;
	private DatabaseHelper helper;
	private String orderCode;
	private LanHelper lanHelper;
	private int managerId;
	/**
	 * Index into dishList of the dish being added, read back by takeDish and by the 909 result.
	 */
	private int dishSelected;
	private int typeID;
	/**
	 * Index into orderdishList of the line that the 908 result rewrites.
	 */
	private int dishSelectedId;
	private OrderingInfo orderingInfo;
	/**
	 * Read from the Intent; it picks the title and, in saveOrder, marks lines as added dishes and
	 * keeps the order's original time.
	 */
	private boolean isAddDish;
	private boolean isAdvance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		context = this;
		lanHelper = new LanHelper(this);
		helper = new DatabaseHelper(context);
		myShared=new MyShared(context);
		Intent intent = getIntent();
		if (intent != null) {
			isAddDish = intent.getBooleanExtra("isAddDish", false);
			isAdvance = intent.getBooleanExtra("isAdvance", false);
			isKFC = intent.getBooleanExtra("isKFC", false);
			orderCode = intent.getStringExtra("orderCode");

		}
		// Uses the staff member recorded on the order when there is one; otherwise falls back to
		// the global manager id.
		if (helper.getOrderStaff(orderCode) != null) {
			managerId = helper.getOrderStaff(orderCode).getMemberId();
		} else {
			managerId = AppContext.MANAGER_ID;
		}
		getType();
		selectedAdapter = new SelectedAdapter();
		listSelected.setAdapter(selectedAdapter);
		listSelected.setOnItemClickListener(selectItemClick);
		String tit = isAddDish ? "加菜" : "点菜";
		setTit(tit);

		// A host fetches the order at once; otherwise the same fetch runs through refreshData
		// after a 1000 ms delay. Either way the result arrives in callBack and is stored in
		// orderingInfo for saveOrder.
		if (myShared.isHost()) {
			lanHelper.getOrder(callBack, orderCode);
		} else {
			handler.postDelayed(refreshData, 1000);
		}
		t9KeyBoard.setT9KeyBoardListener(t9listener);

	}

	/**
	 * Sets the title bar text and its back button. For KFC mode it also replaces orderCode with a
	 * new code built from the shared prefix plus shopId and the current time passed through
	 * StringUtils.tentoThirtysix.
	 */
	private void setTit(String tit) {
		TextView title = (TextView) findViewById(R.id.tit_txt);
		title.setText(tit);
		// A systemVersion of 3 overrides the text chosen above.
		if (AppContext.systemVersion == 3)
			title.setText("项目");
		findViewById(R.id.tit_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		if (isKFC) {
			long timemillis = System.currentTimeMillis();
			orderCode = myShared.getDH()+StringUtils.tentoThirtysix(AppContext.shopId
					+ timemillis);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		OtherUtil.stopPD();
	}

	/**
	 * qk_dish_btn toggles the T9 keypad, and td_ok confirms the order.
	 */
	@OnClick({ R.id.qk_dish_btn, R.id.td_ok })
	public void jjClick(View v) {
		switch (v.getId()) {
		case R.id.qk_dish_btn:
			if (t9KeyBoard.getVisibility() == View.GONE)
				t9KeyBoard.setVisibility(View.VISIBLE);
			else
				t9KeyBoard.setVisibility(View.GONE);
			break;
		case R.id.td_ok:
			// isClick lets confirm run at most once per instance, as nothing shown resets it.
			if (!isClick) {
				isClick = true;
				// Element 1 of the KFC code settings decides whether a KFC order first asks
				// MenuSetActivity for a number (request 910, which then calls saveOrder with it)
				// or saves directly with no number.
				boolean isKfcCode=myShared.getKfcCode()[1].equals("2");
				if (isKFC&&isKfcCode) {
					Intent intent = new Intent(context,
							MenuSetActivity.class);
					intent.putExtra("isKfc", true);
					startActivityForResult(intent, 910);
				} else {
					OtherUtil.creatPD(context);
					saveOrder(null);
				}

			}

			break;
		default:
			break;
		}

	}

	/**
	 * Loads all dish types into the left list and shows the first type's dishes, if there is any
	 * type.
	 */
	public void getType() {
		typeAdapter = new TypeAdapter();
		typeList = helper.getDishType();
		typeLv.setAdapter(typeAdapter);

		typeIndexList = new ArrayList<Integer>();


		typeLv.setOnItemClickListener(typeItemClick);
		if (typeList != null && typeList.size() > 0) {
			getMenu(typeList.get(0).getTypeId());
			typeName.setText(typeList.get(0).getTypeName());
		}
	}

	/**
	 * Selecting a type moves the highlight through typeSelected, then rebuilds the menu for that
	 * type.
	 */
	AdapterView.OnItemClickListener typeItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			typeName.setText(typeList.get(position).getTypeName());
			typeSelected = position;
			typeAdapter.notifyDataSetChanged();
			getMenu(typeList.get(position).getTypeId());
		}
	};
	/**
	 * While keys are typed the menu shows dishes matched by number instead of by type; with the
	 * keypad empty it goes back to the type last loaded by getMenu.
	 */
	T9KeyBoard.T9KeyBoardListener t9listener = new T9KeyBoard.T9KeyBoardListener() {

		@Override
		public void noKey() {
			getMenu(typeID);

		}

		@Override
		public void keyChange(String key) {
			LogAndToast.i(key);

			// Each '1' in the typed key becomes '%' before the lookup; available counts are then
			// recomputed for the new list.
			dishList = helper.getDishListByNum(key.replace("1", "%"));
			copyReckonNumTotemp(dishList);
			menuAdapter.notifyDataSetChanged();

		}
	};

	/**
	 * A tap on a plain dish (data7 0) adds one unit right away; a tap on a set meal (data7 1)
	 * opens SetMealActivity.
	 */
	AdapterView.OnItemClickListener menuItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			dishSelected = position;
			DishInfo sDishInfo = dishList.get(position);
			LogAndToast.i(" taocan---- " + sDishInfo.getData7());
			if (sDishInfo.getData7() == 0) {
				// A dish can be taken when forced counting is on, when units remain after this
				// session's lines, or when its amount is -1.
				if (myShared.isForcibleReckon() || sDishInfo.getTempReckon() > 0
						|| sDishInfo.getAmount() == -1) {
					int unitCode = sDishInfo.getUnitCode();
					// For unit codes 1 to 3 the quantity screen opens with dishSelectedId 0.
					// startActivityForResult doesn't block, so takeDish below still inserts the
					// line at index 0 first, and the 908 result then rewrites that new line.
					if (unitCode == 1 || unitCode == 2 || unitCode == 3) {
						dishSelectedId = 0;
						Intent intent = new Intent(context,
								MenuSetActivity.class);
						intent.putExtra("dishId", sDishInfo.getDishId());
						intent.putExtra("reckon", sDishInfo.getTempReckon());
						intent.putExtra("is_take_dish", true);
						startActivityForResult(intent, 908);
					}
					takeDish();
				} else {
					LogAndToast.t(context, "所选菜品数量不足");
				}

			} else if (sDishInfo.getData7() == 1) {
				Intent setMealIntent = new Intent(context,
						SetMealActivity.class);
				List<SetMealGroup> setMealGroups = helper
						.getSetMealGroupsAndDishes(sDishInfo.getDishId());
				// Each selectable sub-dish gets its own stored amount as its reckon before the
				// groups are passed to SetMealActivity.
				for (SetMealGroup sg : setMealGroups) {
					for (SetMealGroupDishs sgd : sg.getCanChoosedDishes()) {
						DishInfo dinfo = helper.getDishById((int) sgd
								.getSubDishId());
						sgd.setReckon(dinfo.getAmount());
					}

				}
				setMealIntent.putExtra("dish_id", (long) sDishInfo.getDishId());
				setMealIntent.putExtra("set_meal_groups",
						(Serializable) setMealGroups);
				startActivityForResult(setMealIntent, 909);
			}

		}
	};

	boolean isClick = false;
	private boolean isKFC;

	/**
	 * A tap on a taken line reopens the quantity screen for it, passing the units still free for
	 * that line: the dish's tempReckon plus the line's own count. For example, 3 left plus a line
	 * of 2 gives 5.
	 */
	AdapterView.OnItemClickListener selectItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			dishSelectedId = position;
			int dishId = orderdishList.get(position).getDishId();
			float reckonNum = -2;
			for (DishInfo dinfo : dishList) {
				if (dinfo.getDishId() == dishId) {
					reckonNum = dinfo.getTempReckon()
							+ Float.parseFloat(orderdishList.get(position)
									.getNums());
					break;
				}
			}
			// -2 means the dish isn't in the menu list now shown, such as after a type change or a
			// T9 search, so the stored amount is used instead.
			if (reckonNum == -2) {
				DishInfo orderDishInfo = helper.getDishById(dishId);
				reckonNum = orderDishInfo.getAmount();
			}
			Intent intent = new Intent(context, MenuSetActivity.class);
			intent.putExtra("dishId", dishId);
			intent.putExtra("reckon", reckonNum);
			intent.putExtra("is_take_dish", true);
			startActivityForResult(intent, 908);
		}
	};

	/**
	 * A long press opens the quantity screen before adding, using request 909, which also handles
	 * plain dishes. It returns false when the dish can't be taken, so the press isn't consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		boolean flag = true;
		DishInfo sDishInfo = dishList.get(position);
		if (myShared.isForcibleReckon() || sDishInfo.getTempReckon() > 0
				|| sDishInfo.getAmount() == -1) {
			dishSelected = position;
			Intent intent = new Intent(context, MenuSetActivity.class);
			intent.putExtra("dishId", sDishInfo.getDishId());
			intent.putExtra("reckon", sDishInfo.getTempReckon());
			intent.putExtra("is_take_dish", true);
			startActivityForResult(intent, 909);
		} else {
			LogAndToast.t(context, "所选菜品数量不足");
			flag = false;
		}
		return flag;
	}

	private class TypeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return typeList == null ? 0 : typeList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses rows through ViewHolder and marks the selected type with an icon on the right.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder vh = null;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.ac_snack_type_item, null);
				vh = new ViewHolder();
				vh.name = (TextView) view.findViewById(R.id.snack_type_name);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			vh.name.setText(typeList.get(position).getTypeName());

			if (position == typeSelected) {
				// setCompoundDrawables draws only within the drawable's bounds, so the bounds are
				// set to its intrinsic size first.
				Drawable icon_ok = getResources().getDrawable(
						R.drawable.leftbar_classify_icon);
				icon_ok.setBounds(0, 0, icon_ok.getIntrinsicWidth(), icon_ok
						.getIntrinsicHeight());
				vh.name.setCompoundDrawables(null, null, icon_ok, null);
			} else {
				vh.name.setCompoundDrawables(null, null, null, null);
			}

			return view;
		}

		class ViewHolder {
			TextView name;
		}
	}

	private int deskId;
	private String deskName;

	private class MenuAdapter extends BaseAdapter {
		/**
		 * Format string that takes a count and a unit name for the stock label.
		 */
		private String format = context
				.getResources().getString(R.string.fromat_num_unit);

		@Override
		public int getCount() {
			return dishList == null ? 0 : dishList.size();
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
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder vh = null;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.ac_snack_menu_item, null);
				vh = new ViewHolder();
				vh.name = (TextView) view.findViewById(R.id.snack_menu_name);
				vh.price = (TextView) view.findViewById(R.id.snack_menu_price);
				vh.title = (TextView) view
						.findViewById(R.id.snack_menu_title_name);
				vh.danw = (TextView) view.findViewById(R.id.snack_menu_dw);
				vh.rl = (RelativeLayout) view
						.findViewById(R.id.snack_menu_title);
				vh.body = (RelativeLayout) view
						.findViewById(R.id.snack_menu_body);
				vh.count = (TextView) view.findViewById(R.id.snack_menu_count);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			DishInfo dishInfo = dishList.get(position);
			// An id of -100 marks a heading row: only the title is shown and the dish body is
			// hidden.
			if (dishInfo.getId() == -100) {
				vh.rl.setVisibility(View.VISIBLE);
				vh.body.setVisibility(View.GONE);
				vh.title.setText(dishInfo.getName());
			} else {
				vh.rl.setVisibility(View.GONE);
				vh.body.setVisibility(View.VISIBLE);

				vh.name.setText(dishInfo.getName());
				// The timed price applies only when both dates are set and TimeUtil.isInTime holds
				// for the date and time window; otherwise the normal price is shown.
				if (dishInfo.getStartDate() != 0
						&& dishInfo.getStopDate() != 0) {
					if (TimeUtil.isInTime(dishInfo.getStartDate(),
							dishInfo.getStopDate(), dishInfo.getStartTime(),
							dishInfo.getStopTime())) {
						vh.price.setText(dishInfo.getTimePrice() + "");
					} else {
						vh.price.setText(dishInfo.getPrice() + "");
					}
				} else {
					vh.price.setText(dishInfo.getPrice() + "");

				}
				vh.danw.setText(dishInfo.getUnitCodename());

			}
			// An amount of -1 hides the stock label. Otherwise a whole count is passed as an int,
			// so 3.0 is passed as 3, while 2.5 stays a float.
			if (dishInfo.getAmount() == -1) {
				vh.count.setVisibility(View.INVISIBLE);
			} else {
				vh.count.setVisibility(View.VISIBLE);
				float reckon = dishInfo.getTempReckon();
				int intreckon = (int) reckon;
				if (reckon == intreckon) {
					vh.count.setText(String.format(format, intreckon,
							dishInfo.getUnitCodename()));
				} else {
					vh.count.setText(String.format(format, reckon,
							dishInfo.getUnitCodename()));
				}
			}

			return view;
		}

		class ViewHolder {
			TextView name, price, danw, title;
			TextView count;
			RelativeLayout rl, body;
		}
	}

	/**
	 * Remembers the type for the T9 noKey reset, reloads its dishes, and recomputes available
	 * counts from the current lines. It then builds a new MenuAdapter and sets the listeners
	 * again.
	 */
	private void getMenu(int typeID) {
		this.typeID = typeID;
		dishList = helper.getDishList(typeID);
		copyReckonNumTotemp(dishList);
		menuAdapter = new MenuAdapter();
		menuLv.setAdapter(menuAdapter);
		menuLv.setOnItemClickListener(menuItemClick);
		menuLv.setOnItemLongClickListener(this);
	}

	/**
	 * Resets each dish's tempReckon to its stored amount and then takes away this session's lines.
	 * A plain line takes its count from the matching dish: an amount of 10 with lines of 2 and 3
	 * leaves 5. A set-meal line takes each chosen sub-dish's dishNum from the matching dish that
	 * has a tracked amount.
	 */
	private void copyReckonNumTotemp(List<DishInfo> dishList) {
		if (dishList != null) {
			for (DishInfo dishi : dishList) {
				dishi.setTempReckon(dishi.getAmount());

			}
			for (OrderDish orderDish : orderdishList) {

				for (DishInfo dishInfo : dishList) {
					if (orderDish.getDishId() == dishInfo.getDishId()
							&& dishInfo.getData7() != 1) {
						dishInfo.setTempReckon(dishInfo.getTempReckon()
								- Float.parseFloat(orderDish.getNums()));
						LogAndToast.i("1111111122222 "
								+ dishInfo.getDishId() + dishInfo.getName());
						continue;
					} else {
						DishInfo dishtemp = helper.getDishById(orderDish
								.getDishId());
						if (dishtemp.getData7() == 1) {
							if (orderDish.getCoosed() != null) {
								for (SetMealGroupDishCoosed smlgdc : orderDish
										.getCoosed()) {
									for (DishInfo dish : dishList) {
										if (dish.getDishId() == smlgdc
												.getSubDishId()
												&& dish.getAmount() != -1) {
											dish.setTempReckon(dish
													.getTempReckon()
													- smlgdc.getDishNum());
											LogAndToast.i("11111111 "
													+ dish.getDishId()
													+ " "
													+ smlgdc.getDishId()
													+ dish.getName());
											break;

										}
									}
								}

								// The set meal's sub-dishes have now been counted, so the scan of
								// dishList ends here for this line.
								break;
							}
						} else {
							continue;
						}

					}

				}
			}
		}
	}

	private class SelectedAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return orderdishList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row text comes from the line, with name and unit read from the stored dish. The delete
		 * button removes the row at the position this view was bound for.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder vh = null;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.order_add_selected_item, null);
				vh = new ViewHolder();
				vh.name = (TextView) view
						.findViewById(R.id.snack_selected_name);
				vh.taste = (TextView) view
						.findViewById(R.id.snack_selected_taste);
				vh.price = (TextView) view
						.findViewById(R.id.snack_selected_price);
				vh.count = (TextView) view.findViewById(R.id.snack_count);
				vh.unit = (TextView) view.findViewById(R.id.snack_selected_dw);
				vh.unitName = (TextView) view.findViewById(R.id.snack_unit);
				vh.delete = (ImageButton) view.findViewById(R.id.snack_select_del);
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}

			OrderDish orderDish = orderdishList.get(position);
			DishInfo info = helper.getDishById(orderDish.getDishId());

			vh.name.setText(info.getName());
			vh.price.setText(orderDish.getTimePrice() + "");

			String tastes = orderDish.getTastes();
			if (tastes != null && !tastes.equals("")) {
				vh.taste.setText("(" + orderDish.getTastes() + ")");
			} else {
				vh.taste.setText("");
			}
			vh.count.setText(orderDish.getNums());
			vh.unit.setText(info.getUnitCodename());
			vh.unitName.setText(info.getUnitCodename());
			vh.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelDish(position);
				}
			});
			// Row 0, the newest line, gets a different background from the others.
			if (position == 0) {
				view.setBackgroundResource(R.drawable.item_dish_selector);
			} else {
				view.setBackgroundResource(R.drawable.item_dish_white_bule_selector);
			}

			return view;
		}

		class ViewHolder {
			TextView name, price, taste, count, unit, unitName;
			ImageButton delete;
		}
	}

	Handler handler = new Handler();
	Runnable refreshData = new Runnable() {
		@Override
		public void run() {
			lanHelper.getOrder(callBack, orderCode);
		}
	};

	/**
	 * Stores the fetched order so saveOrder can update it.
	 */
	MVCCallBack callBack = new MVCCallBack() {

		@Override
		public void solve(List<?> list) {
			
		}
		
		@Override
		public void solveInfo(Object t, int type) {
			orderingInfo = (OrderingInfo) t;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that come back without data are ignored. 908 changes an existing line, 909 adds
		// a line from a chosen count, and 910 saves a KFC order with the returned number.
		if (data != null) {
			LogAndToast.i("==requestCode:" + requestCode + "  resultCode:"
					+ resultCode);
			switch (requestCode) {

			case 908: {
				String nums = data.getStringExtra("count");
				String taste = data.getStringExtra("taste");
				OrderDish od = orderdishList.get(dishSelectedId);
				DishInfo dishInfo = helper.getDishById(od.getDishId());
				// The change here goes by the difference between the old and new counts. The menu
				// list's counts are rebuilt from all lines by copyReckonNumTotemp after the line
				// is updated.
				dishInfo.setTempReckon(dishInfo.getTempReckon()
						+ Float.parseFloat(od.getNums())
						- Float.parseFloat(nums));
				od.setNums(nums);
				od.setFoodUnits(nums + dishInfo.getUnitCodename());
				od.setTastes(taste);
				copyReckonNumTotemp(dishList);
				selectedAdapter.notifyDataSetChanged();
				menuAdapter.notifyDataSetChanged();
				calculations();
				t9KeyBoard.clearAll();
			}

				break;
			case 909: {
				DishInfo dishInfo = dishList.get(dishSelected);

				String nums = data.getStringExtra("count");
				String taste = data.getStringExtra("taste");
				// Only read for set meals, where it holds the groups and their chosen sub-dishes.
				ArrayList<SetMealGroup> listObj = (ArrayList<SetMealGroup>) data
						.getSerializableExtra("meal_group_dishes");
				// Uses the timed price when TimeUtil.isInTime holds for the dish's window.
				String price = dishInfo.getPrice();
				if (TimeUtil.isInTime(dishInfo.getStartDate(),
						dishInfo.getStopDate(), dishInfo.getStartTime(),
						dishInfo.getStopTime())) {
					price = dishInfo.getTimePrice();
				}
				OrderDish orderDish = new OrderDish();
				orderDish.setNums(nums);
				orderDish.setFoodUnits(nums + dishInfo.getUnitCodename());
				orderDish.setOrderCode(orderCode);
				orderDish.setTimePrice(Double.parseDouble(price));
				orderDish.setData6(Double.parseDouble(price) + "");
				// Stores the type id of the first entry that getDishAndType returns for the dish.
				int typeId = helper.getDishAndType(dishInfo.getDishId()).get(0)
						.getTypeId();
				orderDish.setData7(typeId);
				orderDish.setTastes(taste);
				String takeTime = System.currentTimeMillis() + "";
				orderDish.setData1(takeTime);
				orderDish.setData3(managerId + "," + OtherUtil.getLMac(this));
				orderDish.setIsDiscount(dishInfo.getIsDiscount());
				orderDish.setDishId(dishInfo.getDishId());
				orderDish.setDishStat(dishInfo.getState());
				orderDish.setDishName(dishInfo.getName());
				orderDish.setDishType(dishInfo.getData7());
				orderDish.setCookState(1);
				orderDish.setUnitCode(dishInfo.getUnitCode());
				if (dishInfo.getData7() == 1) {
					List<SetMealGroupDishCoosed> groupDishCooseds = new ArrayList<SetMealGroupDishCoosed>(
							5);
					for (SetMealGroup sg : listObj) {
						for (SetMealGroupDishCoosed dishschoosed : sg
								.getChoosedDishes()) {
							// Each chosen sub-dish is tagged with the same time as the parent
							// line's data1 and scaled by the count: a sub-dish of 2 in a set
							// ordered 3 times becomes 6, and 6 is taken from that dish's
							// tempReckon. The count must parse as an integer here.
							dishschoosed.setDishTag(Long.parseLong(takeTime));
							dishschoosed.setDishNum(dishschoosed
									.getDishNum() * Integer.parseInt(nums));
							dishschoosed.setOrderCode(orderCode);
							LogAndToast.i("22222222222222222----"
									+ dishschoosed.getDishName());
							DishInfo dishInfoSelect = null;
							for (DishInfo df : dishList) {
								if (df.getDishId() == dishschoosed
										.getSubDishId()) {

									dishInfoSelect = df;
									break;
								}
							}
							if (dishInfoSelect != null)
								dishInfoSelect.setTempReckon(dishInfoSelect
										.getTempReckon()
										- dishschoosed.getDishNum());

							groupDishCooseds.add(dishschoosed);
						}
					}
					orderDish.setCoosed(groupDishCooseds);
				} else {
					dishInfo.setTempReckon(dishInfo.getTempReckon()
							- Float.parseFloat(nums));
				}
				orderdishList.add(0, orderDish);
				selectedAdapter.notifyDataSetChanged();
				menuAdapter.notifyDataSetChanged();
				LogAndToast
						.i("  setTempReckon 222222 "
								+ dishInfo.getTempReckon());

				calculations();
				t9KeyBoard.clearAll();
			}

				break;
			case 910: {
				String nums = data.getStringExtra("number");
				// The number from MenuSetActivity replaces the generated KFC order number.
				saveOrder(nums);
			}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Adds one unit of the dish at dishSelected as a new line with no tastes and cook state 1. It
	 * takes that unit off tempReckon and refreshes both lists and the totals.
	 */
	private void takeDish() {
		DishInfo dishInfo = dishList.get(dishSelected);

		String nums = String.valueOf(1);

		String price = dishInfo.getPrice();
		if (TimeUtil.isInTime(dishInfo.getStartDate(), dishInfo.getStopDate(),
				dishInfo.getStartTime(), dishInfo.getStopTime())) {
			price = dishInfo.getTimePrice();
		}
		OrderDish orderDish = new OrderDish();
		orderDish.setNums(nums);
		orderDish.setFoodUnits(nums + dishInfo.getUnitCodename());
		orderDish.setOrderCode(orderCode);
		orderDish.setTastes("");
		orderDish.setTimePrice(Double.parseDouble(price));
		// data6 holds the price text parsed to a double, so "12" is stored as "12.0".
		orderDish.setData6(Double.parseDouble(price) + "");

		int typeId = helper.getDishAndType(dishInfo.getDishId()).get(0)
				.getTypeId();
		LogAndToast.i("  type   id " + typeId + " "
				+ dishInfo.getDishId());
		orderDish.setData7(typeId);
		orderDish.setData1(System.currentTimeMillis() + "");
		// data3 joins the staff id and the value from OtherUtil.getLMac with a comma.
		orderDish.setData3(managerId + "," + OtherUtil.getLMac(this));
		orderDish.setIsDiscount(dishInfo.getIsDiscount());
		orderDish.setDishId(dishInfo.getDishId());
		orderDish.setDishStat(dishInfo.getState());
		orderDish.setDishName(dishInfo.getName());
		orderDish.setDishType(dishInfo.getData7());
		orderDish.setCookState(1);
		orderDish.setUnitCode(dishInfo.getUnitCode());
		dishInfo.setTempReckon(dishInfo.getTempReckon()
				- Float.parseFloat(nums));
		orderdishList.add(0, orderDish);
		selectedAdapter.notifyDataSetChanged();
		menuAdapter.notifyDataSetChanged();
		calculations();
		t9KeyBoard.clearAll();
	}

	/**
	 * Removes a line and gives its units back to the menu counts, mirroring the subtraction in
	 * copyReckonNumTotemp. A plain dish gets back its count; a set meal gets back each chosen
	 * sub-dish's dishNum.
	 */
	private void cancelDish(int position) {

		OrderDish orderDish = orderdishList.get(position);
		orderdishList.remove(position);

		for (DishInfo dishInfo : dishList) {
			if (orderDish.getDishId() == dishInfo.getDishId()
					&& dishInfo.getData7() != 1) {
				dishInfo.setTempReckon(dishInfo.getTempReckon()
						+ Float.parseFloat(orderDish.getNums()));
				continue;
			} else {
				DishInfo dishtemp = helper.getDishById(orderDish.getDishId());
				if (dishtemp.getData7() == 1) {
					if (orderDish.getCoosed() != null) {
						for (SetMealGroupDishCoosed smlgdc : orderDish
								.getCoosed()) {
							for (DishInfo dish : dishList) {
								if (dish.getDishId() == smlgdc.getSubDishId()
										&& dish.getAmount() != -1) {
									dish.setTempReckon(dish.getTempReckon()
											+ smlgdc.getDishNum());
									break;

								}
							}
						}
						break;
					}
				} else {
					continue;
				}
			}

		}

		menuAdapter.notifyDataSetChanged();
		selectedAdapter.notifyDataSetChanged();

		calculations();

	}

	/**
	 * menuCount shows the number of lines, not units. The total is the sum of count times
	 * timePrice through Arith, so 2 × 12.5 plus 1 × 8 gives 33.0. disPrice sums only lines whose
	 * isDiscount has bit 0 set.
	 */
	private void calculations() {

		double subtotal = 0.00;
		price = 0.00;
		disPrice = 0.00;
		int size = orderdishList.size();
		if (size > 0) {
			line.setVisibility(View.VISIBLE);
			tishi.setVisibility(View.GONE);
		} else {
			line.setVisibility(View.INVISIBLE);
			tishi.setVisibility(View.VISIBLE);
		}
		menuCount.setText(size + "");
		for (int i = 0; i < size; i++) {
			OrderDish orderDish = orderdishList.get(i);
			subtotal = Arith.cheng(Double.parseDouble(orderDish.getNums()),
					orderDish.getTimePrice());
			price = Arith.jia(price, subtotal);
			if ((orderDish.getIsDiscount() & 1) == 1) {
				disPrice = Arith.jia(disPrice, subtotal);
			}
		}

		menuPrice.setText(price + "");
	}

	/**
	 * With no lines the screen just closes. Otherwise a progress dialog is shown, and the callback
	 * closes it and finishes once LanHelper reports the save.
	 */
	private void saveOrder(final String number) {

		if (orderdishList.size() == 0) {
			finish();
			return;
		}
		LanHelper lanHelper = new LanHelper(context);
		OtherUtil.creatPD(context);
		MVCCallBack callBack = new MVCCallBack() {

			@Override
			public void solve(List<?> list) {
				
			}
			
			@Override
			public void solveInfo(Object t, int type) {
				OtherUtil.stopPD();
				finish();
			}
		};
		if (isKFC) {
			// Elements 2 and 3 of the KFC code settings bound the order number.
			int min = Integer.parseInt(myShared.getKfcCode()[2]);
			int max = Integer.parseInt(myShared.getKfcCode()[3]);
			orderingInfo = new OrderingInfo();
			orderingInfo.setOrderCode(orderCode);
			orderingInfo.setType(2);
			orderingInfo.setData1(AppContext.REAL_NAME);
			orderingInfo.setState(0);
			orderingInfo.setManagerId(managerId);
			orderingInfo.setDiscount(-114);
			deskId = -114;
			String code = helper.getLastNum();
			// Only the last character of the last number is read and then incremented. Past max it
			// wraps to min unless min equals max: with min 1 and max 9, a last number ending in 7
			// gives 8 and one ending in 9 gives 1. A last character that isn't a digit leaves i at
			// min, so the result is min + 1.
			if (!code.equals("-1") && !OtherUtil.isNullOrEmpty(code)) {

				code = String.valueOf(code.charAt(code.length() - 1));
				int i = min;
				try {
					i = Integer.parseInt(code);
				} catch (NumberFormatException e) {
					LogAndToast.i(e.getLocalizedMessage());
				}
				if ((max < (++i)) && min != max) {
					code = min + "";
				} else {
					code = i + "";
				}
			}else{
				// A last number of "-1" or an empty one starts at min.
				code=min+"";
			}
			if (number != null)
				code = number;
			orderingInfo.setNum(code);
			orderingInfo.setDate(OtherUtil.getYMDHM());
			deskName = "编号：" + code;
		}
		if (orderingInfo != null) {
			// A state of 10 is put back to 0 before saving.
			if (orderingInfo.getState() == 10) {
				orderingInfo.setState(0);
			}
			// deskId is only assigned in the KFC branch, so only KFC orders have it applied.
			if (isKFC)
				orderingInfo.setDeskId(deskId);
			orderingInfo.setManagerId(AppContext.MANAGER_ID);
			// Only a new order gets the current time; an order with added dishes keeps its own.
			if (!isAddDish) {
				orderingInfo.setTimeMillis(System.currentTimeMillis());
			}
			orderingInfo.setUploadState(0);
			orderingInfo.setData1(AppContext.REAL_NAME);
			orderingInfo.setData8(6);

			if (isAddDish)
				orderingInfo.setData8(6);

			if (isKFC)
				orderingInfo.setData8(0);

		}
		int size = orderdishList.size();

		OrderDish orderDish = null;
		double num = 0, p = 0;
		double addPrice = 0;
		for (int i = 0; i < size; i++) {
			orderDish = orderdishList.get(i);
			// Lines without an order code take this screen's code. In add-dish mode each line is
			// also flagged as an added dish with dish state 1.
			if (OtherUtil.isNullOrEmpty(orderDish.getOrderCode()))
				orderDish.setOrderCode(orderCode);
			if (isAddDish) {
				orderDish.setJiacai(1);
				orderDish.setDishStat(1);
				num = Double.parseDouble(orderDish.getNums());
				p = Arith.cheng(num, orderDish.getTimePrice());
				addPrice = Arith.jia(addPrice, p);
			}
		}

		if (isAddDish && orderingInfo != null) {
			orderingInfo.setUploadState(0);
		}
		lanHelper.saveOrderDish(callBack, orderingInfo, orderdishList);

	}

}
