package com.evsaria.OrderingConsole.Utils;

import android.content.Context;

import java.io.File;

public class LocalDataCleanManager {

    private LocalDataCleanManager() {
    }

    /**
     * Deletes everything the app keeps in its own storage: databases, shared preferences, files
     * and caches (the SD card folders stay). The caller exits the process afterwards.
     */
    public static void cleanApplicationData(Context context) {
        File dataDir = new File(context.getApplicationInfo().dataDir);
        deleteContents(new File(dataDir, "databases"));
        deleteContents(new File(dataDir, "shared_prefs"));
        deleteContents(context.getFilesDir());
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}
