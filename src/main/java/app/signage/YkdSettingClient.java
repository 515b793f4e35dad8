/*
 * Translates device-control commands into calls on a local settings service: JSON over plain HTTP
 * for most settings, and one UDP datagram exchange for reboot. Each command maps loosely named
 * parameters, often with alternate keys and defaults, onto a request body. It sends the body
 * through requestDefault, which calls request with 3 s connect and 5 s read timeouts, and toResult
 * turns the JSON reply into a Reply. request returns parsed JSON for every HTTP status, so success
 * is judged only from the reply's "success" flag. The host and reboot port are read from system
 * properties at class load, and the HTTP port is read on every request.
 */
package app.signage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Client for the local YkdSetting v1.6.1 HTTP and UDP services. */
public final class YkdSettingClient implements BridgeResult {

    /** Address of the settings service (setting device.settings.host). */
    private static final String HOST = System.getProperty("device.settings.host", "127.0.0.1");

    /**
     * UDP port on the loopback address that receives the reboot datagram sent by rebootDevice.
     */
    private static final int REBOOT_PORT = Integer.getInteger("device.settings.reboot.port", 18613);

    /**
     * Uses 1 s connect and read timeouts. A degree inside "data" takes priority. The top-level
     * "degree" is read only when "data" is absent, not when "data" lacks the field.
     */
    public int getRotation() throws IOException, JSONException {
        // Unlike the setters, this method throws IllegalStateException on failure rather than
        // returning a failed Reply.
        final JSONObject response = request("GET", "/system/rotation", null, 1000, 1000);
        // A reply without "success": true, including an HTTP error reply, throws before the degree
        // is read.
        if (!response.optBoolean("success", false)) {
            throw new IllegalStateException("YkdSetting rotation query failed");
        }
        // optJSONObject also yields null for a "data" that is not an object, which sends the
        // lookup to the top level.
        final JSONObject data = response.optJSONObject("data");
        // Integer.MIN_VALUE marks a missing degree, so a response without one fails instead of
        // returning 0.
        final int degree = data == null
                ? response.optInt("degree", Integer.MIN_VALUE)
                : data.optInt("degree", Integer.MIN_VALUE);
        if (degree == Integer.MIN_VALUE) {
            throw new IllegalStateException("YkdSetting rotation response has no degree");
        }
        ViewRotation.validateDegree(degree);
        return degree;
    }

