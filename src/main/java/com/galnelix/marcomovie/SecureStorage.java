/*
 * Keeps a WebDAV password in SharedPreferences, encrypting it with an AES-GCM key held in the
 * Android KeyStore and falling back to a plaintext "webdav_pass" entry in the "movie" preferences
 * while the KeyStore provider looks missing. getWebdavPass, setWebdavPass and clearWebdavPass are
 * the entry points; they call encrypt and decrypt, which fetch the key through obtainKey from a
 * swappable CryptoBackend and store IV plus ciphertext as Base64 via a local codec. Static
 * volatile state shared by every call holds a time-limited "KeyStore unavailable" window and a
 * pending password re-entry flag, which is also persisted so consumeReenterPasswordRequired can
 * report it once. When the key is invalidated, the alias and stored ciphertext are removed and a
 * PromptListener is told to ask for the password again.
 */
package com.galnelix.marcomovie;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Static-only helper; the synchronized static methods all lock the class object, so reads,
 * migrations and writes of the two preference files never interleave with each other or with key
 * creation in obtainKey.
 */
public final class SecureStorage {
    private static final String TAG = "SecureStorage";

    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    /**
     * KeyStore alias shared by key lookup, generation and deletion; deleting it makes the next
     * getOrCreateKey generate a fresh key.
     */
    static final String KEY_ALIAS = "movie_webdav_credential_key";
    static final String PREF_FILE = "movie_secure_credentials";
    static final String KEY_WEBDAV_PASS_ENC = "webdav_pass_enc";
    static final String KEY_REAUTH_REQUIRED = "webdav_pass_reauth_required";
    /**
     * This marker is only ever removed here, never written; the live "unavailable" state is the
     * in-memory keystoreUnavailableUntilMs, so a persisted marker is just cleared when seen.
     */
    static final String KEY_KEYSTORE_UNAVAILABLE = "keystore_unavailable";

    static final String AES_GCM_NO_PADDING = "AES/GCM/NoPadding";
    /**
     * 12-byte IV plus a 128-bit (16-byte) tag gives the 28-byte minimum payload that decrypt
     * checks.
     */
    static final int GCM_IV_LENGTH = 12;
    static final int GCM_TAG_LENGTH = 128;
    /**
     * 5 * 60 * 1000 = 300000 ms, so a provider failure sends writes to plaintext for five minutes
     * before the KeyStore is tried again.
     */
    static final long KEYSTORE_UNAVAILABLE_TTL_MS = 5 * 60 * 1000L;

    static final String REENTER_PASSWORD_MESSAGE = "系统安全密钥已失效，请重新输入 WebDAV 密码";

    private static final char[] B64_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Reverse lookup from ASCII code to 6-bit value, with -1 for characters outside the alphabet;
     * filled by the static block at the end of the class.
     */
    private static final int[] B64_INV = new int[128];

    private static volatile CryptoBackend backendOverride;
    private static volatile PromptListener promptListenerOverride;
    /**
     * In-memory half of the re-entry flag; the persisted half is KEY_REAUTH_REQUIRED, and
     * consumeReenterPasswordRequired clears both.
     */
    private static volatile boolean passwordReentryRequired;
    /**
     * Zero means not marked; otherwise the clock time in ms until which the KeyStore is treated as
     * unavailable.
     */
    private static volatile long keystoreUnavailableUntilMs;
    private static volatile Clock clockOverride;

    /**
     * Seam over key management and cipher creation, so tests can substitute failures without a
     * real KeyStore.
     */
    interface CryptoBackend {
        SecretKey getOrCreateKey() throws Exception;
        void deleteKey() throws Exception;
        CipherAdapter createCipher() throws Exception;
    }

    interface CipherAdapter {
        void init(int mode, Key key) throws Exception;
        void init(int mode, Key key, AlgorithmParameterSpec spec) throws Exception;
        byte[] getIV();
        byte[] doFinal(byte[] data) throws Exception;
    }

    interface PromptListener {
        void onReenterPasswordRequired(Context context, String message);
    }

    interface Clock {
        long nowMs();
    }

    /**
     * Thrown only by obtainKey when the provider looks missing; callers must catch it before a
     * general Throwable catch, since it is what switches them to the plaintext fallback.
     */
    static final class KeyStoreUnavailableException extends GeneralSecurityException {
        KeyStoreUnavailableException(Throwable cause) {
            super("AndroidKeyStore is unavailable", cause);
        }
    }

