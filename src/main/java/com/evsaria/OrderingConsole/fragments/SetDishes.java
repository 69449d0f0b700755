/*
 * Form for adding a dish with a name, a price, any number of categories and tastes, and one output
 * kitchen. showData builds one checkbox per category and per taste and one radio button per
 * kitchen, tagging each with its database id. The check listeners keep mTypeList, mTasteList and
 * kitId in step with those widgets. On save, saveDish writes the dish, reads its new id back by
 * name, then writes one link row per selected category and taste before clearing the form.
 */
package com.evsaria.OrderingConsole.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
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
* @Description: 菜品管理fragment 
*/
public class SetDishes extends Fragment {
	private View view;
	private Context context;
	private EditText dishName;
	private EditText dishPrice;
	private LinearLayout layoutType;
	private LinearLayout layoutTaste;
	private LinearLayout layoutKit;
	private DatabaseHelper helper;
	/**
	 * Id of the checked kitchen radio; it stays 0 until one is checked, and keeps its value after
	 * a save because saveDish does not clear the radios.
	 */
	private int kitId; // 出餐厨房
	private int mDishId;//保存成功的菜品id
	/**
	 * Ids of the checked category boxes, added and removed by checkListener; saveDish walks it to
	 * write category links.
	 */
	private List<Integer> mTypeList = new ArrayList<>();
	private List<Integer> mTasteList = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		context = getActivity();
		view = inflater.inflate(R.layout.set_fg_dishes, container, false);
		helper = new DatabaseHelper(context);
		initView();
		return view;
	}

	private void initView() {
		dishName = (EditText) view.findViewById(R.id.dish_name);
		dishPrice = (EditText) view.findViewById(R.id.dish_price);
		Button save = (Button) view.findViewById(R.id.dish_save);
		save.setOnClickListener(click);
		layoutType = (LinearLayout) view.findViewById(R.id.dishes_show_type);
		layoutTaste = (LinearLayout) view.findViewById(R.id.dishes_show_taste);
		layoutKit = (LinearLayout) view.findViewById(R.id.dishes_show_kit);
		showData();
	}

	@SuppressLint("ResourceAsColor")
	private void showData() {
		// 1.获取所有的分类
		CheckBox checkBox;
		List<DishTypeInfo> typeList = helper.getDishType();
		if (typeList != null) {
			for (int i = 0; i < typeList.size(); i++) {
				checkBox = new CheckBox(context);
				checkBox.setText(typeList.get(i).getTypeName());
				checkBox.setTextColor(context.getResources().getColor(R.color.black));
				// The tag holds the category id, so the listener can map a checked box back to it
				// without a lookup.
				checkBox.setTag(typeList.get(i).getId());
				checkBox.setOnCheckedChangeListener(checkListener);
				layoutType.addView(checkBox);
			}
		}

		// 2.获取所有口味
		List<DishTasteInfo> tasteList = helper.getDishTaste();
		if (tasteList != null) {
			for (int i = 0; i < tasteList.size(); i++) {
				CheckBox tasteBox = new CheckBox(context);
				tasteBox.setText(tasteList.get(i).getName());
				tasteBox.setTextColor(context.getResources().getColor(R.color.black));
				tasteBox.setTag(tasteList.get(i).getId());
				tasteBox.setOnCheckedChangeListener(tasteListener);
				layoutTaste.addView(tasteBox);
			}
		}

		// 3.获取所有厨房
		List<KitPrintInfo> kitList = helper.getKit();
		// The RadioGroup makes the kitchen choice exclusive: checking one unchecks the previous
		// one, and that call with false is ignored by radioListener, so kitId is the latest
		// checked id.
		RadioGroup group = new RadioGroup(context);
		group.setOrientation(LinearLayout.HORIZONTAL);
		if (kitList != null) {
			for (int i = 0; i < kitList.size(); i++) {
				RadioButton radio = new RadioButton(context);
				radio.setText(kitList.get(i).getName());
				radio.setTag(kitList.get(i).getId());
				radio.setTextColor(context.getResources().getColor(R.color.black));
				radio.setOnCheckedChangeListener(radioListener);
				group.addView(radio);
			}
			layoutKit.addView(group);
		}
	}

	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dish_save:
				// Both fields must be non-empty; the price is stored as the entered text and is
				// not parsed here.
				if (dishName.getText() != null && !OtherUtil.isNullOrEmpty(dishName.getText().toString())
						&& dishPrice.getText() != null && !OtherUtil.isNullOrEmpty(dishPrice.getText().toString())) {
					saveDish();
				}else {
					LogAndToast.tt(context, "请填写完整信息！");
				}
				break;

			default:
				break;
			}

		}
	};

	/** 
	* @Title: saveDish 
	* @Description: 保存菜品，包括口味，类别 
	*/
	private void saveDish() {
		// A true result means a dish with this name exists, so nothing is written and the form
		// keeps its contents.
		if (helper.getDishName(dishName.getText().toString())) {
			LogAndToast.t(context, "已经保存过：" + dishName.getText().toString());
		}else {
			DishInfo dishInfo = new DishInfo();
			dishInfo.setName(dishName.getText().toString());
			dishInfo.setPrice(dishPrice.getText().toString());
			dishInfo.setKitId(kitId);
			dishInfo.setIsDel(0);
			dishInfo.setState(1);
			dishInfo.setCount(0);
			helper.saveDish(dishInfo);
			
			// The new id is fetched by name, which finds just this row because the check above
			// stops duplicate names being saved.
			mDishId = helper.getDishId(dishName.getText().toString());
			
			// One link row per checked category; with ids [2, 5] checked, two DishAndType rows
			// pair mDishId with 2 and with 5.
			for (int i = 0; i < mTypeList.size(); i++) {
				DishAndType dishAndType = new DishAndType();
				dishAndType.setDishId(mDishId);
				dishAndType.setTypeId(mTypeList.get(i));
				helper.saveDishAndType(dishAndType);
			}
			
			for (int i = 0; i < mTasteList.size(); i++) {
				DishAndTaste dishAndTaste = new DishAndTaste();
				dishAndTaste.setDishId(mDishId);
				dishAndTaste.setTasteId(mTasteList.get(i));
				LogAndToast.i("口味："+mTasteList.get(i).toString());
				helper.saveDishAndTaste(dishAndTaste);
			}
			dishName.setText("");
			dishPrice.setText("");
			// Unchecking each box fires tasteListener and checkListener with false, which remove
			// the ids, so both lists are empty again for the next dish.
			for (int i = 0; i < layoutTaste.getChildCount(); i++) {
				CheckBox checkBox = (CheckBox) layoutTaste.getChildAt(i);
				checkBox.setChecked(false);
			}
			for (int i = 0; i < layoutType.getChildCount(); i++) {
				CheckBox checkBox = (CheckBox) layoutType.getChildAt(i);
				checkBox.setChecked(false);
			}
			
			
		}

	}

	RadioButton.OnCheckedChangeListener radioListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// The tag holds an Integer id; concatenating with "" and parsing turns it back
				// into an int.
				kitId = Integer.parseInt(buttonView.getTag()+"");
				LogAndToast.t(context, buttonView.getTag() + "");
			}

		}
	};

	CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// Integer.valueOf makes the remove below call remove(Object), taking out the id
				// value rather than the element at that index; unchecking id 3 in [3, 7] leaves
				// [7].
				mTypeList.add(Integer.valueOf(buttonView.getTag().toString()));
			}else {
				mTypeList.remove(Integer.valueOf(buttonView.getTag().toString()));
			}
		}
	};

	CompoundButton.OnCheckedChangeListener tasteListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// Same add and remove by value as checkListener, applied to taste ids.
				mTasteList.add(Integer.valueOf(buttonView.getTag().toString()));
			}else {
				mTasteList.remove(Integer.valueOf(buttonView.getTag().toString()));
			}
		}
	};
	

}
