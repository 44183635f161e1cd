/*
 * Parses a binary token-allocation reply whose fixed 73-byte head is followed by a package name of
 * variable length. The constructor slices the raw bytes into fixed-width fields and decodes them
 * into the parent's fields plus the package name. checkValidity reports a short buffer first, then
 * defers to the parent's checks, then checks the push client id.
 */
package com.wellevik.lib.net.data;

import android.content.Context;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.Utils;

public class AdaptiveTokenAllocationResponse extends TokenAllocationResponse {

	private String mPackageName;
	
	public AdaptiveTokenAllocationResponse(Context context, byte[] rawData) {
		super(context);
		mRawData = rawData;
		// A buffer under 73 bytes leaves every field at its default, and checkValidity later
		// reports it as too short.
		if( mRawData == null || mRawData.length < 73 ) return;
		// 필드별 바이트 크기 (마지막 필드는 패키지 이름)
		byte[][] fields = AppHelper.splitBytes(mRawData, new int[] {2, 1, 1, 2, 4, 20, 10, 1, 30, 2,
				mRawData.length - 73});
		
		// The widths 2+1+1+2+4+20+10+1+30+2 add up to 73, so the last field is whatever follows
		// them.
		mDelimiter = ByteUtils.bytesToShort(fields[0]);
		mHeader = fields[1][0];
		mType = Type.fromByte(fields[2][0]);
		mTransactionId = ByteUtils.bytesToShort(fields[3]);
		mMessageLength = ByteUtils.bytesToInt(fields[4]);
		mPushClientID = fields[5];
		mApplicationId = fields[6];
		
		mReturnCode = getReturnCode(ByteUtils.bytesToShort(fields[7]));
		// The token comes from the 30-byte field; the 2-byte field after it is split off but not
		// decoded.
		mToken = Utils.newString(fields[8]);
		// For a 90-byte buffer the package name is the trailing 17 bytes.
		mPackageName = Utils.newString(fields[10]);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName()).append('\n');
		sb.append("==================").append('\n');
		sb.append("mDelimiter     =") .append(String.format("%#x",mDelimiter)).append('\n');
		sb.append("mHeader        =") .append(String.format("%#x",mHeader)).append('\n');
		sb.append("mType          =") .append(mType.toString()).append('\n');
		sb.append("mTransactionID =") .append(String.format("%#x",mTransactionId)).append('\n');
		sb.append("mMessageLength =") .append(String.format("%d",mMessageLength)).append('\n');
		sb.append("mPushClientID  =") .append(new String(mPushClientID)).append('\n');
		sb.append("mApplicationID =") .append(new String(mApplicationId)).append('\n');
		sb.append("mReturnCode    =") .append(mReturnCode.name()).append('\n');
		sb.append("mToken         =") .append(mToken).append('\n');
		sb.append("mPackageName   =") .append(mPackageName).append('\n');
		sb.append("==================");
		return sb.toString();
	}
	
	@Override
	public PushValidity checkValidity() {
		// The length test runs before the parent's checks so that the message carries the actual
		// buffer length.
		if( mRawData != null && mRawData.length < 73 ) return PushValidity.RAW_DATA_LENGTH_IS_SHORT.setMessage("length=" + mRawData.length);
		PushValidity validity = super.checkValidity();
		if( validity != PushValidity.VALID ) return validity;
		if( mRawData.length < 12 ) return PushValidity.RAW_DATA_LENGTH_IS_SHORT.setMessage("length=" + mRawData.length);
		if( !isValidClientId() ) return PushValidity.PUSH_CLIENT_ID_INVALID.setMessage("push client id=" + new String(mPushClientID));
		return PushValidity.VALID;
	}

	public String getPackageName() { return mPackageName; }
}