    private SecureStorage() {
    }

    /**
     * Also resets the unavailable window and re-entry flag so each new backend starts from a clean
     * state.
     */
    static void setBackendForTest(CryptoBackend backend) {
        backendOverride = backend;
        keystoreUnavailableUntilMs = 0L;
        passwordReentryRequired = false;
    }

    static void setPromptListenerForTest(PromptListener listener) {
        promptListenerOverride = listener;
    }

    static void setClockForTest(Clock clock) {
        clockOverride = clock;
    }

    private static long nowMs() {
        Clock clock = clockOverride;
        return clock != null ? clock.nowMs() : System.currentTimeMillis();
    }

    /**
     * The volatile field is read once into a local so the null check and the returned value always
     * refer to the same backend.
     */
    private static CryptoBackend activeBackend() {
        CryptoBackend override = backendOverride;
        return override != null ? override : DEFAULT_BACKEND;
    }

    private static PromptListener activePromptListener() {
        PromptListener override = promptListenerOverride;
        return override != null ? override : DEFAULT_PROMPT_LISTENER;
    }

    /**
     * Not synchronized; it reads only the volatile window. With a context it first deletes any
     * persisted legacy marker, then returns true only while the clock is before the deadline.
     * Example: marked at 1000000 ms gives a deadline of 1300000; at 1299999 this returns true, at
     * 1300000 it resets the field to 0 and returns false.
     */
    static boolean isKeyStoreUnavailableMarked(Context context) {
        if (context != null) {
            SharedPreferences securePrefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            if (securePrefs.contains(KEY_KEYSTORE_UNAVAILABLE)
                    && !securePrefs.edit().remove(KEY_KEYSTORE_UNAVAILABLE).commit()) {
                AppLog.w(TAG, "Failed to clear legacy keystore_unavailable marker");
            }
        }

        long until = keystoreUnavailableUntilMs;
        if (until <= 0L) {
            return false;
        }
        if (nowMs() >= until) {
            keystoreUnavailableUntilMs = 0L;
            return false;
        }
        return true;
    }

    /**
     * Read-and-clear: returns true if either the in-memory flag or the persisted flag was set,
     * clears both, so a second call returns false until handleInvalidatedKey sets them again. The
     * persisted flag lets the request survive a process restart.
     */
    static synchronized boolean consumeReenterPasswordRequired(Context context) {
        boolean required = passwordReentryRequired;
        passwordReentryRequired = false;
        boolean pref = false;
        if (context != null) {
            SharedPreferences securePrefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            pref = securePrefs.getBoolean(KEY_REAUTH_REQUIRED, false);
            if (pref && !securePrefs.edit().remove(KEY_REAUTH_REQUIRED).commit()) {
                AppLog.w(TAG, "Failed to clear password re-entry flag");
            }
        }
        return required || pref;
    }

    /**
     * Sorts key failures into three outcomes: invalidation is rethrown as-is (Errors are wrapped),
     * a missing provider becomes KeyStoreUnavailableException, and anything else is rethrown.
     * Invalidation is tested first, so a cause chain matching both is treated as invalidation. A
     * successful fetch ends any unavailable window.
     */
    private static synchronized SecretKey obtainKey() throws Exception {
        try {
            SecretKey key = activeBackend().getOrCreateKey();
            keystoreUnavailableUntilMs = 0L;
            return key;
        } catch (Throwable e) {
            if (isKeyInvalidatedOrUnrecoverable(e)) {
                if (e instanceof Exception) {
                    throw (Exception) e;
                }
                throw new GeneralSecurityException("Key invalidated or unrecoverable", e);
            }
            if (isProviderMissing(e)) {
                throw new KeyStoreUnavailableException(e);
            }
            if (e instanceof Exception) {
                throw (Exception) e;
            }
            throw new GeneralSecurityException("Transient KeyStore failure", e);
        }
    }

