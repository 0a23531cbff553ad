package com.ixtavik.bjcastsender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavik.accessory.AccessoryModule;
import com.ixtavik.bjcastsender.service.BJcastListenerService;
import com.ixtavik.bjcastsender.service.CollectionService;
import com.ixtavik.bjcastsender.ui.GuideActivity;
import com.ixtavik.bjcastsender.ui.LauncherActivity;
import com.ixtavik.bjcastsender.ui.MainActivity;
import com.ixtavik.project.sender.BJCastSender;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.time.Duration;

/**
 * Test code: plays the system's part around the app under Robolectric. It starts and binds the
 * services that MainActivity asks for, and announces receivers over mDNS through ShadowNsdManager's
 * listeners.
 */
public final class AppHost {
    public static final String SERVICE_TYPE = "_bjcast2._tcp.";
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<BJcastListenerService> listener;
    public ServiceController<CollectionService> collection;
    public ActivityController<MainActivity> main;

    /**
     * Each test is a new start of the app's process: the singletons that outlive a Robolectric
     * test (the sender, the USB module's audio switch) start anew, as they would.
     */
    public AppHost() {
        ReflectionHelpers.setStaticField(BJCastSender.class, "instance", null);
        AccessoryModule.getInstance().setEnableAudio(false);
    }

    /** The launcher's start: agrees to the privacy dialog when asked, lets 2 s pass, returns the next screen's intent. */
    public Intent launch(boolean agree) {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().findViewById(agree ? R.id.dialog_agree : R.id.dialog_disagree).performClick();
        }
        idle(2000);
        return shadowOf(app).getNextStartedActivity();
    }

    /** From LauncherActivity to MainActivity, through the guide on a first run. */
    public MainActivity start() {
        Intent next = launch(true);
        if (next.getComponent().getClassName().equals(GuideActivity.class.getName())) {
            Robolectric.buildActivity(GuideActivity.class, next).setup().get().findViewById(R.id.guide_start).performClick();
            next = shadowOf(app).getNextStartedActivity();
        }
        return startMain(next);
    }

    /** MainActivity with the listener and collection services that it starts and binds. */
    public MainActivity startMain(Intent intent) {
        listener = Robolectric.buildService(BJcastListenerService.class);
        collection = Robolectric.buildService(CollectionService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BJcastListenerService.class),
                new ComponentName(app, BJcastListenerService.class), listener.get().binder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CollectionService.class),
                new ComponentName(app, CollectionService.class), collection.get().onBind(intent));
        main = Robolectric.buildActivity(MainActivity.class, intent).create();
        listener.create().startCommand(0, 1);
        collection.startCommand(0, 1);
        main.start().postCreate(null).resume().visible();
        idle(0);
        return main.get();
    }

    /** The callback that the latest projection registered with the system; its onStop ends the projection as the system does. */
    public static IMediaProjectionCallback projectionCallback;

    /** The capture consent's result as the system's consent screen hands it: it carries the projection's binder. */
    public static Intent consentResult() {
        return consentResult(() -> { });
    }

    /** The same, with onStop run when the app stops the projection. */
    public static Intent consentResult(Runnable onStop) {
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("stop"))
                        onStop.run();
                    if (args != null && args.length == 1 && args[0] instanceof IMediaProjectionCallback)
                        projectionCallback = (IMediaProjectionCallback) args[0];
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? (Object) 0 : null;
                });
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return impl;
            }
        });
    }

    /** Announces a receiver as the system's mDNS would: found, then resolved with its TXT record. */
    public NsdServiceInfo announce(String host, String name, String id, int port) throws Exception {
        NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        NsdManager.DiscoveryListener discovery = shadowOf(nsd).getDiscoveryListeners(SERVICE_TYPE).get(0);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("BJCastReceiver@" + name + "@" + id);
        found.setServiceType(SERVICE_TYPE);
        discovery.onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(found.getServiceName());
        resolved.setServiceType(SERVICE_TYPE);
        resolved.setHost(InetAddress.getByName(host));
        resolved.setPort(port);
        resolved.setAttribute("max_resolution", "0");
        resolved.setAttribute("max_framerate", "60");
        resolved.setAttribute("ft", "3");
        resolved.setAttribute("screen_orientation", "0");
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);
        idle(0);
        return found;
    }

    public void lose(NsdServiceInfo found) {
        NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        shadowOf(nsd).getDiscoveryListeners(SERVICE_TYPE).get(0).onServiceLost(found);
        idle(0);
    }

    /** Waits out one tick of MainActivity's 3 s list refresh (a real timer), then runs what it posted. */
    public static void waitRefresh() throws InterruptedException {
        Thread.sleep(3100);
        idle(0);
    }

    /** Runs the main looper for ms of its clock, and lets other threads' posts in. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock in step with real time, until done holds; at most 20 s. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(10);
        }
    }

    /** What the main screen shows: its texts and visibilities and the receiver list. */
    public static String describe(MainActivity main) {
        StringBuilder s = new StringBuilder("MainActivity\n");
        int[] ids = {R.id.editText, R.id.select_device_name, R.id.select_device_ip, R.id.phonemodel,
                R.id.ll_help_info, R.id.select_device, R.id.cll, R.id.casting_include};
        for (int id : ids) {
            View v = main.findViewById(id);
            s.append("  ").append(main.getResources().getResourceEntryName(id))
                    .append(v.getVisibility() == View.VISIBLE ? " shown" : " hidden");
            if (v instanceof TextView) s.append(" \"").append(((TextView) v).getText()).append('"');
            s.append('\n');
        }
        RecyclerView list = main.findViewById(R.id.devicelist);
        s.append("  receivers: ").append(list.getAdapter().getItemCount()).append('\n');
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            s.append("    ").append(((TextView) row.findViewById(R.id.devicename)).getText())
                    .append(" ").append(((TextView) row.findViewById(R.id.deviceip)).getText()).append('\n');
        }
        return s.toString();
    }
}
