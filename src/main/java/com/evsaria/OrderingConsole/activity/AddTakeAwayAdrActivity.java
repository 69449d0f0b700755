/*
 * Edits or creates one takeaway contact (name, phone, sex, street address and a default flag) and
 * saves it to the server and then to the local database. onCreate fills the form from a passed
 * "takeAwayAdr" record, or starts a new one whose contact phone comes from "customerTel". The save
 * button runs checkInfo, which copies the form into the shared contactDetail and rejects empty
 * fields. If the record passes, saveTakeAwayAdrList sends it and, on success, stores it locally
 * and closes the screen.
 */
package com.evsaria.OrderingConsole.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.api.ApiParam;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.info.TakeAwayAddressInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加外卖地址
 * 
 */
@ContentView(R.layout.activity_add_take_away_adr)
public class AddTakeAwayAdrActivity extends BaseActivity {
	@ViewInject(R.id.tit_back)
	private Button backBtn;
	@ViewInject(R.id.taa_edt_name)
	private EditText edtName;
	@ViewInject(R.id.sex)
	private RadioGroup rGroup;
	@ViewInject(R.id.male)
	private RadioButton rbtnMan;
	@ViewInject(R.id.female)
	private RadioButton rbtnWoman;
	@ViewInject(R.id.taa_edt_tel)
	private EditText edtTel;
	@ViewInject(R.id.taa_edt_addressstreet)
	private EditText edtAddressStreet;
	@ViewInject(R.id.taa_img_isdefault)
	private ImageView taaIsDefault;
	@ViewInject(R.id.save_take_away_btn)
	private Button btnSave;

	/**
	 * The single record the form edits; onClick and checkInfo dereference it, so onCreate must set
	 * it before any click arrives.
	 */
	private TakeAwayAddressInfo contactDetail;
	private DBHelper dbHelper;
	private Context context;

	private int isDefault = 0; // 是否为默认
	private String customerTel = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		context = this;
		dbHelper = new DBHelper(this);

		// A non-null extra puts the screen in edit mode; otherwise a new record is created below.
		contactDetail = (TakeAwayAddressInfo) getIntent()
				.getSerializableExtra("takeAwayAdr");
		customerTel = getIntent().getStringExtra("customerTel");

