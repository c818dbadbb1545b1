/*
 * Runs IndexNowSubmitter and IndexNowKeyEndpoint against a local HttpServer at /indexnow that
 * records each request body in received. props sets a one-second batch, two urls per POST and
 * three queued urls per site, so a handful of paths is enough to reach each limit.
 */
package mx.raldaro.discover;

import static mx.raldaro.discover.TestSite.CONFIG;
import static mx.raldaro.discover.TestSite.body;
import static mx.raldaro.discover.TestSite.get;
import static mx.raldaro.discover.TestSite.site;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import mx.raldaro.runway.host.ExampleSite;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

class IndexNowTest {

    /**
     * The key is padded with spaces so the tests show siteKey trimming it: both the POST body and
     * the key file carry "k3y".
     */
    private static final ExampleSite SITE = site("settings: {indexnow.key: \" k3y \"}\n");

    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private HttpServer server;

    @BeforeEach
    void startEndpoint() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/indexnow", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopEndpoint() {
        server.stop(0);
    }

    private DiscoverabilityProperties props(boolean enabled) {
        DiscoverabilityProperties props = new DiscoverabilityProperties();
        props.getIndexnow().setEnabled(enabled);
        props.getIndexnow().setEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/indexnow");
        props.getIndexnow().setBatchSeconds(1);
        props.getIndexnow().setMaxUrlsPerSubmission(2);
        props.getIndexnow().setMaxQueuedPerSite(3);
        return props;
    }

    @Test
    void postsQueuedUrlsInBatches() throws Exception {
        try (IndexNowSubmitter submitter = CONFIG.discoverabilityIndexNow(SITE, SITE, props(true))) {
            // Trace: /a and /b are queued. The second /a is already in the set, so it is neither
            // added nor counted as dropped. /c brings the queue to three, and /d finds it full and
            // is dropped. The batch of three urls is then split by the limit of two into [a, b]
            // and [c].
            submitter.published("cafe", List.of("/a", "/b", "/a", "/c", "/d"));
            JsonMapper json = JsonMapper.builder().build();
            // The host comes from the site base through URI.getHost, and keyLocation is that base
            // plus IndexNowKeyEndpoint.PATH.
            assertEquals(Map.of("host", "cafe.example", "key", "k3y",
                    "keyLocation", "https://cafe.example/indexnow-key.txt",
                    "urlList", List.of("https://cafe.example/a", "https://cafe.example/b")),
                    json.readValue(received.poll(10, TimeUnit.SECONDS), Map.class));
            assertEquals(List.of("https://cafe.example/c"),
                    json.readValue(received.poll(10, TimeUnit.SECONDS), Map.class).get("urlList"));
        }
    }

    @Test
    void sendsNothingWhileDisabledOrWithoutAKey() {
        try (IndexNowSubmitter off = CONFIG.discoverabilityIndexNow(SITE, SITE, props(false));
             IndexNowSubmitter keyless = CONFIG.discoverabilityIndexNow(site(""), site(""), props(true))) {
            off.published("cafe", List.of("/a"));
            keyless.published("cafe", List.of("/a"));
            // submitQueued is called directly, so the test needs no wait. The non-blocking poll
            // shows that nothing was queued: off returns before queueing because push is disabled,
            // and keyless finds an empty key.
            off.submitQueued();
            keyless.submitQueued();
            assertNull(received.poll());
        }
    }

    @Test
    void keyFileAnswersWhileEnabledAndTheSiteHasAKey() {
        // The same enabled flag gates the key file, which answers 404 while push is off or the
        // site has no key.
        assertEquals("k3y", body(get(CONFIG.discoverabilityIndexNowKey(SITE, props(true)), SITE, "/indexnow-key.txt")));
        assertEquals(404, get(CONFIG.discoverabilityIndexNowKey(SITE, props(false)), SITE, "/indexnow-key.txt").status());
        assertEquals(404, get(CONFIG.discoverabilityIndexNowKey(site(""), props(true)), site(""), "/indexnow-key.txt").status());
    }
}
