package com.evsaria.OrderingConsole.managerData.info;

/**
 * Base of the list beans parsed from the cloud's paged replies.
 */
public abstract class EntityList {

    public abstract int getListSize();

    public abstract long getLastestTimestamp();
}
