/*
 * Shared base for the message classes that carry a return code. It declares the ReturnCode enum,
 * which stores each code as one signed byte, and two decoders: fromByte for a raw byte and
 * getReturnCode(short) for a widened value. Both map any code they do not list to
 * REG_RESPONSE_UNKNOWN. The decoded or assigned code is kept in mReturnCode and is read and
 * written through getReturnCode() and setReturnCode.
 */
package com.wellevik.lib.net.data;

import android.content.Context;

abstract public class ResponseData extends PushData {

    /**
     * Return codes with their one-byte wire values; getCode gives the byte written into an
     * outgoing message, as PushResponse does.
     */
    public enum ReturnCode {

        SUCCESS(0x00),
        NOT_SUPPORTED_VERSION(0x11),
        NOT_SUPPORTED_QOS(0x12),
        TRANSACTION_ID_PARSING_ERROR(0x13),
        AOC_ID_PARSING_ERROR(0x14),
        APPLICATION_ID_PARSING_ERROR(0x15),
        PAYLOAD_LENGTH_PARSING_ERROR(0x16),
        PAYLOAD_PARSING_ERROR(0x17),
        PL_LEN_FIELD_VALUE_NOT_MATCHED_THE_LENGTH_OF_THE_PAYLOAD(0x21),
        LIST_LEN_FIELD_VALUE_NOT_MATCHED_THE_LENGTH_OF_THE_APPLICATION(0x22),
        LIST_LEN_VALUE_IS_NOT_MULTIPLE_OF_THE_LENGTH_OF_THE_APPLICATION(0x23),
        SERVICE_UNAVAILABLE(0x24),

        AOC_ID_NOT_MATCH(0x31),
        NOT_EXIST_APPLICATION(0x32),
        NOT_FOUND_PUSH_CLIENT_ID(0x33),
        NOT_FOUND_AOMC_CONNECTION(0x34),
        TIMEOUT(0x35),
        PUSH_RECEPTION_STATUS_OFF(0x36),
        SESSION_CLOSED(0x37),
        RE_REG_EXCEPTION(0x38),

        /**
         * Codes from 0xa1 up exceed the signed byte range, so the constructor stores them as
         * negative bytes; for example, 0xa1 becomes -95.
         */
        REG_RESPONSE_401_UNAUTHORIZED(0xa1),
        REG_RESPONSE_403(0xa2),
        PERMANENT_ERROR(0xa3),
        TEMPORARY_ERROR(0xa4),
        /**
         * Short.MAX_VALUE narrows to the byte -1 (0xff), which fromByte has no case for, so that
         * byte also decodes to this constant through the default branch.
         */
        REG_RESPONSE_UNKNOWN(Short.MAX_VALUE);

        private  byte code = 0;
        private ReturnCode(int value) {
            this.code = (byte)value;
        }

        public final byte getCode() {
            return code;
        }

        /**
         * Decodes a single return-code byte; any byte not listed, including 0xff, gives
         * REG_RESPONSE_UNKNOWN.
         */
        public static ReturnCode fromByte(byte value){
            switch(value){
                // The casts turn 0xa1 to 0xa4 into the same negative values the enum stores, so
                // these cases match bytes read straight from a message.
                case (byte) 0xa1:
                    return ReturnCode.REG_RESPONSE_401_UNAUTHORIZED;
                case (byte) 0xa2:
                    return ReturnCode.REG_RESPONSE_403;
                case (byte) 0xa3:
                    return ReturnCode.PERMANENT_ERROR;
                case (byte) 0xa4:
                    return ReturnCode.TEMPORARY_ERROR;
                case 0x00:
                    return ReturnCode.SUCCESS;
                case 0x11:
                    return ReturnCode.NOT_SUPPORTED_VERSION;
                case 0x12:
                    return ReturnCode.NOT_SUPPORTED_QOS;
                case 0x13:
                    return ReturnCode.TRANSACTION_ID_PARSING_ERROR;
                case 0x14:
                    return ReturnCode.AOC_ID_PARSING_ERROR;
                case 0x15:
                    return ReturnCode.APPLICATION_ID_PARSING_ERROR;
                case 0x16:
                    return ReturnCode.PAYLOAD_LENGTH_PARSING_ERROR;
                case 0x17:
                    return ReturnCode.PAYLOAD_PARSING_ERROR;
                case 0x21:
                    return ReturnCode.PL_LEN_FIELD_VALUE_NOT_MATCHED_THE_LENGTH_OF_THE_PAYLOAD;
                case 0x22:
                    return ReturnCode.LIST_LEN_FIELD_VALUE_NOT_MATCHED_THE_LENGTH_OF_THE_APPLICATION;
                case 0x23:
                    return ReturnCode.LIST_LEN_VALUE_IS_NOT_MULTIPLE_OF_THE_LENGTH_OF_THE_APPLICATION;
                case 0x24:
                    return ReturnCode.SERVICE_UNAVAILABLE;
                case 0x31:
                    return ReturnCode.AOC_ID_NOT_MATCH;
                case 0x32:
                    return ReturnCode.NOT_EXIST_APPLICATION;
                case 0x33:
                    return ReturnCode.NOT_FOUND_PUSH_CLIENT_ID;
                case 0x34:
                    return ReturnCode.NOT_FOUND_AOMC_CONNECTION;
                case 0x35:
                    return ReturnCode.TIMEOUT;
                case 0x36:
                    return ReturnCode.PUSH_RECEPTION_STATUS_OFF;
                case 0x37:
                    return ReturnCode.SESSION_CLOSED;
                case 0x38:
                    return ReturnCode.RE_REG_EXCEPTION;
                default:
                    return ReturnCode.REG_RESPONSE_UNKNOWN;
            }
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            // %#x prints a Byte as unsigned, so REG_RESPONSE_403 shows code=0xa2 rather than a
            // negative number.
            sb.append("ReturnCode name=").append(name()).append(", code=").append(String.format("%#x", code));
            return sb.toString();
        }
    };

