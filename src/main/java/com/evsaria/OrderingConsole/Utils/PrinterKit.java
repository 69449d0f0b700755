/*
 * Builds the printed slips for one order and queues them as PrintInfo records through
 * DatabaseHelper.savePrint; a posted Runnable then asks OtherUtil.sendToPrint to send them. These
 * include kitchen 出品 slips, pass 传菜 slips, cashier receipts and the 对账单. The constructor fixes the
 * slip type, the target printer id in theIP and a default title. The public entry points store
 * payment figures, then either hand the work to PrintStatement when the target printer is 80 wide
 * or call getOrder. getOrder reads the order, its dishes and set-meal choices from the database,
 * builds per-kitchen text and JSON plus one order-wide text, and saves records according to bit
 * flags on each printer. Mutable fields such as title, desknames, oper, createTime, type and
 * isAddCTime are shared by all these steps and persist between calls on the same instance.
 */
package com.evsaria.OrderingConsole.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.lvrenyang.pos.Pos;
import com.evsaria.OrderingConsole.Utils.printer.PrintHelp;
import com.evsaria.OrderingConsole.Utils.printer.PrintStatement;
import com.evsaria.OrderingConsole.managerData.Shared.CacheFile;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.AdvanceInfo;
import com.evsaria.OrderingConsole.managerData.info.CheckOutInfo;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.info.OrderContact;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderMember;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfoII;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishCoosed;
import com.evsaria.util.NetworkPrinter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one order code and one slip type. The print methods overwrite title,
 * desknames, oper, createTime, yingshou and type as they run, so a second call on the same
 * instance starts from whatever the first call left behind rather than from the constructor
 * values.
 */
public class PrinterKit {
    /**
     * Database access used for printer settings, dishes, desks, orders and checkout records, and
     * as the queue that every slip is saved into.
     */
    private DatabaseHelper helper;
    private MyShared myShared;
    Context context;
    private NetworkPrinter printer; //打印机
    private PrintHelp pHelp;

    /**
     * Set only by huiyuan. The cashier footer in getOrder prints it, together with memberName,
     * when the checkout record shows a member payment above zero.
     */
    Double balance;
    String memberName;

    private String orderCode;//订单编号
    String orderID;

    private String desknames = ""; //台位名称

    private String outName = ""; //外卖顾客名称
    private String outPhone = ""; //顾客电话
    private String outTime = "";     //顾客要求时间
    private String remark = "";  //订单备注
    private String address = ""; //外卖地址

    private String orderMoney = ""; // 应收款
    /**
     * Empty unless printAge sets it to （重打）. It is appended to every title saved by getOrder and
     * statement, and stays set for all later calls on this instance.
     */
    private String chongda = ""; // 是否是重打

    String createTime; // 下单时间

    /**
     * Slip code chosen by the caller. xianjin and huiyuan may rewrite it before calling
     * PrintStatement. getOrder branches on it: 31, 32, 3 and 33 build cashier text, 1, 12, 4 and
     * 41 emit kitchen slips, and 41 also switches to the 退 dish lists and titles.
     */
    private int type;       //打印类型

    private List<String> kitchenIdList = new ArrayList<>(); // 打印机id集

    ArrayList<DishInfo> tempList = new ArrayList<DishInfo>();

    /**
     * Printer id held as text, not an address. It is passed to kitIs80 and to setPrintIp for pass
     * and cashier records; the constructor replaces the default for the types its switch lists.
     */
    String theIP = "-101";
    /**
     * Kept from the constructor lookups of kit ids -102 and -101, with null turned into empty
     * text.
     */
    String ccIP;
    String syIP;

    String disCount;

    /**
     * Besides an amount, yingshou carries the marker values "-1", "-2" and "-4". These choose the
     * cashier footer and the record type in getOrder, so a caller must pass a marker exactly as
     * text.
     */
    String yingshou = "";
    String shishou = "";
    String shouxian;
    String zhaoling;
    /**
     * Operator name shown on slips. getOrder and statement refill it from the order's data1, from
     * the operator of AppContext.MANAGER_ID, or per dish from data3.
     */
    private String oper = "0";
    String realName;
    boolean isTakeout;
    /**
     * Text from the file print_top_info, read once in the constructor. When it is not null it
     * replaces the cashier title and, for takeout pass slips other than type 12, the pass title as
     * well.
     */
    String top_cache;
    private String title;
    /**
     * Base column width used for padding: statement sets 30 or 20 by printer width, and getOrder
     * always sets 25. Rule lines and spacer runs are computed as offsets from this value.
     */
    int empCount;
    private ArrayList<DishInfo> disheList;
    /**
     * isAddDish is set by jiacai and never cleared; it makes getOrder read the added-dish list and
     * adds the （加） titles. isUpfront comes from the last xianjin or huiyuan call and hides the
     * 收现/找零 line.
     */
    private boolean isAddDish, isUpfront;
    /**
     * Set the first time the 送达时间 line is appended to createTime and never cleared. Because of
     * this, the line is added at most once for the life of the instance, even though createTime is
     * reloaded on every getOrder call.
     */
    private boolean isAddCTime; //是否已加入出品总单外卖时间
    private Pos mPos;

    /**
     * A Handler built with no arguments uses the Looper of the thread that creates this instance.
     * That is the thread on which the posted runnable later runs; message 0 only writes a log
     * line.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    LogAndToast.i(type + "  ******ddddddddddd");
                    break;
            }
        }
    };
    /**
     * Posted after records have been saved with helper.savePrint. It hands an Intent with extra
     * type = 1 to OtherUtil.sendToPrint.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent();
            intent.putExtra("type", 1);
            OtherUtil.sendToPrint(context, intent);
        }
    };

    /**
     * Only the four-argument constructor sets context and helper. Every print method and cui use
     * helper, so an instance made with this constructor cannot print.
     */
    public PrinterKit() {
        LogAndToast.i("sssssssssssfdfff");
    }

    /**
     * 构造方法
     *
     * @param context
     * @param orderCode 订单code
     * @param type      打印类型
     */
    public PrinterKit(Context context, String orderCode, int type, boolean isTakeout) {
        this.context = context;
        helper = new DatabaseHelper(context);
        myShared = new MyShared(context);
        this.type = type;
        // The id is kept as text and parsed back to an int for getkitIP. Kit id -102 fills ccIP
        // and kit id -101 fills syIP, per the code comments on those lines.
        String po = "-102";
        ccIP = helper.getkitIP(Integer.parseInt(po));//财务收银
        po = "-101";
        syIP = helper.getkitIP(Integer.parseInt(po));//收银
        ccIP = ccIP == null ? "" : ccIP;
        syIP = syIP == null ? "" : syIP;
        realName = AppContext.REAL_NAME;
        this.isTakeout = isTakeout;
        // Read once per instance; a null result leaves the built-in titles in place.
        top_cache = CacheFile.readSDFile("print_top_info");
        LogAndToast.i("!!!!!" + type);
        // Types 12, 2, 4 and 41 point theIP at "-102". The listed cashier types point it at "-101"
        // and set a title. Any other value keeps the default "-101" with title still null, and
        // type 1 takes this path.
        switch (type) {
            case 12://传菜分单
                this.orderCode = orderCode;  //订单编号
                theIP = ccIP;
                po = "-102";
                // theIP first takes the looked-up ccIP and is then replaced by the id text "-102"
                // itself. Later kitIs80 and setPrintIp calls therefore receive the kit id rather
                // than the looked-up value.
                theIP = Integer.parseInt(po) + "";
                break;
            case 2:/* 传菜打印 */
                this.orderCode = orderCode;  //订单编号
                theIP = ccIP;
                po = "-102";
                theIP = Integer.parseInt(po) + "";
                break;
            case 3:
            case 31:/* 收银单 */
            case 32:
            case 33:
            case 35:
            case 37:
            case 38:
            case 310:
            case 320:
                LogAndToast.i("222222" + type);
                this.orderCode = orderCode;  // 订单编号
                theIP = syIP;
                po = "-101";
                theIP = Integer.parseInt(po) + ""; // 收银打印机
                // Example: with print_top_info absent the title is 收银单; with the file present its
                // whole text becomes the title.
                if (top_cache == null) {
                    title = "收银单";
                } else {
                    title = top_cache;
                }
                break;
            case 4 ://加单
            case 41:
                this.orderCode = orderCode;  //订单编号
                theIP = ccIP;
                po = "-102";
                theIP = Integer.parseInt(po) + "";
                // The space inside "加 菜" is part of the printed title.
                title = "加 菜";
                break;
        }
        // The 外卖 prefix is added here once. Later code rebuilds title for each slip and adds it
        // only where it is missing.
        if (isTakeout == true) {
            // When the switch matched no case, title is null here and becomes just 外卖.
            title = "外卖" + (title == null ? "" : title);
        }
    }

    /**
     * Cash checkout. It stores the cash figures and then picks a path by the width of printer
     * theIP; types 310 and 320 count as 80 wide in any case. The 80-wide path remaps type and
     * returns PrintStatement.printSt's result. The other path rebuilds the slips through getOrder
     * using the orderId argument, not the orderCode field, and returns null.
     */
    public synchronized PrintInfoII xianjin(String orderId, String cashSet, String shishou, String shouxian, String zhaoling, boolean isUpFront, int... kitIds) {
        yingshou = cashSet;
        this.shishou = shishou;
        this.shouxian = shouxian;
        this.zhaoling = zhaoling;
        this.isUpfront = isUpFront;
        // For an upfront checkout the title becomes 预结账 and replaces the constructor title. The 外卖
        // prefix is then lost, because nothing adds it back.
        if (isUpFront) {
            title = "预结账";
        }
        boolean is80 = helper.kitIs80(theIP);
        if (type == 310 || type == 320) {
            is80 = true;
        }
        PrintInfoII printInfoII = null;
        if (is80) {
            // Remapping for the 80-wide path. cashSet "-1" gives 2 unless type is 35, 37 or 38.
            // For 35 or 32, cashSet "-2" gives 22 or 23. Otherwise 32 gives 0, or -4 when shishou
            // is "-4", and 35 keeps 35. 37 and 38 keep their value, 310 and 320 give 310, and
            // everything else gives 0. Example: type 32, cashSet "48", shishou "-4" → -4.
            if (yingshou.equals("-1") && type != 35 && type != 37 && type != 38) {
                type = 2;
            } else if ((type == 35 || type == 32)) {
                if (cashSet.equals("-2")) {
                    if (type == 32) {
                        type = 23;
                    } else {
                        type = 22;
                    }
                } else if (type == 32) {
                    type = 0;
                    if (shishou.equals("-4")) {
                        type = -4;
                    }
                }
            } else if (type != 37 && type != 38) {
                // 37、38 保持原类型
                if (type == 310 || type == 320) {
                    type = 310;
                } else {
                    type = 0;
                }
            }
            LogAndToast.i("cashTag:" + type);
            PrintStatement printStatement = new PrintStatement(context, orderCode, type);
            // A single kit id is forwarded to printSt. No ids, which gives an empty varargs array,
            // or several ids use the overload without a kit id.
            if (kitIds != null && kitIds.length == 1) {
                printInfoII = printStatement.printSt(cashSet, shouxian, zhaoling, isUpFront, "", false, kitIds[0]);
            } else {
                printInfoII = printStatement.printSt(cashSet, shouxian, zhaoling, isUpFront, "", false);
            }
        } else {
            LogAndToast.i("type:" + type);
            getOrder(orderId);//订单编号
        }
        return printInfoII;
    }

