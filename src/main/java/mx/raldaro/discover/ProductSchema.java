/*
 * Builds at most one Product node for a page from its page configuration. It falls back to the
 * page title and description where those fields are missing, and it nests an Offer only when a
 * price is configured.
 */
package mx.raldaro.discover;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.spi.model.HeadContext;

/**
 * Baut den schema.org-Product-Knoten eines Seiten-Views fuer den Token
 * {@code Product} (pure, side-effect-frei). Verweist per {@code mainEntityOfPage}
 * auf den WebPage-Knoten und, falls vorhanden, per {@code brand} auf die Organisation.
 */
final class ProductSchema implements SchemaType {
    @Override public String key() { return "Product"; }

    @Override
    public List<Map<String, Object>> nodes(HeadContext ctx, SchemaContext sc) {
        Map<String, Object> cfg = sc.pageConfig();
        // The page title is the fallback when name is absent, and the blank check below covers
        // both sources.
        String name = Schemas.str(cfg, "name", ctx.page().title());
        if (name == null || name.isBlank()) return List.of(); // ohne Namen kein Produkt
        Map<String, Object> product = Ld.node("Product", null);
        Ld.put(product, "name", name);
        Ld.put(product, "description", Schemas.str(cfg, "description", ctx.page().description()));
        Ld.putList(product, "image", Schemas.absolute(Schemas.strings(cfg, "image"), sc.base()));
        Ld.put(product, "sku", Schemas.str(cfg, "sku"));
        // This reference is written unconditionally, unlike brand, which needs an organization.
        Ld.ref(product, "mainEntityOfPage", sc.webpageId());
        if (sc.hasOrg()) Ld.ref(product, "brand", sc.organizationId());

        // Offer, nur verschachtelt unter "offers" und nur wenn ein price gepflegt ist;
        // url ist die kanonische URL der Seite.
        String price = Schemas.str(cfg, "price");
        if (price != null) {
            Map<String, Object> offer = new LinkedHashMap<>();
            offer.put("@type", "Offer");
            // The price stays the configured string; no number parsing takes place.
            offer.put("price", price);
            // The currency defaults to USD when none is set.
            offer.put("priceCurrency", Schemas.str(cfg, "currency", "USD"));
            String availability = Schemas.str(cfg, "availability");
            if (availability != null) {
                // A short name such as InStock is prefixed with the schema.org vocabulary base; a
                // value that already starts with http is kept as it is.
                offer.put("availability", availability.startsWith("http") ? availability : "https://schema.org/" + availability);
            }
            offer.put("url", sc.canonical());
            // The offer is a plain map with its @type set directly, not built through Ld.node.
            product.put("offers", offer);
        }
        return List.of(product);
    }
}
