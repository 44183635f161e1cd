/*
 * Holds a received adaptive push message: its header fields, application id, key-value payload,
 * and an extension payload from which a message id is taken. The caller splits the raw frame into
 * ten parts and passes them in, so each field's byte width is decided outside this class. Receive
 * and delivery times, a client id, a status and a package name are not read from the frame; they
 * are set afterwards through plain setters. getPushType classifies the message by application id,
 * and checkValidity adds length, payload and client-id checks after the superclass checks.
 */
package com.wellevik.lib.net.data;

import android.content.Context;

import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.Constant;

import java.util.List;

public class AdaptivePushRequest extends ResponseData {

    /**
     * Codes returned by getPushType.
     */
    public static final int PUSH_TYPE_NORMAL = 1;

    public static final int PUSH_TYPE_KT_NOTICE = 2;

    /**
     * Both dates stay at -1 until a setter records a time.
     */
    private long receiveDate = -1;

    private long deliveryDate = -1;
    private String clientId;

    private int status = 0;
    private String packageName;

    /**
     * conbined must hold, in order: delimiter, header byte, type byte, transaction id, message
     * length, client id, application id, payload length, payload and extension payload.
     */
    public AdaptivePushRequest(Context context, byte[] rawData, byte[][] conbined) {
        super(context);

        // Any exception while reading the parts is printed and swallowed, so the object is still
        // built. Fields assigned before the failure keep their values and the rest stay at
        // defaults; e.g. a missing tenth part leaves mExtentionPayload and mPushMsgID unset.
        try{

        this.mRawData = rawData;
        this.mDelimiter = ByteUtils.bytesToShort(conbined[0]);
        this.mHeader = conbined[1][0];
        this.mType = PushData.Type.fromByte(conbined[2][0]);
        this.mTransactionId = ByteUtils.bytesToShort(conbined[3]);
        this.mMessageLength = ByteUtils.bytesToInt(conbined[4]);
        this.mPushClientID = conbined[5];
        this.mApplicationId = conbined[6];
        this.mPayloadLength = ByteUtils.bytesToShort(conbined[7]);
        this.mPayload = new Payload(conbined[8]);

        this.mExtentionPayload = printExtentionPayload(conbined[9]);
            // extractPushMsgId already stores the id through setPushMsgID, so this assignment
            // writes the same value again.
            mPushMsgID = extractPushMsgId(conbined[9]);

        }catch (Exception e){
            e.printStackTrace();
        }



    }

    @Override
    public String toString() {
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
        string.append('\n').append("mPushClientID  =")
                .append(new String(this.mPushClientID));
        string.append('\n').append("mApplicationID =")
                .append(new String(this.mApplicationId));
        string.append('\n').append("mPayloadLength =")
                .append(String.format("%d", this.mPayloadLength));
        string.append('\n').append("mPayload       =").append(this.mPayload);
        string.append('\n').append("mExtentionPayload =").append(this.mExtentionPayload);
        string.append('\n').append("mPushMsgID     =").append(String.format("%s", this.mPushMsgID));
        string.append('\n').append("==================");

        return string.toString();
    }

    @Override
    public PushValidity checkValidity() {
        // Checks stop at the first failure: superclass, a raw length of at least 12 bytes, payload
        // presence, client id, then Payload.isValid with the declared payload length.
        PushValidity validity = super.checkValidity();

        if (validity != PushValidity.VALID) {
            return validity;
        }

        if (this.mRawData.length < 12) {
            return PushValidity.RAW_DATA_LENGTH_IS_SHORT
                    .setMessage("length=" + this.mRawData.length);
        }

        if (this.mPayload == null) {
            return PushValidity.PAYLOAD_IS_NULL;
        }

        if (!isValidClientId()) {
            return PushValidity.PUSH_CLIENT_ID_INVALID
                    .setMessage("push client id=" + new String(this.mPushClientID));
        }

        return this.mPayload.isValid(this.mPayloadLength);
    }

    public long getReceiveDate() {
        return receiveDate;
    }

    public void setReceiveDate(long receiveDate) {
        this.receiveDate = receiveDate;
    }

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(long deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * 푸시의 상태 값을 반환한다.
     *
     * @return 푸시 상태 값
     */
    public int getStatus() {
        return status;
    }

    /**
     * 푸시 상태 값을 설정.
     *
     * @param status 푸시 상태 값
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The result comes from a global constant, so it is the same for every message.
     */
    public boolean isNeedAck() {
        return Constant.isNeedAck;
    }

    /**
     * 푸시 메세지 유형에 따라 구분하는 값. (기본 푸시 메세지 또는 KT Notice 성 푸시 메세지 유형)
     *
     * @return 타입(int)
     */
    public int getPushType() {

        // Example: application id "0000000018" gives type 2, while "0000000019" gives type 1.
        if ("0000000000".equals(this.getAppId()) || "0000000018".equals(this.getAppId())) {

            return PUSH_TYPE_KT_NOTICE;
        } else {

            return PUSH_TYPE_NORMAL;
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Renders each byte as a signed decimal followed by a space, e.g. {1, -1} becomes "1 -1 ", for
     * display in toString.
     */
    private String printExtentionPayload(byte[] contentArr){
        StringBuilder sb = new StringBuilder();

        for(int i=0;i<contentArr.length;i++){
            sb.append(contentArr[i]);
            sb.append(' ');
        }

        return sb.toString();
    }

    /**
     * Parses the bytes as a TLV tree and takes the value of a direct child with tag 0x01; when
     * several children match, the last one wins. The id is decoded with the platform default
     * charset.
     */
    private String extractPushMsgId(byte[] contentArr){

        // If parsing fails, the exception is printed and tlv stays null, so getChildren throws
        // NullPointerException. That, and a missing tag-1 child making new String throw, both end
        // in the constructor's catch with mPushMsgID unset.
        TLV tlv = null;
        try {
            tlv = new TLV(contentArr);

        } catch (TLV.TLVException e) {
            e.printStackTrace();
        }

        List<TLV> resultList = tlv.getChildren();
        byte[] extensionPayload = null;
        for(int i=0;i<resultList.size();i++){
            if(resultList.get(i).getTag() == 0x01){
                extensionPayload = (byte[]) resultList.get(i).getValue();
            }
        }


        String msgId = new String(extensionPayload);
        setPushMsgID(msgId);
        return msgId;
    }

    public String getPushMsgID() {
        return mPushMsgID;
    }

    public void setPushMsgID(String mPushMsgID) {
        this.mPushMsgID = mPushMsgID;
    }

}
