/*
 * A numeric keypad view for decimal entry into one TextView, given by setEdit before any key
 * press. Every key goes through a shared click listener: digits append, point adds one decimal
 * separator, delete removes the last character, and the gone key flips the number's sign. Three
 * preset keys replace the whole text with a value whose label and content setKey1, setKey2 and
 * setKey3 can change. The setKey methods rely on the buttons the two-argument constructor finds.
 */
package com.evsaria.OrderingConsole.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.OtherUtil;

public class MyKeyboard2 extends LinearLayout {
	TextView text;
	String num;
	boolean isPsd;
	Button b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, bb, bd,b00,b50,b100,b200;
	/**
	 * Default values of the three preset keys; each setKey method replaces both the button label
	 * and the value written.
	 */
	String key50 = "50";
	String key100 = "100";
	String key200 = "200";

	public MyKeyboard2(Context context) {
		super(context);
	}

	public MyKeyboard2(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor preview nothing is inflated or wired.
		if (isInEditMode())
			return;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.my_keyboard2, this);
		setBackgroundResource(R.drawable.button_gray2);

		b0 = (Button) findViewById(R.id.my_key_0);
		b1 = (Button) findViewById(R.id.my_key_1);
		b2 = (Button) findViewById(R.id.my_key_2);
		b3 = (Button) findViewById(R.id.my_key_3);
		b4 = (Button) findViewById(R.id.my_key_4);
		b5 = (Button) findViewById(R.id.my_key_5);
		b6 = (Button) findViewById(R.id.my_key_6);
		b7 = (Button) findViewById(R.id.my_key_7);
		b8 = (Button) findViewById(R.id.my_key_8);
		b9 = (Button) findViewById(R.id.my_key_9);
		bb = (Button) findViewById(R.id.my_key_b);
		bd = (Button) findViewById(R.id.my_key_d);
		// The my_key_gone button is wired here as the sign toggle.
		b00 = (Button) findViewById(R.id.my_key_gone);
		b50 = (Button) findViewById(R.id.my_key_50);
		b100 = (Button) findViewById(R.id.my_key_100);
		b200 = (Button) findViewById(R.id.my_key_200);
		b0.setOnClickListener(click);
		b1.setOnClickListener(click);
		b2.setOnClickListener(click);
		b3.setOnClickListener(click);
		b4.setOnClickListener(click);
		b5.setOnClickListener(click);
		b6.setOnClickListener(click);
		b7.setOnClickListener(click);
		b8.setOnClickListener(click);
		b9.setOnClickListener(click);
		bb.setOnClickListener(click);
		bd.setOnClickListener(click);
		b00.setOnClickListener(click);
		b50.setOnClickListener(click);
		b100.setOnClickListener(click);
		b200.setOnClickListener(click);

	}

	/**
	 * This constructor only calls super: it inflates no layout and wires no keys.
	 */
	public MyKeyboard2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setEdit(TextView edit) {
		text = edit;
	}
	/**
	 * b50 exists only after the two-argument constructor has inflated the layout.
	 */
	public void setKey1(String s){
		b50.setText(s);
		key50 = s;
	}
	public void setKey2(String s){
		b100.setText(s);
		key100 = s;
	}
	public void setKey3(String s){
		b200.setText(s);
		key200 = s;
	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.my_key_0:
				num = "0";
				break;
			case R.id.my_key_1:
				num = "1";
				break;
			case R.id.my_key_2:
				num = "2";
				break;
			case R.id.my_key_3:
				num = "3";
				break;
			case R.id.my_key_4:
				num = "4";
				break;
			case R.id.my_key_5:
				num = "5";
				break;
			case R.id.my_key_6:
				num = "6";
				break;
			case R.id.my_key_7:
				num = "7";
				break;
			case R.id.my_key_8:
				num = "8";
				break;
			case R.id.my_key_9:
				num = "9";
				break;
			case R.id.my_key_d:// 点
				num = "point";
				break;
			case R.id.my_key_b:// 删除
				num = "delete";
				break;
			case R.id.my_key_50:
				// Preset keys take their current configurable value rather than fixed text.
				num = key50;
				break;
			case R.id.my_key_100:
				num = key100;
				break;
			case R.id.my_key_200:
				num = key200;
				break;
			case R.id.my_key_gone:
				num = "gone";
				break;
			}

			// The sign toggle parses the text as a double and writes 0 minus it, e.g. "12" becomes
			// "-12.0" and "-12.0" becomes "12.0"; empty text is left alone.
			if (num.equals("gone")) {
				if (!OtherUtil.isNullOrEmpty(text.getText().toString())) {
					double s = Double.parseDouble(text.getText().toString());
					text.setText(0 - s + "");
				}
			} else {
				String s = text.getText().toString();
				if (num.equals("delete")) {
					if (s.length() > 0) {
						s = s.substring(0, s.length() - 1);
						// A delete that would leave a lone minus sign clears the field, e.g. "-5"
						// becomes "" rather than "-".
						if (s.equals("-")) {
							text.setText("");
						} else {
							text.setText(s);
						}
					}
				} else if (num.equals("point")) {
					// Point on empty text gives "0.", and it adds nothing when a '.' is already
					// there, so "3.5" stays unchanged.
					if (OtherUtil.isNullOrEmpty(s)) {
						s = "0";
					}
					if (!s.contains(".")) {
						text.setText(s + ".");
					}
				} else if (v.getId() == R.id.my_key_50 || v.getId() == R.id.my_key_100 || v.getId() == R.id.my_key_200) {
					text.setText(num);
				} else {
					// Digits append to the current text, e.g. "1.2" plus "5" gives "1.25".
					text.setText(s + num);
				}
			}
		}
	};

}
