/*
 * Parses, validates and compares the state a signage device should reach: a versioned record with
 * an optional program target and nested fallbacks, rotation insertions, a download policy, and
 * volume and screen schedules. parse is the entry point. It validates every part, normalises
 * targets and times, rebuilds a canonical stateJson and hashes it with
 * ScheduleUtils.canonicalHash. compareState uses the version and hash to classify an incoming
 * state against the current one. withDesiredState builds a successor from a bare target update by
 * copying the current state and running parse again. sameTarget and matchesTarget compare a target
 * with another target or with an installed ProgramManifest.
 */
package app.signage;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.signage.PublishTask.ActivationPolicy;

/**
 * Immutable view of one desired state. Every JSON value is deep-copied through a toString round
 * trip, so callers cannot change it afterwards.
 */
public final class DesiredState {
    /**
     * The canonical form built by parse, including updatedAt; its target and insertions are the
     * normalised copies.
     */
    public final JSONObject stateJson;
    /**
     * When built by parse this is 0 only for a state without a target, and positive otherwise.
     */
    public final long desiredStateVersion;
    /**
     * Checked to be non-negative by parse; compareState does not look at it.
     */
    public final long configurationVersion;
    /**
     * Checked to be non-negative by parse; compareState does not look at it.
     */
    public final long policyVersion;
    /**
     * Null when the state has no target or an empty one; otherwise the whitelisted output of
     * normalizeTarget.
     */
    public final JSONObject target;
    /**
     * Defaults to true when the JSON leaves it out.
     */
    public final boolean rotationAllowed;
    /**
     * Normalised targets, each carrying insertionId, purpose "ROTATION_INSERT" and sequence; parse
     * allows at most 64.
     */
    public final JSONArray rotationInsertions;
    /**
     * Passed ScheduleUtils.validateDownloadPolicy; an empty object when absent or not an object.
     */
    public final JSONObject downloadPolicy;
    /**
     * Passed ScheduleUtils.validateVolumeSchedule; an empty array when absent.
     */
    public final JSONArray volumeSchedule;
    /**
     * Passed ScheduleUtils.validateScreenSchedule; an empty array when absent.
     */
    public final JSONArray screenSchedule;
    /**
     * Milliseconds after normalizeEpochMillis, 0 when absent, and left out of stateHash.
     */
    public final long updatedAt;
    /**
     * Canonical hash of stateJson without updatedAt; compareState uses it to tell DUPLICATE from
     * CONFLICT.
     */
    public final String stateHash;

    public DesiredState(
            JSONObject stateJson,
            long desiredStateVersion,
            long configurationVersion,
            long policyVersion,
            JSONObject target,
            boolean rotationAllowed,
            JSONArray rotationInsertions,
            JSONObject downloadPolicy,
            JSONArray volumeSchedule,
            JSONArray screenSchedule,
            long updatedAt,
            String stateHash
    ) throws JSONException {
        // stateJson, rotationInsertions, downloadPolicy and both schedules must be non-null. Only
        // target may be null.
        this.stateJson = new JSONObject(stateJson.toString());
        this.desiredStateVersion = desiredStateVersion;
        this.configurationVersion = configurationVersion;
        this.policyVersion = policyVersion;
        this.target = target == null ? null : new JSONObject(target.toString());
        this.rotationAllowed = rotationAllowed;
        this.rotationInsertions = new JSONArray(rotationInsertions.toString());
        this.downloadPolicy = new JSONObject(downloadPolicy.toString());
        this.volumeSchedule = new JSONArray(volumeSchedule.toString());
        this.screenSchedule = new JSONArray(screenSchedule.toString());
        this.updatedAt = updatedAt;
        this.stateHash = stateHash;
    }

    /**
     * Returns a fresh copy on each call, so withDesiredState can add keys to it without touching
     * stateJson.
     */
    public JSONObject copyState() throws JSONException {
        return new JSONObject(stateJson.toString());
    }

    /**
     * Versions decide the order. At equal versions the hashes decide: equal means DUPLICATE,
     * different means CONFLICT. A null current always counts as NEWER.
     */
    public static VersionRelation compareState(DesiredState current, DesiredState incoming) {
        if (current == null) {
            return VersionRelation.NEWER;
        }
        // Example: with current at version 5, incoming 4 gives STALE and incoming 6 gives NEWER
        // whatever the hashes.
        if (incoming.desiredStateVersion < current.desiredStateVersion) {
            return VersionRelation.STALE;
        }
        if (incoming.desiredStateVersion > current.desiredStateVersion) {
            return VersionRelation.NEWER;
        }
        // Equal versions, for example both 5, fall through to the hash.
        return incoming.stateHash.equals(current.stateHash)
                ? VersionRelation.DUPLICATE
                : VersionRelation.CONFLICT;
    }

