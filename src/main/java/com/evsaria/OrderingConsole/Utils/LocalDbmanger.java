/*
 * Backs up the app database to the SD card folder by copying the file byte for byte on a new
 * thread, so the caller returns at once.
 */
package com.evsaria.OrderingConsole.Utils;

import android.content.Context;

import com.evsaria.OrderingConsole.managerData.http.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LocalDbmanger {

    private LocalDbmanger() {
    }

    /**
     * Copies the app database "Ordering" to the SD card as /sdcard/OrderManager/Ordering, a
     * backup that survives clearing the app data. Runs on a background thread; a failure is only
     * logged.
     */
    public static void copyDatabase(Context context) {
        final File db = context.getDatabasePath("Ordering");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // When no database file exists yet there is nothing to copy, and no message is
                // logged.
                if (!db.isFile()) {
                    return;
                }
                File dir = new File(Constants.sdroot);
                try {
                    // An existing folder skips mkdirs. A folder that cannot be made becomes an
                    // IOException, so the single catch below logs it.
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("cannot create " + dir);
                    }
                    // The copy replaces any earlier backup of the same name. try-with-resources
                    // closes both streams even when the copy fails.
                    try (InputStream in = new FileInputStream(db); OutputStream out = new FileOutputStream(new File(dir, db.getName()))) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                } catch (IOException e) {
                    LogAndToast.w("database backup failed: " + e.getMessage());
                }
            }
        }).start();
    }
}
