/*
 * A start-only service that shows a low-importance notification and promotes itself to the
 * foreground on every start. From API 26, start uses startForegroundService, which obliges the
 * service to call startForeground soon afterwards. onStartCommand meets that obligation each time.
 */
package com.velrivio.ykdplayer.webrtc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service of type mediaProjection. From Android 10 it must run before the screen
 * capture permission result is turned into a MediaProjection for the WebRTC preview.
 */
public final class MediaProjectionFgService extends Service {
    private static final String CHANNEL_ID = "signage_media_projection";
    /**
     * A fixed id, so repeated starts update one notification instead of adding more.
     */
    private static final int NOTIFICATION_ID = 2301;

    public static void start(Context context) {
        Intent intent = new Intent(context, MediaProjectionFgService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Creating a channel that already exists has no further effect, so this can run on
            // every start.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen capture",
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setContentTitle("Screen capture")
                .setSmallIcon(android.R.drawable.presence_video_online).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The three-argument form with the mediaProjection type exists from API 29. Earlier
            // releases use the untyped call.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until start is called again.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) {
        // Binding returns no interface, so the service can only be started.
        return null;
    }
}
