/*
 * Builds and parses the keep-alive request frame. The frame is a 10-byte head (delimiter, header,
 * type, transaction id, message length), a 20-byte push client id, a 2-byte payload length and a
 * key-value payload. The context constructor encodes the stored keep-alive interval into that
 * layout, and the raw-bytes constructor splits a received frame back into the same fields.
 * checkValidity checks length, type and payload in that order.
 */
package com.wellevik.lib.net.data;

import android.content.Context;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.Prefs;

import java.nio.ByteBuffer;

public class KeepAliveRequest extends RequestData {

	public KeepAliveRequest(Context context) {
		super(context);
		mPayload = new Payload();
		// The payload holds a single key, the interval read from Prefs written as decimal text.
		mPayload.put(Payload.KEY_KEEP_ALIVE_INTERVAL, String.valueOf(Prefs.getKeepAliveInterval(context)));

		// The payload bytes are produced before the lengths below, because both lengths are
		// derived from them.
		byte[] payload = mPayload.getBytes();
		mDelimiter = 2750;
		mHeader = 17;
		mType = PushData.Type.KEEP_ALIVE_REQUEST;
		mTransactionId = getNextTransactionID();
		mPushClientID = Prefs.getClientIdBytes(context);
		// The length is cast to short, and the message length adds 22 for the client id and the
		// length field; a 30-byte payload gives a message length of 52 and a 62-byte buffer.
		mPayloadLength = (short) payload.length;
		// push client id(20) + payload length(2) + payload
		mMessageLength = 22 + mPayloadLength;

		// delimiter(2) + header(1) + type(1) + transaction id(2) + message length(4) + message
		ByteBuffer bb = ByteBuffer.allocate(10 + mMessageLength);
		// The write order must match the field widths the raw-bytes constructor reads back;
		// ByteBuffer writes multi-byte values big-endian by default.
		bb.putShort(mDelimiter);
		bb.put(mHeader);
		bb.put(mType.value());
		bb.putShort(mTransactionId);
		bb.putInt(mMessageLength);
		bb.put(mPushClientID);
		bb.putShort(mPayloadLength);
		bb.put(payload);

		mRawData = bb.array();
	}

	public KeepAliveRequest(Context context, byte[] rawData) {
		super(context);
		mRawData = rawData;
		// 32 is the 10-byte head, the 20-byte client id and the 2-byte payload length; everything
		// after them is taken as the payload.
		if (mRawData == null || mRawData.length < 32) return;
		byte[][] fields = AppHelper.splitBytes(mRawData, new int[] {2, 1, 1,
				2, 4, 20, 2,
				mRawData.length - 32});

		mDelimiter = ByteUtils.bytesToShort(fields[0]);
		mHeader = fields[1][0];
		mType = Type.fromByte(fields[2][0]);
		mTransactionId = ByteUtils.bytesToShort(fields[3]);
		mMessageLength = ByteUtils.bytesToInt(fields[4]);
		mPushClientID = fields[5];
		mPayloadLength = ByteUtils.bytesToShort(fields[6]);
		mPayload = new Payload(fields[7]);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName()).append('\n');
		sb.append("==================").append('\n');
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
		if (mRawData != null && mRawData.length < 32) return PushValidity.RAW_DATA_LENGTH_IS_SHORT
				.setMessage("length=" + mRawData.length);
		PushValidity validity = super.checkValidity();
		if (validity != PushValidity.VALID) return validity;
		// A frame that passes the parent's checks is still rejected if it carries another type.
		if (mType != Type.KEEP_ALIVE_REQUEST) return PushValidity.UNKNOWN_TYPE;
		if (mPayload == null) return PushValidity.PAYLOAD_IS_NULL;
		// The declared payload length must equal the number of payload bytes actually present.
		return mPayload.isValid(mPayloadLength);
	}
}
