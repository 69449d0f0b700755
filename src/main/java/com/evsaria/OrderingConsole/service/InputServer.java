/*
 * An input method service that rewrites its own resource configuration to report no hardware
 * keyboard, both on creation and after every configuration change.
 */
package com.evsaria.OrderingConsole.service;

import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;

import com.evsaria.OrderingConsole.Utils.LogAndToast;

public class InputServer extends InputMethodService {

	@Override
	public void onCreate() {
		super.onCreate();
		updateResources();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		LogAndToast.i(" s222 ");
		updateResources();
	}

	public void updateResources() {
		// It edits a copy of the current configuration and applies it back, so only the keyboard
		// field is replaced with KEYBOARD_NOKEYS and the other settings stay as the system
		// reported them.
		Configuration localConfiguration = new Configuration(this.getResources().getConfiguration());
		localConfiguration.keyboard = Configuration.KEYBOARD_NOKEYS;
		this.getResources().updateConfiguration(localConfiguration, this.getResources().getDisplayMetrics());
	}

}
