package com.galnelix.marcomovie;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/** Test helper: compiles a spider plugin's classes (package com.github.ralmelia.spider) into a jar as the CSP engine loads it. */
final class PluginJar {
    /** The plugin's Init, which the engine calls with the host's context before the spider. */
    private static final String INIT = "package com.github.ralmelia.spider;\n"
            + "public class Init {\n"
            + "  public static android.content.Context context;\n"
            + "  public static void init(android.content.Context c) { context = c; }\n"
            + "}\n";

    private PluginJar() { }

    /** The jar of Init and the given classes, simple name → source, compiled in the folder. */
    static byte[] build(File folder, Map<String, String> classes) throws Exception {
        File sources = new File(folder, "src");
        sources.mkdirs();
        Map<String, String> all = new java.util.LinkedHashMap<>(classes);
        all.put("Init", INIT);
        List<File> files = new ArrayList<>();
        for (Map.Entry<String, String> source : all.entrySet()) {
            File file = new File(sources, source.getKey() + ".java");
            Files.write(file.toPath(), source.getValue().getBytes(StandardCharsets.UTF_8));
            files.add(file);
        }
        File output = new File(folder, "classes");
        output.mkdirs();
        return jar(output, files.toArray(new File[0]));
    }

    /** A plugin jar of the sources as ART gets one: their classes, and a placeholder classes.dex. */
    static byte[] jar(File classes, File... sources) throws Exception {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // Compiled against the host's Spider, Android and zxing, wherever the class path keeps them.
        String hostClasses = classRoot("com/github/ralmelia/crawler/Spider.class") + File.pathSeparator + classRoot("android/content/Context.class")
                + File.pathSeparator + classRoot("com/google/zxing/BarcodeFormat.class");
        List<String> arguments = new ArrayList<>(List.of("-nowarn", "-encoding", "UTF-8", "-cp", hostClasses, "-d", classes.getPath()));
        for (File source : sources) arguments.add(source.getPath());
        assertEquals(0, javac.run(null, null, null, arguments.toArray(new String[0])));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes); java.util.stream.Stream<java.nio.file.Path> files = Files.walk(classes.toPath())) {
            // ART would read classes.dex; the engine insists the entry exists.
            out.putNextEntry(new JarEntry("classes.dex"));
            out.write("dex\n035\0".getBytes(StandardCharsets.ISO_8859_1));
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
            }
        }
        return bytes.toByteArray();
    }

    private static String classRoot(String resource) throws Exception {
        URL url = ClassLoader.getSystemResource(resource);
        if ("jar".equals(url.getProtocol())) return new File(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()).getPath();
        String path = new File(url.toURI()).getPath();
        return path.substring(0, path.length() - resource.length());
    }
}
