/*
 * Builds a self-refreshing weather panel inside an Activity. The constructor turns loose JSON
 * config into a normalized WidgetConfig, derives a per-config SharedPreferences key, and creates
 * rootLayout. Nothing is fetched until fetchWeather runs. It picks coordinates (last-known device
 * location when allowed, otherwise the configured ones), asks Open-Meteo for current and daily
 * weather through OkHttp, and posts the outcome to the main thread, where only the call still held
 * in activeCall may touch the views. A success parses, caches and renders the report; a failure
 * shows the cached report or an offline message, and every path reschedules refreshTask until
 * stop() sets stopped.
 */
package app.signage;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class WeatherWidget {
    public final Activity activity;
    public final SharedPreferences prefs;
    public final LinearLayout rootLayout;
    public final WeatherUtils.WidgetConfig settings;
    public final String cacheKey;

    /**
     * All view updates and the refresh timer run on the main looper; OkHttp callbacks arrive on a
     * background thread and are posted here.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final OkHttpClient httpClient = HttpClients.client;
    /**
     * A single Runnable instance, so removeCallbacks(refreshTask) can find and drop any pending
     * refresh before a new one is queued.
     */
    public final Runnable refreshTask = () -> fetchWeather();

    /**
     * The call whose result may update the views. Callbacks compare their own call against this
     * field, so replacing or clearing it makes any older response be ignored.
     */
    public Call activeCall;
    /**
     * Checked with stopped by fetchWeather, scheduleRefreshDelayed and isCurrentCall; when either
     * is set, fetches, reschedules and pending callbacks do nothing.
     */
    public boolean released;
    public boolean stopped;
    /**
     * Last report shown, from a fresh fetch or loaded lazily from prefs by showFallback, so the
     * prefs entry is read and parsed at most once while it stays non-null.
     */
    public WeatherUtils.WeatherReport cachedSnapshot;

    /**
     * Normalizes every config value before it reaches settings, so the rest of the class can rely
     * on the narrowed ranges below.
     */
    public WeatherWidget(Activity activity, JSONObject config) {
        this.activity = activity;
        JSONObject cfg = config == null ? new JSONObject() : config;
        // A missing autoDetect means true. A Boolean is used as given; any other value is false
        // only for "false" in any case or "0", so "no" or "off" still turns detection on.
        boolean autoDetect = true;
        Object autoDetectRaw = WeatherUtils.optConfigValue(cfg, "autoDetect");
        if (autoDetectRaw instanceof Boolean) {
            autoDetect = (Boolean) autoDetectRaw;
        } else if (autoDetectRaw != null) {
            String value = String.valueOf(autoDetectRaw).trim();
            autoDetect = !"false".equalsIgnoreCase(value) && !"0".equals(value);
        }
        // Missing or unreadable coordinates become NaN; this class puts no other bound on them.
        double latitude = WeatherUtils.optDoubleFlexible(cfg, "latitude", Double.NaN);
        double longitude = WeatherUtils.optDoubleFlexible(cfg, "longitude", Double.NaN);
        int forecastDays = WeatherUtils.optIntFlexible(cfg, "forecastDays", 6);
        // Only 3 or 6 days are kept: a missing value gives 6, but any other number, such as 7 or
        // 5, becomes 3.
        if (forecastDays != 3 && forecastDays != 6) forecastDays = 3;
        Object temperatureUnitRaw = WeatherUtils.optConfigValue(cfg, "temperatureUnit");
        // Units are upper-cased before the check, so "f" becomes "F"; anything other than C, F or
        // K becomes "C".
        String temperatureUnit = String.valueOf(temperatureUnitRaw == null ? "C" : temperatureUnitRaw).trim().toUpperCase(Locale.US);
        if (!"C".equals(temperatureUnit) && !"F".equals(temperatureUnit) && !"K".equals(temperatureUnit)) {
            temperatureUnit = "C";
        }
        // Clamped to 10..1440 minutes: a configured 5 becomes 10, 2000 becomes 1440, and a missing
        // value gives 10.
        int refreshMinutes = Math.max(10, Math.min(1440, WeatherUtils.optIntFlexible(cfg, "refreshMinutes", 10)));
        Object languageRaw = WeatherUtils.optConfigValue(cfg, "language");
        // A missing or blank language falls back to "zh-CN", so settings.language is never empty.
        String language = String.valueOf(languageRaw == null ? "zh-CN" : languageRaw).trim();
        if (language.isEmpty()) language = "zh-CN";
        Object themeRaw = WeatherUtils.optConfigValue(cfg, "theme");
        String theme = String.valueOf(themeRaw == null ? "DARK" : themeRaw).trim().toUpperCase(Locale.US);
        // "COLOR" is taken as another name for "CUSTOM"; after upper-casing, any name outside the
        // four accepted ones becomes "DARK".
        if ("COLOR".equals(theme)) {
            theme = "CUSTOM";
        }
        if (!"DARK".equals(theme)
                && !"LIGHT".equals(theme)
                && !"TRANSPARENT".equals(theme)
                && !"CUSTOM".equals(theme)) {
            theme = "DARK";
        }
        // The offline message is read from "text", but an "offlineText" key, if present, replaces
        // it; the result is trimmed and may be empty.
        Object offlineTextRaw = WeatherUtils.optConfigValue(cfg, "text");
        String offlineText = String.valueOf(offlineTextRaw == null ? "" : offlineTextRaw);
        Object explicitOfflineTextRaw = WeatherUtils.optConfigValue(cfg, "offlineText");
        if (explicitOfflineTextRaw != null) {
            offlineText = String.valueOf(explicitOfflineTextRaw);
        }
        offlineText = offlineText.trim();
        Object locationNameRaw = WeatherUtils.optConfigValue(cfg, "locationName");
        String locationName = String.valueOf(locationNameRaw == null ? "" : locationNameRaw).trim();
        Object mainColorRaw = WeatherUtils.optConfigValue(cfg, "mainColor");
        String mainColor = String.valueOf(mainColorRaw == null ? "" : mainColorRaw).trim();
        Object secondaryColorRaw = WeatherUtils.optConfigValue(cfg, "secondaryColor");
        String secondaryColor = String.valueOf(secondaryColorRaw == null ? "" : secondaryColorRaw).trim();
        Object textColorRaw = WeatherUtils.optConfigValue(cfg, "textColor");
        String textColor = String.valueOf(textColorRaw == null ? "" : textColorRaw).trim();
        Object fontFamilyRaw = WeatherUtils.optConfigValue(cfg, "fontFamily");
        String fontFamily = String.valueOf(fontFamilyRaw == null ? "sans-serif" : fontFamilyRaw).trim();
        Object elementIdRaw = WeatherUtils.optConfigValue(cfg, "elementId");
        String elementId = String.valueOf(elementIdRaw == null ? "weather" : elementIdRaw).trim();
        settings = new WeatherUtils.WidgetConfig(
                autoDetect,
                locationName,
                latitude,
                longitude,
                forecastDays,
                language,
                temperatureUnit,
                theme,
                mainColor,
                secondaryColor,
                textColor,
                fontFamily,
                refreshMinutes,
                offlineText,
                elementId);
        // A single prefs file holds every widget's cached payload; entries are kept apart only by
        // cacheKey.
        prefs = activity.getSharedPreferences("signage_weather_cache", Activity.MODE_PRIVATE);
        // Cache key built from the settings that affect the fetched data.
        String key = elementId
                + "|" + autoDetect
                + "|" + locationName
                + "|" + latitude
                + "|" + longitude
                + "|" + forecastDays
                + "|" + temperatureUnit
                + "|" + language;
        // The key text is hashed to a fixed-length name: "weather." plus 64 hex digits from
        // SHA-256. NaN coordinates appear in the key as "NaN". If the digest is not available, the
        // Java hashCode in hex is used instead.
        String hashedKey;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("weather.");
            for (byte item : digest) {
                // %02x on a byte prints two digits even for negative values, so (byte) -1 becomes
                // "ff" rather than a sign-extended int.
                hex.append(String.format(Locale.US, "%02x", item));
            }
            hashedKey = hex.toString();
        } catch (Exception exception) {
            hashedKey = "weather." + Integer.toHexString(key.hashCode());
        }
        cacheKey = hashedKey;
        // The padding is in raw pixels, not dp. applyBackground paints the theme colour right
        // away, so the panel shows before any data arrives.
        rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_VERTICAL);
        rootLayout.setPadding(36, 28, 36, 24);
        applyBackground();
    }

    public void stop() {
        // After release, stop() does nothing and leaves stopped as it is.
        if (released) {
            return;
        }
        stopped = true;
        mainHandler.removeCallbacks(refreshTask);
        // Cancelling and clearing activeCall makes a late callback fail isCurrentCall, so a
        // stopped widget never redraws from a request already in flight.
        if (activeCall != null) {
            activeCall.cancel();
            activeCall = null;
        }
    }

    public void fetchWeather() {
        if (released || stopped) {
            return;
        }
        // Drops any queued refresh, so a direct call to fetchWeather does not leave a second timer
        // running next to the one the result will schedule.
        mainHandler.removeCallbacks(refreshTask);
        // The device location is tried only when settings.enabled is set and a location permission
        // is granted; otherwise, or when no usable fix is found, the configured coordinates are
        // used.
        WeatherUtils.GeoLocation point = settings.enabled && hasLocationPermission()
                ? detectLastKnownLocation()
                : null;
        if (point == null || !point.isValid()) {
            point = new WeatherUtils.GeoLocation(settings.configLatitude, settings.configLongitude, false).isValid()
                    ? new WeatherUtils.GeoLocation(settings.configLatitude, settings.configLongitude, false)
                    : null;
        }
        // Without usable coordinates no request is made: the fallback is shown and the attempt
        // repeats after the full refresh interval.
        if (point == null) {
            showFallback(localized("无法确定位置，请配置经纬度", "Location unavailable; configure coordinates"));
            scheduleRefreshDelayed(settings.refreshMinutes * 60L * 1000L);
            return;
        }
        if (!point.isValid()) {
            throw new IllegalArgumentException("valid weather coordinates are required");
        }
        int forecastDays = settings.forecastDays != 6 ? 3 : 6;
        WeatherUtils.GeoLocation weatherPoint = point;
        // Coordinates are formatted with Locale.US and six decimals, so the separator is always a
        // dot: 31.2304 becomes "31.230400" even on a comma locale. timezone=auto makes the daily
        // dates follow the location's local day.
        Request request = new Request.Builder()
                .url("https://api.open-meteo.com/v1/forecast"
                        + "?latitude=" + String.format(Locale.US, "%.6f", weatherPoint.latitude)
                        + "&longitude=" + String.format(Locale.US, "%.6f", weatherPoint.longitude)
                        + "&current=temperature_2m,apparent_temperature,weather_code,wind_speed_10m"
                        + "&daily=weather_code,temperature_2m_max,temperature_2m_min"
                        + "&timezone=auto"
                        + "&forecast_days=" + forecastDays)
                .header("Accept", "application/json")
                .header("User-Agent", "ExampleKiosk/2.0.10")
                .get()
                .build();
        // An earlier call still in flight is not cancelled here, but its callbacks are dropped
        // because activeCall no longer refers to it.
        activeCall = httpClient.newCall(request);
        activeCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failure handling moves to the main thread because it changes views and
                // activeCall.
                mainHandler.post(() -> {
                    if (!isCurrentCall(WeatherWidget.this, call)) {
                        return;
                    }
                    activeCall = null;
                    showFallback(localized("天气 API 请求失败", "Open-Meteo request failed"));
                    scheduleNextRefresh(WeatherWidget.this);
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is read on the OkHttp thread, and the response is closed in finally on
                // every path. A non-2xx status becomes an exception whose message, such as
                // "Open-Meteo HTTP 503", is later shown as the warning.
                Exception failure = null;
                String body = null;
                try {
                    if (!response.isSuccessful()) {
                        throw new IllegalStateException("Open-Meteo HTTP " + response.code());
                    }
                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        throw new IllegalStateException("Open-Meteo response is empty");
                    }
                    body = responseBody.string();
                } catch (Exception exception) {
                    failure = exception;
                } finally {
                    response.close();
                }
                // Effectively final copies, so the lambda below can capture the outcome.
                Exception capturedFailure = failure;
                String capturedBody = body;
                mainHandler.post(() -> {
                    if (!isCurrentCall(WeatherWidget.this, call)) {
                        return;
                    }
                    activeCall = null;
                    if (capturedFailure != null) {
                        // The exception message is shown as the warning; the localized
                        // parse-failure text is used only when the message is null.
                        showFallback(capturedFailure.getMessage() == null ? localized("天气解析失败", "Weather parsing failed") : capturedFailure.getMessage());
                        scheduleNextRefresh(WeatherWidget.this);
                        return;
                    }
                    try {
                        // The report is stamped with the current time; loadCache passes the stored
                        // time instead.
                        WeatherUtils.WeatherReport snapshot = WeatherUtils.parseWeatherResponse(
                                capturedBody,
                                settings,
                                weatherPoint,
                                System.currentTimeMillis());
                        // Memory cache, prefs cache and then the view are updated in that order,
                        // so a later failure can fall back to this report without reading prefs.
                        cachedSnapshot = snapshot;
                        saveCache(WeatherWidget.this, capturedBody, snapshot);
                        showWeather(snapshot, false, "");
                        scheduleNextRefresh(WeatherWidget.this);
                    } catch (Exception parseException) {
                        showFallback(parseException.getMessage() == null ? localized("天气解析失败", "Weather parsing failed") : parseException.getMessage());
                        scheduleNextRefresh(WeatherWidget.this);
                    }
                });
            }
        });
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough to try the last-known location.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private WeatherUtils.GeoLocation detectLastKnownLocation() {
        try {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
            if (locationManager == null) {
                return null;
            }
            // Enabled providers are tried first; when none are enabled, every provider is asked,
            // since a disabled one may still hold an old fix.
            List<String> providers = new ArrayList<>(locationManager.getProviders(true));
            if (providers.isEmpty()) {
                providers.addAll(locationManager.getAllProviders());
            }
            Location best = null;
            for (String provider : providers) {
                Location location;
                try {
                    location = locationManager.getLastKnownLocation(provider);
                } catch (SecurityException securityException) {
                    return null;
                }
                if (location == null) {
                    continue;
                }
                // Prefer the newest fix; on equal time, the more accurate one.
                if (best == null
                        || location.getTime() > best.getTime()
                        || (location.getTime() == best.getTime()
                        && location.hasAccuracy()
                        && (!best.hasAccuracy() || location.getAccuracy() < best.getAccuracy()))) {
                    best = location;
                }
            }
            if (best == null) {
                return null;
            }
            // A fix is marked detected=true, which makes showWeather show the localized "Current
            // location" label instead of a place name or coordinates.
            WeatherUtils.GeoLocation point = new WeatherUtils.GeoLocation(best.getLatitude(), best.getLongitude(), true);
            return point.isValid() ? point : null;
        } catch (Exception exception) {
            return null;
        }
    }

    public void showWeather(WeatherUtils.WeatherReport snapshot, boolean cached, String warning) {
        // Each call rebuilds the whole tree, in this order: top row, current-conditions row,
        // forecast cards and footer. Only the current row has a weight, so it takes whatever
        // height is left.
        rootLayout.removeAllViews();
        applyBackground();
        int text = primaryTextColor();
        Typeface mainTypeface = Typeface.create(
                TextStyle.normalizeFontFamily(settings.fontFamily),
                Typeface.NORMAL);

        LinearLayout top = newRow();
        // Label choice: a detected fix shows "Current location"; otherwise a non-empty
        // locationName; otherwise coordinates to three decimals, such as "31.230, 121.474".
        String locationLabel = snapshot.location.detected
                ? localized("当前位置", "Current location")
                : !settings.locationName.isEmpty()
                ? settings.locationName
                : String.format(Locale.US, "%.3f, %.3f", snapshot.location.latitude, snapshot.location.longitude);
        top.addView(createText(locationLabel, 38.f, text, mainTypeface, Typeface.BOLD),
                weightedParams());
        // The badge appears only when the report comes from the offline cache, as it does through
        // showFallback.
        if (cached) {
            TextView badge = createText(localized("离线缓存", "Offline cache"), 26.f, text, mainTypeface, Typeface.BOLD);
            badge.setGravity(Gravity.CENTER);
            badge.setPadding(16, 6, 16, 6);
            badge.setBackground(roundedBackground(cardBackgroundColor(), 20));
            top.addView(badge, wrapParams());
        }
        rootLayout.addView(top, fullWidthParams());

        LinearLayout current = newRow();
        current.setGravity(Gravity.CENTER_VERTICAL);
        TextView icon = createText(
                WeatherUtils.weatherEmoji(snapshot.currentWeatherCode),
                98.f,
                accentColor(),
                mainTypeface,
                Typeface.NORMAL);
        icon.setGravity(Gravity.CENTER);
        current.addView(icon, new LinearLayout.LayoutParams(150, ViewGroup.LayoutParams.WRAP_CONTENT));
        current.addView(createText(
                        WeatherUtils.formatTemperature(snapshot.temperature, settings.temperatureUnit),
                        116.f, accentColor(), mainTypeface, Typeface.BOLD),
                wrapParams());
        // The weighted Space pushes mainInfo to the right edge of the row.
        current.addView(new Space(activity), weightedParams());
        LinearLayout mainInfo = new LinearLayout(activity);
        mainInfo.setOrientation(LinearLayout.VERTICAL);
        mainInfo.setGravity(Gravity.END);
        int code = snapshot.currentWeatherCode;
        boolean chinese = WeatherUtils.isChineseLocale(settings.language);
        String condition;
        // Maps the reported weather code to a short label. Codes inside a listed range share one
        // label, so 63 gives "Rain" and 99 gives "Thunderstorm"; codes in the gaps, such as 4 or
        // 50, give "Unknown".
        if (code == 0) {
            condition = chinese ? "晴" : "Clear";
        } else if (code == 1) {
            condition = chinese ? "大部晴朗" : "Mainly clear";
        } else if (code == 2) {
            condition = chinese ? "局部多云" : "Partly cloudy";
        } else if (code == 3) {
            condition = chinese ? "阴" : "Overcast";
        } else if (code == 45 || code == 48) {
            condition = chinese ? "有雾" : "Fog";
        } else if (code >= 51 && code <= 57) {
            condition = chinese ? "毛毛雨" : "Drizzle";
        } else if (code >= 61 && code <= 67) {
            condition = chinese ? "有雨" : "Rain";
        } else if (code >= 71 && code <= 77) {
            condition = chinese ? "有雪" : "Snow";
        } else if (code >= 80 && code <= 82) {
            condition = chinese ? "阵雨" : "Rain showers";
        } else if (code == 85 || code == 86) {
            condition = chinese ? "阵雪" : "Snow showers";
        } else if (code >= 95) {
            condition = chinese ? "雷暴" : "Thunderstorm";
        } else {
            condition = chinese ? "天气未知" : "Unknown";
        }
        TextView mainCondition = createText(
                condition,
                38.f,
                text,
                mainTypeface,
                Typeface.BOLD);
        mainCondition.setGravity(Gravity.END);
        mainInfo.addView(mainCondition, wrapParams());
        TextView feels = createText(
                localized("体感 ", "Feels like ") + WeatherUtils.formatTemperature(
                        snapshot.apparentTemperature,
                        settings.temperatureUnit),
                28.f,
                withAlpha(text, 205),
                mainTypeface,
                Typeface.NORMAL);
        feels.setGravity(Gravity.END);
        mainInfo.addView(feels, wrapParams());
        current.addView(mainInfo, wrapParams());
        rootLayout.addView(current, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.f));

        LinearLayout daily = newRow();
        daily.setGravity(Gravity.CENTER);
        // One card per parsed daily entry; each card's weighted width splits the row equally, so
        // six cards are narrower than three.
        for (int index = 0; index < snapshot.dailyForecasts.size(); index += 1) {
            WeatherUtils.DailyForecast item = snapshot.dailyForecasts.get(index);
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setPadding(8, 10, 8, 10);
            card.setBackground(roundedBackground(cardBackgroundColor(), 18));
            String day = item.date;
            String languageTag = settings.language;
            // The first entry is always labelled "Today" (or its Chinese label) without checking
            // its date.
            if (index == 0) {
                day = WeatherUtils.isChineseLocale(languageTag) ? "今天" : "Today";
            } else {
                // Later dates are parsed as yyyy-MM-dd and shown as "MM/dd" plus a short weekday
                // name in the display language. If parsing fails, the raw date string stays as the
                // label.
                try {
                    java.util.Date date = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US)
                            .parse(item.date);
                    Locale locale = WeatherUtils.isChineseLocale(languageTag)
                            ? Locale.SIMPLIFIED_CHINESE
                            : Locale.forLanguageTag(languageTag);
                    if (locale.getLanguage().isEmpty()) {
                        locale = Locale.ENGLISH;
                    }
                    day = new java.text.SimpleDateFormat("MM/dd EEE", locale).format(date);
                } catch (Exception ignored) {
                }
            }
            // Six-day layouts use smaller text than three-day ones so the narrower cards still
            // fit.
            TextView dayLabel = createText(day, settings.forecastDays == 6 ? 23.f : 29.f, text, mainTypeface, Typeface.BOLD);
            dayLabel.setGravity(Gravity.CENTER);
            card.addView(dayLabel, fullWidthParams());
            TextView dailyIcon = createText(WeatherUtils.weatherEmoji(item.weatherCode), settings.forecastDays == 6 ? 42.f : 54.f, text, mainTypeface, Typeface.NORMAL);
            dailyIcon.setGravity(Gravity.CENTER);
            card.addView(dailyIcon, fullWidthParams());
            TextView temps = createText(
                    WeatherUtils.formatTemperature(item.maxTemp, settings.temperatureUnit)
                            + " / "
                            + WeatherUtils.formatTemperature(item.minTemp, settings.temperatureUnit),
                    settings.forecastDays == 6 ? 22.f : 28.f,
                    text,
                    mainTypeface,
                    Typeface.NORMAL);
            temps.setGravity(Gravity.CENTER);
            card.addView(temps, fullWidthParams());
            LinearLayout.LayoutParams params = weightedParams();
            params.setMargins(5, 0, 5, 0);
            daily.addView(card, params);
        }
        rootLayout.addView(daily, fullWidthParams());

        // The update time is fetchedAt shown as HH:mm, so a cached report keeps the time of its
        // original fetch; a warning is added after a " · " separator.
        String footer = (WeatherUtils.isChineseLocale(settings.language) ? "天气数据：Open-Meteo" : "Weather data: Open-Meteo")
                + " · "
                + localized("更新于 ", "Updated ")
                + new SimpleDateFormat("HH:mm", weatherLocale()).format(new Date(snapshot.fetchedAt));
        if (warning != null && !warning.isEmpty()) {
            footer += " · " + warning;
        }
        TextView attribution = createText(
                footer,
                23.f,
                withAlpha(text, 180),
                mainTypeface,
                Typeface.NORMAL);
        attribution.setGravity(Gravity.END);
        rootLayout.addView(attribution, fullWidthParams());
    }

    public void showFallback(String warning) {
        // The prefs cache is read only when nothing is held in memory; a report that fails to
        // parse leaves cachedSnapshot null, so the next fallback tries again.
        if (cachedSnapshot == null) {
            cachedSnapshot = loadCache();
        }
        if (cachedSnapshot != null) {
            showWeather(cachedSnapshot, true, warning);
            return;
        }
        // With no report at all, the configured offline text comes first and the warning goes on
        // the next line; an empty offline text leaves only the warning.
        String text = settings.offlineText.isEmpty() ? warning : settings.offlineText + "\n" + warning;
        showMessage(text, true);
    }

    public void showMessage(String text, boolean important) {
        rootLayout.removeAllViews();
        applyBackground();
        // Important messages get the primary text colour at alpha 220, slightly faded.
        int color = important ? withAlpha(primaryTextColor(), 220) : primaryTextColor();
        TextView message = createText(
                text,
                42.f,
                color,
                Typeface.create(
                        TextStyle.normalizeFontFamily(settings.fontFamily),
                        Typeface.NORMAL),
                Typeface.NORMAL);
        message.setGravity(Gravity.CENTER);
        rootLayout.addView(message, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.f));
        TextView attribution = createText(
                WeatherUtils.isChineseLocale(settings.language) ? "天气数据：Open-Meteo" : "Weather data: Open-Meteo",
                23.f,
                withAlpha(primaryTextColor(), 180),
                Typeface.create(
                        TextStyle.normalizeFontFamily(settings.fontFamily),
                        Typeface.NORMAL),
                Typeface.NORMAL);
        attribution.setGravity(Gravity.END);
        rootLayout.addView(attribution, fullWidthParams());
    }

    public static void scheduleNextRefresh(WeatherWidget widget) {
        // The interval is converted from minutes to milliseconds with long arithmetic: 10 minutes
        // becomes 600000 ms.
        widget.scheduleRefreshDelayed(widget.settings.refreshMinutes * 60L * 1000L);
    }

    public void scheduleRefreshDelayed(long delayMillis) {
        // Nothing is queued once the widget is stopped or released, which ends the refresh cycle.
        if (released || stopped) {
            return;
        }
        mainHandler.removeCallbacks(refreshTask);
        // At most one refresh is pending at a time, and it never runs sooner than one second.
        mainHandler.postDelayed(refreshTask, Math.max(1_000L, delayMillis));
    }

    public static boolean isCurrentCall(WeatherWidget widget, Call call) {
        // A result is accepted only when the widget is still active, the call is still the one
        // stored in activeCall, and it has not been cancelled.
        return !widget.released && !widget.stopped && widget.activeCall == call && !call.isCanceled();
    }

    public TextView createText(String value, float textSizePx, int color, Typeface family, int style) {
        TextView textView = new TextView(activity);
        textView.setText(value);
        textView.setTextColor(color);
        // Sizes are raw pixels, matching the pixel padding used elsewhere. Lines are capped at
        // two, and font padding is turned off for tighter rows.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        textView.setTypeface(family, style);
        textView.setIncludeFontPadding(false);
        textView.setMaxLines(2);
        return textView;
    }

    public LinearLayout newRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    public static LinearLayout.LayoutParams fullWidthParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static LinearLayout.LayoutParams wrapParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static LinearLayout.LayoutParams weightedParams() {
        // Zero width with weight 1 makes siblings share the row's leftover width equally.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);
    }

    public void applyBackground() {
        WeatherUtils.WidgetTheme colors = WeatherUtils.themeFor(settings);
        // An unparseable theme background becomes transparent, leaving only the rounded shape with
        // no fill.
        rootLayout.setBackground(roundedBackground(parseColorOr(colors.background, Color.TRANSPARENT), 22));
    }

    public int cardBackgroundColor() {
        WeatherUtils.WidgetTheme colors = WeatherUtils.themeFor(settings);
        // Card and badge fills come from the theme's border colour, with a fixed fallback when it
        // is blank or invalid.
        return parseColorOr(colors.border, Color.rgb(219, 234, 254));
    }

    public int primaryTextColor() {
        WeatherUtils.WidgetTheme colors = WeatherUtils.themeFor(settings);
        return parseColorOr(colors.text, Color.rgb(23, 32, 51));
    }

    public int accentColor() {
        WeatherUtils.WidgetTheme colors = WeatherUtils.themeFor(settings);
        return parseColorOr(colors.accent, Color.rgb(37, 99, 235));
    }

    public static GradientDrawable roundedBackground(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public WeatherUtils.WeatherReport loadCache() {
        try {
            // Stored entry layout, written by saveCache: the raw API JSON under "payload", plus
            // fetchedAt, coordinates and the detected flag.
            String raw = prefs.getString(cacheKey, "");
            if (raw == null || raw.isEmpty()) {
                return null;
            }
            JSONObject object = new JSONObject(raw);
            JSONObject payload = object.optJSONObject("payload");
            if (payload == null) {
                return null;
            }
            WeatherUtils.GeoLocation point = new WeatherUtils.GeoLocation(
                    object.optDouble("latitude", Double.NaN),
                    object.optDouble("longitude", Double.NaN),
                    object.optBoolean("detected", false));
            // The stored payload is parsed again with the current settings, so the cached view
            // uses today's unit and language, while fetchedAt keeps the original fetch time.
            return WeatherUtils.parseWeatherResponse(
                    payload.toString(),
                    settings,
                    point,
                    object.optLong("fetchedAt", 0L));
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void saveCache(WeatherWidget widget, String responseBody, WeatherUtils.WeatherReport snapshot) {
        try {
            // The raw response body is stored, not the parsed report, so loadCache can rebuild it
            // with WeatherUtils.parseWeatherResponse.
            JSONObject object = new JSONObject()
                    .put("payload", new JSONObject(responseBody))
                    .put("fetchedAt", snapshot.fetchedAt)
                    .put("latitude", snapshot.location.latitude)
                    .put("longitude", snapshot.location.longitude)
                    .put("detected", snapshot.location.detected);
            // apply() writes in the background; errors while building the JSON are swallowed, so a
            // failed save keeps the previous entry.
            widget.prefs.edit().putString(widget.cacheKey, object.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    public static int parseColorOr(String value, int fallback) {
        try {
            // A null or blank value gives the fallback directly; text that does not parse after
            // normalizeHexColor also gives the fallback instead of throwing.
            return value == null || value.trim().isEmpty()
                    ? fallback
                    : Color.parseColor(WeatherUtils.normalizeHexColor(value));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    public static int withAlpha(int color, int alpha) {
        // Alpha is clamped to 0..255, so 300 becomes 255, and the RGB channels are kept as they
        // are.
        return Color.argb(
                Math.max(0, Math.min(255, alpha)),
                Color.red(color),
                Color.green(color),
                Color.blue(color));
    }

    private Locale weatherLocale() {
        if (WeatherUtils.isChineseLocale(settings.language)) {
            return Locale.SIMPLIFIED_CHINESE;
        }
        // A tag that yields no language, such as an ill-formed one, gives English date and time
        // names.
        Locale locale = Locale.forLanguageTag(settings.language);
        return locale.getLanguage().isEmpty() ? Locale.ENGLISH : locale;
    }

    public String localized(String chinese, String english) {
        // Every user-facing text pair is chosen by the same check on settings.language, so the
        // labels switch language together.
        return WeatherUtils.isChineseLocale(settings.language) ? chinese : english;
    }
}
