/*
 * Runs the full-screen signage player: it renders the active program, keeps devices in a sync
 * group aligned, and reacts to remote commands and schedules. A 2-second poll on a main-looper
 * handler refreshes the sync role, shows the network-help, registration or download overlays,
 * applies volume and screen schedules, switches programs by offline schedule, and re-renders when
 * the active version changes. Renderer callbacks become element, page and proof-of-play events in
 * the event queue, each tagged with the rendered version and hash. Commands arrive through an
 * EventBus bridge, a persistent command handler and a stored pending command. On the sync master,
 * playback commands are broadcast and run at a shared future moment. Fake power-off blanks the
 * screen with an overlay and resets the renderer.
 */
package com.velrivio.ykdplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import command.CommandBridge;
import command.CommandClient;
import command.CommandSource;

import com.blankj.utilcode.util.SPUtils;
import com.velrivio.ykdplayer.bean.ApiRuntimeStatusBean;
import com.velrivio.ykdplayer.event.AdPlayerEvent;
import com.velrivio.ykdplayer.sync.SyncEnvelope;
import com.velrivio.ykdplayer.sync.SyncSendable;
import com.velrivio.ykdplayer.utils.Constants;
import com.velrivio.ykdplayer.webrtc.LiveWebRtcManager;
import com.velrivio.ykdplayer.webrtc.MediaProjectionFgService;

import org.greenrobot.eventbus.EventBus;
import app.fakepower.FakePowerRuntime;
import app.player.ffmpeg.PipelineStats;
import app.player.ffmpeg.SyncablePlaybackEngine;
import app.player.ffmpeg.PlaybackEngine;
import app.player.ffmpeg.SyncConfig;
import app.sync.SignageSyncController;
import app.sync.StateHeader;
import app.sync.SyncNode;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.BarParams;
import com.gyf.immersionbar.ImmersionBar;
import com.gyf.immersionbar.OSUtils;
import logging.Logger;
import app.signage.DesiredReportedStore;
import app.signage.DesiredState;
import app.signage.DeviceIdentity;
import app.signage.EventQueue;
import app.signage.EventReasons;
import signage.ImmersiveHelper;
import app.signage.OtaTaskStore;
import app.signage.PlaybackState;
import app.signage.PlayerStatus;
import app.signage.SignageTaskHost;
import app.signage.ProgramManifest;
import app.signage.ProgramSelector;
import app.signage.ProgramStore;
import app.signage.ScheduleUtils;
import app.signage.PublishTask;
import app.signage.RotateRunnable;
import app.signage.ServerClock;
import app.signage.SignageStorage;
import app.signage.ViewRotation;
import app.signage.WeatherWidget;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * The storage-backed fields (programs, events, publishTasks, desiredStates, renderer,
 * syncCoordinator) stay null when the try block in onCreate throws, so most methods here begin
 * with null checks and do nothing without them.
 */
public class SignagePlaybackActivity extends AppCompatActivity {
    /**
     * Boolean intent extra. When it is true, onCreate or onNewIntent asks for screen-capture
     * permission, and the result is handed to the WebRTC manager.
     */
    public static final String EXTRA_REQUEST_SCREEN_CAPTURE = "com.velrivio.signage.extra.REQUEST_SCREEN_CAPTURE";

