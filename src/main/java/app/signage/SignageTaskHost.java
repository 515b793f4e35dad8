package app.signage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.UpdateAppearance;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.rockcarry.fanplayer.MediaPlayer;
import com.velrivio.ykdplayer.PlayerSessionMode;
import com.velrivio.ykdplayer.utils.PlayerGlobalSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

import logging.Logger;
import app.player.ffmpeg.DecodeMode;
import app.player.ffmpeg.DecoderBackend;
import app.player.ffmpeg.FfmpegEngine;
import app.player.ffmpeg.Media3Engine;
import app.player.ffmpeg.PipelineStats;
import app.player.ffmpeg.PlaybackEngine;
import app.player.ffmpeg.PlayerConfig;
import app.player.ffmpeg.RepeatMode;
import app.player.ffmpeg.ResizeMode;
import app.player.ffmpeg.SyncConfig;
import app.player.ffmpeg.SyncablePlaybackEngine;
import app.player.tuning.PlaybackTuning;
import media.MediaSource;
import media.MediaType;
import media.PlayerViewOutput;
import schedule.ScheduleActions;
import app.signage.ScheduleUtils;

public final class SignageTaskHost {
    /**
     * Base URL given to loadDataWithBaseURL for document pages. It never reaches the network:
     * document WebViews block network loads and answer any non-data, non-about request with an
     * empty body. Its https scheme is what lets onPageFinished accept the finished page as a real
     * load.
     */
    private static final String DOCUMENT_BASE = "https://offline.signage.example/document/";
    /**
     * Upper bound for a page transition: the ticket's timeout forces completion after 30 s, and
     * waitForImage stops polling and releases its lease at the same deadline.
     */
    private static final long TRANSITION_CREATE_TIMEOUT_MS = 30000L;
    /** Delay of the follow-up task posted for image page transitions that still hold leases. */
    static final long TRANSITION_CLEANUP_DELAY_MS = 250L;
    /**
     * Predicts whether the next page advance would land on the current page again. It takes the
     * moment the advance timer would fire (the page duration, cut to the next schedule boundary)
     * and asks which page would be chosen then. Example: with a 10 000 ms page and a boundary 4
     * 000 ms away, findNextIndex is evaluated at now + 4 000, starting from the page after the
     * current one.
     */
    public static boolean isSingleLoopPage(SignageTaskHost host) {
        if (!host.loopPlayback || host.pages == null || host.pages.length() == 0) {
            return false;
        }
        final long now = ServerClock.now();
        final long limit = host.nextScheduleChange(now);
        final long duration = host.currentPageDuration();
        // A limit of -1 means no schedule boundary, so the page duration alone is used; the floor
        // of 1 keeps the check time ahead of now.
        final long nextChange = Math.max(1L, limit > 0L ? Math.min(duration, limit) : duration);
        final long scheduleAt = now + nextChange;
        // In random mode nextPlayOrderPage returns the current page when the order cannot move on,
        // which also yields true here.
        final int next = host.randomPlayback
            ? host.nextPlayOrderPage()
            : host.findNextIndex((host.pageIndex + 1) % host.pages.length(), 1, scheduleAt);
        final int previous = host.pageIndex;
        // The index checks exclude the -1 that findNextIndex returns when there are no pages.
        return host.loopPlayback && previous >= 0 && next >= 0 && previous == next;
    }

    /**
     * Decides whether a region arms a fixed end timer for its element. The caller passes the
     * region's primary flag as critical. Example: a primary region holding one 10 000 ms IMAGE
     * gets no timer and keeps the image until the page changes; with two elements it gets a 10 000
     * ms timer. A duration of 0, media that completes on playback end, and DOCUMENT elements
     * (which page themselves) get none either.
     */
    public static boolean shouldScheduleEnd(String elementType, long durationMs, boolean completeOnPlaybackEnd,
                                     boolean critical, int renderedElementCount) {
        return !(critical && renderedElementCount == 1)
            && durationMs > 0L
            && !completeOnPlaybackEnd
            && !"DOCUMENT".equalsIgnoreCase(elementType);
    }

    /**
     * Callbacks to the owner of the host. onPlaybackCycleCompleted is asked when the last page of
     * a cycle ends; returning true means the listener takes over and advancePage does nothing
     * further.
     */
    public interface PlaybackListener {
        boolean onPlaybackCycleCompleted();
        void onPageChanged(String pageId);
        void onElementStarted(String pageId, String regionId, String elementId, String elementType);
        void onElementEnded(String pageId, String regionId, String elementId, String elementType,
                            long durationMs, String endReason, boolean completed);
        void onCriticalRenderFailure(String reasonCode, String reasonText);
    }

    /**
     * mainHandler runs on the main looper and carries every timer in this class: page advance,
     * transitions, element end timers, sync starts and pager ticks.
     */
    public final Activity activity; public final FrameLayout container; public final PlaybackListener listener; public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Regions of the page that is showing. During a compatible transition the outgoing regions
     * move to PageTransition.oldRegions and this list holds only the new ones.
     */
    public final List<PlaylistRegion> regions = new ArrayList<>();
    /**
     * pageIndex indexes pages; paused is the host-wide pause flag that regions and players also
     * read before arming their timers.
     */
    public JSONArray pages; public ProgramManifest playlist; public int pageIndex; public boolean paused;
    /**
     * playOrder holds page indexes in play order (shuffled only in random mode). pageStartTime is
     * the elapsedRealtime when the page was shown, shifted forward on resume; pausedAt is the
     * elapsedRealtime of the pause, 0 when running. advanceTask is the runnable last posted by
     * scheduleAdvance.
     */
    public boolean randomPlayback; public final List<Integer> playOrder = new ArrayList<>(); public long pageStartTime; public long pausedAt; public boolean loopPlayback = true; public boolean syncFollower; public boolean syncActive; public Runnable advanceTask;
    /**
     * pageLayer is the current page's view, sized to the canvas and scaled by updateScale.
     * transitionTask is the delayed fade-in posted for the BLACK effect.
     */
    public FrameLayout pageLayer; public Runnable transitionTask; public PageTransition currentTransition;
    /**
     * A transition that clearPendingTransition tears down and that finishTransition forgets when
     * it finishes it.
     */
    public PageTransition pendingTransition;
    /**
     * Resources by resourceId, rebuilt by setPlaylist; every element and background lookup goes
     * through this map.
     */
    public final Map<String, ProgramManifest.Resource> resourceMap = new HashMap<>();
    /**
     * Parsed document packages keyed by resource sha256, so repeated loads of the same package
     * skip reading and extraction.
     */
    public final Map<String, DocumentPackageReader.DocumentPackage> documentCache = new HashMap<>();
    /**
     * Rendered document HTML keyed by document id and page id. sizeOf weighs a value as its length
     * divided by 1 024, at least 1, so the 16 384 budget holds roughly 16 million characters: a
     * 500-character page weighs 1, a 3 000-character page weighs 2.
     */
    public final LruCache<String, String> textCache = new LruCache<String, String>(16 * 1024) {
        @Override protected int sizeOf(String key, String value) { return Math.max(1, value.length() / 1024); }
    };
    public final SignageStorage storage;

