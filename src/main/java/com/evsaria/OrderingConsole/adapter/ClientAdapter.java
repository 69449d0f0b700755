/*
 * Backs a member list with a single chosen row. reflesh replaces the rows and marks the first one,
 * and refleshImg moves the mark. getView draws each member's name, phone, level, balance and
 * points beside a checked or unchecked image. The rows and the listboo selection array are kept
 * apart, so only refleshImg rebuilds the array, whether it is called directly or through a
 * non-empty reflesh. Every change ends in notifyDataSetChanged so the attached view redraws.
 */
package com.evsaria.OrderingConsole.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.managerData.info.MemberInfo;

import java.util.ArrayList;
import java.util.List;

public class ClientAdapter extends BaseAdapter {
    /**
     * Starts empty; after reflesh it is the caller's own list object, so refleshaddall and
     * refleshclearall also change that list.
     */
    private List<MemberInfo> list;
    /**
     * One chosen flag per row, sized when refleshImg last ran; null until the first such call.
     */
    private  boolean [] listboo;
    private  Context context;
    private LayoutInflater inflater = null;
    public ClientAdapter(Context context) {
        this.context= context;
        list=new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MemberInfo getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A recycled row already carries its ViewHolder in its tag, so the child lookups run only
        // when a row is first inflated.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = inflater.inflate(R.layout.client_listview_item,null);
            vh.name=(TextView)convertView.findViewById(R.id.member_name);
            vh.phone=(TextView)convertView.findViewById(R.id.member_phone);
            vh.role=(TextView)convertView.findViewById(R.id.member_role);
            vh.balance=(TextView)convertView.findViewById(R.id.member_balance);
            vh.integral=(TextView)convertView.findViewById(R.id.member_integral);
            vh.selectView=(ImageView) convertView.findViewById(R.id.member_choose_img);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // items appended later have no selection entry
        if (listboo!=null && position < listboo.length) {
            if (listboo[position]) {
                vh.selectView.setBackgroundResource(R.drawable.checked);
            } else {
                vh.selectView.setBackgroundResource(R.drawable.unchecked);
            }
        }else{
            vh.selectView.setBackgroundResource(R.drawable.unchecked);
        }
        vh.name.setText(list.get(position).getMemberName());
        vh.phone.setText(list.get(position).getTel());
        vh.role.setText(list.get(position).getLevelName());
        vh.balance.setText(list.get(position).getMemberBalance()+"");
        vh.integral.setText(list.get(position).getMemberIntegral()+"");
        return convertView;
    }

    private class ViewHolder {
        TextView name;    //会员名
        TextView phone;        //手机号码
        TextView role;    //等级
        TextView balance;    //余额
        TextView integral;       //积分
        ImageView selectView;//是否选中


    }
    /**
     * A null argument becomes an empty list, and a non-empty one also selects position 0, so three
     * members give listboo {true, false, false}. An empty or null argument leaves the previous
     * listboo in place.
     */
    public void reflesh(List<MemberInfo> moreinfo) {
        this.list=moreinfo!=null?moreinfo:new ArrayList<MemberInfo>();
        if (moreinfo!=null&&moreinfo.size()!=0)
            refleshImg(0);
        notifyDataSetChanged();
    }
    /**
     * Rebuilds listboo at the current row count with only pos set, so exactly one row is checked.
     * pos must lie between 0 and size - 1 or the array store throws, which includes any call while
     * the list is empty.
     */
    public  void  refleshImg(int pos){
        listboo=new boolean[list.size()];
        for (int i = 0; i<list.size(); i++) {
            listboo[i]=false;
        }
        listboo[pos]=true;
        notifyDataSetChanged();
    }

    /**
     * Appends without resizing listboo, so the new rows stay unchecked until refleshImg runs
     * again.
     */
    public void refleshaddall(List<MemberInfo> moreInfo) {
        list.addAll(moreInfo);
        notifyDataSetChanged();
    }
    public void refleshclearall() {
        list.clear();
        notifyDataSetChanged();
    }
}
