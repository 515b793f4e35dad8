/*
 * Stores playlists as JSON under one root folder and keeps them in step with the folders and media
 * files on disk, whose contents override the stored refs and file-backed items. The full loaders
 * (loadIndex, loadPlaylist) read the current file, fall back to a legacy location and then to
 * defaults, reconcile the result with the folders, and write it back. The Fast variants only read
 * and normalize in memory. All JSON goes through readJson, where any failed read behaves like a
 * missing file, and writeJsonAtomic. The only field is rootDir; because loadIndex always saves,
 * most public operations rewrite playlists.json as a side effect.
 */
package com.velrivio.ykdplayer.core.playlist.config;

import android.util.Log;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;

import media.MediaSource;
import media.MediaType;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * <h1>播放列表配置仓库</h1>
 *
 * <p>
 * 目录结构：
 *
 * <pre>
 * playlists.json           // 播放列表索引
 * ykdplay/
 *  └── playlist1/
 *       ├── playlist.json  // 播放配置
 *       ├── 1.jpg
 *       ├── 2.mp4
 *       └── 3.pptx
 * </pre>
 *
 * <p>
 * 设计说明：
 * <ul>
 * <li>{@code playlists.json} 是播放列表索引</li>
 * <li>{@code ykdplay/playlistX/playlist.json} 是播放配置</li>
 * <li>文件夹本身代表播放列表</li>
 * <li>列表项统一从文件系统扫描或补齐</li>
 * <li>索引或播放配置缺失时，回退读取旧的 config / playlists 目录</li>
 * <li>媒体文件旁的同名 .json 为该文件的附加配置（FileConfig）</li>
 * <li>统一使用 GsonUtils 读写 JSON</li>
 * </ul>
 * </p>
 *
 */
public class PlaylistConfigRepository {

    /**
     * Paths are joined under rootDir: the index at rootDir/playlists.json, each playlist at
     * rootDir/ykdplay/<playlistId>/playlist.json. playlist1 is recreated whenever the index would
     * end up empty, and its folder is never pruned as blank.
     */
    private static final String MEDIA_ROOT_DIR = "ykdplay";
    private static final String INDEX_FILE = "playlists.json";
    private static final String PLAYLIST_FILE = "playlist.json";
    private static final String DEFAULT_PLAYLIST_ID = "playlist1";

    /**
     * Legacy locations are only read, as fallbacks when the current files are missing or
     * unreadable; nothing in this class writes to them.
     */
    private static final String LEGACY_CONFIG_DIR = "config";
    private static final String LEGACY_PLAYLIST_DIR = "playlists";
    /**
     * Base for every path built here and for relative item sources; the first index sync creates
     * the ykdplay folder under it.
     */
    private final File rootDir;

    public PlaylistConfigRepository(File rootDir) {
        this.rootDir = rootDir;
    }

    /**
     * Returns null only when the id has no ref after loadIndex has synced the index with the
     * folders. Otherwise a missing or unreadable config becomes a default playlist, and the result
     * is reconciled with the folder's files and saved when anything differed.
     */
    public PlaylistConfig loadPlaylist(String playlistId) {
    PlaylistIndex index = loadIndex();
    PlaylistRef ref = findRef(index, playlistId);
    if (ref == null) {
        return null;
    }

    File target = getPlaylistFile(ref.playlistId);
    PlaylistConfig playlist = readJson(target, PlaylistConfig.class);

    boolean needSave = false;

    // normalizeIndex sets every ref.file to playlist.json, so this fallback reads
    // playlists/playlist.json under rootDir. A hit is marked for saving, which copies it into the
    // current location.
    if (playlist == null && !isBlank(ref.file)) {
        File legacyFile = new File(new File(rootDir, LEGACY_PLAYLIST_DIR), ref.file);
        playlist = readJson(legacyFile, PlaylistConfig.class);
        needSave = playlist != null;
    }

    if (playlist == null) {
        playlist = createDefaultPlaylist(ref.playlistId, ref.name);
        needSave = true;
    } else {
        // The index owns the id, so it overwrites whatever the file held; the file's own name is
        // kept unless it is blank.
        playlist.playlistId = ref.playlistId;
        if (isBlank(playlist.name)) {
            playlist.name = ref.name;
        }
    }

    // Runs before the sync, so an item whose type was null is treated as MEDIA there and must
    // match a file to survive.
    normalizePlaylist(playlist);

    if (syncPlaylistWithDirectory(playlist)) {
        needSave = true;
    }

    // Also saves when playlist.json does not exist yet, even if nothing else changed.
    if (needSave || !target.isFile()) {
        savePlaylist(playlist);
    }

    return playlist;
}

    /**
     * No folder sync, no default creation and no writes. It returns null when the index or both
     * config files are missing, and its items may still name deleted files or miss new ones.
     */
    public PlaylistConfig loadPlaylistFast(String playlistId) {
        PlaylistIndex index = loadIndexFast();
        PlaylistRef ref = findRef(index, playlistId);
        if (ref == null) {
            return null;
        }

        PlaylistConfig playlist = readJson(getPlaylistFile(ref.playlistId), PlaylistConfig.class);
        if (playlist == null && !isBlank(ref.file)) {
            playlist = readJson(new File(new File(rootDir, LEGACY_PLAYLIST_DIR), ref.file), PlaylistConfig.class);
        }
        if (playlist == null) {
            return null;
        }

        playlist.playlistId = ref.playlistId;
        if (isBlank(playlist.name)) {
            playlist.name = ref.name;
        }
        normalizePlaylist(playlist);
        return playlist;
    }

