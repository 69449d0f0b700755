// Stand-in for the lvrenyang USB-serial SDK's PL2303 driver (com.lvrenyang.rw.PL2303Driver).
// It talks to no hardware: a port counts as a PL2303 when its USB device has the Prolific
// vendor id; otherwise probe/open return -1 (no device), as the real driver reports an error.
package com.lvrenyang.rw;

public class PL2303Driver {
    private static final int PROLIFIC_VENDOR_ID = 0x067B;

    public int pl2303_probe(USBSerialPort serialPort) {
        USBPort p = serialPort == null ? null : serialPort.port;
        return p != null && p.device != null && p.device.getVendorId() == PROLIFIC_VENDOR_ID ? 0 : -1;
    }

    public int pl2303_open(USBSerialPort serialPort, TTYTermios oldTermios) {
        if (pl2303_probe(serialPort) != 0) {
            return -1;
        }
        serialPort.opened = true;
        return 0;
    }

    public void pl2303_close(USBSerialPort serialPort) {
        if (serialPort != null) {
            serialPort.opened = false;
        }
    }

    public void pl2303_disconnect(USBSerialPort serialPort) {
        if (serialPort != null) {
            serialPort.opened = false;
            serialPort.port = null;
        }
    }
}
