/*
 * Runs remote commands on a signage player and keeps one stored result per command id, so a
 * repeated command returns its earlier outcome instead of running again. handleCommand first
 * checks for a stored result, then for expiry, then for the fake-power gate. It then hands the
 * upper-cased action to dispatchCommand, which sends player launch commands, changes audio and
 * sync settings, forwards calls to the settings client, or captures screenshots, logs, diagnostics
 * and live-preview sessions. Every outcome except RETRYABLE is written as JSON into a
 * command-results directory under the storage state directory, which pruneOldResults caps at the
 * newest 1000 files. Screenshot and log results can also be PUT to an upload URL taken from the
 * payload.
 */
package app.signage;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.fakepower.FakePowerRuntime;
import app.sync.StateHeader;
import app.util.ContextColorUtils;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.SPUtils;
import com.velrivio.ykdplayer.service.ServiceListener;
import com.velrivio.ykdplayer.utils.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * handleCommand is synchronized, so commands given to one instance run one at a time and the
 * read-then-write of each result file cannot interleave.
 */
public final class RemoteCommandHandler {

    public final Context appContext;
    public final SignageStorage fileStore;
    /**
     * Declared as BridgeResult, but every use casts it to YkdSettingClient, so any other
     * implementation makes those commands fail with a ClassCastException that is reported as
     * FAILED.
     */
    public final BridgeResult settingsClient;
    /**
     * Only SYNC_SYSTEM_TIME uses this, and it needs the object to be a ServiceListener whose
     * target is a TimeSyncManager.
     */
    public final CommandHost syncHost;
    /**
     * Shared by live-preview signaling and uploads: connects must finish within 5 s, and each read
     * within 30 s.
     */
    public final OkHttpClient httpClient;
    /**
     * Holds one <commandId>.json file per finished command, and these files are what make replays
     * return the stored answer.
     */
    public final File resultDir;

    public RemoteCommandHandler(
            Context context,
            SignageStorage fileStore,
            BridgeResult settingsClient,
            CommandHost syncHost
    ) {
        // The handler keeps the application-wide context rather than the context it was given,
        // which may be shorter-lived.
        this.appContext = context.getApplicationContext();
        this.fileStore = fileStore;
        this.settingsClient = settingsClient;
        this.syncHost = syncHost;
        this.httpClient = HttpClients.newClientBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        this.resultDir = new File(fileStore.stateDir, "command-results");
        // isDirectory is checked again after mkdirs fails, so a directory created at the same
        // moment by someone else still counts as success.
        if (!resultDir.isDirectory() && !resultDir.mkdirs() && !resultDir.isDirectory()) {
            throw new IllegalStateException("cannot create command result directory");
        }
    }

