/*
 * Runs the settings screen, which has three panels chosen by the type field. Panel 1 lists
 * data-sync rows with their last sync times and runs OneKeyUpdata on a background thread. Panel 2
 * holds system option checkboxes and the dish reckon editor, where a category list drives a dish
 * list and each chosen dish gets a count from MenuSetActivity before being written to the database
 * and a reckon file. Panel 3 lists kitchen printers and starts one TestPrinter thread per
 * qualifying printer. Each thread writes into the shared kitchenStateList and posts to handler1 so
 * the list redraws on the main thread.
 */
package com.evsaria.OrderingConsole.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.SyncFileUtils;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.Utils.UIUtils;
import com.evsaria.OrderingConsole.Utils.printer.RTPrinter;
import com.evsaria.OrderingConsole.api.ApiParam;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.LanHelper;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.http.OneKeyUpdata;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.DishTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.info.MacInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;
import com.evsaria.OrderingConsole.myView.T9KeyBoard;
import com.posin.device.Printer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置界面
 */
@ContentView(R.layout.setting_activity)
public class SettingActivity extends BaseActivity {

    @ViewInject(R.id.sab_sys)
    Button btnSys;
    @ViewInject(R.id.sab_data)
    Button btnData;
    @ViewInject(R.id.snack_type)
    private ListView typeLv;
    @ViewInject(R.id.snack_selected)
    private ListView listSelected;
    @ViewInject(R.id.snack_type_name)
    private TextView typeName;
    @ViewInject(R.id.snack_menu)
    private ListView menuLv;
    @ViewInject(R.id.snack_tishi)
    private ImageView tishi;
    @ViewInject(R.id.snack_select_count)
    private TextView menuCount;
    @ViewInject(R.id.snack_select_price)
    private TextView menuPrice;
    @ViewInject(R.id.iv_line)
    private ImageView line;
    @ViewInject(R.id.t9_key)
    private T9KeyBoard t9KeyBoard;
    private int managerId;

    @ViewInject(R.id.donot_iv)
    ImageView doNot;
    /**
     * These two are looked up in getAll rather than injected, and are reassigned on every getAll
     * call.
     */
    TextView UpText;
    ProgressBar upPD;
    @ViewInject(R.id.sab_print)
    Button btnPrint;
    @ViewInject(R.id.setting_data_lv)
    ListView dataLv;
    @ViewInject(R.id.setting_1)
    View s1;
    @ViewInject(R.id.setting_2)
    View s2;
    @ViewInject(R.id.setting_3)
    View s3;

    private MyShared myShared;
    private LanHelper lanHelper;
    private int typeID;
    /**
     * Read by initData to choose which panel to show and initialise; the tab buttons change it
     * before calling initData again.
     */
    private int type = 1;// 1:数据 2:系统 3:打印设置
    int tag;

    /**
     * Loaded from a resource array only in the type 1 branch of initData; DataSetAdapter.getCount
     * reads its length, so that branch must run before the data list is drawn.
     */
    String[] dataStr;
    /**
     * Option flags from MyShared, one per checkbox, in the same order as the menuCk array in
     * initView2; changeListener flips one entry and saves the whole array.
     */
    private int[] check;

    private Context context;
    private MenuAdapter menuAdapter;
    private DishTypeAdapter dishTypeAdapter;
    private List<DishTypeInfo> typeList = new ArrayList<>();
    private ArrayList<Integer> typeIndexList = new ArrayList<>();
    /**
     * Index into typeList; DishTypeAdapter marks this row, and setReckon and clearDishsReckon
     * reload the dishes of this category.
     */
    private int typeSelected = 0;// 选中的类别
    /**
     * Set when a dish is tapped and read in onActivityResult to find which dish the returned count
     * belongs to.
     */
    private int dishSelected;// 选中的菜的位置
    private int dishSelectedId = 0;
    private SelectedAdapter selectedAdapter;
    private List<DishInfo> dishList = new ArrayList<>();
    /**
     * Dishes picked for reckon, each carrying the amount returned from MenuSetActivity;
     * SelectedAdapter shows it, setReckon stores it, and both setReckon and clearDishsReckon empty
     * it.
     */
    private List<DishInfo> reckonDishList = new ArrayList<>();
    private double price = 0;
    private double disPrice = 0;
    /**
     * Last sync times in milliseconds, one per row of dataStr, read from MyShared; 0 means the row
     * has never run.
     */
    private long[] setTime;
    private DataSetAdapter dataSetAdapter;
    private GetData getData1;
    /**
     * Replaced with a new DatabaseHelper each time initView3 runs.
     */
    private DatabaseHelper helper;
    private TypeAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before initData, which styles the injected buttons and fills the
        // injected lists.
        ViewUtils.inject(this);
        context = this;
        myShared = new MyShared(context);
        getData1 = new GetData(this);
        dataSetAdapter = new DataSetAdapter();
        helper = new DatabaseHelper(this);
        initData();
        setTit("设 置");

