/*
 * Receives results: solve takes a list, solveInfo one object with an int type.
 */
package com.evsaria.OrderingConsole.managerData.database_helper;

import java.util.List;

public interface MVCCallBack {
    public void solve(List<?> list);

    public void solveInfo(Object info,int type);
}
