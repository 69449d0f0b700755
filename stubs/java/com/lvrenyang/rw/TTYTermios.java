// Stand-in for the lvrenyang USB-serial SDK's line settings (com.lvrenyang.rw.TTYTermios).
package com.lvrenyang.rw;

public class TTYTermios {
    public enum FlowControl { NONE, DTR_RTS, XON_XOFF }

    public enum Parity { NONE, ODD, EVEN, MARK, SPACE }

    public enum StopBits { ONE, ONEPFIVE, TWO }

    public int baudrate;
    public FlowControl flowControl;
    public Parity parity;
    public StopBits stopBits;
    public int dataBits;

    public TTYTermios(int baudrate, FlowControl flowControl, Parity parity, StopBits stopBits, int dataBits) {
        this.baudrate = baudrate;
        this.flowControl = flowControl;
        this.parity = parity;
        this.stopBits = stopBits;
        this.dataBits = dataBits;
    }
}
