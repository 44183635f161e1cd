/*
 * Keeps a local SQLite record of token requests in two tables, one for requests taken in and one
 * for requests sent on, each row carrying a status code. Every operation first gets the shared
 * helper through getDbHelper, then works on the database inside synchronized (dbHandle), so all
 * readers and writers in the process are serialized on one lock. A sent-on row stores the _id of
 * its taken-in row in _id_from_app. updateTokenAllocationResponse uses that id and the sent-on
 * row's own id to write one status and client id to both rows. Old rows are pruned by time through
 * the two delete(Context, long) methods.
 */
package com.wellevik.lib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.wellevik.lib.database.data.DataReqTokenFromApp;
import com.wellevik.lib.database.data.DataReqTokenToServer;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * 程序所有读写数据库用同一个实例dbHelper，
 * 数据库操作都在 synchronized (dbHandle) 内进行
 */
public class DbReqToken {
	
	/**
	 * Any change to this value makes SQLiteOpenHelper call onUpgrade on the next open, and
	 * onUpgrade drops and recreates both tables, so all stored rows are lost.
	 */
	private static final int DATABASE_VERSION = 100000;
    private static final String DATABASE_NAME = "req_token.db";
    
	// 请求状态（status字段）
    public static final int STATUS_SUCCESS = 1;
    /**
     * Values written to and matched against the status column of both tables; queryStatus returns
     * STATUS_FAILED when no matching row exists, so a missing row cannot be told apart from a
     * stored failure.
     */
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_WAITING = 3;
    public static final int STATUS_SEND_FAILED = 4;
    
    /**
     * Both the singleton and the monitor that every database block synchronizes on; it must be
     * non-null before any synchronized (dbHandle), which getDbHelper guarantees by calling
     * getInstance first.
     */
    private static volatile DbReqToken dbHandle;
    /**
     * Created once from the first Context passed to getDbHelper; contexts passed on later calls
     * are ignored.
     */
    private static volatile ReqTokenDbHelper dbHelper;
    
    /**
     * The JVM initializes this holder lazily and only once, when getInstance first reads instance.
     */
    static final class ReqTokenSingletonHolder {
		static final DbReqToken instance = new DbReqToken();
	}
    
	/**
	 * Double-checked copy of the holder's instance into the volatile dbHandle, so every caller
	 * gets the same object and therefore the same lock.
	 */
	public static DbReqToken getInstance() {
		if (dbHandle == null) {
			synchronized (DbReqToken.class) {
				if (dbHandle == null) {
					dbHandle = ReqTokenSingletonHolder.instance;
				}
			}
		}
		return dbHandle;
	}
	
    /**
     * Calls getInstance before anything else so dbHandle is set, then lazily builds the helper
     * under the handle's lock; the second null check stops two threads that both saw null from
     * creating two helpers.
     */
    private static ReqTokenDbHelper getDbHelper(Context context) {
    	DbReqToken handle = getInstance();
    	if (dbHelper == null) {
			synchronized (handle) {
				if (dbHelper == null) {
					dbHelper = new ReqTokenDbHelper(context);
				}
			}
		}
    	return dbHelper;
    }
    
    //==============================================================

    /** 处理DataReqTokenToServer更新到数据库，包括FromApp及ToServer 
     */ 
    public static void updateTokenAllocationResponse(Context context, DataReqTokenToServer req, int status) {
        // The client id comes from Prefs at call time, not from req, so both rows get the current
        // stored id.
        String clientId = Prefs.getClientId(context);
    	
        ContentValues fromAppValues = new ContentValues();
        fromAppValues.put(FromApp.FIELD_CLIENT_ID, clientId);
        fromAppValues.put(FromApp.FIELD_STATUS, status);
        String fromAppWhere = FromApp._ID + " = ?";
        String[] fromAppWhereArgs = {String.valueOf(req.idFromApp)};
        ContentValues toServerValues = new ContentValues();
        toServerValues.put(ToServer.FIELD_RECEIVE_DATE, req.receiveDate);
        toServerValues.put(ToServer.FIELD_TOKEN, req.token);
        toServerValues.put(ToServer.FIELD_CLIENT_ID, clientId);
        toServerValues.put(ToServer.FIELD_STATUS, status);
        String toServerWhere = ToServer._ID + " = ?";
        String[] toServerWhereArgs = {String.valueOf(req.id)};
		Logger.d(DbReqToken.class, "update DataReqTokenToServer=" + req);
        Logger.d(DbReqToken.class, "update FromApp  ContentValues=" + fromAppValues);
        Logger.d(DbReqToken.class, "update ToServer ContentValues=" + toServerValues);
        
		// getDbHelper must run before the synchronized statement: it is what sets dbHandle, and
		// synchronizing on a null dbHandle would throw NullPointerException.
		ReqTokenDbHelper dbHelper = getDbHelper(context);
        synchronized (DbReqToken.dbHandle) {
        	SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Both updates match on _id alone; unlike the updateResult methods, the app id is not
			// checked. The two updates run without a transaction. If nothing matches, zero rows
			// change and no error is reported.
			db.update(FromApp.TABLE_NAME, fromAppValues, fromAppWhere, fromAppWhereArgs);
	        db.update(ToServer.TABLE_NAME, toServerValues, toServerWhere, toServerWhereArgs);
        }
    }
    
    
    //==============================================================
   
