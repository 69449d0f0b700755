/*
 * Keypad dialog that returns either a dish count with taste notes or, in KFC mode, an order number
 * typed as text. onCreate reads the intent flags and chooses the layout, then inView looks up the
 * views and wires the keypad. Outside KFC mode, getDish loads the dish and builds one button per
 * taste. Counts come from the keypad or from a scale whose reading arrives as text followed by
 * Enter. testParameterAndBackData validates the count and returns result 909 with count and taste,
 * or 910 with the number.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.UnitUtils;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;

public class MenuSetActivity extends Activity {
    @ViewInject(R.id.ms_count)
    private Button msCount;
    /**
     * False until the first keypad press, so the first digit replaces the preset count instead of
     * adding to it: with "1" shown, pressing 5 gives "5" and then 3 gives "53".
     */
    private boolean isPress;
    @ViewInject(R.id.dialog_ok)
    private Button dialogOk;
    @ViewInject(R.id.dialog_cancl)
    private Button dialogCancl;
    @ViewInject(R.id.ms_count1)
    private Button msCount1;
    @ViewInject(R.id.ms_count2)
    private Button msCount2;
    @ViewInject(R.id.ms_count3)
    private Button msCount3;
    @ViewInject(R.id.ms_count4)
    private Button msCount4;
    @ViewInject(R.id.ms_count5)
    private Button msCount5;
    @ViewInject(R.id.ms_count6)
    private Button msCount6;
    @ViewInject(R.id.ll_taste)
    private LinearLayout llTaste;
    @ViewInject(R.id.ms_taste_ed)
    private EditText editTaste;
    @ViewInject(R.id.scale_number)
    private EditText editScale;
    private Context context;
    private DishInfo dishInfo;
    /**
     * Together with dishReckon, this limits the count when the dish's amount is not -1.
     */
    private boolean isTakeDish;
    private float dishReckon;
    private String nums;
    private boolean isOnlyTaste;
    private boolean isOnlyShowNum;
    private RelativeLayout nineView;
    /**
     * In KFC mode no dish is loaded, so dishInfo stays null and the code checks isKfc before it
     * touches the dish.
     */
    private boolean isKfc;
    private String mTastes;
    @SuppressWarnings("unused")
    private int mCount;
    private TextView title;
    private TextView unitTxt;
    private MyShared myShared;
    private int staffId;
    private DatabaseHelper helper;
    private int dishId;

    View.OnClickListener numClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            onClickKey(view);
        }
    };
    /**
     * 秤录入监听
     */
    View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            return false;
        }
    };
    /**
     * OK runs validation and may set a result; both buttons then close the dialog.
     */
    View.OnClickListener jjClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_ok:
                    testParameterAndBackData();
                    break;
                default:
                    break;
            }
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden on open, since input comes from the keypad or the scale.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        ViewUtils.inject(this);
        myShared = new MyShared(this);
        helper = new DatabaseHelper(this);
        context = this;
        Intent intent = getIntent();
        // Read first because it chooses the layout and which extras apply.
        isKfc = intent.getBooleanExtra("isKfc", false);
        if (!isKfc) {
            setContentView(R.layout.menu_set_activity);
            dishId = intent.getIntExtra("dishId", 0);
            nums = intent.getStringExtra("nums");
            isOnlyTaste = intent.getBooleanExtra("is_only_tatse", false);
            isOnlyShowNum = intent.getBooleanExtra("is_only_num", false);
            dishReckon = intent.getFloatExtra("reckon", 0);
            isTakeDish = intent.getBooleanExtra("is_take_dish", false);
            inView();
            getDish();
        } else {
            setContentView(R.layout.menu_set_kfc_activity);
            inView();
            // KFC mode reuses the count display for the number and hides the taste editor and unit
            // label.
            title.setText("请输入单号");
            editTaste.setVisibility(View.GONE);
            unitTxt.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化布局
     */
    public void inView() {
        title = (TextView) findViewById(R.id.ment_set_title);
        unitTxt = (TextView) findViewById(R.id.ms_unit);
        llTaste = (LinearLayout) findViewById(R.id.ll_taste);
        editTaste = (EditText) findViewById(R.id.ms_taste_ed);
        editScale = (EditText) findViewById(R.id.scale_number);
        msCount = (Button) findViewById(R.id.ms_count);

        nineView = (RelativeLayout) findViewById(R.id.nine_view);
        // Both flags are read from the intent before inView runs; isOnlyTaste hides the keypad.
        if (isOnlyTaste) {
            nineView.setVisibility(View.GONE);
        }
        if (isOnlyShowNum) {
            editTaste.setVisibility(View.GONE);
        }
        // If the layout has no scale_number view, findViewById returns null and the exception is
        // swallowed, leaving no key listener.
        try {
            editScale.setOnKeyListener(keyListener);
        } catch (NullPointerException e) {

        }
        // A null or empty nums becomes "1"; KFC mode never sets nums, so it also starts at "1".
        if (OtherUtil.isNullOrEmpty(nums)) {
            nums = "1";
        }
        msCount.setText(nums);
        findViewById(R.id.ms_count1).setOnClickListener(numClick);
        findViewById(R.id.ms_count2).setOnClickListener(numClick);
        findViewById(R.id.ms_count3).setOnClickListener(numClick);
        findViewById(R.id.ms_count4).setOnClickListener(numClick);
        findViewById(R.id.ms_count5).setOnClickListener(numClick);
        findViewById(R.id.ms_count6).setOnClickListener(numClick);
        findViewById(R.id.ms_count7).setOnClickListener(numClick);
        findViewById(R.id.ms_count8).setOnClickListener(numClick);
        findViewById(R.id.ms_count9).setOnClickListener(numClick);
        findViewById(R.id.ms_count0).setOnClickListener(numClick);
        findViewById(R.id.ms_count_del).setOnClickListener(numClick);
        findViewById(R.id.ms_count_decimal).setOnClickListener(numClick);
        dialogOk = (Button) findViewById(R.id.dialog_ok);
        dialogOk.setOnClickListener(jjClick);
        findViewById(R.id.dialog_cancl).setOnClickListener(jjClick);
    }

    public void getDish() {
        inView();
        // The dish row supplies the title, unit name and tastes; the later lines assume both the
        // row and its tastes are non-null.
        dishInfo = helper.getDishById(dishId);
        title.setText(dishInfo.getName());
        unitTxt.setText(dishInfo.getUnitCodename());
        mTastes = dishInfo.getTastes();
        // An empty tastes string builds no buttons.
        if (!mTastes.equals("")) {
            initTastes();
        }
    }

    /**
     * 加载口味按钮
     */
    private void initTastes() {
        if (llTaste == null) {
            llTaste = (LinearLayout) findViewById(R.id.ll_taste);

        }
        // Each comma-separated taste becomes a button tagged with its own text; "mild,hot" gives
        // two buttons.
        String[] tastes = mTastes.split(",");
        for (int i = 0; i < tastes.length; i++) {

            Button button = new Button(context);
            button.setText(tastes[i]);
            button.setBackgroundResource(R.drawable.button_white);
            button.setTextColor(getResources().getColor(R.color.black));
            // -2 is WRAP_CONTENT for both width and height; the left margin of 10 is in pixels.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMargins(10, 0, 0, 0);
            button.setTextSize(22);
            button.setLayoutParams(lp);
            button.setTag(tastes[i]);
            llTaste.addView(button);
            button.setOnClickListener(click);
        }

    }

    /**
     * 按钮监听事件 口味
     */
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Appends the tapped taste with a comma separator: an empty field plus "hot" gives
            // "hot", and then "salt" gives "hot,salt". contains is a substring test, so a taste
            // whose text already appears inside the field is not added.
            String s = editTaste.getText().toString();
            if (!s.contains(v.getTag().toString())) {
                if (s.equals("")) {
                    s = v.getTag().toString();
                } else {

                    s += "," + v.getTag();
                }
                editTaste.setText(s);
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LogAndToast.i("event.getKeyCode()=" + event.getKeyCode());
        // Key code 66 is Enter and ends a scale reading; it is taken over only outside KFC mode
        // and is then always consumed.
        if (event.getKeyCode() == 66 && !isKfc) {
            // Full-width full stops become ".", and full-width plus signs are removed before
            // parsing.
            String scale = editScale.getText().toString().trim()
                    .replace("。", ".").replace("＋", "");
            LogAndToast.i("dian zi  cheng " + scale);
            double s = 0.0d;
            try {
                s = Double.parseDouble(scale);
            } catch (NumberFormatException e) {
                // An unparsable reading is consumed and left in the field.
                return true;
            }
            // Unit codes 1, 2 and 3 convert the reading from grams with the matching UnitUtils
            // method; any other code keeps the raw value.
            switch (dishInfo.getUnitCode()) {
                case 1:
                    s = UnitUtils.gToKg(s);
                    break;
                case 2:
                    s = UnitUtils.gToJin(s);
                    break;
                case 3:
                    s = UnitUtils.gToLiang(s);
                    break;

                default:
                    break;
            }

            // Rounded to two decimals, so 0.4567 shows as "0.46".
            String valuestr = String.format("%.2f", s);
            msCount.setText(String.valueOf(valuestr));
            editScale.setText("");
            // Submits right away; a valid count sets the result and closes the dialog.
            testParameterAndBackData();

        } else {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    /**
     * 按钮监听事件
     */
    private void onClickKey(View view) {
        Button key = (Button) view;
        // Delete and decimal always edit the current text; digits add to it only after an earlier
        // press.
        if (isPress || view.getId() == R.id.ms_count_del
                || view.getId() == R.id.ms_count_decimal) {
            String num_str = msCount.getText().toString();

            switch (view.getId()) {
                case R.id.ms_count1:
                    num_str += "1";
                    break;
                case R.id.ms_count2:
                    num_str += "2";
                    break;
                case R.id.ms_count3:
                    num_str += "3";
                    break;
                case R.id.ms_count4:
                    num_str += "4";
                    break;
                case R.id.ms_count5:
                    num_str += "5";
                    break;
                case R.id.ms_count6:
                    num_str += "6";
                    break;
                case R.id.ms_count7:
                    num_str += "7";
                    break;
                case R.id.ms_count8:
                    num_str += "8";
                    break;
                case R.id.ms_count9:
                    num_str += "9";
                    break;
                case R.id.ms_count0:
                    num_str += "0";
                    break;
                case R.id.ms_count_decimal:
                    // 只有按重量计的单位允许输入小数
                    if (!isKfc && !num_str.contains(".")
                            && (dishInfo.getUnitCode() == 2
                            || dishInfo.getUnitCode() == 1
                            || dishInfo.getUnitCode() == 3)) {
                        // An empty field becomes "0." when the point is pressed; only one point is
                        // allowed, and never in KFC mode.
                        if (OtherUtil.isNullOrEmpty(num_str)) {
                            num_str = "0";
                        }
                        num_str += ".";
                    }
                    break;
                case R.id.ms_count_del:
                    // Delete on empty text does nothing.
                    if (num_str.length() > 0) {
                        num_str = num_str.substring(0, num_str.length() - 1);
                    }
                    break;
            }
            msCount.setText(num_str);
        } else {
            // The first digit press replaces the preset text with the button's label.
            msCount.setText(key.getText());
        }
        isPress = true;
    }

    /**
     * 数量，口味 回传的调整
     */
    private void testParameterAndBackData() {

        // Empty text or a lone "." is refused with a toast.
        if (msCount.getText().toString().equals("")
                || msCount.getText().toString().equals(".")) {
            if (isKfc) {
                LogAndToast.tt(context, "请输入编号");
            } else {
                LogAndToast.tt(context, "请选择数量");
            }
        } else {
            Intent i = new Intent();
            if (isKfc) {
                // The number is returned as raw text under result code 910; closing is left to
                // jjClick.
                i.putExtra("number", msCount.getText().toString());

                setResult(910, i);
            } else {
                // A trailing point still parses, so "5." gives 5.0.
                float num_f = Float.parseFloat(msCount.getText().toString());
                if (num_f < 0) {
                    LogAndToast.tt(context, "请选择正确的数量");
                } else {
                    // Accepted when the dish's amount is -1, when isTakeDish is false, or when the
                    // count is at most dishReckon: with dishReckon 3, a count of 3 passes and 3.5
                    // is refused.
                    if (dishInfo.getAmount() == -1 || !isTakeDish
                            || !(num_f > dishReckon)) {
                        // In taste-only mode the count is left out, so the caller keeps its own
                        // count.
                        if (!isOnlyTaste) {
                            i.putExtra("count", msCount.getText().toString());
                        }
                        i.putExtra("taste", editTaste.getText().toString());
                        setResult(909, i);
                        finish();
                    } else {
                        LogAndToast.tt(
                                context,
                                "请选择正确的数量,该菜品还剩余 " + dishReckon
                                        + dishInfo.getUnitCodename());
                    }
                }

            }
        }
    }

}
