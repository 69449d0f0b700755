/*
 * Builds a takeout order: categories and their dishes come from DatabaseHelper, and chosen dishes
 * collect in orderdishList, newest first. Tapping a plain dish adds a line of quantity one. A set
 * meal first goes through SetMealActivity, and tapping a chosen line opens MenuSetActivity to
 * change its count and taste. Each change reruns calculations(), which refreshes the total, the
 * discountable subtotal and the takeout fee. On confirm, saveOrder needs at least one line and a
 * stored contact for orderCode. It then writes every line and the order record, either new or an
 * add-dish update, prints and closes.
 */
package com.evsaria.OrderingConsole.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderContact;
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

@ContentView(R.layout.order_take_out_activity)
public class OrderTakeOutActivity extends BaseActivity {

	@ViewInject(R.id.snack_type_name)
	private TextView typeName;

	/**
	 * Categories loaded by getType from helper.getDishType(); TypeAdapter and typeItemClick index
	 * into it by list position.
	 */
	private List<DishTypeInfo> typeList = new ArrayList<DishTypeInfo>();
	private ArrayList<Integer> typeIndexList = new ArrayList<Integer>();
	private TypeAdapter typeAdapter;
	private MenuAdapter menuAdapter;
	/**
	 * Position of the highlighted category row; TypeAdapter compares each row's position against
	 * it.
	 */
	private int typeSelected = 0;

	@ViewInject(R.id.snack_type)
	private ListView typeLv;
	@ViewInject(R.id.snack_menu)
	private ListView menuLv;
	private Context context;
	/**
	 * Rows shown by MenuAdapter, reassigned by getMenu or by a T9 search; menuItemClick and the
	 * 909 result index into it by position.
	 */
	private List<DishInfo> dishList = new ArrayList<DishInfo>();
	private List<DishInfo> chooseList = new ArrayList<DishInfo>();
	/**
	 * Selected order lines, newest at index 0 because every add uses add(0, ...); it feeds
	 * SelectedAdapter, calculations and saveOrder.
	 */
	private List<OrderDish> orderdishList = new ArrayList<OrderDish>();

	/**
	 * Category whose dishes were loaded last, so the T9 noKey callback can restore that list.
	 */
	private int typeID;

	/**
	 * Position in dishList of the dish tapped last; takeDish and the 909 result read it, so
	 * dishList must not change while SetMealActivity is open.
	 */
	private int dishSelected;

	private int deskId;

	private DatabaseHelper helper;

	@ViewInject(R.id.toi_btn)
	private Button takeOutBtn;

	/**
	 * Read from the intent; when true, saveOrder updates the existing order and print uses the
	 * add-dish printout.
	 */
	private boolean isAddDish;

	@ViewInject(R.id.td_ok)
	private Button orderAddBtn;

	@ViewInject(R.id.tit_txt)
	private TextView titleTxt;

	/**
	 * Links the order lines, the contact info and the order record in the database; TakeOutInfo
	 * receives the same code.
	 */
	private String orderCode;
	
	private MyShared myShared;

	@ViewInject(R.id.snack_select_price)
	private TextView menuPrice;
	@ViewInject(R.id.snack_select_count)
	private TextView menuCount;

	@ViewInject(R.id.iv_line)
	private ImageView line;

	@ViewInject(R.id.t9_key)
	private T9KeyBoard t9KeyBoard;
	private SelectedAdapter selectedAdapter;
	@ViewInject(R.id.snack_selected)
	private ListView listSelected;
	/**
	 * Position in orderdishList of the line being edited, read back when the 908 result arrives.
	 */
	private int dishSelectedId;
	/**
	 * Sum over all lines, recomputed from scratch in calculations; saved as the order price when
	 * the order is new.
	 */
	private double price = 0;
	/**
	 * Part of price coming only from lines whose isDiscount has its lowest bit set.
	 */
	private double disPrice = 0;
	@ViewInject(R.id.snack_take_ll)
	private LinearLayout takeLL;
	@ViewInject(R.id.snack_take_money)
	private TextView takeMoney;
	/**
	 * Fee from helper.getTakeMoney; saveOrder stores it in data5 only when it is above zero.
	 */
	private double takeoutMoney = 0;
	@ViewInject(R.id.snack_tishi)
	private ImageView tishi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must run before getType, because getType uses typeLv, menuLv and typeName.
		ViewUtils.inject(this);
		context = this;
		helper = new DatabaseHelper(context);
		myShared = new MyShared(context);

