/*
 * Flags pages whose rendered HTML has at least two details/summary blocks but no FAQPage type
 * declared for their path, returning one INFO finding. inspect runs its checks in a fixed order
 * and returns an empty list at the first that fails. Only the final check resolves the page's
 * declared type, through PageTypes and the registry the emitter uses. The public constructor
 * builds that registry from DiscoverabilityConfig, while the package constructor takes one
 * supplied by the host.
 */
package mx.raldaro.discover;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.raldaro.runway.spi.PageQualityCheck;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.Finding;
import mx.raldaro.runway.spi.model.PageView;
import mx.raldaro.runway.spi.service.PluginSettings;

/**
 * An informational advisory for the "FAQ in the body, no FAQPage schema"
 * gap: a page whose resolved HTML carries several native disclosure blocks
 * ({@code <details><summary>}) with no declared {@code type: FAQPage}.
 * Severity is INFO: a disclosure block isn't necessarily a FAQ, so this
 * nudges a deliberate decision instead of failing a publish gate.
 *
 * <p>A finding needs ≥ {@value #MIN_DISCLOSURES} disclosure blocks, a page
 * that is not noindex, {@code jsonld.enabled} not switched off, and no
 * {@code type: FAQPage} declared for the page's path (checked last).
 */
public class FaqAdvisoryCheck implements PageQualityCheck {

    /** A resolved {@code <details><summary>…</summary>…</details>} block. */
    private static final Pattern DISCLOSURE =
            Pattern.compile(
                    "<details\\b[^>]*>.*?<summary\\b[^>]*>.*?</summary>.*?</details>",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** ≥2: one disclosure is a tooltip/accordion utility, not an FAQ. */
    private static final int MIN_DISCLOSURES = 2;

    /** The advisory's English text. */
    private static final String FALLBACK =
            "This page has an on-page FAQ (a <details>/<summary> block) that isn't emitting "
                    + "FAQPage structured data. Add it to the discoverability plugin's "
                    + "content.schema for this path (see the plugin help).";

    private final PluginSettings settings;
    private final Map<String, SchemaType> types;

    /**
     * Builds a fresh registry from the same source the host's beans use.
     */
    public FaqAdvisoryCheck(PluginSettings settings) {
        this(settings, DiscoverabilityConfig.schemaTypes());
    }

    FaqAdvisoryCheck(PluginSettings settings, Map<String, SchemaType> types) {
        this.settings = settings;
        // The host's registry: a pattern declaring an unknown @type must not
        // read as "an FAQPage is declared" and silence this advisory.
        this.types = types;
    }

    @Override
    public String key() {
        return "discoverability/faq-advisory";
    }

    @Override
    public List<Finding> inspect(PageView page) {
        // Reason about the rendered HTML; too few disclosure blocks means no advisory.
        String html = page == null ? "" : page.resolvedHtml();
        // A null page becomes empty HTML and returns here, before page is dereferenced below.
        if (html.isBlank() || countDisclosures(html) < MIN_DISCLOSURES) {
            return List.of();
        }
        // A page explicitly kept out of search gets no advisory.
        if (page.page() != null && page.page().noindex()) {
            return List.of();
        }
        // jsonld.enabled=false means "emit nothing", so the advisory can't be acted on.
        if (!SiteConfig.bool(settings.site(page.site().id()).values(), "jsonld.enabled", true)) {
            return List.of();
        }
        // Last: only a page with no FAQPage declared for its path is flagged.
        if (alreadyTypedFaq(page)) {
            return List.of();
        }
        // At most one finding per page, however many blocks beyond two the page has.
        return List.of(
                Finding.info("discoverability.faq.unmarked", FALLBACK));
    }

    private static int countDisclosures(String html) {
        Matcher m = DISCLOSURE.matcher(html);
        int n = 0;
        // Matches never overlap, and each is lazy, ending at the first </details> after its
        // </summary>, so three sibling blocks count as 3.
        while (m.find()) {
            n++;
        }
        return n;
    }

    /**
     * {@code type: FAQPage} is declared for this page — resolved through
     * the same config the emitter reads, with the host's registry so only
     * a registered token counts. A page without a canonical is never
     * considered typed.
     */
    private boolean alreadyTypedFaq(PageView page) {
        // A null or blank canonical returns false, so such a page with enough disclosure blocks is
        // always flagged.
        String canonical = page.canonical();
        if (canonical == null || canonical.isBlank()) {
            return false;
        }
        Map<String, Object> cfg = settings.site(page.site().id()).values();
        // Only a resolved type of exactly "FAQPage" silences the advisory.
        return "FAQPage".equals(PageTypes.describe(cfg, PageTypes.pathOf(page), types).type());
    }

    @Override
    public Capabilities capabilities() {
        // Tags the check as both a quality advisory and a GEO concern.
        return Capabilities.of("quality.advisory", "quality.geo");
    }
}
