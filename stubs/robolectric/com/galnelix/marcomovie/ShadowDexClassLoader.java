// Stand-in for ART's dex loading (Robolectric cannot define dex classes): a DexClassLoader loads the JVM .class files of the same jar.
package com.galnelix.marcomovie;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * DexClassLoader's work is declared on BaseDexClassLoader, so that is the class shadowed. Register it
 * with {@code @Config(shadows = ShadowDexClassLoader.class)}. Classes come from a URLClassLoader over
 * the dex path with the same parent; the library search path is kept for findLibrary.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowDexClassLoader {
    private URLClassLoader jar;
    private String librarySearchPath;

    @Implementation
    protected void __constructor__(String dexPath, String librarySearchPath, ClassLoader parent,
            ClassLoader[] sharedLibraryLoaders, ClassLoader[] sharedLibraryLoadersAfter, boolean isTrusted) throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        for (String path : dexPath.split(File.pathSeparator)) if (!path.isEmpty()) urls.add(new File(path).toURI().toURL());
        this.jar = new URLClassLoader(urls.toArray(new URL[0]), parent);
        this.librarySearchPath = librarySearchPath;
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return jar.loadClass(name);
    }

    @Implementation
    protected URL findResource(String name) {
        return jar.findResource(name);
    }

    @Implementation
    protected Enumeration<URL> findResources(String name) throws IOException {
        return jar.findResources(name);
    }

    @Implementation
    public String findLibrary(String name) {
        if (librarySearchPath == null) return null;
        for (String directory : librarySearchPath.split(File.pathSeparator)) {
            File library = new File(directory, System.mapLibraryName(name));
            if (!directory.isEmpty() && library.isFile()) return library.getAbsolutePath();
        }
        return null;
    }
}
