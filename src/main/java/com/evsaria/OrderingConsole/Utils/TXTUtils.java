/*
 * Writes up to four lines of text to a CustomerDisplay, one per row starting at row 0. The display
 * is opened and closed on each call.
 */
package com.evsaria.OrderingConsole.Utils;

import com.posin.device.CustomerDisplay;

import java.util.List;

public class TXTUtils {

    public static void showMsg(List<String> msgContents) {
        // A list of more than four lines is ignored entirely, not truncated.
        if (msgContents.size() > 4) {
            return;
        } else {
            CustomerDisplay dsp = null;
            try {
                dsp = CustomerDisplay.newInstance();
                // The backlight's current state is flipped on each call, so successive calls
                // alternate it.
                boolean on = dsp.getBacklight();
                dsp.setBacklight(!on);
                dsp.clear();
                for (int i=0;i<msgContents.size();i++) {
                    dsp.setCursorPos(i, 0);
                    dsp.write(msgContents.get(i));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (dsp != null) {
                    dsp.close();
                }
            }
        }
    }
}
