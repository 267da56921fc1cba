/*
 * Thin helpers over one SQLiteDatabase supplied by the caller: a check that a table exists, and a
 * query that turns each row into an object through a RowMapper. Cursors are closed in finally,
 * whether the work returns or throws.
 */
package com.aliyun.iot.sw16nb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 数据库基础操作
 */
public class DBBaseDao {
    private SQLiteDatabase mDB;

    public DBBaseDao(SQLiteDatabase db) {
        this.mDB = db;
    }

    /**
     * 判断表是否存在
     */
    public boolean tabIsExist(String tableName) {
        if (tableName == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            // The name is trimmed and bound as a parameter, so " scene " matches the table scene.
            // A count above zero means the table exists.
            cursor = mDB.rawQuery("select count(*) from sqlite_master where type = 'table' and name = ?", new String[]{tableName.trim()});
            return cursor.moveToNext() && cursor.getInt(0) > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 执行查询，每一行经 rowMapper 转成对象
     *
     * @return 结果列表，没有数据时为空列表；查询出错时为 null
     */
    public <T> ArrayList<T> queryForListBySql(String sql, SQLiteTemplate.RowMapper<T> rowMapper, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = mDB.rawQuery(sql, selectionArgs);
            ArrayList<T> list = new ArrayList<>();
            int rowNum = 0;
            // rowNum counts from 0 in cursor order. Any exception from rawQuery or mapRow returns
            // null rather than a partial list.
            while (cursor.moveToNext()) {
                list.add(rowMapper.mapRow(cursor, rowNum++));
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
