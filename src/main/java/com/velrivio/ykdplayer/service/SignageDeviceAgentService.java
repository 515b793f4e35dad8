/*
 * Runs the signage device agent as a foreground service when a server connection is configured and
 * auto-connect is on. onCreate creates and starts a SignageAgent unless the service was restarted
 * too often, watches default-network changes, and queues delayed work on the main handler. Network
 * changes are debounced into a single delayed reload, and a reload start command asks the agent to
 * reconnect. The public static run* methods forward to private methods so that code holding a
 * service reference can trigger them. onDestroy cancels all queued work, unregisters the network
 * callback, and shuts down the agent's socket and executors.
 */
package com.velrivio.ykdplayer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import compat.ServiceStarter;

import com.blankj.utilcode.util.ActivityUtils;
import com.velrivio.ykdplayer.R;
import com.velrivio.ykdplayer.SignagePlaybackActivity;
import com.velrivio.ykdplayer.utils.PlayerGlobalSettings;

import app.fakepower.FakePowerRuntime;

import app.signage.PlayerStatus;
import app.signage.PublishTaskManager;
import app.signage.ServerConfig;
import app.signage.SignageAgent;

import logging.Logger;

import org.json.JSONObject;

public class SignageDeviceAgentService extends Service {

    private static final String CHANNEL_ID = "signage_device_agent";
    private static final int NOTIFICATION_ID = 9205;
    private static final String ACTION_RELOAD = "com.velrivio.signage.signage.RELOAD";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;
    private SignageAgent agent;
    /**
     * Holds the last seen network description. It starts empty, so the first callback with a
     * non-empty signature always counts as a change.
     */
    private String networkSignature = "";
    private final Runnable networkReload = new SignageServiceActionRunnable(this, 0);