    public synchronized JSONObject handleCommand(JSONObject event) throws IOException, JSONException {
        // The command id becomes a file name, so it goes through requireSafeId and resolveInside
        // before any file is touched.
        String commandId = SignageStorage.requireSafeId(event.optString("commandId", ""), "commandId");
        File resultFile = SignageStorage.resolveInside(resultDir, commandId + ".json");
        // A stored result is returned unchanged, including FAILED, EXPIRED or IGNORED ones, so
        // resending the same id never runs the command a second time. RETRYABLE results are never
        // stored, so a retry does run again.
        JSONObject existing = SignageStorage.readJson(resultFile);
        if (existing != null) {
            return existing;
        }

        // Matching is case-insensitive after trimming; for example " play " becomes "PLAY".
        String action = event.optString("action", "").trim().toUpperCase(Locale.US);
        JSONObject payload = event.optJSONObject("payload");
        if (payload == null) {
            payload = new JSONObject();
        }
        JSONObject result = new JSONObject();
        result.put("commandId", commandId);
        result.put("action", action);
        result.put("actorId", event.optString("actorId", ""));
        // Timestamps may arrive in seconds or milliseconds; toMillis brings both to milliseconds,
        // so for example 5 becomes 5000.
        result.put("createdAt", toMillis(event.optLong("createdAt", 0L)));
        result.put("expiresAt", toMillis(event.optLong("expiresAt", 0L)));
        result.put("receivedAt", ServerClock.now());
        try {
            long expiresAt = toMillis(event.optLong("expiresAt", 0L));
            // An expiresAt of 0 or less means the command never expires. SYNC_SYSTEM_TIME is the
            // one action exempt from the expiry check.
            if (expiresAt > 0L && ServerClock.now() >= expiresAt
                    && !"SYNC_SYSTEM_TIME".equals(action)) {
                result.put("status", "EXPIRED");
                result.put("errorCode", "COMMAND_EXPIRED");
                result.put("message", "command validity window has ended");
                result.put("completedAt", ServerClock.now());
                SignageStorage.writeJson(resultFile, result);
                pruneOldResults();
                return result;
            }
            // While fake power is not in its normal state, only POWER_ON, WAKE, SET_SYNC_MODE and
            // SYNC_SYSTEM_TIME get through. Every other action is stored as IGNORED, with the
            // power state key as its message.
            if (!FakePowerRuntime.isNormal()
                    && !("POWER_ON".equals(action) || "WAKE".equals(action))
                    && !("SET_SYNC_MODE".equals(action) || "SYNC_SYSTEM_TIME".equals(action))) {
                result.put("status", "IGNORED");
                result.put("errorCode", "FAKE_POWER_OFF");
                result.put("message", FakePowerRuntime.getStateKey());
                result.put("completedAt", ServerClock.now());
                SignageStorage.writeJson(resultFile, result);
                pruneOldResults();
                return result;
            }
            JSONObject commandResult = dispatchCommand(commandId, action, payload);
            result.put("result", commandResult);
            // A command can ask to be retried by setting retryable=true in its own result, as the
            // WebRTC 503 reply does. Its errorCode and message are copied up, with defaults when
            // they are missing.
            if (commandResult.optBoolean("retryable", false)) {
                result.put("status", "RETRYABLE");
                result.put("errorCode", commandResult.optString("errorCode", "RETRYABLE"));
                result.put("message", commandResult.optString("message", "retry later"));
            } else {
                result.put("status", "SUCCEEDED");
            }
        } catch (UnsupportedOperationException e) {
            result.put("status", "UNSUPPORTED");
            result.put("errorCode", "UNSUPPORTED");
            result.put("message", e.getMessage());
        } catch (Exception e) {
            result.put("status", "FAILED");
            // Bad payload values throw IllegalArgumentException and map to INVALID_PARAM. Every
            // other exception, including IllegalStateException and SecurityException, becomes
            // EXECUTION_FAILED.
            result.put("errorCode", e instanceof IllegalArgumentException
                    ? "INVALID_PARAM" : "EXECUTION_FAILED");
            result.put("message", e.getMessage());
        }
        result.put("completedAt", ServerClock.now());
        // completedAt is set on the returned result even when it is RETRYABLE; only the write to
        // disk and the pruning are skipped.
        if (!"RETRYABLE".equals(result.optString("status"))) {
            SignageStorage.writeJson(resultFile, result);
            pruneOldResults();
        }
        return result;
    }

