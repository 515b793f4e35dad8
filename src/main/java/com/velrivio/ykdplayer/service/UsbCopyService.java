/*
 * Background service that reacts to USB mount and removal broadcasts for the ad root directory. On
 * mount, a DirectPlay.txt marker makes it record the USB path in preferences and ask the playback
 * activity to handle direct play. Otherwise it copies the USB directory into the emptied local one
 * on a worker thread, once the five-second startup block has passed and only if the volume was not
 * already present at creation. During the copy it opens UsbCopyProgressActivity and posts sticky
 * progress events, and on S905W-family devices a failed Java copy is retried with a root shell
 * copy. Removal clears the stored USB state and notifies the player only if USB playback was
 * recorded.
 */
package com.velrivio.ykdplayer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.velrivio.ykdplayer.SignagePlaybackActivity;
import com.velrivio.ykdplayer.UsbCopyProgressActivity;
import com.velrivio.ykdplayer.bean.UsbCopyProgressBean;
import com.velrivio.ykdplayer.event.AdPlayerEvent;
import com.velrivio.ykdplayer.utils.Constants;
import com.velrivio.ykdplayer.utils.DeviceConfigRouter;
import com.velrivio.ykdplayer.utils.FileCopyProgressUtils;
import com.velrivio.ykdplayer.utils.MyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;

import org.greenrobot.eventbus.EventBus;

/**
 * 监听 U盘挂载与移除：
 * - U盘 ykdplayer 目录含 DirectPlay.txt 时，记录U盘路径并通知播放页直接播放。
 * - 否则在启动保护期之后，把U盘 ykdplayer 目录复制到本地 ykdplayer 目录，完成后通知播放页。
 * - U盘移除时清除记录，必要时通知播放页。
 */
public class UsbCopyService extends Service {

    /**
     * Delay after onCreate before runtime copies are allowed; until enableRuntimeTransferRunnable
     * fires, mounts without a DirectPlay marker are ignored.
     */
    private static final long STARTUP_TRANSFER_BLOCK_MS = 5000L;

    /**
     * Set by compareAndSet in handleUsbMounted and reset in the finally block of copyUsbFiles, so
     * at most one copy thread runs at a time.
     */
    private final AtomicBoolean copying = new AtomicBoolean(false);

    /**
     * Main-looper handler used only to schedule and cancel the delayed enabling of runtime
     * transfers.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Normalized ad-root paths found on volumes already mounted when the service was created; a
     * mount resolving to one of these never triggers a copy. Cleared on any removal broadcast.
     */
    private final Set<String> startupUsbYkdPaths = new HashSet<>();

    /**
     * Progress counters are written by the copy thread and read in postProgress; volatile makes
     * updates visible across threads, and copiedBytes is only incremented by the one thread the
     * copying flag permits.
     */
    private volatile long totalCopyBytes = 0;
    private volatile long copiedBytes = 0;
    /**
     * lastProgress and lastProgressPostTime drive the 300 ms throttle in postProgress and are
     * reset at the start of each copy.
     */
    private volatile int lastProgress = -1;
    private volatile long lastProgressPostTime = 0;
    /**
     * False from onCreate until the delayed runnable sets it; handleUsbMounted skips copying while
     * it is false.
     */
    private volatile boolean allowRuntimeTransfer = false;

    private final Runnable enableRuntimeTransferRunnable = new Runnable() {
        @Override
        public void run() {
            allowRuntimeTransfer = true;
            Logger.d("UsbCopyService runtime USB transfer enabled");
        }
    };

