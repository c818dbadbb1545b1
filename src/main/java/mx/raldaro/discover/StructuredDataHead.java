/*
 * Builds the schema.org JSON-LD script for a page's head from per-site plugin settings and the
 * page context. `render` first checks whether it should emit anything. It then derives a base
 * origin, an absolute canonical URL and a site-relative path, which every node id and many
 * branches depend on. It collects node maps into one ordered graph: site, organization, page, the
 * primary block's detail, software, further blocks, then breadcrumbs. Helpers and the injected
 * `SchemaType` beans mutate these maps or append to the graph before `Ld.script` serializes it.
 * The page map is changed after it is added to the graph, so the list must hold that same instance
 * until serialization.
 */
package mx.raldaro.discover;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.spi.HeadContributor;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.HeadContext;
import mx.raldaro.runway.spi.service.PluginSettings;

/**
 * Composes the page's JSON-LD graph (schema.org): the {@code WebSite} (+ {@code SearchAction} when
 * {@code geo} is on and a search URL is configured), the {@code Organization} when an {@code org.name} is
 * configured, the page node (typed via {@link PageTypes}), per-block detail delegated to the resolved
 * {@link SchemaType} beans, a {@code SoftwareApplication} on the home page when {@code software.enabled},
 * and a {@code BreadcrumbList} under {@code jsonld.breadcrumbs}. Nodes reference one another via
 * {@code @id}. Renders nothing for previews, noindex pages, pages without a canonical URL, or when
 * {@code jsonld.enabled} is off.
 */
public class StructuredDataHead implements HeadContributor {

    /**
     * Also the prefix of `key()`, giving "discoverability/structured-data".
     */
    static final String PLUGIN_ID = "discoverability";

    /** Common content/navigation elements declared speakable by default. */
    private static final List<String> DEFAULT_SPEAKABLE = List.of("h1", "main");

    /**
     * Read on every render, so a site's settings are looked up again for each page.
     */
    private final PluginSettings settings;
    /** The resolved {@link SchemaType}s by type key. */
    private final Map<String, SchemaType> types;

    public StructuredDataHead(PluginSettings settings, Map<String, SchemaType> types) {
        this.settings = settings;
        // A null map is replaced by an empty one, so later `types.get` calls never run on a null
        // map.
        this.types = types == null ? Map.of() : types;
    }

    @Override
    public String key() {
        return PLUGIN_ID + "/structured-data";
    }

