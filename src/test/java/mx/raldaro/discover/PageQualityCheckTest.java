/*
 * Exercises two page quality checks from DiscoverabilityConfig, the FAQ advisory and the page-type
 * report, on one cafe site whose content.schema setting maps path patterns to types. findings
 * flattens each finding to "SEVERITY code: message", so whole reports compare as string lists, and
 * pageType builds a fresh page-type check on each call. The site mixes declared, unknown, extra
 * and wildcard types with pages that have or lack details disclosures. Each expectation therefore
 * depends on both the schema block and the page entry.
 */
package mx.raldaro.discover;

import static mx.raldaro.discover.TestSite.CONFIG;
import static mx.raldaro.discover.TestSite.site;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mx.raldaro.runway.host.ExampleSite;
import mx.raldaro.runway.spi.PageQualityCheck;

import org.junit.jupiter.api.Test;

class PageQualityCheckTest {

    /**
     * Two disclosures, the second in upper case with an open attribute. /plain, with one
     * disclosure, gets no finding while /guide gets one, so the uppercase element must count
     * towards the second disclosure.
     */
    private static final String FAQ_HTML =
            "<details><summary>One?</summary>Yes.</details><DETAILS open><summary>Two?</summary>No.</DETAILS>";

    /**
     * The schema block is a YAML literal string inside settings, one pattern per line. formatted
     * fills each %1$s with FAQ_HTML, so /faq, /guide and /hidden share the same two disclosures.
     */
    private static final ExampleSite SITE = site("""
            settings:
              content.schema: |
                /faq: {type: FAQPage, questions: [{question: Q, answer: A}]}
                /guide: {type: Bogus}
                /menu: {type: CollectionPage}
                /menu/*: [{type: Product}, {type: Person, name: Ana}]
                /about: [{type: AboutPage}, {type: ContactPage}, {type: Nope}]
                /events/*: {type: CollectionPage, items: [{url: /events/a}]}
            pages:
              - {paths: {en: /faq, es: /es/faq}, html: "%1$s"}
              - {paths: {en: /guide}, html: "%1$s"}
              - {paths: {en: /menu}}
              - {paths: {en: /menu/tea}}
              - {paths: {en: /about}}
              - {paths: {en: /events/x, es: /es/events/x}}
              - {paths: {en: /plain}, html: "<details><summary>Only one</summary></details>"}
              - {paths: {en: /hidden}, noindex: true, html: "%1$s"}
            """.formatted(FAQ_HTML));

    /**
     * Only severity, code and message are compared; any other fields of a finding play no part in
     * these assertions.
     */
    private static List<String> findings(PageQualityCheck check, ExampleSite site, String path) {
        return check.inspect(site.pageView(path)).stream()
                .map(f -> f.severity() + " " + f.code() + ": " + f.message()).toList();
    }

    private static List<String> pageType(ExampleSite site, String path) {
        return findings(CONFIG.discoverabilityPageType(site, site), site, path);
    }

    @Test
    void faqAdvisoryFiresForDisclosuresWithoutADeclaredFaqPage() {
        PageQualityCheck advisory = CONFIG.discoverabilityFaqAdvisory(SITE);
        // /guide has the disclosures but declares Bogus rather than FAQPage, so exactly one INFO
        // finding is expected. Only the text before the first colon is compared, which leaves the
        // message wording free.
        List<String> guide = findings(advisory, SITE, "/guide");
        assertEquals(1, guide.size());
        assertEquals("INFO discoverability.faq.unmarked", guide.get(0).substring(0, guide.get(0).indexOf(':')));
        // /es/faq gets the advisory because the /faq pattern does not cover the Spanish path,
        // while /faq itself declares FAQPage. /plain has only one disclosure and /hidden is
        // noindex, so both stay silent.
        assertEquals(1, findings(advisory, SITE, "/es/faq").size());
        assertEquals(List.of(), findings(advisory, SITE, "/faq"));
        assertEquals(List.of(), findings(advisory, SITE, "/plain"));
        assertEquals(List.of(), findings(advisory, SITE, "/hidden"));
    }

    @Test
    void pageTypeStatesTheDefaultOrTheDeclaredType() {
        assertEquals(List.of("INFO discoverability.page-type: Structured data: this page is a FAQPage, "
                + "set by Per-page types (pattern /faq)."), pageType(SITE, "/faq"));
        ExampleSite article = site("settings: {jsonld.type: Article}\npages: [{paths: {en: /x}}]\n");
        assertEquals(List.of("INFO discoverability.page-type: Structured data: this page is a Article, "
                + "the site's Default page type."), pageType(article, "/x"));
        assertEquals(List.of("INFO discoverability.page-type: Structured data: this page is excluded from "
                + "search engines (noindex), so it carries no structured data."), pageType(SITE, "/hidden"));
    }

    @Test
    void pageTypeReportsAddedBlocksGapsUnknownAndExtraTypes() {
        assertEquals(List.of("INFO discoverability.page-type: Structured data: this page is a WebPage, the site's "
                + "Default page type. Per-page types also add: Product, Person."), pageType(SITE, "/menu/tea"));
        // /menu declares CollectionPage with no items, so a gap warning follows the type line.
        assertEquals(List.of("INFO discoverability.page-type: Structured data: this page is a CollectionPage, set by "
                + "Per-page types (pattern /menu).", "WARNING discoverability.page-type.gap: CollectionPage has no item "
                + "with a url:, so no list is published."), pageType(SITE, "/menu"));
        assertEquals("WARNING discoverability.page-type.unknown: Per-page types name Bogus for this page, which this "
                + "plugin does not know; it is ignored.", pageType(SITE, "/guide").get(1));
        // For a list of types the first known one applies. AboutPage wins, Nope is reported as
        // unknown and ContactPage as extra, in that order.
        assertEquals(List.of("INFO discoverability.page-type: Structured data: this page is a AboutPage, set by "
                + "Per-page types (pattern /about).",
                "WARNING discoverability.page-type.unknown: Per-page types name Nope for this page, which this plugin "
                + "does not know; it is ignored.",
                "WARNING discoverability.page-type.extra: Per-page types give this page more than one page type; only "
                + "the first (AboutPage) applies, ContactPage is ignored."), pageType(SITE, "/about"));
    }

    @Test
    void pageTypeNotesADefaultLanguagePatternOnAnotherLanguagesPage() {
        assertEquals("INFO discoverability.page-type.other-language: Per-page types: /faq describes the default "
                + "language's page, not this one; a page in another language is matched only by its own path. "
                + "To describe this page, add /es/faq.", pageType(SITE, "/es/faq").get(1));
        assertTrue(pageType(SITE, "/es/events/x").get(1).endsWith("add /es/events/*."));
        assertEquals(1, pageType(SITE, "/events/x").size());
    }
}
