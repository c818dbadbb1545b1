/*
 * Renders the JSON-LD head script from DiscoverabilityConfig for pages of one cafe site whose
 * content.schema maps path patterns to schema.org types, then checks the @graph node by node.
 * graph renders a head context for a path, checks the script prefix, cuts out the JSON and parses
 * it with Jackson. node picks the first node of a type, and ref builds the {"@id": ...} form that
 * links nodes to one another. Together the tests fix node order, the id scheme, which types merge
 * into the page node and which add nodes, how incomplete entries are dropped, and when nothing
 * renders.
 */
package mx.raldaro.discover;

import static mx.raldaro.discover.TestSite.CONFIG;
import static mx.raldaro.discover.TestSite.site;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import mx.raldaro.runway.host.ExampleSite;
import mx.raldaro.runway.spi.model.HeadContext;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

class StructuredDataHeadTest {

    /**
     * Several entries lack a field: Nameless has no url, Free no price, one person no name and one
     * question no answer. The tests expect each of these to be left out rather than emitted in
     * part.
     */
    private static final ExampleSite SITE = site("""
            settings:
              org.name: Cafe Org
              org.logo: /logo.png
              software.enabled: true
              software.price: "0"
              search.url: /search?q={query}
              content.schema: |
                /blog/*: {type: BlogPosting, image: /img/roast.jpg}
                /news: {type: Article, headline: Big news}
                /menu:
                  type: CollectionPage
                  items: [{name: Espresso, url: /menu/espresso}, {name: Nameless}, {name: Tea, url: /menu/tea}]
                /menu/*:
                  type: Product
                  price: 3.5
                  currency: EUR
                  availability: InStock
                  breadcrumb: {name: Menu, url: /menu}
                /catering:
                  type: ProfessionalService
                  offers: [{name: Hourly, price: 40, unit: hour}, {name: Box, price: 12}, {name: Free}]
                /team:
                  type: Person
                  people: [{name: Ana, jobTitle: Roaster}, {jobTitle: Nobody}]
                /faq:
                  type: FAQPage
                  questions: [{question: Oat milk?, answer: Always.}, {question: No answer?}]
                /visit:
                  type: CafeOrCoffeeShop
                  telephone: "+52 55 1234"
                  address: {streetAddress: Calle 5, postalCode: "06700"}
                  openingHours: Mo-Fr 07:00-19:00
            pages:
              - {paths: {en: /, es: /es}, title: Home, description: Coffee}
              - {paths: {en: /about}, title: About us}
              - {paths: {en: /blog/roast}, title: Roasting, author: Ana, publishedAt: "2026-10-20T23:00:00Z"}
              - {paths: {en: /news}, title: News}
              - {paths: {en: /menu}, title: Menu}
              - {paths: {en: /menu/espresso}, title: Espresso}
              - {paths: {en: /catering}, title: Catering}
              - {paths: {en: /team}, title: Team}
              - {paths: {en: /faq}, title: FAQ}
              - {paths: {en: /visit}, title: Visit, description: Find us}
              - {paths: {en: /hidden}, title: Hidden, noindex: true}
            """);

    private static final JsonMapper JSON = JsonMapper.builder().build();

