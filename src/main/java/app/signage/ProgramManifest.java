package app.signage;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import schedule.ScheduleActions;
import app.signage.ScheduleUtils;

/** Immutable, validated program manifest (schemaVersion 1). */
public final class ProgramManifest {

    public static final Set<String> supportedElementTypes;

    public final JSONObject manifest;
    public final String programId;
    public final long revision;
    public final long publishedAt;
    public final int priority;
    public final int width;
    public final int height;
    public final String totalHash;
    public final List<Resource> resources;
    public final JSONObject schedule;
    public final JSONObject playback;

    public ProgramManifest(
            JSONObject manifest,
            int schemaVersion,
            String programId,
            long revision,
            long publishedAt,
            int priority,
            int width,
            int height,
            String totalHash,
            List<Resource> resources,
            JSONObject schedule,
            JSONObject playback
    ) throws JSONException {
        this.manifest = new JSONObject(manifest.toString());
        this.programId = programId;
        this.revision = revision;
        this.publishedAt = publishedAt;
        this.priority = priority;
        this.width = width;
        this.height = height;
        this.totalHash = totalHash;
        this.resources = Collections.unmodifiableList(resources);
        this.schedule = schedule == null ? new JSONObject() : new JSONObject(schedule.toString());
        this.playback = playback == null ? new JSONObject() : new JSONObject(playback.toString());
    }

