/*
 * Turns the YAML text of content.schema into a map from path pattern to entry, caches it per text,
 * and answers which pattern applies to a path. parse is the tolerant runtime route: doParse keeps
 * only keyed entries whose value is a block (map) or a list, and it swallows every parse failure.
 * syntaxProblem and ignoredPatterns re-read the same text to tell the user why something is
 * dropped. matchingPattern and resolve pick the entry for a path, and blocks flattens that entry
 * into a list of type blocks.
 */
package mx.raldaro.discover;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tools.jackson.dataformat.yaml.YAMLMapper;

/**
 * Parser fuer die per-Pfad-Konfiguration {@code content.schema} (YAML):
 * {@code Pfad-Muster: Typ-Block} oder {@code Pfad-Muster: Liste von Typ-Bloecken}.
 * Reine Logik ohne Plugin-Zustand.
 *
 * <pre>{@code
 * /kontakt:
 *   type: LocalBusiness            # ein Block
 * /events:
 *   - type: CollectionPage
 *   - type: Event                  # mehrere Bloecke
 * /events/*:
 *   - type: Event                  # Wildcard-Muster (Praefix)
 * }</pre>
 *
 * <p>Eintraege, deren Wert weder Block noch Liste ist, werden beim Parsen
 * verworfen. Kaputtes YAML ergibt eine leere Karte; die Vorabpruefung ist
 * {@link #syntaxProblem(String)}.</p>
 */
final class PageSchemaConfig {
    private PageSchemaConfig() {}

    /**
     * One shared mapper serves every read. All readers ask for Object.class, so the root arrives
     * as whatever the YAML holds (map, list or scalar), and the instanceof checks below decide
     * what to do with it.
     */
    private static final YAMLMapper YAML = YAMLMapper.builder().build();

    /** Obergrenze des Caches; darueber wird er geleert. */
    private static final int MAX_CACHE = 128;

    /** geparste Konfigurationen je Text */
    private static final Map<String, Map<String, Object>> CACHE = new ConcurrentHashMap<>();

    /**
     * Parst den Konfigurations-Text; leer bei nichts/nicht-maphaft. Das Ergebnis
     * wird je Text gecacht.
     */
    static Map<String, Object> parse(String text) {
        // Null and blank text never reach the mapper or the cache.
        if (text == null || text.isBlank()) {
            return Map.of();
        }
        Map<String, Object> cached = CACHE.get(text);
        if (cached != null) {
            return cached;
        }
        Map<String, Object> parsed = doParse(text);
        // The size is checked before the put, so the map can grow to MAX_CACHE + 1 = 129 entries.
        // The next new text after that empties it and leaves only itself.
        if (CACHE.size() > MAX_CACHE) {
            CACHE.clear();
        }
        CACHE.put(text, parsed);
        return parsed;
    }

    /**
     * Vorabpruefung: {@code null} fuer leeren Text oder YAML mit Map-Wurzel,
     * sonst ein Hinweis auf die falsche Form bzw. die erste Zeile der YAML-Fehlermeldung.
     */
    static String syntaxProblem(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            Object root = YAML.readValue(text, Object.class);
            // A YAML list or scalar parses fine but is reported as the wrong shape, in step with
            // doParse, which yields an empty map for it.
            return root instanceof Map ? null : "the text is not a list of 'pattern: type' entries";
        } catch (Exception e) {
            // Some exceptions carry no message, and the class name is used in its place. Only the
            // text before the first line break is returned; a message that starts with a line
            // break (index 0) comes back whole.
            String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            int newline = message.indexOf('\n');
            return newline > 0 ? message.substring(0, newline) : message;
        }
    }

    /**
     * Muster, deren Wert weder ein Block noch eine Liste ist und die daher
     * ignoriert werden. Nicht-Map-Wurzel oder kaputtes YAML liefert {@code []}.
     */
    static List<String> ignoredPatterns(String text) {
        List<String> out = new ArrayList<>();
        try {
            Object root = YAML.readValue(text, Object.class);
            if (root instanceof Map<?, ?> map) {
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    // This is the reverse of the doParse filter, except that a null key is listed
                    // here as the string null, through String.valueOf, whereas doParse drops it.
                    if (!(entry.getValue() instanceof Map) && !(entry.getValue() instanceof List)) {
                        out.add(String.valueOf(entry.getKey()));
                    }
                }
            }
        } catch (Exception ignored) {
            // kaputtes YAML -> []
        }
        return out;
    }

    /**
     * Tolerante Laufzeit-Parsebehandlung: kaputtes YAML -> leere Konfiguration,
     * nie eine Ausnahme. Uebernommen werden nur Eintraege mit Schluessel, deren
     * Wert ein Block oder eine Liste ist.
     */
    private static Map<String, Object> doParse(String text) {
        try {
            Object root = YAML.readValue(text, Object.class);
            if (!(root instanceof Map<?, ?> map)) {
                return Map.of();
            }
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() != null
                        && (entry.getValue() instanceof Map || entry.getValue() instanceof List)) {
                    // Keys are turned into strings, so a YAML key 404 becomes "404". If two keys
                    // give the same string, the later value replaces the earlier one but keeps the
                    // first one's position in the LinkedHashMap.
                    out.put(entry.getKey().toString(), entry.getValue());
                }
            }
            return out;
        } catch (Exception ex) {
            // Any failure, including a malformed document, ends in an empty immutable map, which
            // parse then caches like any other result.
            return Map.of();
        }
    }

    /** Der Eintrag des passenden Musters (exakt vor laengster Wildcard), sonst {@code null}. */
    static Object resolve(Map<String, Object> patterns, String path) {
        String pattern = matchingPattern(patterns, path);
        return pattern == null ? null : patterns.get(pattern);
    }

    /**
     * Das Muster, das {@link #resolve} treffen wuerde — exakt vor laengstem
     * Wildcard-Praefix, sonst {@code null}.
     */
    static String matchingPattern(Map<String, Object> patterns, String path) {
        if (patterns.isEmpty() || path == null) {
            return null;
        }
        // An exact key always wins, even over a longer wildcard.
        if (patterns.containsKey(path)) {
            return path;
        }
        String best = null;
        int bestLen = -1;
        for (String pattern : patterns.keySet()) {
            // Only a trailing star counts as a wildcard; a star anywhere else is compared
            // literally as part of an exact key.
            if (pattern.endsWith("*")) {
                String prefix = pattern.substring(0, pattern.length() - 1);
                if (path.startsWith(prefix) && prefix.length() > bestLen) {
                    best = pattern;
                    bestLen = prefix.length();
                }
            }
        }
        return best;
    }

    /**
     * Normalisiert den Seiteneintrag in Typ-Bloecke. Leere Liste bei unbrauchbaren
     * Eintraegen (Skalar); Listenelemente, die keine Map sind, entfallen.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> blocks(Object entry) {
        if (entry instanceof Map<?, ?> map) {
            // A single block becomes a one-element list, so callers handle both YAML shapes the
            // same way.
            return List.of((Map<String, Object>) map);
        }
        if (entry instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object item : list) {
                // Scalars and nested lists inside the list are dropped without notice;
                // ignoredPatterns does not report them.
                if (item instanceof Map<?, ?> block) {
                    out.add((Map<String, Object>) block);
                }
            }
            return out;
        }
        return List.of();
    }
}
