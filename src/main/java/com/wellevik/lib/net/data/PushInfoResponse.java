/*
 * Parses the reply that lists push endpoints. After the 12-byte header, the payload is decrypted
 * through NativeUtil, decoded to text and split into Push-Info entries. Entries whose connect
 * value is exactly TLS go to one queue and all others go to a second. checkValidity needs at least
 * one entry in either queue. isExpired treats the reply as stale after one minute, or at once when
 * the non-TLS queue is empty.
 */
package com.wellevik.lib.net.data;

import android.content.Context;

import com.wellevik.lib.common.AppHelper;
import com.wellevik.lib.util.ByteUtils;
import com.wellevik.lib.util.NativeUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class PushInfoResponse extends ResponseData
{
    /**
     * One minute in milliseconds, counted from the receive time that fromBlob sets.
     */
    private static final long ALIVE_INTERVAL = (60 * 1000);
    private LinkedBlockingQueue<PushInfo> mPushInfoList = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<PushInfo> mPushInfoListForTLS = new LinkedBlockingQueue<>();

    public PushInfoResponse(Context context, byte[] wrappedData)
    {
        super(context);
        mRawData = wrappedData;
        int payloadLength = Math.max(0, mRawData.length - 12);

        byte[][] buff = AppHelper.splitBytes(mRawData, new int[]{2, 1, 1, 2, 4, 2, payloadLength});
        
        mDelimiter = ByteUtils.bytesToShort(buff[0]);
        mHeader = buff[1][0];
        mType = Type.fromByte(buff[2][0]);
        mTransactionId = ByteUtils.bytesToShort(buff[3]);
        mMessageLength = ByteUtils.bytesToInt(buff[4]);
        mPayloadLength = ByteUtils.bytesToShort(buff[5]);
        
        // Any failure in decrypting or parsing is caught and printed, which leaves the queues
        // empty or partly filled. checkValidity then reports PAYLOAD_PARSE_ERROR if both queues
        // are empty.
        try
        {
            byte encPayload[] =  buff[6];
            byte decPayload[] = NativeUtil.decrypt(encPayload);
            // new String without a charset decodes with the platform default charset.
            parsePushInfo(new String(decPayload));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void parsePushInfo(String payload)
    {
        // Entries are separated by ; and only those starting with Push-Info: count.
        // Push-Info:connect=TLS,port=5223 lands in the TLS queue, while an entry with connect=TCP
        // or with no connect key lands in the other queue.
        String[] pushinfoArr = payload.split(";");
        for(String t:pushinfoArr)
        {
            if(t.startsWith("Push-Info:"))
            {
                PushInfo pushinfo = new PushInfo(t.replaceFirst("Push-Info:", ""));
                // This comparison is case-sensitive, so connect=tls goes to the non-TLS queue,
                // although the keys themselves match in any case.
                if( "TLS".equals(pushinfo.connect) )
                {
                    mPushInfoListForTLS.add(pushinfo);
                }
                else
                {
                    mPushInfoList.add(pushinfo);
                }
            }
        }
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("\n").append("==================");
        sb.append("\n").append("mDelimiter     =").append(String.format("%#x", mDelimiter));
        sb.append("\n").append("mHeader        =").append(String.format("%#x", mHeader));
        sb.append("\n").append("mType          =").append(mType.toString());
        sb.append("\n").append("mTransactionID =").append(String.format("%#x", mTransactionId));
        sb.append("\n").append("mMessageLength =").append(String.format("%d", mMessageLength));
        sb.append("\n").append("mPayloadLength =").append(String.format("%d", mPayloadLength));
        sb.append("\n").append("mPushInfoList  =").append(printPushInfoList(mPushInfoList));
        sb.append("\n").append("mPushInfoListForTLS  =").append(printPushInfoList(mPushInfoListForTLS));
        sb.append("\n").append("==================");
        return sb.toString();
    }

    private String printPushInfoList(LinkedBlockingQueue<PushInfo> pushInfos)
    {
        String results = null;
        for(PushInfo t:pushInfos)
        {
            if( results == null )
            {
                results = "[";
            }
            else
            {
                results += ("], [");
            }
            results += t.toString();
        }
        results += "]";
        return results;
    }

    public PushValidity checkValidity() 
    {
        PushValidity superValidity = super.checkValidity();
        if (superValidity != PushValidity.VALID) {
            return superValidity;
        }
        if (mRawData.length < 12) {
            return PushValidity.RAW_DATA_LENGTH_IS_SHORT.setMessage("length="+mRawData.length);
        }

        if( (mPushInfoList.size() + mPushInfoListForTLS.size()) <= 0 )
        {
            return PushValidity.PAYLOAD_PARSE_ERROR;
        }
        
        return PushValidity.VALID;
    }
    
    public boolean isExpired()
    {
        // Only the non-TLS queue is checked here, so a reply with TLS entries alone counts as
        // expired at once.
        if (getPushInfoList().size() == 0)
        {
            return true;
        }
        
        boolean retVal = false;
        // A reply received at time T is still fresh at T + 60000 ms and expired from T + 60001 ms.
        if (System.currentTimeMillis() > mTimeMillis + ALIVE_INTERVAL)
        {
            retVal = true;
        }        
        
        return retVal;
    }

    /**
     * Returns the queue itself, so taking entries out of it changes this response and later
     * isExpired results.
     */
    public LinkedBlockingQueue<PushInfo> getPushInfoList()
    { return mPushInfoList; }

    public LinkedBlockingQueue<PushInfo> getPushInfoListForTLS()
    { return mPushInfoListForTLS; }

    public static class PushInfo
    {
        public String ver;
        public String connect;
        public String ip;
        public String port;

        /**
         * Keys match regardless of case and surrounding spaces. Unknown keys are skipped, a
         * repeated key keeps its last value, and fields that are never set stay null.
         */
        public PushInfo(String pushinfo)
        {
            String[] vars = pushinfo.split(",");
            for(String t:vars)
            {
                String key = getKey(t);

                if( "connect".equalsIgnoreCase(key) )
                {
                    connect = getValue(t);
                }
                else if( "ver".equalsIgnoreCase(key) )
                {
                    ver = getValue(t);
                }
                else if( "ip".equalsIgnoreCase(key) )
                {
                    ip = getValue(t);
                }
                else if( "port".equalsIgnoreCase(key) )
                {
                    port = getValue(t);
                }
            }
        }

        private String getKey(String t)
        {
            String parts[] = t.split("=");
            return parts[0].trim();
        }

        private String getValue(String t)
        {
            String parts[] = t.split("=");
            // All double quotes are removed and the result is trimmed, so port = "5223" gives
            // 5223.
            return parts[1].replaceAll("\"", "").trim();
        }

        @Override
        public String toString()
        {
            return (connect+", "+ip+":"+port);
        }
    }

}