    public ResponseData(Context context) {
        super(context);
    }

    @Override
    public PushValidity checkValidity() {
        // Adds no checks of its own; subclasses call this first and return early on anything but
        // VALID before their own length and payload checks.
        PushValidity result = super.checkValidity();
        return result;
    }

    /**
     * Takes the code widened to a short, so the 0xa cases compare against positive values; for
     * example, 0xa1 matches 161, while a sign-extended -95 falls to REG_RESPONSE_UNKNOWN.
     * RegisterResponse feeds this from its one-byte return code field.
     */
    protected ReturnCode getReturnCode(short returnCode) {
        switch (returnCode) {
            case 0x00:
                return  ReturnCode.SUCCESS;
            case 0x11:
                return ReturnCode.NOT_SUPPORTED_VERSION;
            case 0x12:
                return ReturnCode.NOT_SUPPORTED_QOS;
            case 0x13:
                return ReturnCode.TRANSACTION_ID_PARSING_ERROR;
            case 0x14:
                return ReturnCode.AOC_ID_PARSING_ERROR;
            case 0x15:
                return ReturnCode.APPLICATION_ID_PARSING_ERROR;
            case 0x16:
                return ReturnCode.PAYLOAD_LENGTH_PARSING_ERROR;
            case 0x17:
                return ReturnCode.PAYLOAD_PARSING_ERROR;
            case 0x21:
                return ReturnCode.PL_LEN_FIELD_VALUE_NOT_MATCHED_THE_LENGTH_OF_THE_PAYLOAD;
            case 0x22:
                return ReturnCode.LIST_LEN_FIELD_VALUE_NOT_MATCHED_THE_LENGTH_OF_THE_APPLICATION;
            case 0x23:
                return ReturnCode.LIST_LEN_VALUE_IS_NOT_MULTIPLE_OF_THE_LENGTH_OF_THE_APPLICATION;
            case 0x24:
                return ReturnCode.SERVICE_UNAVAILABLE;
            case 0x31:
                return ReturnCode.AOC_ID_NOT_MATCH;
            case 0x32:
                return ReturnCode.NOT_EXIST_APPLICATION;
            case 0x33:
                return ReturnCode.NOT_FOUND_PUSH_CLIENT_ID;
            case 0x34:
                return ReturnCode.NOT_FOUND_AOMC_CONNECTION;
            case 0x35:
                return ReturnCode.TIMEOUT;
            case 0x36:
                return ReturnCode.PUSH_RECEPTION_STATUS_OFF;
            case 0x37:
                return ReturnCode.SESSION_CLOSED;
            case 0x38:
                return ReturnCode.RE_REG_EXCEPTION;
            case 0xa1:
                return ReturnCode.REG_RESPONSE_401_UNAUTHORIZED;
            case 0xa2:
                return ReturnCode.REG_RESPONSE_403;
            case 0xa3:
                return ReturnCode.PERMANENT_ERROR;
            case 0xa4:
                return ReturnCode.TEMPORARY_ERROR;
            default:
                return ReturnCode.REG_RESPONSE_UNKNOWN;
        }
    }

    /**
     * Returns the code decoded by a subclass constructor such as RegisterResponse, or the value
     * last given to setReturnCode.
     */
    public ReturnCode getReturnCode() { return mReturnCode; }

    public void setReturnCode(ReturnCode returnCode) { mReturnCode = returnCode; }
}
