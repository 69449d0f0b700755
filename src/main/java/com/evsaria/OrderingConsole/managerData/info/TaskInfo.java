package com.evsaria.OrderingConsole.managerData.info;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Descriptor of one cloud API call, built by ApiParam and run by RequestAction: the URL
 * (requestAction) and its parameters in the order they were added.
 */
public class TaskInfo {
    public boolean cacheOpened;
    private String requestAction;
    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public String getRequestAction() {
        return requestAction;
    }

    public void setRequestAction(String requestAction) {
        this.requestAction = requestAction;
    }
}
