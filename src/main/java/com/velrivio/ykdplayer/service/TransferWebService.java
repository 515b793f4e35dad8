package com.velrivio.ykdplayer.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import app.dispatch.SyncDispatchTask;
import app.fakepower.FakePowerRuntime;
import app.playback.ChannelRouteCallback;
import app.signage.AppUpdater;
import app.signage.BridgeResult;
import app.signage.DeviceIdentity;
import app.signage.DownloadProgressCallback;
import app.signage.EventDispatchTask;
import app.signage.InstanceTokens;
import app.signage.OtaStateBroadcaster;
import app.signage.PlaybackLauncher;
import app.signage.PlayerStatus;
import app.signage.ProgramStore;
import app.signage.ServerConfig;
import app.signage.SignageStorage;
import app.signage.ViewRotation;
import app.signage.YkdSettingClient;
import app.sync.StateHeader;
import app.upload.ChunkUploadStore;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ShellUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.Utils;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.body.AsyncHttpRequestBody;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.velrivio.ykdplayer.PlayerSessionMode;
import com.velrivio.ykdplayer.R;
import com.velrivio.ykdplayer.SignagePlaybackActivity;
import com.velrivio.ykdplayer.bean.ApiFilesEnableChangeBean;
import com.velrivio.ykdplayer.bean.ApiRuntimeStatusBean;
import com.velrivio.ykdplayer.bean.ForWebNetWorkGetInfoBean;
import com.velrivio.ykdplayer.bean.ForWebNetWorkSetInfoBean;
import com.velrivio.ykdplayer.bean.ForWebVideoProgressBean;
import com.velrivio.ykdplayer.core.control.PlayerControlRequest;
import com.velrivio.ykdplayer.core.playlist.config.ConfigLoopMode;
import com.velrivio.ykdplayer.core.playlist.config.EndAction;
import com.velrivio.ykdplayer.core.playlist.config.OnEndAction;
import com.velrivio.ykdplayer.core.playlist.config.PlayItemConfig;
import com.velrivio.ykdplayer.core.playlist.config.PlayItemType;
import com.velrivio.ykdplayer.core.playlist.config.PlayerRuntimeState;
import com.velrivio.ykdplayer.core.playlist.config.PlaylistConfig;
import com.velrivio.ykdplayer.core.playlist.config.PlaylistConfigRepository;
import com.velrivio.ykdplayer.core.playlist.config.PlaylistIndex;
import com.velrivio.ykdplayer.core.playlist.config.PlaylistRef;
import com.velrivio.ykdplayer.core.playlist.config.RandomMode;
import com.velrivio.ykdplayer.db.DbFileRemark;
import com.velrivio.ykdplayer.event.AdPlayerEvent;
import com.velrivio.ykdplayer.utils.AudioOutputClient;
import com.velrivio.ykdplayer.utils.Constants;
import com.velrivio.ykdplayer.utils.DeviceCapabilities;
import com.velrivio.ykdplayer.utils.DeviceConfigRouter;
import com.velrivio.ykdplayer.utils.DeviceIdentityUtils;
import com.velrivio.ykdplayer.utils.MyUtils;
import com.velrivio.ykdplayer.utils.PlayerGlobalSettings;
import com.velrivio.ykdplayer.webrtc.LiveWebRtcManager;
import device.DeviceRegistration;
import logging.Logger;
import tasks.SignageConfigIllegalArgumentTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;

/**
 * Android Service that hosts the device's HTTP API: control, signage and protocol routes, media
 * and image uploads, and thumbnail generation. Route handlers are instance methods reached through
 * the static dispatch methods below.
 *
 * Android service whose handlers build the JSON bodies for the web API: media folders and files,
 * playlists, player state and device settings.
 *
 * Service holding the HTTP handlers. Almost every handler first calls checkApiAuth, returns at
 * once if it fails, and turns any exception into a 500 carrying the exception message.
 *
 * 内置传输 Web 服务
 *
 * Android service that maps HTTP routes to handlers and shapes their JSON replies. Most route
 * methods forward their string argument, unchanged, as the last argument of a handle* call, so a
 * route's path or key reaches the handler as it was given.
 *
 * Android service that serves the device's HTTP API from one AsyncHttpServer. Paths are registered
 * as regular expressions, and for a given method the server tries them in registration order,
 * taking the first whole-path match.
 *
 * Android service that runs the local HTTP server.
 */
public class TransferWebService extends Service {

    public static final String ACTION_START_WEB_SERVICE = "me.pengtao.filetransfer.action.START_WEB_SERVICE";
    public static final String ACTION_STOP_WEB_SERVICE = "me.pengtao.filetransfer.action.STOP_WEB_SERVICE";

    private static final String TEXT_CONTENT_TYPE = "text/html;charset=utf-8";
    private static final String JS_CONTENT_TYPE = "application/javascript";
    private static final String CSS_CONTENT_TYPE = "text/css;charset=utf-8";
    private static final String JPG_CONTENT_TYPE = "image/jpeg";
    private static final String PNG_CONTENT_TYPE = "application/x-png";
    private static final String MP3_CONTENT_TYPE = "audio/mp3";
    private static final String SVG_CONTENT_TYPE = "image/svg+xml";
    private static final String MP4_CONTENT_TYPE = "video/mpeg4";
    private static final String WOFF_CONTENT_TYPE = "application/x-font-woff";
    private static final String WOFF2_CONTENT_TYPE = "font/woff2";
    private static final String TTF_CONTENT_TYPE = "application/x-font-truetype";
    private static final String EOT_CONTENT_TYPE = "image/vnd.ms-fontobject";
    private static final String BINARY_CONTENT_TYPE = "application/octet-stream";
    private static final String SWF_CONTENT_TYPE = "application/x-shockwave-flash";

    private static final long TOKEN_EXPIRE_SECONDS = 24 * 60 * 60; // Token 有效期 24 小时
    private static final int MAX_ACTIVE_PEERS = 3;
    private static final int LISTEN_MAX_RETRY = 5;
    private static final long LISTEN_RETRY_WAIT_MS = 500;
    private static final int PORT_OPEN_CHECK_MAX_RETRY = 20; // 20*200ms = 4s
    private static final long PORT_OPEN_CHECK_WAIT_MS = 200;
    private static final long SLOW_API_LOG_MS = 120;
    private static final long PROTOCOL_DIR_CACHE_TTL_MS = 1500;
    private static final int REMARK_QUERY_BATCH_SIZE = 200;
    private static final String SP_PROTOCOL_SELECTED_ITEM_INDEX = "sp_protocol_selected_item_index";
    /**
     * These maps are static, so they are shared by every instance of the service and outlive any
     * one instance.
     */
    private static final Map<String, Long> API_TOKENS = new ConcurrentHashMap<String, Long>();

    /**
     * The fields are final, but the dirs list is stored as passed. A caller that changes that list
     * afterwards also changes the snapshot.
     */
    public static final class ProtocolDirSnapshot {
        public final ArrayList<File> dirs;
        public final PlaylistIndex index;
        public final long createdAtMs;
        public final boolean synced;

        public ProtocolDirSnapshot(ArrayList<File> dirs, PlaylistIndex index, long createdAtMs, boolean synced) {
            this.dirs = dirs;
            this.index = index;
            this.createdAtMs = createdAtMs;
            this.synced = synced;
        }
    }

    public static final class CachedVideoInfo {
        public final String cacheKey;
        public final int durationSec;
        public final String codec;
        public final String resolution;

        public CachedVideoInfo(String cacheKey, int durationSec, String codec, String resolution) {
            // Null strings become "" and a negative duration becomes 0. For example, a duration of
            // -5 is stored as 0, so readers never need null checks.
            this.cacheKey = cacheKey == null ? "" : cacheKey;
            this.durationSec = Math.max(0, durationSec);
            this.codec = codec == null ? "" : codec;
            this.resolution = resolution == null ? "" : resolution;
        }
    }

    public FileUploadHolder fileUploadHolder = new FileUploadHolder();
    public MaskPictureFileUploadHolder maskPictureFileUploadHolder = new MaskPictureFileUploadHolder();
    private ForWebVideoProgressBean forWebVideoProgressBean;
    /**
     * Latest runtime status used by the player state response. It may be null, and the response
     * then reports a stopped player.
     */
    private ApiRuntimeStatusBean apiRuntimeStatusBean;

    /**
     * A single server instance carries every route registered below, so all route groups share one
     * registration order.
     */
    private AsyncHttpServer server = new AsyncHttpServer();
    /**
     * The server whose thread carries the replies posted from signageConfigSave.
     */
    AsyncServer mAsyncServer = new AsyncServer();
    private SimpleDateFormat hmDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * The path is fixed when the service object is created, under the external storage root.
     */
    private File maskPictureDir = new File(PathUtils.getExternalStoragePath() + File.separator + Constants.MASK_PICTURE_DIR);
    private WifiManager wifiManager;
    private BroadcastReceiver wifiScanReceiver;
    private List<String> wifiSSID = new ArrayList<>();

    private AudioManager audioManager = null;
    private ChunkUploadStore syncContentUploadManager;

    private volatile boolean serverStarted = false;

    private ExecutorService pptToPdfEs = Executors.newSingleThreadExecutor();
    /**
     * Each single-thread executor runs its tasks one at a time, in submission order, apart from
     * the other executors.
     */
    private ExecutorService webServerEs = Executors.newSingleThreadExecutor();
    /**
     * This is a single thread, so tasks submitted here run strictly one after another.
     */
    private ExecutorService signageConfigEs = Executors.newSingleThreadExecutor();
    private ExecutorService signageOtaEs = Executors.newSingleThreadExecutor();
    private ExecutorService thumbGenEs = Executors.newSingleThreadExecutor();
    private ExecutorService videoMetaEs = Executors.newSingleThreadExecutor();

    private final AtomicBoolean serverStarting = new AtomicBoolean(false);
    private final ConcurrentHashMap<String, PeerConnection> webrtcSessionsById = new ConcurrentHashMap<>();
    /**
     * Holds the same ids as webrtcSessionsById. onDestroy clears both together.
     */
    private final CopyOnWriteArrayList<String> webrtcSessionOrder =
            new CopyOnWriteArrayList<>();
    private final Object protocolDirCacheLock = new Object();
    private volatile ProtocolDirSnapshot protocolDirSnapshot;
    private HandlerThread webrtcSignalingThread;
    private Handler webrtcSignalingHandler;

    /**
     * These maps are static, so pending work and cached video info are shared across service
     * instances for the life of the process.
     */
    private static final ConcurrentHashMap<String, Boolean> THUMB_GEN_PENDING = new ConcurrentHashMap<>();
    /**
     * Keyed by absolute path. Each value carries the cacheKey it was built for, so a lookup is
     * only valid when that key still matches.
     */
    private static final ConcurrentHashMap<String, CachedVideoInfo> LOCAL_VIDEO_INFO_CACHE = new ConcurrentHashMap<>();
    /**
     * The pending maps carry only keys. warmLocalVideoInfo and generateThumbInBackground remove
     * their key when they finish, whether or not the work succeeded.
     */
    private static final ConcurrentHashMap<String, Boolean> LOCAL_VIDEO_INFO_PENDING = new ConcurrentHashMap<String, Boolean>();

    /**
     * Static and volatile, so a state set on one thread is seen by request threads building the
     * playlist JSON.
     */
    private static volatile PlayerRuntimeState modernPlayerRuntimeState;

    /**
     * Any exception from building the overview is rethrown through rethrow$. The only exception is
     * a program repository failure, which is reported in programRepositoryError so the rest of the
     * overview still returns.
     */
    private JSONObject buildSignageOverviewJson() {
        try {
            JSONObject data = new JSONObject();
            data.put("device", buildDeviceInfoJson());
            data.put("runtime", buildPlayerStateJson());
            JSONObject capabilities = DeviceCapabilities.current().toJson();
            capabilities.put("deviceAdapter", new YkdSettingClient().getCapabilities());
            data.put("capabilities", capabilities);
            data.put("server", ServerConfig.buildServerConfig(getApplicationContext()));

            JSONObject terminal = PlayerStatus.INSTANCE.toJson();
            SharedPreferences credentialPrefs = getApplicationContext()
                    .getApplicationContext()
                    .getSharedPreferences("signage_credentials", MODE_PRIVATE);
            terminal.put("deviceId", DeviceIdentity.resolveDeviceId(getApplicationContext()));
            // When no credentials are stored, the device reports "UNENROLLED" and an empty device
            // code.
            terminal.put("centralEnrollmentState", credentialPrefs.getString("enrollment_state", "UNENROLLED"));
            terminal.put("deviceCode", credentialPrefs.getString("device_code", ""));
            terminal.put("localPlaybackAuthorized", isDeviceRegistered());
            try {
                terminal.put("programRepository", new ProgramStore(new SignageStorage(getApplicationContext())).getStorageUsage());
            } catch (Exception e) {
                terminal.put("programRepositoryError", e.getMessage());
            }
            data.put("terminal", terminal);
            return data;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /** Throws thrown unchanged, checked or not; callers write "throw rethrow$(...)". */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private JSONObject buildYkdSettingAudioJson() throws java.io.IOException, JSONException {
        JSONObject response = new YkdSettingClient().requestDefault("GET", "/api/audio/status", null);
        JSONObject data = response.optJSONObject("data");
        // A response without a data object is treated as empty, so every field falls back to its
        // default: "" or false.
        if (data == null) {
            data = new JSONObject();
        }
        return new JSONObject()
                .put("savedMode", data.optString("savedMode", ""))
                .put("appliedMode", data.optString("appliedMode", ""))
                .put("lastApplySuccess", data.optBoolean("lastApplySuccess", false))
                .put("lastApplyMessage", data.optString("lastApplyReason", ""))
                .put("adapter", "YKDSETTING_V1_2_4");
    }

    private JSONObject buildYkdSettingDisplayJson() throws java.io.IOException, JSONException {
        YkdSettingClient client = new YkdSettingClient();
        JSONObject response = client.requestDefault("GET", "/api/display/status", null);
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            data = new JSONObject();
        }
        // Reading the display status also saves the reported rotation as a side effect. This
        // happens before the response is built, so it happens on every call.
        int rotation = client.getRotation();
        ViewRotation.saveReportedSystemDegree(this, rotation);
        return new JSONObject()
                .put("screenOrientation", rotation)
                .put("screenSize", data.optString("currentResolution", ""))
                .put("colorSpace", data.optString("currentColorSpace", ""))
                .put("resolutions", data.optJSONArray("resolutions"))
                .put("colorSpaces", data.optJSONArray("colorSpaces"))
                .put("supported", data.optBoolean("supported", true))
                .put("adapter", "YKDSETTING_V1_2_4");
    }

    private JSONObject buildYkdSettingNetworkJson() throws java.io.IOException, JSONException {
        YkdSettingClient client = new YkdSettingClient();
        JSONObject ipResponse = client.requestDefault("GET", "/api/ip", null);
        JSONObject wifiResponse = client.requestDefault("GET", "/api/wifi", null);
        JSONObject ipData = ipResponse.optJSONObject("data");
        JSONObject wifiData = wifiResponse.optJSONObject("data");
        if (ipData == null) {
            ipData = new JSONObject();
        }
        if (wifiData == null) {
            wifiData = new JSONObject();
        }

        JSONObject networkInfo = new JSONObject();
        // The network type comes from the local Wi-Fi state, not from the adapter responses: 1
        // when Wi-Fi is connected, otherwise 0.
        networkInfo.put("netWorkType", NetworkUtils.isWifiConnected() ? 1 : 0);
        networkInfo.put("ethInfo", webNetworkInfo(ipData, false));
        networkInfo.put("wifiInfo", webNetworkInfo(wifiData, true));
        networkInfo.put("adapter", "YKDSETTING_V1_2_4");
        return networkInfo;
    }

    private boolean checkApiAuth(AsyncHttpServerRequest request,
                                 AsyncHttpServerResponse response,
                                 String route) {
        // With a null request, the internal token check is skipped.
        String internalToken = request == null ? null : request.getHeaders().get("X-YKD-Internal-Token");
        boolean signageInternal = false;
        if (internalToken != null) {
            String expected = InstanceTokens.instanceSalt;
            // Strings of different length are never equal, so the byte comparison runs only when
            // the lengths match. A null instanceSalt would throw here.
            if (internalToken.length() == expected.length()) {
                // 常量时间比较，避免时序泄露
                signageInternal = MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                        internalToken.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A matching internal token skips both the device registration check and the API token
        // lookup. It still has to pass the fake-power gate.
        if (signageInternal) {
            return allowHttpDuringFakePower(request, response, route);
        }

        // Device authorization is checked before any token is read, so an unauthorized device is
        // rejected even when it sends a valid token.
        if (!checkDeviceAuthForWeb(response, route)) {
            return false;
        }

        // 从请求头获取 token
        String token = null;
        String bearer = request.getHeaders().get("Authorization");
        if (bearer != null && bearer.startsWith("Bearer ")) {
            // 7 is the length of "Bearer ". For example, "Bearer abc " becomes "abc". The prefix
            // match is case-sensitive, so "bearer abc" yields no token here.
            token = bearer.substring(7).trim();
        }
        // Token sources are tried in a fixed order: the Authorization header, then X-Auth-Token,
        // then the query string. The first non-null one wins, even if it is expired.
        if (token == null) {
            token = request.getHeaders().get("X-Auth-Token");
        }
        // query 兼容
        if (token == null) {
            try {
                Multimap query = request.getQuery();
                if (query != null && query.size() > 0) {
                    String queryToken = query.getString("token");
                    if (queryToken != null && !queryToken.trim().isEmpty()) {
                        token = queryToken.trim();
                    }
                }
            } catch (Throwable ignore) {
            }
        }

        if (token != null) {
            Long expiryTime = API_TOKENS.get(token);
            // Stored values are expiry times in epoch milliseconds. A token whose expiry equals
            // the current time is already rejected. Expired entries are not removed here.
            if (expiryTime != null && expiryTime > System.currentTimeMillis()) {
                return allowHttpDuringFakePower(request, response, route);
            }
        }
        sendApiError(response, 401, route, "\u93c8\ue046\u6ae5\u8930\u66df\u57a8 token \u93c3\u72b3\u6665");
        return false;
    }

    private void handleSyncContentSessionCancel(AsyncHttpServerRequest req, AsyncHttpServerResponse res, String path) {
        if (!checkApiAuth(req, res, path)) {
            return;
        }
        try {
            ChunkUploadStore store = syncContentUploadManager;
            String uploadId = queryParam(req, "uploadId");
            // Locking on the store serializes this delete with any other code that locks the same
            // store instance. If syncContentUploadManager is null, this throws
            // NullPointerException, which is answered with 500.
            synchronized (store) {
                store.deleteRecursively(store.getSessionDir(uploadId));
            }
            sendApiSuccessMessage(res, path, "cancelled");
        } catch (IllegalArgumentException e) {
            sendApiError(res, 404, path, e.getMessage());
        } catch (Exception e) {
            sendApiError(res, 500, path, e.getMessage());
        }
    }

    private static final String API_PATH_STATUS_RUNTIME = "/api/status/runtime";
    public static final String EVENT_TAG_API_STATUS_RUNTIME = "tag_api_status_runtime";

    /**
     * Serves the runtime status as JSON. Sources are layered in a fixed order: the runtime bean or
     * the progress bean, then the player state, then fake power. Each later layer overwrites the
     * earlier ones, so reordering the steps changes the output.
     */
    void handleApiStatusRuntime(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        long requestStartMs = SystemClock.elapsedRealtime();
        String requestQuery = "";
        // An auth failure returns before the try block, so such requests are never passed to the
        // slow-API log.
        if (!checkApiAuth(request, response, "application/json; charset=utf-8")) return;
        try {
            // The field is read once so that every value below comes from the same bean, even if
            // the main-thread subscriber replaces the field meanwhile.
            ApiRuntimeStatusBean snapshot = apiRuntimeStatusBean;
            String power = FakePowerRuntime.isPoweredOff()
                    ? "fake_power_off"
                    : (FakePowerRuntime.powerState == FakePowerRuntime.PowerState.FAKE_BOOTING ? "fake_booting" : "on");
            String curDirName = snapshot != null ? safeStr(snapshot.getCurDirName(), "00") : "00";
            int protocolDirIndex = findProtocolDirIndex(resolveProtocolDirByName(curDirName));
            findProtocolDirIndex(resolveCurrentSelectedProtocolDir());
            int selectedItemIndex = SPUtils.getInstance().getInt("sp_protocol_selected_item_index", -1);
            int currentItemIndex = 0;
            String mediaType = "video";
            String fileName = "";
            String streamType = "";
            String streamUrl = "";
            String streamState = "idle";
            int pptPage = 0;
            int pptTotal = 0;
            String playState = "stop";
            double progress = 0;
            int duration = 0;
            double volume = 0;
            boolean mute = false;
            String loopMode = "list";
            long uptimeSeconds = 0;
            if (snapshot != null) {
                // Converts the 0-based playlist index to 1-based, with 0 meaning none. For
                // example, 2 becomes 3 and -1 becomes 0.
                currentItemIndex = snapshot.getCurPlayListIndex() >= 0 ? snapshot.getCurPlayListIndex() + 1 : 0;
                fileName = safeStr(snapshot.getFileNameDisplay(), "");
                streamType = safeStr(snapshot.getStreamType(), "");
                streamUrl = safeStr(snapshot.getStreamUrl(), "");
                // With no stored state, a non-empty URL reads as "connecting" and an empty one as
                // "idle".
                streamState = safeStr(snapshot.getStreamState(), streamUrl.isEmpty() ? "idle" : "connecting");
                pptPage = snapshot.getPptPage();
                pptTotal = snapshot.getPptTotal();
                playState = snapshot.isPlaying() ? "playing" : "pause";
                int playType = snapshot.getCurPlayType();
                if (playType == 0) {
                    mediaType = "image";
                } else if (playType == 1) {
                    mediaType = "video";
                } else if (playType == 2) {
                    mediaType = "ppt";
                } else if (playType == 3 || !streamUrl.isEmpty()) {
                    mediaType = "stream";
                } else {
                    mediaType = "none";
                }
                long durationMs = snapshot.getDurationMs();
                long positionMs = snapshot.getPositionMs();
                if (durationMs > 0) {
                    // Clamped to 0..1. For example, 30000 ms of 120000 ms gives 0.25 and a
                    // duration of 120. Integer division truncates, so 90500 ms gives 90.
                    progress = Math.max(0.0, Math.min(1.0, (double) positionMs / durationMs));
                    duration = (int) (durationMs / 1000L);
                }
            } else if (forWebVideoProgressBean != null) {
                long duration_ms = forWebVideoProgressBean.getCurPlayFileDuration();
                long position_ms = forWebVideoProgressBean.getCurProgress();
                if (duration_ms > 0) {
                    progress = Math.max(0.0, Math.min(1.0, (double) position_ms / duration_ms));
                    duration = (int) (duration_ms / 1000L);
                }
                mediaType = "video";
                playState = "playing";
            } else {
                mediaType = "none";
            }
            int streamVolume = audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
            // Without an AudioManager, 0 over 15 still gives volume 0. Otherwise 9 of 15 gives
            // 0.6.
            int streamMaxVolume = audioManager != null ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 15;
            volume = streamMaxVolume > 0 ? (double) streamVolume / streamMaxVolume : 0;
            // Catches Throwable so that an Error from this call, not only an Exception, falls back
            // to "not muted".
            try {
                mute = audioManager != null && audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
            } catch (Throwable ignore) {
                mute = false;
            }
            loopMode = SPUtils.getInstance().getBoolean(Constants.SP_SHUFFLE_MODE_ENABLED) ? "random" : "list";

            // Item indexes are 1-based, and 0 or below means not found. The index and type are
            // replaced only when the name is found.
            int itemIndexByName = findProtocolItemIndexByName(protocolDirIndex, fileName);
            if (itemIndexByName > 0) {
                currentItemIndex = itemIndexByName;
                String itemTypeByName = findProtocolItemTypeByName(protocolDirIndex, fileName);
                if (!TextUtils.isEmpty(itemTypeByName)) {
                    mediaType = itemTypeByName;
                }
            }
            String currentItemId = "";
            // When present, the player state overrides what was derived above. It is a static
            // volatile, read once into a local.
            PlayerRuntimeState shadow = modernPlayerRuntimeState;
            if (shadow != null) {
                currentItemId = safeStr(shadow.currentItemId, "");
                // The playlist is resolved from its id, then its name, then the bean's folder
                // name. If none of them resolves, the earlier folder is used.
                String shadowPlaylist = safeStr(shadow.currentPlaylistId, safeStr(shadow.currentPlaylistName, curDirName));
                int shadowDirIndex = findProtocolDirIndex(resolveProtocolDirByName(shadowPlaylist));
                if (shadowDirIndex <= 0 && !TextUtils.isEmpty(shadow.currentPlaylistName)) {
                    shadowDirIndex = findProtocolDirIndex(resolveProtocolDirByName(shadow.currentPlaylistName));
                }
                if (shadowDirIndex <= 0) {
                    shadowDirIndex = protocolDirIndex;
                }
                // Looks the item up by id first, then by name.
                int shadowItemIndex = findProtocolItemIndexByName(shadowDirIndex, currentItemId);
                if (shadowItemIndex <= 0) {
                    shadowItemIndex = findProtocolItemIndexByName(shadowDirIndex, shadow.currentItemName);
                }
                if (shadowItemIndex > 0) {
                    currentItemIndex = shadowItemIndex;
                }
                fileName = safeStr(shadow.currentItemName, safeStr(shadow.currentSource, currentItemId));
                String shadowType = safeStr(toProtocolItemType(shadow.currentItemType), "").toLowerCase(Locale.US);
                if (!TextUtils.isEmpty(shadowType)) {
                    mediaType = shadowType;
                }
                // Stopped wins over waiting or paused, which win over playing. Otherwise the raw
                // state string is used, in lower case.
                if (shadow.stopped) {
                    playState = "stop";
                } else if (shadow.waiting || shadow.paused) {
                    playState = "pause";
                } else if (shadow.playing) {
                    playState = "playing";
                } else {
                    playState = safeStr(shadow.state, playState).toLowerCase(Locale.US);
                }
                if (shadow.durationMs > 0) {
                    progress = Math.max(0.0, Math.min(1.0, (double) shadow.positionMs / shadow.durationMs));
                    duration = (int) (shadow.durationMs / 1000L);
                }
                // A stop clears the item fields filled in just above.
                if (shadow.stopped) {
                    currentItemId = "";
                    fileName = "";
                    currentItemIndex = 0;
                    mediaType = "none";
                    streamState = "idle";
                    progress = 0;
                    duration = 0;
                }
            }
            // 假关机/假开机时清空播放信息
            boolean fakePowerMode = !FakePowerRuntime.isNormal();
            if (fakePowerMode) {
                currentItemId = "";
                fileName = "";
                currentItemIndex = 0;
                mediaType = "none";
                streamType = "";
                streamUrl = "";
                streamState = "idle";
                pptPage = 0;
                pptTotal = 0;
                playState = "stop";
                progress = 0;
                duration = 0;
                // volume 保留真实值
                // mute 保留真实值
            }
            // elapsedRealtime counts from boot and includes deep sleep.
            uptimeSeconds = SystemClock.elapsedRealtime() / 1000L;

            JSONObject statusJson = new JSONObject();
            statusJson.put("power", power);
            statusJson.put("fakePowerState", FakePowerRuntime.getStateName());
            statusJson.put("playState", playState);
            statusJson.put("mediatype", mediaType);
            statusJson.put("streamType", streamType);
            statusJson.put("streamUrl", streamUrl);
            statusJson.put("streamState", streamState);
            // Several values are written under two keys each (index, media type, file name).
            // Change both keys together.
            statusJson.put("currentindex", currentItemIndex);
            statusJson.put("current_item", currentItemIndex);
            statusJson.put("current_item_id", currentItemId);
            // Reports 0 in fake power mode, when there is no current item, or when no index is
            // stored (the default is -1).
            statusJson.put("selected_item", (fakePowerMode || isNoItemRuntimeState(modernPlayerRuntimeState) || selectedItemIndex <= 0) ? 0 : selectedItemIndex);
            statusJson.put("name", fileName);
            statusJson.put("media_type", mediaType);
            statusJson.put("fileName", fileName);
            statusJson.put("progress", progress);
            statusJson.put("duration", duration);
            statusJson.put("volume", volume);
            statusJson.put("mute", mute);
            statusJson.put("loopmode", loopMode);
            statusJson.put("pptPage", pptPage);
            statusJson.put("ppttotal", pptTotal);
            statusJson.put("uptime", uptimeSeconds);
            statusJson.put("deviceid", DeviceUtils.getAndroidID());
            statusJson.put("firmwareversion", AppUtils.getAppVersionName());
            statusJson.put("protocolversion", "1.0");
            sendApiSuccess(response, "application/json; charset=utf-8", statusJson);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building the JSON is returned as a 500 carrying the exception
            // message.
            sendApiError(response, 500, "application/json; charset=utf-8", e.getMessage());
        } finally {
            logSlowApi(API_PATH_STATUS_RUNTIME, requestStartMs, requestQuery);
        }
    }

    /**
     * Runs on the main thread and replaces the bean that the HTTP handler reads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gotApiRuntimeStatus(AdPlayerEvent event) {
        if (event == null) return;
        if (!EVENT_TAG_API_STATUS_RUNTIME.equals(event.tag)) return;
        // A payload of another type under this tag throws ClassCastException.
        ApiRuntimeStatusBean runtimeStatus = (ApiRuntimeStatusBean) event.payload;
        if (runtimeStatus == null) return;
        // In fake power mode the bean is blanked before it is stored, so later requests show no
        // playback. The folder name carries the power state instead.
        if (!FakePowerRuntime.isNormal()) {
            runtimeStatus.setCurDirName(FakePowerRuntime.powerState == FakePowerRuntime.PowerState.FAKE_BOOTING
                    ? "fake_booting" : "fake_power_off");
            runtimeStatus.setCurPlayType(-1);
            runtimeStatus.setCurPlayListIndex(-1);
            runtimeStatus.setFileNameDisplay("");
            runtimeStatus.setPositionMs(0);
            runtimeStatus.setDurationMs(0);
            runtimeStatus.setPlaying(false);
            runtimeStatus.setStreamUrl("");
            runtimeStatus.setStreamType("");
            runtimeStatus.setStreamState("idle");
            runtimeStatus.setPptPage(0);
            runtimeStatus.setPptTotal(0);
        }
        apiRuntimeStatusBean = runtimeStatus;
    }

    // Static bridges that forward server callbacks to their handler lambdas.

    public static void dispatchHandleSeekForwardRoute(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        // Each dispatcher forwards its arguments unchanged to the handler named in its body.
        // Renaming or re-signing a handler means updating its dispatcher to match.
        service.handleSeekForwardRoute(path, request, response);
    }

    public static void dispatchHandleAudioGet(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handleAudioGet(path, request, response);
    }

    public static void dispatchHandlePlayerActionQuery(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handlePlayerActionQuery(path, request, response);
    }

    public static void dispatchColorSpaceSet(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.colorSpaceSet(path, request, response);
    }

    public static void dispatchDisplayWindowSave(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.displayWindowSave(path, request, response);
    }

    public static void dispatchSendWebRtcAnswer(String path, String controlPath, AsyncHttpServerResponse response) {
        sendWebRtcAnswer(path, controlPath, response);
    }

    public static void dispatchUpdatePlayItemPatch(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.updatePlayItemPatch(path, request, response);
    }

    public static void dispatchAnalogGainGet(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.analogGainGet(path, request, response);
    }

    public static void dispatchHandleWebRtcStopRequest(TransferWebService service, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        service.handleWebRtcStopRequest(request, response);
    }

    public static void dispatchHandleSetDeviceNameRoute(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handleSetDeviceNameRoute(path, request, response);
    }

    public static void dispatchSyncContentSessionCreate(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.syncContentSessionCreate(path, request, response);
    }

    public static void dispatchServeLoginPage(TransferWebService service, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        service.serveLoginPage(request, response);
    }

    public static void dispatchDirAdd(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.dirAdd(path, request, response);
    }

    /**
     * Unlike the route dispatchers, this one passes the action and the IllegalArgumentException
     * itself, so the handler reports a bad signage argument rather than serving a path.
     */
    public static void dispatchSignageArgErrorReply(TransferWebService service, AsyncHttpServerResponse response, String action,
            IllegalArgumentException e) {
        service.signageArgErrorReply(response, action, e);
    }

    public static void dispatchRebootDeviceEvent(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.rebootDeviceEvent(path, request, response);
    }

    public static void dispatchMaskDelete(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.maskDelete(path, request, response);
    }

    /**
     * Takes the shared responded flag, so the handler can tell whether a response was already sent
     * before running the given runnable.
     */
    public static void dispatchOnWebRtcOfferTimeout(AtomicBoolean responded, AsyncHttpServerResponse response, Runnable runnable) {
        onWebRtcOfferTimeout(responded, response, runnable);
    }

    public static void dispatchDeletePlaylistDelete(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.deletePlaylistDelete(path, request, response);
    }

    public static void dispatchHandleRebootDeviceRoute(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handleRebootDeviceRoute(path, request, response);
    }

    /**
     * Receives the shared started, failed and error holders that record how server startup ended.
     */
    public static void dispatchReleaseViewerSession(TransferWebService service, AtomicReference errorRef, String reason, AtomicBoolean started,
            AtomicBoolean failed) {
        service.releaseViewerSession(errorRef, reason, started, failed);
    }

    public static void dispatchUpdatePlayControlSettings(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.updatePlayControlSettings(path, request, response);
    }

    /**
     * The array parameters hold the target path, channel and media root across the callbacks of
     * one multipart upload.
     */
    public static void dispatchOnMediaUploadPart(TransferWebService service, String[] mediaRootDirRef, MultipartFormDataBody multipart, FileChannel[] targetChannelRef,
            AtomicBoolean responded, AtomicReference completion, String[] targetPathRef, Part part) {
        service.onMediaUploadPart(mediaRootDirRef, multipart, targetChannelRef, responded, completion, targetPathRef, part);
    }

    public static void dispatchGenerateThumbInBackground(TransferWebService service, File source, File thumb, String label) {
        service.generateThumbInBackground(source, thumb, label);
    }

    public static void dispatchHandleProtocolPlayerFileRoute(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handleProtocolPlayerFileRoute(path, request, response);
    }

    public static void dispatchSendWebRtcNotReady(AsyncHttpServerResponse response) {
        sendWebRtcNotReady(response);
    }

    public static void dispatchProtocolFileThumb(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.protocolFileThumb(path, request, response);
    }

    public static void dispatchSmbUpdate(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.smbUpdate(path, request, response);
    }

    public static void dispatchAddPlaylistItem(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.addPlaylistItem(path, request, response);
    }

    public static void dispatchHandleLoopOnRoute(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handleLoopOnRoute(path, request, response);
    }

    public static void dispatchDeletePlayItemPost(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.deletePlayItemPost(path, request, response);
    }

    /**
     * Receives each data chunk of a mask picture upload together with the shared channel and
     * completion state.
     */
    public static void dispatchWriteMaskPictureChunk(FileChannel fileChannel, AtomicBoolean completed, AtomicReference completion, DataEmitter emitter,
            ByteBufferList bb) {
        writeMaskPictureChunk(fileChannel, completed, completion, emitter, bb);
    }

    public static void dispatchSerialOffGet(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.serialOffGet(path, request, response);
    }

    public static void dispatchHandleResumeRoute(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handleResumeRoute(path, request, response);
    }

    public static void dispatchReorderPlaylistsPut(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.reorderPlaylistsPut(path, request, response);
    }

    public static void dispatchStopWebRtcSession(TransferWebService service, String path, AsyncHttpServerResponse response) {
        service.stopWebRtcSession(path, response);
    }

    public static void dispatchHandlePptNextRoute(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handlePptNextRoute(path, request, response);
    }

    public static void dispatchRotationSet(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.rotationSet(path, request, response);
    }

    public static void dispatchOnMaskPicturePart(AtomicBoolean completed, MultipartFormDataBody body, FileChannel fileChannel, AtomicBoolean responded,
            AtomicReference completion, Part part) {
        onMaskPicturePart(completed, body, fileChannel, responded, completion, part);
    }

    /**
     * The channel is held in a one-element array so the data callback can use the channel opened
     * for the current part.
     */
    public static void dispatchWriteStandbyImageChunk(FileChannel[] channelRef, DataEmitter emitter, ByteBufferList bb) {
        writeStandbyImageChunk(channelRef, emitter, bb);
    }

    public static void dispatchHandleUnmuteRoute(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handleUnmuteRoute(path, request, response);
    }

    public static void dispatchMaskEnabled(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.maskEnabled(path, request, response);
    }

    public static void dispatchMaskPictureUpload(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.maskPictureUpload(path, request, response);
    }

    public static void dispatchRotationGet(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.rotationGet(path, request, response);
    }

    public static void dispatchAudioOutputModeSet(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.audioOutputModeSet(path, request, response);
    }

    public static void dispatchUpdatePlaylistPut(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.updatePlaylistPut(path, request, response);
    }

    public static void dispatchRunSignageServerTest(TransferWebService service, String path, AsyncHttpServerResponse response, String detail) {
        service.runSignageServerTest(path, response, detail);
    }

    public static void dispatchSignageConfigSave(TransferWebService service, JSONObject data, AsyncHttpServerResponse response, String action) {
        service.signageConfigSave(data, response, action);
    }

    public static void dispatchDeleteMediaFileAlias(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.deleteMediaFileAlias(path, request, response);
    }

    public static void dispatchDeletePlaylistPost(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.deletePlaylistPost(path, request, response);
    }

    public static void dispatchHandleReleaseStorage(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handleReleaseStorage(path, request, response);
    }

    public static void dispatchItemReorder(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.itemReorder(path, request, response);
    }

    public static void dispatchWifiConnect(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.wifiConnect(path, request, response);
    }

    public static void dispatchSelectPlaylist(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.selectPlaylist(path, request, response);
    }

    public static void dispatchSyncContentChunk(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.syncContentChunk(path, request, response);
    }

    public static void dispatchTrySendAnswer(TransferWebService service, AtomicBoolean initialized, AtomicReference error,
            AtomicReference completion, long timeoutMs, String deviceName, AsyncHttpServerResponse response) {
        service.trySendAnswer(initialized, error, completion, timeoutMs, deviceName, response);
    }

    public static void dispatchVolumeGet(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.volumeGet(path, request, response);
    }

    public static void dispatchReorderPlayItemsPut(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.reorderPlayItemsPut(path, request, response);
    }

    public static void dispatchStartupSet(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.startupSet(path, request, response);
    }

    public static void dispatchDirListGet(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.dirListGet(path, request, response);
    }

    public static void dispatchHandleNetworkUpdate(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handleNetworkUpdate(path, request, response);
    }

    public static void dispatchHandleDisplayUpdate(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handleDisplayUpdate(path, request, response);
    }

    public static void dispatchDirConfig(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.dirConfig(path, request, response);
    }

    public static void dispatchNetworkSaveWifi(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.networkSaveWifi(path, request, response);
    }

    public static void dispatchServeSpaFallback(TransferWebService service, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        service.serveSpaFallback(request, response);
    }

    /**
     * The failed flag and error holder let a write error in one chunk be seen when the upload
     * finishes.
     */
    public static void dispatchWriteProtocolUploadChunk(FileChannel[] channelRef, AtomicBoolean failed, AtomicReference errorRef, DataEmitter emitter,
            ByteBufferList bb) {
        writeProtocolUploadChunk(channelRef, failed, errorRef, emitter, bb);
    }

    public static void dispatchGetSystemSettings(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.getSystemSettings(path, request, response);
    }

    public static void dispatchSendPeerCreateError(AsyncHttpServerResponse response, Throwable tr) {
        sendPeerCreateError(response, tr);
    }

    public static void dispatchHandleProtocolDirSelectRoute(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handleProtocolDirSelectRoute(path, request, response);
    }

    public static void dispatchHandlePlayControlGet(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handlePlayControlGet(path, request, response);
    }

    public static void dispatchHandleNetworkSettingsRoute(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handleNetworkSettingsRoute(path, request, response);
    }

    public static void dispatchCurrentMediaProgressGet(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.currentMediaProgressGet(path, request, response);
    }

    public static void dispatchDirDelete(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.dirDelete(path, request, response);
    }

    public static void dispatchAudioReapply(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.audioReapply(path, request, response);
    }

    public static void dispatchProtocolDirFiles(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.protocolDirFiles(path, request, response);
    }

    public static void dispatchHandleLoginRoute(TransferWebService service, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        service.handleLoginRoute(request, response);
    }

    public static void dispatchFileRefresh(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.fileRefresh(path, request, response);
    }

    public static void dispatchSendNullPeerConnectionError(AsyncHttpServerResponse response) {
        sendNullPeerConnectionError(response);
    }

    public static void dispatchHandleRebootRequest(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handleRebootRequest(path, request, response);
    }

    public static void dispatchHandleWebRtcOffer(TransferWebService service, AsyncHttpServerResponse response, String path, String msg) {
        service.handleWebRtcOffer(response, path, msg);
    }

    public static void dispatchHandleNextRoute(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handleNextRoute(path, request, response);
    }

    public static void dispatchReorderPlayItemsPost(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.reorderPlayItemsPost(path, request, response);
    }

    public static void dispatchHandleScreenMirrorDiscoveryRoute(TransferWebService service, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        service.handleScreenMirrorDiscoveryRoute(request, response);
    }

    public static void dispatchSignageConfigSuccess(TransferWebService service, AsyncHttpServerResponse response, String action, JSONObject data) {
        service.signageConfigSuccess(response, action, data);
    }

    public static void dispatchHandleSeekBackwardRoute(TransferWebService service, String path, AsyncHttpServerRequest request,
            AsyncHttpServerResponse response) {
        service.handleSeekBackwardRoute(path, request, response);
    }

    public static void dispatchHandleIrkeyGet(TransferWebService service, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        service.handleIrkeyGet(request, response);
    }

    /**
     * Gate for HTTP handlers while the fake power state is active. Returns true when the request
     * may proceed. On false, a 423 error has already been written to the response, so the caller
     * must return without sending anything else.
     */
    private boolean allowHttpDuringFakePower(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String action) {
        if (FakePowerRuntime.isNormal()) return true;
        String path = request == null ? "" : safeStr(request.getPath(), "");
        // Only these paths pass in a non-normal fake power state: the runtime status query, the
        // two power-on routes and an allowed real reboot setting. Without them, a client could not
        // read the state or bring the device back. A null request gives an empty path and is
        // blocked.
        if ("/api/status/runtime".equals(path)
                || "/api/devices/power_on".equals(path)
                || "/api/signage/actions/power-on".equals(path)
                || isAllowedRealRebootSystemSetting(path, request)) {
            return true;
        }
        Logger.d("HTTP blocked by fake power state=" + FakePowerRuntime.getStateName() + " path=" + path);
        try {
            JSONObject data = new JSONObject();
            data.put("state", FakePowerRuntime.getStateName());
            data.put("reason", FakePowerRuntime.getStateKey());
            // 423 (Locked) tells the client the device is refusing work because of its power
            // state, not because the request is malformed. The body repeats the state name and key
            // so the client can show why.
            sendApiError(response, 423, action, FakePowerRuntime.getStateKey(), data);
        } catch (Throwable e) {
            // If building the detail object throws, the same 423 and state key are still sent,
            // only without the data object, so the client always gets a response.
            sendApiError(response, 423, action, FakePowerRuntime.getStateKey());
        }
        return false;
    }

    /**
     * Writes the playlist's loop and shuffle settings in the protocol's JSON form. A null config
     * reports both as off and uses the file name, or an empty name when file is also null.
     */
    private void appendProtocolPlaylistConfigFields(JSONObject json, PlaylistConfig config, File file)
            throws JSONException {
        String name;
        if (file != null) {
            name = file.getName();
        } else {
            name = "";
        }
        boolean shuffle = true;
        boolean loop;
        // Only LIST_LOOP counts as looping; every other loop mode is reported as "off".
        if (config != null && config.loopMode == ConfigLoopMode.LIST_LOOP) {
            loop = true;
        } else {
            loop = false;
        }
        // Shuffle stays true only for RANDOM_ENABLED on a non-null config; the initial true is
        // always overwritten otherwise.
        if (config == null || config.randomMode != RandomMode.RANDOM_ENABLED) {
            shuffle = false;
        }
        // The config's own name takes precedence; the file name is the fallback passed to safeStr.
        json.put("name_alias", config != null ? safeStr(config.name, name) : name);
        // The same two flags are written under several keys (string modes, plain booleans and
        // long-form booleans). Clients reading any of these names then see the same values, so all
        // of them must be changed together.
        json.put("repeatMode", loop ? "loop" : "off");
        json.put("shuffleMode", shuffle ? "on" : "off");
        json.put("loop", loop);
        json.put("shuffle", shuffle);
        json.put("loopPlayback", loop);
        json.put("randomShufflePlayback", shuffle);
    }

    /**
     * Applies only the fields present in the POST body to the item, leaving the others as they
     * were. The item is changed in place, so persisting it is left to the caller.
     */
    private void applyPlayItemPatch(AsyncHttpServerRequest request, PlayItemConfig config) {
        String enabled = getPostParam(request, "enabled");
        if (!TextUtils.isEmpty(enabled)) {
            // parseBoolean is true only for "true" in any case, so any other non-empty value such
            // as "1" or "yes" disables the item. An empty value leaves it unchanged.
            config.enabled = Boolean.parseBoolean(enabled);
        }
        String customName = getPostParam(request, "customName");
        // Only null is skipped, so an empty customName is written and replaces the existing name.
        if (customName != null) {
            config.name = customName;
        }
        String repeatCount = getPostParam(request, "repeatCount");
        if (!TextUtils.isEmpty(repeatCount)) {
            // The result is clamped to at least 1, so "0" or "-3" become 1. The current count is
            // passed as the fallback for text that does not parse.
            config.repeatCount = Math.max(1, parseIntSafe(repeatCount, config.repeatCount));
        }
        String durationSec = getPostParam(request, "durationSec");
        if (!TextUtils.isEmpty(durationSec)) {
            // The field arrives in seconds and is stored in milliseconds: "15" becomes 15000.
            // Negative input is clamped to 0 first, so "-5" stores 0.
            config.durationMs = Math.max(0L, parseLongSafe(durationSec, 0L)) * 1000L;
        }
        String gotoMode = getPostParam(request, "gotoMode");
        if (!TextUtils.isEmpty(gotoMode)) {
            // Only "Random" in any case enables a random target. Any other non-empty mode,
            // including "Index", switches random off.
            config.randomTargetEnabled = "Random".equalsIgnoreCase(gotoMode);
        }
        String targetItemId = getPostParam(request, "targetItemId");
        // An empty targetItemId is stored as given, clearing the goto target.
        if (targetItemId != null) {
            config.gotoTargetItemId = targetItemId;
        }
    }

    /**
     * Protocol-style item patch. Each field is read by its protocol key first, with the camel-case
     * name as the alternative. The goto fields are applied last, after name, enable, duration and
     * command.
     */
    private void applyProtocolAdvancedItemPatch(AsyncHttpServerRequest request, PlaylistConfig config,
            PlayItemConfig item) {
        String name = firstPostParam(request, "name", "customName");
        // As with customName, an empty name is applied rather than ignored.
        if (name != null) {
            item.name = name;
        }
        String enable = firstPostParam(request, "enable", "enabled");
        if (enable != null) {
            // The current enabled value is passed as the fallback, so a value parseProtocolBoolean
            // does not accept can leave the flag as it was.
            item.enabled = parseProtocolBoolean(enable, item.enabled);
        }
        String durationSec = firstPostParam(request, "duration_sec", "durationSec");
        if (!TextUtils.isEmpty(durationSec)) {
            // Same seconds-to-milliseconds rule as the plain patch: "30" becomes 30000 and
            // negatives become 0.
            item.durationMs = Math.max(0L, parseLongSafe(durationSec, 0L)) * 1000L;
        }
        String command = firstPostParam(request, "command");
        if (command != null) {
            // The extra map is created on first use, so items without extra data can still take a
            // command.
            if (item.extra == null) {
                item.extra = new HashMap<>();
            }
            // An empty command is stored as well, replacing any earlier one under the same key.
            item.extra.put("command", command);
        }
        applyProtocolGotoPatch(request, config, item);
    }

    // Goto mode "index" jumps to the item at target_index, "random" picks a random target;
    // a bare target_index without a mode switches to index mode.
    private void applyProtocolGotoPatch(AsyncHttpServerRequest request, PlaylistConfig config, PlayItemConfig item) {
        String gotoMode = firstPostParam(request, "goto_mode", "gotoMode");
        String targetIndex = firstPostParam(request, "target_index", "targetIndex");
        if (!TextUtils.isEmpty(gotoMode)) {
            item.randomTargetEnabled = "random".equalsIgnoreCase(gotoMode);
            String targetItemId;
            if ("index".equalsIgnoreCase(gotoMode)) {
                // In index mode a missing target_index is passed to parseIntSafe with fallback 0,
                // so "goto_mode=index" alone points at the item that findItemIdByIndex resolves
                // for index 0.
                targetItemId = findItemIdByIndex(config, parseIntSafe(targetIndex, 0));
            } else {
                if (!item.randomTargetEnabled) {
                    return;
                }
                // Random mode clears any fixed target so a stale item id cannot compete with the
                // random pick.
                targetItemId = "";
            }
            item.gotoTargetItemId = targetItemId;
        } else if (!TextUtils.isEmpty(targetIndex)) {
            // Index without a mode always forces random off, so a client that sends only
            // target_index gets a deterministic jump.
            item.gotoTargetItemId = findItemIdByIndex(config, parseIntSafe(targetIndex, 0));
            item.randomTargetEnabled = false;
        }
    }

    /**
     * Static entry points that forward to the instance handler of the given service.
     */
    public static void dispatchHandlePowerOnRequest(TransferWebService service, String s, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        service.handlePowerOnRequest(s, request, response);
    }

    public static void dispatchListPlaylists(TransferWebService service, String s, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        service.listPlaylists(s, request, response);
    }

    public static void dispatchUploadMaskPicture(TransferWebService service, String s, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        service.uploadMaskPicture(s, request, response);
    }

    public static void dispatchSendOtaSuccess(TransferWebService service, AsyncHttpServerResponse response, String s, JSONObject object) {
        service.sendOtaSuccess(response, s, object);
    }

    private JSONObject buildPlaylistItemsJson(PlaylistConfig config) throws JSONException {
        JSONObject response = new JSONObject();
        JSONArray items = new JSONArray();
        if (config.items != null) {
            for (int i = 0; i < config.items.size(); i++) {
                PlayItemConfig item = config.items.get(i);
                // Order indexes in the response are 1-based.
                items.put(buildPlayItemJson(item, i + 1));
            }
        }
        response.put("playlistId", config.playlistId);
        response.put("items", items);
        // The selected and playing item ids are always empty in this response.
        response.put("selectedItemId", "");
        response.put("playingItemId", "");
        return response;
    }

    private ApiFilesEnableChangeBean applyProtocolUnifiedItemPatch(AsyncHttpServerRequest request, PlaylistConfig playlist, PlayItemConfig item, File mediaRootDir) throws IOException {
        ApiFilesEnableChangeBean bean = null;
        if (item == null) return null;
        // Advanced items take their own patch path and never report a file enable change.
        if (isAdvancedPlayItem(item)) {
            applyProtocolAdvancedItemPatch(request, playlist, item);
            return null;
        }

        String name = firstPostParam(request, "name_alias", "alias", "name", "customName");
        File mediaFile = resolveProtocolFileByItem(mediaRootDir, item);
        // A null name means the parameter was absent, and then the name is left alone. An empty
        // name is a request to reset: the display name falls back to the media file name when the
        // file resolves, and the empty alias is still passed on to be saved.
        if (name != null) {
            item.name = TextUtils.isEmpty(name) && mediaFile != null ? mediaFile.getName() : name;
            if (mediaFile != null) saveProtocolFileAlias(mediaFile, name);
        }
        
        String enabled = firstPostParam(request, "enable", "enabled");
        if (enabled != null) {
            item.enabled = parseProtocolBoolean(enabled, item.enabled);
            if (mediaFile != null) {
                // Enabling deletes the marker and disabling creates an empty one. Each step runs
                // only when needed, so repeating the same request changes nothing.
                File disabledFile = new File(mediaFile.getAbsolutePath() + ".disabled");
                if (item.enabled && disabledFile.exists()) {
                    FileUtils.delete(disabledFile);
                } else if (!item.enabled && !disabledFile.exists()) {
                    new FileOutputStream(disabledFile).close();
                }
                // A change bean is returned only when an enable value was sent and the item maps
                // to a media file. Otherwise the caller gets null.
                bean = new ApiFilesEnableChangeBean(mediaRootDir.getName(), mediaFile.getName(), item.enabled);
            }
        }
        
        String repeatCount = firstPostParam(request, "repeat", "repeatCount", "repeat_count");
        // Unlike the name, an empty value here counts as absent. Text that does not parse keeps
        // the current count, and the result is clamped to at least 1: "0" becomes 1.
        if (!TextUtils.isEmpty(repeatCount)) {
            int repeat = parseIntSafe(repeatCount, item.repeatCount);
            item.repeatCount = Math.max(1, repeat);
        }
        
        String durationSec = firstPostParam(request, "duration_sec", "durationSec", "duration");
        if (!TextUtils.isEmpty(durationSec)) {
            // The fallback is the current duration in whole seconds, for example 2500 ms gives 2.
            // Negative input is stored as 0, and the value is stored back in milliseconds.
            long dur = parseLongSafe(durationSec, Math.max(0L, item.durationMs / 1000L));
            item.durationMs = Math.max(0L, dur) * 1000L;
        }
        
        String url = firstPostParam(request, "url", "source");
        // A URL is applied only to stream items and is ignored for local files.
        if (url != null && item.type == PlayItemType.STREAM) {
            item.source = url;
        }
        
        String fadeInSec = firstPostParam(request, "fade_in_sec", "fadeInSec");
        // Fade times are stored as the raw strings sent by the client, without parsing.
        if (fadeInSec != null) item.extra.put("fade_in_sec", fadeInSec);
        
        String fadeOutSec = firstPostParam(request, "fade_out_sec", "fadeOutSec");
        if (fadeOutSec != null) item.extra.put("fade_out_sec", fadeOutSec);
        
        return bean;
    }

    private JSONObject buildDeviceInfoJson() throws JSONException {
        JSONObject response = new JSONObject();
        // 1073741824 bytes is 2^30, so both sizes are in GB.
        double sdCard_used_size = ConvertUtils.byte2MemorySize(MyUtils.getSDTotalSize() - MyUtils.getSdAvailableSize(), 1073741824);
        double sdCard_total_size = ConvertUtils.byte2MemorySize(MyUtils.getSDTotalSize(), 1073741824);

        response.put("appVersionName", AppUtils.getAppVersionName());
        response.put("packageName", AppUtils.getAppPackageName());
        response.put("deviceModel", DeviceUtils.getModel());
        response.put("deviceSerial", DeviceIdentityUtils.getHardwareSerial());
        response.put("deviceName", SPUtils.getInstance().getString(Constants.SP_DEVICE_NAME, ""));
        response.put("deviceIp", NetworkUtils.getIPAddress(true));
        response.put("macAddress", "");
        response.put("deviceTime", TimeUtils.getNowString());
        response.put("authorized", isDeviceRegistered());
        // Each size is rounded to one decimal place, for example 12.34 and 29.06 give
        // "12.3GB/29.1GB".
        response.put("deviceMemoryCost", (Math.round(sdCard_used_size * 10) / 10.0) + "GB/" + (Math.round(sdCard_total_size * 10) / 10.0) + "GB");
        return response;
    }

    private JSONObject buildDeviceVolumeJson() throws JSONException {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the response reports volume 0 of 15.
        int maxVolume = audioManager != null ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 15;
        int currentVolume = audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
        JSONObject response = new JSONObject();
        response.put("current", currentVolume);
        response.put("max", maxVolume);
        response.put("muted", isSystemMusicMuted(audioManager, currentVolume));
        return response;
    }

    private JSONObject buildDisplayWindowJson() throws JSONException {
        SPUtils sp = SPUtils.getInstance();
        JSONObject response = new JSONObject();
        response.put("enabled", getDisplayWindowEnabled(sp));
        response.put("screenWidth", ScreenUtils.getScreenWidth());
        response.put("screenHeight", ScreenUtils.getScreenHeight());
        response.put("marginLeft", sp.getInt(Constants.SP_DISPLAY_WINDOW_MARGIN_LEFT, 0));
        response.put("marginTop", sp.getInt(Constants.SP_DISPLAY_WINDOW_MARGIN_TOP, 0));
        response.put("width", sp.getInt(Constants.SP_DISPLAY_WINDOW_WIDTH, ScreenUtils.getScreenWidth()));
        response.put("height", sp.getInt(Constants.SP_DISPLAY_WINDOW_HEIGHT, ScreenUtils.getScreenHeight()));
        return response;
    }

    private String buildLocalVideoInfoCacheKey(File mediaFile) {
        if (mediaFile == null) return "";
        // The key changes whenever the path, modification time or size changes, so an edited file
        // gets a new cache entry.
        return mediaFile.getAbsolutePath() + "|" + mediaFile.lastModified() + "|" + mediaFile.length();
    }

    private JSONObject buildMediaDirsJson() throws JSONException {
        File rootDir = getActivePlayRootDir();
        // On S905W devices the root gets its own setup first, and mkdirs below covers any case it
        // leaves behind.
        if (!rootDir.isDirectory() && DeviceConfigRouter.isS905WFamily()) {
            ensureS905WPlayRootDir(rootDir);
        }
        if (!rootDir.exists()) rootDir.mkdirs();
        // play directories under the root, sorted by name
        File[] files = rootDir.listFiles(File::isDirectory);
        // listFiles returns null on I/O errors, so a null result is treated as an empty folder.
        if (files == null) files = new File[0];
        // Comparing lowercase names with Locale.ROOT keeps the order the same whatever the device
        // locale is.
        Arrays.sort(files, (firstFile, secondFile) ->
                firstFile.getName().toLowerCase(Locale.ROOT).compareTo(secondFile.getName().toLowerCase(Locale.ROOT)));
        JSONArray dirs = new JSONArray();
        for (File file : files) {
            JSONObject dir = new JSONObject();
            dir.put("id", file.getName());
            dir.put("name", file.getName());
            dir.put("path", "ykdplay/" + file.getName());
            dirs.put(dir);
        }
        JSONObject response = new JSONObject();
        response.put("root", getActivePlayRootPath());
        response.put("path", "ykdplay");
        response.put("source", SPUtils.getInstance().getBoolean(Constants.LAST_PLAY_IS_UDISK, false) ? "udisk" : "local");
        response.put("dirs", dirs);
        return response;
    }

    private JSONObject buildMediaFileJson(File adRootDir, File file) throws JSONException {
        JSONObject item = new JSONObject();
        String relativePath = toRelativePath(adRootDir, file);
        // File ids are the URL-safe Base64 of the UTF-8 path relative to the root, with no padding
        // or line breaks, so the same relative path always yields the same id. Those ids hold only
        // letters, digits, '-' and '_', which URLEncoder leaves unchanged in the URLs below.
        String id = Base64.encodeToString(relativePath.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        item.put("id", id);
        item.put("name", file.getName());
        item.put("path", relativePath);
        item.put("type", detectProtocolMediaType(file.getName()));
        item.put("sizeBytes", file.length());
        item.put("enabled", !new File(file.getAbsolutePath() + ".disabled").exists());
        item.put("createdAt", file.lastModified());
        item.put("updatedAt", file.lastModified());
        item.put("thumbUrl", "/api/media/files/" + URLEncoder.encode(id) + "/thumb");
        item.put("streamUrl", "/api/media/files/" + URLEncoder.encode(id) + "/stream");
        return item;
    }

    private JSONObject buildMediaFilesJson(AsyncHttpServerRequest request) throws JSONException {
        File adRootDir = getActiveAdRootDir();
        String rawPath = request.getQuery().getString("path");
        // A missing path defaults to "ykdplay".
        String normalizedPath = normalizeRelativePath(TextUtils.isEmpty(rawPath) ? "ykdplay" : rawPath);
        File targetDir = TextUtils.isEmpty(normalizedPath) ? adRootDir : new File(adRootDir, normalizedPath);
        // Paths that resolve outside the ad root are rejected with an exception instead of being
        // listed or created.
        if (!ensureChildPath(adRootDir, targetDir)) throw new IllegalArgumentException("invalid path");
        if (!targetDir.exists()) targetDir.mkdirs();
        JSONArray files = new JSONArray();
        File[] targetFiles = targetDir.listFiles();
        if (targetFiles != null) {
            for (File targetFile : targetFiles) {
                // Only regular files in the target folder are listed, with no recursion, in the
                // order listFiles returns them.
                if (targetFile != null && !targetFile.isDirectory()) {
                    files.put(buildMediaFileJson(adRootDir, targetFile));
                }
            }
        }
        JSONObject response = new JSONObject();
        response.put("path", normalizedPath);
        response.put("files", files);
        return response;
    }

    private ForWebNetWorkGetInfoBean buildFallbackNetworkSettings(String wifiList) {
        ForWebNetWorkGetInfoBean network = new ForWebNetWorkGetInfoBean();
        network.setNetWorkType(NetworkUtils.isWifiConnected() ? 1 : 0);
        ForWebNetWorkGetInfoBean.WifiInfo wifiInfo = new ForWebNetWorkGetInfoBean.WifiInfo();
        wifiInfo.setWifiSsid(NetworkUtils.getSSID());
        // The Wi-Fi password is never returned, only a fixed mask.
        wifiInfo.setWifiPass("******");
        wifiInfo.setIpGotMode(MyUtils.getWifiGotIpMode(this));
        wifiInfo.setCurIp(NetworkUtils.getIPAddress(true));
        wifiInfo.setNetMask(MyUtils.getIpAddrMaskForInterfaces("wlan0"));
        wifiInfo.setNetGate(NetworkUtils.getGatewayByWifi());
        wifiInfo.setNetDns(MyUtils.getDnsAddressByWifi());
        wifiInfo.setWifiList(wifiList == null ? "" : wifiList);
        network.setWifiInfo(wifiInfo);
        ForWebNetWorkGetInfoBean.EthInfo ethInfo = new ForWebNetWorkGetInfoBean.EthInfo();
        ethInfo.setIpGotMode("0");
        ethInfo.setCurIp(NetworkUtils.getIPAddress(true));
        ethInfo.setNetMask(MyUtils.getSubnetMask());
        ethInfo.setNetGate(NetworkUtils.getGatewayByWifi());
        ethInfo.setNetDns(MyUtils.getDns(this));
        network.setEthInfo(ethInfo);
        return network;
    }

    private JSONObject buildNetworkSettingsJson() throws JSONException {
        String wifiList = buildWifiListString();
        ForWebNetWorkGetInfoBean network = null;
        try {
            if (DeviceConfigRouter.isYkdSettingNetworkFamily()) {
                // The Wi-Fi or Ethernet reader is chosen by the current Wi-Fi connection. If
                // either fails, the error is logged and the generic fallback below is used.
                network = NetworkUtils.isWifiConnected() ? DeviceConfigRouter.getB905WifiNetworkInfo(wifiList) : DeviceConfigRouter.getB905EthernetNetworkInfo(wifiList);
            }
        } catch (Exception e) {
            LogUtils.e("buildNetworkSettingsJson ykdsetting failed: " + e.getMessage());
        }
        if (network == null) {
            network = buildFallbackNetworkSettings(wifiList);
        }
        return networkSettingsToJson(network);
    }

    private JSONObject buildPlayControlSettingsJson() throws JSONException {
        SPUtils sp = SPUtils.getInstance();
        JSONObject response = new JSONObject();
        response.put("tcpPort", sp.getInt(Constants.SP_UDP_PORT, 55666));
        response.put("udpPort", sp.getInt(Constants.SP_UDP_PORT, 55666));
        response.put("serialPortBitrate", getSerialBaudrateString(sp));
        response.put("serialPortPath", getSerialPortPath(sp));
        response.put("syncEnabled", isSyncEnabled(sp));
        response.put("syncGroupId", StateHeader.normalizeChannel(sp.getString(Constants.SP_SYNC_GROUP_ID, "default")));
        response.put("passthroughMode", sp.getString(Constants.SP_PASSTHROUGH_MODE, ""));
        response.put("pptChangeAnimation", isPptChangeAnimationEnabled(sp));
        // The stay flag is the inverse of startup auto-play.
        response.put("machineStayStatus", !isStartupAutoPlayEnabled());
        response.put("imagePlayDuration", sp.getInt(Constants.SP_IMG_SHOW_DELAY, 5));
        response.put("videoShuffleMode", sp.getBoolean(Constants.SP_SHUFFLE_MODE_ENABLED, false));
        response.put("powerOnSendOrder", sp.getString(Constants.SP_POWER_ON_SEND, ""));
        response.put("powerOffSendOrder", sp.getString(Constants.SP_POWER_OFF_SEND, ""));
        response.put("orderSendType", sp.getString(Constants.SP_POWER_SEND_TYPE, "0"));
        response.put("fpaDuration", sp.getInt(Constants.SP_FPA_DURATION, 0));
        response.put("scalePlayback", sp.getBoolean(Constants.SP_VIDEO_SCALE, false));
        response.put("filePreNextRepeat", sp.getBoolean(Constants.SP_FILE_PRE_NEXT_REPEAT, false));
        response.put("pptPreNextRepeat", sp.getBoolean(Constants.SP_PPT_PRE_NEXT_REPEAT, false));
        response.put("signageEngine", PlayerGlobalSettings.getEnginePreference(this, PlayerSessionMode.SIGNAGE));
        response.put("signageDecodeMode", PlayerGlobalSettings.getDecodeModePreference(this, PlayerSessionMode.SIGNAGE));
        response.put("maskPictureState", sp.getBoolean(Constants.SP_MASK_PICTURE, false));
        response.put("maskPictureName", "");
        return response;
    }

    private PlayItemConfig buildPlayItemFromRequest(AsyncHttpServerRequest request, PlaylistConfig playlist) {
        PlayItemConfig item = new PlayItemConfig();
        // Item ids come from the wall-clock time in milliseconds.
        item.itemId = "item_" + System.currentTimeMillis();
        item.name = safeStr(getPostParam(request, "customName"), "");
        item.type = parsePlayItemType(getPostParam(request, "type"));
        String path = getPostParam(request, "path");
        // The source is taken from "path", then "url", then "source". An empty value counts as
        // missing.
        if (TextUtils.isEmpty(path)) path = getPostParam(request, "url");
        if (TextUtils.isEmpty(path)) path = getPostParam(request, "source");
        item.source = safeStr(path, "");
        // A missing or unparsable duration gives 0 ms.
        item.durationMs = parseLongSafe(getPostParam(request, "durationSec"), 0L) * 1000L;
        item.repeatCount = Math.max(1, parseIntSafe(getPostParam(request, "repeatCount"), 1));
        // Items are enabled unless the value is literally "false" in any case, so an absent
        // parameter means enabled.
        item.enabled = !"false".equalsIgnoreCase(getPostParam(request, "enabled"));
        item.gotoTargetItemId = safeStr(getPostParam(request, "targetItemId"), "");
        // Only "Random" in any case turns on a random target. Any other gotoMode keeps the fixed
        // target.
        item.randomTargetEnabled = "Random".equalsIgnoreCase(getPostParam(request, "gotoMode"));
        // A missing name falls back to the source file name, and then to the item id.
        if (TextUtils.isEmpty(item.name)) item.name = safeStr(fileNameFromPath(item.source), item.itemId);
        return item;
    }

    private JSONObject buildPlayItemJson(PlayItemConfig item, int orderIndex) throws JSONException {
        JSONObject response = new JSONObject();
        // A null item yields an empty object rather than an error.
        if (item == null) return response;
        response.put("id", item.itemId);
        response.put("index", orderIndex);
        response.put("type", toProtocolItemType(item.type));
        response.put("displayName", safeStr(item.name, safeStr(fileNameFromPath(item.source), item.itemId)));
        JSONObject source = new JSONObject();
        source.put("kind", item.type == PlayItemType.STREAM ? "stream" : "local");
        source.put("path", safeStr(item.source, ""));
        source.put("fileName", fileNameFromPath(item.source));
        response.put("source", source);
        JSONObject playback = new JSONObject();
        playback.put("enabled", item.enabled);
        playback.put("repeatCount", Math.max(1, item.repeatCount));
        playback.put("customName", safeStr(item.name, ""));
        // Durations are reported in whole seconds, rounded down.
        playback.put("durationSec", item.durationMs > 0 ? item.durationMs / 1000L : 0L);
        playback.put("startPositionMs", Math.max(0L, item.startPositionMs));
        playback.put("volume", item.volume);
        playback.put("speed", item.speed);
        playback.put("gotoMode", item.randomTargetEnabled ? "Random" : "TargetItem");
        playback.put("targetItemId", safeStr(item.gotoTargetItemId, ""));
        // A null end action is reported as NEXT.
        playback.put("onEndAction", item.onEndAction != null ? item.onEndAction.name() : OnEndAction.NEXT.name());
        response.put("config", playback);
        return response;
    }

    private JSONObject buildPlayerStateJson() throws JSONException {
        JSONObject response = new JSONObject();
        // The field is read once, so every value below comes from the same status object even if
        // the field is replaced during the call.
        ApiRuntimeStatusBean status = this.apiRuntimeStatusBean;
        boolean normal = FakePowerRuntime.isNormal();
        // Playback data is reported only while the power state is normal and a status exists.
        // Otherwise everything reads as stopped with zero values.
        boolean playing = normal && status != null && status.isPlaying();
        response.put("state", playing ? "PLAYING" : "STOPPED");
        response.put("powerState", FakePowerRuntime.getStateName());
        response.put("fakePowerState", FakePowerRuntime.getStateName());
        response.put("playing", playing);
        response.put("positionMs", normal && status != null ? Math.max(0L, status.getPositionMs()) : 0L);
        response.put("durationMs", normal && status != null ? Math.max(0L, status.getDurationMs()) : 0L);
        response.put("source", normal && status != null ? safeStr(status.getStreamUrl(), "") : "");
        response.put("fileName", normal && status != null ? safeStr(status.getFileNameDisplay(), "") : "");
        response.put("playlistId", normal && status != null ? safeStr(status.getCurDirName(), "") : "");
        response.put("itemId", "");
        response.put("pptPage", normal && status != null ? Math.max(0, status.getPptPage()) : 0);
        response.put("pptTotal", normal && status != null ? Math.max(0, status.getPptTotal()) : 0);
        return response;
    }

    private JSONObject buildPlaylistJson(PlaylistConfigRepository repository, PlaylistConfig playlist, PlaylistIndex index, int orderIndex) throws JSONException {
        JSONObject response = new JSONObject();
        if (playlist == null) return response;
        response.put("id", playlist.playlistId);
        response.put("index", orderIndex);
        response.put("name", safeStr(playlist.name, playlist.playlistId));
        response.put("enabled", playlist.enabled);
        response.put("itemCount", playlist.items != null ? playlist.items.size() : 0);
        JSONObject config = new JSONObject();
        config.put("randomShufflePlayback", playlist.randomMode == RandomMode.RANDOM_ENABLED);
        // A playlist counts as looping if either its loop mode is LIST_LOOP or its end action is
        // LOOP.
        config.put("loopPlayback", playlist.loopMode == ConfigLoopMode.LIST_LOOP || playlist.endAction == EndAction.LOOP);
        response.put("config", config);
        // A playlist is selected when its id matches the index's last selected playlist id. With
        // no index, nothing is selected.
        response.put("selected", index != null && playlist.playlistId.equals(index.lastSelectedPlaylistId));
        return response;
    }

    /**
     * Returns the largest power-of-two sample size that keeps both decoded sides at or above the
     * requested size. For example, 4000x3000 with a request of 1000x750 gives halves of 2000x1500.
     * The loop doubles 1 to 2 to 4, then stops at 500 < 1000, so the result is 4 and the decode is
     * 1000x750. An image that already fits returns 1.
     */
    private int calcInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Testing half of each side means the last doubling never drops either side below the
            // request.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private String buildWifiListString() {
        StringBuilder sb = new StringBuilder();
        HashSet<String> seen = new HashSet<>();
        for (int j = 0; j < wifiSSID.size(); j++) {
            String ssid = normalizeWifiSsid(wifiSSID.get(j));
            // Lower-casing with Locale.ROOT makes duplicate detection case-insensitive and the
            // same on every device locale. The first spelling seen is the one kept.
            String key = ssid.toLowerCase(Locale.ROOT);
            // Empty names are dropped, so the result never has leading, trailing or doubled
            // commas.
            if (!TextUtils.isEmpty(ssid) && !seen.contains(key)) {
                seen.add(key);
                if (sb.length() != 0) {
                    sb.append(",");
                }
                sb.append(ssid);
            }
        }
        return sb.toString();
    }

    private JSONObject buildSystemSettingsJson() throws JSONException {
        SPUtils spUtils = SPUtils.getInstance();
        JSONObject json = new JSONObject();
        json.put("timingReboot", spUtils.getString(Constants.SP_TIMING_REBOOT, "12:00"));
        json.put("timingRebootOnce", spUtils.getString(Constants.SP_TIMING_REBOOT_ONCE, ""));

        String screenSize = ScreenUtils.getScreenWidth() + "x" + ScreenUtils.getScreenHeight();
        JSONArray resolutions = new JSONArray();
        JSONArray colorSpaces = new JSONArray();
        String screenOrientation = "0";
        String colorSpace = "";
        // A failed orientation read falls back to "0" instead of failing the whole settings
        // response.
        try {
            if (DeviceConfigRouter.isYkdSettingSystemFamily()) {
                screenOrientation = DeviceConfigRouter.getB905ScreenOrientation();
            }
        } catch (Exception e) {
            ZtlApi.TextBuilder.log(e, ZtlApi.TextBuilder.of("get screen orientation failed: "));
            screenOrientation = "0";
        }
        // If this block throws partway, screenSize, colorSpace and any options already copied are
        // kept. The defaults below are used only when an array is still empty.
        try {
            if (DeviceConfigRouter.isYkdSettingDisplayFamily()) {
                JSONObject displayStatus = DeviceConfigRouter.getYkdSettingDisplayStatus();
                screenSize = displayStatus.optString("resolution", DeviceConfigRouter.getB905ScreenSize());
                colorSpace = displayStatus.optString("colorSpace", "");
                JSONArray systemResolutions = displayStatus.optJSONArray("resolutions");
                if (systemResolutions != null) {
                    for (int i = 0; i < systemResolutions.length(); i++) {
                        resolutions.put(systemResolutions.opt(i));
                    }
                }
                JSONArray systemColorSpaces = displayStatus.optJSONArray("colorSpaces");
                if (systemColorSpaces != null) {
                    for (int i = 0; i < systemColorSpaces.length(); i++) {
                        colorSpaces.put(systemColorSpaces.opt(i));
                    }
                }
            }
        } catch (Exception e) {
            ZtlApi.TextBuilder.log(e, ZtlApi.TextBuilder.of("get display status failed: "));
        }
        // Fixed resolution list, used only when the display status supplied none. The current
        // screenSize is passed along with each entry.
        if (resolutions.length() == 0) {
            putOption(resolutions, "1024x768", screenSize);
            putOption(resolutions, "1280x720", screenSize);
            putOption(resolutions, "1280x800", screenSize);
            putOption(resolutions, "1920x1080", screenSize);
            putOption(resolutions, "3840x2160", screenSize);
        }
        // Fixed colour-space list, used under the same rule as the resolutions above.
        if (colorSpaces.length() == 0) {
            putOption(colorSpaces, "444,12bit", colorSpace);
            putOption(colorSpaces, "444,10bit", colorSpace);
            putOption(colorSpaces, "444,8bit", colorSpace);
            putOption(colorSpaces, "422,12bit", colorSpace);
            putOption(colorSpaces, "420,10bit", colorSpace);
            putOption(colorSpaces, "420,8bit", colorSpace);
            putOption(colorSpaces, "rgb,8bit", colorSpace);
        }
        json.put("screenOrientation", screenOrientation);
        json.put("screenSize", screenSize);
        json.put("colorSpace", colorSpace);
        json.put("displaySupported", DeviceConfigRouter.isYkdSettingDisplayFamily());
        json.put("displayMessage", "");
        json.put("resolutions", resolutions);
        json.put("colorSpaces", colorSpaces);
        json.put("effect", "0");
        return json;
    }

    private JSONObject buildSignageOtaStatusJson() throws PackageManager.NameNotFoundException, JSONException {
        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        // getLongVersionCode exists from API 28. Older releases only have the int versionCode.
        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        // Before API 26 there is no per-app install permission to check, so it is reported as
        // granted.
        boolean installPermissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getPackageManager().canRequestPackageInstalls();
        Object latestState = OtaStateBroadcaster.loadLatestState(getApplicationContext());
        return new JSONObject()
                .put("packageName", getPackageName())
                .put("currentVersionName", packageInfo.versionName == null ? "" : packageInfo.versionName)
                .put("currentVersionCode", versionCode)
                .put("installPermissionGranted", installPermissionGranted)
                .put("latestState", latestState == null ? JSONObject.NULL : latestState);
    }

    private JSONObject buildPowerScheduleJson() throws JSONException {
        SPUtils spUtils = SPUtils.getInstance();
        JSONObject json = new JSONObject();
        json.put("dayStr", spUtils.getString(Constants.SP_DAY_EFFECT_STR, ""));
        JSONObject onOff = new JSONObject();
        onOff.put("onTime", spUtils.getString(Constants.SP_ON_TIME, "08:00"));
        onOff.put("offTime", spUtils.getString(Constants.SP_OFF_TIME, "18:00"));
        json.put("onOffTimeBean", onOff);
        json.put("rebootDayStr", spUtils.getString(Constants.SP_DAY_REBOOT_EFFECT_STR, ""));
        json.put("rebootTime", spUtils.getString(Constants.SP_TIMING_REBOOT, "12:00"));
        json.put("enablePowerOnOff", spUtils.getBoolean(Constants.SP_ON_OFF_TIME_ENABLE, false));
        json.put("enableTimingReboot", spUtils.getBoolean(Constants.SP_TIMING_REBOOT_ENABLE, false));
        return json;
    }

    private JSONObject buildPlaylistsJson() throws JSONException {
        PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
        PlaylistIndex index = repository.loadIndex();
        JSONObject json = new JSONObject();
        JSONArray playlists = new JSONArray();
        if (index != null && index.playlists != null) {
            // A null ref still adds an entry, built with a null config. This keeps each entry's
            // 1-based position in step with the index order.
            for (int i = 0; i < index.playlists.size(); i++) {
                PlaylistRef ref = index.playlists.get(i);
                PlaylistConfig config = ref == null ? null : repository.loadPlaylist(ref.playlistId);
                playlists.put(buildPlaylistJson(repository, config, index, i + 1));
            }
        }
        json.put("playlists", playlists);
        json.put("selectedPlaylistId", index == null ? "" : safeStr(index.lastSelectedPlaylistId, ""));
        // Nothing is reported as playing when the runtime state has no current item or no status
        // bean exists.
        String playingPlaylistId = isNoItemRuntimeState(modernPlayerRuntimeState) || apiRuntimeStatusBean == null
                ? ""
                : safeStr(apiRuntimeStatusBean.getCurDirName(), "");
        json.put("playingPlaylistId", playingPlaylistId);
        return json;
    }

    private JSONObject buildProtocolStartupJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("auto_play", isStartupAutoPlayEnabled());
        // The stored index is 1-based. Zero or negative stored values are raised to 1.
        json.put("playlist_index", Math.max(1, SPUtils.getInstance().getInt(
                Constants.SP_STARTUP_PLAYLIST_INDEX, 1)));
        return json;
    }

    private JSONObject buildProtocolStandbyImageJson() throws JSONException {
        File standbyFile = getProtocolStandbyFile();
        JSONObject json = new JSONObject();
        json.put("image_type", standbyFile == null ? "default" : "custom");
        json.put("file_name", standbyFile == null ? "" : standbyFile.getName());
        json.put("image_url", "/api/player/standby-image/file");
        return json;
    }

    private JSONObject buildProtocolUnifiedItemJson(int playlistIndex, int itemIndex, File dirFile,
                                                    PlaylistConfig config, PlayItemConfig item) throws JSONException {
        // Advanced items have no backing file and are built from the config alone.
        if (isAdvancedPlayItem(item)) {
            return buildProtocolAdvancedItemJson(config, item, itemIndex);
        }
        File itemFile = resolveProtocolFileByItem(dirFile, item);
        if (itemFile != null && itemFile.isFile()) {
            // This reloads remarks, item configs and the disabled set for the directory on every
            // call.
            try {
                return buildProtocolDirFileJson(
                        playlistIndex,
                        itemIndex,
                        dirFile,
                        itemFile,
                        loadRemarksByAbsolutePath(listProtocolPlayableFilesInDir(dirFile)),
                        loadProtocolPlayItemConfigs(dirFile),
                        loadApiDisabledSetForProtocol()
                );
            } catch (Exception ignored) {
                // If the detailed build throws, a minimal entry is still returned, so one bad file
                // never removes the item from the list.
                JSONObject fallback = new JSONObject();
                fallback.put("index", itemIndex);
                fallback.put("type", item == null ? "unknown" : toUnifiedProtocolType(item.type));
                fallback.put("name", itemFile.getName());
                // A null item is reported as enabled.
                fallback.put("enable", item == null || item.enabled);
                fallback.put("sort_order", itemIndex);
                return fallback;
            }
        }
        if (item != null && item.type == PlayItemType.STREAM) {
            return buildProtocolStreamItemJson(item, itemIndex);
        }
        // Reached for an item whose file is missing and which is not a stream.
        JSONObject fallback = new JSONObject();
        fallback.put("index", itemIndex);
        fallback.put("type", item == null ? "unknown" : toUnifiedProtocolType(item.type));
        fallback.put("name", item == null ? "" : safeStr(item.name, ""));
        fallback.put("enable", item == null || item.enabled);
        fallback.put("sort_order", itemIndex);
        return fallback;
    }

    private JSONObject buildProtocolAdvancedItemJson(PlaylistConfig config, PlayItemConfig item, int itemIndex) throws JSONException {
        JSONObject json = new JSONObject();
        // A null item gives an empty object, without even an index.
        if (item == null) {
            return json;
        }
        json.put("index", itemIndex);
        json.put("type", toAdvancedProtocolType(item.type));
        json.put("name", safeStr(item.name, ""));
        json.put("enable", item.enabled);
        // Milliseconds are truncated to whole seconds, e.g. 2500 ms gives 2. Zero or negative
        // durations give 0.
        json.put("duration_sec", item.durationMs > 0L ? item.durationMs / 1000L : 0L);
        // Random mode overrides any explicit target. An empty target with random off gives an
        // empty mode.
        json.put("goto_mode", item.randomTargetEnabled ? "random" : (TextUtils.isEmpty(item.gotoTargetItemId) ? "" : "index"));
        json.put("target_index", findItemIndexOneBased(config, item.gotoTargetItemId));
        json.put("command", item.extra == null ? "" : safeStr(item.extra.get("command"), ""));
        json.put("sort_order", itemIndex);
        return json;
    }

    private JSONObject buildProtocolAdvancedItemsJson(File dir, PlaylistConfig config) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("playlist_index", findProtocolDirIndex(dir));
        json.put("name", dir != null ? dir.getName() : "");
        JSONArray items = new JSONArray();
        if (config != null && config.items != null) {
            for (int i = 0; i < config.items.size(); i++) {
                PlayItemConfig item = config.items.get(i);
                if (isAdvancedPlayItem(item)) {
                    // The index is the item's position in the full item list, not among advanced
                    // items only, so the numbers may have gaps.
                    items.put(buildProtocolAdvancedItemJson(config, item, i + 1));
                }
            }
        }
        json.put("items", items);
        return json;
    }

    private JSONObject buildProtocolDirFileJson(int playlistIndex, int itemIndex, File dir, File file,
                                                Map<String, String> remarks, Map<String, PlayItemConfig> itemConfigs,
                                                HashSet<String> disabledSet) throws JSONException {
        String fileName = file.getName();
        String fileType = detectProtocolDirFileType(file);
        // Item configs are keyed by bare file name, while remarks are keyed by absolute path.
        PlayItemConfig item = itemConfigs != null ? itemConfigs.get(fileName) : null;
        String remark = remarks != null ? remarks.get(file.getAbsolutePath()) : "";
        // The display alias prefers the remark, then the configured item name, then the file name.
        if (TextUtils.isEmpty(remark) && item != null) {
            remark = safeStr(item.name, "");
        }
        String nameAlias = TextUtils.isEmpty(remark) ? fileName : remark;
        JSONObject json = new JSONObject();
        json.put("index", itemIndex);
        json.put("name", fileName);
        json.put("name_alias", nameAlias);
        json.put("type", fileType);
        json.put("duration_sec", resolveProtocolDurationSec(file, fileType, item));
        json.put("enable", resolveProtocolFileEnabled(dir, file, item, disabledSet));
        // Repeat counts below 1 are reported as 1.
        json.put("repeat", item != null ? Math.max(1, item.repeatCount) : 1);
        json.put("fade_in_sec", getPlayItemExtraNumber(item, "fade_in_sec", "fadeInSec"));
        json.put("fade_out_sec", getPlayItemExtraNumber(item, "fade_out_sec", "fadeOutSec"));
        // Thumbnail URLs are only offered for types that can produce a thumbnail.
        if ("video".equals(fileType) || "image".equals(fileType) || "ppt".equals(fileType)) {
            json.put("thumb_url", ZtlApi.TextBuilder.concat("/api/files/thumb?playlist_index=", playlistIndex,
                    "&index=", itemIndex));
        }
        return json;
    }

    private JSONObject buildProtocolDirFilesJson(int playlistIndex) throws FileNotFoundException, JSONException {
        File dir = resolveProtocolDirByIndex(playlistIndex);
        // An index that resolves to nothing, or to a non-directory, is reported as a missing file
        // rather than as an empty list.
        if (dir == null || !dir.isDirectory()) {
            throw new FileNotFoundException("dir not found");
        }
        PlaylistConfig config = ensureProtocolPlaylistForDir(dir);
        List<File> files = listProtocolPlayableFilesInDir(dir);
        Map<String, String> remarks = loadRemarksByAbsolutePath(files);
        Map<String, PlayItemConfig> itemConfigs = loadProtocolPlayItemConfigs(dir);
        HashSet<String> disabledSet = loadApiDisabledSetForProtocol();
        JSONArray items = new JSONArray();
        // When the playlist config has items, its order wins and the file listing is used only for
        // lookups. Otherwise the raw file listing order is used.
        if (config != null && config.items != null && !config.items.isEmpty()) {
            for (int i = 0; i < config.items.size(); i++) {
                PlayItemConfig item = config.items.get(i);
                JSONObject itemJson;
                if (isAdvancedPlayItem(item)) {
                    itemJson = buildProtocolAdvancedItemJson(config, item, i + 1);
                } else {
                    File itemFile = resolveProtocolFileByItem(dir, item);
                    if (itemFile != null && itemFile.isFile()) {
                        // Item indexes follow config positions, so skipped entries leave gaps in
                        // the numbering.
                        itemJson = buildProtocolDirFileJson(playlistIndex, i + 1, dir, itemFile, remarks,
                                itemConfigs, disabledSet);
                    } else {
                        // Items without a local file are only listed when they are streams
                        if (item == null || item.type != PlayItemType.STREAM) {
                            continue;
                        }
                        itemJson = buildProtocolStreamItemJson(item, i + 1);
                    }
                }
                items.put(itemJson);
            }
        } else {
            // Without config items, every playable file in the directory is listed and numbered by
            // its listing position.
            for (int i = 0; i < files.size(); i++) {
                items.put(buildProtocolDirFileJson(playlistIndex, i + 1, dir, files.get(i), remarks,
                        itemConfigs, disabledSet));
            }
        }
        JSONObject json = new JSONObject();
        json.put("playlist_index", playlistIndex);
        json.put("name", dir.getName());
        json.put("items", items);
        return json;
    }

    private JSONObject buildProtocolDirOrderJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("order_rule", "sort_order_asc");
        json.put("manual_order", true);
        JSONArray dirs = new JSONArray();
        List<File> dirList = listProtocolDirsSorted();
        PlaylistIndex index = new PlaylistConfigRepository(getActiveAdRootDir()).syncAllPlaylistsWithMediaDirs();
        for (int i = 0; i < dirList.size(); i++) {
            File dir = dirList.get(i);
            PlaylistConfig config = ensureProtocolPlaylistForDir(dir);
            PlaylistRef ref = findPlaylistRef(index, dir.getName());
            JSONObject dirJson = new JSONObject();
            dirJson.put("playlist_index", i + 1);
            dirJson.put("name", dir.getName());
            appendProtocolPlaylistConfigFields(dirJson, config, dir);
            dirJson.put("upload_time", formatProtocolTime(dir.lastModified()));
            // A stored sort order is used only when it is positive. Otherwise the 1-based position
            // in the sorted list stands in.
            int sortOrder = ref != null && ref.sortOrder > 0 ? ref.sortOrder : i + 1;
            dirJson.put("sort_order", sortOrder);
            dirs.put(dirJson);
        }
        json.put("dirs", dirs);
        return json;
    }

    private ProtocolDirSnapshot buildProtocolDirSnapshot(long createdAtMs) {
        File playRootDir = getActivePlayRootDir();
        // Some device families need their own play-root setup before the generic mkdirs fallback
        // below.
        if (!playRootDir.isDirectory() && DeviceConfigRouter.isS905WFamily()) {
            ensureS905WPlayRootDir(playRootDir);
        }
        if (!playRootDir.exists()) {
            playRootDir.mkdirs();
        }
        // Syncing first keeps the index in line with the media directories before the index order
        // is read.
        PlaylistIndex index = new PlaylistConfigRepository(getActiveAdRootDir()).syncAllPlaylistsWithMediaDirs();
        ArrayList<File> dirs = new ArrayList<>();
        HashSet<String> indexedIds = new HashSet<>();
        // Dirs known to the playlist index come first, in index order
        if (index != null && index.playlists != null) {
            for (PlaylistRef ref : index.playlists) {
                if (ref != null && !TextUtils.isEmpty(ref.playlistId)) {
                    File dir = new File(playRootDir, ref.playlistId);
                    if (dir.isDirectory()) {
                        dirs.add(dir);
                        indexedIds.add(ref.playlistId);
                    }
                }
            }
        }
        File[] listed = playRootDir.listFiles(FileTypeFilter.VISIBLE_PROTOCOL_DIRS);
        if (listed != null) {
            ArrayList<File> others = new ArrayList<>();
            for (File dir : listed) {
                // Dirs already added from the index are skipped here, so no directory appears
                // twice.
                if (dir != null && !indexedIds.contains(dir.getName())) {
                    others.add(dir);
                }
            }
            // Dirs not in the index follow the indexed ones, in compareProtocolDirNames order.
            others.sort(TransferWebService::compareProtocolDirNames);
            dirs.addAll(others);
        }
        if (dirs.isEmpty() && listed != null) {
            for (File dir : listed) {
                dirs.add(dir);
            }
        }
        // The dirs list is stored as built here, and the snapshot is always marked synced.
        return new ProtocolDirSnapshot(dirs, index, createdAtMs, true);
    }

    private JSONObject buildProtocolDirsJson() throws JSONException {
        // Only the sync's side effects are wanted here; the returned index is discarded.
        new PlaylistConfigRepository(getActiveAdRootDir()).syncAllPlaylistsWithMediaDirs();
        JSONObject json = new JSONObject();
        json.put("root", "ykdplayer/ykdplay/");
        JSONArray dirs = new JSONArray();
        List<File> dirList = listProtocolDirsSorted();
        for (int i = 0; i < dirList.size(); i++) {
            File dir = dirList.get(i);
            PlaylistConfig config = ensureProtocolPlaylistForDir(dir);
            JSONObject dirJson = new JSONObject();
            // playlist_index is the 1-based position in listProtocolDirsSorted. Other protocol
            // calls resolve a directory from this number, so it depends on that ordering staying
            // stable.
            dirJson.put("playlist_index", i + 1);
            dirJson.put("name", dir.getName());
            appendProtocolPlaylistConfigFields(dirJson, config, dir);
            dirs.put(dirJson);
        }
        json.put("dirs", dirs);
        return json;
    }

    /**
     * The item must not be null. Callers check for null before calling.
     */
    private JSONObject buildProtocolStreamItemJson(PlayItemConfig item, int itemIndex) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("index", itemIndex);
        json.put("type", "stream");
        // A missing name falls back to "stream" for both name and alias.
        json.put("name", safeStr(item.name, "stream"));
        json.put("name_alias", safeStr(item.name, "stream"));
        json.put("url", safeStr(item.source, ""));
        json.put("duration_sec", item.durationMs > 0L ? item.durationMs / 1000L : 0L);
        json.put("enable", item.enabled);
        json.put("repeat", Math.max(1, item.repeatCount));
        json.put("fade_in_sec", getPlayItemExtraNumber(item, "fade_in_sec", "fadeInSec"));
        json.put("fade_out_sec", getPlayItemExtraNumber(item, "fade_out_sec", "fadeOutSec"));
        json.put("sort_order", itemIndex);
        return json;
    }

    private JSONObject checkAndStartSignageOta() throws PackageManager.NameNotFoundException, IOException, URISyntaxException, JSONException {
        JSONObject check = new AppUpdater(this.getApplicationContext()).checkForUpdate();
        JSONObject result = this.buildSignageOtaStatusJson().put("updateAvailable", check.optBoolean("updateAvailable", false)).put("started", false);
        if (!check.optBoolean("updateAvailable", false)) return result.put("latestState", JSONObject.NULL);

        JSONObject release = check.optJSONObject("release");
        if (release == null) {
            throw new IllegalStateException("\u670d\u52a1\u5668\u6ca1\u6709\u8fd4\u56de\u5b8c\u6574\u7684\u66f4\u65b0\u4fe1\u606f");
        }

        JSONObject creating = new JSONObject().put("releaseId", release.optString("releaseId", "")).put("state", "CREATING_TASK").put("progress", 0).put("versionName", release.optString("versionName", "")).put("versionCode", release.optLong("versionCode", 0L)).put("totalBytes", release.optLong("sizeBytes", 0L)).put("reportedAt", System.currentTimeMillis());
        OtaStateBroadcaster.broadcastState(this.getApplicationContext(), creating);
        try {
            SignageOtaDownloadService.startConfirmed(this.getApplicationContext(), release);
        } catch (RuntimeException e) {
            JSONObject failed = new JSONObject().put("releaseId", release.optString("releaseId", "")).put("state", "FAILED").put("progress", 0).put("versionName", release.optString("versionName", "")).put("versionCode", release.optLong("versionCode", 0L)).put("totalBytes", release.optLong("sizeBytes", 0L)).put("errorCode", "OTA_WEB_START_FAILED").put("errorMessage", safeOtaMessage(e)).put("reportedAt", System.currentTimeMillis());
            OtaStateBroadcaster.broadcastState(this.getApplicationContext(), failed);
            throw e;
        }

        return result.put("started", true).put("release", signageOtaReleaseForWeb(release)).put("latestState", creating);
    }

    private boolean checkDeviceAuthForWeb(AsyncHttpServerResponse resp, String errorCode) {
        if (this.isDeviceRegistered()) {
            return true;
        } else {
            this.sendApiError(resp, 403, errorCode, "");
            return false;
        }
    }

    private boolean checkSignageAuth(AsyncHttpServerRequest request, AsyncHttpServerResponse resp, String errorCode) {
        String authHeader = request != null ? request.getHeaders().get("Authorization") : null;
        String token = null;
        if (authHeader != null && authHeader.startsWith("Bearer ")) token = authHeader.substring(7).trim();
        if (TextUtils.isEmpty(token) && request != null) {
            token = request.getHeaders().get("X-Auth-Token");
        }

        Long expireAt = null;
        if (!TextUtils.isEmpty(token)) {
            expireAt = API_TOKENS.get(token);
        }

        if (expireAt == null || expireAt <= System.currentTimeMillis()) {
            this.sendApiError(resp, 401, errorCode, "");
            return false;
        } else {
            return this.allowHttpDuringFakePower(request, resp, errorCode);
        }
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    private String detectProtocolDirFileType(File file) {
        if (file == null) return "unknown";

        String name = file.getName() != null ? file.getName().toLowerCase(Locale.US) : "";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".bmp") || name.endsWith("")) {
            return "image";
        } else if (name.endsWith("") || name.endsWith("")) {
            return "";
        } else if (name.endsWith("") || name.endsWith("") || name.endsWith("") || name.endsWith(".wav") || name.endsWith(".flac")) {
            return "audio";
        } else if (name.endsWith(".json")) {
            return "stream";
        } else {
            return name.endsWith("") || name.endsWith(".mkv") || name.endsWith(".avi") || name.endsWith("") || name.endsWith("") || name.endsWith("") || name.endsWith("") || name.endsWith("") ? "video" : "unknown";
        }
    }

    private String detectProtocolMediaType(String fileName) {
        String lower = fileName != null ? fileName.toLowerCase(Locale.US) : "";
        if (!lower.endsWith(".jpg") && !lower.endsWith(".jpeg") && !lower.endsWith(".png") && !lower.endsWith(".bmp") && !lower.endsWith("")) {
            if (!lower.endsWith("") && !lower.endsWith("")) {
                if (!lower.endsWith("") && !lower.endsWith("") && !lower.endsWith("") && !lower.endsWith(".wav") && !lower.endsWith(".flac")) {
                    return !lower.endsWith(".json") && !lower.startsWith("") && !lower.startsWith("") ? "Video" : "Stream";
                } else {
                    return "Audio";
                }
            } else {
                return "";
            }
        } else {
            return "Image";
        }
    }

    private String detectRuntimeMediaTypeFromName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }

        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".bmp") || lower.endsWith("")) {
            return "image";
        } else if (lower.endsWith("") || lower.endsWith("")) {
            return "";
        } else if (lower.endsWith("") || lower.endsWith("") || lower.endsWith("") || lower.endsWith(".wav") || lower.endsWith(".flac")) {
            return "audio";
        } else if (!lower.endsWith(".json") && !lower.startsWith("") && !lower.startsWith("")) {
            return !lower.endsWith("") && !lower.endsWith(".mkv") && !lower.endsWith(".avi") && !lower.endsWith("") && !lower.endsWith("") && !lower.endsWith("") && !lower.endsWith("") && !lower.endsWith("") ? "" : "video";
        } else {
            return "stream";
        }
    }

    private String encodeUrlParam(String value) {
        String safeValue = value != null ? value : "";
        try {
            return URLEncoder.encode(safeValue, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            return value == null ? "" : value;
        }
    }

    private boolean ensureChildPath(File parent, File target) {
        try {
            String parentPath = parent.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (targetPath.equals(parentPath)) {
                return true;
            } else {
                if (!parentPath.endsWith(File.separator)) parentPath = parentPath + File.separator;
                return targetPath.startsWith(parentPath);
            }
        } catch (IOException ignored) {
            return false;
        }
    }

    private PlaylistConfig ensureProtocolPlaylistForDir(File playDir) {
        if (playDir != null && playDir.isDirectory()) {
            com.velrivio.ykdplayer.core.playlist.config.PlaylistConfigRepository repository = new PlaylistConfigRepository(this.getActiveAdRootDir());
            com.velrivio.ykdplayer.core.playlist.config.PlaylistConfig config = repository.syncPlaylistWithDirectory(playDir.getName());
            if (config != null && config.items != null) {
                Map<String, String> remarks = this.loadRemarksByAbsolutePath(this.listProtocolPlayableFilesInDir(playDir));
                boolean changed = false;

                for(PlayItemConfig item : config.items) {
                    if (item == null) continue;
                    String fileName = this.fileNameFromPath(item.source);
                    File source = this.resolveAnyFileInDir(playDir, fileName);
                    String remark = source != null ? remarks.get(source.getAbsolutePath()) : "";
                    if (!TextUtils.isEmpty(remark) && !remark.equals(item.name)) {
                        item.name = remark;
                        changed = true;
                    }
                }

                if (changed) {
                    repository.savePlaylist(config);
                }
            }

            return config;
        } else {
            return null;
        }
    }

    private boolean ensureS905WPlayRootDir(File playRoot) {
        if (playRoot == null) {
            return false;
        } else if (playRoot.isDirectory()) {
            return true;
        } else {
            try {
                ShellUtils.execCmd("appops set com.velrivio.ykdplayer MANAGE_EXTERNAL_STORAGE allow", true);
            } catch (Throwable e) {
                Logger.d("TransferWebService S905W appops error:" + e.getMessage());
            }

            try {
                String path = playRoot.getAbsolutePath();
                String command = "" + this.shellQuote(path) + " && chmod -R 0777 " + this.shellQuote(path);
                ShellUtils.CommandResult shellResult = ShellUtils.execCmd(command, true);
                Logger.d("TransferWebService S905W mkdir play root result:" + shellResult.result + " " + shellResult.successMsg + " " + shellResult.errorMsg);
            } catch (Throwable e) {
                Logger.d("TransferWebService S905W mkdir play root error:" + e.getMessage());
            }

            return playRoot.isDirectory() || playRoot.mkdirs();
        }
    }

    private String ensureTrailingSeparator(String path) {
        if (path == null) return "";
        String normalized = path.trim();
        return normalized.endsWith(File.separator) ? normalized : normalized + File.separator;
    }

    private void evictOldestWebrtcSessionsIfNeeded() {
        while (this.webrtcSessionsById.size() >= MAX_ACTIVE_PEERS && !this.webrtcSessionOrder.isEmpty()) {
            String oldestId = this.webrtcSessionOrder.get(0);
            PeerConnection pc = this.webrtcSessionsById.remove(oldestId);
            this.webrtcSessionOrder.remove(oldestId);
            LiveWebRtcManager.getInstance().onViewerSessionStop();
            if (pc != null) {
                new Thread(new SyncDispatchTask(pc, 20), "webrtc-evict").start();
            }

            Logger.d("webrtc evicted oldest session (max peers): " + oldestId);
        }
    }

    private String extractMediaFileId(String path) {
        String value = this.extractPathSegment(path, "/api/media/files/", null);
        int slashIndex = value.indexOf('/');
        if (slashIndex >= 0) {
            value = value.substring(0, slashIndex);
        }

        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception ignored) {
            return value;
        }
    }

    private Bitmap extractNonBlackVideoFrame(MediaMetadataRetriever retriever) {
        if (retriever == null) {
            return null;
        } else {
            long durationMs = 0L;

            try {
                durationMs = safeParseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Throwable ignored) {
            }

            double captureFrameRate = 0.0;

            try {
                String rateValue = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
                if (rateValue != null && !rateValue.trim().isEmpty()) {
                    captureFrameRate = Float.parseFloat(rateValue.trim());
                }
            } catch (Throwable ignored) {
            }

            long frameDuration = captureFrameRate > 0.0 ? Math.max(0L, (long)(9.0 / captureFrameRate * 1000000.0)) : 1000000L;
            long durationMicros = durationMs > 0 ? durationMs * 1000L : 0L;
            long[] timePoints = new long[]{frameDuration, 1000000L, 2000000L, 5000000L, durationMicros > 0L ? Math.max(0L, Math.min(durationMicros - 1L, (long)(durationMicros * 0.1))) : 0L, durationMicros > 0L ? Math.max(0L, Math.min(durationMicros - 1L, (long)(durationMicros * 0.5))) : 0L};
            int[] optionCandidates = new int[]{MediaMetadataRetriever.OPTION_CLOSEST, MediaMetadataRetriever.OPTION_CLOSEST_SYNC};
            int optionCount = optionCandidates.length;

            for(int optionIndex = 0; optionIndex < optionCount; ++optionIndex) {
                int option = optionCandidates[optionIndex];
                int pointCount = timePoints.length;

                for(int pointIndex = 0; pointIndex < pointCount; ++pointIndex) {
                    long point = timePoints[pointIndex];
                    if (point > 0L || durationMs > 0) {
                        Bitmap bitmap = null;

                        try {
                            bitmap = retriever.getFrameAtTime(point, option);
                        } catch (Throwable ignored) {
                        }

                        if (bitmap != null) {
                            if (!this.isBitmapMostlyBlack(bitmap)) {
                                return bitmap;
                            }

                            try {
                                bitmap.recycle();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
            }

            try {
                return retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    private String extractPathSegment(String path, String prefix, String suffix) {
        String value = path != null ? path : "";
        if (!TextUtils.isEmpty(prefix) && value.startsWith(prefix)) {
            value = value.substring(prefix.length());
        }

        if (!TextUtils.isEmpty(suffix) && value.endsWith(suffix)) {
            value = value.substring(0, value.length() - suffix.length());
        }

        return value.trim();
    }

    private String fileNameFromPath(String source) {
        if (TextUtils.isEmpty(source)) {
            return "";
        } else {
            int slash = Math.max(source.lastIndexOf(47), source.lastIndexOf(92));
            return slash >= 0 ? source.substring(slash + 1) : source;
        }
    }

    private PlayItemConfig findAdvancedItem(PlaylistConfig playlist, String itemId) {
        PlayItemConfig item = this.findItem(playlist, itemId);
        return !this.isAdvancedPlayItem(item) ? null : item;
    }

    private PlayItemConfig findAdvancedItemByIndex(PlaylistConfig playlist, int itemIndex) {
        PlayItemConfig item = this.findPlayItemByIndex(playlist, itemIndex);
        return !this.isAdvancedPlayItem(item) ? null : item;
    }

    private PlayItemConfig findItem(PlaylistConfig playlist, String itemId) {
        if (playlist != null && playlist.items != null && !TextUtils.isEmpty(itemId)) {
            for(PlayItemConfig item : playlist.items) {
                if (item != null && itemId.equals(item.itemId)) {
                    return item;
                }
            }
        }

        return null;
    }

    private String findItemIdByIndex(PlaylistConfig playlist, int itemIndex) {
        if (playlist != null && playlist.items != null && itemIndex > 0 && itemIndex <= playlist.items.size()) {
            PlayItemConfig item = playlist.items.get(itemIndex - 1);
            return item != null ? this.safeStr(item.itemId, "") : "";
        } else {
            return "";
        }
    }

    private int findItemIndexOneBased(PlaylistConfig playlist, String itemId) {
        if (playlist != null && playlist.items != null && !TextUtils.isEmpty(itemId)) {
            for(int i = 0; i < playlist.items.size(); ++i) {
                PlayItemConfig item = playlist.items.get(i);
                if (item != null && itemId.equals(item.itemId)) {
                    return i + 1;
                }
            }

            return 0;
        } else {
            return 0;
        }
    }

    private PlayItemConfig findPlayItemByFileName(PlaylistConfig playlist, String fileName) {
        if (playlist != null && playlist.items != null && !TextUtils.isEmpty(fileName)) {
            for(PlayItemConfig item : playlist.items) {
                if (item != null && (fileName.equals(item.itemId) || fileName.equals(this.fileNameFromPath(item.source)))) {
                    return item;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    private PlayItemConfig findPlayItemByIndex(PlaylistConfig playlist, int itemIndex) {
        return playlist != null && playlist.items != null && itemIndex > 0 && itemIndex <= playlist.items.size() ? playlist.items.get(itemIndex - 1) : null;
    }

    private PlaylistConfig findPlaylistContainingItem(PlaylistConfigRepository repository, String itemId) {
        PlaylistIndex index = repository.loadIndex();
        if (index != null && index.playlists != null) {
            for(PlaylistRef playlistRef : index.playlists) {
                PlaylistConfig playlist = playlistRef != null ? repository.loadPlaylist(playlistRef.playlistId) : null;
                if (this.findItem(playlist, itemId) != null) {
                    return playlist;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    private PlaylistRef findPlaylistRef(PlaylistIndex index, String playlistId) {
        if (index != null && index.playlists != null && !TextUtils.isEmpty(playlistId)) {
            for(PlaylistRef ref : index.playlists) {
                if (ref != null && playlistId.equals(ref.playlistId)) {
                    return ref;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    private PlaylistRef findPlaylistRefByName(List<PlaylistRef> refs, String playlistId) {
        if (refs != null && !TextUtils.isEmpty(playlistId)) {
            for(PlaylistRef ref : refs) {
                if (ref != null && playlistId.equals(ref.playlistId)) {
                    return ref;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    private int findProtocolDirIndex(File targetDir) {
        if (targetDir == null) {
            return -1;
        } else {
            List<File> dirs = this.listProtocolDirsSorted();

            for(int i = 0; i < dirs.size(); ++i) {
                File dir = dirs.get(i);
                if (dir != null && dir.getAbsolutePath().equals(targetDir.getAbsolutePath())) {
                    return i + 1;
                }
            }

            return -1;
        }
    }

    /**
     * Null arguments become "", so callers can test isEmpty without a null check.
     */
    public static final class VideoMeta {
        public final String codec;
        public final String resolution;

        public VideoMeta(String codec, String resolution) {
            this.codec = codec == null ? "" : codec;
            this.resolution = resolution == null ? "" : resolution;
        }
    }

    /**
     * Returns a 1-based index, or -1 when dirIndex is not positive, the name is empty or nothing
     * matches. The first item whose itemId, name or source file name equals the trimmed name wins.
     * The item fields themselves are not trimmed.
     */
    private int findProtocolItemIndexByName(int dirIndex, String name) {
        if (dirIndex <= 0 || TextUtils.isEmpty(name)) return -1;
        File dirAbs = resolveProtocolDirByIndex(dirIndex);
        PlaylistConfig cfg = ensureProtocolPlaylistForDir(dirAbs);
        if (cfg == null || cfg.items == null) return -1;
        String key = name.trim();
        for (int i = 0; i < cfg.items.size(); i++) {
            PlayItemConfig it = cfg.items.get(i);
            if (it == null) continue;
            if (!key.equals(it.itemId) && !key.equals(it.name) && !key.equals(fileNameFromPath(it.source))) continue;
            return i + 1;
        }
        return -1;
    }

    /**
     * For the first matching item, the type is inferred from the requested itemId, then the item
     * name, then the source file name. The declared type, lowercased, is used only when none of
     * these yields a type. No match gives "".
     */
    private String findProtocolItemTypeByName(int dirIndex, String itemId) {
        if (dirIndex <= 0 || TextUtils.isEmpty(itemId)) return "";
        File dirAbs = resolveProtocolDirByIndex(dirIndex);
        PlaylistConfig cfg = ensureProtocolPlaylistForDir(dirAbs);
        if (cfg == null || cfg.items == null) return "";
        String key = itemId.trim();
        for (PlayItemConfig it : cfg.items) {
            if (it == null) continue;
            if (!key.equals(it.itemId) && !key.equals(it.name) && !key.equals(fileNameFromPath(it.source))) continue;
            String fromId = detectRuntimeMediaTypeFromName(itemId);
            if (!TextUtils.isEmpty(fromId)) return fromId;
            String fromName = detectRuntimeMediaTypeFromName(it.name);
            if (!TextUtils.isEmpty(fromName)) return fromName;
            String fromSource = detectRuntimeMediaTypeFromName(fileNameFromPath(it.source));
            if (!TextUtils.isEmpty(fromSource)) return fromSource;
            return safeStr(toProtocolItemType(it.type), "").toLowerCase(Locale.US);
        }
        return "";
    }

    /**
     * Keys are tried in the order given, and empty values count as absent. Returns null when none
     * is set, while firstNonEmpty returns "".
     */
    private String firstQueryParam(AsyncHttpServerRequest request, String... keys) {
        if (request == null || keys == null) return null;
        for (String key : keys) {
            String value = queryParam(request, key);
            if (!TextUtils.isEmpty(value)) return value;
        }
        return null;
    }

    private String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value;
        }
        return "";
    }

    /**
     * A new SimpleDateFormat is made on each call because that class is not thread-safe. Any
     * failure gives "".
     */
    private String formatProtocolTime(long millis) {
        try {
            return TimeUtils.millis2String(millis, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Negative sizes are clamped to 0 before formatting. If formatting throws, the raw count is
     * returned with "B", e.g. "512B".
     */
    private String formatFileSize(long bytes) {
        try {
            return ConvertUtils.byte2FitMemorySize(Math.max(0L, bytes), 2);
        } catch (Throwable ignored) {
            return bytes + "B";
        }
    }

    /**
     * For example, 1920 and 1080 give "1920x1080". A non-positive side gives "".
     */
    private String formatResolution(int width, int height) {
        if (width <= 0 || height <= 0) return "";
        return width + "x" + height;
    }

    /**
     * Reads only the image header. A missing file or a failed decode leaves {0, 0}, because a
     * negative outWidth or outHeight is clamped.
     */
    private int[] getImageResolution(File file) {
        int[] out = new int[]{0, 0};
        if (file == null || !file.isFile()) return out;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            out[0] = Math.max(0, opts.outWidth);
            out[1] = Math.max(0, opts.outHeight);
        } catch (Throwable ignored) {
        }
        return out;
    }

    private File getActivePlayRootDir() {
        return new File(getActivePlayRootPath());
    }

    private String getActivePlayRootPath() {
        String adRootPath = getActiveAdRootPath();
        // The ad root already ends with a separator, so this names a "ykdplay" subdirectory inside
        // it.
        String playRootPath = adRootPath + "ykdplay";
        return ensureTrailingSeparator(playRootPath);
    }

    /**
     * The suffix match is case-sensitive and url must not be null. An unknown suffix gives "".
     */
    private String getContentTypeByResourceName(String url) {
        if (url.endsWith(".css")) return "text/css;charset=utf-8";
        if (url.endsWith(".js")) return "application/javascript";
        if (url.endsWith(".swf")) return "application/x-shockwave-flash";
        if (url.endsWith(".png")) return "application/x-png";
        if (url.endsWith(".jpg") || url.endsWith(".jpeg")) return "image/jpeg";
        if (url.endsWith(".woff")) return "application/x-font-woff";
        if (url.endsWith(".woff2")) return "font/woff2";
        if (url.endsWith(".ttf")) return "application/x-font-truetype";
        if (url.endsWith(".svg")) return "image/svg+xml";
        if (url.endsWith(".eot")) return "image/vnd.ms-fontobject";
        if (url.endsWith(".mp3")) return "audio/mp3";
        if (url.endsWith(".mp4")) return "video/mpeg4";
        return "";
    }

    /**
     * The canonical key wins over the alias. Missing or unparsable values give 0, and negatives
     * are clamped, e.g. "-3" gives 0 and " 2.5 " gives 2.5.
     */
    private double getPlayItemExtraNumber(PlayItemConfig item, String canonicalKey, String aliasKey) {
        if (item == null || item.extra == null) return 0d;
        String raw = item.extra.get(canonicalKey);
        if (TextUtils.isEmpty(raw)) raw = item.extra.get(aliasKey);
        if (TextUtils.isEmpty(raw)) return 0d;
        try {
            return Math.max(0d, Double.parseDouble(raw.trim()));
        } catch (Throwable ignored) {
            return 0d;
        }
    }

    /**
     * Only JSON and URL-encoded bodies are read; any other body gives null. For JSON, a missing
     * key gives null and non-string values are returned in string form. Exceptions are printed and
     * give null.
     */
    private String getPostParam(AsyncHttpServerRequest request, String key) {
        try {
            AsyncHttpRequestBody<?> body = request.getBody();
            if (body == null) return null;

            if (body instanceof JSONObjectBody) {
                JSONObject json = ((JSONObjectBody) body).get();
                logging.Logger.d("Request Body JSONObjectBody:" + json.toString());
                return json.has(key) ? json.optString(key, null) : null;
            } else if (body instanceof UrlEncodedFormBody) {
                Multimap form = ((UrlEncodedFormBody) body).get();
                logging.Logger.d("Request Body UrlEncodedFormBody:" + body.toString());
                return form.getString(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String firstPostParam(AsyncHttpServerRequest request, String... keys) {
        if (keys == null) return null;
        for (String key : keys) {
            String value = getPostParam(request, key);
            if (!TextUtils.isEmpty(value)) return value;
        }
        return null;
    }

    /**
     * getName is tried first. The fallback reads the Content-Disposition header by reflection, so
     * a Part type without getHeaders simply yields null. Example: form-data; name="file" gives
     * "file".
     */
    private String getMultipartPartName(Part part) {
        if (part == null) return null;
        try {
            String name = part.getName();
            if (name != null) return name;
        } catch (Throwable ignored) {
        }

        try {
            java.lang.reflect.Method headersMethod = part.getClass().getMethod("getHeaders");
            Object headers = headersMethod.invoke(part);
            if (headers != null) {
                java.lang.reflect.Method getMethod = headers.getClass().getMethod("get", String.class);
                Object contentDisposition = getMethod.invoke(headers, "Content-Disposition");
                if (contentDisposition != null) {
                    String cd = String.valueOf(contentDisposition);
                    String key = "name=\"";
                    int start = cd.indexOf(key);
                    if (start >= 0) {
                        int valueStart = start + key.length();
                        int valueEnd = cd.indexOf("\"", valueStart);
                        if (valueEnd > start) return cd.substring(valueStart, valueEnd);
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    private JSONObject getJsonBody(AsyncHttpServerRequest request) {
        AsyncHttpRequestBody<?> body = request == null ? null : request.getBody();
        if (body instanceof JSONObjectBody) {
            return ((JSONObjectBody) body).get();
        }
        return null;
    }

    private boolean generateThumbJpeg(File sourceMedia, File targetJpg, int maxWidth, int maxHeight) {
        try {
            Bitmap bitmap = null;
            String ext = FileUtils.getFileExtension(sourceMedia).toLowerCase(Locale.ROOT);
            if (ImageUtils.isImage(sourceMedia)) {
                // Bounds are decoded first so inSampleSize can be chosen before any pixels are
                // allocated. RGB_565 then uses 2 bytes per pixel instead of 4.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(sourceMedia.getAbsolutePath(), options);
                options.inSampleSize = calcInSampleSize(options, maxWidth, maxHeight);
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFile(sourceMedia.getAbsolutePath(), options);
            } else if (ext.contains("mp4") || ext.contains("mkv") || ext.contains("avi")
                    || ext.contains("mov") || ext.contains("ts")) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(sourceMedia.getAbsolutePath());
                    bitmap = extractNonBlackVideoFrame(retriever);
                } finally {
                    try {
                        retriever.release();
                    } catch (Throwable ignored) {
                    }
                }
            } else {
                return false;
            }
            if (bitmap == null) return false;
            Bitmap out = scaleDownKeepRatio(bitmap, maxWidth, maxHeight);
            // The source bitmap is recycled only when scaling produced a new one. Otherwise out is
            // the same object and is recycled once, in the finally below.
            if (out != bitmap) {
                try {
                    bitmap.recycle();
                } catch (Throwable ignored) {
                }
            }
            File parent = targetJpg.getParentFile();
            if (parent != null) FileUtils.createOrExistsDir(parent);
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(new FileOutputStream(targetJpg));
                out.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    out.recycle();
                } catch (Throwable ignored) {
                }
            }
            // Success is judged by a non-empty output file rather than by the compress result.
            return targetJpg.exists() && targetJpg.length() > 0L;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private File getActiveAdRootDir() {
        return new File(getActiveAdRootPath());
    }

    /**
     * The U-disk root is used only when the last play was flagged as U-disk and its path is an
     * existing directory. Otherwise the external storage ad root is used. Both results end with a
     * separator.
     */
    private String getActiveAdRootPath() {
        String udiskPath = SPUtils.getInstance().getString(Constants.UDISK_PATH, "");
        boolean isUdisk = SPUtils.getInstance().getBoolean(Constants.LAST_PLAY_IS_UDISK, false);
        if (isUdisk && !TextUtils.isEmpty(udiskPath)) {
            String normalized = ensureTrailingSeparator(udiskPath);
            if (FileUtils.isDir(normalized)) return normalized;
        }
        return ensureTrailingSeparator(PathUtils.getExternalStoragePath()
            + File.separator
            + com.velrivio.ykdplayer.utils.Constants.AD_ROOT_DIR);
    }

    /**
     * A hit needs both the path entry and a matching cacheKey, so a stale entry for the same path
     * counts as a miss. Every miss schedules a warmup and returns a placeholder with durationSec 0
     * and empty codec and resolution. Callers must treat 0 as not yet known, not as a zero-length
     * video.
     */
    private CachedVideoInfo getCachedLocalVideoInfo(File file) {
        if (file == null || !file.isFile()) return new CachedVideoInfo("", 0, "", "");
        String cacheKey = buildLocalVideoInfoCacheKey(file);
        String path = file.getAbsolutePath();
        CachedVideoInfo cached = LOCAL_VIDEO_INFO_CACHE.get(path);
        if (cached != null && cacheKey.equals(cached.cacheKey)) return cached;
        scheduleLocalVideoInfoWarmup(file, path, cacheKey);
        return new CachedVideoInfo(cacheKey, 0, "", "");
    }

    private VideoMeta getLocalVideoMeta(File file) {
        if (file == null || !file.isFile()) return new VideoMeta("", "");

        String codec = "";
        String resolution = "";
        // MediaExtractor is tried first. The retriever runs only when the extractor found neither
        // a codec nor a resolution.
        VideoMeta extractorMeta = getLocalVideoMetaByExtractor(file);
        if (!extractorMeta.codec.isEmpty() || !extractorMeta.resolution.isEmpty()) return extractorMeta;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int width = safeParseInt(w);
            int height = safeParseInt(h);

            if (mime != null) {
                String lower = mime.toLowerCase(Locale.US);
                // Known codecs are normalised to H265 or H264, and any other MIME string is kept
                // as it is.
                if (lower.contains("hevc") || lower.contains("h265")) codec = "H265";
                else if (lower.contains("avc") || lower.contains("h264")) codec = "H264";
                else codec = mime;
            }
            resolution = formatResolution(width, height);
            return new VideoMeta(codec, resolution);
        } catch (Throwable ignored) {
            return new VideoMeta("", "");
        } finally {
            try {
                retriever.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns on the first track whose MIME starts with "video/". A missing width or height leaves
     * 0, which formats as an empty resolution.
     */
    private VideoMeta getLocalVideoMetaByExtractor(File file) {
        android.media.MediaExtractor extractor = new android.media.MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            int width = 0;
            int height = 0;
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                android.media.MediaFormat format = extractor.getTrackFormat(i);
                if (format == null) continue;
                String mime = null;
                try {
                    mime = format.getString(android.media.MediaFormat.KEY_MIME);
                } catch (Throwable ignored) {
                }
                if (mime == null) continue;
                String lower = mime.toLowerCase(Locale.US);
                if (!lower.startsWith("video/")) continue;

                // the height is only read when reading the width did not fail
                try {
                    if (format.containsKey(android.media.MediaFormat.KEY_WIDTH)) {
                        width = format.getInteger(android.media.MediaFormat.KEY_WIDTH);
                    }
                    try {
                        if (format.containsKey(android.media.MediaFormat.KEY_HEIGHT)) {
                            height = format.getInteger(android.media.MediaFormat.KEY_HEIGHT);
                        }
                    } catch (Throwable ignored) {
                    }
                } catch (Throwable ignored) {
                }

                String codec = mime;
                if (lower.contains("hevc") || lower.contains("h265")) codec = "H265";
                else if (lower.contains("avc") || lower.contains("h264")) codec = "H264";

                return new VideoMeta(codec, formatResolution(width, height));
            }
            return new VideoMeta("", "");
        } catch (Throwable ignored) {
            return new VideoMeta("", "");
        } finally {
            try {
                extractor.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reads the whole asset in 10 KB chunks and decodes it as UTF-8. An IOException is printed and
     * rethrown, and the stream is always closed.
     */
    private String getLoginContent() throws IOException {
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(getAssets().open("wifi/index.html"));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[10240];
            int read;
            while ((read = stream.read(chunk)) > 0) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String getIndexContent() throws IOException {
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(getAssets().open("wifi/index.html"));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[10240];
            int read;
            while ((read = stream.read(chunk)) > 0) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The preference may hold a string or a legacy boolean. Reading a boolean as a string throws
     * ClassCastException, so that branch rewrites it as "1" or "0" and later reads take the string
     * path. Any other failure stores and returns "0".
     */
    private String getPptChangeAnimationMode(SPUtils spUtils) {
        if (spUtils == null) return "0";
        try {
            String value = spUtils.getString(Constants.SP_PPT_CHANGE_ANIMATION, "0");
            // Only "1" or "true" in any case map to "1". Everything else, including the "0"
            // default, gives "0".
            return ("1".equals(value) || "true".equalsIgnoreCase(value)) ? "1" : "0";
        } catch (ClassCastException ignored) {
            try {
                boolean boolValue = spUtils.getBoolean(Constants.SP_PPT_CHANGE_ANIMATION, false);
                String migrated = boolValue ? "1" : "0";
                spUtils.put(Constants.SP_PPT_CHANGE_ANIMATION, migrated);
                logging.Logger.d("migrated legacy boolean ppt animation preference to string:" + migrated);
                return migrated;
            } catch (Throwable e) {
                spUtils.put(Constants.SP_PPT_CHANGE_ANIMATION, "0");
                return "0";
            }
        }
    }

    private boolean getDisplayWindowEnabled(SPUtils spUtils) {
        // Reads the raw map so that Boolean, Number and String forms are all accepted without a
        // cast failure. A missing or other-typed value gives false. spUtils must not be null here.
        Object raw = spUtils.getAll().get(Constants.SP_ENABLE_DISPLAY_WINDOW);
        if (raw instanceof Boolean) {
            return (Boolean) raw;
        }
        if (raw instanceof Number) {
            return ((Number) raw).intValue() != 0;
        }
        if (raw instanceof String) {
            String value = ((String) raw).trim();
            return "1".equals(value) || "true".equalsIgnoreCase(value);
        }
        return false;
    }

    private int getPptTotalPages(File file) {
        int totalPages = 0;
        try {
            if (file == null || !file.isFile()) return totalPages;
            String itemPath = file.getAbsolutePath();
            int pos = itemPath.lastIndexOf('.');
            if (pos <= 0) return totalPages;
            String baseSvgPath = itemPath.substring(0, pos) + "_svg";
            File svgDir = new File(baseSvgPath);
            if (!svgDir.exists() || !svgDir.isDirectory()) return totalPages;
            // A PAGE_COUNT file holds the page count; otherwise count the page files
            File pageCountFile = new File(svgDir, "PAGE_COUNT");
            String pageCountRaw = MyUtils.readFile2String(pageCountFile);
            int cached = safeParseInt(pageCountRaw);
            if (cached > 0) return cached;
            List<File> svgFiles = FileUtils.listFilesInDirWithFilter(svgDir, FileFilterSwitch.PPT_SVG_PAGES);
            return svgFiles == null ? 0 : svgFiles.size();
        } catch (Throwable ignored) {
        }
        return totalPages;
    }

    private int getProtocolDirIndexFromRequest(AsyncHttpServerRequest request) {
        String indexStr = firstPostParam(request, "playlist_index");
        if (TextUtils.isEmpty(indexStr) && request != null && request.getQuery() != null) {
            indexStr = firstNonEmpty(request.getQuery().getString("playlist_index"));
        }
        return parseIntSafe(indexStr, -1);
    }

    private ProtocolDirSnapshot getProtocolDirSnapshot(boolean forceRefresh) {
        long now = SystemClock.elapsedRealtime();
        ProtocolDirSnapshot cache = protocolDirSnapshot;
        // A snapshot younger than 1.5 s is reused unless a refresh is forced
        if (!forceRefresh && cache != null && (now - cache.createdAtMs) <= PROTOCOL_DIR_CACHE_TTL_MS) {
            return cache;
        }
        synchronized (protocolDirCacheLock) {
            now = SystemClock.elapsedRealtime();
            cache = protocolDirSnapshot;
            if (!forceRefresh && cache != null && (now - cache.createdAtMs) <= PROTOCOL_DIR_CACHE_TTL_MS) {
                return cache;
            }
            cache = buildProtocolDirSnapshot(now);
            protocolDirSnapshot = cache;
            return cache;
        }
    }

    private int getProtocolItemIndexFromQuery(AsyncHttpServerRequest request) {
        if (request == null || request.getQuery() == null) return -1;
        Multimap q = request.getQuery();
        return parseIntSafe(q.getString("index"), -1);
    }

    private int getProtocolItemIndexFromQueryOrSelected(AsyncHttpServerRequest request) {
        int idx = getProtocolItemIndexFromQuery(request);
        if (idx > 0) return idx;

        return SPUtils.getInstance().getInt("sp_protocol_selected_item_index", -1);
    }

    private int getProtocolItemIndexFromRequest(AsyncHttpServerRequest request) {
        return parseIntSafe(firstPostParam(request, "index"), -1);
    }

    private int getProtocolPlaylistIndexFromRequest(AsyncHttpServerRequest request, boolean strict) {
        String indexStr = firstPostParam(request, "playlist_index");
        if (TextUtils.isEmpty(indexStr) && request != null && request.getQuery() != null) {
            indexStr = request.getQuery().getString("playlist_index");
        }
        return parseIntSafe(indexStr, -1);
    }

    private File getProtocolPptFirstSvg(File pptFile) {
        if (pptFile == null || !pptFile.isFile()) return null;
        String itemPath = pptFile.getAbsolutePath();
        int pos = itemPath.lastIndexOf('.');
        if (pos <= 0) return null;
        String baseSvgPath = itemPath.substring(0, pos) + "_svg";
        File svgDir = new File(baseSvgPath);
        File[] files = svgDir.listFiles(FileTypeFilter.PPT_SVG_FILES);
        if (files == null || files.length == 0) return null;
        ArrayList<File> svgList = new ArrayList<>();
        for (File f : files) svgList.add(f);
        svgList.sort(TransferWebService::compareSvgFilesByName);
        return svgList.get(0);
    }

    private File getProtocolStandbyDir() {
        return new File(getActiveAdRootDir(), "standby");
    }

    private File getProtocolStandbyFile() {
        File standbyDir = getProtocolStandbyDir();
        List<File> files = FileUtils.listFilesInDirWithFilter(standbyDir, FileTypeFilter.VISIBLE_STANDBY_FILES);
        if (files == null || files.isEmpty()) return null;
        return files.get(0);
    }

    private File getProtocolThumbCacheFile(File file) {
        String key = EncryptUtils.encryptMD5ToString(file.getAbsolutePath() + "|" + file.lastModified() + "|" + file.length());
        File dir = new File(getCacheDir(), "api_thumbs");
        return new File(dir, key + ".jpg");
    }

    private File getProtocolThumbFailedMarker(File file) {
        return new File(file.getAbsolutePath() + ".fail");
    }

    private int getRequestInt(AsyncHttpServerRequest request, String name1, String name2, int def) {
        String value = firstPostParam(request, name1, name2);
        if (TextUtils.isEmpty(value) && request != null && request.getQuery() != null) {
            value = request.getQuery().getString(name1);
            if (TextUtils.isEmpty(value)) value = request.getQuery().getString(name2);
        }
        return parseIntSafe(value, def);
    }

    private String getSerialBaudrateString(SPUtils spUtils) {
        if (spUtils == null) return "9600";
        try {
            return String.valueOf(spUtils.getInt(Constants.SP_SP_BAUDRATE, 9600));
        } catch (ClassCastException ignored) {
            // Older versions stored the baudrate as a string
            try {
                String raw = spUtils.getString(Constants.SP_SP_BAUDRATE, "9600");
                int migrated = parseIntSafe(raw, 9600);
                spUtils.put(Constants.SP_SP_BAUDRATE, migrated);
                Logger.d("migrated serial baudrate to int:" + migrated);
                return String.valueOf(migrated);
            } catch (Throwable ignored2) {
                spUtils.put(Constants.SP_SP_BAUDRATE, 9600);
                return "9600";
            }
        }
    }

    private String getSerialPortPath(SPUtils spUtils) {
        if (spUtils == null) return "";
        String port = spUtils.getString(Constants.SP_SERIAL_PORT_PATH, "");
        return normalizeSerialPortPath(port);
    }

    private String getSyncMode(SPUtils spUtils) {
        if (spUtils == null) return "0";
        try {
            String raw = spUtils.getString(Constants.IS_MASTER_DEVICE, "0");
            return normalizeSyncMode(raw);
        } catch (ClassCastException ignored) {
            // Older versions stored the sync mode as a boolean
            try {
                boolean old = spUtils.getBoolean(Constants.IS_MASTER_DEVICE, false);
                String migrated = old ? "2" : "0";
                spUtils.put(Constants.IS_MASTER_DEVICE, migrated);
                Logger.d("migrated legacy boolean sync preference to string:" + migrated);
                return migrated;
            } catch (Throwable ignored2) {
                spUtils.put(Constants.IS_MASTER_DEVICE, "0");
                return "0";
            }
        }
    }

    private String getUnauthorizedContent() {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>\u7481\u60e7\ue62c\u93c8\ue045\u5dff\u93c9?/title><style>html,body{height:100%;margin:0;background:#111;color:#fff;font-family:Arial,'Microsoft YaHei',sans-serif;}.page{height:100%;display:flex;align-items:center;justify-content:center;text-align:center;padding:40px;box-sizing:border-box;}.box{max-width:760px;}h1{font-size:54px;margin:0 0 28px;color:#ffdb45;}p{font-size:28px;line-height:1.7;margin:10px 0;}.sub{font-size:22px;color:#bbb;margin-top:26px;}</style></head><body><div class=\"page\"><div class=\"box\"><h1>\u7481\u60e7\ue62c\u93c8\ue045\u5dff\u93c9?/h1><p>\u8930\u64b3\u58a0\u7481\u60e7\ue62c\u93c8\ue044\u756c\u93b4\u612d\u5dff\u93c9\u51ad\ue17b\u7487\u4f75\u20ac?/p><p>\u7f03\u6226\u3009\u7ee0\uff04\u608a\u9286\u4f79\u6783\u6d60\u6735\u7b02\u6d7c\u72ae\u20ac\u4f79\u6331\u93c0\u70ac\u5e36\u9352\u8dfa\u62f0\u7eef\u8364\u7cba\u7481\u5267\u7586\u93c6\u5099\u7b09\u9359\ue21c\u6564\u9286?/p><p class=\"sub\">\u7487\u75af\u4ec8\u7eef\u8364\ue178\u941e\u55d7\u61b3\u7039\u5c7e\u579a\u93ba\u581f\u6f48\u935a\u5ea1\u5540\u9352\u950b\u67ca\u59dd\u3089\u3009\u95c8\ue76c\u20ac?/p></div></div></body></html>";
    }

    private List<MyUtils.UrlJsonItem> getUrlJsonItems(File adDir) {
        List<MyUtils.UrlJsonItem> items = new ArrayList<>();
        if (adDir == null || !adDir.isDirectory()) return items;
        try {
            List<MyUtils.UrlJsonItem> parsed = MyUtils.readUrlJsonItemsFromDir(adDir);
            return parsed == null ? new ArrayList<>() : parsed;
        } catch (Throwable e) {
            Logger.d("TransferWebService getUrlJsonItems parse error: " + e.getMessage());
            return new ArrayList<>();
        }
    }


    private void handleDeleteMediaFile(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String action) {
        if (!checkApiAuth(request, response, action)) return;
        try {
            String fileId = extractMediaFileId(request.getPath());
            File file = resolveMediaFileId(fileId);
            if (file == null || !file.isFile()) {
                sendApiError(response, 404, action, "file not found");
                return;
            }
            File disabledMarker = new File(file.getAbsolutePath() + ".disabled");
            boolean deleted = FileUtils.delete(file);
            if (disabledMarker.exists()) FileUtils.delete(disabledMarker);
            if (!deleted) {
                sendApiError(response, 500, action, "delete failed");
                return;
            }
            syncProtocolPlaylistForMediaFile(file);
            invalidateProtocolDirCache("media_delete");
            sendApiSuccessMessage(response, action, "ok");
        } catch (Exception e) {
            sendApiError(response, 500, action, e.getMessage());
        }
    }

    private void handleDeletePlayItem(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String action) {
        if (!checkApiAuth(request, response, action)) return;
        try {
            String itemId = extractPathSegment(request.getPath(), "/api/playitems/", null);
            int slash = itemId.indexOf('/');
            if (slash >= 0) itemId = itemId.substring(0, slash);
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            PlaylistConfig playlist = findPlaylistContainingItem(repository, itemId);
            PlayItemConfig item = findItem(playlist, itemId);
            if (playlist == null || item == null) {
                sendApiError(response, 404, action, "item not found");
                return;
            }
            playlist.items.remove(item);
            repository.savePlaylist(playlist);
            invalidateProtocolDirCache("playitem_delete");
            sendApiSuccessMessage(response, action, "ok");
        } catch (Exception e) {
            sendApiError(response, 500, action, e.getMessage());
        }
    }

    private void handleDeletePlaylist(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String action) {
        if (!checkApiAuth(request, response, action)) return;
        try {
            String playlistId = extractPathSegment(request.getPath(), "/api/playlists/", null);
            int slash = playlistId.indexOf('/');
            if (slash >= 0) playlistId = playlistId.substring(0, slash);
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            File playRootDir = getActivePlayRootDir();
            File playlistDir = new File(playRootDir, playlistId);
            if (TextUtils.isEmpty(playlistId) || !isStrictChildOf(playRootDir, playlistDir)) {
                sendApiError(response, 400, action, "invalid playlist id");
                return;
            }
            if (!playlistDir.exists() && repository.loadPlaylist(playlistId) == null) {
                sendApiError(response, 404, action, "playlist not found");
                return;
            }
            if (playlistDir.isDirectory()) {
                List<File> mediaFiles = listProtocolMediaFilesBlockingDirDelete(playlistDir);
                if (!mediaFiles.isEmpty()) {
                    sendApiError(response, 409, action, "playlist contains media files");
                    return;
                }
            }
            if (playlistDir.exists() && !FileUtils.delete(playlistDir)) {
                sendApiError(response, 500, action, "delete playlist dir failed");
                return;
            }
            if (!repository.deletePlaylistConfigOnly(playlistId)) {
                sendApiError(response, 500, action, "delete playlist config failed");
                return;
            }
            repository.syncAllPlaylistsWithMediaDirs();
            invalidateProtocolDirCache("playlist_delete");
            postWebControlOrder("stop");
            sendApiSuccessMessage(response, action, "ok");
        } catch (Exception e) {
            sendApiError(response, 500, action, e.getMessage());
        }
    }

    private boolean isStrictChildOf(File baseDir, File child) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String childPath = child.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return childPath.startsWith(prefix) && childPath.length() > prefix.length();
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private void handleDuplicatePlaylist(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String action) {
        if (!checkApiAuth(request, response, action)) return;
        try {
            String playlistId = extractPathSegment(request.getPath(), "/api/playlists/", "/duplicate");
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            PlaylistConfig playlist = repository.loadPlaylist(playlistId);
            if (playlist == null) {
                sendApiError(response, 404, action, "playlist not found");
                return;
            }
            String newPlaylistId = "pl_" + System.currentTimeMillis();
            String name = safeStr(getPostParam(request, "name"), safeStr(playlist.name, playlistId) + "_1");
            PlaylistConfig newPlaylist = repository.duplicatePlaylist(playlistId, newPlaylistId, name);
            invalidateProtocolDirCache("playlist_duplicate");
            JSONObject data = new JSONObject();
            data.put("playlist", buildPlaylistJson(repository, newPlaylist, repository.loadIndex(), -1));
            sendApiSuccess(response, action, data);
        } catch (Exception e) {
            sendApiError(response, 500, action, e.getMessage());
        }
    }

    private void handleMaskPictureUpload(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String action) {
        AtomicBoolean writeFailed = new AtomicBoolean(false);
        AtomicReference<String> errorMessage = new AtomicReference<>("");
        AtomicBoolean fileReceived = new AtomicBoolean(false);

        File tempFile = null;
        FileOutputStream os = null;
        FileChannel channel = null;

        try {
            MultipartFormDataBody body = (MultipartFormDataBody) request.getBody();
            tempFile = File.createTempFile("mask_picture_", ".tmp", getCacheDir());
            os = new FileOutputStream(tempFile);
            channel = os.getChannel();

            FileChannel finalChannel = channel;
            body.setMultipartCallback(new UploadPartHandler(
                    fileReceived,
                    body,
                    finalChannel,
                    writeFailed,
                    errorMessage
            ));

            FileOutputStream finalOs = os;
            File finalTempFile = tempFile;
            request.setEndCallback(ex ->
                    onMaskPictureUploadEnd(finalChannel, finalOs, finalTempFile, response, action, writeFailed, errorMessage, fileReceived, ex)
            );

        } catch (Throwable e) {
            closeQuietly(channel);
            closeQuietly(os);
            if (tempFile != null) FileUtils.delete(tempFile);
            sendApiError(response, 500, action, e.getMessage());
        }
    }

    private void handleMediaEnabled(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String action) {
        if (!checkApiAuth(request, response, action)) return;
        try {
            String fileId = extractMediaFileId(request.getPath());
            File file = resolveMediaFileId(fileId);
            if (file == null || !file.isFile()) {
                sendApiError(response, 404, action, "file not found");
                return;
            }
            boolean enabled = !"false".equalsIgnoreCase(getPostParam(request, "enabled"))
                    && !"false".equalsIgnoreCase(getPostParam(request, "enable"));
            // A ".disabled" marker next to the media file turns it off
            File disabledMarker = new File(file.getAbsolutePath() + ".disabled");
            if (enabled) {
                if (disabledMarker.exists()) FileUtils.delete(disabledMarker);
            } else {
                if (!disabledMarker.exists()) {
                    File parent = disabledMarker.getParentFile();
                    if (parent != null && !parent.exists()) parent.mkdirs();
                    new FileOutputStream(disabledMarker).close();
                }
            }
            invalidateProtocolDirCache("media_enabled");
            JSONObject data = new JSONObject();
            data.put("file", buildMediaFileJson(getActiveAdRootDir(), file));
            sendApiSuccess(response, action, data);
        } catch (Exception e) {
            sendApiError(response, 500, action, e.getMessage());
        }
    }

    private void handleMediaStream(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String action) {
        if (!checkApiAuth(request, response, action)) return;
        try {
            String fileId = extractMediaFileId(request.getPath());
            File file = resolveMediaFileId(fileId);
            if (file == null || !file.isFile()) {
                response.code(404).end();
                return;
            }
            String ct = getContentTypeByResourceName(file.getName());
            if (!TextUtils.isEmpty(ct)) response.setContentType(ct);
            FileInputStream is = new FileInputStream(file);
            response.sendStream(is, is.available());
        } catch (Exception e) {
            response.code(500).send(e.getMessage());
        }
    }

    private void handleMediaUpload(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String action) {
        if (!checkApiAuth(request, response, action)) return;
        File[] tempFile = new File[1];
        FileOutputStream[] os = new FileOutputStream[1];
        FileChannel[] channel = new FileChannel[1];
        AtomicBoolean writeFailed = new AtomicBoolean(false);
        AtomicReference<String> errorMessage = new AtomicReference<>("");
        String[] targetPath = new String[]{"ykdplay"};
        String[] uploadedFileName = new String[1];
        try {
            MultipartFormDataBody body = (MultipartFormDataBody) request.getBody();
            tempFile[0] = File.createTempFile("media_upload_", ".tmp", getCacheDir());
            os[0] = new FileOutputStream(tempFile[0]);
            channel[0] = os[0].getChannel();
            body.setMultipartCallback(new UploadPartForwarder(this,
                    uploadedFileName, body, channel, writeFailed, errorMessage, targetPath));
            request.setEndCallback(ex -> onMediaUploadEnd(channel, os, tempFile, response, action,
                    writeFailed, errorMessage, targetPath, uploadedFileName, ex));
        } catch (Exception e) {
            closeQuietly(channel[0]);
            closeQuietly(os[0]);
            FileUtils.delete(tempFile[0]);
            sendApiError(response, 500, action, e.getMessage());
        }
    }

    /**
     * Handles settings actions posted from the web page. Each branch stores the value first and
     * then posts the event, so listeners read the new value. Unknown actions are ignored, and no
     * branch writes a response.
     */
    private void handlePlayControlAction(AsyncHttpServerRequest request) {
        // The action is taken from "action" and falls back to "name".
        String action = safeStr(getPostParam(request, "action"), getPostParam(request, "name"));

        SPUtils sp = SPUtils.getInstance();
        if ("set_machine_sync_status".equals(action)) {
            // A missing flag counts as "0". The preference stores the normalised mode, but the
            // event carries the raw request value.
            String synchStatus = safeStr(getPostParam(request, "isMainSyncDevice"), "0");
            SPUtils.getInstance().put(Constants.IS_MASTER_DEVICE, normalizeSyncMode(synchStatus));
            EventBus.getDefault().post(new AdPlayerEvent("tag_set_machine_sync_status", synchStatus));
            return;
        }
        if ("set_machine_stay_status".equals(action)) {
            String stayStatus = getPostParam(request, "isMachineStayStatus");
            putStartupAutoPlayFromStayParam(stayStatus);
            EventBus.getDefault().post(new AdPlayerEvent("tag_set_machine_stay_status"));
            return;
        }
        if ("set_video_video_shuffle_mode".equals(action)) {
            String shuffle = getPostParam(request, "isVideoShuffleMode");
            putBoolIfPresent(sp, Constants.SP_SHUFFLE_MODE_ENABLED, shuffle);
            EventBus.getDefault().post(new AdPlayerEvent("tag_set_video_shuffle_mode"));
            return;
        }
        if ("set_video_scale_status".equals(action)) {
            String scale = getPostParam(request, "isVideoScaleStatus");
            putBoolIfPresent(sp, Constants.SP_VIDEO_SCALE, scale);
            EventBus.getDefault().post(new AdPlayerEvent("tag_set_video_scale_status"));
            return;
        }
        if ("set_file_pre_next_repeat".equals(action)) {
            String v = getPostParam(request, "isFilePreNextRepeat");
            putBoolIfPresent(sp, Constants.SP_FILE_PRE_NEXT_REPEAT, v);
            EventBus.getDefault().post(new AdPlayerEvent("tag_set_file_pre_next_repeat"));
            return;
        }
        if ("set_ppt_pre_next_repeat".equals(action)) {
            String v = getPostParam(request, "isPptPreNextRepeat");
            putBoolIfPresent(sp, Constants.SP_PPT_PRE_NEXT_REPEAT, v);
            EventBus.getDefault().post(new AdPlayerEvent("tag_set_ppt_pre_next_repeat"));
            return;
        }
        if ("set_passthrough_mode".equals(action)) {
            String v = getPostParam(request, "passthrough_mode");
            putStringIfPresent(sp, Constants.SP_PASSTHROUGH_MODE, v);
            EventBus.getDefault().post(new AdPlayerEvent("tag_to_change_passthrough_mode"));
            return;
        }
        if ("set_show_mask_picture".equals(action)) {
            String v = getPostParam(request, "isShowMaskPicture");
            putBoolIfPresent(sp, Constants.SP_MASK_PICTURE, v);
            EventBus.getDefault().post(new AdPlayerEvent("tag_set_mask_picture_status"));
        }
    }

    private void handlePlayItemOrder(AsyncHttpServerRequest request,
                                     AsyncHttpServerResponse response,
                                     String requestTag) {
        if (!checkApiAuth(request, response, requestTag)) return;
        try {
            // The playlist id is the path text between "/api/playlists/" and "/items/order".
            String playlistId = extractPathSegment(request.getPath(), "/api/playlists/", "/items/order");
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            PlaylistConfig playlist = repository.loadPlaylist(playlistId);
            List<String> itemIds = readStringArray(request, "itemIds");
            // The lengths must match exactly. Together with the per-id lookup below, the request
            // has to name as many ids as the playlist holds. A missing playlist is reported as
            // 400, not 404.
            if (playlist == null || playlist.items == null || itemIds.isEmpty() || itemIds.size() != playlist.items.size()) {
                sendApiError(response, 400, requestTag, "itemIds must contain all items");
                return;
            }
            ArrayList<PlayItemConfig> ordered = new ArrayList<>();
            for (String itemId : itemIds) {
                PlayItemConfig item = findItem(playlist, itemId);
                if (item == null) {
                    sendApiError(response, 400, requestTag, "unknown itemId: " + itemId);
                    return;
                }
                ordered.add(item);
            }
            // The list is replaced only after every id has resolved, so a rejected request leaves
            // the saved order untouched.
            playlist.items = ordered;
            repository.savePlaylist(playlist);
            // The cache is cleared only after a save, so later directory listings reflect the new
            // order.
            invalidateProtocolDirCache("playitem_order");
            sendApiSuccess(response, requestTag, buildPlaylistItemsJson(playlist));
        } catch (Exception e) {
            sendApiError(response, 500, requestTag, e.getMessage());
        }
    }

    private void handlePlaylistOrder(AsyncHttpServerRequest request,
                                     AsyncHttpServerResponse response,
                                     String requestTag) {
        if (!checkApiAuth(request, response, requestTag)) return;
        try {
            List<String> playlistIds = readStringArray(request, "playlistIds");
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            PlaylistIndex index = repository.loadIndex();
            // The list must name exactly as many playlists as the index holds, and each one must
            // resolve below.
            if (playlistIds.isEmpty() || index == null || index.playlists == null || playlistIds.size() != index.playlists.size()) {
                sendApiError(response, 400, requestTag, "playlistIds must contain all playlists");
                return;
            }
            ArrayList<PlaylistRef> ordered = new ArrayList<>();
            for (int i = 0; i < playlistIds.size(); i++) {
                PlaylistRef ref = findPlaylistRef(index, playlistIds.get(i));
                if (ref == null) {
                    sendApiError(response, 400, requestTag, "unknown playlistId: " + playlistIds.get(i));
                    return;
                }
                // sortOrder is rewritten as the 1-based position in the request, so the first id
                // gets 1.
                ref.sortOrder = i + 1;
                ordered.add(ref);
            }
            // Order is kept both by list position and by sortOrder, and the two agree after this
            // step.
            index.playlists = ordered;
            repository.saveIndex(index);
            invalidateProtocolDirCache("playlist_order");
            sendApiSuccess(response, requestTag, buildPlaylistsJson());
        } catch (Exception e) {
            sendApiError(response, 500, requestTag, e.getMessage());
        }
    }

    private void handleProtocolAdvancedItemAdd(AsyncHttpServerRequest request,
                                               AsyncHttpServerResponse response,
                                               String requestTag) {
        if (!checkApiAuth(request, response, requestTag)) return;
        try {
            File dir = resolveProtocolDirFromRequest(request);
            if (dir == null) {
                sendApiError(response, 404, requestTag, "dir not found");
                return;
            }
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            // The playlist config is synced with the directory's contents before it is changed,
            // and the synced copy is what gets saved.
            PlaylistConfig playlist = repository.syncPlaylistWithDirectory(dir.getName());
            if (playlist == null) {
                sendApiError(response, 404, requestTag, "dir config not found");
                return;
            }
            // A null item list is replaced with an empty one so the insert below has a list to
            // use.
            if (playlist.items == null) {
                playlist.items = new ArrayList<>();
            }
            PlayItemType type = parseAdvancedPlayItemType(firstPostParam(request, "type", "item_type"));
            if (type == null) {
                sendApiError(response, 400, requestTag, "invalid advanced item type");
                return;
            }
            PlayItemConfig item = new PlayItemConfig();
            item.type = type;
            item.itemId = toAdvancedProtocolType(type) + "_" + System.currentTimeMillis();
            item.name = safeStr(firstPostParam(request, "name", "customName"), toAdvancedProtocolType(type));
            item.enabled = parseProtocolBoolean(firstPostParam(request, "enable", "enabled"), true);
            // The patch is applied before the item is inserted, so it runs while the item is not
            // yet in playlist.items.
            applyProtocolAdvancedItemPatch(request, playlist, item);
            int sortOrder = parseIntSafe(firstPostParam(request, "sort_order"), playlist.items.size() + 1);
            // Converts the 1-based sort_order to a list index clamped to 0..size. With 3 items, 0
            // or a negative value gives 0, and 10 gives 3. The default, size + 1, appends.
            int insertIndex = Math.max(0, Math.min(playlist.items.size(), sortOrder - 1));
            playlist.items.add(insertIndex, item);
            // If saving fails, the item stays in the in-memory list but nothing is written and the
            // client gets a 500.
            if (!repository.savePlaylist(playlist)) {
                sendApiError(response, 500, requestTag, "save playlist failed");
                return;
            }
            JSONObject data = new JSONObject();
            data.put("added", true);
            // indexOf + 1 reports the item's final 1-based position after the clamped insert.
            data.put("item", buildProtocolAdvancedItemJson(playlist, item, playlist.items.indexOf(item) + 1));
            sendApiSuccess(response, requestTag, data);
        } catch (Exception e) {
            sendApiError(response, 500, requestTag, e.getMessage());
        }
    }

    private void handleProtocolAdvancedItemConfig(AsyncHttpServerRequest request,
                                                  AsyncHttpServerResponse response,
                                                  String requestTag) {
        if (!checkApiAuth(request, response, requestTag)) return;
        try {
            File dir = resolveProtocolDirFromRequest(request);
            if (dir == null) {
                sendApiError(response, 404, requestTag, "dir not found");
                return;
            }
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            PlaylistConfig playlist = repository.syncPlaylistWithDirectory(dir.getName());
            PlayItemConfig item = findAdvancedItemByIndex(playlist, getProtocolItemIndexFromRequest(request));
            if (item == null) {
                sendApiError(response, 404, requestTag, "advanced item not found");
                return;
            }
            PlayItemType newType = parseAdvancedPlayItemType(firstPostParam(request, "type", "item_type"));
            // An absent or unrecognised type leaves the current type unchanged, whereas adding an
            // item rejects it with 400.
            if (newType != null) {
                item.type = newType;
            }
            applyProtocolAdvancedItemPatch(request, playlist, item);
            repository.savePlaylist(playlist);
            JSONObject data = new JSONObject();
            data.put("updated", true);
            data.put("item", buildProtocolAdvancedItemJson(playlist, item, playlist.items.indexOf(item) + 1));
            sendApiSuccess(response, requestTag, data);
        } catch (Exception e) {
            sendApiError(response, 500, requestTag, e.getMessage());
        }
    }

    private void handleProtocolAdvancedItemDelete(AsyncHttpServerRequest request,
                                                  AsyncHttpServerResponse response,
                                                  String requestTag) {
        if (!checkApiAuth(request, response, requestTag)) return;
        try {
            File dir = resolveProtocolDirFromRequest(request);
            if (dir == null) {
                sendApiError(response, 404, requestTag, "dir not found");
                return;
            }
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            PlaylistConfig playlist = repository.syncPlaylistWithDirectory(dir.getName());
            PlayItemConfig item = findAdvancedItemByIndex(playlist, getProtocolItemIndexFromRequest(request));
            if (item == null) {
                sendApiError(response, 404, requestTag, "advanced item not found");
                return;
            }
            // Removes the exact object returned by findAdvancedItemByIndex from the synced
            // playlist.
            playlist.items.remove(item);
            repository.savePlaylist(playlist);
            JSONObject data = new JSONObject();
            data.put("deleted", true);
            sendApiSuccess(response, requestTag, data);
        } catch (Exception e) {
            sendApiError(response, 500, requestTag, e.getMessage());
        }
    }

    private void handleProtocolAdvancedItemReorder(AsyncHttpServerRequest request,
                                                   AsyncHttpServerResponse response,
                                                   String requestTag) {
        if (!checkApiAuth(request, response, requestTag)) return;
        try {
            File dir = resolveProtocolDirFromRequest(request);
            if (dir == null) {
                sendApiError(response, 404, requestTag, "dir not found");
                return;
            }
            JSONObject body = getJsonBody(request);
            JSONArray updates = body != null ? body.optJSONArray("items") : null;
            // A body with no items array, or an empty one, is rejected before the playlist is
            // loaded.
            if (updates == null || updates.length() == 0) {
                sendApiError(response, 400, requestTag, "missing items");
                return;
            }
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            PlaylistConfig playlist = repository.syncPlaylistWithDirectory(dir.getName());
            if (playlist == null || playlist.items == null) {
                sendApiError(response, 404, requestTag, "dir config not found");
                return;
            }
            // Pull the requested items out first, then insert each at its target position
            ArrayList<PlayItemConfig> working = new ArrayList<>(playlist.items);
            ArrayList<PlayItemConfig> selected = new ArrayList<>();
            ArrayList<Integer> targetSortOrders = new ArrayList<>();
            for (int i = 0; i < updates.length(); i++) {
                JSONObject update = updates.optJSONObject(i);
                if (update == null) continue;
                // Indexes are looked up in the unmodified playlist, not in working, so every index
                // refers to positions before any item was moved. Entries that are not objects,
                // unknown indexes and repeats of an already selected item are skipped.
                PlayItemConfig item = findAdvancedItemByIndex(playlist, update.optInt("index", -1));
                if (item == null || selected.contains(item)) continue;
                selected.add(item);
                // With no sort_order, the target is the entry's position in the request array (i +
                // 1), skipped entries included. Values below 1 become 1.
                targetSortOrders.add(Math.max(1, update.optInt("sort_order", i + 1)));
                working.remove(item);
            }
            // Items are inserted in selection order, so a later insert can push an earlier one
            // back by one place. A target past the end appends: with 3 items left in working,
            // sort_order 10 gives index 3.
            for (int i = 0; i < selected.size(); i++) {
                int desiredIndex = Math.max(0, Math.min(working.size(), targetSortOrders.get(i) - 1));
                working.add(desiredIndex, selected.get(i));
            }
            playlist.items = working;
            repository.savePlaylist(playlist);
            JSONObject data = buildProtocolAdvancedItemsJson(dir, playlist);
            data.put("updated", true);
            sendApiSuccess(response, requestTag, data);
        } catch (Exception e) {
            sendApiError(response, 500, requestTag, e.getMessage());
        }
    }

    private void handleProtocolAnalogGainGet(AsyncHttpServerRequest request,
                                             AsyncHttpServerResponse response,
                                             String requestTag) {
        if (!checkApiAuth(request, response, requestTag)) return;
        try {
            JSONObject data = new JSONObject();
            // Gain is stored and returned as a string, defaulting to "0".
            data.put("gain", SPUtils.getInstance().getString("sp_analog_gain", "0"));
            sendApiSuccess(response, requestTag, data);
        } catch (Exception e) {
            sendApiError(response, 500, requestTag, e.getMessage());
        }
    }

    private void handleProtocolAnalogGainSet(AsyncHttpServerRequest request,
                                             AsyncHttpServerResponse response,
                                             String requestTag) {
        if (!checkApiAuth(request, response, requestTag)) return;
        // The reply comes from the getter, so it shows the stored value after the write.
        // checkApiAuth runs again inside it.
        putStringIfPresent(SPUtils.getInstance(), "sp_analog_gain", firstPostParam(request, "gain", "value"));
        handleProtocolAnalogGainGet(request, response, requestTag);
    }

    private void handleProtocolAudioOutputMode(AsyncHttpServerRequest request,
                                               AsyncHttpServerResponse response,
                                               String requestTag) {
        if (!checkApiAuth(request, response, requestTag)) return;
        try {
            // With none of the three keys present, an empty mode is passed to AudioOutputClient.
            String mode = safeStr(firstPostParam(request, "mode", "outputmode", "passthroughMode"), "");
            sendApiSuccess(response, requestTag, AudioOutputClient.setOutputMode(mode, "http_protocol"));
        } catch (Exception e) {
            sendApiError(response, 500, requestTag, e.getMessage());
        }
    }

    private void handleProtocolAudioReapply(AsyncHttpServerRequest request,
                                            AsyncHttpServerResponse response,
                                            String requestTag) {
        if (!checkApiAuth(request, response, requestTag)) return;
        try {
            sendApiSuccess(response, requestTag, AudioOutputClient.reapply("http_protocol"));
        } catch (Exception e) {
            sendApiError(response, 500, requestTag, e.getMessage());
        }
    }

    private void handleProtocolAudioStatus(AsyncHttpServerRequest request,
                                           AsyncHttpServerResponse response,
                                           String requestTag) {
        if (!checkApiAuth(request, response, requestTag)) return;
        try {
            AudioOutputClient.AudioStatus status = AudioOutputClient.getStatus();
            JSONObject data = new JSONObject();
            data.put("savedMode", status.savedMode);
            data.put("appliedMode", status.appliedMode);
            data.put("lastApplySuccess", status.lastApplySuccess);
            data.put("lastApplyMessage", status.lastApplyMessage);
            sendApiSuccess(response, requestTag, data);
        } catch (Exception e) {
            sendApiError(response, 500, requestTag, e.getMessage());
        }
    }

    private void handleProtocolChangeLoginPass(AsyncHttpServerRequest request,
                                               AsyncHttpServerResponse response,
                                               String requestTag) {
        // Uses device auth, not checkApiAuth. The reply is a bare changeState object sent with
        // response.send, not the sendApiSuccess envelope.
        if (!checkDeviceAuthForWeb(response, requestTag)) return;
        String oldPass = safeStr(firstPostParam(request, "old_pass", "old_password", "oldPassword"), "");
        String newPass = safeStr(firstPostParam(request, "new_pass", "new_password", "newPassword"), "");
        // An empty new password is rejected before the old one is compared.
        if (TextUtils.isEmpty(newPass)) {
            sendApiError(response, 400, requestTag, "missing new password");
            return;
        }
        // With no stored password, the old password is compared against "admin".
        String currentPass = SPUtils.getInstance().getString(Constants.SP_WEB_LOGIN_PASSWORD, "admin");
        // A wrong old password is not an error status. The client gets changeState "0" and the
        // stored value is unchanged.
        if (!oldPass.equals(currentPass)) {
            try {
                JSONObject data = new JSONObject();
                data.put("changeState", "0");
                response.send(requestTag, data.toString());
            } catch (Exception e) {
                sendApiError(response, 500, requestTag, e.getMessage());
            }
            return;
        }
        SPUtils.getInstance().put(Constants.SP_WEB_LOGIN_PASSWORD, newPass);
        try {
            JSONObject data = new JSONObject();
            data.put("changeState", "1");
            response.send(requestTag, data.toString());
        } catch (Exception e) {
            sendApiError(response, 500, requestTag, e.getMessage());
        }
    }

    private void handleProtocolColorSpaceSet(AsyncHttpServerRequest request,
                                             AsyncHttpServerResponse response,
                                             String requestTag) {
        if (!checkApiAuth(request, response, requestTag)) return;
        try {
            DeviceConfigRouter.saveYkdSettingColorSpace(safeStr(firstPostParam(request, "color_space", "colorSpace"), ""));
            // The reply is the display status, built after the colour space has been saved.
            handleProtocolDisplayStatus(request, response, requestTag);
        } catch (Exception e) {
            sendApiError(response, 500, requestTag, e.getMessage());
        }
    }

    private void handleProtocolCurrentMediaProgress(AsyncHttpServerRequest request,
                                                    AsyncHttpServerResponse response,
                                                    String requestTag) {
        if (!checkApiAuth(request, response, requestTag)) return;
        try {
            JSONObject data = new JSONObject();
            // Local copy of the field, so every value below comes from the same bean even if the
            // field is replaced meanwhile.
            ApiRuntimeStatusBean apiRuntimeStatusBean = this.apiRuntimeStatusBean;
            long positionMs = apiRuntimeStatusBean != null ? Math.max(0L, apiRuntimeStatusBean.getPositionMs()) : 0L;
            long durationMs = apiRuntimeStatusBean != null ? Math.max(0L, apiRuntimeStatusBean.getDurationMs()) : 0L;
            data.put("position_ms", positionMs);
            data.put("duration_ms", durationMs);
            // Ratio is clamped to 0..1. For example, 30000 of 120000 ms gives 0.25, a position
            // past the duration gives 1, and a zero duration gives 0 with no division.
            data.put("progress", durationMs > 0L ? Math.max(0D, Math.min(1D, positionMs / (double) durationMs)) : 0D);
            data.put("file_name", apiRuntimeStatusBean != null ? safeStr(apiRuntimeStatusBean.getFileNameDisplay(), "") : "");
            data.put("ppt_page", apiRuntimeStatusBean != null ? Math.max(0, apiRuntimeStatusBean.getPptPage()) : 0);
            data.put("ppt_total", apiRuntimeStatusBean != null ? Math.max(0, apiRuntimeStatusBean.getPptTotal()) : 0);
            sendApiSuccess(response, requestTag, data);
        } catch (Exception e) {
            sendApiError(response, 500, requestTag, e.getMessage());
        }
    }

    private void handleProtocolDeviceNameGet(AsyncHttpServerRequest request,
                                             AsyncHttpServerResponse response,
                                             String requestTag) {
        if (!checkApiAuth(request, response, requestTag)) return;
        try {
            JSONObject data = new JSONObject();
            data.put("device_name", SPUtils.getInstance().getString(Constants.SP_DEVICE_NAME, ""));
            // Throwable is caught so that a failure reading the system-side name still returns
            // device_name alone.
            try {
                data.put("ykdsetting_device_name", DeviceConfigRouter.getB905DeviceName());
            } catch (Throwable ignored) {
            }
            sendApiSuccess(response, requestTag, data);
        } catch (Exception e) {
            sendApiError(response, 500, requestTag, e.getMessage());
        }
    }

    private void handleProtocolDeviceNameSet(AsyncHttpServerRequest request,
                                             AsyncHttpServerResponse response,
                                             String requestTag) {
        if (!checkApiAuth(request, response, requestTag)) return;
        try {
            String deviceName = safeStr(firstPostParam(request, "device_name", "deviceName", "name"), "");
            SPUtils.getInstance().put(Constants.SP_DEVICE_NAME, deviceName);
            // The second copy of the name is written only on the ykdsetting system family. The app
            // preference is always written.
            if (DeviceConfigRouter.isYkdSettingSystemFamily()) {
                DeviceConfigRouter.saveB905DeviceName(deviceName);
            }
            // Replies with the get handler's output, so the client sees both names as stored.
            handleProtocolDeviceNameGet(request, response, requestTag);
        } catch (Exception e) {
            sendApiError(response, 500, requestTag, e.getMessage());
        }
    }

    private void handleProtocolDirAdd(AsyncHttpServerRequest request,
                                      AsyncHttpServerResponse response,
                                      String requestTag) {
        if (!checkApiAuth(request, response, requestTag)) return;
        try {
            String inputName = firstPostParam(request, "name");
            // A missing or empty name falls back to nextProtocolDirName(). Trimming happens
            // afterwards, so a name of only spaces becomes "" and is left to
            // isValidProtocolDirName.
            String dirName = TextUtils.isEmpty(inputName) ? nextProtocolDirName() : inputName;
            dirName = dirName.trim();
            if (!isValidProtocolDirName(dirName)) {
                sendApiError(response, 400, requestTag, "invalid name");
                return;
            }
            File root = new File(getActiveAdRootDir(), "ykdplay");
            File dir = new File(root, dirName);
            // An existing directory gives 409 before anything is created.
            if (dir.exists()) {
                sendApiError(response, 409, requestTag, "dir already exists");
                return;
            }
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            PlaylistConfig playlist = repository.createPlaylist(dirName, dirName);
            // Success requires both a playlist object and the directory actually existing under
            // ykdplay.
            if (playlist == null || !dir.isDirectory()) {
                sendApiError(response, 500, requestTag, "create dir failed");
                return;
            }
            // Media directories are synced and the directory cache is cleared before
            // findProtocolDirIndex runs for the new directory.
            repository.syncAllPlaylistsWithMediaDirs();
            invalidateProtocolDirCache("dir_add");
            JSONObject data = new JSONObject();
            data.put("created", true);
            data.put("playlist_index", findProtocolDirIndex(dir));
            data.put("name", dir.getName());
            data.put("name_alias", safeStr(playlist.name, dir.getName()));
            sendApiSuccess(response, requestTag, data);
        } catch (Exception e) {
            sendApiError(response, 500, requestTag, e.getMessage());
        }
    }

    private void handleProtocolDirConfig(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String apiPath) {
        if (!this.checkApiAuth(request, response, apiPath)) return;
        try {
            File dir = this.resolveProtocolDirFromRequest(request);
            if (dir == null) {
                this.sendApiError(response, 404, apiPath, "dir not found");
                return;
            }

            PlaylistConfigRepository repository = new PlaylistConfigRepository(this.getActiveAdRootDir());
            PlaylistConfig config = repository.syncPlaylistWithDirectory(dir.getName());
            if (config == null) {
                this.sendApiError(response, 404, apiPath, "dir config not found");
                return;
            }

            String alias = this.firstPostParam(request, new String[]{"name_alias", "alias", "name"});
            if (alias != null) {
                if (TextUtils.isEmpty(alias)) {
                    alias = dir.getName();
                }

                config.name = alias;
                repository.renamePlaylist(config.playlistId, alias);
            }

            String repeatMode = this.firstPostParam(request, new String[]{"repeatMode", "repeat_mode", "loopMode", "loop_mode"});
            String loop = this.firstPostParam(request, new String[]{"loop", "loopPlayback"});
            if (!TextUtils.isEmpty(repeatMode)) {
                boolean loopEnabled = "loop".equalsIgnoreCase(repeatMode) || "list_loop".equalsIgnoreCase(repeatMode) || "LIST_LOOP".equals(repeatMode);
                config.loopMode = loopEnabled ? ConfigLoopMode.LIST_LOOP : ConfigLoopMode.NONE;
                config.endAction = loopEnabled ? EndAction.LOOP : EndAction.STANDBY;
            } else if (loop != null) {
                boolean loopEnabled = this.parseProtocolBoolean(loop, false);
                config.loopMode = loopEnabled ? ConfigLoopMode.LIST_LOOP : ConfigLoopMode.NONE;
                config.endAction = loopEnabled ? EndAction.LOOP : EndAction.STANDBY;
            }

            String shuffleMode = this.firstPostParam(request, new String[]{"shuffleMode", "shuffle_mode", "randomMode", "random_mode"});
            String shuffle = this.firstPostParam(request, new String[]{"shuffle", "randomShufflePlayback"});
            if (!TextUtils.isEmpty(shuffleMode)) {
                boolean randomEnabled = "on".equalsIgnoreCase(shuffleMode) || "random".equalsIgnoreCase(shuffleMode) || "RANDOM_ENABLED".equals(shuffleMode);
                config.randomMode = randomEnabled ? RandomMode.RANDOM_ENABLED : RandomMode.OFF;
            } else if (shuffle != null) {
                boolean randomEnabled = this.parseProtocolBoolean(shuffle, false);
                config.randomMode = randomEnabled ? RandomMode.RANDOM_ENABLED : RandomMode.OFF;
            }

            repository.savePlaylist(config);
            this.invalidateProtocolDirCache("dir_config");
            this.notifyProtocolPlaylistChanged(dir);
            JSONObject result = new JSONObject();
            result.put("playlist_index", this.findProtocolDirIndex(dir));
            result.put("name", dir.getName());
            this.appendProtocolPlaylistConfigFields(result, config, dir);
            this.sendApiSuccess(response, apiPath, result);
        }
        catch(Exception e) {
            this.sendApiError(response, 500, apiPath, e.getMessage());
        }
    }

    private void handleProtocolDirDelete(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String apiPath) {
        if (!this.checkApiAuth(request, response, apiPath)) return;
        try {
            File dir = this.resolveProtocolDirFromRequest(request);
            int dirIndex = this.findProtocolDirIndex(dir);
            if (dir == null || !dir.isDirectory()) {
                this.sendApiError(response, 404, apiPath, "dir not found");
                return;
            }

            List<File> remainingFiles = this.listProtocolMediaFilesBlockingDirDelete(dir);
            if (!remainingFiles.isEmpty()) {
                JSONObject details = new JSONObject();
                details.put("deleted", false);
                details.put("playlist_index", dirIndex);
                details.put("name", dir.getName());
                details.put("remaining_file_count", remainingFiles.size());
                JSONArray names = new JSONArray();
                for (File remaining : remainingFiles) {
                    names.put(remaining.getName());
                }
                details.put("remaining_files", names);
                this.sendApiError(response, 409, apiPath, "请先删除该目录下所有媒体文件，再删除目录", details);
                return;
            }

            String dirName = dir.getName();
            PlaylistConfigRepository repository = new PlaylistConfigRepository(this.getActiveAdRootDir());
            boolean deleted = FileUtils.delete(dir);
            if(!deleted) {
                if (dir.exists()) {
                    this.sendApiError(response, 500, apiPath, "delete dir failed");
                    return;
                }
            }

            if (!repository.deletePlaylistConfigOnly(dirName)) {
                this.sendApiError(response, 500, apiPath, "delete playlist config failed");
                return;
            }

            repository.syncAllPlaylistsWithMediaDirs();
            this.invalidateProtocolDirCache("dir_delete");
            JSONObject result = new JSONObject();
            result.put("deleted", deleted);
            result.put("playlist_index", dirIndex);
            result.put("name", dirName);
            this.sendApiSuccess(response, apiPath, result);
        }
        catch(Exception e) {
            this.sendApiError(response, 500, apiPath, e.getMessage());
        }
    }

    private void handleProtocolDirFiles(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String apiPath) {
        long startTime = SystemClock.elapsedRealtime();
        if (!this.checkApiAuth(request, response, apiPath)) return;
        int requestedIndex = -1;
        try {

            requestedIndex = this.getProtocolDirIndexFromRequest(request);
            File dir = requestedIndex > 0 ? this.resolveProtocolDirByIndex(requestedIndex) : this.resolveCurrentSelectedProtocolDir();
            int dirIndex = this.findProtocolDirIndex(dir);
            if (dir != null && dirIndex > 0) {
                this.sendApiSuccess(response, apiPath, this.buildProtocolDirFilesJson(dirIndex));
                return;
            }

            this.sendApiError(response, 400, apiPath, "missing or invalid playlist_index");
        }
        catch(FileNotFoundException e) {
            this.sendApiError(response, 404, apiPath, e.getMessage());
        }
        catch(Exception e) {
            this.sendApiError(response, 500, apiPath, e.getMessage());
        }
        finally {
            this.logSlowApi("/api/dir/file", startTime, "playlist_index=" + requestedIndex);
        }

    }

    private void handleProtocolDirReorder(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String apiPath) {
        if (!this.checkApiAuth(request, response, apiPath)) return;
        try {
            JSONObject body = this.getJsonBody(request);
            JSONArray dirs = body == null ? null : body.optJSONArray("dirs");
            if (dirs == null || dirs.length() == 0) {
                this.sendApiError(response, 400, apiPath, "missing dirs");
                return;
            }

            PlaylistConfigRepository repository = new PlaylistConfigRepository(this.getActiveAdRootDir());
            PlaylistIndex index = repository.loadIndex();
            List<PlaylistRef> ordered = index == null || index.playlists == null ? new ArrayList() : new ArrayList(index.playlists);
            List<PlaylistRef> moved = new ArrayList();
            List<Integer> sortOrders = new ArrayList();
            int i;
            for(i = 0; i < dirs.length(); ++i) {
                JSONObject item = dirs.optJSONObject(i);
                if (item == null) continue;
                String name = this.safeStr(item.optString("name", ""), "");
                int sortOrder = Math.max(1, item.optInt("sort_order", i + 1));
                PlaylistRef ref = this.findPlaylistRefByName(ordered, name);
                if (ref == null || moved.contains(ref)) continue;
                moved.add(ref);
                sortOrders.add(Integer.valueOf(sortOrder));
                ordered.remove(ref);
            }

            // Re-insert moved playlists at their requested (1-based) positions, clamped to the list bounds
            for(i = 0; i < moved.size(); ++i) {
                int position = Math.max(0, Math.min(ordered.size(), sortOrders.get(i).intValue() - 1));
                ordered.add(position, moved.get(i));
            }

            if (index != null) {
                index.playlists = ordered;
                for(i = 0; i < index.playlists.size(); ++i) {
                    PlaylistRef ref = index.playlists.get(i);
                    if (ref == null) continue;
                    ref.sortOrder = i + 1;
                }
            }

            repository.saveIndex(index);
            this.invalidateProtocolDirCache("dir_reorder");
            JSONObject result = new JSONObject();
            result.put("updated", true);
            this.sendApiSuccess(response, apiPath, result);
        }
        catch(Exception e) {
            this.sendApiError(response, 500, apiPath, e.getMessage());
        }
    }

    private void handleProtocolDirSelect(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String apiPath) {
        try {
            int playlistIndex = this.parseIntSafe(this.firstPostParam(request, new String[]{"playlist_index"}), -1);
            if (playlistIndex < 1) {
                this.sendApiError(response, 400, apiPath, "invalid playlist_index");
                return;
            }

            PlaylistConfigRepository repository = new PlaylistConfigRepository(this.getActiveAdRootDir());
            PlaylistIndex index = repository.loadIndexFast();
            if (index == null || index.playlists == null) {
                index = repository.loadIndex();
            }

            if (index != null) {
                List<PlaylistRef> playlists = index.playlists;
                if (playlists != null && playlistIndex <= playlists.size()) {
                    PlaylistRef ref = index.playlists.get(playlistIndex - 1);
                    if (ref != null && !TextUtils.isEmpty(ref.playlistId)) {
                        File dir = new File(this.getActivePlayRootDir(), ref.playlistId);
                        if (!dir.isDirectory()) {
                            this.sendApiError(response, 404, apiPath, "playlist not found");
                            return;
                        }

                        index.lastSelectedPlaylistId = ref.playlistId;
                        repository.saveIndex(index);
                        this.rememberProtocolSelectedItemIndex(-1);
                        PlayerControlRequest controlRequest = PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.SELECT_DIR);
                        controlRequest.dirIndex = playlistIndex;
                        this.postPlayerControlRequest(controlRequest);
                        JSONObject result = new JSONObject();
                        result.put("playlist_index", playlistIndex);
                        result.put("playlist_name", ref.playlistId);
                        this.sendApiSuccess(response, apiPath, result);
                        return;
                    }
                    this.sendApiError(response, 400, apiPath, "playlist_index out of range");
                    return;
                }
            }

            this.sendApiError(response, 400, apiPath, "playlist_index out of range");
        }
        catch(Exception e) {
            this.sendApiError(response, 500, apiPath, e.getMessage());
        }
    }

    private void handleProtocolDisplayStatus(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String apiPath) {
        if (!this.checkApiAuth(request, response, apiPath)) return;
        try {
            this.sendApiSuccess(response, apiPath, DeviceConfigRouter.getYkdSettingDisplayStatus());
        }
        catch(Exception e) {
            this.sendApiError(response, 500, apiPath, e.getMessage());
        }
    }

    private void handleProtocolDisplayWindowSave(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String apiPath) {
        if (!this.checkApiAuth(request, response, apiPath)) return;
        try {
            SPUtils prefs = SPUtils.getInstance();
            this.putBoolIfPresent(prefs, Constants.SP_ENABLE_DISPLAY_WINDOW, this.firstPostParam(request, new String[]{"enabled", "enableDisplayWindow"}));
            this.putIntIfPresent(prefs, Constants.SP_DISPLAY_WINDOW_MARGIN_LEFT, this.firstPostParam(request, new String[]{"marginLeft", "left"}));
            this.putIntIfPresent(prefs, Constants.SP_DISPLAY_WINDOW_MARGIN_TOP, this.firstPostParam(request, new String[]{"marginTop", "top"}));
            this.putIntIfPresent(prefs, Constants.SP_DISPLAY_WINDOW_WIDTH, this.firstPostParam(request, new String[]{"width"}));
            this.putIntIfPresent(prefs, Constants.SP_DISPLAY_WINDOW_HEIGHT, this.firstPostParam(request, new String[]{"height"}));
            EventBus.getDefault().post(new AdPlayerEvent("tag_set_display_window", Integer.valueOf(this.getDisplayWindowEnabled(prefs) ? 1 : 0)));
            this.sendApiSuccess(response, apiPath, this.buildDisplayWindowJson());
        }
        catch(Exception e) {
            this.sendApiError(response, 500, apiPath, e.getMessage());
        }
    }

    private void handleProtocolFileAlias(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String apiPath) {
        if (!this.checkApiAuth(request, response, apiPath)) return;
        try {

            File dir = this.resolveProtocolDirFromRequest(request);
            int dirIndex = this.findProtocolDirIndex(dir);
            String alias = this.safeStr(this.firstPostParam(request, new String[]{"name_alias", "alias", "customName"}), "");
            PlaylistConfig config = this.ensureProtocolPlaylistForDir(dir);
            PlayItemConfig item = this.findPlayItemByIndex(config, this.getProtocolItemIndexFromRequest(request));
            File file = this.resolveProtocolFileByItem(dir, item);
            if (dir == null || item == null || file == null) {
                this.sendApiError(response, 404, apiPath, "file not found");
                return;
            }
            this.saveProtocolFileAlias(file, alias);
            item.name = TextUtils.isEmpty(alias) ? file.getName() : alias;
            new PlaylistConfigRepository(this.getActiveAdRootDir()).savePlaylist(config);
            JSONObject result = new JSONObject();
            result.put("playlist_index", dirIndex);
            result.put("playlist_name", dir.getName());
            result.put("index", config != null && config.items != null ? config.items.indexOf(item) + 1 : this.getProtocolItemIndexFromRequest(request));
            result.put("name", file.getName());
            result.put("name_alias", TextUtils.isEmpty(alias) ? file.getName() : alias);
            this.sendApiSuccess(response, apiPath, result);
        }
        catch(Exception e) {
            this.sendApiError(response, 500, apiPath, e.getMessage());
        }
    }

    private void handleProtocolFileConfig(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String apiPath) {
        if (!this.checkApiAuth(request, response, apiPath)) return;
        try {
            File dir = this.resolveProtocolDirFromRequest(request);
            int dirIndex = this.findProtocolDirIndex(dir);
            PlaylistConfigRepository repository = new PlaylistConfigRepository(this.getActiveAdRootDir());
            PlaylistConfig config = this.ensureProtocolPlaylistForDir(dir);
            PlayItemConfig item = this.findPlayItemByIndex(config, this.getProtocolItemIndexFromRequest(request));
            File file = this.resolveProtocolFileByItem(dir, item);
            if (dir == null || item == null || file == null) {
                this.sendApiError(response, 404, apiPath, "file config not found");
                return;
            }

            String alias = this.firstPostParam(request, new String[]{"name_alias", "alias", "customName"});
            if (alias != null) {
                item.name = TextUtils.isEmpty(alias) ? file.getName() : alias;
                this.saveProtocolFileAlias(file, alias);
            }

            String repeat = this.firstPostParam(request, new String[]{"repeat", "repeatCount", "repeat_count"});
            if (!TextUtils.isEmpty(repeat)) {
                item.repeatCount = Math.max(1, this.parseIntSafe(repeat, item.repeatCount));
            }

            String duration = this.firstPostParam(request, new String[]{"duration_sec", "durationSec", "duration"});
            if (!TextUtils.isEmpty(duration)) {
                item.durationMs = Math.max(0L, this.parseLongSafe(duration, Math.max(0L, item.durationMs / 1000L))) * 1000L;
            }

            String enable = this.firstPostParam(request, new String[]{"enable", "enabled"});
            ApiFilesEnableChangeBean enableChange = null;
            if (enable != null) {
                item.enabled = this.parseProtocolBoolean(enable, item.enabled);
                // An empty "<file>.disabled" marker next to the media file marks it as disabled
                File disabledMarker = new File(file.getAbsolutePath() + ".disabled");
                if (item.enabled && disabledMarker.exists()) {
                    FileUtils.delete(disabledMarker);
                }
                else if (!item.enabled && !disabledMarker.exists()) {
                    new FileOutputStream(disabledMarker).close();
                }
                enableChange = new ApiFilesEnableChangeBean(dir.getName(), file.getName(), item.enabled);
            }

            if (!repository.savePlaylist(config)) {
                this.sendApiError(response, 500, apiPath, "save playlist failed");
                return;
            }
            this.postFilesEnableChanged(enableChange);
            this.sendApiSuccess(response, apiPath, this.buildProtocolDirFileJson(dirIndex, config != null && config.items != null ? config.items.indexOf(item) + 1 : this.getProtocolItemIndexFromRequest(request), dir, file, this.loadRemarksByAbsolutePath(this.listProtocolPlayableFilesInDir(dir)), this.loadProtocolPlayItemConfigs(dir), this.loadApiDisabledSetForProtocol()));
        }
        catch(Exception e) {
            this.sendApiError(response, 500, apiPath, e.getMessage());
        }
    }

    private void handleProtocolFileDelete(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String apiPath) {
        if (!this.checkApiAuth(request, response, apiPath)) return;
        try {
            File dir = this.resolveProtocolDirFromRequest(request);
            int dirIndex = this.findProtocolDirIndex(dir);
            PlaylistConfig config = this.ensureProtocolPlaylistForDir(dir);
            PlayItemConfig item = this.findPlayItemByIndex(config, this.getProtocolItemIndexFromRequest(request));
            File file = this.resolveProtocolFileByItem(dir, item);
            if (dir == null || item == null || file == null) {
                this.sendApiError(response, 404, apiPath, "file not found");
                return;
            }
            String fileType = this.detectProtocolDirFileType(file);
            JSONArray extraDeleted = new JSONArray();
            if ("ppt".equals(fileType)) {
                // A PPT file has a companion "<name>_svg" directory with its rendered pages
                File svgDir = new File(this.stripExtension(file.getAbsolutePath()) + "_svg");
                JSONObject svgEntry = new JSONObject();
                svgEntry.put("type", "ppt_svg");
                svgEntry.put("name", svgDir.getName());
                boolean svgDeleted = false;
                if(!svgDir.exists()) {
                    svgDeleted = true;
                } else if (FileUtils.deleteAllInDir(svgDir)) {
                    if (FileUtils.delete(svgDir)) {
                        svgDeleted = true;
                    }
                }

                svgEntry.put("deleted", svgDeleted);
                extraDeleted.put(svgEntry);
            }

            boolean deleted = FileUtils.delete(file);
            FileUtils.delete(new File(file.getAbsolutePath() + ".disabled"));
            this.syncProtocolPlaylistForMediaDir(dir);
            LitePal.deleteAll(DbFileRemark.class, "fileAbsolutePath = ?", file.getAbsolutePath());
            JSONObject result = new JSONObject();
            result.put("playlist_index", dirIndex);
            result.put("playlist_name", dir.getName());
            result.put("index", config != null && config.items != null ? config.items.indexOf(item) + 1 : this.getProtocolItemIndexFromRequest(request));
            result.put("name", file.getName());
            result.put("type", fileType);
            result.put("deleted", deleted);
            result.put("extra_deleted", extraDeleted);
            this.sendApiSuccess(response, apiPath, result);
        }
        catch(Exception e) {
            this.sendApiError(response, 500, apiPath, e.getMessage());
        }
    }

    
    private void handleProtocolFileDownload(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestId) {
        if (!checkApiAuth(request, response, requestId)) return;
        try {
            File dir = resolveProtocolDirFromRequestOrSelected(request, false);
            if (dir == null) { sendApiError(response, 400, requestId, "no selected playlist"); return; }
            PlaylistConfig playlist = ensureProtocolPlaylistForDir(dir);
            int itemIndex = getProtocolItemIndexFromQueryOrSelected(request);
            if (itemIndex <= 0) { sendApiError(response, 400, requestId, "no selected item"); return; }
            PlayItemConfig item = findPlayItemByIndex(playlist, itemIndex);
            File file = resolveProtocolFileByItem(dir, item);
            if (item == null || file == null || !file.isFile()) { sendApiError(response, 404, requestId, "file not found"); return; }
            response.setContentType("application/octet-stream");
            response.getHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            FileInputStream fis = new FileInputStream(file);
            response.sendStream(fis, fis.available());
        } catch (Exception e) {
            sendApiError(response, 500, requestId, e.getMessage());
        }
    }

    private void handleProtocolFileEnable(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestId) {
        if (!checkApiAuth(request, response, requestId)) return;
        try {
            File dir = resolveProtocolDirFromRequest(request);
            int playlistIndex = findProtocolDirIndex(dir);
            boolean enabled = !"false".equalsIgnoreCase(safeStr(firstPostParam(request, "enable", "enabled"), "true"));
            PlaylistConfig playlist = ensureProtocolPlaylistForDir(dir);
            PlayItemConfig item = findPlayItemByIndex(playlist, getProtocolItemIndexFromRequest(request));
            File file = resolveProtocolFileByItem(dir, item);
            if (dir == null || item == null || file == null) { sendApiError(response, 404, requestId, "file not found"); return; }
            item.enabled = enabled;
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            repository.savePlaylist(playlist);
            File marker = new File(file.getAbsolutePath() + ".disabled");
            if (enabled && marker.exists()) FileUtils.delete(marker);
            else if (!enabled && !marker.exists()) new FileOutputStream(marker).close();
            EventBus.getDefault().post(new AdPlayerEvent("tag_api_files_enable_changed", new ApiFilesEnableChangeBean(dir.getName(), file.getName(), enabled)));
            JSONObject body = new JSONObject();
            body.put("playlist_index", playlistIndex);
            body.put("playlist_name", dir.getName());
            body.put("index", playlist != null && playlist.items != null ? playlist.items.indexOf(item) + 1 : getProtocolItemIndexFromRequest(request));
            body.put("name", file.getName());
            body.put("enable", enabled);
            sendApiSuccess(response, requestId, body);
        } catch (Exception e) {
            sendApiError(response, 500, requestId, e.getMessage());
        }
    }

    private void handleProtocolFileOrder(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestId) {
        if (!checkApiAuth(request, response, requestId)) return;
        try {
            File dir = resolveProtocolDirFromRequest(request);
            int playlistIndex = findProtocolDirIndex(dir);
            if (dir == null) { sendApiError(response, 404, requestId, "dir not found"); return; }
            PlaylistConfig playlist = ensureProtocolPlaylistForDir(dir);
            Map<String, String> alias = loadRemarksByAbsolutePath(listProtocolPlayableFilesInDir(dir));
            JSONArray arr = new JSONArray();
            if (playlist != null && playlist.items != null) {
                for (int i = 0; i < playlist.items.size(); i++) {
                    PlayItemConfig item = playlist.items.get(i);
                    if (item == null) continue;
                    File file = resolveAnyFileInDir(dir, fileNameFromPath(item.source));
                    String name = file != null ? file.getName() : fileNameFromPath(item.source);
                    JSONObject obj = new JSONObject();
                    obj.put("index", i + 1);
                    obj.put("name", name);
                    obj.put("name_alias", firstNonEmpty(new String[]{alias.get(file != null ? file.getAbsolutePath() : ""), item.name, name}));
                    obj.put("type", detectProtocolDirFileType(file));
                    obj.put("upload_time", file != null ? formatProtocolTime(file.lastModified()) : "");
                    obj.put("sort_order", i + 1);
                    obj.put("enable", item.enabled);
                    arr.put(obj);
                }
            }
            JSONObject body = new JSONObject();
            body.put("playlist_index", playlistIndex);
            body.put("name", dir.getName());
            body.put("order_rule", "sort_order_asc");
            body.put("items", arr);
            sendApiSuccess(response, requestId, body);
        } catch (Exception e) {
            sendApiError(response, 500, requestId, e.getMessage());
        }
    }

    private void handleProtocolFileRefresh(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestId) {
        if (!checkApiAuth(request, response, requestId)) return;
        try {
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            int playlistIndex = getProtocolDirIndexFromRequest(request);
            JSONObject body = new JSONObject();
            if (playlistIndex > 0) {
                File dir = resolveProtocolDirByIndex(playlistIndex);
                if (dir == null) { sendApiError(response, 404, requestId, "dir not found"); return; }
                PlaylistConfig playlist = repository.syncPlaylistWithDirectory(dir.getName());
                body.put("playlist_index", playlistIndex);
                body.put("name", dir.getName());
                body.put("item_count", playlist != null && playlist.items != null ? playlist.items.size() : 0);
            } else {
                PlaylistIndex index = repository.syncAllPlaylistsWithMediaDirs();
                body.put("dir_count", index != null && index.playlists != null ? index.playlists.size() : 0);
            }
            body.put("refreshed", true);
            sendApiSuccess(response, requestId, body);
        } catch (Exception e) {
            sendApiError(response, 500, requestId, e.getMessage());
        }
    }

    private void handleProtocolFileReorder(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestId) {
        if (!checkApiAuth(request, response, requestId)) return;
        try {
            JSONObject payload = getJsonBody(request);
            File dir = resolveProtocolDirFromRequest(request);
            int playlistIndex = findProtocolDirIndex(dir);
            JSONArray items = payload != null ? payload.optJSONArray("items") : null;
            if (dir == null || items == null || items.length() == 0) { sendApiError(response, 400, requestId, "invalid playlist_index or items"); return; }
            PlaylistConfig playlist = ensureProtocolPlaylistForDir(dir);
            List<PlayItemConfig> current = playlist != null && playlist.items != null ? new ArrayList<>(playlist.items) : new ArrayList<>();
            List<PlayItemConfig> ordered = new ArrayList<>();
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject row = items.optJSONObject(i);
                if (row == null) continue;
                PlayItemConfig item = findPlayItemByFileName(playlist, safeStr(row.optString("name", ""), ""));
                if (item == null || ordered.contains(item)) continue;
                ordered.add(item);
                order.add(Math.max(1, row.optInt("sort_order", i + 1)));
                current.remove(item);
            }
            for (int i = 0; i < ordered.size(); i++) current.add(Math.max(0, Math.min(current.size(), order.get(i) - 1)), ordered.get(i));
            playlist.items = current;
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            repository.savePlaylist(playlist);
            JSONObject body = new JSONObject();
            body.put("playlist_index", playlistIndex);
            body.put("name", dir.getName());
            body.put("updated", true);
            sendApiSuccess(response, requestId, body);
        } catch (Exception e) {
            sendApiError(response, 500, requestId, e.getMessage());
        }
    }

    private void handleProtocolFileSelect(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestId) {
        try {
            int itemIndex = parseIntSafe(firstPostParam(request, "index"), -1);
            if (itemIndex < 1) { sendApiError(response, 400, requestId, "invalid index"); return; }
            int playlistIndex = getProtocolPlaylistIndexFromRequest(request, true);
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            PlaylistIndex index = repository.syncAllPlaylistsWithMediaDirs();
            if (playlistIndex > 0) {
                File dir = resolveProtocolDirByIndex(playlistIndex);
                if (dir == null || !dir.isDirectory()) { sendApiError(response, 400, requestId, "playlist_index out of range"); return; }
                index.lastSelectedPlaylistId = dir.getName();
                repository.saveIndex(index);
                PlayerControlRequest dirRequest = PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.SELECT_DIR);
                dirRequest.dirIndex = playlistIndex;
                postPlayerControlRequest(dirRequest);
            }
            String currentPlaylistId = index != null ? safeStr(index.lastSelectedPlaylistId, "") : "";
            if (TextUtils.isEmpty(currentPlaylistId)) { sendApiError(response, 400, requestId, "no selected playlist"); return; }
            PlaylistConfig playlist = repository.loadPlaylist(currentPlaylistId);
            int total = playlist != null && playlist.items != null ? playlist.items.size() : 0;
            if (itemIndex > total) { sendApiError(response, 400, requestId, "index out of range"); return; }
            PlayerControlRequest fileRequest = PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.SELECT_FILE);
            fileRequest.itemIndex = itemIndex;
            postPlayerControlRequest(fileRequest);
            rememberProtocolSelectedItemIndex(itemIndex);
            JSONObject body = new JSONObject();
            if (playlistIndex > 0) body.put("playlist_index", playlistIndex);
            body.put("selectedItem", itemIndex);
            sendApiSuccess(response, requestId, body);
        } catch (Exception e) {
            sendApiError(response, 500, requestId, e.getMessage());
        }
    }

    // Serves a cached thumbnail, or queues its generation and answers 202.
    private void handleProtocolFileThumb(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestId) {
        long start = SystemClock.elapsedRealtime();
        if (!checkApiAuth(request, response, requestId)) return;
        int playlistIndex = -1;
        int index = -1;
        String result = "unknown";
        try {
            playlistIndex = parseIntSafe(request.getQuery().getString("playlist_index"), -1);
            index = parseIntSafe(request.getQuery().getString("index"), -1);
            if (playlistIndex <= 0 || index <= 0) {
                result = "bad_request";
                response.code(400).send("missing playlist_index or index");
                return;
            }
            File dir = resolveProtocolDirByIndex(playlistIndex);
            PlaylistConfig playlist = loadProtocolPlaylistForThumb(dir);
            File file = resolveProtocolFileByItem(dir, findPlayItemByIndex(playlist, index));
            if (file == null || !file.isFile()) {
                result = "not_found";
                response.code(404).end();
                return;
            }
            String fileType = detectProtocolDirFileType(file);
            if ("ppt".equals(fileType)) {
                File svg = getProtocolPptFirstSvg(file);
                if (svg == null || !svg.isFile()) {
                    result = "not_found";
                    response.code(404).end();
                    return;
                }
                response.setContentType("image/svg+xml");
                FileInputStream svgStream = new FileInputStream(svg);
                result = "ppt_cache";
                response.sendStream(svgStream, svgStream.available());
                return;
            }
            if (!"video".equals(fileType) && !"image".equals(fileType)) {
                result = "not_media";
                response.code(404).end();
                return;
            }
            File cache = getProtocolThumbCacheFile(file);
            if (cache.isFile() && cache.length() > 0L) {
                // the cache file may vanish between the checks
                if (cache.isFile() && cache.length() > 0L) {
                    response.setContentType("image/jpeg");
                    FileInputStream stream = new FileInputStream(cache);
                    result = "cache";
                    response.sendStream(stream, stream.available());
                    return;
                }
                result = "not_found";
                response.code(404).end();
                return;
            }
            if (getProtocolThumbFailedMarker(cache).isFile()) {
                result = "failed_marker";
                response.code(404).end();
                return;
            }
            scheduleThumbGeneration(file, cache);
            result = "queued";
            response.code(202).end();
        } catch (Exception e) {
            result = "error";
            response.code(500).send(e.getMessage());
        } finally {
            logSlowApi("/api/files/thumb", start, "playlist_index=" + playlistIndex + " index=" + index + " result=" + result);
        }
    }

    private void handleProtocolFileUpload(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestCmd) {
        if (!checkApiAuth(request, response, requestCmd)) return;
        // Single-element arrays and atomics let the part and end callbacks write results that
        // finishProtocolFileUpload reads later, because lambdas and inner classes can only capture
        // effectively final locals.
        final FileChannel[] uploadChannel = new FileChannel[1];
        final File[] uploadTempFile = new File[1];
        final FileOutputStream[] uploadOutputStream = new FileOutputStream[1];
        final AtomicBoolean errorState = new AtomicBoolean(false);
        final AtomicReference<String> effectiveDirName = new AtomicReference<>("");
        final String[] uploadedFileName = {""};
        final String[] importedPptItemName = {""};
        final String[] uploadError = {""};
        final AtomicBoolean cancelledByResponseClose = new AtomicBoolean(false);

        try {
            MultipartFormDataBody body = (MultipartFormDataBody) request.getBody();
            uploadTempFile[0] = File.createTempFile("protocol_upload_", ".tmp", getCacheDir());
            uploadOutputStream[0] = new FileOutputStream(uploadTempFile[0]);
            uploadChannel[0] = uploadOutputStream[0].getChannel();

            // Parts are streamed into the temp file; the rest is finished once the request ends.
            body.setMultipartCallback(new UploadCompletionHandler(this, cancelledByResponseClose, importedPptItemName,
                    body, uploadChannel, errorState, effectiveDirName, uploadedFileName, uploadError));
            // The upload is finalized only when the request ends, not when the last part arrives.
            // Any transport error from the request is passed in as e.
            request.setEndCallback(e -> onProtocolFileUploadEnd(uploadChannel, uploadOutputStream, errorState,
                    cancelledByResponseClose, uploadTempFile, response, requestCmd, effectiveDirName, uploadedFileName,
                    importedPptItemName, uploadError, e));
        } catch (Exception e) {
            // Setup can fail before the channel, stream or temp file exists, so these slots may
            // still be null here.
            closeQuietly(uploadChannel[0]);
            closeQuietly(uploadOutputStream[0]);
            FileUtils.delete(uploadTempFile[0]);
            sendApiError(response, 500, requestCmd, e.getMessage());
        }
    }

    private void handleProtocolItemAdd(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestCmd) {
        // A multipart body is handed to the upload path, which runs its own checkApiAuth. That is
        // why auth is checked only after this branch.
        if (request != null && request.getBody() instanceof MultipartFormDataBody) {
            handleProtocolFileUpload(request, response, requestCmd);
            return;
        }
        if (!checkApiAuth(request, response, requestCmd)) return;
        try {
            File dir = resolveProtocolDirFromRequestOrSelected(request, false);
            if (dir == null) {
                sendApiError(response, 404, requestCmd, "playlist not found");
                return;
            }
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            PlaylistConfig config = repository.syncPlaylistWithDirectory(dir.getName());
            if (config == null) {
                sendApiError(response, 404, requestCmd, "playlist config not found");
                return;
            }
            if (config.items == null) {
                config.items = new java.util.ArrayList<>();
            }

            String typeValue = safeStr(firstPostParam(request, "type", "item_type"), "");
            PlayItemType advancedType = parseAdvancedPlayItemType(typeValue);
            // A plain "stream" type is accepted here even when parseAdvancedPlayItemType does not
            // map it.
            if (advancedType == null && "stream".equalsIgnoreCase(typeValue)) {
                advancedType = PlayItemType.STREAM;
            }
            // JSON add only creates advanced items. Media items have to arrive as a multipart file
            // so there is a real file behind them.
            if (advancedType == null) {
                sendApiError(response, 400, requestCmd, "json add only supports stream/pause/goto/command; media upload must use multipart file");
                return;
            }

            PlayItemConfig item = new PlayItemConfig();
            item.type = advancedType;
            // The id is the unified type plus the current millisecond time.
            item.itemId = toUnifiedProtocolType(advancedType) + "_" + System.currentTimeMillis();
            item.name = safeStr(firstPostParam(request, "name", "name_alias", "customName"), toUnifiedProtocolType(advancedType));
            item.enabled = parseProtocolBoolean(firstPostParam(request, "enable", "enabled"), true);
            // The patch is applied to the new item before it is inserted. Its event is posted only
            // after the playlist is saved.
            ApiFilesEnableChangeBean patchEvent = applyProtocolUnifiedItemPatch(request, config, item, dir);
            // sort_order is 1-based, and the result is clamped to 0..size. With 3 items:
            // sort_order 2 gives index 1, a missing value gives 4-1=3 (append), 0 gives -1 clamped
            // to 0, and 10 is clamped to 3.
            int insertIndex = Math.max(0, Math.min(config.items.size(), parseIntSafe(firstPostParam(request, "sort_order"), config.items.size() + 1) - 1));
            config.items.add(insertIndex, item);
            repository.savePlaylist(config);
            postFilesEnableChanged(patchEvent);
            int playlistIndex = findProtocolDirIndex(dir);
            // This is the 1-based position the item actually landed at after clamping.
            int itemIndex = config.items.indexOf(item) + 1;
            notifyProtocolPlaylistChanged(dir);

            JSONObject json = new JSONObject();
            json.put("added", true);
            json.put("playlist_index", playlistIndex);
            json.put("playlist_name", dir.getName());
            json.put("item", buildProtocolUnifiedItemJson(playlistIndex, itemIndex, dir, config, item));
            sendApiSuccess(response, requestCmd, json);
        } catch (Exception e) {
            sendApiError(response, 500, requestCmd, e.getMessage());
        }
    }

    private void handleProtocolItemConfig(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestCmd) {
        if (!checkApiAuth(request, response, requestCmd)) return;
        try {
            File dir = resolveProtocolDirFromRequestOrSelected(request, false);
            if (dir == null) {
                sendApiError(response, 404, requestCmd, "playlist not found");
                return;
            }
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            PlaylistConfig config = ensureProtocolPlaylistForDir(dir);
            int index = getProtocolItemIndexFromRequest(request);
            PlayItemConfig item = findPlayItemByIndex(config, index);
            if (item == null) {
                sendApiError(response, 404, requestCmd, "item not found");
                return;
            }
            PlayItemType advancedType = parseAdvancedPlayItemType(firstPostParam(request, "type", "item_type"));
            // The type is only rewritten on items that are already advanced, so a file-backed
            // media item never becomes an advanced item.
            if (advancedType != null && isAdvancedPlayItem(item)) {
                item.type = advancedType;
            }
            ApiFilesEnableChangeBean patchEvent = applyProtocolUnifiedItemPatch(request, config, item, dir);
            if (!repository.savePlaylist(config)) {
                sendApiError(response, 500, requestCmd, "save playlist failed");
                return;
            }
            postFilesEnableChanged(patchEvent);
            int playlistIndex = findProtocolDirIndex(dir);
            notifyProtocolPlaylistChanged(dir);
            JSONObject json = new JSONObject();
            json.put("updated", true);
            json.put("playlist_index", playlistIndex);
            json.put("playlist_name", dir.getName());
            json.put("item", buildProtocolUnifiedItemJson(playlistIndex, index, dir, config, item));
            sendApiSuccess(response, requestCmd, json);
        } catch (Exception e) {
            sendApiError(response, 500, requestCmd, e.getMessage());
        }
    }

    private void handleProtocolItemDelete(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestCmd) {
        if (!checkApiAuth(request, response, requestCmd)) return;
        try {
            File dir = resolveProtocolDirFromRequestOrSelected(request, false);
            if (dir == null) {
                sendApiError(response, 404, requestCmd, "playlist not found");
                return;
            }
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            PlaylistConfig config = ensureProtocolPlaylistForDir(dir);
            int index = getProtocolItemIndexFromRequest(request);
            PlayItemConfig item = findPlayItemByIndex(config, index);
            if (item == null) {
                sendApiError(response, 404, requestCmd, "item not found");
                return;
            }
            int playlistIndex = findProtocolDirIndex(dir);
            // The item JSON is built before removal, while the item still resolves against the
            // config and its file.
            JSONObject itemJson = buildProtocolUnifiedItemJson(playlistIndex, index, dir, config, item);
            JSONArray extraDeleted = new JSONArray();
            boolean deleted = true;
            File file = resolveProtocolFileByItem(dir, item);
            // Only non-advanced items with an existing file touch the disk. Other items are just
            // dropped from the config, and deleted stays true for them.
            boolean physicalMediaItem = !isAdvancedPlayItem(item) && file != null && file.isFile();
            if (physicalMediaItem) {
                if (file == null || !file.isFile()) {
                    sendApiError(response, 404, requestCmd, "file not found");
                    return;
                }
                if ("ppt".equals(detectProtocolDirFileType(file))) {
                    // A PPT keeps a sibling "_svg" directory named after the path without its
                    // extension, e.g. /dir/a.ppt gives /dir/a_svg. A directory that does not exist
                    // counts as deleted.
                    File pptSvgDir = new File(stripExtension(file.getAbsolutePath()) + "_svg");
                    JSONObject svgDeleted = new JSONObject();
                    svgDeleted.put("type", "ppt_svg");
                    svgDeleted.put("name", pptSvgDir.getName());
                    svgDeleted.put("deleted", !pptSvgDir.exists() || (FileUtils.deleteAllInDir(pptSvgDir) && FileUtils.delete(pptSvgDir)));
                    extraDeleted.put(svgDeleted);
                }
                deleted = FileUtils.delete(file);
                // The ".disabled" sibling and the DbFileRemark row keyed by the absolute path go
                // with the file. The result of removing them is not reported.
                FileUtils.delete(new File(file.getAbsolutePath() + ".disabled"));
                LitePal.deleteAll(DbFileRemark.class, "fileAbsolutePath = ?", file.getAbsolutePath());
            }
            if (config.items != null) {
                config.items.remove(item);
            }
            if (!repository.savePlaylist(config)) {
                sendApiError(response, 500, requestCmd, "save playlist failed");
                return;
            }
            // For media items the directory is synced only after the config without the item has
            // been saved.
            if (physicalMediaItem) {
                syncProtocolPlaylistForMediaDir(dir);
            }
            notifyProtocolPlaylistChanged(dir);
            JSONObject json = new JSONObject();
            json.put("deleted", deleted);
            // The playlist index is looked up again after the delete rather than reusing the
            // earlier value.
            json.put("playlist_index", findProtocolDirIndex(dir));
            json.put("playlist_name", dir.getName());
            json.put("index", index);
            json.put("item", itemJson);
            json.put("extra_deleted", extraDeleted);
            sendApiSuccess(response, requestCmd, json);
        } catch (Exception e) {
            sendApiError(response, 500, requestCmd, e.getMessage());
        }
    }

    private void handleProtocolItemReorder(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestCmd) {
        if (!checkApiAuth(request, response, requestCmd)) return;
        try {
            JSONObject body = getJsonBody(request);
            File dir = resolveProtocolDirFromRequestOrSelected(request, false);
            org.json.JSONArray items = body != null ? body.optJSONArray("items") : null;
            // A missing playlist, a missing body or an empty items array are all reported as one
            // 400.
            if (dir == null || items == null || items.length() == 0) {
                sendApiError(response, 400, requestCmd, "invalid playlist_index or items");
                return;
            }
            PlaylistConfig config = ensureProtocolPlaylistForDir(dir);
            if (config == null || config.items == null) {
                sendApiError(response, 404, requestCmd, "playlist config not found");
                return;
            }
            // Indexes in the request are resolved against config.items, which stays unchanged
            // until the new list is assigned. Entries are removed from and reinserted into a copy.
            List<PlayItemConfig> oldItems = new java.util.ArrayList<>(config.items);
            List<PlayItemConfig> reorderedItems = new java.util.ArrayList<>();
            List<Integer> torderedTargets = new java.util.ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.optJSONObject(i);
                if (itemJson == null) {
                    continue;
                }
                PlayItemConfig item = findPlayItemByIndex(config, itemJson.optInt("index", -1));
                // Entries that do not resolve, and repeats of an item already taken, are skipped,
                // so each item moves at most once.
                if (item == null || reorderedItems.contains(item)) {
                    continue;
                }
                reorderedItems.add(item);
                // sort_order is 1-based with a floor of 1. When it is missing, the entry's
                // position in the request array is used.
                int sortOrder = Math.max(1, itemJson.optInt("sort_order", i + 1));
                torderedTargets.add(sortOrder);
                oldItems.remove(item);
            }
            // Moved items are inserted in request order into the list of the remaining items, each
            // clamped to its current size. For [A,B,C,D] with {index 4, sort_order 1}: D is
            // removed to give [A,B,C], then inserted at 0 to give [D,A,B,C]. A later insert can
            // shift one made earlier.
            for (int i = 0; i < reorderedItems.size(); i++) {
                int targetIndex = Math.max(0, Math.min(oldItems.size(), torderedTargets.get(i) - 1));
                oldItems.add(targetIndex, reorderedItems.get(i));
            }
            config.items = oldItems;
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            if (!repository.savePlaylist(config)) {
                sendApiError(response, 500, requestCmd, "save playlist failed");
                return;
            }
            int playlistIndex = findProtocolDirIndex(dir);
            notifyProtocolPlaylistChanged(dir);
            JSONObject json = buildProtocolDirFilesJson(playlistIndex);
            json.put("updated", true);
            sendApiSuccess(response, requestCmd, json);
        } catch (Exception e) {
            sendApiError(response, 500, requestCmd, e.getMessage());
        }
    }

    private void handleProtocolMaskDelete(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestCmd) {
        if (!checkApiAuth(request, response, requestCmd)) return;
        // Mask files are cleared and the flag is set false before the event, so listeners see the
        // disabled state.
        FileUtils.deleteAllInDir(maskPictureDir);
        SPUtils.getInstance().put(Constants.SP_MASK_PICTURE, false);
        EventBus.getDefault().post(new AdPlayerEvent("tag_set_mask_picture_status"));
        sendApiSuccessMessage(response, requestCmd, "success");
    }

    private void handleProtocolMaskEnabled(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestCmd) {
        if (!checkApiAuth(request, response, requestCmd)) return;
        SPUtils spUtils = SPUtils.getInstance();
        // The flag is only written when one of the accepted parameter names is present. The event
        // and success are sent either way.
        putBoolIfPresent(spUtils, Constants.SP_MASK_PICTURE, firstPostParam(request, "enabled", "show", "isShowMaskPicture"));
        EventBus.getDefault().post(new AdPlayerEvent("tag_set_mask_picture_status"));
        sendApiSuccessMessage(response, requestCmd, "success");
    }

    private void handleProtocolNetworkGet(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestCmd) {
        if (!checkApiAuth(request, response, requestCmd)) return;
        try {
            sendApiSuccess(response, requestCmd, buildNetworkSettingsJson());
        } catch (Exception e) {
            sendApiError(response, 500, requestCmd, e.getMessage());
        }
    }

    private void handleProtocolNetworkSave(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestCmd, int netType) {
        if (!checkApiAuth(request, response, requestCmd)) return;
        try {
            ForWebNetWorkSetInfoBean infoBean = new ForWebNetWorkSetInfoBean();
            infoBean.setNetWorkType(netType);
            infoBean.setWifiSsid(safeStr(firstPostParam(request, "wifiSsid", "ssid"), ""));
            infoBean.setWifiPass(safeStr(firstPostParam(request, "wifiPass", "password"), ""));
            infoBean.setIpGotMode(safeStr(firstPostParam(request, "ipGotMode", "mode"), "0"));
            infoBean.setCurIp(safeStr(firstPostParam(request, "curIp", "ip"), ""));
            infoBean.setNetMask(safeStr(firstPostParam(request, "netMask", "mask"), ""));
            infoBean.setNetGate(safeStr(firstPostParam(request, "netGate", "gateway"), ""));
            infoBean.setNetDns(safeStr(firstPostParam(request, "netDns", "dns", "dns1"), ""));
            // Network info is only saved on the YkdSetting network family. Otherwise the call
            // still succeeds and returns the current settings unchanged.
            if (DeviceConfigRouter.isYkdSettingNetworkFamily()) {
                DeviceConfigRouter.saveB905NetworkInfo(infoBean);
            }
            sendApiSuccess(response, requestCmd, buildNetworkSettingsJson());
        } catch (Exception e) {
            sendApiError(response, 500, requestCmd, e.getMessage());
        }
    }

    private void handleProtocolPlayerFile(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestCmd) {
        if (!checkApiAuth(request, response, requestCmd)) return;
        try {
            int index = parseIntSafe(firstPostParam(request, "index"), -1);
            // Item indexes are 1-based, so anything below 1 is rejected.
            if (index < 1) {
                sendApiError(response, 400, requestCmd, "invalid index");
                return;
            }
            File dir = resolveCurrentSelectedProtocolDir();
            int playlistIndex = findProtocolDirIndex(dir);
            // Playlist indexes are also 1-based. A value of 0 or below means the selected
            // directory is not in the list.
            if (dir == null || playlistIndex <= 0) {
                sendApiError(response, 400, requestCmd, "no selected playlist");
                return;
            }
            PlaylistConfig config = ensureProtocolPlaylistForDir(dir);
            PlayItemConfig item = findPlayItemByIndex(config, index);
            if (item == null) {
                sendApiError(response, 404, requestCmd, "play item not found");
                return;
            }
            PlayerControlRequest controlRequest = PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.PLAY_FILE);
            controlRequest.dirIndex = playlistIndex;
            controlRequest.itemIndex = index;
            postPlayerControlRequest(controlRequest);
            // The index is remembered after the play request is posted, whether or not playback
            // actually starts.
            rememberProtocolSelectedItemIndex(index);

            JSONObject json = new JSONObject();
            json.put("accepted", true);
            json.put("playlist_index", playlistIndex);
            json.put("index", index);
            json.put("playlist_name", dir.getName());
            // The file name of the source is preferred, with item.name as the fallback.
            json.put("name", safeStr(fileNameFromPath(item.source), item.name));
            json.put("play_state", "accepted");
            sendApiSuccess(response, requestCmd, json);
        } catch (Exception e) {
            sendApiError(response, 500, requestCmd, e.getMessage());
        }
    }

    private void handleProtocolPowerScheduleSet(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestCmd) {
        if (!checkApiAuth(request, response, requestCmd)) return;
        try {
            SPUtils spUtils = SPUtils.getInstance();
            // Each key is written only when its parameter is present, so a partial request leaves
            // the other schedule settings as they were.
            putStringIfPresent(spUtils, Constants.SP_DAY_EFFECT_STR, firstPostParam(request, "dayEffectStr", "day_effect"));
            putStringIfPresent(spUtils, Constants.SP_ON_TIME, firstPostParam(request, "onTime", "on_time"));
            putStringIfPresent(spUtils, Constants.SP_OFF_TIME, firstPostParam(request, "offTime", "off_time"));
            putBoolIfPresent(spUtils, Constants.SP_ON_OFF_TIME_ENABLE, firstPostParam(request, "enablePowerOnOff", "enable_power_on_off"));
            putStringIfPresent(spUtils, Constants.SP_TIMING_REBOOT, firstPostParam(request, "rebootTime", "reboot_time"));
            putStringIfPresent(spUtils, Constants.SP_DAY_REBOOT_EFFECT_STR, firstPostParam(request, "dayRebootEffectStr", "day_reboot_effect"));
            putBoolIfPresent(spUtils, Constants.SP_TIMING_REBOOT_ENABLE, firstPostParam(request, "enableTimingReboot", "enable_timing_reboot"));
            sendApiSuccess(response, requestCmd, buildPowerScheduleJson());
        } catch (Exception e) {
            sendApiError(response, 500, requestCmd, e.getMessage());
        }
    }

    private void handleProtocolResolutionSet(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestCmd) {
        if (!checkApiAuth(request, response, requestCmd)) return;
        try {
            DeviceConfigRouter.saveYkdSettingDisplayResolution(safeStr(firstPostParam(request, "resolution", "screenSize"), ""));
            // The display status handler sends the response and runs its own auth check again.
            handleProtocolDisplayStatus(request, response, requestCmd);
        } catch (Exception e) {
            sendApiError(response, 500, requestCmd, e.getMessage());
        }
    }

    private void handleProtocolRotationGet(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestCmd) {
        if (!checkApiAuth(request, response, requestCmd)) return;
        try {
            JSONObject json = new JSONObject();
            // Outside the YkdSetting system family, rotation is always reported as "0".
            json.put("rotation", DeviceConfigRouter.isYkdSettingSystemFamily() ? DeviceConfigRouter.getB905ScreenOrientation() : "0");
            sendApiSuccess(response, requestCmd, json);
        } catch (Exception e) {
            sendApiError(response, 500, requestCmd, e.getMessage());
        }
    }

    private void handleProtocolRotationSet(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestCmd) {
        if (!checkApiAuth(request, response, requestCmd)) return;
        try {
            // The stored value is read back through the get handler, which sends the response.
            DeviceConfigRouter.saveB905ScreenOrientation(safeStr(firstPostParam(request, "rotation", "degree", "screenOrientation"), "0"));
            handleProtocolRotationGet(request, response, requestCmd);
        } catch (Exception e) {
            sendApiError(response, 500, requestCmd, e.getMessage());
        }
    }

    private void handleProtocolSerialGet(AsyncHttpServerResponse response, String requestCmd, String spKey, String fieldName) {
        // When FakePowerRuntime disallows settings IO, a 423 is returned carrying the runtime's
        // state key instead of a value.
        if (!FakePowerRuntime.isAwake()) {
            sendApiError(response, 423, requestCmd, FakePowerRuntime.getStateKey());
            return;
        }
        try {
            JSONObject json = new JSONObject();
            // Baud rate and port path have dedicated getters. Any other key is read as a raw
            // string that defaults to "".
            String value = Constants.SP_SP_BAUDRATE.equals(spKey)
                    ? getSerialBaudrateString(SPUtils.getInstance())
                    : Constants.SP_SERIAL_PORT_PATH.equals(spKey)
                    ? getSerialPortPath(SPUtils.getInstance())
                    : SPUtils.getInstance().getString(spKey, "");
            json.put(fieldName, value);
            sendApiSuccess(response, requestCmd, json);
        } catch (Exception e) {
            sendApiError(response, 500, requestCmd, e.getMessage());
        }
    }

    private void handleProtocolSerialSet(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String requestCmd, String spKey, String fieldName) {
        if (!checkApiAuth(request, response, requestCmd)) return;
        try {
            // fieldName is tried first, then the generic aliases.
            String value = firstPostParam(request, fieldName, "value", "command", "baud", "baudrate");
            if (Constants.SP_SP_BAUDRATE.equals(spKey)) {
                putSerialBaudrateIfPresent(SPUtils.getInstance(), value);
            } else if (Constants.SP_SERIAL_PORT_PATH.equals(spKey)) {
                putSerialPortPathIfPresent(SPUtils.getInstance(), value);
            } else {
                putStringIfPresent(SPUtils.getInstance(), spKey, value);
            }
            JSONObject json = new JSONObject();
            // The value is read back after the write, so the response shows what is stored,
            // including when nothing was written because the value was absent.
            String actualValue = Constants.SP_SP_BAUDRATE.equals(spKey)
                    ? getSerialBaudrateString(SPUtils.getInstance())
                    : Constants.SP_SERIAL_PORT_PATH.equals(spKey)
                    ? getSerialPortPath(SPUtils.getInstance())
                    : SPUtils.getInstance().getString(spKey, "");
            json.put(fieldName, actualValue);
            sendApiSuccess(response, requestCmd, json);
        } catch (Exception e) {
            sendApiError(response, 500, requestCmd, e.getMessage());
        }
    }

    private void handleProtocolSmbGet(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            JSONObject data = new JSONObject();
            SPUtils sp = SPUtils.getInstance();
            data.put("smb_path", sp.getString(Constants.SP_SMB_PATH, ""));
            data.put("smb_user_name", sp.getString(Constants.SP_SMB_USER_NAME, ""));
            data.put("smb_user_pass", sp.getString(Constants.SP_SMB_USER_PASS, ""));
            sendApiSuccess(response, path, data);
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void handleProtocolSmbUpdate(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        putStringIfPresent(SPUtils.getInstance(), Constants.SP_SMB_PATH, firstPostParam(request, "smb_path", "path"));
        putStringIfPresent(SPUtils.getInstance(), Constants.SP_SMB_USER_NAME, firstPostParam(request, "smb_user_name", "user"));
        putStringIfPresent(SPUtils.getInstance(), Constants.SP_SMB_USER_PASS, firstPostParam(request, "smb_user_pass", "password"));
        EventBus.getDefault().post(new AdPlayerEvent("tag_to_execute_smb_update"));
        sendApiSuccessMessage(response, path, "success");
    }

    private void handleProtocolStandbyImageDelete(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            boolean existed = getProtocolStandbyFile() != null;
            FileUtils.deleteAllInDir(getProtocolStandbyDir());
            EventBus.getDefault().post(new AdPlayerEvent("tag_standby_image_changed"));
            JSONObject data = buildProtocolStandbyImageJson();
            data.put("deleted", existed);
            sendApiSuccess(response, path, data);
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void handleProtocolStandbyImageFile(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            File image = getProtocolStandbyFile();
            if (image == null || !image.isFile()) {
                response.setContentType("image/png");
                BufferedInputStream inputStream = new BufferedInputStream(getResources().openRawResource(R.drawable.default_standby));
                response.sendStream(inputStream, inputStream.available());
                return;
            }
            response.setContentType(getContentTypeByResourceName(image.getName()));
            FileInputStream inputStream = new FileInputStream(image);
            response.sendStream(inputStream, inputStream.available());
        } catch (Exception e) {
            response.code(500).send(e.getMessage());
        }
    }

    private void handleProtocolStandbyImageGet(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            JSONObject data = buildProtocolStandbyImageJson();
            sendApiSuccess(response, path, data);
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void handleProtocolStandbyImageUpload(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        final File[] tempFile = new File[1];
        final FileOutputStream[] tempOutputStream = new FileOutputStream[1];
        final FileChannel[] tempOutputChannel = new FileChannel[1];
        AtomicBoolean saved = new AtomicBoolean(false);
        AtomicReference<String> uploadedNameRef = new AtomicReference<>("standby.jpg");
        try {
            MultipartFormDataBody multipartFormDataBody = (MultipartFormDataBody) request.getBody();
            tempFile[0] = File.createTempFile("standby_upload_", ".tmp", getCacheDir());
            tempOutputStream[0] = new FileOutputStream(tempFile[0]);
            tempOutputChannel[0] = tempOutputStream[0].getChannel();
            multipartFormDataBody.setMultipartCallback(part -> {
                if (part.isFile()) {
                    if (!TextUtils.isEmpty(part.getFilename())) {
                        uploadedNameRef.set(part.getFilename());
                    }
                    // Stream the file part straight into the temp file
                    multipartFormDataBody.setDataCallback((emitter, bb) -> {
                        try {
                            for (ByteBuffer buffer : bb.getAllArray()) {
                                tempOutputChannel[0].write(buffer);
                            }
                            saved.set(true);
                        } catch (IOException e) {
                            saved.set(false);
                        } finally {
                            bb.recycle();
                        }
                    });
                } else {
                    multipartFormDataBody.setDataCallback((emitter, bb) -> bb.recycle());
                }
            });
            request.setEndCallback(e -> {
                closeQuietly(tempOutputChannel[0]);
                closeQuietly(tempOutputStream[0]);
                if (e != null || !saved.get() || tempFile[0] == null || !tempFile[0].isFile()) {
                    FileUtils.delete(tempFile[0]);
                    sendApiError(response, 500, path, "upload failed");
                    return;
                }
                try {
                    File standbyDir = getProtocolStandbyDir();
                    FileUtils.deleteAllInDir(standbyDir);
                    File target = new File(standbyDir, new File(uploadedNameRef.get()).getName());
                    if (!FileUtils.move(tempFile[0], target)) {
                        throw new IllegalStateException("save standby image failed");
                    }
                    EventBus.getDefault().post(new AdPlayerEvent("tag_standby_image_changed"));
                    JSONObject data = buildProtocolStandbyImageJson();
                    sendApiSuccess(response, path, data);
                } catch (Exception ex) {
                    FileUtils.delete(tempFile[0]);
                    sendApiError(response, 500, path, ex.getMessage());
                }
            });
        } catch (Exception e) {
            closeQuietly(tempOutputChannel[0]);
            closeQuietly(tempOutputStream[0]);
            FileUtils.delete(tempFile[0]);
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void handleProtocolStartupGet(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            sendApiSuccess(response, path, buildProtocolStartupJson());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void handleProtocolStartupSet(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            boolean autoPlay = parseBoolSafe(firstPostParam(request, "auto_play", "autoPlay"), true);
            PlayerGlobalSettings.setStartupAutoplayEnabled(getApplicationContext(), autoPlay);
            String playlistIndexRaw = firstPostParam(request, "playlist_index");
            if (!TextUtils.isEmpty(playlistIndexRaw)) {
                int playlistIndex = parseIntSafe(playlistIndexRaw, 1);
                SPUtils.getInstance().put(Constants.SP_STARTUP_PLAYLIST_INDEX, Math.max(1, playlistIndex));
            }
            EventBus.getDefault().post(new AdPlayerEvent("tag_set_machine_stay_status"));
            sendApiSuccess(response, path, buildProtocolStartupJson());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void handleProtocolSyncMode(AsyncHttpServerRequest request, AsyncHttpServerResponse response,
                                        String path, boolean master, boolean slave) {
        if (!checkApiAuth(request, response, path)) return;
        SPUtils.getInstance().put(Constants.IS_MASTER_DEVICE, master ? "2" : (slave ? "1" : "0"));
        postWebControlOrder(master ? "sync_master" : (slave ? "sync_slave" : "sync_off"));
        sendApiSuccessMessage(response, path, "success");
    }

    private void handleProtocolSystemMute(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path, boolean muted) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                sendApiError(response, 500, path, "audio manager unavailable");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, muted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
            }
            sendApiSuccess(response, path, buildDeviceVolumeJson());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void handleProtocolSystemVolumeAdjust(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path, int direction) {
        if (!checkApiAuth(request, response, path)) return;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            sendApiError(response, 500, path, "audio manager unavailable");
            return;
        }
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        setSystemMusicVolume(response, path, current + direction);
    }

    private void handleProtocolSystemVolumeSet(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        String volumeRaw = firstPostParam(request, "volume", "value");
        if (TextUtils.isEmpty(volumeRaw)) {
            sendApiError(response, 400, path, "missing volume");
            return;
        }
        int volume = parseIntSafe(volumeRaw, -1);
        if (volume < 0 || volume > 15) {
            sendApiError(response, 400, path, "volume must be 0-15");
            return;
        }
        setSystemMusicVolume(response, path, volume);
    }

    private void handleProtocolUploadProgress(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            JSONObject data = new JSONObject();
            data.put("upload_id", safeStr(request.getQuery().getString("upload_id"), ""));
            data.put("file_name", "");
            data.put("size_bytes", 0);
            data.put("uploaded_bytes", 0);
            data.put("progress", 1.0);
            data.put("status", "success");
            sendApiSuccess(response, path, data);
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void handleProtocolVideoScale(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        putBoolIfPresent(SPUtils.getInstance(), Constants.SP_VIDEO_SCALE,
                firstPostParam(request, "enabled", "scalePlayback", "isVideoScaleStatus"));
        EventBus.getDefault().post(new AdPlayerEvent("tag_set_video_scale_status"));
        sendApiSuccessMessage(response, path, "success");
    }

    private void handleProtocolWifiConnect(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        handleProtocolNetworkSave(request, response, path, 1);
    }

    private void handleProtocolWifiGet(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        handleProtocolNetworkGet(request, response, path);
    }

    private void handleProtocolWifiScan(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            scanWifi();
            JSONObject data = new JSONObject();
            JSONArray array = new JSONArray();
            for (String ssid : wifiSSID) {
                if (ssid == null || ssid.isEmpty()) continue;
                JSONObject item = new JSONObject();
                item.put("ssid", ssid);
                array.put(item);
            }
            data.put("networks", array);
            sendApiSuccess(response, path, data);
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void handleRenameMediaFile(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            String mediaId = extractMediaFileId(request.getPath());
            File file = resolveMediaFileId(mediaId);
            if (file == null || !file.isFile()) {
                sendApiError(response, 404, path, "file not found");
                return;
            }
            String newName = normalizeRelativePath(safeStr(getPostParam(request, "newName"), getPostParam(request, "new_file_name")));
            if (TextUtils.isEmpty(newName) || newName.contains("/") || newName.contains("\\")) {
                sendApiError(response, 400, path, "invalid newName");
                return;
            }
            File root = getActiveAdRootDir();
            File parent = file.getParentFile();
            File target = new File(parent, newName);
            if (!ensureChildPath(root, target)) {
                sendApiError(response, 400, path, "invalid path");
                return;
            }
            if (target.exists()) {
                sendApiError(response, 409, path, "file exists");
                return;
            }
            File oldDisabledFile = new File(file.getAbsolutePath() + ".disabled");
            File newDisabledFile = new File(target.getAbsolutePath() + ".disabled");
            if (!file.renameTo(target)) {
                sendApiError(response, 500, path, "rename failed");
                return;
            }
            if (oldDisabledFile.exists()) {
                oldDisabledFile.renameTo(newDisabledFile);
            }
            syncProtocolPlaylistForMediaFile(target);
            invalidateProtocolDirCache("media_rename");
            JSONObject data = new JSONObject();
            data.put("file", buildMediaFileJson(root, target));
            sendApiSuccess(response, path, data);
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void handleSignageLogin(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        try {
            String username = safeStr(getPostParam(request, "username"), getPostParam(request, "user_name"));
            String password = safeStr(getPostParam(request, "password"), "");
            String expectedPassword = SPUtils.getInstance().getString(
                    Constants.SP_WEB_LOGIN_PASSWORD,
                    "admin"
            );
            if (!"admin".equals(username) || !expectedPassword.equals(password)) {
                sendApiError(response, 401, path, "用户名或密码错误");
                return;
            }
            String token = UUID.randomUUID().toString();
            // Tokens stay valid for 24 hours
            API_TOKENS.put(token, System.currentTimeMillis() + TOKEN_EXPIRE_SECONDS * 1000L);
            JSONObject data = new JSONObject();
            data.put("token", token);
            data.put("expiresInSeconds", TOKEN_EXPIRE_SECONDS);
            data.put("user", "admin");
            sendApiSuccess(response, path, data);
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void handleSyncContentCheck(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            JSONObject data = syncContentUploadManager.getFileStatus(
                    getActiveAdRootDir(),
                    queryParam(request, "path"),
                    queryParam(request, "fileName"),
                    queryParam(request, "sha256")
            );
            sendApiSuccess(response, path, data);
        } catch (IllegalArgumentException e) {
            sendApiError(response, 400, path, e.getMessage());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void handleSyncContentChunk(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        if (!(request.getBody() instanceof MultipartFormDataBody)) {
            sendApiError(response, 400, path, "multipart chunk required");
            return;
        }
        File[] tempFile = new File[1];
        FileOutputStream[] tempOutputStream = new FileOutputStream[1];
        FileChannel[] tempOutputChannel = new FileChannel[1];
        AtomicBoolean received = new AtomicBoolean(false);
        AtomicReference<String> chunkIndexRef = new AtomicReference<>("");
        try {
            tempFile[0] = File.createTempFile("sync_chunk_", ".tmp", getCacheDir());
            tempOutputStream[0] = new FileOutputStream(tempFile[0]);
            tempOutputChannel[0] = tempOutputStream[0].getChannel();
            MultipartFormDataBody multipartFormDataBody = (MultipartFormDataBody) request.getBody();
            multipartFormDataBody.setMultipartCallback(part -> {
                String partName = part.getName();
                if (part.isFile()) {
                    // Stream the chunk data straight into the temp file
                    multipartFormDataBody.setDataCallback((emitter, bb) -> {
                        try {
                            for (ByteBuffer buffer : bb.getAllArray()) {
                                tempOutputChannel[0].write(buffer);
                            }
                            received.set(true);
                        } catch (IOException e) {
                            received.set(false);
                        } finally {
                            bb.recycle();
                        }
                    });
                } else {
                    multipartFormDataBody.setDataCallback((emitter, bb) -> {
                        if ("chunkIndex".equals(partName)) {
                            chunkIndexRef.set(chunkIndexRef.get() + bb.readString());
                        } else {
                            bb.recycle();
                        }
                    });
                }
            });
            request.setEndCallback(e -> {
                closeQuietly(tempOutputChannel[0]);
                closeQuietly(tempOutputStream[0]);
                if (e != null || !received.get() || tempFile[0] == null || !tempFile[0].isFile()) {
                    FileUtils.delete(tempFile[0]);
                    sendApiError(response, 500, path, "upload failed");
                    return;
                }
                try {
                    JSONObject result = syncContentUploadManager.receiveChunk(getActiveAdRootDir(), request.getQuery(), tempFile[0]);
                    result.put("chunkIndex", parseIntSafe(chunkIndexRef.get(), result.optInt("chunkIndex", -1)));
                    sendApiSuccess(response, path, result);
                } catch (IllegalArgumentException ex) {
                    sendApiError(response, 400, path, ex.getMessage());
                } catch (Exception ex) {
                    sendApiError(response, 500, path, ex.getMessage());
                } finally {
                    FileUtils.delete(tempFile[0]);
                }
            });
        } catch (Exception e) {
            closeQuietly(tempOutputChannel[0]);
            closeQuietly(tempOutputStream[0]);
            FileUtils.delete(tempFile[0]);
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void handleSyncContentCommit(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            JSONObject body = getJsonBody(request);
            String uploadId = body != null ? body.optString("uploadId", "") : "";
            JSONObject data = syncContentUploadManager.publishUpload(getActiveAdRootDir(), uploadId);
            File file = new File(data.getString("absolutePath"));
            syncProtocolPlaylistForMediaFile(file);
            invalidateProtocolDirCache("sync_content_commit");
            EventBus.getDefault().post(new AdPlayerEvent("tag_got_upload_file", file.getAbsolutePath()));
            sendApiSuccess(response, path, data);
        } catch (IllegalArgumentException e) {
            sendApiError(response, 400, path, e.getMessage());
        } catch (IllegalStateException e) {
            sendApiError(response, 409, path, e.getMessage());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void handleSyncContentSessionCreate(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            JSONObject body = getJsonBody(request);
            if (body == null) {
                sendApiError(response, 400, path, "JSON manifest required");
                return;
            }
            JSONObject data = syncContentUploadManager.initUpload(getActiveAdRootDir(), body);
            sendApiSuccess(response, path, data);
        } catch (IllegalArgumentException e) {
            sendApiError(response, 400, path, e.getMessage());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void handleSyncContentSessionStatus(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            JSONObject data = syncContentUploadManager.getStatus(queryParam(request, "uploadId"));
            sendApiSuccess(response, path, data);
        } catch (IllegalArgumentException e) {
            sendApiError(response, 404, path, e.getMessage());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void handleUpdatePlayItem(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            String itemId = extractPathSegment(request.getPath(), "/api/playitems/", null);
            int slash = itemId.indexOf('/');
            if (slash >= 0) itemId = itemId.substring(0, slash);

            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            PlaylistConfig config = findPlaylistContainingItem(repository, itemId);
            PlayItemConfig item = findItem(config, itemId);
            if (config == null || item == null) {
                sendApiError(response, 404, path, "item not found");
                return;
            }

            applyPlayItemPatch(request, item);
            repository.savePlaylist(config);
            invalidateProtocolDirCache("playitem_update");

            JSONObject data = new JSONObject();
            data.put("item", buildPlayItemJson(item, config.items.indexOf(item) + 1));
            sendApiSuccess(response, path, data);
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void handleUpdatePlaylist(AsyncHttpServerRequest request, AsyncHttpServerResponse response, String path) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            String playlistId = extractPathSegment(request.getPath(), "/api/playlists/", null);
            int slash = playlistId.indexOf('/');
            if (slash >= 0) playlistId = playlistId.substring(0, slash);

            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            PlaylistConfig config = repository.loadPlaylist(playlistId);
            if (config == null) {
                sendApiError(response, 404, path, "playlist not found");
                return;
            }

            String name = getPostParam(request, "name");
            if (name != null) {
                config.name = name;
                repository.renamePlaylist(config.playlistId, name);
            }
            String shuffle = getPostParam(request, "randomShufflePlayback");
            if (!TextUtils.isEmpty(shuffle)) {
                config.randomMode = Boolean.parseBoolean(shuffle) ? RandomMode.RANDOM_ENABLED : RandomMode.OFF;
            }
            String loop = getPostParam(request, "loopPlayback");
            if (!TextUtils.isEmpty(loop)) {
                config.loopMode = Boolean.parseBoolean(loop) ? ConfigLoopMode.LIST_LOOP : ConfigLoopMode.NONE;
            }

            repository.savePlaylist(config);
            invalidateProtocolDirCache("playlist_update");
            JSONObject data = new JSONObject();
            data.put("playlist", buildPlaylistJson(repository, config, repository.loadIndex(), -1));
            sendApiSuccess(response, path, data);
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private boolean hasPlayableContentInDir(File dir) {
        if (dir == null || !dir.isDirectory()) return false;

        // Any playable file is enough. URL JSON entries are consulted only when there is none, and
        // an entry counts only if its JSON file name is not blank.
        List<File> files = listPlayableFilesInDir(dir);
        if (!files.isEmpty()) return true;

        List<MyUtils.UrlJsonItem> items = getUrlJsonItems(dir);
        for (MyUtils.UrlJsonItem item : items) {
            if (item == null) continue;
            String jsonFileName = item.getJsonFileName();
            if ((jsonFileName != null ? jsonFileName.trim() : "").isEmpty()) continue;
            return true;
        }

        return false;
    }

    private boolean hasQueryParam(AsyncHttpServerRequest request, String name) {
        try {
            LinkedHashMap query = request != null ? request.getQuery() : null;
            return query != null && query.containsKey(name);
        } catch (Exception e) {
            // If reading the query map throws, presence is judged by a non-empty value instead. On
            // that path a parameter sent with an empty value counts as absent.
            return !TextUtils.isEmpty(queryParam(request, name));
        }
    }

    private void invalidateProtocolDirCache(String reason) {
        // A volatile write, so threads reading the snapshot see it cleared. The reason is logged
        // only when it is non-empty.
        protocolDirSnapshot = null;
        if (!TextUtils.isEmpty(reason)) {
            Logger.d("protocol dir cache invalidated: " + reason);
        }
    }

    private boolean isAdvancedPlayItem(PlayItemConfig config) {
        if (config == null) return false;
        PlayItemType type = config.type;
        return type == PlayItemType.PAUSE || type == PlayItemType.GOTO || type == PlayItemType.COMMAND;
    }

    private boolean isAllowedRealRebootSystemSetting(String path, AsyncHttpServerRequest request) {
        if (!"/api/settings/system".equals(path)) {
            return false;
        }
        // Requires both this exact path and an "effect" POST value of exactly "1". Any other
        // value, or no value, returns false.
        return "1".equals(firstPostParam(request, "effect"));
    }

    private boolean isBitmapMostlyBlack(Bitmap bitmap) {
        // A null bitmap, an empty size and any failure while reading pixels all count as mostly
        // black.
        if (bitmap == null) {
            return true;
        }
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (w <= 0 || h <= 0) return true;

            // Sample a 5x5 grid and count pixels whose luminance is near black.
            int dark = 0;
            int total = 0;
            for (int yi = 1; yi <= 5; yi++) {
                // Sample points sit at 1/6 to 5/6 of each side, so the edges are skipped. For h =
                // 1080 the rows are 180, 360, 540, 720 and 900.
                int y = (h * yi) / 6;
                for (int xi = 1; xi <= 5; xi++) {
                    int x = (w * xi) / 6;
                    int c = bitmap.getPixel(x, y);
                    int r = (c >> 16) & 0xFF;
                    int g = (c >> 8) & 0xFF;
                    int b = c & 0xFF;
                    // These are integer Rec.601 luma weights that sum to 1000, so lum stays in
                    // 0..255. Pure white gives 255 and pure black gives 0.
                    int lum = (r * 299 + g * 587 + b * 114) / 1000;
                    if (lum < 16) dark++;
                    total++;
                }
            }

            // With 25 samples the bound is 22.5, so at least 23 samples must be near black.
            return total > 0 && dark >= (total * 0.9);
        } catch (Throwable ignore) {
            return true;
        }
    }

    private boolean isDeviceRegistered() {
        return DeviceRegistration.isRegistered();
    }

    private static boolean isNoItemRuntimeState(PlayerRuntimeState state) {
        // A null state is not treated as "no item".
        if (state == null) {
            return false;
        }
        // Both id and name must be empty, and the player must be stopped or report STANDBY or
        // STOPPED in any letter case.
        boolean noItem = TextUtils.isEmpty(state.currentItemId) && TextUtils.isEmpty(state.currentItemName);
        boolean idle = state.stopped || "STANDBY".equalsIgnoreCase(state.state)
                || "STOPPED".equalsIgnoreCase(state.state);
        return noItem && idle;
    }

    private boolean isPlayerActivityOnTop() {
        try {
            Activity top = ActivityUtils.getTopActivity();
            return top instanceof SignagePlaybackActivity;
        } catch (Throwable ignore) {
            return false;
        }
    }

    private boolean isPortOpen(String host, int port) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        Socket socket = null;
        try {
            socket = new Socket();
            // connect blocks the calling thread for up to 300 ms. Any failure, including a
            // timeout, reports the port as closed.
            socket.connect(new InetSocketAddress(host, port), 300);
        } catch (Throwable e) {
            // The socket is closed on both the failure and the success path, so no socket is left
            // open.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Throwable ignore) {
                }
            }
            return false;
        }
        try {
            socket.close();
        } catch (Throwable ignore) {
        }
        return true;
    }

    private boolean isPptChangeAnimationEnabled(SPUtils sp) {
        return "1".equals(getPptChangeAnimationMode(sp));
    }

    private boolean isPptControlAction(String action) {
        return "ppt_prev".equals(action) || "ppt_next".equals(action);
    }

    private boolean isPptPath(String path) {
        if (path == null) return false;
        String lowerPath = path.trim().toLowerCase(Locale.US);
        return lowerPath.endsWith(".ppt") || lowerPath.endsWith(".pptx");
    }

    private boolean isPptRawCommand(String command) {
        if (command == null) return false;
        // Case and hyphens are normalised and matching is by prefix, so "PPT-Page-3" counts as a
        // PPT command.
        String normalized = command.trim().toLowerCase(Locale.US).replace("-", "_");
        return normalized.startsWith("ppt_prev") || normalized.startsWith("ppt_next")
                || normalized.startsWith("ppt_page");
    }

    private boolean isProtocolPptReady(File file) {
        // The cheap file and capability checks run first, and pages are counted only when they
        // pass.
        return file != null && file.isFile() && DeviceCapabilities.current().isPptPlaybackEnabled()
                && getPptTotalPages(file) > 0;
    }

    private boolean isReservedPlaylistConfigName(String name) {
        return "playlist.json".equalsIgnoreCase(name) || "playlists.json".equalsIgnoreCase(name);
    }

    private boolean isStartupAutoPlayEnabled() {
        return PlayerGlobalSettings.isStartupAutoplayEnabled(getApplicationContext());
    }

    private boolean isSyncControlAction(String action) {
        return "sync_master".equals(action) || "sync_slave".equals(action) || "sync_off".equals(action);
    }

    private boolean isSyncEnabled(SPUtils sp) {
        String syncMode = getSyncMode(sp);
        return "1".equals(syncMode) || "2".equals(syncMode);
    }

    private boolean isSyncRawCommand(String command) {
        if (command == null) return false;
        // Same normalisation as the PPT check, so "Sync-Master" matches sync_master.
        String normalized = command.trim().toLowerCase(Locale.US).replace("-", "_");
        return normalized.startsWith("sync_master") || normalized.startsWith("sync_slave")
                || normalized.startsWith("sync_off");
    }

    private boolean isSystemMusicMuted(AudioManager manager, int volume) {
        if (manager == null) {
            return volume <= 0;
        }
        try {
            // isStreamMute exists from API 23. Older devices and any error fall back to treating a
            // non-positive volume as muted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return manager.isStreamMute(AudioManager.STREAM_MUSIC);
            }
        } catch (Throwable ignore) {
        }
        return volume <= 0;
    }

    private boolean isValidProtocolDirName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // Validation runs on the trimmed name, so surrounding spaces do not cause rejection.
        String trimmed = name.trim();
        // Reject hidden names, relative segments and characters not allowed in file names.
        return !trimmed.isEmpty() && !trimmed.startsWith(".") && !".".equals(trimmed) && !"..".equals(trimmed)
                && trimmed.indexOf('/') < 0 && trimmed.indexOf('\\') < 0 && trimmed.indexOf(':') < 0
                && trimmed.indexOf('*') < 0 && trimmed.indexOf('?') < 0 && trimmed.indexOf('"') < 0
                && trimmed.indexOf('<') < 0 && trimmed.indexOf('>') < 0 && trimmed.indexOf('|') < 0;
    }

    private static boolean isVisibleMediaDir(File f) {
        return f != null && f.isDirectory() && !f.getName().startsWith(".");
    }

    private static int compareMediaDirNames(File left, File right) {
        // Locale.CHINA collation orders names by Chinese collation rules rather than raw
        // code-point order. The protocol directory and SVG comparators use the same ordering.
        return Collator.getInstance(Locale.CHINA).compare(left.getName(), right.getName());
    }

    static boolean isVisibleProtocolDir(File file) {
        return file != null
                && file.isDirectory()
                && !file.getName().startsWith(".");
    }

    private static int compareProtocolDirNames(File left, File right) {
        return Collator.getInstance(Locale.CHINA).compare(left.getName(), right.getName());
    }

    public static void closeConnectionQuietly(PeerConnection pc) {
        try {
            pc.close();
        } catch (Throwable ignore) {
        }
    }

    static boolean isPptSvgPage(File file) {
        return file != null && file.isFile() && "svg".equalsIgnoreCase(FileUtils.getFileExtension(file));
    }

    static boolean isProtocolPptSvgFile(File file) {
        return file != null && file.isFile() && "svg".equalsIgnoreCase(FileUtils.getFileExtension(file));
    }

    private static int compareSvgFilesByName(File left, File right) {
        return Collator.getInstance(Locale.CHINA).compare(left.getName(), right.getName());
    }

    static boolean isVisibleStandbyFile(File file) {
        return file != null && file.isFile() && !file.getName().startsWith(".");
    }

    private static void writeMaskPictureChunk(FileChannel channel, AtomicBoolean writeFailed,
            AtomicReference errorMessage, DataEmitter emitter, ByteBufferList list) {
        try {
            // FileChannel.write may write only part of a buffer, so each buffer is drained in the
            // inner loop.
            while (list.size() > 0) {
                ByteBuffer buffer = list.remove();
                if (buffer != null) {
                    while (buffer.hasRemaining()) {
                        channel.write(buffer);
                    }
                }
            }
        } catch (Exception e) {
            // The failure is recorded instead of thrown because this runs inside the body's data
            // callback. The end handler reports it.
            writeFailed.set(true);
            errorMessage.set(e.getMessage() == null ? "write mask picture error" : e.getMessage());
        } finally {
            // Recycling in finally returns the buffers even when a write fails.
            list.recycle();
        }
    }

    static void onMaskPicturePart(AtomicBoolean fileReceived, MultipartFormDataBody body,
            FileChannel channel, AtomicBoolean writeFailed, AtomicReference errorMessage, Part part) {
        // Only the first file part is written to the temporary file.
        if (part != null && part.isFile() && fileReceived.compareAndSet(false, true)) {
            body.setDataCallback((emitter, list) ->
                    writeMaskPictureChunk(channel, writeFailed, errorMessage, emitter, list));
        }
    }

    private void onMaskPictureUploadEnd(FileChannel channel, FileOutputStream stream, File tempFile,
            AsyncHttpServerResponse response, String path, AtomicBoolean writeFailed, AtomicReference errorMessage,
            AtomicBoolean fileReceived, Exception error) {
        try {
            // Channel and stream are closed first, so the temp file is complete before it is
            // deleted, renamed or copied.
            closeQuietly(channel);
            closeQuietly(stream);
            // Checks run in this order: transport error (500), write failure (500), then no file
            // part (400). Each branch removes the temp file.
            if (error != null) {
                FileUtils.delete(tempFile);
                sendApiError(response, 500, path, error.getMessage());
                return;
            }
            if (writeFailed.get()) {
                FileUtils.delete(tempFile);
                sendApiError(response, 500, path, (String) errorMessage.get());
                return;
            }
            if (!fileReceived.get()) {
                FileUtils.delete(tempFile);
                sendApiError(response, 400, path, "missing file");
                return;
            }
            if (!maskPictureDir.exists() && !maskPictureDir.mkdirs()) {
                FileUtils.delete(tempFile);
                sendApiError(response, 500, path, "create mask picture dir failed");
                return;
            }
            // Earlier mask pictures are removed, so the directory holds only cover.png whatever
            // format was uploaded.
            FileUtils.deleteAllInDir(maskPictureDir);
            File coverFile = new File(maskPictureDir, "cover.png");
            // If the rename fails, for example across file systems, it falls back to copy and then
            // delete.
            if (!tempFile.renameTo(coverFile)) {
                FileUtils.copy(tempFile.getAbsolutePath(), coverFile.getAbsolutePath());
                FileUtils.delete(tempFile);
            }
            // The flag is stored and the events posted only once cover.png is in place.
            SPUtils.getInstance().put(Constants.SP_MASK_PICTURE, true);
            EventBus.getDefault().post(new AdPlayerEvent("tag_got_mask_picture_upload_file"));
            EventBus.getDefault().post(new AdPlayerEvent("tag_set_mask_picture_status"));
            JSONObject data = new JSONObject();
            data.put("saved", true);
            data.put("name", coverFile.getName());
            data.put("size_bytes", coverFile.length());
            sendApiSuccess(response, path, data);
        } catch (Exception e) {
            FileUtils.delete(tempFile);
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private static void writeMediaUploadChunk(FileChannel[] channels, AtomicBoolean writeFailed,
            AtomicReference errorMessage, DataEmitter emitter, ByteBufferList list) {
        try {
            while (list.size() > 0) {
                ByteBuffer buffer = list.remove();
                if (buffer != null) {
                    while (buffer.hasRemaining()) {
                        // channels[0] is read at write time, so the holder must be filled before
                        // the first chunk arrives.
                        channels[0].write(buffer);
                    }
                }
            }
        } catch (Exception e) {
            writeFailed.set(true);
            errorMessage.set(e.getMessage() != null ? e.getMessage() : "upload write error");
        } finally {
            list.recycle();
        }
    }

    private void readMediaUploadField(String fieldName, String[] targetPath, String[] fileName, DataEmitter emitter,
            ByteBufferList list) {
        try {
            // Field values are decoded as UTF-8 and then URL-decoded. A file-name field sent after
            // the file part overrides the part's file name. One sent before it is replaced when
            // the file part starts.
            String value = safeUrlDecode(new String(list.getAllByteArray(), StandardCharsets.UTF_8));
            if ("path".equalsIgnoreCase(fieldName)) {
                targetPath[0] = safeStr(value, "ykdplay");
            } else if ("file_name".equalsIgnoreCase(fieldName) || "fileName".equalsIgnoreCase(fieldName)) {
                fileName[0] = safeStr(value, fileName[0]);
            }
        } finally {
            list.recycle();
        }
    }

    private void onMediaUploadPart(String[] fileName, MultipartFormDataBody body, FileChannel[] channels,
            AtomicBoolean writeFailed, AtomicReference errorMessage, String[] targetPath, Part part) {
        if (part == null) {
            return;
        }
        if (part.isFile()) {
            // Without a client file name, "upload_" plus the current time in milliseconds is used.
            fileName[0] = safeStr(part.getFilename(), "upload_" + System.currentTimeMillis());
            body.setDataCallback((emitter, list) ->
                    writeMediaUploadChunk(channels, writeFailed, errorMessage, emitter, list));
        } else {
            String multipartPartName = getMultipartPartName(part);
            body.setDataCallback((emitter, list) ->
                    readMediaUploadField(multipartPartName, targetPath, fileName, emitter, list));
        }
    }

    private void onMediaUploadEnd(FileChannel[] channels, FileOutputStream[] streams, File[] tempFiles,
            AsyncHttpServerResponse response, String path, AtomicBoolean writeFailed, AtomicReference errorMessage,
            String[] targetPath, String[] fileName, Exception error) {
        try {
            closeQuietly(channels[0]);
            closeQuietly(streams[0]);
            if (error != null) {
                FileUtils.delete(tempFiles[0]);
                sendApiError(response, 500, path, error.getMessage());
                return;
            }
            if (writeFailed.get()) {
                FileUtils.delete(tempFiles[0]);
                sendApiError(response, 500, path, (String) errorMessage.get());
                return;
            }
            File activeAdRootDir = getActiveAdRootDir();
            String relativeDir = normalizeRelativePath(targetPath[0]);
            String name = normalizeRelativePath(fileName[0]);
            // After normalising, the name must be a single segment. A name containing a slash is
            // rejected instead of creating subfolders.
            if (TextUtils.isEmpty(relativeDir) || TextUtils.isEmpty(name) || name.contains("/")) {
                FileUtils.delete(tempFiles[0]);
                sendApiError(response, 400, path, "invalid path/file");
                return;
            }
            // playlist.json and playlists.json are refused in any letter case.
            if (isReservedPlaylistConfigName(name)) {
                FileUtils.delete(tempFiles[0]);
                sendApiError(response, 400, path, "playlist config is generated by system");
                return;
            }
            File targetDir = new File(activeAdRootDir, relativeDir);
            File targetFile = new File(targetDir, name);
            // The check runs on the final file after normalisation, so folder and name are tested
            // together against the active root.
            if (!ensureChildPath(activeAdRootDir, targetFile)) {
                FileUtils.delete(tempFiles[0]);
                sendApiError(response, 400, path, "invalid path");
                return;
            }
            // Existing files are never overwritten, and the client gets 409.
            if (targetFile.exists()) {
                FileUtils.delete(tempFiles[0]);
                sendApiError(response, 409, path, "file exists");
                return;
            }
            File parentFile = targetFile.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            if (!moveFileCompat(tempFiles[0], targetFile)) {
                FileUtils.delete(tempFiles[0]);
                sendApiError(response, 500, path, "save file failed");
                return;
            }
            // Playlist sync, cache invalidation and the event happen only after the move succeeds,
            // so a failed save leaves them untouched.
            syncProtocolPlaylistForMediaFile(targetFile);
            invalidateProtocolDirCache("media_upload");
            EventBus.getDefault().post(new AdPlayerEvent("tag_got_upload_file", targetFile.getAbsolutePath()));
            JSONObject data = new JSONObject();
            data.put("uploadId", "up_" + System.currentTimeMillis());
            data.put("file", buildMediaFileJson(activeAdRootDir, targetFile));
            sendApiSuccess(response, path, data);
        } catch (Exception e) {
            FileUtils.delete(tempFiles[0]);
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    public static void writeProtocolUploadChunk(FileChannel[] channels, AtomicBoolean writeFailed,
            AtomicReference errorMessage, DataEmitter emitter, ByteBufferList list) {
        try {
            while (list.size() > 0) {
                ByteBuffer buffer = list.remove();
                if (buffer != null) {
                    while (buffer.hasRemaining()) {
                        channels[0].write(buffer);
                    }
                }
            }
        } catch (Exception e) {
            writeFailed.set(true);
            errorMessage.set(e.getMessage() != null ? e.getMessage() : "upload write error");
        } finally {
            list.recycle();
        }
    }

    public void readProtocolUploadField(String fieldName, String[] playlistIndex, String[] fileName,
            String[] nameAlias, DataEmitter emitter, ByteBufferList list) {
        try {
            String value = safeUrlDecode(new String(list.getAllByteArray(), StandardCharsets.UTF_8));
            // Field mapping: playlist_index sets the index, name, file_name and fileName set the
            // file name, and name_alias and alias set the alias. Other fields are ignored.
            if ("playlist_index".equalsIgnoreCase(fieldName)) {
                playlistIndex[0] = safeStr(value, "");
            } else if (!"name".equalsIgnoreCase(fieldName) && !"file_name".equalsIgnoreCase(fieldName)
                    && !"fileName".equalsIgnoreCase(fieldName)) {
                if ("name_alias".equalsIgnoreCase(fieldName) || "alias".equalsIgnoreCase(fieldName)) {
                    nameAlias[0] = safeStr(value, "");
                }
            } else {
                fileName[0] = safeStr(value, fileName[0]);
            }
        } finally {
            list.recycle();
        }
    }

    private static final int API_CODE_BAD_REQUEST = 400;
    private static final int API_CODE_ITEM_EXISTS = 409;
    private static final int API_CODE_SERVER_ERROR = 500;

    void onProtocolFileUploadPart(
            AtomicBoolean filePartSeen,
            String[] receivedDir,
            MultipartFormDataBody body,
            FileChannel[] channel,
            AtomicBoolean writeFailed,
            AtomicReference writeError,
            String[] receivedName,
            String[] remark,
            Part part
    ) {
        if (part == null) return;

        // 文件分片：写入到本地临时文件通道
        if (part.isFile()) {
            filePartSeen.set(true);
            receivedDir[0] = safeStr(part.getFilename(), receivedDir[0]);
            body.setDataCallback(new ChannelRouteCallback(
                    channel, writeFailed, writeError, 4));
            return;
        }

        // 表单分片：按字段名交给回调处理
        String name = getMultipartPartName(part);
        body.setDataCallback(new DownloadProgressCallback(this,
                name, receivedName, receivedDir, remark));

    }

    private void onProtocolFileUploadEnd(
            FileChannel[] channel,
            FileOutputStream[] out,
            AtomicBoolean writeFailed,
            AtomicBoolean filePartSeen,
            File[] tmpFile,
            AsyncHttpServerResponse response,
            String contentType,
            AtomicReference writeError,
            String[] receivedDir,
            String[] receivedName,
            String[] remark,
            Exception exception
    ) {
        try {
            // Both handles are closed before any check or move, so the temp file is complete and
            // released before it is renamed or deleted.
            closeQuietly(channel[0]);
            closeQuietly(out[0]);

            // An end exception or a failed write is a server-side 500. If the stream completed but
            // no file part ever arrived, that is a client-side 400. The message follows the same
            // priority.
            if (exception != null || writeFailed.get() || !filePartSeen.get()) {
                FileUtils.delete(tmpFile[0]);
                sendApiError(response, exception != null || writeFailed.get() ? API_CODE_SERVER_ERROR : API_CODE_BAD_REQUEST, contentType,
                        exception != null ? exception.getMessage() : (writeFailed.get() ? (String) writeError.get() : "missing file"));
                return;
            }

            File dir = TextUtils.isEmpty(receivedDir[0]) ?
                    resolveCurrentSelectedProtocolDir(): resolveProtocolDirByValue(receivedDir[0]);
            int dirIndex = findProtocolDirIndex(dir);
            String filename = normalizeRelativePath(receivedName[0]);
            // The name is normalized first, and any remaining "/" is rejected so the upload always
            // lands directly inside the chosen playlist directory.
            if (dir == null || TextUtils.isEmpty(filename) || filename.contains("/")) {
                FileUtils.delete(tmpFile[0]);
                sendApiError(response, API_CODE_BAD_REQUEST, contentType, "invalid index or name");
                return;
            }
            if (isReservedPlaylistConfigName(filename)) {
                FileUtils.delete(tmpFile[0]);
                sendApiError(response, API_CODE_BAD_REQUEST, contentType, "playlist config is generated by system");
                return;
            }
            File targetFile = new File(dir, filename);
            // Existing files are never overwritten. A clash answers 409 and drops the upload.
            if (targetFile.exists()) {
                FileUtils.delete(tmpFile[0]);
                sendApiError(response, API_CODE_ITEM_EXISTS, contentType, "file exists");
                return;
            }
            if (!moveFileCompat(tmpFile[0], targetFile)) {
                FileUtils.delete(tmpFile[0]);
                sendApiError(response, API_CODE_SERVER_ERROR, contentType, "save file failed");
                return;
            }
            // The playlist is read before the media sync. If it already lists this file name, the
            // remark is written into that item and saved at once.
            PlaylistConfig beforeSyncConfig = ensureProtocolPlaylistForDir(dir);
            PlayItemConfig matchedItem = findPlayItemByFileName(beforeSyncConfig, targetFile.getName());
            if (matchedItem != null && !TextUtils.isEmpty(remark[0])) {
                matchedItem.name = remark[0];
                new PlaylistConfigRepository(getActiveAdRootDir()).savePlaylist(beforeSyncConfig);
            }
            if (!TextUtils.isEmpty(remark[0])) {
                saveProtocolFileAlias(targetFile, remark[0]);
            }
            // The sync runs after the file is in place, and the event is posted after the sync.
            // The playlist is then read again so the reply shows the synced position.
            syncProtocolPlaylistForMediaFile(targetFile);
            EventBus.getDefault().post(new AdPlayerEvent("tag_got_upload_file", targetFile.getAbsolutePath()));
            PlaylistConfig afterSyncConfig = ensureProtocolPlaylistForDir(dir);
            PlayItemConfig syncedItem = findPlayItemByFileName(afterSyncConfig, targetFile.getName());
            // sort_order is 1-based. If the item is at index 2 after the sync, it is 3. If the
            // item is not found, the pre-sync item count is used instead, and 1 is used when
            // neither list exists.
            int sortOrder = 1;
            if (afterSyncConfig != null && afterSyncConfig.items != null && syncedItem != null) {
                sortOrder += afterSyncConfig.items.indexOf(syncedItem);
            } else if (beforeSyncConfig != null && beforeSyncConfig.items != null) {
                sortOrder = beforeSyncConfig.items.size();
            }
            JSONObject data = buildProtocolDirFileJson(dirIndex, sortOrder, dir, targetFile,
                    loadRemarksByAbsolutePath(listProtocolPlayableFilesInDir(dir)),
                    loadProtocolPlayItemConfigs(dir),
                    loadApiDisabledSetForProtocol());
            data.put("playlist_index", dirIndex);
            data.put("playlist_name", dir.getName());
            data.put("upload_time", formatProtocolTime(targetFile.lastModified()));
            data.put("sort_order", sortOrder);
            notifyProtocolPlaylistChanged(dir);
            sendApiSuccess(response, contentType, data);
        } catch (Exception e) {
            FileUtils.delete(tmpFile[0]);
            sendApiError(response, API_CODE_SERVER_ERROR, contentType, e.getMessage());
        }

    }


    private static void writeStandbyImageChunk(FileChannel[] channel, DataEmitter emitter, ByteBufferList bb) {
        try {
            while (bb.size() > 0) {
                ByteBuffer buffer = bb.remove();
                if (buffer == null) continue;
                // FileChannel.write may take only part of a buffer, so it loops until the buffer
                // is drained. The same pattern is used in every chunk writer.
                while (buffer.hasRemaining()) {
                    channel[0].write(buffer);
                }
            }
        } catch (Exception ignored) {
        } finally {
            bb.recycle();
        }
    }

    void readFileNameField(AtomicReference receivedName, DataEmitter emitter, ByteBufferList bb) {
        try {
            byte[] bytes = bb.getAllByteArray();
            String raw = new String(bytes, StandardCharsets.UTF_8);
            receivedName.set(safeStr(safeUrlDecode(raw), (String) receivedName.get()));
        } finally {
            bb.recycle();
        }
    }

    void onStandbyImagePart(
            AtomicBoolean fileSeen,
            AtomicReference receivedName,
            MultipartFormDataBody body,
            FileChannel[] channel,
            Part part
    ) {
        if (part == null) return;
        if (part.isFile()) {
            fileSeen.set(true);
            receivedName.set(safeStr(part.getFilename(), (String) receivedName.get()));
            body.setDataCallback(new ServiceListener(channel, 9));
            return;
        }
        // Among non-file parts, only the file_name field gets a callback here.
        if (!"file_name".equalsIgnoreCase(getMultipartPartName(part))) return;
        body.setDataCallback(new BodyRequestHandler(this, receivedName, 29));
    }

    private void onStandbyImageUploadEnd(
            FileChannel[] channel,
            FileOutputStream[] out,
            AtomicBoolean fileSeen,
            File[] tmpFile,
            AsyncHttpServerResponse response,
            String contentType,
            AtomicReference receivedName,
            Exception exception
    ) {
        try {
            closeQuietly(channel[0]);
            closeQuietly(out[0]);
            if (exception != null || !fileSeen.get()) {
                FileUtils.delete(tmpFile[0]);
                sendApiError(response, exception != null ? API_CODE_SERVER_ERROR : API_CODE_BAD_REQUEST, contentType,
                        exception != null ? exception.getMessage() : "missing file");
                return;
            }
            File standbyDir = getProtocolStandbyDir();
            String filename = normalizeRelativePath((String) receivedName.get());
            // Separators and the "." and ".." names are rejected so the file cannot leave the
            // standby directory.
            if (TextUtils.isEmpty(filename) || filename.contains("/") || filename.contains("\\")
                    || ".".equals(filename) || "..".equals(filename)) {
                FileUtils.delete(tmpFile[0]);
                sendApiError(response, API_CODE_BAD_REQUEST, contentType, "invalid name");
                return;
            }
            FileUtils.createOrExistsDir(standbyDir);
            // The standby directory is emptied before the move, so at most one standby image
            // exists afterwards.
            FileUtils.deleteAllInDir(standbyDir);
            File targetFile = new File(standbyDir, filename);
            if (!moveFileCompat(tmpFile[0], targetFile)) {
                sendApiError(response, API_CODE_SERVER_ERROR, contentType, "save standby image failed");
                return;
            }
            EventBus.getDefault().post(new AdPlayerEvent("tag_standby_image_changed", targetFile.getAbsolutePath()));
            sendApiSuccess(response, contentType, buildProtocolStandbyImageJson());
        } catch (Exception e) {
            FileUtils.delete(tmpFile[0]);
            sendApiError(response, API_CODE_SERVER_ERROR, contentType, e.getMessage());
        }

    }

    static void writeSyncContentChunk(FileChannel[] channel, AtomicReference writeError, DataEmitter emitter, ByteBufferList bb) {
        try {
            while (bb.size() > 0) {
                ByteBuffer buffer = bb.remove();
                if (buffer == null) continue;
                while (buffer.hasRemaining()) {
                    channel[0].write(buffer);
                }
            }
        } catch (Exception e) {
            // A null exception message is replaced with a fixed text. This keeps the stored value
            // non-empty, which the end handler checks.
            writeError.set(e.getMessage() != null ? e.getMessage() : "chunk write failed");
        } finally {
            bb.recycle();
        }
    }

    private static void onSyncContentPart(
            AtomicBoolean fileSeen,
            MultipartFormDataBody body,
            FileChannel[] channel,
            AtomicReference writeError,
            Part part
    ) {
        if (part == null || !part.isFile()) return;
        fileSeen.set(true);
        body.setDataCallback(new ServiceCallback(channel, writeError, 29));
    }

    void onSyncContentUploadEnd(
            FileChannel[] channel,
            FileOutputStream[] out,
            AtomicReference writeError,
            AtomicBoolean fileSeen,
            AsyncHttpServerRequest request,
            File[] tmpFile,
            AsyncHttpServerResponse response,
            String contentType,
            Exception exception
    ) {
        try {
            closeQuietly(channel[0]);
            closeQuietly(out[0]);
            // Every failure is turned into an exception so the catch blocks pick the status.
            // IllegalArgumentException, including one thrown by storeChunk, gives 400. Anything
            // else gives 500.
            if (exception != null) throw exception;
            // A message recorded by writeSyncContentChunk means a chunk write failed. The upload
            // is rejected even though the request itself ended without error.
            if (!TextUtils.isEmpty((String) writeError.get())) throw new IOException((String) writeError.get());
            if (!fileSeen.get()) throw new IllegalArgumentException("chunk file missing");
            JSONObject data = syncContentUploadManager.storeChunk(queryParam(request, "uploadId"),
                    parseIntSafe(queryParam(request, "index"), -1), queryParam(request, "sha256"), tmpFile[0]);
            // 分片文件已交给上传管理器，不再删除
            tmpFile[0] = null;
            sendApiSuccess(response, contentType, data);
        } catch (IllegalArgumentException e) {
            sendApiError(response, API_CODE_BAD_REQUEST, contentType, e.getMessage());
        } catch (Exception e) {
            sendApiError(response, API_CODE_SERVER_ERROR, contentType, e.getMessage());
        } finally {
            FileUtils.delete(tmpFile[0]);
        }
    }

    // 按中文排序规则比较文件名
    private static int compareFilesByName(File file, File file1) {
        // Collator.getInstance creates a collator on every comparison. The same China-locale
        // ordering is repeated in the other two comparators below.
        return Collator.getInstance(Locale.CHINA).compare(file.getName(), file1.getName());
    }



    boolean isProtocolMediaFile(File file) {
        if (file == null || !file.isFile()) return false;
        String name = file.getName();
        // Hidden files and names ending in ".disabled" are never listed as media.
        if (TextUtils.isEmpty(name) || name.startsWith(".") || name.endsWith(".disabled")) return false;
        String lower = name.toLowerCase(Locale.US);
        // The generated playlist files are excluded. Any other .json file counts only if it
        // contains URL items.
        if ("playlist.json".equals(lower) || "playlists.json".equals(lower)) {
            return false;
        }
        if (lower.endsWith(".json")) {
            return !MyUtils.readUrlJsonItems(file).isEmpty();
        }
        return !"unknown".equals(detectProtocolDirFileType(file));
    }

    private static int compareMediaFilesByName(File file, File file1) {
        return Collator.getInstance(Locale.CHINA).compare(file.getName(), file1.getName());
    }

    boolean isProtocolPlayableFile(File file) {
        if (file == null || !file.isFile()) return false;
        String name = file.getName();
        // Unlike isProtocolMediaFile, this excludes only playlist.json. A ppt is playable only
        // once isProtocolPptReady accepts it, and a stream file only if it yields URL items.
        if (TextUtils.isEmpty(name) || name.startsWith(".") || name.endsWith(".disabled")) return false;
        if ("playlist.json".equalsIgnoreCase(name)) {
            return false;
        }
        String type = detectProtocolDirFileType(file);
        if ("unknown".equals(type)) {
            return false;
        }
        if ("ppt".equals(type)) {
            return isProtocolPptReady(file);
        }
        if ("stream".equals(type)) {
            return !MyUtils.readUrlJsonItems(file).isEmpty();
        }
        return true;
    }


    private static int comparePlayableFilesByName(File file, File file1) {
        return Collator.getInstance(Locale.CHINA).compare(file.getName(), file1.getName());
    }

    static void publishPlayerControlRequest(PlayerControlRequest request) {
        EventBus.getDefault().post(new AdPlayerEvent("tag_player_control_request", request));
    }

    public static void postPlayerControlRequestEvent(PlayerControlRequest request) {
        EventBus.getDefault().post(new AdPlayerEvent("tag_player_control_request", request));
    }

    public static void postWebControlOrderEvent(String action) {
        EventBus.getDefault().post(new AdPlayerEvent("tag_got_web_control_order", action));
    }

    void handleProtocolChangeLoginPassRoute(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolChangeLoginPass(request, response, "application/json; charset=utf-8");

    }

    private void handleIrkeyGet(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        final String contentType = "application/json; charset=utf-8";
        if (!checkApiAuth(request, response, contentType)) return;

        try {
            File root = getActiveAdRootDir();
            File irkeyFile = new File(root, "irkey.txt");

            JSONObject data = new JSONObject();
            // exists is true only for a regular file. A directory with this name reports false.
            data.put("exists", irkeyFile.isFile());
            data.put("relative_path", "ykdplayer/irkey.txt");
            data.put("absolute_path", irkeyFile.getAbsolutePath());
            sendApiSuccess(response, contentType, data);
        } catch (Exception e) {
            e.printStackTrace();
            sendApiError(response, API_CODE_SERVER_ERROR, contentType, e.getMessage());
        }
    }

    public static void writeIrkeyChunk(FileChannel tmpChannel, AtomicBoolean hasError, AtomicReference errMsg,
                                        DataEmitter emitter, ByteBufferList bb) {
        try {
            while (bb.size() > 0) {
                ByteBuffer buffer = bb.remove();
                if (buffer == null) continue;
                while (buffer.hasRemaining()) {
                    tmpChannel.write(buffer);
                }
            }
        } catch (Exception e) {
            hasError.set(true);
            errMsg.set(e.getMessage() == null ? "write tmp error" : e.getMessage());
            Logger.d("irkey upload write tmp error: " + errMsg.get());
        } finally {
            bb.recycle();
        }
    }

    private static void onIrkeyUploadPart(AtomicBoolean hasFile, MultipartFormDataBody body, FileChannel tmpChannel,
                                          AtomicBoolean hasError, AtomicReference errMsg, Part part) {
        if (part == null) return;
        if (!part.isFile()) return;
        // 只接收第一个文件分片
        if (!hasFile.compareAndSet(false, true)) return;
        body.setDataCallback(new ChannelRouteCallback(tmpChannel, hasError, errMsg, 3));
    }

    private void onIrkeyUploadEnd(FileChannel tmpChannel, FileOutputStream out, File tmpFile,
                                  AsyncHttpServerResponse response, AtomicBoolean hasError, AtomicReference errMsg,
                                  AtomicBoolean hasFile, Exception err) {
        final String contentType = "application/json; charset=utf-8";
        // Data is forced to disk before closing, so the rename below moves a fully written file.
        // Each step ignores its own failure so the others still run.
        if (tmpChannel != null) {
            try {
                if (tmpChannel.isOpen()) {
                    tmpChannel.force(false);
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            if (tmpChannel != null) tmpChannel.close();
        } catch (Throwable ignored) {
        }
        try {
            if (out != null) out.close();
        } catch (Throwable ignored) {
        }

        try {
            // The checks run in order. The end exception comes first, then a write error, then a
            // missing file part. The first match decides the response and removes the temp file.
            if (err != null) {
                FileUtils.delete(tmpFile);
                sendApiError(response, API_CODE_SERVER_ERROR, contentType, err.getMessage());
                return;
            }
            if (hasError.get()) {
                FileUtils.delete(tmpFile);
                sendApiError(response, API_CODE_SERVER_ERROR, contentType, (String) errMsg.get());
                return;
            }
            if (!hasFile.get()) {
                FileUtils.delete(tmpFile);
                sendApiError(response, API_CODE_BAD_REQUEST, contentType, "missing file");
                return;
            }

            File root = getActiveAdRootDir();
            if (!root.exists() && !root.mkdirs()) {
                FileUtils.delete(tmpFile);
                sendApiError(response, API_CODE_SERVER_ERROR, contentType, "create ykdplayer dir failed");
                return;
            }

            File irkeyFile = new File(root, "irkey.txt");
            // A directory at the target path is reported as a 400 and left untouched.
            if (irkeyFile.exists() && irkeyFile.isDirectory()) {
                FileUtils.delete(tmpFile);
                sendApiError(response, API_CODE_BAD_REQUEST, contentType, "irkey.txt is a directory");
                return;
            }
            // The old file is removed first because File.renameTo does not replace an existing
            // target on every platform.
            if (irkeyFile.exists()) {
                try {
                    irkeyFile.delete();
                } catch (Throwable ignored) {
                }
            }
            File parent = irkeyFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            // 重命名失败时改为复制
            boolean ok = tmpFile.renameTo(irkeyFile);
            if (!ok) {
                boolean copied = false;
                try {
                    FileUtils.copy(tmpFile.getAbsolutePath(), irkeyFile.getAbsolutePath());
                    copied = true;
                } catch (Throwable ignored) {
                }
                FileUtils.delete(tmpFile);
                ok = copied;
            }
            if (!ok) {
                sendApiError(response, API_CODE_SERVER_ERROR, contentType, "save irkey.txt failed");
                return;
            }

            JSONObject data = new JSONObject();
            data.put("saved", true);
            data.put("relative_path", "ykdplayer/irkey.txt");
            data.put("absolute_path", irkeyFile.getAbsolutePath());
            data.put("size_bytes", irkeyFile.length());
            EventBus.getDefault().post(new AdPlayerEvent("tag_irkey_changed", irkeyFile.getAbsolutePath()));
            sendApiSuccess(response, contentType, data);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                FileUtils.delete(tmpFile);
            } catch (Throwable ignored) {
            }
            sendApiError(response, API_CODE_SERVER_ERROR, contentType, e.getMessage());
        }
    }

    void handleIrkeyUpload(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        final String contentType = "application/json; charset=utf-8";
        if (!checkApiAuth(request, response, contentType)) return;

        File tmpFile = null;
        FileChannel tmpChannel = null;
        java.io.FileOutputStream out = null;
        AtomicBoolean hasError = new AtomicBoolean(false);
        AtomicReference errMsg = new AtomicReference<>("");
        AtomicBoolean hasFile = new AtomicBoolean(false);

        try {
            MultipartFormDataBody body = (MultipartFormDataBody) request.getBody();
            // The temp file lives in the cache directory and is opened before the callbacks are
            // registered, so each part writes straight into it.
            tmpFile = java.io.File.createTempFile("irkey_upload_", ".tmp", getCacheDir());
            out = new java.io.FileOutputStream(tmpFile);
            tmpChannel = out.getChannel();

            // The lambdas need effectively final copies, because the originals are reassigned
            // inside the try.
            final FileChannel finalTmpChannel = tmpChannel;
            final java.io.FileOutputStream finalOut = out;
            final File finalTmpFile = tmpFile;

            body.setMultipartCallback(part -> onIrkeyUploadPart(hasFile, body, finalTmpChannel, hasError, errMsg, part));

            request.setEndCallback(err -> onIrkeyUploadEnd(finalTmpChannel, finalOut, finalTmpFile, response,
                    hasError, errMsg, hasFile, err));
        } catch (Throwable e) {
            try {
                if (tmpChannel != null) tmpChannel.close();
            } catch (Throwable ignored) {
            }
            try {
                if (out != null) out.close();
            } catch (Throwable ignored) {
            }
            try {
                if (tmpFile != null) FileUtils.delete(tmpFile);
            } catch (Throwable ignored) {
            }
            sendApiError(response, API_CODE_SERVER_ERROR, contentType, e.getMessage());
        }
    }

    void handleIrkeyDelete(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        final String contentType = "application/json; charset=utf-8";
        if (!checkApiAuth(request, response, contentType)) return;

        try {
            File root = getActiveAdRootDir();
            File irkeyFile = new File(root, "irkey.txt");
            boolean existed = irkeyFile.exists();
            boolean ok = true;
            if (existed) {
                // A directory at this path counts as not deleted. A missing file counts as
                // deleted, so the change event is posted even when nothing existed.
                ok = irkeyFile.isFile() && irkeyFile.delete();
            }

            JSONObject data = new JSONObject();
            data.put("existed", existed);
            data.put("deleted", ok);
            data.put("relative_path", "ykdplayer/irkey.txt");
            data.put("absolute_path", irkeyFile.getAbsolutePath());
            if (ok) {
                EventBus.getDefault().post(new AdPlayerEvent("tag_irkey_changed", irkeyFile.getAbsolutePath()));
            }
            sendApiSuccess(response, contentType, data);
        } catch (Exception e) {
            e.printStackTrace();
            sendApiError(response, API_CODE_SERVER_ERROR, contentType, e.getMessage());
        }
    }

    void handleSignageLoginRoute(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleSignageLogin(request, response, "application/json; charset=utf-8");

    }

    private void handleLoginRoute(
            AsyncHttpServerRequest request,
            AsyncHttpServerResponse response
    ) {
        final String jsonUtf8 = "application/json; charset=utf-8";
        if (!checkDeviceAuthForWeb(response, jsonUtf8)) {
            return;
        }
        try {
            String userName = getPostParam(request, "user_name");
            String password = getPostParam(request, "password");
            String adminPw = SPUtils.getInstance().getString(Constants.SP_WEB_LOGIN_PASSWORD, "admin");
            if ("admin".equals(userName) && adminPw.equals(password)) {
                String token = UUID.randomUUID().toString();
                API_TOKENS.put(token, System.currentTimeMillis() + TOKEN_EXPIRE_SECONDS * 1000L);
                JSONObject data = new JSONObject();
                data.put("token", token);
                data.put("expire_seconds", TOKEN_EXPIRE_SECONDS);
                sendApiSuccess(response, jsonUtf8, data);
            } else {
                sendApiError(response, 401, jsonUtf8,
                        "\u9422\u3126\u57db\u935a\u5d86\u57a8\u7035\u55d9\u721c\u95bf\u6b12\ue1e4");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendApiError(response, 500, jsonUtf8, e.getMessage());
        }
    }

    private void handleScreenMirrorDiscoveryRoute(
            AsyncHttpServerRequest request,
            AsyncHttpServerResponse response
    ) {
        final String jsonUtf8 = "application/json; charset=utf-8";
        if (!checkApiAuth(request, response, jsonUtf8)) {
            return;
        }
        try {
            DeviceCapabilities caps = DeviceCapabilities.current();
            String ip = NetworkUtils.getIPAddress(true);
            if (ip == null || ip.isEmpty()) {
                ip = "127.0.0.1";
            }
            String baseUrl = "http://" + ip + ":" + Constants.TRANSFER_PORT;
            JSONObject data = new JSONObject();
            data.put("kind", "screen_mirror");
            data.put("protocol", "webrtc");
            data.put("api_role", "discovery");
            data.put("supported", caps.isWebRtcEnabled());
            data.put("description_zh", "Screen mirror discovery endpoint. It returns WebRTC page and signaling URLs only.");
            data.put("device_ip", ip);
            data.put("http_port", Constants.TRANSFER_PORT);
            data.put("base_url", baseUrl);
            data.put("viewer_page_url", baseUrl + "/");
            data.put("signaling_url", baseUrl + "/webrtc/offer");
            data.put("signaling_path", "/webrtc/offer");
            data.put("signaling_method", "POST");
            data.put("signaling_content_type", "application/json");
            data.put("signaling_body_example", "{\"type\":\"offer\",\"sdp\":\"...\"}");
            data.put("stop_session_url", baseUrl + "/webrtc/stop");
            data.put("stop_session_path", "/webrtc/stop");
            data.put("stop_session_method", "POST");
            data.put("stop_session_content_type", "application/json");
            data.put("stop_session_body_example", "{\"sessionId\":\"session id returned by /webrtc/offer\"}");
            data.put("streamer_ready", caps.isWebRtcEnabled() && LiveWebRtcManager.getInstance().isReady());
            if (!caps.isWebRtcEnabled()) {
                data.put("disabled_reason", "WebRTC mirror is not supported on this device");
            }
            data.put("note", "This is whole-screen WebRTC mirror discovery, not a media stream URL.");
            sendApiSuccess(response, jsonUtf8, data);
        } catch (Exception e) {
            e.printStackTrace();
            sendApiError(response, 500, jsonUtf8, e.getMessage());
        }
    }
    void handleSelectPlaylistQuery(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String val = firstQueryParam(request, "select", "playlist_index");
        if (TextUtils.isEmpty(val)) {
            sendApiError(response, 400, jsonUtf8, "missing select");
            return;
        }
        sendQueryCommandSuccess(response, jsonUtf8, "SELECTPLAYLIST " + val + ";");
    }

    void handleSelectPlayItemQuery(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String idx = firstQueryParam(request, "select", "index");
        if (!TextUtils.isEmpty(idx)) {
            sendQueryCommandSuccess(response, jsonUtf8, "SELECTPLAYITEM " + idx + ";");
            return;
        }
        if (hasQueryParam(request, "play")) {
            String playIdx = firstQueryParam(request, "play", "index");
            String playCmd;
            if (TextUtils.isEmpty(playIdx) || "true".equalsIgnoreCase(playIdx)) {
                playCmd = "PLAYSELECTED;";
            } else {
                playCmd = "PLAY " + playIdx + ";";
            }
            sendQueryCommandSuccess(response, jsonUtf8, playCmd);
            return;
        }
        sendApiError(response, 400, jsonUtf8, "missing playitem action");
    }
    private void handlePlayerActionQuery(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String cmd = null;
        if (hasQueryParam(request, "stop")) {
            cmd = "stop";
        } else if (hasQueryParam(request, "pause")) {
            cmd = "pause";
        } else if (hasQueryParam(request, "unpause")) {
            cmd = "play";
        } else if (hasQueryParam(request, "previous")) {
            cmd = "previous";
        } else if (hasQueryParam(request, "next")) {
            cmd = "next";
        } else if (hasQueryParam(request, "forward")) {
            cmd = "seek_forward";
        } else if (hasQueryParam(request, "backward")) {
            cmd = "seek_backward";
        } else if (hasQueryParam(request, "volume_up")) {
            cmd = "volumeup";
        } else if (hasQueryParam(request, "volume_down")) {
            cmd = "volumedown";
        } else if (hasQueryParam(request, "volume")) {
            cmd = "SETVOLUME " + firstQueryParam(request, "volume", "value") + ";";
        } else if (hasQueryParam(request, "goto")) {
            cmd = "seek " + firstQueryParam(request, "goto", "positionMs") + ";";
        } else if (hasQueryParam(request, "mute")) {
            String mv = safeStr(firstQueryParam(request, "mute"), "true");
            cmd = "false".equalsIgnoreCase(mv) ? "unmute" : "mute";
        } else if (hasQueryParam(request, "ppt_previous")) {
            cmd = "ppt_prev";
        } else if (hasQueryParam(request, "ppt_next")) {
            cmd = "ppt_next";
        } else if (hasQueryParam(request, "ppt_page")) {
            cmd = "PPTPAGE " + firstQueryParam(request, "ppt_page", "page") + ";";
        }
        if (cmd == null) {
            sendApiError(response, 400, jsonUtf8, "missing player action");
            return;
        }
        sendQueryCommandSuccess(response, jsonUtf8, cmd);
    }
    void handleDeviceControlQuery(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (hasQueryParam(request, "restart")) {
            if (!FakePowerRuntime.isNormal()) {
                sendApiError(response, 423, jsonUtf8, FakePowerRuntime.getStateKey());
                return;
            }
            EventBus.getDefault().post(new AdPlayerEvent("tag_reboot_device"));
            sendApiSuccessMessage(response, jsonUtf8, "accepted");
        } else if (hasQueryParam(request, "shutdown")) {
            sendQueryCommandSuccess(response, jsonUtf8, "standby");
        } else if (hasQueryParam(request, "power_on")) {
            sendQueryCommandSuccess(response, jsonUtf8, "power_on");
        } else {
            sendApiError(response, 400, jsonUtf8, "missing control action");
        }
    }
    void handlePlayerStateRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, jsonUtf8)) {
            return;
        }
        try {
            sendApiSuccess(response, jsonUtf8, buildPlayerStateJson());
        } catch (Exception e) {
            sendApiError(response, 500, jsonUtf8, e.getMessage());
        }
    }
    void handlePlaybackProgressRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, jsonUtf8)) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            ApiRuntimeStatusBean apiRuntimeStatusBean = this.apiRuntimeStatusBean;
            data.put("positionMs", apiRuntimeStatusBean != null ? Math.max(0, apiRuntimeStatusBean.getPositionMs()) : 0L);
            data.put("durationMs", apiRuntimeStatusBean != null ? Math.max(0, apiRuntimeStatusBean.getDurationMs()) : 0L);
            data.put("progress",
                    apiRuntimeStatusBean != null && apiRuntimeStatusBean.getDurationMs() > 0
                            ? Math.max(0d, Math.min(1d, (double) apiRuntimeStatusBean.getPositionMs() / apiRuntimeStatusBean.getDurationMs()))
                            : 0d);
            data.put("pptPage", apiRuntimeStatusBean != null ? Math.max(0, apiRuntimeStatusBean.getPptPage()) : 0);
            data.put("pptTotal", apiRuntimeStatusBean != null ? Math.max(0, apiRuntimeStatusBean.getPptTotal()) : 0);
            sendApiSuccess(response, jsonUtf8, data);
        } catch (Exception e) {
            sendApiError(response, 500, jsonUtf8, e.getMessage());
        }
    }
    private void handleProtocolDirSelectRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolDirSelect(request, response, jsonUtf8);
    }
    void handleProtocolFileSelectRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolFileSelect(request, response, jsonUtf8);
    }
    void handlePlaySelectedRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendPlayerControlRequest(PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.PLAY_SELECTED), response, jsonUtf8);
    }
    private void handleProtocolPlayerFileRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolPlayerFile(request, response, jsonUtf8);
    }
    void handleStopRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendPlayerControlRequest(PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.STOP), response, jsonUtf8);
    }
    private void handleNextRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendPlayerControlRequest(PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.NEXT), response, jsonUtf8);
    }
    void handlePreviousRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendPlayerControlRequest(PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.PREVIOUS), response, jsonUtf8);
    }
    void handlePauseRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendPlayerControlRequest(PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.PAUSE), response, jsonUtf8);
    }
    private void handleResumeRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendPlayerControlRequest(PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.RESUME), response, jsonUtf8);
    }
    void handleMuteRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolSystemMute(request, response, jsonUtf8, true);
    }
    private void handleUnmuteRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolSystemMute(request, response, jsonUtf8, false);
    }
    void handleVolumeUpRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolSystemVolumeAdjust(request, response, jsonUtf8, 1);
    }
    void handleVolumeDownRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolSystemVolumeAdjust(request, response, jsonUtf8, -1);
    }
    void handleVolumeSetRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolSystemVolumeSet(request, response, jsonUtf8);
    }
    void handleSeekRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, jsonUtf8)) {
            return;
        }
        String posStr = getPostParam(request, "positionMs");
        if (TextUtils.isEmpty(posStr)) {
            posStr = getPostParam(request, "progress_ms");
        }
        if (TextUtils.isEmpty(posStr)) {
            sendApiError(response, 400, jsonUtf8, "missing positionMs");
            return;
        }
        PlayerControlRequest action = PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.SEEK);
        action.positionMs = parseLongSafe(posStr, -1L);
        sendPlayerControlRequest(action, response, jsonUtf8);
    }
    private void handleSeekForwardRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendPlayerControlRequest(PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.SEEK_FORWARD), response, jsonUtf8);
    }
    private void handleSeekBackwardRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendPlayerControlRequest(PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.SEEK_BACKWARD), response, jsonUtf8);
    }
    void handlePptPageRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, jsonUtf8)) {
            return;
        }
        if (!DeviceCapabilities.current().isPptPlaybackEnabled()) {
            sendApiError(response, 403, jsonUtf8, "current device does not support PPT playback control");
            return;
        }
        String pageStr = getPostParam(request, "page");
        if (TextUtils.isEmpty(pageStr)) {
            sendApiError(response, 400, jsonUtf8, "missing page");
            return;
        }
        try {
            int page = Integer.parseInt(pageStr.trim());
            if (page < 1) {
                sendApiError(response, 400, jsonUtf8, "page must be >= 1");
                return;
            }
            postWebControlOrder("ppt_page " + page);
            sendApiSuccessMessage(response, jsonUtf8, "ok");
        } catch (NumberFormatException e) {
            sendApiError(response, 400, jsonUtf8, "page must be integer");
        }
    }
    void handlePptPreviousRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendPlayerControlRequest(PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.PPT_PREVIOUS), response, jsonUtf8);
    }
    private void handlePptNextRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendPlayerControlRequest(PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.PPT_NEXT), response, jsonUtf8);
    }
    void handlePptPageIndexRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        PlayerControlRequest action = PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.PPT_PAGE);
        action.page = parseIntSafe(firstPostParam(request, "page", "index"), -1);
        sendPlayerControlRequest(action, response, jsonUtf8);
    }
    private void handleLoopOnRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendPlayerControlRequest(PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.LOOP_ON), response, jsonUtf8);
    }
    void handleLoopOffRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendPlayerControlRequest(PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.LOOP_OFF), response, jsonUtf8);
    }
    void handleShuffleOnRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendPlayerControlRequest(PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.SHUFFLE_ON), response, jsonUtf8);
    }
    void handleShuffleOffRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendPlayerControlRequest(PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.SHUFFLE_OFF), response, jsonUtf8);
    }
    void handleDeviceInfoRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, jsonUtf8)) {
            return;
        }
        try {
            sendApiSuccess(response, jsonUtf8, buildDeviceInfoJson());
        } catch (Exception e) {
            sendApiError(response, 500, jsonUtf8, e.getMessage());
        }
    }
    private void handleSetDeviceNameRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, jsonUtf8)) {
            return;
        }
        try {
            String name = safeStr(getPostParam(request, "deviceName"), getPostParam(request, "device_name"));
            SPUtils.getInstance().put(Constants.SP_DEVICE_NAME, name);
            if (DeviceConfigRouter.isYkdSettingSystemFamily()) {
                try {
                    DeviceConfigRouter.saveB905DeviceName(name);
                } catch (Exception e) {
                    Logger.d("save ykdsetting device name failed: " + e.getMessage());
                }
            }
            sendApiSuccess(response, jsonUtf8, buildDeviceInfoJson());
        } catch (Exception e) {
            sendApiError(response, 500, jsonUtf8, e.getMessage());
        }
    }
    private void handleRebootDeviceRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, jsonUtf8)) {
            return;
        }
        EventBus.getDefault().post(new AdPlayerEvent("tag_reboot_device"));
        sendApiSuccessMessage(response, jsonUtf8, "ok");
    }
    private void handleNetworkSettingsRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, jsonUtf8)) {
            return;
        }
        try {
            sendApiSuccess(response, jsonUtf8, buildNetworkSettingsJson());
        } catch (Exception e) {
            sendApiError(response, 500, jsonUtf8, e.getMessage());
        }
    }
    void handleSetNetworkSettingsRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, jsonUtf8)) {
            return;
        }
        try {
            ForWebNetWorkSetInfoBean bean = new ForWebNetWorkSetInfoBean();
            bean.setNetWorkType(parseIntSafe(getPostParam(request, "netWorkType"), parseIntSafe(getPostParam(request, "networkType"), 0)));
            bean.setWifiSsid(safeStr(getPostParam(request, "wifiSsid"), ""));
            bean.setWifiPass(safeStr(getPostParam(request, "wifiPass"), ""));
            bean.setIpGotMode(safeStr(getPostParam(request, "ipGotMode"), "0"));
            bean.setCurIp(safeStr(getPostParam(request, "curIp"), ""));
            bean.setNetMask(safeStr(getPostParam(request, "netMask"), ""));
            bean.setNetGate(safeStr(getPostParam(request, "netGate"), ""));
            bean.setNetDns(safeStr(getPostParam(request, "netDns"), ""));
            if (DeviceConfigRouter.isYkdSettingNetworkFamily()) {
                DeviceConfigRouter.saveB905NetworkInfo(bean);
            } else {
                Logger.d("network settings save skipped: unsupported device family");
            }
            sendApiSuccess(response, jsonUtf8, buildNetworkSettingsJson());
        } catch (Exception e) {
            sendApiError(response, 500, jsonUtf8, e.getMessage());
        }
    }
    void handleDisplayWindowRoute(String jsonUtf8, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, jsonUtf8)) {
            return;
        }
        try {
            sendApiSuccess(response, jsonUtf8, buildDisplayWindowJson());
        } catch (Exception e) {
            sendApiError(response, 500, jsonUtf8, e.getMessage());
        }
    }

    void updateDisplayWindow(String path, AsyncHttpServerRequest request,
                                      AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            SPUtils sp = SPUtils.getInstance();
            putBoolIfPresent(sp, Constants.SP_ENABLE_DISPLAY_WINDOW, getPostParam(request, "enabled"));
            putIntIfPresent(sp, Constants.SP_DISPLAY_WINDOW_MARGIN_LEFT, getPostParam(request, "marginLeft"));
            putIntIfPresent(sp, Constants.SP_DISPLAY_WINDOW_MARGIN_TOP, getPostParam(request, "marginTop"));
            putIntIfPresent(sp, Constants.SP_DISPLAY_WINDOW_WIDTH, getPostParam(request, "width"));
            putIntIfPresent(sp, Constants.SP_DISPLAY_WINDOW_HEIGHT, getPostParam(request, "height"));
            EventBus.getDefault().post(new AdPlayerEvent(
                    "tag_set_display_window",
                    getDisplayWindowEnabled(sp) ? 1 : 0));
            sendApiSuccess(response, path, buildDisplayWindowJson());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    void getPowerSchedule(String path, AsyncHttpServerRequest request,
                                   AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            sendApiSuccess(response, path, buildPowerScheduleJson());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    void updatePowerSchedule(String path, AsyncHttpServerRequest request,
                                      AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            SPUtils sp = SPUtils.getInstance();
            putStringIfPresent(sp, Constants.SP_DAY_EFFECT_STR, getPostParam(request, "dayEffectStr"));
            putStringIfPresent(sp, Constants.SP_ON_TIME, getPostParam(request, "onTime"));
            putStringIfPresent(sp, Constants.SP_OFF_TIME, getPostParam(request, "offTime"));
            putBoolIfPresent(sp, Constants.SP_ON_OFF_TIME_ENABLE, getPostParam(request, "enablePowerOnOff"));

            putStringIfPresent(sp, Constants.SP_TIMING_REBOOT, getPostParam(request, "rebootTime"));
            putStringIfPresent(sp, Constants.SP_DAY_REBOOT_EFFECT_STR, getPostParam(request, "dayRebootEffectStr"));
            putBoolIfPresent(sp, Constants.SP_TIMING_REBOOT_ENABLE, getPostParam(request, "enableTimingReboot"));
            sendApiSuccess(response, path, buildPowerScheduleJson());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void getSystemSettings(String path, AsyncHttpServerRequest request,
                                    AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            sendApiSuccess(response, path, buildSystemSettingsJson());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    void updateSystemSettings(String path, AsyncHttpServerRequest request,
                                       AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            String timingRebootOnce = getPostParam(request, "timingRebootOnce");
            String orientation = getPostParam(request, "screenOrientation");
            String screenSize = getPostParam(request, "screenSize");
            String colorSpace = getPostParam(request, "colorSpace");
            String effect = safeStr(getPostParam(request, "effect"), "0");

            SPUtils sp = SPUtils.getInstance();
            putStringIfPresent(sp, Constants.SP_TIMING_REBOOT_ONCE, timingRebootOnce);

            if (!TextUtils.isEmpty(orientation) && DeviceConfigRouter.isYkdSettingSystemFamily()) {
                try {
                    DeviceConfigRouter.saveB905ScreenOrientation(orientation);
                } catch (Exception e) {
                    Logger.d("save screen orientation failed: " + e.getMessage());
                }
            }
            if (!TextUtils.isEmpty(screenSize) && DeviceConfigRouter.isYkdSettingDisplayFamily()) {
                try {
                    DeviceConfigRouter.saveYkdSettingDisplayResolution(screenSize);
                } catch (Exception e) {
                    Logger.d("save display resolution failed: " + e.getMessage());
                }
            }
            if (!TextUtils.isEmpty(colorSpace) && DeviceConfigRouter.isYkdSettingDisplayFamily()) {
                try {
                    DeviceConfigRouter.saveYkdSettingColorSpace(colorSpace);
                } catch (Exception e) {
                    Logger.d("save color space failed: " + e.getMessage());
                }
            }

            sendApiSuccess(response, path, buildSystemSettingsJson());

            if ("1".equals(effect)) {
                EventBus.getDefault().post(new AdPlayerEvent("tag_reboot_device"));
            }
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    void getPlayControlSettings(String path, AsyncHttpServerRequest request,
                                         AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            sendApiSuccess(response, path, buildPlayControlSettingsJson());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void updatePlayControlSettings(String path, AsyncHttpServerRequest request,
                                            AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            SPUtils sp = SPUtils.getInstance();
            putIntIfPresent(sp, Constants.SP_UDP_PORT, getPostParam(request, "udpPort"));
            putSerialBaudrateIfPresent(sp, getPostParam(request, "serialPortBitrate"));
            putSerialPortPathIfPresent(sp, getPostParam(request, "serialPortPath"));
            putStringIfPresent(sp, Constants.SP_PASSTHROUGH_MODE, getPostParam(request, "passthroughMode"));
            putPptChangeAnimationIfPresent(sp, getPostParam(request, "pptChangeAnimation"));
            putStartupAutoPlayFromStayParam(getPostParam(request, "machineStayStatus"));

            putSyncEnabledIfPresent(sp, getPostParam(request, "syncEnabled"));
            String syncGroupId = getPostParam(request, "syncGroupId");
            if (syncGroupId != null) {
                sp.put(Constants.SP_SYNC_GROUP_ID, StateHeader.normalizeChannel(syncGroupId));
            }

            putStringIfPresent(sp, Constants.SP_POWER_ON_SEND, getPostParam(request, "powerOnSendOrder"));
            putStringIfPresent(sp, Constants.SP_POWER_OFF_SEND, getPostParam(request, "powerOffSendOrder"));
            putStringIfPresent(sp, Constants.SP_POWER_SEND_TYPE, getPostParam(request, "orderSendType"));

            putIntIfPresent(sp, Constants.SP_FPA_DURATION, getPostParam(request, "fpaDuration"));
            putIntIfPresent(sp, Constants.SP_IMG_SHOW_DELAY, getPostParam(request, "imagePlayDuration"));

            putBoolIfPresent(sp, Constants.SP_VIDEO_SCALE, getPostParam(request, "scalePlayback"));
            putBoolIfPresent(sp, Constants.SP_FILE_PRE_NEXT_REPEAT, getPostParam(request, "filePreNextRepeat"));
            putBoolIfPresent(sp, Constants.SP_PPT_PRE_NEXT_REPEAT, getPostParam(request, "pptPreNextRepeat"));
            putBoolIfPresent(sp, Constants.SP_SHUFFLE_MODE_ENABLED, getPostParam(request, "shuffleMode"));
            // A changed signage engine or decode mode makes the player reload.
            boolean rebootPlayer = false;
            String signageEngine = getPostParam(request, "signageEngine");
            if (!TextUtils.isEmpty(signageEngine)) {
                if (!PlayerGlobalSettings.setSignageEnginePreference(this, signageEngine)) {
                    throw new IllegalArgumentException("invalid signageEngine: " + signageEngine);
                }
                rebootPlayer = true;
            }
            String signageDecodeMode = getPostParam(request, "signageDecodeMode");
            if (!TextUtils.isEmpty(signageDecodeMode)) {
                if (!PlayerGlobalSettings.setSignageDecodeModePreference(this, signageDecodeMode)) {
                    throw new IllegalArgumentException("invalid signageDecodeMode: " + signageDecodeMode);
                }
                rebootPlayer = true;
            }

            EventBus.getDefault().post(new AdPlayerEvent("tag_set_machine_stay_status"));
            EventBus.getDefault().post(new AdPlayerEvent("tag_set_video_scale_status"));
            EventBus.getDefault().post(new AdPlayerEvent("tag_set_file_pre_next_repeat"));
            EventBus.getDefault().post(new AdPlayerEvent("tag_set_ppt_pre_next_repeat"));
            EventBus.getDefault().post(new AdPlayerEvent("tag_set_video_shuffle_mode"));
            EventBus.getDefault().post(new AdPlayerEvent("tag_to_change_ppt_change_animation"));

            if (rebootPlayer) {
                PlaybackLauncher.launchPlayer(this, "reload");
            }
            sendApiSuccess(response, path, buildPlayControlSettingsJson());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    void runPlayControlAction(String path, AsyncHttpServerRequest request,
                                       AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            handlePlayControlAction(request);
            sendApiSuccess(response, path, buildPlayControlSettingsJson());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    void clearCache(String path, AsyncHttpServerRequest request,
                            AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        EventBus.getDefault().post(new AdPlayerEvent("tag_clear_cache"));
        sendApiSuccessMessage(response, path, "ok");
    }

    void updateSmbSettings(String path, AsyncHttpServerRequest request,
                                  AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        putStringIfPresent(SPUtils.getInstance(), Constants.SP_SMB_PATH, getPostParam(request, "smb_path"));
        putStringIfPresent(SPUtils.getInstance(), Constants.SP_SMB_USER_NAME, getPostParam(request, "smb_user_name"));
        putStringIfPresent(SPUtils.getInstance(), Constants.SP_SMB_USER_PASS, getPostParam(request, "smb_user_pass"));
        EventBus.getDefault().post(new AdPlayerEvent("tag_to_execute_smb_update"));
        sendApiSuccessMessage(response, path, "ok");
    }

    void getSmbSettings(String path, AsyncHttpServerRequest request,
                                AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            JSONObject json = new JSONObject();
            SPUtils sp = SPUtils.getInstance();
            json.put("smb_path", sp.getString(Constants.SP_SMB_PATH, ""));
            json.put("smb_user_name", sp.getString(Constants.SP_SMB_USER_NAME, ""));
            json.put("smb_user_pass", sp.getString(Constants.SP_SMB_USER_PASS, ""));
            sendApiSuccess(response, path, json);
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    void getMaskPictureSettings(String path, AsyncHttpServerRequest request,
                                        AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            JSONObject json = new JSONObject();
            json.put("enabled", SPUtils.getInstance().getBoolean(Constants.SP_MASK_PICTURE, false));
            json.put("url", "/api/mask-picture/file");
            sendApiSuccess(response, path, json);
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    void updateMaskPictureSettings(String path, AsyncHttpServerRequest request,
                                           AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        putBoolIfPresent(SPUtils.getInstance(), Constants.SP_MASK_PICTURE, getPostParam(request, "enabled"));
        EventBus.getDefault().post(new AdPlayerEvent("tag_set_mask_picture_status"));
        sendApiSuccessMessage(response, path, "ok");
    }

    private void uploadMaskPicture(String path, AsyncHttpServerRequest request,
                                   AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        handleMaskPictureUpload(request, response, path);
    }

    private void listPlaylists(String path, AsyncHttpServerRequest request,
                               AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            sendApiSuccess(response, path, buildPlaylistsJson());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    void createPlaylist(String path, AsyncHttpServerRequest request,
                                AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            String name = safeStr(getPostParam(request, "name"), "playlist");
            PlaylistConfig config = repository.createPlaylist("pl_" + System.currentTimeMillis(), name);
            invalidateProtocolDirCache("playlist_create");
            JSONObject json = new JSONObject();
            json.put("playlist", buildPlaylistJson(repository, config, repository.loadIndex(), -1));
            sendApiSuccess(response, path, json);
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void updatePlaylistPut(String path, AsyncHttpServerRequest request,
                                   AsyncHttpServerResponse response) {
        handleUpdatePlaylist(request, response, path);
    }

    void updatePlaylistPatch(String path, AsyncHttpServerRequest request,
                                     AsyncHttpServerResponse response) {
        handleUpdatePlaylist(request, response, path);
    }

    private void deletePlaylistDelete(String path, AsyncHttpServerRequest request,
                                      AsyncHttpServerResponse response) {
        handleDeletePlaylist(request, response, path);
    }

    private void deletePlaylistPost(String path, AsyncHttpServerRequest request,
                                    AsyncHttpServerResponse response) {
        handleDeletePlaylist(request, response, path);
    }

    void duplicatePlaylist(String path, AsyncHttpServerRequest request,
                                   AsyncHttpServerResponse response) {
        handleDuplicatePlaylist(request, response, path);
    }

    private void reorderPlaylistsPut(String path, AsyncHttpServerRequest request,
                                     AsyncHttpServerResponse response) {
        handlePlaylistOrder(request, response, path);
    }

    void reorderPlaylistsPost(String path, AsyncHttpServerRequest request,
                                      AsyncHttpServerResponse response) {
        handlePlaylistOrder(request, response, path);
    }

    private void selectPlaylist(String path, AsyncHttpServerRequest request,
                                AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        String playlistIndex = getPostParam(request, "playlist_index");
        if (TextUtils.isEmpty(playlistIndex)) {
            sendApiError(response, 400, path, "missing playlist_index");
            return;
        }
        postWebControlOrder("SELECTPLAYLIST " + playlistIndex + ";");
        sendApiSuccessMessage(response, path, "ok");
    }

    void getPlaylistItems(String path, AsyncHttpServerRequest request,
                                  AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            String playlistId = extractPathSegment(request.getPath(), "/api/playlists/", "/items");
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            PlaylistConfig config = repository.loadPlaylist(playlistId);
            if (config == null) {
                sendApiError(response, 404, path, "playlist not found");
            } else {
                sendApiSuccess(response, path, buildPlaylistItemsJson(config));
            }
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    private void addPlaylistItem(String path, AsyncHttpServerRequest request,
                                 AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            String playlistId = extractPathSegment(request.getPath(), "/api/playlists/", "/items");
            PlaylistConfigRepository repository = new PlaylistConfigRepository(getActiveAdRootDir());
            PlaylistConfig config = repository.loadPlaylist(playlistId);
            if (config == null) {
                sendApiError(response, 404, path, "playlist not found");
                return;
            }
            PlayItemConfig item = buildPlayItemFromRequest(request, config);
            config.items.add(item);
            repository.savePlaylist(config);
            invalidateProtocolDirCache("playlist_item_add");
            JSONObject json = new JSONObject();
            json.put("item", buildPlayItemJson(item, config.items.size()));
            sendApiSuccess(response, path, json);
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    void selectPlayItem(String path, AsyncHttpServerRequest request,
                                AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        String itemId = extractPathSegment(request.getPath(), "/api/playitems/", "/select");
        String itemIndex = getPostParam(request, "itemIndex");
        if (TextUtils.isEmpty(itemIndex)) {
            itemIndex = getPostParam(request, "index");
        }
        if (TextUtils.isEmpty(itemIndex)) {
            if (TextUtils.isEmpty(itemId)) {
                sendApiError(response, 400, path, "missing itemIndex or itemId");
                return;
            }
            postWebControlOrder("selectItem " + itemId);
            sendApiSuccessMessage(response, path, "ok");
            return;
        }
        postWebControlOrder("SELECTPLAYITEM " + itemIndex + (TextUtils.isEmpty(itemId) ? "" : " " + itemId) + ";");
        sendApiSuccessMessage(response, path, "ok");
    }

    void playPlayItem(String path, AsyncHttpServerRequest request,
                              AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        String itemId = extractPathSegment(request.getPath(), "/api/playitems/", "/play");
        String itemIndex = getPostParam(request, "itemIndex");
        if (TextUtils.isEmpty(itemIndex)) {
            itemIndex = getPostParam(request, "index");
        }
        if (TextUtils.isEmpty(itemIndex)) {
            if (TextUtils.isEmpty(itemId)) {
                sendApiError(response, 400, path, "missing itemIndex or itemId");
                return;
            }
            postWebControlOrder("playItem " + itemId);
            sendApiSuccessMessage(response, path, "ok");
            return;
        }
        postWebControlOrder("PLAY " + itemIndex + (TextUtils.isEmpty(itemId) ? "" : " " + itemId) + ";");
        sendApiSuccessMessage(response, path, "ok");
    }

    void updatePlayItemPut(String path, AsyncHttpServerRequest request,
                                   AsyncHttpServerResponse response) {
        handleUpdatePlayItem(request, response, path);
    }

    private void updatePlayItemPatch(String path, AsyncHttpServerRequest request,
                                     AsyncHttpServerResponse response) {
        handleUpdatePlayItem(request, response, path);
    }

    void deletePlayItemDelete(String path, AsyncHttpServerRequest request,
                                      AsyncHttpServerResponse response) {
        handleDeletePlayItem(request, response, path);
    }

    private void deletePlayItemPost(String path, AsyncHttpServerRequest request,
                                    AsyncHttpServerResponse response) {
        handleDeletePlayItem(request, response, path);
    }

    private void reorderPlayItemsPut(String path, AsyncHttpServerRequest request,
                                     AsyncHttpServerResponse response) {
        handlePlayItemOrder(request, response, path);
    }

    private void reorderPlayItemsPost(String path, AsyncHttpServerRequest request,
                                      AsyncHttpServerResponse response) {
        handlePlayItemOrder(request, response, path);
    }

    void listMediaDirs(String path, AsyncHttpServerRequest request,
                               AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            sendApiSuccess(response, path, buildMediaDirsJson());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    void apiMediaFilesList(String groupId, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // When the auth check fails, this method sends nothing more. Any reply for the rejection
        // has to come from checkApiAuth, which is given the response.
        if (!checkApiAuth(request, response, groupId)) return;
        try {
            sendApiSuccess(response, groupId, buildMediaFilesJson(request));
        } catch (Exception e) {
            // The error text is the exception's message, which Java allows to be null.
            sendApiError(response, 500, groupId, e.getMessage());
        }
    }

    private void syncContentSessionCreate(String groupId, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleSyncContentSessionCreate(request, response, groupId);
    }

    void syncContentSessionStatus(String groupId, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleSyncContentSessionStatus(request, response, groupId);
    }

    void syncContentSessionCancel(String groupId, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleSyncContentSessionCancel(request, response, groupId);
    }

    private void syncContentChunk(String groupId, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleSyncContentChunk(request, response, groupId);
    }

    void syncContentCommit(String groupId, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleSyncContentCommit(request, response, groupId);
    }

    void syncContentCheck(String groupId, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleSyncContentCheck(request, response, groupId);
    }

    private void protocolDirFiles(String groupId, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolDirFiles(request, response, groupId);
    }

    private void protocolFileThumb(String filePath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolFileThumb(request, response, filePath);
    }

    void mediaUploadRoute(String tag, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleMediaUpload(request, response, tag);
    }

    /**
     * Answers 405 for a route reached with a method it does not accept. The path is used where
     * other routes pass their group id.
     */
    void methodNotAllowed(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendApiError(response, 405, path, "method not allowed");
    }

    void mediaStreamRoute(String tag, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleMediaStream(request, response, tag);
    }

    void deleteMediaFileRoute(String fileName, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleDeleteMediaFile(request, response, fileName);
    }

    /**
     * Same handler and arguments as deleteMediaFileRoute, so both routes behave the same. A change
     * made to one should be made to the other.
     */
    private void deleteMediaFileAlias(String fileName, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleDeleteMediaFile(request, response, fileName);
    }

    void mediaEnabledRoute(String token, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleMediaEnabled(request, response, token);
    }

    void renameMediaFileRoute(String params, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleRenameMediaFile(request, response, params);
    }

    void lcdOffRoute(String source, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // Only answers success through sendControlActionSuccess, tagged "lcd_off". The route
        // itself does nothing else.
        sendControlActionSuccess(request, response, source, "lcd_off");
    }

    void serialOnGet(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // Each serial getter and setter pairs one Constants key with a reply tag. The get and set
        // routes for a setting must name the same key so both act on the same stored value.
        handleProtocolSerialGet(response, path, Constants.SP_POWER_ON_SEND, "serial_on");
    }

    private void serialOffGet(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolSerialGet(response, path, Constants.SP_POWER_OFF_SEND, "serial_off");
    }

    void serialBaudGet(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolSerialGet(response, path, Constants.SP_SP_BAUDRATE, "serial_baud");
    }

    void serialPortGet(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolSerialGet(response, path, Constants.SP_SERIAL_PORT_PATH, "serial_port");
    }

    void serialOnSet(String jsonPayload, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolSerialSet(request, response, jsonPayload, Constants.SP_POWER_ON_SEND, "serial_on");
    }

    void serialOffSet(String jsonPayload, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolSerialSet(request, response, jsonPayload, Constants.SP_POWER_OFF_SEND, "serial_off");
    }

    void serialBaudSet(String jsonPayload, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolSerialSet(request, response, jsonPayload, Constants.SP_SP_BAUDRATE, "serial_baud");
    }

    void serialPortSet(String jsonPayload, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolSerialSet(request, response, jsonPayload, Constants.SP_SERIAL_PORT_PATH, "serial_port");
    }

    void clearCacheEvent(String event, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // Only answers success through sendDeviceEventSuccess with the "tag_clear_cache" tag.
        sendDeviceEventSuccess(response, event, "tag_clear_cache");
    }

    private void rebootDeviceEvent(String event, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendDeviceEventSuccess(response, event, "tag_reboot_device");
    }

    void powerScheduleGet(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            sendApiSuccess(response, path, buildPowerScheduleJson());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    void powerScheduleSet(String requestPath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolPowerScheduleSet(request, response, requestPath);
    }

    void deviceInfoGet(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, path)) return;
        try {
            sendApiSuccess(response, path, buildDeviceInfoJson());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    void deviceNameGet(String requestPath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolDeviceNameGet(request, response, requestPath);
    }

    void deviceNameSet(String requestPath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolDeviceNameSet(request, response, requestPath);
    }

    void networkGet(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolNetworkGet(request, response, path);
    }

    void networkSaveEthernet(String input, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // The last argument picks the network kind. Ethernet passes 0 and networkSaveWifi passes
        // 1.
        handleProtocolNetworkSave(request, response, input, 0);
    }

    void wifiGet(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolWifiGet(request, response, path);
    }

    private void networkSaveWifi(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolNetworkSave(request, response, path, 1);
    }

    void wifiScan(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolWifiScan(request, response, path);
    }

    private void wifiConnect(String postBody, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolWifiConnect(request, response, postBody);
    }

    private void rotationGet(String routePath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolRotationGet(request, response, routePath);
    }

    private void rotationSet(String id, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolRotationSet(request, response, id);
    }

    void displayStatusGet(String test, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolDisplayStatus(request, response, test);
    }

    void resolutionSet(String id, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolResolutionSet(request, response, id);
    }

    private void colorSpaceSet(String methodName, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolColorSpaceSet(request, response, methodName);
    }

    void audioStatusGet(String jsonPayload, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolAudioStatus(request, response, jsonPayload);
    }

    private void audioOutputModeSet(String ktWebRequest, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolAudioOutputMode(request, response, ktWebRequest);
    }

    private void audioReapply(String ktWebRequest, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolAudioReapply(request, response, ktWebRequest);
    }

    private void analogGainGet(String key, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolAnalogGainGet(request, response, key);
    }

    void analogGainSet(String ktWebRequest, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolAnalogGainSet(request, response, ktWebRequest);
    }

    private void currentMediaProgressGet(String key, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolCurrentMediaProgress(request, response, key);
    }

    private void volumeGet(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // The clock starts before the auth check, but a rejected request returns before the try
        // block, so its finally never runs. Only authorized requests reach logSlowApi.
        long startedAt = SystemClock.elapsedRealtime();
        if (!checkApiAuth(request, response, path)) return;
        try {
            sendApiSuccess(response, path, buildDeviceVolumeJson());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        } finally {
            logSlowApi("/api/player/get_cur_volume", startedAt, "");
        }
    }

    private void dirListGet(String routePath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // As in volumeGet, the timing covers the auth check, and rejected requests are never
        // slow-logged.
        long startedAt = SystemClock.elapsedRealtime();
        if (!checkApiAuth(request, response, routePath)) return;
        try {
            sendApiSuccess(response, routePath, buildProtocolDirsJson());
        } catch (Exception e) {
            sendApiError(response, 500, routePath, e.getMessage());
        } finally {
            logSlowApi("/api/dir", startedAt, "");
        }
    }

    private void dirAdd(String requestPath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolDirAdd(request, response, requestPath);
    }

    private void dirDelete(String requestPath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolDirDelete(request, response, requestPath);
    }

    void dirOrderGet(String id, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // As in volumeGet, the timing covers the auth check, and rejected requests are never
        // slow-logged.
        long startedAt = SystemClock.elapsedRealtime();
        if (!checkApiAuth(request, response, id)) return;
        try {
            sendApiSuccess(response, id, buildProtocolDirOrderJson());
        } catch (Exception e) {
            sendApiError(response, 500, id, e.getMessage());
        } finally {
            logSlowApi("/api/dir/order", startedAt, "");
        }
    }

    void dirReorder(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolDirReorder(request, response, path);
    }

    private void dirConfig(String route, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolDirConfig(request, response, route);
    }

    private void fileRefresh(String requestPath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolFileRefresh(request, response, requestPath);
    }

    void itemAdd(String key, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolItemAdd(request, response, key);
    }

    void itemConfig(String itemKey, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolItemConfig(request, response, itemKey);
    }

    void itemDelete(String itemKey, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolItemDelete(request, response, itemKey);
    }

    private void itemReorder(String itemPath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolItemReorder(request, response, itemPath);
    }

    /**
     * Same handler as fileRefresh, so both routes behave the same.
     */
    void fileRefreshAlias(String requestPath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolFileRefresh(request, response, requestPath);
    }

    void uploadProgress(String routePath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolUploadProgress(request, response, routePath);
    }

    void fileDownload(String filePath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolFileDownload(request, response, filePath);
    }

    void startupGet(String routePath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolStartupGet(request, response, routePath);
    }

    private void startupSet(String routePath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolStartupSet(request, response, routePath);
    }

    void standbyImageGet(String routePath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolStandbyImageGet(request, response, routePath);
    }

    void standbyImageUpload(String routePath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolStandbyImageUpload(request, response, routePath);
    }

    void standbyImageDelete(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolStandbyImageDelete(request, response, path);
    }

    void standbyImageFile(String filePath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolStandbyImageFile(request, response, filePath);
    }

    /**
     * The flag pair chooses the sync-mode action. On passes (true, false), off passes (false,
     * true), and toggle passes (false, false).
     */
    void syncModeOn(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolSyncMode(request, response, path, true, false);
    }

    void syncModeOff(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolSyncMode(request, response, path, false, true);
    }

    void syncModeToggle(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolSyncMode(request, response, path, false, false);
    }

    void smbGet(String routePath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolSmbGet(request, response, routePath);
    }

    private void smbUpdate(String requestPath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolSmbUpdate(request, response, requestPath);
    }

    void displayWindowGet(String event, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, event)) return;
        try {
            sendApiSuccess(response, event, buildDisplayWindowJson());
        } catch (Exception e) {
            sendApiError(response, 500, event, e.getMessage());
        }
    }

    private void displayWindowSave(String event, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolDisplayWindowSave(request, response, event);
    }

    void videoScale(String requestPath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolVideoScale(request, response, requestPath);
    }

    private void maskPictureUpload(String fileData, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleMaskPictureUpload(request, response, fileData);
    }

    private void maskDelete(String requestPath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolMaskDelete(request, response, requestPath);
    }

    private void maskEnabled(String requestPath, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        handleProtocolMaskEnabled(request, response, requestPath);
    }

    /**
     * Like lcdOffRoute, this only answers success through sendControlActionSuccess, here tagged
     * "power_on".
     */
    void powerOnAction(String base64Json, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendControlActionSuccess(request, response, base64Json, "power_on");
    }

    void standbyAction(String base64Json, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendControlActionSuccess(request, response, base64Json, "standby");
    }

    void lcdOnAction(String base64Json, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        sendControlActionSuccess(request, response, base64Json, "lcd_on");
    }

    void signageOverviewGet(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // Signage routes use checkSignageAuth instead of checkApiAuth, so they can be authorized
        // differently from the player API routes.
        if (!checkSignageAuth(request, response, path)) return;
        try {
            sendApiSuccess(response, path, buildSignageOverviewJson());
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    void signageConfigGet(String path, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, path)) return;
        try {
            sendApiSuccess(response, path, ServerConfig.buildServerConfig(getApplicationContext()));
        } catch (Exception e) {
            sendApiError(response, 500, path, e.getMessage());
        }
    }

    /**
     * Answers 409 when the probe fails. The message is the probe's "message" field, or "connection
     * failed" when that field is absent.
     */
    void signageServerUnreachable(AsyncHttpServerResponse response, String path, JSONObject probe) {
        // The old configuration stays in place when the new server cannot be reached.
        sendApiError(response, 409, path, ZtlApi.TextBuilder.of("新服务器不可达，已保留旧配置: ").append(probe.optString("message", "connection failed")).toString());
    }

    private void signageConfigSuccess(AsyncHttpServerResponse response, String path, JSONObject result) {
        sendApiSuccess(response, path, result);
    }

    private void signageArgErrorReply(AsyncHttpServerResponse response, String path, IllegalArgumentException e) {
        sendApiError(response, 400, path, e.getMessage());
    }

    private void signageErrorReply(AsyncHttpServerResponse response, String path, Exception e) {
        sendApiError(response, 500, path, e.getMessage());
    }

    /**
     * Saves a new signage server configuration, but first probes a changed server URL so an
     * unreachable server never replaces a working one. Every reply is posted to mAsyncServer, so
     * the response is written on that server's thread rather than the thread running this method,
     * which may block during the probe.
     */
    private void signageConfigSave(JSONObject body, AsyncHttpServerResponse response, String path) {
        try {
            JSONObject current = ServerConfig.buildServerConfig(getApplicationContext());
            // A body without "serverUrl" keeps the current URL, so nothing is probed. A body with
            // a blank value trims to "" and is not probed either.
            String newUrl = body.has("serverUrl") ? body.optString("serverUrl", "").trim() : current.optString("serverUrl", "");
            // Only a changed, non-empty server URL is probed before saving.
            if (!newUrl.equals(current.optString("serverUrl", "")) && newUrl.length() > 0) {
                JSONObject probe = probeSignageServer(newUrl);
                if (!probe.optBoolean("reachable", false)) {
                    // Returning here skips saveServerConfig and the agent reload, so the stored
                    // configuration and the running agent are left as they were.
                    this.mAsyncServer.post(() -> signageServerUnreachable(response, path, probe));
                    return;
                }
            }
            // The whole body is handed to saveServerConfig, not only the URL checked above.
            JSONObject result = ServerConfig.saveServerConfig(getApplicationContext(), body);
            Logger.d("signage server configuration saved, revision=" + result.optLong("revision", 0L));
            // The reload happens before the success reply is posted, so a client that sees success
            // is answering after the agent has been told to pick up the new revision.
            SignageDeviceAgentService.reload(getApplicationContext());
            this.mAsyncServer.post(() -> signageConfigSuccess(response, path, result));
        } catch (IllegalArgumentException e) {
            this.mAsyncServer.post(() -> signageArgErrorReply(response, path, e));
        } catch (Exception e) {
            this.mAsyncServer.post(() -> signageErrorReply(response, path, e));
        }
    }

    void handleSignageConfigSave(final String method,
                                         final AsyncHttpServerRequest request,
                                         final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;

        JSONObject body = null;
        try {
            body = getJsonBody(request);
        } catch (IllegalArgumentException e) {
            sendApiError(response, 400, method, e.getMessage());
            return;
        } catch (Exception e) {
            sendApiError(response, 500, method, e.getMessage());
            return;
        }

        // The body is parsed on the request thread, so a malformed one is answered at once. The
        // save shares signageConfigEs with server tests, so saves and tests run one at a time in
        // submission order.
        signageConfigEs.execute(new JsonReplyTask(this, body, response, method));
    }

    private void runSignageServerTest(final String method,
                                      final AsyncHttpServerResponse response,
                                      final String serverUrl) {
        testSignageServer(serverUrl, response, method);
    }

    void handleSignageServerSave(final String method,
                                         final AsyncHttpServerRequest request,
                                         final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;

        final JSONObject defaults;
        final JSONObject body;
        final String serverUrl;
        try {
            defaults = app.signage.ServerConfig.buildServerConfig(getApplicationContext());
            body = getJsonBody(request);
            // A serverUrl key in the body wins even when it is blank, and a blank value then fails
            // with 400. The stored default is used only when the key is absent.
            serverUrl = (body != null && body.has("serverUrl")
                    ? body.optString("serverUrl", "")
                    : defaults.optString("serverUrl", "")).trim();
            if (TextUtils.isEmpty(serverUrl)) {
                sendApiError(response, 400, method, "请先填写服务器地址");
                return;
            }
        } catch (Exception e) {
            sendApiError(response, 400, method, e.getMessage());
            return;
        }

        signageConfigEs.execute(() -> runSignageServerTest(method, response, serverUrl));
    }

    void handleDeviceNameUpdate(final String method,
                                        final AsyncHttpServerRequest request,
                                        final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        try {
            final String requested = safeStr(getPostParam(request, "deviceName"), "").trim();
            // Length is checked after trimming, so a name of only spaces is rejected.
            if (requested.length() == 0 || requested.length() > 64) {
                sendApiError(response, 400, method, "设备名称长度必须为 1-64 个字符");
                return;
            }
            final BridgeResult.Reply result = new YkdSettingClient().setDeviceName(requested);
            requireDeviceSuccess(result);
            // The name is stored locally only after the device confirmed it, so a failed device
            // call leaves the stored name unchanged.
            SPUtils.getInstance().put(com.velrivio.ykdplayer.utils.Constants.SP_DEVICE_NAME, requested);
            sendApiSuccess(response, method, buildDeviceInfoJson());
        } catch (Exception e) {
            sendApiError(response, 500, method, e.getMessage());
        }
    }

    void handleNetworkGet(final String method,
                                  final AsyncHttpServerRequest request,
                                  final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        try {
            sendApiSuccess(response, method, buildYkdSettingNetworkJson());
        } catch (Exception e) {
            sendApiError(response, 500, method, e.getMessage());
        }
    }

    private void handleNetworkUpdate(final String method,
                                     final AsyncHttpServerRequest request,
                                     final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        try {
            final YkdSettingClient client = new YkdSettingClient();
            final int networkType = parseIntSafe(getPostParam(request, "networkType"), 0);
            final String wifiSsid = safeStr(getPostParam(request, "wifiSsid"), "");
            final String wifiPassword = getPostParam(request, "wifiPassword");
            // Wi-Fi is joined only for networkType 1 with both SSID and password given. A missing
            // password skips the join, but the network settings are still sent.
            if (networkType == 1 && !TextUtils.isEmpty(wifiSsid) && !TextUtils.isEmpty(wifiPassword)) {
                requireDeviceSuccess(client.connectWifi(new JSONObject()
                        .put("ssid", wifiSsid)
                        .put("password", wifiPassword)));
            }
            final JSONObject payload = new JSONObject()
                    .put("networkType", networkType == 1 ? "wifi" : "ethernet")
                    .put("ipMode", safeStr(getPostParam(request, "ipMode"), "0"))
                    .put("ipAddress", safeStr(getPostParam(request, "ipAddress"), ""))
                    .put("netmask", safeStr(getPostParam(request, "netmask"), ""))
                    .put("gateway", safeStr(getPostParam(request, "gateway"), ""))
                    .put("dns", safeStr(getPostParam(request, "dns"), ""));
            // The Wi-Fi join above is not undone if setNetwork fails.
            requireDeviceSuccess(client.setNetwork(payload));
            sendApiSuccess(response, method, buildYkdSettingNetworkJson());
        } catch (Exception e) {
            sendApiError(response, 500, method, e.getMessage());
        }
    }

    void handleDisplayGet(final String method,
                                  final AsyncHttpServerRequest request,
                                  final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        try {
            sendApiSuccess(response, method, buildYkdSettingDisplayJson());
        } catch (Exception e) {
            sendApiError(response, 500, method, e.getMessage());
        }
    }

    private void handleDisplayUpdate(final String method,
                                     final AsyncHttpServerRequest request,
                                     final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        try {
            final String orientationText = getPostParam(request, "orientation");
            final String resolution = getPostParam(request, "resolution");
            final String colorSpace = getPostParam(request, "colorSpace");
            final YkdSettingClient client = new YkdSettingClient();
            boolean changed = false;

            if (!TextUtils.isEmpty(orientationText)) {
                final int degree = parseSignagePlayerRotation(orientationText);
                final int previousDegree = ViewRotation.getSavedRotation(TransferWebService.this);
                // The app-side rotation is set to 0 before the device is asked, and it stays 0
                // once the device has accepted the request, even if the reported degree then
                // disagrees. Only a failure before acceptance puts previousDegree back.
                ViewRotation.saveRotation(TransferWebService.this, 0);
                boolean requested = false;
                try {
                    requireDeviceSuccess(client.setRotation(new JSONObject().put("degree", degree)));
                    requested = true;
                    // The reported degree is saved even when it differs from the request. The
                    // mismatch then leaves as an IllegalStateException, which is answered with 409
                    // below.
                    final int reported = client.getRotation();
                    ViewRotation.saveReportedSystemDegree(TransferWebService.this, reported);
                    if (reported != degree) {
                        throw new IllegalStateException("YkdSetting reported rotation "
                                + reported + " after requesting " + degree);
                    }
                } catch (Exception rotationError) {
                    // The device rejected the request: put the saved rotation back.
                    if (!requested) {
                        ViewRotation.saveRotation(TransferWebService.this, previousDegree);
                    }
                    throw rotationError;
                }
                changed = true;
            }
            // Rotation has already been applied here, so if setDisplay fails the request answers
            // with an error while the new rotation stays.
            if (!TextUtils.isEmpty(resolution) || !TextUtils.isEmpty(colorSpace)) {
                final JSONObject payload = new JSONObject();
                if (!TextUtils.isEmpty(resolution)) payload.put("resolution", resolution);
                if (!TextUtils.isEmpty(colorSpace)) payload.put("colorSpace", colorSpace);
                requireDeviceSuccess(client.setDisplay(payload));
                changed = true;
            }
            if (!changed) {
                sendApiError(response, 400, method, "没有可保存的显示参数");
                return;
            }
            sendApiSuccess(response, method, buildYkdSettingDisplayJson());
        } catch (IllegalArgumentException e) {
            sendApiError(response, 400, method, e.getMessage());
        } catch (IllegalStateException e) {
            sendApiError(response, 409, method, e.getMessage());
        } catch (Exception e) {
            sendApiError(response, 500, method, e.getMessage());
        }
    }

    private void handleAudioGet(final String method,
                                final AsyncHttpServerRequest request,
                                final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        try {
            sendApiSuccess(response, method, buildYkdSettingAudioJson());
        } catch (Exception e) {
            sendApiError(response, 503, method, e.getMessage());
        }
    }

    void handleAudioModeUpdate(final String method,
                                       final AsyncHttpServerRequest request,
                                       final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        try {
            // A missing mode is sent as an empty string.
            final String mode = safeStr(getPostParam(request, "mode"), "");
            final BridgeResult.Reply result = new YkdSettingClient().setAudioOutputMode(new JSONObject()
                    .put("mode", mode)
                    .put("reason", "signage_web"));
            requireDeviceSuccess(result);
            sendApiSuccess(response, method, buildYkdSettingAudioJson());
        } catch (IllegalArgumentException e) {
            sendApiError(response, 400, method, e.getMessage());
        } catch (Exception e) {
            sendApiError(response, 503, method, e.getMessage());
        }
    }

    void handlePowerScheduleGet(final String method,
                                        final AsyncHttpServerRequest request,
                                        final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        try {
            final JSONObject data = new JSONObject();
            // The GET succeeds but reports the feature as unsupported.
            data.put("supported", false);
            data.put("status", "UNSUPPORTED");
            data.put("message", "installed YkdSetting protocol does not provide power scheduling");
            sendApiSuccess(response, method, data);
        } catch (Exception e) {
            sendApiError(response, 500, method, e.getMessage());
        }
    }

    void handlePowerScheduleUpdate(final String method,
                                           final AsyncHttpServerRequest request,
                                           final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        // After auth this always answers 409.
        sendApiError(response, 409, method, "installed YkdSetting protocol does not provide power scheduling");
    }

    private void handlePlayControlGet(final String method,
                                      final AsyncHttpServerRequest request,
                                      final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        try {
            sendApiSuccess(response, method, buildPlayControlSettingsJson());
        } catch (Exception e) {
            sendApiError(response, 500, method, e.getMessage());
        }
    }

    void handlePlayControlUpdate(final String method,
                                         final AsyncHttpServerRequest request,
                                         final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        try {
            final SPUtils sp = SPUtils.getInstance();
            boolean needHandlePlayer = false;

            // Settings are stored one by one as they are read. An invalid signageEngine or
            // signageDecodeMode throws after the earlier values are already stored, and the
            // request still answers 400.
            final String imageDuration = getPostParam(request, "imageDurationSeconds");
            putIntIfPresent(sp, com.velrivio.ykdplayer.utils.Constants.SP_IMG_SHOW_DELAY, imageDuration);
            final String stretchVideo = getPostParam(request, "stretchVideo");
            putBoolIfPresent(sp, com.velrivio.ykdplayer.utils.Constants.SP_VIDEO_SCALE, stretchVideo);
            final String shuffle = getPostParam(request, "shuffle");
            putBoolIfPresent(sp, com.velrivio.ykdplayer.utils.Constants.SP_SHUFFLE_MODE_ENABLED, shuffle);
            final String startupAutoPlay = getPostParam(request, "startupAutoPlay");
            if (startupAutoPlay != null) {
                // An unparsable value counts as true. An absent parameter leaves the setting
                // untouched.
                final boolean enabled = parseBoolSafe(startupAutoPlay, true);
                com.velrivio.ykdplayer.utils.PlayerGlobalSettings.setStartupAutoplayEnabled(
                        TransferWebService.this,
                        enabled);
            }
            final String signageEngine = getPostParam(request, "signageEngine");
            if (!TextUtils.isEmpty(signageEngine)) {
                if (!com.velrivio.ykdplayer.utils.PlayerGlobalSettings.setSignageEnginePreference(
                        TransferWebService.this,
                        signageEngine)) {
                    throw new IllegalArgumentException("invalid signageEngine: " + signageEngine);
                }
                needHandlePlayer = true;
            }
            final String signageDecodeMode = getPostParam(request, "signageDecodeMode");
            if (!TextUtils.isEmpty(signageDecodeMode)) {
                if (!com.velrivio.ykdplayer.utils.PlayerGlobalSettings.setSignageDecodeModePreference(
                        TransferWebService.this,
                        signageDecodeMode)) {
                    throw new IllegalArgumentException("invalid signageDecodeMode: " + signageDecodeMode);
                }
                needHandlePlayer = true;
            }
            // Only an engine or decode-mode change reloads the player. The other settings are just
            // stored.
            if (needHandlePlayer) {
                PlaybackLauncher.launchPlayer(TransferWebService.this, "reload");
            }
            sendApiSuccess(response, method, buildPlayControlSettingsJson());
        } catch (IllegalArgumentException e) {
            sendApiError(response, 400, method, e.getMessage());
        } catch (Exception e) {
            sendApiError(response, 500, method, e.getMessage());
        }
    }

    void handleOtaStatusGet(final String method,
                                    final AsyncHttpServerRequest request,
                                    final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        try {
            sendApiSuccess(response, method, buildSignageOtaStatusJson());
        } catch (Exception e) {
            sendApiError(response, 500, method, safeOtaMessage(e));
        }
    }

    private void sendOtaSuccess(final AsyncHttpServerResponse response,
                                final String method,
                                final JSONObject data) {
        sendApiSuccess(response, method, data);
    }

    private void sendOtaConflict(final AsyncHttpServerResponse response,
                                 final String method,
                                 final RuntimeException e) {
        sendApiError(response, 409, method, safeOtaMessage(e));
    }

    private void sendOtaBadGateway(final AsyncHttpServerResponse response,
                                   final String method,
                                   final Exception e) {
        sendApiError(response, 502, method, safeOtaMessage(e));
    }

    private void handleOtaStartRequest(final AsyncHttpServerResponse response,
                                       final String method) {
        try {
            final JSONObject status = checkAndStartSignageOta();
            // Each reply is posted back to mAsyncServer, so the response is written on the
            // server's thread rather than on the OTA executor thread.
            mAsyncServer.post(() -> sendOtaSuccess(response, method, status));
        } catch (SecurityException e) {
            mAsyncServer.post(() -> sendOtaConflict(response, method, e));
        } catch (IllegalArgumentException e) {
            mAsyncServer.post(() -> sendOtaConflict(response, method, e));
        } catch (Exception e) {
            mAsyncServer.post(() -> sendOtaBadGateway(response, method, e));
        }
    }

    void handleOtaConfirm(final String method,
                                  final AsyncHttpServerRequest request,
                                  final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        final boolean confirmed = parseBoolSafe(getPostParam(request, "confirmed"), false);
        if (!confirmed) {
            sendApiError(response, 400, method, "必须由已登录的终端管理员手动确认更新");
            return;
        }
        // OTA starts run one at a time on their own executor, apart from signageConfigEs, so they
        // never wait behind a config save or server test.
        signageOtaEs.execute(() -> handleOtaStartRequest(response, method));
    }

    private void handleRebootRequest(final String method,
                                     final AsyncHttpServerRequest request,
                                     final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        try {
            sendApiSuccess(
                    response,
                    method,
                    new YkdSettingClient().rebootDevice("signage_web").toJson());
        } catch (Exception e) {
            sendApiError(response, 503, method, e.getMessage());
        }
    }

    void handleStandbyRequest(final String method,
                                      final AsyncHttpServerRequest request,
                                      final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        // The reply does not wait for the player. Success means only that the launch was issued.
        PlaybackLauncher.launchPlayer(getApplicationContext(), "standby");
        sendApiSuccessMessage(response, method, "fake shutdown accepted");
    }

    private void handlePowerOnRequest(final String method,
                                      final AsyncHttpServerRequest request,
                                      final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        PlaybackLauncher.launchPlayer(getApplicationContext(), "power_on");
        sendApiSuccessMessage(response, method, "power on accepted");
    }

    private void handleReleaseStorage(final String method,
                                      final AsyncHttpServerRequest request,
                                      final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        try {
            final long released = new ProgramStore(new SignageStorage(
                    getApplicationContext())).pruneReleasedBytes();
            // The "protected" value is a fixed string, not derived from what the prune did.
            sendApiSuccess(response, method, new JSONObject()
                    .put("releasedBytes", released)
                    .put("protected", "active,rollback,pending,referenced"));
        } catch (Exception e) {
            sendApiError(response, 500, method, e.getMessage());
        }
    }

    void handlePasswordChange(final String method,
                                      final AsyncHttpServerRequest request,
                                      final AsyncHttpServerResponse response) {
        if (!checkSignageAuth(request, response, method)) return;
        final String currentPassword = safeStr(getPostParam(request, "currentPassword"), "");
        final String newPassword = safeStr(getPostParam(request, "newPassword"), "");
        // Until a password has been stored, the current one is "admin".
        final String currentStored = SPUtils.getInstance().getString(
                com.velrivio.ykdplayer.utils.Constants.SP_WEB_LOGIN_PASSWORD,
                "admin");
        // The current password is checked before the new one's length, so a wrong current password
        // is reported first.
        if (!currentStored.equals(currentPassword)) {
            sendApiError(response, 400, method, "当前密码错误");
            return;
        }
        // String.length() counts UTF-16 chars, not bytes.
        if (newPassword.length() < 8 || newPassword.length() > 64) {
            sendApiError(response, 400, method, "新密码长度必须为 8-64 个字符");
            return;
        }
        SPUtils.getInstance().put(com.velrivio.ykdplayer.utils.Constants.SP_WEB_LOGIN_PASSWORD, newPassword);
        // Emptying API_TOKENS after the new password is stored means no token held there before
        // the change survives it.
        API_TOKENS.clear();
        sendApiSuccessMessage(response, method, "password changed");
    }

    /**
     * A null file, a directory, or a name starting with a dot counts as not visible.
     */
    static boolean isVisibleFile(File file) {
        return file != null && file.isFile() && !file.getName().startsWith(".");
    }

    private void warmLocalVideoInfo(final String filePath,
                                    final File doc,
                                    final String cacheKey,
                                    final String pendingKey) {
        try {
            // Integer division truncates, e.g. 61500 gives 61 and 999 gives 0. A negative result
            // is clamped to 0.
            final int durationSec = Math.max(0, MyUtils.getLocalVideoDuration(filePath) / 1000);
            final VideoMeta meta = getLocalVideoMeta(doc);
            final CachedVideoInfo info = new CachedVideoInfo(
                    cacheKey,
                    durationSec,
                    meta.codec,
                    meta.resolution);
            // Entries are keyed by filePath. cacheKey is only stored inside the entry.
            LOCAL_VIDEO_INFO_CACHE.put(filePath, info);
        } catch (Throwable ignored) {
        } finally {
            // The pending mark is dropped whether or not warming succeeded, so the same file can
            // be warmed again.
            LOCAL_VIDEO_INFO_PENDING.remove(pendingKey);
        }
    }

    public void generateThumbInBackground(final File thumbFile, final File doc, final String pendingKey) {
        try {
            try {
                // An old failure marker is removed first, so a successful run leaves none behind.
                FileUtils.delete(getProtocolThumbFailedMarker(thumbFile));
                // The thumbnail is generated with 320 x 320 as its size arguments.
                final boolean ok = generateThumbJpeg(doc, thumbFile, 320, 320);
                if (ok) {
                    return;
                }
                // A false result deletes the partial thumbnail before the failure marker is
                // written.
                FileUtils.delete(thumbFile);
            } catch (Throwable ignored) {
                // A throw deletes the partial thumbnail the same way as a false result.
                FileUtils.delete(thumbFile);
            }
            // Generation failed: leave a failure marker next to the thumbnail.
            final File parent = thumbFile.getParentFile();
            // createNewFile needs the parent directory to exist.
            if (parent != null) {
                FileUtils.createOrExistsDir(parent);
            }
            getProtocolThumbFailedMarker(thumbFile).createNewFile();
        } catch (Throwable ignored2) {
        } finally {
            // The pending mark is always cleared, even when the marker could not be written.
            THUMB_GEN_PENDING.remove(pendingKey);
        }
    }

    private static final String CONTENT_TYPE_JSON_UTF8 = "application/json; charset=utf-8";

    /**
     * Runs on the main looper, while every response is posted back to mAsyncServer so that sends
     * happen only on the server's event loop. Each early return below still answers the request
     * exactly once.
     */
    private void handleWebRtcOffer(AsyncHttpServerResponse response, String sdp, String type) {
        try {
            LiveWebRtcManager mgr = LiveWebRtcManager.getInstance();
            if (!mgr.isReady()) {
                // WebRTC streamer not ready: open screen-capture permission flow and respond.
                Intent i = new Intent(TransferWebService.this, SignagePlaybackActivity.class);
                // The request answers 503 at once and does not wait for the permission flow, so
                // the client has to send its offer again once capture is ready.
                i.putExtra("com.velrivio.signage.extra.REQUEST_SCREEN_CAPTURE", true);
                // A Service context needs FLAG_ACTIVITY_NEW_TASK to start an activity. SINGLE_TOP
                // and REORDER_TO_FRONT reuse a running playback activity instead of stacking a new
                // one.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                mAsyncServer.post(() -> sendWebRtcNotReady(response));
                return;
            }

            if (sdp == null || sdp.trim().isEmpty()) {
                mAsyncServer.post(() -> sendMissingSdp(response));
                return;
            }
            if (type == null || !type.equalsIgnoreCase("offer")) {
                mAsyncServer.post(() -> sendOfferTypeError(response));
                return;
            }

            logging.Logger.d("/webrtc/offer signaling begin");

            final String sessionId = UUID.randomUUID().toString();
            logging.Logger.d("webrtc sessionId=" + sessionId);
            // Eviction runs before this session's id is put into webrtcSessionsById and
            // webrtcSessionOrder, so the new session is never among the entries it considers.
            evictOldestWebrtcSessionsIfNeeded();

            final AtomicReference<PeerConnection> pcRef = new AtomicReference<>();
            final AtomicReference<String> localAnswerSdpRef = new AtomicReference<>(null);
            // answerSent is the single-response guard shared by the answer, error and watchdog
            // paths. The 5000 ms deadline falls 200 ms before the 5200 ms watchdog, so a callback
            // arriving in that gap can still send the late answer instead of a 504.
            final AtomicBoolean answerSent = new AtomicBoolean(false);
            final AtomicBoolean sessionActive = new AtomicBoolean(false);
            final AtomicBoolean heartbeatStarted = new AtomicBoolean(false);
            // 无论信令状态如何，最多等待 5 秒，超时后必须返回响应。
            final long deadlineMs = System.currentTimeMillis() + 5000L;

            // Cleanup for this request.
            final Runnable cleanupViewerSession = () -> releaseViewerSession(
                    pcRef, sessionId, heartbeatStarted, sessionActive
            );

            // Sends the answer once it is usable; called from ICE gathering and SDP callbacks.
            final Runnable trySendAnswerOrTimeout = () -> trySendAnswer(
                    answerSent,
                    pcRef,
                    localAnswerSdpRef,
                    deadlineMs,
                    sessionId,
                    response
            );

            final Runnable doSetRemote = () -> setRemoteDescriptionAndCreateAnswer(
                    pcRef,
                    sdp,
                    answerSent,
                    trySendAnswerOrTimeout,
                    deadlineMs,
                    response,
                    cleanupViewerSession
            );

            // Watchdog: run on event loop to ensure a response even if WebRTC callbacks never fire.
            mAsyncServer.postDelayed(() -> onWebRtcOfferTimeout(
                    answerSent, response, cleanupViewerSession
            ), 5200);

            logging.Logger.d("webrtc creating peer connection...");
            // The start flags are set right after onViewerSessionStart. This lets
            // releaseViewerSession pair it with exactly one onViewerSessionStop, even when the
            // peer connection is never created.
            mgr.onViewerSessionStart();
            heartbeatStarted.set(true);
            sessionActive.set(true);

            mgr.createPeerConnectionAsync(new PeerConnection.Observer() {
                @Override
                public void onIceCandidate(IceCandidate candidate) {
                }

                @Override
                public void onIceCandidatesRemoved(IceCandidate[] candidates) {
                }

                @Override
                public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
                    // Only COMPLETE triggers a send attempt. Earlier gathering states leave the
                    // answer to the SDP callbacks or the deadline.
                    if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                        logging.Logger.d("webrtc iceGathering COMPLETE");
                        trySendAnswerOrTimeout.run();
                    }
                }

                @Override
                public void onDataChannel(org.webrtc.DataChannel dataChannel) {
                }

                @Override
                public void onRenegotiationNeeded() {
                }

                @Override
                public void onSignalingChange(PeerConnection.SignalingState newState) {
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                }

                @Override
                public void onIceConnectionReceivingChange(boolean receiving) {
                }

                @Override
                public void onAddStream(org.webrtc.MediaStream stream) {
                }

                @Override
                public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                }

                @Override
                public void onRemoveStream(MediaStream mediaStream) {

                }
            }, (pc, pcErr) -> onPeerConnectionCreated(answerSent, response, cleanupViewerSession, pcRef, sessionId, doSetRemote, pc, pcErr));
        } catch (Throwable t) {
            try {
                // The post is wrapped again because the post itself may throw, and there is
                // nowhere left to report that.
                mAsyncServer.post(() -> sendWebRtcError(response, t));
            } catch (Throwable ignored) {
            }
        }
    }

    private void handleWebRtcStopRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, CONTENT_TYPE_JSON_UTF8)) {
            return;
        }

        logging.Logger.d("/webrtc/stop request start");

        final String sessionId;
        try {
            sessionId = getPostParam(request, "sessionId");
        } catch (Throwable t) {
            response.code(400).send("invalid request body");
            return;
        }
        // Only a non-empty id gets this far. Surrounding whitespace is trimmed before the lookup.
        if (TextUtils.isEmpty(sessionId)) {
            response.code(400).send("missing sessionId");
            return;
        }
        String sid = sessionId.trim();
        // The session is closed on the main looper, the same thread that creates sessions in
        // handleWebRtcOffer.
        new Handler(Looper.getMainLooper()).post(() -> stopWebRtcSession(
                sid, response
        ));
    }

    private void stopWebRtcSession(String sid, AsyncHttpServerResponse response) {
        // Removing from the map and from the order list together keeps both views of the live
        // sessions in step.
        PeerConnection pc = webrtcSessionsById.remove(sid);
        webrtcSessionOrder.remove(sid);
        if (pc != null) {
            // The viewer stop is only reported for a session that was actually found, so an
            // unknown or repeated id does not reduce the viewer count.
            LiveWebRtcManager.getInstance().onViewerSessionStop();
            try {
                pc.close();
            } catch (Throwable ignoreClose) {
            }
            logging.Logger.d("webrtc stop closed sessionId=" + sid);
        } else {
            logging.Logger.d("webrtc stop unknown sessionId=" + sid);
        }

        // Both a known and an unknown id get a JSON body. The unknown case adds "message" and uses
        // status 404.
        boolean ok = (pc != null);
        mAsyncServer.post(() -> sendWebRtcStopResult(ok, sid, response));
    }

    private static void sendWebRtcStopResult(boolean ok, String sid, AsyncHttpServerResponse response) {
        try {
            JSONObject data = new JSONObject();
            data.put("ok", ok);
            data.put("sessionId", sid);
            if (!ok) {
                data.put("message", "unknown session");
            }
            response.setContentType(CONTENT_TYPE_JSON_UTF8);
            if (ok) {
                response.send(data.toString());
            } else {
                response.code(404).send(data.toString());
            }
        } catch (Throwable t) {
            try {
                response.code(500).send("webrtc stop error: " + t.getMessage());
            } catch (Throwable ignored2) {
            }
        }
    }

    void handleWebRtcOfferRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, CONTENT_TYPE_JSON_UTF8)) {
            return;
        }
        if (!DeviceCapabilities.current().isWebRtcEnabled()) {
            // WebRTC is refused with 403 before the body is read when the device capabilities have
            // it switched off.
            sendApiError(response, 403, CONTENT_TYPE_JSON_UTF8, "\u8930\u64b3\u58a0\u7481\u60e7\ue62c\u6d93\u5d86\u656e\u93b8?WebRTC \u7039\u70b4\u6902\u9365\u70b4\u6a09");
            return;
        }
        logging.Logger.d("/webrtc/offer request start");

        String sdp;
        String type;
        // Both parameters are read on the server thread. Any failure to parse the body answers 400
        // without touching WebRTC state.
        try {
            sdp = getPostParam(request, "sdp");
            type = getPostParam(request, "type");
        } catch (Throwable t) {
            response.code(400).send("invalid request body");
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> handleWebRtcOffer(
            response, sdp, type
        ));

    }

    void handleCapabilitiesRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        if (!checkApiAuth(request, response, CONTENT_TYPE_JSON_UTF8)) {
            return;
        }
        try {
            sendApiSuccess(response, CONTENT_TYPE_JSON_UTF8, DeviceCapabilities.current().toJson());
        } catch (Exception e) {
            sendApiError(response, 500, CONTENT_TYPE_JSON_UTF8, e.getMessage());
        }
    }

    private static void onWebRtcOfferTimeout(AtomicBoolean answerSent, AsyncHttpServerResponse response, Runnable cleanupViewerSession) {
        // A response that was already sent makes the watchdog a no-op, so it does not release a
        // session that answered in time.
        if (answerSent.get()) return;
        logging.Logger.d("/webrtc/offer watchdog timeout");
        answerSent.set(true);
        try {
            response.code(504).send("webrtc answer timeout (watchdog)");
        } catch (Throwable ignored) {
        }
        // Cleanup runs after the 504, so the viewer session and the peer connection are released
        // even though no answer was produced.
        cleanupViewerSession.run();
    }

    private void onPeerConnectionCreated(AtomicBoolean answerSent,
                                         AsyncHttpServerResponse response,
                                         Runnable cleanupViewerSession,
                                         AtomicReference<PeerConnection> pcRef,
                                         String sessionId,
                                         Runnable doSetRemote,
                                         PeerConnection pc,
                                         Throwable pcErr) {
        if (pcErr != null) {
            logging.Logger.d("webrtc createPeerConnection failed: " + pcErr.getMessage());
            // Only the first responder sends. Cleanup still runs even if the watchdog has already
            // answered.
            if (answerSent.compareAndSet(false, true)) {
                mAsyncServer.post(() -> sendPeerCreateError(response, pcErr));
            }
            cleanupViewerSession.run();
            return;
        }
        if (pc == null) {
            if (answerSent.compareAndSet(false, true)) {
                mAsyncServer.post(() -> sendNullPeerConnectionError(response));
            }
            cleanupViewerSession.run();
            return;
        }
        // The session is registered only once a real peer connection exists. Failed creations
        // therefore never appear in webrtcSessionsById or webrtcSessionOrder.
        pcRef.set(pc);
        webrtcSessionsById.put(sessionId, pc);
        // Appending keeps webrtcSessionOrder in creation order, with the oldest session at the
        // front.
        webrtcSessionOrder.add(sessionId);
        logging.Logger.d("webrtc pc created sessionId=" + sessionId);
        doSetRemote.run();
    }

    private static void sendPeerCreateError(AsyncHttpServerResponse response, Throwable err) {
        response.code(500).send("webrtc createPeerConnection failed: " + err.getMessage());
    }

    private static void sendNullPeerConnectionError(AsyncHttpServerResponse response) {
        response.code(500).send("webrtc createPeerConnection returned null");
    }

    private static void sendWebRtcError(AsyncHttpServerResponse response, Throwable t) {
        response.code(500).send("webrtc error: " + t.getMessage());
    }

    private static void sendWebRtcAnswer(String sdp, String sessionId, AsyncHttpServerResponse response) {
        try {
            JSONObject ok = new JSONObject();
            ok.put("type", "answer");
            ok.put("sdp", sdp);
            ok.put("sessionId", sessionId);
            response.setContentType(CONTENT_TYPE_JSON_UTF8);
            response.send(ok.toString());
            logging.Logger.d("/webrtc/offer request finish");
        } catch (Throwable t) {
            response.code(500).send("webrtc error: " + t.getMessage());
        }
    }

    private void setRemoteDescriptionAndCreateAnswer(AtomicReference<PeerConnection> pcRef,
                                                     String sdp,
                                                     AtomicBoolean answerSent,
                                                     Runnable trySendAnswerOrTimeout,
                                                     long deadlineMs,
                                                     AsyncHttpServerResponse response,
                                                     Runnable cleanupViewerSession) {
        PeerConnection pc = pcRef.get();
        // This runs only after onPeerConnectionCreated has set pcRef. A null here means no
        // connection exists, so there is nothing to negotiate.
        if (pc == null) {
            return;
        }
        SessionDescription remoteDesc = new SessionDescription(SessionDescription.Type.OFFER, sdp);
        logging.Logger.d("webrtc setRemoteDescription...");
        // WebRtcRemoteOfferObserver receives the response, the deadline and the cleanup, so
        // failures after the offer can still answer once and release the session.
        pc.setRemoteDescription(new WebRtcRemoteOfferObserver(
                this, pc, answerSent, trySendAnswerOrTimeout, deadlineMs, response, cleanupViewerSession
        ), remoteDesc);
    }

    void runStartServerSafely() {
        try {
            startServer();
        } catch (Throwable t) {
            String msg = t.getMessage();
            logging.Logger.d("TransferWebService startServerAsync error: " + (msg == null ? "" : msg));
        } finally {

            // The flag is reset even when startServer throws, so a later start attempt is not
            // blocked forever.
            serverStarting.set(false);
        }
    }

    private void serveLoginPage(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        try {
            setNoStoreHeaders(response);
            response.setContentType("text/html;charset=utf-8");
            response.send(getLoginContent());
        } catch (IOException e) {
            e.printStackTrace();
            response.code(500).end();
        }
    }

    private void serveSpaFallback(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        try {
            String path = request.getPath();
            if (path == null) {
                response.code(404).end();
                return;
            }

            // The root and /index1.html are never served by this fallback and return 404 here.
            if (path.equals("/") || path.equals("/index1.html")) {
                response.code(404).end();
                return;
            }

            // Only allow SPA fallback for extension-less routes.
            if (path.startsWith("/api/") || path.startsWith("/webrtc/") || path.startsWith("/assets/")
                    || path.equals("/favicon.svg") || path.equals("/icons.svg")) {
                response.code(404).end();
                return;
            }
            // Any dot in the path is treated as a file request. For example /settings gets the
            // index page and /main.js gets 404.
            if (path.indexOf('.') >= 0) {
                response.code(404).end();
                return;
            }

            setNoStoreHeaders(response);
            response.setContentType("text/html;charset=utf-8");
            response.send(getIndexContent());
        } catch (IOException e) {
            e.printStackTrace();
            response.code(500).end();
        } catch (Throwable t) {
            response.code(500).send("spa fallback error: " + t.getMessage());
        }
    }

    private static void sendWebRtcNotReady(AsyncHttpServerResponse response) {
        response.code(503).send("WebRTC streamer not ready yet (wait for screen capture permission).");
    }

    static void sendMissingSdp(AsyncHttpServerResponse response) {
        response.code(400).send("missing sdp");
    }

    public static void sendOfferTypeError(AsyncHttpServerResponse response) {
        response.code(400).send("type must be offer");
    }

    private void releaseViewerSession(AtomicReference<PeerConnection> pcRef,
                                      String sessionId,
                                      AtomicBoolean heartbeatStarted,
                                      AtomicBoolean sessionActive) {
        PeerConnection pc = pcRef.get();
        try {
            // Removal from the session tables happens before the close, so a concurrent stop
            // request finds nothing and reports the id as unknown.
            PeerConnection removed = webrtcSessionsById.remove(sessionId);
            webrtcSessionOrder.remove(sessionId);
            // Stop the viewer session only once per request.
            if ((removed != null || heartbeatStarted.get()) && sessionActive.compareAndSet(true, false)) {
                LiveWebRtcManager.getInstance().onViewerSessionStop();
            }
        } catch (Throwable ignored) {
        }
        // The close sits outside the first try, so a failure while reporting the stop does not
        // skip closing the connection.
        if (pc != null) {
            try {
                pc.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private void trySendAnswer(AtomicBoolean answerSent,
                               AtomicReference<PeerConnection> pcRef,
                               AtomicReference<String> localAnswerSdpRef,
                               long deadlineMs,
                               String sessionId,
                               AsyncHttpServerResponse response) {
        // This can be called many times, from ICE gathering and SDP callbacks. Each call only ever
        // sends if nothing has answered yet.
        if (answerSent.get()) return;

        // Best-effort: grab local answer as soon as available.
        PeerConnection pcNow = pcRef.get();
        if (pcNow != null) {
            try {
                SessionDescription local = pcNow.getLocalDescription();
                // Only a local description of type ANSWER is cached. An offer or an empty
                // description leaves the previous value in place.
                if (local != null && local.type == SessionDescription.Type.ANSWER && local.description != null) {
                    localAnswerSdpRef.set(local.description);
                }
            } catch (Throwable ignored) {
            }
        }

        String sdp = localAnswerSdpRef.get();
        if (sdp == null || sdp.trim().isEmpty()) {
            // Without a local answer, we can't satisfy the request.
            // Keep waiting until watchdog triggers 504.
            return;
        }

        PeerConnection pc = pcRef.get();
        boolean gatherComplete = false;
        try {
            gatherComplete = (pc != null && pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE);
        } catch (Throwable ignored) {
        }

        // Even if gathering isn't complete yet, if SDP already contains candidate lines it's typically usable.
        boolean hasCandidate = sdp.contains("a=candidate:");
        boolean timedOut = System.currentTimeMillis() >= deadlineMs;
        // The answer is sent once any one of three things holds: gathering has completed, the SDP
        // already has a candidate line, or the deadline has passed. For example, an answer with no
        // "a=candidate:" line at t0+3000 ms waits, but the same answer at t0+5000 ms is sent as
        // is.
        if (!gatherComplete && !hasCandidate && !timedOut) {
            return;
        }

        // The compareAndSet makes sure that only one racing caller posts the answer.
        if (!answerSent.compareAndSet(false, true)) return;
        mAsyncServer.post(() -> sendWebRtcAnswer(
            sdp, sessionId, response
        ));

    }

    void sendSignageTestResult(AsyncHttpServerResponse response,
                                       String contentType,
                                       JSONObject data) {
        sendApiSuccess(response, contentType, data);
    }

    private List<File> listPlayableFilesInDir(File dirFile) {
        List<File> files = FileUtils.listFilesInDirWithFilter(dirFile, new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Hidden files, non-files, files without an extension and .json files are never
                // listed as playable.
                if (file.getName().startsWith(".")) {
                    return false;
                }
                if (!file.isFile()) {
                    return false;
                }
                String ext = FileUtils.getFileExtension(file);
                if (ext != null && "json".equalsIgnoreCase(ext.trim())) {
                    return false;
                }
                if (ext == null) {
                    return false;
                }
                // A presentation file counts as playable only while PPT playback is enabled and a
                // sibling "_svg" path exists next to it. For example, /x/a.pptx needs /x/a_svg.
                if (isPptPath(file.getName())) {
                    if (!DeviceCapabilities.current().isPptPlaybackEnabled()) {
                        return false;
                    }
                    String svPath = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(".")) + "_svg";
                    return FileUtils.isFileExists(svPath);
                } else {
                    return true;
                }
            }
        },TransferWebService::compareFilesByName);
        // Callers always receive a list, and an empty one when the directory cannot be listed.
        return files == null ? new ArrayList<File>() : files;
    }

    private List<File> listProtocolMediaFilesBlockingDirDelete(File dirFile) {
        // The 1 and 0 passed to ServiceFileFilter choose its filtering mode, and each mode has
        // its own sort order.
        List<File> files = FileUtils.listFilesInDirWithFilter(dirFile, new ServiceFileFilter(this,1),TransferWebService::compareMediaFilesByName);
        return files == null ? new ArrayList<File>() : files;
    }

    private List<File> listProtocolPlayableFilesInDir(File dirFile) {
        List<File> files = FileUtils.listFilesInDirWithFilter(dirFile, new ServiceFileFilter(this,0),TransferWebService::comparePlayableFilesByName);
        return files == null ? new ArrayList<File>() : files;
    }

    private HashSet<String> loadApiDisabledSetForProtocol() {
        HashSet<String> disabled = new HashSet<>();
        try {
            // A missing key falls back to "[]". A parse error returns whatever names were
            // collected before it.
            String json = SPUtils.getInstance().getString("sp_api_disabled_files", "[]");
            if (TextUtils.isEmpty(json)) {
                return disabled;
            }
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                String name = array.optString(i, "").trim();
                if (!TextUtils.isEmpty(name)) {
                    disabled.add(name);
                }
            }
        } catch (Throwable ignored) {
        }
        return disabled;
    }

    /**
     * Unlike the set variant, this keeps the stored order and drops blanks and repeated names. A
     * parse error returns the names read so far.
     */
    private List<String> loadDisabledFiles(String spKey) {
        List<String> disabled = new ArrayList<>();
        try {
            String json = SPUtils.getInstance().getString(spKey, "[]");
            if (json != null && !json.trim().isEmpty()) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    String name = array.optString(i, "").trim();
                    if (!name.isEmpty() && !disabled.contains(name)) {
                        disabled.add(name);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return disabled;
    }

    private Map<String, PlayItemConfig> loadProtocolPlayItemConfigs(File dirFile) {
        // Each item is indexed under its file name, item id and display name, all in one map.
        // Later items overwrite earlier ones that share a key, even across these three kinds. Any
        // load failure yields the entries gathered so far.
        Map<String, PlayItemConfig> configMap = new HashMap<>();
        if (dirFile != null && dirFile.isDirectory()) {
            try {
                PlaylistConfig playlist = new PlaylistConfigRepository(getActiveAdRootDir()).loadPlaylist(dirFile.getName());
                if (playlist != null && playlist.items != null) {
                    // Index each item by file name, item id and display name.
                    for (PlayItemConfig item : playlist.items) {
                        if (item == null) continue;
                        String fileName = fileNameFromPath(item.source);
                        if (!TextUtils.isEmpty(fileName)) {
                            configMap.put(fileName, item);
                        }
                        if (!TextUtils.isEmpty(item.itemId)) {
                            configMap.put(item.itemId, item);
                        }
                        if (!TextUtils.isEmpty(item.name)) {
                            configMap.put(item.name, item);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return configMap;
    }

    private PlaylistConfig loadProtocolPlaylistForThumb(File dirFile) {
        if (dirFile == null || !dirFile.isDirectory()) {
            return null;
        }
        PlaylistConfig playlist = new PlaylistConfigRepository(getActiveAdRootDir()).loadPlaylist(dirFile.getName());
        // When the directory has no stored playlist, one is obtained through
        // ensureProtocolPlaylistForDir.
        return playlist == null ? ensureProtocolPlaylistForDir(dirFile) : playlist;
    }

    private Map<String, String> loadRemarksByAbsolutePath(List<File> files) {
        Map<String, String> remarkMap = new HashMap<>();
        // Only existing regular files are queried. Paths are looked up by exact absolute path.
        if (files == null || files.isEmpty()) {
            return remarkMap;
        }
        List<String> paths = new ArrayList<>();
        for (File f : files) {
            if (f == null || !f.isFile()) continue;
            String p = f.getAbsolutePath();
            if (!TextUtils.isEmpty(p)) {
                paths.add(p);
            }
        }
        if (paths.isEmpty()) {
            return remarkMap;
        }

        // Keep query size bounded.
        for (int i = 0; i < paths.size(); i += REMARK_QUERY_BATCH_SIZE) {
            int end = Math.min(paths.size(), i + REMARK_QUERY_BATCH_SIZE);
            String[] chunk = new String[end - i];
            StringBuilder placeholders = new StringBuilder();
            for (int j = 0; j < chunk.length; j++) {
                chunk[j] = paths.get(i + j);
                if (j > 0) placeholders.append(",");
                placeholders.append("?");
            }

            String sql = "fileAbsolutePath in (" + placeholders + ")";
            List<DbFileRemark> list;
            String[] args = new String[chunk.length + 1];
            // LitePal.where takes the clause first, followed by its bind values, so args is the
            // clause plus one value per placeholder.
            args[0] = sql;
            System.arraycopy(chunk, 0, args, 1, chunk.length);
            list = LitePal.where(args).find(DbFileRemark.class);
            if (list != null && !list.isEmpty()) {
                for (DbFileRemark r : list) {
                    if (r == null) continue;
                    String key = r.getFileAbsolutePath();
                    if (TextUtils.isEmpty(key)) continue;
                    String remark = safeStr(r.getFileRemark(), "");
                    // A null remark is stored as an empty string. A repeated path keeps the last
                    // row read.
                    remarkMap.put(key, remark);
                }
            }
        }

        return remarkMap;
    }

    private List<File> listProtocolDirsSorted() {
        // Callers get their own copy, so changing the returned list does not alter the snapshot.
        return new ArrayList<>(getProtocolDirSnapshot(false).dirs);
    }

    private static final long SLOW_API_THRESHOLD_MS = 120L;

    private void logSlowApi(String tag, long startMs, String detail) {
        long cost = SystemClock.elapsedRealtime() - startMs;
        if (cost >= SLOW_API_THRESHOLD_MS) {
            Logger.d(tag + " cost=" + cost + "ms" + (android.text.TextUtils.isEmpty(detail) ? "" : (" " + detail)));
        }
    }

    private boolean moveFileCompat(File sourceFile, File targetFile) {
        if (sourceFile == null || targetFile == null) {
            return false;
        }
        try {
            if (sourceFile.renameTo(targetFile)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(sourceFile));
            bos = new BufferedOutputStream(new FileOutputStream(targetFile));
            byte[] buf = new byte[64 * 1024];
            int len;
            while ((len = bis.read(buf)) > 0) {
                bos.write(buf, 0, len);
            }
            bos.flush();
            FileUtils.delete(sourceFile);
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (Throwable ignored) {
            }
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private JSONObject networkSettingsToJson(ForWebNetWorkGetInfoBean settings) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("netWorkType", settings != null ? settings.getNetWorkType() : 0);

        JSONObject wifiJson = new JSONObject();
        if (settings != null && settings.getWifiInfo() != null) {
            ForWebNetWorkGetInfoBean.WifiInfo wifiInfo = settings.getWifiInfo();
            wifiJson.put("wifiSsid", safeStr(wifiInfo.getWifiSsid(), ""));
            wifiJson.put("wifiPass", safeStr(wifiInfo.getWifiPass(), "******"));
            wifiJson.put("ipGotMode", normalizeIpMode(wifiInfo.getIpGotMode()));
            wifiJson.put("curIp", safeStr(wifiInfo.getCurIp(), ""));
            wifiJson.put("netMask", safeStr(wifiInfo.getNetMask(), ""));
            wifiJson.put("netGate", safeStr(wifiInfo.getNetGate(), ""));
            wifiJson.put("netDns", safeStr(wifiInfo.getNetDns(), ""));
            wifiJson.put("wifiList", safeStr(wifiInfo.getWifiList(), ""));
        }
        json.put("wifiInfo", wifiJson);

        JSONObject ethJson = new JSONObject();
        if (settings != null && settings.getEthInfo() != null) {
            ForWebNetWorkGetInfoBean.EthInfo ethInfo = settings.getEthInfo();
            ethJson.put("ipGotMode", normalizeIpMode(ethInfo.getIpGotMode()));
            ethJson.put("curIp", safeStr(ethInfo.getCurIp(), ""));
            ethJson.put("netMask", safeStr(ethInfo.getNetMask(), ""));
            ethJson.put("netGate", safeStr(ethInfo.getNetGate(), ""));
            ethJson.put("netDns", safeStr(ethInfo.getNetDns(), ""));
        }
        json.put("ethInfo", ethJson);
        return json;
    }

    private String nextProtocolDirName() {
        File ykdRoot = new File(getActiveAdRootDir(), "ykdplay");
        for (int i = 0; i < 10000; i++) {
            String candidate = String.format(Locale.US, "%02d", i);
            if (!new File(ykdRoot, candidate).exists()) {
                return candidate;
            }
        }
        return "dir_" + System.currentTimeMillis();
    }

    private String normalizeIpMode(String value) {
        if (TextUtils.isEmpty(value)) {
            return "0";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ("1".equals(normalized) || "static".equals(normalized)) {
            return "1";
        }
        return "0";
    }

    private String normalizePlayerControlAction(String action) {
        String normalized = safeStr(action, "");
        String raw = normalized.toLowerCase(Locale.ROOT).replace("-", "_");
        switch (raw) {
            case "pause_toggle":
            case "play_pause":
                return "play_pause";
            case "player_volume_up":
                return "player_volume_up";
            case "player_volume_down":
                return "player_volume_down";
            case "next":
                return "next";
            case "seek_forward":
                return "seek_forward";
            case "previous":
            case "prev":
                return "previous";
            case "seek_back":
                return "seek_back";
            case "stop":
                return "stop";
            case "repeat_clear":
                return "repeat_clear";
            case "repeat_file":
                return "repeat_file";
            case "repeat_dir":
                return "repeat_dir";
            case "player_volume_mute":
                return "player_volume_mute";
            case "sync_master":
                return "sync_master";
            case "sync_slave":
                return "sync_slave";
            case "always_play":
                return "always_play";
            case "always_pause":
                return "always_pause";
            case "power_on":
                return "power_on";
            case "standby":
                return "standby";
            case "sync_off":
                return "sync_off";
            case "volume_up":
                return "volume_up";
            case "volume_down":
                return "volume_down";
            case "volume_mute":
            case "mute":
                return "volume_mute";
            case "smb_update":
                return "smb_update";
            // 无法识别的指令，原样返回
            default:
                return normalized;
        }
    }

    private String normalizeRelativePath(String path) {
        if (path == null) {
            return null;
        }
        String cleaned = path.trim().replace("\\", "/");
        while (cleaned.startsWith("/")) {
            cleaned = cleaned.substring(1);
        }
        if (cleaned.isEmpty()) {
            return null;
        }
        if (cleaned.contains("..") || cleaned.contains(":") || cleaned.contains("\u0000")) {
            return null;
        }
        return cleaned;
    }

    private String normalizeSerialPortPath(String value) {
        if (value == null) {
            return "";
        }
        String path = value.trim();
        if (path.isEmpty()) {
            return "";
        }
        // auto/default/none 表示不指定串口
        if ("auto".equalsIgnoreCase(path) || "default".equalsIgnoreCase(path) || "none".equalsIgnoreCase(path)) {
            return "";
        }
        return path.startsWith("/dev/") ? path : "/dev/" + path;
    }

    private String normalizeSyncMode(String value) {
        String mode = value != null ? value.trim() : "0";
        if ("1".equals(mode) || "slave".equalsIgnoreCase(mode)) {
            return "1";
        }
        if ("2".equals(mode) || "master".equalsIgnoreCase(mode) || "true".equalsIgnoreCase(mode)) {
            return "2";
        }
        return "0";
    }

    private String normalizeWifiSsid(String ssid) {
        if (ssid == null) {
            return "";
        }
        String trimmed = ssid.trim();
        // 去掉系统返回的 SSID 两侧引号
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1).trim();
        }
        return trimmed;
    }

    private void notifyProtocolPlaylistChanged(File playlistFile) {
        invalidateProtocolDirCache("playlist_changed");
        try {
            // 解析当前选中的协议目录
            File targetDir = resolveCurrentSelectedProtocolDir();

            // 变动的目录就是当前选中的目录时，通知播放器刷新播放列表
            if (playlistFile != null && targetDir != null && playlistFile.getAbsolutePath().equals(targetDir.getAbsolutePath())) {
                PlayerControlRequest req = PlayerControlRequest.of(PlayerControlRequest.PlayerControlAction.REFRESH_PLAYLIST);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new ServiceTargetDispatchRunnable(req, 1));
            }
        } catch (Throwable e) {
            Logger.d("notify protocol playlist changed failed:" + e.getMessage());
        }
    }

    private void openPlayerActivityIfNeeded() {
        try {
            if (isPlayerActivityOnTop()) {
                return;
            }
            Intent intent = new Intent(this, SignagePlaybackActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } catch (Throwable e) {
            Logger.d("open player activity from web error:" + e.getMessage());
        }
    }

    private PlayItemType parseAdvancedPlayItemType(String itemTypeRaw) {
        if ("pause".equalsIgnoreCase(itemTypeRaw)) {
            return PlayItemType.PAUSE;
        }
        if ("goto".equalsIgnoreCase(itemTypeRaw)) {
            return PlayItemType.GOTO;
        }
        if ("command".equalsIgnoreCase(itemTypeRaw)) {
            return PlayItemType.COMMAND;
        }
        return null;
    }

    private boolean parseBoolSafe(String value, boolean fallback) {
        if (value == null) {
            return fallback;
        }
        String v = value.trim().toLowerCase(Locale.US);
        if ("1".equals(v) || "true".equals(v) || "on".equals(v) || "yes".equals(v)) {
            return true;
        }
        if ("0".equals(v) || "false".equals(v) || "off".equals(v) || "no".equals(v)) {
            return false;
        }
        return fallback;
    }

    private int parseIntSafe(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private long parseLongSafe(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private PlayItemType parsePlayItemType(String itemTypeRaw) {
        if ("Image".equalsIgnoreCase(itemTypeRaw)) {
            return PlayItemType.IMAGE;
        }
        if ("Stream".equalsIgnoreCase(itemTypeRaw)) {
            return PlayItemType.STREAM;
        }
        if ("PPT".equalsIgnoreCase(itemTypeRaw)) {
            return PlayItemType.PPT;
        }
        if ("Pause".equalsIgnoreCase(itemTypeRaw)) {
            return PlayItemType.PAUSE;
        }
        if ("Goto".equalsIgnoreCase(itemTypeRaw)) {
            return PlayItemType.GOTO;
        }
        if ("Command".equalsIgnoreCase(itemTypeRaw)) {
            return PlayItemType.COMMAND;
        }
        return PlayItemType.MEDIA;
    }

    private boolean parseProtocolBoolean(String value, boolean fallback) {
        if (value == null) {
            return fallback;
        }
        String v = value.trim().toLowerCase(Locale.US);
        if ("1".equals(v) || "true".equals(v) || "yes".equals(v) || "on".equals(v) || "enabled".equals(v)) {
            return true;
        }
        if ("0".equals(v) || "false".equals(v) || "no".equals(v) || "off".equals(v) || "disabled".equals(v)) {
            return false;
        }
        return fallback;
    }

    private static int parseSignagePlayerRotation(String value) {
        String normalized = (value == null) ? "" : value.trim();
        if ("LANDSCAPE".equalsIgnoreCase(normalized)) {
            return 0;
        }
        if ("PORTRAIT".equalsIgnoreCase(normalized)) {
            return 90;
        }
        try {
            int rotation = Integer.parseInt(normalized);
            if (rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) {
                return rotation;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new IllegalArgumentException("rotation must be 0, 90, 180 or 270");
    }

    private void postFilesEnableChanged(ApiFilesEnableChangeBean eventBean) {
        if (eventBean != null) {
            EventBus.getDefault().post(new AdPlayerEvent("tag_api_files_enable_changed", eventBean));
        }
    }

    private void postPlayerControlRequest(PlayerControlRequest request) {
        if (request == null) {
            return;
        }
        //先判断再确保页面存在
        boolean playerActiveAlive = isPlayerActivityOnTop();
        openPlayerActivityIfNeeded();
        Handler handler = new Handler(Looper.getMainLooper());
        SyncDispatchTask task = new SyncDispatchTask(request, 19);
        if (playerActiveAlive) {
            //已在前台，立即发送
            handler.post(task);
        } else {
            //还没启动，延迟0.5s再发送
            handler.postDelayed(task, 500);
        }
    }

    private void postWebControlOrder(String order) {
        if (TextUtils.isEmpty(order)) {
            return;
        }
        // 先判断前台存活状态，随后再呼出或确保页面存在
        boolean playerActiveAlive = isPlayerActivityOnTop();
        openPlayerActivityIfNeeded();
        // 如果播控界面还没起来
        if (!playerActiveAlive) {
            // 暂存到 SP 作为待处理指令
            SPUtils.getInstance().put(Constants.SP_PENDING_PLAY_COMMAND, order);
            SPUtils.getInstance().put(Constants.SP_PENDING_PLAY_COMMAND_IS_UDP, false);
            SPUtils.getInstance().put(Constants.SP_PENDING_PLAY_COMMAND_SENDER_IP, "");
            Logger.d("postWebControlOrder pending command: " + order);
            return;
        }
        //已在前台，直接在主线程派发
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new EventDispatchTask(order, 1));
    }

    private JSONObject probeSignageServer(String serverUrl) {

        long start = SystemClock.elapsedRealtime();

        JSONObject body = new JSONObject();

        HttpURLConnection conn = null;

        try {

            URL url = new URL(serverUrl);

            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(3000);

            conn.setReadTimeout(3000);

            conn.setInstanceFollowRedirects(false);

            conn.setRequestMethod("GET");

            conn.setRequestProperty(
                    "Accept",
                    "application/json,text/plain,*/*"
            );

            int code = conn.getResponseCode();

            body.put("reachable", true);
            body.put("httpStatus", code);
            body.put("message", "服务器网络可达");

        } catch (Exception e) {

            try {
                body.put("reachable", false);
                body.put("httpStatus", 0);
                body.put(
                        "message",
                        safeStr(
                                e.getMessage(),
                                e.getClass().getSimpleName()
                        )
                );
            } catch (JSONException ignored) {
            }

        } finally {

            if (conn != null) {
                conn.disconnect();
            }
        }

        try {

            body.put("serverUrl", serverUrl);

            body.put(
                    "latencyMs",
                    Math.max(
                            0L,
                            SystemClock.elapsedRealtime() - start
                    )
            );

            body.put(
                    "checkedAt",
                    System.currentTimeMillis()
            );

        } catch (JSONException ignored) {
        }

        return body;
    }

    private void putBoolIfPresent(SPUtils sp, String key, String value) {
        if (sp == null || TextUtils.isEmpty(key) || value == null) {
            return;
        }
        boolean currentValue = sp.getBoolean(key, false);
        boolean nextValue = parseBoolSafe(value, currentValue);
        sp.put(key, nextValue);
    }

    private void putIntIfPresent(SPUtils sp, String key, String value) {
        if (sp == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        int currentValue = sp.getInt(key, 0);
        int nextValue = parseIntSafe(value, currentValue);
        sp.put(key, nextValue);
    }

    private void putOption(JSONArray array, String value, String current) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("value", value);
        item.put("label", value);
        item.put("current", value.equals(current));
        array.put(item);
    }

    private void putPptChangeAnimationIfPresent(SPUtils sp, String value) {
        if (sp != null && value != null) {
            sp.put(Constants.SP_PPT_CHANGE_ANIMATION, parseBoolSafe(value, false) ? "1" : "0");
        }
    }

    private void putSerialBaudrateIfPresent(SPUtils sp, String value) {
        if (sp == null || TextUtils.isEmpty(value)) {
            return;
        }
        int baudrate = parseIntSafe(value, 9600);
        if (baudrate <= 0) {
            baudrate = 9600;
        }
        sp.put(Constants.SP_SP_BAUDRATE, baudrate);
        Logger.d("serial baudrate saved:" + baudrate);
    }

    private void putSerialPortPathIfPresent(SPUtils sp, String value) {
        if (sp == null || value == null) {
            return;
        }
        String path = normalizeSerialPortPath(value);
        sp.put(Constants.SP_SERIAL_PORT_PATH, path);
        Logger.d("serial port path saved:" + path);
    }

    private void putStartupAutoPlayFromStayParam(String value) {
        // stay 取反后存为开机自动播放开关
        if (value == null) {
            return;
        }
        boolean stayValue = parseBoolSafe(value, false);
        boolean startupAutoplayValue = !stayValue;
        PlayerGlobalSettings.setStartupAutoplayEnabled(getApplicationContext(), startupAutoplayValue);
    }

    private void putStringIfPresent(SPUtils sp, String key, String value) {
        if (sp == null || TextUtils.isEmpty(key) || value == null) {
            return;
        }
        sp.put(key, value);
    }

    /**
     * Leaves the stored value untouched when either argument is null. Otherwise it writes "2" for
     * enabled and "0" for anything else, including text that parseBoolSafe cannot read, which
     * falls back to false.
     */
    private void putSyncEnabledIfPresent(SPUtils spUtils, String enabledText) {
        if (null != spUtils && null != enabledText) {
            boolean enabled = parseBoolSafe(enabledText, false);
            spUtils.put(Constants.IS_MASTER_DEVICE, enabled ? "2" : "0");
        }
    }

    /**
     * Returns null when the request is null, it has no query, the name is absent, or reading the
     * query throws. Callers must treat null as "not supplied".
     */
    private String queryParam(AsyncHttpServerRequest request, String name) {
        String value = null;
        try {
            Multimap query = request != null ? request.getQuery() : null;
            if (query != null) {
                value = query.getString(name);
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Reads a list from a JSON body array, falling back to a comma-separated form field. Items are
     * trimmed, blanks are dropped, and order and duplicates are kept. The result is never null and
     * may be empty.
     */
    private List<String> readStringArray(AsyncHttpServerRequest request, String name) {
        ArrayList<String> out = new ArrayList<String>();
        AsyncHttpRequestBody<?> body = request.getBody();
        // A null body fails instanceof, so it takes the form fallback instead of throwing.
        if (body instanceof JSONObjectBody) {
            JSONObject json = ((JSONObjectBody) body).get();
            JSONArray array = json.optJSONArray(name);

            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Non-string elements are taken as their string form, and a JSON null becomes
                    // the "" default, so it is filtered out below.
                    String item = array.optString(i, "").trim();
                    if (!TextUtils.isEmpty(item)) {
                        out.add(item);
                    }
                }
                // Returns here even for an explicit empty array, so "[]" in JSON never falls
                // through to the form field. Only a non-JSON body or an absent key does.
                return out;
            }
        }

        // Fall back to a comma separated form parameter
        String raw = getPostParam(request, name);
        if (!TextUtils.isEmpty(raw)) {
            // For example, "a, ,b," yields [a, b]: the blank middle part is dropped, and split
            // discards trailing empty strings.
            for (String part : raw.split(",")) {
                String item = part == null ? "" : part.trim();
                if (!TextUtils.isEmpty(item)) {
                    out.add(item);
                }
            }
        }
        return out;
    }

    /**
     * Registration order matters only where two patterns of the same method can match one path.
     * Each callback instance is bound to a single path, and the number passed alongside it is all
     * that tells instances of one class apart.
     */
    private void registerApiRoutes() {
        HttpServerRequestCallback callback = new ControlRequestRouter(this, 0);
        server.post("/api/auth/change_login_pass", callback);


        callback = new FileRequestRouter(this, 0);
        server.get("/api/irkey/exists", callback);

        callback = new ServiceListener(this, 0);
        server.post("/api/irkey/upload", callback);

        callback = new ControlRequestRouter(this, 1);
        server.post("/api/irkey/delete", callback);


        callback = new FileRequestRouter(this, 1);
        server.post("/api/signage/auth/login", callback);

        registerSignageApiRoutes("application/json; charset=utf-8");

        callback = new ServiceListener(this, 1);
        server.post("/api/auth/login", callback);

        registerProtocolRoutes("application/json; charset=utf-8");

        callback = new ControlRequestRouter(this, 2);
        server.get("/api/status/runtime", callback);

        callback = new FileRequestRouter(this, 2);
        server.get("/api/stream/info", callback);

        registerNewControlApiRoutes("application/json; charset=utf-8");
    }

    /**
     * The optional non-capturing group lets each path match whether or not a literal query suffix
     * is part of the matched string. Without it, "/player?x=1" would miss if the query reached the
     * matcher.
     */
    private void registerControlQueryRoutes(String type) {
        HttpServerRequestCallback callback;

        callback = new DownloadRequestRouter(this, type, 28);
        // These patterns are anchored by the whole-path match, so "/playlists" does not collide
        // with "/api/playlists".
        server.get("/playlists(?:\\?.*)?", callback);

        callback = new ServiceCallback(this, type, 28);
        server.get("/playitem(?:\\?.*)?", callback);

        callback = new BodyRequestHandler(this, type, 28);
        server.get("/player(?:\\?.*)?", callback);

        callback = new DownloadRequestRouter(this, type, 29);
        server.get("/control(?:\\?.*)?", callback);
    }

    /**
     * Within this group, ".*" also matches slashes. A wildcard segment can therefore span several
     * path segments, and the narrower patterns of a method must be registered before the broader
     * ones.
     */
    private void registerNewControlApiRoutes(String type) {
        HttpServerRequestCallback callback;

        registerControlQueryRoutes(type);

        callback = new ListRequestRouter(this, type, 0);
        server.get("/api/player/state", callback);

        callback = new NamedRequestRouter(this, type, 3);
        server.get("/api/player/progress", callback);

        callback = new StreamRequestRouter(this, type, 7);
        server.post("/api/dir/select", callback);

        server.post("/api/file/select", new ListRequestRouter(this, type, 11));

        server.post("/api/player/play_selected", new NamedRequestRouter(this, type, 14));

        callback = new StreamRequestRouter(this, type, 18);
        server.post("/api/player/file", callback);

        server.post("/api/player/stop", new ListRequestRouter(this, type, 22));

        server.post("/api/player/next", new NamedRequestRouter(this, type, 25));

        callback = new StreamRequestRouter(this, type, 27);
        server.post("/api/player/previous", callback);

        server.post("/api/player/pause", new NamedRequestRouter(this, type, 27));

        callback = new StreamRequestRouter(this, type, 0);
        server.post("/api/player/unpause", callback);

        server.post("/api/player/mute", new NamedRequestRouter(this, type, 0));

        server.post("/api/player/unmute", new ListRequestRouter(this, type, 1));

        callback = new StreamRequestRouter(this, type, 1);
        server.post("/api/player/volume_up", callback);

        server.post("/api/player/volume_down", new NamedRequestRouter(this, type, 1));

        server.post("/api/player/set_volume", new ListRequestRouter(this, type, 2));

        callback = new StreamRequestRouter(this, type, 2);
        server.post("/api/player/seek", callback);

        server.post("/api/player/seek_forward", new NamedRequestRouter(this, type, 2));

        server.post("/api/player/seek_backward", new ListRequestRouter(this, type, 3));

        callback = new StreamRequestRouter(this, type, 3);
        server.post("/api/player/ppt-page", callback);

        server.post("/api/player/ppt_previous", new ListRequestRouter(this, type, 4));

        callback = new StreamRequestRouter(this, type, 4);
        server.post("/api/player/ppt_next", callback);

        server.post("/api/player/ppt_page", new NamedRequestRouter(this, type, 4));

        server.post("/api/player/loop_on", new ListRequestRouter(this, type, 5));

        callback = new StreamRequestRouter(this, type, 5);
        server.post("/api/player/loop_off", callback);

        server.post("/api/player/shuffle_on", new NamedRequestRouter(this, type, 5));

        server.post("/api/player/shuffle_off", new ListRequestRouter(this, type, 6));

        callback = new StreamRequestRouter(this, type, 6);
        server.get("/api/device/info", callback);

        server.post("/api/device/name", new NamedRequestRouter(this, type, 6));

        server.post("/api/device/reboot", new ListRequestRouter(this, type, 7));

        callback = new NamedRequestRouter(this, type, 7);
        server.get("/api/settings/network", callback);

        server.post("/api/settings/network", new ListRequestRouter(this, type, 8));

        callback = new StreamRequestRouter(this, type, 8);
        server.get("/api/settings/display-window", callback);

        server.post("/api/settings/display-window", new NamedRequestRouter(this, type, 8));

        callback = new ListRequestRouter(this, type, 9);
        server.get("/api/settings/power-schedule", callback);

        callback = new StreamRequestRouter(this, type, 9);
        server.post("/api/settings/power-schedule", callback);

        callback = new NamedRequestRouter(this, type, 9);
        server.get("/api/settings/system", callback);

        server.post("/api/settings/system", new ListRequestRouter(this, type, 10));

        callback = new StreamRequestRouter(this, type, 10);
        server.get("/api/settings/play-control", callback);

        server.post("/api/settings/play-control", new NamedRequestRouter(this, type, 10));

        callback = new StreamRequestRouter(this, type, 11);
        server.post("/api/settings/play-control/action", callback);

        server.post("/api/device/cache/clear", new NamedRequestRouter(this, type, 11));

        server.post("/api/settings/smb/update", new ListRequestRouter(this, type, 12));

        callback = new StreamRequestRouter(this, type, 12);
        server.get("/api/settings/smb", callback);

        callback = new NamedRequestRouter(this, type, 12);
        server.get("/api/mask-picture", callback);

        server.post("/api/mask-picture/enabled", new ListRequestRouter(this, type, 13));

        callback = new StreamRequestRouter(this, type, 13);
        server.post("/api/mask-picture/upload", callback);

        callback = new NamedRequestRouter(this, type, 13);
        server.get("/api/playlists", callback);

        server.post("/api/playlists", new ListRequestRouter(this, type, 14));

        callback = new StreamRequestRouter(this, type, 14);
        // This pattern also matches deeper paths such as "/api/playlists/x/items" for PATCH
        // requests. It is the only PATCH route under /api/playlists.
        server.addAction("PATCH", "/api/playlists/.*", callback);

        server.post("/api/playlists/.*/update", new ListRequestRouter(this, type, 15));

        callback = new StreamRequestRouter(this, type, 15);
        server.addAction("DELETE", "/api/playlists/.*", callback);

        server.post("/api/playlists/.*/delete", new NamedRequestRouter(this, type, 15));

        server.post("/api/playlists/.*/duplicate", new ListRequestRouter(this, type, 16));

        callback = new StreamRequestRouter(this, type, 16);
        server.addAction("PUT", "/api/playlists/order", callback);

        server.post("/api/playlists/order", new NamedRequestRouter(this, type, 16));

        server.post("/api/playlists/select", new ListRequestRouter(this, type, 17));

        callback = new StreamRequestRouter(this, type, 17);
        server.get("/api/playlists/.*/items", callback);

        server.post("/api/playlists/.*/items", new NamedRequestRouter(this, type, 17));

        server.post("/api/playitems/.*/select", new ListRequestRouter(this, type, 18));

        server.post("/api/playitems/.*/play", new NamedRequestRouter(this, type, 18));

        callback = new ListRequestRouter(this, type, 19);
        server.addAction("PATCH", "/api/playitems/.*", callback);

        callback = new StreamRequestRouter(this, type, 19);
        server.post("/api/playitems/.*/update", callback);

        callback = new NamedRequestRouter(this, type, 19);
        // This pattern also matches any deeper DELETE path under "/api/playitems/". No narrower
        // DELETE route exists there.
        server.addAction("DELETE", "/api/playitems/.*", callback);

        server.post("/api/playitems/.*/delete", new ListRequestRouter(this, type, 20));

        callback = new StreamRequestRouter(this, type, 20);
        server.addAction("PUT", "/api/playlists/.*/items/order", callback);

        server.post("/api/playlists/.*/items/order", new NamedRequestRouter(this, type, 20));

        callback = new ListRequestRouter(this, type, 21);
        server.get("/api/media/dirs", callback);

        callback = new StreamRequestRouter(this, type, 21);
        server.get("/api/media/files", callback);

        server.post("/api/sync/content/session", new NamedRequestRouter(this, type, 21));

        callback = new StreamRequestRouter(this, type, 22);
        server.get("/api/sync/content/session", callback);

        callback = new NamedRequestRouter(this, type, 22);
        server.addAction("DELETE", "/api/sync/content/session", callback);

        server.post("/api/sync/content/chunk", new ListRequestRouter(this, type, 23));

        callback = new StreamRequestRouter(this, type, 23);
        server.post("/api/sync/content/commit", callback);

        callback = new NamedRequestRouter(this, type, 23);
        server.get("/api/sync/content/check", callback);

        callback = new ListRequestRouter(this, type, 24);
        server.get("/api/dir/file", callback);

        callback = new StreamRequestRouter(this, type, 24);
        server.get("/api/files/thumb", callback);

        server.post("/api/media/files", new NamedRequestRouter(this, type, 24));

        callback = new ListRequestRouter(this, type, 25);
        // Must stay before the DELETE "/api/media/files/.*" route below. That pattern also matches
        // paths ending in "/stream" and would otherwise take these requests, since the first match
        // wins.
        server.addAction("DELETE", "/api/media/files/.*/stream", callback);

        callback = new StreamRequestRouter(this, type, 25);
        server.get("/api/media/files/.*/stream", callback);

        callback = new ListRequestRouter(this, type, 26);
        // Catches every DELETE under "/api/media/files/" that the "/stream" route above did not
        // claim.
        server.addAction("DELETE", "/api/media/files/.*", callback);

        callback = new StreamRequestRouter(this, type, 26);
        server.post("/api/media/files/.*/delete", callback);

        server.post("/api/media/files/.*/enabled", new NamedRequestRouter(this, type, 26));

        server.post("/api/media/files/.*/rename", new ListRequestRouter(this, type, 27));

    }

    private void registerProtocolRoutes(String type) {
        HttpServerRequestCallback callback;

        // Protocol routes pair GET and POST on the same path in several places, such as
        // "/api/player/startup". Those pairs are told apart only by method.
        callback = new DownloadRequestRouter(this, type, 5);
        server.get("/api/dir", callback);

        callback = new BodyRequestHandler(this, type, 9);
        server.post("/api/dir/add", callback);

        server.post("/api/dir/delete", new ServiceCallback(this, type, 12));

        callback = new DownloadRequestRouter(this, type, 16);
        server.get("/api/dir/order", callback);

        callback = new BodyRequestHandler(this, type, 20);
        server.post("/api/dir/reorder", callback);

        server.post("/api/dir/config", new ServiceCallback(this, type, 23));

        server.post("/api/dir/refresh", new ServiceCallback(this, type, 26));

        callback = new BodyRequestHandler(this, type, 27);
        server.post("/api/item/add", callback);

        callback = new DownloadRequestRouter(this, type, 27);
        server.post("/api/item/config", callback);

        server.post("/api/item/delete", new ServiceCallback(this, type, 27));

        server.post("/api/item/reorder", new ServiceCallback(this, type, 5));

        callback = new BodyRequestHandler(this, type, 6);
        server.post("/api/file/refresh", callback);

        callback = new DownloadRequestRouter(this, type, 6);
        server.get("/api/file/upload_progress", callback);

        callback = new ServiceCallback(this, type, 6);
        server.get("/api/file/downloaditems", callback);

        callback = new BodyRequestHandler(this, type, 7);
        server.get("/api/player/startup", callback);

        callback = new DownloadRequestRouter(this, type, 7);
        server.post("/api/player/startup", callback);

        callback = new ServiceCallback(this, type, 7);
        server.get("/api/player/standby_image", callback);

        callback = new BodyRequestHandler(this, type, 8);
        server.post("/api/player/standby_image", callback);

        callback = new DownloadRequestRouter(this, type, 8);
        server.post("/api/player/standby_delete", callback);

        callback = new ServiceCallback(this, type, 8);
        server.get("/api/player/standby-image/file", callback);

        callback = new DownloadRequestRouter(this, type, 9);
        server.post("/api/player/sync_master", callback);

        server.post("/api/player/sync_slave", new ServiceCallback(this, type, 9));

        callback = new BodyRequestHandler(this, type, 10);
        server.post("/api/player/sync_off", callback);

        callback = new DownloadRequestRouter(this, type, 10);
        server.get("/api/player/get_smb_server_info", callback);

        server.post("/api/player/smb_update", new ServiceCallback(this, type, 10));

        callback = new BodyRequestHandler(this, type, 11);
        server.get("/api/player/get_window_display_setting", callback);

        callback = new DownloadRequestRouter(this, type, 11);
        server.post("/api/player/save_display_window_info", callback);

        server.post("/api/player/VideoScaleStatus", new ServiceCallback(this, type, 11));

        callback = new BodyRequestHandler(this, type, 12);
        server.post("/api/player/mask_picture", callback);

        callback = new DownloadRequestRouter(this, type, 12);
        server.post("/api/player/del_mask", callback);

        callback = new BodyRequestHandler(this, type, 13);
        server.post("/api/player/set_show_mask_picture", callback);

        callback = new DownloadRequestRouter(this, type, 13);
        server.post("/api/devices/power_on", callback);

        server.post("/api/devices/power_off", new ServiceCallback(this, type, 13));

        callback = new BodyRequestHandler(this, type, 14);
        server.post("/api/devices/lcd_on", callback);

        callback = new DownloadRequestRouter(this, type, 14);
        server.post("/api/devices/lcd_off", callback);

        callback = new ServiceCallback(this, type, 14);
        server.get("/api/devices/serial_on", callback);

        callback = new BodyRequestHandler(this, type, 15);
        server.get("/api/devices/serial_off", callback);

        callback = new DownloadRequestRouter(this, type, 15);
        server.get("/api/devices/serial_baud", callback);

        callback = new ServiceCallback(this, type, 15);
        server.get("/api/devices/serial_port", callback);

        callback = new BodyRequestHandler(this, type, 16);
        server.post("/api/devices/serial_on", callback);

        server.post("/api/devices/serial_off", new ServiceCallback(this, type, 16));

        callback = new BodyRequestHandler(this, type, 17);
        server.post("/api/devices/serial_baud", callback);

        callback = new DownloadRequestRouter(this, type, 17);
        server.post("/api/devices/serial_port", callback);

        server.post("/api/devices/clear_device_cache", new ServiceCallback(this, type, 17));

        callback = new BodyRequestHandler(this, type, 18);
        server.post("/api/devices/reboot_now", callback);

        callback = new DownloadRequestRouter(this, type, 18);
        server.get("/api/devices/get_on_off_setting", callback);

        server.post("/api/devices/get_on_off_setting", new ServiceCallback(this, type, 18));

        callback = new BodyRequestHandler(this, type, 19);
        server.get("/api/devices/get_device_info", callback);

        callback = new DownloadRequestRouter(this, type, 19);
        server.get("/api/devices/devicename", callback);

        server.post("/api/devices/devicename", new ServiceCallback(this, type, 19));

        callback = new DownloadRequestRouter(this, type, 20);
        server.get("/api/devices/get_net_info", callback);

        server.post("/api/devices/save_ip", new ServiceCallback(this, type, 20));

        callback = new BodyRequestHandler(this, type, 21);
        server.get("/api/devices/get_wifi", callback);

        callback = new DownloadRequestRouter(this, type, 21);
        server.post("/api/devices/save_wifi", callback);

        callback = new ServiceCallback(this, type, 21);
        server.get("/api/devices/scan", callback);

        callback = new BodyRequestHandler(this, type, 22);
        server.post("/api/devices/connect", callback);

        callback = new DownloadRequestRouter(this, type, 22);
        server.get("/api/devices/rotation", callback);

        server.post("/api/devices/rotation", new ServiceCallback(this, type, 22));

        callback = new BodyRequestHandler(this, type, 23);
        server.get("/api/devices/display/status", callback);

        callback = new DownloadRequestRouter(this, type, 23);
        server.post("/api/devices/resolution", callback);

        callback = new BodyRequestHandler(this, type, 24);
        server.post("/api/devices/color-space", callback);

        callback = new DownloadRequestRouter(this, type, 24);
        server.get("/api/devices/audio/status", callback);

        server.post("/api/devices/outputmode", new ServiceCallback(this, type, 24));

        callback = new BodyRequestHandler(this, type, 25);
        server.post("/api/devices/manual_reapply", callback);

        callback = new DownloadRequestRouter(this, type, 25);
        server.get("/api/devices/audio/analog-gain", callback);

        server.post("/api/devices/audio/analog-gain", new ServiceCallback(this, type, 25));

        callback = new BodyRequestHandler(this, type, 26);
        server.get("/api/player/get_cur_media_progress", callback);

        callback = new DownloadRequestRouter(this, type, 26);
        server.get("/api/player/get_cur_volume", callback);
    }

    /**
     * Registered before the protocol and control groups. No pattern here is a wildcard, so its
     * position relative to those groups does not change matching.
     */
    private void registerSignageApiRoutes(String type) {
        HttpServerRequestCallback callback;

        callback = new NamedRequestRouter(this, type, 28);
        server.get("/api/signage/overview", callback);

        callback = new ServiceCallback(this, type, 1);
        server.get("/api/signage/server", callback);

        server.post("/api/signage/server", new ServiceCallback(this, type, 2));

        callback = new BodyRequestHandler(this, type, 3);
        server.post("/api/signage/server/test", callback);

        callback = new DownloadRequestRouter(this, type, 3);
        server.post("/api/signage/device", callback);

        callback = new ServiceCallback(this, type, 3);
        server.get("/api/signage/network", callback);

        callback = new BodyRequestHandler(this, type, 4);
        server.post("/api/signage/network", callback);

        callback = new DownloadRequestRouter(this, type, 4);
        server.get("/api/signage/display", callback);

        server.post("/api/signage/display", new ServiceCallback(this, type, 4));

        callback = new BodyRequestHandler(this, type, 5);
        server.get("/api/signage/audio", callback);

        server.post("/api/signage/audio", new ListRequestRouter(this, type, 28));

        callback = new StreamRequestRouter(this, type, 28);
        server.get("/api/signage/power-schedule", callback);

        server.post("/api/signage/power-schedule", new NamedRequestRouter(this, type, 29));

        callback = new ListRequestRouter(this, type, 29);
        server.get("/api/signage/playback", callback);

        callback = new StreamRequestRouter(this, type, 29);
        server.post("/api/signage/playback", callback);

        callback = new BodyRequestHandler(this, type, 0);
        server.get("/api/signage/software-update", callback);

        callback = new DownloadRequestRouter(this, type, 0);
        server.post("/api/signage/software-update", callback);

        server.post("/api/signage/actions/reboot", new ServiceCallback(this, type, 0));

        callback = new BodyRequestHandler(this, type, 1);
        server.post("/api/signage/actions/fake-shutdown", callback);

        callback = new DownloadRequestRouter(this, type, 1);
        server.post("/api/signage/actions/power-on", callback);

        callback = new BodyRequestHandler(this, type, 2);
        server.post("/api/signage/actions/clear-cache", callback);

        callback = new DownloadRequestRouter(this, type, 2);
        server.post("/api/signage/auth/password", callback);
    }

    private void rememberProtocolSelectedItemIndex(int itemIndex) {
        // The index is stored as given, with no range check against the playlist's current length.
        SPUtils.getInstance().put("sp_protocol_selected_item_index", itemIndex);
    }

    private void removeProtocolPlaylistItem(File mediaDir, String itemName) {
        syncProtocolPlaylistForMediaDir(mediaDir);
    }

    private void requireDeviceSuccess(BridgeResult.Reply reply) {
        // DEGRADED and RESTART_REQUIRED count as success along with SUCCESS, so callers continue
        // after them. Every other status throws.
        if (reply.status == BridgeResult.Reply.ReplyStatus.SUCCESS || reply.status == BridgeResult.Reply.ReplyStatus.DEGRADED || reply.status == BridgeResult.Reply.ReplyStatus.RESTART_REQUIRED) {
            return;
        }
        // The exception message is "<code>: <message>" taken straight from the reply. A null reply
        // fails here with a NullPointerException, not this exception.
        throw new IllegalStateException(reply.code + ": " + reply.message);
    }

    /**
     * Returns a file in tmpDir named by the argument, or null. Only visible files
     * (FileFilterSwitch.VISIBLE_FILES) are considered, so a hidden file or a directory is never
     * returned even on an exact name match.
     */
    private File resolveAnyFileInDir(File tmpDir, String nameOrBaseName) {
        if (tmpDir == null || !tmpDir.isDirectory() || TextUtils.isEmpty(nameOrBaseName)) {
            return null;
        }
        String want = nameOrBaseName.trim();
        // Keeps only the last path segment, so "sub/clip.mp4" is looked up as "clip.mp4" in tmpDir
        // itself. Any name containing "..", even inside it like "a..b.mp4", is rejected.
        String wantName = new File(want).getName();
        if (wantName.isEmpty() || wantName.contains(".."))
            return null;

        List<File> files = FileUtils.listFilesInDirWithFilter(tmpDir, FileFilterSwitch.VISIBLE_FILES);
        if (files == null || files.isEmpty()) {
            return null;
        }
        for (File f : files) {
            // An exact match is tried first, on either the trimmed input or its last segment, and
            // it wins over any base-name match.
            if (f.getName().equals(want) || f.getName().equals(wantName)) {
                return f;
            }
        }
        // Otherwise accept a unique match on the name without extension
        java.util.List<File> starts = new java.util.ArrayList<>();
        for (File f : files) {
            // Compares against the full trimmed input, not wantName, so an input containing a
            // directory part never matches by base name. For example, "clip" matches "clip.mp4"
            // alone, but if "clip.mov" also exists the result is null.
            if (FileUtils.getFileNameNoExtension(f.getAbsolutePath()).equals(want)) {
                starts.add(f);
            }
        }
        if (starts.size() == 1) {
            return starts.get(0);
        }
        return null;
    }

    /**
     * The last selected playlist id is used directly as a directory name under the active play
     * root. The result is null when there is no index or id, or when no such directory exists.
     */
    private File resolveCurrentSelectedProtocolDir() {
        PlaylistIndex index = getProtocolDirSnapshot(false).index;
        String id = index != null ? safeStr(index.lastSelectedPlaylistId, "") : "";
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        File dir = new File(getActivePlayRootDir(), id);
        return dir.isDirectory() ? dir : null;
    }

    /**
     * The file id is the relative path under the active ad root, as UTF-8 encoded in URL-safe
     * Base64 without padding or line breaks. For example, "a/b.mp4" is "YS9iLm1wNA".
     */
    private File resolveMediaFileId(String fileId) {
        if (TextUtils.isEmpty(fileId)) {
            return null;
        }
        try {
            // Malformed Base64 throws here and is turned into null by the catch below, as is any
            // other failure in resolving the path.
            byte[] raw = Base64.decode(fileId, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            String relative = normalizeRelativePath(new String(raw, StandardCharsets.UTF_8));
            if (TextUtils.isEmpty(relative)) {
                return null;
            }
            File root = getActiveAdRootDir();
            File target = new File(root, relative);
            // The target is returned only when ensureChildPath accepts it against the root. A
            // decoded path that resolves elsewhere gives null, not a file.
            return ensureChildPath(root, target) ? target : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    private void scanSuccess() {
        // scan wifi success
        wifiSSID.clear();
        List<ScanResult> results = wifiManager.getScanResults();
        for (int i = 0; i < results.size(); i++) {
            String SSID = results.get(i).SSID;
            if (!TextUtils.isEmpty(SSID)) {
                wifiSSID.add(normalizeWifiSsid(SSID));
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void scanFailure() {
        wifiManager.getScanResults();
        // scan wifi failed
    }

    private void scanWifi() {
        wifiSSID.clear();
        // startScan runs on a separate thread and only when Wi-Fi is available.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isWifiAvailable()) {
                    Logger.d("wifi available start scan");
                    boolean result = wifiManager.startScan();
                    if (!result) {
                        scanFailure();
                    }
                    Logger.d("wifi scan success ? " + result);
                }
            }
        }).start();
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, TransferWebService.class);
        starter.setAction("me.pengtao.filetransfer.action.START_WEB_SERVICE");
        context.startService(starter);
    }

    public static void stop(Context context) {
        // Stopping also goes through startService with a stop action, so the service handles the
        // stop itself.
        Intent starter = new Intent(context, TransferWebService.class);
        starter.setAction("me.pengtao.filetransfer.action.STOP_WEB_SERVICE");
        context.startService(starter);
    }


    private void sendControlActionSuccess(AsyncHttpServerRequest request,
                                          AsyncHttpServerResponse response,
                                          String contentType,
                                          String action) {
        // Nothing is posted when the auth check fails.
        if (!checkApiAuth(request, response, contentType)) {
            return;
        }
        postWebControlOrder(action);
        sendApiSuccessMessage(response, contentType, "success");
    }

    private void sendQueryCommandSuccess(AsyncHttpServerResponse response, String contentType, String cmd) {
        if (TextUtils.isEmpty(cmd)) {
            sendApiError(response, 400, contentType, "missing command");
            return;
        }
        // Commands blocked by the fake power state get 423 with the state and reason. If building
        // that data fails, the 423 still goes out without it.
        if (!FakePowerRuntime.isCommandAllowed(cmd)) {
            Logger.d(ZtlApi.TextBuilder.of("HTTP query command blocked by fake power state=")
                    .append(FakePowerRuntime.getStateName()).append(" command=").append(cmd).toString());
            try {
                JSONObject data = new JSONObject();
                data.put("state", FakePowerRuntime.getStateName());
                data.put("reason", FakePowerRuntime.getStateKey());
                sendApiError(response, 423, contentType, FakePowerRuntime.getStateKey(), data);
            } catch (Throwable e) {
                sendApiError(response, 423, contentType, FakePowerRuntime.getStateKey());
            }
            return;
        }
        postWebControlOrder(cmd);
        sendApiSuccessMessage(response, contentType, "accepted");
    }

    @SuppressLint("MissingPermission")
    private void startServer() {
        // serverStarted is set before any route is registered, so a second call returns early
        // instead of adding every route again.
        if (serverStarted) {
            return;
        }
        serverStarted = true;
        server.get("/assets/.*", new FileRequestRouter(this, 3));
        server.get("/favicon.svg", new ServiceListener(this, 2));
        server.get("/icons.svg", new ControlRequestRouter(this, 3));
        server.get("/api/device/capabilities", new FileRequestRouter(this, 4));
        server.post("/webrtc/offer", new ServiceListener(this, 3));
        server.post("/webrtc/stop", new ControlRequestRouter(this, 4));
        server.get("/", new FileRequestRouter(this, 5));
        server.get("/new-file-manager.html", new ServiceListener(this, 4));
        registerApiRoutes();
        // The catch-all GET route is registered after the specific routes and registerApiRoutes(),
        // so those paths are matched before it.
        server.get(".*", new ControlRequestRouter(this, 5));

        try {
            // The port is fixed at 8080, and the logged URL is built from the device's IPv4
            // address.
            server.listen(mAsyncServer, Constants.TRANSFER_PORT);
            serverStarted = true;
            Logger.d("TransferWebService Web\u934f\u30e5\u5f5b:http://" + NetworkUtils.getIPAddress(true) + ":8080/");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void startServerAsync() {
        if (serverStarted) {
            return;
        }
        // Only the caller that flips serverStarting from false to true schedules the start. The
        // serverStarted check above it skips the atomic step once the server is running.
        if (!serverStarting.compareAndSet(false, true)) {
            return;
        }
        webServerEs.execute(new ServiceTargetDispatchRunnable(this, 2));
    }

    private void scheduleLocalVideoInfoWarmup(File file, String absolutePath, String cacheKey) {
        if (file == null || absolutePath == null || cacheKey == null) {
            return;
        }
        String pendingKey = ZtlApi.TextBuilder.concat(absolutePath, "|", cacheKey);
        // putIfAbsent lets only one warmup per path and cache key be queued. Calls that lose the
        // race return without scheduling.
        if (LOCAL_VIDEO_INFO_PENDING.putIfAbsent(pendingKey, Boolean.TRUE) != null) {
            return;
        }
        videoMetaEs.execute(() -> warmLocalVideoInfo(absolutePath, file, cacheKey, pendingKey));
    }

    private void scheduleThumbGeneration(File video, File thumbFile) {
        if (video == null || thumbFile == null) {
            return;
        }
        // The key includes lastModified and length, so a replaced or edited video gets a new key
        // and is queued again. Repeat requests for an unchanged file are dropped while one is
        // pending.
        String key = video.getAbsolutePath() + "|" + video.lastModified() + "|" + video.length() + "|" + thumbFile.getAbsolutePath();
        if (THUMB_GEN_PENDING.putIfAbsent(key, Boolean.TRUE) != null) {
            return;
        }
        // A stale empty cache is removed only here: a poll while the thumbnail is being written
        // must not delete the file in progress.
        FileUtils.delete(thumbFile);
        thumbGenEs.execute(new SignageConfigIllegalArgumentTask(this, thumbFile, video, key, 6));
    }

    private void sendDeviceEventSuccess(AsyncHttpServerResponse response, String contentType, String eventName) {
        // Device events are accepted only in the normal fake power state, and other states get
        // 423.
        if (!FakePowerRuntime.isNormal()) {
            sendApiError(response, 423, contentType, FakePowerRuntime.getStateKey());
            return;
        }
        EventBus.getDefault().post(new AdPlayerEvent(eventName));
        sendApiSuccessMessage(response, contentType, "success");
    }

    private void sendPlayerControlRequest(PlayerControlRequest controlRequest, AsyncHttpServerResponse response, String contentType) {
        if (controlRequest == null || controlRequest.action == null) {
            sendApiError(response, 400, contentType, "missing player control action");
            return;
        }
        if (controlRequest.action == PlayerControlRequest.PlayerControlAction.STOP) {
            // STOP clears the remembered selected item before the request is posted.
            rememberProtocolSelectedItemIndex(-1);
        }
        postPlayerControlRequest(controlRequest);
        sendApiSuccessMessage(response, contentType, "accepted");
    }

    void sendResources(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        try {
            // Only %20 is decoded here. The query part is cut only when '?' appears after the
            // first character.
            String path = request.getPath().replace("%20", " ");
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            if (path.indexOf("?") > 0) {
                path = path.substring(0, path.indexOf("?"));
            }
            if (!TextUtils.isEmpty(getContentTypeByResourceName(path))) {
                response.setContentType(getContentTypeByResourceName(path));
            }
            setNoStoreHeaders(response);
            // Resources are served from the "wifi/" assets folder, and available() is sent as the
            // body length. Any IOException answers 404.
            BufferedInputStream inputStream = new BufferedInputStream(getAssets().open("wifi/" + path));
            response.sendStream(inputStream, inputStream.available());
        } catch (IOException e) {
            e.printStackTrace();
            response.code(404).end();
        }
    }

    private File resolveMediaFileInPlayDir(File playDir, String rawName) {
        if (playDir == null || !playDir.isDirectory() || TextUtils.isEmpty(rawName)) {
            return null;
        }
        String decoded = rawName.trim();
        // getName() keeps only the last path segment, so "a/b/clip.mp4" becomes "clip.mp4", and
        // any leaf containing ".." is refused.
        String leaf = new File(decoded).getName();
        if (leaf == null || leaf.isEmpty() || leaf.contains("..")) {
            return null;
        }
        List<File> mediaFiles = listPlayableFilesInDir(playDir);
        for (File media : mediaFiles) {
            // An exact match against the playable listing wins, on either the raw trimmed name or
            // the leaf.
            if (media.getName().equals(decoded) || media.getName().equals(leaf)) {
                return media;
            }
        }
        // A direct child that exists is returned only if it also appears in the playable listing.
        // If it is a file but fails any check, the result is null and the extension-less match
        // below is never tried.
        File candidate = new File(playDir, leaf);
        if (ensureChildPath(playDir, candidate) && candidate.isFile()) {
            String ext = FileUtils.getFileExtension(candidate);
            if (ext != null && "json".equalsIgnoreCase(ext.trim())) {
                return null;
            }
            if (isPptPath(candidate.getName())) {
                if (!DeviceCapabilities.current().isPptPlaybackEnabled()) {
                    return null;
                }
                // A presentation is playable only when a sibling named after it without its
                // extension plus "_svg" exists, for example deck.pptx needs deck_svg.
                String jsonPath = candidate.getAbsolutePath().substring(0, candidate.getAbsolutePath().lastIndexOf(".")) + "_svg";
                if (!FileUtils.isFileExists(jsonPath)) {
                    return null;
                }
            }
            for (File media : mediaFiles) {
                if (media.getAbsolutePath().equals(candidate.getAbsolutePath())) {
                    return candidate;
                }
            }
            return null;
        }
        ArrayList<File> nameNoExt = new ArrayList<>();
        for (File media : mediaFiles) {
            if (FileUtils.getFileNameNoExtension(media.getAbsolutePath()).equals(decoded)) {
                nameNoExt.add(media);
            }
        }
        // A name without extension resolves only when exactly one file matches. "intro" finds
        // intro.mp4, but gives null if intro.jpg also exists.
        return nameNoExt.size() == 1 ? nameNoExt.get(0) : null;
    }

    private File resolveProtocolDirByIndex(int itemIndex) {
        List<File> dirs = listProtocolDirsSorted();
        // Playlist indexes are 1-based, so 1 is the first sorted directory. 0, negatives and
        // values past the end give null.
        int idx = itemIndex - 1;
        if (idx >= 0 && idx < dirs.size()) {
            return dirs.get(idx);
        }
        return null;
    }

    private File resolveProtocolDirByName(String playlistName) {
        if (TextUtils.isEmpty(playlistName)) {
            return null;
        }
        String filter = playlistName.trim();
        for (File dir : listProtocolDirsSorted()) {
            if (dir != null && filter.equals(dir.getName())) {
                return dir;
            }
        }
        return null;
    }

    private File resolveProtocolDirByValue(String playlistValue) {
        if (TextUtils.isEmpty(playlistValue)) {
            return null;
        }
        String value = playlistValue.trim();
        // Only plain digits are accepted, so values like "-1" or "2a" give null before any
        // parsing.
        if (!value.matches("[0-9]+")) {
            return null;
        }
        int idx = parseIntSafe(value, -1);
        return resolveProtocolDirByIndex(idx);
    }

    private File resolveProtocolDirFromRequest(AsyncHttpServerRequest request) {
        int idx = getProtocolDirIndexFromRequest(request);
        return idx > 0 ? resolveProtocolDirByIndex(idx) : null;
    }

    private File resolveProtocolDirFromRequestOrSelected(AsyncHttpServerRequest request) {
        return resolveProtocolDirFromRequestOrSelected(request, false);
    }

    private File resolveProtocolDirFromRequestOrSelected(AsyncHttpServerRequest request, boolean defaultToFirst) {
        int idx = getProtocolPlaylistIndexFromRequest(request, defaultToFirst);
        // An index of 0 or less means the request named no playlist, and the currently selected
        // directory is used instead.
        return idx > 0 ? resolveProtocolDirByIndex(idx) : resolveCurrentSelectedProtocolDir();
    }

    private int resolveProtocolDurationSec(File file, String mediaType, PlayItemConfig cfg) {
        if (cfg != null && cfg.durationMs > 0) {
            // A configured duration wins over probing and is truncated to whole seconds, for
            // example 2500 ms gives 2.
            return (int) Math.max(0, cfg.durationMs / 1000L);
        }
        if ("stream".equals(mediaType)) {
            try {
                // For streams only the first URL item's duration counts. Any read error or an
                // empty list gives 0.
                List<MyUtils.UrlJsonItem> items = MyUtils.readUrlJsonItems(file);
                if (items != null && !items.isEmpty() && items.get(0) != null) {
                    return Math.max(0, items.get(0).getDurationSec());
                }
            } catch (Throwable ignore) {
            }
            return 0;
        }
        if ("video".equals(mediaType) || "audio".equals(mediaType)) {
            return getCachedLocalVideoInfo(file).durationSec;
        }
        return 0;
    }

    private File resolveProtocolFileByItem(File dir, PlayItemConfig cfg) {
        if (dir == null || cfg == null) {
            return null;
        }
        return resolveAnyFileInDir(dir, fileNameFromPath(cfg.source));
    }

    private boolean resolveProtocolFileEnabled(File dir, File file, PlayItemConfig cfg, HashSet<String> protocolFileDisabled) {
        if (file == null || !file.isFile()) {
            return false;
        }
        // Any of three markers disables a file: a sibling "<name>.disabled" file, cfg.enabled
        // false, or a "dirName/fileName" entry in the set. With no dir the key is "/fileName".
        File disabledFlag = new File(file.getAbsolutePath() + ".disabled");
        if (disabledFlag.exists()) {
            return false;
        }
        if (cfg != null && !cfg.enabled) {
            return false;
        }
        String disabledKey = (dir != null ? dir.getName() : "") + "/" + file.getName();
        return protocolFileDisabled == null || !protocolFileDisabled.contains(disabledKey);
    }

    // Static bridges used by the route handler classes.
    public static void dispatchNewControlApiRoute(TransferWebService service, String contentType,
                                                  AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        service.handlePlayerStateRoute(contentType, request, response);
    }

    public static void dispatchNewControlApiActionRoute(TransferWebService service, String contentType,
                                                        AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        service.runPlayControlAction(contentType, request, response);
    }

    public static void dispatchControlQueryRoute(TransferWebService service, String contentType,
                                                 AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        service.handleDeviceControlQuery(contentType, request, response);
    }

    public static boolean acceptMediaDir(File path) {
        return isVisibleMediaDir(path);
    }

    private static String safeOtaMessage(Exception e) {
        String message = e == null ? null : e.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            // Messages longer than 240 characters are cut to 240. A blank message falls back to
            // the exception's simple class name, and a null exception to a fixed failure text.
            return message.length() > 240 ? message.substring(0, 240) : message;
        }
        return e == null ? "软件更新失败" : e.getClass().getSimpleName();
    }

    private int safeParseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (Throwable e) {
            return 0;
        }
    }

    private long safeParseLong(String value) {
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (Throwable e) {
            return 0L;
        }
    }

    private void safeStopServer() {
        // Each shutdown step has its own try so a failure in one still lets the others run.
        // serverStarted is cleared at the end so startServer can run again.
        try {
            AsyncHttpServer httpServer = this.server;
            if (httpServer != null) {
                httpServer.stop();
            }
        } catch (Throwable ignore) {
        }
        try {
            AsyncServer asyncServer = this.mAsyncServer;
            if (asyncServer != null) {
                asyncServer.stop();
            }
        } catch (Throwable ignore) {
        }
        try {
            // Session map and order list are cleared together after every connection is closed, so
            // neither keeps ids for closed peers.
            for (PeerConnection connection : webrtcSessionsById.values()) {
                try {
                    connection.close();
                } catch (Throwable ignore) {
                }
            }
            webrtcSessionsById.clear();
            webrtcSessionOrder.clear();
        } catch (Throwable ignore) {
        }
        serverStarted = false;
    }

    private String safeStr(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String trimmed = value.trim();
        return !trimmed.isEmpty() ? trimmed : fallback;
    }

    private String safeUrlDecode(String value) {
        if (value == null) {
            return null;
        }
        try {
            value = URLDecoder.decode(value, "UTF-8");
        } catch (Throwable ignore) {
        }
        return value;
    }

    private void saveDisabledFiles(String spKey, List<String> disabledFiles) {
        try {
            JSONArray array = new JSONArray();
            if (disabledFiles != null) {
                // Null and blank names are dropped and the rest trimmed, then the list is stored
                // as one JSON array string. Errors are swallowed, so the previous value may
                // remain.
                for (String name : disabledFiles) {
                    if (name == null) {
                        continue;
                    }
                    String trimmed = name.trim();
                    if (!trimmed.isEmpty()) {
                        array.put(trimmed);
                    }
                }
            }
            SPUtils.getInstance().put(spKey, array.toString());
        } catch (Throwable ignore) {
        }
    }

    private void saveProtocolFileAlias(File file, String alias) {
        if (file == null || TextUtils.isEmpty(file.getAbsolutePath())) {
            return;
        }
        // Old remarks for the path are deleted first, so this leaves at most one. An empty alias
        // only clears the remark.
        LitePal.deleteAll(DbFileRemark.class, "fileAbsolutePath = ?", file.getAbsolutePath());
        if (!TextUtils.isEmpty(alias)) {
            new DbFileRemark(file.getAbsolutePath(), alias).save();
        }
    }

    private Bitmap scaleDownKeepRatio(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return bitmap;
        }
        // The smaller ratio keeps the aspect ratio. For example, 1920x1080 into 640x640 gives
        // scale 0.333 and 640x360. Images already inside the bounds are returned as is and never
        // enlarged, and each side stays at least 1 px.
        float scale = Math.min(maxWidth / (float) width, maxHeight / (float) height);
        if (scale >= 1.0f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    private void sendApiError(AsyncHttpServerResponse response, int code, String contentType, String message) {
        sendApiError(response, code, contentType, message, null);
    }

    private void sendApiError(AsyncHttpServerResponse response, int code, String contentType, String message,
                              JSONObject data) {
        try {
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("message", message == null ? "error" : message);
            if (data != null) {
                result.put("data", data);
            }
            response.setContentType(contentType);
            // Only 4xx/5xx codes go out as HTTP status; anything else becomes 500.
            int httpStatus = code;
            if (httpStatus != 401 && (httpStatus < 400 || httpStatus >= 600)) {
                httpStatus = 500;
            }
            response.code(httpStatus);
            response.send(result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendApiSuccess(AsyncHttpServerResponse response, String contentType, JSONObject data) {
        try {
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("message", "success");
            if (data != null) {
                result.put("data", data);
            }
            response.setContentType(contentType);
            response.send(result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendApiSuccessMessage(AsyncHttpServerResponse response, String contentType, String message) {
        try {
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("message", message == null ? "success" : message);
            response.setContentType(contentType);
            response.send(result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendNewPlayerCommand(AsyncHttpServerRequest request,
                                      AsyncHttpServerResponse response,
                                      String contentType,
                                      String command) {
        if (!checkApiAuth(request, response, contentType)) {
            return;
        }
        postWebControlOrder(command);
        sendApiSuccessMessage(response, contentType, "ok");
    }

    public static void setModernPlayerRuntimeState(PlayerRuntimeState state) {
        TransferWebService.modernPlayerRuntimeState = state;
        // A runtime state with no item also resets the persisted selected index to -1.
        if (isNoItemRuntimeState(state)) {
            try {
                SPUtils.getInstance().put("sp_protocol_selected_item_index", -1);
            } catch (Throwable ignore) {
            }
        }
    }

    private void setNoStoreHeaders(AsyncHttpServerResponse response) {
        // These headers stop browsers and proxies from caching the web UI files.
        response.getHeaders().set("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
        response.getHeaders().set("Pragma", "no-cache");
        response.getHeaders().set("Expires", "0");
    }


    private void setSystemMusicVolume(AsyncHttpServerResponse response, String contentType, int requestedVolume) {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager == null) {
                sendApiError(response, 500, contentType, "audio manager unavailable");
                return;
            }
            // The stream maximum is capped at 15 and the request is clamped into 0..max. If the
            // maximum reported is 25 and 20 is requested, 15 is set; -3 sets 0. Flags 0 set the
            // volume without showing the system volume UI.
            int maxVolume = Math.max(0, Math.min(15, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
            int targetVolume = Math.max(0, Math.min(maxVolume, requestedVolume));
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
            sendApiSuccess(response, contentType, buildDeviceVolumeJson());
        } catch (Exception e) {
            sendApiError(response, 500, contentType, e.getMessage());
        }
    }

    private String shellQuote(String value) {
        if (value == null) {
            return "''";
        }
        // POSIX single-quote escaping closes the quote, adds an escaped quote and reopens it, so
        // it's becomes 'it'\''s'. Null becomes an empty quoted string.
        return ZtlApi.TextBuilder.of("'").append(value.replace("'", "'\\''")).append("'").toString();
    }

    private JSONObject signageOtaReleaseForWeb(JSONObject release) throws JSONException {
        // Only these release fields reach the web client, with empty or zero defaults when
        // missing.
        return new JSONObject().put("releaseId", release.optString("releaseId", ""))
                .put("versionName", release.optString("versionName", ""))
                .put("versionCode", release.optLong("versionCode", 0L))
                .put("sizeBytes", release.optLong("sizeBytes", 0L))
                .put("releaseNotes", release.optString("releaseNotes", ""))
                .put("publishedAt", release.opt("publishedAt"));
    }

    private String stripExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves names starting with a dot whole, so ".hidden" stays ".hidden", while
        // "a.b.mp4" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private void syncProtocolPlaylistForMediaDir(File mediaDir) {
        if (mediaDir == null || !mediaDir.isDirectory()) {
            return;
        }
        // The directory cache is invalidated even when the directory is not synced below.
        invalidateProtocolDirCache("media_dir_sync");
        File playDir = getActivePlayRootDir();
        try {
            // Only directories whose parent is the active play root are synced. Canonical paths
            // are compared so symlinks or "." segments do not break the match.
            if (ensureChildPath(playDir, mediaDir) && mediaDir.getParentFile() != null
                    && mediaDir.getParentFile().getCanonicalPath().equals(playDir.getCanonicalPath())) {
                new PlaylistConfigRepository(getActiveAdRootDir()).syncPlaylistWithDirectory(mediaDir.getName());
            }
        } catch (IOException ignore) {
        }
    }

    private void syncProtocolPlaylistForMediaFile(File mediaFile) {
        if (mediaFile == null) {
            return;
        }
        // The whole containing directory is synced, not just this file.
        File mediaDir = mediaFile.getParentFile();
        syncProtocolPlaylistForMediaDir(mediaDir);
    }

    private void testSignageServer(String ip, AsyncHttpServerResponse resp, String raw) {
        // The probe blocks the calling thread. The reply is posted to mAsyncServer's loop.
        JSONObject ret = probeSignageServer(ip);
        mAsyncServer.post(new JsonReplyTask(this, resp, raw, ret));
    }

    private String toAdvancedProtocolType(PlayItemType type) {
        if (type == PlayItemType.PAUSE) {
            return "pause";
        }
        if (type == PlayItemType.GOTO) {
            return "goto";
        }
        if (type == PlayItemType.COMMAND) {
            return "command";
        }
        return "";
    }

    /**
     * Only "image", "ppt" and "stream" are recognised. Anything else, including "video", the
     * advanced names and null, becomes MEDIA.
     */
    private PlayItemType toPlayItemType(String type) {
        if ("image".equals(type)) {
            return PlayItemType.IMAGE;
        }
        if ("ppt".equals(type)) {
            return PlayItemType.PPT;
        }
        if ("stream".equals(type)) {
            return PlayItemType.STREAM;
        }
        return PlayItemType.MEDIA;
    }

    private String toUnifiedProtocolType(PlayItemType type) {
        if (type == PlayItemType.IMAGE) {
            return "image";
        }
        if (type == PlayItemType.STREAM) {
            return "stream";
        }
        if (type == PlayItemType.PPT) {
            return "ppt";
        }
        // These three come out lowercase ("pause", "goto", "command"). The caller only reaches
        // toAdvancedProtocolType for these, so its "" fallback is never returned here.
        if (type == PlayItemType.PAUSE || type == PlayItemType.GOTO || type == PlayItemType.COMMAND) {
            return toAdvancedProtocolType(type);
        }
        // MEDIA and any other type are reported as "video", so "video" maps to MEDIA and back to
        // "video".
        return "video";
    }

    /**
     * Capitalised names, unlike toUnifiedProtocolType. Unknown types default to "Video".
     */
    private String toProtocolItemType(PlayItemType type) {
        if (type == PlayItemType.IMAGE) {
            return "Image";
        }
        if (type == PlayItemType.STREAM) {
            return "Stream";
        }
        if (type == PlayItemType.PPT) {
            return "PPT";
        }
        if (type == PlayItemType.PAUSE) {
            return "Pause";
        }
        if (type == PlayItemType.GOTO) {
            return "Goto";
        }
        if (type == PlayItemType.COMMAND) {
            return "Command";
        }
        return "Video";
    }

    /** Reboots via a root shell, then also asks the system through the reboot broadcast. */
    private void toRebootDevice() {
        // The root shell reboot is tried first. The broadcast is sent whatever the shell result
        // was.
        ShellUtils.execCmd("reboot", true);
        Intent intent = new Intent("android.intent.action.REBOOT");
        intent.putExtra("nowait", 1);
        intent.putExtra("interval", 1);
        intent.putExtra("window", 0);
        Utils.getApp().sendBroadcast(intent);
    }

    /** Whether file resolves to a location below dir. */
    private static boolean isWithinDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/ads2" from passing as inside
            // "/ads". Canonical paths resolve ".." and symlinks before the compare, so a name like
            // "../x" is judged by where it really lands.
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            // If either path cannot be resolved, the file counts as outside, so the upload is
            // refused.
            return false;
        }
    }

    /** Path of file below root with '/' separators; falls back to the file name. */
    private String toRelativePath(File root, File file) {
        try {
            String rootPath = root.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (filePath.startsWith(rootPath)) {
                String relative = filePath.substring(rootPath.length());
                // Strips the separator left after the root prefix. With root "/data/ads",
                // "/data/ads/a/b.mp4" gives "a/b.mp4", and the root itself gives "".
                while (relative.startsWith(File.separator)) {
                    relative = relative.substring(1);
                }
                return relative.replace(File.separatorChar, '/');
            }
        } catch (IOException ignored) {
        }
        // Used when canonical resolution fails or the file is not under root.
        return file.getName();
    }

    private JSONObject webNetworkInfo(JSONObject info, boolean withWifi) throws JSONException {
        JSONObject ret = new JSONObject();
        // Only a mode equal to "static", ignoring case, gives "1". A missing or other mode gives
        // "0". All values are strings, and absent keys become "".
        ret.put("ipGotMode", "static".equalsIgnoreCase(info.optString("mode")) ? "1" : "0");
        ret.put("curIp", info.optString("ip", ""));
        ret.put("netMask", info.optString("mask", ""));
        ret.put("netGate", info.optString("gateway", ""));
        // Only the first DNS server is reported.
        ret.put("netDns", info.optString("dns1", ""));
        ret.put("mac", info.optString("mac", ""));
        if (withWifi) {
            ret.put("wifiSsid", info.optString("ssid", ""));
        }
        return ret;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gotCurVideoProgress(AdPlayerEvent event) {
        // Only progress-tagged events with a payload replace the cached bean, so the last value is
        // kept otherwise. The payload must be a ForWebVideoProgressBean, or the cast throws.
        if (null != event && "tag_cur_video_progress".equals(event.tag)) {
            if (null == event.payload) {
                return;
            }
            this.forWebVideoProgressBean = (ForWebVideoProgressBean) event.payload;
        }
    }

    /**
     * "tag_reboot_device", posted by the player API's reboot routes: the device reboots through its
     * settings service, as /api/signage/actions/reboot does.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void gotRebootDevice(AdPlayerEvent event) {
        if (event == null || !Constants.TAG_REBOOT_DEVICE.equals(event.tag)) return;
        try {
            new YkdSettingClient().rebootDevice("player_api");
        } catch (Exception e) {
            LogUtils.e("reboot failed: " + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This registration is undone in onDestroy. Both calls must stay paired.
        EventBus.getDefault().register(this);
        this.syncContentUploadManager = new ChunkUploadStore(getCacheDir());
        audioManager = (AudioManager) getSystemService(
                Context.AUDIO_SERVICE);
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        try {
            webrtcSignalingThread = new HandlerThread("webrtc-signaling");
            webrtcSignalingThread.start();
            webrtcSignalingHandler = new Handler(webrtcSignalingThread.getLooper());
        } catch (Throwable ignored) {
        }

        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                boolean success = intent.getBooleanExtra(
                        WifiManager.EXTRA_RESULTS_UPDATED, false);
                if (success) {
                    scanSuccess();
                } else {
                    scanFailure();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiScanReceiver, intentFilter);

        // The first scan runs 2 s after creation, on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                scanWifi();
            }
        }, 2000L);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (server != null) {
            server.stop();
        }
        if (null != mAsyncServer) {
            mAsyncServer.stop();
        }
        EventBus.getDefault().unregister(this);
        // Must match the registerReceiver in onCreate. Unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(wifiScanReceiver);
        // Each session is closed on its own, so one failing close does not leave the rest open.
        try {
            for (PeerConnection pc : webrtcSessionsById.values()) {
                try {
                    pc.close();
                } catch (Throwable ignored) {
                }
            }
            webrtcSessionsById.clear();
            webrtcSessionOrder.clear();
        } catch (Throwable ignored) {
        }
        // Each executor is shut down in its own try, so one failure does not skip the others.
        // shutdownNow interrupts the running task and drops queued ones.
        try {
            if (webServerEs != null) {
                webServerEs.shutdownNow();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (signageConfigEs != null) {
                signageConfigEs.shutdownNow();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (signageOtaEs != null) {
                signageOtaEs.shutdownNow();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (thumbGenEs != null) {
                thumbGenEs.shutdownNow();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (videoMetaEs != null) {
                videoMetaEs.shutdownNow();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (webrtcSignalingThread != null) {
                // Messages already due still run before the signaling thread ends.
                webrtcSignalingThread.quitSafely();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, so only the START and STOP actions start or stop the server.
        if (intent != null) {
            final String action = intent.getAction();
            Logger.d("TransferWebService:" + action);
            if (ACTION_START_WEB_SERVICE.equals(action)) {
                startServerAsync();
            } else if (ACTION_STOP_WEB_SERVICE.equals(action)) {
                safeStopServer();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes one uploaded file into the active ad root directory.
     */
    public class FileUploadHolder {
        private BufferedOutputStream fileOutPutStream;
        private long totalSize;
        private String fileName;
        private File recievedFile;

        public BufferedOutputStream getFileOutPutStream() {
            return fileOutPutStream;
        }

        /**
         * Closing flushes the buffered bytes. Until reset() runs, the tail of an upload may not be
         * on disk.
         */
        public void reset() {
            if (fileOutPutStream != null) {
                try {
                    fileOutPutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            fileOutPutStream = null;
        }

        public void setFileName(String name) {
            File folder = getActiveAdRootDir();
            fileName = name;
            totalSize = 0;
            if (!folder.exists()) folder.mkdirs();
            recievedFile = new File(folder, fileName);
            Logger.d(recievedFile.getAbsolutePath());
            // A name escaping the ad root leaves the stream null. The later write() calls then
            // drop the bytes but still add to totalSize.
            if (!isWithinDir(folder, recievedFile)) {
                Logger.d("upload path outside ad root: " + fileName);
                fileOutPutStream = null;
                return;
            }
            try {
                fileOutPutStream = new BufferedOutputStream(
                        new FileOutputStream(recievedFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        public void write(byte[] buf) {
            if (fileOutPutStream != null) {
                try {
                    fileOutPutStream.write(buf);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // totalSize grows even when nothing was written, either because the path was refused
            // or a write failed. buf must not be null.
            totalSize += buf.length;
        }
    }

    public class MaskPictureFileUploadHolder {
        private BufferedOutputStream fileOutPutStream;
        private long totalSize;
        private String fileName;
        private File recievedFile;

        public BufferedOutputStream getFileOutPutStream() {
            return fileOutPutStream;
        }

        public void reset() {
            if (fileOutPutStream != null) {
                try {
                    fileOutPutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            fileOutPutStream = null;
        }

        public void setFileName(String name) {
            fileName = name;
            totalSize = 0;
            if (!maskPictureDir.exists()) maskPictureDir.mkdirs();
            recievedFile = new File(maskPictureDir, fileName);
            Logger.d("maskFilePath:" + recievedFile.getAbsolutePath());
            // Same containment rule as the ad upload, checked against maskPictureDir.
            if (!isWithinDir(maskPictureDir, recievedFile)) {
                Logger.d("mask upload path outside mask dir: " + fileName);
                fileOutPutStream = null;
                return;
            }
            try {
                fileOutPutStream = new BufferedOutputStream(
                        new FileOutputStream(recievedFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        public void write(byte[] buf) {
            if (fileOutPutStream != null) {
                try {
                    fileOutPutStream.write(buf);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            totalSize += buf.length;
        }
    }

}
