/*
 * Turns a received byte frame into the matching message object and holds the header fields that
 * the message types share. fromBlob checks the first four bytes, delimiter first and then type,
 * and passes the whole frame to a subclass constructor. For the three push types it first splits
 * the frame through parsingMessage or parsingMessageExtentionPayload. It then stamps the receive
 * time. checkValidity tests the fields that subclasses filled and returns a PushValidity code
 * instead of throwing.
 */
package com.wellevik.lib.net.data;

import android.content.Context;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.exception.PushException;
import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.Prefs;
import com.wellevik.lib.util.Utils;

public abstract class PushData
{
    /**
     * Each constant carries its one-byte wire code. fromByte maps a code back, and any byte it
     * does not list yields UNKNOWN, which fromBlob rejects.
     */
    public enum Type
    {
        PUSH_REQUEST            ((byte)0x01),
        PUSH_RESPONSE           ((byte)0x02),

        ADAPTIVE_PUSH_REQUEST   ((byte)0xE),
        PUSH_ACK                ((byte)0xF),

        REGISTER_REQUEST        ((byte)0x11),
        REGISTER_RESPONSE       ((byte)0x12),

        TOKEN_ALLOCATION_REQUEST     ((byte)0x13),
        TOKEN_ALLOCATION_RESPONSE    ((byte)0x14),

        ADAPTIVE_TOKEN_ALLOCATION_REQUEST     ((byte)0x1e),
        ADAPTIVE_TOKEN_ALLOCATION_RESPONSE    ((byte)0x1f),

        KEEP_ALIVE_REQUEST      ((byte)0x21),
        KEEP_ALIVE_RESPONSE     ((byte)0x22),

        ADAPTIVE_KEEP_ALIVE_REQUEST      ((byte)0x2e),
        ADAPTIVE_KEEP_ALIVE_RESPONSE     ((byte)0x2f),

        PUSH_INFO_REQUEST       ((byte)0xf1),
        PUSH_INFO_RESPONSE      ((byte)0xf2),

        UNKNOWN                 ((byte)0x7f);

        private byte value;
        Type(byte value)
        { this.value = value; }
        /**
         * Codes at or above 0x80 are negative as Java bytes, so each case casts its literal, such
         * as 0xf1, to byte so that it matches the value read from the frame.
         */
        public static Type fromByte(byte fromValue) 
        {
            switch (fromValue) 
            {
                case (byte) 0x01:
                    return PUSH_REQUEST;
                case (byte) 0x02:
                    return PUSH_RESPONSE;
                case (byte) 0x0e:
                    return ADAPTIVE_PUSH_REQUEST;
                case (byte) 0x0f:
                    return PUSH_ACK;
                case (byte) 0x11:
                    return REGISTER_REQUEST;
                case (byte) 0x12:
                    return REGISTER_RESPONSE;
                case (byte) 0x13:
                    return TOKEN_ALLOCATION_REQUEST;
                case (byte) 0x14:
                    return TOKEN_ALLOCATION_RESPONSE;
                case (byte) 0x1e:
                    return ADAPTIVE_TOKEN_ALLOCATION_REQUEST;
                case (byte) 0x1f:
                    return ADAPTIVE_TOKEN_ALLOCATION_RESPONSE;
                case (byte) 0x21:
                    return KEEP_ALIVE_REQUEST;
                case (byte) 0x22:
                    return KEEP_ALIVE_RESPONSE;
                case (byte) 0x2e:
                    return ADAPTIVE_KEEP_ALIVE_REQUEST;
                case (byte) 0x2f:
                    return ADAPTIVE_KEEP_ALIVE_RESPONSE;
                case (byte) 0xf1:
                    return PUSH_INFO_REQUEST;
                case (byte) 0xf2:
                    return PUSH_INFO_RESPONSE;
                default:
                    return UNKNOWN;
                }
            }

