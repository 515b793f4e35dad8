/*
 * Runs the UDP command input. start binds the socket and launches a daemon thread that receives
 * datagrams until running is cleared or the socket closes. Each datagram is decoded as UTF-8 and
 * its sender's source port is recorded. Every command in the datagram goes to the listener, which
 * is called on the receive thread and returns nothing.
 */
package command;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import logging.Logger;

/**
 * Receives ';'-terminated text commands as UDP datagrams on a port of any local address and hands
 * each to its listener with the sender's address. Replies go out through {@link UdpFeedbackSender}
 * from the same socket to the port each sender used.
 */
public class UdpCommandReceiver {

    public interface UdpCommandListener {
        void onCommand(String command, String fromIp);

        void onError(Throwable error);
    }

    /**
     * Only stored and logged here; binding uses the wildcard address.
     */
    public final String localIp;
    public final int port;
    public final UdpCommandListener listener;
    public volatile boolean running;
    public volatile Thread receiveThread;
    public volatile DatagramSocket socket;
    /** Where the next feedback goes; the service sets it to the command's sender. */
    public volatile String feedbackHost;
    /** The source port last seen from each sender address. */
    final Map<String, Integer> senderPorts = new ConcurrentHashMap<>();

    public UdpCommandReceiver(String localIp, int port, UdpCommandListener listener) {
        this.localIp = localIp;
        this.port = port;
        this.listener = listener;
    }

    /** Binds the port on all addresses and starts the receive thread. */
    public void start() throws SocketException {
        DatagramSocket datagramSocket = new DatagramSocket(null);
        // Reuse takes effect only if it is set before bind, which is why the socket is created
        // unbound with a null address.
        datagramSocket.setReuseAddress(true);
        try {
            datagramSocket.bind(new InetSocketAddress(port));
        } catch (SocketException e) {
            // A failed bind closes the socket before rethrowing, so nothing is left open and
            // running stays false.
            datagramSocket.close();
            throw e;
        }
        socket = datagramSocket;
        running = true;
        Thread thread = new Thread(() -> receiveLoop(datagramSocket), "udp-command-receiver");
        thread.setDaemon(true);
        receiveThread = thread;
        thread.start();
        Logger.d("UdpCommandReceiver listening on port " + port + " (local ip " + localIp + ")");
    }

    private void receiveLoop(DatagramSocket datagramSocket) {
        // One buffer is reused for every datagram. Each datagram is copied into a String before
        // the next receive, and anything past 4096 bytes is cut off.
        byte[] buffer = new byte[4096];
        while (running && !datagramSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                datagramSocket.receive(packet);
            } catch (IOException e) {
                // Closing the socket to stop makes receive throw, and that ends the loop. Other
                // errors are reported, and receiving goes on.
                if (!running || datagramSocket.isClosed()) break;
                listener.onError(e);
                continue;
            }
            String fromIp = packet.getAddress().getHostAddress();
            senderPorts.put(fromIp, packet.getPort());
            String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
            // Each ';' ends one command; text after the last ';' counts as a command if not blank.
            int start = 0;
            int end;
            while ((end = text.indexOf(';', start)) >= 0) {
                // Each command keeps its ';'. For example, "play;next;vol 5" yields "play;" and
                // "next;", and then "vol 5" comes from the rest.
                listener.onCommand(text.substring(start, end + 1).trim(), fromIp);
                start = end + 1;
            }
            String rest = text.substring(start).trim();
            if (!rest.isEmpty()) listener.onCommand(rest, fromIp);
        }
    }
}
