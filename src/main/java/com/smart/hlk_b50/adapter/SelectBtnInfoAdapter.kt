/*
 * Lists DeviceStateInfo.ButtonState entries as numbered rows with the button name, a work-mode
 * icon and two toggles, one for selection and one for the switch. Tapping a toggle flips the
 * matching flag (isSelectScene or isOpenScene) on the list item in place. The adapter then calls
 * notifyItemChanged, which rebinds the row so its images match the new flag. No listener is held,
 * so the caller learns the result by reading the flags back from the list it passed in.
 */
package com.smart.hlk_b50.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.aliyun.iot.sw16nb.data.DeviceStateInfo
import com.elvitix.hlksw16nb.R

import java.util.ArrayList

class SelectBtnInfoAdapter(deviceList: ArrayList<DeviceStateInfo.ButtonState>,
                           mContext: Context
) : RecyclerView.Adapter<SelectBtnInfoAdapter.ViewHolder>() {

    /**
     * The empty list is replaced in init by the constructor's list, so the toggles below write
     * into the caller's own ButtonState objects.
     */
    var deviceList = ArrayList<DeviceStateInfo.ButtonState>()
    lateinit var mContext: Context

    init {
        this.deviceList = deviceList
        this.mContext = mContext
    }

    interface OnItemClickListener{
        fun onSelectNewDevClick(view: View, position: Int, isWillSelect: Boolean)
        fun onSelectEditDevClick(view: View, position: Int)
        fun onSwitchDevClick(view: View, position: Int, isWillSwitch: Boolean)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_select_btn, parent, false)
        return ViewHolder(view)
    }

    /**
     * Every image is set on each bind because recycled holders still carry images from the row
     * they showed before.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // On every bind here the checkbox is visible and the edit icon is hidden.
        holder.imgSelect.visibility = View.VISIBLE
        holder.imgEdit.visibility = View.GONE

        if (deviceList[position].isSelectScene){
            holder.imgSelect.setImageResource(R.drawable.checkbox_pressed)
        }else{
            holder.imgSelect.setImageResource(R.drawable.checkbox_normal)
        }

        if (deviceList[position].isOpenScene){
            holder.imgSwitch.setImageResource(R.drawable.img_switch_open)
        }else{
            holder.imgSwitch.setImageResource(R.drawable.img_switch_close)
        }

        // Numbering starts at one, so position 0 shows "No.1：" with a full-width colon.
        holder.tvNumber.text = "No." + (position+1) + "："
        holder.tvBtnName.text = deviceList[position].strBtnName.toString()

        // All three mode icons are reset to their false images first. Exactly one is then switched
        // to true: IWorkModel_DianDong lights imgDD, IWorkModel_DingShi lights imgDS, and any
        // other value lights imgMR.
        holder.imgMR.setImageResource(R.drawable.img_default_false)
        holder.imgDD.setImageResource(R.drawable.img_icon_dd_false)
        holder.imgDS.setImageResource(R.drawable.img_icon_ds_false)

        if (deviceList[position].strWorkModel == DeviceStateInfo.ButtonState.IWorkModel_DianDong){
            holder.imgDD.setImageResource(R.drawable.img_icon_dd_true)
        }else if (deviceList[position].strWorkModel == DeviceStateInfo.ButtonState.IWorkModel_DingShi){
            holder.imgDS.setImageResource(R.drawable.img_icon_ds_true)
        }else{
            holder.imgMR.setImageResource(R.drawable.img_default_true)
        }

        // The handler uses the position from this bind. notifyItemChanged rebinds the row, which
        // redraws the checkbox from the flipped flag.
        holder.imgSelect.setOnClickListener {
            deviceList[position].isSelectScene = !deviceList[position].isSelectScene
            notifyItemChanged(position)
        }

        // A tap anywhere on the row toggles selection, the same as tapping the checkbox.
        holder.llParent.setOnClickListener {
            deviceList[position].isSelectScene = !deviceList[position].isSelectScene
            notifyItemChanged(position)
        }

        // The switch flips isOpenScene on its own and leaves isSelectScene unchanged.
        holder.imgSwitch.setOnClickListener {
            deviceList[position].isOpenScene = !deviceList[position].isOpenScene
            notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    /**
     * Looks up all nine views once per inflated row, including imgEdit, which onBindViewHolder
     * always hides.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var imgSelect: ImageView
        lateinit var tvNumber: TextView
        lateinit var tvBtnName: TextView
        lateinit var imgMR: ImageView
        lateinit var imgDD: ImageView
        lateinit var imgDS: ImageView
        lateinit var imgSwitch: ImageView
        lateinit var imgEdit: ImageView
        lateinit var llParent: LinearLayout

        init {
            imgSelect = itemView.findViewById(R.id.imgSelect)
            tvNumber = itemView.findViewById(R.id.tvNumber)
            tvBtnName = itemView.findViewById(R.id.tvBtnName)
            imgMR = itemView.findViewById(R.id.imgMR)
            imgDD = itemView.findViewById(R.id.imgDD)
            imgDS = itemView.findViewById(R.id.imgDS)
            imgSwitch = itemView.findViewById(R.id.imgSwitch)
            imgEdit = itemView.findViewById(R.id.imgEdit)
            llParent = itemView.findViewById(R.id.llParent)
        }
    }
}
