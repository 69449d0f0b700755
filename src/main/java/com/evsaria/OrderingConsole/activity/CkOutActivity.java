/*
 * Runs checkout for one order. onCreate reads the order code and flags from the intent, then asks
 * LanHelper for the order's dishes and records; solve and solveInfo collect the replies, and once
 * five counted replies arrive the totals are computed, the prepaid summary is drawn and, on a
 * non-host device, the records are copied into DatabaseHelper. Edits to the payment fields run
 * calculations, which refreshes the shared amount fields (accountsM, cashM, changeM and the rest)
 * that onClick, payClick, memberConsume and pay read. Paying goes either straight to pay or first
 * through a member-consume request; the two saves pay starts report back through solveInfo, which
 * then prints and closes the screen, while upfront records a partial prepayment instead.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.api.ApiParam;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.LanHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.MVCCallBack;
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.CampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.ExtendInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderCampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;
import com.evsaria.OrderingConsole.myView.MyKeyboard2;
import com.posin.device.CashDrawer;
import com.posin.device.SDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc ：结算界面
 */
@ContentView(R.layout.ac_checkout_new)
public class CkOutActivity extends BaseActivity implements MVCCallBack {
    @ViewInject(R.id.yingshou)
    TextView accountsTxt;
    @ViewInject(R.id.shishou)
    TextView realPriceTxt;
    @ViewInject(R.id.shouxian)
    TextView cashTxt;
    @ViewInject(R.id.zhaoling)
    TextView changeTxt;
    @ViewInject(R.id.credit_card)
    TextView cardTxt;
    @ViewInject(R.id.credit_free)
    TextView otherTxt;
    @ViewInject(R.id.credit_coupons)
    TextView couponTxt;
    @ViewInject(R.id.use_member_balance)
    TextView balanceTxt;
    @ViewInject(R.id.youhui)
    TextView disTxt;
    @ViewInject(R.id.ck_statement)
    Button statementBtn;
    @ViewInject(R.id.order_twoD)
    private ImageView orderTwoD;
    @ViewInject(R.id.checkout_button)
    Button checkBtn;
    @ViewInject(R.id.upfront_pay)
    Button upfrontBtn;
    @ViewInject(R.id.info_twoD)
    Button towDBtn;
    @ViewInject(R.id.send_msg)//发送短信的按钮
    Button sendMsgBtn;
    @ViewInject(R.id.member_name)
    TextView memberName;
    @ViewInject(R.id.member_level)
    TextView memberLevel;
    @ViewInject(R.id.member_balance)
    TextView memberBalance;
    @ViewInject(R.id.rb_member)
    CheckBox remberCheckBox;
    @ViewInject(R.id.ck_moling)
    CheckBox ck_ml;//抹零
    @ViewInject(R.id.search_key_et)
    EditText searchKeyEt;
    @ViewInject(R.id.check_out_campaign)
    Button campaignBtn;
    @ViewInject(R.id.member_integral)
    TextView memberAccumulatePoints;//会员累计积分
    @ViewInject(R.id.member_details_ll)
    private LinearLayout memberDetailsLl;
    @ViewInject(R.id.member_user_balance_ll)
    private LinearLayout memberUserBalanceLl;
    @ViewInject(R.id.ll_extend)//挂单
    private LinearLayout llExtend;
    @ViewInject(R.id.ll_psd)//密码
    private LinearLayout llPsd;
    @ViewInject(R.id.ll_msg)//短信验证码
    private LinearLayout llSms;
    @ViewInject(R.id.search_member_ll)
    private LinearLayout searchMemberLl;
    @ViewInject(R.id.ck_mykey)
    private MyKeyboard2 myKeyboard2;
    @ViewInject(R.id.ck_extend)
    TextView extendTxt;
    @ViewInject(R.id.make_sure_pay)
    private RelativeLayout makeSurePayRl;
    @ViewInject(R.id.pay_ok)
    private Button payOkBtn;
    @ViewInject(R.id.pay_cancel)
    private Button payCancelBtn;
    @ViewInject(R.id.search_member_list)
    private ListView mSearchLV;

    /**
     * Coupon amount used by the change formula in calculations; it is only reassigned when the
     * coupon field has text or has no hint, so an empty field with a hint leaves the previous
     * value in place.
     */
    private double couponMoney = 0;  //总计抵扣券金额
    /**
     * Rebuilt from zero by setTxtOther from the advance components and checkOutInfo data9, then
     * fed into the change formula in calculations.
     */
    private double yufu = 0;
    private EditText pwPayEt;
    private EditText msgPayEt;

    /**
     * Cleared when a message is sent and set back by the sendMsg and memberConsume responses, so
     * the send button ignores taps while a request is pending.
     */
    private boolean repeatSend = true;//标记是否可以重复发送
    private OrderMember orderMember;
    private CheckOutInfo checkOutInfo;
    private OrderingInfo orderingInfo;
    private AdvanceInfo advanceInfo;
    /**
     * Both are recomputed from the dish list by getTotalPrice; calculations derives discountM from
     * totalPrice and the amount due.
     */
    double totalPrice = 0, totalDiscountPrice = 0;//应收、实收
    boolean isReserva;
    /**
     * Filled by affirmMember from the member's data3, with an empty value read as 0.
     */
    double extendCeiling = 0;//挂单上限
    /**
     * Filled by affirmMember from the member's data4, with an empty value read as 0; onClick
     * compares it with extendCeiling before checkout.
     */
    double extended = 0;//已挂单金额
    DBHelper dbHelper;
    Context context;
    DatabaseHelper helper;

    private LanHelper lanHelper;
    private List<OrderDish> dishList = new ArrayList<OrderDish>();
    MyShared myShared;
    String orderCode;
    /**
     * Set true in onCreate and cleared after the first automatic confirmation, so later
     * single-match searches need a tap on the list.
     */
    private boolean isOnkey;//搜索结果唯一时是否自动确认会员
    private CustomerInfo customerInfo;
    private List<CustomerInfo> customerInfos = new ArrayList<CustomerInfo>();

