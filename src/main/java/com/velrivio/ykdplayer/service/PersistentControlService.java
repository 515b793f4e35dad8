/*
 * Keeps local command control reachable as a foreground service. It listens for commands over both
 * UDP and TCP on one configurable port, passes each to the player through CommandClient, and
 * launches the playback activity when no player answers. ensureReceivers creates whichever
 * receiver is missing; on lost network, a failed bind or a receiver error it tears down and
 * retries three seconds later on the main thread. UDP commands run one at a time on a single
 * dispatch thread and their replies go back as UDP feedback, while TCP replies are returned to the
 * receiver directly.
 */
package com.velrivio.ykdplayer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import command.CommandClient;
import command.CommandSource;
import command.TcpAcceptLoop;
import command.TcpCommandReceiver;
import command.UdpCommandReceiver;
import command.UdpFeedbackSender;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.velrivio.ykdplayer.R;
import com.velrivio.ykdplayer.SignagePlaybackActivity;
import com.velrivio.ykdplayer.utils.Constants;

import app.fakepower.FakePowerRuntime;

import logging.Logger;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PersistentControlService extends Service {

    private static final String CHANNEL_ID = "ykdplayer_persistent_control";
    private static final int NOTIFICATION_ID = 18620;
    private static final long COMMAND_TIMEOUT_MS = 5000L;
    private static final long PLAYER_START_TIMEOUT_MS = 10000L;
    private static final long RECEIVER_RETRY_DELAY_MS = 3000L;

    /**
     * Set in onCreate and cleared in onDestroy. sendUdpFeedback reads it without locking, which
     * lets other code send feedback through the live receiver.
     */
    private static volatile PersistentControlService runningInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread dispatches UDP commands in arrival order, and a slow player wake-up never
     * blocks the UDP receive thread.
     */
    private final ExecutorService commandExecutor = Executors.newSingleThreadExecutor(PersistentControlService::createDispatchThread);
    private UdpCommandReceiver udpCommandReceiver;
    private TcpCommandReceiver tcpCommandReceiver;
    /**
     * -1 means no receivers are bound, so ensureReceivers does not treat the first port it reads
     * as a port change.
     */
    private int listeningPort = -1;

    private final Runnable retryReceiversRunnable = new Runnable() {
        @Override
        public void run() {
            ensureReceivers();
        }
    };

    public static void start(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, PersistentControlService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    public static boolean sendUdpFeedback(String targetIp, String reply) {
        PersistentControlService service = runningInstance;
        // true only means a live service took the request. The feedback is still dropped silently
        // when there is no UDP receiver or the reply is null or empty.
        if (service == null) return false;
        service.sendUdpFeedbackInternal(targetIp, reply);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningInstance = this;
        // This runs on every creation, so a service launched through startForegroundService always
        // satisfies the platform's foreground requirement.
        startForeground(NOTIFICATION_ID, buildNotification());
        Logger.d("PersistentControlService created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureReceivers();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The reference is cleared only if it still points at this instance, so an older
        // instance's teardown never wipes a newer one.
        if (runningInstance == this) {
            runningInstance = null;
        }
        mainHandler.removeCallbacks(retryReceiversRunnable);
        stopReceivers();
        // shutdownNow interrupts a dispatch that is waiting for the player, and that dispatch then
        // returns the start-timeout error.
        commandExecutor.shutdownNow();
        Logger.d("PersistentControlService destroyed");
        super.onDestroy();
    }

    private synchronized void ensureReceivers() {
        // Any pending retry is dropped first, so at most one retry is queued whether this call
        // comes from a start command or from the retry itself.
        mainHandler.removeCallbacks(retryReceiversRunnable);
        if (!NetworkUtils.isConnected()) {
            Logger.d("PersistentControlService network unavailable, retry pending");
            scheduleReceiverRetry();
            return;
        }

        // The port is read from preferences, with 55666 as the default. Reading it on every pass
        // lets a changed setting take effect on the next start command or retry.
        int port = SPUtils.getInstance().getInt(Constants.SP_UDP_PORT, 55666);
        // Example: if the receivers are bound on 55666 and the preference now says 6000, both
        // receivers are stopped here and rebuilt on 6000 below.
        if (listeningPort != -1 && listeningPort != port) {
            Logger.d("PersistentControlService port changed " + listeningPort + " -> " + port);
            stopReceivers();
        }
        listeningPort = port;

        if (udpCommandReceiver == null) {
            try {
                String localIp = NetworkUtils.getIPAddress(true);
                UdpCommandReceiver receiver = new UdpCommandReceiver(localIp, port, new UdpCommandReceiver.UdpCommandListener() {
                    @Override
                    public void onCommand(String command, String fromIp) {
                        // The receive thread only queues the work. The dispatch can take about
                        // twenty seconds in the worst case: 5 s for the first send, 10 s for the
                        // player to start, and 5 s for the resend.
                        commandExecutor.execute(() -> {
                            String reply = dispatchOrWakePlayer(command, CommandSource.UDP, fromIp);
                            sendUdpFeedbackInternal(fromIp, reply);
                        });
                    }

                    @Override
                    public void onError(Throwable error) {
                        // An error on either side stops both receivers, and the retry then
                        // rebuilds both on the current port.
                        Logger.d(ZtlApi.TextBuilder.of("persistent UDP receiver error: ").append(error != null ? error.getMessage() : "").toString());
                        stopReceivers();
                        scheduleReceiverRetry();
                    }
                });
                receiver.start();
                udpCommandReceiver = receiver;
            } catch (Throwable e) {
                udpCommandReceiver = null;
                Logger.d("PersistentControlService UDP bind failed port=" + port + " error=" + e.getMessage());
            }
        }

        if (tcpCommandReceiver == null) {
            try {
                TcpCommandReceiver receiver = new TcpCommandReceiver(port, new TcpCommandReceiver.TcpCommandListener() {
                    @Override
                    public String onCommand(String command, String fromIp) {
                        return dispatchOrWakePlayer(command, CommandSource.TCP, fromIp);
                    }

                    @Override
                    public void onError(Throwable error) {
                        Logger.d(ZtlApi.TextBuilder.of("persistent TCP receiver error: ").append(error != null ? error.getMessage() : "").toString());
                        stopReceivers();
                        scheduleReceiverRetry();
                    }
                });
                ServerSocket serverSocket = receiver.serverSocket;
                // The server socket is bound and the accept loop started here only if the receiver
                // has no open socket. A port already in use throws, which leaves
                // tcpCommandReceiver null for the retry.
                if (serverSocket == null || serverSocket.isClosed()) {
                    receiver.serverSocket = new ServerSocket(port);
                    receiver.running = true;
                    receiver.acceptThread = new Thread(new TcpAcceptLoop(receiver), "tcp-command-receiver");
                    receiver.acceptThread.start();
                }
                tcpCommandReceiver = receiver;
                Logger.d("PersistentControlService TCP listening on " + port);
            } catch (Throwable e) {
                tcpCommandReceiver = null;
                Logger.d("PersistentControlService TCP bind failed port=" + port + " error=" + e.getMessage());
            }
        }

        // After a partial setup, the receiver that worked is kept and only the missing one is
        // retried, because ensureReceivers skips receivers that are not null.
        if (udpCommandReceiver == null || tcpCommandReceiver == null) {
            scheduleReceiverRetry();
        } else {
            Logger.d("PersistentControlService CMD ready UDP/TCP port=" + port);
        }
    }

    private String dispatchOrWakePlayer(String command, CommandSource source, String fromIp) {
        // Commands blocked in the fake power state get an empty reply. sendUdpFeedbackInternal
        // drops empty replies, so UDP senders receive nothing, while TCP gets an empty string.
        if (!FakePowerRuntime.isCommandAllowed(command)) {
            Logger.d("PersistentControlService silently ignored " + source
                    + " command during fake power state=" + FakePowerRuntime.getStateName()
                    + " command=" + command);
            return "";
        }
        String reply = CommandClient.send(command, source, fromIp, COMMAND_TIMEOUT_MS);
        // A null reply is treated as no player answering, so the player activity is launched and
        // the command is sent again once a handler registers.
        if (reply != null) return reply;

        Logger.d("PersistentControlService wake player for " + source + " command=" + command);
        startPlayerActivity();
        long deadline = SystemClock.elapsedRealtime() + PLAYER_START_TIMEOUT_MS;
        long waitMs = Math.max(0, PLAYER_START_TIMEOUT_MS);
        boolean playerReady;
        // Wait until the player has registered its session or the timeout runs out.
        synchronized (CommandClient.LOCK) {
            boolean interrupted = false;
            // wait can return early on a notify or spuriously, so the remaining time is recomputed
            // from the fixed deadline. The loop ends once activeHandler is set or the ten seconds
            // are used up.
            while (CommandClient.activeHandler == null && waitMs > 0) {
                try {
                    CommandClient.LOCK.wait(waitMs);
                } catch (InterruptedException ignored) {
                    // The interrupt flag is restored and the wait abandoned, and the caller gets
                    // the start-timeout error.
                    Thread.currentThread().interrupt();
                    interrupted = true;
                    break;
                }
                waitMs = deadline - SystemClock.elapsedRealtime();
            }
            playerReady = !interrupted && CommandClient.activeHandler != null;
        }
        if (!playerReady) {
            Logger.d("PersistentControlService player start timeout command=" + command);
            return "ERR:PLAYER START TIMEOUT;";
        }
        reply = CommandClient.send(command, source, fromIp, COMMAND_TIMEOUT_MS);
        // If there is still no reply after the player registered, a not-ready error is returned
        // instead of null, so callers always receive a string.
        return reply != null ? reply : "ERR:PLAYER NOT READY;";
    }

    private synchronized void sendUdpFeedbackInternal(String targetIp, String reply) {
        if (udpCommandReceiver == null || reply == null || reply.isEmpty()) {
            return;
        }
        if (targetIp != null && !targetIp.trim().isEmpty()) {
            // The target is written onto the shared receiver before the sender thread starts. A
            // blank target keeps the previous feedback host.
            udpCommandReceiver.feedbackHost = targetIp.trim();
        }
        // Each reply is sent on its own short-lived thread, so the caller never blocks on the
        // network.
        new Thread(new UdpFeedbackSender(udpCommandReceiver, reply), "udp-command-feedback").start();
    }

    private void startPlayerActivity() {
        try {
            Intent intent = new Intent(this, SignagePlaybackActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } catch (Throwable e) {
            Logger.d(ZtlApi.TextBuilder.of("PersistentControlService start player failed: ").append(e.getMessage()).toString());
        }
    }

    private synchronized void stopReceivers() {
        UdpCommandReceiver udpReceiver = udpCommandReceiver;
        if (udpReceiver != null) {
            // Each receiver is stopped by clearing running, interrupting its thread and closing
            // its socket. Closing the socket is what unblocks a thread stuck in receive or accept.
            udpReceiver.running = false;
            Thread receiveThread = udpReceiver.receiveThread;
            if (receiveThread != null) {
                receiveThread.interrupt();
                udpReceiver.receiveThread = null;
            }
            DatagramSocket socket = udpReceiver.socket;
            if (socket != null) {
                socket.close();
                udpReceiver.socket = null;
            }
            udpCommandReceiver = null;
        }
        TcpCommandReceiver tcpReceiver = tcpCommandReceiver;
        if (tcpReceiver != null) {
            tcpReceiver.running = false;
            Thread acceptThread = tcpReceiver.acceptThread;
            if (acceptThread != null) {
                acceptThread.interrupt();
                tcpReceiver.acceptThread = null;
            }
            ServerSocket serverSocket = tcpReceiver.serverSocket;
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Exception ignored) {
                }
                tcpReceiver.serverSocket = null;
            }
            tcpCommandReceiver = null;
        }
        // Resetting the port means the next ensureReceivers treats whatever port is configured as
        // a fresh start rather than a change.
        listeningPort = -1;
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on O and later. Minimum importance keeps the ongoing
        // notification as unobtrusive as the platform allows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "YKDPlayer control",
                    NotificationManager.IMPORTANCE_MIN
            );
            channel.setDescription("Keeps local CMD and serial wake control available");
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, SignagePlaybackActivity.class);
        // FLAG_IMMUTABLE is only added from M onward. Tapping the notification opens the playback
        // activity.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("YKDPlayer")
                .setContentText("CMD control service is running")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_MIN)
                .build();
    }

    private static Thread createDispatchThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "persistent-control-dispatch");
        // The thread is a daemon, so the dispatch thread alone does not keep the process alive.
        thread.setDaemon(true);
        return thread;
    }

    private void scheduleReceiverRetry() {
        // Removing before posting keeps a single pending retry, so repeated failures do not stack
        // callbacks.
        mainHandler.removeCallbacks(retryReceiversRunnable);
        mainHandler.postDelayed(retryReceiversRunnable, RECEIVER_RETRY_DELAY_MS);
    }
}
