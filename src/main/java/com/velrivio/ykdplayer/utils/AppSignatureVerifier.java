package com.velrivio.ykdplayer.utils;

import ZtlApi.TextBuilder;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.blankj.utilcode.util.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AppSignatureVerifier {

    /** Returns true only when a signer of the installed APK is accepted by NativeAuth. */
    public static boolean isInstalledAppTrusted() {
        try {
            PackageManager packageManager = Utils.getApp().getPackageManager();
            String packageName = Utils.getApp().getPackageName();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = packageInfo.signingInfo;
                if (signingInfo == null) {
                    return false;
                }
                // With multiple signers, every current signer is checked. With one signer, the
                // whole rotation history is checked, so an earlier accepted key also passes.
                signatures = signingInfo.hasMultipleSigners()
                        ? signingInfo.getApkContentsSigners()
                        : signingInfo.getSigningCertificateHistory();
            } else {
                //noinspection deprecation Signature support for old Android releases.
                signatures = packageManager.getPackageInfo(
                        packageName,
                        PackageManager.GET_SIGNATURES).signatures;
            }
            return hasTrustedSignature(signatures);
        } catch (Exception exception) {
            TextBuilder.log(exception, TextBuilder.of("signature verify failed:"));
            return false;
        }
    }

    public static boolean hasTrustedSignature(Signature[] signatures) throws NoSuchAlgorithmException {
        // Null or empty signer lists are rejected.
        if (signatures == null || signatures.length == 0) {
            return false;
        }
        for (Signature signature : signatures) {
            byte[] certificate = signature.toByteArray();
            // The digest covers the full encoded certificate.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate);
            StringBuilder certificateSha256 = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                // The "& 0xff" avoids sign extension, and the zero pad keeps 0x0A as "0A". This
                // yields 64 uppercase hex characters for SHA-256.
                String hex = Integer.toHexString(value & 0xff).toUpperCase();
                if (hex.length() == 1) {
                    certificateSha256.append('0');
                }
                certificateSha256.append(hex);
            }
            // Accepts on the first matching signer; the remaining signers are not checked.
            if (NativeAuth.isReleaseSignatureTrusted(certificateSha256.toString())) {
                return true;
            }
        }
        return false;
    }
}
