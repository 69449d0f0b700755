/*
 * Resolves this device's MAC address, checks a stored industry value, and then opens the login
 * screen or explains how to bind the terminal. onCreate tries the live MAC first, falls back to
 * the saved one, and stops with a toast if both fail. Without a stored industry value, getIsTea
 * asks the server. Its reply either posts message 9 to the handler, which shows the binding
 * dialog, or saves the value and calls goon. goon sends message 0 to the same handler, which sets
 * the background from AppContext.systemVersion, starts the HttpServer service and opens
 * LoginActivity after 1800 ms.
 */
package com.evsaria.OrderingConsole.managerUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.httpServer.HttpServer;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开始界面
 */
public class SplashActivity extends Activity {
    /**
     * Set to the running instance in onCreate, at the same time isStart becomes true.
     */
    public static SplashActivity spa;
    public static boolean isStart = false;
    View view;
    private final int TIME_UP = 1;
    public MyShared myShared;

    /**
     * 判断是否需要创建桌面快捷方式, 并检测是否安装
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        view = findViewById(R.id.splash);
        TextView textMac = findViewById(R.id.sp_mac);
        myShared = new MyShared(this);
        spa = this;
        isStart = true;
        // 取mac
        AppContext.mac = OtherUtil.getLMac(this).replace(":", "");
        String mac = AppContext.mac;
        // Failure is signalled by the get_mac_fail string itself, so the same comparison is
        // repeated after the fallback to catch a stored value that is also the failure marker.
        if (mac.equals(getString(R.string.get_mac_fail))) {
            // 取本地保存的mac
            mac = myShared.getMyMac();
            AppContext.mac = mac;
        }
        if (mac.equals(getString(R.string.get_mac_fail))) {
            // 两种方法都未能获取mac
            LogAndToast.tt(this, "无法获取到mac地址，请检查网络！");
        } else {
            // 0 means no value has been cached yet; any other value skips the network request and
            // goes straight on.
            int isTea = myShared.isTea();
            if (isTea == 0) { // 未获取到, 网络获取
                getIsTea();
                // The terminal number is written to the screen only on this network path; the
                // cached path leaves the splash almost at once.
                textMac.setText("终端号：" + mac);
            } else {
                // For the value 2, systemVersion is set before goon so the handler picks the tea
                // background, and the shortcut is added only if the launcher query finds none.
                if (isTea == 2) {
                    AppContext.systemVersion = 1;
                    if (!hasShortcut()) {
                        shortcutAdd();
                    }
                }
                goon();
            }
        }
    }

    /**
     * Embeds AppContext.mac in the instructions and shows them in a dialog the user cannot cancel;
     * its only button finishes the activity, so startup ends here.
     */
    private void showHowToBindDeviceCode() {
        String msg = "该终端未绑定商家，请先注册帐号然后绑定终端\n" +
                "1.用电脑访问 www.pos.example 网址\n" +
                "2.无帐号:注册账户，有账户:登录,进入店铺后台\n" +
                "3.选择店铺管理->账户管理->终端号绑定\n" +
                "4.点击添加->在终端编号处输入 " + AppContext.mac +
                "\n5.在终端名称处随意输入，设备类型勾选演示版，设备类型勾选普通类型，其他随意填写，并且保存\n" +
                "登录账户配置\n" +
                "1.选择左边的账户管理->账户配置->添加\n" +
                "2.完成后重新打开本软件输入登录名和密码即可使用\n" +
                "*登录名不是要求填写的真实姓名，而是系统分配的登录名，默认1000";
        SpannableStringBuilder builder = new SpannableStringBuilder(msg);
        int sIndex = msg.indexOf("www.pos.example");
        builder.setSpan(new ForegroundColorSpan(Color.RED), sIndex, sIndex + "www.pos.example".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The three spans share one index and skip separators by prefix length: "店铺管理->" is 6
        // characters, so "账户管理" runs from sIndex+6 to sIndex+10.
        sIndex = msg.indexOf("店铺管理");
        builder.setSpan(new ForegroundColorSpan(Color.RED), sIndex, sIndex + "店铺管理".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.RED), sIndex + "店铺管理->".length(), sIndex + "店铺管理->账户管理".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.RED), sIndex + "店铺管理->账户管理->".length(), sIndex + "店铺管理->账户管理->终端号绑定".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sIndex = msg.indexOf("点击添加");
        builder.setSpan(new ForegroundColorSpan(Color.RED), sIndex + "点击".length(), sIndex + "点击添加".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // This index is reused by the green span below, which starts 8 characters in ("终端编号处输入 ")
        // and ends at sIndex+20, so exactly 12 characters turn green whatever the MAC's length.
        sIndex = msg.indexOf("终端编号");
        builder.setSpan(new ForegroundColorSpan(Color.RED), sIndex, sIndex + "终端编号".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 终端号（12位mac）标绿
        builder.setSpan(new ForegroundColorSpan(Color.GREEN), sIndex + "终端编号处输入 ".length(),
                sIndex + 20,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sIndex = msg.indexOf("终端名称");
        builder.setSpan(new ForegroundColorSpan(Color.RED), sIndex, sIndex + "终端名称".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sIndex = msg.indexOf("勾选演示版");
        builder.setSpan(new ForegroundColorSpan(Color.RED), sIndex + "勾选".length(), sIndex + "勾选演示版".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sIndex = msg.indexOf("普通类型");
        builder.setSpan(new ForegroundColorSpan(Color.RED), sIndex, sIndex + "普通类型".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sIndex = msg.indexOf("保存");
        builder.setSpan(new ForegroundColorSpan(Color.RED), sIndex , sIndex  + "保存".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The leading "的" makes indexOf land on the second "账户管理" (step 1 of the configuration
        // part) rather than the one in step 3; the span then skips that one character.
        sIndex = msg.indexOf("的账户管理");
        builder.setSpan(new ForegroundColorSpan(Color.RED), sIndex + "的".length(), sIndex + "的账户管理".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.RED), sIndex + "的账户管理->".length(), sIndex + "的账户管理->账户配置".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.RED), sIndex + "的账户管理->账户配置->".length(), sIndex + "的账户管理->账户配置->添加".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sIndex = msg.indexOf("登录名");
        builder.setSpan(new ForegroundColorSpan(Color.RED), sIndex, sIndex + "登录名".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sIndex = msg.indexOf("密码");
        builder.setSpan(new ForegroundColorSpan(Color.RED), sIndex, sIndex + "密码".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(builder)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        // With cancel disabled, the back key cannot close the dialog; only the confirm button,
        // which finishes the activity, does.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 开工
     */
    private void goon() {
        // Any message code other than 9 takes the normal startup branch of the handler.
        handler.sendEmptyMessage(0);
    }

    /**
     * 自定义一个Handler
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 9 comes only from getIsTea when the server replies with code 0.
            if (msg.what == 9) {
                // 提示如何绑定终端
                showHowToBindDeviceCode();
            } else {
                // Only values 1 and 3 replace the background; any other value keeps the layout's
                // own.
                switch (AppContext.systemVersion) {
                    case 1:
                        view.setBackgroundResource(R.drawable.tea_welcome_bg);
                        break;
                    case 3:
                        view.setBackgroundResource(R.drawable.car_welcome_bg);
                        break;
                }
                startService(new Intent(SplashActivity.this,
                        HttpServer.class));
                // The 1800 ms delay keeps the splash visible before the runnable moves on.
                handler.postDelayed(runnable, 1800);
            }
        }
    };
    // 延时后跳转到登录界面
    Runnable runnable = new Runnable() {
        public void run() {
            startActivity(new Intent(SplashActivity.this,
                    LoginActivity.class));
            // Finishing removes the splash, so going back from the login screen does not return
            // here.
            finish();
        }
    };

    /**
     * Sends the launcher install-shortcut broadcast with the app's name and icon; the shortcut's
     * intent is ACTION_MAIN aimed at this activity's class, and "duplicate" false asks the
     * launcher not to add a second copy.
     */
    private void shortcutAdd() {
        Intent shortcut = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        // 快捷方式的名称
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.tea_app_name));
        shortcut.putExtra("duplicate", false); // 不允许重复创建
        // 指定当前的Activity为快捷方式启动的对象
        Intent shortcutIntent = new Intent(
                Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, getClass().getName());
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        // 快捷方式的图标
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.tea_icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        sendBroadcast(shortcut);
    }

    /**
     * 获取是否已经创建快捷方式
     */
    private boolean hasShortcut() {
        // Queries the launcher2 favorites provider for rows whose title equals the trimmed app
        // name; a null cursor counts as no shortcut, so shortcutAdd will then be called.
        boolean isInstallShortcut = false;
        final ContentResolver cr = getContentResolver();
        final String AUTHORITY = "com.android.launcher2.settings";
        final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");
        Cursor c = cr.query(CONTENT_URI, new String[]{
                        "title", "iconResource"
                }, "title=?",
                new String[]{
                        getResources().getString(
                                R.string.tea_app_name).trim()
                }, null);
        if (c != null) {
            if (c.getCount() > 0) {
                isInstallShortcut = true;
            }
            c.close();
        }
        return isInstallShortcut;
    }
    /**
     * Posts one empty form part to Constants.getIndustry; the outcome is delivered asynchronously
     * through handleMessage below rather than through the return value.
     */
    public boolean getIsTea() {
        boolean isTea = false;
        MultipartFormDataBody body = new MultipartFormDataBody();
        body.addStringPart("", "");
        new AsyncHttp(Constants.getIndustry, body) {
            @Override
            public boolean handleMessage(Message msg) {
                LogAndToast.d("getIndustry: " + msg.getData().getString("json"));
                try {
                    JSONObject jsonObject = new JSONObject(msg.getData().getString("json"));
                    // Code 0 leads to the binding dialog via message 9; any other code reads
                    // result.industryInt. If the JSON cannot be parsed, the stack trace is printed
                    // and neither path runs, so the splash stays as it is.
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // code=0，无账户
                        Message message = new Message();
                        message.what = 9;
                        message.obj = jsonObject.getString("msg");
                        handler.sendMessage(message);
                    }  else {
                        int isTea = jsonObject.getJSONObject("result").getInt("industryInt");
                        if (isTea == 2) {
                            if (!hasShortcut()) {
                                shortcutAdd();
                            }
                            AppContext.systemVersion = 1;
                        }
                        // The value is saved before goon, so later launches take the cached path
                        // in onCreate; a code 0 reply is not saved, so the request repeats next
                        // launch.
                        myShared.saveIsTea(isTea);
                        goon();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return super.handleMessage(msg);
            }
        };
        return isTea;
    }
}
