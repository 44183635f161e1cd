/*
 * Keeps a local SQLite table of per-app push registration records (app id, token, client id,
 * package, push type, push flag, receive time, expired marker) and exposes static insert, update,
 * query and delete helpers over it. Every operation first calls getDbHelper, which sets up the
 * singleton instance and a single open helper, then touches the database inside a block
 * synchronized on that instance, so reads and writes from different threads run one at a time.
 * Rows are marked expired all at once, by app id, or by age against the token lifetime kept in
 * Prefs. Most single-row lookups return the newest match by receive time. One insert path also
 * mirrors the record as JSON in Prefs, which getDataAppInfo falls back to when the table has no
 * matching row, while changeAppInfo and replaceAllData overwrite the whole table from an external
 * array.
 */
package com.wellevik.lib.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.wellevik.lib.database.data.DataAppInfo;
import com.wellevik.lib.database.data.DataReqTokenFromApp;
import com.wellevik.lib.database.data.DataReqTokenToServer;
import com.wellevik.lib.net.data.TokenAllocationResponse;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App 정보를 저장
 */
public class DbAppInfo implements BaseColumns {

    private static final String DATABASE_NAME = "app_info.db";
    /**
     * Passed to the open helper as the schema version; raising it makes the helper run onUpgrade,
     * which drops the table and loses every stored row.
     */
    private static final int DATABASE_VERSION = 1_00000;
    /**
     * Both fields are volatile so the double-checked null tests in getInstance and getDbHelper see
     * a fully published object; dbHandle also serves as the lock for all database access.
     */
    private static volatile DbAppInfo dbHandle = null;
    /**
     * Only one helper is ever built, from whichever Context reaches getDbHelper first; later
     * Contexts are ignored.
     */
    private static volatile AppInfoOpenHelper dbHelper = null;

    public static final String TABLE_NAME = "app_info";
    public static final String FIELD_APP_ID = "app_id";
    public static final String FIELD_TOKEN = "token";
    public static final String FIELD_CLIENT_ID = "client_id";
    public static final String FIELD_PACKAGE_NAME = "package_name"; // package name
    public static final String FIELD_THIRD_TYPE = "third_type"; // Third Push Type : IS_TTA, IS_NOT_TTA
    public static final String FIELD_PUSH_FLAG = "push_flag";
    public static final String FIELD_RECEIVE_DATE = "receive_date";
    public static final String FIELD_EXPIRED = "expired"; // 만료 = 1

    /**
     * Push flag values stored in push_flag; FLAG_PUSH_NONE is never written here but is what
     * queryPushFlag returns when no row matches.
     */
    public static final int FLAG_PUSH_OFF = 0;
    public static final int FLAG_PUSH_ON = 1;
    public static final int FLAG_PUSH_NONE = -1;
    /**
     * Values for the expired column; queries that want live rows compare against EXPIRED_FALSE,
     * and the bulk expiry updates write EXPIRED_TRUE.
     */
    public static final int EXPIRED_TRUE = 1;
    public static final int EXPIRED_FALSE = 0; // 만료 되지 않음
    public static final int IS_TTA = 1; // TTA Push
    public static final int IS_NOT_TTA = 0; // Not TTA Push

    /**
     * Double-checked lazy access to the holder-created singleton; the holder class itself already
     * guarantees one instance, so the check only avoids re-reading it.
     */
    public static DbAppInfo getInstance() {
        if (dbHandle == null) {
            synchronized (DbAppInfo.class) {
                if (dbHandle == null) {
                    dbHandle = DbAppInfo.InstanceHolder.instance;
                }
            }
        }
        return dbHandle;
    }

    /**
     * Returns the shared open helper, creating it on the first call.
     */
    private static AppInfoOpenHelper getDbHelper(Context c) {

        // Must run first so dbHandle is non-null before it is used as the lock below;
        // synchronizing on a null reference would throw.
        getInstance();

        if (dbHelper == null) {
            synchronized (dbHandle) {
                if (dbHelper == null) {
                    dbHelper = new AppInfoOpenHelper(c);
                }
            }
        }
        return dbHelper;
    }

