/*
 * A TextView that empties itself when tapped. Every constructor ends in init, which sets the click
 * listener, so the behaviour holds however the view is built. The tap clears the text before
 * calling the optional listener, so the listener always sees empty text.
 */
package com.evsaria.OrderingConsole.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Text view that clears itself when tapped and then tells its listener (T9KeyBoard's input line).
 */
public class ClearableTextView extends TextView {

    public interface OnTextClearListener {
        void onTextClear(ClearableTextView v);
    }

    /**
     * Holds one listener only: a later setOnTextClearListener replaces it, and with null a tap
     * still clears but calls nothing.
     */
    private OnTextClearListener onTextClearListener;

    public ClearableTextView(Context context) {
        super(context);
        init();
    }

    public ClearableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // A click listener the caller sets later replaces this one, and a tap then no longer
        // clears the text.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setText("");
                if (onTextClearListener != null) {
                    onTextClearListener.onTextClear(ClearableTextView.this);
                }
            }
        });
    }

    /**
     * Same as setText; the clearing comes from the click listener, not from this method.
     */
    public void setTextClearable(String text) {
        setText(text);
    }

    public void setOnTextClearListener(OnTextClearListener onTextClearListener) {
        this.onTextClearListener = onTextClearListener;
    }
}
