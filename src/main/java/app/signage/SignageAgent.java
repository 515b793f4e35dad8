/*
 * Keeps a signage terminal connected to its central server over HTTPS and a WebSocket. start
 * reschedules unfinished publish tasks, starts a periodic scheduler task and posts a connect task.
 * connect checks the server configuration, then enrolls, refreshes the access token or opens the
 * socket. Any failure goes through handleFailure into a jittered backoff reconnect. The socket
 * callbacks post tasks onto one single-thread scheduler, and inbound messages are routed by type
 * and answered with RECEIPT envelopes. Heartbeats carry device state, storage usage and up to 100
 * unacknowledged events, and stateLock keeps each token expiry check together with its refresh.
 */
package app.signage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import app.callback.ErrorCallback;

import app.core.TaskRunnable;
import app.dispatch.MultiCallbackAdapter;
import app.dispatch.SyncDispatchTask;
import app.tasks.IndexedRunnable;

import com.velrivio.ykdplayer.service.ServiceListener;

import logging.Logger;

import app.util.ContextColorUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/** Connects the terminal to the central server: enrollment, token refresh, WebSocket session and heartbeats. */
public final class SignageAgent {
    /**
     * Content type for every request body that postJson sends.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public final Context context;

    public final CredentialStore credentialStore;
    public final SignageStorage storage;
    public final ProgramStore programRepository;
    public final OtaTaskStore pendingTaskStore;
    public final EventQueue eventStore;
    public final BridgeResult settingsClient;
    public final TimeSyncManager timeSync;
    public final RemoteCommandHandler commandHandler;
    public final DesiredReportedStore desiredStateStore;
    public final SharedPreferences preferences;
    public final PlayerStatus playerStatus;
    public final OtaInstaller otaInstaller;
    public final PublishTaskManager taskQueue;

    /**
     * Held by connect and currentAccessToken around the expiry check and the refresh, so one
     * caller's check and refresh finish before the other's check starts.
     */
    public final Object stateLock = new Object();
    /**
     * Checked by connect, handleFailure and scheduleReconnect before doing any work; start clears
     * it.
     */
    public volatile boolean stopped;

    /**
     * Current session, or null when there is none. closeSocket nulls it before closing, and
     * sendHeartbeat and sendReceipt read it once into a local so they keep using one socket
     * throughout.
     */
    public volatile WebSocket webSocket;

    /**
     * Repeating heartbeat task. scheduleHeartbeat cancels it before replacing it, and closeSocket
     * cancels it and sets it to null.
     */
    public ScheduledFuture<?> heartbeatFuture;

    /**
     * Everything is built on the application context rather than the caller's. Order matters
     * because later objects take earlier ones: storage before the stores that share it, timeSync
     * before the command handler's listener, and eventStore before the task queue and the OTA
     * installer.
     */
    public SignageAgent(Context context) throws IOException, URISyntaxException, NoSuchAlgorithmException, ParserConfigurationException, JSONException, SAXException {
        Context appContext = context.getApplicationContext();
        this.context = appContext;
        this.credentialStore = new CredentialStore(appContext);
        this.preferences = appContext.getSharedPreferences("signage_agent_state", Context.MODE_PRIVATE);
        this.playerStatus = PlayerStatus.INSTANCE;
        this.storage = new SignageStorage(appContext);
        this.programRepository = new ProgramStore(this.storage);
        this.pendingTaskStore = new OtaTaskStore(this.storage);
        this.eventStore = new EventQueue(appContext, this.storage);
        this.settingsClient = new YkdSettingClient();
        this.timeSync = new TimeSyncManager(appContext, this.credentialStore, this.settingsClient, this.eventStore, this.playerStatus);
        this.commandHandler = new RemoteCommandHandler(appContext, this.storage, this.settingsClient, new ServiceListener(this.timeSync, 8));
        this.desiredStateStore = new DesiredReportedStore(appContext, this.storage);
        this.taskQueue = new PublishTaskManager(appContext, this.storage, this.programRepository, this.pendingTaskStore, this.eventStore, new MultiCallbackAdapter(this, 10));
        this.otaInstaller = new OtaInstaller(appContext, this.storage, this.eventStore);
    }

