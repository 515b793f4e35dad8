package devicesettings;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain stand-in for the device's settings service (another program of the device: HTTP on
 * 127.0.0.1:8081, reboot datagrams on UDP 18613). It keeps in memory the settings it is sent and
 * answers the paths the player calls with them; it changes nothing on this machine. Start:
 * {@code java -cp target/test-classes devicesettings.SettingsServiceStandIn [httpPort [udpPort]]}.
 */
public final class SettingsServiceStandIn {
    /** Flat JSON pairs: "key": string, number, true, false, null or a flat array. */
    private static final Pattern PAIR = Pattern.compile(
            "\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|-?[\\d.]+|true|false|null|\\[[^\\]]*\\])");

    /** Settings by the path that reads them; values are JSON literals. */
    public final Map<String, Map<String, String>> settings = new LinkedHashMap<>();
    public final HttpServer http;
    public final DatagramSocket udp;

    public SettingsServiceStandIn(int httpPort, int udpPort) throws IOException {
        put("/api/ip", "{\"mode\":\"dhcp\",\"ip\":\"127.0.0.1\",\"mask\":\"255.0.0.0\",\"gateway\":\"\","
                + "\"dns1\":\"\",\"mac\":\"02:00:00:00:00:01\"}");
        put("/api/wifi", "{\"mode\":\"dhcp\",\"ssid\":\"\"}");
        put("/api/wifi/scan", "{\"networks\":[]}");
        put("/system/rotation", "{\"degree\":0}");
        put("/system/device_name", "{\"deviceName\":\"signage\"}");
        put("/api/display/status", "{\"supported\":true,\"currentResolution\":\"1920x1080\","
                + "\"resolution\":\"1920x1080\",\"currentColorSpace\":\"rgb\","
                + "\"resolutions\":[\"1920x1080\",\"1280x720\",\"3840x2160\"],\"colorSpaces\":[\"rgb\",\"yuv444\"]}");
        put("/api/audio/status", "{\"savedMode\":\"pcm\",\"appliedMode\":\"pcm\",\"lastApplySuccess\":true}");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply;
            synchronized (settings) {
                reply = "POST".equals(exchange.getRequestMethod()) ? save(path, parse(body)) : read(path);
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.contains("\"success\":true") ? 200 : 404, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        udp = new DatagramSocket(udpPort, InetAddress.getLoopbackAddress());
        Thread reboots = new Thread(this::answerReboots, "settings-stand-in-udp");
        reboots.setDaemon(true);
        reboots.start();
    }

    /** A POST saves its fields under the path that reads them and answers with that setting. */
    private String save(String path, Map<String, String> sent) {
        String readPath = path;
        Map<String, String> fields = new LinkedHashMap<>(sent);
        if (path.equals("/api/save_ip")) {
            readPath = "/api/ip";
        } else if (path.equals("/api/save_wifi") || path.equals("/api/wifi/connect")) {
            readPath = "/api/wifi";
            fields.remove("password");
        } else if (path.equals("/api/display/resolution")) {
            readPath = "/api/display/status";
            fields.put("currentResolution", sent.get("resolution"));
        } else if (path.equals("/api/display/color-space")) {
            readPath = "/api/display/status";
            fields.put("currentColorSpace", sent.get("colorSpace"));
        } else if (path.equals("/api/audio/output-mode") || path.equals("/api/audio/reapply")) {
            readPath = "/api/audio/status";
            String mode = sent.getOrDefault("mode", settings.get(readPath).get("savedMode"));
            fields.clear();
            fields.put("savedMode", mode);
            fields.put("appliedMode", mode);
            fields.put("lastApplySuccess", "true");
            fields.put("lastApplyReason", sent.get("reason"));
        }
        fields.values().removeIf(value -> value == null);
        settings.computeIfAbsent(readPath, key -> new LinkedHashMap<>()).putAll(fields);
        return read(readPath);
    }

    /** Answers {"success":true,"data":{...}} with the fields also at the top level, as callers read either. */
    private String read(String path) {
        Map<String, String> fields = settings.get(path);
        if (fields == null) {
            return "{\"success\":false,\"error\":\"NOT_FOUND\",\"message\":\"no such setting: " + path + "\"}";
        }
        StringBuilder object = new StringBuilder("{");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            object.append(object.length() > 1 ? "," : "").append('"').append(field.getKey()).append("\":")
                    .append(field.getValue());
        }
        object.append('}');
        return "{\"success\":true,\"data\":" + object + (fields.isEmpty() ? "}" : "," + object.substring(1));
    }

    /** Reboot datagrams: answered SUCCESS (and counted) when their target MAC is this device's. */
    private void answerReboots() {
        byte[] buffer = new byte[8192];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                Map<String, String> request = parse(new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.UTF_8));
                String reply;
                synchronized (settings) {
                    boolean ours = settings.get("/api/ip").get("mac").equals(request.get("mac"));
                    if (ours) {
                        Map<String, String> reboot = settings.computeIfAbsent("/system/reboot",
                                key -> new LinkedHashMap<>());
                        reboot.merge("count", "1", (a, b) -> String.valueOf(Integer.parseInt(a) + 1));
                    }
                    reply = "{\"requestId\":" + request.get("requestId") + ",\"status\":"
                            + (ours ? "\"SUCCESS\"}" : "\"FAILED\",\"error\":\"MAC_MISMATCH\"}");
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void put(String path, String json) {
        settings.put(path, parse(json));
    }

    private static Map<String, String> parse(String json) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher matcher = PAIR.matcher(json);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2));
        }
        return fields;
    }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        int udpPort = args.length > 1 ? Integer.parseInt(args[1]) : 18613;
        new SettingsServiceStandIn(httpPort, udpPort);
        System.out.println("Settings service stand-in listening on 127.0.0.1:" + httpPort + " (HTTP), " + udpPort + " (UDP)");
    }
}
