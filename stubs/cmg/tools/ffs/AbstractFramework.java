// Stand-in for the test-traffic host's plug-in base class, which cannot be had: only the members
// its plug-ins call, logging through java.util.logging.
package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public abstract class AbstractFramework {

    private final Logger logger;

    public AbstractFramework(String name) {
        logger = Logger.getLogger(name);
    }

    public abstract void init(boolean logData, Map<String, Object> arguments) throws Exception;

    public abstract Result exec(Map<String, Object> data, Result result);

    public abstract void terminate();

    public abstract List<String> getMandatoryArguments();

    public void logDebug(String message) {
        logger.fine(message);
    }

    public void logWarning(String message) {
        logger.warning(message);
    }

    public String exceptionMessage(Exception e) {
        return e.toString();
    }

    /**
     * @return the value of key in map as a String, or null when it is absent
     */
    public String getValueFromKey(String key, Map<String, Object> map) {
        Object value = map.get(key);
        return null == value ? null : value.toString();
    }
}
