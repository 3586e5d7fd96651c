/*
 * Loads the bundled native libraries and starts the native server entry point, at most once per
 * process, on its own thread. start keeps three static fields under the class lock. A repeat call
 * with the same root does nothing. A call with a different root, or any call after the native run
 * has returned, fails. On devices whose page size is above 4096, the libraries load only when
 * verifiedPageSize confirms their SHA-256 hashes against a manifest in the assets.
 */
package com.galnelix.catpaw;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public final class NodeRuntime {
    /**
     * Set once both libraries have loaded and never cleared, so the worker thread starts at most
     * once.
     */
    private static boolean started;
    /**
     * Set by the worker thread when run returns or throws; from then on every start call throws
     * IOException.
     */
    private static boolean exited;
    /**
     * Root of the successful start; later calls must pass an equal root.
     */
    private static String rootPath;

    public static synchronized void start(
        Context context,
        String server,
        String root,
        String ready
    ) throws IOException {
        // Because && binds tighter, this reads exited || (started && root differs): started with
        // "/a", a call with "/b" throws, while a call with "/a" returns below.
        if (exited || started && !root.equals(rootPath)) {
            throw new IOException("请重新打开应用以启动 CatPaw");
        }
        if (started) {
            return;
        }
        long pageSize = Os.sysconf(OsConstants._SC_PAGESIZE);
        // 4096-byte pages skip verification entirely; any larger size must pass the manifest
        // check.
        if (pageSize > 4096 && !verifiedPageSize(context, pageSize)) {
            throw new RuntimeUnavailableException(
                "当前 CatPaw 运行组件尚不支持此设备的 16 KB 内存页，请使用其他片源"
            );
        }
        try {
            // If either load fails, started stays false, so a later call tries again.
            System.loadLibrary("node");
            System.loadLibrary("marco_node");
        } catch (UnsatisfiedLinkError e) {
            throw new RuntimeUnavailableException("安装包缺少兼容的 CatPaw 本机运行组件");
        }
        // Removes any file left at the ready path before the native run begins; the delete result
        // is ignored.
        new File(ready).delete();
        rootPath = root;
        // Both fields are set while the class lock is held, so a concurrent caller sees started
        // before the thread exists.
        started = true;
        // Requests an 8 MB stack for the native run, which blocks this thread until the runtime
        // exits.
        new Thread(null, new Runnable() {
            @Override
            public void run() {
                try {
                    NodeRuntime.run(server, root, ready);
                } finally {
                    // Written under the class lock so the synchronized start sees it.
                    synchronized (NodeRuntime.class) {
                        exited = true;
                    }
                }
            }
        }, "catpaw-node", 8 * 1024 * 1024).start();
    }

    // Accepts the page size only when every bundled library of a supported ABI
    // matches the SHA-256 listed in the runtime capabilities manifest.
    static boolean verifiedPageSize(Context context, long pageSize) {
        // sysconf reports failure as -1, so non-positive sizes are rejected here, as are sizes
        // above the manifest's 16384 limit.
        if (pageSize > 16384 || pageSize <= 0) {
            return false;
        }
        try {
            String json;
            try (InputStream input = context.getAssets().open(
                    "catpaw/runtime-capabilities.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    // The manifest may not exceed 16384 bytes; a larger asset counts as
                    // unverified.
                    if (out.size() + n > 16384) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                }
                json = new String(out.toByteArray(), "UTF-8");
            }
            JSONObject manifest = new JSONObject(json);
            // optInt yields 0 for a missing key, so a manifest without these fields fails.
            if (manifest.optInt("version") != 1 ||
                    manifest.optInt("maxPageSize") != 16384) {
                return false;
            }
            JSONObject abis = manifest.getJSONObject("abis");
            ApplicationInfo app = context.getApplicationInfo();
            String[] libs = {
                "libnode.so",
                "libmarco_node.so",
                "libc++_shared.so",
            };
            // ABIs are tried in the device's preference order. ABIs absent from the manifest are
            // skipped, and the first ABI whose three hashes all match wins.
            for (String abi : Build.SUPPORTED_ABIS) {
                JSONObject expectedLibs = abis.optJSONObject(abi);
                if (expectedLibs == null) continue;
                boolean ok = true;
                for (String lib : libs) {
                    String expected = expectedLibs.optString(lib);
                    // A missing entry gives "" and fails; only lowercase hex passes, matching what
                    // digest produces.
                    if (!expected.matches("[a-f0-9]{64}")) {
                        ok = false;
                        break;
                    }
                    File extracted = new File(app.nativeLibraryDir, lib);
                    String actual;
                    if (extracted.isFile()) {
                        try (InputStream in = new FileInputStream(extracted)) {
                            actual = digest(in);
                        }
                    } else {
                        // When the library is not extracted into nativeLibraryDir, the APK is
                        // opened and its lib/<abi>/<lib> entry is hashed instead.
                        try (ZipFile apk = new ZipFile(app.sourceDir)) {
                            ZipEntry entry = apk.getEntry("lib/" + abi + "/" + lib);
                            if (entry == null) {
                                ok = false;
                                break;
                            }
                            try (InputStream in = apk.getInputStream(entry)) {
                                actual = digest(in);
                            }
                        }
                    }
                    if (!expected.equals(actual)) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Streams the input in 64 KB chunks and returns 64 lowercase hex characters; the caller closes
     * the stream.
     */
    private static String digest(InputStream input) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = input.read(buffer)) != -1) {
            md.update(buffer, 0, n);
        }
        StringBuilder out = new StringBuilder();
        for (byte b : md.digest()) {
            // Masking gives 0..255, so each byte prints as exactly two digits, for example -1
            // becomes "ff".
            out.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return out.toString();
    }

    /**
     * Blocks for the life of the runtime; its return value is ignored.
     */
    private static native int run(String server, String root, String ready);

    /**
     * Subclasses IOException so callers can tell device or packaging problems apart from the
     * restart error.
     */
    public static final class RuntimeUnavailableException extends IOException {
        RuntimeUnavailableException(String message) {
            super(message);
        }
    }
}
