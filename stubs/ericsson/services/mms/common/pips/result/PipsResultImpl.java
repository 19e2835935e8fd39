// Stand-in for the charging vendor's API, which cannot be had: a PipsResult that crosses RMI.
package ericsson.services.mms.common.pips.result;

import ericsson.services.mms.common.pips.interfaces.PipsResult;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PipsResultImpl implements PipsResult, Serializable {

    private final int status;
    private final String description;
    private int price;
    private int balance;
    private String cdrText;
    private Map parameters = new HashMap();

    public PipsResultImpl(int status, String description) {
        this.status = status;
        this.description = description;
    }

    public PipsResultImpl(int status, String description, int price, int balance, String cdrText, Map parameters) {
        this(status, description);
        this.price = price;
        this.balance = balance;
        this.cdrText = cdrText;
        if (null != parameters) {
            this.parameters = parameters;
        }
    }

    public int getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public int getPrice() {
        return price;
    }

    public int getBalance() {
        return balance;
    }

    public String getCDRText() {
        return cdrText;
    }

    public Map getSubsequentRequestParameters() {
        return parameters;
    }
}
