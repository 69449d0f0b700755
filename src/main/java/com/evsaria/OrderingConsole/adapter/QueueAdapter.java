/*
 * Displays the waiting queue, one row per QueueInfo, with a position number, mark number, start
 * time, name and phone, party size and remark. The list comes from the constructor and can be
 * swapped whole with refurbish, after which the view redraws.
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
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.managerData.info.QueueInfo;

import java.util.ArrayList;
import java.util.List;

public class QueueAdapter extends BaseAdapter {
    private List<QueueInfo> list;
    private boolean[] listboo;
    private Context context;
    private LayoutInflater inflater = null;

    public QueueAdapter(Context context, ArrayList<QueueInfo> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    //更新适配器
    public void refurbish(List<QueueInfo> listQueueInfo){
        // Keeps the caller's list object itself; the argument must not be null, because getCount
        // calls size on it directly.
        this.list = listQueueInfo;
        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public QueueInfo getItem(int position) {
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
        // Lookups run only for a freshly inflated row; a recycled row gets its ViewHolder back
        // from the tag.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = inflater.inflate(R.layout.queue_item, null);
            vh.sort = (TextView) convertView.findViewById(R.id.queue_item_sort);
            vh.markNumber = (TextView) convertView.findViewById(R.id.queue_item_mark_number);
            vh.time = (TextView) convertView.findViewById(R.id.queue_item_time);
            vh.msg = (TextView) convertView.findViewById(R.id.queue_item_msg);
            vh.numOfPeople = (TextView) convertView.findViewById(R.id.queue_item_people_quantity);
            vh.remark = (TextView) convertView.findViewById(R.id.queue_item_remark);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // The number shown is the zero-based adapter position, so the first waiting entry reads 0,
        // and every later number shifts down when an earlier entry leaves the list.
        vh.sort.setText(position + "");
        vh.markNumber.setText(list.get(position).getMarkNumber());
        // The stored time goes to TimeUtil.getTime2String with the pattern MM-dd HH:mm, which
        // gives month, day, hour and minute but no year.
        vh.time.setText(TimeUtil.getTime2String(list.get(position).getTime(), "MM-dd HH:mm"));
        vh.msg.setText(list.get(position).getName()+"\n"+list.get(position).getTel());
        vh.numOfPeople.setText(list.get(position).getNumberOfpeople()+"");
        vh.remark.setText(list.get(position).getRemark()+"");
        return convertView;
    }

    private class ViewHolder {
        TextView sort;    //排队序号
        TextView markNumber;        //标记号码
        TextView time;    //开始时间
        TextView msg;    //排队信息
        TextView numOfPeople;       //排队人数
        TextView remark;     //备注
    }
}