    /**
     * 会员收银
     *
     * @param cashSet
     * @param shouxian
     * @param zhaoling
     * @param memberName
     * @param balance
     * @param shishou
     * @param isUpFront
     */
    public synchronized PrintInfoII huiyuan(String cashSet, String shouxian, String zhaoling, String memberName, Double balance, String shishou, boolean isUpFront) {
        this.memberName = memberName;
        this.balance = balance;
        yingshou = cashSet;
        this.shishou = shishou;
        this.shouxian = shouxian;
        this.zhaoling = zhaoling;
        this.isUpfront = isUpFront;
        // The upfront title 预付收银单 replaces the constructor title, including any 外卖 prefix.
        if (isUpfront) {
            title = "预付收银单";
        }
        boolean is80 = helper.kitIs80(theIP);
        if (type == 310 || type == 320) {
            is80 = true;
        }
        PrintInfoII printInfoII = null;
        if (is80) {
            printInfoII = null;
            if (yingshou.equals("-1")) {
                type = 2;
            } else if (type == 310 || type == 320) {
                type = 310;
            } else {
                type = 0;
            }
            PrintStatement printStatement = new PrintStatement(context, orderCode, type);
            printInfoII = printStatement.printSt(cashSet, shouxian, zhaoling, isUpFront, String.valueOf(balance), false);
        } else {
            getOrder(orderCode);
        }
        return printInfoII;
    }

    /**
     * Reprints a receipt with type 0 and a blank cashSet. It uses shouxian, zhaoling, isUpfront
     * and balance left by an earlier xianjin or huiyuan call on this instance. If huiyuan never
     * ran, String.valueOf on the null Double gives the text "null". The PrintInfoII result is
     * dropped.
     */
    public synchronized void pay591() {
        LogAndToast.i("打印33-----");
        boolean is80 = helper.kitIs80(theIP);
        if (is80) {
            PrintStatement printStatement = new PrintStatement(context, orderCode, 0);
            printStatement.printSt("", shouxian, zhaoling, isUpfront, String.valueOf(balance), false);
        } else {
            getOrder(orderCode);
        }
    }

    /**
     * Reprint chosen by the width of printer theIP; on the narrower path every slip is rebuilt
     * through getOrder.
     */
    public synchronized void chongda() {
        boolean is80 = helper.kitIs80(theIP);
        if (is80) {
            PrintStatement printStatement = new PrintStatement(context, orderCode, 3);
        } else {
            getOrder(orderCode);
        }
    }

    /**
     * Whole values print without a decimal part and other values keep Java's default text.
     * Example: 6.0 gives "6", 1.5 gives "1.5".
     */
    private static String formatCount(double v) {
        return v % 1 == 0 ? String.valueOf((long) v) : String.valueOf(v);
    }

    /**
     * Rebuilds and queues every slip for the stored order code. The kit ids are used only when
     * getOrder finishes by calling statement.
     */
    public synchronized void allPrint(int... kitIds) {
        LogAndToast.i("*******************************");
        getOrder(orderCode, kitIds);
    }

    /**
     * 重打
     */
    public synchronized void printAge() {
        chongda = "（重打）";
        getOrder(orderCode);
    }

    /**
     * 加菜打印
     */
    public synchronized void jiacai(int... kitIds) {
        isAddDish = true;
        getOrder(orderCode, kitIds);
    }

    /**
     * Reminder (催菜) slip for the printer whose kit id is printIP; printIP must parse as an int and
     * getkit must find that printer. A kit with data8 equal to 1 is sent the JSON text by a
     * SEND_SOCKET_KITCHEN broadcast with code 4, and nothing is queued. Any other kit gets a
     * type-8 record with cuiSB as body, and the sender is posted at once.
     */
    public void cui(StringBuffer cuiSB, String printIP, String json) {
        PrintInfo printInfo = new PrintInfo();
        printInfo.setTitle("催菜");
        KitPrintInfo kitPrintInfo = helper.getkit(Integer.parseInt(printIP));
        printInfo.setBody(cuiSB.toString());
        if (kitPrintInfo.getData8() == 1) {
            printInfo.setBody(json);
            Intent intent = new Intent();
            intent.setAction(Constants.SEND_SOCKET_KITCHEN);
            intent.putExtra("json", json);
            intent.putExtra("code", 4);
            context.sendBroadcast(intent);
        } else {
            printInfo.setPrintIp(printIP);
            printInfo.setType(8);
            helper.savePrint(printInfo);
            handler.postDelayed(runnable, 0);
        }
    }

