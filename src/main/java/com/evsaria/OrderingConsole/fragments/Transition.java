/*
 * Shows a manager's settlement report in one of three modes chosen by the "stat" argument:
 * handover reconciliation (1), daily settlement (2), or monthly settlement (any other value).
 * initView sets up the screen and starts getData, which posts the manager id, mode and a time
 * range to the managertrans endpoint. The response handler sends a stat of 4 to parseYue and every
 * other value to parseJson. parseJson fills jsonSB and posts message 0, which shows the text and
 * locks the credential inputs; parseYue fills yueSB and the per-day arrays, then updateSizeInfo
 * posts message 1, which shows the summary and draws a stacked bar chart. The print button sends
 * the title, jsonSB and, for stat 4, yueSB to a network printer on a worker thread.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.MD5;
import com.evsaria.OrderingConsole.managerData.info.ManagerInfo;
import com.evsaria.OrderingConsole.managerUI.LoginActivity;
import com.evsaria.OrderingConsole.managerUI.MyActivity;
import com.evsaria.util.NetworkPrinter;
import com.evsaria.util.TextAlign;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transition extends Fragment {
    /**
     * Text of the report built by parseJson; handler message 0 shows it, and it is printed after
     * the title in every mode.
     */
    private StringBuffer jsonSB = new StringBuffer();
    /**
     * Monthly summary built by parseYue, which clears it before each rebuild; handler message 1
     * shows it, and it is printed only when stat is 4.
     */
    private StringBuffer yueSB = new StringBuffer();
    private Context context;
    DatabaseHelper helper;
    private View view;
    EditText name, psdd;
    /**
     * Mode read from the fragment arguments: 1 for handover, 2 for daily, any other value for
     * monthly. It is also sent to the server as "state", and only a value of 4 sends the response
     * to parseYue.
     */
    private int stat;
    /**
     * Credentials captured from tran_user and tran_psd when tran_sub is clicked, then checked by
     * managerLogin.
     */
    private String user, psd;
    private Button searchBtn;
    private TextView startTimeTv, endTimeTv;
    private LinearLayout lay;
    private String[] datelabel;
    private LinearLayout monthSearchLl, hisGraphLl;
    private MyShared myShared;
    /**
     * Bar height in pixels for each day, one per entry of netSal, scaled against highest by
     * updateSizeInfo and read by BSAdapter.
     */
    private int[] netheight;
    /**
     * Per-day series from parseYue, indexed by position in "result": netSal is cash alone and
     * netSal3 is member consumption. netSal2 adds card to netSal3, and netSal1 adds cash to
     * netSal2, so each array is a running total of the next one.
     */
    private double[] netSal, netSal1, netSal2, netSal3;
    /**
     * Reference amount for bar heights in updateSizeInfo: a day whose cash equals 2000 gets the
     * full available height h.
     */
    private double highest = 2000;
    private RelativeLayout rl, login;
    /**
     * Heading printed large and centered at the top of each printout, set in initView from the
     * mode.
     */
    private String printTit;
    /**
     * Bound to the looper of the thread that constructs the fragment; parseJson posts message 0
     * and updateSizeInfo posts message 1 once their data is ready.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // The text view is looked up on every message, so the fragment's view must already be
            // inflated when a message arrives.
            TextView textView = (TextView) view.findViewById(R.id.transition_body);
            switch (msg.what) {
                // Single-range report: show jsonSB and disable both credential inputs so they can
                // no longer be edited.
                case 0:
                    textView.setText(jsonSB.toString());
                    name.setEnabled(false);
                    psdd.setEnabled(false);
                    break;
                // Monthly report: the three cumulative arrays are passed in the order of setHis's
                // titles (cash, card, member), so series 0 holds each day's largest value.
                case 1:
                    textView.setText(yueSB.toString());
                    java.util.List<double[]> lisData = new ArrayList<double[]>();
                    lisData.add(netSal1);
                    lisData.add(netSal2);
                    lisData.add(netSal3);
                    setHis(lisData);
                    break;
            }
        }
    };
    /**
     * One listener serves every clickable control in the layout and dispatches on the view id;
     * initView attaches it.
     */
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tran_start_time:
                    showDialogTime(startTimeTv);
                    break;
                case R.id.tran_end_time:
                    showDialogTime(endTimeTv);
                    break;
                case R.id.tran_search_btn://查询
                    // Both dates are parsed as yyyy-MM-dd, the format that initView and
                    // showDialogTime write into these views.
                    String startTime = startTimeTv.getText().toString();
                    String endTime = endTimeTv.getText().toString();
                    long startTimeLong = TimeUtil.getDateTimeToLong(startTime,
                            "yyyy-MM-dd");
                    long endTimeLong = TimeUtil.getDateTimeToLong(endTime,
                            "yyyy-MM-dd");
                    // The end date is checked against the current instant first, then the order of
                    // the two dates. Only a range that passes both checks reaches getData;
                    // otherwise a toast names the rule that failed.
                    if (endTimeLong > System.currentTimeMillis()) {
                        LogAndToast.tt(getActivity(), "结束日期不得大于当天日期");
                    } else if (startTimeLong > endTimeLong) {
                        LogAndToast.tt(getActivity(), "开始日期不得大于结束日期");
                    } else {
                        getData(startTimeLong, endTimeLong);
                    }
                    break;
                // Manager check: both fields must be non-empty before they are stored and looked
                // up, and creatPD runs before the lookup.
                case R.id.tran_sub:
                    if (OtherUtil.isNullOrEmpty(name.getText().toString())
                            || OtherUtil.isNullOrEmpty(psdd.getText().toString())) {
                        LogAndToast.tt(context, "请输入用户名和密码！");
                    } else {
                        user = name.getText().toString();
                        psd = psdd.getText().toString();
                        OtherUtil.creatPD(context);
                        sub();
                    }
                    break;
                // In handover mode (stat 1) the button also ends the session: it saves now as the
                // login time, opens LoginActivity, finishes the host activity and sets MANAGER_ID
                // to -1. The print thread below still starts in every mode.
                case R.id.tran_print:
                    if (stat == 1) {
                        myShared.saveLoginTime(System.currentTimeMillis());
                        startActivity(new Intent(context, LoginActivity.class));
                        getActivity().finish();
                        AppContext.MANAGER_ID = -1;
                    }
                    // Printing runs on a new thread so the click returns at once; the thread reads
                    // printTit, yueSB and jsonSB as they are when it runs.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            // The printer address comes from the database helper's getkitIP,
                            // called with key -101.
                            NetworkPrinter printer = new NetworkPrinter(
                                    helper.getkitIP(-101));
                            printer.println(printTit, 2, false, TextAlign.CENTER);
                            // Only stat 4 prints the monthly summary, and it goes before jsonSB.
                            if (stat == 4) {
                                printer.println(yueSB.toString());
                            }
                            printer.println(jsonSB.toString());
                            printer.close();

                        }
                    }.start();
                    break;
                // Closing pops the top entry of MyActivity's shared fragment back stack.
                case R.id.tran_close:
                    MyActivity.fragmentManager.popBackStack();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the view, the database helper and the mode, then hands over to initView. The fragment
     * must be created with an arguments Bundle; a missing "stat" reads as 0, which selects the
     * monthly branch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fg_transition, container, false);
        context = getActivity();
        helper = new DatabaseHelper(context);
        stat = getArguments().getInt("stat");
        initView();

        return view;
    }

    /**
     * Binds the controls, attaches the shared click listener and starts the first load for the
     * current mode. The listeners are attached before the mode branch because the monthly branch
     * calls searchBtn.callOnClick, which reaches the listener only once it is set.
     */
    private void initView() {
        searchBtn = (Button) view.findViewById(R.id.tran_search_btn);//月结的时间选择
        startTimeTv = (TextView) view.findViewById(R.id.tran_start_time);
        endTimeTv = (TextView) view.findViewById(R.id.tran_end_time);
        // Default range: the end is today and the start comes from TimeUtil.lastMonth(1).
        endTimeTv
                .setText(TimeUtil.getTime2String(System.currentTimeMillis(), "yyyy-MM-dd"));
        startTimeTv.setText(TimeUtil.lastMonth(1));
        monthSearchLl = (LinearLayout) view.findViewById(R.id.month_search_ll);
        lay = (LinearLayout) view.findViewById(R.id.linearlay);
        hisGraphLl = (LinearLayout) view.findViewById(R.id.his_graph);
        TextView title = (TextView) view.findViewById(R.id.title);
        name = (EditText) view.findViewById(R.id.tran_user);
        psdd = (EditText) view.findViewById(R.id.tran_psd);
        rl = (RelativeLayout) view.findViewById(R.id.tran_rl);
        login = (RelativeLayout) view.findViewById(R.id.tran_login);
        Button sub = (Button) view.findViewById(R.id.tran_sub);
        Button print = (Button) view.findViewById(R.id.tran_print);
        Button close = (Button) view.findViewById(R.id.tran_close);
        sub.setOnClickListener(click);
        print.setOnClickListener(click);
        close.setOnClickListener(click);
        searchBtn.setOnClickListener(click);
        startTimeTv.setOnClickListener(click);
        endTimeTv.setOnClickListener(click);
        // For handover and daily modes, the range runs from the last saved login time up to now.
        myShared = new MyShared(context);
        long startTime = myShared.getLoginTime();
        // Handover mode hides the month range picker and keeps the print button's layout label;
        // daily and monthly modes relabel it.
        if (stat == 1) {
            getData(startTime, System.currentTimeMillis());
            monthSearchLl.setVisibility(View.GONE);
            title.setText("交班对账");
            printTit = "交班单";
        } else if (stat == 2) {
            getData(startTime, System.currentTimeMillis());
            monthSearchLl.setVisibility(View.GONE);
            title.setText("日结账");
            printTit = "日结单";
            print.setText("打印");
        } else {
            // Monthly mode triggers a search click, so the default range goes through the same
            // date checks before getData runs.
            searchBtn.callOnClick();
            monthSearchLl.setVisibility(View.VISIBLE);
            title.setText("月结账");
            printTit = "月结单";
            print.setText("打印");
        }
    }

    /**
     * Builds a handover dialog that asks the incoming user for a name and password. On confirm it
     * looks the pair up locally and, if a match is found, makes that manager the current session.
     * setOrientation(1) is LinearLayout.VERTICAL, which stacks the two inputs.
     */
    private void creatLogin() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(1);
        final EditText uName = new EditText(context);
        uName.setHint("用户名");
        final EditText uPsd = new EditText(context);
        uPsd.setHint("密码");
        uName.setBackgroundResource(R.drawable.login_edit_normal);
        uPsd.setBackgroundResource(R.drawable.login_edit_normal);
        builder.setTitle("交接班");
        layout.addView(uName);
        layout.addView(uPsd);
        layout.setPadding(10, 1, 10, 5);
        builder.setMessage("请输入接班用户名和密码");
        builder.setView(layout);
        builder.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (OtherUtil.isNullOrEmpty(uName.getText().toString())
                        || OtherUtil.isNullOrEmpty(uPsd.getText().toString())) {
                    LogAndToast.tt(context, "请输入完整信息！");
                } else {
                    // The password is hashed with MD5 before the lookup, so the database is
                    // queried with the hash, not the typed text.
                    String md5Psd = MD5.getMD5(uPsd.getText().toString());
                    List<ManagerInfo> list = helper.getManager(uName.getText()
                            .toString(), md5Psd);
                    // A non-null list is taken to hold at least one manager; its first entry
                    // supplies every AppContext session field.
                    if (list != null) {
                        LogAndToast.tt(context, list.get(0).getRealName()
                                + " 登录成功！");
                        AppContext.USER_NAME = list.get(0).getLoginName();
                        AppContext.MANAGER_ID = list.get(0).getManagerId();
                        AppContext.USER_PART = list.get(0).getLoginPass();
                        AppContext.USER_STATE = list.get(0).getStat();
                        AppContext.REAL_NAME = list.get(0).getRealName();
                        AppContext.shopId = list.get(0).getRestaurantId();
                        AppContext.root = list.get(0).getManagerRoot();
                        // Saving now as the login time makes the next handover or daily report
                        // start from this login; the fragment is then popped.
                        MyShared myShared = new MyShared(context);
                        myShared.saveLoginTime(System.currentTimeMillis());
                        MyActivity.fragmentManager.popBackStack();
                    }
                }
            }
        });
        // Cancel has no listener, so it only dismisses the dialog.
        builder.setNeutralButton("取 消", null);
        android.app.AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Delegates straight to managerLogin, using the user and psd fields set by the click handler.
     */
    private void sub() {
        managerLogin();
    }

    /**
     * Looks the manager up by name and MD5 of the password. A null result means no match; a match
     * whose root is not 0 is refused with a toast. A match with root 0 shows no message here.
     */
    private void managerLogin() {
        List<ManagerInfo> list = helper.getManager(user, MD5.getMD5(psd));
        if (list != null) {
            if (list.get(0).getManagerRoot() != 0) {
                LogAndToast.t(context, "请用管理员登陆！");
            }
        } else {
            LogAndToast.t(context, "用户名或密码错误！");
        }
    }

    /**
     * Switches from the login panel to the report panel, shows a progress dialog and posts the
     * range to the managertrans endpoint as multipart string fields. Both times are epoch
     * milliseconds, and the end time goes under the key "datetime".
     */
    private void getData(long startTime, long endTime) {
        rl.setVisibility(View.VISIBLE);
        login.setVisibility(View.GONE);
        OtherUtil.creatPD(context);
        Log.i("12345", "startTime=" + startTime);
        Log.i("12345", "endTime=" + endTime);
        Log.i("12345", "managerId=" + AppContext.MANAGER_ID);
        Log.i("12345", "state=" + stat);
        MultipartFormDataBody body = new MultipartFormDataBody();

        body.addStringPart("managerId", AppContext.MANAGER_ID + "");
        body.addStringPart("state", stat + "");
        body.addStringPart("startTime", startTime + "");
        body.addStringPart("datetime", endTime + "");

        // The response arrives as a JSON string under "json" in the message data. The progress
        // dialog is stopped first, so it closes whether or not parsing succeeds.
        new AsyncHttp(Constants.managertrans, body) {

            @Override
            public boolean handleMessage(Message msg) {
                OtherUtil.stopPD();
                LogAndToast.i("managertrans" + msg.getData().getString("json"));
                try {
                    JSONObject jsonObject = new JSONObject(msg.getData().getString(
                            "json"));
                    // Code 1 means success; any other code shows the server's msg. A JSONException
                    // is only printed, leaving the previous report on screen.
                    if (jsonObject.getInt("code") == 1) {
                        // Only stat 4 is parsed as a multi-day result; every other value takes the
                        // single-range path.
                        if (stat == 4) {
                            Log.i("1234", "jsonObject=" + jsonObject.toString());
                            parseYue(jsonObject);
                        } else {
                            Log.i("1234", "jsonObject=" + jsonObject.toString());
                            parseJson(jsonObject);
                        }
                    } else {
                        LogAndToast.tt(getActivity(), jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return super.handleMessage(msg);
            }

        };
    }

    /**
     * Rebuilds yueSB from the response totals, fills the per-day arrays from "result", then calls
     * updateSizeInfo. All arrays are reallocated to the length of "result", so an empty array
     * gives empty series and a summary with no days.
     */
    private void parseYue(JSONObject jsonObject) {
        try {
            JSONObject total = jsonObject.getJSONObject("total");
            // Clearing first keeps repeated searches from piling up summaries.
            if (yueSB.length() > 0) {
                yueSB = yueSB.delete(0, yueSB.length());
            }
            yueSB.append("月消费统计：");
            // The summary repeats the range shown in the date views, not a range returned by the
            // server.
            yueSB
                    .append("\n" + startTimeTv.getText().toString() + "~" + endTimeTv.getText().toString());
            yueSB.append("\n现金：" + total.getString("membercash"));
            yueSB.append("\n刷   卡：" + total.getString("memebercard"));
            yueSB.append("\n会员充值：" + total.getString("memberRecharge"));
            yueSB.append("\n会员消费：" + total.getString("memberConsume"));
            JSONArray array = jsonObject.getJSONArray("result");
            int size = array.length();
            netheight = new int[size];
            netSal = new double[size];
            netSal1 = new double[size];
            netSal2 = new double[size];
            netSal3 = new double[size];
            datelabel = new String[size];

            // Each day fills the same index in every array. Example: cash 100, card 50 and member
            // consumption 30 give netSal 100, netSal3 30, netSal2 80 and netSal1 180.
            for (int i = 0; i < size; i++) {
                JSONObject object = array.getJSONObject(i);
                netSal[i] = Double.valueOf(object.getString("membercash"));
                netSal3[i] = Double.valueOf(object.getString("memberConsume"));
                netSal2[i] = netSal3[i] + Double.valueOf(object.getString("memebercard"));
                netSal1[i] = netSal2[i] + Double.valueOf(object.getString("membercash"));
                String dateStr = object.getString("today");
                // The label keeps what follows the first dash and replaces the remaining dashes
                // with slashes, so a year-month-day string becomes month/day.
                String dateStr2 = dateStr.substring(dateStr.indexOf("-") + 1);
                datelabel[i] = dateStr2.replace("-", "/");
                LogAndToast.i(datelabel[i] + ":" + netSal[i]);
            }
            // updateSizeInfo must run after the arrays are filled, because it reads netSal and
            // writes netheight before posting message 1.
            updateSizeInfo();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the first entry of "result", appends a receipt-style report to jsonSB with CRLF
     * line breaks, then posts message 0. Amounts are parsed from strings, so a non-numeric value
     * throws NumberFormatException, which the JSONException catch does not handle.
     */
    private void parseJson(JSONObject jsonObject) {
        try {
            JSONArray array = jsonObject.getJSONArray("result");
            JSONObject object = array.getJSONObject(0);
            double cash = Double.parseDouble(object.getString("membercash"));
            double card = Double.parseDouble(object.getString("memebercard"));
            double memberConsume = Double.parseDouble(object
                    .getString("memberConsume"));
            double free = Double.parseDouble(object.getString("freeOrderMoney"));
            double coupon = Double.parseDouble(object.getString("couponMoney"));
            double memberCash = Double.parseDouble(object
                    .getString("memberRechargecash"));
            double memberCard = Double.parseDouble(object
                    .getString("memberRechargecard"));
            jsonSB.append("\r\n收银员：" + AppContext.REAL_NAME);
            jsonSB.append("\r\n");
            jsonSB.append("\r\n开始时间：" + object.getString("loginTime"));
            jsonSB.append("\r\n结束时间：" + object.getString("loginOutTime"));
            jsonSB.append("\r\n");
            // The business total combines cash, card, member consumption, free-order and coupon
            // amounts through nested Arith.jia calls. Recharges are left out of it and reported in
            // their own block below.
            jsonSB.append("\r\n营业实收共计：￥"
                    + Arith.jia(cash,
                    Arith.jia(Arith.jia(card, memberConsume),
                            Arith.jia(free, coupon)))
            );
            jsonSB.append("\r\n现   金：￥" + cash);
            jsonSB.append("\r\n刷   卡：￥" + card);
            // These three lines print the raw strings from the response, not the parsed doubles.
            jsonSB.append("\r\n会员消费：￥" + object.getString("memberConsume"));
            jsonSB.append("\r\n优 惠 劵：￥" + object.getString("couponMoney"));
            jsonSB.append("\r\n其 它 项：￥" + object.getString("freeOrderMoney"));
            jsonSB.append("\r\n");
            jsonSB.append("\r\n会员充值共计：￥" + Arith.jia(memberCard, memberCash));
            jsonSB.append("\r\n现金充值：￥" + memberCash);
            jsonSB.append("\r\n刷卡充值：￥" + memberCard);
            jsonSB.append("\r\n");
            // The closing totals pair each payment method with its recharge counterpart: cash with
            // cash recharge, card with card recharge.
            jsonSB.append("\r\n现金总额：￥" + Arith.jia(cash, memberCash));
            jsonSB.append("\r\n刷卡总额：￥" + Arith.jia(card, memberCard));
            handler.sendEmptyMessage(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks an available bar height h from the lay container and scales each day's cash into
     * netheight. Portrait uses half the height and landscape 0.3 of it, falling back to 200 or 130
     * when the layout reports 0. Example: portrait, height 0, cash 500 gives h 200 and a bar of
     * 200 * 500 / 2000 = 50.
     */
    private void updateSizeInfo() {
        int h;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            h = (int) (lay.getHeight() * 0.5);
            if (h == 0) {
                h = 200;
            }
        } else {
            h = (int) (lay.getHeight() * 0.3);
            if (h == 0) {
                h = 130;
            }
        }
        for (int i = 0; i < netSal.length; i++) {
            // The int cast truncates toward zero, and cash above highest gives a bar taller than
            // h.
            netheight[i] = (int) ((h * netSal[i]) / highest);
            LogAndToast.i("net width[i] " + netheight[i]);
        }
        // Drawing happens in the handler, once the heights are ready.
        handler.sendEmptyMessage(1);
    }

    /**
     * List adapter that draws one row per entry: bar height from netheight, the date label, and
     * cash formatted to at most two decimals. getItem always returns null and getItemId always 0.
     * The count comes from the constructor's array, which must be no longer than netheight,
     * datelabel and netSal, because rows index all three by position.
     */
    private class BSAdapter extends BaseAdapter {
        Context cntx;
        String[] array;

        public BSAdapter(Context context, String[] arr) {
            cntx = context;
            array = arr;
        }

        @Override
        public int getCount() {
            return array.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not reused. Inflation uses
            // the fragment's context field rather than cntx.
            View row = LayoutInflater.from(context).inflate(R.layout.simplerow,
                    null);
            DecimalFormat df = new DecimalFormat("#.##");
            TextView title = (TextView) row.findViewById(R.id.title);
            TextView tvcol1 = (TextView) row.findViewById(R.id.colortext01);
            TextView tvcol2 = (TextView) row.findViewById(R.id.colortext02);
            TextView view = (TextView) row.findViewById(R.id.text01);
            TextView nt = (TextView) row.findViewById(R.id.text02);
            // tvcol2 serves as the bar and takes the scaled height; the click listener on tvcol1
            // does nothing.
            tvcol2.setHeight(netheight[position]);
            title.setText(datelabel[position]);
            nt.setText("￥" + df.format(netSal[position]));
            tvcol1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            return row;
        }

    }

    /**
     * Draws the three series as a stacked bar chart into hisGraphLl, replacing any earlier chart.
     * Each array in the list must be at least as long as the first, because the loops index all
     * three by its positions.
     */
    private void setHis(List<double[]> listVslues) {
        // The y-axis top is the largest per-day sum of the three arrays, raised to 2000 if lower,
        // otherwise given 200 of headroom. Example: 180, 80 and 30 sum to 290, so the top is 2000;
        // a sum of 2500 gives 2700.
        double maxMoney = 0;
        for (int i = 0; i < listVslues.get(0).length; i++) {
            double index = listVslues.get(0)[i] + listVslues.get(1)[i] + listVslues.get(2)[i];
            if (index > maxMoney) {
                maxMoney = index;
            }
        }
        if (maxMoney < 2000) {
            maxMoney = 2000;
        } else {
            maxMoney = maxMoney + 200;
        }

        // At most 20 bars fit the initial x-range of 0.5 to 0.5 + length. With 31 days the view
        // opens on 0.5 to 20.5, and horizontal panning reaches the rest, up to 31.5.
        double length;
        if (listVslues.get(0).length > 20) {
            length = 20;
        } else {
            length = listVslues.get(0).length;
        }
        String[] titles = new String[3];
        titles[0] = "现金";
        titles[1] = "刷卡";
        titles[2] = "会员";
        int[] colors = new int[3];
        colors[0] = Color.BLUE;
        colors[1] = Color.CYAN;
        colors[2] = Color.RED;
        XYMultipleSeriesRenderer renderer = buildBarRenderer(colors);
        setChartSettings(renderer, "店铺消费统计", "时间", "消费金额", 0.5, 0.5 + length, 0,
                maxMoney, Color.GRAY, Color.LTGRAY);
        // Only the first series, the cumulative total, shows value labels on its bars.
        renderer.getSeriesRendererAt(0).setDisplayChartValues(true);
        renderer.getSeriesRendererAt(1).setDisplayChartValues(false);
        renderer.getSeriesRendererAt(2).setDisplayChartValues(false);
        // Setting numeric x labels to 0 leaves only the date text labels added below.
        renderer.setXLabels(0);
        for (int i = 0; i < datelabel.length; i++) {
            renderer.addXTextLabel(i, datelabel[i]);
        }
        renderer.setYLabels(5);
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        // Panning is horizontal only and bounded to the data range, and zoom is off.
        renderer.setPanEnabled(true, false);
        renderer.setPanLimits(new double[]{0.5, listVslues.get(0).length + 0.5, 0, maxMoney});
        renderer.setZoomEnabled(false);
        renderer.setZoomRate(1.1f);
        renderer.setBarSpacing(0.5);
        // Series order follows the titles and colors arrays, and the list order determines which
        // array goes with each title.
        View chart = ChartFactory.getBarChartView(getActivity(),
                buildBarDataset(titles, listVslues), renderer, BarChart.Type.STACKED);
        // The old chart view is removed so repeated searches do not stack extra charts in the
        // container.
        hisGraphLl.removeAllViews();
        hisGraphLl.addView(chart);
    }

    /**
     * Applies the title, transparent background and margins, 30-degree x labels and the fixed axis
     * ranges passed by the caller.
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title,
                                    String xTitle, String yTitle, double xMin, double xMax, double yMin,
                                    double yMax, int axesColor, int labelsColor) {
        renderer.setChartTitle(title);
        renderer.setMargins(new int[]{30, 30, 15, 15});
        // An alpha of 0 makes the margin area fully transparent.
        renderer.setMarginsColor(Color.argb(0x00, 0xff, 0, 0));
        renderer.setBackgroundColor(Color.TRANSPARENT);
        renderer.setApplyBackgroundColor(true);
        renderer.setXLabelsAngle(30);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
    }

    /**
     * Pairs titles[i] with values.get(i) and turns each array into a category series whose points
     * follow array order; values must hold at least as many arrays as there are titles.
     */
    protected org.achartengine.model.XYMultipleSeriesDataset buildBarDataset(
            String[] titles, List<double[]> values) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            CategorySeries series = new CategorySeries(titles[i]);
            double[] v = values.get(i);
            int seriesLength = v.length;
            for (int k = 0; k < seriesLength; k++) {
                series.add(v[k]);
            }
            dataset.addSeries(series.toXYSeries());
        }
        return dataset;
    }

    /**
     * Creates one series renderer per color in array order, so series i is painted colors[i]; the
     * number of renderers must match the dataset's series count.
     */
    protected XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setAxisTitleTextSize(16);
        renderer.setChartTitleTextSize(20);
        renderer.setLabelsTextSize(15);
        renderer.setLegendTextSize(15);
        int length = colors.length;
        for (int i = 0; i < length; i++) {
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(colors[i]);
            renderer.addSeriesRenderer(r);
        }
        return renderer;
    }

    /**
     * Shows a date picker opened on today and, on confirm, writes the chosen date into the given
     * view as year-month-day.
     */
    private void showDialogTime(final TextView textView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(), R.layout.dialog_date_time, null);
        final DatePicker datePicker = (DatePicker) view
                .findViewById(R.id.date_picker);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH), null);
        builder.setView(view);
        builder.setTitle("选取时间");
        builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                datePicker.clearFocus();
                dialog.cancel();
                // DatePicker months are 0-based, so 1 is added before padding; the result matches
                // the yyyy-MM-dd pattern that the search click parses.
                String pickTime = datePicker.getYear() + "-"
                        + TimeUtil.Timezerofill((datePicker.getMonth() + 1)) + "-"
                        + TimeUtil.Timezerofill(datePicker.getDayOfMonth());
                textView.setText(pickTime);
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }
}
