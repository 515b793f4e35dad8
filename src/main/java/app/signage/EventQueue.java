/*
 * Keeps a durable event log as one JSON file per event, named by a rising cursor, with the cursor
 * bookkeeping held in SharedPreferences. append writes the file, then advances next_cursor, and
 * every 128th event it trims the oldest files. acknowledge deletes files up to the acknowledged
 * cursor and moves ack_cursor and first_retained_cursor forward. Files below first_retained_cursor
 * are treated as already gone.
 */
package app.signage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventQueue {
    private static final long MAX_EVENT_FILES = 50_000L;

    private static final long MAX_EVENT_BYTES = 64L * 1024L * 1024L;

    public final SignageStorage store;

    public final SharedPreferences prefs;

    public EventQueue(Context c, SignageStorage s) {
        store = s;
        prefs = c.getApplicationContext().getSharedPreferences("signage_event_queue", Context.MODE_PRIVATE);
    }

    public synchronized JSONObject append(String type, JSONObject payload) throws IOException, JSONException {
        // The cursor is never below 1, and it defaults to 1 on first use.
        long cursor = Math.max(1L, prefs.getLong("next_cursor", 1L));
        JSONObject e = new JSONObject();
        e.put("schemaVersion", "1.0");
        e.put("eventId", UUID.randomUUID().toString());
        e.put("cursor", cursor);
        e.put("type", type == null ? "UNKNOWN" : type);
        e.put("createdAt", ServerClock.now());
        e.put("payload", payload == null ? new JSONObject() : payload);
        // Zero-padding to 20 digits makes name order match numeric order, for example cursor 42
        // becomes 00000000000000000042.json. The name sort in trimQueue depends on this.
        File f = SignageStorage.resolveInside(store.eventDir, String.format(Locale.US, "%020d.json", cursor));
        SignageStorage.writeJson(f, e);
        // The file is written before the cursor is saved. If the commit fails, the next append
        // reuses the same cursor and overwrites that file.
        if (!prefs.edit().putLong("next_cursor", cursor + 1L).commit()) {
            throw new IllegalStateException("event cursor could not be persisted");
        }
        long first = getFirstRetainedCursor(cursor);
        // If no retained file was found, the fallback value of cursor + 1 is replaced by this
        // event's cursor.
        if (first > cursor) {
            prefs.edit().putLong("first_retained_cursor", cursor).commit();
        }
        // Trim the queue once every 128 appended events.
        if ((cursor & 127L) == 0L) trimQueue(cursor);
        return e;
    }

    public synchronized void acknowledge(long requestedCursor) {
        long ack = prefs.getLong("ack_cursor", 0L);
        long last = Math.max(0L, prefs.getLong("next_cursor", 1L) - 1L);
        // A request past the last issued cursor is clamped, for example next_cursor 10 with a
        // request of 20 gives 9. Requests at or below the current ack are ignored.
        long requested = Math.min(requestedCursor, last);
        if (requested <= ack) return;

        long first = getFirstRetainedCursor(last);
        File root = store.eventDir;
        if (root != null && requested > ack) {
            // Cursors that were already acknowledged or trimmed are not probed again.
            long start = Math.max(ack + 1L, Math.max(1L, first));
            for (long candidate = start; candidate <= requested; candidate++) {
                File file = cursorFile(root, candidate);
                if (file.isFile()) file.delete();
            }
        }
        prefs.edit()
           .putLong("ack_cursor", requested)
           .putLong("first_retained_cursor", Math.max(first, requested + 1L))
           .commit();
        PlayerStatus.INSTANCE.markHeartbeat(requested);
    }

    public synchronized long getAckCursor() {
        return prefs.getLong("ack_cursor", 0L);
    }

    /**
     * Returns the stored value if there is one. Otherwise it finds the smallest cursor in 1..last
     * among the files, falls back to last + 1, and stores the result.
     */
    public final long getFirstRetainedCursor(long last) {
        if (prefs.contains("first_retained_cursor")) {
            return Math.max(1L, prefs.getLong("first_retained_cursor", 1L));
        }
        long first = last + 1L;
        File[] files = store.eventDir == null ? null : store.eventDir.listFiles(JsonFileFilter.secondaryJsonFilter);
        if (files != null) {
            for (File file : files) {
                long c = parseCursor(file);
                // Names that fail to parse yield Long.MAX_VALUE and are skipped by the range
                // check.
                if (c >= 1L && c <= last) first = Math.min(first, c);
            }
        }
        first = Math.max(1L, first);
        prefs.edit().putLong("first_retained_cursor", first).commit();
        return first;
    }

    public final void trimQueue(long last) {
        // Deletes the oldest event files while the queue exceeds its file count or byte budget.
        File[] files = store.eventDir.listFiles(JsonFileFilter.primaryJsonFilter);
        if (files == null || files.length == 0) return;
        Arrays.sort(files, Comparator.comparing(File::getName));
        long bytes = 0L;
        for (File file : files) bytes += Math.max(0L, file.length());
        int index = 0;
        // Stops once both limits are met or every file has been tried. A failed delete leaves the
        // byte count unchanged.
        while ((files.length - index > MAX_EVENT_FILES || bytes > MAX_EVENT_BYTES) && index < files.length) {
            File file = files[index++];
            long length = file.length();
            if (file.delete()) bytes = Math.max(0L, bytes - length);
        }
        // Recomputed from the files that survived. If none are left, it becomes last + 1.
        long first = last + 1L;
        for (File file : files) {
            if (!file.isFile()) continue;
            long c = parseCursor(file);
            if (c >= 1L && c <= last) first = Math.min(first, c);
        }
        prefs.edit().putLong("first_retained_cursor", Math.max(1L, first)).commit();
    }

    public static long parseCursor(File file) {
        try {
            String name = file.getName();
            // A name shorter than ".json" or one that is not numeric throws, and the exception is
            // caught.
            return Long.parseLong(name.substring(0, name.length() - ".json".length()));
        } catch (Exception ignored) {
            return Long.MAX_VALUE;
        }
    }

    public static File cursorFile(File root, long cursor) {
        return new File(root, String.format(Locale.US, "%020d.json", cursor));
    }
}
