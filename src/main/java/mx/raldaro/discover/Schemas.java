/*
 * Reads one block of the content.schema YAML, as PageSchemaConfig hands it over: a map whose
 * values are strings, numbers, booleans, nested maps or lists. Scalars are read as text, so
 * "price: 40" reads "40", and a blank value counts as missing.
 */
package mx.raldaro.discover;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Field reads of a {@code content.schema} block. */
final class Schemas {
    private Schemas() {}

    /** The value as text, or {@code null} when it is missing or blank. */
    static String str(Map<String, Object> block, String key) {
        Object value = block.get(key);
        String text = value == null ? null : value.toString();
        return text == null || text.isBlank() ? null : text;
    }

    /** The value as text, or {@code fallback} when it is missing or blank. */
    static String str(Map<String, Object> block, String key, String fallback) {
        String text = str(block, key);
        return text != null ? text : fallback;
    }

    /** The map items of the list under {@code key}; empty when it is no list. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Map<String, Object> block, String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (block.get(key) instanceof List<?> items) {
            for (Object item : items) {
                if (item instanceof Map<?, ?> map) out.add((Map<String, Object>) map);
            }
        }
        return out;
    }

    /** One string or a list of them; blank items are left out. */
    static List<String> strings(Map<String, Object> block, String key) {
        List<String> out = new ArrayList<>();
        if (block.get(key) instanceof List<?> items) {
            for (Object item : items) {
                if (item != null && !item.toString().isBlank()) out.add(item.toString());
            }
        } else {
            String one = str(block, key);
            if (one != null) out.add(one);
        }
        return out;
    }

    /** The urls with each root-relative entry prefixed with {@code base}. */
    static List<String> absolute(List<String> urls, String base) {
        return urls.stream()
                .map(url -> url.startsWith("/") && !url.startsWith("//") ? base + url : url)
                .toList();
    }
}
