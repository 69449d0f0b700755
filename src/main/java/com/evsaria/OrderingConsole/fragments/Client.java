/*
 * Manages members in a fragment that lists them, filters them by keyword and level, and opens a
 * form to add or edit one. It works against a remote API or a local database, depending on
 * AppContext.systemState. Creation reads the fragment arguments, builds the views and both level
 * spinners from the discount levels, then loads members through getMember, which either pages
 * through the API or reads the database. Every button goes through onClick, and list actions rely
 * on selectID, the row last tapped in the shown list, which each reload resets to -1. In guarantee
 * mode, opened with an order code, the chosen member is attached to that order instead of being
 * edited.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.ContactUtil;
import com.evsaria.OrderingConsole.Utils.ICCardUtils;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.activity.IntegralExchangeActivity;
import com.evsaria.OrderingConsole.activity.RechargeActivity;
import com.evsaria.OrderingConsole.adapter.ClientAdapter;
import com.evsaria.OrderingConsole.api.ApiParam;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.MD5;
import com.evsaria.OrderingConsole.managerData.info.DiscountInfo;
import com.evsaria.OrderingConsole.managerData.info.MemberInfo;
import com.evsaria.OrderingConsole.managerData.info.MemberList;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;
import com.evsaria.OrderingConsole.managerUI.MyActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能介绍：会员管理
 * 各种数据库操作...
 */

public class Client extends BaseFragment implements View.OnClickListener {
    private View view;
    private Context context = null;// 上下文对象
    private CheckBox ckIsCard;// 是否储值卡

    private ArrayAdapter<String> spinnerAdapter;
    private Spinner searchSpinner, spinnerLevelS;
    private Button rechargeBtn, integralExchangeBtn, modifyBtn, delBtn, addBtn, saveMemberBtn, backBtn, detailBtn, guaranteeButton;// 充值,积分兑换,修改会员信息,删除会员,添加会员,保存会员信息,返回,详细
    private EditText memberNameEt, memberTelEt, payPwdEt, surePayPwdEt, cardNumEt, memberBalanceEt, memberRemarkEt;// 会员名称,手机,密码,确认密码,卡号,余额,备注
    private LinearLayout addMemberLl;
    private ListView mlistview;

    private ClientAdapter adapter;
    /**
     * Members currently shown. selectID indexes into this list, so each time it is replaced or
     * cleared, selectID is reset as well.
     */
    private List<MemberInfo> memberList = new ArrayList<MemberInfo>();
    /**
     * Used in network mode only. It collects every page returned by searchMemberList and is the
     * source that searchMember filters, so a search never calls the API.
     */
    private List<MemberInfo> allMemberList = new ArrayList<MemberInfo>();
    /**
     * Member levels from the database. Their order fixes the positions in both spinners; the
     * search spinner's positions are shifted by one for its leading 全部 entry.
     */
    private List<DiscountInfo> discountList = new ArrayList<DiscountInfo>();
    private TextView memberBirthdayTv, memberBalanceTv;// 生日
    private RadioButton maleRb, femaleRb;// 性别
    private Button memberBirthdayBtn;// 生日
    private RelativeLayout searchRl;// 查询布局
    private EditText searchEt;// 搜索内容
    private boolean isInternet;// 是否联网;
    private Button searchBtn, searchOkBtn, searchCancelBtn;// 查询

    /**
     * Next API page to request. getMember resets it to 1, and it advances while full pages keep
     * arriving.
     */
    private int pageIndex = 1;// 分页,页数
    /**
     * Position of the tapped row in memberList, or -1 when nothing is selected. Every action that
     * needs a member checks that it is above -1 first.
     */
    private int selectID = -1;// 选中的客户的位置
    /**
     * Read by saveMember to choose a blank or prefilled form, by the password check on save, and
     * by upMemberToNet to choose the modify or add request.
     */
    private int addormodify = 0;// 0表示添加，1表示更新
    /**
     * An index into discountList, not a level id. The form spinner has no extra entry, so the
     * index maps directly to a level.
     */
    private int memberLevelNum = 0;// 会员级别
    /**
     * Position in the search spinner, where 0 means all levels. Position n corresponds to
     * discountList entry n-1.
     */
    private int searchMemberLevelNum = 0;// 搜索的会员级别
    private boolean isGuarantee;// 用于是否保单判断
    private myBroadcastReceiver broadcastReceiver;// 广播接收器
    private String orderCode;// 订单编号
    private Calendar calendar = null;
    private DatabaseHelper dbHelper;
    /**
     * Server id of the member being edited. saveMember sets it, and the modify request sends it;
     * add mode sets it to -1.
     */
    private int mid = -1;// 会员id
    /**
     * Card number that the edit form loaded. On save, the IC card is written only when the typed
     * number differs from this value. Add mode does not reset it, so it holds the last edited
     * member's card, or empty at first.
     */
    private String cardNum = "";// 卡号

