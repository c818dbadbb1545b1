package mx.raldaro.discover;

import java.util.Locale;
import java.util.Map;

/**
 * The per-page facts a {@link SchemaType} node needs that are not page fields: the
 * resolved URLs and node ids it points at, the page's own config block, and the
 * resolved locale.
 */
record SchemaContext(
	String base,
	String canonical,
	String path,
	boolean home,
	boolean hasOrg,
	String websiteId,
	String webpageId,
	String organizationId,
	Map<String, Object> pageConfig,
	Locale locale) {
}