    /** 1、 把请求过来的记录插入到FromApp */
    public static class FromApp implements BaseColumns        // BaseColumns implements _ID automatically
    {
    	/**
    	 * Table of incoming requests; its _id is the value later stored as _id_from_app in the
    	 * sent-on table.
    	 */
    	public static final String TABLE_NAME = "req_token_from_app";
    	
        public static final String FIELD_REQUEST_DATE = "request_date";
        public static final String FIELD_APP_ID = "app_id";
        public static final String FIELD_CLIENT_ID = "client_id";
        public static final String FIELD_PACKAGE_NAME = "package_name";
        public static final String FIELD_OPERATOR = "operator";
        public static final String FIELD_THIRD_TYPE = "third_type";
        public static final String FIELD_STATUS = "status";

        /**
         * _id is INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out, which
         * every insert here does.
         */
        public static final String STR_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY," +
                FIELD_REQUEST_DATE + " INTEGER," +
                FIELD_APP_ID + " TEXT," +
                FIELD_CLIENT_ID + " TEXT," +
                FIELD_PACKAGE_NAME + " TEXT," +
                FIELD_OPERATOR + " INTEGER," +
                FIELD_THIRD_TYPE + " INTEGER," +
                FIELD_STATUS + " INTEGER" +
                ");";
       
        //=======增改查=============
        
        public static long insert(Context context, DataReqTokenFromApp data, int status) {
            // The request date is the moment of insertion, not a time carried in data;
            // delete(Context, long) and the date ordering in queries rely on it.
            long currTime = System.currentTimeMillis();

			return FromApp.insert(context, currTime, data.appId, data.clientId, data.packageName, data.operator, data.thirdType, status);
        }

        public static long insert(Context context, long requestDate, String appId, String clientId, String packageName, int operator, int thirdType, int status) {
            ContentValues cvTemp = new ContentValues();
            cvTemp.put(FIELD_REQUEST_DATE, requestDate);
            cvTemp.put(FIELD_APP_ID, appId);
            cvTemp.put(FIELD_CLIENT_ID, clientId);
            cvTemp.put(FIELD_PACKAGE_NAME, packageName);
            cvTemp.put(FIELD_OPERATOR, operator);
            cvTemp.put(FIELD_THIRD_TYPE, thirdType);
            cvTemp.put(FIELD_STATUS, status);

			return FromApp.insert(context, cvTemp);
        }
        
