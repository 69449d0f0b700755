/*
 * Builds request descriptions for the member, customer, payment and messaging calls of the
 * ordering console, each as a new TaskInfo holding named parameters and a request action taken
 * from Constants. Every method follows the same path: create the TaskInfo, clear its cacheOpened
 * flag, add parameters in order, set the action, and return it, and nothing is sent here. All
 * methods but GetWXPayCode read the shared AppContext.MANAGER_ID at call time, so the request
 * carries whatever value it holds then. Entered passwords are MD5-hashed in addMember, and in
 * memberConsume and memberUpfront when paying by password.
 */
package com.evsaria.OrderingConsole.api;

import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.MD5;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.MemberInfo;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;

/**
 * Holds only static factory methods, so each call yields an independent TaskInfo and callers share
 * nothing but AppContext.MANAGER_ID.
 */
public class ApiParam {

    // 秘钥
    private final static String seckey = "YOUR_SECRET_KEY";

    // 缓存Key前缀，具体到模块
    private static String CACHE_KEY = "evsaria_";

    /**
     * 添加新会员
     *
     * @param mi
     * @return
     */
    public static TaskInfo addMember(MemberInfo mi) {
        // cacheOpened is cleared here as in every other builder in this class, so no method here
        // leaves caching on for its request.
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        taskinfo.addParam("userName", mi.getMemberName());
        // The consume password is sent as its MD5 hash from MD5.getMD5, not as typed; modifyMember
        // does not resend it, and modifyMemberPw carries a new one.
        taskinfo.addParam("consumePass", MD5.getMD5(mi.getConsumePass()));
        taskinfo.addParam("tel", mi.getTel());
        taskinfo.addParam("sex", mi.getSex());
        taskinfo.addParam("birthday", mi.getBirthday());
        taskinfo.addParam("memberCardId", mi.getMemberCardId());
        taskinfo.addParam("levelId", mi.getLevelId());
        taskinfo.addParam("memberBalance", mi.getMemberBalance());
        taskinfo.addParam("remark", mi.getRemark());
        // The member's pay type goes out under the key consumeType, the same key deposit and
        // memberConsume use for the payment method.
        taskinfo.addParam("consumeType", mi.getPayType());
        taskinfo.setRequestAction(Constants.SAVE_MEMBER_URL);
        return taskinfo;
    }

    /**
     * 修改会员
     *
     * @param mi
     * @return
     */
    public static TaskInfo modifyMember(MemberInfo mi) {
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        // mid names the existing member to update; addMember sends no mid, because that request
        // creates the member.
        taskinfo.addParam("mid", mi.getMid());
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        taskinfo.addParam("userName", mi.getMemberName());
        taskinfo.addParam("tel", mi.getTel());
        taskinfo.addParam("sex", mi.getSex());
        taskinfo.addParam("birthday", mi.getBirthday());
        taskinfo.addParam("memberCardId", mi.getMemberCardId());
        taskinfo.addParam("levelId", mi.getLevelId());
        taskinfo.addParam("memberBalance", mi.getMemberBalance());
        taskinfo.addParam("remark", mi.getRemark());
        taskinfo.addParam("consumeType", mi.getPayType());
        taskinfo.setRequestAction(Constants.UPDATE_MEMBER_URL);
        return taskinfo;
    }

    /**
     * 修改会员密码
     *
     * @return
     */
    public static TaskInfo modifyMemberPw(int mid, String pw) {
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        taskinfo.addParam("mid", mid);
        // newPwd is sent exactly as passed, without the MD5 step addMember applies, so whether it
        // is hashed depends on the caller.
        taskinfo.addParam("newPwd", pw);
        // needOldPwd is fixed at 0, so this request carries no old password, and the method takes
        // no parameter for one.
        taskinfo.addParam("needOldPwd", 0);
        taskinfo.setRequestAction(Constants.MODIFY_MEMBER_PW_URL);
        return taskinfo;
    }

