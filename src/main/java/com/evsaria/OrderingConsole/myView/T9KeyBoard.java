/*
 * A nine-key digit pad that collects presses in a StringBuilder, shows the sequence in a
 * ClearableTextView, and reports the full sequence to an optional listener after each press.
 * Clearing from the text view empties the buffer and calls noKey; clearAll resets the buffer and
 * display without notifying. The buffer, the keys and the clear handling are set up only in the
 * two-argument constructor.
 */
package com.evsaria.OrderingConsole.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evsaria.OrderingConsole.R;

public class T9KeyBoard extends LinearLayout {
	private ImageView iv1, iv2, iv3, iv4, iv5, iv6, iv7, iv8, iv9;
	private ClearableTextView clearableTextView;
	/**
	 * sb holds the entered sequence; after each press the display is rewritten from it.
	 */
	private StringBuilder sb;

	/**
	 * keyChange receives the whole sequence so far, e.g. pressing 2 then 5 gives "2" and then
	 * "25"; noKey reports that the sequence was cleared.
	 */
	public interface T9KeyBoardListener {
		void keyChange(String key);
		void noKey();
	}
	private T9KeyBoardListener t9KeyBoardListener;
	public T9KeyBoardListener getT9KeyBoardListener() {
		return t9KeyBoardListener;
	}

	public void setT9KeyBoardListener(T9KeyBoardListener t9KeyBoardListener) {
		this.t9KeyBoardListener = t9KeyBoardListener;
	}
    /**
     * Unlike clearing from the text view, clearAll does not call the listener's noKey.
     */
    public void clearAll(){
		sb = new StringBuilder();
		clearableTextView.setTextClearable("");
	}
	
	public T9KeyBoard(Context context) {
		super(context);
	}

	public T9KeyBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			return;
		}
		// The buffer is created before the keys are wired, so the first press has somewhere to
		// append.
		sb = new StringBuilder();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.t9_keyboard, this);
		iv1 = (ImageView) findViewById(R.id.t9_key_1);
		iv2 = (ImageView) findViewById(R.id.t9_key_2);
		iv3 = (ImageView) findViewById(R.id.t9_key_3);
		iv4 = (ImageView) findViewById(R.id.t9_key_4);
		iv5 = (ImageView) findViewById(R.id.t9_key_5);
		iv6 = (ImageView) findViewById(R.id.t9_key_6);
		iv7 = (ImageView) findViewById(R.id.t9_key_7);
		iv8 = (ImageView) findViewById(R.id.t9_key_8);
		iv9 = (ImageView) findViewById(R.id.t9_key_9);
		iv1.setOnClickListener(click);
		iv2.setOnClickListener(click);
		iv3.setOnClickListener(click);
		iv4.setOnClickListener(click);
		iv5.setOnClickListener(click);
		iv6.setOnClickListener(click);
		iv7.setOnClickListener(click);
		iv8.setOnClickListener(click);
		iv9.setOnClickListener(click);

		clearableTextView = (ClearableTextView) findViewById(R.id.clear);
		clearableTextView
				.setOnTextClearListener(new ClearableTextView.OnTextClearListener() {
					@Override
					public void onTextClear(ClearableTextView textView) {
						// The buffer is emptied in place, so the same sb keeps being used by the
						// click listener.
						sb.delete(0, sb.length());
						clearableTextView.setTextClearable("");
						if (t9KeyBoardListener != null) {
							t9KeyBoardListener.noKey();
						}
					}
				});
	}

	public T9KeyBoard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	OnClickListener click = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each of the nine wired keys matches one case below, so num is set before it is
			// appended.
			String num = null;
			switch (v.getId()) {
			case R.id.t9_key_1:
				num = "1";
				break;
			case R.id.t9_key_2:
				num = "2";
				break;
			case R.id.t9_key_3:
				num = "3";
				break;
			case R.id.t9_key_4:
				num = "4";
				break;
			case R.id.t9_key_5:
				num = "5";
				break;
			case R.id.t9_key_6:
				num = "6";
				break;
			case R.id.t9_key_7:
				num = "7";
				break;
			case R.id.t9_key_8:
				num = "8";
				break;
			case R.id.t9_key_9:
				num = "9";
				break;
			}
			sb.append(num);
			clearableTextView.setTextClearable(sb.toString());
			// The listener is optional; without one, presses only update the display.
			if (t9KeyBoardListener != null) {
				t9KeyBoardListener.keyChange(sb.toString());
			}
		}
	};

}
