/*
 * Lets staff choose how much of each ordered dish to act on, then return it with a reason, give it
 * as a gift, or pass it on as a move. onCreate reads the dish list and two mode flags from the
 * launching intent. It builds a parallel list of per-dish quantities and shows them in a list
 * whose rows have +/- buttons for the units that allow stepping. The OK handler writes each chosen
 * quantity and unit label back into the dish list. It then calls LanHelper for a gift or return,
 * or opens OrderDeskClient for a move, and closes the screen.
 */
package com.evsaria.OrderingConsole.clientActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OrderUtil;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.LanHelper;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 客户端退单
 *
 */
public class ReturnDishClient extends BaseActivity {
    // 给editText绑定一个对象

    @ViewInject(id = R.id.et_reason)
    EditText etReason;

    @ViewInject(id = R.id.return_spinner)
    Spinner spinner;

    @ViewInject(id = R.id.return_dish_lv, itemClick = "itemClick")
    ListView returnLv;

    @ViewInject(click = "onClick", id = R.id.dialog_ok)
    Button okBtn;

    @ViewInject(click = "onClick", id = R.id.dialog_cancl)
    Button cancelBtn;

    /**
     * Replaced in onCreate by the list from the intent; OK edits these same objects in place
     * before handing them on.
     */
    private List<OrderDish> dishList = new ArrayList<OrderDish>();
    private DishAdapter dishAdapter;
    private Context context;
    /**
     * Filled in onCreate in the same order as dishList, so odList entry i always describes
     * dishList item i; the adapter and the OK handler both rely on this pairing by index.
     */
    private List<OdInfo> odList = new ArrayList<OdInfo>();
    private DatabaseHelper helper;
    private OrderUtil orderUtil;
    /**
     * Preset reasons, indexed by spinner position; the chosen one is copied into the reason box
     * rather than sent directly.
     */
    private String[] selected = {"客户要求退菜", "员工操作错误",
            "菜品质量问题", "菜品上菜过慢"};
    /**
     * Starts as the first preset, but on a return OK overwrites it with the reason box text.
     */
    private String mReason = selected[0];
    //判断是否为转菜职能
    private boolean isMoveDish = false;
    //判断是否为赠菜
    private boolean isGift = false;
    private LanHelper lanHelper;
    private MyShared myShared;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.return_dish_client);
        FinalActivity.initInjectedView(this);
        context = this;
        orderUtil = new OrderUtil(ReturnDishClient.this);
        lanHelper = new LanHelper(context);
        myShared = new MyShared(context);
        helper = new DatabaseHelper(this);
        dishAdapter = new DishAdapter();
        // The unchecked cast assumes the caller put a serializable List of OrderDish under
        // "dishList".
        dishList = (List<OrderDish>) getIntent().getSerializableExtra("dishList");
        isMoveDish = getIntent().getBooleanExtra("dish_move", false);
        isGift = getIntent().getBooleanExtra("is_gift", false);


        //遍历餐品列表，记录各菜品的数量
        for (OrderDish orderDish : dishList) {
            OdInfo odInfo = new OdInfo();
            odInfo.n1 = orderDish.getNums();
            odInfo.n2 = orderDish.getNums();
            // Each dish is looked up again by id to learn its unit code, which decides the
            // starting quantity below.
            DishInfo dishInfo = helper.getDishById(orderDish.getDishId());
            // For timed dishes and unit codes 1, 2 and 3, the whole ordered quantity is taken at
            // once. Every other unit starts at "1", and the row's +/- buttons adjust it from there.
            if (dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE || dishInfo.getUnitCode() == 2 || dishInfo.getUnitCode() == 1 || dishInfo.getUnitCode() == 3) {
                odInfo.n3 = orderDish.getNums();

            } else {
                odInfo.n3 = "1";
            }
            odList.add(odInfo);
        }


        returnLv.setAdapter(dishAdapter);
        // The same listener is also named in the ViewInject annotation on returnLv.
        returnLv.setOnItemClickListener(itemClick);

        //如果是转菜或者是赠菜,就不要显示退菜原因
        if (isMoveDish || isGift) {
            spinner.setVisibility(View.GONE);
            TextView textView = (TextView) findViewById(R.id.title);
            if (isMoveDish) {
                textView.setText("转 菜");
            } else {
                textView.setText("赠 菜");
            }
            TextView textView18 = (TextView) findViewById(R.id.textView18);
            textView18.setVisibility(View.GONE);
            etReason.setVisibility(View.GONE);
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    context, R.layout.my_spinner, selected);
            // 第三步：为适配器设置下拉列表下拉时的菜单样式。
            adapter.setDropDownViewResource(R.layout.order_list_type);
            // 第四步：将适配器添加到下拉列表上
            spinner.setAdapter(adapter);
            /* 第五步：为下拉列表设置各种事件的响应，这个事响应菜单被选中 */
            spinner.setOnItemSelectedListener(itemSelected);
        }
    }

    /**
     * OK first saves every row's chosen quantity into dishList, then takes exactly one action: a
     * move if isMoveDish is set, else a gift if isGift is set, else a return. Move is checked
     * before gift, so it wins if both flags are true.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_ok:

                for (int i = 0; i < dishList.size(); i++) {
                    OrderDish orderDish = dishList.get(i);
                    String unitName;
                    DishInfo dishInfo = helper.getDishById(orderDish.getDishId());
                    //取得单位名称
                    if (dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE) {
                        //判断是否为计时菜  如果是判断是否支持分钟收费
                        if (myShared.getMs()[10] == 1) {
                            unitName = "分钟";
                        } else {
                            unitName = dishInfo.getUnitCodename();
                        }
                    } else {
                        unitName = dishInfo.getUnitCodename();
                    }

                    // nums gets the decimal form while foodUnits keeps the raw text. For example,
                    // n3 "2" gives nums "2.0" and foodUnits "2" followed by the unit name.
                    double nowNum = Double.parseDouble(odList.get(i).n3);
                    dishList.get(i).setNums(String.valueOf(nowNum));
                    dishList.get(i).setFoodUnits(odList.get(i).n3 + unitName);

                }

                if (isMoveDish) {//说明是转菜操作
                    // 走点餐的路线
                    Intent intent;
                    intent = new Intent(context, OrderDeskClient.class);
                    // The edited list, now carrying the chosen quantities, is passed whole to the
                    // next screen.
                    intent.putExtra("dishList", (Serializable) dishList);
                    startActivity(intent);
                } else if (isGift) {//说明是赠菜操作
                    lanHelper.giftDish(dishList);
                } else {//说明是退菜操作
                    // The text is read from the edit box, which the spinner only prefills, so any
                    // typed reason is what gets sent.
                    mReason = etReason.getText().toString().trim();
                    // 退菜
                    lanHelper.returnDish(dishList, mReason, AppContext.MANAGER_ID, AppContext.REAL_NAME, AppContext.mac);
                }
                // The screen closes after every OK path; it does not wait for the gift or return
                // call to report back.
                finish();

                break;
            case R.id.dialog_cancl:
                finish();
                break;
        }
    }

    AdapterView.OnItemSelectedListener itemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            // Writing the preset into etReason is what makes it take effect, since OK reads the
            // box and not mReason.
            mReason = selected[position];
            etReason.setText(mReason);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            OrderDish orderDish = dishList.get(position);
            final TextView returnCount = (TextView) view.findViewById(R.id.return_dish_count);
            final TextView minusCount = (TextView) view.findViewById(R.id.return_dish_minus_count);
            Button dishAdd = (Button) view.findViewById(R.id.return_dish_add);
            Button dishMinus = (Button) view.findViewById(R.id.return_dish_minus);
            String nums = returnCount.getText().toString();
            // A one-element array lets the anonymous listener change the count. The int cast drops
            // any fraction, so "2.5" becomes 2.
            final int[] count = {(int) Double.parseDouble(nums)};
            dishAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            dishMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogAndToast.i("--- itemClickitemClickitemClickitemClick");
                    // Only the row's displayed text changes here; odList is left as it was.
                    count[0]--;
                    returnCount.setText(count[0] + "");
                }
            });
            // Rebinding runs getView for visible rows, which sets their button listeners again
            // from odList.
            dishAdapter.notifyDataSetChanged();

        }
    };

    /**
     * Per-dish quantities kept as strings. n1 is the ordered amount, shown as the original count
     * and used as the upper limit. n3 is the amount the chosen action applies to.
     */
    private class OdInfo {
        public String n1;
        public String n2;
        public String n3;
        public String name;
    }

    private class DishAdapter extends BaseAdapter {
        OrderDish orderDish;

        @Override
        public int getCount() {
            return dishList.size();
        }

        /**
         * Rows are bound by position straight from dishList and odList, so no item object or id is
         * supplied.
         */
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
            //引入布局  布局解析器 动态加载布局文件
            ViewHolder vh;
            final LayoutInflater inflater = LayoutInflater.from(context);
            if (convertView == null) {
                vh = new ViewHolder();
                // Row views are inflated once and then reused through the ViewHolder tag, so every
                // field below must be reset on each bind.
                convertView = inflater.inflate(R.layout.return_dish_item, null);

                vh.dishName = (TextView) convertView.findViewById(R.id.return_dish_name);
                vh.dishOriginalCount = (TextView) convertView.findViewById(R.id.return_dish_original_count);
                vh.dishMinusCount = (TextView) convertView.findViewById(R.id.return_dish_minus_count);
                vh.returnCount = (TextView) convertView.findViewById(R.id.return_dish_count);
                vh.dishAdd = (Button) convertView.findViewById(R.id.return_dish_add);
                vh.dishMinus = (Button) convertView.findViewById(R.id.return_dish_minus);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            orderDish = dishList.get(position);

            String nums = "" + odList.get(position).n1;
            String taets = orderDish.getTastes();
            DishInfo dishInfo = helper.getDishById(orderDish.getDishId());

            // Tastes, when present, are appended in full-width parentheses after the dish name.
            if (!OtherUtil.isNullOrEmpty(taets)) {
                vh.dishName.setText(dishInfo.getName() + "（" + taets + "）");
            } else {
                vh.dishName.setText(dishInfo.getName());
            }


            //根据单位类型决定单位名称以及加减按钮是否显示
            String unitName;
            // Timed dishes and unit codes 1, 2 and 3 hide the +/- buttons. Together with onCreate
            // giving them the full quantity, these rows always act on the whole ordered amount.
            if (dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE || dishInfo.getUnitCode() == 2 || dishInfo.getUnitCode() == 1 || dishInfo.getUnitCode() == 3) {
                //判断是否为计时菜  如果是判断是否支持分钟收费
                if (myShared.getMs()[10] == 1 && dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE) {
                    unitName = "分钟";
                } else {
                    unitName = dishInfo.getUnitCodename();
                }
                vh.dishMinus.setVisibility(View.GONE);
                vh.dishAdd.setVisibility(View.GONE);
            } else {
                unitName = dishInfo.getUnitCodename();
                vh.dishMinus.setVisibility(View.VISIBLE);
                vh.dishAdd.setVisibility(View.VISIBLE);
            }

            vh.dishOriginalCount.setText(nums + unitName);
            // With n3 "2", the minus-count label reads "-2" and the count field reads "2".
            vh.dishMinusCount.setText("-" + odList.get(position).n3);
            vh.returnCount.setText(odList.get(position).n3);
            // Listeners are attached on every bind so a recycled row acts on its current
            // position's odList entry.
            vh.dishMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OdInfo odInfo = odList.get(position);
                    double n3 = Double.parseDouble(odInfo.n3);
                    // Stepping only works on whole numbers. For example, n3 "1.5" fails this test
                    // and the tap does nothing; the floor is 0.
                    if (n3 == (int) n3) {
                        int count = Integer.parseInt("" + odInfo.n3);
                        if (count > 0) {
                            count--;
                            odInfo.n3 = "" + count;
                            notifyDataSetChanged();
                        }
                    }
                }
            });

            vh.dishAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OdInfo odInfo = odList.get(position);
                    double n3 = Double.parseDouble(odInfo.n3);
                    if (n3 == (int) n3) {
                        int count = Integer.parseInt(odInfo.n3);
                        // The count cannot go above the ordered amount. With n1 "3" and n3 "1",
                        // taps raise it to 2, then 3, and then stop.
                        if (count < Integer.parseInt(odInfo.n1)) {
                            count++;
                            odInfo.n3 = "" + count;
                            notifyDataSetChanged();
                        }
                    }
                }
            });
            return convertView;
        }

        /**
         * Caches the row's child views so a reused row skips the findViewById lookups.
         */
        private class ViewHolder {
            TextView dishName;
            TextView dishOriginalCount;
            TextView dishMinusCount;
            TextView returnCount;
            Button dishAdd;
            Button dishMinus;
        }
    }
}
