/*
 * Parses the keep-alive reply frame. It carries the same 10-byte head and 20-byte push client id
 * as the request, then a 4-byte keep-alive interval. checkValidity reports buffers shorter than 34
 * bytes, and getKeepAliveInterval exposes the decoded interval, which toString labels in seconds.
 */
package com.wellevik.lib.net.data;

import android.content.Context;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.Utils;

public class KeepAliveResponse extends ResponseData {

	protected int mKeepAliveInterval;

	public KeepAliveResponse(Context context, byte[] rawData) {
		super(context);
		mRawData = rawData;
		// 34 is the 10-byte head, the 20-byte client id and the 4-byte interval; a shorter buffer
		// leaves the fields at their defaults.
		if (mRawData == null || mRawData.length < 34) return;
		byte[][] fields = AppHelper.splitBytes(mRawData, new int[] {2, 1, 1,
				2, 4, 20, 4});

		mDelimiter = ByteUtils.bytesToShort(fields[0]);
		mHeader = fields[1][0];
		mType = Type.fromByte(fields[2][0]);
		mTransactionId = ByteUtils.bytesToShort(fields[3]);
		mMessageLength = ByteUtils.bytesToInt(fields[4]);
		mPushClientID = fields[5];
		// The interval comes from bytes 30 to 33 of the frame.
		mKeepAliveInterval = ByteUtils.bytesToInt(fields[6]);
	}

	@Override
	public String toString() {
		String newPcid = Utils.newString(mPushClientID);

		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName()).append('\n');
		sb.append("==================").append('\n');
		sb.append("mDelimiter     =").append(String.format("%#x", mDelimiter)).append('\n');
		sb.append("mHeader        =").append(String.format("%#x", mHeader)).append('\n');
		sb.append("mType          =").append(mType.toString()).append('\n');
		sb.append("mTransactionID =").append(String.format("%#x", mTransactionId)).append('\n');
		sb.append("mMessageLength =").append(String.format("%d", mMessageLength)).append('\n');
		sb.append("mPushClientID  =").append(newPcid).append('\n');
		sb.append("mKeepAliveTime =").append(mKeepAliveInterval + " second").append('\n');
		sb.append("==================");
		return sb.toString();
	}

	@Override
	public PushValidity checkValidity() {
		// Checked before the parent's checks so that the message reports the actual buffer length.
		if (mRawData != null && mRawData.length < 34) return PushValidity.RAW_DATA_LENGTH_IS_SHORT
				.setMessage("length=" + mRawData.length);
		PushValidity validity = super.checkValidity();
		if (validity != PushValidity.VALID) return validity;
		if (mRawData.length < 34) return PushValidity.RAW_DATA_LENGTH_IS_SHORT
				.setMessage("length=" + mRawData.length);
		return PushValidity.VALID;
	}

	public int getKeepAliveInterval() {
		return mKeepAliveInterval;
	}
}
