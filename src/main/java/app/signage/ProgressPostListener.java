/*
 * Playback listener that, once stats arrive, posts a DeferredStartTask to the region host's main
 * handler, using the stats duration as delay when no preset delay exists and fallback is enabled.
 */
package app.signage;

import app.player.ffmpeg.PlaybackEngine;
import app.signage.SignageTaskHost.PlaylistRegion;
import app.player.ffmpeg.PlayerListener;
import media.PlaybackStats;
import org.json.JSONObject;

/** 播放统计回调：未预设延迟时，可回退使用统计中的时长，并投递延迟启动任务。 */
public class ProgressPostListener implements PlayerListener {
    public final PlaylistRegion region;
    public final PlaybackEngine engine;
    public final boolean enabled;
    public final JSONObject json;
    public final long presetMs;
    public final boolean fallbackEnabled;

    public ProgressPostListener(PlaylistRegion region, PlaybackEngine engine, boolean enabled,
            JSONObject json, long presetMs, boolean fallbackEnabled) {
        this.region = region;
        this.engine = engine;
        this.enabled = enabled;
        this.json = json;
        this.presetMs = presetMs;
        this.fallbackEnabled = fallbackEnabled;
    }

    @Override public void onPlaybackStats(PlaybackStats stats) {
        long delay;
        if (presetMs > 0) {
            delay = presetMs;
        } else if (!fallbackEnabled || stats == null || stats.durationMs <= 0) {
            delay = -1;
        } else {
            delay = stats.durationMs;
        }
        // 仅在未预设延迟且得到有效时长时投递。
        if (enabled && presetMs <= 0 && delay > 0) {
            region.host.mainHandler.post(new DeferredStartTask(
                    this, engine, json, delay));
        }
    }
}
