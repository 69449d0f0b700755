package com.evsaria.OrderingConsole;

import android.app.Activity;
import android.widget.TextView;

import com.evsaria.OrderingConsole.managerUI.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * The README's start command (not part of the test run): runs the app from its launcher against the cloud
 * stand-in, types -Dlogin.name / -Dlogin.password into the login screen, and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppDriver app = new AppDriver(System.getProperty("login.mac", AppDriver.MAC));
        Set<Activity> shown = new HashSet<>();
        Activity launcher = app.start();   // printed now: it is gone before the loop's first look
        shown.add(launcher);
        System.out.println("== " + launcher.getClass().getSimpleName() + ": " + AppDriver.texts(launcher));
        boolean typed = false;
        long end = System.currentTimeMillis() + Long.getLong("run.millis", 15000);
        while (System.currentTimeMillis() < end) {
            app.run(300);
            for (Activity a : app.screens.stream().map(c -> c.get()).toArray(Activity[]::new)) {
                if (shown.add(a)) {
                    System.out.println("== " + a.getClass().getSimpleName() + ": " + AppDriver.texts(a));
                }
            }
            Activity top = app.current();
            if (top instanceof LoginActivity && !typed && System.getProperty("login.name") != null) {
                typed = true;
                ((TextView) top.findViewById(R.id.login_name)).setText(System.getProperty("login.name"));
                ((TextView) top.findViewById(R.id.login_psd)).setText(System.getProperty("login.password", ""));
                top.findViewById(R.id.login_btn_sub).performClick();
            }
        }
        System.out.println("== end: " + (app.current() == null ? "no screen" : app.current().getClass().getSimpleName()));
        app.close();
    }
}
