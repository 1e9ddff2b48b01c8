/*
 * Pairs a billing response code with a message; success means code 0 and nothing else.
 */
package com.alradex.googleutils;

/**
 * The outcome of an in-app billing operation: a response code and a readable message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // Every message carries the code's label: 'Unable to buy item' with 3 becomes 'Unable to
        // buy item (response: 3:Billing Unavailable)'; an empty message is the label alone.
        if (message == null || message.isEmpty()) {
            mMessage = IabHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
