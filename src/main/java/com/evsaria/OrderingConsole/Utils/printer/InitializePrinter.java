/*
 * Loads every kitchen printer record on a background AsyncTask, which the constructor starts. For
 * each record it creates one network printer in the static MyPrinter array and maps that record's
 * IP to the array index in the static printMap. Both statics stay null until the task has run.
 * Each new instance replaces both of them.
 */
package com.evsaria.OrderingConsole.Utils.printer;

import android.content.Context;
import android.os.AsyncTask;

import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;
import com.evsaria.util.NetworkPrinter;

import java.util.HashMap;
import java.util.List;

public class InitializePrinter {
    /**
     * Key is a kitchen printer IP and value is its index in MyPrinter; if two records share an IP,
     * the later index overwrites the earlier one.
     */
    public static HashMap printMap;

    public static NetworkPrinter[] MyPrinter;
    private Context context;
    private DatabaseHelper helper;

    public InitializePrinter(Context context) {
        this.context = context;
        helper = new DatabaseHelper(context);
        // The task runs asynchronously, so the statics are not filled when the constructor
        // returns.
        new Initialize().execute();
    }

    private class Initialize extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            List<KitPrintInfo> list = helper.getAllKit();
            // The array is published before the loop fills it, and its length always equals the
            // number of records, which may be zero.
            MyPrinter = new NetworkPrinter[list.size()];
            printMap = new HashMap();
            for (int i = 0; i < list.size(); i++) {
                MyPrinter[i] = new NetworkPrinter(list.get(i).getKitIP());
                printMap.put(list.get(i).getKitIP(),i);
            }
            return null;
        }
    }
}
