/*
 * Turns byte counts into a whole-number percent for copy progress.
 */
package com.velrivio.ykdplayer.utils;

/**
 * Percent figures for file copy progress screens.
 */
public final class FileCopyProgressUtils {

    private FileCopyProgressUtils() {
    }

    /**
     * Returns copied / total as 0-100. A successful finish always reads 100; until the copy has
     * finished the figure stops at 99, so a full bar means done. An unknown total (0) reads 0.
     */
    public static int calculateProgress(long copiedBytes, long totalBytes, boolean finished, boolean success) {
        if (finished && success) {
            return 100;
        }
        if (totalBytes <= 0) {
            return 0;
        }
        // Negative copied counts clamp to 0, and the result caps at 100. For example, 995 of 1000
        // gives 99, and 1500 of 1000 gives 100, which the unfinished cap then turns into 99. A
        // failed finish is not capped: 500 of 1000 reads 50.
        int progress = (int) Math.min(100L, Math.max(0L, copiedBytes) * 100L / totalBytes);
        return finished ? progress : Math.min(99, progress);
    }
}
