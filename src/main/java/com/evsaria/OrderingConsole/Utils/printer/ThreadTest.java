/*
 * Thread subclass whose run only calls Thread.run; it constructs an AsyncHttp field when each
 * instance is created.
 */
package com.evsaria.OrderingConsole.Utils.printer;

import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;

public class ThreadTest extends Thread {
    AsyncHttp asyncHttp=new AsyncHttp("",null);
    @Override
    public void run() {
        super.run();
    }
}
