// Stand-in for the charging vendor's API, which cannot be had: a failed rate request.
package ericsson.services.mms.common.rate;

public class RateException extends Exception {

    public RateException(String message) {
        super(message);
    }
}
