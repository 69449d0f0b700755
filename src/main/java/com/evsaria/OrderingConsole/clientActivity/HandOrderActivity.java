/*
 * An activity that adds nothing beyond the base activity's creation step.
 */
package com.evsaria.OrderingConsole.clientActivity;

import android.os.Bundle;

import com.evsaria.OrderingConsole.managerUI.BaseActivity;

public class HandOrderActivity extends BaseActivity{


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
}
