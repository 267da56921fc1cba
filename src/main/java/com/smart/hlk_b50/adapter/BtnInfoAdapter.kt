/*
 * Renders a list of button states as rows, each showing a selection checkbox, an on/off switch
 * image, the button name and an icon for its work mode. Taps are not applied to the list here.
 * Each tap goes to the OnItemClickListener with the position and, where relevant, the opposite of
 * the current flag. The listener is expected to update the ButtonState and notify the adapter so
 * the row is bound again. The isShowAllCtr flag switches every row between select mode (checkbox
 * shown) and edit mode (edit icon shown). It also decides what a tap on the row itself does.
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

class BtnInfoAdapter (
        var deviceList: java.util.ArrayList<DeviceStateInfo.ButtonState>,
        var mContext: Context,
        var onItemClickListener:BtnInfoAdapter.OnItemClickListener)
    : RecyclerView.Adapter<BtnInfoAdapter.ViewHolder>() {

    /**
     * The Boolean arguments carry the requested new state, which is the negation of the current
     * isSelect or isOpen value, not the state after the change.
     */
    interface OnItemClickListener{
        fun onClickItemDev(view: View, position: Int, isWillSwitch: Boolean, isWillSelect: Boolean)
        fun onSwitchDevClick(view: View, position: Int, isWillSwitch: Boolean)
        fun onSelectNewDevClick(view: View, position: Int, isWillSelect: Boolean)
        fun onSelectEditDevClick(view: View, position: Int)
    }


    /**
     * Read only in onBindViewHolder, so after changing it the caller must refresh the rows before
     * the new mode shows.
     */
    var isShowAllCtr = false
    var isEditBtn = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view = LayoutInflater.from(mContext).inflate(R.layout.item_btn_info,parent,false)
        var viewHolder = ViewHolder(view)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (isShowAllCtr) {
            holder.imgSelect.visibility = View.VISIBLE
            holder.imgEdit.visibility = View.GONE
        } else {
            holder.imgSelect.visibility = View.GONE
            holder.imgEdit.visibility = View.VISIBLE
        }

        if (deviceList[position].isSelect) {
            holder.imgSelect.setImageResource(R.drawable.checkbox_pressed)
        } else {
            holder.imgSelect.setImageResource(R.drawable.checkbox_normal)
        }

        if (deviceList[position].isOpen) {
            holder.imgSwitch.setImageResource(R.drawable.img_switch_open)
        } else {
            holder.imgSwitch.setImageResource(R.drawable.img_switch_close)
        }

        holder.tvBtnName.text = "${deviceList[position].strBtnName}"

        // Only the two named work-mode constants get dedicated icons; any other value, including
        // an unknown one, falls back to the default icon.
        if (deviceList[position].strWorkModel == DeviceStateInfo.ButtonState.IWorkModel_DianDong) {
            holder.imgType.setImageResource(R.drawable.img_icon_dd_true)
        } else if (deviceList[position].strWorkModel == DeviceStateInfo.ButtonState.IWorkModel_DingShi) {
            holder.imgType.setImageResource(R.drawable.img_icon_ds_true)
        } else {
            holder.imgType.setImageResource(R.drawable.img_default_true)
        }


        // Listeners are re-created on every bind and read holder.adapterPosition when clicked
        // rather than the bound position, so a recycled or moved row reports its current index.
        holder.imgSelect.setOnClickListener (object : View.OnClickListener {
            override fun onClick(v: View) {
                onItemClickListener.onSelectNewDevClick(v, holder.adapterPosition,!deviceList[holder.adapterPosition].isSelect)

            }
        })

        holder.llParent.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View) {
                // Checkbox visibility mirrors isShowAllCtr here. In select mode a row tap toggles
                // selection; otherwise it behaves exactly like tapping the switch image.
                if (holder.imgSelect.visibility == View.VISIBLE) {
                    onItemClickListener.onSelectNewDevClick(v, holder.adapterPosition,!deviceList[holder.adapterPosition].isSelect)
                } else {
                    onItemClickListener.onSwitchDevClick(v, holder.adapterPosition,!deviceList[holder.adapterPosition].isOpen)

                }

            }

        })

        holder.imgEdit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onItemClickListener.onSelectEditDevClick(v, holder.adapterPosition)
            }

        })

        holder.imgSwitch.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View) {
                onItemClickListener.onSwitchDevClick(v, holder.adapterPosition,!deviceList[holder.adapterPosition].isOpen)
            }
        })

    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    class ViewHolder : RecyclerView.ViewHolder {
        lateinit var imgSelect: ImageView
        lateinit var tvBtnName: TextView
        lateinit var imgType: ImageView
        lateinit var imgSwitch: ImageView
        lateinit var imgEdit: ImageView
        lateinit var llParent: LinearLayout

        /**
         * Child views are looked up once per holder and reused across binds, which is why the
         * fields are lateinit and assigned in the constructor.
         */
        constructor(itemView: View) : super(itemView) {
            imgSelect = itemView.findViewById<ImageView>(R.id.imgSelect)
            tvBtnName = itemView.findViewById<TextView>(R.id.tvBtnName)
            imgType = itemView.findViewById<ImageView>(R.id.imgType)
            imgSwitch = itemView.findViewById<ImageView>(R.id.imgSwitch)
            imgEdit = itemView.findViewById<ImageView>(R.id.imgEdit)
            llParent = itemView.findViewById<LinearLayout>(R.id.llParent)

        }
    }

}