        public final byte value()
        { return this.value; }
        /**
         * %#x prints a byte as unsigned hex with a 0x prefix, so PUSH_INFO_REQUEST prints as
         * value=0xf1.
         */
        public final String toString()
        { return "Type name="+this.name()+", value="+String.format("%#x", value); }
    }

    public enum PushValidity 
    {
        VALID,
        RAW_DATA_IS_NULL,
        RAW_DATA_LENGTH_IS_SHORT,
        INVALID_DELIMITER,
        PROTOCOL_VERSION_MISMATCH,
        UNKNOWN_TYPE,
        MESSAGE_LENGTH_IS_ZERO,
        PAYLOAD_IS_NULL,
        PAYLOAD_RAW_BYTES_IS_NULL,
        PAYLOAD_STRING_NULL,
        PAYLOAD_LENGTH_MISMATCH,
        UNKNOWN,
        PUSH_CLIENT_ID_INVALID,
        PAYLOAD_PARSE_ERROR,
        RETURN_CODE_FAILED;

        private String msg = "";

        public final String getMessage()
        { return this.msg; }
        /**
         * Enum constants are single shared instances, so the text set here stays on the constant
         * for every later return of it until it is replaced. Returning the constant lets a check
         * set the text and return in one expression.
         */
        public final PushValidity setMessage(String from) 
        {
            this.msg = from;
            return this;
        }
        public final String toString() 
        {
            if (this.msg.length() > 0)
            {
                return "ValidityCode name=" + this.name() + ", message >>" + this.msg + "<<";
            }
            return "ValidityCode name=" + this.name();
        }
    }

    public static final byte DEFAULT_QOS   = 0x01;
	public static final byte VERSION_2	   = 0x01; /*version/device type */    
	/**
	 * Every frame must begin with this two-byte value; fromBlob and checkValidity both compare
	 * against it.
	 */
	public static final short DELIMITER = (short)0XAbE;

    protected int minimumLength = 0;

    protected short mDelimiter;
    protected short mTransactionId;
    protected int mMessageLength;
    /**
     * The high four bits carry the protocol version that getVersion reads.
     */
    protected byte mHeader;
    protected byte mOperatorID;
    protected short mPayloadLength;
    protected byte[] mPushClientID;
    protected byte[] mApplicationId;

    protected ResponseData.ReturnCode mReturnCode = ResponseData.ReturnCode.REG_RESPONSE_UNKNOWN;
    protected Type mType = Type.UNKNOWN;                                //1바이트
    protected Payload mPayload;                                         //2바이트 길이 + payload내용
    protected String mPushMsgID;
    /**
     * The whole frame, either as received or as built for sending; getBytes returns this same
     * array.
     */
    protected byte[] mRawData;
    protected Context mContext;
    protected long mTimeMillis;
    protected String mExtentionPayload;

    public PushData(Context context)
    { mContext = context; }

    public Payload getPayload() {return mPayload;}
    public String getExtentionPayload() {return mExtentionPayload;}
    public String getPayloadStr() { return Utils.newString(mPayload.getBytes()); }
    public byte[] getRawPayload() {
        if( mPayload == null )
            return null;
        else
            return mPayload.getBytes();
    }
    public byte[] getBytes() {return mRawData;}
    public abstract String toString();

    /**
     * The checks run in the order delimiter, version, message length, type, and the first failure
     * is returned. A frame with both a bad delimiter and an unknown type therefore reports
     * INVALID_DELIMITER. Subclasses call this first and then add their own checks.
     */
    public PushValidity checkValidity() 
    {     
        if (mDelimiter != DELIMITER) {
            return PushValidity.INVALID_DELIMITER.setMessage("mDelimiter="+mDelimiter);
        }
        if (getVersion() != VERSION_2) {
            return PushValidity.PROTOCOL_VERSION_MISMATCH;
        }
        if (mMessageLength == 00) {
            return PushValidity.MESSAGE_LENGTH_IS_ZERO;
        }
        if (mType == Type.UNKNOWN) {
            return PushValidity.UNKNOWN_TYPE;
        }
        return PushValidity.VALID;
    }

