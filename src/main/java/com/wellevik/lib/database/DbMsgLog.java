/*
 * Stores log entries in one SQLite table and reads them back. Callers take the shared instance
 * from getInstance and write rows either through insert, which sets every column, or through the
 * putMsgLog methods, which fill only level, date, length and payload and all end in
 * putMessageBlob. Database calls in the instance methods lock on dbHandle, and the DbHelper that
 * opens the file is built lazily with the first Context passed in. After each write, a Handler
 * registered through setDisplayHandler, if any, receives MSG_NEW_PUSH_INOUT 300 ms later. Reads
 * return either a DataMsgLog list filtered by level or a raw Cursor that the caller must close.
 */
package com.wellevik.lib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.provider.BaseColumns;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.control.ClientEventDispatcher;
import com.wellevik.lib.database.data.DataMsgLog;
import com.wellevik.lib.net.data.PushData;
import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Utils;

import java.util.ArrayList;

/**
 * メッセージログのデータベース。
 */
public class DbMsgLog implements BaseColumns {
	private static final String DATABASE_NAME = "msg_log.db";								// 格納先。
	/**
	 * Changing this number makes SQLiteOpenHelper call onUpgrade, which drops the table and every
	 * stored log.
	 */
	private static final int DATABASE_VERSION = 100 * 1000;
	public static final String TABLE_NAME = "msg_log";										// テーブル名。
// コマンド名。
	public static final String FIELD_CMD_NAME = "cmd_name";
// 内容の識別 (1-4:Network,Developer,Tester,User)
	public static final String FIELD_LEVEL = "level";
// 日時(詳細)。
	public static final String FIELD_DATE = "date";
// トランザクションID。
	public static final String FIELD_TRANS_ID = "trans_id";
// App-ID
	public static final String FIELD_APP_ID = "app_id";
// クライアント-ID
	public static final String FIELD_CLIENT_ID = "client_id";
// 結果。
	public static final String FIELD_RET_CODE = "ret_code";
// オリジナルサイズ。
	public static final String FIELD_ORG_MSG_LENGTH = "org_msg_length";
// オリジナルデータ。
	public static final String FIELD_ORG_MSG = "org_msg";

	/**
	 * Values stored in FIELD_LEVEL; the boolean query method selects rows by these four values.
	 */
	public static final int LEVEL_NETWORK = 1;
	public static final int LEVEL_DEVELOPER = 2;
	public static final int LEVEL_TESTER = 3;
	public static final int LEVEL_USER = 4;
	
	/**
	 * dbHandle is also the lock object for the database calls, so it must be set before any
	 * synchronized (dbHandle) block runs; getDbHelper calls getInstance first for that reason.
	 */
	private static volatile DbMsgLog dbHandle;
	private static volatile DbHelper dbHelper;
	
	/**
	 * The holder class defers creating the instance until getInstance first reads INSTANCE.
	 */
	private static final class InstanceHolder {
		static final DbMsgLog INSTANCE = new DbMsgLog();
	}
	
	public static DbMsgLog getInstance() {
		if (dbHandle == null) {
			synchronized (DbMsgLog.class) {
				if (dbHandle == null) {
					dbHandle = InstanceHolder.INSTANCE;
				}
			}
		}
		return dbHandle;
	}
	
	/**
	 * データベースヘルパーを取得する。
	 * @param context
	 */
	private DbHelper getDbHelper(Context context) {
		getInstance();
		// The helper is built once, so the Context of the first caller is the one kept and later
		// contexts are ignored.
		if (dbHelper == null) {
			synchronized (dbHandle) {
				if (dbHelper == null) {
					dbHelper = new DbHelper(context);
				}
			}
		}
		return dbHelper;
	}
	
	/**
	 * Static, so one handler is shared by all instances; a new call replaces it and null stops
	 * notifications.
	 */
	private static Handler notifier;
	
	/**
	 * insert
	 */
	@SuppressWarnings("unused")
	public long insert(Context context,
			String cmd_name,		// コマンド名。
			int level,				// 内容の識別 (1-4:Network,Developer,Tester,User)
			long date,				// 日時。
			short trans_id,			// トランザクションID。
			String app_id,			// App-ID
			String client_id,		// クライアント-ID
			int ret_code,			// 結果。
			int org_msg_length,		// オリジナルサイズ。
			byte[] org_msg) {		// オリジナルデータ。
		// The keys are the column names created in DbHelper.onCreate, so a new column must be
		// added in both places.
		ContentValues val = new ContentValues();
		val.put(FIELD_CMD_NAME, cmd_name);
		val.put(FIELD_LEVEL, level);
		val.put(FIELD_DATE, date);
		val.put(FIELD_TRANS_ID, trans_id);
		val.put(FIELD_APP_ID, app_id);
		val.put(FIELD_CLIENT_ID, client_id);
		val.put(FIELD_RET_CODE, ret_code);
		val.put(FIELD_ORG_MSG_LENGTH, org_msg_length);
		val.put(FIELD_ORG_MSG, org_msg);
		return insert(context, val);
	}