    /**
     * @return true, if success insert
     */
    @SuppressWarnings("unused")
    public static boolean insert(Context context, DataAppInfo appInfo) {

        // Copies every column, including expired and push flag, straight from the given record, so
        // the caller decides the row's state.
        ContentValues cv = new ContentValues();

        cv.put(FIELD_APP_ID, appInfo.appId);
        cv.put(FIELD_TOKEN, appInfo.token);
        cv.put(FIELD_CLIENT_ID, appInfo.clientId);
        cv.put(FIELD_PACKAGE_NAME, appInfo.packageName);
        cv.put(FIELD_THIRD_TYPE, appInfo.thirdType);
        cv.put(FIELD_PUSH_FLAG, appInfo.pushFlag);
        cv.put(FIELD_RECEIVE_DATE, appInfo.receiveDate);
        cv.put(FIELD_EXPIRED, appInfo.expired);

        Logger.d(DbAppInfo.class, "insert ContentValues=" + cv);

        AppInfoOpenHelper databaseHelper = getDbHelper(context);
        long rowId = -1;

        try {
            // Locking on dbHandle serializes this write with every other read and write in the
            // class.
            synchronized (dbHandle) {
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                rowId = db.insert(TABLE_NAME, "", cv);
            }
        } catch (Exception e) {
            Logger.d(DbAppInfo.class, "Error : " + e);
        }

        // SQLiteDatabase.insert returns -1 on failure, and an exception also leaves rowId at -1,
        // so either case reports false.
        return (rowId == -1) == false;
    }

    /**
     * App/Client 정보를 Prefs 와 DB 둘 다 저장 한다
     *
     * @return true, if success insert
     */
    public static boolean insert(Context context, DataReqTokenToServer appInfo, String clientId) {

        // The Prefs copy is written only when appId is non-empty, because appId is the key it is
        // stored under and later looked up by in getDataAppInfo.
        if (TextUtils.isEmpty(appInfo.appId) == false) {
            JSONObject obj = new JSONObject();
            try {
                obj.put(FIELD_APP_ID, appInfo.appId);
                obj.put(FIELD_TOKEN, appInfo.token);
                obj.put(FIELD_CLIENT_ID, clientId);
                obj.put(FIELD_PACKAGE_NAME, appInfo.packageName);
                obj.put(FIELD_THIRD_TYPE, appInfo.thirdType);
                // A freshly registered app always starts with push on and not expired, regardless
                // of the incoming request.
                obj.put(FIELD_PUSH_FLAG, FLAG_PUSH_ON);
                obj.put(FIELD_RECEIVE_DATE, appInfo.receiveDate);
                obj.put(FIELD_EXPIRED, EXPIRED_FALSE);
            } catch (Exception e) {
                Logger.d(DbAppInfo.class, e.toString());
            }
            // Written even if a JSON put failed above, in which case the stored object lacks the
            // remaining fields.
            Prefs.setKpnsAppInfo(context, appInfo.appId, obj.toString());
        }

        ContentValues cv = new ContentValues();

        cv.put(FIELD_APP_ID, appInfo.appId);
        cv.put(FIELD_TOKEN, appInfo.token);
        cv.put(FIELD_CLIENT_ID, clientId);
        cv.put(FIELD_PACKAGE_NAME, appInfo.packageName);
        cv.put(FIELD_THIRD_TYPE, appInfo.thirdType);
        cv.put(FIELD_PUSH_FLAG, FLAG_PUSH_ON);
        cv.put(FIELD_RECEIVE_DATE, appInfo.receiveDate);
        cv.put(FIELD_EXPIRED, EXPIRED_FALSE);

        Logger.d(DbAppInfo.class, "insert ContentValues=" + cv);

        AppInfoOpenHelper databaseHelper = getDbHelper(context);
        long rowId = -1;

        // Opening the database is outside the try, so a failure to open propagates to the caller,
        // while a failed insert is only logged and reported as false.
        synchronized (dbHandle) {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            try {
                rowId = db.insert(TABLE_NAME, "", cv);
            } catch (Exception e1) {
                Logger.d(DbAppInfo.class, "sqlite Exception " + e1);
            }
        }

        return (rowId == -1) == false;
    }

