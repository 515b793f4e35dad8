package app.signage;

import java.util.ArrayList;
import java.util.List;

/**
 * Playback snapshot a sync master sends to its followers (captured by SignagePlaybackActivity,
 * applied by SignageTaskHost.applySyncState). The field names do not tell what they carry:
 * loadedAt = state sequence, lastChecked = timeline generation, baseRevision = reference time
 * (elapsedRealtime ns), sourceId/version = program id/revision, priority/sha256 = page index/id,
 * expiresAt = page position (µs), enabled = playing, items = one per region. Item: id = region
 * id, title = element id, order = element index, path = element key, active = has a player,
 * looping = playing, startMillis = position (µs), scale = speed, durationMillis = frame position
 * (µs, -1 unknown), offsetMillis = frame duration (µs), lengthMillis = next synced restart
 * (elapsedRealtime ns, 0 none).
 */
public final class PlaybackState {
    public boolean enabled = true;
    public long version;
    public long expiresAt;
    public long loadedAt;
    public long lastChecked;
    public long baseRevision;
    public String sourceId = "";
    public String sha256 = "";
    public int priority;
    public List<Item> items = new ArrayList<>();

    public static final class Item {
        public String id = "";
        public String title = "";
        public String path = "";
        public boolean active;
        public boolean looping = true;
        public long durationMillis = -1L;
        public int order;
        public float scale = 1f;
        public long offsetMillis;
        public long lengthMillis;
        public long startMillis;
    }

    /**
     * A null id becomes "" and a negative version becomes 0, so id "promo", version 3 gives
     * "promo@3".
     */
    public String sourceKey() {
        return (sourceId == null ? "" : sourceId) + "@" + Math.max(0L, version);
    }

    public String cacheKey() {
        // Example: "promo@3|ab12|2". A negative priority is written as 0.
        return sourceKey() + "|" + (sha256 == null ? "" : sha256) + "|" + Math.max(0, priority);
    }

    // First active item that has a non-empty path.
    public Item findPrimaryItem() {
        if (items == null) {
            return null;
        }
        for (Item item : items) {
            // Null entries are skipped and a null path counts as empty. A null result means no
            // playable item.
            if (item != null && item.active && !(item.path == null ? "" : item.path).isEmpty()) {
                return item;
            }
        }
        return null;
    }
}
