/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi.model;

import java.util.List;
import java.util.Locale;

/** A site as plug-ins see it. */
public record SiteView(String id, String displayName, String baseUrl, Locale defaultLocale, List<Locale> locales) {
}
