/*
 * Gates a member operation behind a verification step. The calling screen passes a one-element
 * customer list and a confirmationCode, and onCreate reads the first customer and sets the title
 * from that code. The user either requests an SMS code through sendMsg, whose reply stores
 * mverifyrecorId, or types a password; confirming then calls confirmationMsg with the typed code
 * or the MD5 of the password. On a success reply the activity finishes and, depending on
 * confirmationCode, opens an edit, points-exchange, delivery-address or card screen, or runs
 * customerLogOut, which deletes the local customer, queues a printed slip and shows the refund
 * amount. SMS verification needs a successful send first, since confirming while mverifyrecorId is
 * -1 is refused locally.
 */
package com.evsaria.OrderingConsole.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.api.ApiParam;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.MD5;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员短信消息验证界面
 *
 */
@ContentView(R.layout.confirmation_dialog_activity)
public class ConfirmationDialogActivity extends BaseActivity {
	@ViewInject(R.id.confirmation_msg_tv)
	private TextView confirmationMsg;// 抬头消息
	@ViewInject(R.id.confirmation_title)
	private TextView confirmationTitle;// 标题
	@ViewInject(R.id.confirm_btn)
	private Button confirmBtn;// 确定
	@ViewInject(R.id.cancel_btn)
	private Button cancelBtn;// 取消
	@ViewInject(R.id.confirmation_by_code)
	private EditText confirmationByCode;// 验证码输入框
	@ViewInject(R.id.confirmation_by_pwd)
	private EditText confirmationByPwd;// 密码输入框
	@ViewInject(R.id.confirmation_by_card)
	private EditText confirmationByCard;// 刷卡输入框
	@ViewInject(R.id.radioButton_pwd)
	private Button radioButtonPwd;
	@ViewInject(R.id.radioButton_code)
	private Button radioButtonCode;

	@ViewInject(R.id.send_tel)
	private TextView sendTel;
	@ViewInject(R.id.send_msg_btn)
	private Button sendMsgBtn;

	private Context context;
	/**
	 * Stays -1 until a send reply with code 1 supplies the id; the SMS branch of confirm refuses
	 * to call the server while it is -1, and confirmationMsg sends it whatever the verification
	 * type.
	 */
	private int mverifyrecorId = -1;// 短信消息验证ID
	private CustomerInfo customerInfo = null;
	private String customerTel;
	/**
	 * Read from the intent with default 0; it picks the title in onCreate and the follow-up screen
	 * after success, so a value outside 1 to 5 leaves the title unchanged and opens nothing after
	 * success.
	 */
	private int confirmationCode = 0;
	/**
	 * Changed only by the two radio buttons, so it starts as SMS, and the tail of onClick uses it
	 * to decide which input box is editable.
	 */
	private int confirmationType = 1;//验证类型 1为短信验证码 2为密码验证 3为刷卡验证
	/**
	 * Set on every send reply and cleared again only when the reply's code is not 1; a request
	 * ending in onClientError leaves it as it was.
	 */
	private boolean repeatSend;//验证码是否已发送
	private MyShared myShared;

	/**
	 * dbHelper is used to delete the customer after logout, while helper stores the print job for
	 * the logout slip.
	 */
	public DBHelper dbHelper;
	private DatabaseHelper helper;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		context = this;
		dbHelper = new DBHelper(this);
		myShared = new MyShared(this);
		helper = new DatabaseHelper(this);
		@SuppressWarnings("unchecked")
		ArrayList<CustomerInfo> customerInfos = (ArrayList<CustomerInfo>) getIntent()
				.getSerializableExtra("customerInfos");
		// Expects the extra to be present and non-empty; a missing or empty list throws here, so
		// the screen cannot open.
		customerInfo = customerInfos.get(0);
		confirmationCode = getIntent().getIntExtra("confirmationCode", 0);
		customerTel = customerInfo.getTel();

