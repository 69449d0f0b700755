package com.evsaria.OrderingConsole.Utils;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A "- count +" stepper: the buttons change the whole number shown in count by one, never below
 * min. Text that is not a number counts as min.
 */
public class FreeJianCountJia {

    private final TextView count;
    private final int min;

    public FreeJianCountJia(Button jian, TextView count, Button jia, int min) {
        this.count = count;
        this.min = min;
        jian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set(value() - 1);
            }
        });
        jia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set(value() + 1);
            }
        });
    }

    private int value() {
        try {
            return Integer.parseInt(count.getText().toString().trim());
        } catch (NumberFormatException e) {
            return min;
        }
    }

    private void set(int n) {
        count.setText(Integer.toString(Math.max(n, min)));
    }
}
