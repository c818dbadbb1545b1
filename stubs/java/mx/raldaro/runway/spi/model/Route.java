/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi.model;

/** One route an endpoint serves. */
public record Route(String method, String path, Realm realm, SurfacePosture posture) {
}
