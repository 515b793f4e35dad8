package app.sync;

import android.os.SystemClock;
import android.util.Log;

import app.bridge.BridgeTask;
import app.dispatch.SyncDispatchTask;
import logging.Logger;
import app.task.RefreshTask;
import com.velrivio.ykdplayer.sync.SyncEnvelope;
import com.velrivio.ykdplayer.sync.SyncWire;

import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * The TCP sync server on port 8888 is static and shared by every instance, and only one instance
 * at a time owns its listener. A slave instance uses session instead.
 */
public class SyncNode {
    /**
     * Guards sharedServer, sharedConnection, activeOwner and activePort.
     */
    public static final Object lock = new Object();
    public static t6.a_2<u6.d_2, u6.e> sharedServer;
    public static u6.e sharedConnection;
    public static SyncNode activeOwner;
    public static int activePort = -1;
    public u6.e connection;
    public final u6.b_2 handler;
    public final SyncListener listener;
    public p6.c_2 session;
    public final w6.b_2 serverListener = new w6.b_2() {
        @Override
        public final void a(u6.a_2 client, int port, u6.c_2 responder) {
            SyncNode syncNode = SyncNode.this;
            String name = Thread.currentThread().getName();
            z6.d_2 pool = (z6.d_2) responder;
            Log.i("ServerCallback", name + " onClientConnected,serverPort:" + port + "--ClientNums:" + pool.a() + "--ClientTag:" + client.p());
            // 通过反射找到已接受的 socket，开启 TCP_NODELAY 和 keep-alive
            Class<?> cls = client.getClass();
            // Walks up the superclass chain until some class declares the field. Any error other
            // than a missing field stops the search.
            while (true) {
                if (cls != null) {
                    try {
                        Field declaredField = cls.getDeclaredField("mSocket");
                        declaredField.setAccessible(true);
                        Object value = declaredField.get(client);
                        // If the field holds no Socket, the options stay unchanged and the search
                        // still ends.
                        if (value instanceof Socket) {
                            Socket socket = (Socket) value;
                            // Disabling Nagle's algorithm sends small timing messages without
                            // delay.
                            socket.setTcpNoDelay(true);
                            socket.setKeepAlive(true);
                            Log.i("ServerCallback", "sync accepted socket TCP_NODELAY=true client=" + client.p());
                        }
                        break;
                    } catch (NoSuchFieldException e) {
                        cls = cls.getSuperclass();
                    } catch (Throwable e) {
                        Log.w("ServerCallback", "unable to enable TCP_NODELAY", e);
                        break;
                    }
                } else {
                    Log.w("ServerCallback", "unable to find accepted socket field");
                    break;
                }
            }
            if (syncNode.handler != null) {
                // Paired with the matching call in the disconnect callback.
                client.m(syncNode.handler);
            }
            SyncNode.SyncListener syncListener = syncNode.listener;
            if (syncListener != null) {
                SignageSyncController.logSync("sync slave connected count=" + pool.a());
            }
        }

        @Override
        public final void b(int port) {
            SyncNode.SyncListener syncListener = SyncNode.this.listener;
            if (syncListener != null) {
                // Logs 8888 whatever the port argument is.
                SignageSyncController.logSync("sync master listening port=8888");
            }
        }

        @Override
        public final void d(u6.a_2 client, int port, u6.c_2 responder) {
            SyncNode syncNode = SyncNode.this;
            String name = Thread.currentThread().getName();
            z6.d_2 pool = (z6.d_2) responder;
            Log.i("ServerCallback", name + " onClientDisconnected,serverPort:" + port + "--ClientNums:" + pool.a() + "--ClientTag:" + client.p());
            if (syncNode.handler != null) {
                client.l(syncNode.handler);
            }
            SyncNode.SyncListener syncListener = syncNode.listener;
            if (syncListener != null) {
                SignageSyncController.logSync("sync slave disconnected count=" + pool.a());
            }
        }

        @Override
        public final void c(int port, u6.e holder, u6.c_2 responder, Throwable error) {
            Log.i("ServerCallback", Thread.currentThread().getName() + " onServerWillBeShutdown,serverPort:" + port + "--ClientNums:" + ((z6.d_2) responder).a());
            holder.shutdown();
        }

        @Override
        public final void e(int port) {
            Log.i("ServerCallback", Thread.currentThread().getName() + " onServerAlreadyShutdown,serverPort:" + port);
        }
    };
    public final o6.b_2 clientListener = new o6.b_2() {
        @Override
        public void f(n6.a_2 channel, String action) {
            Logger.d("sync master socket connected");
            if (SyncNode.this.listener != null) {
                SyncBridge syncBridge = (SyncBridge) SyncNode.this.listener;
                // Each callback posts to the main handler, so controller state is touched only on
                // the main thread.
                syncBridge.controller.mainHandler.post(new SyncDispatchTask(syncBridge, 16));
            }
        }

        @Override
        public void d(n6.a_2 channel, String action, Exception error) {
            Logger.d("sync master socket connect failed");
            if (SyncNode.this.listener != null) {
                SyncBridge syncBridge = (SyncBridge) SyncNode.this.listener;
                syncBridge.controller.mainHandler.post(new BridgeTask(syncBridge, 14));
            }
            // The session is released after a failure, so the next connection starts from a new
            // session.
            SyncNode.this.stopSession();
        }

        @Override
        public void g(n6.a_2 channel, String action, Exception error) {
            if (SyncNode.this.listener != null) {
                SyncBridge syncBridge = (SyncBridge) SyncNode.this.listener;
                syncBridge.controller.mainHandler.post(new RefreshTask(syncBridge, 17));
            }
            SyncNode.this.stopSession();
        }

        @Override
        public void h(String action, Exception error) {
            Logger.d("sync master socket io thread shutdown");
            if (SyncNode.this.listener != null) {
                SyncBridge syncBridge = (SyncBridge) SyncNode.this.listener;
                syncBridge.controller.mainHandler.post(new RefreshTask(syncBridge, 17));
            }
            SyncNode.this.stopSession();
        }

        @Override
        public void c(n6.a_2 channel, String action, g6.a_2 data) {
            if (SyncNode.this.listener != null) {
                String text = new String(data.f, Charset.forName("utf-8"));
                SyncBridge syncBridge = (SyncBridge) SyncNode.this.listener;
                // Taken before decoding, so parse time does not count toward the round trip.
                long receiveTimeNs = SystemClock.elapsedRealtimeNanos();
                SyncEnvelope envelope = SyncWire.tryDecode(text);
                if (envelope != null && "TIME_RESP".equals(envelope.type)) {
                    // Only TIME_RESP gets t4 stamped. Every envelope also carries receiveTimeNs
                    // through EnvelopeTask.
                    envelope.t4 = receiveTimeNs;
                }
                // A failed decode still posts a null envelope, and EnvelopeTask drops it.
                syncBridge.controller.mainHandler.post(new EnvelopeTask(syncBridge, envelope, receiveTimeNs));
            }
        }

        @Override
        public void a(n6.a_2 channel, String action, f6.c_2 clientMessage) {
        }

        @Override
        public void b(n6.a_2 channel, f6.b_2 event) {
        }
    };

