/*
 * Drives a USB receipt printer through two paths whose state is static, so it is shared by every
 * instance and by the static print calls. The constructor builds the serial port, the PL2303
 * driver and the Pos wrapper, registers a USB broadcast receiver and scans the attached devices. A
 * device that the driver probes successfully becomes the serial target. A device with vendor id
 * 7072 or 1155 instead gets a permission request and a claimed bulk interface. writeData chooses
 * the bulk or serial path from the stored device's vendor id, and the other print calls open the
 * serial link before handing work to Pos.
 */
package com.evsaria.OrderingConsole.Utils.printer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lvrenyang.pos.Pos;
import com.lvrenyang.rw.PL2303Driver;
import com.lvrenyang.rw.TTYTermios;
import com.lvrenyang.rw.USBPort;
import com.lvrenyang.rw.USBSerialPort;
import com.evsaria.OrderingConsole.Utils.LogAndToast;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 连接USB打印机类
 *
 */
public class UsbPos {
    /**
     * Static so the static print methods can reach the Pos built by the latest constructor;
     * constructing another UsbPos replaces it along with the port and driver.
     */
    public static Pos mPos;
    /**
     * The chosen printer: set by connect, cleared by disconnect on detach, and its vendor id
     * decides which path writeData takes.
     */
    static UsbDevice device = null;
    private static Context context = null;
    private static USBSerialPort serialPort = null;
    private static PL2303Driver mSerial;
    private static UsbDeviceConnection mDeviceConnection;//连接一个USB
    private static UsbEndpoint epOut;//输出
    private static UsbEndpoint epIn;//输入

    /**
     * The port and driver must exist before connect probes through them, and the receiver is
     * registered before the scan so a permission grant that arrives afterwards is caught and leads
     * to findIntfAndEpt.
     */
    public UsbPos(Context c) {
        context = c;
        serialPort = new USBSerialPort(null, null);
        mSerial = new PL2303Driver();
        mPos = new Pos(serialPort, mSerial);
        initBroadcast();
        connect();
    }

    private BroadcastReceiver broadcastReceiver;
    /**
     * Assigned in connect; con7072 and findIntfAndEpt use it and rely on connect having run first.
     */
    UsbManager manager;

