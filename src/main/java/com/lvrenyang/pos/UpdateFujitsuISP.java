/*
 * Runs a step-by-step flash programming session with a microcontroller over the Pos serial link. A
 * worker thread builds a Looper, starts a ReadThread and waits for it, then creates the handler.
 * Until the handler exists, the public methods return without doing anything. download, erase and
 * blank_check parse settings from a map of String arrays into static fields and post one message
 * each. The handler runs the matching command sequence and reports progress, debug text and raw
 * traffic through broadcasts and a dump file. Every command helper clears the reader, writes a
 * frame, reads a fixed-length reply within a timeout, and returns true only on the expected bytes.
 */
package com.lvrenyang.pos;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lvrenyang.rw.TTYTermios;
import com.lvrenyang.utils.DataUtils;

import java.io.FileInputStream;
import java.util.Map;

/**
 * Worker thread that owns the Looper the handler runs on. All state is static, so a new instance's
 * constructor replaces the Pos and Context used by every instance and by the handler.
 */
public class UpdateFujitsuISP extends Thread {
    /**
     * Message codes the public methods post and the handler's switch matches on.
     */
    private final static int WHAT_DOWNLOAD = 1001;
    private final static int WHAT_ERASE = 1002;
    private final static int WHAT_BLANK_CHECK = 1003;
    private final static int WHAT_PROGRAM_AND_VERIFY = 1004;

    /**
     * Intent action and extra key for debug text broadcast from the outer class. The handler uses
     * its own action.
     */
    public final static String DEBUG =
        "com.lvrenyang.pos.UpdateFujitsuISP.debug";
    public final static String DEBUG_EXTRA =
        "com.lvrenyang.pos.UpdateFujitsuISP.debug_extra";

    private static Pos mPos = null;
    private static Context mContext = null;
    /**
     * Assigned in run before the handler is published. The handler reads replies through it.
     */
    private static ReadThread readthread = null;

    /**
     * Stays null until run has a ready reader, and is reset to null by quit. The public methods
     * check it to decide whether to do anything.
     */
    private static UpdateFujitsuISPHandler updateFujitsuISPHandler = null;

    /**
     * Gates the outer debug broadcasts. setDebug sets it together with the handler's own flag.
     */
    private static boolean debug = true;

    /**
     * Target path for raw traffic dumps, set through UpdateFujitsuISPHandler.setDumpFile.
     */
    private static String dumpfile = null;

    static private String downloadfile = null;
    /**
     * Defaults below are overwritten by download and erase before the handler sends any frame that
     * uses them.
     */
    static private int loadaddress = 0x2000_0000 ;
    static private int endaddress1 = 0xFFFF;
    static private int baudrate = 9600;
    /**
     * Speed the port is reopened at once the baud-rate command gets its expected reply.
     */
    static private int baudrate2 = 115200;
    /**
     * Parallel arrays filled by blank_check. Entry i of each forms one range to check.
     */
    static private int startAddresses[] = null;
    static private int endAddresses[] = null;
    /**
     * Set by program_and_verify even when the handler is not ready yet.
     */
    static private String programfile = null;

    public UpdateFujitsuISP(Pos pos, Context context) {
        mPos = pos;
        mContext = context;
    }

    /**
     * Spins until run publishes the handler. A published handler also means the reader thread has
     * reached its loop.
     */
    public void waitForHandlerReady(){
        while(null == updateFujitsuISPHandler){
        }
    }

