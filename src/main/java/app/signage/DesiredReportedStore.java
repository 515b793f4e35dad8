/*
 * Keeps one JSON state file holding the last accepted desired state and the last built reported
 * state, with a single static lock around every read-modify-write. applyDesired merges an incoming
 * payload into the stored desired state and writes it only when the comparison ranks it NEWER.
 * buildReport rebuilds the reported object from the active program, the player engine settings,
 * cache stats and any OTA task for the desired target, and writes it only when its text changed.
 * Both push version numbers into PlayerStatus. readDesired and loadStateJson take no lock
 * themselves; the locking methods here call them inside LOCK.
 */
package app.signage;

import android.content.Context;

import com.velrivio.ykdplayer.PlayerSessionMode;
import com.velrivio.ykdplayer.utils.PlayerGlobalSettings;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;

import app.player.ffmpeg.DecoderBackend;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 期望/上报状态存储。
 * 持久化字段：desired/reported。
 * 维护 desiredStateVersion、configurationVersion、reportedStateVersion、policyVersion 及错误详情。
 */

public final class DesiredReportedStore {
    /**
     * Static, so every instance in the process shares it and file access is serialized across
     * instances, not just within one.
     */
    public static final Object LOCK = new Object();
    public final Context context;
    public final File stateFile;

    public DesiredReportedStore(Context context, SignageStorage storage) throws IOException {
        this.context = context.getApplicationContext();
        this.stateFile = SignageStorage.resolveInside(storage.stateDir, "desired-reported-state.json");
    }

    public DesiredState getDesiredState() throws IOException, URISyntaxException, NoSuchAlgorithmException, JSONException {
        synchronized (LOCK) {
            return readDesired();
        }
    }

    public ApplyOutcome applyDesired(JSONObject raw) throws IOException, URISyntaxException, NoSuchAlgorithmException, JSONException {
        synchronized (LOCK) {
            DesiredState current = readDesired();
            // incoming is built on top of current and raw; the relation then decides both whether
            // it is persisted and which state is returned.
            DesiredState incoming = DesiredState.withDesiredState(current, raw);
            DesiredState.VersionRelation relation = DesiredState.compareState(current, incoming);
            if (relation == DesiredState.VersionRelation.NEWER) {
                // Only a NEWER state replaces "desired" and stamps desiredReceivedAt; any other
                // relation leaves the file untouched.
                JSONObject root = loadStateJson();
                root.put("desired", incoming.copyState());
                root.put("desiredReceivedAt", System.currentTimeMillis());
                SignageStorage.writeJson(stateFile, root);
            }
            // Runs for every relation, so incoming's versions are published even when it was not
            // stored; the reported slot is passed as 0 and the relation name, such as NEWER, is
            // the status label.
            PlayerStatus.INSTANCE.setVersions(incoming.desiredStateVersion, 0,
                incoming.configurationVersion, incoming.policyVersion, relation.name());
            // Returns the stored current state unless NEWER; current can be null when nothing was
            // stored yet, which ApplyOutcome.toJson reports as version 0.
            return new ApplyOutcome(relation, relation == DesiredState.VersionRelation.NEWER ? incoming : current);
        }
    }

