/*
 * Represents a token request from an app: the request time, app id, client id, package, operator
 * code, integration type and status. It is built from an incoming Intent, a database cursor or a
 * Parcel. The Intent form reads the app id from a different extra for 1.x integration types than
 * for the others. isRequestValid checks the required fields. The print methods turn the operator,
 * type and status codes into labels.
 */
package com.wellevik.lib.database.data;

import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Utils;

public class DataReqTokenFromApp implements Parcelable
{
	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{

		@Override
		public Object createFromParcel(Parcel source)
		{
			return new DataReqTokenFromApp(source);
		}

		@Override
		public Object[] newArray(int size)
		{
			return new DataReqTokenFromApp[size];
		}
	};

	/**
	 * -1 marks an unsaved object or a cursor read that failed on a missing column.
	 */
	public long id = -1;

	public long requestDate;

	public String appId;

	public String clientId;

	public String packageName;

	/**
	 * For non-1.x types, isRequestValid accepts only 1, 2 and 3.
	 */
	public int operator;

	public int thirdType;

	/**
	 * The Intent constructor always sets 2. printStatus labels 1 to 4.
	 */
	public int status;

	public DataReqTokenFromApp()
	{
	}

	/**
	 * A missing thirdType extra defaults to NOR_2X and takes the else branch. 1.x types read the
	 * app id from the "cpId" extra and all other types from "appId". Both branches stamp the
	 * current time, take clientId from the argument and default operator to 0. For example, a 2.x
	 * request with no operator extra gets 0 and later fails isRequestValid.
	 */
	public DataReqTokenFromApp(Intent intent, String clientId)
	{
		this.thirdType = intent.getIntExtra("thirdType", Constant.THIRD_TYPE_NOR_2X);

		if ((this.thirdType == Constant.THIRD_TYPE_LIB_1X) || (this.thirdType == Constant.THIRD_TYPE_NOR_1X))
		{
			this.requestDate = System.currentTimeMillis();
			this.appId = intent.getStringExtra("cpId");
			this.clientId = clientId;
			this.packageName = intent.getStringExtra("package");
			this.operator = intent.getIntExtra("operator", 0);
			this.status = 2;
		} else
		{
			this.requestDate = System.currentTimeMillis();
			this.appId = intent.getStringExtra("appId");
			this.clientId = clientId;
			this.packageName = intent.getStringExtra("package");
			this.operator = intent.getIntExtra("operator", 0);
			this.status = 2;
		}
	}

	/**
	 * A missing column throws IllegalArgumentException; the fields read before it are kept and id
	 * becomes -1.
	 */
	public DataReqTokenFromApp(Cursor cursor)
	{
		try
		{
			this.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			this.requestDate = cursor.getLong(cursor.getColumnIndexOrThrow("request_date"));
			this.appId = cursor.getString(cursor.getColumnIndexOrThrow("app_id"));
			this.clientId = cursor.getString(cursor.getColumnIndexOrThrow("client_id"));
			this.packageName = cursor.getString(cursor.getColumnIndexOrThrow("package_name"));
			this.operator = cursor.getInt(cursor.getColumnIndexOrThrow("operator"));
			this.thirdType = cursor.getInt(cursor.getColumnIndexOrThrow("third_type"));
			this.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			this.id = -1;
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	public DataReqTokenFromApp(Parcel in)
	{
		this.id = in.readLong();
		this.requestDate = in.readLong();
		this.appId = in.readString();
		this.clientId = in.readString();
		this.packageName = in.readString();
		this.operator = in.readInt();
		this.thirdType = in.readInt();
		this.status = in.readInt();
	}

	/**
	 * Checks appId first, then packageName, then the operator code, but the operator check applies
	 * only to non-1.x types. For example, NOR_1X with operator 0 passes, while the same request
	 * with NOR_2X is rejected.
	 */
	public boolean isRequestValid()
	{
		if (Utils.isEmpty(this.appId))
			return false;
		if (Utils.isEmpty(this.packageName))
			return false;
		// 1.x versions do not send an operator, so only newer requests need a known one
		if ((this.thirdType != Constant.THIRD_TYPE_LIB_1X) && (this.thirdType != Constant.THIRD_TYPE_NOR_1X))
		{
			if ((this.operator != 2) && (this.operator != 1) && (this.operator != 3))
				return false;
		}
		return true;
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
		dest.writeLong(this.requestDate);
		dest.writeString(this.appId);
		dest.writeString(this.clientId);
		dest.writeString(this.packageName);
		dest.writeInt(this.operator);
		dest.writeInt(this.thirdType);
		dest.writeInt(this.status);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(this.getClass().getSimpleName()).append(" >> ");
		sb.append("id=").append(this.id);
		sb.append(", ").append("requestDate=").append(this.requestDate);
		sb.append(", ").append("appId=").append(this.appId);
		sb.append(", ").append("clientId=").append(this.clientId);
		sb.append(", ").append("packageName=").append(this.packageName);
		sb.append(", ").append("operator=").append(this.operator);
		sb.append(", ").append("thirdType=").append(this.thirdType);
		sb.append(", ").append("status=").append(this.status);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Maps 1, 2 and 3 to short operator names. Anything else, including the Intent default of 0,
	 * gets the unknown label.
	 */
	public String printOperator()
	{
		switch (this.operator)
		{
			case 2:
				return "KT";
			case 1:
				return "SKT";
			case 3:
				return "LGT";
			default:
				return "알수없음";
		}
	}

	/**
	 * Uses the same mapping as DataAppInfo.printThirdType, so adding a type means updating both.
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

	/**
	 * Values outside 1 to 4 return the unknown label.
	 */
	public String printStatus()
	{
		switch (this.status)
		{
			case 1:
				return "토큰 발급 성공";
			case 2:
				return "토큰 발급 실패";
			case 3:
				return "서버에 토큰 요청중";
			case 4:
				return "토큰 발급 요청 실패";
			default:
				return "알수없음";
		}
	}
}
