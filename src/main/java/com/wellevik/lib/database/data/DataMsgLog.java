/*
 * Represents one message log row: a command name, a level, a timestamp, a transaction id, app and
 * client ids, a return code, and the original message bytes with their recorded length. It is
 * built from a database cursor or a Parcel and written back to a Parcel in the same field order.
 * getLog renders the stored bytes for display: it parses them as a push packet when the level is 1
 * and decodes them as text otherwise.
 */
package com.wellevik.lib.database.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.wellevik.lib.exception.PushException;
import com.wellevik.lib.net.data.PushData;
import com.wellevik.lib.util.Utils;

public class DataMsgLog implements Parcelable
{
	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{

		@Override
		public Object createFromParcel(Parcel source)
		{
			return new DataMsgLog(source);
		}

		@Override
		public Object[] newArray(int size)
		{
			return new DataMsgLog[size];
		}
	};

	/**
	 * -1 marks an unsaved object or a cursor read that failed on a missing column.
	 */
	public long id = -1;

	public String cmdName;

	public int level;

	/**
	 * May be null. Nothing in this class checks its size against orgMsgLength.
	 */
	public byte[] orgMsg = null;

	public int orgMsgLength;

	public long date;

	/**
	 * Travels through the Parcel as an int and is cast back on reading. The round trip is lossless
	 * because the value always fits in a short.
	 */
	public short transId;

	public String appId;

	public String clientId;

	public int retCode;

	public DataMsgLog()
	{
	}

	/**
	 * Fails like the other cursor readers: a missing column throws IllegalArgumentException, the
	 * fields read earlier are kept, and id becomes -1. org_msg is read last, so any earlier
	 * failure leaves orgMsg null.
	 */
	public DataMsgLog(Cursor cursor)
	{
		try
		{
			this.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			this.cmdName = cursor.getString(cursor.getColumnIndexOrThrow("cmd_name"));
			this.level = cursor.getInt(cursor.getColumnIndexOrThrow("level"));
			this.date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
			this.transId = cursor.getShort(cursor.getColumnIndexOrThrow("trans_id"));
			this.appId = cursor.getString(cursor.getColumnIndexOrThrow("app_id"));
			this.clientId = cursor.getString(cursor.getColumnIndexOrThrow("client_id"));
			this.retCode = cursor.getInt(cursor.getColumnIndexOrThrow("ret_code"));
			this.orgMsgLength = cursor.getInt(cursor.getColumnIndexOrThrow("org_msg_length"));

			this.orgMsg = cursor.getBlob(cursor.getColumnIndexOrThrow("org_msg"));
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			this.id = -1;
		}
	}

	public DataMsgLog(Parcel in)
	{
		this.id = in.readLong();
		this.cmdName = in.readString();
		this.level = in.readInt();
		this.date = in.readLong();
		this.transId = (short) in.readInt();
		this.appId = in.readString();
		this.clientId = in.readString();
		this.retCode = in.readInt();
		this.orgMsgLength = in.readInt();
		// writeToParcel always writes the array (or null), whatever orgMsgLength says
		orgMsg = in.createByteArray();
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
		dest.writeString(this.cmdName);
		dest.writeInt(this.level);
		dest.writeLong(this.date);
		dest.writeInt(this.transId);
		dest.writeString(this.appId);
		dest.writeString(this.clientId);
		dest.writeInt(this.retCode);
		dest.writeInt(this.orgMsgLength);
		dest.writeByteArray(this.orgMsg);
	}

	/**
	 * Shows level under the label "type=" and leaves out the message bytes; getLog renders the
	 * content.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(this.getClass().getSimpleName()).append(" >> ");
		sb.append("id=").append(this.id);
		sb.append(", ").append("cmdName=").append(this.cmdName);
		sb.append(", ").append("type=").append(this.level);
		sb.append(", ").append("date=").append(this.date);
		sb.append(", ").append("transId=").append(this.transId);
		sb.append(", ").append("appId=").append(this.appId);
		sb.append(", ").append("clientId=").append(this.clientId);
		sb.append(", ").append("retCode=").append(this.retCode);
		sb.append(", ").append("orgMsgLength = ").append(this.orgMsgLength);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * For level 1, PushData.fromBlob parses the bytes using the row's date. A PushException
	 * becomes an error string that includes its message, so callers always get text back. Every
	 * other level, including 0 and unknown values, decodes the raw bytes with Utils.newString.
	 */
	public String getLog(Context context)
	{
		switch (this.level)
		{
			// level 1: the stored message is a raw push packet
			case 1:
				try
				{
					PushData push = PushData.fromBlob(context, this.orgMsg, this.date);
					return push.toString();
				} catch (PushException e)
				{
					e.printStackTrace();
					return "서버로 부터 에러 메시지를(3) 수신 >>" + e.getMessage() + "<<";
				}
			default:
				return Utils.newString(this.orgMsg);
		}
	}
}
