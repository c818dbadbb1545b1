/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi.model;

/** An hreflang alternate: the language tag and the absolute url. */
public record Alternate(String hreflang, String url) {
}