    @Override
    public String render(HeadContext ctx) {
        // Checked before any settings lookup, so previews and noindex pages cost nothing.
        if (ctx.preview() || ctx.noindex()) {
            return "";
        }
        Map<String, Object> cfg = settings.site(ctx.site().id()).values();
        if (!SiteConfig.bool(cfg, "jsonld.enabled", true)) {
            return "";
        }
        // Every node id and the page URL are derived from the canonical URL, so without it no
        // graph can be built.
        String canonical = ctx.canonical();
        if (canonical == null || canonical.isBlank()) {
            return "";
        }
        String base = baseFor(ctx, canonical);
        String absoluteCanonical = absolute(canonical, base);
        // Null when no origin could be found. This later suppresses breadcrumbs, whose Home item
        // needs base + "/".
        String siteUrl = base.isBlank() ? null : base + "/";
        String path = pathOf(base, absoluteCanonical);
        boolean geo = SiteConfig.bool(cfg, "geo.enabled", false);

        List<Map<String, Object>> graph = new ArrayList<>();

        // ---- global nodes ----
        // WebSite (+ SearchAction when geo is on).
        Map<String, Object> website = Ld.node("WebSite", Ld.websiteId(base));
        Ld.put(website, "url", siteUrl);
        Ld.put(website, "name", ctx.site().displayName());
        Ld.put(website, "inLanguage", ctx.locale().toLanguageTag());
        // The search template is resolved against base, so a blank base also suppresses the
        // SearchAction.
        if (geo && !base.isBlank()) {
            String search = SiteConfig.str(cfg, "search.url", "");
            if (!search.isBlank()) {
                website.put("potentialAction", searchAction(base, search));
            }
        }
        graph.add(website);

        String orgName = SiteConfig.str(cfg, "org.name", "");
        // This one flag gates the Organization node, the page and software `publisher` references
        // and the organization id in `SchemaContext`. Those references therefore only point at a
        // node that is actually emitted.
        boolean hasOrg = !orgName.isBlank();
        if (hasOrg) {
            Map<String, Object> org = Ld.node("Organization", Ld.organizationId(base));
            Ld.put(org, "name", orgName);
            Ld.put(org, "url", siteUrl);
            Ld.put(org, "logo", absolutize(SiteConfig.str(cfg, "org.logo", ""), base));
            Ld.putList(org, "sameAs", SiteConfig.list(cfg, "org.sameas"));
            graph.add(org);
        }

        // ---- page node, typed by the configured block ----
        PageTypes.Description described = PageTypes.describe(cfg, path, types);
        String type = described.type();
        Map<String, Object> page = Ld.node(type, Ld.webpageId(absoluteCanonical));
        Ld.put(page, "url", absoluteCanonical);
        // Article nodes carry the title as `headline`; every other page type uses `name`.
        Ld.put(page, "Article".equals(type) ? "headline" : "name", ctx.page().title());
        Ld.put(page, "description", ctx.page().description());
        Ld.put(page, "inLanguage", ctx.locale().toLanguageTag());
        // Points at the same id the WebSite node was created with, which links the two nodes in
        // the graph.
        Ld.ref(page, "isPartOf", Ld.websiteId(base));
        if (hasOrg) {
            Ld.ref(page, "publisher", Ld.organizationId(base));
        }

        // Speakable selectors when geo is on; the defaults apply when none are configured.
        if (geo) {
            // An empty configured list falls back to the h1/main defaults rather than emitting an
            // empty selector list.
            List<String> selectors = SiteConfig.list(cfg, "geo.speakable");
            if (selectors.isEmpty()) {
                selectors = DEFAULT_SPEAKABLE;
            }
            Map<String, Object> speakable = new LinkedHashMap<>();
            speakable.put("@type", "SpeakableSpecification");
            speakable.put("cssSelector", selectors);
            page.put("speakable", speakable);
        }
        // Added before the SchemaType runs, so any nodes `describePage` appends come after the
        // page node. Its in-place edits still reach the output.
        graph.add(page);

        // ---- per-type detail of the primary block ----
        // The page's SchemaType fills in the page node and may add further nodes to the graph.
        if (described.pageBlock() != null) {
            // Looks up the bean under the page node's type key. It receives the live page map and
            // graph to fill in.
            types.get(type).describePage(page, ctx,
                    schemaContext(ctx, base, absoluteCanonical, path, hasOrg, described.pageBlock()), graph);
        }

        // ---- software application (home page only) ----
        if (SiteConfig.bool(cfg, "software.enabled", false) && isHome(path, ctx)) {
            // Placed after the primary block's nodes and before the additional blocks, which fixes
            // the graph order.
            graph.add(softwareApplication(cfg, base, siteUrl, absoluteCanonical, orgName, hasOrg, ctx));
        }

        // ---- page blocks beyond the primary ----
        // Each is delegated to its SchemaType and its nodes appended in order.
        appendTypedNodes(ctx, described.added(), base, absoluteCanonical, path, hasOrg, graph);

        // ---- breadcrumbs ----
        if (SiteConfig.bool(cfg, "jsonld.breadcrumbs", true) && siteUrl != null) {
            Map<String, Object> crumbs = breadcrumbs(base, absoluteCanonical, path, ctx.page().title(),
                    collectionParent(cfg, path, ctx));
            if (crumbs != null) {
                graph.add(crumbs);
                // The page map is already in the graph, so adding the reference now still appears
                // in the serialized output. It reuses the id built in `breadcrumbs`.
                Ld.ref(page, "breadcrumb", (String) crumbs.get("@id"));
            }
        }

        return Ld.script(graph);
    }

    /**
     * The {@code SoftwareApplication} node for the home page, with name, url and description falling back
     * to the organization, site and page values when not configured, an {@code Offer} when a price is set,
     * and the {@code Organization} as publisher when present.
     */
    private static Map<String, Object> softwareApplication(Map<String, Object> cfg, String base, String siteUrl,
                                                           String canonical, String orgName, boolean hasOrg, HeadContext ctx) {
        Map<String, Object> app = Ld.node("SoftwareApplication", Ld.softwareId(base));
        String name = SiteConfig.str(cfg, "software.name", "");
        if (name.isBlank()) {
            // Name falls back from `software.name` to `org.name` to the site's display name.
            name = orgName.isBlank() ? ctx.site().displayName() : orgName;
        }
        Ld.put(app, "name", name);
        String url = SiteConfig.str(cfg, "software.url", "");
        // URL precedence is `software.url`, then the site URL, then the canonical URL when no base
        // is known.
        Ld.put(app, "url", !url.isBlank() ? url : siteUrl != null ? siteUrl : canonical);
        Ld.put(app, "applicationCategory", SiteConfig.str(cfg, "software.category", ""));
        Ld.put(app, "operatingSystem", SiteConfig.str(cfg, "software.os", "Web"));
        String description = SiteConfig.str(cfg, "software.description", "");
        Ld.put(app, "description", description.isBlank() ? ctx.page().description() : description);
        Ld.put(app, "inLanguage", ctx.locale().toLanguageTag());
        Ld.put(app, "license", SiteConfig.str(cfg, "software.license", ""));
        Ld.put(app, "screenshot", SiteConfig.str(cfg, "software.screenshot", ""));
        // The price is passed through as the configured string, and the Offer is only added when
        // it is non-blank.
        String price = SiteConfig.str(cfg, "software.price", "");
        if (!price.isBlank()) {
            Map<String, Object> offer = new LinkedHashMap<>();
            offer.put("@type", "Offer");
            offer.put("price", price);
            offer.put("priceCurrency", SiteConfig.str(cfg, "software.currency", "USD"));
            app.put("offers", offer);
        }
        if (hasOrg) {
            Ld.ref(app, "publisher", Ld.organizationId(base));
        }
        return app;
    }

