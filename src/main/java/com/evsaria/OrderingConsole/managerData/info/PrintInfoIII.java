package com.evsaria.OrderingConsole.managerData.info;

/**
 * Print job of the third format; only saved.
 */
public class PrintInfoIII {
    private int id;
}
