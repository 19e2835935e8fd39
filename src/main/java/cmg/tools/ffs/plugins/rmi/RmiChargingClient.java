/*
 * Adapts one remote object, found by its RMI URL, to the local charging, rating and generic-event
 * interfaces. Callers make plain method calls while this class handles lookup, failures and
 * reconnection. connect looks up the object, keeps it under three remote interface types and
 * replaces the heartbeat thread. Each check, charge, refund, rate and event call first reconnects
 * if an earlier remote failure set reconnectFlag, then forwards the request. Most remote failures
 * come back as error results instead of exceptions, but an UnmarshalException is thrown to the
 * caller.
 */
package cmg.tools.ffs.plugins.rmi;

import cmg.stdapp.rmicharging.GenericInterface;
import cmg.stdapp.rmicharging.RmiGenericInterface;

import ericsson.services.mms.common.pips.exceptions.PipsException;
import ericsson.services.mms.common.pips.interfaces.ChargingService;
import ericsson.services.mms.common.pips.interfaces.PipsResult;
import ericsson.services.mms.common.pips.interfaces.RmiChargingService;
import ericsson.services.mms.common.pips.interfaces.RmiRateService;
import ericsson.services.mms.common.pips.result.PipsResultImpl;
import ericsson.services.mms.common.pips.result.RateResultImpl;
import ericsson.services.mms.common.rate.RateException;
import ericsson.services.mms.common.rate.interfaces.RateResult;
import ericsson.services.mms.common.rate.interfaces.RateService;

