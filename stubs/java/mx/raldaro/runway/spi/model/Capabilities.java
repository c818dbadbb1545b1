/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi.model;

import java.util.List;

/** The capability names a contribution declares. */
public record Capabilities(List<String> names) {

    public static Capabilities of(String... names) {
        return new Capabilities(List.of(names));
    }
}
