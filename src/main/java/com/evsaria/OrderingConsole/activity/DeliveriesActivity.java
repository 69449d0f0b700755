/*
 * Shows locally stored orders of type 3 for one delivery sub-state in a grid, and lets the user
 * select orders while the waiting tab is shown. Selected orders are either pushed to a delivery
 * app or assigned to a deliverer picked from a side panel, through one HTTP request built in
 * dealOrders. On a successful assignment the deliveries are saved locally, and the handler prints
 * a slip for each order, moves it to sub-state 116 and reloads the waiting list. The orderList,
 * mStates, chooseList, chooseStaff and currentState fields are shared by the adapters, the click
 * listeners and the network callback.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.DeliveryMan;
import com.evsaria.OrderingConsole.managerData.info.OrderDeliveries;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配送管理页
 * 
 */
public class DeliveriesActivity extends Activity {
	/**
	 * Holds the activity itself; the adapters, the date dialog and PrinterKit use it as their
	 * Context.
	 */
	private Context context;
	private int type;
	@ViewInject(R.id.order_gridview)
	private GridView orderGV;
	private OrderAdapter adapter;
	private List<OrderingInfo> orderList = new ArrayList<OrderingInfo>();
	/**
	 * Selection flags that match orderList by position; getListData rebuilds them with one false
	 * entry per order so that index i always refers to the same order in both lists.
	 */
	private ArrayList<Boolean> mStates = new ArrayList<Boolean>();
	/**
	 * Orders picked on the waiting tab; dealOrders sends them and delive prints them, and every
	 * list load clears them.
	 */
	private List<OrderingInfo> chooseList=new ArrayList<OrderingInfo>();
	private DatabaseHelper helper;
	private MyShared myShared;
	private int state = 0;
	@ViewInject(R.id.distribution_ll)
	private LinearLayout distributionLL;
	
	@ViewInject(R.id.order_wait)
	private Button orderWait;
	
	@ViewInject(R.id.order_designated)
	private Button orderDesignated;
	
	@ViewInject(R.id.order_distribution)
	private Button orderDistri;
	
	@ViewInject(R.id.order_push_toapp)
	private Button pushToApp;
	@ViewInject(R.id.order_distributioning)
	private Button orderDbing;
	
	@ViewInject(R.id.order_sign)
	private Button orderSign;
	

	@ViewInject(R.id.start_date)
	private TextView dateText;
	@ViewInject(R.id.end_date)
	private TextView endDate;
	/**
	 * Set by the date dialog to the year, month and day strings built in showDialogTime.
	 */
	private String startYmd,endYmd;
	private String	mYMD;
	
