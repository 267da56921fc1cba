/*
 * Shows each SceneInfoCache entry's name in an item_scene_info row and leaves all actions to the
 * caller. Taps on the edit icon, the delete icon or the row itself go to the OnItemClickListener
 * given at construction, along with the row's current adapter position. The adapter never changes
 * the list itself. After an edit or delete, the caller updates the shared list and notifies the
 * adapter.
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

import com.aliyun.iot.sw16nb.dao.SceneInfoCache
import com.elvitix.hlksw16nb.R

import java.util.ArrayList

class SceneInfoAdapter(deviceList: ArrayList<SceneInfoCache>,
                       mContext: Context,
                       onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<SceneInfoAdapter.ViewHolder>() {

    /**
     * The empty list is replaced in init by the constructor's list, so the adapter reads the
     * caller's list directly and shows its changes after a notify call.
     */
    var deviceList = ArrayList<SceneInfoCache>()
    lateinit var mContext: Context
    lateinit var onItemClickListener: OnItemClickListener

    init {
        this.deviceList = deviceList
        this.mContext = mContext
        this.onItemClickListener = onItemClickListener
    }

    /**
     * Each callback receives the tapped view and an index into deviceList.
     */
    interface OnItemClickListener{
        fun onEditSceneClick(view: View, position: Int)
        fun onDeleteSceneClick(view: View, position: Int)
        fun onRunSceneInfoClick(view: View, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_scene_info, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvBtnName.text = deviceList[position].name.toString()

        // holder.adapterPosition is read at tap time, so the index stays correct after rows shift
        // without rebinding. It is RecyclerView.NO_POSITION (-1) while the row is detached or
        // awaiting layout.
        holder.imgEdit.setOnClickListener {
            onItemClickListener.onEditSceneClick(it, holder.adapterPosition)
        }

        holder.imgDelete.setOnClickListener {
            onItemClickListener.onDeleteSceneClick(it, holder.adapterPosition)
        }

        holder.llParent.setOnClickListener {
            onItemClickListener.onRunSceneInfoClick(it, holder.adapterPosition)
        }
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does no repeated findViewById
     * calls.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var tvBtnName: TextView
        lateinit var imgEdit: ImageView
        lateinit var imgDelete: ImageView
        lateinit var llParent: LinearLayout

        init {
            tvBtnName = itemView.findViewById(R.id.tvBtnName)
            imgEdit = itemView.findViewById(R.id.imgEdit)
            imgDelete = itemView.findViewById(R.id.imgDelete)
            llParent = itemView.findViewById(R.id.llParent)
        }
    }
}
