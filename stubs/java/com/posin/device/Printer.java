// Stand-in for the Posin terminal SDK's built-in receipt printer (com.posin.device.Printer).
// No device: it is always ready and keeps every byte the app sends in the static `written` buffer.
package com.posin.device;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class Printer {
    /** Everything written to any Printer's output stream, for tests to read. */
    public static final ByteArrayOutputStream written = new ByteArrayOutputStream();

    private boolean open = true;

    public static Printer newInstance() {
        return new Printer();
    }

    public OutputStream getOutputStream() {
        return written;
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
