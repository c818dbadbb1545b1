/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi.model;

import java.util.Locale;

/**
 * A page's root-relative path in one locale; {@code canonical} equals {@code path} unless the page
 * names another canonical url.
 */
public record LocalizedUrl(Locale locale, String path, String canonical) {

    public String absolute(String base) {
        return base + path;
    }

    public Alternate alternate(String base) {
        return new Alternate(locale.toLanguageTag(), absolute(base));
    }
}
