/*
 * Pushes published and changed page urls to IndexNow. published queues each page's absolute url
 * per site, once, up to max-queued-per-site; a scheduler drains every site's queue each
 * batch-seconds into JSON POSTs of at most max-urls-per-submission urls to the configured
 * endpoint. A failed send is logged and the next batch goes on. With push disabled nothing is
 * queued and no scheduler runs. close stops the scheduler, and Spring calls it when the context
 * closes.
 */
package mx.raldaro.discover;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.Sites;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.json.JsonMapper;

/**
 * IndexNow push: the host calls {@link #published(String, List)} when pages of a site are
 * published or changed, and the urls reach the endpoint in batches.
 */
public class IndexNowSubmitter implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(IndexNowSubmitter.class);

    private static final JsonMapper JSON = JsonMapper.builder().build();

    private final Sites sites;
    private final PluginSettings settings;
    private final DiscoverabilityProperties.IndexNow config;
    private final HttpClient http = HttpClient.newHttpClient();
    /** The urls waiting per site, in publish order; guarded by itself. */
    private final Map<String, Set<String>> queues = new LinkedHashMap<>();
    /** Null while push is disabled. */
    private final ScheduledExecutorService scheduler;

    public IndexNowSubmitter(Sites sites, PluginSettings settings, DiscoverabilityProperties props) {
        this.sites = sites;
        this.settings = settings;
        this.config = props.getIndexnow();
        if (config.isEnabled()) {
            scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "indexnow-submitter");
                thread.setDaemon(true);
                return thread;
            });
            scheduler.scheduleAtFixedRate(this::submitQueued,
                    config.getBatchSeconds(), config.getBatchSeconds(), TimeUnit.SECONDS);
        } else {
            scheduler = null;
        }
    }

    /** Queues the pages of {@code siteId} at {@code paths} (root-relative) for the next batch. */
    public void published(String siteId, List<String> paths) {
        if (!config.isEnabled() || IndexNowKeyEndpoint.siteKey(settings, siteId).isEmpty()) {
            return;
        }
        String base = sites.byId(siteId).map(PageUrls::base).orElse("");
        if (base.isEmpty()) {
            log.warn("IndexNow: site '{}' has no base url, so its pages can't be submitted.", siteId);
            return;
        }
        int dropped = 0;
        synchronized (queues) {
            Set<String> queue = queues.computeIfAbsent(siteId, id -> new LinkedHashSet<>());
            for (String path : paths) {
                String url = base + path;
                if (!queue.contains(url) && queue.size() >= config.getMaxQueuedPerSite()) {
                    dropped++;
                } else {
                    queue.add(url);
                }
            }
        }
        if (dropped > 0) {
            log.warn("IndexNow queue of site '{}' is full ({} urls); {} url(s) dropped.",
                    siteId, config.getMaxQueuedPerSite(), dropped);
        }
    }

    /** Sends every site's queue and empties it. */
    void submitQueued() {
        Map<String, List<String>> batches = new LinkedHashMap<>();
        synchronized (queues) {
            queues.forEach((siteId, queue) -> batches.put(siteId, new ArrayList<>(queue)));
            queues.clear();
        }
        batches.forEach(this::submit);
    }

    private void submit(String siteId, List<String> urls) {
        String key = IndexNowKeyEndpoint.siteKey(settings, siteId);
        String base = sites.byId(siteId).map(PageUrls::base).orElse("");
        // At least one url a request, so a limit of zero can't stall the loop.
        int limit = Math.max(1, config.getMaxUrlsPerSubmission());
        for (int from = 0; from < urls.size(); from += limit) {
            try {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("host", URI.create(base).getHost());
                body.put("key", key);
                body.put("keyLocation", base + IndexNowKeyEndpoint.PATH);
                body.put("urlList", urls.subList(from, Math.min(from + limit, urls.size())));
                HttpRequest request = HttpRequest.newBuilder(URI.create(config.getEndpoint()))
                        .timeout(Duration.ofSeconds(config.getTimeoutSeconds()))
                        .header("Content-Type", "application/json; charset=utf-8")
                        .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)))
                        .build();
                int status = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
                if (status >= 300) {
                    log.warn("IndexNow answered {} to the submission of site '{}'.", status, siteId);
                }
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception failed) {
                log.warn("IndexNow submission of site '{}' failed: {}", siteId, failed.toString());
            }
        }
    }

    /** Stops the scheduler; urls still queued are not sent. */
    @Override
    public void close() {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }
}
