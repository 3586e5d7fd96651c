// Stand-in for the QuickJS wrapper's context: runs scripts in GraalJS (org.graalvm.polyglot, js-community) instead of native QuickJS.
package com.whl.quickjs.wrapper;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.IOAccess;
import org.graalvm.polyglot.proxy.ProxyExecutable;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessMode;
import java.nio.file.DirectoryStream;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.ReadOnlyFileSystemException;
import java.nio.file.StandardOpenOption;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.FileAttribute;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * One script context. Every GraalJS context shares one engine, built on first use with its
 * interpreter-only warning turned off, so no JVM flag is needed.
 *
 * <p><b>Deadline hook.</b> {@link #deadlineInterrupt(boolean)} (JNI name "deadlineInterrupt",
 * descriptor "(Z)V") is the one way to stop a running script from outside. The deadline library
 * calls it with true on its own thread when the armed deadline passes or the armed generation is
 * cancelled: from then on every evaluate, evaluateModule and execute of this context fails, the
 * running one is interrupted at its next step (guest try/catch cannot hold it; a blocking Java
 * callback is waited for), and the call returns once no script of this context runs. It calls the
 * hook with false on the owner thread when that generation finishes, which allows scripts again.
 *
 * <p><b>Compiled form.</b> compile and compileModule return {@link #BYTECODE_VERSION}, the marker
 * "GJS1", a kind byte (0 script, 1 module), a four-byte big-endian name length, the UTF-8 name and
 * the UTF-8 source. execute and bytecode-mode loaders accept only this form; QuickJS bytecode made
 * elsewhere is refused.
 *
 * <p><b>Modules.</b> An import is resolved through the loader's moduleNormalizeName(importer,
 * specifier) and read through getModuleStringCode, or getModuleBytecode in bytecode mode, once per
 * name and context. Specifiers that carry a scheme (http:, assets:, marco:) reach the loader with an
 * empty importer; relative and bare ones with the importer's name.
 *
 * <p>setMemoryLimit and setMaxStackSize have no counterpart in the community engine and do nothing.
 */
public class QuickJSContext implements Closeable {

    /** First byte of the compiled form; never a QuickJS bytecode version. */
    private static final byte BYTECODE_VERSION = 0x7f;
    private static final byte[] MARKER = {'G', 'J', 'S', '1'};
    private static final String SCRIPT_MIME = "application/javascript";
    private static final String MODULE_MIME = "application/javascript+module";

    /** Supplies module text; subclasses give getModuleStringCode. */
    public abstract static class DefaultModuleLoader extends ModuleLoader {
        @Override public boolean isBytecodeMode() {
            return false;
        }

        @Override public byte[] getModuleBytecode(String moduleName) {
            return null;
        }
    }

    /** Supplies modules in the compiled form; subclasses give getModuleBytecode. */
    public abstract static class BytecodeModuleLoader extends ModuleLoader {
        @Override public boolean isBytecodeMode() {
            return true;
        }

        @Override public String getModuleStringCode(String moduleName) {
            return null;
        }
    }

    private static Engine engine;

    private final Context polyglot;
    private final Map<String, String> moduleTexts = new HashMap<>();
    private volatile ModuleLoader moduleLoader;
    private volatile boolean interrupted;
    private JSObject globalObject;
    private Value raise;

    private QuickJSContext() {
        polyglot = Context.newBuilder("js")
                .engine(sharedEngine())
                .allowIO(IOAccess.newBuilder().fileSystem(new Modules()).build())
                .allowExperimentalOptions(true)
                // Bare specifiers such as "ralmelia" also go through moduleNormalizeName with
                // their importer.
                .option("js.esm-bare-specifier-relative-lookup", "true")
                .build();
    }

    private static synchronized Engine sharedEngine() {
        if (engine == null) {
            engine = Engine.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build();
        }
        return engine;
    }

    public static QuickJSContext create() {
        return new QuickJSContext();
    }

    public void setMemoryLimit(int memoryLimit) {
    }

    public void setMaxStackSize(int maxStackSize) {
    }

