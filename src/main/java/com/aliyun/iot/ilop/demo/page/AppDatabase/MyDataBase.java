/*
 * Room database whose only table is commandBean, at schema version 1; getCmdDBDao returns the DAO
 * Room generates.
 */
package com.aliyun.iot.ilop.demo.page.AppDatabase;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

import com.aliyun.iot.ilop.demo.page.bean.commandBean;

/**
 * APP数据库 testDemo.db（Room）
 */
@Database(entities = {commandBean.class}, version = 1, exportSchema = false)
public abstract class MyDataBase extends RoomDatabase {
    public abstract CmdDBDao getCmdDBDao();
}
