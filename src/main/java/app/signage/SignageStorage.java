/*
 * Lays out the app's signage storage under files/signage and maps ids and content hashes to files
 * inside it. The instance fixes its subdirectory Files at construction. manifestFile,
 * resourceFile, partFile and taskFile check their input with requireSafeId or checkSha256 before
 * building a path, and the id-based ones also pass through resolveInside. The static helpers read
 * and write UTF-8 JSON, with writeJson replacing files atomically. sha256Of hashes a file into
 * lowercase hex, the same form resourceFile uses for names.
 */
package app.signage;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the directory tree under files/signage. The constructor creates every subdirectory and
 * throws IOException if one cannot be created.
 */
public final class SignageStorage {
    /**
     * These are set once in the constructor and never reassigned. The directories exist when
     * construction succeeds, but nothing here recreates one that is deleted later.
     */
    public final File stateDir;
    public final File manifestDir;
    public final File resourceDir;
    public final File taskDir;
    public final File eventDir;
    public final File screenshotDir;
    public final File updateDir;
    public final File appsDir;
    public final File documentsDir;
    public final File exportDir;
    public final File rootDir;

    public SignageStorage(Context context) throws IOException {
        // rootDir is not created on its own; mkdirs on the first subdirectory creates it along the
        // way.
        rootDir = new File(context.getFilesDir(), "signage");
        stateDir = ensureDirectory(rootDir, "state");
        manifestDir = ensureDirectory(rootDir, "manifests");
        resourceDir = ensureDirectory(rootDir, "resources");
        taskDir = ensureDirectory(rootDir, "tasks");
        eventDir = ensureDirectory(rootDir, "events");
        screenshotDir = ensureDirectory(rootDir, "screenshots");
        updateDir = ensureDirectory(rootDir, "updates");
        appsDir = ensureDirectory(rootDir, "html-apps");
        documentsDir = ensureDirectory(rootDir, "document-packages");
        exportDir = ensureDirectory(rootDir, "exports");
    }

