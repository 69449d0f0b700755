/*
 * Records a walk-in customer's name, phone, party size, remark and table category as a queue entry
 * in state 1 and stores a slip for printing. Typing in the name or phone field shows the MemberBox
 * and searches members, and picking a member fills both fields. setSpinner fills the
 * table-category spinner from DBHelper, and its listener keeps checkedDeskTypeId. saveQueueMsg
 * validates that id along with the other fields, builds the ticket number, saves the entry, saves
 * a PrintInfo through DatabaseHelper, then signals upload and printing and closes.
 */
package com.evsaria.OrderingConsole.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.AppContext;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.managerData.database_helper.DBHelper;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.DesksTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.PrintInfo;
import com.evsaria.OrderingConsole.managerData.info.QueueInfo;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;
import com.evsaria.OrderingConsole.myView.MemberBox;

import java.util.List;

/**
 * 到店排号
 */
@ContentView(R.layout.add_queue_activity)
public class AddQueueActivity extends BaseActivity {
    @ViewInject(R.id.queue_button_confirm)// 确认
    private Button queueConfirmBtn;
    @ViewInject(R.id.queue_name_et)// 姓名
    private EditText queueNameEt;
    @ViewInject(R.id.queue_tel_et)
    private EditText queueTelEt;
    @ViewInject(R.id.queue_people_quantity_et)// 就餐人数
    private EditText queuePeopleQuantityEt;
    @ViewInject(R.id.quantity_minus_btn)// 人数--
    private Button quantityMinusBtn;
    @ViewInject(R.id.quantity_plus_btn)// 人数++
    private Button quantityPlusBtn;
    @ViewInject(R.id.queue_remark_et)// 备注
    private EditText queueRemarkEt;
    @ViewInject(R.id.queue_desk_type_spinner)// 下拉列表
    private Spinner queueDeskTypeSpinner;
    @ViewInject(R.id.member_box)
    private MemberBox memberBox;
    private List<DesksTypeInfo> desksTypes;// 餐桌分类列表
    @ViewInject(R.id.tit_back)
    private Button backBtn;// 返回
    /**
     * Stays 0 until the spinner reports a selection, and saveQueueMsg refuses to save while it is
     * 0.
     */
    private int checkedDeskTypeId = 0;// 选中的餐桌分类
    private Context context;
    private DBHelper dbhelper;
    private DatabaseHelper helper;
    CustomerInfo customerInfo = null;

