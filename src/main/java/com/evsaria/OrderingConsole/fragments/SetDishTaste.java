/*
 * A fragment that manages taste entries: it lists them from DatabaseHelper and offers one text
 * field with add, delete and modify buttons. It reuses the set_fg_dish_type layout and changes its
 * title. Modify works in two presses tracked by isModify. The first press copies the selected name
 * into the field and hides add and delete. The second press saves the edited name and restores
 * those buttons. getDishType reloads the list after every change.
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
import com.evsaria.OrderingConsole.managerData.info.DishTasteInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 口味设置
 */

public class SetDishTaste extends Fragment {
    private View view;
    private Context context;
    private ListView listView;
    private List<DishTasteInfo> dishTasteInfoList = new ArrayList<>();
    private TypeAdapter adapter;
    private Button addButton;
    private Button delateButton;
    private Button modifyButton;
    private EditText editText;
    private DatabaseHelper helper;
    private int selectID = -1;
    /**
     * The row copied into the field on the first modify press. The second press writes back to
     * this row even if another row was tapped in between.
     */
    private int editID = -1;
    /**
     * True means the next modify press starts an edit. False means the next press saves it.
     */
    private boolean isModify = true;
    private ImageView chooseImg;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        view = inflater.inflate(R.layout.set_fg_dish_type, container, false);
        helper = new DatabaseHelper(context);
        // The adapter is created before initView because initView attaches it and getDishType
        // notifies it.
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
        TextView titleTV = (TextView) view.findViewById(R.id.fragment_title);
        titleTV.setText("口味设置");
        addButton.setOnClickListener(click);
        delateButton.setOnClickListener(click);
        modifyButton.setOnClickListener(click);
        listView.setAdapter(adapter);
        // Loaded after the adapter is attached, so notifyDataSetChanged reaches the list view.
        getDishType();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The adapter redraws each check image from selectID, so recycled rows stay
                // correct.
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
    View.OnClickListener click =new View.OnClickListener() {
        // A new instance is made for each add, so the object sent to saveDishTaste has only its
        // name set.
        DishTasteInfo dishTasteInfo;
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dish_type_modify:
                    if (selectID > -1) {
                        if (isModify) {
                            addButton.setVisibility(View.GONE);
                            delateButton.setVisibility(View.GONE);
                            editText.setText(dishTasteInfoList.get(selectID).getName());
                            editID = selectID;
                            isModify = false;
                        } else if (OtherUtil.isNullOrEmpty(editText.getText().toString())) {
                            LogAndToast.tt(context, "请输入分类名称！");
                        } else {
                            // The loaded object is renamed in place and passed to updateDishTaste,
                            // so it keeps its id.
                            DishTasteInfo dti = dishTasteInfoList.get(editID);
                            dti.setName(editText.getText().toString());
                            helper.updateDishTaste(dti);
                            editText.setText("");
                            getDishType();
                            addButton.setVisibility(View.VISIBLE);
                            delateButton.setVisibility(View.VISIBLE);
                            // Restores the state for the next edit, after the list has been
                            // reloaded.
                            isModify = true;
                        }
                    } else {
                        Toast.makeText(getActivity(),"请选择需要修改的餐桌...",1000).show();
                    }
                    break;
                case R.id.dish_type_delete:
                    if (selectID > -1) {
                        helper.delDishTaste(dishTasteInfoList.get(selectID).getId());
                        getDishType();
                        // Reset after the reload. On the next draw the adapter shows no row as
                        // checked.
                        selectID = -1;
                    } else {
                        Toast.makeText(getActivity(),"请选择需要删除的餐桌...",1000).show();
                    }
                    break;
                case R.id.dish_type_add:
                    // A non-empty text is required. After a save the field is cleared and the list
                    // is reloaded.
                    if (editText.getText() != null && !OtherUtil.isNullOrEmpty(editText.getText().toString())) {
                        dishTasteInfo = new DishTasteInfo();
                        dishTasteInfo.setName(editText.getText().toString());
                        helper.saveDishTaste(dishTasteInfo);
                        editText.setText("");
                        getDishType();
                    } else {
                        LogAndToast.tt(context, "请输入分类名称！");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void getDishType() {
        // Despite the method's name, this loads taste rows and then refreshes the adapter.
        dishTasteInfoList = helper.getDishTaste();
        adapter.notifyDataSetChanged();
    }

    private class TypeAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            // A null list shows no rows.
            return dishTasteInfoList == null ? 0 : dishTasteInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            // The item and id are not supplied. The click handler indexes dishTasteInfoList by
            // position.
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
            // Rows are reused. The holder keeps the found views, so only the text and check image
            // are set again on each call.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.dish_type_item, null);
                vh.textView = (TextView) convertView.findViewById(R.id.dish_type_name);
                vh.typeChooseImg = (ImageView) convertView.findViewById(R.id.type_choose_img);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.textView.setText(dishTasteInfoList.get(position).getName());
            vh.typeChooseImg.setBackgroundResource(position == selectID ? R.drawable.checked : R.drawable.unchecked);
            return convertView;
        }

        private class ViewHolder {
            ImageView typeChooseImg;
            TextView textView;
        }
    }

}
