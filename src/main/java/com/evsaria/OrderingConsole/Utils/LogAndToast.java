/*
 * Static helpers that send diagnostic text to logcat, to a file named by today's date, to toasts,
 * or to a dialog activity. Only t reads shared state, the AppContext.isShowLog flag; the other
 * methods stand alone.
 */
package com.evsaria.OrderingConsole.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.evsaria.OrderingConsole.activity.DialogActivity;
import com.evsaria.OrderingConsole.managerData.Shared.CacheFile;

import java.io.IOException;

public class LogAndToast {

    public static void i(String info){
        Log.i("1234",info);
    }

    public static void w(String wanrning){
        if(wanrning != null)
            Log.w("2234",wanrning);
    }

    /**
     * Besides logcat, writes a timestamped entry followed by a blank line to a file named after
     * today's date. A failed write is only printed and never reaches the caller.
     */
    public static void d(String content){
        Log.v("devlog",content);
        String printStr = OtherUtil.getYMDHM("MM-dd HH:mm:ss.SSS") +"  "+content +"\n\n";
        try {
            CacheFile.saveToSDCard(OtherUtil.getYMD()+".txt", printStr);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void t(Context c, String msg){
        if(AppContext.isShowLog)
            Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
    }

    public static void tt(Context c, String msg){
        Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The cast means context must be an Activity, or a ClassCastException is thrown. The dialog's
     * result returns to that activity under request code 1314.
     */
    public static void ttt(Context context, String body) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("body", body);
        ((Activity) context).startActivityForResult(intent, 1314);
    }

}