	/**
	 * insert
	 */
	private long insert(Context context, ContentValues row) {
		Logger.d(DbMsgLog.class, "insert ContentValues=" + row);
		long rowId = -1;
		DbHelper dbhelper = getDbHelper(context);
		// SQLiteDatabase.insert returns -1 on failure instead of throwing, and that value is
		// passed straight to the caller.
		synchronized (dbHandle) {
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			rowId = db.insert(TABLE_NAME, "", row);
		}
		if (notifier != null) {
			// The notification is sent after the lock is released. Message code MSG_NEW_PUSH_INOUT is
			// delivered about 300 ms later.
			notifier.sendEmptyMessageDelayed(Constant.MSG_NEW_PUSH_INOUT, 300);
		}
		return rowId;
	}

	/**
	 * putMsgLogForNetwork
	 * @param org (byte[])	原形
	 */
	public long putMsgLogForNetwork(Context context, byte[] org) {
		return putMsgLogForNetwork(context, org, System.currentTimeMillis());
	}
	
	/**
	 * putMsgLogForNetwork
	 * @param org (byte[])	原形
	 * @param timeMillis		時刻
	 */
	public long putMsgLogForNetwork(Context context, byte[] org, long timeMillis) {
		ContentValues row = new ContentValues();
		row.put(DbMsgLog.FIELD_LEVEL, DbMsgLog.LEVEL_NETWORK);
		row.put(DbMsgLog.FIELD_DATE, timeMillis);
		// The stored length is the byte count of the payload; the String variants store the length
		// of the bytes from Utils.getBytes, not the character count.
		row.put(DbMsgLog.FIELD_ORG_MSG_LENGTH, org.length);
		row.put(DbMsgLog.FIELD_ORG_MSG, org);
		return putMessageBlob(context, row);
	}

	/**
	 * putMsgLogForDeveloper
	 * @param org (String)	原形
	 */
	public long putMsgLogForDeveloper(Context context, String org) {
		Logger.d(DbMsgLog.class, org);
		return putMsgLogForDeveloper(context, org, System.currentTimeMillis());
	}

	/**
	 * putMsgLogForDeveloper
	 * @param org (String)	原形
	 * @param timeMillis		時刻
	 */
	public long putMsgLogForDeveloper(Context context, String org, long timeMillis) {

		ContentValues row = new ContentValues();
		row.put(DbMsgLog.FIELD_LEVEL, DbMsgLog.LEVEL_DEVELOPER);
		row.put(DbMsgLog.FIELD_DATE, timeMillis);
		row.put(DbMsgLog.FIELD_ORG_MSG_LENGTH, Utils.getBytes(org).length);
		row.put(DbMsgLog.FIELD_ORG_MSG, Utils.getBytes(org));
		return putMessageBlob(context, row);
	}

	/**
	 * putMsgLogForTester
	 * @param org (String)	原形
	 */
	public long putMsgLogForTester(Context context, String org) {
		Logger.d(DbMsgLog.class, org);
		return putMsgLogForTester(context, org, System.currentTimeMillis());
	}

	/**
	 * putMsgLogForTester
	 * @param org (String)	原形
	 * @param timeMillis		時刻
	 */
	public long putMsgLogForTester(Context context, String org, long timeMillis) {
		ContentValues row = new ContentValues();
		row.put(DbMsgLog.FIELD_LEVEL, DbMsgLog.LEVEL_TESTER);
		row.put(DbMsgLog.FIELD_DATE, timeMillis);
		row.put(DbMsgLog.FIELD_ORG_MSG_LENGTH, Utils.getBytes(org).length);
		row.put(DbMsgLog.FIELD_ORG_MSG, Utils.getBytes(org));
		return putMessageBlob(context, row);
	}

	/**
	 * putMsgLogForUser
	 * @param org (String)	原形
	 */
	public long putMsgLogForUser(Context context, String org) {
		Logger.d(DbMsgLog.class, org);
		return putMsgLogForUser(context, org, System.currentTimeMillis());
	}

	/**
	 * putMsgLogForUser
	 * @param org (String)	原形
	 * @param timeMillis		時刻
	 */
	public long putMsgLogForUser(Context context, String org, long timeMillis) {
		ContentValues row = new ContentValues();
		row.put(DbMsgLog.FIELD_LEVEL, DbMsgLog.LEVEL_USER);
		row.put(DbMsgLog.FIELD_DATE, timeMillis);
		row.put(DbMsgLog.FIELD_ORG_MSG_LENGTH, Utils.getBytes(org).length);
		row.put(DbMsgLog.FIELD_ORG_MSG, Utils.getBytes(org));
		return putMessageBlob(context, row);
	}

