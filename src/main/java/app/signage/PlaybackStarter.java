package app.signage;

import org.json.JSONObject;

import app.player.ffmpeg.PlaybackEngine;

/**
 * Handles the end of playback for a region's current player: either seeks back
 * to the configured start position, moves on to the next element, or marks the
 * region as completed.
 */
public final class PlaybackStarter implements Runnable {
    public final PlaybackEngine player;
    public final JSONObject options;
    public final ProgressPostListener parent;
    public final boolean seekRequested;

    @Override
    public final void run() {
        SignageTaskHost.PlaylistRegion region = parent.region;
        // A callback from a player the region has since replaced does nothing.
        if (region.player == player) {
            if (seekRequested) {
                // A negative startMs is clamped to 0.
                player.seekTo(Math.max(0L, options.optLong("startMs", 0L)));
                player.play();
            } else if (!region.primary || region.elements.length() > 1) {
                region.advanceElement();
            } else {
                region.completed = true;
                region.endReason = "COMPLETED";
            }
        }
    }

    public PlaybackStarter(ProgressPostListener parent, PlaybackEngine player, boolean seekRequested, JSONObject options) {
        this.parent = parent;
        this.player = player;
        this.seekRequested = seekRequested;
        this.options = options;
    }
}
