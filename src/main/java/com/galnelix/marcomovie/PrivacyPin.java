package com.galnelix.marcomovie;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashes the private-space PIN. PrivacySpace stores a random 16-byte salt and the derived hash;
 * only the hash is kept, never the PIN. The derivation is deliberately slow and runs off the UI
 * thread.
 */
final class PrivacyPin {
    private PrivacyPin() {
    }

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    /** Fixed, so a stored hash stays comparable across releases. */
    private static final int ITERATIONS = 120_000;
    private static final int HASH_BITS = 256;

    static byte[] derive(String pin, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, HASH_BITS);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * Compares in constant time. A missing salt or hash (nothing stored yet) never matches.
     */
    static boolean matches(String pin, byte[] salt, byte[] hash) throws GeneralSecurityException {
        if (salt == null || salt.length == 0 || hash == null || hash.length == 0) return false;
        return MessageDigest.isEqual(derive(pin, salt), hash);
    }
}
