/*
 * Stores the terminal's server connection settings in one private SharedPreferences file and
 * exchanges them as JSON. buildServerConfig reads the stored values, clamps the numbers and adds
 * the configured flag and a derived WebSocket URL. saveServerConfig starts from that view and
 * overlays the request. It checks the URLs through normalizeServerUrl and the numbers by range,
 * then commits all keys at once with a bumped revision and returns a fresh buildServerConfig. Both
 * methods go through the application context, so any Context passed in reaches the same file.
 */
package app.signage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the terminal's server connection settings in app-private shared preferences and hands them
 * out as JSON.
 */
public final class ServerConfig {
    /**
     * All keys below live in this one preferences file; renaming a key makes its stored value read
     * back as the default.
     */
    private static final String PREFS_NAME = "signage_server_config";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_WS_URL = "websocket_url";
    private static final String KEY_AUTO_CONNECT = "auto_connect";
    private static final String KEY_ALLOW_INSECURE_LAN = "allow_insecure_lan";
    private static final String KEY_HEARTBEAT_SECONDS = "heartbeat_seconds";
    private static final String KEY_DOWNLOAD_CONCURRENCY = "download_concurrency";
    private static final String KEY_BANDWIDTH_LIMIT_KBPS = "bandwidth_limit_kbps";
    private static final String KEY_REVISION = "revision";
    private static final String KEY_UPDATED_AT = "updated_at";
    /**
     * These are used only when a key was never written; a saved "" is returned as "" and is not
     * replaced by a default.
     */
    private static final String DEFAULT_SERVER_URL = "https://signage.example";
    private static final String DEFAULT_WS_URL = "wss://signage.example/api/v1/terminals/ws";

    /**
     * Reads the stored settings and clamps the numbers into the ranges that saveServerConfig
     * enforces. A stored heartbeat of 600 reads back as 300, and a concurrency of 0 reads back as
     * 1.
     */
    public static JSONObject buildServerConfig(Context context) throws JSONException {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String serverUrl = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
        String wsUrl = prefs.getString(KEY_WS_URL, DEFAULT_WS_URL);
        JSONObject response = new JSONObject();
        // JSONObject.put with a null value removes the key, so null becomes "" to keep every key
        // present.
        response.put("serverUrl", serverUrl == null ? "" : serverUrl);
        response.put("webSocketUrl", wsUrl == null ? "" : wsUrl);
        response.put("autoConnect", prefs.getBoolean(KEY_AUTO_CONNECT, true));
        response.put("allowInsecureLan", prefs.getBoolean(KEY_ALLOW_INSECURE_LAN, false));
        // Because of this clamping, saveServerConfig, which starts from this view, never rejects
        // an untouched field whose stored value is out of range.
        response.put("heartbeatSeconds", Math.max(5, Math.min(300, prefs.getInt(KEY_HEARTBEAT_SECONDS, 20))));
        response.put("downloadConcurrency", Math.max(1, Math.min(4, prefs.getInt(KEY_DOWNLOAD_CONCURRENCY, 2))));
        response.put("bandwidthLimitKbps", Math.max(0, prefs.getInt(KEY_BANDWIDTH_LIMIT_KBPS, 0)));
        // Every save here writes a revision of at least 1, so 0 means saveServerConfig has not
        // committed yet.
        response.put("revision", Math.max(0L, prefs.getLong(KEY_REVISION, 0L)));
        response.put("updatedAt", Math.max(0L, prefs.getLong(KEY_UPDATED_AT, 0L)));
        // An empty stored server URL means "not configured". Saving an empty serverUrl is how the
        // setting is cleared.
        response.put("configured", !TextUtils.isEmpty(serverUrl));
        // Without an explicit WebSocket URL, derive one from the server URL.
        String effectiveWsUrl = wsUrl;
        if (TextUtils.isEmpty(effectiveWsUrl) && !TextUtils.isEmpty(serverUrl)) {
            if (serverUrl.regionMatches(true, 0, "https://", 0, "https://".length())) {
                effectiveWsUrl = "wss://" + serverUrl.substring("https://".length()) + "/api/v1/terminals/ws";
            } else if (serverUrl.regionMatches(true, 0, "http://", 0, "http://".length())) {
                effectiveWsUrl = "ws://" + serverUrl.substring("http://".length()) + "/api/v1/terminals/ws";
            } else {
                // A server URL with any other scheme leaves no effective WebSocket URL.
                effectiveWsUrl = "";
            }
        }
        // effectiveWsUrl is null only when the stored WebSocket URL is null and there is no server
        // URL; TextUtils.isEmpty treats that as empty.
        response.put("effectiveWebSocketUrl", TextUtils.isEmpty(effectiveWsUrl) ? "" : effectiveWsUrl);
        return response;
    }

