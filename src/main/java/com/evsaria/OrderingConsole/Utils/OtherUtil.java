package com.evsaria.OrderingConsole.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.activity.HandOrderActivity;
import com.evsaria.OrderingConsole.activity.NeedConfirmActivity;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.MD5;
import com.evsaria.OrderingConsole.managerData.info.HandOrderInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;
import com.evsaria.OrderingConsole.service.PrintService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hqc.updatechecker.AutoUpdateChecker;
import com.koushikdutta.async.http.body.MultipartFormDataBody;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * App-wide helpers: the progress dialog, date strings, refresh broadcasts, upload and print
 * wake-ups, QR codes, notifications, the manager permission prompt and the terminal MAC.
 *
 * Date strings (device time zone): getYMD "yyMMdd" (the order's data column and order-list
 * search), getY_M_D "yyyy-MM-dd", getYMDHM "yy-MM-dd HH:mm" (order date, print times; callers add
 * "20" for a full year), getHHMM "HH:mm", getTime "HH:mm:ss".
 */
public class OtherUtil {

    private static final String NOTIFICATION_CHANNEL = "orders";
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final AtomicInteger notificationIds = new AtomicInteger(1000);

    private static volatile ProgressDialog pd;

    private OtherUtil() {
    }

    /** Callback of getRoot. */
    public interface PowerVerifyListener {
        void success();

        void fail();
    }

    // ---- progress dialog ----

    /** Shows the shared "please wait" dialog, replacing one still open. Needs an Activity. */
    public static void creatPD(Context context) {
        creatPD(context, "加载中，请稍后……");
    }

