/*
 * Carries a command from a network thread to the player's handler and back. The handler is read
 * once under LOCK and then called on the main thread. If the caller is already there, the call is
 * direct. Otherwise a FutureTask is posted to the main looper and the caller waits for its result.
 */
package command;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import logging.Logger;

/**
 * Hands persistent-channel commands to the player that has registered its handler. The player
 * sets {@link #activeHandler} under {@link #LOCK} and notifies waiters on it.
 */
public final class CommandClient {

    /** Answers one command with its reply text. */
    public interface CommandHandler {
        String onCommand(String command, CommandSource source, String remoteIp);
    }

    public static final Object LOCK = new Object();
    /** The registered player's handler, or null; guarded by {@link #LOCK}. */
    public static CommandHandler activeHandler;

    private CommandClient() {
    }

    /**
     * Runs the command on the registered handler on the main thread and waits up to timeoutMs for
     * its reply. Returns null when no player is registered or no reply came in time.
     */
    public static String send(String command, CommandSource source, String fromIp, long timeoutMs) {
        CommandHandler handler;
        synchronized (LOCK) {
            handler = activeHandler;
        }
        if (handler == null) return null;
        // Posting and then waiting from the main thread would block the very loop that must run
        // the task. So on the main thread the handler is called directly, and timeoutMs does not
        // apply.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return handler.onCommand(command, source, fromIp);
        }
        FutureTask<String> task = new FutureTask<>(() -> handler.onCommand(command, source, fromIp));
        new Handler(Looper.getMainLooper()).post(task);
        try {
            // Negative timeouts clamp to 0, which returns null at once unless the task has already
            // finished.
            return task.get(Math.max(0L, timeoutMs), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(false) stops a task that never started from running later. It does not
            // interrupt a task already running, and that task's reply is then dropped.
            task.cancel(false);
            Logger.d("CommandClient no reply in " + timeoutMs + " ms for " + source + " command=" + command);
        } catch (InterruptedException e) {
            task.cancel(false);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Logger.d("CommandClient handler failed for command=" + command + " error=" + e.getCause());
        }
        return null;
    }
}
