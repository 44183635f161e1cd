/*
 * Holds one row of device system information: auth type, user and device identifiers, network
 * type, OS version, client id and keep-alive interval. It moves this data between a database
 * cursor, a Parcel and a toString dump. The fields are public and set directly, with no checks.
 * The Parcel constructor and writeToParcel must keep the same field order and types.
 */
package com.wellevik.lib.database.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 단말 시스템 정보를 저장하기 위한 데이터 클래스
 */
public class DataSysInfo implements Parcelable {

    /**
     * -1 means the object was not read from a row, or a column was missing while reading.
     */
    public long id = -1;
    public String authType;
    public String userId;
    public String netType;
    public String imei;
    public String msisdn;
    public String deviceId;
    public String osVer;
    public long updateTime;
    public String clientId;
    public int keepAliveInterval;

    public DataSysInfo() {}

    /**
     * Reads the cursor's current row by column name. A missing column is caught, id is reset to
     * -1, fields read before it keep their values, and later fields stay null or 0.
     */
    public DataSysInfo(Cursor cursor) {
        try {
            id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            authType = cursor.getString(cursor.getColumnIndexOrThrow("auth_type"));
            userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
            netType = cursor.getString(cursor.getColumnIndexOrThrow("net_type"));
            imei = cursor.getString(cursor.getColumnIndexOrThrow("imei"));
            msisdn = cursor.getString(cursor.getColumnIndexOrThrow("msisdn"));
            deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
            osVer = cursor.getString(cursor.getColumnIndexOrThrow("os_ver"));
            updateTime = cursor.getLong(cursor.getColumnIndexOrThrow("update_time"));
            clientId = cursor.getString(cursor.getColumnIndexOrThrow("client_id"));
            keepAliveInterval = cursor.getInt(cursor.getColumnIndexOrThrow("keep_alive_interval"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            id = -1;
        }
    }

    /**
     * Reads in the order writeToParcel writes, so a new field must be added at the same position
     * in both places.
     */
    public DataSysInfo(Parcel in) {
        this.id = in.readLong();
        this.authType = in.readString();
        this.userId = in.readString();
        this.netType = in.readString();
        this.imei = in.readString();
        this.msisdn = in.readString();
        this.deviceId = in.readString();
        this.osVer = in.readString();
        this.updateTime = in.readLong();
        this.clientId = in.readString();
        this.keepAliveInterval = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order and types must match the Parcel constructor exactly; a mismatch shifts every later
        // read.
        dest.writeLong(this.id);
        dest.writeString(this.authType);
        dest.writeString(this.userId);
        dest.writeString(this.netType);
        dest.writeString(this.imei);
        dest.writeString(this.msisdn);
        dest.writeString(this.deviceId);
        dest.writeString(this.osVer);
        dest.writeLong(this.updateTime);
        dest.writeString(this.clientId);
        dest.writeInt(this.keepAliveInterval);
    }

    @Override
    public String toString() {
        return "[" + this.getClass().getSimpleName() + " >> "
                + "id=" + id
                + ", authType=" + authType
                + ", userId=" + userId
                + ", netType=" + netType
                + ", imei=" + imei
                + ", msisdn=" + msisdn
                + ", deviceId=" + deviceId
                + ", osVer=" + osVer
                + ", updateTime=" + updateTime
                + ", clientId=" + clientId
                + ", keepAliveInterval=" + keepAliveInterval + "]";
    }

    /**
     * Declared with the raw Creator type. createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public DataSysInfo createFromParcel(Parcel source) {
            return new DataSysInfo(source);
        }
        @Override
        public DataSysInfo[] newArray(int size) {
            return new DataSysInfo[size];
        }
    };
}
