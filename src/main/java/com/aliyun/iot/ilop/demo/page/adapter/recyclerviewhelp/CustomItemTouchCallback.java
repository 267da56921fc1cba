/*
 * Configures ItemTouchHelper to allow vertical dragging while isDrag is true and no swiping. Each
 * drag step goes to ItemTouchStatus.onItemMove, and the latest target position is stored. When the
 * gesture ends, clearView passes the item's final adapter position to OnMoveListener. setDrag only
 * changes the flags returned on the next getMovementFlags call.
 */
package com.aliyun.iot.ilop.demo.page.adapter.recyclerviewhelp;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;

/**
 * documentation: 滑动监听事件
 */
public class CustomItemTouchCallback extends ItemTouchHelper.Callback {
    //拖动目标item位置
    private int movePlace;
    //是否可以拖动
    private boolean isDrag = true;
    //用户滑动删除、上下拖动时
    private final ItemTouchStatus mItemTouchStatus;
    //拖动结束监听
    private OnMoveListener onMoveListener;

    public CustomItemTouchCallback(ItemTouchStatus itemTouchStatus, boolean isDrag, OnMoveListener onMoveListener) {
        this.mItemTouchStatus = itemTouchStatus;
        this.isDrag = isDrag;
        this.onMoveListener = onMoveListener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // With isDrag false, both flags are 0, so the row cannot be dragged or swiped. The swipe
        // flag is always 0, so these flags never start a swipe.
        final int dragFlag = isDrag ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        final int swipeFlag = 0;
        Log.e("TAG", "getMovementFlags: " + viewHolder.getAdapterPosition());
        return makeMovementFlags(dragFlag, swipeFlag);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcViewHolder, RecyclerView.ViewHolder targetViewHolder) {
        // Records the latest target so getMovePlace can return where the last drag step landed.
        movePlace = targetViewHolder.getAdapterPosition();
        Log.e("TAG", "onMove: " + srcViewHolder.getAdapterPosition() + "::::::::::" + targetViewHolder.getAdapterPosition());
        // ItemTouchHelper treats the step as done only when onItemMove returns true, which
        // RecyclerViewAdapter always does after swapping.
        return mItemTouchStatus.onItemMove(srcViewHolder.getAdapterPosition(), targetViewHolder.getAdapterPosition());
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
        Log.e("TAG", "onMoved: " + viewHolder.getAdapterPosition() + "," + fromPos + "::::::" + target.getAdapterPosition() + "," + toPos + "::::x:" + x + ":y:" + y);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The superclass call restores the view's drawn state before the listener is told.
        super.clearView(recyclerView, viewHolder);
        Log.e("TAG", "clearView: " + viewHolder.getAdapterPosition());
        // clearView runs at the end of every gesture, even one with no move, so the listener gets
        // the holder's position at that time.
        onMoveListener.onMoveOver(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        mItemTouchStatus.onItemRemove(viewHolder.getAdapterPosition());
    }

    public void setDrag(boolean drag) {
        isDrag = drag;
    }

    /**
     * Keeps the target of the latest onMove, or 0 if no move has happened yet.
     */
    public int getMovePlace() {
        return movePlace;
    }

    public interface OnMoveListener {
        void onMoveOver(int targetViewAdapterPosition);
    }
}