    /**
     * Applies a target update (a bare target plus desiredStateVersion, optionally updatedAt) to
     * current and returns a fully parsed state.
     */
    public static DesiredState withDesiredState(
            DesiredState current,
            JSONObject desiredState
    ) throws URISyntaxException, NoSuchAlgorithmException, JSONException {
        // The version must come with the update and be positive, because parse rejects version 0
        // when a target is present.
        long version = desiredState.optLong("desiredStateVersion", 0L);
        if (version <= 0L) {
            throw new IllegalArgumentException("desiredStateVersion must be positive");
        }
        // Returns the same instance when the version and target are unchanged. Callers can compare
        // by reference to detect a no-op.
        if (current != null && version == current.desiredStateVersion
                && current.target != null
                && sameTarget(current.target, desiredState)) {
            return current;
        }
        // Policies, schedules and insertions are kept from current. Only the version, updatedAt
        // and target are replaced.
        JSONObject state = current == null ? new JSONObject() : current.copyState();
        // The update's version replaces current's without being compared to it; ordering is left
        // to compareState.
        state.put("desiredStateVersion", version);
        // Without updatedAt in the update, current's value is kept, or the clock is read when
        // there is no current state.
        state.put("updatedAt", normalizeEpochMillis(desiredState.optLong(
                "updatedAt", current == null ? System.currentTimeMillis() : current.updatedAt)));
        // Strips the state-level keys. normalizeTarget in parse then keeps only the known target
        // fields.
        JSONObject target = new JSONObject(desiredState.toString());
        target.remove("desiredState");
        target.remove("desiredStateVersion");
        target.remove("configurationVersion");
        target.remove("policyVersion");
        target.remove("downloadPolicy");
        target.remove("volumeSchedule");
        target.remove("screenSchedule");
        // The stripped update becomes the whole target. Fields it omits take normalizeTarget's
        // defaults rather than current's values, and leftover keys such as updatedAt are dropped
        // by normalizeTarget.
        state.put("target", target);
        // parse validates everything again, so an invalid update throws here, and current is
        // untouched because only a copy was changed.
        return DesiredState.parse(state);
    }

    /**
     * Returns the value so it can be used inline; parse calls it only for the check.
     */
    public static long requireNonNegative(long value, String field) {
        if (value < 0L) {
            throw new IllegalArgumentException(field + " must be non-negative");
        }
        return value;
    }

    // Positive values below 10^10 are treated as seconds and converted to milliseconds.
    public static long normalizeEpochMillis(long value) {
        // Zero and negatives pass through unchanged. Example: 1_700_000_000 becomes
        // 1_700_000_000_000.
        return value > 0L && value < 10_000_000_000L ? value * 1000L : value;
    }

    /**
     * Reads the raw item with a priority default of 10. Because sameTarget compares this result,
     * {priority 250} and {priority 250, bypassDownloadWindow true} count as the same target.
     */
    public static boolean bypassDownloadWindow(JSONObject item) {
        // Priority 250 or above bypasses the download window even without the flag.
        return item.optBoolean("bypassDownloadWindow", false)
                || item.optInt("priority", 10) >= 250;
    }

    /**
     * Builds a whitelist of target fields with defaults. The hash is lowercased, the policy
     * uppercased and times converted to millis. Depth is not checked here, so validateTarget must
     * run first.
     */
    public static JSONObject normalizeTarget(JSONObject source) throws JSONException {
        // Starting from an empty object drops every field not listed below, such as insertionId or
        // updatedAt.
        JSONObject target = new JSONObject();
        target.put("taskId", source.optString("taskId", ""));
        target.put("programId", source.optString("programId", ""));
        target.put("revision", source.optLong("revision", 0L));
        target.put("totalHash", source.optString("totalHash", "")
                .trim().toLowerCase(Locale.US));
        target.put("manifestUrl", source.optString("manifestUrl", "").trim());
        // Only uppercased here; validateTarget has already confirmed that the value names an
        // ActivationPolicy.
        target.put("activationPolicy", source.optString("activationPolicy", "IMMEDIATE")
                .toUpperCase(Locale.US));
        // Example: activateAt 1_700_000_000 is stored as 1_700_000_000_000, and 0, meaning unset,
        // stays 0.
        target.put("activateAt", normalizeEpochMillis(source.optLong("activateAt", 0L)));
        target.put("expiresAt", normalizeEpochMillis(source.optLong("expiresAt", 0L)));
        target.put("priority", source.optInt("priority", 10));
        // Stores the computed result, so a priority of 250 or more yields true even without the
        // flag.
        target.put("bypassDownloadWindow", bypassDownloadWindow(source));
        JSONObject fallback = source.optJSONObject("fallbackTarget");
        // Fallbacks are normalised with the same rules, and an empty fallback object is dropped
        // rather than kept as {}.
        if (fallback != null && fallback.length() > 0) {
            target.put("fallbackTarget", normalizeTarget(fallback));
        }
        return target;
    }

