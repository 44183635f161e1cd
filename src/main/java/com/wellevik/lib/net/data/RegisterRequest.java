/*
 * Builds and parses the registration message: a 12-byte fixed header followed by a key-value
 * payload that describes the device, its network and its push client. The two sending constructors
 * run init, which first calls createPayload to fill the payload and set mRegiCount and mAuthInfo,
 * then writes the header and payload into mRawData under a fresh transaction ID. The byte-array
 * constructor does the reverse, slicing a received message into the same fields. checkValidity
 * then reports the first check that fails on the parsed result.
 */
package com.wellevik.lib.net.data;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.Constant;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;

import java.nio.ByteBuffer;

/**
 * <pre>
 * Registration request layout (bytes)
 * delimiter(2) | header(1) | type(1) | transaction id(2) | message length(4) |
 * payload length(2) | payload
 * </pre>
 */
public class RegisterRequest extends RequestData {

    /**
     * Regi-Count values: createPayload writes "1" when no authorization is given and "2" when one
     * is.
     */
    public static final String FIRST = "1";
    public static final String SECOND = "2";
    private String mRegiCount;

    private Payload.AuthInfo mAuthInfo;

    /**
     * Values for the isDeviceIdle payload key, picked from the result of Utils.isDeviceIdle.
     */
    public static final String IS_IDLE = "1";
    public static final String IS_NOT_IDLE = "0";

    /**
     * 등록 요청 데이터
     */
    public RegisterRequest(Context context, String userId) {
        super(context);
        // With no authorization, the payload gets Regi-Count "1" and no Authorization key.
        init(context, null, userId);
    }

    public RegisterRequest(Context context, String authorization, String userId) {
        super(context);
        init(context, authorization, userId);
    }

    private void init(Context context, String authorization, String userId) {
        // The payload must be built first, because its serialized size sets both length fields
        // below.
        mPayload = createPayload(context, authorization, userId);

        // payload
        byte[] payloadBytesArr = mPayload.getBytes();

        // 헤더 파라미터 초기화
        mDelimiter = 2750;
        mHeader = 17;
        mType = Type.REGISTER_REQUEST;
        mTransactionId = getNextTransactionID();
        mPayloadLength = (short) payloadBytesArr.length;
        // The message length counts the 2-byte payload length field plus the payload; for example,
        // a 100-byte payload gives mPayloadLength 100 and mMessageLength 102.
        mMessageLength = 2 + mPayloadLength;

        // Adds the 10 bytes from delimiter through message length, so the 100-byte example yields
        // a 112-byte buffer; ByteBuffer writes every multi-byte field big-endian.
        final ByteBuffer btBuffer = ByteBuffer.allocate(2 + 1 + 1 + 2 + 4 + mMessageLength);
        btBuffer.putShort(mDelimiter);
        btBuffer.put(mHeader);
        btBuffer.put(mType.value());
        btBuffer.putShort(mTransactionId);
        btBuffer.putInt(mMessageLength);
        btBuffer.putShort(mPayloadLength);
        btBuffer.put(payloadBytesArr);
        // The puts above fill the buffer exactly, so the backing array is the whole message with
        // no trailing bytes.
        mRawData = btBuffer.array();
    }

