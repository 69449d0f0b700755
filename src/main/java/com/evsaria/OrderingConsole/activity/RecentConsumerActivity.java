/*
 * Shows a paged list of consume records for the customer phone number passed in the launching
 * intent. onCreate requests page 1, onRefresh requests page 1 again and onLoadMore requests the
 * page after the last one loaded. All three go through getRecentCustomerList, whose response
 * callback fills the list shared with the adapter. Pull-to-refresh and load-more start disabled,
 * and only a successful response turns them on.
 */
package com.evsaria.OrderingConsole.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.adapter.ConsumeAdapter;
import com.evsaria.OrderingConsole.api.ApiParam;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.info.ConsumeInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;
import com.evsaria.OrderingConsole.myView.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_recent_customer)
public class RecentConsumerActivity extends BaseActivity implements XListView.IXListViewListener{
	private Context context;
	
	@ViewInject(R.id.recent_customer_list_view)
	private XListView recentCustomerListView;
	
	private ConsumeAdapter adapter;
	private ArrayList<ConsumeInfo> consumeInfos;
	/**
	 * Replaced in onCreate by the "customerTel" extra, which is null rather than "" if the intent
	 * lacks it.
	 */
	private String customerTel = "";
	@ViewInject(R.id.tit_back)
	private Button backBtn;
	/**
	 * Last page that loaded successfully; only the response callback advances it.
	 */
	private int page = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);	
		
		context = this;
		customerTel = getIntent().getStringExtra("customerTel");
		
		consumeInfos = new ArrayList<ConsumeInfo>();
		adapter = new ConsumeAdapter(context, consumeInfos);
		
		recentCustomerListView.setXListViewListener(this);
		recentCustomerListView.setPullLoadEnable(false);
		recentCustomerListView.setPullRefreshEnable(false);
		recentCustomerListView.setAdapter(adapter);
		
		getRecentCustomerList(page);
	}
	
	@OnClick({R.id.tit_back})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tit_back://返回
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		page = 1;
		getRecentCustomerList(page);
	}

	@Override
	public void onLoadMore() {
		// The page counter is not bumped here. With page 2 loaded this asks for 3, and page
		// becomes 3 only on success, so a failed load leaves 2 and the next attempt asks for 3
		// again.
		getRecentCustomerList(page + 1);
	}

	public void getRecentCustomerList(final int pager){
		TaskInfo taskinfo = ApiParam.getRecentCustomer(pager,customerTel);
		Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {
			
			@Override
			public void onStart() {
				OtherUtil.creatPD(context);
			}
			
			@Override
			public void Response(JSONObject jsonObject) {
				OtherUtil.stopPD();
				// Both indicators are stopped whichever gesture started the request, since the
				// callback cannot tell them apart.
				recentCustomerListView.stopRefresh();
				recentCustomerListView.stopLoadMore();
				try {
					int state = jsonObject.getInt("code");
					// Any other code leaves the list, the page counter and both pull flags
					// unchanged.
					if(state == 1){
						if(consumeInfos == null){
							consumeInfos = new ArrayList<ConsumeInfo>();
						}else if(pager == 1){
							consumeInfos.clear();
						}
						
						List<ConsumeInfo> tempInfos = JsonUtil.getListByJsonString(jsonObject.getString("result"),ConsumeInfo.class);
						consumeInfos.addAll(tempInfos);
						page = pager;
						adapter.notifyDataSetChanged();
						// Refresh is enabled only once the list holds rows, so an empty first page
						// keeps it off.
						if(consumeInfos.size() != 0){
							recentCustomerListView.setPullRefreshEnable(true);
							adapter.notifyDataSetChanged();
						}
						int type = jsonObject.getInt("type");
						// A "type" of 1 turns load-more on; any other value turns it off.
						if(type == 1){
							recentCustomerListView.setPullLoadEnable(true);
						}else{
							recentCustomerListView.setPullLoadEnable(false);
						}
						
					}
				} catch (JSONException e) {
					// If "type" is missing, the list and page counter have already been updated,
					// but the load-more flag keeps its old value.
					OtherUtil.stopPD();
					e.printStackTrace();
				}
			}
			
			@Override
			public void onClientError() {
				recentCustomerListView.stopRefresh();
				recentCustomerListView.stopLoadMore();
				OtherUtil.stopPD();
				
			}
		});
	}
}