    public static void startIfConfigured(Context context) {
        try {
            JSONObject config = ServerConfig.buildServerConfig(context);
            // Both flags must hold. A missing autoConnect counts as enabled, while a missing
            // configured flag counts as not configured.
            if (config.optBoolean("configured", false) && config.optBoolean("autoConnect", true)) {
                Intent intent = new Intent(context.getApplicationContext(), SignageDeviceAgentService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ServiceStarter.startForegroundService(context.getApplicationContext(), intent);
                else context.getApplicationContext().startService(intent);
            }
        } catch (Exception e) {
            ZtlApi.TextBuilder.log(e, ZtlApi.TextBuilder.of("start signage agent failed: "));
        }
    }

    public static void reload(Context context) {
        try {
            JSONObject config = ServerConfig.buildServerConfig(context);
            if (config.optBoolean("configured", false) && config.optBoolean("autoConnect", true)) {
                Intent intent = new Intent(context.getApplicationContext(), SignageDeviceAgentService.class).setAction(ACTION_RELOAD);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ServiceStarter.startForegroundService(context.getApplicationContext(), intent);
                else context.getApplicationContext().startService(intent);
            } else {
                // When the agent should not run, the service is stopped. The status becomes
                // DISABLED if the connection is configured but auto-connect is off, and
                // UNCONFIGURED otherwise.
                context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), SignageDeviceAgentService.class));
                PlayerStatus.INSTANCE.setConnectionState(config.optBoolean("configured", false) ? PlayerStatus.ConnectionState.DISABLED : PlayerStatus.ConnectionState.UNCONFIGURED, null);
            }
        } catch (Exception e) {
            ZtlApi.TextBuilder.log(e, ZtlApi.TextBuilder.of("reload signage agent failed: "));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground comes before the guard check because a service started in the foreground
        // must call it even if it stops right away.
        startForeground(NOTIFICATION_ID, notification());
        if (!allowAgentStart()) {
            // Only the agent is refused here, and the reason is recorded as the last error.
            PlayerStatus.INSTANCE.setLastError("AGENT_RESTART_GUARD", "device agent restarted too frequently; local playback remains active");
            stopSelf();
            return;
        }
        try {
            agent = new SignageAgent(this);
            agent.start();
            monitorNetworkChanges();
            handler.postDelayed(new ServiceTargetDispatchRunnable(this, 0), 1500L);
            // Clear the restart guard once the agent has been running for ten minutes.
            handler.postDelayed(new SignageServiceActionRunnable(this, 1), 10 * 60_000L);
        } catch (Exception e) {
            PlayerStatus.INSTANCE.setLastError("AGENT_START_FAILED", e.getMessage());
            Logger.d("signage agent creation failed: " + e.getMessage());
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A plain start does nothing more, because onCreate already started the agent. Only the
        // reload action asks the agent to reconnect, and only when the agent exists.
        if (agent != null && intent != null && ACTION_RELOAD.equals(intent.getAction())) {
            agent.scheduleConnect();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // This removes every queued runnable, including the ten-minute guard clear, so a service
        // destroyed before then keeps its start count.
        handler.removeCallbacksAndMessages(null);
        if (connectivity != null && networkCallback != null) {
            try {
                connectivity.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        if (agent != null) {
            // The agent is marked stopped before its socket is closed and its publish, resource
            // and scheduler executors are shut down.
            agent.stopped = true;
            agent.closeSocket(true);
            PublishTaskManager taskManager = agent.taskQueue;
            taskManager.publishExecutor.shutdownNow();
            taskManager.resourceExecutor.shutdownNow();
            agent.scheduler.shutdownNow();
        }
        agent = null;
        super.onDestroy();
    }

    private void restoreExpectedPlayback() {
        boolean playbackExpected = getApplicationContext().getSharedPreferences("signage_playback_recovery", MODE_PRIVATE)
                .getBoolean("playback_expected", false);
        boolean startupAutoplayEnabled = PlayerGlobalSettings.isStartupAutoplayEnabled(this);
        boolean playbackAllowed = FakePowerRuntime.isNormal();
        // Playback is restored only when it was expected before the restart, startup autoplay is
        // on, and fake power is in its normal state.
        if (!(playbackExpected && startupAutoplayEnabled && playbackAllowed)) return;
        try {
            // Skipped when the playback activity is already on top, so no second instance is
            // launched.
            if (ActivityUtils.getTopActivity() instanceof SignagePlaybackActivity) return;
            startActivity(new Intent(this, SignagePlaybackActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            Logger.d("signage playback restored after process restart");
        } catch (Throwable e) {
            Logger.d(ZtlApi.TextBuilder.of("signage playback restore failed: ").append(e.getMessage()).toString());
        }
    }

    private boolean allowAgentStart() {
        SharedPreferences prefs = getSharedPreferences("signage_agent_guard", MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long windowStart = prefs.getLong("windowStart", 0L);
        int starts = prefs.getInt("starts", 0);
        // The counting window restarts when none is stored, when more than five minutes have
        // passed, or when the clock has gone backwards.
        if (windowStart <= 0 || now - windowStart > 5 * 60_000L || now < windowStart) {
            windowStart = now;
            starts = 0;
        }
        starts += 1;
        // commit writes synchronously, so the new count is stored before the agent is started.
        prefs.edit().putLong("windowStart", windowStart).putInt("starts", starts).commit();
        // Example: five starts within five minutes are allowed. The sixth makes starts equal to 6
        // and is refused until the window expires or the guard is cleared.
        return starts <= 5;
    }

    public static void runClearStartGuard(SignageDeviceAgentService service) {
        service.clearStartGuard();
    }

    public static void runRestoreExpectedPlayback(SignageDeviceAgentService service) {
        service.restoreExpectedPlayback();
    }

    public static void runRefreshAgent(SignageDeviceAgentService service) {
        service.refreshAgent();
    }

    public static void runApplyNetworkSignature(SignageDeviceAgentService service, String signature) {
        service.applyNetworkSignature(signature);
    }

    private void handleNetworkSignature(String signature) {
        // Callbacks are not handled on the thread that delivers them; the work is posted to the
        // main handler instead.
        handler.post(new ResponseDispatchTask(this, signature, 1));
    }

    private void applyNetworkSignature(String signature) {
        // Example: several link changes within one second each repost networkReload, so it runs
        // once, one second after the last new signature. A repeated signature is ignored.
        if (signature.equals(networkSignature)) return;
        networkSignature = signature;
        handler.removeCallbacks(networkReload);
        handler.postDelayed(networkReload, 1000L);
    }

    private void refreshAgent() {
        if (agent != null) agent.scheduleConnect();
    }

    private void clearStartGuard() {
        getSharedPreferences("signage_agent_guard", MODE_PRIVATE).edit().clear().apply();
    }

    private void monitorNetworkChanges() {
        // Default-network callbacks require N or later, so older versions watch no network
        // changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivity == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { handleNetworkSignature("available:" + network); }
            @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
                // Including the link addresses means an address change produces a new signature
                // even on the same network.
                handleNetworkSignature("link:" + network + ":" + properties.getLinkAddresses());
            }
        };
        connectivity.registerDefaultNetworkCallback(networkCallback);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "信息发布设备代理", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        // Builders before O take no channel id.
        Notification.Builder notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return notification.setSmallIcon(R.mipmap.ic_launcher).setContentTitle("信息发布终端").setContentText("设备连接与发布服务正在运行").setOngoing(true).build();
    }
}
