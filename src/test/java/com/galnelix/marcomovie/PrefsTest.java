package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrefsTest {
    @Test
    public void onlyTheExportedHeaderIsABackup() {
        assertTrue(Prefs.isBackupObject("MarcoMovie-1", "marco-movie-backup", 1));
        // A sync file or a later version is not restored as a backup.
        assertFalse(Prefs.isBackupObject(null, "marco-movie-sync", 2));
        assertFalse(Prefs.isBackupObject("MarcoMovie-1", "marco-movie-backup", 2));
    }

    @Test
    public void restoredValuesAreClampedOrSkipped() {
        assertEquals(65, Prefs.clampSubtitleSize(90));
        assertEquals(65, Prefs.sanitizeSetting("subtitle_size", 90));
        // A choice outside the picker's values and a value of the wrong type are skipped.
        assertNull(Prefs.sanitizeSetting("player_engine", 7));
        assertNull(Prefs.sanitizeSetting("auto_next", 1));
    }
}