    /**
     * Writes only the playlist's playlist.json and leaves the index alone. A folder under an id
     * with no ref that holds nothing else is deleted by the next index sync.
     */
    public boolean savePlaylist(PlaylistConfig playlist) {
        if (playlist == null || isBlank(playlist.playlistId)) {
            return false;
        }
        return writeJsonAtomic(getPlaylistFile(playlist.playlistId), playlist);
    }

    /**
     * An existing id returns loadPlaylist's result instead of a fresh default. For a new id the
     * folder is made before saveIndex, and the ref saved here protects the folder from pruning,
     * which only affects folders without a ref.
     */
    public PlaylistConfig createPlaylist(String playlistId, String name) {
        PlaylistIndex index = loadIndex();
        PlaylistRef existing = findRef(index, playlistId);
        if (existing != null) {
            return loadPlaylist(playlistId);
        }

        PlaylistRef ref = new PlaylistRef();
        ref.playlistId = playlistId;
        ref.name = isBlank(name) ? playlistId : name;
        ref.file = PLAYLIST_FILE;
        ref.enabled = true;
        // Places the new ref last; normalizeIndex renumbers all refs 1..n on save, so only the
        // relative order matters.
        ref.sortOrder = index.playlists.size() + 1;
        index.playlists.add(ref);

        File dir = getPlaylistDir(playlistId);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        saveIndex(index);
        PlaylistConfig playlist = createDefaultPlaylist(ref.playlistId, ref.name);
        savePlaylist(playlist);
        return playlist;
    }

    /**
     * Removes the ref and the playlist.json only; the folder and its media stay on disk. The
     * default passes to the first remaining ref, or the empty string when none remain.
     */
    public boolean deletePlaylist(String playlistId) {
        PlaylistIndex index = loadIndex();
        PlaylistRef ref = findRef(index, playlistId);
        if (ref == null) {
            return false;
        }

        index.playlists.remove(ref);
        if (playlistId.equals(index.defaultPlaylistId)) {
            index.defaultPlaylistId = index.playlists.isEmpty() ? "" : index.playlists.get(0).playlistId;
        }
        // Checked after the default update, so a removed last selection lands on the new default
        // rather than the deleted id.
        if (playlistId.equals(index.lastSelectedPlaylistId)) {
            index.lastSelectedPlaylistId = index.defaultPlaylistId;
        }

        saveIndex(index);

        File playlistFile = getPlaylistFile(playlistId);
        boolean ok = true;
        if (playlistFile.exists()) {
            ok = playlistFile.delete();
        }
        return ok;
    }

    /**
     * Reads playlists.json directly, with no legacy fallback and no folder sync, and removes every
     * ref carrying the id, duplicates included. Returns false only when no ref matched and an
     * existing playlist.json could not be deleted; an absent file counts as deleted.
     */
    public boolean deletePlaylistConfigOnly(String playlistId) {
        if (isBlank(playlistId)) {
            return false;
        }

        PlaylistIndex index = readJson(getIndexFile(), PlaylistIndex.class);
        if (index == null) {
            index = new PlaylistIndex();
        }
        if (index.playlists == null) {
            index.playlists = new ArrayList<>();
        }

        boolean removed = false;
        for (int i = index.playlists.size() - 1; i >= 0; i--) {
            PlaylistRef ref = index.playlists.get(i);
            if (ref != null && playlistId.equals(ref.playlistId)) {
                index.playlists.remove(i);
                removed = true;
            }
        }

        if (playlistId.equals(index.defaultPlaylistId)) {
            index.defaultPlaylistId = index.playlists.isEmpty() ? "" : index.playlists.get(0).playlistId;
        }
        if (playlistId.equals(index.lastSelectedPlaylistId)) {
            index.lastSelectedPlaylistId = index.defaultPlaylistId;
        }

        // saveIndex normalizes before writing, which also drops null and blank refs left in the
        // raw list.
        saveIndex(index);

        boolean playlistFileDeleted = true;
        File playlistFile = getPlaylistFile(playlistId);
        if (playlistFile.exists()) {
            playlistFileDeleted = playlistFile.delete();
        }

        return removed || playlistFileDeleted;
    }

    /**
     * The index is saved first so that loadPlaylist, which re-reads it, already sees newName. A
     * blank newName becomes the id in the index through normalization, while playlist.json keeps
     * it as given.
     */
    public boolean renamePlaylist(String playlistId, String newName) {
        PlaylistIndex index = loadIndex();
        PlaylistRef ref = findRef(index, playlistId);
        if (ref == null) {
            return false;
        }

        ref.name = newName;
        saveIndex(index);

        PlaylistConfig playlist = loadPlaylist(playlistId);
        if (playlist != null) {
            playlist.name = newName;
            savePlaylist(playlist);
        }
        return true;
    }

