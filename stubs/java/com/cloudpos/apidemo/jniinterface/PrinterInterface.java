// Stand-in for the CloudPOS built-in printer JNI wrapper (com.cloudpos.apidemo.jniinterface.PrinterInterface).
// No device: the bytes the app writes go nowhere.
package com.cloudpos.apidemo.jniinterface;

public class PrinterInterface {
    public static void PrinterOpen() {
    }

    public static void PrinterBegin() {
    }

    public static void PrinterWrite(byte[] data, int length) {
    }

    public static void PrinterEnd() {
    }

    public static void PrinterClose() {
    }
}
