package com.evsaria.OrderingConsole;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsaria.OrderingConsole.activity.SettingActivity;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerUI.LoginActivity;
import com.evsaria.OrderingConsole.managerUI.MainActivity;
import com.koushikdutta.async.AsyncServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import cloud.CloudStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for Robolectric: starts the launcher activity from the manifest, hands each activity and
 * service that the app starts to Robolectric, and idles the main looper while the app's threads work.
 * The cloud stand-in (stubs/cloud) runs once per JVM, and the app's server setting points at it.
 */
public class AppDriver {
    public static final String MAC = "0A1B2C3D4E5F";
    private static CloudStandIn cloud;
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    private final List<ServiceController<? extends Service>> serviceControllers = new ArrayList<>();
    private final List<Activity> paused = new ArrayList<>();
    /** The paused screens that are also stopped (all but those beneath a floating screen). */
    private final List<Activity> stopped = new ArrayList<>();
    private final java.util.Map<Activity, Activity> openedFrom = new java.util.HashMap<>();

    /** The stand-in, started on first use with a fresh copy of stubs/cloud/data.json. */
    public static synchronized CloudStandIn cloud() throws Exception {
        if (cloud == null) {
            File data = File.createTempFile("cloud", ".json");
            Files.copy(new File("stubs/cloud/data.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
            cloud = CloudStandIn.start(0, 0, data);
            System.setProperty("evsaria.server", cloud.baseUrl());
            System.setProperty("evsaria.ws", cloud.wsUrl());
            System.setProperty("evsaria.pay", cloud.payUrl());
        }
        return cloud;
    }

    /** Prepares a terminal whose saved MAC is the given one (Robolectric has no network card). */
    public AppDriver(String mac) throws Exception {
        cloud();
        MyShared.db = null;
        new MyShared(RuntimeEnvironment.getApplication()).saveMac(mac);
    }

    /** Starts the manifest's launcher activity. */
    public Activity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(launch);
    }

    /** Starts the app and logs in; on the first login, waits for the settings screen's full download and closes it. */
    public MainActivity loggedIn(String name, String password) throws Exception {
        int asked = cloud.served().size();
        start();
        if (!runUntil(() -> current() instanceof LoginActivity, 20000)) {
            throw new AssertionError("no login screen: " + current());
        }
        Activity login = current();
        ((TextView) login.findViewById(R.id.login_name)).setText(name);
        ((TextView) login.findViewById(R.id.login_psd)).setText(password);
        login.findViewById(R.id.login_btn_sub).performClick();
        if (!runUntil(() -> screen(MainActivity.class) != null, 20000)) {
            throw new AssertionError("not logged in: " + current() + " " + ShadowToast.getTextOfLatestToast());
        }
        SettingActivity settings = screen(SettingActivity.class);
        if (settings != null) {
            runUntil(() -> { List<String> s = new ArrayList<>(cloud.served()); return s.subList(asked, s.size()).contains("2.0/food/getOrderCodeList"); }, 30000);
            run(1000);
            settings.finish();
            run(200);
        }
        return screen(MainActivity.class);
    }

    /** Ends a running service of that class as the system would. */
    public void endService(Class<? extends Service> cls) {
        for (ServiceController<? extends Service> c : serviceControllers) {
            if (cls.isInstance(c.get()) && services.remove(c.get())) {
                c.destroy();
                return;
            }
        }
        throw new IllegalStateException(cls + " is not running");
    }

    /** Ends the screens and services, and the app's LAN servers (they hold fixed ports). */
    public void close() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                if (!paused.contains(screens.get(i).get())) {
                    screens.get(i).pause();
                }
                if (!stopped.contains(screens.get(i).get())) {
                    screens.get(i).stop();
                }
                screens.get(i).destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        screens.clear();
        AsyncServer.getDefault().stop();
    }

