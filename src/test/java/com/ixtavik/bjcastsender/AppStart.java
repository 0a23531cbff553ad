package com.ixtavik.bjcastsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtavik.bjcastsender.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ReceiverStandIn;

/**
 * The program's start in its host, Robolectric: LauncherActivity, the privacy dialog agreed, the
 * guide of a first run, then the main screen, which finds the receiver stand-in over mDNS. Prints
 * what the main screen shows. Run: mvn -B -ntp -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void startsOnTheMainScreenWithTheDiscoveredReceiver() throws Exception {
        ReceiverStandIn receiver = new ReceiverStandIn("127.0.0.1", 8190, "");
        receiver.start();
        try {
            AppHost host = new AppHost();
            MainActivity main = host.start();
            host.announce("127.0.0.1", receiver.name, receiver.id, receiver.getCtrlPort());
            AppHost.waitRefresh();
            String screen = AppHost.describe(main);
            System.out.println(screen);
            assertTrue(screen, screen.contains("ll_help_info hidden"));
            assertTrue(screen, screen.contains("    " + receiver.name + " 127.0.0.1"));
            assertEquals(1, main.visibleRenders.size());
        } finally {
            receiver.stop();
        }
    }
}
