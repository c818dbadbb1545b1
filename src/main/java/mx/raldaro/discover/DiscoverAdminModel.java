/*
 * Produces the admin pane's read-only view of one site's discoverability settings, all read
 * through cfg so a null or malformed site id behaves like an empty configuration. schemaProblems
 * parses the site's content.schema yaml with PageSchemaConfig. Using the same type registry the
 * emitters use, it turns syntax errors, ignored patterns, malformed patterns, unknown types, extra
 * page types and each type's own gap into advisory lines. Every line goes through text, which
 * translates when Messages is wired and formats the English fallback otherwise.
 */
package mx.raldaro.discover;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.spi.service.ContentCatalogView;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginSettings;

/**
 * Read-only model for the discoverability admin pane: warnings about the
 * editor's {@code content.schema} yaml, the machine-facing toggles, and
 * which site facts are missing.
 */
public class DiscoverAdminModel {

  private final PluginSettings settings;
  private final ContentCatalogView catalog;
  private final Map<String, SchemaType> types;
  private final Messages messages;

  public DiscoverAdminModel(PluginSettings settings, ContentCatalogView catalog) {
    // This public constructor wires no Messages, so every advisory uses its English fallback
    // formatted by MessageFormat.
    this(settings, catalog, DiscoverabilityConfig.schemaTypes(), null);
  }

  /** The host's types + the request's Messages, so every advisory line ships in the right locale. */
  DiscoverAdminModel(
      PluginSettings settings,
      ContentCatalogView catalog,
      Map<String, SchemaType> types,
      Messages messages) {
    this.settings = settings;
    this.catalog = catalog;
    this.types = types;
    this.messages = messages;
  }

  /**
   * Human-readable problems with a site's {@code content.schema} yaml.
   * Syntax is checked first: a broken file gets one direct line and
   * nothing else.
   */
  public List<String> schemaProblems(String siteId) {
    // A missing content.schema reads as the empty string, so the checks below always receive text.
    String raw = SiteConfig.str(cfg(siteId), "content.schema", "");
    List<String> advisories = new ArrayList<>();
    String syntax = PageSchemaConfig.syntaxProblem(raw);
    if (syntax != null) {
      advisories.add(
          text(
              "discover.schema.syntax",
              "Per-page types cannot be read, so no page gets a per-page type: {0}",
              syntax));
      // Returning here keeps the pattern checks below from running on text that could not be read.
      return advisories;
    }
    for (String ignored : PageSchemaConfig.ignoredPatterns(raw)) {
      advisories.add(
          text(
              "discover.schema.notBlock",
              "{0}: the value must be a type block (type: ...) or a list of them; ignored.",
              ignored));
    }
    Map<String, Object> config = PageSchemaConfig.parse(raw);
    for (var definition : config.entrySet()) {
      String pattern = definition.getKey();
      if (!pattern.startsWith("/")) {
        advisories.add(
            text("discover.schema.slash", "{0}: a pattern starts with / and matches page paths.", pattern));
      }
      int star = pattern.indexOf('*');
      if (star >= 0 && star < pattern.length() - 1) {
        advisories.add(
            text(
                "discover.schema.star",
                "{0}: * works only at the end of a pattern; here it is matched as a character.",
                pattern));
      }
      // The page-type count resets for each pattern, so blocks under different patterns never
      // compete.
      int pageTypesOnPattern = 0;
      for (Map<String, Object> block : PageSchemaConfig.blocks(definition.getValue())) {
        String declared = Schemas.str(block, "type", "");
        if (declared.isBlank()) {
          continue; // a block without a type is skipped
        }
        SchemaType type = types.get(declared);
        if (type == null) {
          advisories.add(
              text(
                  "discover.schema.unknown",
                  "{0}: {1} is not a type this plugin knows; ignored.", pattern, declared));
          continue;
        }
        // Only page types are counted. Other types, such as an ItemList under a CollectionPage,
        // still reach their gap check.
        if (type.describesPage(declared)) {
          pageTypesOnPattern++;
          if (pageTypesOnPattern > 1) {
            // Testing for exactly 2 emits this advisory once per pattern, however many extra page
            // types follow.
            if (pageTypesOnPattern == 2) {
              advisories.add(
                  text(
                      "discover.schema.twoPageTypes",
                      "{0}: more than one page type; only the first applies.", pattern));
            }
            continue; // the second page type is dead config - not a per-fact gap
          }
        }
        // Each kept block is asked for its own gap; null means the block has what it needs.
        SchemaType.Gap gap = type.gap(declared, block);
        if (gap != null) {
          // The pattern prefix is added outside translation, and the declared token fills {0} in
          // the gap's message.
          advisories.add(pattern + ": " + text(gap.code(), gap.fallback(), declared));
        }
      }
    }
    return advisories;
  }

  /** Translate a message at the admin boundary, or render the English fallback when unwired. */
  private String text(String code, String fallback, Object... args) {
    // With no Messages wired, the fallback is still formatted in place, so {0} and {1} are filled.
    return messages == null ? MessageFormat.format(fallback, args) : messages.console(code, fallback, args);
  }

  public boolean jsonldEnabled(String siteId) {
    return SiteConfig.bool(cfg(siteId), "jsonld.enabled", true);
  }

  /** The site's fallback JSON-LD type. */
  public String jsonldType(String siteId) {
    return PageTypes.defaultType(cfg(siteId));
  }

  public boolean sitemapEnabled(String siteId) {
    return SiteConfig.bool(cfg(siteId), "sitemap.enabled", true);
  }

  public boolean geoEnabled(String siteId) {
    return SiteConfig.bool(cfg(siteId), "geo.enabled", false);
  }

  /** Whether {@code org.name} is set to a non-blank value. */
  public boolean orgConfigured(String siteId) {
    return !SiteConfig.str(cfg(siteId), "org.name", "").isBlank();
  }

  /**
   * The site's page count in the catalog. A null or malformed site id
   * reads 0, never an error.
   */
  public long pageCount(String siteId) {
    if (siteId == null) {
      return 0;
    }
    // An IllegalArgumentException from the catalog lookup reads as zero pages.
    try {
      return catalog.entries(siteId).size();
    } catch (IllegalArgumentException malformed) {
      return 0;
    }
  }

  private Map<String, Object> cfg(String siteId) {
    if (siteId == null) {
      return Map.of();
    }
    // The same rule applies to settings: a null id or an IllegalArgumentException gives an empty
    // map, so every getter above falls back to its default.
    try {
      return settings.site(siteId).values();
    } catch (IllegalArgumentException malformed) {
      return Map.of();
    }
  }
}
