/*
 * Runs the Rmi plug-in through init, exec and terminate against an in-process RMI charging server,
 * which a new registry on a free port serves before each test and which is stopped after it.
 * Requests are built with map, sent as one exec each on a new Result, and checked against the
 * Result's text, which starts with the mark, code and message. Heartbeat tests poll the server's
 * beat count for a client name rather than sleeping a fixed time. The server keeps one balance per
 * msisdn, starting at 100.
 */
package cmg.tools.ffs.plugins.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmg.stdapp.rmicharging.RmiChargingServer;
import cmg.tools.ffs.engine.result.Result;

import ericsson.services.mms.common.pips.exceptions.PipsException;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the plug-in as the host does, against the stand-in charging server on a free port.
 */
public class RmiTest {

    private int port;
    private String url;
    private RmiChargingServer server;
    /**
     * JUnit makes a new RmiTest for each test method, so each test gets a fresh plug-in;
     * stopServer terminates it even when the test never called init.
     */
    private final Rmi rmi = new Rmi();

    private static int freePort() throws Exception {
        // Binding port 0 lets the system choose an unused port; the socket closes on leaving the
        // try, so the registry can bind that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void startServer() throws Exception {
        port = freePort();
        // The last path segment must match the name the server binds under;
        // initFailsWithoutTheService relies on this by asking for /other.
        url = "rmi://localhost:" + port + "/pips";
        // Each test gets a new port because stop unbinds the server but leaves its registry
        // running.
        server = RmiChargingServer.start(port, "pips");
    }