    /**
     * @return 생성된 _id
     */
    public static long insert(Context context, String token, String appId, String clientId
            , String packageName, int thirdType, int pushFlag, long receiveDate) {

        // The expired column is always set to not expired for a new row; the other values come
        // from the arguments as given.
        ContentValues cv = new ContentValues();

        cv.put(FIELD_APP_ID, appId);
        cv.put(FIELD_TOKEN, token);
        cv.put(FIELD_CLIENT_ID, clientId);
        cv.put(FIELD_PACKAGE_NAME, packageName);
        cv.put(FIELD_THIRD_TYPE, thirdType);
        cv.put(FIELD_PUSH_FLAG, pushFlag);
        cv.put(FIELD_RECEIVE_DATE, receiveDate);
        cv.put(FIELD_EXPIRED, EXPIRED_FALSE);

        // Returns the new row's _id, or -1 when the insert fails.
        return insert(context, cv);
    }

    /**
     * Shared by the argument-based insert; unlike the public boolean variants, exceptions here are
     * not caught.
     */
    private static long insert(Context context, ContentValues cv) {

        Logger.d(DbAppInfo.class, "insert ContentValues=" + cv);

        long returnInt;
        AppInfoOpenHelper dbHelper = getDbHelper(context);

        synchronized (dbHandle) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            returnInt = db.insert(TABLE_NAME, "", cv);
        }
        return returnInt;
    }

    /**
     * @param rowId : appInfo _id
     * @return Update 된 건 수
     */
    public static int update(Context context, int pushFlag, long rowId) {

        ContentValues values = new ContentValues();
        values.put(FIELD_PUSH_FLAG, pushFlag);

        // Matches the single row whose primary key equals rowId; the return is 0 when no row has
        // that id.
        String whereClause = _ID + " = ?";
        String[] whereArgs = {String.valueOf(rowId)};

        return update(context, values, whereClause, whereArgs);
    }

    /**
     * 만료 되지 않은 모든 AppInfo 를 만료 시킨다
     */
    public static void updateToAllExpired(Context context) {

        ContentValues values = new ContentValues();
        values.put(FIELD_EXPIRED, EXPIRED_TRUE);

        // Only rows not already expired are touched, so the logged count reflects newly expired
        // rows.
        String whereClause = FIELD_EXPIRED + " != ? ";
        String[] whereArgs = {String.valueOf(EXPIRED_TRUE)};

        AppInfoOpenHelper databaseHelper = getDbHelper(context);
        int updateCount;

        synchronized (dbHandle) {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            updateCount = db.update(TABLE_NAME, values, whereClause, whereArgs);
        }

        Logger.d(DbPushMsg.class, "updateAllExpired count=" + updateCount);

    }

    /**
     * 패키지명과 appId 가 같은 AppInfo 의 token, client id 를 갱신 한다
     */
    public static int updateAppInfo(Context context, String packageName, String newClientId, String appId, byte[] newToken) {
        ContentValues values = new ContentValues();
        // The token is stored as a byte array value, unlike the string tokens written by the
        // insert methods.
        values.put(FIELD_TOKEN, (newToken));
        values.put(FIELD_CLIENT_ID, newClientId);
        values.put(FIELD_PUSH_FLAG, FLAG_PUSH_ON);
        // Receive date is reset to now, which restarts the age check in updateExpiredApp for the
        // updated rows.
        values.put(FIELD_RECEIVE_DATE, System.currentTimeMillis());

        // Both package name and app id must match; every matching row is updated and the count
        // returned.
        String whereClause = FIELD_PACKAGE_NAME + " = ? " +
                "AND " + FIELD_APP_ID + " = ? ";
        String[] whereArgs = {packageName, appId};

        return update(context, values, whereClause, whereArgs);
    }

    /**
     * @return Update 된 건 수
     */
    private static int update(Context context, ContentValues values, String whereClause, String[] whereArgs) {

        Logger.d(DbAppInfo.class, "update ContentValues=" + values);

        int updateCount;

        AppInfoOpenHelper dbHelper = getDbHelper(context);
        synchronized (dbHandle) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            updateCount = db.update(TABLE_NAME, values, whereClause, whereArgs);
        }

        return updateCount;
    }

    /**
     * 유효 기간 지난 Token update (expired = 1)
     * @param c context
     */
    public static int updateExpiredApp(Context c) {

        // A lifetime of zero or less disables age-based expiry, and the method then returns 0
        // without opening the database.
        long expiredMinute = Prefs.getTokenExpireTime(c);
        int updateCount = 0;

        if (expiredMinute > 0) {

            ContentValues values = new ContentValues();

            values.put(FIELD_EXPIRED, EXPIRED_TRUE);

            // expiredMinute is a long, so the product is computed in long arithmetic; for 30
            // minutes the cutoff is 1,800,000 ms before now, and rows received earlier than that
            // are marked expired.
            long expiredTime = System.currentTimeMillis() - (expiredMinute * 60 * 1000);

            // The comparison is strict, so a row received exactly at the cutoff stays live.
            String whereClause = FIELD_RECEIVE_DATE + " < ? ";
            String[] whereArgs = {String.valueOf(expiredTime)};

            AppInfoOpenHelper databaseHelper = getDbHelper(c);

            synchronized (dbHandle) {
                SQLiteDatabase db = databaseHelper.getReadableDatabase();
                updateCount = db.update(TABLE_NAME, values, whereClause, whereArgs);
            }
        }

        Logger.d(DbPushMsg.class, "queryExpiredAppCount count=" + updateCount);

        return updateCount;

    }

    /**
     * app이 expired 된 것을 update
     *
     * @param c     context
     * @param appId 만료 할 앱 아이디
     */
    public static int updateAppIsExpired(Context c, String appId) {

        // Stays -1 when the update throws, letting the caller tell a failure apart from 0 matched
        // rows.
        int updateCount = -1;

        ContentValues values = new ContentValues();
        values.put(FIELD_EXPIRED, EXPIRED_TRUE);

        // Matches by app id alone, so rows for that id under every package and client are expired.
        String whereClause = FIELD_APP_ID + " = ? ";
        String[] whereArgs = {appId};

        AppInfoOpenHelper databaseHelper = getDbHelper(c);

        synchronized (dbHandle) {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();

            try {
                updateCount = db.update(TABLE_NAME, values, whereClause, whereArgs);
            } catch (Exception e) {
                Logger.e(DbPushMsg.class, "updateAppIsExpired : " + e);
                databaseHelper.getReadableDatabase();
            }
        }

        return updateCount;

    }

    /**
     * Update token field & return AppInfo(token table)
     *
     * @return AppInfo by where app_id = ?
     */
    public static DataAppInfo updateAppInfo(Context c, TokenAllocationResponse response) {

        // Stays null when the response has no app id, when no row has that id, or when the update
        // or read-back fails.
        DataAppInfo outAppInfo = null;

        String appId;

        if (Utils.isEmpty(appId = response.getAppId()) == false) {

            ContentValues values = new ContentValues();

            values.put(FIELD_TOKEN, response.getToken());
            // The client id comes from Prefs, not from the response.
            values.put(FIELD_CLIENT_ID, Prefs.getClientId(c));
            values.put(FIELD_PUSH_FLAG, FLAG_PUSH_ON);
            // The stored receive date is the time carried in the response, so it drives later
            // age-based expiry.
            values.put(FIELD_RECEIVE_DATE, response.getTimeMillis());

            String whereClause = FIELD_APP_ID + " = ? ";
            String[] whereArgs = {appId};


            Logger.d(DbAppInfo.class, "update ContentValues=" + values);

            AppInfoOpenHelper databaseHelper = getDbHelper(c);

            synchronized (dbHandle) {
                try {
                    SQLiteDatabase db = databaseHelper.getWritableDatabase();
                    int updateCount = db.update(TABLE_NAME, values, whereClause, whereArgs);

                    // The row is read back only after at least one row changed; with several rows
                    // sharing the app id, the one with the latest receive date is returned.
                    if (updateCount > 0) {
                        // select
                        Cursor c1 = db.query(TABLE_NAME
                                , null
                                , whereClause
                                , whereArgs
                                , null
                                , null
                                , FIELD_RECEIVE_DATE + " DESC");

                        // The cursor is closed here rather than in a finally block, so it stays
                        // open if constructing DataAppInfo throws.
                        if (c1 != null && c1.moveToFirst()) {
                            outAppInfo = new DataAppInfo(c1);
                        }
                        if (c1 != null) {
                            c1.close();
                        }
                    }
                } catch (Exception e) {
                    Logger.e(DbPushMsg.class, "getDataAppInfo error : " + e);
                }
            }
        }

        Logger.d(DbPushMsg.class, "getDataAppInfo appInfo=" + outAppInfo);
        return outAppInfo;
    }

    /**
     * @param appId : DB Token 테이블의 appId 필드 값
     * @return AppInfo(token table)
     */
    public static DataAppInfo getDataAppInfo(Context c, String appId) {

        DataAppInfo outAppInfo = null;

        // An empty app id skips both the database and the Prefs fallback and yields null.
        if (Utils.isEmpty(appId) == false) {

            AppInfoOpenHelper databaseHelper = getDbHelper(c);

            String selection = FIELD_APP_ID + " = ? ";
            String[] selectionArgs = {appId};

            synchronized (dbHandle) {

                Cursor c1 = null;

                try {
                    SQLiteDatabase db = databaseHelper.getReadableDatabase();
                    // No ordering is given, so with several rows for the same app id the first one
                    // returned by SQLite is used.
                    c1 = db.query(TABLE_NAME
                            , null
                            , selection
                            , selectionArgs
                            , null
                            , null
                            , null);

                    if (c1 != null && c1.moveToFirst()) {
                        outAppInfo = new DataAppInfo(c1);
                    }
                } catch (Exception e) {
                    Logger.e(DbPushMsg.class, "error : " + e);
                    databaseHelper.getReadableDatabase();
                } finally {
                    if (c1 != null) {
                        c1.close();
                    }
                }
            } // syn

            //  메모리가 비워 지더라도  Prefs 저장 공간 만큼은 남아 있으므로 DataAppInfo 만들어 필요할 때 사용
            if (outAppInfo == null) {
                // Reads the JSON mirror written by insert(Context, DataReqTokenToServer);
                // deleteFile clears it.
                String kpnsAppInfo = Prefs.getKpnsAppInfo(c, appId);
                if (TextUtils.isEmpty(kpnsAppInfo) == false) {
                    JSONObject obj = null;
                    try {
                        // Malformed JSON is only logged and leaves obj null, so the method still
                        // returns null instead of throwing.
                        obj = new JSONObject(kpnsAppInfo);
                    } catch (JSONException e) {
                        Logger.d(DbAppInfo.class, e.toString());
                    }

                    try {
                        if (obj != null) {
                            outAppInfo = new DataAppInfo(obj);
                        }
                    } catch (Exception e) {
                        Logger.d(DbAppInfo.class, e.toString());
                    }
                }
            }
        }

        return outAppInfo;
    }

    public static String getPackageName(Context c, String appId) {

        AppInfoOpenHelper databaseHelper = getDbHelper(c);

        String selection = FIELD_APP_ID + " = ? ";
        String[] selectionArgs = {appId};

        // Returned unchanged when no row matches or the query fails, so callers get an empty
        // string, never null.
        String packageName = "";

        Cursor cursor = null;

        try {
            synchronized (dbHandle) {
                SQLiteDatabase db = databaseHelper.getReadableDatabase();
                // Newest receive date first, so the package of the latest registration for this
                // app id wins.
                cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, FIELD_RECEIVE_DATE + " DESC ");
            }

            if (cursor != null && cursor.moveToFirst()) {
                packageName = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_PACKAGE_NAME));
            }

        } catch (Exception e) {
            Logger.e(DbPushMsg.class, "getPackageName Error : " + e);
            databaseHelper.getReadableDatabase();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Logger.d(DbPushMsg.class, "query appId=" + appId + ", packageName=" + packageName);

        return packageName;
    }

    @SuppressWarnings("unused")
    public static String queryAppIdFromPkgName(Context c, String packageName) {
        // Only a live row for the package counts; the newest such row by receive date supplies the
        // app id.
        String selection = FIELD_PACKAGE_NAME + " = ? AND " + FIELD_EXPIRED + " = ?";
        String[] selectionArgs = {packageName, String.valueOf(EXPIRED_FALSE)};
        DataAppInfo dataAppInfo = null;
        try {
            dataAppInfo = DbAppInfo.queryAppInfo(c, selection, selectionArgs);
        } catch (Exception e) {
            Logger.d(DbAppInfo.class, e.toString());
        }
        // null when no live row exists or the lookup threw.
        return dataAppInfo == null ? null : dataAppInfo.appId;
    }

    /**
     * @return 만료 되지 않은 AppInfo
     */
    public static DataAppInfo queryNotExpiredAppInfo(Context c, DataReqTokenFromApp dataReqTokenFromApp) {

        // All four conditions must match; thirdType is compared as its string form, which SQLite
        // matches against the integer column.
        String selection = FIELD_CLIENT_ID + " = ? AND " +
                FIELD_PACKAGE_NAME + " = ? AND " +
                FIELD_THIRD_TYPE + " = ? AND " +
                FIELD_EXPIRED + " = ?";

        String[] selectionArgs = {dataReqTokenFromApp.clientId,
                dataReqTokenFromApp.packageName,
                String.valueOf(dataReqTokenFromApp.thirdType),
                String.valueOf(EXPIRED_FALSE)};

        // Returns the most recently received matching row, or null.
        return queryAppInfo(c, selection, selectionArgs);
    }

    /**
     * @return List of all DataAppInfo
     */
    public static List queryAll(Context c) {

        // A null selection reads every row, expired or not, in _id order.
        DataAppInfo[] appInfos = queryAppInfos(c, null, null);
        DbPushMsg.setPushCount(c, appInfos);
        // An empty table makes queryAppInfos return null, which is turned into an empty list here.
        if (appInfos == null) {
            return new ArrayList();
        }
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove entries.
        return Arrays.asList(appInfos);
    }

    /**
     * @return array of not expired DataAppInfo
     */
    public static DataAppInfo[] queryNotExpiredAppInfoAll(Context c) {

        DataAppInfo[] dataAppInfos = null;
        try {
            String selection = FIELD_EXPIRED + " = ? " +
                    "AND " + FIELD_CLIENT_ID + " = ? ";

            // Restricted to the client id currently in Prefs, so rows registered under an earlier
            // client id are left out.
            String[] selectionArgs = {String.valueOf(EXPIRED_FALSE), Prefs.getClientId(c)};

            dataAppInfos = queryAppInfos(c, selection, selectionArgs);
        } catch (Exception e) {
            Logger.e(DbPushMsg.class, e);
        }
        // null when nothing matches or the query threw.
        return dataAppInfos;
    }

    /**
     * @param selection null = all , 필드명 + " = ?" ( or ' and ')
     * @return DataAppInfo Array
     */
    public static DataAppInfo[] queryAppInfos(Context c, String selection, String[] selectionArgs) {

        AppInfoOpenHelper databaseHelper = getDbHelper(c);

        DataAppInfo[] dataAppInfoArray = null;

        synchronized (dbHandle) {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            // Rows come back in _id ascending order, which is insertion order.
            Cursor cursor = db.query(TABLE_NAME
                    , null
                    , selection
                    , selectionArgs
                    , null
                    , null
                    , _ID + " ASC ");

            try {
                // The array is sized from the row count up front; a table with no matching rows
                // returns null, not an empty array.
                if (cursor != null && cursor.getCount() > 0) {
                    dataAppInfoArray = new DataAppInfo[cursor.getCount()];
                    int i = 0;

                    // moveToNext starts before the first row, so each row fills the next slot in
                    // turn.
                    while (cursor.moveToNext()) {
                        dataAppInfoArray[i] = new DataAppInfo(cursor);
                        Logger.d(DbPushMsg.class, "queryAppInfos i=" + i + ", appInfo=" + dataAppInfoArray[i]);
                        i++;
                    }
                }
            } catch (Exception e) {
                Logger.e(DbPushMsg.class, e);
                databaseHelper.getReadableDatabase();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        Logger.e(DbPushMsg.class, e);
                    }
                }
            }
        }

        return dataAppInfoArray;

    }

    /**
     * @param selection null = all, 필드명 + " = ?" or " and "
     * @return 가장 최근에 받은 AppInfo
     */
    public static synchronized DataAppInfo queryAppInfo(Context c, String selection, String[] selectionArgs) {

        // Holds the class lock as well as the dbHandle lock; the class lock is taken first, so
        // both are always acquired in that order.
        AppInfoOpenHelper databaseHelper = getDbHelper(c);
        DataAppInfo appInfo = null;

        synchronized (dbHandle) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = databaseHelper.getReadableDatabase();
                // Newest receive date first; only that first row is turned into a DataAppInfo.
                cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, FIELD_RECEIVE_DATE + " DESC ");

                if (cursor != null && cursor.moveToFirst()) {
                    appInfo = new DataAppInfo(cursor);
                }

            } catch (Exception e) {
                Logger.d(DbPushMsg.class, "error : " + e);
                databaseHelper.getReadableDatabase();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        Logger.d(DbPushMsg.class, e);
                    }
                }
            }
        }
        Logger.d(DbPushMsg.class, "queryAppInfo appInfo=" + appInfo);
        return appInfo;
    }

    @SuppressWarnings({"unused", "CharsetObjectCanBeUsed"})
    public static int queryPushFlag(Context c, String packageName, String appId) {

        AppInfoOpenHelper databaseHelper = getDbHelper(c);

        String selection = FIELD_PACKAGE_NAME + " = ? " +
                "AND " + FIELD_APP_ID + " = ? " +
                "AND " + FIELD_CLIENT_ID + " = ? ";
        String[] selectionArgs = {packageName, appId, Prefs.getClientId(c)};

        // Returned when no row matches the package, app id and current client id, or when the
        // query fails.
        int pushFlag = FLAG_PUSH_NONE;

        synchronized (dbHandle) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = databaseHelper.getReadableDatabase();
                // Ordered by _id descending, so the most recently inserted matching row decides,
                // not the latest receive date.
                cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, _ID + " DESC ");

                if (cursor != null && cursor.moveToFirst()) {
                    pushFlag = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_PUSH_FLAG));
                }

            } catch (Exception e) {
                Logger.e(DbPushMsg.class, e);
                databaseHelper.getReadableDatabase();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        Logger.e(DbPushMsg.class, e);
                    }
                }
            }
        }

        Logger.d(DbPushMsg.class, "queryPushEnabled pushFlag=" + pushFlag + ", packageName=" + packageName + ", appId=" + appId);
        return pushFlag;
    }

    /**
     * Token DB 를 modifyApps 로 대체
     */
    @SuppressWarnings({"unused", "CharsetObjectCanBeUsed"})
    public static void replaceAllData(Context c, DataAppInfo[] modifyApps) {

        AppInfoOpenHelper databaseHelper = getDbHelper(c);

        try {
            synchronized (dbHandle) {

                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                // Every row is removed first; the loop then inserts each element with its own push
                // flag and expired values, and insert results are ignored.
                int count = db.delete(TABLE_NAME, null, null);

                Logger.d(DbAppInfo.class, "count=" + count);

                // The delete and the inserts run under one lock but not in one transaction, and a
                // failure part way through is only logged.
                for (int i = 0; i < modifyApps.length; i++) {
                    Logger.d(DbAppInfo.class, "insert i=" + i + ", appInfo=" + modifyApps[i]);

                    ContentValues cv = new ContentValues();

                    cv.put(FIELD_APP_ID, modifyApps[i].appId);
                    cv.put(FIELD_TOKEN, modifyApps[i].token);
                    cv.put(FIELD_CLIENT_ID, modifyApps[i].clientId);
                    cv.put(FIELD_PACKAGE_NAME, modifyApps[i].packageName);
                    cv.put(FIELD_THIRD_TYPE, modifyApps[i].thirdType);
                    cv.put(FIELD_PUSH_FLAG, modifyApps[i].pushFlag);
                    cv.put(FIELD_RECEIVE_DATE, modifyApps[i].receiveDate);
                    cv.put(FIELD_EXPIRED, modifyApps[i].expired);

                    db.insert(TABLE_NAME, "", cv);
                }

            }
        } catch (Exception e) {
            Logger.e(DbAppInfo.class, e);
        }
    }

    /**
     * packageName 에 해당하는 AppInfo 삭제
     *
     * @return 삭제 된 건수
     */
    public static int delete(Context c, String packageName) {

        Logger.d(DbPushMsg.class, "delete packageName=" + packageName);

        AppInfoOpenHelper databaseHelper = getDbHelper(c);
        String whereClause = FIELD_PACKAGE_NAME + " = ?";
        String[] whereArgs = {packageName};

        // Stays -1 when the delete throws; otherwise it is the number of rows removed, 0 when the
        // package has none.
        int deleteCount = -1;

        try {
            synchronized (dbHandle) {
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                deleteCount = db.delete(TABLE_NAME, whereClause, whereArgs);
            }
        } catch (Exception e) {
            Logger.e(DbAppInfo.class, e);
        }

        return deleteCount;
    }

    /**
     * Prefs 에 저장된 AppInfo 삭제
     */
    public static void deleteFile(Context c, String appId) {
        // Storing null under the app id clears the JSON mirror that getDataAppInfo falls back to.
        Prefs.setKpnsAppInfo(c, appId, null);
    }

    /**
     * The JVM initializes this holder once, on first access, which makes the singleton creation
     * thread-safe without locking.
     */
    final static class InstanceHolder {
        final static DbAppInfo instance = new DbAppInfo();
    }

    /**
     * Creates the table on first open and rebuilds it on a version increase.
     */
    static final class AppInfoOpenHelper extends SQLiteOpenHelper {

        AppInfoOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // _ID is declared INTEGER PRIMARY KEY, so it is the SQLite row id that insert returns
            // and that update(Context, int, long) matches on.
            String strSql = "CREATE TABLE " + TABLE_NAME + " ("
                    + _ID + " INTEGER PRIMARY KEY,"
                    + FIELD_APP_ID + " TEXT,"
                    + FIELD_TOKEN + " TEXT,"
                    + FIELD_CLIENT_ID + " TEXT,"
                    + FIELD_PACKAGE_NAME + " TEXT,"
                    + FIELD_THIRD_TYPE + " INTEGER,"
                    + FIELD_PUSH_FLAG + " INTEGER,"
                    + FIELD_RECEIVE_DATE + " INTEGER,"
                    + FIELD_EXPIRED + " INTEGER"
                    + ");";

            db.execSQL(strSql);
        }

        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.d(DbAppInfo.class, "Upgrading " + TABLE_NAME + " database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // An upgrade keeps no data: the table is dropped and recreated empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }

    }

    /**
     * Intent 로 받은 Json AppInfo 배열로 DB 를 대체 한다
     */
    @SuppressWarnings("unused")
    public static void changeAppInfo(Context c, Intent intent) {

        String appPackage;
        // Requests without a package extra are dropped.
        if (Utils.isEmpty(appPackage = intent.getStringExtra("package"))) {
            return;
        }

        // 자신의 패키지에서 온 요청은 무시한다
        if (appPackage.equals(c.getPackageName())) {
            return;
        }

        String infoString = intent.getStringExtra("infoString");

        Logger.d(DbAppInfo.class, "changeAppInfo str=" + infoString);

        Gson gson = new Gson();
        // Gson returns null for a null string, which the check below then treats like an empty
        // array.
        DataAppInfo[] changeAppInfo = gson.fromJson(infoString, DataAppInfo[].class);

        try {
            // An empty or missing array leaves the table untouched instead of wiping it through
            // replaceAllData.
            if (changeAppInfo != null && changeAppInfo.length > 0) {
                replaceAllData(c, changeAppInfo);
            }

        } catch (Exception e) {
            Logger.e(DbAppInfo.class, e);

        }

    } // end changeAppInfo

}
