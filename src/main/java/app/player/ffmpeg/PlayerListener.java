/*
 * Listener for playback engine events: state changes with position, duration and buffer, errors
 * carrying a code and cause, and statistics snapshots.
 */
package app.player.ffmpeg;

import media.PlaybackStats;

/**
 * Events of a PlaybackEngine. Every method has an empty default, so a listener overrides only
 * what it needs.
 */
public interface PlayerListener {

    default void onPlaybackStateChanged(PlaybackState state, RepeatMode repeatMode, long positionMs,
            long durationMs, long bufferedPositionMs, boolean playing) {
    }

    default void onError(int code, String message, Throwable cause) {
    }

    default void onPlaybackStats(PlaybackStats stats) {
    }
}
