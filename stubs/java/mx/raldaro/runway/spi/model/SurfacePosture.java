/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi.model;

/**
 * How the host treats a route's answers: whether they carry cache headers, answer conditional
 * requests, and are served to anonymous visitors.
 */
public record SurfacePosture(boolean cacheable, boolean conditional, boolean anonymous) {
}
