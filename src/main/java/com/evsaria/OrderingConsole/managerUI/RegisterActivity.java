/*
 * Registration form: name and password fields, a role radio group that sets mPart from string
 * resources, and a state checkbox that sets isActive. The register button reads both fields and
 * shows a toast when the name, the password or the role is empty.
 */
package com.evsaria.OrderingConsole.managerUI;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;

public class RegisterActivity extends Activity {
	/**
	 * mPart stays null until a role is chosen, so register rejects the form before that.
	 */
	private String userName, userPsd, mPart;
	private EditText editName, editPsd;
	private DatabaseHelper helper;
	/**
	 * Starts true and then follows the checkbox state.
	 */
	private boolean isActive = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		initView();
		helper = new DatabaseHelper(this);
	}

	private void initView() {
		editName = (EditText) findViewById(R.id.re_name);
		editPsd = (EditText) findViewById(R.id.re_psd);
		RadioGroup radiogroup = (RadioGroup) findViewById(R.id.radiogroup);
		CheckBox checkBox = (CheckBox) findViewById(R.id.ck_state);
		Button button = (Button) findViewById(R.id.register_btn);
		button.setOnClickListener(click);
		checkBox.setOnCheckedChangeListener(checked);
		radiogroup.setOnCheckedChangeListener(changeListener);
	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			register();
		}
	};
	CompoundButton.OnCheckedChangeListener checked = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			isActive = isChecked;
		}
	};
	RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any other id leaves mPart at its previous value.
			switch (checkedId) {
			case R.id.rb_dz:
				mPart = getResources().getString(R.string.store_manager);
				break;
			case R.id.rb_lb:
				mPart = getResources().getString(R.string.foreman);
				break;
			case R.id.rb_fwy:
				mPart = getResources().getString(R.string.waiter);
				break;
			}

		}

	};

	private void register() {
		userName = editName.getText().toString();
		userPsd = editPsd.getText().toString();
		// Name and password are read fresh on each press; the role comes from the last radio
		// selection.
		if (OtherUtil.isNullOrEmpty(userName) || OtherUtil.isNullOrEmpty(userPsd)
				|| OtherUtil.isNullOrEmpty(mPart)) {
			LogAndToast.tt(this, "请输入完整信息！");
			return;
		}
	}

}
