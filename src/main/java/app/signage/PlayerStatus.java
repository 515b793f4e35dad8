package app.signage;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide runtime status snapshot, serialized to JSON on request.
 */
public final class PlayerStatus {

    /**
     * Single shared instance. Every setter and toJson lock this object, so a snapshot never mixes
     * halves of one setter call.
     */
    public static final PlayerStatus INSTANCE = new PlayerStatus();

    public enum ConnectionState {
        UNCONFIGURED,
        DISABLED,
        ENROLLING,
        PENDING_APPROVAL,
        CONNECTING,
        ONLINE,
        OFFLINE,
        AUTH_FAILED,
        ERROR
    }

    public enum PlaybackState {
        INITIALIZING,
        NO_PROGRAM,
        PREPARING,
        PLAYING,
        PAUSED,
        STOPPED,
        EMERGENCY,
        SLEEPING,
        ERROR_WITH_FALLBACK
    }

    public ConnectionState connectionState = ConnectionState.UNCONFIGURED;
    public String centralEnrollmentState = "UNENROLLED";
    public String activeProgramId = "";
    public long activeProgramRevision;
    public String activePageId = "";
    public PlaybackState playbackState = PlaybackState.INITIALIZING;
    public String currentRegionId = "";
    public String currentElementId = "";
    public String currentElementType = "";
    public long elementStartedAt;
    public String lastSwitchReason = "";
    public String currentTaskId = "";
    public String currentTaskState = "";
    public int currentTaskProgress;
    public long currentTaskDownloadedBytes;
    public long currentTaskTotalBytes;
    public long currentTaskBytesPerSecond;
    public long currentTaskEtaSeconds;
    public long currentTaskSequence;
    public long currentTaskDesiredStateVersion;
    public String currentTaskErrorCode = "";
    public String currentTaskErrorMessage = "";
    public int pendingTaskCount;
    public long lastHeartbeatAt;
    public long lastConnectedAt;
    public long lastEventCursor;
    public String lastErrorCode = "";
    public String lastErrorMessage = "";
    public String registrationCode = "";
    public long desiredStateVersion;
    public long reportedStateVersion;
    public long configurationVersion;
    public long policyVersion;
    public String desiredApplyResult = "NONE";
    public String timeSyncState = "UNKNOWN";
    public long clockDriftMs;
    public long lastTimeSyncAt;
    public String systemTimezone = TimeZone.getDefault().getID();

    /**
     * A null state is stored as ERROR rather than rejected. A null or empty enrollment state keeps
     * the previous one.
     */
    public synchronized void setConnectionState(ConnectionState state, String enrollmentState) {
        connectionState = state != null ? state : ConnectionState.ERROR;
        if (enrollmentState != null && enrollmentState.length() > 0) {
            centralEnrollmentState = enrollmentState;
        }
        // Reaching ONLINE stamps the connect time and clears the last error, so a stale error does
        // not outlive a recovered connection.
        if (connectionState == ConnectionState.ONLINE) {
            lastConnectedAt = ServerClock.now();
            lastErrorCode = "";
            lastErrorMessage = "";
        }
    }

    /**
     * A null task resets every task field through setCurrentTask with empty id and state.
     */
    public synchronized void applyTaskSnapshot(PublishTask task, int pendingCount) {
        if (task == null) {
            setCurrentTask("", "", pendingCount);
            return;
        }
        currentTaskId = task.taskId != null ? task.taskId : "";
        currentTaskState = task.getState().name();
        currentTaskProgress = task.getProgressPercent();
        // Task fields are read under the task's own lock while this object's lock is held, so the
        // lock order here is PlayerStatus first, then the task.
        synchronized (task) {
            currentTaskDownloadedBytes = task.downloadedBytes;
        }
        currentTaskTotalBytes = task.getTotalBytes();
        currentTaskBytesPerSecond = task.getSpeedBytesPerSecond();
        currentTaskEtaSeconds = task.getEstimatedRemainingSeconds();
        synchronized (task) {
            currentTaskSequence = task.updateSequence;
        }
        currentTaskDesiredStateVersion = task.desiredStateVersion;
        synchronized (task) {
            currentTaskErrorCode = task.errorCode != null ? task.errorCode : "";
        }
        synchronized (task) {
            currentTaskErrorMessage = task.message != null ? task.message : "";
        }
        // Negative pending counts are clamped to zero.
        pendingTaskCount = Math.max(0, pendingCount);
    }

    /**
     * The event cursor only moves forward. With 120 stored and 90 received it stays 120.
     */
    public synchronized void markHeartbeat(long eventCursor) {
        lastHeartbeatAt = ServerClock.now();
        lastEventCursor = Math.max(lastEventCursor, eventCursor);
    }

