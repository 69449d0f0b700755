// Stand-in for the Posin terminal SDK's entry point (com.posin.device.SDK).
// No device: init does nothing.
package com.posin.device;

import android.content.Context;

public class SDK {
    public static void init(Context c) {
    }
}
