// Stand-in for the lvrenyang USB-serial SDK's USB device handle (com.lvrenyang.rw.USBPort).
package com.lvrenyang.rw;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class USBPort {
    public final UsbManager manager;
    public final Context context;
    public final UsbDevice device;
    public final PendingIntent permissionIntent;

    public USBPort(UsbManager manager, Context context, UsbDevice device, PendingIntent permissionIntent) {
        this.manager = manager;
        this.context = context;
        this.device = device;
        this.permissionIntent = permissionIntent;
    }
}
