/*
 * Shows a restaurant's waiting queue and lets staff add a party and mark waiting parties as
 * entered or voided. Requests are multipart bodies that carry Constants.merid as restaurantId and
 * go out through AsyncHttp. Each reply's JSON is read from the message bundle under "json" and
 * parsed into the shared list and page fields. Screen updates are then posted to the fragment's
 * Handler as message codes: 0 redraws the list, 10 follows a successful add, and 11 shows an add
 * error. Row actions use the adapter's own handler to change one item's state in place.
 */
package com.evsaria.OrderingConsole.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.ContactUtil;
import com.evsaria.OrderingConsole.Utils.FreeJianCountJia;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.managerData.http.AsyncHttp;
import com.evsaria.OrderingConsole.managerData.http.Constants;
import com.evsaria.OrderingConsole.managerData.info.LineUpInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.myView.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment holding the queue screen; list, page, mSelection and errStr are shared between the
 * network callbacks and the handler that redraws the views.
 */
public class Queued extends Fragment {
    private Context context;
    private View view = null;
    ImageButton mButton;

    private TextView title, count;
    private Button yes, jian, jia, next, back;
    private EditText phone, name, remark;
    private XListView mlistview = null;
    /**
     * Backs the adapter; parseJson replaces it on page 1 and appends to it on later pages, and
     * handler1 edits single items in place.
     */
    private ArrayList<LineUpInfo> list = new ArrayList<LineUpInfo>();
    /**
     * One-based page index sent as pageIndex; refresh resets it to 1, load-more increments it, and
     * restorePageAndStop rolls a failed increment back.
     */
    private int page = 1;
    private String nums;
    private LineUpAdapter mAdapter = null;
    /**
     * A nonzero value makes the next message 0 scroll the list to that row and then reset it to 0.
     */
    private int mSelection = 0;

    /**
     * Inflates the queue layout, binds the views and starts the first page request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getActivity();
        view = inflater.inflate(R.layout.fg_line_up, container, false);
        // The view fields are cleared because initView only looks up fields that are null; without
        // this, a fragment whose view is rebuilt would keep references into the previous layout.
        title = null;
        yes = null;
        mlistview = null;
        mAdapter = null;
        phone = null;
        name = null;
        count = null;
        jian = null;
        jia = null;
        initView();
        getData();

        return view;
    }

    /**
     * Binds each view only when its field is null, wires the list, form and listeners, and then
     * pre-fills the form once from AppContext.
     */
    private void initView() {
        if (title == null)
        {
            title = (TextView) view.findViewById(R.id.title);
            title.setText(getString(R.string.queued));
        }
        if (yes == null)
        {
            yes = (Button) view.findViewById(R.id.lineup_add);
            yes.setOnClickListener(click);
        }

        if (mlistview == null) {
            mlistview = (XListView) view.findViewById(R.id.line_up_listview);
        }
        // Pull-to-refresh and load-more both go through ixlist, which adjusts page before calling
        // getData.
        mlistview.setPullLoadEnable(true);
        mlistview.setXListViewListener(ixlist);
        if (mAdapter == null) {
            mAdapter = new LineUpAdapter();
            mlistview.setAdapter(mAdapter);
        }

        if (phone == null) {
            phone = (EditText) view.findViewById(R.id.line_up_add_phone);
        }
        if (name == null) {
            name = (EditText) view.findViewById(R.id.line_up_add_name);
        }
        if (count == null) {
            count = (TextView) view.findViewById(R.id.mcount);
        }
        if (jian == null) {
            jian = (Button) view.findViewById(R.id.mjian);
        }
        if (jia == null) {
            jia = (Button) view.findViewById(R.id.mjia);
        }
        // Only the construction happens here; no reference to the object is kept.
        new FreeJianCountJia(jian, count, jia, 0);

        // Selecting all text on focus lets a new value replace the old one in a single entry.
        phone.setSelectAllOnFocus(true);
        name.setSelectAllOnFocus(true);

        // The watcher is attached before the pre-fill below, so setting the phone text there
        // already runs the contact lookup.
        phone.addTextChangedListener(watcher);

        Log.i("1234", "name : " + AppContext.LAST_NAME);
        // LAST_NAME and LAST_NUMBER are consumed once: each is applied and then reset to an empty
        // string. The name is set before the phone, so the lookup fired by setting the phone
        // replaces it unless AppContext.isFromPhone is true.
        if (!AppContext.LAST_NAME.equals(""))
        {
            name.setText(AppContext.LAST_NAME);
            AppContext.LAST_NAME = "";
        }
        if (!AppContext.LAST_NUMBER.equals(""))
        {
            phone.setText(AppContext.LAST_NUMBER);
            AppContext.LAST_NUMBER = "";
        }
    }

