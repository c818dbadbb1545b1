/*
 * Works out which structured-data type the per-page configuration gives a page, for PageTypeCheck.
 * pathOf derives the page path from the canonical URL. describe parses content.schema through
 * PageSchemaConfig, takes the blocks of the matching pattern and sorts them, by their SchemaType,
 * into the page type, added blocks, unknown tokens and surplus page types. otherLanguageEntry and
 * languagePrefix detect a pattern written for a default-language path that would also fit a
 * translated page once its language prefix is removed. Every method re-reads content.schema, and
 * the per-text cache in PageSchemaConfig keeps that cheap.
 */
package mx.raldaro.discover;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.spi.model.PageView;
import mx.raldaro.runway.spi.model.SiteView;

/**
 * "Welcher Pagetype ist fuer diese Seite gesetzt" — pure Logik der per-Pfad-
 * Schema-Konfiguration fuer {@link PageTypeCheck}. Der Seitenpfad kommt
 * aus der Canonical-URL ueber {@link StructuredDataHead#pathOf}.
 */
final class PageTypes {
    private PageTypes() {}

    /** Wo der Seitentyp herkommt: Default-Seiten-Typ oder ein Per-page-types-Eintrag. */
    enum Source { DEFAULT, SCHEMA }

    /**
     * Die Seiten-Beschreibung einer Seite.
     *
     * @param type          der Haupt-Typ (Schema-Token)
     * @param source        wo er herkommt
     * @param pattern       das Per-page-types-Muster, sonst {@code null}
     * @param pageBlock     der Block des Seitentyps, sonst {@code null}
     * @param added         zusaetzlich angehaengte Bloecke
     * @param unknown       unbekannte Tokens (werden ignoriert)
     * @param extraPageTypes weitere mitgelieferte Seitentyp-Eintraege
     */
    record Description(
            String type,
            Source source,
            String pattern,
            Map<String, Object> pageBlock,
            List<Map<String, Object>> added,
            List<String> unknown,
            List<String> extraPageTypes) {

        /** Die Type-Tokens der hinzugefuegten Bloecke. */
        List<String> addedTypes() {
            List<String> out = new ArrayList<>();
            // A block without a type contributes the empty string, the same default describe uses.
            for (Map<String, Object> block : added) out.add(Schemas.str(block, "type", ""));
            return out;
        }
    }

    /**
     * Seitenpfad eines Seiten-Views aus der Canonical-URL gegen die Site-baseUrl
     * (ohne trailing-Slash).
     */
    static String pathOf(PageView page) {
        String base = page.site().baseUrl();
        // A null or blank base becomes empty; otherwise only surrounding whitespace is removed.
        base = base != null && !base.isBlank() ? base.trim() : "";
        // Only one trailing slash is removed, so a base ending in /site/ becomes /site before the
        // canonical URL is compared against it.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return StructuredDataHead.pathOf(base, page.canonical());
    }

    /** Default-Seiten-Typ aus {@code jsonld.type} (Whitelist {WebPage, Article}). */
    static String defaultType(Map<String, Object> cfg) {
        // Any other value, such as BlogPosting or a misspelt Article, falls back to WebPage.
        return "Article".equals(SiteConfig.str(cfg, "jsonld.type", "WebPage")) ? "Article" : "WebPage";
    }

