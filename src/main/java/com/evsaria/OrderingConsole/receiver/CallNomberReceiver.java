/*
 * For any broadcast other than an outgoing call, it reads the phone's call state and, while the
 * phone is ringing, stores the incoming number in the shared AppContext.LAST_NUMBER.
 */
package com.evsaria.OrderingConsole.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evsaria.OrderingConsole.Utils.AppContext;

public class CallNomberReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		//如果不是去电（拨出）
		if (!intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
			//获取电话管理器
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			//获取电话状态
			switch (telephonyManager.getCallState()) {
				// Idle and off-hook states are ignored, so LAST_NUMBER keeps the last ringing
				// number until the next ring; getStringExtra yields null when the extra is absent.
				case TelephonyManager.CALL_STATE_RINGING: //来电响铃

					AppContext.LAST_NUMBER = intent.getStringExtra("incoming_number");
					Log.i("1234", "Constants.LAST_NUMBER:" + AppContext.LAST_NUMBER);
					break;
			}
		}
	}
}
