/*
 * A title button view that inflates an icon-and-label layout, sets the label to white on a gray
 * background, and forwards image and text changes to its two child views. Those child views exist
 * only after the two-argument constructor has inflated the layout.
 */
package com.evsaria.OrderingConsole.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;

public class MyTitBtn extends LinearLayout {
	private ImageView imageView;
	private TextView textView;

	/**
	 * This constructor inflates nothing, so imageView and textView stay null.
	 */
	public MyTitBtn(Context context) {
		super(context);
	}

	public MyTitBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor preview inflation is skipped, and the child views stay null.
		if (isInEditMode())
			return;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.title_button, this);
		imageView = (ImageView) findViewById(R.id.title_image);
		textView = (TextView) findViewById(R.id.title_text);
		textView.setTextColor(getResources().getColor(R.color.white));
		setBackgroundResource(R.drawable.button_gray2);
	}

	public void setImageResource(int resId) {
		imageView.setImageResource(resId);
	}

	public void setTextViewText(String text) {
		textView.setText(text);
	}

}