import java.net.MalformedURLException;
import java.rmi.ConnectIOException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RmiChargingClient implements ChargingService, RateService,GenericInterface {
    /**
     * theRateServer, theServer and theGenericServer all refer to the same looked-up object as
     * myServer, each cast by connect to one remote interface.
     */
    private RmiRateService theRateServer=null;
    private RmiChargingService theServer=null;
    private RmiGenericInterface theGenericServer=null;
    private Object myServer=null;
    /**
     * Stored by connect so that reconnect can repeat the lookup and error results can name the
     * address.
     */
    private String myUri="";
    /**
     * Set by a RemoteException during connect, by a failed reconnect, or by a remote failure in
     * rate or event. A successful reconnect clears it, while a direct successful connect leaves it
     * as it was.
     */
    private boolean reconnectFlag=false;
    private HeartBeatThread heartBeatThread;
    /**
     * Passed to each heartbeat thread that connect builds.
     */
    private String myClientID="Not set";
    /**
     * Read when connect builds the heartbeat thread, so a thread built by a later connect keeps
     * the rate that setHeartBeatTimer gave.
     */
    private long heartBeatTimer=10000;
    /**
     * Supplies exception messages and is handed to every heartbeat thread.
     */
    private Rmi parent;
    
    /**
     * Also changes the running thread, so connect must have succeeded first, because
     * heartBeatThread stays null until connect assigns it.
     */
    public void setHeartBeatTimer(long heartBeatTimer) {
        this.heartBeatTimer=heartBeatTimer;
        this.heartBeatThread.setHeartBeatRate(heartBeatTimer);
    }
    
    /**
     * Every failure becomes a PipsException, and only a RemoteException also sets reconnectFlag.
     * So when connect is called directly, an unbound name or a malformed URL does not make the
     * next service call retry the lookup.
     */
    public void connect(String uri) throws PipsException {
        myUri=uri;
        try {
            // Naming.lookup asks the registry named in the URL for the stub bound under that name.
            myServer=Naming.lookup(uri);
            theServer=(RmiChargingService) myServer;
            theRateServer=(RmiRateService) myServer;
            theGenericServer=(RmiGenericInterface) myServer;
            // Every successful connect, including one made by reconnect, stops the heartbeat
            // thread before it and builds a new one. It uses the client ID current at that moment,
            // so setMyClientID only takes effect on a later connect.
            if (heartBeatThread!=null) {
                heartBeatThread.stopHeartBeat();
            }
            heartBeatThread=new HeartBeatThread(parent,uri,this.myClientID,this.heartBeatTimer);
            
        }
        catch (NotBoundException ne) {
            throw new PipsException("RmiChargingClient: No service with uri "+uri+" is registered.");            
        }
        catch (MalformedURLException ne) {
            throw new PipsException("RmiChargingClient: MalformedURLException for "+uri);
        }
        catch (RemoteException ne) {
            reconnectFlag=true;
            throw new PipsException("RmiChargingClient: Remote exception occured during init. : "+parent.exceptionMessage(ne));
        }
        catch (ClassCastException e) {
            throw new PipsException("RmiChargingClient: Exception while casting class : "+parent.exceptionMessage(e));
        }
        catch (Exception e) {
            throw new PipsException("RmiChargingClient: Exception : "+parent.exceptionMessage(e));
        }
    }
    
    /**
     * Repeats connect with the stored URI and records the outcome in reconnectFlag: cleared on
     * success, set on any PipsException.
     */
    private boolean reconnect() {
        try {
            connect(myUri);
            reconnectFlag=false;
            return true;
        } catch (PipsException e) {
            reconnectFlag=true;
            return false;
        }
        
    }
    /**
     * These error results carry code 10, except the congestion result, which carries 101. Callers
     * receive them in place of an exception.
     */
    private PipsResult getConnectionErrorResult() {
        return new PipsResultImpl( 10, "RmiChargingClient: Connection to PipsServer could not be established ("+ myUri +")");
    }
    private PipsResult getNetworkErrorResult() {
        return new PipsResultImpl( 10, "RmiChargingClient: Network error occured.");        
    }
    private PipsResult getNetworkErrorResult(Exception e) {
        return new PipsResultImpl( 10, "RmiChargingClient: Network error occured : "+e);        
    }
    private PipsResult getCongestionErrorResult(Exception e) {
        return new PipsResultImpl( 101, "RmiChargingClient: ConnectIOException occured. Probably congestion : "+e);
    }
    /**
     * Trace of the loop: the first call throws a RemoteException, reconnect succeeds and i becomes
     * 2. The second call fails the same way, reconnect succeeds again and i becomes 3, so the loop
     * ends. A failed reconnect instead returns at once, with the congestion result for a
     * ConnectIOException or the network error result otherwise.
     */
    public PipsResult check(String serviceCode, String accountNumber, String providerTransactionID,String transactionID, Map parameters) throws PipsException {
        // A failure left from an earlier call is handled before any attempt. If that reconnect
        // fails, the connection error result comes back without the server being called.
        if (reconnectFlag) {
            if (!reconnect()) {
                return getConnectionErrorResult();
            }
        }
        
        // at most two attempts, reconnecting after a remote failure
        int i=1;
        while (i<3) {            
            try {
                return theServer.check(serviceCode, accountNumber, providerTransactionID,transactionID, parameters) ;
            } 
            catch (java.rmi.RemoteException ip) {
                // Thrown straight to the caller, with no reconnect and no change to reconnectFlag.
                if (ip instanceof UnmarshalException) {
                    throw new PipsException("RmiChargingClient:  "+ip);
                } else
                    if (!reconnect()) {
                        reconnectFlag=true;
                        if (ip instanceof ConnectIOException) {
                            return getCongestionErrorResult(ip);
                        } else {
                            return getNetworkErrorResult(ip);
                        }
                    } else
                        i++;
                
            }
            catch(Exception e) {
                // Any non-remote failure becomes a PipsException, including the null server
                // reference seen before connect has succeeded. This overload uses the exception's
                // own text, while the other charging calls use parent.exceptionMessage.
                throw new PipsException( e.toString());       
            }
        }
        // Reached only when both attempts failed and both reconnects succeeded, so reconnectFlag
        // is clear here even though the call failed.
        return getNetworkErrorResult();
    }
    
    /**
     * Same flow as the five-argument check, minus the parameters map.
     */
    public PipsResult check(String serviceCode, String accountNumber, String providerTransactionID,String transactionID) throws PipsException {
        if (reconnectFlag) {
            if (!reconnect()) {
                return getConnectionErrorResult();
            }
        }
        
        int i=1;
        while (i<3) {            
            try {
                return theServer.check(serviceCode, accountNumber, providerTransactionID,transactionID) ;
            } 
            catch (java.rmi.RemoteException ip) {
                if (ip instanceof UnmarshalException) {
                    throw new PipsException("RmiChargingClient:  "+ip);
                } else
                    if (!reconnect()) {
                        reconnectFlag=true;
                        if (ip instanceof ConnectIOException) {
                            return getCongestionErrorResult(ip);
                        } else {
                            return getNetworkErrorResult(ip);
                        }
                    } else
                        i++;
                
            }
            catch(Exception e) {
                throw new PipsException( parent.exceptionMessage(e));       
            }
        }
        return getNetworkErrorResult();
    }    
    
    
    /**
     * Same retry flow as check. After a successful reconnect the same charge request is sent to
     * the server a second time.
     */
    public PipsResult charge(String serviceCode, String accountNumber, String providerTransactionID, String transactionID, Map parameters) throws PipsException {
        if (reconnectFlag) {
            if (!reconnect()) {
                return getConnectionErrorResult();
            }
        }
        
        int i=1;
        while (i<3) {            
            try {
                return theServer.charge(serviceCode, accountNumber, providerTransactionID,transactionID, parameters) ;
            } 
            catch (java.rmi.RemoteException ip) {
                if (ip instanceof UnmarshalException) {                    
                    throw new PipsException("RmiChargingClient:  "+ip);
                } else
                    if (!reconnect()) {
                        reconnectFlag=true;
                        if (ip instanceof ConnectIOException) {
                            return getCongestionErrorResult(ip);
                        } else {
                            return getNetworkErrorResult(ip);
                        }
                    } else
                        i++;
                
            }
            catch(Exception e) {
                throw new PipsException( parent.exceptionMessage(e));       
            }
        }
        return getNetworkErrorResult();
    }
    
    /**
     * Four-argument form of charge, with the same reconnect and retry handling.
     */
    public PipsResult charge(String serviceCode, String accountNumber, String providerTransactionID,String transactionID) throws PipsException {
        if (reconnectFlag) {
            if (!reconnect()) {
                return getConnectionErrorResult();
            }
        }
        
        int i=1;
        while (i<3) {            
            try {
                return theServer.charge(serviceCode, accountNumber, providerTransactionID,transactionID) ;
            } 
            catch (java.rmi.RemoteException ip) {
                if (ip instanceof UnmarshalException) {
                    throw new PipsException("RmiChargingClient:  "+ip);
                } else
                    if (!reconnect()) {
                        reconnectFlag=true;
                        if (ip instanceof ConnectIOException) {
                            return getCongestionErrorResult(ip);
                        } else {
                            return getNetworkErrorResult(ip);
                        }
                    } else
                        i++;
                
            }
            catch(Exception e) {
                throw new PipsException( parent.exceptionMessage(e));       
            }
        }
        return getNetworkErrorResult();
    }    
    
    
    /**
     * Same retry flow as check. A successful reconnect after a failure sends the refund request
     * again.
     */
    public PipsResult refund(String serviceCode, String accountNumber, String providerTransactionID, String transactionID, Map parameters) throws PipsException {
        if (reconnectFlag) {
            if (!reconnect()) {
                return getConnectionErrorResult();
            }
        }
        
       int i=1;
       while (i<3) {
            try {
                return theServer.refund(serviceCode, accountNumber, providerTransactionID,transactionID, parameters) ;
            } 
            catch (java.rmi.RemoteException ip) {
                if (ip instanceof UnmarshalException) {
                    throw new PipsException("RmiChargingClient:  "+ip);
                } else
                    if (!reconnect()) {
                        reconnectFlag=true;
                        if (ip instanceof ConnectIOException) {
                            return getCongestionErrorResult(ip);
                        } else {
                            return getNetworkErrorResult(ip);
                        }
                    } else
                        i++;
                
            }
            catch(Exception e) {
                throw new PipsException( parent.exceptionMessage(e));       
            }
        }
        return getNetworkErrorResult();
    }
    
    /**
     * Four-argument form of refund, with the same reconnect and retry handling.
     */
    public PipsResult refund(String serviceCode, String accountNumber, String providerTransactionID,String transactionID) throws PipsException {
        if (reconnectFlag) {
            if (!reconnect()) {
                return getConnectionErrorResult();
            }
        }
        
        int i=1;
        while (i<3) {
            try {
                return theServer.refund(serviceCode, accountNumber, providerTransactionID,transactionID) ;
            } 
            catch (java.rmi.RemoteException ip) {
                if (ip instanceof UnmarshalException) {
                    throw new PipsException("RmiChargingClient:  "+ip);
                } else
                    if (!reconnect()) {
                        reconnectFlag=true;
                        if (ip instanceof ConnectIOException) {
                            return getCongestionErrorResult(ip);
                        } else {
                            return getNetworkErrorResult(ip);
                        }
                    } else
                        i++;
                
            }
            catch(Exception e) {
                throw new PipsException( parent.exceptionMessage(e));       
            }
        }
        return getNetworkErrorResult();
    }
    
    /**
     * Unlike the charging calls, makes a single attempt. A remote failure sets reconnectFlag so
     * that the next call reconnects first. The result carries code 101 for a ConnectIOException
     * and the connection error with code 10 otherwise.
     */
    public RateResult rate(Map parameters)  throws RateException {
        if (reconnectFlag)
            if (!reconnect()) {
                return new RateResultImpl(10, "RmiChargingClient: Connection to PipsServer could not be established ("+myUri+")");
            }
        try {
            return theRateServer.rate(parameters);
        } catch (java.rmi.RemoteException ip) {
            if (ip instanceof UnmarshalException) {
                // Thrown as a RateException without setting reconnectFlag.
                throw new RateException("RmiChargingClient:  "+ip);
            }                        
            reconnectFlag=true;
            if (ip instanceof ConnectIOException)
                return new RateResultImpl(101, "RmiChargingClient: ConnectIOException occured. Probably congestion :"+ip);
            else
                return new RateResultImpl(10, "RmiChargingClient: Connection to PipsServer could not be established ("+myUri+")");                
        }
        catch (Exception e) {
            // Covers non-remote failures, such as the null rate server seen before connect has
            // succeeded.
            throw new RateException("RmiChargingClient: "+parent.exceptionMessage(e));
        }
        
    }
    
    public void setMyClientID(String myClientID) {
        this.myClientID=myClientID;
    }
    
    /**
     * Only stores the parent; the server references stay null until connect succeeds.
     */
    public RmiChargingClient(Rmi p) {
        this.parent=p;
        
    }
    /**
     * Stops the thread from the latest connect, which stopped any earlier one. connect must have
     * run first.
     */
    public void shutDown() {
        heartBeatThread.stopHeartBeat();        
    }

     /**
      * Never throws in practice. Every failure comes back as a map whose "RESULT" entry holds the
      * message. As in rate, a remote failure other than an UnmarshalException sets reconnectFlag.
      */
     public Map event(Map theMap) throws Exception {
        if (this.reconnectFlag)
            if (!reconnect()) {
                // The same "RESULT" key carries both failure text and, in this path, the
                // unreachable address.
                Map<String,String> tmpMap=new HashMap<String,String>();
                tmpMap.put("RESULT","Connection could not be established to "+myUri);
                return tmpMap;
            }        
        try {
            // Only the values are checked, not the keys.
            Collection col=theMap.values();
            Iterator i=col.iterator();
            while (i.hasNext()) {
                Object tmpObj=i.next();
                // A value passes only when its class name contains "java.". A java.lang.String
                // value passes, while a value of a class in cmg.tools fails and the map is never
                // sent. A null value also throws here, and like the rejection it ends as a RESULT
                // entry.
                if (tmpObj.getClass().getName().indexOf("java.")==-1)
                    throw new Exception("Map contain illegal object. Only standard java objects are allowed.");
            }
            // The server's returned map goes back to the caller unchanged.
            return theGenericServer.event(theMap);
        } catch (Exception e) {
            // An UnmarshalException still yields a RESULT map but leaves the flag clear, so the
            // next call goes straight to the current server reference.
            if (e instanceof RemoteException && !(e instanceof UnmarshalException)) {
                reconnectFlag=true;
            }
            Map<String,String> tmpMap=new HashMap<String,String>();
            tmpMap.put("RESULT","Exception : "+e);
            return tmpMap;
            
        }
       
        
    }
       
    
}
