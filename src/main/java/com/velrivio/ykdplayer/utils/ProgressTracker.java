package com.velrivio.ykdplayer.utils;

import android.os.Handler;

import com.blankj.utilcode.util.FileUtils;
import com.velrivio.ykdplayer.bean.ForWebVideoProgressBean;

import androidx.media3.common.Player;

/**
 * Polls the provider once per second and forwards position, duration and file name. It reschedules
 * itself indefinitely until purgeHandler() is called.
 */
public class ProgressTracker implements Runnable {

    private static final int DELAY_MS = 1000;
    private final PositionProvider provider;
    private PositionListener positionListener;
    private final Handler handler;
    private long videoDutation=0;

    public interface PositionProvider {

        long getCurrentPosition();
        long getDuration();
        String getCurrentFileName();
    }

    public void purgeHandler() {
        // Required to stop polling, since run() always posts the next tick.
        handler.removeCallbacks(this);
    }

    public ProgressTracker(PositionProvider provider, PositionListener positionListener) {
        this.provider = provider;
        this.positionListener = positionListener;
        // Bound to the constructing thread's Looper; constructing on a thread without one throws.
        this.handler = new Handler();
        // The first tick runs on a later loop pass, not inside the constructor.
        handler.post(this);
    }

    public ProgressTracker(final Player player, PositionListener positionListener) {
        this(new ProgressTracker.PositionProvider() {
            @Override
            public long getDuration() {
                return player.getDuration();
            }

            @Override
            public long getCurrentPosition() {
                return player.getCurrentPosition();
            }

            @Override
            public String getCurrentFileName() {
                if (player.getCurrentMediaItem() != null && player.getCurrentMediaItem().localConfiguration != null) {
                    String videoName ;
                     videoName=FileUtils.getFileName(player.getCurrentMediaItem().localConfiguration.uri.toString());
                    return videoName;
                } else {
                    // An empty name makes run() skip reporting for this tick.
                    return "";
                }
            }
        }, positionListener);
    }

    @Override
    public void run() {
        if (provider != null) {

            long position = provider.getCurrentPosition();
            String videoName = provider.getCurrentFileName();
            // No file name yet, so skip reporting but keep polling.
            if (videoName == null || videoName.trim().isEmpty()) {
                handler.postDelayed(this, DELAY_MS);
                return;
            }

            long videoDuration = provider.getDuration();

            ForWebVideoProgressBean bean = new ForWebVideoProgressBean(position,
                    videoDuration,
                    videoName);
            // positionListener must be non-null whenever a provider is set.
            positionListener.progress(bean);
        }
        handler.postDelayed(this, DELAY_MS);
    }
}
