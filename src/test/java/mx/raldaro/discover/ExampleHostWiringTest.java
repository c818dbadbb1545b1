/*
 * Starts the example host with one page and a deployment property given as a command-line
 * argument. It then fetches robots.txt and the page over HTTP, showing that the plug-in serves
 * both and reads the property.
 */
package mx.raldaro.discover;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import mx.raldaro.runway.host.ExampleHost;

import org.junit.jupiter.api.Test;

class ExampleHostWiringTest {

    @Test
    void servesThePluginWithDeploymentPropertiesFromTheCommandLine() throws Exception {
        try (ExampleHost host = ExampleHost.start(TestSite.site("pages: [{paths: {en: /about}, title: About}]\n"), 0,
                "--runway.plugin.discoverability.robots.ai-default=disallow")) {
            HttpClient http = HttpClient.newHttpClient();
            String base = "http://127.0.0.1:" + host.port();
            String robots = http.send(HttpRequest.newBuilder(URI.create(base + "/robots.txt")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            // With ai-default=disallow, the YouBot group is barred from the whole site while every
            // other agent stays allowed.
            assertTrue(robots.contains("User-agent: YouBot\nDisallow: /\n\nUser-agent: *\nAllow: /\n"), robots);
            String page = http.send(HttpRequest.newBuilder(URI.create(base + "/about")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(page.contains("<script type=\"application/ld+json\">"), page);
        }
    }
}