    private boolean isSaved;
    /**
     * Set by solveInfo type 6 after pay saves the order; together with isSaveCK it triggers
     * printing and finishing.
     */
    private boolean isSaveOrder;
    private boolean isSaveCK;
    /**
     * Read from MyShared.getMs(); index 5 turns on the password check, index 6 the SMS-code check,
     * and getTotalPrice reads index 10 afresh for time-priced dishes.
     */
    int[] paySettings;
    /**
     * Set when the rounding box is checked, from accountsM and the rounded value; reused when the
     * box is unchecked.
     */
    double molingM;//抹零的金额
    /**
     * Snapshot of every amount field, parsed by calculations; the click handlers, payClick,
     * memberConsume, pay and upfront read these values rather than the text fields.
     */
    double accountsM, realPriceM, cashM, changeM, cardM, freeM, discountM, couponM, extendM, balanceM;//各项金额

    /**
     * Stays 0 until a member-consume request succeeds, then 1; pay writes it into the order's
     * upload state.
     */
    private int isUpdata = 0;

    /**
     * 1 once a member is confirmed or the member box is checked, 0 when unchecked; print, pay and
     * upfront branch on it.
     */
    private int isMember = 0;

    /**
     * Counts replies from solve and from solveInfo types 1 to 4; it must be reset to 0 before
     * requests are issued again, or the check for exactly five will not match.
     */
    int getSoleCount = 0;//已收到的数据回调次数，满5次后刷新界面

    /**
     * Comes from the intent and is set true by the upfront callback before printing; print passes
     * it to getBill.
     */
    boolean isUpfront;//是否预付

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run first: setTit and setEdit below use the injected views.
        ViewUtils.inject(this);

        context = this;
        myShared = new MyShared(this);
        helper = new DatabaseHelper(this);
        dbHelper = new DBHelper(this);
        lanHelper = new LanHelper(this);
        paySettings = myShared.getMs();
        // Progress dialog stays up until the fifth reply, when solve or the handler stops it.
        OtherUtil.creatPD(context);

