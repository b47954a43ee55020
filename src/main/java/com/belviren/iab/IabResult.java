/*
 * Pairs a response code with a message that always ends in that code; isSuccess and isFailure test
 * only for 0.
 */
package com.belviren.iab;

/** Play's response code (0 is OK; the helper's own are negative) and a message. */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // E.g. (7, "Purchase result") reads "Purchase result (response: 7)".
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return mResponse != 0;
    }
}