    /**
     * MOUNTED goes to the direct-play or copy path, while all four removal-type actions share
     * handleUsbUnmounted, which does not check which volume left.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action is dropped because a switch on a null String throws
            // NullPointerException.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            Logger.d(new StringBuilder("UsbCopyService onReceive:").append(intent.getAction()).toString());
            switch (intent.getAction()) {
                case Intent.ACTION_MEDIA_MOUNTED:
                    handleUsbMounted(intent);
                    break;
                case Intent.ACTION_MEDIA_EJECT:
                case Intent.ACTION_MEDIA_REMOVED:
                case Intent.ACTION_MEDIA_UNMOUNTED:
                case Intent.ACTION_MEDIA_BAD_REMOVAL:
                    handleUsbUnmounted();
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; returning null means clients cannot bind.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: URI for the volume, and a filter without a data scheme
        // would not match intents that have data, so the scheme is required.
        filter.addDataScheme("file");
        registerReceiver(usbReceiver, filter);
        // State is reset before scanning so the snapshot holds only volumes present now;
        // removeCallbacks before postDelayed keeps a single pending enable.
        allowRuntimeTransfer = false;
        startupUsbYkdPaths.clear();
        snapshotStartupUsbYkdPaths();
        handler.removeCallbacks(enableRuntimeTransferRunnable);
        handler.postDelayed(enableRuntimeTransferRunnable, STARTUP_TRANSFER_BLOCK_MS);
        Logger.d("UsbCopyService started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which re-runs
        // onCreate and restarts the startup block.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; the exception is swallowed
        // so teardown still cancels the pending runnable.
        try {
            unregisterReceiver(usbReceiver);
        } catch (Exception ignore) {
        }
        handler.removeCallbacks(enableRuntimeTransferRunnable);
        super.onDestroy();
    }

    /**
     * Decides in order between direct play, skip and copy. Example: mount path /storage/ABCD gives
     * source /storage/ABCD/<ad dir>; if that is not a directory, the path from
     * MyUtils.getUSBRealRootDirectory is tried instead.
     */
    private void handleUsbMounted(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null || uri.getPath() == null) {
            Logger.d("UsbCopyService mount path is empty");
            return;
        }
        String usbRoot = uri.getPath();
        String sourcePath = usbRoot + File.separator + Constants.AD_ROOT_DIR;
        if (!FileUtils.isDir(sourcePath)) {
            sourcePath = MyUtils.getUSBRealRootDirectory(uri.getPath()) + File.separator + Constants.AD_ROOT_DIR;
        }
        Logger.d(new StringBuilder("UsbCopyService Udisk Path:").append(uri.getPath()).toString());
        Logger.d("UsbCopyService source Path:" + sourcePath);
        // Neither candidate is a directory: the user is told and no preference is changed.
        if (!FileUtils.isDir(sourcePath)) {
            ToastUtils.showLong("U盘未找到 ykdplayer 目录");
            Logger.d("UsbCopyService source dir not found:" + sourcePath);
            return;
        }

        String destPath = PathUtils.getExternalStoragePath() + File.separator + Constants.AD_ROOT_DIR;
        // The DirectPlay check comes before the startup guard, so a marker volume is honoured even
        // during the first five seconds or when it was mounted at creation.
        boolean useUdiskDirect = FileUtils.isFileExists(sourcePath + File.separator + "DirectPlay.txt");
        boolean startupMount = startupUsbYkdPaths.contains(normalizePath(sourcePath));
        if (useUdiskDirect) {
            SPUtils.getInstance().put(Constants.LAST_PLAY_IS_UDISK, true);
            SPUtils.getInstance().put(Constants.UDISK_PATH, sourcePath);
            ToastUtils.showLong("检测到U盘直播放置文件，已记录U盘路径");
            Logger.d("UsbCopyService DirectPlay mode:" + sourcePath);
            requestPlayerHandleUsb("direct_play", sourcePath);
            return;
        }

        // A volume present at creation, or any mount within STARTUP_TRANSFER_BLOCK_MS, causes no
        // copy and no preference change.
        if (startupMount || !allowRuntimeTransfer) {
            Logger.d("UsbCopyService skip USB copy during startup, path:" + sourcePath);
            return;
        }

        // USB playback flags are cleared before the busy check, so even a rejected second copy
        // request drops any recorded direct-play path.
        SPUtils.getInstance().put(Constants.LAST_PLAY_IS_UDISK, false);
        SPUtils.getInstance().put(Constants.UDISK_PATH, "");

        // Claims the single copy slot; copyUsbFiles releases it in its finally block.
        if (!copying.compareAndSet(false, true)) {
            ToastUtils.showLong("U盘文件正在复制，请稍候");
            Logger.d("UsbCopyService copy skipped, already copying");
            return;
        }

