/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi.model;

/** A page as quality checks see it; {@code resolvedHtml} is the rendered body, never null. */
public record PageView(SiteView site, String canonical, String resolvedHtml, Page page) {

    public PageView {
        resolvedHtml = resolvedHtml == null ? "" : resolvedHtml;
    }
}
