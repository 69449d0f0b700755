/*
 * Shows a customer's profile for an incoming call or a chosen client, lets staff edit the
 * customer's remark and save the caller as a phone contact. getVipData picks a lookup by client id
 * or by the last incoming number, and parseJson turns the reply into a Bundle. It posts that
 * Bundle to the handler, which fills the text views and closes the progress dialog. parseJson also
 * writes the caller's name, number and address into AppContext statics for other screens, and
 * keeps clientId for later remark updates. The root view consumes every touch so that taps do not
 * reach views underneath it.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.ContactUtil;
import com.evsaria.OrderingConsole.Utils.UIUtils;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerUI.MyActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 来电信息界面
 */
public class CallInfoFragment extends Fragment implements View.OnTouchListener {

    private EditText remake;
    private TextView callPhone, callName, callAdd, callLev, callYue,
            callZe, callJf, callYycs, callWmcs, callDccs, callPdcs,
            callZjType, callZjJe, callZjTime;
    private Button saveBtn;
    private HashMap<String, Integer> loaderMap = new HashMap<String, Integer>();
    private JSONObject jsonObject;
    /**
     * Id of the customer from the last lookup. It stays 0 until a lookup returns a non-zero
     * clientId, and postRemake sends it as the member id.
     */
    private int clientId;

    public CallInfoFragment() {
    }

