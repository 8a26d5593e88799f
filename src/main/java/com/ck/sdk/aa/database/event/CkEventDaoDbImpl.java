/*
 * Stores, reads and trims queued analytics events in the ckevent table through the shared
 * DBHelper. Every public instance method is synchronized on the single instance, opens the
 * database, runs one query or statement and closes it before returning, so calls on the instance
 * do not overlap. Reads parse each row's event_data into a JSONObject collected in a JSONArray.
 * The count-based read and delete both take the lowest ids first. The age-based methods compare
 * occur_time with a cutoff of dates days before TimeUtils.getZeroTime().
 */
package com.ck.sdk.aa.database.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ck.sdk.aa.bean.CkEventBean;
import com.ck.sdk.aa.util.LogUtil;
import com.ck.sdk.aa.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件数据库实现
 */
public class CkEventDaoDbImpl implements CkEventBeanDao {
    /**
     * Age window in days for both cutoff queries. The product is int arithmetic, so 86,400,000 ms
     * × 7 = 604,800,000 fits, while a value above 24 would overflow before widening to long.
     */
    public static int dates = 7;//一周
    private static CkEventBeanDao sInstance;
    private static final String TABLE_IS_EXITS_SQL = "select count(*) as c from Sqlite_master  where type ='table' and name ='%s'";
    /**
     * Shared by findAllEvents, finEventCountByTime and addCkEvent; the other methods use locals
     * instead.
     */
    private SQLiteDatabase mSqliteDatabase;
    private DBHelper mDbHelper;

