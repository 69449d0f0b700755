/*
 * Lets the user fill a set meal and returns the result. The meal's groups of candidate dishes
 * arrive through the intent; the user picks dishes group by group, can attach a taste to each
 * pick, and gets the filled groups back. initData copies every group into setMealGroupsChoosed and
 * removes the automatically filled ones from setMealGroups. The group list and the candidate list
 * read setMealGroups, while the pinned summary list, the completion check and the result read
 * setMealGroupsChoosed. Both lists hold the same SetMealGroup objects, so a pick added through one
 * is visible through the other. initData must run before initViews, because the views read dishId,
 * the groups and the format strings it loads.
 */
package com.evsaria.OrderingConsole.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.Utils.LogAndToast;
import com.evsaria.OrderingConsole.Utils.StringUtils;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.DishInfo;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroup;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishCoosed;
import com.evsaria.OrderingConsole.managerData.info.SetMealGroupDishs;
import com.evsaria.OrderingConsole.managerUI.BaseActivity;
import com.evsaria.OrderingConsole.myView.PinnedSectionListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks on the title back button and the confirm button; clicks in all three lists go
 * through the shared onListItemClick field instead.
 */
public class SetMealActivity extends BaseActivity implements View.OnClickListener{
    private Context context;
    private DatabaseHelper dbHelper;
    private TextView needChoose;
    private TextView nowChoose;
    private TextView setMealName;
    /**
     * Sub-dish id of the summary row clicked last. It is kept while the taste screen is open so
     * that onActivityResult can find the pick to update.
     */
    private long choosedDishId;
    private ListView groupDishsListView;
    private ListView groupsListView;
    private PinnedSectionListView pinnedSectionListView;
    private GroupDishAdapter groupDishAdapter;
    private SimpleAdapter simpleAdapter;
    /**
     * Groups shown in the group list. initData removes the automatically filled ones, so a
     * position here may not match the same group's position in setMealGroupsChoosed.
     */
    private List<SetMealGroup> setMealGroups;
    /**
     * Every received group in its original order, automatically filled ones included. The summary
     * shows this list, allGroupChooseOver checks it and the confirm button returns it.
     */
    private List<SetMealGroup> setMealGroupsChoosed;

