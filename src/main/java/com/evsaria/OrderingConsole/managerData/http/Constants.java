/*
 * Holds the app's shared configuration: endpoint URLs, key and label strings, broadcast action
 * names, cache folder paths, and mutable static fields for runtime settings. The base addresses ip
 * and wsIp come from JVM system properties when set, else from the online constants. Each endpoint
 * field built on ip is concatenated once, during static initialization, in declaration order.
 * changeVersionType later reassigns only ip and wsIp, so those endpoint fields keep the base they
 * were built with. Create_CaChe makes the cache folders under sdroot when external storage is
 * mounted.
 */
package com.evsaria.OrderingConsole.managerData.http;

import android.content.Context;
import android.os.Environment;

import com.evsaria.OrderingConsole.managerData.Shared.MyShared;

import java.io.File;

public class Constants {

    public static final String SHAREDP = "ordermanager";// 共享文件的名称
    /**
     * Online addresses serve as the fallback for wsIp and ip and are restored by
     * changeVersionType(0).
     */
    public static final String WEBSOCK_IP_ONLINE = "ws://203.0.113.1:33333";
    public static final String URL_SERVER_ONLINE = "http://api.example/";

    /**
     * From here on, many keys hold a Chinese description as their actual value, so editing the
     * description changes the key text itself wherever it is used.
     */
    public static final String WHEREFROM = "从哪里跳转到点菜界面，预订列表(1)，订单详情(修改订单2)，客人点菜(3)";
    public static final String PHONE = "从预订列表到sms的phone";
    public static final String NUM = "orderDishes到sms用到的常量phone";
    public static final String PWD = "短信密码";
    public static final String USERNAME = "短信帐号";
    public static final String ISSHOWIMAGE = "是否显示图片";
    public static final String ISAUTOSMS = "是否自动发送短信";
    public static final String ISJIANTINGCALL = "是否监听来电";
    public static final String TIME = "座号监听时间范围";
    public static final String OUTSALEFREE = "外卖费";
    public static final String CAIDANLIEBIEGESHU = "菜品类别个数";
    public static final String CURRENTDESKCOUNT = "当前桌子个数";

    /**
     * The system property evsaria.pay, if set, replaces this address; it is read once at class
     * load and changeVersionType does not touch it.
     */
    public static final String GET_WX_PAY_CODE = System.getProperty("evsaria.pay", "http://pay.example/ajax/PayQrcode");
    public static final String TAKINGORDER_DESKID = "点菜中桌子iD";
    public static final String TAKINGORDER_DESKNAME = "点菜中桌子NAME";
    public static final String DESKIDS = "点菜用的桌子bunder_deskid";
    public static final String DESKNAMES = "点菜用的桌子bunder_deskNAME";
    public static final String TAKINGORDER_COUNT = "点菜中的count";
    public static final String TAKINGORDER_MONEY = "点菜中的MOney";
    public static final String ORDER_DISHES_MCLIENT = "从预订到点餐中的Mclient";
    public static final String ORDERSIZE = "OrderSize";
    public static final String WAITINGLIST = "waiting_list";
    public static final String BUNDLE_DELIVERY_ITEM = "DeliveryListInfo到DeliveryListInfoFragments";
    public static final String ORDERID = "订单编号";
    public static final String WHOISFIRST = "who is first";
    public static final String ISFROME_DETAILS = "是否清空takingadapter.maps";
    /**
     * A single space character.
     */
    public static final String TIMEKONGGE = " ";
    /**
     * Declared as Object rather than String, so it needs a cast wherever a String is required.
     */
    public static final Object ISNEWORDER = "isnewOrder";
    public static final String ACTION_ISHOW = "点击更多按钮,显示底部layout的action";

    /**
     * merid is read on every HTTPutils.excutePost call and sent as the merId form field, so it
     * must be assigned before requests that depend on it.
     */
    public static String merid = "";
    public static String managerId = "";
    public static final String MERID = "商家id";
    public static final String MERNAME_KEY = "商户名称";
    public static final String LASTSYNCTIME = "上次同步的时间";
    public static final String NETWORKPRINTER_KITCHEN = "厨房打印机ip";
    public static final String NETWORKPRINTER_CASHIER = "收银台打印机ip";
    public static final String NETWORKPRINTER_CHUANCAI = "传菜打印机ip";

