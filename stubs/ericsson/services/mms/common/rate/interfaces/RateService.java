// Stand-in for the charging vendor's API, which cannot be had: the local rate call.
package ericsson.services.mms.common.rate.interfaces;

import ericsson.services.mms.common.rate.RateException;

import java.util.Map;

public interface RateService {

    RateResult rate(Map parameters) throws RateException;
}
