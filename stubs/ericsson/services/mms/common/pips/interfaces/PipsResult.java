// Stand-in for the charging vendor's API, which cannot be had: the answer to check, charge and refund.
package ericsson.services.mms.common.pips.interfaces;

import java.util.Map;

public interface PipsResult {

    int getStatus();

    String getDescription();

    int getPrice();

    int getBalance();

    String getCDRText();

    Map getSubsequentRequestParameters();
}