    public static boolean isshow = false;// 点击更多按钮 是否显示底部的layout

    public static final int VIEW_TAG = 1;
    public static final int PAGE_SIZE = 18;

    public static final String MANAGER_ID = "ManagerId";

    public static final String BUNDLE_TAG = "BUNDLE_TAG";

    public static final String CACHE_OUT_MENT = "cache_out_menu";
    public static final String CACHE_MENU_BY_TYPE = "cache_menu_by_type";
    public static final String CACHE_MENU_TYPE = "cache_menu_type";
    public static final String KITCHEN_PRINT = "KITCHEN_PRINT";

    public static final String MODERN1 = "模板一";
    public static final String MODERN2 = "模板二";
    public static final String MODERN3 = "模板三";

    public static final String ACTION_BROADCAST_TAG = "BROADCAST_TAG";
    public static final String FEN_TAG = "item_count_tag";
    public static final String COUTN_TAG = "COUNT";
    public static final String MONEY_TAG = "MONEY";

    public static final int NEW_VERSION = 1001;

    public static final String NOTIFIID = "notificationId";

    /**
     * Five choices; the array reference is final, but its elements can still be changed.
     */
    public static final int[] TIMES = new int[]{30, 60, 120, 180, 360};// 座号监听时间范围


    public static boolean internetisAvailable = false;
    /**
     * The defaults pair up: mtimeIndex 0 selects TIMES[0], which is 30, the same as mtime's
     * default. Nothing here keeps the two in step when one of them changes.
     */
    public static int mtimeIndex = 0;
    public static int mtime = 30;
    public static boolean isjianting = false;
    public static String free = "";
    public static boolean isautosendsms = false;
    public static String daodian_sms = "";
    public static String lineup_sms = "";
    public static String delivery_sms = "";
    public static String smsusername = "";
    public static String smspwd = "";
    public static String mername = "";
    public static String kitchen = "";
    public static String cashier = "";

    /**
     * The test addresses are not final, so they can be reassigned before changeVersionType selects
     * them.
     */
    public static String WEBSOCK_IP_TEST = "ws://203.0.113.2:33333";
    public static String URL_SERVER_TEST = "http://test.api.example/";

    public static String wsIp = System.getProperty("evsaria.ws", WEBSOCK_IP_ONLINE);
    public static String ip = System.getProperty("evsaria.server", URL_SERVER_ONLINE);

    /**
     * 0 selects the online pair, and any other int (1, -1, ...) selects the test pair, replacing
     * any system-property override. Endpoint fields concatenated during class initialization keep
     * their earlier base.
     */
    public static void changeVersionType(int targetVersion) {
        if (targetVersion == 0) {
            wsIp = WEBSOCK_IP_ONLINE;
            ip = URL_SERVER_ONLINE;
        } else {
            wsIp = WEBSOCK_IP_TEST;
            ip = URL_SERVER_TEST;
        }
    }

    /**
     * Static initializers run in textual order, so this must stay below ip. If it were moved above
     * ip, ip would still be null and the base would become "nullapi/food/".
     */
    private static String apiFoodStr = ip + "api/food/";

    private static String apiFoodStr2 = ip + "api/2.0/food/";
    private static String apiCate2 = ip + "api/2.0/cate/";
    private static String distribution = ip + "api/2.0/distribution/";
    public static final String INDEX = ip + "report/report.html";
    public static final String GetOutTimeInfo = apiCate2 + "GetOutTimeInfo.ashx";

    public static final String getrestaurantinfo = apiFoodStr + "getrestaurantinfo.ashx";

    public static final String UpdatMeberRemark = apiFoodStr + "UpdatMeberRemark.ashx";

    public static final String synchronous = apiFoodStr2 + "synchronous.ashx";// 刷新页面