    /**
     * Message 0 fills the profile fields and message 1 shows the remark-saved toast. Every
     * message, including the unhandled 2, ends by closing the progress dialog.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    callName.setText(msg.getData().getString("name"));
                    callPhone.setText(msg.getData().getString("phone"));
                    callAdd.setText(msg.getData().getString("address"));
                    callYycs.setText(msg.getData().getString("bookTimes"));
                    callWmcs.setText(msg.getData().getString("outsaleTimes"));
                    callDccs.setText(msg.getData().getString("dinnerTimes"));
                    callZe.setText(msg.getData().getString("totalMoney"));
                    callZjJe.setText(msg.getData().getString("latestMoney"));
                    callZjTime.setText(msg.getData().getString("latestTime"));
                    // The type must parse as an integer. The default "0" sent for an unknown
                    // caller matches no case, so the label stays empty; only 1, 2 and 3 get a
                    // label.
                    int type = Integer.parseInt(msg.getData().getString("latestType"));
                    String typename = "";
                    switch (type) {
                        case 1:
                            typename = "预定";
                            break;
                        case 2:
                            typename = "点菜";
                            break;
                        case 3:
                            typename = "外卖";
                            break;
                    }
                    callZjType.setText(typename);
                    callYue.setText(msg.getData().getString("yue"));
                    callJf.setText(msg.getData().getString("jifen"));
                    callLev.setText(msg.getData().getString("lev"));
                    callPdcs.setText(msg.getData().getString("paidui"));
                    remake.setText(msg.getData().getString("remark"));
                    break;
                case 1:
                    UIUtils.Toast_str(getActivity(), "备注修改成功！");
                    break;
            }
            UIUtils.stopPD();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_info_fragment, container,
                false);
        initView(view);
        getVipData();
        // Because onTouch returns true, touches on blank parts of this fragment stop here.
        view.setOnTouchListener(this);
        return view;
    }

    /**
     * 初始化View控件
     *
     * @param view View
     */
    private void initView(View view) {
        callName = (TextView) view.findViewById(R.id.call_name);
        callPhone = (TextView) view.findViewById(R.id.call_phone);
        callAdd = (TextView) view.findViewById(R.id.call_address);
        callLev = (TextView) view.findViewById(R.id.call_lev);
        callYue = (TextView) view.findViewById(R.id.call_yue);
        callZe = (TextView) view.findViewById(R.id.call_ze);
        callJf = (TextView) view.findViewById(R.id.call_jf);
        callYycs = (TextView) view.findViewById(R.id.call_yycs);
        callWmcs = (TextView) view.findViewById(R.id.call_wmcs);
        callDccs = (TextView) view.findViewById(R.id.call_dccs);
        callPdcs = (TextView) view.findViewById(R.id.call_pdcs);
        callZjType = (TextView) view.findViewById(R.id.call_zj_type);
        callZjJe = (TextView) view.findViewById(R.id.call_zj_je);
        callZjTime = (TextView) view.findViewById(R.id.call_zj_time);

        remake = (EditText) view.findViewById(R.id.call_edit_remake);

        Button back = (Button) view.findViewById(R.id.back);
        Button btnRemake = (Button) view.findViewById(R.id.call_btn_remake);
        saveBtn = (Button) view.findViewById(R.id.call_btn_save);

        saveBtn.setOnClickListener(click);
        btnRemake.setOnClickListener(click);
        back.setOnClickListener(click);
    }

    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    // Uses the activity's shared static fragment manager, so this pops whatever
                    // transaction is on top of that back stack.
                    MyActivity.fragmentManager.popBackStack();
                    break;
                case R.id.call_btn_remake:
                    final EditText remarkEt = new EditText(getActivity());
                    remarkEt.setText("");
                    new AlertDialog.Builder(getActivity())
                            .setTitle("请输入备注信息")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setView(remarkEt)
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0,
                                                            int arg1) {
                                            // The field is updated locally before the server
                                            // answers, so it shows the new text even if the update
                                            // fails.
                                            remake.setText(remarkEt.getText()
                                                    .toString());
                                            postRemake(remarkEt.getText().toString());
                                        }
                                    }).setNegativeButton("取消", null)
                            .show();
                    break;
                case R.id.call_btn_save:
                    final EditText et = new EditText(getActivity());
                    et.setText("");
                    new AlertDialog.Builder(getActivity())
                            .setTitle("请输入联系人姓名")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setView(et)
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0,
                                                            int arg1) {

                                            String name = et.getText().toString();
                                            String tel = callPhone.getText().toString();
                                            // Both a name and the displayed number are needed; if
                                            // either is empty the dialog closes without saving.
                                            if (name.equals("") || tel.equals(""))
                                                return;
                                            // Hidden before saving so the same number cannot be
                                            // saved twice from this screen.
                                            saveBtn.setVisibility(View.GONE);
                                            ContactUtil.saveContact(getActivity(), name, tel, "");
                                        }
                                    }).setNegativeButton("取消", null).show();
                    break;
            }
        }
    };

    /**
     * Opens a progress dialog that the handler closes once the reply is handled. Arguments take
     * priority: with arguments, the clientId is sent to the detail endpoint. Without them, a
     * non-empty AppContext.LAST_NUMBER is sent as tel to the info endpoint. Both parts are always
     * posted and one of them is empty. For example, clientId 42 gives "42" and tel "". If there
     * are no arguments and no last number, both parts are empty and the detail endpoint is used.
     */
    public void getVipData() {
        UIUtils.creatPD(getActivity());
        String id = "";
        String tel = "";
        String url = Constants.getclientdetail;
        if (getArguments() != null) {
            id = getArguments().getInt("clientId") + "";
        } else if (!AppContext.LAST_NUMBER.equals("")) {
            tel = AppContext.LAST_NUMBER;
            url = Constants.getclientinfo;
        }
        MultipartFormDataBody body = new MultipartFormDataBody();
        body.addStringPart("merId", Constants.merid);
        body.addStringPart("clientId", id);
        body.addStringPart("tel", tel);
        // The reply arrives as the "json" string in the message data of this handleMessage
        // override and goes to parseJson.
        AsyncHttp asyncHttp = new AsyncHttp(url, body) {
            @Override
            public boolean handleMessage(Message msg) {
                parseJson(msg.getData().getString("json"));
                return super.handleMessage(msg);
            }
        };
    }

    /**
     * Locals start as empty or null so that a partial or failed parse still sends a complete
     * Bundle; latestType defaults to "0" for the handler's integer parse.
     */
    private void parseJson(String json) {
        String cName = "";
        String cPhone = "";
        String cAdd = "";
        String cLev = null, cYue = null, cZe = null, cJf = null;
        String cYycs = null, cWmcs = null, cDccs = null, cPdcs = null;
        String cZjType = "0", cZjJe = null, cZjTime = null;
        String cRemark = null;
        try {
            jsonObject = new JSONObject(json);
            // A code of 0 only closes the progress dialog and returns, so the fields keep their
            // previous text.
            if (jsonObject.getInt("code") == 0) {
                handler.sendEmptyMessage(2);
                return;
            }
            JSONObject obj = jsonObject.getJSONObject("result");
            // A clientId of 0 means the number is not a known customer. The screen then shows the
            // last incoming number, and the stored name is cleared so other screens do not show a
            // previous caller's name.
            if (obj.getInt("clientId") == 0) {
                cPhone = AppContext.LAST_NUMBER;
                AppContext.LAST_NAME = "";
            } else {
                clientId = obj.getInt("clientId");
                cName = obj.getString("clientName");
                cPhone = obj.getString("phone");
                cAdd = obj.getString("addr");
                cYycs = obj.getString("bookTimes");
                cWmcs = obj.getString("outsaleTimes");
                cDccs = obj.getString("dinnerTimes");
                cZe = obj.getString("totalMoney");
                cZjType = obj.getString("lastConsumeType");
                cZjJe = obj.getString("lastConsumeMoney");
                cZjTime = obj.getString("lastConsumeTime");
                cYue = obj.getString("remainingSum");
                cJf = obj.getString("integral");
                cLev = obj.getString("grade");
                cPdcs = obj.getString("lineTimes");
                cRemark = obj.getString("remark");

                // These statics let other screens reuse the identified caller, and isFromPhone
                // marks that the data came from a call lookup.
                AppContext.LAST_NAME = cName;
                AppContext.LAST_NUMBER = cPhone;
                AppContext.LAST_ADD = cAdd;
                AppContext.isFromPhone = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // obtainMessage() leaves what at 0, which the handler treats as profile data.
        Message message = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("name", cName);
        bundle.putString("phone", cPhone);
        bundle.putString("address", cAdd);
        bundle.putString("dinnerTimes", cDccs);
        bundle.putString("bookTimes", cYycs);
        bundle.putString("outsaleTimes", cWmcs);
        bundle.putString("totalMoney", cZe);
        bundle.putString("latestType", cZjType);
        bundle.putString("latestMoney", cZjJe);
        bundle.putString("latestTime", cZjTime);
        bundle.putString("yue", cYue);
        bundle.putString("jifen", cJf);
        bundle.putString("lev", cLev);
        bundle.putString("paidui", cPdcs);
        bundle.putString("remark", cRemark);
        message.setData(bundle);
        message.sendToTarget();
        // An unknown number is saved automatically when the server gave a name. Without a name,
        // the save button appears so staff can enter one.
        if (!ContactUtil.isContainPhone(getActivity(), cPhone)) {
            if (!cName.equals(""))
                ContactUtil.saveContact(getActivity(), cName, cPhone, "");
            else
                saveBtn.setVisibility(View.VISIBLE);
        } else
            saveBtn.setVisibility(View.GONE);
    }

    /**
     * Sends the remark against the clientId stored by the last lookup; the reply goes to
     * parseJson1.
     */
    private void postRemake(String remark) {
        MultipartFormDataBody body = new MultipartFormDataBody();
        body.addStringPart("mid", clientId + "");
        body.addStringPart("remark", remark);
        AsyncHttp asyncHttp = new AsyncHttp(Constants.UpdatMeberRemark, body) {
            @Override
            public boolean handleMessage(Message msg) {
                parseJson1(msg.getData().getString("json"));
                return super.handleMessage(msg);
            }
        };
    }

    /**
     * Only code 1 triggers the success toast. Any other code, or a parse failure, gives no
     * feedback, and the progress dialog is not touched.
     */
    private void parseJson1(String json) {
        JSONObject object;
        try {
            object = new JSONObject(json);
            int code = object.getInt("code");
            if (code == 1) {
                handler.sendEmptyMessage(1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
