/*
 * Stand-in for the in-app billing client's result: a response code (0 = success) and a message.
 */
package com.norvanex.billing;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
