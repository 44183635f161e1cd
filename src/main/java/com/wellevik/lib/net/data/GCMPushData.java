package com.wellevik.lib.net.data;

import android.content.Context;
import android.content.Intent;

import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Prefs;

public class GCMPushData {

	/** 일반 푸시 type */
	public static final int PUSH_TYPE_NORMAL = 1;
	/** 고객 공지용 푸시 type */
	public static final int PUSH_TYPE_KT_NOTICE = 2;

	/** 푸시 수신 날짜 */
	private long receiveDate = -1;
	/** 푸시 딜리버리용 날짜 */
	private long deliveryDate = -1;
	/** 클라이언트 ID */
	private String clientId;
	/** 푸시 릴레이 상태 */
	private int status = 0;


	/**
	 * intent 의 푸시 메시지 값으로 생성
	 *
	 * @param context 안드로이드 컨텍스트
	 * @param intent 푸시 메시지 intent
	 */
	public GCMPushData(Context context, Intent intent) {
		// With a null intent, the message ID, package name, app ID and client ID stay null and the
		// payload stays "".
		if (intent != null) {
			// If any read throws, the fields assigned before it keep their values and the rest
			// stay at their defaults.
			try {
				mPushMsgID = intent.getStringExtra("kpns_msg_id");
				packageName = intent.getStringExtra("kpns_app_pkg_name");
				mAppID = intent.getStringExtra("kpns_app_id");
				mPayload = intent.getStringExtra("kpns_push_msg");
				// The client ID comes from stored preferences, not from the intent.
				String client_id = Prefs.getClientId(context);
				clientId = client_id;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 푸시 수신 날짜 get 함수
	 *
	 * @return long 날짜
	 */
	public long getReceiveDate() {
		// This is -1 until setReceiveDate is called.
		return receiveDate;
	}

	/**
	 * 푸시 수신 날짜 set 함수
	 *
	 * @param pDate long 날짜
	 */
	public void setReceiveDate(long pDate) {
		this.receiveDate = pDate;
	}

	/**
	 * 푸시 딜리버리 용 날짜 get 함수
	 *
	 * @return long 날짜
	 */
	public long getDeliveryDate() {
		// This is -1 until setDeliveryDate is called.
		return deliveryDate;
	}

	/**
	 * 푸시 딜리버리 용 날짜 set 함수
	 *
	 * @param pDate long 날짜
	 */
	public void setDeliveryDate(long pDate) {
		this.deliveryDate = pDate;
	}

	/**
	 * client id get 함수
	 *
	 * @return string 클라이언트 ID
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * client id set 함수
	 *
	 * @param pId 클라이언트 ID
	 */
	public void setClientId(String pId) {
		this.clientId = pId;
	}

	/**
	 * 푸시 릴레이 상태 값 get 함수
	 *
	 * @return 상태 값
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * 푸시 릴레이 상태 값 set 함수
	 *
	 * @param status 상태 값
	 */
	public void setStatus(int status) {
		this.status = status;
	}


	/**
	 * ack 패킷 필요 유무를 리턴
	 *
	 * @return true : 패킷 필요함 , false : 패킷 필요없음
	 */
	public boolean isNeedAck() {
		// This returns a global constant, so every instance gives the same answer.
		return Constant.isNeedAck;
	}

	public int getPushType() {
		// Only these two app IDs give PUSH_TYPE_KT_NOTICE. The constants are on the left of
		// equals, so a null app ID gives PUSH_TYPE_NORMAL instead of throwing.
		if ("0000000000".equals(getAppId()) ||
			"0000000018".equals(getAppId())) {
			return PUSH_TYPE_KT_NOTICE;
		}
		return PUSH_TYPE_NORMAL;
	}

	/** APP ID */
	private String mAppID;
	public String getAppId() {
		return mAppID;
	}

	/** 앱 패키지 이름 */
	private String packageName;
	public String getPackageName() {return packageName;}
	public void setPackageName(String s) {
		packageName = s;
	}
	private String mPushMsgID;
	public String getPushMsgID() {return mPushMsgID;}
	public void setPushMsgID(String s) {
		mPushMsgID = s;
	}
	private short mTransactionId;
	public short getTransactionId() {return mTransactionId;}
	public void setTransactionId(short s) {
		mTransactionId = s;
	}

	/** payload 문자열 */
	private String mPayload = "";
	public String getPayloadStr() {
		return mPayload;
	}
	public void setPayloadStr(String s) {
		mPayload = s;
	}

	/** type 문자열 */
	private String mType = "0x0E";

	/**
	 * toString 형식
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(this.getClass().getSimpleName()).append('\n');
			sb.append("==================").append('\n');
			sb.append("mType          =").append(mType).append('\n');
			sb.append("packageName =").append(String.format("%s", packageName)).append('\n');
			sb.append("mPushMsgID     =").append(String.format("%s", mPushMsgID)).append('\n');
			sb.append("mPayload     =").append(String.format("%s", mPayload)).append('\n');
			sb.append("mAppID     =").append(String.format("%s", mAppID)).append('\n');
			sb.append("==================");
		} catch (Exception e) {
			// On failure, the partial text is dropped and only the error is returned.
			sb = new StringBuilder("toString Error : ").append(e.toString());
		}
		return sb.toString();
	}
}
