/*
 * Holds the shared names for the local SQLite store: the database file, two table names and their
 * column names, plus builders for the CREATE TABLE statements. ButtonInfoDao joins DB_NAME onto
 * the app files directory and runs getCreateButtonSQL only when the ButtonInfo table is not yet
 * there.
 */
package com.aliyun.iot.sw16nb.dao;

/**
 * <p>Title:DBContent </p>
 * <p>Description:Record all the information tables and their columns </p>
 */
public class DBContent {
    /**
     * Plain key strings; nothing in this class reads them.
     */
    public static final String ACTION_SWITCH_KEY = "ACTION_SWITCH_KEY";
    public static final String ACTION_NUMBER_KEY = "ACTION_NUMBER_KEY";
    public static final String ACTION_NAME_KEY = "ACTION_NAME_KEY";

    /**
     * Database name, table names and table structures
     */
    public static class DeviceInfo {
        /**
         * ButtonInfoDao opens the file at the files directory path plus "/" plus this name.
         */
        public static final String DB_NAME = "SW16NB.db";
        public static final String BUTTON_INFO = "ButtonInfo";
        public static final String SCENE_INFO = "SceneInfo";

        /**
         * 按钮状态表的字段
         */
        public static class ButtonColumns {
            /**
             * Both tables use "ID" as the id column name.
             */
            public final static String id = "ID";
            public final static String buttonName = "buttonName";
            public final static String deviceID = "deviceID";
        }

        /**
         * 延时场景表的字段
         */
        public static class SceneColumns {
            public final static String id = "ID";
            public final static String sceneName = "sceneName";
            public final static String sceneActionInfo = "sceneActionInfo";
            public final static String deviceID = "deviceID";
        }

        /**
         * Status table structure
         */
        public static String getCreateButtonSQL() {
            StringBuilder sbBuilder = new StringBuilder();
            sbBuilder.append("CREATE TABLE ").append(BUTTON_INFO).append("(");
            // Here ID is a plain INTEGER with no key, so the schema does not stop repeated ID and
            // deviceID pairs. updateData matches rows on both columns. The built text is: CREATE
            // TABLE ButtonInfo('ID' INTEGER  ,'buttonName' TEXT NOT NULL, 'deviceID' TEXT NOT NULL
            // ).
            sbBuilder.append("'").append(ButtonColumns.id).append("' INTEGER").append("  ,");
            sbBuilder.append("'").append(ButtonColumns.buttonName).append("' TEXT NOT NULL").append(", ");
            sbBuilder.append("'").append(ButtonColumns.deviceID).append("' TEXT NOT NULL").append(" ");
            sbBuilder.append(")");

            return sbBuilder.toString();
        }

        /**
         * Timer scene table structure
         */
        public static String getCreateSceneSQL() {
            StringBuilder sbBuilder = new StringBuilder();
            sbBuilder.append("CREATE TABLE ").append(SCENE_INFO).append("(");
            // Unlike ButtonInfo, SQLite assigns scene IDs itself through AUTOINCREMENT.
            sbBuilder.append("'").append(SceneColumns.id).append("' INTEGER PRIMARY KEY AUTOINCREMENT").
                    append(" ,");
            sbBuilder.append("'").append(SceneColumns.sceneName).append("' TEXT NOT NULL").append(", ");
            sbBuilder.append("'").append(SceneColumns.sceneActionInfo).append("' TEXT NOT NULL").append(", ");
            sbBuilder.append("'").append(SceneColumns.deviceID).append("' TEXT NOT NULL").append(" ");
            sbBuilder.append(")");
            return sbBuilder.toString();
        }
    }
}
