/*
 * Checks PhoneticSearchIndex built from two small in-memory tables: a title is matched against
 * typed pinyin or initials, and typed pinyin is expanded into dictionary words.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneticSearchIndexTest {
    private static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private static PhoneticSearchIndex index() throws Exception {
        // Both streams are tab-separated. The first maps a syllable to a character on each line;
        // the second maps a word to its space-separated syllables and a number.
        return new PhoneticSearchIndex(
                text("zhong\t中\nwen\t文\nxi\t西\nyou\t游\nji\t记\n"),
                text("中文\tzhong wen\t1000\n西游记\txi you ji\t900\n"));
    }

    @Test
    public void titleMatchesItsSpellingAndInitials() throws Exception {
        PhoneticSearchIndex index = index();
        // x, y and j are the initials of xi you ji, and xiyou is a prefix of the full spelling.
        assertTrue(index.matches("西游记", "xyj"));
        assertTrue(index.matches("西游记", "xiyou"));
        // zw are the initials of 中文, the other entry, so they must not match this title.
        assertFalse(index.matches("西游记", "zw"));
    }

    @Test
    public void pinyinIsDecodedIntoDictionaryWordsWithTheRequestLast() throws Exception {
        PhoneticSearchIndex index = index();
        // The decoded word comes first and the typed text last.
        assertEquals(java.util.Arrays.asList("中文", "zhongwen"), index.expand("zhongwen"));
        // Anything but a-z, v and digits is returned as typed.
        assertEquals(java.util.Collections.singletonList("中文"), index.expand(" 中文 "));
    }
}
