/*
 * Runs the checkout that settles several held orders together. It receives a total, a phone number
 * and a comma-separated list of held order codes, creates one new local order for them, and lets
 * the cashier split payment across cash, card, free, coupons and member balance. Each edit of a
 * payment field re-runs calculations(), which derives the discount and change into fields that the
 * checkout button, memberConsume and orderOver then read. A member lookup, started with the phone
 * or later with a typed key, fills memberInfo and the order-member row. Checkout goes through
 * orderOver either directly or after a successful member-consumption request; orderOver stores the
 * payment split, marks the held orders done, prints a receipt and closes the screen.
 */
package com.evsaria.OrderingConsole.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.evsaria.OrderingConsole.Utils.OrderUtil;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.PrinterKit;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.api.ApiParam;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.GetData;
import com.evsaria.OrderingConsole.managerData.info.CampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.ExtendInfo;
import com.evsaria.OrderingConsole.managerData.info.MemberInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderCampaignInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;
import com.evsaria.OrderingConsole.myView.MyKeyboard2;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 结账界面
 */

@ContentView(R.layout.ac_checkout_new)
public class ExtendCKActivity extends BaseActivity {
    private Context context;
    /**
     * Creation time of the new order. It is reused in the order code, the order-member row and the
     * checkout record's data4.
     */
    private long timemillis;
    private DatabaseHelper helper;
    @ViewInject(R.id.info_twoD)             private Button btnTwoD;
    @ViewInject(R.id.search_key_et)         private EditText searchKeyEt;
    @ViewInject(R.id.yingshou)              private TextView txtAcc;//应收
    @ViewInject(R.id.credit_card)           private TextView txtCard;//刷卡
    @ViewInject(R.id.ck_moling)             private CheckBox ck_ml;
    @ViewInject(R.id.jiushui)               private CheckBox noDis;
    @ViewInject(R.id.credit_free)           private TextView txtFree;//免单
    @ViewInject(R.id.credit_coupons)        private TextView txtCoupons;//优惠劵
    @ViewInject(R.id.shishou)               private TextView txtActual;//实收
    @ViewInject(R.id.youhui)                private TextView txtDis;//优惠
    @ViewInject(R.id.zhaoling)              private TextView txtChange;//找零
    @ViewInject(R.id.shouxian)              private TextView txtCash;//收钱
    @ViewInject(R.id.rb_member)             private CheckBox remberCheckBox;
    @ViewInject(R.id.search_member_ll)      private LinearLayout searchMemberLl;
    @ViewInject(R.id.search_member_btn)     private Button searchMemberBtn;
    @ViewInject(R.id.member_details_ll)     private LinearLayout memberDetailsLl;
    @ViewInject(R.id.member_name)           private TextView memberName;//会员名
    @ViewInject(R.id.member_level)          private TextView memberLevel;//会员等级
    @ViewInject(R.id.member_balance)        private TextView memberBalance;//账户余额

    @ViewInject(R.id.member_integral)       private TextView memberAccumulatePoints;//会员积分
    @ViewInject(R.id.member_user_balance_ll) private LinearLayout memberUserBalanceLl;
    @ViewInject(R.id.use_member_balance)    private TextView txtBalance; //使用会员余额
    @ViewInject(R.id.upfront_pay)           private Button btnUpfront;//预点产品
    @ViewInject(R.id.check_out_campaign)   private Button btnCampaign;//推广标签
    @ViewInject(R.id.ck_statement)          private Button btnStatement;//标记预结单

