/*
 * Message-center screen: ViewUtils.inject applies the annotated layout, then setTit sets the title
 * bar text and makes the back button close the activity.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.evsaria.OrderingConsole.R;

/**
 * 消息中心
 */
@ContentView(R.layout.ac_need_confirm)
public class NeedConfirm extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        setTit("消息中心");
    }

    //设置标题
    private void setTit(String tit) {
        // Both tit_txt and tit_back must be in ac_need_confirm; inject has to run first so that
        // these lookups find them.
        TextView title = (TextView) findViewById(R.id.tit_txt);
        title.setText(tit);
        findViewById(R.id.tit_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


}
