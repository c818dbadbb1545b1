/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi.model;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/** One published page of a site's catalog, with its url in each locale. */
public record CatalogEntry(String compositeId, Ref ref, List<LocalizedUrl> urls) {

    /**
     * The page itself: {@code path} is its default-locale path, {@code localizedPaths} its path per
     * language tag.
     */
    public record Ref(String path, Map<String, String> localizedPaths, Instant updatedAt, boolean noindex) {
    }

    /** The path hreflang x-default points at: the default-locale path. */
    public String xDefaultPath() {
        return ref.path();
    }
}