		// 提示消息只拼接，不显示
		if (confirmationCode == 1) {
			confirmationTitle.setText("会员修改验证");
			String msg = "对 " + customerInfo.getUserName() + " "
					+ customerInfo.getTel() + " 进行修改,请进行验证";
		}
		if (confirmationCode == 2) {
			confirmationTitle.setText("会员积分兑换验证");
			String msg = customerInfo.getUserName() + " "
					+ customerInfo.getTel() + " 积分兑换,请进行验证";
		}
		if (confirmationCode == 3) {
			confirmationTitle.setText("会员外送地址管理验证");
			String msg = "对 " + customerInfo.getUserName() + " "
					+ customerInfo.getTel() + " 外送地址进行修改,请进行验证";
		}
		if (confirmationCode == 4) {
			confirmationTitle.setText("实体卡管理验证");
			String msg = "对 " + customerInfo.getUserName() + " "
					+ customerInfo.getTel() + " 实体卡管理,请进行验证";
		}
		if (confirmationCode == 5) {//注销
			confirmationTitle.setText("会员注销验证");
			String msg = customerInfo.getUserName() + " "
					+ customerInfo.getTel() + "," + "余额 "
					+ customerInfo.getCustomerBalance() + "确定注销？";
		}
		sendTel.setText(customerInfo.getTel());

