package com.evsaria.OrderingConsole.managerUI;

import android.app.Application;

/**
 * The application class named in the manifest. Unlike the static holder Utils.AppContext it keeps
 * no state; BaseFragment only stores a reference to it.
 */
public class AppContext extends Application {
}
