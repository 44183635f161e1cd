/*
 * Parses the server's reply to a token allocation request and turns its result into a token or an
 * error label. The raw-bytes constructor slices the message at the request's fixed widths, then
 * reads a one-byte return code and a 30-byte token and stores both. getToken exposes the token,
 * and getErrorString folds the many return codes into a few coarse error strings. checkValidity
 * applies the same length and client-ID checks as the request after the base class checks.
 */
package com.wellevik.lib.net.data;

import android.content.Context;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.Utils;

public class TokenAllocationResponse extends ResponseData {
    /**
     * These are coarse labels that getErrorString returns in place of the individual return codes.
     */
    public static final String NETWORK_ERROR = "NETWORK_ERROR";
    public static final String SERVER_ERROR = "SERVER_ERROR";
    public static final String NOT_SUPPORTED_CONDITION = "NOT_SUPPORTED_CONDITION";
    public static final String STATUS_OF_PUSH_CLIENT_IS_DISABLED = "STATUS_OF_PUSH_CLIENT_IS_DISABLED";
    public static final String FAIL_TO_CREATE_TOKEN = "FAIL_TO_CREATE_TOKEN";
    public static final String CONFIGURE_ERROR = "CONFIGURE_ERROR";
    public static final String INTERNAL_ERROR = "INTERNAL_ERROR";

    protected String mToken;

    /**
     * Sets no message fields, so mToken and the header fields keep their defaults.
     */
    public TokenAllocationResponse(Context context) {
        super(context);
    }

    public TokenAllocationResponse(Context context, byte[] raw) {
        super(context);
        mRawData = raw;
        // field sizes: delimiter, header, type, operator id, transaction id, message length,
        // client id, application id, return code, token
        byte[][] msgField = AppHelper.splitBytes(mRawData, new int[]{
                2,
                1,
                1,
                1,
                2,
                4,
                20,
                10,
                1,
                30,
        });
        mDelimiter = ByteUtils.bytesToShort(msgField[0]);
        mHeader = msgField[1][0];
        mType = PushData.Type.fromByte(msgField[2][0]);
        mOperatorID = msgField[3][0];
        mTransactionId = ByteUtils.bytesToShort(msgField[4]);
        mMessageLength = ByteUtils.bytesToInt(msgField[5]);

        mPushClientID = msgField[6];
        mApplicationId = msgField[7];

        // The return code sits after the 41 bytes of header and IDs, and getReturnCode maps it to
        // the enum.
        mReturnCode = getReturnCode(ByteUtils.bytesToShort(msgField[8]));
        // The token is the final 30-byte slice, converted to a String with Utils.newString.
        mToken = Utils.newString(msgField[9]);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "\n" +
                "==================\n" +
                "mDelimiter     =" + String.format("%#x", mDelimiter) + "\n" +
                "mHeader        =" + String.format("%#x", mHeader) + "\n" +
                "mType          =" + mType.toString() + "\n" +
                "mOperatorID    =" + String.format("%#x", mOperatorID) + "\n" +
                "mTransactionID =" + String.format("%#x", mTransactionId) + "\n" +
                "mMessageLength =" + String.format("%d", mMessageLength) + "\n" +
                "mPushClientID  =" + new String(mPushClientID) + "\n" +
                "mApplicationID =" + new String(mApplicationId) + "\n" +
                "mReturnCode    =" + mReturnCode.name() + "\n" +
                "mToken         =" + mToken + "\n" +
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

        // Rejects buffers of 11 bytes or fewer; under the slicing widths above, a full response
        // spans 72 bytes (41 header and ID bytes, 1 return-code byte and 30 token bytes).
        if (mRawData.length < 12) {
            return PushData.PushValidity.RAW_DATA_LENGTH_IS_SHORT.setMessage("length=" + mRawData.length);
        }

        if (!isValidClientId()) {
            return PushData.PushValidity.PUSH_CLIENT_ID_INVALID.setMessage("push client id=" + new String(mPushClientID));
        }

        return PushData.PushValidity.VALID;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Returns null on SUCCESS and otherwise one of the constants above. Request-format and lookup
     * failures become FAIL_TO_CREATE_TOKEN, and unavailability, timeout and registration failures
     * become SERVER_ERROR. A closed session becomes NETWORK_ERROR, reception switched off becomes
     * STATUS_OF_PUSH_CLIENT_IS_DISABLED, and any code not listed becomes INTERNAL_ERROR.
     */
    public String getErrorString() {
        switch (getReturnCode()) {
            case SUCCESS:
                return null;

            case NOT_SUPPORTED_VERSION:
            case NOT_SUPPORTED_QOS:
            case TRANSACTION_ID_PARSING_ERROR:
            case AOC_ID_PARSING_ERROR:
            case APPLICATION_ID_PARSING_ERROR:
            case PAYLOAD_LENGTH_PARSING_ERROR:
            case PAYLOAD_PARSING_ERROR:
            case PL_LEN_FIELD_VALUE_NOT_MATCHED_THE_LENGTH_OF_THE_PAYLOAD:
            case LIST_LEN_FIELD_VALUE_NOT_MATCHED_THE_LENGTH_OF_THE_APPLICATION:
            case LIST_LEN_VALUE_IS_NOT_MULTIPLE_OF_THE_LENGTH_OF_THE_APPLICATION:
                 return FAIL_TO_CREATE_TOKEN;

            case SERVICE_UNAVAILABLE:
            case TIMEOUT:
                return SERVER_ERROR;

            case AOC_ID_NOT_MATCH:
            case NOT_EXIST_APPLICATION:
            case NOT_FOUND_PUSH_CLIENT_ID:
            case NOT_FOUND_AOMC_CONNECTION:
                return FAIL_TO_CREATE_TOKEN;

            case PUSH_RECEPTION_STATUS_OFF:
                return STATUS_OF_PUSH_CLIENT_IS_DISABLED;

            case SESSION_CLOSED:
                return NETWORK_ERROR;

            // Registration failures are grouped with service outages, so a caller sees
            // SERVER_ERROR for both.
            case RE_REG_EXCEPTION:
            case REG_RESPONSE_401_UNAUTHORIZED:
            case REG_RESPONSE_403:
            case REG_RESPONSE_UNKNOWN:
                return SERVER_ERROR;

            default:
                return INTERNAL_ERROR;
        }
    }
}
