/*
 * Drives the device's built-in printer through static calls to a native printer interface. conn
 * writes an initial escape command, opens the printer and begins a session. Each println overload
 * writes an alignment command and an ESC ! text mode, then the text encoded as GB2312. close feeds
 * three lines, ends the job and closes the printer, so println calls belong between conn and
 * close.
 */
package com.evsaria.OrderingConsole.Utils.printer;

import com.cloudpos.apidemo.jniinterface.PrinterCommand;
import com.cloudpos.apidemo.jniinterface.PrinterInterface;

import java.io.UnsupportedEncodingException;

public class PosPrinter {
    public static  void  conn(){
        //读入打印机打印指令
        PrinterInterface.PrinterWrite(PrinterCommand.getCmdEsc_(), PrinterCommand.getCmdEsc_().length );
        //打开打印机
        PrinterInterface.PrinterOpen();
        //和打印机通讯
        PrinterInterface.PrinterBegin();
    }
    public static void close() {
        // Three line feeds are written before PrinterEnd, which per its comment feeds the paper to
        // the cutter and cuts.
        PrinterInterface.PrinterWrite(PrinterCommand.getCmdLf(), PrinterCommand.getCmdLf().length );
        PrinterInterface.PrinterWrite(PrinterCommand.getCmdLf(), PrinterCommand.getCmdLf().length );
        PrinterInterface.PrinterWrite(PrinterCommand.getCmdLf(), PrinterCommand.getCmdLf().length );
        //打印机走纸到切刀位置并切纸
        PrinterInterface.PrinterEnd();
        //断开与打印机连接
        PrinterInterface.PrinterClose();
    }

    public static void println(String str,int decoration,int align) {

        // The ESC ! mode is written as a binary string and parsed with radix 2. "0" gives plain
        // text, and "0111000" gives 56, which sets bits 3, 4 and 5.
        String out="0";
        // Any decoration other than 1 prints plain text.
        if (decoration==1){
               out="0111000";
           }

        //调整对齐
        PrinterInterface.PrinterWrite(PrinterCommand.getCmdEscAN(align), PrinterCommand.getCmdEscAN(align).length);
        //设置文本样式（ESC ! 模式位）
        PrinterInterface.PrinterWrite(PrinterCommand.getCmdEsc_N(Integer.parseInt(out, 2)), PrinterCommand.getCmdEsc_N(Integer.parseInt(out, 2)).length);
        try {
            //输出到打印机缓冲区
            PrinterInterface.PrinterWrite(str.getBytes("gb2312"),str.getBytes("gb2312").length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * The decoration argument is not read; this overload always prints left-aligned in the 0111000
     * mode.
     */
    public static void println(String str,int decoration) {

        String out="0111000";
        //靠左
        PrinterInterface.PrinterWrite(PrinterCommand.getCmdEscAN(0), PrinterCommand.getCmdEscAN(0).length);
        //设置文本样式（ESC ! 模式位）
        PrinterInterface.PrinterWrite(PrinterCommand.getCmdEsc_N(Integer.parseInt(out, 2)), PrinterCommand.getCmdEsc_N(Integer.parseInt(out, 2)).length);
        try {
            //输出到打印机缓冲区
            PrinterInterface.PrinterWrite(str.getBytes("gb2312"),str.getBytes("gb2312").length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    /**
     * Prints left-aligned plain text without a line feed, so callers follow it with println() or
     * end the string with \n.
     */
    public static void println(String str) {
        String out="0";
        //靠左
        PrinterInterface.PrinterWrite(PrinterCommand.getCmdEscAN(0), PrinterCommand.getCmdEscAN(0).length);
        //设置文本样式（ESC ! 模式位）
        PrinterInterface.PrinterWrite(PrinterCommand.getCmdEsc_N(Integer.parseInt(out, 2)), PrinterCommand.getCmdEsc_N(Integer.parseInt(out, 2)).length);
        try {
            //输出到打印机缓冲区
            PrinterInterface.PrinterWrite(str.getBytes("gb2312"),str.getBytes("gb2312").length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a single line-feed command and resets neither alignment nor mode, so the settings of
     * the previous line stay in effect.
     */
    public static void println(){
        PrinterInterface.PrinterWrite(PrinterCommand.getCmdLf(), PrinterCommand.getCmdLf().length);
    }




}
