/*
 * Holds one publish target, parsed from a server body or from stored JSON, along with the state,
 * error text and download progress that change as it moves through its states. fromJson stamps
 * createdAt and updatedAt with the server clock before the shared private constructor reads them,
 * so a new task never takes its times from the body. fromStoredJson runs the same constructor and
 * then restores the mutable fields that toJson writes. Mutators and most readers lock the
 * instance, and every change moves updatedAt and updateSequence forward so a newer snapshot can be
 * told from an older one.
 */
package app.signage;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One publish task: a desired program revision (or rotation insertion) taken from the server
 * through download, verification and activation. Stored by OtaTaskStore as tasks/<taskId>.json;
 * mutable fields are guarded by the task's own lock.
 */
public final class PublishTask {

    /** RECEIVED → DOWNLOADING → VERIFYING → READY → ACTIVATING → ACTIVE, or FAILED / CANCELLED / EXPIRED. */
    public enum TaskState { RECEIVED, DOWNLOADING, VERIFYING, READY, ACTIVATING, ACTIVE, FAILED, CANCELLED, EXPIRED }

    public enum ActivationPolicy { IMMEDIATE, AT_TIME }

    public final String taskId;
    public final String programId;
    public final long revision;
    public final String manifestUrl;
    public final String totalHash;
    public final ActivationPolicy activationPolicy;
    /**
     * Epoch milliseconds after toMillis; 0 when the body has no activateAt.
     */
    public final long activateAt;
    /**
     * 0 means the task never expires; isExpiredAt only looks at positive values.
     */
    public final long expiresAt;
    public final int priority;
    public final boolean bypassDownloadWindow;
    /**
     * null both when the key is absent and when it holds an empty object, so callers only need to
     * check for null.
     */
    public final JSONObject fallbackTarget;
    public final String supersedesTaskId;
    public final String insertionId;
    public final String purpose;
    public final long desiredStateVersion;
    public final long createdAt;

    /**
     * Changed through transitionTo or supersede so that errorCode, updatedAt and updateSequence
     * change with it.
     */
    public TaskState state = TaskState.RECEIVED;
    public String errorCode = "";
    public String message = "";
    public String supersededByTaskId = "";
    public long updatedAt;
    /**
     * Incremented by every setErrorDetails and updateProgress call, including a call that leaves
     * the state unchanged.
     */
    public long updateSequence;
    public int totalResources;
    public int doneResources;
    public long totalBytes;
    public long downloadedBytes;
    /**
     * Smoothed download rate in bytes per second; 0 until two progress updates less than a minute
     * apart have been seen.
     */
    public long bytesPerSecond;
    public long etaSeconds;
    /**
     * Server time of the last updateProgress; 0 means none yet, so the first update records bytes
     * but no rate.
     */
    public long progressAt;

    private PublishTask(JSONObject json, long now) throws JSONException {
        // The id goes through requireSafeId before any other field is read; a missing id reaches
        // it as the empty string.
        taskId = SignageStorage.requireSafeId(json.optString("taskId", ""), "taskId");
        programId = json.optString("programId", "").trim();
        revision = json.optLong("revision", 0L);
        manifestUrl = json.optString("manifestUrl", "").trim();
        totalHash = json.optString("totalHash", "").trim().toLowerCase(Locale.US);
        // valueOf throws IllegalArgumentException for an unknown policy name, which is not a
        // JSONException and so is not covered by the declared throws clause.
        activationPolicy = ActivationPolicy.valueOf(
                json.optString("activationPolicy", "IMMEDIATE").trim().toUpperCase(Locale.US));
        // Both times accept seconds or milliseconds: 1_700_000_000 becomes 1_700_000_000_000, and
        // a value already in milliseconds is kept.
        activateAt = toMillis(json.optLong("activateAt", 0L));
        expiresAt = toMillis(json.optLong("expiresAt", 0L));
        // An absent priority defaults to 10, which is below the bypass threshold.
        priority = json.optInt("priority", 10);
        // Priority 250 or above bypasses the download window, as in the desired state.
        bypassDownloadWindow = json.optBoolean("bypassDownloadWindow", false) || priority >= 250;
        JSONObject fallback = json.optJSONObject("fallbackTarget");
        // Copied through its string form so later edits to the source JSON do not reach this task.
        fallbackTarget = fallback == null || fallback.length() == 0 ? null : new JSONObject(fallback.toString());
        supersedesTaskId = json.optString("supersedesTaskId", "").trim();
        insertionId = json.optString("insertionId", "").trim();
        purpose = json.optString("purpose", "").trim().toUpperCase(Locale.US);
        desiredStateVersion = json.optLong("desiredStateVersion", 0L);
        // These defaults only take effect for stored JSON; fromJson always supplies both keys.
        createdAt = json.optLong("createdAt", now);
        updatedAt = json.optLong("updatedAt", now);
    }

