package com.ixtavik.bjcastsender;

import androidx.core.content.FileProvider;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Test code: the application as the tests start it (robolectric.properties application=). Its
 * reverse-cast UDP socket takes any free port (setting collection_port 0) instead of 8186, the
 * port to which the app sends its replies, so that a receiver stand-in can listen on 8186 of its
 * own address; tests read the port from DatagramSocketHolder. The update check goes to this
 * machine (a closed port) unless a test points it at its server stand-in: no test reaches out.
 * Each test is a new process with its own files folder, so FileProvider's cache of its roots,
 * which outlives a Robolectric test, starts empty.
 */
public class HostApplication extends BJCastSenderApplication {
    @Override
    public void onCreate() {
        getSharedPreferences("app_settings", MODE_PRIVATE).edit().putInt("collection_port", 0)
                .putString("update_address", "http://127.0.0.1:9").commit();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        super.onCreate();
    }
}
