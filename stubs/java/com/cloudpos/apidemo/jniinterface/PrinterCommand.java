// Stand-in for the CloudPOS demo's ESC/POS command builders (com.cloudpos.apidemo.jniinterface.PrinterCommand).
package com.cloudpos.apidemo.jniinterface;

public class PrinterCommand {
    /** ESC a n: justification (0 left, 1 centre, 2 right). */
    public static byte[] getCmdEscAN(int n) {
        return new byte[]{0x1B, 0x61, (byte) n};
    }

    /** ESC ! 0: back to the default print mode. */
    public static byte[] getCmdEsc_() {
        return getCmdEsc_N(0);
    }

    /** ESC ! n: print mode bits (bold, double height/width, underline). */
    public static byte[] getCmdEsc_N(int n) {
        return new byte[]{0x1B, 0x21, (byte) n};
    }

    /** LF: print and feed one line. */
    public static byte[] getCmdLf() {
        return new byte[]{0x0A};
    }
}
