// Stand-in for the hqc app self-update library (com.hqc.updatechecker.AutoUpdateChecker).
// It downloads and installs nothing: it only records the options and the update JSON it was given.
package com.hqc.updatechecker;

import android.content.Context;

public class AutoUpdateChecker {
    /** The update JSON passed to the last parseJsonAndLoadApk call. */
    public static String lastJson;

    private final Context context;
    public boolean downAuto;
    public boolean installAuto;
    public boolean showNotification;

    public AutoUpdateChecker(Context context) {
        this.context = context;
    }

    public void setDownAuto(boolean downAuto) {
        this.downAuto = downAuto;
    }

    public void setInstallAuto(boolean installAuto) {
        this.installAuto = installAuto;
    }

    public void setShowNotification() {
        showNotification = true;
    }

    public void parseJsonAndLoadApk(String json) {
        lastJson = json;
    }
}
