/*
 * Lists DiscoverBLEDevInfo entries as rows from item_scan_dev, each labelled with the entry's
 * getStrMac() value. A tap on either the add icon or the whole row is reported as onSelectDevClick
 * with that row's current adapter position. The list given to the constructor is held by
 * reference, so entries the caller adds appear once the adapter is notified.
 */
package com.aliyun.iot.ilop.demo.page.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aliyun.iot.sw16nb.data.DiscoverBLEDevInfo;
import com.elvitix.hlksw16nb.R;

import java.util.ArrayList;

/**
 *documentation:低功耗蓝牙扫描设备列表适配器
 */
public class ScanDeviceListAdapter extends RecyclerView.Adapter<ScanDeviceListAdapter.SlideViewHolder> {

    private Context mContext;
    private OnSelectDevDataListener onSelectDevDataListener;

    /**
     * The empty list set here is replaced by the constructor argument.
     */
    private ArrayList<DiscoverBLEDevInfo> mList = new ArrayList<DiscoverBLEDevInfo>();

    public ScanDeviceListAdapter(Context context, ArrayList<DiscoverBLEDevInfo> list, OnSelectDevDataListener onSelectDevDataListener) {
        mContext = context;
        this.onSelectDevDataListener = onSelectDevDataListener;
        mList = list;
    }

    @Override
    public SlideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_scan_dev, parent, false);
        return new SlideViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SlideViewHolder slideViewHolder, int position) {

        String strName = mList.get(position).getStrMac();
        slideViewHolder.tvName.setText(strName);

        // The hasOnClickListeners check attaches each listener only once per holder, even when the
        // holder is recycled. This still reports the right row because the position is read at
        // click time, not bind time.
        if (!slideViewHolder.imgAdd.hasOnClickListeners()) {
            slideViewHolder.imgAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSelectDevDataListener.onSelectDevClick(slideViewHolder.getAdapterPosition());
                }
            });
        }

        // The same once-per-holder rule applies to the row container. Both taps lead to the same
        // callback.
        if (!slideViewHolder.rlParent.hasOnClickListeners()) {
            slideViewHolder.rlParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSelectDevDataListener.onSelectDevClick(slideViewHolder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Caches the name text, the add and icon images, and the row container of one inflated item.
     */
    public class SlideViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;
        private ImageView imgAdd, imgIcon;
        private RelativeLayout rlParent;

        private SlideViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            imgAdd = view.findViewById(R.id.imgAdd);
            imgIcon = view.findViewById(R.id.imgIcon);
            rlParent = view.findViewById(R.id.rlParent);
        }
    }

    /**
     * Gets the adapter position of the tapped row.
     */
    public interface OnSelectDevDataListener {
        void onSelectDevClick(int iPostion);
    }

}
