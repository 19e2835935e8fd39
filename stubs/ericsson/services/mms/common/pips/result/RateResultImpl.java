// Stand-in for the charging vendor's API, which cannot be had: a RateResult that crosses RMI.
package ericsson.services.mms.common.pips.result;

import ericsson.services.mms.common.rate.interfaces.RateResult;

import java.io.Serializable;

public class RateResultImpl implements RateResult, Serializable {

    private final int status;
    private final String description;

    public RateResultImpl(int status, String description) {
        this.status = status;
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }
}
