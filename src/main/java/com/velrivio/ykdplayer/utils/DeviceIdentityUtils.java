/*
 * Reads the hardware serial from three sources in turn. It moves on whenever the previous source
 * gave null, a blank value or Build.UNKNOWN in any letter case, and it trims whatever it returns.
 */
package com.velrivio.ykdplayer.utils;

import android.annotation.SuppressLint;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * The device's hardware serial: Build.getSerial() where the app may read it, else the
 * ro.serialno system property, else Build.SERIAL; "" when none is known.
 */
public final class DeviceIdentityUtils {
    private DeviceIdentityUtils() {
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getHardwareSerial() {
        String serial = null;
        try {
            // Build.getSerial exists only from API 26, so older devices go straight to the system
            // property.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serial = Build.getSerial();
            }
        } catch (Throwable ignored) {
            // Without READ_PHONE_STATE the call throws; the property below is tried instead.
        }
        if (isUnknown(serial)) {
            serial = systemProperty("ro.serialno");
        }
        if (isUnknown(serial)) {
            serial = Build.SERIAL;
        }
        return isUnknown(serial) ? "" : serial.trim();
    }

    private static boolean isUnknown(String serial) {
        return serial == null || serial.trim().isEmpty() || Build.UNKNOWN.equalsIgnoreCase(serial.trim());
    }

    private static String systemProperty(String key) {
        try {
            // SystemProperties is not public API, so it is reached by reflection. Its static get
            // is invoked with a null receiver, and any failure yields null so that the next source
            // is tried.
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
