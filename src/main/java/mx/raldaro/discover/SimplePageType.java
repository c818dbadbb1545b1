/*
 * Stands for the page-level @types that add no entity of their own. nodes is always empty and
 * describesPage always true, so the page node is this type's whole contribution. Each instance
 * holds one key string as given; KEYS lists the accepted values.
 */
package mx.raldaro.discover;

import java.util.List;
import java.util.Map;

import mx.raldaro.runway.spi.model.HeadContext;

/**
 * A page whose {@code @type} describes <em>the page</em> and carries no entity of
 * its own: {@code WebPage}, {@code AboutPage}, {@code ContactPage}, {@code ItemPage}
 * and {@code SearchResultsPage}. It emits no nodes and always describes the page.
 */
final class SimplePageType implements SchemaType {

	/** The page-describing {@code @type}s. */
	static final List<String> KEYS = List.of(
		"WebPage", "AboutPage", "ContactPage", "ItemPage", "SearchResultsPage");

	private final String key;

	SimplePageType(String key) {
		this.key = key;
	}

	@Override
	public String key() {
		return key;
	}

	@Override
	public List<Map<String, Object>> nodes(HeadContext ctx, SchemaContext sc) {
		// Immutable empty list; callers must not add to it.
		return List.of();
	}

	/** A page type always describes the page. */
	@Override
	public boolean describesPage(String token) {
		// The token argument is ignored.
		return true;
	}
}
