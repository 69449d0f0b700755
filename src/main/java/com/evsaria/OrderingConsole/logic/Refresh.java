/*
 * Callback pair that a task reports to by its id, with any extra values passed as varargs.
 */
package com.evsaria.OrderingConsole.logic;

public interface Refresh {
    /** 更新 */
    void onRefresh(int taskId, Object... params);

    /** 正在执行 */
    void onDoing(int taskId, Object... params);
}
