/*
 * Settings page that turns button presses into data downloads through GetData and keeps a few
 * local values in MyShared. onCreateView sets the context, inflates the layout and builds MyShared
 * before initView, because initView reads saved values into the fields. One click listener serves
 * every button and radio button. Each press first shows a progress dialog and schedules its
 * dismissal eight seconds later, then acts on the view id. A key listener saves the daihao text
 * when Enter is pressed.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.http.GetData;

public class SetSystem extends Fragment {
	private View view;
	private Context context;
	private MyShared myShared;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		view = inflater.inflate(R.layout.set_fg_shop_info, container, false);
		myShared = new MyShared(context);
		initView();
		return view;
	}

	private RadioButton radioCustom, radioDefault;
	private EditText daihao, upTime, setIP;

	private void initView() {
		Button down = (Button) view.findViewById(R.id.set_down);
		down.setOnClickListener(click);

		Button update = (Button) view.findViewById(R.id.set_update);
		update.setOnClickListener(click);

		Button checkSelf = (Button) view.findViewById(R.id.check_self);
		checkSelf.setOnClickListener(click);
		// The check-self button is hidden only when AppContext.systemVersion is 2; any other value
		// shows it.
		if (AppContext.systemVersion == 2) {
			checkSelf.setVisibility(View.GONE);
		} else {
			checkSelf.setVisibility(View.VISIBLE);
		}

		Button dMenu = (Button) view.findViewById(R.id.dwon_menu);
		dMenu.setOnClickListener(click);

		Button dDesk = (Button) view.findViewById(R.id.down_desks);
		dDesk.setOnClickListener(click);

		Button dKit = (Button) view.findViewById(R.id.down_kit);
		dKit.setOnClickListener(click);

		Button dStaff = (Button) view.findViewById(R.id.down_staff);
		dStaff.setOnClickListener(click);

		daihao = (EditText) view.findViewById(R.id.daihao);
		upTime = (EditText) view.findViewById(R.id.set_up_time);
		daihao.setOnKeyListener(keyListener);
		daihao.setText(myShared.getDH());

		Button setTime = (Button) view.findViewById(R.id.set_up_btn);
		setTime.setOnClickListener(click);
		// The stored upload time is an int, so joining it with an empty string turns it into text;
		// a saved 30 shows as "30".
		upTime.setText(myShared.getUpTime() + "");

		radioCustom = (RadioButton) view.findViewById(R.id.set_rb_custom);
		radioDefault = (RadioButton) view.findViewById(R.id.set_rb_default);
		setIP = (EditText) view.findViewById(R.id.set_ip);

		radioCustom.setOnClickListener(click);
		radioDefault.setOnClickListener(click);
		// setIP shares the key listener, but only the daihao id has a case there, so key presses
		// on setIP fall to the default branch and do nothing.
		setIP.setOnKeyListener(keyListener);
	}

	View.OnKeyListener keyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			switch (v.getId()) {
			case R.id.daihao:
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// An empty field is not saved on Enter, so the stored value stays.
					if (!daihao.getText().toString().equals("")) {
						myShared.saveDH(daihao.getText().toString());
					}
				}
				break;

			default:
				break;
			}
			// Returning false leaves the key event unconsumed, so the EditText still handles Enter
			// and other keys itself.
			return false;
		}
	};
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The dialog is shown and its timed dismissal posted for every id, including the radio
			// buttons and check-self, which then close it straight away.
			OtherUtil.creatPD(context);
			handler.postDelayed(runnable, 8000);
			GetData getData = new GetData(context);
			switch (v.getId()) {
			case R.id.set_down:
				getData.getShopInfo();
				getData.getDesks();
				getData.getDishs();
				getData.getDisCount();
				getData.getDishType();
				getData.getManager();
				getData.getDeskType();
				// Unlike the Enter path, a full download saves the daihao text even when it is
				// empty.
				myShared.saveDH(daihao.getText().toString());
				break;
			case R.id.set_update:
				OtherUtil.sendToUp(context);
				break;
			case R.id.down_desks:
				getData.getDesks();
				break;
			case R.id.dwon_menu:
				getData.getDishType();
				getData.getDishs();
				break;
			case R.id.set_up_btn:
				// Text that is not a whole number throws NumberFormatException and is ignored, so
				// the stored upload time is unchanged.
				try {
					myShared.saveUpTime(Integer.parseInt(upTime.getText()
							.toString()));
				} catch (NumberFormatException e) {
				}
				break;
			case R.id.down_kit:
				getData.getKit();
				break;
			case R.id.down_staff:
				getData.getShopInfo();
				getData.getManager();
				getData.getMac();
				getData.getTakeoutMoney();
				getData.getTimeCanon();
				break;
			case R.id.check_self:
				OtherUtil.stopPD();
				break;
			case R.id.set_rb_default:
				OtherUtil.stopPD();
				setIP.setVisibility(View.GONE);
				break;
			case R.id.set_rb_custom:
				OtherUtil.stopPD();
				setIP.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}

		}
	};
	Handler handler = new Handler();
	/**
	 * Closes the progress dialog once the eight-second delay ends, whether or not the requests
	 * started by the click have finished.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			OtherUtil.stopPD();
		}
	};

}
