/*
 * Builds a multipart body holding one empty-named string part and constructs an AsyncHttp for
 * Constants.getdesks. The handleMessage override only delegates to AsyncHttp's own handling.
 */
package com.evsaria.OrderingConsole.managerData.http;

import android.content.Context;
import android.os.Message;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;

public class GetJPush {
	DatabaseHelper helper;
	Context context;
	public static void getJPush(){
		MultipartFormDataBody data = new MultipartFormDataBody();
		data.addStringPart("", "");
		new AsyncHttp(Constants.getdesks, data){
			@Override
			public boolean handleMessage(Message msg) {
				
				return super.handleMessage(msg);
			}
	
		};
	}
}
