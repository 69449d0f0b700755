// Stand-in for the CloudPOS built-in printer JNI wrapper (com.cloudpos.apidemo.jniinterface.PrinterInterface).
// No device: every byte the app writes is kept in the static `written` buffer for tests to read.
package com.cloudpos.apidemo.jniinterface;

import java.io.ByteArrayOutputStream;

public class PrinterInterface {
    public static final ByteArrayOutputStream written = new ByteArrayOutputStream();
    public static boolean open;
    /** Number of PrinterEnd calls (each one is a finished, cut ticket). */
    public static int jobs;

    public static void PrinterOpen() {
        open = true;
    }

    public static void PrinterBegin() {
    }

    public static void PrinterWrite(byte[] data, int length) {
        written.write(data, 0, length);
    }

    public static void PrinterEnd() {
        jobs++;
    }

    public static void PrinterClose() {
        open = false;
    }
}
