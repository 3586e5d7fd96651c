/*
 * Imports a zipped source package into a directory under the app's files directory named by the
 * archive's SHA-256, and checks that every local reference stays inside it. open extracts the
 * archive into a staging directory under size, count and name limits, picks an entry file with
 * chooseEntry, and runs the constructor on the staged copy before renaming it into place. The
 * constructor parses the entry as a playlist or as a configuration, and throws when a file:
 * reference is missing or points outside the package. pythonPackage and readPythonPackage load a
 * Python entry and its sibling files into a PythonPackage of decoded module sources.
 */
package com.galnelix.marcomovie;

import com.galnelix.source.Warehouse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class LocalSourcePackage {
    /**
     * Null when the entry is a playlist; set from the parsed configuration otherwise.
     */
    final Cms.Config config;
    final String origin;
    /**
     * Channel count for playlist entries, zero for configuration entries.
     */
    final int liveChannels;

    /**
     * Reads the entry with a 16 MiB limit through Cms.read. A playlist is parsed as a live
     * catalog, and a configuration through Cms.parseConfig; the spider, site api, jar and string
     * ext references are then passed to checkLocal against root.
     */
    private LocalSourcePackage(File root, File entry) throws Exception {
        origin = Cms.fileUri(entry);
        String text;
        try (InputStream input = new FileInputStream(entry)) {
            text = Cms.read(input, 16 * 1024 * 1024);
        }
        if (playlist(entry)) {
            LiveCatalog.Catalog catalog = LiveCatalog.parse(text, origin, null);
            for (LiveCatalog.Group group : catalog.groups) {
                for (LiveCatalog.Channel channel : group.channels) {
                    if (!channel.logo.isEmpty()) checkLocal(root, channel.logo);
                    for (LiveCatalog.Stream stream : channel.streams) checkLocal(root, stream.url);
                }
            }
            config = null;
            liveChannels = catalog.channelCount();
            return;
        }
        config = Cms.parseConfig(text, origin);
        liveChannels = 0;
        // Limits Python loading to the first site whose api is a local .py file; the loaded
        // package is discarded, so the call only makes a bad Python package abort the import.
        boolean read = false;
        checkLocal(root, config.spider);
        for (Cms.Site site : config.sites) {
            checkLocal(root, site.api);
            checkLocal(root, site.jar);
            if (site.ext instanceof String) checkLocal(root, site.ext.toString());
            if (!read && site.api.startsWith("file:") && site.api.toLowerCase(Locale.ROOT).endsWith(".py")) {
                readPythonPackage(root, new File(new URI(site.api)));
                read = true;
            }
            // For these two rule sites a string ext that is neither an inline rule nor JSON text
            // is treated as a path, resolved against the entry's URI so relative paths are checked
            // as well.
            if (("csp_Drpy".equalsIgnoreCase(site.api) || "csp_LocalRule.js".equalsIgnoreCase(site.api))
                    && site.ext instanceof String
                    && !Cms.looksLikeDrpyRule((String) site.ext)
                    && !((String) site.ext).trim().startsWith("{")) {
                checkLocal(root, Cms.resolve(origin, (String) site.ext));
            }
            // Same check when ext is a JSON object whose rule field holds a path rather than rule
            // text.
            if (("csp_Drpy".equalsIgnoreCase(site.api) || "csp_LocalRule.js".equalsIgnoreCase(site.api))
                    && site.ext instanceof JSONObject) {
                Object rule = ((JSONObject) site.ext).opt("rule");
                if (rule instanceof String) {
                    String source = (String) rule;
                    if (!Cms.looksLikeDrpyRule(source) && !source.trim().startsWith("{")) {
                        checkLocal(root, Cms.resolve(origin, source));
                    }
                }
            }
        }
    }

    /**
     * Returns null for a non-file api or a file outside source-packages. The first path segment
     * under that directory must be a 64-character lowercase hex name, as created by open. For
     * example, ".../source-packages/<hex>/lib/main.py" gives relative "<hex>/lib/main.py", with
     * the separator at index 64.
     */
    static PythonPackage pythonPackage(File filesDir, String api) throws Exception {
        if (api == null || !api.startsWith("file:")) return null;
        File root = new File(filesDir, "source-packages").getCanonicalFile();
        File raw = new File(new URI(api)).getAbsoluteFile();
        File entry = raw.getCanonicalFile();
        String prefix = root.getPath() + File.separator;
        if (!entry.getPath().startsWith(prefix)) {
            // The raw path lies inside the packages directory but its canonical path does not, so
            // a link leads out; this throws instead of returning null.
            if (raw.getPath().startsWith(prefix)) throw new IOException("Python 本地包路径越界");
            return null;
        }
        String relative = entry.getPath().substring(prefix.length());
        int separator = relative.indexOf(File.separatorChar);
        if (separator < 0 || !relative.substring(0, separator).matches("[a-f0-9]{64}")) {
            throw new IOException("Python 本地包标识无效");
        }
        File hash = new File(root, relative.substring(0, separator)).getCanonicalFile();
        // The canonical hash directory must sit directly in the packages root; a linked hash
        // directory resolves elsewhere and is rejected.
        if (!hash.getParentFile().equals(root)) throw new IOException("Python 本地包路径越界");
        return readPythonPackage(hash, entry);
    }

    private static PythonPackage readPythonPackage(File root, File entry) throws IOException {
        root = root.getCanonicalFile();
        entry = entry.getCanonicalFile();
        if (!entry.isFile() || !entry.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("Python 本地包缺少入口或入口越界");
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Shared across the recursion: index 0 counts directory entries visited (limit 2048),
        // index 1 counts total bytes read (limit 6 MiB).
        int[] counter = new int[2];
        collectPythonFiles(root, root, files, counter);
        // Uses the same URI relativize as collectPythonFiles, so the key matches; for root "/p"
        // and entry "/p/src/main.py" it is "src/main.py".
        String importEntry = root.toURI().relativize(entry.toURI()).getPath();
        if (!files.containsKey(importEntry)) throw new IOException("Python 本地包缺少入口");
        return new PythonPackage(importEntry, files);
    }

    private static void collectPythonFiles(File current,
                                           File root,
                                           Map<String, byte[]> files,
                                           int[] counter) throws IOException {
        File[] children = current.listFiles();
        if (children == null) throw new IOException("无法读取 Python 本地包目录");
        // Name order makes map iteration, and the file on which a limit trips, the same on every
        // run.
        Arrays.sort(children, (first, second) -> first.getName().compareTo(second.getName()));
        for (File child : children) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Python 本地包读取已取消");
            counter[0]++;
            if (counter[0] > 2048) throw new IOException("Python 本地包目录数量超过限制");
            File canonical = child.getCanonicalFile();
            // If the canonical form differs from the absolute path, a link is involved, so links
            // are rejected even when they point inside the package.
            if (!canonical.equals(child.getAbsoluteFile())
                    || !canonical.getPath().startsWith(root.getPath() + File.separator)) {
                throw new IOException("Python 本地包不允许链接或包外文件");
            }
            String relative = root.toURI().relativize(canonical.toURI()).getPath();
            // A directory's URI ends in "/", so the relative path of "lib" comes back as "lib/"
            // and is trimmed.
            if (relative.endsWith("/")) relative = relative.substring(0, relative.length() - 1);
            // Rejects paths over 512 characters and those holding a backslash, colon, quote,
            // control character or Unicode line or paragraph separator.
            if (relative.isEmpty() || relative.length() > 512
                    || Pattern.compile("[\\\\:'\"\\x00-\\x1f\\x7f\\u2028\\u2029]").matcher(relative).find()) {
                throw new IOException("Python 本地包文件名无效");
            }
            for (String segment : relative.split("/", -1)) {
                if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                    throw new IOException("Python 本地包路径无效");
                }
            }
            if (canonical.isDirectory()) {
                collectPythonFiles(canonical, root, files, counter);
                continue;
            }
            // Checked before the file is added, so the 257th regular file throws; anything that is
            // neither a directory nor a regular file also throws.
            if (!canonical.isFile() || files.size() >= 256) {
                throw new IOException("Python 本地包最多支持 256 个文件");
            }
            try (InputStream input = new FileInputStream(canonical);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int size;
                while ((size = input.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Python 本地包读取已取消");
                    // The running total grows before the comparison: after 5 MiB already read,
                    // reading 1.5 MiB more from one file brings it to 6.5 MiB and throws.
                    if (output.size() + size > 2 * 1024 * 1024 || (counter[1] += size) > 6 * 1024 * 1024) {
                        throw new IOException("Python 本地包单文件限 2 MiB、总计限 6 MiB");
                    }
                    output.write(buffer, 0, size);
                }
                files.put(relative, output.toByteArray());
            }
        }
    }

    /**
     * Strict decoding: invalid UTF-8 throws a CharacterCodingException, an IOException, instead of
     * being replaced.
     */
    private static String pythonText(byte[] data) throws IOException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data))
                .toString();
    }

    /**
     * Ignores non-file references. Text after ";md5;" is cut off before the URI is parsed, and the
     * result must be an existing regular file strictly below root.
     */
    private static void checkLocal(File root, String reference) throws Exception {
        if (reference == null || !reference.startsWith("file:")) return;
        File file = new File(new URI(reference.split(";md5;", 2)[0])).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
            throw new IOException("本地包缺少资源或引用了包外文件");
        }
    }

    /**
     * Lower ranks win; "tv.json" gives 1, and any unlisted name gives 5.
     */
    private static int rank(File file) {
        List<String> names = Arrays.asList("config.json", "tv.json", "api.json", "index.json", "main.json");
        int index = names.indexOf(file.getName().toLowerCase(Locale.ROOT));
        return index < 0 ? names.size() : index;
    }

    private static boolean script(File file) {
        return file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(js|mjs|py)");
    }

    private static boolean playlist(File file) {
        return file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(txt|m3u|m3u8)");
    }

    /**
     * Drops the last extension, so "main.py" gives 0, "spider.mjs" gives 2, and anything else
     * gives 3.
     */
    private static int scriptRank(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT).replaceFirst("\\.[^.]+$", "");
        List<String> names = Arrays.asList("main", "index", "spider");
        int index = names.indexOf(name);
        return index < 0 ? 3 : index;
    }

    /**
     * Priority order: JSON files that look like configurations, by rank; then scripts, by
     * scriptRank; then the only JSON file; then the only playlist. A tie at the top rank throws,
     * as with two config.json files in different folders or main.py beside main.js.
     */
    private static File chooseEntry(List<File> files) throws IOException {
        List<File> configs = new ArrayList<>();
        List<File> scripts = new ArrayList<>();
        List<File> jsonFiles = new ArrayList<>();
        List<File> playlists = new ArrayList<>();
        for (File file : files) {
            if (file.getName().toLowerCase(Locale.ROOT).endsWith(".json")) {
                jsonFiles.add(file);
                if (configuration(file)) configs.add(file);
            }
            if (script(file)) scripts.add(file);
            if (playlist(file)) playlists.add(file);
        }
        Collections.sort(configs, (first, second) -> Integer.compare(rank(first), rank(second)));
        Collections.sort(scripts, (first, second) -> Integer.compare(scriptRank(first), scriptRank(second)));
        if (!configs.isEmpty()) {
            if (configs.size() > 1 && rank(configs.get(0)) == rank(configs.get(1))) {
                throw new IOException("本地包含多个同名 JSON 入口");
            }
            return configs.get(0);
        }
        if (!scripts.isEmpty()) {
            if (scripts.size() > 1 && scriptRank(scripts.get(0)) == scriptRank(scripts.get(1))) {
                throw new IOException("本地包需要唯一的脚本入口，例如 main.py 或 index.js");
            }
            return scripts.get(0);
        }
        if (jsonFiles.size() == 1) return jsonFiles.get(0);
        if (!jsonFiles.isEmpty()) throw new IOException("本地包需要唯一的 JSON 入口，例如 config.json");
        if (playlists.size() == 1) return playlists.get(0);
        throw new IOException("本地包需要明确的 JSON、JS、PY 或单播放列表入口");
    }

    /**
     * True for a site array, or for an object with a sites array, a non-empty api or a warehouse
     * catalog shape; text that fails to parse as JSON counts as false rather than an error.
     */
    private static boolean configuration(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            String text = Cms.withoutComments(Cms.read(input, 16 * 1024 * 1024));
            Object value = new JSONTokener(text).nextValue();
            if (value instanceof JSONArray) return Cms.isSiteArray((JSONArray) value);
            if (!(value instanceof JSONObject)) return false;
            JSONObject object = (JSONObject) value;
            return object.optJSONArray("sites") != null || !object.optString("api").isEmpty()
                    || Warehouse.isCatalog(object);
        } catch (JSONException error) {
            return false;
        }
    }

    /**
     * Synchronized on the class, so concurrent imports never share the staging or target
     * directories. Rejects archives over 28 MiB before any extraction.
     */
    synchronized static LocalSourcePackage open(File filesDir, byte[] zip) throws Exception {
        if (zip.length > 28 * 1024 * 1024) throw new IOException("本地包超过 28 MB");
        File packages = new File(filesDir, "source-packages");
        if (!packages.isDirectory() && !packages.mkdir()) throw new IOException("无法创建本地包目录");
        StringBuilder hex = new StringBuilder();
        // Identical archives hash to the same directory name, so importing again reuses the
        // existing copy.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(zip)) {
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        File target = new File(packages, hex.toString());
        File temp = new File(packages, "import-" + UUID.randomUUID());
        if (!temp.mkdir()) throw new IOException("无法准备本地包");
        try {
            List<File> files = new ArrayList<>();
            long total = 0;
            int count = 0;
            String base = temp.getCanonicalPath() + File.separator;
            try (ZipInputStream zipInput = new ZipInputStream(new ByteArrayInputStream(zip))) {
                ZipEntry next;
                byte[] buffer = new byte[8192];
                while ((next = zipInput.getNextEntry()) != null) {
                    String name = next.getName().replace('\\', '/');
                    count++;
                    // Directory entries count toward the 2048 limit too, and backslashes are
                    // normalized before the absolute, colon and ".." checks.
                    if (count > 2048 || name.startsWith("/") || name.contains(":")
                            || Arrays.asList(name.split("/")).contains("..")) {
                        throw new IOException("本地包目录或文件数量无效");
                    }
                    File entryFile = new File(temp, name).getCanonicalFile();
                    // The canonical containment check catches any escape the name checks above
                    // miss.
                    if (!entryFile.getPath().startsWith(base)) throw new IOException("本地包路径无效");
                    if (!next.isDirectory()) {
                        File parent = entryFile.getParentFile();
                        // createNewFile returns false for a repeated entry name, so duplicates
                        // throw rather than overwrite.
                        if ((!parent.isDirectory() && !parent.mkdirs()) || !entryFile.createNewFile()) {
                            throw new IOException("本地包文件重复或路径无效");
                        }
                        try (OutputStream output = new FileOutputStream(entryFile)) {
                            int read;
                            while ((read = zipInput.read(buffer)) != -1) {
                                total += read;
                                // Uncompressed bytes are summed across all entries, so the 48 MiB
                                // cap bounds the whole extraction.
                                if (total > 48L * 1024 * 1024) throw new IOException("本地包解压超过 48 MB");
                                output.write(buffer, 0, read);
                            }
                        }
                        files.add(entryFile);
                    }
                }
            }
            File entry = chooseEntry(files);
            // Recorded relative to the staging directory so the same entry can be reopened under
            // the target after the rename.
            String relative = temp.getCanonicalFile().toURI().relativize(entry.toURI()).getPath();
            // Validate the staged copy before moving it into place.
            new LocalSourcePackage(temp, entry);
            // If the hash directory already exists, the new staged copy is dropped and the
            // existing one is reopened and revalidated.
            if (!target.isDirectory() && !temp.renameTo(target)) throw new IOException("无法保存本地包");
            return new LocalSourcePackage(target, new File(target, relative));
        } finally {
            // Runs on success too; after a successful rename the staging directory is gone and
            // nothing is deleted.
            discard(temp);
        }
    }

    /**
     * Deletes depth-first; failed deletes are ignored.
     */
    private static void discard(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) discard(child);
        file.delete();
    }

    static final class PythonPackage {
        final String entry;
        final String source;
        final Map<String, String> modules;
        final Map<String, byte[]> files;

        PythonPackage(String entry, Map<String, byte[]> files) throws IOException {
            this.entry = entry;
            this.files = Collections.unmodifiableMap(files);
            this.source = pythonText(files.get(entry));
            // Directory of the entry: "src/main.py" gives "src/", and a top-level entry gives "".
            String prefix = entry.contains("/") ? entry.substring(0, entry.lastIndexOf('/') + 1) : "";
            Map<String, String> modules = new LinkedHashMap<>();
            for (Map.Entry<String, byte[]> item : files.entrySet()) {
                if (!item.getKey().startsWith(prefix)) continue;
                String module = item.getKey().substring(prefix.length());
                // Keeps only .py files below the entry's directory whose every segment is an
                // identifier: "util/net.py" is kept and "my-lib/x.py" skipped; keys are relative
                // to that directory.
                if (module.matches("(?:[A-Za-z_]\\w*/)*[A-Za-z_]\\w*\\.py")) {
                    modules.put(module, pythonText(item.getValue()));
                }
            }
            this.modules = Collections.unmodifiableMap(modules);
        }
    }
}
