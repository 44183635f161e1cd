/*
 * Builds and parses the adaptive keep-alive request frame. The building constructor encodes seven
 * fixed device fields as tag-length-value entries. It puts them behind a fixed header and stores
 * the whole frame in mRawData. The parsing constructor splits a received frame back into header
 * fields and a Payload. checkValidity then adds type and payload checks on top of the superclass
 * checks. The header widths, in order, are 2, 1, 1, 2, 4, 20 and 2 bytes, so each frame built or
 * parsed here is 32 bytes plus its payload.
 */
package com.wellevik.lib.net.data;

import android.content.Context;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.Logger;

import java.nio.ByteBuffer;

public class AdaptKeepAliveRequest extends RequestData {

    public AdaptKeepAliveRequest(Context context) {
        super(context);
        // Each value goes out as a tag byte, a one-byte length and the value's bytes. So a value
        // must stay within 255 characters and encode to one byte per character; a multi-byte
        // character would make getBytes longer than length() and overflow the buffer.
        String deviceId = "4.3";
        String pushLib = "2.0.0";
        String imsi = "45008";
        String opName = "SKT";
        String modelName = "SHV-E300K";
        String phoneType = "4";
        String networkType = "LTE";

        // one tag byte and one length byte per field
        int payloadLength = 14 + deviceId.length() + pushLib.length()
                + imsi.length() + opName.length() + modelName.length()
                + phoneType.length() + networkType.length();

        Logger.d(getClass(), "bef. Adaptive Keep-Alive Payload Length = "
                + payloadLength);

        // Sized exactly: 14 bytes of tags and lengths plus 3+5+5+3+9+1+3 = 29 value bytes gives
        // 43, so the last put fills the buffer with no spare room.
        ByteBuffer buffer = ByteBuffer.allocate(payloadLength);

        // Tags run 1 to 7 in the order the values are declared above.
        buffer.put((byte) 1);
        buffer.put((byte) deviceId.length());
        buffer.put(deviceId.getBytes());

        buffer.put((byte) 2);
        buffer.put((byte) pushLib.length());
        buffer.put(pushLib.getBytes());

        buffer.put((byte) 3);
        buffer.put((byte) imsi.length());
        buffer.put(imsi.getBytes());

        buffer.put((byte) 4);
        buffer.put((byte) opName.length());
        buffer.put(opName.getBytes());

        buffer.put((byte) 5);
        buffer.put((byte) modelName.length());
        buffer.put(modelName.getBytes());

        buffer.put((byte) 6);
        buffer.put((byte) phoneType.length());
        buffer.put(phoneType.getBytes());

        buffer.put((byte) 7);
        buffer.put((byte) networkType.length());
        buffer.put(networkType.getBytes());

        // array() returns the whole backing array, which equals the written bytes only because the
        // buffer was allocated to the exact total.
        byte[] payloadBytes = buffer.array();
        Logger.d(getClass(), "aft. Adaptive Keep-Alive Payload Length = "
                + payloadBytes.length);

        Logger.d(getClass(), "Adapt Keep-A Payload Bytes = "
                + ByteUtils.bytesToHex(payloadBytes) );

        // super field
        this.mDelimiter = 2750;

        this.mHeader = 17;

        this.mType = PushData.Type.ADAPTIVE_KEEP_ALIVE_REQUEST;

        this.mTransactionId = getNextTransactionID();

        // Twenty ASCII characters, so the client id fills its 20-byte slot in the frame exactly.
        this.mPushClientID = "00000000000000000000".getBytes();

        this.mPayloadLength = (short) payloadBytes.length;

        // The message length counts everything after the first 10 header bytes: the 20-byte client
        // id, the 2-byte payload length and the payload, so 22 + 43 = 65 here.
        this.mMessageLength = 22 + this.mPayloadLength;

        StringBuffer headerInfo = new StringBuffer();

        headerInfo.append("mDelimiter = " + this.mDelimiter);
        headerInfo.append(", mHeader = " + ByteUtils.byteToHex(this.mHeader));
        headerInfo.append(", mType = " + ByteUtils.byteToHex(this.mType.value()));
        headerInfo.append(", mTransactionId = " + this.mTransactionId);
        headerInfo.append(", mPushClientID = 0");
        headerInfo.append(", mPayloadLength = " + this.mPayloadLength);
        headerInfo.append(", mMessageLength = " + this.mMessageLength);

        Logger.d(getClass(), "Adapt Keep-A Header = " + headerInfo.toString() );

        // The extra 10 bytes cover delimiter (2), header (1), type (1), transaction id (2) and
        // message length (4), giving 75 bytes in all; ByteBuffer writes multi-byte fields
        // big-endian.
        ByteBuffer message = ByteBuffer
                .allocate(10 + this.mMessageLength);

        message.putShort(this.mDelimiter);
        message.put(this.mHeader);
        message.put(this.mType.value());
        message.putShort(this.mTransactionId);
        message.putInt(this.mMessageLength);
        message.put(this.mPushClientID);
        message.putShort(this.mPayloadLength);
        message.put(payloadBytes);

        this.mRawData = message.array();
        Logger.d(getClass(), "Adaptive Keep-Alive Length = "
                + this.mRawData.length);

        Logger.d(getClass(), "Adapt Keep-A Bytes = "
                + ByteUtils.bytesToHex(this.mRawData) );

    }

    public AdaptKeepAliveRequest(Context context, byte[] rawData) {
        super(context);

        this.mRawData = rawData;

        // Input below the 32-byte fixed header is stored as-is; this constructor then parses no
        // fields and assigns no Payload.
        if (this.mRawData == null || this.mRawData.length < 32) {
            return;
        }

        // The payload size comes from the array length, not from the 2-byte payload-length field,
        // which is parsed separately and later passed to Payload.isValid.
        int payloadLength = this.mRawData.length - 32;

        // Field widths in wire order; they sum to rawData.length, and conbined[i] is read as the
        // i-th field below.
        int[] headerSize = { 2, 1, 1, 2, 4, 20, 2, payloadLength };

        byte[][] conbined = AppHelper.splitBytes(this.mRawData, headerSize);

        this.mDelimiter = ByteUtils.bytesToShort(conbined[0]);
        this.mHeader = conbined[1][0];
        this.mType = PushData.Type.fromByte(conbined[2][0]);
        this.mTransactionId = ByteUtils.bytesToShort(conbined[3]);
        this.mMessageLength = ByteUtils.bytesToInt(conbined[4]);
        this.mPushClientID = conbined[5];
        this.mPayloadLength = ByteUtils.bytesToShort(conbined[6]);
        // The payload bytes are handed to Payload as one block; the seven-entry tag layout written
        // by the other constructor is not decoded here.
        this.mPayload = new Payload(conbined[7]);

    }

    @Override
    public String toString() {
        StringBuffer string = new StringBuffer();
        string.append(getClass().getSimpleName());
        string.append("\n==================");
        // %#x prints in hex with a 0x prefix, e.g. a delimiter of 2750 shows as 0xabe and a header
        // of 17 as 0x11.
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
        string.append('\n').append("mPayloadLength =")
                .append(String.format("%d", this.mPayloadLength));
        string.append('\n').append("mPayload       =")
                .append(this.mPayload.toString());
        string.append('\n').append("==================");

        return string.toString();
    }

    @Override
    public PushValidity checkValidity() {
        // Checks stop at the first failure: superclass checks, then the frame type, then payload
        // presence, and finally Payload.isValid given the declared payload length.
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