    /**
     * 获取会员列表
     *
     * @return
     */
    public static TaskInfo searchMemberList(int pageIndex) {
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        // pageIndex is forwarded unchanged; the page size is fixed at 100 here, while
        // getCustormerList asks for 1000 and getRecentCustomer for 20.
        taskinfo.addParam("pageIndex", pageIndex);
        taskinfo.addParam("pageSize", 100);
        taskinfo.setRequestAction(Constants.GET_MEMBER_LIST_URL);
        return taskinfo;
    }

    /**
     * 搜索会员
     *
     * @param key
     * @return
     */
    public static TaskInfo searchMember(String key) {
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        // key is a free search term passed through as given; nothing here filters an empty or null
        // value.
        taskinfo.addParam("key", key);
        taskinfo.setRequestAction(Constants.GET_MEMBER_URL);
        return taskinfo;
    }

    /**
     * 会员发送短信
     *
     * @param mid
     *            会员ID
     * @return
     */
    public static TaskInfo sendMsg(int mid, String tel, Double blance) {
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        // tel and mid both go in, so the request names the member by id as well as by phone, and
        // the balance argument is sent under the key money.
        taskinfo.addParam("tel", tel);
        taskinfo.addParam("mid", mid);
        taskinfo.addParam("money", blance);
        taskinfo.setRequestAction(Constants.GET_IDENTIFYING_CODE_URL);
        return taskinfo;
    }

    /**
     * 会员发送短信
     *
     * @param type
     *            1：登录/2：存款
     * @return
     */
    public static TaskInfo SendMessage(String tel, int type) {
        // type selects the purpose per the Javadoc, 1 for login and 2 for deposit; it is not
        // checked, so any other value passes through unchanged.
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        taskinfo.addParam("tel", tel);
        taskinfo.addParam("type", type);
        taskinfo.setRequestAction(Constants.SEND_MESSAGE_URL);
        return taskinfo;
    }

    /**
     * 会员验证
     *
     * @param tel
     * @param type
     *            1：登录/2：存款
     * @param mverifyrecorId
     * @return
     */
    public static TaskInfo confirmationMsg(String tel, int type, int mverifyrecorId, String key) {
        // Carries the same tel and type fields as SendMessage plus mverifyrecorId and key, so a
        // code can be checked against the record of an earlier send.
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        taskinfo.addParam("tel", tel);
        taskinfo.addParam("type", type);
        taskinfo.addParam("mverifyrecorId", mverifyrecorId);
        taskinfo.addParam("key", key);
        taskinfo.setRequestAction(Constants.CUSTOMER_VERIFY);
        return taskinfo;
    }

    /**
     * 存款
     *
     * @param mid
     *            会员id
     * @param rechargeMoney
     *            充值的金额
     * @param giftMoney
     *            赠送的金额
     * @param consumeType
     *            支付方式
     * @return
     */
    public static TaskInfo deposit(int mid, Double rechargeMoney, Double giftMoney, int consumeType) {
        // Recharge and gift amounts are separate Double values sent as given; nothing here checks
        // them for null or for a negative amount.
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        taskinfo.addParam("mid", mid);
        taskinfo.addParam("consumeType", consumeType);
        taskinfo.addParam("rechargeMoney", rechargeMoney);
        taskinfo.addParam("giftMoney", giftMoney);
        taskinfo.setRequestAction(Constants.MEMBER_DEPOSIT_URL);
        return taskinfo;
    }

    /**
     * 会员充值
     *
     * @param mid
     * @param rechargeMoney
     * @param giftMoney
     * @param integralDouble
     * @param consumeType
     *            支付方式
     * @return
     */
    public static TaskInfo customerRecharge(int mid, Double rechargeMoney, Double giftMoney, Double integralDouble,
            int consumeType) {
        // Sends the same fields as deposit plus memberIntegral, under a different action, so
        // choosing between the two decides both the endpoint and whether points are sent.
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        taskinfo.addParam("mid", mid);
        taskinfo.addParam("consumeType", consumeType);
        taskinfo.addParam("rechargeMoney", rechargeMoney);
        taskinfo.addParam("giftMoney", giftMoney);
        taskinfo.addParam("memberIntegral", integralDouble);
        taskinfo.setRequestAction(Constants.CUSTOMER_RECHARGE_URL);
        return taskinfo;
    }

