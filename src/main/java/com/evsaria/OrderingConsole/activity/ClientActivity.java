/*
 * Empty activity: onCreate only calls the superclass and sets no layout.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.os.Bundle;

public class ClientActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
}
