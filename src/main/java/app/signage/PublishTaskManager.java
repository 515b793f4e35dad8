/*
 * Keeps a durable queue of program publish tasks and drives each one through manifest fetch,
 * resource download, verification and activation. createTask and cancelTask persist tasks in the
 * task store while holding the manager lock, and they hand tasks to scheduleTask. scheduleTask
 * submits processTask to a single-thread executor and records it in pendingFutures, so a task id
 * is never queued twice. Every state change is saved, reloaded and broadcast through
 * syncPersistAndBroadcast. reconcileSchedule takes the current time: it expires temporary programs
 * and restores their fallbacks, requeues unfinished or due tasks, and switches to the eligible
 * program chosen for the desired state.
 */
package app.signage;

import android.content.Context;
import android.content.pm.PackageManager;

import app.dispatch.MultiCallbackAdapter;
import app.playback.PositionUpdateTask;
import app.signage.ScheduleUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/** Durable publish-task queue and downloader. */
public final class PublishTaskManager {
    /**
     * Declares no methods; fetchManifest and ResourceDownloadTask cast a non-null instance to
     * MultiCallbackAdapter to obtain the bearer token.
     */
    public interface TokenSource {}

    public final Context appContext;
    public final SignageStorage storage;
    public final ProgramStore programStore;
    public final OtaTaskStore taskStore;
    public final EventQueue eventReporter;
    /**
     * Unlike the other stores, this one is built in the constructor from the application context
     * and storage rather than passed in; it supplies the desired state and the download policy
     * read throughout.
     */
    public final DesiredReportedStore desiredStateStore;
    public final TokenSource tokenSource;
    public final OkHttpClient httpClient;
    /**
     * A single thread, so processTask runs for one task at a time in submission order, and a
     * task's resource downloads hold this thread until every worker has finished.
     */
    public final ExecutorService publishExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs ResourceDownloadTask workers; the per-call semaphore in downloadResources, sized 1 to
     * 4, decides how many of these four threads download at once.
     */
    public final ExecutorService resourceExecutor = Executors.newFixedThreadPool(4);
    /**
     * Accessed only while holding this manager's lock.
     */
    public final Map<String, Future<?>> pendingFutures = new HashMap<>();

    public PublishTaskManager(Context context, SignageStorage storage, ProgramStore programStore, OtaTaskStore taskStore,
            EventQueue eventReporter, TokenSource tokenSource) throws IOException {
        // Connect timeout 20 s, read timeout 30 s, with OkHttp retrying on connection failure;
        // this client fetches manifests.
        this.httpClient = HttpClients.newClientBuilder().connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
        this.appContext = context.getApplicationContext();
        this.storage = storage;
        this.programStore = programStore;
        this.taskStore = taskStore;
        this.eventReporter = eventReporter;
        this.tokenSource = tokenSource;
        this.desiredStateStore = new DesiredReportedStore(appContext, storage);
    }

    /**
     * Idempotent by taskId: a known id returns the stored task and only requeues it, with no new
     * save, event or superseding. A new task is saved before it supersedes others and before its
     * first state event. Rotation insertions never supersede other tasks.
     */
    public synchronized PublishTask createTask(JSONObject body) throws IOException, URISyntaxException, JSONException {
        String taskId = SignageStorage.requireSafeId(body.optString("taskId", ""), "taskId");
        PublishTask duplicate = taskStore.loadTask(taskId);
        if (duplicate != null) {
            scheduleTask(duplicate);
            return duplicate;
        }
        PublishTask task = PublishTask.fromJson(body);
        taskStore.saveTask(task);
        if (!task.isRotationInsert()) supersedeOthers(task);
        eventReporter.append("PUBLISH_TASK_STATE", task.toJson());
        notifyCounts();
        scheduleTask(task);
        return task;
    }

    /**
     * Ends a non-terminal task, either as superseded by newerTaskId when that is non-blank or as
     * CANCELLED. It then interrupts the queued worker and drops the revision from eligible,
     * pending and stored revisions. Terminal tasks are returned unchanged, and an unknown id
     * raises IllegalArgumentException. supersedeOthers calls this while createTask holds the lock,
     * which works because the monitor is reentrant.
     */
    public synchronized PublishTask cancelTask(String taskId, String newerTaskId)
            throws IOException, URISyntaxException, JSONException {
        PublishTask task = taskStore.loadTask(taskId);
        if (task == null) throw new IllegalArgumentException("unknown taskId");
        if (task.isTerminal()) return task;
        if (newerTaskId != null && newerTaskId.trim().length() > 0) task.supersede(newerTaskId);
        else task.transitionTo(PublishTask.TaskState.CANCELLED,
                "CANCELLED_BY_SERVER", "cancelled by server");
        taskStore.saveTask(task);
        Future<?> future = pendingFutures.get(task.taskId);
        // cancel(true) interrupts processTask; a download in progress also stops when a progress
        // flush finds the stored task CANCELLED or missing.
        if (future != null) future.cancel(true);
        programStore.removeEligible(task.programId, task.revision);
        programStore.clearPending(task.programId, task.revision);
        programStore.deleteRevision(task.programId, task.revision);
        // Reloads so the event carries the stored copy, falling back to the in-memory task if the
        // store returns null.
        PublishTask current = taskStore.loadTask(taskId);
        if (current == null) current = task;
        eventReporter.append("PUBLISH_TASK_STATE", current.toJson());
        notifyCounts();
        return current;
    }

