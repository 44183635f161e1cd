/*
 * Represents one stored push message with its payload, receive and delivery times, type, ack flag,
 * app and client ids, transaction id, status and message id. The Cursor constructor turns the
 * payload column's hex text into bytes and AES-decrypts them with a key made from the MD5 of the
 * device key. The object therefore holds decrypted text, or an empty payload if decryption failed,
 * and the Parcel form carries that text onward. The print methods and getPushType turn the integer
 * codes and the app id into labels or a type number.
 */
package com.wellevik.lib.database.data;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.database.DbPushMsg;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.HexCodec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DataPushMsg implements Parcelable
{
	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{

		@Override
		public Object createFromParcel(Parcel source)
		{
			return new DataPushMsg(source);
		}

		@Override
		public Object[] newArray(int size)
		{
			return new DataPushMsg[size];
		}
	};

	/**
	 * -1 marks an unsaved object or a cursor read that failed on a required column.
	 */
	public long id = -1;

	public String payload;

	public long receiveDate;

	public long deliveryDate;

	/**
	 * printMsgType labels 1 and 2. getPushType does not read this field; it computes its own 1 or
	 * 2 from appId.
	 */
	public int msgType;

	/**
	 * Treated as a boolean: 0 is false and any other value is true, as printNeedAck shows.
	 */
	public int needAck;

	public String appId;

	public String clientId;

	/**
	 * Written to the Parcel as an int and cast back to short on reading.
	 */
	public short transactionId;

	public int status;

	/**
	 * Stays "-1" when the cursor has no msg_id column, so tables without that column still load.
	 */
	public String msgId = "-1";

	public DataPushMsg()
	{
	}

	/**
	 * Needs a Context to build the decryption key. Decryption errors are caught separately and
	 * only logged, so a bad payload neither stops the rest of the row from loading nor sets id to
	 * -1. Only a missing required column triggers the outer catch.
	 */
	public DataPushMsg(Context context, Cursor cursor)
	{
		try
		{
			this.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			String decryptStr = "";
			// the payload column is stored AES-encrypted; decrypt it with the key derived from the context
			try
			{
				// The 16-byte MD5 digest of the device key string's bytes becomes the AES key, so
				// stored payloads decrypt only with the same device key.
				byte[] skeyBytes = AppHelper.md5(AppHelper.getDeviceKey(context).getBytes());
				String decrypt = cursor.getString(cursor.getColumnIndexOrThrow("payload"));
				byte[] decryptBytes = HexCodec.fromHexString(decrypt);

				SecretKeySpec skeySpec = new SecretKeySpec(skeyBytes, "AES");

				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);

				// doFinal returns the plaintext bytes. A wrong key or corrupt hex throws here, and
				// the payload stays empty.
				byte[] encryptBytes = cipher.doFinal(decryptBytes);

				// Decodes the bytes with the platform default charset.
				decryptStr = new String(encryptBytes);

				// Writes the decrypted payload to the debug log, tagged with DbPushMsg's class
				// rather than this one.
				StringBuilder sb = new StringBuilder();
				sb.append("==================\n");
				sb.append("Decrypt Push Payload      = ").append(decryptStr).append('\n');
				sb.append("==================");
				Logger.d(DbPushMsg.class, sb.toString());
			} catch (Exception e)
			{
				Logger.e(this.getClass(), e);
			}

			// Empty rather than null when any decryption step failed.
			this.payload = decryptStr;

			this.receiveDate = cursor.getLong(cursor.getColumnIndexOrThrow("receive_date"));
			this.deliveryDate = cursor.getLong(cursor.getColumnIndexOrThrow("delivery_date"));
			this.msgType = cursor.getInt(cursor.getColumnIndexOrThrow("msg_type"));
			this.needAck = cursor.getInt(cursor.getColumnIndexOrThrow("need_ack"));
			this.appId = cursor.getString(cursor.getColumnIndexOrThrow("app_id"));
			this.clientId = cursor.getString(cursor.getColumnIndexOrThrow("client_id"));
			this.transactionId = cursor.getShort(cursor.getColumnIndexOrThrow("transaction_id"));
			this.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
			this.msgId = "-1";

			// Unlike getColumnIndexOrThrow, getColumnIndex returns -1 for a missing column. This
			// makes msg_id optional, and the early return keeps msgId at "-1".
			int idx = cursor.getColumnIndex("msg_id");
			if (idx == -1)
			{
				return;
			}
			this.msgId = cursor.getString(idx);
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			this.id = -1;
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. The payload arrives here
	 * already decrypted.
	 */
	public DataPushMsg(Parcel in)
	{
		this.id = in.readLong();
		this.payload = in.readString();
		this.receiveDate = in.readLong();
		this.deliveryDate = in.readLong();
		this.msgType = in.readInt();
		this.needAck = in.readInt();
		this.appId = in.readString();
		this.clientId = in.readString();
		this.transactionId = (short) in.readInt();
		this.status = in.readInt();
		this.msgId = in.readString();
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
		dest.writeString(this.payload);
		dest.writeLong(this.receiveDate);
		dest.writeLong(this.deliveryDate);
		dest.writeInt(this.msgType);
		dest.writeInt(this.needAck);
		dest.writeString(this.appId);
		dest.writeString(this.clientId);
		dest.writeInt(this.transactionId);
		dest.writeInt(this.status);
		dest.writeString(this.msgId);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(this.getClass().getSimpleName()).append(" >> ");
		sb.append("id=").append(this.id);
		sb.append(", ").append("payload=").append(this.payload);
		sb.append(", ").append("receiveDate=").append(this.receiveDate);
		sb.append(", ").append("deliveryDate=").append(this.deliveryDate);
		sb.append(", ").append("msgType=").append(this.msgType);
		sb.append(", ").append("needAck=").append(this.needAck);
		sb.append(", ").append("appId=").append(this.appId);
		sb.append(", ").append("clientId=").append(this.clientId);
		sb.append(", ").append("transactionId=").append(this.transactionId);
		sb.append(", ").append("status=").append(this.status);
		sb.append(", ").append("msgid = ").append(this.msgId);
		sb.append("]");
		return sb.toString();
	}

	public String printMsgType()
	{
		switch (this.msgType)
		{
			case 1:
				return "일반푸시";
			case 2:
				return "공지푸시";
			default:
				return "알수없음";
		}
	}

	public String printNeedAck()
	{
		// Any nonzero value prints as "true".
		return this.needAck == 0 ? "false" : "true";
	}

	/**
	 * Codes 1 to 9 each have a label, and codes 4 to 9 share a common prefix that differs only in
	 * the reason. Other values get the default label.
	 */
	public String printStatus()
	{
		switch (this.status)
		{
			case 1:
				return "푸시 수신";
			case 2:
				return "푸시 전달 완료";
			case 3:
				return "푸시 ACK 기다리는중";
			case 4:
				return "푸시 전달 실패 - APP ID를 받지 못함";
			case 5:
				return "푸시 전달 실패 - 클라이언트에 등록되지 않은 앱";
			case 6:
				return "푸시 전달 실패 - 단말기에 앱이 없음";
			case 7:
				return "푸시 전달 실패 - 중복 메시지";
			case 8:
				return "푸시 전달 실패 - 라이브러리 탑재 앱은 공지푸시를 보여주지 않음";
			case 9:
				return "푸시 전달 실패 - \"푸시 사용하지 않음\" 으로 설정된 상태";
			default:
				return "알수없음";
		}
	}

	/**
	 * Calls equals on the literal, so a null appId returns 1 instead of throwing.
	 */
	public int getPushType()
	{
		// these two app ids carry notice pushes (2); everything else is a general push (1)
		if ("0000000000".equals(this.appId) || "0000000018".equals(this.appId))
		{
			return 2;
		}
		return 1;
	}
}
