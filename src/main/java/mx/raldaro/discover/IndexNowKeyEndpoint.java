/*
 * Proves a site's IndexNow key: the submissions name this file as their keyLocation, and the
 * search engine fetches it to check that the key belongs to the host. A key per site can't be a
 * route of its own, so every site answers at one fixed path with its own key.
 */
package mx.raldaro.discover;

import java.util.List;
import java.util.Map;

import mx.raldaro.runway.spi.EndpointContributor;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.spi.model.Route;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;
import mx.raldaro.runway.spi.model.SurfacePosture;
import mx.raldaro.runway.spi.service.PluginSettings;

/**
 * {@value #PATH}: the site's {@code indexnow.key}, served while IndexNow push is enabled in the
 * deployment and the site has a key.
 */
public class IndexNowKeyEndpoint implements EndpointContributor {

	/** The key file's path; IndexNowSubmitter names it as keyLocation. */
	static final String PATH = "/indexnow-key.txt";

	private final PluginSettings settings;
	private final DiscoverabilityProperties properties;

	public IndexNowKeyEndpoint(PluginSettings settings, DiscoverabilityProperties properties) {
		this.settings = settings;
		this.properties = properties;
	}

	@Override
	public String key() {
		return "discoverability/indexnow-key";
	}

	@Override
	public List<Route> routes() {
		return List.of(new Route("GET", PATH, Realm.TENANT, new SurfacePosture(false, false, true)));
	}

	@Override
	public RouteResponse handle(RouteRequest req) {
		String key = siteKey(settings, req.site().id());
		if (!properties.getIndexnow().isEnabled() || key.isEmpty()) {
			return new RouteResponse(404, Map.of("Cache-Control", "no-store"), new byte[0]);
		}
		return RouteResponse.text(200, key);
	}

	/** The site's IndexNow key, trimmed; {@code ""} when it has none. */
	static String siteKey(PluginSettings settings, String siteId) {
		return SiteConfig.str(settings.site(siteId).values(), "indexnow.key", "").trim();
	}

	@Override
	public Capabilities capabilities() {
		return Capabilities.of("endpoint.tenant", "endpoint.indexnow");
	}
}
