/*
 * Listens on a shared UDP socket for JSON reverse-cast messages and answers them. onBind starts a
 * CollectionThread that loops on receive, parses each datagram as JSON and dispatches on its msg
 * field. A heartbeat for this device stores its seq and is echoed back. A start-cast for this
 * device posts a CollectionCastEvent on the application event bus and then replies to the
 * receiver. Replies go out on the same socket from short-lived threads to port 8186 and carry the
 * seq the receive loop last stored.
 */
package com.ixtavik.bjcastsender.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ixtavik.bjcastsender.BJCastSenderApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CollectionCastEvent;
import unnamed.DatagramSocketHolder;
import unnamed.AppSettings;

/**
 * 通过UDP接收反向投屏消息的服务
 */
public class CollectionService extends Service {
    public static final String TAG = CollectionService.class.getSimpleName();
    public static String getTag() {
        return TAG;
    }

    public final IBinder binder = new LocalBinder();
    /**
     * Null until the first bind; onBind starts the loop only while it is null, and onDestroy
     * interrupts it only when it is set.
     */
    public CollectionThread collectionThread = null;

    public class LocalBinder extends Binder {
        /**
         * 获取Service对象
         * @return CollectionService实例
         */
        public CollectionService getService() {
            return CollectionService.this;
        }
    }

    public class CollectionThread extends Thread {
        /**
         * Written by the receive loop on each heartbeat for this device and read by the reply
         * threads, so a start-cast reply carries the last heartbeat's seq, or 0 if none has come
         * yet.
         */
        public int seq = 0; // 消息序列号
        public byte[] receiveBuffer;
        public DatagramSocket socket = DatagramSocketHolder.getSocket();
        /**
         * Used only as the destination port of every reply; nothing here binds the socket to it.
         */
        public int port = 8186;

        @Override
        public void run() {
            super.run();
            if (socket == null) {
                Log.w(getTag(), "datagramSocket is null ");
                return;
            }

            while (!isInterrupted()) {
                try {
                    // A new 2048-byte buffer per packet keeps bytes of a longer earlier datagram
                    // out of this one; receive cuts off anything past 2048 bytes.
                    receiveBuffer = new byte[2048];
                    DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                    socket.receive(packet);

                    // The whole buffer is decoded rather than only packet.getLength() bytes; trim
                    // removes the unused zero bytes at the end, since it strips characters at or
                    // below U+0020.
                    String json_msg = new String(receiveBuffer).trim();
                    JSONObject reverse_msg_jo = new JSONObject(json_msg);
                    // 日志中不输出PIN码
                    JSONObject log_jo = new JSONObject(json_msg);
                    if (log_jo.has("receiver_pincode")) {
                        log_jo.put("receiver_pincode", "***");
                    }
                    Log.d(getTag(), "reverse_msg_jo: " + log_jo.toString() + ",getDeviceId:" + AppSettings.getInstance().getDeviceId());
                    // Any other msg value matches no case and is dropped. A missing msg or text
                    // that is not JSON throws JSONException, which is printed before the loop goes
                    // on.
                    switch (reverse_msg_jo.getString("msg").trim()) {
                        case "reverse_heartbeat":
                            if (AppSettings.getInstance().getDeviceId().equals(reverse_msg_jo.getString("deviceid"))) {
                                seq = reverse_msg_jo.getInt("seq");
                                sendHeartbeat(packet.getAddress());
                            }
                            break;
                        case "reverse_startcast":
                            // optString means a start-cast without deviceid reaches this check
                            // instead of throwing; only a message naming this device goes further.
                            if (!AppSettings.getInstance().getDeviceId().equals(reverse_msg_jo.optString("deviceid"))) {
                                break;
                            }
                            String pin = reverse_msg_jo.getString("receiver_pincode");
                            // An empty receiver_pincode means no PIN, but the key must be present,
                            // or getString throws before anything is posted.
                            boolean usePin = pin.length() != 0;

                            // All three receiver_ip keys must be present. The event is posted
                            // before the address lookup, so an unresolvable address still leaves
                            // the request on the bus and only the reply is lost.
                            BJCastSenderApplication.instance.getEventBus().post(new CollectionCastEvent(true, reverse_msg_jo.getString("receiver_ip"), reverse_msg_jo.getString("receiver_ip2"), reverse_msg_jo.getString("receiver_ip3"), usePin, pin));
                            if (reverse_msg_jo.getString("receiver_ip").equals("0")) {
                                sendStartCastResponse(InetAddress.getByName(reverse_msg_jo.getString("receiver_ip2")));
                            } else {
                                sendStartCastResponse(InetAddress.getByName(reverse_msg_jo.getString("receiver_ip")));
                            }
                            break;
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 回复startCast
         *
         * @param ip 目标IP
         */
        public void sendStartCastResponse(InetAddress ip) {
            if (socket == null) {
                Log.w(getTag(), "datagramSocket is null ");
                return;
            }
            // Each reply runs on its own thread, so the send never holds up the receive loop. seq
            // is read when that thread runs, not when this method is called, and code is always 0.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject startcastRsp = new JSONObject();
                        startcastRsp.put("msg", "reverse_startcast_rsp");
                        startcastRsp.put("deviceid", AppSettings.getInstance().getDeviceId());
                        startcastRsp.put("code", 0);
                        startcastRsp.put("seq", seq);
                        Log.d(getTag(), "run: startcastRsp:" + startcastRsp.toString());
                        DatagramPacket sendPacket = new DatagramPacket(startcastRsp.toString().getBytes(), startcastRsp.toString().getBytes().length, ip, port);
                        socket.send(sendPacket);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        /**
         * 回复心跳
         *
         * @param ip 目标IP
         */
        public void sendHeartbeat(InetAddress ip) {
            if (socket == null) {
                Log.w(getTag(), "datagramSocket is null ");
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject sendHearBeat = new JSONObject();
                        sendHearBeat.put("msg", "reverse_heartbeat");
                        sendHearBeat.put("deviceid", AppSettings.getInstance().getDeviceId());
                        sendHearBeat.put("seq", seq);
                        Log.d(getTag(), "run: sendHearBeat:" + sendHearBeat.toString());
                        DatagramPacket sendPacket = new DatagramPacket(sendHearBeat.toString().getBytes(), sendHearBeat.toString().getBytes().length, ip, port);
                        socket.send(sendPacket);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        /**
         * 发送注册信息
         *
         * @param ip 目标IP
         */
        public void sendRegister(InetAddress ip) {
            if (socket == null) {
                Log.w(getTag(), "datagramSocket is null ");
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject senderOnline = new JSONObject();
                        senderOnline.put("msg", "reverse_reg");
                        senderOnline.put("deviceid", AppSettings.getInstance().getDeviceId());
                        senderOnline.put("devicename", AppSettings.getInstance().getDeviceName());
                        // Unlike the other messages, registration always sends seq 1 and also
                        // carries the device name.
                        senderOnline.put("seq", 1);
                        Log.d(getTag(), "run: senderOnline:" + senderOnline.toString());
                        DatagramPacket sendPacket = new DatagramPacket(senderOnline.toString().getBytes(), senderOnline.toString().getBytes().length, ip, port);
                        socket.send(sendPacket);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public void startCollection() {
        collectionThread = new CollectionThread();
        collectionThread.start();
        Log.d(TAG, "collectionOnline: CollectionThread.start()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (collectionThread == null) {
            startCollection();
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The socket is shared, so it stays open; the thread ends after the receive under way.
        if (collectionThread != null) {
            collectionThread.interrupt();
        }
    }

}
