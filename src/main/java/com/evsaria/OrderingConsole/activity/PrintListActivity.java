/*
 * Lists failed print jobs from two database tables and lets the user reprint or cancel them.
 * initData merges both tables into printList. Rows from the second table are copied into PrintInfo
 * objects whose time is prefixed with "II ", and that prefix later tells the two kinds apart.
 * Tapping a row shows its print bytes decoded as GBK and records the selection in printInfo,
 * printInfoII, selectedId and selectedPId. The print and cancel buttons act on that selection.
 * Print requests go out as intents with a numeric type. Cancels go through a confirm dialog that
 * marks rows in the database and then calls initData again.
 */
package com.evsaria.OrderingConsole.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.printer.PrintHelp;
import com.evsaria.OrderingConsole.Utils.printer.RTPrinter;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfoII;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 打印列表
 * 
 */
@ContentView(R.layout.print_list_activity)
public class PrintListActivity extends Activity {
	@ViewInject(R.id.print_list_lv)
	private ListView lvPrint;
	@ViewInject(R.id.print_body_txt)
	private TextView body;
	/**
	 * Merged list behind the adapter: first-table rows first, then converted second-table rows
	 * with the "II " time prefix.
	 */
	private List<PrintInfo> printList = new ArrayList<PrintInfo>();
	private DatabaseHelper helper;
	private PrintListAdapter printListAdapter;
	/**
	 * Bytes of the job currently shown in the preview, decoded as GBK for display.
	 */
	private byte[] printByte;
	/**
	 * List position of the highlighted row; the adapter compares it with each position to choose
	 * the background.
	 */
	private int selectedId = 0;
	/**
	 * Database id of the selected row; which table it belongs to depends on whether printInfo is
	 * null.
	 */
	private int selectedPId = 0;
	@ViewInject(R.id.empty_iv)
	private ImageView emptyIV;
	@ViewInject(R.id.pla_all_cancel)
	private Button allCancel;
	@ViewInject(R.id.pla_all_print)
	private Button allPrint;
	@ViewInject(R.id.pla_print)
	private Button print;
	@ViewInject(R.id.pla_cancel)
	private Button cancel;
	private Context context;
	/**
	 * When null while rows exist, the selection belongs to the second table and printInfoII holds
	 * it.
	 */
	private PrintInfo printInfo;
	private RTPrinter printer;
	private PrintInfoII printInfoII;
	/**
	 * Second-table rows exactly as loaded, kept apart from printList so cancel-all can update them
	 * in their own table.
	 */
	private List<PrintInfoII> infoIIs = new ArrayList<PrintInfoII>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		context = this;
		helper = new DatabaseHelper(context);
		printListAdapter = new PrintListAdapter();
		printer = new RTPrinter(context);
		initData();
		setTit("打印列队");
	}

	private void setTit(String tit) {
		TextView tView = (TextView) findViewById(R.id.tit_txt);
		tView.setText(tit);
		findViewById(R.id.tit_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Rebuilds everything from the database. It is called on create, after a single print and
	 * after a confirmed cancel, and it resets the selection to position 0 each time.
	 */
	private void initData() {
		printList = helper.getFailurePrint(-1);
		int count = 0;
		if (printList.size() > 0) {
			count += printList.size();

			// The preview shows the first PrintInfo row.
			printInfo = printList.get(0);
			printByte = printer.getData(printInfo);
			try {
				// The preview is only filled here when the first table has rows; if only
				// second-table rows exist, the preview keeps its previous text.
				String s = new String(printByte, "GBK");
				body.setText(s);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			emptyIV.setVisibility(View.GONE);
		} else {
			// No first-table rows, so a selection at position 0 comes from the second table and
			// later actions take the second-table path.
			printInfo = null;
		}
		infoIIs = helper.getFailurePrintII();
		if (infoIIs != null && infoIIs.size() > 0) {
			count += infoIIs.size();
			printInfoII = infoIIs.get(0);
			// Each copy keeps the second-table id and the "II " time prefix, so onItemClick can
			// reload the full record by id.
			for (int i = 0; i < infoIIs.size(); i++) {
				PrintInfoII printInfoII = infoIIs.get(i);
				PrintInfo printInfo = new PrintInfo();
				printInfo.setType(printInfoII.getType());
				printInfo.setDesk(printInfoII.getDesk());
				printInfo.setTime(printInfoII.getTime());
				printInfo.setOrderCode(printInfoII.getOrderCode());
				printInfo.setTitle(printInfoII.getTitle());
				printInfo.setType(printInfoII.getType());
				printInfo.setDesk(printInfoII.getDesk());
				printInfo.setPhone(printInfoII.getPhone());
				printInfo.setTop(printInfoII.getTop());
				printInfo.setOper(printInfoII.getOper());
				printInfo.setPrintIp(printInfoII.getPrintIp());
				printInfo.setBody(printInfoII.getBody() + "");
				printInfo.setTime("II " + printInfo.getTime());
				printInfo.setId(printInfoII.getId());
				printList.add(printInfo);
			}
		}
		// count totals both tables; with nothing to show, all four action buttons are hidden.
		if (count == 0) {
			emptyIV.setVisibility(View.VISIBLE);
			allCancel.setVisibility(View.GONE);
			allPrint.setVisibility(View.GONE);
			print.setVisibility(View.GONE);
			cancel.setVisibility(View.GONE);

		} else {
			selectedId = 0;
			// Position 0 is highlighted, and its id is the one acted on if the user presses print
			// or cancel without tapping a row.
			selectedPId = printList.get(0).getId();
		}

		lvPrint.setAdapter(printListAdapter);
		lvPrint.setOnItemClickListener(itemClick);
		OtherUtil.stopPD();
		// An empty merged list closes the screen, e.g. right after the last pending job is
		// cancelled.
		if (printList.size() == 0) {
			finish();
			LogAndToast.tt(context, "已处理全部未打印！");
		}
	}

	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			selectedId = position;
			printInfo = printList.get(position);
			selectedPId = printList.get(position).getId();
			// A converted second-table row: the full record is fetched by id and printInfo is
			// cleared, so printing and cancelling use the second-table branches.
			if (printInfo.getTime().startsWith("II")) {
				printInfoII = helper.getPrintIIItem(printInfo.getId());
				printInfo = null;
			}
			if (printInfo == null) {
				LogAndToast.i(printInfoII.getOrderCode());
				printByte = printer.getDataII(printInfoII);
			} else {
				LogAndToast.i(printInfo.getOrderCode() + "  id:"
						+ printInfo.getId());
				printByte = printer.getData(printInfo);
			}
			try {
				String s = new String(printByte, "GBK");
				body.setText(s);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Redraws the rows so the highlight moves to the new selectedId.
			printListAdapter.notifyDataSetChanged();
		}

	};

	private class PrintListAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return printList.size();
		}

		@Override
		public Object getItem(int position) {

			// Rows are read straight from printList in getView, so item and id lookups are not
			// used.
			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = LayoutInflater.from(context);
			View view = convertView;
			ViewHolder holder = null;
			if (view == null) {
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.setting_data_item, null);
				holder.title = (TextView) view.findViewById(R.id.set_data_tit);
				holder.date = (TextView) view.findViewById(R.id.set_data_date);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.title.setText(printList.get(position).getDesk());
			holder.date.setText(printList.get(position).getTime());
			// Recycled views keep their old background, so every other row is reset to no
			// background explicitly.
			if (position == selectedId) {
				view.setBackgroundResource(R.drawable.button_blue);
			} else {
				view.setBackgroundResource(0);
			}
			return view;
		}

		private class ViewHolder {
			TextView title;
			TextView date;
		}

	}

	@OnClick({ R.id.pla_cancel, R.id.pla_print, R.id.pla_all_print,
			R.id.pla_all_cancel })
	public void onClick(View view) {
		PrintHelp printHelp = PrintHelp.getInstance(context);
		switch (view.getId()) {
		case R.id.pla_cancel:
			cancelPrint(0);
			break;
		case R.id.pla_print:

			// type 3 with pId is sent for a first-table row. type 6 is sent for a second-table
			// row, with pId or, once printInfo has been cleared by a tap, the order code.
			Intent intent = new Intent();
			if (printInfo != null) {
				if (!printInfo.getTime().startsWith("II")) {
					intent.putExtra("type", 3);
					intent.putExtra("pId", selectedPId);
				} else {
					intent.putExtra("type", 6);
					intent.putExtra("pId", selectedPId);
				}
			} else {
				intent.putExtra("type", 6);

				intent.putExtra("orderCode", printInfoII.getOrderCode());
			}
			OtherUtil.sendToPrint(context, intent);
			try {
				// Blocks the calling thread for 1.5 s after sending the request, then rereads the
				// list from the database.
				Thread.sleep(1500);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			initData();
			break;
		case R.id.pla_all_print:
			Intent intent1 = new Intent();
			// type 2 with pId -1 asks for every pending job; the list is cleared on screen without
			// rereading the database.
			intent1.putExtra("type", 2);
			intent1.putExtra("pId", -1);
			OtherUtil.sendToPrint(context, intent1);
			printList.clear();
			printListAdapter.notifyDataSetChanged();
			emptyIV.setVisibility(View.GONE);
			body.setText("");
			break;
		case R.id.pla_all_cancel:
			cancelPrint(1);
			printListAdapter.notifyDataSetChanged();
			emptyIV.setVisibility(View.GONE);
			body.setText("");
			break;
		}
	}

	/**
	 * cancelType 0 cancels only the selected row. 1 marks each row in printList and then each
	 * second-table row with isPrint -2. Nothing changes unless the user confirms.
	 */
	private void cancelPrint(final int cancelType) {
		Dialog dialog = new AlertDialog.Builder(context).setTitle("取消打印")
				.setMessage("确定取消打印？").setNegativeButton("取消", null)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						OtherUtil.creatPD(context);
						if (cancelType == 0) {
							// A non-null printInfo means the selection is a first-table row, so
							// the id is cancelled in that table.
							if (printInfo != null) {
								helper.cancelPrint(selectedPId);
							} else {
								helper.cancelPrintII(selectedPId);
							}
						} else {
							for (int i = 0; i < printList.size(); i++) {
								PrintInfo info = printList.get(i);
								LogAndToast.i("iiiiiii " + info.getBody());
								info.setIsPrint(-2);
								helper.updataPrint(info);
							}
							for (int i = 0; i < infoIIs.size(); i++) {
								PrintInfoII printInfoII = infoIIs.get(i);
								LogAndToast.i("iiiiiii "
										+ printInfoII.getBody());
								printInfoII.setIsPrint(-2);
								helper.updataPrintII(printInfoII);
							}
						}
						body.setText("");
						// Reloads so cancelled rows disappear; if none remain, initData closes the
						// screen.
						initData();

					}

				}).create();
		dialog.show();
	}

}
