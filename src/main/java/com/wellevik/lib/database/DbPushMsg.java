/*
 * Stores received push messages in a local SQLite table and answers queries about them through
 * static methods that share one lazily created DatabaseHelper. The public insert overloads turn
 * each request type into column values and pass them to a single ContentValues insert. The
 * PushRequest and AdaptivePushRequest overloads encrypt the payload first. Duplicate checks look
 * for a row with the same client id and transaction or message id received in the last ten
 * minutes, and query returns this client's rows of one status from the last hour. Each insert,
 * update, query and delete call runs while holding the singleton instance as a lock, so
 * getDbHelper, which creates that instance first, must run before any synchronized block.
 */
package com.wellevik.lib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.database.data.DataAppInfo;
import com.wellevik.lib.database.data.DataPushMsg;
import com.wellevik.lib.net.data.AdaptivePushRequest;
import com.wellevik.lib.net.data.GCMPushData;
import com.wellevik.lib.net.data.PushRequest;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Prefs;

import java.util.ArrayList;

/**
 * Implements BaseColumns to use its _ID name, which the table declares as its INTEGER PRIMARY KEY.
 */
public class DbPushMsg implements BaseColumns {
	
	public static final String TABLE_NAME = "push_msg";
	
	private static final String DATABASE_NAME = "push_msg.db";
	/**
	 * Passed to the helper; raising it makes onUpgrade drop and recreate the table, so every
	 * stored row is lost.
	 */
	private static final int DATABASE_VERSION = 100009;
	
	// Column names	
	public static final String FIELD_PAYLOAD   		= "payload";
	public static final String FIELD_RECEIVE_DATE   = "receive_date"; 
	public static final String FIELD_DELIVERY_DATE 	= "delivery_date"; 
	public static final String FIELD_MSG_TYPE       = "msg_type"; 
	public static final String FIELD_NEED_ACK       = "need_ack";
	public static final String FIELD_APP_ID         = "app_id"; 
	public static final String FIELD_CLIENT_ID      = "client_id"; 
	public static final String FIELD_TRANSACTION_ID = "transaction_id";
	public static final String FIELD_STATUS         = "status";
	public static final String FIELD_MSG_ID         = "msg_id";
	
	/******************* status define **********************/
    public static final int STATUS_NOT_INITIALIZED = 0;
	/**
	 * Values stored in the status column; query(context, status) selects rows by one of them, and
	 * update(context, status, id) moves a row to another.
	 */
	public static final int STATUS_RECEIVED        = 1;
	public static final int STATUS_SEND_SUCCESS    = 2;
	public static final int STATUS_SEND_WAITING    = 3;
	public static final int STATUS_SEND_FAILED_NO_APP_ID                     = 4;
	public static final int STATUS_SEND_FAILED_APP_NOT_REGISTERED            = 5;
	public static final int STATUS_SEND_FAILED_APP_NOT_EXIST                 = 6;
	public static final int STATUS_SEND_FAILED_DUPLICATE_MESSAGE             = 7;
	public static final int STATUS_SEND_FAILED_LIBAPP_NO_NOTICE              = 8;
	public static final int STATUS_SEND_FAILED_FLAG_OFF                      = 9;
	/*****************************************************/
	
	/******************* need ack define **********************/
	public static final int NEED_ACK_TRUE  = 1;
	/**
	 * insert stores NEED_ACK_TRUE or NEED_ACK_FALSE for the boolean needACK, and the GCMPushData
	 * overload always stores NEED_ACK_FALSE.
	 */
	public static final int NEED_ACK_FALSE = 0;
	/*****************************************************/
	
	public static String[] PROJECTIONS = {_ID         	, FIELD_PAYLOAD,
										  FIELD_RECEIVE_DATE, FIELD_DELIVERY_DATE,
										  FIELD_MSG_TYPE    , FIELD_NEED_ACK,
										  FIELD_APP_ID      , FIELD_CLIENT_ID,
										  FIELD_TRANSACTION_ID, FIELD_STATUS,
										  FIELD_MSG_ID};
	
