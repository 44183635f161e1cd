/*
 * Builds and parses the token allocation request message. The context/ID constructor encodes the
 * fields into mRawData in a fixed order, taking the transaction ID from getNextTransactionID() and
 * the client ID from Prefs. The raw-bytes constructor reverses this by slicing the buffer at fixed
 * widths. toString renders the fields for logging, and checkValidity adds length and client-ID
 * checks after the base class checks pass.
 */
package com.wellevik.lib.net.data;

import android.content.Context;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;

import java.nio.ByteBuffer;

public class TokenAllocationRequest extends RequestData {
    public static final int OPERATOR_NONE = 0;
    public static final int OPERATOR_SKT = 1;
    public static final int OPERATOR_KT = 2;
    public static final int OPERATOR_LGT = 3;

    public TokenAllocationRequest(Context context, String applicationID, int operatorID) {
        super(context);

        mDelimiter = 2750;
        mHeader = 17;
        mType = PushData.Type.TOKEN_ALLOCATION_REQUEST;
        // The int is narrowed to one byte, so only its low eight bits are sent.
        mOperatorID = (byte) operatorID;

        mTransactionId = getNextTransactionID();
        mPushClientID = Prefs.getClientIdBytes(context);

        mApplicationId = Utils.getBytes(applicationID);
        // The body length counts only the client ID and application ID bytes, not the fixed
        // header; for example, a 20-byte client ID and a 10-byte application ID give 30 and a
        // 41-byte buffer.
        mMessageLength = mPushClientID.length + mApplicationId.length;
        // 11 bytes of fixed header fields precede the variable-length body
        ByteBuffer buf = ByteBuffer.allocate(11 + mMessageLength);
        {
            // ByteBuffer writes big-endian by default, and this put order must match the field
            // widths that the raw-bytes constructor slices at.
            buf.putShort(mDelimiter);
            buf.put(mHeader);
            buf.put(mType.value());
            buf.put(mOperatorID);
            buf.putShort(mTransactionId);
            buf.putInt(mMessageLength);
            buf.put(mPushClientID);
            buf.put(mApplicationId);
        }
        mRawData = buf.array();
    }

    public TokenAllocationRequest(Context context, byte[] raw) {
        super(context);

        mRawData = raw;

        // field sizes: delimiter, header, type, operator id, transaction id, message length, client id, application id
        byte[][] msgField = AppHelper.splitBytes(mRawData, new int[]{
                2,
                1,
                1,
                1,
                2,
                4,
                20,
                10,
        });
        mDelimiter = ByteUtils.bytesToShort(msgField[0]);
        mHeader = msgField[1][0];
        mType = PushData.Type.fromByte(msgField[2][0]);
        mOperatorID = msgField[3][0];
        mTransactionId = ByteUtils.bytesToShort(msgField[4]);
        mMessageLength = ByteUtils.bytesToInt(msgField[5]);

        // The IDs come from fixed 20- and 10-byte slices rather than from mMessageLength.
        mPushClientID = msgField[6];
        mApplicationId = msgField[7];
    }

    @Override
    public String toString() {
        String pushClientID = Utils.newString(mPushClientID);
        String appID = Utils.newString(mApplicationId);

        return this.getClass().getSimpleName() + "\n" +
                "==================\n" +
                "mDelimiter     =" + String.format("%#x", mDelimiter) + "\n" +
                "mHeader        =" + String.format("%#x", mHeader) + "\n" +
                "mType          =" + mType.toString() + "\n" +
                "mOperatorID    =" + String.format("%#x", mOperatorID) + "\n" +
                "mTransactionID =" + String.format("%#x", mTransactionId) + "\n" +
                "mMessageLength =" + String.format("%d", mMessageLength) + "\n" +
                "mPushClientID  =" + pushClientID + "\n" +
                "mApplicationID =" + appID + "\n" +
                "==================";
    }

    /**
     * @return VALID if the data passes all checks, otherwise the failed check
     */
    @Override
    public PushData.PushValidity checkValidity() {

        PushData.PushValidity ret = super.checkValidity();
        if (ret != PushData.PushValidity.VALID) {
            return ret;
        }

        // Rejects any buffer of 11 bytes or fewer, which is the fixed header alone with no body;
        // this check runs only after the base class checks pass.
        if (mRawData.length < 12) {
            return PushData.PushValidity.RAW_DATA_LENGTH_IS_SHORT.setMessage("length=" + mRawData.length);
        }

        if (!isValidClientId()) {
            return PushData.PushValidity.PUSH_CLIENT_ID_INVALID.setMessage("push client id=" + new String(mPushClientID));
        }

        return PushData.PushValidity.VALID;
    }
}
