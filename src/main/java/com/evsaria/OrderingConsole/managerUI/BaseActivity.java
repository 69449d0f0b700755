/*
 * Base screen for the manager UI. onCreate builds a RequestAction for this activity, and
 * subclasses send a TaskInfo with a callback through Request, so they must call super.onCreate
 * before any request. dispatchKeyEvent drops key code 66 and passes every other key through.
 */
package com.evsaria.OrderingConsole.managerUI;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.SystemBarTintManager;
import com.evsaria.OrderingConsole.api.RequestAction;
import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.TaskInfo;

public class BaseActivity extends Activity {

	private String objectId;
	private MyShared myShared;
	private DatabaseHelper helper;
	private RequestAction requestAction;
	private SystemBarTintManager mTintManager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned only here, so calling Request before super.onCreate has run would find
		// requestAction null.
		requestAction = new RequestAction(this);
		OtherUtil.getLMac(this);  
	}
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	/**
	 * 发起网络请求
	 * @param taskinfo
	 * @param jou
	 */
	protected void Request(TaskInfo taskinfo,RequestAction.IJSONtoObjectUtil jou) {
		requestAction.Request(taskinfo, jou);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		LogAndToast.i("event.getKeyCode()="+event.getKeyCode());
		// Key code 66 is KeyEvent.KEYCODE_ENTER. Because super is skipped for it, focused views
		// such as EditTexts never receive Enter, either key down or key up.
		if (event.getKeyCode()==66) {//屏蔽回车键
			return false;
		}
		return super.dispatchKeyEvent(event);
	}
	
}
