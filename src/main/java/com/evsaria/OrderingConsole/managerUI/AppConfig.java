package com.evsaria.OrderingConsole.managerUI;

import android.app.Activity;

/**
 * Application-wide configuration object, one per process. BaseFragment fetches it but reads
 * nothing from it yet.
 */
public class AppConfig {

    private static AppConfig appConfig;

    private AppConfig() {
    }

    public static synchronized AppConfig getAppConfig(Activity activity) {
        if (appConfig == null) {
            appConfig = new AppConfig();
        }
        return appConfig;
    }
}
