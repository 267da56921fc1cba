/*
 * ListView adapter over a list of commandBean that shows each row's cmd text and reuses row views
 * through a ViewHolder kept in the view's tag. The list is held by reference, so the caller's
 * edits appear after notifyDataSetChanged.
 */
package com.aliyun.iot.ilop.demo.page.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aliyun.iot.ilop.demo.page.bean.commandBean;
import com.elvitix.hlksw16nb.R;

import java.util.ArrayList;

/**
 * Rows of the saved commands, each showing the command text.
 */
public class CmdListAdapter extends BaseAdapter {

    /**
     * Holds the row's TextView so findViewById runs once per inflated row, not on every bind.
     */
    private class ViewHolder {
        private TextView tvCmd;
    }

    private Context mContext;
    private ArrayList<commandBean> listCmd;

    public CmdListAdapter(Context context, ArrayList<commandBean> listCmd) {
        this.mContext = context;
        this.listCmd = listCmd;
    }

    /**
     * Swaps in another list, after which edits to the old list no longer reach this adapter.
     */
    public void setCmds(ArrayList<commandBean> listCmd) {
        this.listCmd = listCmd;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Needs a non-null list from the constructor or setCmds.
        return listCmd.size();
    }

    @Override
    public Object getItem(int position) {
        return listCmd.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not commandBean.id, so it changes when earlier rows are
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows are inflated against parent without being attached; reused rows bring their
        // holder back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cmd_list, parent, false);
            holder = new ViewHolder();
            holder.tvCmd = (TextView) convertView.findViewById(R.id.tvCmd);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvCmd.setText(listCmd.get(position).cmd);
        return convertView;
    }
}
