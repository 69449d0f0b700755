/*
 * Shows the reservation orders for one desk in a list dialog and opens OrderReservaActivity for
 * the tapped order. setDeskId loads the orders from DatabaseHelper into bookOrders, which the
 * inner adapter and the click handler both read by position. The adapter is never notified of
 * changes, so setDeskId should be called before the dialog is shown for its rows to appear on
 * first draw.
 */
package com.evsaria.OrderingConsole.myView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.activity.OrderReservaActivity;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;

import java.util.List;

public class BookOrderDialog extends AlertDialog implements AdapterView.OnItemClickListener {

    /**
     * Null until setDeskId runs; the adapter treats null as an empty list.
     */
    private List<OrderingInfo> bookOrders;
    public BookOrderDialog(Context context) {
        super(context);
    }

    public BookOrderDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public BookOrderDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_book_details, null);
        setContentView(root);
        ListView orderList = (ListView) root.findViewById(R.id.book_list);
        orderList.setAdapter(new BookOrderAdapter(context));
        orderList.setOnItemClickListener(this);

    }

    /**
     * Replaces the whole list on each call with findOrderByDeskId(deskId, 0); the adapter is not
     * refreshed here.
     */
    public void setDeskId(long deskId){
        DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
        bookOrders = databaseHelper.findOrderByDeskId(deskId, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes bookOrders directly because the adapter serves the same list in the
        // same order.
        OrderingInfo info = bookOrders.get(position);
        Intent intent = new Intent(getContext(), OrderReservaActivity.class);
        intent.putExtra("orderCode", info.getOrderCode());
        // Only the order code is passed on; the dialog stays open behind the started activity.
        getContext().startActivity(intent);
    }

    private class BookOrderAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public BookOrderAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Returning 0 for a null list lets the dialog be shown before any desk has been set.
            return bookOrders!=null? bookOrders.size() :0;
        }

        @Override
        public OrderingInfo getItem(int position) {
            return bookOrders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Recycled rows reuse the holder stored in their tag, so findViewById runs once per
            // inflated row.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_book_order, null);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            }else{
                vh = (ViewHolder) convertView.getTag();
            }

            OrderingInfo info = getItem(position);
            vh.tvOrderCode.setText(info.getOrderCode());
            vh.tvOrderTime.setText(info.getDate());
            vh.tvBookTime.setText(info.getClientTime());
            vh.tvUserName.setText(info.getClientName());
            vh.tvPhone.setText(info.getClientPhone());

            return convertView;
        }

        /**
         * Caches the five text views of one row; each is filled from the matching OrderingInfo
         * getter in getView.
         */
        private class ViewHolder{
            TextView tvOrderCode;
            TextView tvOrderTime;
            TextView tvBookTime;
            TextView tvUserName;
            TextView tvPhone;
            public ViewHolder(View itemView){
                tvOrderCode = (TextView) itemView.findViewById(R.id.tv_ordercode);
                tvOrderTime = (TextView) itemView.findViewById(R.id.tv_ordertime);
                tvBookTime = (TextView) itemView.findViewById(R.id.tv_book_time);
                tvUserName = (TextView) itemView.findViewById(R.id.tv_name);
                tvPhone = (TextView) itemView.findViewById(R.id.tv_phone);
            }
        }
    }
}