    /**
     * Builds the 对账单 for printer id -104. If that printer is 80 wide and type is not 41,
     * PrintStatement type 36 prints it from odis. Otherwise the text is built here from odis,
     * saved as a type-4 record for printer -104, and the sender is posted after one second. A null
     * oinfo prints nothing.
     */
    public void statement(OrderingInfo oinfo, List<OrderDish> odis, int... kitIds) {
        LogAndToast.i("对账单！！！！1111");
        if (helper.kitIs80("-104") && type != 41) {
            // is is 1 after jiacai and 0 otherwise when it reaches printStatement.
            int is = 0;
            if (isAddDish){
                is = 1;
            }
            if (type==41){
                is = -1;
            }
            PrintStatement printStatement = new PrintStatement(context, oinfo.getOrderCode(), 36);
            printStatement.printStatement(odis,is, kitIds);
        } else {
            int stateKId = -104;
            String mark = "";
            double zongjia = 0;//总计
            double fenji = 0;//分计
            List<Integer> kidList = new ArrayList<Integer>();
            List<OrderDish> dishList = null;
            OrderingInfo orderingInfo = oinfo;
            if (orderingInfo != null) {
                // Type 3 on the order marks takeout. For those orders the customer fields come
                // from the order, and when AppContext.versionCode is 2 they come from the order's
                // member record if one exists. That member's time is formatted by getYMDHM and
                // prefixed with "20".
                isTakeout = orderingInfo.getType() == 3;
                remark = orderingInfo.getRemark();
                if (isTakeout) {    //是外卖
                    outName = orderingInfo.getClientName();
                    address = orderingInfo.getClientAdd();
                    outPhone = orderingInfo.getClientPhone();
                    outTime = orderingInfo.getClientTime();
                    if (AppContext.versionCode == 2 && orderingInfo.getType() == 3) {  //外卖
                        OrderMember ordermember = helper.getOrderMember(orderingInfo.getOrderCode());
                        if (ordermember != null) {
                            outName = ordermember.getData3();
                            outPhone = ordermember.getPhone();
                            address = ordermember.getData4();
                            outTime = "20" + OtherUtil.getYMDHM(ordermember.getTimeMillis());
                            remark = ordermember.getData5();
                        }
                    }
                } else {
                    int did = orderingInfo.getDeskId();
                    // Desk id -114 prints the order's getNum as desk name and sets address to
                    // "-114". Ids -111, 0 and -113 join the names listed in getDeskIds. Any other
                    // id is looked up as a single desk, and a missing desk prints an empty name.
                    if (did == -111 || did == 0 || did == -113 || did == -114) { //多台位or 转台
                        if (did == -114) {  //快餐打印餐牌号
                            desknames = orderingInfo.getNum();
                            address = "-114";
                        } else {
                            String ds = orderingInfo.getDeskIds();
                            if (OtherUtil.isNullOrEmpty(ds)) {
                                desknames = "";
                            } else {
                                // Example: deskIds "3,7" with desk names A and B builds ",A,B",
                                // and substring(1) leaves "A,B". Every id must parse; a missing
                                // desk adds an empty name.
                                String[] de = ds.split(",");
                                desknames = "";
                                for (int i = 0; i < de.length; i++) {
                                    DesksInfo desk = helper.getDeskById(Integer.parseInt(de[i]));
                                    desknames = desknames + "," + (desk == null ? "" : desk.getName());
                                }
                                desknames = desknames.substring(1);
                            }
                        }
                    } else { //单台位
                        DesksInfo dInfo = helper.getDeskById(orderingInfo.getDeskId()); //获取台位名称
                        desknames = dInfo == null ? "" : dInfo.getName();
                    }
                }
                createTime = orderingInfo.getDate();
                realName = orderingInfo.getData1();
                dishList = odis;
                // Each dish id must resolve through getDishById, or reading its kitchen id fails.
                for (int i = 0; i < dishList.size(); i++) {
                    OrderDish dish = dishList.get(i);
                    int kitid = helper.getDishById(dish.getDishId()).getKitId();
                    if (!kidList.contains(kitid)) {
                        kidList.add(kitid);
                    }
                }
                StringBuffer[] sb = new StringBuffer[kidList.size()];
                StringBuffer ccSB = new StringBuffer();
                if (!OtherUtil.isNullOrEmpty(stateKId + "")) {
                    // Printer -104's width sets empCount: 30 when it is 80 wide, 20 otherwise.
                    // Rule lines are empCount + 10 dashes, so 40 or 30.
                    boolean is80 = helper.kitIs80(stateKId + "");

                    if (is80) {
                        empCount = 30;
                    } else {
                        empCount = 20;
                    }
                    // Header row: 项目, then empCount - 5 spaces, then 数量 and 小计. At width 20 that
                    // is 15 spaces.
                    ccSB.append("项目");
                    for (int i = 0; i < empCount - 5; i++) {
                        ccSB.append(" ");
                    }
                    ccSB.append("数量  小计");
                    ccSB.append("\r\n");
                    for (int i = 0; i < empCount + 10; i++) {
                        ccSB.append("-");
                    }
                    ccSB.append("\r\n");
                    for (int i = 0; i < dishList.size(); i++) {
                        OrderDish dish = dishList.get(i);
                        String name = helper.getDishById(dish.getDishId()).getName();
                        //截取菜品名称
                        int cishu = empCount == 20 ? 10 : 18;
                        if (name.length() > cishu) {
                            name.substring(cishu, name.length());
                            name = name.substring(0, cishu);
                        }
                        // l estimates the printed width of the name. ASCII letters and digits
                        // count 1 and every other character counts 2. When data6 holds a discount
                        // price, the placeholder "1234567" adds 7 more to reserve room for the
                        // discount label. Example: "Tea" → 3, "宫保鸡丁" → 8, and "宫保鸡丁" with data6
                        // set → 15.
                        int l = 0;
                        int le = name.length();
                        String str = name;
                        if (!OtherUtil.isNullOrEmpty(dish.getData6())) {//是否有优惠
                            le += 7;
                            str += "1234567";
                        }
                        for (int j = 0; j < le; j++) {
                            char temp = str.charAt(j);
                            if ((temp >= 65 && temp <= 90) || (temp >= 97 && temp <= 122) || (temp >= 48 && temp <= 57)) {
                                l += 1;
                            } else {
                                l += 2;
                            }
                        }
                        // 计算小计
                        if (!mark.equals("") && !mark.equals(dish.getOrderCode())) {
                            ccSB.append("小计");
                            for (int j = 0; j < empCount - 4; j++) {
                                ccSB.append(" ");
                            }
                            ccSB.append("￥" + Arith.jian(zongjia, fenji));
                            ccSB.append("\r\n");
                            for (int j = 0; j < empCount + 10; j++) {
                                ccSB.append("-");
                            }
                            ccSB.append("\r\n");
                            fenji = zongjia;
                        }
                        ccSB.append(name);
                        StringBuffer emptyStr = new StringBuffer();
                        // Padding is empCount - l spaces. A name wider than empCount gets no
                        // padding rather than a negative count.
                        for (int k = 0; k < (empCount - l); k++) {
                            emptyStr.append(" ");
                        }
                        // A comma in the quantity is read as a decimal mark, so "1,5" becomes 1.5.
                        // For type 41 the count comes instead from data2 passed through
                        // StringUtils.delCN.
                        double c = Double.parseDouble(dish.getNums().replace(",", "."));
                        if (type == 41) {
                            c = Double.parseDouble(StringUtils.delCN(dish.getData2()));
                        }
                        double xiaoji = Arith.cheng(dish.getTimePrice(), c);
                        String yj = dish.getData6();
                        if (!OtherUtil.isNullOrEmpty(yj)) { //有优惠
                            // Discount label. s is zk rounded to two places, or its whole part
                            // when zk has no fraction. Then "0" prints （赠送）, "10" prints six
                            // blanks, and any other value prints "(s折) ". Example: zk 8.0 gives
                            // "(8折) ".
                            double zk = Arith.chu(dish.getTimePrice(), Double.parseDouble(yj), 2) * 10;
                            String s = Arith.round(zk, 2) + "";
                            if (zk % 1 == 0) {
                                s = (long) zk + "";
                            }
                            if (s.equals("10") || s.equals("0")) {
                                if (s.equals("0")) {
                                    ccSB.append("（赠送）");
                                } else {
                                    ccSB.append("      ");
                                }
                            } else {
                                ccSB.append("(" + s + "折) ");
                            }
                            ccSB.append(emptyStr);
                            ccSB.append(dish.getFoodUnits() + "    ");
                            // With a discount price, the line total is recomputed from data6 and
                            // the count, so the 对账单 sums discounted amounts.
                            xiaoji = Arith.cheng(Double.parseDouble(yj), c);
                        } else {
                            ccSB.append(emptyStr);
                            if (type == 41) {
                                ccSB.append(dish.getData2() + "    ");
                            } else {
                                ccSB.append(dish.getFoodUnits() + "    ");
                            }
                        }
                        if (is80) {
                            ccSB.append(yj + "    ");
                        }
                        ccSB.append(xiaoji + "\r\n");
                        zongjia = Arith.jia(zongjia, xiaoji);
                        mark = dish.getOrderCode();
                        // The closing 小计 for the last group is written only when the last dish has
                        // non-empty data5.
                        if (i == dishList.size() - 1) {
                            if (!OtherUtil.isNullOrEmpty(dish.getData5())) {
                                ccSB.append("小计");
                                for (int k = 0; k < empCount - 4; k++) {
                                    ccSB.append(" ");
                                }
                                ccSB.append("￥" + Arith.jian(zongjia, fenji));
                                ccSB.append("\r\n");
                                for (int j = 0; j < empCount + 10; j++) {
                                    ccSB.append("-");
                                }
                                ccSB.append("\r\n");
                                fenji = zongjia;
                            }
                        }
                    }
                    // Operator comes from the order's data1 when present, else from the name
                    // stored for AppContext.MANAGER_ID.
                    if (orderingInfo.getData1() != null) {
                        oper = orderingInfo.getData1();
                    } else {
                        oper = helper.getOperName(AppContext.MANAGER_ID);
                    }
                    ccSB.append("总计");
                    for (int j = 0; j < empCount - 4; j++) {
                        ccSB.append(" ");
                    }
                    ccSB.append("￥" + zongjia + "\r\n");
                    for (int j = 0; j < empCount + 10; j++) {
                        ccSB.append("-");
                    }
                    // The order's data5 is the 外卖费 text; null or empty counts as "0". A positive
                    // fee adds a fee line and a second 总计 that includes the fee.
                    String tm = orderingInfo.getData5();
                    if (tm == null || tm.equals("")) {
                        tm = "0";
                    }
                    if (Double.parseDouble(tm) > 0) {//有外卖费
                        ccSB.append("\r\n外卖费");
                        for (int j = 0; j < empCount - 4; j++) {
                            ccSB.append(" ");
                        }
                        ccSB.append("￥" + tm + "\r\n");
                        ccSB.append("总计");
                        for (int j = 0; j < empCount - 4; j++) {
                            ccSB.append(" ");
                        }
                        ccSB.append(Arith.jia(Double.parseDouble(tm), zongjia) + "\r\n");
                        for (int j = 0; j < empCount + 10; j++) {
                            ccSB.append("-");
                        }
                    }
                    // Title rules, later ones winning: 对账单, then 外卖对账单 for takeout, then 对账单（加）
                    // when isAddDish is set, then 对账单（退） for type 41.
                    ccSB.append("\n对账单");
                    title = "对账单";
                    if (isTakeout) title = "外卖" + title;
                    if (isAddDish)
                        title = "对账单（加）";
                    if (type == 41) {
                        title = "对账单（退）";
                    }
                    PrintInfo printInfo = new PrintInfo();
                    printInfo.setTitle(title + chongda);
                    printInfo.setBody(ccSB + "");
                    // The desk line shows the takeout customer name when there is one, otherwise
                    // the desk names.
                    if (outName.equals("")) {
                        printInfo.setDesk(desknames);
                    } else {
                        printInfo.setDesk(outName);
                    }
                    printInfo.setFoot(remark);
                    printInfo.setOper(oper);
                    printInfo.setOrderCode(orderCode);
                    printInfo.setType(4);
                    printInfo.setIsPrint(0);
                    // Time shown on the slip: the customer's requested time for takeout orders,
                    // the current time for type 41, and the order date otherwise.
                    if (orderingInfo.getType() == 3) {
                        printInfo.setTime(orderingInfo.getClientTime());
                    } else {
                        if (type == 41) {
                            printInfo.setTime(OtherUtil.getYMDHM());
                        } else {
                            printInfo.setTime(createTime);
                        }
                    }
                    printInfo.setPrintIp(stateKId + "");
                    printInfo.setPhone(outPhone);
                    printInfo.setAddress(address);
                    OrderMember mem = helper.getOrderMember(orderCode);
                    if (mem != null) {
                        printInfo.setTop(mem.getData3()); // 会员名称
                    }
                    helper.savePrint(printInfo);
                    // The sender is posted one second after saving rather than at once.
                    handler.postDelayed(runnable, 1000);
                    LogAndToast.i("对账单！！！！222");
                }
            }
        }
    }