    /**
     * payload 생성
     */
    private Payload createPayload(Context context, String authorization, String userId) {
        Payload payload = new Payload();

        final String pushId = Prefs.getClientId(context);

        // A null authorization gives Regi-Count "1"; any non-null value, even an empty string,
        // gives "2" and is also sent below as the Authorization key.
        if(null == authorization) {
            mRegiCount = "1";
        } else {
            mRegiCount = "2";
        }

        mAuthInfo = new Payload.AuthInfo(context);

        payload.put("Auth-Type", mAuthInfo.getAuthType());
        payload.put("User-ID", userId);
        payload.put("Net-Type", mAuthInfo.getNetType());
        payload.put("Regi-Count", mRegiCount);
        payload.put("OS", "android");
        payload.put("OS-Ver", android.os.Build.VERSION.RELEASE);
        payload.put("Kam", Utils.isWapPushAvailable(context));
        // The client ID key is left out while the stored ID is empty.
        if (!Utils.isEmpty(pushId)) payload.put("Push Client-ID", pushId);
        payload.put("Push Client-Ver", Constant.KPNS_VERSION);
        if (authorization != null) payload.put("Authorization", authorization);
        payload.put("Model", android.os.Build.MODEL);
        // Both GCM keys are sent only when a registration ID is set; GCM_ApiKey is added alongside
        // it without a check of its own.
        if(!TextUtils.isEmpty(Constant.GCM_REGISTRATION_ID)) { //GCM HEADER
            payload.put("GCM_RegiID", Constant.GCM_REGISTRATION_ID);

            payload.put("GCM_ApiKey", Constant.GCM_AUTH_KEY);
        } //GCM HEADER

        payload.put("IsDozePermit", Utils.isDozePermission(context));
        payload.put("isDeviceIdle", Utils.isDeviceIdle(context) ? IS_IDLE : IS_NOT_IDLE);
        payload.put("isPmode", Utils.isPmode(context));
        // The long user ID is sent as its decimal string.
        payload.put("UserManagerID", Long.toString(Utils.getUserId(context)));

        return payload;
    }

    /**
     * Create from receive raw data
     */
    public RegisterRequest(Context context, byte[] pd) {
        super(context);
        mRawData = pd;
        // The six fixed fields take 12 bytes and the payload gets the rest; for example, a
        // 112-byte message leaves 100 bytes of payload.
        int dataLength = mRawData.length;
        // 각 항목의 길이(Byte 단위) 배열을 생성한다.
        int[] byteArr = { 2,
                1,
                1,
                2,
                4,
                2,
                dataLength - 12
        };

        // PUSH TYPE과 같이 특정 문자열과 관련이 있는 항목들을 가져와서 의미 있는 객체로 만든다.
        byte[][] fieldByteList = AppHelper.splitBytes(mRawData, byteArr);

        // 각 항목의 값을 해당 타입에 맞게 저장한다.
        mDelimiter = ByteUtils.bytesToShort(fieldByteList[0]);
        mHeader = fieldByteList[1][0];
        mType = Type.fromByte(fieldByteList[2][0]);
        mTransactionId = ByteUtils.bytesToShort(fieldByteList[3]);
        mMessageLength = ByteUtils.bytesToInt(fieldByteList[4]);
        // PAYLOAD_LENGTH_SIZE 항목(Payload 길이를 나타낼 값)은 무조건
        // 2byte이기 때문에 short로 변환한다.
        mPayloadLength = ByteUtils.bytesToShort(fieldByteList[5]);
        // The payload slice is sized by the array length, not by the parsed mPayloadLength;
        // checkValidity hands that field to Payload.isValid.
        mPayload = new Payload(fieldByteList[6]);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("\n==================\n");
        sb.append("mDelimiter     =").append(String.format("%#x", mDelimiter)).append('\n');
        sb.append("mHeader        =").append(String.format("%#x", mHeader)).append('\n');
        sb.append("mType          =").append(mType.toString()).append('\n');
        sb.append("mTransactionID =").append(String.format("%#x", mTransactionId)).append('\n');
        sb.append("mMessageLength =").append(String.format("%d", mMessageLength)).append('\n');
        sb.append("mPayloadLength =").append(String.format("%d", mPayloadLength)).append('\n');
        sb.append("mPayload       =").append(mPayload.toString()).append('\n');
        sb.append("==================");

        return sb.toString();
    }

    @Override
    public PushValidity checkValidity() {
        PushValidity result = super.checkValidity();
        // Checks run in order and the first failure is returned, so a short raw array is reported
        // before a missing payload.
        if(result != PushValidity.VALID) return result;

        // length
        if (mRawData.length < 12) return PushValidity.RAW_DATA_LENGTH_IS_SHORT.setMessage("length=" + mRawData.length);
        if (mPayload == null) return PushValidity.PAYLOAD_IS_NULL;

        return mPayload.isValid(mPayloadLength);
    }
} //end class