    public final JSONObject request(final String method, final String path,
                                    final JSONObject body, final int connectTimeoutMs,
                                    final int readTimeoutMs)
            throws IOException, JSONException {
        // The port property is looked up on every call, defaulting to 8081, and path is appended
        // as given, so it must begin with "/". Example: with the defaults, path "/api/ip"
        // addresses /api/ip on the configured host at port 8081.
        final URL url = new URL("http://" + HOST + ":" + Integer.getInteger("device.settings.port", 8081) + path);
        final HttpURLConnection connection =
                (HttpURLConnection) url.openConnection();
        try {
            // The method is set before any stream is opened, because HttpURLConnection rejects
            // changes once connected.
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            // Accept asks for JSON, but any body is parsed the same way below.
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                // Only requests with a body enable output; every GET here passes a null body.
                connection.setDoOutput(true);
                connection.setRequestProperty(
                        "Content-Type", "application/json; charset=utf-8");
                // The request body must be fully written and closed before getResponseCode, which
                // sends the request and reads the status.
                final OutputStream output = connection.getOutputStream();
                output.write(
                        body.toString().getBytes(StandardCharsets.UTF_8));
                output.flush();
                output.close();
            }
            // A connect or read timeout throws SocketTimeoutException, an IOException, out of this
            // method after the finally block disconnects.
            final int code = connection.getResponseCode();
            // For codes of 400 and above, HttpURLConnection throws from getInputStream, so the
            // error stream is read instead. It may be null.
            final InputStream input = code >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            final String responseText;
            if (input == null) {
                responseText = "";
            } else {
                final ByteArrayOutputStream buffer =
                        new ByteArrayOutputStream();
                try {
                    final byte[] bytes = new byte[4096];
                    int read;
                    while ((read = input.read(bytes)) >= 0) {
                        buffer.write(bytes, 0, read);
                    }
                    // The whole body is buffered with no size cap, unlike the 8192-byte reboot
                    // reply.
                    responseText = buffer.toString("UTF-8");
                } finally {
                    input.close();
                }
            }
            // A null stream or an empty body ends here with the HTTP code in the message, rather
            // than in a JSON parse error.
            if (responseText.length() == 0) {
                throw new IllegalStateException(
                        "YkdSetting returned empty HTTP " + code);
            }
            // A body that is not a JSON object, such as an HTML error page, throws JSONException
            // here.
            final JSONObject response = new JSONObject(responseText);
            // An error reply without its own "success" flag is marked false so toResult treats it
            // as a failure. An explicit flag from the service is kept.
            if (code >= 400 && !response.has("success")) {
                response.put("success", false);
            }
            return response;
        } finally {
            // disconnect runs on every path, including after a parse error.
            connection.disconnect();
        }
    }

    @Override
    public Reply setRotation(final JSONObject params)
            throws IOException, JSONException {
        final JSONObject body = new JSONObject();
        final String mode = params.optString("mode", "");
        final String orientation = params.optString("orientation", "");
        // "auto" in either mode or orientation wins over any degree.
        if ("auto".equalsIgnoreCase(mode)
                || "auto".equalsIgnoreCase(orientation)) {
            // Auto sends only {"mode":"auto"}; any degree in params is ignored.
            body.put("mode", "auto");
        } else {
            final int degree;
            // An explicit degree beats orientation names. Otherwise the orientation text must be
            // an integer; an empty or unknown value throws NumberFormatException.
            if (params.has("degree")) {
                // getInt accepts a number or a numeric string and throws JSONException otherwise,
                // so {"degree":"x"} fails before any request.
                degree = params.getInt("degree");
                ViewRotation.validateDegree(degree);
            } else if ("PORTRAIT".equalsIgnoreCase(orientation)) {
                degree = 90;
            } else if ("LANDSCAPE".equalsIgnoreCase(orientation)) {
                degree = 0;
            } else {
                degree = Integer.parseInt(orientation);
            }
            body.put("degree", degree);
        }
        return toResult(requestDefault("POST", "/system/rotation", body));
    }

    @Override
    public Reply setNetwork(final JSONObject params)
            throws IOException, JSONException {
        // Accepts names or the codes "1" (wifi) and "0" (ethernet). Any other type fails without a
        // request.
        final String type = params.optString("networkType", "ethernet")
                .toLowerCase();
        final String path;
        if ("wifi".equals(type) || "1".equals(type)) {
            path = "/api/save_wifi";
        } else if ("ethernet".equals(type) || "eth".equals(type)
                || "0".equals(type)) {
            path = "/api/save_ip";
        } else {
            return Reply.failed(
                    "INVALID_PARAM", "networkType must be ethernet or wifi");
        }
        final JSONObject body = new JSONObject();
        // "mode" falls back to "ipMode", then to "dhcp". Any value other than "1" or "static"
        // becomes dhcp.
        final String mode = params.optString(
                "mode", params.optString("ipMode", "dhcp"));
        // Example: mode "Static" and mode "1" both send static, while ipMode "0" or "manual" sends
        // dhcp.
        body.put("mode",
                "1".equals(mode) || "static".equalsIgnoreCase(mode)
                        ? "static" : "dhcp");
        // Address fields are sent only for static mode. Each accepts an alternate key, and absent
        // ones are sent as empty strings.
        if ("static".equals(body.getString("mode"))) {
            // The primary key wins over its alternate: ip is used when both ip and ipAddress are
            // given.
            body.put("ip", params.optString(
                    "ip", params.optString("ipAddress", "")));
            body.put("mask", params.optString(
                    "mask", params.optString("netmask", "")));
            body.put("gateway", params.optString("gateway", ""));
            body.put("dns1", params.optString(
                    "dns1", params.optString("dns", "")));
            body.put("dns2", params.optString("dns2", ""));
        }
        // rebootAfterSave is always sent, false unless the caller sets it; any reboot is left to
        // the service.
        body.put("rebootAfterSave", params.optBoolean("rebootAfterSave", false));
        return toResult(requestDefault("POST", path, body));
    }

    @Override
    public Reply connectWifi(final JSONObject params)
            throws IOException, JSONException {
        final JSONObject body = new JSONObject();
        // Absent ssid or password is sent as an empty string. The service decides whether that is
        // accepted.
        body.put("ssid", params.optString(
                "ssid", params.optString("wifiSsid", "")));
        body.put("password", params.optString(
                "password", params.optString("wifiPassword", "")));
        // security defaults to "WPA/WPA2" when omitted and is passed through unchecked.
        body.put("security", params.optString("security", "WPA/WPA2"));
        return toResult(requestDefault("POST", "/api/wifi/connect", body));
    }

    @Override
    public Reply setDisplay(final JSONObject params)
            throws IOException, JSONException {
        // Resolution is applied before colour space. A failed resolution returns at once, and a
        // failed colour space leaves an applied resolution in place.
        final JSONObject data = new JSONObject();
        if (params.has("resolution")) {
            // Each sub-request is sent and judged through toResult separately, with its own
            // timeouts.
            final Reply result = toResult(requestDefault(
                    "POST", "/api/display/resolution",
                    new JSONObject().put(
                            "resolution", params.optString("resolution"))));
            if (result.status != Reply.ReplyStatus.SUCCESS) {
                return result;
            }
            // data collects each step's reply data under its own key, so a full success returns
            // both replies.
            data.put("resolution", result.data);
        }
        if (params.has("colorSpace")) {
            final Reply result = toResult(requestDefault(
                    "POST", "/api/display/color-space",
                    new JSONObject().put(
                            "colorSpace", params.optString("colorSpace"))));
            if (result.status != Reply.ReplyStatus.SUCCESS) {
                return result;
            }
            data.put("colorSpace", result.data);
        }
        // Neither key given means no request was made.
        if (data.length() == 0) {
            return Reply.failed(
                    "INVALID_PARAM", "resolution or colorSpace is required");
        }
        return Reply.success(data);
    }

    @Override
    public Reply setAudioOutputMode(final JSONObject params)
            throws IOException, JSONException {
        // Lowercased before validation, so "PCM" is accepted and sent as "pcm".
        final String mode = params.optString("mode", "").toLowerCase();
        // Example: mode "Raw" is sent as "raw", while "hdmi" returns INVALID_PARAM without a
        // request.
        if (!"auto".equals(mode) && !"pcm".equals(mode)
                && !"raw".equals(mode)) {
            return Reply.failed(
                    "INVALID_PARAM", "audio mode must be auto, pcm or raw");
        }
        final JSONObject body = new JSONObject();
        body.put("mode", mode);
        body.put("reason", params.optString("reason", "signage_agent"));
        return toResult(requestDefault("POST", "/api/audio/output-mode", body));
    }

    @Override
    public Reply setDeviceName(final String deviceName)
            throws IOException, JSONException {
        // Emptiness is checked after trimming, but the 64 limit counts surrounding spaces. For
        // example, 63 letters plus 2 spaces is rejected. The trimmed name is what gets sent.
        if (deviceName == null || deviceName.trim().length() < 1
                || deviceName.length() > 64) {
            return Reply.failed(
                    "INVALID_PARAM", "deviceName length must be 1-64");
        }
        return toResult(requestDefault(
                "POST", "/system/device_name",
                new JSONObject().put("deviceName", deviceName.trim())));
    }

    @Override
    public Reply syncTime(final JSONObject params)
            throws IOException, JSONException {
        final JSONObject body = new JSONObject();
        // A missing epochMs is sent as 0. A requestId is generated when the caller gives none.
        body.put("epochMs", params.optLong("epochMs", 0L));
        // timezone defaults to "Asia/Shanghai" when absent and is not checked against known zone
        // ids here.
        body.put("timezone", params.optString("timezone", "Asia/Shanghai"));
        // optString evaluates its fallback first, so a UUID is generated on every call even when
        // requestId is given.
        body.put("requestId", params.optString(
                "requestId", java.util.UUID.randomUUID().toString()));
        body.put("reason", params.optString("reason", "signage_time_sync"));
        // This only forwards the request; it does not update ServerClock.
        return toResult(requestDefault("POST", "/api/system/time", body));
    }

    @Override
    public JSONObject getCapabilities() throws JSONException {
        // The table is fixed and makes no request, so it succeeds even when the service is down.
        final JSONObject data = new JSONObject();
        data.put("adapter", "YKDSETTING_V1_6_1");
        data.put("networkSettings", "SUPPORTED");
        data.put("wifiSettings", "SUPPORTED");
        data.put("rotation", "SUPPORTED");
        data.put("playerRotation", "UNSUPPORTED");
        data.put("displaySettings", "SUPPORTED");
        data.put("audioOutputMode", "SUPPORTED");
        data.put("deviceName", "SUPPORTED");
        data.put("reboot", "SUPPORTED");
        data.put("fakeShutdown", "SUPPORTED");
        data.put("trueShutdown", "UNSUPPORTED");
        data.put("powerSchedule", "UNSUPPORTED");
        data.put("silentInstall", "UNSUPPORTED");
        data.put("screenshot", "DEGRADED");
        data.put("livePreview", "SUPPORTED");
        data.put("livePreviewAudio", "UNSUPPORTED");
        data.put("remoteTakeover", "UNSUPPORTED");
        data.put("sleep", "SUPPORTED");
        data.put("wake", "SUPPORTED");
        data.put("factoryReset", "SUPPORTED");
        data.put("setSystemTime", "SUPPORTED");
        data.put("mediaPlayback", "SUPPORTED");
        data.put("multiScreen", "UNSUPPORTED");
        data.put("synchronizedPlayback", "UNSUPPORTED");
        data.put("displayTopology", "DEGRADED");
        return data;
    }

    @Override
    public Reply getStatus() throws IOException, JSONException {
        final JSONObject data = new JSONObject();
        // Unlike the sections below, a failing network query throws out of getStatus instead of
        // being recorded per section.
        data.put("network", requestDefault("GET", "/api/ip", null));
        // The sections run one after another, and each can wait up to 8 s (3 s connect plus 5 s
        // read) before it is recorded as failed.
        putSection(data, "rotation", "/system/rotation");
        putSection(data, "display", "/api/display/status");
        putSection(data, "audio", "/api/audio/status");
        putSection(data, "deviceName", "/system/device_name");
        // The result is success whenever the network query succeeded; section failures show only
        // inside data.
        return Reply.success(data);
    }

    @Override
    public Reply rebootDevice(final String targetMac)
            throws IOException, JSONException {
        // The MAC put in the datagram comes from the service's /api/ip data.
        final JSONObject ip = requestDefault("GET", "/api/ip", null)
                .optJSONObject("data");
        final String mac = ip == null ? "" : ip.optString("mac", "");
        if (mac.length() == 0) {
            return Reply.failed(
                    "YKDSETTING_MAC_MISSING", "YkdSetting did not report a target MAC");
        }
        // A fresh ID per call. Replies that do not echo it are rejected, including stray replies
        // from earlier requests.
        final String requestId = java.util.UUID.randomUUID().toString();
        final JSONObject datagram = new JSONObject()
                .put("protocol", "YKD_CONFIG")
                .put("version", 1)
                .put("type", "REBOOT")
                .put("requestId", requestId)
                .put("target", new JSONObject().put("mac", mac));
        final byte[] payload = datagram.toString()
                .getBytes(StandardCharsets.UTF_8);
        // An unbound socket gets an ephemeral local port, and the reply must come back to that
        // port.
        final DatagramSocket socket = new DatagramSocket();
        try {
            // With no reply within 2 s, receive throws SocketTimeoutException, which propagates as
            // an IOException.
            socket.setSoTimeout(2000);
            // getByName runs on every reboot; a literal address needs no DNS lookup.
            socket.send(new DatagramPacket(
                    payload, payload.length,
                    InetAddress.getByName(HOST), REBOOT_PORT));
            // Reply bytes beyond 8192 are discarded by the socket, which would leave truncated
            // JSON.
            final byte[] buffer = new byte[8192];
            final DatagramPacket response =
                    new DatagramPacket(buffer, buffer.length);
            // receive blocks for at most the 2 s timeout and accepts the first datagram from any
            // sender; the requestId check below is what filters it.
            socket.receive(response);
            // Only the received length is decoded, not the whole buffer.
            final JSONObject result = new JSONObject(new String(
                    response.getData(), response.getOffset(),
                    response.getLength(), StandardCharsets.UTF_8));
            // A reply that is not JSON throws JSONException before it reaches this check.
            if (!requestId.equals(result.optString("requestId", ""))) {
                return Reply.failed(
                        "YKDSETTING_RESPONSE_MISMATCH", "reboot response ID mismatch");
            }
            // Only the exact status "SUCCESS" counts as success.
            return "SUCCESS".equals(result.optString("status"))
                    ? Reply.success(result)
                    : Reply.failed(
                            result.optString("error", "YKDSETTING_FAILED"),
                            result.optString(
                                    "message", "YkdSetting reboot failed"));
        } finally {
            // Closing in finally frees the port even when send, receive or parsing throws.
            socket.close();
        }
    }

    /**
     * Any failure is stored as a {"success": false} entry so that one unreachable endpoint does
     * not fail the whole status. A null message leaves "error" out, because org.json removes keys
     * put with null.
     */
    public final void putSection(final JSONObject data, final String key,
                                 final String path) {
        // Catching Exception also covers IllegalStateException for empty replies and JSONException
        // for unparsable ones.
        try {
            data.put(key, requestDefault("GET", path, null));
        } catch (final Exception e) {
            // If even this put fails, the key is left out of data rather than failing the whole
            // status.
            try {
                data.put(key, new JSONObject().put("success", false)
                        .put("error", e.getMessage()));
            } catch (final Exception ignored) {
            }
        }
    }

    public final JSONObject requestDefault(final String method, final String path,
                                           final JSONObject body)
            throws IOException, JSONException {
        // Default timeouts: 3 s to connect, 5 s to read.
        return request(method, path, body, 3000, 5000);
    }

    /**
     * Success needs "success" to be true. A missing flag counts as a failure with default error
     * texts.
     */
    public final Reply toResult(final JSONObject response) {
        if (response.optBoolean("success", false)) {
            // The whole reply, flag included, becomes the Reply's data.
            return Reply.success(response);
        }
        // Example: {"success":false,"error":"BUSY"} gives error BUSY with the message "YkdSetting
        // request failed".
        return Reply.failed(
                response.optString("error", "YKDSETTING_FAILED"),
                response.optString("message", "YkdSetting request failed"));
    }
}