    private void initBroadcast() {
        // On detach the serial link is closed and disconnected, and on attach the devices are
        // scanned again. A permission grant opens the bulk interface. Accessory-attached is
        // registered but matches none of the checks.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LogAndToast.i(action);
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    LogAndToast.i("usb:" + intent.getAction());
                    disconnect();
                }
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    connect();
                }
                if ("com.android.example.USB_PERMISSION".equals(action)) {
                    findIntfAndEpt();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction("com.android.example.USB_PERMISSION");
        // The grant is not a system broadcast, so from API 33 the receiver must be marked not
        // exported or registering throws for apps targeting Android 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    /**
     * Tears down in the reverse order of set-up: closes and disconnects the serial link, then
     * unregisters. A second call makes unregisterReceiver throw IllegalArgumentException.
     */
    public void uninitBroadcast() {
        close();
        mSerial.pl2303_disconnect(serialPort);
        context.unregisterReceiver(broadcastReceiver);
    }


    /**
     * Walks every attached device, pointing the shared serial port at each in turn and probing it
     * with the PL2303 driver. Vendor id 3034 is skipped before the probe result is looked at.
     * Vendor ids 7072 and 1155 are stored and get their bulk connection set up, but the loop
     * carries on to the probe check. The first device whose probe returned 0 is kept and the scan
     * stops.
     */
    private void connect() {
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        // With no device attached, nothing changes and device keeps its earlier value.
        if (deviceList.size() > 0) {
            LinearLayout llSelectDevice = new LinearLayout(context);
            llSelectDevice.setOrientation(LinearLayout.VERTICAL);
            llSelectDevice.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            int c = 0;
            while (deviceIterator.hasNext()) {
                c++;
                UsbDevice device = deviceIterator.next();
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(context.getApplicationInfo().packageName), 0);
                serialPort.port = new USBPort(manager, context, device, mPermissionIntent);
                // A probe result of 0 marks the device as usable by the serial driver; when no
                // probe succeeds, the port stays pointed at the last device walked.
                int ret = mSerial.pl2303_probe(serialPort);
                LogAndToast.i("getDeviceName:" + device.getVendorId() + "  c:" + ret);
                LogAndToast.i(device.getDeviceName() + " " + device.getDeviceId() + " " + device.getVendorId() + "  " + device.getProductId());
                if (device.getVendorId() == 3034) {
                    continue;
                } else if (device.getVendorId() == 7072 || device.getVendorId() == 1155) {
                    this.device = device;
                    con7072();
                }
                if (ret == 0) {
                    this.device = device;
                    //获得一个有效设备后退出
                    return;
                }
            }
            return;
        }
    }

    /**
     * The outcome is only logged, so callers such as println go on writing to Pos whether or not
     * the open succeeded.
     */
    public static void open(int f, TTYTermios.Parity parity) {
        TTYTermios termios = serialPort.termios;
        serialPort.termios = new TTYTermios(f,
                TTYTermios.FlowControl.NONE,
                parity,
                TTYTermios.StopBits.ONE,
                8);
        int ret = mSerial.pl2303_open(serialPort, termios);
        if (ret == 0) {
            LogAndToast.i("连接成功！！");
        } else {
            LogAndToast.i("打印机连接失败！！");
        }
    }

    public static void close() {
        mSerial.pl2303_close(serialPort);
    }

    /**
     * Releases both paths, serial first and then the bulk connection. Clearing device sends
     * writeData to the serial path until connect stores a new device.
     */
    private void disconnect() {
        close();
        mSerial.pl2303_disconnect(serialPort);
        if (mDeviceConnection != null) {
            mDeviceConnection.close();
            mDeviceConnection = null;
        }
        device = null;
    }

    /**
     * size counts from 1: size 1 passes 0 as both scale arguments to POS_S_TextOut, and size 2
     * passes 1.
     */
    public static void println(String msg, int size, int align) {
        open(115200, TTYTermios.Parity.NONE);
        mPos.POS_S_Align(align);
        mPos.POS_S_TextOut(msg, 0, size - 1, size - 1, 1, 0);
    }

    public static void println(String msg, int size) {
        open(115200, TTYTermios.Parity.NONE);
        mPos.POS_S_Align(0);
        mPos.POS_S_TextOut(msg, 0, size - 1, size - 1, 1, 0);
    }

    /**
     * Left alignment (0) and scale 0 in both directions, the same as println(msg, 1).
     */
    public static void println(String msg) {
        open(115200, TTYTermios.Parity.NONE);
        mPos.POS_S_Align(0);
        mPos.POS_S_TextOut(msg, 0, 0, 0, 1, 0);
    }

    /**
     * 走纸一行
     */
    public static void println() {
        open(115200, TTYTermios.Parity.NONE);
        mPos.POS_FeedLine();
    }

    /**
     * Only opens the serial link; nothing is sent to the printer.
     */
    public static void printByte() {
        open(115200, TTYTermios.Parity.NONE);
    }

    /**
     * Vendor ids 7072 and 1155 write straight to the bulk connection and return true, or false
     * when no bulk connection is open.
     * Vendor id 7072 first gets a fixed four-command prefix with 1 s timeouts. The data gets 10 s,
     * then the single byte 12 follows. Other devices go through Pos and return true only when a
     * positive count was written.
     */
    public static boolean writeData(byte[] data) {
        // A stored bulk device takes precedence; a null device or any other vendor id takes the
        // serial branch below.
        if (device != null && (device.getVendorId() == 7072 || device.getVendorId() == 1155)) {
            if (mDeviceConnection == null)
                return false;
            if (device.getVendorId() == 7072) {
                byte[] bb_1 = new byte[2];
                byte[] bb_2 = new byte[3];
                byte[] bb_3 = new byte[3];
                byte[] bb_4 = new byte[4];
                bb_1[0] = 27;
                bb_1[1] = 64;
                bb_2[0] = 27;
                bb_2[1] = 108;
                bb_2[2] = 12;
                bb_3[0] = 27;
                bb_3[1] = 81;
                bb_3[2] = 36;
                bb_4[0] = 27;
                bb_4[1] = 67;
                bb_4[2] = 0;
                bb_4[3] = 7;
                mDeviceConnection.bulkTransfer(epIn, bb_1, bb_1.length, 1000);
                mDeviceConnection.bulkTransfer(epIn, bb_2, bb_2.length, 1000);
                mDeviceConnection.bulkTransfer(epIn, bb_3, bb_3.length, 1000);
                mDeviceConnection.bulkTransfer(epIn, bb_4, bb_4.length, 1000);
            }
            // The bulkTransfer return values are not checked, so true here only means that a
            // connection existed.
            mDeviceConnection.bulkTransfer(epIn, data, data.length, 10000);
            byte[] func = new byte[1];
            func[0] = 12;
            mDeviceConnection.bulkTransfer(epIn, func, func.length, 1000);
            return true;
        } else {
            open(115200, TTYTermios.Parity.NONE);
            // POS_Write returns a count; zero or a negative count is reported as failure.
            int cnt = mPos.POS_Write(data, 0, data.length, 10000);
            if (cnt <= 0)
                return false;
            else
                return true;
        }
    }

    /**
     * Like printByte, this only opens the serial link and sends no bytes.
     */
    public static void cut() {
        open(115200, TTYTermios.Parity.NONE);
    }

    /**
     * Always goes through the serial link, even when a 7072 or 1155 device holds the bulk
     * connection.
     */
    public static void printBitmap(Bitmap bitmap) {
        open(115200, TTYTermios.Parity.NONE);
        mPos.POS_PrintPicture(bitmap, 360, 0);
    }

    /**
     * 连接7072
     */
    private void con7072() {
        // Requests permission and then tries the claim at once. If permission is not held yet,
        // findIntfAndEpt logs and returns, and the claim is retried when the permission broadcast
        // reaches the receiver.
        if (device != null) {
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
            manager.requestPermission(device, mPermissionIntent);
            Log.i("1234", "getDeviceName:" + device.getProductId() + "  p:" + manager.hasPermission(device));
            findIntfAndEpt();
        }
    }

    private UsbInterface mInterface;

    /**
     * Takes interface 0 of the stored device. It needs permission, an open connection and a forced
     * claim (true detaches a kernel driver if one is bound) before it stores the connection. A
     * failed claim closes the connection so the handle is not left open.
     */
    private void findIntfAndEpt() {
        if (device == null) {
            LogAndToast.i("没有找到设备");
        } else {
            int i = 0;
            if (i < device.getInterfaceCount()) {
                UsbInterface intf = device.getInterface(i);
                mInterface = intf;
            }
            if (mInterface != null) {
                if (manager.hasPermission(device)) {
                    UsbDeviceConnection connection = manager.openDevice(device);
                    if (connection != null) {
                        if (connection.claimInterface(mInterface, true)) {
                            LogAndToast.i("找到接口");
                            mDeviceConnection = connection;
                            getEndpoint(mDeviceConnection, mInterface);
                        } else {
                            connection.close();
                        }
                    }
                } else {
                    LogAndToast.i("没有权限");
                }
            } else {
                LogAndToast.i("没有找到接口");
            }
        }
    }

    /**
     * Endpoint 1 is stored as epOut and endpoint 0 as epIn; writeData sends every bulk transfer to
     * epIn.
     */
    private void getEndpoint(UsbDeviceConnection connection, UsbInterface intf) {

        if (intf.getEndpoint(1) != null) {
            epOut = intf.getEndpoint(1);
        }
        if (intf.getEndpoint(0) != null) {
            epIn = intf.getEndpoint(0);
        }
    }
/********************************以上是7072usb连接部************************************/
}
