package com.wellevik.lib.net.data;

import android.content.Context;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.util.ByteUtils;

/**
 * <pre>
 * Registration response layout (bytes)
 * delimiter(2) | header(1) | type(1) | transaction id(2) | message length(4) |
 * return code(1) | payload length(2) | payload
 * </pre>
 */
public class RegisterResponse extends ResponseData {

    /**
     * Create from receive raw data
     */
    public RegisterResponse(Context context, byte[] pd) {
        super(context);
        mRawData = pd;
        // The fixed fields take 12 bytes plus the one-byte return code, 13 in all, so a 40-byte
        // message leaves a 27-byte payload.
        int dataLength = mRawData.length;
        // 각 항목의 길이(Byte 단위) 배열을 생성한다.
        int[] byteArr = { 2,
                1,
                1,
                2,
                4,
                1,
                2,
                dataLength - 13
        };

        // PUSH TYPE과 같이 특정 문자열과 관련이 있는 항목들을 가져와서 의미 있는 객체로 만든다.
        byte[][] fieldByteList = AppHelper.splitBytes(mRawData, byteArr);

        // 각 항목의 값을 해당 타입에 맞게 저장한다.
        mDelimiter = ByteUtils.bytesToShort(fieldByteList[0]);
        mHeader = fieldByteList[1][0];
        mType = Type.fromByte(fieldByteList[2][0]);
        mTransactionId = ByteUtils.bytesToShort(fieldByteList[3]);
        mMessageLength = ByteUtils.bytesToInt(fieldByteList[4]);

        // Values not listed in getReturnCode become REG_RESPONSE_UNKNOWN rather than null.
        mReturnCode = getReturnCode(ByteUtils.bytesToShort(fieldByteList[5]));
        // PAYLOAD_LENGTH_SIZE 항목(Payload 길이를 나타낼 값)은 무조건
        // 2byte이기 때문에 short로 변환한다.
        mPayloadLength = ByteUtils.bytesToShort(fieldByteList[6]);
        mPayload = new Payload(fieldByteList[7]);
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
        sb.append("mReturnCode    =").append(mReturnCode.name()).append('\n');
        sb.append("mPayloadLength =").append(String.format("%d", mPayloadLength)).append('\n');
        sb.append("mPayload       =").append(mPayload).append('\n');
        sb.append("==================");

        return sb.toString();
    }

    @Override
    public PushValidity checkValidity() {
        // Same order as the register request: base checks, raw length of at least 12, payload
        // present, then the declared payload length.
        PushValidity result = super.checkValidity();
        if(result != PushValidity.VALID) return result;

        // length
        if (mRawData.length < 12) return PushValidity.RAW_DATA_LENGTH_IS_SHORT.setMessage("length=" + mRawData.length);
        if (mPayload == null) return PushValidity.PAYLOAD_IS_NULL;

        return mPayload.isValid(mPayloadLength);
    }

    /**
     * Returns the Keep-Alive-Interval payload value as the string that was received.
     */
    public String getKeepAliveInterval() {
        return getPayload().get("Keep-Alive-Interval");
    }

}