    @After
    public void stopServer() throws Exception {
        // terminate runs while the server is still bound, so anything it sends to the server can
        // still arrive.
        rmi.terminate();
        server.stop();
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Keys and values alternate, so map("name", "client", "url", url) gives {name=client,
        // url=...}. An odd count throws ArrayIndexOutOfBoundsException, and a key that is not a
        // String throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private void init(boolean logData) throws Exception {
        rmi.init(logData, map("name", "client", "url", url));
    }

    private String exec(String action, String units) {
        // Every request uses msisdn 4670, so all calls in one test act on the same balance.
        return exec(map("action", action, "msisdn", "4670", "transactionID", "t1", "machineID", "m1", "units", units));
    }

    private String exec(Map<String, Object> data) {
        return rmi.exec(data, new Result()).toString();
    }

    private Integer awaitBeats(String client, int beats) throws InterruptedException {
        // Polls every 10 ms, up to 500 times (about five seconds). It returns whatever count it
        // has at the end, which may still be too low or null, so the caller makes the assertion.
        for (int i = 0; i < 500 && (null == server.beats(client) || server.beats(client) < beats); i++) {
            Thread.sleep(10);
        }
        return server.beats(client);
    }

    @Test
    public void initNeedsNameAndUrl() {
        assertEquals(Arrays.asList("name", "url"), rmi.getMandatoryArguments());
        try {
            rmi.init(false, map("url", url));
            fail();
        } catch (Exception e) {
            assertEquals("name is missing", e.getMessage());
        }
    }

    @Test
    public void initRegistersTheClientAndStartsTheHeartbeat() throws Exception {
        init(false);
        assertTrue(awaitBeats("client", 1) >= 1);
    }

    @Test
    public void initFailsWithoutTheService() throws Exception {
        try {
            // First case: the registry answers, but nothing is bound under /other. Second case:
            // the port has no registry at all, because freePort has already closed it.
            rmi.init(false, map("name", "client", "url", "rmi://localhost:" + port + "/other"));
            fail();
        } catch (PipsException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No service with uri"));
        }
        try {
            rmi.init(false, map("name", "client", "url", "rmi://localhost:" + freePort() + "/pips"));
            fail();
        } catch (PipsException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Remote exception"));
        }
    }

    @Test
    public void checkLeavesTheBalance() throws Exception {
        init(false);
        // check leaves the balance alone, so 100 passes twice, but 101 fails against the untouched
        // 100.
        assertTrue(exec("check", "100").startsWith("OK code=0"));
        assertTrue(exec("check", "100").startsWith("OK code=0"));
        assertTrue(exec("check", "101").startsWith("FAILED code=1 message=The balance 100 does not cover"));
    }

    @Test
    public void chargeTakesTheUnitsUntilTooFewAreLeft() throws Exception {
        init(false);
        // Charging 30 leaves 70, so 71 fails with status 1. The units abc are not a whole number,
        // so the server answers status 2.
        assertTrue(exec("charge", "30").startsWith("OK code=0"));
        assertTrue(exec("charge", "71").startsWith("FAILED code=1 message=The balance 70 does not cover"));
        assertTrue(exec("check", "abc").startsWith("FAILED code=2"));
    }

    @Test
    public void refundGivesTheUnitsBack() throws Exception {
        init(false);
        exec("charge", "30");
        // A charge of 30 followed by a refund of 30 restores the 100, which the full charge that
        // follows proves.
        assertTrue(exec("refund", "30").startsWith("OK code=0"));
        assertTrue(exec("charge", "100").startsWith("OK code=0"));
    }

    @Test
    public void ratePricesWithoutCharging() throws Exception {
        init(false);
        // Rating 150 succeeds even though it exceeds the balance of 100, and the charge of 100
        // afterwards shows that rating took nothing.
        assertTrue(exec("rate", "150").startsWith("OK code=0"));
        assertTrue(exec("charge", "100").startsWith("OK code=0"));
        assertTrue(exec("rate", "x").startsWith("FAILED code=2"));
    }

    @Test
    public void eventAnswersTheServersMap() throws Exception {
        init(true);
        String result = exec(map("action", "event", "msisdn", "4670", "transactionID", "t1", "colour", "blue"));
        assertTrue(result.startsWith("OTHER code=0 message=Event sent."));
        assertTrue(result, result.contains("<colour value=\"blue\"/>") && result.contains("<RESULT value=\"OK\"/>"));
        result = exec(map("action", "event", "msisdn", "4670", "transactionID", "t1", "colour", rmi));
        assertTrue(result, result.contains("Map contain illegal object"));
    }

    @Test
    public void logDataRecordsRequestAndResponse() throws Exception {
        init(true);
        String result = exec("charge", "30");
        // (?s) lets .* cross the newlines that Result.toString puts between the message, the
        // outgoing data and the incoming data.
        assertTrue(result, result.matches("(?s).*outgoing: .*<RequestData datestamp=\"[^\"]+\">.*incomming: .*"));
        assertTrue(result, result.contains("<action value=\"charge\"/>"));
        assertTrue(result, result.contains("<ResponseData datestamp="));
        assertTrue(result, result.contains("<balance value=\"70\"/>") && result.contains("<status value=\"0\"/>"));
        assertTrue(result, result.contains("<SubSequenceparameters value=\"{machineID=m1, units=30}\"/>"));
    }

    @Test
    public void badRequestsAreNotSent() throws Exception {
        init(false);
        // Each of these requests is turned down in exec. The final charge of 100 still finds the
        // full balance, which shows that none of them reached the server.
        assertTrue(exec(map("action", "charge", "transactionID", "t1", "units", "30"))
                .startsWith("EXCEPTION code=0 message=msisdn is missing"));
        assertTrue(exec(map("msisdn", "4670", "transactionID", "t1")).contains("message=action is missing"));
        assertTrue(exec("dance", "1").contains("message=The action dance is not supported."));
        assertTrue(exec("charge", "100").startsWith("OK code=0"));
    }

    @Test
    public void heartbeatBeatsAtItsRateUntilStopped() throws Exception {
        // The test waits for beats without calling anything else, so building the thread is
        // expected to start it.
        HeartBeatThread heartBeat = new HeartBeatThread(rmi, url, "beater", 20);
        assertTrue(awaitBeats("beater", 3) >= 3);
        heartBeat.stopHeartBeat();
        // beats is null only when the client is not registered, so stopHeartBeat is expected to
        // deregister it.
        assertNull(server.beats("beater"));
    }

    private static long heartBeatThreads() {
        // Counts the live threads whose stack includes HeartBeatThread.run.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                frame -> frame.getClassName().equals(HeartBeatThread.class.getName())
                        && frame.getMethodName().equals("run"))).count();
    }

    @Test
    public void reconnectsOnceTheServerIsBack() throws Exception {
        // Taken before init, so heartbeat threads that are already running are left out of the
        // comparison at the end.
        long heartBeats = heartBeatThreads();
        init(true);
        assertTrue(exec("charge", "30").startsWith("OK code=0"));
        server.stop();
        assertTrue(exec("charge", "30").startsWith("FAILED code=10"));
        // restart binds a new server object under the same URL, with empty balances and beat
        // counts, so this charge of 30 works on a fresh 100.
        server = server.restart();
        assertTrue(exec("charge", "30").startsWith("OK code=0"));
        server.stop();
        server = server.restart();
        assertTrue(exec(map("action", "event", "msisdn", "4670", "transactionID", "t1")).contains("Exception : java.rmi."));
        assertTrue(exec(map("action", "event", "msisdn", "4670", "transactionID", "t1")).contains("<RESULT value=\"OK\"/>"));
        // After two server restarts the plug-in must still run exactly one heartbeat thread more
        // than before init.
        assertEquals(heartBeats + 1, heartBeatThreads());
    }

    @Test
    public void heartbeatRateOutlivesAReconnect() throws Exception {
        RmiChargingClient client = new RmiChargingClient(rmi);
        client.setMyClientID("client");
        client.connect(url);
        client.setHeartBeatTimer(20);
        server.stop();
        // The restarted server has an empty beat map. awaitBeats can therefore succeed only if the
        // client registers again after reconnecting, and keeps beating at the rate of 20 that was
        // set before the restart.
        server = server.restart();
        assertEquals(0, client.check("4670", "m1", "t1", "1").getStatus());
        assertTrue(awaitBeats("client", 3) >= 3);
        client.shutDown();
    }

    @Test
    public void terminateDeregistersTheClient() throws Exception {
        init(false);
        // Waiting for a first beat makes sure the client was registered, so a null afterwards
        // means it was deregistered, not that it was never registered.
        awaitBeats("client", 1);
        rmi.terminate();
        assertNull(server.beats("client"));
    }
}
