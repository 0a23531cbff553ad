/*
 * Checks on a background thread whether a remote address answers a probe. It first sends an HTTP
 * GET to port 8185 at /v2/probe. If that fails or returns a status other than 200, it runs up to
 * three UDP rounds that send a JSON {"cmd":"probe"} datagram to the same port. The first reply
 * text is kept in rsp and the Handler receives message 0, while message -1 signals failure.
 * setHandler must be called before start, which posts to the handler straight away.
 */
package com.ixtavik.project.sender;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger;

public class BJCastProbeTask {
    private final static String TAG = "BJCastProbeTask";

    public final static int INIT_STATE = 0;
    public final static int PROCESS_STATE = 1;
    public final static int FINISH_STATE = 2;

    private int state = INIT_STATE;
    private String rsp;
    private Handler handler;

    /**
     * Runs one probe round on a fresh non-blocking channel and selector, and both are closed when
     * the try block ends.
     */
    private void probeByUDP(String ip) throws IOException, JSONException {
        // A round runs only while no reply has been kept, so an answered round ends the probe.
        if (!rsp.isEmpty()) {
            return;
        }
        try (DatagramChannel dc = DatagramChannel.open(); Selector selector = Selector.open()) {
            dc.configureBlocking(false);
            InetSocketAddress add = new InetSocketAddress(ip, 8185);
            dc.register(selector, SelectionKey.OP_READ);

            JSONObject json = new JSONObject();
            json.put("cmd", "probe");
            // The same datagram is sent three times per round, so a full UDP fallback sends up to
            // nine.
            dc.send(Charset.defaultCharset().encode(json.toString()), add);
            dc.send(Charset.defaultCharset().encode(json.toString()), add);
            dc.send(Charset.defaultCharset().encode(json.toString()), add);

            // A reply longer than 1024 bytes is cut short, because DatagramChannel.receive
            // discards bytes that do not fit the buffer.
            ByteBuffer buffer = ByteBuffer.allocate(1024);
            // Each round waits up to one second for a reply.
            if(selector.select(1000) > 0){
                Set<SelectionKey> sks = selector.selectedKeys();
                Iterator <SelectionKey> iterator = sks.iterator();

                while(iterator.hasNext()){
                    SelectionKey key = iterator.next();
                    iterator.remove();
                    if(key.isReadable()){
                        DatagramChannel dataChannel = (DatagramChannel) key.channel();
                        buffer.clear();
                        dataChannel.receive(buffer);
                        buffer.flip();
                        CharBuffer cb = Charset.defaultCharset().decode(buffer);
                        // Only the first reply is kept, but each later readable reply still
                        // cancels the timeout and posts another 0.
                        if (rsp.isEmpty()) {
                            rsp = cb.toString();
                        }
                        Logger.info(TAG, "receive : " + rsp);
                        handler.removeMessages(-1);
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        }
    }

    public String getRsp(){
        return rsp;
    }

    public int getState() {
        return state;
    }

    /**
     * Copies the stream into a byte array in 1024-byte chunks until end of stream, then closes the
     * stream.
     */
    public byte[] read(InputStream inStream) throws IOException {
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inStream.read(buffer)) != -1) {
            outSteam.write(buffer, 0, len);
        }
        inStream.close();
        return outSteam.toByteArray();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void start(String ip) {
        // A null or empty address returns at once, leaving state, rsp and the handler untouched,
        // so no message is posted for it.
        if (null == ip || ip.isEmpty()) {
            return;
        }

        state = PROCESS_STATE;
        // Clearing rsp here is what lets the UDP rounds run, since each round returns early once
        // rsp is non-empty.
        rsp = "";
        // This delayed -1 is the one-second timeout, counted from the start so that it ends before
        // the caller's one-second check. It is removed when a reply arrives, and 0 is sent instead.
        handler.sendEmptyMessageDelayed(-1, 1000);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("http://"+ ip + ":8185/v2/probe");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Connecting may take up to 500 ms before a failure moves the probe to the UDP
                    // path in the catch block.
                    connection.setConnectTimeout(500);
                    if (connection.getResponseCode() == 200) {
                        InputStream is = connection.getInputStream();
                        byte[] data = read(is);
                        is.close();
                        // HTTP replies are decoded as UTF-8, while UDP replies use the platform's
                        // default charset.
                        rsp = new String(data,"UTF-8");
                        Logger.info(TAG, "receive : " + rsp);
                        handler.removeMessages(-1);
                        handler.sendEmptyMessage(0);
                    } else {
                        probeByUDP(ip);
                        probeByUDP(ip);
                        probeByUDP(ip);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        probeByUDP(ip);
                        probeByUDP(ip);
                        probeByUDP(ip);
                    } catch (IOException | JSONException e1) {
                        e1.printStackTrace();
                        // An exception in the UDP rounds posts -1 immediately instead of waiting
                        // for the delayed one.
                        handler.sendEmptyMessage(-1);
                    }
                }
            }
        }).start();
    }
}
