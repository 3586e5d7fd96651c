package com.galnelix.marcomovie;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * A content-source engine.
 */
public interface SourceEngine {
    /**
     * Declares whether this engine needs an external runtime.
     */
    boolean requiresExternalRuntime();

    /**
     * Returns the homepage payload.
     * @return JSON payload
     * @throws Exception when the source cannot complete the request
     */
    String home() throws Exception;

    /**
     * Loads a category page.
     * @param typeId source type identifier
     * @param page page number
     * @return JSON payload
     */
    String category(String typeId, int page) throws Exception;

    /**
     * Loads a category page with filter values; by default the filters are ignored.
     */
    default String category(String typeId, int page, Map<String, String> filters) throws Exception {
        // Filters are dropped, so engines without filter support still serve plain category pages.
        return category(typeId, page);
    }

    /** Loads recommended videos; empty by default. */
    default String homeVideos() throws Exception { return "{\"list\":[]}"; }

    /**
     * Searches the source.
     * @param keyword search term
     * @param page page number
     * @return JSON payload
     */
    String search(String keyword, int page) throws Exception;

    /**
     * Loads complete metadata and playback lines for a video.
     * @param id video identifier
     * @return JSON payload
     */
    String detail(String id) throws Exception;

    /**
     * Returns the source's live channel directory.
     */
    default String liveContent(String sourceKey) throws Exception {
        // This throws rather than returning an empty directory, so callers can tell a lack of
        // support apart from no channels.
        throw new IOException("此来源没有提供直播目录接口");
    }

    /** Resolves a playback URL; by default the id is returned as a direct URL. */
    default String player(String flag, String id) throws Exception {
        // "parse" 0 with the id as "url" tells the caller to play the id directly.
        return new JSONObject().put("parse", 0).put("url", id).toString();
    }

    /**
     * Executes a source-declared interactive capability.
     */
    default String action(String request) throws Exception {
        // Engines without interactive support fail here instead of returning a payload.
        throw new IOException("此来源没有提供交互接口");
    }

    /**
     * Whether this source handles custom actions.
     */
    default boolean supportsCustomAction() { return false; }

    /**
     * Loads detail for an identifier returned by {@link #action}; defaults to {@link #detail}.
     */
    default String detailAction(String sourceJson) throws Exception {
        // The action's JSON is passed unchanged as the id to detail().
        return detail(sourceJson);
    }

    /** Releases runtime resources owned by the engine. */
    default void close() {}

    /** Reports whether the engine has released its runtime resources. */
    default boolean isClosed() { return false; }
}