    /**
     * Returns null only when the source id has no ref. If newPlaylistId already exists, that
     * playlist is returned by createPlaylist and its modes and items are overwritten from the
     * source. The new list holds the same item objects as the source's list.
     */
    public PlaylistConfig duplicatePlaylist(String sourcePlaylistId, String newPlaylistId, String newName) {
        PlaylistConfig source = loadPlaylist(sourcePlaylistId);
        if (source == null) {
            return null;
        }

        PlaylistConfig copy = createPlaylist(newPlaylistId, newName);
        copy.loopMode = source.loopMode;
        copy.randomMode = source.randomMode;
        copy.startItemId = source.startItemId;
        copy.endAction = source.endAction;
        copy.items = new ArrayList<PlayItemConfig>(source.items);
        // The items name files in the source folder, so those files (and their .disabled markers)
        // are copied into the new folder, and the sync points the items at the copies.
        for (File file : listPlayableFiles(getPlaylistDir(sourcePlaylistId))) {
            File target = new File(getPlaylistDir(newPlaylistId), file.getName());
            FileUtils.copy(file, target);
            // The marker copy is attempted for every file, so an item disabled in the source stays
            // disabled in the copy.
            FileUtils.copy(new File(file.getPath() + ".disabled"), new File(target.getPath() + ".disabled"));
        }
        // Points each copied item at the new folder's file, drops items whose file did not copy
        // and appends unclaimed files; the copy is saved whether or not the sync reports a change.
        syncPlaylistWithDirectory(copy);
        savePlaylist(copy);
        return copy;
    }

    /**
     * Same read and legacy fallback as loadIndex, but without default creation, folder sync or
     * write, so it returns null when neither index file is readable.
     */
    public PlaylistIndex loadIndexFast() {
        PlaylistIndex index = readJson(getIndexFile(), PlaylistIndex.class);
        if (index == null) {
            index = readJson(new File(new File(rootDir, LEGACY_CONFIG_DIR), "playlists.json"), PlaylistIndex.class);
        }
        if (index == null) {
            return null;
        }
        normalizeIndex(index);
        return index;
    }

    /**
     * Never returns null and always rewrites playlists.json, since saveIndex is called
     * unconditionally. A corrupt index reads as null, falls back to the legacy file and then to a
     * fresh default, and that result replaces the corrupt file.
     */
    public PlaylistIndex loadIndex() {
        PlaylistIndex index = readJson(getIndexFile(), PlaylistIndex.class);
        if (index == null) {
            index = readJson(new File(new File(rootDir, LEGACY_CONFIG_DIR), "playlists.json"), PlaylistIndex.class);
        }
        if (index == null) {
            index = createDefaultIndex();
        }
        normalizeIndex(index);
        // Folder contents override the stored refs: new non-blank folders gain refs and refs
        // without a folder are dropped.
        syncIndexWithMediaDirs(index);
        saveIndex(index);
        return index;
    }

    /**
     * Normalizes the caller's object in place, so afterwards its refs are deduplicated and
     * numbered 1..n; the write result is ignored.
     */
    public void saveIndex(PlaylistIndex index) {
        if (index == null) {
            return;
        }
        normalizeIndex(index);
        writeJsonAtomic(getIndexFile(), index);
    }

    /**
     * loadIndex has already synced and written the index, so this extra sync writes again only if
     * it reports a change. Each loadPlaylist then reconciles and saves one playlist and also
     * reloads the index; the loaded configs are discarded.
     */
    public PlaylistIndex syncAllPlaylistsWithMediaDirs() {
        PlaylistIndex index = loadIndex();
        if (syncIndexWithMediaDirs(index)) {
            saveIndex(index);
        }

        if (index.playlists != null) {
            for (PlaylistRef ref : index.playlists) {
                if (ref == null || isBlank(ref.playlistId)) {
                    continue;
                }
                loadPlaylist(ref.playlistId);
            }
        }
        return index;
    }

    /**
     * loadPlaylist does the folder sync and save, so this returns null for an id with no ref.
     */
    public PlaylistConfig syncPlaylistWithDirectory(String playlistId) {
        return loadPlaylist(playlistId);
    }

    /**
     * Finds the sidecar by replacing everything after the last dot of the absolute path:
     * .../playlist1/2.mp4 gives .../playlist1/2.json. Returns null for a blank path, a path with
     * no dot after its first character, or a missing or unreadable sidecar.
     */
    public FileConfig loadFileConfig(String sourcePath) {
        if (isBlank(sourcePath)) {
            return null;
        }
        File source = resolveSource(sourcePath);
        String path = source.getAbsolutePath();
        int dot = path.lastIndexOf('.');
        if (dot <= 0) {
            return null;
        }
        File target = new File(path.substring(0, dot) + ".json");
        return readJson(target, FileConfig.class);
    }

    /**
     * Returns null when either argument is null; otherwise bundles the item, its optional sidecar
     * and the MediaSource built from both.
     */
    public ResolvedPlayItem resolve(PlaylistConfig playlist, PlayItemConfig item) {
        if (playlist == null || item == null) {
            return null;
        }

        FileConfig fileConfig = loadFileConfig(item.source);
        ResolvedPlayItem resolved = new ResolvedPlayItem();
        resolved.playlist = playlist;
        resolved.item = item;
        resolved.fileConfig = fileConfig;
        resolved.sourceInfo = toMediaSourceInfo(playlist, item, fileConfig);
        return resolved;
    }

