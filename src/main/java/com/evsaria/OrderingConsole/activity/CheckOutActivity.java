/*
 * Runs the checkout for one order. It totals the order's dishes and lets the cashier split the
 * amount due across cash, card, member balance, coupon, other and extend fields. It then works out
 * the change, saves the result, prints and closes. Loading starts in getLanData, whose results
 * come back through solve and solveInfo; these fill orderingInfo, orderMember, checkOutInfo,
 * advanceInfo and dishList, and then getData totals them with getTotalPrice and binds the payment
 * views in initView. Each amount field feeds calculations through a TextWatcher, which turns the
 * field texts into the shared fields accountsM, cashM, cardM, balanceM, couponM, freeM, extendM
 * and changeM that payClick, pay, memberConsume and print read later. Payments that use member
 * balance or extend first go through a remote member-consume or prepay request, guarded by a
 * password or SMS step when the mxt flags ask for one, and only a success response goes on to pay
 * or upfront.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.BitmapUtils;
import com.evsaria.OrderingConsole.Utils.DeviceAiDeXinUtils;
import com.evsaria.OrderingConsole.Utils.ICCardUtils;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OrderUtil;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.Utils.SyncFileUtils;
import com.evsaria.OrderingConsole.Utils.TXTUtils;
import com.evsaria.OrderingConsole.Utils.printer.Pos;
import com.evsaria.OrderingConsole.Utils.printer.RTPrinter;
import com.evsaria.OrderingConsole.api.ApiParam;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.LanHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.MVCCallBack;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.CampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.CheckCashForTwoD;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.DiscountInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.ExtendInfo;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.info.ManagerInfo;
import com.evsaria.OrderingConsole.managerData.info.MemberInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderCampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDetails;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.ShopInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;
import com.evsaria.OrderingConsole.myView.MyKeyboard2;
import com.posin.device.CashDrawer;
import com.posin.device.CustomerDisplay;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout screen for one order, keyed by the "orderCode" extra. It has two modes, chosen by
 * myShared.isHost(). As host it writes the order, the checkout record and any extend record
 * straight to the local database. Otherwise it keeps the extend record in the local database,
 * passes the other two to lanHelper and closes only after solveInfo has seen both save callbacks
 * (types 6 and 7).
 */
public class CheckOutActivity extends BaseActivity implements MVCCallBack {
    /**
     * Built in onCreate. It recomputes the order's discounts through calculateDis3 after a member
     * or coupon change, and after a host checkout it pauses the order and its timed dishes.
     */
    OrderUtil orderUtil;
    /**
     * Checkout record for the order, delivered by solveInfo type 3 or 11. It stays null until one
     * of those arrives, and pay then creates a fresh one. When its data6 string is set, it is
     * split on commas into three values; the first one caps the coupon amount in calculations and
     * onActivityResult.
     */
    CheckOutInfo checkOutInfo;
    /**
     * Gross total set by getTotalPrice: each dish's list price (data6, or the dish's own price)
     * times its quantity, plus the order's data5 amount. Discounts shown in youhui are measured
     * against this value.
     */
    private double money;
    /**
     * Set by getTotalPrice to the sum of timePrice times count over dishes whose isDiscount has
     * bit 0 set. When jiushui is checked, the spinner and jiushui handlers apply zhekou to this
     * part only.
     */
    private double disMoney;//打折部分的金额
    /**
     * Sum of each dish's timePrice times count plus data5, and the first value put into shishou.
     * The wipe-zero checkbox rounds it in place and keeps the removed part in mlMoney so that
     * unchecking can add it back.
     */
    double realPrice;
    /**
     * Read from the "upfront" extra. It switches the screen to prepayment: the checkout button and
     * change display are hidden, the cash, coupon and other watchers are not attached, and pay_ok
     * goes to goUpfront instead of memberConsume.
     */
    private boolean isUpfront;
    /**
     * Computed in calculations as cash minus whatever accountsM leaves after the other tenders and
     * yufu. A negative value is a shortfall, which payClick refuses.
     */
    double changeM;//找零的金额
    /**
     * Parsed from extendTxt by calculations. A positive value makes pay store state 9 instead of 3
     * and write an ExtendInfo row for orderMember.
     */
    double extendM;//挂单的金额
    /**
     * Index into the printer list shown by showChoosePrinterDialog; the positive button reads it
     * to pick the pid.
     */
    private int printerChoosedId;
    private TextView shishou;//实收
    private TextView creditCard;//刷卡
    private TextView zhaoling;//找零
    private TextView youhui;//优惠
    private TextView shouxian;//受现
    private TextView couponsText;//抵扣券
    private TextView freeMoney;//其他
    private TextView upfrontTxt;//预付
    private TextView extendTxt;//挂单
    private CheckBox jiushui;
    /**
     * Filled by calculations from shouxian, creditCard, freeMoney, couponsText (or its hint) and
     * useMemberBalance. Empty text counts as 0, so an untouched field adds nothing.
     */
    double cashM, cardM, freeM, balanceM, couponM;//各付款方式的金额
    /**
     * Parsed from shishou by calculations. Text that is empty or not a number gives 0.0 instead of
     * throwing.
     */
    double accountsM;//实际结账的金额
    /**
     * Recomputed in calculations as money minus accountsM. JPushReceiver keeps it in
     * moneyByArtificial when the order changes, so the same manual discount survives the reload.
     */
    double discountM;//优惠的金额 (商品金额-实际结账的金额)
    double oldYouHui;//原来的优惠金额
    /**
     * Amount removed by the wipe-zero checkbox, e.g. 0.6 when realPrice 98.6 is rounded to 98.
     * Unchecking the box adds it back to realPrice.
     */
    private double mlMoney;//抹零的金额
    /**
     * Discount factor picked in the spinner; 1.0 means no discount. It is sent to the member APIs
     * and stored on the order by the host save.
     */
    private double zhekou = 1.0;
    /**
     * Set by sxwatchMember from the useMemberBalance text. Any nonzero value makes payClick and
     * memberUpfront go through the member path instead of saving directly.
     */
    private double balancePay = 0;//会员余额的金额
    private double upfront;//预付的金额
    /**
     * Discount schemes from the database. getDiscount inserts a no-discount entry at index 0, so
     * spinner position i maps to discountList item i.
     */
    private List<DiscountInfo> discountList = new ArrayList<DiscountInfo>();
    private String[] discounts;
    private boolean isKuai;
    private Spinner spinner;
    private MyKeyboard2 myKeyboard2;
    private TextView yingshou;

    private int payType = 0;//支付类型 默认0

    private Button btnPay;

    private Button titBack;

    private DatabaseHelper helper;
    private int deskId;
    private LinearLayout memberDetailsLl;
    private LinearLayout memberUserBalanceLl;
    private Context context;
    private boolean isOnYouhui;
    DBHelper dbHelper;
    private MemberInfo memberInfo;
    private boolean isReserva;
    private EditText searchKeyEt;
    private CheckBox remberCheckBox;
    private LinearLayout llExtend;
    private TextView memberName;//会员名称
    private TextView memberLevel;//会员级别
    private TextView memberBalance;//会员余额
    private TextView memberAccumulatePoints;//会员积分
    private TextView useMemberBalance;//使用会员余额
    private EditText useAccumulatePoints;//使用会员积分
    private LinearLayout memberChildLl0;
    private LinearLayout memberChildLl2;
    private Button memberDepositBtn;//会员充值
    /**
     * Set to 1 by searchMember, ChangedUi and affirmMember, and back to 0 when the member panel is
     * toggled off. It picks the member or cash receipt in print and the payType stored by the host
     * save.
     */
    private int isMember = 0;//是否是会员支付 1:是 0:否
    private LinearLayout searchMemberLl;//查找会员布局
    private Button searchMemberBtn;//查找会员按钮
    private LinearLayout llPsd;
    private LinearLayout llSms;
    private EditText pwPayEt;
    private EditText msgPayEt;
    private RelativeLayout makeSurePayRl;
    private Button sendMsgBtn;
    private boolean repeatSend = true;//重复发送短信
    private Button payOkBtn;
    private Button payCancelBtn;
    private ListView mSearchLV;
    /**
     * Lets keyListener start only one search at a time. It is cleared when a search starts and set
     * again when searchMember gets a response or a client error.
     */
    private boolean isKeydown = true;
    private List<OrderDish> dishList = new ArrayList<OrderDish>();
    /**
     * Takes the nums of the last dish in getData whose unit code is TIME_UNIT_CODE. It is sent to
     * the member APIs as the used time.
     */
    private String dishUsedTimes = "0";
    /**
     * Rebuilt by setTxtOther on every load as the sum of all prepaid amounts plus the checkOutInfo
     * data9 deduction. calculations subtracts it from what is still due.
     */
    double yufu = 0;//预付金额
    /**
     * Set when solveInfo finds a member already on the order. searchWatcher then auto-selects a
     * single local match once and clears the flag.
     */
    boolean isOnkey = false;//判断是否键盘查找

    private double cashMoney;
    private double coupon;
    private double creditCardMoney;
    private double free;
    /**
     * Settings array from myShared.getMs(), read once in onCreate. Indexes 5 and 6 decide whether
     * member payments show the password row, the SMS row or both before confirming.
     */
    private int[] mxt;
    private List<String> orderCodeList;
    OrderMember orderMember;
    private OrderingInfo orderingInfo;
    private double shMoney;
    private double sxMoney;
    private Double serveMoney;
    private long totalUsedTime;
    private LinearLayout upfrontLL;
    private double wxBarcode;
    /**
     * When above 0, getTotalPrice shows the total minus this amount in shishou instead of
     * realPrice. JPushReceiver fills it from discountM the first time the order changes.
     */
    private double moneyByArtificial = 0.0;

    private String orderCode;
    private int orderType;//订单的类型
    private int paId = 0;//优惠券的id
    private double couponMoney = 0;//优惠券的 面值
    private RelativeLayout rlSacnBarcode;
    private Button btnScanBarcode;
    private EditText etScanBarcode;
    private TextView txtWxBarcode;
    private List<OrderCampaignInfo> orderCampaignList = new ArrayList<>();
    /**
     * Set to 1 only after a remote member consume or prepay returns code 1, and then stored as the
     * order's upload state by pay or upfront.
     */
    private int isUpdata = 0;//上传标识
    /**
     * Both this field and extended are parsed from customerInfo data3 and data4 in ChangedUi and
     * affirmMember, with empty text counting as 0. The checkout button warns when extendM plus
     * extended would pass this ceiling.
     */
    double extendCeiling = 0.0;//挂单上限
    double extended = 0.0;//会员已挂单
    /**
     * Member id taken from orderMember or the chosen member. goUpfront sends it, and request code
     * 102 uses it to reload the customer.
     */
    private int mid = 0;
    private boolean isSaveCK;
    private boolean isSaveOrder;
    /**
     * Incremented by solveInfo for types 1 to 4 and reset by getLanData and by pay's client
     * branch. When it equals 5, solveInfo sends message 0 to handler.
     */
    private int getSoleCount = 0;//获取唯一的次数
    private boolean isClicked = false;//防止重复点击代金券
    private boolean isFinish;
    private ImageView orderTwoD;
    private AdvanceInfo advanceInfo;
    private boolean isOrderHaveMmeber;
    private myBroadcastReceiver broadcastReceiver;
    private JPushReceiver jPushReceiver;
    private MyShared myShared;
    private LanHelper lanHelper;
    private PushReceiver pushReceiver;
    /**
     * Set when a card payment goes through the pos helper. The host branch of pay then waits 800
     * ms before finishing and relabels the confirm button.
     */
    private boolean isPos;
    private LinearLayout memberPayLl;
    private Button ckWxState;
    private Button addDish;
    /**
     * Read from the "isKFC" extra; it only decides whether the add-dish button is shown.
     */
    private boolean isKFC;
    /**
     * Load flags cleared by getLanData. solve sets index 0 and continues to getData only when
     * every flag in the array is true.
     */
    private boolean[] allGet = new boolean[7];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Helpers are created before setContentView and before any data load, since the view setup
        // and getLanData below use them.
        orderUtil = new OrderUtil(context);
        dbHelper = new DBHelper(context);
        lanHelper = new LanHelper(context);
        broadcastReceiver = new myBroadcastReceiver();
        broadcastReceiver = new myBroadcastReceiver();
        myShared = new MyShared(context);
        // The settings array is read once here. Later changes to it are not seen except where
        // getTotalPrice reads getMs() again.
        mxt = myShared.getMs();
        // memberInfo starts empty with a 0 balance, so the rb_member toggle does not bind a member
        // until a search or selection fills it.
        memberInfo = new MemberInfo();
        memberInfo.setMemberBalance(0.0);
        pushReceiver = new PushReceiver();
        helper = new DatabaseHelper(context);

