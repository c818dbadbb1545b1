package mx.raldaro.discover;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import mx.raldaro.runway.host.ExampleSite;
import mx.raldaro.runway.spi.EndpointContributor;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;

/** A site "cafe" (en, es) from the example host's site file format, and requests against it. */
final class TestSite {
    private TestSite() {}

    static final DiscoverabilityConfig CONFIG = new DiscoverabilityConfig();

    /** The site with {@code rest} (settings:, pages:) appended to its header. */
    static ExampleSite site(String rest) {
        return ExampleSite.parse("""
                id: cafe
                displayName: Cafe
                baseUrl: https://cafe.example
                defaultLocale: en
                locales: [en, es]
                """ + rest);
    }

    /** A GET of {@code path} on {@code endpoint}, headers given as name, value pairs. */
    static RouteResponse get(EndpointContributor endpoint, ExampleSite site, String path, String... headers) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < headers.length; i += 2) map.put(headers[i], headers[i + 1]);
        return endpoint.handle(new RouteRequest(site.view(), path, map, "http://127.0.0.1"));
    }

    static String body(RouteResponse response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }
}
