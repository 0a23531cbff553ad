package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** The stored update choices: the version the user chose to ignore. */
public class UpdatePrefs {
    private static final UpdatePrefs INSTANCE = new UpdatePrefs();

    private SharedPreferences prefs;

    public static UpdatePrefs getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("update_prefs", Context.MODE_PRIVATE);
    }

    /** -1 while none is ignored. */
    public int getIgnoredVersion() {
        return prefs.getInt("ignored_version", -1);
    }

    public void setIgnoredVersion(int versionCode) {
        prefs.edit().putInt("ignored_version", versionCode).apply();
    }
}
