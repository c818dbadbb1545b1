/*
 * Stand-in for the host CMS: an example host that does the host's part for one site and no more.
 * It starts DiscoverabilityConfig in a Spring Boot context (no web server of Spring's) with the
 * stand-in services of an ExampleSite, binds runway.plugin.discoverability.* from its command
 * line, and serves on 127.0.0.1 with the JDK's HttpServer: every GET route of every
 * EndpointContributor, each page with every HeadContributor's output in its <head>, and
 * /_checks, /_admin and /_publish for the checks, the admin model and the IndexNow push.
 *
 * mvn -q compile exec:java -Dexec.args="stubs/example-site.yml 8080 --runway.plugin.discoverability.robots.ai-default=disallow"
 */
package mx.raldaro.runway.host;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import mx.raldaro.discover.DiscoverAdminModel;
import mx.raldaro.discover.DiscoverabilityConfig;
import mx.raldaro.discover.IndexNowSubmitter;
import mx.raldaro.runway.spi.EndpointContributor;
import mx.raldaro.runway.spi.HeadContributor;
import mx.raldaro.runway.spi.PageQualityCheck;
import mx.raldaro.runway.spi.model.HeadContext;
import mx.raldaro.runway.spi.model.PageView;
import mx.raldaro.runway.spi.model.Route;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;

import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/** Loads the plug-in for one site and serves it on 127.0.0.1. */
public final class ExampleHost implements AutoCloseable {

    /** What the host loads: the plug-in's configuration, with property binding on. */
    @Configuration(proxyBeanMethods = false)
    @EnableConfigurationProperties
    @Import(DiscoverabilityConfig.class)
    static class PluginContext {
    }

    private final ExampleSite site;
    private final ConfigurableApplicationContext context;
    private final HttpServer server;

    private ExampleHost(ExampleSite site, ConfigurableApplicationContext context, HttpServer server) {
        this.site = site;
        this.context = context;
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        ExampleHost host = start(ExampleSite.read(Path.of(args[0])), Integer.parseInt(args[1]),
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Serving site '" + host.site.view().id() + "' on http://127.0.0.1:" + host.port());
    }

    /** Starts the plug-in for {@code site}, binding {@code args}, and serves it on {@code port} (0: any). */
    public static ExampleHost start(ExampleSite site, int port, String... args) throws IOException {
        ConfigurableApplicationContext context = new SpringApplicationBuilder(PluginContext.class)
                .web(WebApplicationType.NONE)
                .bannerMode(Banner.Mode.OFF)
                .initializers(ctx -> ctx.getBeanFactory().registerSingleton("site", site))
                .run(args);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExampleHost host = new ExampleHost(site, context, server);
        server.createContext("/", host::exchange);
        server.start();
        return host;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        context.close();
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> headers = new LinkedHashMap<>();
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
            String origin = "http://" + headers.getOrDefault("Host", "127.0.0.1:" + port());
            RouteResponse response = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), headers, origin);
            response.headers().forEach(exchange.getResponseHeaders()::set);
            boolean empty = response.body().length == 0;
            exchange.sendResponseHeaders(response.status(), empty ? -1 : response.body().length);
            if (!empty) exchange.getResponseBody().write(response.body());
        }
    }

    private RouteResponse answer(String method, String path, String query, Map<String, String> headers, String origin) {
        for (EndpointContributor endpoint : context.getBeansOfType(EndpointContributor.class).values()) {
            for (Route route : endpoint.routes()) {
                if (route.method().equals(method) && route.path().equals(path)) {
                    return endpoint.handle(new RouteRequest(site.view(), path, headers, origin));
                }
            }
        }
        String page = query != null && query.startsWith("path=")
                ? URLDecoder.decode(query.substring("path=".length()), StandardCharsets.UTF_8) : null;
        PageView view = site.pageView(page);
        if (method.equals("GET") && path.equals("/_checks") && view != null) {
            return RouteResponse.text(200, context.getBeanProvider(PageQualityCheck.class).orderedStream()
                    .flatMap(check -> check.inspect(view).stream())
                    .map(f -> f.severity() + " " + f.code() + ": " + f.message() + "\n")
                    .collect(Collectors.joining()));
        }
        if (method.equals("GET") && path.equals("/_admin")) {
            return RouteResponse.text(200, admin(site.view().id()));
        }
        if (method.equals("POST") && path.equals("/_publish") && view != null) {
            context.getBean(IndexNowSubmitter.class).published(site.view().id(), List.of(page));
            return RouteResponse.text(202, "queued " + page + "\n");
        }
        HeadContext head = method.equals("GET") ? site.headContext(path, origin) : null;
        if (head == null) {
            return RouteResponse.text(404, "not found\n");
        }
        String rendered = context.getBeanProvider(HeadContributor.class).orderedStream()
                .map(contributor -> contributor.render(head)).collect(Collectors.joining("\n"));
        String html = "<!doctype html>\n<html lang=\"" + head.locale().toLanguageTag() + "\">\n<head>\n<title>"
                + head.page().title() + "</title>\n" + rendered + "\n</head>\n<body>\n"
                + site.pageView(path).resolvedHtml() + "\n</body>\n</html>\n";
        return new RouteResponse(200, Map.of("Content-Type", "text/html; charset=utf-8"),
                html.getBytes(StandardCharsets.UTF_8));
    }

    private String admin(String siteId) {
        DiscoverAdminModel model = context.getBean(DiscoverAdminModel.class);
        StringBuilder out = new StringBuilder()
                .append("jsonldEnabled: ").append(model.jsonldEnabled(siteId)).append('\n')
                .append("jsonldType: ").append(model.jsonldType(siteId)).append('\n')
                .append("sitemapEnabled: ").append(model.sitemapEnabled(siteId)).append('\n')
                .append("geoEnabled: ").append(model.geoEnabled(siteId)).append('\n')
                .append("orgConfigured: ").append(model.orgConfigured(siteId)).append('\n')
                .append("pageCount: ").append(model.pageCount(siteId)).append('\n')
                .append("schemaProblems:\n");
        model.schemaProblems(siteId).forEach(problem -> out.append("- ").append(problem).append('\n'));
        return out.toString();
    }
}