        // sourcePath is reassigned above, so it is not effectively final and needs this copy to be
        // captured by the anonymous Runnable.
        String copySrcPath = sourcePath;
        // The copy runs on a new thread because the receiver callback runs on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                copyUsbFiles(copySrcPath, destPath);
            }
        }).start();
    }

    /**
     * Search depth differs per root: /storage is searched three levels below, the two /mnt roots
     * four.
     */
    private void snapshotStartupUsbYkdPaths() {
        addStartupUsbYkdPaths(new File("/storage"), 3);
        addStartupUsbYkdPaths(new File("/mnt/media_rw"), 4);
        addStartupUsbYkdPaths(new File("/mnt/usb_storage"), 4);
        Logger.d(new StringBuilder("UsbCopyService startup USB ykd paths:")
                .append(startupUsbYkdPaths.toString())
                .toString());
    }

    /**
     * Depth-limited walk that checks root/<ad dir> at each node and recurses into children with
     * depth-1. Example with depth 3 from /storage: /storage, /storage/X, /storage/X/Y and
     * /storage/X/Y/Z are checked, and their children at depth -1 return at once. Skipped names are
     * neither checked nor descended into.
     */
    private void addStartupUsbYkdPaths(File root, int depth) {
        if (root == null || depth < 0 || !root.exists() || shouldSkipStartupScan(root)) {
            return;
        }
        File ykdDir = new File(root, Constants.AD_ROOT_DIR);
        if (ykdDir.isDirectory()) {
            startupUsbYkdPaths.add(normalizePath(ykdDir.getAbsolutePath()));
        }
        // A plain file ends the walk here after the ykdDir check.
        if (!root.isDirectory()) {
            return;
        }
        File[] children = root.listFiles();
        // listFiles returns null for unreadable directories; those are treated as empty.
        if (children == null) {
            return;
        }
        for (File child : children) {
            addStartupUsbYkdPaths(child, depth - 1);
        }
    }

    /**
     * Prunes the scan at entries whose last name equals one of these words, ignoring case, so
     * trees such as /storage/emulated are never searched.
     */
    private boolean shouldSkipStartupScan(File file) {
        String name = file.getName();
        // An empty name, as for the filesystem root, is never skipped.
        if (name == null || name.isEmpty()) {
            return false;
        }
        return "emulated".equalsIgnoreCase(name)
                || "self".equalsIgnoreCase(name)
                || "sdcard".equalsIgnoreCase(name)
                || "obb".equalsIgnoreCase(name)
                || "asec".equalsIgnoreCase(name)
                || "secure".equalsIgnoreCase(name)
                || "runtime".equalsIgnoreCase(name)
                || "appfuse".equalsIgnoreCase(name);
    }

    /**
     * Key form for startupUsbYkdPaths: trims whitespace and strips every trailing separator, so
     * /storage/X/dir/ and /storage/X/dir match; a lone / becomes empty.
     */
    private String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        String value = path.trim();
        while (value.endsWith(File.separator)) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * wasUdisk is read before the preferences are cleared; reversing the order would always yield
     * false and the player would never receive usb_removed.
     */
    private void handleUsbUnmounted() {
        // Either the flag or a non-blank stored path counts as USB playback.
        boolean wasUdisk = SPUtils.getInstance().getBoolean(Constants.LAST_PLAY_IS_UDISK, false)
                || !SPUtils.getInstance().getString(Constants.UDISK_PATH, "").trim().isEmpty();
        SPUtils.getInstance().put(Constants.LAST_PLAY_IS_UDISK, false);
        SPUtils.getInstance().put(Constants.UDISK_PATH, "");
        // The pending action and path are blanked too, so an unhandled direct_play or
        // copy_finished request is dropped when any volume is removed.
        SPUtils.getInstance().put(Constants.SP_PENDING_USB_ACTION, "");
        SPUtils.getInstance().put(Constants.SP_PENDING_USB_PATH, "");
        // Clearing the snapshot lets a volume present at startup be copied when it is re-inserted
        // after the block period.
        startupUsbYkdPaths.clear();
        Logger.d("UsbCopyService U disk removed");
        if (wasUdisk) {
            requestPlayerHandleUsb("usb_removed", "");
        }
    }

    /**
     * NEW_TASK is needed because the activity is started from a Service context.
     */
    private void startProgressActivity() {
        Intent intent = new Intent(this, UsbCopyProgressActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Recursive sum of file lengths used as the progress total; missing paths and unreadable
     * directories count as 0.
     */
    private long getDirectoryLength(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children == null) {
            return 0;
        }
        for (File child : children) {
            size += getDirectoryLength(child);
        }
        return size;
    }

    /**
     * 在应用进程内逐块复制单个文件，每次读写后更新 copiedBytes 并刷新进度。
     */
    private boolean copyFileWithProgress(File source, File destFile, File sourceRoot, String title)
            throws IOException {

        // Returns false only when the parent directory cannot be created; read or write errors
        // propagate as IOException to copyUsbFiles.
        File parentDir = destFile.getParentFile();
        if (parentDir != null && !FileUtils.createOrExistsDir(parentDir)) {
            return false;
        }

        String relativeName = getRelativeName(source, sourceRoot);

        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(source);
            outputStream = new FileOutputStream(destFile);

            // 1 MiB buffer; each written chunk adds its length to copiedBytes and may post
            // progress, subject to the throttle in postProgress.
            byte[] buffer = new byte[1024 * 1024];
            int length;

            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);

                copiedBytes += length;

                postProgress(
                        title,
                        relativeName,
                        false,
                        false,
                        "正在复制，请勿拔出U盘或关闭电源"
                );
            }

            outputStream.flush();
            return true;

        } finally {
            // Each stream is closed in its own try so a failure closing the input still lets the
            // output close; close errors are ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * 递归复制 U盘 ykdplayer 目录到本地 ykdplayer 目录，由应用进程逐文件复制并刷新进度。
     */
    private boolean copyDirectoryWithProgress(File source, File destDir, File sourceRoot, String title)
            throws IOException {

        // A missing source fails and a single file is copied into destDir under its own name. A
        // directory is created and walked depth-first, returning false at the first child that
        // fails.
        if (source == null || !source.exists()) {
            return false;
        }

        if (source.isFile()) {
            File destFile = new File(destDir, source.getName());
            return copyFileWithProgress(source, destFile, sourceRoot, title);
        }

        if (!FileUtils.createOrExistsDir(destDir)) {
            return false;
        }

        File[] children = source.listFiles();
        // An unreadable directory is treated as empty and counts as success.
        if (children == null) {
            return true;
        }

        for (File child : children) {
            File childDest = new File(destDir, child.getName());

            if (child.isDirectory()) {
                if (!copyDirectoryWithProgress(child, childDest, sourceRoot, title)) {
                    return false;
                }
            } else {
                if (!copyFileWithProgress(child, childDest, sourceRoot, title)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 清空本地目录后复制 U盘目录；S905W 系列在 Java 复制失败时改用 shell 复制。
     */
    private void copyUsbFiles(String sourcePath, String destPath) {
        try {
            ToastUtils.showLong("U盘插入，开始复制文件");

            Logger.d("UsbCopyService copy start: " + sourcePath + " -> " + destPath);

            // Counters are reset before the first postProgress so the preparation event shows 0 of
            // the new total.
            File sourceDir = new File(sourcePath);
            totalCopyBytes = getDirectoryLength(sourceDir);
            copiedBytes = 0;
            lastProgress = -1;
            lastProgressPostTime = 0;

            // The progress screen opens before any event; sticky posting keeps the latest event
            // for subscribers that register later.
            startProgressActivity();

            postProgress(
                    "U盘文件复制中",
                    "",
                    false,
                    false,
                    "正在准备复制文件"
            );

            // On S905W-family devices, permissions and the destination directory are prepared
            // through a root shell before the local directory is emptied.
            if (DeviceConfigRouter.isS905WFamily()) {
                prepareS905WLocalPlayRoot(destPath);
            }

            // The clean result is only logged, so a failed clean still proceeds to the copy.
            boolean cleanResult = FileUtils.deleteAllInDir(destPath);
            Logger.d("UsbCopyService delete local dir result:" + cleanResult + " path:" + destPath);

            boolean allSuccess = copyDirectoryWithProgress(
                    sourceDir,
                    new File(destPath),
                    sourceDir,
                    "U盘文件复制中"
            );

            Logger.d("UsbCopyService copy finish:" + allSuccess);

            // The fallback runs only when the Java copy returned false; an IOException jumps to
            // the catch block and skips it.
            if (!allSuccess && DeviceConfigRouter.isS905WFamily()) {
                Logger.d("UsbCopyService java copy failed, try S905W shell copy");
                postProgress(
                        "USB copy",
                        "",
                        false,
                        false,
                        "S905W shell copy fallback"
                );
                allSuccess = copyDirectoryByShellForS905W(sourcePath, destPath);
                Logger.d("UsbCopyService S905W fallback copy finish:" + allSuccess);
                if (allSuccess) {
                    // The shell copy reports no byte counts, so copiedBytes is set to the total to
                    // show full progress.
                    copiedBytes = totalCopyBytes;
                    postProgress(
                            "USB copy",
                            "",
                            false,
                            false,
                            "S905W shell copy finished"
                    );
                }
            }

            // On success the player is asked to handle copy_finished, an EventBus event carries
            // the local path, and the USB playback flags are cleared again.
            if (allSuccess) {
                postProgress(
                        "U盘文件复制中",
                        "",
                        true,
                        true,
                        "复制完成"
                );

                ToastUtils.showLong("U盘文件复制完成");
                SPUtils.getInstance().put(Constants.LAST_PLAY_IS_UDISK, false);
                SPUtils.getInstance().put(Constants.UDISK_PATH, "");
                requestPlayerHandleUsb("copy_finished", destPath);
                EventBus.getDefault().post(new AdPlayerEvent("tag_got_upload_file", destPath));
            } else {
                postProgress(
                        "U盘文件复制中",
                        "",
                        true,
                        false,
                        "复制失败"
                );

                ToastUtils.showLong("U盘文件复制失败");
            }

        } catch (Exception e) {
            // Any exception, including IOException from the copy, posts a finished failure
            // carrying its message.
            postProgress(
                    "U盘文件复制中",
                    "",
                    true,
                    false,
                    "复制失败：" + e.getMessage()
            );

            ToastUtils.showLong("U盘文件复制失败");
            Logger.d("UsbCopyService copy error:" + e.getMessage());
        } finally {
            // Releases the slot claimed in handleUsbMounted whatever the outcome.
            copying.set(false);
        }
    }

    /**
     * Accepts only paths that, after trimming trailing separators, end in /ykdplayer and start
     * with /storage/ or /mnt/. It is checked before the shell command that runs rm -rf. Example:
     * /storage/ABCD/ykdplayer/ passes, /data/ykdplayer fails.
     */
    private boolean isSafeYkdplayerRoot(String path) {
        if (path == null) {
            return false;
        }
        String value = trimTrailingSeparator(path);
        return value.endsWith(File.separator + "ykdplayer")
                && (value.startsWith("/storage/") || value.startsWith("/mnt/"));
    }

    /**
     * Unlike normalizePath, this keeps a single / so the root path stays /.
     */
    private String trimTrailingSeparator(String path) {
        if (path == null) {
            return "";
        }
        String value = path.trim();
        while (value.endsWith(File.separator) && value.length() > 1) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Both commands run through ShellUtils with the second argument true, asking for root;
     * failures are only logged so the Java copy still runs.
     */
    private void prepareS905WLocalPlayRoot(String destPath) {
        try {
            com.blankj.utilcode.util.ShellUtils.CommandResult r = com.blankj.utilcode.util.ShellUtils.execCmd(
                    "appops set com.velrivio.ykdplayer MANAGE_EXTERNAL_STORAGE allow",
                    true
            );
            Logger.d("UsbCopyService S905W appops result:" + r.result + " " + r.successMsg + " " + r.errorMsg);
        } catch (Throwable t) {
            Logger.d(new StringBuilder("UsbCopyService S905W appops error:").append(t.getMessage()).toString());
        }

        // Paths go through shellQuote so spaces or quotes in destPath stay one argument.
        try {
            com.blankj.utilcode.util.ShellUtils.CommandResult r = com.blankj.utilcode.util.ShellUtils.execCmd(
                    "mkdir -p " + shellQuote(destPath) + " && chmod -R 0777 " + shellQuote(destPath),
                    true
            );
            Logger.d("UsbCopyService S905W mkdir result:" + r.result + " " + r.successMsg + " " + r.errorMsg);
        } catch (Throwable t) {
            Logger.d(new StringBuilder("UsbCopyService S905W mkdir error:").append(t.getMessage()).toString());
        }
    }

    /**
     * Builds one && chain: remove dest, create its parent, copy src into the parent, then chmod
     * dest. cp -R puts src under the parent by its last name, and both paths end in ykdplayer, so
     * the copy lands at dest. Example: /mnt/usb/ykdplayer copied into /storage/emulated/0 gives
     * /storage/emulated/0/ykdplayer.
     */
    private boolean copyDirectoryByShellForS905W(String sourcePath, String destPath) {
        if (!isSafeYkdplayerRoot(destPath)) {
            Logger.d(new StringBuilder("UsbCopyService S905W shell copy blocked unsafe dest:")
                    .append(destPath)
                    .toString());
            return false;
        }
        if (!isSafeYkdplayerRoot(sourcePath)) {
            Logger.d(new StringBuilder("UsbCopyService S905W shell copy blocked unsafe src:")
                    .append(sourcePath)
                    .toString());
            return false;
        }

        String src = trimTrailingSeparator(sourcePath);
        String dest = trimTrailingSeparator(destPath);
        String destParent = new File(dest).getParent();
        if (destParent == null || destParent.trim().isEmpty()) {
            Logger.d(new StringBuilder("UsbCopyService S905W shell copy blocked empty parent:")
                    .append(destPath)
                    .toString());
            return false;
        }
        String cmd = new StringBuilder("rm -rf ")
                .append(shellQuote(dest))
                .append(" && mkdir -p ")
                .append(shellQuote(destParent))
                .append(" && cp -R ")
                .append(shellQuote(src))
                .append(" ")
                .append(shellQuote(destParent))
                .append(" && chmod -R 0777 ")
                .append(shellQuote(dest))
                .toString();
        try {
            com.blankj.utilcode.util.ShellUtils.CommandResult r = com.blankj.utilcode.util.ShellUtils.execCmd(cmd, true);
            Logger.d("UsbCopyService S905W shell copy result:" + r.result + " " + r.successMsg + " " + r.errorMsg);
            // Success needs exit code 0 and the destination directory present afterwards.
            return r.result == 0 && new File(destPath).isDirectory();
        } catch (Throwable t) {
            Logger.d(new StringBuilder("UsbCopyService S905W shell copy error:").append(t.getMessage()).toString());
            return false;
        }
    }

    /**
     * Action and path are stored before the launch, so they stay recorded even if startActivity
     * throws. CLEAR_TOP with SINGLE_TOP reuses a running instance at the top of its task rather
     * than creating another.
     */
    private void requestPlayerHandleUsb(String action, String path) {
        SPUtils.getInstance().put(Constants.SP_PENDING_USB_ACTION, action == null ? "" : action);
        SPUtils.getInstance().put(Constants.SP_PENDING_USB_PATH, path == null ? "" : path);
        Logger.d("UsbCopyService pending usb action:" + action + " path:" + path);
        try {
            Intent intent = new Intent(this, SignagePlaybackActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } catch (Throwable t) {
            Logger.d(new StringBuilder("UsbCopyService open player error:").append(t.getMessage()).toString());
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded ' into '\'' (close, escaped quote,
     * reopen); null becomes ''. Example: it's becomes 'it'\''s'.
     */
    private String shellQuote(String value) {
        if (value == null) {
            return "''";
        }
        return new StringBuilder("'")
                .append(value.replace("'", "'\\''"))
                .append("'")
                .toString();
    }

    /**
     * 相对目录名，用于进度界面显示。
     */
    private String getRelativeName(File source, File sourceRoot) {
        // Strips the root prefix and leading separators: root /a/dir with source /a/dir/v/1.mp4
        // gives v/1.mp4. Otherwise the file name is returned, and a null source throws inside the
        // try and yields an empty string.
        try {
            String sourcePath = source.getAbsolutePath();
            String rootPath = sourceRoot.getAbsolutePath();

            if (sourcePath.startsWith(rootPath)) {
                String result = sourcePath.substring(rootPath.length());
                while (result.startsWith(File.separator)) {
                    result = result.substring(1);
                }
                return result;
            }
        } catch (Exception ignore) {
        }
        return source == null ? "" : source.getName();
    }

    /**
     * An unfinished update is dropped when its percentage equals the last posted one and under 300
     * ms have passed; finished updates always post. Example: 45% posted, another 45% 100 ms later
     * is dropped, 45% at 350 ms is posted. Negative counters are clamped to 0 first.
     */
    private void postProgress(String title, String message, boolean finished, boolean success, String extraMessage) {
        long total = Math.max(totalCopyBytes, 0);
        long copied = Math.max(copiedBytes, 0);
        int progress = FileCopyProgressUtils.calculateProgress(copied, total, finished, success);
        long now = System.currentTimeMillis();
        if (!finished && progress == lastProgress && now - lastProgressPostTime < 300) {
            return;
        }
        lastProgress = progress;
        lastProgressPostTime = now;

        UsbCopyProgressBean bean = new UsbCopyProgressBean(
                title,
                message,
                copied,
                total,
                progress,
                finished,
                success,
                extraMessage
        );
        AdPlayerEvent event = new AdPlayerEvent("tag_usb_copy_progress", bean);
        // 粘性事件：先缓存，再投递
        EventBus.getDefault().postSticky(event);
    }

    /**
     * A null context is ignored; repeated calls reach onStartCommand without re-running onCreate
     * while the service is alive.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        context.startService(new Intent(context, UsbCopyService.class));
    }
}
