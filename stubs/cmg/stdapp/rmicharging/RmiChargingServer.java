// Stand-in for the charging server, which cannot be had: one remote object serving the charging,
// rate, event and heartbeat calls from a balance per msisdn held in memory.
package cmg.stdapp.rmicharging;

import ericsson.services.mms.common.pips.interfaces.PipsResult;
import ericsson.services.mms.common.pips.interfaces.RmiChargingService;
import ericsson.services.mms.common.pips.interfaces.RmiRateService;
import ericsson.services.mms.common.pips.result.PipsResultImpl;
import ericsson.services.mms.common.pips.result.RateResultImpl;
import ericsson.services.mms.common.rate.interfaces.RateResult;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

public class RmiChargingServer extends UnicastRemoteObject
        implements RmiChargingService, RmiRateService, RmiGenericInterface, RmiHeartBeatInterface {

    private static final int FIRST_BALANCE = 100;

    private final Registry registry;
    private final String name;
    private final Map<String, Integer> balances = new HashMap<String, Integer>();
    private final Map<String, Integer> beats = new HashMap<String, Integer>();

    private RmiChargingServer(Registry registry, String name) throws RemoteException {
        this.registry = registry;
        this.name = name;
        registry.rebind(name, this);
    }

    /**
     * Creates a registry on port and binds a new server in it under name.
     */
    public static RmiChargingServer start(int port, String name) throws RemoteException {
        return new RmiChargingServer(LocateRegistry.createRegistry(port), name);
    }

    /**
     * Unbinds and unexports this server. The registry stays, so that restart can bind a new
     * server under the same URL.
     */
    public void stop() throws Exception {
        registry.unbind(name);
        unexportObject(this, true);
    }

    public RmiChargingServer restart() throws RemoteException {
        return new RmiChargingServer(registry, name);
    }

    /**
     * @param sign
     *            - 0 for check, -1 for charge and 1 for refund
     */
    private synchronized PipsResult account(String msisdn, String machineID, String transactionID, String units,
            Map parameters, int sign) {
        int amount;
        try {
            amount = Integer.parseInt(units);
        } catch (NumberFormatException e) {
            return new PipsResultImpl(2, "The units " + units + " are not a whole number.");
        }
        int balance = balances.containsKey(msisdn) ? balances.get(msisdn) : FIRST_BALANCE;
        int status = sign <= 0 && balance < amount ? 1 : 0;
        if (status == 0) {
            balance += sign * amount;
            balances.put(msisdn, balance);
        }
        String description = status == 0 ? "OK" : "The balance " + balance + " does not cover " + amount + " units.";
        String cdrText = "msisdn=" + msisdn + " machine=" + machineID + " transaction=" + transactionID + " units="
                + amount;
        return new PipsResultImpl(status, description, amount, balance, cdrText, parameters);
    }

    public PipsResult check(String msisdn, String machineID, String transactionID, String units, Map parameters) {
        return account(msisdn, machineID, transactionID, units, parameters, 0);
    }

    public PipsResult check(String msisdn, String machineID, String transactionID, String units) {
        return account(msisdn, machineID, transactionID, units, null, 0);
    }

    public PipsResult charge(String msisdn, String machineID, String transactionID, String units, Map parameters) {
        return account(msisdn, machineID, transactionID, units, parameters, -1);
    }

    public PipsResult charge(String msisdn, String machineID, String transactionID, String units) {
        return account(msisdn, machineID, transactionID, units, null, -1);
    }

    public PipsResult refund(String msisdn, String machineID, String transactionID, String units, Map parameters) {
        return account(msisdn, machineID, transactionID, units, parameters, 1);
    }

    public PipsResult refund(String msisdn, String machineID, String transactionID, String units) {
        return account(msisdn, machineID, transactionID, units, null, 1);
    }

    public RateResult rate(Map parameters) {
        Object units = parameters.get("units");
        try {
            int price = Integer.parseInt(String.valueOf(units));
            return new RateResultImpl(0, "The price of " + units + " units for " + parameters.get("msisdn") + " is "
                    + price + ".");
        } catch (NumberFormatException e) {
            return new RateResultImpl(2, "The units " + units + " are not a whole number.");
        }
    }

    public Map event(Map theMap) {
        Map answer = new HashMap(theMap);
        answer.put("RESULT", "OK");
        return answer;
    }

    public synchronized void addClient(String clientID) {
        beats.put(clientID, 0);
        System.out.println("addClient " + clientID + ": 0 beats");
    }

    public synchronized void isAlive(String clientID) {
        System.out.println("isAlive " + clientID + ": " + beats.computeIfPresent(clientID, (id, count) -> count + 1) + " beats");
    }

    public synchronized void deRegisterClient(String clientID) {
        System.out.println("deRegisterClient " + clientID + ": " + beats.remove(clientID) + " beats");
    }

    /**
     * @return the beats of clientID since addClient, or null when it is not registered
     */
    public synchronized Integer beats(String clientID) {
        return beats.get(clientID);
    }

    /**
     * Serves until stopped: [port [name]], 1099 and pips unless given.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Registry.REGISTRY_PORT;
        String name = args.length > 1 ? args[1] : "pips";
        if (null == System.getProperty("java.rmi.server.hostname")) {
            System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        }
        start(port, name);
        System.out.println("Serving rmi://" + System.getProperty("java.rmi.server.hostname") + ":" + port + "/" + name);
    }
}
