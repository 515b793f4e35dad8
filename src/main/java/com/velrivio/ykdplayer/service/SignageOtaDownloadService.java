/*
 * Downloads a user-confirmed player update inside a foreground service and reports each step
 * through a notification and state broadcasts. startConfirmed sends the release JSON.
 * onStartCommand drops other actions and any start while a run is active, then hands runConfirmed
 * to a single worker thread. That method creates an update task, downloads it through OtaInstaller
 * with the configured bandwidth limit, and requests installation, mapping each progress state to
 * notification text. A failure is broadcast, queued as an OTA_STATE event when a task exists, and
 * shown. The finally block clears running, removes the foreground notification, reposts the last
 * text as a dismissible one and stops the service.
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
import android.os.IBinder;

import compat.ServiceStarter;

import com.velrivio.ykdplayer.R;
import com.velrivio.ykdplayer.SignageUpdateActivity;

import app.signage.AppUpdater;
import app.signage.EventQueue;
import app.signage.OtaInstaller;
import app.signage.OtaInstallRequester;
import app.signage.OtaStateBroadcaster;
import app.signage.ServerConfig;
import app.signage.SignageStorage;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class SignageOtaDownloadService extends Service {
    private static final String ACTION_DOWNLOAD =
            "com.velrivio.signage.ota.DOWNLOAD_CONFIRMED";

    private static final String EXTRA_RELEASE = "releaseJson";

    private static final String CHANNEL_ID = "signage_manual_ota";

    private static final int NOTIFICATION_ID = 9216;

    /**
     * A single thread means confirmed runs execute one at a time. shutdownNow in onDestroy
     * interrupts a run still in progress.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set on the main thread and cleared on the worker thread, hence volatile. notification() also
     * reads it to decide whether the notification is ongoing.
     */
    private volatile boolean running;

    /**
     * The last text and progress shown, posted again once the foreground notification is removed.
     */
    private volatile String lastText;

    /**
     * Together with lastText and lastIndeterminate, this records what the finally block redraws
     * after stopForeground.
     */
    private volatile int lastProgress;

    private volatile boolean lastIndeterminate;

    /**
     * The application context keeps the started service independent of the caller's lifetime. On O
     * and later the foreground-start path is used, which onCreate satisfies by calling
     * startForeground right away.
     */
    public static void startConfirmed(Context context, JSONObject release) {
        Intent intent = new Intent(context.getApplicationContext(), SignageOtaDownloadService.class)
                .setAction(ACTION_DOWNLOAD)
                .putExtra(EXTRA_RELEASE, release.toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceStarter.startForegroundService(context.getApplicationContext(), intent);
        } else {
            context.getApplicationContext().startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannel();
        // This posts a notification immediately on creation, before any work starts, so the
        // service is promoted to the foreground at once.
        startForeground(NOTIFICATION_ID, notification("准备下载播放器更新", 0, true));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY stops the system from restarting the service with a null intent after
        // it is killed. A second confirmation while running is ignored rather than queued.
        if (intent == null || !ACTION_DOWNLOAD.equals(intent.getAction()) || running) {
            return START_NOT_STICKY;
        }
        // The flag is set before the task is submitted, so an intent arriving before the worker
        // starts is already rejected.
        running = true;
        String releaseJson = intent.getStringExtra(EXTRA_RELEASE);
        executor.execute(() -> runConfirmed(releaseJson));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void runConfirmed(String releaseJson) {
        // The task is declared outside the try so the failure report can carry its taskId and
        // releaseId. If createUpdateTask throws, both ids are empty strings.
        JSONObject task = null;
        try {
            publishSimple("CREATING_TASK", "正在向服务器申请下载","","");
            AppUpdater updater = new AppUpdater(this);
            task = updater.createUpdateTask(new JSONObject(releaseJson));
            SignageStorage storage = new SignageStorage(this);
            EventQueue queue = new EventQueue(this, storage);
            OtaInstaller installer = new OtaInstaller(this, storage, queue);
            // When the config has no bandwidthLimitKbps key, 0 is passed to the installer.
            int limitKbps = ServerConfig.buildServerConfig(this).optInt("bandwidthLimitKbps",0);
            File state = installer.install(
                    task,
                    updater.deviceRegistry.getAccessToken(),
                    limitKbps,
                    progressState -> updateNotification(progressState)
            );
            OtaInstallRequester.requestInstall(this, state, task);
            updateNotification(new JSONObject().put("state", "INSTALL_REQUESTED").put("progress", 100));
        } catch (Exception e) {
            // JSONObject.put can throw, so reporting gets its own try. A failure while reporting
            // is swallowed and the finally block still runs.
            try {
                JSONObject failure = new JSONObject()
                        .put("taskId", task == null ? "" : task.optString("taskId", ""))
                        .put(
                                "releaseId",
                                task == null ? "" : task.optString("releaseId", "")
                        )
                        .put("state", "FAILED")
                        .put("errorCode", "OTA_MANUAL_FLOW_FAILED")
                        .put("errorMessage", safeMessage(e))
                        .put("reportedAt", System.currentTimeMillis());
                OtaStateBroadcaster.broadcastState(this, failure);
                // An event is queued only when a task was created, so failures before task
                // creation are only broadcast and shown.
                if (task != null) {
                    SignageStorage storage = new SignageStorage(this);
                    new EventQueue(this, storage).append("OTA_STATE", failure);
                }
                updateNotification(failure);
            } catch (Exception ignored) {
            }
        } finally {
            // running is cleared first so the reposted notification is built with
            // setOngoing(false) and can be dismissed.
            running = false;
            // stopForeground(true) removes the notification that uses NOTIFICATION_ID, which is
            // why the last text is reposted right after.
            stopForeground(true);
            if (lastText != null) {
                updateNotificationText(lastText, lastProgress, lastIndeterminate);
            }
            stopSelf();
        }
    }

    private void updateNotification(JSONObject status) {
        // A missing progress value becomes 0. For example, DOWNLOADING with progress 42 shows text
        // built from the prefix, 42 and a percent sign, with a determinate bar.
        String state = status.optString("state", "");
        int progress = status.optInt("progress", 0);
        String text;
        boolean indeterminate = false;
        switch (state) {
            case "DOWNLOADING":
                text = ZtlApi.TextBuilder.concat("正在下载播放器更新 ", progress,"%");
                break;
            case "VERIFYING":
                text = "正在校验更新文件";
                indeterminate = true;
                break;
            case "WAITING_INSTALL":
                text = "更新文件已校验";
                break;
            case "INSTALL_REQUESTED":
                text = "请在安卓界面确认安装";
                break;
            case "FAILED":
                text = "播放器更新失败";
                break;
            // This covers any state not listed above, including an empty state, and shows a
            // preparing message with an indeterminate bar.
            default:
                text = "正在准备播放器更新";
                indeterminate = true;
                break;
        }
        updateNotificationText(text, progress, indeterminate);
    }

    private void updateNotificationText(String text, int progress, boolean indeterminate) {
        // The values are stored before the manager lookup, so the finally block can repost them
        // even if the manager is null.
        lastText = text;
        lastProgress = progress;
        lastIndeterminate = indeterminate;
        NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, notification(text, progress, indeterminate));
        }
    }

    private void ensureChannel() {
        // Notification channels exist only from O onward. Older builders ignore CHANNEL_ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "播放器软件更新",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    private Notification notification(String text, int progress, boolean indeterminate) {
        Intent intent = new Intent(this, SignageUpdateActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every update.
        // FLAG_IMMUTABLE is added only from M onward.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return builder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("YKD Signage 软件更新")
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(running)
                .setProgress(100, Math.max(0, Math.min(100, progress)), indeterminate)
                .build();
    }

    /**
     * Broadcasts a state without task ids and shows its text at progress 0 with an indeterminate
     * bar. It does not go through updateNotification.
     */
    private void publishSimple(
            String state,
            String text,
            String errorCode,
            String errorMessage
    ) {
        try {
            JSONObject status = new JSONObject()
                    .put("state", state)
                    .put("errorCode", errorCode)
                    .put("errorMessage", errorMessage)
                    .put("reportedAt", System.currentTimeMillis());
            OtaStateBroadcaster.broadcastState(this, status);
            updateNotificationText(text, 0, true);
        } catch (Exception ignored) {
        }
    }

    /**
     * A null or blank message falls back to the exception's simple class name, such as
     * IllegalStateException. Longer messages are cut to their first 240 characters.
     */
    private static String safeMessage(Exception exception) {
        String message = exception.getMessage();
        if (message == null || message.trim().length() == 0) {
            return exception.getClass().getSimpleName();
        }
        return message.length() > 240 ? message.substring(0, 240) : message;
    }
}
