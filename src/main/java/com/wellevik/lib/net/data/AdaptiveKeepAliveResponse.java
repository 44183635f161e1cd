/*
 * Parses an adaptive keep-alive response and exposes its payload entries as typed settings. The
 * constructor splits the frame into the fixed 32-byte header and a Payload. checkValidity adds a
 * raw-length check to the superclass checks. The getters read named keys from the parsed Payload,
 * either converting them with a fallback default or returning them as stored.
 */
package com.wellevik.lib.net.data;

import android.content.Context;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Utils;

public class AdaptiveKeepAliveResponse extends ResponseData {

    protected int mKeepAliveInterval;

    public AdaptiveKeepAliveResponse(Context context, byte[] rawData) {
        super(context);

        this.mRawData = rawData;

        // Short input is stored without parsing, and this constructor assigns no Payload then. The
        // getters below dereference mPayload, so call them only once checkValidity has returned
        // VALID.
        if (this.mRawData == null || this.mRawData.length < 32) {
            return;
        }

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
        // Unlike the request parsers, the Payload here is built with a second argument of true.
        this.mPayload = new Payload(conbined[7], true);

    }

    @Override
    public String toString() {
        String clientId = Utils.newString(this.mPushClientID);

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
        string.append('\n').append("mPushClientID  =").append(clientId);
        string.append('\n').append("mPayloadLength =")
                .append(String.format("%d", this.mPayloadLength));
        string.append('\n').append("mPayload       =")
                .append(this.mPayload.toString());
        string.append('\n').append("==================");

        return string.toString();
    }

    @Override
    public PushValidity checkValidity() {
        PushValidity validity = super.checkValidity();

        if (validity != PushValidity.VALID) {
            return validity;
        }

        // The message carries the actual length, or 0 for null input.
        if (this.mRawData == null || this.mRawData.length < 32) {
            return PushValidity.RAW_DATA_LENGTH_IS_SHORT
                    .setMessage("length=" + (this.mRawData == null ? 0 : this.mRawData.length));
        }

        return PushValidity.VALID;
    }

    /**
     * Example: "45" yields 45. A value that is null or not a decimal integer makes parseInt throw
     * NumberFormatException, which is logged and replaced by 300.
     */
    public int getKeepAliveInterval() {
        try {
            return Integer.parseInt(this.mPayload.get("KeepAliveInterval"));
        } catch (NumberFormatException e) {
            Logger.e(getClass(), e);
        }
        return 300;
    }

    /**
     * Only the exact string "1" counts; "1".equals(null) is false, so a null value reads as not
     * requested.
     */
    public boolean isDevEnvInfoRequested() {
        return "1".equals(this.mPayload.get("DevEnvInfo"));
    }

    /**
     * Parsed like getKeepAliveInterval but with -1 as the fallback, e.g. "abc" returns -1.
     */
    public int getTokenExpireTime() {
        try {
            return Integer.parseInt(this.mPayload.get("TokenExpireTime"));
        } catch (NumberFormatException e) {
            Logger.e(getClass(), e);
        }
        return -1;
    }

    public boolean isReTokenAllocRequested() {
        return "1".equals(this.mPayload.get("ReTokenAllocReq"));
    }

    /**
     * Returns the value as stored, with no parsing or default applied.
     */
    public String getDevEnvInfoFlags() {
        return this.mPayload.get("DevEnvInfoFlag");
    }

}
