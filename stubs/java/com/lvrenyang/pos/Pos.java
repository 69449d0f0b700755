// Stand-in for the lvrenyang SDK's ESC/POS printer protocol over a PL2303 USB serial port (com.lvrenyang.pos.Pos).
// No hardware: every byte the app hands it is kept in the static `written` buffer (whether or
// not a port is open) for tests to read; POS_Write reports -1 unless PL2303Driver opened the port.
package com.lvrenyang.pos;

import android.graphics.Bitmap;
import android.util.Log;

import com.lvrenyang.rw.PL2303Driver;
import com.lvrenyang.rw.USBSerialPort;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class Pos {
    public static final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /** The last bitmap passed to POS_PrintPicture. */
    public static Bitmap lastPicture;

    public USBSerialPort serialPort;
    public PL2303Driver mSerial;

    public Pos(USBSerialPort serialPort, PL2303Driver mSerial) {
        this.serialPort = serialPort;
        this.mSerial = mSerial;
    }

    public boolean POS_IsOpen() {
        return serialPort != null && serialPort.opened;
    }

    public int POS_Write(byte[] buffer, int offset, int count, int timeout) {
        written.write(buffer, offset, count);
        return POS_IsOpen() ? count : -1;
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public void POS_S_Align(int align) {
        send(new byte[]{0x1B, 0x61, (byte) align});
    }

    /**
     * ESC $ (x position in dots), GS ! (width/height multipliers, 0 = normal), ESC M (font),
     * ESC E (bold when style bit 0x08 is set), the GB2312 text, then size and bold are reset.
     */
    public void POS_S_TextOut(String text, int x, int widthTimes, int heightTimes, int fontType, int style) {
        int size = (Math.max(0, Math.min(7, widthTimes)) << 4) | Math.max(0, Math.min(7, heightTimes));
        send(new byte[]{0x1B, 0x24, (byte) (x & 0xFF), (byte) ((x >> 8) & 0xFF)});
        send(new byte[]{0x1D, 0x21, (byte) size});
        send(new byte[]{0x1B, 0x4D, (byte) (fontType & 1)});
        send(new byte[]{0x1B, 0x45, (byte) ((style & 0x08) != 0 ? 1 : 0)});
        try {
            send(text.getBytes("GB2312"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        send(new byte[]{0x1D, 0x21, 0, 0x1B, 0x45, 0});
    }

    public void POS_FeedLine() {
        send(new byte[]{0x0A});
    }

    public void POS_PrintPicture(Bitmap bitmap, int width, int mode) {
        lastPicture = bitmap;
    }

    /** Appends text to the file; a null file name writes nothing. */
    public void POS_WriteToFile(String text, String file) {
        if (file == null) {
            return;
        }
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(text);
        } catch (IOException e) {
            Log.w("Pos", "dump to " + file + " failed: " + e.getMessage());
        }
    }

    private void send(byte[] data) {
        POS_Write(data, 0, data.length, 1000);
    }
}