    @Override
    public View _onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.client, container, false);
        context = getActivity();
        broadcastReceiver = new myBroadcastReceiver();
        dbHelper = new DatabaseHelper(context);
        // Any systemState other than 1 selects network mode; with 1, members are read from and
        // saved to the local database. The mode is set before initView because the delete button
        // depends on it.
        isInternet = AppContext.systemState != 1;
        // Arguments are optional. Without them the fragment opens in normal management mode with
        // no order code.
        if (getArguments() != null) {
            isGuarantee = getArguments().getBoolean("guarantee", false);//保单跳转；
            orderCode = getArguments().getString("orderCode");
        }
        initView();
        return view;
    }

    private void initView() {
        addMemberLl = (LinearLayout) view.findViewById(R.id.add_member);//添加布局
        memberNameEt = (EditText) view.findViewById(R.id.member_name);//会员名
        memberTelEt = (EditText) view.findViewById(R.id.member_tel);//会员电话
        payPwdEt = (EditText) view.findViewById(R.id.pay_pwd);//支付密码
        surePayPwdEt = (EditText) view.findViewById(R.id.sure_pay_pwd);//确认密码
        maleRb = (RadioButton) view.findViewById(R.id.male);//性别男
        femaleRb = (RadioButton) view.findViewById(R.id.female);//性别女
        memberBirthdayTv = (TextView) view.findViewById(R.id.member_birthday);//会员生日
        cardNumEt = (EditText) view.findViewById(R.id.card_num);//会员卡号
        /** 会员级别下拉框 */
        spinnerLevelS = (Spinner) view.findViewById(R.id.spinner_level);//会员级别
        // Level names are read only here, when the view is built. The same list feeds the form
        // spinner, the search spinner and the level lookup on save.
        discountList = dbHelper.getDiscount();
        String[] strings = new String[discountList.size()];
        for (int i = 0; i < discountList.size(); i++) {
            strings[i] = discountList.get(i).getName();
        }
        spinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, strings);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLevelS.setAdapter(spinnerAdapter);
        // Only the position is stored. On save it is mapped back to a level id and name through
        // discountList.
        spinnerLevelS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                memberLevelNum = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinnerLevelS.setVisibility(View.VISIBLE);
        /** 会员级别下拉框结束 */
        memberBalanceEt = (EditText) view.findViewById(R.id.member_balance);//会员余额
        memberBalanceTv = (TextView) view.findViewById(R.id.member_balance_title);//余额标题
        memberRemarkEt = (EditText) view.findViewById(R.id.member_remark);//会员备注
        memberBirthdayBtn = (Button) view.findViewById(R.id.member_birthday_btn);//会员生日按钮
        saveMemberBtn = (Button) view.findViewById(R.id.save_member_button);//保存会员信息
        backBtn = (Button) view.findViewById(R.id.back_button);//添加会员返回按钮
        /** 按钮添加监听 */
        memberBirthdayBtn.setOnClickListener(this);
        saveMemberBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        ckIsCard = (CheckBox) view.findViewById(R.id.member_add_card);//储值卡复选框
        delBtn = (Button) view.findViewById(R.id.del_user_button);//删除会员按钮
        // Deleting only touches the local database, by phone number, so in network mode the button
        // is removed from the layout.
        if (isInternet) {//如果在联网模式下，删除会员不可操作；
            delBtn.setVisibility(View.GONE);
        }
        modifyBtn = (Button) view.findViewById(R.id.modify_user_button);//修改会员按钮
        addBtn = (Button) view.findViewById(R.id.add_user_button);//添加会员按钮
        detailBtn = (Button) view.findViewById(R.id.detail_user_button);//会员明细
        searchBtn = (Button) view.findViewById(R.id.search_member_button);//搜索会员
        rechargeBtn = (Button) view.findViewById(R.id.recharge_button);// 充值
        integralExchangeBtn = (Button) view.findViewById(R.id.integral_exchange_button);//积分兑换
        guaranteeButton = (Button) view.findViewById(R.id.guarantee_button);//保单按钮
        /** 按钮添加监听 */
        modifyBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        delBtn.setOnClickListener(this);
        detailBtn.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        rechargeBtn.setOnClickListener(this);
        integralExchangeBtn.setOnClickListener(this);
        guaranteeButton.setOnClickListener(this);
        /** 列表初始化 */
        mlistview = (ListView) view.findViewById(R.id.client_listview);//会员列表
        mlistview.setDividerHeight(1);
        adapter = new ClientAdapter(context);
        mlistview.setAdapter(adapter);
        // A tap only records the position and passes it to the adapter. The action buttons read
        // memberList at this position later.
        mlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectID = position;
                adapter.refleshImg(position);
            }
        });
        /** 搜索界面 */
        searchRl = (RelativeLayout) view.findViewById(R.id.search_rl);
        searchSpinner = (Spinner) view.findViewById(R.id.search_spinner_level);
        searchOkBtn = (Button) view.findViewById(R.id.member_search);//搜索按钮
        searchCancelBtn = (Button) view.findViewById(R.id.member_search_cancel);
        searchOkBtn.setOnClickListener(this);
        searchCancelBtn.setOnClickListener(this);
        searchRl.setOnClickListener(this);
        searchEt = (EditText) view.findViewById(R.id.member_search_key);
        // Position 0 is the all-levels choice, so level names start at index 1. With levels A and
        // B, the entries are 全部, A, B.
        String[] strings1 = new String[discountList.size() + 1];
        strings1[0] = "全部";
        for (int i = 0; i < discountList.size(); i++) {
            strings1[i + 1] = discountList.get(i).getName();
        }
        ArrayAdapter<String> spinnerAdapter1 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, strings1);
        spinnerAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchSpinner = (Spinner) view.findViewById(R.id.search_spinner_level);
        searchSpinner.setPrompt("选择会员等级");
        searchSpinner.setAdapter(spinnerAdapter1);
        searchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                searchMemberLevelNum = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        /** 如果是保单模式 */
        if (isGuarantee) {
            modifyBtn.setVisibility(View.GONE);
            addBtn.setVisibility(View.GONE);
            detailBtn.setVisibility(View.GONE);
            rechargeBtn.setVisibility(View.GONE);
            integralExchangeBtn.setVisibility(View.GONE);
        } else {
            guaranteeButton.setVisibility(View.GONE);
        }

        // Loading runs after the adapter exists, because both branches of getMember refresh it.
        getMember();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evsaria.orderingConsole.balance");
        // The receiver is registered in onStart and removed in onStop, so balance broadcasts
        // reload the list only while the fragment is started.
        context.registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        context.unregisterReceiver(broadcastReceiver);//结束广播
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 获取会员信息双向,选择模式 ,如果选择网络模式，则通过网络取得会员信息，如果选择本地模式，则从本地数据库取得会员信息
     */

    private void getMember() {
        // The network branch restarts from page 1 with an empty collector. memberList and the
        // selection change only when the last page arrives.
        if (isInternet) {//联网
            pageIndex = 1;//页码重置
            allMemberList.clear();//把所有会员类表清除
            searchMemberList();
        } else {//本地
            // Local mode replaces memberList with the database result. It also clears the
            // selection, so an old position cannot point into the new list.
            memberList = dbHelper.getMemberList();
            selectID = -1;
            adapter.reflesh(memberList);
        }
    }

    /**
     * 各种按钮点击事件,反正会员信息界面一应系列操作都在里面,包括跳转代码
     */

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.member_search_cancel:
                searchRl.setVisibility(View.GONE);
                break;
            case R.id.member_search:
                // An empty key together with the 全部 level returns every member; otherwise both
                // filters apply.
                String searchKey = searchEt.getText().toString();
                String spinnerStr = "全部";
                if (searchMemberLevelNum > 0) {
                    // Shift by one because the search spinner's first entry is 全部. For example,
                    // picking position 2 with levels A and B filters on B's name.
                    spinnerStr = discountList.get(searchMemberLevelNum - 1).getName();
                }
                // The results are copied into memberList, which leaves allMemberList intact for
                // the next search.
                memberList.clear();
                memberList.addAll(searchMember(searchKey, spinnerStr));
                selectID = -1;
                adapter.reflesh(memberList);
                searchRl.setVisibility(View.GONE);
                break;
            case R.id.recharge_button:// 充值,跳转
                if (selectID > -1) {//有被选中的
                    // Passes the server member id, plus a ready-made name-and-phone line for the
                    // target screen to show.
                    Intent intent = new Intent(context, RechargeActivity.class);
                    intent.putExtra("mid", memberList.get(selectID).getMid());
                    String member_detail = "会员名： " + memberList.get(selectID).getMemberName() + "   会员手机号：" + memberList.get(selectID).getTel();
                    intent.putExtra("member_details", member_detail);
                    startActivity(intent);
                } else {
                    LogAndToast.tt(context, "选择需要修改的客户...");
                }
                break;
            case R.id.integral_exchange_button:// 积分兑换,跳转
                if (selectID > -1) {//有被选中的
                    // Along with the display text, the member's points value is also passed on its
                    // own under member_integral.
                    Intent intent = new Intent(context, IntegralExchangeActivity.class);
                    intent.putExtra("mid", memberList.get(selectID).getMid());
                    String member_detail = "会员名： " + memberList.get(selectID).getMemberName() + "   手机号：" + memberList.get(selectID).getTel() + "\n" + "积分：" + memberList.get(selectID).getMemberIntegral();
                    intent.putExtra("member_details", member_detail);
                    intent.putExtra("member_integral", memberList.get(selectID).getMemberIntegral());
                    startActivity(intent);
                } else {
                    LogAndToast.tt(context, "选择需要修改的客户...");
                }
                break;
            case R.id.modify_user_button:// 修改会员资料
                if (selectID > -1) {//有被选中的
                    // The form is filled from the selected member before it is shown. saveMember
                    // reads memberList at selectID, so the check above is required.
                    addormodify = 1;
                    saveMember();
                    addMemberLl.setVisibility(View.VISIBLE);
                } else {
                    LogAndToast.tt(context, "选择需要修改的客户...");
                }
                break;
            case R.id.del_user_button:// 删除会员资料
                if (selectID > -1) {//有被选中的
                    // Deletes by phone number rather than id, then reloads from the database,
                    // which also clears the selection.
                    dbHelper.deleteMember(memberList.get(selectID).getTel());
                    getMember();
                } else {
                    LogAndToast.tt(context, "选择需要修改的客户...");
                }
                break;
            case R.id.add_user_button:// 添加会员
                addormodify = 0;
                saveMember();
                addMemberLl.setVisibility(View.VISIBLE);
                break;
            case R.id.detail_user_button:// 查询会员资料
                if (selectID > -1) {//有被选中的
                    // Replaces the main body with the call-info screen for this member id and
                    // pushes it on the back stack, so Back returns here.
                    FragmentTransaction ft = MyActivity.fragmentManager.beginTransaction();
                    CallInfoFragment callInfoFragment = new CallInfoFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("clientId", memberList.get(selectID).getMid());
                    callInfoFragment.setArguments(bundle);
                    ft.replace(MyActivity.body, callInfoFragment);
                    ft.addToBackStack("OrderDesks");
                    ft.commit();
                } else {
                    LogAndToast.tt(context, "请选择客户...");
                }
                // 无 break：继续显示搜索界面
            case R.id.search_member_button:// 搜索会员界面
                searchRl.setVisibility(View.VISIBLE);
                break;
            case R.id.guarantee_button://保单
                // Looks the order up by the code passed in the arguments. When no order has that
                // code, nothing changes and the screen stays open.
                DatabaseHelper helper = new DatabaseHelper(context);
                if (selectID > -1) {
                    MemberInfo info = memberList.get(selectID);
                    OrderingInfo orderingInfo = helper.getOrderByCode(orderCode);
                    if (orderingInfo != null) {
                        // Links the order to the member: the name, phone and member id (in data7)
                        // are copied, and state and data8 are both set to 9. The order is then
                        // saved, sendToUp is called, and the fragment pops back to the previous
                        // screen.
                        orderingInfo.setState(9);//挂单
                        orderingInfo.setUploadState(0);
                        orderingInfo.setManagerId(AppContext.MANAGER_ID);
                        orderingInfo.setData8(9);//挂单状体
                        orderingInfo.setClientName(info.getMemberName());
                        orderingInfo.setUploadState(0);
                        orderingInfo.setClientPhone(info.getTel());
                        orderingInfo.setData7(info.getMid());
                        helper.updataOrder(orderingInfo);//修改订单
                        OtherUtil.sendToUp(context);
                        MyActivity.fragmentManager.popBackStack();
                    }
                } else {
                    LogAndToast.tt(context, "选择需要挂单的客户...");
                }
                break;
            case R.id.member_birthday_btn:// 生日按钮,日期选择
                Dialog dialog = onCreateDialog();
                dialog.show();
                break;
            case R.id.card_ic:// 卡片情况--
                ICCardUtils iccardutil = new ICCardUtils(context);
                // For the changePsd result, 1 shows success, -1 and 0 both show the failure
                // message, and any other value shows nothing.
                int i = iccardutil.changePsd();
                switch (i) {
                    case -1:
                        LogAndToast.tt(context, "卡片初始化失败");
                        break;
                    case 0:
                        LogAndToast.tt(context, "卡片初始化失败");
                        break;
                    case 1:
                        LogAndToast.tt(context, "卡片初始化成功");
                        break;
                }
                break;
            case R.id.save_member_button:// 保存会员信息
                String name = memberNameEt.getText().toString();
                String tel = memberTelEt.getText().toString();
                String pw = payPwdEt.getText().toString();
                String pw2 = surePayPwdEt.getText().toString();
                int sex = 0;// 男1 女0
                // 检查资料
                if (maleRb.isChecked()) {
                    sex = 1;
                } else {
                    sex = 0;
                }
                // The checks run in the order name, phone, password, so only the first problem is
                // reported.
                boolean isName = !name.equals("");
                boolean isTel = !tel.equals("");
                // The two passwords must match, and a blank pair is accepted only when editing.
                // For example, modify with both fields empty passes, while add with both fields
                // empty fails.
                boolean isPw = (pw.equals(pw2) && (!pw.equals("") || addormodify == 1));
                if (!isName) {
                    LogAndToast.tt(context, "请输入会员姓名...");
                } else if (!isTel) {
                    LogAndToast.tt(context, "请输入会员手机号...");
                } else if (!isPw) {
                    LogAndToast.tt(context, "请支付密码不一致,请检查...");
                } else if (isName && isTel && isPw) {
                    String icNo = cardNumEt.getText().toString();
                    //如果卡号有改变：1.卡号和原卡号不一样;2.卡号不为空;采用的是ic卡
                    if (!icNo.equals(cardNum) && new MyShared(context).getCardType() == 1 && !OtherUtil.isNullOrEmpty(icNo)) {
                        ICCardUtils iCCardUtils = new ICCardUtils(context);
                        try {
                            int write = iCCardUtils.writeCard(icNo);
                            if (write != 1) {
                                LogAndToast.tt(context, "卡号写入失败，请重试！");
                                return;
                            } else {
                                LogAndToast.tt(context, "卡号写入成功！");
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    MemberInfo mi = new MemberInfo();// 会员实体对象
                    mi.setMemberName(memberNameEt.getText().toString());
                    mi.setTel(tel);
                    mi.setConsumePass(pw);
                    mi.setSex(sex);
                    // Level id and name both come from the form spinner's position in
                    // discountList.
                    mi.setLevelId(discountList.get(memberLevelNum).getLevelId());
                    mi.setLevelName(discountList.get(memberLevelNum).getName());
                    mi.setMemberCardId(icNo);
                    //判断会员余额
                    String balance = memberBalanceEt.getText().toString();
                    // A blank balance, or the literal text null, counts as 0. In modify mode this
                    // field shows the stored balance and is not editable.
                    if (balance == null || balance.equals("") || balance.equals("null"))
                        balance = "0";
                    mi.setMemberBalance(Double.parseDouble(balance));
                    mi.setRemark(memberRemarkEt.getText().toString());
                    mi.setBirthday(memberBirthdayTv.getText().toString());
                    mi.setPayType(ckIsCard.isChecked() ? 1 : 0);//是否储值卡
                    // In network mode the form closes before the server replies, and the list
                    // reloads only on a success code.
                    if (isInternet) {
                        upMemberToNet(mi, addormodify);
                    } else {
                        dbHelper.saveMember(mi);
                    }
                    // The form closes and the keyboard toggles only after every check has passed.
                    // Any failure leaves the form open so it can be corrected.
                    addMemberLl.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                break;
            case R.id.back_button:
                addMemberLl.setVisibility(View.GONE);
                break;
        }
    }

    // 日期对话框
    protected Dialog onCreateDialog() {
        calendar = Calendar.getInstance();
        Dialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                // DatePicker months start at 0, so one is added before formatting. The dialog
                // opens on the current date taken from the calendar.
                memberBirthdayTv.setText(year + "-" + TimeUtil.Timezerofill(month + 1) + "-" + TimeUtil.Timezerofill(dayOfMonth));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return dialog;
    }

    public void saveMember() {// 按添加或修改模式填充会员信息表单
        // Add mode clears every field, defaults to male and the first level, and lets the balance
        // be typed in as a prepaid amount.
        if (addormodify == 0) {
            memberBalanceTv.setText("预存金额");
            mid = -1;
            memberNameEt.setText("");
            memberTelEt.setText("");
            payPwdEt.setText("");
            surePayPwdEt.setText("");
            maleRb.setChecked(true);
            femaleRb.setChecked(false);
            cardNumEt.setText("");
            memberBalanceEt.setText("");
            memberBalanceEt.setEnabled(true);
            memberRemarkEt.setText("");
            memberBirthdayTv.setText("");
            spinnerLevelS.setSelection(0);
        } else {
            memberBalanceTv.setText("余额");
            // Edit mode copies the selected member into the form, so selectID must be valid here;
            // the modify button checks this before calling.
            mid = memberList.get(selectID).getMid();
            memberNameEt.setText(memberList.get(selectID).getMemberName());
            memberTelEt.setText(memberList.get(selectID).getTel());
            payPwdEt.setText(memberList.get(selectID).getConsumePass());
            surePayPwdEt.setText(memberList.get(selectID).getConsumePass());
            // Sex 1 checks male, 0 checks female, 2 clears both, and any other value leaves the
            // radio buttons as they were.
            switch (memberList.get(selectID).getSex()) {
                case 0:
                    maleRb.setChecked(false);
                    femaleRb.setChecked(true);
                    break;
                case 1:
                    maleRb.setChecked(true);
                    femaleRb.setChecked(false);
                    break;
                case 2:
                    maleRb.setChecked(false);
                    femaleRb.setChecked(false);
                    break;
                default:
                    break;
            }
            cardNum = memberList.get(selectID).getMemberCardId();
            cardNumEt.setText(cardNum);
            memberBalanceEt.setText(memberList.get(selectID).getMemberBalance() + "");
            memberBalanceEt.setEnabled(false);
            memberRemarkEt.setText(memberList.get(selectID).getRemark());
            memberBirthdayTv.setText(memberList.get(selectID).getBirthday());
            // Every matching level sets the selection, so the last match wins. If none match, the
            // spinner keeps its previous position.
            for (int i = 0; i < discountList.size(); i++) {
                if (discountList.get(i).getLevelId() == memberList.get(selectID).getLevelId()) {//i代表的是位置
                    spinnerLevelS.setSelection(i);
                }
            }

        }
    }

    /**
     * An upOrAdd of 1 sends a modify request for mid; any other value sends an add request. Both
     * show a progress dialog, reload the list on code 1 and toast the server message for any other
     * code.
     */
    public void upMemberToNet(MemberInfo mi, int upOrAdd) {
        if (upOrAdd == 1) {
            mi.setMid(mid);
            // A non-empty password is sent as an MD5 hash through modifyMemberPw, a separate
            // request made independently of the modify request that follows.
            if (!mi.getConsumePass().equals("")) {
                LogAndToast.i("getPayType=" + mi.getPayType());
                modifyMemberPw(mid, MD5.getMD5(mi.getConsumePass()));
            }
            TaskInfo taskinfo = ApiParam.modifyMember(mi);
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
                        if (jsonobj.getInt("code") == 1) {
                            getMember();
                        } else {
                            LogAndToast.tt(context, jsonobj.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {// 添加会员信息
            // Before adding, the member is saved to the device contacts unless that phone number
            // is already there.
            if (!ContactUtil.isContainPhone(getActivity(), mi.getTel())) {
                ContactUtil.saveContact(getActivity(), mi.getMemberName(), mi.getTel(), "");
            }

            TaskInfo taskinfo = ApiParam.addMember(mi);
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
                        if (jsonobj.getInt("code") == 1) {

                            getMember();
                        } else {
                            LogAndToast.tt(context, jsonobj.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    // 网络获取会员列表
    public void searchMemberList() {
        // Requests one page. A page of exactly 20 means more may follow, so the next page is
        // requested from inside this callback.
        TaskInfo taskinfo = ApiParam.searchMemberList(pageIndex);
        Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {
            @Override
            public void onStart() {
                OtherUtil.creatPD(context);
            }

            public void onClientError() {
                OtherUtil.stopPD();
            }

            @Override
            public void Response(JSONObject jsonObject) {
                OtherUtil.stopPD();
                try {
                    // A code other than 1 stops here without touching memberList, so pages already
                    // collected stay only in allMemberList.
                    if (jsonObject.getInt("code") == 1) {
                        MemberList mems = new MemberList();
                        List<MemberInfo> list = mems.parse(jsonObject).getMemberList();
                        allMemberList.addAll(list);

                        // For example, 45 members arrive as 20, 20 and 5, so pageIndex ends at 3
                        // and 45 rows are shown. With exactly 40, page 3 comes back empty and ends
                        // the loop.
                        if (list.size() == 20) {
                            pageIndex++;
                            searchMemberList();
                        } else {
                            OtherUtil.stopPD();
                            memberList.clear();
                            memberList.addAll(allMemberList);
                            selectID = -1;
                            adapter.reflesh(memberList);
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
     * Shows no progress dialog, and only a success code produces a toast. Other codes and errors
     * show nothing.
     */
    public void modifyMemberPw(final int mid, String pw) {

        TaskInfo taskinfo = ApiParam.modifyMemberPw(mid, pw);
        Request(taskinfo, new RequestAction.IJSONtoObjectUtil() {
            @Override
            public void onStart() {
            }

            @Override
            public void onClientError() {
            }

            @Override
            public void Response(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("code") == 1) {
                        LogAndToast.tt(context, "密码修改成功...");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 按关键字和会员级别筛选已取得的会员
     */

    public List<MemberInfo> searchMember(String searchKey, String searchSpinner) {
        // Network mode filters the cached pages, while local mode rereads the database on every
        // search.
        List<MemberInfo> mis = isInternet ? allMemberList : dbHelper.getMemberList();
        // When neither filter is set, the source list is returned unfiltered.
        if (!searchKey.equals("") || !searchSpinner.equals("全部")) {
            boolean b, b2, b3;// 名字手机会员卡
            boolean isLevel = true;// 级别筛选
            List<MemberInfo> listmi = new ArrayList<MemberInfo>();
            if (mis == null) {

            } else {
                for (MemberInfo mi : mis) {
                    // A member matches when the key appears in the name, phone or card id, and the
                    // level name equals the chosen one unless 全部 is chosen. An empty key is
                    // contained in every string, so a level-only search works.
                    b = mi.getMemberName().contains(searchKey);
                    b2 = mi.getTel().contains(searchKey);
                    b3 = mi.getMemberCardId().contains(searchKey);
                    isLevel = !searchSpinner.equals("全部") && !mi.getLevelName().equals(searchSpinner) ? false : true;
                    if ((b || b2 || b3) && isLevel) {
                        listmi.add(mi);
                    }
                }
                mis = listmi;
            }
        }
        return mis;
    }

    /**
     * Any broadcast of the balance action while the fragment is started reloads the members, which
     * discards the current selection and search results.
     */
    public class myBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            getMember();
        }
    }

}
