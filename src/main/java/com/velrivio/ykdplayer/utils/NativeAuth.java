/*
 * Wraps a native library that is loaded once when the class initializes; a load failure is logged
 * and recorded in LOADED instead of thrown. Each public check reads LOADED first, so a native
 * method is called only after a successful load.
 */
package com.velrivio.ykdplayer.utils;

import ZtlApi.TextBuilder;

import logging.Logger;

public final class NativeAuth {
    private static final boolean LOADED;

    static {
        boolean loaded;
        try {
            System.loadLibrary("ykdauth");
            loaded = true;
        } catch (Throwable t) {
            loaded = false;
            Logger.d(TextBuilder.of("native auth load failed:").append(t.getMessage()).toString());
        }
        LOADED = loaded;
    }

    private NativeAuth() {
    }

    public static boolean isAvailable() {
        return LOADED;
    }

    public static boolean isYbnsSerialGateEnabled() {
        // Unlike the other checks, a missing library reports the gate as enabled rather than
        // disabled.
        return !LOADED || nativeIsYbnsSerialGateEnabled();
    }

    public static boolean isReleaseSignatureTrusted(String releaseSignature) {
        return LOADED && nativeIsReleaseSignatureTrusted(releaseSignature);
    }

    public static boolean isYbnsSerialTrusted(String bindId) {
        return LOADED && nativeIsYbnsSerialTrusted(bindId);
    }

    public static boolean verifyBoundLicense(String licenseJson, String bindId, String expectedSignature) {
        return LOADED && nativeVerifyBoundLicense(licenseJson, bindId, expectedSignature);
    }

    public static boolean resetUsbDevice(int fd) {
        // A negative descriptor returns false without a native call.
        return LOADED && fd >= 0 && nativeResetUsbDevice(fd);
    }

    private static native boolean nativeIsReleaseSignatureTrusted(String releaseSignature);

    private static native boolean nativeVerifyBoundLicense(String licenseJson, String bindId, String expectedSignature);

    private static native boolean nativeResetUsbDevice(int fd);

    private static native boolean nativeIsYbnsSerialTrusted(String bindId);
    private static native boolean nativeIsYbnsSerialGateEnabled();
}
