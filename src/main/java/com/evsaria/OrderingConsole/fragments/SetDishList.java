/*
 * A fragment that lists dishes from DatabaseHelper and opens a hidden panel (addDishRl) for adding
 * a dish or editing the selected one. onCreateView creates the helper and calls initView, which
 * loads the list, sends every button to one click listener, and calls showData to build type check
 * boxes, taste check boxes and a kit radio group from database rows. Check-change listeners keep
 * mTypeList, mTasteList, mTasteListStr and kitId in step with those widgets. saveDish reads these
 * values and the text fields, writes the dish, then replaces its type and taste link rows.
 * selectID marks the tapped row and editID marks the row loaded into the panel.
 */
package com.evsaria.OrderingConsole.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.UIUtils;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTasteInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.tableRelationships.DishAndTaste;
import com.evsaria.OrderingConsole.managerData.tableRelationships.DishAndType;

import java.util.ArrayList;
import java.util.List;

/**
 * 菜品设置管理
 */
public class SetDishList extends Fragment {
    private Context context;
    private View view;
    /**
     * Replaced by helper.getDishList() on each reload. The adapter reads this field directly, so
     * it must be reassigned before notifyDataSetChanged is called.
     */
    private List<DishInfo> dishInfoList = new ArrayList<>();
    /**
     * Type ids of the checked boxes in layoutType, kept current by checkListener. saveDish writes
     * one dish-type link row for each entry.
     */
    private List<Integer> mTypeList = new ArrayList<>();
    /**
     * Added and removed together with mTasteListStr in tasteListener, so both lists keep the same
     * length and order. saveDish relies on this when it indexes mTasteListStr while looping over
     * mTasteList.
     */
    private List<Integer> mTasteList = new ArrayList<>();
    private List<String> mTasteListStr = new ArrayList<>();
    private RelativeLayout addDishRl;
    private Button dishModifyBtn;
    private Button dishDelBtn;
    private Button dishAddBtn;
    private DatabaseHelper helper;
    private ListView listView;
    private DishListAdapter adapter;
    private EditText dishName;
    private EditText dishPrice;
    private LinearLayout layoutType;
    private LinearLayout layoutTaste;
    private LinearLayout layoutKit;
    private CheckBox isDiscout;
    private CheckBox isSpecilal;
    private EditText editText;
    /**
     * Tag of the last kit radio button that was checked, set by radioListener. If no kit is picked
     * it keeps its earlier value, which is 0 at first.
     */
    private int kitId;
    private RadioGroup unitGroup;
    /**
     * Id that helper.getDishId returns for the saved dish's name. It is the key for the link rows
     * written after the dish is saved.
     */
    private int mDishId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        view = inflater.inflate(R.layout.set_fg_dish_list, container, false);
        // The helper must exist before initView runs, because initView loads dishes and showData
        // loads types, tastes and kits through it.
        helper = new DatabaseHelper(context);
        initView();
        return view;
    }

    private void initView() {
        addDishRl = (RelativeLayout) view.findViewById(R.id.add_dish_rl);

        dishModifyBtn = (Button) view.findViewById(R.id.dish_modify);
        dishDelBtn = (Button) view.findViewById(R.id.dish_delete);
        dishAddBtn = (Button) view.findViewById(R.id.dish_add);
        listView = (ListView) view.findViewById(R.id.set_fg_dish_listview);

        listView.setDividerHeight(1);
        // Loaded before the adapter is attached, so the first layout already has rows.
        dishInfoList = helper.getDishList();
        adapter = new DishListAdapter();
        listView.setAdapter(adapter);
        //初始化
        dishName = (EditText) view.findViewById(R.id.dish_name);
        dishPrice = (EditText) view.findViewById(R.id.dish_price);
        Button save = (Button) view.findViewById(R.id.dish_save);
        Button cancel = (Button) view.findViewById(R.id.add_dish_cancel);
        isDiscout = (CheckBox) view.findViewById(R.id.is_discout);
        unitGroup = (RadioGroup) view.findViewById(R.id.unit_group);
        cancel.setOnClickListener(click);
        save.setOnClickListener(click);
        dishDelBtn.setOnClickListener(click);
        dishAddBtn.setOnClickListener(click);
        dishModifyBtn.setOnClickListener(click);
        layoutType = (LinearLayout) view.findViewById(R.id.dishes_show_type);
        layoutTaste = (LinearLayout) view.findViewById(R.id.dishes_show_taste);
        layoutKit = (LinearLayout) view.findViewById(R.id.dishes_show_kit);
        // Must run after the three layout containers are looked up, because it adds the generated
        // boxes to them.
        showData();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The adapter redraws each check image from selectID, so rows that are recycled
                // while scrolling show the right state.
                selectID = position;
                // Clears the image on the previously tapped row before marking this one, so only
                // one row looks selected.
                if (selectView != null) {
                    selectView.setBackgroundResource(R.drawable.unchecked);
                }
                view.findViewById(R.id.dish_choose_img).setBackgroundResource(R.drawable.checked);
                selectView = (ImageView) view.findViewById(R.id.dish_choose_img);
                UIUtils.addAnimation(selectView);
            }
        });
    }

    private void getDish() {
        dishInfoList = helper.getDishList();
        adapter.notifyDataSetChanged();
    }

    private ImageView selectView;
    /**
     * -1 means no dish is selected. Modify and delete refuse to act in that state.
     */
    private int selectID = -1;
    // The row loaded by modify, or -1 after add; saveDish uses it to tell an update from a new dish.
    private int editID = -1;
    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.dish_modify:
                    if (selectID > -1) {
                        // cleanView unchecks every type and taste box, and their listeners empty
                        // mTypeList and mTasteList. The boxes checked below then refill those
                        // lists with exactly this dish's links.
                        cleanView();
                        editID = selectID;
                        addDishRl.setVisibility(View.VISIBLE);
                        List<DishAndType> list = helper.getDishAndType(dishInfoList.get(selectID).getId());
                        List<DishAndTaste> list2 = helper.getDishAndTaste(dishInfoList.get(selectID).getId());

                        // For each stored type link, this finds the box whose tag equals its type
                        // id. Example: the dish links types 3 and 5, and the boxes are tagged 1 to
                        // 5. Boxes 3 and 5 become checked, and checkListener makes mTypeList [3,
                        // 5].
                        for (int i = 0; i < list.size(); i++) {
                            for (int j = 0; j < layoutType.getChildCount(); j++) {
                                // The tag is the Integer id that showData set, and the cast
                                // unboxes it.
                                int typeID = (int) ((CheckBox) layoutType.getChildAt(j)).getTag();
                                if (typeID == list.get(i).getTypeId()) {
                                    ((CheckBox)layoutType.getChildAt(j)).setChecked(true);
                                }
                            }

                        }
                        for (int m = 0; m < list2.size(); m++) {
                            for (int j = 0; j < layoutTaste.getChildCount(); j++) {
                                int tasteID = (int) ((CheckBox)layoutTaste.getChildAt(j)).getTag();
                                if (tasteID == list2.get(m).getTasteId()) {
                                    ((CheckBox)layoutTaste.getChildAt(j)).setChecked(true);
                                }
                            }
                        }
                        // Each child of layoutKit is treated as a RadioGroup. Checking the
                        // matching button fires radioListener, which sets kitId to this dish's kit
                        // id.
                        for (int n = 0;n < layoutKit.getChildCount();n++) {
                            RadioGroup rg = (RadioGroup)layoutKit.getChildAt(n);
                            for (int k = 0; k < rg.getChildCount(); k++) {
                                int kitID = (int) ((RadioButton)rg.getChildAt(k)).getTag();
                                if (kitID ==dishInfoList.get(selectID).getKitId()) {
                                    ((RadioButton)rg.getChildAt(k)).setChecked(true);
                                }
                            }
                        }
                        // The unit is matched by comparing each button's text with the stored unit
                        // codename. The first match is checked and the loop stops.
                        for (int mm = 0;mm < unitGroup.getChildCount();mm++) {
                            String s = ((RadioButton)unitGroup.getChildAt(mm)).getText().toString();
                            if (s.equals(dishInfoList.get(selectID).getUnitCodename())) {
                                ((RadioButton)unitGroup.getChildAt(mm)).setChecked(true);
                                break;
                            }
                        }
                        // Only bit 0 of the discount flag is tested. A stored 3 checks the box and
                        // a stored 2 leaves it unchecked.
                        if ((dishInfoList.get(selectID).getIsDiscount()&1) == 1) {
                            isDiscout.setChecked(true);
                        } else {
                            isDiscout.setChecked(false);
                        }
                        dishName.setText(dishInfoList.get(selectID).getName());
                        dishPrice.setText(dishInfoList.get(selectID).getPrice());
                    } else {
                        LogAndToast.tt(context, "请选择菜品");
                    }
                    break;
                case R.id.dish_delete:
                    if (selectID > -1) {
                        helper.deleteDish(dishInfoList.get(selectID).getId());
                        // selectID is reset before the reload, so no row in the new list is drawn
                        // as checked.
                        selectID = -1;
                        getDish();
                    } else {
                        LogAndToast.tt(context, "请选择菜品");
                    }
                    break;
                case R.id.dish_add:
                    // editID is reset here, so saveDish creates a new dish.
                    editID = -1;
                    cleanView();
                    addDishRl.setVisibility(View.VISIBLE);
                    break;
                case R.id.dish_save:
                    // The name and the price must both be non-empty. Otherwise a toast is shown
                    // and the panel stays open with its inputs kept.
                    if (dishName.getText() != null && dishName.getText().length() > 0
                            && dishPrice.getText() != null && dishPrice.getText().length() > 0) {
                        saveDish();
                        // The panel is hidden and the list is reloaded only after saveDish has
                        // written the dish and its links.
                        addDishRl.setVisibility(View.GONE);
                        getDish();
                    } else {
                        LogAndToast.tt(context, "请填写完整信息！");
                    }
                    break;
                case R.id.add_dish_cancel:
                    // Hides the panel without writing anything. Widget state stays as it was until
                    // the next cleanView.
                    addDishRl.setVisibility(View.GONE);
                    break;
            }
        }
    };

    CompoundButton.OnCheckedChangeListener radioListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // The unchecked event from the previously checked button is ignored, so kitId ends at
          // the newly checked button's tag.
          if (isChecked) {
              kitId =  Integer.parseInt(buttonView.getTag().toString());
          }
      }
    };
    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // The tag is turned into an Integer object so that remove() below calls
                // remove(Object) and removes by value, not by index.
                mTypeList.add(Integer.valueOf(buttonView.getTag().toString()));
            } else {
                mTypeList.remove(Integer.valueOf(buttonView.getTag().toString()));
            }
        }
    };
    CompoundButton.OnCheckedChangeListener tasteListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mTasteList.add(Integer.valueOf(buttonView.getTag().toString()));
                mTasteListStr.add(buttonView.getText().toString());
            } else {
                // Removes the first entry equal to this box's text and the first equal to its id,
                // so both lists shrink together.
                mTasteListStr.remove(buttonView.getText().toString());
                mTasteList.remove(Integer.valueOf(buttonView.getTag().toString()));
            }
        }
    };
    @SuppressLint("ResourceAsColor")
    private void showData() {
        // Each type becomes a check box tagged with its id. A null list adds no boxes.
        List<DishTypeInfo> typeList = helper.getDishType();
        if (typeList != null) {
            for (int i = 0; i < typeList.size(); i++) {
                CheckBox checkBox = new CheckBox(context);
                checkBox.setText(typeList.get(i).getTypeName());
                checkBox.setTextColor(getResources().getColor(R.color.black));
                checkBox.setTag(typeList.get(i).getId());
                checkBox.setOnCheckedChangeListener(checkListener);
                layoutType.addView(checkBox);
            }
        }
        List<DishTasteInfo> tasteList = helper.getDishTaste();
        if (tasteList != null) {
            for (int i = 0; i < tasteList.size(); i++) {
                CheckBox tasteBox = new CheckBox(context);
                tasteBox.setText(tasteList.get(i).getName());
                tasteBox.setTextColor(getResources().getColor(R.color.black));
                tasteBox.setTag(tasteList.get(i).getId());
                tasteBox.setOnCheckedChangeListener(tasteListener);
                layoutTaste.addView(tasteBox);
            }
        }
        List<KitPrintInfo> kitList = helper.getKit();
        // One horizontal group holds all kit buttons, so checking one unchecks the rest. The group
        // is created in every case but is added to layoutKit only when kitList is non-null.
        RadioGroup group = new RadioGroup(context);
        group.setOrientation(RadioGroup.HORIZONTAL);
        if (kitList != null) {
            for (int i = 0;i<kitList.size();i++) {
                RadioButton radio = new RadioButton(context);
                radio.setText(kitList.get(i).getName());
                // The kit's kid is used as the tag, and radioListener reads it back into kitId.
                radio.setTag(kitList.get(i).getKid());
                radio.setTextColor(getResources().getColor(R.color.black));
                radio.setOnCheckedChangeListener(radioListener);
                group.addView(radio);
            }
            layoutKit.addView(group);
        }
    }

    /**
     * 保存菜品以及关联数据
     */
    private void saveDish() {
        DishInfo dishInfo = new DishInfo();
        // When a row is loaded for editing, both id and dish id take that dish's id, so the helper
        // receives the existing dish rather than a new one.
        if (editID > -1) {
            dishInfo.setId(dishInfoList.get(editID).getId());
            dishInfo.setDishId(dishInfoList.get(editID).getId());
        }
        dishInfo.setName(dishName.getText().toString());
        dishInfo.setPrice(dishPrice.getText().toString());
        // The time price is given the same text as the price.
        dishInfo.setTimePrice(dishPrice.getText().toString());
        int isdiscout;
        if (isDiscout.isChecked()) {
            isdiscout = 1;
        } else {
            isdiscout = 0;
        }
        dishInfo.setIsDiscount(isdiscout);
        // Takes the text of the first checked unit button. If none is checked, the unit codename
        // is left unset.
        for (int i = 0 ;i<unitGroup.getChildCount();i++) {
            if (((RadioButton)unitGroup.getChildAt(i)).isChecked()) {
                dishInfo.setUnitCodename(((RadioButton)unitGroup.getChildAt(i)).getText().toString());
                break;
            }
        }
        // kitId comes from radioListener, not from reading the radio group here.
        dishInfo.setKitId(kitId);
        dishInfo.setIsDel(0);
        dishInfo.setState(1);
        dishInfo.setCount(0);
        // Joins the checked taste names with commas in the order they were checked. For example,
        // names "hot" and "mild" give "hot,mild", and no checked tastes give an empty string.
        String taste = "";
        for (int i = 0; i < mTasteList.size(); i++) {
            if (i == 0) {
                taste += mTasteListStr.get(i).toString();
            } else {
                taste += "," + mTasteListStr.get(i).toString();
            }

        }
        dishInfo.setTastes(taste);
        helper.saveDish(dishInfo);
        // The id is looked up by the dish name after the save, so the links attach to whatever id
        // the helper returns for that name.
        mDishId =  helper.getDishId(dishName.getText().toString());
        // Existing type links are deleted first, so the rows written below replace the old set and
        // are not added to it.
        helper.delDishAndType(mDishId);
        for (int i = 0; i < mTypeList.size(); i++) {
            DishAndType dishAndType = new DishAndType();
            dishAndType.setDishId(mDishId);
            dishAndType.setTypeId(mTypeList.get(i));

            helper.saveDishAndType(dishAndType);
        }
        // The taste links are replaced in the same way as the type links above.
        helper.delDishAndTaste(mDishId);
        for (int i = 0; i < mTasteList.size(); i++) {
            DishAndTaste dishAndTaste = new DishAndTaste();
            dishAndTaste.setDishId(mDishId);
            dishAndTaste.setTasteId(mTasteList.get(i));
            LogAndToast.i("口味：" + mTasteList.get(i).toString());
            helper.saveDishAndTaste(dishAndTaste);
        }
    }

    /**
     * Clears the name and price and unchecks every taste and type box. Through their listeners
     * this empties mTasteList, mTasteListStr and mTypeList. The kit group, the unit group and the
     * discount box are not reset here.
     */
    public void cleanView() {
        dishName.setText("");
        dishPrice.setText("");
        for (int i = 0; i < layoutTaste.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) (layoutTaste.getChildAt(i));
            checkBox.setChecked(false);
        }

        for (int i = 0; i < layoutType.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) (layoutType.getChildAt(i));
            checkBox.setChecked(false);
        }
    }

    private class DishListAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            // A null list shows no rows.
            return dishInfoList != null ? dishInfoList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // The item and id are not supplied. The click handlers index dishInfoList by position
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            LayoutInflater inflater = LayoutInflater.from(context);
            if (convertView == null) {
                vh = new ViewHolder();
                // Inflated without a parent. The holder stores the two text views for reuse.
                convertView = inflater.inflate(R.layout.set_fg_dish_list_item, null);
                vh.textView = (TextView) convertView.findViewById(R.id.set_dish_name_list);
                vh.price = (TextView) convertView.findViewById(R.id.set_dish_price_list);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.textView.setText(dishInfoList.get(position).getName());
            // The check image is looked up on each call rather than through the holder. It is set
            // from selectID, so a recycled row never shows another row's state.
            convertView.findViewById(R.id.dish_choose_img).setBackgroundResource(position == selectID ? R.drawable.checked : R.drawable.unchecked);
            // The price is shown after the currency prefix from the rmb string resource.
            vh.price.setText(context.getResources().getString(R.string.rmb) + dishInfoList.get(position).getPrice());
            return convertView;
        }
        private class ViewHolder {
            TextView textView;
            TextView price;

        }
    }

}
