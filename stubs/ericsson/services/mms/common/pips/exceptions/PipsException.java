// Stand-in for the charging vendor's API, which cannot be had: a failed charging request.
package ericsson.services.mms.common.pips.exceptions;

public class PipsException extends Exception {

    public PipsException(String message) {
        super(message);
    }
}
