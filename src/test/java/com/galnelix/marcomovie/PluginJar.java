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
        File sources = new File(folder, "src"), output = new File(folder, "classes");
        sources.mkdirs();
        output.mkdirs();
        List<String> arguments = new ArrayList<>(List.of("-nowarn", "-cp",
                // Compiled against the host's Spider and Android's Context, wherever the class path keeps them.
                classRoot("com/github/ralmelia/crawler/Spider.class") + File.pathSeparator + classRoot("android/content/Context.class"),
                "-d", output.getPath()));
        Map<String, String> all = new java.util.LinkedHashMap<>(classes);
        all.put("Init", INIT);
        for (Map.Entry<String, String> source : all.entrySet()) {
            File file = new File(sources, source.getKey() + ".java");
            Files.write(file.toPath(), source.getValue().getBytes(StandardCharsets.UTF_8));
            arguments.add(file.getPath());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        assertEquals(0, javac.run(null, null, null, arguments.toArray(new String[0])));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            // ART would read classes.dex; the engine insists the entry exists.
            out.putNextEntry(new JarEntry("classes.dex"));
            out.write("dex\n035\0".getBytes(StandardCharsets.ISO_8859_1));
            File spider = new File(output, "com/github/ralmelia/spider");
            for (File compiled : spider.listFiles()) {
                out.putNextEntry(new JarEntry("com/github/ralmelia/spider/" + compiled.getName()));
                out.write(Files.readAllBytes(compiled.toPath()));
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
