package com.evsaria.OrderingConsole.managerData.http;

/**
 * Only the type of an unused field in LoginActivity; it has no members.
 */
public class HttpConn {
}