    private MemberInfo memberInfo;
    private double cashM;
    private double cardM;
    /**
     * Set from the actual-received field by calculations().
     */
    private double accountsM;//实收
    private double changeM;//找零
    private double couponM;
    private double discountM;//优惠
    private double freeM;
    /**
     * Part cut off by rounding down to tens, e.g. 7.5 for an actual amount of 127.5.
     */
    private double molingM;
    private double extendM;//挂单
    /**
     * Actual amount rounded down to tens while the rounding box is checked; kept so that
     * unchecking can add molingM back.
     */
    private int accounts;
    /**
     * Member balance to spend; any non-zero value sends checkout through member consumption
     * instead of orderOver.
     */
    private double balanceM;
    private double realPrice;
    private double price;
    private String phone;
    /**
     * Comma-separated codes of the held orders being settled; orderOver splits it on commas.
     */
    private String orderCodes;
    /**
     * Code of the new order created in memgerOrder; every database lookup on this screen keys on
     * it.
     */
    private String orderCode;
    /**
     * Loaded on demand by memberConsume or orderOver.
     */
    private OrderingInfo orderingInfo;
    private MyShared myShared;
    /**
     * Flags from MyShared, filled in setTit before any click. Index 5 turns on password
     * verification and index 6 SMS verification for paying from member balance.
     */
    private int[] mxt;
    @ViewInject(R.id.checkout_button)
    private Button btnCK;
    /**
     * Upload state that orderOver writes: 0 for a plain checkout, set to 1 once member consumption
     * succeeds.
     */
    private int isUpdata = 0;
    private RelativeLayout makeSurePayRl;
    private LinearLayout llPsd;
    private LinearLayout llSms;
    @ViewInject(R.id.msg_pay_et)
    private EditText msgPayEt;
    @ViewInject(R.id.pw_pay_et)
    private EditText pwPayEt;
    @ViewInject(R.id.ck_mykey)
    private MyKeyboard2 myKeyboard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the annotated views and click handlers; it must run before setEdit touches any of
        // them.
        ViewUtils.inject(this);
        context = this;
        helper = new DatabaseHelper(context);
        myShared = new MyShared(context);
        // The watchers are attached here, before the setText calls below, so those calls already
        // run calculations() and leave accountsM equal to price.
        setEdit();
        //传入的是：订单总额，手机号，挂单的号码（逗号分割）
        Intent itent = getIntent();
        price = itent.getDoubleExtra("price", 0);
        phone = itent.getStringExtra("phone");
        orderCodes = itent.getStringExtra("orderCodes");