    public static final String uploadFile = apiFoodStr + "uploadFile.ashx";// 上传图片

    public static final String GetPackMoneyList = apiFoodStr + "GetPackMoneyList.ashx";//获得菜品加价费用列表接口地址

    /*
     * 获取验证码
     */
    public static final String GET_IDENTIFYING_CODE_URL = apiFoodStr + "SendVerificationCode.ashx";

    public static final String SEND_MESSAGE_URL = apiFoodStr2 + "SendMessage.ashx";

    /*
     * 获取桌号列表
     */
    public static final String getdesks = apiFoodStr + "getdesks.ashx";// POST获取桌号列表

    /*
     * 获取菜品类别
     */
    public static final String getmenucatalog = apiFoodStr + "getmenucatalog.ashx";// 获取菜品目录

    /*
     * 获取所有菜品
     */
    public static final String getmenu = apiFoodStr + "getmenu.ashx";// 获取菜品
    /**
     * Same file name as getmenu but under the api/2.0/food/ path, so the two are separate
     * endpoints.
     */
    public static final String getmenu2 = apiFoodStr2 + "getmenu.ashx";// 获取菜品
    /*
     * 获取预订列表
     */
    public static final String getclientlist = apiFoodStr + "getclientlist.ashx";// GET获取预定列表

    /*
     * 创建预订
     */
    public static final String settimeprice = apiFoodStr + "settimeprice.ashx";// 新建订单和修改订单

    /* 查询订单 */
    public static final String getdishesinfo = apiFoodStr + "getdishesinfo.ashx";// 获取订单 占用桌子

    public static final String getorderdetail = apiFoodStr + "getorderdetail.ashx";// 获取订单详情

    /* 登陆 */
    public static final String login = apiFoodStr + "login.ashx";// 登陆

    /* 获取收银员列表 */
    public static final String getManager = apiFoodStr + "GetMangerList.ashx";

    /* 转台 */
    public static final String zhuanTai = apiFoodStr + "updateTableInfor.ashx";

    /* 退菜原因 */
    public static final String getReatausesList = apiFoodStr + "GetReatausesList.ashx";

    /*
     * 获取客人信息（通知消息）
     */
    public static final String getclientinfo = apiFoodStr + "getclientinfo.ashx";// 获取客人信息

    /*
     * 获取客人详细 信息
     */
    public static final String getclientdetail = apiFoodStr + "getclientdetail.ashx";// 单个客人信息

    /*
     * 获取厨房列表
     */
    public static final String getKitchen = apiFoodStr + "getkitchen.ashx";// 获取厨房列表

    /*
     * 获取传菜ip 和收银台打印机
     */
    public static final String getPrintIpList = apiFoodStr2 + "PrintIpList.ashx";

    /*
     * 新增等位
     */
    public static final String waitingadd = apiFoodStr + "shopnumeraladd.ashx";// 新增等位

    /*
     * 等位或预约转台
     */
    public static final String waitingupdate = apiFoodStr + "shopnumeralupdate.ashx";// 等位或预约转台

    /*
     * 获取等位列表
     */
    public static final String GET_QUEUE_LIST = apiFoodStr + "getrowlist.ashx";// 获取等位

    /*
     * 服务器时间戳
     */
    public static final String GET_TIME_STAMP = apiFoodStr + "GetTimeStamp.ashx";

    /**
     * updatestate (api/food/) and updateState further down (api/2.0/food/) differ only in letter
     * case, yet they point to different paths.
     */
    public static final String updatestate = apiFoodStr + "updatestate.ashx";// 修改等位和预约的状态

    /*
     * 餐段
     */
    public static final String timeCanon = apiFoodStr + "BookTimesList.ashx";// 餐段

    public static final String GET_DESK_TYPE_LIST = apiFoodStr2 + "GetDeskTypeList.ashx";

    public static final String UpdateOrderCodeStatePay = apiFoodStr2 + "UpdateOrderCodeStatePay.ashx";

    public static final String GetCyarrangsNumbers = apiFoodStr2 + "GetCyarrangsNumbers.ashx";// 座号检测数量

