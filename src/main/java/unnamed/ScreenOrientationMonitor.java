/*
 * Keeps the app's screen orientation in one process-wide instance. register moves the
 * configuration callback from any earlier context to the application context and reads the
 * orientation at once. Later configuration changes overwrite it, and getOrientation returns the
 * last value, which is ORIENTATION_UNDEFINED before any register.
 */
package unnamed;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

/** Follows the screen orientation (Configuration.ORIENTATION_*) of the app. */
public class ScreenOrientationMonitor implements ComponentCallbacks {
    private static ScreenOrientationMonitor instance;

    private Context context;
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    public static synchronized ScreenOrientationMonitor getInstance() {
        if (instance == null) {
            instance = new ScreenOrientationMonitor();
        }
        return instance;
    }

    /** Reads the current orientation and follows its changes. */
    public void register(Context context) {
        // Comparing application contexts means repeated registers from different activities keep a
        // single callback registration.
        Context app = context.getApplicationContext();
        if (this.context != app) {
            if (this.context != null) {
                this.context.unregisterComponentCallbacks(this);
            }
            this.context = app;
            app.registerComponentCallbacks(this);
        }
        orientation = app.getResources().getConfiguration().orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        orientation = newConfig.orientation;
    }

    @Override
    public void onLowMemory() {
        // holds nothing to free
    }
}