    public JSONObject buildReport(ProgramStore programStore, OtaTaskStore otaTaskStore) throws IOException, URISyntaxException, NoSuchAlgorithmException, JSONException {
        synchronized (LOCK) {
            JSONObject root = loadStateJson();
            JSONObject previous = root.optJSONObject("reported");
            if (previous == null) {
                previous = new JSONObject();
            }
            // A string round trip gives an independent copy, so the text comparison before writing
            // can tell whether anything changed.
            JSONObject reported = new JSONObject(previous.toString());
            DesiredState desired = readDesired();
            ProgramManifest active = programStore.getActive();
            // With no active program the id and hash report as empty strings and the revision as
            // 0.
            reported.put("activeProgramId", active == null ? "" : active.programId);
            reported.put("activeProgramRevision", active == null ? 0L : active.revision);
            reported.put("activeTotalHash", active == null ? "" : active.totalHash);
            // Without a context the engine falls back to FFMPEG.
            reported.put("playerCore", (context != null
                ? PlayerGlobalSettings.resolveEngineType(context, PlayerSessionMode.SIGNAGE)
                : DecoderBackend.FFMPEG).name());
            reported.put("playerCorePreference",
                PlayerGlobalSettings.getEnginePreference(context, PlayerSessionMode.SIGNAGE));
            // 渲染方式固定上报 SURFACE_VIEW。
            reported.put("renderSurface", "SURFACE_VIEW");
            reported.put("cache", programStore.getStorageStats());

            if (desired != null) {
                reported.put("configurationVersion", desired.configurationVersion);
                reported.put("policyVersion", desired.policyVersion);
                // With no target, or a target matching the active program, the result is ACTIVE
                // with empty error fields.
                if (desired.target == null) {
                    recordApplyResult(reported, desired.desiredStateVersion, "ACTIVE", "", "");
                } else if (desired.matchesTarget(active)) {
                    recordApplyResult(reported, desired.desiredStateVersion, "ACTIVE", "", "");
                } else {
                    // Looks up the OTA task by the target's programId and revision, defaulting to
                    // "" and 0.
                    PublishTask task = otaTaskStore.findTask(desired.target.optString("programId", ""),
                        desired.target.optLong("revision", 0), null);
                    // Only a failed or terminal task records FAILED, with the task state name as
                    // error code when its JSON has no errorCode; otherwise applyResult keeps its
                    // stored value.
                    if (task != null && task.isFailedOrTerminal()) {
                        JSONObject error = task.toJson();
                        recordApplyResult(reported, desired.desiredStateVersion,
                            "FAILED", error.optString("errorCode", task.getState().name()),
                            error.optString("message", ""));
                    }
                }
            }

            // Since recordApplyResult leaves appliedAt alone when nothing changed, a repeated
            // identical report leaves the text equal and skips the write.
            if (!reported.toString().equals(previous.toString())) {
                root.put("reported", reported);
                root.put("reportedUpdatedAt", System.currentTimeMillis());
                SignageStorage.writeJson(stateFile, root);
            }
            // Desired version is 0 without a desired state, and applyResult defaults to NONE
            // before any result is recorded.
            PlayerStatus.INSTANCE.setVersions(desired == null ? 0 : desired.desiredStateVersion,
                reported.optLong("reportedStateVersion", 0),
                reported.optLong("configurationVersion", 0),
                reported.optLong("policyVersion", 0),
                reported.optString("applyResult", "NONE"));
            // Returns a fresh copy detached from the root that was written.
            return new JSONObject(reported.toString());
        }
    }

    // 旧版本不覆盖；版本与结果均未变化时不刷新 appliedAt。
    public static void recordApplyResult(JSONObject reported, long version, String result,
        String errorCode, String errorMessage) throws JSONException {
        // Example: stored version 5 and incoming 4 returns here, so an older result never
        // overwrites a newer one.
        long current = reported.optLong("reportedStateVersion", 0);
        if (version < current) {
            return;
        }
        String normalizedErrorCode = errorCode == null ? "" : errorCode;
        String normalizedErrorMessage = errorMessage == null ? "" : errorMessage;
        // Example: version 5 again with ACTIVE and empty errors already stored returns without
        // touching appliedAt.
        if (version == current
            && result.equals(reported.optString("applyResult", ""))
            && normalizedErrorCode.equals(reported.optString("applyErrorCode", ""))
            && normalizedErrorMessage.equals(reported.optString("applyErrorMessage", "")))
        {
            return;
        }
        // Otherwise all four fields and appliedAt are overwritten, e.g. version 6 ACTIVE replacing
        // version 5 FAILED.
        reported.put("reportedStateVersion", version);
        reported.put("applyResult", result);
        reported.put("applyErrorCode", normalizedErrorCode);
        reported.put("applyErrorMessage", normalizedErrorMessage);
        reported.put("appliedAt", System.currentTimeMillis());
    }

    public final DesiredState readDesired() throws IOException, URISyntaxException, NoSuchAlgorithmException, JSONException {
        JSONObject root = loadStateJson();
        JSONObject desired = root.optJSONObject("desired");
        // Null when no desired state has been stored yet.
        return desired == null ? null : DesiredState.parse(desired);
    }

    /** The stored desired state's download policy (timeslots, timezone, bandwidth, free-space floors). */
    public JSONObject getDownloadPolicy() {
        // Any exception, parse failures included, yields an empty object instead of propagating.
        try {
            DesiredState state = getDesiredState();
            return state == null ? new JSONObject() : state.downloadPolicy;
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    public final JSONObject loadStateJson() throws IOException, JSONException {
        JSONObject root = SignageStorage.readJson(stateFile);
        // When readJson returns null, a fresh root with schemaVersion 1 is used.
        return root == null ? new JSONObject().put("schemaVersion", 1) : root;
    }

    /**
     * Pairs the version relation from applyDesired with the desired state now in effect.
     */
    public static final class ApplyOutcome {
        public final DesiredState.VersionRelation disposition;
        public final DesiredState desiredState;

        private ApplyOutcome(DesiredState.VersionRelation disposition, DesiredState desiredState) {
            this.disposition = disposition;
            this.desiredState = desiredState;
        }

        public JSONObject toJson() throws JSONException {
            // desiredStateVersion is 0 when no state is held.
            return new JSONObject()
                .put("disposition", disposition.name())
                .put("desiredStateVersion", desiredState == null ? 0 : desiredState.desiredStateVersion);
        }
    }
}