    /**
     * Runs three passes at time now. First, each task whose temporary window has passed is marked
     * EXPIRED and, if its revision was the active one, the active and rollback pointers are moved
     * to a fallback chosen from eligible programs. Second, unfinished tasks and READY AT_TIME
     * tasks whose activateAt has passed are requeued. Third, the eligible program that
     * ProgramSelector.pickByRevision picks for the desired target is activated if it differs from
     * the active one.
     */
    public void reconcileSchedule(long now) throws IOException, URISyntaxException, NoSuchAlgorithmException,
            ParserConfigurationException, JSONException, SAXException {
        for (PublishTask task : taskStore.listTasks()) {
            // A task enters the fallback logic in two ways. Either it expires now, or an earlier
            // pass already marked it EXPIRED with ACTIVE_WINDOW_EXPIRED and its expiresAt has
            // passed. In the second case the restore is evaluated again on each call.
            boolean temporaryExpired = task.isExpiredAt(now);
            boolean localWindowExpired;
            // Locks the task object only to read state, error code and expiresAt together.
            synchronized (task) {
                localWindowExpired = task.state == PublishTask.TaskState.EXPIRED
                        && "ACTIVE_WINDOW_EXPIRED".equals(task.errorCode)
                        && task.expiresAt > 0 && now >= task.expiresAt;
            }
            if (!temporaryExpired && !localWindowExpired) continue;
            PublishTask exactTask = taskStore.findTask(task.programId, task.revision, null);
            ProgramManifest active = programStore.getActive();
            // True only when the task the store finds for this program revision is this very task
            // and that revision is the one reported active; otherwise nothing needs restoring.
            boolean expiredWasActive = exactTask != null && exactTask.taskId.equals(task.taskId) && active != null
                    && active.programId.equals(task.programId) && active.revision == task.revision;
            if (temporaryExpired) {
                task.transitionTo(PublishTask.TaskState.EXPIRED,
                        "ACTIVE_WINDOW_EXPIRED", "temporary active program expired locally");
                syncPersistAndBroadcast(task);
                programStore.removeEligible(task.programId, task.revision);
                eventReporter.append("TEMPORARY_PROGRAM_EXPIRED", new JSONObject()
                        .put("taskId", task.taskId).put("programId", task.programId)
                        .put("revision", task.revision).put("expiresAt", task.expiresAt));
            }
            if (!expiredWasActive) continue;
            // Skips the restore when the desired state points at a live, different target at least
            // as new as this task, leaving the third pass to follow the desired state. The desired
            // state is read again before the scan and again before activation, and the check is
            // repeated after each read.
            if (isFallbackCandidate(task, desiredStateStore.getDesiredState(), now)) continue;
            List<ProgramSelector.ProgramEntry> eligible = programStore.listEligible();
            DesiredState freshBeforeScan = desiredStateStore.getDesiredState();
            if (isFallbackCandidate(task, freshBeforeScan, now)) continue;
            ProgramSelector.ProgramEntry preferred = ProgramSelector.selectProgram(eligible, task,
                    freshBeforeScan, now);
            // With no eligible fallback the expired program stays active; player status and an
            // event record this, and the loop moves on.
            if (preferred == null) {
                PlayerStatus.INSTANCE.setLastError("TEMPORARY_FALLBACK_UNAVAILABLE",
                        "no verified local fallback target is available");
                eventReporter.append("TEMPORARY_FALLBACK_UNAVAILABLE", new JSONObject()
                        .put("taskId", task.taskId).put("programId", task.programId)
                        .put("revision", task.revision));
                continue;
            }
            // A schedule change can arrive while the durable fallback candidate
            // is selected. Re-check the desired version immediately before
            // exposing the temporary program again.
            DesiredState freshBeforeActivation = desiredStateStore.getDesiredState();
            if (isFallbackCandidate(task, freshBeforeActivation, now)) continue;
            ProgramSelector.ProgramEntry fallback = ProgramSelector.selectProgram(eligible, task,
                    freshBeforeActivation, now);
            if (fallback == null) continue;
            // The chosen revision must still load and then pass verifyResources under the store
            // lock before any pointer is written.
            ProgramManifest fallbackManifest = programStore.loadRevision(fallback.programId, fallback.revision);
            if (fallbackManifest == null) continue;
            boolean restored;
            synchronized (programStore) {
                programStore.verifyResources(fallbackManifest);
                JSONObject pointers = programStore.readState();
                JSONObject activeItem = pointers.optJSONObject("active");
                // Pointers are rewritten only if the expired revision is still active under the
                // programStore lock. Both active and rollback point at the fallback, and
                // fallbackFrom keeps the expired entry.
                if (activeItem != null && task.programId.equals(activeItem.optString("programId", ""))
                        && task.revision == activeItem.optLong("revision", 0L)) {
                    JSONObject item = ProgramStore.toSummaryJson(fallbackManifest);
                    pointers.put("active", item);
                    // rollback and fallbackFrom get copies made by a toString round trip, so each
                    // pointer holds its own JSON object rather than sharing one instance.
                    pointers.put("rollback", new JSONObject(item.toString()));
                    pointers.put("fallbackFrom", new JSONObject(activeItem.toString()));
                    pointers.put("fallbackActivatedAt", System.currentTimeMillis());
                    pointers.put("updatedAt", System.currentTimeMillis());
                    SignageStorage.writeJson(programStore.pointersFile, pointers);
                    PlayerStatus.INSTANCE.setActiveProgram(fallbackManifest.programId,
                            fallbackManifest.revision, "");
                    restored = true;
                } else {
                    restored = false;
                }
            }
            // restored is false when the active pointer had already moved off the expired revision
            // by the time the lock was taken; then no event is sent and the error is not cleared.
            if (restored) {
                PlayerStatus.INSTANCE.setLastError("", "");
                eventReporter.append("TEMPORARY_FALLBACK_ACTIVATED", new JSONObject()
                        .put("expiredTaskId", task.taskId)
                        .put("programId", fallbackManifest.programId)
                        .put("revision", fallbackManifest.revision));
            }
        }
        // Requeues every task still in progress. READY tasks are requeued only by the AT_TIME
        // check below, and ACTIVATING tasks are not requeued here. scheduleTask ignores ids
        // already queued, so repeated calls don't stack work.
        for (PublishTask task : taskStore.listTasks()) {
            if (!task.isTerminal() && task.getState() != PublishTask.TaskState.READY
                    && task.getState() != PublishTask.TaskState.ACTIVATING) {
                scheduleTask(task);
            }
            // Example: a READY AT_TIME task with activateAt 1000 is requeued when now is 1000;
            // processTask then finds isActivationDue true and activates it.
            if (task.getState() == PublishTask.TaskState.READY
                    && task.activationPolicy == PublishTask.ActivationPolicy.AT_TIME
                    && task.activateAt > 0 && now >= task.activateAt) scheduleTask(task);
        }
        // pickByRevision receives the eligible list, the desired target (null without desired
        // state) and now. The call ends without change when it returns null, when its choice is
        // already active, or when that revision no longer loads.
        DesiredState desired = desiredStateStore.getDesiredState();
        JSONObject fallbackTarget = desired == null ? null : desired.target;
        ProgramSelector.ProgramEntry selected = ProgramSelector.pickByRevision(programStore.listEligible(),
                fallbackTarget, now);
        if (selected == null) return;
        ProgramManifest active = programStore.getActive();
        if (active != null && active.programId.equals(selected.programId) && active.revision == selected.revision) return;
        ProgramManifest manifest = programStore.loadRevision(selected.programId, selected.revision);
        if (manifest == null) return;
        // Active is read again after loading the manifest; a task still ACTIVATING for the old
        // active revision is failed as superseded, since the selected program replaces it.
        active = programStore.getActive();
        if (active != null && (!active.programId.equals(manifest.programId) || active.revision != manifest.revision)) {
            PublishTask superseded = taskStore.findTask(active.programId, active.revision, PublishTask.TaskState.ACTIVATING);
            if (superseded != null) {
                superseded.transitionTo(PublishTask.TaskState.FAILED,
                        "SUPERSEDED_BY_HIGHER_PRIORITY",
                        "activation was superseded by a higher-priority eligible program");
                syncPersistAndBroadcast(superseded);
            }
        }
        // A READY task owning the selected revision must still be desired; otherwise it is
        // cancelled, removed from eligibility and nothing is activated. The selected revision is
        // activated even when no READY task is found for it.
        PublishTask task = taskStore.findTask(manifest.programId, manifest.revision, PublishTask.TaskState.READY);
        if (task != null) {
            if (!isStillDesired(task)) {
                task.transitionTo(PublishTask.TaskState.CANCELLED,
                        "STALE_DESIRED_STATE",
                        "scheduled activation was blocked by a newer desired state");
                syncPersistAndBroadcast(task);
                programStore.removeEligible(task.programId, task.revision);
                return;
            }
            task.transitionTo(PublishTask.TaskState.ACTIVATING, "", "activating scheduled program");
            syncPersistAndBroadcast(task);
        }
        programStore.activate(manifest);
        eventReporter.append("SCHEDULE_SWITCHED", new JSONObject().put("programId", manifest.programId).put("revision", manifest.revision));
    }