    public JSObject getGlobalObject() {
        if (globalObject == null) globalObject = new ValueObject(polyglot.eval("js", "globalThis"));
        return globalObject;
    }

    public Object evaluate(String source) {
        return evaluate(source, "eval.js");
    }

    public Object evaluate(String source, String fileName) {
        return run(Source.newBuilder("js", source, fileName).mimeType(SCRIPT_MIME).buildLiteral());
    }

    public Object evaluateModule(String source, String moduleName) {
        return run(Source.newBuilder("js", source, moduleName).mimeType(MODULE_MIME).buildLiteral());
    }

    public byte[] compile(String source, String fileName) {
        return compile(source, fileName, (byte) 0, SCRIPT_MIME);
    }

    public byte[] compileModule(String source, String moduleName) {
        return compile(source, moduleName, (byte) 1, MODULE_MIME);
    }

    /** Runs a compiled form of this runtime; anything else fails with QuickJSException. */
    public Object execute(byte[] bytecode) {
        byte kind = bytecode != null && bytecode.length > 5 ? bytecode[5] : -1;
        String[] unit = decode(bytecode);
        if (unit == null) {
            throw new QuickJSException("unsupported bytecode: this runtime executes only its own compiled form", null);
        }
        return kind == 1 ? evaluateModule(unit[1], unit[0]) : evaluate(unit[1], unit[0]);
    }

    public void setModuleLoader(ModuleLoader moduleLoader) {
        this.moduleLoader = moduleLoader;
        moduleTexts.clear();
    }

    /** The deadline hook; see the class comment. */
    public void deadlineInterrupt(boolean stop) {
        interrupted = stop;
        if (!stop) return;
        try {
            // Duration.ZERO waits until the running script, if any, has stopped.
            polyglot.interrupt(Duration.ZERO);
        } catch (TimeoutException | IllegalStateException | PolyglotException ignored) {
            // Closed meanwhile, or nothing left to stop.
        }
    }

    public void destroy() {
        polyglot.close(true);
    }

    @Override public void close() {
        destroy();
    }

    private byte[] compile(String source, String name, byte kind, String mime) {
        checkRunnable();
        try {
            polyglot.parse(Source.newBuilder("js", source, name).mimeType(mime).buildLiteral());
        } catch (PolyglotException error) {
            throw failure(error);
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] sourceBytes = source.getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(10 + nameBytes.length + sourceBytes.length);
        out.put(BYTECODE_VERSION).put(MARKER).put(kind).putInt(nameBytes.length)
                .put(nameBytes).put(sourceBytes);
        return out.array();
    }

    /** Returns {name, source} of this runtime's compiled form, or null for anything else. */
    private static String[] decode(byte[] code) {
        if (code == null || code.length < 10 || code[0] != BYTECODE_VERSION
                || code[1] != MARKER[0] || code[2] != MARKER[1] || code[3] != MARKER[2]
                || code[4] != MARKER[3] || (code[5] != 0 && code[5] != 1)) return null;
        int nameLength = ByteBuffer.wrap(code, 6, 4).getInt();
        if (nameLength < 0 || nameLength > code.length - 10) return null;
        return new String[]{new String(code, 10, nameLength, StandardCharsets.UTF_8),
                new String(code, 10 + nameLength, code.length - 10 - nameLength, StandardCharsets.UTF_8)};
    }

    private void checkRunnable() {
        if (interrupted) throw new QuickJSException("InternalError: interrupted", null);
    }

    private Object run(Source source) {
        checkRunnable();
        try {
            return toJava(polyglot.eval(source));
        } catch (PolyglotException error) {
            throw failure(error);
        }
    }

    private static QuickJSException failure(PolyglotException error) {
        if (error.isInterrupted() || error.isCancelled()) {
            return new QuickJSException("InternalError: interrupted", error);
        }
        if (error.isHostException()) {
            Throwable host = error.asHostException();
            return new QuickJSException(String.valueOf(host.getMessage()), host);
        }
        return new QuickJSException(error.getMessage(), error);
    }

