/*
 * Collects the party size, server, member and remark for one or more tables, then either edits an
 * existing order or creates a new one. The intent supplies the chosen desks, an update flag, an
 * existing member record and an order code, and onCreate turns the desks into comma-joined name
 * and id lists. Typing in the staff or phone field queries the local database and shows a pick
 * list; a tap stores the choice in staffId or customerInfo, which the OK handler reads later. On
 * OK a new order is saved with its staff row and optional member row, and the app moves on to
 * OrderAddClient; an update rewrites the order and member record in place.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.clientActivity.OrderAddClient;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.LanHelper;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.ManagerInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderStaff;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.table_dishes)
public class TableDishes extends Activity {

	/**
	 * All view fields are set by ViewUtils.inject in onCreate and are null before that call.
	 */
	@ViewInject(R.id.td_desks)
	private TextView desks;
	@ViewInject(R.id.td_staff)
	private TextView staff;
	@ViewInject(R.id.td_member_lv)
	private ListView lvMember;
	@ViewInject(R.id.td_staff_lv)
	private ListView lvStaff;
	@ViewInject(R.id.td_number)
	private TextView number;
	@ViewInject(R.id.td_phone)
	private TextView phone;
	@ViewInject(R.id.td_remark)
	private TextView remark;
	@ViewInject(R.id.td_serch)
	private Button serch;

	private MyShared myShared;
	private DatabaseHelper helper;
	private DBHelper dbHelper;
	private Context context;
	/**
	 * Comma-joined desk ids in deskList order, for example ids 3 and 7 give "3,7"; it stays null
	 * when no desk list arrives.
	 */
	private String deskIds;
	/**
	 * customerInfo is the member that OK attaches to the order, set by a list tap, a search or
	 * cheWatcher; tempInfo holds a search result so a failed search keeps the earlier choice.
	 */
	private CustomerInfo customerInfo, tempInfo;
	private List<ManagerInfo> managerList = new ArrayList<ManagerInfo>();
	private List<DesksInfo> deskList = new ArrayList<DesksInfo>();
	private OrderMember orderMember;
	private String orderCode;
	/**
	 * Read from the "is_update" extra with false as default; true edits the order named by
	 * orderCode, false builds a new one.
	 */
	private boolean isUpdate;
	/**
	 * Starts as the logged-in manager and changes only when a staff row is tapped, so an untouched
	 * staff field books the order to the current user.
	 */
	private int staffId = AppContext.MANAGER_ID;
	/**
	 * Backs MemberAdapter, so a tapped position in lvMember indexes this list.
	 */
	private List<CustomerInfo> customerInfos = new ArrayList<CustomerInfo>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		myShared = new MyShared(this);
		helper = new DatabaseHelper(this);
		dbHelper = new DBHelper(this);
		context = this;
		if (getIntent() != null) {
			deskList = ((List<DesksInfo>) getIntent().getSerializableExtra(
					"deskList"));
			isUpdate = getIntent().getBooleanExtra("is_update", false);
			orderMember = (OrderMember) getIntent().getSerializableExtra(
					"order_member");
			orderCode = getIntent().getStringExtra("order_code");
			String deskName = "";
			if (deskList != null) {
				for (int i = 0; i < deskList.size(); i++) {
					// The first desk starts both lists without a comma; desks "A1" (id 3) and "A2"
					// (id 7) give "A1,A2" and "3,7".
					if (i == 0) {
						deskName = deskList.get(i).getName();
						deskIds = deskList.get(i).getDeskId() + "";
					} else {
						deskName = deskName + "," + deskList.get(i).getName();
						deskIds = deskIds + "," + deskList.get(i).getDeskId();
					}
				}
				desks.setText(deskName);
			}
		}
		// The hint shows whose id staffId holds while the field is empty.
		staff.setHint(AppContext.REAL_NAME);
		staff.addTextChangedListener(watcher);
		phone.addTextChangedListener(memberWatcher);
		lvStaff.setOnItemClickListener(itemClick);
		lvMember.setOnItemClickListener(memberItemClick);
		// Setting the phone text fires memberWatcher, which can show the member list, so the list
		// is hidden after the fields are filled.
		if (orderMember != null) {
			phone.setText(orderMember.getPhone());
			remark.setText(orderMember.getData5());
			number.setText(String.valueOf(orderMember.getNumber()));
			lvMember.setVisibility(View.GONE);
		}
		// Only in this system version does the number field also act as a member lookup key.
		if (AppContext.systemVersion == 3) {
			number.addTextChangedListener(cheWatcher);
		}
	}

	TextWatcher memberWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Empty text leaves the previous list and its visibility as they are; a null query
			// result does the same.
			if (!OtherUtil.isNullOrEmpty(s.toString())) {
				DBHelper dbHelper = new DBHelper(context);
				List<CustomerInfo> list = dbHelper.getCustomerKey(s.toString());
				if (list != null) {
					customerInfos = list;
					lvMember.setVisibility(View.VISIBLE);
					MemberAdapter staffAdapter = new MemberAdapter();
					lvMember.setAdapter(staffAdapter);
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

	TextWatcher cheWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// An empty field is looked up as "0". A miss sets customerInfo to null, so OK then
			// saves no member details.
			CharSequence c = s.toString().equals("") ? "0" : s;
			customerInfo = dbHelper.getCustomerListByKey(c.toString(), false);
			if (customerInfo != null) {
				phone.setText(customerInfo.getUserName());
				remark.setText(customerInfo.getRemark());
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
			if (!OtherUtil.isNullOrEmpty(s.toString())) {
				List<ManagerInfo> list = helper.findManager(s.toString());
				if (list != null) {
					managerList = list;
					lvStaff.setVisibility(View.VISIBLE);
					StaffAdapter staffAdapter = new StaffAdapter();
					lvStaff.setAdapter(staffAdapter);
					// The remark field is disabled while the staff list is open and enabled again
					// when a row is picked.
					remark.setEnabled(false);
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

	OnItemClickListener itemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// arg2 indexes managerList, the same list the adapter was built on.
			staffId = managerList.get(arg2).getManagerId();
			staff.setText(managerList.get(arg2).getRealName());
			lvStaff.setVisibility(View.GONE);
			remark.setEnabled(true);
		}
	};

	OnItemClickListener memberItemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Setting the phone text fires memberWatcher again, so the list is hidden only after
			// the fields are filled.
			customerInfo = customerInfos.get(arg2);
			if (customerInfo != null) {
				phone.setText(customerInfo.getUserName());
				remark.setText(customerInfo.getRemark());
				lvMember.setVisibility(View.GONE);
			}
		}
	};

	@OnClick({ R.id.dialog_ok, R.id.dialog_cancl, R.id.td_serch })
	public void Onclick(View v) {
		switch (v.getId()) {
		case R.id.dialog_ok:
			if (isUpdate) {
				OrderingInfo orderingInfo = helper.getOrderByCode(orderCode);
				String number = TableDishes.this.number.getText().toString();
				// An empty count is saved as 0.
				if (OtherUtil.isNullOrEmpty(number)) {
					number = "0";
				}
				int pnumer = Integer.parseInt(number);
				orderingInfo.setPersonCount(pnumer);
				// The order is written only when there is a remark or a positive count; a count of
				// 0 with an empty remark skips updataOrder.
				if (!StringUtils.isEmpty(remark.getText().toString())
						|| pnumer > 0) {
					orderingInfo.setRemark(remark.getText().toString());
					helper.updataOrder(orderingInfo);
				}
				// Without a member record from the intent, a new one is made so the remark and
				// count are still stored.
				if (orderMember == null) {
					orderMember = new OrderMember();
				}
				orderMember.setOrderCode(orderCode);
				String number2 = TableDishes.this.number.getText().toString();
				if (!OtherUtil.isNullOrEmpty(number2)) {
					// A count that is not a number leaves the member's number unchanged.
					try {
						orderMember.setNumber(Integer.parseInt(number2));
					} catch (NumberFormatException e) {
					}
				}
				// Member identity fields change only when a customer was chosen on this screen.
				if (customerInfo != null) {
					orderMember.setMid(customerInfo.getMid());
					orderMember.setData3(customerInfo.getUserName());
					orderMember.setPhone(customerInfo.getTel());
				}
				orderMember.setData5(remark.getText().toString());
				orderMember.setTimeMillis(System.currentTimeMillis());
				helper.saveOrderMember(orderMember);
				finish();
			} else {
				long timemillis = System.currentTimeMillis();
				// The new code is the MyShared prefix followed by StringUtils.tentoThirtysix of
				// shopId plus the current time, so each creation time gives its own code.
				String orderCode1 = myShared.getDH()
						+ StringUtils.tentoThirtysix(AppContext.shopId
								+ timemillis);
				OrderingInfo orderingInfo = new OrderingInfo();
				orderingInfo.setUploadState(0);
				orderingInfo.setOrderCode(orderCode1);
				orderingInfo.setType(2);
				orderingInfo.setData1(AppContext.REAL_NAME);
				orderingInfo.setState(0);
				orderingInfo.setManagerId(staffId);
				orderingInfo.setDeskIds(deskIds);
				orderingInfo.setRemark(remark.getText().toString());
				orderingInfo.setDate(OtherUtil.getYMDHM());
				orderingInfo.setData(OtherUtil.getYMD());
				orderingInfo.setTimeMillis(System.currentTimeMillis());
				String number = TableDishes.this.number.getText().toString();
				if (OtherUtil.isNullOrEmpty(number)) {
					number = "0";
				}
				orderingInfo.setPersonCount(Integer.parseInt(number));
				// The staff row ties staffId to the new code with the same timestamp as the member
				// row.
				OrderStaff orderStaff = new OrderStaff();
				orderStaff.setOrderCode(orderCode1);
				orderStaff.setMemberId(staffId);
				orderStaff.setTimeMillis(timemillis);
				// A member row exists only when a customer was chosen; otherwise null is passed to
				// saveOrder.
				OrderMember orderMember1 = null;
				if (customerInfo != null) {
					orderMember1 = new OrderMember();
					orderMember1.setOrderCode(orderCode1);
					String number2 = TableDishes.this.number.getText()
							.toString();
					if (!OtherUtil.isNullOrEmpty(number2)) {
						try {
							orderMember1.setNumber(Integer.parseInt(number2));
						} catch (NumberFormatException e) {
						}
					}
					orderMember1.setMid(customerInfo.getMid());
					orderMember1.setData3(customerInfo.getUserName());
					orderMember1.setPhone(customerInfo.getTel());
					orderMember1.setTimeMillis(timemillis);
					orderMember1.setData5(remark.getText().toString());
				}
				// The order, staff row, member row and desks are saved in one call, then upload is
				// triggered and OrderAddClient is opened with the code and desk ids before this
				// screen closes.
				LanHelper lanHelper = new LanHelper(context);
				lanHelper.saveOrder(orderingInfo, orderStaff,
						orderMember1, deskList);
				OtherUtil.sendToUp(context);
				Intent intent = new Intent(context, OrderAddClient.class);
				intent.putExtra("orderCode", orderCode1);
				intent.putExtra("deskIds", deskIds);
				startActivity(intent);
				finish();
			}
			break;
		case R.id.dialog_cancl:
			finish();
			break;
		// Looks up by the phone text with the true flag; a hit replaces customerInfo and the phone
		// text with the user name, while a miss only shows a toast and keeps the earlier choice.
		case R.id.td_serch:
			String p = phone.getText().toString();
			if (OtherUtil.isNullOrEmpty(p)) {
				LogAndToast.tt(context, "请输入电话号码或卡号");
			} else {
				tempInfo = dbHelper.getCustomerListByKey(p, true);
				if (tempInfo != null) {
					customerInfo = tempInfo;
					phone.setText(customerInfo.getUserName());
				} else {
					LogAndToast.tt(context, "未找到任何会员信息！");
				}

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads managerList each time it is asked, and a new adapter is made on each keystroke.
	 */
	private class StaffAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return managerList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			LayoutInflater inflater = LayoutInflater.from(TableDishes.this);
			ViewHolder vh = null;
			// A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (arg1 == null) {
				vh = new ViewHolder();
				arg1 = inflater.inflate(R.layout.td_staff_item, null);
				vh.staffNo = (TextView) arg1.findViewById(R.id.td_staff_no);
				vh.staffName = (TextView) arg1.findViewById(R.id.td_staff_name);
				arg1.setTag(vh);
			} else {
				vh = (ViewHolder) arg1.getTag();
			}
			vh.staffName.setText(managerList.get(arg0).getRealName());
			vh.staffNo.setText(managerList.get(arg0).getLoginName());
			return arg1;
		}

		private class ViewHolder {
			TextView staffName, staffNo;
		}

	}

	/**
	 * Reuses the staff row layout; the name slot shows the phone and the number slot shows the
	 * user name.
	 */
	private class MemberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return customerInfos.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			LayoutInflater inflater = LayoutInflater.from(context);
			ViewHolder vh = null;
			if (arg1 == null) {
				vh = new ViewHolder();
				arg1 = inflater.inflate(R.layout.td_staff_item, null);
				vh.staffNo = (TextView) arg1.findViewById(R.id.td_staff_no);
				vh.staffName = (TextView) arg1.findViewById(R.id.td_staff_name);
				arg1.setTag(vh);
			} else {
				vh = (ViewHolder) arg1.getTag();
			}
			// These two slots are filled the other way round from StaffAdapter.
			vh.staffName.setText(customerInfos.get(arg0).getTel());
			vh.staffNo.setText(customerInfos.get(arg0).getUserName());
			return arg1;
		}

		private class ViewHolder {
			TextView staffName, staffNo;
		}

	}
}