    /** A new task from a server target: state RECEIVED, progress and errors empty. */
    public static PublishTask fromJson(JSONObject body) throws JSONException {
        long now = ServerClock.now();
        // Copying the body keeps the timestamp puts below from modifying the caller's object.
        JSONObject target = new JSONObject(body.toString());
        target.put("createdAt", now).put("updatedAt", now);
        return new PublishTask(target, now);
    }

    /** A task as written by toJson, with its state, error and progress. */
    public static PublishTask fromStoredJson(JSONObject json) throws JSONException {
        PublishTask task = new PublishTask(json, ServerClock.now());
        // The state name must match exactly, because unlike activationPolicy it is neither trimmed
        // nor upper-cased; an unknown name throws IllegalArgumentException.
        task.state = TaskState.valueOf(json.optString("state", "RECEIVED"));
        task.errorCode = json.optString("errorCode", "");
        task.message = json.optString("message", "");
        task.supersededByTaskId = json.optString("supersededByTaskId", "");
        task.updateSequence = json.optLong("updateSequence", 0L);
        task.totalResources = json.optInt("totalResources", 0);
        task.doneResources = json.optInt("doneResources", 0);
        task.totalBytes = json.optLong("totalBytes", 0L);
        task.downloadedBytes = json.optLong("downloadedBytes", 0L);
        task.bytesPerSecond = json.optLong("bytesPerSecond", 0L);
        task.etaSeconds = json.optLong("etaSeconds", 0L);
        task.progressAt = json.optLong("progressAt", 0L);
        return task;
    }

