// Plays the host's part for the Rmi plug-in: init with the arguments given, one exec a line of
// key=value pairs read from standard input, and terminate at the end of input.
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.rmi.Rmi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class RmiExample {

    /**
     * @param args
     *            - logData, then name=client url=rmi-url
     */
    public static void main(String[] args) throws Exception {
        Rmi rmi = new Rmi();
        System.out.println("Mandatory arguments: " + rmi.getMandatoryArguments());
        try {
            rmi.init(Boolean.parseBoolean(args[0]), toMap(args, 1));
        } catch (Exception e) {
            System.out.println("init failed: " + e.getMessage());
            System.exit(1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); null != line; line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println(rmi.exec(toMap(line.trim().split("\\s+"), 0), new Result()));
            }
        }
        rmi.terminate();
    }

    private static Map<String, Object> toMap(String[] pairs, int from) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = from; i < pairs.length; i++) {
            String[] pair = pairs[i].split("=", 2);
            map.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        return map;
    }
}
