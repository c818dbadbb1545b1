/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi;

import java.util.List;

import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.Route;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;

/** Serves the routes it declares; the host sends each matching request to {@link #handle}. */
public interface EndpointContributor {

    String key();

    List<Route> routes();

    RouteResponse handle(RouteRequest request);

    Capabilities capabilities();
}
