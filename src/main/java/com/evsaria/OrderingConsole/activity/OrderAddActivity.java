/*
 * Builds or extends an order by letting staff pick dishes from a type list, a dish list and an
 * on-screen T9 search, collecting them as OrderDish rows in orderdishList. That list is shared by
 * SelectedAdapter, calculations() and saveOrder(), so every change to it is followed by a notify
 * and a recalculation of count and totals. A plain dish is added directly by takeDish(), a set
 * meal returns from SetMealActivity (request 909), and a chosen row is edited through
 * MenuSetActivity (request 908). Confirming calls saveOrder(), for fast-food orders possibly after
 * MenuSetActivity supplies a number (request 910). saveOrder() writes the rows, starts timers for
 * time-priced dishes, updates the order totals, uploads, prints or opens checkout, and closes the
 * screen.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.evsaria.OrderingConsole.Utils.OrderUtil;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTimer;
import com.evsaria.OrderingConsole.managerData.info.DishTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroup;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishCoosed;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishs;
import com.evsaria.OrderingConsole.managerData.tableRelationships.DishAndType;
import com.evsaria.OrderingConsole.myView.T9KeyBoard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 创建订单界面
 */

@ContentView(R.layout.order_add_activity)
public class OrderAddActivity extends Activity {
    private DatabaseHelper helper;
    private Context context;

    /**
     * 逻辑变量
     */
    private boolean isAddDish;//加菜
    private boolean isAdvance;//预订单
    private boolean isKFC;//KFC快餐
    private String orderCode;//订单号
    private int deskId;//桌台ID
    private String deskName;//桌台名
    private int managerId;//员工id

    /**************
     * 菜单选择结构
     ******************/
    private List<DishTypeInfo> typeList = new ArrayList<DishTypeInfo>();//菜单分类的列表
    private ArrayList<Integer> typeIndexList = new ArrayList<Integer>();
    private TypeAdapter typeAdapter;
    private int typeSelected = 0;//菜单分类选中的下标
    private List<DishInfo> dishList = new ArrayList<DishInfo>();//菜品列表
    private List<DishInfo> chooseList = new ArrayList<DishInfo>();//菜品列表

    private int dishSelected;//菜品列表选中的下标
    /**
     * Written by selectItemClick and read back in onActivityResult for request 908, so it must
     * still point at the same row when the edit screen returns.
     */
    private int dishSelectedId;//已选菜品列表选中的下标
    /**
     * A new instance is created on every getMenu call; the T9 listener only notifies it, so it
     * shows whatever dishList currently holds.
     */
    private MenuAdapter menuAdapter;
    private SelectedAdapter selectedAdapter;
    /*************
     * 额外价格头信息
     ****************/
    private double price = 0;//总价格
    /**
     * Sum of the subtotals whose isDiscount has bit 0x01 set, rebuilt by calculations(); saveOrder
     * stores it as the discount price of a new order.
     */
    private double disPrice = 0;//折扣价格
    /*************
     * ListView, textView, imageView等
     ****************************/
    @ViewInject(R.id.snack_type)
    private ListView typeLv;//分类
    @ViewInject(R.id.snack_menu)
    private ListView menuLv;//菜品
    @ViewInject(R.id.snack_selected)
    private ListView listSelected;
    /*******
     * 分类的选中名称
     *****************/
    @ViewInject(R.id.snack_type_name)
    private TextView typeName;
    /*******
     * 已选菜品的数量和价格等
     *******************/
    @ViewInject(R.id.snack_select_count)
    private TextView menuCount;
    @ViewInject(R.id.snack_select_price)
    private TextView menuPrice;

    /**************** 已点菜品为0时的提示 *********************************/
    @ViewInject(R.id.snack_tishi)
    private ImageView tishi;
    @ViewInject(R.id.iv_line)
    private ImageView line;