		// 如果不为空，则是修改地址
		if (contactDetail != null) {
			edtName.setText(contactDetail.getName());
			edtTel.setText(contactDetail.getTel());
			edtAddressStreet.setText(contactDetail.getAddress());
			// Only sex 1 checks the male button; any other value checks female, matching
			// checkInfo, which writes 1 for male and 0 otherwise.
			if (contactDetail.getSex() == 1)
				rbtnMan.setChecked(true);
			else
				rbtnWoman.setChecked(true);
			// Only 0 shows the unchecked image; any other value shows the selected one.
			if (contactDetail.getIsChecked() == 0) {
				taaIsDefault.setImageResource(R.drawable.cb_no_sel);
			} else {
				taaIsDefault.setImageResource(R.drawable.cb_selected);
			}

		} else {
			contactDetail = new TakeAwayAddressInfo();
			// The new record's contact phone is later the first argument to operateTakeAwayAdr; in
			// edit mode it comes from the passed record instead.
			contactDetail.setContactTel(customerTel);
		}

	}

	@OnClick({ R.id.tit_back, R.id.save_take_away_btn, R.id.taa_img_isdefault })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.taa_img_isdefault:
			// Toggles between 1 and 0 on contactDetail itself, so the flag is carried into the
			// saved record; any value other than 1 becomes 1.
			if (contactDetail.getIsChecked() == 1) {
				contactDetail.setIsChecked(0);
				taaIsDefault.setImageResource(R.drawable.cb_no_sel);
			} else {
				contactDetail.setIsChecked(1);
				taaIsDefault.setImageResource(R.drawable.cb_selected);
			}
			break;
		case R.id.tit_back:
			this.finish();
			break;
		case R.id.save_take_away_btn:
			/**
			 * 验证信息
			 */
			TakeAwayAddressInfo takeAwayAdr = checkInfo(contactDetail);
			if (takeAwayAdr != null) {
				saveTakeAwayAdrList(takeAwayAdr);
			}
			break;
		}
	}

	/**
	 * 检查外卖地址信息
	 * 
	 * @param takeAwayDtl
	 * 
	 */
	private TakeAwayAddressInfo checkInfo(TakeAwayAddressInfo takeAwayDtl) {
		// Fields are written before validation, so a rejected save still leaves the typed values
		// in contactDetail.
		takeAwayDtl.setName(edtName.getText().toString());
		takeAwayDtl.setTel(edtTel.getText().toString());
		takeAwayDtl
				.setSex(rGroup.getCheckedRadioButtonId() == R.id.male ? 1 : 0);
		takeAwayDtl.setAddress(edtAddressStreet.getText().toString());

		// Checks run in order name, phone, address; only the first empty field is reported, and
		// null tells onClick not to save.
		if (StringUtils.isEmpty(takeAwayDtl.getName())) {
			Toast.makeText(context, "请填写姓名！", Toast.LENGTH_SHORT).show();
			takeAwayDtl = null;
		} else if (StringUtils.isEmpty(takeAwayDtl.getTel())) {
			Toast.makeText(context, "请填写手机号！", Toast.LENGTH_SHORT).show();
			takeAwayDtl = null;
		} else if (StringUtils.isEmpty(takeAwayDtl.getAddress())) {
			Toast.makeText(context, "请填写街道详细地址！", Toast.LENGTH_SHORT).show();
			takeAwayDtl = null;
		}
		return takeAwayDtl;
	}

	/**
	 * 保存外卖地址数据
	 * 
	 * 
	 * @param takeAwayAdrInfo
	 */
	public void saveTakeAwayAdrList(final TakeAwayAddressInfo takeAwayAdrInfo) {
		// The record is sent as a one-element JSON list.
		List<TakeAwayAddressInfo> takeAwayList = new ArrayList<TakeAwayAddressInfo>();
		takeAwayList.add(takeAwayAdrInfo);
		String result = JsonUtil.getJsonStringByList(takeAwayList);

		final int action = 1;

		TaskInfo taskinfo = ApiParam.operateTakeAwayAdr(
				takeAwayAdrInfo.getContactTel(), action, result);

		// onStart shows the progress dialog; Response and onClientError both dismiss it.
		Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {
			@Override
			public void Response(JSONObject jsonObject) {
				OtherUtil.stopPD();
				try {
					int code = jsonObject.getInt("code");
					// Only code 1 counts as success; the "result" list must hold at least one
					// entry because its first element supplies the contactId.
					if (code == 1) {
						List<TakeAwayAddressInfo> takeAwayAdrList = JsonUtil
								.getListByJsonString(jsonObject
										.getString("result"),
										TakeAwayAddressInfo.class);
						// The server-assigned contactId is copied in before the local save, so the
						// local row carries the server's id.
						takeAwayAdrInfo.setContactId(takeAwayAdrList.get(0)
								.getContactId());
						/**
						 * 保存外卖地址在本地
						 */
						dbHelper.localSaveTakeAwayAdr(takeAwayAdrInfo);

						// The screen closes only after a successful save; a failure code shows a
						// toast and leaves the form open for retry.
						finish();
					} else
						LogAndToast.tt(context, "操作失败，请重试");
				} catch (JSONException e) {
					// A malformed reply dismisses the progress dialog and keeps the screen open.
					OtherUtil.stopPD();
					e.printStackTrace();
				}
			}

			@Override
			public void onStart() {
				OtherUtil.creatPD(context);
			}

			@Override
			public void onClientError() {
				OtherUtil.stopPD();
			}

		});
	}
}
