/*
 * Builds CMS query URLs from site.api and fetches them with the site's headers, returning each raw
 * response string unparsed.
 */
package com.galnelix.marcomovie;

import java.util.Collections;
import java.util.Map;

/** JSON CMS engine. Uses videolist for CMS type 0, otherwise detail. */
public final class JsonCmsEngine implements SourceEngine {
    private final Cms.Site site;

    public JsonCmsEngine(Cms.Site site) {
        // Rejecting unsupported sites here means every instance holds a supported site.
        if (!site.supported()) throw new IllegalArgumentException("Unsupported source type");
        this.site = site;
    }
    private String detailAction(){ return site.type == 0 ? "videolist" : "detail"; }
    @Override public String home() throws Exception {
        return Cms.fetch(Cms.query(site.api,"ac","list"),site.headers);
    }
    @Override public String category(String typeId, int page) throws Exception {
        // Delegates with an empty map, so no filter parameters are appended.
        return category(typeId, page, Collections.emptyMap());
    }
    @Override public String category(String typeId, int page, Map<String, String> filters)
            throws Exception {
        String url = Cms.query(site.api,"ac",detailAction(),"t",typeId,"pg",String.valueOf(page));
        // Only keys accepted by VideoFilters.allowedKey are appended, in the map's iteration
        // order; other entries are dropped silently.
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            if (VideoFilters.allowedKey(filter.getKey()))
                url = Cms.query(url, filter.getKey(), filter.getValue());
        }
        return Cms.fetch(url, site.headers);
    }
    @Override public String detail(String id) throws Exception {
        return Cms.fetch(Cms.query(site.api,"ac",detailAction(),"ids",id),site.headers);
    }
    @Override public String search(String keyword, int page) throws Exception {
        return Cms.fetch(Cms.query(site.api,"ac",detailAction(),"wd",keyword,"pg",String.valueOf(page)),site.headers);
    }
    /**
     * Requests go straight through Cms.fetch, so no extra runtime is needed.
     */
    @Override public boolean requiresExternalRuntime() { return false; }
}
