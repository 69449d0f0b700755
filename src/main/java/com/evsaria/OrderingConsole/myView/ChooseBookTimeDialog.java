/*
 * Lists the stored booking time slots and hands the tapped one to a listener before closing.
 * onCreate loads the slots through getdata before the list gets its adapter, so the data is in
 * place for the first draw. Each row shows its 1-based position and the slot's start and stop as
 * "HH:MM". A tap passes the matching TimeCanon to the BookTimeListener, if one is set, and then
 * dismisses the dialog.
 */
package com.evsaria.OrderingConsole.myView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.TimeCanon;

import java.util.List;

public class ChooseBookTimeDialog extends AlertDialog implements AdapterView.OnItemClickListener {

    private List<TimeCanon> bookTimes;
    private BookTimeListener bookTimeListener;

    public ChooseBookTimeDialog(Context context) {
        super(context);
    }

    public ChooseBookTimeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public ChooseBookTimeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setAdapter so getCount sees the loaded list; onCreate runs once per dialog
        // instance, so later database changes are not picked up by it.
        getdata();
        Context context = getContext();
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_book_time, null);
        setContentView(root);
        ListView orderList = (ListView) root.findViewById(R.id.book_list);
        orderList.setAdapter(new BookOrderAdapter(context));
        orderList.setOnItemClickListener(this);

    }

    /**
     * 查询时间表
     */
    public void getdata(){
        DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
        // Replaces bookTimes with the database's current time table; the adapter is not notified
        // here.
        bookTimes = databaseHelper.getTimeCanon();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight into bookTimes because the adapter reads the same list in the
        // same order.
        TimeCanon timeCanon = bookTimes.get(position);
        // The listener is optional; the dialog closes whether or not one was set.
        if(bookTimeListener!=null){
            bookTimeListener.bookTime(timeCanon);
        }
        dismiss();
    }

    public BookTimeListener getBookTimeListener() {
        return bookTimeListener;
    }

    public void setBookTimeListener(BookTimeListener bookTimeListener) {
        this.bookTimeListener = bookTimeListener;
    }


    //预约时间表监听事件
    public interface BookTimeListener{
        /**
         * Receives the chosen slot before the dialog is dismissed.
         */
        void bookTime(TimeCanon timeCanon);
    }

    private class BookOrderAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public BookOrderAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return bookTimes !=null? bookTimes.size() :0;
        }

        @Override
        public TimeCanon getItem(int position) {
            return bookTimes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_book_time, null);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            }else{
                vh = (ViewHolder) convertView.getTag();
            }

            TimeCanon timeCanon = getItem(position);
            // Rows are numbered from 1, so the first slot is labelled "1".
            vh.tvName.setText(String.valueOf(position+1));
            vh.tvStime.setText(intToStingTime(timeCanon.getStart()));
            vh.tvEtime.setText(intToStingTime(timeCanon.getStop()));
            return convertView;
        }

        /**
         * Formats an HHMM integer, e.g. 930 becomes "0930" and then "09:30", and 1430 becomes
         * "14:30". Shorter values are padded with zeros to four digits, e.g. 0 becomes "00:00".
         */
        private String intToStingTime(int time){
            String timeStr = String.valueOf(time);
            // Padding stops at four characters, so 5 becomes "0005" and is shown as "00:05".
            while(timeStr.length()<=3){
                timeStr = "0"+timeStr;
            }
            // Only the first four characters are used, so a five-digit value such as 12345 is
            // shown as "12:34".
            return timeStr.substring(0,2) +":"
                    +timeStr.substring(2,4);
        }

        /**
         * Caches the row's three text views: the number and the two formatted times.
         */
        private class ViewHolder{
            TextView tvName;
            TextView tvStime;
            TextView tvEtime;
            public ViewHolder(View itemView){
                tvName = (TextView) itemView.findViewById(R.id.tv_book_name);
                tvStime = (TextView) itemView.findViewById(R.id.tv_start_time);
                tvEtime = (TextView) itemView.findViewById(R.id.tv_end_time);
            }
        }
    }
}
