package alnolor.instasaver.instasave.iab;

/**
 * Outcome of a billing operation: a response code (0 = success, store codes above 0, helper codes
 * from -1001 down, -1005 = user cancelled) and a message.
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        if (message == null || message.trim().length() == 0) {
            this.message = "response: " + response;
        } else {
            this.message = message + " (response: " + response + ")";
        }
    }

    public int getResponseCode() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + getMessage();
    }
}
