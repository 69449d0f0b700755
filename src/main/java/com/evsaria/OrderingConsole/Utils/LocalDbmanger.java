package com.evsaria.OrderingConsole.Utils;

import android.content.Context;

import com.evsaria.OrderingConsole.managerData.http.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
                if (!db.isFile()) {
                    return;
                }
                File dir = new File(Constants.sdroot);
                try {
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("cannot create " + dir);
                    }
                    Files.copy(db.toPath(), new File(dir, db.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    LogAndToast.w("database backup failed: " + e.getMessage());
                }
            }
        }).start();
    }
}