    /**
     * Synchronized like cancelTask and the worker's cleanup, so checking and filling
     * pendingFutures happens as one step. The null placeholder marks the id as queued before
     * submit. The worker's finally block removes the entry under this same lock, and the future
     * replaces the placeholder only if the entry is still present. Terminal tasks are never
     * queued.
     */
    public final synchronized void scheduleTask(PublishTask task) {
        if (task.isTerminal() || pendingFutures.containsKey(task.taskId)) return;
        pendingFutures.put(task.taskId, null);
        Future<?> future = publishExecutor.submit(() -> processTask(task.taskId));
        if (pendingFutures.containsKey(task.taskId)) pendingFutures.put(task.taskId, future);
    }

    /**
     * Runs on the publish thread and advances the stored task as far as it can in one call:
     * manifest, resources, verification, readiness and, when due, activation. Each stage is gated
     * on the task's state, so a requeued task resumes at its stored stage. Outside the download
     * window the task keeps its state with WAITING_FOR_DOWNLOAD_WINDOW, and reconcileSchedule can
     * requeue it later.
     */
    public final void processTask(String taskId) {
        PublishTask task = null;
        try {
            task = taskStore.loadTask(taskId);
            if (task == null || task.isTerminal()) return;
            // Checked before any network work, so a task overtaken by a newer desired state is
            // cancelled and removed from eligibility straight away.
            if (!isStillDesired(task)) {
                task.transitionTo(PublishTask.TaskState.CANCELLED,
                        "STALE_DESIRED_STATE",
                        "a newer desired state is already persisted");
                syncPersistAndBroadcast(task);
                programStore.removeEligible(task.programId, task.revision);
                return;
            }
            // Uses ServerClock.now() and the TASK_EXPIRED code; unlike the temporary expiry in
            // reconcileSchedule, it leaves eligibility untouched.
            if (task.expiresAt > 0 && ServerClock.now() >= task.expiresAt) {
                task.transitionTo(PublishTask.TaskState.EXPIRED,
                        "TASK_EXPIRED", "publish task expired");
                syncPersistAndBroadcast(task);
                return;
            }
            ProgramManifest manifest = programStore.loadRevision(task.programId, task.revision);
            // A missing manifest is fetched only while the task is still RECEIVED; in any later
            // state its absence fails the task with MANIFEST_MISSING.
            if (manifest == null) {
                if (task.getState() != PublishTask.TaskState.RECEIVED) {
                    failTask(task, "MANIFEST_MISSING",
                            "staged manifest is missing after restart");
                    return;
                }
                if (!isInDownloadWindow(task.bypassDownloadWindow)) {
                    task.setErrorDetails("WAITING_FOR_DOWNLOAD_WINDOW",
                            "manifest download is paused outside the configured timeslot");
                    syncPersistAndBroadcast(task);
                    return;
                }
                manifest = fetchManifest(task);
                // An empty task totalHash skips the check; otherwise the comparison ignores case.
                // A mismatch raises IllegalArgumentException, which classifyError reports as
                // INVALID_MANIFEST.
                if (task.totalHash.length() > 0 && !task.totalHash.equalsIgnoreCase(manifest.totalHash)) {
                    throw new IllegalArgumentException("manifest totalHash does not match desired target");
                }
                programStore.setPending(manifest);
            }
            if (task.getState() == PublishTask.TaskState.RECEIVED
                    || task.getState() == PublishTask.TaskState.DOWNLOADING) {
                // Applies to both fresh and resumed downloads; a task already DOWNLOADING is not
                // transitioned again, and only its resource work resumes.
                if (!isInDownloadWindow(task.bypassDownloadWindow)) {
                    task.setErrorDetails("WAITING_FOR_DOWNLOAD_WINDOW",
                            "resource download is paused outside the configured timeslot");
                    syncPersistAndBroadcast(task);
                    return;
                }
                if (task.getState() == PublishTask.TaskState.RECEIVED) {
                    task.transitionTo(PublishTask.TaskState.DOWNLOADING,
                            "", "downloading resources");
                    syncPersistAndBroadcast(task);
                }
                downloadResources(task, manifest);
                // downloadResources saves progress into the stored task from worker threads, so
                // the in-memory copy is stale and is reloaded; a missing or CANCELLED task stops
                // here.
                task = taskStore.loadTask(taskId);
                if (task == null || task.getState() == PublishTask.TaskState.CANCELLED) return;
                task.transitionTo(PublishTask.TaskState.VERIFYING, "", "verifying program resources");
                syncPersistAndBroadcast(task);
            }
            // A task resumed in VERIFYING skips the download step. The detail message is saved and
            // broadcast before verifyResources runs.
            if (task.getState() == PublishTask.TaskState.VERIFYING) {
                task.setErrorDetails("PREPARING_DOCUMENTS",
                        "verifying hashes and preparing offline SVG documents");
                syncPersistAndBroadcast(task);
                programStore.verifyResources(manifest);
                // A rotation insertion is walked through READY and ACTIVATING to ACTIVE, with each
                // step saved and broadcast. It never becomes eligible and never calls activate, so
                // the base program stays as it is.
                if (task.isRotationInsert()) {
                    programStore.completePending(manifest);
                    task.transitionTo(PublishTask.TaskState.READY, "", "rotation insertion ready");
                    syncPersistAndBroadcast(task);
                    task.transitionTo(PublishTask.TaskState.ACTIVATING, "", "retaining rotation insertion without base activation");
                    syncPersistAndBroadcast(task);
                    task.transitionTo(PublishTask.TaskState.ACTIVE, "", "rotation insertion cached");
                    syncPersistAndBroadcast(task);
                    eventReporter.append("ROTATION_INSERTION_READY", new JSONObject()
                            .put("insertionId", task.insertionId)
                            .put("programId", task.programId).put("revision", task.revision));
                    return;
                }
                // The program becomes eligible now unless it is AT_TIME with a future positive
                // activateAt. Example: activateAt 5000 and now 4000 leave the task READY but not
                // eligible, until reconcileSchedule requeues it once due and the activation step
                // below adds it.
                if (task.activationPolicy != PublishTask.ActivationPolicy.AT_TIME || task.activateAt <= 0
                        || ServerClock.now() >= task.activateAt) programStore.addEligible(manifest);
                task.transitionTo(PublishTask.TaskState.READY, "", "program ready");
                syncPersistAndBroadcast(task);
            }
            // The task is reloaded and its desired state checked both before and after ACTIVATING
            // is saved, so a cancellation or newer desired state landing in between prevents
            // activation.
            if (task.getState() == PublishTask.TaskState.READY && isActivationDue(task)) {
                task = taskStore.loadTask(taskId);
                if (task == null || task.isTerminal() || !isStillDesired(task)) return;
                task.transitionTo(PublishTask.TaskState.ACTIVATING, "", "activating program");
                syncPersistAndBroadcast(task);
                task = taskStore.loadTask(taskId);
                if (task == null || task.getState() != PublishTask.TaskState.ACTIVATING
                        || !isStillDesired(task)) return;
                // Adds eligibility for AT_TIME tasks that were skipped above; for others the call
                // repeats an earlier add.
                programStore.addEligible(manifest);
                programStore.activate(manifest);
            }
        } catch (TimeslotPausedException error) {
            if (task != null) {
                try {
                    PublishTask current = taskStore.loadTask(task.taskId);
                    if (current != null && !current.isTerminal()) {
                        current.setErrorDetails("WAITING_FOR_DOWNLOAD_WINDOW", error.getMessage());
                        syncPersistAndBroadcast(current);
                    }
                } catch (Exception ignored) { }
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        } catch (Exception error) {
            if (task != null) {
                try { failTask(task, classifyError(error), error.getMessage()); }
                catch (Exception ignored) { }
            }
            PlayerStatus.INSTANCE.setLastError(classifyError(error), error.getMessage());
        } finally {
            synchronized (this) { pendingFutures.remove(taskId); }
        }
    }

    public final ProgramManifest fetchManifest(PublishTask task) throws PackageManager.NameNotFoundException,
            IOException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        if (task.manifestUrl.startsWith("http://")) {
            boolean allowInsecure = false;
            try { allowInsecure = ServerConfig.buildServerConfig(appContext)
                    .optBoolean("allowInsecureLan", false); }
            catch (Exception ignored) { }
            if (!allowInsecure) throw new SecurityException("insecure manifest URL rejected");
        }
        Request.Builder builder = new Request.Builder().url(task.manifestUrl).get();
        // A non-null tokenSource must be a MultiCallbackAdapter whose payload is the agent.
        // Otherwise the cast throws.
        String token = tokenSource == null ? ""
                : ((MultiCallbackAdapter) tokenSource).resolveKey();
        if (token.length() > 0) builder.header("Authorization", "Bearer " + token);
        // try-with-resources closes the response on every path, including the thrown checks.
        try (Response response = httpClient.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) throw new IllegalStateException("manifest HTTP " + response.code());
            ResponseBody body = response.body();
            if (body == null) throw new IllegalStateException("empty manifest response");
            // A declared length over 5242880 bytes (5 MiB) fails before reading; an unknown length
            // of -1 passes, and SizeLimitInputStream enforces the same cap while reading.
            if (body.contentLength() > 5242880L) {
                throw new IllegalStateException("manifest exceeds 5 MiB");
            }
            java.io.InputStream stream = new SizeLimitInputStream(body.byteStream(), 5242880L);
            String json = SignageStorage.readUtf8(stream);
            ProgramManifest manifest = ProgramManifest.parse(new JSONObject(json));
            // A manifest naming another program or revision is refused, so one task's URL cannot
            // stage a different program under it.
            if (!task.programId.equals(manifest.programId) || task.revision != manifest.revision) {
                throw new IllegalStateException("manifest target does not match publish task");
            }
            return manifest;
        }
    }

    /**
     * Downloads every resource the store does not already report verified, after checking disk
     * space, and waits until each worker finishes. Progress is shared across workers and persisted
     * into the task, and a worker's failure is rethrown on this thread.
     */
    public final void downloadResources(PublishTask task, ProgramManifest manifest) throws Exception {
        JSONObject serverConfig = ServerConfig.buildServerConfig(appContext);
        // Example: downloadConcurrency 10 becomes 4, 0 becomes 1, and a missing value gives 2.
        int concurrency = Math.max(1, Math.min(4, serverConfig.optInt("downloadConcurrency", 2)));
        JSONObject downloadPolicy = desiredStateStore.getDownloadPolicy();
        int defaultBandwidth = serverConfig.optInt("bandwidthLimitKbps", 0);
        // A policy maxBandwidthKbps overrides the server's bandwidthLimitKbps, and negative values
        // are clamped to 0.
        int bandwidthKbps = Math.max(0, downloadPolicy.optInt("maxBandwidthKbps", defaultBandwidth));
        ResourceDownloader downloader = new ResourceDownloader(storage,
                serverConfig.optBoolean("allowInsecureLan", false), bandwidthKbps, false);
        java.util.ArrayList<ProgramManifest.Resource> pending = new java.util.ArrayList<>();
        long verifiedBytes = 0;
        long totalDownloadBytes = 0;
        // Already verified resources count toward totals and done bytes but are not downloaded
        // again.
        for (ProgramManifest.Resource resource : manifest.resources) {
            totalDownloadBytes += resource.length;
            if (programStore.isResourceVerified(resource)) verifiedBytes += resource.length;
            else pending.add(resource);
        }
        long missingBytes = totalDownloadBytes - verifiedBytes;
        // The free floor is at least 32 MiB (33554432), and the low watermark is at least the
        // floor, 64 MiB by default. Example: with 100 MiB missing and 150 MiB usable, 150 < 64 +
        // 100 triggers a prune, and the recheck passes because 150 ≥ 100 + 32. Failing the recheck
        // throws a message containing "storage", which classifyError maps to INSUFFICIENT_STORAGE.
        long minimumFree = Math.max(33554432L,
                downloadPolicy.optLong("minFreeBytes", 33554432L));
        long lowWatermark = Math.max(minimumFree,
                downloadPolicy.optLong("lowWatermarkBytes", 67108864L));
        if (storage.rootDir.getUsableSpace() < lowWatermark + missingBytes) {
            JSONObject cleanup = programStore.prune();
            eventReporter.append("CACHE_CLEAN_RESULT",
                    cleanup.put("reason", "LOW_WATERMARK").put("taskId", task.taskId));
        }
        if (storage.rootDir.getUsableSpace() < missingBytes + minimumFree) {
            throw new IllegalStateException("insufficient storage for publish task");
        }
        // Counters start at the verified amounts, so progress includes earlier work; for example,
        // 5 resources with 2 verified start doneCount at 2.
        AtomicLong doneBytes = new AtomicLong(verifiedBytes);
        AtomicInteger doneCount = new AtomicInteger(
                manifest.resources.size() - pending.size());
        DownloadProgressTracker progress = new DownloadProgressTracker(task.taskId, manifest.resources.size(),
                totalDownloadBytes, doneBytes, doneCount);
        // The forced first flush saves the starting progress and throws InterruptedException at
        // once if the task was already cancelled.
        progress.flushProgress(true);
        // Every pending resource is submitted at once; the semaphore, not the pool size, sets how
        // many download together.
        Semaphore slots = new Semaphore(concurrency);
        ExecutorCompletionService<Boolean> completion =
                new ExecutorCompletionService<Boolean>(resourceExecutor);
        for (ProgramManifest.Resource resource : pending) {
            completion.submit(new ResourceDownloadTask(downloader, resource, progress, slots,
                    task.bypassDownloadWindow));
        }
        // Takes one result per submitted worker in completion order and unwraps
        // ExecutionException, so processTask sees the original cause, such as
        // TimeslotPausedException for its pause handling. The first failure ends the wait. An
        // optional resource that failed returns false, which this loop ignores.
        for (int index = 0; index < pending.size(); index++) {
            Future<Boolean> future = completion.take();
            try {
                future.get();
            } catch (ExecutionException error) {
                Throwable cause = error.getCause();
                if (cause instanceof TimeslotPausedException) throw (TimeslotPausedException) cause;
                if (cause instanceof InterruptedException) throw (InterruptedException) cause;
                if (cause instanceof Exception) throw (Exception) cause;
                throw new IllegalStateException("resource worker failed", cause);
            }
        }
        // The final forced flush writes the completed totals.
        progress.flushProgress(true);
    }

    /**
     * IMMEDIATE is always due, AT_TIME only once ServerClock.now() reaches a positive activateAt,
     * and any other policy is never due here.
     */
    public final boolean isActivationDue(PublishTask task) {
        if (task.activationPolicy == PublishTask.ActivationPolicy.IMMEDIATE) return true;
        return task.activationPolicy == PublishTask.ActivationPolicy.AT_TIME
                && task.activateAt > 0 && ServerClock.now() >= task.activateAt;
    }

    /**
     * Decides whether the task still fits the persisted desired state. A task without a positive
     * version, a missing desired state, or any error while reading it counts as desired. A
     * rotation insertion must match one of the desired rotationInsertions entries. Any other task
     * no newer than the desired version must appear in the target's fallback chain, so an older
     * task with no desired target is not desired. Example: task v3 against desired v5 whose
     * fallbackTarget names the task's revision gives true.
     */
    public final boolean isStillDesired(PublishTask task) {
        if (task.desiredStateVersion <= 0) return true;
        try {
            DesiredState desired = desiredStateStore.getDesiredState();
            if (desired == null) return true;
            if (task.isRotationInsert()) {
                if (!task.isRotationInsert()) return false;
                for (int index = 0; index < desired.rotationInsertions.length(); index++) {
                    if (task.matches(desired.rotationInsertions.optJSONObject(index))) return true;
                }
                return false;
            }
            if (task.desiredStateVersion < desired.desiredStateVersion) {
                return matchesFallbackChain(task, desired.target);
            }
            if (task.desiredStateVersion <= desired.desiredStateVersion && desired.target != null) {
                return matchesFallbackChain(task, desired.target);
            }
            return true;
        } catch (Exception error) {
            return true;
        }
    }

    /**
     * Returns true when the target, or one of its nested fallback targets,
     * names this task or its exact program revision.
     */
    public static boolean matchesFallbackChain(PublishTask task, JSONObject target) {
        // Walks at most nine levels (depth 0 to 8) through fallbackTarget. A revision match also
        // needs the totalHash to agree, ignoring case, when the task has one; a target without
        // totalHash takes the task's own hash and so matches. Example: task P/7 with hash ab
        // against target P/7 with AB gives true.
        for (int depth = 0; target != null && depth <= 8; depth++) {
            String targetTaskId = target.optString("taskId", "");
            boolean taskMatch = targetTaskId.length() > 0 && task.taskId.equals(targetTaskId);
            boolean revisionMatch = task.programId.equals(target.optString("programId", ""))
                    && task.revision == target.optLong("revision", 0);
            if (revisionMatch && task.totalHash.length() != 0) {
                revisionMatch = task.totalHash.equalsIgnoreCase(
                        target.optString("totalHash", task.totalHash));
            }
            if (taskMatch || revisionMatch) return true;
            target = target.optJSONObject("fallbackTarget");
        }
        return false;
    }

    /**
     * Reports whether the desired state points at a live target other than this task;
     * reconcileSchedule then leaves the expired task's fallback alone. The store task for the
     * desired target's revision is looked up first, for the liveness check below.
     */
    public final boolean isFallbackCandidate(PublishTask task, DesiredState desired, long now) {
        PublishTask desiredTask = null;
        if (desired != null && desired.target != null) {
            desiredTask = taskStore.findTask(desired.target.optString("programId", ""),
                    desired.target.optLong("revision", 0L), null);
        }
        // Returns false when there is no desired target or the target names this task. It also
        // returns false when the target's expiresAt has passed, or when its matching task is
        // failed, terminal or expired. Otherwise the desired version must be at least the task's,
        // or positive when the task has none: task v5 with desired v5 gives true, and desired v4
        // gives false.
        if (desired == null || desired.target == null || task.matches(desired.target)) return false;
        long targetExpiresAt = ProgramSelector.parseTimestamp(desired.target.opt("expiresAt"));
        if (targetExpiresAt > 0 && now >= targetExpiresAt) return false;
        if (desiredTask != null && desiredTask.matches(desired.target)
                && (desiredTask.isFailedOrTerminal() || desiredTask.isExpiredAt(now))) return false;
        return task.desiredStateVersion <= 0 ? desired.desiredStateVersion > 0
                : desired.desiredStateVersion >= task.desiredStateVersion;
    }

    /** True when the configured download policy currently allows resource IO. */
    public final boolean isInDownloadWindow(boolean bypassDownloadWindow) {
        // The bypass flag wins before the policy is consulted. An empty policy or no timeslots
        // allow downloads at any time. Otherwise the timeslots are checked at ServerClock.now() in
        // the policy timezone, UTC by default.
        JSONObject downloadPolicy = desiredStateStore.getDownloadPolicy();
        long now = ServerClock.now();
        if (bypassDownloadWindow) return true;
        JSONArray timeslots;
        if (downloadPolicy == null || downloadPolicy.length() == 0
                || (timeslots = downloadPolicy.optJSONArray("timeslots")) == null || timeslots.length() == 0) {
            return true;
        }
        return ScheduleUtils.isWithinTimeslots(timeslots, null,
                downloadPolicy.optString("timezone", "UTC"), now);
    }

    /**
     * Called from createTask under the manager lock. It skips the new task itself, terminal tasks,
     * rotation insertions, and tasks named anywhere in the new task's fallback chain, checked
     * against a copy of fallbackTarget. Each remaining task is superseded when supersedesTaskId
     * names it, or when both versions are positive and its version is lower. Example: a new v6
     * supersedes another v4 that is outside the chain.
     */
    public final void supersedeOthers(PublishTask task) throws IOException, URISyntaxException, JSONException {
        for (PublishTask other : taskStore.listTasks()) {
            if (other.taskId.equals(task.taskId) || other.isTerminal() || other.isRotationInsert()
                    || matchesFallbackChain(other, task.fallbackTarget == null
                            ? null : new JSONObject(task.fallbackTarget.toString()))) continue;
            boolean sequenceBasedSuperseding = task.desiredStateVersion > 0
                    && other.desiredStateVersion > 0
                    && other.desiredStateVersion < task.desiredStateVersion;
            if (task.supersedesTaskId.equals(other.taskId)
                    || sequenceBasedSuperseding) {
                cancelTask(other.taskId, task.taskId);
            }
        }
    }

    /**
     * Works from the stored copy rather than the passed task's in-memory state. Missing, terminal
     * or already FAILED tasks are left alone, so repeated failures produce a single event.
     * Eligibility is removed before the save.
     */
    public final void failTask(PublishTask task, String code, String message)
            throws IOException, URISyntaxException, JSONException {
        PublishTask current = taskStore.loadTask(task.taskId);
        if (current == null || current.isTerminal()
                || current.getState() == PublishTask.TaskState.FAILED) return;
        current.transitionTo(PublishTask.TaskState.FAILED, code, message == null ? "" : message);
        programStore.removeEligible(current.programId, current.revision);
        syncPersistAndBroadcast(current);
    }

    /**
     * Saves, reloads, appends a PUBLISH_TASK_STATE event holding the stored copy (or the given
     * task if the reload returns null), then refreshes the player's task counts.
     */
    public final void syncPersistAndBroadcast(PublishTask task) throws IOException, URISyntaxException, JSONException {
        taskStore.saveTask(task);
        PublishTask current = taskStore.loadTask(task.taskId);
        if (current == null) current = task;
        eventReporter.append("PUBLISH_TASK_STATE", current.toJson());
        notifyCounts();
    }

    /**
     * Pushes the store's latest task and count of active tasks to the shared PlayerStatus
     * instance.
     */
    public final void notifyCounts() {
        PlayerStatus.INSTANCE.applyTaskSnapshot(taskStore.latestTask(), taskStore.countActive());
    }

    /**
     * The first match wins, checking the exception type and then substrings of the lowercased
     * message. Examples: "insufficient storage for publish task" gives INSUFFICIENT_STORAGE,
     * "manifest HTTP 404" gives DOWNLOAD_FAILED, and "manifest exceeds 5 MiB" gives
     * PUBLISH_FAILED.
     */
    public static String classifyError(Exception error) {
        if (error instanceof SecurityException) return "SECURITY_REJECTED";
        if (error instanceof IllegalArgumentException) return "INVALID_MANIFEST";
        String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase();
        if (message.contains("sha-256")) return "HASH_MISMATCH";
        if (message.contains("storage")) return "INSUFFICIENT_STORAGE";
        if (message.contains("http") || message.contains("download")) {
            return "DOWNLOAD_FAILED";
        }
        return "PUBLISH_FAILED";
    }

    /**
     * Thrown by download workers when the window is closed at the start of an attempt; processTask
     * treats it as a pause rather than a failure.
     */
    public static final class TimeslotPausedException extends Exception {
        public TimeslotPausedException() { super("resource download paused because the configured timeslot ended"); }
    }

    /**
     * Counts the bytes passed through and throws IOException once the running total exceeds limit;
     * with limit 5242880, the read that brings the total to 5242881 fails.
     */
    public static final class SizeLimitInputStream extends java.io.FilterInputStream {
        public final long limit; public long read;
        public SizeLimitInputStream(java.io.InputStream input, long limit) { super(input); this.limit = limit; }
        @Override public int read() throws IOException {
            int value = super.read(); if (value >= 0 && ++read > limit) throw new IOException("manifest exceeds limit");
            return value;
        }
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            int count = super.read(buffer, offset, length); if (count > 0) { read += count;
                if (read > limit) throw new IOException("manifest exceeds limit"); }
            return count;
        }
    }

    /**
     * Downloads one resource on the resource pool while holding one semaphore permit for the whole
     * attempt loop. It makes up to three attempts, pausing 1 s and then 2 s between them, and
     * stops at once without retry if the window closes or the thread is interrupted. After three
     * failures an optional resource is recorded with 0 bytes and yields false, while a required
     * one rethrows the last error.
     */
    public final class ResourceDownloadTask implements Callable<Boolean> {
        public final PublishTaskManager owner = PublishTaskManager.this;
        public final ResourceDownloader manager;
        public final ProgramManifest.Resource resource;
        public final DownloadProgressTracker progress;
        public final Semaphore slots;
        public final boolean bypassDownloadWindow;
        public ResourceDownloadTask(ResourceDownloader manager, ProgramManifest.Resource resource, DownloadProgressTracker progress, Semaphore slots, boolean bypassDownloadWindow) {
            this.manager = manager; this.resource = resource; this.progress = progress; this.slots = slots;
            this.bypassDownloadWindow = bypassDownloadWindow; }
        @Override public Boolean call() throws Exception {
            // The permit is taken before the try, so finally releases only a permit that was
            // actually acquired.
            slots.acquire(); Exception finalError = null;
            try {
                for (int attempt = 1; attempt <= 3; attempt++) {
                    try {
                        // The window is checked on every attempt, so a retry never starts after
                        // the timeslot has closed.
                        if (!isInDownloadWindow(bypassDownloadWindow)) throw new TimeslotPausedException();
                        // Passes the byte count already recorded for this sha256 to the
                        // PositionUpdateTask built around this worker.
                        long existing = progress.bytesFor(resource.sha256);
                        manager.downloadArtifact(resource, tokenSource == null ? "" : ((MultiCallbackAdapter) tokenSource).resolveKey(), new PositionUpdateTask(this, existing));
                        // Recording the full length marks the resource done and forces a flush,
                        // which also throws if the task was cancelled meanwhile.
                        progress.recordBytes(resource.sha256, resource.length);
                        programStore.isResourceVerified(resource); return true;
                    } catch (TimeslotPausedException | InterruptedException stop) { throw stop; }
                    catch (Exception error) {
                        finalError = error;
                        // Example: 1000L << 0 gives 1000 ms after attempt 1 and 1000L << 1 gives
                        // 2000 ms after attempt 2; attempt 3 is not followed by a sleep.
                        if (attempt < 3) Thread.sleep(1000L << (attempt - 1));
                    }
                }
                if (resource.optional) { progress.recordBytes(resource.sha256, 0); return false; }
                throw finalError == null ? new IllegalStateException("resource download failed") : finalError;
            } finally { slots.release(); } }
    }

    /**
     * Shared by all workers of one downloadResources call and keyed by resource sha256. Its
     * monitor guards the per-resource map and flush timing. flushProgress takes the manager lock
     * inside it to load and save the task, so the lock order is tracker first, then manager.
     */
    public final class DownloadProgressTracker {
        public final String taskId;
        public final int totalResources;
        public final long totalBytes;
        public final AtomicLong doneBytes;
        public final AtomicInteger doneCount;
        public final Map<String, Long> bytesByResource = new HashMap<>();
        public long lastFlushAt; public long lastBroadcastAt;
        public DownloadProgressTracker(String taskId, int totalResources, long totalBytes, AtomicLong doneBytes, AtomicInteger doneCount) {
            this.taskId = taskId; this.totalResources = totalResources; this.totalBytes = totalBytes; this.doneBytes = doneBytes; this.doneCount = doneCount; }
        public synchronized long bytesFor(String resourceId) { Long value = bytesByResource.get(resourceId); return value == null ? 0 : value; }
        /**
         * doneBytes grows by the new value minus the old, never below zero, while doneCount grows
         * on every call. Example: nothing recorded and a value of 2048 adds 2048; an optional
         * failure recording 0 adds no bytes but still counts as done.
         */
        public synchronized void recordBytes(String resourceId, long value) throws IOException, InterruptedException, URISyntaxException, JSONException {
            long old = bytesByResource.containsKey(resourceId) ? bytesByResource.get(resourceId) : 0;
            bytesByResource.put(resourceId, value); doneBytes.addAndGet(Math.max(0, value - old)); doneCount.incrementAndGet(); flushProgress(true); }
        /**
         * A non-forced flush is skipped within 500 clock units of the last one. Any flush that
         * runs saves the task's progress, but it appends an event only when forced or at least
         * 2000 units after the last broadcast. A missing or CANCELLED task raises
         * InterruptedException, which aborts the calling worker or downloadResources.
         */
        public synchronized void flushProgress(boolean force) throws IOException, InterruptedException, URISyntaxException, JSONException {
            long now = ServerClock.now(); if (!force && now - lastFlushAt < 500L) return;
            PublishTask task;
            synchronized (PublishTaskManager.this) {
                task = taskStore.loadTask(taskId); if (task == null || task.getState() == PublishTask.TaskState.CANCELLED) throw new InterruptedException("publish task cancelled");
                task.updateProgress(totalResources, doneCount.get(), totalBytes, doneBytes.get());
                taskStore.saveTask(task);
            }
            notifyCounts();
            if (force || now - lastBroadcastAt >= 2000L) { eventReporter.append("PUBLISH_TASK_STATE", task.toJson()); lastBroadcastAt = now; }
            lastFlushAt = now; } }
}
