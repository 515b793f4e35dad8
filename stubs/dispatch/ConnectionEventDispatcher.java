package dispatch;

import app.keyblob.BytePair;
import channel.ChannelSession;
import event.EventDispatcher;
import net.valsarex.CachedConnection;
import socket.ClientMessage;
import socket.MessageHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the OkSocket library (not served by Maven Central): hands the events of an
 * accepted connection's session to that connection's I/O callbacks and error handling.
 */
public final class ConnectionEventDispatcher implements EventDispatcher {
    public interface Listener {
        void onError(Exception error);
    }

    private final Listener listener;

    public ConnectionEventDispatcher(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void dispatch(String action, Object argument) {
        if (ChannelSession.ACTION_TERMINATED.equals(action)) {
            listener.onError((Exception) argument);
            return;
        }
        CachedConnection connection = (CachedConnection) listener;
        List<MessageHandler> handlers;
        synchronized (connection.messageHandlers) {
            handlers = new ArrayList<>(connection.messageHandlers);
        }
        for (MessageHandler handler : handlers) {
            if (ChannelSession.ACTION_READ.equals(action)) {
                handler.onMessage((BytePair) argument, connection, connection.cache);
            } else if (ChannelSession.ACTION_WRITE.equals(action)) {
                handler.onEvent((ClientMessage) argument, connection, connection.cache);
            }
        }
    }
}
