// Stand-in for the test-traffic host's date helper.
package cmg.tools.ffs.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * @return the current date and time as text
     */
    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }
}
