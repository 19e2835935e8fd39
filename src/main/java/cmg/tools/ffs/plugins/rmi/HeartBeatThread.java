/*
 * Keeps a client registered with an RMI heartbeat server. The constructor looks up the server at a
 * URI, registers the client ID and starts a background thread that calls isAlive with that ID,
 * pausing heartBeatRate milliseconds between calls. The pause is a wait on this object, so the
 * notify in stopHeartBeat cuts it short. Lookup, registration, ping and deregistration failures
 * are only logged through the parent.
 */
package cmg.tools.ffs.plugins.rmi;

import cmg.stdapp.rmicharging.RmiHeartBeatInterface;

import java.rmi.Naming;

public class HeartBeatThread implements Runnable {
    private Object myServer;
    private RmiHeartBeatInterface heartBeatServer;
    private String clientID;
    private volatile boolean shouldRun = false;
    /**
     * Pause in milliseconds between pings; the constructor replaces this default, and run reads it
     * again before each pause.
     */
    private long heartBeatRate = 10000;
    private Rmi parent;

    public void setHeartBeatRate(long heartBeatRate) {
        this.heartBeatRate = heartBeatRate;
    }

    public HeartBeatThread(Rmi parent, String myURI, String clientIdentifier, long heartBeat) {
        this.parent = parent;

        this.clientID = clientIdentifier;
        heartBeatRate = heartBeat;

        try {
            myServer = Naming.lookup(myURI);
            heartBeatServer = (RmiHeartBeatInterface) myServer;
        } catch (Exception e) {
            parent.logDebug(parent.exceptionMessage(e));
        }
        try {
            heartBeatServer.addClient(clientID);
        } catch (Exception e) {
            parent.logDebug("Exception adding client (" + clientID + ") :" + parent.exceptionMessage(e));
        }
        // The flag must be set before the thread starts, otherwise the loop may exit immediately
        shouldRun = true;
        Thread th = new Thread(this);
        th.start();
    }

    public void run() {
        while (true) {
            if (!shouldRun) {
                break;
            }
            try {
                heartBeatServer.isAlive(clientID);
            } catch (Exception e) {
                parent.logDebug("Exception while sending alive : " + parent.exceptionMessage(e));
            }
            // Waits on this object instead of calling Thread.sleep, so a stop request can end the
            // pause early.
            sleep(heartBeatRate);
        }
    }

    private void sleep(long time) {
        try {
            synchronized (this) {
                wait(time);
            }
        } catch (InterruptedException e) {
            parent.logDebug("Exception while waiting in HeartBeatThread : " + parent.exceptionMessage(e));
        }
    }

    public void stopHeartBeat() {
        shouldRun = false;
        synchronized (this) {
            try {
                this.notify();
            } catch (Exception e) {
                parent.logWarning("Exception while waiting in HeartBeatThread : " + parent.exceptionMessage(e));
            }
        }
        try {
            synchronized (this) {
                // Gives the loop up to 200 ms to see the cleared flag before the client is
                // deregistered.
                wait(200);
            }
            heartBeatServer.deRegisterClient(clientID);
        } catch (Exception e) {
            parent.logWarning(parent.exceptionMessage(e));
        }
    }
}