    /**
     * Bestimmt den Seitentyp: der erste Seitentyp-Block gewinnt (weitere landen in
     * {@code extraPageTypes}), Bloecke anderer Tokens werden angehaengt, unbekannte
     * Tokens gesammelt und ignoriert. Ohne Seitentyp-Block gilt der Default-Seiten-Typ.
     */
    static Description describe(Map<String, Object> cfg, String path, Map<String, SchemaType> types) {
        Map<String, Object> patterns =
                PageSchemaConfig.parse(SiteConfig.str(cfg, "content.schema", ""));
        // The pattern is kept in the Description even when none of its blocks turns out to be a
        // page type.
        String pattern = PageSchemaConfig.matchingPattern(patterns, path);
        Map<String, Object> pageBlock = null;
        String pageType = null;
        List<Map<String, Object>> added = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        List<String> extraPageTypes = new ArrayList<>();
        if (pattern != null) {
            for (Map<String, Object> block : PageSchemaConfig.blocks(patterns.get(pattern))) {
                String token = Schemas.str(block, "type", "");
                // Blocks without a type are skipped and not reported as unknown.
                if (token.isBlank()) continue;
                SchemaType handler = types.get(token);
                if (handler == null) unknown.add(token);
                else if (handler.describesPage(token)) {
                    if (pageBlock == null) {
                        pageBlock = block;
                        pageType = token;
                    } else extraPageTypes.add(token);
                } else added.add(block);
            }
        }
        // Added blocks and unknown tokens are passed on in both cases, so a page with the default
        // type can still receive added blocks.
        return pageBlock != null
                ? new Description(pageType, Source.SCHEMA, pattern, pageBlock, added, unknown, extraPageTypes)
                : new Description(defaultType(cfg), Source.DEFAULT, pattern, null, added, unknown, extraPageTypes);
    }

    /** Der rohe Per-page-types-Eintrag des passenden Musters. */
    static Object entry(Map<String, Object> cfg, String path) {
        Map<String, Object> patterns =
                PageSchemaConfig.parse(SiteConfig.str(cfg, "content.schema", ""));
        String pattern = PageSchemaConfig.matchingPattern(patterns, path);
        return pattern == null ? null : patterns.get(pattern);
    }

    /**
     * Ein Default-Sprach-Muster, das zum Pfad einer Nicht-Default-Sprach-Seite
     * ohne Sprach-Prefix passt. {@code suggestion} ist das Muster fuer diese
     * Seite: der Seitenpfad bei exaktem Muster, sonst das Muster mit Sprach-Prefix.
     */
    record OtherLanguageEntry(String pattern, String suggestion) {}

    /**
     * Erkennt das Default-Sprach-Muster auf einer Nicht-Default-Sprach-Seite.
     * {@code null} auf Default-Sprach-Seiten, ohne Basis-Muster oder wenn schon
     * ein mindestens so spezifisches eigenes Muster existiert.
     */
    static OtherLanguageEntry otherLanguageEntry(Map<String, Object> cfg, String path, SiteView site) {
        String prefix = path == null || site == null ? null : languagePrefix(path, site);
        if (prefix == null) return null;
        // Both /de and /de/ reduce to /. Otherwise the prefix is cut off and the leading slash of
        // the rest remains, so /de/events/x becomes /events/x.
        String stripped = path.length() <= prefix.length() + 1 ? "/" : path.substring(prefix.length());
        Map<String, Object> patterns =
                PageSchemaConfig.parse(SiteConfig.str(cfg, "content.schema", ""));
        String base = PageSchemaConfig.matchingPattern(patterns, stripped);
        String own = PageSchemaConfig.matchingPattern(patterns, path);
        if (base == null || (own != null && specificity(own, path) >= specificity(base, stripped))) return null;
        return new OtherLanguageEntry(base, base.equals(stripped) ? path : prefix + base);
    }

    /** Exaktmuster bekommt das Maximum, sonst zaehlt die Musterlaenge. */
    private static int specificity(String pattern, String path) {
        // Wildcard patterns compare by their full length, star included.
        return pattern.equals(path) ? Integer.MAX_VALUE : pattern.length();
    }

    /** Sprach-Pfad-Prefix einer Nicht-Default-Sprach-Seite, sonst {@code null}. */
    static String languagePrefix(String path, SiteView site) {
        for (Locale locale : site.locales()) {
            if (locale.equals(site.defaultLocale())) continue;
            // Only the language part of the locale counts, so de-DE and de-AT both map to /de; the
            // first non-default locale whose prefix fits wins.
            String prefix = "/" + locale.getLanguage();
            // The check for a following slash keeps /de from matching /design.
            if (path.equals(prefix) || path.startsWith(prefix + "/")) return prefix;
        }
        return null;
    }
}
