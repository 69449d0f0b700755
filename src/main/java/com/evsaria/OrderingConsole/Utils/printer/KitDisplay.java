/*
 * Declares an empty class with no fields or methods.
 */
package com.evsaria.OrderingConsole.Utils.printer;

public class KitDisplay {
}
