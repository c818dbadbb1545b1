/*
 * Contract each schema.org family implements for a page's structured-data graph. nodes returns the
 * entity nodes a type adds. describesPage, describePage and gap are optional hooks whose defaults
 * contribute nothing beyond those nodes. SchemaContext supplies the resolved URLs, node ids, page
 * config and locale that implementations read rather than recompute.
 */
package mx.raldaro.discover;

import java.util.List;
import java.util.Map;

import mx.raldaro.runway.spi.model.HeadContext;

/**
 * One schema.org graph family a page can be described with.
 *
 * <p>A type owns what it {@linkplain #nodes(HeadContext, SchemaContext) emits} and,
 * optionally, how it describes the page itself.
 */
interface SchemaType {

	/** The {@code @type} this type is identified by. */
	String key();

	/**
	 * The graph nodes this type emits. An empty list is valid &mdash;
	 * {@link SimplePageType} emits none.
	 */
	List<Map<String, Object>> nodes(HeadContext ctx, SchemaContext sc);

	/**
	 * Whether this type describes the page itself. Defaults to {@code false}.
	 */
	default boolean describesPage(String token) {
		// SimplePageType overrides this to return true for every token.
		return false;
	}

	/**
	 * Enrich the {@code WebPage} node for this type, adding any sub-entity nodes to
	 * {@code graph}. Does nothing by default.
	 */
	default void describePage(
		Map<String, Object> page, HeadContext ctx, SchemaContext sc, List<Map<String, Object>> graph) {
	}

	/**
	 * Something the block is missing that this type expects, or {@code null} (the default) when
	 * nothing is missing.
	 *
	 * @param token the block's {@code type} token
	 * @param block the block to check
	 */
	default Gap gap(String token, Map<String, Object> block) {
		// A null return is the only "nothing missing" signal, so callers must test for a non-null
		// Gap rather than an empty code.
		return null;
	}

	/**
	 * One unmet expectation on a block.
	 *
	 * @param code     the kind of gap
	 * @param fallback a readable description
	 */
	record Gap(String code, String fallback) {
	}
}
