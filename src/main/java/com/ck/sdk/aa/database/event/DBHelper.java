/*
 * Opens the SDK's SQLite file ck_ad_sdk.db through a single shared SQLiteOpenHelper and creates
 * its one table, ckevent, when the database is first created. onUpgrade only logs the old and new
 * versions, so a version change leaves existing tables as they are.
 */
package com.ck.sdk.aa.database.event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ck.sdk.aa.util.LogUtil;

public class DBHelper extends SQLiteOpenHelper {
    private static String DB_NAME = "ck_ad_sdk.db";

    public static String CK_EVENT_TABLE_NAME = "ckevent";//CK事件表表名
     public static final String CREATE_CK_EVENT_TABLE_SQL = "create table " + CK_EVENT_TABLE_NAME
            + "(id integer primary key ,sid varchar,sid_index integer,occur_time long,event_data varchar)";

    public static final String CLEAR_TABLE_DATA_SQL = "delete from %s";

    private SQLiteDatabase mSqLiteDatabase;
    private static DBHelper instance;
    private static final String TAG = "DBHelper";

    private DBHelper(Context context) {
        super(context, DB_NAME, null, 4);
    }

    /**
     * The context is used only on the first call.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (null == instance) {
            instance = new DBHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.iT("DBHelper.onCreate", "第一创建数据库被执行,只被执行一次");
        db.execSQL(CREATE_CK_EVENT_TABLE_SQL);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.iT("DBHelper.onUpgrade", "数据库被更新了");
        LogUtil.iT("oldVersion", oldVersion);
        LogUtil.iT("newVersion", newVersion);
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Returns the held handle while it is set and open, otherwise the one SQLiteOpenHelper
        // opens.
        if (mSqLiteDatabase != null && mSqLiteDatabase.isOpen()) {
            return mSqLiteDatabase;
        }
        return super.getReadableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (mSqLiteDatabase != null && mSqLiteDatabase.isOpen()) {
            return mSqLiteDatabase;
        }
        return super.getWritableDatabase();
    }
}