    /**
     * Fills the name field from the device contacts whenever the phone text changes.
     */
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
            // Look up the contact name for the typed phone number
            if (!AppContext.isFromPhone)
            {
                // An empty field is looked up as "0" rather than as an empty string.
                if (arg0.toString().equals(""))
                {
                    arg0 = "0";
                }
                String name1 = ContactUtil.getName(getActivity(), arg0+"");
                // When the lookup finds no contact, the name is cleared, so a name left from an
                // earlier number does not remain.
                if (name1 != null)
                {
                    name.setText(name1);
                }
                else
                {
                    name.setText("");
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }
    };

    /**
     * Requests the current page of the queue; the reply is passed to parseJson.
     */
    private void getData() {
        MultipartFormDataBody body = new MultipartFormDataBody();
        body.addStringPart("restaurantId", Constants.merid);
        // The page number is sent as text, for example page 3 becomes "3".
        body.addStringPart("pageIndex", page + "");
        new AsyncHttp(Constants.GET_QUEUE_LIST, body) {
            public boolean handleMessage(android.os.Message msg) {
                Log.i("1234", "排队列表: " + msg.getData().getString("json"));
                parseJson(msg.getData().getString("json"));
                return super.handleMessage(msg);
            }
        };
    }

    /**
     * Created with the default constructor, so it runs on the looper of the thread that builds the
     * fragment, and all list and view updates go through it.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    mlistview.stopRefresh();
                    mlistview.stopLoadMore();
                    mAdapter.notifyDataSetChanged();
                    // Scrolls only when a selection was requested, then clears the request so
                    // later redraws keep the user's position.
                    if (mSelection != 0)
                    {
                        mlistview.setSelection(mSelection);
                        mSelection = 0;
                    }
                    break;
                // Refetches the current page and hides the button last stored in mButton by the
                // adapter's click listener.
                case 1:
                    getData();
                    mButton.setVisibility(View.GONE);
                    break;
                // Message 10 follows a successful add. The form is cleared and the queue is
                // fetched again from the first page.
                case 10:

                    OtherUtil.stopPD();
                    refleshUI();
                    page = 1;
                    getData();

                    PrintInfo info = new PrintInfo();
                    info.setTitle("排号单");
                    info.setDesk(userName);

                    break;
                // Shows the server text that parseJson1 placed in errStr just before sending this
                // message.
                case 11:
                    OtherUtil.stopPD();
                    LogAndToast.tt(getActivity(), errStr);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Submits the form as a new queue entry with rowstate 1, the same value the adapter treats as
     * a waiting row. The party size is taken from the count view's text.
     */
    private void waitingAdd() {
        MultipartFormDataBody body = new MultipartFormDataBody();
        body.addStringPart("restaurantId", Constants.merid);
        body.addStringPart("name", name.getText().toString());
        body.addStringPart("phone", phone.getText().toString());
        body.addStringPart("number", count.getText().toString());
        body.addStringPart("rowstate", "1");
        new AsyncHttp(Constants.waitingadd, body) {
            public boolean handleMessage(android.os.Message msg) {
                Log.i("1234", "添加排队: " + msg.getData().getString("json"));
                parseJson1(msg.getData().getString("json"));
                return super.handleMessage(msg);
            }
        };
    }