    /****************
     * 键盘
     *******************************************/
    @ViewInject(R.id.t9_key)
    private T9KeyBoard t9KeyBoard;
    private MyShared myShared;
    /**
     * Type shown last by getMenu; the T9 listener and the add-dish paths reload it to bring back
     * the normal menu after a search.
     */
    private int typeID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any field marked with ViewInject is used, because the list views and the
        // keyboard are filled in here.
        ViewUtils.inject(this);

        context = this;
        helper = new DatabaseHelper(context);
        myShared = new MyShared(context);
        /**
         * 初始化逻辑变量
         */
        Intent intent = getIntent();
        // Without an intent every flag stays false and orderCode stays null, which makes this a
        // normal new order unless setTit generates a code.
        if (intent != null) {
            isAddDish = intent.getBooleanExtra("isAddDish", false);
            isAdvance = intent.getBooleanExtra("isAdvance", false);
            isKFC = intent.getBooleanExtra("isKFC", false);
            orderCode = intent.getStringExtra("orderCode");
        }
        // The staff member stored for the order wins; if none is found the logged-in manager id is
        // used, and this id is later stamped into each dish and the order.
        if(helper.getOrderStaff(orderCode) != null) {
            managerId = helper.getOrderStaff(orderCode).getMemberId();
        }else {
            managerId = AppContext.MANAGER_ID;
        }

        // Loads the types first so the dish list for the first type is shown before the chosen
        // list is wired up.
        getType();
        selectedAdapter = new SelectedAdapter();
        listSelected.setAdapter(selectedAdapter);
        listSelected.setOnItemClickListener(selectItemClick);

