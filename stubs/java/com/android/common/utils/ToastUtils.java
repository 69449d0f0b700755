// Stand-in for a third-party toast helper (com.android.common.utils.ToastUtils).
package com.android.common.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
