/*
 * Shows one row per ConsumeInfo record, giving the time, a signed amount with any remark, the
 * balance, this-time gift money and the order type name. The list handed to the constructor is
 * kept as is and the adapter has no method to replace it, so rows show whatever that list holds
 * when they are drawn.
 */
package com.evsaria.OrderingConsole.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.managerData.info.ConsumeInfo;

import java.util.ArrayList;

public class ConsumeAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ConsumeInfo> consumes;

    public ConsumeAdapter(Context context, ArrayList<ConsumeInfo> consumes) {
        this.context = context;
        this.consumes = consumes;
    }

    @Override
    public int getCount() {
        return consumes.size();
    }

    @Override
    public Object getItem(int position) {
        return consumes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Views are looked up only for a newly inflated row; recycled rows reuse the ViewHolder
        // stored in their tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_recent_customer, null);
            viewHolder = new ViewHolder();
            viewHolder.recordDate = (TextView) convertView.findViewById(R.id.recent_customer_data_time);
            viewHolder.useMoney = (TextView) convertView.findViewById(R.id.recent_customer_money);
            viewHolder.giftMoney = (TextView) convertView.findViewById(R.id.gift_money);
            viewHolder.customerType = (TextView) convertView.findViewById(R.id.recent_customer_type);
            viewHolder.memberBalance = (TextView) convertView.findViewById(R.id.balance_money);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ConsumeInfo info = consumes.get(position);
        viewHolder.recordDate.setText(info.getDataTime());
        String remarkStr = "";
        // A null or empty remark adds nothing; any other remark is wrapped in parentheses after
        // the amount.
        if (info.getRemark() != null && !info.getRemark().equals("")) {
            remarkStr = "(" + info.getRemark() + ")";
        }
        String typeStr;
        // Type 1 gets a plus sign in red, and every other type a minus sign in main_blue. Both
        // branches set the color, so a recycled row never keeps the previous row's color. For
        // example, type 1 with pattern money 20 and remark cash gives +20(cash).
        if (info.getType() == 1) {
            typeStr = "+";
            viewHolder.useMoney.setTextColor(context.getResources().getColor(R.color.red));
        } else {
            typeStr = "-";
            viewHolder.useMoney.setTextColor(context.getResources().getColor(R.color.main_blue));
        }
        viewHolder.useMoney.setText(typeStr + info.getPatternMoney() + remarkStr);
        // The balance column shows money plus gift money, added as numbers before the empty-string
        // concatenation turns the sum into text.
        viewHolder.memberBalance.setText("" + (info.getMoney() + info.getGiftMoney()));
        viewHolder.giftMoney.setText("" + info.getThisTimeGiftMoney());
        viewHolder.customerType.setText(info.getOrderTypeName());
        return convertView;
    }

    static class ViewHolder {
        TextView recordDate;
        TextView useMoney;
        TextView giftMoney;
        TextView customerType;
        TextView memberBalance;
    }
}
