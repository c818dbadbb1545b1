/* Stand-in for the host CMS's plug-in SPI: the host can't be had, so this holds only what the plug-in calls. */
package mx.raldaro.runway.spi.service;

/** The host's translated texts. */
public interface Messages {

    /** The text for {@code code} in the editor's language, else {@code fallback}, formatted with {@code args}. */
    String console(String code, String fallback, Object... args);
}
