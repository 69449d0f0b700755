/*
 * Bare activity that only runs the platform's onCreate; it sets no layout and handles no input.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.os.Bundle;

public class InputKfcCodeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
