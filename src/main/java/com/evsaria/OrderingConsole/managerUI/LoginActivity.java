/*
 * Runs the login screen: it checks the device clock and network, verifies the typed name and
 * password against locally stored managers, and posts them to the server only when no local match
 * exists. A successful login, local or remote, copies the manager's fields into static AppContext
 * values, stores the shop id and first login time through MyShared, and replaces this screen with
 * MainActivity. Saved credentials from MyShared prefill the form, and a text watcher keeps the
 * password field tied to the saved name. A delayed task fetches server time and broadcasts it, and
 * taps on the version label open dialogs that wipe local data or switch the stored environment
 * type.
 */
package com.evsaria.OrderingConsole.managerUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LocalDataCleanManager;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.NetWorkUtil;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.Utils.printer.UsbPos;
import com.evsaria.OrderingConsole.fragments.Transition;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.http.HttpConn;
import com.evsaria.OrderingConsole.managerData.http.MD5;
import com.evsaria.OrderingConsole.managerData.info.ManagerInfo;
import com.evsaria.OrderingConsole.myView.MyKeyboard;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆页面
 *
 */
public class LoginActivity extends Activity {
    /**
     * Set to this activity in onCreate; used for toasts, the progress dialog and the network
     * check.
     */
    private Context context;
    private UsbPos usbPos;

    /**
     * When checked at login, the name and hashed password are saved; unchecking erases the saved
     * pair at once.
     */
    private CheckBox remembCK;
    private MyShared myShared;
    /**
     * Both fields are re-read from the input views at the start of every click, so they hold what
     * was on screen at the last click.
     */
    private String userName;
    private String userPsd;
    /**
     * Snapshot of the saved name and password taken in initView; the text watcher compares typed
     * names against it.
     */
    private String zd_name = "";
    private String zd_pwd = "";
    private MyKeyboard myKeyboard;
    private TextView editName;
    private TextView editPsd;
    private Button btnLogin;
    HttpConn httpConn;
    private DatabaseHelper helper;
    /**
     * True when the form was prefilled from saved credentials, whose password is already an MD5
     * hash, so hashing it again must be skipped.
     */
    private boolean isMd5;// 是否MD5
    /**
     * Counts taps on the version label; every fifth tap opens the environment-switch dialog
     * instead of the clean-data dialog.
     */
    private int touchTimes = 0;// 点击次数，用来弹出清除数据或切换环境对话框