    public static void creatPD(Context context, String message) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        stopPD();
        pd = ProgressDialog.show(context, "提示", message);
    }

    /** Closes the dialog of creatPD, from any thread. */
    public static void stopPD() {
        ProgressDialog dialog = pd;
        pd = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the activity's window is already gone
            }
        }
    }

    // ---- strings ----

    /** True for null, "" and "null" (the text JSON gives for a null value). */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0 || s.equals("null");
    }

    /** An 11-digit mainland China mobile number starting with 13-19. */
    public static boolean isMobileNO(String s) {
        return s != null && MOBILE.matcher(s.trim()).matches();
    }

    // ---- dates ----

    /** Today as "yyMMdd", e.g. "240501". */
    public static String getYMD() {
        return format("yyMMdd", System.currentTimeMillis());
    }

    public static String getYMD(long timeMillis) {
        return format("yyMMdd", timeMillis);
    }

    /** Today as "yyyy-MM-dd". */
    public static String getY_M_D() {
        return format("yyyy-MM-dd", System.currentTimeMillis());
    }

    public static String getY_M_D(long timeMillis) {
        return format("yyyy-MM-dd", timeMillis);
    }

    /** Now as "yy-MM-dd HH:mm", e.g. "24-05-01 18:30". */
    public static String getYMDHM() {
        return format("yy-MM-dd HH:mm", System.currentTimeMillis());
    }

    public static String getYMDHM(long timeMillis) {
        return format("yy-MM-dd HH:mm", timeMillis);
    }

    /** Now in the given SimpleDateFormat pattern, e.g. "MM-dd HH:mm:ss.SSS" for log lines. */
    public static String getYMDHM(String pattern) {
        return format(pattern, System.currentTimeMillis());
    }

    /** The time of day as "HH:mm". */
    public static String getHHMM(long timeMillis) {
        return format("HH:mm", timeMillis);
    }

    /** Now as "HH:mm:ss". */
    public static String getTime() {
        return format("HH:mm:ss", System.currentTimeMillis());
    }

    /** Today's weekday, Monday 1 to Sunday 7 (the bit 2^n of a campaign's WeekRepeat). */
    public static int getDayOfWeek() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // Sunday 1 .. Saturday 7
        return day == Calendar.SUNDAY ? 7 : day - 1;
    }

    /** Today's day of the month, 1 to 31 (the bit 2^n of a campaign's MonthRepeat). */
    public static int getDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    private static String format(String pattern, long timeMillis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timeMillis));
    }

    /**
     * A date picker that writes the chosen day into textView as "yyyy-MM-dd" (getY_M_D's form),
     * starting from the date already shown there, else today. The caller shows it.
     */
    public static Dialog setTime(Context context, final TextView textView, String title) {
        final SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(ymd.parse(textView.getText().toString()));
        } catch (ParseException e) {
            // keep today
        }
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                picked.set(year, month, dayOfMonth);
                textView.setText(ymd.format(picked.getTime()));
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(title);
        return dialog;
    }

    // ---- broadcasts and services ----

    /** Desk grids and order screens reload (Constants.UPDATA_DESK_STATE). */
    public static void f5Desk(Context context) {
        broadcast(context, new Intent(Constants.UPDATA_DESK_STATE));
    }

    /** Customer screens reload (Constants.F5CUSTOMER); type 1 also ends CustomerActivity's sync progress bar. */
    public static void f5Customer(Context context, int type) {
        broadcast(context, new Intent(Constants.F5CUSTOMER).putExtra("type", type));
    }

    /** The queue list reloads (Constants.F5QUEUE). */
    public static void f5QueueList(Context context) {
        broadcast(context, new Intent(Constants.F5QUEUE));
    }

    /** The failed-print and to-confirm counts and lists reload (Constants.UPDATA_UNPRINT_COUNT). */
    public static void f5UnPrintCount(Context context) {
        broadcast(context, new Intent(Constants.UPDATA_UNPRINT_COUNT));
    }

    /**
     * Asks the running UploadService to write the records not yet uploaded and send the upload
     * files now (its Constants.UPDATA_UPLOAD_FILE receiver). Without the service (offline
     * mode) nothing happens.
     */
    public static void sendToUp(Context context) {
        broadcast(context, new Intent(Constants.UPDATA_UPLOAD_FILE));
    }

    /** Starts PrintService with the intent, whose "type" extra (1-6) selects the print job. */
    public static void sendToPrint(Context context, Intent intent) {
        intent.setClass(context, PrintService.class);
        context.startService(intent);
    }

    private static void broadcast(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    // ---- notifications ----

    /**
     * A notification that online orders wait for confirmation (type: order type 1 booking,
     * 2 dine-in, 3 take-away, else any); it opens NeedConfirmActivity. The to-confirm count is
     * refreshed too. One notification per type, a newer one replacing the older.
     */
    public static void createnotification(Context context, int type) {
        String text;
        switch (type) {
            case 1:
                text = "您有新的预订订单待确认";
                break;
            case 2:
                text = "您有新的点菜订单待确认";
                break;
            case 3:
                text = "您有新的外卖订单待确认";
                break;
            default:
                text = "您有新的订单待确认";
                break;
        }
        Intent intent = new Intent(context, NeedConfirmActivity.class);
        notify(context, type, text, intent);
        f5UnPrintCount(context);
    }

    /**
     * A notification with msg (phone payment, waiter call, courier hand-over). With a
     * HandOrderInfo it opens HandOrderActivity, which reads it from the "hand_info" extra.
     */
    public static void callNotification(Context context, String msg, int type, String orderCode, HandOrderInfo handOrderInfo) {
        Intent intent = null;
        if (handOrderInfo != null) {
            intent = new Intent(context, HandOrderActivity.class);
            intent.putExtra("hand_info", handOrderInfo);
        }
        notify(context, notificationIds.incrementAndGet(), msg, intent);
    }

    private static void notify(Context context, int id, String text, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(context).setDefaults(Notification.DEFAULT_ALL);
        }
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent, flags));
        }
        nm.notify(id, builder.build());
    }

    // ---- QR codes ----

    /** A 300 x 300 QR code of text, or null when it cannot be encoded. */
    public static Bitmap Create2DCode(String text) {
        return qrCode(text, 300, 1);
    }

    /** A 64 x 64 QR code without margin, for the customer display. */
    public static Bitmap create64QRcode(String text) {
        return qrCode(text, 64, 0);
    }

    private static Bitmap qrCode(String text, int size, int margin) {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, margin);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException | IllegalArgumentException e) {
            LogAndToast.w("QR code: " + e.getMessage());
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    // ---- terminal identity and network ----

    /**
     * The terminal id: the MAC as 12 upper-case hex digits without colons. The one saved in
     * MyShared "my_mac" comes first, so the id the cloud knows stays the same; else the MAC is
     * read (WifiManager, then the wlan0 / eth0 interfaces) and saved. When neither exists it is
     * the get_mac_fail text ("获取mac失败"). The result is also stored in AppContext.mac.
     */
    public static String getLMac(Context context) {
        String fail = context.getString(R.string.get_mac_fail);
        MyShared shared = new MyShared(context);
        String mac = shared.getMyMac();
        if (isNullOrEmpty(mac) || mac.equals(fail)) {
            mac = readMac(context);
            if (mac != null) {
                shared.saveMac(mac);
            } else {
                mac = fail;
            }
        }
        mac = mac.replace(":", "");
        AppContext.mac = mac;
        return mac;
    }

    private static String readMac(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            String mac = info == null ? null : normalizeMac(info.getMacAddress());
            if (mac != null) {
                return mac;
            }
        } catch (SecurityException e) {
            LogAndToast.w("wifi mac: " + e.getMessage());
        }
        for (String name : new String[]{"wlan0", "eth0"}) {
            try {
                NetworkInterface ni = NetworkInterface.getByName(name);
                byte[] hw = ni == null ? null : ni.getHardwareAddress();
                if (hw != null && hw.length == 6) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : hw) {
                        sb.append(String.format("%02X", b & 0xff));
                    }
                    String mac = normalizeMac(sb.toString());
                    if (mac != null) {
                        return mac;
                    }
                }
            } catch (SocketException e) {
                LogAndToast.w(name + " mac: " + e.getMessage());
            }
        }
        return null;
    }

    /** 12 upper-case hex digits, or null for no MAC, all zeros or Android's fixed 02:00:00:00:00:00. */
    private static String normalizeMac(String raw) {
        if (raw == null) {
            return null;
        }
        String mac = raw.replace(":", "").replace("-", "").trim().toUpperCase(Locale.ROOT);
        if (!mac.matches("[0-9A-F]{12}") || mac.equals("000000000000") || mac.equals("020000000000")) {
            return null;
        }
        return mac;
    }

    /**
     * One ping (at most 1 s) to host; "" pings the cloud server's host (Constants.ip), i.e.
     * checks that the internet and the cloud are reachable.
     */
    public static boolean ping(String host) {
        if (isNullOrEmpty(host)) {
            host = URI.create(Constants.ip).getHost();
        }
        if (host == null) {
            return false;
        }
        try {
            return InetAddress.getByName(host).isReachable(1000);
        } catch (IOException e) {
            return false;
        }
    }

    // ---- update check ----

    /**
     * Asks the cloud (Constants.getcheckversion, part "versionCode" = this app's version code)
     * whether a newer version exists. A reply with code 1 and the version info in "result" (or
     * "msg") is handed to AutoUpdateChecker, which downloads it and installs it at once when
     * showResult is set (the user asked). With showResult a reply without an update shows a
     * toast.
     */
    public static void checkUpdate(final Context context, final boolean showResult) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogAndToast.w(e.getMessage());
        }
        MultipartFormDataBody body = new MultipartFormDataBody();
        body.addStringPart("versionCode", String.valueOf(versionCode));
        final Handler main = new Handler(Looper.getMainLooper());
        new AsyncHttp(Constants.getcheckversion, body) {
            @Override
            public boolean handleMessage(Message msg) {
                final String json = msg.getData().getString("json");
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onCheckVersion(context, json, showResult);
                    }
                });
                return true;
            }
        };
    }

    private static void onCheckVersion(Context context, String json, boolean showResult) {
        JSONObject info = null;
        String text = "已是最新版本";
        try {
            JSONObject reply = new JSONObject(json);
            if (reply.optInt("code") == 1) {
                info = reply.optJSONObject("result");
                if (info == null) {
                    info = reply.optJSONObject("msg");
                }
            } else if (reply.optString("msg").length() > 0) {
                text = reply.optString("msg");
            }
        } catch (JSONException e) {
            text = "检查更新失败";
        }
        if (info != null) {
            AutoUpdateChecker checker = new AutoUpdateChecker(context);
            checker.setDownAuto(true);
            checker.setInstallAuto(showResult);
            checker.setShowNotification();
            checker.parseJsonAndLoadApk(info.toString());
        } else if (showResult) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    // ---- permissions and prices ----

    /**
     * Lets a manager approve an action the logged-in user may not do: a dialog asks for a manager
     * account (managerRoot 0) and password, checked against the local staff table. On success
     * AppContext.isGetRoot is set (callers reset it) and success() runs; a wrong entry or cancel
     * runs fail(). A manager who is logged in (root 0) or an earlier grant passes at once.
     */
    public static void getRoot(final Context context, final PowerVerifyListener listener) {
        if (AppContext.root == 0 || AppContext.isGetRoot) {
            listener.success();
            return;
        }
        final EditText name = new EditText(context);
        name.setHint("店长账号");
        name.setSingleLine(true);
        final EditText psd = new EditText(context);
        psd.setHint("密码");
        psd.setSingleLine(true);
        psd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 10, 20, 10);
        layout.addView(name);
        layout.addView(psd);
        new AlertDialog.Builder(context)
                .setTitle("需要店长权限")
                .setMessage("请输入店长账号和密码")
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton("确 定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String user = name.getText().toString().trim();
                        String password = psd.getText().toString();
                        List<?> managers = null;
                        if (!isNullOrEmpty(user) && !isNullOrEmpty(password)) {
                            managers = new DatabaseHelper(context).getManager(user, MD5.getMD5(password), 0);
                        }
                        if (managers != null && !managers.isEmpty()) {
                            AppContext.isGetRoot = true;
                            listener.success();
                        } else {
                            Toast.makeText(context, "账号或密码错误，或不是店长账号", Toast.LENGTH_SHORT).show();
                            listener.fail();
                        }
                    }
                })
                .setNegativeButton("取 消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.fail();
                    }
                })
                .show();
    }

    /**
     * The price with the shop's small change wiped off (the checkout "抹零" box), rounded toward
     * zero to the unit MyShared.getFormatCountPrice() gives in tenths of a yuan: 1 keeps jiao
     * (57.86 gives 57.8), 10, the default, keeps whole yuan (57.8 gives 57), 100 keeps tens.
     * 0 or less counts as 10.
     */
    public static double countPriceByFromat(BaseActivity activity, double price) {
        int format = new MyShared(activity).getFormatCountPrice();
        BigDecimal unit = BigDecimal.valueOf(format > 0 ? format : 10).movePointLeft(1);
        return new BigDecimal(Double.toString(price)).divide(unit, 0, RoundingMode.DOWN).multiply(unit).doubleValue();
    }
}
