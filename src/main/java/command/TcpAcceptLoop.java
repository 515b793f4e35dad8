/*
 * Serves the TCP side of command input. run blocks in accept and starts a daemon thread per
 * client. serve reads UTF-8 one character at a time, cuts a command at each ';', and writes back
 * any non-empty reply the listener gives. A connection can carry many commands. It ends when the
 * client closes or the stream fails.
 */
package command;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import logging.Logger;

/**
 * Accepts connections on the receiver's server socket while it runs. Each connection is read on
 * its own thread: every command up to ';' goes to the listener and its reply is written back.
 */
public class TcpAcceptLoop implements Runnable {

    private final TcpCommandReceiver receiver;

    public TcpAcceptLoop(TcpCommandReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        // The socket is read once, so this loop keeps using it even if the receiver's field is
        // replaced later.
        ServerSocket serverSocket = receiver.serverSocket;
        while (receiver.running && serverSocket != null && !serverSocket.isClosed()) {
            Socket client;
            try {
                client = serverSocket.accept();
            } catch (IOException e) {
                // Closing the socket to stop makes accept throw, and that case ends the loop
                // quietly. Other errors go to the listener, and accepting continues.
                if (!receiver.running || serverSocket.isClosed()) break;
                receiver.listener.onError(e);
                continue;
            }
            Thread thread = new Thread(() -> serve(client), "tcp-command-client");
            // Daemon threads do not keep the process alive for open connections.
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void serve(Socket client) {
        String fromIp = client.getInetAddress().getHostAddress();
        try (Socket socket = client) {
            Reader reader = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            StringBuilder command = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                command.append((char) c);
                if (c == ';') {
                    // The trimmed command keeps its ';', so " play ;" reaches the listener as
                    // "play ;".
                    reply(out, command.toString().trim(), fromIp);
                    command.setLength(0);
                }
            }
            // A last command without ';' before the peer closes its side still counts.
            if (command.toString().trim().length() > 0) reply(out, command.toString().trim(), fromIp);
        } catch (IOException e) {
            Logger.d("TcpAcceptLoop connection from " + fromIp + " ended: " + e.getMessage());
        }
    }

    private void reply(OutputStream out, String command, String fromIp) throws IOException {
        String reply = receiver.listener.onCommand(command, fromIp);
        if (reply == null || reply.isEmpty()) return;
        out.write(reply.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
