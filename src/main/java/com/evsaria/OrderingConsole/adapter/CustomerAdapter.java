/*
 * Lists customers from a caller-supplied list, one row each. A row shows name and phone on two
 * lines, level, total consumption, balance, points and a card state label. getView reads every
 * field from the list on each call, so rows follow whatever that shared list holds when the view
 * is redrawn.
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
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;

import java.util.ArrayList;
import java.util.List;

public class CustomerAdapter extends BaseAdapter {
    private List<CustomerInfo> list;
    private boolean[] listboo;
    private Context context;
    private LayoutInflater inflater = null;

    public CustomerAdapter(Context context, ArrayList<CustomerInfo> Infos) {
        this.context = context;
        // The list is stored by reference, so changes the caller makes appear once the adapter is
        // notified.
        list = Infos;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CustomerInfo getItem(int position) {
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
        // Child lookups happen only on first inflation; recycled rows get their ViewHolder back
        // from the tag.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = inflater.inflate(R.layout.customer_listview_item, null);
            vh.msg = (TextView) convertView.findViewById(R.id.customer_msg);
            vh.level = (TextView) convertView.findViewById(R.id.customer_level);
            vh.totalConsumption = (TextView) convertView.findViewById(R.id.customer_total_consumption);
            vh.balance = (TextView) convertView.findViewById(R.id.customer_balance);
            vh.integral = (TextView) convertView.findViewById(R.id.customer_integral);
            vh.cardState = (TextView) convertView.findViewById(R.id.card_state);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        vh.msg.setText(list.get(position).getUserName() + "\n" + list.get(position).getTel());
        vh.level.setText(list.get(position).getLevelName());
        vh.totalConsumption.setText(list.get(position).getTotalConsumption() + "");
        // The shown balance is Arith.jia applied to the stored balance and the gift money, not the
        // stored balance alone.
        vh.balance.setText("" + Arith.jia(list.get(position).getCustomerBalance(), list.get(position).getGiftMoney()));
        vh.integral.setText(list.get(position).getCustomerIntegral() + "");
        String cardStateStr = "";
        // isEnabled values 1, 2 and 3 map to unused, in use and voided. Any other value leaves the
        // label empty, which also clears text left over from a recycled row.
        switch (list.get(position).getIsEnabled()) {
            case 1:
                cardStateStr = "未使用";
                break;
            case 2:
                cardStateStr = "使用中";
                break;
            case 3:
                cardStateStr = "已作废";
                break;
        }
        vh.cardState.setText(cardStateStr);
        return convertView;
    }

    private class ViewHolder {
        TextView msg;    //姓名和手机号码
        TextView level;        //等级
        TextView totalConsumption;    //总消费
        TextView balance;    //余额
        TextView integral;       //积分
        TextView cardState; //卡状态
    }
}
