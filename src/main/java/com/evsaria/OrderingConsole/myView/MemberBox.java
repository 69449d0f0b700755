/*
 * Embeds a list of customers that is filled by phone search and reports the tapped customer to a
 * callback. The attribute constructor inflates member_box, wires the list's click listener and
 * sets MemberAdapter, which reads the shared customerInfos list. searchMember replaces that list
 * from DBHelper and notifies the adapter. The click handler passes the customer at the tapped
 * position to the ICoallBack registered with setonClick.
 */
package com.evsaria.OrderingConsole.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;

import java.util.ArrayList;
import java.util.List;

public class MemberBox extends LinearLayout {
    private Context context;
    private ListView listView;
    private MemberAdapter memberAdapter;
    /**
     * Replaced wholesale by searchMember and never modified in place, so the adapter always sees
     * one consistent list.
     */
    private List<CustomerInfo> customerInfos = new ArrayList<>();
    /**
     * Must be set with setonClick before a row is tapped, since the click handler calls it
     * directly.
     */
    ICoallBack icallBack = null;
    /**
     * 构造函数
     */
    public MemberBox(Context context) {
        super(context);
    }

    public MemberBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Setup is skipped in the layout editor preview, and context is assigned only here
        // although getView relies on it.
        if (!isInEditMode()) {
            this.context = context;
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(R.layout.member_box, this);
            listView = (ListView) findViewById(R.id.member_box_lv);
            listView.setOnItemClickListener(itemClick);
            memberAdapter = new MemberAdapter();
            listView.setAdapter(memberAdapter);
        }
    }
    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The index matches customerInfos because the adapter draws rows from the same list.
            icallBack.onClickButton(customerInfos.get(i));
        }
    };
    public void setonClick(ICoallBack iBack){
        this.icallBack = iBack;
    }

    public void searchMember(String telTag) {
        // Empty or null input clears the results instead of querying the database.
        if (OtherUtil.isNullOrEmpty(telTag)) {
            customerInfos = new ArrayList<>();
            memberAdapter.notifyDataSetChanged();
        } else {
            DBHelper dbHelper = new DBHelper(context);
            List<CustomerInfo> customers = dbHelper.getCustomerKey(telTag);
            // A null result keeps the previous results on screen; a non-null list, even an empty
            // one, replaces them.
            if (customers != null) {
                customerInfos = customers;
                memberAdapter.notifyDataSetChanged();
            }

        }
    }

    private class MemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return customerInfos.size();
        }

        /**
         * getItem always returns null and getItemId returns 0; the click handler reads
         * customerInfos directly instead.
         */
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
            LayoutInflater inflater = LayoutInflater.from(context);
            MemberAdapter.ViewHolder vh;
            if (convertView == null) {
                vh = new MemberAdapter.ViewHolder();
                convertView = inflater.inflate(R.layout.td_staff_item, null);
                vh.staffNo = (TextView) convertView.findViewById(R.id.td_staff_no);
                vh.staffName = (TextView) convertView.findViewById(R.id.td_staff_name);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // The view found as td_staff_name shows the phone number and td_staff_no shows the
            // user name.
            vh.staffName.setText(customerInfos.get(position).getTel());
            vh.staffNo.setText(customerInfos.get(position).getUserName());
            return convertView;
        }

        private class ViewHolder {
            TextView staffNo;
            TextView staffName;
        }
    }

    public interface ICoallBack {
        void onClickButton(CustomerInfo customerInfo);
    }
}
