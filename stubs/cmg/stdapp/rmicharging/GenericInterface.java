// Stand-in for the charging server's API, which cannot be had: the local event call.
package cmg.stdapp.rmicharging;

import java.util.Map;

public interface GenericInterface {

    Map event(Map theMap) throws Exception;
}