    /**
     * The byte widens to int before the shift, so a header of 0x11, as PushInfoRequest builds it,
     * gives 0x01, which equals VERSION_2.
     */
    public byte getVersion()
    { return (byte)(mHeader >>> 4); }

    /**
     * The frame needs at least the 4 bytes that hold the delimiter, header and type. Null input,
     * shorter input, a wrong delimiter or an unlisted type throws PushException instead of
     * returning a partial object.
     */
    public static PushData fromBlob(Context context, byte[] bodyMessage, long timeMillis) throws PushException
    {
        PushData pushData;
        if (bodyMessage == null) {
            throw new PushException("bodyMessage is null");
        } 
        else if (bodyMessage.length < 4) 
        {
            throw new PushException("bodyMessage size less then 4 byte");
        } 
        else 
        {
            // Only the first three fields are split here: buff[0] is the delimiter and buff[2] the
            // type byte, while the header in buff[1] is left to the subclass.
            byte[][] buff = AppHelper.splitBytes(bodyMessage, new int[]{2, 1, 1});
            short delimiter = ByteUtils.bytesToShort(buff[0]);

            if (delimiter != DELIMITER) 
            {
                throw new PushException(String.format("Delimiter(%#x)", delimiter) + "is not valid");
            }
            else 
            {
                Type type = Type.fromByte(buff[2][0]);
                switch (type) 
                {
                    case PUSH_REQUEST:
                        // The sizes cover delimiter, header, type, transaction id and message
                        // length, then fields of 20 and 10 bytes and the 2-byte payload length.
                        // The trailing 0 is replaced by parsingMessage with the payload length
                        // read from the frame.
                        pushData = new PushRequest(context, bodyMessage, parsingMessage(bodyMessage, new int[]{2, 1, 1, 2, 4, 20, 10, 2, 0}));
                        break;

                    case ADAPTIVE_PUSH_REQUEST:
                        // There are two trailing zeros. The first is filled with the declared
                        // payload length and the second with whatever bytes follow the payload.
                        pushData = new AdaptivePushRequest(context, bodyMessage, parsingMessageExtentionPayload(bodyMessage, new int[]{2, 1, 1, 2, 4, 20, 10, 2, 0, 0}));
                        break;

                    case PUSH_RESPONSE:
                        // The layout matches a push request with one extra byte before the payload
                        // length, so the fixed part is 43 bytes.
                        pushData = new PushResponse(context, bodyMessage, parsingMessage(bodyMessage, new int[]{2, 1, 1, 2, 4, 20, 10, 1, 2, 0}));
                        break;

                    case REGISTER_REQUEST:
                        pushData = new RegisterRequest(context, bodyMessage);
                        break;

                    case REGISTER_RESPONSE:
                        pushData = new RegisterResponse(context, bodyMessage);
                        break;

                    case TOKEN_ALLOCATION_REQUEST:
                        pushData = new TokenAllocationRequest(context, bodyMessage);
                        break;

                    case TOKEN_ALLOCATION_RESPONSE:
                        pushData = new TokenAllocationResponse(context, bodyMessage);
                        break;

                    case ADAPTIVE_TOKEN_ALLOCATION_REQUEST:
                        pushData = new AdaptiveTokenAllocationRequest(context, bodyMessage);
                        break;

                    case ADAPTIVE_TOKEN_ALLOCATION_RESPONSE:
                        pushData = new AdaptiveTokenAllocationResponse(context, bodyMessage);
                        break;

                    case KEEP_ALIVE_REQUEST:
                        pushData = new KeepAliveRequest(context, bodyMessage);
                        break;

                    case KEEP_ALIVE_RESPONSE:
                        pushData = new KeepAliveResponse(context, bodyMessage);
                        break;

                    case ADAPTIVE_KEEP_ALIVE_REQUEST:
                        pushData = new AdaptiveKeepAliveRequest(context, bodyMessage);
                        break;

                    case ADAPTIVE_KEEP_ALIVE_RESPONSE:
                        pushData = new AdaptiveKeepAliveResponse(context, bodyMessage);
                        break;

                    case PUSH_INFO_REQUEST:
                        pushData = new PushInfoRequest(context, bodyMessage);
                        break;

                    case PUSH_INFO_RESPONSE:
                        pushData = new PushInfoResponse(context, bodyMessage);
                        break;

                    default:
                        throw new PushException(String.format("Type(%#x)", buff[2][0]) + "is not valid");

                }
                // The time is stamped after construction, so every returned object carries the
                // caller's receive time.
                pushData.setTimeMillis(timeMillis);
                return pushData;
            }
        }
    }

