// Stand-in for the maker's printer utility library (com.evsaria.util.TextAlign).
package com.evsaria.util;

public enum TextAlign {
    LEFT, CENTER, RIGHT
}