    /**
     * Entry point for full states: it returns a new instance or throws, never a partially checked
     * state.
     */
    public static DesiredState parse(JSONObject source)
            throws URISyntaxException, NoSuchAlgorithmException, JSONException {
        if (source == null) {
            throw new IllegalArgumentException("desiredState is required");
        }
        // Accepts either a {"desiredState": {...}} wrapper or the bare state.
        JSONObject state = source.optJSONObject("desiredState");
        if (state == null) {
            state = source;
        }
        // A missing version reads as 0, which is allowed only without a target.
        long stateVersion = state.optLong("desiredStateVersion", 0L);
        if (stateVersion < 0L) {
            throw new IllegalArgumentException("desiredStateVersion must be non-negative");
        }
        long configurationVersion = state.optLong("configurationVersion", 0L);
        requireNonNegative(configurationVersion, "configurationVersion");
        long policyVersion = state.optLong("policyVersion", 0L);
        requireNonNegative(policyVersion, "policyVersion");
        // optJSONObject returns null for a non-object value, so "target": "x" is treated as having
        // no target.
        JSONObject target = state.optJSONObject("target");
        // An empty target object counts as no target. Version 0 is allowed only in that case.
        if (target != null && target.length() > 0) {
            if (stateVersion == 0L) {
                throw new IllegalArgumentException(
                        "desiredStateVersion must be positive when target is present");
            }
            validateTarget(target);
            target = normalizeTarget(target);
        } else {
            target = null;
        }
        // Rotation is allowed unless the JSON explicitly sets it to false.
        boolean rotationAllowed = state.optBoolean("rotationAllowed", true);
        JSONArray insertionSource = state.optJSONArray("rotationInsertions");
        if (insertionSource == null) {
            insertionSource = new JSONArray();
        }
        // The size cap is checked before any item is validated.
        if (insertionSource.length() > 64) {
            throw new IllegalArgumentException("rotationInsertions exceeds 64 items");
        }
        JSONArray rotationInsertions = new JSONArray();
        HashSet<String> insertionIds = new HashSet<>();
        for (int insertionIndex = 0; insertionIndex < insertionSource.length(); insertionIndex++) {
            // Non-object entries and JSON nulls both come back as null here and are rejected.
            JSONObject source_insertion = insertionSource.optJSONObject(insertionIndex);
            if (source_insertion == null) {
                throw new IllegalArgumentException("rotation insertion must be an object");
            }
            // The id returned by requireSafeId is the one checked for duplicates and stored.
            String insertionId = SignageStorage.requireSafeId(source_insertion.optString("insertionId", ""),
                    "insertionId");
            // Duplicates compare by exact string, so a repeated "a" fails on its second
            // occurrence.
            if (!insertionIds.add(insertionId)) {
                throw new IllegalArgumentException("duplicate rotation insertionId");
            }
            // Each insertion is validated as its own root with a fresh taskId set, so insertions
            // may reuse the taskIds of the target or of each other.
            validateTarget(source_insertion);
            JSONObject insertion = normalizeTarget(source_insertion);
            // These keys are added after normalizeTarget, which would have dropped them.
            insertion.put("insertionId", insertionId);
            insertion.put("purpose", "ROTATION_INSERT");
            // The sequence defaults to the array index, and negative values clamp to 0.
            insertion.put("sequence", Math.max(0L,
                    source_insertion.optLong("sequence", insertionIndex)));
            // Example: a third item without a sequence gets sequence 2.
            rotationInsertions.put(insertion);
        }
        // Insertions are still validated when rotation is disallowed, so a bad insertion rejects
        // the whole state even though the list is discarded.
        if (!rotationAllowed) {
            rotationInsertions = new JSONArray();
        }
        // A downloadPolicy that is not an object is treated like a missing one, and the empty
        // object is validated instead.
        JSONObject downloadPolicy = state.optJSONObject("downloadPolicy");
        if (downloadPolicy == null) {
            downloadPolicy = new JSONObject();
        }
        ScheduleUtils.validateDownloadPolicy(downloadPolicy);
        JSONArray volumeSchedule = state.optJSONArray("volumeSchedule");
        if (volumeSchedule == null) {
            volumeSchedule = new JSONArray();
        }
        ScheduleUtils.validateVolumeSchedule(volumeSchedule);
        JSONArray screenSchedule = state.optJSONArray("screenSchedule");
        if (screenSchedule == null) {
            screenSchedule = new JSONArray();
        }
        ScheduleUtils.validateScreenSchedule(screenSchedule);
        // Example: updatedAt 1_700_000_000 is stored as 1_700_000_000_000.
        long updatedAt = normalizeEpochMillis(state.optLong("updatedAt", 0L));
        // Rebuilt from a fixed set of keys, so unknown top-level keys in the source never reach
        // stateJson or the hash.
        JSONObject stateJson = new JSONObject();
        stateJson.put("desiredStateVersion", stateVersion);
        stateJson.put("configurationVersion", configurationVersion);
        stateJson.put("policyVersion", policyVersion);
        if (target != null) {
            stateJson.put("target", new JSONObject(target.toString()));
        }
        stateJson.put("rotationAllowed", rotationAllowed);
        stateJson.put("rotationInsertions", rotationInsertions);
        stateJson.put("downloadPolicy", new JSONObject(downloadPolicy.toString()));
        stateJson.put("volumeSchedule", new JSONArray(volumeSchedule.toString()));
        stateJson.put("screenSchedule", new JSONArray(screenSchedule.toString()));
        stateJson.put("updatedAt", updatedAt);
        // The hash leaves out updatedAt, so content that differs only in timestamp compares as
        // DUPLICATE.
        JSONObject hashSource = new JSONObject(stateJson.toString());
        hashSource.remove("updatedAt");
        String stateHash = ScheduleUtils.canonicalHash(hashSource);
        // The constructor copies the JSON values again, so the instance shares no objects with the
        // ones built here.
        return new DesiredState(
                stateJson, stateVersion, configurationVersion, policyVersion, target,
                rotationAllowed, rotationInsertions, downloadPolicy, volumeSchedule,
                screenSchedule, updatedAt, stateHash);
    }