    /**
     * Walks the whole cause chain. NoSuchProviderException at any depth counts; KeyStoreException
     * and NoSuchAlgorithmException count only by message text, lowercased in the root locale.
     * Since && binds tighter than ||, "provider" must appear with "missing" or "unavailable", and
     * "keystore" with "missing". Example: a KeyStoreException saying "AndroidKeyStore not found"
     * returns true.
     */
    static boolean isProviderMissing(Throwable t) {
        Throwable c = t;
        while (c != null) {
            if (c instanceof java.security.NoSuchProviderException) {
                return true;
            }
            if (c instanceof java.security.KeyStoreException
                    || c instanceof java.security.NoSuchAlgorithmException) {
                String m = c.getMessage();
                if (m != null) {
                    String lower = m.toLowerCase(java.util.Locale.ROOT);
                    if (lower.contains("no such provider") || lower.contains("not found")
                            || lower.contains("not available")
                            || lower.contains("provider") && (lower.contains("missing") || lower.contains("unavailable"))
                            || lower.contains("keystore") && lower.contains("missing")) {
                        return true;
                    }
                }
            }
            c = c.getCause();
        }
        return false;
    }

    static boolean isKeyInvalidatedOrUnrecoverable(Throwable t) {
        Throwable c = t;
        while (c != null) {
            if (c instanceof java.security.UnrecoverableKeyException
                    || c instanceof android.security.keystore.KeyPermanentlyInvalidatedException
                    || "android.security.keystore.KeyPermanentlyInvalidatedException".equals(c.getClass().getName())) {
                return true;
            }
            c = c.getCause();
        }
        return false;
    }

    /**
     * Starts the retry window from the current clock and removes any persisted legacy marker,
     * leaving only the in-memory state.
     */
    private static void markKeyStoreUnavailable(SharedPreferences securePrefs, Throwable error) {
        keystoreUnavailableUntilMs = nowMs() + KEYSTORE_UNAVAILABLE_TTL_MS;
        AppLog.w(TAG, "AndroidKeyStore unavailable (retryable TTL); continuing with legacy plaintext storage", error);
        if (securePrefs != null
                && securePrefs.contains(KEY_KEYSTORE_UNAVAILABLE)
                && !securePrefs.edit().remove(KEY_KEYSTORE_UNAVAILABLE).commit()) {
            AppLog.w(TAG, "Failed to clear legacy keystore_unavailable marker");
        }
    }

    /**
     * Writes the plaintext first, then removes any ciphertext and flags; otherwise a leftover
     * ciphertext would make getWebdavPass take its decrypt branch and could return an older
     * password instead of this one. The re-entry request is dropped because a password was just
     * supplied.
     */
    private static void savePlaintextFallback(SharedPreferences appPrefs,
                                              SharedPreferences securePrefs,
                                              String password) {
        if (!appPrefs.edit().putString("webdav_pass", password).commit()) {
            AppLog.w(TAG, "Failed to commit plaintext WebDAV password in fallback mode");
        }
        if (securePrefs != null
                && (securePrefs.contains(KEY_WEBDAV_PASS_ENC)
                || securePrefs.contains(KEY_REAUTH_REQUIRED)
                || securePrefs.contains(KEY_KEYSTORE_UNAVAILABLE))
                && !securePrefs.edit()
                        .remove(KEY_WEBDAV_PASS_ENC)
                        .remove(KEY_REAUTH_REQUIRED)
                        .remove(KEY_KEYSTORE_UNAVAILABLE)
                        .commit()) {
            AppLog.w(TAG, "Failed to clear stale encrypted WebDAV password after fallback");
        }
        passwordReentryRequired = false;
    }

    /**
     * A failed alias deletion is only logged, so the flags and prompt still happen. The stored
     * ciphertext is removed because it cannot be decrypted under the fresh key that the next
     * obtainKey will generate.
     */
    private static void handleInvalidatedKey(Context context, SharedPreferences securePrefs, Throwable error) {
        AppLog.w(TAG, "KeyStore key invalidated or unrecoverable; deleting alias " + KEY_ALIAS, error);
        try {
            activeBackend().deleteKey();
        } catch (Throwable e) {
            AppLog.w(TAG, "Failed to delete invalidated KeyStore alias " + KEY_ALIAS, e);
        }
        passwordReentryRequired = true;
        if (securePrefs != null
                && !securePrefs.edit()
                        .remove(KEY_WEBDAV_PASS_ENC)
                        .putBoolean(KEY_REAUTH_REQUIRED, true)
                        .commit()) {
            AppLog.w(TAG, "Failed to commit key-invalidation cleanup to secure prefs");
        }
        activePromptListener().onReenterPasswordRequired(context, REENTER_PASSWORD_MESSAGE);
    }

