/*
 * Shows a list of DeviceInfoBean entries as rows inflated from wifi_device_panel, each with the
 * nickname plus a status string and the device name, and dims rows whose status is not 1. Taps and
 * long presses on a row, and presses on its sort icon, go to OnSelectDevDataListener with the
 * row's current adapter position. The adapter also implements ItemTouchStatus, so a drag helper
 * can swap or remove entries in the same list the caller passed in. The RecyclerView is notified
 * after each such change.
 */
package com.aliyun.iot.ilop.demo.page.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aliyun.iot.ilop.demo.page.adapter.recyclerviewhelp.ItemTouchStatus;
import com.aliyun.iot.ilop.demo.page.bean.DeviceInfoBean;
import com.aliyun.iot.ilop.demo.page.ilopmain.MainActivity;
import com.elvitix.hlksw16nb.R;

import java.util.Collections;
import java.util.List;

/**
 * documentation: RecyclerView的Adapter
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.RecyclerViewHolder> implements ItemTouchStatus {

    /**
     * The caller's own list instance is kept, not a copy, so swaps and removals made here are
     * visible to the caller.
     */
    private List<DeviceInfoBean> mDataList;
    private OnSelectDevDataListener onSelectDevDataListener;


    public RecyclerViewAdapter(List<DeviceInfoBean> dataList, OnSelectDevDataListener onSelectDevDataListener) {
        mDataList = dataList;
        this.onSelectDevDataListener = onSelectDevDataListener;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.wifi_device_panel, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, int position) {

        String strOnline = "";
        // Status 1 selects the zai_xian string and full opacity; any other value selects li_xian
        // and alpha 0.7. Both branches set alpha because a recycled holder may still carry the
        // previous row's value.
        if (mDataList.get(position).getStatus() == 1) {
            strOnline = MainActivity.getInstance().getString(R.string.zai_xian);
            holder.setAlpha(1.0f);
        } else {
            strOnline = MainActivity.getInstance().getString(R.string.li_xian);
            holder.setAlpha(0.7f);
        }

        holder.mNameTv.setText(mDataList.get(position).getNickName() + "(" + strOnline + ")");
        holder.mTypeTv.setText(mDataList.get(position).getDeviceName());

        // Listeners are set again on every bind and replace the earlier ones. They read
        // getAdapterPosition() when the event fires instead of capturing position, so a row moved
        // by dragging reports its current index.
        holder.rlParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectDevDataListener.onControlDevClick(holder.getAdapterPosition());
            }
        });

        holder.rlParent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onSelectDevDataListener.onEditDevClick(holder.getAdapterPosition());
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }
        });

        holder.mImageViewSort.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onSelectDevDataListener.onSortDevClick(holder.getAdapterPosition(), true);
                // Returning false leaves the long press unconsumed on the sort icon.
                return false;
            }

        });

        // ACTION_DOWN reports sorting on (true), and ACTION_UP or ACTION_CANCEL reports it off
        // (false), so each touch gives the listener a start and an end. Returning false keeps
        // normal view handling, including the long-click above.
        holder.mImageViewSort.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onSelectDevDataListener.onSortDevClick(holder.getAdapterPosition(), true);
                }

                if (event.getAction() == event.ACTION_UP || event.getAction() == event.ACTION_CANCEL) {
                    onSelectDevDataListener.onSortDevClick(holder.getAdapterPosition(), false);
                }

                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Only the two entries are exchanged, so moving from 2 to 3 swaps items 2 and 3.
        // notifyItemMoved then tells the view about the same move.
        Collections.swap(mDataList, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public boolean onItemRemove(int position) {
        // The entry is removed before notifying, so getItemCount already returns the smaller size
        // when the view asks.
        mDataList.remove(position);
        notifyItemRemoved(position);
        return true;
    }


    /**
     * Looks up each child view once per inflated row, so binds reuse the references.
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder {

        TextView mTextView;
        TextView mNameTv;
        TextView mTypeTv;
        TextView mStatusTv;

        ImageView mImageView;
        ImageView mImageViewSort;
        RelativeLayout rlParent;


        public RecyclerViewHolder(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(R.id.textView);
            mNameTv = (TextView) itemView.findViewById(R.id.device_panel_name);
            mTypeTv = (TextView) itemView.findViewById(R.id.device_panel_type);
            mStatusTv = (TextView) itemView.findViewById(R.id.device_panel_status);
            mImageView = (ImageView) itemView.findViewById(R.id.iv_image);
            mImageViewSort = (ImageView) itemView.findViewById(R.id.iv_sort);
            rlParent = (RelativeLayout) itemView.findViewById(R.id.rlParent);

        }

        /**
         * Applies one alpha to the name, type and status texts and the image. The sort icon and
         * the row container keep their own alpha.
         */
        public void setAlpha(float fAlpha) {
            mNameTv.setAlpha(fAlpha);
            mTypeTv.setAlpha(fAlpha);
            mStatusTv.setAlpha(fAlpha);
            mImageView.setAlpha(fAlpha);

        }
    }

    /**
     * Receives positions taken at event time. bSort is true when a sort press starts and false
     * when it ends.
     */
    public interface OnSelectDevDataListener {
        void onControlDevClick(int iPostion);

        void onEditDevClick(int iPostion);

        void onSortDevClick(int iPostion, boolean bSort);
    }
}
