// Stand-in for the cloud server the console calls (the HTTP API at Constants.ip, the push websocket at
// Constants.wsIp and the QR pay service at Constants.GET_WX_PAY_CODE). It answers the endpoints the app's
// code reaches from one JSON data file, which it reads at start and writes back whenever a request changes it.
// Barcode pay answers unpaid unless a test has called answerPaid(true).
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the console's HTTP calls and websocket from one in-memory JSON tree that every handler
 * reads and changes in place. handle parses the query string, then the multipart or form body,
 * into a Req, and dispatches under the object's lock: paths under /_standin/ go to admin, and all
 * other paths go to api. api turns the path into a route key (it drops a leading /api/ and a
 * trailing .ashx) and checks the data's "failing" list. Except for food/GetTimeStamp, it then
 * finds the caller's shop by the deviceCode header or by managerId/merid, runs the handler that
 * routes() registered through on(), and calls save() when a write route replies with code 1. An
 * unknown route answers 404, and a handler exception answers code 0 with status 200. Ws closes any
 * connection whose first query field names no terminal with state 1, echoes heartbeats, and
 * records every other message for received().
 */
public class CloudStandIn {

    interface H {
        JSONObject run(Req r) throws Exception;
    }

    /** One request: its parameters (query + form or multipart fields), uploaded files and the caller's shop. */
    static class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        JSONObject shop;

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        double d(String k) {
            try {
                return Double.parseDouble(s(k));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        int i(String k) {
            return (int) d(k);
        }
    }

    // list endpoints: route (path under /api/ without .ashx) -> shop collection -> reply key
    private static final String[][] LISTS = {
            {"food/getmenu", "dishes", "result"}, {"2.0/food/getmenu", "dishes", "result"},
            {"2.0/food/GetDishGroup", "setMeals", "result"}, {"food/GetPackMoneyList", "packFees", "result"},
            {"member/levellist", "levels", "result"}, {"2.0/food/ruleCondition", "rules", "result"},
            {"2.0/distribution/getdistributionInfo", "couriers", "result"}, {"food/getkitchen", "kitchens", "result"},
            {"2.0/food/PrintIpList", "printers", "result"}, {"food/getdesks", "desks", "result"},
            {"2.0/food/GetDeskTypeList", "deskTypes", "listp"}, {"food/GetMangerList", "staff", "result"},
            {"boss/terminallist", "terminals", "result"}};
    // member request parameter -> stored member key (the member rows carry the app's CustomerInfo keys)
    private static final String[][] MEMBER_PARAMS = {{"userName", "userName"}, {"tel", "tel"}, {"sex", "sex"},
            {"birthday", "birthDay"}, {"memberCardId", "memberCardId"}, {"levelId", "levelId"}, {"remark", "remark"},
            {"recommendTel", "recommendTel"}, {"clerkManagerId", "clerkManagerId"}, {"address", "address"},
            {"payPass", "payPwd"}};
    private static final String[] TRANS_KEYS = {"membercash", "memebercard", "memberConsume", "memberRecharge",
            "freeOrderMoney", "couponMoney", "memberRechargecash", "memberRechargecard", "memberRefundMoney",
            "memberDeleteRefundMoney", "platformMoney", "extendMoney", "giftMoney", "weixindpMoney", "gdcashMoney",
            "gdcardMoney", "gdmemberMoney", "gdpmemberMoney", "total"};
    private static final Map<String, Integer> LOG_TYPES = Map.of("consume", 2, "recharge", 1, "refund", 1, "upfront", 2, "extend", 2);
    private static final Map<String, String> LOG_NAMES = Map.of("consume", "消费", "recharge", "充值", "refund", "退款", "upfront", "预存", "extend", "挂账");

    private final File file;
    private final JSONObject data;
    private final Map<String, H> routes = new HashMap<>();
    private final Set<String> writes = new HashSet<>();
    private final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    private final List<String> served = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;
    private Ws ws;
    private static volatile boolean answersPaid;

    private CloudStandIn(File dataFile) throws IOException, JSONException {
        file = dataFile;
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), UTF_8));
        routes();
    }

    public static CloudStandIn start(int httpPort, int wsPort, File dataFile) throws Exception {
        CloudStandIn c = new CloudStandIn(dataFile);
        c.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        c.http.createContext("/", c::handle);
        c.http.start();
        c.ws = c.new Ws(wsPort);
        c.ws.start();
        if (!c.ws.started.await(10, TimeUnit.SECONDS)) throw new IOException("websocket server did not start");
        return c;
    }

    /** Test hook: whether barcode pay (2.0/food/ystPay) answers paid. Off by default: it answers unpaid. */
    public static void answerPaid(boolean answer) {
        answersPaid = answer;
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        ws.stop(1000);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return ws.getPort();
    }

    /** Value for -Devsaria.server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + httpPort() + "/";
    }

    /** Value for -Devsaria.ws. */
    public String wsUrl() {
        return "ws://127.0.0.1:" + wsPort();
    }

    /** Value for -Devsaria.pay. */
    public String payUrl() {
        return baseUrl() + "ajax/PayQrcode";
    }

    /** The live data; after changing it from a test, call save() (or change it before the app runs). */
    public JSONObject data() {
        return data;
    }

    /** Messages the console sent on the websocket (heartbeats left out), oldest first. */
    public List<JSONObject> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The routes asked for so far (path under /api/ without .ashx), in order. */
    public List<String> served() {
        return served;
    }

    public int connections() {
        return ws.getConnections().size();
    }

    /** Pushes a message to every connected console, giving it a fresh pushId when it has none. */
    public synchronized int push(JSONObject msg) throws Exception {
        if (!msg.has("pushId")) msg.put("pushId", nextId());
        for (WebSocket c : ws.getConnections()) if (c.isOpen()) c.send(msg.toString());
        save();
        return msg.getInt("pushId");
    }

    /** The getorderdetail reply for a stored order (what a type-300 push carries as orderInfo), or null. */
    public synchronized JSONObject orderReply(String orderCode) throws JSONException {
        JSONArray shops = data.getJSONArray("shops");
        for (int i = 0; i < shops.length(); i++) {
            JSONObject o = find(arr(shops.getJSONObject(i), "orders"), "orderCode", orderCode);
            if (o != null) return ok().put("result", o);
        }
        return null;
    }

    public synchronized void save() throws IOException, JSONException {
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), data.toString(2).getBytes(UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void main(String[] args) throws Exception {
        CloudStandIn c = start(args.length > 1 ? Integer.parseInt(args[1]) : 18080,
                args.length > 2 ? Integer.parseInt(args[2]) : 18081, new File(args.length > 0 ? args[0] : "stubs/cloud/data.json"));
        System.out.println("cloud stand-in: -Devsaria.server=" + c.baseUrl() + " -Devsaria.ws=" + c.wsUrl()
                + " -Devsaria.pay=" + c.payUrl());
        System.out.println("push: curl -d '{\"type\":111,\"orderCode\":\"...\"}' " + c.baseUrl() + "_standin/push");
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
        if (ex.getRequestURI().getRawQuery() != null) form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (ct.startsWith("multipart/") && b.find()) multipart(body, b.group(1), r);
        else if (!path.startsWith("/_standin/")) form(new String(body, UTF_8), r.p);
        JSONObject reply;
        int status = 200;
        synchronized (this) {
            try {
                reply = path.startsWith("/_standin/") ? admin(path, body) : api(path, r, ex.getRequestHeaders().getFirst("deviceCode"));
                if (reply == null) {
                    status = 404;
                    reply = fail("no such endpoint: " + path);
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply = err("stand-in error: " + e);
            }
        }
        byte[] out = reply.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JSONObject api(String path, Req r, String device) throws Exception {
        String key = path.replaceFirst("^/(api/)?", "").replaceFirst("\\.ashx$", "");
        H h = routes.get(key);
        if (h == null) return null;
        served.add(key);
        JSONArray failing = data.optJSONArray("failing");   // test data: routes that answer as a busy server
        for (int i = 0; failing != null && i < failing.length(); i++) if (key.equals(failing.optString(i))) return fail("服务器繁忙，请稍后再试");
        if (!key.equals("food/GetTimeStamp")) {
            r.shop = shopFor(device, r.p);
            if (r.shop == null) return fail("终端未绑定，请在网站上绑定此终端 (terminal not bound)");
        }
        JSONObject reply = h.run(r);
        if (writes.contains(key) && reply.optInt("code") == 1) save();
        return reply;
    }

    private JSONObject admin(String path, byte[] body) throws Exception {
        if (path.equals("/_standin/push")) return ok().put("pushId", push(new JSONObject(new String(body, UTF_8))));
        if (path.equals("/_standin/received")) return ok().put("result", new JSONArray(received()));
        return null;
    }

    /** The shop of the calling terminal (deviceCode header); without that header, of the managerId or merid given. */
    private JSONObject shopFor(String device, Map<String, String> p) {
        JSONArray shops = data.optJSONArray("shops");
        for (int i = 0; i < shops.length(); i++) {
            JSONObject s = shops.optJSONObject(i);
            if (device != null && !device.isEmpty()) {
                if (terminal(s, device) != null) return s;
            } else if (find(arr(s, "staff"), "managerId", p.get("managerId")) != null
                    || norm(s.optJSONObject("info").opt("restaurantId")).equals(p.get("merid"))) {
                return s;
            }
        }
        return null;
    }

    private static JSONObject terminal(JSONObject shop, String mac) {
        return first(arr(shop, "terminals"), t -> t.optString("terminaCode").replace(":", "").equalsIgnoreCase(mac.replace(":", "")));
    }

    private static void form(String s, Map<String, String> p) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            if (!n.find()) continue;
            byte[] bytes = content.getBytes(ISO_8859_1);
            if (head.contains("filename=")) r.files.put(n.group(1), bytes);
            else r.p.put(n.group(1), new String(bytes, UTF_8));
        }
    }

    /** The push server: subprotocol my-protocol, URL ?MAC&1&a&versionCode, only bound terminals. */
    class Ws extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Ws(int port) {
            super(new InetSocketAddress("127.0.0.1", port),
                    List.of(new Draft_6455(Collections.emptyList(), List.of(new Protocol("my-protocol")))));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket c, ClientHandshake h) {
            String d = h.getResourceDescriptor();
            String mac = d.contains("?") ? d.substring(d.indexOf('?') + 1).split("&")[0] : "";
            JSONObject t;
            synchronized (CloudStandIn.this) {
                JSONObject shop = shopFor(mac, Map.of());
                t = shop == null ? null : terminal(shop, mac);
            }
            if (t == null || !"1".equals(norm(t.opt("state")))) c.close(1008, "terminal not bound");
        }

        @Override
        public void onMessage(WebSocket c, String m) {
            if (m.equals("heartbeat")) {
                c.send("heartbeat");
                return;
            }
            try {
                received.add(new JSONObject(m));
            } catch (JSONException e) {
                received.add(new JSONObject(Map.of("text", m)));
            }
        }

        @Override
        public void onClose(WebSocket c, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket c, Exception e) {
            e.printStackTrace();
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    // ---------------------------------------------------------------- endpoints

    private void on(String key, boolean write, H h) {
        routes.put(key, h);
        if (write) writes.add(key);
    }

    private void routes() {
        for (String[] l : LISTS) on(l[0], false, r -> ok().put(l[2], arr(r.shop, l[1])));
        on("food/getmenucatalog", false, r -> ok().put("result", arr(r.shop, "dishTypes")).put("dishIndishClass", arr(r.shop, "dishInType")));
        on("food/getrestaurantinfo", false, r -> ok().put("result", new JSONArray().put(r.shop.getJSONObject("info"))));
        on("2.0/food/getIndustry", false, r -> ok().put("result", new JSONObject().put("industryInt", r.shop.getJSONObject("info").optInt("industryInt", 1))));
        on("2.0/cate/GetOutTimeInfo", false, r -> ok().put("result", r.shop.getJSONObject("outTime")));
        on("food/BookTimesList", false, r -> merge(ok(), r.shop.getJSONObject("bookTimes")));
        on("2.0/food/GetCheckVersion", false, r -> {   // the app-wide newest version, if the data holds one
            JSONObject v = data.optJSONObject("appVersion");
            return v != null && v.optInt("versionCode") > r.i("versionCode") ? ok().put("result", v) : fail("已是最新版本");
        });
        on("food/GetTimeStamp", false, r -> new JSONObject().put("results", "" + System.currentTimeMillis()));
        on("food/login", true, r -> {
            JSONObject s = first(arr(r.shop, "staff"), m -> m.optString("loginName").equals(r.s("loginName"))
                    && m.optString("loginPass").equalsIgnoreCase(r.s("loginPass")) && m.optInt("isDel") == 0);
            if (s == null) return fail("用户名或密码错误");
            if (s.optInt("state") != 1) return fail("账号已停用");
            return ok().put("result", s.put("loginCount", s.optInt("loginCount") + 1));
        });
        on("2.0/food/GetCyarrangsNumbers", true, r -> {
            JSONObject t = find(arr(r.shop, "deskTypes"), "rruleId", r.s("arrId"));
            if (t == null) return fail("桌台类型不存在");
            t.put("arrNum", r.i("arrNum"));
            return ok();
        });
        // orders
        on("food/getorderdetail", false, r -> {
            JSONObject o = find(arr(r.shop, "orders"), "orderCode", r.s("orderCode"));
            return o == null ? fail("订单不存在") : ok().put("result", o);
        });
        on("2.0/food/getOrderCodeList", false, r -> {
            JSONArray l = new JSONArray();
            for (JSONObject o : all(arr(r.shop, "orders"), CloudStandIn::open)) l.put(ok().put("result", o));
            return ok().put("olist", l);
        });
        on("food/GetReatausesList", false, r -> {
            JSONArray l = new JSONArray();
            for (JSONObject o : all(arr(r.shop, "orders"), o -> open(o) && !o.optString("fromSource").isEmpty()))
                l.put(new JSONObject().put("orderCode", o.getString("orderCode")));
            return ok().put("result", l);
        });
        on("2.0/food/synchronous", true, this::upload);
        on("food/updateTableInfor", true, r -> {
            JSONObject o = order(r);
            if (o == null) return fail("订单不存在");
            List<String> desks = new ArrayList<>(List.of(o.optString("deskId").split(",")));
            desks.replaceAll(d -> d.equals(r.s("oldTableInid")) ? r.s("newTableInid") : d);
            JSONObject desk = find(arr(r.shop, "desks"), "deskId", r.s("newTableInid"));
            o.put("deskId", String.join(",", desks));
            if (desk != null && desks.size() == 1) o.put("deskName", desk.optString("deskName"));
            log(r.shop, o, r.s("managerId"), "转台 " + r.s("oldTableInid") + " -> " + r.s("newTableInid"));
            return ok();
        });
        on("2.0/food/updatestate", true, r -> {
            JSONObject o = order(r);
            if (o == null) return fail("订单不存在");
            if (r.i("state") == 1) o.put("state", 0);
            JSONArray menu = new JSONArray(r.p.getOrDefault("menu", "[]"));
            for (int i = 0; i < menu.length(); i++) {
                JSONObject m = menu.getJSONObject(i), line = menuLine(o, m);
                if (line != null) line.put("dish_numbers", str(m, "nums")).put("tastes", str(m, "tastes"));
            }
            log(r.shop, o, "", r.i("state") == 1 ? "确认订单" : "确认加菜");
            return ok();
        });
        on("2.0/food/refundMoney", true, r -> {
            JSONObject o = order(r), m = member(r.shop, r.s("mid"));
            if (o == null) return fail("订单不存在");
            if (m != null) m.put("customerBalance", money(m.optDouble("customerBalance") + r.d("memberMoney")));
            o.put("state", -2);
            if (m != null) memberLog(r, m, "refund", r.d("memberMoney"), 0, 0);
            log(r.shop, o, r.s("managerId"), "撤单退款 现金" + r.d("cashMoney") + " 会员" + r.d("memberMoney"));
            return ok().put("msg", "退款成功");
        });
        on("2.0/food/getOrderLog", false, r -> ok().put("result", list(all(arr(r.shop, "orderLogs"), l -> l.optString("orderCode").equals(r.s("orderCode"))))));
        on("2.0/food/extendMoneyList", false, r -> {
            JSONArray l = new JSONArray();
            for (JSONObject x : all(arr(r.shop, "memberLogs"), x -> x.optString("kind").equals("extend") && norm(x.opt("mid")).equals(r.s("mid")) && x.optInt("settled") == 0))
                l.put(new JSONObject().put("orderCode", x.optString("orderCode")).put("money", x.optDouble("money")).put("createTime", x.optLong("time")));
            return ok().put("result", new JSONObject().put("list", l));
        });
        on("2.0/distribution/deployFordistribution", true, r -> {
            // orderCode is a JSON array of codes; type 0 pushes them to the courier app (no id), 1 assigns courier id
            JSONArray codes = new JSONArray(r.s("orderCode").startsWith("[") ? r.s("orderCode") : "[]");
            JSONObject man = find(arr(r.shop, "couriers"), "id", r.s("id"));
            if (man == null && r.i("type") == 1) return fail("配送员不存在");
            List<JSONObject> os = new ArrayList<>();
            for (Object c : iter(codes)) os.add(find(arr(r.shop, "orders"), "orderCode", c));
            if (os.isEmpty() || os.contains(null)) return fail("订单不存在");
            for (JSONObject o : os) {
                o.put("distribution", new JSONObject().put("id", man == null ? "" : man.opt("id")).put("type", r.i("type")));
                log(r.shop, o, "", man == null ? "推送配送" : "派送 " + man.optString("name"));
            }
            return ok().put("msg", "派送成功");
        });
        on("2.0/distribution/newBensqrOrderCode", true, r -> {
            arr(r.shop, "handovers").put(new JSONObject().put("managerId", r.s("managerId")).put("adminId", r.s("adminId"))
                    .put("jbId", r.s("jbId")).put("type", r.i("type")).put("time", System.currentTimeMillis()));
            return ok().put("msg", "交接成功");
        });
        on("2.0/member/managertrans", false, this::trans);
        // queue, caller id
        on("food/getrowlist", false, r -> ok().put("result", page(all(arr(r.shop, "queue"), q -> true), r.i("pageIndex"), 20)));
        on("food/shopnumeraladd", true, r -> {
            String today = fmt(System.currentTimeMillis(), "yyyy-MM-dd");
            int n = all(arr(r.shop, "queue"), q -> q.optString("addtime").startsWith(today)).size() + 1;
            JSONObject q = new JSONObject().put("rowId", nextId()).put("name", r.s("name")).put("phone", r.s("phone"))
                    .put("number", "" + n).put("state", r.i("rowstate")).put("addtime", fmt(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"))
                    .put("num", r.i("number")).put("source", "收银台");
            arr(r.shop, "queue").put(q);
            return ok().put("msg", "取号成功，号码 " + n).put("result", q);
        });
        on("food/shopnumeralupdate", true, r -> {
            JSONObject q = find(arr(r.shop, "queue"), "rowId", r.s("rowId"));
            if (q == null) return fail("排队记录不存在");
            q.put("state", r.i("rowstate"));
            return ok();
        });
        on("food/getclientinfo", false, r -> client(r.shop, first(arr(r.shop, "members"), m -> m.optString("tel").equals(r.s("tel")))));
        on("food/getclientdetail", false, r -> client(r.shop, member(r.shop, r.s("clientId"))));
        on("food/UpdatMeberRemark", true, r -> {
            JSONObject m = member(r.shop, r.s("mid"));
            if (m == null) return fail("会员不存在");
            m.put("remark", r.s("remark"));
            return ok();
        });
        // members
        on("member/memberlist", false, r -> {
            JSONArray rows = new JSONArray();
            for (Object m : iter(page(all(arr(r.shop, "members"), m -> true), r.i("pageIndex"), r.i("pageSize")))) rows.put(m1(r.shop, (JSONObject) m));
            return ok().put("result", new JSONObject().put("rows", rows));
        });
        on("2.0/member/memberlist", false, r -> {
            String key = r.s("keyword");
            JSONArray rows = new JSONArray();
            for (Object m : iter(page(all(arr(r.shop, "members"), m -> (!r.p.containsKey("mid") || norm(m.opt("mid")).equals(r.s("mid")))
                    && (!r.p.containsKey("levelId") || norm(m.opt("levelId")).equals(r.s("levelId")))
                    && (key.isEmpty() || m.optString("tel").contains(key) || m.optString("userName").contains(key)
                    || m.optString("memberCardId").equals(key))), r.i("pageIndex"), r.i("pageSize"))))
                rows.put(cust(r.shop, (JSONObject) m));
            return rows.length() == 0 ? new JSONObject().put("code", 2).put("msg", "没有更多会员").put("result", rows) : ok().put("result", rows);
        });
        on("member/memberdetail", false, r -> {
            JSONObject m = first(arr(r.shop, "members"), x -> !r.s("key").isEmpty() && (x.optString("tel").equals(r.s("key"))
                    || x.optString("memberCardId").equals(r.s("key")) || norm(x.opt("mid")).equals(r.s("key"))));
            if (m == null) return fail("会员不存在");
            return m.optInt("isEnabled", 1) != 1 ? fail("会员已注销") : ok().put("result", m1(r.shop, m));
        });
        on("member/memberadd", true, r -> addMember(r, true));
        on("2.0/member/memberadd", true, r -> addMember(r, false));
        on("member/membermodify", true, r -> modifyMember(r, true));
        on("2.0/member/membermodify", true, r -> modifyMember(r, false));
        on("member/consumepwdmodify", true, r -> {
            JSONObject m = member(r.shop, r.s("mid"));
            if (m == null) return fail("会员不存在");
            m.put("payPwd", r.s("newPwd"));
            return ok().put("msg", "密码修改成功");
        });
        on("member/consume", true, r -> pay(r, "consume"));
        on("2.0/member/preDepositMoney", true, r -> pay(r, "upfront"));
        on("2.0/member/recharge", true, r -> {
            JSONObject m = member(r.shop, r.s("mid"));
            if (m == null) return fail("会员不存在");
            double add = r.d("rechargeMoney"), gift = r.d("giftMoney");
            m.put("customerBalance", money(m.optDouble("customerBalance") + add)).put("giftMoney", money(m.optDouble("giftMoney") + gift))
                    .put("customerIntegral", m.optDouble("customerIntegral") + r.d("memberIntegral"))
                    .put("data0", "" + money(m.optDouble("data0") + add)).put("data2", "" + money(m.optDouble("data2") + add));
            memberLog(r, m, "recharge", add, gift, r.i("consumeType") == 0 ? 0 : 1);
            return ok().put("msg", "充值成功").put("result", m1(r.shop, m));
        });
        on("member/integralofMoney", true, r -> {
            JSONObject m = member(r.shop, r.s("mid"));
            if (m == null) return fail("会员不存在");
            if (m.optDouble("customerIntegral") < r.d("itemNum")) return fail("积分不足");
            m.put("customerIntegral", m.optDouble("customerIntegral") - r.d("itemNum"));
            return ok().put("msg", "兑换成功");
        });
        on("2.0/member/MemberMintegralInfo", true, r -> {
            if (r.i("type") != 1) {
                JSONArray l = new JSONArray();
                for (Object g : iter(arr(r.shop, "gifts"))) l.put(copy((JSONObject) g).put("convertNum", 0));
                return ok().put("result", l);
            }
            JSONObject m = memberByTel(r);
            JSONArray want = new JSONArray(r.s("key"));
            double need = 0;
            for (int i = 0; i < want.length(); i++) {
                JSONObject w = want.getJSONObject(i), g = find(arr(r.shop, "gifts"), "IntegralItemId", w.opt("IntegralItemId"));
                if (g == null || g.optInt("leaveNum") < w.optInt("convertNum")) return fail("礼品库存不足");
                need += g.optDouble("needIntegral") * w.optInt("convertNum");
            }
            if (m == null || m.optDouble("customerIntegral") < need) return fail(m == null ? "会员不存在" : "积分不足");
            for (int i = 0; i < want.length(); i++) {
                JSONObject w = want.getJSONObject(i), g = find(arr(r.shop, "gifts"), "IntegralItemId", w.opt("IntegralItemId"));
                g.put("leaveNum", g.optInt("leaveNum") - w.optInt("convertNum"));
            }
            m.put("customerIntegral", m.optDouble("customerIntegral") - need);
            return ok().put("msg", "兑换成功");
        });
        on("food/SendVerificationCode", true, r -> ok().put("msg", "验证码已发送").put("mverifyrecorId", newCode(r)));
        on("2.0/food/SendMessage", true, r -> {
            JSONArray l = new JSONArray();
            for (JSONObject m : all(arr(r.shop, "members"), m -> m.optString("tel").equals(r.s("tel")))) l.put(cust(r.shop, m));
            return ok().put("msg", "验证码已发送").put("mverifyrecorId", newCode(r)).put("result", l.length() == 0 ? "" : l);
        });
        on("2.0/member/memberVerify", true, r -> useCode(r.shop, r.s("tel"), r.s("key"), r.s("mverifyrecorId")) ? ok() : fail("验证码错误"));
        // type as CustomerCardManageActivity sends it: 1 open, 2 change, 3 delete (the ApiParam comment says 0/1/2)
        on("2.0/member/memberCardRecordManger", true, r -> {
            JSONObject m = memberByTel(r), other = find(arr(r.shop, "members"), "memberCardId", r.s("card"));
            if (m == null) return fail("会员不存在");
            if (r.i("type") != 3 && other != null && other != m) return fail("卡号已被使用");
            m.put("memberCardId", r.i("type") == 3 ? "" : r.s("card")).put("cardTermOfValidity", r.s("dataTime"));
            return ok().put("msg", r.i("type") == 3 ? "解绑成功" : "绑定成功");
        });
        on("2.0/member/statechange", true, r -> {
            JSONObject m = memberByTel(r);
            if (m == null) return fail("会员不存在");
            m.put("isEnabled", r.i("state"));
            return ok().put("msg", "注销成功");
        });
        on("2.0/member/outMcontactMan", true, r -> {
            JSONArray book = arr(r.shop, "addresses");
            JSONArray items = r.i("type") == 2 ? new JSONArray() : new JSONArray(r.s("key").isEmpty() ? "[]" : r.s("key"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject a = items.getJSONObject(i);
                int at = indexOf(book, "contactId", a.opt("contactId"));
                if (r.i("type") == 3) {
                    if (at >= 0) book.remove(at);
                } else if (at >= 0) {
                    book.put(at, a.put("tel", r.s("tel")));
                } else {
                    book.put(a.put("contactId", nextId()).put("tel", r.s("tel")));
                }
            }
            return ok().put("result", list(all(book, a -> a.optString("tel").equals(r.s("tel")))));
        });
        on("2.0/member/memberconsumes", false, r -> {
            JSONObject m = memberByTel(r);
            List<JSONObject> logs = m == null ? List.of() : all(arr(r.shop, "memberLogs"), x -> norm(x.opt("mid")).equals(norm(m.opt("mid"))));
            Collections.reverse(logs);
            int size = Math.max(1, r.i("pageSize")), from = Math.max(0, r.i("pageIndex") - 1) * size;
            JSONArray l = new JSONArray();
            for (JSONObject x : logs.subList(Math.min(from, logs.size()), Math.min(from + size, logs.size())))
                l.put(new JSONObject().put("id", x.opt("id")).put("dataTime", fmt(x.optLong("time"), "yyyy-MM-dd HH:mm"))
                        .put("patternMoney", "" + x.optDouble("money")).put("money", x.optDouble("balance", 0))
                        .put("restaurantName", r.shop.getJSONObject("info").optString("restaurantName")).put("giftMoney", x.optDouble("giftBalance", 0))
                        .put("type", LOG_TYPES.get(x.optString("kind"))).put("thisTimeGiftMoney", x.optDouble("gift"))
                        .put("orderTypeName", LOG_NAMES.get(x.optString("kind"))).put("remark", x.optString("orderCode")));
            return ok().put("result", l).put("type", from + size < logs.size() ? 1 : 0);
        });
        // campaigns and coupons: type 3 lists, 1 checks a code, 2 uses it on an order
        on("2.0/food/GetVerifyCodePaids", true, r -> {
            if (r.i("type") == 3) return ok().put("result", arr(r.shop, "campaigns"));
            JSONObject c = find(arr(r.shop, "coupons"), "verifyCode", r.s("verifyCode"));
            if (c == null || c.optInt("used") == 1) return fail("券码无效或已使用");
            JSONObject cp = find(arr(r.shop, "campaigns"), "paId", c.opt("paId"));
            if (cp == null) return fail("活动已结束");
            if (r.i("type") == 2) c.put("used", 1).put("orderCode", r.s("orderCode"));
            return ok().put("result", new JSONArray().put(cp));
        });
        // payment
        on("2.0/food/ystPay", true, r -> {
            if (!answersPaid || r.s("authCode").isEmpty() || r.d("money") <= 0) return fail("支付失败");
            arr(r.shop, "payments").put(new JSONObject().put("orderCode", r.s("orderCode")).put("authCode", r.s("authCode"))
                    .put("money", r.d("money")).put("managerId", r.s("managerId")).put("time", System.currentTimeMillis()));
            return ok().put("result", new JSONObject().put("total", paid(r)));
        });
        on("2.0/food/seeScnaPay", false, r -> paid(r) > 0 ? ok().put("result", new JSONObject().put("total", paid(r))) : fail("未支付"));
        on("ajax/PayQrcode", false, r -> {
            JSONObject info = r.shop.getJSONObject("info");
            return ok().put("qrcode", "wxp://standin/pay?merid=" + info.opt("restaurantId") + "&ordercode=" + r.s("ordercode"));
        });
    }

    private JSONObject upload(Req r) throws Exception {
        byte[] f = r.files.get("file");
        if (f == null) return fail("没有上传文件");
        List<JSONObject> recs = new ArrayList<>();
        for (String line : new String(f, UTF_8).split("\r?\n")) if (!line.isBlank()) recs.add(new JSONObject(line.trim()));
        for (JSONObject u : recs) {
            switch (u.optInt("operateType")) {
                case 14 -> {   // queue ticket taken at the console
                    JSONObject a = u.getJSONObject("arrangings"), q = find(arr(r.shop, "queue"), "queueTime", a.opt("time"));
                    if (q == null) arr(r.shop, "queue").put(q = new JSONObject().put("rowId", nextId()).put("queueTime", a.opt("time")));
                    q.put("name", str(a, "clientName")).put("phone", str(a, "tel")).put("number", str(a, "ruleMark") + str(a, "arrNum"))
                            .put("state", a.optInt("state")).put("addtime", fmt(a.optLong("time"), "yyyy-MM-dd HH:mm:ss"))
                            .put("num", a.optInt("num")).put("source", "店内");
                }
                case 737 -> {  // sold-out limits: reckontype 1 clears all limits first
                    if (u.optInt("reckontype") == 1) for (Object d : iter(arr(r.shop, "dishes"))) ((JSONObject) d).put("amount", "");
                    for (Object o : iter(u.optJSONArray("clerNum"))) {
                        JSONObject c = (JSONObject) o, d = find(arr(r.shop, "dishes"), "menuId", c.opt("dishId"));
                        if (d != null) d.put("amount", c.optDouble("clearNum") < 0 ? "" : norm(c.opt("clearNum")));
                    }
                }
                case 777 -> {  // changed dish prices of an order
                    JSONObject o = find(arr(r.shop, "orders"), "orderCode", u.optString("orderCode"));
                    for (Object m : iter(u.optJSONArray("menu"))) {
                        JSONObject line = o == null ? null : menuLine(o, (JSONObject) m);
                        if (line != null) line.put("price", str((JSONObject) m, "price"));
                    }
                }
                default -> uploadOrder(r.shop, u);
            }
        }
        return ok();
    }

    /** Stores or updates an order from an upload record, in the getorderdetail layout. */
    private void uploadOrder(JSONObject shop, JSONObject u) throws Exception {
        String code = u.getString("orderCode");
        JSONObject o = find(arr(shop, "orders"), "orderCode", code);
        if (o == null) arr(shop, "orders").put(o = new JSONObject().put("orderCode", code).put("timestamp", "" + u.optLong("consumptionTime", System.currentTimeMillis()))
                .put("deskTypeId", "0").put("subState", "0").put("fromSource", "").put("menu", new JSONArray()).put("gp", new JSONArray()));
        long ts = Long.parseLong(o.getString("timestamp"));
        double pack = u.optDouble("packMoney", 0);
        JSONObject staff = find(arr(shop, "staff"), "managerId", u.opt("managerId"));
        String desks = str(u, "deskIds").isEmpty() ? str(u, "deskId") : str(u, "deskIds"), time = str(u, "clientTime");
        o.put("orderType", u.optInt("type", 2)).put("packMoney", pack).put("deskId", desks).put("deskName", str(u, "oc"))
                .put("state", u.optInt("state")).put("orderMoney", money(u.optDouble("price", 0) + pack)).put("discountPrice", u.optDouble("pay", 0))
                .put("managerId", u.optInt("managerId")).put("realName", staff == null ? "" : staff.optString("realName"))
                .put("contactMan", str(u, "clientName")).put("contactTel", str(u, "clientPhone")).put("address", str(u, "clientAddress"))
                .put("client", new JSONObject().put("clientId", u.optInt("mid")).put("clientName", str(u, "clientName")).put("tel", str(u, "clientPhone")))
                .put("remark", str(u, "remark")).put("useStartTime", fmt(ts, "yyyy/MM/dd HH:mm:ss")).put("bookNum", u.optInt("pNumber"))
                .put("bookTime", time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d.*") ? time.substring(0, 16) : fmt(ts, "yyyy-MM-dd HH:mm"))
                .put("outTime", time);
        JSONObject settle = o.optJSONObject("settle") == null ? new JSONObject() : o.getJSONObject("settle");
        for (String k : new String[]{"cashMoney", "cardMoney", "memberMoney", "freeOrderMoney", "couponMoney", "extendMoney",
                "payType", "discount", "mid", "ruleId", "paids", "operateType", "mac", "consumptionTime"})
            if (u.has(k)) settle.put(k, u.get(k));
        o.put("settle", settle);
        if (str(u, "deskId").equals("-113") && u.optInt("state") == 3)   // on-account credit settled: the codes it names
            for (String c : str(u, "oc").split(","))
                for (JSONObject x : all(arr(shop, "memberLogs"), x -> x.optString("kind").equals("extend") && x.optString("orderCode").equals(c))) x.put("settled", 1);
        for (Object x : iter(u.optJSONArray("menu"))) {
            JSONObject m = (JSONObject) x, line = menuLine(o, m);
            if (line == null) {
                JSONObject dish = find(arr(shop, "dishes"), "menuId", m.opt("dishId"));
                o.getJSONArray("menu").put(line = new JSONObject().put("id", nextId()).put("menuId", m.optInt("dishId"))
                        .put("timeMillis", str(m, "timeMillis")).put("menuName", dish == null ? "" : dish.optString("menuName"))
                        .put("foodUnits", dish == null ? "" : dish.optString("unitCodename")).put("unitCode", dish == null ? 0 : dish.optInt("unitCode")));
            }
            line.put("price", str(m, "price")).put("isDiscount", m.optInt("isDiscount")).put("dish_numbers", str(m, "nums"))
                    .put("tastes", str(m, "tastes")).put("dishState", m.optInt("state")).put("strTui", str(m, "strTui")).put("managerId", str(m, "managerId"));
        }
        for (Object x : iter(u.optJSONArray("groupDish"))) {
            JSONObject g = (JSONObject) x;
            JSONArray gp = o.getJSONArray("gp");
            int at = -1;
            for (int i = 0; i < gp.length(); i++) {
                JSONObject h = gp.getJSONObject(i);
                if (norm(h.opt("groupId")).equals(norm(g.opt("groupId"))) && norm(h.opt("dishId")).equals(norm(g.opt("dishId")))
                        && norm(h.opt("timeMillis")).equals(norm(g.opt("timeMillis")))) at = i;
            }
            if (at >= 0) gp.put(at, g);
            else gp.put(g);
        }
        log(shop, o, u.opt("managerId"), "上传 operateType=" + u.optInt("operateType") + " state=" + u.optInt("state"));
    }

    private JSONObject trans(Req r) throws Exception {
        long from = (long) r.d("startTime"), to = r.d("datetime") > 0 ? (long) r.d("datetime") : System.currentTimeMillis();
        if (r.i("state") == 2) {   // day-end asks by days: from the start day's 00:00 to the end of the end day
            ZoneId z = ZoneId.systemDefault();
            from = Instant.ofEpochMilli(from).atZone(z).toLocalDate().atStartOfDay(z).toInstant().toEpochMilli();
            to = Instant.ofEpochMilli(to).atZone(z).toLocalDate().plusDays(1).atStartOfDay(z).toInstant().toEpochMilli();
        }
        JSONArray rows = new JSONArray();
        if (r.i("state") == 4) {   // month view: one row per day
            for (long day = from; day < to && rows.length() < 62; day += 86400000L) rows.put(summary(r.shop, day, Math.min(to, day + 86400000L)));
        } else {
            rows.put(summary(r.shop, from, to));
        }
        return ok().put("result", rows).put("total", summary(r.shop, from, to));
    }

    private JSONObject summary(JSONObject shop, long from, long to) throws JSONException {
        Map<String, Double> s = new LinkedHashMap<>();
        for (String k : TRANS_KEYS) s.put(k, 0.0);
        for (JSONObject l : all(arr(shop, "memberLogs"), l -> l.optLong("time") >= from && l.optLong("time") < to)) {
            switch (l.optString("kind")) {
                case "recharge" -> {
                    s.merge("memberRechargecash", l.optDouble("cash"), Double::sum);
                    s.merge("memberRechargecard", l.optDouble("card"), Double::sum);
                    s.merge("memberRecharge", l.optDouble("money"), Double::sum);
                    s.merge("giftMoney", l.optDouble("gift"), Double::sum);
                }
                case "consume", "upfront" -> s.merge("memberConsume", l.optDouble("money"), Double::sum);
                case "refund" -> s.merge("memberRefundMoney", l.optDouble("money"), Double::sum);
                default -> { }
            }
        }
        for (JSONObject o : all(arr(shop, "orders"), o -> o.optJSONObject("settle") != null
                && o.optJSONObject("settle").optLong("consumptionTime") >= from && o.optJSONObject("settle").optLong("consumptionTime") < to)) {
            JSONObject st = o.optJSONObject("settle");
            s.merge("membercash", st.optDouble("cashMoney", 0), Double::sum);
            s.merge("memebercard", st.optDouble("cardMoney", 0), Double::sum);
            s.merge("freeOrderMoney", st.optDouble("freeOrderMoney", 0), Double::sum);
            s.merge("couponMoney", st.optDouble("couponMoney", 0), Double::sum);
            s.merge("extendMoney", st.optDouble("extendMoney", 0), Double::sum);
            s.merge("total", o.optDouble("discountPrice", 0), Double::sum);
        }
        JSONObject row = new JSONObject();
        for (Map.Entry<String, Double> e : s.entrySet()) row.put(e.getKey(), "" + money(e.getValue()));
        return row.put("today", fmt(from, "yyyy-MM-dd")).put("loginTime", fmt(from, "yyyy-MM-dd HH:mm")).put("loginOutTime", fmt(to, "yyyy-MM-dd HH:mm"));
    }

    private JSONObject client(JSONObject shop, JSONObject m) throws JSONException {
        if (m == null) return ok().put("result", new JSONObject().put("clientId", 0));
        String tel = m.optString("tel");
        List<JSONObject> orders = all(arr(shop, "orders"), o -> o.optJSONObject("client") != null && o.optJSONObject("client").optString("tel").equals(tel));
        JSONObject last = orders.isEmpty() ? new JSONObject() : orders.get(orders.size() - 1);
        return ok().put("result", new JSONObject().put("clientId", m.optInt("mid")).put("clientName", m.optString("userName")).put("phone", tel)
                .put("addr", m.optString("address")).put("remark", m.optString("remark"))
                .put("bookTimes", "" + all(new JSONArray(orders), o -> o.optInt("orderType") == 1).size())
                .put("dinnerTimes", "" + all(new JSONArray(orders), o -> o.optInt("orderType") == 2).size())
                .put("outsaleTimes", "" + all(new JSONArray(orders), o -> o.optInt("orderType") == 3).size())
                .put("lineTimes", "" + all(arr(shop, "queue"), q -> q.optString("phone").equals(tel)).size())
                .put("totalMoney", "" + m.optDouble("totalConsumption")).put("lastConsumeType", "" + last.optInt("orderType"))
                .put("lastConsumeMoney", last.optString("orderMoney", "0")).put("lastConsumeTime", last.optString("useStartTime"))
                .put("remainingSum", "" + money(m.optDouble("customerBalance") + m.optDouble("giftMoney")))
                .put("integral", "" + (int) m.optDouble("customerIntegral")).put("grade", cust(shop, m).optString("levelName")));
    }

    private JSONObject addMember(Req r, boolean v1) throws Exception {
        if (r.s("tel").isEmpty()) return fail("请输入手机号");
        if (find(arr(r.shop, "members"), "tel", r.s("tel")) != null) return fail("该手机号已是会员");
        JSONObject m = new JSONObject().put("mid", nextId()).put("userName", "").put("ismember", 1).put("tel", "").put("levelId", 0)
                .put("levelName", "").put("sex", 0).put("birthDay", "").put("memberCardId", "").put("loginPwd", "").put("payPwd", "")
                .put("address", "").put("remark", "").put("customerBalance", 0.0).put("customerIntegral", 0.0).put("recommendTel", "")
                .put("clerkManagerId", "").put("totalConsumption", 0.0).put("reserveTimes", 0).put("takeAwayTimes", 0).put("orderTimes", 0)
                .put("queueTimes", 0).put("isEnabled", 1).put("giftMoney", 0.0).put("data0", "0").put("data1", "").put("data2", "0")
                .put("data3", "").put("data4", "");
        fill(m, r, v1);
        if (v1) m.put("customerBalance", money(r.d("memberBalance")));
        arr(r.shop, "members").put(m);
        return ok().put("mid", m.getInt("mid")).put("msg", "添加会员成功");
    }

    private JSONObject modifyMember(Req r, boolean v1) throws Exception {
        JSONObject m = member(r.shop, r.s("mid")), same = find(arr(r.shop, "members"), "tel", r.s("tel"));
        if (m == null) return fail("会员不存在");
        if (same != null && same != m) return fail("该手机号已是会员");
        fill(m, r, v1);
        return ok().put("mid", m.getInt("mid")).put("msg", "修改成功");
    }

    private static void fill(JSONObject m, Req r, boolean v1) throws JSONException {
        for (String[] f : MEMBER_PARAMS)
            if (r.p.containsKey(f[0])) m.put(f[1], f[0].equals("sex") || f[0].equals("levelId") ? r.i(f[0]) : r.s(f[0]));
        if (r.p.containsKey("consumePass")) m.put(v1 ? "payPwd" : "loginPwd", r.s("consumePass"));
        // the member screens send the birthday as epoch milliseconds; members are listed with yyyy-MM-dd
        if (m.optString("birthDay").matches("\\d{6,}")) m.put("birthDay", fmt(Long.parseLong(m.optString("birthDay")), "yyyy-MM-dd"));
    }

    /** Member pays from balance (consume) or pre-deposits for an order (upfront); password or SMS code. */
    private JSONObject pay(Req r, String kind) throws Exception {
        JSONObject m = member(r.shop, r.s("mid"));
        if (m == null) return fail("会员不存在");
        if (m.optInt("isEnabled", 1) != 1) return fail("会员已注销");
        if (r.p.containsKey("verifyCode") ? !useCode(r.shop, m.optString("tel"), r.s("verifyCode"), "")
                : !m.optString("payPwd").equalsIgnoreCase(r.s("consumePass"))) return fail("密码或验证码错误");
        double amount = r.d("balanceMoney"), bal = m.optDouble("customerBalance"), gift = m.optDouble("giftMoney");
        if (amount > bal + gift + 0.001) return fail("余额不足");
        double fromBal = Math.min(amount, bal);
        m.put("customerBalance", money(bal - fromBal)).put("giftMoney", money(gift - (amount - fromBal)))
                .put("totalConsumption", money(m.optDouble("totalConsumption") + r.d("consumeMoney")));
        memberLog(r, m, kind, amount, 0, 0);
        if (r.d("extendMoney") > 0) memberLog(r, m, "extend", r.d("extendMoney"), 0, 0);
        JSONObject o = order(r);   // the console marks the order uploaded: settled here as its upload would be (a prepayment keeps its state)
        if (o == null) return ok().put("msg", "支付成功");
        if (kind.equals("consume")) o.put("state", r.d("extendMoney") > 0 ? 9 : 3).put("discountPrice", r.d("consumeMoney"));
        JSONObject st = o.optJSONObject("settle") == null ? new JSONObject() : o.getJSONObject("settle");
        o.put("settle", st.put("cashMoney", r.d("cashMoney")).put("cardMoney", r.d("creditCardMoney")).put("memberMoney", amount)
                .put("freeOrderMoney", r.d("freeOrderMoney")).put("couponMoney", r.d("couponMoney")).put("extendMoney", r.d("extendMoney"))
                .put("payType", 1).put("discount", r.d("discount")).put("mid", r.i("mid")).put("ruleId", r.s("ruleId"))
                .put("paids", new JSONArray(r.p.getOrDefault("paids", "[]"))).put("operateType", kind.equals("consume") ? 3 : 18)
                .put("consumptionTime", System.currentTimeMillis()));
        return ok().put("msg", "支付成功");
    }

    private void memberLog(Req r, JSONObject m, String kind, double amount, double gift, int card) throws Exception {
        arr(r.shop, "memberLogs").put(new JSONObject().put("id", nextId()).put("mid", m.opt("mid")).put("kind", kind).put("money", amount)
                .put("gift", gift).put("cash", card == 0 && kind.equals("recharge") ? amount : 0).put("card", card == 1 ? amount : 0)
                .put("orderCode", r.s("orderCode")).put("managerId", r.s("managerId")).put("time", System.currentTimeMillis())
                .put("balance", m.optDouble("customerBalance")).put("giftBalance", m.optDouble("giftMoney")));
    }

    private int newCode(Req r) throws Exception {
        int id = nextId();
        arr(r.shop, "verifyCodes").put(new JSONObject().put("id", id).put("tel", r.s("tel")).put("mid", r.s("mid")).put("type", r.s("type"))
                .put("code", String.format("%06d", new Random().nextInt(1000000))).put("used", 0).put("time", System.currentTimeMillis()));
        return id;
    }

    /** Marks the newest unused code for the phone (and record id, when given) as used; false when none matches. */
    private static boolean useCode(JSONObject shop, String tel, String code, String id) {
        List<JSONObject> l = all(arr(shop, "verifyCodes"), v -> v.optString("tel").equals(tel) && v.optString("code").equals(code)
                && v.optInt("used") == 0 && (id.isEmpty() || id.equals("0") || norm(v.opt("id")).equals(id)));
        if (l.isEmpty()) return false;
        try {
            l.get(l.size() - 1).put("used", 1);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    private double paid(Req r) {
        double t = 0;
        for (JSONObject p : all(arr(r.shop, "payments"), p -> p.optString("orderCode").equals(r.s("orderCode")))) t += p.optDouble("money");
        return money(t);
    }

    private void log(JSONObject shop, JSONObject order, Object managerId, String text) throws Exception {
        JSONObject staff = find(arr(shop, "staff"), "managerId", managerId);
        arr(shop, "orderLogs").put(new JSONObject().put("orderCode", order.getString("orderCode"))
                .put("realName", staff == null ? "系统" : staff.optString("realName")).put("addTime", System.currentTimeMillis()).put("contents", text));
    }

    // ---------------------------------------------------------------- data helpers

    private int nextId() throws JSONException {
        int id = data.optInt("nextId", 1000);
        data.put("nextId", id + 1);
        return id;
    }

    private static JSONObject order(Req r) {
        return find(arr(r.shop, "orders"), "orderCode", r.s("orderCode"));
    }

    private static JSONObject member(JSONObject shop, Object mid) {
        return find(arr(shop, "members"), "mid", mid);
    }

    private static JSONObject memberByTel(Req r) {
        return find(arr(r.shop, "members"), "tel", r.s("tel"));
    }

    private static boolean open(JSONObject o) {
        String s = norm(o.opt("state"));
        return !s.equals("3") && !s.equals("-2");
    }

    private static JSONObject menuLine(JSONObject order, JSONObject m) {
        return first(order.optJSONArray("menu"), l -> norm(l.opt("menuId")).equals(norm(m.opt("dishId")))
                && norm(l.opt("timeMillis")).equals(norm(m.opt("timeMillis"))));
    }

    /** A member as the v2 API lists it (the app's CustomerInfo keys). */
    private static JSONObject cust(JSONObject shop, JSONObject m) throws JSONException {
        JSONObject lv = find(arr(shop, "levels"), "levelId", m.opt("levelId"));
        return copy(m).put("levelName", lv == null ? "" : lv.optString("title"));
    }

    /** A member as the v1 API gives it (memberlist rows, memberdetail, recharge): CustomerInfo keys plus the MemberInfo ones. */
    private static JSONObject m1(JSONObject shop, JSONObject m) throws JSONException {
        JSONObject lv = find(arr(shop, "levels"), "levelId", m.opt("levelId"));
        String birth = m.optString("birthDay");
        return cust(shop, m).put("memberName", m.optString("userName")).put("birthday", birth.isEmpty() || birth.contains(" ") ? birth : birth + " 00:00:00")
                .put("title", lv == null ? "" : lv.optString("title")).put("discount", lv == null ? 1 : lv.optDouble("discount", 1))
                .put("memberBalance", m.optDouble("customerBalance")).put("memberIntegral", (int) m.optDouble("customerIntegral"))
                .put("data1", "" + m.optDouble("giftMoney"));
    }

    private static JSONArray arr(JSONObject o, String name) {
        JSONArray a = o.optJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            try {
                o.put(name, a);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return a;
    }

    private static Iterable<Object> iter(JSONArray a) {
        List<Object> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.opt(i));
        return l;
    }

    private static JSONObject first(JSONArray a, Predicate<JSONObject> f) {
        List<JSONObject> l = all(a, f);
        return l.isEmpty() ? null : l.get(0);
    }

    private static List<JSONObject> all(JSONArray a, Predicate<JSONObject> f) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && f.test(o)) l.add(o);
        }
        return l;
    }

    private static JSONObject find(JSONArray a, String key, Object value) {
        String v = norm(value);
        return v.isEmpty() ? null : first(a, o -> norm(o.opt(key)).equals(v));
    }

    private static int indexOf(JSONArray a, String key, Object value) {
        for (int i = 0; i < a.length(); i++) if (!norm(value).isEmpty() && norm(a.optJSONObject(i).opt(key)).equals(norm(value))) return i;
        return -1;
    }

    private static JSONArray list(List<JSONObject> l) {
        return new JSONArray(l);
    }

    private static JSONArray page(List<JSONObject> l, int pageIndex, int pageSize) {
        if (pageSize <= 0) return list(l);
        int from = Math.max(0, pageIndex - 1) * pageSize;
        return list(l.subList(Math.min(from, l.size()), Math.min(from + pageSize, l.size())));
    }

    /** Ids compare as text, so 5, 5.0 and "5" are the same. */
    private static String norm(Object v) {
        if (v instanceof Number && ((Number) v).doubleValue() == Math.rint(((Number) v).doubleValue())) return "" + ((Number) v).longValue();
        return v == null || v == JSONObject.NULL ? "" : v.toString().trim();
    }

    private static String str(JSONObject o, String k) {
        return norm(o.opt(k) instanceof Number ? o.opt(k).toString() : o.opt(k));
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static JSONObject merge(JSONObject to, JSONObject from) throws JSONException {
        for (Object k : iter(from.names())) to.put((String) k, from.get((String) k));
        return to;
    }

    private static double money(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String fmt(long t, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(t));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 1).put("msg", "ok");
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("code", 0).put("msg", msg);
    }

    private static JSONObject err(String msg) {
        return new JSONObject(Map.of("code", 0, "msg", msg));
    }
}
