package kmobile.library.utils;

import com.liulishuo.okdownload.core.Util;

public class ConvertValueUtil {

    /**
     * "downloaded / total" in readable units, such as "1.2 MB / 3.4 MB".
     */
    public static String getProgressDisplayLine(long currentOffset, long total) {
        return Util.humanReadableBytes(currentOffset, true) + " / " + Util.humanReadableBytes(total, true);
    }
}