    /**
     * Two nulls are equal and one null is not. The hash and policy compare case-insensitively, and
     * times compare after the seconds-to-millis conversion. Fallbacks compare recursively.
     */
    public static boolean sameTarget(JSONObject left, JSONObject right) {
        // Guards the recursion at the end of a fallback chain, where one or both sides have no
        // fallbackTarget.
        if (left == null || right == null) {
            return left == right;
        }
        // Each field uses the same default and time conversion as normalizeTarget. A raw update
        // and a normalised target therefore compare equal when they differ only by omitted
        // defaults, hash or policy letter case, or seconds versus milliseconds, such as activateAt
        // 1_700_000_000 against 1_700_000_000_000.
        return left.optString("taskId", "").equals(right.optString("taskId", ""))
                && left.optString("programId", "").equals(right.optString("programId", ""))
                && left.optLong("revision", 0L) == right.optLong("revision", 0L)
                && left.optString("totalHash", "").equalsIgnoreCase(
                right.optString("totalHash", ""))
                && left.optString("manifestUrl", "").equals(right.optString("manifestUrl", ""))
                && left.optString("activationPolicy", "IMMEDIATE").equalsIgnoreCase(
                right.optString("activationPolicy", "IMMEDIATE"))
                && normalizeEpochMillis(left.optLong("activateAt", 0L))
                == normalizeEpochMillis(right.optLong("activateAt", 0L))
                && normalizeEpochMillis(left.optLong("expiresAt", 0L))
                == normalizeEpochMillis(right.optLong("expiresAt", 0L))
                && left.optInt("priority", 10) == right.optInt("priority", 10)
                && bypassDownloadWindow(left) == bypassDownloadWindow(right)
                && sameTarget(left.optJSONObject("fallbackTarget"),
                right.optJSONObject("fallbackTarget"));
    }

    /**
     * Starts a fresh chain at depth 0, so separate calls never see each other's taskIds.
     */
    public static void validateTarget(JSONObject target) throws URISyntaxException {
        validateTargetDepth(target, 0, new HashSet<String>());
    }

