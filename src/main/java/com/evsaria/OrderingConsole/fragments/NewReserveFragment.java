/*
 * Collects the details of a table reservation, creates a new order or updates an existing one, and
 * links each selected desk to it. The guest list of desks comes from DatabaseHelper.getOrderDesk
 * for the chosen time and is shared between this fragment and GridDeskAdapter, so a tap on a grid
 * item toggles the same object the adapter draws. When the fragment gets arguments it loads the
 * order named by "orderCode" and switches to edit mode, which sets AppContext.isFromPhone so the
 * phone watcher stops overwriting the name. Confirming runs checkInfo, writes the order and desk
 * links, clears isFromPhone and pops the back stack.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.ContactUtil;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.Utils.UIUtils;
import com.evsaria.OrderingConsole.adapter.GridDeskAdapter;
import com.evsaria.OrderingConsole.logic.BaseFragment;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerUI.MyActivity;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class NewReserveFragment extends BaseFragment {

	@ViewInject(id = R.id.fgnewreserve_grid_desk, itemClick = "onFItemClick")
	private GridView gridViewDesk;

	@ViewInject(id = R.id.fgnewreserve_edt_phone)
	private EditText edtPhone;

	@ViewInject(id = R.id.fgnewreserve_edt_name)
	private EditText edtName;

	@ViewInject(id = R.id.fgnewreserve_edt_remark)
	private EditText edtRemark;

	@ViewInject(id = R.id.fgnewreserve_txt_personcount)
	private TextView txtPersonCount;

	@ViewInject(id = R.id.fgnewreserve_edt_time, click = "onFClick")
	private Button edtTime;

	@ViewInject(id = R.id.fgnewreserve_btn_c_desk, click = "onFClick")
	private Button btnCDesks;

	@ViewInject(id = R.id.fgnewreserve_btn_reservelist, click = "onFClick")
	private Button btnNewOrder;

	@ViewInject(id = R.id.fgnewreserve_btn_confirm, click = "onFClick")
	private Button btnConfirm;

	@ViewInject(id = R.id.fgnewreserve_btn_personcount_add, click = "onFClick")
	private Button btnPersonCountAdd;

	@ViewInject(id = R.id.fgnewreserve_btn_personcount_reduce, click = "onFClick")
	private Button btnPersonCountReduce;

	private GridDeskAdapter deskAdapter;

	/**
	 * Built anew on every tap of the time button and set to null once a date is confirmed.
	 */
	private Dialog dialogTime;

	// number of guests
	private int count = 1;

	private List<DesksInfo> listDesk;

	// reservation time used to look up occupied desks
	private long timeMillis = 0;

	/**
	 * Used for desks, order numbers and saves; the separate helper below is used only to load the
	 * order being edited.
	 */
	private DatabaseHelper databaseHelper;

	private DatabaseHelper helper;

	/**
	 * Non-null only in edit mode, and that choice decides whether confirm updates this order or
	 * saves a new one.
	 */
	private OrderingInfo orderingInfo;

	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// setContentView is called before super.onCreateView, and the injected edtTime is touched
		// only after that call returns.
		setContentView(R.layout.fg_newreserve);
		context = getActivity();
		helper = new DatabaseHelper(context);
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Starts with the current time so the date dialog always has a "yyyy-MM-dd HH:mm" string
		// to parse.
		edtTime.setText(UIUtils.gettime(System.currentTimeMillis()));
		return v;

	}

	@Override
	protected void initData() {
		super.initData();
		databaseHelper = new DatabaseHelper(getActivity());
		listDesk = new ArrayList<>();
		// timeMillis is still 0 here, so the first desk list is queried for time 0 until a date is
		// picked.
		listDesk = databaseHelper.getOrderDesk(timeMillis, 0);
		deskAdapter = new GridDeskAdapter(getActivity(), listDesk);
	}

	@Override
	public void onPause() {
		super.onPause();
		LogAndToast.i("uploaddata");
		// Leaving the screen triggers an upload through OtherUtil.sendToUp.
		OtherUtil.sendToUp(context);
	}

	@Override
	protected void initView() {
		super.initView();
		// The watcher is attached before the phone is filled, so setting LAST_NUMBER can look up a
		// contact name; the following setText of LAST_NAME then replaces whatever name that lookup
		// put in.
		edtPhone.addTextChangedListener(watcher);
		gridViewDesk.setAdapter(deskAdapter);
		edtPhone.setText(AppContext.LAST_NUMBER);
		edtName.setText(AppContext.LAST_NAME);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// editing an existing reservation
			AppContext.isFromPhone = true;
			String orderCode = bundle.getString("orderCode");
			orderingInfo = helper.getOrderByCode(orderCode);
			edtTime.setText(orderingInfo.getClientTime());
			edtName.setText(orderingInfo.getClientName());
			edtPhone.setText(orderingInfo.getClientPhone());
			edtRemark.setText(orderingInfo.getRemark());
			count = orderingInfo.getPersonCount();
			txtPersonCount.setText(orderingInfo.getPersonCount() + "");
		}
	}

	// fills in the client name from the contacts when the phone number matches
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!AppContext.isFromPhone) {
				// An empty number is looked up as "0" instead of an empty string; a null result
				// leaves the name field unchanged.
				if (s.toString().equals("")) {
					s = "0";
				}
				String name = ContactUtil.getName(getActivity(), s + "");
				if (name != null) {
					edtName.setText(name);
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
	public void onFClick(View v) {
		super.onFClick(v);
		switch (v.getId()) {
			case R.id.fgnewreserve_edt_time:
				dialogTime = new Dialog(getActivity());
				dialogTime.setTitle("\u9009\u62e9\u9884\u8ba2\u65f6\u95f4");
				dialogTime.setContentView(R.layout.res_time);
				Button btn = (Button) dialogTime.findViewById(R.id.queding_time);

				final DatePicker datepicker = (DatePicker) dialogTime.findViewById(R.id.datepicker);
				datepicker.setMinDate(System.currentTimeMillis()-10000);
				// Splits the button text on the space, then on "-" and ":"; the date goes into the
				// picker, while hour and minute are kept as they are because the dialog edits only
				// the date.
				String timestr = edtTime.getText().toString();
				String[] alltimes = timestr.split(" ");
				String[] dates = alltimes[0].split("-");
				int year = Integer.parseInt(dates[0]);
				int month = Integer.parseInt(dates[1]) - 1;
				int day = Integer.parseInt(dates[2]);
				String[] times = alltimes[1].split(":");
				final int hour = Integer.parseInt(times[0]);
				final int mi = Integer.parseInt(times[1]);
				datepicker.init(year, month, day, null);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						dialogTime.cancel();
						// DatePicker months are zero-based, so index 2 becomes 3 and, with zero
						// padding, "03".
						int month = datepicker.getMonth() + 1;
						StringBuilder sb = new StringBuilder();
						sb.append(datepicker.getYear() + "-");
						if (month < 10) {
							sb.append("0");
						}
						sb.append(month).append("-");
						int pickedDay = datepicker.getDayOfMonth();
						if (pickedDay < 10) {
							sb.append("0");
						}
						sb.append(pickedDay).append(" ").append(String.format("%02d:%02d", hour, mi));
						edtTime.setText(sb.toString());
						dialogTime = null;
						// The new text is parsed back to milliseconds so the desk list can be
						// requeried for the chosen time.
						timeMillis = TimeUtil.getDateTimeToLong(sb.toString(), "yyyy-MM-dd HH:mm");
						listDesk = new ArrayList<>();
						listDesk = databaseHelper.getOrderDesk(timeMillis, 0);
						// The field is reassigned to the same list handed to the adapter, so item
						// clicks keep indexing the list on screen.
						deskAdapter.reDesks(listDesk);

					}
				});
				
				dialogTime.show();
				break;
			case R.id.fgnewreserve_btn_c_desk:
				gridViewDesk.setVisibility(View.VISIBLE);
				break;
			case R.id.fgnewreserve_btn_personcount_reduce:
				// The guest count never drops below 1.
				if (count > 1) {
					count--;
					txtPersonCount.setText(String.valueOf(count));
				}
				break;
			case R.id.fgnewreserve_btn_personcount_add:

				count++;
				txtPersonCount.setText(String.valueOf(count));
				break;
			case R.id.fgnewreserve_btn_reservelist:
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction
						.replace(R.id.body, new Reserve(), "Reserve");
				fragmentTransaction.commit();
				// Leaving for the reservation list ends edit mode so the next new reservation gets
				// contact lookups again.
				AppContext.isFromPhone = false;
				break;
			case R.id.fgnewreserve_btn_confirm:
				OrderingInfo order = checkInfo();
				if (order != null) {
					if (orderingInfo == null) {
						databaseHelper.saveOrders(order);
					} else {
						// In edit mode the form values are copied onto the loaded order instead of
						// saving the new one, so it keeps its order code.
						orderingInfo.setDeskId(-111);
						orderingInfo.setClientTime(order.getClientTime());
						orderingInfo.setDeskIds(order.getDeskIds());
						orderingInfo.setClientPhone(order.getClientPhone());
						orderingInfo.setClientName(order.getClientName());
						orderingInfo.setPersonCount(order.getPersonCount());
						orderingInfo.setRemark(order.getRemark());
						orderingInfo.setManagerId(AppContext.MANAGER_ID);
						// A previous state of 4 is carried into data8 before the state is reset to
						// 0.
						if (orderingInfo.getState() == 4) {
							orderingInfo.setData8(4);
						}
						orderingInfo.setState(0);
						// Marks the edited order as not yet uploaded.
						orderingInfo.setUploadState(0);
						databaseHelper.updataOrder(orderingInfo);
					}
					for (int i = 0; i < listDesk.size(); i++) {
						DesksInfo desk = listDesk.get(i);
						if (desk.isSelected()) {
							String code;
							String timeMillis;
							// Desk links use the edited order's code when there is one, otherwise
							// the freshly generated code; the time string is converted to
							// milliseconds and stored as text.
							if(orderingInfo!=null){
								code = orderingInfo.getOrderCode();
								timeMillis = orderingInfo.getClientTime();
							}else{
								code = order.getOrderCode();
								timeMillis = order.getClientTime();
							}
							
							timeMillis = TimeUtil.getDateTimeToLong(timeMillis,
									"yyyy-MM-dd HH:mm") + "";
							databaseHelper.saveOrderDesk(desk.getDeskId(),
									code, timeMillis);
						}
					}
					AppContext.isFromPhone = false;
					// Uses the activity's static fragment manager, not getFragmentManager, to go
					// back.
					MyActivity.fragmentManager.popBackStack();
				}
				break;
		}

	}

	@Override
	public void onFItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onFItemClick(parent, view, position, id);
		int parentId = parent.getId();
		if (parentId == R.id.fgnewreserve_grid_desk) {
			DesksInfo desk = listDesk.get(position);
			// Toggles the desk's selection flag in place; checkInfo and the confirm loop read this
			// flag later.
			listDesk.get(position).setSelected(!desk.isSelected());
			deskAdapter.notifyDataSetChanged();
		}
	}

	/**
	   * Validates the form and builds a new order from it.
	   * 
	   * @return the order, or null after showing a toast when input is missing
	   */
	  private OrderingInfo checkInfo() {
	    // Checks run in this order (time, desks, name, phone), and the first failure shows a toast
	    // and returns null before anything else is checked.
	    OrderingInfo order;
	    String time = edtTime.getText().toString();
	    if (TextUtils.isEmpty(time)) {
	      Toast.makeText(getActivity(), "\u8bf7\u9009\u62e9\u65f6\u95f4\uff01", Toast.LENGTH_SHORT).show();
	      return null;
	    }
	    // getLastNum returns "-1" or "null" when there is no previous number, and both cases start
	    // the sequence at "001".
	    String orderCodeOld = databaseHelper.getLastNum();
	    if (orderCodeOld.equals("-1") || orderCodeOld.equals("null")) {
	      orderCodeOld = "001";
	    } else {
	      int x = Integer.parseInt(orderCodeOld);
	      x++;
	      // Pads to at least three digits: "041" becomes 42 and then "042", while 999 becomes
	      // "1000".
	      orderCodeOld = String.format("%1$03d", x);
	    }
	    // The code is getDH(), then shopId and the current time in base 36; the sequence is the num.
	    String orderCode = new MyShared(getActivity()).getDH()
	        + StringUtils.tentoThirtysix(AppContext.shopId + System.currentTimeMillis());
	    String deskIds = "";
	    for (int i = 0; i < listDesk.size(); i++) {
	      DesksInfo desk = listDesk.get(i);
	      if (desk.isSelected()) {
	        LogAndToast.i("desk" + desk.getDeskId());
	        // Selected desk ids are joined with a trailing comma, for example ids 3 and 7 give
	        // "3,7,", and the last comma is removed below to give "3,7".
	        deskIds += desk.getDeskId() + ",";
	      }
	    }
	    if (TextUtils.isEmpty(deskIds)) {
	      Toast.makeText(getActivity(), "\u8bf7\u9009\u62e9\u684c\u4f4d\uff01", Toast.LENGTH_SHORT).show();
	      return null;
	    }
	    deskIds = deskIds.substring(0, deskIds.length() - 1);

	    String name = edtName.getText().toString();
	    if (TextUtils.isEmpty(name)) {
	      Toast.makeText(getActivity(), "\u5ba2\u6237\u59d3\u540d\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
	      return null;
	    }

	    String phone = edtPhone.getText().toString();
	    if (TextUtils.isEmpty(phone)) {
	      Toast.makeText(getActivity(), "\u5ba2\u6237\u7535\u8bdd\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
	      return null;
	    }
	    // store unknown phone numbers as a new contact
	    if (!ContactUtil.isContainPhone(getActivity(), phone)) {
	      ContactUtil.saveContact(getActivity(), name, phone, "");
	    }
	    String remark = edtRemark.getText().toString();
	    // Reads the guest count back from the label, which every change to count updates.
	    int personCount = Integer.parseInt(txtPersonCount.getText().toString());
	    // The order is built from this local time string, while the order date and time values
	    // come from OtherUtil.getYMD and getYMDHM.
	    order = new OrderingInfo(deskIds,
	        AppContext.MANAGER_ID, remark, orderCode, 1,
	        OtherUtil.getYMD(), OtherUtil.getYMDHM(), orderCodeOld, 0, phone,
	        name, time, personCount, System.currentTimeMillis());
	    return order;
	  }

}
