/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi.model;

import java.time.Instant;

/** Who wrote a page and when; any part may be null. */
public record Provenance(Instant publishedAt, Instant updatedAt, String author) {
}
