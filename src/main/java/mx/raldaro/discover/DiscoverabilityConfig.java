/*
 * Registers the plugin's Spring beans: bound settings, the structured-data head contributor, the
 * crawl and crawl-policy endpoints, the IndexNow submitter, the advisory checks and the admin
 * model. Every bean that recognizes schema tokens receives its own map from schemaTypes, so the
 * head emitter, the advisories and the admin pane resolve the same tokens. proxyBeanMethods is
 * off, so calling a bean method directly builds a new object rather than returning the container's
 * bean.
 */
package mx.raldaro.discover;

import java.util.LinkedHashMap;
import java.util.Map;

import mx.raldaro.runway.spi.EndpointContributor;
import mx.raldaro.runway.spi.HeadContributor;
import mx.raldaro.runway.spi.PageQualityCheck;
import mx.raldaro.runway.spi.service.ContentCatalogView;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.spi.service.PluginSettings;
import mx.raldaro.runway.spi.service.Sites;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

/**
 * Manual bean wiring for the discoverability plugin, including the
 * {@code runway.plugin.discoverability} settings namespace via
 * {@link DiscoverabilityProperties}.
 */
@Configuration(proxyBeanMethods = false)
public class DiscoverabilityConfig {

  // -- Settings --
  @Bean
  @ConfigurationProperties("runway.plugin.discoverability")
  public DiscoverabilityProperties discoverabilityProperties() {
    return new DiscoverabilityProperties();
  }

  // -- Head layer: structured data --
  @Bean
  @Order(150)
  public HeadContributor discoverabilityStructuredData(PluginSettings settings) {
    // The @Order value ranks this contributor among the other head contributors; it gets a
    // registry map of its own.
    return new StructuredDataHead(settings, schemaTypes());
  }

  /**
   * Every structured-data type, keyed by the @type token operators write in
   * {@code org.schema} / {@code content.schema}, aliases included. Built
   * fresh per call; one source of truth keeps the head emitter and the
   * admin advisories from disagreeing. A duplicate key fails fast.
   */
  static Map<String, SchemaType> schemaTypes() {
    // A LinkedHashMap keeps registration order, so iterating the registry follows the order of the
    // calls below.
    Map<String, SchemaType> types = new LinkedHashMap<>();
    register(types, new FaqPageSchema());
    register(types, new ProductSchema());
    // Aliases map to the same instance: "BlogPosting" and "NewsArticle" resolve to the one
    // ArticleSchema, just as "Article" does.
    register(types, new ArticleSchema(), "BlogPosting", "NewsArticle");
    register(types, new LocalBusinessSchema(), "CafeOrCoffeeShop");
    register(types, new ServiceSchema(), "ProfessionalService");
    register(types, new PersonSchema());
    register(types, new CollectionSchema(), "CollectionPage");
    // Each simple key gets its own SimplePageType. A key already taken above throws while the
    // registry is built, instead of silently replacing a type.
    for (String simple : SimplePageType.KEYS) {
      register(types, new SimplePageType(simple));
    }
    return types;
  }

  private static void register(Map<String, SchemaType> types, SchemaType type, String... aliases) {
    put(types, type.key(), type);
    for (String alias : aliases) {
      put(types, alias, type);
    }
  }

  private static void put(Map<String, SchemaType> types, String token, SchemaType type) {
    // putIfAbsent leaves the first registration in place and returns it, so any non-null result
    // means the token was already taken.
    if (types.putIfAbsent(token, type) != null) {
      throw new IllegalStateException("duplicate schema type key: " + token);
    }
  }

  // -- Crawl endpoints --
  @Bean
  public EndpointContributor discoverabilitySitemap(
      ContentCatalogView catalog, PluginSettings settings) {
    return new SitemapEndpoint(catalog, settings);
  }

  @Bean
  public EndpointContributor discoverabilityLlms(
      ContentCatalogView catalog, PluginSettings settings) {
    return new LlmsTxtEndpoint(catalog, settings);
  }

  // -- Crawl-policy endpoints (/robots.txt, IndexNow key proof) --
  @Bean
  public EndpointContributor discoverabilityRobots(
      PluginSettings settings, DiscoverabilityProperties props) {
    // The robots and key-proof endpoints also read the bound properties, not just per-site
    // settings.
    return new RobotsTxtEndpoint(settings, props);
  }

  @Bean
  public EndpointContributor discoverabilityIndexNowKey(
      PluginSettings settings, DiscoverabilityProperties props) {
    return new IndexNowKeyEndpoint(settings, props);
  }

  // -- IndexNow push --
  @Bean
  public IndexNowSubmitter discoverabilityIndexNow(
      Sites sites,
      PluginSettings settings,
      DiscoverabilityProperties props) {
    return new IndexNowSubmitter(sites, settings, props);
  }

  // -- Advisory --
  @Bean
  public PageQualityCheck discoverabilityFaqAdvisory(PluginSettings settings) {
    // Each consumer receives a distinct map built by the same method, so none can change another's
    // registry.
    return new FaqAdvisoryCheck(settings, schemaTypes());
  }

  /** The per-page-type coverage advisory. */
  @Bean
  public PageQualityCheck discoverabilityPageType(
      PluginSettings settings,
      Messages messages) {
    return new PageTypeCheck(settings, schemaTypes(), messages);
  }

  // -- Admin pane (read-only) --
  @Bean
  public DiscoverAdminModel discoverabilityAdminModel(
      PluginSettings settings,
      ContentCatalogView catalog,
      Messages messages) {
    // The admin model gets the request's Messages here, unlike its public constructor, so its
    // advisories are translated.
    return new DiscoverAdminModel(settings, catalog, schemaTypes(), messages);
  }
}