    /**
     * Request code passed to startActivityForResult; onActivityResult ignores any result that
     * carries another code.
     */
    private static final int REQ_SCREEN_CAPTURE = 2301;
    /**
     * Main-looper handler for the poll, the fake-boot delay, activation confirmation, the MENU
     * long press and projection delivery; onDestroy clears every callback on it at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Acts only on the exact ROTATION_CHANGED action, and a missing degree extra falls back to the
     * saved rotation. It is registered in onStart and unregistered in onStop, so it only receives
     * broadcasts while the activity is started.
     */
    private final BroadcastReceiver rotationReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.velrivio.ykdplayer.signage.ROTATION_CHANGED".equals(intent.getAction())) return;
            applyPlayerRotation(intent.getIntExtra("degree", ViewRotation.getSavedRotation(SignagePlaybackActivity.this)));
        }
    };
    private FrameLayout rotatableSurface;
    private FrameLayout canvasHost;
    private TextView fallback;
    private TextView stopped;
    private View black;
    private View networkHelpOverlay;
    private View registrationOverlay;
    private TextView registrationCode;
    private TextView registrationSerial;
    private View downloadStatus;
    private TextView downloadLabel;
    private ProgressBar downloadProgress;
    private TextView downloadDetail;
    private ProgramStore programs;
    private SignageTaskHost renderer;
    private EventQueue events;
    private OtaTaskStore publishTasks;
    private DesiredReportedStore desiredStates;
    private SignageSyncController syncCoordinator;
    /**
     * Version string of what the renderer now shows, split at its last '@' into program id and
     * revision by markActivationFailed and enqueuePlaybackEvent. An empty value means nothing is
     * rendered. Callers clear it to force renderActiveIfChanged to render again, even when the
     * version has not changed.
     */
    private String renderedVersion = "";
    private String renderedTotalHash = "";
    /**
     * While true, the renderer is playing a rotation insertion rather than the active program;
     * renderingInsertionId and renderingInsertionSequence identify it, with -1 meaning none.
     * clearRotationRenderingState resets all three together.
     */
    private boolean renderingRotationInsertion;
    private String renderingInsertionId = "";
    private long renderingInsertionSequence = -1L;
    /**
     * Random per activity instance and sent with every PROOF_OF_PLAY record, so records from one
     * run of this screen share a value.
     */
    private final String playbackSessionId = UUID.randomUUID().toString();
    /**
     * elapsedRealtime at the start of the latest render. The 30 s health window in
     * confirmActivation and the rollback cut-off in handleCriticalFailure are both measured from
     * it.
     */
    private long renderedAt;
    /**
     * Pending delayed confirmation for the last rendered version. It is removed before a new one
     * is posted or a rollback starts, so at most one stays queued.
     */
    private Runnable activationConfirmation;
    private boolean menuLongPressOpened;
    /**
     * Limits handleCriticalFailure to one run per rendered program; renderActiveIfChanged resets
     * it as each render begins.
     */
    private boolean criticalFailureHandled;
    /**
     * JSON text of the last applied volume and screen schedules, so each schedule is applied only
     * once while it stays unchanged; an empty value means none is applied.
     */
    private String appliedVolumeSchedule = "";
    private String appliedScreenSchedule = "";
    private MediaProjectionManager mediaProjectionManager;
    /**
     * Set while the capture dialog is open, so repeated intents do not open a second dialog. It is
     * reset if the launch fails and on any result.
     */
    private boolean screenCapturePermissionRequested;
    private CommandBridge commandBridge;
    private SignageStorage storage;
    /**
     * Page whose PAGE_ENDED event is still owed, with its wall-clock start; an empty id or a zero
     * start means no page is tracked.
     */
    private String trackedPageId = "";
    private long trackedPageStartedAt;
    private boolean rotationReceiverRegistered;
    /**
     * Kept in a field so onStop can compare it by identity and clear CommandClient's active
     * handler only while it is still this one.
     */
    private final CommandClient.CommandHandler persistentCommandHandler = new CommandClient.CommandHandler() {
        @Override public String onCommand(String command, CommandSource source, String remoteIp) {
            return handlePersistentCommand(command);
        }
    };
    private final SignageTaskHost.PlaybackListener playbackListener = new SignageTaskHost.PlaybackListener() {
        @Override public void onElementStarted(String pageId, String regionId, String elementId, String elementType) {
            // Element fields are written under the PlayerStatus monitor so they change as one set;
            // null ids and types become empty strings.
            PlayerStatus status = PlayerStatus.INSTANCE;
            synchronized (status) {
                status.currentRegionId = regionId == null ? "" : regionId;
                status.currentElementId = elementId == null ? "" : elementId;
                status.currentElementType = elementType == null ? "" : elementType;
                status.elementStartedAt = ServerClock.now();
            }
            postRuntimeStatus();
            enqueuePlaybackEvent("ELEMENT_STARTED", playbackPayload(
                "pageId", pageId,
                "regionId", regionId,
                "elementId", elementId,
                "elementType", elementType
            ));
        }

        @Override public void onElementEnded(String pageId, String regionId, String elementId, String elementType, long durationMs, String reason, boolean completed) {
            // ELEMENT_ENDED carries the raw renderer reason, while the PROOF_OF_PLAY record below
            // carries that reason mapped into the report vocabulary.
            enqueuePlaybackEvent("ELEMENT_ENDED", playbackPayload(
                "pageId", pageId,
                "regionId", regionId,
                "elementId", elementId,
                "elementType", elementType,
                "durationMs", durationMs,
                "reason", reason,
                "completed", completed
            ));
            long endedAt = System.currentTimeMillis();
            // Map renderer end reasons that are not already report reasons onto the report vocabulary
            String completionReason = reason == null ? "" : reason.trim().toUpperCase(Locale.US);
            // Example: reason "skipped" is upper-cased to "SKIPPED" and, if the vocabulary lacks
            // it, becomes SCHEDULE_SWITCH. An unknown reason such as "X" becomes NATURAL_END when
            // completed is true and PROGRAM_REPLACED otherwise.
            if (!EventReasons.EVENT_REASONS.contains(completionReason)) {
                switch (completionReason) {
                    case "ACTIVITY_DESTROYED":
                        completionReason = "PLAYER_RESTART";
                        break;
                    case "SKIPPED":
                    case "PAGE_SWITCH":
                    case "SCHEDULED_SWITCH":
                        completionReason = "SCHEDULE_SWITCH";
                        break;
                    case "SUPERSEDED":
                    case "PLAYER_ENGINE_CHANGED":
                    case "INTERRUPTED":
                        completionReason = "PROGRAM_REPLACED";
                        break;
                    case "FAKE_SHUTDOWN":
                    case "SCREEN_SCHEDULE_OFF":
                        completionReason = "SCREEN_OFF";
                        break;
                    case "REMOTE_COMMAND":
                    case "STOP":
                        completionReason = "COMMAND_STOP";
                        break;
                    case "COMPLETED":
                        completionReason = "NATURAL_END";
                        break;
                    case "FAILED":
                        completionReason = "MEDIA_ERROR";
                        break;
                    default:
                        completionReason = completed ? "NATURAL_END" : "PROGRAM_REPLACED";
                        break;
                }
            }
            // The start time is derived backwards from the end: ending at 1,000,000 ms after
            // 15,000 ms of play gives startedAt 985,000, clamped at 0. mediaId and mediaName both
            // carry the element id. errorCode is filled only when the raw reason is exactly
            // "FAILED", case included.
            enqueuePlaybackEvent("PROOF_OF_PLAY", playbackPayload(
                "pageId", pageId,
                "regionId", regionId,
                "elementId", elementId,
                "elementType", elementType,
                "mediaId", elementId,
                "mediaName", elementId,
                "startedAt", Math.max(0L, endedAt - durationMs),
                "endedAt", endedAt,
                "durationMs", durationMs,
                "completionReason", completionReason,
                "completed", completed,
                "errorCode", "FAILED".equals(reason) ? "MEDIA_PLAYBACK_FAILED" : "",
                "activeTotalHash", renderedTotalHash,
                "playbackSessionId", playbackSessionId,
                "reportTags", new JSONArray()
            ));
        }

        @Override public void onPageChanged(String pageId) {
            // The previous page is closed as PAGE_SWITCH before the new one is tracked;
            // recordPageEnd does nothing if no page was tracked.
            recordPageEnd("PAGE_SWITCH");
            trackedPageId = pageId;
            trackedPageStartedAt = System.currentTimeMillis();
            enqueuePlaybackEvent("PAGE_STARTED", playbackPayload("pageId", pageId));
            postRuntimeStatus();
        }

        @Override public void onCriticalRenderFailure(String version, String reason) {
            handleCriticalFailure(version, reason);
        }

        // Returns the answer of advanceRotationAtCycleBoundary, which is true when it switched to
        // a rotation insertion or back to the active program.
        @Override public boolean onPlaybackCycleCompleted() {
            return advanceRotationAtCycleBoundary();
        }
    };

    /**
     * Kept as one instance so enterFakePowerOff can cancel a boot finish that is still pending.
     */
    private final Runnable fakeBootFinisher = this::finishFakeBoot;
    /**
     * Posted 1200 ms after a MENU key press and removed if the key is released first.
     */
    private final Runnable openSoftwareUpdate = new Runnable() {
        @Override public void run() {
            launchUpdateActivity();
        }
    };
    /**
     * Main loop. Order matters: the network-help and registration overlays end the tick early, so
     * schedules and rendering wait until they clear. Schedules are applied before
     * renderActiveIfChanged, so a switch they make renders in the same tick.
     */
    private final Runnable repositoryPoll = new Runnable() {
        @Override public void run() {
            try {
                if (syncCoordinator != null) syncCoordinator.refreshRole();
                updateDownloadStatus();
                if (renderNetworkHelpIfNeeded()) return;
                if (renderRegistrationIfNeeded()) return;
                applyOperationalSchedules();
                applyOfflineSchedule();
                renderActiveIfChanged();
                postRuntimeStatus();
            } catch (Exception exception) {
                Logger.d("signage playback poll failed: " + exception.getMessage());
            } finally {
                // The finally block re-posts even after an early return or an exception, so the
                // loop keeps running every 2 s until onDestroy removes all callbacks.
                handler.postDelayed(this, 2000);
            }
        }
    };

    /**
     * Sets up a full-screen window with hidden bars and binds the views, then builds storage,
     * renderer and sync controller before registering the command bridge. The poll is posted last,
     * so its first tick sees every store that could be built.
     */
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ImmersiveHelper.apply(this, true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ImmersionBar systemBars = ImmersionBar.with(this);
        BarHide hideMode = BarHide.FLAG_HIDE_BAR;
        systemBars.getBarParams().barHide = hideMode;
        if (OSUtils.isEMUI3_x()) {
            BarParams config = systemBars.getBarParams();
            BarHide currentMode = config.barHide;
            config.hideNavigationBar = currentMode == BarHide.FLAG_HIDE_NAVIGATION_BAR || currentMode == hideMode;
        }
        BarParams config = systemBars.getBarParams();
        config.navigationBarColor = 0;
        config.fullScreen = true;
        config.fullScreen = true;
        config.keyboardEnable = false;
        systemBars.fitsSystemWindows(false);
        systemBars.init();
        setContentView(R.layout.activity_signage_playback);
        rotatableSurface = findViewById(R.id.signage_rotatable_surface);
        canvasHost = findViewById(R.id.signage_canvas_host);
        fallback = findViewById(R.id.signage_fallback);
        stopped = findViewById(R.id.signage_stopped);
        black = findViewById(R.id.signage_fake_power_black);
        networkHelpOverlay = findViewById(R.id.signage_network_help);
        registrationOverlay = findViewById(R.id.signage_registration);
        registrationCode = findViewById(R.id.signage_registration_code);
        registrationSerial = findViewById(R.id.signage_registration_serial);
        downloadStatus = findViewById(R.id.signage_download_status);
        downloadLabel = findViewById(R.id.signage_download_label);
        downloadProgress = findViewById(R.id.signage_download_progress);
        downloadDetail = findViewById(R.id.signage_download_detail);
        // Rotation is applied before any content exists; refreshRendererAfterRotation skips the
        // scale update while renderer is still null.
        applyPlayerRotation(ViewRotation.getSavedRotation(this));
        LiveWebRtcManager.getInstance().initialize(this);
        LiveWebRtcManager.getInstance().setRefreshPulseView(findViewById(R.id.signage_webrtc_refresh_pulse));
        mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // A launch intent can ask for screen capture up front; onNewIntent handles the same extra
        // on later intents.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_REQUEST_SCREEN_CAPTURE, false)) {
            requestScreenCapturePermissionIfNeeded();
        }
        // Every store shares one SignageStorage. If any constructor throws, the message appears in
        // the fallback view and the remaining fields stay null, and the store-based steps of the
        // poll then return early.
        try {
            storage = new SignageStorage(this);
            programs = new ProgramStore(storage);
            events = new EventQueue(this, storage);
            publishTasks = new OtaTaskStore(storage);
            desiredStates = new DesiredReportedStore(this, storage);
            renderer = new SignageTaskHost(this, canvasHost, storage, playbackListener);
            SignageSyncController coordinator = new SignageSyncController(this, new SignageSyncController.SyncHost() {
                // Snapshots the renderer for the sync controller, or returns null when there is no
                // playlist or the page index is out of range. PlaybackState fields are reused
                // here: loadedAt holds the sequence, lastChecked the timeline generation,
                // baseRevision the reference time in ns, sourceId and version the program id and
                // revision, priority the page index, sha256 the page id, and expiresAt the elapsed
                // page time times 1000.
                @Override public PlaybackState captureSyncState(long sequence, long referenceTimeNs) {
                    SignageTaskHost current = renderer;
                    PlaybackState state = null;
                    if (current != null && current.playlist != null && current.pages != null) {
                        int currentPage = current.pageIndex;
                        if (currentPage >= 0 && currentPage < current.pages.length()) {
                            state = new PlaybackState();
                            state.loadedAt = sequence;
                            int pageIndex = current.pageIndex;
                            ProgramManifest program = current.playlist;
                            long revision = program.revision;
                            // The page index goes in the high 32 bits, XORed with the revision, so
                            // the value changes when either changes: page 2 and revision 7 give
                            // 8,589,934,592 ^ 7 = 8,589,934,599. applyMasterSyncState and
                            // handleCommand use it as the timeline generation.
                            state.lastChecked = (long) pageIndex << 32 ^ revision;
                            state.baseRevision = referenceTimeNs;
                            state.sourceId = program.programId;
                            state.version = revision;
                            state.priority = pageIndex;
                            JSONObject page = current.pages.optJSONObject(pageIndex);
                            state.sha256 = page != null
                                ? page.optString("pageId", "page-" + current.pageIndex) : "";
                            state.expiresAt = current.elapsedPlaybackTime() * 1000L;
                            state.enabled = !current.paused;
                            // Iterates over a copy of the region list. For each region, title
                            // holds the element id, order its index, path the element key, and
                            // active whether a player exists.
                            for (SignageTaskHost.PlaylistRegion region : new ArrayList<>(current.regions)) {
                                PlaybackState.Item regionState = new PlaybackState.Item();
                                regionState.id = region.regionId();
                                regionState.title = region.elementId;
                                regionState.order = region.elementIndex;
                                regionState.path = region.elementKey;
                                PlaybackEngine player = region.player;
                                regionState.active = player != null;
                                if (player != null) {
                                    regionState.looping = player.isPlaying();
                                    // Position is the player's value times 1000, and speed
                                    // defaults to 1 when the player reports zero or less.
                                    regionState.startMillis = Math.max(0L, region.player.getCurrentPosition()) * 1000L;
                                    Math.max(0L, region.player.getDuration());
                                    regionState.scale = region.player.getPlaybackSpeed() > 0.0F ? region.player.getPlaybackSpeed() : 1.0F;
                                    PlaybackEngine engine = region.player;
                                    // A SyncablePlaybackEngine supplies a microsecond position and
                                    // frame timing. Its position replaces the millisecond one only
                                    // when it is not negative.
                                    if (engine instanceof SyncablePlaybackEngine) {
                                        SyncablePlaybackEngine syncedEngine = (SyncablePlaybackEngine) engine;
                                        long positionUs = syncedEngine.getPipelineClockUs();
                                        if (positionUs >= 0L) {
                                            regionState.startMillis = positionUs;
                                        }
                                        PipelineStats stats = syncedEngine.getPipelineStats();
                                        if (stats != null) {
                                            // durationMillis receives the pipeline's latest PTS in
                                            // µs and offsetMillis the frame duration in µs;
                                            // handleCommand reads both back to place a frame
                                            // pause.
                                            regionState.durationMillis = stats.ptsUs;
                                            long frameDurationUs = stats.frameDurationUs;
                                            if (frameDurationUs > 0L) {
                                                regionState.offsetMillis = frameDurationUs;
                                            }
                                        }
                                    }
                                    long nowNs = SystemClock.elapsedRealtimeNanos();
                                    long seekStartedNs = region.syncStartedNanos;
                                    long sinceSeekNs;
                                    // Shortly after a seek the player position is unreliable, so extrapolate from the seek target
                                    if (seekStartedNs > 0L && (sinceSeekNs = nowNs - seekStartedNs) <= 2000000000L) {
                                        long seekTargetUs = region.syncStartMs * 1000L;
                                        // Example: for a seek to 10,000 ms made 300 ms ago,
                                        // 300,000,000 ns / 1000 = 300,000 µs is added to
                                        // 10,000,000 µs, giving 10,300,000 µs.
                                        regionState.startMillis = Math.max(0L, sinceSeekNs) / 1000L + seekTargetUs;
                                    } else if (seekStartedNs > 0L) {
                                        region.syncStartedNanos = 0L;
                                    }
                                    long syncOffsetMs = region.playbackEndAt;
                                    if (syncOffsetMs > 0L) {
                                        regionState.lengthMillis = syncOffsetMs * 1000000L;
                                    }
                                } else {
                                    // A region without a player reports looping as "renderer not
                                    // paused" and its position as wall time since the element
                                    // started, in µs: 2.5 s gives 2,500,000.
                                    regionState.looping = !current.paused;
                                    regionState.startMillis = Math.max(0L, System.currentTimeMillis() - region.elementStartedAt) * 1000L;
                                }
                                state.items.add(regionState);
                            }
                        }
                    }
                    return state;
                }
                // Both this method and the rejoin path call the renderer's applySyncState; the
                // last argument is true only for rejoin.
                @Override public boolean applySyncState(PlaybackState state, long executeAtNs) {
                    return renderer != null && renderer.applySyncState(state, executeAtNs, false);
                }
                // Finds a region whose element-key CRC equals the signature; a zero signature
                // never matches. The first match's syncPlayer result is returned. The result is
                // false when no region matches or renderer is null.
                @Override public boolean applyCompactSync(int signature, long expectedMediaPosUs,
                                                          boolean groupPlaying, float speed,
                                                          long sequence, long timelineGeneration,
                                                          long executeAtNs, long nowNs) {
                    if (renderer == null) return false;
                    // Only the first region playing the signed media takes the compact sync
                    for (SignageTaskHost.PlaylistRegion region : new ArrayList<>(renderer.regions)) {
                        if (region.player == null || signature == 0
                            || StateHeader.channelCrc(region.elementKey) != signature) {
                            continue;
                        }
                        return region.syncPlayer(expectedMediaPosUs, groupPlaying, speed, sequence,
                            timelineGeneration, executeAtNs, nowNs, false);
                    }
                    return false;
                }
                // Accepted only when the state names the program id and revision now playing;
                // otherwise it returns false and nothing changes. Once accepted it returns true,
                // even if no region gets a new config.
                @Override public boolean applyMasterSyncState(PlaybackState state) {
                    SignageTaskHost current = renderer;
                    if (current == null) return false;
                    ProgramManifest program;
                    if (state == null || (program = current.playlist) == null
                        || !program.programId.equals(state.sourceId) || current.playlist.revision != state.version) {
                        return false;
                    }
                    List<PlaybackState.Item> regionStates = state.items;
                    if (regionStates != null) {
                        for (PlaybackState.Item regionState : regionStates) {
                            SignageTaskHost.PlaylistRegion region =
                                current.findRegion(regionState != null ? regionState.id : "");
                            if (region == null || regionState == null) continue;
                            long referenceTimeNs = state.baseRevision;
                            long timelineGeneration = state.lastChecked;
                            long sequence = state.loadedAt;
                            // Only active items whose region has a player and a matching element
                            // key are considered, and among those only engines that can
                            // frame-sync.
                            if (!regionState.active || region.player == null
                                || !region.elementKey.equals(regionState.path)) {
                                continue;
                            }
                            PlaybackEngine player = region.player;
                            if (!(player instanceof SyncablePlaybackEngine)) continue;
                            SyncablePlaybackEngine engine = (SyncablePlaybackEngine) player;
                            // Frame sync is switched on before the seek-ready and 500 ms checks,
                            // so an engine skipped by them still ends up with it enabled.
                            engine.setFrameSyncEnabled(true);
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            if (engine.isSeekReady()) continue;
                            long lastApplied = region.lastHardAlignAt;
                            // At most one new config per region within 500 ms of its last hard
                            // align; a zero stamp does not block.
                            if (lastApplied > 0L && elapsedRealtime - lastApplied < 500L) continue;
                            long nowNs = SystemClock.elapsedRealtimeNanos();
                            // The item's position is passed on clamped at zero, and speed defaults
                            // to 1. The config pairs the master's reference time with the local
                            // time now in ns.
                            float targetSpeed = regionState.scale > 0.0F ? regionState.scale : 1.0F;
                            engine.setSyncConfig(new SyncConfig(sequence, Math.max(0L, regionState.startMillis),
                                referenceTimeNs, nowNs, targetSpeed, regionState.looping, timelineGeneration));
                        }
                    }
                    return true;
                }
                @Override public boolean applyRejoinSyncState(PlaybackState state, long executeAtNs) {
                    return renderer != null && renderer.applySyncState(state, executeAtNs, true);
                }
                // Runs when the frame-pause barrier fires. It marks the renderer paused with its
                // pause time, then halts everything that advances on its own: end timers, pending
                // sync starts, players, web views, document players, view animations, PDF page
                // advances, weather widgets and the page-advance task. Status becomes PAUSED with
                // reason SYNC_FRAME_BARRIER even when renderer is null.
                @Override public void completeFramePause() {
                    SignageTaskHost current = renderer;
                    if (current != null) {
                        current.paused = true;
                        current.pausedAt = SystemClock.elapsedRealtime();
                        for (SignageTaskHost.PlaylistRegion region : new ArrayList<>(current.regions)) {
                            region.suspendEndTimer();
                            region.suspendPlaybackEndTimer();
                            // A queued sync start is removed from the handler and cleared, so it
                            // cannot restart playback after the pause.
                            Runnable pendingStart = region.syncTask;
                            if (pendingStart != null) {
                                current.mainHandler.removeCallbacks(pendingStart);
                            }
                            region.syncTask = null;
                            region.syncTargetNanos = 0L;
                            PlaybackEngine player = region.player;
                            // Engines armed by armFramePause use syncPause; all other players get
                            // a plain pause.
                            if (player instanceof SyncablePlaybackEngine && region.framePauseArmed) {
                                ((SyncablePlaybackEngine) player).syncPause();
                            } else if (player != null) {
                                player.pause();
                            }
                            WebView webView = region.webView;
                            if (webView != null) {
                                webView.onPause();
                            }
                            SignageTaskHost.DocumentPlayer ticker = region.documentPlayer;
                            if (ticker != null) {
                                ticker.pause();
                            }
                            View animatedView = region.currentView;
                            if (animatedView != null) {
                                animatedView.animate().cancel();
                            }
                            SignageTaskHost.PdfPager slideshow = region.pdfPager;
                            if (slideshow != null) {
                                Runnable advance = slideshow.nextTask;
                                if (advance != null) {
                                    current.mainHandler.removeCallbacks(advance);
                                }
                            }
                            WeatherWidget widget = region.weatherView;
                            if (widget != null) {
                                widget.stop();
                            }
                        }
                        Runnable pageTimer = current.advanceTask;
                        if (pageTimer != null) {
                            current.mainHandler.removeCallbacks(pageTimer);
                        }
                    }
                    PlayerStatus.INSTANCE.setState(PlayerStatus.PlaybackState.PAUSED, "SYNC_FRAME_BARRIER");
                    postRuntimeStatus();
                }
                // Arms every SyncablePlaybackEngine region and returns true if at least one armed.
                // Regions of other types keep their previous framePauseArmed value.
                @Override public boolean armFramePause(long mediaPosUs, long executeAtNs, long timelineGeneration) {
                    SignageTaskHost current = renderer;
                    if (current == null) return false;
                    long nowNs = SystemClock.elapsedRealtimeNanos();
                    boolean armed = false;
                    for (SignageTaskHost.PlaylistRegion region : new ArrayList<>(current.regions)) {
                        PlaybackEngine player = region.player;
                        boolean regionArmed;
                        if (!(player instanceof SyncablePlaybackEngine)) {
                            regionArmed = false;
                        } else {
                            regionArmed = ((SyncablePlaybackEngine) player).armSyncPause(mediaPosUs, executeAtNs, nowNs,
                                timelineGeneration);
                            region.framePauseArmed = regionArmed;
                        }
                        armed |= regionArmed;
                    }
                    return armed;
                }
                // Commands scheduled by the sync controller run here directly, bypassing the
                // master broadcast in handleCommand, so they are not sent again.
                @Override public void executeSyncedCommand(String command) {
                    handleCommandInternal(command);
                }
                @Override public boolean ensureProgram(String programId, long revision) {
                    return ensureProgramForSync(programId, revision);
                }
                // Pushes the role into the renderer; onDestroy calls this with (false, false) to
                // leave sync mode.
                @Override public void onSyncRoleChanged(boolean slave, boolean enabled) {
                    if (renderer != null) renderer.setSyncRole(slave, enabled);
                }
                // When a rejoin begins, pauses the renderer if any syncable region already has a
                // valid frame clock, meaning a PTS of 0 or more and a positive frame duration.
                // Nothing happens when pending is false.
                @Override public void onSyncRejoinPending(boolean pending) {
                    SignageTaskHost current = renderer;
                    if (current == null || !pending || current.playlist == null) return;
                    boolean hasFrameClock = false;
                    for (SignageTaskHost.PlaylistRegion region : new ArrayList<>(current.regions)) {
                        PlaybackEngine player = region.player;
                        if (player instanceof SyncablePlaybackEngine) {
                            PipelineStats stats = ((SyncablePlaybackEngine) player).getPipelineStats();
                            if (stats != null && stats.ptsUs >= 0L && stats.frameDurationUs > 0L) {
                                hasFrameClock = true;
                                break;
                            }
                        }
                    }
                    if (hasFrameClock && !current.paused) {
                        current.pause();
                    }
                }
            });
            syncCoordinator = coordinator;
            // Starts the controller only once: it sets running, refreshes the role, and removes
            // transportRecovery before posting it, so only one copy is queued.
            if (!coordinator.running) {
                coordinator.running = true;
                coordinator.refreshRole();
                coordinator.mainHandler.removeCallbacks(coordinator.transportRecovery);
                coordinator.mainHandler.post(coordinator.transportRecovery);
            }
        } catch (Exception exception) {
            fallback.setText("终端存储初始化失败\n" + exception.getMessage());
        }
        // The bridge takes commands from EventBus and routes them to handleCommand. Its registered
        // flag is checked under the bridge's own monitor, so registration here and unregistration
        // in onDestroy each happen once.
        CommandBridge bridge = new CommandBridge(this::handleCommand);
        commandBridge = bridge;
        synchronized (bridge) {
            if (!bridge.registered) {
                EventBus.getDefault().register(bridge);
                bridge.registered = true;
            }
        }
        // A command stored before this screen existed runs now, after the bridge and the stores
        // are ready.
        consumePendingCommand();
        // If fake power-off is already in effect, the black overlay goes up before the first poll.
        if (FakePowerRuntime.isPoweredOff()) showFakePower();
        handler.post(repositoryPoll);
    }

    @Override public void onDestroy() {
        // Every handler callback is removed first, so no poll, boot finish or activation
        // confirmation can run during teardown.
        handler.removeCallbacksAndMessages(null);
        // Closes the page still being tracked, so its PAGE_ENDED event is queued before the
        // renderer is reset.
        recordPageEnd("ACTIVITY_DESTROYED");
        CommandBridge bridge = commandBridge;
        if (bridge != null) {
            synchronized (bridge) {
                if (bridge.registered) {
                    EventBus.getDefault().unregister(bridge);
                    bridge.registered = false;
                }
            }
        }
        // Stops the controller step by step: it clears running, removes its five posted runnables,
        // stops the transport and any rejoin, then turns the sync role off through the host.
        SignageSyncController coordinator = syncCoordinator;
        if (coordinator != null) {
            coordinator.running = false;
            coordinator.mainHandler.removeCallbacks(coordinator.statePublisher);
            coordinator.mainHandler.removeCallbacks(coordinator.rejoinRetry);
            coordinator.mainHandler.removeCallbacks(coordinator.clockRequester);
            coordinator.mainHandler.removeCallbacks(coordinator.udpApplier);
            coordinator.mainHandler.removeCallbacks(coordinator.transportRecovery);
            coordinator.stopTransport();
            coordinator.cancelRejoin("coordinator_stop");
            coordinator.host.onSyncRoleChanged(false, false);
        }
        if (renderer != null) renderer.reset();
        ImmersiveHelper.apply(this, false);
        super.onDestroy();
    }

    @Override public void onStart() {
        super.onStart();
        if (!rotationReceiverRegistered) {
            IntentFilter filter = new IntentFilter("com.velrivio.ykdplayer.signage.ROTATION_CHANGED");
            // On Android 13 and later the not-exported flag limits the receiver to broadcasts from
            // this app and the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(rotationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(rotationReceiver, filter);
            rotationReceiverRegistered = true;
        }
        // Rotation is applied again on every start, because the receiver is unregistered while the
        // activity is stopped.
        applyPlayerRotation(ViewRotation.getSavedRotation(this));
        CommandClient.CommandHandler commandHandler = persistentCommandHandler;
        if (commandHandler != null) {
            // The handler is published under CommandClient.LOCK, and notifyAll wakes any thread
            // waiting on that lock.
            synchronized (CommandClient.LOCK) {
                CommandClient.activeHandler = commandHandler;
                CommandClient.LOCK.notifyAll();
            }
            Logger.d("CommandIngress active player registered");
        }
        if (syncCoordinator != null) syncCoordinator.refreshRole();
    }

    @Override public void onStop() {
        CommandClient.CommandHandler handler = persistentCommandHandler;
        synchronized (CommandClient.LOCK) {
            // Clears the active handler only if it is still this one, so a handler installed by
            // another screen in the meantime stays in place.
            if (CommandClient.activeHandler == handler) CommandClient.activeHandler = null;
        }
        Logger.d("CommandIngress active player unregistered");
        if (rotationReceiverRegistered) {
            unregisterReceiver(rotationReceiver);
            rotationReceiverRegistered = false;
        }
        super.onStop();
    }

    /**
     * Entry point for bridge, pending and persistent commands. Sync-role commands store "2" for
     * master, "1" for slave or "0" for off under IS_MASTER_DEVICE, then refresh the role. On a
     * running master, playback commands are broadcast to the group and scheduled locally for the
     * same moment; everything else runs at once.
     */
    private void handleCommand(String command) {
        String normalized = normalizeCommand(command);
        if ("sync_master".equals(normalized)
            || "sync_slave".equals(normalized)
            || "sync_off".equals(normalized)) {
            SPUtils.getInstance().put(Constants.IS_MASTER_DEVICE,
                "sync_master".equals(normalized) ? "2"
                    : "sync_slave".equals(normalized) ? "1" : "0");
            if (syncCoordinator != null) syncCoordinator.refreshRole();
            return;
        }
        SignageSyncController coordinator = syncCoordinator;
        if (coordinator != null && coordinator.running && coordinator.isMaster() && normalized != null) {
            String order = normalized.trim().toLowerCase(Locale.US);
            if ("play".equals(order) || "always_play".equals(order) || "pause".equals(order)
                || "always_pause".equals(order) || "stop".equals(order) || "next".equals(order)
                || "previous".equals(order) || "prev".equals(order) || "reload".equals(order)
                || order.startsWith("seek ")) {
                long nowNs = SystemClock.elapsedRealtimeNanos();
                // Envelope version 3. seq and commandSeq share the incremented counter, which is
                // stored back on the controller first, so each command gets a new number.
                SyncEnvelope envelope = SyncEnvelope.ofType("CMD");
                envelope.v = 3;
                envelope.sessionId = coordinator.sessionId;
                long commandSeq = coordinator.commandSeq + 1L;
                coordinator.commandSeq = commandSeq;
                envelope.seq = commandSeq;
                envelope.commandSeq = commandSeq;
                envelope.sendTimeNs = nowNs;
                // The default execution moment is 500 ms after sending, and it applies to master
                // and slaves alike.
                envelope.executeAtNs = nowNs + 500000000L;
                PlaybackState latest = coordinator.lastSyncState;
                // Without a last snapshot, the timeline generation falls back to the command
                // sequence.
                envelope.timelineGeneration = latest != null ? latest.lastChecked : commandSeq;
                envelope.order = order;
                PlaybackState.Item primary = latest != null ? latest.findPrimaryItem() : null;
                // A frame pause needs a pause order and a primary item with a non-negative PTS,
                // which captureSyncState stores in durationMillis. When no frame duration is
                // known, 40,000 µs is assumed.
                boolean framePause = ("pause".equals(order) || "always_pause".equals(order))
                    && primary != null && primary.durationMillis >= 0L;
                if (framePause) {
                    long frameDurationUs = primary.offsetMillis;
                    if (frameDurationUs <= 0L) {
                        frameDurationUs = 40000L;
                    }
                    // Pause on a frame boundary at least four frames and roughly 500 ms ahead
                    long leadUs = Math.max(4L, 2L + (500000L + frameDurationUs - 1L) / frameDurationUs) * frameDurationUs;
                    // Example at 40,000 µs per frame: (500,000 + 39,999) / 40,000 = 13, plus 2
                    // gives 15 frames, or 600,000 µs. Execution is then 600 ms ahead and the
                    // target is PTS + 600,000. A 600,000 µs frame gives 1 + 2 = 3, which is raised
                    // to 4 frames, or 2.4 s.
                    envelope.executeAtNs = 1000L * leadUs + nowNs;
                    envelope.targetMediaPosUs = primary.durationMillis + leadUs;
                    envelope.action = "SIGNAGE_FRAME_PAUSE";
                } else {
                    envelope.action = "SIGNAGE_COMMAND";
                }
                envelope.deviceId = coordinator.deviceId;
                envelope.deviceIp = coordinator.localIp;
                SyncNode transport = coordinator.transport;
                // The envelope is sent only when a transport exists; without one, the master still
                // schedules the command locally.
                if (transport != null) {
                    transport.send(new SyncSendable(envelope));
                }
                // If no local engine can arm a frame pause, the pause falls back to an ordinary
                // scheduled command at the same moment.
                if (framePause && coordinator.host.armFramePause(envelope.targetMediaPosUs, envelope.executeAtNs,
                    envelope.timelineGeneration)) {
                    coordinator.schedulePauseRelease(envelope.executeAtNs, envelope.commandSeq);
                } else {
                    coordinator.scheduleCommand(order, envelope.executeAtNs, envelope.sendTimeNs, true,
                        envelope.commandSeq);
                }
                return;
            }
        }
        // Non-master devices, and commands outside the broadcast set, run here immediately.
        handleCommandInternal(normalized);
    }

    /**
     * Applies one normalized command locally. FakePowerRuntime first decides whether the command
     * may run at all. Power commands are checked before playback ones, and each branch ends the
     * method.
     */
    private void handleCommandInternal(String command) {
        if (!FakePowerRuntime.isCommandAllowed(command)) return;
        String fakePowerCommand = FakePowerRuntime.powerCommandOf(command);
        if ("standby".equals(fakePowerCommand) || "shutdown".equals(fakePowerCommand)
            || "power_off".equals(fakePowerCommand) || "poweroff".equals(fakePowerCommand)
            || "stdby".equals(fakePowerCommand)) {
            enterFakePowerOff();
            return;
        }
        if (FakePowerRuntime.isWakeCommand(command)) {
            enterFakePowerOn();
            return;
        }
        // Pause and stop both pause the renderer, but only stop shows the stopped overlay and
        // reports STOPPED; play hides that overlay again.
        if ("always_pause".equals(command) || "pause".equals(command)) {
            if (renderer != null) renderer.pause();
            PlayerStatus.INSTANCE.setState(PlayerStatus.PlaybackState.PAUSED, "REMOTE_COMMAND");
            postRuntimeStatus();
            return;
        }
        if ("always_play".equals(command) || "play".equals(command)) {
            stopped.setVisibility(View.GONE);
            if (renderer != null) renderer.resume();
            PlayerStatus.INSTANCE.setState(PlayerStatus.PlaybackState.PLAYING, "REMOTE_COMMAND");
            postRuntimeStatus();
            return;
        }
        if ("next".equals(command)) {
            if (renderer != null) renderer.advancePage();
            return;
        }
        if ("previous".equals(command) || "prev".equals(command)) {
            // Steps back one page. In random order it moves back one entry in playOrder, and does
            // nothing at the first entry or when the page is not listed. Otherwise it wraps: 3
            // pages at index 0 give (3 + 0 - 1) % 3 = 2. That index is passed to nextIndex with
            // -1, and nothing happens if the result is the current page.
            SignageTaskHost current = renderer;
            if (current != null) {
                JSONArray pages = current.pages;
                if (pages != null && pages.length() != 0) {
                    int target;
                    if (current.randomPlayback) {
                        int position = current.playOrder.indexOf(current.pageIndex);
                        if (position <= 0) return;
                        target = current.playOrder.get(position - 1).intValue();
                    } else {
                        int previous = current.pageIndex - 1;
                        target = current.nextIndex((current.pages.length() + previous) % current.pages.length(), -1);
                        if (target == current.pageIndex) return;
                    }
                    current.showPage(target, true);
                }
            }
            return;
        }
        // "seek 15000" seeks every region player to 15000, with negative values clamped to 0; text
        // that is not a number is ignored.
        if (command.startsWith("seek ")) {
            try {
                long targetMs = Long.parseLong(command.substring("seek ".length()).trim());
                if (renderer != null) {
                    for (SignageTaskHost.PlaylistRegion region : new ArrayList<>(renderer.regions)) {
                        PlaybackEngine player = region.player;
                        if (player != null) player.seekTo(Math.max(0L, targetMs));
                    }
                }
            } catch (NumberFormatException ignored) {
            }
            return;
        }
        if ("stop".equals(command)) {
            if (renderer != null) renderer.pause();
            stopped.setVisibility(View.VISIBLE);
            PlayerStatus.INSTANCE.setState(PlayerStatus.PlaybackState.STOPPED, "REMOTE_COMMAND");
            postRuntimeStatus();
            return;
        }
        // Reload clears the rendered version so renderActiveIfChanged rebuilds even an unchanged
        // program. A failure is shown on the fallback view and recorded as
        // PLAYER_ENGINE_RELOAD_FAILED.
        if ("reload".equals(command)) {
            recordPageEnd("PLAYER_ENGINE_CHANGED");
            if (renderer != null) renderer.reset();
            renderedVersion = "";
            renderedTotalHash = "";
            clearRotationRenderingState();
            try {
                renderActiveIfChanged();
            } catch (Exception exception) {
                fallback.setText("播放内核切换失败\n" + exception.getMessage());
                fallback.setVisibility(View.VISIBLE);
                PlayerStatus.INSTANCE.setLastError("PLAYER_ENGINE_RELOAD_FAILED", exception.getMessage());
            }
        }
    }

    /**
     * Example: " Power_Off;; " is trimmed and lowercased to "power_off;;", loses its trailing
     * semicolons and maps to "shutdown"; "power_on" maps to "poweron". Null becomes an empty
     * string.
     */
    private static String normalizeCommand(String command) {
        String normalized = command == null ? "" : command.trim().toLowerCase(Locale.US);
        while (normalized.endsWith(";")) normalized = normalized.substring(0, normalized.length() - 1).trim();
        if ("power_on".equals(normalized)) return "poweron";
        if ("power_off".equals(normalized)) return "shutdown";
        return normalized;
    }

    /**
     * Reads the command saved in preferences and clears it, with its UDP flag and sender IP,
     * before running it, so it runs at most once even if handling throws.
     */
    private void consumePendingCommand() {
        String command = SPUtils.getInstance().getString(Constants.SP_PENDING_PLAY_COMMAND, "");
        if (command == null || command.trim().length() == 0) return;
        SPUtils.getInstance().put(Constants.SP_PENDING_PLAY_COMMAND, "");
        SPUtils.getInstance().put(Constants.SP_PENDING_PLAY_COMMAND_IS_UDP, false);
        SPUtils.getInstance().put(Constants.SP_PENDING_PLAY_COMMAND_SENDER_IP, "");
        handleCommand(command);
    }

    private void enterFakePowerOff() {
        enterFakePowerOff("FAKE_SHUTDOWN");
    }

    /**
     * Ignored when already off. The pending boot finish is cancelled so a wake in progress cannot
     * render, and the page is closed with the given reason. The rendered fields are cleared, so
     * the next wake renders from scratch.
     */
    private void enterFakePowerOff(String reason) {
        if (FakePowerRuntime.isPoweredOff()) return;
        handler.removeCallbacks(fakeBootFinisher);
        FakePowerRuntime.setState(FakePowerRuntime.PowerState.FAKE_POWER_OFF);
        PlayerStatus.INSTANCE.setState(PlayerStatus.PlaybackState.SLEEPING, reason);
        postRuntimeStatus();
        recordPageEnd(reason);
        if (renderer != null) renderer.reset();
        renderedVersion = "";
        renderedTotalHash = "";
        clearRotationRenderingState();
        showFakePower();
        PlayerStatus.INSTANCE.setLastError("", "");
    }

    private void enterFakePowerOn() {
        enterFakePowerOn("DEVICE_WAKE");
    }

    /**
     * Ignored when already awake. The black overlay is lifted at once, and finishFakeBoot runs 800
     * ms later.
     */
    private void enterFakePowerOn(String reason) {
        if (FakePowerRuntime.isAwake()) return;
        FakePowerRuntime.setState(FakePowerRuntime.PowerState.FAKE_BOOTING);
        PlayerStatus.INSTANCE.setState(PlayerStatus.PlaybackState.PREPARING, reason);
        postRuntimeStatus();
        black.setVisibility(View.GONE);
        handler.postDelayed(fakeBootFinisher, 800);
    }

    /**
     * The state moves to NORMAL before rendering, because renderActiveIfChanged returns early
     * unless FakePowerRuntime reports the device awake.
     */
    private void finishFakeBoot() {
        FakePowerRuntime.setState(FakePowerRuntime.PowerState.NORMAL);
        try {
            renderActiveIfChanged();
        } catch (Exception exception) {
            fallback.setText("恢复播放失败\n" + exception.getMessage());
            fallback.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing connectivity service or a SecurityException counts as no network.
     */
    private boolean hasConnectedNetwork() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        try {
            NetworkInfo network = manager.getActiveNetworkInfo();
            return network != null && network.isConnected();
        } catch (SecurityException exception) {
            Logger.d("signage network state unavailable: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Network help shows only when there is no active program and no connection, so a stored
     * program keeps playing offline. While it shows, the other overlays are hidden, and the
     * renderer is reset if something was on screen.
     */
    private boolean renderNetworkHelpIfNeeded() throws IOException, URISyntaxException,
        NoSuchAlgorithmException, JSONException {
        if (networkHelpOverlay == null) return false;
        boolean waitingForNetwork = (programs == null || programs.getActive() == null) && !hasConnectedNetwork();
        networkHelpOverlay.setVisibility(waitingForNetwork ? View.VISIBLE : View.GONE);
        if (!waitingForNetwork) return false;
        if (registrationOverlay != null) registrationOverlay.setVisibility(View.GONE);
        if (downloadStatus != null) downloadStatus.setVisibility(View.GONE);
        if (renderer != null && renderedVersion.length() > 0) renderer.reset();
        renderedVersion = "";
        renderedTotalHash = "";
        clearRotationRenderingState();
        networkHelpOverlay.bringToFront();
        PlayerStatus.INSTANCE.setState(PlayerStatus.PlaybackState.NO_PROGRAM, "WAITING_FOR_NETWORK");
        postRuntimeStatus();
        return true;
    }

    /**
     * The registration overlay shows only when enrollment is PENDING and the code is exactly nine
     * digits; both values are read together under the status monitor.
     */
    private boolean renderRegistrationIfNeeded() {
        if (registrationOverlay == null) return false;
        PlayerStatus status = PlayerStatus.INSTANCE;
        String code;
        String enrollmentStatus;
        synchronized (status) {
            code = status.registrationCode;
            enrollmentStatus = status.centralEnrollmentState;
        }
        boolean waitingForRegistration = "PENDING".equals(enrollmentStatus)
            && code.matches("[0-9]{9}");
        registrationOverlay.setVisibility(waitingForRegistration ? View.VISIBLE : View.GONE);
        if (!waitingForRegistration) return false;
        if (renderer != null && renderedVersion.length() > 0) renderer.reset();
        renderedVersion = "";
        renderedTotalHash = "";
        clearRotationRenderingState();
        registrationCode.setText(formatRegistrationCode(code));
        registrationSerial.setText(DeviceIdentity.serialNumber(this));
        registrationOverlay.bringToFront();
        status.setState(PlayerStatus.PlaybackState.NO_PROGRAM, "WAITING_FOR_REGISTRATION");
        postRuntimeStatus();
        return true;
    }

    /**
     * Example: "123456789" becomes "1-2345-6789"; anything other than nine digits becomes empty.
     */
    private static String formatRegistrationCode(String code) {
        if (code == null || !code.matches("[0-9]{9}")) return "";
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            if (i > 0 && (i == 1 || i == 5)) formatted.append('-');
            formatted.append(code.charAt(i));
        }
        return formatted.toString();
    }

    /**
     * Posts what PlayerStatus now holds to the web API's runtime state (TAG_API_RUNTIME_STATUS):
     * playing, the program id as folder, the page on screen as file name, the renderer's position
     * in the page (paused time left out) and its duration; the rest at the bean's defaults. The
     * main loop posts it on each tick too, so the position follows playback.
     */
    private void postRuntimeStatus() {
        ApiRuntimeStatusBean bean = new ApiRuntimeStatusBean();
        PlayerStatus status = PlayerStatus.INSTANCE;
        synchronized (status) {
            bean.setPlaying(status.playbackState == PlayerStatus.PlaybackState.PLAYING
                || status.playbackState == PlayerStatus.PlaybackState.EMERGENCY);
            bean.setCurDirName(status.activeProgramId);
        }
        bean.setFileNameDisplay(trackedPageId);
        SignageTaskHost current = renderer;
        // Duration and position stay at the bean's defaults when there are no pages or the index
        // is at or past the end.
        if (current != null && current.pages != null && current.pageIndex < current.pages.length()) {
            bean.setDurationMs(current.pageDurationMs(current.pages.optJSONObject(current.pageIndex)));
            bean.setPositionMs(current.elapsedPlaybackTime());
        }
        EventBus.getDefault().post(new AdPlayerEvent(Constants.TAG_API_RUNTIME_STATUS, bean));
    }

    /**
     * Shows the progress of the active publish task. The panel is hidden while the registration
     * overlay is up or when no task is active.
     */
    private void updateDownloadStatus() {
        if (downloadStatus == null || publishTasks == null) return;
        if (registrationOverlay != null && registrationOverlay.getVisibility() == View.VISIBLE) {
            downloadStatus.setVisibility(View.GONE);
            return;
        }
        PublishTask task = publishTasks.findActiveTask();
        if (task == null) {
            downloadStatus.setVisibility(View.GONE);
            return;
        }

        // Verifying, ready and activating show 100% regardless of what the task reports.
        int progress = task.getProgressPercent();
        String label;
        switch (task.getState()) {
            case RECEIVED:
                label = "已收到新内容，准备下载";
                break;
            case DOWNLOADING:
                label = "正在下载新内容";
                break;
            case VERIFYING:
                label = "下载完成，正在校验并准备文档";
                progress = 100;
                break;
            case READY:
                label = "内容已就绪，等待播放";
                progress = 100;
                break;
            case ACTIVATING:
                label = "正在切换到新内容";
                progress = 100;
                break;
            default:
                label = "正在处理新内容";
                break;
        }
        downloadLabel.setText(label);
        downloadProgress.setProgress(progress);

        // Example while downloading: "45%  ·  12.0 MB / 26.5 MB  ·  1.2 MB/s", followed by the
        // remaining seconds. Speed and time left appear only in the DOWNLOADING state.
        String detail = progress + "%";
        if (task.getTotalBytes() > 0) {
            long downloadedBytes;
            synchronized (task) {
                downloadedBytes = task.downloadedBytes;
            }
            detail += "  ·  " + formatBytes(downloadedBytes) + " / " + formatBytes(task.getTotalBytes());
        }
        if (task.getSpeedBytesPerSecond() > 0 && task.getState() == PublishTask.TaskState.DOWNLOADING) {
            detail += "  ·  " + formatBytes(task.getSpeedBytesPerSecond()) + "/s";
        }
        if (task.getEstimatedRemainingSeconds() > 0 && task.getState() == PublishTask.TaskState.DOWNLOADING) {
            detail += "  ·  约 " + String.valueOf(task.getEstimatedRemainingSeconds()) + " 秒";
        }
        if (task.getState() == PublishTask.TaskState.VERIFYING) {
            detail += "  ·  校验 SHA-256 与准备离线 SVG";
        }
        downloadDetail.setText(detail);
        downloadStatus.setVisibility(View.VISIBLE);
        downloadStatus.bringToFront();
    }

    /**
     * Uses binary units: 1,536 bytes is "1.5 KB" and 1,048,576 is "1.0 MB"; anything under 1024 is
     * printed in bytes.
     */
    private static String formatBytes(long bytes) {
        if (bytes >= 1024L * 1024L * 1024L) {
            return String.format(Locale.CHINA, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
        if (bytes >= 1024L * 1024L) {
            return String.format(Locale.CHINA, "%.1f MB", bytes / (1024.0 * 1024.0));
        }
        if (bytes >= 1024L) {
            return String.format(Locale.CHINA, "%.1f KB", bytes / 1024.0);
        }
        return String.valueOf(bytes) + " B";
    }

    /**
     * Commands accepted over the persistent channel. Standby and the other power words, apart from
     * shutdown and poweron, are not listed, so that channel rejects them.
     */
    private static boolean isSupportedCommand(String command) {
        return "play".equals(command) || "always_play".equals(command)
            || "pause".equals(command) || "always_pause".equals(command)
            || "stop".equals(command) || "next".equals(command)
            || "previous".equals(command) || "prev".equals(command)
            || "reload".equals(command) || "shutdown".equals(command)
            || "poweron".equals(command) || "sync_master".equals(command)
            || "sync_slave".equals(command) || "sync_off".equals(command)
            || command.startsWith("seek ");
    }

    /**
     * Replies in "OK:...;" or "ERR:...;" form. "Next;" runs next and answers "OK:NEXT;". "status"
     * answers with the fake power state without running anything. "foo" answers "ERR:FOO
     * UNHANDLED;".
     */
    private String handlePersistentCommand(String command) {
        String normalized = normalizeCommand(command);
        if (normalized.length() == 0) return "ERR:COMMAND EMPTY;";
        if ("status".equals(normalized)) return "OK:STATUS " + FakePowerRuntime.getStateName() + ";";
        if (!isSupportedCommand(normalized))
            return "ERR:" + normalized.toUpperCase(Locale.US) + " UNHANDLED;";
        handleCommand(normalized);
        return "OK:" + normalized.toUpperCase(Locale.US) + ";";
    }

    private void applyPlayerRotation(int degree) {
        View target = rotatableSurface;
        if (target == null) return;
        ViewRotation.validateDegree(degree);
        // The rotation runs from the surface's message queue; when it finishes, the renderer
        // rescales to the new shape.
        target.post(new RotateRunnable(target, degree, () -> refreshRendererAfterRotation()));
        if (canvasHost != null) {
            canvasHost.requestLayout();
        }
    }

    private void refreshRendererAfterRotation() {
        SignageTaskHost current = renderer;
        if (current != null) {
            // Scaling is posted to the renderer's container, so it runs on that view's queue after
            // this callback returns.
            current.container.post(current::updateScale);
        }
    }

    private void showFakePower() {
        black.setVisibility(View.VISIBLE);
        // Brought to the front so the black view covers every other overlay.
        black.bringToFront();
    }

    /**
     * MENU opens the update screen after a 1200 ms hold, and releasing earlier cancels it. Every
     * MENU event is consumed, repeats included, so none reaches the default handling.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                menuLongPressOpened = false;
                handler.removeCallbacks(openSoftwareUpdate);
                handler.postDelayed(openSoftwareUpdate, 1200);
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                handler.removeCallbacks(openSoftwareUpdate);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current for any later reads.
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra(EXTRA_REQUEST_SCREEN_CAPTURE, false)) {
            requestScreenCapturePermissionIfNeeded();
        }
    }

    private void requestScreenCapturePermissionIfNeeded() {
        // Skipped when WebRTC already holds a projection, when a request is already open, or when
        // the projection service is missing.
        if (LiveWebRtcManager.getInstance().isReady() || screenCapturePermissionRequested || mediaProjectionManager == null) {
            return;
        }
        screenCapturePermissionRequested = true;
        try {
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQ_SCREEN_CAPTURE);
        } catch (Exception exception) {
            screenCapturePermissionRequested = false;
            ZtlApi.TextBuilder.log(exception, new StringBuilder("signage screen capture permission request failed: "));
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_SCREEN_CAPTURE) return;
        screenCapturePermissionRequested = false;
        if (resultCode != RESULT_OK || data == null) {
            Logger.d("signage screen capture permission denied, code=" + resultCode);
            return;
        }
        // On Android 10 and later, the projection foreground service is started first and the
        // result data reaches the WebRTC manager 350 ms later; older versions hand it over at
        // once. A denial or missing data is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                MediaProjectionFgService.start(this);
            } catch (Throwable throwable) {
                Logger.d("signage MediaProjection service start failed: " + throwable.getMessage());
            }
            handler.postDelayed(() -> deliverProjectionResult(data), 350);
        } else {
            LiveWebRtcManager.getInstance().setMediaProjectionPermissionResultData(data);
        }
    }

    @Override public void onBackPressed() {
        // Leaves immersive mode before finishing.
        ImmersiveHelper.apply(this, false);
        finish();
    }

    private static void deliverProjectionResult(Intent intent) {
        LiveWebRtcManager.getInstance().setMediaProjectionPermissionResultData(intent);
    }

    /**
     * Runs at most once per rendered program; the flag is reset as each render begins. A
     * failure more than 30 s after that leads to no rollback. Otherwise the task is marked
     * failed, the store rolls back, and the rollback is rendered.
     */
    private void handleCriticalFailure(String version, String reason) {
        if (criticalFailureHandled || programs == null) return;
        // The flag is set before the 30 s check, so a late failure still uses up the single
        // attempt for this program.
        criticalFailureHandled = true;
        try {
            if (SystemClock.elapsedRealtime() - renderedAt > 30000) return;
            if (activationConfirmation != null) handler.removeCallbacks(activationConfirmation);
            // renderedVersion names the task to fail, and the failing version passed in becomes
            // its error code.
            markActivationFailed(renderedVersion, version, reason);
            // The store rolls back with a note of version and reason. The event records the failed
            // version and the version now active, which is empty when the rollback returns none.
            ProgramManifest rollback = programs.rollback(version + ": " + reason);
            events.append("PROGRAM_ROLLED_BACK", new JSONObject()
                .put("failedVersion", renderedVersion)
                .put("reason", reason)
                .put("activeVersion", rollback == null ? "" : rollback.version()));
            // Clearing the rendered fields makes the following renderActiveIfChanged show whatever
            // is active after the rollback.
            renderedVersion = "";
            renderedTotalHash = "";
            clearRotationRenderingState();
            renderActiveIfChanged();
        } catch (Exception exception) {
            fallback.setText("节目渲染失败，且没有可用回滚版本");
            fallback.setVisibility(View.VISIBLE);
            PlayerStatus.INSTANCE.setLastError("RENDER_AND_ROLLBACK_FAILED", exception.getMessage());
            PlayerStatus.INSTANCE.setState(PlayerStatus.PlaybackState.ERROR_WITH_FALLBACK, "PLAYBACK_ERROR");
            postRuntimeStatus();
        }
    }

    /**
     * Renders the active program when it differs from what is on screen. With no active program it
     * clears the screen and shows the waiting message. Otherwise it checks resources, hands the
     * manifest to the renderer, reports PLAYING or EMERGENCY (priority 200 and above), and posts a
     * confirmation for 30 s later.
     */
    private void renderActiveIfChanged() throws IOException, URISyntaxException, NoSuchAlgorithmException,
        ParserConfigurationException, JSONException, SAXException {
        if (programs == null || renderer == null || !FakePowerRuntime.isAwake()) return;
        ProgramManifest active = programs.getActive();
        if (active == null) {
            if (renderedVersion.length() > 0) renderer.reset();
            renderedVersion = "";
            renderedTotalHash = "";
            clearRotationRenderingState();
            fallback.setVisibility(View.VISIBLE);
            fallback.setText("信息发布终端\n等待节目发布");
            PlayerStatus.INSTANCE.setState(PlayerStatus.PlaybackState.NO_PROGRAM, "NO_ACTIVE_PROGRAM");
            postRuntimeStatus();
            return;
        }
        // While a rotation insertion plays, a normal-priority active program takes over only once
        // rotation is disallowed; when the desired state is missing, the insertion keeps playing.
        // An emergency program, with priority 200 or more, ends the insertion and continues to
        // render.
        if (renderingRotationInsertion && active.priority < 200) {
            DesiredState desired = desiredStates == null ? null : desiredStates.getDesiredState();
            if (desired == null || desired.rotationAllowed) return;
            clearRotationRenderingState();
        }
        if (renderingRotationInsertion) {
            clearRotationRenderingState();
        }
        // Same version: there is nothing to render, but confirmActivation runs on each call and
        // acts once the health window has passed.
        if (active.version().equals(renderedVersion)) {
            confirmActivation(active.version());
            return;
        }
        // The rendered fields are set before render and restored if it throws, so the next poll
        // retries the same program. The health window starts before render, so that a first page
        // failing while it is built is inside it.
        programs.verifyResources(active);
        String previousVersion = renderedVersion;
        String previousTotalHash = renderedTotalHash;
        renderedVersion = active.version();
        renderedTotalHash = active.totalHash;
        clearRotationRenderingState();
        renderedAt = SystemClock.elapsedRealtime();
        criticalFailureHandled = false;
        try {
            renderer.setPlaylist(active);
        } catch (Exception exception) {
            renderedVersion = previousVersion;
            renderedTotalHash = previousTotalHash;
            throw exception;
        }
        PlayerStatus.INSTANCE.setState(active.priority >= 200
            ? PlayerStatus.PlaybackState.EMERGENCY : PlayerStatus.PlaybackState.PLAYING, "PROGRAM_ACTIVATED");
        postRuntimeStatus();
        fallback.setVisibility(View.GONE);
        stopped.setVisibility(View.GONE);
        // Only the newest confirmation stays queued. It captures this version, and
        // confirmActivation ignores it if another version is rendered by then.
        if (activationConfirmation != null) handler.removeCallbacks(activationConfirmation);
        String version = active.version();
        activationConfirmation = () -> confirmActivation(version);
        handler.postDelayed(activationConfirmation, 30000L);
    }

    /**
     * Brings a requested program revision on screen for the sync group. Returns true at once when
     * it is already active. Returns false on bad input, on a revision that is not stored, or on
     * any error, which is logged and set as SYNC_PROGRAM_ACTIVATION_FAILED.
     */
    private boolean ensureProgramForSync(String programId, long revision) {
        if (programs == null || renderer == null || programId == null || programId.trim().length() == 0
            || revision < 0L) {
            return false;
        }
        try {
            ProgramManifest active = programs.getActive();
            if (active != null && active.programId.equals(programId) && active.revision == revision) return true;
            ProgramManifest target = programs.loadRevision(programId, revision);
            if (target == null) return false;
            programs.verifyResources(target);
            programs.activate(target);
            if (activationConfirmation != null) handler.removeCallbacks(activationConfirmation);
            // The renderer is reset and the rendered fields cleared, so the render below cannot be
            // skipped as unchanged.
            if (renderer != null) renderer.reset();
            renderedVersion = "";
            renderedTotalHash = "";
            clearRotationRenderingState();
            renderActiveIfChanged();
            // The current sync role is pushed to the renderer again after the new render.
            if (syncCoordinator != null) {
                renderer.setSyncRole(syncCoordinator.isSlave(), syncCoordinator.isSyncActive());
            }
            // True only when the render actually took the target version. If renderActiveIfChanged
            // returns early, for example during fake power-off, the result is false.
            return target.version().equals(renderedVersion);
        } catch (Exception exception) {
            ZtlApi.TextBuilder.log(exception, new StringBuilder("signage sync program activation failed: "));
            PlayerStatus.INSTANCE.setLastError("SYNC_PROGRAM_ACTIVATION_FAILED", exception.getMessage());
            return false;
        }
    }

    private void clearRotationRenderingState() {
        renderingRotationInsertion = false;
        renderingInsertionId = "";
        renderingInsertionSequence = -1L;
    }

    /**
     * At the end of each cycle of a normal-priority program, switches to the next ready rotation
     * insertion, or after the last one back to the active program. Returns true when it switched.
     * Emergency programs, fake power-off and missing stores give false.
     */
    private boolean advanceRotationAtCycleBoundary() {
        if (programs == null || renderer == null || desiredStates == null || !FakePowerRuntime.isAwake()) return false;
        try {
            ProgramManifest active = programs.getActive();
            if (active == null || active.priority >= 200) return false;
            DesiredState desired = desiredStates.getDesiredState();
            // The search starts after the insertion now playing, or from the beginning while the
            // active program plays.
            long currentSequence = renderingRotationInsertion ? renderingInsertionSequence : -1L;
            JSONObject next = nextReadyRotationInsertion(desired, currentSequence);
            if (next != null) {
                ProgramManifest nextProgram = programs.loadRevision(next.optString("programId", ""), next.optLong("revision", 0L));
                if (nextProgram != null) {
                    programs.verifyResources(nextProgram);
                    recordPageEnd("ROTATION_PROGRAM_COMPLETED");
                    // The active program's pending confirmation is cancelled and cleared before
                    // the insertion takes the screen.
                    if (activationConfirmation != null) {
                        handler.removeCallbacks(activationConfirmation);
                        activationConfirmation = null;
                    }
                    // The insertion renders without changing the store's active program.
                    // renderedVersion then names the insertion, so playback events are tagged with
                    // it.
                    renderer.setPlaylist(nextProgram);
                    renderedVersion = nextProgram.version();
                    renderedTotalHash = nextProgram.totalHash;
                    renderingRotationInsertion = true;
                    renderingInsertionId = next.optString("insertionId", "");
                    renderingInsertionSequence = next.optLong("sequence", -1L);
                    renderedAt = SystemClock.elapsedRealtime();
                    events.append("ROTATION_INSERTION_STARTED", new JSONObject()
                        .put("insertionId", renderingInsertionId)
                        .put("programId", nextProgram.programId)
                        .put("revision", nextProgram.revision));
                    return true;
                }
            }
            // No further insertion: the group has ended, so the rendered fields are cleared and
            // the active program renders again.
            if (renderingRotationInsertion) {
                recordPageEnd("ROTATION_GROUP_COMPLETED");
                clearRotationRenderingState();
                renderedVersion = "";
                renderedTotalHash = "";
                renderActiveIfChanged();
                return true;
            }
        } catch (Exception exception) {
            // Any failure is logged and reported as no switch.
            ZtlApi.TextBuilder.log(exception, new StringBuilder("rotation boundary switch failed: "));
        }
        return false;
    }

    /**
     * Moves matching ACTIVATING tasks to ACTIVE, but only while the same version is still both
     * rendered and active, and its 30 s health window has passed.
     */
    private void confirmActivation(String version) {
        if (!version.equals(renderedVersion) || SystemClock.elapsedRealtime() - renderedAt < 30000
            || programs == null || publishTasks == null) return;
        try {
            ProgramManifest active = programs.getActive();
            if (active == null || !version.equals(active.version())) return;
            // Each matching ACTIVATING task moves to ACTIVE and is saved; the status snapshot is
            // refreshed, the last error cleared, and both a task-state event and a
            // PROGRAM_ACTIVATED event are queued. Once moved, a task no longer matches, so later
            // calls do nothing more.
            for (PublishTask task : publishTasks.listTasks()) {
                if (!active.programId.equals(task.programId) || active.revision != task.revision
                    || task.getState() != PublishTask.TaskState.ACTIVATING) continue;
                task.transitionTo(PublishTask.TaskState.ACTIVE, "", "initial render health check passed");
                publishTasks.saveTask(task);
                PlayerStatus.INSTANCE.applyTaskSnapshot(publishTasks.latestTask(), publishTasks.countActive());
                PlayerStatus.INSTANCE.setLastError("", "");
                events.append("PUBLISH_TASK_STATE", task.toJson());
                events.append("PROGRAM_ACTIVATED", playbackPayload(
                    "taskId", task.taskId,
                    "programId", active.programId,
                    "revision", active.revision
                ));
            }
        } catch (Exception exception) {
            ZtlApi.TextBuilder.log(exception, new StringBuilder("signage activation confirmation failed: "));
        }
    }

    /**
     * Fails the ACTIVATING task named by a version string: "lobby@12" splits at the last '@' into
     * program "lobby" and revision 12. An empty version, no '@' or a leading '@' does nothing. A
     * non-numeric revision throws, and the exception is logged.
     */
    private void markActivationFailed(String version, String code, String reason) {
        if (publishTasks == null || version == null || version.length() == 0) return;
        int separator = version.lastIndexOf('@');
        if (separator <= 0) return;
        try {
            PublishTask task = publishTasks.findTask(
                version.substring(0, separator),
                Long.parseLong(version.substring(separator + 1)),
                PublishTask.TaskState.ACTIVATING
            );
            if (task == null) return;
            task.transitionTo(PublishTask.TaskState.FAILED, code, reason);
            publishTasks.saveTask(task);
            events.append("PUBLISH_TASK_STATE", task.toJson());
        } catch (Exception exception) {
            ZtlApi.TextBuilder.log(exception, new StringBuilder("signage activation failure persistence failed: "));
        }
    }

    /**
     * Chooses the insertion with the smallest sequence above afterSequence that is inside its time
     * window and backed by a verified, ACTIVE task whose revision loads. Example with
     * afterSequence 3 and candidates 2, 5 and 4: 2 is skipped, 5 is taken, then 4 replaces it, so
     * 4 wins.
     */
    private JSONObject nextReadyRotationInsertion(DesiredState desired, long afterSequence)
        throws IOException, URISyntaxException, NoSuchAlgorithmException, JSONException {
        if (desired == null || !desired.rotationAllowed) return null;
        long now = ServerClock.now();
        JSONObject selected = null;
        long selectedSequence = Long.MAX_VALUE;
        for (int i = 0; i < desired.rotationInsertions.length(); i++) {
            JSONObject candidate = desired.rotationInsertions.optJSONObject(i);
            if (candidate == null) continue;
            // A missing sequence defaults to the array index. activateAt 0 sets no start limit,
            // while expiresAt must be positive and still in the future.
            long sequence = candidate.optLong("sequence", i);
            long activateAt = candidate.optLong("activateAt", 0L);
            long expiresAt = candidate.optLong("expiresAt", 0L);
            if (sequence <= afterSequence || sequence >= selectedSequence
                || (activateAt > 0 && now < activateAt) || expiresAt <= 0 || now >= expiresAt) continue;
            PublishTask task = publishTasks == null ? null : publishTasks.findTask(
                candidate.optString("programId", ""), candidate.optLong("revision", 0L), null);
            if (task == null || !task.isVerified()
                || task.getState() != PublishTask.TaskState.ACTIVE) continue;
            if (programs.loadRevision(task.programId, task.revision) != null) {
                selected = candidate;
                selectedSequence = sequence;
            }
        }
        return selected;
    }

    /**
     * Switches the store's active program to whatever ProgramSelector picks by time and target.
     * The switch is only stored here; it renders later in the same poll through
     * renderActiveIfChanged.
     */
    private void applyOfflineSchedule() throws IOException, URISyntaxException,
        NoSuchAlgorithmException, ParserConfigurationException, JSONException, SAXException {
        if (programs == null || !FakePowerRuntime.isAwake()) return;
        DesiredState desired = desiredStates == null ? null : desiredStates.getDesiredState();
        JSONObject target = desired == null ? null : desired.target;
        ProgramSelector.ProgramEntry selected = ProgramSelector.pickByRevision(
            programs.listEligible(), target, ServerClock.now());
        if (selected == null) return;
        ProgramManifest active = programs.getActive();
        if (active != null && active.programId.equals(selected.programId) && active.revision == selected.revision) return;
        ProgramManifest next = programs.loadRevision(selected.programId, selected.revision);
        if (next == null) return;
        // The outgoing program's ACTIVATING task, if any, is failed as superseded, and the
        // incoming program's READY task moves to ACTIVATING.
        if (active != null) markActivationFailed(active.version(), "SUPERSEDED_BY_HIGHER_PRIORITY",
            "activation was superseded by a higher-priority eligible program");
        PublishTask task = publishTasks == null ? null : publishTasks.findTask(
            next.programId, next.revision, PublishTask.TaskState.READY);
        if (task != null) {
            task.transitionTo(PublishTask.TaskState.ACTIVATING, "", "activating scheduled program");
            publishTasks.saveTask(task);
            events.append("PUBLISH_TASK_STATE", task.toJson());
        }
        programs.activate(next);
        events.append("OFFLINE_SCHEDULE_SWITCH", new JSONObject()
            .put("programId", next.programId)
            .put("revision", next.revision));
    }

    /**
     * Applies the current volume schedule and screen schedule, each only when its JSON text
     * differs from the last one applied.
     */
    private void applyOperationalSchedules() throws IOException, URISyntaxException,
        NoSuchAlgorithmException, JSONException {
        if (desiredStates == null) return;
        DesiredState desired = desiredStates.getDesiredState();
        if (desired == null) return;
        long now = ServerClock.now();
        JSONObject volume = ScheduleUtils.activeSchedule(desired.volumeSchedule, now);
        if (volume != null) {
            String signature = volume.toString();
            if (!signature.equals(appliedVolumeSchedule)) {
                AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audio != null) {
                    // Converts percent to stream steps: with 15 steps, volume 60 gives round(9.0)
                    // = 9 and 33 gives round(4.95) = 5. Results are clamped to 0..max, and a
                    // missing volume counts as 100.
                    int max = Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                        Math.max(0, Math.min(max, Math.round(max * volume.optInt("volume", 100) / 100f))), 0);
                    // Mute is changed only when the schedule names it. Android 6 and later use
                    // adjust-mute; older versions use setStreamMute.
                    if (volume.has("muted")) {
                        boolean muted = volume.optBoolean("muted", false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                muted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
                        } else {
                            audio.setStreamMute(AudioManager.STREAM_MUSIC, muted);
                        }
                    }
                    appliedVolumeSchedule = signature;
                }
            }
        } else {
            // Clearing the signature lets the same schedule apply again when it next becomes
            // active.
            appliedVolumeSchedule = "";
        }

        JSONObject screen = ScheduleUtils.activeSchedule(desired.screenSchedule, now);
        ProgramManifest current = programs == null ? null : programs.getActive();
        boolean emergency = current != null && current.priority >= 200;
        // An emergency program keeps the screen on whatever the schedule says. The "EMERGENCY_ON"
        // marker differs from any schedule's JSON text, so the schedule applies again once the
        // emergency ends.
        if (emergency) {
            if (!FakePowerRuntime.isAwake()) enterFakePowerOn("EMERGENCY_SCREEN_ON");
            appliedScreenSchedule = "EMERGENCY_ON";
            return;
        }
        if (screen == null) {
            appliedScreenSchedule = "";
            return;
        }
        String signature = screen.toString();
        if (signature.equals(appliedScreenSchedule)) return;
        // screenOn defaults to true. The schedule wakes a sleeping device or puts an awake one to
        // sleep, each with its own reason.
        if (screen.optBoolean("screenOn", true)) {
            if (!FakePowerRuntime.isAwake()) enterFakePowerOn("SCREEN_SCHEDULE_ON");
        } else if (FakePowerRuntime.isAwake()) {
            enterFakePowerOff("SCREEN_SCHEDULE_OFF");
        }
        appliedScreenSchedule = signature;
    }

    /**
     * Adds the program version and total hash, plus programId and revision when the version holds
     * an '@'. "lobby@12" gives "lobby" and 12, and a non-numeric revision gives 0. Failures are
     * logged, never thrown to the renderer.
     */
    private void enqueuePlaybackEvent(String eventType, JSONObject detail) {
        if (events == null) return;
        try {
            detail.put("programVersion", renderedVersion);
            int separator = renderedVersion.lastIndexOf('@');
            if (separator > 0) {
                detail.put("programId", renderedVersion.substring(0, separator));
                try { detail.put("revision", Long.parseLong(renderedVersion.substring(separator + 1))); }
                catch (NumberFormatException ignored) { detail.put("revision", 0); }
            }
            detail.put("totalHash", renderedTotalHash);
            events.append(eventType, detail);
        } catch (Exception exception) {
            ZtlApi.TextBuilder.log(exception, new StringBuilder("signage playback event failed: "));
        }
    }

    /**
     * Queues PAGE_ENDED for the tracked page and clears the tracking, so a second call before the
     * next page starts does nothing.
     */
    private void recordPageEnd(String reason) {
        if (trackedPageStartedAt > 0L && trackedPageId.length() != 0) {
            enqueuePlaybackEvent("PAGE_ENDED", playbackPayload(
                "pageId", trackedPageId,
                "durationMs", Math.max(0L, System.currentTimeMillis() - trackedPageStartedAt),
                "reason", reason
            ));
            trackedPageId = "";
            trackedPageStartedAt = 0L;
        }
    }

    private void launchUpdateActivity() {
        // Marks that the long press fired, then opens SignageUpdateActivity.
        menuLongPressOpened = true;
        startActivity(new Intent(this, SignageUpdateActivity.class));
    }

    /**
     * Builds a JSON object from alternating keys and values: ("pageId", "p1", "durationMs", 500L)
     * gives {pageId: p1, durationMs: 500}. A trailing key with no value is dropped, and on Android
     * a null value leaves its key out. A JSONException, such as one for a NaN double, becomes an
     * IllegalStateException.
     */
    private static JSONObject playbackPayload(Object... values) {
        JSONObject payload = new JSONObject();
        try {
            for (int i = 0; i + 1 < values.length; i += 2) payload.put(String.valueOf(values[i]), values[i + 1]);
            return payload;
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
