// Stand-in for the QuickJS wrapper's Android loader: the JavaScript engine behind QuickJSContext (GraalJS) needs no native library.
package com.whl.quickjs.android;

public final class QuickJSLoader {

    private QuickJSLoader() {
    }

    /**
     * Nothing to load: the engine's classes come with the class path, and QuickJSContext.create()
     * builds the shared engine on first use.
     */
    public static void init() {
    }
}