        txtAcc.setText(price + "");
        txtActual.setText(price + "");
        memberInfo = new MemberInfo();
        memberInfo.setMemberBalance(0.0);
        // searchMember only starts a request, so memberInfo stays this zero-balance placeholder
        // until a response replaces it; memgerOrder below copies the placeholder into the
        // order-member row, and a response with a member rewrites that row.
        searchMember(phone);
        // Besides the title, this wires the back button and loads the mxt flags.
        setTit("挂 单");
        //生成挂单对应的新订单
        memgerOrder();
    }


    private void setTit(String tit) {
        TextView title = (TextView) findViewById(R.id.tit_txt);
        title.setText(tit);
        findViewById(R.id.tit_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button abandons the new order. If the row still has the deskId -113
                // that memgerOrder gave it, the row is marked state -2 with data8 166 and queued
                // for upload again before the screen closes.
                OrderingInfo info = helper.getOrderByCode(orderCode);
                if (info.getDeskId() == -113) {
                    info.setState(-2);
                    info.setData8(166);
                    info.setUploadState(0);
                    helper.updataOrder(info);
                    OtherUtil.sendToUp(context);
                }
                finish();
            }
        });

        makeSurePayRl = (RelativeLayout) findViewById(R.id.make_sure_pay);
        llPsd = (LinearLayout) findViewById(R.id.ll_psd);
        llSms = (LinearLayout) findViewById(R.id.ll_msg);
        mxt = myShared.getMs();
    }

    private void setEdit() {
        // Rounding checkbox.
        ck_ml.setOnCheckedChangeListener(mlListener);//抹零
        noDis.setVisibility(View.GONE);
        // Keyboard input starts on the cash field, which is highlighted to match.
        myKeyboard.setEdit(txtCash);
        txtCash.setBackgroundResource(R.drawable.input_base_pre);//默认收钱
        // All six fields share one watcher, so any edit recomputes the discount and the change.
        txtCash.addTextChangedListener(watcher);
        txtActual.addTextChangedListener(watcher);
        txtBalance.addTextChangedListener(watcher);
        txtFree.addTextChangedListener(watcher);
        txtCoupons.addTextChangedListener(watcher);
        txtCard.addTextChangedListener(watcher);
        remberCheckBox.setOnCheckedChangeListener(memberListener);
        btnUpfront.setVisibility(View.GONE);//预点产品
        btnTwoD.setVisibility(View.GONE);//二维码
        btnCampaign.setVisibility(View.GONE);
        btnStatement.setVisibility(View.GONE);

    }

    @OnClick({R.id.txt_pay_card,R.id.txt_pay_cash,R.id.credit_coupons,R.id.credit_free,R.id.use_member_balance,R.id.shishou,R.id.yingshou})
    public void txtClick(View  v) {
        // Keyboard input goes to the tapped field. The six entry fields are reset to the plain
        // background, and only the tapped one is highlighted.
        myKeyboard.setEdit((TextView) v);
        //将选择或者输入的应收等界面标蓝
        txtCard.setBackgroundResource(R.drawable.input_base);//刷卡
        txtCash.setBackgroundResource(R.drawable.input_base);//收钱
        txtCoupons.setBackgroundResource(R.drawable.input_base);//优惠劵
        txtFree.setBackgroundResource(R.drawable.input_base);//免单
        txtBalance.setBackgroundResource(R.drawable.input_base);//使用会员余额
        txtActual.setBackgroundResource(R.drawable.input_base);//实收
        v.setBackgroundResource(R.drawable.input_base_pre);//点击哪个区域标哪个到时候输入数额
    }

    @OnClick({R.id.checkout_button,R.id.search_member_btn,R.id.pay_ok})
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.checkout_button:
                //使用会员余额不为0时走会员消费，否则走正常结账
                if (balanceM != 0) {
                    // memberInfo starts as a placeholder, so a zero or negative mid means no
                    // lookup has found a member yet.
                    if (memberInfo == null || memberInfo.getMid() <= 0) {
                        LogAndToast.tt(context, "没有会员信息，请先查找会员！");
                        return;
                    }
                    //判断弹出哪个输入框（短信验证/密码验证）
                    if (mxt[5] == 1 || mxt[6] == 1) {//是否开启会员余额安全支付
                        makeSurePayRl.setVisibility(View.VISIBLE);
                        if (mxt[5] == 1) {//密码验证
                            llPsd.setVisibility(View.VISIBLE);
                            llSms.setVisibility(View.GONE);
                        }
                        if (mxt[6] == 1) {
                            llPsd.setVisibility(View.GONE);//短信验证
                            llSms.setVisibility(View.VISIBLE);
                        }
                        if (mxt[5] == 1 && mxt[6] == 1) {
                            llPsd.setVisibility(View.VISIBLE);
                            llSms.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // Without verification flags, the balance is spent at once.
                        memberConsume("", 2);//2表示直接消费
                    }
                } else {
                    orderOver();
                }
                break;
            case R.id.search_member_btn:
                String key = searchKeyEt.getText().toString();

                // An empty key shows a prompt and sends no request.
                if (OtherUtil.isNullOrEmpty(key)) {
                    LogAndToast.tt(context, "请输入搜索关键字...");
                    return;
                }
                searchMember(key);
                break;
            case R.id.pay_ok:
                String payPw = pwPayEt.getText().toString();
                String payMsg = msgPayEt.getText().toString();
                int payType = 0;//消费验证方式   0-密码验证  1-短信验证  2直接消费
                // Each enabled method must have input before anything is sent.
                if (mxt[5] == 1) {
                    if (payPw.equals("")) {
                        LogAndToast.tt(context, "请输入密码");
                        return;
                    }
                }
                if (mxt[6] == 1) {
                    if (payMsg.equals("")) {
                        LogAndToast.tt(context, "请输入短信验证码");
                        return;
                    }
                }
                // SMS is used whenever it is enabled and filled in, even if a password was also
                // typed. payType stays 0 for password verification.
                if (!payMsg.equals("") && mxt[6] == 1) {//短信验证优先
                    payType = 1;
                    memberConsume(payMsg, payType);
                    makeSurePayRl.setVisibility(View.GONE);

                } else if (!payPw.equals("") && mxt[5] == 1) {
                    memberConsume(payPw, payType);
                    makeSurePayRl.setVisibility(View.GONE);

                } else {
                    // Reached only when neither flag is 1.
                    memberConsume("", 2);
                }
                makeSurePayRl.setVisibility(View.GONE);
                break;
        }
    }

    public void searchMember( final String key) {
        TaskInfo taskinfo = ApiParam.searchMember(key);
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
                try {
                    int state = jsonobj.getInt("code");
                    // Code 1 means the lookup succeeded; any other code only shows a failure
                    // toast.
                    if (state == 1) {
                        // memberInfo is replaced even when the parsed mid is not positive. Only a
                        // positive mid opens the member panels and writes the member into the new
                        // order's member row.
                        memberInfo = MemberInfo.parse(jsonobj);
                        if (memberInfo.getMid() > 0) {
                            searchMemberLl.setVisibility(View.VISIBLE);
                            memberDetailsLl.setVisibility(View.VISIBLE);
                            memberUserBalanceLl.setVisibility(View.VISIBLE);
                            // Checking this box fires memberListener, which also shows the search
                            // panel.
                            remberCheckBox.setChecked(true);
                            OrderMember orderMember = helper.getOrderMember(orderCode);
                            orderMember.setMid(memberInfo.getMid());
                            orderMember.setPhone(memberInfo.getTel());
                            orderMember.setData3(memberInfo.getMemberName());
                            helper.saveOrderMember(orderMember);
                        }
                        memberName.setText(memberInfo.getMemberName());
                        memberLevel.setText(memberInfo.getLevelName());
                        // The shown balance is the member balance plus the gift amount in data1;
                        // an empty data1 counts as 0. For example, 50.0 and "20" show 70.0.
                        String giftMoneyStr = memberInfo.getData1();
                        Double giftMoney = 0.0;
                        if (!giftMoneyStr.equals("")) {
                            giftMoney = Double.parseDouble(giftMoneyStr);
                        }
                        memberBalance.setText((memberInfo.getMemberBalance() + giftMoney) + "");
                        memberAccumulatePoints.setText(memberInfo.getMemberIntegral() + "");
                    } else {
                        LogAndToast.t(context, "查询客户详情失败...");
                    }

                    // Runs for success and failure codes alike.
                    InputMethodManager imm = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    CompoundButton.OnCheckedChangeListener mlListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                // The cast binds before the division, so integer division drops the units: 127.5
                // becomes 127, then 12, then 120, and molingM is 7.5.
                accounts= (int) accountsM/10*10;
                molingM=Arith.jian(accountsM, accounts);
                // Setting the text fires the watcher, so accountsM becomes the rounded value.
                txtActual.setText(accounts+"");
            }else {
                // Unchecking adds the cut back: 120 + 7.5 = 127.5, which restores the amount
                // before rounding.
                txtActual.setText(Arith.jia(accounts,molingM)+"");
            }
        }
    };
    CompoundButton.OnCheckedChangeListener memberListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                searchMemberLl.setVisibility(View.VISIBLE);
            }else {
                searchMemberLl.setVisibility(View.GONE);
            }
        }
    };
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // onTextChanged runs after the text is replaced, so calculations() reads the new
            // value.
            calculations();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    private void calculations() {
        String s0 = txtActual.getText().toString();//实收
        // Blank fields count as 0.
        s0 = OtherUtil.isNullOrEmpty(s0) ? "0" : s0;
        accountsM = Double.parseDouble(s0);

        // For example, a price of 100 with 90 actually received gives a discount of 10.
        discountM = Arith.jian(price, accountsM);//优惠=总额-实收
        txtDis.setText(discountM + "");

        //收钱，刷卡，免单，优惠劵，使用会员余额
        String s1 = txtCash.getText().toString();
        String s2 = txtCard.getText().toString();
        String s3 = txtFree.getText().toString();
        String s4 = txtCoupons.getText().toString();
        String s5 = txtBalance.getText().toString();

        s1 = OtherUtil.isNullOrEmpty(s1) ? "0" : s1;
        cashM = Double.parseDouble(s1);
        s2 = OtherUtil.isNullOrEmpty(s2) ? "0" : s2;
        cardM = Double.parseDouble(s2);
        s3 = OtherUtil.isNullOrEmpty(s3) ? "0" : s3;
        freeM = Double.parseDouble(s3);
        s4 = OtherUtil.isNullOrEmpty(s4) ? "0" : s4;
        couponM = Double.parseDouble(s4);
        s5 = OtherUtil.isNullOrEmpty(s5) ? "0" : s5;
        balanceM = Double.parseDouble(s5);

        //找零=收钱-(实收-刷卡-优惠劵-免单-会员余额-挂单)
        changeM = Arith.jian(cashM, Arith.jian(accountsM, (Arith.jia(Arith.jia(cardM, couponM),
                Arith.jia(freeM,Arith.jia(balanceM, extendM))))));
        txtChange.setText(changeM + "");
    }
    private void memgerOrder() {
        timemillis = System.currentTimeMillis();
        // The code is myShared.getDH() followed by StringUtils.tentoThirtysix of AppContext.shopId
        // + timemillis.
        orderCode = myShared.getDH() + StringUtils.tentoThirtysix(AppContext.shopId + timemillis);
        LogAndToast.i(orderCode);
        OrderingInfo info = new OrderingInfo();
        info.setOrderCode(orderCode);
        info.setData(OtherUtil.getYMD());
        // Num keeps the comma-separated held order codes that this new order settles.
        info.setNum(orderCodes);
        // deskId -113 lets the back button in setTit recognize this order.
        info.setDeskId(-113);
        info.setPrice(price);
        // accountsM equals price here, because onCreate's setText already ran calculations().
        info.setShMoney(accountsM);
        info.setManagerId(AppContext.MANAGER_ID);
        info.setType(2);
        info.setDate(OtherUtil.getYMDHM());
        info.setTimeMillis(System.currentTimeMillis());
        info.setUploadState(0);
        info.setData1(AppContext.REAL_NAME);
        info.setData8(16);
        helper.saveOrders(info);
        OrderMember orderMember = new OrderMember();
        orderMember.setMid(memberInfo.getMid());
        orderMember.setPhone(memberInfo.getTel());
        orderMember.setData3(memberInfo.getMemberName());
        orderMember.setOrderCode(orderCode);
        orderMember.setTimeMillis(timemillis);
        helper.saveOrderMember(orderMember);
        // The order and its member row are queued for upload as soon as they exist.
        OtherUtil.sendToUp(context);
    }
    private void orderOver() {
        //从数据库取出相应单号的订单
        orderingInfo = helper.getOrderByCode(orderCode);
        //会员消费成功后这个就是1
        orderingInfo.setUploadState(isUpdata);
        // Marks the new order finished; the upload state is isUpdata, so it differs after member
        // consumption.
        orderingInfo.setData8(3);
        orderingInfo.setState(3);
        orderingInfo.setTimeMillis(System.currentTimeMillis());
        helper.updataOrder(orderingInfo);

        CheckOutInfo checkOutInfo = helper.getCKInfo(orderCode);
        // Reuses an existing checkout record for this code, otherwise starts a new one.
        checkOutInfo = checkOutInfo == null ? new CheckOutInfo() : checkOutInfo;
        checkOutInfo.setMoney(accountsM);
        checkOutInfo.setOrderCode(orderCode);
        checkOutInfo.setCash(Arith.jian(cashM, changeM));//收钱减去找零
        checkOutInfo.setCard(cardM);
        checkOutInfo.setBalances(balanceM);
        checkOutInfo.setFree(freeM);
        checkOutInfo.setCoupons(couponM);
        // data4 keeps the new order's creation time.
        checkOutInfo.setData4(timemillis+"");
        helper.saveCKInfo(checkOutInfo);
        OrderUtil orderUtil = new OrderUtil(context);
        orderUtil.setOrderPause(orderCode);

        //设置所有的被挂单不可用
        String[] oc = orderCodes.split(",");
        for (int i = 0; i < oc.length; i++) {
            OrderingInfo infos = helper.getOrderByCode(oc[i]);
            //改变所有的被挂单情况为11
            if (infos != null) {
                infos.setState(11);
                helper.updataOrder(infos);
            }
            ExtendInfo extendInfo = helper.getExtend(oc[i]);
            extendInfo.setState(3);
            helper.updataExtend(extendInfo);
        }
        // The receipt gets the remaining member balance as the shown balance minus balanceM; for
        // example, 70 shown and 20 used prints 50.
        PrinterKit kit = new PrinterKit(context, orderCode, 31,false);
        kit.huiyuan(price+"", cashM+"", changeM+"", memberInfo.getMemberName(),
                Arith.jian(Double.parseDouble(memberBalance.getText().toString()), balanceM), accountsM + "",false);
        // Uploads the changes before the screen closes.
        OtherUtil.sendToUp(context);
        finish();
    }
    public void memberConsume(String input, int payType) {
        String ruleId="";
        // mid is final so the response callback can pass it to GetData.
        final int mid = memberInfo.getMid();//会员ID
        int consumeType=1;
        JSONArray jsonArray = new JSONArray();
        List<OrderCampaignInfo> orderCampaignInfos=helper.getOrderCampaign(orderCode);
        // Each campaign attached to the order becomes one JSON entry with paid and num. When the
        // first campaign row found for its paid is not null, the entry also carries that row's
        // denomination as price.
        if (orderCampaignInfos.size()>0){
            Iterator<OrderCampaignInfo> orderCampaignInfoIte=orderCampaignInfos.iterator();
            while (orderCampaignInfoIte.hasNext()){
                OrderCampaignInfo campaignInfo=orderCampaignInfoIte.next();

                CampaignInfo campaignInfo1 = helper.getCampaign(campaignInfo.getPaId()).get(0);
                JSONObject job=new JSONObject();
                try {

                    if (campaignInfo1!=null){
                        job.put("price",campaignInfo1.getDenomination());
                    }
                    job.put("paid",campaignInfo.getPaId());
                    job.put("num",campaignInfo.getCount());
                    jsonArray.put(job);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }}
        // orderingInfo is only loaded in orderOver(), which runs after this request
        if (orderingInfo == null) {
            orderingInfo = helper.getOrderByCode(orderCode);
        }
        // Cash is sent net of change, matching what orderOver stores. The person count comes from
        // the order row loaded just above.
        TaskInfo taskinfo = ApiParam.memberConsume(input, payType, mid, accountsM, consumeType, orderCode,
                1.0, discountM, balanceM, Arith.jian(cashM, changeM), cardM, "",
                freeM, couponM, ruleId, price, extendM, "", jsonArray.toString()
        ,orderingInfo.getPersonCount());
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
                Log.i("1234","jsonobj===="+jsonobj.toString());
                try {
                    int state = jsonobj.getInt("code");
                    if (state == 1) {
                        LogAndToast.tt(context, "会员消费成功...");

                        GetData getData = new GetData(context);
                        // Requests customer data for this mid through GetData before the order is
                        // closed.
                        getData.getCustomer(1, -1, "", mid);
                        // isUpdata must be set before orderOver, which writes it as the order's
                        // upload state.
                        isUpdata = 1;
                        orderOver();
                    } else {
                        // On a failure code the screen stays open and the server's msg is shown.
                        LogAndToast.tt(context, jsonobj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
