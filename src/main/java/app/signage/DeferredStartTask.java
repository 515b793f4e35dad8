/*
 * Applies a deferred start offset, read from a JSON payload, to the owner's playlist region. It
 * does so only when that region still holds the player captured when the task was built.
 */
package app.signage;

import app.player.ffmpeg.PlaybackEngine;
import org.json.JSONObject;

public final class DeferredStartTask implements Runnable {
  public final ProgressPostListener owner;
  public final PlaybackEngine target;
  public final JSONObject data;
  public final long elapsed;

  public DeferredStartTask(ProgressPostListener owner, PlaybackEngine target, JSONObject data, long elapsed) {
    this.owner = owner;
    this.target = target;
    this.data = data;
    this.elapsed = elapsed;
  }

  @Override
  public final void run() {
    SignageTaskHost.PlaylistRegion region = owner.region;
    // Only apply the progress if the region still plays the same player.
    if (region.player == target) {
      // A missing or negative "startMs" becomes 0 before the elapsed time is passed along.
      region.scheduleSyncedEnd(Math.max(0L, data.optLong("startMs", 0L)), elapsed);
    }
  }
}