    /**
     * The layout listener rescales the page layer only when the container's bounds actually
     * change, not on every layout pass.
     */
    public SignageTaskHost(Activity activity, FrameLayout container,
                       SignageStorage storage, PlaybackListener listener) {
        this.activity = activity; this.container = container;
        this.storage = storage; this.listener = listener;
        container.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> { if (l!=oldL||t!=oldT||r!=oldR||b!=oldB) updateScale(); });
    }

    public static FrameLayout.LayoutParams matchParentParams() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Empty or null input returns the fallback. The value is normalized by
     * WeatherUtils.normalizeHexColor before Color.parseColor, and any parse exception leaves the
     * fallback in place.
     */
    public static int parseColorOr(String value, int fallback) {
        if (!TextUtils.isEmpty(value)) {
            try {
                fallback = Color.parseColor(WeatherUtils.normalizeHexColor(value));
            } catch (Exception ignored) {}
        }
        return fallback;
    }

    /**
     * Same parsing as parseColorOr, but reports absence as null so callers can skip a span instead
     * of applying a default color.
     */
    public static Integer parseColorOrNull(String value) {
        Integer color = null;
        if (!TextUtils.isEmpty(value)) {
            try {
                color = Color.parseColor(WeatherUtils.normalizeHexColor(value));
            } catch (Exception ignored) {}
        }
        return color;
    }

    /**
     * VIDEO, AUDIO and DOCUMENT get 0, meaning their length comes from playback or from the
     * document's pages; every other type gets 10 000 ms. The comparison is case-sensitive, so
     * callers pass upper-case types.
     */
    public static long defaultElementDuration(String type) {
        return !"VIDEO".equals(type) && !"AUDIO".equals(type) && !"DOCUMENT".equals(type) ? 10000L : 0L;
    }

    /**
     * Matching ignores case; null or any unknown mode falls through to FIT_CENTER because
     * equalsIgnoreCase returns false for them.
     */
    public static ImageView.ScaleType toScaleType(String fitMode) {
        if ("FILL".equalsIgnoreCase(fitMode)) return ImageView.ScaleType.FIT_XY;
        if (!"ZOOM".equalsIgnoreCase(fitMode) && !"CROP".equalsIgnoreCase(fitMode)) return ImageView.ScaleType.FIT_CENTER;
        return ImageView.ScaleType.CENTER_CROP;
    }

    /**
     * reset runs first so no timer, view or transition of the previous program survives, and it
     * sets randomPlayback and loopPlayback back to their defaults before they are read here.
     * Random play needs more than one page. Resources are mapped before the first page is shown
     * because region construction looks them up. A manifest without a pages array throws
     * JSONException.
     */
    public void setPlaylist(ProgramManifest manifest) throws JSONException {
        reset(); this.playlist = manifest; this.pages = manifest.copyManifest().getJSONArray("pages");
        this.randomPlayback = manifest.playback.optBoolean("randomPlayback", false) && this.pages.length() > 1;
        this.loopPlayback = manifest.playback.optBoolean("loopPlayback", true);
        resourceMap.clear(); documentCache.clear(); textCache.evictAll();
        for (ProgramManifest.Resource resource : manifest.resources) resourceMap.put(resource.resourceId, resource);
        // rebuildPlayOrder(-1) has no page to keep off the head of the order. showPage is called
        // with transition=true, so nextIndex can still move the start to whichever page the
        // schedule allows.
        rebuildPlayOrder(-1); this.pageIndex = randomPlayback ? playOrder.get(0) : 0; showPage(pageIndex, true);
    }

    /**
     * Runs when advanceTask fires. Random mode walks playOrder and reshuffles at its end;
     * sequential mode steps to the following index through nextIndex. In both, the listener is
     * offered the end of the cycle on the last page, and a non-looping program pauses instead of
     * wrapping.
     */
    public void advancePage() {
        if (pages == null || pages.length() == 0) return;
        if (randomPlayback) {
            // Gives -1 when the current page is not in the order, for example after a sync jump;
            // that falls to the reshuffle branch below when looping.
            final int playPosition = playOrder.indexOf(pageIndex);
            if (playPosition >= playOrder.size() - 1 && listener != null && listener.onPlaybackCycleCompleted()) {
                // The listener handles the end of the cycle.
                return;
            }
            final int next;
            // Example: order [2, 0, 1] with page 0 showing gives page 1. With page 1 showing (the
            // last), the listener is asked first; if it declines and looping is on, the order is
            // reshuffled with 1 kept off the head.
            if (playPosition >= 0 && playPosition + 1 < playOrder.size()) {
                next = playOrder.get(playPosition + 1);
            } else if (loopPlayback) {
                rebuildPlayOrder(pageIndex);
                next = !playOrder.isEmpty() ? playOrder.get(0) : -1;
            } else {
                next = -1;
            }
            // No next page, either because looping is off at the end or the order is empty, so the
            // host pauses, which stops every region and removes the advance timer.
            if (next < 0) {
                pause();
                return;
            }
            // transition=true routes the chosen page through nextIndex, so schedule windows can
            // still override it.
            showPage(next, true);
            return;
        }
        if (pageIndex >= pages.length() - 1 && listener != null && listener.onPlaybackCycleCompleted()) {
            // The listener handles the end of the cycle.
            return;
        }
        if (!loopPlayback && pageIndex >= pages.length() - 1) {
            pause();
            return;
        }
        // Starts the search at the following page with wrap-around; with three pages and page 2
        // showing, the search starts at 0.
        final int next = nextIndex((pageIndex + 1) % pages.length(), 1);
        // Only one page is eligible: the page is not rebuilt, its regions keep running and only
        // the advance timer is re-armed (or the host pauses when not looping).
        if (next == pageIndex) {
            if (loopPlayback) scheduleAdvance(currentPageDuration());
            else pause();
            return;
        }
        showPage(next, true);
    }

    /**
     * Peeks at the next page without changing the order. At the end of the order it reports the
     * head of the existing order and does not reshuffle; it returns the current page when the
     * order cannot move.
     */
    public final int nextPlayOrderPage() {
        final int index = playOrder.indexOf(pageIndex);
        if (index >= 0 && index + 1 < playOrder.size()) return playOrder.get(index + 1);
        return loopPlayback && playOrder.size() > 1 ? playOrder.get(0) : pageIndex;
    }

    /**
     * Fills 0..n-1; only random mode shuffles. After shuffling, a head equal to previous is
     * swapped with the second entry so a page never plays twice in a row across a reshuffle:
     * previous 3 with [3, 1, 0, 2] becomes [1, 3, 0, 2].
     */
    public final void rebuildPlayOrder(int previous) {
        playOrder.clear(); if (pages == null) return;
        for (int index = 0; index < pages.length(); index++) playOrder.add(index);
        if (!randomPlayback) return; Collections.shuffle(playOrder);
        if (playOrder.size() > 1 && playOrder.get(0) == previous) Collections.swap(playOrder, 0, 1);
    }

    /**
     * Records pausedAt so resume can shift the page clock. Regions are iterated over a copy
     * because a region's pause may change the list through callbacks; each region suspends and
     * saves its own timers.
     */
    public void pause() {
        paused = true;
        pausedAt = SystemClock.elapsedRealtime();
        for (PlaylistRegion region : new ArrayList<>(regions)) region.pause();
        if (advanceTask != null) mainHandler.removeCallbacks(advanceTask);
    }

    /**
     * Shifts pageStartTime by the paused span so elapsedPlaybackTime excludes it. Example: page
     * started at 100 000, paused at 104 000, resumed at 110 000: the start becomes 106 000,
     * elapsed is 4 000, and a 10 000 ms page advances in 6 000 ms (never less than 1 000).
     */
    public void resume() {
        if (!paused) return;
        if (pausedAt>0 && pageStartTime>0) pageStartTime += Math.max(0L,SystemClock.elapsedRealtime()-pausedAt);
        pausedAt=0L; paused=false;
        for (PlaylistRegion region : new ArrayList<>(regions)) region.resume();
        scheduleAdvance(Math.max(1000L, currentPageDuration() - elapsedPlaybackTime()));
    }

    /**
     * When this host turns sync follower, the page advance and every region end timer are
     * suspended, with their remainders saved. When it stops following, they are re-armed from
     * those remainders, with the page at least 1 s. active switches sync mode on syncable engines.
     * Leaving sync clears sync state and restores speed 1.0, so a correction speed does not stick.
     */
    public void setSyncRole(boolean follower, boolean active) {
        boolean followerChanged = this.syncFollower != follower;
        boolean syncActiveChanged = this.syncActive != active;
        this.syncFollower = follower;
        this.syncActive = active;
        // Becoming a follower: the page timer is removed without saving a remainder, because
        // re-arming later recomputes it from elapsedPlaybackTime. Region timers save their
        // remainders through the suspend calls.
        if (followerChanged && follower) {
            if (advanceTask != null) mainHandler.removeCallbacks(advanceTask);
            for (PlaylistRegion region : new ArrayList<>(regions)) {
                region.suspendEndTimer();
                region.suspendPlaybackEndTimer();
            }
        } else if (followerChanged && !paused && pages != null) {
            scheduleAdvance(Math.max(1000L, currentPageDuration() - elapsedPlaybackTime()));
            for (PlaylistRegion region : new ArrayList<>(regions)) {
                if (!paused) {
                    long remaining = region.remainingEndMs;
                    if (remaining > 0L) region.scheduleEnd(remaining);
                }
                if (!paused) {
                    long remaining = region.remainingPlaybackEndMs;
                    if (remaining > 0L) region.schedulePlaybackEnd(remaining);
                }
            }
        }
        // Applies to every region's engine when either flag changed. Engines without sync support
        // only get their speed reset to 1.0 when sync is off.
        if (followerChanged || syncActiveChanged) {
            for (PlaylistRegion region : new ArrayList<>(regions)) {
                boolean syncMode = this.syncActive;
                PlaybackEngine engine = region.player;
                if (engine instanceof SyncablePlaybackEngine) {
                    SyncablePlaybackEngine syncable = (SyncablePlaybackEngine) engine;
                    syncable.setFrameSyncEnabled(syncMode);
                    if (!syncMode) syncable.clearSyncAnchor();
                }
                if (!syncMode) {
                    if (engine != null) engine.setPlaybackSpeed(1.0F);
                }
            }
        }
    }

    /**
     * Removes posted tasks first so nothing fires into a half-cleared host. An unfinished
     * transition has its ticket cancelled and currentTransition nulled, so any finishTransition
     * already posted returns at its currentTransition check.
     */
    public void reset() {
        if (advanceTask!=null) mainHandler.removeCallbacks(advanceTask); advanceTask=null;
        if (transitionTask!=null) mainHandler.removeCallbacks(transitionTask); transitionTask=null;
        if (currentTransition!=null && !currentTransition.finished) {
            PageTransition transition=currentTransition; currentTransition=null;
            transition.ticket.cancel();
            for (PlaylistRegion old : new ArrayList<>(transition.oldRegions)) old.endElement();
            transition.oldRegions.clear();
            if (transition.oldLayer!=null && transition.oldLayer.getParent() instanceof ViewGroup) {
                transition.oldLayer.animate().cancel();
                ((ViewGroup) transition.oldLayer.getParent()).removeView(transition.oldLayer);
            }
            transition.finished=true;
        }
        clearPendingTransition();
        // Regions are ended over a copy, then the list and all container views are dropped.
        for (PlaylistRegion region : new ArrayList<>(regions)) region.endElement(); regions.clear();
        container.removeAllViews(); pageLayer=null; pages=null; playlist=null;
        // Flags go back to their defaults, with loopPlayback true; resourceMap is left for
        // setPlaylist to rebuild.
        paused=false; randomPlayback=false; loopPlayback=true;
        playOrder.clear(); pageStartTime=0L; pausedAt=0L; documentCache.clear(); textCache.evictAll();
    }

    /**
     * Builds and shows one page. Any exception rolls back an unfinished compatible transition (and
     * re-arms the advance after 1 s) and reports PAGE_RENDER_FAILED to the listener.
     */
    public final void showPage(int requested, boolean transition) {
        try {
            if (pages == null || pages.length() == 0 || playlist == null) return;
            // An unfinished transition is undone first, so the old regions are back in regions
            // before this page decides how to leave them; no reschedule is needed because a new
            // page follows.
            rollbackTransition(false);
            clearPendingTransition();
            // transition=true lets the schedule pick the page starting at requested; false (used
            // by sync) clamps the index instead, so requested 7 with 5 pages shows page 4.
            int index = transition ? nextIndex(requested, 1) : Math.max(0, Math.min(requested, pages.length() - 1));
            // nextIndex yields -1 only when there are no pages.
            if (index < 0) return;
            if (advanceTask != null) mainHandler.removeCallbacks(advanceTask);
            if (transitionTask != null) mainHandler.removeCallbacks(transitionTask);
            transitionTask = null;

            JSONObject target = pages.getJSONObject(index);
            // The old kind comes from the page still showing; a compatible switch also needs an
            // existing page layer.
            String oldKind=transitionKind(pages.optJSONObject(pageIndex)), newKind=transitionKind(target);
            boolean compatible=pageLayer != null && isSameTransitionKind(oldKind,newKind);
            List<PlaylistRegion> oldRegions=Collections.emptyList(); FrameLayout oldLayer=pageLayer;
            // rollbackTransition writes these back.
            int previous=pageIndex; long startedAt=pageStartTime; long previousPausedAt=pausedAt;
            // Compatible pages (both all-IMAGE or both all-DOCUMENT) keep the old regions alive but
            // frozen. heldForTransition=true stops their scheduleEnd from arming, stop(false) drops
            // pending swaps, and pause() halts playback. finishTransition later ends these regions,
            // or rollbackTransition restores them.
            if (compatible) {
                oldRegions=new ArrayList<>(regions);
                for (PlaylistRegion region:oldRegions){ region.heldForTransition=true; region.stop(false); region.pause(); }
                regions.clear();
            } else {
                // Incompatible switch: old regions end at once and the container is emptied, so
                // the new page replaces the old one without overlap.
                for(PlaylistRegion region:new ArrayList<>(regions)) region.endElement();
                regions.clear(); container.removeAllViews();
            }
            // The new page's clock starts now and any pending pause time is discarded.
            pageIndex = index; pageStartTime = SystemClock.elapsedRealtime(); pausedAt=0L;
            // A filler page (ScheduleActions.isFiller) gets a black background, no background
            // image or audio, no regions and no transition.
            JSONObject canvas = playlist.copyManifest().getJSONObject("canvas"); boolean filler = ScheduleActions.isFiller(target);
            pageLayer = new FrameLayout(activity);
            pageLayer.setBackgroundColor(filler ? Color.BLACK : parseColorOr(canvas.optString("backgroundColor", "#000000"), Color.BLACK));
            // A top-left pivot lets updateScale place the scaled layer with plain translations.
            pageLayer.setPivotX(0f); pageLayer.setPivotY(0f);
            FrameLayout.LayoutParams layer = new FrameLayout.LayoutParams(playlist.width, playlist.height);
            // In a compatible switch the new layer goes in at the old layer's index, which puts it
            // beneath the old layer, so the old page stays visible on top until finishTransition
            // removes it.
            if (compatible && oldLayer != null && oldLayer.getParent()==container) container.addView(pageLayer,Math.max(0,container.indexOfChild(oldLayer)),layer); else container.addView(pageLayer, layer);
            // Posted to run after the new layer is attached, so it is scaled to the current
            // container size.
            container.post(this::updateScale);
            // Only compatible switches get a ticket; waits is true for IMAGE pages, which adds the
            // short cleanup deadline in arm. The PageTransition keeps the previous index, clock
            // and pause time that rollbackTransition restores.
            TransitionTicket ticket = compatible ? new TransitionTicket("IMAGE".equals(newKind)) : null; if(ticket!=null) currentTransition=ticket.transition=new PageTransition(previous,index,startedAt,previousPausedAt,oldLayer,pageLayer,oldRegions,target,ticket);
            // The background image loads into its own ImageView under the regions. With a ticket,
            // the hold count rises before the load starts so the transition cannot finish until
            // the lease is released.
            if (!filler) { String resourceId = canvas.optString("backgroundResourceId", ""); ProgramManifest.Resource resource = resourceMap.get(resourceId); if (resource != null) { ImageView bg = new ImageView(activity); bg.setScaleType(toScaleType(canvas.optString("backgroundFitMode", "CROP"))); pageLayer.addView(bg, matchParentParams()); PageLease lease=null; if(ticket!=null){ticket.holds++;lease=new PageLease(ticket);} loadBackgroundImage(bg, storage.resourceFile(resource.sha256), lease); } }
            // Region JSON is collected only for non-filler pages; a region entry that is not an
            // object throws and fails the page.
            JSONArray json = target.optJSONArray("regions"); List<JSONObject> sorted=new ArrayList<>(); if (!filler && json != null) for (int i=0;i<json.length();i++) sorted.add(json.getJSONObject(i));
            // Regions are ordered by ZIndexExtractor and their layouts are added in this order, so
            // later ones draw above earlier ones.
            Collections.sort(sorted, Comparator.comparingInt(ZIndexExtractor.INSTANCE));
            // Pages without a pageId are named "page-" plus their index, e.g. "page-3".
            String pageId = target.optString("pageId", "page-" + index);
            // An incompatible switch announces the page now; a compatible one announces it in
            // finishTransition once its loads are done.
            if(!compatible){ PlayerStatus.INSTANCE.setActiveProgram(playlist.programId, playlist.revision, pageId); if(listener!=null) listener.onPageChanged(pageId);}
            // Background audio runs as a synthetic one-element AUDIO region of 1×1 px with opacity
            // 0, added before the content regions and with primary=false. It gets no lease, and
            // transitionKind returns "" for pages with background audio, so such pages never
            // switch compatibly.
            String audioId = target.optString("backgroundAudioResourceId", ""); if (!filler && resourceMap.containsKey(audioId)) { JSONObject element = new JSONObject().put("elementId","page-background-audio").put("type","AUDIO").put("resourceId",audioId).put("loop",target.optBoolean("backgroundAudioLoop",true)).put("volume",target.optDouble("backgroundAudioVolume",1d)); JSONObject region = new JSONObject().put("regionId","page-background-audio").put("x",0).put("y",0).put("width",1).put("height",1).put("opacity",0).put("elements",new JSONArray().put(element)); PlaylistRegion audio = new PlaylistRegion(pageId, region, null, false); regions.add(audio); audio.start(); }
            // Each content region takes one hold on the ticket when there is one; its loader later
            // releases the lease.
            for (JSONObject region : sorted) { PageLease lease=null; if(ticket!=null){ticket.holds++;lease=new PageLease(ticket);} PlaylistRegion row = new PlaylistRegion(pageId, region, lease, true); regions.add(row); row.start(); }
            // The page's transitionEffect overrides the playback default, itself defaulting to
            // FADE. BLACK keeps the incompatible new layer transparent for the whole duration and
            // then fades it in over half of it (400 ms: invisible for 400 ms, 200 ms fade); FADE
            // fades in over the full duration.
            String effect = filler ? "NONE" : target.optString("transitionEffect", playlist.playback.optString("transitionEffect","FADE")).trim().toUpperCase(Locale.US);
            // The page's transitionMs overrides the playback transitionDurationMs (default 250),
            // clamped to 0..3000, so 5 000 becomes 3 000 and a negative value becomes 0.
            long duration = filler ? 0L : Math.max(0L, Math.min(3000L, target.optLong("transitionMs", playlist.playback.optLong("transitionDurationMs", 250L))));
            // For a compatible switch the duration is stored for finishTransition's fade (0 for
            // NONE), then arm starts the timeouts and finishes at once if no loads are pending.
            if(compatible){currentTransition.durationMs="NONE".equals(effect)?0L:duration; ticket.arm();}
            else if ("BLACK".equals(effect) && duration > 0L) { FrameLayout l=pageLayer; l.setAlpha(0f); transitionTask = () -> l.animate().alpha(1f).setDuration(duration/2).start(); mainHandler.postDelayed(transitionTask, duration); }
            else if ("FADE".equals(effect) && duration>0L) { pageLayer.setAlpha(0f); pageLayer.animate().alpha(1f).setDuration(duration).start(); }
            // Incompatible pages arm their advance and preload now; compatible pages do both in
            // finishTransition.
            if(!compatible){ scheduleAdvance(pageDurationMs(target)); preloadNextPage(); }
        } catch (Exception e) { rollbackTransition(true); if(listener!=null) listener.onCriticalRenderFailure("PAGE_RENDER_FAILED", e.getMessage()); }
    }

    /**
     * Both kinds are trimmed and upper-cased, with null read as "". They match only when equal and
     * either IMAGE or DOCUMENT: ("image", "IMAGE") is true, ("TEXT", "TEXT") and ("", "") are
     * false.
     */
    public static boolean isSameTransitionKind(String a,String b){String left=a==null?"":a.trim().toUpperCase(Locale.US),right=b==null?"":b.trim().toUpperCase(Locale.US);return left.equals(right)&&("IMAGE".equals(left)||"DOCUMENT".equals(left));}
    /**
     * Returns IMAGE or DOCUMENT only for a non-filler page without background audio whose regions
     * each hold exactly one available element, all of the same type; anything else gives "".
     * Availability depends on the current time, so the same page can change kind.
     */
    public final String transitionKind(JSONObject page){
        if(page==null||ScheduleActions.isFiller(page)||!page.optString("backgroundAudioResourceId","").trim().isEmpty())return"";
        JSONArray regions=page.optJSONArray("regions");
        if(regions==null||regions.length()==0)return"";
        String kind="";
        for(int index=0;index<regions.length();index++){
            JSONObject region=regions.optJSONObject(index);
            JSONArray elements=region==null?null:region.optJSONArray("elements");
            if(elements==null||elements.length()!=1)return"";
            JSONObject element=elements.optJSONObject(0);
            if(element==null||!isElementAvailable(element))return"";
            String t=element.optString("type","").trim().toUpperCase(Locale.US);
            if(!"IMAGE".equals(t)&&!"DOCUMENT".equals(t))return"";
            if(kind.isEmpty())kind=t;
            else if(!kind.equals(t))return"";
        }
        return kind;
    }

    /**
     * Tears down a pending transition: the new layer is made fully opaque, old regions are ended,
     * the old layer is detached and the transition is marked finished so later calls skip it.
     */
    public final void clearPendingTransition(){
        PageTransition transition=pendingTransition;
        if(transition==null||transition.finished)return;
        pendingTransition=null;
        if(transition.newLayer!=null){transition.newLayer.animate().cancel();transition.newLayer.setAlpha(1f);}
        for(PlaylistRegion region:new ArrayList<>(transition.oldRegions))region.endElement();
        transition.oldRegions.clear();
        if(transition.oldLayer!=null&&transition.oldLayer.getParent() instanceof ViewGroup){transition.oldLayer.animate().cancel();((ViewGroup)transition.oldLayer.getParent()).removeView(transition.oldLayer);}
        transition.finished=true;
    }

    /**
     * Applies a sync master's snapshot. It returns false for another program or revision.
     * state.priority is used as the page index and state.sha256 as the page id; any mismatch shows
     * that page without a transition.
     */
    public final boolean applySyncState(PlaybackState state,long captureNanos,boolean requireReady){
        if(state==null||playlist==null||!playlist.programId.equals(state.sourceId)||playlist.revision!=state.version)return false;
        JSONObject page=pages!=null?pages.optJSONObject(pageIndex):null;
        String current=page!=null?page.optString("pageId","page-"+pageIndex):"";
        if(pageIndex!=state.priority || !current.equals(state.sha256))showPage(state.priority,false);
        long nowNanos=SystemClock.elapsedRealtimeNanos();
        // A playing master adds the time elapsed since the state was captured.
        long ageUs=state.enabled?Math.max(0L,nowNanos-captureNanos)/1000L:0L;
        // The master's position in microseconds is state.expiresAt plus, when the master is
        // playing, the age of the snapshot since captureNanos.
        long masterUs=Math.max(0L,state.expiresAt+ageUs);
        long localUs=elapsedPlaybackTime()*1000L;
        // Local page time is corrected only beyond 100 ms of difference: master 5 000 000 µs
        // against local 4 800 000 µs moves pageStartTime to now − 5 000 ms.
        if(Math.abs(localUs-masterUs)>100_000L)pageStartTime=SystemClock.elapsedRealtime()-masterUs/1000L;
        boolean allReady=true;
        // Items are matched to regions by item.id; an item without a region counts as not ready,
        // while null items are skipped.
        if(state.items!=null)for(PlaybackState.Item item:state.items){
            PlaylistRegion region=findRegion(item!=null?item.id:"");
            if(region==null||item==null){if(item!=null)allReady=false;continue;}
            // When item.lengthMillis is positive, a start target is formed from item.lengthMillis,
            // state.baseRevision and captureNanos; otherwise it is 0, which syncPlayer reads as no
            // scheduled start.
            long schedule=item.lengthMillis>0L?item.lengthMillis-state.baseRevision+captureNanos:0L,clock=state.lastChecked,anchor=state.loadedAt;
            boolean regionReady;
            // A region with no elements is ready only when the master reports it inactive.
            if(region.elements==null||region.elements.length()==0)regionReady=!item.active;
            else{
                // item.order is clamped into the element range; the element is restarted if its
                // index or id differs from the master's.
                int target=Math.max(0,Math.min(item.order,region.elements.length()-1));
                if(region.elementIndex!=target||!region.elementId.equals(item.title))region.beginElement(target);
                // The player is synced only when the item is active and the element key (version,
                // page, region, element, source) equals item.path; otherwise readiness means the
                // item is inactive.
                if(item.active&&region.player!=null&&region.elementKey.equals(item.path))regionReady=region.syncPlayer(item.startMillis,item.looping,item.scale,captureNanos,schedule,clock,anchor,requireReady);
                else regionReady=!item.active;
            }
            allReady&=regionReady;
        }
        // With requireReady, a not-ready snapshot returns false before the host's play state is
        // touched.
        if(requireReady&&!allReady)return false;
        // The host's pause state follows state.enabled.
        if(state.enabled&&paused)resume();else if(!state.enabled&&!paused)pause();
        return true;
    }

    /**
     * Linear search over a copy of regions; the first region whose regionId matches wins, null
     * when none does.
     */
    public final PlaylistRegion findRegion(String id){for(PlaylistRegion region:new ArrayList<>(regions))if(region.regionId().equals(id))return region;return null;}

    /**
     * Does nothing while paused, while this is a sync follower, or without pages, and it does not
     * remove an earlier posted advanceTask. The wait is cut to the next schedule boundary and never
     * drops below 1 s. A 15_000 ms delay with a boundary 4_000 ms away waits 4_000; with a boundary
     * 200 ms away it waits 1_000.
     */
    public final void scheduleAdvance(long delay) {
        if (paused || syncFollower || pages == null) return;
        advanceTask = this::advancePage;
        final long now = ServerClock.now();
        final long nextScheduleChange = nextScheduleChange(now);
        // Example: delay 15 000 with the next schedule change 4 000 ms away waits 4 000; -1 (no
        // change) keeps the full delay.
        final long waitMillis = nextScheduleChange > 0L ? Math.min(delay, nextScheduleChange) : delay;
        mainHandler.postDelayed(advanceTask, Math.max(1000L, waitMillis));
    }

    /**
     * Returns milliseconds until the earliest schedule boundary of any non-filler page, at least
     * 1, or -1 when none is found. A page's scheduleStartAt/scheduleEndAt pair counts only when
     * both keys exist; every scheduleWindows entry adds its startAt and endAt. Each value is
     * folded in with ScheduleUtils.nearestFuture, and the smallest result over pages becomes the
     * delay: earliest 1 004 000 at now 1 000 000 gives 4 000.
     */
    public final long nextScheduleChange(long now) {
        if (pages == null) return -1L;
        long next = Long.MAX_VALUE;
        for (int index = 0; index < pages.length(); index++) {
            final JSONObject page = pages.optJSONObject(index);
            if (page == null || page.optBoolean("scheduleFiller", false)) continue;
            long merged = Long.MAX_VALUE;
            if (page.has("scheduleStartAt") && page.has("scheduleEndAt")) {
                merged = ScheduleUtils.nearestFuture(merged, page.optLong("scheduleStartAt", 0L), now);
                merged = ScheduleUtils.nearestFuture(merged, page.optLong("scheduleEndAt", 0L), now);
            }
            final JSONArray windows = page.optJSONArray("scheduleWindows");
            if (windows != null) {
                for (int window = 0; window < windows.length(); window++) {
                    final JSONObject item = windows.optJSONObject(window);
                    if (item == null) continue;
                    merged = ScheduleUtils.nearestFuture(merged, item.optLong("startAt", 0L), now);
                    merged = ScheduleUtils.nearestFuture(merged, item.optLong("endAt", 0L), now);
                }
            }
            next = Math.min(next, merged);
        }
        return next == Long.MAX_VALUE ? -1L : Math.max(1L, next - now);
    }

    /**
     * Falls back to 10 000 ms when there are no pages or pageIndex is out of range.
     */
    public final long currentPageDuration() {
        return pages != null && pageIndex < pages.length()
            ? pageDurationMs(pages.optJSONObject(pageIndex))
            : 10_000L;
    }

    /**
     * A declared durationMs wins, raised to at least 1 000 ms. Otherwise a region lasts the sum of
     * its available elements and the page lasts its longest region. Example: region A with a 5 000
     * ms image and a video without duration (0) is 5 000; region B with a document of pages 3 000
     * + 4 000 is 7 000, so the page lasts 7 000. When everything sums to 0 the page lasts 10 000.
     */
    public final long pageDurationMs(JSONObject page) {
        if (page == null) return 10_000L;
        final long declared = page.optLong("durationMs", 0L);
        if (declared > 0L) return Math.max(1_000L, declared);
        long derived = 0L;
        final JSONArray regions = page.optJSONArray("regions");
        for (int regionIndex = 0; regions != null && regionIndex < regions.length(); regionIndex++) {
            final JSONObject region = regions.optJSONObject(regionIndex);
            final JSONArray elements = region == null ? null : region.optJSONArray("elements");
            long regionDuration = 0L;
            for (int elementIndex = 0; elements != null && elementIndex < elements.length(); elementIndex++) {
                final JSONObject element = elements.optJSONObject(elementIndex);
                if (element == null || !isElementAvailable(element)) continue;
                long duration = element.optLong("durationMs", 0L);
                if (duration <= 0L) {
                    final String type = element.optString("type", "").toUpperCase(Locale.US);
                    final ProgramManifest.Resource resource = "DOCUMENT".equals(type)
                        ? resourceMap.get(element.optString("resourceId", ""))
                        : null;
                    // A DOCUMENT without durationMs sums its pages' durations, at least 500 ms; if
                    // loading the package fails the 10 000 ms default set just before stays.
                    if (resource != null) {
                        duration = 10_000L;
                        try {
                            DocumentPackageReader.DocumentPackage document = loadDocument(resource);
                            long documentDuration = 0L;
                            for (DocumentPackageReader.DocumentPage documentPage : document.pages)
                                documentDuration = Math.min(86_400_000L,
                                        documentDuration + documentPage.durationMs);
                            duration = Math.max(500L, documentDuration);
                        } catch (Exception ignored) {
                        }
                    } else duration = defaultElementDuration(type);
                }
                regionDuration += Math.max(0L, duration);
            }
            derived = Math.max(derived, regionDuration);
        }
        return Math.max(1_000L, derived > 0L ? derived : 10_000L);
    }

    /**
     * Returns 0 before any page has started; while paused the clock is frozen at pausedAt.
     */
    public final long elapsedPlaybackTime() {
        if (pageStartTime <= 0L) return 0L;
        final long reference = paused && pausedAt > 0L ? pausedAt : SystemClock.elapsedRealtime();
        return Math.max(0L, reference - pageStartTime);
    }

    /**
     * Fits the canvas inside the container with one uniform scale and centers it. Example: a
     * 1920×1080 canvas in a 1280×1024 container gives scale min(0.667, 0.948) = 0.667, a 1280×720
     * image and a vertical offset of (1024 − 720) / 2 = 152.
     */
    public final void updateScale() {
        if (pageLayer == null || container.getWidth()<=0 || container.getHeight()<=0 || playlist == null) return;
        float scale = Math.min(container.getWidth()/(float)playlist.width, container.getHeight()/(float)playlist.height);
        pageLayer.setScaleX(scale); pageLayer.setScaleY(scale);
        pageLayer.setTranslationX((container.getWidth()-playlist.width*scale)/2f);
        pageLayer.setTranslationY((container.getHeight()-playlist.height*scale)/2f);
    }

    /**
     * The cache is checked before anything else, so a cached package loads even without storage.
     * Otherwise the resource must carry the document ZIP MIME type; an already extracted directory
     * is read first, and on any failure the package is extracted again from the stored resource
     * file. Exceptions from extraction propagate to the caller.
     */
    public final DocumentPackageReader.DocumentPackage loadDocument(ProgramManifest.Resource resource) throws IOException,
            NoSuchAlgorithmException, ParserConfigurationException, JSONException, SAXException {
        DocumentPackageReader.DocumentPackage cached = documentCache.get(resource.sha256);
        if (cached != null) return cached;
        if (storage == null) throw new IllegalArgumentException("DOCUMENT storage/resource is required");
        if (!"application/vnd.ykd.document+zip".equalsIgnoreCase(resource.mimeType)) {
            throw new IllegalArgumentException("resource is not an SVG document package");
        }
        File directory = DocumentPackageReader.documentDirectory(storage.documentsDir, resource.sha256);
        DocumentPackageReader.DocumentPackage document;
        try {
            document = DocumentPackageReader.readExtracted(directory, resource.sha256);
        } catch (Exception e) {
            document = DocumentPackageReader.extract(storage.resourceFile(resource.sha256), storage.documentsDir, resource.sha256);
        }
        documentCache.put(resource.sha256, document);
        return document;
    }

    /**
     * Reads the page's SVG as UTF-8, strips a leading XML declaration and wraps it in an HTML page
     * that stretches the SVG to the viewport. The result is cached under "documentId:pageId", so
     * later loads of the same page skip file reading.
     */
    public final String renderDocumentPage(DocumentPackageReader.DocumentPackage document,
                                           DocumentPackageReader.DocumentPage page) throws IOException {
        String key = document.id + ":" + page.id;
        String cached = textCache.get(key);
        if (cached != null) return cached;
        FileInputStream stream = new FileInputStream(page.file);
        String svg;
        try {
            svg = SignageStorage.readUtf8(stream);
        } finally {
            stream.close();
        }
        // The Content-Security-Policy admits only data: images and fonts and inline styles, and
        // refuses scripts, frames, connections, media and forms.
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; img-src data:; style-src 'unsafe-inline'; font-src data:; object-src 'none'; frame-src 'none'; connect-src 'none'; media-src 'none'; base-uri 'none'; form-action 'none'\"><style>html,body{width:100%;height:100%;margin:0;padding:0;overflow:hidden;background:transparent}body{display:flex;align-items:center;justify-content:center}svg{display:block;width:100%;height:100%;max-width:100%;max-height:100%}</style></head><body>"
                + svg.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "") + "</body></html>";
        textCache.put(key, html);
        return html;
    }

    /**
     * Records what rollbackTransition restores (source index, page clock, pause time, old layer
     * and regions) and what finishTransition needs (new layer and page, fade duration). durationMs
     * is replaced by showPage before arm is called.
     */
    public static final class PageTransition {
        public final int fromIndex,toIndex; public final long startedAt,pausedAt; public final FrameLayout oldLayer,newLayer; public final List<PlaylistRegion> oldRegions; public final JSONObject newPage; public final TransitionTicket ticket; public long durationMs=180L; public boolean finished;
        public PageTransition(int f,int t,long at,long paused,FrameLayout o,FrameLayout n,List<PlaylistRegion>old,JSONObject page,TransitionTicket ticket){fromIndex=f;toIndex=t;startedAt=at;pausedAt=paused;oldLayer=o;newLayer=n;oldRegions=old;newPage=page;this.ticket=ticket;}
    }

    /**
     * holds counts outstanding PageLeases. showPage raises it while building regions and then
     * calls arm. The transition finishes through tryComplete when holds reach zero, or through
     * complete when a timeout, the image cleanup deadline or a failed lease forces it. done and
     * cancelled make sure finishTransition is posted at most once, and it is posted rather than
     * run inline.
     */
    public final class TransitionTicket {
        public final boolean waits;public PageTransition transition;public Runnable timeout,cleanup;public int holds;public boolean armed,done,cancelled;
        public TransitionTicket(boolean waits){this.waits=waits;}
        /**
         * The 30 s timeout is armed in every case. IMAGE pages with pending holds also get the 250
         * ms cleanup deadline, after which the transition completes even if images are still
         * loading. tryComplete then finishes at once if nothing is pending.
         */
        public void arm(){armed=true;timeout=() -> complete(transition);mainHandler.postDelayed(timeout,TRANSITION_CREATE_TIMEOUT_MS);if(waits&&holds>0){cleanup=() -> complete(transition);mainHandler.postDelayed(cleanup,TRANSITION_CLEANUP_DELAY_MS);}tryComplete();}
        /**
         * The first caller wins; later calls, including from a cancelled ticket, do nothing.
         */
        public void complete(PageTransition target){if(cancelled||done)return;done=true;cancelled=true;cancelTasks();mainHandler.post(() -> finishTransition(target));}
        public void cancel(){cancelled=true;cancelTasks();}
        public final void tryComplete(){if(armed&&!cancelled&&!done&&holds<=0){cancelled=true;cancelTasks();PageTransition target=transition;mainHandler.post(() -> finishTransition(target));}}
        public final void cancelTasks(){if(timeout!=null)mainHandler.removeCallbacks(timeout);if(cleanup!=null)mainHandler.removeCallbacks(cleanup);timeout=null;cleanup=null;}
    }

    /**
     * Each lease acts once. release() forces the whole transition to complete (used on failure and
     * deadlines); releaseIfUnused only drops one hold and finishes when the count reaches zero,
     * and does nothing once the ticket is cancelled or done.
     */
    public static final class PageLease { public final TransitionTicket ticket; public boolean released; public PageLease(TransitionTicket ticket){this.ticket=ticket;} public void release(){if(released)return;released=true;ticket.complete(ticket.transition);} public void releaseIfUnused(){if(released)return;released=true;if(ticket.cancelled||ticket.done)return;ticket.holds=Math.max(0,ticket.holds-1);ticket.tryComplete();} }

    /**
     * Without a lease this is a plain Glide load. With one, the decode size is pinned to the
     * parent's laid-out size, or the canvas size when the parent has none, so the first frame is
     * ready for the switch. A failed load releases the lease (forcing completion); a ready image
     * posts releaseIfUnused so it runs after the view has the drawable.
     */
    public final void loadBackgroundImage(ImageView view, File file, PageLease lease) {
        if (lease == null) {
            Glide.with(activity).load(file).dontAnimate().into(view);
            return;
        }
        View parent = (View) view.getParent();
        ViewGroup.LayoutParams layout = parent == null ? null : parent.getLayoutParams();
        int width = layout != null && layout.width > 0 ? layout.width : Math.max(1, playlist.width);
        int height = layout != null && layout.height > 0 ? layout.height : Math.max(1, playlist.height);
        Glide.with(activity).load(file).dontAnimate().override(width, height)
            .listener(new RequestListener<Drawable>() {
                @Override public boolean onLoadFailed(GlideException cause, Object model, Target<Drawable> target, boolean first) { lease.release(); return false; }
                @Override public boolean onResourceReady(Drawable image, Object model, Target<Drawable> target, DataSource source, boolean first) { view.post(lease::releaseIfUnused); return false; }
            }).into(view);
        // Polling runs alongside the listener; whichever reports first releases the lease, and the
        // released flag turns the other into a no-op.
        waitForImage(view, lease, SystemClock.elapsedRealtime() + TRANSITION_CREATE_TIMEOUT_MS);
    }

    /**
     * Polls every 16 ms. A drawable present posts releaseIfUnused; passing the deadline forces
     * release; polling stops once the lease is released or the ticket cancelled.
     */
    public final void waitForImage(ImageView view, PageLease lease, long deadline) {
        if (lease.released || lease.ticket.cancelled) return;
        if (view.getDrawable() != null) { view.post(lease::releaseIfUnused); return; }
        if (SystemClock.elapsedRealtime() >= deadline) { lease.release(); return; }
        view.postDelayed(() -> waitForImage(view, lease, deadline), 16L);
    }

    /**
     * Reverses a transition that has not finished. It cancels the ticket so no finish runs, ends
     * the half-built new regions and detaches the new layer. It then reinstates the old layer, page
     * index, clock and regions. The old regions get heldForTransition=false again so their end
     * timers may arm, and they resume unless the host is paused.
     */
    public final void rollbackTransition(boolean reschedule) {
        PageTransition transition=currentTransition;
        if(transition==null||transition.finished)return;
        currentTransition=null; transition.ticket.cancel();
        for(PlaylistRegion region:new ArrayList<>(regions))region.endElement(); regions.clear();
        if(transition.newLayer.getParent() instanceof ViewGroup)((ViewGroup)transition.newLayer.getParent()).removeView(transition.newLayer);
        pageLayer=transition.oldLayer; pageLayer.animate().cancel(); pageLayer.setAlpha(1f);
        pageIndex=transition.fromIndex; pageStartTime=transition.startedAt; pausedAt=transition.pausedAt;
        regions.addAll(transition.oldRegions); transition.oldRegions.clear();
        if(!paused)for(PlaylistRegion region:new ArrayList<>(regions)){region.heldForTransition=false;region.resume();}
        // After a failed page the advance is retried in 1 s, but not while paused.
        transition.finished=true; if(reschedule&&!paused)scheduleAdvance(1000L);
    }

    /**
     * Acts only on the current, unfinished transition, so stale posts from timeouts or leases are
     * ignored. It announces the new page, fades the new layer and removes the old regions and
     * layer after the fade, then arms the page advance and preloads the following page.
     */
    private void finishTransition(PageTransition transition){
        if(transition==null||transition.finished||currentTransition!=transition)return;
        if(pendingTransition==transition)pendingTransition=null;
        transition.finished=true; long duration=transition.durationMs;
        List<PlaylistRegion> snapshot=new ArrayList<>(transition.oldRegions); transition.oldRegions.clear();
        String pageId=transition.newPage.optString("pageId","page-"+transition.toIndex); PlayerStatus.INSTANCE.setActiveProgram(playlist.programId,playlist.revision,pageId); if(listener!=null)listener.onPageChanged(pageId);
        Runnable cleanup=() -> {for(PlaylistRegion region:snapshot)region.endElement(); if(transition.oldLayer!=null&&transition.oldLayer.getParent() instanceof ViewGroup)((ViewGroup)transition.oldLayer.getParent()).removeView(transition.oldLayer); if(currentTransition==transition)currentTransition=null;};
        // With a positive duration the cleanup runs as the fade's end action; with 0 it runs at
        // once.
        if(duration>0L)transition.newLayer.animate().alpha(1f).setDuration(duration).withEndAction(cleanup).start(); else {transition.newLayer.setAlpha(1f);cleanup.run();}
        if(!paused)scheduleAdvance(pageDurationMs(transition.newPage));
        preloadNextPage();
    }
    /**
     * An availability object takes precedence. An element with none of the validity keys is
     * available. Otherwise the element itself is checked by ScheduleUtils.isWithinAvailability. A
     * resource known to the map must also pass its own availability check.
     */
    public final boolean isElementAvailable(JSONObject element){
        long now=ServerClock.now();
        boolean available;
        if(element==null)available=false;
        else{
            JSONObject availability=element.optJSONObject("availability");
            if(availability!=null)available=ScheduleUtils.isWithinAvailability(availability,now);
            else if(!element.has("validFrom")&&!element.has("validTo")&&!element.has("validBefore")&&!element.has("validAfter")&&!element.has("validSlots")&&!element.has("periods"))available=true;
            else available=ScheduleUtils.isWithinAvailability(element,now);
        }
        if(!available)return false;
        ProgramManifest.Resource resource=resourceMap.get(element.optString("resourceId",""));
        return resource==null||ScheduleUtils.isWithinAvailability(resource.availability,ServerClock.now());
    }
    /**
     * preloadNextPage warms Glide for the next page's available images and renders the first page
     * of its documents. findNextIndex returns start clamped when no page carries schedule data;
     * otherwise it scans from start in direction for the first non-filler page scheduled at at,
     * or, when none is scheduled, the first filler, else the current page. Windows include their
     * start and exclude their end. Example: pages [A 9–10 h, B filler, C 10–11 h] from 0 at 10:30
     * gives 2; at 12:00 gives 1.
     */
    public final void preloadNextPage(){if(pages==null||pages.length()<2)return;int next=randomPlayback?nextPlayOrderPage():nextIndex((pageIndex+1)%pages.length(),1);JSONObject page=pages.optJSONObject(next);if(page==null)return;JSONArray regions=page.optJSONArray("regions");if(regions==null)return;for(int r=0;r<regions.length();r++){JSONObject region=regions.optJSONObject(r);JSONArray elements=region==null?null:region.optJSONArray("elements");if(elements==null)continue;for(int e=0;e<elements.length();e++){JSONObject element=elements.optJSONObject(e);if(element==null||!isElementAvailable(element))continue;String type=element.optString("type","").toUpperCase(Locale.US);ProgramManifest.Resource resource=resourceMap.get(element.optString("resourceId",""));if(resource!=null&&"IMAGE".equals(type))Glide.with(activity).load(storage.resourceFile(resource.sha256)).preload();else if(resource!=null&&"DOCUMENT".equals(type))try{DocumentPackageReader.DocumentPackage document=loadDocument(resource);if(!document.pages.isEmpty())renderDocumentPage(document,document.pages.get(0));}catch(Exception ignored){}}}}public final int nextIndex(int start,int direction){return findNextIndex(start,direction,ServerClock.now());}public final int findNextIndex(int start,int direction,long at){if(pages==null||pages.length()==0)return-1;boolean hasMarker=false,hasScheduled=false;for(int i=0;i<pages.length();i++){JSONObject item=pages.optJSONObject(i);if(item==null)continue;if(item.has("scheduleFiller")||ScheduleUtils.hasScheduleData(item))hasMarker=true;if(!item.optBoolean("scheduleFiller",false)&&isScheduledAt(item,at))hasScheduled=true;}if(!hasMarker)return Math.max(0,Math.min(start,pages.length()-1));int safeDirection=direction<0?-1:1;for(int offset=0;offset<pages.length();offset++){int index=(start+safeDirection*offset)%pages.length();if(index<0)index+=pages.length();JSONObject item=pages.optJSONObject(index);if(item==null)continue;boolean filler=item.optBoolean("scheduleFiller",false);if(hasScheduled&&!filler&&isScheduledAt(item,at)||!hasScheduled&&filler)return index;}return Math.max(0,Math.min(pageIndex,pages.length()-1));}public final boolean isScheduledAt(JSONObject item,long now){if(item.has("scheduleStartAt")&&item.has("scheduleEndAt")&&item.optLong("scheduleStartAt",Long.MAX_VALUE)<=now&&now<item.optLong("scheduleEndAt",Long.MIN_VALUE))return true;JSONArray windows=item.optJSONArray("scheduleWindows");if(windows==null)return false;for(int i=0;i<windows.length();i++){JSONObject window=windows.optJSONObject(i);if(window!=null&&window.optLong("startAt",Long.MAX_VALUE)<=now&&now<window.optLong("endAt",Long.MIN_VALUE))return true;}return false;}

    /**
     * Sets underline on or off for its range, so a text run can also turn underline off against
     * the view's own setting.
     */
    public static final class UnderlineToggleSpan extends CharacterStyle implements UpdateAppearance {
        public final boolean underline;

        public UnderlineToggleSpan(boolean underline) {
            this.underline = underline;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setUnderlineText(underline);
        }
    }

    /**
     * Sets the typeface for both drawing and measuring, so line widths are computed with the same
     * font that is drawn.
     */
    public static final class CustomTypefaceSpan extends MetricAffectingSpan {
        public final Typeface typeface;

        public CustomTypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }

    /**
     * Shows a PDF one page at a time through PdfRenderer and cycles pages on mainHandler.
     * clearElement closes the renderer and descriptor and recycles the bitmap.
     */
    public final class PdfPager {
        public int currentPage;
        public Runnable nextTask;
        public Bitmap bitmap;
        public final ImageView imageView;
        public final long pageDurationMs;
        public ParcelFileDescriptor descriptor;
        public PdfRenderer renderer;

        public PdfPager(File file, ImageView imageView, long pageDurationMs) throws IOException {
            this.imageView = imageView;
            this.pageDurationMs = pageDurationMs;
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // The renderer is stored before the page check, so an empty PDF throws with renderer
            // and descriptor already open.
            if ((renderer = new PdfRenderer(descriptor)).getPageCount() == 0) {
                throw new IllegalArgumentException("PDF has no pages");
            }
        }

        /**
         * Renders at the parent's width, or 1 280 px before layout, keeping the page's aspect
         * ratio: a 612×792 page at width 1 280 becomes 1 280×1 656. The old bitmap is recycled
         * only after the new one is shown, then the next page is scheduled.
         */
        public void renderPage(int index) {
            PdfRenderer current = renderer;
            if (current == null) return;
            currentPage = index;
            PdfRenderer.Page page = current.openPage(index);
            try {
                View parent = (View) imageView.getParent();
                int width = Math.max(1, parent != null && parent.getWidth() > 0 ? parent.getWidth() : 1280);
                Bitmap rendered = Bitmap.createBitmap(width,
                        Math.max(1, page.getHeight() * width / Math.max(1, page.getWidth())), Bitmap.Config.ARGB_8888);
                page.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                Bitmap previous = bitmap;
                bitmap = rendered;
                imageView.setImageBitmap(rendered);
                if (previous != null && previous != rendered && !previous.isRecycled()) {
                    previous.recycle();
                }
            } finally {
                page.close();
            }
            scheduleNext();
        }

        /**
         * Only multi-page documents cycle, and not while the host is paused; the next page wraps
         * to 0 after the last.
         */
        public void scheduleNext() {
            PdfRenderer current = renderer;
            if (current != null && current.getPageCount() > 1) {
                if (!paused) {
                    nextTask = () -> {
                        PdfRenderer active = renderer;
                        if (active != null) renderPage((currentPage + 1) % active.getPageCount());
                    };
                    mainHandler.postDelayed(nextTask, pageDurationMs);
                }
            }
        }
    }

    /**
     * Pages a document package with two WebViews: the front one is visible while the back one
     * preloads the following page, and advance swaps them once the back one reports rendered. Page
     * timers save their remainder in remainingMs across pauses; onReady and onFailure report the
     * first page's result once.
     */
    public final class DocumentPlayer {
        public WebView frontView;
        public WebView backView;
        public int documentPage;
        public Runnable pageTask;
        public long pageTaskAt;
        public boolean paused;
        public boolean released;
        public boolean frontReady;
        public boolean backReady;
        public long backLoadStartedAt;
        public Runnable loadTimeoutTask;
        public Runnable onReady;
        public Runnable onFailure;
        /**
         * -1 means no remainder is saved.
         */
        public long remainingMs = -1L;
        public final PlaylistRegion region;
        public final FrameLayout host;
        public final JSONObject config;
        public final DocumentPackageReader.DocumentPackage document;
        public final boolean loop;

        public DocumentPlayer(PlaylistRegion region, FrameLayout host, JSONObject config,
                              DocumentPackageReader.DocumentPackage document) {
            this.region = region;
            this.host = host;
            this.config = config;
            this.document = document;
            // Paging loops by default when the element has a duration or the region has only this
            // element; loopPages and then loop override that.
            boolean hasDuration = config.optLong("durationMs", 0L) > 0L;
            JSONArray elements = region.elements;
            boolean singleElement = elements == null || elements.length() <= 1;
            loop = config.optBoolean("loopPages", config.optBoolean("loop", hasDuration || singleElement));
        }

        /**
         * A single looping page only re-arms its timer. At the end of a non-looping document the
         * region moves to its next element. If the back page is not rendered yet, the swap is
         * retried every 100 ms until its load has run 30 s, then the player fails.
         */
        public void advance() {
            pageTask = null;
            pageTaskAt = 0L;
            remainingMs = -1L;
            if (released || paused || SignageTaskHost.this.paused) return;
            if (document.pages.size() == 1 && loop) {
                scheduleAdvance(pageDuration(0));
                return;
            }
            int next = documentPage + 1;
            if (next >= document.pages.size()) {
                if (!loop) {
                    region.advanceElement();
                    return;
                }
                next = 0;
            }
            if (!backReady) {
                if (backLoadStartedAt > 0L && SystemClock.elapsedRealtime() - backLoadStartedAt >= 30000L) {
                    fail();
                } else {
                    pageTask = this::advance;
                    remainingMs = 100L;
                    pageTaskAt = SystemClock.elapsedRealtime() + 100L;
                    mainHandler.postDelayed(pageTask, 100L);
                }
                return;
            }
            try {
                // Swap: the preloaded back view becomes the front and is raised; the old front
                // turns into the hidden back and receives the next preload.
                WebView previousFront = frontView;
                WebView view = frontView = backView;
                backView = previousFront;
                frontReady = true;
                backReady = false;
                documentPage = next;
                view.setVisibility(View.VISIBLE);
                frontView.bringToFront();
                backView.setVisibility(View.INVISIBLE);
                preloadNextPage();
                scheduleAdvance(pageDuration(documentPage));
            } catch (Exception e) {
                region.endReason = "FAILED";
                region.showMessage("\u6587\u6863\u9875\u9762\u52a0\u8f7d\u5931\u8d25");
                region.scheduleEnd(3000L);
            }
        }

        /** Lets only inline data and about: URLs load; everything else gets an empty response. */
        public WebResourceResponse blockRequest(String url) {
            String normalized = url == null ? "" : url.trim().toLowerCase(Locale.US);
            return !normalized.startsWith("data:") && !normalized.startsWith("about:")
                    ? new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])) : null;
        }

        /**
         * Document views run without JavaScript, file, content, cache, storage or network access,
         * and every navigation is cancelled; pages can only render the inline SVG handed to
         * loadPage.
         */
        public final WebView createWebView() {
            WebView view = new WebView(activity);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setVerticalScrollBarEnabled(false);
            view.setHorizontalScrollBarEnabled(false);
            WebSettings settings = view.getSettings();
            settings.setJavaScriptEnabled(false);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setBlockNetworkLoads(true);
            settings.setDomStorageEnabled(false);
            settings.setDatabaseEnabled(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setSaveFormData(false);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setDefaultTextEncodingName("utf-8");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Off-screen pre-raster on API 23+ lets the hidden back view render before it is
                // swapped in.
                settings.setOffscreenPreRaster(true);
            }
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            view.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (released) return;
                    String trimmed = url == null ? "" : url.trim();
                    String scheme = Uri.parse(trimmed).getScheme();
                    // Only finished loads with an https or data scheme count; about:blank (from
                    // destroyWebView) is ignored. On API 23+ readiness waits for the visual state
                    // callback so the page has been drawn; earlier versions wait 32 ms.
                    if (trimmed.length() != 0 && !"about:blank".equalsIgnoreCase(trimmed)
                            && ("https".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme))) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            view.postVisualStateCallback(SystemClock.elapsedRealtimeNanos(), new WebView.VisualStateCallback() {
                                @Override
                                public void onComplete(long requestId) {
                                    onPageRendered(view);
                                }
                            });
                        } else {
                            view.postDelayed(() -> onPageRendered(view), 32L);
                        }
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    mainHandler.post(DocumentPlayer.this::fail);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Errors of sub-resources are ignored; only main-frame errors fail the player.
                    if (request != null && !request.isForMainFrame()) return;
                    mainHandler.post(DocumentPlayer.this::fail);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    return blockRequest(request != null && request.getUrl() != null ? request.getUrl().toString() : "");
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    return blockRequest(url);
                }

                // Returning true cancels every navigation, so links inside a document cannot leave
                // the page.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return true;
                }
            });
            return view;
        }

        /**
         * Before the first page renders, a pending onFailure runs instead and clears both
         * callbacks (the swap or lease path). Otherwise the error is shown only if this player is
         * still the region's current one, and the element ends 3 s later.
         */
        public final void fail() {
            if (released) return;
            if (!frontReady) {
                Runnable failure = onFailure;
                if (failure != null) {
                    onReady = null;
                    onFailure = null;
                    failure.run();
                    return;
                }
            }
            if (region.documentPlayer != this) return;
            region.endReason = "FAILED";
            region.showMessage("\u6587\u6863\u9875\u9762\u52a0\u8f7d\u5931\u8d25");
            region.scheduleEnd(3000L);
        }

        /**
         * Marks the view not ready before loading; for the back view it also records the load
         * start that advance measures its 30 s limit from.
         */
        public final void loadPage(WebView view, int index) throws IOException {
            DocumentPackageReader.DocumentPage page = document.pages.get(index);
            String html = renderDocumentPage(document, page);
            String baseUrl = DOCUMENT_BASE + document.id + "/" + index + "/";
            if (view == frontView) {
                frontReady = false;
            } else if (view == backView) {
                backReady = false;
                backLoadStartedAt = SystemClock.elapsedRealtime();
            }
            view.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        }

        /**
         * For the front view: cancels the start timeout, arms the page timer if none is pending
         * (from the remainder saved by start or pause), and runs onReady once. For the back view
         * it only marks the preload ready.
         */
        public final void onPageRendered(WebView view) {
            if (released) return;
            if (view == frontView) {
                frontReady = true;
                Runnable timeout = loadTimeoutTask;
                if (timeout != null) {
                    mainHandler.removeCallbacks(timeout);
                    loadTimeoutTask = null;
                }
                if (pageTask == null) {
                    long remaining = remainingMs;
                    scheduleAdvance(remaining <= 0L ? pageDuration(documentPage) : remaining);
                }
                Runnable ready = onReady;
                if (ready != null) {
                    onReady = null;
                    onFailure = null;
                    ready.run();
                }
            } else if (view == backView) {
                backReady = true;
            }
        }

        /**
         * Saves the time left on the page timer so resume continues from it: a timer due at now +
         * 2 300 keeps 2 300, never less than 1.
         */
        public void pause() {
            if (released || paused) return;
            paused = true;
            Runnable task = pageTask;
            if (task != null) {
                mainHandler.removeCallbacks(task);
                long at = pageTaskAt;
                if (at > 0L) remainingMs = Math.max(1L, at - SystemClock.elapsedRealtime());
                pageTask = null;
                pageTaskAt = 0L;
            }
            if (frontView != null) frontView.onPause();
            if (backView != null) backView.onPause();
        }

        /**
         * Idempotent; clears every timer and callback and destroys both WebViews.
         */
        public void release() {
            if (released) return;
            released = true;
            if (pageTask != null) mainHandler.removeCallbacks(pageTask);
            if (loadTimeoutTask != null) mainHandler.removeCallbacks(loadTimeoutTask);
            pageTask = null;
            loadTimeoutTask = null;
            onReady = null;
            onFailure = null;
            pageTaskAt = 0L;
            remainingMs = -1L;
            destroyWebView(frontView);
            destroyWebView(backView);
            frontView = null;
            backView = null;
        }

        /**
         * Stores the delay as the remainder (at least 500 ms) even when nothing is armed, so a
         * later resume picks it up; nothing is armed while released or paused.
         */
        public final void scheduleAdvance(long delay) {
            if (pageTask != null) mainHandler.removeCallbacks(pageTask);
            remainingMs = Math.max(500L, delay);
            if (!released && !paused && !SignageTaskHost.this.paused) {
                pageTask = this::advance;
                long remaining = remainingMs;
                pageTaskAt = SystemClock.elapsedRealtime() + remaining;
                mainHandler.postDelayed(pageTask, remaining);
                return;
            }
            pageTask = null;
            pageTaskAt = 0L;
        }

        /**
         * If the first page is already rendered, ready runs at once and both callbacks are
         * dropped.
         */
        public void setCallbacks(Runnable ready, Runnable failure) {
            this.onReady = ready;
            this.onFailure = failure;
            if (frontReady) {
                this.onReady = null;
                this.onFailure = null;
                ready.run();
            }
        }

        /**
         * Both views are added to the host, the front page loads, the following page preloads into
         * the hidden back view, and the first page's duration becomes the remainder that
         * onPageRendered arms. The 30 s timeout fails the player if the front never renders.
         */
        public void start() throws IOException {
            if (document.pages.isEmpty()) {
                throw new IllegalArgumentException("DOCUMENT package has no pages");
            }
            frontView = createWebView();
            (backView = createWebView()).setVisibility(View.INVISIBLE);
            host.addView(frontView, matchParentParams());
            host.addView(backView, matchParentParams());
            documentPage = 0;
            loadPage(frontView, 0);
            preloadNextPage();
            remainingMs = pageDuration(documentPage);
            loadTimeoutTask = this::fail;
            mainHandler.postDelayed(loadTimeoutTask, 30000L);
        }

        /**
         * Stops and blanks the view before detaching and destroying it; any error during teardown
         * is swallowed.
         */
        public final void destroyWebView(WebView view) {
            if (view == null) return;
            try {
                view.stopLoading();
                view.loadUrl("about:blank");
                view.clearHistory();
                view.removeAllViews();
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                view.destroy();
            } catch (Throwable ignored) {}
        }

        /**
         * A configured pageDurationMs applies to every page; otherwise the package page's own
         * duration is used, never below 500 ms.
         */
        public final long pageDuration(int index) {
            long configured = config.optLong("pageDurationMs", 0L);
            return Math.max(500L, configured <= 0L ? document.pages.get(index).durationMs : configured);
        }

        /**
         * Nothing is preloaded for single-page documents or past the end of a non-looping one; a
         * looping document preloads page 0 after the last.
         */
        public final void preloadNextPage() throws IOException {
            if (backView != null && document.pages.size() > 1) {
                int next = documentPage + 1;
                if (next >= document.pages.size()) {
                    if (!loop) return;
                    next = 0;
                }
                loadPage(backView, next);
            }
        }

        /**
         * Re-arms from the saved remainder; with none saved, no timer starts.
         */
        public void resume() {
            if (released || !paused) return;
            paused = false;
            if (frontView != null) frontView.onResume();
            if (backView != null) backView.onResume();
            long remaining = remainingMs;
            if (remaining > 0L) scheduleAdvance(remaining);
        }
    }

    /**
     * One region of the page: a clipped FrameLayout placed at the region's x, y, width and height
     * on the page layer, showing its elements in turn. Element teardown, pause and sync state all
     * live here, and its timers post to the host's mainHandler.
     */
    public final class PlaylistRegion {
        /** The renderer this region belongs to, for engine callbacks that post to its handler. */
        public final SignageTaskHost host = SignageTaskHost.this;
        /** Set by the sync frame barrier when this region's engine armed a frame-accurate pause. */
        public boolean framePauseArmed;
        /**
         * syncTask starts playback at a master-supplied instant; syncTargetNanos is the instant it
         * was scheduled for.
         */
        public Runnable syncTask;
        public long syncTargetNanos;
        public long syncStartedNanos;
        public boolean pendingResync;
        /**
         * timerTask is the TIMER element's per-second tick; loadTimeoutTask and refreshTask belong
         * to web and HTML app elements.
         */
        public Runnable timerTask;
        public Runnable loadTimeoutTask;
        public Runnable refreshTask;
        public View currentView;
        public long elementStartedAt;
        public boolean completed;
        public long lastHardAlignAt;
        /**
         * While true, scheduleEnd stores the remainder but does not arm, so regions frozen for a
         * page transition never end on their own.
         */
        public boolean heldForTransition;
        public int elementIndex;
        public PlaybackEngine player;
        public WebView webView;
        public WeatherWidget weatherView;
        public PdfPager pdfPager;
        public DocumentPlayer documentPlayer;
        /**
         * Pending views and players of an in-place swap that has not completed yet; stop removes
         * them.
         */
        public ImageView pendingImage;
        public DocumentPlayer pendingDocument;
        public FrameLayout pendingDocumentLayer;
        /**
         * previousView and previousDocument are the outgoing element during a cross-fade, removed
         * when the fade ends or on pause.
         */
        public View previousView;
        public DocumentPlayer previousDocument;
        /**
         * Bumped by stop and by each swap; swap callbacks carrying an older generation are
         * ignored.
         */
        public int swapGeneration;
        public Runnable endTask;
        public long endAt;
        public Runnable playbackEndTask;
        public PlaybackEngine syncedPlayer;
        public long syncStartMs;
        public long playbackEndMs;
        public long playbackEndAt;
        /**
         * Remainders in milliseconds of the suspended end timers; -1 means none is saved.
         */
        public long remainingEndMs = -1L;
        public long remainingPlaybackEndMs = -1L;
        public String elementId = "";
        public String elementType = "";
        public String elementKey = "";
        /**
         * Reported to onElementEnded; it stays INTERRUPTED unless the element completes or fails.
         */
        public String endReason = "INTERRUPTED";
        public final String pageId;
        public final JSONObject regionConfig;
        public PageLease lease;
        /**
         * false only for the synthetic background-audio region.
         */
        public final boolean primary;
        public final FrameLayout layout;
        public final JSONArray elements;

        /**
         * The layout is added to the host's current pageLayer at construction, so a region must be
         * created after showPage has built that layer.
         */
        public PlaylistRegion(String pageId, JSONObject regionConfig, PageLease lease, boolean primary) {
            this.pageId = pageId;
            this.regionConfig = regionConfig;
            this.lease = lease;
            this.primary = primary;
            layout = new FrameLayout(activity);
            layout.setClipChildren(true);
            layout.setClipToPadding(true);
            layout.setAlpha((float) regionConfig.optDouble("opacity", 1.0));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(regionConfig.optInt("width"), regionConfig.optInt("height"));
            params.leftMargin = regionConfig.optInt("x");
            params.topMargin = regionConfig.optInt("y");
            pageLayer.addView(layout, params);
            elements = regionConfig.optJSONArray("elements");
        }

        /**
         * Acts only when called with null or with the view currently fading out, so a stale fade
         * end action cannot remove a newer previous view.
         */
        public final void removePreviousView(View view) {
            if (view != null && previousView != view) return;
            View previous = previousView;
            DocumentPlayer document = previousDocument;
            previousView = null;
            previousDocument = null;
            if (document != null) document.release();
            if (previous instanceof ImageView) {
                Glide.with(activity).clear((ImageView) previous);
            }
            if (previous != null) {
                previous.animate().cancel();
                if (previous.getParent() instanceof ViewGroup) {
                    ((ViewGroup) previous.getParent()).removeView(previous);
                }
            }
        }

        /**
         * Suspends both end timers with their remainders, pauses engine, web view, weather and
         * document player, and removes the PDF's next-page task. A cross-fade in progress is cut
         * short: the new view is set fully opaque and the old one removed.
         */
        public void pause() {
            suspendEndTimer();
            suspendPlaybackEndTimer();
            if (player != null) player.pause();
            if (webView != null) webView.onPause();
            if (weatherView != null) weatherView.stop();
            View view = currentView;
            if (view != null) {
                view.animate().cancel();
                if (previousView != null) currentView.setAlpha(1.0F);
            }
            removePreviousView(null);
            PdfPager pager = pdfPager;
            if (pager != null) {
                Runnable next = pager.nextTask;
                if (next != null) mainHandler.removeCallbacks(next);
            }
            if (documentPlayer != null) documentPlayer.pause();
        }

        /**
         * Acts only when not paused and the engine is still both current and synced, so a start
         * scheduled for a replaced player does nothing. Syncable engines drop their sync anchor
         * before the synced seek.
         */
        public final void startSyncedPlayback(PlaybackEngine engine) {
            if (!paused && engine != null && engine == player && engine == syncedPlayer) {
                lastHardAlignAt = SystemClock.elapsedRealtime();
                syncStartedNanos = SystemClock.elapsedRealtimeNanos();
                if (engine instanceof SyncablePlaybackEngine) {
                    SyncablePlaybackEngine syncable = (SyncablePlaybackEngine) engine;
                    syncable.clearSyncAnchor();
                    syncable.seekSynced(syncStartMs);
                } else {
                    engine.seekTo(syncStartMs);
                }
                engine.play();
            }
        }

        /**
         * Warms the next available element's image in Glide or renders its document's first page,
         * so the next switch has its content ready; failures are ignored.
         */
        public final void preloadNextElement() {
            if (elements == null || elements.length() < 2) return;
            int next = nextAvailableElement((elementIndex + 1) % elements.length());
            if (next < 0 || next == elementIndex) return;
            JSONObject element = elements.optJSONObject(next);
            if (element == null) return;
            String type = element.optString("type", "").toUpperCase(Locale.US);
            ProgramManifest.Resource resource = resourceMap.get(element.optString("resourceId", ""));
            if (resource == null) return;
            if ("IMAGE".equals(type)) {
                Glide.with(activity).load(storage.resourceFile(resource.sha256)).preload();
            } else if ("DOCUMENT".equals(type)) {
                try {
                    DocumentPackageReader.DocumentPackage document = loadDocument(resource);
                    if (!document.pages.isEmpty()) renderDocumentPage(document, document.pages.get(0));
                } catch (Exception ignored) {}
            }
        }

        /**
         * Saves the time left before cancelling, at least 1 ms: an end due at now + 1 200 keeps 1
         * 200.
         */
        public final void suspendEndTimer() {
            Runnable task = endTask;
            if (task == null) return;
            mainHandler.removeCallbacks(task);
            long at = endAt;
            if (at > 0L) remainingEndMs = Math.max(1L, at - SystemClock.elapsedRealtime());
            endTask = null;
            endAt = 0L;
        }

        public final void suspendPlaybackEndTimer() {
            Runnable task = playbackEndTask;
            if (task == null) return;
            mainHandler.removeCallbacks(task);
            long at = playbackEndAt;
            if (at > 0L) remainingPlaybackEndMs = Math.max(1L, at - SystemClock.elapsedRealtime());
            playbackEndTask = null;
            playbackEndAt = 0L;
        }

        /**
         * Reports the element's end with its run time, reason and completed flag, then resets
         * bookkeeping and releases every view, engine, web view, weather fetch, PDF renderer and
         * document player. The lease reference is dropped without releasing it; beginElement keeps
         * it across this call.
         */
        public final void clearElement() {
            stop(false);
            removePreviousView(null);
            lease = null;
            if (elementStartedAt > 0L && listener != null) {
                listener.onElementEnded(pageId, regionConfig.optString("regionId", ""), elementId, elementType,
                        Math.max(0L, System.currentTimeMillis() - elementStartedAt), endReason, completed);
            }
            elementStartedAt = 0L;
            elementId = "";
            elementType = "";
            elementKey = "";
            lastHardAlignAt = 0L;
            pendingResync = false;
            completed = false;
            endReason = "INTERRUPTED";
            if (endTask != null) mainHandler.removeCallbacks(endTask);
            endTask = null;
            endAt = 0L;
            remainingEndMs = -1L;
            clearSync();
            if (timerTask != null) mainHandler.removeCallbacks(timerTask);
            timerTask = null;
            if (loadTimeoutTask != null) mainHandler.removeCallbacks(loadTimeoutTask);
            loadTimeoutTask = null;
            if (refreshTask != null) mainHandler.removeCallbacks(refreshTask);
            refreshTask = null;
            if (player != null) {
                try {
                    player.release();
                } catch (Throwable ignored) {}
                player = null;
            }
            if (webView != null) {
                try {
                    webView.stopLoading();
                    if (webView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) webView.getParent()).removeView(webView);
                    }
                    webView.destroy();
                } catch (Throwable ignored) {}
                webView = null;
            }
            // Weather is shut down in place: refresh task removed and the running HTTP call
            // cancelled, once only because of the released flag.
            WeatherWidget weather = weatherView;
            if (weather != null) {
                if (!weather.released) {
                    weather.released = true;
                    weather.stopped = true;
                    weather.mainHandler.removeCallbacks(weather.refreshTask);
                    Call call = weather.activeCall;
                    if (call != null) {
                        call.cancel();
                        weather.activeCall = null;
                    }
                }
                weatherView = null;
            }
            // The renderer and descriptor are closed and nulled before the bitmap is recycled, so
            // a pending page task finds no renderer.
            PdfPager pager = pdfPager;
            if (pager != null) {
                if (pager.nextTask != null) mainHandler.removeCallbacks(pager.nextTask);
                if (pager.renderer != null) pager.renderer.close();
                if (pager.descriptor != null) {
                    try {
                        pager.descriptor.close();
                    } catch (Exception ignored) {}
                }
                pager.renderer = null;
                pager.descriptor = null;
                pager.imageView.setImageDrawable(null);
                if (pager.bitmap != null && !pager.bitmap.isRecycled()) pager.bitmap.recycle();
                pager.bitmap = null;
                pdfPager = null;
            }
            if (documentPlayer != null) {
                documentPlayer.release();
                documentPlayer = null;
            }
            if (currentView instanceof ImageView) {
                Glide.with(activity).clear((ImageView) currentView);
            }
            if (currentView != null) currentView.animate().cancel();
            currentView = null;
            layout.removeAllViews();
            layout.setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Throws when the element's resourceId is not in the manifest, which beginElement turns
         * into a region error.
         */
        public final ProgramManifest.Resource requireResource(JSONObject object) {
            ProgramManifest.Resource resource = resourceMap.get(object.optString("resourceId", ""));
            if (resource == null) throw new IllegalArgumentException("element resource is missing");
            return resource;
        }

        /**
         * Also requires the file to be present in storage.
         */
        public final File requireResourceFile(JSONObject object) {
            ProgramManifest.Resource resource = requireResource(object);
            File file = storage.resourceFile(resource.sha256);
            if (!file.isFile()) throw new IllegalStateException("resource file is missing");
            return file;
        }

        /**
         * A syncable engine with a pending resync resumes through syncResume instead of play.
         * Saved end-timer remainders are re-armed, subject to the same pause, follower and
         * transition checks as before.
         */
        public void resume() {
            PlaybackEngine engine = player;
            if (engine instanceof SyncablePlaybackEngine && pendingResync) {
                ((SyncablePlaybackEngine) engine).syncResume();
                pendingResync = false;
            } else if (engine != null) {
                engine.play();
            }
            if (webView != null) webView.onResume();
            WeatherWidget weather = weatherView;
            if (weather != null && !weather.released && weather.stopped) {
                weather.stopped = false;
                weather.fetchWeather();
            }
            if (pdfPager != null) pdfPager.scheduleNext();
            if (documentPlayer != null) documentPlayer.resume();
            long remaining = remainingEndMs;
            if (remaining > 0L) scheduleEnd(remaining);
            long remainingPlayback = remainingPlaybackEndMs;
            if (remainingPlayback > 0L) schedulePlaybackEnd(remainingPlayback);
        }

        /**
         * The delay is at least 500 ms. The remainder is stored even when nothing is armed, so a
         * later resume arms it. Nothing is armed while the host is paused, while the host is a sync
         * follower, or while the region is held for a transition.
         */
        public final void scheduleEnd(long delay) {
            if (endTask != null) mainHandler.removeCallbacks(endTask);
            long wait = Math.max(500L, delay);
            remainingEndMs = wait;
            endAt = 0L;
            if (!paused && !syncFollower && !heldForTransition) {
                endTask = this::advanceElement;
                endAt = SystemClock.elapsedRealtime() + wait;
                mainHandler.postDelayed(endTask, wait);
                return;
            }
            endTask = null;
        }

        /**
         * Loops synced media slightly before its end: the lead is a twentieth of the duration
         * clamped to 100..1 000 ms, and the result is at least 500. 30 000 ms gives 29 000; 4 000
         * gives 3 800; 600 gives 500. Nothing is armed without a player or a positive duration.
         */
        public final void scheduleSyncedEnd(long startMs, long durationMs) {
            clearSync();
            PlaybackEngine engine = player;
            if (engine != null && durationMs > 0L) {
                syncedPlayer = engine;
                syncStartMs = Math.max(0L, startMs);
                long end;
                if (durationMs <= 0L) {
                    end = -1L;
                } else {
                    end = Math.max(500L, durationMs - Math.min(1000L, Math.max(100L, durationMs / 20L)));
                }
                playbackEndMs = end;
                remainingPlaybackEndMs = end;
                schedulePlaybackEnd(end);
            }
        }

        /**
         * Shows element requested, or the next available one. When the region already shows an
         * element and the new one is of the same IMAGE or DOCUMENT kind, it swaps in place: the
         * new view loads at alpha 0 over the current one and its callbacks complete the switch.
         * Otherwise the current element is cleared and the new one is built from scratch.
         */
        public void beginElement(int requested) {
            int index = nextAvailableElement(requested);
            if (index >= 0) {
                JSONObject object = elements.optJSONObject(index);
                String type = object == null ? "" : object.optString("type", "").toUpperCase(Locale.US);
                if (currentView != null && isSameTransitionKind(elementType, type)) {
                    if ("IMAGE".equals(type)) {
                        // Image swap: pending work is dropped, the end timer cancelled and the
                        // generation bumped so callbacks of an older swap are ignored.
                        stop(false);
                        cancelEndTimer();
                        int generation = swapGeneration + 1;
                        swapGeneration = generation;
                        ImageView view = new ImageView(activity);
                        applyImageTransform(view, object);
                        view.setAlpha(0.0F);
                        layout.addView(view, matchParentParams());
                        pendingImage = view;
                        try {
                            // A missing resource or file goes straight to onImageSwapFailed.
                            File file = requireResourceFile(object);
                            Glide.with(activity).load(file).dontAnimate()
                                    .listener(new ImageLoadListener(this, generation, view, index, object)).into(view);
                        } catch (Exception e) {
                            onImageSwapFailed(generation, view);
                        }
                    } else {
                        // Document swap: the current player is paused while the new one loads
                        // hidden in its own layer.
                        stop(false);
                        cancelEndTimer();
                        if (documentPlayer != null) documentPlayer.pause();
                        int generation = swapGeneration + 1;
                        swapGeneration = generation;
                        FrameLayout documentLayout = new FrameLayout(activity);
                        documentLayout.setAlpha(0.0F);
                        layout.addView(documentLayout, matchParentParams());
                        pendingDocumentLayer = documentLayout;
                        try {
                            ProgramManifest.Resource resource = requireResource(object);
                            DocumentPackageReader.DocumentPackage document = loadDocument(resource);
                            DocumentPlayer swap = new DocumentPlayer(this, documentLayout, object, document);
                            pendingDocument = swap;
                            pendingDocumentLayer = documentLayout;
                            // DocumentApplyTask runs once the new document's first page renders;
                            // failure removes the pending layer and retries in 1 s.
                            swap.setCallbacks(new DocumentApplyTask(this, generation, index, object, swap, documentLayout),
                                    () -> onDocumentSwapFailed(generation, swap, documentLayout));
                            swap.start();
                        } catch (Exception e) {
                            onDocumentSwapFailed(generation, pendingDocument, documentLayout);
                        }
                    }
                    return;
                }
            }
            // The page lease survives clearElement so the new element can hand it to its loader.
            PageLease held = lease;
            clearElement();
            lease = held;
            // No element is available now: the lease is released so the page transition need not
            // wait, a message is shown and the region tries again in 30 s.
            if (index < 0) {
                elementIndex = 0;
                if (lease != null) {
                    lease.release();
                    lease = null;
                }
                showMessage("\u5f53\u524d\u65f6\u6bb5\u6ca1\u6709\u6709\u6548\u5185\u5bb9");
                scheduleEnd(30000L);
                return;
            }
            elementIndex = index;
            Exception failure;
            try {
                JSONObject element = elements.getJSONObject(index);
                String type = element.optString("type", "").toUpperCase(Locale.US);
                elementId = element.optString("elementId", "element-" + index);
                elementType = type;
                elementKey = buildElementKey(element, index);
                elementStartedAt = System.currentTimeMillis();
                completed = false;
                endReason = "INTERRUPTED";
                int count = elements.length();
                boolean singleLoopPage = isSingleLoopPage(SignageTaskHost.this);
                boolean syncLoop;
                // Synced looping applies only to a region with exactly one element that is either
                // not primary or on a page that loops onto itself, and only to media types; other
                // cases stop at their end timer or at playback end.
                if (primary && !singleLoopPage || count != 1) {
                    syncLoop = false;
                } else {
                    switch (type) {
                        case "STREAM":
                        case "HLS":
                        case "RTMP":
                        case "RTSP":
                        case "AUDIO":
                        case "VIDEO":
                            syncLoop = true;
                            break;
                        default:
                            syncLoop = false;
                            break;
                    }
                }
                if (listener != null) {
                    listener.onElementStarted(pageId, regionConfig.optString("regionId", ""), elementId, elementType);
                }
                switch (type) {
                    case "IMAGE":
                        showImage(element);
                        break;
                    case "VIDEO":
                    case "STREAM":
                    case "HLS":
                    case "RTSP":
                    case "RTMP":
                        showMedia(element, false, syncLoop);
                        break;
                    case "AUDIO":
                        showMedia(element, true, syncLoop);
                        break;
                    case "TEXT":
                    case "SUBTITLE":
                        showText(element);
                        break;
                    case "DATETIME":
                        showDateTime(element);
                        break;
                    case "WEB":
                        showWeb(element);
                        break;
                    case "HTML_APP":
                        showHtmlApp(element);
                        break;
                    case "DOCUMENT":
                        showDocument(element);
                        break;
                    case "PDF":
                        showPdf(element);
                        break;
                    case "WEATHER":
                        showWeather(element);
                        break;
                    case "MIXED_MEDIA":
                        showMixedMedia(element);
                        break;
                    case "QRCODE":
                        showQrCode(element);
                        break;
                    case "TIMER":
                        showTimer(element);
                        break;
                    default:
                        showMessage("\u4e0d\u652f\u6301\u7684\u5143\u7d20: " + type);
                        break;
                }
                // Only IMAGE and DOCUMENT loaders take over the lease; for any other type it is
                // released at once so the transition is not held back.
                if (!"IMAGE".equals(type) && !"DOCUMENT".equals(type)) {
                    if (lease != null) {
                        lease.release();
                        lease = null;
                    }
                }
                long duration = element.optLong("durationMs", defaultElementDuration(type));
                // Media without durationMs plays to its end unless playToEnd is false.
                boolean playToEnd = !element.has("durationMs") && ("VIDEO".equals(type) || "AUDIO".equals(type))
                        && element.optBoolean("playToEnd", true);
                // Synced loops restart through the playback-end timer instead of an end timer.
                if (syncLoop && ("VIDEO".equals(type) || "AUDIO".equals(type))) {
                    scheduleSyncedEnd(Math.max(0L, element.optLong("startMs", 0L)), duration);
                    return;
                }
                if (shouldScheduleEnd(type, duration, playToEnd, primary, elements.length())) {
                    scheduleEnd(duration);
                }
                return;
            } catch (Exception e) {
                failure = e;
            }
            // On failure the lease is released and an error message shown; a critical region
            // reports REGION_RENDER_FAILED to the listener and stays, others move on after 3 s.
            if (lease != null) {
                lease.release();
                lease = null;
            }
            showMessage("\u533a\u57df\u5185\u5bb9\u9519\u8bef");
            if (regionConfig.optBoolean("critical", false) && listener != null) {
                listener.onCriticalRenderFailure("REGION_RENDER_FAILED", failure.getMessage());
                return;
            }
            scheduleEnd(3000L);
        }

        /**
         * Clears the current element first, so a message always replaces whatever the region
         * showed.
         */
        public final void showMessage(String text) {
            clearElement();
            TextView view = new TextView(activity);
            view.setText(text);
            view.setTextColor(Color.LTGRAY);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24.0F);
            view.setGravity(Gravity.CENTER);
            view.setBackgroundColor(Color.rgb(28, 32, 38));
            layout.addView(view, matchParentParams());
            currentView = view;
        }

        public final void cancelEndTimer() {
            if (endTask != null) mainHandler.removeCallbacks(endTask);
            endTask = null;
            endAt = 0L;
            remainingEndMs = -1L;
        }

        /**
         * Skipped while paused or while the host is a sync follower. A single available HTML_APP
         * element is not reloaded: its timer is re-armed with its duration (10 s default, at least
         * 1 s). Anything else is marked completed, and the next available element starts, which may
         * reload the same one.
         */
        public final void advanceElement() {
            if (elements == null || elements.length() == 0) return;
            if (paused || syncFollower) return;
            if (endTask != null) mainHandler.removeCallbacks(endTask);
            JSONObject element = null;
            endTask = null;
            endAt = 0L;
            long duration = -1L;
            remainingEndMs = -1L;
            // A single available HTML_APP element would only reload itself, so its timer is
            // re-armed instead; a non-positive declared duration gives 1 s.
            if (nextAvailableElement((elementIndex + 1) % elements.length()) == elementIndex
                    && "HTML_APP".equalsIgnoreCase(elementType)) {
                if (elements != null) element = elements.optJSONObject(elementIndex);
                if (element != null) {
                    long declared = element.optLong("durationMs",
                            defaultElementDuration(element.optString("type", "").toUpperCase(Locale.US)));
                    if (declared > 0L) duration = Math.max(500L, declared);
                }
                scheduleEnd(Math.max(1000L, duration));
                return;
            }
            completed = true;
            endReason = "COMPLETED";
            beginElement((elementIndex + 1) % elements.length());
        }

        /**
         * Cross-fades from previous to view. The fade uses the playlist's transitionDurationMs
         * clamped to 0..500 ms (default 180), or 0 for NONE; previous and its document player are
         * removed when it ends. Without a distinct previous view, view is shown at once and
         * previousPlayer is released.
         */
        public final void fadeInView(View view, View previous, DocumentPlayer previousPlayer) {
            removePreviousView(null);
            if (previous != null && previous != view) {
                previousView = previous;
                previousDocument = previousPlayer;
                long duration = 180L;
                if (playlist != null) {
                    if ("NONE".equals(playlist.playback.optString("transitionEffect", "FADE").trim().toUpperCase(Locale.US))) {
                        duration = 0L;
                    } else {
                        duration = Math.max(0L, Math.min(500L, playlist.playback.optLong("transitionDurationMs", 180L)));
                    }
                }
                view.animate().cancel();
                if (duration == 0L) {
                    view.setAlpha(1.0F);
                    removePreviousView(previous);
                } else {
                    view.animate().alpha(1.0F).setDuration(duration).withEndAction(() -> removePreviousView(previous)).start();
                }
                return;
            }
            view.setAlpha(1.0F);
            if (previousPlayer != null) previousPlayer.release();
        }

        /**
         * Aligns this region's player with the master. positionUs is the master's position at
         * captureNanos and is projected to now by the elapsed time times speed. It returns false
         * when there is no player or when a hard align cannot proceed yet, and true once position,
         * speed and play state are applied.
         */
        public boolean syncPlayer(long positionUs, boolean playing, float speed, long captureNanos, long targetNanos,
                                  long masterClock, long sequence, boolean hardAlign) {
            PlaybackEngine engine = player;
            if (engine == null) return false;
            // A follower that is playing schedules the synced start at targetNanos when that is at
            // least 20 ms ahead and differs by more than 2 ms from an already scheduled start. The
            // delay rounds up to whole milliseconds: 150.4 ms ahead gives 151.
            if (playing && !paused) {
                if (syncFollower) {
                    PlaybackEngine synced = syncedPlayer;
                    if (synced != null && synced == engine && targetNanos > 0L) {
                        long now = SystemClock.elapsedRealtimeNanos();
                        if (targetNanos > 20000000L + now
                                && (syncTask == null || Math.abs(syncTargetNanos - targetNanos) > 2000000L)) {
                            if (syncTask != null) mainHandler.removeCallbacks(syncTask);
                            PlaybackEngine target = syncedPlayer;
                            syncTargetNanos = targetNanos;
                            syncTask = () -> startSyncedPlayback(target);
                            long delay = Math.max(1L, (targetNanos - now + 999999L) / 1000000L);
                            mainHandler.postDelayed(syncTask, delay);
                        }
                    }
                }
            } else {
                // When not playing, any scheduled synced start is cancelled.
                if (syncTask != null) mainHandler.removeCallbacks(syncTask);
                syncTask = null;
                syncTargetNanos = 0L;
            }
            long nowNanos = SystemClock.elapsedRealtimeNanos();
            // Zero, negative or NaN speed is treated as 1.
            if (!(speed > 0.0F)) speed = 1.0F;
            long targetUs = Math.max(0L, positionUs);
            // Example: position 10 000 000 µs captured 50 ms ago at speed 1 gives a target of 10
            // 050 000 µs.
            if (playing && nowNanos > captureNanos) {
                targetUs += (long) ((nowNanos - captureNanos) / 1000.0 * speed);
            }
            PlaybackEngine current = player;
            if (current instanceof SyncablePlaybackEngine) {
                SyncablePlaybackEngine syncable = (SyncablePlaybackEngine) current;
                syncable.setFrameSyncEnabled(true);
                if (hardAlign) {
                    PipelineStats stats;
                    // A hard align needs a known duration, isSeekReady() false, and pipeline stats
                    // with non-negative ptsUs and anchorAgeMs; otherwise the call returns false
                    // and nothing changes.
                    boolean ready = current != null && current.getDuration() > 0L && !syncable.isSeekReady()
                            && (stats = syncable.getPipelineStats()) != null && stats.ptsUs >= 0L
                            && stats.anchorAgeMs >= 0L;
                    if (!ready) return false;
                }
                long localUs = Math.max(0L, player.getCurrentPosition()) * 1000L;
                long now = SystemClock.elapsedRealtime();
                long drift = Math.abs(localUs - targetUs);
                boolean seeking = syncable.isSeekReady();
                // A hard align seeks to the target whatever the drift. A soft sync seeks only when
                // drift exceeds 2 s and 3 s have passed since the last align, so repeated
                // snapshots cannot cause a seek storm.
                if (hardAlign) {
                    if (seeking) return false;
                    lastHardAlignAt = now;
                    syncable.clearSyncAnchor();
                    syncable.seekSynced(targetUs / 1000L);
                    Logger.d("[SIGNAGE_SYNC] sync snapshot hard align region=" + regionId() + " fromUs=" + localUs
                            + " toUs=" + targetUs + " sequence=" + sequence);
                } else {
                    long lastAlign = lastHardAlignAt;
                    if (drift > 2000000L && !seeking && (lastAlign <= 0L || now - lastAlign >= 3000L)) {
                        lastHardAlignAt = now;
                        syncable.clearSyncAnchor();
                        syncable.seekSynced(targetUs / 1000L);
                    }
                }
                long lastAlign = lastHardAlignAt;
                // Within 2 s of drift and at least 500 ms after an align, the engine gets a
                // SyncConfig to correct the rest itself.
                if (drift <= 2000000L && !seeking && (lastAlign <= 0L || now - lastAlign >= 500L)) {
                    syncable.setSyncConfig(new SyncConfig(sequence, Math.max(0L, positionUs), captureNanos, nowNanos,
                            speed, playing, masterClock));
                }
            } else {
                // Engines without sync support seek only beyond 250 ms of drift and take the
                // master's speed directly.
                if (Math.abs(Math.max(0L, current.getCurrentPosition()) * 1000L - targetUs) > 250000L) {
                    player.seekTo(targetUs / 1000L);
                }
                player.setPlaybackSpeed(speed);
            }
            // Play state follows the master in both cases.
            if (playing && !player.isPlaying()) {
                player.play();
            } else if (!playing && player.isPlaying()) {
                player.pause();
            }
            return true;
        }

        /**
         * Applies a TextStyle to the view. END aligns right, START and JUSTIFY align left (JUSTIFY
         * adds inter-word justification on API 26+), anything else centers. A named font resource
         * must exist as a file or this throws, failing the element.
         */
        public final void applyTextStyle(TextView view, JSONObject object) {
            TextStyle style = TextStyle.fromJson(object);
            view.setTextColor(parseColorOr(style.color, Color.WHITE));
            view.setBackgroundColor(parseColorOr(style.backgroundColor, Color.TRANSPARENT));
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.fontSize);
            TextStyle.Alignment alignment = style.alignment;
            int gravity;
            if (alignment != TextStyle.Alignment.START) {
                if (alignment == TextStyle.Alignment.END) {
                    gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                } else if (alignment != TextStyle.Alignment.JUSTIFY) {
                    gravity = Gravity.CENTER;
                } else {
                    gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                }
            } else {
                gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            }
            view.setGravity(gravity);
            boolean rtl = style.direction == TextStyle.Direction.RTL;
            view.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            view.setTextDirection(rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.O) {
                view.setJustificationMode(style.alignment == TextStyle.Alignment.JUSTIFY
                        ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
            }
            String fontResourceId = object.optString("fontResourceId", "").trim();
            Typeface typeface = null;
            if (!fontResourceId.isEmpty()) {
                ProgramManifest.Resource resource = resourceMap.get(fontResourceId);
                if (resource == null) throw new IllegalArgumentException("text font resource is missing");
                File file = storage.resourceFile(resource.sha256);
                if (!file.isFile()) throw new IllegalStateException("text font file is missing");
                typeface = Typeface.create(Typeface.createFromFile(file), style.typefaceStyle());
            }
            view.setTypeface(typeface == null ? Typeface.create(style.fontFamily, style.typefaceStyle()) : typeface);
            if (style.underline) {
                view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
            view.setLetterSpacing(style.letterSpacing);
            float lineHeight = style.lineHeight;
            if (lineHeight > 0.0F) {
                // On API 28+ lineHeight is set directly; earlier versions add the difference to
                // the font size as extra spacing: line height 48 with font size 36 adds 12.
                if (sdk >= Build.VERSION_CODES.P) {
                    view.setLineHeight(Math.max(1, Math.round(lineHeight)));
                } else {
                    view.setLineSpacing(lineHeight - style.fontSize, 1.0F);
                }
            } else {
                view.setLineSpacing(style.lineSpacingExtra, style.lineSpacingMultiplier);
            }
            // OutlinedTextView keeps its stroke and shadow values in fields; a disabled shadow
            // clears the shadow layer.
            if (view instanceof OutlinedTextView) {
                OutlinedTextView outlined = (OutlinedTextView) view;
                int strokeColor = parseColorOr(style.strokeColor, Color.BLACK);
                float strokeWidth = style.strokeWidth;
                TextStyle.Shadow shadow = style.shadow;
                int shadowColor = parseColorOr(shadow.color, Color.BLACK);
                outlined.strokeColor = strokeColor;
                outlined.strokeWidth = Math.max(0.0F, strokeWidth);
                outlined.shadowEnabled = shadow.enabled;
                float radius = outlined.shadowBlur = Math.max(0.0F, shadow.blur);
                outlined.shadowDx = shadow.offsetX;
                outlined.shadowDy = shadow.offsetY;
                outlined.shadowColor = shadowColor;
                if (outlined.shadowEnabled) {
                    outlined.setShadowLayer(radius, shadow.offsetX, shadow.offsetY, shadowColor);
                } else {
                    outlined.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
                }
                outlined.invalidate();
            } else {
                TextStyle.Shadow shadow = style.shadow;
                if (shadow.enabled) {
                    view.setShadowLayer(shadow.blur, shadow.offsetX, shadow.offsetY, parseColorOr(shadow.color, Color.BLACK));
                } else {
                    view.getPaint().clearShadowLayer();
                }
            }
            // Padding leaves room for half the stroke, rounded up: stroke width 5 gives 3, so 11
            // px horizontal and 7 px vertical.
            int stroke = Math.max(0, (int) Math.ceil(style.strokeWidth / 2.0F));
            int horizontal = stroke + 8;
            int vertical = stroke + 4;
            view.setPadding(horizontal, vertical, horizontal, vertical);
        }

        /**
         * Acts only for the synced player that is still current; the delay is at least 100 ms.
         * Each firing restarts playback at syncStartMs and re-arms with playbackEndMs. While
         * paused, or while the host is a sync follower, only the remainder is kept.
         */
        public final void schedulePlaybackEnd(long delay) {
            if (syncedPlayer != null && syncedPlayer == player) {
                if (playbackEndTask != null) mainHandler.removeCallbacks(playbackEndTask);
                long wait = Math.max(100L, delay);
                remainingPlaybackEndMs = wait;
                playbackEndAt = 0L;
                if (!paused && !syncFollower) {
                    PlaybackEngine target = syncedPlayer;
                    playbackEndTask = () -> {
                        startSyncedPlayback(target);
                        schedulePlaybackEnd(playbackEndMs);
                    };
                    playbackEndAt = SystemClock.elapsedRealtime() + wait;
                    mainHandler.postDelayed(playbackEndTask, wait);
                }
            }
        }

        /**
         * Moves the region's bookkeeping to a new element without touching views: the previous
         * element is reported ended as COMPLETED and the new one started.
         */
        public final void switchElement(int index, JSONObject object, String type) {
            cancelEndTimer();
            if (elementStartedAt > 0L && listener != null) {
                listener.onElementEnded(pageId, regionConfig.optString("regionId", ""), elementId, elementType,
                        Math.max(0L, System.currentTimeMillis() - elementStartedAt), "COMPLETED", true);
            }
            elementIndex = index;
            elementId = object.optString("elementId", "element-" + index);
            elementType = type;
            elementKey = buildElementKey(object, index);
            elementStartedAt = System.currentTimeMillis();
            completed = false;
            endReason = "INTERRUPTED";
            if (listener != null) {
                listener.onElementStarted(pageId, regionConfig.optString("regionId", ""), elementId, elementType);
            }
        }

        /**
         * The key joins playlist version, page, region, element id and source (resource sha256,
         * else url, else resourceId) with "|"; applySyncState compares it with the master's item
         * path to tell whether both show the same content.
         */
        public final String buildElementKey(JSONObject object, int index) {
            String resourceId = object.optString("resourceId", "");
            ProgramManifest.Resource resource = resourceMap.get(resourceId);
            String source = resource != null ? resource.sha256 : object.optString("url", resourceId);
            return playlist.version() + "|" + pageId + "|" + regionId() + "|"
                    + object.optString("elementId", "element-" + index) + "|" + source;
        }

        /**
         * Cancels the synced start and loop timers and forgets the synced player, so their pending
         * tasks find nothing to act on.
         */
        public final void clearSync() {
            if (playbackEndTask != null) mainHandler.removeCallbacks(playbackEndTask);
            if (syncTask != null) mainHandler.removeCallbacks(syncTask);
            playbackEndTask = null;
            syncTask = null;
            syncTargetNanos = 0L;
            syncedPlayer = null;
            syncStartMs = 0L;
            playbackEndMs = 0L;
            playbackEndAt = 0L;
            remainingPlaybackEndMs = -1L;
            syncStartedNanos = 0L;
        }

        /**
         * Bumps the generation so callbacks of a pending swap are ignored, removes the pending
         * image or document layer, and optionally resumes the current document player unless the
         * host is paused.
         */
        public final void stop(boolean resumeDocument) {
            swapGeneration++;
            if (pendingImage != null) {
                Glide.with(activity).clear(pendingImage);
                pendingImage.animate().cancel();
                if (pendingImage.getParent() instanceof ViewGroup) {
                    ((ViewGroup) pendingImage.getParent()).removeView(pendingImage);
                }
                pendingImage = null;
            }
            if (pendingDocument != null) {
                pendingDocument.release();
                pendingDocument = null;
            }
            if (pendingDocumentLayer != null) {
                pendingDocumentLayer.animate().cancel();
                if (pendingDocumentLayer.getParent() instanceof ViewGroup) {
                    ((ViewGroup) pendingDocumentLayer.getParent()).removeView(pendingDocumentLayer);
                }
                pendingDocumentLayer = null;
            }
            if (resumeDocument && documentPlayer != null && !paused) {
                documentPlayer.resume();
            }
        }

        /**
         * Flip flags are looked up with TextStyle.findInPair in the element and its transform
         * object. An explicit flip wins; otherwise a negative scaleX or scaleY mirrors.
         * allowTransparency false gives the region a black background. rotation is in degrees.
         */
        public final void applyImageTransform(ImageView view, JSONObject object) {
            JSONObject transform = object == null ? null : object.optJSONObject("transform");
            Object flipX = TextStyle.findInPair(object, transform, new String[]{"flipX", "flipHorizontal", "mirrorX"});
            Object flipY = TextStyle.findInPair(object, transform, new String[]{"flipY", "flipVertical", "mirrorY"});
            boolean flipXValue = TextStyle.toBoolean(flipX, false);
            boolean flipYValue = TextStyle.toBoolean(flipY, false);
            boolean mirrorX = flipX == null ? TextStyle.toDouble(TextStyle.findInPair(object, transform, new String[]{"scaleX"}), 1.0) < 0.0 : flipXValue;
            boolean mirrorY = flipY == null ? TextStyle.toDouble(TextStyle.findInPair(object, transform, new String[]{"scaleY"}), 1.0) < 0.0 : flipYValue;
            boolean transparent = TextStyle.toBoolean(TextStyle.findInPair(object, transform, new String[]{"allowTransparency"}), true);
            layout.setBackgroundColor(transparent ? Color.TRANSPARENT : Color.BLACK);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setScaleType(toScaleType(object.optString("fitMode", "FIT")));
            view.setRotation((float) object.optDouble("rotation", 0.0));
            view.setScaleX(mirrorX ? -1.0F : 1.0F);
            view.setScaleY(mirrorY ? -1.0F : 1.0F);
        }

        /**
         * Builds a clock view. mainColor becomes the background color on a copy of the element
         * when backgroundColor is absent. Text auto-sizes from 12 sp up to the style's font size
         * converted to sp and clamped to 13..512: 96 px at scaled density 2 gives 48 sp.
         */
        public final void showDateTime(JSONObject object) {
            ClockView clock = new ClockView(activity);
            JSONObject styleSource;
            if (!object.has("backgroundColor") && object.has("mainColor")) {
                try {
                    styleSource = new JSONObject(object.toString());
                    styleSource.put("backgroundColor", object.optString("mainColor"));
                } catch (Exception e) {
                    styleSource = object;
                }
            } else {
                styleSource = object;
            }
            TextStyle style = TextStyle.fromJson(styleSource);
            applyTextStyle(clock, styleSource);
            float scaledDensity = activity.getResources().getDisplayMetrics().scaledDensity;
            int maxSize = Math.max(13, Math.min(512, Math.round(style.fontSize / Math.max(0.1F, scaledDensity))));
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.O_MR1) {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(clock, 12, maxSize, 1, TypedValue.COMPLEX_UNIT_SP);
            } else {
                clock.setAutoSizeTextTypeUniformWithConfiguration(12, maxSize, 1, TypedValue.COMPLEX_UNIT_SP);
            }
            // Before API 26, TextAutoSizer fits the text on layout and text changes.
            if (sdk < Build.VERSION_CODES.O) {
                // The manual fitter's maximum is at least 1 px above the 12 sp minimum, so the
                // fitting range is never empty.
                float fontSize = style.fontSize;
                float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.0F, activity.getResources().getDisplayMetrics());
                float fitMax = Math.max(1.0F + minSize, fontSize);
                TextAutoSizer fitter = new TextAutoSizer(this, clock, minSize, fitMax);
                clock.addOnLayoutChangeListener(new FitOnLayoutListener(fitter));
                clock.addTextChangedListener(new FitTextWatcher(this, clock, fitter));
            }
            String theme = "";
            String timezoneMode = object.optString("timezoneMode", "").trim();
            Locale locale = Locale.US;
            String mode = timezoneMode.toUpperCase(locale);
            String timezone;
            // SCREEN and SCREEN_LOCAL leave the zone id empty, meaning the device zone; other
            // modes use the configured timezone.
            if (!"SCREEN".equals(mode) && !"SCREEN_LOCAL".equals(mode)) {
                timezone = object.optString("timezone", "").trim();
            } else {
                timezone = "";
            }
            clock.datePattern = object.optString("format", clock.datePattern);
            clock.timeZoneId = timezone == null ? "" : timezone.trim();
            // Any of these keys switches the clock to the custom display settings read below.
            clock.customFormat = object.has("timeFormat") || object.has("showTime") || object.has("theme")
                    || object.has("dateFormat") || object.has("customFormatEnabled");
            clock.hourFormat = "12H".equalsIgnoreCase(object.optString("timeFormat", "24H")) ? "12H" : "24H";
            clock.showTime = object.optBoolean("showTime", true);
            clock.showSeconds = object.optBoolean("showSeconds", true);
            boolean showDate = clock.showDate = object.optBoolean("showDate", true);
            // Turning off both time and date would show nothing, so the time is shown.
            if (!clock.showTime && !showDate) {
                clock.showTime = true;
            }
            String dateFormatValue = object.optString("dateFormat", "STANDARD");
            String dateFormat = dateFormatValue == null ? "" : dateFormatValue.trim().toUpperCase(locale);
            // Unknown date formats fall back to STANDARD; unknown themes below fall back to
            // MINIMAL.
            clock.dateStyle = "MONTH_NAME".equals(dateFormat) || "WEEKDAY".equals(dateFormat) || "YMD".equals(dateFormat)
                    || "DMY".equals(dateFormat) || "MDY".equals(dateFormat) ? dateFormat : "STANDARD";
            String themeValue = object.optString("theme", "MINIMAL");
            if (themeValue != null) {
                theme = themeValue.trim().toUpperCase(locale);
            }
            clock.layoutStyle = "DIGITAL".equals(theme) || "LEGACY".equals(theme) ? theme : "MINIMAL";
            clock.tokenFormat = object.optBoolean("customFormatEnabled", false);
            clock.customPattern = object.optString("customFormat", clock.customPattern);
            // The ticker is restarted with the new settings at once instead of waiting for its
            // next scheduled run.
            clock.removeCallbacks(clock.ticker);
            clock.ticker.run();
            layout.addView(clock, matchParentParams());
            currentView = clock;
        }

        /**
         * The region's lease is handed to the player: a rendered first page releases one hold, a
         * failure forces the transition to complete. Exceptions from loading or start reach
         * beginElement's error handling.
         */
        public final void showDocument(JSONObject object) throws IOException, NoSuchAlgorithmException,
                ParserConfigurationException, JSONException, SAXException {
            ProgramManifest.Resource resource = requireResource(object);
            DocumentPackageReader.DocumentPackage document = loadDocument(resource);
            FrameLayout documentLayout = new FrameLayout(activity);
            layout.addView(documentLayout, matchParentParams());
            DocumentPlayer player = documentPlayer = new DocumentPlayer(this, documentLayout, object, document);
            PageLease pending = lease;
            lease = null;
            if (pending != null) {
                player.setCallbacks(pending::releaseIfUnused, pending::release);
            }
            documentPlayer.start();
            currentView = documentLayout;
            preloadNextElement();
        }

        /**
         * Unpacks an HTML app ZIP once into appsDir under its sha256 and opens its entry page in a
         * WebView. Extraction goes into a ".part" staging directory that is renamed into place
         * only after the entry page is found, so a failed extraction does not leave a half-written
         * app directory. Document packages are refused here.
         */
        public final void showHtmlApp(JSONObject object) throws IOException {
            ProgramManifest.Resource resource = requireResource(object);
            if ("application/vnd.ykd.document+zip".equalsIgnoreCase(resource.mimeType)) {
                throw new SecurityException("DOCUMENT package cannot use the HTML_APP extraction path");
            }
            File archive = storage.resourceFile(resource.sha256);
            File appDirectory = SignageStorage.childFile(storage.appsDir, resource.sha256);
            String entrypoint = "index.html";
            String configured = object.optString("entrypoint", "index.html");
            if (configured != null) {
                entrypoint = configured.replace('\\', '/');
            }
            // Absolute paths, "../" segments and colons are refused: "../x" and "C:x" both throw.
            if (entrypoint.startsWith("/") || entrypoint.contains("../") || entrypoint.contains(":")) {
                throw new SecurityException("HTML app entrypoint is unsafe");
            }
            File entryFile = new File(appDirectory, entrypoint);
            if (!entryFile.isFile()) {
                File staging = SignageStorage.childFile(storage.appsDir, appDirectory.getName() + ".part");
                deleteRecursively(staging);
                if (!staging.mkdirs() && !staging.isDirectory()) {
                    throw new IllegalStateException("cannot create HTML app directory");
                }
                byte[] buffer = new byte[65536];
                ZipInputStream stream = new ZipInputStream(new FileInputStream(archive));
                long total = 0L;
                int entries = 0;
                try {
                    while (true) {
                        ZipEntry entry = stream.getNextEntry();
                        if (entry == null) break;
                        // Archives are limited to 5 000 entries and 536 870 912 bytes (512 MiB) of
                        // expanded data.
                        if (++entries > 5000) {
                            throw new SecurityException("HTML app contains too many files");
                        }
                        String name = entry.getName().replace('\\', '/');
                        if (name.startsWith("/") || name.contains("../") || name.contains(":")) {
                            throw new SecurityException("HTML app ZIP path is unsafe");
                        }
                        File target = new File(staging, name);
                        // The canonical-path check is a second guard that rejects any entry
                        // resolving outside the staging directory.
                        String root = staging.getCanonicalPath() + File.separator;
                        if (!target.getCanonicalPath().startsWith(root)) {
                            throw new SecurityException("HTML app ZIP escapes extraction directory");
                        }
                        if (entry.isDirectory()) {
                            if (!target.mkdirs() && !target.isDirectory()) {
                                throw new IllegalStateException("cannot create HTML app folder");
                            }
                        } else {
                            File parent = target.getParentFile();
                            if (parent == null || !parent.mkdirs() && !parent.isDirectory()) {
                                throw new IllegalStateException("cannot create HTML app parent folder");
                            }
                            FileOutputStream output = new FileOutputStream(target);
                            try {
                                while (true) {
                                    int read = stream.read(buffer);
                                    if (read < 0) break;
                                    total += read;
                                    if (total > 536870912L) {
                                        throw new SecurityException("HTML app expands beyond 512 MB");
                                    }
                                    output.write(buffer, 0, read);
                                }
                            } finally {
                                output.close();
                            }
                        }
                        stream.closeEntry();
                    }
                } finally {
                    stream.close();
                }
                // The entry page must exist after extraction; then the old app directory is
                // deleted and staging renamed in its place.
                if (!new File(staging, entrypoint).isFile()) {
                    deleteRecursively(staging);
                    throw new IllegalArgumentException("HTML app entrypoint is missing");
                }
                deleteRecursively(appDirectory);
                if (!staging.renameTo(appDirectory)) {
                    throw new IllegalStateException("cannot activate HTML app package");
                }
                entryFile = new File(appDirectory, entrypoint);
                if (!entryFile.isFile()) {
                    throw new IllegalStateException("HTML app activation is incomplete");
                }
            }
            WebSettings settings = (webView = new WebView(activity)).getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(false);
            settings.setBlockNetworkLoads(!object.optBoolean("networkAllowed", false));
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            JSONObject configObject = object.optJSONObject("config");
            JSONObject appConfig = configObject == null ? new JSONObject() : configObject;
            webView.setWebViewClient(new WebViewClient() {
                // Once loaded, the element's config object is passed to window.init_widget when
                // the page defines it and dispatched as a HOST_INIT event.
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (loadTimeoutTask != null) mainHandler.removeCallbacks(loadTimeoutTask);
                    loadTimeoutTask = null;
                    JSONObject payload = appConfig == null ? new JSONObject() : appConfig;
                    view.evaluateJavascript("(function(config){if(typeof window.init_widget==='function'){window.init_widget(config);}window.dispatchEvent(new CustomEvent('HOST_INIT',{detail:config}));})("
                            + payload.toString() + ");", null);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Only main-frame errors replace the app with an error message.
                    if (request == null || request.isForMainFrame()) {
                        showMessage("\u79bb\u7ebf\u5e94\u7528\u52a0\u8f7d\u5931\u8d25");
                    }
                }
            });
            layout.addView(webView, matchParentParams());
            currentView = webView;
            webView.loadUrl("file://" + entryFile.getAbsolutePath());
            loadTimeoutTask = () -> showMessage("\u79bb\u7ebf\u5e94\u7528\u52a0\u8f7d\u5931\u8d25");
            // The load timeout is timeoutMs clamped to 3..60 s (default 15 s); a page that
            // finishes loading cancels it.
            mainHandler.postDelayed(loadTimeoutTask, Math.max(3000L, Math.min(60000L, object.optLong("timeoutMs", 15000L))));
        }

        /**
         * The lease moves to loadBackgroundImage, which releases it when the image is ready or
         * fails.
         */
        public final void showImage(JSONObject object) {
            File file = requireResourceFile(object);
            ImageView view = new ImageView(activity);
            applyImageTransform(view, object);
            layout.addView(view, matchParentParams());
            currentView = view;
            PageLease pending = lease;
            lease = null;
            loadBackgroundImage(view, file, pending);
            preloadNextElement();
        }

        /**
         * Streams play from their URL without a resource; local media needs a manifest resource,
         * and audio must pass ScheduleUtils.isSupportedAudio.
         */
        public final void showMedia(JSONObject object, boolean audioOnly, boolean syncLoop) {
            String type = object.optString("type", "VIDEO").toUpperCase(Locale.US);
            boolean stream = "STREAM".equals(type) || "HLS".equals(type) || "RTSP".equals(type) || "RTMP".equals(type);
            ProgramManifest.Resource resource = !stream ? requireResource(object) : null;
            if (audioOnly && resource != null && !ScheduleUtils.isSupportedAudio(resource.mimeType, resource.originalName)) {
                throw new IllegalArgumentException("\u4e0d\u652f\u6301\u7684\u97f3\u9891\u683c\u5f0f: " + resource.mimeType);
            }
            PlayerView view = (PlayerView) LayoutInflater.from(activity)
                    .inflate(com.velrivio.signage.R.layout.view_signage_video, layout, false);
            // Audio keeps an invisible PlayerView in the layout as the engine's output.
            if (audioOnly) {
                view.setVisibility(View.INVISIBLE);
            }
            layout.addView(view, matchParentParams());
            currentView = view;
            PlayerConfig config;
            // Audio always uses the Media3 backend; video asks PlayerGlobalSettings for backend
            // and decode mode.
            if (audioOnly) {
                config = PlayerConfig.builder(PlayerSessionMode.SIGNAGE, DecoderBackend.MEDIA3).build();
            } else {
                Context context = activity;
                PlayerSessionMode mode = PlayerSessionMode.SIGNAGE;
                boolean localVideo = resource != null;
                DecoderBackend engineType = context != null ? PlayerGlobalSettings.resolveEngineType(context, mode) : DecoderBackend.FFMPEG;
                DecodeMode decodeMode = context != null ? PlayerGlobalSettings.resolveDecodeMode(context, mode) : DecodeMode.AUTO;
                boolean memoryConstrained;
                long totalMem;
                if (context != null) {
                    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                    if (manager != null) {
                        manager.getMemoryInfo(info);
                    }
                    totalMem = info.totalMem;
                    memoryConstrained = manager != null && manager.isLowRamDevice();
                    // Local video on a device with at most 1 610 612 736 bytes (1 536 MiB) of
                    // total memory is forced onto Media3. isLowRamDevice decides only when total
                    // memory is unknown.
                    if (info.totalMem > 0L) {
                        memoryConstrained = info.totalMem <= 1610612736L;
                    }
                } else {
                    memoryConstrained = false;
                    totalMem = 0L;
                }
                if (localVideo && memoryConstrained) {
                    engineType = DecoderBackend.MEDIA3;
                } else if (engineType == null) {
                    engineType = DecoderBackend.FFMPEG;
                }
                if (context != null) {
                    Log.i("PlaybackEngineConfig", "session=" + mode + " enginePreference="
                            + PlayerGlobalSettings.getEnginePreference(context, mode) + " resolvedEngine=" + engineType
                            + " decodeMode=" + decodeMode + " localVideo=" + localVideo + " memoryConstrained="
                            + memoryConstrained + " totalMemoryMb=" + totalMem / 1048576L + " selectionReason="
                            + (localVideo && memoryConstrained ? "local-video-memory-constrained" : "configured"));
                }
                PlayerConfig.Builder builder = PlayerConfig.builder(mode, engineType);
                builder.decodeMode = decodeMode == null ? DecodeMode.AUTO : decodeMode;
                builder.lowLatency = false;
                // Video buffers between 3 and 6 s and starts after 500 ms buffered, or 1 s after a
                // rebuffer.
                builder.minBufferMs = 3000;
                builder.maxBufferMs = 6000;
                builder.bufferForPlaybackMs = 500;
                builder.bufferForPlaybackAfterRebufferMs = 1000;
                config = builder.build();
            }
            PlaybackEngine engine = null;
            // FFmpeg is used only when its native library loaded; otherwise the engine falls back
            // to Media3.
            if (config.engineType == DecoderBackend.FFMPEG) {
                if (MediaPlayer.isNativeAvailable()) {
                    Log.i("PlayerEngineFactory", "Using FFmpeg/FanPlayer session=" + config.sessionMode
                            + " decodeMode=" + config.decodeMode);
                    engine = new FfmpegEngine(config);
                } else {
                    Log.w("PlayerEngineFactory", "FFmpeg requested but native backend failed to load; fallback to Media3 session="
                            + config.sessionMode + " decodeMode=" + config.decodeMode, MediaPlayer.getNativeLoadError());
                }
            }
            if (engine == null) {
                int minBuffer = config.minBufferMs;
                // A custom load control is built only when the buffer values are consistent;
                // otherwise Media3 uses its defaults.
                if (minBuffer >= 0 && config.maxBufferMs >= minBuffer && config.bufferForPlaybackMs >= 0
                        && config.bufferForPlaybackAfterRebufferMs >= 0) {
                    DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                            .setAllocator(new DefaultAllocator(true, 65536))
                            .setBufferDurationsMs(minBuffer, config.maxBufferMs, config.bufferForPlaybackMs,
                                    config.bufferForPlaybackAfterRebufferMs)
                            .build();
                    engine = new Media3Engine(loadControl);
                } else {
                    engine = new Media3Engine(null);
                }
            }
            player = engine;
            engine.attach(activity, new PlayerViewOutput(view));
            if (engine instanceof Media3Engine) {
                ((Media3Engine) engine).tuning = PlaybackTuning.SIGNAGE;
            }
            // Engines created while the host is in sync join sync mode at once.
            if (SignageTaskHost.this.syncActive && engine instanceof SyncablePlaybackEngine) {
                ((SyncablePlaybackEngine) engine).setFrameSyncEnabled(true);
            }
            player.setAutoPlay(true);
            // Synced looping forces repeat-one even when the element does not ask for looping.
            boolean loop = object.optBoolean("loop", false) || syncLoop;
            boolean localFile = resource != null;
            long durationMs = object.optLong("durationMs", 0L);
            player.setRepeatMode(loop ? RepeatMode.ONE : RepeatMode.NONE);
            player.setMute(object.optBoolean("mute", false));
            player.setVolume((float) Math.max(0.0, Math.min(1.0, object.optDouble("volume", 1.0))));
            String fitMode = object.optString("fitMode", "FIT");
            // FILL stretches, ZOOM and CROP crop, and any other mode fits.
            player.setResizeMode("FILL".equalsIgnoreCase(fitMode) ? ResizeMode.FILL
                    : !"ZOOM".equalsIgnoreCase(fitMode) && !"CROP".equalsIgnoreCase(fitMode) ? ResizeMode.FIT : ResizeMode.ZOOM);
            player.setListener(new ProgressPostListener(this, engine, loop, object, durationMs, localFile));
            MediaSource source = new MediaSource();
            MediaType sourceType;
            // Local files play from their absolute path and file URI and must exist; streams play
            // from the element's url.
            if (!stream) {
                File file = storage.resourceFile(resource.sha256);
                if (!file.isFile()) throw new IllegalStateException("resource file is missing");
                source.path = file.getAbsolutePath();
                source.uri = file.toURI().toString();
                sourceType = MediaType.VIDEO;
            } else {
                source.uri = object.optString("url", "");
                sourceType = MediaType.STREAM;
            }
            source.type = sourceType;
            source.startPositionMs = Math.max(0L, object.optLong("startMs", 0L));
            object.optLong("endMs", -1L);
            object.optLong("clipDurationMs", -1L);
            source.extras.put("signageAudioOnly", String.valueOf(audioOnly));
            if (resource != null && resource.mimeType.length() > 0) {
                source.extras.put("mimeType", resource.mimeType);
            }
            player.setSource(source);
            player.play();
        }

        public final void showPdf(JSONObject object) throws IOException, NoSuchAlgorithmException,
                ParserConfigurationException, JSONException, SAXException {
            if ("application/vnd.ykd.document+zip".equalsIgnoreCase(requireResource(object).mimeType)) {
                showDocument(object);
                return;
            }
            ImageView view = new ImageView(activity);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layout.addView(view, matchParentParams());
            // A document ZIP is routed to showDocument above; other resources are rendered as PDF
            // pages lasting at least 1 s each (default 5 s).
            currentView = view;
            (pdfPager = new PdfPager(requireResourceFile(object), view,
                    Math.max(1000L, object.optLong("pageDurationMs", 5000L)))).renderPage(0);
        }

        /**
         * Encodes content (or text) of 1..4 096 characters as a square QR bitmap whose side is the
         * smaller region side clamped to 64..2 048: a 300×200 region gives 200 px.
         */
        public final void showQrCode(JSONObject object) throws WriterException {
            String content = object.optString("content", object.optString("text", "")).trim();
            if (content.length() == 0 || content.length() > 4096) {
                throw new IllegalArgumentException("QR code content length must be 1-4096");
            }
            int size = Math.max(64, Math.min(2048, Math.min(regionConfig.optInt("width", 512), regionConfig.optInt("height", 512))));
            BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, null);
            int foreground = parseColorOr(object.optString("color", "#000000"), Color.BLACK);
            int background = parseColorOr(object.optString("backgroundColor", "#FFFFFF"), Color.WHITE);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                int row = y * size;
                for (int x = 0; x < size; x++) {
                    pixels[row + x] = matrix.get(x, y) ? foreground : background;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            ImageView view = new ImageView(activity);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setImageBitmap(bitmap);
            layout.addView(view, matchParentParams());
            currentView = view;
        }

        /**
         * Styles text and applies per-range runs from textRuns. At most 4 096 runs are read; a run
         * needs an integer start and end with 0 ≤ start < end ≤ text length and a style object,
         * and is kept only if at least one style field is set.
         */
        public final void showText(JSONObject object) {
            TextView view = new OutlinedTextView(activity);
            applyTextStyle(view, object);
            String text = object.optString("text", "");
            CharSequence sequence = text;
            JSONArray runs;
            List<ElementDimensions> list;
            if (sequence != null && text.length() != 0 && (runs = object.optJSONArray("textRuns")) != null
                    && runs.length() != 0) {
                ArrayList<ElementDimensions> parsed = new ArrayList<>();
                int count = Math.min(runs.length(), 4096);
                for (int i = 0; i < count; i++) {
                    JSONObject run = runs.optJSONObject(i);
                    if (run == null) continue;
                    Integer start = ElementDimensions.parseInt(run.opt("start"));
                    Integer end = ElementDimensions.parseInt(run.opt("end"));
                    JSONObject style = run.optJSONObject("style");
                    if (start != null && end != null && style != null && start >= 0 && start < end
                            && end <= text.length()) {
                        String fontFamily = ElementDimensions.ElementConfig.optTrimmedString(style, "fontFamily", 256);
                        String fontResourceId = ElementDimensions.ElementConfig.optTrimmedString(style, "fontResourceId", 128);
                        Float fontSize = ElementDimensions.ElementConfig.parseFloatInRange(style.opt("fontSize"), 1.0F, 2048.0F);
                        if (fontSize == null) {
                            fontSize = ElementDimensions.ElementConfig.parseFloatInRange(style.opt("fontSizePx"), 1.0F, 2048.0F);
                        }
                        String color = ElementDimensions.ElementConfig.optTrimmedString(style, "color", 64);
                        if (color == null) {
                            color = ElementDimensions.ElementConfig.optTrimmedString(style, "textColor", 64);
                        }
                        String background = ElementDimensions.ElementConfig.optTrimmedString(style, "backgroundColor", 64);
                        if (background == null) {
                            background = ElementDimensions.ElementConfig.optTrimmedString(style, "textBackgroundColor", 64);
                        }
                        Boolean bold = ElementDimensions.ElementConfig.optBoolean(style, "bold");
                        Boolean italic = ElementDimensions.ElementConfig.optBoolean(style, "italic");
                        Boolean underline = ElementDimensions.ElementConfig.optBoolean(style, "underline");
                        ElementDimensions.ElementConfig runStyle = new ElementDimensions.ElementConfig(fontFamily, fontResourceId, fontSize, color, background,
                                bold, italic, underline);
                        if (fontFamily != null || fontResourceId != null || fontSize != null || color != null
                                || background != null || bold != null || italic != null || underline != null) {
                            parsed.add(new ElementDimensions(start, end, runStyle));
                        }
                    }
                }
                list = Collections.unmodifiableList(parsed);
            } else {
                list = Collections.emptyList();
            }
            if (!list.isEmpty()) {
                SpannableString spannable = new SpannableString(sequence);
                // Spans cover run.width to run.height. Color, background, size and underline come
                // from the run's config and are skipped when absent or unparsable.
                for (ElementDimensions run : list) {
                    ElementDimensions.ElementConfig style = run.config;
                    Integer color = parseColorOrNull(style.source);
                    if (color != null) {
                        spannable.setSpan(new ForegroundColorSpan(color), run.width, run.height, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    Integer background = parseColorOrNull(style.target);
                    if (background != null) {
                        spannable.setSpan(new BackgroundColorSpan(background), run.width, run.height, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (style.volume != null) {
                        spannable.setSpan(new AbsoluteSizeSpan(Math.max(1, Math.round(style.volume)), false),
                                run.width, run.height, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (style.loop != null) {
                        spannable.setSpan(new UnderlineToggleSpan(style.loop), run.width, run.height, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // A typeface span is built only when a font or bold/italic field is set for
                    // the run.
                    if (style.name == null && style.label == null && style.enabled == null && style.muted == null) {
                        continue;
                    }
                    Typeface typeface = view.getTypeface();
                    int baseStyle = typeface == null ? 0 : typeface.getStyle();
                    String fontResourceId = style.label;
                    // A font resource takes precedence over a family name; a missing or unreadable
                    // font keeps the view's typeface, and a null typeface falls back to
                    // Typeface.DEFAULT.
                    if (fontResourceId != null) {
                        ProgramManifest.Resource resource = resourceMap.get(fontResourceId);
                        if (resource != null) {
                            File file = storage.resourceFile(resource.sha256);
                            if (file.isFile()) {
                                try {
                                    typeface = Typeface.createFromFile(file);
                                } catch (RuntimeException ignored) {}
                            }
                        }
                    } else if (style.name != null) {
                        typeface = Typeface.create(TextStyle.normalizeFontFamily(style.name), Typeface.NORMAL);
                    }
                    if (typeface == null) {
                        typeface = Typeface.DEFAULT;
                    }
                    Boolean bold = style.enabled;
                    // Unset bold or italic inherit from the view's own typeface style; the flags
                    // combine as bold 1 and italic 2.
                    int boldFlag = bold == null ? (baseStyle & 1) != 0 ? 1 : 0 : bold ? 1 : 0;
                    Boolean italic = style.muted;
                    Typeface styled = Typeface.create(typeface,
                            boldFlag | ((italic == null ? (baseStyle & 2) != 0 : italic) ? 2 : 0));
                    if (styled != null) {
                        spannable.setSpan(new CustomTypefaceSpan(styled), run.width, run.height, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                sequence = spannable;
            }
            view.setText(sequence);
            layout.addView(view, matchParentParams());
            currentView = view;
            // Marquee runs on one line; ellipsizing and selection are posted so they apply after
            // the view is laid out.
            if (object.optBoolean("marquee", false)) {
                view.setSingleLine(true);
                view.post(() -> {
                    view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    view.setMarqueeRepeatLimit(-1);
                    view.setSelected(true);
                });
            }
        }

        /**
         * Counts down to targetAt or up from startAt. Values below 10 000 000 000 are treated as
         * seconds and multiplied by 1 000. Without a target, the countdown ends durationSeconds
         * from now.
         */
        public final void showTimer(JSONObject config) {
            TextView view = new OutlinedTextView(activity);
            applyTextStyle(view, config);
            layout.addView(view, matchParentParams());
            currentView = view;
            String mode = config.optString("mode", "COUNTDOWN").toUpperCase(Locale.US);
            long currentTimeMillis = System.currentTimeMillis();
            long target = config.optLong("targetAt", 0L);
            if (target > 0L && target < 10000000000L) {
                target *= 1000L;
            }
            long start = config.optLong("startAt", currentTimeMillis);
            long startAt = start > 0L && start < 10000000000L ? start * 1000L : start;
            long targetAt = target <= 0L ? Math.max(0L, config.optLong("durationSeconds", 0L)) * 1000L + currentTimeMillis
                    : target;
            Runnable tick = new Runnable() {
                @Override
                public void run() {
                    // The tick stops once the region shows another view.
                    if (currentView != view) return;
                    long now = System.currentTimeMillis();
                    long remaining = Math.max(0L, "COUNTUP".equals(mode) ? now - startAt : targetAt - now);
                    boolean showDays = config.optBoolean("showDays", true);
                    long seconds = Math.max(0L, remaining / 1000L);
                    long days = seconds / 86400L;
                    long hours = seconds / 3600L;
                    long hourOfDay = hours % 24L;
                    long minutes = seconds / 60L % 60L;
                    long secondOfMinute = seconds % 60L;
                    // 90 061 s shows "1 01:01:01" with days; with showDays false the hours are not
                    // wrapped, giving "25:01:01".
                    view.setText(showDays && days > 0L
                            ? String.format(Locale.US, "%d %02d:%02d:%02d", days, hourOfDay, minutes, secondOfMinute)
                            : String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secondOfMinute));
                    // A finished countdown shows completedText and stops ticking.
                    if (!"COUNTUP".equals(mode) && remaining == 0L) {
                        view.setText(config.optString("completedText", "00:00:00"));
                        return;
                    }
                    // The next tick is aligned to the next whole second of wall-clock time.
                    mainHandler.postDelayed(this, 1000L - now % 1000L);
                }
            };
            timerTask = tick;
            tick.run();
        }

        /**
         * A cached report younger than the refresh interval is shown and refreshed when the
         * interval runs out: with 30 minutes and a 10-minute-old cache, refresh comes in 20
         * minutes. An older cache is shown as updating while a fetch starts; without a cache a
         * loading message is shown.
         */
        public final void showWeather(JSONObject object) {
            LinearLayout root = (weatherView = new WeatherWidget(activity, object)).rootLayout;
            layout.addView(root, matchParentParams());
            currentView = root;
            WeatherWidget weather = weatherView;
            if (!weather.released) {
                weather.stopped = false;
                if ((weather.cachedSnapshot = weather.loadCache()) != null) {
                    long interval = weather.settings.refreshMinutes * 60000L;
                    long age = Math.max(0L, ServerClock.now() - weather.cachedSnapshot.fetchedAt);
                    WeatherUtils.WeatherReport snapshot = weather.cachedSnapshot;
                    if (snapshot.fetchedAt > 0L && age < interval) {
                        weather.showWeather(snapshot, false, "");
                        weather.scheduleRefreshDelayed(interval - age);
                        return;
                    }
                    weather.showWeather(snapshot, true, weather.localized("\u6b63\u5728\u66f4\u65b0", "Updating"));
                } else {
                    weather.showMessage(weather.localized("\u6b63\u5728\u83b7\u53d6\u5929\u6c14\u2026", "Loading weather\u2026"), false);
                }
                weather.fetchWeather();
            }
        }

        /**
         * Only https URLs are accepted, or http when allowInsecureHttp or allowInsecureLan is set;
         * anything else throws and fails the element.
         */
        public final void showWeb(JSONObject config) {
            String url = config.optString("url", "");
            if (!url.startsWith("https://") && (!url.startsWith("http://")
                    || !config.optBoolean("allowInsecureHttp", false) && !config.optBoolean("allowInsecureLan", false))) {
                throw new IllegalArgumentException("Web element URL rejected");
            }
            WebSettings settings = (webView = new WebView(activity)).getSettings();
            settings.setJavaScriptEnabled(config.optBoolean("javascript", false));
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(config.optBoolean("autoAdjustZoom", true));
            String userAgent = config.optString("userAgent", "").trim();
            if (!userAgent.isEmpty()) {
                settings.setUserAgentString(userAgent);
            }
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // Load timeout is timeoutMs clamped to 3..60 s; a finished load cancels it and a
            // main-frame error shows offlineText.
            long timeout = Math.max(3000L, Math.min(60000L, config.optLong("timeoutMs", 15000L)));
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String pageUrl) {
                    if (loadTimeoutTask != null) mainHandler.removeCallbacks(loadTimeoutTask);
                    loadTimeoutTask = null;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (request == null || request.isForMainFrame()) {
                        showMessage(config.optString("offlineText", "\u7f51\u9875\u6682\u65f6\u4e0d\u53ef\u7528"));
                    }
                }
            });
            layout.addView(webView, matchParentParams());
            currentView = webView;
            if (!config.optBoolean("autoAdjustZoom", true)) {
                webView.setInitialScale(Math.max(25, Math.min(500, config.optInt("zoomFactor", 100))));
            }
            webView.loadUrl(url);
            loadTimeoutTask = () -> showMessage(config.optString("offlineText", "\u7f51\u9875\u6682\u65f6\u4e0d\u53ef\u7528"));
            mainHandler.postDelayed(loadTimeoutTask, timeout);
            if (config.optBoolean("refreshEnabled", false)) {
                // Refresh interval is refreshIntervalSeconds clamped to 10 s..24 h: 5 s becomes 10
                // s. The task re-posts itself until the web view is gone.
                long refreshMs = Math.max(10000L, Math.min(86400000L, config.optLong("refreshIntervalSeconds", 60L) * 1000L));
                Runnable refresh = refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        WebView current = webView;
                        if (current == null) return;
                        current.reload();
                        mainHandler.postDelayed(this, refreshMs);
                    }
                };
                mainHandler.postDelayed(refresh, refreshMs);
            }
        }

        /**
         * Searches from requested with wrap-around, normalizing negative indexes, and returns the
         * first available element or -1 when none is available or the region is empty.
         */
        public final int nextAvailableElement(int requested) {
            if (elements != null && elements.length() != 0) {
                int start = requested % elements.length();
                if (start < 0) start += elements.length();
                for (int offset = 0; offset < elements.length(); offset++) {
                    int index = (start + offset) % elements.length();
                    JSONObject element = elements.optJSONObject(index);
                    if (element != null && isElementAvailable(element)) return index;
                }
            }
            return -1;
        }

        /**
         * Acts only for the swap still pending; an older generation is ignored. It removes the
         * pending player and layer, resumes the current document, and retries the next element in
         * 1 s.
         */
        public final void onDocumentSwapFailed(int generation, DocumentPlayer player, FrameLayout documentLayout) {
            if (generation == swapGeneration && pendingDocument == player && pendingDocumentLayer == documentLayout) {
                pendingDocument = null;
                pendingDocumentLayer = null;
                if (player != null) player.release();
                if (documentLayout.getParent() instanceof ViewGroup) {
                    ((ViewGroup) documentLayout.getParent()).removeView(documentLayout);
                }
                if (documentPlayer != null && !paused) documentPlayer.resume();
                if (!paused && !syncFollower) scheduleEnd(1000L);
            }
        }

        /**
         * Same rule for image swaps: a stale generation or view is ignored; the current swap's
         * view is removed and the next element retried in 1 s.
         */
        public final void onImageSwapFailed(int generation, ImageView view) {
            if (generation == swapGeneration && pendingImage == view) {
                pendingImage = null;
                Glide.with(activity).clear(view);
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                if (!paused && !syncFollower) scheduleEnd(1000L);
            }
        }

        public String regionId() {
            return regionConfig.optString("regionId", "");
        }

        /**
         * Clears heldForTransition so nothing stays held for a transition, then detaches the region
         * from its page layer.
         */
        public void endElement() {
            heldForTransition = false;
            clearElement();
            if (layout.getParent() instanceof ViewGroup) {
                ((ViewGroup) layout.getParent()).removeView(layout);
            }
        }

        /**
         * A region with no elements releases its lease so the page transition is not held back,
         * and shows an empty-region message.
         */
        public void start() {
            if (elements != null && elements.length() != 0) {
                beginElement(0);
                return;
            }
            if (lease != null) {
                lease.release();
                lease = null;
            }
            showMessage("\u533a\u57df\u6ca1\u6709\u5185\u5bb9");
        }

        /**
         * Only the first item is shown, from a copy that defaults to IMAGE and to the element's
         * durationMs (10 s when unset). Without items, the element's own resource is played as
         * media when its MIME type starts with "video/", otherwise shown as an image.
         */
        public final void showMixedMedia(JSONObject object) throws JSONException {
            JSONArray items = object.optJSONArray("items");
            if (items != null && items.length() != 0) {
                JSONObject first = new JSONObject(items.getJSONObject(0).toString());
                if (!first.has("type")) first.put("type", "IMAGE");
                if (!first.has("durationMs")) first.put("durationMs", object.optLong("durationMs", 10000L));
                if ("VIDEO".equalsIgnoreCase(first.optString("type"))) {
                    showMedia(first, false, false);
                } else {
                    showImage(first);
                }
                return;
            }
            if (requireResource(object).mimeType.toLowerCase(Locale.US).startsWith("video/")) {
                showMedia(object, false, false);
            } else {
                showImage(object);
            }
        }

        /**
         * Deletes depth-first and throws if a file still exists after delete fails; a missing file
         * is left alone.
         */
        public final void deleteRecursively(File file) {
            if (file != null && file.exists()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) deleteRecursively(child);
                }
                if (!file.delete() && file.exists()) {
                    throw new IllegalStateException("cannot clean HTML app staging directory");
                }
            }
        }
    }

}
