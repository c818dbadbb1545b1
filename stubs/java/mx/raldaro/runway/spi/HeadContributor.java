/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi;

import java.util.List;

import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.HeadContext;

/** Adds markup to a page's {@code <head>}. */
public interface HeadContributor {

    String key();

    String render(HeadContext context);

    Capabilities capabilities();

    /** The site inputs the rendered markup depends on. */
    List<String> headInputs(String siteId);
}
