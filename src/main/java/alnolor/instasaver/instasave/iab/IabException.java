/*
 * Checked exception carrying a BillingResult; each constructor delegates down to the
 * (BillingResult, Exception) one, which stores the result.
 */
package alnolor.instasaver.instasave.iab;

public class IabException extends Exception {
    BillingResult result;

    public IabException(BillingResult r) {
        this(r, null);
    }

    public BillingResult getResult() {
        return result;
    }

    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public IabException(BillingResult r, Exception cause) {
        // The exception message comes from the result, so r must not be null.
        super(r.getMessage(), cause);
        result = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }
}