        Intent bundle = getIntent();
        if (bundle != null) {
            isUpfront = bundle.getBooleanExtra("upfront", false);
            orderCode = bundle.getStringExtra("orderCode");
            isReserva = bundle.getBooleanExtra("isReserva", false);
        }
        setTit("结 算");
        // Both requests report back through this activity's solve and solveInfo.
        lanHelper.getOrderDish(this, orderCode, 0);
        lanHelper.getAllCk(this, orderCode);
        isOnkey = true;
        // These two fields are not injected, so they are looked up by hand for the
        // pay-confirmation panel.
        pwPayEt = ((EditText) findViewById(R.id.pw_pay_et));
        msgPayEt = ((EditText) findViewById(R.id.msg_pay_et));
    }

    /**
     * Sets the title, makes the back button finish the screen, then installs every input listener
     * through setEdit, so the listeners are attached once per screen.
     */
    private void setTit(String tit) {
        TextView title = (TextView) findViewById(R.id.tit_txt);
        title.setText(tit);
        findViewById(R.id.tit_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setEdit();
    }

    private void setEdit() {
        ck_ml.setOnCheckedChangeListener(mlListener);

        // Cash is the initial keyboard target and gets the highlighted background, matching the
        // highlight rule in txtClick.
        myKeyboard2.setEdit(cashTxt);
        cashTxt.setBackgroundResource(R.drawable.input_base_pre);
        // The same watcher serves six fields; extendTxt is not among them, so its value is only
        // read when one of these fields changes.
        cashTxt.addTextChangedListener(watcher);
        realPriceTxt.addTextChangedListener(watcher);
        balanceTxt.addTextChangedListener(watcher);
        otherTxt.addTextChangedListener(watcher);
        couponTxt.addTextChangedListener(watcher);
        cardTxt.addTextChangedListener(watcher);

        // Checking or unchecking the member box binds or unbinds the order's member through
        // memberListener.
        remberCheckBox.setOnCheckedChangeListener(memberListener);

        mSearchLV.setVisibility(View.GONE);
        searchKeyEt.addTextChangedListener(searchWatcher);
        mSearchLV.setOnItemClickListener(itemClick);
    }

    /**
     * 金额输入变化时重新计算
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every change, including text set by code such as getTotalPrice writing
            // realPriceTxt, so the change figure always follows the latest amounts.
            calculations();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Receives the dish list and counts as one of the five expected replies; when it is the fifth,
     * totals and the local copy are handled here directly, without setTxtOther, which only the
     * handler path calls.
     */
    @Override
    public void solve(List<?> list) {
        dishList = (List<OrderDish>) list;
        getSoleCount++;
        if (getSoleCount == 5) {
            getTotalPrice(dishList);
            OtherUtil.stopPD();
            saveNotAInfo();
        }
    }

    @Override
    public void solveInfo(Object t, int type) {
        // Types 1 to 4 count toward the five replies; type 5 is the customer lookup, and types 6
        // and 7 confirm the two saves started by pay.
        switch (type) {
            case 1:
                getSoleCount++;
                orderingInfo = (OrderingInfo) t;
                break;
            case 2:
                getSoleCount++;
                orderMember = (OrderMember) t;
                // A member attached to the order starts a customer lookup by phone (answered as
                // type 5), fills the search box only if it is empty, and checks the member box,
                // which runs memberListener if the box was unchecked.
                if (orderMember != null) {
                    lanHelper.getCustomerByTel(this, orderMember.getPhone());
                    if(OtherUtil.isNullOrEmpty(searchKeyEt.getText().toString())) {
                        searchKeyEt.setText(orderMember.getPhone());
                    }
                    remberCheckBox.setChecked(true);
                }
                break;
            case 3:
                getSoleCount++;
                checkOutInfo = (CheckOutInfo) t;
                // A missing check-out record is replaced by an empty CheckOutInfo so later code
                // can read its fields without a null check.
                if (checkOutInfo == null) {
                    LogAndToast.i("checkOutInfo==null");
                    checkOutInfo = new CheckOutInfo();
                } else {
                    LogAndToast.i("checkOutInfo!=null " + checkOutInfo.getOrderCode());
                }
                break;
            case 4:
                getSoleCount++;
                advanceInfo = (AdvanceInfo) t;
                break;
            case 5:
                customerInfo = (CustomerInfo) t;
                break;
            case 6:
                isSaveOrder = true;
                break;
            case 7:
                isSaveCK = true;
                break;
        }
        // A fifth reply arriving here is posted to the handler, which also redraws the prepaid
        // summary.
        if (getSoleCount == 5) {
            handler.sendEmptyMessage(0);
        }
        // Both save confirmations are needed; the first to arrive only sets its flag, the second
        // prints the bill and closes the screen.
        if (isSaveCK && isSaveOrder) {
            LogAndToast.tt(context, "结算成功");
            print();
            finish();
        }
    }

    /**
     * A Handler made without a Looper uses the looper of the thread that creates the activity, so
     * the refresh below and refreshRunable run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Totals come first so that setTxtOther's call to calculations sees the fresh
            // totalPrice.
            getTotalPrice(dishList);
            OtherUtil.stopPD();
            setTxtOther();
            saveNotAInfo();
        }
    };

    /**
     * On the host device nothing is written; otherwise the order, check-out record, advance (when
     * present) and dishes received for orderCode are copied into DatabaseHelper.
     */
    private void saveNotAInfo() {
        if (myShared.isHost()) {
        } else {
            helper.updataOrder(orderingInfo);
            helper.saveCKInfo(checkOutInfo);
            if(advanceInfo!=null) {
                helper.saveAdvance(advanceInfo);
            }
            // The order's dish rows are deleted before each received dish is saved, so the stored
            // rows are replaced by the received list rather than added to.
            helper.delOrderDish(orderCode);
            for (int i = 0; i < dishList.size(); i++) {
                LogAndToast.i("dish:" + dishList.get(i).getDishId());
                helper.saveOrderDish(dishList.get(i));
            }
        }
    }

    /**
     * Rebuilds the prepaid label and yufu from advanceInfo and checkOutInfo, then recalculates the
     * change.
     */
    private void setTxtOther() {
        TextView textOther = (TextView) findViewById(R.id.upfront_text);
        textOther.setText("");
        textOther.setVisibility(View.GONE);
        // Resetting here keeps repeated refreshes from adding the same advance twice.
        yufu = 0;

        // Only an advance with a nonzero money total is listed; each nonzero component is appended
        // as a label and amount and folded into yufu with Arith.jia.
        if (advanceInfo != null && advanceInfo.getMoney() != 0) {
            StringBuffer upfrontStr = new StringBuffer();
            upfrontStr.append("已预付：");
            if (advanceInfo.getCash() != 0) {
                upfrontStr.append("现金：").append(advanceInfo.getCash()).append("，");
                yufu = Arith.jia(yufu, advanceInfo.getCash());
            }
            if (advanceInfo.getCard() != 0) {
                upfrontStr.append("刷卡：").append(advanceInfo.getCard()).append("，");
                yufu = Arith.jia(yufu, advanceInfo.getCard());
            }
            if (advanceInfo.getBalances() != 0) {
                upfrontStr.append("会员余额：").append(advanceInfo.getBalances()).append("，");
                yufu = Arith.jia(yufu, advanceInfo.getBalances());
            }
            if (advanceInfo.getFree() != 0) {
                upfrontStr.append("其他：").append(advanceInfo.getFree()).append("，");
                yufu = Arith.jia(yufu, advanceInfo.getFree());
            }
            if (advanceInfo.getCoupons() != 0) {
                upfrontStr.append("优惠劵：").append(advanceInfo.getCoupons()).append("，");
                yufu = Arith.jia(yufu, advanceInfo.getCoupons());
            }
            if (advanceInfo.getPayShop() != 0) {
                upfrontStr.append("店铺余额支付：").append(advanceInfo.getPayShop()).append("，");
                yufu = Arith.jia(yufu, advanceInfo.getPayShop());
            }
            if (advanceInfo.getPay591() != 0) {
                upfrontStr.append("591余额支付：").append(advanceInfo.getPay591()).append("，");
                yufu = Arith.jia(yufu, advanceInfo.getPay591());
            }
            if (advanceInfo.getPayAlipay() != 0) {
                upfrontStr.append("支付宝支付：").append(advanceInfo.getPayAlipay()).append("，");
                yufu = Arith.jia(yufu, advanceInfo.getPayAlipay());
            }
            // data3 and the barcode amount are combined with Arith.jia and listed as a single
            // entry.
            if (Arith.jia(advanceInfo.getData3(), advanceInfo.getWxBarcode()) != 0) {
                upfrontStr.append("微信支付：").append(Arith.jia(advanceInfo.getData3(), advanceInfo.getWxBarcode())).append("，");
                yufu = Arith.jia(yufu, Arith.jia(advanceInfo.getData3(), advanceInfo.getWxBarcode()));
            }
            upfrontStr.append("共计：").append(yufu);
            textOther.setVisibility(View.VISIBLE);
            textOther.setText("" + upfrontStr);
        }
        // checkOutInfo is never null after solveInfo type 3, so this block runs on every refresh
        // that follows that reply.
        if (checkOutInfo != null) {
            String upfrontStr = textOther.getText().toString();
            // A newline separates the advance line from what follows only when an advance was
            // counted.
            if (yufu > 0) {
                upfrontStr += "\n";
            }
            if (!OtherUtil.isNullOrEmpty(checkOutInfo.getData9())) {
                textOther.setVisibility(View.VISIBLE);
                upfrontStr += "抵扣金额：" + checkOutInfo.getData9();
                textOther.setText(upfrontStr);
                // data9 goes through Double.parseDouble, so a non-numeric value throws here.
                yufu = Arith.jia(yufu, Double.parseDouble(checkOutInfo.getData9()));
            }
            if (!OtherUtil.isNullOrEmpty(checkOutInfo.getData6())) {
                textOther.setVisibility(View.VISIBLE);
                String[] strings = checkOutInfo.getData6().split(",");
                LogAndToast.i("checkOutInfo.getData6():" + checkOutInfo.getData6());
                // data6 is expected as three comma-separated values; for example "5.0,0.0,10.0"
                // splits into three parts, the middle one equals "0.0" and is skipped, so only the
                // first and third are appended. Any other part count appends nothing.
                if (strings.length == 3) {
                    if (!strings[0].equals("0.0")) {
                        upfrontStr += ",可用现金抵扣券：" + strings[0];
                    }
                    if (!strings[1].equals("0.0")) {
                        upfrontStr += ",可赠送会员余额：" + strings[1];
                    }
                    if (!strings[2].equals("0.0")) {
                        upfrontStr += ",可赠送会员积分：" + strings[2];
                    }
                }
            }
            if (!OtherUtil.isNullOrEmpty(upfrontStr)) {
                textOther.setText(upfrontStr);
            }
        }
        // yufu may have changed, so the change figure is recomputed.
        calculations();
    }

    /**
     * 输入框 切换输入光标
     */
    @OnClick({R.id.shouxian, R.id.zhaoling, R.id.credit_card, R.id.credit_free, R.id.credit_coupons, R.id.use_member_balance, R.id.shishou})
    public void txtClick(View v) {
        // Points the on-screen keyboard at the tapped field, resets the six payment fields to the
        // plain background, then highlights the tapped one.
        myKeyboard2.setEdit((TextView) v);
        cardTxt.setBackgroundResource(R.drawable.input_base);
        cashTxt.setBackgroundResource(R.drawable.input_base);
        couponTxt.setBackgroundResource(R.drawable.input_base);
        otherTxt.setBackgroundResource(R.drawable.input_base);
        balanceTxt.setBackgroundResource(R.drawable.input_base);
        realPriceTxt.setBackgroundResource(R.drawable.input_base);
        v.setBackgroundResource(R.drawable.input_base_pre);

    }

    @OnClick({R.id.checkout_button, R.id.send_msg, R.id.upfront_pay, R.id.info_twoD, R.id.ck_statement, R.id.check_out_campaign,
            R.id.pay_cancel, R.id.pay_ok})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.checkout_button:
                // When Arith.jia of the credit being entered and the member's existing credit
                // exceeds the ceiling, and credit is being entered at all, the user must confirm
                // through payDialog, whose button calls payClick directly and skips the checks
                // below.
                if (Arith.jia(extendM, extended) > extendCeiling && extendM > 0) {
                    payDialog("该会员已挂单" + extended + ",继续挂单将超出上限" + extendCeiling + "\n是否继续挂单？");
                    break;
                }
                // Example: cash 100, balance 0, change 20 passes and pays at once; cash 10 with
                // change 20 fails the second part and asks for confirmation; cash 0.5 with change
                // 0.3 fails the first part and also asks.
                if (((!(cashM < 1) && !(balanceM > 0)) || !(changeM > 0))
                        && !(changeM > 0 && changeM > cashM)) {
                    // Terminal model 1 opens the cash drawer first; if SDK setup throws, the error
                    // is printed and payment still goes ahead.
                    if (new MyShared(context).getTerminalModel()==1) {
                        CashDrawer mCashDrawer = null;
                        try {
                            SDK.init(this);
                            mCashDrawer = CashDrawer.newInstance();
                        }
                        catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        if (mCashDrawer != null) {
                            mCashDrawer.kickOutPin2(100);
                        }
                    }
                    payClick();
                } else {
                    payDialog("需要现金找零:￥" + changeM + "\n确定结账？");
                }

                break;
            case R.id.upfront_pay:
                // Prepayment is skipped when accountsM and changeM sum to zero.
                if (accountsM + changeM != 0) {
                    upfront();
                }
                break;
            case R.id.info_twoD:
                // Toggles the order QR image; showing it builds a bitmap from a URL carrying
                // orderCode and the order type, so orderingInfo must already be loaded.
                if (orderTwoD.getVisibility() == View.GONE) {
                    orderTwoD.setVisibility(View.VISIBLE);
                    Bitmap bitmap = OtherUtil.Create2DCode("http://www.ordering-platform.example/barcode?orderId=" + orderCode + "&type=5&orderType=" + orderingInfo.getType());
                    orderTwoD.setImageBitmap(bitmap);
                } else {
                    orderTwoD.setVisibility(View.GONE);
                }
                break;
            case R.id.check_out_campaign:
                Intent intent = new Intent(context, CampaignActivity.class);
                intent.putExtra("orderCode", orderCode);

                // The first of the three data6 parts is passed to the campaign screen as the cash
                // coupon; other part counts pass nothing.
                if (!OtherUtil.isNullOrEmpty(checkOutInfo.getData6())) {
                    String[] strings = checkOutInfo.getData6().split(",");
                    if (strings.length == 3) {
                        intent.putExtra("cashCoupon", strings[0]);
                    }
                }

                // Request code 101 makes onActivityResult reload the order after the campaign
                // screen closes.
                startActivityForResult(intent, 101);
                break;
            case R.id.ck_statement:
                // Prints a statement through getBill with fixed arguments that differ from those
                // print uses.
                lanHelper.getBill(orderCode, "-2", 32,
                        "-1", "-1", false, -2.0);
                break;
            case R.id.send_msg:
                // One message at a time; the button turns gray until the response restores it.
                if (repeatSend) {
                    repeatSend = false;
                    // Needs customerInfo, so a member must have been found first.
                    sendMsg(customerInfo.getTel(), accountsM);
                    sendMsgBtn.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    LogAndToast.tt(context, "发送短信中...");
                }
                break;
            case R.id.pay_cancel:
                makeSurePayRl.setVisibility(View.GONE);
                break;
            case R.id.pay_ok:
                LogAndToast.i("mxt  " + paySettings[5]);
                String payPw = pwPayEt.getText().toString();
                String payMsg = msgPayEt.getText().toString();
                payPw = payPw.trim();
                // The password is checked before the SMS code, and only the enabled checks are
                // enforced; the password is trimmed, the SMS code is not.
                if (paySettings[5] == 1 && payPw.equals("")) {
                    LogAndToast.tt(context, "请输入密码");
                    break;
                } else if (paySettings[6] == 1 && payMsg.equals("")) {
                    LogAndToast.tt(context, "请输入短信验证码");
                    break;
                }
                // In upfront mode every branch just hides the panel; no consume request is sent.
                if (isUpfront) {
                    if (!payMsg.equals("") && paySettings[6] == 1) {
                        makeSurePayRl.setVisibility(View.GONE);
                    } else if (!payPw.equals("") && paySettings[5] == 1) {
                        makeSurePayRl.setVisibility(View.GONE);
                    }
                    makeSurePayRl.setVisibility(View.GONE);
                } else {
                    // payType is 1 for an SMS code and 0 for a password, and memberConsume gets 2
                    // with empty input when neither applies. Example: index 5 on, index 6 off,
                    // password "1234" sends memberConsume("1234", 0).
                    int payType = 0;
                    if (!payMsg.equals("") && paySettings[6] == 1) {
                        payType = 1;
                        memberConsume(payMsg, payType);
                        makeSurePayRl.setVisibility(View.GONE);
                    } else if (!payPw.equals("") && paySettings[5] == 1) {
                        LogAndToast.i("  come psw ");
                        memberConsume(payPw, payType);
                        makeSurePayRl.setVisibility(View.GONE);
                    } else {
                        memberConsume("", 2);
                    }
                    makeSurePayRl.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogAndToast.i(requestCode + " -=- " + resultCode);
        switch (requestCode) {
            case 101:
                // The counter is reset so the five replies to the two new requests trigger the
                // refresh again; resultCode is not checked, so this reload runs however the
                // campaign screen closed.
                getSoleCount = 0;
                OtherUtil.creatPD(context);
                lanHelper.getOrderDish(this, orderCode, 0);
                lanHelper.getAllCk(this, orderCode);
                break;
        }
    }

    /**
     * 会员名搜索框
     */
    TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Input is trimmed before the check, so blank text, including the single space
            // affirmMember writes back, ends here without a search.
            if (OtherUtil.isNullOrEmpty(s.toString().trim()) || s.toString().trim().equals(" "))
                return;
            // Matching runs against the local customer data on each keystroke; a null result
            // leaves the previous list in place.
            List<CustomerInfo> list = dbHelper.getCustomerKey(s.toString().trim());
            if (list == null) {
                return;
            }
            // The adapter reads this list, and itemClick indexes into it, so it must be assigned
            // before the new adapter is set.
            customerInfos = list;
            if (list.size() > 0) {
                mSearchLV.setVisibility(View.VISIBLE);
            }
            MemberAdapter staffAdapter = new MemberAdapter();
            mSearchLV.setAdapter(staffAdapter);
            // A single match is confirmed automatically, but only the first time; isOnkey then
            // stays false.
            if (list.size() == 1 && isOnkey) {
                customerInfo = customerInfos.get(0);
                affirmMember();
                isOnkey = false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private boolean isOnYouhui;
    /**
     * 会员搜索结果列表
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
            ViewHolder vh;
            LayoutInflater inflater = LayoutInflater.from(context);
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.td_staff_item, null);
                vh.staffNo = (TextView) convertView.findViewById(R.id.td_staff_no);
                vh.staffName = (TextView) convertView.findViewById(R.id.td_staff_name);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // The row's name view shows the phone number and its number view shows the user name.
            vh.staffName.setText(customerInfos.get(position).getTel());
            vh.staffNo.setText(customerInfos.get(position).getUserName());
            return convertView;
        }

        private class ViewHolder {
            TextView staffNo, staffName;
        }
    }

    /**
     * 会员item点击事件
     */
    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes customerInfos, the same list the adapter renders.
            customerInfo = customerInfos.get(position);
            affirmMember();
        }
    };

    /**
     * 确定会员
     */
    private void affirmMember() {
        // Toggles the soft keyboard and shows the on-screen keypad, hides the search results and
        // shows the member details.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        myKeyboard2.setVisibility(View.VISIBLE);
        mSearchLV.setVisibility(View.GONE);
        memberDetailsLl.setVisibility(View.VISIBLE);
        memberUserBalanceLl.setVisibility(View.VISIBLE);
        // A single space clears the box; searchWatcher treats it as blank, so no new search
        // starts.
        searchKeyEt.setText(" ");
        memberName.setText(customerInfo.getUserName());
        memberLevel.setText(customerInfo.getLevelName());
        Double giftMoney = customerInfo.getGiftMoney();
        // Balance is shown as Arith.jia of the customer balance and gift money; upfront later
        // compares against this text.
        memberBalance.setText(Arith.jia(customerInfo.getCustomerBalance(), giftMoney) + "");
        memberAccumulatePoints.setText(customerInfo.getCustomerIntegral() + "");

        // A placeholder OrderMember keeps the mid comparison below free of nulls when no member
        // was attached yet.
        if (this.orderMember == null) {
            this.orderMember = new OrderMember();
        }

        String ec = customerInfo.getData3();
        if (OtherUtil.isNullOrEmpty(ec)) {
            ec = "0";
        }
        // Double.parseDouble throws on a non-numeric value; an empty value has already been
        // replaced by "0".
        extendCeiling = Double.parseDouble(ec);
        String ed = customerInfo.getData4();
        if (OtherUtil.isNullOrEmpty(ed)) {
            ed = "0";
        }
        extended = Double.parseDouble(ed);
        // The credit row appears only when the member has a positive ceiling.
        if (extendCeiling > 0) {
            llExtend.setVisibility(View.VISIBLE);
        }

        // Only a change of member saves a new order member, waits 500 ms on this thread, then
        // resets the counter; re-confirming the same member leaves the counter as it was.
        if (this.orderMember.getMid() != customerInfo.getMid()) {
            OrderMember orderMember = new OrderMember();
            orderMember.setOrderCode(orderCode);
            orderMember.setMid(customerInfo.getMid());
            orderMember.setPhone(customerInfo.getTel());
            orderMember.setData3(customerInfo.getUserName());
            lanHelper.saveOrderMember(this, orderMember);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            getSoleCount = 0;
        }
        // Reloads dishes and records so totals reflect any member pricing.
        lanHelper.getOrderDish(this, orderCode, 0);
        lanHelper.getAllCk(this, orderCode);
        isMember = 1;
    }

    /**
     * 会员勾选：绑定或解绑订单会员
     */
    CompoundButton.OnCheckedChangeListener memberListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking shows the member area, sets isMember and binds the current customer;
            // unchecking hides it, clears the balance field and unbinds.
            if (isChecked) {
                searchMemberLl.setVisibility(View.VISIBLE);
                memberDetailsLl.setVisibility(View.VISIBLE);
                memberUserBalanceLl.setVisibility(View.VISIBLE);
                isMember = 1;
                bindOrderMember();
            } else {
                searchMemberLl.setVisibility(View.GONE);
                memberDetailsLl.setVisibility(View.GONE);
                memberUserBalanceLl.setVisibility(View.GONE);
                balanceTxt.setText("");
                isMember = 0;
                unbindOrderMember();
            }
        }
    };

    /**
     * Builds the same OrderMember as bindOrderMember but calls the saveOrderMember overload that
     * takes an extra 0; nothing happens without a customer.
     */
    private void unbindOrderMember() {
        if (customerInfo != null) {
            OrderMember orderMember = new OrderMember();
            orderMember.setOrderCode(orderCode);
            orderMember.setMid(customerInfo.getMid());
            orderMember.setPhone(customerInfo.getTel());
            orderMember.setData3(customerInfo.getUserName());
            this.orderMember = orderMember;
            lanHelper.saveOrderMember(this, orderMember,0);
            // The reload is delayed one second through the handler; no answer from the save is
            // waited for.
            handler.postDelayed(refreshRunable, 1000);
        }
    }

    private void bindOrderMember() {
        if (customerInfo != null) {
            OrderMember orderMember = new OrderMember();
            orderMember.setOrderCode(orderCode);
            orderMember.setMid(customerInfo.getMid());
            orderMember.setPhone(customerInfo.getTel());
            orderMember.setData3(customerInfo.getUserName());
            this.orderMember = orderMember;
            lanHelper.saveOrderMember(this, orderMember);
            handler.postDelayed(refreshRunable,1000);
        }
    }

    Runnable refreshRunable = new Runnable() {
        @Override
        public void run() {
            refreshData();
        }
    };

    /**
     * Resets the counter before both requests so their five replies trigger the refresh path
     * again.
     */
    private void refreshData() {
        getSoleCount = 0;
        lanHelper.getOrderDish(this, orderCode, 0);
        lanHelper.getAllCk(this, orderCode);
    }

    /**
     * 抹零金额
     */
    CompoundButton.OnCheckedChangeListener mlListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking replaces the amount due with the value from countPriceByFromat and stores
            // Arith.jian of accountsM and that value in molingM; unchecking writes Arith.jia of
            // the current accountsM and molingM back into the field.
            if (isChecked) {
                double ml = OtherUtil.countPriceByFromat(CkOutActivity.this, accountsM);
                molingM = Arith.jian(accountsM, ml);
                realPriceTxt.setText(ml + "");
            } else {
                realPriceTxt.setText(Arith.jia(accountsM, molingM) + "");
            }
        }
    };

    /**
     * 结账
     */
    private void payClick() {
        // A negative change figure blocks payment.
        if (changeM < 0) {
            LogAndToast.tt(context, "金额输入有误请检查！");
        } else {
            // Change larger than the cash given only shows a warning; payment continues.
            if (changeM > 0 && changeM > cashM) {
                LogAndToast.ttt(context, "请确认找零金额：" + changeM);
            }
            // With no member balance and no credit, pay runs at once; otherwise a member must be
            // attached.
            if (balanceM == 0 && !(extendM > 0)) {
                pay();
            } else {
                if (orderMember == null) {
                    LogAndToast.tt(context, "没有会员信息，请先查找会员！");
                } else {
                    // With neither check enabled the consume request goes out at once with type 2
                    // and empty input.
                    if(paySettings[5] != 1 && paySettings[6] != 1) {
                        memberConsume("", 2);
                    } else {
                        makeSurePayRl.setVisibility(View.VISIBLE);
                        // The panel rows follow the settings: index 5 alone shows the password
                        // row, index 6 alone the SMS row, and both set shows both rows.
                        if(paySettings[5] == 1) {
                            llPsd.setVisibility(View.VISIBLE);
                            llSms.setVisibility(View.GONE);
                        }
                        if(paySettings[6] == 1) {
                            llPsd.setVisibility(View.GONE);
                            llSms.setVisibility(View.VISIBLE);
                        }
                        if(paySettings[5] == 1&&paySettings[6] == 1) {
                            llPsd.setVisibility(View.VISIBLE);
                            llSms.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * 打印结算单
     */
    private void print() {
        // Builds the final bill through getBill; members use a different print code and also pass
        // the remaining balance.
        String sx = cashM + "";
        if (OtherUtil.isNullOrEmpty(sx)) {
            sx = "0";
        }
        if (isMember == 0) {
            lanHelper.getBill(orderCode, totalPrice + "", 320,
                    sx, changeM + "", isUpfront, -1.0);
        } else {
            // Remaining balance is the customer balance plus gift money, passed with balanceM
            // through Arith.jian.
            lanHelper.getBill(orderCode, totalPrice + "", 310,
                    sx, changeM + "", isUpfront, Arith.jian(customerInfo.getCustomerBalance() + customerInfo.getGiftMoney(), balanceM));
        }
    }

    /**
     * 会员消费
     */
    public void memberConsume(String input, int payType) {
        // Builds a consume request from the current amount fields and the order's campaigns; on
        // success it refreshes the customer, marks the order for upload and runs pay.
        String ruleId = helper.getOrderRuleId(orderCode);

        // customerInfo and orderingInfo must both be set before this is called.
        int mid = customerInfo.getMid();
        int consumeType = 1;
        JSONArray jsonArray = new JSONArray();
        List<OrderCampaignInfo> orderCampaignInfos = helper.getOrderCampaign(orderingInfo.getOrderCode());
        if (orderCampaignInfos.size() > 0) {
            for (OrderCampaignInfo campaignInfo : orderCampaignInfos) {
                // Expects getCampaign to return at least one entry for each paId; price is added
                // only when that entry is not null.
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
        // The order's data5 is sent as a string, with empty replaced by "".
        String packMoney = orderingInfo.getData5();
        if (OtherUtil.isNullOrEmpty(packMoney)) {
            packMoney = "";
        }
        // The cash figure passed is Arith.jian of cashM and changeM, matching what pay stores as
        // cash.
        TaskInfo taskinfo = ApiParam.memberConsume(input, payType, mid, accountsM, consumeType, orderCode,
                1.0, discountM, balanceM, Arith.jian(cashM, changeM), cardM, "1", freeM, couponM, ruleId, totalPrice, extendM,
                packMoney, jsonArray.toString(), orderingInfo.getPersonCount());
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
                // Resetting repeatSend here also re-enables the SMS button flag after a consume.
                repeatSend = true;
                Log.i("1234", "jsonobj====" + jsonobj.toString());
                try {
                    int state = jsonobj.getInt("code");
                    if (state == 1) {
                        LogAndToast.tt(context, "会员消费成功...");
                        GetData getData = new GetData(context);
                        // Refreshes this member's data after a successful consume; isUpdata then
                        // makes pay record upload state 1.
                        getData.getCustomer(1, -1, "", customerInfo.getMid());
                        isUpdata = 1;
                        pay();
                    } else {
                        LogAndToast.tt(context, jsonobj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 发送短信
     */
    public void sendMsg(String tel, Double balance) {
        // Uses the member id from customerInfo together with the given phone and amount.
        TaskInfo taskinfo = ApiParam.sendMsg(customerInfo.getMid(), tel, balance);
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
                // Any response restores the button colour and allows another send.
                sendMsgBtn.setTextColor(getResources().getColor(R.color.white));
                try {
                    int state = jsonobj.getInt("code");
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
     * The confirm button is the dialog's negative button and reruns payClick; cancel just closes
     * the dialog.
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
     * Rebuilds the gross and net totals from the dishes plus the order's data5 amount, writes them
     * to the two total fields (which fires the recalculation watcher) and returns them as [gross,
     * net].
     */
    public List<Double> getTotalPrice(List<OrderDish> dishList) {
        List<Double> listDouble = new ArrayList<Double>();
        totalPrice = 0;
        totalDiscountPrice = 0;
        for (int i = 0; i < dishList.size(); i++) {
            OrderDish orderDish = dishList.get(i);
            // Quantities may use a comma decimal separator: "1,5" becomes 1.5.
            Double count = Double.parseDouble(orderDish.getNums().replace(",", "."));
            // getDishById must return a dish, since its price and unit code are read below.
            DishInfo dishInfo = helper.getDishById(orderDish.getDishId());
            int ex = myShared.getMs()[10];
            String data6 = orderDish.getData6();
            // A dish's own data6 price takes precedence; the catalogue price is used only when
            // data6 is empty.
            if (OtherUtil.isNullOrEmpty(data6)) {
                data6 = dishInfo.getPrice();
            }

            // Time-priced dishes with settings index 10 set to 1 pass the price and 60 through
            // Arith.chu at scale 2 before Arith.cheng with the count; other dishes use the price
            // and count with Arith.cheng directly.
            if (dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE && ex == 1) {
                totalPrice = Arith.jia(totalPrice, Arith.cheng(Arith.chu(Double.parseDouble(data6), 60, 2), count));
                totalDiscountPrice = Arith.jia(totalDiscountPrice, Arith.cheng(Arith.chu(orderDish.getTimePrice(), 60, 2), count));
            } else {
                totalPrice = Arith.jia(totalPrice, Arith.cheng(Double.parseDouble(data6), count));
                totalDiscountPrice = Arith.jia(totalDiscountPrice, Arith.cheng(orderDish.getTimePrice(), count));
            }
        }
        // The order's data5 amount is added to both totals, with empty read as 0.
        if (orderingInfo != null) {
            String tm = orderingInfo.getData5();
            if (OtherUtil.isNullOrEmpty(tm)) {
                tm = "0";
            }
            totalPrice = Arith.jia(totalPrice, Double.parseDouble(tm));
            totalDiscountPrice = Arith.jia(totalDiscountPrice, Double.parseDouble(tm));
        }
        listDouble.add(totalPrice);
        listDouble.add(totalDiscountPrice);

        accountsTxt.setText("" + totalPrice);
        realPriceTxt.setText("" + totalDiscountPrice);
        LogAndToast.i("应收：" + totalPrice + "  实收：" + totalDiscountPrice);
        OtherUtil.stopPD();
        return listDouble;
    }

    /**
     * Parses every amount field into the shared fields and derives discountM and changeM; empty
     * fields count as 0.
     */
    private void calculations() {
        String s0 = realPriceTxt.getText().toString();
        if (OtherUtil.isNullOrEmpty(s0)) {
            s0 = "0";
        }
        try {
            // Only the amount-due field is guarded against bad input; the other fields go through
            // Double.parseDouble directly and would throw.
            accountsM = Double.parseDouble(s0);
        } catch (NumberFormatException e) {
            accountsM = 0;
        }
        discountM = Arith.jian(totalPrice, accountsM);
        if(!isOnYouhui) {
            disTxt.setText("" + discountM);
        }
        String s1 = cashTxt.getText().toString();
        String s2 = cardTxt.getText().toString();
        String s3 = otherTxt.getText().toString();
        String s4 = couponTxt.getText().toString();
        String s5 = balanceTxt.getText().toString();
        String s6 = extendTxt.getText().toString();
        // An empty coupon field falls back to its hint. Example: empty field with hint "8" gives
        // couponM 8 while couponMoney keeps its previous value.
        if (OtherUtil.isNullOrEmpty(s4)&&couponTxt.getHint()!=null&&!OtherUtil.isNullOrEmpty(couponTxt.getHint().toString())) {
            s4 = couponTxt.getHint().toString();
        } else {
            couponMoney = Double.parseDouble(OtherUtil.isNullOrEmpty(s4) ? "0" : s4);
        }
        if (OtherUtil.isNullOrEmpty(s1)) {
            s1 = "0";
        }
        cashM = Double.parseDouble(s1);
        if (OtherUtil.isNullOrEmpty(s2)) {
            s2 = "0";
        }
        cardM = Double.parseDouble(s2);
        if(OtherUtil.isNullOrEmpty(s3)) {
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
        // Change is Arith.jian of the cash and of the amount due less the combined card, coupon,
        // other, prepaid, balance and credit amounts, all nested through Arith.jia and Arith.jian.
        changeM = Arith.jian(cashM, (Arith.jian(accountsM, (Arith.jia(Arith.jia(cardM, couponMoney),
                Arith.jia(freeM, Arith.jia(yufu, Arith.jia(balanceM, extendM))))))));
        changeTxt.setText("" + changeM);
    }

    /**
     * Finalises orderingInfo and checkOutInfo from the current amounts and saves both through
     * LanHelper; solveInfo types 6 and 7 then print and close.
     */
    private void pay() {
        // State 3 marks a settled order and is replaced by 9 when credit is used; data8 is always
        // 3 here.
        orderingInfo.setState(3);
        orderingInfo.setUploadState(isUpdata);
        orderingInfo.setManagerId(AppContext.MANAGER_ID);
        if(customerInfo!=null && isMember == 1) {
            orderingInfo.setData7(customerInfo.getMid());
        }
        orderingInfo.setData8(3);
        if (extendM > 0) {
            orderingInfo.setState(9);
        }
        // Pay type is 1 only with a customer and isMember set.
        orderingInfo.setPayType(customerInfo == null || isMember == 0 ? 0 : 1);
        orderingInfo.setShMoney(accountsM);

        if (checkOutInfo == null) {
            checkOutInfo = new CheckOutInfo();
            checkOutInfo.setOrderCode(orderCode);
        }
        checkOutInfo.setMoney(accountsM);
        checkOutInfo.setOrderCode(orderCode);
        // Cash is stored net of change, the same value memberConsume sent.
        checkOutInfo.setCash(Arith.jian(cashM, changeM));
        checkOutInfo.setCard(cardM);
        checkOutInfo.setBalances(balanceM);
        checkOutInfo.setFree(freeM);
        checkOutInfo.setCoupons(couponM);
        checkOutInfo.setData3(extendM);
        checkOutInfo.setData4(System.currentTimeMillis() + "");
        // A nonzero credit amount writes a credit record; payClick only reaches pay with credit
        // once orderMember is set.
        if (extendM != 0) {
            ExtendInfo extendInfo = new ExtendInfo();
            extendInfo.setOrderCode(orderCode);
            extendInfo.setMid(orderMember.getMid());
            extendInfo.setPrice(extendM);
            extendInfo.setTimeMillis(System.currentTimeMillis());
            extendInfo.setTel(orderMember.getPhone());
            helper.saveExtend(extendInfo);
        }

        // Reset before the saves so stray counted replies do not reach five mid-save.
        getSoleCount = 0;
        lanHelper.saveOrder(this,orderingInfo);
        lanHelper.saveCkOutInfo(this,checkOutInfo);//保存 orderingInfo 和 checkOutInfo
    }

    private void upfront() {
        // Refuses a member-balance prepayment larger than the displayed balance text, otherwise
        // records the prepayment on the order, check-out and advance records and prints once
        // LanHelper answers.
        final String b = memberBalance.getText().toString();
        String bl;
        if (OtherUtil.isNullOrEmpty(b)) {
            bl = "0";
        } else {
            bl = b;
        }
        if (balanceM > Double.parseDouble(bl)) {
            LogAndToast.tt(context, "预付会员金额大于会员余额！");
        } else {
            String s1 = cashTxt.getText().toString();
            String s2 = cardTxt.getText().toString();
            String s3 = otherTxt.getText().toString();
            String s4 = couponTxt.getText().toString();
            if (OtherUtil.isNullOrEmpty(s1)) {
                s1 = "0";
            }
            double yCash = Double.parseDouble(s1);
            if (OtherUtil.isNullOrEmpty(s2)) {
                s2 = "0";
            }
            double yCard = Double.parseDouble(s2);
            if(OtherUtil.isNullOrEmpty(s3)) {
                s3 = "0";
            }
            double yFree = Double.parseDouble(s3);
            if (OtherUtil.isNullOrEmpty(s4)) {
                s4 = "0";
            }
            double yCoupons = Double.parseDouble(s4);
            // This local yufu shadows the field and covers only the amounts entered now.
            double yufu = Arith.jia(yCash, Arith.jia(Arith.jia(yCard, yFree), Arith.jia(yCoupons, balanceM)));
            // info is the same object as orderingInfo, so the changes below also change that
            // field.
            final OrderingInfo info = orderingInfo;
            info.setPayType(isMember);
            if(isMember==1) {
                info.setData7(customerInfo.getMid());
            }
            info.setUploadState(0);
            // Prepayments accumulate in the order's shMoney.
            info.setShMoney(Arith.jia(yufu,info.getShMoney()));
            info.setManagerId(AppContext.MANAGER_ID);
            info.setData8(18);
            helper.updataOrder(info);
            if (checkOutInfo == null) {
                checkOutInfo = new CheckOutInfo();
            }
            // The check-out record holds this prepayment's parts, with its total in data2 and the
            // gross in money.
            checkOutInfo.setMoney(totalPrice);
            checkOutInfo.setOrderCode(orderCode);
            checkOutInfo.setCash(yCash);
            checkOutInfo.setCard(yCard);
            checkOutInfo.setBalances(balanceM);
            checkOutInfo.setFree(yFree);
            checkOutInfo.setCoupons(yCoupons);
            checkOutInfo.setData2(yufu);
            checkOutInfo.setData4(System.currentTimeMillis() + "");
            helper.saveCKInfo(checkOutInfo);

            // The advance record adds each new part to the earlier ones, so several prepayments
            // build up one total.
            if(advanceInfo ==null) {
                advanceInfo = new AdvanceInfo();
            }
            advanceInfo.setOrderCode(orderCode);
            advanceInfo.setCash(Arith.jia(yCash, advanceInfo.getCash()));
            advanceInfo.setCard(Arith.jia(yCard, advanceInfo.getCard()));
            advanceInfo.setBalances(Arith.jia(balanceM, advanceInfo.getBalances()));
            advanceInfo.setFree(Arith.jia(yFree, advanceInfo.getFree()));
            advanceInfo.setCoupons(Arith.jia(yCoupons, advanceInfo.getCoupons()));
            advanceInfo.setMoney(Arith.jia(yufu, advanceInfo.getMoney()));
            advanceInfo.setTimeMillis(System.currentTimeMillis());

            helper.saveAdvance(advanceInfo);
            // Any reply from the upfront save marks upfront mode, prints the bill and closes the
            // screen.
            MVCCallBack callBack = new MVCCallBack() {
                @Override
                public void solve(List<?> list) {

                }

                @Override
                public void solveInfo(Object t, int type) {
                    isUpfront=true;
                    print();
                    finish();
                }
            };
            lanHelper.upfront(callBack,info,checkOutInfo,advanceInfo);
        }
    }
}
