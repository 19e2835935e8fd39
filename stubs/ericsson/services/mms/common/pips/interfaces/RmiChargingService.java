// Stand-in for the charging vendor's API, which cannot be had: the charging calls over RMI.
package ericsson.services.mms.common.pips.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

public interface RmiChargingService extends Remote {

    PipsResult check(String serviceCode, String accountNumber, String providerTransactionID, String transactionID,
            Map parameters) throws RemoteException;

    PipsResult check(String serviceCode, String accountNumber, String providerTransactionID, String transactionID)
            throws RemoteException;

    PipsResult charge(String serviceCode, String accountNumber, String providerTransactionID, String transactionID,
            Map parameters) throws RemoteException;

    PipsResult charge(String serviceCode, String accountNumber, String providerTransactionID, String transactionID)
            throws RemoteException;

    PipsResult refund(String serviceCode, String accountNumber, String providerTransactionID, String transactionID,
            Map parameters) throws RemoteException;

    PipsResult refund(String serviceCode, String accountNumber, String providerTransactionID, String transactionID)
            throws RemoteException;
}
