/*
 * Restarts one background service, chosen by the intent's type extra: 1 starts the local socket
 * server, 3 the HTTP server and 4 the print service. Type 2 schedules a socket service start five
 * seconds later. That delayed start happens only if the shared settings then say this device is
 * host and has not exited.
 */
package com.evsaria.OrderingConsole.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import com.evsaria.OrderingConsole.service.PrintService;

import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.httpServer.HttpServer;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.service.LocalSocketServer;
import com.evsaria.OrderingConsole.service.SockteService;

public class RestartSocket extends BroadcastReceiver {
	private Context context;
	private MyShared myShared;

	@Override
	public void onReceive(Context context, Intent intent) {

		this.context = context;
		// A missing extra defaults to 1, which restarts the local socket server; values other than
		// 1 to 4 do nothing.
		int type = intent.getIntExtra("type", 1);
		switch (type) {
			case 1:
				Intent intentLocalServer = new Intent(context, LocalSocketServer.class);
				context.startService(intentLocalServer);
				LogAndToast.i("intentLocalServer restart...");
				break;
			case 2:
				// myShared is created only in this branch, and the runnable dereferences it, so
				// the runnable must only ever be posted from here.
				myShared = new MyShared(context);
				LogAndToast.i("socket connect again 5 secend later...");
				handler.postDelayed(runnable, 5000);//在handler中运行一个延迟5秒运行的线程
				break;
			case 3:
				Intent intentHttpServer = new Intent(context, HttpServer.class);
				context.startService(intentHttpServer);
				LogAndToast.i("HttpServer restart...");
				break;
			case 4:
				Intent intentPrintServer = new Intent(context, PrintService.class);
				context.startService(intentPrintServer);
				LogAndToast.i("PrintServer restart...");
				break;
		}
	}

	Handler handler = new Handler();

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent();
			// Both flags are read when the five-second delay ends, not when the broadcast arrives,
			// so a change made within those seconds is respected.
			if (myShared.isHost()) {
				if (!myShared.isExit()) {
					LogAndToast.i(" socket restart ");
					intent.setClass(context, SockteService.class);
					context.startService(intent);
				}
			}
		}
	};


}