    /**
     * Fold each page {@code block}'s typed detail into the graph in order, delegating to the block's
     * resolved {@link SchemaType} ({@code block.type} → {@link #types}). Null and empty nodes are skipped.
     */
    private void appendTypedNodes(HeadContext ctx, List<Map<String, Object>> blocks, String base,
                                  String absoluteCanonical, String path, boolean hasOrg,
                                  List<Map<String, Object>> graph) {
        for (Map<String, Object> block : blocks) {
            // A block without a `type` key is looked up under "".
            SchemaType type = types.get(Schemas.str(block, "type", ""));
            List<Map<String, Object>> nodes = type.nodes(ctx,
                    schemaContext(ctx, base, absoluteCanonical, path, hasOrg, block));
            // A null result skips the block. Empty maps inside the list are dropped individually
            // below.
            if (nodes == null) {
                continue;
            }
            for (Map<String, Object> node : nodes) {
                if (node != null && !node.isEmpty()) {
                    graph.add(node);
                }
            }
        }
    }

    /** The shared composition/resolution reference a {@link SchemaType} builds its entities against. */
    private static SchemaContext schemaContext(HeadContext ctx, String base, String absoluteCanonical,
                                               String path, boolean hasOrg, Map<String, Object> block) {
        // Every SchemaType gets the same site and page ids as the core nodes, so its references
        // resolve within this graph. The organization id is null when no Organization node exists.
        return new SchemaContext(base, absoluteCanonical, path, isHome(path, ctx), hasOrg,
                Ld.websiteId(base), Ld.webpageId(absoluteCanonical),
                hasOrg ? Ld.organizationId(base) : null, block, ctx.locale());
    }

    /** Resolve a site-relative path to an absolute URL against {@code base} (URLs pass through). */
    private static String absolutize(String url, String base) {
        // Only root-relative paths are prefixed. Null, blank and absolute values are returned
        // unchanged.
        return url != null && url.startsWith("/") && !base.isBlank() ? base + url : url;
    }

    /** The page's site-relative path, derived by stripping the origin; the URL itself if it has another origin. */
    static String pathOf(String base, String absoluteCanonical) {
        // When no base is known, the canonical URL's own origin is used.
        String origin = base != null && !base.isBlank() ? base : Ld.origin(absoluteCanonical);
        if (!origin.isBlank() && absoluteCanonical.startsWith(origin)) {
            String p = absoluteCanonical.substring(origin.length());
            return p.isEmpty() ? "/" : p;
        }
        // A foreign-origin URL is returned whole. It does not start with "/", so `breadcrumbs`
        // returns null for it.
        return absoluteCanonical;
    }