    /**
     * 积分兑换
     *
     * @param mid
     * @param rechargeIntegral
     * @return
     */
    public static TaskInfo integral_exchange(int mid, int rechargeIntegral) {
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        taskinfo.addParam("mid", mid);
        // The points to redeem go out under the key itemNum, so the parameter name
        // rechargeIntegral and the server field differ.
        taskinfo.addParam("itemNum", rechargeIntegral);
        taskinfo.setRequestAction(Constants.MEMBER_INTEGRAL_EXCHANGE_URL);
        return taskinfo;
    }

    /**
     * 会员消费
     *
     * @param input
     * @param paytype
     *            0:密码 1：验证码
     * @param mid
     * @param consumeMoney
     * @return
     */
    public static TaskInfo memberConsume(String input, int paytype, int mid, Double consumeMoney, int consumeType,
            String orderCode, Double discount, Double preferentialMoney, Double balanceMoney, Double cashMoney,
            Double creditCardMoney, String dishUsedTimes, double free, double coupon, String ruleId, double realPrice,
            double extendMoney, String packMoney, String jscouponInfo, int pNumber) {
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        // paytype picks how input is sent: 0 sends MD5(input) as consumePass, 1 sends input raw as
        // verifyCode, and any other value adds neither, leaving the request with no credential.
        // For example paytype 1 with input 1234 adds verifyCode=1234.
        if (paytype == 0)
            taskinfo.addParam("consumePass", MD5.getMD5(input));
        else if (paytype == 1)
            taskinfo.addParam("verifyCode", input);
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        taskinfo.addParam("mid", mid);
        // consumeMoney is the total, while balanceMoney, cashMoney and creditCardMoney carry each
        // payment channel's share; this method does not check that they add up.
        taskinfo.addParam("consumeMoney", consumeMoney);
        taskinfo.addParam("balanceMoney", balanceMoney);
        taskinfo.addParam("cashMoney", cashMoney);
        taskinfo.addParam("creditCardMoney", creditCardMoney);
        taskinfo.addParam("consumeType", consumeType);
        taskinfo.addParam("discount", discount);
        taskinfo.addParam("orderCode", orderCode);
        taskinfo.addParam("preferentialMoney", preferentialMoney);
        taskinfo.addParam("consume", dishUsedTimes);/* 免费券、代金券、优惠券的使用次数 */
        taskinfo.addParam("pNumber", pNumber);/* 就餐人数 */
        // free, coupon, realPrice and extendMoney are primitive doubles and so can never be null,
        // unlike the Double amounts above; packMoney arrives as a String and is passed through as
        // text.
        taskinfo.addParam("freeOrderMoney", free);
        taskinfo.addParam("couponMoney", coupon);
        taskinfo.addParam("ruleId", ruleId);
        taskinfo.addParam("realPrice", realPrice);
        taskinfo.addParam("extendMoney", extendMoney);
        taskinfo.addParam("packMoney", packMoney);
        // jscouponInfo goes out as paids; this field and pNumber are the only ones memberConsume
        // sends that memberUpfront lacks.
        taskinfo.addParam("paids", jscouponInfo);
        taskinfo.setRequestAction(Constants.MEMBER_CONSUME_URL);
        return taskinfo;
    }

