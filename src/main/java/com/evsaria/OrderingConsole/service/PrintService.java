/*
 * Drains pending print records from the local database and sends each to the printer that its
 * record points at: USB, a line printer, the device Printer class, or a network printer reached
 * through SocketClient. Requests arrive as start intents or as broadcasts carrying a "type" extra,
 * and both dispatch to printData or printDataII. printS starts at most one record at a time,
 * guarded by the static isPrinting flag. The main-thread handlerPrint then runs a DoPrint or
 * DoPrintII task, whose onPostExecute clears the flag and calls printS again, so records print one
 * after another until both pending queries come back empty. PrintInfo receipts always go before
 * PrintInfoII statements, and each attempt writes its print state back through DatabaseHelper.
 */
package com.evsaria.OrderingConsole.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.printer.PosPrinter;
import com.evsaria.OrderingConsole.Utils.printer.RTPrinter;
import com.evsaria.OrderingConsole.Utils.printer.UsbPos;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.http.HTTPutils;
import com.evsaria.OrderingConsole.managerData.http.SocketClient;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfoII;
import com.posin.device.Printer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintService extends Service {

    private Context context;

    /**
     * Replaced by a fresh DatabaseHelper on every printData or printDataII call. The background
     * tasks read this field when they run, so they use whichever instance was set last.
     */
    private DatabaseHelper helper;
    private PrintReceiver printReceiver;

    /**
     * Assigned from SocketClient.getInstance inside the network branches of both tasks. It is only
     * read after being set on that same path.
     */
    private SocketClient client;

    private int errCount = 0;

    private int printId = 0;
    /**
     * State filter passed to getPrintUnPrint and getPrintUnPrintII. Every dispatch resets it to 0,
     * and only a type 2 request sets another value, through printData(int).
     */
    private int isPrint = 0;
    // 是否打印 对账单
    private boolean isII = false;
    // 是否补打
    private boolean isAgn = false;

    /**
     * Static, so it is shared by every instance of the service. printS starts nothing while it is
     * true. The tasks set it when they begin, and onPostExecute clears it before pulling the next
     * record.
     */
    static boolean isPrinting = false;
    static ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * A single worker thread, so the runnables posted by printer for one explicit record run
     * strictly one after another.
     */
    static ExecutorService executorService = Executors
            .newSingleThreadExecutor();

    /**
     * Statement held for a reprint or re-send by printDataII(String, int). While isAgn is true,
     * printS and printer prefer it over the pending statement list.
     */
    private PrintInfoII printInfoII = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;

        helper = new DatabaseHelper(this);

        // Broadcasts with the Constants.PRINTER action reach PrintReceiver, which dispatches the
        // same request types as onStartCommand. The receiver is unregistered in onDestroy.
        printReceiver = new PrintReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.PRINTER);
        registerReceiver(printReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyShared myShared = new MyShared(this);
        long printTime = myShared.getPrintTime();

        if (intent != null) {
            int type = intent.getIntExtra("type", 0);
            LogAndToast.i(type + "  PrintReceiver  onReceive");
            // Resets the filter field before dispatch, so a request without type 2 always queries
            // with state 0. Inside case 2 the local isPrint shadows the field, and printData(int)
            // copies it back.
            isPrint = 0;

            // Type 1 prints all pending receipts. Type 2 does the same with a state filter, type 3
            // prints one receipt by id, and type 4 prints pending statements. Types 5 and 6 fetch
            // a statement by order code with 1 or -1. Any other value, including a missing extra,
            // does nothing.
            switch (type) {

                case 1:
                    printData();
                    break;
                case 2:
                    // With no "state" extra the filter becomes -1, and the pending queries run
                    // with that value.
                    int isPrint = intent.getIntExtra("state", -1);
                    printData(isPrint);
                    break;
                case 3:
                    int printId = intent.getIntExtra("pId", 0);

                    // A missing or non-positive "pId" skips the lookup entirely, so nothing
                    // prints.
                    if (printId > 0) {
                        PrintInfo info = helper.getPrintUnP(printId);
                        printData(info);
                    }
                    break;
                case 4:
                    printDataII();
                    break;
                case 5:
                    String orderCode = intent.getStringExtra("orderCode");
                    printDataII(orderCode, 1);
                    break;
                case 6:
                    String orderC = intent.getStringExtra("orderCode");
                    printDataII(orderC, -1);
                    break;
                default:
                    ;
                    break;
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Unregisters first so that no broadcast can reach a service that is going away.
        unregisterReceiver(printReceiver);

        // Sends an AppContext.RESTART_SC broadcast with type 4 to whatever listens on that action.
        Intent intent = new Intent();
        intent.setAction(AppContext.RESTART_SC);
        intent.putExtra("type", 4);
        sendBroadcast(intent);

        super.onDestroy();
    }

    /**
     * Starts the printS chain with the filter state left by the caller, which is 0 after a
     * dispatch.
     */
    public synchronized void printData() {
        helper = new DatabaseHelper(context);
        printId = 0;


        printer(null);
    }

    /**
     * Same as printData(), except that the given state becomes the filter used by every printS
     * pass until the next dispatch resets it.
     */
    public synchronized void printData(int isPrint) {
        helper = new DatabaseHelper(context);
        printId = 0;
        this.isPrint = isPrint;
        printer(null);
    }

    /**
     * A non-null record takes the throttled executor path in printer. A null record from
     * getPrintUnP falls back to draining the pending list.
     */
    public synchronized void printData(PrintInfo info) {
        helper = new DatabaseHelper(context);
        printId = 0;


        printer(info);
    }

    public synchronized void printDataII() {
        helper = new DatabaseHelper(context);
        isII = true;
        printer(null);
    }

    /**
     * Looks up the statement for the order code and holds it in printInfoII with isAgn set, then
     * starts a pass. The lookup must find a record for isPrint 1, because its fields are read
     * without a null check.
     */
    public synchronized void printDataII(String orderCode, int isPrint) {
        helper = new DatabaseHelper(context);
        isII = true;
        isAgn = true;
        PrintInfoII info = helper.getPrintIIItem(orderCode, isPrint);
        // Only a reprint (1) bumps the count and retitles. The title is cut at the first
        // full-width parenthesis and a new suffix is added. For example, a title ending in
        // "（重打1次）" with data7 1 becomes the same prefix plus "（重打2次）", and data7 becomes 2.
        if (isPrint == 1) {
            int pCount = info.getData7();
            pCount++;
            info.setData7(pCount);//重打次数
            String title = info.getTitle();
            String[] titleArray = title.split("（");
            info.setTitle(titleArray[0] + "（重打" + pCount + "次）");
        }
        // The item is held in the field and isAgn is set, so the next pass in printS or printer
        // picks it. DoPrintII clears isAgn once it starts on that item.
        printInfoII = info;

        printer(null);
    }

    /**
     * Runs on whatever thread calls it: the main thread for dispatches and onPostExecute. The
     * method lock serializes it with the dispatch methods, and the isPrinting check lets only one
     * record be in flight. Exactly one message is posted per pass.
     */
    private synchronized void printS(PrintInfo info) {
        if (!isPrinting) {
            isPrinting = true;
            final List<PrintInfo> list = helper.getPrintUnPrint(isPrint);
            List<PrintInfoII> listII = helper.getPrintUnPrintII(isPrint);
            // Receipts take priority: while any pending PrintInfo exists, no statement is started.
            // A caller-supplied record is only used when the pending list is non-empty.
            if (list != null && list.size() > 0) {
                if (info == null) {
                    info = list.get(0);
                }

                Message message = new Message();
                message.what = 1;
                message.obj = info;
                handlerPrint.sendMessage(message);
            } else if ((listII != null && listII.size() > 0)
                    || (isAgn && printInfoII != null)) {

                // A held reprint wins over the first pending statement. This branch is also taken
                // when the pending statement list is empty but a held item exists.
                PrintInfoII printInfoII = null;
                if (isAgn && this.printInfoII != null) {
                    printInfoII = this.printInfoII;
                } else {
                    printInfoII = listII.get(0);
                }

                LogAndToast.i("打印了 对账单");
                Message message = new Message();
                message.what = 2;
                message.obj = printInfoII;
                handlerPrint.sendMessage(message);
            }
            // The flag is cleared here only when both queries are empty. Otherwise the task
            // started above clears it in onPostExecute, which keeps the chain alive.
            if ((list == null || list.size() == 0)
                    && (listII == null || listII.size() == 0)) {
                isPrinting = false;
            }
        }
    }

    /**
     * A null record goes to printS. A non-null record bypasses isPrinting: after the throttle
     * check, its message is posted from the executor thread to handlerPrint, alongside any chain
     * already running.
     */
    private synchronized void printer(final PrintInfo info) {
        if (info == null) {
            printS(null);
        } else {
            MyShared share = new MyShared(context);
            long printTime = share.getPrintTime();
            // The last print time is shared through MyShared. For example, a saved time of 1000 ms
            // and a current time of 1150 ms give 150 < 200, so the call returns and the record is
            // not printed.
            if (System.currentTimeMillis() - printTime < 200) {
                return;
            }

            share.savePrintTime(System.currentTimeMillis());

            // The queries run off the main thread. handlerPrint still starts each task on the main
            // thread.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    final List<PrintInfo> list = helper.getPrintUnPrint(isPrint);
                    final List<PrintInfoII> listII = helper.getPrintUnPrintII(isPrint);
                    // The record is non-null on this path, so count is always 1 here. Pending
                    // statement records are left to the printS chain that follows it.
                    int count = (info == null) ? (list == null ? 0 : list
                            .size()) : 1;

                    LogAndToast.i("未打 server count：" + count);

                    for (int i = 0; i < count; i++) {
                        PrintInfo printInfo = null;
                        if (info == null) {
                            printInfo = list.get(i);
                        } else {
                            printInfo = info;
                        }

                        Message message = new Message();
                        message.what = 1;
                        message.obj = printInfo;
                        handlerPrint.sendMessage(message);
                    }

                    /**
                     * 打印对账单
                     */
                    int countII = (info == null && listII != null) ? listII.size() : 0;

                    if (isAgn && printInfoII != null) {
                        countII = 1;
                    }

                    for (int i = 0; i < countII; i++) {
                        PrintInfoII printInfoII = null;

                        if (isAgn && PrintService.this.printInfoII != null) {
                            printInfoII = PrintService.this.printInfoII;
                        } else {
                            printInfoII = listII.get(i);
                        }

                        Message messageII = new Message();
                        messageII.what = 2;
                        messageII.obj = printInfoII;
                        handlerPrint.sendMessage(messageII);
                    }
                }
            });
        }
    }

    /**
     * Posts a record to the HTTP endpoint on port 50052 of the host found through getkitIP, on a
     * new thread. The record's state is written back only when the reply code is not 1.
     */
    private void kitDisplay(final PrintInfo info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reqUrl = "http://192.168.2.148:50052";
                // printIp is treated as a numeric id. If it does not parse, the default request
                // URL built above stays in use.
                try {
                    reqUrl = "http://"
                            + helper.getkitIP(Integer.parseInt(info
                            .getPrintIp()))
                            + ":50052";
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                String body = info.getBody();
                String type = "1";

                LogAndToast.i("BasicNameValuePair:" + info.getBody()
                        + "  " + info.getDesk() + "  " + info.getType());

                // Type 5 records send their body unchanged with the record's own type. A reply
                // without code 1, including an unparsable reply, which leaves code at 0, marks the
                // record -1.
                if (info.getType() == 5) {
                    ArrayList<BasicNameValuePair> list = new ArrayList<>();
                    list.add(new BasicNameValuePair("dishs", info.getBody()));
                    list.add(new BasicNameValuePair("type", info.getType() + ""));
                    list.add(new BasicNameValuePair("desk", info.getDesk()));
                    list.add(new BasicNameValuePair("orderCode", info
                            .getOrderCode()));

                    String msg = HTTPutils.getInstance().excutePost(
                            reqUrl + "/api/designated/operateOrder.ashx",
                            list, System.currentTimeMillis(), "");

                    LogAndToast.i("kitDishplay:" + msg);

                    int code = 0;
                    try {
                        code = new JSONObject(msg).getInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (code != 1) {
                        info.setIsPrint(-1);
                        helper.updataPrint(info);
                    }
                } else {
                    // The literal body "取消订单" is sent with type "4". Any other body must parse as
                    // a JSON array, or the thread returns without sending and without touching the
                    // record.
                    if (body.equals("取消订单")) {
                        type = "4";
                    } else {
                        try {
                            new JSONArray(body);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                    }

                    // A "催菜" title overrides the type to "3", even after the "4" set above. For
                    // example, title "催菜" with a JSON array body sends type "3".
                    if (info.getTitle().equals("催菜")) {
                        type = "3";
                    }

                    ArrayList<BasicNameValuePair> list = new ArrayList<>();
                    list.add(new BasicNameValuePair("dishs", info.getBody()));
                    list.add(new BasicNameValuePair("type", type));
                    list.add(new BasicNameValuePair("desk", info.getDesk()));
                    list.add(new BasicNameValuePair("orderCode", info
                            .getOrderCode()));

                    String msg = HTTPutils.getInstance().excutePost(
                            reqUrl + "/api/designated/operateOrder.ashx",
                            list, System.currentTimeMillis(), "");

                    LogAndToast.i("kitDishplay:" + msg);

                    int code = 0;
                    try {
                        code = new JSONObject(msg).getInt("code");
                    } catch (JSONException e) {
                        LogAndToast.i(e.getLocalizedMessage());
                    }

                    // On this path a failed reply resets the record to 0 rather than -1.
                    if (code != 1) {
                        info.setIsPrint(0);
                        helper.updataPrint(info);
                    }
                }
            }
        }).start();
    }

    /**
     * The service is constructed on the main thread, so this handler runs there, and
     * AsyncTask.execute is called from the main thread. Message what 1 carries a PrintInfo and
     * what 2 a PrintInfoII.
     */
    Handler handlerPrint = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    PrintInfo info = (PrintInfo) msg.obj;
                    new DoPrint(info).execute();
                    break;
                case 2:
                    PrintInfoII infoII = (PrintInfoII) msg.obj;
                    new DoPrintII(infoII).execute();
                    break;
            }
        }
    };

    /**
     * Receives user-facing results from the background tasks. Cases 0 and 2 show a toast and then
     * call OtherUtil.f5UnPrintCount.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    LogAndToast.tt(context, "请检查打印机连接");
                    OtherUtil.f5UnPrintCount(context);
                    break;
                case 1:
                    String orderCode = (String) msg.obj;

                    break;
                case 2:
                    // The message text is built by the network branch of either task from the
                    // printer name or the record title.
                    String tit = (String) msg.obj;
                    LogAndToast.tt(context, tit);
                    OtherUtil.f5UnPrintCount(context);
                    break;
            }
        }
    };

    /**
     * Prints one receipt in the background. AsyncTask.execute runs tasks serially on a shared
     * background thread, so two prints never overlap through this path. Every exit, including
     * early false returns, reaches onPostExecute and continues the chain.
     */
    private class DoPrint extends AsyncTask<String, Integer, Boolean> {

        PrintInfo printInfo;

        public DoPrint(PrintInfo info) {
            this.printInfo = info;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Set again here because records posted through the printer executor path never went
            // through printS.
            isPrinting = true;
            PrintInfo info = printInfo;
            // A null record is treated as done, and onPostExecute still moves on to the next one.
            if (info == null) {
                LogAndToast.i("info  is null");
                return true;
            } else {
                // 打印前
                LogAndToast.d(info.getId() + " 开始打印");
                // State 3 is written before any device is touched. The early return just below
                // leaves the record at 3.
                info.setIsPrint(3);
                helper.updataPrint(info);

                String ip = info.getPrintIp();

                // An empty id or "0" stops here before any lookup.
                if (OtherUtil.isNullOrEmpty(ip) || ip.equals("0")) {
                    ip = "-101";
                    LogAndToast.i("----------- 000" + ip);
                    return false;
                } else {
                    try {
                        LogAndToast.i("----------- 1111 " + ip);
                        // The stored value is an id resolved through getkitIP. A non-numeric value
                        // is kept as is and used directly as the target below.
                        ip = helper.getkitIP(Integer.parseInt(ip));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // A resolved target of "1", or an empty one, marks the record 1 without printing
                // anything.
                if (OtherUtil.isNullOrEmpty(ip) || ip.equals("1")) {
                    info.setIsPrint(1);
                    helper.updataPrint(info);
                    LogAndToast.i("----------- 111 " + ip);
                    return false;
                }

                LogAndToast.i("----------- ip " + ip);

                RTPrinter printer = new RTPrinter(context);
                // Target values choose the device: "0" or "USB" write raw bytes over USB, "2" uses
                // PosPrinter line by line, "3" uses the device Printer class, and anything else is
                // a network address.
                if (ip.equals("0") || ip.equals("USB")) {
                    LogAndToast.i("----------- USB");
                    UsbPos usbPos = new UsbPos(context);
                    printer = new RTPrinter(context);

                    byte[] bytes = printer.getData(info);
                    boolean isEX = UsbPos.writeData(bytes);

                    if (isEX) {
                        info.setIsPrint(1);
                        helper.updataPrint(info);
                        if (info.getType() != 6) {
                            Message message = new Message();
                            message.obj = info.getOrderCode();
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    }
                } else if (ip.equals("2")) {
                    LogAndToast.i("----------- POS");
                    // The connection opens here and closes after the last line. Note that the
                    // record is marked 1 afterwards regardless of the outcome.
                    PosPrinter.conn();
                    PosPrinter.println(info.getTitle(), 1, 1);
                    PosPrinter.println();

                    // Only a non-null, empty address prints the desk line. A null address falls to
                    // the name, phone and address layout.
                    if (info.getAddress() != null
                            && info.getAddress().equals("")) {
                        PosPrinter.println("桌号：" + info.getDesk(), 2);
                    } else {
                        PosPrinter.println("姓名：" + info.getDesk() + "  "
                                + info.getPhone());
                        PosPrinter.println("地址：" + info.getAddress());
                    }

                    PosPrinter.println();
                    PosPrinter.println("单号：" + info.getOrderCode());
                    PosPrinter.println();
                    PosPrinter.println("操作：" + info.getOper());
                    PosPrinter.println();
                    // getTime must hold a decimal millisecond value. Otherwise Long.parseLong
                    // throws out of doInBackground.
                    PosPrinter.println("时间："
                            + OtherUtil
                            .getYMDHM(Long.parseLong(info.getTime())));
                    PosPrinter.println();

                    if (!OtherUtil.isNullOrEmpty(info.getFoot())) {
                        PosPrinter.println("备注：" + info.getFoot());
                        PosPrinter.println();
                    }

                    // Types 3 and 4 print the body plain with a closing line. Every other type
                    // prints it with size argument 2.
                    if (info.getType() == 3 || info.getType() == 4) {
                        PosPrinter.println(info.getBody());
                        PosPrinter.println();
                        PosPrinter.println("谢谢惠顾\n", 0, 1);
                    } else {
                        PosPrinter.println(info.getBody(), 2);
                    }
                    PosPrinter.close();

                    LogAndToast.i("打完了 ");

                    info.setIsPrint(1);
                    helper.updataPrint(info);
                } else if (ip.equals("3")) {// POSPrint
                    LogAndToast.i("----------- 串口");
                    MyShared myShared = new MyShared(context);
                    // Only terminal model 1 prints on this branch. For any other model the record
                    // stays at state 3.
                    if (myShared.getTerminalModel() == 1) {
                        LogAndToast.i("----------- 珠海报应 ");
                        Printer prt = null;
                        // The finally block runs on every exit, including the not-ready return and
                        // a failed write. The record is marked 1 only after a successful write,
                        // and -1 otherwise.
                        boolean written = false;
                        try {
                            prt = Printer.newInstance();
                            boolean isReady = prt.ready();
                            if (!isReady) {
                                return false;
                            }
                            prt.getOutputStream().write(printer.getData(info));
                            written = true;
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        } finally {
                            if (prt != null) {
                                prt.close();
                            }
                            info.setIsPrint(written ? 1 : -1);
                            helper.updataPrint(info);
                        }
                    }
                } else {
                    LogAndToast.i("----------- NET" + ip);

                    // The kit record for the address decides the route. When data8 is 1, the
                    // record is marked -2 and no socket is opened.
                    KitPrintInfo pInfo = helper.getKitByIp(ip);
                    LogAndToast.d("wlan打印机开始连接 IP：" + pInfo.getKitIP()
                            + pInfo.getData8());
                    if (pInfo.getData8() == 1) {
                        LogAndToast.i(ip + "----------- 厨房屏显");
                        info.setIsPrint(-2);
                        helper.updataPrint(info);
                        return false;
                    }

                    if (!ip.equals("1")) {
                        client = SocketClient.getInstance(context);
                        // checkPrint returns below 1 on a failed check. In that case the record is
                        // marked -1 and a toast is queued instead of sending bytes.
                        int isP = client.checkPrint(ip);
                        client.closeSocket();
                        if (isP < 1) {
                            info.setIsPrint(-1);
                            helper.updataPrint(info);

                            Message message = new Message();
                            KitPrintInfo kitPrintInfo = helper.getKitByField(info.getPrintIp());
                            LogAndToast.i("----------- NET222"
                                    + (kitPrintInfo != null ? kitPrintInfo.getName() : null));
                            // The default text uses the record title. When a kit matches the
                            // record's stored id, isP 0 becomes its name plus "打印机  缺纸", and isP
                            // -1 becomes its name plus "连接失败！". For example, a kit named K with
                            // isP -1 gives "K 连接失败！".
                            String kitName = info.getTitle() + "打印机  缺纸";
                            if (kitPrintInfo != null) {
                                if (isP == 0) {
                                    kitName = kitPrintInfo.getName() + " 打印机  缺纸";
                                    LogAndToast.d("打印机 打印机  缺纸");
                                } else if (isP == -1) {
                                    kitName = kitPrintInfo.getName() + " 连接失败！";
                                    LogAndToast.d("打印机 连接错误");
                                }
                            }

                            message.obj = kitName;
                            message.what = 2;
                            handler.sendMessage(message);

                            return false;
                        }
                    } else {
                        info.setIsPrint(1);
                    }

                    LogAndToast.i(info.toString());
                    // The bytes come from RTPrinter.getData, and the write result alone decides
                    // between state 1 and -1.
                    boolean isEx = client.print(ip, printer.getData(info));
                    LogAndToast.i("isEx:" + isEx);
                    if (isEx) {
                        info.setIsPrint(1);
                    } else {
                        info.setIsPrint(-1);
                    }

                    helper.updataPrint(info);

                }
            }
            return true;
        }

        /**
         * Runs on the main thread after every exit from doInBackground. Clearing the flag before
         * printS lets that call start the next pending record. For example, three pending receipts
         * give three tasks in a row, and a fourth pass finds nothing and stops.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            isPrinting = false;
            printS(null);
        }
    }

    /**
     * Statement counterpart of DoPrint. It uses getDataII and updataPrintII, and has no "2"
     * line-printer branch, so a "2" target goes to the network path.
     */
    private class DoPrintII extends AsyncTask<String, Integer, Boolean> {

        PrintInfoII printInfoII;

        public DoPrintII(PrintInfoII info) {
            this.printInfoII = info;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            isPrinting = true;
            PrintInfoII info = printInfoII;
            info.setIsPrint(3);
            helper.updataPrintII(info);
            // The lock is the same monitor that printDataII and printS hold. isAgn is cleared only
            // if the held item is still this task's item, so a newer reprint requested meanwhile
            // keeps its flag.
            synchronized (PrintService.this) {
                if (PrintService.this.printInfoII == info) {
                    isAgn = false;
                }
            }

            String ip = info.getPrintIp();

            if (OtherUtil.isNullOrEmpty(ip) || ip.equals("0")) {
                ip = "-101";
            }

            // A positive data9 picks the printer by that id, ignoring printIp. Otherwise printIp
            // is resolved as a numeric id, and a non-numeric value is kept as is.
            if (info.getData9() > 0) {
                ip = helper.getPrinterByPid(info.getData9()).getKitIP();
            } else {
                try {
                    ip = helper.getkitIP(Integer.parseInt(ip));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // An empty or "1" target marks the statement 1 without printing.
            if (OtherUtil.isNullOrEmpty(ip) || ip.equals("1")) {
                info.setIsPrint(1);
                helper.updataPrintII(info);
                return false;
            }

            RTPrinter printer = new RTPrinter(context);
            if (ip.equals("0") || ip.equals("USB")) {
                LogAndToast.i("----------- USB");
                UsbPos usbPos = new UsbPos(context);
                printer = new RTPrinter(context);

                byte[] bytes = printer.getDataII(info);
                boolean isEX = UsbPos.writeData(bytes);
                if (isEX) {
                    info.setIsPrint(1);
                    helper.updataPrintII(info);
                    if (info.getType() != 6) {
                        Message message = new Message();
                        message.obj = info.getOrderCode();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }
            } else if (ip.equals("3")) {// POSPrint
                MyShared myShared = new MyShared(context);
                if (myShared.getTerminalModel() == 1) {
                    LogAndToast.i("----------- 珠海报应 ");
                    Printer prt = null;
                    boolean written = false;
                    try {
                        prt = Printer.newInstance();
                        boolean isReady = prt.ready();
                        if (!isReady) {
                            return false;
                        }
                        prt.getOutputStream().write(printer.getDataII(info));
                        written = true;
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    } finally {
                        if (prt != null) {
                            prt.close();
                        }
                        info.setIsPrint(written ? 1 : -1);
                        helper.updataPrintII(info);
                    }
                }
            } else {
                LogAndToast.i("-----------II NET");
                // A data8 of 1 marks the statement -2 and skips the socket, as for receipts.
                KitPrintInfo pInfo = helper.getKitByIp(ip);

                if (pInfo.getData8() == 1) {
                    LogAndToast.i(ip + "----------- 厨房屏显");
                    info.setIsPrint(-2);
                    helper.updataPrintII(info);
                    return false;
                }

                client = SocketClient.getInstance(context);
                int isP = client.checkPrint(ip);
                client.closeSocket();
                if (isP < 1) {
                    info.setIsPrint(-1);
                    helper.updataPrintII(info);

                    Message message = new Message();
                    KitPrintInfo kitPrintInfo = helper.getKitByField(info.getPrintIp());
                    String kitName = info.getTitle() + "打印机  缺纸";
                    if (kitPrintInfo != null) {
                        if (isP == 0) {
                            kitName = kitPrintInfo.getName() + " 打印机  缺纸";
                        } else if (isP == -1) {
                            kitName = kitPrintInfo.getName() + " 连接失败！";
                        }
                    }

                    message.obj = kitName;
                    message.what = 2;
                    handler.sendMessage(message);

                    return false;
                }

                // A failed network write sets the statement back to 0, where a receipt would get
                // -1.
                boolean isEx = client.print(ip, printer.getDataII(info));

                LogAndToast.i("isEx:" + isEx);
                if (isEx) {
                    info.setIsPrint(1);
                } else {
                    info.setIsPrint(0);
                }
                helper.updataPrintII(info);
            }

            return true;
        }

        /**
         * Clears the flag and calls printS, so the next receipt or statement starts.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            isPrinting = false;
            printS(null);
        }
    }

    /**
     * Handles Constants.PRINTER broadcasts on the main thread with the same type codes as
     * onStartCommand. The dispatch methods it calls are synchronized on the service.
     */
    private class PrintReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            MyShared myShared = new MyShared(PrintService.this);
            long printTime = myShared.getPrintTime();

            int type = intent.getIntExtra("type", 0);
            LogAndToast.i(type + "  PrintReceiver  onReceive");
            // Resets the shared filter to 0 before dispatch, exactly as onStartCommand does.
            isPrint = 0;

            switch (type) {

                case 1:
                    printData();
                    break;
                case 2:
                    int isPrint = intent.getIntExtra("state", -1);
                    printData(isPrint);
                    break;
                case 3:
                    int printId = intent.getIntExtra("pId", 0);

                    if (printId > 0) {
                        PrintInfo info = helper.getPrintUnP(printId);
                        printData(info);
                    }
                    break;
                case 4:
                    printDataII();
                    break;
                case 5:
                    String orderCode = intent.getStringExtra("orderCode");
                    printDataII(orderCode, 1);
                    break;
                case 6:
                    String orderC = intent.getStringExtra("orderCode");
                    printDataII(orderC, -1);
                    break;
                default:
                    ;
                    break;
            }

        }
    }
}
