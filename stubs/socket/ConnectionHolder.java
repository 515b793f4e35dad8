package socket;

import config.ConnectionSettings;
import errors.ClosedException;
import event.EventDispatcher;
import net.valsarex.CachedConnection;
import net.valsarex.ConnectionCache;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement for the OkSocket library (not served by Maven Central): a TCP server on one port,
 * one per port (getServer). Accepted sockets become CachedConnections in a ConnectionCache; the
 * registered ServerListeners hear of them. It can listen again after shutdown().
 */
public final class ConnectionHolder implements EventDispatcher {
    private static final Map<Integer, ConnectionHolder> servers = new HashMap<>();

    public final int port;
    private final ConnectionSettings settings = new ConnectionSettings();
    private final ConnectionCache connections = new ConnectionCache(settings.capacity);
    private final List<ServerListener> listeners = new CopyOnWriteArrayList<>();
    private volatile ServerSocket serverSocket;

    public static synchronized ConnectionHolder getServer(int port) {
        ConnectionHolder server = servers.get(port);
        if (server == null) {
            server = new ConnectionHolder(port);
            servers.put(port, server);
        }
        return server;
    }

    private ConnectionHolder(int port) {
        this.port = port;
    }

    public ConnectionHolder register(ServerListener listener) {
        listeners.add(listener);
        return this;
    }

    public ConnectionHolder unregister(ServerListener listener) {
        listeners.remove(listener);
        return this;
    }

    public boolean isActive() {
        return serverSocket != null;
    }

    public Responder<PeerChannel, String> getConnections() {
        return connections;
    }

    public synchronized void listen() {
        if (serverSocket != null) {
            return;
        }
        ServerSocket socket = null;
        try {
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            closeQuietly(socket);
            for (ServerListener listener : listeners) {
                listener.onServerWillBeShutdown(port, this, connections, e);
            }
            return;
        }
        serverSocket = socket;
        ServerSocket accepting = socket;
        Thread thread = new Thread(() -> acceptLoop(accepting), "server-accept-" + port);
        thread.setDaemon(true);
        thread.start();
        for (ServerListener listener : listeners) {
            listener.onServerListening(port);
        }
    }

    private void acceptLoop(ServerSocket socket) {
        try {
            while (serverSocket == socket) {
                Socket accepted = socket.accept();
                CachedConnection connection = new CachedConnection(accepted, settings);
                connection.cache = connections;
                connection.eventBus = this;
                connection.register();
            }
        } catch (IOException e) {
            // A failure of the listening socket that shutdown() did not cause.
            if (serverSocket == socket) {
                for (ServerListener listener : listeners) {
                    listener.onServerWillBeShutdown(port, this, connections, e);
                }
            }
        }
    }

    /** Closes the listening socket and every client. */
    public void shutdown() {
        ServerSocket socket;
        synchronized (this) {
            socket = serverSocket;
            if (socket == null) {
                return;
            }
            serverSocket = null;
        }
        closeQuietly(socket);
        for (PeerChannel client : connections.entries.values()) {
            client.disconnect(new ClosedException());
        }
        for (ServerListener listener : listeners) {
            listener.onServerAlreadyShutdown(port);
        }
    }

    @Override
    public void dispatch(String action, Object argument) {
        for (ServerListener listener : listeners) {
            if ("action_client_connected".equals(action)) {
                listener.onClientConnected((PeerChannel) argument, port, connections);
            } else if ("action_client_disconnected".equals(action)) {
                listener.onClientDisconnected((PeerChannel) argument, port, connections);
            }
        }
    }

    private static void closeQuietly(ServerSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