	/**
	 * Besides being returned by getInstance, this instance is the monitor that serializes database
	 * access across all the static methods.
	 */
	private static volatile DbPushMsg dbHandle       = null;
	/**
	 * Created once, from the Context passed to the first getDbHelper call; later calls reuse it
	 * whatever context they pass.
	 */
	private static volatile DatabaseHelper dbHelper = null;
	
	/**
	 * The JVM creates instance once, when InstanceHolder is first used, so the creation itself
	 * needs no extra locking.
	 */
	static final class InstanceHolder {
		static final DbPushMsg instance = new DbPushMsg();
	}
	
	/**
	 * Double-checked read of dbHandle; because it is volatile, other threads see the assigned
	 * instance once it is set.
	 */
	public static DbPushMsg getInstance() {
		if (dbHandle == null) {
			synchronized (DbPushMsg.class) {
				if (dbHandle == null) {
					dbHandle = InstanceHolder.instance;
				}
			}
		}
		return dbHandle;
	}
	
	private static DatabaseHelper getDbHelper(Context context) {
		// Makes dbHandle non-null before it is used as a lock below; synchronizing on a null
		// reference would throw NullPointerException.
		getInstance();
		
		if (dbHelper == null) {
			synchronized (dbHandle) {
				if (dbHelper == null) {
					dbHelper = new DatabaseHelper(context);
				}
			}
		}
		return dbHelper;
	}	
	
	/**
	 * Builds a row without a msg_id value, so that column stays NULL; used by the PushRequest
	 * overload.
	 */
	private static long insert(	Context   context,
								String    payload    , long  receiveDate,
								long      deliveryDate, int   msgType,
								boolean   needACK    , String appID,
								String    clientID   , short transactionID, 
								int       status ) {
		
		ContentValues values = new ContentValues();
		values.put(FIELD_PAYLOAD		, payload);
		values.put(FIELD_RECEIVE_DATE	, receiveDate);
		values.put(FIELD_DELIVERY_DATE	, deliveryDate);
		values.put(FIELD_MSG_TYPE		, msgType);
		values.put(FIELD_NEED_ACK		, needACK ? NEED_ACK_TRUE : NEED_ACK_FALSE);
		values.put(FIELD_APP_ID			, appID);
		values.put(FIELD_CLIENT_ID		, clientID);
		values.put(FIELD_TRANSACTION_ID	, transactionID);
		values.put(FIELD_STATUS			, status);
		
		return insert(context, values);		
		
	}
	
	/**
	 * Same row as the overload above plus msg_id, which the message-id duplicate checks match on.
	 */
	private static long insert(	Context   context,
			String    payload    , long  receiveDate,
			long      deliveryDate, int   msgType,
			boolean   needACK    , String appID,
			String    clientID   , short transactionID, 
			int       status     , String msgID) {
		
		ContentValues values = new ContentValues();
		values.put(FIELD_PAYLOAD		, payload);
		values.put(FIELD_RECEIVE_DATE	, receiveDate);
		values.put(FIELD_DELIVERY_DATE	, deliveryDate);
		values.put(FIELD_MSG_TYPE		, msgType);
		values.put(FIELD_NEED_ACK		, needACK ? NEED_ACK_TRUE : NEED_ACK_FALSE);
		values.put(FIELD_APP_ID			, appID);
		values.put(FIELD_CLIENT_ID		, clientID);
		values.put(FIELD_TRANSACTION_ID	, transactionID);
		values.put(FIELD_STATUS			, status);
		values.put(FIELD_MSG_ID	 		, msgID);
		
		return insert(context, values);		
		
	}
	
