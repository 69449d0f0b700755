/*
 * Manages kitchen printer records. Rows come from DatabaseHelper and are shown through
 * TypeAdapter; the form fields and buttons add, edit or delete them, and every change is followed
 * by getKit reloading the list. getKit also starts one TestPrint task per printer, which tries a
 * connection in the background and writes 1 or 0 into a shared state list that getView reads to
 * label each row. getKitData can replace the stored rows with the server's list through parseJson,
 * which posts message 0 so getKit runs again. A collapsible panel edits receipt header and footer
 * text kept in cache files.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.UIUtils;
import com.evsaria.OrderingConsole.Utils.printer.RTPrinter;
import com.evsaria.OrderingConsole.managerData.Shared.CacheFile;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.KitPrintInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetKitPrint extends Fragment {
	private View view;
	private ListView listView;// list_view
	private EditText kitName, kitIp;// 名称
	private RadioButton rbUsb, rbLoc, rb80, rb58;
	private Button kpAddBtn, kpModifyBtn, kpDelBtn;
	/**
	 * Replaced wholesale by each getKit call; selectID and the TestPrint row indexes point into
	 * it.
	 */
	private List<KitPrintInfo> kitList = new ArrayList<KitPrintInfo>();
	private KitPrintInfo kitInfo = new KitPrintInfo();
	private DatabaseHelper helper;// 数据库
	private TypeAdapter adapter;
	private Context context;
	/**
	 * One entry per kitList row: 1 when the last connection test succeeded, 0 otherwise. It is
	 * rebuilt on each getKit and written by TestPrint from background threads.
	 */
	private List<Integer> kitchenStateList = new ArrayList<Integer>();// 厨房打印机状况
	private EditText top, bottom;// 小票的头与尾
	private RelativeLayout layout;
	/**
	 * Check image of the row last clicked; it is reset to unchecked when another row is clicked.
	 */
	private ImageView chooseImg;
	/**
	 * Position of the selected row in kitList, -1 when none; modify and delete only show a warning
	 * while it is -1.
	 */
	private int selectID = -1;
	private boolean isModify = true;

	//输入框改变时取消USB与本机的选中
	TextWatcher watch = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			rbUsb.setChecked(false);
			rbLoc.setChecked(false);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};
	// 条目点击事件
	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			rbLoc.setChecked(false);
			rbUsb.setChecked(false);
			selectID = position;
			if (chooseImg != null) {
				chooseImg.setBackgroundResource(R.drawable.unchecked);
			}
			view.findViewById(R.id.kit_choose_img).setBackgroundResource(
					R.drawable.checked);
			chooseImg = (ImageView) view.findViewById(R.id.kit_choose_img);
			UIUtils.addAnimation(chooseImg);
			// With a null or empty IP the text field keeps its previous content, and both radio
			// buttons stay cleared from above.
			if (kitList.get(selectID).getKitIP() != null
					&& !kitList.get(selectID).getKitIP().equals("")) {
				String ip = kitList.get(selectID).getKitIP();
				if (ip.equals("2")) {
					ip = "本机";
				} else if (ip.equals("0")) {
					ip = "USB";
				}
				// setText fires the TextWatcher, which clears both the USB and local radio
				// buttons. A USB or local printer is re-checked after it, so the shown label text
				// is not stored as its IP.
				kitIp.setText(ip);
				if (ip.equals("USB")) {
					rbUsb.setChecked(true);
				} else if (ip.equals("本机")) {
					rbLoc.setChecked(true);
				}
			}
			kitName.setText("" + kitList.get(selectID).getName());
			if (kitList.get(selectID).getData7() == 0) {
				rb80.setChecked(true);
			} else {
				rb58.setChecked(true);
			}
		}
	};
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.kitPring_modify:// 修改
					if (selectID > -1) {
						KitPrintInfo ki = kitList.get(selectID);
						ki.setName(kitName.getText().toString());
						if (rbUsb.isChecked()) {
							ki.setKitIP("0");
						} else if (rbLoc.isChecked()) {
							ki.setKitIP("2");
						} else {
							ki.setKitIP(kitIp.getText().toString());
						}
						if (rb80.isChecked()) {
							ki.setData7(0);
						} else if (rb58.isChecked()) {
							ki.setData7(1);
						}
						// After the update getKit reloads the rows and restarts the tests;
						// selectID is kept, so the same position stays marked.
						helper.updateKitIp(ki);
						getKit();
						if (AppContext.systemState == 1) {
							kpAddBtn.setVisibility(View.VISIBLE);
							kpDelBtn.setVisibility(View.VISIBLE);
						}
					} else {
						Toast.makeText(context, "请选择需要修改的厨房打印机...",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.kitPring_delete:// 删除
					if (selectID > -1) {
						// Only rows with kid above 99 can be removed; the two defaults saved in
						// parseJson use -101 and -102 and are refused here.
						if (kitList.get(selectID).getKid() > 99) {
							helper.delKit(kitList.get(selectID).getKid());
							getKit();
							selectID = -1;
						} else {
							Toast.makeText(getActivity(), "不能删除默认数据...",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getActivity(), "请选择需要删除的餐桌...",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.kitPring_add:// 增加
					// Needs non-empty name and IP text. The new record gets only these two values
					// and the IP text as typed, so the USB and local buttons play no part here.
					if (kitName.getText() != null && kitIp.getText() != null
							&& !kitName.getText().toString().equals("")
							&& !kitIp.getText().toString().equals("")) {
						KitPrintInfo kitPrintInfo = new KitPrintInfo();
						kitPrintInfo.setName(kitName.getText().toString());
						kitPrintInfo.setKitIP(kitIp.getText().toString());
						helper.saveKit(kitPrintInfo);
						// Only the name is cleared; the IP text stays for the next entry.
						kitName.setText("");
						getKit();
					} else {
						LogAndToast.tt(context, "请输入完整信息！");
					}
					break;
				case R.id.button_show_info:
					if (layout.getVisibility() == View.GONE) {
						layout.setVisibility(View.VISIBLE);
					} else {
						layout.setVisibility(View.GONE);
					}
					break;
				case R.id.save_print_info:
					// Both texts are written on each press; an IOException is only printed, with
					// no message to the user.
					try {
						CacheFile.saveToSDCard("print_top_info", top.getText()
								.toString());
						CacheFile.saveToSDCard("print_bottom_info", bottom
								.getText().toString());
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;

			}
		}
	};

	/**
	 * Helper and adapter must exist before initView, which attaches the adapter and ends by
	 * calling getKit.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		context = getActivity();
		view = inflater.inflate(R.layout.set_fg_kit, container, false);
		helper = new DatabaseHelper(context);
		adapter = new TypeAdapter();
		initView();
		return view;
	}

	private void initView() {
		listView = (ListView) view.findViewById(R.id.set_kit_listview);
		kitName = (EditText) view.findViewById(R.id.set_kit_name);
		kitIp = (EditText) view.findViewById(R.id.set_kit_count);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClick);
		listView.setDividerHeight(1);
		kpAddBtn = (Button) view.findViewById(R.id.kitPring_add);
		kpDelBtn = (Button) view.findViewById(R.id.kitPring_delete);
		kpModifyBtn = (Button) view.findViewById(R.id.kitPring_modify);
		kpModifyBtn.setOnClickListener(click);
		kpDelBtn.setOnClickListener(click);
		kpAddBtn.setOnClickListener(click);
		rbUsb = (RadioButton) view.findViewById(R.id.set_kit_usb);
		rbLoc = (RadioButton) view.findViewById(R.id.set_kit_loc);
		rb80 = (RadioButton) view.findViewById(R.id.set_kit_80);
		rb58 = (RadioButton) view.findViewById(R.id.set_kit_58);
		kitIp.addTextChangedListener(watch);

		// The local-printer choice is offered only when systemVersion is 2.
		if (AppContext.systemVersion != 2) {
			rbLoc.setVisibility(View.GONE);
		}
		// systemState 不为 1 时隐藏增删按钮，名称不可编辑
		if (AppContext.systemState == 1) {
			kpAddBtn.setVisibility(View.VISIBLE);
			kpDelBtn.setVisibility(View.VISIBLE);
		} else {
			kpAddBtn.setVisibility(View.GONE);
			kpDelBtn.setVisibility(View.GONE);
			kitName.setFocusable(false);
			kitName.setFocusableInTouchMode(false);
		}
		layout = (RelativeLayout) view.findViewById(R.id.layout_set_info);
		top = (EditText) view.findViewById(R.id.print_top);
		bottom = (EditText) view.findViewById(R.id.print_bottom);
		Button show = (Button) view.findViewById(R.id.button_show_info);
		Button savePrintInfo = (Button) view.findViewById(R.id.save_print_info);
		show.setOnClickListener(click);
		savePrintInfo.setOnClickListener(click);
		// A missing header file falls back to a default title, and a missing footer to empty text.
		String t = CacheFile.readSDFile("print_top_info");
		String b = CacheFile.readSDFile("print_bottom_info");
		if (t != null) {
			top.setText(t);
		} else {
			top.setText("收银单");
		}
		if (b != null) {
			bottom.setText(b);
		} else {
			bottom.setText("");
		}

		getKit();// 从数据库查询数据

	}

	/** 从数据库查询数据 **/
	private void getKit() {
		// Every call starts one new test per row, so quick repeated reloads can test the same
		// printer more than once at a time.
		kitList = helper.getAllKit();
		if (kitList != null) {
			// A new list is created rather than cleared: tasks from an earlier reload keep writing
			// to the list they captured and cannot overrun this one.
			kitchenStateList = Collections.synchronizedList(new ArrayList<Integer>());
			for (int i = 0; i < kitList.size(); i++) {
				// Each row starts at 0, shown as a connection error, until its test sets 1.
				kitchenStateList.add(0);
				new TestPrint().execute(kitList.get(i).getKitIP(), i);
			}
		}
		adapter.notifyDataSetChanged();
	}

	// 从服务器获取厨房打印机
	public void getKitData() {
		// Requests the first page of up to 50 kitchen printers for the merchant in
		// Constants.merid.
		MultipartFormDataBody body = new MultipartFormDataBody();
		body.addStringPart("merId", Constants.merid);
		body.addStringPart("pageSize", "50");
		body.addStringPart("pageIndex", "1");
		class tth extends AsyncHttp {
			public tth(String url, MultipartFormDataBody body) {
				super(url, body);
			}

			@Override
			public boolean handleMessage(android.os.Message msg) {
				Log.i("1234", "msg: " + msg.getData().getString("json"));
				parseJson(msg.getData().getString("json"));
				return super.handleMessage(msg);
			}
		}
		;
		tth handler = new tth(Constants.getKitchen, body);
	}

	/** 解析 **/
	private void parseJson(String json) {
		handler.sendEmptyMessage(10);
		try {
			JSONObject jsonObject = new JSONObject(json);
			// Only code 1 changes anything. Then all stored printers are deleted, the two fixed
			// defaults are saved, then one record per server entry with its kid and name. Message
			// 0 makes getKit reload them. A JSONException is only printed.
			if (jsonObject.getInt("code") == 1) {
				helper.delKitAll();
				KitPrintInfo info = new KitPrintInfo();
				info.setName("收银打印机");
				info.setKid(-101);
				helper.saveKit(info);
				info = new KitPrintInfo();
				info.setName("传菜打印机");
				info.setKid(-102);
				helper.saveKit(info);
				JSONArray jsonArray = jsonObject.getJSONArray("result");
				// kitList is empty from here until message 0 reaches getKit.
				kitList = new ArrayList<KitPrintInfo>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					KitPrintInfo kitInfo = new KitPrintInfo();
					// The server sends kid as a string; its value later decides whether the row
					// may be deleted.
					kitInfo.setKid(Integer.parseInt(object.getString("kid")));
					kitInfo.setName(object.getString("name"));
					helper.saveKit(kitInfo);
				}
				handler.sendEmptyMessage(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// 条目适配器
	private class TypeAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// When getAllKit returns null the list shows no rows.
			return kitList == null ? 0 : kitList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			LayoutInflater inflater = LayoutInflater.from(context);
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.set_kit_item, null);
				vh.textView = (TextView) convertView
						.findViewById(R.id.set_desk_name);
				vh.textKitIp = (TextView) convertView
						.findViewById(R.id.set_desk_count);
				vh.st = (TextView) convertView.findViewById(R.id.set_kit_st);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			vh.textView.setText(kitList.get(position).getName());
			// Set on every bind because rows are recycled and a reused view would otherwise keep
			// another row's mark.
			convertView.findViewById(R.id.kit_choose_img).setBackgroundResource(position == selectID ? R.drawable.checked : R.drawable.unchecked);
			String ip = kitList.get(position).getKitIP();

			if (ip != null && ip.equals("0")) {
				ip = "USB";
			} else if (ip != null && ip.equals("2")) {
				ip = "本机";
			}
			vh.textKitIp.setText(ip);
			// USB and local printers always show the normal state; only network printers use their
			// test result.
			if (ip != null && (ip.equals("USB") || ip.equals("本机"))) {
				String state = "正常";
				vh.st.setTextColor(Color.parseColor("#25f133"));
				vh.st.setText(state);
			} else {
				// While the state list is shorter than kitList, the status text is left unchanged.
				if (kitchenStateList.size() >= kitList.size()) {
					String state;
					if (kitchenStateList.get(position) == 1) {
						state = "正常";
						vh.st.setTextColor(Color.parseColor("#25f133"));
					} else {
						state = "连接异常";
						vh.st.setTextColor(Color.parseColor("#ff0000"));
					}
					vh.st.setText(state);
				}

			}

			return convertView;
		}

		private class ViewHolder {
			TextView textView;
			TextView st;
			TextView textKitIp;
		}
	}

	/**
	 * Tests one printer; getKit passes the IP string and the row index as the two params.
	 */
	private class TestPrint extends AsyncTask {
		/**
		 * Captured when the task is created, so the result lands in the state list of the reload
		 * that started it even after getKit replaces kitchenStateList.
		 */
		private final List<Integer> states = kitchenStateList;

		@Override
		protected Object doInBackground(Object[] params) {
			String ip = (String) params[0];
			int position = (int) params[1];
			RTPrinter printer = new RTPrinter(context);
			LogAndToast.i("---size---" + ip);
			// Connects with the stored KitIP value, sets 1 on success and 0 on failure, and closes
			// the printer either way.
			boolean isCon = printer.conn(ip, null);
			if (isCon) {
				states.set(position, 1);
			} else {
				states.set(position, 0);
			}
			printer.close();

			// Message 1 refreshes the rows as soon as the result is written; onPostExecute
			// refreshes once more after the short pause.
			handler.sendEmptyMessage(1);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Message 0 from parseJson reloads through getKit; message 1 from TestPrint only redraws the
	 * rows. Other codes are ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					getKit();
					break;
				case 1:
					adapter.notifyDataSetChanged();
					break;
			}
		}
	};
}
