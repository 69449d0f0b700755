/*
 * Settings screen: a list of setting categories on the left, and the matching settings fragment
 * shown in the set_body container. All category fragments are created once in loadFragment, and
 * the first one is shown straight away. A row click swaps in the fragment for that row unless it
 * is already shown. index tracks the shown row, and the adapter's selected field drives which row
 * gets the highlighted background; both start at 0 so they agree on first display.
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

/**
 * 商家设置，监听列表选项，加载商家设置fragment，选中列表项要设置其背景为灰色
 */
public class LocationSetting extends Fragment {

    private Context context;
    private String[] strings;
    private ListView typeList;
    private TypeAdapter typeAdapter;
    private View view;
    private FragmentManager manager;
    /**
     * Position of the category currently shown; -1 until loadFragment sets it to 0.
     */
    private int index = -1;

    private Fragment setShopInfo;
    private Fragment dishType;
    private Fragment dishes;
    private Fragment dishList;
    private Fragment dishTaste;
    private Fragment deskes;
    private Fragment kitPrint;
    private Fragment userManger;
    /**
     * Container id that every category fragment replaces into.
     */
    private int body;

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
        // Runs before the list is set up, so the first category is already committed when the list
        // appears.
        loadFragment();
        strings = getResources().getStringArray(R.array.shop_info);
        typeList = (ListView) view.findViewById(R.id.set_type_listview);
        typeAdapter = new TypeAdapter(strings);
        typeList.setAdapter(typeAdapter);
        typeList.setOnItemClickListener(itemClick);
    }

    /**
     * Each instance is created once and reused, so switching back to a category replaces in the
     * same fragment object.
     */
    private void loadFragment() {
        setShopInfo = new SetSystem();
        index = 0;
        manager.beginTransaction().replace(body, setShopInfo, "setShopInfo")
                .commit();
        dishType = new SetDishType();
        dishes = new SetDishes();
        dishList = new SetDishList();
        dishTaste = new SetDishTaste();
        deskes = new SetDesks();
        kitPrint = new SetKitPrint();
        userManger = new SetUser();
    }

    /**
     * Skips the transaction when the clicked row is already shown, so a repeated click does not
     * replace a fragment with itself.
     */
    private void replace(int position, Fragment fragment, String tag) {
        if (position != index) {
            manager.beginTransaction().replace(body, fragment, tag).commit();
        }
    }

    AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Rows map by position to fragments in the order of the shop_info string array, and
            // row 2 opens dishList. Positions above 6 match no case but still update the highlight
            // and index.
            switch (position) {
                case 0:
                    replace(position, setShopInfo, "setShopInfo");
                    break;
                case 1:
                    replace(position, dishType, "dishType");
                    break;
                case 2:
                    replace(position, dishList, "dishList");
                    break;
                case 3:
                    replace(position, dishTaste, "dishTaste");
                    break;
                case 4:
                    replace(position, deskes, "deskes");
                    break;
                case 5:
                    replace(position, kitPrint, "kitPrint");
                    break;
                case 6:
                    replace(position, userManger, "userManger");
                    break;
            }
            // The highlight and index are updated after the switch so that the next click compares
            // against this row.
            typeAdapter.setbg(position);
            index = position;
        }
    };

    /**
     * Renders the category names and paints the selected row with the darker background.
     */
    private class TypeAdapter extends BaseAdapter {
        private String[] strings;
        /**
         * Defaults to 0, so the first row is highlighted at start to match the fragment
         * loadFragment shows.
         */
        int selected;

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
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder vh;
            // Recycled rows carry their ViewHolder in the tag, which avoids repeating the
            // findViewById lookups.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.shop_set_type_item, null);
                vh.textView = (TextView) convertView.findViewById(R.id.shop_type_textview);
                vh.linearLayout = (LinearLayout) convertView.findViewById(R.id.shop_set_bg);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Both branches set the background, because a recycled row may still have the
            // highlight from its previous position.
            if (position == selected) {
                vh.linearLayout
                        .setBackgroundResource(R.drawable.button_gray_1);
            } else {
                vh.linearLayout
                        .setBackgroundResource(R.drawable.button_gray);
            }
            vh.textView.setText(strings[position]);

            return convertView;
        }

        private class ViewHolder {
            TextView textView;
            LinearLayout linearLayout;
        }

        /**
         * Redraws every visible row so the old highlight is cleared and the new one is painted.
         */
        public void setbg(int position) {
            selected = position;
            notifyDataSetChanged();
        }
    }

}
