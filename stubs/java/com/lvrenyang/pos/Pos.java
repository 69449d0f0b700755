// Stand-in for the lvrenyang SDK's ESC/POS printer protocol over a PL2303 USB serial port (com.lvrenyang.pos.Pos).
// No hardware: the bytes go nowhere; POS_Write reports -1 unless PL2303Driver opened the port.
package com.lvrenyang.pos;

import android.graphics.Bitmap;
import android.util.Log;

import com.lvrenyang.rw.PL2303Driver;
import com.lvrenyang.rw.USBSerialPort;

import java.io.FileWriter;
import java.io.IOException;

public class Pos {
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
        return POS_IsOpen() ? count : -1;
    }

    public void POS_S_Align(int align) {
    }

    public void POS_S_TextOut(String text, int x, int widthTimes, int heightTimes, int fontType, int style) {
    }

    public void POS_FeedLine() {
    }

    public void POS_PrintPicture(Bitmap bitmap, int width, int mode) {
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
}