    /**
     * Activity被创建时调用。
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before any view field is touched. The helpers and context are set
        // before setSpinner, which uses both.
        ViewUtils.inject(this);
        dbhelper = new DBHelper(this);
        helper = new DatabaseHelper(this);
        context = this;
        // Starting at 0 means minus does nothing until plus is pressed, and saving is refused
        // until the count is raised.
        queuePeopleQuantityEt.setText("0");
        queueTelEt.addTextChangedListener(watcher);
        queueNameEt.addTextChangedListener(watcher);
        setSpinner();
        memberBox.setonClick(new MemberBox.ICoallBack() {
            @Override
            public void onClickButton(CustomerInfo s) {
                customerInfo = s;
                // Setting these fields fires the text watcher, which shows the box and searches
                // again; the setVisibility call after both setText calls is what leaves the box
                // hidden.
                AddQueueActivity.this.queueNameEt.setText(s.getUserName());
                AddQueueActivity.this.queueTelEt.setText(s.getTel());
                memberBox.setVisibility(View.GONE);
            }
        });
    }

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every edit searches with the full current text of the field that changed, never with
            // both fields combined.
            memberBox.setVisibility(View.VISIBLE);
            memberBox.searchMember(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * 下拉列表选择监听器
     */
    AdapterView.OnItemSelectedListener itemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // position indexes desksTypes directly, which holds because setSpinner builds the
            // labels in the same order as that list.
            DesksTypeInfo dkTypeInfo = desksTypes.get(position);
            checkedDeskTypeId = dkTypeInfo.getRruleId();
            ((TextView) view).setTextColor(Color.WHITE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            checkedDeskTypeId = 0;
        }
    };

    @OnClick({R.id.quantity_minus_btn, R.id.quantity_plus_btn, R.id.queue_button_confirm, R.id.tit_back})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tit_back:// 返回
                finish();
                break;
            case R.id.quantity_minus_btn:// 人数--
                String minusQuantityStr = queuePeopleQuantityEt.getText().toString();
                // An empty field counts as 0; non-numeric text makes parseInt throw
                // NumberFormatException.
                int minusQuantity = minusQuantityStr.equals("") ? 0 : Integer.parseInt(minusQuantityStr);
                // Keeps the count from going below 0.
                if (minusQuantity > 0) {
                    queuePeopleQuantityEt.setText((minusQuantity - 1) + "");
                }
                break;
            case R.id.quantity_plus_btn:// 人数++
                String quantityStr = queuePeopleQuantityEt.getText().toString();
                // An empty field counts as 0, so pressing plus on an empty field gives 1.
                int quantity = (quantityStr.equals("") ? 0 : Integer.parseInt(quantityStr)) + 1;
                queuePeopleQuantityEt.setText(quantity + "");
                break;
            case R.id.queue_button_confirm:// 保存
                saveQueueMsg();
                break;
        }
    }

    /**
     * 保存排号信息
     */
    public void saveQueueMsg() {
        String name = queueNameEt.getText().toString();
        String tel = queueTelEt.getText().toString();
        String quantityStr = queuePeopleQuantityEt.getText().toString();
        String remark = queueRemarkEt.getText().toString();
        int quantity = quantityStr.equals("") ? 0 : Integer.parseInt(quantityStr);
        // The checks run in order and only the first failure is shown: name, phone, count, then
        // table category.
        if (name.equals("")) {
            Toast.makeText(context, "姓名不能为空", Toast.LENGTH_LONG).show();
        } else if (tel.equals("")) {
            Toast.makeText(context, "电话号码不能为空", Toast.LENGTH_LONG).show();
        } else if (quantity == 0) {
            Toast.makeText(context, "人数不能为0", Toast.LENGTH_LONG).show();
        } else if (checkedDeskTypeId == 0) {
            Toast.makeText(context, "请选择餐桌类型", Toast.LENGTH_LONG).show();
        } else {
            String mark = dbhelper.getRuleMarkById(checkedDeskTypeId);
            // A null mark means the selected category has no local rule, so nothing is saved or
            // printed.
            if (mark == null) {
                Toast.makeText(context, "请先下载餐桌类型", Toast.LENGTH_LONG).show();
            } else {
                // The queue id comes from the current millisecond time passed through
                // StringUtils.tentoThirtysix, and the same id becomes the print slip's order code.
                String qid = StringUtils.tentoThirtysix(System.currentTimeMillis() + "");
                //数据库保存排号信息   默认状态为1  排队中
                long tm = System.currentTimeMillis();
                QueueInfo qInfo = new QueueInfo();
                qInfo.setQueueId(qid);
                qInfo.setRemark(remark);
                qInfo.setName(name);
                qInfo.setTel(tel);
                qInfo.setNumberOfpeople(quantity);
                qInfo.setTime(tm);
                qInfo.setState(1);
                qInfo.setMark(mark);
                // searchLastQueueMark gives the last number used for this mark. For example, mark
                // A with last number 4 stores number 4 and shows A5 as the ticket.
                int number = dbhelper.searchLastQueueMark(qInfo);
                qInfo.setNumber(number);
                qInfo.setMarkNumber(mark + (number + 1));
                dbhelper.saveQueue(qInfo);
                //------打印排队信息------//
                PrintInfo info = new PrintInfo();
                info.setDesk(name + " " + quantity + "人");
                info.setTitle("排号单");
                info.setPhone(tel);
                info.setBody("您的号码：\n  " + qInfo.getMarkNumber());
                info.setPrintIp("-103");
                info.setOrderCode(qid);
                info.setTime(OtherUtil.getYMDHM(tm));
                info.setOper("到店排队");
                info.setType(6);
                // The slip is only stored here. sendToUp and sendToPrint are then signalled, the
                // latter with type 1 in the intent.
                helper.savePrint(info);
                OtherUtil.sendToUp(context);
                Intent intent = new Intent();
                intent.putExtra("type", 1);
                OtherUtil.sendToPrint(context, intent);
                // Only a successful save closes the screen; any failed check leaves it open with
                // the entered values.
                finish();
            }
        }
    }

    private void print() {
    }

    /**
     * 加载下拉框列表
     */
    public void setSpinner() {
        // When the list is null, no adapter or listener is set and checkedDeskTypeId stays 0, so
        // every save is refused with the choose-table message.
        desksTypes = dbhelper.getDeskTypeList();
        if (desksTypes != null) {
            String[] receiveStockStr = new String[desksTypes.size()];
            for (int i = 0; i < desksTypes.size(); i++) {
                String pNum = "(" + desksTypes.get(i).getNum() + "人)";
                // With systemVersion 3 the party-size suffix is dropped: a category named Hall
                // with num 4 shows as Hall(4人) otherwise and as Hall here.
                if (AppContext.systemVersion == 3) {
                    pNum = "";
                }
                receiveStockStr[i] = desksTypes.get(i).getNames() + pNum;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.my_spinner, receiveStockStr);
            adapter.setDropDownViewResource(R.layout.order_list_type);
            queueDeskTypeSpinner.setAdapter(adapter);
            queueDeskTypeSpinner.setOnItemSelectedListener(itemSelected);
        }
    }
}
