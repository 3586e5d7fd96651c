/*
 * Derives a hash from a PIN and a fixed 16-byte salt, then checks that PrivacyPin.matches accepts
 * that PIN and rejects one with two digits swapped.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrivacyPinTest {
    @Test
    public void theStoredPinMatchesAndAnotherDoesNot() throws Exception {
        byte[] salt = "0123456789abcdef".getBytes("UTF-8");
        byte[] hash = PrivacyPin.derive("4821", salt);
        assertTrue(PrivacyPin.matches("4821", salt, hash));
        assertFalse(PrivacyPin.matches("4812", salt, hash));
    }
}
