/*
 * Base for request-type messages; adds a counter shared by all instances that hands out nonzero
 * 16-bit transaction IDs.
 */
package com.wellevik.lib.net.data;

import android.content.Context;

abstract public class RequestData extends PushData {
    private static short mTransactionIdOriginator = (short) System.currentTimeMillis();
    private final static Object lock = new Object();

    public RequestData(Context context) {
        super(context);
    }

    public static short getNextTransactionID() {
        short ret = 0;
        // The post-increment returns the old value, and a 0 is drawn again; for example, -1 is
        // followed by 1.
        while (ret == 0) { // transactionID가 0이면 재발급
            synchronized (lock) {
                ret = mTransactionIdOriginator++;
            }
        }
        return ret;
    }

}