    /**
     * speedlevel picks the entry of the BAUD and BAUD2 arrays, so it must be below both lengths.
     * The settings are stored even when the port is closed, and only the message send depends on
     * POS_IsOpen.
     */
    public void download(String mainDir, Map<String,Object> map, int speedlevel) {
        if(updateFujitsuISPHandler == null) return;
        if (mPos != null) {
            // The file name is appended directly to mainDir with no separator added, so mainDir
            // must end with one if the name has none.
            downloadfile = mainDir + ((String[])map.get(ChipdefConstant.DOWNLOADFILE))[0];
            debug("Download File: " + downloadfile + "\n");
            // Integer.decode accepts a 0x prefix, so "0x20000000" and a decimal "536870912" give
            // the same address. A malformed string throws NumberFormatException back to the
            // caller.
            loadaddress =
                Integer.decode(((String[])map.get(ChipdefConstant.LOADADDRESS))[0]);
            debug("Load Address: " + Integer.toHexString(loadaddress) + "\n");
            baudrate = Integer.parseInt(((String[])map.get(ChipdefConstant.BAUD))[speedlevel]);
            baudrate2 = Integer.parseInt(((String[])map.get(ChipdefConstant.BAUD2))[speedlevel]);
            debug("Baudrate: " + baudrate + 
                ", Baudrate2: " + baudrate2 + "\n");
            if (mPos.POS_IsOpen()) {
                Message msg = updateFujitsuISPHandler.obtainMessage();
                msg.what = WHAT_DOWNLOAD;
                updateFujitsuISPHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * Only the first ENDADDRESS entry is used here. It becomes the four address bytes of the erase
     * frame.
     */
    public void erase(Map<String,Object> map) {
        if(updateFujitsuISPHandler == null) return;
        if (mPos != null) {
            endaddress1 =
                Integer.decode(((String[])map.get(ChipdefConstant.ENDADDRESS))[0]);
            debug("Erase Address: " + Integer.toHexString(endaddress1) + "\n");
            if (mPos.POS_IsOpen()) {
                Message msg = updateFujitsuISPHandler.obtainMessage();
                msg.what = WHAT_ERASE;
                updateFujitsuISPHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Each STARTADDRESS and ENDADDRESS string is decoded into int arrays. The handler walks them
     * by the start array's length, so ENDADDRESS needs at least as many entries.
     */
    public void blank_check(Map<String,Object> map) {
        if(updateFujitsuISPHandler == null) return;
        if (mPos != null) {
            String[] strstartAddresses =
                (String[])map.get(ChipdefConstant.STARTADDRESS);
            startAddresses = new int[strstartAddresses.length];
            for(int i = 0; i < strstartAddresses.length; i++){
                startAddresses[i] =
                    Integer.decode(strstartAddresses[i]);
            }
            String[] strendAddresses =
                (String[])map.get(ChipdefConstant.ENDADDRESS);
            endAddresses = new int[strendAddresses.length];
            for(int i = 0; i < strendAddresses.length; i++){
                endAddresses[i] =
                    Integer.decode(strendAddresses[i]);
            }
            if (mPos.POS_IsOpen()) {
                Message msg = updateFujitsuISPHandler.obtainMessage();
                msg.what = WHAT_BLANK_CHECK;
                updateFujitsuISPHandler.sendMessage(msg);
            }
        }
    }

    /**
     * The file name is stored before the handler check, so it survives a call made too early.
     */
    public void program_and_verify(String programfile) {
        UpdateFujitsuISP.programfile = programfile;
        if(updateFujitsuISPHandler == null) return;
        if (mPos != null && mPos.POS_IsOpen()) {
            Message msg = updateFujitsuISPHandler.obtainMessage();
            msg.what = WHAT_PROGRAM_AND_VERIFY;
            updateFujitsuISPHandler.sendMessage(msg);
        }
    }
    
    /**
     * Looper.prepare must come before the handler is constructed so the handler binds to this
     * thread's queue. The reader is started and awaited first, so no message can reach the handler
     * before reads are possible.
     */
    @Override
    public void run() {
        Looper.prepare();
        readthread =
            new ReadThread(mPos);
        readthread.start();

        readthread.waitforloopready();

        updateFujitsuISPHandler = new UpdateFujitsuISPHandler();

        // Blocks here dispatching messages until quit stops this Looper.
        Looper.loop();
    }

    /**
     * Clearing the handler reference makes later download, erase and blank_check calls return at
     * their null check. The reader is stopped separately.
     */
    public void quit() {
        if (updateFujitsuISPHandler != null) {
            updateFujitsuISPHandler.getLooper().quit();
            updateFujitsuISPHandler = null;
        }
        
        if (readthread != null) {
            readthread.quit();
        }
    }
    
    /**
     * Broadcasts text only when debug is on and a Context was given.
     */
    private void debug(String msg) {
        if (UpdateFujitsuISP.debug == false) return;
        if (mContext == null) return;
        Intent intent = new Intent(DEBUG);
        intent.putExtra(DEBUG_EXTRA, msg);
        mContext.sendBroadcast(intent);
    }
    
    /**
     * Key names the public methods look up in the chip-definition map. Each value there is
     * expected to be a String array.
     */
    public static class ChipdefConstant {
        public final static String CHIPNAME = "ChipName";
        public final static String CLOCK = "Clock";
        public final static String LOADADDRESS = "LoadAddress";
        public final static String FLASHSIZE = "FlashSize";
        public final static String STARTADDRESS = "StartAddress";
        public final static String ENDADDRESS = "EndAddress";
        public final static String BAUD = "Baud";
        public final static String BAUD2 = "Baud2";
        public final static String DOWNLOADFILE = "DownloadFile";
    }
    
    /**
     * Command frame templates sent as-is or patched in place before each send. They are static and
     * shared, so a frame's bytes are those of the last call that patched them.
     */
    public static class Cmd {
        public static byte[] reset = new byte[]{0x18};
        /**
         * The last byte is recomputed by Cmd_Download as the wrapped byte sum of the first nine.
         */
        public static byte[] download = new byte[]{0x00,0x00,0x00,0x00,0x20,0x00,0x08,0x00,0x00,0x28};
        public static byte[] baudrate = new byte[]{0x40,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x40};
        public static byte[] e8 = new byte[]{(byte)0xE8};
        /**
         * Bytes 1 to 4 are overwritten with endaddress1 in little-endian order before sending.
         */
        public static byte[] erase = new byte[]{0x38,0x00,0x01,(byte)0xFF,(byte)0xFF};
        public static byte[] cr_data_read = new byte[]{0x39,0x11,0x22,0x33,0x44};
        public static byte[] cr_data_set = new byte[]{0x3A,(byte)0xFF,(byte)0xFF,0x00,0x00};
        /**
         * Bytes 1 to 4 take the start address and bytes 5 to 8 the end address, both
         * little-endian.
         */
        public static byte[] blank_check = new byte[]{0x48,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
        /**
         * Bytes 1 to 4 take the start address, little-endian.
         */
        public static byte[] program = new byte[]{0x08,0x00,0x00,0x00,0x00};

    }
    
    /**
     * Runs on the worker thread. Each message triggers one command sequence, and the reader is
     * switched on only for the length of that sequence.
     */
    public static class UpdateFujitsuISPHandler extends Handler {
        /**
         * Action and extras used for the handler's own debug text and for per-byte progress during
         * the image transfer.
         */
        public final static String DEBUG =
            "com.lvrenyang.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.debug";
        public final static String DEBUG_EXTRA =
            "com.lvrenyang.UpdateFujitsuISP.UpdateFujitsuISPHandler.debug_extra";
        public final static String UPDATE_INFO =
            "com.lvrenyang.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.update_info";
        public final static String UPDATE_INFO_EXTRA_INDEX =
            "com.lvrenyang.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.update_info_extra_index";
        public final static String UPDATE_INFO_EXTRA_SUM =
            "com.lvrenyang.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.update_info_extra_sum";
        public final static String UPDATE_INFO_EXTRA_ARG1 =
            "com.lvrenyang.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.update_info_extra_arg1";
        public final static String UPDATE_INFO_EXTRA_ARG2 =
            "com.lvrenyang.pos.UpdateFujitsuISP.UpdateFujitsuISPHandler.update_info_extra_arg2";
        
        /**
         * Separate from the outer class's flag. setDebug updates both.
         */
        private static boolean debug = true;
        
        /**
         * Passed to each write and short read. longtimeout is used for replies and writes that are
         * given more time, such as erase, blank check and program data.
         */
        int timeout = 2000;
        int longtimeout = 5000;

        /**
         * Whole download image held in memory. binflen is its length and also goes into the
         * download frame.
         */
        byte[] downloadfiledata = null;
        int binflen = 0;
        
        @Override
        public void handleMessage(Message msg) {
            // Without a reader no reply can be received, so the message is dropped.
            if (readthread != null) {
                readthread.startread();
                switch (msg.what) {
                    case WHAT_DOWNLOAD :
                        debug("Stage: Download\n");
                        
                        // Without a file name the download stage ends before any bytes are sent.
                        if(downloadfile == null) {
                            debug("Error: download file point to null\n");
                            break;
                        }
                        
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(downloadfile);
                            // available() is taken as the file size, and one read call fills the
                            // buffer with it.
                            binflen = fis.available();
                            downloadfiledata = new byte[binflen];
                            fis.read(downloadfiledata, 0, binflen);
                            fis.close();
                            debug("Read download file success\n");
                            // After reading, byte 7 of the image is set to 0x01 before sending. A
                            // file shorter than eight bytes throws here and is reported through
                            // the catch below as a read failure.
                            downloadfiledata[7] = 0x01;
                        } catch (Exception e) {
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (Exception e2) {
                                }
                            }
                            debug("Error: Exception in read download file\n");
                            break;
                        }
                        
                        // do-while(false) lets any failed step break out and skip the rest of the
                        // stage.
                        do {
                            if (!Cmd_Reset())
                                break;
                            if (!Cmd_Download())
                                break;
                            // Reset is sent a second time after the image is loaded, before the
                            // speed change.
                            if (!Cmd_Reset())
                                break;
                            if (!Cmd_Baudrate2())
                                break;
                            int i;
                            // Up to three attempts. i only reaches 3 when every attempt failed,
                            // which ends the stage.
                            for (i = 0; i < 3; i++) {
                                if (Cmd_E8()) break;
                            }
                            if (i == 3) break;
                            
                            debug("Download Stage End\n");
                        } while (false);

                        break;
                    case WHAT_ERASE :
                        // Up to three tries of the CR data read. The chip erase is sent only after
                        // one of them succeeds.
                        do {
                            int i;
                            for (i = 0; i < 3; i++) {
                                if (Cmd_CR_Data_Read()) break;
                            }
                            if (i == 3) break;
                            
                            if (!Cmd_Chip_Erase())
                                break;

                        } while (false);

                        break;
                    case WHAT_BLANK_CHECK :
                        do {
                            int i;
                            // End addresses are stored inclusive and passed as end+1. For example,
                            // start 0x0000 and end 0xFFFF send 0x10000 as the end bytes 00 00 01
                            // 00. The first failing range stops the loop.
                            for (i = 0; i < startAddresses.length; i++) {
                                if(!Cmd_Blank_Check(
                                    startAddresses[i],
                                    endAddresses[i] + 1)) break;
                            }

                            // i equals the length only if every range passed.
                            if (i != startAddresses.length) break;
                            debug("The Flash is blank");

                        } while (false);

                        break;
                }
                // Runs after every handled message and after ones the switch ignores, as well as
                // after early breaks.
                readthread.pauseread();
            }
        }

        /**
         * Writes the single reset byte and succeeds only on a one-byte reply equal to 0x11.
         */
        private boolean Cmd_Reset() {
            boolean ret = false;
            byte[] readdata = new byte[128];
            int retval = 0;
            do {
                // Discards stale bytes so the following read sees only the reply to this command.
                readthread.clear();
                retval = mPos.POS_Write(
                        Cmd.reset,
                        0,
                        Cmd.reset.length,
                        timeout
                        );
                if (retval != 1) {
                    debug("Error: Write Reset Command Error - ret=" + retval + "\n");
                    break;
                }
                dump("\r\nWrite("+retval+"): "+DataUtils.bytesToStr(Cmd.reset));

                retval = readthread.read(readdata, 0, 1, timeout);
                if (retval != 1) {
                    debug("Error: Reset Rec Transfer Failed - ret=" + retval + "\n");
                    break;
                }
                if (readdata[0] != 0x11) {
                    debug("Error: Reset fault\n");
                    break;
                } else {
                    debug("Reset\n");
                }
                dump("\r\n Read("+retval+"): "+DataUtils.bytesToStr(DataUtils.getSubBytes(readdata, 0, retval)));
                ret = true;
            } while (false);
            return ret;
        }
        
        /**
         * Sends the download header, then every image byte, then one sum byte, and checks the
         * reply after the header and after the sum.
         */
        private boolean Cmd_Download() {
            boolean ret = false;
            byte[] readdata = new byte[128];
            int retval = 0;
            do {
                Cmd.download[0] = 0x00;
                // Address and length are packed little-endian. For loadaddress 0x20000000 and
                // binflen 0x1234, bytes 1 to 8 are 00 00 00 20 34 12 00 00.
                Cmd.download[1] = (byte) (loadaddress & 0xFF);
                Cmd.download[2] = (byte) ((loadaddress >> 8) & 0xFF);
                Cmd.download[3] = (byte) ((loadaddress >> 16) & 0xFF);
                Cmd.download[4] = (byte) ((loadaddress >> 24) & 0xFF);
                Cmd.download[5] = (byte) (binflen & 0xFF);
                Cmd.download[6] = (byte) ((binflen >> 8) & 0xFF);
                Cmd.download[7] = (byte) ((binflen >> 16) & 0xFF);
                Cmd.download[8] = (byte) ((binflen >> 24) & 0xFF);
                // Reset before summing because the array is shared and keeps its last value. With
                // the example above, 0x20 + 0x34 + 0x12 gives 0x66, and larger totals wrap modulo
                // 256 in the byte.
                Cmd.download[9] = 0;

                // Last byte is the byte sum of the preceding fields
                for (int i = 0; i <= 8; i++) {
                    Cmd.download[9] += Cmd.download[i];
                }
                
                readthread.clear();
                retval = mPos.POS_Write(
                        Cmd.download,
                        0,
                        Cmd.download.length,
                        timeout
                        );
                if (retval != Cmd.download.length) {
                    debug("Error: Write Download Command Failed - ret=" + retval + "\n");
                    break;
                }
                dump("\r\nWrite("+retval+"): "+DataUtils.bytesToStr(Cmd.download));

                // The read's return value is not checked. The reply is judged only by readdata[0],
                // where 0x01 continues and 0x02, 0x04 or anything else end the step.
                retval = readthread.read(readdata, 0, 1, timeout);
                if (readdata[0] == 0x01) {
                    debug("Starting Download\n");
                    dump("\r\n Read("+retval+"): "+DataUtils.bytesToStr(DataUtils.getSubBytes(readdata, 0, retval)));
                } else if (readdata[0] == 0x02) {
                    debug("Error: Sum Error\n");
                    break;
                } else if (readdata[0] == 0x04) {
                    debug("Error: Command Error\n");
                    break;
                } else {
                    debug("Error: Unknow Error\n");
                    break;
                }
                
                // readdata[0] is reused as a running byte sum of the image, wrapping modulo 256,
                // and is sent after the last data byte.
                readdata[0] = 0x00;
                int i;
                // Bytes go out one per write, and each successful write is followed by a progress
                // broadcast with the zero-based index and total length.
                for (i = 0; i < downloadfiledata.length; i++) {
                    readdata[0] += downloadfiledata[i];
                    retval = mPos.POS_Write(
                            downloadfiledata,
                            i,
                            1,
                            timeout
                    );
                    if (retval != 1) {
                        debug("Error: Write Download File Failed - ret=" + retval + "\n");
                        break;
                    }
                    updateInfo(i, downloadfiledata.length, "", "");
                    dump("\r\nWrite("+retval+"): "+DataUtils.bytesToStr(DataUtils.getSubBytes(downloadfiledata, i, retval)));
                }
                // A short loop means a write failed. Integer.MIN_VALUE is sent as the index so
                // progress listeners can tell failure from progress.
                if (i != downloadfiledata.length) {
                    updateInfo(Integer.MIN_VALUE, downloadfiledata.length, "", "");
                    break;
                }
 
                // The reader is cleared before the sum byte so that the reply read next belongs to
                // it.
                readthread.clear();
                retval = mPos.POS_Write(
                        readdata,
                        0,
                        1,
                        timeout
                        );
                if (retval != 1) {
                    debug("Error: Write Download File Sum Failed - ret=" + retval + "\n");
                    break;
                }
                dump("\r\nWrite("+retval+"): "+DataUtils.bytesToStr(DataUtils.getSubBytes(readdata, 0, 1)));

                retval = readthread.read(readdata, 0, 1, timeout);
                if (retval != 1) {
                    debug("Download Transfer Error - ret=" + retval + "\n");
                    break;
                }

                // After the sum, 0x01 means success and 0x02 a sum mismatch. Any other byte also
                // fails the step.
                if (readdata[0] == (byte)0x01) {
                    debug("Download Success\n");
                    dump("\r\n Read("+retval+"): "+DataUtils.bytesToStr(DataUtils.getSubBytes(readdata, 0, retval)));
                } else if (readdata[0] == (byte)0x02) {
                    debug("Error: Sum Error\n");
                    break;
                } else {
                    debug("Unknow Download Error - ret=" + retval + "\n");
                    break;
                }

                ret = true;
            } while (false);
            return ret;
        }

        /**
         * Sends the Cmd.baudrate frame as defined in Cmd, and on a 0x31 reply reopens the local
         * port at baudrate2. The port keeps its old speed if the reply is wrong.
         */
        private boolean Cmd_Baudrate2() {
            boolean ret = false;
            byte[] readdata = new byte[128];
            int retval = 0;
            do {
                
                readthread.clear();
                retval = mPos.POS_Write(
                        Cmd.baudrate,
                        0,
                        Cmd.baudrate.length,
                        timeout
                        );
                if (retval != Cmd.baudrate.length) {
                    debug("Error: Write Baudrate Command Error - ret=" + retval + "\n");
                    break;
                }
                dump("\r\nWrite("+retval+"): "+DataUtils.bytesToStr(Cmd.baudrate));

                retval = readthread.read(readdata, 0, 1, timeout);
                if (retval != 1) {
                    debug("Baudrate Transfer Error - ret=" + retval + "\n");
                    break;
                }
                if (readdata[0] != 0x31) {
                    debug("Error: Baudrate Command Error " +
                        "- rec=" + Integer.toHexString(((int)readdata[0])&0xFF) + "\n");
                    break;
                } else {
                    dump("\r\n Read("+retval+"): "+DataUtils.bytesToStr(DataUtils.getSubBytes(readdata, 0, retval)));
                    // The switch follows the device's acknowledgement, so anything sent afterwards
                    // goes at the new speed.
                    open(baudrate2, TTYTermios.Parity.NONE);
                    dump("\r\n baudrate2");
                }
                
                ret = true;
            } while (false);
            return ret;
        }
        
        /**
         * One-byte exchange expecting 0x31. The download stage calls it up to three times after
         * the speed change.
         */
        private boolean Cmd_E8() {
            boolean ret = false;
            byte[] readdata = new byte[128];
            int retval = 0;
            do {
                
                readthread.clear();
                retval = mPos.POS_Write(
                        Cmd.e8,
                        0,
                        Cmd.e8.length,
                        timeout
                        );
                if (retval != Cmd.e8.length) {
                    debug("Error: Write E8 Command Error - ret=" + retval + "\n");
                    break;
                }
                dump("\r\nWrite("+retval+"): "+DataUtils.bytesToStr(Cmd.e8));
                
                retval = readthread.read(readdata, 0, 1, timeout);
                if (retval != 1) {
                    debug("E8 Transfer Error - ret=" + retval + "\n");
                    break;
                }
                // The received byte is printed masked to 0..255 so negative bytes show as two hex
                // digits.
                if (readdata[0] != 0x31) {
                    debug("Error: E8 Command Error " +
                        "- rec=" + Integer.toHexString(((int)readdata[0])&0xFF) + "\n");
                    break;
                } else {
                    dump("\r\n Read("+retval+"): "+DataUtils.bytesToStr(DataUtils.getSubBytes(readdata, 0, retval)));
                }

                ret = true;
            } while (false);
            return ret;
        }

        /**
         * Expects a six-byte reply within longtimeout. It passes when byte 0 is 0x30 and byte 5 is
         * 0x31, and it fails when byte 5 is 0x34 or on any other pattern.
         */
        private boolean Cmd_CR_Data_Read() {
            boolean ret = false;
            byte[] readdata = new byte[128];
            int retval = 0;
            do {
                
                readthread.clear();
                retval = mPos.POS_Write(
                        Cmd.cr_data_read,
                        0,
                        Cmd.cr_data_read.length,
                        timeout
                        );
                if (retval != Cmd.cr_data_read.length) {
                    debug("Error: Write CR Data Read Command Error - ret=" + retval + "\n");
                    break;
                }
                dumpWrite(retval, Cmd.cr_data_read);

                retval = readthread.read(readdata, 0, 6, longtimeout);
                if (retval != 6) {
                    debug("Cr Data Read Transfer Error - ret=" + retval + "\n");
                    break;
                }
                if (readdata[0] == (byte)0x30 && readdata[5] == (byte)0x31) {
                    debug("Cr Data Read Success\n");
                    dumpRead(retval, readdata);
                } else if (readdata[0] == (byte)0x30 && readdata[5] == (byte)0x34) {
                    debug("Cr Data Read Error\n");
                    break;
                } else {
                    debug("Unknow Cr Data Read Error - ret=" + retval + "\n");
                    break;
                }

                ret = true;
            } while (false);
            return ret;
        }

        /**
         * Patches bytes 1 to 4 of the erase frame with endaddress1, then expects the two-byte
         * reply 0x30 0x31. For endaddress1 0xFFFF the frame becomes 38 FF FF 00 00.
         */
        private boolean Cmd_Chip_Erase() {
            boolean ret = false;
            byte[] readdata = new byte[128];
            int retval = 0;
            do {
                Cmd.erase[1] = (byte) (endaddress1 & 0xFF);
                Cmd.erase[2] = (byte) ((endaddress1 >> 8) & 0xFF);
                Cmd.erase[3] = (byte) ((endaddress1 >> 16) & 0xFF);
                Cmd.erase[4] = (byte) ((endaddress1 >> 24) & 0xFF);

                readthread.clear();
                retval = mPos.POS_Write(
                        Cmd.erase,
                        0,
                        Cmd.erase.length,
                        timeout
                        );
                if (retval != Cmd.erase.length) {
                    debug("Error: Write Erase Command Error - ret=" + retval + "\n");
                    break;
                }
                dumpWrite(retval, Cmd.erase);

                // longtimeout is used here because the reply follows the erase itself.
                retval = readthread.read(readdata, 0, 2, longtimeout);
                if (retval != 2) {
                    debug("Erase Transfer Error - ret=" + retval + "\n");
                    break;
                }
                if (readdata[0] == (byte)0x30 && readdata[1] == (byte)0x31) {
                    debug("Erase Success\n");
                    dumpRead(retval, readdata);
                } else if (readdata[0] == (byte)0x30 && readdata[1] == (byte)0x34) {
                    debug("Erase Error\n");
                    break;
                } else {
                    debug("Unknow Erase Error - ret=" + retval + "\n");
                    break;
                }

                ret = true;
            } while (false);
            return ret;
        }
        /**
         * Sends the Cmd.cr_data_set frame unchanged and expects 0x30 0x31. 0x30 0x32 is reported
         * as a set error, and any other pair is logged with both bytes in hex.
         */
        private boolean Cmd_CR_Data_Set() {
            boolean ret = false;
            byte[] readdata = new byte[128];
            int retval = 0;
            do {
                
                readthread.clear();
                retval = mPos.POS_Write(
                        Cmd.cr_data_set,
                        0,
                        Cmd.cr_data_set.length,
                        timeout
                        );
                if (retval != Cmd.cr_data_set.length) {
                    debug("Error: Write CR Data Set Command Error - ret=" + retval + "\n");
                    break;
                }
                dumpWrite(retval, Cmd.cr_data_set);

                retval = readthread.read(readdata, 0, 2, longtimeout);
                if (retval != 2) {
                    debug("Cr Data Set Transfer Error - ret=" + retval + "\n");
                    break;
                }
                if (readdata[0] == (byte)0x30 && readdata[1] == (byte)0x31) {
                    debug("Cr Data Set Success\n");
                    dumpRead(retval, readdata);
                } else if (readdata[0] == (byte)0x30 && readdata[1] == (byte)0x32) {
                    debug("Cr Data Set Error\n");
                    break;
                } else {
                    debug("Unknow Cr Data Set Error - ret=" + retval
                        + " " + Integer.toHexString(readdata[0]&0xFF) + " "
                        + Integer.toHexString(readdata[1]&0xFF) + "\n");
                    break;
                }

                ret = true;
            } while (false);
            return ret;
        }

        /**
         * endAddress is sent exactly as given. The handler has already added one to the stored
         * inclusive end.
         */
        private boolean Cmd_Blank_Check(int startAddress, int endAddress) {
            boolean ret = false;
            byte[] readdata = new byte[128];
            int retval = 0;
            do {
                // Every byte is rewritten on each call, including the opcode, so leftovers in the
                // shared array cannot leak between calls.
                Cmd.blank_check[0] = 0x48;
                Cmd.blank_check[1] = (byte) (startAddress & 0xFF);
                Cmd.blank_check[2] = (byte) ((startAddress >> 8) & 0xFF);
                Cmd.blank_check[3] = (byte) ((startAddress >> 16) & 0xFF);
                Cmd.blank_check[4] = (byte) ((startAddress >> 24) & 0xFF);

                Cmd.blank_check[5] = (byte) (endAddress & 0xFF);
                Cmd.blank_check[6] = (byte) ((endAddress >> 8) & 0xFF);
                Cmd.blank_check[7] = (byte) ((endAddress >> 16) & 0xFF);
                Cmd.blank_check[8] = (byte) ((endAddress >> 24) & 0xFF);

                readthread.clear();
                retval = mPos.POS_Write(
                        Cmd.blank_check,
                        0,
                        Cmd.blank_check.length,
                        timeout
                        );
                if (retval != Cmd.blank_check.length) {
                    debug("Error: Write Blank Check Command Error - ret=" + retval + "\n");
                    break;
                }
                dumpWrite(retval, Cmd.blank_check);

                // 0x30 0x31 passes the range, 0x30 0x34 fails it, and any other pair is logged in
                // hex and also fails.
                retval = readthread.read(readdata, 0, 2, longtimeout);
                if (retval != 2) {
                    debug("Blank Check Cmd Transfer Error - ret=" + retval + "\n");
                    break;
                }
                if (readdata[0] == (byte)0x30 && readdata[1] == (byte)0x31) {
                    debug("Blank Check Success\n");
                    dumpRead(retval, readdata);
                } else if (readdata[0] == (byte)0x30 && readdata[1] == (byte)0x34) {
                    debug("Blank Check Error\n");
                    break;
                } else {
                    debug("Unknow Blank Check Error - ret=" + retval
                        + " " + Integer.toHexString(readdata[0]&0xFF) + " "
                        + Integer.toHexString(readdata[1]&0xFF) + "\n");
                    break;
                }

                ret = true;
            } while (false);
            return ret;
        }

        /**
         * Two exchanges. A five-byte header with the address must get 0x30 0x31 before the whole
         * data block is written in one call, and a second two-byte reply then judges the data.
         */
        private boolean Cmd_Program(int startAddress, byte[] data) {
            boolean ret = false;
            byte[] readdata = new byte[128];
            int retval = 0;
            do {
                // Opcode and address bytes are all rewritten each call. The address is
                // little-endian, so 0x00001000 gives 08 00 10 00 00.
                Cmd.program[0] = 0x08;
                Cmd.program[1] = (byte) (startAddress & 0xFF);
                Cmd.program[2] = (byte) ((startAddress >> 8) & 0xFF);
                Cmd.program[3] = (byte) ((startAddress >> 16) & 0xFF);
                Cmd.program[4] = (byte) ((startAddress >> 24) & 0xFF);

                readthread.clear();
                retval = mPos.POS_Write(
                        Cmd.program,
                        0,
                        Cmd.program.length,
                        timeout
                        );
                if (retval != Cmd.program.length) {
                    debug("Error: Write Program Command Error - ret=" + retval + "\n");
                    break;
                }
                dumpWrite(retval, Cmd.program);

                retval = readthread.read(readdata, 0, 2, longtimeout);
                if (retval != 2) {
                    debug("Program Cmd Transfer Error - ret=" + retval + "\n");
                    break;
                }
                if (readdata[0] == (byte)0x30 && readdata[1] == (byte)0x31) {
                    debug("Ready\n");
                    dumpRead(retval, readdata);
                } else {
                    debug("Unknow Program Cmd Error - ret=" + retval
                        + " " + Integer.toHexString(readdata[0]&0xFF) + " "
                        + Integer.toHexString(readdata[1]&0xFF) + "\n");
                    break;
                }
                
                // The data write uses longtimeout because the block can be far longer than a
                // command frame.
                readthread.clear();
                retval = mPos.POS_Write(
                        data,
                        0,
                        data.length,
                        longtimeout
                        );
                if (retval != data.length) {
                    debug("Error: Write Program Data Error - ret=" + retval + "\n");
                    break;
                }
                dumpWrite(retval, data);

                retval = readthread.read(readdata, 0, 2, longtimeout);
                if (retval != 2) {
                    debug("Program Data Transfer Error - ret=" + retval + "\n");
                    break;
                }
                // After the data, 0x30 0x31 is success, 0x30 0x34 a write error and 0x30 0x35 a
                // CRC error. Any other pair fails with both bytes logged.
                if (readdata[0] == (byte)0x30 && readdata[1] == (byte)0x31) {
                    debug("Program Data Sended\n");
                } else if (readdata[0] == (byte)0x30 && readdata[1] == (byte)0x34) {
                    debug("Program Data Write Error\n");
                    break;
                } else if (readdata[0] == (byte)0x30 && readdata[1] == (byte)0x35) {
                    debug("Program Data CRC Error\n");
                    break;
                } else {
                    debug("Unknow Program Data Transfer Error - ret=" + retval
                        + " " + Integer.toHexString(readdata[0]&0xFF) + " "
                        + Integer.toHexString(readdata[1]&0xFF) + "\n");
                    break;
                }
                dumpRead(retval, readdata);
                
                ret = true;
            } while (false);
            return ret;
        }

        /**
         * Swaps in new port settings with eight data bits, one stop bit, no flow control and the
         * given parity. The previous settings are passed to the open call. A return of 0 is logged
         * as success with the new speed and parity, and anything else as failure with the code.
         */
        private void open(int baudrate, TTYTermios.Parity parity) {
            if(mPos != null){
                // Kept before the replacement because the open call receives both the old settings
                // and, through serialPort, the new ones.
                TTYTermios oldtermios = mPos.serialPort.termios;
                mPos.serialPort.termios =
                    new TTYTermios(
                            baudrate,
                            TTYTermios.FlowControl.NONE,
                            parity,
                            TTYTermios.StopBits.ONE,
                            8
                            );

                int ret = mPos.mSerial.pl2303_open(mPos.serialPort, oldtermios);
                
                String str;
                if (ret == 0) {
                    str =
                        System.currentTimeMillis() + ": " +
                        "打开成功" + "(" + 
                        mPos.serialPort.termios.baudrate +
                        " " +
                        mPos.serialPort.termios.parity +
                        ")" + "\n";
                } else {
                    str =
                        System.currentTimeMillis() + ": " +
                        "打开失败" + "(" + ret + ")\n";
                }

                debug(str);
            }
        }

        /**
         * Static, so the choice applies to every handler and stays in effect until changed.
         */
        public static void setDumpFile(String file) {
            dumpfile= file;
        }

        /**
         * Appends raw traffic text to dumpfile through Pos and does nothing when no Pos was given.
         */
        private void dump(String str) {
            if (mPos != null) {
                mPos.POS_WriteToFile(str, dumpfile);
            }
        }

        /**
         * Logs the whole buffer, while dumpRead logs only its first length bytes, since read
         * buffers are 128 bytes with only the start filled.
         */
        private void dumpWrite(int length, byte[] buffer) {
                dump("\r\nWrite("+length+"): "+DataUtils.bytesToStr(buffer));
        }

        private void dumpRead(int length, byte[] buffer) {
            dump("\r\n Read("+length+"): "+DataUtils.bytesToStr(DataUtils.getSubBytes(buffer, 0, length)));
        }
        
        /**
         * Sets both the outer and the handler flag, so one call turns all debug broadcasts on or
         * off.
         */
        public void setDebug(boolean enable) {
            UpdateFujitsuISP.debug = enable;
            UpdateFujitsuISPHandler.debug = enable;
        }

        private void debug(String msg) {
            if (UpdateFujitsuISPHandler.debug == false) return;
            if (mContext == null) return;
            Intent intent = new Intent(DEBUG);
            intent.putExtra(DEBUG_EXTRA, msg);
            mContext.sendBroadcast(intent);
        }

        /**
         * Broadcasts only the index and total as extras. A negative index marks a failed transfer.
         */
        private void updateInfo(int index, int sum, String str1, String str2) {
            if (mContext == null) return;
            Intent intent = new Intent(UPDATE_INFO);
            intent.putExtra(UPDATE_INFO_EXTRA_INDEX, index);
            intent.putExtra(UPDATE_INFO_EXTRA_SUM, sum);
            mContext.sendBroadcast(intent);
        }
    }
}
