/*
 * Checks MagnetStream against a local folder of torrents. seed writes a payload and a bencoded
 * single-file torrent into a temporary folder and returns its info-hash. The system property
 * marcomovie.torrent.swarm points the stream at that folder, and start is given a magnet link
 * built from the hash. The listener stores the local address or the error message in atomic
 * references that the polling check in Loopback.until reads. tearDown closes the stream and clears
 * the property, so no folder carries over into the next test.
 */
package com.galnelix.marcomovie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MagnetStreamTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MagnetStream stream;
    /**
     * Both being null means the stream has not answered yet; each test expects exactly one of them
     * to be set.
     */
    private final AtomicReference<String> url = new AtomicReference<>(), error = new AtomicReference<>();
    private final MagnetStream.Listener listener = new MagnetStream.Listener() {
        @Override public void ready(String localUrl, String mime, String fileName) { url.set(localUrl); }
        @Override public void error(String message) { error.set(message); }
    };

    @After
    public void tearDown() throws Exception {
        // Null when start was never reached or threw.
        if (stream != null) stream.close();
        System.clearProperty("marcomovie.torrent.swarm");
    }

    /**
     * Writes two lowercase hex digits per byte, and Formatter prints negative bytes unsigned, so
     * (byte) -1 becomes ff and a 20-byte SHA-1 becomes the 40 characters a btih magnet names.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /**
     * Bencodes a string as its UTF-8 byte count, a colon and the bytes, so "piece length" becomes
     * 12:piece length.
     */
    private static byte[] text(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        return concat((bytes.length + ":").getBytes(StandardCharsets.UTF_8), bytes);
    }

    /** Writes film.mp4 and a single-file film.torrent into the swarm folder; returns the info-hash. */
    private static String seed(File swarm, byte[] content, int pieceLength) throws Exception {
        Files.write(new File(swarm, "film.mp4").toPath(), content);
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        // One SHA-1 per piece, the last one over the remainder: 300 000 bytes in 32 768-byte
        // pieces gives nine full pieces and one of 5 088 bytes, so 10 digests and a 200-byte
        // pieces string.
        for (int at = 0; at < content.length; at += pieceLength) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(content, at, Math.min(pieceLength, content.length - at));
            pieces.write(sha1.digest());
        }
        // The info dictionary's keys are written in sorted order, as bencoding requires; pieces
        // holds raw digest bytes, so its length prefix comes from the buffer size.
        byte[] info = concat("d".getBytes(StandardCharsets.UTF_8), text("length"), ("i" + content.length + "e").getBytes(StandardCharsets.UTF_8),
                text("name"), text("film.mp4"), text("piece length"), ("i" + pieceLength + "e").getBytes(StandardCharsets.UTF_8),
                text("pieces"), (pieces.size() + ":").getBytes(StandardCharsets.UTF_8), pieces.toByteArray(), "e".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(swarm, "film.torrent").toPath(), concat("d".getBytes(StandardCharsets.UTF_8), text("info"), info, "e".getBytes(StandardCharsets.UTF_8)));
        // The info-hash covers only the bencoded info dictionary, byte for byte as written to the
        // file, so any change to its key order or values changes the hash the magnet must name.
        return hex(MessageDigest.getInstance("SHA-1").digest(info));
    }

    @Test
    public void aMagnetFromTheSwarmFolderIsServedWithRanges() throws Exception {
        File swarm = folder.newFolder("swarm");
        byte[] content = new byte[300_000];
        // A fixed seed keeps the payload the same on every run.
        new Random(7).nextBytes(content);
        String hash = seed(swarm, content, 32 * 1024);
        System.setProperty("marcomovie.torrent.swarm", swarm.getPath());
        stream = MagnetStream.start(RuntimeEnvironment.getApplication(), "magnet:?xt=urn:btih:" + hash + "&dn=film", listener);
        // Either callback ends the wait, and a timeout fails here rather than on a null url
        // further down.
        assertTrue(Loopback.until(() -> url.get() != null || error.get() != null, 30_000));
        assertEquals(null, error.get());
        assertTrue(url.get().startsWith("http://127.0.0.1:"));
        HttpURLConnection whole = (HttpURLConnection) new URL(url.get()).openConnection();
        try (InputStream input = whole.getInputStream()) { assertArrayEquals(content, input.readAllBytes()); }
        HttpURLConnection part = (HttpURLConnection) new URL(url.get()).openConnection();
        // An inclusive range of 100 bytes lying inside the fourth piece (bytes 98 304 to 131 071),
        // which must come back as a 206 with just those bytes.
        part.setRequestProperty("Range", "bytes=100000-100099");
        assertEquals(206, part.getResponseCode());
        try (InputStream input = part.getInputStream()) {
            byte[] expected = new byte[100];
            System.arraycopy(content, 100_000, expected, 0, 100);
            assertArrayEquals(expected, input.readAllBytes());
        }
    }

    /** METADATA_TIMEOUT_MS is a compile-time constant (180 s) with no seam: this test waits it out once. */
    @Test
    public void aMagnetWithNoSourceEndsInTheTimeOutMessage() throws Exception {
        System.setProperty("marcomovie.torrent.swarm", folder.newFolder("empty").getPath());
        // Forty hex characters make a well-formed info-hash that no torrent in the empty folder
        // matches.
        stream = MagnetStream.start(RuntimeEnvironment.getApplication(), "magnet:?xt=urn:btih:" + "ab".repeat(20), listener);
        // Leaves 20 s beyond the metadata timeout for the error callback to arrive.
        assertTrue(Loopback.until(() -> error.get() != null, MagnetStream.METADATA_TIMEOUT_MS + 20_000));
        assertEquals("暂未取得磁力文件列表，请检查是否有可连接的分享者", error.get());
        // Only the error callback fired; ready was never called.
        assertEquals(null, url.get());
    }
}
