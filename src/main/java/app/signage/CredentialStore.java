/*
 * Keeps the enrollment fields in a private preferences file and stores the access and refresh
 * tokens there in encrypted form. Every encryption goes through getMasterKey, which makes sure an
 * RSA key pair exists in AndroidKeyStore and then unwraps, or creates and wraps, a 32-byte master
 * secret held under "wrapped_master". encrypt and decrypt derive separate AES and HMAC keys from
 * that secret through deriveSubKey and computeMac, giving an encrypt-then-MAC Base64 string.
 * Methods that touch the preferences are synchronized on the instance, and a clear also discards
 * the wrapped secret.
 */
package app.signage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Owns bootstrap enrollment and credential lifetime. An RSA-backed AndroidKeyStore
 * wrapping key protects a 256-bit device master secret; AES-CBC and HMAC keys are
 * deterministically derived for disjoint uses.
 */
public final class CredentialStore {
    /**
     * Keystore alias of the RSA wrapping key. Changing it makes getMasterKey generate a new pair,
     * and an already stored wrapped secret would then fail to unwrap, which decryptField turns
     * into a full credential wipe.
     */
    private static final String ALIAS = "ykd_signage_credentials_v1";
    /**
     * The application context is needed again only by the KeyPairGeneratorSpec builder used on
     * releases below API 23.
     */
    public final Context context;
    /**
     * Enrollment state, codes and expiry are stored as written; only the two tokens pass through
     * encrypt.
     */
    public final SharedPreferences prefs;
    /**
     * Holds the application context so the registry never pins an Activity; all credential fields
     * live in one private preferences file.
     */
    public CredentialStore(Context context) { this.context = context.getApplicationContext(); prefs = this.context.getSharedPreferences("signage_credentials", Context.MODE_PRIVATE); }
    /**
     * Returns "UNENROLLED" only when nothing is stored; saveEnrollmentState turns a null state
     * into "", which then reads back as "" rather than the default.
     */
    public synchronized String getEnrollmentState() { return prefs.getString("enrollment_state", "UNENROLLED"); }
    /**
     * Empty when absent; saveCredentials removes this key, so it reads "" once tokens have been
     * saved.
     */
    public synchronized String getRegistrationCode() { return prefs.getString("registration_code", ""); }
    /**
     * Empty when absent; both saveEnrollmentState and saveCredentials write it.
     */
    public synchronized String getDeviceCode() { return prefs.getString("device_code", ""); }
    /**
     * Nulls are stored as empty strings so the getters never return null.
     */
    public synchronized void saveEnrollmentState(String state, String deviceCode, String registrationCode) { prefs.edit().putString("enrollment_state", state == null ? "" : state).putString("device_code", deviceCode == null ? "" : deviceCode).putString("registration_code", registrationCode == null ? "" : registrationCode).apply(); }
    /**
     * Tokens are stored encrypted. A missing token reads as "", and an unreadable one also wipes
     * the stored credentials.
     */
    public synchronized String getAccessToken() { return decryptField(prefs.getString("access_token", "")); }
    /**
     * Uses the same path as the access token, so an unreadable refresh token wipes the access
     * token too. decryptField takes no lock itself; the getters call it while holding this
     * object's monitor.
     */
    public synchronized String getRefreshToken() { return decryptField(prefs.getString("refresh_token", "")); }
    /**
     * Returned in whatever unit the caller passed to saveCredentials; 0 means nothing is stored,
     * and clearCredentials resets it to 0.
     */
    public synchronized long getExpiresAt() { return prefs.getLong("expires_at", 0L); }
    /**
     * This also removes "wrapped_master", so the next getMasterKey creates a new master secret and
     * any older ciphertext can no longer be decrypted. The keystore entry itself stays.
     */
    public synchronized void clearCredentials() { prefs.edit().clear().apply(); }
    /**
     * Writes with commit, not apply, so a failed write throws here instead of being lost silently.
     * The registration code is dropped once tokens exist. Null or empty tokens are stored as "".
     */
    public synchronized void saveCredentials(String accessToken, String refreshToken, long expiresAtMillis, String state, String deviceCode) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Fetched once, so both tokens are sealed under the same master secret with a single
        // unwrap. On first use this call also creates the key pair and commits the wrapped secret,
        // as a separate write before the token write below.
        byte[] key = getMasterKey();
        // All fields go into one editor, so commit writes them together. For a token stored as "",
        // decryptField returns "" without touching the keystore.
        boolean saved = prefs.edit()
                .putString("access_token", encrypt(key, accessToken))
                .putString("refresh_token", encrypt(key, refreshToken))
                .putLong("expires_at", expiresAtMillis)
                .putString("enrollment_state", state == null ? "" : state)
                .putString("device_code", deviceCode == null ? "" : deviceCode)
                .remove("registration_code")
                .commit();
        // IllegalStateException is unchecked, so it is absent from the throws clause, and callers
        // must catch it apart from the listed checked exceptions.
        if (!saved) throw new IllegalStateException("credentials could not be persisted");
    }
    /**
     * Any failure wipes every credential and returns "". This covers a bad MAC, truncated data or
     * a lost keystore key, and forces enrollment to start again.
     */
    public final String decryptField(String value) { if (value == null || value.isEmpty()) return ""; try { return decrypt(getMasterKey(), value); } catch (Exception ignored) { clearCredentials(); return ""; } }
    /**
     * Creates the RSA pair once per alias, then unwraps the stored master secret or creates and
     * stores a new 32-byte one.
     */
    public final byte[] getMasterKey() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The AndroidKeyStore is loaded with a null parameter because it reads from no stream or
        // password.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        // The pair is generated only when the alias is absent; an existing pair is never replaced
        // here.
        if (!store.containsAlias(ALIAS)) {
            // The AndroidKeyStore provider places the new pair under ALIAS, where the later getKey
            // and getCertificate calls find it.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            // On API 23 and above the spec limits the key to encryption and decryption with PKCS#1
            // padding, matching the "RSA/ECB/PKCS1Padding" cipher used below.
            AlgorithmParameterSpec spec;
            // API 23 and above describe the key with KeyGenParameterSpec. Older releases need
            // KeyPairGeneratorSpec, which requires a self-signed certificate subject, serial
            // number and a validity of 25 years from now.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) spec = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(2048).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512).build();
            else { Calendar start = Calendar.getInstance(); Calendar end = Calendar.getInstance(); end.add(Calendar.YEAR, 25); spec = new KeyPairGeneratorSpec.Builder(context).setAlias(ALIAS).setSubject(new X500Principal("CN=Example Signage Device")).setSerialNumber(BigInteger.ONE).setStartDate(start.getTime()).setEndDate(end.getTime()).build(); }
            // generateKeyPair stores the pair under ALIAS as a side effect, so the returned
            // KeyPair is not kept.
            generator.initialize(spec); generator.generateKeyPair();
        }
        // Loads the keystore again so a key pair generated just above is visible.
        String wrapped = prefs.getString("wrapped_master", ""); store = KeyStore.getInstance("AndroidKeyStore"); store.load(null); Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // When a secret exists, the private key unwraps the stored blob. If the pair was
        // regenerated after the blob was written, this throws. decryptField turns that into a
        // wipe, which removes the blob so the next call creates a fresh secret; saveCredentials
        // lets the exception propagate.
        if (wrapped.length() > 0) { rsa.init(Cipher.DECRYPT_MODE, store.getKey(ALIAS, null)); return rsa.doFinal(Base64.decode(wrapped, Base64.NO_WRAP)); }
        // A 32-byte secret fits easily inside one RSA-2048 PKCS#1 block, which holds at most 245
        // bytes.
        byte[] key = new byte[32]; new SecureRandom().nextBytes(key); rsa.init(Cipher.ENCRYPT_MODE, store.getCertificate(ALIAS).getPublicKey());
        // Never returns a key that was not stored. Data encrypted under it could not be recovered
        // after a restart.
        if (!prefs.edit().putString("wrapped_master", Base64.encodeToString(rsa.doFinal(key), Base64.NO_WRAP)).commit()) throw new IllegalStateException("master key could not be persisted");
        // Later calls take the unwrap branch above and get these same 32 bytes back.
        return key;
    }
    /**
     * Returns SHA-256(master || UTF-8 purpose), 32 bytes. "encryption" and "authentication"
     * therefore give unrelated AES-256 and HMAC keys from one master.
     */
    public static byte[] deriveSubKey(byte[] master, String purpose) throws NoSuchAlgorithmException { MessageDigest digest = MessageDigest.getInstance("SHA-256"); digest.update(master); digest.update(purpose.getBytes(StandardCharsets.UTF_8)); return digest.digest(); }
    /**
     * The output is Base64 of IV(16) || AES-CBC ciphertext || HMAC(32), with the MAC over the IV
     * and ciphertext. Example: 5 plaintext bytes pad to 16, giving 16+16+32 = 64 bytes, or 88
     * Base64 characters.
     */
    public static String encrypt(byte[] master, String plain) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException { if (plain == null || plain.length() == 0) return ""; byte[] iv = new byte[16]; new SecureRandom().nextBytes(iv); Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deriveSubKey(master, "encryption"), "AES"), new IvParameterSpec(iv)); byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)); byte[] payload = Arrays.copyOf(iv, iv.length + data.length); System.arraycopy(data, 0, payload, iv.length, data.length); byte[] signature = computeMac(master, payload); byte[] output = Arrays.copyOf(payload, payload.length + signature.length); System.arraycopy(signature, 0, output, payload.length, signature.length); return Base64.encodeToString(output, Base64.NO_WRAP); }
    /**
     * 48 is the IV (16) plus the MAC (32). The MAC is checked in constant time before any
     * decryption is attempted.
     */
    public static String decrypt(byte[] master, String encoded) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException { byte[] input = Base64.decode(encoded, Base64.NO_WRAP); if (input.length < 48) throw new SecurityException("credential ciphertext is truncated"); byte[] payload = Arrays.copyOfRange(input, 0, input.length - 32); byte[] signature = Arrays.copyOfRange(input, input.length - 32, input.length); if (!MessageDigest.isEqual(signature, computeMac(master, payload))) throw new SecurityException("credential integrity check failed"); byte[] iv = Arrays.copyOfRange(payload, 0, 16); byte[] data = Arrays.copyOfRange(payload, 16, payload.length); Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveSubKey(master, "encryption"), "AES"), new IvParameterSpec(iv)); return new String(cipher.doFinal(data), StandardCharsets.UTF_8); }
    /**
     * HMAC-SHA256 always yields 32 bytes, which matches the fixed tail length that decrypt splits
     * off.
     */
    public static byte[] computeMac(byte[] master, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException { Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(deriveSubKey(master, "authentication"), "HmacSHA256")); return mac.doFinal(data); }
}
