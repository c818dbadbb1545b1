/*
 * Turns a page's config block into at most one local-business node. Like ServiceSchema, the
 * block's type becomes the @type, so an alias such as CafeOrCoffeeShop stays as written. The name
 * falls back to the page title; when both are missing or blank, nothing is emitted.
 */
package mx.raldaro.discover;

import java.util.List;
import java.util.Map;

import mx.raldaro.runway.spi.model.HeadContext;

/**
 * {@code LocalBusiness} (or the {@code @type} configured under {@code type}): the place, with its
 * address, phone and opening hours, linked to the page and, when the site has one, to the
 * organization as parent.
 */
final class LocalBusinessSchema implements SchemaType {

    /** The {@code PostalAddress} fields read from the block's {@code address:} map. */
    private static final List<String> ADDRESS =
            List.of("streetAddress", "addressLocality", "postalCode", "addressCountry");

    @Override
    public String key() {
        return "LocalBusiness";
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> nodes(HeadContext ctx, SchemaContext sc) {
        Map<String, Object> cfg = sc.pageConfig();
        String name = Schemas.str(cfg, "name", ctx.page().title());
        if (name == null || name.isBlank()) return List.of();

        Map<String, Object> node = Ld.node(Schemas.str(cfg, "type", "LocalBusiness"), null);
        Ld.put(node, "name", name);
        Ld.put(node, "description", Schemas.str(cfg, "description", ctx.page().description()));
        Ld.putList(node, "image", Schemas.absolute(Schemas.strings(cfg, "image"), sc.base()));
        Ld.put(node, "telephone", Schemas.str(cfg, "telephone"));
        if (cfg.get("address") instanceof Map<?, ?> raw) {
            Map<String, Object> address = Ld.node("PostalAddress", null);
            for (String field : ADDRESS) {
                Ld.put(address, field, Schemas.str((Map<String, Object>) raw, field));
            }
            node.put("address", address);
        }
        Ld.putList(node, "openingHours", Schemas.strings(cfg, "openingHours"));
        Ld.ref(node, "mainEntityOfPage", sc.webpageId());
        if (sc.hasOrg()) Ld.ref(node, "parentOrganization", sc.organizationId());
        return List.of(node);
    }
}