	public static long insert(Context context, PushRequest request) {
		long result = -1;
		try {
			// The payload is stored as hex text of AppHelper.aesEncrypt output, keyed with
			// AppHelper.md5 of the device key bytes, so the stored text depends on this device's
			// key.
			String encPayload = AppHelper.toHexString(AppHelper.aesEncrypt(AppHelper.md5(AppHelper.getDeviceKey(context).getBytes()), request.getRawPayload()));
			
			StringBuilder fullLog = new StringBuilder();
			fullLog.append("==================\n");
			fullLog.append("Original Push Payload       = ").append(request.getPayloadStr()).append('\n');
			fullLog.append("Encrypt Push Payload      = ").append(encPayload).append('\n');
			fullLog.append("==================");
			
			Logger.d(DbPushMsg.class, fullLog.toString());
	
			// An exception from encryption, a request getter or opening the database leaves result
			// at -1.
			result = insert(context,
							encPayload,
							request.getReceiveDate(),
							request.getDeliveryDate(),
							request.getPushType(),
							request.isNeedAck(),
							request.getAppId(),
							request.getClientId(),
							request.getTransactionId(),
							request.getStatus()
							);		
		} catch (Exception e) {
			Logger.e(DbPushMsg.class, e);
		}
		
		return result;
		
		
	}
	
	/**
	 * 암호화한 페이로드를 메시지 아이디와 함께 저장
	 * @param context 
	 * @param request 	AdaptivePushRequest
	 * @return 추가된 행의 아이디, 실패 시 -1
	 */
	public static long insert(Context context, AdaptivePushRequest request) {
		long result = -1;
		try {
			String encPayload = AppHelper.toHexString(AppHelper.aesEncrypt(AppHelper.md5(AppHelper.getDeviceKey(context).getBytes()), request.getRawPayload()));			
			
			StringBuilder fullLog = new StringBuilder();
			fullLog.append("==================\n");
			fullLog.append("Original Push Payload       = ").append(request.getPayloadStr()).append('\n');
			fullLog.append("Encrypt Push Payload      = ").append(encPayload).append('\n');
			fullLog.append("==================");
			
			
			result = insert(context,
							encPayload,
							request.getReceiveDate(),
							request.getDeliveryDate(),
							request.getPushType(),
							request.isNeedAck(),
							request.getAppId(),
							request.getClientId(),
							request.getTransactionId(),
							request.getStatus(),
							request.getPushMsgID()
							);
			
			// Here the log is written after the insert so it can include the new row id.
			fullLog.append("result " + result);
			fullLog.append("==================");
			Logger.d(DbPushMsg.class, fullLog.toString());
	
						
		} catch (Exception e) {
			Logger.e(DbPushMsg.class, e);
		}
		
		return result;
		
		
	}
	