    private Object toJava(Value value) {
        if (value == null || value.isNull()) return null;
        if (value.isBoolean()) return value.asBoolean();
        if (value.isString()) return value.asString();
        if (value.isNumber()) {
            if (value.fitsInInt()) return value.asInt();
            if (value.fitsInLong()) return value.asLong();
            return value.asDouble();
        }
        if (value.isHostObject()) return value.asHostObject();
        return new ValueObject(value);
    }

    private Object toGuest(Object value) {
        if (value instanceof ValueObject) return ((ValueObject) value).value;
        if (value instanceof JSCallFunction) return function((JSCallFunction) value);
        return value;
    }

    /**
     * A Java exception from the function becomes a script Error with its message; an error that
     * came from script (a stop through the hook included) passes through unchanged.
     */
    private ProxyExecutable function(JSCallFunction function) {
        return arguments -> {
            Object[] args = new Object[arguments.length];
            for (int i = 0; i < arguments.length; i++) args[i] = toJava(arguments[i]);
            Object result;
            try {
                result = function.call(args);
            } catch (PolyglotException error) {
                throw error;
            } catch (RuntimeException error) {
                if (raise == null) raise = polyglot.eval("js", "(message)=>{throw new Error(message);}");
                raise.execute(String.valueOf(error.getMessage()));
                throw error;
            }
            return toGuest(result);
        };
    }

    private final class ValueObject implements JSObject {
        final Value value;

        ValueObject(Value value) {
            this.value = value;
        }

        @Override public void setProperty(String name, JSCallFunction function) {
            value.putMember(name, function(function));
        }

        @Override public void setProperty(String name, String text) {
            value.putMember(name, text);
        }

        @Override public Object getProperty(String name) {
            return toJava(value.getMember(name));
        }
    }

    /** Text of a module, through the current loader, once per name. */
    private String moduleText(String name) throws IOException {
        String text = moduleTexts.get(name);
        if (text != null) return text;
        ModuleLoader loader = moduleLoader;
        if (loader == null) throw new NoSuchFileException(name, null, "no module loader");
        try {
            if (loader.isBytecodeMode()) {
                String[] unit = decode(loader.getModuleBytecode(name));
                if (unit == null) {
                    throw new IOException("unsupported bytecode for module " + name
                            + ": this runtime reads only its own compiled form");
                }
                text = unit[1];
            } else {
                text = loader.getModuleStringCode(name);
            }
        } catch (RuntimeException error) {
            throw new IOException(error.getMessage(), error);
        }
        if (text == null) throw new NoSuchFileException(name);
        moduleTexts.put(name, text);
        return text;
    }

    private String normalize(String base, String name) {
        ModuleLoader loader = moduleLoader;
        return loader == null ? name : loader.moduleNormalizeName(base, name);
    }

    /**
     * The module namespace GraalJS reads imports from. Its paths are module names, and resolving a
     * sibling asks the loader.
     */
    private final class Modules implements FileSystem {
        @Override public Path parsePath(URI uri) {
            if ("file".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().startsWith("/module/")) {
                return new ModulePath(uri.getPath().substring("/module/".length()));
            }
            return new ModulePath(normalize("", uri.toString()));
        }

        @Override public Path parsePath(String path) {
            return new ModulePath(path);
        }

        @Override public void checkAccess(Path path, Set<? extends AccessMode> modes, LinkOption... options)
                throws IOException {
            if (moduleLoader == null) throw new NoSuchFileException(path.toString());
            if (modes.contains(AccessMode.WRITE)) throw new ReadOnlyFileSystemException();
        }

        @Override public void createDirectory(Path dir, FileAttribute<?>... attrs) {
            throw new ReadOnlyFileSystemException();
        }

        @Override public void delete(Path path) {
            throw new ReadOnlyFileSystemException();
        }

        @Override public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options,
                                                            FileAttribute<?>... attrs) throws IOException {
            if (options.contains(StandardOpenOption.WRITE) || options.contains(StandardOpenOption.APPEND)) {
                throw new ReadOnlyFileSystemException();
            }
            return new TextChannel(moduleText(path.toString()).getBytes(StandardCharsets.UTF_8));
        }

