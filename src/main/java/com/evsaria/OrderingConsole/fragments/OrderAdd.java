/*
 * A fragment screen for building a new order or adding dishes to an existing one. It loads dish
 * types and dishes from DatabaseHelper into one flat menu list, copies tapped dishes into
 * chooseList, and lets the user change quantities and tastes in the selected list. Each change
 * calls qingsuan(null), which recomputes the shown count and total and the fields price and
 * discountPrice. The Next button then runs sub, which saves a new OrderingInfo, or addDish, which
 * raises the stored order's totals. Both end with qingsuan(orderCode), which saves one OrderDish
 * per row, links desks, prints and leaves the screen.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerUI.MyActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class OrderAdd extends Fragment {
	private View view;
	private Context context;
	private GetData getData;
	private DatabaseHelper helper;
	private MyShared myShared;
	private List<DishTypeInfo> typeList = new ArrayList<>();
	private List<DishInfo> dishList = new ArrayList<>();
	private TypeAdapter typeAdapter;
	/**
	 * Position in dishList of each loaded type's header row, in load order; the type list's click
	 * listener uses it to scroll the menu.
	 */
	private ArrayList<Integer> typeIndexList = new ArrayList<>();
	private MenuAdapter menuAdapter;
	/**
	 * Rows the user has picked; each is a copy of a menu DishInfo whose count (plus countL for
	 * unit code 2) holds the chosen quantity.
	 */
	private ArrayList<DishInfo> chooseList = new ArrayList<>();
	private SelectedAdapter selectedAdapter;
	private ListView listType, listMenu, listSelected;
	private TextView selectedCount, selectedPrice, takeMoney;
	private LinearLayout takeLL;
	/**
	 * Read from the arguments; -110 makes the screen a takeout that reads client fields, and -111
	 * means several desks listed in deskIds.
	 */
	private int deskId;
	private String deskIds;
	private String deskName;
	/**
	 * Index of the highlighted type row; TypeAdapter paints it white and the others gray.
	 */
	private int typeSelected = 0;
	private boolean isTakeOut;
	private String clientName, clientRemark, clientAdd, clientPhone, clientTime;
	private String mOrderCode;
	private boolean isKeep = true;
	/**
	 * Set by initView when shared setting index 7 is 1; then a takeout with no client name gets no
	 * warning, and a saved order opens CheckOut instead of popping back.
	 */
	private boolean isKuai;
	private boolean isAddDish;
	/**
	 * Total and discountable total from the latest qingsuan run; sub stores them in the new order
	 * and addDish adds them to the existing one.
	 */
	private double price;
	private double discountPrice;
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Back keeps the selection (isKeep) and pops this fragment.
			case R.id.snack_orderList:
				isKeep = true;
				MyActivity.fragmentManager.popBackStack();
				break;
			case R.id.next:
				boolean isResetTime = false;
				int timeUnitQuantity = 0;
				// Rows priced by time (TIME_UNIT_CODE) are counted: any such row makes addDish
				// reset the order's start time, and more than one blocks submission.
				for (int i=0;i<chooseList.size();i++){
					if (chooseList.get(i).getUnitCode() == AppContext.TIME_UNIT_CODE){
						isResetTime = true;
						timeUnitQuantity++;
					}
				}
				if (timeUnitQuantity>1){
					LogAndToast.tt(context, "不能同时添加两个以上计时菜品！");
					break;
				}
				if (chooseList.size() < 1) {
					LogAndToast.tt(context, "请选择菜品！");
				} else {
					LogAndToast.i(deskId+" "+clientName+" is"+isKuai);
					// A takeout (deskId -110) needs a client name; without one nothing is
					// submitted, and the warning appears only when isKuai is false.
					if (deskId == -110
							&& (clientName == null || clientName.equals(""))) {
						if (!isKuai){
							LogAndToast.tt(context, "请输入外卖地址、姓名、电话！");
						}
					} else {
						// isClick stays true once set, so further taps on Next do not submit the
						// same selection again in this fragment instance.
						if (!isClick) {
							isClick = true;
							if (isAddDish) {
								addDish(isResetTime);
							} else {
								sub();
							}
						}
					}
				}
				break;
			// The edit button shown in takeout mode also pops back to the previous screen.
			case R.id.snack_edit_add:
				MyActivity.fragmentManager.popBackStack();
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		getData = new GetData(context);
		helper = new DatabaseHelper(context);
		myShared = new MyShared(context);
		view = inflater.inflate(R.layout.fg_order_add_all, container, false);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// OtherUtil.sendToUp is handed the context every time the fragment pauses, including when
		// it leaves after an order is placed.
		LogAndToast.i("uploaddata");
		OtherUtil.sendToUp(context);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Arguments are reread on every resume; with no arguments the fragment pops itself and
		// deskId keeps its previous value.
		Bundle bundle = getArguments();
		if (bundle != null) {
			deskId = bundle.getInt("deskId");
			deskName = bundle.getString("deskName");
			isAddDish = bundle.getBoolean("isAddDish");
			mOrderCode = bundle.getString("orderCode");
		} else {
			MyActivity.fragmentManager.popBackStack();
		}
		if (deskId == -110) {
			isTakeOut = true;
			clientName = bundle.getString("deskName");
			clientAdd = bundle.getString("clientAdd");
			clientRemark = bundle.getString("clientRemark");
			clientPhone = bundle.getString("clientPhone");
			clientTime = bundle.getString("clientTime");
		}
		// Desk names are joined with a leading comma that substring(1) strips, e.g. deskIds "3,5"
		// builds ",A,B" and then "A,B".
		if (deskId == -111) {
			deskIds = bundle.getString("deskIds");
			String[] de = deskIds.split(",");
			deskName = "";
			for (int i = 0; i < de.length; i++) {
				deskName += ","
						+ helper.getDeskById(Integer.parseInt(de[i])).getName();
			}
			deskName = deskName.substring(1);
		}
		initView();
	}

	/**
	 * Binds the buttons and the three lists, then reloads the menu. The desk label shows the
	 * takeout text plus the client name when AppContext.tack_mode is 1, otherwise deskName, and a
	 * fixed hall label when shared setting index 7 is 1.
	 */
	private void initView() {
		TextView desk = (TextView) view.findViewById(R.id.snack_choose_desk);
		if (AppContext.tack_mode == 1) {
			desk.setText(getString(R.string.take_out));
			Button editAdd = (Button) view.findViewById(R.id.snack_edit_add);
			editAdd.setVisibility(View.VISIBLE);
			editAdd.setOnClickListener(click);
			if (clientName != null) {
				desk.setText(desk.getText() + "\r\n" + clientName);
			}

		} else {
			desk.setText(deskName);
		}
		if (myShared.getMs()[7] == 1){
			desk.setText("大 厅");
			isKuai = true;
		}
		Button back = (Button) view.findViewById(R.id.snack_orderList);
		back.setOnClickListener(click);
		Button next = (Button) view.findViewById(R.id.next);
		next.setOnClickListener(click);
		if (isAddDish) {
			next.setText("加 菜");
		}
		Button refresh = (Button) view.findViewById(R.id.dish_refresh);
		refresh.setOnClickListener(click);
		selectedCount = (TextView) view.findViewById(R.id.snack_select_count);
		selectedPrice = (TextView) view.findViewById(R.id.snack_select_price);
		takeMoney = (TextView) view.findViewById(R.id.snack_take_money);
		takeLL = (LinearLayout) view.findViewById(R.id.snack_take_ll);
		listSelected = (ListView) view.findViewById(R.id.snack_selected);

		listType = (ListView) view.findViewById(R.id.snack_type);
		listType.setOnItemClickListener(typeItemClick);
		typeAdapter = new TypeAdapter();
		listType.setAdapter(typeAdapter);

		listMenu = (ListView) view.findViewById(R.id.snack_menu);
		menuAdapter = new MenuAdapter();
		listMenu.setAdapter(menuAdapter);
		listMenu.setOnItemClickListener(menuItemClick);

		getType();
		if (!isKeep) {
			chooseList = new ArrayList<>();
			isKeep = false;
		}
		// A new SelectedAdapter is attached on each resume, bound to whatever chooseList holds at
		// that point.
		selectedAdapter = new SelectedAdapter();
		listSelected.setAdapter(selectedAdapter);
		listSelected.setOnItemClickListener(selectedItemClick);
	}

	/**
	 * 获取菜品
	 */
	private void getType() {
		// dishList and typeIndexList are cleared before getDish refills them, so a resume does not
		// append a second copy of the menu.
		typeList = helper.getDishType();
		typeAdapter.notifyDataSetChanged();
		dishList = new ArrayList<>();
		typeIndexList = new ArrayList<>();
		if (typeList != null) {
			getDish();
		}
	}

	/**
	 * Flattens types and dishes into dishList, with a header row before each type's dishes; e.g.
	 * type A with 3 dishes and type B with 2 give [hA,a1,a2,a3,hB,b1,b2] and typeIndexList [0,4].
	 */
	private void getDish() {
		int c = typeList.size();
		dishList = new ArrayList<>();
		for (int i = 0; i < c; i++) {
			int tid = typeList.get(i).getTypeId();
			// A type whose typeId is 0 falls back to its own id when its dishes are looked up.
			if (tid == 0) {
				tid = typeList.get(i).getId();
			}
			List<DishInfo> dishs = helper.getDishList(tid);
			// A type whose dish list is null gets neither a header row nor an index entry.
			if (dishs != null) {
				typeIndexList.add(dishList.size());
				// Header rows are marked by id -100 and carry only the type name; MenuAdapter
				// draws them as titles and menuItemClick ignores them.
				DishInfo info = new DishInfo();
				info.setId(-100);
				info.setName(typeList.get(i).getTypeName());
				dishList.add(info);
				dishList.addAll(dishs);
			}
		}
		menuAdapter.notifyDataSetChanged();
	}

	boolean isRemoveing;

	/**
	 * Recomputes totals over chooseList; with a null orderCode it only updates the display, and
	 * with an order code it also saves each row as an OrderDish, links desks, prints and leaves
	 * the screen. Returns true only when rows exist.
	 */
	private boolean qingsuan(String orderCode) {
		boolean z = false;
		ImageView tishi = (ImageView) view.findViewById(R.id.snack_tishi);
		if (chooseList.size() > 0) {
			tishi.setVisibility(View.GONE);
			int c = 0;
			double p = 0;
			discountPrice = 0;
			for (int i = 0; i < chooseList.size(); i++) {
				DishInfo info = chooseList.get(i);
				c += info.getCount();
				double xiao;
				// A unit code 2 row is priced by whole and tenth parts read as one decimal, e.g.
				// count 1 and countL 5 give 1.5, times a price of 20.0 gives 30.0.
				if (info.getUnitCode() == 2){//斤计算价格
					double count = Double.parseDouble(info.getCount()+"."+info.getCountL());
					// orderDish is a shared field: these setters run on display-only calls too,
					// and on saving runs the same object is refilled and saved once per row.
					orderDish.setNums(String.valueOf(count).replace('.', ','));
					orderDish.setFoodUnits(info.getCount()+"."+info.getCountL()+"斤");
					xiao = Arith.cheng(Double.parseDouble(info
							.getTimePrice()),count);
				}else{
					// Stock is reduced only for state 0 rows on saving runs, and only when enough
					// remains, e.g. amount 5 and count 2 store 3; unit code 2 rows leave stock
					// alone.
					if (info.getState() == 0) {
						float amount = info.getAmount();
						if (amount >= info.getCount() && orderCode != null) {
							info.setAmount(
									amount - info.getCount());
							helper.updateDish(info);
						}
					}
					orderDish.setNums(String.valueOf(info.getCount()));
					orderDish.setFoodUnits(info.getCount() + info.getUnitCodename());
					xiao = Arith.cheng(Double.parseDouble(info
							.getTimePrice()), info.getCount());
				}
				// Bit 1 of isDiscount marks a row as discountable; e.g. two rows at 12.0 with
				// count 2, one of them flagged, give p 48.0 and discountPrice 24.0.
				if ((info.getIsDiscount() & 1) == 1) {
					discountPrice += xiao;
				}
				p = Arith.jia(p, xiao);
				if (orderCode != null) {
					// Chosen tastes are joined with commas, e.g. [a, b] becomes "a,b"; a row with
					// none stores an empty string.
					String teast = "";
					if (info.getCheckkouwei() != null) {
						String douhao = "";
						for (int t = 0; t < info.getCheckkouwei().size(); t++) {
							teast += douhao + info.getCheckkouwei().get(t);
							douhao = ",";
						}
					}
					orderDish.setIsDiscount(info.getIsDiscount());
					orderDish.setDishId(info.getDishId());
					orderDish.setTastes(teast);
					orderDish.setOrderCode(orderCode);
					orderDish.setTimePrice(Double.parseDouble(info
							.getTimePrice()));
					orderDish.setData6(Double.parseDouble(info.getTimePrice()) + "");
					orderDish.setDishStat(0);
					orderDish.setData1(System.currentTimeMillis() + "");
					orderDish.setData7(info.getTypeId());
					// Rows added to an existing order get jiacai 1 and dishStat 1 instead of
					// dishStat 0.
					if (isAddDish) {
						orderDish.setJiacai(1);
						orderDish.setDishStat(1);
					}
					orderDish.setData3(AppContext.MANAGER_ID+"");
					helper.saveOrderDish(orderDish);
					// Desk links are saved once per row, for each id in deskIds when deskId is
					// -111.
					if (deskId == -111) {
						String[] de = deskIds.split(",");
						for (int d = 0; d < de.length; d++) {
							helper.saveOrderDesk(Integer.parseInt(de[d]),
									orderCode, null);
						}
					} else {
						helper.saveOrderDesk(deskId, orderCode, null);
					}
					// leave this screen only once, after the last dish is saved
					if (i == chooseList.size() - 1) {
						// With isKuai the stored order's code, price, discount and desk go to
						// CheckOut, which is added on top of this screen.
						if (isKuai){
							OrderingInfo orderingInfo = helper.getOrderByCode(orderCode);
							FragmentTransaction ft = getFragmentManager().beginTransaction();
							Fragment checkOut = new CheckOut();
							Bundle bundle = new Bundle();
							bundle.putString("orderCode",orderingInfo.getOrderCode());
							bundle.putDouble("yinshou",orderingInfo.getPrice());
							bundle.putDouble("zhekou",orderingInfo.getDiscountPrice());
							bundle.putInt("deskId",orderingInfo.getDeskId());
							bundle.putBoolean("isKuai",isKuai);
							checkOut.setArguments(bundle);
							ft.add(MyActivity.body, checkOut);
							ft.addToBackStack(null);
							ft.commit();
						}else {
							MyActivity.fragmentManager.popBackStack();
						}
					}
					// The toast and printing also wait for the last row; an added-dish run calls
					// PrinterKit.jiacai and a new order calls allPrint.
					if (i == chooseList.size() - 1) {
						if (isAddDish) {
							LogAndToast.tt(context, "加菜成功!");
							PrinterKit kit = new PrinterKit(context, orderCode,
									4, isTakeOut);
							kit.jiacai();
						} else {
							LogAndToast.tt(context, "下单成功!");
							PrinterKit kit = new PrinterKit(context, orderCode,
									12, isTakeOut);
							kit.allPrint();
						}
					}
				}
			}
			// The count sums only the whole part of each row, so a 1.5 weight row adds 1.
			selectedCount.setText(c + "");
			selectedPrice.setText(p + "");
			// Takeout screens also show helper.getTakeMoney for the new total; sub later stores
			// that shown text in data5.
			if (isTakeOut) {
				double tm = helper.getTakeMoney(p);
				takeLL.setVisibility(View.VISIBLE);
				takeMoney.setText(tm + "");
			}
			price = p;
			z = true;
		} else {
			// With no rows the hint image shows, the expanded row closes and both totals read 0,
			// while price and discountPrice keep their last values.
			tishi.setVisibility(View.VISIBLE);
			flagJJ = -1;
			selectedCount.setText("0");
			selectedPrice.setText("0");
		}
		return z;
	}

	/**
	 * 提交订单
	 */
	private void sub() {
		// Builds and saves a new order from the last computed totals, then lets qingsuan save its
		// dishes; both steps depend on price and discountPrice already being current.
		MyShared myShared = new MyShared(context);
		String code = helper.getLastNum(); // 最后一个订单号
		LogAndToast.i("code1 " + code);
		// The daily number continues from the last stored one, zero-padded to three digits, e.g.
		// "007" becomes "008"; "-1" or "null" starts at "001".
		if (code.equals("-1") || code.equals("null")) {
			code = "001";
		} else {
			int i = Integer.parseInt(code);
			i++;
			code = String.format("%1$03d", i);
		}
		LogAndToast.i("code2 " + code);
		String data = OtherUtil.getYMD();
		// The order code is the shared prefix from getDH followed by the
		// StringUtils.tentoThirtysix result for shopId and the current time.
		String orderCode = myShared.getDH()
				+ StringUtils
						.tentoThirtysix(AppContext.shopId + System.currentTimeMillis());
		OrderingInfo orderingInfo = new OrderingInfo();
		orderingInfo.setOrderCode(orderCode);
		orderingInfo.setData(data);
		orderingInfo.setNum(code);
		orderingInfo.setDeskId(deskId);
		orderingInfo.setPrice(price);
		orderingInfo.setDiscountPrice(discountPrice);
		orderingInfo.setManagerId(AppContext.MANAGER_ID);
		// Type 2 by default; a takeout becomes type 3 and needs a client name, otherwise sub
		// returns before anything is saved.
		orderingInfo.setType(2);
		orderingInfo.setDate(OtherUtil.getYMDHM());
		orderingInfo.setTimeMillis(System.currentTimeMillis());
		orderingInfo.setUploadState(0);
		orderingInfo.setData1(AppContext.REAL_NAME);
		orderingInfo.setData5(takeMoney.getText()+"");
		if (deskId == -111) {
			orderingInfo.setDeskIds(deskIds);
		}

		if (isTakeOut) {
			if (clientName == null || clientName.equals("")) {
				LogAndToast.tt(context, "请输入外送信息");
				return;
			}
			orderingInfo.setClientName(clientName);
			orderingInfo.setClientPhone(clientPhone);
			orderingInfo.setClientAdd(clientAdd);
			orderingInfo.setClientTime(clientTime);
			orderingInfo.setRemark(clientRemark);
			orderingInfo.setType(3);
		}
		orderingInfo.setData8(0);
		// The order row is saved before qingsuan so the getOrderByCode lookup on its isKuai path
		// can find it.
		helper.saveOrders(orderingInfo);
		boolean b = qingsuan(orderCode);
		// A fresh OrderDish is set up only when rows were saved, so the next order starts from
		// empty dish fields.
		if (b) {
			orderDish = new OrderDish();
		}
	}

	/**
	 * 加菜
	 */
	private void addDish(boolean isReset) {
		// The totals from the last display run are added to the order's stored price and discount
		// before the new dishes are saved. The order is updated only if rows are selected.
		OrderingInfo info = helper.getOrderByCode(mOrderCode);
		double pr = info.getPrice();
		double di = info.getDiscountPrice();
		info.setPrice(Arith.jia(pr, price));
		info.setDiscountPrice(Arith.jia(di, discountPrice));
		info.setUploadState(0);
		info.setManagerId(AppContext.MANAGER_ID);
		info.setData8(6);
		if (chooseList.size() > 0) {
			if (isReset){
				//如果含有计时菜品，把下单时间设置成当前时间
				info.setTimeMillis(System.currentTimeMillis());
				info.setData6("0");
			}
			helper.updataOrder(info);
		}
		// qingsuan saves the new rows under mOrderCode, flagged as added dishes, and prints them
		// through PrinterKit.jiacai.
		qingsuan(mOrderCode);

	}

	private boolean isClick;

	/**
	 * 功能简介：类型的LISTVIEW适配器<br>
	 */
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.snack_type_item, null);
				vh = new ViewHolder();
				vh.name = (TextView) convertView
						.findViewById(R.id.snack_type_name);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.name.setText(typeList.get(position).getTypeName());
			if (position == typeSelected) {
				convertView.setBackgroundColor(getResources().getColor(
						R.color.img_white));
			} else {
				convertView.setBackgroundColor(getResources().getColor(
						R.color.gray));
			}
			return convertView;
		}

		class ViewHolder {
			TextView name;
		}
	}

	AdapterView.OnItemClickListener typeItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Taps past the recorded header positions are ignored; otherwise the menu scrolls to
			// that header and the type list redraws its highlight.
			if (position < typeIndexList.size()) {
				listMenu.setSelection(typeIndexList.get(position));
				typeSelected = position;
				typeAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * 功能简介：菜品的adapter<br>
	 */
	private class MenuAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return dishList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.snack_menu_item, null);
				vh = new ViewHolder();
				vh.name = (TextView) convertView
						.findViewById(R.id.snack_menu_name);
				vh.price = (TextView) convertView
						.findViewById(R.id.snack_menu_price);
				vh.title = (TextView) convertView
						.findViewById(R.id.snack_menu_title_name);
				vh.danw = (TextView) convertView.findViewById(R.id.snack_menu_dw);
				vh.rl = (RelativeLayout) convertView
						.findViewById(R.id.snack_menu_title);
				vh.body = (RelativeLayout) convertView
						.findViewById(R.id.snack_menu_body);
				vh.count = (TextView) convertView
						.findViewById(R.id.snack_menu_count);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			DishInfo dishInfo = dishList.get(position);
			if (dishInfo.getId() == -100) {
				vh.rl.setVisibility(View.VISIBLE);
				vh.body.setVisibility(View.GONE);
				vh.title.setText(dishInfo.getName());
			} else {
				vh.rl.setVisibility(View.GONE);
				vh.body.setVisibility(View.VISIBLE);
				vh.name.setText(dishInfo.getName());
				// The time price is shown only when both start and stop dates are set and
				// TimeUtil.isInTime places now inside that window; otherwise the normal price is
				// shown.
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
			// State 0 dishes show their remaining stock amount; other states hide it.
			if (dishInfo.getState() == 0) {
				vh.count.setVisibility(View.VISIBLE);
				vh.count.setText(dishInfo.getAmount() + "");
			} else {
				vh.count.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView price;
			TextView title;
			TextView danw;
			RelativeLayout rl;
			RelativeLayout body;
			TextView count;
		}
	}

	AdapterView.OnItemClickListener menuItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DishInfo dInfo = dishList.get(position);
			// The tapped dish is copied, so counts and tastes set on the chosen row leave the
			// menu's entry unchanged.
			DishInfo info = new DishInfo();
			info.setId(dInfo.getId());
			info.setDishId(dInfo.getDishId());
			info.setName(dInfo.getName());
			info.setTastes(dInfo.getTastes());
			info.setKitId(dInfo.getKitId());
			info.setUnitsNameByCode(dInfo.getUnitsNameByCode());
			info.setUnitCode(dInfo.getUnitCode());
			info.setUnitCodename(dInfo.getUnitCodename());
			info.setPrice(dInfo.getPrice());
			info.setTimePrice(dInfo.getTimePrice());
			// Outside its time window a dish is charged at its normal price, as the menu shows.
			if (dInfo.getStartDate() != 0 && dInfo.getStopDate() != 0
					&& !TimeUtil.isInTime(dInfo.getStartDate(), dInfo.getStopDate(),
							dInfo.getStartTime(), dInfo.getStopTime())) {
				info.setTimePrice(dInfo.getPrice() + "");
			}
			info.setAmount(dInfo.getAmount());
			info.setState(dInfo.getState());
			info.setIsDiscount(dInfo.getIsDiscount());
			info.setTypeId(dInfo.getTypeId());
			if (dInfo.getId() != -100) {
				int c = chooseList.size();
				boolean isS = false;
				// Only dishes without tastes merge into an existing row with the same dishId; a
				// dish with tastes is added as a new row so each row can hold its own tastes.
				if (dInfo.getTastes().equals("")) {
					for (int i = 0; i < c; i++) {
						if (chooseList.get(i).getDishId() == dInfo.getDishId()) {
							isS = true;
							// Merging adds 1 while stock allows (state 0 and count below amount)
							// or at any count for state 1, e.g. amount 3 and count 3 leave the row
							// as is; a time-priced row is not increased and a toast is shown.
							if ((chooseList.get(i).getCount() < info
									.getAmount() && info.getState() == 0)
									|| info.getState() == 1) {
								if (chooseList.get(i).getUnitCode() != AppContext.TIME_UNIT_CODE){
									chooseList.get(i).setCount(
											chooseList.get(i).getCount() + 1);
									selectedAdapter.notifyDataSetChanged();
								}else {
									LogAndToast.tt(context,"同一个服务费只能选择一个");
								}
							}
							break;
						}
					}
				}
				// A new row starts at count 1 if the dish has stock or is state 1, and the
				// selected list scrolls to it.
				if (!isS) {
					if ((info.getAmount() > 0 && info.getState() == 0)
							|| info.getState() == 1) {
						info.setCount(1);
						chooseList.add(info);
						selectedAdapter.notifyDataSetChanged();
						listSelected.setSelection(chooseList.size() - 1);
					}
				}
				// A display-only run refreshes the totals after each tap on a dish row.
				qingsuan(null);
			}
		}
	};

	/**
	 * 功能简介：已选择菜品的adapter<br>
	 */
	private class SelectedAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return chooseList.size();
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
			ViewHolder vh;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.snack_selected_item, null);
				vh = new ViewHolder();
				vh.name = (TextView) convertView
						.findViewById(R.id.snack_selected_name);
				vh.price = (TextView) convertView
						.findViewById(R.id.snack_selected_price);
				vh.count = (TextView) convertView
						.findViewById(R.id.snack_count);
				vh.jinCount = (TextView) convertView.findViewById(R.id.snack_jin);
				vh.jia = (TextView) convertView.findViewById(R.id.snack_jia);
				vh.danw = (TextView) convertView
						.findViewById(R.id.snack_selected_dw);
				vh.relativeJJ = (RelativeLayout) convertView.findViewById(R.id.snack_jj);
				vh.relativeJL = (RelativeLayout) convertView.findViewById(R.id.snack_selected_jl);
				vh.linearKW = (LinearLayout) convertView.findViewById(R.id.snack_se_kw);
				vh.scrollView = (HorizontalScrollView) convertView.findViewById(R.id.snack_SV);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			DishInfo dishInfo = chooseList.get(position);
			vh.name.setText(dishInfo.getName());
			vh.price.setText(dishInfo.getPrice() + "");
			// Unit code 2 rows show "whole.tenth" in the count and fill the separate whole and
			// tenth fields used by the steppers.
			if (dishInfo.getUnitCode() == 2){
				vh.count.setText(dishInfo.getCount()+"."+dishInfo.getCountL());
				vh.jinCount.setText(dishInfo.getCount()+"");
				((TextView) convertView.findViewById(R.id.snack_liang)).setText(dishInfo.getCountL() + "");
			}else{
				vh.count.setText(dishInfo.getCount() + "");
			}
			vh.danw.setText(dishInfo.getUnitCodename());
			// Only the row at flagJJ is expanded: weight rows get the whole and tenth steppers
			// without the plain plus, other rows get the plain plus, and TIME_UNIT_CODE rows get
			// no minus block.
			if(flagJJ == position){
				if (dishInfo.getUnitCode() == 2) {
					vh.relativeJL.setVisibility(View.VISIBLE);
					if (dishInfo.getUnitCode() != AppContext.TIME_UNIT_CODE) {
						vh.relativeJJ.setVisibility(View.VISIBLE);
					}
					vh.jia.setVisibility(View.GONE);
				}else {
					if (dishInfo.getUnitCode() != AppContext.TIME_UNIT_CODE) {
						vh.relativeJJ.setVisibility(View.VISIBLE);
					}
					vh.jia.setVisibility(View.VISIBLE);
				}
			}else{
				vh.relativeJJ.setVisibility(View.GONE);
				vh.relativeJL.setVisibility(View.GONE);
				vh.scrollView.setVisibility(View.GONE);
			}
			ArrayList<String> yxKw = dishInfo.getCheckkouwei();
			String taste = dishInfo.getTastes();
			// Taste checkboxes are built from the comma-separated tastes only for the expanded
			// row, checked where the row's stored tastes contain them.
			if (!taste.equals("") && flagJJ == position){
				vh.scrollView.setVisibility(View.VISIBLE);
				vh.linearKW.removeAllViews();
				String[] tastes = taste.split(",");
				for (int t = 0; t < tastes.length; t++) {
					CheckBox ck = new CheckBox(context);
					ck.setTextColor(getResources().getColor(R.color.black));
					ck.setText(tastes[t]);
					ck.setTag(position);
					if (yxKw != null) {
						if (yxKw.contains(tastes[t])) {
							ck.setChecked(true);
						} else {
							ck.setChecked(false);
						}
					} else {
						ck.setChecked(false);
					}
					// Each checkbox edits yxKw1, the working copy set when the row was opened, and
					// assigns it to the row found from the checkbox tag.
					ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								yxKw1.add(buttonView.getText().toString());
							} else {
								yxKw1.remove(buttonView.getText().toString());
							}
							chooseList.get(Integer.parseInt(buttonView.getTag()
									.toString())).setCheckkouwei(yxKw1);
						}
					});
					vh.linearKW.addView(ck);
				}
			}else{
				vh.scrollView.setVisibility(View.GONE);
			}
			// Clearing isRemoveing on each redraw lets the minus button remove a row again once
			// the list has refreshed.
			isRemoveing = false;
			return convertView;
		}
		class ViewHolder {
			TextView name, price, count ,jian, jia, danw,id,jinCount;
			RelativeLayout relativeJJ,relativeJL;
			LinearLayout linearKW;
			HorizontalScrollView scrollView;
		}
	}
	/**
	 * Working taste list of the expanded row; selectedItemClick replaces it each time a row is
	 * opened.
	 */
	ArrayList<String> yxKw1 = new ArrayList<>();
	/**
	 * Position of the expanded row in the selected list, or -1 when none is open.
	 */
	int flagJJ = -1;
	AdapterView.OnItemClickListener selectedItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// The taste selection starts from the row's current tastes each time a row is opened,
			// and every check or uncheck replaces that row's taste list.
			yxKw1 = new ArrayList<>();
			if (chooseList.get(position).getCheckkouwei() != null) {
				yxKw1.addAll(chooseList.get(position).getCheckkouwei());
			}
			RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.snack_jj);
			flagJJ = position;
			selectedAdapter.notifyDataSetChanged();
			TextView jia = (TextView) view.findViewById(R.id.snack_jia);
			TextView jian = (TextView) view.findViewById(R.id.snack_jian);
			TextView jjian = (TextView) view.findViewById(R.id.jin_jian);
			TextView jjia = (TextView) view.findViewById(R.id.jin_jia);
			TextView ljian = (TextView) view.findViewById(R.id.liang_jian);
			TextView ljia = (TextView) view.findViewById(R.id.liang_jia);
			TextView jin = (TextView) view.findViewById(R.id.snack_jin);
			TextView liang = (TextView) view.findViewById(R.id.snack_liang);
			// Each button is tagged with the row position so its handler finds the chooseList
			// entry.
			jia.setTag(position);
			jian.setTag(position);
			jjia.setTag(position);
			jjian.setTag(position);
			ljia.setTag(position);
			ljian.setTag(position);
			jin.setTag(position);
			liang.setTag(position);
			final TextView jjCount = (TextView) view.findViewById(R.id.snack_count);
			// Shared scratch for the handlers: [0] the plain count, [1] the whole part and [2] the
			// tenth part of a weight row, each reread from the shown text before changing.
			final int[] count = new int[3];
			jia.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Plus reads the shown count and raises it under the same stock rule as menu
					// taps, e.g. amount 3 with 3 shown leaves it at 3.
					count[0] = Integer.parseInt(jjCount.getText().toString() + "");
					if ((count[0] < chooseList.get((int) v.getTag())
							.getAmount() && chooseList.get(
							(int) v.getTag()).getState() == 0)
							|| chooseList.get((int) v.getTag()).getState() == 1) {
						count[0]++;
						jjCount.setText(count[0] + "");
						chooseList.get((int) v.getTag()).setCount(count[0]);
						selectedAdapter.notifyDataSetChanged();
						qingsuan(null);
					}
				}
			});
			jian.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For a weight row only the whole part before the dot is used, so "2.5"
					// becomes "1.5", while "1.5" or "0.5" ends at 0 and removes the row.
					String jj = jjCount.getText().toString();
					String[] strings = jj.split("\\.");
					if (strings.length>1){
						jj = strings[0];
					}
					count[0] = Integer.parseInt(jj);
					if (count[0] > 0) {
						count[0]--;
						if (strings.length>1){
							jjCount.setText(count[0] + "."+strings[1]);
						}else {
							jjCount.setText(count[0] + "");
						}
						chooseList.get((int) v.getTag()).setCount(count[0]);
					}
					// isRemoveing allows one removal until the adapter redraws; resetting flagJJ
					// closes the expanded row.
					if (count[0] == 0 && !isRemoveing) {
						isRemoveing = true;
						chooseList.remove(chooseList
								.get((int) v.getTag()));
						flagJJ = -1;
						selectedAdapter.notifyDataSetChanged();
					}
					qingsuan(null);
				}
			});
			jjia.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The whole part rises with no stock check, and the count text becomes
					// "whole.tenth".
					count[1] = Integer.parseInt(jin.getText().toString() + "");
					count[2] = Integer.parseInt(liang.getText().toString()+"");
					count[1]++;
					jin.setText(count[1] + "");
					jjCount.setText(count[1]+"."+count[2]);
					chooseList.get((int) v.getTag()).setCount(count[1]);
					qingsuan(null);
				}
			});
			ljia.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					count[1] = Integer.parseInt(jin.getText().toString() + "");
					count[2] = Integer.parseInt(liang.getText().toString()+"");
					count[2]++;
					// The tenth part wraps from 9 to 0 without changing the whole part, e.g. 1.9
					// becomes 1.0.
					if (count[2] == 10){
						count[2]=0;
					}
					liang.setText(count[2] + "");
					jjCount.setText(count[1]+"."+count[2]);
					chooseList.get((int) v.getTag()).setCountL(count[2]);
					qingsuan(null);
				}
			});
			// Lowering the whole part stops at 0 and does not remove the row; only the plain minus
			// removes rows.
			jjian.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					count[1] = Integer.parseInt(jin.getText().toString() + "");
					count[2] = Integer.parseInt(liang.getText().toString()+"");
					if(count[1]>0){
						count[1]--;
						jin.setText(count[1] + "");
						jjCount.setText(count[1]+"."+count[2]);
						chooseList.get((int) v.getTag()).setCount(count[1]);
					}
					qingsuan(null);
				}
			});
			ljian.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					count[1] = Integer.parseInt(jin.getText().toString() + "");
					count[2] = Integer.parseInt(liang.getText().toString()+"");
					// The tenth part stops at 0; like the other steppers it recomputes totals even
					// when nothing changed.
					if(count[2]>0){
						count[2]--;
						liang.setText(count[2] + "");
						jjCount.setText(count[1]+"."+count[2]);
						chooseList.get((int) v.getTag()).setCountL(count[2]);
					}
					qingsuan(null);
				}
			});
		}
	};
	/**
	 * Shared OrderDish filled by qingsuan on every run; sub replaces it after a successful save.
	 */
	OrderDish orderDish = new OrderDish();
	Comparator comp = new Comparator() {
		@Override
		public int compare(Object lhs,Object rhs) {
			DishInfo info = (DishInfo) lhs;
			DishInfo info2 = (DishInfo) rhs;
			return info.getTypeId() - info2.getTypeId();
		}
	};
}