    /**
     * Sources stored by toRelativePath, such as ykdplay/playlist1/2.mp4, resolve against rootDir;
     * absolute paths are used as given.
     */
    public File resolveSource(String source) {
        File sourceFile = new File(source);
        if (sourceFile.isAbsolute()) {
            return sourceFile;
        }
        return new File(rootDir, source);
    }

    /**
     * Builds the index used when no index file is readable: playlist1 becomes default and last
     * selection, then the ykdplay folders are merged in.
     */
    private PlaylistIndex createDefaultIndex() {
        PlaylistIndex index = new PlaylistIndex();
        ensureDefaultPlaylist(index);
        syncIndexWithMediaDirs(index);
        return index;
    }

    /**
     * Makes the refs mirror the non-hidden subfolders of ykdplay and returns whether anything
     * changed. Refs whose folder is gone are removed, playlist1 is recreated if the list would be
     * empty, and default and last selection are reset when they name no ref.
     */
    private boolean syncIndexWithMediaDirs(PlaylistIndex index) {
        if (index == null) {
            return false;
        }
        if (index.playlists == null) {
            index.playlists = new ArrayList<PlaylistRef>();
        }

        boolean changed = false;
        File mediaRoot = getMediaRootDir();
        if (!mediaRoot.exists()) {
            mediaRoot.mkdirs();
        }

        File[] mediaDirs = mediaRoot.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file != null && file.isDirectory() && !file.getName().startsWith(".");
            }
        });
        ArrayList<File> dirs = new ArrayList<File>();
        // listFiles returns null for an unlistable folder, which is treated as having no
        // subfolders.
        if (mediaDirs != null) {
            Collections.addAll(dirs, mediaDirs);
        }
        Collections.sort(dirs, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return left.getName().compareToIgnoreCase(right.getName());
            }
        });

        Set<String> exists = new HashSet<String>();
        // New refs are numbered above the current maximum in case-insensitive folder order: with
        // orders 1 and 3 present, new folders a and B get 4 and 5.
        int maxSort = 0;
        for (PlaylistRef ref : index.playlists) {
            if (ref != null) {
                maxSort = Math.max(maxSort, ref.sortOrder);
            }
        }

        for (File dir : dirs) {
            String playlistId = dir.getName();
            PlaylistRef ref = findRef(index, playlistId);
            if (ref == null) {
                // A folder without a ref that holds only hidden files and playlist.json is deleted
                // from disk instead of being listed; playlist1 is exempt. Folders that already
                // have a ref are never deleted here.
                if (isBlankPlaylistDir(dir) && !DEFAULT_PLAYLIST_ID.equals(playlistId)) {
                    deleteRecursively(dir);
                    changed = true;
                    continue;
                }
                maxSort++;
                ref = buildPlaylistRef(playlistId, playlistId, maxSort);
                index.playlists.add(ref);
                changed = true;
            }
            // The removal pass below keeps exactly the refs named in this set, which holds the
            // folders still on disk plus a recreated playlist1.
            exists.add(playlistId);

            if (ref != null) {
                if (isBlank(ref.name)) {
                    ref.name = playlistId;
                    changed = true;
                }
                if (!PLAYLIST_FILE.equals(ref.file)) {
                    ref.file = PLAYLIST_FILE;
                    changed = true;
                }
            }
        }

        // ensureDefaultPlaylist creates the playlist1 folder, and recording its id lets that ref
        // survive the removal pass.
        if (index.playlists.isEmpty()) {
            ensureDefaultPlaylist(index);
            exists.add(DEFAULT_PLAYLIST_ID);
            changed = true;
        }

        for (int i = index.playlists.size() - 1; i >= 0; i--) {
            PlaylistRef ref = index.playlists.get(i);
            if (ref == null || isBlank(ref.playlistId) || !exists.contains(ref.playlistId)) {
                index.playlists.remove(i);
                changed = true;
            }
        }

        // Covers the case where every stored ref was removed because its folder is gone.
        if (index.playlists.isEmpty()) {
            ensureDefaultPlaylist(index);
            exists.add(DEFAULT_PLAYLIST_ID);
            changed = true;
        }

        normalizeIndex(index);

        // Stored ids may name refs removed above; both fall back to the first ref, the last
        // selection through the default.
        if (!index.playlists.isEmpty()) {
            if (isBlank(index.defaultPlaylistId) || findRef(index, index.defaultPlaylistId) == null) {
                index.defaultPlaylistId = index.playlists.get(0).playlistId;
                changed = true;
            }
            if (isBlank(index.lastSelectedPlaylistId) || findRef(index, index.lastSelectedPlaylistId) == null) {
                index.lastSelectedPlaylistId = index.defaultPlaylistId;
                changed = true;
            }
        } else if (!isBlank(index.defaultPlaylistId) || !isBlank(index.lastSelectedPlaylistId)) {
            index.defaultPlaylistId = "";
            index.lastSelectedPlaylistId = "";
            changed = true;
        }

        return changed;
    }

    /**
     * Adds a playlist1 ref at the end if absent and creates its folder, then makes playlist1 both
     * default and last selection, overriding any previous values.
     */
    private void ensureDefaultPlaylist(PlaylistIndex index) {
        if (index == null) {
            return;
        }
        if (index.playlists == null) {
            index.playlists = new ArrayList<PlaylistRef>();
        }

        PlaylistRef defaultRef = findRef(index, DEFAULT_PLAYLIST_ID);
        if (defaultRef == null) {
            index.playlists.add(buildPlaylistRef(DEFAULT_PLAYLIST_ID, DEFAULT_PLAYLIST_ID, index.playlists.size() + 1));
        }

        File dir = getPlaylistDir(DEFAULT_PLAYLIST_ID);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        index.defaultPlaylistId = DEFAULT_PLAYLIST_ID;
        index.lastSelectedPlaylistId = DEFAULT_PLAYLIST_ID;
    }

    /**
     * Walks from the end so removals do not shift unvisited entries; when an id repeats, the entry
     * nearest the end is kept. Each kept ref gets file playlist.json and a name, the id when
     * blank.
     */
    private void normalizeIndex(PlaylistIndex index) {
        if (index.playlists == null) {
            index.playlists = new ArrayList<PlaylistRef>();
        }

        Set<String> unique = new HashSet<String>();
        int sort = 1;
        for (int i = index.playlists.size() - 1; i >= 0; i--) {
            PlaylistRef ref = index.playlists.get(i);
            if (ref == null || isBlank(ref.playlistId) || unique.contains(ref.playlistId)) {
                index.playlists.remove(i);
                continue;
            }
            unique.add(ref.playlistId);

            if (isBlank(ref.name)) {
                ref.name = ref.playlistId;
            }
            ref.file = PLAYLIST_FILE;
            // Missing orders take the running value, one above the largest seen so far in this
            // backward walk: for [A 0, B 5, C 0], C gets 1, B keeps 5, A gets 6, giving C, B, A.
            if (ref.sortOrder <= 0) {
                ref.sortOrder = sort;
            }
            sort = Math.max(sort, ref.sortOrder + 1);
        }

        // Collections.sort is stable, so refs with equal sortOrder keep their list order.
        Collections.sort(index.playlists, new Comparator<PlaylistRef>() {
            @Override
            public int compare(PlaylistRef left, PlaylistRef right) {
                int li = left != null ? left.sortOrder : 0;
                int ri = right != null ? right.sortOrder : 0;
                return Integer.compare(li, ri);
            }
        });

        // Renumbering removes gaps and ties: the C, B, A example becomes 1, 2, 3.
        for (int i = 0; i < index.playlists.size(); i++) {
            PlaylistRef ref = index.playlists.get(i);
            if (ref != null) {
                ref.sortOrder = i + 1;
            }
        }

        // Only blank ids are filled here; an id naming no ref is left for syncIndexWithMediaDirs
        // to reset.
        if (isBlank(index.defaultPlaylistId) && !index.playlists.isEmpty()) {
            index.defaultPlaylistId = index.playlists.get(0).playlistId;
        }
        if (isBlank(index.lastSelectedPlaylistId)) {
            index.lastSelectedPlaylistId = index.defaultPlaylistId;
        }
    }

    /**
     * Fills nulls in place. The end action follows the loop mode: LIST_LOOP gives LOOP, any other
     * mode STANDBY. Items get type MEDIA, end action NEXT and a repeat count of at least 1; null
     * items are skipped, not removed.
     */
    private void normalizePlaylist(PlaylistConfig playlist) {
        if (playlist.items == null) {
            playlist.items = new ArrayList<PlayItemConfig>();
        }
        if (playlist.loopMode == null) {
            playlist.loopMode = ConfigLoopMode.NONE;
        }
        if (playlist.randomMode == null) {
            playlist.randomMode = RandomMode.OFF;
        }
        if (playlist.endAction == null) {
            playlist.endAction = playlist.loopMode == ConfigLoopMode.LIST_LOOP ? EndAction.LOOP : EndAction.STANDBY;
        }

        List<PlayItemConfig> items = playlist.items;
        for (PlayItemConfig item : items) {
            if (item == null) {
                continue;
            }
            if (item.type == null) {
                item.type = PlayItemType.MEDIA;
            }
            if (item.onEndAction == null) {
                item.onEndAction = OnEndAction.NEXT;
            }
            if (item.repeatCount <= 0) {
                item.repeatCount = 1;
            }
        }

    }

    /**
     * Reconciles the items with the playable files in the folder and returns whether the list
     * changed. Configured order is kept: PAUSE, GOTO, COMMAND and STREAM items stay as they are, a
     * file-backed item stays only if its file is present and is refreshed from it, and null items
     * are dropped.
     */
    private boolean syncPlaylistWithDirectory(PlaylistConfig playlist) {
        if (playlist == null || isBlank(playlist.playlistId)) {
            return false;
        }

        File playlistDir = getPlaylistDir(playlist.playlistId);
        boolean changed = false;
        // A missing folder is created and counts as a change, which makes loadPlaylist save.
        if (!playlistDir.exists()) {
            playlistDir.mkdirs();
            changed = true;
        }

        if (playlist.items == null) {
            playlist.items = new ArrayList<PlayItemConfig>();
            changed = true;
        }

        List<File> files = listPlayableFiles(playlistDir);
        Map<String, File> fileMap = new HashMap<String, File>();
        for (File file : files) {
            fileMap.put(file.getName(), file);
        }

        List<PlayItemConfig> merged = new ArrayList<PlayItemConfig>();
        Set<String> usedFiles = new HashSet<String>();
        for (PlayItemConfig item : playlist.items) {
            if (item == null) {
                changed = true;
                continue;
            }

            // Marking an advanced item's file name as used keeps a STREAM item built from a .json
            // file from being appended again.
            if (isAdvancedItem(item)) {
                merged.add(item);
                usedFiles.add(itemFileName(item));
                continue;
            }

            String key = itemFileName(item);
            // Matching is by exact, case-sensitive file name; two items naming the same file both
            // match and both stay.
            File matched = fileMap.get(key);
            if (matched == null) {
                changed = true;
                continue;
            }

            boolean itemChanged = updateItemFromFile(item, matched);
            if (itemChanged) {
                changed = true;
            }
            merged.add(item);
            usedFiles.add(matched.getName());
        }

        // Files no item claims are appended in case-insensitive name order, e.g. as id 2.mp4 with
        // source ykdplay/playlist1/2.mp4, and the type comes from the extension.
        for (File file : files) {
            if (usedFiles.contains(file.getName())) {
                continue;
            }
            PlayItemConfig item = new PlayItemConfig();
            item.itemId = file.getName();
            item.name = file.getName();
            item.source = toRelativePath(rootDir, file);
            item.type = toPlayItemType(file);
            item.enabled = !new File(file.getAbsolutePath() + ".disabled").exists();
            item.repeatCount = 1;
            merged.add(item);
            changed = true;
        }

        // When nothing changed, the merged list holds the same items in the same order, so the
        // original list is kept.
        if (changed) {
            playlist.items = merged;
        }
        return changed;
    }

    /**
     * The name falls back to the id when blank; sortOrder is renumbered later by normalizeIndex.
     */
    private PlaylistRef buildPlaylistRef(String playlistId, String name, int sortOrder) {
        PlaylistRef ref = new PlaylistRef();
        ref.playlistId = playlistId;
        ref.name = isBlank(name) ? playlistId : name;
        ref.file = PLAYLIST_FILE;
        ref.enabled = true;
        ref.sortOrder = sortOrder;
        return ref;
    }

    /**
     * Items are left null; normalizePlaylist replaces them with a list when the playlist is next
     * loaded.
     */
    private PlaylistConfig createDefaultPlaylist(String playlistId, String name) {
        PlaylistConfig playlist = new PlaylistConfig();
        playlist.playlistId = playlistId;
        playlist.name = name;
        playlist.enabled = true;
        playlist.loopMode = ConfigLoopMode.NONE;
        playlist.randomMode = RandomMode.OFF;
        playlist.endAction = EndAction.STANDBY;
        return playlist;
    }

    /**
     * Linear search for the first ref with an equal id; null for a null index, null list or blank
     * id.
     */
    private PlaylistRef findRef(PlaylistIndex index, String playlistId) {
        if (index == null || index.playlists == null || isBlank(playlistId)) {
            return null;
        }
        for (PlaylistRef ref : index.playlists) {
            if (ref != null && playlistId.equals(ref.playlistId)) {
                return ref;
            }
        }
        return null;
    }
    /**
     * Returns the 1-based position in sort order, or -1 when the id is blank or absent.
     */
    private int findPlaylistIndex(String playlistId) {
        PlaylistIndex index = loadIndex();
        if (index == null || index.playlists == null || isBlank(playlistId)) {
            return -1;
        }
        for (int i = 0; i < index.playlists.size(); i++) {
            PlaylistRef ref = index.playlists.get(i);
            if (ref != null && playlistId.equals(ref.playlistId)) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Matches by object identity, not equals, and returns a 1-based position or -1, so an equal
     * copy of an item is not found.
     */
    private int findItemIndex(PlaylistConfig playlist, PlayItemConfig item) {
        if (playlist == null || playlist.items == null || item == null) {
            return -1;
        }
        for (int i = 0; i < playlist.items.size(); i++) {
            if (playlist.items.get(i) == item) {
                return i + 1;
            }
        }
        return -1;
    }

    private File getIndexFile() {
        return new File(rootDir, INDEX_FILE);
    }

    private File getMediaRootDir() {
        return new File(rootDir, MEDIA_ROOT_DIR);
    }

    private File getPlaylistDir(String playlistId) {
        return new File(getMediaRootDir(), playlistId);
    }

    private File getPlaylistFile(String playlistId) {
        return new File(getPlaylistDir(playlistId), PLAYLIST_FILE);
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Blank means unlistable, empty, or holding only hidden files and playlist.json. Any
     * subfolder, hidden ones included, makes it non-blank because the directory check comes first.
     */
    private boolean isBlankPlaylistDir(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return true;
        }
        File[] children = dir.listFiles();
        if (children == null || children.length == 0) {
            return true;
        }
        for (File child : children) {
            if (child == null) {
                continue;
            }
            String name = child.getName();
            if (child.isDirectory()) {
                return false;
            }
            if (name == null || name.startsWith(".") || PLAYLIST_FILE.equalsIgnoreCase(name)) {
                continue;
            }
            return false;
        }
        return true;
    }


    /**
     * Returns files sorted case-insensitively by name, or an empty list for a null or unlistable
     * folder. Hidden files, .disabled markers and playlist.json in any letter case are excluded;
     * other .json files pass.
     */
    private List<File> listPlayableFiles(File dir) {
        File[] files = dir != null ? dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file != null
                        && file.isFile()
                        && !file.getName().startsWith(".")
                        && !file.getName().endsWith(".disabled")
                        && !PLAYLIST_FILE.equalsIgnoreCase(file.getName())
                        && isPlayableFile(file);
            }
        }) : null;

        ArrayList<File> out = new ArrayList<File>();
        if (files != null) {
            Collections.addAll(out, files);
        }
        Collections.sort(out, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return left.getName().compareToIgnoreCase(right.getName());
            }
        });
        return out;
    }

    /**
     * Lower-cases with Locale.US so the test does not depend on the device locale; CLIP.MP4
     * passes.
     */
    private boolean isPlayableFile(File file) {
        String name = file != null && file.getName() != null ? file.getName().toLowerCase(Locale.US) : "";
        return name.endsWith(".jpg")
                || name.endsWith(".jpeg")
                || name.endsWith(".png")
                || name.endsWith(".bmp")
                || name.endsWith(".webp")
                || name.endsWith(".ppt")
                || name.endsWith(".pptx")
                || name.endsWith(".mp3")
                || name.endsWith(".aac")
                || name.endsWith(".ac3")
                || name.endsWith(".wav")
                || name.endsWith(".flac")
                || name.endsWith(".json")
                || name.endsWith(".mp4")
                || name.endsWith(".mkv")
                || name.endsWith(".avi")
                || name.endsWith(".mov")
                || name.endsWith(".ts")
                || name.endsWith(".m4v")
                || name.endsWith(".webm")
                || name.endsWith(".3gp");
    }

    /**
     * The file decides itemId, source, type and enabled, so a type set in the config is replaced
     * by the one from the extension; only a blank name is filled, keeping custom display names.
     */
    private boolean updateItemFromFile(PlayItemConfig item, File file) {
        boolean changed = false;
        if (isBlank(item.itemId) || !file.getName().equals(item.itemId)) {
            item.itemId = file.getName();
            changed = true;
        }
        if (isBlank(item.name)) {
            item.name = file.getName();
            changed = true;
        }
        String relativePath = toRelativePath(rootDir, file);
        if (!relativePath.equals(item.source)) {
            item.source = relativePath;
            changed = true;
        }
        PlayItemType type = toPlayItemType(file);
        if (item.type != type) {
            item.type = type;
            changed = true;
        }
        // A sibling such as 2.mp4.disabled marks the item disabled; deleting the marker enables it
        // on the next sync.
        boolean enabled = !new File(file.getAbsolutePath() + ".disabled").exists();
        if (item.enabled != enabled) {
            item.enabled = enabled;
            changed = true;
        }
        return changed;
    }

    /**
     * These types are kept by the folder sync without a matching file; a null item or type is not
     * advanced.
     */
    private boolean isAdvancedItem(PlayItemConfig item) {
        return item != null && (item.type == PlayItemType.PAUSE
                || item.type == PlayItemType.GOTO
                || item.type == PlayItemType.COMMAND
                || item.type == PlayItemType.STREAM);
    }


    /**
     * Remote sources pass unchanged into both path and uri; local ones become absolute through
     * resolveSource, and a blank source gives empty strings.
     */
    private MediaSource toMediaSourceInfo(PlaylistConfig playlist, PlayItemConfig item, FileConfig fileConfig) {
    MediaSource src = new MediaSource();

    boolean remoteSource = isRemoteSource(item.source);
    src.path = remoteSource
            ? item.source
            : (isBlank(item.source) ? "" : resolveSource(item.source).getAbsolutePath());

    src.uri = remoteSource
            ? item.source
            : (isBlank(item.source) ? "" : resolveSource(item.source).getAbsolutePath());

    // 结果未使用；findPlaylistIndex 会经 loadIndex 同步并保存索引
    findPlaylistIndex(playlist.playlistId);
    findItemIndex(playlist, item);

    src.type = mapType(item.type, fileConfig);
    src.startPositionMs = Math.max(0L, item.startPositionMs);

    src.extras.put("playlistId", playlist.playlistId);
    src.extras.put("itemId", item.itemId);
    src.extras.put("itemName", item.name != null ? item.name : "");

    // Speed uses the item value when above 0, else the sidecar default when above 0, else no key:
    // item 0 with sidecar 1.5 yields "1.5". Volume accepts 0, so an item volume of 0 overrides the
    // sidecar and only a negative one falls back.
    if (item.speed > 0f) {
        src.extras.put("speed", String.valueOf(item.speed));
    } else if (fileConfig != null && fileConfig.defaultSpeed > 0f) {
        src.extras.put("speed", String.valueOf(fileConfig.defaultSpeed));
    }

    if (item.volume >= 0f) {
        src.extras.put("volume", String.valueOf(item.volume));
    } else if (fileConfig != null && fileConfig.defaultVolume >= 0f) {
        src.extras.put("volume", String.valueOf(fileConfig.defaultVolume));
    }

    return src;
}

    /**
     * A sidecar mediaType other than UNKNOWN wins. Otherwise MEDIA maps to VIDEO, so audio files
     * such as .mp3 are reported as VIDEO, and PAUSE, GOTO, COMMAND or a null type give UNKNOWN.
     */
    private MediaType mapType(PlayItemType type, FileConfig fileConfig) {
        if (fileConfig != null && fileConfig.mediaType != null && fileConfig.mediaType != MediaType.UNKNOWN) {
            return fileConfig.mediaType;
        }
        if (type == PlayItemType.IMAGE) {
            return MediaType.IMAGE;
        }
        if (type == PlayItemType.PPT) {
            return MediaType.PPT;
        }
        if (type == PlayItemType.STREAM) {
            return MediaType.STREAM;
        }
        if (type == PlayItemType.MEDIA) {
            return MediaType.VIDEO;
        }
        return MediaType.UNKNOWN;
    }

    /**
     * Images and slide decks get their own types, .json files become STREAM, and every other name,
     * audio and video alike, becomes MEDIA.
     */
    private PlayItemType toPlayItemType(File file) {
        String name = file != null && file.getName() != null ? file.getName().toLowerCase(Locale.US) : "";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".bmp") || name.endsWith(".webp")) {
            return PlayItemType.IMAGE;
        }
        if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
            return PlayItemType.PPT;
        }
        if (name.endsWith(".json")) {
            return PlayItemType.STREAM;
        }
        return PlayItemType.MEDIA;
    }

    private static boolean isRemoteSource(String source) {
        if (source == null) {
            return false;
        }
        String value = source.trim().toLowerCase(Locale.US);
        return value.startsWith("http://")
                || value.startsWith("https://")
                || value.startsWith("rtsp://")
                || value.startsWith("rtmp://");
    }

    /**
     * Takes the last segment of source, split on either slash: ykdplay/playlist1/2.mp4 gives
     * 2.mp4. Falls back to itemId when source is blank, then to the empty string.
     */
    private String itemFileName(PlayItemConfig item) {
        if (item == null) {
            return "";
        }
        String fromSource = fileNameFromPath(item.source);
        if (!isBlank(fromSource)) {
            return fromSource;
        }
        return item.itemId != null ? item.itemId : "";
    }

    private String fileNameFromPath(String path) {
        if (isBlank(path)) {
            return "";
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Compares canonical paths, strips the base prefix and leading separators and uses forward
     * slashes: base /data/app with /data/app/ykdplay/playlist1/2.mp4 gives
     * ykdplay/playlist1/2.mp4. A failure or a target outside the base yields only the file name.
     */
    private String toRelativePath(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (targetPath.startsWith(basePath)) {
                String rel = targetPath.substring(basePath.length());
                while (rel.startsWith(File.separator)) {
                    rel = rel.substring(1);
                }
                return rel.replace(File.separatorChar, '/');
            }
        } catch (Throwable ignored) {
        }
        return target.getName();
    }

    /**
     * Deletes children before the entry itself and returns true when the entry no longer exists
     * afterwards, including when it never existed.
     */
    private boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return !file.exists() || file.delete();
    }

    /**
     * Sizes the buffer from the length seen before reading and loops because read may return fewer
     * bytes than asked, stopping early at end of stream.
     */
    private byte[] readAll(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        int size = (int) file.length();
        byte[] buffer = new byte[size];
        int offset = 0;
        while (offset < size) {
            int c = in.read(buffer, offset, size - offset);
            if (c < 0) {
                break;
            }
            offset += c;
        }
        in.close();
        return buffer;
    }

    /**
     * Any failure, from a missing file to an I/O error or malformed JSON, returns null, so callers
     * treat a corrupt file like an absent one. Bytes are decoded as UTF-8.
     */
    private <T> T readJson(File file, Class<T> clazz) {
        try {
            if (file == null || !file.isFile()) {
                return null;
            }
            byte[] bytes = readAll(file);
            String json = new String(bytes, StandardCharsets.UTF_8);
            return GsonUtils.fromJson(json, clazz);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Serializes once, writes <target>.tmp, then deletes the target and renames the temp file into
     * place. If the delete or rename fails, the same bytes are written straight to the target and
     * the temp file removed.
     */
    private boolean writeJsonAtomic(File target, Object value) {
        boolean ok;
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            byte[] bytes = GsonUtils.toJson(value).getBytes(StandardCharsets.UTF_8);
            File tempFile = new File(target.getAbsolutePath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tempFile);
            out.write(bytes);
            out.flush();
            out.close();

            ok = true;
            if (target.exists()) {
                ok = target.delete();
                if (ok) {
                    ok = tempFile.renameTo(target);
                }
            } else {
                ok = tempFile.renameTo(target);
            }

            if (!ok) {
                FileOutputStream direct = new FileOutputStream(target, false);
                direct.write(bytes);
                direct.flush();
                direct.close();
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            }

            // Success means the target ends up as a non-empty file; exceptions are logged and give
            // false.
            return target.isFile() && target.length() > 0L;
        } catch (Throwable throwable) {
            Log.e("PlaylistConfigRepo", "writeJsonAtomic failed: " + (target != null ? target.getAbsolutePath() : ""), throwable);
            ok = false;
        }
        return ok;
    }
}
