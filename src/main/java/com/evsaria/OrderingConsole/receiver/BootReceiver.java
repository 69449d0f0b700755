/*
 * On any broadcast it waits eight seconds and then opens SplashActivity as a new task, unless
 * SplashActivity.isStart already reports that it has started.
 */
package com.evsaria.OrderingConsole.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.managerUI.SplashActivity;

public class BootReceiver extends BroadcastReceiver {
	Context context;
	Handler handler=new Handler();
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context=context;
		LogAndToast.i("开机......");
		// The saved context is what the runnable later uses to start the activity, so the runnable
		// must not run before onReceive has stored it.
		handler.postDelayed(runnable,1000*8);//在handler中运行一个延迟8秒运行的线程
	}
	Runnable runnable=new Runnable() {
		@Override
		public void run() {
			if(!SplashActivity.isStart) {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(context, SplashActivity.class);
				context.startActivity(intent);
			}
		}
	};
}
