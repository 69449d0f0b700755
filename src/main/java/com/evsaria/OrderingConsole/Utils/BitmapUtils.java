/*
 * Encodes a Bitmap as PNG file bytes in an in-memory buffer, which is closed before returning.
 */
package com.evsaria.OrderingConsole.Utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {

    private BitmapUtils() {
    }

    /** The bitmap as PNG file bytes (for the customer display). */
    public static byte[] getBitmapBytes(Bitmap bitmap) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // compress returns false when encoding fails, so throwing keeps callers from getting
            // empty or partial bytes.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("PNG encoding failed");
            }
            return out.toByteArray();
        }
    }
}
