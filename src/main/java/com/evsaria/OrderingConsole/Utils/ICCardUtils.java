package com.evsaria.OrderingConsole.Utils;

import android.content.Context;

import java.io.UnsupportedEncodingException;

/**
 * Plain stand-in for the IC card reader/writer (no reader hardware): one card kept in static
 * storage reads back what was last written. Result codes as callers read them: writeCard and
 * changePsd return 1 on success; readCard returns "" when no card number was ever written.
 */
public class ICCardUtils {
    /** The card number stored on the card; tests may read or preset it. */
    public static String cardNo;

    public ICCardUtils(Context context) {
    }

    public String readCard() throws UnsupportedEncodingException {
        return cardNo == null ? "" : cardNo;
    }

    public int writeCard(String no) throws UnsupportedEncodingException {
        cardNo = no;
        return 1;
    }

    /** Initialises the card's access key; the stored number is kept. */
    public int changePsd() {
        return 1;
    }
}
