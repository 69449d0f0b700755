// Stand-in for the lvrenyang USB-serial SDK's serial port (com.lvrenyang.rw.USBSerialPort).
package com.lvrenyang.rw;

public class USBSerialPort {
    public USBPort port;
    public TTYTermios termios;
    /** Set by PL2303Driver.pl2303_open, cleared by close/disconnect. */
    public boolean opened;

    public USBSerialPort(USBPort port, TTYTermios termios) {
        this.port = port;
        this.termios = termios;
    }
}
