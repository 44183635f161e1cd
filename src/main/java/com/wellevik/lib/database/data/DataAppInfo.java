/*
 * Holds one app's push registration record: app id, token, client id, package, integration type,
 * push flag, receive date, version, expiry state and a count. An instance is filled from a
 * database cursor row, a JSON object, explicit constructor arguments or a Parcel. The cursor and
 * JSON forms read the same snake_case keys but neither fills versionName, versionCode or count, so
 * only the argument constructor and the Parcel form carry the version fields. The print methods
 * map the integer codes to Korean labels and fall back to a default label for any code they don't
 * list.
 */
package com.wellevik.lib.database.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.wellevik.lib.util.Constant;

import org.json.JSONObject;

public class DataAppInfo implements Parcelable
{
	/**
	 * Raw-typed creator the Parcel framework uses to rebuild instances. createFromParcel delegates
	 * to the Parcel constructor, so that constructor and writeToParcel must keep the same field
	 * order.
	 */
	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{

		@Override
		public Object createFromParcel(Parcel source)
		{
			return new DataAppInfo(source);
		}

		@Override
		public Object[] newArray(int size)
		{
			return new DataAppInfo[size];
		}
	};

	/**
	 * -1 means the object has no row id, either because it was never stored or because the Cursor
	 * constructor hit a missing column.
	 */
	public long id = -1;

	public String appId;

	public String token;

	public String clientId;

	public String packageName;

	public int thirdType;

	/**
	 * Starts at -1. printPushFlag gives its own labels to -1, 0 and 1, and any other value gets
	 * the default label.
	 */
	public int pushFlag = -1;

	public long receiveDate;

	public String versionName;

	public int versionCode;

	/**
	 * printExpired gives labels only to 0 and 1.
	 */
	public int expired = 0;

	/**
	 * Not a database column. The Cursor constructor forces it to 0, and only the Parcel form
	 * carries a real value.
	 */
	public int count;

	public DataAppInfo()
	{
	}

	/**
	 * The cursor must already be positioned on a row. If a column is missing,
	 * getColumnIndexOrThrow throws IllegalArgumentException; the catch keeps the fields read
	 * before it and sets id to -1 so callers can detect the failure.
	 */
	public DataAppInfo(Cursor cursor)
	{
		try
		{
			this.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			this.appId = cursor.getString(cursor.getColumnIndexOrThrow("app_id"));
			this.token = cursor.getString(cursor.getColumnIndexOrThrow("token"));
			this.clientId = cursor.getString(cursor.getColumnIndexOrThrow("client_id"));
			this.packageName = cursor.getString(cursor.getColumnIndexOrThrow("package_name"));
			this.thirdType = cursor.getInt(cursor.getColumnIndexOrThrow("third_type"));
			this.pushFlag = cursor.getInt(cursor.getColumnIndexOrThrow("push_flag"));
			this.receiveDate = cursor.getLong(cursor.getColumnIndexOrThrow("receive_date"));
			this.expired = cursor.getInt(cursor.getColumnIndexOrThrow("expired"));
			// The version fields are not read here, so they stay null and 0 for objects loaded
			// from the database.
			this.count = 0;
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			this.id = -1;
		}
	}

	/**
	 * Leaves id at -1 and count at 0, describing a record that has no row yet.
	 */
	public DataAppInfo(String appId, String token, String clientId, String packageName, int thirdType, int pushFlag, long receiveDate, String versionName, int versionCode,
			int expired)
	{
		this.appId = appId;
		this.token = token;
		this.clientId = clientId;
		this.packageName = packageName;
		this.thirdType = thirdType;
		this.pushFlag = pushFlag;
		this.receiveDate = receiveDate;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.expired = expired;
	}

	/**
	 * A missing or mistyped key makes getString or getInt throw. The broad catch keeps the fields
	 * set so far and leaves the rest at their defaults. Unlike the Cursor constructor it has no
	 * failure marker, because id is already -1 here in every case.
	 */
	public DataAppInfo(JSONObject jObj)
	{
		try
		{
			this.appId = jObj.getString("app_id");
			this.token = jObj.getString("token");
			this.clientId = jObj.getString("client_id");
			this.packageName = jObj.getString("package_name");
			this.thirdType = jObj.getInt("third_type");
			this.pushFlag = jObj.getInt("push_flag");
			this.receiveDate = jObj.getLong("receive_date");
			this.expired = jObj.getInt("expired");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Moving one field on either side
	 * shifts every field after it.
	 */
	public DataAppInfo(Parcel in)
	{
		this.id = in.readLong();
		this.appId = in.readString();
		this.token = in.readString();
		this.clientId = in.readString();
		this.packageName = in.readString();
		this.thirdType = in.readInt();
		this.pushFlag = in.readInt();
		this.receiveDate = in.readLong();
		this.versionName = in.readString();
		this.versionCode = in.readInt();
		this.expired = in.readInt();
		this.count = in.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(this.id);
		dest.writeString(this.appId);
		dest.writeString(this.token);
		dest.writeString(this.clientId);
		dest.writeString(this.packageName);
		dest.writeInt(this.thirdType);
		dest.writeInt(this.pushFlag);
		dest.writeLong(this.receiveDate);
		dest.writeString(this.versionName);
		dest.writeInt(this.versionCode);
		dest.writeInt(this.expired);
		dest.writeInt(this.count);
	}

	/**
	 * versionName and versionCode are omitted here even though the Parcel carries them.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(this.getClass().getSimpleName()).append(" >> ");
		sb.append("id=").append(this.id);
		sb.append(", ").append("appId=").append(this.appId);
		sb.append(", ").append("token=").append(this.token);
		sb.append(", ").append("clientId=").append(this.clientId);
		sb.append(", ").append("packageName=").append(this.packageName);
		sb.append(", ").append("thirdType=").append(this.thirdType);
		sb.append(", ").append("pushFlag=").append(this.pushFlag);
		sb.append(", ").append("receiveDate=").append(this.receiveDate);
		sb.append(", ").append("expired=").append(this.expired);
		sb.append(", ").append("count=").append(this.count);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Codes other than the four Constant values return the default label rather than throwing.
	 */
	public String printThirdType()
	{
		switch (this.thirdType)
		{
			case Constant.THIRD_TYPE_NOR_1X:
				return "일반 1.x 버전";
			case Constant.THIRD_TYPE_NOR_2X:
				return "일반 2.x 버전";
			case Constant.THIRD_TYPE_LIB_1X:
				return "라이브러리 1.x 탑재 버전";
			case Constant.THIRD_TYPE_LIB_2X:
				return "라이브러리 2.x 탑재 버전";
			default:
				return "알수없음";
		}
	}

	public String printPushFlag()
	{
		switch (this.pushFlag)
		{
			case -1:
				return "미설정";
			case 0:
				return "사용하지 않음";
			case 1:
				return "사용";
			default:
				return "알수없음";
		}
	}

	public String printExpired()
	{
		switch (this.expired)
		{
			case 0:
				return "유효";
			case 1:
				return "유효하지 않음";
			default:
				return "알수없음";
		}
	}
}
