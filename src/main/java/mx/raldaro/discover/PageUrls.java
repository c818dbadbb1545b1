/*
 * Works out the absolute base a site's generated documents link against, with the precedence of
 * StructuredDataHead.baseFor: the site's configured base url, else the request's origin.
 */
package mx.raldaro.discover;

import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.SiteView;

/** The site base for absolute urls, trimmed and without a trailing slash. */
final class PageUrls {
    private PageUrls() {}

    /** The site's base url, else the request's origin, else {@code ""}. */
    static String base(SiteView site, RouteRequest req) {
        String base = base(site);
        return base.isEmpty() ? trimmed(req.origin()) : base;
    }

    /** The site's configured base url, or {@code ""} when it has none. */
    static String base(SiteView site) {
        return trimmed(site.baseUrl());
    }

    private static String trimmed(String url) {
        String b = url == null ? "" : url.trim();
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }
}