    /**
     * Checks one target, then recurses into its fallback with depth + 1 and the shared taskId set.
     */
    public static void validateTargetDepth(
            JSONObject target,
            int depth,
            Set<String> taskIds
    ) throws URISyntaxException {
        // The root is depth 0, so at most 8 nested fallbacks, 9 targets in all, are accepted.
        if (depth > 8) {
            throw new IllegalArgumentException("fallbackTarget nesting exceeds 8");
        }
        String taskId = SignageStorage.requireSafeId(target.optString("taskId", ""), "taskId");
        // taskIds holds the taskIds on the current fallback chain. A repeat means the chain refers
        // back to itself.
        if (!taskIds.add(taskId)) {
            // Example: a chain A, then B, then A fails here at depth 2.
            throw new IllegalArgumentException("fallbackTarget cycle is not allowed");
        }
        SignageStorage.requireSafeId(target.optString("programId", ""), "programId");
        // A missing revision reads as 0 and is rejected, as is any negative value, so a validated
        // target always has a positive revision.
        if (target.optLong("revision", 0L) <= 0L) {
            throw new IllegalArgumentException("target.revision must be positive");
        }
        // Trimmed and lowercased first, matching what normalizeTarget stores.
        String totalHash = target.optString("totalHash", "").trim().toLowerCase(Locale.US);
        // An empty hash is allowed. A non-empty one must pass checkSha256.
        if (totalHash.length() > 0) {
            SignageStorage.checkSha256(totalHash);
        }
        // A malformed URL throws URISyntaxException. An empty one has no scheme and is rejected
        // below.
        URI url = new URI(target.optString("manifestUrl", "").trim());
        String scheme = url.getScheme() == null
                ? ""
                : url.getScheme().toLowerCase(Locale.US);
        if ((!"https".equals(scheme) && !"http".equals(scheme)) || url.getHost() == null
                || url.getUserInfo() != null
                || url.getFragment() != null) {
            throw new IllegalArgumentException(
                    "target.manifestUrl must be an allowed HTTP(S) URL");
        }
        // Catching any exception maps every failure of the lookup to the same message.
        try {
            // The policy must name an ActivationPolicy constant, in any letter case.
            ActivationPolicy.valueOf(target.optString("activationPolicy", "IMMEDIATE")
                    .toUpperCase(Locale.US));
        } catch (Exception cause) {
            throw new IllegalArgumentException("target.activationPolicy is invalid");
        }
        // The default of 10 applies before the range check, so a missing priority passes, while
        // 256 or -1 fails.
        int priority = target.optInt("priority", 10);
        if (priority < 0 || priority > 255) {
            throw new IllegalArgumentException("target.priority must be 0-255");
        }
        // An explicit JSON null fallback is allowed. Any other non-object value is rejected.
        if (target.has("fallbackTarget") && !target.isNull("fallbackTarget")
                && target.optJSONObject("fallbackTarget") == null) {
            throw new IllegalArgumentException(
                    "target.fallbackTarget must be an object");
        }
        // An empty fallback object ends the chain without checks, just like a missing one.
        JSONObject fallback = target.optJSONObject("fallbackTarget");
        if (fallback != null && fallback.length() > 0) {
            validateTargetDepth(fallback, depth + 1, taskIds);
        }
        // Removed on the way back so the set only ever reflects the current chain.
        taskIds.remove(taskId);
    }

    /**
     * Tells whether an installed manifest already satisfies this state's target; a state without a
     * target never matches.
     */
    public boolean matchesTarget(ProgramManifest manifest) {
        if (target == null || manifest == null) {
            return false;
        }
        // The stored hash is already lowercase; equalsIgnoreCase also accepts a manifest hash in
        // upper case.
        String expectedHash = target.optString("totalHash", "");
        // Compares only programId, revision and, when one is set, totalHash. taskId and
        // manifestUrl are not considered.
        return target.optString("programId", "").equals(manifest.programId)
                && target.optLong("revision", 0L) == manifest.revision
                && (expectedHash.length() == 0
                || expectedHash.equalsIgnoreCase(manifest.totalHash));
    }

    /**
     * Result of compareState from the incoming state's side: NEWER has a higher version or faces
     * no current state, STALE is older, DUPLICATE repeats the same content and CONFLICT has the
     * same version with different content.
     */
    public enum VersionRelation {
        NEWER,
        DUPLICATE,
        STALE,
        CONFLICT
    }
}
