/*
 * Lets staff add, delete and rename desks and set their seat counts, reading the list back from
 * DatabaseHelper after each change. A row tap records its position in selectID and moves the check
 * mark; delete and modify act on that position in desksList. Modify uses isModify to switch
 * between loading a row into the two edit fields and saving them back, and it hides add and delete
 * while a row is loaded. getDesk replaces desksList and notifies TypeAdapter, which reads that
 * field directly.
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
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 餐桌设置界面
 * 功能：添加、删除、修改、显示
 */

public class SetDesks extends Fragment {
    private Context context;
    private View view;
    private List<DesksInfo> desksList = new ArrayList<DesksInfo>();
    private ListView listView;
    private EditText editText; // 台位编号
    private EditText editCount; // 台位人数
    private TypeAdapter adapter;
    /**
     * Check-mark image of the last tapped row, set back to unchecked when another row is tapped.
     */
    private ImageView chooseImg; // 选中图片
    private DatabaseHelper helper;
    /**
     * Position of the tapped row, or -1 when none is tapped; delete and modify refuse to run at
     * -1.
     */
    private int selectID = -1; // 角标
    /**
     * Position loaded by the first modify tap; the save writes to this row even if another row is
     * tapped in between.
     */
    private int editID = -1;
    private Button addButton; // 增加
    private Button delateButton; // 删除
    private Button modifyButton; // 修改
    private boolean isModify = true; // 标志符。判断当前应该是修改还是保存

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        view = inflater.inflate(R.layout.set_fg_desks, container, false);
        helper = new DatabaseHelper(context);
        adapter = new TypeAdapter();
        initView();
        return view;
    }

    private void initView() {
        listView = (ListView) view.findViewById(R.id.set_desks_listview);
        // One-pixel dividers between desk rows.
        listView.setDividerHeight(1);
        editText = (EditText) view.findViewById(R.id.set_desks_name); // 台位编号
        editCount = (EditText) view.findViewById(R.id.set_desks_count); // 台位人数
        addButton = (Button) view.findViewById(R.id.dish_type_add); // 添加
        delateButton = (Button) view.findViewById(R.id.dish_type_delete); // 删除
        modifyButton = (Button) view.findViewById(R.id.dish_type_modify); // 修改
        addButton.setOnClickListener(click);
        delateButton.setOnClickListener(click);
        modifyButton.setOnClickListener(click);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                selectID = position;
                // The previous row's mark is cleared before the tapped row is marked.
                if (chooseImg != null) {
                    chooseImg.setBackgroundResource(R.drawable.unchecked);
                }
                view.findViewById(R.id.choose_img).setBackgroundResource(
                        R.drawable.checked);
                chooseImg = (ImageView) view.findViewById(R.id.choose_img);
                UIUtils.addAnimation(chooseImg);
            }
        });
        // Loads the desks once the adapter is attached.
        getDesk();
    }

    View.OnClickListener click = new View.OnClickListener() {
        // Holds the desk built by the last add tap.
        DesksInfo desksInfo;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dish_type_add: // 添加
                    // A name is required. A blank count is stored as 0, and a count that is no
                    // number is refused.
                    if (editText.getText() != null && !OtherUtil.isNullOrEmpty(editText.getText().toString())) {
                        desksInfo = new DesksInfo();
                        desksInfo.setName(editText.getText().toString());
                        int count = 0;
                        if (!editCount.getText().toString().equals("")) {
                            try {
                                count = Integer.parseInt(editCount.getText().toString());
                            } catch (NumberFormatException e) {
                                LogAndToast.tt(context, "请输入正确的人数！");
                                // Leaving the switch here skips the save and keeps both fields
                                // filled, so the user can correct the count.
                                break;
                            }
                        }
                        desksInfo.setCount(count);
                        desksInfo.setState(0);
                        // After saving, both fields are cleared and the list is reloaded so the
                        // new desk appears.
                        helper.locationSaveDesks(desksInfo);
                        editText.setText("");
                        editCount.setText("");
                        getDesk();
                    } else {
                        LogAndToast.tt(context, "请输入完整信息！");
                    }
                    break;
                case R.id.dish_type_delete: // 删除
                    if (selectID > -1) {
                        // Deletes by the desk's stored id, not its position. selectID is reset
                        // after the reload because the positions shift once a row is gone.
                        helper.delDesks(desksList.get(selectID).getId());
                        getDesk();
                        selectID = -1;
                    } else {
                        Toast.makeText(getActivity(), "请选择需要删除的餐桌...",
                                1000).show();
                    }
                    break;
                case R.id.dish_type_modify: // 修改
                    if (selectID > -1) {
                        // Modify works in two taps. Add and delete are hidden while editing, so
                        // the list cannot change between loading and saving.
                        if (isModify) {
                            addButton.setVisibility(View.GONE);
                            delateButton.setVisibility(View.GONE);
                            editText.setText(desksList.get(selectID).getName());
                            editCount.setText(""+desksList.get(selectID).getCount());
                            editID = selectID;
                            isModify = false;
                        } else if (OtherUtil.isNullOrEmpty(editText.getText().toString())) {
                            LogAndToast.tt(context, "请输入完整信息！");
                        } else {
                            // Uses editID, so if row 2 is loaded and row 5 is tapped before
                            // saving, row 2 is the one updated.
                            DesksInfo di = desksList.get(editID);
                            di.setName(editText.getText().toString());
                            int count = 0;
                            if (!editCount.getText().toString().equals("")) {
                                try {
                                    count = Integer.parseInt(editCount.getText().toString());
                                } catch (NumberFormatException e) {
                                    LogAndToast.tt(context, "请输入正确的人数！");
                                    // A bad count leaves isModify false and add and delete hidden,
                                    // so the next modify tap tries the save again.
                                    break;
                                }
                            }
                            di.setCount(count);
                            // Saving also sets the state back to 0 before the stored desk is
                            // updated.
                            di.setState(0);
                            helper.upDataDesk(di);
                            editText.setText("");
                            editCount.setText("");
                            getDesk();
                            // Restores the add and delete buttons and returns modify to its
                            // loading step.
                            addButton.setVisibility(View.VISIBLE);
                            delateButton.setVisibility(View.VISIBLE);
                            isModify = true;
                        }
                    } else {
                        Toast.makeText(getActivity(), "请选择需要修改的餐桌...",
                                1000).show();
                    }
                    break;
            }
        }
    };

    private class TypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list counts as no rows.
            return desksList == null ? 0 : desksList.size();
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
            ViewHolder viewHolder = null;
            LayoutInflater mInflater = LayoutInflater.from(context);
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.set_desk_info_item,
                        null);
                viewHolder.textView = (TextView) convertView
                        .findViewById(R.id.set_desk_name); // 台位编号
                viewHolder.textCount = (TextView) convertView
                        .findViewById(R.id.set_desk_count); // 台位人数
                viewHolder.chooseImg = (ImageView) convertView
                        .findViewById(R.id.choose_img);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.textView.setText(desksList.get(position).getName());
            viewHolder.textCount.setText(desksList.get(position).getCount() + "");
            // The mark is drawn from selectID so that recycled rows don't show another row's check
            // after scrolling.
            viewHolder.chooseImg.setBackgroundResource(position == selectID ? R.drawable.checked : R.drawable.unchecked);
            return convertView;
        }

        private class ViewHolder {
            TextView textView;
            TextView textCount;
            ImageView chooseImg;
        }
    }

    /**
     * 获取餐桌信息
     */
    private void getDesk() {
        // Swapping in the fresh query result and notifying is enough, because the adapter reads
        // this field on each draw.
        desksList = helper.getDesks();
        adapter.notifyDataSetChanged();
    }
}
