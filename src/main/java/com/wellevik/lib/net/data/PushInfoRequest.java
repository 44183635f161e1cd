/*
 * Builds or parses the request for push connection info: a 12-byte header followed by a payload
 * that names the client version. The sending constructor fills the shared fields and lays them out
 * in mRawData, and the receiving one reads them back. checkValidity adds a type check and a
 * payload check to the checks in PushData.
 */
package com.wellevik.lib.net.data;

import android.content.Context;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.Constant;

import java.nio.ByteBuffer;

public class PushInfoRequest extends RequestData
{
    public PushInfoRequest(Context context)
    {
        super(context);
        mPayload = new Payload();
        mPayload.put("Push Client-Ver", Constant.KPNS_VERSION);
        byte[] pdata = mPayload.getBytes();

        mDelimiter = PushData.DELIMITER;
        // The version goes in the high nibble and 1 in the low nibble, giving 0x11.
        mHeader = ((PushData.VERSION_2 << 4) | 0x1); /*version and device type*/
        mType = Type.PUSH_INFO_REQUEST;
        mTransactionId = getNextTransactionID();
        mPayloadLength = (short)pdata.length;
        // The message length counts the 2-byte payload length field plus the payload. With a
        // 20-byte payload it is 22, and the buffer below is 4 + 6 + 22 = 32 bytes.
        mMessageLength = 2 + mPayloadLength;
        ByteBuffer bb = ByteBuffer.allocate(4 + 6 + mMessageLength);
        
        // The order of the fields here must match the split sizes in the parsing constructor.
        bb.putShort(mDelimiter);
        bb.put(mHeader);
        bb.put(mType.value());
        bb.putShort(mTransactionId);
        bb.putInt(mMessageLength);

        bb.putShort(mPayloadLength);
        bb.put(pdata);
        mRawData = bb.array();
    }

    public PushInfoRequest(Context context, byte[] wrappedData)
    {
        super(context);
        mRawData = wrappedData;
        // 12 is the fixed header size 2+1+1+2+4+2. The payload is taken as everything after the
        // header rather than from the length field, and a frame shorter than 12 bytes gives 0.
        int payloadLength = Math.max(0, mRawData.length - 12);
        byte[][] buff = AppHelper.splitBytes(mRawData, new int[]{2, 1, 1, 2, 4, 2, payloadLength});
        mDelimiter = ByteUtils.bytesToShort(buff[0]);
        mHeader = buff[1][0];
        mType = Type.fromByte(buff[2][0]);
        mTransactionId = ByteUtils.bytesToShort(buff[3]);
        mMessageLength = ByteUtils.bytesToInt(buff[4]);
        mPayloadLength = ByteUtils.bytesToShort(buff[5]);
        mPayload = new Payload(buff[6]);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("\n").append("==================");
        sb.append("\n").append("mDelimiter     =").append(String.format("%#x", mDelimiter));
        sb.append("\n").append("mHeader        =").append(String.format("%#x", mHeader));
        sb.append("\n").append("mType          =").append(mType.toString());
        sb.append("\n").append("mTransactionID =").append(String.format("%#x", mTransactionId));
        sb.append("\n").append("mMessageLength =").append(String.format("%d", mMessageLength));
        sb.append("\n").append("mPayloadLength =").append(String.format("%d", mPayloadLength));
        sb.append("\n").append("mPayload       =").append(mPayload.toString());
        sb.append("\n").append("==================");
        return sb.toString();
    }

    @Override
    public PushValidity checkValidity() 
    {
        PushValidity superValidity = super.checkValidity();
        if (superValidity != PushValidity.VALID)
        {
            return superValidity;
        }
        if (mType != Type.PUSH_INFO_REQUEST)
        {
            return PushValidity.UNKNOWN_TYPE;
        }
        if (mPayload == null) 
        {
            return PushValidity.PAYLOAD_IS_NULL;
        }
        // The final result comes from Payload.isValid, which receives the length read from the
        // frame.
        return mPayload.isValid(mPayloadLength);
    }
}
