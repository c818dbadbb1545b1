/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi.model;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** An endpoint's answer. */
public record RouteResponse(int status, Map<String, String> headers, byte[] body) {

    /** A UTF-8 {@code text/plain} answer. */
    public static RouteResponse text(int status, String body) {
        return new RouteResponse(status, Map.of("Content-Type", "text/plain; charset=utf-8"),
                body.getBytes(StandardCharsets.UTF_8));
    }
}
