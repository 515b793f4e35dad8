/*
 * Holds the shared state of the TCP command server. Nothing here opens a socket or starts a
 * thread.
 */
package command;

import java.net.ServerSocket;

/**
 * State of the TCP command server: the caller binds {@link #serverSocket} and runs a
 * {@link TcpAcceptLoop} on {@link #acceptThread}; each ';'-terminated command goes to the
 * listener, whose reply is written back on the same connection.
 */
public class TcpCommandReceiver {

    public interface TcpCommandListener {
        String onCommand(String command, String fromIp);

        void onError(Throwable error);
    }

    public final int port;
    public final TcpCommandListener listener;
    /**
     * Volatile because the starting thread writes these fields while TcpAcceptLoop reads them on
     * its own thread. The loop ends once running is false or the socket is closed.
     */
    public volatile ServerSocket serverSocket;
    public volatile boolean running;
    public volatile Thread acceptThread;

    public TcpCommandReceiver(int port, TcpCommandListener listener) {
        this.port = port;
        this.listener = listener;
    }
}