    public static final String GetActiveList = apiFoodStr2 + "GetActiveList.ashx";// 获取活动列表

    public static final String GetVerifyCodePaid = apiFoodStr2 + "GetVerifyCodePaid.ashx";

    public static final String ruleCondition = apiFoodStr2 + "ruleCondition.ashx";

    public static final String refundMoney = apiFoodStr2 + "refundMoney.ashx";// 撤单退款接口

    public static final String GetVerifyCodePaids = apiFoodStr2 + "GetVerifyCodePaids.ashx";

    public static final String extendMoneyList = apiFoodStr2 + "extendMoneyList.ashx";

    public static final String updateState = apiFoodStr2 + "updatestate.ashx";// 修改预订状态

    public static final String getOrderCodeList = apiFoodStr2 + "getOrderCodeList.ashx";

    public static final String ystPay = apiFoodStr2 + "ystPay.ashx";// 外卖订单付款修改状态接口

    public static final String seeScnaPay = apiFoodStr2 + "seeScnaPay.ashx";// 判断外卖订单是否付过款
    // 行业行口
    public static final String getIndustry = apiFoodStr2 + "getIndustry.ashx";

    public static final String getOrderLog = apiFoodStr2 + "getOrderLog.ashx";// 获取审核日志

    public static final String getcheckversion = apiFoodStr2 + "GetCheckVersion.ashx";

    public static final String getSetMeal = apiFoodStr2 + "GetDishGroup.ashx";

    /**
     * 派送
     */

    public static final String deployFordistribution = distribution + "deployFordistribution.ashx";

    public static final String affirmOrder = distribution + "newBensqrOrderCode.ashx";

    public static final String getDeliverymans = distribution + "getdistributionInfo.ashx";

    // ----------------------------------------------------------

    private static final String apiMemberStr = ip + "api/member/";

    /**
     * The member bases are final, unlike the food bases, but like them they are fixed from ip at
     * class load.
     */
    private static final String apiMemberStr2 = ip + "api/2.0/member/";

    public static final String managertrans = apiMemberStr2 + "managertrans.ashx";// 档口

    public static final String getLevel = apiMemberStr + "levellist.ashx";// 获取等级列表

    /**
     * consume and MEMBER_CONSUME_URL produce the identical URL.
     */
    public static final String consume = apiMemberStr + "consume.ashx";// 消费积分转会员消费金额

    public static final String GET_MEMBER_LIST_URL = apiMemberStr + "memberlist.ashx";// 查询会员列表

    public static final String GET_MEMBER_LIST_URL2 = apiMemberStr2 + "memberlist.ashx";// 查询会员列表

    public static final String SAVE_MEMBER_URL = apiMemberStr + "memberadd.ashx";// 保存会员卡信息

    public static final String SAVE_MEMBER_URL2 = apiMemberStr2 + "memberadd.ashx";// 保存会员卡信息

    public static final String GET_MEMBER_URL = apiMemberStr + "memberdetail.ashx";// 获取会员卡信息

    public static final String UPDATE_MEMBER_URL = apiMemberStr + "membermodify.ashx";// 修改会员卡信息

    public static final String UPDATE_MEMBER_URL2 = apiMemberStr2 + "membermodify.ashx";// 修改会员卡信息

    public static final String MODIFY_MEMBER_PW_URL = apiMemberStr + "consumepwdmodify.ashx";// 修改会员卡消费密码

    public static final String MEMBER_DEPOSIT_URL = apiMemberStr + "recharge.ashx";// 会员卡充值

    public static final String CUSTOMER_RECHARGE_URL = apiMemberStr2 + "recharge.ashx";// 会员卡充值

    public static final String MEMBER_INTEGRAL_EXCHANGE_URL = apiMemberStr + "integralofMoney.ashx";// 会员已获得的积分兑换现金接口

    public static final String MEMBER_CONSUME_URL = apiMemberStr + "consume.ashx";// 会员消费

    /**
     * MESSAGE_CONFIRMATION and CUSTOMER_VERIFY produce the identical URL.
     */
    public static final String MESSAGE_CONFIRMATION = apiMemberStr2 + "memberVerify.ashx";// 短信或验证码确认

