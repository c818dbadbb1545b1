/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi.service;

import java.util.Map;

/** A plug-in's settings per site. */
public interface PluginSettings {

    /** The site's settings; a malformed id throws {@link IllegalArgumentException}. */
    Site site(String siteId);

    /** A site's plug-in settings under flat keys such as {@code jsonld.enabled}. */
    record Site(Map<String, Object> values) {
    }
}