		// Both inputs share onkey, so pressing the confirm keys in either box triggers the confirm
		// button.
		confirmationByPwd.setOnKeyListener(onkey);
		confirmationByCode.setOnKeyListener(onkey);
		// The password box starts disabled to match the initial SMS type; the tail of onClick
		// keeps both boxes in sync after later clicks.
		confirmationByPwd.setEnabled(false);
	}

	@OnClick({ 2131493209, 2131493210, 2131493201, 2131493199, 2131493205, 2131493207 })
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.radioButton_code:
			radioButtonPwd.setBackgroundResource(R.drawable.cb_no_sel);
			radioButtonCode.setBackgroundResource(R.drawable.cb_selected);
			confirmationType = 1;
			break;
		case R.id.send_msg_btn:
			// repeatSend stays true after any server reply except a failed send, so later taps
			// on the send button return here and change nothing.
			if (!repeatSend) {
				sendMsg(customerInfo.getTel(), 2);
			}else{
				return;
			}
			break;
		case R.id.radioButton_pwd:
			radioButtonPwd.setBackgroundResource(R.drawable.cb_selected);
			radioButtonCode.setBackgroundResource(R.drawable.cb_no_sel);
			confirmationType = 2;
			break;
		case R.id.cancel_btn:
			finish();
			break;
		// 确定
		case R.id.confirm_btn:
			// Only the password is trimmed; the code and card strings are sent exactly as typed,
			// so surrounding spaces count.
			String codeStr = confirmationByCode.getText().toString();
			String pwdStr = confirmationByPwd.getText().toString().trim();
			String cardStr = confirmationByCard.getText().toString();
			switch (confirmationType) {
			case 1:// 短信验证码
				if (codeStr.equals("")) {
					LogAndToast.tt(context, "请输入验证码");
					return;
				}
				// Blocks confirming before a successful send: typing a code without ever tapping
				// send leaves the id at -1 and shows the failure toast instead of calling the
				// server.
				if (mverifyrecorId == -1) {
					LogAndToast.tt(context, "验证失败,请重试。");
					return;
				}
				confirmationMsg(codeStr, 1);
				break;
			case 2:// 密码验证
				if (pwdStr.equals("")) {
					LogAndToast.tt(context, "请输入密码");
					return;
				}
				// The server receives the MD5 of the trimmed password, not the typed text.
				pwdStr = MD5.getMD5(pwdStr);
				confirmationMsg(pwdStr, 2);
				break;
			case 3:// 刷卡验证
				if (cardStr.equals("")) {
					LogAndToast.tt(context, "请读卡");
					return;
				}
				confirmationMsg(cardStr, 3);
				break;
			}
			
			
			break;
		}
		
		// Runs after every click that does not return early, including cancel and confirm, so
		// choosing password clears the code box and choosing SMS clears the password box; a
		// confirm that stops on an empty field skips this.
		if(confirmationType == 1){
			confirmationByCode.setEnabled(true);
			confirmationByPwd.setEnabled(false);
			confirmationByPwd.setText("");
		}else if(confirmationType == 2){
			confirmationByCode.setEnabled(false);
			confirmationByPwd.setEnabled(true);
			confirmationByCode.setText("");
		}

	}

	// 发送短信
	public void sendMsg(String tel, int type) {
		// The progress dialog opened in onStart is closed in both Response and onClientError.
		TaskInfo taskinfo = ApiParam.SendMessage(tel, type);
		Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {
			@Override
			public void onStart() {
				OtherUtil.creatPD(context, "正在发送，请等待");
			}

			@Override
			public void Response(JSONObject jsonobj) {
				OtherUtil.stopPD();
				// Set before the reply is parsed, so a reply lacking "code" still blocks further
				// sends; only an explicit code other than 1 re-enables sending.
				repeatSend = true;
				sendMsgBtn.setTextColor(getResources().getColor(R.color.white));
				try {
					int state = jsonobj.getInt("code");
					if (state == 1) {
						// If code is 1 but this key is missing, the JSONException skips the
						// success toast and the id keeps its previous value.
						mverifyrecorId = jsonobj.getInt("mverifyrecorId");
						LogAndToast.tt(context, "短信发送成功...");
					} else {
						repeatSend = false;
						LogAndToast.tt(context, "短信发送失败，请重试...");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onClientError() {
				OtherUtil.stopPD();
			}
		});
	}

	/**
	 * 确认消息
	 * 
	 * @param code
	 * @param confirmationType
	 *            1为短信验证码 2为密码验证 3为刷卡验证
	 */
	public void confirmationMsg(String code, int confirmationType) {
		// Uses customerTel captured in onCreate and the current mverifyrecorId, which is still -1
		// for password verification unless an SMS was sent earlier.
		TaskInfo taskinfo = ApiParam.confirmationMsg(customerTel,
				confirmationType, mverifyrecorId, code);
		Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {
			@Override
			public void onStart() {
				OtherUtil.creatPD(context, "正在验证");
			}

			@Override
			public void Response(JSONObject jsonobj) {
				OtherUtil.stopPD();
				try {
					int state = jsonobj.getInt("code");
					if (state == 1) {
						LogAndToast.tt(context, "验证成功");
						// Records the verified phone in MyShared before the activity closes.
						myShared.saveConfirmationTel(customerInfo.getTel());
						// finish only schedules closing, so the switch below still runs and starts
						// the next screen from this activity's context.
						finish();

						switch (confirmationCode) {
						case 1://修改
							Intent intent1 = new Intent(context,CustomerModifyActivity.class);
							ArrayList<CustomerInfo> listInfo1 = new ArrayList<CustomerInfo>();
							listInfo1.add(customerInfo);
							intent1.putExtra("customerInfos", listInfo1);
							startActivity(intent1);
							break;
						case 2://积分兑换
							Intent intent2 = new Intent(context,CustomerIntegralExchangeActivity.class);
							ArrayList<CustomerInfo> listInfo2 = new ArrayList<CustomerInfo>();
							listInfo2.add(customerInfo);
							intent2.putExtra("customerInfos", listInfo2);
							startActivity(intent2);
							break;
						case 3://外送地址管理
							// The address screen gets only the phone number, unlike the other
							// cases, which pass a one-element customer list under the key onCreate
							// reads.
							Intent intent3 = new Intent(context,CustomerTakeAwayAdrActivity.class);
							intent3.putExtra("customerTel", customerInfo.getTel());
							startActivity(intent3);
							break;
						case 4://实体卡管理
							Intent intent4 = new Intent(context,CustomerCardManageActivity.class);
							ArrayList<CustomerInfo> listInfo4 = new ArrayList<CustomerInfo>();
							listInfo4.add(customerInfo);
							intent4.putExtra("customerInfos", listInfo4);
							startActivity(intent4);
							break;
						case 5://注销会员，退去现金
							// Logout sends another request from the finishing activity; its reply
							// handles deletion, printing and the refund message.
							customerLogOut();
							break;

						}
						
						
					} else {
						LogAndToast.tt(context, "验证失败,请重试。");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onClientError() {
			}
		});
	}

	// 注销会员
    public void customerLogOut(){
        TaskInfo taskInfo = ApiParam.customerLogout(customerInfo);
        Request(taskInfo, new RequestAction.IJSONtoObjectUtil() {
            // No progress dialog is opened for logout, though stopPD is still called on client
            // errors and parse failures.
            @Override
            public void onStart() {
            }
            @Override
            public void onClientError() {
              OtherUtil.stopPD();
            }

            @Override
            public void Response(JSONObject jsonobj) {
                try {
                    int code = jsonobj.getInt("code");
                    if(code == 1){
                        // The local record is removed only when the server reports code 1; the
                        // server's msg is shown in both branches.
                        dbHelper.deleteCustomer(customerInfo);
                        LogAndToast.tt(context, jsonobj.getString("msg"));
                        printMemberLogoutBill();//注销打印小票
                        // The refund shown is the balance the customer carried into this screen,
                        // not a value from the logout reply.
                        showConfirmDialog(customerInfo.getCustomerBalance());
                    }else {
                        LogAndToast.tt(context,jsonobj.getString("msg"));
                    }
                } catch (JSONException e) {
                    OtherUtil.stopPD();
                    e.printStackTrace();
                }
            }
        });
    }

    private void showConfirmDialog(double money) {
        // For a balance of 25.5 this gives "需要退去现金 25.5元", using the double's default string form.
        String msg = "需要退去现金 " + money + "元";
        LogAndToast.ttt(context, msg);
    }



	View.OnKeyListener onkey = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
			boolean result = false;
			// Both key codes are consumed on down and up so they never reach the text box, but
			// only the down action clicks confirm, firing it once per press.
			if (keyCode == 66 || keyCode == 160) {
				if (keyevent.getAction() == KeyEvent.ACTION_DOWN) {
					confirmBtn.callOnClick();
				}
				result = true;
			}
			return result;
		}
	};
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogAndToast.i("  requestCode  " + requestCode+resultCode);
        // A child returning result code 1314 closes this screen too and hands 1344 to its caller;
        // any other result is only logged.
        if(resultCode == 1314){
        	setResult(1344);
    		finish();
        }
    }

    /**注销会员打印小票**/
    private void printMemberLogoutBill() {
        StringBuffer sb = new StringBuffer();
        sb.append("会员姓名："+customerInfo.getUserName());
        sb.append("\n会员电话："+customerInfo.getTel());
        String cardNo = customerInfo.getMemberCardId();
        // The card line is left out when the card id is null, empty or "0".
        if(!OtherUtil.isNullOrEmpty(cardNo)&&!cardNo.equals("0")){
            sb.append("\n会员卡号："+cardNo);
        }
        sb.append("\n\n退去金额："+customerInfo.getCustomerBalance());
        PrintInfo printInfo = new PrintInfo();
        printInfo.setTitle("会员注销");
        printInfo.setPrintIp("-101");
        printInfo.setTime(OtherUtil.getYMDHM(System.currentTimeMillis()));
        printInfo.setOper(AppContext.REAL_NAME);
        printInfo.setType(7);
        printInfo.setBody(sb.toString());
        // The slip is stored through DatabaseHelper first, then an intent carrying type 1 is
        // handed to OtherUtil.sendToPrint.
        helper.savePrint(printInfo);
        Intent intent = new Intent();
        intent.putExtra("type",1);
        OtherUtil.sendToPrint(context,intent);
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any progress dialog still showing so it does not outlive the activity.
		OtherUtil.stopPD();
	}

}