    public interface SyncListener {
    }

    /**
     * The first caller creates the shared server. A later instance on port 8888 takes over the
     * listener from the previous owner.
     */
    public void startServer() {
        synchronized (lock) {
            if (sharedConnection == null) {
                t6.a_2<u6.d_2, u6.e> server = (t6.a_2<u6.d_2, u6.e>) m6.a_2.a.getServer(8888);
                sharedServer = server;
                sharedConnection = server.b(this.serverListener);
                activeOwner = this;
                activePort = 8888;
            } else if (activePort == 8888) {
                if (activeOwner != this) {
                    if (activeOwner != null) {
                        sharedServer.h(activeOwner.serverListener);
                        // Clearing the previous owner's connection makes its broadcast do nothing.
                        activeOwner.connection = null;
                    }
                    sharedServer.b(this.serverListener);
                    activeOwner = this;
                }
            } else {
                // State bound to any port other than 8888 cannot be shared.
                throw new IllegalStateException("sync server already initialized on port " + activePort);
            }
            this.connection = sharedConnection;
            if (!sharedConnection.a()) {
                this.connection.i();
            }
        }
    }

    public void stopSession() {
        s6.a_2 clientConnection = this.session;
        // Once session is null, further calls do nothing.
        if (clientConnection != null) {
            clientConnection.e();
            this.session.h(this.clientListener);
            this.session = null;
        }
    }

    public boolean isConnected() {
        p6.c_2 clientConnection = this.session;
        return clientConnection != null && clientConnection.o();
    }

    public void send(f6.c_2 clientMessage) {
        p6.c_2 clientConnection = this.session;
        // Messages are dropped silently while no connected session exists.
        if (clientConnection != null && clientConnection.o()) {
            this.session.a(clientMessage);
        }
    }

    public void broadcast(f6.c_2 clientMessage) {
        u6.e connectionHolder = this.connection;
        if (connectionHolder != null && connectionHolder.l() != null) {
            z6.b_2 clients = (z6.d_2) this.connection.l();
            // Iterates while holding the client map's monitor.
            synchronized (clients) {
                for (Object item : clients.a.entrySet()) {
                    Map.Entry<?, ?> entry = (Map.Entry<?, ?>) item;
                    ((u6.a_2) entry.getValue()).a(clientMessage);
                }
            }
        }
    }

    /**
     * port is not stored. The server always uses 8888.
     */
    public SyncNode(int port, SyncListener syncListener, u6.b_2 messageHandler) {
        this.listener = syncListener;
        this.handler = messageHandler;
    }
}
