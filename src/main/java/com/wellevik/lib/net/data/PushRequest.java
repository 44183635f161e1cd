package com.wellevik.lib.net.data;

import android.content.Context;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.util.ByteUtils;

/**
 * <pre>
 * Push message layout (bytes)
 * delimiter(2) | header(1) | type(1) | transaction id(2) | message length(4) |
 * push client id(20) | application id(10) | payload length(2) | payload
 * </pre>
 */
public class PushRequest extends ResponseData {
    // Payload type
    /** 일반 Push */
    public static final int PUSH_TYPE_NORMAL    = 1;
    /** 공지 */
    public static final int PUSH_TYPE_KT_NOTICE = 2;

    /**
     * Both timestamps stay -1 until the matching setter is called, so -1 means the event has not
     * been recorded yet.
     */
    private long mRecvTm = -1;
    private long mDeliverySuccessTm = -1;

    private String clientId;
    private int mStatus = 0x00;

    private String mPackageName;

    /**
     * Create instance from receive raw data
     *
     * @param pd push raw data
     */
    public PushRequest(Context context, byte[] pd) {
        super(context);
        mRawData = pd;
        // The eight fixed fields take 2+1+1+2+4+20+10+2 = 42 bytes and the payload gets the rest,
        // so a 100-byte message yields a 58-byte payload.
        int dataLength = mRawData.length;
        // 각 항목의 길이(Byte 단위) 배열을 생성한다.
        int[] byteArr = { 2,
                1,
                1,
                2,
                4,
                20,
                10,
                2,
                dataLength - 42
        };

        // PUSH TYPE과 같이 특정 문자열과 관련이 있는 항목들을 가져와서 의미 있는 객체로 만든다.
        byte[][] fieldByteList = AppHelper.splitBytes(mRawData, byteArr);

        // 각 항목의 값을 해당 타입에 맞게 저장한다.
        mDelimiter = ByteUtils.bytesToShort(fieldByteList[0]);
        // Header and type are one byte each, so only element 0 of their slices is read.
        mHeader = fieldByteList[1][0];
        mType = Type.fromByte(fieldByteList[2][0]);
        mTransactionId = ByteUtils.bytesToShort(fieldByteList[3]);
        mMessageLength = ByteUtils.bytesToInt(fieldByteList[4]);
        mPushClientID = fieldByteList[5];
        mApplicationId = fieldByteList[6];
        // PAYLOAD_LENGTH_SIZE 항목(Payload 길이를 나타낼 값)은 무조건
        // 2byte이기 때문에 short로 변환한다.
        mPayloadLength = ByteUtils.bytesToShort(fieldByteList[7]);
        // The payload is cut by the raw data length, not by mPayloadLength; checkValidity compares
        // the two.
        mPayload = new Payload(fieldByteList[8]);
    }  // end constructor

    /**
     * Takes fields already split in the same nine-slot order as the layout above, and index 8 must
     * hold the payload.
     */
    public PushRequest(Context context, byte[] rawData, byte[][] contentOSplitBytes) {
        super(context);
        mRawData = rawData;

        // 각 항목의 값을 해당 타입에 맞게 저장한다.
        mDelimiter = ByteUtils.bytesToShort(contentOSplitBytes[0]);
        mHeader = contentOSplitBytes[1][0];
        mType = Type.fromByte(contentOSplitBytes[2][0]);
        mTransactionId = ByteUtils.bytesToShort(contentOSplitBytes[3]);
        mMessageLength = ByteUtils.bytesToInt(contentOSplitBytes[4]);
        mPushClientID = contentOSplitBytes[5];
        mApplicationId = contentOSplitBytes[6];
        // PAYLOAD_LENGTH_SIZE 항목(Payload 길이를 나타낼 값)은 무조건
        // 2byte이기 때문에 short로 변환한다.
        mPayloadLength = ByteUtils.bytesToShort(contentOSplitBytes[7]);
        mPayload = new Payload(contentOSplitBytes[8]);
    }  // end constructor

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
        sb.append("mPushClientID  =").append(new String(mPushClientID)).append('\n');
        sb.append("mApplicationID =").append(new String(mApplicationId)).append('\n');
        sb.append("mPayloadLength =").append(String.format("%d", mPayloadLength)).append('\n');
        sb.append("mPayload       =").append(mPayload).append('\n');
        sb.append("==================");

        return sb.toString();
    }

    /**
     * Checks run in this order and the first failure is returned: base checks, raw length of at
     * least 12, payload present, client id, then the declared payload length.
     */
    @Override
    public PushValidity checkValidity() {
        PushValidity result;
        result = super.checkValidity();
        if(result != PushValidity.VALID) return result;

        // length
        if (mRawData.length < 12) return PushValidity.RAW_DATA_LENGTH_IS_SHORT.setMessage("length=" + mRawData.length);
        if (mPayload == null) return PushValidity.PAYLOAD_IS_NULL;

        // client id 확인
        if (!isValidClientId()) return PushValidity.PUSH_CLIENT_ID_INVALID.setMessage("push client id=" + new String(mPushClientID));

        return mPayload.isValid(mPayloadLength);
    }

    /**
     * @return 수신 시각
     */
    public long getReceiveDate() { return mRecvTm; }

    /**
     * @param mRecvDate 수신 시각
     */
    public void setReceiveDate(long mRecvDate) { this.mRecvTm = mRecvDate; }

    /**
     * @return 전달 성공 시각
     */
    public long getDeliveryDate() {
        return mDeliverySuccessTm;
    }

    /**
     * @param deliveryDate 전달 성공 시각
     */
    public void setDeliveryDate(long deliveryDate) { this.mDeliverySuccessTm = deliveryDate; }

    public String getClientId() { return clientId; }

    public void setClientId(String clientId) { this.clientId = clientId; }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    /**
     * Always false for this message type.
     */
    public boolean isNeedAck() {
        return false;
    }

    /**
     * Application ids "0000000000" and "0000000018" mark a notice, and every other id is a normal
     * push.
     */
    public int getPushType() {
        // 0000000000 이거나 0000000018 일경우 광고 or 공지 유형으로 구분한다

        if ("0000000000".equals(getAppId()) || "0000000018".equals(getAppId())) return PUSH_TYPE_KT_NOTICE;
        else return PUSH_TYPE_NORMAL;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }
}