	/**
	 * Stores message metadata for GCM pushes; need_ack is always written as NEED_ACK_FALSE and
	 * nothing from the request is encrypted.
	 */
	public static long insert(Context context, GCMPushData request) {
		long result = -1;
		try {
			String encPayload = "";
					
			result = insert(context,
							encPayload,
							request.getReceiveDate(),
							request.getDeliveryDate(),
							request.getPushType(),
							false,
							request.getAppId(),
							request.getClientId(),
							request.getTransactionId(),
							request.getStatus(),
							request.getPushMsgID()
							);	
		}
		catch (Exception e) {
			// Exceptions go to printStackTrace rather than Logger, and result stays -1.
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Common path for every insert overload. Returns the new row id, which for this table is the
	 * _ID value, or -1 when SQLite rejects the row or throws.
	 */
	private static long insert(Context context, ContentValues values) {
		long result = -1;
		Logger.d(DbPushMsg.class, "insert ContentValues=" + values);
		 
		DatabaseHelper dbHelper = DbPushMsg.getDbHelper(context);

        synchronized (dbHandle) {
            // getWritableDatabase sits outside the try, so a failure to open the database
            // propagates to the public insert overload, which catches it and returns -1.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                result = db.insert(TABLE_NAME, "", values);
            }
            catch (Exception e) {
                Logger.d(DbPushMsg.class, "sqlite Exception " + e);
            }
        }
		
		return result;
	}
	
	/**
	 * Changes only the status column of row id; returns the number of rows changed, so 0 means no
	 * row had that id and -1 means an exception was caught.
	 */
	public static int update(Context context, int updateStatus, long id) {
		ContentValues values = new ContentValues();
		values.put(FIELD_STATUS, updateStatus);
		
		return update(context, values, _ID + " = ?", new String[] {String.valueOf(id)});
	}
	
	/**
	 * Rewrites every column of the row with pushMsg.id except msg_id, which is not put in values
	 * and so keeps its stored value.
	 */
	public static long update(Context context, DataPushMsg pushMsg) {
		ContentValues values = new ContentValues();
		values.put(FIELD_PAYLOAD		, pushMsg.payload);
		values.put(FIELD_RECEIVE_DATE	, pushMsg.receiveDate);
		values.put(FIELD_DELIVERY_DATE	, pushMsg.deliveryDate);
		values.put(FIELD_MSG_TYPE		, pushMsg.msgType);
		values.put(FIELD_NEED_ACK		, pushMsg.needAck);
		values.put(FIELD_APP_ID			, pushMsg.appId);
		values.put(FIELD_CLIENT_ID		, pushMsg.clientId);
		values.put(FIELD_TRANSACTION_ID	, pushMsg.transactionId);
		values.put(FIELD_STATUS			, pushMsg.status);
		
		return update(context, values, _ID + " = ?", new String[] {String.valueOf(pushMsg.id)});
	}
	
	/**
	 * Shared by both update overloads; the id is bound through whereArgs as a parameter rather
	 * than spliced into the SQL.
	 */
	private static int update(Context context, ContentValues values, String where, String[] whereArgs) {
		Logger.d(DbPushMsg.class, "update ContentValues=" + values);
		 
		DatabaseHelper dbHelper = DbPushMsg.getDbHelper(context);
		int result = -1;
		
        try {
            // Unlike insert, the try here also covers getWritableDatabase, so a failure to open
            // the database is logged and returns -1 instead of propagating.
            synchronized (dbHandle) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                result = db.update(TABLE_NAME, values, where, whereArgs);
            }
		}
        catch (Exception e) {
            Logger.d(DbPushMsg.class, e);
        }
		return result;
	
	}
	
	/**
	 * Window is 60000*10 = 600000 ms: with now = 1,000,000 the cutoff is 400,000, so a row
	 * received at 400,001 counts while one at exactly 400,000 does not, because the comparison is
	 * strict.
	 */
	public static boolean isDuplicateMessage(Context context,
											 String  clientID,
											 short   transactionID) {
		
		DatabaseHelper dbHelper = getDbHelper(context);
		/***** now time - 10min *****/
		final long timeMillis = System.currentTimeMillis() - 60000*10;
		/*****************************/
		
		String selection = FIELD_CLIENT_ID      + " = ? AND " + 
		                   FIELD_TRANSACTION_ID + " = ? AND " +
		                   FIELD_RECEIVE_DATE   + " > ?";
		// transactionID and the cutoff are bound as decimal text, for example 12 becomes "12", and
		// the INTEGER affinity of the columns converts them back to numbers for the comparison.
		String[] selectionArgs = {clientID, String.valueOf(transactionID), String.valueOf(timeMillis)};
		
		Cursor cur = null;
		
		boolean isDuplicated = false;
		
		try {
			synchronized (dbHandle) {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				// Only the row count is used, so a null projection selecting all columns is
				// enough.
				cur = db.query(TABLE_NAME,
						null,
						selection,
						selectionArgs,
						null,
						null,
						null);
			}
			// Any row within the window for the same client and transaction id makes the message a
			// duplicate.
			if ((cur != null) && cur.getCount() > 0) {
				isDuplicated = true;
			}
			else {
				isDuplicated = false;
			}
		} catch (Exception e) {
			Logger.d(DbPushMsg.class, e);
			dbHelper.getReadableDatabase();
			// 예외 후에도 조회된 행이 있으면 중복으로 처리
			try {
				if ((cur != null) && cur.getCount() > 0) {
					cur.close();
					isDuplicated = true;
				}
			} catch (Exception e1) {
				Logger.d(DbPushMsg.class, e1);
			}
		} finally {
			// Runs on every path, so the cursor is closed whether the check succeeded or failed.
			try {
				if (cur != null) {
					cur.close();
				}
				cur = null;
			} catch (Exception e) {
				Logger.e(DbPushMsg.class, e);
			}
		}
		
		return isDuplicated;
	}
	
