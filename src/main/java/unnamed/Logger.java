package unnamed;

import android.util.Log;

/**
 * The app's log wrapper over android.util.Log. Messages below the level set by setLogLevel (an
 * android.util.Log priority; 0 logs everything) are dropped.
 */
public class Logger {
    private static volatile int logLevel = 0;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    private static void log(int priority, String tag, String msg) {
        if (priority >= logLevel) Log.println(priority, tag, String.valueOf(msg));
    }

    public static void trace(String tag, String msg) { log(Log.VERBOSE, tag, msg); }
    public static void verbose(String tag, String msg) { log(Log.VERBOSE, tag, msg); }
    public static void d(String tag, String msg) { log(Log.DEBUG, tag, msg); }
    public static void d(String tag, String msg, Object arg) { log(Log.DEBUG, tag, msg + arg); }
    public static void debug(String tag, String msg) { log(Log.DEBUG, tag, msg); }
    public static void info(String tag, String msg) { log(Log.INFO, tag, msg); }
    public static void warn(String tag, String msg) { log(Log.WARN, tag, msg); }
    public static void e(String tag, String msg) { log(Log.ERROR, tag, msg); }
    public static void error(String tag, String msg) { log(Log.ERROR, tag, msg); }
}
