/*
 * Checks the discoverability admin model against example sites written as YAML: the settings it
 * reports for a site, and the problems it finds in the site's content.schema. problems wraps a
 * schema snippet into a site's settings and returns the messages reported for site "cafe". The
 * tests compare exact message text, one message per pattern, in the order the patterns are
 * written.
 */
package mx.raldaro.discover;

import static mx.raldaro.discover.TestSite.CONFIG;
import static mx.raldaro.discover.TestSite.site;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mx.raldaro.runway.host.ExampleSite;

import org.junit.jupiter.api.Test;

class DiscoverAdminModelTest {

    private static DiscoverAdminModel admin(ExampleSite site) {
        return CONFIG.discoverabilityAdminModel(site, site, site);
    }

    private static List<String> problems(String schema) {
        // indent(4) places every snippet line inside the "content.schema: |" block scalar, so the
        // whole snippet reaches the settings as one multi-line string; a line left unindented
        // would end the block.
        ExampleSite site = site("settings:\n  content.schema: |\n" + schema.indent(4));
        return admin(site).schemaProblems("cafe");
    }

    @Test
    void showsTheSitesSettings() {
        ExampleSite site = site("""
                settings: {jsonld.type: Article, sitemap.enabled: false, geo.enabled: true, org.name: Cafe}
                pages: [{paths: {en: /a}}, {paths: {en: /b}}]
                """);
        DiscoverAdminModel admin = admin(site);
        // jsonld.enabled is not set on this site and still reads true, so the model treats it as
        // on by default.
        assertTrue(admin.jsonldEnabled("cafe"));
        assertEquals("Article", admin.jsonldType("cafe"));
        assertFalse(admin.sitemapEnabled("cafe"));
        assertTrue(admin.geoEnabled("cafe"));
        assertTrue(admin.orgConfigured("cafe"));
        assertEquals(2, admin.pageCount("cafe"));
        assertEquals(List.of(), admin.schemaProblems("cafe"));
    }

    @Test
    void brokenYamlIsOneLine() {
        // The flow sequence opened on the first line is never closed, so the whole snippet fails
        // to parse and yields one message instead of one per pattern.
        List<String> problems = problems("/a: {type: [\n/b: x");
        assertEquals(1, problems.size());
        assertTrue(problems.get(0).startsWith("Per-page types cannot be read, so no page gets a per-page type: "));
    }

    @Test
    void reportsEachPatternsProblems() {
        // Each input line yields one message; /faq has a question without an answer, so
        // FaqPageSchema.gap reports it, and /list shows that the ItemList check runs even as the
        // second type in a list.
        assertEquals(List.of(
                "/note: the value must be a type block (type: ...) or a list of them; ignored.",
                "menu: a pattern starts with / and matches page paths.",
                "/a*/b: * works only at the end of a pattern; here it is matched as a character.",
                "/guide: Bogus is not a type this plugin knows; ignored.",
                "/about: more than one page type; only the first applies.",
                "/faq: FAQPage has no entry with both question: and answer:, so no FAQ is published.",
                "/list: ItemList has no item with a url:, so no list is published."),
                problems("""
                        /note: just text
                        menu: {type: WebPage}
                        /a*/b: {type: WebPage}
                        /guide: {type: Bogus}
                        /about: [{type: AboutPage}, {type: ContactPage}, {type: WebPage}]
                        /faq: {type: FAQPage, questions: [{question: Only a question}]}
                        /list: [{type: WebPage}, {type: ItemList, items: [{name: No url}]}]
                        """));
    }

    @Test
    void aMalformedSiteIdReadsAsAnEmptyConfiguration() {
        DiscoverAdminModel admin = admin(site("""
                settings: {jsonld.enabled: false, content.schema: "/x: {type: Bogus}"}
                pages: [{paths: {en: /a}}]
                """));
        assertFalse(admin.jsonldEnabled("cafe"));
        // An id that is not a valid site id reads as an empty configuration: jsonld.enabled falls
        // back to true, there are no pages, and there are no problems, although the site itself
        // configures a Bogus type.
        assertTrue(admin.jsonldEnabled("Not a site!"));
        assertEquals(0, admin.pageCount("Not a site!"));
        assertEquals(List.of(), admin.schemaProblems("Not a site!"));
    }
}
