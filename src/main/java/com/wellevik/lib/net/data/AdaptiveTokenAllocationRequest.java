/*
 * Builds and parses a token allocation request frame carrying a cpId and a package name. Unlike
 * the other requests it has no payload-length field: after the 10-byte header and 20-byte client
 * id come two length-prefixed byte strings, cpId first. The building constructor writes them into
 * mRawData. The parsing constructor reads them back and throws PushException on short or malformed
 * input. checkValidity requires both strings to be non-empty.
 */
package com.wellevik.lib.net.data;

import android.content.Context;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.exception.PushException;
import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;

import java.nio.ByteBuffer;

public class AdaptiveTokenAllocationRequest extends RequestData {

    private byte[] mCpId;

    private byte[] mPkgName;

    public AdaptiveTokenAllocationRequest(Context context, String cpId, String pkgName) {
        super(context);

        this.mDelimiter = 2750;

        this.mHeader = 17;

        this.mType = PushData.Type.ADAPTIVE_TOKEN_ALLOCATION_REQUEST;

        this.mTransactionId = getNextTransactionID();

        // The builder sizes the frame from this array's real length, but the parser always reads
        // the client id as 20 bytes, so a frame only parses back correctly when the array is
        // exactly 20 long.
        this.mPushClientID = Prefs.getClientIdBytes(context);

        this.mCpId = Utils.getBytes(cpId);
        this.mPkgName = Utils.getBytes(pkgName);

        // The message length counts what follows the 10-byte header: client id, a 2-byte length
        // and the cpId, a 2-byte length and the package name. Example: a 20-byte client id, cpId
        // "abc" and package "com.x" give 20 + 2 + 3 + 2 + 5 = 32, and a 42-byte frame.
        this.mMessageLength = this.mPushClientID.length + 2
                + this.mCpId.length + 2 + this.mPkgName.length;

        ByteBuffer message = ByteBuffer
                .allocate(10 + this.mMessageLength);

        message.putShort(this.mDelimiter);
        message.put(this.mHeader);
        message.put(this.mType.value());
        message.putShort(this.mTransactionId);
        message.putInt(this.mMessageLength);
        message.put(this.mPushClientID);
        // Each string is prefixed by its byte count as a 2-byte short, so each must stay under
        // 32768 bytes.
        message.putShort((short) this.mCpId.length);
        message.put(this.mCpId);
        message.putShort((short) this.mPkgName.length);
        message.put(this.mPkgName);

        this.mRawData = message.array();
    }

    public AdaptiveTokenAllocationRequest(Context context, byte[] rawData)
            throws PushException {
        super(context);

        this.mRawData = rawData;

        // Thirty bytes covers the header plus the client id; shorter input is rejected with an
        // exception instead of being stored unparsed as in the other request classes.
        if (this.mRawData == null || this.mRawData.length < 30) {
            throw new PushException(
                    "AdaptiveTokenAllocationRequest - raw data is too short");
        }

        int payloadLength = this.mRawData.length - 30;

        // Everything after the client id is kept as one block and split by hand below, because its
        // inner layout depends on the two length prefixes.
        int[] headerSize = { 2, 1, 1, 2, 4, 20, payloadLength };

        byte[][] conbined = AppHelper.splitBytes(this.mRawData, headerSize);

        this.mDelimiter = ByteUtils.bytesToShort(conbined[0]);
        this.mHeader = conbined[1][0];
        this.mType = PushData.Type.fromByte(conbined[2][0]);
        this.mTransactionId = ByteUtils.bytesToShort(conbined[3]);
        this.mMessageLength = ByteUtils.bytesToInt(conbined[4]);
        this.mPushClientID = conbined[5];

        try {
            byte[] payloadTmp = conbined[6];
            byte[] length = new byte[2];
            short payloadCpIdLength;

            // Layout of the block: bytes 0-1 give the cpId length n, the next n bytes the cpId,
            // then two bytes of package-name length m, then m name bytes. Example: with n = 3 and
            // m = 5, the name length sits at offsets 5-6, the name starts at 7, and bytes after
            // offset 11 are ignored.
            System.arraycopy(payloadTmp, 0, length, 0, 2);
            payloadCpIdLength = ByteUtils.bytesToShort(length);

            this.mCpId = new byte[payloadCpIdLength];
            System.arraycopy(payloadTmp, 2, this.mCpId, 0, payloadCpIdLength);

            int headerEndPosition = 2 + payloadCpIdLength;
            System.arraycopy(payloadTmp, headerEndPosition, length, 0, 2);

            short payloadNameLength = ByteUtils.bytesToShort(length);
            headerEndPosition += 2;
            this.mPkgName = new byte[payloadNameLength];
            System.arraycopy(payloadTmp, headerEndPosition, this.mPkgName, 0, payloadNameLength);
        } catch (Exception e) {
            this.mCpId = null;
            this.mPkgName = null;
            throw new PushException(
                    "AdaptiveTokenAllocationRequest - cannot parsing CPID or PACKAGE_NAME");
        }
    }

    @Override
    public String toString() {
        // The byte fields are converted to text through Utils.newString for display.
        String clientId = Utils.newString(this.mPushClientID);
        String cpId = Utils.newString(this.mCpId);
        String pkgName = Utils.newString(this.mPkgName);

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
        string.append('\n').append("mCpId          =").append(cpId);
        string.append('\n').append("mPkgName       =").append(pkgName);
        string.append('\n').append("==================");

        return string.toString();
    }

    @Override
    public PushValidity checkValidity() {
        // Checks stop at the first failure: superclass, a 32-byte minimum, client id, then a
        // non-empty cpId and package name. A frame built with an empty cpId serializes but still
        // fails here with PAYLOAD_PARSE_ERROR.
        PushValidity validity = super.checkValidity();

        if (validity != PushValidity.VALID) {
            return validity;
        }

        if (this.mRawData.length < 32) {
            return PushValidity.RAW_DATA_LENGTH_IS_SHORT
                    .setMessage("length=" + this.mRawData.length);
        }

        if (!isValidClientId()) {
            return PushValidity.PUSH_CLIENT_ID_INVALID
                    .setMessage("push client id=" + new String(this.mPushClientID));
        }

        if (this.mCpId == null || this.mCpId.length == 0) {
            return PushValidity.PAYLOAD_PARSE_ERROR.setMessage("CPID is null");
        }

        if (this.mPkgName == null || this.mPkgName.length == 0) {
            return PushValidity.PAYLOAD_PARSE_ERROR.setMessage("PACKAGE NAME is null");
        }

        return PushValidity.VALID;
    }

}
