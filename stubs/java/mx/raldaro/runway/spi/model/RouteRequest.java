/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi.model;

import java.util.Map;

/** A request routed to an endpoint; {@code origin} is the scheme, host and port it came in on. */
public record RouteRequest(SiteView site, String path, Map<String, String> headers, String origin) {
}