	/***
	 * 10분 이내에 같은 클라이언트 아이디와 메시지 아이디로 수신한 푸시가 있는지 확인
	 * @param context
	 * @param clientID
	 * @param msgID
	 * @return boolean
	 */
	public static boolean isDuplicateMessage(Context context,
											 String  clientID,
											 String  msgID) {
		
		DatabaseHelper dbHelper = getDbHelper(context);
		/***** now time - 10min *****/
		final long timeMillis = System.currentTimeMillis() - 60000*10;
		/*****************************/
		
		String selection = FIELD_CLIENT_ID      + " = ? AND " + 
		                   FIELD_MSG_ID 		+ " = ? AND " +
		                   FIELD_RECEIVE_DATE   + " > ?";
		// String.valueOf turns a null msgID into the text "null", so the query then matches only
		// rows whose msg_id holds that text.
		String[] selectionArgs = {clientID, String.valueOf(msgID), String.valueOf(timeMillis)};
		
		Cursor cur = null;
		
		boolean isDuplicated = false;
		
		try {
			synchronized (dbHandle) {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				// Selects PROJECTIONS, but as in the other checks only getCount is read.
				cur = db.query(TABLE_NAME,
						PROJECTIONS,
						selection,
						selectionArgs,
						null,
						null,
						null);
			}
			if ((cur != null) && cur.getCount() > 0) {
				isDuplicated = true;
				
			}
			else {
				isDuplicated = false;
			}
		} catch (Exception e) {
			Logger.d(DbPushMsg.class, e);
			dbHelper.getReadableDatabase();
			// 예외 후에도 조회된 행이 있으면 중복으로 처리
			try {
				if ((cur != null) && cur.getCount() > 0) {
					cur.close();
					isDuplicated = true;
				}
			} catch (Exception e1) {
				Logger.d(DbPushMsg.class, e1);
			}
		} finally {
			try {
				if (cur != null) {
					cur.close();
				}
				cur = null;
			} catch (Exception e) {
				Logger.e(DbPushMsg.class, e);
			}
		}
		
		return isDuplicated;
	}
	
	/***
	 * APP 자체 처리 푸시의 중복 여부 확인.
	 */
	public static boolean isAdaptiveDuplicateMessage(Context context,
											 String  clientID,
											 String  msgID) {
		
		// Same ten-minute check on client id and msg_id as the overload above, except msgID is
		// bound as is rather than through String.valueOf, and isDuplicated keeps its false default
		// when no row matches.
		DatabaseHelper dbHelper = getDbHelper(context);
		/***** now time - 10min *****/
		final long timeMillis = System.currentTimeMillis() - 60000*10;
		/*****************************/
		
		String selection = FIELD_CLIENT_ID      + " = ? AND " + 
		                   FIELD_MSG_ID 		+ " = ? AND " +
		                   FIELD_RECEIVE_DATE   + " > ?";
		String[] selectionArgs = {clientID, msgID, String.valueOf(timeMillis)};
		
		Cursor cur = null;
		
		boolean isDuplicated = false;
		
		try {
			synchronized (dbHandle) {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				cur = db.query(TABLE_NAME,
						null,
						selection,
						selectionArgs,
						null,
						null,
						null);
			}
			if ((cur != null) && cur.getCount() > 0) {
				isDuplicated = true;
			}
		} catch (Exception e) {
			Logger.d(DbPushMsg.class, e);
			dbHelper.getReadableDatabase();
			try {
				if ((cur != null) && cur.getCount() > 0) {
					cur.close();
					isDuplicated = true;
				}
			} catch (Exception e1) {
				Logger.d(DbPushMsg.class, e1);
			}
		} finally {
			try {
				if (cur != null) {
					cur.close();
				}
				cur = null;
			} catch (Exception e) {
				Logger.e(DbPushMsg.class, e);
			}
		}
		
		return isDuplicated;
	}
	
