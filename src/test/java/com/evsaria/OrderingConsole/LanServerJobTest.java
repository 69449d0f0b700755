/*
 * These Robolectric tests drive the console app through AppDriver and act as its LAN clients:
 * form-encoded POSTs as a handheld on port 50050, and websocket clients on 55553/kitchen and
 * 55554/test2. Each test first calls hostLoggedIn, which writes bound terminals and dish stock
 * into the cloud data and then starts the app and logs in. Every request and socket wait goes
 * through app.runUntil, so the console's main thread keeps running while the test waits. Results
 * are checked against the reply JSON and against database rows read with rows(), including the
 * kitchen tickets in printinfo. The app and every opened Screen are shared fields, released in
 * close after each test.
 */
package com.evsaria.OrderingConsole;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evsaria.OrderingConsole.activity.CheckOutActivity;
import com.evsaria.OrderingConsole.activity.OrderDesksActivity;
import com.evsaria.OrderingConsole.Utils.JsonUtil;
import com.evsaria.OrderingConsole.httpPort.SubmitOrder;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.evsaria.OrderingConsole.AppDriver.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The host's LAN server for handhelds (HttpServer :50050) and kitchen screens (ws :55553/kitchen). */
@RunWith(RobolectricTestRunner.class)
public class LanServerJobTest {
    /**
     * Device codes sent in the deviceCode header. hostLoggedIn binds HANDHELD as type 4, KITCHEN
     * as type 6 with kids 1, and DISABLED as type 4 with state 0.
     */
    static final String HANDHELD = "0a0000000018";
    static final String KITCHEN = "0a0000000019";
    static final String DISABLED = "0a0000000020";
    static final String PASS = "e10adc3949ba59abbe56e057f20f883e";   // MD5 of 123456
    /**
     * Set only by hostLoggedIn, so it stays null if a test fails before that call; close checks
     * for this.
     */
    private AppDriver app;
    /**
     * Each Screen adds itself here in its constructor, so close can shut every socket even after a
     * failed assertion.
     */
    private final List<Screen> screens = new ArrayList<>();

