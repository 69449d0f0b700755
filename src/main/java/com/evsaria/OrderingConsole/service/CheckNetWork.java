/*
 * Runs a five-second polling loop that stores the result of OtherUtil.ping in AppContext.isConnNet
 * until the service is destroyed.
 */
package com.evsaria.OrderingConsole.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;

public class CheckNetWork extends Service {


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogAndToast.i("CheckNetWork");
		// Removing any pending run first stops repeated start commands from creating several
		// parallel polling loops.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable,5000);//在handler中运行一个延迟5秒运行的线程
		return super.onStartCommand(intent, flags, startId);
	}


	Handler handler = new Handler();
	Runnable runnable=new Runnable() {
		@Override
		public void run() {
			AppContext.isConnNet=OtherUtil.ping("");
			// The runnable reposts itself, so the check repeats every five seconds until onDestroy
			// removes it.
			handler.postDelayed(runnable,5000);//在handler中运行一个延迟5秒运行的线程
		}
	};

	@Override
	public void onDestroy() {
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
}
