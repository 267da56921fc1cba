/*
 * Room data access for saved custom commands: read all in insertion order, delete one by id, add
 * one.
 */
package com.aliyun.iot.ilop.demo.page.AppDatabase;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import com.aliyun.iot.ilop.demo.page.bean.commandBean;

import java.util.List;

/**
 * 自定义指令表的操作（不能在主线程调用）
 */
@Dao
public interface CmdDBDao {
    /**
     * 全部指令，按保存先后；Room返回的是 ArrayList
     */
    @Query("SELECT * FROM commandBean ORDER BY id ASC")
    List<commandBean> getCommand();

    @Query("DELETE FROM commandBean WHERE id = :id")
    void delete(int id);

    /**
     * Leave id at 0 so Room assigns the next key; a duplicate id aborts the insert by Room's
     * default.
     */
    @Insert
    void insert(commandBean command);
}
