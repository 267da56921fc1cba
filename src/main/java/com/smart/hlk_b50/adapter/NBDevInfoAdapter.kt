/*
 * Displays NBDeviceInfo entries as rows showing the device name with an online or offline suffix
 * and part of its IMEI, with offline rows dimmed. Taps, long presses and presses on the sort
 * handle are forwarded to the OnItemClickListener. The adapter also implements ItemTouchStatus, so
 * a drag helper can reorder or remove entries. Those calls change deviceList itself, the same list
 * object the caller passed in, and then notify the RecyclerView.
 */
package com.smart.hlk_b50.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.aliyun.iot.ilop.demo.DemoApplication
import com.aliyun.iot.ilop.demo.page.adapter.recyclerviewhelp.ItemTouchStatus
import com.elvitix.hlksw16nb.R
import java.util.Collections

class NBDevInfoAdapter (
        var deviceList: java.util.ArrayList<com.aliyun.iot.sw16nb.data.NBDeviceInfo>,
        var mContext: Context,
        var onItemClickListener:NBDevInfoAdapter.OnItemClickListener)
    : RecyclerView.Adapter<NBDevInfoAdapter.ViewHolder>(),
        ItemTouchStatus {

    interface OnItemClickListener{
        fun onSelectDevClick(view: View, position: Int)
        fun onSortDevClick(iPosition: Int, dray: Boolean)
        fun onLongSelectDevClick(view: View, position: Int)
    }


    var isShowAllCtr = false
    var isEditBtn = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view = LayoutInflater.from(mContext).inflate(R.layout.device_panel_layout,parent,false)
        var viewHolder = ViewHolder(view)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var node_name=""
        //在线离线
        if(deviceList[position].iState==1) {//在线
            node_name=
                    DemoApplication.getInstance().getString(R.string.zai_xian2)
            if(null!=holder.mNameTv) holder.mNameTv!!.setAlpha(1.0f)
            if(null!=holder.mTypeTv) holder.mTypeTv!!.setAlpha(1.0f)
            if(null!=holder.mImageView) holder.mImageView!!.setAlpha(1.0f)
        }else
        {
            node_name=
                    DemoApplication.getInstance().getString(R.string.li_xian2)
            if(null!=holder.mNameTv) holder.mNameTv!!.setAlpha(0.7f)
            if(null!=holder.mTypeTv) holder.mTypeTv!!.setAlpha(0.7f)
            if(null!=holder.mImageView) holder.mImageView!!.setAlpha(0.7f)
        }

        if(null!=holder.mNameTv) holder.mNameTv!!.setText(deviceList[position].getNameInfo()+node_name)
        // Takes characters at indices 1 through 15, e.g. "0123456789012345" shows
        // "123456789012345". strIMEI must be at least 16 characters long or substring throws.
        var strSplit = deviceList[position].strIMEI.substring(1, 16)
        if(null!=holder.mTypeTv) holder.mTypeTv!!.setText(strSplit)


        holder.rlParent.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View) {
                onItemClickListener.onSelectDevClick(v, holder.adapterPosition)

            }
        })

        // Returning true consumes the long press, so the plain click listener does not also fire
        // for the same gesture.
        holder.rlParent.setOnLongClickListener( object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                onItemClickListener.onLongSelectDevClick(v,holder.adapterPosition)
                return true
            }
        })

        // The sort handle reports true when a drag may start (long press or finger down) and false
        // on release or cancel, letting the listener enable reordering only while the handle is
        // held.
        holder.iv_sort!!.setOnLongClickListener{
            onItemClickListener.onSortDevClick(holder.adapterPosition,true)
            true
        }
        holder.iv_sort!!.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                onItemClickListener.onSortDevClick(holder.adapterPosition,true)
            }
            if (event.action == MotionEvent.ACTION_UP ||
                    event.action == MotionEvent.ACTION_CANCEL) {
                onItemClickListener.onSortDevClick(holder.adapterPosition,false)
            }
            // Returning false leaves the touch event unconsumed, so the long-click listener above
            // still receives it.
            false
        }

    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    class ViewHolder : RecyclerView.ViewHolder {
        var mNameTv:TextView?=null
        var mTypeTv:TextView?=null
        var mImageView:ImageView?=null
        var iv_sort: ImageView? = null
        lateinit var rlParent: RelativeLayout


        constructor(itemView: View) : super(itemView) {

            rlParent = itemView.findViewById<RelativeLayout>(R.id.rlParent)
            mNameTv=itemView.findViewById(R.id.device_panel_name) as TextView?
            mTypeTv=itemView.findViewById(R.id.device_panel_type) as TextView?

            mImageView=itemView.findViewById(R.id.iv_image) as ImageView?
            iv_sort = itemView.findViewById(R.id.iv_sort)
        }
    }

    /**
     * 移动会调用
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // The backing list is swapped before notifyItemMoved so the data order matches what the
        // RecyclerView displays after the move.
        Collections.swap(deviceList, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    /**
     * 删除
     */
    override fun onItemRemove(position: Int): Boolean {
        // The position must be a valid index, or removeAt throws before any notification is sent.
        deviceList.removeAt(position)
        notifyItemRemoved(position)
        return true
    }

}