    /**
     * 扫码枪扫描支付
     *
     * @param input
     * @param paytype
     * @param mid
     * @param consumeMoney
     * @param consumeType
     * @param orderCode
     * @param discount
     * @param preferentialMoney
     * @param balanceMoney
     * @param cashMoney
     * @param creditCardMoney
     * @param dishUsedTimes
     * @return
     */
    public static TaskInfo memberUpfront(String input, int paytype, int mid, Double consumeMoney, int consumeType,
            String orderCode, Double discount, Double preferentialMoney, Double balanceMoney, Double cashMoney,
            Double creditCardMoney, String dishUsedTimes, double free, double coupon, String ruleId, double realPrice,
            double extendMoney, String packMoney) {
        // Builds the same parameters as memberConsume but without pNumber and paids and with the
        // MEMBER_UPFRONT action, so a change to one list needs checking against the other. The
        // paytype branch below works as there.
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        if (paytype == 0)
            taskinfo.addParam("consumePass", MD5.getMD5(input));
        else if (paytype == 1)
            taskinfo.addParam("verifyCode", input);
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        taskinfo.addParam("mid", mid);
        taskinfo.addParam("consumeMoney", consumeMoney);
        taskinfo.addParam("balanceMoney", balanceMoney);
        taskinfo.addParam("cashMoney", cashMoney);
        taskinfo.addParam("creditCardMoney", creditCardMoney);
        taskinfo.addParam("consumeType", consumeType);
        taskinfo.addParam("discount", discount);
        taskinfo.addParam("orderCode", orderCode);
        taskinfo.addParam("preferentialMoney", preferentialMoney);
        taskinfo.addParam("consume", dishUsedTimes);
        taskinfo.addParam("freeOrderMoney", free);
        taskinfo.addParam("couponMoney", coupon);
        taskinfo.addParam("ruleId", ruleId);
        taskinfo.addParam("realPrice", realPrice);
        taskinfo.addParam("extendMoney", extendMoney);
        taskinfo.addParam("packMoney", packMoney);
        taskinfo.setRequestAction(Constants.MEMBER_UPFRONT);
        return taskinfo;
    }

    /**
     * 添加新客户
     *
     * @param customerInfo
     * @return
     */
    public static TaskInfo customerRegister(CustomerInfo customerInfo) {
        // Unlike addMember, the login and pay passwords go in exactly as getLoginPwd and getPayPwd
        // return them, with no MD5 step in this method.
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        taskinfo.addParam("userName", customerInfo.getUserName());
        taskinfo.addParam("tel", customerInfo.getTel());
        taskinfo.addParam("consumePass", customerInfo.getLoginPwd());
        taskinfo.addParam("payPass", customerInfo.getPayPwd());
        taskinfo.addParam("sex", customerInfo.getSex());
        taskinfo.addParam("birthday", customerInfo.getBirthDay());
        taskinfo.addParam("levelId", customerInfo.getLevelId());
        taskinfo.addParam("remark", customerInfo.getRemark());
        // recommendTel and clerkManagerId are sent only on registration; customerModify leaves
        // both out.
        taskinfo.addParam("recommendTel", customerInfo.getRecommendTel());
        taskinfo.addParam("clerkManagerId", customerInfo.getClerkManagerId());
        taskinfo.addParam("address", customerInfo.getAddress());
        taskinfo.setRequestAction(Constants.SAVE_MEMBER_URL2);
        return taskinfo;
    }

    /**
     * 修改会员信息
     *
     * @param customerInfo
     * @return
     */
    public static TaskInfo customerModify(CustomerInfo customerInfo) {
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        // mid picks the customer to change, and every listed field, both passwords included, is
        // sent again on each call.
        taskinfo.addParam("mid", customerInfo.getMid());
        taskinfo.addParam("userName", customerInfo.getUserName());
        taskinfo.addParam("tel", customerInfo.getTel());
        taskinfo.addParam("consumePass", customerInfo.getLoginPwd());
        taskinfo.addParam("payPass", customerInfo.getPayPwd());
        taskinfo.addParam("sex", customerInfo.getSex());
        taskinfo.addParam("birthday", customerInfo.getBirthDay());
        taskinfo.addParam("levelId", customerInfo.getLevelId());
        taskinfo.addParam("remark", customerInfo.getRemark());
        taskinfo.addParam("address", customerInfo.getAddress());
        taskinfo.setRequestAction(Constants.UPDATE_MEMBER_URL2);
        return taskinfo;
    }

    /**
     * 获取会员列表
     *
     * @return
     */
    public static TaskInfo getCustormerList(boolean isRefresh, int pageIndex) {
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        taskinfo.addParam("pageIndex", pageIndex);
        // Uses the second member-list action with pageSize 1000, ten times searchMemberList's 100,
        // so one page can cover up to 1000 entries.
        taskinfo.addParam("pageSize", 1000);
        taskinfo.setRequestAction(Constants.GET_MEMBER_LIST_URL2);
        return taskinfo;
    }

