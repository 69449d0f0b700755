/*
 * Drives the app through AppDriver from its launcher and checks the start-up paths: a bound
 * terminal reaches the login screen and logs in, a wrong password is refused, and an unbound
 * terminal gets a help dialog. The login helper only fills the fields and clicks submit, so each
 * test follows it with runUntil, waiting up to 20 s for the next screen, toast or dialog. Each
 * test stores its driver in the app field, and the @After method closes it even when an assertion
 * fails.
 */
package com.evsaria.OrderingConsole;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.evsaria.OrderingConsole.managerUI.LoginActivity;
import com.evsaria.OrderingConsole.managerUI.MainActivity;
import com.evsaria.OrderingConsole.managerUI.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Start the app and log in (Splash → terminal check → Login → Main), and the checks it rests on. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    /**
     * Fills the name and password fields of a shown login screen and presses submit without
     * waiting; it is static and package-visible, so it needs only the activity.
     */
    static void login(Activity login, String name, String password) {
        ((TextView) login.findViewById(R.id.login_name)).setText(name);
        ((TextView) login.findViewById(R.id.login_psd)).setText(password);
        ((Button) login.findViewById(R.id.login_btn_sub)).performClick();
    }

    private AppDriver app;

    @After
    public void close() {
        // A test that fails before creating its driver leaves app null.
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void boundTerminalLogsInWithTheCloudsManager() throws Exception {
        app = new AppDriver(AppDriver.MAC);
        assertTrue(app.start() instanceof SplashActivity);
        assertTrue(app.runUntil(() -> app.current() instanceof LoginActivity, 20000));
        login(app.current(), "admin", "123456");
        assertTrue(app.runUntil(() -> app.screen(MainActivity.class) != null, 20000));
        assertTrue(AppDriver.texts(app.screen(MainActivity.class)).size() > 0);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheCloudsMessage() throws Exception {
        app = new AppDriver(AppDriver.MAC);
        app.start();
        assertTrue(app.runUntil(() -> app.current() instanceof LoginActivity, 20000));
        login(app.current(), "admin", "654321");
        // The refusal shows only as the latest toast; the extra 500 ms run checks that no screen
        // change follows it.
        assertTrue(app.runUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()), 20000));
        app.run(500);
        assertTrue(app.current() instanceof LoginActivity);
    }

    @Test
    public void unboundTerminalGetsTheBindHelpAndStops() throws Exception {
        // A terminal address other than AppDriver.MAC, which the help message must quote back.
        app = new AppDriver("0A0000000001");
        Activity splash = app.start();
        assertTrue(app.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowMessage(help).contains("0A0000000001"));
        // Confirming the help dialog finishes the splash screen and leaves no current screen.
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.run(200);
        assertTrue(splash.isDestroyed());
        assertEquals(null, app.current());
    }

    /**
     * Reads the message through Robolectric's shadow, since AlertDialog has no public getter for
     * it, and fails the test if the dialog has no message.
     */
    private static String shadowMessage(AlertDialog d) {
        CharSequence m = org.robolectric.Shadows.shadowOf(d).getMessage();
        assertNotNull(m);
        return m.toString();
    }
}