    /**
     * Returns the command's own result object, which handleCommand nests under "result". Errors
     * are signalled only by the exception type, since handleCommand turns exceptions into
     * statuses.
     */
    public final JSONObject dispatchCommand(
            String commandId,
            String action,
            JSONObject payload
    ) throws Exception {
        switch (action) {
            case "QUERY_STATUS":
                // Player transport actions go through sendPlayerCommand, which only launches the
                // player with a command string; "accepted" does not mean the player carried it
                // out.
                return PlayerStatus.INSTANCE.toJson();
            case "PLAY":
                return sendPlayerCommand("always_play");
            case "PAUSE":
                return sendPlayerCommand("always_pause");
            case "STOP":
                return sendPlayerCommand("stop");
            case "PREVIOUS":
                return sendPlayerCommand("previous");
            case "NEXT":
                return sendPlayerCommand("next");
            case "WAKE":
            case "POWER_ON":
                return sendPlayerCommand("power_on");
            case "STANDBY":
            // STANDBY, FAKE_SHUTDOWN and SHUTDOWN all send the same "standby" player command.
            case "FAKE_SHUTDOWN":
            case "SHUTDOWN":
                return sendPlayerCommand("standby");
            case "SET_MUTE": {
                // muted defaults to true, so a SET_MUTE with an empty payload mutes the device.
                boolean muted = payload.optBoolean("muted", true);
                AudioManager audioManager = (AudioManager)
                        appContext.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager == null) {
                    throw new IllegalStateException("AudioManager unavailable");
                }
                // On API 23 and later, mute goes through adjustStreamVolume with ADJUST_MUTE or
                // ADJUST_UNMUTE; older versions use setStreamMute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            muted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
                } else {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
                }
                return buildVolumeStatus(audioManager);
            }
            case "SET_VOLUME": {
                AudioManager audioManager = (AudioManager)
                        appContext.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager == null) {
                    throw new IllegalStateException("AudioManager unavailable");
                }
                int systemMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Forcing the maximum to at least 1 keeps the scaling below from producing a
                // zero-range stream.
                systemMax = Math.max(1, systemMax);
                Integer nativeVolume = payload.has("nativeVolume")
                        ? Integer.valueOf(payload.getInt("nativeVolume"))
                        : null;
                Integer maxVolume = payload.has("maxVolume")
                        ? Integer.valueOf(payload.getInt("maxVolume"))
                        : null;
                // When volume is absent this is -1, and the percent path below rejects it.
                int percent = payload.optInt("volume", -1);
                if (systemMax <= 0) {
                    throw new IllegalArgumentException("system max volume must be positive");
                }
                final float targetNative;
                // A nativeVolume/maxVolume pair takes priority over percent, and both must then be
                // present with 0 <= nativeVolume <= maxVolume. For example, 5 of 10 on a 15-step
                // stream gives 7.5, which rounds to 8.
                if (nativeVolume != null || maxVolume != null) {
                    if (nativeVolume == null || maxVolume == null || maxVolume <= 0
                            || nativeVolume < 0 || nativeVolume > maxVolume) {
                        throw new IllegalArgumentException("nativeVolume/maxVolume must describe a valid native volume");
                    }
                    targetNative = (float) (nativeVolume * systemMax) / (float) maxVolume;
                } else {
                    if (percent < 0 || percent > 100) {
                        throw new IllegalArgumentException("volume must be 0-100");
                    }
                    // The percent is scaled to stream steps; for example, 40 on a 15-step stream
                    // gives 6.0, so the stream is set to 6.
                    targetNative = (float) (percent * systemMax) / 100f;
                }
                // The rounded value is bounded by systemMax through ContextColorUtils.clamp before
                // it is applied.
                int volume = ContextColorUtils.clamp(Math.round(targetNative), systemMax);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                return buildVolumeStatus(audioManager);
            }
            case "SET_SYNC_MODE": {
                // The role defaults to OFF. It is matched after trimming and upper-casing, so
                // "slave" is accepted.
                String role = payload.optString("role", "OFF").trim().toUpperCase(Locale.US);
                if (!"MASTER".equals(role) && !"SLAVE".equals(role) && !"OFF".equals(role)) {
                    throw new IllegalArgumentException("sync role must be MASTER, SLAVE or OFF");
                }
                String targetGroup = StateHeader.normalizeChannel(payload.optString("groupId", "default"));
                // Stored role codes are "2" for MASTER, "1" for SLAVE and "0" for OFF; OFF also
                // resets the stored group to "default".
                String masterValue = "MASTER".equals(role) ? "2" : ("SLAVE".equals(role) ? "1" : "0");
                String playerCommand = "MASTER".equals(role) ? "sync_master"
                        : ("SLAVE".equals(role) ? "sync_slave" : "sync_off");
                SPUtils.getInstance().put(Constants.SP_SYNC_GROUP_ID,
                        "OFF".equals(role) ? "default" : targetGroup);
                SPUtils.getInstance().put(Constants.IS_MASTER_DEVICE, masterValue);
                // The preferences are written in every case, but the player is only launched with
                // the sync command when fake power is normal. runtimeNotified tells the caller
                // which of the two happened.
                boolean notified = FakePowerRuntime.isNormal();
                if (notified) {
                    PlaybackLauncher.launchPlayer(appContext, playerCommand);
                }
                return new JSONObject()
                        .put("accepted", true)
                        .put("role", role)
                        .put("groupId", "OFF".equals(role) ? "default" : targetGroup)
                        .put("runtimeNotified", notified)
                        .put("playerCommand", playerCommand);
            }
            case "SYNC_SYSTEM_TIME": {
                String reason = payload.optString("reason", "remote_command");
                // A syncHost that is not a ServiceListener wrapping a TimeSyncManager throws
                // ClassCastException here, and the command is reported as FAILED.
                TimeSyncManager timeSync = (TimeSyncManager) ((ServiceListener) syncHost).target;
                JSONObject synced;
                // The probe runs while holding the TimeSyncManager's monitor, so it cannot overlap
                // other code that synchronizes on the same instance.
                synchronized (timeSync) {
                    synced = timeSync.runProbe(ServerConfig.buildServerConfig(timeSync.context), true, reason);
                }
                return synced;
            }
            case "REBOOT":
                // The reason defaults to "central_server"; a FAILED or UNSUPPORTED reply becomes
                // an exception through unwrapResult.
                return unwrapResult(((YkdSettingClient) settingsClient)
                        .rebootDevice(payload.optString("reason", "central_server")));
            case "SCREENSHOT":
                return captureScreenshot(commandId, payload);
            case "COLLECT_LOGS":
                return collectLogs(commandId, payload);
            case "DIAGNOSTIC_SNAPSHOT":
                return buildDiagnosticSnapshot();
            case "START_LIVE_PREVIEW":
                return startLivePreview(payload);
            case "STOP_LIVE_PREVIEW":
                return stopLivePreview(payload);
            case "SET_AUDIO_OUTPUT":
                return unwrapResult(((YkdSettingClient) settingsClient).setAudioOutputMode(payload));
            case "SET_DISPLAY":
                return unwrapResult(((YkdSettingClient) settingsClient).setDisplay(payload));
            case "SET_ROTATION": {
                final int degree;
                // An explicit degree is checked by ViewRotation.validateDegree. Without one,
                // LANDSCAPE maps to 0 and PORTRAIT to 90, both matched ignoring case, and anything
                // else is rejected.
                if (payload.has("degree")) {
                    degree = payload.getInt("degree");
                    ViewRotation.validateDegree(degree);
                } else {
                    String orientation = payload.optString("orientation", "").trim();
                    if ("LANDSCAPE".equalsIgnoreCase(orientation)) {
                        degree = 0;
                    } else if ("PORTRAIT".equalsIgnoreCase(orientation)) {
                        degree = 90;
                    } else {
                        throw new IllegalArgumentException("rotation degree is required");
                    }
                }
                int previous = ViewRotation.getSavedRotation(appContext);
                // The app-level rotation is reset to 0 before the system is asked to rotate, and
                // the earlier value is kept so it can be restored if the request fails.
                ViewRotation.saveRotation(appContext, 0);
                boolean persisted = false;
                try {
                    // The payload is copied before degree is set, so the caller's payload object
                    // is not changed.
                    JSONObject window = new JSONObject(payload.toString()).put("degree", degree);
                    JSONObject result = unwrapResult(((YkdSettingClient) settingsClient).setRotation(window));
                    persisted = true;
                    YkdSettingClient confirmationClient = new YkdSettingClient();
                    // A fresh client reads the rotation back. The reported degree is saved even
                    // when it differs from the request, and in that case the command fails while
                    // the app rotation stays at 0.
                    int systemDegree = confirmationClient.getRotation();
                    ViewRotation.saveReportedSystemDegree(appContext, systemDegree);
                    if (systemDegree != degree) {
                        throw new IllegalStateException("YkdSetting reported rotation "
                                + systemDegree + " after requesting " + degree);
                    }
                    return result.put("playerRotation", systemDegree)
                            .put("scope", "ANDROID_DISPLAY").put("surface", "SURFACE_VIEW")
                            .put("persisted", true);
                } catch (Exception e) {
                    // restore the saved rotation only if the system never accepted the new one
                    if (!persisted) {
                        ViewRotation.saveRotation(appContext, previous);
                    }
                    throw e;
                }
            }
            case "SET_POWER_SCHEDULE":
                // Both actions always end as UNSUPPORTED, because unwrapResult throws for an
                // unsupported reply.
                return unwrapResult(BridgeResult.Reply.unsupported("powerSchedule"));
            case "TRUE_SHUTDOWN":
                return unwrapResult(BridgeResult.Reply.unsupported("trueShutdown"));
            case "SET_NETWORK":
                return unwrapResult(((YkdSettingClient) settingsClient).setNetwork(payload));
            case "SET_DEVICE_NAME":
                return unwrapResult(((YkdSettingClient) settingsClient)
                        .setDeviceName(payload.optString("deviceName", "")));
            case "FACTORY_RESET":
                return factoryReset(payload);
            case "SEEK": {
                // The command string is built before the check, but only sent when positionMs is 0
                // or more; a missing value reads as -1 and is rejected. For example, 1500 sends
                // "seek 1500".
                String command = "seek " + payload.optLong("positionMs", -1L);
                if (payload.optLong("positionMs", -1L) < 0L) {
                    throw new IllegalArgumentException("positionMs must be non-negative");
                }
                return sendPlayerCommand(command);
            }
            case "REMOVE_PROGRAM_VERSION":
                // Missing fields are passed on as "" and 0, leaving their validation to
                // ProgramStore.deleteRevision.
                return new ProgramStore(fileStore).deleteRevision(
                        payload.optString("programId", ""), payload.optLong("revision", 0L));
            case "CLEAN_CACHE": {
                JSONObject summary = new ProgramStore(fileStore).prune();
                // A fixed label added to the prune summary; it is not computed from what prune
                // actually kept.
                summary.put("protected", "active,rollback,pending,eligible,retained-manifest");
                return summary;
            }
            default:
                throw new UnsupportedOperationException("command is not in the terminal allowlist: " + action);
        }
    }

    private JSONObject startLivePreview(JSONObject payload) throws IOException, JSONException {
        JSONObject offer = payload.optJSONObject("offer");
        // An offer whose sdp is missing or blank is rejected before any request is made.
        if (offer == null || offer.optString("sdp", "").trim().length() == 0) {
            throw new IllegalArgumentException("live preview requires a WebRTC offer");
        }
        RequestBody body = new FormBody.Builder()
                .add("type", offer.optString("type", "offer"))
                .add("sdp", offer.getString("sdp"))
                .build();
        Request request = new Request.Builder()
                .url("http://127.0.0.1:8080/webrtc/offer")
                .header("X-YKD-Internal-Token", InstanceTokens.instanceSalt)
                .post(body)
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            return buildWebRtcResponse(response.code(), text, payload.optString("sessionId", ""));
        }
    }

    /**
     * Asks the local streamer to end one session. An empty localSessionId returns stopped=false
     * without any HTTP call, and a non-2xx reply fails the command.
     */
    private JSONObject stopLivePreview(JSONObject payload) throws IOException, JSONException {
        String localSessionId = payload.optString("localSessionId", "").trim();
        if (localSessionId.length() == 0) {
            return new JSONObject().put("stopped", false).put("reason", "local session already absent");
        }
        RequestBody body = new FormBody.Builder().add("sessionId", localSessionId).build();
        Request request = new Request.Builder()
                .url("http://127.0.0.1:8080/webrtc/stop")
                .header("X-YKD-Internal-Token", InstanceTokens.instanceSalt)
                .post(body)
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IllegalStateException("local WebRTC stop HTTP " + response.code());
            }
            return new JSONObject().put("stopped", true).put("localSessionId", localSessionId);
        }
    }

    private JSONObject captureScreenshot(String commandId, JSONObject payload) throws Exception {
        // at most one capture every five seconds
        long now = ServerClock.now();
        // The time of the last capture is shared through SequenceCounter.NEXT. compareAndSet means
        // that when two callers read the same previous time, only one claims the slot. For
        // example, a previous capture at 10000 and now at 13000 gives 3000 < 5000, so the request
        // is refused.
        AtomicLong lastCapture = SequenceCounter.NEXT;
        long previousCapture = lastCapture.get();
        if (now - previousCapture < 5000L || !lastCapture.compareAndSet(previousCapture, now)) {
            throw new IllegalStateException("screenshot rate limit: one capture per 5 seconds");
        }
        File target = SignageStorage.resolveInside(fileStore.screenshotDir,
                SignageStorage.requireSafeId(commandId, "commandId") + ".png");
        JSONObject result = new JSONObject();
        Activity activity = null;
        int width = 0;
        int height = 0;
        boolean systemCaptured = false;
        // screencap's stdout is drained on its own thread so the pipe cannot fill up and stall the
        // process while this thread polls for exit.
        ExecutorService reader = Executors.newSingleThreadExecutor();
        Process process = null;
        try {
            process = new ProcessBuilder("su", "-c", "screencap -p 2>/dev/null").start();
            InputStream output = process.getInputStream();
            Future<?> bytesFuture = reader.submit(new ScreenshotReader(output));
            // poll for exit, giving screencap at most six seconds
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(6000L);
            boolean exited = false;
            // exitValue throws IllegalThreadStateException while the process is still running, so
            // the loop checks every 20 ms until the 6-second deadline.
            while (System.nanoTime() < deadline) {
                try {
                    process.exitValue();
                    exited = true;
                    break;
                } catch (IllegalThreadStateException stillRunning) {
                    Thread.sleep(20L);
                }
            }
            if (!exited) {
                process.destroy();
                bytesFuture.cancel(true);
                throw new IOException("screencap timed out");
            }
            if (process.exitValue() != 0) {
                throw new IOException("screencap exit " + process.exitValue());
            }
            // Once the process has exited, the reader gets at most one more second to hand over
            // the bytes.
            byte[] png = (byte[]) bytesFuture.get(1, TimeUnit.SECONDS);
            // Fewer than 16 bytes is treated as no image at all.
            if (png.length < 16) {
                throw new IOException("screencap produced no image");
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the PNG header is decoded, which checks the image and gives its size without
            // allocating a bitmap.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IOException("screencap PNG is invalid");
            }
            try (FileOutputStream out = new FileOutputStream(target)) {
                out.write(png);
                out.flush();
                // The file is fsynced before the capture counts as done, so a reported FULL
                // screenshot is on disk.
                out.getFD().sync();
            }
            systemCaptured = true;
            width = bounds.outWidth;
            height = bounds.outHeight;
        } catch (Throwable error) {
            // fall back to capturing the app window below
        } finally {
            // The process is destroyed and its streams closed on success too, and shutdownNow
            // stops the drain thread in every case.
            if (process != null) {
                process.destroy();
                closeFallback(process.getInputStream());
                closeFallback(process.getErrorStream());
            }
            reader.shutdownNow();
        }
        if (!systemCaptured) {
            activity = ActivityUtils.getTopActivity();
            if (activity == null) {
                throw new IllegalStateException("no foreground player activity");
            }
        }
        // The latch lets both capture paths share one wait; after a system capture it is already
        // at zero, so the await returns at once.
        CountDownLatch completed = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        if (systemCaptured) {
            completed.countDown();
        } else {
            Activity foregroundActivity = activity;
            // The fallback draws views, so it is posted to the main looper. Any error it throws is
            // carried back through the AtomicReference and rethrown here, wrapped in an Exception.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    ViewCompositeCapture.capture(foregroundActivity, target);
                } catch (Throwable error) {
                    failure.set(error);
                } finally {
                    completed.countDown();
                }
            });
        }
        if (!completed.await(8, TimeUnit.SECONDS)) {
            throw new IllegalStateException("screenshot timed out");
        }
        if (failure.get() != null) {
            throw new Exception(failure.get());
        }
        if (!systemCaptured) {
            // For the fallback, the size comes from the root view of the captured activity, not
            // from the image file.
            width = activity.getWindow().getDecorView().getRootView().getWidth();
            height = activity.getWindow().getDecorView().getRootView().getHeight();
        }
        result.put("path", target.getAbsolutePath());
        result.put("length", target.length());
        result.put("sha256", SignageStorage.sha256Of(target));
        result.put("capturedAt", ServerClock.now());
        result.put("runtime", PlayerStatus.INSTANCE.toJson());
        result.put("width", width);
        result.put("height", height);
        result.put("captureLevel", systemCaptured ? "FULL" : "DEGRADED");
        result.put("note", systemCaptured
                ? "composited display captured, including SurfaceView video"
                : "app window fallback captured; protected Surface/DRM content may be blank");
        // The content type passed here is used only when the payload holds an uploadUrl.
        return uploadIfRequested(result, payload, "image/png");
    }

    /**
     * Closing errors are ignored, since the stream may already be closed by destroy.
     */
    private static void closeFallback(InputStream stream) {
        try { stream.close(); } catch (Throwable ignored) {}
    }

    private JSONObject collectLogs(String commandId, JSONObject payload)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // from and to accept seconds or milliseconds; 0 leaves that side of the range open.
        long requestedFrom = toMillis(payload.optLong("from", 0L));
        long requestedTo = toMillis(payload.optLong("to", 0L));
        File archive = SignageStorage.resolveInside(fileStore.exportDir,
                SignageStorage.requireSafeId(commandId, "commandId") + "-logs.zip");
        // External app storage is tried first, with internal files as the fallback when it is
        // unavailable.
        File logDir = appContext.getExternalFilesDir("Log");
        if (logDir == null) {
            logDir = new File(appContext.getFilesDir(), "Log");
        }
        File[] inputs = {
                new File(logDir, "lastLog.txt"),
                new File(logDir, "logs.txt")
        };
        int files = 0;
        long uncompressed = 0;
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (File input : inputs) {
                if (!input.isFile()) {
                    continue;
                }
                // A file is skipped if it was modified before from, or more than one day
                // (86,400,000 ms) after to. The extra day means a file touched later on the "to"
                // day is still included.
                if (requestedFrom > 0 && input.lastModified() < requestedFrom
                        || requestedTo > 0 && input.lastModified() > requestedTo + 86_400_000L) {
                    continue;
                }
                // The 25 MiB cap is checked on the raw file sizes, summed over the files that pass
                // the filter, before each file is written.
                uncompressed += input.length();
                if (uncompressed > 25L * 1024L * 1024L) {
                    throw new IllegalStateException("requested log bundle exceeds 25 MiB");
                }
                zip.putNextEntry(new ZipEntry(input.getName()));
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(input), StandardCharsets.UTF_8));
                OutputStreamWriter writer = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Each line is passed through SecretPatterns.secretPattern; a match keeps
                        // its first two groups and the rest is replaced by "[REDACTED]". Line
                        // endings in the output are always "\n".
                        writer.write(SecretPatterns.secretPattern.matcher(line).replaceAll("$1$2[REDACTED]"));
                        writer.write('\n');
                    }
                    // The writer is flushed and deliberately not closed, because closing it would
                    // close the zip stream; the flush makes sure the text lands in the current
                    // entry before closeEntry.
                    writer.flush();
                } finally {
                    reader.close();
                }
                zip.closeEntry();
                files++;
            }
        }
        // The archive is still produced when no log file qualifies; files is then 0.
        JSONObject result = new JSONObject()
                .put("path", archive.getAbsolutePath())
                .put("length", archive.length())
                .put("sha256", SignageStorage.sha256Of(archive))
                .put("files", files)
                .put("from", requestedFrom)
                .put("to", requestedTo)
                .put("redacted", true);
        return uploadIfRequested(result, payload, "application/zip");
    }

    /**
     * Builds a read-only status report. A failure in getStatus is recorded inside the snapshot,
     * but a failure in getCapabilities or the storage usage query fails the whole command.
     */
    private JSONObject buildDiagnosticSnapshot() throws Exception {
        JSONObject snapshot = new JSONObject();
        snapshot.put("capturedAt", ServerClock.now());
        snapshot.put("runtime", PlayerStatus.INSTANCE.toJson());
        snapshot.put("fakePowerState", FakePowerRuntime.getStateName());
        snapshot.put("programRepository", new ProgramStore(fileStore).getStorageUsage());
        YkdSettingClient settingClient = (YkdSettingClient) settingsClient;
        snapshot.put("deviceCapabilities", settingClient.getCapabilities());
        try {
            snapshot.put("ykdSetting", settingClient.getStatus().toJson());
        } catch (Exception e) {
            snapshot.put("ykdSetting",
                    new JSONObject().put("status", "FAILED").put("message", e.getMessage()));
        }
        JSONArray publishTasks = new JSONArray();
        ArrayList<PublishTask> tasks = new ArrayList<>();
        File[] taskFiles = fileStore.taskDir.listFiles(TaskFileFilter.INSTANCE);
        if (taskFiles != null) {
            for (File taskFile : taskFiles) {
                try {
                    JSONObject stored = SignageStorage.readJson(taskFile);
                    if (stored != null) {
                        tasks.add(PublishTask.fromJson(stored));
                    }
                } catch (Exception ignored) {
                    // unreadable task files are left out of the snapshot
                }
            }
        }
        // At most 50 tasks are reported, taken in the order listFiles returned them.
        for (PublishTask task : tasks) {
            if (publishTasks.length() >= 50) {
                break;
            }
            publishTasks.put(task.toJson());
        }
        snapshot.put("publishTasks", publishTasks);
        snapshot.put("storage", new JSONObject()
                .put("totalBytes", fileStore.rootDir.getTotalSpace())
                .put("freeBytes", fileStore.rootDir.getUsableSpace()));
        return snapshot;
    }

    /** Treats values below 10^10 as seconds and converts them to milliseconds. */
    public static long toMillis(long value) {
        // 0 and negative values come back unchanged, so 0 still means "unset". For example,
        // 9_999_999_999 is multiplied by 1000, while 10_000_000_000 is returned as is.
        if (value <= 0L || value >= 10_000_000_000L) {
            return value;
        }
        return value * 1000L;
    }

    /**
     * Without an uploadUrl the result is returned unchanged. With one, https is always allowed,
     * and plain http only when the server config sets allowInsecureLan. Any other URL throws
     * SecurityException, which handleCommand reports as EXECUTION_FAILED.
     */
    public final JSONObject uploadIfRequested(JSONObject result, JSONObject payload, String contentType)
            throws IOException, JSONException {
        String uploadUrl = payload.optString("uploadUrl", "").trim();
        if (uploadUrl.length() == 0) {
            return result;
        }
        JSONObject config = ServerConfig.buildServerConfig(appContext);
        boolean explicitlyTrustedLan = config.optBoolean("allowInsecureLan", false)
                && uploadUrl.startsWith("http://");
        if (!uploadUrl.startsWith("https://") && !explicitlyTrustedLan) {
            throw new SecurityException("screenshot upload URL rejected");
        }
        // The file to send is whatever the result's "path" names, sent with PUT; a non-2xx reply
        // fails the command even though the file stays on disk.
        File file = new File(result.getString("path"));
        Request request = new Request.Builder()
                .url(uploadUrl)
                .put(RequestBody.create(MediaType.parse(contentType), file))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IllegalStateException("screenshot upload HTTP " + response.code());
            }
            result.put("uploaded", true).put("uploadHttpStatus", response.code());
        }
        return result;
    }

    /**
     * A 503 becomes a retryable "not ready" result with a 500 ms hint, and its message is the
     * trimmed body or a default. Other non-2xx codes throw. A 2xx body must parse as a JSON
     * object, so an empty body throws JSONException.
     */
    public static JSONObject buildWebRtcResponse(int code, String body, String sessionId)
            throws JSONException {
        if (code == 503) {
            return new JSONObject()
                    .put("ready", false)
                    .put("retryable", true)
                    .put("retryAfterMs", 500L)
                    .put("errorCode", "WEBRTC_NOT_READY")
                    .put("message", body == null || body.trim().length() == 0
                            ? "local WebRTC streamer is not ready" : body.trim());
        }
        if (code < 200 || code >= 300) {
            throw new IllegalStateException("local WebRTC signaling HTTP " + code
                    + (body == null || body.length() == 0 ? "" : ": " + body));
        }
        JSONObject response = new JSONObject(body == null ? "" : body);
        response.put("ready", true);
        response.put("retryable", false);
        response.put("readOnly", true);
        response.put("centralSessionId", sessionId == null ? "" : sessionId);
        return response;
    }

    public final JSONObject sendPlayerCommand(String command) throws JSONException {
        PlaybackLauncher.launchPlayer(appContext, command);
        return new JSONObject().put("accepted", true).put("playerCommand", command);
    }

    /**
     * Keeps the newest 1000 result files by modification time. For example, 1003 files leads to
     * deleting the 3 oldest; a failed delete is not reported.
     */
    public final void pruneOldResults() {
        File[] files = resultDir.listFiles(CommandResultFileFilter.JSON_FILTER);
        if (files == null || files.length <= 1000) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int index = 0; index < files.length - 1000; index++) {
            files[index].delete();
        }
    }

    private JSONObject factoryReset(JSONObject payload) throws Exception {
        YkdSettingClient settingClient = (YkdSettingClient) settingsClient;
        // Both confirmed=true and a confirmationId of at least 8 characters after trimming are
        // required. Otherwise unwrapResult throws, and the command fails with
        // "CONFIRMATION_REQUIRED: ...".
        if (!payload.optBoolean("confirmed", false)
                || payload.optString("confirmationId", "").trim().length() < 8) {
            return unwrapResult(BridgeResult.Reply.failed("CONFIRMATION_REQUIRED",
                    "factory reset requires confirmed=true and confirmationId"));
        }
        // The untrimmed confirmationId and a reason that defaults to "central_server" are
        // forwarded to the settings service's factory_reset endpoint.
        return unwrapResult(settingClient.toResult(settingClient.requestDefault("POST", "/system/factory_reset",
                new JSONObject()
                        .put("confirmed", true)
                        .put("confirmationId", payload.optString("confirmationId"))
                        .put("reason", payload.optString("reason", "central_server")))));
    }

    /**
     * Turns a bridge reply into the exceptions handleCommand maps to statuses: UNSUPPORTED becomes
     * UnsupportedOperationException, FAILED becomes IllegalStateException with "code: message",
     * and any other status returns the reply's JSON.
     */
    public static JSONObject unwrapResult(BridgeResult.Reply result)
            throws JSONException {
        if (result.status == BridgeResult.Reply.ReplyStatus.UNSUPPORTED) {
            throw new UnsupportedOperationException(result.message);
        }
        if (result.status == BridgeResult.Reply.ReplyStatus.FAILED) {
            throw new IllegalStateException(result.code + ": " + result.message);
        }
        return result.toJson();
    }

    public static JSONObject buildVolumeStatus(AudioManager audioManager) throws JSONException {
        int stream = AudioManager.STREAM_MUSIC;
        // The maximum is at least 1, and the current volume is clamped into [0, max], so the
        // percent calculation always has a positive range.
        int max = Math.max(1, audioManager.getStreamMaxVolume(stream));
        int nativeVolume = Math.max(0, Math.min(max, audioManager.getStreamVolume(stream)));
        // Before API 23 there is no mute query, so a volume of 0 is reported as muted.
        boolean muted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? audioManager.isStreamMute(stream) : nativeVolume == 0;
        // "volume" and "nativeVolume" hold the same stream step, and scale NATIVE marks them as
        // steps rather than a percentage.
        return new JSONObject()
                .put("volume", nativeVolume)
                .put("nativeVolume", nativeVolume)
                .put("maxVolume", max)
                .put("percent", ContextColorUtils.toPercent(nativeVolume, max))
                .put("muted", muted)
                .put("scale", "NATIVE");
    }

    /**
     * Empty marker type; SYNC_SYSTEM_TIME casts the host to ServiceListener to reach its time-sync
     * target.
     */
    public interface CommandHost {}
}
