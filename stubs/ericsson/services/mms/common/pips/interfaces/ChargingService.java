// Stand-in for the charging vendor's API, which cannot be had: the local charging calls.
package ericsson.services.mms.common.pips.interfaces;

import ericsson.services.mms.common.pips.exceptions.PipsException;

import java.util.Map;

public interface ChargingService {

    PipsResult check(String serviceCode, String accountNumber, String providerTransactionID, String transactionID,
            Map parameters) throws PipsException;

    PipsResult check(String serviceCode, String accountNumber, String providerTransactionID, String transactionID)
            throws PipsException;

    PipsResult charge(String serviceCode, String accountNumber, String providerTransactionID, String transactionID,
            Map parameters) throws PipsException;

    PipsResult charge(String serviceCode, String accountNumber, String providerTransactionID, String transactionID)
            throws PipsException;

    PipsResult refund(String serviceCode, String accountNumber, String providerTransactionID, String transactionID,
            Map parameters) throws PipsException;

    PipsResult refund(String serviceCode, String accountNumber, String providerTransactionID, String transactionID)
            throws PipsException;
}