    /**
     * Whether the page is a home page: the site root, or a single path segment naming one of the site's
     * non-default locales (by language or language tag).
     */
    private static boolean isHome(String path, HeadContext ctx) {
        // "/fr/" becomes "/fr", while "/" is left intact by the length check.
        String p = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        if (p.isEmpty() || p.equals("/")) {
            return true;
        }
        // Only a single segment can match. "fr/docs" never equals a language, so such pages are
        // not home pages.
        String seg = p.startsWith("/") ? p.substring(1) : p;
        Locale def = ctx.site().defaultLocale();
        for (Locale l : ctx.site().locales()) {
            // The default locale is skipped because its home page is the root path, already
            // matched above.
            if (l.equals(def)) {
                continue;
            }
            // With a locale pt-BR, both "pt" and "pt-BR" match, case-insensitively.
            if (seg.equalsIgnoreCase(l.getLanguage()) || seg.equalsIgnoreCase(l.toLanguageTag())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Base precedence is the site's configured base URL, then the request origin, then the
     * canonical URL's origin. One trailing slash is removed so that base + "/path" never doubles
     * it.
     */
    static String baseFor(HeadContext ctx, String canonical) {
        String configured = ctx.site().baseUrl();
        String b;
        if (configured != null && !configured.isBlank()) {
            b = configured.trim();
        } else if (!ctx.origin().isBlank()) {
            b = ctx.origin().trim();
        } else {
            b = Ld.origin(canonical);
        }
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }

    static String absolute(String canonical, String base) {
        // Only root-relative URLs are prefixed. Protocol-relative "//host/x" and absolute URLs
        // pass through.
        return canonical.startsWith("/") && !canonical.startsWith("//") ? base + canonical : canonical;
    }

    /** WebSite SearchAction with the site-search template ({@code {query}} → {@code {search_term_string}}). */
    private static Map<String, Object> searchAction(String base, String search) {
        String template = search.startsWith("http") ? search : base + (search.startsWith("/") ? "" : "/") + search;
        if (template.contains("{query}")) {
            template = template.replace("{query}", "{search_term_string}");
        } else if (!template.contains("{search_term_string}")) {
            // The `q` parameter is appended with "&" when the template already has a query string,
            // otherwise with "?".
            template = template + (template.contains("?") ? "&" : "?") + "q={search_term_string}";
        }
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("@type", "SearchAction");
        Map<String, Object> target = new LinkedHashMap<>();
        target.put("@type", "EntryPoint");
        target.put("urlTemplate", template);
        action.put("target", target);
        // Names the placeholder used in the URL template, which is why every template branch above
        // ends up containing `{search_term_string}`.
        action.put("query-input", "required name=search_term_string");
        return action;
    }

    /**
     * The page's {@code BreadcrumbList}: Home → the block's configured parent (when set) → the page, each
     * positioned 1..n; intermediate path segments are omitted. Returns null for the root path or a path
     * not starting with {@code /}.
     */
    private static Map<String, Object> breadcrumbs(String base, String absoluteCanonical, String path,
                                                   String pageTitle, Map<String, Object> parent) {
        // A null return tells `render` to add no BreadcrumbList and no `breadcrumb` reference.
        if (path.isBlank() || path.equals("/") || !path.startsWith("/")) {
            return null;
        }
        List<Map<String, Object>> items = new ArrayList<>();
        int position = 1;
        // Positions are 1 (Home), 2 (parent) and 3 (page) when a parent is set, otherwise the page
        // is 2.
        items.add(listItem(position++, "Home", base + "/"));
        if (parent != null) {
            String parentUrl = Schemas.str(parent, "url");
            // A root-relative parent URL such as "/docs" becomes base + "/docs". Other URLs are
            // kept as configured.
            items.add(listItem(position++, Schemas.str(parent, "name"),
                    parentUrl != null && parentUrl.startsWith("/") ? base + parentUrl : parentUrl));
        }
        // A blank or null title falls back to the raw path, so the last item always has a name.
        items.add(listItem(position, pageTitle != null && !pageTitle.isBlank() ? pageTitle : path, absoluteCanonical));
        // `render` reads this "#breadcrumb" id back to link the page node to the list.
        Map<String, Object> list = Ld.node("BreadcrumbList", absoluteCanonical + "#breadcrumb");
        list.put("itemListElement", items);
        return list;
    }

    private static Map<String, Object> listItem(int position, String name, String item) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("@type", "ListItem");
        node.put("position", position);
        Ld.put(node, "name", name);
        Ld.put(node, "item", item);
        return node;
    }

    /**
     * The breadcrumb parent to inject: the first of the page's configured blocks carrying a
     * {@code breadcrumb} map with both {@code name} and {@code url}.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> collectionParent(Map<String, Object> cfg, String path, HeadContext ctx) {
        // Scans only the blocks configured for this path's entry. The first qualifying breadcrumb
        // map wins.
        for (Map<String, Object> block : PageSchemaConfig.blocks(PageTypes.entry(cfg, path))) {
            // The pattern check skips non-map `breadcrumb` values instead of failing the cast.
            if (block.get("breadcrumb") instanceof Map<?, ?> raw) {
                Map<String, Object> breadcrumb = (Map<String, Object>) raw;
                if (Schemas.str(breadcrumb, "name") != null && Schemas.str(breadcrumb, "url") != null) {
                    return breadcrumb;
                }
            }
        }
        return null;
    }

    @Override
    public Capabilities capabilities() {
        return Capabilities.of("head.structured-data", "head.per-locale", "head.geo");
    }

    @Override
    public List<String> headInputs(String siteId) {
        // The same single input is returned for every site; `siteId` is not consulted.
        return List.of("plugins/discoverability.yml");
    }
}
