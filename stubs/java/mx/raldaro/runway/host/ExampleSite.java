/*
 * Stand-in for the host CMS's site services, for the example host and the tests: one site read
 * from a YAML site file, served as PluginSettings, ContentCatalogView, Messages and Sites. It also
 * builds the HeadContext and PageView the host hands its plug-ins for a page path.
 */
package mx.raldaro.runway.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.HeadContext;
import mx.raldaro.runway.spi.model.LocalizedUrl;
import mx.raldaro.runway.spi.model.Page;
import mx.raldaro.runway.spi.model.PageView;
import mx.raldaro.runway.spi.model.Provenance;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.spi.service.ContentCatalogView;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.Sites;

import tools.jackson.dataformat.yaml.YAMLMapper;

/**
 * One site from a site file:
 *
 * <pre>
 * id: cafe
 * displayName: Cafe
 * baseUrl: https://cafe.example
 * defaultLocale: en
 * locales: [en, es]
 * settings: {geo.enabled: true}
 * pages:
 *   - paths: {en: /menu, es: /es/menu}
 *     title: Menu
 *     description: What we serve
 *     html: &lt;h1&gt;Menu&lt;/h1&gt;
 *     updatedAt: 2026-11-02T10:00:00Z
 * </pre>
 *
 * A page may also give {@code noindex}, {@code author}, {@code publishedAt} and a
 * {@code canonical} url.
 */
public final class ExampleSite implements PluginSettings, ContentCatalogView, Messages, Sites {

    private final SiteView view;
    private final Map<String, Object> settings;
    private final List<Map<String, Object>> pages;

    @SuppressWarnings("unchecked")
    private ExampleSite(Map<String, Object> file) {
        List<Locale> locales = new ArrayList<>();
        for (Object tag : (List<Object>) file.getOrDefault("locales", List.of())) {
            locales.add(Locale.forLanguageTag(tag.toString()));
        }
        Locale defaultLocale = Locale.forLanguageTag(String.valueOf(file.getOrDefault("defaultLocale", "en")));
        this.view = new SiteView(String.valueOf(file.get("id")), (String) file.get("displayName"),
                (String) file.get("baseUrl"), defaultLocale, locales.isEmpty() ? List.of(defaultLocale) : locales);
        this.settings = (Map<String, Object>) file.getOrDefault("settings", Map.of());
        this.pages = (List<Map<String, Object>>) file.getOrDefault("pages", List.of());
    }

    /** The site described by a site file's YAML text. */
    @SuppressWarnings("unchecked")
    public static ExampleSite parse(String yaml) {
        return new ExampleSite(YAMLMapper.builder().build().readValue(yaml, Map.class));
    }

    public static ExampleSite read(Path file) throws IOException {
        return parse(Files.readString(file));
    }

    public SiteView view() {
        return view;
    }

    @Override
    public Site site(String siteId) {
        return new Site(ownSite(siteId) ? settings : Map.of());
    }

    @Override
    public List<CatalogEntry> entries(String siteId) {
        if (!ownSite(siteId)) {
            return List.of();
        }
        List<CatalogEntry> out = new ArrayList<>();
        for (Map<String, Object> page : pages) {
            String defaultPath = defaultPath(page);
            List<LocalizedUrl> urls = new ArrayList<>();
            paths(page).forEach((tag, path) -> urls.add(new LocalizedUrl(Locale.forLanguageTag(tag), path,
                    page.get("canonical") == null ? path : page.get("canonical").toString())));
            out.add(new CatalogEntry(view.id() + ":" + defaultPath,
                    new CatalogEntry.Ref(defaultPath, paths(page), instant(page, "updatedAt"), noindex(page)),
                    urls));
        }
        return out;
    }

    @Override
    public String console(String code, String fallback, Object... args) {
        return MessageFormat.format(fallback, args);
    }

    @Override
    public Optional<SiteView> byId(String siteId) {
        return ownSite(siteId) ? Optional.of(view) : Optional.empty();
    }

    /** The render context of the page at {@code path}, or null when no page has that path. */
    public HeadContext headContext(String path, String origin) {
        Map<String, Object> page = pageAt(path);
        if (page == null) {
            return null;
        }
        Locale locale = view.defaultLocale();
        for (Map.Entry<String, String> localized : paths(page).entrySet()) {
            if (localized.getValue().equals(path)) locale = Locale.forLanguageTag(localized.getKey());
        }
        return new HeadContext(view, page(page), canonical(page, path), origin, locale, false, noindex(page));
    }

    /** The page at {@code path} as quality checks see it, or null when no page has that path. */
    public PageView pageView(String path) {
        Map<String, Object> page = pageAt(path);
        return page == null ? null : new PageView(view, canonical(page, path), (String) page.get("html"), page(page));
    }

    /** Ids are lower-case letters, digits and dashes; anything else is malformed. */
    private boolean ownSite(String siteId) {
        if (siteId == null || !siteId.matches("[a-z0-9][a-z0-9-]*")) {
            throw new IllegalArgumentException("malformed site id: " + siteId);
        }
        return siteId.equals(view.id());
    }

    private Map<String, Object> pageAt(String path) {
        for (Map<String, Object> page : pages) {
            if (paths(page).containsValue(path)) return page;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> paths(Map<String, Object> page) {
        Map<String, String> out = new LinkedHashMap<>();
        ((Map<String, Object>) page.getOrDefault("paths", Map.of())).forEach((tag, path) -> out.put(tag, path.toString()));
        return out;
    }

    private String defaultPath(Map<String, Object> page) {
        Map<String, String> paths = paths(page);
        return paths.getOrDefault(view.defaultLocale().toLanguageTag(), paths.values().iterator().next());
    }

    /**
     * The page's absolute canonical url: its own canonical when it names one, else its url. A
     * root-relative one is joined to the base url as the plug-in does, trimmed, one trailing slash dropped.
     */
    private String canonical(Map<String, Object> page, String path) {
        String canonical = page.get("canonical") == null ? path : page.get("canonical").toString();
        String base = view.baseUrl() == null ? null : view.baseUrl().trim().replaceFirst("/$", "");
        return canonical.startsWith("/") && base != null ? base + canonical : canonical;
    }

    private static Page page(Map<String, Object> page) {
        return new Page((String) page.get("title"), (String) page.get("description"), noindex(page),
                new Provenance(instant(page, "publishedAt"), instant(page, "updatedAt"), (String) page.get("author")));
    }

    private static boolean noindex(Map<String, Object> page) {
        return Boolean.TRUE.equals(page.get("noindex"));
    }

    private static Instant instant(Map<String, Object> page, String key) {
        return page.get(key) == null ? null : Instant.parse(page.get(key).toString());
    }
}
