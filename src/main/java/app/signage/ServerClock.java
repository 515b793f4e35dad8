/*
 * Provides a process-wide wall clock. After sync it returns the server's epoch plus the monotonic
 * time elapsed since the sync, so it keeps counting across device clock changes. sync records both
 * anchors and the server's zone id in static volatile fields. now and isSynchronized read those
 * fields without locking, and before the first sync every reading comes from
 * System.currentTimeMillis.
 */
package app.signage;

import android.os.SystemClock;

import java.util.TimeZone;

/**
 * Wall clock anchored to elapsedRealtime at sync time, so changes to the device clock after a sync
 * do not move now().
 */
public final class ServerClock {
    public static volatile long serverEpochMillis = 0L;
    public static volatile long elapsedBaseMillis = 0L;
    public static volatile String timeZoneId = TimeZone.getDefault().getID();

    /**
     * Both anchors must be positive, so a sync with serverEpochMs of 0 or less leaves this false
     * and keeps now() on the device clock.
     */
    public static boolean isSynchronized() {
        return serverEpochMillis > 0L && elapsedBaseMillis > 0L;
    }

    public static long now() {
        long epoch = serverEpochMillis;
        long base = elapsedBaseMillis;
        // Falls back to the device clock until synced or when the elapsed base is ahead of now.
        if (epoch <= 0L || base <= 0L) {
            return System.currentTimeMillis();
        }
        long elapsed = SystemClock.elapsedRealtime();
        if (elapsed < base) {
            return System.currentTimeMillis();
        }
        // Example: synced to 1,000,000 at elapsed 5,000; at elapsed 8,000 this returns 1,003,000.
        return epoch + (elapsed - base);
    }

    /**
     * canonicalTimezone must be non-null. A blank value keeps the previous zone.
     */
    public static synchronized void sync(long serverEpochMs, String canonicalTimezone) {
        serverEpochMillis = serverEpochMs;
        elapsedBaseMillis = SystemClock.elapsedRealtime();
        String tz = canonicalTimezone.trim();
        if (!tz.isEmpty()) {
            timeZoneId = tz;
        }
    }
}
