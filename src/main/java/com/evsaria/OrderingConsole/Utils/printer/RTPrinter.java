package com.evsaria.OrderingConsole.Utils.printer;

import android.content.Context;

import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfoII;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * ESC/POS receipt printer on the network (raw port 9100, as SocketClient prints). getData and
 * getDataII only build the bytes of a ticket, which the callers send through SocketClient, USB or
 * the built-in printer; conn, openDrawer and close hold a connection of their own for the cash
 * drawer and the connection test. Text is GBK (a superset of GB2312) and laid out for 80 mm paper.
 */
public class RTPrinter {

    private static final int PORT = 9100;
    /** Characters per line of 80 mm paper in the standard font; a Chinese character takes two. */
    private static final int WIDTH = 48;
    private static final Charset GBK = Charset.forName("GBK");
    private static final String RULE = "------------------------------------------------";

    private Socket socket;

    public RTPrinter(Context context) {
    }

    /**
     * Opens a connection to ip:9100 within 3 s. The second argument is unused (callers pass null).
     */
    public boolean conn(String ip, Object unused) {
        close();
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, PORT), 3000);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            LogAndToast.i("printer " + ip + ":" + PORT + " " + e.getMessage());
            close();
            return false;
        }
    }

    /**
     * Sends the cash-drawer pulse (ESC p 0) to the connected printer; does nothing if not connected.
     */
    public void openDrawer() {
        if (socket == null) {
            return;
        }
        try {
            socket.getOutputStream().write(new Ticket().drawer().bytes());
            socket.getOutputStream().flush();
        } catch (IOException e) {
            LogAndToast.i("printer drawer " + e.getMessage());
        }
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    /**
     * A slip whose body is ready-made text (kitchen, statement, queue, member and notice slips).
     * The address field tells the kind: "" dine-in (desk holds the desk names), "-114" fast food
     * (desk holds the meal number), anything else takeout (desk holds the customer's name).
     */
    public byte[] getData(PrintInfo info) {
        Ticket t = new Ticket();
        t.center().size(0x11).line(info.getTitle()).size(0);
        if (!empty(info.getTop())) {
            t.line("会员：" + info.getTop());
        }
        t.left().feed();
        String address = info.getAddress();
        String phone = empty(info.getPhone()) ? "" : "  " + info.getPhone();
        if ("-114".equals(address)) {
            t.size(0x01).line("餐牌号：" + info.getDesk()).size(0);
        } else if (!empty(address)) {
            t.line("姓名：" + text(info.getDesk()) + phone);
            t.line("地址：" + address);
        } else if (info.getType() == 6) {
            t.line(text(info.getDesk()) + phone);
        } else if (!empty(info.getDesk())) {
            t.size(0x01).line("桌号：" + info.getDesk()).size(0);
        }
        if (!empty(info.getOrderCode())) {
            t.line("单号：" + info.getOrderCode());
        }
        if (!empty(info.getOper())) {
            t.line("操作：" + info.getOper());
        }
        if (!empty(info.getTime())) {
            t.line("时间：" + time(info.getTime()));
        }
        if (!empty(info.getFoot())) {
            t.line("备注：" + info.getFoot());
        }
        t.line(RULE);
        int type = info.getType();
        // Bills, statements, member slips and reports (3, 4, 42, 43, 7, 9) are laid out in
        // columns for the normal font; kitchen and notice slips print large.
        boolean columns = type == 3 || type == 4 || type == 42 || type == 43 || type == 7 || type == 9;
        t.size(columns ? 0 : 0x11).line(info.getBody()).size(0);
        if (type == 3 || type == 4) {
            t.feed().center().line("谢谢惠顾");
        }
        return t.cut().bytes();
    }

    /**
     * The cashier's bill or statement (80 mm) built by PrintStatement: body is a JSON array of rows
     * (type 0 dish, 1 dish-type subtotal, 2 desk subtotal, 3 order total), data1 the payment lines,
     * data3 the delivery fee, data4 the courier, top and bottom the shop's header and footer.
     */
    public byte[] getDataII(PrintInfoII info) {
        Ticket t = new Ticket();
        if (info.getIsOpenCashDrawer() == 1) {
            t.drawer();
        }
        t.center();
        if (!empty(info.getTop())) {
            t.line(info.getTop());
        }
        t.size(0x11).line(info.getTitle()).size(0).left().feed();
        if (!empty(info.getDesk())) {
            t.size(0x01).line("桌号：" + info.getDesk()).size(0);
        }
        if (!empty(info.getName())) {
            t.line("姓名：" + info.getName() + (empty(info.getPhone()) ? "" : "  " + info.getPhone()));
            t.line("地址：" + text(info.getAddress()));
            t.line("送达时间：" + text(info.getOutTime()));
        }
        if (!empty(info.getMemberName())) {
            t.line("会员：" + info.getMemberName() + "  " + text(info.getMemberRemark()));
        }
        t.line("单号：" + text(info.getOrderCode()));
        if (!empty(info.getData2())) {
            t.line("下单时间：" + info.getData2());
        }
        if (!empty(info.getTime())) {
            t.line("打印时间：" + time(info.getTime()));
        }
        if (!empty(info.getOper())) {
            t.line("操作：" + info.getOper());
        }
        if (!empty(info.getData4())) {
            t.line("配送员：" + info.getData4());
        }
        if (!empty(info.getRemark())) {
            t.line("备注：" + info.getRemark());
        }
        t.line(RULE);
        rows(t, info);
        t.line(RULE);
        if (!empty(info.getData1())) {
            t.line(info.getData1().trim());
        }
        if (!empty(info.getBottom())) {
            t.feed().center().line(info.getBottom());
        }
        return t.cut().bytes();
    }

    private void rows(Ticket t, PrintInfoII info) {
        JSONArray rows;
        try {
            rows = new JSONArray(info.getBody());
        } catch (JSONException | NullPointerException e) {
            t.line(info.getBody());
            return;
        }
        t.line(columns("菜品", "数量", "金额"));
        String desk = "";
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }
            switch (row.optInt("type")) {
                case 0:
                    String deskName = row.optString("deskName");
                    if (!empty(deskName) && !deskName.equals(desk)) {
                        desk = deskName;
                        t.line("【" + desk + "】");
                    }
                    t.line(columns(row.optString("dishName"), row.optString("count"), row.optString("zPrice")));
                    break;
                case 1:
                    t.line(columns(row.optString("typeName") + "小计", "", row.optString("typePrice")));
                    break;
                case 2:
                    t.line(columns(row.optString("deskName") + "合计", "", row.optString("ocPrice")));
                    break;
                case 3:
                    if (!empty(info.getData3())) {
                        t.line(columns("外卖费", "", info.getData3()));
                    }
                    t.size(0x01).line(columns("合计", "", "￥" + row.optString("ocPrice"))).size(0);
                    if (row.optDouble("yhPrice", 0) != 0) {
                        t.line(columns("优惠", "", row.optString("yhPrice")));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One line of name (26 columns), count (10) and amount (12, right-aligned). A longer name gets
     * a line of its own.
     */
    private static String columns(String name, String count, String amount) {
        StringBuilder sb = new StringBuilder();
        if (width(name) > 26) {
            sb.append(name).append('\n');
            name = "";
        }
        sb.append(pad(name, 26)).append(pad(count, 10));
        for (int i = width(amount); i < WIDTH - 36; i++) {
            sb.append(' ');
        }
        return sb.append(amount).toString();
    }

    private static String pad(String s, int columns) {
        StringBuilder sb = new StringBuilder(s);
        for (int i = width(s); i < columns; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** Printed width: ASCII takes one column, anything else (Chinese, ￥) two. */
    private static int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += s.charAt(i) < 0x80 ? 1 : 2;
        }
        return w;
    }

    /** Epoch milliseconds are shown as a date; any other text (already a date) as it is. */
    private static String time(String time) {
        return time.matches("\\d{10,}") ? OtherUtil.getYMDHM(Long.parseLong(time)) : time;
    }

    private static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    /** ESC/POS byte builder. */
    private static class Ticket {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Ticket() {
            cmd(0x1B, 0x40); // ESC @ initialise
        }

        Ticket cmd(int... bytes) {
            for (int b : bytes) {
                out.write(b);
            }
            return this;
        }

        Ticket left() {
            return cmd(0x1B, 0x61, 0); // ESC a 0
        }

        Ticket center() {
            return cmd(0x1B, 0x61, 1); // ESC a 1
        }

        /** GS ! n: 0 normal, 0x01 double height, 0x11 double width and height. */
        Ticket size(int n) {
            return cmd(0x1D, 0x21, n);
        }

        Ticket line(String s) {
            if (s != null) {
                byte[] b = s.replace("\r\n", "\n").getBytes(GBK);
                out.write(b, 0, b.length);
            }
            return feed();
        }

        Ticket feed() {
            return cmd(0x0A);
        }

        /** ESC p 0 t1 t2: pulse drawer pin 2 for 50 ms, then 500 ms off. */
        Ticket drawer() {
            return cmd(0x1B, 0x70, 0, 25, 250);
        }

        /** Feeds the last line past the cutter, then GS V 1 (partial cut). */
        Ticket cut() {
            return feed().feed().feed().feed().cmd(0x1D, 0x56, 1);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
