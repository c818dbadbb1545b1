/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi.model;

/** Where a route is served: {@code TENANT} is each site's own host. */
public enum Realm {
    TENANT
}