    /**
     * 获取订单
     *
     * @param orderCode
     */
    private synchronized void getOrder(String orderCode, int... kitIds) {
        List<Integer> kidList = new ArrayList<Integer>();
        List<OrderDish> dishList;
        // An unknown order code skips everything, including the final sender post.
        OrderingInfo orderingInfo = helper.getOrderByCode(orderCode);
        LogAndToast.i("ooooooooo    " + (orderingInfo == null ? null : orderingInfo.getOrderCode()));
        if (orderingInfo != null) {
            isTakeout = orderingInfo.getType() == 3; //是否是外卖
            remark = orderingInfo.getRemark();
            if (isTakeout) {    //是外卖
                // Takeout orders need a contact record: name, address, phone and requested time
                // come only from getOrderContact here, with no member override as in statement.
                OrderContact orderContact = helper.getOrderContact(orderCode);
                outName = orderContact.getName();
                address = orderContact.getAddress();
                outPhone = orderContact.getTel();
                outTime = orderContact.getTime();
            } else {
                int did = orderingInfo.getDeskId();
                // Same desk-id rules as in statement. An order on desk -113 also reads its dishes
                // through getOrderDishByMerger below.
                if (did == -111 || did == 0 || did == -113 || did == -114) { //多台位or 转台
                    if (did == -114) {  //快餐打印餐牌号
                        desknames = orderingInfo.getNum();
                        address = "-114";
                    } else {
                        String ds = orderingInfo.getDeskIds();
                        if (OtherUtil.isNullOrEmpty(ds)) {
                            desknames = "";
                        } else {
                            String[] de = ds.split(",");
                            desknames = "";
                            for (int i = 0; i < de.length; i++) {
                                DesksInfo desk = helper.getDeskById(Integer.parseInt(de[i]));
                                desknames = desknames + "," + (desk == null ? "" : desk.getName());
                            }
                            desknames = desknames.substring(1);
                        }
                    }
                } else { //单台位
                    DesksInfo dInfo = helper.getDeskById(orderingInfo.getDeskId()); //获取台位名称
                    desknames = dInfo == null ? "" : dInfo.getName();
                }
            }
            createTime = orderingInfo.getDate();
            realName = orderingInfo.getData1();
            // 获取订单菜品
            if (isAddDish) {
                if (type == 41) {
                    dishList = helper.getOrderDishTui(orderCode);
                } else {
                    dishList = helper.getOrderDishAdd(orderCode);
                    for (OrderDish od : dishList) {
                        LogAndToast.i(" kk ===="+od.getOrderCode());
                    }
                }
            } else {
                if (orderingInfo.getDeskId() == -113) {
                    dishList = helper.getOrderDishByMerger(orderCode);
                } else {
                    dishList = helper.getOrderDish(orderCode);
                }
            }
            // This is the same list object that statement later receives, so the set-meal children
            // attached below reach statement too.
            List<OrderDish> tempList = dishList;
            if (dishList != null) {
                for (int i = 0; i < dishList.size(); i++) {
                    OrderDish dish = dishList.get(i);
                    // Every listed dish is written back with updateJiacai2(0, data1, orderCode),
                    // and for type 41 also with updateTuicai. This happens before any slip is
                    // built, so the writes take place even when no record is saved later.
                    helper.updateJiacai2(0, dish.getData1(),orderCode);
                    if (type == 41) {
                        helper.updateTuicai(0, dish.getData1(),orderCode);
                    }
                    DishInfo dishInfo = helper.getDishById(dish.getDishId());
                    int kitid = dishInfo.getKitId();
                    // data7 equal to 1 marks a set meal. Its own kitchen is not added to kidList;
                    // the kitchens of its chosen sub-dishes are added below. kidList keeps
                    // first-seen order without duplicates.
                    if (dishInfo.getData7() != 1) {
                        if (!kidList.contains(kitid)) {
                            kidList.add(kitid);
                        }
                    }
                    // data1 must parse as a long. It also serves as the choice key here and as a
                    // time in milliseconds at the end of the kitchen loop.
                    List<SetMealGroupDishCoosed> coosedList = helper.getSetMealGroupChooseDishes(dish.getDishId(), Long.parseLong(dish.getData1()));
                    if (coosedList != null) {
                        List<OrderDish> setMealsDishesss = new ArrayList<>();
                        for (SetMealGroupDishCoosed smgdc : coosedList) {
                            LogAndToast.i("套餐 菜品 id  ---" + (int) smgdc.getSubDishId());
                            DishInfo dishInfo_c = helper.getDishById((int) smgdc.getSubDishId());
                            int kit_id = dishInfo_c.getKitId();
                            if (!kidList.contains(kit_id)) {
                                kidList.add(kit_id);
                            }
                            // Each chosen sub-dish becomes an OrderDish carrying its id, the
                            // choice's orderCode, the sub-dish record's isDiscount flags, its
                            // taste and its tag. These copies are what the kitchen and pass loops
                            // print.
                            OrderDish mealDish = new OrderDish();
                            mealDish.setDishId((int) smgdc.getSubDishId());
                            mealDish.setOrderCode(smgdc.getOrderCode());
                            mealDish.setIsDiscount(dishInfo_c.getIsDiscount());
                            mealDish.setNums(smgdc.getDishNum() + "");
                            // foodUnits of a sub-dish is its count times the parent quantity,
                            // followed by the sub-dish unit name. Example: 2 per set and 3 sets
                            // with unit 份 give "6份". The parent quantity may use a comma as
                            // decimal mark, such as "1,5", and whole counts print without decimals.
                            mealDish.setFoodUnits(formatCount(smgdc.getDishNum() * Double.parseDouble(dish.getNums().replace(",", "."))) + dishInfo_c.getUnitCodename());
                            mealDish.setIsInSetMeal(true);//是套餐中的菜
                            mealDish.setTastes(smgdc.getDishTaste());//口味
                            mealDish.setData1(String.valueOf(smgdc.getDishTag()));
                            setMealsDishesss.add(mealDish);
                        }
                        dish.setSetMealDishes(setMealsDishesss);
                    }
                }
            }

            // sb holds one text buffer per kitchen, in kidList order. sbArray collects JSON
            // objects and is replaced for each kitchen, so it only ever holds the current
            // kitchen's dishes.
            StringBuffer[] sb = new StringBuffer[kidList.size()];
            JSONArray sbArray = new JSONArray();
            StringBuffer ccSB = new StringBuffer();
            // theIP keeps a non-empty id text from its default or from the constructor, so this
            // block runs whenever theIP was not cleared elsewhere.
            if (!OtherUtil.isNullOrEmpty(theIP)) {
                boolean is80 = helper.kitIs80(theIP);

                // Both widths use 25, so only the column layout below differs between 80-wide and
                // narrow printers.
                if (is80) {
                    empCount = 25;

                } else {
                    empCount = 25;

                }
                // Cashier types write 项目, then 17 spaces and the column names, then a rule of 40
                // dashes when 80 wide or 32 when narrow. Other types get only 项目 and a 12-dash
                // rule above the dish list.
                ccSB.append("项目");
                if (type == 31 || type == 32 || type == 3) {
                    for (int i = 0; i < empCount - 8; i++) {
                        ccSB.append(" ");
                    }
                    if (is80) {
                        ccSB.append(" 数量   单价   金额   折后");
                    } else {
                        ccSB.append("数量  小计");
                    }
                    ccSB.append("\r\n");
                    if (is80) {
                        for (int i = 0; i < empCount + 15; i++) {
                            ccSB.append("-");
                        }

                    } else {
                        for (int i = 0; i < empCount + 7; i++) {
                            ccSB.append("-");
                        }
                    }
                    ccSB.append("\r\n");
                } else {
                    ccSB.append("\r\n");
                    for (int i = 0; i < empCount - 13; i++) {
                        ccSB.append("-");
                    }
                    ccSB.append("\r\n");
                }
                // zongjia sums each line's xiaoji and srcZ sums the discounted totals srcP.
                // isPrint becomes true once ccSB receives a dish line and is the switch for every
                // pass slip below.
                double zongjia = 0;
                double srcZ = 0;
                boolean isPrint = false;
                // The outer loop runs once per kitchen and re-walks every dish each time. ccSB is
                // built only on the first pass, so an order whose dishes yield no kitchen id gets
                // only the header and no pass slips.
                for (int k = 0; k < kidList.size(); k++) {
                    int kit = kidList.get(k);

                    KitPrintInfo kitPrintInfo = helper.getkit(kit);
                    StringBuilder sbForDish = new StringBuilder();
                    sb[k] = new StringBuffer();
                    sbArray = new JSONArray();
                    String mark = "";
                    double fenji = 0;//分计
                    for (int i = 0; i < dishList.size(); i++) {
                        OrderDish dish = dishList.get(i);
                        DishInfo dishInfo = helper.getDishById(dish.getDishId());
                        sbForDish.setLength(0);
                        if (type == 41) {
                            dish.setData8(0);
                        }
                        LogAndToast.i("dish-------" + dishInfo.getName() + "---- " + kit + "---- " + type);
                        // First pass only: cashier types 31, 32, 3 and 33 write priced lines, and
                        // any other type writes the pass list of names, units and tastes.
                        if (k == 0) { //第一遍循环总单
                            String name = dishInfo.getName();
                            String more = "";
                            int l = 0;
                            int le = name.length();
                            String str = name;
                            if (!OtherUtil.isNullOrEmpty(dish.getData6())) {//是否有优惠
                                le += 7;
                                str += "1234567";
                            }
                            for (int j = 0; j < le; j++) {
                                char temp = str.charAt(j);
                                if ((temp >= 65 && temp <= 90) || (temp >= 97 && temp <= 122) || (temp >= 48 && temp <= 57)) {
                                    l += 1;
                                } else {
                                    l += 2;
                                }
                            }
                            double srcP = 0;
                            // When element 10 of the stored settings equals 1, dishes whose unit
                            // code is AppContext.TIME_UNIT_CODE get their price passed through
                            // Arith.chu(price, 60) before it is multiplied by the count.
                            int exact = myShared.getMs()[10];//时间计费方式
                            if (type == 31 || type == 32 || type == 3 || type == 33) {
                                if (!mark.equals("") && !mark.equals(dish.getOrderCode())) {
                                    ccSB.append("小计");
                                    for (int j = 0; j < empCount - 4; j++) {
                                        ccSB.append(" ");
                                    }
                                    ccSB.append("￥" + Arith.jian(zongjia, fenji));
                                    ccSB.append("\r\n");
                                    for (int j = 0; j < empCount + 10; j++) {
                                        ccSB.append("-");
                                    }
                                    ccSB.append("\r\n");
                                    fenji = zongjia;
                                }
                                ccSB.append(name);
                                StringBuffer emptyStr = new StringBuffer();
                                int tmpInt = 2;
                                // Time-unit dishes reserve 5 columns instead of 2. Example: "宫保鸡丁"
                                // has l = 8 and gets 25 - 8 - 2 = 15 spaces; with a discount l
                                // becomes 15 and the padding 8 spaces.
                                if (dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE) tmpInt = 5;
                                for (int k1 = 0; k1 < empCount - l - tmpInt; k1++) {
                                    emptyStr.append(" ");
                                }
                                // The count is rebuilt from the comma parts: "2" gives 2.0 and
                                // "1,5" gives 1.5. Any parts after the second comma are ignored.
                                String[] num = dish.getNums().split(",");
                                double c = 0;
                                if (num.length == 1) {
                                    c = Double.parseDouble(num[0]);
                                } else {
                                    c = Double.parseDouble(num[0] + "." + num[1]);
                                }
                                double xiaoji = 0;
                                if (exact == 1 && dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE) {
                                    xiaoji = Arith.cheng(Arith.chu(dish.getTimePrice(), 60), c);
                                } else {
                                    xiaoji = Arith.cheng(dish.getTimePrice(), c);
                                }
                                String yj = dish.getData6();
                                if (!OtherUtil.isNullOrEmpty(yj)) { //有优惠
                                    double zk = Arith.chu(dish.getTimePrice(), Double.parseDouble(yj), 2) * 10;
                                    String s = Arith.round(zk, 2) + "";
                                    if (zk % 1 == 0) {
                                        s = (long) zk + "";
                                    }
                                    if (s.equals("10") || s.equals("0") || !OtherUtil.isNullOrEmpty(more)) {
                                        if (s.equals("0")) {
                                            ccSB.append("（赠送）");
                                        } else {
                                            ccSB.append("      ");
                                            if (Double.parseDouble(s) < 10) {
                                                ccSB.append("  ");
                                            }
                                        }
                                    } else {
                                        ccSB.append("（" + s + "折）");
                                    }
                                    ccSB.append(emptyStr);
                                    // A discounted line shows the label, the padding and the
                                    // units. An 80-wide printer then adds the data6 price and
                                    // srcP, and xiaoji comes last. Unlike statement, xiaoji stays
                                    // the undiscounted total here.
                                    ccSB.append(dish.getFoodUnits() + "   ");
                                    if (exact == 1 && dishInfo.getUnitCode() == AppContext.TIME_UNIT_CODE) {
                                        srcP = Arith.cheng(Arith.chu(Double.parseDouble(yj), 60), c);
                                    } else {
                                        srcP = Arith.cheng(Double.parseDouble(yj), c);
                                    }
                                    if (is80) {
                                        ccSB.append(dish.getData6() + "   ");
                                        ccSB.append(srcP + "  ");
                                    }
                                    ccSB.append(xiaoji + "\r\n");
                                    LogAndToast.i("-----ssssssss" + xiaoji);
                                    if (!OtherUtil.isNullOrEmpty(more)) {
                                        ccSB.append(more);
                                        if (s.equals("10") || s.equals("0")) {
                                            if (s.equals("0")) {
                                                ccSB.append("（赠送）");
                                            }
                                        } else {
                                            ccSB.append("（" + s + "折）");
                                        }
                                        ccSB.append("\r\n");
                                    }
                                } else {
                                    ccSB.append(emptyStr);
                                    ccSB.append(dish.getFoodUnits() + "    ");
                                    ccSB.append(xiaoji + "\r\n");
                                }
                                zongjia = Arith.jia(zongjia, xiaoji);
                                // srcP stays 0 for dishes without a discount price, so srcZ sums
                                // only the discounted lines. It is shown only in the 80-wide 总计
                                // row.
                                srcZ = Arith.jia(srcZ, srcP);
                                mark = dish.getOrderCode();
                                isPrint = true;
                                // 判断是否是最后一道菜品
                                LogAndToast.i("i:" + i + "  data5:" + dish.getData5());
                                // As in statement, the last group's 小计 is printed only when the
                                // final dish has non-empty data5.
                                if (i == dishList.size() - 1) {
                                    if (!OtherUtil.isNullOrEmpty(dish.getData5())) {
                                        ccSB.append("小计");
                                        for (int j = 0; j < empCount - 4; j++) {
                                            ccSB.append(" ");
                                        }
                                        ccSB.append("￥" + Arith.jian(zongjia, fenji));
                                        ccSB.append("\r\n");
                                        for (int j = 0; j < empCount + 10; j++) {
                                            ccSB.append("-");
                                        }
                                        ccSB.append("\r\n");
                                        fenji = zongjia;
                                    }
                                }

                            } else {
                                // 传菜总单：只列菜名、份量和口味
                                if (dishInfo.getData7() == 1 && dish.getSetMealDishes() != null) {
                                    boolean needPrintSetMealTitle = true;
                                    for (OrderDish setMealDish : dish.getSetMealDishes()) {
                                        if ((setMealDish.getIsDiscount() & 2) == 2) {
                                            isPrint = true;
                                            DishInfo setMealDishInfo = helper.getDishById(setMealDish.getDishId());
                                            if ((setMealDishInfo.getIsDiscount() & 2) == 2) {
                                                if (needPrintSetMealTitle) {
                                                    ccSB.append("(套)" + dishInfo.getName() + "\n");
                                                    needPrintSetMealTitle = false;
                                                }
                                                ccSB.append("->" + setMealDishInfo.getName() + "(" + setMealDish.getFoodUnits() + ")\n");
                                                if (!OtherUtil.isNullOrEmpty(setMealDish.getTastes())) {
                                                    ccSB.append(setMealDish.getTastes() + "\n");
                                                }
                                            }
                                        }
                                    }
                                }
                                if (dishInfo.getData7() != 1 && (dish.getIsDiscount() & 2) == 2) {
                                    if (type == 41) {
                                        ccSB.append(name + "(" + dish.getData2() + ")\r\n" + dish.getStrTui() + "\r\n");
                                    } else {
                                        ccSB.append(name + "(" + dish.getFoodUnits() + ")\n");
                                    }
                                    if (!OtherUtil.isNullOrEmpty(dish.getTastes())) {
                                        ccSB.append(dish.getTastes() + "\n");
                                    }
                                    isPrint = true;
                                }
                            }
                            LogAndToast.i("print::" + name);
                        }

                        // Both header flags are declared inside the dish loop, so each set meal's
                        // "(套)name" header is written once into sb[k] and once into sbForDish.
                        boolean IsNeedPrintSetMealTitleForAll = true;
                        if (dishInfo.getData7() == 1 && type != 41) {//是不是套餐
                            boolean IsNeedPrintSetMealTitleForSet = true;
                            // A set meal with no stored choices has no sub-dish list, and this
                            // loop needs one. Only sub-dishes whose dish record has bit 4, that
                            // belong to this kitchen, and whose kitchen has a non-zero data9 are
                            // printed.
                            for (OrderDish setMealDish : dish.getSetMealDishes()) {
                                DishInfo setMealDishInfo = helper.getDishById(setMealDish.getDishId());
                                if ((setMealDishInfo.getIsDiscount() & 4) == 4) {//该菜品是否需要出品打印
                                    if (kitPrintInfo.getKid() == setMealDishInfo.getKitId() && kitPrintInfo.getData9() != 0) {
                                        LogAndToast.i("2222222222222222222222 " + setMealDishInfo.getName() + "  ===" + type + " 1111 " + kitPrintInfo.getData9() + " == " + kitPrintInfo.getName());
                                        if (IsNeedPrintSetMealTitleForAll) {
                                            String setMealName = "(套)" + dishInfo.getName() + "\n";
                                            sb[k].append(setMealName);
                                            IsNeedPrintSetMealTitleForAll = false;
                                        }
                                        if (IsNeedPrintSetMealTitleForSet) {
                                            sbForDish.append("(套)" + dishInfo.getName() + "\n");
                                            IsNeedPrintSetMealTitleForSet = false;
                                        }
                                        // data9 bit 1 adds the sub-dish to sb[k], which is stored
                                        // as the 出品总单 after the dish loop. Bit 2, for types 1, 12, 4
                                        // and 41, stores a separate 出品分单 for this sub-dish right away.
                                        if ((kitPrintInfo.getData9() & 1) == 1) {//套餐分单
                                            sb[k].append("->" + setMealDishInfo.getName() + "(" + setMealDish.getFoodUnits() + ")" + "\n");
                                            if (!OtherUtil.isNullOrEmpty(setMealDish.getTastes())) {
                                                if (setMealDish.getTastes().equals("")) {
                                                    sb[k].append("" + "\r\n");
                                                } else {
                                                    sb[k].append("" + setMealDish.getTastes() + "\r\n");
                                                }
                                            }
                                        }
                                        if ((kitPrintInfo.getData9() & 2) == 2 && (type == 1 || type == 12 || type == 4 || type == 41)) {//商品分单
                                            StringBuilder sbchuan = new StringBuilder();
                                            String setMealName = "(套)" + dishInfo.getName() + "\n";
                                            sbchuan.append(setMealName);
                                            sbchuan.append("->" + setMealDishInfo.getName() + "(" + setMealDish.getFoodUnits() + ")" + "\n");
                                            if (!OtherUtil.isNullOrEmpty(setMealDish.getTastes())) {
                                                if (setMealDish.getTastes().equals("")) {
                                                    sbchuan.append("" + "\r\n");
                                                } else {
                                                    sbchuan.append("" + setMealDish.getTastes() + "\r\n");
                                                }
                                            }
                                            // Split-slip title: the kitchen name plus 出品分单, with
                                            // the 外卖 prefix and the customer name as desk for
                                            // takeout, and （加） for type 4. Type 41 replaces it
                                            // with the kitchen name plus 退菜, adding （外卖） for
                                            // takeout. Example: kitchen 热菜, takeout, type 4 →
                                            // 外卖热菜出品分单（加）.
                                            title = kitPrintInfo.getName() + "出品分单";
                                            if (isTakeout) {
                                                title = "外卖" + title;
                                                desknames = outName;
                                            }
                                            if (type == 4) {
                                                title += "（加）";
                                            }
                                            if (type == 41) {
                                                title = kitPrintInfo.getName() + "退菜";
                                                if (isTakeout) {
                                                    title += "（外卖）";
                                                    desknames = outName;
                                                }
                                            }
                                            int kitType = kitPrintInfo.getData8();
                                            if (orderingInfo.getData1() != null) {
                                                oper = orderingInfo.getData1();
                                            } else {
                                                oper = helper.getOperName(AppContext.MANAGER_ID);
                                            }
                                            // sbForDish already holds the set header, so this
                                            // check passes once a sub-dish matched. The body is
                                            // first set from sb[k], or from the JSON when data8 is
                                            // 1, then replaced by sbchuan. The saved slip
                                            // therefore lists only this one sub-dish, under its
                                            // set-meal name.
                                            if (!OtherUtil.isNullOrEmpty(sbForDish + "")) {

                                                // 生成PrintInfo对象保存到本地数据库中
                                                PrintInfo printInfo = new PrintInfo();
                                                printInfo.setTitle(title + chongda);
                                                printInfo.setBody(sb[k] + "");
                                                if (kitType == 1) {
                                                    printInfo.setBody(sbArray + "");
                                                }
                                                printInfo.setDesk(desknames);
                                                printInfo.setOper(oper);
                                                printInfo.setOrderCode(orderCode);
                                                printInfo.setType(1);
                                                printInfo.setIsPrint(0);
                                                // The delivery time is appended to createTime only
                                                // on the first slip of the instance. createTime is
                                                // printed only for non-takeout orders, because
                                                // takeout slips show the customer's time instead.
                                                if (!outTime.equals("")) {
                                                    if (!isAddCTime) {
                                                        createTime = createTime + "\n送达时间：" + outTime;
                                                        isAddCTime = true;
                                                    }
                                                }
                                                if (orderingInfo.getType() == 3) {
                                                    printInfo.setTime(orderingInfo.getClientTime());
                                                } else {
                                                    if (type == 41) {
                                                        printInfo.setTime(OtherUtil.getYMDHM());
                                                    } else {
                                                        printInfo.setTime(createTime);
                                                    }
                                                }
                                                printInfo.setPhone(outPhone);
                                                printInfo.setAddress(address);
                                                printInfo.setFoot(remark);
                                                OrderMember mem = helper.getOrderMember(orderCode);
                                                if (mem != null) {
                                                    printInfo.setTop(mem.getData3()); // 会员名称
                                                }

                                                printInfo.setBody(sbchuan.toString());
                                                if (outName.equals("")) {
                                                    printInfo.setDesk(desknames);
                                                } else {
                                                    printInfo.setDesk(outName);
                                                }
                                                String foot = remark;
                                                printInfo.setFoot(foot);
                                                printInfo.setOper(oper);
                                                printInfo.setOrderCode(orderCode);
                                                printInfo.setIsPrint(0);
                                                if (orderingInfo.getType() == 3) {
                                                    printInfo.setTime(orderingInfo.getClientTime());
                                                } else {
                                                    if (type == 41) {
                                                        printInfo.setTime(OtherUtil.getYMDHM());
                                                    } else {
                                                        printInfo.setTime(createTime);
                                                    }
                                                }
                                                // Split slips go to the kitchen's own id, not to
                                                // theIP, and are saved with record type 1.
                                                printInfo.setPrintIp(kitPrintInfo.getKid() + "");
                                                printInfo.setPhone(outPhone);
                                                printInfo.setAddress(address);
                                                OrderMember member = helper.getOrderMember(orderCode);
                                                if (member != null) {
                                                    printInfo.setTop(member.getData3());
                                                }
                                                helper.savePrint(printInfo);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A plain dish joins kitchen k when its kitchen id equals kit and the
                            // order dish's own isDiscount has bit 4. Set-meal sub-dishes test bit
                            // 4 on the dish record instead.
                            if (kit == dishInfo.getKitId() && (dish.getIsDiscount() & 4) == 4) {
                                // One JSON object per dish feeds the body for kitchens whose data8
                                // is 1. The quantity uses a dot as decimal mark, and reNum comes
                                // from data2 through StringUtils.delCN, with null turned into
                                // empty text. A JSONException is only logged, and the text lines
                                // below are still added.
                                JSONObject object = new JSONObject();
                                try {
                                    object.put("dishId", dishInfo.getDishId());
                                    object.put("unitName", dishInfo.getUnitCodename());
                                    object.put("num", dish.getNums().replace(",", "."));
                                    object.put("taste", dish.getTastes());
                                    object.put("return", dish.getStrTui());
                                    object.put("id", dish.getId());
                                    object.put("timeMillis", dish.getData1());
                                    object.put("dishName", dishInfo.getName());
                                    String d2 = dish.getData2();
                                    if (OtherUtil.isNullOrEmpty(d2)) {
                                        d2 = "";
                                    }
                                    object.put("reNum", StringUtils.delCN(d2));
                                    sbArray.put(object);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // sb[k] gathers all dishes for this kitchen's summary, while
                                // sbForDish holds just this dish for its split slip. For type 41,
                                // the count in data2 and the return text go into sb[k] only, so
                                // the split slip shows only the name and tastes.
                                sb[k].append(dishInfo.getName());
                                sbForDish.append(dishInfo.getName());
                                if (type == 41) {
                                    sb[k].append("（" + dish.getData2() + ")" + "\r\n" + dish.getStrTui() + "\r\n");
                                } else {
                                    sb[k].append("（" + dish.getFoodUnits() + "）" + "\r\n");
                                    sbForDish.append("（" + dish.getFoodUnits() + "）" + "\r\n");
                                }
                                if (!OtherUtil.isNullOrEmpty(dish.getTastes())) {
                                    if (dish.getTastes().equals("")) {
                                        sb[k].append("" + "\r\n");
                                        sbForDish.append("" + "\r\n");
                                    } else {
                                        sb[k].append("" + dish.getTastes() + "\r\n");
                                        sbForDish.append("" + dish.getTastes() + "\r\n");
                                    }
                                }
                                // Operator for this dish: the part of data3 before the first
                                // comma, or all of data3. A number is looked up with getOperName,
                                // other text is used as is, and an empty value falls back to
                                // realName. Example: data3 "12,5" → operator id 12.
                                String managerId = "";
                                if (!OtherUtil.isNullOrEmpty(dish.getData3())) {
                                    String[] data3 = dish.getData3().split(",");
                                    if (data3.length > 1) {
                                        managerId = data3[0];
                                    } else {
                                        managerId = dish.getData3();
                                    }
                                }
                                if (OtherUtil.isNullOrEmpty(managerId)) {
                                    oper = realName;
                                } else {
                                    try {
                                        int mid = Integer.parseInt(managerId);
                                        oper = helper.getOperName(mid);
                                    } catch (NumberFormatException e) {
                                        oper = managerId;
                                    }
                                }
                                // Per-dish split slips are made for types 1, 12, 4 and 41 only,
                                // and only on kitchens with data8 other than 1 and with data9 bit
                                // 2. The body ends up as sbForDish, so a JSON kitchen never gets a
                                // split slip from this branch.
                                if (kitPrintInfo != null) {
                                    if (type == 1 || type == 12 || type == 4 || type == 41) {
                                        if (kitPrintInfo.getData8() != 1) {
                                            if ((kitPrintInfo.getData9() & 2) == 2) {
                                                title = kitPrintInfo.getName() + "出品分单";
                                                if (isTakeout) {
                                                    title = "外卖" + title;
                                                    desknames = outName;
                                                }
                                                if (type == 4) {
                                                    title += "（加）";
                                                }
                                                if (type == 41) {
                                                    title = kitPrintInfo.getName() + "退菜";
                                                    if (isTakeout) {
                                                        title += "（外卖）";
                                                        desknames = outName;
                                                    }
                                                }
                                                int kitType = kitPrintInfo.getData8();
                                                if (!OtherUtil.isNullOrEmpty(sbForDish + "")) {

                                                    // 生成PrintInfo对象保存到本地数据库中
                                                    PrintInfo printInfo = new PrintInfo();
                                                    printInfo.setTitle(title + chongda);
                                                    printInfo.setBody(sb[k] + "");
                                                    if (kitType == 1) {
                                                        printInfo.setBody(sbArray + "");
                                                    }
                                                    printInfo.setDesk(desknames);
                                                    printInfo.setOper(oper);
                                                    printInfo.setOrderCode(orderCode);
                                                    printInfo.setType(1);
                                                    printInfo.setIsPrint(0);
                                                    if (!outTime.equals("")) {
                                                        if (!isAddCTime) {
                                                            createTime = createTime + "\n送达时间：" + outTime;
                                                            isAddCTime = true;
                                                        }
                                                    }
                                                    if (orderingInfo.getType() == 3) {
                                                        printInfo.setTime(orderingInfo.getClientTime());
                                                    } else {
                                                        if (type == 41) {
                                                            printInfo.setTime(OtherUtil.getYMDHM());
                                                        } else {
                                                            printInfo.setTime(createTime);
                                                        }
                                                    }
                                                    // Printer id is the kitchen id itself.
                                                    printInfo.setPrintIp(kit + "");
                                                    printInfo.setPhone(outPhone);
                                                    printInfo.setAddress(address);
                                                    printInfo.setFoot(remark);
                                                    OrderMember member = helper.getOrderMember(orderCode);
                                                    if (member != null) {
                                                        printInfo.setTop(member.getData3());
                                                    }
                                                    printInfo.setBody(sbForDish.toString());
                                                    helper.savePrint(printInfo);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // After each dish, createTime becomes that dish's data1 time. Later slips
                        // and the next kitchen pass therefore show the time of the last processed
                        // dish instead of the order date, and any appended delivery time is
                        // dropped. Empty data1 keeps the previous value.
                        if (!dish.getData1().equals("")) {
                            createTime = OtherUtil.getYMDHM(Long.parseLong(dish.getData1()));
                        }
                    }
                    LogAndToast.i("print:sb:\n" + ccSB);
                    // The kitchen summary (出品总单) is saved once per kitchen after its dishes, when
                    // data9 bit 1 is set and data8 is not 1, and only if sb[k] has text. Example:
                    // data9 3 gives split slips plus a summary, 1 a summary only, and 2 split
                    // slips only.
                    if (kitPrintInfo != null) {
                        if (type == 1 || type == 12 || type == 4 || type == 41) {
                            if (kitPrintInfo.getData8() != 1) {
                                if ((kitPrintInfo.getData9() & 1) == 1) {//套餐分单
                                    title = kitPrintInfo.getName() + "出品总单";
                                    if (isTakeout) {
                                        title = "外卖" + title;
                                        desknames = outName;
                                    }
                                    if (type == 4) {
                                        title += "（加）";
                                    }
                                    if (type == 41) {
                                        title = kitPrintInfo.getName() + "退菜";
                                        if (isTakeout) {
                                            title += "（外卖）";
                                            desknames = outName;
                                        }
                                    }
                                    int kitType = kitPrintInfo.getData8();
                                    if (!OtherUtil.isNullOrEmpty(sb[k] + "")) {

                                        // 生成PrintInfo对象保存到本地数据库中
                                        PrintInfo printInfo = new PrintInfo();
                                        printInfo.setTitle(title + chongda);
                                        printInfo.setBody(sb[k] + "");
                                        if (kitType == 1) {
                                            printInfo.setBody(sbArray + "");
                                        }
                                        printInfo.setDesk(desknames);
                                        if (orderingInfo.getData1() != null) {
                                            oper = orderingInfo.getData1();
                                        } else {
                                            oper = helper.getOperName(AppContext.MANAGER_ID);
                                        }
                                        printInfo.setOper(oper);
                                        printInfo.setOrderCode(orderCode);
                                        printInfo.setType(1);
                                        printInfo.setIsPrint(0);
                                        if (!outTime.equals("")) {
                                            if (!isAddCTime) {
                                                createTime = createTime + "\n送达时间：" + outTime;
                                                isAddCTime = true;
                                            }
                                        }
                                        if (orderingInfo.getType() == 3) {
                                            printInfo.setTime(orderingInfo.getClientTime());
                                        } else {
                                            if (type == 41) {
                                                printInfo.setTime(OtherUtil.getYMDHM());
                                            } else {
                                                printInfo.setTime(createTime);
                                            }
                                        }
                                        printInfo.setPrintIp(kit + "");
                                        printInfo.setPhone(outPhone);
                                        printInfo.setAddress(address);
                                        printInfo.setFoot(remark);
                                        OrderMember member = helper.getOrderMember(orderCode);
                                        if (member != null) {
                                            printInfo.setTop(member.getData3());
                                        }
                                        helper.savePrint(printInfo);
                                    }
                                }
                            }
                        }
                    }
                }
                // Type 33 summary: 总计 from zongjia, an optional delivery fee, then 应收 from the fee
                // plus zongjia and 实收 from the order's ShMoney. Any prepaid amounts and the stored
                // bottom text follow. yingshou and shishou are overwritten from the order here.
                if (type == 33) {
                    if (orderingInfo.getData1() != null) {
                        oper = orderingInfo.getData1();
                    } else {
                        oper = helper.getOperName(AppContext.MANAGER_ID);
                    }
                    ccSB.append("总计");
                    for (int j = 0; j < empCount - 4; j++) {
                        ccSB.append(" ");
                    }
                    ccSB.append("￥" + zongjia + "\r\n");
                    for (int j = 0; j < empCount + 10; j++) {
                        ccSB.append("-");
                    }
                    String tm = orderingInfo.getData5();
                    if (tm == null || tm.equals("")) {
                        tm = "0";
                    }
                    if (Double.parseDouble(tm) > 0) {//有外卖费
                        ccSB.append("\r\n外卖费");
                        for (int j = 0; j < empCount - 4; j++) {
                            ccSB.append(" ");
                        }
                        ccSB.append("￥" + orderingInfo.getData5() + "\r\n");
                        for (int j = 0; j < empCount + 10; j++) {
                            ccSB.append("-");
                        }
                    }
                    // Type 33 needs a checkout record for the order, and the prepaid details come
                    // from the advance record when one exists.
                    CheckOutInfo ckinfo = helper.getCKInfo(orderCode);
                    ckinfo.getData1();
                    AdvanceInfo advinfo = helper.getAdvInfo(orderCode);//预结账
                    // The stored yingshou comes from the order price and the fee, while the
                    // printed 应收 adds the fee to the summed zongjia. The two figures can differ.
                    yingshou = (Arith.jia(orderingInfo.getPrice(), Double.parseDouble(tm))) + "";
                    shishou = orderingInfo.getShMoney() + "";
                    ccSB.append("\n应收：￥" + (Double.parseDouble(tm) + zongjia) + "   实收：￥" + shishou);
                    if (advinfo != null) {//预结金额
                        if (advinfo.getPayShop() > 0) {
                            ccSB.append("\n591店铺余额支付：" + (advinfo.getPayShop()) + "");
                        }
                        if (advinfo.getPay591() > 0) {
                            ccSB.append("\n591余额支付：" + (advinfo.getPay591()) + "");
                        }
                        if (advinfo.getPayAlipay() > 0) {
                            ccSB.append("\n支付宝支付：" + (advinfo.getPayAlipay()) + "");
                        }
                        if (Arith.jia(advinfo.getData3(), advinfo.getWxBarcode()) > 0) {
                            ccSB.append("\n微信支付：" + (Arith.jia(advinfo.getData3(), advinfo.getWxBarcode())) + "");
                        }
                    }
                    // The bottom text from print_bottom_info is appended when that file yields
                    // text.
                    String cache = CacheFile.readSDFile("print_bottom_info");
                    if (cache != null) {
                        ccSB.append("\n");
                        ccSB.append(cache);
                    }
                }
                // Operator is refreshed from the order only when AppContext.MANAGER_ID is 0.
                // Otherwise oper keeps what the kitchen loop or an earlier call left.
                if (type == 31 || type == 32 || type == 3) {
                    if (AppContext.MANAGER_ID == 0) {
                        if (orderingInfo.getData1() != null) {
                            oper = orderingInfo.getData1();
                        } else {
                            oper = helper.getOperName(AppContext.MANAGER_ID);
                        }
                    }
                    // The 总计 row is skipped for the "-4" delivery footer. An 80-wide printer
                    // writes 31 spaces, then srcZ and zongjia; a narrow one writes 21 spaces, then
                    // ￥ and zongjia.
                    if (!yingshou.equals("-4")) {
                        ccSB.append("总计");
                        if (is80) {
                            for (int j = 0; j < empCount + 6; j++) {
                                ccSB.append(" ");
                            }
                            ccSB.append(srcZ + "  " + zongjia + "\r\n");
                        } else {
                            for (int j = 0; j < empCount - 4; j++) {
                                ccSB.append(" ");
                            }
                            ccSB.append("￥" + zongjia + "\r\n");
                        }
                    }
                    if (is80) {
                        for (int j = 0; j < empCount + 15; j++) {
                            ccSB.append("-");
                        }

                    } else {
                        for (int j = 0; j < empCount + 7; j++) {
                            ccSB.append("-");
                        }
                    }
                    // Here the fee prints as the raw data5 text without ￥. Only when it is
                    // positive does a second rule follow.
                    String tm = orderingInfo.getData5();
                    if (tm == null || tm.equals("")) {
                        tm = "0";
                    }
                    if (Double.parseDouble(tm) > 0) {//有外卖费
                        ccSB.append("\r\n外卖费");
                        for (int j = 0; j < empCount - 4; j++) {
                            ccSB.append(" ");
                        }
                        ccSB.append("" + orderingInfo.getData5() + "\r\n");
                        if (is80) {
                            for (int j = 0; j < empCount + 15; j++) {
                                ccSB.append("-");
                            }

                        } else {
                            for (int j = 0; j < empCount + 7; j++) {
                                ccSB.append("-");
                            }
                        }
                    }

                    // Type 3 always adds （重打） to the title, on top of chongda if printAge ran.
                    if (type == 3) {
                        title = title + "（重打）";
                    }
                    // Footer by yingshou marker: "-1" writes 对账单, "-2" writes 二维码结算, and "-4"
                    // writes 应收 (fee plus zongjia) and 配送单. Any other value prints the payment
                    // breakdown from the checkout record.
                    if (yingshou.equals("-1")) {
                        ccSB.append("\n对账单");
                    } else if (yingshou.equals("-2")) {
                        ccSB.append("\n二维码结算");
                    } else if (yingshou.equals("-4")) {
                        LogAndToast.i("配送单  配送单  " + type);
                        ccSB.append("\n应收");
                        for (int j = 0; j < empCount - 4; j++) {
                            ccSB.append(" ");
                        }
                        ccSB.append(Double.parseDouble(tm) + zongjia);
                        ccSB.append("\n\n配送单" + "\n");
                    } else {
                        CheckOutInfo ckinfo = helper.getCKInfo(orderCode);
                        double xianjin = ckinfo.getCash();
                        double shuaka = ckinfo.getCard();
                        double huiyuan = ckinfo.getBalances();
                        double qita = ckinfo.getFree();
                        double youhuiquan = ckinfo.getCoupons();
                        double preesay = ckinfo.getData2();
                        LogAndToast.i("upfront:--- " + preesay);
                        yingshou = (Arith.jia(orderingInfo.getPrice(), Double.parseDouble(tm))) + "";
                        shishou = orderingInfo.getShMoney() + "";
                        ccSB.append("\n应收：￥" + (Double.parseDouble(tm) + zongjia) + "   ");
                        String strShishou = "实收：￥" + shishou + "";
                        ccSB.append(strShishou);
                        // Type 3 shows only 应收 and 实收. The other cashier types add prepaid
                        // amounts, member use, cash, card, coupon and other payments, each only
                        // when above zero.
                        if (type != 3) {
                            AdvanceInfo advinfo = helper.getAdvInfo(orderCode);//预结账
                            if (advinfo != null) {
                                if (advinfo.getPayShop() > 0) {
                                    ccSB.append("\n591店铺余额支付：" + (advinfo.getPayShop()) + "");
                                }
                                if (advinfo.getPay591() > 0) {
                                    ccSB.append("\n591余额支付：" + (advinfo.getPay591()) + "");
                                }
                                if (advinfo.getPayAlipay() > 0) {
                                    ccSB.append("\n支付宝支付：" + (advinfo.getPayAlipay()) + "");
                                }
                                if (Arith.jia(advinfo.getData3(), advinfo.getWxBarcode()) > 0) {
                                    ccSB.append("\n微信支付：" + (Arith.jia(advinfo.getData3(), advinfo.getWxBarcode())) + "");
                                }
                            }
                            // memberName and balance are the values stored by huiyuan on this
                            // instance.
                            if (huiyuan > 0) {
                                ccSB.append("\n会员：" + memberName + "");
                                ccSB.append("\n本次使用：￥" + huiyuan + "");
                                ccSB.append("\n余额：" + balance + "");
                            }
                            // The cash lines also appear when the checkout's data2 exceeds the
                            // paid amount, even with zero cash. 收现 and 找零 are left out for upfront
                            // checkouts.
                            if (xianjin > 0 || preesay > Double.parseDouble(shishou)) {
                                ccSB.append("\n现金：￥" + xianjin + "");
                                if (!isUpfront) {
                                    ccSB.append("\n收现：￥" + shouxian + "   找零：￥" + zhaoling + "");
                                }
                            }
                            if (shuaka > 0) ccSB.append("\n刷卡：￥" + shuaka + "");
                            if (youhuiquan > 0) ccSB.append("\n优惠劵：￥" + youhuiquan + "");
                            if (qita > 0) ccSB.append("\n其他：￥" + qita + "");

                        }

                    }
                    String cache = CacheFile.readSDFile("print_bottom_info");
                    if (cache != null) {
                        ccSB.append("\n");
                        ccSB.append(cache);
                    }
                }
                // Pass slips depend on printer -102's data9, which must exist. Bit 2 saves
                // per-kitchen 传菜分单 slips. Bit 1 without bit 4 saves one 传菜总单 from ccSB, and bit 1
                // with bit 4 saves one 传菜总单 per kitchen. Example: pstate 3 → per-dish slips plus
                // one order-wide summary; pstate 5 → per-kitchen summaries only.
                if (isPrint) {
                    KitPrintInfo kitPrintInfo = helper.getkit(-102);
                    int pstate = kitPrintInfo.getData9();
                    if ((pstate & 2) == 2) {
                        for (int k = 0; k < kidList.size(); k++) {
                            int kit = kidList.get(k);
                            KitPrintInfo kitPrintInfoDish = helper.getkit(kit);
                            LogAndToast.i("kitPrintInfoDish---  " + kitPrintInfoDish.getName());
                            // Type 12 titles the slip with the kitchen name plus 传菜分单; other types
                            // keep the title left by earlier steps. Takeout adds 外卖 if missing,
                            // and when top_cache exists it replaces the title for types other than
                            // 12. isAddDish and type 41 then override with the （加） and （退） forms.
                            if (type == 12) {
                                title = kitPrintInfoDish.getName() + "传菜分单";
                            }
                            if (isTakeout) {      //是外卖
                                if (!title.startsWith("外卖")) title = "外卖" + title;
                                if (top_cache != null) {
                                    if (type != 12) {
                                        title = top_cache;
                                    }
                                }
                            }
                            if (isAddDish) {
                                title = kitPrintInfoDish.getName() + "传菜分单（加）";
                            }
                            if (type == 41) {
                                title = kitPrintInfoDish.getName() + "传菜分单（退）";
                            }
                            // One PrintInfo per kitchen is filled again for every matching dish or
                            // sub-dish and passed to savePrint each time. Each save carries that
                            // single item's body.
                            PrintInfo printInfo = new PrintInfo();
                            printInfo.setTitle(title + chongda);
                            for (OrderDish dish : dishList) {
                                DishInfo dishInfo = helper.getDishById(dish.getDishId());
                                if (dishInfo.getData7() == 1) { //套餐分单
                                    for (OrderDish setMealDish : dish.getSetMealDishes()) {
                                        DishInfo setMealDishInfo = helper.getDishById(setMealDish.getDishId());
                                        helper.getSetMealGroupByDid(setMealDishInfo.getDishId());
                                        // Sub-dishes are matched to this kitchen by their dish
                                        // record's kitchen id and need bit 2 on that record.
                                        if (kitPrintInfoDish.getKid() == setMealDishInfo.getKitId() && (setMealDishInfo.getIsDiscount() & 2) == 2) {
                                            StringBuilder sbchuan = new StringBuilder();
                                            sbchuan.append(dishInfo.getName() + "\n" + "->");
                                            sbchuan.append(setMealDishInfo.getName() + "(" + setMealDish.getFoodUnits() + ")" + "\n");
                                            if (!OtherUtil.isNullOrEmpty(setMealDish.getTastes())) {
                                                if (setMealDish.getTastes().equals("")) {
                                                    sbchuan.append("" + "\r\n");
                                                } else {
                                                    sbchuan.append("" + setMealDish.getTastes() + "\r\n");
                                                }
                                            }
                                            printInfo.setBody(sbchuan.toString());
                                            if (outName.equals("")) {
                                                printInfo.setDesk(desknames);
                                            } else {
                                                printInfo.setDesk(outName);
                                            }
                                            if (orderingInfo.getData1() != null) {
                                                oper = orderingInfo.getData1();
                                            } else {
                                                oper = helper.getOperName(AppContext.MANAGER_ID);
                                            }
                                            printInfo.setFoot(remark);
                                            printInfo.setOper(oper);
                                            printInfo.setOrderCode(orderCode);
                                            // Record type: for cashier types, yingshou "-1" gives
                                            // 4, or 43 for takeout and 42 for order type 2 when
                                            // shouxian is also "-1"; any other yingshou gives 3.
                                            // Non-cashier types give 2. Example: type 31, yingshou
                                            // "-1", shouxian "-1", takeout → 43.
                                            if (type == 31 || type == 32 || type == 3 || type == 33) {
                                                if (yingshou != null && yingshou.equals("-1")) {
                                                    printInfo.setType(4);
                                                    if (shouxian.equals("-1")) {
                                                        if (orderingInfo.getType() == 3) {
                                                            printInfo.setType(43);//未结账外卖
                                                        } else if (orderingInfo.getType() == 2) {
                                                            printInfo.setType(42);//快餐
                                                        }
                                                    }
                                                } else {
                                                    printInfo.setType(3);
                                                }
                                            } else {
                                                printInfo.setType(2);
                                            }
                                            printInfo.setIsPrint(0);
                                            if (orderingInfo.getType() == 3) {
                                                printInfo.setTime(orderingInfo.getClientTime());
                                            } else {
                                                if (type == 41) {
                                                    printInfo.setTime(OtherUtil.getYMDHM());
                                                } else {
                                                    printInfo.setTime(createTime);
                                                }
                                            }
                                            // Pass records go to theIP, the constructor's printer
                                            // id, not to the kitchen.
                                            printInfo.setPrintIp(theIP);
                                            printInfo.setPhone(outPhone);
                                            printInfo.setAddress(address);
                                            OrderMember member = helper.getOrderMember(orderCode);
                                            if (member != null) {
                                                printInfo.setTop(member.getData3());
                                            }
                                            helper.savePrint(printInfo);
                                        }
                                    }
                                } else {
                                    if (kitPrintInfoDish.getKid() == dishInfo.getKitId() && (dishInfo.getIsDiscount() & 2) == 2) {
                                        StringBuilder sbchuan = new StringBuilder();
                                        sbchuan.append(dishInfo.getName() + "(" + dish.getFoodUnits() + ")" + "\n");
                                        // A taste line is added only when the dish record lists
                                        // tastes. It is blank when the order dish has none.
                                        if (!OtherUtil.isNullOrEmpty(dishInfo.getTastes())) {
                                            if (dish.getTastes() != null && !dish.getTastes().equals("")) {
                                                sbchuan.append(dish.getTastes() + "\r\n");
                                            } else {
                                                sbchuan.append("" + "\r\n");
                                            }
                                        }
                                        printInfo.setBody(sbchuan.toString());
                                        if (outName.equals("")) {
                                            printInfo.setDesk(desknames);
                                        } else {
                                            printInfo.setDesk(outName);
                                        }

                                        printInfo.setFoot(remark);
                                        printInfo.setOper(oper);
                                        printInfo.setOrderCode(orderCode);
                                        if (type == 31 || type == 32 || type == 3 || type == 33) {
                                            if (yingshou != null && yingshou.equals("-1")) {
                                                printInfo.setType(4);
                                                if (shouxian.equals("-1")) {
                                                    if (orderingInfo.getType() == 3) {
                                                        printInfo.setType(43);//未结账外卖
                                                    } else if (orderingInfo.getType() == 2) {
                                                        printInfo.setType(42);//快餐
                                                    }
                                                }
                                            } else {
                                                printInfo.setType(3);
                                            }
                                        } else {
                                            printInfo.setType(2);
                                        }
                                        printInfo.setIsPrint(0);
                                        if (orderingInfo.getType() == 3) {
                                            printInfo.setTime(orderingInfo.getClientTime());
                                        } else {
                                            if (type == 41) {
                                                printInfo.setTime(OtherUtil.getYMDHM());
                                            } else {
                                                printInfo.setTime(createTime);
                                            }
                                        }
                                        printInfo.setPrintIp(theIP);
                                        printInfo.setPhone(outPhone);
                                        printInfo.setAddress(address);
                                        OrderMember member = helper.getOrderMember(orderCode);
                                        if (member != null) {
                                            printInfo.setTop(member.getData3());
                                        }
                                        helper.savePrint(printInfo);
                                    }
                                }
                            }
                        }
                    }
                    // Order-wide pass summary: its body is ccSB, which for cashier types already
                    // holds the totals and payment footer.
                    if ((pstate & 1) == 1) {
                        if ((pstate & 4) != 4) {
                            if (type == 12) {
                                title = "传菜总单";
                            }
                            if (isTakeout) {      //是外卖
                                if (!title.startsWith("外卖")) title = "外卖" + title;
                                if (top_cache != null) {
                                    if (type != 12) {
                                        title = top_cache;
                                    }
                                }
                            }
                            if (isAddDish) {
                                title = "传菜总单（加）";
                            }
                            if (type == 41) {
                                title = "传菜总单（退）";
                            }

                            // 生成PrintInfo对象保存到本地数据库中
                            PrintInfo printInfo = new PrintInfo();
                            printInfo.setTitle(title + chongda);
                            printInfo.setBody(ccSB + "");
                            if (outName.equals("")) {
                                printInfo.setDesk(desknames);
                            } else {
                                printInfo.setDesk(outName);
                            }
                            printInfo.setFoot(remark);
                            printInfo.setOper(oper);
                            printInfo.setOrderCode(orderCode);
                            if (type == 31 || type == 32 || type == 3 || type == 33) {
                                if (yingshou != null && yingshou.equals("-1")) {
                                    printInfo.setType(4);
                                    if (shouxian.equals("-1")) {
                                        if (orderingInfo.getType() == 3) {
                                            printInfo.setType(43);//未结账外卖
                                        } else if (orderingInfo.getType() == 2) {
                                            printInfo.setType(42);//快餐
                                        }
                                    }
                                } else {
                                    printInfo.setType(3);
                                }
                            } else {
                                printInfo.setType(2);
                            }
                            printInfo.setIsPrint(0);
                            if (orderingInfo.getType() == 3) {
                                printInfo.setTime(orderingInfo.getClientTime());
                            } else {
                                if (type == 41) {
                                    printInfo.setTime(OtherUtil.getYMDHM());
                                } else {
                                    printInfo.setTime(createTime);
                                }
                            }
                            printInfo.setPrintIp(theIP);
                            printInfo.setPhone(outPhone);
                            printInfo.setAddress(address);
                            OrderMember member = helper.getOrderMember(orderCode);
                            if (member != null) {
                                printInfo.setTop(member.getData3());
                            }
                            helper.savePrint(printInfo);
                        }
                    }
                    // 按出品打印机分别打印传菜总单
                    if ((pstate & 1) == 1) {
                        // Per-kitchen summaries list every sub-dish on that kitchen without
                        // testing bit 2, while plain dishes still need bit 2 on the dish record.
                        // There is no emptiness check, so a kitchen with nothing matching still
                        // saves a slip with an empty body.
                        if ((pstate & 4) == 4) {
                            StringBuilder[] sbs = new StringBuilder[kidList.size()];
                            for (int k = 0; k < kidList.size(); k++) {
                                int kit = kidList.get(k);
                                KitPrintInfo kitPrintInfoDish = helper.getkit(kit);
                                sbs[k] = new StringBuilder();
                                if (type == 12) {
                                    title = kitPrintInfoDish.getName() + "-" + "传菜总单";
                                }
                                if (isTakeout) {      //是外卖
                                    if (!title.startsWith("外卖")) title = "外卖" + title;
                                    if (top_cache != null) {
                                        if (type != 12) {
                                            title = top_cache;
                                        }
                                    }
                                }
                                if (isAddDish) {
                                    title = kitPrintInfoDish.getName() + "-" + "传菜总单（加）";
                                }
                                if (type == 41) {
                                    title = kitPrintInfoDish.getName() + "-" + "传菜总单（退）";
                                }
                                PrintInfo printInfo = new PrintInfo();
                                printInfo.setTitle(title + chongda);
                                for (OrderDish dish : dishList) {
                                    StringBuilder sbchuan = sbs[k];
                                    DishInfo dishInfo = helper.getDishById(dish.getDishId());
                                    if (dishInfo.getData7() == 1) { //套餐分单
                                        if (dish.getSetMealDishes() != null) {
                                            boolean isNeedPrintSetMealTitle = true;
                                            for (OrderDish setMealDish : dish.getSetMealDishes()) {
                                                DishInfo setMealDishInfo = helper.getDishById(setMealDish.getDishId());
                                                if (kitPrintInfoDish.getKid() == setMealDishInfo.getKitId()) {
                                                    if (isNeedPrintSetMealTitle) {
                                                        String setMealName = "(套)" + dishInfo.getName() + "\n";
                                                        sbchuan.append(setMealName);
                                                        isNeedPrintSetMealTitle = false;
                                                    }
                                                    sbchuan.append("->" + setMealDishInfo.getName() + "(" + setMealDish.getFoodUnits() + ")" + "\n");
                                                    if (!OtherUtil.isNullOrEmpty(setMealDishInfo.getTastes())) {
                                                        if (setMealDish.getTastes() != null && !setMealDish.getTastes().equals("")) {
                                                            sbchuan.append(setMealDish.getTastes() + "\r\n");
                                                        } else {
                                                            sbchuan.append("" + "\r\n");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        if (kitPrintInfoDish.getKid() == dishInfo.getKitId() && (dishInfo.getIsDiscount() & 2) == 2) {
                                            sbchuan.append(dishInfo.getName() + "(" + dish.getFoodUnits() + ")" + "\n");
                                            if (!OtherUtil.isNullOrEmpty(dishInfo.getTastes())) {
                                                if (dish.getTastes() == null || dish.getTastes().equals("")) {
                                                    sbchuan.append("" + "\r\n");
                                                } else {
                                                    sbchuan.append(dish.getTastes() + "\r\n");
                                                }
                                            }
                                        }
                                    }
                                }
                                printInfo.setBody(sbs[k] + "");
                                if (outName.equals("")) {
                                    printInfo.setDesk(desknames);
                                } else {
                                    printInfo.setDesk(outName);
                                }
                                if (orderingInfo.getData1() != null) {
                                    oper = orderingInfo.getData1();
                                } else {
                                    oper = helper.getOperName(AppContext.MANAGER_ID);
                                }
                                printInfo.setFoot(remark);
                                printInfo.setOper(oper);
                                printInfo.setOrderCode(orderCode);
                                if (type == 31 || type == 32 || type == 3 || type == 33) {
                                    if (yingshou != null && yingshou.equals("-1")) {
                                        printInfo.setType(4);
                                        if (shouxian.equals("-1")) {
                                            if (orderingInfo.getType() == 3) {
                                                printInfo.setType(43);//未结账外卖
                                            } else if (orderingInfo.getType() == 2) {
                                                printInfo.setType(42);//快餐
                                            }
                                        }
                                    } else {
                                        printInfo.setType(3);
                                    }
                                } else {
                                    printInfo.setType(2);
                                }
                                printInfo.setIsPrint(0);
                                if (orderingInfo.getType() == 3) {
                                    printInfo.setTime(orderingInfo.getClientTime());
                                } else {
                                    if (type == 41) {
                                        printInfo.setTime(OtherUtil.getYMDHM());
                                    } else {
                                        printInfo.setTime(createTime);
                                    }
                                }
                                printInfo.setPrintIp(theIP);
                                printInfo.setPhone(outPhone);
                                printInfo.setAddress(address);
                                OrderMember member = helper.getOrderMember(orderCode);
                                if (member != null) {
                                    printInfo.setTop(member.getData3());
                                }
                                helper.savePrint(printInfo);
                            }
                        }
                    }
                }

                // Cashier types post the sender after one second unless the order sits on desk
                // -114 and its code does not end in "V" or "U". Example: desk -114 with code "A12"
                // posts nothing, and code "A12V" posts.
                if (type == 31 || type == 32 || type == 3 || type == 33) {
                    if (orderingInfo.getDeskId() != -114 || new StringBuilder().append(orderCode.charAt(orderCode.length() - 1)).append("").toString().equals("V") || new StringBuilder().append(orderCode.charAt(orderCode.length() - 1)).append("").toString().equals("U")) {
                        LogAndToast.i(type + "  ******快餐时先不打");
                        handler.postDelayed(runnable, 1000);
                    }
                } else {
                    // Other types pass the same dish list, with set-meal children attached, to
                    // statement. Among those types only statement's own text path posts the
                    // sender.
                    statement(orderingInfo, tempList, kitIds);
                }
            }
        }
    }
}
