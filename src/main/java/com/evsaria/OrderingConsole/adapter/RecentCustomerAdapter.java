/*
 * Lists recent customer records from a caller-supplied list, showing time, amount and type name
 * per row. It inflates the same item_recent_customer layout as ConsumeAdapter but binds only three
 * of its views.
 */
package com.evsaria.OrderingConsole.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.managerData.info.RecentCustomerInfo;

import java.util.ArrayList;
import java.util.List;

public class RecentCustomerAdapter extends BaseAdapter {
    private List<RecentCustomerInfo> list;
    private Context context;
    private LayoutInflater inflater = null;


    public RecentCustomerAdapter(Context context, ArrayList<RecentCustomerInfo> Infos) {
        this.context = context;
        // Stored by reference, so rows follow the caller's list once the adapter is notified.
        list = Infos;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public RecentCustomerInfo getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // The three views are looked up once per inflated row and kept in the tag-held ViewHolder
        // for recycled rows.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_recent_customer, null);
            vh.dataTime=(TextView)convertView.findViewById(R.id.recent_customer_data_time);
            vh.money=(TextView)convertView.findViewById(R.id.recent_customer_money);
            vh.type=(TextView)convertView.findViewById(R.id.recent_customer_type);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        vh.dataTime.setText(list.get(position).getDataTime());
        // Money and type name are joined to an empty string so setText receives text; an int
        // passed directly would be taken as a string resource id.
        vh.money.setText(list.get(position).getMoney() + "");
        vh.type.setText(list.get(position).getTypeName() + "");
        // the remark view is never looked up from the layout
        if (vh.remark != null) {
            vh.remark.setText(list.get(position).getRemark());
        }
        return convertView;
    }

    private class ViewHolder {
        TextView dataTime;    //时间
        TextView money;        //金额
        TextView type;    //类型
        TextView remark;    //备注


    }


}