        // The title depends on isAddDish, and setTit also generates the fast-food order code, so
        // it must run before any dish is added and stamped with orderCode.
        setTit(isAddDish ? "加菜" : "点菜");
        t9KeyBoard.setT9KeyBoardListener(t9listener);
        t9KeyBoard.setVisibility(View.GONE);
    }

    private void setTit(String tit) {
        TextView title = (TextView) findViewById(R.id.tit_txt);
        title.setText(tit);
        // When systemVersion is 3 the title is replaced regardless of add mode.
        if (AppContext.systemVersion == 3) {
            title.setText("项目");
        }
        findViewById(R.id.tit_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //KFC外卖单
        if (isKFC && StringUtils.isEmpty(orderCode)) {
            long timemillis = System.currentTimeMillis();
            orderCode = myShared.getDH() + StringUtils.tentoThirtysix((AppContext.shopId) + timemillis);
            findViewById(R.id.order_list).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any progress dialog opened by jjClick or saveOrder when the screen leaves the
        // foreground.
        OtherUtil.stopPD();
    }

    /**
     * 点击事件
     */
    @OnClick({R.id.td_ok, R.id.order_list, R.id.qk_dish_btn})
    public void jjClick(View v) {
        switch (v.getId()) {
            case R.id.td_ok:
                // isClick blocks repeated confirm taps; it is reset only when request 910 comes
                // back without data.
                if (isClick) {
                    return;
                }
                isClick = true;
                // Element 1 of the stored fast-food settings decides whether a number must be
                // picked first; when it equals "2" on a fast-food order, saving waits for request
                // 910.
                boolean isKfcCode = myShared.getKfcCode()[1].equals("2");
                if (isKFC && isKfcCode) {
                    Intent intent = new Intent(context, MenuSetActivity.class);
                    intent.putExtra("isKfc", true);
                    startActivityForResult(intent, 910);
                } else {
                    OtherUtil.creatPD(context);
                    // Passing null keeps the automatically computed serial number inside
                    // saveOrder.
                    saveOrder(null);
                }

                break;
            case R.id.order_list:
                Intent intent = new Intent(context, OrderListActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
                break;
            case R.id.qk_dish_btn:
                // Toggles the T9 keyboard, which starts hidden after onCreate.
                if (t9KeyBoard.getVisibility() == View.GONE)
                    t9KeyBoard.setVisibility(View.VISIBLE);
                else
                    t9KeyBoard.setVisibility(View.GONE);
                break;
        }
    }

    /**************************
     * 获取分类
     ******************************************/
    public void getType() {
        typeAdapter = new TypeAdapter();
        // The adapter is set before typeList is replaced, so its getCount reads the new list when
        // the view lays out.
        typeList = helper.getDishType();
        typeLv.setAdapter(typeAdapter);
        typeIndexList = new ArrayList<Integer>();
        typeLv.setOnItemClickListener(typeItemClick);
        // With no types the dish list is never given an adapter and the title stays empty.
        if (typeList != null && typeList.size() > 0) {
            getMenu(typeList.get(0).getTypeId());
            typeName.setText(typeList.get(0).getTypeName());
        }
    }

    /**
     * 分类的适配器
     */
    private class TypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null type list shows as empty instead of failing.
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
            ViewHolder vh = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ac_snack_type_item, null);
                vh = new ViewHolder();
                vh.name = (TextView) convertView.findViewById(R.id.snack_type_name);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.name.setText(typeList.get(position).getTypeName());
            // Only the row at typeSelected gets the right-hand icon; other recycled rows must
            // clear it, or an old icon would stay on a reused view.
            if (position == typeSelected) {
                Drawable icon_ok = getResources().getDrawable(R.drawable.leftbar_classify_icon);
                // setCompoundDrawables needs explicit bounds, so the drawable is sized to its
                // intrinsic width and height.
                icon_ok.setBounds(0, 0, icon_ok.getIntrinsicWidth(), icon_ok.getIntrinsicHeight());
                vh.name.setCompoundDrawables(null, null, icon_ok, null);
            } else {
                vh.name.setCompoundDrawables(null, null, null, null);
            }
            return convertView;
        }

        class ViewHolder {
            TextView name;
        }

    } /**************************************** 分类结束 ****************************************************************/

    AdapterView.OnItemClickListener typeItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Updates the title and the highlight first, then replaces the dish list for the
            // tapped type.
            typeName.setText(typeList.get(position).getTypeName());
            typeSelected = position;
            typeAdapter.notifyDataSetChanged();
            getMenu(typeList.get(position).getTypeId());



        }
    };

    /**************************
     * 获取菜单
     ******************************************/
    /**
     * 获取菜单
     */
    private void getMenu(int typeID) {
        // The type is remembered so a cleared search or an added dish can restore the same list.
        this.typeID = typeID;
        dishList = helper.getDishList(typeID);
        menuAdapter = new MenuAdapter();
        menuLv.setAdapter(menuAdapter);
        menuLv.setOnItemClickListener(menuItemClick);
    }

    /**
     * 菜单的适配器
     */
    private class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Lists returned by helper may be null; the adapter then shows no rows.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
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
            } else
                vh = (ViewHolder) convertView.getTag();
            DishInfo dishInfo = dishList.get(position);
            // A row whose id is -100 is drawn with the title layout only, showing its name as a
            // heading; all other rows use the body layout.
            if (dishInfo.getId() == -100) {
                vh.rl.setVisibility(View.VISIBLE);
                vh.body.setVisibility(View.GONE);
                vh.title.setText(dishInfo.getName());
            } else {
                vh.rl.setVisibility(View.GONE);
                vh.body.setVisibility(View.VISIBLE);
                vh.name.setText(dishInfo.getName());
                // The timed price is shown only when both start and stop dates are non-zero and
                // TimeUtil.isInTime accepts the current moment; otherwise the normal price is
                // shown.
                if (dishInfo.getStartDate() != 0 && dishInfo.getStopDate() != 0) {
                    //分时段价格
                    if (TimeUtil.isInTime(dishInfo.getStartDate(), dishInfo.getStopDate(), dishInfo.getStartTime(), dishInfo.getStopTime()))
                        vh.price.setText(dishInfo.getTimePrice() + "");
                    else
                        vh.price.setText(dishInfo.getPrice() + "");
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
            RelativeLayout rl;
            RelativeLayout body;
            TextView title;
            TextView danw;
            TextView count;
        }

    }

    /**
     * Set on the first confirm tap so a second tap cannot save the order twice. It is cleared when
     * the number screen returns without a number; otherwise the screen finishes after saving.
     */
    boolean isClick = false;
    /**************************
     * 菜单item的点击事件
     ************************************/
    AdapterView.OnItemClickListener menuItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Stored for takeDish and for request 909, which both read dishList at this index.
            dishSelected = position;
            DishInfo sDishInfo = dishList.get(position);

            LogAndToast.i(" taocan---- " + sDishInfo.getData7());
            // data7 chooses the flow: 0 adds the dish at once, 1 opens the set-meal picker, and
            // any other value does nothing.
            if (sDishInfo.getData7() == 0) {
                takeDish();
            } else if (sDishInfo.getData7() == 1) {
                Intent setMealIntent = new Intent(context, SetMealActivity.class);
                setMealIntent.putExtra("dish_id", (long) sDishInfo.getDishId());
                // Loads the groups and their choosable dishes, then sets each choice's reckon from
                // the amount of its own dish record before the list is passed on.
                List<SetMealGroup> sList = helper.getSetMealGroupsAndDishes(sDishInfo.getDishId());
                //获取套餐内菜品中的个数
                for (SetMealGroup sg : sList) {
                    for (SetMealGroupDishs sgd : sg.getCanChoosedDishes()) {
                        DishInfo dinfo = helper.getDishById((int) sgd.getSubDishId());
                        sgd.setReckon(dinfo.getAmount());
                    }
                }
                setMealIntent.putExtra("set_meal_groups", (Serializable) sList);
                // Result comes back as request 909 in onActivityResult.
                startActivityForResult(setMealIntent, 909);
            }
        }
    };

    AdapterView.OnItemClickListener selectItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            dishSelectedId = position;
            // Only the dish id is passed; count and taste come back as extras and are applied to
            // the row at dishSelectedId.
            int dishId = orderdishList.get(position).getDishId();
            Intent intent = new Intent(context, MenuSetActivity.class);
            intent.putExtra("dishId", dishId);
            startActivityForResult(intent, 908);
        }
    };

    //快速查找菜名事件
    T9KeyBoard.T9KeyBoardListener t9listener = new T9KeyBoard.T9KeyBoardListener() {
        @Override
        public void noKey() {
            // An empty key restores the dish list of the last chosen type.
            getMenu(typeID);
        }

        @Override
        public void keyChange(String key) {
            LogAndToast.i(key);
            // Each "1" in the key is replaced by "%" before the search; the adapter is only
            // notified, so it must already exist from an earlier getMenu call.
            dishList = helper.getDishListByNum(key.replace("1", "%"));
            menuAdapter.notifyDataSetChanged();
        }
    };

    private class SelectedAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // orderdishList is never null, so no null check is needed here, unlike the other
            // adapters.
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
            ViewHolder vh = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.order_add_selected_item, null);
                vh = new ViewHolder();
                vh.name = (TextView) convertView.findViewById(R.id.snack_selected_name);
                vh.taste = (TextView) convertView.findViewById(R.id.snack_selected_taste);
                vh.price = (TextView) convertView.findViewById(R.id.snack_selected_price);
                vh.count = (TextView) convertView.findViewById(R.id.snack_count);
                vh.unit = (TextView) convertView.findViewById(R.id.snack_selected_dw);
                vh.delete = (ImageButton) convertView.findViewById(R.id.snack_select_del);
                vh.unitName = (TextView)convertView.findViewById(R.id.snack_unit);
                convertView.setTag(vh);
            } else
                vh = (ViewHolder) convertView.getTag();
            OrderDish orderDish = orderdishList.get(position);
            // Name and unit come from the dish record looked up by id on every bind, while the
            // price shown is the unit price stored in the row.
            DishInfo info = helper.getDishById(orderDish.getDishId());
            vh.name.setText(info.getName());
            vh.price.setText(orderDish.getTimePrice() + "");

            String tastes = orderDish.getTastes();
            // An empty taste, a null taste or the text "null" all show nothing; any other value is
            // wrapped in parentheses.
            if (tastes == null || tastes.equals("") || tastes.equals("null")) {
                vh.taste.setText("");
            } else {
                vh.taste.setText("(" + orderDish.getTastes() + ")");
            }

            // getNums is a String, so setText shows it as text rather than looking it up as a
            // resource id.
            vh.count.setText(orderDish.getNums());
            vh.unit.setText(info.getUnitCodename());
            vh.unitName.setText(info.getUnitCodename());
            vh.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the position captured when this row was bound, then refreshes the
                    // list and recomputes count and totals so they match.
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
            ImageButton delete;
            TextView count;
            TextView unit;
            TextView unitName;
        }

    }

    /*****
     * 选项成功 -- > 点餐界面
     ***********************/
    private void takeDish() {
        //选取菜品，点餐
        DishInfo dishInfo = dishList.get(dishSelected);
        // A directly tapped dish always starts with a quantity of one; it can be changed later
        // through request 908.
        String nums = String.valueOf(1);
        String price = dishInfo.getPrice();
        // Unlike the menu row, this check does not first test that the dates are non-zero; the
        // price is the timed price whenever isInTime returns true.
        if (TimeUtil.isInTime(dishInfo.getStartDate(), dishInfo.getStopDate(), dishInfo.getStartTime(), dishInfo.getStopTime()))
            price = dishInfo.getTimePrice();
        OrderDish orderDish = new OrderDish();
        orderDish.setNums(nums);
        orderDish.setFoodUnits(nums + dishInfo.getUnitCodename());
        orderDish.setOrderCode(orderCode);
        // The price String is parsed, so a non-numeric price stops the add with an exception.
        orderDish.setTimePrice(Double.parseDouble(price));
        orderDish.setData6(Double.parseDouble(price) + "");/* 单价 */
        // The first type linked to the dish is stored in data7, even if the dish belongs to
        // several types.
        int typeId = helper.getDishAndType(dishInfo.getDishId()).get(0).getTypeId();
        orderDish.setData7(typeId);
        // data1 holds the pick time in milliseconds and data3 the staff id; set-meal rows use the
        // same data1 value as the tag of their chosen dishes.
        orderDish.setData1(System.currentTimeMillis() + "");//取菜时间
        orderDish.setData3(managerId + "");

        orderDish.setIsDiscount(dishInfo.getIsDiscount());
        orderDish.setDishId(dishInfo.getDishId());
        orderDish.setDishStat(dishInfo.getState());
        orderDish.setDishName(dishInfo.getName());
        orderDish.setDishType(dishInfo.getData7());/* 码单显示 */
        orderDish.setCookState(1);/* 码单状态 */
        orderDish.setUnitCode(dishInfo.getUnitCode());

        // Single dishes are appended at the end, while set meals from request 909 are inserted at
        // the top.
        orderdishList.add(orderDish);
        selectedAdapter.notifyDataSetChanged();
        calculations();
        // Clearing the search and reloading the type list puts the menu back in its normal state
        // after a T9 pick.
        t9KeyBoard.clearAll();
        getMenu(typeID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A number screen closed without data lets the user press confirm again.
        if (requestCode == 910 && data == null) {
            isClick = false;
        }
        if (data != null) {
            switch (requestCode) {
                case 908://修改菜品详情返回

                    // Works on the row selected before the edit screen opened; the unit name is
                    // looked up again to rebuild foodUnits, for example count "2" becomes "2"
                    // followed by the unit name.
                    DishInfo dishInfo = helper.getDishById(orderdishList.get(dishSelectedId).getDishId());
                    String nums = data.getStringExtra("count");
                    String taste = data.getStringExtra("taste");

                    orderdishList.get(dishSelectedId).setNums(nums);
                    orderdishList.get(dishSelectedId).setFoodUnits(nums + dishInfo.getUnitCodename());
                    orderdishList.get(dishSelectedId).setTastes(taste);

                    selectedAdapter.notifyDataSetChanged();
                    calculations();
                    t9KeyBoard.clearAll();
                    getMenu(typeID);

                    break;
                case 909://套餐调用界面
                    // Reads dishList at dishSelected, so the list must not have changed since the
                    // set meal was tapped.
                    DishInfo cDishInfo = dishList.get(dishSelected);
                    String cnums = data.getStringExtra("count");
                    String ctaste = data.getStringExtra("taste");

                    ArrayList<SetMealGroup> listObj = (ArrayList<SetMealGroup>) data.getSerializableExtra("meal_group_dishes");
                    // Price is chosen as in takeDish: the timed price when isInTime is true, else
                    // the normal price.
                    String cprice = cDishInfo.getPrice();
                    if (TimeUtil.isInTime(cDishInfo.getStartDate(), cDishInfo.getStopDate(),
                            cDishInfo.getStartTime(), cDishInfo.getStopTime()))
                        cprice = cDishInfo.getTimePrice();
                    OrderDish orderDish = new OrderDish();
                    orderDish.setNums(cnums);
                    orderDish.setFoodUnits(cnums + cDishInfo.getUnitCodename());
                    orderDish.setOrderCode(this.orderCode);
                    orderDish.setTimePrice(Double.parseDouble(cprice));
                    orderDish.setData6(Double.parseDouble(cprice) + "");/* 单价 */
                    int typeId = helper.getDishAndType(cDishInfo.getDishId()).get(0).getTypeId();
                    orderDish.setData7(typeId);
                    orderDish.setTastes(ctaste);
                    //取菜时间
                    String takeTime = System.currentTimeMillis() + "";
                    orderDish.setData1(takeTime);
                    orderDish.setData3((managerId) + "");
                    orderDish.setIsDiscount(cDishInfo.getIsDiscount());
                    orderDish.setDishId(cDishInfo.getDishId());
                    orderDish.setDishStat(cDishInfo.getState());
                    orderDish.setDishName(cDishInfo.getName());
                    orderDish.setDishType(cDishInfo.getData7());/* 码单显示 */
                    orderDish.setCookState(1);/* 码单状态 */
                    orderDish.setUnitCode(cDishInfo.getUnitCode());

                    List<SetMealGroupDishCoosed> groupDishCooseds = new ArrayList<SetMealGroupDishCoosed>(5);
                    for (SetMealGroup sg : listObj) {
                        for (SetMealGroupDishCoosed dishschoosed : sg.getChoosedDishes()) {
                            dishschoosed.setDishTag(Long.parseLong(takeTime));
                            // Each chosen dish count is multiplied by the set-meal count, for
                            // example 2 per set and a count of "3" gives 6.
                            dishschoosed.setDishNum(dishschoosed.getDishNum() * Integer.parseInt(cnums));
                            dishschoosed.setOrderCode(this.orderCode);
                            groupDishCooseds.add(dishschoosed);
                        }
                    }
                    orderDish.setCoosed(groupDishCooseds);
                    // Added at the top of the list; unlike request 908 the menu list is not
                    // reloaded here.
                    orderdishList.add(0, orderDish);
                    selectedAdapter.notifyDataSetChanged();
                    calculations();
                    t9KeyBoard.clearAll();
                    break;
                case 910:
                    String number = data.getStringExtra("number");
                    // The picked number is passed to saveOrder, where it replaces the computed
                    // serial number.
                    saveOrder(number);
                    break;
            }
        }
    }

    /***************
     * 分割线
     *******************************/
    private List<OrderDish> orderdishList = new ArrayList<OrderDish>();//已选择的菜品列表

    private void calculations() {
        price = 0;
        disPrice = 0;
        // The count shown is the number of rows, not the sum of their quantities.
        int size = orderdishList.size();
        if (size > 0) {
            // The empty hint and the divider are switched so exactly one of them is visible.
            line.setVisibility(View.VISIBLE);
            tishi.setVisibility(View.GONE);
        } else {
            line.setVisibility(View.INVISIBLE);
            tishi.setVisibility(View.VISIBLE);
        }
        menuCount.setText(size + "");
        for (int i = 0; i < size; i++) {
            OrderDish orderDish = orderdishList.get(i);
            // The quantity String is parsed to a double and combined with the unit price by
            // Arith.cheng; the result is added to the total with Arith.jia.
            double subtotal = Arith.cheng(Double.parseDouble(orderDish.getNums()), orderDish.getTimePrice());
            price = Arith.jia(price, subtotal);
            // Only rows whose isDiscount has bit 0x01 set count toward disPrice; for example 3
            // qualifies and 2 does not.
            if ((orderDish.getIsDiscount() & 0x01) == 0x01) {
                disPrice = Arith.jia(disPrice, subtotal);
            }
        }
        menuPrice.setText(price + "");
    }

    /**
     * 保存订单
     */
    private void saveOrder(String number) {
        // With no chosen dishes nothing is written and the screen just closes.
        if (orderdishList.size() == 0) {
            finish();
            return;
        }
        OtherUtil.creatPD(context);
        LogAndToast.i("2222222222222222");
        String data = OtherUtil.getYMD();
        // For non-fast-food orders the stored order is updated; for fast-food orders it is
        // replaced below by a new OrderingInfo.
        OrderingInfo orderingInfo = helper.getOrderByCode(orderCode);
        if (isKFC) {
            // Elements 2 and 3 of the stored fast-food settings are the lowest and highest serial
            // number.
            int min = Integer.parseInt(myShared.getKfcCode()[2]);
            int max = Integer.parseInt(myShared.getKfcCode()[3]);

            int lastId;
            orderingInfo = new OrderingInfo();
            orderingInfo.setOrderCode(orderCode);
            orderingInfo.setType(2);
            orderingInfo.setData1(AppContext.REAL_NAME);
            orderingInfo.setState(0);
            orderingInfo.setManagerId(managerId);
            orderingInfo.setDiscount(-114);
            //桌台ID改为-114
            deskId = -114;
            String code = helper.getLastNum();
            LogAndToast.i("   fast  dish   code " + code);
            // Serial number example with min 1 and max 99: no previous code gives "1", last code
            // "5" gives "6", last code "99" gives 100, which is above max and wraps back to "1".
            if (code.equals("-1") || OtherUtil.isNullOrEmpty(code)) {
                code = min + "";
            } else {
                lastId = min;
                try {
                    // An unparsable last code leaves lastId at min, so the next number is min plus
                    // one.
                    lastId = Integer.parseInt(code);
                } catch (NumberFormatException e) {
                    LogAndToast.i(e.getLocalizedMessage());
                }
                lastId++;
                if (lastId < min)
                    lastId = min;
                LogAndToast.i(" iiiiiiiiiiiiiii " + lastId);
                // When min equals max no wrap happens and numbers keep rising past max.
                if (max < lastId && min != max) {
                    code = min + "";
                } else {
                    code = lastId + "";
                }
            }
            if (number != null) {
                code = number;
            }
            orderingInfo.setNum(code);
            orderingInfo.setDate(OtherUtil.getYMDHM());
            // The desk name is only built for fast-food orders and shows the final serial number.
            deskName = "编号：" + code;
        }
        // An order in state 10 is set back to state 0 when dishes are saved.
        if (orderingInfo.getState() == 10) {
            orderingInfo.setState(0);
        }
        //订单创建日期
        orderingInfo.setData(data);
        //保存数据
        if (isKFC)
            orderingInfo.setDeskId(deskId);
        // The staff id chosen in onCreate overwrites the order's manager id on every save.
        orderingInfo.setManagerId(managerId);
        // Only a new order gets a fresh creation time; adding dishes keeps the original one.
        if (!isAddDish)
            orderingInfo.setTimeMillis(System.currentTimeMillis());
        orderingInfo.setUploadState(0);
        orderingInfo.setData1(AppContext.REAL_NAME);
        orderingInfo.setData8(6);
        if (isAddDish)
            orderingInfo.setData8(6);
        if (isKFC) {
            // Fast-food orders end with data8 0; all others keep 6.
            orderingInfo.setData8(0);
        }
        //保存数据
        int size = orderdishList.size();
        double addPrice = 0;//加菜总价
        double addDisPrice = 0;//加菜中可打折菜品的总价
        for (int i = 0; i < size; i++) {
            OrderDish orderDish = orderdishList.get(i);
            // Rows that got no order code, for example when the code was still empty, take the
            // current one before saving.
            if (OtherUtil.isNullOrEmpty(orderDish.getOrderCode())) {
                orderDish.setOrderCode(this.orderCode);
            }
            // Added dishes are marked with jiacai 1 and dish state 1, and their discountable
            // subtotals are summed for the order's discount price.
            if (isAddDish) {
                orderDish.setJiacai(1);
                orderDish.setDishStat(1);
                double num = Double.parseDouble(orderDish.getNums());
                double p = Arith.cheng(num, orderDish.getTimePrice());

                addPrice = Arith.jia(addPrice, p);
                if ((orderDish.getIsDiscount() & 0x01) == 0x01) {
                    addDisPrice = Arith.jia(addDisPrice, p);
                }
            }
            helper.saveOrderDish(orderDish);
        }
        // Reads back every dish row stored under the order code so the timers can refer to the
        // saved row ids.
        List<OrderDish> list = helper.getOrderDish(orderCode);
        for (int i = 0; i < list.size(); i++) {
            int dishId = list.get(i).getDishId();
            DishInfo dishInfo = helper.getDishById(dishId);
            // Only dishes whose unit code equals TIME_UNIT_CODE get a timer, started now with a
            // total of zero.
            if (dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE) {
                DishTimer dishTimer = new DishTimer();
                dishTimer.setOrderCode(orderCode);
                dishTimer.setOrderDishId(list.get(i).getId());
                dishTimer.setState(1);
                dishTimer.setStart(System.currentTimeMillis());
                dishTimer.setNowTime(System.currentTimeMillis());
                dishTimer.setTotal(0);
                helper.addDishTime(dishTimer);
            }
        }
        OrderUtil orderUtil = new OrderUtil(context);
        // The order price is taken from the third value returned by getTotalPrice for the saved
        // rows.
        List<Double> ld = orderUtil.getTotalPrice(orderCode);
        double pr = ld.get(2);
        if (isAddDish) {
            orderingInfo.setUploadState(0);
            orderingInfo.setPrice(pr);
            // In add mode the new discountable amount is added to the discount price already
            // stored; a new order takes disPrice from calculations().
            orderingInfo.setDiscountPrice(Arith.jia(orderingInfo.getDiscountPrice(), addDisPrice));

        } else {
            orderingInfo.setPrice(pr);
            orderingInfo.setDiscountPrice(disPrice);
        }

        helper.updataOrder(orderingInfo);
        // Upload runs after the order is written, since the upload state was set to 0 above.
        OtherUtil.sendToUp(context);
        // Printing happens only for normal orders; reservations print nothing and fast-food orders
        // go straight to checkout.
        if (!isAdvance && !isKFC) {
            print();
        }
        if (isKFC) {
            Intent intent = new Intent(context, CheckOutActivity.class);
            intent.putExtra("orderCode", orderCode);
            intent.putExtra("isKFC", true);
            startActivity(intent);
        }
        // The dialog is closed before finishing; onPause would also close it.
        OtherUtil.stopPD();

        finish();
    }

    /*******
     * 打印
     *********************************/

    private void print() {
        // Add mode prints with mode 4 through jiacai; a new order prints with mode 12 through
        // allPrint, each after its own toast.
        if (isAddDish) {
            LogAndToast.tt(context, "加菜成功!");
            PrinterKit kit = new PrinterKit(context, orderCode, 4, false);
            kit.jiacai();
        } else {
            LogAndToast.tt(context, "下单成功!");
            PrinterKit kit = new PrinterKit(context, orderCode, 12, false);
            kit.allPrint();
        }
    }

}
