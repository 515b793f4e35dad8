package channel;

import app.keyblob.BytePair;
import config.ConnectionSettings;
import event.EventDispatcher;
import socket.ClientMessage;
import task.BackgroundTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Replacement for the OkSocket library (not served by Maven Central): the frames of one socket. A
 * frame is a 4-byte big-endian body length and the body; messages arrive already framed
 * (ClientMessage.parse). Reading and writing run once writeTask is started; events go to listener.
 */
public final class ChannelSession {
    public static final String ACTION_READ = "action_read_response";
    public static final String ACTION_WRITE = "action_write_response";
    public static final String ACTION_TERMINATED = "action_disconnection";

    /** Frames waiting to be written. */
    public static final class Outbound {
        public final LinkedBlockingQueue<ClientMessage> queue = new LinkedBlockingQueue<>();
    }

    public final InputStream input;
    public final OutputStream output;
    public final ConnectionSettings config;
    public final EventDispatcher listener;
    public final Outbound outbound = new Outbound();
    public BackgroundTask writeTask;
    private boolean terminated;

    public ChannelSession(InputStream input, OutputStream output, ConnectionSettings config, EventDispatcher listener) {
        this.input = input;
        this.output = output;
        this.config = config;
        this.listener = listener;
    }

    public void readLoop() {
        DataInputStream in = new DataInputStream(input);
        try {
            while (!isTerminated()) {
                int length = in.readInt();
                if (length < 0 || length > config.maxFrameBytes) {
                    throw new IOException("bad frame length " + length);
                }
                byte[] body = new byte[length];
                in.readFully(body);
                listener.dispatch(ACTION_READ, new BytePair(body));
            }
        } catch (Exception e) {
            terminate(e);
        }
    }

    public void writeLoop() {
        try {
            while (!isTerminated()) {
                ClientMessage message = outbound.queue.take();
                output.write(message.parse());
                output.flush();
                listener.dispatch(ACTION_WRITE, message);
            }
        } catch (InterruptedException e) {
            // cancelled
        } catch (Exception e) {
            terminate(e);
        }
    }

    public synchronized boolean isTerminated() {
        return terminated;
    }

    /** Stops the I/O once and reports the cause (null for a plain disconnect) to the listener. */
    public void terminate(Exception error) {
        synchronized (this) {
            if (terminated) {
                return;
            }
            terminated = true;
        }
        if (writeTask != null) {
            writeTask.cancel();
        }
        try {
            input.close();
        } catch (IOException ignored) {
        }
        try {
            output.close();
        } catch (IOException ignored) {
        }
        outbound.queue.clear();
        listener.dispatch(ACTION_TERMINATED, error);
    }
}