        /**
         * Returns the new row id, or -1 when the insert fails or throws. The exception is only
         * logged, and endTransaction is still attempted in finally. Without
         * setTransactionSuccessful the insert is rolled back.
         */
        private static long insert(Context context, ContentValues cvTemp) {
            Logger.d(FromApp.class, "insert ContentValues=" + cvTemp);
            
            long lRowId = -1;
    		ReqTokenDbHelper dbHelper = getDbHelper(context);
    		synchronized (DbReqToken.dbHandle) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    db.beginTransaction();
                    // SQLiteDatabase.insert itself returns -1 on a constraint or I/O error instead
                    // of throwing.
                    lRowId = db.insert(TABLE_NAME, "", cvTemp);
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.d(FromApp.class, "sqlite Exception " + e);  
                } finally {
	                try {
						db.endTransaction();
					} catch (Exception e) {
						Logger.e(FromApp.class, e);
					}
                }
            }
            return lRowId;
        }
        
        /**
         * Unlike insert, operator and third_type are not written, so the new row leaves them NULL.
         * Returns the new row id, or -1 on any exception.
         */
        public static long replace(Context context, long requestDate, String appId, String clientId, String packageName, int status) {
            ContentValues cvTemp = new ContentValues();
            cvTemp.put(FIELD_REQUEST_DATE, requestDate);
            cvTemp.put(FIELD_APP_ID, appId);
            cvTemp.put(FIELD_CLIENT_ID, clientId);
            cvTemp.put(FIELD_PACKAGE_NAME, packageName);
            cvTemp.put(FIELD_STATUS, status);
            Logger.d(FromApp.class, "replace ContentValues=" + cvTemp);
            
            long nRowId = -1;
            String strTemp = FIELD_APP_ID + " = ? AND " + FIELD_PACKAGE_NAME + " = ? ";
            String[] strArrTemp = {appId, packageName};
    		ReqTokenDbHelper dbHelper = getDbHelper(context);
    		try {
        		synchronized (DbReqToken.dbHandle) {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
            		// Every earlier row with the same app id and package name is removed first, so
            		// at most one such row remains afterwards. The delete and insert are not in
            		// one transaction, so a failed insert leaves the rows deleted.
            		db.delete(TABLE_NAME, strTemp, strArrTemp);
					nRowId = db.insert(TABLE_NAME, "", cvTemp);
                }
			} catch (Exception e) {
				Logger.d(FromApp.class, e);
			}
            return nRowId;
        }

        /**
         * Matches on both _id and app_id, so a req whose appId differs from the stored row updates
         * nothing and returns 0.
         */
        public static int updateResult(Context context, DataReqTokenToServer req, String clientId, int status) {
            ContentValues cvTemp = new ContentValues();
            cvTemp.put(FIELD_CLIENT_ID, clientId);
            cvTemp.put(FIELD_STATUS, status);
            String strTemp = _ID + " = ? AND " + FIELD_APP_ID + " = ? ";
            String[] strArrTemp = {String.valueOf(req.idFromApp), req.appId};

			return FromApp.update(context, cvTemp, strTemp, strArrTemp);
        }
        
        /**
         * Sets only the status of the row with this _id and returns the count of changed rows.
         */
        public static int update(Context context, int status, long fromAppId) {
            ContentValues cvTemp = new ContentValues();
            cvTemp.put(FIELD_STATUS, status);
            String strTemp = _ID + " = ?";
            String[] strArrTemp = {String.valueOf(fromAppId)};

			return FromApp.update(context, cvTemp, strTemp, strArrTemp);
        }
        
        /**
         * Returns the number of rows changed, or -1 when the update throws; the exception is
         * logged rather than passed on.
         */
        private static int update(Context context, ContentValues cvTemp, String strTemp, String[] strArrTemp) {

            Logger.d(FromApp.class, "update ContentValues=" + cvTemp);
    		ReqTokenDbHelper dbHelper = getDbHelper(context);
    		int nNum = -1;
			try {
				synchronized (DbReqToken.dbHandle) {
					nNum = dbHelper.getWritableDatabase().update(TABLE_NAME, cvTemp, strTemp, strArrTemp);
				}
			} catch (Exception e) {
				Logger.e(FromApp.class, e);
			}
            return nNum;
        }
        
        /** 根据clientId、appId、packageName查询状态，查不到返回STATUS_FAILED */
        public static int queryStatus(Context context, String clientId, String appId, String packageName) {

        	ReqTokenDbHelper dbHelper = getDbHelper(context);
        	// Default used when no row matches or when the query throws.
        	int status = DbReqToken.STATUS_FAILED;
        	Cursor cur = null;
        	String where = FromApp.FIELD_CLIENT_ID + " = ? AND " + FromApp.FIELD_APP_ID + " = ? AND " + FromApp.FIELD_PACKAGE_NAME + " = ? ";
            String[] whereValues = {clientId, appId, packageName};
            // With ascending request date, moveToFirst lands on the oldest matching row, so its
            // status wins over any newer duplicate.
            String orderBy = FromApp.FIELD_REQUEST_DATE + " ASC ";
        	try {
				synchronized (DbReqToken.dbHandle) {
        			cur = dbHelper.getReadableDatabase().query(FromApp.TABLE_NAME, null, where, whereValues, null, null, orderBy);
				}		
				// For example, two rows for the same client, app and package with statuses WAITING
				// (older) and SUCCESS (newer) give STATUS_WAITING.
				if (cur != null && cur.moveToFirst()) {
					status = cur.getInt(cur.getColumnIndexOrThrow(FromApp.FIELD_STATUS));
				}
			} catch (Exception e) {
				Logger.e(FromApp.class, e);
				dbHelper.getReadableDatabase();
			} finally {
				if (cur != null) cur.close();
			}
			Logger.d(FromApp.class, "queryStatus return=" + status + ", clientId=" + clientId + ", appId=" + appId + ", packageName=" + packageName);
			return status;
        }
        
		//=======查询=============
		
		public static List queryAll(Context context) {
    		// Returns every row in _id order as DataReqTokenFromApp objects. An error while
    		// reading rows is logged and the rows read so far are returned; an error in the query
    		// itself is not caught.
    		ReqTokenDbHelper dbHelper = DbReqToken.getDbHelper(context);
            Cursor cursor = null;
            synchronized (DbReqToken.dbHandle) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                cursor = db.query(FromApp.TABLE_NAME, null, null, null, null, null, FromApp._ID + " ASC");
    		}
            List list = new ArrayList();
			try {
				if (cursor != null) {
					while (cursor.moveToNext()) {
						// Each object is built from the cursor's current row, so the cursor must
						// stay positioned on that row while the constructor runs.
						list.add(new DataReqTokenFromApp(cursor));
					}
				}
			} catch (Exception e) {
				Logger.d(FromApp.class, e);
			} finally {
				if (cursor != null) {
                	try {
	    				cursor.close();
	    			} catch (Exception e) {
	    				Logger.d(FromApp.class, e);
	    			}
				}
			}
            return list;
		}
        
		/** 按状态查询请求
		 */
        public static Cursor query(Context context, int status) {

    		// Returns an open Cursor ordered oldest request first; the caller owns it and must
    		// close it. It may be null only if the query call returns null.
    		Logger.d(FromApp.class, "query status=" + status);
    		ReqTokenDbHelper dbHelper = getDbHelper(context);
            Cursor cursor = null;
            String where = FIELD_STATUS + " = ?";
            String[] whereValues = {String.valueOf(status)};
            String sortOrder = FIELD_REQUEST_DATE + " ASC";
            synchronized (DbReqToken.dbHandle) {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				cursor = db.query(FromApp.TABLE_NAME, null, where, whereValues, null, null, sortOrder);
			}
            return cursor;
        }
        
		/** 根据appId查询，返回最后一条记录的包名，没有记录返回null
		 */
		public static String query(Context context, String appId) {
			// Rows are read in ascending request date and the loop overwrites packageName on each
			// row, so the package of the newest request is returned, or null when no row matches.
			Logger.d(FromApp.class, "query appId =" + appId);

			ReqTokenDbHelper dbHelper = getDbHelper(context);
			String packageName = null;
			String where = FromApp.FIELD_APP_ID + " = ?";
			// A null appId becomes the text "null" here, so it matches only rows that hold that
			// literal text.
			String[] whereValues = { String.valueOf(appId)};
			String orderBy = FromApp.FIELD_REQUEST_DATE + " ASC";

			Cursor cur = null;
			synchronized (DbReqToken.dbHandle) {
				cur = dbHelper.getReadableDatabase().query(
						FromApp.TABLE_NAME, null, where, whereValues, null,
						null, orderBy);
				try {
					if (cur != null) {
						cur.move(-1);
						// Example: rows with request dates 100 → "a" and 200 → "b" for one app id
						// return "b".
						while (cur.moveToNext()) {
							packageName = cur.getString(cur
									.getColumnIndex(FromApp.FIELD_PACKAGE_NAME));
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					dbHelper.getReadableDatabase();
				} finally {
					if (cur != null)
						cur.close();

				}
			}

			return packageName;
		}
        
        //=======删除=============

		public static int delete(Context context, long timeMillis) {
			// Removes rows whose request date is strictly earlier than timeMillis and returns the
			// count; for example, now minus 86,400,000 keeps only the last day's requests.
			Logger.d(FromApp.class, "delete timeMillis=" + timeMillis);
			ReqTokenDbHelper dbHelper = getDbHelper(context);
			int nNum = 0;
			String strTemp = FIELD_REQUEST_DATE + " < ?";
			String[] strArrTemp = { String.valueOf(timeMillis) };
			synchronized (DbReqToken.dbHandle) {
				nNum = dbHelper.getWritableDatabase().delete(TABLE_NAME,
						strTemp, strArrTemp);
			}
			return nNum;
		}
		
		/**
		 * Removes every row for this package name regardless of status or date, and returns the
		 * count.
		 */
		public static int delete(Context context, String packageName) {
			ReqTokenDbHelper dbHelper = getDbHelper(context);
			int nNum = 0;
			String strTemp = FIELD_PACKAGE_NAME + " = ?";
			String[] strArrTemp = { String.valueOf(packageName) };
			synchronized (DbReqToken.dbHandle) {
				nNum = dbHelper.getWritableDatabase().delete(TABLE_NAME,
						strTemp, strArrTemp);
			}
			return nNum;
		}
    }

    
  //==============================================================

    /** 2、 把发送到服务器记录插入到ToServer */ 
    public static class ToServer implements BaseColumns     // BaseColumns implements _ID automatically        
    {
    	/**
    	 * Table of requests sent on to the server. Its rows are found by client id, app or
    	 * package, transaction id and status, and are later updated with the server's token and
    	 * receive date.
    	 */
    	public static final String TABLE_NAME = "req_token_to_server";
    	
    	/**
    	 * Holds the _id of the row in the incoming table that this request came from;
    	 * updateTokenAllocationResponse uses it to update that row as well.
    	 */
    	public static final String FIELD_ID_FROM_APP = "_id_from_app";
        public static final String FIELD_REQUEST_DATE = "request_date";
        public static final String FIELD_RECEIVE_DATE = "receive_date";
    	public static final String FIELD_APP_ID = "app_id";
        public static final String FIELD_TOKEN = "token";
        public static final String FIELD_CLIENT_ID = "client_id";
        public static final String FIELD_PACKAGE_NAME = "package_name";
        public static final String FIELD_TRANSACTION_ID = "transaction_id";
        public static final String FIELD_THIRD_TYPE = "third_type";
        public static final String FIELD_STATUS = "status";


        public static final String STR_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY," +
                FIELD_ID_FROM_APP + " INTEGER, " +
                FIELD_REQUEST_DATE + " INTEGER, " +
                FIELD_RECEIVE_DATE + " INTEGER, " +
                FIELD_APP_ID + " TEXT, " +
                FIELD_TOKEN + " TEXT, " +
                FIELD_CLIENT_ID + " TEXT, " +
                FIELD_PACKAGE_NAME + " TEXT, " +
                FIELD_TRANSACTION_ID + " INTEGER, " +
                FIELD_THIRD_TYPE + " INTEGER, " +
                FIELD_STATUS + " INTEGER" +
                ");"; 
        
        //==========增该查===============
        
        public static DataReqTokenToServer insert(Context context, DataReqTokenFromApp data, short transactionId, int status) {
            // Builds the record from the incoming data, the client id stored in Prefs, the
            // transaction id and the status, then stores the same field values as a new row.
            String clientId = Prefs.getClientId(context);
            DataReqTokenToServer req = new DataReqTokenToServer(data, clientId, transactionId, status);

            ContentValues cvTemp = new ContentValues();
            cvTemp.put(FIELD_ID_FROM_APP, req.idFromApp);
            cvTemp.put(FIELD_REQUEST_DATE, req.requestDate);
            cvTemp.put(FIELD_RECEIVE_DATE, req.receiveDate);
            cvTemp.put(FIELD_APP_ID, req.appId);
            cvTemp.put(FIELD_TOKEN, req.token);
            cvTemp.put(FIELD_CLIENT_ID, req.clientId);
            cvTemp.put(FIELD_PACKAGE_NAME, req.packageName);
            cvTemp.put(FIELD_TRANSACTION_ID, req.transactionId);
            cvTemp.put(FIELD_THIRD_TYPE, req.thirdType);
            cvTemp.put(FIELD_STATUS, req.status);
            
            // The new row id is written back into req.id, so later updates by _id can find the
            // row; it is -1 if SQLiteDatabase.insert failed.
            req.id = ToServer.insert(context, cvTemp);
            return req;
        }
        
        /**
         * Unlike the incoming table's insert, there is no transaction and no catch here, so an
         * exception from opening the database reaches the caller.
         */
        private static long insert(Context context, ContentValues cvTemp) {
            Logger.d(DbReqToken.class, "insert ContentValues=" + cvTemp);
            
    		ReqTokenDbHelper dbHelper = getDbHelper(context);
    		long nRowId = -1;
    		synchronized (DbReqToken.dbHandle) {
            	SQLiteDatabase db = dbHelper.getWritableDatabase(); 
            	nRowId = db.insert(ToServer.TABLE_NAME, "", cvTemp);
			}
            return nRowId;
        }

        /**
         * Writes the server's receive date and token together with client id and status. It
         * matches both _id and app_id, so the app id in req must equal the stored one for any row
         * to change.
         */
        public static int updateResult(Context context, DataReqTokenToServer req, String clientId, int status) {


            ContentValues cvTemp = new ContentValues();
            cvTemp.put(FIELD_RECEIVE_DATE, req.receiveDate);
            cvTemp.put(FIELD_TOKEN, req.token);
            cvTemp.put(FIELD_CLIENT_ID, clientId);
            cvTemp.put(FIELD_STATUS, status);
            String strTemp = _ID + " = ? AND " + FIELD_APP_ID + " = ? ";
            String[] strArrTemp = {String.valueOf(req.id), req.appId};

			return update(context, cvTemp, strTemp, strArrTemp);
        }
        
        /**
         * Changes only the status of the row with this _id and returns the number of changed rows.
         */
        public static int update(Context context, int status, long toServerId) {


            ContentValues cvTemp = new ContentValues();
            cvTemp.put(FIELD_STATUS, status);
            String strTemp = _ID + " = ?";
            String[] strArrTemp = {String.valueOf(toServerId)};

			return update(context, cvTemp, strTemp, strArrTemp);
        }

        /**
         * Returns the number of updated rows, 0 when nothing matched; exceptions are not caught.
         */
        private static int update(Context context, ContentValues cvTemp, String strTemp, String[] strArrTemp) {
            Logger.d(DbReqToken.class, "update ContentValues=" + cvTemp);
    		ReqTokenDbHelper dbHelper = getDbHelper(context);
    		int nNumRow = 0;
    		synchronized (DbReqToken.dbHandle) {
    			SQLiteDatabase db = dbHelper.getWritableDatabase();
    			nNumRow = db.update(TABLE_NAME, cvTemp, strTemp, strArrTemp);
			}
            return nNumRow;
        }

        /**
         * Finds a row by the client id currently stored in Prefs plus app id, transaction id and
         * status, so rows written under an earlier client id are never returned.
         */
        public static DataReqTokenToServer queryByAppId(Context context, String appId, short transactionId, int status) {
        	Logger.d(DbReqToken.class, "query appId=" + appId + " transactionId=" + transactionId + " status=" + status);
        	
        	String clientId = Prefs.getClientId(context);
    		Cursor cursor = null;
    		DataReqTokenToServer data = null;
    		ReqTokenDbHelper dbHelper = getDbHelper(context);
            String where = FIELD_CLIENT_ID + " = ? AND " + FIELD_APP_ID + " = ? AND " + FIELD_TRANSACTION_ID + " = ? AND " + FIELD_STATUS + " = ?";
            // The short transaction id is sent as text, e.g. 7 → "7". SQLite converts it to a
            // number when comparing with the INTEGER column.
            String[] whereValues = {clientId, appId, String.valueOf(transactionId), String.valueOf(status)};
            String orderBy = FIELD_RECEIVE_DATE + " ASC";

            synchronized (DbReqToken.dbHandle) {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				cursor = db.query(ToServer.TABLE_NAME, null, where, whereValues, null, null, orderBy);	
			}
			if (cursor != null) {
				// Only the first row is read; with ascending receive date that is the earliest
				// received match, or null when none match.
				if (cursor.moveToNext()) {
					data = new DataReqTokenToServer(cursor);
				}
				cursor.close();
			}
            return data;
        }

        /**
         * Same lookup as queryByAppId but keyed on package name instead of app id; returns the
         * earliest received match or null.
         */
        public static DataReqTokenToServer queryByPackageName(Context context, String packageName, short transactionId, int status) {
        	Logger.d(DbReqToken.class, "query packageName=" + packageName + " transactionId=" + transactionId + " status=" + status);
        	
        	String clientId = Prefs.getClientId(context);
    		Cursor cursor = null;
    		DataReqTokenToServer data = null;
    		ReqTokenDbHelper dbHelper = getDbHelper(context);
            String where = FIELD_CLIENT_ID + " = ? AND " + FIELD_PACKAGE_NAME + " = ? AND " + FIELD_TRANSACTION_ID + " = ? AND " + FIELD_STATUS + " = ?";
            String[] whereValues = {clientId, packageName, String.valueOf(transactionId), String.valueOf(status)};
            String orderBy = FIELD_RECEIVE_DATE + " ASC";

            synchronized (DbReqToken.dbHandle) {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				cursor = db.query(ToServer.TABLE_NAME, null, where, whereValues, null, null, orderBy);
			}

			if (cursor != null) {
				if (cursor.moveToNext()) {
					data = new DataReqTokenToServer(cursor);
				}
				cursor.close();
			}

            return data;
        }

		/** 按状态查询请求
		 */
        public static ArrayList query(Context context, int status) {

        	// Collects every row with this status into a list, earliest receive date first; the
        	// list is empty, never null, when none match.
        	Logger.d(DbReqToken.class, "query status=" + status);
        	
    		ReqTokenDbHelper dbHelper = getDbHelper(context);
            Cursor cursor = null;
            String where = FIELD_STATUS + " = ?";
            String[] whereValues = {String.valueOf(status)};
            String sortOrder = FIELD_RECEIVE_DATE + " ASC";
            ArrayList arrDataReqTokenToServer = new ArrayList();
             synchronized (DbReqToken.dbHandle) {               
                 SQLiteDatabase db = dbHelper.getReadableDatabase();
                 cursor = db.query(ToServer.TABLE_NAME, null, where, whereValues, null, null, sortOrder);
    		}
            
            if (cursor != null) {
				while (cursor.moveToNext()) {
					arrDataReqTokenToServer.add(new DataReqTokenToServer(cursor));
				}
				cursor.close();
			}
            return arrDataReqTokenToServer;
        }
        
		/**
		 * Returns all rows in _id order as DataReqTokenToServer objects; the cursor is closed
		 * after the last row is read.
		 */
		public static List queryAll(Context context) {
			ReqTokenDbHelper dbHelper = getDbHelper(context);
			Cursor cursor = null;
			synchronized (DbReqToken.dbHandle) {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				cursor = db.query(ToServer.TABLE_NAME, null, null, null, null,
						null, ToServer._ID + " ASC");
			}
			List list = new ArrayList();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					list.add(new DataReqTokenToServer(cursor));
				}
				cursor.close();
			}
			return list;
		}
		
		//=========删除===============

		public static int delete(Context context, long timeMillis) {
			// Pruning here is by receive date, not request date. Rows with receive_date strictly
			// before timeMillis are removed, and a row with a NULL receive date never compares as
			// less, so it is kept.
			Logger.d(DbReqToken.class, "delete timeMillis=" + timeMillis);
			ReqTokenDbHelper dbHelper = getDbHelper(context);
			int nNum = 0;
			String strTemp = FIELD_RECEIVE_DATE + " < ?";
			String[] strArrTemp = { String.valueOf(timeMillis) };
			synchronized (DbReqToken.dbHandle) {
				nNum = dbHelper.getWritableDatabase().delete(TABLE_NAME,
						strTemp, strArrTemp);
			}
			return nNum;
		}
    }
    
    //==============================================================
    
    /* 初始化db，创建表 */
    static final class ReqTokenDbHelper extends SQLiteOpenHelper {
        /**
         * Database file req_token.db with the default cursor factory, at DATABASE_VERSION.
         */
        ReqTokenDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created; both tables are made in the same
            // call.
            db.execSQL(FromApp.STR_CREATE_TABLE);
            db.execSQL(ToServer.STR_CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.d(DbReqToken.class, "Upgrading "+ToServer.TABLE_NAME+" database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // Drops both tables regardless of the old and new version numbers and rebuilds them
            // through onCreate, so an upgrade keeps no rows.
            db.execSQL("DROP TABLE IF EXISTS " + ToServer.TABLE_NAME);
            Logger.d(DbReqToken.class, "Upgrading " + FromApp.TABLE_NAME +" database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + FromApp.TABLE_NAME);
            onCreate(db);
        }
    }
    
}
