// Stand-in for the hqc app self-update library (com.hqc.updatechecker.AutoUpdateChecker).
// It downloads and installs nothing: it only records the update JSON it was given.
package com.hqc.updatechecker;

import android.content.Context;

public class AutoUpdateChecker {
    /** The update JSON passed to the last parseJsonAndLoadApk call. */
    public static String lastJson;

    public AutoUpdateChecker(Context context) {
    }

    public void setDownAuto(boolean downAuto) {
    }

    public void setInstallAuto(boolean installAuto) {
    }

    public void setShowNotification() {
    }

    public void parseJsonAndLoadApk(String json) {
        lastJson = json;
    }
}