    public long getTimeMillis()
    { return mTimeMillis; }

    public void setTimeMillis(long timeMillis)
    { mTimeMillis = timeMillis; }

    /**
     * Returns true only when the frame carried a non-empty client id equal to the one stored in
     * Prefs. A null or empty id returns false without reading Prefs.
     */
    protected boolean isValidClientId()
    {
        if (mPushClientID != null) 
        {
            String idFromMessage = Utils.newString(mPushClientID);
            if (!Utils.isEmpty(idFromMessage)) 
            {
                String currentId = Prefs.getClientId(mContext);
                return (idFromMessage.equals(currentId));
            }
       }
       return false;
    }

    public Type getType()
    { return mType; }

    public String getAppId()
    { return Utils.newString(mApplicationId); }

    public short getTransactionId()
    { return mTransactionId; }

    // The last split size is filled from the 2-byte length field just before it.
    private static byte[][] parsingMessage(byte[] buffer, int[] splitOptions)
    {
        // The first split runs with the trailing size still 0, only to read the length field at
        // index - 1. The array is then changed in place and split again, so each caller passes a
        // fresh array.
        int index = splitOptions.length - 1;
        splitOptions[index] = boundedLength(ByteUtils.bytesToShort(AppHelper.splitBytes(buffer, splitOptions)[index - 1]), buffer, splitOptions, index);
        return AppHelper.splitBytes(buffer, splitOptions);
    }

    // Keeps a length read from the message between zero and the bytes left after the first fixedCount fields.
    private static int boundedLength(int length, byte[] buffer, int[] splitOptions, int fixedCount)
    {
        // For a push request, a 50-byte frame minus the 42 fixed bytes leaves 8. A declared length
        // of 100 then becomes 8, and a length field read as a negative short becomes 0.
        int remaining = buffer.length;
        for (int i = 0; i < fixedCount; i++)
        {
            remaining -= splitOptions[i];
        }
        return Math.max(0, Math.min(length, remaining));
    }

    // The payload takes the length read from its length field; the extension payload takes the remaining bytes.
    private static byte[][] parsingMessageExtentionPayload(byte[] buffer, int[] splitOptions)
    {
        int index = splitOptions.length - 1;
        // The length field sits at index - 2 because two open sizes follow it. The bound uses the
        // first index - 1 sizes, which total 42 bytes.
        int payloadlen = boundedLength(ByteUtils.bytesToShort(AppHelper.splitBytes(buffer, splitOptions)[index - 2]), buffer, splitOptions, index - 1);
        // 42 is the sum of the fixed sizes 2+1+1+2+4+20+10+2. A 60-byte frame that declares 10
        // payload bytes leaves 8 for the extension, and a too-short frame gives 0 rather than a
        // negative size.
        int extentionPayloadLen = Math.max(0, buffer.length - (payloadlen + 42));
        splitOptions[index - 1] = payloadlen;
        splitOptions[index] = extentionPayloadLen;
        return AppHelper.splitBytes(buffer, splitOptions);
    }
}