    /**
     * Null or empty input returns "" without touching the KeyStore. The cipher is initialised
     * without parameters so the provider picks a random IV, which must be 12 bytes. Example: a
     * 5-byte UTF-8 password gives 12 + 5 + 16 = 33 bytes, which Base64 turns into 44 characters.
     */
    public static String encrypt(String value) throws Exception {
        if (value == null || value.isEmpty()) {
            return "";
        }
        SecretKey key = obtainKey();
        CipherAdapter cipher = activeBackend().createCipher();
        // The key is generated with the KeyStore default of requiring randomized encryption, so
        // the IV has to come from the cipher rather than from this code.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        if (iv == null || iv.length != GCM_IV_LENGTH) {
            throw new GeneralSecurityException(
                    "Invalid GCM IV from Cipher.getIV(): length=" + (iv == null ? -1 : iv.length));
        }
        byte[] cipherBytes = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // Payload layout: IV followed by ciphertext and GCM tag
        byte[] payload = new byte[iv.length + cipherBytes.length];
        System.arraycopy(iv, 0, payload, 0, iv.length);
        System.arraycopy(cipherBytes, 0, payload, iv.length, cipherBytes.length);
        return encodeBase64(payload);
    }

    /**
     * Expects the layout written by encrypt. Base64 and length checks run before the key is
     * fetched, so malformed input fails with IllegalArgumentException or GeneralSecurityException
     * without touching the KeyStore.
     */
    public static String decrypt(String value) throws Exception {
        if (value == null || value.isEmpty()) {
            return "";
        }
        byte[] payload = decodeBase64(value);
        if (payload.length < GCM_IV_LENGTH + GCM_TAG_LENGTH / 8) {
            throw new GeneralSecurityException("Encrypted WebDAV credential payload too short");
        }

        byte[] iv = new byte[GCM_IV_LENGTH];
        System.arraycopy(payload, 0, iv, 0, iv.length);

        byte[] cipherBytes = new byte[payload.length - iv.length];
        System.arraycopy(payload, iv.length, cipherBytes, 0, cipherBytes.length);

        SecretKey key = obtainKey();
        CipherAdapter cipher = activeBackend().createCipher();
        // The IV comes from the payload and the tag length must match encrypt's; GCM verifies the
        // tag in doFinal and throws if ciphertext or key do not match.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
        byte[] plainBytes = cipher.doFinal(cipherBytes);
        return new String(plainBytes, StandardCharsets.UTF_8);
    }

    /**
     * Branches are tried in order: plaintext during the unavailable window when no ciphertext
     * exists, migration of a plaintext entry when the KeyStore is usable, then decryption, then
     * the plaintext entry as a last resort. A null context returns "".
     */
    public static synchronized String getWebdavPass(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences appPrefs = context.getSharedPreferences("movie", Context.MODE_PRIVATE);
        SharedPreferences securePrefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        boolean keyStoreUnavailable = isKeyStoreUnavailableMarked(context);

        String encrypted = securePrefs.getString(KEY_WEBDAV_PASS_ENC, "");
        boolean hasEncrypted = encrypted != null && !encrypted.isEmpty();

        // When the window is active but ciphertext exists, this falls through to the decrypt
        // attempt, which may itself end the window.
        if (keyStoreUnavailable && !hasEncrypted) {
            String legacy = appPrefs.getString("webdav_pass", "");
            return legacy == null ? "" : legacy;
        }

        // Runs when a plaintext entry exists, even alongside stored ciphertext, and the plaintext
        // wins.
        if (!keyStoreUnavailable && appPrefs.contains("webdav_pass")) {
            String legacy = appPrefs.getString("webdav_pass", "");
            if (legacy != null && !legacy.isEmpty()) {
                try {
                    String newEncrypted = encrypt(legacy);
                    // One commit stores the ciphertext and clears both flags; the plaintext is
                    // deleted only after that commit succeeds, so a failed write never loses the
                    // password.
                    boolean committed = securePrefs.edit()
                            .putString(KEY_WEBDAV_PASS_ENC, newEncrypted)
                            .remove(KEY_KEYSTORE_UNAVAILABLE)
                            .remove(KEY_REAUTH_REQUIRED)
                            .commit();
                    if (committed) {
                        passwordReentryRequired = false;
                        keystoreUnavailableUntilMs = 0L;
                        if (!appPrefs.edit().remove("webdav_pass").commit()) {
                            AppLog.w(TAG, "Committed encrypted WebDAV password, but failed to remove legacy plaintext");
                        }
                    } else {
                        AppLog.w(TAG, "commit() returned false while migrating WebDAV password; keeping plaintext");
                    }
                } catch (KeyStoreUnavailableException e) {
                    markKeyStoreUnavailable(securePrefs, e);
                } catch (Throwable e) {
                    if (isKeyInvalidatedOrUnrecoverable(e)) {
                        handleInvalidatedKey(context, securePrefs, e);
                    } else {
                        AppLog.w(TAG, "Failed to migrate WebDAV password to SecureStorage; keeping plaintext", e);
                    }
                }
                // The plaintext value is returned whether migration succeeded, fell back, or hit
                // an invalidated key.
                return legacy;
            }

            // An entry that exists but is empty counts as a cleared password: stored ciphertext is
            // dropped first and the empty plaintext only after that succeeds.
            if (securePrefs.edit().remove(KEY_WEBDAV_PASS_ENC).commit()) {
                if (!appPrefs.edit().remove("webdav_pass").commit()) {
                    AppLog.w(TAG, "Failed to remove empty legacy WebDAV password");
                }
            } else {
                AppLog.w(TAG, "Failed to clear encrypted WebDAV password for empty legacy key");
            }
            return "";
        }

        if (hasEncrypted) {
            try {
                String value = decrypt(encrypted);
                // A successful decryption proves the KeyStore works, so any retry window ends
                // early.
                keystoreUnavailableUntilMs = 0L;
                return value;
            } catch (KeyStoreUnavailableException e) {
                markKeyStoreUnavailable(securePrefs, e);
            } catch (Throwable e) {
                if (isKeyInvalidatedOrUnrecoverable(e)) {
                    handleInvalidatedKey(context, securePrefs, e);
                } else {
                    AppLog.w(TAG, "Failed to decrypt WebDAV password", e);
                }
            }
        }

        // Reached after a decrypt failure or when nothing is stored; after handleInvalidatedKey
        // this usually returns "" because no plaintext is kept.
        if (appPrefs.contains("webdav_pass")) {
            String legacy = appPrefs.getString("webdav_pass", "");
            return legacy == null ? "" : legacy;
        }
        return "";
    }

    /**
     * Null or empty passwords clear storage instead. During the unavailable window the password
     * goes straight to plaintext without trying the KeyStore.
     */
    public static synchronized void setWebdavPass(Context context, String password) {
        if (context == null) {
            return;
        }
        SharedPreferences appPrefs = context.getSharedPreferences("movie", Context.MODE_PRIVATE);
        SharedPreferences securePrefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        if (password == null || password.isEmpty()) {
            clearWebdavPass(context);
            return;
        }

        if (isKeyStoreUnavailableMarked(context)) {
            savePlaintextFallback(appPrefs, securePrefs, password);
            return;
        }

        String encrypted;
        try {
            // The inner try handles the first attempt: an invalidated key is deleted and
            // encryption retried once with a new key. Failures of that retry, including deleteKey,
            // reach the outer catches, which all end in the plaintext fallback; only the
            // provider-missing case also starts the retry window.
            try {
                encrypted = encrypt(password);
            } catch (KeyStoreUnavailableException unavailable) {
                markKeyStoreUnavailable(securePrefs, unavailable);
                savePlaintextFallback(appPrefs, securePrefs, password);
                return;
            } catch (Throwable firstError) {
                if (!isKeyInvalidatedOrUnrecoverable(firstError)) {
                    throw firstError;
                }
                AppLog.w(TAG,
                        "KeyStore key invalidated during setWebdavPass; deleting alias " + KEY_ALIAS
                                + " and retrying with a fresh key", firstError);
                activeBackend().deleteKey();
                encrypted = encrypt(password);
            }
        } catch (KeyStoreUnavailableException e) {
            markKeyStoreUnavailable(securePrefs, e);
            savePlaintextFallback(appPrefs, securePrefs, password);
            return;
        } catch (Throwable e) {
            AppLog.w(TAG, "Failed to encrypt WebDAV password; writing to legacy plaintext pref", e);
            savePlaintextFallback(appPrefs, securePrefs, password);
            return;
        }
        // As in migration, the plaintext entry is removed only after the ciphertext commit
        // succeeds; if the commit fails, any earlier plaintext stays in place.
        boolean committed = securePrefs.edit()
                .putString(KEY_WEBDAV_PASS_ENC, encrypted)
                .remove(KEY_KEYSTORE_UNAVAILABLE)
                .remove(KEY_REAUTH_REQUIRED)
                .commit();
        if (committed) {
            passwordReentryRequired = false;
            keystoreUnavailableUntilMs = 0L;
            if (appPrefs.contains("webdav_pass")) {
                if (!appPrefs.edit().remove("webdav_pass").commit()) {
                    AppLog.w(TAG, "Committed encrypted WebDAV password, but failed to delete legacy plaintext");
                }
            }
        } else {
            AppLog.w(TAG, "commit() returned false while saving WebDAV password; keeping existing plaintext");
        }
    }

    /**
     * Removes stored values and the persisted re-entry flag but leaves the KeyStore key and the
     * unavailable window unchanged.
     */
    public static synchronized void clearWebdavPass(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences appPrefs = context.getSharedPreferences("movie", Context.MODE_PRIVATE);
        SharedPreferences securePrefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (!securePrefs.edit()
                .remove(KEY_WEBDAV_PASS_ENC)
                .remove(KEY_REAUTH_REQUIRED)
                .commit()) {
            AppLog.w(TAG, "Failed to commit removal of encrypted WebDAV password");
        }
        if (!appPrefs.edit().remove("webdav_pass").commit()) {
            AppLog.w(TAG, "Failed to commit removal of legacy plaintext WebDAV password");
        }
        passwordReentryRequired = false;
    }

    /**
     * Standard alphabet with '=' padding; the builder capacity ((n + 2) / 3) * 4 is the exact
     * output length. Example: {0x4D, 0x61} leaves rem 2, triple 0x4D6100 splits into 19, 22, 4,
     * giving "TWE=".
     */
    static String encodeBase64(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(((data.length + 2) / 3) * 4);
        int i = 0;
        while (i + 2 < data.length) {
            int triple = ((data[i++] & 0xFF) << 16) | ((data[i++] & 0xFF) << 8) | (data[i++] & 0xFF);
            sb.append(B64_CHARS[(triple >>> 18) & 0x3F]);
            sb.append(B64_CHARS[(triple >>> 12) & 0x3F]);
            sb.append(B64_CHARS[(triple >>> 6) & 0x3F]);
            sb.append(B64_CHARS[triple & 0x3F]);
        }
        int rem = data.length - i;
        if (rem == 1) {
            int triple = (data[i] & 0xFF) << 16;
            sb.append(B64_CHARS[(triple >>> 18) & 0x3F]);
            sb.append(B64_CHARS[(triple >>> 12) & 0x3F]);
            sb.append("==");
        } else if (rem == 2) {
            int triple = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8);
            sb.append(B64_CHARS[(triple >>> 18) & 0x3F]);
            sb.append(B64_CHARS[(triple >>> 12) & 0x3F]);
            sb.append(B64_CHARS[(triple >>> 6) & 0x3F]);
            sb.append('=');
        }
        return sb.toString();
    }

    /**
     * Trims whitespace and needs a length that is a multiple of four; padding is counted from the
     * end and subtracted from the output size. Example: "TWE=" has padding 1 and outLen 2; a=19,
     * b=22, c=4, d=0 rebuilds 0x4D6100, and the bound checks skip writing the third byte.
     */
    static byte[] decodeBase64(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Base64 input is null");
        }
        String s = value.trim();
        if (s.isEmpty()) {
            return new byte[0];
        }
        if ((s.length() & 3) != 0) {
            throw new IllegalArgumentException("Invalid Base64 length: " + s.length());
        }
        int padding = 0;
        if (s.endsWith("==")) {
            padding = 2;
        } else if (s.endsWith("=")) {
            padding = 1;
        }
        int outLen = (s.length() / 4) * 3 - padding;
        byte[] out = new byte[outLen];
        int outIndex = 0;
        for (int i = 0; i < s.length(); i += 4) {
            int a = b64Val(s.charAt(i));
            int b = b64Val(s.charAt(i + 1));
            char cc = s.charAt(i + 2);
            char dc = s.charAt(i + 3);
            boolean lastQuad = i + 4 == s.length();
            // '=' is accepted only in the final quad; anywhere else b64Val rejects it because it
            // maps to -1.
            int c = lastQuad && cc == '=' ? 0 : b64Val(cc);
            int d = lastQuad && dc == '=' ? 0 : b64Val(dc);
            // Rejects a quad like "AB=C", where padding is followed by a data character.
            if (lastQuad && cc == '=' && dc != '=') {
                throw new IllegalArgumentException("Malformed Base64 padding");
            }
            int triple = (a << 18) | (b << 12) | (c << 6) | d;
            if (outIndex < out.length) out[outIndex++] = (byte) ((triple >>> 16) & 0xFF);
            if (outIndex < out.length) out[outIndex++] = (byte) ((triple >>> 8) & 0xFF);
            if (outIndex < out.length) out[outIndex++] = (byte) (triple & 0xFF);
        }
        return out;
    }

    private static int b64Val(char ch) {
        // Characters at or above 128 are rejected before indexing, so the 128-entry table never
        // goes out of bounds.
        if (ch >= 128 || B64_INV[ch] < 0) {
            throw new IllegalArgumentException("Invalid Base64 character: " + ch);
        }
        return B64_INV[ch];
    }

    /**
     * Uses the real Android KeyStore; the store must be loaded with load(null) before any alias
     * lookup.
     */
    private static final CryptoBackend DEFAULT_BACKEND = new CryptoBackend() {
        @Override
        public SecretKey getOrCreateKey() throws Exception {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            if (keyStore.containsAlias(KEY_ALIAS)) {
                Key key = keyStore.getKey(KEY_ALIAS, null);
                // A non-secret entry under the alias is reported as UnrecoverableKeyException,
                // which isKeyInvalidatedOrUnrecoverable classifies as invalidation, so callers
                // delete the alias and regenerate the key.
                if (!(key instanceof SecretKey)) {
                    throw new UnrecoverableKeyException(
                            "KeyStore entry is not a SecretKey: " + KEY_ALIAS);
                }
                return (SecretKey) key;
            }
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    KEYSTORE_PROVIDER);
            // AES-256 key usable only for encrypt and decrypt in GCM mode without padding,
            // matching AES_GCM_NO_PADDING.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build();
            keyGenerator.init(spec);
            return keyGenerator.generateKey();
        }

        @Override
        public void deleteKey() throws Exception {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            // Deleting is a no-op when the alias is absent, so repeated invalidation handling does
            // not fail here.
            if (keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.deleteEntry(KEY_ALIAS);
            }
        }

        @Override
        public CipherAdapter createCipher() throws Exception {
            // A new Cipher is made for each call, so concurrent encrypt and decrypt calls never
            // share cipher state.
            final Cipher cipher = Cipher.getInstance(AES_GCM_NO_PADDING);
            return new CipherAdapter() {
                @Override
                public void init(int opmode, Key key) throws Exception {
                    cipher.init(opmode, key);
                }

                @Override
                public void init(int opmode, Key key, AlgorithmParameterSpec spec) throws Exception {
                    cipher.init(opmode, key, spec);
                }

                @Override
                public byte[] getIV() {
                    return cipher.getIV();
                }

                @Override
                public byte[] doFinal(byte[] data) throws Exception {
                    return cipher.doFinal(data);
                }
            };
        }
    };

    private static final PromptListener DEFAULT_PROMPT_LISTENER = new PromptListener() {
        @Override
        public void onReenterPasswordRequired(Context context, String reason) {
            // Logs the message with a null throwable because this is a notice, not an error.
            AppLog.w(TAG, "WebDAV credential re-authentication required: " + reason, null);
        }
    };

    static {
        // Every code starts at -1, then each alphabet character maps to its position, for example
        // 'A' to 0 and '/' to 63.
        Arrays.fill(B64_INV, -1);
        for (int i = 0; i < B64_CHARS.length; i++) {
            B64_INV[B64_CHARS[i]] = i;
        }
    }
}
