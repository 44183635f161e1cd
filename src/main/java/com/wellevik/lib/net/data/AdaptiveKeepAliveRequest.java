/*
 * Builds and parses an adaptive keep-alive request whose payload is a key-value Payload rather
 * than a hand-built byte layout. The building constructor stores the saved keep-alive interval
 * under "Keep-Alive-Interval" and takes the client id from Prefs. It writes the same 32-byte fixed
 * header used by the other frames and keeps the result in mRawData. The parsing constructor and
 * checkValidity handle received frames the same way AdaptKeepAliveRequest does.
 */
package com.wellevik.lib.net.data;

import android.content.Context;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;

import java.nio.ByteBuffer;

public class AdaptiveKeepAliveRequest extends RequestData {

    public AdaptiveKeepAliveRequest(Context context, boolean isRooted) {
        super(context);

        this.mPayload = new Payload();

        this.mPayload.getBytes();

        this.mPayload.put("Keep-Alive-Interval",
                String.valueOf(Prefs.getKeepAliveInterval(context)));
        // The bytes are taken after the put, so the serialized payload includes the interval
        // entry.
        byte[] payload = this.mPayload.getBytes();

        this.mDelimiter = 2750;

        this.mHeader = 17;

        this.mType = PushData.Type.ADAPTIVE_KEEP_ALIVE_REQUEST;

        this.mTransactionId = getNextTransactionID();

        // The allocation below reserves 20 bytes for the client id, so this array must be exactly
        // 20 long. More bytes overflow the buffer; fewer pull the payload-length field and payload
        // forward and leave zero bytes at the end of the frame.
        this.mPushClientID = Prefs.getClientIdBytes(context);

        // The cast keeps only the low 16 bits, so the payload must stay under 32768 bytes for the
        // length field and the buffer size to stay in step.
        this.mPayloadLength = (short) payload.length;
        // Example: a 15-byte payload gives a message length of 37 and a 47-byte frame.
        this.mMessageLength = 22 + this.mPayloadLength;

        ByteBuffer message = ByteBuffer
                .allocate(10 + this.mMessageLength);

        message.putShort(this.mDelimiter);
        message.put(this.mHeader);
        message.put(this.mType.value());
        message.putShort(this.mTransactionId);
        message.putInt(this.mMessageLength);
        message.put(this.mPushClientID);
        message.putShort(this.mPayloadLength);
        message.put(payload);

        this.mRawData = message.array();
    }

    public AdaptiveKeepAliveRequest(Context context, byte[] rawData) {
        super(context);

        this.mRawData = rawData;

        // Input under 32 bytes is kept unparsed, and this constructor assigns no Payload on that
        // path.
        if (this.mRawData == null || this.mRawData.length < 32) {
            return;
        }

        // Everything after the 32 header bytes is taken as payload, whatever the payload-length
        // field says.
        int payloadLength = this.mRawData.length - 32;

        int[] headerSize = { 2, 1, 1, 2, 4, 20, 2, payloadLength };

        byte[][] conbined = AppHelper.splitBytes(this.mRawData, headerSize);

        this.mDelimiter = ByteUtils.bytesToShort(conbined[0]);
        this.mHeader = conbined[1][0];
        this.mType = PushData.Type.fromByte(conbined[2][0]);
        this.mTransactionId = ByteUtils.bytesToShort(conbined[3]);
        this.mMessageLength = ByteUtils.bytesToInt(conbined[4]);
        this.mPushClientID = conbined[5];
        this.mPayloadLength = ByteUtils.bytesToShort(conbined[6]);
        this.mPayload = new Payload(conbined[7]);

    }

    @Override
    public String toString() {
        StringBuffer string = new StringBuffer();
        string.append(getClass().getSimpleName());
        string.append("\n==================");
        string.append("\nmDelimiter     =")
                .append(String.format("%#x", this.mDelimiter));
        string.append('\n').append("mHeader        =")
                .append(String.format("%#x", this.mHeader));
        string.append('\n').append("mType          =")
                .append(this.mType.toString());
        string.append('\n').append("mTransactionID =")
                .append(String.format("%#x", this.mTransactionId));
        string.append('\n').append("mMessageLength =")
                .append(String.format("%d", this.mMessageLength));
        // The client id is shown as text through Utils.newString; the payload itself is not
        // printed.
        string.append('\n').append("mPushClientID  =")
                .append(Utils.newString(this.mPushClientID));
        string.append('\n').append("mPayloadLength =")
                .append(String.format("%d", this.mPayloadLength));
        string.append('\n').append("==================");

        return string.toString();
    }

    @Override
    public PushValidity checkValidity() {
        // Same order as AdaptKeepAliveRequest: superclass, type, payload presence, then
        // Payload.isValid with the declared length.
        PushValidity validity = super.checkValidity();

        if (validity != PushValidity.VALID) {
            return validity;
        }

        if (this.mType != PushData.Type.ADAPTIVE_KEEP_ALIVE_REQUEST) {
            return PushValidity.UNKNOWN_TYPE;
        }

        if (this.mPayload == null) {
            return PushValidity.PAYLOAD_IS_NULL;
        }

        return this.mPayload.isValid(this.mPayloadLength);
    }

}
