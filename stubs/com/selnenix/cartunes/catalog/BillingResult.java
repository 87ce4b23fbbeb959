// Stand-in for Google Play billing's result (IAB helper IabResult): a response code and message.
package com.selnenix.cartunes.catalog;

public class BillingResult {
    final int response;
    final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return isSuccess() ? "Success" : "Error " + response;
    }

    public boolean isSuccess() {
        return response == BillingClient.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    // A failure other than the user cancelling.
    public boolean isError() {
        return isFailure() && response != BillingClient.RESULT_USER_CANCELLED;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
