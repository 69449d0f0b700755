/*
 * Sends raw bytes to a network printer and asks the printer for a status byte, all through one
 * shared instance. getInstance stores the latest Context in a static field and builds the instance
 * only once, using double-checked locking. Each print call opens, fills and closes its own socket
 * on port 9100, so print calls share no socket state. checkPrint instead reuses the socket2 field
 * on port 4000 and is synchronized, so one status check cannot replace that field while another is
 * still using it. printHexString turns the third reply byte into the pass/fail flag.
 */
package com.evsaria.OrderingConsole.managerData.http;

import android.content.Context;

import com.evsaria.OrderingConsole.Utils.LogAndToast;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Single shared instance. Each print call uses its own socket; status checks reuse socket2 and run
 * one at a time.
 */
public class SocketClient {
    public static Context context;

    /**
     * volatile so that a thread which sees a non-null reference outside the lock also sees a fully
     * built instance.
     */
    private static volatile SocketClient socketClient;

    private Socket socket;
    private Socket socket2;

    public static SocketClient getInstance(Context context) {
        // This is overwritten on every call, so the static context is whichever caller came last,
        // even when the instance already exists.
        SocketClient.context = context;

        if (null == socketClient) {
            synchronized (SocketClient.class) {
                if (null == socketClient) {
                    socketClient = new SocketClient();
                }
            }
        }

        return socketClient;
    }

    /**
     *连接特定ip，打印特定信息
     */
    public boolean print(String ip, byte[] bytes) {
        LogAndToast.i(bytes.length + "  bytes.length");
        Socket socket = null;
        try {
            // 创建一个Socket对象
            socket = new Socket(ip, 9100);
            // 设置请求超时时长
            socket.setSoTimeout(3000);
            // 得到Socket的输出流
            OutputStream os = socket.getOutputStream();

            // Sends in slices of at most 512 bytes and flushes each one; for example, 1300 bytes
            // go out as 512, 512 and 276. An empty array writes nothing and still returns true.
            int offset = 0, length, count = bytes.length;

            while (count > 0) {
                if (count > 512) {
                    length = 512;
                } else {
                    length = count;
                }
                os.write(bytes, offset, length);
                os.flush();
                offset += length;
                count -= length;
            }
        } catch (IOException e) {
            LogAndToast.i("printer 9100 " + e.getMessage());
            LogAndToast.d(" 打印机 io 错误1 9100端口");
            return false;
        } finally {
            // 断开Socket
            try {
                if (socket != null) {
                    socket.close();
                }
                LogAndToast.d(" 打印机 over");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * 查询打印机状态：1 正常或连接已断开，0 异常，-1 连接失败
     */
    public synchronized int checkPrint(String ip) {
        boolean flag = true;
        try {
            socket2 = new Socket();
            // The connect waits at most 3000 ms. The read timeout is set only after the query is
            // written, and a timeout at either point returns -1.
            socket2.connect(new InetSocketAddress(ip, 4000), 3000);
            // 得到Socket的输出流
            OutputStream os = socket2.getOutputStream();
            byte[] data = new byte[2];

            data[0] = 27;
            data[1] = 118;
            os.write(data);
            os.flush();
            socket2.setSoTimeout(3000);

            // res always holds at least three bytes, so the body runs once: readFully blocks until
            // every slot is filled, and then the loop breaks.
            while (socket2.isConnected()) {
                // available() counts bytes readable without blocking; at least three bytes are
                // awaited, blocking up to the read timeout.
                DataInputStream datain = new DataInputStream(socket2.getInputStream());
                byte[] res = new byte[Math.max(datain.available(), 3)];
                if (res.length != 0) {
                    datain.readFully(res);
                    flag = printHexString(res);
                    break;
                }
            }
        } catch (SocketTimeoutException so) {
            LogAndToast.i("printer 4000 so " + so.getMessage());
            LogAndToast.d("打印机 连接超时");
            return -1;
        } catch (EOFException eof) {
            LogAndToast.i("printer 4000 closed");
        } catch (IOException e) {
            LogAndToast.i("printer 4000 " + e.getMessage());
            LogAndToast.d("打印机  io错误");
            return -1;
        } finally {
            // 断开Socket
            try {
                socket2.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return flag ? 1 : 0;
    }

    /**
     * 关闭socket
     */
    public void closeSocket() {
        try {
            // socket2 stays null until checkPrint first runs.
            socket2.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * @param b 打印机返回的状态字节
     * @return 第三个字节不是0x0C时为true
     */
    public static boolean printHexString(byte[] b) {
        boolean flag = true;
        // toHexString gives lowercase text with no padding: 0x0C gives "c", which is padded to
        // "0c", so flag becomes false; 0x05 gives "05", so flag stays true. b needs at least three
        // elements.
        String bit = Integer.toHexString(b[2] & 0xFF);
        if (bit.length() == 1) {
            bit = '0' + bit;
        }

        LogAndToast.i("hex:: " + bit);
        if (bit.equals("0C") || bit.equals("0c")) {
            flag = false;
        }

        return flag;
    }
}
