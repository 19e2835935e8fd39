// Stand-in for the charging server's API, which cannot be had: the heartbeat calls over RMI.
package cmg.stdapp.rmicharging;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RmiHeartBeatInterface extends Remote {

    void addClient(String clientID) throws RemoteException;

    void isAlive(String clientID) throws RemoteException;

    void deRegisterClient(String clientID) throws RemoteException;
}