    /**
     * Merges the request into the current settings. A key that is absent keeps its current value,
     * and a key that is present overwrites it, even with "". Everything is validated before
     * anything is written, so an invalid field throws and leaves the stored settings unchanged.
     */
    public static JSONObject saveServerConfig(Context context, JSONObject requestBody) throws JSONException {
        if (requestBody == null) {
            throw new IllegalArgumentException("request body is required");
        }
        // current holds clamped numbers and the raw stored URLs, not the derived
        // effectiveWebSocketUrl, so an omitted webSocketUrl stays as stored, possibly "".
        JSONObject current = buildServerConfig(context);
        // This is resolved before the URLs because it decides whether http/ws pass. One request
        // can turn it on and set an http URL together.
        boolean allowInsecureLan = requestBody.has("allowInsecureLan")
                ? requestBody.optBoolean("allowInsecureLan", false)
                : current.optBoolean("allowInsecureLan", false);
        // URLs taken from the current settings are validated again. Turning allowInsecureLan off
        // while an http URL is stored makes the save fail.
        String serverUrl = requestBody.has("serverUrl")
                ? requestBody.optString("serverUrl", "")
                : current.optString("serverUrl", "");
        String webSocketUrl = requestBody.has("webSocketUrl")
                ? requestBody.optString("webSocketUrl", "")
                : current.optString("webSocketUrl", "");
        // Both URLs are normalised before any number is checked, so when several fields are bad,
        // the URL error is the one reported.
        serverUrl = normalizeServerUrl(serverUrl, false, allowInsecureLan);
        webSocketUrl = normalizeServerUrl(webSocketUrl, true, allowInsecureLan);
        boolean autoConnect = requestBody.has("autoConnect")
                ? requestBody.optBoolean("autoConnect", true)
                : current.optBoolean("autoConnect", true);
        // Example: a request {"heartbeatSeconds": 30} with stored concurrency 2 keeps 2 and writes
        // 30, while {"heartbeatSeconds": 3} throws below and nothing is written.
        int heartbeatSeconds = requestBody.has("heartbeatSeconds")
                ? requestBody.optInt("heartbeatSeconds", 20)
                : current.optInt("heartbeatSeconds", 20);
        int downloadConcurrency = requestBody.has("downloadConcurrency")
                ? requestBody.optInt("downloadConcurrency", 2)
                : current.optInt("downloadConcurrency", 2);
        int bandwidthLimitKbps = requestBody.has("bandwidthLimitKbps")
                ? requestBody.optInt("bandwidthLimitKbps", 0)
                : current.optInt("bandwidthLimitKbps", 0);
        // Out-of-range values are rejected here, not clamped. optInt falls back to the default
        // when the value is not numeric, so "abc" becomes 20.
        if (heartbeatSeconds < 5 || heartbeatSeconds > 300) {
            throw new IllegalArgumentException("heartbeatSeconds must be 5-300");
        }
        if (downloadConcurrency < 1 || downloadConcurrency > 4) {
            throw new IllegalArgumentException("downloadConcurrency must be 1-4");
        }
        if (bandwidthLimitKbps < 0 || bandwidthLimitKbps > 1000000) {
            throw new IllegalArgumentException("bandwidthLimitKbps must be 0-1000000");
        }
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Negative stored revisions count as 0, so the first save writes revision 1.
        long nextRevision = Math.max(0L, prefs.getLong(KEY_REVISION, 0L)) + 1L;
        // updatedAt is the device wall clock at save time, not ServerClock.now().
        long updatedAt = System.currentTimeMillis();
        // commit() writes synchronously and reports failure, so the caller gets an exception
        // rather than losing the write silently.
        boolean saved = prefs.edit()
                .putString(KEY_SERVER_URL, serverUrl)
                .putString(KEY_WS_URL, webSocketUrl)
                .putBoolean(KEY_AUTO_CONNECT, autoConnect)
                .putBoolean(KEY_ALLOW_INSECURE_LAN, allowInsecureLan)
                .putInt(KEY_HEARTBEAT_SECONDS, heartbeatSeconds)
                .putInt(KEY_DOWNLOAD_CONCURRENCY, downloadConcurrency)
                .putInt(KEY_BANDWIDTH_LIMIT_KBPS, bandwidthLimitKbps)
                .putLong(KEY_REVISION, nextRevision)
                .putLong(KEY_UPDATED_AT, updatedAt)
                .commit();
        if (!saved) {
            throw new IllegalStateException("server configuration could not be persisted");
        }
        // Reads back from storage so the response holds the clamped and derived values, including
        // effectiveWebSocketUrl.
        return buildServerConfig(context);
    }

