/*
 * Feeds a grid of desks where each cell shows the desk name, a background picked by order type and
 * a selected marker. Desks of type 1 also get a time line. The desk list can be set in the
 * constructor or replaced later with reDesks, which redraws the grid.
 */
package com.evsaria.OrderingConsole.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsaria.OrderingConsole.R;
import com.evsaria.OrderingConsole.managerData.info.DesksInfo;

import java.util.List;

public class GridDeskAdapter extends BaseAdapter {

    private Context context;
    private List<DesksInfo> listDesk;

    /**
     * Leaves listDesk null, so the grid shows no cells until reDesks supplies a list.
     */
    public GridDeskAdapter(Context context) {
        this.context = context;
    }

    public GridDeskAdapter(Context context, List<DesksInfo> listDesk) {
        this.context = context;
        this.listDesk = listDesk;
    }

    public void reDesks(List<DesksInfo> listDesk) {
        this.listDesk = listDesk;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero cells, which keeps getView from being called before a list is
        // set.
        return listDesk == null ? 0 : listDesk.size();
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
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_grid_desk, null);
            viewHolder = new ViewHolder();
            viewHolder.txtName = convertView.findViewById(R.id.itemgrid_desk_txt_name);
            viewHolder.txtTime = convertView.findViewById(R.id.itemgrid_desk_txt_time);
            viewHolder.imgSelected = convertView.findViewById(R.id.itemgrid_desk_img_selected);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DesksInfo desk = listDesk.get(position);
        viewHolder.txtName.setText(desk.getName());
        int state = desk.getState();
        int type = desk.getOrderType();
        // Order type 1 uses desk_back_d, type 2 uses desk_back_c and any other value uses
        // desk_back_k. Every branch sets a background, so a recycled cell never keeps an old one.
        if (type == 1) {
            convertView.setBackgroundResource(R.drawable.desk_back_d);
            viewHolder.txtTime.setText(desk.getOrderCode());
        } else if (type == 2) {
            convertView.setBackgroundResource(R.drawable.desk_back_c);
        } else {
            convertView.setBackgroundResource(R.drawable.desk_back_k);
        }
        // Visibility is set both ways because a recycled cell may still show the marker from the
        // desk it drew before.
        if (desk.isSelected()) {
            viewHolder.imgSelected.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imgSelected.setVisibility(View.GONE);
        }

        // Only type 1 desks show the time line, filled from getUseTime; other types hide it with
        // GONE so it takes no space in the cell.
        if (desk.getOrderType() == 1) {
            viewHolder.txtTime.setVisibility(View.VISIBLE);
            viewHolder.txtTime.setText(desk.getUseTime());
        } else {
            viewHolder.txtTime.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView txtName;
        TextView txtTime;
        ImageView imgSelected;
    }

}
