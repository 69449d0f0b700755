package com.evsaria.OrderingConsole.Utils;

import android.os.Message;

import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.koushikdutta.async.http.body.MultipartFormDataBody;

import java.io.File;

/**
 * Sends the app's day log to the cloud when the cloud asks for it (websocket push 302).
 */
public class Debug {

    /**
     * Uploads the log file of the given day: LogAndToast.d writes one per day, named
     * OtherUtil.getYMD() + ".txt" ("yyMMdd.txt") in /sdcard/OrderManager. date may also be the
     * full file name. The file is posted as part "file" to Constants.uploadFile; a missing file
     * is only logged.
     */
    public void upDataFile(String date) {
        String name = date.endsWith(".txt") ? date : date + ".txt";
        final File file = new File(Constants.sdroot, name);
        if (!file.isFile()) {
            LogAndToast.w("no log file " + file);
            return;
        }
        MultipartFormDataBody body = new MultipartFormDataBody();
        body.addFilePart("file", file);
        new AsyncHttp(Constants.uploadFile, body) {
            @Override
            public boolean handleMessage(Message msg) {
                LogAndToast.i("log upload " + file.getName() + ": " + msg.getData().getString("json"));
                return true;
            }
        };
    }
}
