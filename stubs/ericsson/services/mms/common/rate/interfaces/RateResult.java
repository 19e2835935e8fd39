// Stand-in for the charging vendor's API, which cannot be had: the answer to rate.
package ericsson.services.mms.common.rate.interfaces;

public interface RateResult {

    int getStatus();

    String getDescription();
}