    private static String render(ExampleSite site, HeadContext ctx) {
        return CONFIG.discoverabilityStructuredData(site).render(ctx);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> graph(ExampleSite site, String path) {
        String script = render(site, site.headContext(path, "http://127.0.0.1"));
        assertTrue(script.startsWith("<script type=\"application/ld+json\">{\"@context\":\"https://schema.org\""));
        // The JSON runs from the first '>', which closes the opening tag because its type
        // attribute holds none, up to the last closing script tag.
        String json = script.substring(script.indexOf('>') + 1, script.lastIndexOf("</script>"));
        // Jackson reads into a raw Map, so the cast to a list of maps is unchecked; hence the
        // annotation on the method.
        return (List<Map<String, Object>>) JSON.readValue(json, Map.class).get("@graph");
    }

    private static Map<String, Object> node(List<Map<String, Object>> graph, String type) {
        // Fails the test when no node has the type; with a repeated type only the first is
        // returned, which is why the team test counts Person nodes itself.
        return graph.stream().filter(n -> type.equals(n.get("@type"))).findFirst().orElseThrow();
    }

    private static Object ref(String id) {
        return Map.of("@id", id);
    }

    @Test
    void describesTheSiteTheOrganizationThePageAndItsBreadcrumbs() {
        List<Map<String, Object>> graph = graph(SITE, "/about");
        // A page without a schema entry yields these four nodes in this order. Ids are the base
        // URL plus #website or #organization, and the page URL plus #webpage or #breadcrumb.
        // Without geo there is neither speakable nor a search potentialAction, even though
        // search.url is set.
        assertEquals(List.of("WebSite", "Organization", "WebPage", "BreadcrumbList"),
                graph.stream().map(n -> n.get("@type")).toList());
        assertEquals("https://cafe.example/#website", graph.get(0).get("@id"));
        assertEquals("https://cafe.example/logo.png", graph.get(1).get("logo"));
        Map<String, Object> page = graph.get(2);
        assertEquals("https://cafe.example/about#webpage", page.get("@id"));
        assertEquals("About us", page.get("name"));
        assertEquals(ref("https://cafe.example/#website"), page.get("isPartOf"));
        assertEquals(ref("https://cafe.example/#organization"), page.get("publisher"));
        assertEquals(ref("https://cafe.example/about#breadcrumb"), page.get("breadcrumb"));
        assertFalse(page.containsKey("speakable"));
        assertFalse(graph.get(0).containsKey("potentialAction"));

        List<?> crumbs = (List<?>) node(graph(SITE, "/menu/espresso"), "BreadcrumbList").get("itemListElement");
        assertEquals(Map.of("@type", "ListItem", "position", 2, "name", "Menu", "item", "https://cafe.example/menu"),
                crumbs.get(1));
        assertEquals(3, crumbs.size());
    }

    @Test
    void articleTypesMergeIntoThePageNode() {
        Map<String, Object> post = graph(SITE, "/blog/roast").get(2);
        assertEquals("BlogPosting", post.get("@type"));
        assertEquals("Roasting", post.get("headline"));
        assertNull(post.get("name"));
        assertEquals("2026-10-20", post.get("datePublished"));
        assertEquals(Map.of("@type", "Person", "name", "Ana"), post.get("author"));
        assertEquals(List.of("https://cafe.example/img/roast.jpg"), post.get("image"));

        // A headline given in the schema wins over the page title News.
        assertEquals("Big news", graph(SITE, "/news").get(2).get("headline"));
    }

    @Test
    void entityTypesAddTheirNodes() {
        // CollectionPage points to a separate ItemList node through #itemlist. Nameless has no url
        // and is dropped, so Tea moves up to position 2 and the list holds two items.
        List<Map<String, Object>> menu = graph(SITE, "/menu");
        assertEquals(ref("https://cafe.example/menu#itemlist"), node(menu, "CollectionPage").get("mainEntity"));
        List<?> items = (List<?>) node(menu, "ItemList").get("itemListElement");
        assertEquals(Map.of("@type", "ListItem", "position", 2, "name", "Tea", "url", "https://cafe.example/menu/tea"),
                items.get(1));
        assertEquals(2, items.size());

        // The number 3.5 comes out as the string "3.5", InStock is expanded to its schema.org URL,
        // and the offer's url is the page's own.
        Map<String, Object> offer = Map.of("@type", "Offer", "price", "3.5", "priceCurrency", "EUR",
                "availability", "https://schema.org/InStock", "url", "https://cafe.example/menu/espresso");
        Map<String, Object> product = node(graph(SITE, "/menu/espresso"), "Product");
        assertEquals(offer, product.get("offers"));
        assertEquals(ref("https://cafe.example/#organization"), product.get("brand"));

        // Hourly has a unit and is wrapped in a UnitPriceSpecification, while Box puts its price
        // directly on the offer. Free has no price and is dropped. With no currency given, both
        // use USD.
        Map<String, Object> service = node(graph(SITE, "/catering"), "ProfessionalService");
        assertEquals(List.of(
                Map.of("@type", "Offer", "name", "Hourly", "priceSpecification", Map.of("@type",
                        "UnitPriceSpecification", "price", "40", "priceCurrency", "USD", "unitText", "hour")),
                Map.of("@type", "Offer", "name", "Box", "price", "12", "priceCurrency", "USD")), service.get("offers"));
        assertEquals(ref("https://cafe.example/#organization"), service.get("provider"));

        // The nameless person is dropped, leaving one Person linked to the organization through
        // worksFor.
        List<Map<String, Object>> team = graph(SITE, "/team");
        assertEquals(1, team.stream().filter(n -> "Person".equals(n.get("@type"))).count());
        assertEquals("Roaster", node(team, "Person").get("jobTitle"));
        assertEquals(ref("https://cafe.example/#organization"), node(team, "Person").get("worksFor"));
    }

    @Test
    void faqPageListsItsCompleteQuestions() {
        // The question without an answer is dropped, so mainEntity holds a single Question.
        Map<String, Object> page = node(graph(SITE, "/faq"), "FAQPage");
        assertEquals(List.of(Map.of("@type", "Question", "name", "Oat milk?",
                "acceptedAnswer", Map.of("@type", "Answer", "text", "Always."))), page.get("mainEntity"));
    }

    @Test
    void localBusinessKeepsItsAliasAndFallsBackToThePage() {
        // The node keeps the declared type CafeOrCoffeeShop. Name and description fall back to the
        // page's title and description because the schema gives none. The address becomes a
        // PostalAddress and the single openingHours string a one-item list.
        Map<String, Object> cafe = node(graph(SITE, "/visit"), "CafeOrCoffeeShop");
        assertEquals("Visit", cafe.get("name"));
        assertEquals("Find us", cafe.get("description"));
        assertEquals("+52 55 1234", cafe.get("telephone"));
        assertEquals(Map.of("@type", "PostalAddress", "streetAddress", "Calle 5", "postalCode", "06700"),
                cafe.get("address"));
        assertEquals(List.of("Mo-Fr 07:00-19:00"), cafe.get("openingHours"));
        assertEquals(ref("https://cafe.example/visit#webpage"), cafe.get("mainEntityOfPage"));
        assertEquals(ref("https://cafe.example/#organization"), cafe.get("parentOrganization"));
    }

    @Test
    void softwareApplicationOnlyOnHomePages() {
        // /es is the Spanish home page and still gets the SoftwareApplication node, named after
        // org.name and priced from software.price in USD. /about is not a home page and gets none.
        Map<String, Object> app = node(graph(SITE, "/es"), "SoftwareApplication");
        assertEquals("Cafe Org", app.get("name"));
        assertEquals(Map.of("@type", "Offer", "price", "0", "priceCurrency", "USD"), app.get("offers"));
        assertTrue(graph(SITE, "/about").stream().noneMatch(n -> "SoftwareApplication".equals(n.get("@type"))));
    }

    @Test
    void geoAddsSearchActionAndSpeakable() {
        // With geo on, a search.url that already has a query gets &q={search_term_string}
        // appended. geo.speakable becomes a one-selector SpeakableSpecification on the WebPage.
        ExampleSite geo = site("""
                settings: {geo.enabled: true, search.url: "/find?x=1", geo.speakable: ".lead"}
                pages: [{paths: {en: /about}, title: About}]
                """);
        List<Map<String, Object>> graph = graph(geo, "/about");
        assertEquals(Map.of("@type", "EntryPoint", "urlTemplate", "https://cafe.example/find?x=1&q={search_term_string}"),
                ((Map<?, ?>) graph.get(0).get("potentialAction")).get("target"));
        assertEquals(Map.of("@type", "SpeakableSpecification", "cssSelector", List.of(".lead")),
                node(graph, "WebPage").get("speakable"));
    }

    @Test
    void rendersNothingForPreviewsNoindexPagesOrWhenSwitchedOff() {
        HeadContext about = SITE.headContext("/about", "http://127.0.0.1");
        // /about's context is copied with its sixth component set to true, the preview case named
        // in the test, and must render an empty string. A noindex page and a site with
        // jsonld.enabled false must render an empty string too.
        assertEquals("", render(SITE, new HeadContext(about.site(), about.page(), about.canonical(),
                about.origin(), about.locale(), true, false)));
        assertEquals("", render(SITE, SITE.headContext("/hidden", "http://127.0.0.1")));
        ExampleSite off = site("settings: {jsonld.enabled: false}\npages: [{paths: {en: /about}}]\n");
        assertEquals("", render(off, off.headContext("/about", "http://127.0.0.1")));
    }
}
