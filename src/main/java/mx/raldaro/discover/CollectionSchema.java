/*
 * Builds an ItemList node from the page config's items and attaches it to a collection page.
 * describePage appends each node from nodes to the graph and references its @id from the page's
 * mainEntity. gap applies the same url test to a raw config block, so the advisory fires in the
 * case where nodes would keep no item.
 */
package mx.raldaro.discover;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.spi.model.HeadContext;

/**
 * {@code ItemList} — a listing page's machine-readable members. A page
 * says what it lists with an editor-owned {@code items:} collection:
 *
 * <pre>
 * "/places:":
 *   - type: ItemList
 *     items:
 *       - {name: First place, url: /places/first-place}
 *       - {name: Second place, url: /places/second-place}
 * </pre>
 *
 * The list is a node with its own @id, referenced from the page's
 * {@code mainEntity}. An item without a url is skipped, and a page whose
 * items are all url-less publishes no ItemList and says why.
 */
final class CollectionSchema implements SchemaType {

    @Override public String key() { return "ItemList"; }

    /**
     * describePage is false for the ItemList token itself; only CollectionPage claims the page.
     */
    @Override public boolean describesPage(String token) { return "CollectionPage".equals(token); }

    @Override
    public void describePage(Map<String, Object> page, HeadContext ctx,
                             SchemaContext sc, List<Map<String, Object>> graph) {
        // nodes yields at most one list, so this adds at most one mainEntity reference.
        for (Map<String, Object> list : nodes(ctx, sc)) {
            graph.add(list);
            Ld.ref(page, "mainEntity", (String) list.get("@id"));
        }
    }

    @Override
    public SchemaType.Gap gap(String token, Map<String, Object> block) {
        // One item with a url is enough to publish; none at all says why.
        for (Map<String, Object> item : Schemas.maps(block, "items")) {
            if (Schemas.str(item, "url") != null) {
                return null;
            }
        }
        return new SchemaType.Gap("discover.gap.items",
                "{0} has no item with a url:, so no list is published.");
    }

    @Override
    public List<Map<String, Object>> nodes(HeadContext ctx, SchemaContext sc) {
        List<Map<String, Object>> items = Schemas.maps(sc.pageConfig(), "items");
        List<Map<String, Object>> members = new ArrayList<>();
        // Positions count only kept items: the items [no url, A, B] give A position 1 and B
        // position 2, with no gap.
        int position = 1;
        for (Map<String, Object> item : items) {
            String url = Schemas.str(item, "url");
            if (url == null) {
                continue; // a consumer can't follow an item without a url
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("@type", "ListItem");
            entry.put("position", position++);
            Ld.put(entry, "name", Schemas.str(item, "name"));
            // A root-relative url is prefixed with the site base, so "/places/first-place" becomes
            // base + "/places/first-place". Absolute urls and anything else pass through
            // unchanged.
            entry.put("url", url.startsWith("/") ? sc.base() + url : url);
            members.add(entry);
        }
        if (members.isEmpty()) {
            return List.of(); // a list without members states nothing
        }

        // The fixed #itemlist fragment on the canonical url gives the list one stable @id per
        // page.
        Map<String, Object> list = Ld.node("ItemList", sc.canonical() + "#itemlist");
        Ld.ref(list, "mainEntityOfPage", sc.webpageId());
        list.put("itemListElement", members);
        return List.of(list);
    }
}
