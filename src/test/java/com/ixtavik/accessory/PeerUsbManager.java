package com.ixtavik.accessory;

import android.app.PendingIntent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import usbpeer.UsbPeer;

/**
 * UsbManager for the tests: ShadowUsbManager keeps the accessory and its permission; a permission
 * request is kept for the test to answer as the system would; openAccessory hands back one end of
 * a connected Unix socket pair, whose other end the UsbPeer stand-in drives.
 */
@Implements(UsbManager.class)
public class PeerUsbManager extends ShadowUsbManager {
    static UsbPeer peer;
    static PendingIntent permissionRequest;
    /** The accessory's end; kept referenced, as the accessory code closes its descriptor itself. */
    static SocketChannel accessoryEnd;
    static FileDescriptor accessoryEndFd;

    @Implementation
    protected void requestPermission(UsbAccessory accessory, PendingIntent pi) {
        permissionRequest = pi;
    }

    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        try {
            Path path = Files.createTempDirectory("usb").resolve("accessory");
            UnixDomainSocketAddress address = UnixDomainSocketAddress.of(path);
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(address);
                SocketChannel peerEnd = SocketChannel.open(address);
                accessoryEnd = server.accept();
                peer = new UsbPeer(peerEnd);
            }
            Files.delete(path);
            Field fd = accessoryEnd.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            accessoryEndFd = (FileDescriptor) fd.get(accessoryEnd);
            return new ParcelFileDescriptor(accessoryEndFd);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