    public static final String CUSTOMER_CARD_MANAGE = apiMemberStr2 + "memberCardRecordManger.ashx";// 会员卡记录管理

    public static final String CUSTOMER_LOGOUT = apiMemberStr2 + "statechange.ashx";// 会员注销

    public static final String CUSTOMER_VERIFY = apiMemberStr2 + "memberVerify.ashx";// 会员验证

    public static final String OPERATE_TAKE_AWAY_ADR = apiMemberStr2 + "outMcontactMan.ashx";// 外卖客户地址管理

    public static final String GET_RECENT_CUSTOMER = apiMemberStr2 + "memberconsumes.ashx";// 获得会员近期消费记录

    public static final String INTEGRAL_EXCHANGE = apiMemberStr2 + "MemberMintegralInfo.ashx";// 获得会员积分换购菜品列表

    public static final String MEMBER_UPFRONT = apiMemberStr2 + "preDepositMoney.ashx";// 会员预存金额接口


    // ----------------------------------------------------------
    private static String apiBossStr = ip + "api/boss/";

    /**
     * Not final, but it is only assigned here, from apiBossStr at class load.
     */
    public static String terminallist = apiBossStr + "terminallist.ashx";// 调用列表服务

    /**
     * The broadcast action names are not final. Senders and receivers match only if they read the
     * same current text, and the prefixes differ between com.evsaRia.dev.broad and
     * com.evsaRia.broad.
     */
    public static String UPDATA_UPLOAD_FILE = "com.evsaRia.dev.broad.uploadFile";

    public static String UPDATA_DESK_STATE = "com.evsaRia.dev.broad.DESK_STATE";

    public static String UPDATA_ORDER_STATE = "com.evsaRia.dev.broad.ORDER_STATE";

    public static String SEND_ORDER_STATE = "com.evsaRia.dev.broad.SEND_STATE";

    public static String UPDATA_UNPRINT_COUNT = "com.evsaRia.broad.UPDATA_PRINT_COUNT";
    public static String PRINTER = "com.evsaRia.broad.PRINTER";
    public static String F5CUSTOMER = "com.evsaRia.broad.F5CUSTOMER";
    public static String F5QUEUE = "com.evsaRia.broad.F5QUEUE";

    public static String SEND_SOCKET_KITCHEN = "com.evsaRia.broad.KITCHEN";

    // —————————————————————————————————————
    private int systemType = 1;

    /**
     * The IP type read from MyShared lands only in this object's systemType. The static ip and
     * wsIp are unchanged; changeVersionType is what switches them.
     */
    public Constants(Context context) {
        MyShared shared = new MyShared(context);
        systemType = shared.getIpType();
    }


    /**
     * Stays false until Create_CaChe runs and finds the storage mounted.
     */
    public static boolean CheckSD = false;
    /**
     * Computed once at class load as the external storage path plus "/OrderManager"; Icon and Log
     * are folders directly beneath it.
     */
    public static final String sdroot = Environment.getExternalStorageDirectory() + "/OrderManager";
    public static final String Icon = sdroot + "/Icon";
    public static final String Log = sdroot + "/Log";
    public static int MANAGER_ROOT = 2;

    /**
     * 所有缓存目录
     */
    public static void Create_CaChe() {
        // If the state is anything other than MEDIA_MOUNTED, CheckSD becomes false and no folder
        // is touched.
        CheckSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (CheckSD) {
            File fdir = new File(sdroot);
            if (!fdir.exists()) {
                // mkdirs also creates missing parents. Its boolean result is not checked, so
                // CheckSD reflects only the mount state.
                fdir.mkdirs();
            }
            File fIcon = new File(Icon);
            if (!fIcon.exists()) {
                // mkdir creates only the last path level, so Icon and Log depend on the root block
                // above having created sdroot first.
                fIcon.mkdir();
            }
            File flog = new File(Log);
            if (!flog.exists()) {
                flog.mkdir();
            }
        }
    }

}