	/**
	 * Sub-state of the tab being shown, or 0 for the waiting tab; item clicks change the selection
	 * only while this is 0.
	 */
	private int currentState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deliveries_activity);
		// Must run after setContentView so that the @ViewInject fields and @OnClick bindings can
		// find their views in the inflated layout.
		ViewUtils.inject(this);
		context = this;
		helper = new DatabaseHelper(this);
		myShared = new MyShared(context);
		setTit("配送\n管理");
	}

	private void setTit(String tit) {
		TextView title = (TextView) findViewById(R.id.tit_txt);
		title.setText(tit);
		findViewById(R.id.tit_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * initData runs on every resume, so coming back to this screen always returns to the waiting
	 * tab and drops any selection.
	 */
	protected void onResume() {
		super.onResume();
		initData();
	}

	private void initData() {
		// Resets the four tab buttons to the same blue background and white text; the distribute
		// and push buttons are left as they are.
		orderWait.setBackgroundResource(R.drawable.button_blue);
		orderWait.setTextColor(getResources().getColor(R.color.white));
		orderDesignated.setBackgroundResource(R.drawable.button_blue);
		orderDesignated.setTextColor(getResources().getColor(R.color.white));
		orderDbing.setBackgroundResource(R.drawable.button_blue);
		orderDbing.setTextColor(getResources().getColor(R.color.white));
		orderSign.setBackgroundResource(R.drawable.button_blue);
		orderSign.setTextColor(getResources().getColor(R.color.white));

		adapter = new OrderAdapter();
		orderGV.setAdapter(adapter);
		orderGV.setOnItemClickListener(itemClick);
		currentState = 0;
		// Type 3 with sub-state 115 is the same query that the waiting button uses.
		getListData(3,115);
	}

	/**
	 * 获取数据
	 */
	private void getListData(int type, int subState) {
		// Clears the selection first so that no flag or chosen order refers to the old list.
		// orderList is then replaced by the helper's result, and the adapter picks it up because
		// it reads the field. With 4 orders, mStates becomes four false entries.
		mStates.clear();
		chooseList.clear();
		orderList.clear();
		orderList = helper.getOrdersBySubState(type, subState);
		for (int i = 0; i < orderList.size(); i++) {
			mStates.add(false);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reads the activity's orderList and mStates directly instead of holding its own copy, so
	 * notifyDataSetChanged always draws the current list.
	 */
	private class OrderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return orderList.size();
		}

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
			ViewHolder vh;
			LayoutInflater inflater = LayoutInflater.from(context);
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.ac_take_out_item, null);
				vh.ordercode = (TextView) convertView
						.findViewById(R.id.order_item_id);
				vh.data = (TextView) convertView
						.findViewById(R.id.order_item_data);
				vh.desk = (TextView) convertView
						.findViewById(R.id.order_item_desk);
				vh.count = (TextView) convertView
						.findViewById(R.id.order_item_count);
				vh.price = (TextView) convertView
						.findViewById(R.id.order_item_price);
				vh.imgSelected=(ImageView) convertView.findViewById(R.id.taking_selected);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// The date text is replaced by the client time for types 1 and 3; what goes into the
			// desk field depends on the order type.
			OrderingInfo info = orderList.get(position);
			vh.ordercode.setText(info.getOrderCode());
			vh.data.setText(info.getDate());
			int deskId = info.getDeskId();
			/*
			 * 外卖 和外带字段不一样 ，独立处理
			 */
			switch (info.getType()) {
			case 1:
				vh.data.setText(info.getClientTime());
				vh.desk.setText(info.getClientName()+","+info.getClientPhone());
				break;
			// A member record, when one exists, supplies the address (data4), the name (data3) and
			// the phone in place of the order's own client fields; an empty address becomes "" so
			// the text starts with the line break.
			case 3:
				vh.data.setText(info.getClientTime());
				OrderMember members=helper.getOrderMember(info.getOrderCode());
				if(members==null){
					String add=info.getClientAdd();
					if(OtherUtil.isNullOrEmpty(add)){
						add="";		
					}
					vh.desk.setText(add+"\r\n"+info.getClientName()+","+info.getClientPhone());
				}else{
					String add=members.getData4();
					if(OtherUtil.isNullOrEmpty(add)){
						add="";
					}
					vh.desk.setText(add+"\r\n"+members.getData3()+","+members.getPhone());
				}
			
				break;
			case 2:
				// For desk id -111 or 0, deskIds holds comma-separated desk ids, and each
				// non-empty id is looked up by name. The names are joined with a leading comma
				// that substring(1) then drops, so "3,,5" gives ",A,B" and then "A,B".
				if (deskId == -111 || deskId == 0) {
					String deskIds=info.getDeskIds();
					if(deskIds==null){
						deskIds="";
					}
					String[] de = deskIds.split(",");
					String deskName = "";
					if (de.length >= 1) {
						for (int i = 0; i < de.length; i++) {
							if (!OtherUtil.isNullOrEmpty(de[i])) {
								deskName = deskName
										+ ","
										+ helper.getDeskById(
												Integer.parseInt(de[i]))
												.getName();
							}
						}
						if (deskName.length()>0) {
							vh.desk.setText(deskName.substring(1));
						} 
					}
				} else if (deskId == -113) {
					vh.desk.setText("合并结账");
				} else if (deskId == -114) {
					vh.desk.setText(info.getNum());
				} else {
					// Any other desk id is looked up as a single desk; the label is set only when
					// the desk is found.
					if(helper.getDeskById(deskId)!=null){
						vh.desk.setText(helper.getDeskById(deskId).getName());						
					}
				}
				// For type 2, a member's data3 is added on a new line under the desk text.
				OrderMember orderMember=helper.getOrderMember(info.getOrderCode());
				if(orderMember!=null){
					vh.desk.setText(vh.desk.getText()+"\n"+orderMember.getData3());
				}
				break;
			default:
				break;
			}
			
			vh.price.setText(info.getPrice()+"");
			/*
			 * 合并结账商品数量处理
			 */
			List<OrderDish>   orderDish=helper.getOrderDish(info.getOrderCode());
			// Orders with desk id -113 count their dishes from getOrderDishsM instead; the count
			// is the number of dish entries, or 0 when the list is null.
			if(deskId==-113){
				orderDish=helper.getOrderDishsM(info.getOrderCode());
			}
			int count;
			if(orderDish==null){
				count=0;
			}else{
				count=orderDish.size();
			}
			vh.count.setText(count+"项，￥");
			// The tick is shown only when mStates has entries and the flag at this position is
			// true.
			if(mStates.size()>0){
				if (mStates.get(position)) {
					vh.imgSelected.setVisibility(View.VISIBLE);
				} else {
					vh.imgSelected.setVisibility(View.GONE);
				}
			}else{
				vh.imgSelected.setVisibility(View.GONE);
			}
			
			// delive sets yhMoney to -1 after printing, which adds the delivered prefix to the
			// count line.
			if(info.getYhMoney()==-1){
				vh.count.setText("（已配送）"+count+"项，￥");
			}
			return convertView;
		}

		private class ViewHolder {

			TextView ordercode;
			TextView data;
			TextView desk;
			TextView count;
			TextView price;
			public ImageView imgSelected;
		}
		/**
		 * Both setters change the flag by position and redraw the grid; the position must be
		 * within mStates.
		 */
		public void setSelected(int s){
			mStates.set(s, true);
			notifyDataSetChanged();
		}
		public void setNoSelected(int s){

			mStates.set(s, false);
			notifyDataSetChanged();
		}
	}
	
	
	
	/**
	 * 订单列表点击选择事件
	 */
	
	AdapterView.OnItemClickListener itemClick=new AdapterView.OnItemClickListener() {

		// Toggles the order in chooseList, using contains and remove and therefore OrderingInfo
		// equality, and mirrors the change in mStates. While any order is chosen, the distribute
		// button replaces the tab row; the push button appears only when both push settings are
		// on.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			OrderingInfo info = orderList.get(position);
			if(currentState==0){
				/*
				* add orderinfo to list
				*/
				if(chooseList.contains(info)){
					chooseList.remove(info);
					adapter.setNoSelected(position);					
				}else{
					chooseList.add(info);
					adapter.setSelected(position);
				}
				if(chooseList.size()>0){
					orderDistri.setVisibility(View.VISIBLE);
					distributionLL.setVisibility(View.GONE);
					if (myShared.isSupportDeliveryApp() && myShared.isNeedWaiterPushOutOrder())
						pushToApp.setVisibility(View.VISIBLE);
				}
				else
                {
                    orderDistri.setVisibility(View.GONE);
                    distributionLL.setVisibility(View.VISIBLE);

                    if (myShared.isSupportDeliveryApp() && myShared.isNeedWaiterPushOutOrder())
                        pushToApp.setVisibility(View.GONE);
                }
            }
		}
	};
	
	/**
	 * The network callback posts its results here instead of touching views: what 0 shows msg.obj
	 * as a toast, 1 finishes an assignment and 2 shows the success toast.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				LogAndToast.tt(context, msg.obj+"");
				break;
			case 1:
				// delive must run before getListData, because getListData clears chooseList, which
				// delive walks through to print and update orders.
				delive();
				getListData(3, 115);
				break;
			case 2:
				LogAndToast.tt(context, "订单交付成功");
				break;

			default:
				break;
			}
		}
		
	};

	/**
	 * Each tab loads its sub-state with getListData and records it in currentState; only the
	 * waiting tab sets 0, so selection works only there.
	 */
	@OnClick({ 2131493216, 2131493228, 2131493229, 2131493219, 2131493220, 2131493221, 2131493222, 2131493223, 2131493217 })
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.order_distribution:// 配送
				chooseStaff();
			break;
        case R.id.order_push_toapp:  //推送到配送app
            // Push requests send type "0".
            dealOrders(true);
            LogAndToast.i("tagtagtagtagtagtagtagtagtagtagtag");
            break;
		case R.id.order_wait://等待派单
			getListData(3, 115);
			currentState=0;
			break;
		case R.id.order_designated://已派单
			getListData(3, 116);
			currentState=116;
			break;
		case R.id.order_distributioning://配送中
			getListData(3, 117);
			currentState=117;
			break;
		case R.id.order_sign://已交付
			currentState=119;
			getListData(3, 119);
			break;
		case R.id.order_recycle_tableware://回收餐具
			getListData(3, 118);
			currentState=118;
			break;

		case R.id.start_date:
			showDialogTime(dateText);
			break;
		case R.id.end_date:
			showDialogTime(endDate);
			break;
		case R.id.staff_ok:
			// Confirming the deliverer sends an assignment request with type "1".
			dealOrders(false);
			break;
		case R.id.staff_cancel:
			// Hides the deliverer panel and forgets the picked deliverer, so the next confirmation
			// sends no id part.
			staffRL.setVisibility(View.GONE);
			chooseStaff = null;
			break;
		default:
			break;
		}
	}

    /**
     * Sends nothing when chooseList is empty. The body carries orderCode as a JSON array of the
     * chosen codes, for example ["A1","A2"], along with type and, when a deliverer is picked, that
     * deliverer's id. A response with code 1 counts as success; any other code shows the server's
     * msg text.
     */
    private void dealOrders(final boolean isNeedPushOrderToApp) {
        final DeliveryMan staff = chooseStaff;
        if (chooseList.size() > 0) {
            JSONArray array = new JSONArray();
            for (OrderingInfo info : chooseList) {
                array.put(info.getOrderCode());
            }

            LogAndToast.i("array:: " + array);
            MultipartFormDataBody body = new MultipartFormDataBody();
            body.addStringPart("orderCode", array.toString());
            if (isNeedPushOrderToApp)
                body.addStringPart("type", "0");
            else
                body.addStringPart("type", "1");
            if (chooseStaff!=null) {
               body.addStringPart("id", ""+chooseStaff.getDid());
             }

            // The anonymous AsyncHttp subclass gets the response text under the "json" key of the
            // message data.
            new AsyncHttp(Constants.deployFordistribution, body) {
                @Override
                public boolean handleMessage(Message msg) {
                    LogAndToast.d("deployFordistribution: " + msg.getData().getString("json"));
                    try {
                        JSONObject object = new JSONObject(msg.getData().getString("json"));
                        if (object.getInt("code") == 1) {
                            // Only a staff assignment records deliveries locally, and it reads
                            // the deliverer taken when the request was built, so that path needs a deliverer to have been picked.
                            if (!isNeedPushOrderToApp) {
                                //更新已配送的订单
                                int managerIds=(int) staff.getDid();
                                String managerNames= staff.getName();
                                for (OrderingInfo orderingInfo : chooseList) {
                                    OrderDeliveries deliveries = new OrderDeliveries();
                                    deliveries.setOrderCode(orderingInfo.getOrderCode());
                                    deliveries.setManagerId(managerIds + "");
                                    deliveries.setManagerName(managerNames);
                                    helper.saveOrderDeliveries(deliveries);
                                }

                                handler.sendEmptyMessage(1);
                            }

                            handler.sendEmptyMessage(2);
                        } else {
                            // Reuses the received message with what 0 so the handler shows the
                            // server's msg text as a toast.
                            msg.what = 0;
                            msg.obj = object.getString("msg");
                            handler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unparsable responses are also reported as a toast through the same what
                        // 0 path.
                        handler.sendMessage(handler.obtainMessage(0, "数据解析失败"));
                    }
                    return super.handleMessage(msg);
                }


            };
        }
    }

	/**
	 * Prints a slip for each chosen order, marks the order in memory with yhMoney -1 and writes
	 * sub-state 116 to the database. It then clears the selection, restores the tab row, hides the
	 * deliverer panel and forgets the deliverer.
	 */
	private void delive(){
		//打印交付单
		for (int i=0;i<chooseList.size();i++) {
			 PrinterKit kit_y = new PrinterKit(
                     context, chooseList.get(i).getOrderCode(), 32, true);
		      kit_y.xianjin(chooseList.get(i).getOrderCode(),"-4","-4","","",false);
		     //标记为已配送
		      chooseList.get(i).setYhMoney(-1);
		      helper.changeOrderState(chooseList.get(i).getOrderCode(), 116);//已派单
		}
		 chooseList.clear();
		 int i=0;
		 // Resets the flags by index with set, which changes no sizes, so the for-each loop over
		 // mStates stays valid.
		 for (Boolean  b: mStates) {
			mStates.set(i, false);
			i++;
		}
		 orderDistri.setVisibility(View.GONE);
		 distributionLL.setVisibility(View.VISIBLE);
		 staffRL.setVisibility(View.GONE);//配送人员
		chooseStaff = null;
	}




    /**
	 * 配送人员选择出现
	 */
	@ViewInject(R.id.choose_staff_rl)
	RelativeLayout staffRL;	
	
	@ViewInject(R.id.choose_staff_id_et)
	EditText staffIdEt;
	
	@ViewInject(R.id.choose_staff_gv)
	GridView staffGv;
	StaffAdapter staffAdapter;
    /*配送选取人员*/
	private void chooseStaff(){
		// Loads the deliverers from the database into a new adapter each time the panel opens; the
		// watcher is removed before it is added, so opening the panel again does not attach it
		// twice.
		List<DeliveryMan> managerList=helper.getDeliverymans();
		staffAdapter=new StaffAdapter(managerList);
		staffGv.setAdapter(staffAdapter);
		staffGv.setOnItemClickListener(itemClickGv);
		staffIdEt.removeTextChangedListener(watch);
		staffIdEt.addTextChangedListener(watch);
		staffRL.setVisibility(View.VISIBLE);
	}
	
	class StaffAdapter extends BaseAdapter {

		List<DeliveryMan> deliveryManList=new ArrayList<DeliveryMan>();

		public StaffAdapter(List<DeliveryMan> list) {
			this.deliveryManList =list;
		}

		public void setData(List<DeliveryMan> list) {
			this.deliveryManList = list;
			notifyDataSetChanged();
		}


		@Override
		public int getCount() {
			return deliveryManList.size();
		}

		@Override
		public Object getItem(int position) {
			return deliveryManList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			LayoutInflater inflater = LayoutInflater.from(context);
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.choose_staff_item, null);
				vh.staffId = (TextView) convertView
						.findViewById(R.id.staff_id);
				vh.staffName = (TextView) convertView
						.findViewById(R.id.staff_name);
				vh.ll=(LinearLayout) convertView.findViewById(R.id.staff_ll);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			DeliveryMan managerInfo=deliveryManList.get(position);
			// Compares by reference, so only the object taken from this adapter's list is drawn
			// red; all other rows are drawn grey.
			if(chooseStaff==managerInfo){
				vh.ll.setBackgroundColor(getResources().getColor(R.color.red));				
			}else{
				vh.ll.setBackgroundColor(getResources().getColor(R.color.img_grey));
			}			
			vh.staffName.setText(managerInfo.getName());
			vh.staffId.setText(managerInfo.getTel());
			return convertView;
		}

		private class ViewHolder {
			TextView staffId;
			TextView staffName;
			LinearLayout ll;
		}


	}

	DeliveryMan chooseStaff=null;
	/**
	 * 选择人员
	 */

	AdapterView.OnItemClickListener itemClickGv = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // Picking a deliverer only stores it and redraws the grid for the highlight; no
            // request is sent until the confirmation button is clicked.
            DeliveryMan info= (DeliveryMan) staffAdapter.getItem(position);
            chooseStaff=info;
            staffAdapter.notifyDataSetChanged();
		}

	};
	/**
	 * 人员输入框内容变更触发
	 */
	TextWatcher watch = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(OtherUtil.isNullOrEmpty(s.toString())){
				List<DeliveryMan> managerList=helper.getDeliverymans();
			}

		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

		}
		@Override
		public void afterTextChanged(Editable s) {

		}
	};


	/**
	 * 选择日期
	 * 
	 * @param textView
	 */
	private void showDialogTime(final TextView textView) {
		// The date picker starts at the current day.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = View.inflate(context, R.layout.dialog_date_time, null);
		final DatePicker datePicker = (DatePicker) view
				.findViewById(R.id.date_picker);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), null);
		builder.setView(view);
		builder.setTitle("选取时间");
		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				datePicker.clearFocus();
				dialog.cancel();
				// 两位年份 + 月 + 日
				String pickTime = TimeUtil.Timezerofill(datePicker.getYear()-2000)+ TimeUtil.Timezerofill((datePicker.getMonth()+1))
						+TimeUtil.Timezerofill(datePicker.getDayOfMonth());
				// getMonth is zero-based, hence the +1; the year, month and day each pass through
				// TimeUtil.Timezerofill before being joined.
				mYMD = pickTime;
				if(textView==dateText){
					startYmd=pickTime;
				}
				if(textView==endDate){
					endYmd=pickTime;
				}
				
				// Reloads the screen through initData, which also returns it to the waiting tab.
				initData();
			}

		});
		Dialog dialog = builder.create();
		dialog.show();
	}

}
