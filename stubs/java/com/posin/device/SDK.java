// Stand-in for the Posin terminal SDK's entry point (com.posin.device.SDK).
// No device: init only remembers the context it was given.
package com.posin.device;

import android.content.Context;

public class SDK {
    public static Context context;

    public static void init(Context c) {
        context = c;
    }
}
