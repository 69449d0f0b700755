/*
 * Runs the app's background jobs under Robolectric through AppDriver and checks their visible
 * effects. It checks that a stopped PrintService is started again, and that starting the app
 * deletes an old state-3 order and its dish lines but keeps the others. It also checks the boot
 * receiver, the network check and the data clean-up offered on the login screen. The boot receiver
 * and CheckNetWork are driven by idling the main looper directly, not through the driver. Static
 * flags in the app are reset before they are asserted, since static state survives between tests
 * in one JVM.
 */
package com.evsaria.OrderingConsole;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.OrderDish;
import com.evsaria.OrderingConsole.managerData.info.OrderingInfo;
import com.evsaria.OrderingConsole.managerUI.LoginActivity;
import com.evsaria.OrderingConsole.managerUI.SplashActivity;
import com.evsaria.OrderingConsole.service.CheckNetWork;
import com.evsaria.OrderingConsole.service.PrintService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: background parts — restart receiver, housekeeping at login, boot, network check, data clean-up. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {
    /**
     * Created by each test itself; close assumes every test got this far.
     */
    private AppDriver app;

    @After
    public void close() {
        app.close();
    }

    /**
     * Counts only services the driver started and has not ended, so a service the app restarts
     * shows up here on the driver's next step.
     */
    private long running(Class<?> cls) {
        return app.services.stream().filter(cls::isInstance).count();
    }

    @Test
    public void anEndedServiceIsStartedAgain() throws Exception {
        app = new AppDriver(AppDriver.MAC);
        app.loggedIn("admin", "123456");
        // Logging in leaves exactly one PrintService running, so the restart below can be told
        // apart from the first start.
        assertEquals(1, running(PrintService.class));
        // Destroys it as the system would; runUntil then steps the app, and the driver picks up
        // any new start of the service from the started-service queue.
        app.endService(PrintService.class);
        assertTrue(app.runUntil(() -> running(PrintService.class) == 1, 20000));
    }

    /**
     * Builds an order row with only the fields the housekeeping looks at: its code, type 2, the
     * given state and its time.
     */
    private static OrderingInfo order(String code, int state, long timeMillis) {
        OrderingInfo o = new OrderingInfo();
        o.setOrderCode(code);
        o.setType(2);
        o.setState(state);
        o.setTimeMillis(timeMillis);
        return o;
    }

    @Test
    public void loginRemovesOldClosedOrdersAndKeepsOpenOnes() throws Exception {
        app = new AppDriver(AppDriver.MAC);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The L keeps the sum in long arithmetic: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, above
        // int's 2,147,483,647, so int arithmetic would overflow.
        long old = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;
        db.saveOrders(order("OLDPAID", 3, old));
        db.saveOrders(order("OLDOPEN", 0, old));
        db.saveOrders(order("NEWPAID", 3, System.currentTimeMillis()));
        // A dish line for OLDPAID is added and checked first, so the assert after the clean-up
        // shows that the order's lines were deleted too.
        OrderDish dish = new OrderDish();
        dish.setOrderCode("OLDPAID");
        db.saveOrderDish(dish);
        assertEquals(1, db.getOrderDishNoUp("OLDPAID").size());
        // Only the app is started, with no login; the housekeeping must run on that start.
        app.start();
        // Waits for the old state-3 order to go; the old state-0 order and the new state-3 order
        // must stay, so age alone does not decide.
        assertTrue(app.runUntil(() -> db.getOrderByCode("OLDPAID") == null, 20000));
        assertEquals(0, db.getOrderDishNoUp("OLDPAID").size());
        assertNotNull(db.getOrderByCode("OLDOPEN"));
        assertNotNull(db.getOrderByCode("NEWPAID"));
    }

    @Test
    public void bootNetworkCheckAndDataCleanUp() throws Exception {
        app = new AppDriver(AppDriver.MAC);
        // boot: the receiver opens the splash screen 8 s later
        SplashActivity.isStart = false;
        // setPackage makes the broadcast explicit, so it reaches the app's own boot receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Idling 9 s of looper time covers the receiver's 8 s delay without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // Taking the intent from the queue here also means the driver will not open the splash
        // screen later.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // the network check pings the cloud's host (the stand-in on this machine)
        AppContext.isConnNet = false;
        // Built directly and not through the driver; isConnNet was set false first, so true
        // afterwards shows that the check set it.
        Robolectric.buildService(CheckNetWork.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(AppContext.isConnNet);
        // login screen: four taps on the version label offer to clear the app's data
        app.loggedIn("admin", "123456");
        assertNotNull(new DatabaseHelper(RuntimeEnvironment.getApplication()).getManager("admin", null));
        // Waits for a file named Ordering under Constants.sdroot, which the app writes after
        // login.
        assertTrue(app.runUntil(() -> new File(Constants.sdroot, "Ordering").isFile(), 20000));
        // Opens a new login screen through the driver, so the screen beneath it is paused and
        // stopped as it would be on a device.
        LoginActivity login = (LoginActivity) app.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.system_version).performClick();
        AlertDialog clean = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the latest dialog's positive button starts the clean-up; run lets the app
        // finish it on its threads.
        clean.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.run(300);
        assertTrue(login.isFinishing());
        // After the clean-up the Ordering database file no longer exists.
        assertTrue(!RuntimeEnvironment.getApplication().getDatabasePath("Ordering").exists());
    }
}
