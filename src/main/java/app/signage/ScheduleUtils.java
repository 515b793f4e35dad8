/*
 * Static helpers for manifest, desired-state and playback code: a canonical JSON writer hashed
 * with SHA-256, an HMAC check on time-sync replies, and evaluation and validation of time rules.
 * Availability checks apply the validFrom/validTo bounds and validSlots directly, then pass
 * weekday and period rules to ProgramSelector.isActiveAt. Before that call, toSchedule reshapes an
 * availability object or a single {start, end} item into one common schedule form. The validate
 * methods walk the same keys, throw IllegalArgumentException on the first bad value, and call the
 * same ProgramSelector parseTimeOfDay and parseTimestamp functions used during evaluation.
 */
package app.signage;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for manifests, desired states and playback: the canonical JSON hash, the
 * time-sync signature, and the time rules of availability, schedule windows, download timeslots and
 * volume/screen schedules.
 *
 * Time rules: "validFrom"/"validAfter" (inclusive) and "validTo"/"validBefore" (exclusive) are
 * timestamps as ProgramSelector.parseTimestamp reads them; "validSlots" and schedule windows are
 * {startAt, endAt} in epoch milliseconds; "periods" are daily {start, end} "HH:mm" ranges, limited
 * by "weekdays" (ISO 1-7) in "timezone" (UTC by default). A timeslot or schedule item is one
 * {start, end} range with optional weekdays, timezone and startAt/endAt bounds.
 */
public final class ScheduleUtils {
    /**
     * Compared against the lower-cased file name with a leading dot, so "clip.MP3" matches but a
     * bare "mp3" does not.
     */
    private static final String[] AUDIO_EXTENSIONS = {"mp3", "aac", "m4a", "ac3", "wav", "flac", "ogg", "opus"};
    private static final String[] AUDIO_MIME_TYPES = {"audio/mpeg", "audio/mp3", "audio/aac", "audio/mp4",
            "audio/x-m4a", "audio/ac3", "audio/wav", "audio/x-wav", "audio/wave", "audio/flac", "audio/x-flac",
            "audio/ogg", "audio/opus"};

    private ScheduleUtils() {
    }