    private long dishId;
    /**
     * Holds the position in setMealGroups of the group clicked last, not a group id; showHint
     * indexes the list with it.
     */
    private int currentGroupId;
    /**
     * Both format strings are loaded once in initData and used by the adapters: format_unit for
     * quantity and unit, format_slash for chosen and required counts.
     */
    private static String format_unit;
    private static String format_slash;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.set_meal_activity);
        context = this;
        dbHelper = new DatabaseHelper(context);
        initData();
        initViews();
    }
    private void initViews(){
        TextView title = ((TextView) findViewById(R.id.tit_txt));
        title.setText("套餐");
        Button back = (Button) findViewById(R.id.tit_back);
        back.setOnClickListener(this);
        Button ok = (Button) findViewById(R.id.td_ok);
        ok.setOnClickListener(this);

        needChoose = (TextView) findViewById(R.id.need_choose);
        nowChoose = (TextView) findViewById(R.id.now_choose);

        setMealName = (TextView) findViewById(R.id.setmeal_name);
        // Looks up the set meal dish itself by the id from the intent, to build the heading over
        // the lists.
        DishInfo info =dbHelper.getDishById((int) dishId);
        setMealName.setText(info.getName()+"-"+"分类");

        pinnedSectionListView=(PinnedSectionListView)findViewById(R.id.selected_listview);
        simpleAdapter=new SimpleAdapter();
        pinnedSectionListView.setAdapter(simpleAdapter);
        pinnedSectionListView.setOnItemClickListener(onListItemClick);

        groupsListView = (ListView) findViewById(R.id.set_meal_group);
        groupsListView.setAdapter(new GroupAdapter());
        // Only highlights the first row, so the forced click below is still needed to load that
        // group's candidates.
        groupsListView.setItemChecked(0,true);
        groupsListView.setOnItemClickListener(onListItemClick);

        groupDishsListView = (ListView) findViewById(R.id.set_meal_group_dish);
        groupDishAdapter = new GroupDishAdapter();
        groupDishsListView.setAdapter(groupDishAdapter);
        groupDishsListView.setOnItemClickListener(onListItemClick);
        //这里需要触发点击事件
        groupsListView.performItemClick(groupsListView,0,0);
        // Builds the summary after initData has placed the automatic picks, so they are listed
        // from the start.
        simpleAdapter.changeData();
    }

    private void initData(){
        format_unit=context.getResources().getString(R.string.num_unit);
        format_slash=getResources().getString(R.string.fromat_slash);
        // dishId is 0 when the intent carries no dish id.
        dishId = getIntent().getLongExtra("dish_id", 0);
        setMealGroups = (List<SetMealGroup>) getIntent().getSerializableExtra("set_meal_groups");
        setMealGroupsChoosed = new ArrayList<>(setMealGroups.size());

        List<SetMealGroup> notCanChoose = new ArrayList<>(5);
        // Each group is added to the result list and gets an empty pick list sized to its required
        // count. When the required count equals the contained count, every candidate is picked at
        // once, using the same reckon test as the candidate click handler.
        for (SetMealGroup sg : setMealGroups){
            LogAndToast.i("group_name "+sg.getGroupName());
            setMealGroupsChoosed.add(sg);
            sg.setChoosedDishes(new ArrayList<SetMealGroupDishCoosed>(sg.getSelectedNum()));

            if(sg.getSelectedNum() == sg.getContainNum()){
                notCanChoose.add(sg);
                for (SetMealGroupDishs sgd : sg.getCanChoosedDishes()){
                    if(sgd.getReckon()==-1|| sgd.getReckon()>= sgd.getDishNum()){
                        sg.getChoosedDishes().add(generateDishCoosed(sgd));
                    }else{
                        LogAndToast.i("菜品数量不足");
                        // finish() only asks the activity to close; the loop keeps running and
                        // later candidates and groups are still processed.
                        finish();
                    }
                }
            }
        }
        // Removal runs after the loop instead of inside the for-each over the same list. The
        // removed groups stay in setMealGroupsChoosed together with their picks.
        for (SetMealGroup sg : notCanChoose){
            setMealGroups.remove(sg);
        }
    }

    /**
     * Copies one candidate into a pick. dishId is the set meal's id held by the activity.
     * subDishId names the chosen dish and is the key that isSelected, addDishesToGroup and
     * getChooseSetMealByDishId compare.
     */
    private SetMealGroupDishCoosed generateDishCoosed(SetMealGroupDishs smgd){
        SetMealGroupDishCoosed sc = new SetMealGroupDishCoosed();
        sc.setGroupId(smgd.getGroupId());
        sc.setDishId(dishId);
        sc.setDishName(smgd.getDishName());
        sc.setDishNum(smgd.getDishNum());
        sc.setSubDishId(smgd.getSubDishId());
        sc.setUnitName(smgd.getUnitName());
        return sc;
    }
    /**
     * Shows how many dishes the current group requires, with that number colored red, then
     * refreshes the chosen count. The span covers the first place the number's text appears in the
     * formatted string. For example, a required count of 3 colors the first "3" in the result.
     */
    private void showHint(){
        if(setMealGroups!=null){
            SetMealGroup setMealGroup = setMealGroups.get(currentGroupId);
            String formatCanChoose=getResources().getString(R.string.need_choose);
            String need_num_str=String.valueOf(setMealGroup.getSelectedNum());
            String need_choose_str=String.format(formatCanChoose,need_num_str);

            SpannableStringBuilder mSpannableStringBuilder=new SpannableStringBuilder(need_choose_str);
            mSpannableStringBuilder.setSpan(new ForegroundColorSpan(0xffff0000), need_choose_str.indexOf(need_num_str),
                    need_choose_str.indexOf(need_num_str) + need_num_str.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            needChoose.setText(mSpannableStringBuilder);
            showNowChoose(setMealGroup.getGroupId());
        }

    }

    /**
     * Finds the group by id in setMealGroupsChoosed, not by position, because that list still
     * holds the automatically filled groups and its positions differ. Nothing changes when no
     * group has the id.
     */
    private void showNowChoose(long groupId){
        if(setMealGroupsChoosed!=null) {
            SetMealGroup nowChooseSMG = null;
            for (SetMealGroup sg : setMealGroupsChoosed) {
                if (sg.getGroupId() == groupId) {
                    nowChooseSMG = sg;
                    break;
                }
            }
            if (nowChooseSMG != null) {
                String formatNowChoose = getResources().getString(R.string.now_choose);
                String need_num_str = String.valueOf(nowChooseSMG.getChoosedDishes().size());
                String need_choose_str = String.format(formatNowChoose, need_num_str);

                SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder(need_choose_str);
                mSpannableStringBuilder.setSpan(new ForegroundColorSpan(0xffff0000), need_choose_str.indexOf(need_num_str),
                        need_choose_str.indexOf(need_num_str) + need_num_str.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                nowChoose.setText(mSpannableStringBuilder);
            }
        }
    }

    /**
     * Returns true when the candidate's sub-dish id is among the picks of the group with the same
     * group id. GroupDishAdapter uses it to color rows.
     */
    private boolean isSelected(SetMealGroupDishs setMealGroupDish){
        SetMealGroup setMealGroup = null;
        for (SetMealGroup sg : setMealGroupsChoosed){
            if(sg.getGroupId() == setMealGroupDish.getGroupId()){
                setMealGroup = sg;
                break;
            }
        }
        if(setMealGroup != null){
            for (SetMealGroupDishCoosed smgdc : setMealGroup.getChoosedDishes()){
                if(smgdc.getSubDishId() == setMealGroupDish.getSubDishId()){
                    return true;
                }
            }
        }
        return false;
    }
    //往对应的组内添加菜品，如果选中的数量和组内需要配置的数量一样，去除第一个，追加到末尾
    private boolean addDishesToGroup(SetMealGroupDishs setMealGroupDish){
        SetMealGroup setMealGroup = null;
        for (SetMealGroup sg : setMealGroupsChoosed){
            if(sg.getGroupId() == setMealGroupDish.getGroupId()){
                setMealGroup = sg;
                break;
            }
        }

        if(setMealGroup != null) {
            boolean isSelected=false;
            for (SetMealGroupDishCoosed smgc : setMealGroup.getChoosedDishes()) {
                if (smgc.getSubDishId() == setMealGroupDish.getSubDishId()) {
                    isSelected=true;
                    break;
                }
            }
            // For example, with a required count of 2 and picks [A, B], clicking C drops A and
            // leaves [B, C]. Clicking B changes nothing and returns false, so the caller skips the
            // refresh.
            if(!isSelected) {
                if (setMealGroup.getChoosedDishes().size() == setMealGroup.getSelectedNum()) {
                    setMealGroup.getChoosedDishes().remove(0);
                }
                setMealGroup.getChoosedDishes().add(generateDishCoosed(setMealGroupDish));
                return true;
            }
        }
        // Also returns false when no group in setMealGroupsChoosed has the candidate's group id.
        return false;
    }

    /**
     * Every group, automatic ones included, must hold exactly its required count. With no groups
     * at all the result is true.
     */
    private boolean  allGroupChooseOver(){
        for (SetMealGroup sg : setMealGroupsChoosed){
            if(sg.getSelectedNum() != sg.getChoosedDishes().size()){
                return false;
            }
        }
        return true;
    }
    /**
     * Searches the picks of every group by sub-dish id and returns the first match, or null when
     * nothing matches. The parameter hides the dishId field inside this method.
     */
    private SetMealGroupDishCoosed getChooseSetMealByDishId(long dishId){
        for (SetMealGroup smg : setMealGroupsChoosed){
            for (SetMealGroupDishCoosed smgds : smg.getChoosedDishes()){
                if(smgds.getSubDishId() == dishId){
                    return smgds;
                }
            }
        }
        return null;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 908://口味返回数据处理
                // Request 908 is the taste screen opened from a summary dish row. A non-empty
                // returned taste is stored on the remembered pick and the summary is rebuilt; a
                // missing or empty taste changes nothing.
                if(data!=null){
                    String taste = data.getStringExtra("taste");
                    if(!StringUtils.isEmpty(taste)) {//刷新数据
                        SetMealGroupDishCoosed smgc = getChooseSetMealByDishId(choosedDishId);
                        smgc.setDishTaste(taste);
                        simpleAdapter.changeData();
                        LogAndToast.i("kouwei ---" + taste);
                    }
                }
                break;
        }
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.tit_back:
                finish();
                break;
            case R.id.td_ok:
                // Closes only when every group is complete. The result carries count "1", an empty
                // taste and the whole setMealGroupsChoosed list, under result code 909.
                if(allGroupChooseOver()){
                    Intent intent = new Intent();
                    intent.putExtra("count", "1");
                    intent.putExtra("taste", "");
                    intent.putExtra("meal_group_dishes", (Serializable) setMealGroupsChoosed);
                    setResult(909, intent);
                    finish();
                }else{
                    Toast.makeText(this,"请确认套餐是否配置完成!",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * One listener serves all three lists and branches on the id of the list that was clicked.
     */
    public AdapterView.OnItemClickListener onListItemClick=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch(parent.getId()){
                case R.id.set_meal_group:
                    // The size check covers the forced click from initViews when every group was
                    // filled automatically and the list is empty.
                    if(setMealGroups.size()>0){
                        SetMealGroup sg = setMealGroups.get(position);
                        if(sg != null){
                            currentGroupId = position;
                            showHint();
                            groupDishAdapter.changeData(sg.getGroupId());
                        }
                    }
                    break;
                case R.id.set_meal_group_dish:
                    SetMealGroupDishs sgd = (SetMealGroupDishs) groupDishAdapter.getItem(position);
                    if(sgd != null){
                        // Here the reckon must be at least the dish number, unless it
                        // is -1.
                        if(sgd.getReckon()==-1|| sgd.getReckon()>= sgd.getDishNum()) {
                            // The views refresh only when a pick actually changed: candidate
                            // backgrounds, summary rows and the chosen count.
                            if(addDishesToGroup(sgd)){
                                groupDishAdapter.notifyDataSetChanged();
                                simpleAdapter.changeData();
                                showNowChoose(sgd.getGroupId());
                            }
                        }else{
                            LogAndToast.i("菜品数量不足,请选择其他菜品");
                        }
                    }
                    break;
                case R.id.selected_listview:
                    Item item=(Item)(pinnedSectionListView.getAdapter()).getItem(position);
                    // Clicks on group header rows are ignored. A dish row opens MenuSetActivity
                    // for taste only, and choosedDishId records which pick to update when the
                    // result comes back.
                    if(item.type==Item.DISH) {
                        int dishId=(int)item.dishId;
                        choosedDishId=dishId;
                        Intent intent = new Intent(context, MenuSetActivity.class);
                        intent.putExtra("dishId", dishId);
                        intent.putExtra("is_only_tatse",true);
                        startActivityForResult(intent, 908);
                    }
                    break;
            }
        }
    };

    /**
     * Lists the candidates of one group. changeData finds the group by id in setMealGroups and
     * uses its candidate list; if no group matches, the previous list stays shown.
     */
    private class GroupDishAdapter extends BaseAdapter{
        private List<SetMealGroupDishs> setMealGroupDishses;

        public void changeData(long groupId){
            for(SetMealGroup sg : setMealGroups){
                if(sg.getGroupId() == groupId){
                    setMealGroupDishses = sg.getCanChoosedDishes();
                    break;
                }
            }
            this.notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            // The list is empty until changeData has run once.
            return  setMealGroupDishses == null ? 0 : setMealGroupDishses.size();
        }

        @Override
        public Object getItem(int position) {
            return setMealGroupDishses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private  class GViewHolder{
            TextView dishName;
            TextView numUnit;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.set_meal_group_dish_item, null);
                vh = new GViewHolder();
                vh.dishName = (TextView) convertView.findViewById(R.id.dish_name);
                vh.numUnit = (TextView) convertView.findViewById(R.id.dish_num_unit);
                convertView.setTag(vh);
            } else {
                vh = (GViewHolder) convertView.getTag();
            }
            SetMealGroupDishs setMealDishes = setMealGroupDishses.get(position);
            if(setMealDishes != null) {
                vh.dishName.setText(setMealDishes.getDishName());
                vh.numUnit.setText(String.format(format_unit, setMealDishes.getDishNum(), setMealDishes.getUnitName()));
                // The background is set in both branches because rows are recycled and would
                // otherwise keep the color of a previous row.
                if(isSelected(setMealDishes)){
                    convertView.setBackgroundColor(getResources().getColor(R.color.selected_dish));
                }else{
                    convertView.setBackgroundColor(getResources().getColor(R.color.white));
                }
            }
                return  convertView;
        }
    }

    /**
     * Lists group names straight from setMealGroups, so its positions are the ones the click
     * handler uses to index that list.
     */
    private class GroupAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return  setMealGroups.size();
        }

        @Override
        public Object getItem(int position) {
            return setMealGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class GViewHolder{
            TextView groupName;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.set_meal_group_item, null);
                vh = new GViewHolder();
                // The inflated item layout is itself the TextView, so no child lookup is needed.
                vh.groupName = (TextView) convertView;
                convertView.setTag(vh);
            } else {
                vh = (GViewHolder) convertView.getTag();
            }
            SetMealGroup setMealGroup = setMealGroups.get(position);
            if(setMealGroup != null) {
                vh.groupName.setText(setMealGroup.getGroupName());

            }
            return  convertView;
        }
    }
    /**
     * One summary row. The constructor used fixes its type as a group header or a dish row, and
     * only that kind's fields are set.
     */
    private static class Item {
        public static final int DISH = 0;
        public static final int GROUP = 1;

        public final int type;
        private long dishId;
        public String dishName;
        public String numUnit;
        public String unitName;
        public String taste;
        public String groupName;
        public int nowChooseNum;
        public int minChooseNum;

        public Item(String groupName, int nowChooseNum, int minChooseNum) {
            type = GROUP;
            this.groupName = groupName;
            this.nowChooseNum = nowChooseNum;
            this.minChooseNum = minChooseNum;
        }

        public Item(long dishId, String dishName, String numUnit,String unitName, String taste) {
            type = DISH;
            this.dishId = dishId;
            this.dishName = dishName;
            this.numUnit = numUnit;
            this.unitName = unitName;
            this.taste = taste;
        }
        @Override
        public String toString() {
            // Dish rows have no group name, so they print as null.
            return groupName;
        }
    }

    /**
     * Feeds the pinned summary list a flat sequence in which each group header is followed by its
     * picks. PinnedSectionListView keeps GROUP rows pinned through isItemViewTypePinned.
     */
    private class SimpleAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter{
        private final int DISH_COLOR=R.color.text_color_meal;
        private final int GROUP_COLOR=R.color.main_blue;
        private List<Item> items;

        protected void prepareSections(int sectionsNumber) {
        }

        protected void onSectionAdded(final Item section, final int sectionPosition) {
        }

        /**
         * Rebuilds the rows from scratch on every call. For example, a group Drinks requiring 2
         * with the single pick Tea becomes a header showing 1 of 2, followed by a Tea row. The row
         * count is therefore the number of groups plus the number of picks.
         */
        private void generateData(){
            if(items==null)
                items=new ArrayList<>();
            items.clear();
            for(SetMealGroup sg : setMealGroupsChoosed){
                items.add(new Item(sg.getGroupName(),sg.getChoosedDishes().size(),sg.getSelectedNum()));
                for(SetMealGroupDishCoosed sgd : sg.getChoosedDishes()){
                    items.add(new Item(sgd.getSubDishId(),sgd.getDishName(),String.valueOf(sgd.getDishNum()),sgd.getUnitName(),sgd.getDishTaste()));
                }
            }
        }
        public void changeData(){
            generateData();
            this.notifyDataSetChanged();
        }
        @Override
        public int getCount() {
           return items==null? 0 : items.size();
        }

        @Override
        public Item getItem(int position) {
            return items==null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private  class GDViewHolder{
            TextView Name;
            TextView numUnit;
            TextView taste;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GDViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.set_meal_group_dish_item, null);
                vh = new GDViewHolder();
                vh.Name = (TextView) convertView.findViewById(R.id.dish_name);
                vh.numUnit = (TextView) convertView.findViewById(R.id.dish_num_unit);
                vh.taste=(TextView) convertView.findViewById(R.id.dish_taste);
                convertView.setTag(vh);
            } else {
                vh = (GDViewHolder) convertView.getTag();
            }

            Item item=getItem(position);
            if(item!= null) {
                if (item.type==Item.GROUP) {
                    vh.Name.setText(item.groupName);
                    vh.Name.setTextColor(parent.getResources().getColor(GROUP_COLOR));
                    convertView.setBackgroundResource(R.drawable.item_setmeal_group_bg);
                    vh.numUnit.setText(String.format(format_slash, item.nowChooseNum, item.minChooseNum));
                    // Header rows hide the taste text.
                    vh.taste.setVisibility(View.GONE);
                }else if(item.type==Item.DISH) {
                    // A recycled view may come from a header row that hid the taste, so dish rows
                    // make it visible again.
                    vh.numUnit.setVisibility(View.VISIBLE);
                    vh.taste.setVisibility(View.VISIBLE);
                    vh.Name.setText(item.dishName);
                    vh.Name.setTextColor(parent.getResources().getColor(DISH_COLOR));
                    vh.numUnit.setText(String.format(format_unit, item.numUnit,item.unitName));
                    vh.taste.setText(item.taste);
                    convertView.setBackgroundResource(R.drawable.item_white_blue);
                }
            }
            return  convertView;
        }

       @Override
       public int getViewTypeCount() {
           // Two view types, matching the DISH (0) and GROUP (1) values from getItemViewType, so a
           // recycled view is only reused for a row of its own kind.
           return 2;
       }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).type;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == Item.GROUP;
        }
    }


}
