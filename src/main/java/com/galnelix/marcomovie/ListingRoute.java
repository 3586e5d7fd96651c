/*
 * Static helpers that classify a listing entry as a redirect and decide whether a worker-thread
 * exception came from plugin code.
 */
package com.galnelix.marcomovie;

final class ListingRoute {
    private ListingRoute() {}
    /**
     * Any one of these counts: type "folder" or "action" in any case, a non-empty vod, or a line
     * label starting with "msearch:".
     */
    static boolean isRedirect(String type, String vod, String lineLabel) {
        return "folder".equalsIgnoreCase(type) || "action".equalsIgnoreCase(type) ||
                (vod != null && !vod.isEmpty()) ||
                (lineLabel != null && lineLabel.startsWith("msearch:"));
    }

    static boolean isPluginBackgroundCrash(Thread worker, Throwable error,
                                           Thread current) {
        // Errors on the current thread are excluded; only a different worker thread with a plugin
        // frame qualifies.
        return worker != null && error != null && worker != current &&
                hasPluginFrame(error);
    }

    static boolean hasPluginFrame(Throwable throwable) {
        int depth = 0;
        // The cause chain is walked at most 16 levels deep, so cyclic chains cannot loop forever.
        for (Throwable item = throwable; item != null && depth < 16;
             item = item.getCause(), depth++) {
            for (StackTraceElement frame : item.getStackTrace()) {
                String name = frame.getClassName();
                // A frame matches when its class name starts with one of these fixed package
                // prefixes.
                if (name.startsWith("com.github.ralmelia.") ||
                        name.startsWith("com.github.tvbox.") ||
                        name.startsWith("com.fongmi.") ||
                        name.startsWith("com.jar.") ||
                        name.startsWith("com.wexfnw.")) return true;
            }
            // A throwable that is its own cause ends the walk early.
            if (item.getCause() == item) break;
        }
        return false;
    }
}
