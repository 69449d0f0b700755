/*
 * Shows the locally stored customers in a paged list with pull-to-load, filtered by a level chosen
 * in a spinner and by a search key. Every reload goes through setCustomerListView, which queries
 * DBHelper with the shared state levelId, searchKeyStr, page and pageSize. The search button, the
 * load-more gesture, the resume hook and a broadcast receiver each set that state first and then
 * call it. Server requests go through GetData. An F5CUSTOMER broadcast, received only between
 * onResume and onPause, rebuilds the list from the database.
 */
package com.evsaria.OrderingConsole.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.adapter.CustomerAdapter;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.DiscountInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;
import com.evsaria.OrderingConsole.myView.XListView;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_customer)
public class CustomerActivity extends BaseActivity {


    @ViewInject(R.id.add_customer_btn)
    private Button AddCustomerBtn;
    @ViewInject(R.id.search_customer_btn)
    private Button SearchCustomerBtn;
    @ViewInject(R.id.tit_back)
    private Button backBtn;
    @ViewInject(R.id.customer_list_view)
    private XListView customerListView;
    @ViewInject(R.id.customer_refresh)
    private Button customerRefresh;

    @ViewInject(R.id.member_search_key)
    private TextView searchKey;
    @ViewInject(R.id.search_rl)
    private RelativeLayout searchRl;

    @ViewInject(R.id.member_search)
    private Button searchOkBtn;
    @ViewInject(R.id.member_search_cancel)
    private Button searchCancelBtn;
    @ViewInject(R.id.upPg)
    ProgressBar updataPg;

    /**
     * Rows behind the list view; after onCreate it is only changed in place (clear, addAll, set,
     * remove) and never reassigned.
     */
    private ArrayList<CustomerInfo> customerList;
    private PushReceiver pushReceiver;

    private List<DiscountInfo> discountList = new ArrayList<DiscountInfo>();
    private ArrayAdapter<String> spinnerAdapter;
    @ViewInject(R.id.search_spinner_level)
    private Spinner spinnerLevel;

    /**
     * Level filter passed to every database query; -1, -2 and -3 come from the first three spinner
     * entries, and any other value is a discount level id. It starts at -1, the value of the first
     * entry.
     */
    int levelId = -1;
    /**
     * Page counter starting at 1; load-more raises it, while search and refresh reset it to 1.
     */
    int page = 1;
    /**
     * Rows per page; setCustomerListView takes a list size of exactly page * pageSize as the sign
     * that more rows may exist.
     */
    private int pageSize = 100;
    /**
     * Trimmed search text used by every query; it stays empty until a search is run.
     */
    String searchKeyStr = "";

    // 创建一个数据库对象
    DBHelper dbHelper;
    private DatabaseHelper oldDbHelper;
    private CustomerAdapter adapter;
    private Context context;

    /**
     * List position of the last clicked row, or 0 when no row needs reloading on resume; positions
     * are one more than the customerList index, so 0 never names a row.
     */
    private int updataMemberId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @ViewInject fields; every view used below is null until this runs.
        ViewUtils.inject(this);
        dbHelper = new DBHelper(this);
        oldDbHelper = new DatabaseHelper(this);
        context = this;

        // Created here but registered only in onResume and unregistered in onPause, so updates
        // arrive only while the screen is in front.
        pushReceiver = new PushReceiver();
        customerListView.setXListViewListener(ixlist);
        // Only bottom load-more is offered; setCustomerListView turns it off once a short page
        // shows there is nothing left.
        customerListView.setPullLoadEnable(true);
        customerListView.setPullRefreshEnable(false);
        // Enter in the search box runs the same search as the search button (see onKey).
        searchKey.setOnKeyListener(onKey);
        customerList = new ArrayList<CustomerInfo>();
        adapter = new CustomerAdapter(context, customerList);
        customerListView.setAdapter(adapter);
        customerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                updataMemberId = position;