    public void start() {
        stopped = false;
        playerStatus.setRegistrationCode(credentialStore.getRegistrationCode());
        // The task list is read and rescheduled while holding the task queue's monitor, and the
        // counts are published before it is released.
        synchronized (taskQueue) {
            for (PublishTask task : taskQueue.taskStore.listTasks()) {
                // Finished tasks stay in the store but are not run again. Only tasks that were
                // still in flight at the last shutdown are rescheduled.
                if (!task.isTerminal()) {
                    taskQueue.scheduleTask(task);
                }
            }
            taskQueue.notifyCounts();
        }
        // Fixed delay: the first run comes 2 s after start, and each later run comes 5 s after the
        // previous one finishes.
        scheduler.scheduleWithFixedDelay(new SchedulerTask(this, 0), 2L, 5L, TimeUnit.SECONDS);
        // The connect runs on the scheduler thread, so start returns without waiting for the
        // network.
        scheduleConnect();
    }

    /**
     * A single thread, so the tasks posted or scheduled here run one after another and never
     * overlap.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public final Random random = new Random();

    /**
     * Heartbeat interval set by the server policy and clamped to 5..300. While it is 0,
     * scheduleHeartbeat uses the server config value, or 20.
     */
    public volatile int heartbeatSeconds;

    /**
     * Incremented on each handleFailure. It sets the backoff delay, and from 3 upward the state
     * reported is OFFLINE instead of ERROR.
     */
    public int failureCount;
    public ScheduledFuture<?> reconnectFuture;