		Intent intent = getIntent();
		if (intent != null) {
			isAddDish = intent.getBooleanExtra("isAddDish", false);
			orderCode = intent.getStringExtra("orderCode");
		}

		// Without a code from the intent, a new one is made from myShared.getDH() plus
		// StringUtils.tentoThirtysix of a value built from the shop id and the current time in
		// milliseconds.
		if (OtherUtil.isNullOrEmpty(orderCode)) {
			orderCode = myShared.getDH()+StringUtils.tentoThirtysix(AppContext.shopId+System.currentTimeMillis());
		}
		
		getType();

		selectedAdapter = new SelectedAdapter();
		listSelected.setAdapter(selectedAdapter);
		// selectedAdapter is created here rather than in getType, so the first category loads
		// before the selected list has an adapter.
		listSelected.setOnItemClickListener(selectItemClick);

		setTit("外 卖");
		// 初使化键盘数字用
	
		t9KeyBoard.setT9KeyBoardListener(t9listener);

		// Stays hidden until qk_dish_btn toggles it.
		t9KeyBoard.setVisibility(View.GONE);
	}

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
	protected void onPause() {
		super.onPause();
		OtherUtil.sendToUp(context);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When saveOrder sends the user to TakeOutInfo for missing contact info, isClicked stays
		// true; this reset on return makes confirm usable again.
		isClicked = false;
	}

	/**
	 * Handles the header buttons; td_ok is guarded by isClicked so fast repeated taps call
	 * saveOrder once.
	 */
	@OnClick({ R.id.qk_dish_btn, R.id.toi_btn, R.id.order_list, R.id.td_ok })
	public void jjClick(View v) {
		switch (v.getId()) {
		case R.id.order_list:
			Intent intent = new Intent(this, OrderListActivity.class);
			intent.putExtra("type", 3);
			startActivity(intent);
			break;

		case R.id.toi_btn:
			intent = new Intent(context, TakeOutInfo.class);
			intent.putExtra("orderCode", orderCode);
			// No case for request 101 in onActivityResult; saveOrder reads the contact afterwards
			// through helper.getOrderContact(orderCode), which is why the code is passed.
			startActivityForResult(intent, 101);
			break;

		case R.id.qk_dish_btn:
			if (t9KeyBoard.getVisibility() == View.GONE) {
				t9KeyBoard.setVisibility(View.VISIBLE);
			} else {
				t9KeyBoard.setVisibility(View.GONE);
			}
			break;

		case R.id.td_ok:
			if (!isClicked) {
				isClicked = true;
				saveOrder();
			}
			break;

		}
	}

	/**
	 * Loads the categories, wires the list, and shows the first category's dishes; with a null or
	 * empty category list no dishes are loaded and the header text is unchanged.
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
	 * Updates the header, moves the highlight by redrawing the rows, then loads the tapped
	 * category's dishes.
	 */
	AdapterView.OnItemClickListener typeItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			typeName.setText(typeList.get(position).getTypeName());
			typeSelected = position;
			typeAdapter.notifyDataSetChanged();
			getMenu(typeList.get(position).getTypeId());
		}
	};

	/**
	 * Builds a fresh MenuAdapter on every call; typeID is stored so the keyboard can return to
	 * this category.
	 */
	private void getMenu(int typeID) {
		this.typeID = typeID;

		dishList = helper.getDishList(typeID);

		menuAdapter = new MenuAdapter();
		menuLv.setAdapter(menuAdapter);
		menuLv.setOnItemClickListener(menuItemClick);
	}

	/**
	 * Branches on the dish's getData7(): 0 adds a plain line at once, 1 opens the set-meal picker,
	 * and any other value does nothing.
	 */
	AdapterView.OnItemClickListener menuItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			dishSelected = position;
			DishInfo sDishInfo = dishList.get(position);
			if (sDishInfo.getData7() == 0) {
				takeDish();
			} else if (sDishInfo.getData7() == 1) {
				Intent setMealIntent = new Intent(context, SetMealActivity.class);
				setMealIntent.putExtra("dish_id", (long)sDishInfo.getDishId());
				List<SetMealGroup> setMealGroups = helper.getSetMealGroupsAndDishes(sDishInfo.getDishId());
				// Sets every candidate sub-dish's reckon to that sub-dish's amount from the
				// database before the groups go to SetMealActivity.
				for(SetMealGroup sg:setMealGroups){
					for(SetMealGroupDishs sgd : sg.getCanChoosedDishes()){
						DishInfo dinfo =helper.getDishById((int)sgd.getSubDishId());
						sgd.setReckon(dinfo.getAmount());
					}
				}
				setMealIntent.putExtra("set_meal_groups", (Serializable) setMealGroups);
				startActivityForResult(setMealIntent, 909);
			}
		}
	};

	/**
	 * Remembers which selected line was tapped so the 908 result can update it in place.
	 */
	AdapterView.OnItemClickListener selectItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			dishSelectedId = position;

			int dishId = orderdishList.get(position).getDishId();
			Intent intent = new Intent(context, MenuSetActivity.class);
			intent.putExtra("dishId", dishId);
			startActivityForResult(intent, 908);
		}
	};
	/**
	 * Makes a one-unit line from the tapped dish. It uses the regular price unless
	 * TimeUtil.isInTime puts now inside the dish's date and time window, then the time price. With
	 * price "12" and time price "10" inside the window, timePrice is 10.0 and data6 is "10.0".
	 */
	private void takeDish() {
		DishInfo dishInfo = dishList.get(dishSelected);
		final String nums = String.valueOf(1);
		String price = dishInfo.getPrice();
		if (TimeUtil.isInTime(dishInfo.getStartDate(), dishInfo.getStopDate(),
				dishInfo.getStartTime(), dishInfo.getStopTime())) {
			price = dishInfo.getTimePrice();
		}
		OrderDish orderDish = new OrderDish();
		orderDish.setNums(nums);
		orderDish.setFoodUnits(nums + dishInfo.getUnitCodename());
		orderDish.setOrderCode(orderCode);
		orderDish.setTimePrice(Double.parseDouble(price));
		orderDish.setData6(Double.parseDouble(price) + "");
		// Category id comes from the first row helper.getDishAndType returns for this dish.
		int typeId = helper.getDishAndType(dishInfo.getDishId()).get(0).getTypeId();
		orderDish.setData7(typeId);

		// data1 holds the moment of adding in milliseconds, as a string.
		orderDish.setData1(System.currentTimeMillis() + "");

		orderDish.setData3(AppContext.MANAGER_ID + "");
		orderDish.setIsDiscount(dishInfo.getIsDiscount());
		orderDish.setDishId(dishInfo.getDishId());
		orderDish.setDishStat(dishInfo.getState());
		orderDish.setDishName(dishInfo.getName());
		orderDish.setDishType(dishInfo.getData7()); // setData7
		orderDish.setCookState(1);
		orderDish.setUnitCode(dishInfo.getUnitCode());
		orderdishList.add(0, orderDish);
		selectedAdapter.notifyDataSetChanged();
		calculations();
		// Clears typed keys after each add so the next search starts empty.
		t9KeyBoard.clearAll();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null result, for example when the user backs out, leaves the order unchanged.
		if (data != null) {
			DishInfo dishInfo;
			String nums;
			String taste;
			switch (requestCode) {
			// Edits an existing line: only count, units text and taste change, and calculations
			// multiplies the new count by the line's unchanged time price.
			case 908:
				// 单位取自被修改的已点菜品
				dishInfo = helper.getDishById(orderdishList.get(dishSelectedId).getDishId());
				nums = data.getStringExtra("count");
				taste = data.getStringExtra("taste");
				orderdishList.get(dishSelectedId).setNums(nums);
				orderdishList.get(dishSelectedId).setFoodUnits(nums + dishInfo.getUnitCodename());
				orderdishList.get(dishSelectedId).setTastes(taste);

				selectedAdapter.notifyDataSetChanged();
				calculations();
				t9KeyBoard.clearAll();

				break;
			// Builds the set-meal line the same way as takeDish but with the returned count and
			// taste, then attaches the sub-dishes chosen in each group.
			case 909:
				dishInfo = dishList.get(dishSelected);
				nums = data.getStringExtra("count");
				taste = data.getStringExtra("taste");
				@SuppressWarnings("unchecked")
				ArrayList<SetMealGroup> listObj = (ArrayList<SetMealGroup>) data.getSerializableExtra("meal_group_dishes"); // 获取套菜所有的菜品
				/*筹装单品信息*/
				String price = dishInfo.getPrice();
				if (TimeUtil.isInTime(dishInfo.getStartDate(), dishInfo.getStopDate(),
						dishInfo.getStartTime(), dishInfo.getStopTime())) {
					price = dishInfo.getTimePrice();
				}
				OrderDish orderDish = new OrderDish();
				orderDish.setNums(nums);
				orderDish.setFoodUnits(nums + dishInfo.getUnitCodename());
				orderDish.setOrderCode(orderCode);
				orderDish.setTimePrice(Double.parseDouble(price));
				orderDish.setData6(Double.parseDouble(price) + "");
				int typeId = helper.getDishAndType(dishInfo.getDishId()).get(0).getTypeId();
				orderDish.setData7(typeId);
				orderDish.setTastes(taste);
				// The same millisecond string goes into data1 and into every chosen sub-dish's
				// dish tag, tying the sub-dishes to this line.
				String takeTime = System.currentTimeMillis()+"";
				orderDish.setData1(takeTime);
				orderDish.setData3(AppContext.MANAGER_ID + "");
				orderDish.setIsDiscount(dishInfo.getIsDiscount());
				orderDish.setDishId(dishInfo.getDishId());
				orderDish.setDishStat(dishInfo.getState());
				orderDish.setDishName(dishInfo.getName());
				orderDish.setDishType(dishInfo.getData7()); 
				orderDish.setCookState(1);
				orderDish.setUnitCode(dishInfo.getUnitCode());
				/*同时装套菜添加的菜品信息*/
				List<SetMealGroupDishCoosed> groupDishCooseds = new ArrayList<SetMealGroupDishCoosed>(5);
				for(SetMealGroup sg : listObj){
					for (SetMealGroupDishCoosed dishschoosed: sg.getChoosedDishes()){
						dishschoosed.setDishTag(Long.parseLong(takeTime));
						// Scales each sub-dish by the meal count: 2 of a sub-dish per meal with
						// count "3" gives 6; Integer.parseInt needs count to be a whole-number
						// string.
						dishschoosed.setDishNum(dishschoosed.getDishNum()*Integer.parseInt(nums));
						LogAndToast.i(" 222222  2222 "+dishschoosed.getDishName());
						dishschoosed.setOrderCode(orderCode);
						groupDishCooseds.add(dishschoosed);
					}
				}
				orderDish.setCoosed(groupDishCooseds);
				orderdishList.add(0, orderDish);

				selectedAdapter.notifyDataSetChanged();
				calculations();
				t9KeyBoard.clearAll();
				break;
			}
		}
	}

	/**
	 * Rebuilds price and disPrice from every line, shows the line count (not quantities) and
	 * toggles the empty-list hint, then refreshes the takeout fee.
	 */
	private void calculations() {
		price = 0;
		disPrice = 0;
		int size = orderdishList.size();
		if (size > 0) {
			line.setVisibility(View.VISIBLE);
			tishi.setVisibility(View.GONE);
		} else {
			line.setVisibility(View.INVISIBLE);
			tishi.setVisibility(View.VISIBLE);
		}
		menuCount.setText("" + size);
		for (int i = 0; i < size; i++) {
			OrderDish orderDish = orderdishList.get(i);

			// Line subtotal from Arith.cheng of the parsed count and the time price, added into
			// price with Arith.jia.
			double subtotal = Arith.cheng(Double.parseDouble(orderDish.getNums()), orderDish.getTimePrice());
			price = Arith.jia(price, subtotal);
			// Only the lowest bit of isDiscount counts: isDiscount 3 adds the subtotal to
			// disPrice, 2 does not.
			if ((orderDish.getIsDiscount() & 1) == 1) {
				disPrice = Arith.jia(disPrice, subtotal);
			}
		}
		menuPrice.setText("" + price);

		// When an order already exists for this code, the fee is based on its stored price plus
		// the current lines; otherwise on the current lines alone.
		OrderingInfo orderingInfo = helper.getOrderByCode(orderCode);
		if (orderingInfo != null) {
			takeoutMoney = helper
					.getTakeMoney(Arith.jia(orderingInfo.getPrice(), price));
		} else {
			takeoutMoney = helper.getTakeMoney(price);
		}

		// The fee row is shown even when the fee is zero.
		takeLL.setVisibility(View.VISIBLE);
		takeMoney.setText("" + takeoutMoney);
	}

	/**
	 * 菜品分类适配器
	 */
	private class TypeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads the current typeList field, so a list replaced by getType is picked up on the
			// next refresh.
			return typeList == null ? 0 : typeList.size();
		}

		@Override
		public Object getItem(int position) {
			// Clicks use the position directly against typeList, so no item or id lookup is
			// needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh;

			// Rows are recycled through a ViewHolder stored in the view's tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate((R.layout.ac_snack_type_item), null);
				vh = new ViewHolder();

				vh.name = (TextView) convertView.findViewById(R.id.snack_type_name);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.name.setText(typeList.get(position).getTypeName());

			if (position == typeSelected) {
				Drawable icon_ok = getResources().getDrawable(R.drawable.leftbar_classify_icon);
				// setCompoundDrawables draws nothing without bounds, so the icon gets its own size
				// first.
				icon_ok.setBounds(0, 0, icon_ok.getIntrinsicWidth(), icon_ok.getIntrinsicHeight());
				vh.name.setCompoundDrawables(null, null, icon_ok, null);
			} else {
				// Recycled rows may still carry the icon from an earlier highlighted row, so it is
				// cleared here.
				vh.name.setCompoundDrawables(null, null, null, null);
			}

			return convertView;
		}

		class ViewHolder {
			TextView name;
		}
	}

	/**
	 * 菜品适配器
	 */
	private class MenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// dishList is read on every call, so T9 search can swap the list and only notify this
			// same adapter.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh;

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.ac_snack_menu_item, null);
				vh = new ViewHolder();
				vh.name = (TextView) convertView.findViewById(R.id.snack_menu_name);
				vh.price = (TextView) convertView.findViewById(R.id.snack_menu_price);
				vh.title = (TextView) convertView.findViewById(R.id.snack_menu_title_name);
				vh.danw = (TextView) convertView.findViewById(R.id.snack_menu_dw);
				vh.rl = (RelativeLayout) convertView.findViewById(R.id.snack_menu_title);
				vh.body = (RelativeLayout) convertView.findViewById(R.id.snack_menu_body);
				vh.count = (TextView) convertView.findViewById(R.id.snack_menu_count);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			DishInfo dishInfo = dishList.get(position);

			// Entries whose id is -100 show only the title layout with their name; every other
			// entry shows the body row.
			if (dishInfo.getId() == -100) {
				vh.rl.setVisibility(View.VISIBLE);
				vh.body.setVisibility(View.GONE);

				vh.title.setText(dishInfo.getName());

			} else {
				vh.rl.setVisibility(View.GONE);
				vh.body.setVisibility(View.VISIBLE);

				vh.name.setText(dishInfo.getName());
				// The time price is shown only when both dates are non-zero and now falls inside
				// the window; otherwise the regular price.
				if (dishInfo.getStartDate() != 0 && dishInfo.getStopDate() != 0) {
					if (TimeUtil.isInTime(dishInfo.getStartDate(), dishInfo.getStopDate(),
							dishInfo.getStartTime(), dishInfo.getStopTime())) {
						vh.price.setText(dishInfo.getTimePrice() + "");
					} else {
						vh.price.setText(dishInfo.getPrice() + "");
					}
				} else {
					vh.price.setText(dishInfo.getPrice() + "");
				}
				vh.danw.setText(dishInfo.getUnitCodename());
				
			}
			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView price;
			TextView danw;
			RelativeLayout rl;
			TextView title;
			RelativeLayout body;
			TextView count;
		}
	}

	private class SelectedAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// No null check: orderdishList is created with the field and only ever changed in
			// place.
			return orderdishList.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh;

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.order_add_selected_item, null);
				vh = new ViewHolder();
				vh.name = (TextView) convertView.findViewById(R.id.snack_selected_name);
				vh.taste = (TextView) convertView.findViewById(R.id.snack_selected_taste);
				vh.price = (TextView) convertView.findViewById(R.id.snack_selected_price);
				vh.count = (TextView) convertView.findViewById(R.id.snack_count);
				vh.unit = (TextView) convertView.findViewById(R.id.snack_selected_dw);
				vh.delete = (ImageButton) convertView.findViewById(R.id.snack_select_del);
				vh.unitName = (TextView) convertView.findViewById(R.id.snack_unit);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			OrderDish orderDish = orderdishList.get(position);
			// Name and unit come from a fresh database lookup per row; the price shown is the one
			// frozen into the line.
			DishInfo info = helper.getDishById(orderDish.getDishId());
			vh.name.setText(info.getName());
			vh.price.setText(orderDish.getTimePrice()+"");
			String tastes = orderDish.getTastes();
			if (tastes != null && !tastes.equals("")) {
				vh.taste.setText("(" + orderDish.getTastes() + ")");
			} else {
				vh.taste.setText("");
			}
			vh.count.setText(orderDish.getNums());
			vh.unit.setText(info.getUnitCodename());
			
			vh.unitName.setText(info.getUnitCodename());

			// The listener is reset on every bind because rows are recycled; it removes the line
			// at this bind's position and recomputes totals.
			vh.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					orderdishList.remove(position);
					notifyDataSetChanged();
					calculations();
				}
			});
			
			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView taste;
			TextView price;
			TextView count;
			ImageButton delete;
			TextView unit;
			TextView unitName;
		}
	}

	T9KeyBoard.T9KeyBoardListener t9listener = new T9KeyBoard.T9KeyBoardListener() {

		@Override
		public void noKey() {
			// With no keys left, the menu returns to the last chosen category.
			getMenu(typeID);
		}

		@Override
		public void keyChange(String key) {
			LogAndToast.i(key);
			// Each "1" in the typed key becomes "%" before the search, so "213" is passed as
			// "2%3"; the existing adapter is notified because it reads dishList live.
			dishList = helper.getDishListByNum(key.replace("1", "%"));

			menuAdapter.notifyDataSetChanged();
		}
	};
	/**
	 * Set on the first confirm tap; cleared when no dishes are selected or when the screen
	 * resumes.
	 */
	boolean isClicked = false;

	private void saveOrder() {
		
		helper.getOrderMember(orderCode);
		
		OrderContact contact =helper.getOrderContact(orderCode);
		
		int size = orderdishList.size();
		// With no lines nothing is saved and the button is released at once.
		if (size <= 0) {
			LogAndToast.tt(context, "请选择菜品");
			// 未下单，允许再次点击
			isClicked = false;
		} else if(contact == null){
			LogAndToast.tt(context, "请输入联系人信息");
			Intent intent = new Intent(context, TakeOutInfo.class);
			intent.putExtra("orderCode", orderCode);
			startActivityForResult(intent, 101);
		} else {
			String data = OtherUtil.getYMD();
			OrderingInfo orderingInfo = helper.getOrderByCode(orderCode);
			// Reuses the stored order for this code if there is one, otherwise starts a new
			// record; either way all the fields below are set again.
			if (orderingInfo == null) {
				orderingInfo = new OrderingInfo();
				orderingInfo.setOrderCode(orderCode);
			}
			orderingInfo.setState(0);
			orderingInfo.setData(data);
			orderingInfo.setDeskId(-110);
			orderingInfo.setManagerId(AppContext.MANAGER_ID);
			orderingInfo.setType(3);
			orderingInfo.setDate(OtherUtil.getYMDHM());
			orderingInfo.setTimeMillis(System.currentTimeMillis());
			orderingInfo.setUploadState(0);
			orderingInfo.setData1(AppContext.REAL_NAME);
			orderingInfo.setData8(0);
			orderingInfo.setData4("115");
			orderingInfo.setClientAdd(contact.getAddress());
			orderingInfo.setClientName(contact.getName());
			orderingInfo.setClientPhone(contact.getTel());
			orderingInfo.setClientTime(contact.getTime());
			orderingInfo.setRemark(contact.getRemark());

			// data8 becomes 6 in add-dish mode instead of the 0 set above.
			if (isAddDish) {
				orderingInfo.setData8(6);
			}
			double addPrice = 0;
			double addDisPrice = 0;

			// Every line is saved. In add-dish mode each line is also marked with jiacai 1 and
			// dish state 1, and its subtotal is summed with the same discount-bit rule as
			// calculations.
			for (int i = 0; i < size; i++) {
				OrderDish orderDish = orderdishList.get(i);
				if (isAddDish) {
					orderDish.setJiacai(1);
					orderDish.setDishStat(1);
					double num = Double.parseDouble(orderDish.getNums());
					double p = Arith.cheng(num, orderDish.getTimePrice());
					addPrice = Arith.jia(addPrice, p);
					if ((orderDish.getIsDiscount() & 1) == 1) {
						addDisPrice = Arith.jia(addDisPrice, p);
					}
				}
				helper.saveOrderDish(orderdishList.get(i));
			}
			if (takeoutMoney > 0) {
				orderingInfo.setData5(takeoutMoney+"");
			}
			// Add-dish mode adds the new lines onto the stored price and discount price and
			// updates the record; otherwise price and disPrice from the last calculations run are
			// saved as a new order.
			if (isAddDish) {
				orderingInfo.setUploadState(0);
				orderingInfo.setPrice(Arith.jia(orderingInfo.getPrice(), addPrice));
				orderingInfo.setDiscountPrice(Arith.jia(orderingInfo.getDiscountPrice(), addDisPrice));
				helper.updataOrder(orderingInfo);
			} else {
				orderingInfo.setPrice(price);
				orderingInfo.setDiscountPrice(disPrice);
				helper.saveOrders(orderingInfo);
			}
			// Printing and the success toast come before the screen closes.
			print();
			finish();
		}
	}

	/**
	 * Chooses the printout by mode: PrinterKit with 4 and jiacai() for added dishes, with 12 and
	 * allPrint() for a new order.
	 */
	private void print() {
		if (isAddDish) {
			LogAndToast.tt(context, "加菜成功!");
			PrinterKit kit = new PrinterKit(context, orderCode, 4, true);
			kit.jiacai();
		} else {
			LogAndToast.tt(context, "下单成功!");
			PrinterKit kit = new PrinterKit(context, orderCode, 12, true);
			kit.allPrint();
		}
	}
}
