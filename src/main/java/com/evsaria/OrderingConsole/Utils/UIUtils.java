/*
 * Static UI helpers: one shared progress dialog guarded by the isRun flag, short toasts, time
 * formatting fixed to GMT+8, and a pop-style scale animation.
 */
package com.evsaria.OrderingConsole.Utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class UIUtils {

	private UIUtils() {
	}
	public static ProgressDialog pd;
	public static boolean isRun = false;
	/**
	 * While isRun is true, further calls are ignored, so only one dialog shows until stopPD clears
	 * the flag.
	 */
	public static void creatPD(Context context) {
		if(!isRun) {
            pd = ProgressDialog.show(context, "提示", "加载中，请稍后……");
            isRun = true;
        }
	}
	/**
	 * Dismisses the dialog and clears isRun so creatPD can show a new one. Does nothing if no
	 * dialog was ever created.
	 */
	public static void stopPD() {
		if(pd != null) {
			pd.dismiss();
            isRun = false;
        }
	}
	public static void Toast_str(Context c,String str) {
		Toast.makeText(c, str, Toast.LENGTH_SHORT).show();
	}
	public static String gettime(long time) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
		return gettimecommon(df, time);
	}
	/**
	 * time is in milliseconds and is shown in GMT+8 whatever the device's zone. Any formatting
	 * error yields an empty string.
	 */
	private static String gettimecommon(SimpleDateFormat sdf,long time) {
		String s="";
		try {
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			s = sdf.format(time);
		} catch (Exception e) {
		}
		return s;
	}

	public static void addAnimation(View view) {//view动画
		// The view grows from half size to 1.3 and settles back to 1.0, on both axes together,
		// over 150 ms.
		float [] vaules = new float[]{0.5f,0.6f,0.7f,0.8f,0.9f,1.0f,1.1f,1.2f,1.3f,1.25f,1.2f,1.15f,1.1f,1.0f};
		AnimatorSet set = new AnimatorSet();
		set.playTogether(
				ObjectAnimator.ofFloat(view,"scaleX",vaules),
				ObjectAnimator.ofFloat(view,"scaleY",vaules)
		);
		set.setDuration(150);
		set.start();
	}

}
