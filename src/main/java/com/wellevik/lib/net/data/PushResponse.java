package com.wellevik.lib.net.data;

import android.content.Context;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;

import java.nio.ByteBuffer;

/**
 * <pre>
 * Push response layout (bytes)
 * delimiter(2) | header(1) | type(1) | transaction id(2) | message length(4) |
 * push client id(20) | application id(10) | return code(1) | payload length(2) | payload
 * </pre>
 */
public class PushResponse extends RequestData {

    /**
     * Builds an outgoing response with an empty payload for the given transaction id and return
     * code. The header fields are set first and then written out in layout order.
     */
    public PushResponse(Context context, String packageName, short trId, ResponseData.ReturnCode returnCode) {
        super(context);
        mPayload = new Payload();

        // 바이트열 객체로 변환한다.
        byte[] payloadBytesArr = mPayload.getBytes();

        // 헤더 파라미터 초기화
        mDelimiter = 2750;
        mHeader = 17;
        mType = Type.PUSH_RESPONSE;
        mTransactionId = trId;
        mMessageLength = 33 + payloadBytesArr.length;

        // Push data format에 따라 mRawData
        // 	- Push Client ID 바이트열
        mPushClientID = Prefs.getClientIdBytes(context);

        // 	- Application ID 바이트열
        mApplicationId = Utils.getBytes(packageName);
        // 	- return code
        mReturnCode = returnCode;

        // payload
        mPayloadLength = (short) payloadBytesArr.length;

        // ByteBuffer writes big-endian, so every short and int below goes out most significant
        // byte first. The put order must follow the layout in the class comment.
        final ByteBuffer btBuffer = ByteBuffer.allocate(2 + 1 + 1 + 2 + 4 + mMessageLength);
        btBuffer.putShort(mDelimiter);
        btBuffer.put(mHeader);
        btBuffer.put(mType.value());
        btBuffer.putShort(mTransactionId);
        btBuffer.putInt(mMessageLength);
        // The client id and application id are written as they are, without padding, so they must
        // be exactly 20 and 10 bytes to keep the later fields at their layout offsets.
        btBuffer.put(mPushClientID);
        btBuffer.put(mApplicationId);
        btBuffer.put(mReturnCode.getCode());
        // mPayloadLength was narrowed to short, so a payload over 32767 bytes would be written as
        // a negative length.
        btBuffer.putShort(mPayloadLength);
        btBuffer.put(payloadBytesArr);
        mRawData = btBuffer.array();
    }  // end constructor


    /**
     * Create instance from receive raw data
     *
     * @param pd push raw data
     */
    public PushResponse(Context context, byte[] pd) {
        super(context);
        mRawData = pd;
        // The fixed fields take 2+1+1+2+4+20+10+1+2 = 43 bytes, one more than a push request
        // because of the return code. A 60-byte message leaves a 17-byte payload.
        int dataLength = mRawData.length;
        // 각 항목의 길이(Byte 단위) 배열을 생성한다.
        int[] byteArr = { 2,
                1,
                1,
                2,
                4,
                20,
                10,
                1,
                2,
                dataLength - 43
        };

        // PUSH TYPE과 같이 특정 문자열과 관련이 있는 항목들을 가져와서 의미 있는 객체로 만든다.
        byte[][] fieldByteList = AppHelper.splitBytes(mRawData, byteArr);

        // 각 항목의 값을 해당 타입에 맞게 저장한다.
        mDelimiter = ByteUtils.bytesToShort(fieldByteList[0]);
        mHeader = fieldByteList[1][0];
        mType = Type.fromByte(fieldByteList[2][0]);
        mTransactionId = ByteUtils.bytesToShort(fieldByteList[3]);
        mMessageLength = ByteUtils.bytesToInt(fieldByteList[4]);
        mPushClientID = fieldByteList[5];
        mApplicationId = fieldByteList[6];
        // RETURN CODE
        mReturnCode = ResponseData.ReturnCode.fromByte(fieldByteList[7][0]);

        // PAYLOAD_LENGTH_SIZE 항목(Payload 길이를 나타낼 값)은 무조건
        // 2byte이기 때문에 short로 변환한다.
        mPayloadLength = ByteUtils.bytesToShort(fieldByteList[8]);
        // The one-byte return code sits at index 7, which moves the payload length and payload to
        // indices 8 and 9.
        mPayload = new Payload(fieldByteList[9]);
    }  // end constructor

    /**
     * Takes pre-split fields in the ten-slot response order, and index 7 must be the one-byte
     * return code.
     */
    public PushResponse(Context context, byte[] rawData, byte[][] contentOSplitBytes) {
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
        // RETURN CODE
        mReturnCode = ResponseData.ReturnCode.fromByte(contentOSplitBytes[7][0]);

        // PAYLOAD_LENGTH_SIZE 항목(Payload 길이를 나타낼 값)은 무조건
        // 2byte이기 때문에 short로 변환한다.
        mPayloadLength = ByteUtils.bytesToShort(contentOSplitBytes[8]);
        mPayload = new Payload(contentOSplitBytes[9]);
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
        sb.append("mPushClientID  =").append(Utils.newString(mPushClientID)).append('\n');
        sb.append("mApplicationId =").append(Utils.newString(mApplicationId)).append('\n');
        sb.append("mPayloadLength =").append(String.format("%d", mPayloadLength)).append('\n');
        sb.append("mReturnCode    =").append(mReturnCode.toString()).append('\n');
        sb.append("mPayload       =").append(mPayload.toString()).append('\n');
        sb.append("==================");

        return sb.toString();
    }

    /**
     * Unlike the request, the payload null check runs before the raw length check. The first
     * failure is returned.
     */
    @Override
    public PushValidity checkValidity() {
        PushValidity result = super.checkValidity();
        if(result != PushValidity.VALID) return result;

        if (mPayload == null) return PushValidity.PAYLOAD_IS_NULL;
        // length
        if (mRawData.length < 12) return PushValidity.RAW_DATA_LENGTH_IS_SHORT.setMessage("length=" + mRawData.length);

        return mPayload.isValid(mPayloadLength);
    }
}
