/*
 * Shows stored reservations for one state at a time and lets staff act on a tapped one. The tab
 * buttons and the optional "state" argument pass a state to getData, which reloads orderList from
 * DatabaseHelper and refreshes ReservAdapter. Tapping an order in state 0 or 4 stores it in
 * orderingInfo and its row in tag. showDialog then offers cancel, call, confirm and seated
 * actions. Each dialog button ends by calling getData with selected, so the tab on screen is
 * reloaded after the change.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerUI.MyActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 预定列表界面
 *
 */
public class Reserve extends Fragment {
    /**
     * Database access for loading orders, writing order changes and looking up desk names.
     */
    private DatabaseHelper helper;
    private ListView mlistview;
    private List<OrderingInfo> orderList = new ArrayList<OrderingInfo>();
    private View view;
    private Context context;
    private DatabaseHelper databaseHelper;
    private ReservAdapter mAdapter;
    /**
     * Position of the last tapped row; goNewReserve(true) reads orderList at this index, so a row
     * must have been tapped first.
     */
    private int tag;
    /**
     * State of the tab on screen, written by getData and used to reload after a dialog action.
     */
    private int selected;
    /**
     * Order the open dialog acts on; the dialog's setters change this object before it is written
     * back.
     */
    private OrderingInfo orderingInfo;
    /**
     * Indicator under the tabs; its background is swapped to match the chosen tab.
     */
    private ImageView imgLine;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        helper = new DatabaseHelper(context);
        view = inflater.inflate(R.layout.fg_reserve, container, false);
        initView();
        // When AppContext.isFromPhone is set, the new-reservation screen replaces this one at
        // once, but the list below is still loaded into this fragment's view.
        if (AppContext.isFromPhone) {
            goNewReserve(false);
        }
        // 如果从集中预定列表初始化，则获取对应的状态下的
        Bundle bundle = getArguments();
        if (bundle != null) {
            int s = bundle.getInt("state");
            getData(s);
            // When opened with arguments, the indicator shows the second tab's line whatever state
            // is passed.
            imgLine.setBackgroundResource(R.drawable.line2);
        } else {
            // 获取已下单
            getData(0);
        }
        // This keeps the state getData just stored, so a refresh after a dialog action reloads the
        // shown tab.
        selected = bundle != null ? bundle.getInt("state") : 0;
        return view;
    }

    // 初始化view控件
    private void initView() {
        mlistview = (ListView) view.findViewById(R.id.res_liebiao_listview);
        mAdapter = new ReservAdapter();
        mlistview.setAdapter(mAdapter);
        mlistview.setOnItemClickListener(itemClick);
        // 选中标签的指示线
        imgLine = (ImageView) view.findViewById(R.id.img_line);
        // 已下单，待确认，已就座，已取消
        Button yxd = (Button) view.findViewById(R.id.order_yxd);
        Button dqr = (Button) view.findViewById(R.id.order_dqr);
        Button yjz = (Button) view.findViewById(R.id.order_yjz);
        Button yqx = (Button) view.findViewById(R.id.order_yqx);
        // 新增预定按钮
        Button newOrder = (Button) view.findViewById(R.id.fgreserve_btn_neworder);
        // listener
        yxd.setOnClickListener(click);
        dqr.setOnClickListener(click);
        yjz.setOnClickListener(click);
        yqx.setOnClickListener(click);
        newOrder.setOnClickListener(click);
    }

    /**
     * 点击 已下单 待确认 已就座 已取消
     */
    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each tab maps to one stored state: 0 ordered, 4 awaiting confirmation, 3 seated, -2
            // cancelled; the dialog switches on the same values.
            switch (v.getId()) {
                case R.id.order_yxd: // 已下单
                    imgLine.setBackgroundResource(R.drawable.line1);
                    getData(0);
                    break;
                case R.id.order_dqr: // 待确认
                    imgLine.setBackgroundResource(R.drawable.line2);
                    getData(4);
                    break;
                case R.id.order_yjz: // 已就座
                    imgLine.setBackgroundResource(R.drawable.line3);
                    getData(3);
                    break;
                case R.id.order_yqx: // 已取消
                    imgLine.setBackgroundResource(R.drawable.line4);
                    getData(-2);
                    break;
                case R.id.fgreserve_btn_neworder: // 新建预定
                    goNewReserve(false);
                    break;
            }

        }
    };
    @Override
    public void onPause() {
        super.onPause();
        LogAndToast.i("uploaddata");
        // Hands the context to OtherUtil.sendToUp whenever this fragment pauses, including when
        // another fragment replaces it.
        OtherUtil.sendToUp(context);
    }

    /**
     * listView item单击事件
     */
    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Rows are looked up by position straight in orderList, because getItem returns null;
            // tag keeps that position for the confirm action.
            tag = position;
            // Only ordered (0) and awaiting-confirmation (4) orders open the dialog; taps on
            // seated or cancelled rows do nothing.
            if (orderList.get(position).getState() == 0 || orderList.get(position).getState() == 4) {
                orderingInfo = orderList.get(position);
                showDialog();
            }
        }

    };

    /**
     * Draws the orderList rows. getCount reads the field when it is called, so the new list from
     * getData is picked up on notifyDataSetChanged.
     */
    private class ReservAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return orderList.size();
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
            LayoutInflater mInflater = LayoutInflater.from(context);
            ViewHolder viewHolder = null;
            // A new row view gets its holder once; recycled views reuse the holder stored in their
            // tag.
            if (convertView == null) {
                // 获得ViewHolder对象
                viewHolder = new ViewHolder();
                // 导入布局并赋值给convertview
                convertView = mInflater.inflate(R.layout.reserve_list_item,
                        null);
                // 初始化viewHolder的所有控件关联
                viewHolder.bianhao = (TextView) convertView
                        .findViewById(R.id.reservations_item_bianhao);
                viewHolder.xiadan = (TextView) convertView
                        .findViewById(R.id.reservations_item_xiadan);
                viewHolder.yuding = (TextView) convertView
                        .findViewById(R.id.reservations_item_yuding);
                viewHolder.name = (TextView) convertView
                        .findViewById(R.id.reservations_item_name);
                viewHolder.phone = (TextView) convertView
                        .findViewById(R.id.reservations_item_phone);
                viewHolder.renshu = (TextView) convertView
                        .findViewById(R.id.reservations_item_count);
                viewHolder.remark = (TextView) convertView
                        .findViewById(R.id.reservations_item_remark);
                viewHolder.state = (TextView) convertView.findViewById(R.id.reservations_item_state);
                viewHolder.deskName = (TextView) convertView.findViewById(R.id.reservations_item_deskname);
                // 将控件放到tag上
                convertView.setTag(viewHolder);
            } else { // 存在view则获取其tag
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // 从orderlist中取出需要的元素放到Holder中
            OrderingInfo info = orderList.get(position);
            int deskId = info.getDeskId();
            // Cleared first because a recycled row would otherwise keep the previous order's desk
            // name when no desk is found.
            viewHolder.deskName.setText("");
            //有可能对一多
            if (deskId == -111 || deskId == 0) {
                // A desk id of -111 or 0 marks an order spanning several desks, with the ids in a
                // comma list. For "3,,8" the empty piece is skipped and desks 3 and 8 are looked
                // up, giving "A,B" if their names are A and B.
                String deskIds = info.getDeskIds();
                String[] strings = deskIds.split(",");
                String a = "";
                for (int i = 0; i < strings.length; i++) {
                    if (!OtherUtil.isNullOrEmpty(strings[i])) {
                        DesksInfo desksInfo = helper.getDeskById(Integer.parseInt(strings[i]));
                        if (desksInfo != null)
                            a += ("," + desksInfo.getName());
                    }
                }
                // The built text always starts with a comma, so more than one character means at
                // least one desk name was found. If none was found, the field stays empty.
                if (a.length() > 1)
                    viewHolder.deskName.setText(a.substring(1));
            } else {
                // Single-desk order: the name is shown only if getDeskById finds the desk.
                DesksInfo desksInfo = helper.getDeskById(deskId);
                if (desksInfo != null)
                    viewHolder.deskName.setText(desksInfo.getName());
            }
            viewHolder.bianhao.setText(info.getOrderCode());
            viewHolder.xiadan.setText(info.getDate());
            viewHolder.yuding.setText(info.getClientTime());
            viewHolder.name.setText(info.getClientName());
            viewHolder.phone.setText(info.getClientPhone());
            // Appending to an empty string turns the count into text; passing the int itself to
            // setText would be read as a resource id.
            viewHolder.renshu.setText(info.getPersonCount() + "");
            viewHolder.remark.setText(info.getRemark());

            return convertView;
        }

        /**
         * 缓存，优化listview 每个item的holder
         */
        class ViewHolder {
            private TextView xiadan;
            private TextView bianhao;
            private TextView yuding;
            private TextView name;
            private TextView phone;
            private TextView renshu;
            private TextView remark;
            private TextView state;
            private TextView deskName;
        }
    }

    /**
     * 根据状态查询相应的预定信息，并更新list
     *
     * @param state
     */
    private void getData(int state) {
        selected = state;
        orderList = helper.getOrders(1, state);
        mAdapter.notifyDataSetChanged();
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView_null);
        // A null or empty result shows the empty-state image instead of a blank list.
        if (orderList == null || orderList.size() == 0) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * 点击某个预定后呼出对话框
     */
    private void showDialog() {
        // A fresh dialog is built on each tap; the listener below closes over it and over
        // orderingInfo.
        final Dialog dialog = new Dialog(context);
        orderingInfo.getOrderId();
        final String name = orderingInfo.getClientName();
        int state = orderingInfo.getState();

        View.OnClickListener dclick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rd_cancel://   取消 点击
                        // Cancelling writes state -2 and data8 -2, resets uploadState to 0 and
                        // saves; the reload at the end then drops the order from the ordered or
                        // awaiting tab.
                        orderingInfo.setState(-2);
                        orderingInfo.setManagerId(AppContext.MANAGER_ID);
                        orderingInfo.setData8(-2);
                        orderingInfo.setUploadState(0);
                        helper.updataOrder(orderingInfo);
                        String deskIds = orderingInfo.getDeskIds();
                        String[] ids = deskIds.split(",");
                        dialog.dismiss();
                        break;
                    case R.id.rd_call://  给客户打电话 点击
                        // ACTION_CALL places the call to the client's number directly instead of
                        // opening the dialer.
                        Intent intent = new Intent(
                                "android.intent.action.CALL", Uri.parse("tel:"
                                + orderingInfo.getClientPhone()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        dialog.dismiss();
                        break;
                    case R.id.rd_qr:  //   确认 点击
                        // Confirming opens the edit form for the row at tag, the same row
                        // orderingInfo was taken from.
                        goNewReserve(true);
                        dialog.dismiss();
                        break;
                    case R.id.rd_yhdd:  //  已就座 点击
                        // Seating writes state 3 and data8 1 with uploadState 0, saves, then opens
                        // the order screen for the order's desks.
                        orderingInfo.setState(3);
                        orderingInfo.setManagerId(AppContext.MANAGER_ID);
                        orderingInfo.setData8(1);
                        orderingInfo.setUploadState(0);
                        // 开桌
                        helper.updataOrder(orderingInfo);
                        String desks = orderingInfo.getDeskIds();
                        String[] ds = desks.split(",");
                        String dname = "";
                        // A single non-empty id is passed as deskId together with its name. Any
                        // other list, such as "5,7" or an empty string, gives -111, the multi-desk
                        // marker the adapter checks. The full list is always passed as deskIds.
                        int deskId = -111;
                        if (ds.length == 1 && !ds[0].equals("")) {
                            deskId = Integer.parseInt(ds[0]);
                            DesksInfo desksInfo = helper.getDeskById(deskId);
                            if (desksInfo != null) {
                                dname = desksInfo.getName();
                            }
                        } else {
                            deskId = -111;
                        }
                        FragmentTransaction save = MyActivity.fragmentManager
                                .beginTransaction();
                        Fragment order = new OrderAdd();
                        Bundle bundle = new Bundle();
                        bundle.putInt("deskId", deskId);
                        bundle.putString("deskIds", desks);
                        bundle.putString("deskName", dname);
                        order.setArguments(bundle);
                        save.replace(MyActivity.body, order);
                        // The named back-stack entry lets the back button return to this list.
                        save.addToBackStack("OrderDesks");
                        save.commit();
                        dialog.dismiss();
                        break;
                }

                // Runs after every dialog button, including call, and reloads the tab whose state
                // is in selected.
                getData(selected);
            }

        };

        dialog.setTitle("客户："+name);
        dialog.setContentView(R.layout.reseve_dialog);
        Button come = (Button) dialog.findViewById(R.id.rd_yhdd);
        Button call = (Button) dialog.findViewById(R.id.rd_call);
        Button quren = (Button) dialog.findViewById(R.id.rd_qr);
        Button cancel = (Button) dialog.findViewById(R.id.rd_cancel);
        come.setOnClickListener(dclick);
        call.setOnClickListener(dclick);
        quren.setOnClickListener(dclick);
        cancel.setOnClickListener(dclick);
        // Awaiting orders hide the seated button and ordered ones hide confirm, so seating is
        // offered for state 0 and confirming for state 4.
        switch (state) {
            case 4: // 待确认
                come.setVisibility(View.GONE);
                break;
            case 0:
                quren.setVisibility(View.GONE);
                break;
            case -2: // 已取消
                dialog.dismiss();
                break;
        }
        dialog.show();
    }

    /**
     * Opens NewReserveFragment in the body container with a back-stack entry. With isEdit the
     * orderCode of the row at tag is passed; otherwise the fragment gets no arguments.
     */
    private void goNewReserve(boolean isEdit) {
        Fragment order = new NewReserveFragment();
        Bundle bundle2 = new Bundle();
        //修改预订状态
        if (isEdit) {
            OrderingInfo ci = orderList.get(tag);
            bundle2.putString("orderCode", ci.getOrderCode());
            order.setArguments(bundle2);
        }
        FragmentTransaction save = MyActivity.fragmentManager.beginTransaction();
        save.replace(MyActivity.body, order);
        save.addToBackStack(null);
        save.commit();
    }
}
