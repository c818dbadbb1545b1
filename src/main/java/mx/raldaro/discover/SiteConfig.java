/*
 * Reads one site's flat plug-in settings map (PluginSettings.site(id).values()). Keys are flat,
 * such as jsonld.enabled or robots.extra-disallow, and values arrive as the host parsed them:
 * strings, booleans, numbers or lists. A missing key always gives the caller's fallback.
 */
package mx.raldaro.discover;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Typed reads of a site's plug-in settings. */
final class SiteConfig {
    private SiteConfig() {}

    /** The value as text; a missing or null value gives {@code fallback}. */
    static String str(Map<String, Object> cfg, String key, String fallback) {
        Object value = cfg.get(key);
        return value == null ? fallback : value.toString();
    }

    /** A Boolean, or the text {@code true} / {@code false}; anything else gives {@code fallback}. */
    static boolean bool(Map<String, Object> cfg, String key, boolean fallback) {
        Object value = cfg.get(key);
        if (value instanceof Boolean b) {
            return b;
        }
        String text = value == null ? "" : value.toString().trim();
        if (text.equalsIgnoreCase("true")) return true;
        if (text.equalsIgnoreCase("false")) return false;
        return fallback;
    }

    /** A list's items as text, or a plain string's non-blank lines, trimmed; empty when missing. */
    static List<String> list(Map<String, Object> cfg, String key) {
        Object value = cfg.get(key);
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> items) {
            for (Object item : items) {
                if (item != null) out.add(item.toString());
            }
        } else if (value != null) {
            for (String line : value.toString().split("\\R")) {
                if (!line.isBlank()) out.add(line.trim());
            }
        }
        return out;
    }
}
