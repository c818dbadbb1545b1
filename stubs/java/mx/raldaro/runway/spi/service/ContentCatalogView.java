/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi.service;

import java.util.List;

import mx.raldaro.runway.spi.model.CatalogEntry;

/** The published pages of a site. */
public interface ContentCatalogView {

    /** The site's pages; a malformed id throws {@link IllegalArgumentException}. */
    List<CatalogEntry> entries(String siteId);
}
