/*
 * Drives the sitemap endpoint from DiscoverabilityConfig over the cafe site's catalog. It covers
 * which URLs are listed with their lastmod and hreflang alternates, and conditional GETs against a
 * Last-Modified taken from CrawlConditional's static clock. It also covers the no-store 404 when
 * switched off, and the split into an index and shards past ten thousand URLs. Clock and validator
 * state are static, so each test resets them afterwards and fixes the clock first where it asserts
 * exact dates.
 */
package mx.raldaro.discover;

import static mx.raldaro.discover.TestSite.CONFIG;
import static mx.raldaro.discover.TestSite.body;
import static mx.raldaro.discover.TestSite.get;
import static mx.raldaro.discover.TestSite.site;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.host.ExampleSite;
import mx.raldaro.runway.spi.EndpointContributor;
import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.LocalizedUrl;
import mx.raldaro.runway.spi.model.RouteResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SitemapEndpointTest {

    private static final String PAGES = """
            pages:
              - {paths: {en: /menu, es: /es/menu}, updatedAt: "2026-11-04T10:00:00Z"}
              - {paths: {en: /drafts}, noindex: true}
              - {paths: {en: /old-menu}, canonical: https://cafe.example/menu}
              - {paths: {en: /print}, canonical: /es/print}
            """;

    @AfterEach
    void resetValidators() {
        CrawlConditional.reset();
    }

    @Test
    void listsEachLocaleUrlWithItsAlternatesAndLeavesOutNoindexAndCanonicalElsewhere() {
        // /drafts is noindex, /old-menu's canonical is another URL and /print's canonical is the
        // relative /es/print, so none may appear. The menu entry gives a url element per locale,
        // each with both alternates and an x-default pointing at the en URL.
        ExampleSite site = site(PAGES);
        String xml = body(get(CONFIG.discoverabilitySitemap(site, site), site, "/sitemap.xml"));
        assertTrue(xml.contains("""
                  <url>
                    <loc>https://cafe.example/es/menu</loc>
                    <lastmod>2026-11-04T10:00:00Z</lastmod>
                    <xhtml:link rel="alternate" hreflang="en" href="https://cafe.example/menu"/>
                    <xhtml:link rel="alternate" hreflang="es" href="https://cafe.example/es/menu"/>
                    <xhtml:link rel="alternate" hreflang="x-default" href="https://cafe.example/menu"/>
                  </url>
                """));
        assertTrue(xml.contains("<loc>https://cafe.example/menu</loc>"));
        assertFalse(xml.contains("drafts"));
        assertFalse(xml.contains("old-menu"));
        assertFalse(xml.contains("print"));
    }

    @Test
    void answersNotModifiedUntilTheCatalogChanges() {
        // With a fixed clock the first Last-Modified is that instant in RFC 1123 form, with the
        // day not zero-padded.
        CrawlConditional.clock = () -> Instant.parse("2026-12-01T00:00:00Z");
        ExampleSite site = site(PAGES);
        EndpointContributor sitemap = CONFIG.discoverabilitySitemap(site, site);
        RouteResponse first = get(sitemap, site, "/sitemap.xml");
        String lastModified = first.headers().get("Last-Modified");
        assertEquals("Tue, 1 Dec 2026 00:00:00 GMT", lastModified);

        // The lowercase header name shows that If-Modified-Since is found regardless of case; the
        // 304 carries an empty body.
        RouteResponse again = get(sitemap, site, "/sitemap.xml", "if-modified-since", lastModified);
        assertEquals(304, again.status());
        assertEquals(0, again.body().length);

        // Adding /new changes the catalog. With the clock a day later, the stale If-Modified-Since
        // gets a 200 stamped with the new instant.
        CrawlConditional.clock = () -> Instant.parse("2026-12-02T00:00:00Z");
        ExampleSite changed = site(PAGES + "  - {paths: {en: /new}}\n");
        RouteResponse after = get(CONFIG.discoverabilitySitemap(changed, changed), changed, "/sitemap.xml",
                "If-Modified-Since", lastModified);
        assertEquals(200, after.status());
        assertEquals("Wed, 2 Dec 2026 00:00:00 GMT", after.headers().get("Last-Modified"));
    }

    @Test
    void disabledSitemapIsNotFound() {
        // The value is the quoted string "false", which must still switch the sitemap off.
        ExampleSite site = site("settings: {sitemap.enabled: \"false\"}\n" + PAGES);
        RouteResponse response = get(CONFIG.discoverabilitySitemap(site, site), site, "/sitemap.xml");
        assertEquals(404, response.status());
        assertEquals("no-store", response.headers().get("Cache-Control"));
    }

    @Test
    void pastTenThousandUrlsServesAnIndexAndShards() {
        // 10,001 entries with zero-padded paths /p00000 to /p10000 are built directly. A lambda
        // returns them for any site id, so the site file needs no pages.
        List<CatalogEntry> entries = new ArrayList<>();
        for (int i = 0; i < 10_001; i++) {
            String path = String.format("/p%05d", i);
            entries.add(new CatalogEntry("cafe:" + path, new CatalogEntry.Ref(path, Map.of("en", path), null, false),
                    List.of(new LocalizedUrl(Locale.ENGLISH, path, path))));
        }
        ExampleSite site = site("");
        EndpointContributor sitemap = CONFIG.discoverabilitySitemap(id -> entries, site);

        // 10,001 URLs at 10,000 per shard give an index of sitemap-1.xml and sitemap-2.xml. Shard
        // 1 holds 10,000 URLs, shard 2 holds only /p10000, and sitemap-3.xml is a 404.
        String index = body(get(sitemap, site, "/sitemap.xml"));
        assertTrue(index.contains("<sitemapindex"));
        assertTrue(index.contains("<loc>https://cafe.example/sitemap-2.xml</loc>"));
        assertFalse(index.contains("sitemap-3.xml"));

        String second = body(get(sitemap, site, "/sitemap-2.xml"));
        assertEquals(1, second.split("<url>").length - 1);
        assertTrue(second.contains("<loc>https://cafe.example/p10000</loc>"));
        assertEquals(10_000, body(get(sitemap, site, "/sitemap-1.xml")).split("<url>").length - 1);
        assertEquals(404, get(sitemap, site, "/sitemap-3.xml").status());
    }
}