        @Override public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter)
                throws IOException {
            throw new NoSuchFileException(dir.toString(), null, "modules cannot be listed");
        }

        @Override public Path toAbsolutePath(Path path) {
            return path;
        }

        @Override public Path toRealPath(Path path, LinkOption... options) {
            return path;
        }

        @Override public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options)
                throws IOException {
            Map<String, Object> result = new HashMap<>();
            result.put("size", (long) moduleText(path.toString()).getBytes(StandardCharsets.UTF_8).length);
            result.put("isRegularFile", true);
            result.put("isDirectory", false);
            result.put("isSymbolicLink", false);
            result.put("isOther", false);
            return result;
        }
    }

    /** A module name used as a path: one element, always absolute, never normalized. */
    private final class ModulePath implements Path {
        private final String name;

        ModulePath(String name) {
            this.name = name;
        }

        @Override public java.nio.file.FileSystem getFileSystem() {
            throw new UnsupportedOperationException("module path");
        }

        @Override public boolean isAbsolute() { return true; }
        @Override public Path getRoot() { return null; }
        @Override public Path getFileName() { return this; }
        @Override public Path getParent() { return null; }
        @Override public int getNameCount() { return 1; }
        @Override public Path getName(int index) { return this; }
        @Override public Path subpath(int beginIndex, int endIndex) { return this; }
        @Override public boolean startsWith(Path other) { return equals(other); }
        @Override public boolean startsWith(String other) { return name.equals(other); }
        @Override public boolean endsWith(Path other) { return equals(other); }
        @Override public boolean endsWith(String other) { return name.equals(other); }
        @Override public Path normalize() { return this; }
        @Override public Path resolve(Path other) { return resolve(other.toString()); }
        @Override public Path resolve(String other) { return new ModulePath(QuickJSContext.this.normalize(name, other)); }
        @Override public Path resolveSibling(Path other) { return resolve(other.toString()); }
        @Override public Path resolveSibling(String other) { return resolve(other); }

        @Override public Path relativize(Path other) {
            throw new UnsupportedOperationException("module path");
        }

        /** A file: URI, so GraalJS keeps resolving imports of this module through its path. */
        @Override public URI toUri() {
            try {
                return new URI("file", null, "/module/" + name, null);
            } catch (java.net.URISyntaxException error) {
                throw new IllegalArgumentException(error);
            }
        }

        @Override public Path toAbsolutePath() { return this; }
        @Override public Path toRealPath(LinkOption... options) { return this; }

        @Override public WatchKey register(WatchService watcher, WatchEvent.Kind<?>[] events,
                                           WatchEvent.Modifier... modifiers) {
            throw new UnsupportedOperationException("module path");
        }

        @Override public int compareTo(Path other) { return name.compareTo(other.toString()); }
        @Override public boolean equals(Object other) { return other instanceof ModulePath && ((ModulePath) other).name.equals(name); }
        @Override public int hashCode() { return name.hashCode(); }
        @Override public String toString() { return name; }
    }

    private static final class TextChannel implements SeekableByteChannel {
        private final byte[] data;
        private int position;
        private boolean open = true;

        TextChannel(byte[] data) {
            this.data = data;
        }

        @Override public int read(ByteBuffer target) {
            if (position >= data.length) return -1;
            int count = Math.min(target.remaining(), data.length - position);
            target.put(data, position, count);
            position += count;
            return count;
        }

        @Override public int write(ByteBuffer source) {
            throw new NonWritableChannelException();
        }

        @Override public long position() { return position; }

        @Override public SeekableByteChannel position(long newPosition) {
            position = (int) Math.min(Math.max(0, newPosition), data.length);
            return this;
        }

        @Override public long size() { return data.length; }

        @Override public SeekableByteChannel truncate(long size) {
            throw new NonWritableChannelException();
        }

        @Override public boolean isOpen() { return open; }
        @Override public void close() { open = false; }
    }
}
