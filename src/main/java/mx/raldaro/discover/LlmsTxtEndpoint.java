/*
 * Serves a tenant's llms.txt, the site's GEO document, from the content catalog. handle checks
 * geo.enabled, answers a conditional request against the validator CrawlConditional keeps for this
 * document, and only then writes the Markdown: the site's name as title and one link per indexable
 * page, at its default-locale url, sorted by url.
 */
package mx.raldaro.discover;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mx.raldaro.runway.spi.EndpointContributor;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.spi.model.Route;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;
import mx.raldaro.runway.spi.model.SurfacePosture;
import mx.raldaro.runway.spi.service.ContentCatalogView;
import mx.raldaro.runway.spi.service.PluginSettings;

/**
 * {@code /llms.txt}: a Markdown index of the site's pages for language models, served while
 * {@code geo.enabled} is on.
 */
public class LlmsTxtEndpoint implements EndpointContributor {

	private final ContentCatalogView catalog;
	private final PluginSettings settings;

	public LlmsTxtEndpoint(ContentCatalogView catalog, PluginSettings settings) {
		this.catalog = catalog;
		this.settings = settings;
	}

	@Override
	public String key() {
		return "discoverability/llms";
	}

	@Override
	public List<Route> routes() {
		return List.of(new Route("GET", "/llms.txt", Realm.TENANT, new SurfacePosture(true, true, true)));
	}

	@Override
	public RouteResponse handle(RouteRequest req) {
		Map<String, Object> cfg = settings.site(req.site().id()).values();
		// GEO is off by default, and without it the document does not exist.
		if (!SiteConfig.bool(cfg, "geo.enabled", false)) {
			return new RouteResponse(404, Map.of("Cache-Control", "no-store"), new byte[0]);
		}
		String base = PageUrls.base(req.site(), req);
		String name = req.site().displayName();

		List<CatalogEntry> items = catalog.entries(req.site().id());
		// The name and the base are rendered outside the entries, so they enter the validator too.
		Instant newest = CrawlConditional.lastModified(
			req.site().id(), CrawlConditional.LLMS, items, Arrays.asList(name, base));
		if (CrawlConditional.notModified(req, newest)) {
			return CrawlConditional.notModifiedResponse(newest);
		}

		// Keyed by absolute url, so the links come out sorted by url.
		Map<String, String> pages = new TreeMap<>();
		for (CatalogEntry e : items) {
			if (!e.ref().noindex()) {
				pages.put(base + e.xDefaultPath(), e.xDefaultPath());
			}
		}
		StringBuilder out = new StringBuilder(256).append("# ").append(name).append("\n\n## Pages\n\n");
		pages.forEach((url, path) -> out.append("- [").append(path).append("](").append(url).append(")\n"));
		return new RouteResponse(200,
			CrawlConditional.cacheHeaders(newest, "text/plain; charset=utf-8"),
			out.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public Capabilities capabilities() {
		return Capabilities.of("endpoint.tenant", "endpoint.llms");
	}
}