	/**
	 * putMessageBlob
	 */
	synchronized private long putMessageBlob(Context context, ContentValues row) {
		// The method holds both this instance's monitor and the dbHandle lock, so writes made
		// through it run one at a time; columns such as cmd_name and trans_id are left null.
		long rowId = -1;
		DbHelper dbhelper = getDbHelper(context);
		synchronized (dbHandle) {
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			try {
				// Verification!!
				if (ClientEventDispatcher.verificationMode) {
					// In verification mode the payload is also turned into text and sent through
					// ClientEventDispatcher before the row is stored.
					String verification;	// 送信メッセージの検証。
					try {
						// The payload is split into pieces of 2, 1 and 1 bytes; when the first
						// piece reads as the short 2750 the whole blob is parsed with
						// PushData.fromBlob, otherwise the raw bytes become a string, and any
						// exception here falls back to the raw string.
						int[] widths = {2, 1, 1};
						byte[][] parts = AppHelper.splitBytes(row.getAsByteArray(FIELD_ORG_MSG), widths);
						if (ByteUtils.bytesToShort(parts[0]) == 2750) {
							// blobをPushDataとして解析し、中身のメッセージを取得。
							verification = PushData.fromBlob(context, row.getAsByteArray(FIELD_ORG_MSG), System.currentTimeMillis()).toString();
						} else {
							verification = Utils.newString(row.getAsByteArray(FIELD_ORG_MSG));
						}
					} catch (Exception e) {
						verification = Utils.newString(row.getAsByteArray(FIELD_ORG_MSG));
						Logger.d(getClass(), e.toString());
					}
					ClientEventDispatcher.sendKeepAliveResult(context, verification);
				}
				// insertOrThrow is used so a failed insert reaches the catch block, where the
				// error is logged and the process is killed instead of -1 reaching the caller.
				rowId = db.insertOrThrow(TABLE_NAME, "", row);
			} catch (Exception e) {
				Logger.e(DbMsgLog.class, e);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		// Runs after the dbHandle lock is released, though still inside this method's own monitor.
		if (notifier != null) {
			notifier.sendEmptyMessageDelayed(Constant.MSG_NEW_PUSH_INOUT, 300);
		}
		return rowId;
	}

	/**
	 * 希望のレベルで読み込み。
	 * @param user
	 * @param tester
	 * @param develop
	 * @param network
	 * @return
	 */
	public ArrayList<DataMsgLog> query(Context context, boolean user, boolean tester, boolean develop, boolean network) {
		String selection = null;
		String[] selectionArgs = null;
		ArrayList<String> argv = new ArrayList<String>();
		// code counts the chosen levels; for example, user and network set gives argv ["4", "1"]
		// and selection "level IN ( ?, ? ) ", with the values bound in that order.
		int code = 0;
		if (user) {
			code++;
			argv.add(String.valueOf(LEVEL_USER));
		}
		if (tester) {
			code++;
			argv.add(String.valueOf(LEVEL_TESTER));
		}
		if (develop) {
			code++;
			argv.add(String.valueOf(LEVEL_DEVELOPER));
		}
		if (network) {
			code++;
			argv.add(String.valueOf(LEVEL_NETWORK));
		}
		
		// code は選択されたレベルの数。
		if (code > 0) {
			// code can only be 1 to 4 here, so each count has its own placeholder list and default
			// is not reached.
			switch (code) {
			case 1:
				selection = FIELD_LEVEL + " IN ( ? ) ";
				break;
			case 2:
				selection = FIELD_LEVEL + " IN ( ?, ? ) ";
				break;
			case 3:
				selection = FIELD_LEVEL + " IN ( ?, ?, ? ) ";
				break;
			case 4:
				selection = FIELD_LEVEL + " IN ( ?, ?, ?, ? ) ";
				break;
			default:
				break;
			}
			selectionArgs = argv.toArray(new String[code]);
		} else {
			// With no level chosen the filter matches only rows stored with level 0, which the put
			// methods never write, so the result is normally empty rather than every row.
			selection = FIELD_LEVEL + " IN ( 0 ) ";
		}
		
		ArrayList<DataMsgLog> retList = new ArrayList<DataMsgLog>();
		// The cursor is closed in finally; a failure while reading rows is printed and the rows
		// read so far are returned.
		Cursor c = query(context, selection, selectionArgs);
		try {
			if (c != null) {
				while (c.moveToNext()) {
					retList.add(new DataMsgLog(c));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return retList;
	}
	
	/**
	 * query
	 */
	public Cursor query(Context context, String selection, String[] columns) {
		// The third argument holds the values bound to the ? placeholders in selection, and rows
		// come back in ascending _ID order; on an exception the error is logged and null is
		// returned.
		DbHelper dbhelper = getDbHelper(context);
		Cursor c = null;
		synchronized (dbHandle) {
			try {
				c = dbhelper.getReadableDatabase().query(TABLE_NAME, 
						null, // 無視。
						selection, 
						columns,
						null,
						null,
						_ID + " ASC");
			} catch (Exception e) {
				Logger.e(DbMsgLog.class, e);
				dbhelper.getReadableDatabase();
			}
		}
		return c;
	}
	
	/**
	 * query
	 */
	public Cursor query(Context context, int start_id) {
		Logger.d(DbMsgLog.class, "query id=" + start_id);
		DbHelper dbhelper = getDbHelper(context);
		// Example: start_id 1000 returns ids 999 downward, at most 300 rows, so a caller can page
		// back by passing the smallest id it received; exceptions are not caught here.
		String selection = _ID + " < ?";		// start_id未満を新しい順に最大300件
		String[] columns = { String.valueOf(start_id) };
		Cursor c;
		synchronized (dbHandle) {
			c = dbhelper.getReadableDatabase().query(TABLE_NAME, 
					null, // 無視。
					selection, 
					columns,
					null,
					null,
					_ID + " DESC",
					" 300 ");
		}
		return c;
	}
	
	/**
	 * delete
	 */
	public int delete(Context context, long olddate) {
		Logger.d(DbMsgLog.class, "delete timeMillis=" + olddate);
		int deleteCount = -1;
		DbHelper dbhelper = getDbHelper(context);
		// olddate is compared with FIELD_DATE in milliseconds, so only rows strictly older are
		// removed; -1 is returned if the delete throws.
		String whereClause = FIELD_DATE + " < ?";
		String[] whereArgs = { String.valueOf(olddate) };
		try {
			synchronized (dbHandle) {
				deleteCount = dbhelper.getReadableDatabase().delete(TABLE_NAME, whereClause, whereArgs);
			}
		} catch (Exception e) {
			Logger.e(DbMsgLog.class, e);
			dbhelper.getReadableDatabase();
		}
		return deleteCount;
	}
	
	/**
	 * deleteAll
	 */
	public int deleteAll(Context context) {
		Logger.d(DbMsgLog.class, "deleteAll");
		int deleteCount = -1;
		DbHelper dbhelper = getDbHelper(context);
		try {
			synchronized (dbHandle) {
				// A null where clause deletes every row and returns how many were removed.
				deleteCount = dbhelper.getReadableDatabase().delete(TABLE_NAME, null, null);
			}
		} catch (Exception e) {
			Logger.e(DbMsgLog.class, e);
			dbhelper.getReadableDatabase();
		}
		return deleteCount;
	}
	
	/**
	 * ---------------------------
	 * Helper
	 * ---------------------------
	 */
	
	/**
	 * external
	 */
	private void setHandler(Handler handler) {
		notifier = handler;
	}
	
	/**
	 * Public entry for registering the handler that receives MSG_NEW_PUSH_INOUT after each write.
	 */
	public void setDisplayHandler(Handler handler) {
		setHandler(handler);
	}
	
	/**
	 * データベースヘルパー。
	 */
	final class DbHelper extends SQLiteOpenHelper {
		
		DbHelper(Context context) {
			// No cursor factory is passed, and DATABASE_VERSION decides whether onCreate or
			// onUpgrade runs when the file is opened.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		public final void onCreate(SQLiteDatabase db) {
			// _ID as INTEGER PRIMARY KEY is the SQLite rowid, assigned on insert, which the
			// queries use for ordering and paging.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
						+ _ID + " INTEGER PRIMARY KEY,"
						+ FIELD_CMD_NAME + " TEXT,"
						+ FIELD_LEVEL + " INTEGER,"
						+ FIELD_DATE + " INTEGER,"
						+ FIELD_TRANS_ID + " INTEGER,"
						+ FIELD_APP_ID + " TEXT,"
						+ FIELD_CLIENT_ID + " TEXT,"
						+ FIELD_RET_CODE + " INTEGER,"
						+ FIELD_ORG_MSG_LENGTH + " INTEGER,"
						+ FIELD_ORG_MSG + " BLOB"
						+ ");");
		}
		
		public final void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
			Logger.d(DbMsgLog.class, "Upgrading " + TABLE_NAME + " database from version " + oldv + " to " + newv
					+ ", which will destroy all old data");
			// Drops the table without migrating, so all previous rows are lost before the empty
			// table is recreated.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}

	}
	
}
