/*
 * Shows timer entries in a RecyclerView, one row per entry, and reports taps on a row's edit and
 * enable images back through OnItemClickListener. Each row's labels are built from app-level
 * string resources followed by the entry's own time and repeat text. The enable image shows the
 * entry's isEnable flag. The list is replaced whole through updateList, which rebinds every row.
 */
package com.smart.hlk_b50.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.aliyun.iot.ilop.demo.DemoApplication
import com.aliyun.iot.sw16nb.data.DeviceStateInfo
import com.elvitix.hlksw16nb.R

import java.util.ArrayList

class TimerInfoAdapter(
    var deviceList: ArrayList<DeviceStateInfo.TimerDataInfo>,
    var mContext: Context,
    var onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<TimerInfoAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        // Inflating with attachToRoot false lets the RecyclerView attach the row view itself.
        return ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_timer_info, viewGroup, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The action label is the timer prefix plus the open or close string, chosen by isOpen.
        holder.tvAction.text = DemoApplication.getInstance().getString(R.string.ding_shi2) +
                if (deviceList[position].isOpen) DemoApplication.getInstance().getString(R.string.da_kai) else DemoApplication.getInstance().getString(R.string.guan_bi)

        holder.tvTime.text = DemoApplication.getInstance().getString(R.string.shi_jian) + deviceList[position].getTimeInfo()
        holder.tvRepeat.text = DemoApplication.getInstance().getString(R.string.chon_fu) + deviceList[position].getWeekInfo()

        if (deviceList[position].isEnable) {
            holder.imgEnable.setImageResource(R.drawable.img_switch_open)
        } else {
            holder.imgEnable.setImageResource(R.drawable.img_switch_close)
        }

        holder.imgEdit.setOnClickListener {
            // adapterPosition is read when the click happens, so the reported index follows later
            // moves of the row.
            onItemClickListener.onSelectEditTimerClick(it, holder.adapterPosition)
        }

        holder.imgEnable.setOnClickListener {
            // Sends the opposite of the current flag as the wanted state; for example, an enabled
            // entry sends false. The adapter never changes isEnable itself, so the image changes
            // only when the list is rebound.
            onItemClickListener.onSelectSwitchEnableClick(it, holder.adapterPosition, deviceList[position].isEnable.not())
        }
    }

    /**
     * Stores the given list reference and redraws all rows, since no finer change notification is
     * made.
     */
    fun updateList(deviceList: ArrayList<DeviceStateInfo.TimerDataInfo>) {
        this.deviceList = deviceList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    interface OnItemClickListener {

        fun onSelectEditTimerClick(view: View, position: Int)

        /**
         * isWillSwitch is the enabled state the entry should move to.
         */
        fun onSelectSwitchEnableClick(view: View, position: Int, isWillSwitch: Boolean)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgEdit: ImageView = itemView.findViewById(R.id.imgEdit)
        var imgEnable: ImageView = itemView.findViewById(R.id.imgEnable)
        var tvAction: TextView = itemView.findViewById(R.id.tvAction)
        var tvTime: TextView = itemView.findViewById(R.id.tvTime)
        var tvRepeat: TextView = itemView.findViewById(R.id.tvRepeat)
    }
}
