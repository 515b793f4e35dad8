/*
 * Answers UDP discovery probes so other hosts on the local network can find this device. The
 * service starts one UdpBroadcastResponder thread when the network is connected and stops it on
 * destroy. The thread binds a fixed port, waits for datagrams, and answers each exact "discover"
 * message from another address with a reply that ends with the stored device name. Start and stop
 * are synchronized on the service, and stopping works by closing the socket the thread is blocked
 * on.
 */
package com.velrivio.ykdplayer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.velrivio.ykdplayer.utils.Constants;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import logging.Logger;

public class DeviceDiscoveryService extends Service {

    private static final int BROADCAST_PORT_FOR_INFO_REPORT = 18612;

    private UdpBroadcastResponder responder;

    public static void start(Context context) {
        if (context == null) {
            return;
        }
        context.startService(new Intent(context, DeviceDiscoveryService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands are harmless because a live responder is kept. A missing network
        // is only checked again on the next start command, since nothing here retries.
        startResponderIfNeeded();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopResponder();
        super.onDestroy();
    }

    private synchronized void startResponderIfNeeded() {
        if (!NetworkUtils.isConnected()) {
            Logger.d("DeviceDiscoveryService no network, skip start");
            return;
        }
        // A finished thread cannot be restarted, so a dead responder is replaced with a new one.
        if (responder != null && responder.isAlive()) {
            return;
        }

        Logger.d("DeviceDiscoveryService start");
        responder = new UdpBroadcastResponder();
        responder.start();
    }

    private synchronized void stopResponder() {
        if (responder != null) {
            responder.stopResponder();
            responder = null;
        }
    }

    /**
     * 专门监听主机发现的UDP服务
     */
    public static class UdpBroadcastResponder extends Thread {
        private DatagramSocket socket;
        /**
         * This is volatile because the service thread clears it while the responder thread reads
         * it in its loop.
         */
        private volatile boolean running = true;

        private UdpBroadcastResponder() {
        }

        // 允许外部停止监听
        public void stopResponder() {
            running = false;
            // Closing the socket makes the blocked receive throw, which ends the loop; because
            // running is already false, that exception is not logged.
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        }

        @Override
        public void run() {
            try {
                socket = new DatagramSocket(BROADCAST_PORT_FOR_INFO_REPORT);
                socket.setBroadcast(true);

                byte[] buffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                String localIp = NetworkUtils.getIPAddress(true);
                Logger.d("DeviceDiscoveryService listening on " + BROADCAST_PORT_FOR_INFO_REPORT);

                while (running) {
                    // receive shrinks the packet length to the size of the last datagram, so it is
                    // reset each time. Without this, a later, longer message would be cut to the
                    // previous size.
                    packet.setLength(buffer.length);
                    socket.receive(packet);
                    String msg = new String(packet.getData(), 0, packet.getLength());
                    String clientIp = packet.getAddress().getHostAddress();
                    int clientPort = packet.getPort();
                    // Probes echoed from this device's own address are skipped. Only an exact
                    // "discover" payload, decoded with the default charset, gets an answer.
                    if (!clientIp.equals(localIp) && "discover".equals(msg)) {
                        String reply = "我是主机" + SPUtils.getInstance().getString(Constants.SP_DEVICE_NAME);
                        byte[] replyData = reply.getBytes();
                        // The reply goes to the client's source port, addressed to the
                        // "discovery.reply.address" system property or, when that is unset, to the
                        // limited broadcast address.
                        DatagramPacket replyPacket = new DatagramPacket(replyData, replyData.length, InetAddress.getByName(System.getProperty("discovery.reply.address", "255.255.255.255")), clientPort);
                        socket.send(replyPacket);
                        Logger.d("DeviceDiscoveryService replied to " + clientIp + ":" + clientPort);
                    }
                }
            } catch (Exception e) {
                if (running) {
                    Logger.d("DeviceDiscoveryService error:" + e.getMessage());
                }
            } finally {
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
                Logger.d("DeviceDiscoveryService stopped");
            }
        }
    }
}
