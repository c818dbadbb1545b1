/*
 * Checks the llms.txt endpoint from DiscoverabilityConfig against the cafe site. With geo on, it
 * lists the pages that are not noindex under the display name, in the fixed order /, /es/solo,
 * /menu rather than the order they are declared, and it answers conditional GETs. With geo off it
 * gives a no-store 404. CrawlConditional keeps a static clock and validator state, so each test
 * resets it afterwards.
 */
package mx.raldaro.discover;

import static mx.raldaro.discover.TestSite.CONFIG;
import static mx.raldaro.discover.TestSite.body;
import static mx.raldaro.discover.TestSite.get;
import static mx.raldaro.discover.TestSite.site;
import static org.junit.jupiter.api.Assertions.assertEquals;

import mx.raldaro.runway.host.ExampleSite;
import mx.raldaro.runway.spi.model.RouteResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LlmsTxtEndpointTest {

    private static final String PAGES = """
            pages:
              - {paths: {en: /menu, es: /es/menu}}
              - {paths: {en: /, es: /es}}
              - {paths: {en: /drafts}, noindex: true}
              - {paths: {es: /es/solo}}
            """;

    @AfterEach
    void resetValidators() {
        CrawlConditional.reset();
    }

    @Test
    void listsTheIndexablePagesAtTheirDefaultLocaleUrls() {
        ExampleSite site = site("settings: {geo.enabled: true}\n" + PAGES);
        // Each page appears once at its default-locale path; /es/solo has no en path and so is
        // listed at its es path, while /drafts is left out as noindex.
        RouteResponse response = get(CONFIG.discoverabilityLlms(site, site), site, "/llms.txt");
        assertEquals("""
                # Cafe

                ## Pages

                - [/](https://cafe.example/)
                - [/es/solo](https://cafe.example/es/solo)
                - [/menu](https://cafe.example/menu)
                """, body(response));
        assertEquals("text/plain; charset=utf-8", response.headers().get("Content-Type"));

        String since = response.headers().get("Last-Modified");
        assertEquals(304, get(CONFIG.discoverabilityLlms(site, site), site, "/llms.txt",
                "If-Modified-Since", since).status());
        // The clock moves five seconds ahead and only the display name changes, with the same
        // pages. The old If-Modified-Since must still get a full 200, so a change to the heading
        // alone counts as a change.
        CrawlConditional.clock = () -> java.time.Instant.now().plusSeconds(5);
        ExampleSite renamed = ExampleSite.parse(("id: cafe\ndisplayName: Cafe Nuevo\nbaseUrl: https://cafe.example\n"
                + "settings: {geo.enabled: true}\n" + PAGES));
        assertEquals(200, get(CONFIG.discoverabilityLlms(renamed, renamed), renamed, "/llms.txt",
                "If-Modified-Since", since).status());
    }

    @Test
    void notFoundWhileGeoIsOff() {
        ExampleSite site = site(PAGES);
        RouteResponse response = get(CONFIG.discoverabilityLlms(site, site), site, "/llms.txt");
        assertEquals(404, response.status());
        assertEquals("no-store", response.headers().get("Cache-Control"));
    }
}
