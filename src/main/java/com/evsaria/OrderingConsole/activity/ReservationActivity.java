/*
 * Runs the manual reservation screen. It collects a date, a time slot, the customer's name, phone,
 * remark and person count, and the desks chosen in a grid. It then saves a new order, or updates
 * the order passed in the intent, along with one desk link per chosen desk and an optional member
 * record. The desk button fills the grid through initData, and the confirm button works in two
 * presses: the first hides the grid, the second checks the form with checkInfo and saves.
 * databaseHelper and listDesk are only set inside initData, so desks must be loaded before any
 * save can run.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.common.utils.ToastUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.adapter.GridDeskAdapter;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.TimeCanon;
import com.evsaria.OrderingConsole.myView.ChooseBookTimeDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 人工预订
 */
@ContentView(R.layout.ac_newreserve)
public class ReservationActivity extends Activity {
	private Context context;
	@ViewInject(R.id.fgnewreserve_btn_confirm)
	private Button btnConfirm;

	/**
	 * Created in onCreate and used for desk availability checks, loading the edited order and
	 * saving member records; databaseHelper is a separate instance, created in initData, that
	 * handles desk lists, order saves and order numbering.
	 */
	private DatabaseHelper helper;
	private MyShared myShared;
	private OrderingInfo orderingInfo;

	@ViewInject(R.id.fgnewreserve_edt_name)
	private EditText edtName;
	@ViewInject(R.id.fgnewreserve_edt_phone)
	private EditText edtPhone;
	@ViewInject(R.id.fgnewreserve_edt_time)
	private TextView edtTime;

	@ViewInject(R.id.time_round)
	private TextView tvBookTime;

	@ViewInject(R.id.fgnewreserve_edt_remark)
	private EditText edtRemark;

	@ViewInject(R.id.fgnewreserve_txt_personcount)
	private EditText txtPersonCount;

	@ViewInject(R.id.fgnewreserve_btn_c_desk)
	private Button btnCDesks;

	/**
	 * Stays null until the desk button is first pressed; the isSelected flags on its entries are
	 * the only record of which desks were picked, read by both the confirm path and checkInfo.
	 */
	private List<DesksInfo> listDesk;
	private DBHelper dbHelper;
	/**
	 * Overwritten on every lookup by the phone or person-count watchers, so the last lookup
	 * decides; when non-null at save time an OrderMember row is written for it.
	 */
	private CustomerInfo customerInfo;

	private int count = 1;

	@ViewInject(R.id.fgnewreserve_grid_desk)
	private GridView gridViewDesk;

	private GridDeskAdapter deskAdapter;
	private Dialog dialogTime;

