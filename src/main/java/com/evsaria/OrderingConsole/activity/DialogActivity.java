/*
 * Shows the text from the "body" intent extra and closes with result code 1314 when the dismiss
 * view is clicked.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;

@ContentView(R.layout.dialog_activity)
public class DialogActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the layout from @ContentView, so findViewById works afterwards.
		ViewUtils.inject(this);
		Intent intent=getIntent();
		String body=intent.getStringExtra("body");
		TextView textView=(TextView) findViewById(R.id.dia_body);
		textView.setText(body);
	}
	
	@OnClick(R.id.dia_dimiss)
	public  void click(View view){
		// A caller that started this for a result receives 1314.
		setResult(1314);
		finish();
	}
}