                Intent intent = new Intent(context, CustomerDetailActivity.class);
                // The position is shifted down by one to index customerList, and the detail screen
                // is given the customer's phone number.
                intent.putExtra("customerTel", customerList.get(position - 1).getTel());
                startActivity(intent);
            }
        });
        // Builds the level filter before the first load; choosing an entry only changes levelId,
        // which takes effect on the next reload.
        setLevelSpinner();
        // The first page is appended, not searched, so the list starts with the default filters.
        page=1;
        setCustomerListView(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 注册动态广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.F5CUSTOMER);
        // Registered on every resume and unregistered on every pause, which keeps the pair
        // balanced; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        registerReceiver(pushReceiver, filter);

        MyShared mys = new MyShared(context);

        long oldRefreshTime = mys.getCustomerRefreshTime();
        // Sync runs only when more than AppContext.customerRefreshTime milliseconds have passed
        // since the saved time; the new time is saved right after, so the next resume measures
        // from now.
        if (System.currentTimeMillis() - oldRefreshTime > AppContext.customerRefreshTime) {
            synchroCustomerData();
            mys.saveCustomerRefreshTime(System.currentTimeMillis());
        }

        // After returning from the detail screen, reloads just the clicked customer by mid: a
        // missing record is dropped from the list, otherwise the row is replaced. Example: a click
        // at position 3 touches customerList index 2.
        if (updataMemberId!=0) {
            int mid = customerList.get(updataMemberId - 1).getMid();
            CustomerInfo info = dbHelper.getCustomerByMid(mid);
            if (info == null) {
                customerList.remove(updataMemberId - 1);
            } else {
                customerList.set(updataMemberId - 1, info);
            }
            adapter.notifyDataSetChanged();
            // Reset so the next resume does not reload the same row again.
            updataMemberId = 0;
        }

        // 重新读取数据库显示在界面

        setCustomerListView(true);
        // Redraws after the rebuild above, which replaced the list with the database rows of pages
        // 1 to page.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 注销动态广播
        unregisterReceiver(pushReceiver);
    }

    /**
     * One switch handles all click ids listed in the annotation; they are matched against the R.id
     * cases below, and an id without a case does nothing.
     */
    @OnClick({2131493040, 2131493039, 2131493036, 2131493041, 2131493048, 2131493047, 2131493043})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tit_back:
                finish();
                break;

            case R.id.search_customer_btn:
                searchRl.setVisibility(View.VISIBLE);
                break;
            case R.id.add_customer_btn:
                Intent intent = new Intent(CustomerActivity.this, RegisterConfirmationDialogActivity.class);
                startActivity(intent);
                break;
            case R.id.customer_refresh:
                // Shows the progress bar before asking GetData for customers; PushReceiver hides
                // it when a broadcast arrives whose type extra is 1.
                updataPg.setVisibility(View.VISIBLE);
                new GetData(context).getCustomer();
                break;

            case R.id.member_search_cancel:
                searchRl.setVisibility(View.GONE);
                break;

            case R.id.member_search:
                // A new search restarts at page 1. The list is rebuilt at once from local data,
                // then a server request is sent with the same levelId and searchKeyStr.
                page=1;

                searchKeyStr = searchKey.getText().toString().trim();
                setCustomerListView(true);
                searchRl.setVisibility(View.GONE);
                new GetData(context).getCustomer(1, levelId, searchKeyStr, 0);
                break;

            default:
                break;
        }
    }

    /**
     * Reacts to Enter, from the main or the numeric keypad, on key-down only, and presses the
     * search button through callOnClick. Returning false lets the key continue to its default
     * handling.
     */
    View.OnKeyListener onKey = new View.OnKeyListener() {
        @Override
        @SuppressLint("NewApi")
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                searchOkBtn.callOnClick();
            }
            return false;
        }
    };



    /**
     * Handles the F5CUSTOMER broadcast registered in onResume: it rebuilds pages 1 to page from
     * the database and redraws. An int extra type of 1 also hides the progress bar shown by the
     * refresh button.
     */
    private class PushReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogAndToast.i("JPushReceiver:更新客户");
            // 重新读取数据库显示在界面

            setCustomerListView(true);
            adapter.notifyDataSetChanged();

            int i = intent.getIntExtra("type", 0);
            if (i == 1) {
                updataPg.setVisibility(View.GONE);
            }
        }

    }

    XListView.IXListViewListener ixlist = new XListView.IXListViewListener() {

        @Override
        public void onRefresh() {
            // Stops the other gesture's indicator, resets to page 1 and loads it through the
            // append path.
            customerListView.stopLoadMore();
            page = 1;
             setCustomerListView(false);
        }

        //加载更多
        @Override
        public void onLoadMore() {
            // Advances one page and appends it; with pageSize 100, the second pull requests page 2
            // with size 100.
            customerListView.stopRefresh();
            page++;
          setCustomerListView(false);
        }

    };



    // 更新界面客户list
    public void setCustomerListView(boolean isSearch) {
        // When isSearch is true, the list is replaced with the filtered rows of pages 1 to page.
        // Otherwise the requested page with the same filters is appended.
        if (customerList == null)
            customerList = new ArrayList<CustomerInfo>();
        // Search mode reads pageSize * page rows as a single page 1, so all pages loaded so far
        // come back in the rebuild. Example: at page 3 the query asks for 300 rows.
        if (isSearch) {
            ArrayList<CustomerInfo> moreList = dbHelper.getCustomerListByKey(levelId, searchKeyStr, pageSize * page, 1);

            customerList.clear();
            customerList.addAll(moreList);
        } else {
            customerList.addAll(dbHelper.getCustomerListByKey(levelId, searchKeyStr, pageSize, page));
        }
        // Load-more stays on only when the list holds exactly page * pageSize rows, meaning every
        // page came back full. Example: 250 rows at page 3 is short of 300, so load-more is turned
        // off.
        if (customerList.size()==page*pageSize) {
            customerListView.setPullLoadEnable(true);
        } else {
            customerListView.setPullLoadEnable(false);
        }
        // Both indicators are stopped on every path, so any pull ends here.
        customerListView.stopRefresh();
        customerListView.stopLoadMore();

    }

    public void synchroCustomerData() {

    }

    /**
     * Spinner entries are three fixed choices followed by one per discount level, in the order
     * getDiscount returns them.
     */
    protected void setLevelSpinner() {
        discountList = oldDbHelper.getDiscount();

        // Sized as the discount count plus the three fixed entries; with no discounts it holds
        // only those three.
        String[] strings = new String[discountList.size() + 3];
        strings[0] = "全部";
        strings[1] = "全部会员";
        strings[2] = "顾客";

        for (int i = 0; i < discountList.size(); i++) {
            strings[i + 3] = discountList.get(i).getName();
        }

        spinnerAdapter = new ArrayAdapter<String>(context, R.layout.my_spinner, strings);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLevel.setAdapter(spinnerAdapter);
        spinnerLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Maps the position back to a filter: 0, 1 and 2 give -1, -2 and -3, and a
                // position p from 3 on reads discountList index p - 3. For example, position 4
                // uses the second discount's level id. Nothing is reloaded here.
                if (position == 0) {
                    levelId = -1;
                } else if (position == 1) {
                    levelId = -2;
                } else if (position == 2) {
                    levelId = -3;
                } else {
                    levelId = discountList.get(position - 3).getLevelId();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

}
