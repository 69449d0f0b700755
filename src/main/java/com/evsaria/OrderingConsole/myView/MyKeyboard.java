/*
 * A numeric keypad view that writes each key press into whichever TextView is its current target,
 * through one click listener shared by all keys. setEdit must be called before any key press,
 * because the listener reads and writes that target. With the two-field setEdit, the keyboard
 * moves between a user field and a password field: the point key swaps the target, and a fourth
 * character typed into the user field moves the target to the password field, highlighting it. A
 * long press on delete clears the current target.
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
import com.evsaria.OrderingConsole.Utils.LogAndToast;

/**
 * text is the field keys currently edit; user and psd are set only by the two-field setEdit.
 */
public class MyKeyboard extends LinearLayout{
	TextView text;
	TextView user;
	TextView psd;
	String num;
	boolean isPsd;
	Button b0,b1,b2,b3,b4,b5,b6,b7,b8,b9,bb,bd;
	public MyKeyboard(Context context) {
		super(context);
	}

	public MyKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor preview the constructor stops here, so no keys are found or wired.
		if(isInEditMode())return;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the keypad views to this layout, which is why
		// findViewById on this finds the buttons.
		inflater.inflate(R.layout.my_keyboard, this);

		b0 = (Button)findViewById(R.id.my_key_0);
		b1 = (Button)findViewById(R.id.my_key_1);
		b2 = (Button)findViewById(R.id.my_key_2);
		b3 = (Button)findViewById(R.id.my_key_3);
		b4 = (Button)findViewById(R.id.my_key_4);
		b5 = (Button)findViewById(R.id.my_key_5);
		b6 = (Button)findViewById(R.id.my_key_6);
		b7 = (Button)findViewById(R.id.my_key_7);
		b8 = (Button)findViewById(R.id.my_key_8);
		b9 = (Button)findViewById(R.id.my_key_9);
		bb = (Button)findViewById(R.id.my_key_b);
		bd = (Button)findViewById(R.id.my_key_d);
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
		// Only the delete key has a long-press action.
		bb.setOnLongClickListener(longClick);
		
	}
	public void setEdit(TextView edit){
		text = edit;
	}
	/**
	 * Starts with the user field as the target; the point key then sets backgrounds on both
	 * fields, so both are expected to be present.
	 */
	public void setEdit(TextView edit,TextView upsd){
		user = edit;
		this.psd=upsd;
		text = edit;
	}
	View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Maps the pressed key's id to a token in num; an id with no case here leaves num as
			// it was after the previous press.
			switch(v.getId()){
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
			case R.id.my_key_d://点
				num = "point";
				break;
			case R.id.my_key_b://删除
				num = "delete";
				break;
			case R.id.my_key_50:
				num = "50";
				break;
			case R.id.my_key_100:
				num = "100";
				break;
			case R.id.my_key_200:
				num = "200";
				break;		
			case R.id.my_key_gone:
				num = "gone";
				break;		
			}
			// "gone" hides the whole keyboard and does not touch the text.
			if(num.equals("gone")){
				setVisibility(View.GONE);
			}else{
				String s = text.getText().toString();
				if(num.equals("delete")){
					// Delete on empty text does nothing; otherwise it drops the last character,
					// e.g. "123" becomes "12".
					if(s.length()>0){
						s = s.substring(0, s.length()-1);
						text.setText(s);
					}
				}else if(num.equals("point")){
					// Point switches fields instead of adding a decimal separator: user to psd,
					// and psd back to user. After the one-field setEdit, user is null and neither
					// branch runs.
					if(user==text){
						text=psd;
						psd.setBackgroundResource(R.drawable.input_press);
						user.setBackgroundResource(R.drawable.input);
					}else if(user!=null){
						text=user;
						user.setBackgroundResource(R.drawable.input_press);
						psd.setBackgroundResource(R.drawable.input);
					}
				}else if(num.equals("50")){
					text.setText("50");
				}else if(num.equals("100")){
					text.setText("100");
				}else if(num.equals("200")){
					text.setText("200");
				}else{
					// Digits append; e.g. "123" plus "4" gives "1234", whose length 4 is over 3,
					// so while typing in the user field the target moves to psd.
					text.setText(s+num);
					if(user==text&&(s+num).length()>3){
						if(user==text){
							text=psd;
							psd.setBackgroundResource(R.drawable.input_press);
							user.setBackgroundResource(R.drawable.input);
						}else{
							text=user;
							user.setBackgroundResource(R.drawable.input_press);
							psd.setBackgroundResource(R.drawable.input);
						}
					}
				}
			}
		}
	};
	View.OnLongClickListener longClick = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			LogAndToast.i("onLongClick onLongClick");
			// Returning false leaves the long press unconsumed, so the click handler can still run
			// on release, where delete on the now-empty text does nothing.
			text.setText("");
			return false;
		}
	};

}
