package com.evsaria.OrderingConsole;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evsaria.OrderingConsole.activity.MenuSetActivity;
import com.evsaria.OrderingConsole.activity.SetMealActivity;
import com.evsaria.OrderingConsole.activity.TableDishes;
import com.evsaria.OrderingConsole.clientActivity.OrderAddClient;
import com.evsaria.OrderingConsole.clientActivity.OrderClient;
import com.evsaria.OrderingConsole.clientActivity.OrderDeskClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.evsaria.OrderingConsole.AppDriver.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Open a table and order dishes on the host console (Main 03 → OrderDeskClient → TableDishes → OrderAddClient
 * → LanHelper.saveOrderDish → kitchen tickets), and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderingJobTest {
    private AppDriver app;
    private static cloud.CloudStandIn cloud;

    @After
    public void close() {
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void tableOrderedWithTwoDishesGetsKitchenTicketsAndIsTaken() throws Exception {
        shop(-1, -1, -1);
        Activity table = openDesk(0);
        ((TextView) table.findViewById(R.id.td_number)).setText("3");
        ((TextView) table.findViewById(R.id.td_staff)).setText("Wait");   // staff suggestions: Waiter
        clickItem((AdapterView<?>) table.findViewById(R.id.td_staff_lv), 0);
        ((TextView) table.findViewById(R.id.td_phone)).setText("13800000001");   // member suggestions: Alice
        clickItem((AdapterView<?>) table.findViewById(R.id.td_member_lv), 0);
        OrderAddClient add = confirm(table);
        pick(add, 0, "Mild");   // Kung Pao Chicken, kitchen 1, with a taste
        pick(add, 1, null);     // Fried Rice, kitchen 2
        assertEquals("43.0", ((TextView) add.findViewById(R.id.snack_select_price)).getText().toString());
        String oc = save(add);

        assertEquals("[2 1 3 43.0]", rows("select type||' '||deskIds||' '||personCount||' '||price from OrderingInfo where orderCode=?", oc).toString());
        assertEquals("[3]", rows("select memberId from com_evsaria_OrderingConsole_managerData_info_OrderStaff where orderCode=?", oc).toString());
        assertEquals("[1 3 Alice]", rows("select mid||' '||number||' '||data3 from com_evsaria_OrderingConsole_managerData_info_OrderMember where orderCode=?", oc).toString());
        assertEquals("[101 1 Mild, 102 1 ]", rows("select dishId||' '||nums||' '||tastes from OrderDish where orderCode=? order by dishId", oc).toString());
        assertEquals("[1]", rows("select deskId from OrderDesk where orderCode=?", oc).toString());
        assertEquals("[1 Kung Pao Chicken（1份）\r\nMild\r\n, 2 Fried Rice（1份）\r\n]", tickets(oc).toString());
        clickItem(grid(), 0);   // the taken desk now offers its order, not a new one
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.order_details).getVisibility());
        assertEquals(View.GONE, app.current().findViewById(R.id.table_dishes).getVisibility());
        assertTrue(app.runUntil(() -> uploaded(oc) == 2, 30000));   // queued for upload and sent
    }

    @Test
    public void soldOutAndLimitedDishesAreHeldToTheirStock() throws Exception {
        shop(2, 1, 0);   // Kung Pao Chicken 2 left, Fried Rice 1 left, Green Tea sold out
        OrderAddClient add = confirm(openDesk(1));
        refused(add, 2, 0);   // sold out
        pick(add, 1, null);   // the last Fried Rice
        refused(add, 1, 1);

        edit(add, R.id.snack_menu, 0, R.id.ms_count3, null);   // Kung Pao Chicken: 3 of 2 is refused, its line keeps 1
        assertEquals("请选择正确的数量,该菜品还剩余 2.0份", ShadowToast.getTextOfLatestToast());
        edit(add, R.id.snack_selected, 0, R.id.ms_count2, null);   // its line (1) raised to 2: none left
        refused(add, 0, 2);
        String oc = save(add);

        assertEquals("[101 2, 102 1]", rows("select dishId||' '||nums from OrderDish where orderCode=? order by dishId", oc).toString());
        assertEquals("[101 0.0, 102 0.0, 103 0.0]", rows("select dishId||' '||amount from DishInfo where dishId<104 order by dishId").toString());
    }

    @Test
    public void setMealNeedsEveryGroupChosenAndSendsItsDishesToTheirKitchens() throws Exception {
        shop(-1, -1, -1);
        OrderAddClient add = confirm(openDesk(2));
        clickItem((AdapterView<?>) add.findViewById(R.id.snack_type), 1);   // Set meals
        clickItem((AdapterView<?>) add.findViewById(R.id.snack_menu), 0);   // Lunch Set
        assertTrue(app.runUntil(() -> app.current() instanceof SetMealActivity, 20000));
        Activity meal = app.current();
        meal.findViewById(R.id.td_ok).performClick();   // Main not chosen yet (Drink has one dish, preset)
        assertEquals("请确认套餐是否配置完成!", ShadowToast.getTextOfLatestToast());
        assertFalse(meal.isFinishing());
        clickItem((AdapterView<?>) meal.findViewById(R.id.set_meal_group_dish), 1);   // Main: Fried Rice
        meal.findViewById(R.id.td_ok).performClick();
        assertTrue(app.runUntil(() -> app.current() == add, 20000));
        assertEquals("38.0", ((TextView) add.findViewById(R.id.snack_select_price)).getText().toString());
        clickItem((AdapterView<?>) add.findViewById(R.id.snack_menu), 0);   // a second Lunch Set
        assertTrue(app.runUntil(() -> app.current() instanceof SetMealActivity, 20000));
        clickItem((AdapterView<?>) app.current().findViewById(R.id.set_meal_group_dish), 0);   // Main: Kung Pao Chicken
        app.current().findViewById(R.id.td_ok).performClick();
        assertTrue(app.runUntil(() -> app.current() == add, 20000));
        clickItem((AdapterView<?>) add.findViewById(R.id.snack_selected), 0);   // its line raised to 1.5 sets on the keypad
        assertTrue(app.runUntil(() -> app.current() instanceof MenuSetActivity, 20000));
        app.current().findViewById(R.id.ms_count_decimal).performClick();
        app.current().findViewById(R.id.ms_count5).performClick();
        app.current().findViewById(R.id.dialog_ok).performClick();
        assertTrue(app.runUntil(() -> app.current() == add, 20000));
        assertEquals("95.0", ((TextView) add.findViewById(R.id.snack_select_price)).getText().toString());
        String oc = save(add);

        assertEquals("[104 1, 104 1.5]", rows("select dishId||' '||nums from OrderDish where orderCode=? order by nums", oc).toString());
        assertEquals("[101 1, 102 1, 103 1, 103 1]", rows("select subDishId||' '||dishNum from SetMealGroupDishCoosed where orderCode=? order by subDishId", oc).toString());
        assertEquals("[1 (套)Lunch Set\n->Kung Pao Chicken(1.5份)\n->Green Tea(1.5份)\n(套)Lunch Set\n->Green Tea(1份)\n, 2 (套)Lunch Set\n->Fried Rice(1份)\n]",
                tickets(oc).toString());
    }

    @Test
    public void quantityScreenChangesTheLineItWasOpenedFor() throws Exception {
        shop(-1, -1, -1);
        OrderAddClient add = confirm(openDesk(1));
        pick(add, 0, null);   // lines: Kung Pao Chicken
        pick(add, 1, null);   // lines: Fried Rice, Kung Pao Chicken
        edit(add, R.id.snack_selected, 1, R.id.ms_count2, "Spicy");   // the Kung Pao Chicken line: 2, Spicy
        pick(add, 2, "Iced");   // a new Green Tea line, with its own taste
        String oc = save(add);

        assertEquals("[101 2 Spicy, 102 1 , 103 1 Iced]",
                rows("select dishId||' '||nums||' '||tastes from OrderDish where orderCode=? order by dishId", oc).toString());
        assertEquals("[77.0]", rows("select price||'' from OrderingInfo where orderCode=?", oc).toString());
        clickItem(grid(), 1);   // the order's screen lists its lines, the one of 2 portions too
        app.current().findViewById(R.id.order_details).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof OrderClient
                && ((AdapterView<?>) app.current().findViewById(R.id.order_info_gridview)).getCount() == 3, 20000));
    }

    @Test
    public void emptyOrderSavesNoDishesAndPrintsNothing() throws Exception {
        shop(-1, -1, -1);
        OrderAddClient add = confirm(openDesk(3));
        String oc = add.getIntent().getStringExtra("orderCode");
        add.findViewById(R.id.td_ok).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof OrderDeskClient, 20000));
        app.run(1000);
        assertEquals(0, rows("select id from OrderDish where orderCode=?", oc).size());
        assertEquals(0, rows("select id from printinfo where orderCode=?", oc).size());
    }

    /**
     * Test shop: kitchen printers 1 and 2 print one whole ticket each (printFormat 1), every dish is flagged for kitchen
     * printing (isDiscount bit 4; not bit 2, the pass slip), Fried Rice cooks in kitchen 2,
     * and the stock of dishes 101-103 (-1: no limit).
     */
    private void shop(int kungPao, int friedRice, int tea) throws Exception {
        cloud = AppDriver.cloud();
        JSONObject shop = cloud.data().getJSONArray("shops").getJSONObject(0);
        JSONArray printers = shop.getJSONArray("printers");
        if (printers.length() == 4) {
            printers.put(new JSONObject(printers.getJSONObject(1).toString()).put("kid", 2).put("name", "Bar printer").put("rpId", 3));
        }
        JSONArray dishes = shop.getJSONArray("dishes");
        int[] stock = {kungPao, friedRice, tea, -1};
        for (int i = 0; i < 4; i++) {
            dishes.getJSONObject(i).put("isDiscount", 5).put("amount", stock[i] < 0 ? "" : "" + stock[i]);
        }
        dishes.getJSONObject(1).put("kid", "2");
        shop.put("orders", new JSONArray());   // no open orders from an earlier test (the login downloads them)
        cloud.save();
    }

    /** Logs in, opens tile 03 and opens the free desk at that position. */
    private Activity openDesk(int desk) throws Exception {
        app = new AppDriver(AppDriver.MAC);
        app.loggedIn("admin", "123456").findViewById(R.id.item_btn_03).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof OrderDeskClient && grid().getAdapter() != null, 20000));
        clickItem(grid(), desk);
        View open = app.current().findViewById(R.id.table_dishes);
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof TableDishes, 20000));
        return app.current();
    }

    /** Confirms the table screen, which makes the order and opens the order screen. */
    private OrderAddClient confirm(Activity table) throws Exception {
        table.findViewById(R.id.dialog_ok).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof OrderAddClient, 20000));
        return (OrderAddClient) app.current();
    }

    private AdapterView<?> grid() {
        return app.current().findViewById(R.id.order_desk_gv);
    }

    /** Taps a dish in the menu list; its quantity screen opens, where a taste may be chosen before OK. */
    private void pick(OrderAddClient add, int dish, String taste) throws Exception {
        edit(add, R.id.snack_menu, dish, 0, taste);
    }

    /** Taps an item of the menu or of the chosen lines; on the quantity screen presses a key, a taste, and OK. */
    private void edit(OrderAddClient add, int list, int pos, int key, String taste) throws Exception {
        clickItem((AdapterView<?>) add.findViewById(list), pos);
        assertTrue(app.runUntil(() -> app.current() instanceof MenuSetActivity, 20000));
        Activity ms = app.current();
        if (key != 0) {
            ms.findViewById(key).performClick();
        }
        if (taste != null) {
            ms.getWindow().getDecorView().findViewWithTag(taste).performClick();   // the taste buttons carry their text as tag
        }
        ms.findViewById(R.id.dialog_ok).performClick();
        assertTrue(app.runUntil(() -> app.current() == add, 20000));
    }

    /** Confirms the order screen, waits until it has closed and the tickets are stored; returns the order code. */
    private String save(OrderAddClient add) throws Exception {
        String oc = add.getIntent().getStringExtra("orderCode");
        add.findViewById(R.id.td_ok).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof OrderDeskClient, 20000));
        assertTrue(app.runUntil(() -> rows("select id from printinfo where orderCode=?", oc).size() > 0, 20000));
        return oc;
    }

    /** Taps a dish that has no stock left: nothing opens and the chosen lines stay as they were. */
    private void refused(OrderAddClient add, int dish, int lines) throws Exception {
        clickItem((AdapterView<?>) add.findViewById(R.id.snack_menu), dish);
        app.run(300);
        assertTrue(app.current() == add);
        assertEquals(lines, lines(add));
    }

    /** The kitchen tickets of an order: printer and text. */
    private static List<String> tickets(String oc) {
        return rows("select printIp||' '||body from printinfo where orderCode=? and printIp in ('1','2') order by printIp", oc);
    }

    private static int lines(Activity add) {
        return ((AdapterView<?>) add.findViewById(R.id.snack_selected)).getAdapter().getCount();
    }

    /** The number of dish lines of the order in the cloud stand-in, -1 before it is there. */
    private static int uploaded(String oc) {
        JSONArray orders = cloud.data().optJSONArray("shops").optJSONObject(0).optJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (oc.equals(orders.optJSONObject(i).optString("orderCode"))) {
                return orders.optJSONObject(i).optJSONArray("menu").length();
            }
        }
        return -1;
    }

    private static void clickItem(AdapterView<?> list, int pos) {
        ListAdapter a = (ListAdapter) list.getAdapter();
        list.performItemClick(a.getView(pos, null, (ViewGroup) list), pos, a.getItemId(pos));
    }
}