    /**
     * Random for each agent instance and unchanged across reconnects. Every heartbeat sends it.
     */
    public final String sessionId = UUID.randomUUID().toString();
    /**
     * Shared by the HTTP posts and the WebSocket. The 20 s ping interval makes OkHttp ping the
     * open socket and fail it if no pong comes back.
     */
    public final OkHttpClient httpClient = HttpClients.newClientBuilder()
            .connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(35L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .pingInterval(20L, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();

    public void scheduleConnect() {
        // Only posts the connect work to the scheduler and returns at once.
        scheduler.execute(new SyncDispatchTask(this, 12));
    }

    public final void connect() {
        // A stopped agent makes no network calls.
        if (stopped) return;
        try {
            // The config is rebuilt on every attempt, so settings changed between attempts take
            // effect at the next connect.
            JSONObject server = ServerConfig.buildServerConfig(context);
            // No server is set up. The state is reported and nothing is retried from here.
            if (!server.optBoolean("configured", false)) {
                playerStatus.setConnectionState(PlayerStatus.ConnectionState.UNCONFIGURED, credentialStore.getEnrollmentState());
                return;
            }
            // autoConnect counts as on when the key is absent.
            if (!server.optBoolean("autoConnect", true)) {
                playerStatus.setConnectionState(PlayerStatus.ConnectionState.DISABLED, credentialStore.getEnrollmentState());
                return;
            }
            // An empty token or any enrollment state other than ACTIVE leads to enrollment, which
            // opens the socket itself or schedules its own retry.
            if (credentialStore.getAccessToken().length() == 0
                    || !"ACTIVE".equals(credentialStore.getEnrollmentState())) {
                enroll(server);
                return;
            }
            // A failed time probe is recorded but does not stop the connection.
            try {
                timeSync.runProbe(server, false, "connect_bootstrap");
            } catch (Exception exception) {
                timeSync.recordFailure("connect_bootstrap", exception);
            }
            // Refreshes 60 s before expiry. For example, expiresAt = now + 30 000 triggers a
            // refresh. An expiresAt of 0 skips it, because that expiry is unknown.
            if (credentialStore.getExpiresAt() > 0L && credentialStore.getExpiresAt() <= ServerClock.now() + 60_000L) {
                synchronized (stateLock) {
                    // Without a refresh token the refresh re-enrolls, and enrollment opens the
                    // socket or schedules its own retry.
                    boolean reenroll = credentialStore.getRefreshToken().length() == 0;
                    refreshAccessToken(server);
                    if (reenroll) return;
                }
            }
            // Runs after any refresh, so the socket is opened with the newest access token.
            connectWebSocket(server);
        } catch (Exception exception) {
            // Every exception in the attempt, including refresh rejections, ends in the backoff
            // reconnect.
            handleFailure("CONNECT_FAILED", exception);
        }
    }

    public final void enroll(JSONObject server) throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        playerStatus.setConnectionState(PlayerStatus.ConnectionState.ENROLLING, credentialStore.getEnrollmentState());
        JSONObject request = new JSONObject();
        request.put("schemaVersion", "1.0");
        request.put("deviceId", DeviceIdentity.resolveDeviceId(context));
        request.put("device", DeviceInfoJson.buildDeviceInfo(context, storage, settingsClient));
        // An empty bearer token sends no Authorization header, so enrollment goes out
        // unauthenticated.
        JSONObject response = postJson(server.optString("serverUrl") + "/api/v1/terminals/enroll", request, "");
        // Only an explicit success of false is a rejection. A response without a success field is
        // accepted.
        if (response.has("success") && !response.optBoolean("success", false)) {
            throw new SecurityException(response.optString("message", "terminal enrollment rejected"));
        }
        JSONObject data = response.optJSONObject("data");
        // Fields are read from the nested data object if the server wraps them, otherwise from the
        // top level.
        if (data != null) response = data;
        // The state is uppercased and defaults to PENDING, so an empty answer is treated as
        // awaiting approval.
        String state = response.optString("enrollmentState", "PENDING").toUpperCase();
        // The device and registration codes keep their stored values when the response omits them.
        String deviceCode = response.optString("deviceCode", credentialStore.getDeviceCode());
        String registrationCode = response.optString("registrationCode", credentialStore.getRegistrationCode());
        playerStatus.setRegistrationCode(registrationCode);
        if ("ACTIVE".equals(state)) {
            // The expiry is an absolute time if one is given, otherwise now plus expiresIn
            // (default 3 600 s).
            long expiresAt = toExpiryMillis(response.optLong("expiresAt", 0L),
                    response.optLong("expiresIn", 3_600L));
            credentialStore.saveCredentials(
                    response.optString("accessToken", ""),
                    response.optString("refreshToken", ""),
                    expiresAt,
                    state,
                    deviceCode
            );
            try {
                timeSync.runProbe(server, false, "post_enrollment");
            } catch (Exception exception) {
                timeSync.recordFailure("post_enrollment", exception);
            }
            // Once active, the registration code is no longer shown in the status.
            playerStatus.setRegistrationCode("");
            playerStatus.setConnectionState(PlayerStatus.ConnectionState.CONNECTING, state);
            connectWebSocket(server);
        } else if ("DISABLED".equals(state) || "REVOKED".equals(state)) {
            // A disabled or revoked terminal keeps its stored registration code rather than the
            // server's. No reconnect is scheduled, so AUTH_FAILED stays until something else
            // starts a connect.
            synchronized (credentialStore) {
                credentialStore.saveEnrollmentState(
                        state,
                        deviceCode,
                        credentialStore.getRegistrationCode()
                );
            }
            playerStatus.setConnectionState(PlayerStatus.ConnectionState.AUTH_FAILED, state);
        } else {
            // Any other state waits for approval, and enrollment is tried again after 30 s.
            credentialStore.saveEnrollmentState(state, deviceCode, registrationCode);
            playerStatus.setConnectionState(PlayerStatus.ConnectionState.PENDING_APPROVAL, state);
            scheduleReconnect(30_000L);
        }
    }

    public final void refreshAccessToken(JSONObject server) throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String refreshToken = credentialStore.getRefreshToken();
        // Without a refresh token the credentials are cleared and the terminal enrolls again.
        if (refreshToken.length() == 0) {
            credentialStore.clearCredentials();
            enroll(server);
            return;
        }
        JSONObject request = new JSONObject()
                .put("deviceId", DeviceIdentity.resolveDeviceId(context))
                .put("refreshToken", refreshToken);
        JSONObject response = postJson(
                server.optString("serverUrl") + "/api/v1/terminals/token/refresh",
                request,
                ""
        );
        // On rejection the stored credentials are cleared before throwing, and the caller's
        // handleFailure then schedules the retry.
        if (response.has("success") && !response.optBoolean("success", false)) {
            credentialStore.clearCredentials();
            throw new SecurityException(response.optString("message", "token refresh rejected"));
        }
        JSONObject data = response.optJSONObject("data");
        if (data != null) response = data;
        long expiresAt = toExpiryMillis(
                response.optLong("expiresAt", 0L),
                response.optLong("expiresIn", 3_600L)
        );
        credentialStore.saveCredentials(
                response.optString("accessToken", ""),
                response.optString("refreshToken", refreshToken),
                expiresAt,
                "ACTIVE",
                credentialStore.getDeviceCode()
        );
    }

