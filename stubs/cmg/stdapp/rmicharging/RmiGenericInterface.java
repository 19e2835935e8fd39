// Stand-in for the charging server's API, which cannot be had: the event call over RMI.
package cmg.stdapp.rmicharging;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

public interface RmiGenericInterface extends Remote {

    Map event(Map theMap) throws RemoteException;
}
