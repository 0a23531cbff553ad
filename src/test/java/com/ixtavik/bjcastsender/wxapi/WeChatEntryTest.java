package com.ixtavik.bjcastsender.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixtavik.bjcastsender.AppHost;
import com.ixtavik.bjcastsender.ui.MainActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The WeChat entry (a message shown from WeChat, or a link) and the app's registration with WeChat. */
@RunWith(RobolectricTestRunner.class)
public class WeChatEntryTest {
    /**
     * JSON keys devicecode and devicename come out as the extras deviceCode and deviceName. pin is
     * a boolean, and every other value is a string.
     */
    static final String EXT = "{\"ip1\":\"127.0.0.10\",\"ip2\":\"127.0.0.11\",\"ip3\":\"127.0.0.12\",\"devicecode\":\"777\","
            + "\"devicename\":\"TV\",\"pin\":true,\"version\":\"2\",\"pass\":\"4321\"}";
    AppHost host = new AppHost();

    /** WXEntryActivity as WeChat starts it for a ShowMessageFromWX request; returns what it started. */
    private Intent fromWeChat(String messageExt) {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage();
        req.message.messageExt = messageExt;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = host.app.getPackageName();
        args.bundle = new Bundle();
        // The request is written into the bundle, and the token marks the bundle as a message.
        req.toBundle(args.bundle);
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // The wrapper only changes the package name, so the send goes out under WeChat's package.
        // The started intent is then taken from Robolectric's queue.
        Context weChat = new ContextWrapper(host.app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        assertTrue(MMessageActV2.send(weChat, args));
        return entry(shadowOf(host.app).getNextStartedActivity());
    }

    /**
     * Fails unless the intent targets WXEntryActivity, runs that activity through setup, and
     * returns the next activity it started, or null if none.
     */
    private Intent entry(Intent intent) {
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        return shadowOf(host.app).getNextStartedActivity();
    }

    private static void assertExtras(Intent main) {
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Keys and values pair by index, and the key doubles as the assertion message.
        String[] keys = {"ip1", "ip2", "ip3", "deviceCode", "deviceName", "version", "pass"};
        String[] values = {"127.0.0.10", "127.0.0.11", "127.0.0.12", "777", "TV", "2", "4321"};
        for (int i = 0; i < keys.length; i++) assertEquals(keys[i], values[i], main.getStringExtra(keys[i]));
        assertTrue(main.getBooleanExtra("pin", false));
    }

    @Test
    public void weChatMessageOpensMainWithItsReceiver() {
        assertExtras(fromWeChat(EXT));
    }

    @Test
    public void linkOpensMainWithItsReceiver() {
        Uri link = Uri.parse("bjcast://wxapi?ip1=127.0.0.10&ip2=127.0.0.11&ip3=127.0.0.12&devicecode=777"
                + "&devicename=TV&pin=true&version=2&pass=4321");
        assertExtras(entry(new Intent(Intent.ACTION_VIEW, link, host.app, WXEntryActivity.class)));
    }

    @Test
    public void messageWithMissingKeysStillOpensMain() {
        Intent main = fromWeChat("{\"ip1\":\"127.0.0.10\",\"devicename\":\"TV\"}");
        assertEquals("127.0.0.10", main.getStringExtra("ip1"));
        assertNull(main.getStringExtra("ip2"));
        // The default true coming back as false shows the pin extra is present and set to false,
        // not missing.
        assertFalse(main.getBooleanExtra("pin", true));
    }

    @Test
    public void linkWithoutAddressesConnectsNowhere() {
        Intent main = entry(new Intent(Intent.ACTION_VIEW, Uri.parse("bjcast://wxapi?devicename=TV&pass=1"), host.app, WXEntryActivity.class));
        assertNull(main.getStringExtra("ip1"));
        // startMain launches MainActivity with that intent; with no ip1 it has no remote IP to
        // connect to.
        assertNull(host.startMain(main).remoteIp);
    }

    @Test
    public void broadcastRegistersTheAppWithWeChat() {
        host.app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        AppHost.idle(0);
        // Index 0 is the refresh broadcast the test itself sent, so the app's register broadcast
        // is at index 1.
        Intent register = shadowOf(host.app).getBroadcastIntents().get(1);
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", register.getAction());
        assertEquals("weixin://registerapp?appid=YOUR_WECHAT_APP_ID", register.getStringExtra("_mmessage_content"));
    }
}