    public final JSONObject postJson(String url, JSONObject body, String bearerToken) throws IOException, JSONException {
        // Plain http is allowed only when allowInsecureLan is set. If the config cannot be read,
        // http is refused. Other schemes pass this check.
        if (url.startsWith("http://")) {
            boolean allowInsecure = false;
            try {
                allowInsecure = ServerConfig.buildServerConfig(context).optBoolean("allowInsecureLan", false);
            } catch (Exception ignored) {
            }
            if (!allowInsecure) {
                throw new SecurityException("insecure central HTTP URL rejected");
            }
        }
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON_MEDIA_TYPE, body.toString()));
        // An empty token means no Authorization header is sent.
        if (bearerToken.length() > 0) {
            builder.header("Authorization", "Bearer " + bearerToken);
        }
        Response response = httpClient.newCall(builder.build()).execute();
        // The finally closes the response even when the status check or JSON parsing throws.
        try {
            ResponseBody responseBody = response.body();
            String text = responseBody == null ? "" : responseBody.string();
            // A non-2xx status throws with the code and body text, and connect passes that to
            // handleFailure.
            if (!response.isSuccessful()) {
                throw new IllegalStateException("central HTTP " + response.code() + " " + text);
            }
            // An empty body gives an empty object. A body that is not a JSON object throws
            // JSONException.
            return text.length() == 0 ? new JSONObject() : new JSONObject(text);
        } finally {
            response.close();
        }
    }

    public final void connectWebSocket(JSONObject server) {
        String url = server.optString("effectiveWebSocketUrl", "");
        if (url.length() == 0) throw new IllegalStateException("WebSocket URL is empty");
        if (url.startsWith("ws://") && !server.optBoolean("allowInsecureLan", false)) {
            throw new SecurityException("insecure WebSocket URL rejected");
        }
        // The access token is read here once, so a later refresh does not change the header of
        // this session.
        playerStatus.setConnectionState(PlayerStatus.ConnectionState.CONNECTING, "ACTIVE");
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", ZtlApi.TextBuilder.of("Bearer ").append(credentialStore.getAccessToken()).toString())
                .header("X-Device-Id", DeviceIdentity.resolveDeviceId(context))
                .build();
        // A socket still open, or a reconnect still pending, would make a second session.
        closeSocket(true);
        // Inside the anonymous listener, "this" is the SocketListener, so the posted tasks get the
        // listener and reach the agent through its agent field.
        webSocket = httpClient.newWebSocket(request, new SocketListener(this) {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                scheduler.execute(new TaskRunnable(this, socket, 18));
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                scheduler.execute(new ErrorCallback(this, socket, text, 8));
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                // Answers the server's close with the same code directly on the callback thread.
                // The cleanup happens in onClosed.
                socket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                scheduler.execute(new SocketEventTask(this, socket, code, reason, 0));
            }

            @Override
            public void onFailure(WebSocket socket, Throwable throwable, Response response) {
                // With no HTTP response, such as a failure before the handshake, the code passed
                // is 0.
                scheduler.execute(new SocketEventTask(this, socket, response == null ? 0 : response.code(), throwable, 1));
            }
        });
    }

    public final void sendHeartbeat() throws PackageManager.NameNotFoundException, IOException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Called only so a token near expiry is refreshed. The return value is unused, and the
        // open socket keeps the header it was opened with.
        currentAccessToken();
        WebSocket socket = webSocket;
        if (socket == null) {
            throw new IllegalStateException("WebSocket is not connected");
        }
        JSONObject payload = new JSONObject();
        payload.put("sessionId", sessionId);
        payload.put("terminalTime", ServerClock.now());
        payload.put("runtime", playerStatus.toJson());

        JSONObject deviceState = new JSONObject();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // The maximum is at least 1 so toPercent never gets a zero maximum, and the current
            // volume is clamped into 0..max. For example, max 15 and current 20 gives 15.
            int maxVolume = Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            int currentVolume = Math.max(0, Math.min(maxVolume, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));
            // API 23 and above read the real mute flag. Older versions count volume 0 as muted.
            boolean isMuted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
                    : currentVolume == 0;

            deviceState.put("audio", new JSONObject()
                    .put("current", currentVolume)
                    .put("maxVolume", maxVolume)
                    .put("percent", ContextColorUtils.toPercent(currentVolume, maxVolume))
                    .put("muted", isMuted)
                    .put("scale", "NATIVE"));

            // The same values are also sent as flat fields beside the nested audio object.
            deviceState.put("volume", currentVolume);
            deviceState.put("muted", isMuted);
        }

        SharedPreferences prefs = context.getSharedPreferences("signage_player_rotation", 0);
        int degree;
        // A saved reported degree is used only if it is a right angle, otherwise 0. If none was
        // ever saved, the saved player rotation is used.
        if (prefs.contains("reported_system_degree")) {
            int savedDegree = prefs.getInt("reported_system_degree", 0);
            degree = ViewRotation.isRightAngle(savedDegree) ? savedDegree : 0;
        } else {
            degree = ViewRotation.getSavedRotation(context);
        }

        try {
            // The live reading replaces the fallback and is saved, so a later heartbeat whose read
            // fails still reports it.
            degree = new YkdSettingClient().getRotation();
            ViewRotation.saveReportedSystemDegree(context, degree);
        } catch (Exception exception) {
            // 使用最近一次值
        }

        deviceState.put("playerRotation", degree);
        payload.put("deviceState", deviceState);
        payload.put("programRepository", programRepository.getStorageUsage());
        payload.put("pendingTaskCount", pendingTaskStore.countActive());
        // Read before the event batch is built, and passed to markHeartbeat after a successful
        // send.
        long ackCursor = eventStore.getAckCursor();
        payload.put("eventAckCursor", ackCursor);
        JSONArray events;
        synchronized (eventStore) {
            // One heartbeat carries at most 100 events. Anything left over goes out in a later
            // heartbeat.
            int limit = 100;
            // Inside the eventStore monitor the ack cursor is read again straight from prefs, and
            // this is the value that decides which events are sent.
            long eventAckCursor = eventStore.prefs.getLong("ack_cursor", 0L);
            // next_cursor is the next id to be assigned, so the newest is one less. The default of
            // 1 gives 0, which means there are no events.
            long newestCursor = Math.max(0L, eventStore.prefs.getLong("next_cursor", 1L) - 1L);
            long retainedCursor = eventStore.getFirstRetainedCursor(newestCursor);

            File eventsDir = eventStore.store.eventDir;

            events = new JSONArray();
            if (eventsDir != null && newestCursor > eventAckCursor) {
                // Starts after the ack cursor, but never before the first retained cursor or below
                // 1. For example, ack 5, retained 10 and newest 300 give start 10, and cursors
                // 10..109 are sent if all of them exist.
                long cursor = Math.max(eventAckCursor + 1L, Math.max(1L, retainedCursor));
                for (; cursor <= newestCursor && events.length() < limit; cursor++) {
                    File eventFile = EventQueue.cursorFile(eventsDir, cursor);
                    // Missing or unreadable event files are skipped, and they do not count toward
                    // the 100.
                    if (eventFile.isFile()) {
                        JSONObject event = SignageStorage.readJson(eventFile);
                        if (event != null) {
                            events.put(event);
                        }
                    }
                }
            }
        }
        payload.put("events", events);
        payload.put("reportedState", desiredStateStore.buildReport(programRepository, pendingTaskStore));
        JSONObject envelope = buildEnvelope("HEARTBEAT", payload);
        // send returns false when OkHttp will not queue the message, for example after a close.
        // The heartbeat is marked only after a successful enqueue.
        if (!socket.send(envelope.toString())) {
            throw new IllegalStateException("WebSocket send queue rejected heartbeat");
        }
        playerStatus.markHeartbeat(ackCursor);
    }

    /** Values below 10^10 are taken as seconds; without an absolute time the relative lifetime (at least 60 s) is used. */
    public static long toExpiryMillis(long expiresAt, long expiresInSeconds) {
        // For example, 1 700 000 000 is below 10^10 and becomes 1 700 000 000 000. With expiresAt
        // 0 and expiresIn 30, the result is now + 60 000.
        if (expiresAt > 0 && expiresAt < 10_000_000_000L) expiresAt *= 1000L;
        if (expiresAt > 0) return expiresAt;
        return ServerClock.now() + Math.max(60L, expiresInSeconds) * 1000L;
    }

    /**
     * Returns the stored token after refreshing it under stateLock when it expires within 60 s. An
     * expiry of 0 is never refreshed. The refresh rebuilds the server config.
     */
    public final String currentAccessToken() throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (stateLock) {
            long expiresAt = credentialStore.getExpiresAt();
            long now = ServerClock.now();
            if (expiresAt > 0L && expiresAt <= now + 60_000L) {
                refreshAccessToken(ServerConfig.buildServerConfig(context));
            }
            return credentialStore.getAccessToken();
        }
    }

    public final void handleDesiredState(JSONObject envelope, JSONObject body) throws IOException, URISyntaxException, NoSuchAlgorithmException, JSONException {
        DesiredState desired = DesiredState.parse(body);
        DesiredState.VersionRelation relation;
        // Reading, comparing and writing the stored desired state happen under one lock.
        synchronized (DesiredReportedStore.LOCK) {
            DesiredState current = desiredStateStore.readDesired();
            relation = DesiredState.compareState(current, desired);
            // Only a NEWER state is persisted. All other relations leave the stored state
            // unchanged.
            if (relation == DesiredState.VersionRelation.NEWER) {
                JSONObject state = desiredStateStore.loadStateJson();
                state.put("desired", desired.copyState());
                state.put("desiredReceivedAt", System.currentTimeMillis());
                SignageStorage.writeJson(desiredStateStore.stateFile, state);
            }
            // The received versions and the relation are published to the status whatever the
            // outcome.
            PlayerStatus.INSTANCE.setVersions(
                    desired.desiredStateVersion,
                    0L,
                    desired.configurationVersion,
                    desired.policyVersion,
                    relation.name()
            );
            // For anything other than NEWER, the work below continues with the stored copy, so a
            // DUPLICATE creates its tasks from what is already stored.
            if (relation != DesiredState.VersionRelation.NEWER) {
                desired = current;
            }
        }

        // Reports the version now in effect, or 0 when nothing is stored.
        JSONObject ackResult = new JSONObject()
                .put("disposition", relation.name())
                .put("desiredStateVersion", desired == null ? 0L : desired.desiredStateVersion);
        // STALE and CONFLICT are answered without creating any tasks.
        if (relation == DesiredState.VersionRelation.STALE) {
            sendReceipt(envelope, "IGNORED_STALE", ackResult);
            return;
        }
        if (relation == DesiredState.VersionRelation.CONFLICT) {
            sendReceipt(envelope, "CONFLICT", ackResult);
            return;
        }

        JSONObject publishTarget = null;
        if (desired != null && desired.target != null) {
            // Copied through its JSON text so adding the version does not change the target held
            // by the parsed desired state.
            publishTarget = new JSONObject(desired.target.toString());
            try {
                publishTarget.put("desiredStateVersion", desired.desiredStateVersion);
            } catch (Exception exception) {
                // A failing put is rethrown unchecked, and handleInboundMessage turns it into a
                // FAILED receipt.
                throw new IllegalStateException(exception);
            }
        }
        if (publishTarget != null) {
            PublishTask publishTask = taskQueue.createTask(publishTarget);
            ackResult.put("publishTask", publishTask.toJson());
        }

        // Each rotation insertion is copied and tagged with the desired state version before it
        // becomes a task.
        final JSONArray rotationInsertions;
        if (desired == null) {
            rotationInsertions = new JSONArray();
        } else {
            rotationInsertions = new JSONArray();
            for (int i = 0; i < desired.rotationInsertions.length(); i++) {
                JSONObject rotationItem = new JSONObject(desired.rotationInsertions.getJSONObject(i).toString());
                rotationItem.put("desiredStateVersion", desired.desiredStateVersion);
                rotationInsertions.put(rotationItem);
            }
        }

        JSONArray rotationTasks = new JSONArray();
        for (int i = 0; i < rotationInsertions.length(); i++) {
            rotationTasks.put(taskQueue.createTask(rotationInsertions.getJSONObject(i)).toJson());
        }
        ackResult.put("rotationTasks", rotationTasks);
        ackResult.put("reportedState", desiredStateStore.buildReport(programRepository, pendingTaskStore));

        // Every relation that reaches this point other than DUPLICATE is reported as ACCEPTED.
        String status = relation == DesiredState.VersionRelation.DUPLICATE ? "DUPLICATE" : "ACCEPTED";
        sendReceipt(envelope, status, ackResult);
    }

    /**
     * Routes one inbound WebSocket message by its type to the method that handles it, answers it
     * with a RECEIPT (the desired state sends its own), and stores its cursor as the inbound
     * cursor the next HELLO reports.
     */
    public final void handleInboundMessage(String text) {
        JSONObject envelope;
        try {
            // An unreadable message gets no receipt and does not advance the inbound cursor.
            envelope = new JSONObject(text);
        } catch (JSONException exception) {
            Logger.d("signage agent dropped unreadable message: " + exception.getMessage());
            return;
        }
        String type = envelope.optString("type", "");
        JSONObject body = envelope.optJSONObject("payload");
        // A missing payload is treated as an empty object, so the handlers fall back to their
        // defaults.
        if (body == null) body = new JSONObject();
        try {
            switch (type) {
                case "DESIRED_STATE":
                    handleDesiredState(envelope, body);
                    break;
                case "COMMAND": {
                    JSONObject result = commandHandler.handleCommand(body);
                    // The command's result sets the receipt status, or SUCCEEDED if it gives none.
                    sendReceipt(envelope, result.optString("status", "SUCCEEDED"), result);
                    break;
                }
                case "SERVER_POLICY":
                    applyServerPolicy(body);
                    sendReceipt(envelope, "ACCEPTED", null);
                    break;
                case "EVENT_ACK":
                    // Acknowledgements trim the event queue and are not answered.
                    eventStore.acknowledge(body.optLong("eventAckCursor", 0L));
                    break;
                case "PUBLISH_TASK_CANCEL": {
                    PublishTask task = taskQueue.cancelTask(body.optString("taskId", ""),
                            body.optString("newerTaskId", ""));
                    sendReceipt(envelope, "ACCEPTED", new JSONObject().put("publishTask", task.toJson()));
                    break;
                }
                case "OTA_OFFER":
                    sendReceipt(envelope, "ACCEPTED", new JSONObject().put("otaTask", otaInstaller.createManualTask(body)));
                    break;
                default:
                    sendReceipt(envelope, "UNSUPPORTED", new JSONObject().put("message", "unknown message type " + type));
                    break;
            }
        } catch (Exception exception) {
            Logger.d("signage agent " + type + " failed: " + exception.getMessage());
            try {
                sendReceipt(envelope, "FAILED", new JSONObject()
                        .put("errorCode", exception instanceof IllegalArgumentException ? "INVALID_PARAM" : "EXECUTION_FAILED")
                        .put("message", String.valueOf(exception.getMessage())));
            } catch (JSONException ignored) {
            }
        }
        // The cursor is stored even when handling failed. It only moves forward, so a lower or
        // repeated cursor leaves it as it is.
        long cursor = envelope.optLong("cursor", 0L);
        if (cursor > preferences.getLong("inbound_cursor", 0L)) {
            preferences.edit().putLong("inbound_cursor", cursor).apply();
        }
    }

    public final JSONObject buildEnvelope(String type, JSONObject payload) throws JSONException {
        JSONObject envelope = new JSONObject();
        envelope.put("schemaVersion", "1.0");
        // Each envelope gets a fresh random messageId, and the time comes from the server-adjusted
        // clock.
        envelope.put("messageId", UUID.randomUUID().toString());
        envelope.put("type", type);
        envelope.put("deviceId", DeviceIdentity.resolveDeviceId(context));
        envelope.put("sentAt", ServerClock.now());
        envelope.put("payload", payload == null ? new JSONObject() : payload);
        return envelope;
    }

    public final void applyServerPolicy(JSONObject policy) {
        // A policy without a positive interval leaves the heartbeat unchanged. For example, 2
        // becomes 5 and 600 becomes 300, and the heartbeat is rescheduled at once.
        int heartbeatSeconds = policy.optInt("heartbeatSeconds", 0);
        if (heartbeatSeconds > 0) {
            this.heartbeatSeconds = Math.max(5, Math.min(300, heartbeatSeconds));
            scheduleHeartbeat();
        }

        long serverTime = policy.optLong("serverTime", 0L);
        // Seconds are turned into milliseconds in the same way as in toExpiryMillis.
        if (serverTime > 0L && serverTime < 10_000_000_000L) serverTime *= 1000L;
        if (serverTime > 0L) {
            try {
                // If the policy names no timezone, Asia/Shanghai is used.
                timeSync.syncFromAuthenticatedTime(
                        serverTime,
                        policy.optString("timezone", "Asia/Shanghai"),
                        "server_policy"
                );
            } catch (Exception exception) {
                timeSync.recordFailure("server_policy", exception);
            }
        }
    }

    public final void sendReceipt(JSONObject commandEnvelope, String status, JSONObject result) throws JSONException {
        JSONObject receipt = new JSONObject();
        // The inbound messageId and cursor are echoed in the receipt. An inbound message without
        // them gives an empty id and 0.
        receipt.put("messageId", commandEnvelope.optString("messageId", ""));
        receipt.put("cursor", commandEnvelope.optLong("cursor", 0L));
        receipt.put("status", status);
        receipt.put("terminalTime", ServerClock.now());
        if (result != null) {
            receipt.put("result", result);
        }
        WebSocket socket = webSocket;
        // With no socket the receipt is dropped, and the send result is not checked.
        if (socket != null) {
            socket.send(buildEnvelope("RECEIPT", receipt).toString());
        }
    }

    public final void handleFailure(String stage, Throwable throwable) {
        // After stop, failures neither count nor schedule a reconnect.
        if (stopped) return;

        failureCount += 1;
        playerStatus.setLastError(stage, throwable == null ? "" : throwable.getMessage());
        playerStatus.setConnectionState(
                failureCount >= 3 ? PlayerStatus.ConnectionState.OFFLINE : PlayerStatus.ConnectionState.ERROR,
                credentialStore.getEnrollmentState()
        );
        Logger.d("signage agent " + stage + " failure=" + failureCount + " " +
                (throwable == null ? "" : throwable.getMessage()));
        // The pending reconnect is not cancelled here, because scheduleReconnect below replaces it
        // anyway.
        closeSocket(false);
        // exponential backoff capped at five minutes, plus up to 25% random jitter
        long base = Math.min(300_000L, 1_000L << Math.min(8, failureCount - 1));
        // The bound is at least 1 because nextInt(0) throws. For a 1 000 ms base the jitter is
        // 0..249 ms.
        long jitter = random.nextInt((int) Math.max(1L, base / 4L));
        scheduleReconnect(base + jitter);
    }

    public final void scheduleHeartbeat() {
        if (heartbeatFuture != null) {
            // cancel(false) lets a heartbeat that is already running finish.
            heartbeatFuture.cancel(false);
        }
        // The policy interval wins. Otherwise the config's heartbeatSeconds is used, and 20 if it
        // is missing or the config fails.
        int interval = heartbeatSeconds > 0 ? heartbeatSeconds : 20;
        try {
            if (heartbeatSeconds <= 0) {
                interval = ServerConfig.buildServerConfig(context).optInt("heartbeatSeconds", 20);
            }
        } catch (Exception ignored) {
        }

        // The first heartbeat runs immediately, then every interval after each run, never less
        // than 5 s.
        heartbeatFuture = scheduler.scheduleWithFixedDelay(
                new SchedulerTask(this, 1),
                0L,
                Math.max(5, interval),
                TimeUnit.SECONDS
        );
    }

    public final void scheduleReconnect(long delayMillis) {
        if (stopped) return;

        // Keeps at most one pending reconnect, and the newest delay replaces the older one.
        if (reconnectFuture != null && !reconnectFuture.isDone()) {
            reconnectFuture.cancel(false);
        }
        // A negative delay is treated as 0.
        reconnectFuture = scheduler.schedule(new IndexedRunnable(this, 10), Math.max(0L, delayMillis), TimeUnit.MILLISECONDS);
    }

    public final void closeSocket(boolean cancelReconnect) {
        if (heartbeatFuture != null) {
            heartbeatFuture.cancel(false);
        }
        heartbeatFuture = null;
        WebSocket socket = webSocket;
        // The field is cleared before closing, so code reading webSocket afterwards sees no
        // session.
        webSocket = null;
        if (socket != null) {
            // Code 1000 is a normal WebSocket close.
            socket.close(1_000, "agent reconnect");
        }
        // connectWebSocket passes true so a queued reconnect cannot open a second session.
        // handleFailure passes false.
        if (cancelReconnect && reconnectFuture != null) {
            reconnectFuture.cancel(false);
        }
    }

    /** The agent's WebSocket callbacks; the tasks they post reach the agent through it. */
    public static class SocketListener extends WebSocketListener {
        public final SignageAgent agent;

        public SocketListener(SignageAgent agent) {
            this.agent = agent;
        }
    }
}
