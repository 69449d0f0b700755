/*
 * Settings container that shows section names from a string array beside a body area and swaps one
 * of three child fragments into that body. loadFragment creates the three fragments once and shows
 * SetSystem with index 0; later taps reuse the same instances. index records the position on show,
 * so replace skips the transaction when the tapped row is already showing. The adapter's selected
 * field drives the row highlight.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;

public class Setting extends Fragment {
	private View view;
	private String[] strings;
	private Fragment setSystem, kitPrint, setShop;
	private Context context;
	private FragmentManager manager;
	/**
	 * index starts at -1, but loadFragment sets it to 0 before the list is filled.
	 */
	private int body, index = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		manager = getFragmentManager();
		body = R.id.set_body;
		view = inflater.inflate(R.layout.fg_setting, container, false);
		initView();
		return view;
	}

	private void initView() {
		// loadFragment runs first so the fragment instances exist before any list tap can reach
		// replace.
		loadFragment();
		strings = getResources().getStringArray(R.array.net_shop_info);
		ListView typeList = (ListView) view
				.findViewById(R.id.set_type_listview);
		typeAdapter = new TypeAdapter(strings);
		typeList.setAdapter(typeAdapter);
		typeList.setOnItemClickListener(itemClick);
	}

	private void loadFragment() {
		setSystem = new SetSystem();
		kitPrint = new SetKitPrint();
		setShop = new SetShop();
		index = 0;
		manager.beginTransaction().replace(body, setSystem, "setSystem")
				.commit();
	}

	private TypeAdapter typeAdapter;

	private class TypeAdapter extends BaseAdapter {

		String[] strings;

		public TypeAdapter(String[] strings) {
			this.strings = strings;
		}

		@Override
		public int getCount() {
			return strings.length;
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
				convertView = inflater
						.inflate(R.layout.shop_set_type_item, null);
				vh.textView = (TextView) convertView
						.findViewById(R.id.shop_type_textview);
				vh.linearLayout = (LinearLayout) convertView
						.findViewById(R.id.shop_set_bg);

				convertView.setTag(vh);
			}
			else {
				vh = (ViewHolder) convertView.getTag();
			}
			if (position == selected) {
				vh.linearLayout.setBackgroundResource(R.drawable.button_gray_1);
			}
			else {

				vh.linearLayout.setBackgroundResource(R.drawable.button_gray);
			}
			vh.textView.setText(strings[position]);
			return convertView;
		}

		/**
		 * Defaults to 0, so the first row is highlighted at start, matching the SetSystem page
		 * that loadFragment shows.
		 */
		int selected;

		public void setbg(int position) {
			selected = position;
			notifyDataSetChanged();
		}

		private class ViewHolder {
			TextView textView;
			LinearLayout linearLayout;
		}
	}

	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions 0, 1 and 2 follow the order of the string array entries; any other
			// position swaps nothing but still moves the highlight and index.
			switch (position) {
			case 0:
				replace(position, setSystem, "setSystem");
				break;
			case 1:
				replace(position, setShop, "setShop");
				break;
			case 2:
				replace(position, kitPrint, "kitPrint");
				break;
			default:
				break;
			}
			typeAdapter.setbg(position);
			index = position;
		}
	};

	private void replace(int i, Fragment fg, String tag) {
		// Tapping the row already shown, for example position 0 right after start, commits no
		// transaction.
		if (i != index) {
			manager.beginTransaction().replace(body, fg, tag).commit();
		}
	}
}