    /**
     * Blank input returns "", which clears the setting. The scheme is matched case-insensitively,
     * and ws/http are allowed only with allowInsecureLan. A host is required; user info and a
     * fragment are rejected. The result is the trimmed input with trailing slashes removed and a
     * query left in place.
     */
    public static String normalizeServerUrl(String rawUrl, boolean requireWebSocket, boolean allowInsecureLan) {
        // Null and whitespace-only input both count as blank.
        String value = rawUrl == null ? "" : rawUrl.trim();
        if (value.length() == 0) {
            return "";
        }
        URI uri;
        try {
            // java.net.URI parses strictly, so a space or other illegal character inside the URL
            // raises URISyntaxException here rather than being encoded.
            uri = new URI(value);
        } catch (URISyntaxException exception) {
            // The URISyntaxException reaches the caller unchanged even though this method declares
            // no checked exception.
            throw sneakyThrow(exception);
        }
        // A value with no scheme, such as a bare host name, gets the scheme "" and fails the
        // scheme check below.
        String scheme = uri.getScheme() == null
                ? "" : uri.getScheme().toLowerCase(Locale.US);
        String secureScheme = requireWebSocket ? "wss" : "https";
        String insecureScheme = requireWebSocket ? "ws" : "http";
        // Example: with requireWebSocket true, "https" fails here, and "ws" passes only when
        // allowInsecureLan is set. The scheme check comes first, so an unknown scheme never
        // reports the insecure-LAN error.
        if (!secureScheme.equals(scheme) && !insecureScheme.equals(scheme)) {
            throw new IllegalArgumentException((requireWebSocket ? "webSocketUrl" : "serverUrl")
                    + " must use " + (requireWebSocket ? "ws or wss" : "http or https"));
        }
        if (insecureScheme.equals(scheme) && !allowInsecureLan) {
            throw new IllegalArgumentException("insecure LAN access must be explicitly enabled");
        }
        // getHost is null for opaque URIs such as "https:host" and for authorities URI cannot
        // parse as a server host, so those are rejected here.
        if (TextUtils.isEmpty(uri.getHost())) {
            throw new IllegalArgumentException("server URL must contain a host");
        }
        if (uri.getUserInfo() != null) {
            throw new IllegalArgumentException("credentials are not allowed in server URL");
        }
        if (uri.getFragment() != null) {
            throw new IllegalArgumentException("server URL fragment is not allowed");
        }
        // Slashes are trimmed from the end of the whole string, so a path of "/a//" ends as "/a".
        // The scheme and its case are returned as typed.
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked. The RuntimeException return type only lets
        // callers write "throw sneakyThrow(...)"; this method never returns normally.
        throw (T) thrown;
    }
}
