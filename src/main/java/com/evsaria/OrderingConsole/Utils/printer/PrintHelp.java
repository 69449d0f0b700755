/*
 * Sends pending order slips from the local database to the device each slip is assigned to: a USB
 * printer, the built-in POS printer, a network printer over a socket, or a kitchen display over
 * HTTP. Each printData entry point sets state and calls printer, which queues one scan on a
 * single-thread executor. The scan reads unprinted records of two kinds and queues one job per
 * record on a second single-thread pool. A job marks its record 3, then 1 on success or -1 on
 * failure, and failures post a toast through the handler.
 */
package com.evsaria.OrderingConsole.Utils.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.HTTPutils;
import com.evsaria.OrderingConsole.managerData.http.SocketClient;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfoII;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class PrintHelp {
    /**
     * getInstance uses this constructor; the public constructor below instead sets the static
     * context.
     */
    private PrintHelp() {
    }

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile PrintHelp printHelp;
    private boolean isII;
    /**
     * One-shot flag: printer reads it to decide whether this run reprints printInfoII, then clears
     * it.
     */
    private boolean isAgn;
    private PrintInfoII printInfoII;
    private int errCount = 0;
    private int printId = 0;

    /**
     * pool runs the per-record jobs and executorService runs the scans. Both are static single
     * threads, so all scans run one after another, and so do all jobs, in the order they were
     * submitted.
     */
    static ExecutorService pool = Executors.newSingleThreadExecutor();
    static ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Status filter passed to both unprinted queries. It stays 0 until printData(int) sets it, and
     * it keeps its last value for later calls.
     */
    private int isPrint = 0;

    public PrintHelp(Context context) {
        this.context = context;
    }

    /**
     * Static and overwritten by every getInstance call, so queued jobs use the context supplied
     * most recently.
     */
    public static Context context;

    /**
     * The outer null check avoids locking once the instance exists; the inner check stops two
     * racing threads from each creating an instance.
     */
    public static PrintHelp getInstance(Context c) {
        context = c;
        if (printHelp == null) {
            synchronized (PrintHelp.class) {
                if (printHelp == null) {
                    printHelp = new PrintHelp();
                }
            }
        }
        return printHelp;

    }

    private SocketClient client;
    private DatabaseHelper helper;

    public synchronized void printData() {
        // Each call stores a new helper in the shared field. Queued jobs read the field only when
        // they run, so they may use a later call's helper.
        helper = new DatabaseHelper(context);
        printId = 0;
        printer(null);
    }

    public synchronized void printData(int isPrint) {
        helper = new DatabaseHelper(context);
        printId = 0;
        this.isPrint = isPrint;
        printer(null);
    }

    /**
     * Only the given record is printed instead of the unprinted list, but the scan still reads and
     * prints the unprinted records of the second kind.
     */
    public synchronized void printData(PrintInfo printInfo) {
        helper = new DatabaseHelper(context);
        printId = 0;
        printer(printInfo);
    }


    public synchronized void printDataII() {
        helper = new DatabaseHelper(context);
        isII = true;
        printer(null);
    }

    public synchronized void printDataII(String orderCode) {
        helper = new DatabaseHelper(context);
        isII = true;
        isAgn = true;
        // Loads the record of the second kind for this order code and appends a reprint marker to
        // its title. The next printer run prints only this record of that kind, while the
        // unprinted list of the first kind is still processed.
        PrintInfoII printInfoII = helper.getPrintIIItem(orderCode, 0);
        printInfoII.setTitle(printInfoII.getTitle() + "（重打）");
        this.printInfoII = printInfoII;
        printer(null);
    }

    /**
     * Built when the instance is constructed, from the static context at that moment. getInstance
     * sets context before constructing, so the first caller's context is used.
     */
    MyShared myShared = new MyShared(context);

    private synchronized void printer(PrintInfo printInfo) {
        myShared.savePrintTime(System.currentTimeMillis());
        // Captured in a final local before isAgn is cleared, so a reprint request applies to this
        // run only, even if another call arrives before the scan executes.
        final PrintInfoII agnInfo = isAgn ? printInfoII : null;
        isAgn = false;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Both lists are read on the scan thread when the scan runs, not when printer was
                // called.
                List<PrintInfo> list = helper.getPrintUnPrint(isPrint);
                List<PrintInfoII> listII = helper.getPrintUnPrintII(isPrint);
                // With an explicit record the count is 1 and the list is not used; a null list
                // counts as 0.
                int count = printInfo == null ? (list == null ? 0 : list.size()) : 1;
                LogAndToast.i("未打 count：" + count);
                for (int i = 0; i < count; i++) {
                    // An effectively final copy of the index for the inner Runnable.
                    int finalI = i;
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            PrintInfo info;
                            if (printInfo == null) {
                                info = list.get(finalI);
                            } else {
                                info = printInfo;
                            }
                            if (info == null) {

                            } else {
//找到该类型打印机的IP
                                info.setIsPrint(3);
                                // Status 3 is saved before any output. It is later overwritten
                                // with 1 or -1, or left at 3 when the job returns for an empty or
                                // "0" address, a failed USB write, or a kitchen display.
                                helper.updataPrint(info);
                                String ip = info.getPrintIp();
                                if (OtherUtil.isNullOrEmpty(ip)) {
                                    return;
                                }else if (ip.equals("0")){
                                    return;
                                }else {
                                    try {
                                        // printIp normally holds a printer id; a number is passed
                                        // to getkitIP to get the address, e.g. "5" becomes the
                                        // address stored for printer 5. A non-numeric value such
                                        // as "USB" stays as the address itself.
                                        int printerId = Integer.parseInt(ip);
                                        ip = helper.getkitIP(printerId);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    // After the lookup, an empty address or "1" means nothing is
                                    // sent and the record is marked printed (1).
                                    if (OtherUtil.isNullOrEmpty(ip) || ip.equals("1")) {
                                        info.setIsPrint(1);
                                        helper.updataPrint(info);
                                        return;
                                    } else {
                                        RTPrinter printer = new RTPrinter(context);
                                        // "0" or "USB" goes to the USB printer. The record is
                                        // marked 1 only when writeData returns true; otherwise it
                                        // stays at 3 and no toast is shown.
                                        if (ip.equals("0") || ip.equals("USB")) {
                                            LogAndToast.i("----------- USB");
                                            KitPrintInfo pInfo = helper.getKitByIp(ip);
                                            UsbPos usbPos = new UsbPos(context);
                                            printer = new RTPrinter(context);
                                            byte[] data = printer.getData(info);
                                            boolean isEX = usbPos.writeData(data);
                                            if (isEX) {
                                                info.setIsPrint(1);
                                                helper.updataPrint(info);
                                                //通知打印成功
                                                if (info.getType() != 6) {
                                                    Message message = new Message();
                                                    message.obj = info.getOrderCode();
                                                    message.what = 1;
                                                    handler.sendMessage(message);
                                                }
                                            }
                                        } else if (ip.equals("2")) {
                                            LogAndToast.i("----------- POS");
                                            // Address "2" prints on the built-in printer line by
                                            // line between conn and close, and afterwards always
                                            // marks the record 1.
                                            PosPrinter.conn();
                                            PosPrinter.println(info.getTitle(), 1, 1);
                                            PosPrinter.println();
                                            // An empty, non-null address marks a table order and
                                            // prints the desk in the large style; a null or
                                            // non-empty address prints the name, phone and address
                                            // lines.
                                            if (info.getAddress() != null && info.getAddress().equals("")) {
                                                PosPrinter.println("桌号：" + info.getDesk(), 2);
                                            } else {
                                                PosPrinter.println("姓名：" + info.getDesk() + "  " + info.getPhone());
                                                PosPrinter.println("地址：" + info.getAddress());
                                            }
                                            PosPrinter.println();
                                            PosPrinter.println("单号：" + info.getOrderCode());
                                            PosPrinter.println();
                                            PosPrinter.println("操作：" + info.getOper());
                                            PosPrinter.println();
                                            // getTime must hold epoch milliseconds as digits;
                                            // otherwise parseLong throws and the job stops before
                                            // close.
                                            PosPrinter.println("时间：" + OtherUtil.getYMDHM(Long.parseLong(info.getTime())));
                                            PosPrinter.println();
                                            if (!OtherUtil.isNullOrEmpty(info.getFoot())) {
                                                PosPrinter.println("备注：" + info.getFoot());
                                                PosPrinter.println();
                                            }
                                            // Types 3 and 4 print the body in plain text followed
                                            // by a centred closing line; every other type prints
                                            // the body in the large left-aligned style.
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
                                        } else {
                                            LogAndToast.i("----------- NET...." + ip);
                                            KitPrintInfo pInfo = helper.getKitByIp(ip);
                                            // A printer record with data8 equal to 1 is a kitchen
                                            // display. The order is posted over HTTP and the
                                            // record keeps status 3.
                                            if (pInfo.getData8() == 1) {
                                                LogAndToast.i(ip + "----------- 厨房屏显");
                                                kitDisplay(info);
                                                return;
                                            } else {
                                                client = SocketClient.getInstance(context);
                                                if (!ip.equals("1")) {
                                                    // The messages built below read the probe result as
                                                    // 0 for out of paper and -1 for a failed connection;
                                                    // any value of 1 or more lets printing go ahead. The
                                                    // probe socket is closed before the print call.
                                                    int isP = client.checkPrint(ip);
                                                    client.closeSocket();
                                                    // Any result below 1 marks the record -1 and posts
                                                    // message 2 with a toast text, and nothing is sent.
                                                    if (isP < 1) {
                                                        info.setIsPrint(-1);
                                                        helper.updataPrint(info);
                                                        Message message = new Message();
                                                        // This looks up the record's original printer field; a
                                                        // non-numeric address there finds no printer and
                                                        // keeps the title-based text.
                                                        KitPrintInfo kitPrintInfo = helper.getKitByField(info.getPrintIp());
                                                        // The default text uses the record title. It is
                                                        // replaced by the printer's name when the lookup
                                                        // finds a printer and isP is 0 or -1, while other
                                                        // negative values keep the default.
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
                                                        return;
                                                    }
                                                } else {
                                                    info.setIsPrint(1);
                                                }
                                                // The data is sent to the same address that was
                                                // probed, using the client obtained above.
                                                boolean isEx = client.print(ip, printer.getData(info));
                                                LogAndToast.i("isEx:" + isEx);
                                                if (isEx) {
                                                    info.setIsPrint(1);
                                                } else {
                                                    info.setIsPrint(-1);
                                                }
                                                // The final status, 1 or -1, is saved only after the
                                                // send returns.
                                                helper.updataPrint(info);
                                            }
                                        }
                                    }
                                }
                            }
                            try {
                                // Each job pauses for half a second before the single pool thread
                                // takes the next job. The early returns above skip this pause.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                int iiC = listII == null ? 0 : listII.size();
                // A reprint prints only the captured record; otherwise every unprinted record of
                // the second kind is printed.
                if (agnInfo != null) iiC = 1;
                for (int i = 0; i < iiC; i++) {
                    int finalI = i;
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            PrintInfoII info;
                            if (agnInfo != null) {
                                info = agnInfo;
                            } else {
                                info = listII.get(finalI);
                            }
                            // Routing works as for the first kind, with these differences: there
                            // is no null check, an empty or "0" address leaves the status at 3,
                            // there is no built-in printer branch so "2" takes the network path,
                            // and a kitchen display record is only logged.
                            info.setIsPrint(3);
                            helper.updataPrintII(info);
                            String ip = info.getPrintIp();

                            if (!OtherUtil.isNullOrEmpty(ip) && !ip.equals("0")) {
                                try {
                                    int printerId = Integer.parseInt(ip);
                                    ip = helper.getkitIP(printerId);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                if (OtherUtil.isNullOrEmpty(ip) || ip.equals("1")) {
                                    info.setIsPrint(1);
                                    helper.updataPrintII(info);
                                } else {
                                    RTPrinter printer = new RTPrinter(context);
                                    if (ip.equals("0") || ip.equals("USB")) {
                                        LogAndToast.i("----------- USB");
                                        UsbPos usbPos = new UsbPos(context);
                                        printer = new RTPrinter(context);
                                        // getDataII builds the bytes for this record type; the
                                        // first kind uses getData.
                                        byte[] data = printer.getDataII(info);
                                        boolean isEX = usbPos.writeData(data);
                                        if (isEX) {
                                            info.setIsPrint(1);
                                            helper.updataPrintII(info);
                                            //通知打印成功
                                            if (info.getType() != 6) {
                                                Message message = new Message();
                                                message.obj = info.getOrderCode();
                                                message.what = 1;
                                                handler.sendMessage(message);
                                            }
                                        }
                                    } else {
                                        LogAndToast.i("----------- NET....2" + ip);
                                        KitPrintInfo pInfo = helper.getKitByIp(ip);
                                        if (pInfo.getData8() == 1) {
                                            LogAndToast.i(ip + "----------- 厨房屏显");
                                        } else {

                                            if (!ip.equals("1")) {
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
                                                    return;
                                                }
                                            } else {
                                                info.setIsPrint(1);
                                            }
                                            boolean isEx = client.print(ip, printer.getDataII(info));
                                            LogAndToast.i("isEx:" + isEx);
                                            if (isEx) {
                                                info.setIsPrint(1);
                                            } else {
                                                info.setIsPrint(-1);
                                            }
                                            helper.updataPrintII(info);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the instance, and
     * messages from the pool threads are handled there. Messages 0 and 2 show a toast and refresh
     * the unprinted count.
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
                    String tip = (String) msg.obj;
                    break;
                case 2:
                    String tit = (String) msg.obj;
                    LogAndToast.tt(context, tit);
                    OtherUtil.f5UnPrintCount(context);
                    break;
            }
        }
    };


    /**
     * Posts the order to the kitchen display on a new thread, at port 50052 of the address looked
     * up from the record's printer id. type is 4 when the body is the fixed cancel text, 3 when
     * the title matches the fixed text checked below, and 1 otherwise.
     */
    private void kitDisplay(PrintInfo info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "http://192.168.2.148:50052";
                try {
                    // A non-numeric printer id leaves url at its fixed default.
                    int printerId = Integer.parseInt(info.getPrintIp());
                    url = "http://" + helper.getkitIP(printerId) + ":50052";
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                String type = "1";
                String dishs = info.getBody();
                if (dishs.equals("取消订单")) {
                    type = "4";
                } else {
                    JSONArray array;
                    // The body is parsed only to check that it is a JSON array; if it is not, the
                    // thread ends without posting anything.
                    try {
                        array = new JSONArray(dishs);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                // The title check runs after the body check, so type 3 also overrides type 4.
                if (info.getTitle().equals("催菜")) {
                    type = "3";
                }
                ArrayList<BasicNameValuePair> pares = new ArrayList<>();
                pares.add(new BasicNameValuePair("dishs", info.getBody()));
                pares.add(new BasicNameValuePair("type", type));
                pares.add(new BasicNameValuePair("desk", info.getDesk()));
                pares.add(new BasicNameValuePair("orderCode", info.getOrderCode()));
                // Posts dishs, type, desk and orderCode to the order endpoint; the reply is only
                // logged, and the record's status is never updated.
                String e = HTTPutils.getInstance().excutePost(
                        url + "/api/designated/operateOrder.ashx", pares,
                        System.currentTimeMillis(), "");
                LogAndToast.i("kitDishplay:" + e);
            }
        }).start();
    }
}
