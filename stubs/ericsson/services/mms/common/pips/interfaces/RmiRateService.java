// Stand-in for the charging vendor's API, which cannot be had: the rate call over RMI.
package ericsson.services.mms.common.pips.interfaces;

import ericsson.services.mms.common.rate.interfaces.RateResult;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

public interface RmiRateService extends Remote {

    RateResult rate(Map parameters) throws RemoteException;
}