    /**
     * Synchronized so the mutable fields form one consistent snapshot. A null fallbackTarget
     * removes the key under org.json put semantics, and reading it back gives null again.
     * "progress" is derived and fromStoredJson does not read it back.
     */
    public synchronized JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("taskId", taskId).put("programId", programId).put("revision", revision)
                .put("manifestUrl", manifestUrl).put("totalHash", totalHash)
                .put("activationPolicy", activationPolicy.name()).put("activateAt", activateAt)
                .put("expiresAt", expiresAt).put("priority", priority)
                .put("bypassDownloadWindow", bypassDownloadWindow)
                .put("fallbackTarget", fallbackTarget == null ? null : new JSONObject(fallbackTarget.toString()))
                .put("supersedesTaskId", supersedesTaskId).put("supersededByTaskId", supersededByTaskId)
                .put("insertionId", insertionId).put("purpose", purpose)
                .put("desiredStateVersion", desiredStateVersion)
                .put("state", state.name()).put("errorCode", errorCode).put("message", message)
                .put("createdAt", createdAt).put("updatedAt", updatedAt).put("updateSequence", updateSequence)
                .put("totalResources", totalResources).put("doneResources", doneResources)
                .put("totalBytes", totalBytes).put("downloadedBytes", downloadedBytes)
                .put("bytesPerSecond", bytesPerSecond).put("etaSeconds", etaSeconds)
                .put("progressAt", progressAt).put("progress", getProgressPercent());
    }

    /** Values below 10^10 are seconds. */
    private static long toMillis(long value) {
        // 0 and negative values pass through unchanged, so "unset" stays 0 after conversion.
        return value > 0L && value < 10_000_000_000L ? value * 1000L : value;
    }

    /** Terminal states are followed only by OtaTaskStore's ACTIVE → EXPIRED exception. */
    public static int stateRank(TaskState state) {
        // Relies on declaration order. RECEIVED through ACTIVE rank 0 to 5, and FAILED, CANCELLED
        // and EXPIRED all rank 6, so the three end states count as equal and as later than ACTIVE.
        return Math.min(state.ordinal(), TaskState.ACTIVE.ordinal() + 1);
    }

    public synchronized TaskState getState() {
        return state;
    }

    public synchronized boolean isTerminal() {
        // Re-enters the same lock through isFailedOrTerminal, which Java monitors allow.
        return state == TaskState.ACTIVE || isFailedOrTerminal();
    }

    /** Ended without success: FAILED, CANCELLED or EXPIRED. */
    public synchronized boolean isFailedOrTerminal() {
        return state == TaskState.FAILED || state == TaskState.CANCELLED || state == TaskState.EXPIRED;
    }

    /** Resources have passed verification: READY, ACTIVATING or ACTIVE. */
    public synchronized boolean isVerified() {
        return state == TaskState.READY || state == TaskState.ACTIVATING || state == TaskState.ACTIVE;
    }

    /**
     * Not synchronized because purpose is final.
     */
    public boolean isRotationInsert() {
        return "ROTATION_INSERT".equals(purpose);
    }

    /** A task not yet ended whose expiresAt has passed. */
    public synchronized boolean isExpiredAt(long now) {
        // ACTIVE is not excluded, so an active task can still be reported as expired; only the
        // three failure states are.
        return expiresAt > 0L && now >= expiresAt && !isFailedOrTerminal();
    }

    /**
     * True when the target names this task, or its program revision with the same totalHash (a
     * target without totalHash matches any hash).
     */
    public boolean matches(JSONObject target) {
        // Reads only final fields, so it takes no lock. A matching taskId decides at once.
        // Otherwise programId and revision must be equal and the hash must agree. A target without
        // totalHash defaults to this task's own hash, so a task hashed "ab" matches it.
        if (target == null) return false;
        String targetTaskId = target.optString("taskId", "");
        if (targetTaskId.length() > 0 && taskId.equals(targetTaskId)) return true;
        return programId.equals(target.optString("programId", ""))
                && revision == target.optLong("revision", 0L)
                && (totalHash.length() == 0 || totalHash.equalsIgnoreCase(target.optString("totalHash", totalHash)));
    }

    public synchronized void transitionTo(TaskState next, String code, String detail) {
        state = next;
        setErrorDetails(code, detail);
    }

    /** Sets the error code and message without changing the state. */
    public synchronized void setErrorDetails(String code, String detail) {
        // null code or detail is stored as the empty string, so toJson never writes null for these
        // fields.
        errorCode = code == null ? "" : code;
        message = detail == null ? "" : detail;
        updatedAt = ServerClock.now();
        updateSequence++;
    }

    public synchronized void supersede(String newerTaskId) {
        // newerTaskId must be non-null because it is trimmed before use.
        supersededByTaskId = newerTaskId.trim();
        transitionTo(TaskState.CANCELLED, "SUPERSEDED", "superseded by task " + supersededByTaskId);
    }

    /**
     * Records download progress. The speed is the byte rate since the previous update, averaged
     * with the last speed; the remaining time follows from it.
     */
    public synchronized void updateProgress(int resourceCount, int doneCount, long byteCount, long doneBytes) {
        long now = ServerClock.now();
        long elapsed = now - progressAt;
        // The rate is only recomputed when a previous update exists, the gap is between 0 and 60 s
        // and the byte count has not gone backward; otherwise the old speed is kept.
        if (progressAt > 0L && elapsed > 0L && elapsed < 60_000L && doneBytes >= downloadedBytes) {
            // Example: 1,000,000 bytes earlier, 3,000,000 now, 2000 ms apart gives 2,000,000 ×
            // 1000 / 2000 = 1,000,000 B/s.
            long rate = (doneBytes - downloadedBytes) * 1000L / elapsed;
            // With a previous speed of 600,000 the new one is (600,000 + 1,000,000) / 2 = 800,000.
            bytesPerSecond = bytesPerSecond <= 0L ? rate : (bytesPerSecond + rate) / 2L;
        }
        totalResources = resourceCount;
        doneResources = doneCount;
        totalBytes = byteCount;
        downloadedBytes = doneBytes;
        // Integer division truncates: 7,000,000 bytes left at 800,000 B/s gives 8 s rather than
        // 8.75. The remainder is floored at 0 if done exceeds total.
        etaSeconds = bytesPerSecond > 0L ? Math.max(0L, byteCount - doneBytes) / bytesPerSecond : 0L;
        // Set last so that the next call measures its elapsed time from this one.
        progressAt = now;
        updatedAt = now;
        updateSequence++;
    }

    /** 0-100; verified tasks are complete. */
    public synchronized int getProgressPercent() {
        // Byte counts take precedence over resource counts: 750 of 1000 bytes gives 75; with no
        // byte total, 3 of 4 resources also gives 75. Both results are clamped to 0-100.
        if (isVerified()) return 100;
        if (totalBytes > 0L) return (int) Math.max(0L, Math.min(100L, downloadedBytes * 100L / totalBytes));
        return totalResources > 0 ? Math.max(0, Math.min(100, doneResources * 100 / totalResources)) : 0;
    }

    public synchronized long getTotalBytes() {
        return totalBytes;
    }

    public synchronized long getSpeedBytesPerSecond() {
        return bytesPerSecond;
    }

    public synchronized long getEstimatedRemainingSeconds() {
        return etaSeconds;
    }
}