        // This local tag hides the field of the same name; a value of 1 starts a sync with row
        // index 0 as soon as the screen opens, the same path as tapping the first data row.
        int tag = getIntent().getIntExtra("tag", 0);
        if (tag == 1) {
            getAll(0);
        }
    }


    /**
     * 设置标题
     */
    private void setTit(String tit) {
        TextView title = (TextView) findViewById(R.id.tit_txt);
        title.setText(tit);
        // The title bar's back control simply closes the activity.
        findViewById(R.id.tit_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }

    /**
     * 初始化界面
     */
    private void initData() {
        // Reloaded on every tab switch so the data rows show the latest stored times.
        setTime = myShared.getSettingTime();
        // 三个按钮先恢复默认样式
        btnData.setBackgroundResource(R.drawable.button_blue);
        btnData.setTextColor(getResources().getColor((R.color.white)));
        btnSys.setBackgroundResource(R.drawable.button_blue);
        btnSys.setTextColor(getResources().getColor((R.color.white)));
        btnPrint.setBackgroundResource(R.drawable.button_blue);
        btnPrint.setTextColor(getResources().getColor((R.color.white)));

        // Only the chosen tab is highlighted and only its panel is visible; the panel's setup runs
        // again on every switch, so panels 2 and 3 reload their data from the database each time
        // their tab is tapped.
        switch (type) {
            case 1:
                dataStr = getResources().getStringArray(R.array.setting_data_string);
                dataLv.setAdapter(dataSetAdapter);
                dataSetAdapter.notifyDataSetChanged();
                dataLv.setOnItemClickListener(dataClick);
                btnData.setBackgroundColor(getResources().getColor(R.color.button_pre));
                btnData.setTextColor(getResources().getColor(R.color.main_blue));
                s1.setVisibility(View.VISIBLE);
                s2.setVisibility(View.GONE);
                s3.setVisibility(View.GONE);

                break;
            case 2:
                // Cleared each time the system panel is opened.
                AppContext.isGetRoot = false;
                btnSys.setBackgroundColor(getResources().getColor(R.color.button_pre));
                btnSys.setTextColor(getResources().getColor(R.color.main_blue));
                s1.setVisibility(View.GONE);
                s2.setVisibility(View.VISIBLE);
                s3.setVisibility(View.GONE);
                initViewsForDishReckon();// 初始化界面。
                initView2();
                break;
            case 3:
                btnPrint.setBackgroundColor(getResources().getColor(R.color.button_pre));
                btnPrint.setTextColor(getResources().getColor(R.color.main_blue));
                s1.setVisibility(View.GONE);
                s2.setVisibility(View.GONE);
                s3.setVisibility(View.VISIBLE);
                initView3();
                break;
        }
    }

    /**
     * OneKeyUpdata reports progress by setting UpText, and this listener reacts to each change.
     * The doNot image stays visible until the text equals the completion message, and setTime is
     * re-read on every change so newly stored sync times reach the list.
     */
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s.toString().equals("更新完成！")) {
                doNot.setVisibility(View.GONE);
            } else {
                doNot.setVisibility(View.VISIBLE);
            }
            setTime = myShared.getSettingTime();
            dataSetAdapter.notifyDataSetChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Row 13 runs the app update check; every other row passes its index to getAll, so tapping row
     * 3 starts OneKeyUpdata with 3.
     */
    AdapterView.OnItemClickListener dataClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (position == 13) {
                OtherUtil.checkUpdate(context, true);
            } else {
                getAll(position);
            }
        }
    };

    /**
     * Handles the reckon clear and confirm buttons and the three tab buttons; a tab button sets
     * type and then rebuilds the screen through initData.
     */
    @OnClick({2131493715, 2131493717, 2131493716, 2131493722, 2131493115, 2131493114})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reckon_clear:
                clearDishsReckon();
                break;
            case R.id.td_ok:
                setReckon();
                break;
            case R.id.sab_data:
                type = 1;
                initData();
                break;
            case R.id.sab_print:
                type = 3;
                initData();
                break;
            case R.id.sab_sys:
                type = 2;
                initData();
                break;
        }
    }

    /**
     * 清除估清
     */
    private void clearDishsReckon() {
        // Clears every reckon in the database, then regenerates the reckon file in mode 1 with a
        // null list.
        helper.clearAllDishReckon();
        SyncFileUtils.generateReckonFile(null, 1);
        if (typeList != null && typeList.size() > 0) {
            // Reloading the current category replaces dishList with fresh DishInfo objects, so the
            // menu no longer shows the old reckon amounts.
            getMenu(typeList.get(typeSelected).getTypeId());
        }
        reckonDishList.clear();
        menuCount.setText("" + reckonDishList.size());
        selectedAdapter.notifyDataSetChanged();
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
        LogAndToast.t(context, "估清清除成功");
    }

    /**
     * 设置估清
     */
    private void setReckon() {

        // Stores the pending dishes and their amounts, then writes them to the reckon file in mode
        // 2.
        helper.setDishReckon(reckonDishList);
        SyncFileUtils.generateReckonFile(reckonDishList, 2);
        if (typeList != null && typeList.size() > 0) {
            // The menu is reloaded before the pending list is cleared, so the stored amounts
            // appear in the dish list.
            getMenu(typeList.get(typeSelected).getTypeId());
        }
        reckonDishList.clear();
        menuCount.setText("" + reckonDishList.size());
        selectedAdapter.notifyDataSetChanged();
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
        LogAndToast.t(context, "估清设置成功");
    }

    /**
     * 全部下载
     */
    private void getAll(int type) {
        // The type parameter hides the field and is the index of the data row to sync.
        // OneKeyUpdata gets the text and progress views so it can report progress, and runs on a
        // new thread.
        UpText = (TextView) findViewById(R.id.updata_text);
        UpText.addTextChangedListener(watcher);
        upPD = (ProgressBar) findViewById(R.id.updata_pd);
        OneKeyUpdata oneKeyUpdata = new OneKeyUpdata(context, UpText, upPD, type);
        new Thread(oneKeyUpdata).start();
    }

    /**
     * 初始化估清界面。
     */
    private void initViewsForDishReckon() {
        // Creates a fresh SelectedAdapter on each visit to the system panel, but reckonDishList
        // keeps any dishes already picked.
        getType();
        selectedAdapter = new SelectedAdapter();
        listSelected.setAdapter(selectedAdapter);
    }

    /**
     * 获取菜品类别
     */
    public void getType() {
        // Reloads the categories and selects the first one. When the list is null or empty, the
        // dish list and header are left as they were.
        dishTypeAdapter = new DishTypeAdapter();
        typeList = helper.getDishType();
        typeLv.setAdapter(dishTypeAdapter);
        typeIndexList = new ArrayList<>();
        typeLv.setOnItemClickListener(typeItemClick);
        // 默认选中第一项
        typeSelected = 0;
        if (typeList != null && typeList.size() > 0) {
            getMenu(typeList.get(0).getTypeId());
            typeName.setText(typeList.get(0).getTypeName());
        }
    }

    /**
     * 更新左选菜界面右边菜单
     */
    private void getMenu(int typeID) {

        // Keeps the category id, replaces dishList with that category's dishes, and installs a new
        // MenuAdapter rather than notifying the old one.
        this.typeID = typeID;
        dishList = helper.getDishList(typeID);
        menuAdapter = new MenuAdapter();
        menuLv.setAdapter(menuAdapter);
        menuLv.setOnItemClickListener(menuItemClick);
    }

    AdapterView.OnItemClickListener menuItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            dishSelected = position;
            DishInfo dinfo = dishList.get(position);
            int dishId = dinfo.getDishId();

            // Dishes whose data7 is 1 are refused with a toast. Any other dish opens
            // MenuSetActivity in count-only mode, and the result arrives in onActivityResult under
            // request code 908.
            if (dinfo.getData7() == 1) {
                LogAndToast.tt(context, "套餐不可估清");
            } else {
                Intent intent = new Intent(context, MenuSetActivity.class);
                intent.putExtra("dishId", dishId);
                intent.putExtra("is_only_num", true);
                startActivityForResult(intent, 908);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no Intent, such as a cancelled screen, is ignored.
        if (data != null) {
            LogAndToast.i("==requestCode:" + requestCode + "  resultCode:" + resultCode);

            switch (requestCode) {
                case 908:
                    DishInfo dishInfo = dishList.get(dishSelected);
                    // The count comes back as a string; Float.parseFloat throws if it is missing
                    // or not numeric. For example, "2.5" gives an amount of 2.5.
                    float nums = Float.parseFloat(data.getStringExtra("count"));
                    // The same DishInfo object is both added here and given its amount, so picking
                    // one dish twice gives two rows that both show the latest amount.
                    reckonDishList.add(dishInfo);
                    dishInfo.setAmount(nums);
                    selectedAdapter.notifyDataSetChanged();

                    int size = reckonDishList.size();
                    menuCount.setText("" + size);
                    break;
            }
        }
    }

    /**
     * Updates the header, moves the selection marker and loads that category's dishes.
     */
    AdapterView.OnItemClickListener typeItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            typeName.setText(typeList.get(position).getTypeName());
            typeSelected = position;
            dishTypeAdapter.notifyDataSetChanged();
            getMenu(typeList.get(position).getTypeId());
        }
    };

    /**
     * 第二部分设置
     */
    private void initView2() {
        // The order of this array fixes each box's index in the check flags, and initView2 stores
        // that index as the box's tag.
        CheckBox[] menuCk = new CheckBox[]{
                (CheckBox) findViewById(R.id.set_ck_yd), (CheckBox) findViewById(R.id.set_ck_pd), (CheckBox) findViewById(R.id.set_ck_wm),
                (CheckBox) findViewById(R.id.set_ck_kh), (CheckBox) findViewById(R.id.set_ck_mrwm),
                (CheckBox) findViewById(R.id.set_ck_psd), (CheckBox) findViewById(R.id.set_ck_sms),
                (CheckBox) findViewById(R.id.set_ck_kuai), (CheckBox) findViewById(R.id.set_ck_new_remind),
                (CheckBox) findViewById(R.id.set_ck_order_code), (CheckBox) findViewById(R.id.set_ck_dishtime)
        };

        RadioButton cardId = (RadioButton) findViewById(R.id.card_id);
        RadioButton cardIc = (RadioButton) findViewById(R.id.card_ic);
        cardIc.setOnCheckedChangeListener(listener);
        cardId.setOnCheckedChangeListener(listener);
        int cardType = myShared.getCardType();
        // A stored card type of 0 selects the ID radio and any other value selects IC. The
        // listener is attached first, so this call saves the same value back.
        if (cardType == 0) {
            cardId.setChecked(true);
        } else {
            cardIc.setChecked(true);
        }

        // On system version 1, the boxes at indices 1, 2, 4 and 7 are hidden, but their flags are
        // still kept and restored.
        if (AppContext.systemVersion == 1) {
            menuCk[1].setVisibility(View.GONE);
            menuCk[2].setVisibility(View.GONE);
            menuCk[7].setVisibility(View.GONE);
            menuCk[4].setVisibility(View.GONE);
        }

        check = myShared.getMs();
        // Assumes check has at least 11 entries. The change listener is attached after setChecked,
        // so restoring the saved state does not trigger a save.
        for (int i = 0; i < 11; i++) {
            if (check[i] == 1) {
                menuCk[i].setChecked(true);
            }
            menuCk[i].setOnCheckedChangeListener(changeListener);
            menuCk[i].setTag(i);

        }
    }

    /**
     * api 获取客户信息并保存到本地
     */
    public void getCustomerList() {
        // Fetches customers through the API with a progress dialog showing. When code is 1, the
        // result array is parsed into CustomerInfo objects and each one is saved locally through
        // DBHelper; any other code saves nothing.
        DBHelper dbHelper = new DBHelper(context);
        TaskInfo taskinfo = ApiParam.getCustormerList(false, 1);
        Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {
            @Override
            public void onStart() {
                OtherUtil.creatPD(context);
            }

            @Override
            public void onClientError() {
                OtherUtil.stopPD();
            }

            @Override
            public void Response(JSONObject jsonObject) {
                OtherUtil.stopPD();
                try {
                    if (jsonObject.getInt("code") == 1) {

                        List<CustomerInfo> customerInfos = JsonUtil.getListByJsonString(jsonObject.getString("result"), CustomerInfo.class);

                        for (int i = 0; i < customerInfos.size(); i++) {
                            dbHelper.saveCustomer(customerInfos.get(i));
                        }

                    }

                } catch (JSONException e) {
                    OtherUtil.stopPD();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取离线订单
     */
    private void getOffLineList() {

        // Posts type 1 to the offline-order endpoint; AsyncHttp hands the reply to handleMessage
        // under the json bundle key.
        MultipartFormDataBody body = new MultipartFormDataBody();
        body.addStringPart("type", "1");

        new AsyncHttp(Constants.getReatausesList, body) {

            @Override
            public boolean handleMessage(Message msg) {

                LogAndToast.d("OffLine: " + msg.getData().getString("json"));

                parseOff(msg.getData().getString("json"));

                return super.handleMessage(msg);
            }
        };
    }

    /**
     * For each order code in the result that has no local order, posts the code to handler so that
     * order gets fetched.
     */
    private void parseOff(String json) {

        DatabaseHelper helper = new DatabaseHelper(context);

        try {
            JSONObject jsonObject = new JSONObject(json);

            if (jsonObject.getInt("code") == 1) {

                JSONArray array = jsonObject.getJSONArray("result");

                for (int i = 0; i < array.length(); i++) {

                    String orderCode = array.getJSONObject(i).getString("orderCode");

                    OrderingInfo info = helper.getOrderByCode(orderCode);

                    if (info == null) {

                        Message message = new Message();
                        message.obj = orderCode;
                        handler.sendMessage(message);


                    }

                    try {
                        // The 500 ms pause runs after every entry, so a result of 10 orders blocks
                        // the calling thread for about five seconds.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * The message obj holds an order code; each message creates a new GetData, which requests that
     * single order.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String orderCode = (String) msg.obj;
            GetData data1 = new GetData(context);
            data1.getOrdering(orderCode, 0, 8);
        }
    };

    /**
     * 第三部分设置
     */

    @ViewInject(R.id.set_kit_listview)
    ListView listView;
    /**
     * Shows the selected printer's address, with stored codes turned into readable labels by
     * itemClick.
     */
    @ViewInject(R.id.set_kit_count)
    EditText kitIp;
    @ViewInject(R.id.set_kit_name)
    EditText kitName;
    @ViewInject(R.id.set_kit_usb)
    RadioButton rbUsb;
    @ViewInject(R.id.set_kit_loc)
    RadioButton rbLoc;
    @ViewInject(R.id.set_kit_58)
    RadioButton rb58;
    @ViewInject(R.id.set_kit_80)
    RadioButton rb80;

    /**
     * Kitchen printers from the database; TypeAdapter and itemClick index it by list position.
     */
    private List<KitPrintInfo> kitList = new ArrayList<>();
    /**
     * Connection state per printer, parallel to kitList: 1 is connected and 0 is not. initView3
     * replaces it with a synchronized list because TestPrinter threads write into it.
     */
    private List<Integer> kitchenStateList = new ArrayList<>();


    private void initView3() {

        // Replaces the field helper, which TypeAdapter uses for MAC lookups; the local helper
        // below shadows it only inside this method.
        helper = new DatabaseHelper(context);
        adapter = new TypeAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClick);
        listView.setDividerHeight(1);
        kitIp.addTextChangedListener(watch);

        DatabaseHelper helper = new DatabaseHelper(context);
        kitList = helper.getAllKit();
        if (kitList != null) {
            kitchenStateList = Collections.synchronizedList(new ArrayList<Integer>());
            for (int i = 0; i < kitList.size(); i++) {
                // Every printer starts at 0, so its row shows a connection error until a thread
                // reports success.
                kitchenStateList.add(0);
                // Only printers whose address starts with 192 and whose data8 is 0 are tested; all
                // others keep state 0.
                if (kitList.get(i).getKitIP().startsWith("192") && kitList.get(i).getData8() == 0) {
                    TestPrinter testPrinter = new TestPrinter(kitList.get(i), i);
                    testPrinter.start();
                }
            }
        }

        adapter.notifyDataSetChanged();

    }

    /**
     * Any change to the address field, including text set by itemClick, unchecks both the USB and
     * local radio buttons.
     */
    TextWatcher watch = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            rbUsb.setChecked(false);
            rbLoc.setChecked(false);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Position of the selected printer row, or -1 before any row is picked.
     */
    private int selectID = -1;
    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            rbLoc.setChecked(false);
            rbUsb.setChecked(false);

            selectID = position;
            if (chooseImg != null) {
                chooseImg.setBackgroundResource(R.drawable.unchecked);
            }

            // The old row's image is unchecked and the tapped row's image is marked, so only one
            // marker shows at a time.
            view.findViewById(R.id.kit_choose_img).setBackgroundResource(R.drawable.checked);

            chooseImg = (ImageView) view.findViewById(R.id.kit_choose_img);

            UIUtils.addAnimation(chooseImg);

            if (kitList.get(selectID).getKitIP() != null && !kitList.get(selectID).getKitIP().equals("")) {

                String ip = kitList.get(selectID).getKitIP();

                // A stored address of "2" is shown as the local label and "0" as USB; other values
                // are shown unchanged, and an empty or null address leaves the field as it was.
                if (ip.equals("2")) {
                    ip = "本机";
                } else if (ip.equals("0")) {
                    ip = "USB";
                }

                kitIp.setText(ip);
            }
            kitName.setText("" + kitList.get(selectID).getName());

            // A data7 of 0 selects the 80 mm paper radio; any other value selects 58 mm.
            if (kitList.get(selectID).getData7() == 0) {
                rb80.setChecked(true);
            } else {
                rb58.setChecked(true);
            }


        }
    };

    private ImageView chooseImg;

    /**
     * Draws the printer rows. Each row shows the name, the address with the same codes turned into
     * labels, and a status.
     */
    private class TypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return kitList == null ? 0 : kitList.size();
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

            ViewHolder vh;
            LayoutInflater inflater = LayoutInflater.from(context);
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.set_kit_item, null);
                vh.textView = (TextView) convertView.findViewById(R.id.set_desk_name);
                vh.textKitIp = (TextView) convertView.findViewById(R.id.set_desk_count);
                vh.st = (TextView) convertView.findViewById(R.id.set_kit_st);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            vh.textView.setText(kitList.get(position).getName());
            String ip = kitList.get(position).getKitIP();
            if (ip != null && ip.equals("0")) {
                ip = "USB";
            } else if (ip != null && ip.equals("2")) {
                ip = "本机";
            }
            vh.textKitIp.setText(ip);

            // USB, local and "3" printers always show a normal status. Printers with data8 of 1
            // show the name of the first MAC entry for that address and no status. All others use
            // kitchenStateList.
            if (ip != null && (ip.equals("USB") || ip.equals("本机") || ip.equals("3"))) {

                String state = "正常";
                vh.st.setText(state);

            } else if (kitList.get(position).getData8() == 1) {

                List<MacInfo> list = helper.getMacList(ip);
                if (list != null && list.size() > 0)
                    ip = "划菜-" + list.get(0).getName();

                vh.textKitIp.setText(ip);
                vh.st.setText("-");

            } else {
                // Guards against a state list shorter than kitList, for example when it was never
                // filled; the status is then left blank.
                if (kitchenStateList.size() >= kitList.size()) {
                    String state;
                    if (kitchenStateList.get(position) == 1) {
                        state = "正常";
                        vh.st.setTextColor(Color.parseColor("#25f133"));
                    } else {
                        state = "连接异常";
                        vh.st.setTextColor(Color.parseColor("#ff0000"));
                    }
                    vh.st.setText(state);
                }
            }
            return convertView;
        }

        private class ViewHolder {
            TextView textView, textKitIp, st;
        }
    }

    /**
     * Created on the main thread, so a what of 1 posted from any TestPrinter thread redraws the
     * printer list safely on the UI thread.
     */
    Handler handler1 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    private class TestPrinter extends Thread {

        private KitPrintInfo kitPrintInfo;
        private String ip;
        private int p;
        /**
         * Keeps the list instance that was current at construction, so a later initView3 that
         * replaces kitchenStateList does not redirect this thread's writes.
         */
        private List<Integer> states = kitchenStateList;

        public TestPrinter(KitPrintInfo kitPrintInfo, int i) {
            this.kitPrintInfo = kitPrintInfo;
            ip = kitPrintInfo.getKitIP();
            p = i;
        }

        @Override
        public void run() {
            super.run();

            LogAndToast.i("---t ip---" + ip + "  ");

            // For address "3" on terminal model 1, the built-in printer is opened and, if it
            // reports ready, only a redraw is posted; the state entry is unchanged. Throwable is
            // caught so errors from the device library cannot end the thread, and the printer is
            // closed either way.
            if (ip.equals("3")) {

                if (myShared.getTerminalModel() == 1) {

                    Printer prt = null;
                    try {
                        prt = Printer.newInstance();
                        LogAndToast.i("  zhuhai  " + prt.readStatus());
                        if (prt.ready()) {

                            handler1.sendEmptyMessage(1);
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        if (prt != null)
                            prt.close();
                    }
                }

            }

            // Execution then continues here for every address. data8 of 1 is tested by ping;
            // otherwise an RTPrinter connection decides the state.
            if (kitPrintInfo.getData8() == 1) {
                boolean isPing = OtherUtil.ping(ip);
                LogAndToast.i("---ping ip---" + ip + "  " + isPing);
                if (isPing) {
                    states.set(p, 1);
                } else {
                    states.set(p, 0);
                }
                handler1.sendEmptyMessage(1);

            } else {

                RTPrinter printer = new RTPrinter(context);
                boolean isCon = printer.conn(ip, null);

                if (isCon) {
                    states.set(p, 1);
                } else {
                    states.set(p, 0);
                }

                // The connection is held for 500 ms and then closed before the redraw is posted.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                printer.close();

                handler1.sendEmptyMessage(1);
            }
        }
    }

    /**
     * 菜类别
     */
    private class DishTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return typeList == null ? 0 : typeList.size();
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
            ViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.ac_snack_type_item, null);
                vh = new ViewHolder();
                vh.name = (TextView) convertView
                        .findViewById(R.id.snack_type_name);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.name.setText(typeList.get(position).getTypeName());

            // Recycled rows may carry the marker icon, so it is cleared on every row that is not
            // selected.
            if (position == typeSelected) {
                Drawable icon_ok = getResources().getDrawable(
                        R.drawable.leftbar_classify_icon);
                icon_ok.setBounds(0, 0, icon_ok.getIntrinsicWidth(),
                        icon_ok.getIntrinsicHeight()); // 必须设置图片大小，否则不显示
                vh.name.setCompoundDrawables(null, null, icon_ok, null);
            } else {
                vh.name.setCompoundDrawables(null, null, null, null);
            }

            return convertView;
        }

        class ViewHolder {
            TextView name;
        }
    }

    /**
     * 菜单
     */
    private class MenuAdapter extends BaseAdapter {
        /**
         * Format taking a number and a unit name, used for the reckon count text.
         */
        private String format = context.getResources().getString(R.string.fromat_num_unit);

        @Override
        public int getCount() {
            return dishList == null ? 0 : dishList.size();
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
            ViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.ac_snack_menu_item, null);
                vh = new ViewHolder();
                vh.name = (TextView) convertView
                        .findViewById(R.id.snack_menu_name);
                vh.price = (TextView) convertView
                        .findViewById(R.id.snack_menu_price);
                vh.title = (TextView) convertView
                        .findViewById(R.id.snack_menu_title_name);
                vh.danw = (TextView) convertView
                        .findViewById(R.id.snack_menu_dw);
                vh.rl = (RelativeLayout) convertView
                        .findViewById(R.id.snack_menu_title);
                vh.body = (RelativeLayout) convertView
                        .findViewById(R.id.snack_menu_body);
                vh.count = (TextView) convertView
                        .findViewById(R.id.snack_menu_count);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            DishInfo dishInfo = dishList.get(position);
            // An id of -100 marks a section header row: its title is shown and the dish body is
            // hidden.
            if (dishInfo.getId() == -100) {
                vh.rl.setVisibility(View.VISIBLE);
                vh.body.setVisibility(View.GONE);
                vh.title.setText(dishInfo.getName());
            } else {
                vh.rl.setVisibility(View.GONE);
                vh.body.setVisibility(View.VISIBLE);
                vh.name.setText(dishInfo.getName());

                // The timed price applies only when both dates are non-zero and TimeUtil.isInTime
                // accepts the current moment; otherwise the normal price is shown.
                if (dishInfo.getStartDate() != 0 && dishInfo.getStopDate() != 0) {
                    if (TimeUtil.isInTime(dishInfo.getStartDate(), dishInfo.getStopDate(), dishInfo.getStartTime(), dishInfo.getStopTime())) {
                        vh.price.setText("" + dishInfo.getTimePrice());
                    } else {
                        vh.price.setText("" + dishInfo.getPrice());
                    }
                } else {
                    vh.price.setText("" + dishInfo.getPrice());
                }
                vh.danw.setText(dishInfo.getUnitCodename());
            }

            // An amount of -1 means the dish has no reckon, so the count is hidden.
            if (dishInfo.getAmount() == -1) {
                vh.count.setVisibility(View.INVISIBLE);
            } else {
                vh.count.setVisibility(View.VISIBLE);
                float reckon = dishInfo.getAmount();
                int intreckon = (int) reckon;
                // Whole amounts are passed as int and fractional ones as float, so 3.0 is passed
                // as 3 and 2.5 stays 2.5.
                if (reckon == intreckon) {
                    vh.count.setText(String.format(format, intreckon, dishInfo.getUnitCodename()));
                } else {
                    vh.count.setText(String.format(format, reckon, dishInfo.getUnitCodename()));
                }
            }

            return convertView;
        }

        class ViewHolder {
            TextView name, price, title, count, danw;
            RelativeLayout rl, body;
        }
    }

    /**
     * 已选估清菜品
     */
    private class SelectedAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return reckonDishList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_reckoned_dish, null);
                vh = new ViewHolder();
                vh.name = (TextView) convertView.findViewById(R.id.snack_selected_name);
                vh.count = (TextView) convertView.findViewById(R.id.snack_count);
                vh.delete = (ImageButton) convertView.findViewById(R.id.snack_select_del);
                convertView.setTag(vh);
            } else vh = (ViewHolder) convertView.getTag();

            DishInfo dishInfo = reckonDishList.get(position);

            vh.name.setText(dishInfo.getName());
            vh.count.setText(String.valueOf(dishInfo.getAmount()));
            // The listener uses the position given to this getView call: it removes that entry,
            // updates the count and redraws the list.
            vh.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reckonDishList.remove(position);
                    menuCount.setText("" + reckonDishList.size());
                    notifyDataSetChanged();
                }
            });

            // The first row gets a different background selector from all the others.
            if (position == 0) {
                convertView.setBackgroundResource(R.drawable.item_dish_selector);
            } else {
                convertView.setBackgroundResource(R.drawable.item_dish_white_bule_selector);
            }

            return convertView;
        }

        class ViewHolder {
            TextView name, price, taste, count, unit;
            ImageButton delete;
        }
    }

    /**
     * Only the newly checked radio saves: IC stores 1 and ID stores 0. The uncheck event of the
     * other radio is ignored.
     */
    CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) {
                switch (buttonView.getId()) {
                    case R.id.card_ic:
                        myShared.saveCardType(1);
                        break;
                    case R.id.card_id:
                        myShared.saveCardType(0);
                        break;

                }
            }
        }
    };

    CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {

            if (isChecked) {
                // The tag is the index set in initView2, so the flag at that index follows the
                // box, and the whole array is saved on every change.
                check[Integer.valueOf(buttonView.getTag().toString())] = 1;
            } else {
                check[Integer.valueOf(buttonView.getTag().toString())] = 0;
            }

            myShared.saveM(check);
        }
    };

    /**
     * Draws one row per entry of dataStr, with the time from setTime at the same index; setTime
     * must be at least as long as dataStr.
     */
    private class DataSetAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataStr.length;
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
            ViewHolder vh;
            LayoutInflater inflater = LayoutInflater.from(context);
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.setting_data_item, null);
                vh.title = (TextView) convertView.findViewById(R.id.set_data_tit);
                vh.date = (TextView) convertView.findViewById(R.id.set_data_date);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            vh.title.setText(dataStr[position]);

            if (setTime[position] == 0) {
                vh.date.setText("从未");
            } else {
                // Stored times are milliseconds and converTime is given seconds; for example,
                // 1500000000000 is passed as 1500000000.
                vh.date.setText(TimeUtil.converTime(setTime[position] / 1000));
            }

            // When row 0 has a time, any other row except the last that has never run shows row
            // 0's time instead. For example, if setTime[4] is 0, row 4 shows setTime[0].
            if ((setTime[0] != 0) && (position < dataStr.length - 1)) {
                if (setTime[position] == 0) {
                    vh.date.setText(TimeUtil.converTime(setTime[0] / 1000));
                }
            }

            return convertView;
        }

        private class ViewHolder {
            TextView title, date;
        }
    }
}
