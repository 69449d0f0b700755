/*
 * Reports, always under code 1, the integer DatabaseHelper.isElectronic returns for the "mac"
 * request parameter.
 */
package com.evsaria.OrderingConsole.httpPort;

import android.content.Context;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class IsElectronic {
    DBHelper dbHelper;
    DatabaseHelper helper;
	public IsElectronic(Context context, Multimap p,
			AsyncHttpServerResponse response) throws JSONException {
		dbHelper = new DBHelper(context);
		helper = new DatabaseHelper(context);
		String mac = p.getString("mac");
		// The returned value is passed through unchanged, and no code 0 reply exists on this path.
		int i = helper.isElectronic(mac);
		JSONObject object = new JSONObject();
		object.put("code", 1);
		object.put("isElectronic", i);
		response.send(object);
	}
}
