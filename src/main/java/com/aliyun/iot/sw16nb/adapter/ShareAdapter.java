/*
 * Binds ShareInfo entries to item_share rows, each showing the user alias, the binding time, the
 * user's role and, for non-administrator rows only, a cancel button. It reads the list it was
 * given directly, so the activity's in-place edits appear once updateList() or
 * notifyDataSetChanged() runs. A cancel click casts the context to ShareManagerInfoActivity and
 * calls cancelShare with that row's identity ID, so the adapter must be created with that
 * activity.
 */
package com.aliyun.iot.sw16nb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aliyun.iot.ilop.demo.DemoApplication;
import com.aliyun.iot.sw16nb.ShareManagerInfoActivity;
import com.aliyun.iot.sw16nb.data.ShareInfo;
import com.elvitix.hlksw16nb.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ShareAdapter extends BaseAdapter {
    private class ViewHolder {
        private TextView m_tvDeviceName;
        private TextView m_tvDeviceType;
        private TextView m_tvCancel;
        private TextView m_tvUserType;
    }
    ViewHolder holder;
    ShareInfo deviceInfo;
    Context con;
    int number = 0;
    ArrayList<ShareInfo> list = null;

    public ShareAdapter(ArrayList<ShareInfo> list, Context con) {

        this.list = list;

        this.con = con;

    }



    @Override
    public int getCount() {

        return list.size();

    }



    @Override
    public Object getItem(int position) {

        return list.get(position);

    }



    /**
     * Notifies only; the caller is expected to have changed the shared list in place.
     */
    public synchronized void updateList() {
        notifyDataSetChanged();
    }

    /**
     * Replaces the reference, after which the adapter no longer reads the list the caller held
     * before.
     */
    public synchronized void updateList(ArrayList<ShareInfo> new_list) {

        list = new_list;

        notifyDataSetChanged();

    }



    @Override

    public long getItemId(int position) {

        return position;

    }



    @Override

    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated only when there is no recycled view; recycled rows keep their
        // ViewHolder in the tag, which saves repeated findViewById calls. The holder field is
        // simply overwritten on each bind.
        if (convertView == null) {

            convertView = LayoutInflater.from(con).inflate(R.layout.item_share, null);
            holder = new ViewHolder();
            holder.m_tvDeviceName = convertView.findViewById(R.id.tvDeviceName);
            holder.m_tvDeviceType = convertView.findViewById(R.id.tvDeviceType);
            holder.m_tvCancel = convertView.findViewById(R.id.tvCancel);
            holder.m_tvUserType = convertView.findViewById(R.id.tvUserType);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }
        deviceInfo = list.get(position);

        holder.m_tvDeviceName.setText(DemoApplication.getInstance().getString(R.string.yong_hu) + deviceInfo.getIdentityAlias());
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The gmtModified value is formatted with the pattern yyyy-MM-dd HH:mm:ss and shown after
        // the binding-time label.
        String formatTime = df.format(deviceInfo.getGmtModified());
        holder.m_tvDeviceType.setText(DemoApplication.getInstance().getString(R.string.bangding_shijian) + formatTime);
        // owned=1	管理员，不可撤销
        // 其他	分享者
        if (list.get(position).getOwned() == 1){

            holder.m_tvUserType.setText(DemoApplication.getInstance().getString(R.string.guanli_yuan));
            holder.m_tvCancel.setVisibility(View.GONE);
        }else {

            holder.m_tvUserType.setText(DemoApplication.getInstance().getString(R.string.fenxiang_zhe));
            holder.m_tvCancel.setVisibility(View.VISIBLE);
        }

        // The listener is replaced on every bind and captures this call's position, so a recycled
        // row never revokes the entry it showed before.
        holder.m_tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String strID = list.get(position).getIdentityId();
                ((ShareManagerInfoActivity) con).cancelShare(strID);
            }
        });

        return convertView;

    }


}
