/*
 * Declares four private fields and no methods or constructor beyond the default.
 */
package com.evsaria.OrderingConsole.managerData.info;

public class OperatingRecordInfo {
    private int opId;
    private int operatType;
    private String described;
    private int id;
}
