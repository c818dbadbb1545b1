/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi;

import java.util.List;

import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.PageView;

/** Looks at a page and reports findings to its editor. */
public interface PageQualityCheck {

    String key();

    List<Finding> inspect(PageView page);

    Capabilities capabilities();
}
