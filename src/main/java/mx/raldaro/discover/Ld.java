/*
 * The JSON-LD building blocks the head emitter and the SchemaTypes share: ordered node maps, puts
 * that leave empty values out, @id references and the node ids that tie the graph together. The
 * ids are fragment ids on the site base (#website, #organization, #software) or on the page url
 * (#webpage), in the style of #itemlist and #breadcrumb. script serializes the graph with Jackson.
 */
package mx.raldaro.discover;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.json.JsonMapper;

/** JSON-LD (schema.org) node helpers. */
final class Ld {
    private Ld() {}

    private static final JsonMapper JSON = JsonMapper.builder().build();

    /** An ordered node: {@code @type}, then {@code @id} when not null. */
    static Map<String, Object> node(String type, String id) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("@type", type);
        if (id != null) {
            node.put("@id", id);
        }
        return node;
    }

    /** Puts {@code value} unless it is null or blank. */
    static void put(Map<String, Object> map, String key, String value) {
        if (value != null && !value.isBlank()) {
            map.put(key, value);
        }
    }

    /** Puts {@code values} unless the list is empty. */
    static void putList(Map<String, Object> map, String key, List<?> values) {
        if (!values.isEmpty()) {
            map.put(key, values);
        }
    }

    /** Puts a reference {@code {"@id": id}}. */
    static void ref(Map<String, Object> map, String key, String id) {
        map.put(key, Map.of("@id", id));
    }

    static String websiteId(String base) {
        return base + "/#website";
    }

    static String organizationId(String base) {
        return base + "/#organization";
    }

    static String softwareId(String base) {
        return base + "/#software";
    }

    static String webpageId(String url) {
        return url + "#webpage";
    }

    /** {@code scheme://host[:port]} of an absolute url; {@code ""} for a url without one. */
    static String origin(String url) {
        try {
            URI uri = URI.create(url.trim());
            if (uri.getScheme() == null || uri.getHost() == null) {
                return "";
            }
            return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
        } catch (IllegalArgumentException malformed) {
            return "";
        }
    }

    /** One {@code application/ld+json} script holding the graph under the schema.org context. */
    static String script(List<Map<String, Object>> graph) {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("@context", "https://schema.org");
        document.put("@graph", graph);
        // "</" is written as "<\/" so no value can close the script element early.
        String json = JSON.writeValueAsString(document).replace("</", "<\\/");
        return "<script type=\"application/ld+json\">" + json + "</script>";
    }
}
