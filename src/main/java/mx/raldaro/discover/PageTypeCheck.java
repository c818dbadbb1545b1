/*
 * Produces the page-type findings for one page. It first bails out for pages without a canonical
 * URL, for noindex pages and for sites with structured data switched off. Otherwise it asks
 * PageTypes for the page's Description and turns it into findings. The first finding always states
 * the main type and any added block types. After it come an informational note about a
 * default-language pattern on a page in another language, then warnings for gaps that the
 * SchemaType handlers report, for unknown tokens and for surplus page types. All text passes
 * through text, which uses Messages when present.
 */
package mx.raldaro.discover;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.spi.PageQualityCheck;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.PageView;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginSettings;

/**
 * "Which structured-data type shows for this page?" advice on a page: states the
 * resolved page type and the added block types, notes a default-language pattern
 * on a page in another language, and warns about gaps reported by the
 * {@link SchemaType}, unknown type tokens (ignored) and more than one page-type entry.
 */
public class PageTypeCheck implements PageQualityCheck {
    /**
     * The main statement and the noindex and switched-off notes all use CODE; each of the other
     * kinds has its own code.
     */
    static final String CODE = "discoverability.page-type";
    static final String CODE_UNKNOWN = "discoverability.page-type.unknown";
    static final String CODE_EXTRA = "discoverability.page-type.extra";
    static final String CODE_GAP = "discoverability.page-type.gap";
    static final String CODE_OTHER_LANGUAGE = "discoverability.page-type.other-language";

    private final PluginSettings settings;
    private final Map<String, SchemaType> types;
    private final Messages messages;

    PageTypeCheck(PluginSettings settings, Map<String, SchemaType> types, Messages messages) {
        this.settings = settings;
        this.types = types;
        this.messages = messages;
    }

    @Override
    public String key() {
        return "discoverability/page-type";
    }

    @Override
    public List<Finding> inspect(PageView page) {
        // Without a canonical URL there is no path to match, so the page gets no finding at all.
        if (page == null || page.canonical() == null || page.canonical().isBlank()) {
            return List.of();
        }
        // This is checked before the site settings are read, so a noindex page reports only this
        // note, even on a site with structured data switched off. A null page() skips the check.
        if (page.page() != null && page.page().noindex()) {
            return List.of(Finding.info(CODE, text("discover.pagetype.noindex",
                    "Structured data: this page is excluded from search engines (noindex), so it carries no structured data.")));
        }
        Map<String, Object> cfg = settings.site(page.site().id()).values();
        // A missing jsonld.enabled setting counts as on.
        if (!SiteConfig.bool(cfg, "jsonld.enabled", true)) {
            return List.of(Finding.info(CODE, text("discover.pagetype.off",
                    "Structured data is switched off for this site, so this page is not described to search engines.")));
        }

        String path = PageTypes.pathOf(page);
        PageTypes.Description d = PageTypes.describe(cfg, path, types);
        List<Finding> findings = new ArrayList<>();

        // The pattern is named only for SCHEMA. A DEFAULT description may still carry a matched
        // pattern whose blocks were all added types. The doubled apostrophe is the MessageFormat
        // escape for a single quote.
        String main = d.source() == PageTypes.Source.SCHEMA
                ? text("discover.pagetype.schema",
                "Structured data: this page is a {0}, set by Per-page types (pattern {1}).", d.type(), d.pattern())
                : text("discover.pagetype.default",
                "Structured data: this page is a {0}, the site''s Default page type.", d.type());
        // The added types are appended to the same finding, not reported as a separate one.
        if (!d.added().isEmpty()) {
            main += " " + text("discover.pagetype.added",
                    "Per-page types also add: {0}.", String.join(", ", d.addedTypes()));
        }
        findings.add(Finding.info(CODE, main));

        // default-language pattern of a non-default-language page — informational, not a warning
        PageTypes.OtherLanguageEntry other = PageTypes.otherLanguageEntry(cfg, path, page.site());
        if (other != null) {
            findings.add(Finding.info(CODE_OTHER_LANGUAGE, text("discover.pagetype.otherLanguage",
                    "Per-page types: {0} describes the default language''s page, not this one; "
                            + "a page in another language is matched only by its own path. "
                            + "To describe this page, add {1}.", other.pattern(), other.suggestion())));
        }

        // pageBlock is set only when the type came from a per-page entry, so the Default page type
        // is never checked for gaps.
        if (d.pageBlock() != null) {
            gap(findings, d.type(), d.pageBlock());
        }
        for (Map<String, Object> block : d.added()) {
            // Each added block is checked under its own type token.
            gap(findings, Schemas.str(block, "type", ""), block);
        }
        if (!d.unknown().isEmpty()) {
            findings.add(Finding.warning(CODE_UNKNOWN, text("discover.pagetype.unknown",
                    "Per-page types name {0} for this page, which this plugin does not know; it is ignored.",
                    String.join(", ", d.unknown()))));
        }
        if (!d.extraPageTypes().isEmpty()) {
            findings.add(Finding.warning(CODE_EXTRA, text("discover.pagetype.extra",
                    "Per-page types give this page more than one page type; only the first ({0}) applies, {1} is ignored.",
                    d.type(), String.join(", ", d.extraPageTypes()))));
        }
        return findings;
    }

    private void gap(List<Finding> findings, String token, Map<String, Object> block) {
        SchemaType handler = types.get(token);
        // A token without a handler, such as the empty string, produces no gap finding.
        SchemaType.Gap gap = handler == null ? null : handler.gap(token, block);
        if (gap != null) {
            // The gap supplies its own message code and fallback, and the token is passed as
            // argument {0}.
            findings.add(Finding.warning(CODE_GAP, text(gap.code(), gap.fallback(), token)));
        }
    }

    /** Localized text from {@code messages}; without it the English fallback, formatted. */
    private String text(String code, String fallback, Object... args) {
        // Both branches receive the same args, so every fallback must be a valid MessageFormat
        // pattern.
        return messages == null ? MessageFormat.format(fallback, args) : messages.console(code, fallback, args);
    }

    @Override
    public Capabilities capabilities() {
        return Capabilities.of("quality.advisory", "quality.structured-data");
    }
}
