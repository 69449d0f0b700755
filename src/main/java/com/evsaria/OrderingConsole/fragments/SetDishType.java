/*
 * Lists dish categories from the database helper and lets the user add, delete and rename them. A
 * row tap sets selectID to a list position, which the delete and modify branches of the shared
 * click listener use to index dishTypeInfoList. Every write through the helper is followed by
 * getDishType, which reloads the list and redraws it. Renaming takes two presses of the modify
 * button, tracked by isModify: the first loads the name into the edit field and hides add and
 * delete, and the second saves.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.UIUtils;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.DishTypeInfo;

import java.util.ArrayList;
import java.util.List;

/** 
* @Description: 菜品分类管理界面
*/
public class SetDishType extends Fragment {
	private View view;
	private Context context;
	private ListView listView;
	private EditText editText;
	private Button addButton;
	private Button delateButton;
	private Button modifyButton;
	/**
	 * Image of the row currently shown as checked, kept so the next tap can reset it and only one
	 * row looks selected.
	 */
	private ImageView chooseImg;
	private TypeAdapter adapter;
	private DatabaseHelper helper;
	private List<DishTypeInfo> dishTypeInfoList = new ArrayList<>();
	private int selectID = -1;//标示被选中的菜品分类，-1表示无选中项
	/**
	 * Position captured when editing starts; the save step reads this instead of selectID, so
	 * tapping another row mid-edit still renames the row that was loaded.
	 */
	private int editID = -1;
	private boolean isModify = true;//为真时点击修改按钮进入编辑，为假时点击修改按钮保存修改

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		context = getActivity();
		view = inflater.inflate(R.layout.set_fg_dish_type, container, false);
		helper = new DatabaseHelper(context);
		adapter = new TypeAdapter();
		initView();
		return view;
	}

	private void initView() {
		listView = (ListView) view.findViewById(R.id.dish_type_listview);
		listView.setDividerHeight(1);
		editText = (EditText) view.findViewById(R.id.dish_type_edit_name);
		addButton = (Button) view.findViewById(R.id.dish_type_add);
		delateButton = (Button) view.findViewById(R.id.dish_type_delete);
		modifyButton = (Button) view.findViewById(R.id.dish_type_modify);
		addButton.setOnClickListener(click);
		delateButton.setOnClickListener(click);
		modifyButton.setOnClickListener(click);
		listView.setAdapter(adapter);
		getDishType();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stores the list position, not the category's database id; delete and modify look
				// the id up through dishTypeInfoList.
				selectID = position;
				if (chooseImg != null) {
					chooseImg.setBackgroundResource(R.drawable.unchecked);
				}
				view.findViewById(R.id.type_choose_img).setBackgroundResource(R.drawable.checked);
				chooseImg = (ImageView) view.findViewById(R.id.type_choose_img);
				UIUtils.addAnimation(chooseImg);
			}
		});
	}
	
	/** 
	* @Title: getDishType 
	* @Description: 获取所有菜品分类 
	*/
	private void getDishType() {
		// Replaces the list reference; the adapter reads the field on every call, so the notify
		// below draws the new rows.
		dishTypeInfoList = helper.getDishType();
		adapter.notifyDataSetChanged();
	}

	View.OnClickListener click = new View.OnClickListener() {
		DishTypeInfo dishTypeInfo;
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dish_type_add:
				if (editText.getText() != null && !OtherUtil.isNullOrEmpty(editText.getText()+"")) {
					dishTypeInfo = new DishTypeInfo();
					dishTypeInfo.setTypeName(editText.getText().toString());
					helper.saveDishType(dishTypeInfo);
					editText.setText("");
					getDishType();
				}else {
					LogAndToast.tt(context, "请输入分类名称！");
				}
				
				break;
			case R.id.dish_type_delete:
				if (selectID > -1) {
					// The id is read before the reload, while selectID still points into the old
					// list; clearing selectID afterwards forces a new pick before the next delete
					// or modify.
					helper.delDishType(dishTypeInfoList.get(selectID).getId());
					getDishType();
					selectID = -1;
				}else {
					Toast.makeText(getActivity(), "请选择需要删除的餐桌...", 1000).show();
				}
				break;
			case R.id.dish_type_modify:
				if (selectID > -1) {
					// First press: loads the selected name for editing and hides add and delete
					// until the rename is saved.
					if (isModify) {
						addButton.setVisibility(View.GONE);
						delateButton.setVisibility(View.GONE);
						editText.setText(dishTypeInfoList.get(selectID).getTypeName());
						editID = selectID;
						isModify = false;
					}else if (OtherUtil.isNullOrEmpty(editText.getText()+"")) {
						LogAndToast.tt(context, "请输入分类名称！");
					}else {
							// Changes the name on the object taken from the list and writes it
							// back, then restores the buttons and isModify so the next press
							// starts a new edit.
							DishTypeInfo dti = dishTypeInfoList.get(editID);
							dti.setTypeName(editText.getText().toString());
							helper.updateDishType(dti);
							editText.setText("");
							getDishType();
							addButton.setVisibility(View.VISIBLE);
							delateButton.setVisibility(View.VISIBLE);
							isModify = true;
					}
					
				}else {
					Toast.makeText(getActivity(), "请选择需要修改的餐桌...", 1000).show();
				}
				break;
			default:
				break;
			}

		}
	};
	
	private class TypeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dishTypeInfoList == null ? 0 : dishTypeInfoList.size();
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
			// Rows are recycled through convertView with a ViewHolder tag, so the check image is
			// set in both branches below; otherwise a reused row would keep the previous row's
			// state.
			ViewHolder vh;
			LayoutInflater inflater = LayoutInflater.from(context);
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.dish_type_item, null);
				vh.textView = (TextView) convertView.findViewById(R.id.dish_type_name);
				vh.typeChooseImg = (ImageView) convertView.findViewById(R.id.type_choose_img);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.textView.setText(dishTypeInfoList.get(position).getTypeName());
			if (position == selectID) {
				vh.typeChooseImg.setBackgroundResource(R.drawable.checked);
				// Redrawing the selected row points chooseImg at its current image view, so the
				// next tap unchecks the right view even after recycling.
				chooseImg = vh.typeChooseImg;
			} else {
				vh.typeChooseImg.setBackgroundResource(R.drawable.unchecked);
			}
		
			return convertView;
		}

		private class ViewHolder {
			TextView textView;
			ImageView typeChooseImg;
		}
		
	}
	
	
}