    private CkEventDaoDbImpl(Context context) {
        mDbHelper = DBHelper.getInstance(context);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance.
     */
    public static synchronized CkEventBeanDao getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CkEventDaoDbImpl(context);
        }
        return sInstance;
    }


    @Override
    public synchronized JSONArray findAllEvents() {
        mSqliteDatabase = mDbHelper.getWritableDatabase();
        String sql = "select * from " + DBHelper.CK_EVENT_TABLE_NAME;
        Cursor mCursor = mSqliteDatabase.rawQuery(sql, null);

        JSONArray jsonArray = new JSONArray();

        // An empty table yields an empty array; a row whose event_data is not valid JSON is
        // skipped after its stack trace is printed.
        while (mCursor.moveToNext()) {
            String eventData = mCursor.getString(mCursor.getColumnIndex("event_data"));
            try {
                jsonArray.put(new JSONObject(eventData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        mCursor.close();
        mSqliteDatabase.close();

        return jsonArray;

    }

    @Override
    public synchronized JSONArray findEventsByCount(int count) {
        SQLiteDatabase mSqliteDatabase = mDbHelper.getWritableDatabase();
        // Ascending id gives the oldest inserted rows; in SQLite a limit of 0 returns nothing and
        // a negative limit means no bound.
        String sql = "select  * from " + DBHelper.CK_EVENT_TABLE_NAME + " order by id limit  " + count;
        LogUtil.iT("findEventsByCount>>sql==", sql);
        Cursor mCursor = mSqliteDatabase.rawQuery(sql, null);

        JSONArray jsonArray = new JSONArray();

        while (mCursor.moveToNext()) {
            String eventData = mCursor.getString(mCursor.getColumnIndex("event_data"));
            try {
                JSONObject jsonObject=new JSONObject(eventData);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mCursor.close();
        mSqliteDatabase.close();

        return jsonArray;

    }

    @Override
    public synchronized int finEventCountByTime() {
        mSqliteDatabase = mDbHelper.getWritableDatabase();
        // With dates = 7 the cutoff is 604,800,000 ms before the value getZeroTime returns; rows
        // with occur_time strictly below it are counted.
        long timeWeekAgo = TimeUtils.getZeroTime() - (1000 * 60 * 60 * 24 * dates);
        String sql = "select count(id) from " + DBHelper.CK_EVENT_TABLE_NAME + " where occur_time <" + timeWeekAgo;
        Cursor mCursor = mSqliteDatabase.rawQuery(sql, null);
        int count = 0;
        // count(...) returns one row even for an empty table, so count reads 0 then.
        if (mCursor.moveToFirst()) {
            count = mCursor.getInt(0);
        }
        mCursor.close();
        mSqliteDatabase.close();
        return count;
    }

    @Override
    public synchronized void delAllCkEvent() {
        SQLiteDatabase mSqliteDatabase = mDbHelper.getWritableDatabase();
        if (!mSqliteDatabase.isOpen()) {
            mSqliteDatabase = mDbHelper.getWritableDatabase();
        }
        String sql = String.format("delete from %s", DBHelper.CK_EVENT_TABLE_NAME);
        mSqliteDatabase.execSQL(sql);
        mSqliteDatabase.close();
    }

    @Override
    public synchronized void delEventByCount(int count) {
        SQLiteDatabase mSqliteDatabase = mDbHelper.getWritableDatabase();
        if (!mSqliteDatabase.isOpen()) {
            mSqliteDatabase = mDbHelper.getWritableDatabase();
        }
        // Deletes the same lowest-id rows findEventsByCount(count) reads, provided nothing changes
        // in between; with ids 3, 4 and 7 and count 2, rows 3 and 4 go.
        String sql = "delete  from " + DBHelper.CK_EVENT_TABLE_NAME +
                " where id " +
                " in(select " +
                " id" +
                " from " +
                DBHelper.CK_EVENT_TABLE_NAME +
                " order by id " +
                "limit " + count + ")";
        mSqliteDatabase.execSQL(sql);
        mSqliteDatabase.close();
    }

    @Override
    public synchronized int delOldEvent() {
        SQLiteDatabase mSqliteDatabase = mDbHelper.getWritableDatabase();
        long timeWeekAgo = TimeUtils.getZeroTime() - (1000 * 60 * 60 * 24 * dates);
        String selectSql = "select " + "sid" + " from " + DBHelper.CK_EVENT_TABLE_NAME + " where occur_time <" + timeWeekAgo;
        // Removes whole sessions: every row whose sid matches any row older than the cutoff, so a
        // session with rows from 8 days and 1 day ago loses both.
        String sql = "delete  from " + DBHelper.CK_EVENT_TABLE_NAME + " where sid " + " in(" + selectSql + ")";

        LogUtil.iT("delEventBySid  >>  sql===", sql);

        mSqliteDatabase.execSQL(sql);
        mSqliteDatabase.close();
        return 1;
    }


    @Override
    public synchronized void addCkEvent(CkEventBean ckEventBean) {
        // No id is put, so the id column, an integer primary key, gets the next rowid from SQLite.
        mSqliteDatabase = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sid", ckEventBean.sid);
        values.put("sid_index", ckEventBean.sid_index);
        values.put("occur_time", ckEventBean.occur_time);
        values.put("event_data", ckEventBean.event_data);
        LogUtil.iT("插入的event_data", "");
        mSqliteDatabase.insert(DBHelper.CK_EVENT_TABLE_NAME, null, values);
        mSqliteDatabase.close();

    }


    /**
     * 验证某张表是否存在
     */
    public static boolean tableIsExists(SQLiteDatabase db, String tableName) {
        if (tableName == null) {
            return false;
        }
        String sql = String.format(TABLE_IS_EXITS_SQL, tableName);
        LogUtil.iT("tableIsExists>>sql", sql);
        Cursor cursor = null;
        boolean flag = false;
        try {
            cursor = db.rawQuery(sql, null);
            // sqlite_master holds one row per table, so a count above zero means the table exists;
            // a query exception also yields false.
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    flag = true;
                }
            }
        } catch (Exception e) {
            flag = false;
        } finally {
            cursor.close();
        }
        return flag;


    }

    /**
     * 创建一张表
     *
     * @param dbHelper
     * @param db
     */
    private SQLiteDatabase createEventTable(DBHelper dbHelper, SQLiteDatabase db) {
        if (!db.isOpen()) {
            db = dbHelper.getReadableDatabase();
        }
        db.execSQL(DBHelper.CREATE_CK_EVENT_TABLE_SQL);
        db.close();
        return db;
    }


}
