/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi.model;

import java.util.Locale;

/**
 * One page render as head contributors see it: {@code canonical} is the page's canonical url
 * (absolute or root-relative) and {@code origin} the request's scheme, host and port.
 */
public record HeadContext(
        SiteView site, Page page, String canonical, String origin, Locale locale,
        boolean preview, boolean noindex) {
}