    /**
     * A syncTime of zero or less keeps the previous sync time. The state is stored as given, while
     * a null timezone becomes an empty string.
     */
    public synchronized void setTimeSyncState(String state, long driftMs, long syncTime,
                                              String timezone) {
        timeSyncState = state;
        clockDriftMs = driftMs;
        if (syncTime > 0L) {
            lastTimeSyncAt = syncTime;
        }
        systemTimezone = timezone != null ? timezone : "";
    }

    public synchronized void setActiveProgram(String programId, long revision, String pageId) {
        activeProgramId = programId != null ? programId : "";
        // Negative revisions are recorded as zero.
        activeProgramRevision = Math.max(0L, revision);
        activePageId = pageId != null ? pageId : "";
    }

    /**
     * Versions never decrease, so a late or reordered update cannot roll them back. With 7 stored
     * and 5 given it stays 7. The apply result is always replaced.
     */
    public synchronized void setVersions(long desired, long reported, long configuration, long policy,
                                         String applyResult) {
        desiredStateVersion = Math.max(desiredStateVersion, desired);
        reportedStateVersion = Math.max(reportedStateVersion, reported);
        configurationVersion = Math.max(configurationVersion, configuration);
        policyVersion = Math.max(policyVersion, policy);
        desiredApplyResult = applyResult != null ? applyResult : "";
    }

    public synchronized void setLastError(String code, String message) {
        lastErrorCode = code != null ? code : "";
        lastErrorMessage = message != null ? message : "";
    }

    public synchronized void setState(PlaybackState state, String reason) {
        playbackState = state != null ? state : PlaybackState.ERROR_WITH_FALLBACK;
        lastSwitchReason = reason != null ? reason : "";
    }

    /**
     * Keeps only ASCII digits, so "12-34 5" becomes "12345". Null becomes empty.
     */
    public synchronized void setRegistrationCode(String code) {
        String digits = (code != null ? code : "").replaceAll("[^0-9]", "");
        registrationCode = digits;
    }

    /**
     * Zeroes all progress, byte, sequence and error fields. The id and state are stored as given,
     * including null.
     */
    public synchronized void setCurrentTask(String taskId, String state, int pendingCount) {
        currentTaskId = taskId;
        currentTaskState = state;
        currentTaskProgress = 0;
        currentTaskDownloadedBytes = 0L;
        currentTaskTotalBytes = 0L;
        currentTaskBytesPerSecond = 0L;
        currentTaskEtaSeconds = 0L;
        currentTaskSequence = 0L;
        currentTaskDesiredStateVersion = 0L;
        currentTaskErrorCode = "";
        currentTaskErrorMessage = "";
        pendingTaskCount = Math.max(0, pendingCount);
    }

    /**
     * Runs under the lock so every field comes from the same moment. implementationPhase is a
     * fixed value.
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("connectionState", connectionState.name());
        object.put("centralEnrollmentState", centralEnrollmentState);
        object.put("activeProgramId", activeProgramId);
        object.put("activeProgramRevision", activeProgramRevision);
        object.put("activePageId", activePageId);
        object.put("playbackState", playbackState.name());
        object.put("currentRegionId", currentRegionId);
        object.put("currentElementId", currentElementId);
        object.put("currentElementType", currentElementType);
        object.put("elementStartedAt", elementStartedAt);
        object.put("lastSwitchReason", lastSwitchReason);
        object.put("currentTaskId", currentTaskId);
        object.put("currentTaskState", currentTaskState);
        object.put("currentTaskProgress", currentTaskProgress);
        object.put("currentTaskDownloadedBytes", currentTaskDownloadedBytes);
        object.put("currentTaskTotalBytes", currentTaskTotalBytes);
        object.put("currentTaskBytesPerSecond", currentTaskBytesPerSecond);
        object.put("currentTaskEtaSeconds", currentTaskEtaSeconds);
        object.put("currentTaskSequence", currentTaskSequence);
        object.put("currentTaskDesiredStateVersion", currentTaskDesiredStateVersion);
        object.put("currentTaskErrorCode", currentTaskErrorCode);
        object.put("currentTaskErrorMessage", currentTaskErrorMessage);
        object.put("pendingTaskCount", pendingTaskCount);
        object.put("lastHeartbeatAt", lastHeartbeatAt);
        object.put("lastConnectedAt", lastConnectedAt);
        object.put("lastEventCursor", lastEventCursor);
        object.put("lastErrorCode", lastErrorCode);
        object.put("lastErrorMessage", lastErrorMessage);
        object.put("registrationCode", registrationCode);
        object.put("desiredStateVersion", desiredStateVersion);
        object.put("reportedStateVersion", reportedStateVersion);
        object.put("configurationVersion", configurationVersion);
        object.put("policyVersion", policyVersion);
        object.put("desiredApplyResult", desiredApplyResult);
        object.put("timeSyncState", timeSyncState);
        object.put("clockDriftMs", clockDriftMs);
        object.put("lastTimeSyncAt", lastTimeSyncAt);
        object.put("systemTimezone", systemTimezone);
        object.put("implementationPhase", "SIGNAGE_RUNTIME");
        return object;
    }
}
