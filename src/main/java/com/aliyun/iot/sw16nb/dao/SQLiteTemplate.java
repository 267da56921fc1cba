package com.aliyun.iot.sw16nb.dao;

import android.database.Cursor;

/**
 * SQLite查询模板
 */
public class SQLiteTemplate {

    /**
     * 把查询结果的一行转成对象
     */
    public interface RowMapper<T> {
        /**
         * @param cursor 已移到当前行的游标
         * @param rowNum 行号，从0开始
         */
        T mapRow(Cursor cursor, int rowNum);
    }
}
