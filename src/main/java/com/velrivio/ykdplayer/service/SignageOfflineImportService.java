/*
 * Runs offline signage imports on a background worker, fed by two enqueue helpers that differ only
 * in the intent extras they set. One helper passes a content package path and the other passes a
 * bootstrap file with its signature file. onHandleWork imports the package whenever a non-empty
 * package path is present; otherwise it imports the bootstrap pair and then reloads
 * SignageDeviceAgentService. Any exception is caught and logged, so a failed import never
 * propagates out of the worker.
 */
package com.velrivio.ykdplayer.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.signage.OfflinePackageImporter;

import util.ByteUtil;

import java.io.File;

public final class SignageOfflineImportService extends JobIntentService {
    public static final String EXTRA_PACKAGE_PATH = "packagePath";

    public static final String EXTRA_BOOTSTRAP_PATH = "bootstrapPath";

    public static final String EXTRA_BOOTSTRAP_SIGNATURE_PATH = "bootstrapSignaturePath";

    /**
     * Both enqueue helpers share this id, as JobIntentService expects one job id for all work
     * queued to the same service class.
     */
    private static final int JOB_ID = 5851972;

    public static void enqueue(Context context, File packageFile) {
        Intent intent = new Intent(context, SignageOfflineImportService.class);
        intent.putExtra(EXTRA_PACKAGE_PATH, packageFile.getAbsolutePath());
        enqueueWork(context, SignageOfflineImportService.class, JOB_ID, intent);
    }

    public static void enqueueBootstrap(Context context, File bootstrapFile, File signatureFile) {
        Intent intent = new Intent(context, SignageOfflineImportService.class);
        intent.putExtra(EXTRA_BOOTSTRAP_PATH, bootstrapFile.getAbsolutePath());
        intent.putExtra(EXTRA_BOOTSTRAP_SIGNATURE_PATH, signatureFile.getAbsolutePath());
        enqueueWork(context, SignageOfflineImportService.class, JOB_ID, intent);
    }

    @Override
    public void onHandleWork(Intent intent) {
        String packagePath = intent.getStringExtra(EXTRA_PACKAGE_PATH);
        try {
            // An empty string counts as absent, so the package extra alone decides which branch
            // runs.
            if (packagePath != null && packagePath.length() > 0) {
                new OfflinePackageImporter(this).importPackage(new File(packagePath));
            } else {
                // Missing bootstrap extras become new File(""), so the importer gets an empty path
                // rather than null. The agent reload runs only if this call returns without
                // throwing.
                ByteUtil.importBootstrap(
                        this,
                        new File(intent.getStringExtra(EXTRA_BOOTSTRAP_PATH) == null ? "" : intent.getStringExtra(EXTRA_BOOTSTRAP_PATH)),
                        new File(intent.getStringExtra(EXTRA_BOOTSTRAP_SIGNATURE_PATH) == null ? "" : intent.getStringExtra(EXTRA_BOOTSTRAP_SIGNATURE_PATH)));
                SignageDeviceAgentService.reload(this);
            }
        } catch (Exception e) {
            ZtlApi.TextBuilder.log(e, ZtlApi.TextBuilder.of("signage offline import failed: "));
        }
    }
}
