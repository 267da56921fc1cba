/*
 * Stores scenes for devices in the SceneInfo table of SW16NB.db, which sits in the app's private
 * files directory. The constructor opens the database and creates the table if it is missing, and
 * every other method expects that to have happened and closeDb not yet called. Reads build their
 * SELECT text by hand and pass it to DBBaseDao with a shared row mapper. Writes call
 * SQLiteDatabase directly, using values built from the same three data columns.
 */
package com.aliyun.iot.sw16nb.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 数据库操作类
 */

public class SceneInfoDao {

    /**
     * Helper over mDB, used for the table check and for every list query.
     */
    DBBaseDao mBaseDao;
    SQLiteDatabase mDB;
    public SceneInfoDao(Context context) {

        mDB = SQLiteDatabase.openOrCreateDatabase(context.getFilesDir().getAbsolutePath() + "/SW16NB.db", null);

        if (mDB != null) {
            mBaseDao = new DBBaseDao(mDB);
        }
        // The create statement runs only when SceneInfo is absent, so an existing table and its
        // rows are kept.
        if (!mBaseDao.tabIsExist("SceneInfo")) {

            mDB.execSQL(DBContent.DeviceInfo.getCreateSceneSQL());
        }

    }

    // 转义单引号，防止SQL注入
    private static String escapeSql(String value) {
        // Doubles each single quote so the value stays inside its SQL literal. For example, Tom's
        // becomes Tom''s, and a null becomes the text null.
        return String.valueOf(value).replace("'", "''");
    }

    /**查询某一设备下指定名称的场景
     * @param iotID 设备唯一标识
     * @param name 场景名称
     * @return 不存在时，返回一个空链表对象
     */
    public ArrayList<SceneInfoCache> querySceneByIotIDName(String iotID, String name) {

        // Matches device id and scene name exactly. If several scenes share the name, all of them
        // come back, sorted by ID.
        String tempSql = "select * from SceneInfo where deviceID = '" + escapeSql(iotID) + "' and sceneName = '" + escapeSql(name) + "'";
        String sql = tempSql + " ORDER BY ID ASC";
        ArrayList<SceneInfoCache> infoDevices = mBaseDao.queryForListBySql(sql, mRowMapper_MessageData, null);
        // A null from the helper is turned into an empty list, so callers never receive null.
        if (infoDevices != null) {
            return infoDevices;
        }
        return new ArrayList<>();
    }

    public ArrayList<SceneInfoCache> queryAllScene(String iotID) {


        String tempSql = "select * from SceneInfo where deviceID = '" + escapeSql(iotID) + "'";
        String sql = tempSql + " ORDER BY ID ASC";
        ArrayList<SceneInfoCache> infoDevices = mBaseDao.queryForListBySql(sql, mRowMapper_MessageData, null);
        if (infoDevices != null) {
            return infoDevices;
        }
        return new ArrayList<>();
    }

    private static final SQLiteTemplate.RowMapper<SceneInfoCache> mRowMapper_MessageData = new SQLiteTemplate.RowMapper<SceneInfoCache>() {
        @Override
        public SceneInfoCache mapRow(Cursor cursor, int rowNum) {

            int id = cursor.getInt(cursor.getColumnIndex("ID"));
            String name = cursor.getString(cursor.getColumnIndex("sceneName"));
            String iotID = cursor.getString(cursor.getColumnIndex("deviceID"));
            String strInfo = cursor.getString(cursor.getColumnIndex("sceneActionInfo"));
            SceneInfoCache data = new SceneInfoCache(name, iotID,strInfo);
            // The id is set after construction because the constructor takes only the three data
            // columns. updateData and deleteData find their row by this id.
            data.setId(id);
            return data;
        }
    };

    /**
     * Returns 0 on success and -1 when insert reports failure or throws. The new row id is not
     * passed back.
     */
    public int insertSingleData(SceneInfoCache data) {

        int code = 0;
        try {
            if (mDB.insert("SceneInfo", null, makeValues(data)) == -1) {
                code = -1;
            }
        } catch (Exception e) {
            code = -1;
            e.printStackTrace();
        }
        return code;
    }

    /**
     * ID is left out, so an insert lets the database assign it and an update never changes it.
     */
    private ContentValues makeValues(SceneInfoCache data) {
        ContentValues values = new ContentValues();

        values.put("sceneName", data.getName());
        values.put("deviceID", data.getDeviceID());
        values.put("sceneActionInfo", data.getStrActionInfo());

        return values;
    }
    public void  closeDb() {
        mDB.close();
    }


    /**
     * Returns the number of rows changed, which is 0 when no row has this id.
     */
    public int updateData(SceneInfoCache data) {
        return mDB.update("SceneInfo", makeValues(data), "ID"
                + " = "
                + data.getId(), null);

    }

    /**
     * Returns the number of rows deleted, or -1 if the delete throws. The id is passed as a bound
     * argument rather than spliced into the text.
     */
    public int deleteData(SceneInfoCache data) {

        int code = 0;
        try {
            code = mDB.delete("SceneInfo", "ID = ? ", new String[]{data.getId() + ""});
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
        }
        return code;
    }

}