        setContentView(R.layout.ac_checkout_new);
        // Missing extras give false or null. orderCode is used as the key for every load and save,
        // so it has to be present.
        Intent bundle = getIntent();
        if (bundle != null) {
            isUpfront = bundle.getBooleanExtra("upfront", false);
            orderCode = bundle.getStringExtra("orderCode");
            isReserva = bundle.getBooleanExtra("isReserva", false);
            isKFC = bundle.getBooleanExtra("isKFC", false);
        }
        // Views are bound before the load starts, because the callbacks write into searchKeyEt,
        // ckWxState and the other views.
        inView();
        setTit("结 算");
        getLanData();
    }

    /**
     * Starts, or restarts, loading the order through lanHelper; the results arrive in solve and
     * solveInfo. wxHandler, runnableRefreshData, affirmMember and JPushReceiver call it again to
     * refresh after a payment, member or order change.
     */
    private void getLanData() {
        // All flags and the load counter are cleared so that a reload waits for fresh results again.
        for (int i = 0; i < 7; i++) {
            allGet[i] = false;
        }
        getSoleCount = 0;
        lanHelper.getOrderDetails(this, orderCode);
        // When the QR option is on, it also asks the server for this order's pay code using the
        // shop id from the local database.
        if (myShared.isPrintQRCodeForAttentionWX()) {
            ShopInfo shopInfo = helper.getShopInfo();
            getWXPayCode(orderCode, shopInfo.getShopId());
        }
    }

    /**
     * Binds the header, amount and member-search views and their listeners. It runs from onCreate
     * before any order data exists; the pay-related buttons are bound later in initView.
     */
    private void inView() {
        // Bound here because getTotalPrice calls setChecked(true) on this box after each total is
        // computed.
        wipeTheZeroCB = (CheckBox) findViewById(R.id.ck_moling);//抹零
        wipeTheZeroCB.setOnCheckedChangeListener(changeListener);
        shishou = (TextView) findViewById(R.id.shishou);
        creditCard = (TextView) findViewById(R.id.credit_card);
        zhaoling = (TextView) findViewById(R.id.zhaoling);
        youhui = (TextView) findViewById(R.id.youhui);
        shouxian = (TextView) findViewById(R.id.shouxian);
        couponsText = (TextView) findViewById(R.id.credit_coupons);
        freeMoney = (TextView) findViewById(R.id.credit_free);
        upfrontTxt = (TextView) findViewById(R.id.upfront_txt);
        extendTxt = (TextView) findViewById(R.id.ck_extend);
        jiushui = (CheckBox) findViewById(R.id.jiushui);
        memberBalance = (TextView) findViewById(R.id.member_balance);
        useAccumulatePoints = (EditText) findViewById(R.id.use_accumulate_points);
        useMemberBalance = (TextView) findViewById(R.id.use_member_balance);
        llExtend = (LinearLayout) findViewById(R.id.ll_extend);


        mSearchLV = (ListView) findViewById(R.id.search_member_list);
        searchKeyEt = (EditText) findViewById(R.id.search_key_et);
        searchMemberLl = (LinearLayout) findViewById(R.id.search_member_ll);
        memberDetailsLl = (LinearLayout) findViewById(R.id.member_details_ll);
        memberUserBalanceLl = (LinearLayout) findViewById(R.id.member_user_balance_ll);

        remberCheckBox = (CheckBox) findViewById(R.id.rb_member);
        memberName = (TextView) findViewById(R.id.member_name);
        memberLevel = (TextView) findViewById(R.id.member_level);
        memberAccumulatePoints = (TextView) findViewById(R.id.member_integral);
        titBack = (Button) findViewById(R.id.tit_back);

        searchKeyEt.addTextChangedListener(searchWatcher);
        searchKeyEt.setOnKeyListener(searchKey);
        searchKeyEt.setOnClickListener(click);
        titBack.setOnClickListener(click);

        // The custom keyboard hides while the search box has focus, so the system keyboard can be
        // used for the search key.
        searchKeyEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    myKeyboard2.setVisibility(View.INVISIBLE);
                } else {
                    myKeyboard2.setVisibility(View.VISIBLE);
                }
            }
        });
        // A view keeps only its last click listener, so this one replaces the shared click
        // listener set on titBack above. This one checks orderingInfo for null before reading
        // deskId.
        titBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogAndToast.i("back back back ");
                OrderingInfo info = orderingInfo;
                // For an order whose deskId is -113, leaving through the back button resets it
                // with reOrder before finishing.
                if (info != null && info.getDeskId() == -113) {
                    reOrder();
                }
                LogAndToast.i("back back back 1111");
                finish();
            }
        });
        // The match list stays hidden until searchWatcher finds local matches for the typed key.
        mSearchLV.setOnItemClickListener(itemClick);
        mSearchLV.setVisibility(View.GONE);
        myKeyboard2 = (MyKeyboard2) findViewById(R.id.ck_mykey);
        rlSacnBarcode = (RelativeLayout) findViewById(R.id.rl_scan_barcode);
        etScanBarcode = (EditText) findViewById(R.id.et_scan_barcode);
        rlSacnBarcode.setOnClickListener(click);
        btnScanBarcode = (Button) findViewById(R.id.ck_scan_barcode);
        btnScanBarcode.setOnClickListener(click);
        txtWxBarcode = (TextView) findViewById(R.id.txt_wx_barcode);
        Button btnCancel = (Button) findViewById(R.id.scan_cancel);
        btnCancel.setOnClickListener(click);

        ckWxState = (Button) findViewById(R.id.ck_wx_state);
        ckWxState.setOnClickListener(click);
        addDish = (Button) findViewById(R.id.add_dish);
        // The add-dish button is shown and wired only when the screen was opened with isKFC.
        if (isKFC) {
            addDish.setVisibility(View.VISIBLE);
            addDish.setOnClickListener(click);
        }

    }

    /**
     * Undoes a pending checkout for an order whose deskId is -113. It marks that order state -2
     * with data8 166, queues it for upload and broadcasts code 2 to the kitchen socket action. It
     * then reopens each order listed in getNum() with state 0, data8 0, an empty remark and the
     * current manager. It reads orderingInfo, so callers run it only after the order has loaded.
     */
    private void reOrder() {
        OrderingInfo info = orderingInfo;
        info.setState(-2);
        info.setData8(166);
        info.setUploadState(0);
        helper.updataOrder(info);
        OtherUtil.sendToUp(context);
        Intent intent = new Intent();
        intent.setAction(Constants.SEND_SOCKET_KITCHEN);
        intent.putExtra("code", 2);
        context.sendBroadcast(intent);
        // getNum() holds comma-separated order codes; each one is loaded and updated in turn.
        String[] dids = info.getNum().split(",");
        for (int i = 0; i < dids.length; i++) {
            String did = dids[i];
            OrderingInfo oi = helper.getOrderByCode(did);
            oi.setState(0);
            // When a member was chosen, each reopened order keeps that member id in data7.
            if (isMember == 1) {
                oi.setData7(memberInfo.getMid());
            }
            oi.setRemark("");
            oi.setManagerId(AppContext.MANAGER_ID);
            oi.setData8(0);
            helper.updataOrder(oi);
        }

    }

    /**
     * 设置标题
     */
    private void setTit(String tit) {
        TextView title = (TextView) findViewById(R.id.tit_txt);
        title.setText(tit);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed starts finishing the activity, but the rest of this method still
        // runs, so the reset happens while the screen is closing.
        super.onBackPressed();
        OrderingInfo info = orderingInfo;
        if (info != null && info.getDeskId() == -113) {
            reOrder();
        }
    }

    @Override
    public void onResume() {
        if (context != null) {
            // Reconnects the pos helper on every resume; handler disconnects it with pos.duan
            // after each terminal result.
            pos.conn(context);
        }
        // Receivers registered here are released in onPause (pushReceiver and jPushReceiver) and
        // onStop (broadcastReceiver). Keep the pairs in step: unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        IntentFilter filter = new IntentFilter();//意图过滤
        filter.addAction("com.evsaria.orderingConsole.balance");
        registerAppReceiver(broadcastReceiver, filter);
        // A new JPushReceiver is made each time. onPause unregisters whichever instance is current.
        jPushReceiver = new JPushReceiver();
        filter = new IntentFilter();//意图过滤
        filter.addAction(Constants.UPDATA_DESK_STATE);
        registerAppReceiver(jPushReceiver, filter);

        IntentFilter filterf = new IntentFilter();
        filterf.addAction(Constants.F5CUSTOMER);
        registerAppReceiver(pushReceiver, filterf);

        // When the login globals are empty or the manager id is 0, they are restored from the
        // first manager row that matches the stored user name.
        if (OtherUtil.isNullOrEmpty(AppContext.USER_NAME) || AppContext.MANAGER_ID == 0) {
            myShared = new MyShared(this);
            String userName = myShared.getUserName();
            helper = new DatabaseHelper(this);
            List<ManagerInfo> list = helper.getManager(userName, null);
            if (list != null && list.size() > 0) {
                LogAndToast.i(list.get(0).getRealName() + "  重新登录成功！");
                AppContext.USER_NAME = list.get(0).getLoginName();
                AppContext.MANAGER_ID = list.get(0).getManagerId();
                AppContext.USER_PART = list.get(0).getLoginPass();
                AppContext.USER_STATE = list.get(0).getStat();
                AppContext.REAL_NAME = list.get(0).getRealName();
                AppContext.shopId = list.get(0).getRestaurantId();
                AppContext.root = list.get(0).getManagerRoot();
            }
        }
        super.onResume();

    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The RECEIVER_NOT_EXPORTED constant exists from API 33 (TIRAMISU) and keeps other apps'
        // broadcasts out. Older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * List callback from lanHelper carrying the order's dishes. The cast is unchecked, so the list
     * must hold OrderDish items.
     */
    @Override
    public void solve(List<?> list) {
        allGet[0] = true;
        // The dishes are kept even when not all flags are set yet, so a later getData call uses
        // them.
        dishList = (List<OrderDish>) list;
        for (boolean b : allGet) {
            if (!b) {
                return;
            }
        }
        getData();
    }

    /**
     * Dispatches lanHelper results by type: 1 order, 2 member, 3 checkout, 4 advance, 5 customer,
     * 6 and 7 save acknowledgements, and 11 an OrderDetails bundle holding all parts. getData runs
     * at the end for every type, so each callback recomputes the totals and resets shishou.
     */
    @Override
    public void solveInfo(Object t, int type) {
        switch (type) {
            case 1:
                getSoleCount++;
                orderingInfo = (OrderingInfo) t;
                OtherUtil.stopPD();
                // State 3 is reported as an already finished order. finish() only schedules
                // closing, so the method carries on and getData still runs.
                if (orderingInfo.getState() == 3) {
                    LogAndToast.ttt(context, "该订单已完结！");
                    finish();
                }
                orderType = orderingInfo.getType();
                break;
            case 2:
                getSoleCount++;
                orderMember = (OrderMember) t;
                // A member stored on the order fills the search box with its phone, but only if
                // the box is empty. isOnkey then lets searchWatcher pick the single local match
                // automatically.
                if (orderMember != null) {
                    mid = orderMember.getMid();
                    isOnkey = true;
                    if (OtherUtil.isNullOrEmpty(searchKeyEt.getText().toString())) {
                        searchKeyEt.setText(orderMember.getPhone());
                        remberCheckBox.setChecked(true);
                    }
                }
                break;
            case 3:
                getSoleCount++;
                checkOutInfo = (CheckOutInfo) t;
                // An isDisCount of 1 on the checkout record shows the button that queries the wx
                // payment state.
                if (checkOutInfo != null && checkOutInfo.getIsDisCount() == 1) {
                    ckWxState.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                getSoleCount++;
                advanceInfo = (AdvanceInfo) t;
                break;
            case 5:
                // Type 5 is not counted in getSoleCount, so it neither adds to nor blocks the
                // count of 5.
                customerInfo = (CustomerInfo) t;
                break;
            case 6:
                isSaveOrder = true;
                break;
            case 7:
                isSaveCK = true;
                break;
            default:
                break;
        }
        // Message 0 reaches handler, which takes its success branch and clicks the pay button.
        if (getSoleCount == 5) {
            handler.sendEmptyMessage(0);
        }
        // Both flags come from the acknowledgements of the two saves made in pay's client branch.
        if (isSaveCK && isSaveOrder) {
            LogAndToast.tt(context, "结算成功");
            print();
            finish();
        }

        // Type 11 carries every part in one object, so it replaces orderingInfo, orderMember,
        // checkOutInfo, dishList and advanceInfo together.
        if (type == 11) {
            OrderDetails orderDetails = (OrderDetails) t;
            orderingInfo = orderDetails.getOrderingInfo();
            if (orderingInfo != null) {
                if (orderingInfo.getState() == 3) {
                    LogAndToast.ttt(context, "该订单已完结！");
                    finish();
                }
                orderType = orderingInfo.getType();
            }

            orderMember = orderDetails.getOrderMember();
            if (orderMember != null) {
                mid = orderMember.getMid();
                isOnkey = true;
                if (OtherUtil.isNullOrEmpty(searchKeyEt.getText().toString())) {
                    searchKeyEt.setText(orderMember.getPhone());

                }
                // ChangedUi copies the current customerInfo field into memberInfo, not the
                // orderMember just received.
                ChangedUi();
            }
            checkOutInfo = orderDetails.getCheckOutInfo();
            if (checkOutInfo != null && checkOutInfo.getIsDisCount() == 1) {
                ckWxState.setVisibility(View.VISIBLE);
            }
            dishList = orderDetails.getOrderDishs();
            advanceInfo = orderDetails.getAdvanceInfo();

        }

        getData();

    }

    /**
     * Builds the dish list and totals from the loaded parts, then binds the payment views. When
     * dishList is null it reads orderingInfo.getDeskId(), so the order must have arrived by then.
     */
    private void getData() {
        OtherUtil.stopPD();
        // For an order whose deskId is -113, a missing dish list is rebuilt from
        // helper.getOrderDishByMerger.
        if (dishList == null && orderingInfo.getDeskId() == -113) {
            dishList = helper.getOrderDishByMerger(orderCode);
        }
        if (dishList == null) {
            dishList = new ArrayList<>();
        }
        // Each dish is looked up by id. The nums of the last dish whose unit code is
        // TIME_UNIT_CODE end up in dishUsedTimes.
        for (int i = 0; i < dishList.size(); i++) {
            int dishId = dishList.get(i).getDishId();
            DishInfo orderDish = helper.getDishById(dishId);
            if (orderDish.getUnitCode() == AppContext.TIME_UNIT_CODE) {
                dishUsedTimes = dishList.get(i).getNums();
            }
        }

        if (orderingInfo != null) {
            deskId = orderingInfo.getDeskId();
            // Type 3 sets isKuai, which makes the host branch of pay finish right away.
            isKuai = orderingInfo.getType() == 3;
            orderType = orderingInfo.getType();
        }

        // setTxtOther runs first so that yufu is current when getTotalPrice sets shishou. That set
        // triggers watch, and watch runs calculations, which subtracts yufu.
        setTxtOther();

        List<Double> totalMoney = getTotalPrice(dishList);
        // Index 1 of the returned list is the discountable subtotal.
        disMoney = totalMoney.get(1);

        initView();
    }

    /**
     * Builds the prepaid summary shown above the amounts and recomputes yufu. For example, an
     * advance of cash 20 and card 30 gives yufu 50 and a text ending with a total of 50.0. A data9
     * deduction of 10 on the checkout record then raises yufu to 60.
     */
    private void setTxtOther() {
        TextView textOther = (TextView) findViewById(R.id.upfront_text);
        textOther.setText("");
        textOther.setVisibility(View.GONE);
        // yufu is reset before summing, so repeated loads rebuild it instead of adding to it.
        yufu = 0;
        if (advanceInfo != null) {
            StringBuffer upfrontStr = new StringBuffer();
            upfrontStr.append("已预付：");
            if (advanceInfo.getCash() != 0.0) {
                upfrontStr.append("现金：" + advanceInfo.getCash() + "，");
                yufu = Arith.jia(yufu, advanceInfo.getCash());
            }
            if (advanceInfo.getCard() != 0.0) {
                upfrontStr.append("刷卡：" + advanceInfo.getCard() + "，");
                yufu = Arith.jia(yufu, advanceInfo.getCard());
            }
            if (advanceInfo.getBalances() != 0.0) {
                upfrontStr.append("会员余额：" + advanceInfo.getBalances() + "，");
                yufu = Arith.jia(yufu, advanceInfo.getBalances());
            }
            if (advanceInfo.getFree() != 0.0) {
                upfrontStr.append("其他：" + advanceInfo.getFree() + "，");
                yufu = Arith.jia(yufu, advanceInfo.getFree());
            }
            if (advanceInfo.getCoupons() != 0.0) {
                upfrontStr.append("优惠劵：" + advanceInfo.getCoupons() + "，");
                yufu = Arith.jia(yufu, advanceInfo.getCoupons());
            }
            if (advanceInfo.getPayShop() != 0) {
                upfrontStr.append("店铺余额支付：" + advanceInfo.getPayShop() + "，");
                yufu = Arith.jia(yufu, advanceInfo.getPayShop());
            }
            if (advanceInfo.getPay591() != 0) {
                upfrontStr.append("591余额支付：" + advanceInfo.getPay591() + "，");
                yufu = Arith.jia(yufu, advanceInfo.getPay591());
            }
            if (advanceInfo.getPayAlipay() != 0) {
                upfrontStr.append("支付宝支付：" + advanceInfo.getPayAlipay() + "，");
                yufu = Arith.jia(yufu, advanceInfo.getPayAlipay());
            }
            // data3 and wxBarcode of the advance are summed and shown as one wx amount.
            if (Arith.jia(advanceInfo.getData3(), advanceInfo.getWxBarcode()) != 0) {
                upfrontStr.append("微信支付：" + Arith.jia(advanceInfo.getData3(), advanceInfo.getWxBarcode()) + "，");
                yufu = Arith.jia(yufu, Arith.jia(advanceInfo.getData3(), advanceInfo.getWxBarcode()));
            }
            upfrontStr.append("共计：" + yufu);
            textOther.setVisibility(View.VISIBLE);
            textOther.setText("" + upfrontStr);
        }
        if (checkOutInfo != null) {
            String upfrontStr = textOther.getText().toString();
            // A line break is added only when something was prepaid, so the checkout notes start
            // on their own line.
            if (yufu > 0) {
                upfrontStr += "\n";
            }
            if (!OtherUtil.isNullOrEmpty(checkOutInfo.getData9())) {
                textOther.setVisibility(View.VISIBLE);
                upfrontStr += "抵扣金额：" + checkOutInfo.getData9();
                textOther.setText(upfrontStr);
                // data9 must be numeric. Adding it to yufu makes calculations treat it as already
                // paid.
                yufu = Arith.jia(yufu, Double.parseDouble(checkOutInfo.getData9()));
            }
            if (!OtherUtil.isNullOrEmpty(checkOutInfo.getData6())) {
                textOther.setVisibility(View.VISIBLE);
                String[] data6 = checkOutInfo.getData6().split(",");
                LogAndToast.i("checkOutInfo.getData6():" + checkOutInfo.getData6());
                // Only a value with exactly three comma-separated parts is shown. Each part is
                // skipped when its text equals "0.0", so the test is on the string, not the
                // number.
                if (data6.length == 3) {
                    if (!data6[0].equals("0.0")) {
                        upfrontStr += ",可用现金抵扣券：" + data6[0];
                    }
                    if (!data6[1].equals("0.0")) {
                        upfrontStr += ",可赠送会员余额：" + data6[1];
                    }
                    if (!data6[2].equals("0.0")) {
                        upfrontStr += ",可赠送会员积分：" + data6[2];
                    }
                }
            }

            if (!OtherUtil.isNullOrEmpty(upfrontStr)) {
                textOther.setText(upfrontStr);
            }
        }
    }

    /**
     * Binds the payment, member and confirmation views and their listeners, then shows money as
     * the amount due. It runs after getTotalPrice, so money and realPrice are already set.
     */
    private void initView() {
        makeSurePayRl = (RelativeLayout) findViewById(R.id.make_sure_pay);
        sendMsgBtn = (Button) findViewById(R.id.send_msg);
        payOkBtn = (Button) findViewById(R.id.pay_ok);
        payCancelBtn = (Button) findViewById(R.id.pay_cancel);
        pwPayEt = (EditText) findViewById(R.id.pw_pay_et);
        msgPayEt = (EditText) findViewById(R.id.msg_pay_et);
        Button btnCard = (Button) findViewById(R.id.member_card);
        sendMsgBtn.setOnClickListener(click);
        payOkBtn.setOnClickListener(click);
        payCancelBtn.setOnClickListener(click);
        btnCard.setOnClickListener(click);
        // The member card button, which pays through the pos terminal, is shown only when
        // systemVersion is 2.
        if (AppContext.systemVersion != 2) {
            btnCard.setVisibility(View.GONE);
        }
        llPsd = (LinearLayout) findViewById(R.id.ll_psd);
        llSms = (LinearLayout) findViewById(R.id.ll_msg);
        memberChildLl0 = (LinearLayout) findViewById(R.id.ll_0);
        memberChildLl2 = (LinearLayout) findViewById(R.id.ll_2);
        searchMemberBtn = (Button) findViewById(R.id.search_member_btn);
        searchMemberBtn.setOnClickListener(click);
        memberDepositBtn = (Button) findViewById(R.id.member_deposit_btn);
        memberDepositBtn.setOnClickListener(click);
        findViewById(R.id.member_integral_exchange_btn).setOnClickListener(click);

        btnPay = (Button) findViewById(R.id.checkout_button);
        Button upfrontPay = (Button) findViewById(R.id.upfront_pay);
        spinner = (Spinner) findViewById(R.id.checkout_spinner);
        spinner.setVisibility(View.INVISIBLE);
        TextView spinnerTit = (TextView) findViewById(R.id.textView3);
        spinnerTit.setVisibility(View.GONE);
        // The box is checked before its listener is attached below, so this does not trigger a
        // recompute.
        jiushui.setChecked(true);
        Button showTwoD = (Button) findViewById(R.id.info_twoD);
        orderTwoD = (ImageView) findViewById(R.id.order_twoD);
        orderTwoD.setOnClickListener(click);
        // The custom keyboard first types into the cash field, which is marked as the active
        // input.
        myKeyboard2.setEdit(shouxian);
        shouxian.setBackgroundResource(R.drawable.input_base_pre);
        Button back = (Button) findViewById(R.id.tit_back);
        yingshou = (TextView) findViewById(R.id.yingshou);
        Button btnCampaign = (Button) findViewById(R.id.check_out_campaign);
        btnCampaign.setOnClickListener(click);
        yingshou.setText("" + money);
        // shMoney starts at the gross total. The youhui, spinner and jiushui handlers later change
        // it to the discounted amount.
        shMoney = money;
        jiushui.setOnCheckedChangeListener(changeListener);
        remberCheckBox.setOnClickListener(click);
        youhui.setOnClickListener(click);
        shishou.addTextChangedListener(watch);
        useMemberBalance.addTextChangedListener(sxwatchMember);
        shishou.setOnClickListener(click);
        creditCard.setOnClickListener(click);
        txtWxBarcode.setOnClickListener(click);
        creditCard.addTextChangedListener(cardWatcher);
        // In prepay mode only the prepay button is shown; otherwise only the checkout button is.
        if (isUpfront) {
            btnPay.setVisibility(View.GONE);
        } else {
            upfrontPay.setVisibility(View.GONE);
        }
        shouxian.setOnClickListener(click);
        btnPay.setOnClickListener(click);
        upfrontPay.setOnClickListener(click);
        useMemberBalance.setOnClickListener(click);
        freeMoney.setOnClickListener(click);
        extendTxt.setOnClickListener(click);
        couponsText.setOnClickListener(click);
        upfrontTxt.setOnClickListener(click);
        // In prepay mode the cash, other and coupon fields do not run calculations; upfront reads
        // their texts directly instead.
        if (!isUpfront) {//如果不是预付
            freeMoney.addTextChangedListener(freeWatch);
            couponsText.addTextChangedListener(couponsWatch);
            shouxian.addTextChangedListener(sxwatch);
        }
        youhui.addTextChangedListener(youhuiWatch);
        extendTxt.addTextChangedListener(extendWatch);
        back.setOnClickListener(click);
        showTwoD.setOnClickListener(click);
        pwPayEt.setOnKeyListener(psdKeyListener);

        // With card type 1, an empty search box lets the search button read an IC card.
        if (myShared.getCardType() == 1) {
            searchMemberBtn.setText("读卡、查找");
        }
        if (isUpfront) {
            zhaoling.setVisibility(View.GONE);
            findViewById(R.id.zl_text).setVisibility(View.GONE);
        }
        Button statement = (Button) findViewById(R.id.ck_statement);
        statement.setOnClickListener(click);

    }

    /**
     * Handles the barcode scanner and the numpad Enter. super is called first, so normal key
     * handling still happens. The Enter branch runs for both key down and key up; the first pass
     * clears both fields, so the second finds no code and sends nothing.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        super.dispatchKeyEvent(event);
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // The scanned code is in etScanBarcode and the amount in txtWxBarcode; an empty amount
            // counts as 0.
            String code = etScanBarcode.getText().toString();
            String s = txtWxBarcode.getText().toString();
            if (OtherUtil.isNullOrEmpty(s)) {
                s = "0";
            }
            double barMoney = Double.parseDouble(s);
            etScanBarcode.setText("");
            txtWxBarcode.setText("");
            // A request is sent only when there is a code and a positive amount. The result comes
            // back to wxCallback, which reloads the order.
            if (!OtherUtil.isNullOrEmpty(code) && barMoney > 0) {
                rlSacnBarcode.setVisibility(View.GONE);
                LogAndToast.i("微信扫码支付:" + code + " , " + barMoney);
                OtherUtil.creatPD(context);
                lanHelper.wxBarcode(wxCallback, orderCode, code, barMoney);
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER && event.getAction() == KeyEvent.ACTION_UP
                && makeSurePayRl != null && makeSurePayRl.getVisibility() == View.VISIBLE) {
            LogAndToast.i("pay ok key pressed");
            payOkBtn.callOnClick();
        }
        return false;
    }

    /**
     * 获取打折方案
     */
    private void getDiscount() {
        // Without stored schemes it asks GetData to fetch them and leaves the spinner empty.
        discountList = helper.getDiscount();
        if (discountList == null || discountList.size() == 0) {
            new GetData(context).getDisCount();
        } else {
            // A no-discount entry with factor 1 is put at position 0, so the spinner starts with
            // no discount.
            DiscountInfo info = new DiscountInfo();
            info.setName("无折扣");
            info.setDiscount(1);
            discountList.add(0, info);
            int c = discountList.size();
            discounts = new String[c];
            for (int i = 0; i < c; i++) {
                // Labels use the factor times 10: 1 gives the no-discount label, 0 gives the
                // free-order label, and 0.8 gives "8.0" followed by the discount suffix.
                double d = Arith.cheng(discountList.get(i).getDiscount(), 10);
                if (d == 10) {
                    discounts[i] = "无折扣";
                } else if (d == 0) {
                    discounts[i] = "免单";
                } else {
                    discounts[i] = d + "折";
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.my_spinner, discounts);
            adapter.setDropDownViewResource(R.layout.order_list_type);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(itemSelected);
        }
    }

    /**
     * 打印小票
     */

    private void printerBill(int... pid) {
        PrinterKit kit_y = new PrinterKit(context, orderingInfo.getOrderCode(), 32, orderingInfo.getType() == 3);
        if (pid != null && pid.length == 1) {
            kit_y.xianjin(orderingInfo.getOrderCode(), "-1", "-1", "-1", "", false, pid[0]);
        } else {
            kit_y.xianjin(orderingInfo.getOrderCode(), "-1", "-1", "-1", "", false);
        }

    }


    //选择打印机对话框
    private void showChoosePrinterDialog(final List<KitPrintInfo> infos) {
        int len = infos.size();
        String[] items = new String[len];
        for (int i = 0; i < len; i++) {
            items[i] = infos.get(i).getName();
        }
        // Reset to 0 to match the item preselected in the list, so confirming without a tap prints
        // on the first printer.
        printerChoosedId = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("选择打印机");
        //    设置一个单选的列表选择项
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                printerChoosedId = which;
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (printerChoosedId >= 0) {
                    printerBill(infos.get(printerChoosedId).getPid());
                } else {
                    printerChoosedId = 0;
                    Toast.makeText(context, "请选择一个打印机", Toast.LENGTH_SHORT).show();
                }

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * The button labelled as confirm is set as the negative button. It runs payClick, which skips
     * the checks on the checkout button that raised this dialog.
     */
    private void payDialog(String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("提示");
        dialog.setMessage(msg);
        dialog.setNegativeButton("确 定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                payClick();
            }
        });
        dialog.setNeutralButton("取 消", null);
        dialog.show();
    }

    /**
     * Final checks before saving. Without member balance or extend it saves at once through pay.
     * Otherwise it needs orderMember and then, depending on mxt[5] and mxt[6], shows the password
     * or SMS panel, or calls memberConsume with no input and type 2.
     */
    private void payClick() {
        // An empty card field clears creditCardMoney.
        if (creditCard.getText().toString().equals("")) {
            creditCardMoney = 0;
        }
        // A negative changeM means the tenders do not reach the amount due, so nothing is saved.
        if (changeM < 0) {
            LogAndToast.tt(context, "金额输入有误请检查！");
        } else {

            // Change larger than the cash taken only shows a warning; the payment still goes
            // ahead.
            if (changeM > 0 && changeM > cashM) {
                LogAndToast.ttt(context, "请确认找零金额：" + changeM);
            }
            // A balance of 0 and no positive extend skip the member API. Any member balance or
            // extend has to go through memberConsume first.
            if (balancePay == 0 && !(extendM > 0)) {
                pay();
            } else {
                if (orderMember == null) {
                    LogAndToast.tt(context, "没有会员信息，请先查找会员！");
                } else {
                    if ((mxt[5] == 1 || mxt[6] == 1)) {
                        makeSurePayRl.setVisibility(View.VISIBLE);
                        if (mxt[5] == 1) {
                            llPsd.setVisibility(View.VISIBLE);
                            llSms.setVisibility(View.GONE);
                            pwPayEt.setFocusable(true);
                        }
                        if (mxt[6] == 1) {
                            llPsd.setVisibility(View.GONE);
                            llSms.setVisibility(View.VISIBLE);
                        }
                        if (mxt[5] == 1 && mxt[6] == 1) {
                            llPsd.setVisibility(View.VISIBLE);
                            llSms.setVisibility(View.VISIBLE);
                        }
                    } else {
                        memberConsume("", 2);
                    }
                }
            }
        }
    }

    /**
     * Handles results from the campaign screen (101), the recharge and points screens (102) and
     * request 909. Each of them can change the amounts or the discounts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for every result, so the campaign button can open the campaign screen again.
        isClicked = false;
        switch (requestCode) {
            case 101:
                if (data != null) {
                    paId = data.getIntExtra("paId", 0);
                    // A missing couponMoney extra gives -1, which means no coupon value was
                    // returned.
                    couponMoney = data.getDoubleExtra("couponMoney", -1.0);
                    authCode = data.getStringExtra("authCode");
                    if (couponMoney > -1) {
                        couponsText.setHint(couponMoney + "");
                        couponsText.setEnabled(false);

                        // The coupon is capped by the first data6 value and then by the shishou
                        // amount. For example, a 50 coupon with a cap of 30 and shishou 25 ends as
                        // 25. The capped value becomes the hint that calculations uses when the
                        // field is empty.
                        if (!OtherUtil.isNullOrEmpty(checkOutInfo.getData6())) {
                            String[] data6 = checkOutInfo.getData6().split(",");
                            double data61 = Double.parseDouble(data6[0]);
                            if (couponMoney > data61) {
                                couponMoney = data61;
                            }

                            String cash = shishou.getText().toString();
                            if (OtherUtil.isNullOrEmpty(cash)) {
                                cash = "0";
                            }
                            if (couponMoney > Double.parseDouble(cash)) {
                                couponMoney = Double.parseDouble(cash);
                            }
                        }
                        couponsText.setHint(couponMoney + "");
                    }
                    // isNew becomes the larger of 0 and the calculateDis3 result. A positive
                    // result means the discounts changed and the totals are rebuilt from
                    // OrderUtil.STATE_DISHS.
                    int isNew = 0;
                    int s = orderUtil.calculateDis3(orderCode, false);
                    if (isNew < s) {
                        isNew = s;
                    }
                    if (isNew > 0) {
                        dishList = OrderUtil.STATE_DISHS;
                        if (dishList == null && orderingInfo.getDeskId() == -113) {
                            dishList = helper.getOrderDishByMerger(orderCode);
                        }
                        getTotalPrice(dishList);
                    }

                }
                break;
            case 102:
                // After a recharge or a points exchange, the customer is reloaded by mid and shown
                // again through ChangedUi.
                customerInfo = dbHelper.getCustomerByMid(mid);
                ChangedUi();
                break;
            case 909:
                // Request 909 stores the returned paId and recomputes the order's discounts.
                paId = data.getIntExtra("paId", 0);
                orderUtil.calculateDis3(orderCode, false);
                break;
            default:
                break;
        }

    }

    /**
     * Sends the member consume request with the amounts from calculations. On code 1 it refreshes
     * the customer, marks the order for upload, saves it through pay and writes the dish price
     * sync file. input is the password or SMS code; payClick passes an empty input with type 2
     * when no check is needed, and pay_ok passes type 1 for SMS and 0 for a password.
     */
    public void memberConsume(String input, int payType) {
        String ruleId = helper.getOrderRuleId(orderCode);
        int mid = memberInfo.getMid();
        double shMoney = this.shMoney;
        int consumeType = 1;
        double preferentialMoney = 0.0;
        try {
            // The discount is read from youhui; text that is not a number leaves 0.0.
            preferentialMoney = Double.parseDouble(youhui.getText().toString());
        } catch (NumberFormatException e) {

        }
        JSONArray jsonArray = new JSONArray();
        // Each coupon used on the order goes into a JSON array with its paid id and count. The
        // face value is added from the first campaign row found for that id.
        List<OrderCampaignInfo> orderCampaignInfos = helper.getOrderCampaign(orderingInfo.getOrderCode());
        if (orderCampaignInfos.size() > 0) {
            for (OrderCampaignInfo campaignInfo : orderCampaignInfos) {
                CampaignInfo campaignInfo1 = helper.getCampaign(campaignInfo.getPaId()).get(0);
                JSONObject job = new JSONObject();
                try {
                    if (campaignInfo1 != null) {
                        job.put("price", campaignInfo1.getDenomination());
                    }

                    job.put("paid", campaignInfo.getPaId());
                    job.put("num", campaignInfo.getCount());
                    jsonArray.put(job);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }

        // The order's data5 is sent as packMoney, or an empty string when it is missing.
        String packMoney = orderingInfo.getData5();
        if (OtherUtil.isNullOrEmpty(packMoney)) {
            packMoney = "";
        }

        // Cash is sent net of change: 100 taken with 12 change is sent as 88.
        TaskInfo taskinfo = ApiParam.memberConsume(input, payType,  //密码，密码类型
                mid,
                accountsM, consumeType,  //会员ID，应收金额，消费类型
                orderCode, zhekou, preferentialMoney, //订单编号，折扣，优惠金额
                balanceM, Arith.jian(cashM, changeM),//余额，现金
                cardM, dishUsedTimes,              //刷卡，时间
                freeM, couponM,        //其他，代金券
                ruleId, money,  //规则id，消费金额
                extendM, packMoney, jsonArray.toString(), orderingInfo.getPersonCount());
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
            public void Response(JSONObject jsonobj) {
                OtherUtil.stopPD();
                repeatSend = true;
                LogAndToast.d("会员消费 jsonobj====" + orderCode + ":" + jsonobj.toString());
                try {
                    int state = jsonobj.getInt("code");
                    if (state == 1) {
                        LogAndToast.tt(context, "会员消费成功...");
                        new GetData(context).getCustomer(1, -1, "", customerInfo.getMid());
                        isUpdata = 1;
                        // pay saves the order first; the sync file is written afterwards from the
                        // saved dishes.
                        pay();
                        List<OrderDish> dishsyncprice = helper.getOrderDishAndTime(orderingInfo.getOrderCode());
                        SyncFileUtils.generateDishPriceFile(context, dishsyncprice, orderingInfo);
                    } else {
                        LogAndToast.ttt(context, jsonobj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume.
        unregisterReceiver(pushReceiver);
        unregisterReceiver(jPushReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration of broadcastReceiver in onResume.
        context.unregisterReceiver(broadcastReceiver);
    }

    /**
     * 保存数据
     */
    private void pay() {
        // Both branches set the paid amount to accountsM and store cash net of change. An extend
        // above 0 gives state 9 instead of 3.
        if (!myShared.isHost()) {
            orderingInfo.setState(3);
            orderingInfo.setUploadState(isUpdata);
            orderingInfo.setManagerId(AppContext.MANAGER_ID);
            // A member id in customerInfo goes into data7, and payType becomes 1 only when that id
            // is above 0.
            if (customerInfo != null && customerInfo.getMid() > 0) {
                orderingInfo.setData7(customerInfo.getMid());
            }
            orderingInfo.setData8(3);
            if (extendM > 0) {
                orderingInfo.setState(9);
            }
            // payType is 1 only when customerInfo holds a member (mid above 0). The field starts
            // as an empty CustomerInfo.
            orderingInfo.setPayType(customerInfo != null && customerInfo.getMid() > 0 ? 1 : 0);
            orderingInfo.setShMoney(accountsM);
            if (checkOutInfo == null) {
                checkOutInfo = new CheckOutInfo();
                checkOutInfo.setOrderCode(orderCode);
            }

            checkOutInfo.setMoney(accountsM);

            checkOutInfo.setOrderCode(orderCode);
            checkOutInfo.setCash(Arith.jian(cashM, changeM));
            checkOutInfo.setCard(cardM);
            checkOutInfo.setBalances(balanceM);
            checkOutInfo.setFree(freeM);
            checkOutInfo.setCoupons(couponM);
            checkOutInfo.setData3(extendM);
            // data4 holds the save time in milliseconds as text.
            checkOutInfo.setData4(System.currentTimeMillis() + "");
            if (extendM != 0) {
                ExtendInfo extendInfo = new ExtendInfo();
                extendInfo.setOrderCode(orderCode);
                // payClick reaches pay with a positive extendM only through the member path, which
                // checks orderMember first.
                extendInfo.setMid(orderMember.getMid());
                extendInfo.setPrice(extendM);
                extendInfo.setTimeMillis(System.currentTimeMillis());
                extendInfo.setTel(orderMember.getPhone());
                helper.saveExtend(extendInfo);
            }
            // The counter is reset before both saves; their acknowledgements come back to
            // solveInfo as types 6 and 7.
            getSoleCount = 0;
            lanHelper.saveOrder(this, orderingInfo);
            lanHelper.saveCkOutInfo(this, checkOutInfo);

        } else {
            // The host branch will not save an extend without memberInfo; it re-checks the member
            // box instead.
            if (extendM > 0 && memberInfo == null) {
                LogAndToast.tt(context, "如需挂单，请查找选择会员。");
                remberCheckBox.setChecked(true);
            } else {
                OrderingInfo info = orderingInfo;
                info.setState(3);
                info.setShMoney(accountsM);
                // The discount stored is money minus accountsM; 100 due with 90 paid stores 10.
                info.setYhMoney(Arith.jian(money, accountsM));
                info.setData2(Arith.jian(cashM, changeM) + "");
                info.setData3(cardM + "");
                info.setDiscount(zhekou);
                info.setPayType(isMember);
                info.setPrice(money);
                if (isMember == 1) {
                    info.setData7(memberInfo.getMid());
                }
                info.setUploadState(isUpdata);
                info.setManagerId(AppContext.MANAGER_ID);
                info.setData8(3);
                if (extendM > 0) {
                    info.setState(9);
                }
                helper.updataOrder(info);
                // Terminal model 1 shows the amount due, the paid amount, any coupon and the
                // change as text lines. Model 2 shows the change through DeviceAiDeXinUtils.
                int terinalTag = new MyShared(context).getTerminalModel();
                if (terinalTag == 1) {
                    List<String> strs = new ArrayList<String>();
                    strs.add("应收金额:" + yingshou.getText().toString());
                    if (accountsM > 0.0)
                        strs.add("实收金额:" + accountsM);
                    if (couponMoney > 0.0)
                        strs.add("优惠券:" + couponMoney);
                    strs.add("找零:" + changeM);
                    TXTUtils.showMsg(strs);
                } else if (terinalTag == 2) {
                    DeviceAiDeXinUtils.showPrice(changeM, 4);
                }
                CheckOutInfo checkOutInfo = this.checkOutInfo;
                if (checkOutInfo == null) {
                    checkOutInfo = new CheckOutInfo();
                }

                checkOutInfo.setMoney(accountsM);

                checkOutInfo.setOrderCode(orderCode);
                checkOutInfo.setCash(Arith.jian(cashM, changeM));
                checkOutInfo.setCard(cardM);
                checkOutInfo.setBalances(balanceM);
                checkOutInfo.setFree(freeM);
                checkOutInfo.setCoupons(couponM);
                checkOutInfo.setData3(extendM);
                checkOutInfo.setData4(System.currentTimeMillis() + "");
                // The host branch also stores wxBarcode on the checkout record, which the client
                // branch does not set.
                checkOutInfo.setWxBarcode(wxBarcode);

                helper.saveCKInfo(checkOutInfo);
                if (extendM != 0) {
                    ExtendInfo extendInfo = new ExtendInfo();
                    extendInfo.setOrderCode(orderCode);
                    extendInfo.setMid(orderMember.getMid());
                    extendInfo.setPrice(extendM);
                    extendInfo.setTimeMillis(System.currentTimeMillis());
                    extendInfo.setTel(orderMember.getPhone());
                    helper.saveExtend(extendInfo);
                }
                // After saving, the order is paused and its timed dishes suspended.
                orderUtil.setOrderPause(orderCode);
                orderUtil.suspendTimeDishByOrderCode(orderCode);
                // Each order code in getNum() of a deskId -113 order is set to state 11 with the
                // same member id and manager.
                if (info.getDeskId() == -113) {
                    String[] dids = info.getNum().split(",");
                    for (int i = 0; i < dids.length; i++) {
                        String did = dids[i];
                        OrderingInfo oi = helper.getOrderByCode(did);
                        oi.setState(11);
                        if (isMember == 1) {
                            oi.setData7(memberInfo.getMid());
                        }
                        oi.setRemark("合并结账");
                        oi.setManagerId(AppContext.MANAGER_ID);
                        oi.setData8(3);
                        helper.updataOrder(oi);
                    }
                }
                OtherUtil.stopPD();
                // The upload is queued and the receipt printed before the screen closes.
                OtherUtil.sendToUp(context);
                print();

                // A type 3 order finishes at once. A pos card payment finishes after 800 ms with
                // the button showing success; any other order finishes at once.
                if (isKuai) {
                    finish();
                } else if (isPos) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 800);
                    payOkBtn.setText("支付成功");
                } else {
                    finish();
                }
                // A coupon auth code returned by the campaign screen is verified after checkout
                // with type 2.
                if (!OtherUtil.isNullOrEmpty(authCode)) {
                    new GetData(context).getVerifyCodePaids(authCode, orderCode, 2);
                }
            }
        }
    }

    /**
     * 预付款保存数据
     */

    private void upfront() {
        String b = memberBalance.getText().toString();
        if (OtherUtil.isNullOrEmpty(b)) {
            b = "0";
        }
        // balanceM comes from the last calculations run and is compared with the balance shown for
        // the member.
        if (balanceM > Double.parseDouble(b)) {
            LogAndToast.tt(context, "预付会员金额大于会员余额！");
        } else {
            String s1 = shouxian.getText().toString();
            String s2 = creditCard.getText().toString();
            String s3 = freeMoney.getText().toString();
            String s4 = couponsText.getText().toString();
            if (OtherUtil.isNullOrEmpty(s1)) {
                s1 = "0";
            }
            double yCash = Double.parseDouble(s1);
            if (OtherUtil.isNullOrEmpty(s2)) {
                s2 = "0";
            }
            double yCard = Double.parseDouble(s2);
            if (OtherUtil.isNullOrEmpty(s3)) {
                s3 = "0";
            }
            double yFree = Double.parseDouble(s3);
            if (OtherUtil.isNullOrEmpty(s4)) {
                s4 = "0";
            }
            double yCoupons = Double.parseDouble(s4);
            double yufu = Arith.jia(yCash, Arith.jia(Arith.jia(yCard, yFree), Arith.jia(yCoupons, balancePay)));

            int terinalTag = new MyShared(context).getTerminalModel();
            if (terinalTag == 1) {
                List<String> strs = new ArrayList<String>();
                strs.add("应收金额:" + yingshou.getText().toString());
                if (accountsM > 0.0)
                    strs.add("实收金额:" + accountsM);
                if (couponMoney > 0.0)
                    strs.add("优惠券:" + couponMoney);
                strs.add("找零:" + changeM);
                TXTUtils.showMsg(strs);
            } else if (terinalTag == 2) {
                DeviceAiDeXinUtils.showPrice(changeM, 4);
            }

            // The order is reloaded from the database, so only the member, upload state, manager
            // and data8 18 are changed on it.
            OrderingInfo info = helper.getOrderByCode(orderCode);
            info.setPayType(isMember);
            if (isMember == 1) {
                info.setData7(memberInfo.getMid());
            }
            info.setUploadState(isUpdata);
            info.setShMoney(info.getShMoney());
            info.setManagerId(AppContext.MANAGER_ID);
            info.setData8(18);
            helper.updataOrder(info);
            CheckOutInfo checkOutInfo = helper.getCKInfo(orderCode);
            if (checkOutInfo == null) {
                checkOutInfo = new CheckOutInfo();
            }
            // The checkout record holds this round's prepaid amount in data2 and the gross total
            // in money.
            checkOutInfo.setMoney(money);
            checkOutInfo.setOrderCode(orderCode);
            checkOutInfo.setCash(yCash);
            checkOutInfo.setCard(yCard);
            checkOutInfo.setBalances(balanceM);
            checkOutInfo.setFree(yFree);
            checkOutInfo.setCoupons(yCoupons);
            checkOutInfo.setData2(yufu);
            checkOutInfo.setWxBarcode(wxBarcode);
            checkOutInfo.setData4(System.currentTimeMillis() + "");
            helper.saveCKInfo(checkOutInfo);
            AdvanceInfo advanceInfo = helper.getAdvInfo(orderCode);
            if (advanceInfo == null) {
                advanceInfo = new AdvanceInfo();
            }
            advanceInfo.setOrderCode(orderCode);
            // Advance amounts add up across rounds: an earlier cash of 20 plus 50 now stores 70.
            advanceInfo.setCash(Arith.jia(yCash, advanceInfo.getCash()));
            advanceInfo.setCard(Arith.jia(yCard, advanceInfo.getCard()));
            advanceInfo.setBalances(Arith.jia(balanceM, advanceInfo.getBalances()));
            advanceInfo.setFree(Arith.jia(yFree, advanceInfo.getFree()));
            advanceInfo.setCoupons(Arith.jia(yCoupons, advanceInfo.getCoupons()));
            advanceInfo.setMoney(Arith.jia(yufu, advanceInfo.getMoney()));
            advanceInfo.setTimeMillis(System.currentTimeMillis());
            advanceInfo.setWxBarcode(wxBarcode);
            helper.saveAdvance(advanceInfo);
            CheckCashForTwoD twoDInfo = helper.getCashForTwoD(orderCode);
            if (twoDInfo == null) {
                twoDInfo = new CheckCashForTwoD();
                twoDInfo.setOrderCode(orderCode);
            }
            twoDInfo.setData7(0);
            // The amount still due on the two-D record is the order price minus the total
            // advanced, e.g. 200 minus 120 gives 80.
            double tdMoney = Arith.jian(orderingInfo.getPrice(), advanceInfo.getMoney());
            twoDInfo.setPayMoney(tdMoney);
            helper.saveCashForTwoD(twoDInfo);
            OtherUtil.sendToUp(context);
            print();
            finish();
        }
    }


    /**
     * Saves a snapshot of the entered amounts as a new two-D record with data7 1 before the QR
     * code is shown or a statement is printed. payMoney is the negated changeM, so a shortfall of
     * 30 (changeM -30) is stored as 30 still to pay. youhui has to hold a number here.
     */
    private void saveCashForTwoD() {
        String s1 = shouxian.getText().toString();
        String s2 = creditCard.getText().toString();
        String s3 = freeMoney.getText().toString();
        String s4 = couponsText.getText().toString();
        String s5 = extendTxt.getText().toString();
        if (OtherUtil.isNullOrEmpty(s1)) {
            s1 = "0";
        }
        double yCash = Double.parseDouble(s1);
        if (OtherUtil.isNullOrEmpty(s2)) {
            s2 = "0";
        }
        double yCard = Double.parseDouble(s2);
        if (OtherUtil.isNullOrEmpty(s3)) {
            s3 = "0";
        }
        double yFree = Double.parseDouble(s3);
        if (OtherUtil.isNullOrEmpty(s4)) {
            s4 = "0";
        }
        double yCoupons = Double.parseDouble(s4);
        if (OtherUtil.isNullOrEmpty(s5)) {
            s5 = "0";
        }
        double extend = Double.parseDouble(s5);
        helper.getCKInfo(orderCode);
        CheckCashForTwoD cashForTwoD = new CheckCashForTwoD();
        cashForTwoD.setOrderCode(orderCode);
        cashForTwoD.setClearingMoney(shMoney);
        cashForTwoD.setClearCardMoney(yCard);
        cashForTwoD.setClearCash(yCash);
        cashForTwoD.setClearBalance(balancePay);
        cashForTwoD.setFreeOrderMoney(yFree);
        cashForTwoD.setCouponMoney(yCoupons);
        cashForTwoD.setExtendMoney(extend);
        cashForTwoD.setPreferentialMoney(Double.parseDouble(youhui.getText().toString()));
        cashForTwoD.setManagerId(AppContext.MANAGER_ID);
        cashForTwoD.setPayMoney(0.0 - changeM);
        cashForTwoD.setData7(1);
        cashForTwoD.setMid(memberInfo.getMid());
        helper.saveCashForTwoD(cashForTwoD);
    }


    /**
     * Prints the receipt. In client mode it asks lanHelper for the bill, type 320 for cash or 310
     * for a member. For a member it passes the balance plus gift money left after balanceM, e.g.
     * 150 plus 50 minus 80 gives 120.
     */
    private void print() {
        if (!myShared.isHost()) {
            String sx = cashM + "";
            if (OtherUtil.isNullOrEmpty(sx)) {
                sx = "0";
            }
            if (isMember == 0) {
                lanHelper.getBill(orderCode, money + "", 320, sx, changeM + "", isUpfront, -1.0);
            } else {
                lanHelper.getBill(orderCode, money + "", 310, sx, changeM + "", isUpfront, Arith.jian(customerInfo.getCustomerBalance() + customerInfo.getGiftMoney(), balanceM));
            }

        } else {
            // For an order whose deskId is -114, the host prints every ticket through PrinterKit
            // and opens a new ordering screen with isKFC.
            if (orderingInfo.getDeskId() == -114) {
                PrinterKit kit = new PrinterKit(context, orderCode, 12, false);
                kit.allPrint();
                Intent intent = new Intent(this, OrderAddActivity.class);
                intent.putExtra("isKFC", true);
                startActivity(intent);
            }
            String sx = shouxian.getText().toString();
            if (OtherUtil.isNullOrEmpty(sx)) {
                sx = "0";
            }
            // The host's member receipt shows the balance text minus balancePay as the remaining
            // balance; memberBalance has to hold a number.
            if (isMember == 0) {
                PrinterKit kit = new PrinterKit(context, orderCode, 32, orderType == 3);
                kit.xianjin(orderCode, money + "", shMoney + "", sx, zhaoling.getText().toString(), isUpfront);
            } else {
                PrinterKit kit = new PrinterKit(context, orderCode, 31, orderType == 3);
                kit.huiyuan(money + "", sx, zhaoling.getText().toString(), memberInfo.getMemberName(), Arith.jian(Double.parseDouble(memberBalance.getText().toString()), balancePay), shMoney + "", isUpfront);
            }
            LogAndToast.i(orderCode.charAt(orderCode.length() - 1) + "---orderCode");

            // A deskId -114 order finishes here, after its receipt is printed.
            if (orderingInfo.getDeskId() == -114) {
                finish();
            }
        }
    }

    /**
     * Opens the cash drawer through the RTPrinter at the kitchen IP stored under -101. The network
     * work runs on a new thread so the UI thread does not block.
     */
    private void openDrawer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String ip = helper.getkitIP(-101);
                RTPrinter printer = new RTPrinter(context);
                printer.conn(ip, null);
                printer.openDrawer();
                printer.close();
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Local matches for the search key, shown in mSearchLV; itemClick and searchKey pick from this
     * list by position.
     */
    List<CustomerInfo> customerInfos = new ArrayList<>();
    /**
     * Starts as a fresh CustomerInfo and is replaced by a search pick, a recharge reload or
     * PushReceiver.
     */
    CustomerInfo customerInfo = new CustomerInfo();

    /**
     * 查找会员
     *
     * @param key
     */
    public void searchMember(final String key) {
        // Searches members on the server by key. On code 1 it fills memberInfo, shows the member
        // panels, saves the member on the order and recomputes discounts. When no discount
        // changed, it selects the discount entry whose level matches.
        TaskInfo taskinfo = ApiParam.searchMember(key);
        Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {
            @Override
            public void onStart() {
                OtherUtil.creatPD(context);
            }

            @Override
            public void onClientError() {
                OtherUtil.stopPD();
                isKeydown = true;
            }

            @Override
            public void Response(JSONObject jsonobj) {
                OtherUtil.stopPD();
                isKeydown = true;
                try {
                    // recoverPrice runs before the result code is read, so the order's prices are
                    // restored even when the lookup fails.
                    helper.recoverPrice(orderCode);
                    int state = jsonobj.getInt("code");
                    if (state == 1) {
                        isMember = 1;
                        memberInfo = MemberInfo.parse(jsonobj);
                        if (memberInfo.getMid() > 0) {
                            searchMemberLl.setVisibility(View.VISIBLE);
                            memberDetailsLl.setVisibility(View.VISIBLE);
                            memberUserBalanceLl.setVisibility(View.VISIBLE);
                            llExtend.setVisibility(View.VISIBLE);
                            remberCheckBox.setChecked(true);
                        }
                        memberName.setText(memberInfo.getMemberName());
                        memberLevel.setText(memberInfo.getLevelName());
                        String giftMoneyStr = memberInfo.getData1();
                        Double giftMoney = 0.0;
                        if (!OtherUtil.isNullOrEmpty(giftMoneyStr))
                            giftMoney = Double.parseDouble(giftMoneyStr);
                        // The balance shown is the member balance plus the gift money in data1;
                        // empty data1 counts as 0.
                        memberBalance.setText("" + Arith.jia(memberInfo.getMemberBalance(), giftMoney));
                        memberAccumulatePoints.setText("" + memberInfo.getMemberIntegral());
                        Log.i("1234", "memberInfo.getMemberBalance()=" + memberInfo.getMemberBalance());
                        Log.i("1234", "memberInfo.getMemberBalance()2=" + shMoney + "  mid:" + memberInfo.getMid());
                        OrderMember orderMember = new OrderMember();
                        orderMember.setOrderCode(orderCode);
                        orderMember.setMid(memberInfo.getMid());
                        orderMember.setPhone(memberInfo.getTel());
                        orderMember.setData3(memberInfo.getMemberName());
                        lanHelper.saveOrderMember(CheckOutActivity.this, orderMember);

                        CheckOutActivity.this.orderMember = orderMember;
                        mid = memberInfo.getMid();
                        // A positive result means the member changed the discounts, so the totals
                        // are rebuilt from OrderUtil.STATE_DISHS.
                        int isNew = orderUtil.calculateDis3(orderCode, false);
                        LogAndToast.i("  search  member isnew");
                        if (isNew > 0) {
                            dishList = OrderUtil.STATE_DISHS;
                            if (dishList == null && orderingInfo.getDeskId() == -113) {
                                dishList = helper.getOrderDishByMerger(orderCode);
                            }
                            getTotalPrice(dishList);
                        } else {
                            // If several schemes share the level, the last one wins.
                            for (int i = 0; i < discountList.size(); i++) {

                                if (discountList.get(i).getLevelId() == memberInfo.getLevelId()) {
                                    spinner.setSelection(i);
                                }
                            }
                        }
                    } else {
                        LogAndToast.t(context, "查询客户详情失败...");
                    }
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Enter starts a member search for the box text. isKeydown stays false until the search
     * responds, so repeated Enter events do not start more searches.
     */
    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (isKeydown) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    searchMember(searchKeyEt.getText().toString());
                }
                isKeydown = false;
            }
            return false;
        }
    };

    /**
     * 发送短消息
     *
     * @param tel
     * @param balance
     */
    public void sendMsg(String tel, Double balance) {
        // Asks the server to send the member an SMS code for this amount. Both the error and the
        // response handlers allow resending and restore the button colour.
        TaskInfo taskinfo = ApiParam.sendMsg(memberInfo.getMid(), tel, balance
        );
        Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {
            @Override
            public void onStart() {
                OtherUtil.creatPD(context);
            }

            @Override
            public void onClientError() {
                OtherUtil.stopPD();
                repeatSend = true;
                sendMsgBtn.setTextColor(getResources().getColor(R.color.white));
            }

            @Override
            public void Response(JSONObject jsonobj) {
                OtherUtil.stopPD();
                repeatSend = true;
                sendMsgBtn.setTextColor(getResources().getColor(R.color.white));
                int state;
                try {
                    state = jsonobj.getInt("code");
                    if (state == 1) {
                        LogAndToast.tt(context, "短信发送成功...");
                    } else {
                        LogAndToast.tt(context, "短信发送失败，请重试...");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Prepay version of payClick. Without member balance or extend it saves at once through
     * upfront; otherwise it needs orderMember and then shows the verification panel or calls
     * goUpfront with type 2.
     */
    private void memberUpfront() {
        if (balancePay == 0 && !(extendM > 0)) {
            upfront();
        } else {
            if (orderMember == null) {
                LogAndToast.tt(context, "没有会员信息，请先查找会员！");
            } else {
                if ((mxt[5] == 1 || mxt[6] == 1)) {
                    makeSurePayRl.setVisibility(View.VISIBLE);
                    if (mxt[5] == 1) {
                        llPsd.setVisibility(View.VISIBLE);
                        llSms.setVisibility(View.GONE);
                    }
                    if (mxt[6] == 1) {
                        llPsd.setVisibility(View.GONE);
                        llSms.setVisibility(View.VISIBLE);
                    }
                    if (mxt[5] == 1 && mxt[6] == 1) {
                        llPsd.setVisibility(View.VISIBLE);
                        llSms.setVisibility(View.VISIBLE);
                    }
                } else {
                    goUpfront("", 2);
                }
            }
        }
    }

    /**
     * 获取微信支付二维码
     */
    private void getWXPayCode(final String orderCode, long shopID) {
        // On code 1 it draws the returned QR text into orderTwoD and stores it in data6 of an
        // existing two-D record. On terminal model 1 it also shows the code on the customer
        // display, which is closed in the finally block.
        TaskInfo payInfo = ApiParam.GetWXPayCode(orderCode, shopID);
        Request(payInfo, new RequestAction.IJSONtoObjectUtil() {
            @Override
            public void onStart() {
                OtherUtil.creatPD(context);
            }

            @Override
            public void Response(JSONObject jsonobj) {
                try {
                    if (jsonobj.getInt("code") == 1) {
                        LogAndToast.i("  code ---  success");
                        String qrcode = jsonobj.getString("qrcode");
                        if (orderTwoD != null) {
                            orderTwoD.setImageBitmap(OtherUtil.Create2DCode(qrcode));
                        }
                        CheckCashForTwoD cashForTwoD = helper.getCashForTwoD(orderCode);
                        if (cashForTwoD != null) {
                            cashForTwoD.setData6(qrcode);
                            helper.updateCashForTwoD(cashForTwoD);
                            if (new MyShared(context).getTerminalModel() == 1) {
                                byte[] buffer = null;
                                try {
                                    buffer = BitmapUtils.getBitmapBytes(OtherUtil.create64QRcode(qrcode));
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                CustomerDisplay dsp = null;
                                try {
                                    dsp = CustomerDisplay.newInstance();
                                    boolean on = dsp.getBacklight();
                                    // The display backlight is toggled to the opposite of its
                                    // current state before the image is shown.
                                    dsp.setBacklight(!on);
                                    dsp.setBacklightTimeout(60);
                                    dsp.clear();
                                    dsp.displayImage(buffer);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                } finally {
                                    if (dsp != null) {
                                        dsp.close();
                                    }
                                }
                            }
                        }
                    } else {
                        LogAndToast.i("  errer " + jsonobj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                OtherUtil.stopPD();
            }

            @Override
            public void onClientError() {
                OtherUtil.stopPD();
            }
        });
    }

    private void goUpfront(String input, int payType) {
        // Same request shape as memberConsume, but with discount 0.0 and empty rule and pack
        // values. Success marks the order for upload and saves through upfront.
        TaskInfo taskinfo = ApiParam.memberUpfront(input, payType, mid, accountsM, 1, orderCode, zhekou, 0.0, balanceM, Arith.jian(cashM, changeM), cardM, dishUsedTimes, freeM, couponM, "", money, extendM, "");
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
            public void Response(JSONObject jsonobj) {
                OtherUtil.stopPD();
                repeatSend = true;
                LogAndToast.d("会员消费 jsonobj====" + orderCode + ":" + jsonobj.toString());
                int state;
                try {
                    state = jsonobj.getInt("code");
                    if (state == 1) {
                        LogAndToast.tt(context, "会员预付成功...");
                        new GetData(context).getCustomer(1, -1, "", customerInfo.getMid());
                        isUpdata = 1;
                        upfront();
                    } else {
                        LogAndToast.ttt(context, jsonobj.getString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Shared click handler for every button and amount field bound in inView and initView.
     */
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent ii;
            switch (v.getId()) {
                case R.id.tit_back:
                    if (orderingInfo.getDeskId() == -113) {
                        reOrder();
                    }
                    finish();
                    break;
                case R.id.back:
                    finish();
                    break;
                case R.id.checkout_button:
                    // The manual discount limit is the manager's data9, or 1 when the manager is
                    // not found. With an automatic discount of 5 and a limit of 10, a youhui above
                    // 15 is refused.
                    ManagerInfo managerInfo = helper.findManager(AppContext.MANAGER_ID);
                    int maxDiscountAmount = 1;
                    if (managerInfo != null) {
                        maxDiscountAmount = managerInfo.getData9();
                    }
                    double youhuii = 0;
                    String youhuis = youhui.getText().toString();
                    if (!TextUtils.isEmpty(youhuis)) {
                        youhuii = Double.parseDouble(youhui.getText().toString());
                    }
                    if (youhuii > orderprivilege + maxDiscountAmount) {
                        LogAndToast.tt(context, "手动优惠金额不能大于 " + maxDiscountAmount);
                        return;
                    }

                    // A positive extend that would push the member past extendCeiling asks for
                    // confirmation first.
                    if (Arith.jia(extendM, extended) > extendCeiling && extendM > 0) {
                        payDialog("该会员已挂单" + extended + ",继续挂单将超出上限" + extendCeiling + "\n是否继续挂单？");
                        return;
                    }

                    // Change is confirmed in a dialog when less than 1 of cash was taken or member
                    // balance was used. The check below covers change larger than the cash taken.
                    if ((cashM < 1 || balanceM > 0) && changeM > 0) {
                        payDialog("需要现金找零:￥" + changeM + "\n确定结账？");
                        return;
                    }
                    if (changeM > 0 && changeM > cashM) {
                        payDialog("需要现金找零:￥" + changeM + "\n确定结账？");
                        return;
                    }
                    MyShared mShared = new MyShared(context);
                    int model = mShared.getTerminalModel();
                    // On terminal model 1 the cash drawer is kicked before saving; a missing
                    // drawer device is logged and skipped.
                    if (model == 1) {
                        CashDrawer mCashDrawer = null;
                        try {
                            mCashDrawer = CashDrawer.newInstance();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        if (mCashDrawer != null) {
                            mCashDrawer.kickOutPin2(100);
                        }
                    }
                    payClick();
                    break;
                case R.id.upfront_pay:
                    memberUpfront();

                    break;
                // Reopens the ordering screen for this order with isKFC and isAddDish, then closes
                // checkout.
                case R.id.add_dish:
                    ii = new Intent(CheckOutActivity.this, OrderAddActivity.class);
                    ii.putExtra("isKFC", true);
                    ii.putExtra("isAddDish", true);
                    ii.putExtra("orderCode", orderCode);
                    startActivity(ii);
                    finish();
                    break;

                // Toggles the QR view. When showing it, the entered amounts are saved first. With
                // the QR option on, the image stays empty here and is filled later by
                // getWXPayCode; otherwise it is built locally from the order code and type.
                case R.id.info_twoD:
                    if (orderTwoD.getVisibility() == View.GONE) {
                        orderTwoD.setVisibility(View.VISIBLE);
                        saveCashForTwoD();
                        Bitmap bitmap = null;
                        if (myShared.isPrintQRCodeForAttentionWX()) {
                            helper.getCashForTwoD(orderCode);
                            ShopInfo shopInfo = helper.getShopInfo();
                            getWXPayCode(orderingInfo.getOrderCode(), shopInfo.getShopId());
                        } else {
                            bitmap = OtherUtil.Create2DCode("http://www.ordering.example/barcode" + "?orderId=" + orderCode + "&type=5&orderType=" + orderType);
                        }
                        orderTwoD.setImageBitmap(bitmap);
                        MyShared shared = new MyShared(context);
                        // On terminal model 1 the locally built code is also sent to the customer
                        // display.
                        if (shared.getTerminalModel() == 1) {
                            byte[] buffer = null;
                            try {
                                buffer = BitmapUtils.getBitmapBytes(OtherUtil.create64QRcode("http://www.ordering.example/barcode" + "?orderId=" + orderCode + "&type=5&orderType=" + orderType));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            CustomerDisplay dsp = null;
                            try {
                                dsp = CustomerDisplay.newInstance();
                                boolean on = dsp.getBacklight();
                                dsp.setBacklight(!on);
                                dsp.setBacklightTimeout(60);
                                dsp.clear();
                                dsp.displayImage(buffer);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                if (dsp != null) {
                                    dsp.close();
                                }
                            }
                        }
                    } else {
                        orderTwoD.setVisibility(View.GONE);
                    }

                    break;
                case R.id.order_twoD:
                    orderTwoD.setVisibility(View.GONE);
                    break;

                case R.id.ck_scan_barcode:
                    rlSacnBarcode.setVisibility(View.VISIBLE);
                    etScanBarcode.setFocusable(true);
                    etScanBarcode.requestFocus();
                    etScanBarcode.setText("");
                    MyKeyboard2 wxKeyboard = (MyKeyboard2) findViewById(R.id.ck_mykey_wx);
                    if (txtWxBarcode == null) {
                        txtWxBarcode = (TextView) findViewById(R.id.txt_wx_barcode);
                    }
                    // The scan amount starts as the absolute value of changeM, so a shortfall of
                    // 35 (changeM -35) fills 35.
                    txtWxBarcode.setText(Math.abs(changeM) + "");
                    wxKeyboard.setEdit(txtWxBarcode);
                    break;
                case R.id.check_out_campaign:
                    // The campaign screen opens only when checkOutInfo has data6; the first of
                    // three parts is passed as cashCoupon.
                    if (!isClicked) {
                        isClicked = true;
                        ii = new Intent(context, CampaignActivity.class);
                        ii.putExtra("orderCode", orderCode);
                        if (memberInfo != null) {
                            ii.putExtra("mid", memberInfo.getMid());
                        }
                        if (checkOutInfo != null && !StringUtils.isEmpty(checkOutInfo.getData6())) {
                            String[] data6 = checkOutInfo.getData6().split(",");
                            if (data6.length == 3) {
                                ii.putExtra("cashCoupon", data6[0]);
                            }

                            startActivityForResult(ii, 101);
                        }
                    }
                    break;
                case R.id.ck_statement:
                    // In client mode the statement is asked from lanHelper. On the host, one
                    // printer of type -101 prints at once and several open the chooser; both save
                    // the amount snapshot first.
                    if (!myShared.isHost()) {
                        lanHelper.getBill(orderCode, "-2", 32, "-1", "-1", false, -2.0);
                    } else {
                        List<KitPrintInfo> printInfos = helper.getPrintersByTypeId("-101");
                        LogAndToast.i("print bill,printer size" + printInfos.size());
                        if (printInfos != null) {
                            if (printInfos.size() == 1) {
                                saveCashForTwoD();
                                printerBill();
                            } else if (printInfos.size() > 1) {
                                saveCashForTwoD();
                                showChoosePrinterDialog(printInfos);
                            }
                        }

                    }
                    break;
                case R.id.rb_member:
                    // Turning the panel off clears isMember and unbinds the member from the order.
                    // Turning it on binds the member only when memberInfo has a positive balance,
                    // and always shows the search row.
                    OtherUtil.sendToUp(context);
                    useMemberBalance.setText("");
                    shouxian.setText("");
                    creditCard.setText("");
                    if (searchMemberLl.getVisibility() == View.VISIBLE) {
                        isMember = 0;
                        searchMemberLl.setVisibility(View.GONE);
                        memberDetailsLl.setVisibility(View.GONE);
                        memberUserBalanceLl.setVisibility(View.GONE);
                        unbindOrderMember();
                    } else {
                        if (memberInfo.getMemberBalance() > 0) {
                            memberDetailsLl.setVisibility(View.VISIBLE);
                            memberUserBalanceLl.setVisibility(View.VISIBLE);
                            searchMemberLl.setVisibility(View.VISIBLE);
                            bindOrderMember();
                        }
                        searchMemberLl.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.search_key_et:
                    myKeyboard2.setVisibility(View.INVISIBLE);
                    // Tapping the search box reads an IC card and searches right away when a value
                    // is read.
                    ICCardUtils utils = new ICCardUtils(context);
                    try {
                        String s = utils.readCard();
                        searchKeyEt.setText(s);
                        if (!OtherUtil.isNullOrEmpty(s)) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            LogAndToast.i(" search_key_et card");
                            searchMember(s);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.search_member_btn:

                    String key = searchKeyEt.getText().toString();
                    // With card type 1 and an empty key, the card is read instead; otherwise a
                    // typed key is required.
                    if (myShared.getCardType() == 1 && OtherUtil.isNullOrEmpty(key)) {
                        ICCardUtils utils2 = new ICCardUtils(context);
                        try {
                            String s = utils2.readCard();
                            searchKeyEt.setText(s);
                            if (!OtherUtil.isNullOrEmpty(s)) {
                                LogAndToast.i("search_member_btn");
                                searchMember(s);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    } else {
                        if (key.equals("")) {
                            LogAndToast.tt(context, "请输入搜索关键字...");
                        } else {
                            LogAndToast.i("search_member_btn2222");
                            searchMember(key);
                        }
                    }
                    break;
                case R.id.member_deposit_btn:
                    Intent intent = new Intent(context, RechargeActivity.class);
                    // The recharge and points screens both return with 102, which reloads the
                    // customer.
                    intent.putExtra("mid", memberInfo.getMid());
                    startActivityForResult(intent, 102);
                    break;
                case R.id.member_integral_exchange_btn://积分兑换
                    Intent integralIntent = new Intent(context, IntegralExchangeActivity.class);
                    integralIntent.putExtra("mid", memberInfo.getMid());
                    String member_detail = "会员名： " + memberInfo.getMemberName() + "   会员手机号：" + memberInfo.getTel() + "\n"
                            + "积分：" + memberInfo.getMemberIntegral();
                    integralIntent.putExtra("member_details", member_detail);
                    integralIntent.putExtra("member_integral", memberInfo.getMemberIntegral());
                    startActivityForResult(integralIntent, 102);
                    break;
                case R.id.ck_wx_state:
                    OtherUtil.creatPD(context);
                    lanHelper.ckWxBarcode(wxCallback, orderCode);
                    break;
                // Each amount-field case points myKeyboard2 at its field, marks it with
                // input_base_pre and resets the others to input_base. Only shishou and youhui
                // change isOnYouhui, which decides whether typing edits the paid amount or the
                // discount.
                case R.id.shishou:
                    isOnYouhui = false;
                    myKeyboard2.setVisibility(View.VISIBLE);
                    myKeyboard2.setEdit(shishou);
                    shishou.setBackgroundResource(R.drawable.input_base_pre);
                    shouxian.setBackgroundResource(R.drawable.input_base);
                    useMemberBalance.setBackgroundResource(R.drawable.input_base);
                    freeMoney.setBackgroundResource(R.drawable.input_base);
                    couponsText.setBackgroundResource(R.drawable.input_base);
                    youhui.setBackgroundResource(R.drawable.input_base);
                    upfrontTxt.setBackgroundResource(R.drawable.input_base);
                    creditCard.setBackgroundResource(R.drawable.input_base);
                    extendTxt.setBackgroundResource(R.drawable.input_base);
                    myKeyboard2.setVisibility(View.VISIBLE);
                    txtWxBarcode.setBackgroundResource(R.drawable.input_base);
                    break;
                case R.id.shouxian:
                    // The cash field becomes the keyboard target only while balancePay is below
                    // shMoney; the keyboard is shown either way.
                    if (balancePay < shMoney) {
                        myKeyboard2.setVisibility(View.VISIBLE);
                        myKeyboard2.setEdit(shouxian);
                        shishou.setBackgroundResource(R.drawable.input_base);
                        shouxian.setBackgroundResource(R.drawable.input_base_pre);
                        useMemberBalance.setBackgroundResource(R.drawable.input_base);
                        freeMoney.setBackgroundResource(R.drawable.input_base);
                        couponsText.setBackgroundResource(R.drawable.input_base);
                        youhui.setBackgroundResource(R.drawable.input_base);
                        upfrontTxt.setBackgroundResource(R.drawable.input_base);
                        creditCard.setBackgroundResource(R.drawable.input_base);
                        extendTxt.setBackgroundResource(R.drawable.input_base);
                        txtWxBarcode.setBackgroundResource(R.drawable.input_base);
                    }
                    myKeyboard2.setVisibility(View.VISIBLE);
                    break;
                case R.id.credit_card:
                    myKeyboard2.setEdit(creditCard);
                    shishou.setBackgroundResource(R.drawable.input_base);
                    creditCard.setBackgroundResource(R.drawable.input_base_pre);
                    shouxian.setBackgroundResource(R.drawable.input_base);
                    useMemberBalance.setBackgroundResource(R.drawable.input_base);
                    freeMoney.setBackgroundResource(R.drawable.input_base);
                    couponsText.setBackgroundResource(R.drawable.input_base);
                    youhui.setBackgroundResource(R.drawable.input_base);
                    upfrontTxt.setBackgroundResource(R.drawable.input_base);
                    extendTxt.setBackgroundResource(R.drawable.input_base);
                    myKeyboard2.setVisibility(View.VISIBLE);
                    txtWxBarcode.setBackgroundResource(R.drawable.input_base);
                    break;
                case R.id.member_card:
                    // isPos is set before the amount is checked. A nonzero card amount is sent to
                    // the pos terminal, and the result comes back through pos.handleMessage.
                    isPos = true;
                    String card = creditCard.getText().toString();
                    if (!card.equals("") && !card.equals("0.0")) {
                        pos.posPay(card);
                    } else {
                        LogAndToast.tt(context, "刷卡金额不能为0");
                    }
                    break;
                case R.id.use_member_balance:
                    myKeyboard2.setVisibility(View.VISIBLE);
                    myKeyboard2.setEdit(useMemberBalance);
                    useMemberBalance.setBackgroundResource(R.drawable.input_base_pre);
                    shouxian.setBackgroundResource(R.drawable.input_base);
                    shishou.setBackgroundResource(R.drawable.input_base);
                    freeMoney.setBackgroundResource(R.drawable.input_base);
                    couponsText.setBackgroundResource(R.drawable.input_base);
                    youhui.setBackgroundResource(R.drawable.input_base);
                    upfrontTxt.setBackgroundResource(R.drawable.input_base);
                    creditCard.setBackgroundResource(R.drawable.input_base);
                    extendTxt.setBackgroundResource(R.drawable.input_base);
                    myKeyboard2.setVisibility(View.VISIBLE);
                    txtWxBarcode.setBackgroundResource(R.drawable.input_base);
                    break;
                case R.id.credit_coupons:
                    myKeyboard2.setEdit(couponsText);
                    couponsText.setBackgroundResource(R.drawable.input_base_pre);
                    freeMoney.setBackgroundResource(R.drawable.input_base);
                    useMemberBalance.setBackgroundResource(R.drawable.input_base);
                    shouxian.setBackgroundResource(R.drawable.input_base);
                    shishou.setBackgroundResource(R.drawable.input_base);
                    youhui.setBackgroundResource(R.drawable.input_base);
                    upfrontTxt.setBackgroundResource(R.drawable.input_base);
                    creditCard.setBackgroundResource(R.drawable.input_base);
                    extendTxt.setBackgroundResource(R.drawable.input_base);
                    txtWxBarcode.setBackgroundResource(R.drawable.input_base);
                    myKeyboard2.setVisibility(View.VISIBLE);
                    break;
                case R.id.credit_free:
                    myKeyboard2.setEdit(freeMoney);
                    freeMoney.setBackgroundResource(R.drawable.input_base_pre);
                    couponsText.setBackgroundResource(R.drawable.input_base);
                    useMemberBalance.setBackgroundResource(R.drawable.input_base);
                    shouxian.setBackgroundResource(R.drawable.input_base);
                    shishou.setBackgroundResource(R.drawable.input_base);
                    youhui.setBackgroundResource(R.drawable.input_base);
                    upfrontTxt.setBackgroundResource(R.drawable.input_base);
                    creditCard.setBackgroundResource(R.drawable.input_base);
                    extendTxt.setBackgroundResource(R.drawable.input_base);
                    txtWxBarcode.setBackgroundResource(R.drawable.input_base);
                    myKeyboard2.setVisibility(View.VISIBLE);
                    break;
                case R.id.txt_wx_barcode:
                    myKeyboard2.setEdit(txtWxBarcode);
                    txtWxBarcode.setBackgroundResource(R.drawable.input_base_pre);
                    shishou.setBackgroundResource(R.drawable.input_base);
                    creditCard.setBackgroundResource(R.drawable.input_base);
                    shouxian.setBackgroundResource(R.drawable.input_base);
                    useMemberBalance.setBackgroundResource(R.drawable.input_base);
                    freeMoney.setBackgroundResource(R.drawable.input_base);
                    couponsText.setBackgroundResource(R.drawable.input_base);
                    youhui.setBackgroundResource(R.drawable.input_base);
                    upfrontTxt.setBackgroundResource(R.drawable.input_base);
                    extendTxt.setBackgroundResource(R.drawable.input_base);
                    myKeyboard2.setVisibility(View.VISIBLE);
                    break;
                case R.id.upfront_txt:
                    myKeyboard2.setEdit(upfrontTxt);
                    youhui.setBackgroundResource(R.drawable.input_base);
                    couponsText.setBackgroundResource(R.drawable.input_base);
                    freeMoney.setBackgroundResource(R.drawable.input_base);
                    useMemberBalance.setBackgroundResource(R.drawable.input_base);
                    shouxian.setBackgroundResource(R.drawable.input_base);
                    shishou.setBackgroundResource(R.drawable.input_base);
                    upfrontTxt.setBackgroundResource(R.drawable.input_base_pre);
                    creditCard.setBackgroundResource(R.drawable.input_base);
                    extendTxt.setBackgroundResource(R.drawable.input_base);
                    txtWxBarcode.setBackgroundResource(R.drawable.input_base);
                    myKeyboard2.setVisibility(View.VISIBLE);
                    break;
                case R.id.ck_extend:
                    myKeyboard2.setEdit(extendTxt);
                    extendTxt.setBackgroundResource(R.drawable.input_base_pre);
                    youhui.setBackgroundResource(R.drawable.input_base);
                    couponsText.setBackgroundResource(R.drawable.input_base);
                    freeMoney.setBackgroundResource(R.drawable.input_base);
                    useMemberBalance.setBackgroundResource(R.drawable.input_base);
                    shouxian.setBackgroundResource(R.drawable.input_base);
                    shishou.setBackgroundResource(R.drawable.input_base);
                    upfrontTxt.setBackgroundResource(R.drawable.input_base);
                    creditCard.setBackgroundResource(R.drawable.input_base);
                    txtWxBarcode.setBackgroundResource(R.drawable.input_base);
                    myKeyboard2.setVisibility(View.VISIBLE);
                    break;
                case R.id.youhui:
                    isOnYouhui = true;
                    myKeyboard2.setEdit(youhui);
                    youhui.setBackgroundResource(R.drawable.input_base_pre);
                    couponsText.setBackgroundResource(R.drawable.input_base);
                    freeMoney.setBackgroundResource(R.drawable.input_base);
                    useMemberBalance.setBackgroundResource(R.drawable.input_base);
                    shouxian.setBackgroundResource(R.drawable.input_base);
                    shishou.setBackgroundResource(R.drawable.input_base);
                    upfrontTxt.setBackgroundResource(R.drawable.input_base);
                    creditCard.setBackgroundResource(R.drawable.input_base);
                    extendTxt.setBackgroundResource(R.drawable.input_base);
                    txtWxBarcode.setBackgroundResource(R.drawable.input_base);
                    myKeyboard2.setVisibility(View.VISIBLE);
                    break;
                case R.id.rl_scan_barcode:
                    break;
                case R.id.scan_cancel:
                    rlSacnBarcode.setVisibility(View.GONE);
                    if (OtherUtil.isNullOrEmpty(etScanBarcode.getText().toString())) {
                        txtWxBarcode.setText("");
                    }
                    break;
                case R.id.send_msg:
                    // repeatSend blocks a second SMS request until sendMsg gets its response or
                    // error.
                    if (repeatSend) {
                        repeatSend = false;
                        sendMsg(memberInfo.getTel(), shMoney);
                        sendMsgBtn.setTextColor(getResources().getColor(R.color.gray));
                    } else {
                        LogAndToast.tt(context, "发送短信中...");
                    }

                    break;
                case R.id.pay_cancel:
                    makeSurePayRl.setVisibility(View.GONE);
                    break;
                case R.id.pay_ok:
                    LogAndToast.i("mxt  " + mxt[5]);
                    String payPw = pwPayEt.getText().toString();
                    String payMsg = msgPayEt.getText().toString();
                    payPw = payPw.trim();
                    int payType = 0;
                    // A password is required when mxt[5] is set and an SMS code when mxt[6] is
                    // set. With both filled, the SMS path (type 1) is taken first, then the
                    // password (type 0), and otherwise type 2 with no input.
                    if (mxt[5] == 1 && TextUtils.isEmpty(payPw)) {
                        LogAndToast.tt(context, "请输入密码");
                    } else if (mxt[6] == 1 && TextUtils.isEmpty(payMsg)) {
                        LogAndToast.tt(context, "请输入短信验证码");
                    } else {
                        if (!isUpfront) {//不是预付款
                            if (!payMsg.equals("") && mxt[6] == 1) {
                                payType = 1;
                                memberConsume(payMsg, payType);
                                makeSurePayRl.setVisibility(View.GONE);
                            } else {
                                if (!payPw.equals("") && mxt[5] == 1) {
                                    LogAndToast.i("  come psw ");
                                    memberConsume(payPw, payType);
                                    makeSurePayRl.setVisibility(View.GONE);
                                } else
                                    memberConsume("", 2);
                            }
                            makeSurePayRl.setVisibility(View.GONE);
                        } else {//预付款
                            if (!payMsg.equals("") && mxt[6] == 1) {
                                payType = 1;
                                goUpfront(payMsg, payType);
                                makeSurePayRl.setVisibility(View.GONE);
                            } else {
                                if (!payPw.equals("") && mxt[5] == 1) {
                                    goUpfront(payPw, payType);
                                    makeSurePayRl.setVisibility(View.GONE);
                                } else
                                    goUpfront("", 2);
                            }
                            makeSurePayRl.setVisibility(View.GONE);

                        }
                    }
                    break;
            }

        }
    };
    /**
     * Coupon auth code from the campaign result; the host branch of pay verifies it after
     * checkout.
     */
    String authCode = "";
    /**
     * Terminal helper for card payments. handleMessage turns the terminal's JSON reply into a
     * message for handler, with what 0 for success, what 1 otherwise, and the reply text in
     * respDesc.
     */
    Pos pos = new Pos(context) {

        @Override
        public boolean handleMessage(Message msg) {
            String json = String.valueOf(msg.obj);
            Log.i("1234", "json:" + json);
            try {
                JSONObject object = new JSONObject(json);
                Message message = new Message();
                String respCode = object.getString("RespCode");
                String respDesc = object.getString("RespDesc");
                // Only a RespCode of "00" gives what 0. A reply that fails to parse is sent as
                // what 1 with the exception message.
                if (respCode.equals("00") || respCode.equals("00") || respCode.equals("00") || respCode.equals("00") || respCode.equals("00") || respCode.equals("00") || respCode.equals("00")) {
                    message.what = 0;
                } else {
                    message.what = 1;
                }
                Bundle bundle = new Bundle();
                bundle.putString("respDesc", respDesc);
                message.setData(bundle);
                handler.sendMessage(message);
            } catch (JSONException e) {
                e.printStackTrace();
                Message message = new Message();
                message.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("respDesc", e.getMessage());
                message.setData(bundle);
                handler.sendMessage(message);
            }
            return super.handleMessage(msg);
        }


    };
    /**
     * Handles terminal results, and also the empty message 0 that solveInfo sends. It disconnects
     * the pos helper each time. On what 0 it sets isPos and clicks the pay button, so a successful
     * card payment runs the normal checkout checks.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            pos.duan(context);
            if (msg.what == 0) {
                LogAndToast.tt(context, bundle.getString("respDesc"));
                isPos = true;
                btnPay.callOnClick();
            } else {
                LogAndToast.tt(context, bundle.getString("respDesc"));
            }


        }
    };

    /**
     * Result callback for wx scan payments (type 99) and state queries (type 98). Code 1 is
     * reported as done and 0 or 2 as failed or pending. Each result reloads the order through
     * wxHandler and stops the progress dialog.
     */
    MVCCallBack wxCallback = new MVCCallBack() {
        @Override
        public void solve(List<?> list) {

        }

        @Override
        public void solveInfo(Object t, int type) {
            if (type == 99) {
                int code = (Integer) t;
                switch (code) {
                    case 0:
                        LogAndToast.ttt(context, "微信扫码支付失败！");
                        break;
                    case 1:
                        LogAndToast.ttt(context, "微信扫码支付成功！");
                        break;
                    case 2:
                        LogAndToast.ttt(context, "正在等待支付结果，请稍候查询！");
                        break;
                }
            } else if (type == 98) {
                int code = (Integer) t;
                switch (code) {
                    case 0:
                    case 2:
                        LogAndToast.ttt(context, "正在等待支付结果，请稍候查询！");
                        break;
                    case 1:
                        LogAndToast.ttt(context, "微信扫码支付完成！");
                        break;
                }
            }
            wxHandler.sendEmptyMessage(0);
            OtherUtil.stopPD();
        }
    };
    /**
     * Runs getLanData on the handler's thread, so a wxCallback result is turned into a reload
     * there.
     */
    Handler wxHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            getLanData();
        }
    };
    AdapterView.OnItemSelectedListener itemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        // Recomputes the paid amount for the chosen factor. With jiushui checked only the
        // discountable part is reduced: realPrice 100, disMoney 40 and factor 0.8 give 100 minus
        // (40 minus 32), which is 92. Without it the result is realPrice times the factor, 80.
        // Wipe-zero then cuts to whole tens, so 92 becomes 90.
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            zhekou = discountList.get(position).getDiscount();
            double dis = 0;
            if (jiushui.isChecked()) {
                dis = Arith.cheng(disMoney, zhekou);
                dis = Arith.jian(realPrice, Arith.jian(disMoney, dis));
            } else {
                dis = Arith.cheng(realPrice, zhekou);
            }
            if (wipeTheZeroCB.isChecked()) {
                int ml = ((int) (dis / 10)) * 10;
                dis = ml;
            }
            shishou.setText(dis + "");
            LogAndToast.i("22222  " + dis);
            shMoney = dis;
            youhui.setText("" + Arith.jian(money, shMoney));
        }
    };
    /**
     * 复选框点击事件
     */
    CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A CompoundButton fires this only on a real change, so getTotalPrice's
            // setChecked(true) rounds only when the box was unchecked.
            switch (buttonView.getId()) {
                case R.id.ck_moling://抹零
                    // countPriceByFromat gives the rounded value; mlMoney keeps the difference so
                    // that unchecking restores realPrice exactly.
                    double ml = OtherUtil.countPriceByFromat(CheckOutActivity.this, realPrice);
                    LogAndToast.i(" ml   " + ml);
                    if (isChecked) {
                        mlMoney = Arith.jian(realPrice, ml);
                        realPrice = Arith.jian(realPrice, mlMoney);
                        shishou.setText("" + realPrice);
                    } else {
                        realPrice = realPrice + mlMoney;
                        shishou.setText("" + realPrice);
                    }

                    youhui.setText("" + Arith.jian(money, realPrice));
                    // The new discount becomes orderprivilege, the allowance the manual discount
                    // limit is added to.
                    orderprivilege = Double.parseDouble(youhui.getText().toString());
                    break;
                case R.id.jiushui:

                    // Same split as the spinner handler, but based on money instead of realPrice;
                    // with wipe-zero on, the result is passed through countPriceByFromat.
                    double dis = 0;
                    if (isChecked) {
                        dis = Arith.cheng(disMoney, zhekou);
                        dis = Arith.jian(money, Arith.jian(disMoney, dis));
                    } else {
                        dis = Arith.cheng(money, zhekou);
                    }
                    if (wipeTheZeroCB.isChecked()) {
                        ml = OtherUtil.countPriceByFromat(CheckOutActivity.this, dis);
                        dis = ml;
                    }
                    shishou.setText(dis + "");
                    shMoney = dis;
                    youhui.setText("" + Arith.jian(money, shMoney));
                    break;
            }
        }
    };
    /**
     * 优惠文本变化事件
     */
    TextWatcher youhuiWatch = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs only while the discount field is the keyboard target. A discount above money is
            // refused with a toast. Otherwise member balance, cash and card are cleared and
            // shishou becomes money minus the discount, e.g. 120 minus 20 gives 100. The shishou
            // change does not run watch's save because isOnYouhui is still true.
            if (isOnYouhui) {
                if (s.toString().equals("")) {
                    s = "0";
                }
                double yh = Double.parseDouble(s.toString());
                if (yh > money) {
                    LogAndToast.tt(context, "优惠金额不得大于应收金额！");
                } else {
                    useMemberBalance.setText("");
                    shouxian.setText("");
                    creditCard.setText("");
                    shishou.setText("" + Arith.jian(money, Double.parseDouble(s.toString())));
                    shMoney = Arith.jian(money, Double.parseDouble(s.toString()));
                    calculations();
                }

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * 代金券文本变化事件
     */
    TextWatcher couponsWatch = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            calculations();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * 其他金额文本变化事件
     */
    TextWatcher freeWatch = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            calculations();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * 刷卡金额文本变化事件
     */
    TextWatcher cardWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An empty card field counts as 0 in creditCardMoney; calculations reads the field
            // text again itself.
            if (s == null || s.toString().equals("")) {
                s = "0";
            }
            creditCardMoney = Double.parseDouble(s.toString());
            calculations();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * 挂单输入框文本变化事件
     */
    TextWatcher extendWatch = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (OtherUtil.isNullOrEmpty(s.toString())) {
            }
            calculations();

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * 预付输入框文本变化事件
     */
    TextWatcher upfronteWatch = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            shouxian.setText("");
            creditCard.setText("");
            freeMoney.setText("");
            couponsText.setText("");
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * 会员支付输入框文本变化事件
     */
    TextWatcher sxwatchMember = new TextWatcher() {

        // Parses the member balance amount into balancePay and warns when it exceeds shMoney. Cash
        // and card are cleared after every change; that fires their watchers, which run
        // calculations with the new balance.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().equals("")) {
                s = "0";
            }
            balancePay = Double.parseDouble(s.toString());
            if (balancePay > shMoney) {
                Toast.makeText(context, "输入金额不得大于实收金额..", Toast.LENGTH_SHORT).show();
            }
            if (balancePay >= shMoney) {
                shouxian.setText("0.0");
                creditCard.setText("0.0");
            }
            shouxian.setText("");
            creditCard.setText("");

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * 现金输入框文本变化事件
     */
    TextWatcher sxwatch = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            calculations();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * 实收文本变化事件
     */
    TextWatcher watch = new TextWatcher() {

        // While the paid field is not being edited as a discount, every change recomputes the
        // amounts and writes the paid amount, discount and net cash into the order in the
        // database. orderingInfo must be loaded by then.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!isOnYouhui) {
                calculations();
                OrderingInfo info = orderingInfo;
                info.setShMoney(accountsM);
                info.setYhMoney(Arith.jian(money, accountsM));
                info.setData2(Arith.jian(cashM, changeM) + "");
                helper.updataOrder(info);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * 搜索的txt文本改变监听
     */
    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Searches local customers for the trimmed text and shows the list when there are matches.
        // A single match is taken automatically only while isOnkey is set, and the flag is cleared
        // after that.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!OtherUtil.isNullOrEmpty(s.toString().trim()) && !s.toString().trim().equals("")) {
                List<CustomerInfo> list = dbHelper.getCustomerKey(s.toString().trim());
                if (list != null) {
                    customerInfos = list;
                    if (list.size() > 0) {
                        mSearchLV.setVisibility(View.VISIBLE);
                    }
                    LogAndToast.i(" on text changed ");
                    MemberAdapter staffAdapter = new MemberAdapter();
                    mSearchLV.setAdapter(staffAdapter);
                    if (list.size() == 1 && isOnkey) {
                        customerInfo = customerInfos.get(0);
                        affirmMember();
                        isOnkey = false;
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    /**
     * 搜索框键盘事件
     */
    View.OnKeyListener searchKey = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter, or the other key code accepted here, takes the match only when exactly one is
            // listed.
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == 160) {
                if (customerInfos.size() == 1) {
                    customerInfo = customerInfos.get(0);
                    affirmMember();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                }
            }
            return false;
        }
    };

    /**
     * Desk-state broadcast for this order. State 3 prints the receipt and closes the screen. State
     * 0 keeps the current discount in moneyByArtificial, only if none is kept yet, reloads the
     * order and hides the QR view.
     */
    private class JPushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogAndToast.i("JPushReceiver:二维码支付完成");
            String c = intent.getStringExtra("orderCode");
            LogAndToast.i("c:" + c + " o:" + orderCode);
            if (c != null && c.equals(orderCode)) {
                int state = intent.getIntExtra("state", -1);
                if (state == 3) {
                    PrinterKit kit_y = new PrinterKit(context, c, 32, false);
                    kit_y.xianjin(c, "-2", "-2", "", "", isUpfront);
                    finish();
                } else if (state == 0) {
                    LogAndToast.ttt(context, "订单发生变化，请重新确认");
                    if (moneyByArtificial == 0) {
                        moneyByArtificial = discountM;
                    }
                    getLanData();
                    if (orderTwoD.getVisibility() == View.VISIBLE) {
                        orderTwoD.setVisibility(View.GONE);
                    }
                }
            }

        }
    }

    /**
     * 找零计算
     */
    private void calculations() {
        String s0 = shishou.getText().toString();
        if (OtherUtil.isNullOrEmpty(s0)) {
            s0 = "0";
        }
        try {
            accountsM = Double.parseDouble(s0);
        } catch (NumberFormatException e) {
            accountsM = 0.0;
        }
        discountM = Arith.jian(money, accountsM);
        // While the discount field is being edited, youhuiWatch owns it, so it is not overwritten
        // here.
        if (!isOnYouhui) {
            youhui.setText(discountM + "");
        }

        String s1 = shouxian.getText().toString();
        String s2 = creditCard.getText().toString();
        String s3 = freeMoney.getText().toString();
        String s4 = couponsText.getText().toString();
        String s5 = useMemberBalance.getText().toString();
        String s6 = extendTxt.getText().toString();

        // An empty coupon field falls back to the hint set from the campaign result, capped at the
        // first data6 value when a checkout record exists.
        if (OtherUtil.isNullOrEmpty(s4) && couponsText.getHint() != null && !OtherUtil.isNullOrEmpty(couponsText.getHint().toString())) {
            s4 = couponsText.getHint().toString();
            if (checkOutInfo != null) {
                String[] data6 = checkOutInfo.getData6().split(",");
                double maxCouponPrice = Double.parseDouble(data6[0]);
                double nowCouponPrice = Double.parseDouble(s4);
                if (nowCouponPrice >= maxCouponPrice) {
                    s4 = data6[0];
                }
            }
        }
        couponMoney = Double.parseDouble(OtherUtil.isNullOrEmpty(s4) ? "0" : s4);
        if (OtherUtil.isNullOrEmpty(s1)) {
            s1 = "0";
        }
        cashM = Double.parseDouble(s1);
        if (OtherUtil.isNullOrEmpty(s2)) {
            s2 = "0";
        }
        cardM = Double.parseDouble(s2);
        if (OtherUtil.isNullOrEmpty(s3)) {
            s3 = "0";
        }
        freeM = Double.parseDouble(s3);

        if (OtherUtil.isNullOrEmpty(s4)) {
            s4 = "0";
        }
        couponM = Double.parseDouble(s4);
        if (OtherUtil.isNullOrEmpty(s5)) {
            s5 = "0";
        }
        balanceM = Double.parseDouble(s5);
        if (OtherUtil.isNullOrEmpty(s6)) {
            s6 = "0";
        }
        extendM = Double.parseDouble(s6);
        changeM = Arith.jian(cashM, Arith.jian(accountsM, Arith.jia(Arith.jia(cardM, couponMoney), Arith.jia(freeM, Arith.jia(yufu, Arith.jia(balanceM, extendM))))));
        zhaoling.setText(changeM + "");
    }

    /**
     * Saves the current member with the extra 0 argument to lanHelper, shows progress and reloads
     * the order after one second.
     */
    private void unbindOrderMember() {
        if (memberInfo != null) {
            OrderMember orderMember = new OrderMember();
            orderMember.setOrderCode(orderCode);
            orderMember.setMid(memberInfo.getMid());
            orderMember.setPhone(memberInfo.getTel());
            orderMember.setData3(memberInfo.getMemberName());
            this.orderMember = orderMember;
            lanHelper.saveOrderMember(this, orderMember, 0);
            OtherUtil.creatPD(context);
            handler.postDelayed(runnableRefreshData, 1000);
        }
    }

    /**
     * Saves the current member on the order through lanHelper, shows progress and reloads the
     * order after one second.
     */
    private void bindOrderMember() {
        if (memberInfo != null) {
            OrderMember orderMember = new OrderMember();
            orderMember.setOrderCode(orderCode);
            orderMember.setMid(memberInfo.getMid());
            orderMember.setPhone(memberInfo.getTel());
            orderMember.setData3(memberInfo.getMemberName());
            this.orderMember = orderMember;
            lanHelper.saveOrderMember(this, orderMember);
            OtherUtil.creatPD(context);
            handler.postDelayed(runnableRefreshData, 1000);
        }
    }

    /**
     * Copies customerInfo into memberInfo, reads the extend ceiling and the amount already
     * extended, and shows the member panels when the id is above 0. The extend row appears only
     * when the ceiling is positive.
     */
    public void ChangedUi() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        myKeyboard2.setVisibility(View.VISIBLE);
        mSearchLV.setVisibility(View.GONE);
        isMember = 1;
        memberInfo.setMid(customerInfo.getMid());
        memberInfo.setTel(customerInfo.getTel());
        memberInfo.setMemberName(customerInfo.getUserName());
        memberInfo.setLevelName(customerInfo.getLevelName());
        memberInfo.setLevelId(customerInfo.getLevelId());
        memberInfo.setData1(customerInfo.getGiftMoney() + "");
        memberInfo.setMemberBalance(customerInfo.getCustomerBalance());
        memberInfo.setMemberIntegral((int) customerInfo.getCustomerIntegral());
        String ec = customerInfo.getData3();
        if (OtherUtil.isNullOrEmpty(ec)) {
            ec = "0";
        }
        extendCeiling = Double.parseDouble(ec);
        String ed = customerInfo.getData4();
        if (OtherUtil.isNullOrEmpty(ed)) {
            ed = "0";
        }
        extended = Double.parseDouble(ed);

        if (memberInfo.getMid() > 0) {
            searchMemberLl.setVisibility(View.VISIBLE);
            memberDetailsLl.setVisibility(View.VISIBLE);
            memberUserBalanceLl.setVisibility(View.VISIBLE);
            if (extendCeiling > 0) {
                llExtend.setVisibility(View.VISIBLE);
            }
            remberCheckBox.setChecked(true);
        }
        memberName.setText(memberInfo.getMemberName());
        memberLevel.setText(memberInfo.getLevelName());
        String giftMoneyStr = memberInfo.getData1();
        Double giftMoney = 0.0;
        if (!giftMoneyStr.equals("")) {
            giftMoney = Double.parseDouble(giftMoneyStr);
        }
        // The balance shown is balance plus gift money, the same sum searchMember shows.
        memberBalance.setText("" + Arith.jia(memberInfo.getMemberBalance(), giftMoney));
        memberAccumulatePoints.setText("" + memberInfo.getMemberIntegral());
    }

    /**
     * Does the same as ChangedUi, then saves the member on the order, refreshes the customer from
     * the server and reloads. The host reloads at once; client mode reloads after one second.
     */
    private void affirmMember() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        myKeyboard2.setVisibility(View.VISIBLE);
        mSearchLV.setVisibility(View.GONE);
        isMember = 1;
        memberInfo.setMid(customerInfo.getMid());
        memberInfo.setTel(customerInfo.getTel());
        memberInfo.setMemberName(customerInfo.getUserName());
        memberInfo.setLevelName(customerInfo.getLevelName());
        memberInfo.setLevelId(customerInfo.getLevelId());
        memberInfo.setData1(customerInfo.getGiftMoney() + "");
        memberInfo.setMemberBalance(customerInfo.getCustomerBalance());
        memberInfo.setMemberIntegral((int) customerInfo.getCustomerIntegral());
        String ec = customerInfo.getData3();
        if (OtherUtil.isNullOrEmpty(ec)) {
            ec = "0";
        }
        extendCeiling = Double.parseDouble(ec);
        String ed = customerInfo.getData4();
        if (OtherUtil.isNullOrEmpty(ed)) {
            ed = "0";
        }
        extended = Double.parseDouble(ed);

        if (memberInfo.getMid() > 0) {
            searchMemberLl.setVisibility(View.VISIBLE);
            memberDetailsLl.setVisibility(View.VISIBLE);
            memberUserBalanceLl.setVisibility(View.VISIBLE);
            if (extendCeiling > 0) {
                llExtend.setVisibility(View.VISIBLE);
            }
            remberCheckBox.setChecked(true);
        }
        memberName.setText(memberInfo.getMemberName());
        memberLevel.setText(memberInfo.getLevelName());
        String giftMoneyStr = memberInfo.getData1();
        Double giftMoney = 0.0;
        if (!giftMoneyStr.equals("")) {
            giftMoney = Double.parseDouble(giftMoneyStr);
        }
        memberBalance.setText("" + Arith.jia(memberInfo.getMemberBalance(), giftMoney));
        memberAccumulatePoints.setText("" + memberInfo.getMemberIntegral());
        Log.i("1234", "memberInfo.getMemberBalance()=" + memberInfo.getMemberBalance());
        Log.i("1234", "memberInfo.getMemberBalance()12=" + shMoney + "  mid:" + memberInfo.getMid());
        OrderMember orderMember = new OrderMember();
        orderMember.setOrderCode(orderCode);
        orderMember.setMid(memberInfo.getMid());
        orderMember.setPhone(memberInfo.getTel());
        orderMember.setData3(memberInfo.getMemberName());
        CheckOutActivity.this.orderMember = orderMember;
        lanHelper.saveOrderMember(CheckOutActivity.this, orderMember);

        mid = memberInfo.getMid();
        new GetData(context).getCustomer(1, -1, "", customerInfo.getMid());
        if (myShared.isHost()) {
            getLanData();
        } else {
            handler.postDelayed(runnableRefreshData, 1000);
        }
        // For a deskId -113 order, a missing dish list is rebuilt from the merged dishes.
        if (dishList == null && orderingInfo.getDeskId() == -113) {
            dishList = helper.getOrderDishByMerger(orderCode);
        }

    }


    /**
     * Lists customerInfos by position; each row shows the user name in staffNo and the phone in
     * staffName. Rows reuse their ViewHolder through the view tag.
     */
    private class MemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return customerInfos.size();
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
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.td_staff_item, null);
                vh.staffNo = (TextView) convertView.findViewById(R.id.td_staff_no);
                vh.staffName = (TextView) convertView.findViewById(R.id.td_staff_name);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.staffName.setText(customerInfos.get(position).getTel());
            vh.staffNo.setText(customerInfos.get(position).getUserName());
            return convertView;
        }

        private class ViewHolder {
            TextView staffName;
            TextView staffNo;

        }

    }

    /**
     * Enter released in the password field presses the confirm button.
     */
    View.OnKeyListener psdKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                payOkBtn.performClick();
            }
            return false;
        }
    };

    /**
     * Posted with a one-second delay by bindOrderMember, unbindOrderMember and affirmMember to
     * reload the order.
     */
    Runnable runnableRefreshData = new Runnable() {
        @Override
        public void run() {
            getLanData();
        }
    };

    /**
     * The tapped row's customer becomes customerInfo and is applied through affirmMember.
     */
    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            customerInfo = customerInfos.get(position);
            affirmMember();
        }
    };

    /**
     * Returns gross total, discountable subtotal and net price, in that order. It also sets money,
     * disMoney and realPrice, fills shishou and youhui, and sets orderprivilege. data5 is added to
     * both the gross and the net price.
     */
    public List<Double> getTotalPrice(List<OrderDish> dishList) {
        List<Double> listDouble = new ArrayList<Double>();
        double totalPrice = 0;
        double totalDiscountPrice = 0;
        double price = 0;
        for (int i = 0; i < dishList.size(); i++) {
            OrderDish orderDish = dishList.get(i);
            // Quantities may use a comma as decimal mark, so "1,5" parses as 1.5.
            Double count = Double.parseDouble(orderDish.getNums().replace(",", "."));
            DishInfo dishInfo = helper.getDishById(orderDish.getDishId());
            int ex = myShared.getMs()[10];
            String data6 = orderDish.getData6();
            // A dish without its own data6 price uses the dish's list price.
            if (OtherUtil.isNullOrEmpty(data6)) {
                data6 = dishInfo.getPrice();
            }
            // For a timed dish with setting 10 on, each price is divided by 60 to 2 decimals
            // before multiplying by count. A price of 30 and a count of 90 give 0.5 times 90,
            // which is 45.
            if (dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE && ex == 1) {
                totalPrice = Arith.jia(totalPrice, Arith.cheng(Arith.chu(Double.parseDouble(data6), 60, 2), count));
                price = Arith.jia(price, Arith.cheng(Arith.chu(orderDish.getTimePrice(), 60, 2), count));
                // Bit 0 of isDiscount marks a dish whose timePrice counts toward the discountable
                // subtotal.
                if ((orderDish.getIsDiscount() & 1) == 1) {
                    totalDiscountPrice = Arith.jia(totalDiscountPrice, Arith.cheng(Arith.chu(orderDish.getTimePrice(), 60, 2), count));
                }
            } else {
                totalPrice = Arith.jia(totalPrice, Arith.cheng(Double.parseDouble(data6), count));
                price = Arith.jia(price, Arith.cheng(orderDish.getTimePrice(), count));
                if ((orderDish.getIsDiscount() & 1) == 1) {
                    totalDiscountPrice = Arith.jia(totalDiscountPrice, Arith.cheng(orderDish.getTimePrice(), count));
                }
            }
        }
        if (orderingInfo != null) {
            String tm = orderingInfo.getData5();
            if (OtherUtil.isNullOrEmpty(tm)) {
                tm = "0";
            }
            price = Arith.jia(price, Double.parseDouble(tm));
        }
        disMoney = totalDiscountPrice;
        realPrice = price;
        String tm = orderingInfo.getData5();
        if (OtherUtil.isNullOrEmpty(tm)) {
            tm = "0";
        }
        totalPrice += Double.parseDouble(tm);
        money = totalPrice;
        listDouble.add(totalPrice);
        listDouble.add(totalDiscountPrice);
        listDouble.add(price);
        // The paid field is looked up again and given the watch, so setting it below runs
        // calculations and updates the stored order.
        shishou = (TextView) findViewById(R.id.shishou);
        shishou.addTextChangedListener(watch);
        // A kept manual discount wins: a total of 200 with 30 kept shows 170 paid and 30 discount.
        if (moneyByArtificial > 0) {
            shishou.setText("" + Arith.jian(totalPrice, moneyByArtificial));
            youhui.setText("" + Arith.jian(totalPrice, Arith.jian(totalPrice, moneyByArtificial)));
        } else {
            shishou.setText("" + realPrice);
            youhui.setText("" + Arith.jian(totalPrice, realPrice));
        }
        orderprivilege = Double.parseDouble(youhui.getText().toString());
        // Checking the box runs the wipe-zero rounding on realPrice when it was unchecked.
        wipeTheZeroCB.setChecked(true);
        LogAndToast.i("real pay money " + shishou.getText() + " privilege  money" + youhui.getText());
        return listDouble;
    }

    /**
     * Automatic discount from the last total or rounding; the checkout button allows a manual
     * discount up to this plus the manager's limit.
     */
    private double orderprivilege;
    private CheckBox wipeTheZeroCB;

    /**
     * Applies balance and points changes sent by other screens. requestType 0 adds amount to the
     * member balance; any other type subtracts amount from the points.
     */
    public class myBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogAndToast.i("888888/////////////////////////");
            if (intent.getIntExtra("requestType", 0) == 0) {
                Double amount = intent.getExtras().getDouble("amount");
                Double balance = Arith.jia(memberInfo.getMemberBalance(), amount);
                memberInfo.setMemberBalance(balance);
                memberBalance.setText("" + balance);
            } else {
                int integralCount = intent.getExtras().getInt("amount");
                int integral = memberInfo.getMemberIntegral() - integralCount;
                memberInfo.setMemberIntegral(integral);
                memberAccumulatePoints.setText("" + integral);
            }
        }
    }

    /**
     * On a customer refresh broadcast, reloads the customer by phone from the local database and
     * shows balance plus gift money and the points.
     */
    private class PushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogAndToast.i("JPushReceiver dd:更新客户");
            customerInfo = dbHelper.getCustomerByTel(customerInfo.getTel());
            if (customerInfo != null) {
                memberBalance.setText("" + Arith.jia(customerInfo.getCustomerBalance(), customerInfo.getGiftMoney()));
                memberAccumulatePoints.setText("" + customerInfo.getCustomerIntegral());
            }
        }
    }
}