	/**
	 * Set from the date field when the desk button is pressed and passed to getOrderDesk; the
	 * chosen time slot is not part of it.
	 */
	private long timeMillis = 0;
	private DatabaseHelper databaseHelper;
	private TimeCanon chooseedRound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initView and setTit because both read the injected view fields, and the
		// @OnClick binding of onFClick is also made here.
		ViewUtils.inject(this);
		context = this;
		helper = new DatabaseHelper(context);
		dbHelper = new DBHelper(context);
		myShared = new MyShared(context);
		initView();
		setTit("预 订");
	}

	private void setTit(String tit) {
		TextView title = (TextView) findViewById(R.id.tit_txt);
		title.setText(tit);
		findViewById(R.id.tit_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The back button first closes an open desk grid; only a press with the
						// grid hidden finishes the activity.
						if (gridViewDesk.getVisibility() == View.VISIBLE) {
							gridViewDesk.setVisibility(View.GONE);
						} else {
							finish();
						}
					}
				});
	}

	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (parent.getId()) {

			case R.id.fgnewreserve_grid_desk:// 选择桌位
				// 预订的时间点
				String date = edtTime.getText().toString();
				// The desk check key is the date and slot joined by a space, the same "date slot"
				// form that checkInfo stores as the client time.
				String timeRound = tvBookTime.getText().toString();
				String time = date+" "+timeRound;

				DesksInfo desk = listDesk.get(position);
				// Deselecting a desk goes through the same availability check, so a desk is
				// toggled either way only when helper allows booking it.
				boolean canBook = helper.IsBookDeskInTime(desk.getDeskId(), time);
				if (canBook) {
					(listDesk.get(position)).setSelected(!desk.isSelected());
					deskAdapter.notifyDataSetChanged();
				} else {
					ToastUtils.show(context,
							"该桌子，这个时段已经被人预定，请选择其他座位");
				}

				break;
			}

		}
	};

	protected void initData() {

		// The desk list is loaded only once, so selections survive reopening the grid, but a date
		// changed after the first load does not reload the desks.
		if (listDesk == null) {
			databaseHelper = new DatabaseHelper(context);
			listDesk = new ArrayList<DesksInfo>();
			listDesk = databaseHelper
					.getOrderDesk(timeMillis, 1);
		}
		deskAdapter.reDesks(listDesk);
	}

	/**
	 * Attached only when AppContext.systemVersion is 3; it uses the person-count text as the
	 * customer lookup key and fills name, remark and phone from a match.
	 */
	TextWatcher cheWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!s.toString().equals("")) {
				customerInfo = dbHelper.getCustomerListByKey(s.toString(),
						false);
				if (customerInfo != null) {
					edtName.setText(customerInfo.getUserName());
					edtRemark.setText(customerInfo.getRemark());
					edtPhone.setText(customerInfo.getTel());
				}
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

	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// While AppContext.isFromPhone is set, phone edits trigger no lookup; the flag is
			// cleared after a successful save.
			if (AppContext.isFromPhone)
				return;
			if (!s.toString().equals("")) {
				customerInfo = dbHelper.getCustomerListByKey(s.toString(),
						false);
				if (customerInfo != null) {
					edtName.setText(customerInfo.getUserName());
				}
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

	@Override
	public void onPause() {
		super.onPause();
		OtherUtil.sendToUp(context);
	}

	protected void initView() {
		if (AppContext.systemVersion == 3) {
			txtPersonCount.addTextChangedListener(cheWatcher);
		}

		// The watcher is attached before the phone is prefilled, so setting LAST_NUMBER can run a
		// lookup; the name is set afterwards, which lets LAST_NAME win over any name filled by
		// that lookup.
		edtPhone.addTextChangedListener(watcher);

		deskAdapter = new GridDeskAdapter(context);
		gridViewDesk.setAdapter(deskAdapter);
		gridViewDesk.setOnItemClickListener(itemClick);

		edtPhone.setText(AppContext.LAST_NUMBER);
		edtName.setText(AppContext.LAST_NAME);
		edtTime.setText(OtherUtil.getY_M_D());

		Intent bundle = getIntent();
		if (bundle != null) {
			boolean isEdit = bundle.getBooleanExtra("isEdit", false);
			String orderCode = bundle.getStringExtra("orderCode");
			// Runs even when isEdit is false; a non-null result later makes the confirm path
			// update this order instead of saving a new one.
			orderingInfo = helper.getOrderByCode(orderCode);
			if (isEdit) {
				// The stored client time must hold a space between date and slot, otherwise index
				// 1 of the split does not exist and an exception is thrown.
				edtTime.setText(orderingInfo
						.getClientTime().split(" ")[0]);
				tvBookTime.setText(orderingInfo
						.getClientTime().split(" ")[1]);
				edtName.setText(orderingInfo.getClientName());
				edtPhone.setText(orderingInfo.getClientPhone());
				edtRemark.setText(orderingInfo.getRemark());
				txtPersonCount.setText(orderingInfo.getPersonCount() + "");
			}
		}
	}

	@OnClick({ R.id.order_have, R.id.time_round, R.id.fgnewreserve_btn_c_desk,
			R.id.fgnewreserve_edt_time })
	public void onFClick(View v) {
		switch (v.getId()) {
		case R.id.fgnewreserve_edt_time:
			OtherUtil.setTime(context, edtTime, "选择预订时间").show();
			break;
		case R.id.time_round:
			final ChooseBookTimeDialog timeDialog = new ChooseBookTimeDialog(
					context);
			timeDialog.show();
			// The dialog returns slot bounds as HHmm integers, shown as a range, e.g. start 930
			// and stop 1130 give "09:30-11:30".
			timeDialog.setBookTimeListener(new ChooseBookTimeDialog.BookTimeListener() {

				@Override
				public void bookTime(TimeCanon timeCanon) {
					chooseedRound = timeCanon;
					tvBookTime.setText(intToStingTime(timeCanon.getStart())+"-"+intToStingTime(timeCanon.getStop()));
				}

			});
			break;
		case R.id.fgnewreserve_btn_c_desk:
			String time = edtTime.getText().toString();
			// The date and the slot are both required before desks can be listed, because desk
			// availability depends on them.
			if (TextUtils.isEmpty(time)) {
				Toast.makeText(context, "请选择预定时间！", Toast.LENGTH_SHORT).show();
				return;
			}
			String timeRound = tvBookTime.getText().toString();
			if (TextUtils.isEmpty(timeRound)) {
				Toast.makeText(context, "请选择预定 场次！", Toast.LENGTH_SHORT).show();
				return;
			}
			timeMillis = TimeUtil.getCurrentDateTimeToLong(
					edtTime.getText().toString(), "yy-MM-dd HH:mm");
			initData();
			gridViewDesk.setVisibility(View.VISIBLE);
			break;
		case R.id.order_have:
			int scount = 0;
			// The null check means that before desks are loaded the count stays 0 and the "select
			// a desk" message is shown.
			for (int i = 0; listDesk != null && i < listDesk.size(); i++) {
				DesksInfo desks = listDesk.get(i);
				if (desks.isSelected())
					scount++;
			}
			if (scount == 0) {
				LogAndToast.tt(context, "请选择餐桌");
				return;
			}
			// First press with the grid open only closes it and shows the count on the desk
			// button; a later press with the grid hidden checks the form and saves.
			if (gridViewDesk.getVisibility() == View.GONE)
			{
				OrderingInfo order = checkInfo();
				if (order != null) {
					if (orderingInfo == null) {

						databaseHelper.saveOrders(order);
					} else {
						orderingInfo.setDeskId(-111);//预订标识
						orderingInfo.setDeskIds(order.getDeskIds());
						orderingInfo.setClientTime(order.getClientTime());
						orderingInfo.setClientPhone(order.getClientPhone());
						orderingInfo.setClientName(order.getClientName());
						orderingInfo.setPersonCount(order.getPersonCount());
						orderingInfo.setRemark(order.getRemark());
						orderingInfo.setManagerId(AppContext.MANAGER_ID);

						// The original state 4 is kept in data8 before the state is reset to 0.
						if (orderingInfo.getState() == 4) {
							orderingInfo.setData8(4);// 保存订单原状态
						}

						orderingInfo.setState(0);
						orderingInfo.setUploadState(0);
						databaseHelper.updataOrder(orderingInfo);
					}

					if (customerInfo != null) {
						OrderMember orderMember = new OrderMember();
						// When editing, the member row links to the existing order code rather
						// than the new one built by checkInfo.
						orderMember.setOrderCode(orderingInfo != null ? orderingInfo.getOrderCode() : order.getOrderCode());
						String num = txtPersonCount.getText().toString();
						// An empty or non-numeric person count falls back to 1.
						int n = 1;
						try{
							n = Integer.parseInt(num);
						}catch(NumberFormatException e){
							
						}
						orderMember.setNumber(n);
						orderMember.setMid(customerInfo.getMid());
						orderMember.setData3(customerInfo.getUserName());
						orderMember.setPhone(customerInfo.getTel());
						orderMember.setPhone(customerInfo.getTel());
						orderMember.setTimeMillis(System.currentTimeMillis());
						helper.saveOrderMember(orderMember);
					}
					// 保存订单餐桌信息
					for (int i = 0; i < listDesk.size(); i++) {
						DesksInfo desk = listDesk.get(i);
						if (desk.isSelected()) {
							String code;
							String timeMillis;
							if (orderingInfo != null) {
								code = orderingInfo.getOrderCode();
								timeMillis = orderingInfo.getClientTime();
							} else {
								code = order.getOrderCode();
								timeMillis = order.getClientTime();
							}
							timeMillis = TimeUtil.getDateTimeToLong(timeMillis, "yy-MM-dd HH:mm")+"";
							databaseHelper.saveOrderDesk(desk.getDeskId(),
									code,timeMillis);
						}
					}
					// Clearing this flag turns phone-based lookups back on for the next
					// reservation.
					AppContext.isFromPhone = false;
					ToastUtils.show(context, "预订成功");
					finish();
				}

			} else {
				gridViewDesk.setVisibility(View.GONE);
				// Shows how many desks are picked, e.g. two selections give "已选餐桌2".
				btnCDesks.setText("已选餐桌" + scount);
			}

			break;
		default:
			break;
		}
	}
	
	private String intToStingTime(int time){
		String timeStr = String.valueOf(time);
		// Pads a short HHmm value to 4 digits so the slices line up: 930 becomes "0930" and gives "09:30";
		// 1830 gives "18:30".
		while(timeStr.length()<=3){
			timeStr = "0"+timeStr;
		}
		return timeStr.substring(0, 2)+":"+timeStr.substring(2, 4);
	}

	// 检查订单信息
	private OrderingInfo checkInfo() {
		// Checks the date, slot, name, phone and desks in that order; each failure shows a toast
		// and returns null, so the caller saves nothing.
		String time = edtTime.getText().toString();
		if (TextUtils.isEmpty(time)) {
			Toast.makeText(context, "请选择预定时间！", Toast.LENGTH_SHORT).show();
			return null;
		}
		String timeRound = tvBookTime.getText().toString();
		if(TextUtils.isEmpty(timeRound)){
			Toast.makeText(context, "请选择预定 场次！", Toast.LENGTH_SHORT).show();
			return null;
		}
		time = time+" "+timeRound;
		String name = edtName.getText().toString();
		if (TextUtils.isEmpty(name)) {
			Toast.makeText(context, "客户姓名不能为空！", Toast.LENGTH_SHORT).show();
			return null;
		}
		String phone = edtPhone.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(context, "客户电话不能为空！", Toast.LENGTH_SHORT).show();
			return null;
		}

		// The running number comes from the last saved one: "-1" or "null" gives "001", and "007"
		// becomes 8 and then "008". Unparseable text gives "001", and 999 becomes "1000" because
		// the pad is a minimum width.
		String orderCodeOld = databaseHelper.getLastNum();

		if (orderCodeOld.equals("-1") || orderCodeOld.equals("null")) {
			orderCodeOld = "001";
		} else {
			int i = 1;
			try{
				i = Integer.parseInt(orderCodeOld);
				i++;
			}catch(NumberFormatException e){}
			orderCodeOld = String.format("%1$03d", i);
		}

		// 得到订单号
		String orderCode = myShared.getDH()
				+ StringUtils.tentoThirtysix(AppContext.shopId
						+ System.currentTimeMillis());

		// The selected desk ids are joined with commas and the trailing comma is cut below, e.g.
		// desks 3 and 7 give "3,7," and then "3,7".
		String deskIds = "";
		for (int i = 0; i < listDesk.size(); i++) {
			DesksInfo desk = listDesk.get(i);

			if (desk.isSelected()) {
				LogAndToast.i("desk" + desk.getDeskId());
				deskIds = deskIds + desk.getDeskId() + ",";
			}
		}
		if (TextUtils.isEmpty(deskIds)) {
			Toast.makeText(context, "请选择桌位！", Toast.LENGTH_SHORT).show();
			return null;
		}
		deskIds = deskIds.substring(0, deskIds.length() - 1);

		String remark = edtRemark.getText().toString();
		int personCount = 1;
		try{
		personCount = Integer.parseInt(txtPersonCount.getText().toString());
		}catch(NumberFormatException e){
			
		}
		
		 // The stored date code is the booking date, not today, parsed from the "date slot" string
		 // and reformatted as yyMMdd.
		 String ymd =
		 TimeUtil.getTime2String(TimeUtil.getCurrentDateTimeToLong(time,"yyyy-MM-dd HH:mm"),"yyMMdd");
		String ymdhm = OtherUtil.getYMDHM();
		LogAndToast.i("ymd: " + ymd);
		// Builds the order without saving it; the caller either saves it or copies its fields onto
		// the edited order.
		OrderingInfo orderInfo = new OrderingInfo(deskIds,
				AppContext.MANAGER_ID, remark, orderCode, 1, ymd, ymdhm,
				orderCodeOld, 0, phone, name, time,personCount ,System.currentTimeMillis());
		return orderInfo;
	}

}
