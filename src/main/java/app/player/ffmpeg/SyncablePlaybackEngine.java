/*
 * Contract for engines driven in step with others: reading the pipeline clock and stats, setting
 * sync configuration, and pausing, resuming or seeking on cue.
 */
package app.player.ffmpeg;

/**
 * Sync controls. armSyncPause returns false when the pause was not armed.
 */
public interface SyncablePlaybackEngine {
	long getPipelineClockUs();
	PipelineStats getPipelineStats();
	boolean setSyncConfig(SyncConfig config);
	void clearSyncAnchor();
	void setFrameSyncEnabled(boolean enabled);
	void syncResume();
	void syncPause();
	boolean seekSynced(long ms);
	boolean isSeekReady();
	boolean armSyncPause(long targetPtsUs, long wallCtrlUs, long wallVideoUs,
	                     long streamGeneration);
}
