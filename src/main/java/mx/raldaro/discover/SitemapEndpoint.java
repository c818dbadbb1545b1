/*
 * Serves a tenant's sitemap from the content catalog. handle checks sitemap.enabled, then answers
 * a conditional request using the newest catalog timestamp, and only then builds one URL-sorted
 * Listing of every indexable locale-url. That single listing feeds all outputs: a plain urlset
 * when it fits one shard, a sitemap index otherwise, and per-shard urlsets for /sitemap-n.xml
 * paths. Because the listing depends only on the catalog, the index and its shards agree across
 * requests.
 */
package mx.raldaro.discover;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.spi.EndpointContributor;
import mx.raldaro.runway.spi.model.Alternate;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.LocalizedUrl;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.spi.model.Route;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;
import mx.raldaro.runway.spi.model.SurfacePosture;
import mx.raldaro.runway.spi.service.ContentCatalogView;
import mx.raldaro.runway.spi.service.PluginSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code /sitemap.xml}: the served sitemap, one {@code <url>} per (page, locale) with
 * {@code xhtml:link} hreflang alternates. Past {@link #SHARD_URLS} URLs it becomes a
 * sitemap index over {@code /sitemap-<n>.xml} shards.
 */
public class SitemapEndpoint implements EndpointContributor {

	private final ContentCatalogView catalog;
	private final PluginSettings settings;

	public SitemapEndpoint(ContentCatalogView catalog, PluginSettings settings) {
		this.catalog = catalog;
		this.settings = settings;
	}

	@Override
	public String key() {
		return "discoverability/sitemap";
	}

	// Each shard path is registered as its own route.
	/** The serveable shards; each holds at most {@link #SHARD_URLS} URLs. 20 × 10k = the 200k cap. */
	private static final int MAX_SHARDS = 20;

	/** Sitemap {@code <url>}s per {@code <urlset>}. One {@code <url>} per (page, locale), so this
	 *  counts locale-urls, not source pages. */
	private static final int SHARD_URLS = 10_000;

	private static final String SITEMAP_PATH = "/sitemap.xml";

	@Override
	public List<Route> routes() {
		SurfacePosture publicPosture = new SurfacePosture(true, true, true);
		// Room for the main path plus one route per shard, 21 in all; shard numbers above
		// MAX_SHARDS have no route.
		List<Route> routes = new ArrayList<>(1 + MAX_SHARDS);
		routes.add(new Route("GET", SITEMAP_PATH, Realm.TENANT, publicPosture));
		for (int n = 1; n <= MAX_SHARDS; n++) {
			routes.add(new Route("GET", shardPath(n), Realm.TENANT, publicPosture));
		}
		return List.copyOf(routes);
	}

	private static String shardPath(int n) {
		return "/sitemap-" + n + ".xml";
	}

	/** The 1-based shard number for a request path, or {@code 0} for the index/urlset
	 *  {@value #SITEMAP_PATH}. */
	private static int shardNumber(String path) {
		// Example: "/sitemap-3.xml" gives 3. "/sitemap.xml" fails the prefix test and gives 0.
		// "/sitemap-x.xml" throws NumberFormatException and also gives 0.
		if (path == null || !path.startsWith("/sitemap-") || !path.endsWith(".xml")) return 0;
		try {
			return Integer.parseInt(path.substring("/sitemap-".length(),
				path.length() - ".xml".length()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public RouteResponse handle(RouteRequest req) {
		Map<String, Object> cfg = settings.site(req.site().id()).values();
		// A disabled sitemap answers 404 for the main path and every shard, marked no-store.
		if (!SiteConfig.bool(cfg, "sitemap.enabled", true)) {
			return new RouteResponse(404, Map.of("Cache-Control", "no-store"), new byte[0]);
		}
		String base = PageUrls.base(req.site(), req);

		List<CatalogEntry> items = catalog.entries(req.site().id());
		// The timestamp covers all catalog items, including those later skipped, and the
		// not-modified check runs before the listing is built.
		Instant newest = CrawlConditional.lastModified(req.site().id(), items);
		if (CrawlConditional.notModified(req, newest)) {
			return CrawlConditional.notModifiedResponse(newest);
		}

		Listing listing = listing(items, base);
		// The main path gives 0 and falls through to the single-urlset or index logic below.
		int shard = shardNumber(req.path());
		if (shard > 0) {
			return shardResponse(listing, shard, newest, req.site().id());
		}
		// Example: exactly 10,000 locale-urls is one urlset; 10,001 switches to an index of two
		// shards.
		if (listing.urls().size() <= SHARD_URLS) {
			// Small enough for a single urlset.
			return ok(urlsetDocument(listing.urls(), 0, listing.urls().size()), newest);
		}
		return ok(indexDocument(listing, base, newest), newest);
	}

	/** One {@code <url>}: the page's own locale-url plus its full alternate cluster. */
	private record Entry(String url, String alternates, String lastmod) {
	}

	/** Every indexable locale-url in stable URL order, the single source the index, its shards and
	 *  the single-urlset path all read from, so {@code shard(n)} is stable across requests. */
	private record Listing(List<Entry> urls, int skippedNoindex, int skippedCanonical) {
	}

	/** Gather every indexable (page, locale-url) into one stably-sorted list. */
	private static Listing listing(List<CatalogEntry> items, String base) {
		List<Entry> entries = new ArrayList<>();
		int skippedNoindex = 0;
		int skippedCanonical = 0;
		for (CatalogEntry e : items) {
			// noindex pages are counted and left out entirely.
			if (e.ref().noindex()) {
				skippedNoindex++;
				continue;
			}
			if (pointsElsewhere(e, base)) {
				// Canonicalised elsewhere: that destination is the indexable url, this is not.
				skippedCanonical++;
				continue;
			}
			// Each of the entry's localized urls becomes an alternate, resolved against base.
			List<Alternate> alternates = e.urls().stream()
				.map(u -> u.alternate(base))
				.toList();
			String xDefault = base + e.xDefaultPath();
			String lastmod = e.ref().updatedAt() == null
				? null
				: e.ref().updatedAt().toString();
			// The alternate block is built once per catalog entry and shared by each of its urls.
			// A page with en and es urls therefore yields two entries, each listing three links:
			// en, es and x-default.
			StringBuilder alt = new StringBuilder(128);
			for (Alternate link : alternates) {
				alt.append("    <xhtml:link rel=\"alternate\" hreflang=\"").append(link.hreflang())
					.append("\" href=\"").append(xml(link.url())).append("\"/>\n");
			}
			alt.append("    <xhtml:link rel=\"alternate\" hreflang=\"x-default\" href=\"")
				.append(xml(xDefault)).append("\"/>\n");
			String links = alt.toString();
			for (Alternate self : alternates) {
				entries.add(new Entry(self.url(), links, lastmod));
			}
		}
		// Sorting by URL string makes the order independent of catalog order; shard boundaries
		// rely on this.
		entries.sort(Comparator.comparing(Entry::url));
		return new Listing(List.copyOf(entries), skippedNoindex, skippedCanonical);
	}

	/**
	 * One shard of a sharded sitemap.
	 *
	 * <p>A shard request on a site small enough not to need shards, or past the last shard, is a
	 * 404: the file does not exist.
	 */
	private RouteResponse shardResponse(Listing listing, int shard, Instant newest, String siteId) {
		int total = listing.urls().size();
		// Shards exist only when the index is served, so a small site answers 404 even for shard
		// 1.
		if (total <= SHARD_URLS) {
			return new RouteResponse(404, Map.of("Cache-Control", "no-store"), new byte[0]);
		}
		// Example: with 25,000 URLs, shard 3 serves indices 20,000 to 24,999, and shard 4 starts
		// at 30,000 ≥ 25,000, so it gets 404.
		int from = (shard - 1) * SHARD_URLS;
		if (from >= total) {
			return new RouteResponse(404, Map.of("Cache-Control", "no-store"), new byte[0]);
		}
		int to = Math.min(from + SHARD_URLS, total);
		// Logged on every shard request, not once.
		warnIfTruncated(listing, siteId);
		return ok(urlsetDocument(listing.urls(), from, to), newest);
	}

	/**
	 * The sitemap <em>index</em>: a list of shard locations, one per shard the URLs need, up to
	 * {@link #MAX_SHARDS}.
	 */
	private byte[] indexDocument(Listing listing, String base, Instant newest) {
		int count = shardCount(listing.urls().size());
		// The index lists at most MAX_SHARDS shards; URLs beyond that are in no advertised shard.
		int advertised = Math.min(count, MAX_SHARDS);
		StringBuilder xml = new StringBuilder(256 + advertised * 128);
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
			.append("<sitemapindex xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">\n");
		for (int n = 1; n <= advertised; n++) {
			xml.append("  <sitemap>\n")
				.append("    <loc>").append(xml(base + shardPath(n))).append("</loc>\n");
			// With no newest timestamp, the lastmod element is left out.
			if (newest != null) {
				xml.append("    <lastmod>").append(newest).append("</lastmod>\n");
			}
			xml.append("  </sitemap>\n");
		}
		xml.append("</sitemapindex>\n");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A {@code <urlset>} of {@code entries[from, to)}, each with its alternate cluster. */
	private static byte[] urlsetDocument(List<Entry> urls, int from, int to) {
		// The capacity is a size estimate only and has no effect on output.
		StringBuilder xml = new StringBuilder(512 + (to - from) * 256);
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
			.append("<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\"")
			.append(" xmlns:xhtml=\"http://www.w3.org/1999/xhtml\">\n");
		for (int i = from; i < to; i++) {
			Entry entry = urls.get(i);
			xml.append("  <url>\n")
				.append("    <loc>").append(xml(entry.url())).append("</loc>\n");
			// Pages without an updatedAt get no lastmod.
			if (entry.lastmod() != null) {
				xml.append("    <lastmod>").append(entry.lastmod()).append("</lastmod>\n");
			}
			xml.append(entry.alternates())
				.append("  </url>\n");
		}
		xml.append("</urlset>\n");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static int shardCount(int total) {
		// Ceiling division: 10,000 gives 1, and 10,001 gives 2.
		return (total + SHARD_URLS - 1) / SHARD_URLS;
	}

	/** Warn on each served shard when the site needs more than {@link #MAX_SHARDS} shards. */
	private static void warnIfTruncated(Listing listing, String siteId) {
		int needed = shardCount(listing.urls().size());
		// Example: 205,000 URLs need 21 shards, so the log reports 5,000 URLs beyond 200,000.
		if (needed > MAX_SHARDS) {
			log.warn("sitemap for site '{}' needs {} shards but only {} are served ({} URLs per shard) "
				+ "— {} URL(s) beyond {} are NOT advertised.",
				siteId, needed, MAX_SHARDS, SHARD_URLS,
				listing.urls().size() - MAX_SHARDS * SHARD_URLS,
				MAX_SHARDS * SHARD_URLS);
		}
	}

	private static RouteResponse ok(byte[] body, Instant newest) {
		// Both the 200 body and the not-modified path derive their cache headers from the same
		// newest timestamp.
		return new RouteResponse(200,
			CrawlConditional.cacheHeaders(newest, "application/xml; charset=utf-8"),
			body);
	}

	private static final Logger log = LoggerFactory.getLogger(SitemapEndpoint.class);

	/**
	 * Whether an item's canonical points <em>elsewhere</em> &mdash; i.e. at a url that is neither
	 * one of this item's own urls nor its default-locale url. Such a page is consolidated into that
	 * destination, so it is left out of the sitemap. A root-relative canonical is resolved against
	 * {@code base} before comparing.
	 */
	private static boolean pointsElsewhere(CatalogEntry item, String base) {
		// The first url whose canonical differs from its own path carries the override.
		String override = null;
		// Only the first differing canonical is considered; later urls are not checked.
		for (LocalizedUrl u : item.urls()) {
			if (!u.canonical().equals(u.path())) {
				override = u.canonical();
				break;
			}
		}
		// With no override, the page keeps its own urls and stays in the sitemap.
		if (override == null || override.isBlank()) return false;
		String want = override.trim();
		// A root-relative canonical is prefixed with base so it compares against absolute urls.
		if (want.startsWith("/")) want = base + want;
		for (LocalizedUrl u : item.urls()) {
			// A canonical that names one of the page's own locale-urls keeps it in the sitemap.
			if (u.absolute(base).equals(want)) return false;
		}
		// A canonical naming the page's own default-locale url stays in the cluster too.
		return !want.equals(base + item.xDefaultPath());
	}

	/** Escape the five XML-reserved characters for a text node. */
	private static String xml(String value) {
		// '&' is replaced first; doing it later would turn the '&' of the entities just added into
		// "&amp;".
		return value
			.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;")
			.replace("'", "&apos;");
	}

	@Override
	public Capabilities capabilities() {
		return Capabilities.of("endpoint.tenant", "endpoint.sitemap");
	}
}
