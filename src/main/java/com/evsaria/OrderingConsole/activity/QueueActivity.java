/*
 * Shows the waiting queue read from the local database, filtered by the desk type picked in a
 * spinner. A row tap highlights it and stores it as queueInfo. The admit and void buttons ask for
 * confirmation and then set that entry's state, save it and drop it from the list. While the
 * screen is resumed, a broadcast receiver for Constants.F5QUEUE reloads the list by calling
 * onResume.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.adapter.QueueAdapter;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.DesksTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.QueueInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.queue_activity)
public class QueueActivity extends BaseActivity{
	
	@ViewInject(R.id.queue_list)
	private ListView queueListView;
	
	@ViewInject(R.id.queue_spinner)
	private Spinner queueSpinner;
	
	@ViewInject(R.id.queue_button_add)
	private Button queueAddBtn;
	@ViewInject(R.id.queue_button_entrance)
	private Button queueEntranceBtn;
	@ViewInject(R.id.queue_button_cancel)
	private Button queueCancelBtn;
	
	@ViewInject(R.id.tit_back)
	private Button backBtn;
	private Context context;
	
	private DBHelper dbHelper;
	private QueueAdapter adapter;
	/**
	 * Non-null only between onResume and onPause; onResume uses this to avoid a second
	 * registration.
	 */
	private F5QueueBroadcast f5Queue;
	
	/**
	 * Spinner labels. Index 0 is the "all" entry and every later entry is "name:ruleMark" for one
	 * desk type.
	 */
	private String[] discounts;
	private ArrayList<QueueInfo> queueInfos;
	
	/**
	 * Entry the buttons act on; null means nothing is selected and the dialog only shows a toast.
	 */
	private QueueInfo queueInfo;
	/**
	 * Current filter mark, null for all types; onResume reuses it so a reload keeps the chosen
	 * filter.
	 */
	private String tag = null;
	private View lastChooseView; // listView中上一个被点击的view
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		dbHelper = new DBHelper(this);
		context = this;
		setDesksType();
	}
	AdapterView.OnItemSelectedListener itemSelected = new 
			AdapterView.OnItemSelectedListener(){
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			String tag;
			if(position == 0){
				tag = null;
			}else{
				// Takes the part after the colon, e.g. "Hall:A" gives tag "A", which getQueueList
				// passes to the database as the filter.
				tag = discounts[position].split(":")[1];
			}
			QueueActivity.this.tag = tag;
			getQueueList(tag);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	};
	
	private void setDesksType(){
		List<DesksTypeInfo> list = dbHelper.getDeskTypeList();
		// A null list closes the screen. An empty list still builds a spinner with only the "all"
		// entry.
		if(list == null){
			LogAndToast.tt(context, "无餐桌类型！");
			finish();
		}else{
			discounts = new String[list.size()+1];
			discounts[0] = "全 部";
			for(int i = 0;i < list.size();i ++ ){
				discounts[i+1] =  list.get(i).getNames()+":"+list.get(i).getRuleMark();
			}
			ArrayAdapter<String> spinerAdapter = new ArrayAdapter<String>(
					context,R.layout.my_spinner,discounts);
			spinerAdapter.setDropDownViewResource(R.layout.order_list_type);
			queueSpinner.setAdapter(spinerAdapter);
			queueSpinner.setOnItemSelectedListener(itemSelected);
		}
	}
	
	@OnClick({R.id.tit_back,R.id.queue_button_add,R.id.queue_button_entrance
	,R.id.queue_button_cancel})
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.tit_back:
			finish();
			break;
		case R.id.queue_button_add:
			Intent intent = new Intent(context,AddQueueActivity.class);
			startActivity(intent);
			// 增加新排队逻辑
			break;
		case R.id.queue_button_entrance:
			// 排队入场
			dialog("排队入场", 0);
			break;
		case R.id.queue_button_cancel:
			// 排队作废
			dialog("排队作废", -1);
			break;
		}
	}
	
	protected void dialog(String msg, final int operate) {
		if(queueInfo == null){
			Toast.makeText(context, "请选择排队号", Toast.LENGTH_LONG).show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(msg);
			builder.setTitle("提示");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A reload while the dialog is open drops the selection; nothing is then changed.
					if(queueInfo != null) queueOperate(operate);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Reloads the entries for mark and clears the selection and the highlighted view, since the
	 * old row objects and views no longer match the new list.
	 */
	public void getQueueList(String mark){
		if(queueInfos != null){
			queueInfos.clear();
		}
		queueInfo = null;
		lastChooseView = null;
		queueInfos = (ArrayList<QueueInfo>) dbHelper.getQueueList(mark);
		// With null from the database the old adapter stays attached, but the selection has
		// already been cleared.
		if(queueInfos == null){
			return;
		}
		adapter = new QueueAdapter(context, queueInfos);
		queueListView.setAdapter(adapter);
		
		queueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returns the previously tapped row to the normal colour before the new row is
				// coloured, so only one row is highlighted.
				if(lastChooseView != null){
					lastChooseView.setBackgroundColor(getResources().getColor(R.color.queue_title_light_blue));
				}
				lastChooseView = view;
				view.setBackgroundColor(getResources().getColor(R.color.queue_title_pink));
				queueInfo = queueInfos.get(position);
			}
		});
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume is also called by the receiver; register only once
		if (f5Queue == null) {
			f5Queue = new F5QueueBroadcast();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Constants.F5QUEUE);
			registerReceiver(f5Queue, filter);
		}
		getQueueList(tag);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistered on every pause and the field nulled, so the next onResume registers a fresh
		// receiver.
		unregisterReceiver(f5Queue);
		f5Queue = null;
	}
	
	private class F5QueueBroadcast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			LogAndToast.i("JPushReceiver:更新排队");
			// Reuses onResume to reload the list; f5Queue is still set here, so no second receiver
			// is registered.
			QueueActivity.this.onResume();
		}
		
	}
	
	/**
	 * 排队操作事件
	 */
	public void queueOperate(int operateType){
		queueInfo.setState(operateType);
		queueInfo.setData8(0);
		dbHelper.updateQueue(queueInfo);
		queueInfos.remove(queueInfo);
		adapter.notifyDataSetChanged();
		OtherUtil.sendToUp(context);
		if(queueInfos.size() > 0){
			queueInfo = queueInfos.get(0);
		}else{
			queueInfo = null;
		}
	}
	
}
