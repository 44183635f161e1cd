/*
 * Accepts a parameter string only when it exactly equals "do=start" or "do=stop" and logs the
 * outcome; matching is case-sensitive, and null yields false.
 */
package com.wellevik.lib.push;

import com.wellevik.lib.util.Logger;

public final class PushKamValidator {

    public final boolean isValid(final String kamParams) {

        boolean isValid = false;

        // start , stop
        String[] kamActions = {"do=start", "do=stop"};

        for (int i = 0; i < kamActions.length; i++) {
            if (kamActions[i].equals(kamParams)) {
                isValid = true;
                break;
            }
        }

        Logger.d(getClass(), "PushKAM::isValid() return " + isValid);

        return isValid;

    }

}
