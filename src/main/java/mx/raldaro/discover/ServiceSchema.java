/*
 * Turns a page's config block into at most one node of a service-like type. The name falls back to
 * the page title; when both are missing or blank, nothing is emitted. Offers are built from config
 * entries that carry a price. The node links by id reference to the page node and, when the site
 * has an organization, to that organization as provider.
 */
package mx.raldaro.discover;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.spi.model.HeadContext;

/**
 * {@code Service} (or the {@code @type} configured under {@code type}): the thing offered, with
 * its offers, linked to the page and, when the site has one, to the organization as provider.
 */
final class ServiceSchema implements SchemaType {

	@Override
	public String key() {
		return "Service";
	}

	@Override
	public List<Map<String, Object>> nodes(HeadContext ctx, SchemaContext sc) {
		Map<String, Object> cfg = sc.pageConfig();
		// A config name takes priority over the page title.
		String name = Schemas.str(cfg, "name", ctx.page().title());
		// An empty list means this type adds no node for the page.
		if (name == null || name.isBlank()) return List.of();

		// The configured type string replaces Service as the @type, so one class serves any
		// service-like type.
		Map<String, Object> node = Ld.node(Schemas.str(cfg, "type", "Service"), null);
		Ld.put(node, "name", name);
		Ld.put(node, "description", Schemas.str(cfg, "description", ctx.page().description()));
		Ld.put(node, "serviceType", Schemas.str(cfg, "serviceType"));
		Ld.putList(node, "areaServed", Schemas.strings(cfg, "areaServed"));

		List<Map<String, Object>> offers = offers(cfg);
		// The offers key is omitted entirely rather than written as an empty array.
		if (!offers.isEmpty()) node.put("offers", offers);

		Ld.ref(node, "mainEntityOfPage", sc.webpageId());
		// provider is only referenced when the context says an organization node exists to point
		// at.
		if (sc.hasOrg()) Ld.ref(node, "provider", sc.organizationId());
		return List.of(node);
	}

	/** {@code offers.*} as {@code Offer} nodes; entries without a price are skipped. */
	private static List<Map<String, Object>> offers(Map<String, Object> cfg) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> raw : Schemas.maps(cfg, "offers")) {
			String price = Schemas.str(raw, "price");
			// An offer without a price is dropped whole, even when it has a name.
			if (price == null) continue;
			// Currency defaults to USD when the entry gives none.
			String currency = Schemas.str(raw, "currency", "USD");
			String unit = Schemas.str(raw, "unit");

			// LinkedHashMap keeps @type first and preserves insertion order in the output.
			Map<String, Object> offer = new LinkedHashMap<>();
			offer.put("@type", "Offer");
			Ld.put(offer, "name", Schemas.str(raw, "name"));
			// Example: price "40" with unit "hour" yields a priceSpecification holding price 40,
			// USD and unitText hour, with no top-level price on the offer.
			if (unit != null) {
				// A unit moves the price into a UnitPriceSpecification carrying it as unitText.
				Map<String, Object> spec = new LinkedHashMap<>();
				spec.put("@type", "UnitPriceSpecification");
				spec.put("price", price);
				spec.put("priceCurrency", currency);
				spec.put("unitText", unit);
				offer.put("priceSpecification", spec);
			} else {
				offer.put("price", price);
				offer.put("priceCurrency", currency);
			}
			out.add(offer);
		}
		return out;
	}
}
