/*
 * Lets the user pick campaign items for an order and returns the choice to the caller. Items load
 * through LanHelper.getCampaign, or through AsyncHttp when a verify code is looked up (type 1).
 * Tapping a grid item adds it to chooseList, and its +/- buttons change the quantity kept in
 * data7; each unit adds its denomination to couponMoney. OK turns chooseList into
 * OrderCampaignInfo rows, redeems any entered code (type 2) and saves through saveOrderCampaign.
 * When callBack's solveInfo reports type 99, the last tapped paId, couponMoney and the code go
 * back with result 909. mStateList holds one selected flag per campaignList position, which the
 * adapter reads.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.LanHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.MVCCallBack;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.info.CampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderCampaignInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.campaign_activity)
public class CampaignActivity extends Activity{
	@ViewInject(R.id.dialog_ok)
	private Button okBt;
	@ViewInject(R.id.dialog_cancl)
	private Button canclBt;
	@ViewInject(R.id.gv_give_dish)
	private GridView gvGiveDish;
	@ViewInject(R.id.give_dish_ll)
	private LinearLayout llGiveDish;
	@ViewInject(R.id.cp_code_edit)
	private EditText codeEdit;
	
	private Context context;
	private DatabaseHelper helper;
	private CampaignAdapter gdAdapter;
	public LanHelper lanHelper;

	private String orderCode;
	private int acId;
	private List<Integer> dishIdList = new ArrayList<Integer>();
	private List<CampaignInfo> campaignList = new ArrayList<CampaignInfo>();
	private List<CampaignInfo> chooseList = new ArrayList<CampaignInfo>();
	/**
	 * Must have at least as many entries as campaignList, since getView indexes it by row
	 * position.
	 */
	private ArrayList<Boolean> mStateList = new ArrayList<Boolean>();
	private List<OrderCampaignInfo> orderCampaignList = new ArrayList<OrderCampaignInfo>();
	private int selectPos;
	/**
	 * paId of the last tapped item; 0 means nothing was picked, and solveInfo then does not return
	 * a result.
	 */
	private int chooseDishId = 0;
	private GetData getData;
	private String vCode;
	/**
	 * cashCoupon comes from the intent; couponMoney is the running sum of denominations for every
	 * chosen unit.
	 */
	private double cashCoupon = 0;
	private double couponMoney = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		ViewUtils.inject(this);
		context = this;
		helper = new DatabaseHelper(context);
		lanHelper = new LanHelper(context);
		getData = new GetData(context);

		gdAdapter = new CampaignAdapter();
		gvGiveDish.setAdapter(gdAdapter);
		gvGiveDish.setOnItemClickListener(itemClick);
		orderCode = this.getIntent().getStringExtra("orderCode");
		// A missing or empty extra is treated as "0"; any other non-numeric text makes parseDouble
		// throw.
		String s = this.getIntent().getStringExtra("cashCoupon");
		if(OtherUtil.isNullOrEmpty(s)){
			s = "0";
		}
		cashCoupon = Double.parseDouble(s);

		initData();
	}

	public void initData() {
		// A positive cashCoupon passes 0 to getCampaign, otherwise -1; both results arrive in
		// callBack.solve.
		if(cashCoupon>0){
			lanHelper.getCampaign(callBack, 0);
		}else{
			lanHelper.getCampaign(callBack, -1);
		}

	}

	@OnClick({R.id.cp_send_btn, R.id.dialog_ok, R.id.dialog_cancl })
	public void OnClick(View v) {
		switch (v.getId()) {
		case R.id.cp_send_btn:
			// The code is kept in vCode so that OK can redeem it later.
			vCode = codeEdit.getText().toString();
			sendCampaign(vCode,"",1);
			break;
		case R.id.dialog_ok:
			OrderCampaignInfo info1;
			orderCampaignList.clear();
			// Each chosen item becomes one row with its paId, its count from data7 and this
			// order's code.
			for(int ii=0;ii<chooseList.size();ii++){
				CampaignInfo info = chooseList.get(ii);
				info1 = new OrderCampaignInfo();
				info1.setPaId(info.getPaId());
				info1.setCount(info.getData7());
				info1.setOrderCode(orderCode);
				orderCampaignList.add(info1);
			}
			// Only when a code was entered: if the order has no cash coupon but chosen items carry
			// value, the toast shows and break skips the save. For example, cashCoupon 0 and one
			// item with denomination "10" gives couponMoney 10, so the dialog stays open.
			if(!OtherUtil.isNullOrEmpty(vCode)){
				if(cashCoupon==0 && couponMoney>0){
					LogAndToast.ttt(context, "本单不可用现金抵用券");
					break;
				}
				// The redeem request is asynchronous, so saveOrderCampaign below runs without
				// waiting for its reply.
				sendCampaign(vCode,orderCode,2);
			}
			lanHelper.saveOrderCampaign(callBack, orderCampaignList);
			break;
		case R.id.dialog_cancl:
			this.finish();
			break;
		}

	}
	
	/**
	 * Posts the code, order code and type as multipart fields. The reply is handed to pareJson
	 * with the same type, so lookups and redemptions can be told apart.
	 */
	public void sendCampaign(String code,String oc,int type){
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("verifyCode", code);
		body.addStringPart("orderCode", oc);
		body.addStringPart("type", ""+type);
		new AsyncHttp(Constants.GetVerifyCodePaids, body){
			@Override
			public boolean handleMessage(Message msg) {
				LogAndToast.d("sendCampaign: "+code+" :"+msg.getData().getString("json"));
				pareJson(msg.getData().getString("json"), type);
				return super.handleMessage(msg);
			}
		};
	}
	
	private void pareJson(String json, int type){
		try {
			JSONObject jobj = new JSONObject(json);
			// On code 1 the returned items replace campaignList and every flag is reset to false.
			// Any other code sends the server's "msg" text to handler as a toast.
			if(jobj.getInt("code")==1){
				campaignList = JsonUtil.getListByJsonString(
						jobj.getJSONArray("result").toString(), CampaignInfo.class);
				mStateList.clear();
				// Only a lookup (type 1) starts a new choice; the redeem reply (type 2) keeps the
				// chosen items and couponMoney that OK hands back.
				if(type==1){
					chooseList.clear();
					couponMoney = 0;
				}
				for(int i = 0 ;i<campaignList.size();i++){
					mStateList.add(false);
				}
				// The grid refresh is requested through handler rather than done directly here.
				handler.sendEmptyMessage(0);
			}else{
				Message msg = new Message();
				msg.what=1;
				msg.obj=jobj.getString("msg");
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * what 0 refreshes the grid; what 1 shows msg.obj as a toast.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				gdAdapter.notifyDataSetChanged();
				break;
			case 1:
				LogAndToast.ttt(context,msg.obj+"");
				break;
			}
		}
		
	};

	/**
	 * Shared by getCampaign (results in solve) and saveOrderCampaign (results in solveInfo).
	 */
	MVCCallBack callBack = new MVCCallBack() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void solve(List<?> list) {
			
			campaignList = (List<CampaignInfo>) list;
			if(campaignList!=null){
				// One false flag is appended per loaded item. A null list clears the flags, and
				// getCount then reports zero rows.
				for (int i = 0; i < campaignList.size(); i++) {
					mStateList.add(false);
				}
				gdAdapter.notifyDataSetChanged();
			}else{
				mStateList.clear();
			}
		}
		@Override
		public void solveInfo(Object data, int type) {
			// The result is returned only for type 99 with an item chosen; in every other case the
			// dialog stays open.
			if(type==99 && chooseDishId!=0){
				Intent intent = new Intent();
				intent.putExtra("paId", chooseDishId);
				intent.putExtra("couponMoney", couponMoney);
				intent.putExtra("authCode", codeEdit.getText().toString());
				CampaignActivity.this.setResult(909,intent);
				finish();
			}
		};
	};

	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position,
				long id) {
			// Every tap overwrites the paId to be returned, so the last tapped item wins.
			chooseDishId = campaignList.get(position).getPaId();
			selectPos = position;
			// A single-element array lets the anonymous +/- listeners change the count. It
			// starts from the item's stored quantity on each tap, and the listeners are rebound.
			final int[] count = {1};
			final CampaignInfo info = campaignList.get(position);
			// On the first tap the item is added with count 1 and its denomination is added once;
			// later taps on the same item change neither the list nor couponMoney. For example,
			// two taps on a "5" item leave couponMoney at 5.
			if(!chooseList.contains(info)){
				String denomination = info.getDenomination();
				if(OtherUtil.isNullOrEmpty(denomination)){
					denomination = "0";
				}
				couponMoney += Double.parseDouble(denomination);
				info.setData7(1);
				chooseList.add(info);
				gdAdapter.setSelected(position);
			}
			count[0] = info.getData7();
			// The buttons are looked up in the tapped row, and their listeners are replaced on
			// each tap.
			final TextView txtCount = (TextView) view.findViewById(R.id.campaign_item_count);
			Button jia = (Button) view.findViewById(R.id.campaign_item_jia);
			Button jian = (Button) view.findViewById(R.id.campaign_item_jian);
			jia.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Each plus adds one denomination. The item is removed and re-added after
					// data7 changes, which moves it to the end of chooseList.
					count[0]++;
					String denomination = info.getDenomination();
					if(OtherUtil.isNullOrEmpty(denomination)){
						denomination = "0";
					}
					couponMoney += Double.parseDouble(denomination);
					txtCount.setText(""+count[0]);
					chooseList.remove(info);
					info.setData7(count[0]);
					chooseList.add(info);
				}
			});
			jian.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Minus stops at 0. At a "5" item with count 2, one press gives count 1 and
					// subtracts 5; reaching 0 deselects the row and drops the item from
					// chooseList.
					if(count[0]>0){
						count[0]--;
						String denomination = info.getDenomination();
						if(OtherUtil.isNullOrEmpty(denomination)){
							denomination = "0";
						}
						couponMoney -= Double.parseDouble(denomination);
						txtCount.setText(""+count[0]);
						if(count[0]==0){
							gdAdapter.setNoSelected(position);
							chooseList.remove(info);
						}else{
							chooseList.remove(info);
							info.setData7(count[0]);
							chooseList.add(info);
						}
					}
					
				}
			});
			// Redraws so the newly selected row shows its count panel.
			gdAdapter.notifyDataSetChanged();
		}
	};
	
	private class CampaignAdapter extends BaseAdapter {

		//内部类定义控件
		private class ViewHolder {
			TextView name, price, count;
			ImageView imgSelected;
			Button jia,jian;
			RelativeLayout rl;
		}
		
		@Override
		public int getCount() {
			// A null list yields an empty grid.
			return campaignList != null ? campaignList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		CampaignInfo info;
		int count = 1;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			LayoutInflater inflater = LayoutInflater.from(context);
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.campaign_item, null);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.dish_item_name);
				viewHolder.price = (TextView) convertView
						.findViewById(R.id.dish_item_price);
				viewHolder.imgSelected = (ImageView) convertView
						.findViewById(R.id.taking_selected);
				viewHolder.count = (TextView) convertView
						.findViewById(R.id.campaign_item_count);
				viewHolder.jia = (Button) convertView
						.findViewById(R.id.campaign_item_jia);
				viewHolder.jian = (Button) convertView
						.findViewById(R.id.campaign_item_jian);
				viewHolder.rl = (RelativeLayout) convertView
						.findViewById(R.id.campaign_item_selected);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			info = campaignList.get(position);
			// A recycled row that shows "0" is reset to "1"; selected rows then overwrite it with
			// data7.
			if(viewHolder.count.getText().equals("0")){
				viewHolder.count.setText("1");
			}
			viewHolder.name.setText(info.getName());
			viewHolder.price.setText(info.getDescription());
			// The count panel is shown only for rows whose flag is set.
			if(mStateList.get(position)){
				viewHolder.count.setText(""+info.getData7());
				viewHolder.rl.setVisibility(View.VISIBLE);
			}else{
				viewHolder.rl.setVisibility(View.GONE);
			}

			return convertView;
		}
		
		/**
		 * setSelected and setNoSelected set the row's flag and redraw the grid.
		 */
		public void setSelected(int s) {
			mStateList.set(s, true);
			notifyDataSetChanged();
		}
		
		public void setNoSelected(int s){
			mStateList.set(s, false);
			notifyDataSetChanged();
		}
	}
	
	
}
