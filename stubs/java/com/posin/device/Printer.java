// Stand-in for the Posin terminal SDK's built-in receipt printer (com.posin.device.Printer).
// No device: it is always ready until closed; the bytes written to it go nowhere.
package com.posin.device;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class Printer {
    private boolean open = true;

    public static Printer newInstance() {
        return new Printer();
    }

    public OutputStream getOutputStream() {
        return new ByteArrayOutputStream();
    }

    public boolean ready() {
        return open;
    }

    public String readStatus() {
        return open ? "ready" : "closed";
    }

    public void close() {
        open = false;
    }
}