    /**
     * Resolves to manifests/<programId>/<revision>.json. The id must pass requireSafeId, the
     * revision must be at least 1, and the per-program directory is created if missing.
     */
    public File manifestFile(String programId, long revision) throws IOException {
        String safeId = requireSafeId(programId, "programId");
        if (revision <= 0L) {
            throw new IllegalArgumentException("revision must be positive");
        }
        File directory = new File(manifestDir, safeId);
        // The second isDirectory covers mkdirs returning false because the directory appeared in
        // the meantime.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("cannot create manifest directory");
        }
        // The name is built from digits only, so revision 7 gives manifests/<id>/7.json.
        return resolveInside(directory, revision + ".json");
    }

    public File resourceFile(String sha256) {
        // Validation comes first, so a null hash throws IllegalArgumentException rather than
        // NullPointerException at toLowerCase.
        checkSha256(sha256);
        // Lowercased so mixed-case hashes of the same content map to one file.
        return new File(resourceDir, sha256.toLowerCase(Locale.US));
    }

    public File partFile(String sha256) {
        // Same name as the resource plus ".part"; the hash is validated through resourceFile.
        return new File(resourceFile(sha256).getPath() + ".part");
    }

    public File taskFile(String taskId) throws IOException {
        // requireSafeId returns the trimmed id, so " abc " and "abc" both map to tasks/abc.json.
        return resolveInside(taskDir, requireSafeId(taskId, "taskId") + ".json");
    }

    // Rejects child names that resolve outside the parent directory.
    public static File resolveInside(File parent, String child) throws IOException {
        File candidate = new File(parent, child);
        // The trailing separator stops "resources" from matching a sibling such as "resources2".
        // Canonical paths resolve ".." and symlinks. A child resolving to the parent itself is
        // rejected too.
        String parentPath = parent.getCanonicalPath() + File.separator;
        // Example: parent resources and child "../tasks/x" canonicalise to .../signage/tasks/x,
        // which lacks the ".../resources/" prefix. That throws SecurityException, an unchecked
        // exception beyond the declared IOException.
        if (!candidate.getCanonicalPath().startsWith(parentPath)) {
            throw new SecurityException("path escapes signage storage");
        }
        return candidate;
    }

    public static File childFile(File parent, String child) throws IOException {
        return resolveInside(parent, child);
    }

    public static File ensureDirectory(File root, String name) throws IOException {
        File directory = new File(root, name);
        // This throws only when the directory is still missing after mkdirs; an existing regular
        // file with that name also fails, because isDirectory stays false.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("cannot create signage directory: " + directory);
        }
        return directory;
    }

    /**
     * Reads to end of stream and decodes as UTF-8. The caller closes the stream.
     */
    public static String readUtf8(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        // The loop stops only at -1 (end of stream), and the whole content is buffered in memory
        // before decoding, so the size is bounded only by the heap.
        while ((read = inputStream.read(chunk)) >= 0) {
            buffer.write(chunk, 0, read);
        }
        // Malformed UTF-8 sequences are decoded as replacement characters instead of throwing.
        return buffer.toString("UTF-8");
    }

    public static void checkSha256(String sha256) {
        // Exactly 64 hex digits, in either case.
        if (sha256 == null || !sha256.matches("(?i)[0-9a-f]{64}")) {
            throw new IllegalArgumentException("invalid SHA-256");
        }
    }

    public static String requireSafeId(String value, String field) {
        String safeValue = value == null ? "" : value.trim();
        // The value is trimmed first and the trimmed form is returned. It must be 1–128
        // characters, using only letters, digits, '.', '_' and '-'.
        if (safeValue.length() < 1 || safeValue.length() > 128
                || !safeValue.matches("[A-Za-z0-9._-]+")) {
            throw new IllegalArgumentException(field + " contains unsafe characters");
        }
        return safeValue;
    }

    public static String sha256Of(File file) throws IOException, NoSuchAlgorithmException {
        // getInstance throws NoSuchAlgorithmException if the platform lacks SHA-256; the exception
        // is declared rather than wrapped.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream inputStream = new FileInputStream(file);
        try {
            byte[] chunk = new byte[256 * 1024];
            int read;
            while ((read = inputStream.read(chunk)) >= 0) {
                digest.update(chunk, 0, read);
            }
        } finally {
            // Closing in finally releases the descriptor even when a read fails midway.
            inputStream.close();
        }
        byte[] bytes = digest.digest();
        StringBuilder hex = new StringBuilder(64);
        for (byte item : bytes) {
            // "& 0xff" prevents sign extension, giving two lowercase hex digits per byte and 64
            // characters in total.
            hex.append(String.format(Locale.US, "%02x", item & 0xff));
        }
        return hex.toString();
    }

    public static JSONObject readJson(File file) throws IOException, JSONException {
        // A missing file or a directory yields null; unparsable content throws JSONException.
        if (!file.isFile()) {
            return null;
        }
        InputStream inputStream = new FileInputStream(file);
        try {
            // The content must be a JSON object; a file holding an array, or an empty file, throws
            // JSONException.
            return new JSONObject(readUtf8(inputStream));
        } finally {
            inputStream.close();
        }
    }

    public static void writeJson(File file, JSONObject value) throws IOException {
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        File parent = file.getParentFile();
        // A bare relative name has no parent and is refused rather than written to the working
        // directory.
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())) {
            throw new IOException("cannot create parent directory");
        }
        // AtomicFile writes to a side file and swaps it in on finishWrite, so readers see either
        // the old or the new content. On an IOException, failWrite discards the partial write.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            output.write(bytes);
            output.flush();
            // finishWrite syncs and renames, and only after it returns is the new content in
            // place.
            atomicFile.finishWrite(output);
        } catch (IOException exception) {
            if (output != null) {
                atomicFile.failWrite(output);
            }
            throw exception;
        }
    }
}
