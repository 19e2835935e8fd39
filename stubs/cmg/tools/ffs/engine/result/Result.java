// Stand-in for the test-traffic host's Result: keeps what was marked last and the traffic data,
// and shows them in toString so that a host can print it.
package cmg.tools.ffs.engine.result;

public class Result {

    private String mark = "NOT MARKED";
    private int code;
    private String message;
    private String outgoingTrafficData;
    private String incommingTrafficData;

    private void mark(String mark, int code, String message) {
        this.mark = mark;
        this.code = code;
        this.message = message;
    }

    public void markAsOK(int code) {
        mark("OK", code, null);
    }

    public void markAsFailed(int code, String message) {
        mark("FAILED", code, message);
    }

    public void markAsException(String message) {
        mark("EXCEPTION", 0, message);
    }

    public void markAsOther(String message) {
        mark("OTHER", 0, message);
    }

    public void setOutgoingTrafficData(String outgoingTrafficData) {
        this.outgoingTrafficData = outgoingTrafficData;
    }

    public void setIncommingTrafficData(String incommingTrafficData) {
        this.incommingTrafficData = incommingTrafficData;
    }

    public String toString() {
        return mark + " code=" + code + " message=" + message
                + "\noutgoing: " + outgoingTrafficData + "\nincomming: " + incommingTrafficData;
    }
}
