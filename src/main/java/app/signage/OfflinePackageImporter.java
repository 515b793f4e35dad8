package app.signage;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Imports an offline program package (signage-package.zip from a USB volume) into the program
 * store. The ZIP holds manifest.json (a program manifest, checked by ProgramManifest.parse against
 * its totalHash) and resources/<sha256> for its resources. Each resource is checked against its
 * length and SHA-256 before it goes to resources/<sha256>; the revision is then staged, verified,
 * made eligible and activated as a published one would be.
 */
public final class OfflinePackageImporter {
    private final Context context;

    public OfflinePackageImporter(Context context) {
        this.context = context.getApplicationContext();
    }

    public ProgramManifest importPackage(File packageFile) throws Exception {
        SignageStorage storage = new SignageStorage(context);
        ProgramStore store = new ProgramStore(storage);
        try (ZipFile zip = new ZipFile(packageFile)) {
            ZipEntry manifestEntry = zip.getEntry("manifest.json");
            if (manifestEntry == null) {
                throw new IllegalArgumentException("offline package has no manifest.json");
            }
            ProgramManifest manifest;
            try (InputStream input = zip.getInputStream(manifestEntry)) {
                manifest = ProgramManifest.parse(new JSONObject(SignageStorage.readUtf8(input)));
            }
            store.setPending(manifest);
            for (ProgramManifest.Resource resource : manifest.resources) {
                // Resources already stored and verified need not be in the package.
                if (store.isResourceVerified(resource)) {
                    continue;
                }
                ZipEntry entry = zip.getEntry("resources/" + resource.sha256);
                if (entry == null) {
                    if (resource.optional) {
                        continue;
                    }
                    throw new IllegalArgumentException("offline package lacks resource " + resource.resourceId);
                }
                importResource(zip, entry, resource, storage);
            }
            store.completePending(manifest);
            store.addEligible(manifest);
            store.activate(manifest);
            return manifest;
        }
    }

    /** Writes the entry to the .part file, checks length and hash, then moves it into place. */
    private static void importResource(ZipFile zip, ZipEntry entry, ProgramManifest.Resource resource,
            SignageStorage storage) throws Exception {
        File part = storage.partFile(resource.sha256);
        long written = 0L;
        try (InputStream input = zip.getInputStream(entry); OutputStream output = new FileOutputStream(part)) {
            byte[] buffer = new byte[256 * 1024];
            for (int read; (read = input.read(buffer)) >= 0; ) {
                written += read;
                if (written > resource.length) {
                    break;
                }
                output.write(buffer, 0, read);
            }
        }
        if (written != resource.length || !resource.sha256.equalsIgnoreCase(SignageStorage.sha256Of(part))) {
            part.delete();
            throw new SecurityException("offline package resource does not match its hash: " + resource.resourceId);
        }
        File target = storage.resourceFile(resource.sha256);
        if (!part.renameTo(target)) {
            part.delete();
            throw new IOException("cannot store resource " + resource.resourceId);
        }
    }
}