    @After
    public void close() {
        // The sockets are closed before the app.
        screens.forEach(WebSocketClient::close);
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void handheldLogsInReadsDesksAndMenuAndOrders() throws Exception {
        hostLoggedIn();
        // A type 4 login from the bound handheld yields staff 3, "Waiter", who is the same manager
        // that later orders use.
        JSONObject waiter = login(HANDHELD, PASS, "4").getJSONObject("result");
        assertEquals("3 Waiter", waiter.getInt("managerId") + " " + waiter.getString("realName"));
        JSONArray desks = post("getdesks", HANDHELD).getJSONArray("result");
        assertEquals("4 A1 0", desks.length() + " " + desks.getJSONObject(0).getString("deskName") + " " + desks.getJSONObject(0).getInt("useState"));
        assertEquals("Hot dishes", post("getmenucatalog", HANDHELD).getJSONArray("result").getJSONObject(0).get("cname"));
        JSONObject dish = post("getmenu", HANDHELD, "cid", "1").getJSONArray("result").getJSONObject(0);
        assertEquals("101 Kung Pao Chicken 28", dish.getInt("menuId") + " " + dish.getString("menuName") + " " + dish.getString("price"));
        assertEquals("28", dish.getString("originalPrice"));   // the regular price, not the time price 25

        JSONObject order = order("1", 43, dish(101, "1", "Mild"), dish(102, "1", ""));
        assertEquals("1 下单成功", order.getInt("code") + " " + order.getString("msg"));
        String oc = rows("select orderCode from OrderingInfo").get(0);
        // One row: type 2, desk list "1", price 43.0, state 0, and the ordering staff name in
        // data1.
        assertEquals("[2 1 43.0 0 Waiter]", rows("select type||' '||deskIds||' '||price||' '||state||' '||data1 from OrderingInfo").toString());
        assertEquals("[101 1 Mild, 102 1 ]", rows("select dishId||' '||nums||' '||tastes from OrderDish where orderCode=? order by dishId", oc).toString());
        // OrderDesk and the staff table are joined on orderCode, and the staff memberId is the
        // manager 3 from the order parameters.
        assertEquals("[1 3]", rows("select d.deskId||' '||s.memberId from OrderDesk d, com_evsaria_OrderingConsole_managerData_info_OrderStaff s"
                + " where d.orderCode=? and s.orderCode=d.orderCode", oc).toString());
        // Tickets are written after the reply, so the test drives the app until printinfo has a
        // row for this order.
        assertTrue(app.runUntil(() -> tickets(oc).size() > 0, 20000));
        // A taste follows its dish on its own line; Fried Rice, with empty tastes, gets no such
        // line.
        assertEquals("[Kitchen printer出品总单 Kung Pao Chicken（1份）\r\nMild\r\nFried Rice（1份）\r\n]", tickets(oc).toString());
        JSONObject a1 = post("getdesks", HANDHELD).getJSONArray("result").getJSONObject(0);
        assertEquals("1 " + oc, a1.getInt("useState") + " " + a1.getString("orderCode"));
    }

    @Test
    public void boundKitchenScreenIsToldOfANewOrderWithItsDishes() throws Exception {
        hostLoggedIn();
        Screen screen = new Screen(KITCHEN);
        assertEquals(1, screen.next().getInt("state"));
        order("2", 43, dish(101, "1", "Mild"), dish(102, "1", ""));
        String oc = rows("select orderCode from OrderingInfo").get(0);
        // The push carries code 6, the orders as a JSON string holding an array, and "dishs" with
        // its orderDish list also as a JSON string.
        JSONObject push = screen.next(), shown = new JSONArray(push.getString("orders")).getJSONObject(0), dishs = push.getJSONObject("dishs");
        // "num" is the desk name A2 of desk id 2.
        assertEquals("6 " + oc + " A2", push.getInt("code") + " " + shown.getString("orderCode") + " " + shown.getString("num"));
        assertEquals("1 2", dishs.getInt("state") + " " + new JSONArray(dishs.getString("orderDish")).length());   // its two dishes
        screen.send("{\"code\":2}");   // the screen asks for its open orders
        assertTrue(app.runUntil(() -> screen.got.stream().anyMatch(m -> m.startsWith("{\"code\":2,") && m.contains(oc)), 20000));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Constants.SEND_SOCKET_KITCHEN).putExtra("code", 2));   // as a merged bill left unpaid
        // A count of two means the screen got both the reply to its own request and the list
        // pushed after the broadcast.
        assertTrue(app.runUntil(() -> screen.got.stream().filter(m -> m.startsWith("{\"code\":2,") && m.contains(oc)).count() == 2, 20000));
    }

    @Test
    public void mergedBillLeftUnpaidWithNoKitchenScreenReopensItsOrders() throws Exception {
        hostLoggedIn();
        order("1", 43, dish(101, "1", "Mild"), dish(102, "1", ""));
        order("2", 28, dish(101, "1", ""));
        // Two desks with open orders are selected in the grid and billed together.
        Activity desks = app.open(new Intent(app.current(), OrderDesksActivity.class));
        AdapterView<?> grid = desks.findViewById(R.id.order_desk_gv);
        // The grid fills in asynchronously; clicks before all 4 desks are loaded would select
        // nothing.
        assertTrue(app.runUntil(() -> grid.getCount() == 4, 20000));
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 0);
        desks.findViewById(R.id.merger_cash).performClick();   // 合并结账: one bill (desk -113) for both orders
        // A non-empty receivable amount shows the merged bill has been worked out before the test
        // backs out.
        assertTrue(app.runUntil(() -> app.screen(CheckOutActivity.class) != null
                && !((TextView) app.screen(CheckOutActivity.class).findViewById(R.id.yingshou)).getText().toString().isEmpty(), 20000));
        app.screen(CheckOutActivity.class).findViewById(R.id.tit_back).performClick();   // left unpaid: the kitchen screens are told
        assertTrue(app.runUntil(() -> app.screen(CheckOutActivity.class) == null, 20000));
        // Gives the work started by the back press time to reach the database.
        app.run(500);
        // Sorted by deskId, the merged bill's row at desk -113 comes first with state -2, and the
        // two orders it covered are back at state 0.
        assertEquals("[-2, 0, 0]", rows("select state from OrderingInfo order by deskId").toString());
    }

    @Test
    public void onlyBoundTerminalsOfTheirTypeGetIn() throws Exception {
        hostLoggedIn();
        // An unknown device and a bound but disabled one (state 0) get the same refusal.
        assertEquals("0 终端未绑定...", refusal(login("0a00000000ff", PASS, "4")));
        assertEquals("0 终端未绑定...", refusal(login(DISABLED, PASS, "4")));
        // HANDHELD is bound as type 4, so a type 3 login is refused for its type; a wrong password
        // is checked only after that.
        assertEquals("0 终端类型未绑定...", refusal(login(HANDHELD, PASS, "3")));
        assertEquals("0 用户名或密码错误...", refusal(login(HANDHELD, "x", "4")));
        assertEquals(2, new Screen("0a00000000ff").next().getInt("state"));   // unbound screen
        assertEquals(3, new Screen(HANDHELD).next().getInt("state"));         // bound, but no kitchen of its own
    }

    @Test
    public void foodorderRules() throws Exception {
        hostLoggedIn();
        // One request time is kept so that the second post repeats it.
        long reqTime = System.currentTimeMillis();
        assertEquals(1, post("foodorder", HANDHELD, reqTime, 30000, orderParams("1", 28, dish(101, "1", ""))).getInt("code"));
        // A repeated ReqTime gets no answer; the 3000 ms read timeout keeps the wait short, and
        // post turns the timeout into null.
        assertEquals(null, post("foodorder", HANDHELD, reqTime, 3000, orderParams("2", 28, dish(101, "1", ""))));   // the same request again
        JSONObject taken = order("1", 28, dish(101, "1", ""));
        // Desk 1 already has an open order, so a new one is refused with code -1 and the id of the
        // order already there.
        assertEquals("-1 请选择拼桌或是加菜 " + rows("select id from OrderingInfo").get(0), refusal(taken) + " " + taken.getInt("orderId"));
        // The handheld's 20 is not the server's 28 for one dish 101.
        assertEquals("0 价格与服务器价格不符,请更新菜品", refusal(order("2", 20, dish(101, "1", ""))));
        JSONObject few = order("3", 12, dish(103, "2", ""));   // 2 Green Tea, 1 left
        JSONObject left = new JSONArray(few.getString("result")).getJSONObject(0);
        // Code -3 comes with a JSON string listing each short dish by name and the number still
        // left.
        assertEquals("-3 Green Tea 1", few.getInt("code") + " " + left.getString("name") + " " + left.getInt("num"));
        // Only the first order was saved; none of the refused ones added a row.
        assertEquals(1, rows("select id from OrderingInfo").size());
    }

    @Test
    public void menuchangeAddsAndReturnsDishesOfAnOpenOrder() throws Exception {
        hostLoggedIn();
        order("1", 43, dish(101, "1", "Mild"), dish(102, "1", ""));
        String oc = rows("select orderCode from OrderingInfo").get(0);
        // Waiting for the first ticket keeps ticket order fixed: the add ticket is then index 1
        // and the return ticket index 2.
        assertTrue(app.runUntil(() -> tickets(oc).size() == 1, 20000));
        JSONArray add = new JSONArray().put(new JSONObject().put("dishId", 103).put("nums", "1").put("tastes", "Iced"));
        assertEquals(1, change(oc, "1", add).getInt("code"));
        assertEquals("[49.0]", rows("select price||'' from OrderingInfo").toString());
        assertEquals("[0.0]", rows("select amount||'' from DishInfo where dishId=103").toString());   // the last Green Tea
        // The same add again finds none left, so it is refused and the price stays at 49.
        assertEquals("-3", "" + change(oc, "1", add).getInt("code"));                                   // none left
        assertEquals("[49.0]", rows("select price||'' from OrderingInfo").toString());
        String line = rows("select id from OrderDish where dishId=101").get(0);
        // Operation "-1" returns a dish by its OrderDish row id, with a reason.
        JSONArray back = new JSONArray().put(new JSONObject().put("id", Integer.parseInt(line)).put("dishId", 101).put("nums", "1").put("reason", "Too slow"));
        assertEquals(1, change(oc, "-1", back).getInt("code"));
        // The returned line drops to 0 with dishStat -1, and the added Green Tea carries dishStat
        // 1.
        assertEquals("[101 0 -1, 102 1 0, 103 1 1]", rows("select dishId||' '||nums||' '||dishStat from OrderDish order by dishId").toString());
        // 49 minus the returned 28 gives 21.
        assertEquals("[21.0]", rows("select price||'' from OrderingInfo").toString());
        assertTrue(app.runUntil(() -> tickets(oc).size() == 3, 20000));
        assertEquals("Kitchen printer出品总单（加） Green Tea（1份）\r\nIced\r\n", tickets(oc).get(1));
        assertTrue(tickets(oc).get(2).startsWith("Kitchen printer退菜 Kung Pao Chicken"));
    }

    @Test
    public void billAskedOverTheConsoleSocketGoesToTheConsoleThatAsked() throws Exception {
        hostLoggedIn();
        order("1", 43, dish(101, "1", "Mild"), dish(102, "1", ""));
        String oc = rows("select orderCode from OrderingInfo").get(0);
        // Two more consoles on the console socket, each using subprotocol chat.
        Screen asker = new Screen(new URI("ws://127.0.0.1:55554/test2"), "chat"), other = new Screen(new URI("ws://127.0.0.1:55554/test2"), "chat");
        // A code 7 bill request for the open order. Its fields are sent as strings, and "type"
        // must hold a number.
        String bill = new JSONObject().put("code", 7).put("orderCode", oc).put("cashTag", "-2").put("sx", "-1").put("zl", "-1")
                .put("type", "32").put("isUpfront", "0").put("balanceM", "-2.0").toString();
        asker.send(bill.replace("\"32\"", "\"x\""));   // a type that is no number: dropped
        asker.send(bill);
        Thread.sleep(500);   // the server has read both before the main thread makes the bill
        other.send("{\"code\":4}");   // another console asks for the desks, and is read before the bill is made
        Thread.sleep(500);
        // The other console gets its code 4 reply first, even though the bill was sent before its
        // request.
        assertEquals(4, other.next().getInt("code"));
        JSONObject reply = asker.next();
        // The asker gets the code 7 reply for its order, with an infoII field.
        assertEquals("7 " + oc + " true", reply.getInt("code") + " " + reply.getString("orderCode") + " " + reply.has("infoII"));
        app.run(500);
        // After more run time the other console still has just its one reply, so the bill went
        // only to the console that asked.
        assertEquals(1, other.got.size());
    }

    @Test
    public void dishesAddedOverTheConsoleSocketAreAnsweredOnceSaved() throws Exception {
        hostLoggedIn();
        order("1", 43, dish(101, "1", "Mild"), dish(102, "1", ""));
        String oc = rows("select orderCode from OrderingInfo").get(0);
        Screen console = new Screen(new URI("ws://127.0.0.1:55554/test2"), "chat");
        console.send(new JSONObject().put("code", 1).put("orderCode", oc).toString());   // the console reads the order
        // The orderingInfo string from the code 1 reply is sent back as-is in the code 5 request.
        String info = console.next().getString("orderingInfo");
        List<OrderDish> added = new ArrayList<>();   // one more of each, as OrderAddClient adds them
        for (int id : new int[]{101, 102}) {
            OrderDish d = new OrderDish();
            d.setOrderCode(oc);
            d.setDishId(id);
            d.setNums("1");
            d.setFoodUnits("1份");
            d.setTimePrice(id == 101 ? 28 : 15);
            d.setData7(1);
            // Time plus dish id keeps data1 different for the two dishes.
            d.setData1("" + System.currentTimeMillis() + id);
            d.setUnitCode(1);
            d.setCookState(1);
            d.setDishStat(1);
            d.setJiacai(1);
            added.add(d);
        }
        console.send(new JSONObject().put("code", 5).put("orderingInfo", info).put("dishList", JsonUtil.getJsonStringByList(added)).toString());
        Thread.sleep(500);
        assertEquals(1, console.got.size());   // no answer while the host's main thread has not saved the dishes
        // next() drives the app's main thread, and only then does the code 5 answer arrive.
        assertEquals(5, console.next().getInt("code"));
        // Each dish appears twice, once from the order and once from the added line.
        assertEquals("[101 1, 101 1, 102 1, 102 1]", rows("select dishId||' '||nums from OrderDish where orderCode=? order by dishId", oc).toString());
    }

    @Test
    public void changeTableByOrderIdAloneMovesTheOrderAndTellsItsKitchen() throws Exception {
        hostLoggedIn();
        order("1", 43, dish(101, "1", "Mild"), dish(102, "1", ""));
        String oc = rows("select orderCode from OrderingInfo").get(0);
        // Only orderId names the order; isDish "0" with newDids "2" moves it to desk 2.
        JSONObject moved = post("ChangeTable", HANDHELD, System.currentTimeMillis(), 5000, "isDish", "0", "newDids", "2",
                "realName", "Waiter", "manager", "3", "orderId", rows("select id from OrderingInfo").get(0));
        // Turning a null answer into null makes a timed-out move fail the assertion instead of
        // throwing.
        assertEquals("1 转台成功", moved == null ? null : refusal(moved));
        // Both the main desk and the desk list now read 2.
        assertEquals("[2 2]", rows("select deskId||' '||deskIds from OrderingInfo").toString());
        // The move writes two type 5 print rows, both naming the old desk A1, and the second one
        // goes to the kitchen printer.
        assertEquals("[转 台 A1, Kitchen printer转台通知单 A1]", rows("select title||' '||desk from printinfo where orderCode=? and type=5 order by id", oc).toString());
    }

    @Test
    public void submitOrderSavesTheOrderAndItsDishesAndAnswers() throws Exception {
        hostLoggedIn();
        JSONArray menu = new JSONArray().put(new JSONObject().put("dishId", "101").put("price", "28").put("timeMillis", "1")
                .put("tastes", "Mild").put("dish_number", "1").put("foodUnits", "份"));
        Multimap form = Multimap.parseUrlEncoded("timestamp=" + System.currentTimeMillis() + "&deskId=1&realName=Waiter&price=28&manager=3&menu="
                + URLEncoder.encode(menu.toString(), "UTF-8"));
        List<Object> sent = new ArrayList<>();
        // A dynamic proxy implements the response interface, records the first argument of each
        // call, and returns null.
        new SubmitOrder(RuntimeEnvironment.getApplication(), form, (AsyncHttpServerResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AsyncHttpServerResponse.class}, (proxy, method, args) -> {
                    sent.add(args[0]);
                    return null;
                }));
        // Exactly one call on the response was made, carrying the success JSON.
        assertEquals("[{\"code\":1,\"msg\":\"下单成功\"}]", sent.toString());
        assertEquals("[2 1 28.0 Waiter]", rows("select type||' '||deskId||' '||price||' '||data1 from OrderingInfo").toString());
        // foodUnits combines dish_number 1 with the unit "份".
        assertEquals("[101 1 Mild 1份]", rows("select dishId||' '||nums||' '||tastes||' '||foodUnits from OrderDish").toString());
    }

    /** Binds the handheld and the kitchen screen in the cloud, then starts the host console and logs in. */
    private void hostLoggedIn() throws Exception {
        // The cloud data that the app reads when it starts.
        cloud.CloudStandIn cloud = AppDriver.cloud();
        JSONObject shop = cloud.data().getJSONArray("shops").getJSONObject(0);
        JSONArray terminals = shop.getJSONArray("terminals");
        // The terminals are added only while the list still holds just its first entry, so they
        // are not duplicated.
        if (terminals.length() == 1) {
            terminals.put(terminal(HANDHELD, "1", "4", ""));
            terminals.put(terminal(KITCHEN, "1", "6", "1"));
            terminals.put(terminal(DISABLED, "0", "4", ""));
        }
        JSONArray dishes = shop.getJSONArray("dishes");
        for (int i = 0; i < dishes.length(); i++) {
            // Every dish gets isDiscount 5. Only the third, Green Tea, gets stock "1"; the others
            // get an empty amount.
            dishes.getJSONObject(i).put("isDiscount", 5).put("amount", i == 2 ? "1" : "");   // one Green Tea left
        }
        dishes.getJSONObject(0).put("price", "25");   // Kung Pao Chicken's time price (no limit dates: the 28 holds)
        // Any orders in the cloud data are cleared before the app starts.
        shop.put("orders", new JSONArray());
        // The data must be saved before AppDriver starts, since the app reads it then.
        cloud.save();
        app = new AppDriver(AppDriver.MAC);
        app.loggedIn("admin", "123456");
    }

    private static JSONObject terminal(String mac, String state, String types, String kids) throws Exception {
        // terminalId is taken from the last four characters of the device code.
        return new JSONObject("{terminaCode:'" + mac + "',state:'" + state + "',evsariaType:'" + types + "',kids:'" + kids + "',name:'"
                + mac + "',terminalId:" + mac.substring(8) + ",printerType:1,printerPortName:'',mark:'H',kType:'1-1-1-999',isHost:0,hostIp:''}");
    }

    private static JSONObject dish(int id, String number, String tastes) throws Exception {
        // The dish entry of a foodorder menu, stamped with the current time.
        return new JSONObject().put("dishId", id).put("dish_number", number).put("tastes", tastes).put("timeMillis", System.currentTimeMillis());
    }

    /** A handheld's foodorder for one desk: the dishes and the price the handheld reckoned. */
    private JSONObject order(String desk, double price, JSONObject... dishes) throws Exception {
        // Each order gets a fresh ReqTime, so it is never taken for a repeated request.
        return post("foodorder", HANDHELD, System.currentTimeMillis(), 30000, orderParams(desk, price, dishes));
    }

    /**
     * Alternating key and value strings; the dishes become one JSON array under "menu".
     */
    private static String[] orderParams(String desk, double price, JSONObject... dishes) {
        return new String[]{"isMerger", "0", "mid", "0", "pCount", "2", "remark", "", "mName", "", "tel", "",
                "timestamp", "" + System.currentTimeMillis(), "deskId", desk, "realName", "Waiter", "manager", "3",
                "price", "" + price, "menu", new JSONArray(java.util.Arrays.asList(dishes)).toString()};
    }

    private JSONObject change(String oc, String operation, JSONArray menu) throws Exception {
        // The order's id is looked up from its code, and both are sent.
        return post("menuchange", HANDHELD, "orderId", rows("select id from OrderingInfo where orderCode=?", oc).get(0), "orderCode", oc,
                "operation", operation, "menu", menu.toString(), "realName", "Waiter", "manager", "3");
    }

    private JSONObject login(String device, String pass, String type) throws Exception {
        return post("login", device, "loginName", "waiter", "loginPass", pass, "evsariaType", type);
    }

    private static String refusal(JSONObject answer) throws Exception {
        // Joins the answer's code and msg so one string comparison checks both.
        return answer.getInt("code") + " " + answer.getString("msg");
    }

    /** The kitchen tickets of an order (kitchen printer 1): title and text. */
    private static List<String> tickets(String oc) {
        // Only rows for printer '1' are taken, ordered by id, so they come in the order written.
        return rows("select title||' '||body from printinfo where orderCode=? and printIp='1' order by id", oc);
    }

    private JSONObject post(String api, String device, String... params) throws Exception {
        // Uses the current time as ReqTime and a 30 s read timeout.
        return post(api, device, System.currentTimeMillis(), 30000, params);
    }

    /** A handheld's call: form-encoded POST to the console's port 50050; null when no answer came in time. */
    private JSONObject post(String api, String device, long reqTime, int timeout, String... params) throws Exception {
        // The request runs off the test thread, so runUntil can keep the console's main thread
        // working while the server prepares the answer.
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try {
                StringBuilder body = new StringBuilder();
                for (int i = 0; i < params.length; i += 2) {
                    // Only the values are URL-encoded; keys are written as they are.
                    body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
                }
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:50050/api/food/" + api + ".ashx").openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                // When the read timeout expires, the request yields null instead of failing.
                c.setReadTimeout(timeout);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.setRequestProperty("deviceCode", device);
                c.setRequestProperty("ReqTime", "" + reqTime);
                c.setRequestProperty("Pubkey", "orderdishapp");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                try (InputStream in = c.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (java.net.SocketTimeoutException e) {
                return null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The wait is 5 s longer than the read timeout, so a missing answer ends as null, not as a
        // failed wait.
        assertTrue(app.runUntil(answer::isDone, timeout + 5000));
        String text = answer.get();
        return text == null ? null : new JSONObject(text);
    }

    /** A kitchen display screen: websocket client of ws://127.0.0.1:55553/kitchen?mac=..., subprotocol kitchen; or another
     *  console, on ws://127.0.0.1:55554/test2 with subprotocol chat. */
    class Screen extends WebSocketClient {
        /**
         * A copy-on-write list, because onMessage adds on the socket's thread while the test
         * thread reads.
         */
        final List<String> got = new CopyOnWriteArrayList<>();
        /**
         * Index of the next message that next() has not yet returned.
         */
        int read;

        Screen(String mac) throws Exception {
            this(new URI("ws://127.0.0.1:55553/kitchen?mac=" + mac), "kitchen");
        }

        Screen(URI uri, String protocol) throws Exception {
            // The websocket draft uses no extensions and offers a single subprotocol.
            super(uri, new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol(protocol))));
            // The screen is registered before it connects, so close shuts it down even if it never
            // opens.
            screens.add(this);
            connect();
            assertTrue(app.runUntil(this::isOpen, 20000));
        }

        /** The next message the console sent, waiting for it. */
        JSONObject next() throws Exception {
            // Fails the test if no new message comes within 20 s. Each call returns one message,
            // in order of arrival.
            assertTrue(app.runUntil(() -> got.size() > read, 20000));
            return new JSONObject(got.get(read++));
        }

        /**
         * Every text frame is kept; the other callbacks ignore their events.
         */
        @Override public void onMessage(String m) { got.add(m); }
        @Override public void onOpen(ServerHandshake h) { }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception e) { }
    }
}
