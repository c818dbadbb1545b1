/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi.model;

/** The page facts that {@link HeadContext#page()} and {@link PageView#page()} hand on. */
public record Page(String title, String description, boolean noindex, Provenance provenance) {
}