    /**
     * Parses and validates a program manifest.
     */
    public static ProgramManifest parse(JSONObject json)
            throws URISyntaxException, NoSuchAlgorithmException, JSONException {
        if (json == null) {
            throw new IllegalArgumentException("program manifest is required");
        }
        int schemaVersion = intValue(json.opt("schemaVersion"));
        if (schemaVersion != 1) {
            throw new IllegalArgumentException("unsupported program schemaVersion: " + schemaVersion);
        }
        String programId = SignageStorage.requireSafeId(json.optString("programId", ""), "programId");
        long revision = json.optLong("revision", 0);
        if (revision <= 0) {
            throw new IllegalArgumentException("program revision must be positive");
        }
        long publishedAt = json.optLong("publishedAt", json.optLong("createdAt", 0));
        int priority = json.optInt("priority", 10);
        if (priority < 0 || priority > 255) {
            throw new IllegalArgumentException("priority must be 0-255");
        }

        JSONObject canvas = json.optJSONObject("canvas");
        if (canvas == null) {
            throw new IllegalArgumentException("canvas object is required");
        }
        int width = requireRange(canvas.optInt("width", 0), 16_384, "canvas.width");
        int height = requireRange(canvas.optInt("height", 0), 16_384, "canvas.height");

        String totalHash = json.optString("totalHash", "").trim().toLowerCase(Locale.US);
        SignageStorage.checkSha256(totalHash);
        JSONObject unsigned = new JSONObject(json.toString());
        unsigned.remove("totalHash");
        unsigned.remove("signature");
        String expected = ScheduleUtils.canonicalHash(unsigned);
        if (!totalHash.equals(expected)) {
            throw new IllegalArgumentException("program totalHash does not match canonical manifest");
        }

        JSONArray resourceJson = json.optJSONArray("resources");
        List<Resource> resources = new ArrayList<>();
        Map<String, Resource> resourceIndex = new HashMap<>();
        if (resourceJson != null) {
            for (int i = 0; i < resourceJson.length(); i++) {
                JSONObject item = resourceJson.getJSONObject(i);
                String resourceId = SignageStorage.requireSafeId(item.optString("resourceId", ""), "resourceId");
                String sha256 = item.optString("sha256", "").trim().toLowerCase(Locale.US);
                SignageStorage.checkSha256(sha256);
                long length = item.optLong("length", item.optLong("size", -1));
                if (length < 0 || length > 1099511627776L) {
                    throw new IllegalArgumentException("resource length is out of range");
                }
                String rawUrl = item.optString("url", "").trim();
                URI uri = null;
                if (rawUrl.length() > 0) {
                    uri = new URI(rawUrl);
                    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
                    if (!("https".equals(scheme) || "http".equals(scheme)) || uri.getHost() == null
                            || uri.getUserInfo() != null || uri.getFragment() != null) {
                        throw new IllegalArgumentException("resource URL is not allowed");
                    }
                }
                JSONObject availability = item.optJSONObject("availability");
                // Period fields directly attached to the resource are treated as an availability object.
                if (availability == null && (item.has("validFrom") || item.has("validTo")
                        || item.has("validBefore") || item.has("validAfter")
                        || item.has("validSlots") || item.has("periods"))) {
                    availability = new JSONObject(item.toString());
                }
                ScheduleUtils.validateAvailability(availability);
                String category = item.optString("category", "MEDIA").trim().toUpperCase(Locale.US);
                if (!category.matches("[A-Z0-9_]{1,32}")) {
                    throw new IllegalArgumentException("resource category is invalid");
                }
                String originalName = item.optString("originalName", item.optString("fileName", item.optString("name", ""))).trim();
                if (originalName.length() == 0 && uri != null) {
                    String path = uri.getPath();
                    int slash = path == null ? -1 : path.lastIndexOf('/');
                    String urlName = path == null ? "" : path.substring(Math.max(0, slash + 1)).trim();
                    if (urlName.length() <= 512 && urlName.indexOf('\u0000') < 0) {
                        originalName = urlName;
                    }
                }
                if (originalName.length() > 512 || originalName.indexOf('\u0000') >= 0) {
                    throw new IllegalArgumentException("resource originalName is invalid");
                }
                Resource resource = new Resource(resourceId, sha256, length, rawUrl,
                        item.optString("mimeType", "").trim(),
                        item.optBoolean("optional", false),
                        category,
                        originalName,
                        availability);
                if (resourceIndex.put(resourceId, resource) != null) {
                    throw new IllegalArgumentException("duplicate resourceId: " + resourceId);
                }
                resources.add(resource);
            }
        }

        JSONArray pages = requireArray(json, "pages");
        if (pages.length() == 0) {
            throw new IllegalArgumentException("program must contain at least one page");
        }
        Set<String> pageIds = new HashSet<>();
        String backgroundResourceId = canvas.optString("backgroundResourceId", "").trim();
        if (backgroundResourceId.length() > 0 && !resourceIndex.containsKey(backgroundResourceId)) {
            throw new IllegalArgumentException("unknown canvas backgroundResourceId: " + backgroundResourceId);
        }
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            String pageId = SignageStorage.requireSafeId(page.optString("pageId", ""), "pageId");
            if (!pageIds.add(pageId)) {
                throw new IllegalArgumentException("duplicate pageId: " + pageId);
            }
            long durationMs = page.optLong("durationMs", 0);
            if (durationMs < 0 || durationMs > 24 * 60 * 60_000L) {
                throw new IllegalArgumentException("page.durationMs is out of range");
            }
            // Optional page schedule window.
            boolean hasScheduledPage = page.has("scheduleFiller")
                    || page.has("scheduleStartAt")
                    || page.has("scheduleEndAt")
                    || page.has("scheduleWindows");
            if (hasScheduledPage && !page.optBoolean("scheduleFiller", false)
                    && (page.has("scheduleStartAt") || page.has("scheduleEndAt"))) {
                long start = page.optLong("scheduleStartAt", 0L);
                long end = page.optLong("scheduleEndAt", 0L);
                if (start <= 0L || end <= start) {
                    throw new IllegalArgumentException("scheduled page time window is invalid");
                }
            }
            if (page.has("scheduleWindows")) {
                Object rawWindows = page.opt("scheduleWindows");
                if (!(rawWindows instanceof JSONArray)) {
                    throw new IllegalArgumentException("page.scheduleWindows must be an array");
                }
                JSONArray pageWindows = (JSONArray) rawWindows;
                if (pageWindows.length() == 0 || pageWindows.length() > 50_000) {
                    throw new IllegalArgumentException("page.scheduleWindows must contain 1-50000 windows");
                }
                for (int wi = 0; wi < pageWindows.length(); wi++) {
                    JSONObject pageWindow = pageWindows.optJSONObject(wi);
                    if (pageWindow == null) {
                        throw new IllegalArgumentException("page.scheduleWindows entries must be objects");
                    }
                    long windowStart = ScheduleUtils.requireTime(pageWindow, "startAt");
                    long windowEnd = ScheduleUtils.requireTime(pageWindow, "endAt");
                    if (windowEnd <= windowStart) {
                        throw new IllegalArgumentException("page.scheduleWindows time window is invalid");
                    }
                }
            }
            Object rawScheduleTurnedOff = page.opt("scheduleTurnedOff");
            if (rawScheduleTurnedOff != null && !JSONObject.NULL.equals(rawScheduleTurnedOff)
                    && !(rawScheduleTurnedOff instanceof Boolean)) {
                throw new IllegalArgumentException("page.scheduleTurnedOff must be boolean");
            }
            String scheduleAction = ScheduleActions.scheduleAction(page);
            if (page.has("scheduleAction") && scheduleAction.length() == 0) {
                throw new IllegalArgumentException("page.scheduleAction must be a non-empty string");
            }
            if (scheduleAction.length() > 0 && !"TURN_SCREEN_OFF".equals(scheduleAction)) {
                throw new IllegalArgumentException("unsupported page.scheduleAction: " + scheduleAction);
            }
            if (ScheduleActions.isScreenOffPage(page)
                    && !page.optBoolean("scheduleFiller", false)
                    && !ScheduleUtils.hasScheduleWindow(page)) {
                throw new IllegalArgumentException("screen-off page requires a schedule window or scheduleFiller=true");
            }
            JSONArray regions = requireArray(page, "regions");
            String pageBackgroundAudioId = page.optString("backgroundAudioResourceId", "").trim();
            if (pageBackgroundAudioId.length() > 0 && !resourceIndex.containsKey(pageBackgroundAudioId)) {
                throw new IllegalArgumentException("unknown page backgroundAudioResourceId: " + pageBackgroundAudioId);
            }
            Set<String> regionIds = new HashSet<>();
            for (int r = 0; r < regions.length(); r++) {
                JSONObject region = regions.getJSONObject(r);
                String regionId = SignageStorage.requireSafeId(region.optString("regionId", ""), "regionId");
                if (!regionIds.add(regionId)) {
                    throw new IllegalArgumentException("duplicate regionId: " + regionId);
                }
                int x = requireNonNegative(region.optInt("x", -1), "region.x");
                int y = requireNonNegative(region.optInt("y", -1), "region.y");
                int rw = requireRange(region.optInt("width", 0), width, "region.width");
                int rh = requireRange(region.optInt("height", 0), height, "region.height");
                if ((long) x + rw > width || (long) y + rh > height) {
                    throw new IllegalArgumentException("region is outside canvas: " + regionId);
                }
                double opacity = region.optDouble("opacity", 1.0);
                if (opacity < 0 || opacity > 1) {
                    throw new IllegalArgumentException("region.opacity must be 0-1");
                }
                JSONArray elements = requireArray(region, "elements");
                Set<String> elementIds = new HashSet<>();
                for (int e = 0; e < elements.length(); e++) {
                    JSONObject element = elements.getJSONObject(e);
                    String elementId = SignageStorage.requireSafeId(element.optString("elementId", ""), "elementId");
                    if (!elementIds.add(elementId)) {
                        throw new IllegalArgumentException("duplicate elementId: " + elementId);
                    }
                    String type = element.optString("type", "").trim().toUpperCase(Locale.US);
                    if (!supportedElementTypes.contains(type)) {
                        throw new IllegalArgumentException("unsupported element type: " + type);
                    }
                    String elementResourceId = element.optString("resourceId", "").trim();
                    if (elementResourceId.length() > 0 && !resourceIndex.containsKey(elementResourceId)) {
                        throw new IllegalArgumentException("unknown resourceId: " + elementResourceId);
                    }
                    if (("IMAGE".equals(type) || "VIDEO".equals(type) || "AUDIO".equals(type)
                            || "PDF".equals(type) || "HTML_APP".equals(type)
                            || "DOCUMENT".equals(type))
                            && elementResourceId.length() == 0) {
                        throw new IllegalArgumentException(type + " element requires resourceId");
                    }
                    Resource elementResource = resourceIndex.get(elementResourceId);
                    if ("DOCUMENT".equals(type) && elementResource != null) {
                        if (!"application/vnd.ykd.document+zip".equalsIgnoreCase(elementResource.mimeType.trim())) {
                            throw new IllegalArgumentException("DOCUMENT resource must use application/vnd.ykd.document+zip");
                        }
                        if (elementResource.optional) {
                            throw new IllegalArgumentException("DOCUMENT resource cannot be optional");
                        }
                    }
                    if ("HTML_APP".equals(type) && elementResource != null
                            && "application/vnd.ykd.document+zip".equalsIgnoreCase(elementResource.mimeType.trim())) {
                        throw new IllegalArgumentException("DOCUMENT package cannot be rendered as HTML_APP");
                    }
                    if ("AUDIO".equals(type) && elementResource != null
                            && !ScheduleUtils.isSupportedAudio(elementResource.mimeType, elementResource.originalName)) {
                        throw new IllegalArgumentException("unsupported AUDIO resource format: " + elementResource.mimeType);
                    }
                    if (("STREAM".equals(type) || "HLS".equals(type) || "RTSP".equals(type)
                            || "RTMP".equals(type) || "WEB".equals(type))
                            && element.optString("url", "").trim().length() == 0) {
                        throw new IllegalArgumentException(type + " element requires url");
                    }
                    JSONObject availability = element.optJSONObject("availability");
                    // Accept period fields directly attached to an element as a compact
                    // alternative to a nested availability object.
                    if (availability == null && (element.has("validFrom") || element.has("validTo")
                            || element.has("validBefore") || element.has("validAfter")
                            || element.has("validSlots") || element.has("periods"))) {
                        availability = element;
                    }
                    ScheduleUtils.validateAvailability(availability);
                }
            }
        }
        JSONObject schedule = json.optJSONObject("schedule");
        if (schedule != null) {
            Comparator<ProgramSelector.ProgramEntry> priorityOrder = ProgramSelector.PRIORITY_ORDER;
            String timezone = schedule.optString("timezone", "UTC");
            if (!"GMT".equals(TimeZone.getTimeZone(timezone).getID())
                    || "GMT".equalsIgnoreCase(timezone) || "UTC".equalsIgnoreCase(timezone)) {
                // Invalid Android timezone IDs fall back to GMT; accept only explicit valid IDs.
            } else {
                throw new IllegalArgumentException("unknown IANA timezone: " + timezone);
            }
            ProgramSelector.parseTimestamp(schedule.opt("startAt"));
            ProgramSelector.parseTimestamp(schedule.opt("endAt"));
            JSONArray weekdays = schedule.optJSONArray("weekdays");
            if (weekdays != null) {
                for (int i = 0; i < weekdays.length(); i++) {
                    int day = weekdays.optInt(i, 0);
                    if (day < 1 || day > 7) {
                        throw new IllegalArgumentException("weekday must use ISO 1-7");
                    }
                }
            }
            JSONArray periods = schedule.optJSONArray("periods");
            if (periods != null) {
                for (int i = 0; i < periods.length(); i++) {
                    JSONObject period = periods.optJSONObject(i);
                    if (period == null) {
                        throw new IllegalArgumentException("schedule period must be an object");
                    }
                    ProgramSelector.parseTimeOfDay(period.optString("start", ""));
                    ProgramSelector.parseTimeOfDay(period.optString("end", ""));
                }
            }
        }
        if (json.has("playback") && !(json.opt("playback") instanceof JSONObject)) {
            throw new IllegalArgumentException("program playback must be an object");
        }
        JSONObject playback = json.optJSONObject("playback");
        if (playback != null) {
            requireBooleanIfPresent(playback, "randomPlayback");
            requireBooleanIfPresent(playback, "loopPlayback");
            requireBooleanIfPresent(playback, "syncPlayback");
            String transitionEffect = playback.optString("transitionEffect", "FADE").trim().toUpperCase(Locale.US);
            if (!("NONE".equals(transitionEffect) || "FADE".equals(transitionEffect) || "BLACK".equals(transitionEffect))) {
                throw new IllegalArgumentException("unsupported playback transitionEffect");
            }
            Object rawDuration = playback.opt("transitionDurationMs");
            if (rawDuration != null && rawDuration != JSONObject.NULL
                    && !(rawDuration instanceof Integer) && !(rawDuration instanceof Long)) {
                throw new IllegalArgumentException("playback transitionDurationMs must be an integer");
            }
            long transitionDurationMs = playback.optLong("transitionDurationMs", 250);
            if (transitionDurationMs < 0 || transitionDurationMs > 3_000) {
                throw new IllegalArgumentException("playback transitionDurationMs must be 0-3000");
            }
        }
        // Validate the download, volume and screen policies.
        ScheduleUtils.validateDownloadPolicy(json.optJSONObject("downloadPolicy"));
        ScheduleUtils.validateVolumeSchedule(json.optJSONArray("volumeSchedule"));
        ScheduleUtils.validateScreenSchedule(json.optJSONArray("screenSchedule"));

