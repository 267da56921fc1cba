package com.aliyun.iot.sw16nb.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aliyun.iot.sw16nb.dao.DBContent.DeviceInfo;
import com.aliyun.iot.sw16nb.dao.DBContent.DeviceInfo.ButtonColumns;
import com.aliyun.iot.sw16nb.data.DeviceStateInfo.ButtonState;

import java.util.ArrayList;

/**
 * <p>Description: Stores the button names of each device in the local database.</P>
 */
public class ButtonInfoDao {
    /**
     * Each instance opens the file on its own connection, and closeDb closes that one.
     */
    SQLiteDatabase mDB;
    DBBaseDao mBaseDao;

    /**
     * Maps each cursor row to a button state.
     */
    private static final SQLiteTemplate.RowMapper<ButtonState> mRowMapper_MessageData = new SQLiteTemplate.RowMapper<ButtonState>() {
        @Override
        public ButtonState mapRow(Cursor cursor, int rowNum) {
            // Column names must match ButtonColumns; the query selects every column, so all three
            // indexes are found.
            int id = cursor.getInt(cursor.getColumnIndex(ButtonColumns.id));
            String buttonName = cursor.getString(cursor.getColumnIndex(ButtonColumns.buttonName));
            String deviceId = cursor.getString(cursor.getColumnIndex(ButtonColumns.deviceID));
            return new ButtonState(id, deviceId, buttonName);
        }
    };

    public ButtonInfoDao(Context context) {
        // The file sits in the app's private files directory and is created on first open.
        String dbPath = context.getFilesDir().getAbsolutePath() + "/" + DeviceInfo.DB_NAME;
        mDB = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        // If it returns nonnull, the database has been opened.
        if (mDB != null) {
            mBaseDao = new DBBaseDao(mDB);
        }
        // Creates the button information table if it does not exist yet.
        if (!mBaseDao.tabIsExist(DeviceInfo.BUTTON_INFO)) {
            mDB.execSQL(DeviceInfo.getCreateButtonSQL());
        }
    }

    /**
     * Query all the button info of a device
     */
    public ArrayList<ButtonState> queryAllDevice(String deviceId) {
        StringBuilder builder = new StringBuilder();
        // Quotes inside the id are doubled so it stays one SQL literal: a'b becomes 'a''b'. A null
        // id becomes the text "null". Rows come back in ascending ID order.
        String sql = builder.append("select * from ").append(DeviceInfo.BUTTON_INFO).append(" where ").append(ButtonColumns.deviceID)
                .append(" = ")
                .append("'").append(String.valueOf(deviceId).replace("'", "''")).append("'")
                .append(" ORDER BY ")
                .append(ButtonColumns.id)
                .append(" ASC").toString();
        ArrayList<ButtonState> list = mBaseDao.queryForListBySql(sql, mRowMapper_MessageData, null);
        // Callers never get null; no match gives an empty list.
        return list == null ? new ArrayList<ButtonState>() : list;
    }

    /**
     * Inserts one button row; returns 0 on success and -1 on failure.
     */
    public int insertSingleData(ButtonState buttonState) {
        int result = 0;
        try {
            if (mDB.insert(DeviceInfo.BUTTON_INFO, null, makeValues(buttonState)) == -1) {
                result = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * put data into values
     */
    private ContentValues makeValues(ButtonState buttonState) {
        ContentValues values = new ContentValues();
        // The table does not generate ID, so the button's own number is stored as given.
        values.put(ButtonColumns.id, buttonState.getINumber());
        values.put(ButtonColumns.buttonName, buttonState.getStrBtnName());
        values.put(ButtonColumns.deviceID, buttonState.getStrIotID());
        return values;
    }

    /**
     * Closes the database
     */
    public void closeDb() {
        mDB.close();
    }

    /**
     * Update query
     */
    public int updateData(ButtonState buttonState) {
        // ID and deviceID together pick the row, because the same ID repeats for each device.
        // Returns the number of rows changed; 0 means no row exists yet for that pair.
        return mDB.update(DeviceInfo.BUTTON_INFO, makeValues(buttonState), ButtonColumns.id + " = "
                + buttonState.getINumber() + " and "
                + ButtonColumns.deviceID + " ='" + String.valueOf(buttonState.getStrIotID()).replace("'", "''") + "'", null);
    }
}
