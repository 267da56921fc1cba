package com.aliyun.iot.ilop.demo.page.adapter.recyclerviewhelp;

/**
 * Both methods should change the data and notify the adapter, then return true.
 */
public interface ItemTouchStatus {
    /**
     * 移动
     *
     * @param fromPosition 开始拖动的前position
     * @param toPosition   开始拖动的后position
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * 滑动
     *
     * @param position 滑动删除
     */
    boolean onItemRemove(int position);
}