        return new ProgramManifest(json, schemaVersion, programId, revision, publishedAt, priority,
                width, height, totalHash, resources, schedule, playback);
    }

    public JSONObject copyManifest() throws JSONException {
        return new JSONObject(manifest.toString());
    }

    public String version() {
        return programId + "@" + revision;
    }

    /** Immutable resource metadata. */
    public static final class Resource {
        public final String resourceId;
        public final String sha256;
        public final long length;
        public final String url;
        public final String mimeType;
        public final boolean optional;
        public final String category;
        public final String originalName;
        public final JSONObject availability;

        public Resource(
                String resourceId,
                String sha256,
                long length,
                String url,
                String mimeType,
                boolean optional,
                String category,
                String originalName,
                JSONObject availability
        ) throws JSONException {
            this.resourceId = resourceId;
            this.sha256 = sha256;
            this.length = length;
            this.url = url;
            this.mimeType = mimeType;
            this.optional = optional;
            this.category = category;
            this.originalName = originalName;
            this.availability = availability == null ? new JSONObject() : new JSONObject(availability.toString());
        }
    }

    public static int requireNonNegative(int value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must be non-negative");
        }
        return value;
    }

    public static int requireRange(int value, int max, String name) {
        if (value <= 0 || value > max) {
            throw new IllegalArgumentException(name + " must be 1-" + max);
        }
        return value;
    }

    private static int intValue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = value == null ? "" : String.valueOf(value).trim();
        if (text.startsWith("v") || text.startsWith("V")) {
            text = text.substring(1);
        }
        int dot = text.indexOf('.');
        try {
            return Integer.parseInt(dot >= 0 ? text.substring(0, dot) : text);
        } catch (Exception ex) {
            return 0;
        }
    }

    public static JSONArray requireArray(JSONObject object, String name) {
        JSONArray array = object.optJSONArray(name);
        if (array == null) {
            throw new IllegalArgumentException(name + " array is required");
        }
        return array;
    }

    public static void requireBooleanIfPresent(JSONObject object, String name) {
        Object value = object.opt(name);
        if (value != null && value != JSONObject.NULL && !(value instanceof Boolean)) {
            throw new IllegalArgumentException("playback " + name + " must be boolean");
        }
    }

    static {
        Set<String> supported = new HashSet<>();
        Collections.addAll(supported, "IMAGE", "VIDEO", "AUDIO", "TEXT", "DATETIME", "WEATHER",
                "WEB", "PDF", "MIXED_MEDIA", "STREAM", "HLS", "RTSP", "RTMP", "QRCODE",
                "TIMER", "SUBTITLE", "HTML_APP", "DOCUMENT");
        supportedElementTypes = Collections.unmodifiableSet(supported);
    }
}