    /**
     * Unchecking the remember box overwrites the saved name and password with empty strings, so
     * the next launch starts with an empty form.
     */
    CompoundButton.OnCheckedChangeListener change = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked)
                myShared.saveUserPsd("", "");

        }
    };
    View.OnLongClickListener longClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String ip = "http://192.168.2.228:4562/";
            Constants.ip = ip;
            btnLogin.callOnClick();
            return false;
        }
    };

    /**
     * Shared handler for both input fields, the login button, the register button and the keyboard
     * view, told apart by view id.
     */
    View.OnClickListener click = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            userName = editName.getText().toString();
            userPsd = editPsd.getText().toString();
            switch (v.getId()) {

                // Tapping a field shows the on-screen keyboard, highlights that field's background
                // and points the keyboard at it.
                case R.id.login_name:
                    myKeyboard.setVisibility(View.VISIBLE);
                    editName.setBackgroundResource(R.drawable.input_press);
                    editPsd.setBackgroundResource(R.drawable.input);
                    myKeyboard.setEdit(editName);
                    break;
                case R.id.login_psd:
                    myKeyboard.setVisibility(View.VISIBLE);
                    editName.setBackgroundResource(R.drawable.input);
                    editPsd.setBackgroundResource(R.drawable.input_press);
                    myKeyboard.setEdit(editPsd);
                    break;
                case R.id.login_btn_sub:
                    // getConnectAndTime runs again for each branch it reaches; a result of 0
                    // passes all three checks and goes on to the terminal id check.
                    if (getConnectAndTime() == 1) {
                        LogAndToast.tt(context, "请检查系统时间...");
                    } else if (getConnectAndTime() == 2) {
                        LogAndToast.tt(context, "请检查WIFI网络是否连接...");
                    } else if (getConnectAndTime() == 3) {
                        LogAndToast.tt(context, "请检查网络以及系统时间...");
                    } else if (!OtherUtil.isNullOrEmpty(AppContext.mac) && !AppContext.mac.equals(getString(R.string.get_mac_fail))
                            ) {
                        if (!OtherUtil.isNullOrEmpty(userName) && !OtherUtil.isNullOrEmpty(userPsd)) {
                            // Progress dialog opened here is closed by stopPD in each local
                            // outcome, or in parseJson after a server reply.
                            OtherUtil.creatPD(context);
                            String md5Psd = "";
                            // The hash computed here must match how passwords are stored locally,
                            // because the local lookup compares hashed values.
                            if (isMd5) {
                                md5Psd = userPsd;
                            } else {
                                md5Psd = MD5.getMD5(userPsd);
                            }
                            // A non-null result means the manager exists locally, so the server is
                            // not asked; null falls through to login().
                            List<ManagerInfo> list = helper.getManager(userName, md5Psd);
                            if (list != null) {
                                if (remembCK.isChecked()) {
                                    // The hashed password is saved, which is why isMd5 is set when
                                    // the form is prefilled from it on the next launch.
                                    myShared.saveUserPsd(userName, md5Psd);
                                }
                                String tt = list.get(0).getRealName() + " 登录成功！";
                                // When Constants.ip equals this particular host, the success toast
                                // gets an extra line naming the build.
                                if (Constants.ip.equals("http://192.168.2.105/")) {
                                    tt = tt + "\n开发版";
                                }
                                LogAndToast.tt(LoginActivity.this, tt);
                                // These statics carry the logged-in manager's identity and
                                // permissions to the screens opened after login.
                                AppContext.USER_NAME = list.get(0).getLoginName();
                                AppContext.MANAGER_ID = list.get(0).getManagerId();
                                AppContext.USER_PART = list.get(0).getLoginPass();
                                AppContext.USER_STATE = list.get(0).getStat();
                                AppContext.REAL_NAME = list.get(0).getRealName();
                                AppContext.shopId = list.get(0).getRestaurantId();
                                AppContext.root = list.get(0).getManagerRoot();
                                myShared.saveShopId(list.get(0).getRestaurantId());
                                // A state of 1 lets the manager in; any other value keeps them on
                                // this screen with a disabled-account toast.
                                if (AppContext.USER_STATE == 1) {
                                    // The login time is written only while it is still 0, so it
                                    // keeps the first login's timestamp.
                                    if (myShared.getLoginTime() == 0) {
                                        myShared.saveLoginTime(System.currentTimeMillis());
                                    }
                                    OtherUtil.stopPD();
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                    // Finishing removes the login screen, so pressing back in
                                    // MainActivity does not return here.
                                    finish();
                                } else {
                                    OtherUtil.stopPD();
                                    LogAndToast.tt(LoginActivity.this, "账户已停用！");
                                }
                            } else {
                                login();
                            }

                        } else
                            LogAndToast.tt(LoginActivity.this, "请输入完整信息！");
                    } else {
                        LogAndToast.tt(context, "终端号未获取到，请检查网络!" + AppContext.mac);

                    }

                    break;
                case R.id.register_btn:
                    // Registering replaces this screen rather than stacking on top of it.
                    startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                    finish();
                    break;
                default:
                    ;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        context = this;

        // systemVersion 1 and 3 get their own background images; any other value keeps the
        // layout's default.
        switch (AppContext.systemVersion) {
            case 1:
                findViewById(R.id.login_activity_view).setBackgroundResource(R.drawable.tea_login_bg);
                break;
            case 3:
                findViewById(R.id.login_activity_view).setBackgroundResource(R.drawable.car_login_bg);
                break;
            default:
                break;
        }
        // MyShared must exist before initView, which reads saved credentials, expiry time and shop
        // level through it.
        myShared = new MyShared(this);
        // The handler field is created with the instance, so posting here is valid; the server
        // time request starts 1.5 seconds later.
        handler.postDelayed(runnable, 1500);
        initView();
        helper = new DatabaseHelper(this);

        LogAndToast.d("登陆:" + OtherUtil.getYMDHM("yyyy-MM-dd HH:mm:ss.SSS"));
        // The terminal id is requested only while no host IP has been saved.
        if (StringUtils.isEmpty(myShared.getHostIp())) {
            new GetData(this).getMac();
        }
        // Runs on every creation of this screen, before any login.
        helper.del15DayData();

    }

    /**
     * Wires the views to the shared listeners, prefills saved credentials and builds the
     * contract-time and version labels.
     */
    private void initView() {
        //显示终端号
        TextView textMac = (TextView) findViewById(R.id.text_mac);
        textMac.setText("终端号：" + AppContext.mac);
        TextView txtOverdueTime = (TextView) findViewById(R.id.txt_overdue_time);
        // -1 shows an unlimited contract, a positive value shows the remaining time, and 0 or
        // other negatives leave the layout's text unchanged.
        long overdueTime = myShared.getOverdueTime();
        if (overdueTime == -1) {
            txtOverdueTime.setText("合约剩余时间：无期限");
        } else if (overdueTime > 0) {
            String timeStr = TimeUtil.countSpaceForNowToFutrue(overdueTime);

            txtOverdueTime.setText("合约剩余时间：" + timeStr);
        }


        myKeyboard = (MyKeyboard) findViewById(R.id.login_mykey);
        editName = (TextView) findViewById(R.id.login_name);
        editPsd = (TextView) findViewById(R.id.login_psd);
        btnLogin = (Button) findViewById(R.id.login_btn_sub);
        Button btnRegister = (Button) findViewById(R.id.register_btn);
        remembCK = (CheckBox) findViewById(R.id.login_rememb);
        btnLogin.setOnClickListener(click);
        btnRegister.setOnClickListener(click);
        myKeyboard.setOnClickListener(click);
        editName.setOnClickListener(click);
        editPsd.setOnClickListener(click);
        // The watcher is attached before the saved name is set, so prefilling the name also
        // triggers it and fills the saved password.
        editName.addTextChangedListener(watch);
        editName.setBackgroundResource(R.drawable.input_press);
        myKeyboard.setEdit(editName, editPsd);
        remembCK.setOnCheckedChangeListener(change);
        zd_name = myShared.getUserName();
        zd_pwd = myShared.getUserPsd();
        editName.setText(myShared.getUserName());
        editPsd.setText(myShared.getUserPsd());
        // A saved name marks the form as prefilled: the remember box starts checked and the
        // password is treated as already hashed.
        if (!myShared.getUserName().equals("")) {
            remembCK.setChecked(true);
            isMd5 = true;
        }
        TextView sv = (TextView) findViewById(R.id.system_version);
        PackageManager manager = null;
        try {
            manager = getPackageManager();
            String v = manager.getPackageInfo(getPackageName(), 0).versionName;
            // Only the two listed hosts get a basic or standard label chosen by shop level 0 or
            // not; every other host is labelled as a test build.
            if (Constants.ip.equals("http://prod1.example/") || Constants.ip.equals("http://prod2.example/")) {
                if (myShared.getShopLevel() == 0) {
                    sv.setText("v" + v + "基础版");
                } else {
                    sv.setText("v" + v + "标准版");
                }
            } else {
                sv.setText("v" + v + "测试版");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touchTimes++;

                // Taps 1 to 4 each open the clean-data dialog; tap 5 opens the switch dialog, then
                // the cycle repeats with tap 10, 15 and so on.
                if (touchTimes % 5 != 0) {
                    showCleanDataDialog();
                } else {
                    final int versionType = myShared.getVersionType();
                    String versionTypeName = null;
                    // A stored type of 0 offers the test environment and writes 1; any other value
                    // offers production and writes 0.
                    if (versionType == 0) {
                        versionTypeName = "测试环境";
                    } else {
                        versionTypeName = "正式环境";
                    }

                    String msg = "切换到" + versionTypeName + ",是否切换";
                    AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);
                    dialog.setTitle("提示");
                    dialog.setMessage(msg);
                    dialog.setNegativeButton("取 消", null);
                    dialog.setPositiveButton("切 换", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (versionType == 0) {
                                myShared.saveVersionType(1);
                                // The new type is only stored, and the toast asks for a restart
                                // for it to take effect.
                                LogAndToast.tt(LoginActivity.this, "切换到测试环境,请退出后重新打开程序");
                            } else {
                                myShared.saveVersionType(0);
                                LogAndToast.tt(LoginActivity.this, "切换到正式环境，请退出后重新打开程序");
                            }
                        }
                    });
                    AlertDialog switchDialog = dialog.create();
                    // The switch dialog can only be closed with its buttons, not by tapping
                    // outside it.
                    switchDialog.setCanceledOnTouchOutside(false);
                    switchDialog.show();


                }

            }
        });
    }

    /**
     * Confirming wipes the app's local data, then finishes and kills the process so nothing keeps
     * running on the erased state.
     */
    private void showCleanDataDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);
        dialog.setTitle("提示");
        dialog.setMessage("确定清楚本机数据？清除数据后程序将会退出，请重新打开？");
        dialog.setNegativeButton("取 消", null);
        dialog.setPositiveButton("确 定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LocalDataCleanManager.cleanApplicationData(LoginActivity.this);
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        dialog.create();
        dialog.show();
    }

    /**
     * Server login, reached only when the local manager lookup found nothing; the reply is handed
     * to parseJson.
     */
    private void login() {
        MultipartFormDataBody body = new MultipartFormDataBody();
        body.addStringPart("loginName", userName);
        // Sends the password hashed, or as stored when it already came prefilled as a hash.
        body.addStringPart("loginPass", isMd5 ? userPsd : MD5.getMD5(userPsd));
        body.addStringPart("state", "0");
        new AsyncHttp(Constants.login, body) {

            @Override
            public boolean handleMessage(Message msg) {
                parseJson(msg.getData().getString("json"));
                return super.handleMessage(msg);
            }
        };
    }

    /**
     * Stops the progress dialog first so it closes on every reply, then builds a ManagerInfo from
     * the result object when code is 1.
     */
    private void parseJson(String json) {
        OtherUtil.stopPD();
        // 响应中包含登录密码，不记录内容
        LogAndToast.i("json received");
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.getInt("code") == 1) {
                JSONObject object = jsonObject.getJSONObject("result");
                myShared.getShopId();
                ManagerInfo info = new ManagerInfo();
                // Numeric fields arrive as strings and are parsed; a non-numeric value throws
                // NumberFormatException, which the JSONException catch does not handle.
                info.setManagerId(Integer.parseInt(object.getString("managerId")));
                info.setLoginName(object.getString("loginName"));
                info.setLoginPass(object.getString("loginPass"));
                info.setRealName(object.getString("realName"));
                info.setIsDel(Integer.parseInt(object.getString("isDel")));
                info.setManagerRoot(Integer.parseInt(object.getString("managerRoot")));
                info.setLoginCount(Integer.parseInt(object.getString("loginCount")));
                info.setRestaurantId(object.getString("restaurantId"));
                info.setStat(Integer.parseInt(object.getString("state")));
                AppContext.USER_STATE = info.getStat();
                AppContext.root = info.getManagerRoot();
                // A disabled account is not saved locally, so a later attempt asks the server
                // again.
                if (AppContext.USER_STATE != 1) {
                    LogAndToast.t(this, "账户已停用！");
                } else {
                    // Saving the manager lets the next login with the same credentials succeed
                    // from the local table without the server.
                    helper.saveManager(info);
                    if (remembCK.isChecked()) {
                        // Stores the server's loginPass, which the local lookup and isMd5 treat as
                        // the hashed password.
                        myShared.saveUserPsd(userName, object.getString("loginPass"));
                    }
                    AppContext.MANAGER_ID = info.getManagerId();
                    AppContext.USER_NAME = info.getLoginName();
                    AppContext.USER_PART = info.getLoginPass();
                    AppContext.REAL_NAME = info.getRealName();
                    AppContext.shopId = info.getRestaurantId();
                    myShared.saveShopId(info.getRestaurantId());
                    if (myShared.getLoginTime() == 0) {
                        myShared.saveLoginTime(System.currentTimeMillis());
                    }

                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
            } else {
                // A failed login posts the server's msg text to the handler, which shows it as a
                // toast.
                Message msg = new Message();
                msg.what = 0;
                msg.obj = jsonObject.getString("msg");
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void registerJPush() {
        Set<String> tagSet = new LinkedHashSet<String>();
        tagSet.add(AppContext.shopId);
    }


    /**
     * what 0 toasts the text in obj; what 1 opens the date/time dialog; other values are ignored.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    LogAndToast.tt(LoginActivity.this, msg.obj + "");
                    break;
                case 1:
                    createDialog(1);
                    break;
                default:
                    ;
            }
        }
    };
    /**
     * Asks the server for its current time and broadcasts it as timeMillis with action
     * com.evsaria.updateTime.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (AppContext.systemVersion != 2) {
            }
            // 获取服务器时间并广播
            AsyncHttpClient.getDefaultInstance().executeJSONObject(new AsyncHttpGet(Constants.GET_TIME_STAMP),
                    new AsyncHttpClient.JSONObjectCallback() {
                        @Override
                        public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, JSONObject response) {
                            LogAndToast.i("getTime:" + response);
                            // A null response skips the broadcast; an empty results string is sent
                            // as 0.
                            if (response != null) {
                                try {
                                    String ts = response.getString("results");
                                    if (OtherUtil.isNullOrEmpty(ts)) {
                                        ts = "0";
                                    }
                                    // A results value that is not a number throws
                                    // NumberFormatException here, which the JSONException catch
                                    // does not handle.
                                    long l = Long.parseLong(ts);
                                    Intent intent = new Intent();
                                    intent.setAction("com.evsaria.updateTime");
                                    intent.putExtra("timeMillis", l);
                                    sendBroadcast(intent);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });
        }
    };

    /**
     * After each change to the name field, the password field gets the saved password if the name
     * now equals the saved one, and is cleared otherwise.
     */
    TextWatcher watch = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (zd_name.equals(s.toString())) {
                editPsd.setText(zd_pwd);
            } else {
                editPsd.setText("");
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Tag 1 opens the system date/time screen; tag 2 offers switching account or opening the
     * Transition fragment.
     */
    private void createDialog(int tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle("提示");
        switch (tag) {
            case 1:
                builder.setMessage("请设置系统日期/时间");
                builder.setPositiveButton("修改日期/时间", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("/");
                        // An explicit component makes the intent open the system settings app's
                        // date and time screen.
                        ComponentName cm = new ComponentName("com.android.settings",
                                "com.android.settings.DateTimeSettingsSetupWizard");
                        intent.setComponent(cm);
                        intent.setAction("android.intent.action.VIEW");
                        startActivityForResult(intent, 0);
                    }
                });
                break;
            case 2:
                builder.setMessage("该操作需要店长权限\r\n您可以：");
                builder.setNegativeButton("关 闭", null);
                builder.setPositiveButton("切换账号", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens a fresh login screen and resets Constants.managerId to -1.
                        startActivity(new Intent(LoginActivity.this, LoginActivity.class));
                        Constants.managerId = "-1";
                    }
                });
                builder.setNeutralButton("交 班", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goTransition(1);

                    }
                });
                builder.setNegativeButton("日结账", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goTransition(2);

                    }
                });
                break;

            default:
                ;
        }

        builder.create().show();
    }

    /**
     * Adds a Transition fragment into the R.id.body container of MyActivity's static fragment
     * manager, passing stat 1 or 2 as an argument.
     */
    private void goTransition(int stat) {
        Fragment callInfoFragment = new Transition();
        FragmentTransaction ft2 = MyActivity.fragmentManager
                .beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putInt("stat", stat);
        callInfoFragment.setArguments(bundle); // 将bundle 传递给fragment
        ft2.add(R.id.body, callInfoFragment);
        ft2.commit();
    }


    /**
     * Returns 0 when all is well, 1 when the clock reads before a fixed cutoff, 2 when no network
     * is connected, and 3 when both fail.
     */
    public int getConnectAndTime() {
        int timeFlag;
        if (System.currentTimeMillis() > TimeUtil.getCurrentDateTimeToLong("2014-06-01", "yyyy-MM-dd")) {
            timeFlag = 1;
        } else {
            timeFlag = 0;
        }
        int flag;
        boolean isConnect = NetWorkUtil.CheckNetworkConnected(context);
        //正常
        flag = 0;
        if (timeFlag == 0) {
            //时间不正确
            flag = 1;
        }
        if (!isConnect) {
            //网络未连接
            flag = 2;
        }
        // Checked last so that both failures give 3 and not the 1 or 2 set above; for example, a
        // correct clock while offline gives timeFlag 1 and returns 2.
        if (timeFlag == 0 && !isConnect) {
            //都不正常
            flag = 3;
        }
        return flag;
    }

    /**
     * 获取WIFI的IP地址，WIFI未开启时先开启
     */
    private String getIp() {
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        String ip = "";
        if (!wm.isWifiEnabled()) {
            wm.setWifiEnabled(true);
        }

        WifiInfo wi = wm.getConnectionInfo();

        //获取32位整型IP地址
        int ipAdd = wi.getIpAddress();

        //把整型地址转换成“*.*.*.*”地址
        ip = intToIp(ipAdd);
        return ip;
    }

    private String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }


}