    /**
     * 新增/切卡/解绑
     *
     * @param operate
     *            0:新增/1:切卡/2:解绑
     * @param customerInfo
     * @return
     */
    public static TaskInfo customerCardManage(int operate, CustomerInfo customerInfo) {
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        // The card number comes from getMemberCardId and its expiry from getCardTermOfValidity,
        // sent as dataTime; operate is sent as type with no range check.
        taskinfo.addParam("tel", customerInfo.getTel());
        taskinfo.addParam("card", customerInfo.getMemberCardId());
        taskinfo.addParam("type", operate);
        taskinfo.addParam("dataTime", customerInfo.getCardTermOfValidity());
        taskinfo.setRequestAction(Constants.CUSTOMER_CARD_MANAGE);
        return taskinfo;
    }

    /**
     * Builds a logout request for a customer named only by tel, with state fixed at 0, so every
     * other CustomerInfo field is left out.
     */
    public static TaskInfo customerLogout(CustomerInfo customerInfo) {
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        taskinfo.addParam("tel", customerInfo.getTel());
        taskinfo.addParam("state", 0);
        taskinfo.setRequestAction(Constants.CUSTOMER_LOGOUT);
        return taskinfo;
    }

    /**
     * 修改外卖地址
     *
     * @param type
     *            0:新增/1:修改/2:删除
     * @param josn
     *            DataId,默认为0,key
     * @return
     */
    public static TaskInfo operateTakeAwayAdr(String tel, int type, String josn) {
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        taskinfo.addParam("tel", tel);
        taskinfo.addParam("type", type);
        // For type 2, delete per the Javadoc, no key is sent and josn is dropped; for 0, 1 or any
        // other value, josn goes out as key.
        if (type != 2) {
            taskinfo.addParam("key", josn);
        }
        taskinfo.setRequestAction(Constants.OPERATE_TAKE_AWAY_ADR);
        return taskinfo;
    }

    /**
     * 最近消费的客户
     *
     * @param page
     *            从0开始
     *
     * @return
     */
    public static TaskInfo getRecentCustomer(int page, String tel) {
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        taskinfo.addParam("tel", tel);
        // type is fixed at 2 on every call; page is zero-based per the Javadoc and pageSize is
        // fixed at 20, so page 1 asks for entries 20 to 39.
        taskinfo.addParam("type", 2);
        taskinfo.addParam("pageIndex", page);
        taskinfo.addParam("pageSize", 20);
        taskinfo.setRequestAction(Constants.GET_RECENT_CUSTOMER);
        return taskinfo;
    }

    /**
     * 积分兑换 type==1,验证, type=2，兑换
     *
     * @param tel
     * @param type
     * @param Key
     * @return
     */
    public static TaskInfo integralExchange(String tel, int type, String Key) {
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("managerId", AppContext.MANAGER_ID);
        taskinfo.addParam("tel", tel);
        taskinfo.addParam("type", type);
        // Only the verification step, type 1, carries key; type 2 and any other value send just
        // managerId, tel and type.
        if (type == 1)
            taskinfo.addParam("key", Key);
        taskinfo.setRequestAction(Constants.INTEGRAL_EXCHANGE);
        return taskinfo;
    }

    /**
     * 获取微信支付二维码地址
     *
     * @param orderCode
     * @param shopID
     * @return
     */
    public static TaskInfo GetWXPayCode(String orderCode, long shopID) {
        // Unlike every other builder here, this one sends no managerId; the order goes as
        // ordercode and the shop as merid, a long, with lowercase keys.
        TaskInfo taskinfo = new TaskInfo();
        taskinfo.cacheOpened = false;
        taskinfo.addParam("ordercode", orderCode);
        taskinfo.addParam("merid", shopID);
        taskinfo.setRequestAction(Constants.GET_WX_PAY_CODE);
        return taskinfo;
    }
}
