/*
 * Reads the current display width in pixels from a Context's resources.
 */
package kmobile.library.utils;

import android.content.Context;

public class ApplicationUtil {

    /**
     * The display width in pixels.
     */
    public static int getWidthScreen(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
