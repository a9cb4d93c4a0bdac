package kmobile.library.utils;

/**
 * The app's log: android.util.Log under one tag.
 */
public class Log {
    private static final String TAG = "MoviesHD";

    public static void i(Object message) {
        android.util.Log.i(TAG, String.valueOf(message));
    }

    public static void e(Throwable ex) {
        android.util.Log.e(TAG, String.valueOf(ex), ex);
    }
}