    /**
     * Handles the add button: checks the form, stores the contact if needed, then submits.
     */
    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            switch (arg0.getId()) {
                case R.id.lineup_add:// 提交

                    // Both null text and empty text count as an incomplete form, and the same
                    // toast is shown in either case.
                    if (phone.getText() == null||name.getText() == null) {
                        LogAndToast.tt(context, "请填写完整信息");
                    } else {
                        if (phone.getText().toString().equals("")||name.getText().toString().equals("")) {
                            LogAndToast.tt(context, "请填写完整信息");
                        } else {
                            // A contact is saved only when the typed phone is not already among
                            // the contacts, so repeated adds do not save it again.
                            if (!ContactUtil.isContainPhone(getActivity(),
                                    phone.getText().toString()))
                            {
                                ContactUtil.saveContact(getActivity(), name
                                        .getText().toString(), phone.getText()
                                        .toString(), "");
                            }

                            // The progress indicator shown here is closed in parseJson1 and again
                            // by message 10 or 11.
                            OtherUtil.creatPD(context);
                            waitingAdd();
                            // Resetting the flag makes later phone edits run the contact lookup
                            // again.
                            AppContext.isFromPhone = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Keeps only one list indicator running: each action stops the other before it fetches.
     */
    XListView.IXListViewListener ixlist = new XListView.IXListViewListener() {

        @Override
        public void onRefresh() {
            mlistview.stopLoadMore();
            page = 1;
            getData();
        }

        @Override
        public void onLoadMore() {
            mlistview.stopRefresh();
            // Increments before fetching, for example from 2 to 3; if page 3 then fails,
            // restorePageAndStop sets it back to 2.
            page++;
            getData();
            mlistview.setSelection(list.size() - 1);
        }
    };

    /**
     * Parses the add reply: code 1 sends message 10, and code 0 stores msg and sends message 11.
     * Any other code, or bad JSON, sends nothing, but the progress indicator is closed first in
     * every case.
     */
    private void parseJson1(String json) {
        OtherUtil.stopPD();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);

            if (jsonObject.getInt("code") == 1) {

                handler.sendEmptyMessage(10);

            } else if (jsonObject.getInt("code") == 0) {
                // errStr is written before the message is sent, so the handler always reads the
                // text for this reply.
                errStr = jsonObject.getString("msg");
                handler.sendEmptyMessage(11);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Holds the server's msg text from the last failed add for the message 11 handler.
     */
    String errStr;

    /**
     * Turns a queue reply into LineUpInfo items. Code 1 loads rows and sends message 0; any other
     * code or a JSON error rolls back the page and also redraws.
     */
    private void parseJson(String json) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);

            if (jsonObject.getInt("code") == 1) {
                // A first-page reply starts a new list, so a refresh drops the old rows; later
                // pages are added after the rows already loaded.
                if (page == 1) {
                    list = new ArrayList<LineUpInfo>();
                }

                JSONArray array = null;
                array = jsonObject.getJSONArray("result");
                // Each row maps name, phone, number, addtime and source as strings, and rowId,
                // state and num as integers.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    LineUpInfo lineUpInfo = new LineUpInfo();
                    lineUpInfo.setCname(object.getString("name"));
                    lineUpInfo.setCphone(object.getString("phone"));
                    // rowId, state and num arrive as strings and are parsed to integers here.
                    lineUpInfo.setId(Integer.valueOf(object.getString("rowId")));
                    lineUpInfo.setNumber(object.getString("number"));
                    lineUpInfo.setState(Integer.valueOf(object
                            .getString("state")));
                    lineUpInfo.setTime(object.getString("addtime"));
                    lineUpInfo.setRenshu(Integer.valueOf(object
                            .getString("num")));
                    lineUpInfo.setRemark(object.getString("source"));
                    list.add(lineUpInfo);
                }
                // The list is redrawn after every successful reply, including an empty result,
                // so the refresh and load-more indicators are always stopped here.
                handler.sendEmptyMessage(0);
            } else {
                restorePageAndStop();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            restorePageAndStop();
        }
    }

    /**
     * Undoes a load-more increment after a failed request, but never goes below page 1, and still
     * sends message 0 so the list's indicators stop.
     */
    private void restorePageAndStop() {
        if (page > 1) {
            page--;
        }
        handler.sendEmptyMessage(0);
    }

    /**
     * Draws one row per list entry and handles the enter and void actions, each confirmed in a
     * dialog before it is sent.
     */
    private class LineUpAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        View.OnClickListener click = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int tag = Integer.parseInt(String.valueOf(view.getTag()));
                // The pressed button is stored in mButton; message 1 of the fragment's handler
                // later hides it.
                mButton = (ImageButton) view;
                switch (view.getId()) {
                    default:
                        break;
                }
            }

