package app.playback;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;

import app.signage.PublishTaskManager;
import app.signage.ResourceDownloader;

/**
 * Download progress of one resource of a publish task. (The library event kind this class also
 * carried, a media3 ListenerSet.Event delivering positions, is left out: its types are not
 * public API.)
 */
public final class PositionUpdateTask implements ResourceDownloader.ProgressListener {
  public final Object downloadTask;
  public final long existingBytes;

  public PositionUpdateTask(Object downloadTask, long existingBytes) {
    this.downloadTask = downloadTask;
    this.existingBytes = existingBytes;
  }

  /**
   * Progress for a resource never moves backwards, because a reported value lower than the stored one
   * is raised to it.
   */
  @Override
  public void onProgress(long done, long total) throws PublishTaskManager.TimeslotPausedException, IOException,
      InterruptedException, URISyntaxException, JSONException {
    PublishTaskManager.ResourceDownloadTask task = (PublishTaskManager.ResourceDownloadTask) downloadTask;
    long storedBytes = existingBytes;

    // Outside the download window, the task aborts with TimeslotPausedException instead of
    // recording progress.
    if (!task.owner.isInDownloadWindow(task.bypassDownloadWindow)) {
      throw new PublishTaskManager.TimeslotPausedException();
    }

    PublishTaskManager.DownloadProgressTracker tracker = task.progress;
    String key = task.resource.sha256;
      // Locking the tracker keeps the read, max, store and add for a resource atomic against other
      // tasks.
      synchronized (tracker) {

        if (tracker.bytesByResource.containsKey(key)) {
          storedBytes = tracker.bytesByResource.get(key);
        }

        // Only the increase is counted. With 300 stored and 500 reported, 200 is added. With no
        // entry yet, existingBytes is the baseline.
        done = Math.max(storedBytes, done);
        tracker.bytesByResource.put(key, done);
        tracker.doneBytes.addAndGet(done - storedBytes);
        tracker.flushProgress(false);
      }
  }
}