	/**********************************************************
	 
	 * Function Name : setPushCount                                             
	 * Parameter     : context : application context           
	 *                 appInfos : app info data object array      
	 * Return        : void 
	                                            
	**********************************************************/
	public static void setPushCount(Context context, DataAppInfo[] appInfos) {
		// Returns without touching the database when there are no entries to fill.
		if (appInfos == null || appInfos.length <= 0) {
			return;
		}
		
		Cursor cur = null;
		DatabaseHelper dbHelper = getDbHelper(context);
		// Groups rows by client id and app id and counts each group; three rows for (c1, a1) and
		// one for (c1, a2) give two result rows with counts 3 and 1.
		String[] projections = {FIELD_CLIENT_ID , FIELD_APP_ID, "count(*) AS COUNT"};
		String   groupBy     = FIELD_CLIENT_ID + ", " + FIELD_APP_ID;
		
		// clientID과 appID가 같은 데이터가 있을 경우 count만 설정
		try {
			synchronized (dbHandle) {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				cur = db.query(true,
							   TABLE_NAME,
							   projections,
							   null,
							   null,
							   groupBy,
							   null,
							   null,
							   null);
			}
			
			if (cur != null) {
				while(cur.moveToNext()) {
					String clientID = cur.getString(0);
					String appID    = cur.getString(1);
					int    count    = cur.getInt(2);
					// Assigns the count to the first entry with the same client id and app id and
					// stops; entries with no matching group keep whatever count they already had.
					for (int i = 0; i < appInfos.length; ++i) {
						if (clientID.equals(appInfos[i].clientId) && 
							appID.equals   (appInfos[i].appId)) {
							
							appInfos[i].count = count;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.e(DbPushMsg.class, e);
			dbHelper.getReadableDatabase();
		} finally {
			try {
				if (cur != null) {
					cur.close();
				}
				cur = null;
			} catch (Exception e) {
				Logger.e(DbPushMsg.class, e);
			}
		}
		
		return;
	}
	
	/**********************************************************
	 
	 * Function Name : query                                             
	 * Parameter     : context 
	 *                 status : push message status           
	 * Return        : DataPushMsg object array 
	                                            
	**********************************************************/
	public static DataPushMsg[] query(Context context, int status) {
		Logger.d(DbPushMsg.class, "query status=" + status);
		
		/********** current time - 1hour ***********/
		final long timeMillis = System.currentTimeMillis() - 60000*60;
		/********************************************/
		
		DatabaseHelper dbHelper = getDbHelper(context);
		
		String   selection = FIELD_STATUS  + " = ? AND " + 
							 FIELD_CLIENT_ID + " = ? AND " +
		                     FIELD_RECEIVE_DATE + " > ?"; 
		// Rows are limited to the client id held in Prefs, so messages saved under another client
		// id are not returned.
		String[] selectionArgs = {String.valueOf(status), Prefs.getClientId(context), String.valueOf(timeMillis)};
                                 
        DataPushMsg[] result = null;
                                
		Cursor cur = null;
		int count = 0;

		try {
            synchronized (dbHandle) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // Ordered by receive date ascending, so the oldest message in the window comes
                // first.
                cur = db.query(TABLE_NAME,
                		       PROJECTIONS,
                			   selection,
                			   selectionArgs,
                			   null,
                			   null,
                			   FIELD_RECEIVE_DATE + " ASC");
            }
			if (cur != null) {
				count = cur.getCount();
				// result stays null, not an empty array, when nothing matches or an exception is
				// caught, so callers must check for null.
				if (count > 0) {
					result = new DataPushMsg[count];
					// The i < count bound keeps writes inside the array even if the cursor yields
					// more rows than getCount reported.
					for(int i = 0; cur.moveToNext() && (i < count); ++i) {
						DataPushMsg pushMsg = new DataPushMsg(context, cur);
						result[i] = pushMsg;
					}
				}
			}	
		} catch (Exception e) {
			Logger.e(DbPushMsg.class, e);
			dbHelper.getReadableDatabase();
		} finally {
			try {
				if (cur != null) {
					cur.close();
				}
				cur = null;
			} catch (Exception e) {
				Logger.e(DbPushMsg.class, e);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns every stored row, encrypted payloads included, in _ID order; the list is never null
	 * and is empty when nothing could be read.
	 */
	public static ArrayList queryAll(Context context) {
		DatabaseHelper dbHelper = getDbHelper(context);
		
		ArrayList data = new ArrayList();
		Cursor cur = null;
		try {
			synchronized (dbHandle) {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				cur = db.query(DbPushMsg.TABLE_NAME, DbPushMsg.PROJECTIONS, null, null, null, null, _ID + " ASC");
			}
			if (cur != null) {
				while(cur.moveToNext()) {
					DataPushMsg p = new DataPushMsg(context, cur);
					data.add(p);
				}
			}
		} catch (Exception e) {
			Logger.e(DbPushMsg.class, e);
			dbHelper.getReadableDatabase();
		} finally {
			try {
				if (cur != null) {
					cur.close();
				}
				cur = null;
			} catch (Exception e) {
				Logger.e(DbPushMsg.class, e);
			}
		}

		return data;
	}
	
	/**********************************************************
	 
	 * Function Name : delete                                             
	 * Parameter     : context
	 *                 timeMillis : delete point           
	 * Return        : int 
	                                            
	**********************************************************/
	public static int delete(Context context, long timeMillis) {
		Logger.d(DbPushMsg.class, "delete timeMillis=" + timeMillis);
		
		DatabaseHelper dbHelper = getDbHelper(context);
		
		// Removes rows received strictly before timeMillis; returns the number of deleted rows, or
		// -1 if an exception was caught.
		String where = FIELD_RECEIVE_DATE + " < ?"; 
		String[] whereArgs = {String.valueOf(timeMillis)};
		int result = -1;
		
		try {
            synchronized (dbHandle) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                result = db.delete(TABLE_NAME, where, whereArgs);
            }
		} catch (Exception e) {
			Logger.e(DbPushMsg.class, e);
			dbHelper.getReadableDatabase();
		}
		
		return result;		
	}
    
    /**
     * Creates the table on first open, and drops and recreates it when the stored version is older
     * than DATABASE_VERSION.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper {
    	
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
			// Declaring _ID as INTEGER PRIMARY KEY makes it the SQLite rowid, so the id insert
			// returns is the _ID that update and the query results use.
			String sql = "CREATE TABLE " + TABLE_NAME + " (" +
						 _ID + " INTEGER PRIMARY KEY," +
						 FIELD_PAYLOAD         + " TEXT," +
						 FIELD_RECEIVE_DATE    + " INTEGER," +
						 FIELD_DELIVERY_DATE   + " INTEGER," +
						 FIELD_MSG_TYPE        + " INTEGER," +
						 FIELD_NEED_ACK        + " INTEGER," +
						 FIELD_APP_ID          + " TEXT," +
						 FIELD_CLIENT_ID       + " TEXT," +
                         FIELD_TRANSACTION_ID  + " INTEGER," +
                         FIELD_STATUS 		   + " INTEGER,"  + 
                         FIELD_MSG_ID  			+ " TEXT"  +
                         ");";
            db.execSQL(sql); 
        }
        
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.d(DbPushMsg.class, "Upgrading push_msg database from version " +
                            oldVersion + " to " +
                               newVersion + ", which will destroy all old data");
            // Drops by literal name, which must stay equal to TABLE_NAME, or the old table would
            // survive and the CREATE TABLE in onCreate would fail on it.
            db.execSQL("DROP TABLE IF EXISTS push_msg");
            onCreate(db);
        }
    }
}
