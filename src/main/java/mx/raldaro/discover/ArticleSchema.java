/*
 * Merges article fields into an editorial page node instead of adding graph nodes of its own:
 * nodes always returns an empty list, and describePage asks fields for a map built from the page's
 * schema config, with page metadata and provenance as fallbacks. When that map is empty the page
 * is left exactly as it was. Otherwise the page's name gives way to the headline and the other
 * fields.
 */
package mx.raldaro.discover;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.spi.model.HeadContext;
import mx.raldaro.runway.spi.model.Provenance;

/**
 * Editorial page types: {@code Article}, {@code BlogPosting} (the alias
 * resolves here), {@code NewsArticle}. Authors configure publish/update
 * meta and a hero image — never markup. A page without the bare minimum
 * (a headline) adds no article fields.
 */
final class ArticleSchema implements SchemaType {

    @Override public String key() { return "Article"; }

    /**
     * Every token that resolves to this type counts as a page type, so Article and both of its
     * aliases claim the page.
     */
    @Override public boolean describesPage(String token) { return true; }

    @Override
    public List<Map<String, Object>> nodes(HeadContext ctx, SchemaContext sc) {
        return List.of();
    }

    @Override
    public void describePage(Map<String, Object> page, HeadContext ctx,
                             SchemaContext sc, List<Map<String, Object>> graph) {
        Map<String, Object> fields = fields(ctx, sc);
        if (fields.isEmpty()) {
            return;
        }
        // Dropping name first leaves headline as the page's only title field. The early return
        // above keeps name on pages that get no article fields.
        page.remove("name");
        page.putAll(fields);
    }

    private static Map<String, Object> fields(HeadContext ctx, SchemaContext sc) {
        Map<String, Object> cfg = sc.pageConfig();
        // A headline in the page config wins over the page title. When both are null or blank, the
        // whole article is skipped, not just this field.
        String headline = Schemas.str(cfg, "headline", ctx.page().title());
        if (headline == null || headline.isBlank()) {
            return Map.of();
        }

        Map<String, Object> article = new LinkedHashMap<>();
        Ld.put(article, "headline", headline);
        Ld.put(article, "description", Schemas.str(cfg, "description", ctx.page().description()));

        // Image: the editor schema's hero image(s), made absolute against the site base.
        Ld.putList(article, "image", Schemas.absolute(Schemas.strings(cfg, "image"), sc.base()));

        Provenance prov = ctx.page().provenance();
        // A provenance timestamp wins and is reduced to a date. The config string is used only
        // when provenance has none, and it is passed through as written.
        Ld.put(article, "datePublished",
                isoDate(prov.publishedAt(), Schemas.str(cfg, "datePublished")));
        Ld.put(article, "dateModified",
                isoDate(prov.updatedAt(), Schemas.str(cfg, "dateModified")));
        Ld.put(article, "inLanguage", ctx.locale().toLanguageTag());

        // Provenance authorship overrides the configured author. With neither, no author object is
        // written.
        String author = prov.author() != null ? prov.author()
                : Schemas.str(cfg, "author");
        if (author != null) {
            Map<String, Object> person = new LinkedHashMap<>();
            person.put("@type", "Person");
            person.put("name", author);
            article.put("author", person);
        }
        // The publisher reference is written only when an organization exists, so it never points
        // at a node that isn't in the graph.
        if (sc.hasOrg()) {
            Ld.ref(article, "publisher", sc.organizationId());
        }
        return article;
    }

    private static String isoDate(Instant instant, String fallback) {
        if (instant == null) {
            return fallback;
        }
        // Only the UTC calendar date is kept, so an evening publish time in a zone west of UTC can
        // show the following date.
        return DateTimeFormatter.ISO_LOCAL_DATE.format(
                instant.atZone(ZoneOffset.UTC));
    }
}
