package com.aliyun.iot.ilop.demo.page.device.adddevice;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.elvitix.hlksw16nb.R;

import java.util.ArrayList;

/**
 * Rows of the devices found nearby: the device name (the product key while the name is unknown)
 * and the MAC address. The list is the caller's own, so changes to it need a notify call.
 */
public class BLEDiscoverAdapter extends RecyclerView.Adapter<BLEDiscoverAdapter.DiscoverViewHolder> {

    private Context mContext;
    private ArrayList<BLEDeviceInfo> mList;
    private OnItemClick onItemClick;

    public BLEDiscoverAdapter(Context context, ArrayList<BLEDeviceInfo> list) {
        mContext = context;
        mList = list;
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    @Override
    public DiscoverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_ble_discover, parent, false);
        return new DiscoverViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DiscoverViewHolder holder, int position) {
        DeviceInfo deviceInfo = mList.get(position).getDeviceInfo();
        String strName = deviceInfo.deviceName;
        if (strName == null || strName.equals("")) {
            strName = deviceInfo.productKey;
        }
        holder.tvName.setText(strName);
        holder.tvMac.setText(deviceInfo.mac);

        // Set once per holder; the position is read at click time so it stays current after reuse.
        if (!holder.itemView.hasOnClickListeners()) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClick != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        onItemClick.setOnItemClick(view, holder.getAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class DiscoverViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;
        private TextView tvMac;

        private DiscoverViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvMac = view.findViewById(R.id.tvMac);
        }
    }

    public interface OnItemClick {
        void setOnItemClick(View v, int position);
    }
}