    /** Opens one activity the way the system would: pauses the one before it, and stops it unless the new one floats. */
    public Activity open(Intent intent) throws Exception {
        Activity top = current();
        if (top != null && !paused.contains(top)) {
            controllerOf(top).pause();
            paused.add(top);
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        TypedArray translucent = c.get().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        if (!c.get().getWindow().isFloating() && !translucent.getBoolean(0, false)) {   // dialog or translucent themes float
            for (Activity a : paused) {
                if (!stopped.contains(a)) {
                    controllerOf(a).stop();
                    stopped.add(a);
                }
            }
        }
        translucent.recycle();
        screens.add(c);
        openedFrom.put(c.get(), top);
        return c.get();
    }

    /** Runs the app until the condition holds or the time is up; false when it never held. */
    public boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the app for the given real time. */
    public void run(long millis) throws Exception {
        runUntil(() -> false, millis);
    }

    private long lastStep = System.nanoTime();

    /** Lets the app's clock follow the real one, so its timers keep pace with the network's answers. */
    private void step() throws Exception {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(1000000, now - lastStep)));
        lastStep = now;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent next;
        while ((next = app.getNextStartedService()) != null) {
            if (next.getComponent() == null) {
                continue;   // a bind to another app's service (the payment terminal)
            }
            Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> c = Robolectric.buildService(cls, next).create().startCommand(0, services.size() + 1);
            serviceControllers.add(c);
            services.add(c.get());
        }
        while ((next = app.getNextStartedActivity()) != null) {
            open(next);
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                if (!paused.remove(c.get())) {
                    c.pause();
                }
                if (!stopped.remove(c.get())) {
                    c.stop();
                }
                c.destroy();
                screens.remove(c);
                deliverResult(c.get());
                Activity top = current();
                if (top != null && paused.remove(top)) {
                    if (stopped.remove(top)) {
                        controllerOf(top).start();
                    }
                    controllerOf(top).resume();
                }
            }
        }
    }

    /** Hands a finished screen's result to the screen it was opened from, if that one asked for it. */
    private void deliverResult(Activity done) {
        Activity from = openedFrom.remove(done);
        if (from != null && !from.isDestroyed()) {
            try {
                shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            } catch (RuntimeException notForResult) {
                if (!String.valueOf(notForResult.getMessage()).startsWith("No intent matches")) {
                    throw notForResult;   // thrown by the app's own onActivityResult
                }
                // opened with startActivity
            }
        }
    }

    /** The live screen of that class, or null. */
    public <T extends Activity> T screen(Class<T> cls) {
        for (ActivityController<? extends Activity> c : screens) {
            if (cls.isInstance(c.get()) && !c.get().isFinishing()) {
                return cls.cast(c.get());
            }
        }
        return null;
    }

    /** The screen on top. */
    public Activity current() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isFinishing()) {
                return screens.get(i).get();
            }
        }
        return null;
    }

    private ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : screens) {
            if (c.get() == a) {
                return c;
            }
        }
        throw new IllegalStateException(a + " is not driven");
    }

    /** The texts shown on a screen, in view order. */
    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** First column of each row of a query on the console's database. */
    public static List<String> rows(String sql, String... args) {
        List<String> out = new ArrayList<>();
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("Ordering").getPath(),
                null, SQLiteDatabase.OPEN_READONLY); Cursor c = d.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    /** A network printer at 127.0.0.1: status replies on port 4000, raw bytes taken on port 9100. */
    public static class NetPrinter {
        public final List<String> jobs = new CopyOnWriteArrayList<>();
        final List<ServerSocket> servers = new CopyOnWriteArrayList<>();
        public volatile int status = 0x12;

        public NetPrinter() throws IOException {
            serve(4000, s -> {
                s.getInputStream().read(new byte[2]);
                s.getOutputStream().write(new byte[]{0x10, 0x04, (byte) status});
                s.getOutputStream().flush();
                s.getInputStream().read();
            });
            serve(9100, s -> {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = s.getInputStream();
                byte[] b = new byte[1024];
                for (int n; (n = in.read(b)) > 0; ) {
                    out.write(b, 0, n);
                }
                jobs.add(new String(out.toByteArray(), Charset.forName("GBK")));
            });
        }

        interface Conn {
            void run(Socket s) throws IOException;
        }

        private void serve(int port, Conn conn) throws IOException {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", port));
            servers.add(server);
            Thread t = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket s = server.accept()) {
                        conn.run(s);
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }

        public void close() throws IOException {
            for (ServerSocket s : servers) {
                s.close();
            }
        }
    }
}