            public void setp() {

            }
        };

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public LineUpInfo getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // Rows use the fragment's context and are inflated without a parent; the ViewHolder is
            // kept as the row's tag.
            inflater = LayoutInflater.from(context);
            ViewHolder vh = null;
            // Child views and the two button listeners are set up only when a new row is inflated;
            // reused rows take their holder from the tag.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.line_up_listview_item,
                        null);
                vh.bianhao = (TextView) convertView
                        .findViewById(R.id.line_up_item_bianhao);
                vh.time = (TextView) convertView
                        .findViewById(R.id.line_up_item_time);
                vh.client_name = (TextView) convertView
                        .findViewById(R.id.line_up_item_client_name);
                vh.client_phone = (TextView) convertView
                        .findViewById(R.id.line_up_item_clientphone);
                vh.renshu = (TextView) convertView
                        .findViewById(R.id.line_up_item_count);
                vh.remark = (TextView) convertView
                        .findViewById(R.id.line_up_item_remark);
                vh.state = (TextView) convertView
                        .findViewById(R.id.line_up_state);

                vh.ruchang = (Button) convertView
                        .findViewById(R.id.line_up_item_ruchang);
                vh.zuofei = (Button) convertView
                        .findViewById(R.id.line_up_item_zuofei);


                // The listeners are attached once per inflated row, so they read the row position
                // from the button's tag rather than capturing it.
                vh.ruchang.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i("1234", v.getTag() + "");
                        int id = list.get((Integer) v.getTag()).getId();
                        createDialog("入场", "确认入场？", 0, id,
                                (Integer) v.getTag());
                    }
                });
                vh.zuofei.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int id = list.get((Integer) v.getTag()).getId();
                        Log.i("1234", list.get((Integer) v.getTag())
                                .toString());
                        createDialog("作废", "确认作废？", -1, id,
                                (Integer) v.getTag());

                    }
                });
                // Saving the holder on the row lets later calls skip the findViewById lookups.
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Tags are reset on every bind because a reused row may now show a different position.
            vh.zuofei.setTag(position);
            vh.ruchang.setTag(position);

            vh.bianhao.setText(String.valueOf(list.get(position).getNumber()));
            vh.time.setText(list.get(position).getTime());
            vh.client_name.setText(list.get(position).getCname());
            vh.client_phone.setText(list.get(position).getCphone());
            vh.renshu.setText(String.valueOf(list.get(position).getRenshu()));
            vh.remark.setText(list.get(position).getRemark());



            // State picks the row's look: -1 and 0 show the state text and hide both buttons, and
            // 1 shows both buttons and hides the text.
            switch (list.get(position).getState()) {
                case -1:
                    // 已作废
                    vh.state.setText("已作废");
                    vh.zuofei.setVisibility(View.GONE);
                    vh.ruchang.setVisibility(View.GONE);
                    vh.state.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    // 已入场
                    vh.state.setText("已入场");
                    vh.zuofei.setVisibility(View.GONE);
                    vh.ruchang.setVisibility(View.GONE);
                    vh.state.setVisibility(View.VISIBLE);
                    break;
                // Only waiting rows offer the enter and void buttons.
                case 1:
                    // 等待中
                    vh.zuofei.setVisibility(View.VISIBLE);
                    vh.ruchang.setVisibility(View.VISIBLE);
                    vh.state.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
            return convertView;
        }

        /**
         * Shows a confirmation dialog; on confirm it sends rowId with rowstate set to type (0 for
         * enter, -1 for void, as passed by the row buttons). On code 1 it asks handler1 to apply
         * the same state locally.
         */
        public void createDialog(String tit, String body, final int type,
                                 final int id, final int position) {
            Dialog dialog = new AlertDialog.Builder(context).setTitle(tit)
                    .setMessage(body).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MultipartFormDataBody body = new MultipartFormDataBody();
                            body.addStringPart("restaurantId", Constants.merid);
                            body.addStringPart("rowId", id + "");
                            // The new state is sent as text, for example -1 becomes "-1".
                            body.addStringPart("rowstate", type + "");
                            new AsyncHttp(Constants.waitingupdate, body) {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    // A message without data is not processed and returns false
                                    // without calling the superclass.
                                    if (msg.getData() == null) {
                                        return false;
                                    } else {
                                        Log.i("1234", "排队操作: "
                                                + msg.getData().getString("json"));

                                        try {
                                            JSONObject object = new JSONObject(msg
                                                    .getData().getString("json"));
                                            // Only a success reply updates the row, so a rejected
                                            // change leaves it as it was.
                                            if (object.getInt("code") == 1) {
                                                Message message = new Message();
                                                message.arg1 = position;
                                                message.arg2 = type;
                                                handler1.sendMessage(message);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                    return super.handleMessage(msg);
                                }
                            };
                        }
                    }).create();
            dialog.show();
        }

        /**
         * Applies a confirmed state change without refetching: arg1 is the row position and arg2
         * the new state. For example, arg1 2 and arg2 -1 mark the third row voided and hide its
         * buttons on the next draw.
         */
        Handler handler1 = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int position = msg.arg1;
                int state = msg.arg2;
                LineUpInfo lineUpInfo = list.get(position);
                Log.i("1234", "lu:" + lineUpInfo.toString());
                lineUpInfo.setState(state);
                list.set(position, lineUpInfo);
                Log.i("1234", "lu:" + lineUpInfo.toString());
                mAdapter.notifyDataSetChanged();

            }
        };

        private class ViewHolder {
            TextView bianhao, time, client_name, client_phone, remark, renshu,
                    state;
            Button ruchang, zuofei;
            LinearLayout ll;
            RelativeLayout rl;

        }
    }

    /**
     * Clears the add form after a successful add and sets the party size back to 1.
     */
    private void refleshUI() {
        name.setText(null);
        phone.setText(null);
        count.setText(Integer.toString(1));
    }

    private String userName, userPhone;
}