    /**
     * SHA-256, lower-case hex, of the canonical UTF-8 form of the JSON: object keys sorted by code
     * unit, no whitespace, strings escaped only where JSON requires (quote, backslash, \b \f \n \r
     * \t, other control characters as backslash-u escapes in lower-case hex), numbers written as
     * JavaScript writes them (1.0 gives 1, 1e-7 stays 1e-7).
     */
    public static String canonicalHash(JSONObject json) throws NoSuchAlgorithmException {
        // Sorting keys makes the hash independent of insertion order, so equal content always
        // hashes equally.
        StringBuilder out = new StringBuilder();
        writeCanonical(out, json);
        return hex(MessageDigest.getInstance("SHA-256").digest(out.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static void writeCanonical(StringBuilder out, Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            // Keys are collected and then sorted in String natural order, which compares UTF-16
            // code units.
            for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
            Collections.sort(keys);
            out.append('{');
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) out.append(',');
                writeString(out, keys.get(i));
                out.append(':');
                writeCanonical(out, object.opt(keys.get(i)));
            }
            out.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            out.append('[');
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) out.append(',');
                writeCanonical(out, array.opt(i));
            }
            out.append(']');
        } else if (value == null || JSONObject.NULL.equals(value)) {
            out.append("null");
        } else if (value instanceof Boolean) {
            out.append(value.toString());
        } else if (value instanceof Double || value instanceof Float) {
            out.append(formatDouble(((Number) value).doubleValue()));
        } else if (value instanceof Number) {
            // Integers and other non-floating numbers are written without an exponent through
            // toPlainString, so a BigDecimal 1E+3 writes as 1000.
            out.append(new BigDecimal(value.toString()).toPlainString());
        } else {
            // Strings and any other values are written as their quoted toString.
            writeString(out, value.toString());
        }
    }

    private static String formatDouble(double number) {
        if (Double.isNaN(number) || Double.isInfinite(number)) {
            throw new IllegalArgumentException("JSON number must be finite");
        }
        // Going through Double.toString keeps the shortest decimal that round-trips: 1.0 becomes
        // BigDecimal 1, with precision 1, scale 0 and exponent 0, and is written as "1".
        BigDecimal value = new BigDecimal(Double.toString(number)).stripTrailingZeros();
        // Both 0.0 and -0.0 give signum 0 and write as "0".
        if (value.signum() == 0) return "0";
        int exponent = value.precision() - value.scale() - 1;
        // Decimal exponents from -6 to 20 are written plainly. For 1e-7, precision 1 and scale 7
        // give exponent -7, so it takes the scientific branch; 1e21 has exponent 21 and writes as
        // "1e+21".
        if (exponent >= -6 && exponent < 21) return value.toPlainString();
        String digits = value.unscaledValue().abs().toString();
        // A point follows the first digit only when there are more digits: 1.5e-7 has digits "15"
        // and writes as "1.5e-7".
        String mantissa = digits.length() == 1 ? digits : digits.charAt(0) + "." + digits.substring(1);
        return (value.signum() < 0 ? "-" : "") + mantissa + "e" + (exponent >= 0 ? "+" : "") + exponent;
    }

    private static void writeString(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) out.append(String.format(Locale.US, "\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        // Masking with 0xff stops negative bytes from sign-extending, so -1 writes as "ff".
        for (byte item : bytes) hex.append(String.format(Locale.US, "%02x", item & 0xff));
        return hex.toString();
    }

    /**
     * Checks the server-time reply: HMAC-SHA256 keyed with the UTF-8 refresh token over
     * "deviceId\nnonce\nepochMs\ntimezone\nvalidForMs", as lower-case hex (any case accepted),
     * compared in constant time.
     */
    public static boolean verifySignature(String refreshToken, String deviceId, String nonce, long epochMs,
            String timezone, long validForMs, String signature) throws InvalidKeyException, NoSuchAlgorithmException {
        // An empty or null token and a null signature return false before any MAC is computed.
        if (refreshToken == null || refreshToken.length() == 0 || signature == null) return false;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(refreshToken.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The field order and newline separators must match the signer exactly. null parts
        // concatenate as the text "null".
        String payload = deviceId + "\n" + nonce + "\n" + epochMs + "\n" + timezone + "\n" + validForMs;
        String expected = hex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        // Trimming also tolerates surrounding whitespace in the reply.
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                signature.trim().toLowerCase(Locale.US).getBytes(StandardCharsets.UTF_8));
    }

    /** A positive integral epoch-millisecond value of key; anything else throws. */
    public static long requireTime(JSONObject object, String key) {
        Object value = object.opt(key);
        // Only Integer and Long values pass: a Double such as 1.5e12 or a numeric string is
        // rejected even when positive.
        if (!(value instanceof Integer || value instanceof Long) || ((Number) value).longValue() <= 0L) {
            throw new IllegalArgumentException(key + " must be a positive epoch millisecond time");
        }
        return ((Number) value).longValue();
    }

    /** A start/end pair or a non-empty scheduleWindows array. */
    public static boolean hasScheduleWindow(JSONObject page) {
        JSONArray windows = page.optJSONArray("scheduleWindows");
        // && binds tighter than ||, so both scheduleStartAt and scheduleEndAt must be present; one
        // of them alone does not form a window.
        return page.has("scheduleStartAt") && page.has("scheduleEndAt") || windows != null && windows.length() > 0;
    }

    /** Any page scheduling key, whether or not it forms a window. */
    public static boolean hasScheduleData(JSONObject item) {
        return item.has("scheduleStartAt") || item.has("scheduleEndAt") || item.has("scheduleWindows");
    }

    /** The earlier of current and candidate, counting candidate only when it lies after now. */
    public static long nearestFuture(long current, long candidate, long now) {
        // Example: with current 9000 and now 4000, candidate 5000 is returned, while 3000 (already
        // past) or 9500 (later) leaves 9000.
        return candidate > now && candidate < current ? candidate : current;
    }

    /** By MIME type, or by file extension when the type is not a known audio type. */
    public static boolean isSupportedAudio(String mimeType, String fileName) {
        // The MIME type must equal a known type exactly, so a type with parameters falls through
        // to the extension check.
        String mime = mimeType == null ? "" : mimeType.trim().toLowerCase(Locale.US);
        for (String known : AUDIO_MIME_TYPES) if (known.equals(mime)) return true;
        String name = fileName == null ? "" : fileName.trim().toLowerCase(Locale.US);
        for (String extension : AUDIO_EXTENSIONS) if (name.endsWith("." + extension)) return true;
        return false;
    }

    /** null or an empty object is always available. */
    public static boolean isWithinAvailability(JSONObject availability, long now) {
        if (availability == null || availability.length() == 0) return true;
        // validFrom is preferred over validAfter when both exist; a bound that parses to 0 or less
        // is not applied.
        long from = ProgramSelector.parseTimestamp(availability.opt(availability.has("validFrom") ? "validFrom" : "validAfter"));
        long to = ProgramSelector.parseTimestamp(availability.opt(availability.has("validTo") ? "validTo" : "validBefore"));
        if (from > 0L && now < from || to > 0L && now >= to) return false;
        JSONArray slots = availability.optJSONArray("validSlots");
        if (slots != null && slots.length() > 0) {
            boolean inSlot = false;
            for (int i = 0; i < slots.length() && !inSlot; i++) {
                JSONObject slot = slots.optJSONObject(i);
                // Slots are half-open, [startAt, endAt). A missing startAt defaults to
                // Long.MAX_VALUE and a missing endAt to Long.MIN_VALUE, so a slot missing either
                // bound never matches.
                inSlot = slot != null && slot.optLong("startAt", Long.MAX_VALUE) <= now && now < slot.optLong("endAt", Long.MIN_VALUE);
            }
            if (!inSlot) return false;
        }
        // Without periods or weekdays, passing the bounds and slots is enough; otherwise the rules
        // are evaluated in the object's timezone, or UTC by default.
        if (!availability.has("periods") && !availability.has("weekdays")) return true;
        return ProgramSelector.isActiveAt(toSchedule(availability, false, "UTC", null), now);
    }

    public static void validateAvailability(JSONObject availability) {
        if (availability == null) return;
        long from = ProgramSelector.parseTimestamp(availability.opt(availability.has("validFrom") ? "validFrom" : "validAfter"));
        long to = ProgramSelector.parseTimestamp(availability.opt(availability.has("validTo") ? "validTo" : "validBefore"));
        // Equal bounds are rejected too, because an empty range could never be available.
        if (from > 0L && to > 0L && to <= from) throw new IllegalArgumentException("availability ends before it starts");
        if (availability.has("validSlots")) {
            JSONArray slots = requireArray(availability, "validSlots");
            for (int i = 0; i < slots.length(); i++) {
                JSONObject slot = slots.optJSONObject(i);
                if (slot == null) throw new IllegalArgumentException("validSlots entries must be objects");
                // Slot times must be positive integral milliseconds through requireTime, which is
                // stricter than the optLong defaults used during evaluation.
                if (requireTime(slot, "endAt") <= requireTime(slot, "startAt")) {
                    throw new IllegalArgumentException("validSlots time window is invalid");
                }
            }
        }
        validateTiming(availability, false);
    }

    /** True when now falls in any timeslot; weekdays and timezone apply to slots without their own. */
    public static boolean isWithinTimeslots(JSONArray timeslots, JSONArray weekdays, String timezone, long now) {
        // An absent or empty timeslot list means no restriction.
        if (timeslots == null || timeslots.length() == 0) return true;
        for (int i = 0; i < timeslots.length(); i++) {
            JSONObject slot = timeslots.optJSONObject(i);
            // A slot's own weekdays and timezone replace the ones passed in, through toSchedule.
            if (slot != null && ProgramSelector.isActiveAt(toSchedule(slot, true, timezone, weekdays), now)) return true;
        }
        return false;
    }

    /** The first schedule item active at now, or null. */
    public static JSONObject activeSchedule(JSONArray items, long now) {
        // Array order decides when items overlap; null or non-object entries are skipped.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && ProgramSelector.isActiveAt(toSchedule(item, true, "UTC", null), now)) return item;
        }
        return null;
    }

    public static void validateDownloadPolicy(JSONObject policy) {
        if (policy == null) return;
        for (String key : new String[]{"maxBandwidthKbps", "minFreeBytes", "lowWatermarkBytes"}) {
            // A non-numeric value, or one whose optLong is negative, is rejected.
            if (policy.has(key) && (!(policy.opt(key) instanceof Number) || policy.optLong(key, -1L) < 0L)) {
                throw new IllegalArgumentException("downloadPolicy." + key + " must be a non-negative number");
            }
        }
        validateTimezone(policy);
        // timeslots, when present, must be an array of items, which are checked like schedule
        // items.
        if (policy.has("timeslots")) validateItems(requireArray(policy, "timeslots"), "downloadPolicy.timeslots");
    }

    /** Items carry "volume" 0-100 and/or a boolean "muted". */
    public static void validateVolumeSchedule(JSONArray schedule) {
        validateItems(schedule, "volumeSchedule");
        for (int i = 0; schedule != null && i < schedule.length(); i++) {
            // validateItems above has already thrown for non-object entries, so item is not null
            // here.
            JSONObject item = schedule.optJSONObject(i);
            // volume must be an Integer, so 50.0 is rejected even though it lies in range.
            if (item.has("volume") && (!(item.opt("volume") instanceof Integer) || item.optInt("volume") < 0 || item.optInt("volume") > 100)) {
                throw new IllegalArgumentException("volumeSchedule volume must be 0-100");
            }
            requireBoolean(item, "muted", "volumeSchedule");
        }
    }

    /** Items carry a boolean "screenOn" (true when absent). */
    public static void validateScreenSchedule(JSONArray schedule) {
        validateItems(schedule, "screenSchedule");
        for (int i = 0; schedule != null && i < schedule.length(); i++) {
            // validateItems has already ensured every entry is an object.
            requireBoolean(schedule.optJSONObject(i), "screenOn", "screenSchedule");
        }
    }

    private static void validateItems(JSONArray items, String name) {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) throw new IllegalArgumentException(name + " entries must be objects");
            // The parse calls are made only for their checks; their results are discarded.
            ProgramSelector.parseTimeOfDay(item.optString("start", ""));
            ProgramSelector.parseTimeOfDay(item.optString("end", ""));
            validateTiming(item, true);
        }
    }

    /** weekdays, timezone, and periods (availability) or startAt/endAt (items) as toSchedule reads them. */
    private static void validateTiming(JSONObject object, boolean item) {
        validateTimezone(object);
        if (object.has("weekdays")) {
            JSONArray weekdays = requireArray(object, "weekdays");
            for (int i = 0; i < weekdays.length(); i++) {
                // A non-numeric entry reads as 0 and is rejected as out of range.
                int day = weekdays.optInt(i, 0);
                if (day < 1 || day > 7) throw new IllegalArgumentException("weekday must use ISO 1-7");
            }
        }
        // Only availability objects carry periods; items define their single range through start
        // and end, which validateItems checks.
        if (!item && object.has("periods")) {
            JSONArray periods = requireArray(object, "periods");
            for (int i = 0; i < periods.length(); i++) {
                JSONObject period = periods.optJSONObject(i);
                if (period == null) throw new IllegalArgumentException("period must be an object");
                ProgramSelector.parseTimeOfDay(period.optString("start", ""));
                ProgramSelector.parseTimeOfDay(period.optString("end", ""));
            }
        }
        if (item) {
            ProgramSelector.parseTimestamp(object.opt("startAt"));
            ProgramSelector.parseTimestamp(object.opt("endAt"));
        }
    }

    private static void validateTimezone(JSONObject object) {
        if (!object.has("timezone")) return;
        String timezone = object.optString("timezone", "");
        // TimeZone.getTimeZone falls back to GMT for an unrecognised ID, so an ID that resolves to
        // GMT without being GMT or UTC is treated as unknown.
        if ("GMT".equals(TimeZone.getTimeZone(timezone).getID())
                && !"GMT".equalsIgnoreCase(timezone) && !"UTC".equalsIgnoreCase(timezone)) {
            throw new IllegalArgumentException("unknown IANA timezone: " + timezone);
        }
    }

    private static void requireBoolean(JSONObject object, String key, String name) {
        if (object.has(key) && !(object.opt(key) instanceof Boolean)) {
            throw new IllegalArgumentException(name + " " + key + " must be boolean");
        }
    }

    private static JSONArray requireArray(JSONObject object, String key) {
        if (!(object.opt(key) instanceof JSONArray)) throw new IllegalArgumentException(key + " must be an array");
        return (JSONArray) object.opt(key);
    }

    /**
     * The ProgramSelector.isActiveAt form of an availability object or schedule item: an item's own
     * {start, end} becomes its single period, and it keeps its startAt/endAt bounds.
     */
    private static JSONObject toSchedule(JSONObject source, boolean item, String timezone, JSONArray weekdays) {
        try {
            JSONObject schedule = new JSONObject();
            // The source's own timezone wins, then the one passed in, then UTC.
            schedule.put("timezone", source.optString("timezone", timezone == null ? "UTC" : timezone));
            JSONArray days = source.optJSONArray("weekdays");
            // weekdays is added only when the source or the caller supplies it.
            if (days != null || weekdays != null) schedule.put("weekdays", days != null ? days : weekdays);
            if (!item && source.has("periods")) schedule.put("periods", source.opt("periods"));
            if (item) {
                // Missing start or end values become empty strings and are left to isActiveAt.
                schedule.put("periods", new JSONArray().put(new JSONObject()
                        .put("start", source.optString("start", "")).put("end", source.optString("end", ""))));
                if (source.has("startAt")) schedule.put("startAt", source.opt("startAt"));
                if (source.has("endAt")) schedule.put("endAt", source.opt("endAt"));
            }
            return schedule;
        } catch (JSONException e) {
            // Wrapped so callers deal with a single unchecked exception type for malformed rules.
            throw new IllegalArgumentException(e);
        }
    }
}
