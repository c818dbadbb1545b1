/*
 * Builds the robots text for a tenant site on every GET, from the site's config map and the
 * deployment robots properties. A non-blank custom body short-circuits everything else. Otherwise
 * handle writes the AI-crawler groups, then the catch-all `*` group, then an optional Sitemap
 * line. Each AI class's allow/disallow decision is resolved through three levels: the class key,
 * then the site-wide policy, then the deployment default. The agent list comes from
 * aiAgentsClassified, where built-in tokens come first and operator extras are deduplicated
 * against them. Every allowing group, AI or generic, carries the same parsed extra-disallow paths.
 */
package mx.raldaro.discover;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mx.raldaro.runway.spi.EndpointContributor;
import mx.raldaro.runway.spi.model.Capabilities;
import mx.raldaro.runway.spi.model.Realm;
import mx.raldaro.runway.spi.model.Route;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;
import mx.raldaro.runway.spi.model.SurfacePosture;
import mx.raldaro.runway.spi.service.PluginSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code /robots.txt}: allows the site to every crawler, with configurable groups for AI crawlers.
 *
 * <ul>
 *   <li><b>{@code robots.custom}</b> (site config): when set, served verbatim in place of the
 *       generated document.</li>
 *   <li><b>{@code robots.ai-policy}</b> (site config): the site-wide AI policy,
 *       {@code inherit} (default) | {@code allow} | {@code disallow}. {@code inherit} falls back
 *       to the deployment {@code ai-default}.</li>
 *   <li><b>{@code robots.ai-training}</b>, <b>{@code robots.ai-retrieval}</b>,
 *       <b>{@code robots.ai-user}</b> (site config): per-{@link AiClass} overrides,
 *       {@code inherit} (default) | {@code allow} | {@code disallow}. {@code inherit} falls back
 *       to {@code robots.ai-policy}.</li>
 *   <li><b>{@code ai-agents-extra}</b> (deployment robots properties): extra AI agent tokens,
 *       optionally prefixed {@code class=Agent}, appended to the built-in list.</li>
 *   <li><b>{@code robots.extra-disallow}</b> (site config): extra {@code Disallow:} paths added to
 *       every allowing group.</li>
 * </ul>
 */
public class RobotsTxtEndpoint implements EndpointContributor {

	/** The built-in AI crawler {@code User-agent} tokens. */
	static final List<String> AI_CRAWLERS = List.of(
		// OpenAI
		"GPTBot", "OAI-SearchBot", "ChatGPT-User",
		// Anthropic
		"ClaudeBot", "Claude-SearchBot", "Claude-User", "anthropic-ai", "Claude-Web",
		// Google
		"Google-Extended",
		// Perplexity
		"PerplexityBot", "Perplexity-User",
		// Common Crawl + large scrapers
		"CCBot", "Bytespider",
		// Other vendor crawlers
		"Amazonbot", "Applebot-Extended", "Meta-ExternalAgent", "FacebookBot",
		"cohere-ai", "Diffbot", "Omgilibot", "Timpibot", "YouBot");

	/** An AI agent's purpose, used to apply a per-class policy. */
	enum AiClass {
		/** Crawls to build or fine-tune models. */
		TRAINING("training"),
		/** Builds an index that answers are retrieved from. */
		RETRIEVAL("retrieval"),
		/** Fetches a page on a user's request. */
		USER("user");

		/**
		 * Lowercase token matched by of() and appended to "robots.ai-" to form the per-class
		 * config key; for example, TRAINING reads robots.ai-training.
		 */
		private final String key;

		AiClass(String key) {
			this.key = key;
		}

		/** The token used in {@code robots.ai-<key>}, {@code ai-agents-extra} prefixes and logs. */
		String key() {
			return key;
		}

		/** Parse a config token to a class, returning {@code null} when it names none. */
		static AiClass of(String token) {
			// Case-insensitive scan over the three constants, so "Retrieval" and "RETRIEVAL" both
			// give RETRIEVAL; a null token matches nothing because equalsIgnoreCase returns false
			// for null.
			for (AiClass v : values()) {
				if (v.key.equalsIgnoreCase(token)) return v;
			}
			// Null signals an unknown class. aiAgentsClassified logs it and keeps the agent
			// unclassified.
			return null;
		}
	}

	/**
	 * The class of each stock {@link #AI_CRAWLERS agent}. An agent with neither an entry here nor a
	 * declared class follows the site-wide {@code ai-policy}.
	 */
	static final Map<String, AiClass> AI_CLASSES = Map.ofEntries(
		// training
		Map.entry("GPTBot", AiClass.TRAINING),
		Map.entry("ClaudeBot", AiClass.TRAINING),
		Map.entry("anthropic-ai", AiClass.TRAINING),
		Map.entry("Claude-Web", AiClass.TRAINING),
		Map.entry("Google-Extended", AiClass.TRAINING),
		Map.entry("CCBot", AiClass.TRAINING),
		Map.entry("Bytespider", AiClass.TRAINING),
		Map.entry("Amazonbot", AiClass.TRAINING),
		Map.entry("Applebot-Extended", AiClass.TRAINING),
		Map.entry("Meta-ExternalAgent", AiClass.TRAINING),
		Map.entry("FacebookBot", AiClass.TRAINING),
		Map.entry("cohere-ai", AiClass.TRAINING),
		Map.entry("Diffbot", AiClass.TRAINING),
		Map.entry("Omgilibot", AiClass.TRAINING),
		Map.entry("Timpibot", AiClass.TRAINING),
		// retrieval
		Map.entry("OAI-SearchBot", AiClass.RETRIEVAL),
		Map.entry("Claude-SearchBot", AiClass.RETRIEVAL),
		Map.entry("PerplexityBot", AiClass.RETRIEVAL),
		Map.entry("YouBot", AiClass.RETRIEVAL),
		// user-triggered
		Map.entry("ChatGPT-User", AiClass.USER),
		Map.entry("Claude-User", AiClass.USER),
		Map.entry("Perplexity-User", AiClass.USER));

	/**
	 * One AI agent {@code User-agent} token plus its declared class, if it has one. Stock crawlers
	 * carry none here (their class comes from {@link #AI_CLASSES}); an operator entry declares one
	 * with a {@code class=Agent} prefix.
	 *
	 * @param name          the {@code User-agent} token, as emitted
	 * @param declaredClass the agent's declared class, or {@code null} if none is declared
	 */
	record Agent(String name, AiClass declaredClass) {
	}

	/**
	 * Used only to warn about ai-agents-extra entries whose class prefix is unknown.
	 */
	private static final Logger log = LoggerFactory.getLogger(RobotsTxtEndpoint.class);

	/**
	 * Per-site config is looked up by site id on each request, so nothing from it is cached in
	 * this endpoint.
	 */
	private final PluginSettings settings;
	/**
	 * Supplies the ai-default fallback and the ai-agents-extra list, both read on every request.
	 */
	private final DiscoverabilityProperties properties;

	public RobotsTxtEndpoint(PluginSettings settings, DiscoverabilityProperties properties) {
		this.settings = settings;
		this.properties = properties;
	}

	@Override
	public String key() {
		return "discoverability/robots";
	}

	@Override
	public List<Route> routes() {
		return List.of(new Route("GET", "/robots.txt", Realm.TENANT,
			new SurfacePosture(false, false, true)));
	}

	@Override
	public RouteResponse handle(RouteRequest req) {
		// Every later decision reads this one map, including custom body, AI policies, extra paths
		// and sitemap.enabled.
		Map<String, Object> cfg = settings.site(req.site().id()).values();

		// A custom body replaces the generated document wholesale.
		String custom = SiteConfig.str(cfg, "robots.custom", "");
		// A blank or whitespace-only custom value counts as unset and the generated document is
		// used instead.
		if (!custom.isBlank()) {
			// A custom body gets neither the extra-disallow paths nor the Sitemap line; the only
			// change made to it is a final newline when one is missing.
			return RouteResponse.text(200, ensureTrailingNewline(custom));
		}

		// When this comes back blank, the Sitemap line below is left out.
		String base = PageUrls.base(req.site(), req);

		StringBuilder out = new StringBuilder(256);
		// Parsed once and passed to every allowing group, so the AI groups and the `*` group carry
		// identical Disallow lines.
		List<String> extra = extraDisallow(cfg);

		// AI-crawler groups come before the `*` group. See appendAiGroups().
		appendAiGroups(out, cfg, extra);

		// Everything else: allow the site, minus the configured extra paths.
		out.append("User-agent: *\n");
		// The `*` group always allows the site; AI policy never changes it.
		appendAllowWithExclusions(out, extra);

		// Advertise the sitemap when it is served.
		if (!base.isBlank() && SiteConfig.bool(cfg, "sitemap.enabled", true)) {
			// The sitemap.enabled check matches SitemapEndpoint, which answers 404 when that key
			// is false, so the sitemap is only advertised while it is served.
			out.append("\nSitemap: ").append(base).append("/sitemap.xml\n");
		}
		return RouteResponse.text(200, out.toString());
	}

	/**
	 * Emit the AI-crawler groups.
	 *
	 * <p>When every class resolves to the same policy, and agents without a class would get it
	 * too, all AI crawlers share one group. Otherwise
	 * each class gets its own group with that class's policy, followed by one group for agents
	 * without a class, which follow the site-wide policy.
	 */
	private void appendAiGroups(StringBuilder out, Map<String, Object> cfg, List<String> extra) {
		// Each class is resolved on its own; a class left at inherit takes the site-wide decision,
		// so all three often come out equal.
		boolean training = aiDisallowed(cfg, AiClass.TRAINING);
		boolean retrieval = aiDisallowed(cfg, AiClass.RETRIEVAL);
		boolean user = aiDisallowed(cfg, AiClass.USER);

		// Built-in agents first, in AI_CRAWLERS order, then operator extras.
		List<Agent> agents = aiAgentsClassified();
		// All classes agree, and so does the site-wide policy when some agent has no class: a
		// single group.
		if (training == retrieval && retrieval == user
			&& (user == aiDisallowed(cfg) || agents.stream().allMatch(a -> classOf(a) != null))) {
			// Every agent, unclassified extras included, goes into one group under that shared
			// decision, which is also the one the unclassified extras follow.
			appendAiGroup(out, agents.stream().map(Agent::name).toList(), training, extra);
			return;
		}

		// One group per class, then one for the unclassified agents.
		for (AiClass type : AiClass.values()) {
			List<String> classAgents =
				agents.stream().filter(a -> classOf(a) == type).map(Agent::name).toList();
			// A class with no agents is skipped, so no rule lines are written without a User-agent
			// line above them.
			if (classAgents.isEmpty()) continue;
			appendAiGroup(out, classAgents, aiDisallowed(cfg, type), extra);
		}
		// Agents with no class are operator extras that have no prefix or an unknown one, because
		// every built-in token is in AI_CLASSES.
		List<String> rest = agents.stream()
			.filter(a -> classOf(a) == null)
			.map(Agent::name)
			.toList();
		if (!rest.isEmpty()) {
			// These agents get the site-wide decision, not any per-class one.
			appendAiGroup(out, rest, aiDisallowed(cfg), extra);
		}
	}

	/**
	 * One {@code User-agent} block for a run of AI crawler tokens: disallowed outright, or allowed
	 * with the same extra {@code Disallow:} paths as the generic block.
	 */
	private static void appendAiGroup(StringBuilder out, List<String> crawlers, boolean disallow,
		List<String> extra) {
		// One User-agent line per token makes them a single group sharing the rules below. For
		// example, GPTBot and CCBot disallowed give two User-agent lines, then "Disallow: /", then
		// a blank line.
		for (String crawler : crawlers) out.append("User-agent: ").append(crawler).append('\n');
		if (disallow) {
			// The trailing blank line separates this group from the next; the `*` group always
			// follows the last AI group.
			out.append("Disallow: /\n\n");
		} else {
			// An allowing AI group gets "Allow: /" plus the same extra Disallow paths as the `*`
			// group.
			appendAllowWithExclusions(out, extra);
			out.append('\n');
		}
	}

	/** The class of one agent: its declared class, else the stock mapping, else none. */
	private static AiClass classOf(Agent agent) {
		// A declared class can only come from an operator extra. Because extras that duplicate a
		// built-in name are dropped, a stock agent's class always comes from AI_CLASSES. Example:
		// "retrieval=MyBot" gives RETRIEVAL, while a bare "MyBot" gives null.
		return agent.declaredClass() != null ? agent.declaredClass() : AI_CLASSES.get(agent.name());
	}

	/**
	 * The effective disallow decision for one AI class: {@code robots.ai-<class>}, falling back to
	 * the site-wide {@code ai-policy} and in turn to the deployment {@code ai-default}.
	 * {@code allow} / {@code disallow} decide; anything else defers to the next level up.
	 */
	private boolean aiDisallowed(Map<String, Object> cfg, AiClass type) {
		// The value is trimmed before matching, so " Disallow " means disallow; inherit, an empty
		// value or any other word falls through to the site-wide level.
		String policy = SiteConfig.str(cfg, "robots.ai-" + type.key(), "inherit").trim();
		if (policy.equalsIgnoreCase("allow")) return false;
		if (policy.equalsIgnoreCase("disallow")) return true;
		// Falls through to the site-wide decision, which may in turn fall through to the
		// deployment default.
		return aiDisallowed(cfg);
	}

	/** The effective AI crawler tokens, in the order of {@link #aiAgentsClassified()}. */
	List<String> aiAgents() {
		// Same tokens, order and deduplication as aiAgentsClassified, with the classes dropped.
		return aiAgentsClassified().stream().map(Agent::name).toList();
	}

	/**
	 * The effective set of AI crawlers: the {@link #AI_CRAWLERS base} first, then the
	 * {@code ai-agents-extra} entries, where a {@code class=Agent} entry carries its class and an
	 * unprefixed one none. Line breaks, {@code :}, {@code =} and whitespace are stripped from each
	 * token; entries left empty are skipped, and duplicates are dropped case-insensitively (the
	 * first occurrence wins).
	 */
	List<Agent> aiAgentsClassified() {
		List<Agent> out = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		// Built-ins are added unconditionally, and their lowercase forms are seeded into seen so
		// an extra entry differing only in case is dropped.
		for (String base : AI_CRAWLERS) {
			out.add(new Agent(base, null));
			seen.add(base.toLowerCase(Locale.ROOT));
		}
		for (String raw : properties.getRobots().getAiAgentsExtra()) {
			// Null entries in the extras list are skipped silently.
			if (raw == null) continue;
			String entry = raw;
			AiClass declared = null;
			// Only the first '=' splits. eq > 0 requires a non-empty prefix; "=MyBot" has none,
			// its '=' is stripped below, and it becomes an unclassified MyBot.
			int eq = entry.indexOf('=');
			if (eq > 0) {
				String token = entry.substring(0, eq).trim();
				declared = AiClass.of(token);
				// An unknown prefix still consumes the text up to '=', so "foo=MyBot" lists MyBot
				// unclassified rather than as "fooMyBot".
				if (declared == null) {
					// Keep the agent; it then follows the site-wide policy.
					log.warn("robots.ai-agents-extra entry '{}' names an unknown AI class '{}' — "
						+ "the agent is still listed, but it follows the site's overall AI policy. "
						+ "Valid classes: {}.", raw, token,
						Arrays.stream(AiClass.values()).map(AiClass::key).toList());
				}
				// Example: "retrieval= My Bot" gives class RETRIEVAL and remaining text " My Bot",
				// which cleans to "MyBot".
				entry = entry.substring(eq + 1);
			}
			// Removes CR, LF, ':', '=' and all whitespace, so each token fits on a single
			// User-agent line; for example, "Bad\nAgent" becomes "BadAgent".
			String clean = entry.replaceAll("[\\r\\n:=\\s]", "").trim();
			// seen.add returns false on a repeat, so the first occurrence wins along with its
			// declared class; an entry cleaned to empty is skipped before it is recorded.
			if (!clean.isEmpty() && seen.add(clean.toLowerCase(Locale.ROOT))) {
				out.add(new Agent(clean, declared));
			}
		}
		// Returned unmodifiable; callers rebuild it per call rather than share state.
		return List.copyOf(out);
	}

	/** The site-wide AI-crawler disallow decision: per-site override, else deployment default. */
	private boolean aiDisallowed(Map<String, Object> cfg) {
		String policy = SiteConfig.str(cfg, "robots.ai-policy", "inherit").trim();
		if (policy.equalsIgnoreCase("allow")) return false;
		if (policy.equalsIgnoreCase("disallow")) return true;
		// inherit (or any unrecognised value) → deployment default.
		return "disallow".equalsIgnoreCase(properties.getRobots().getAiDefault());
	}

	/** {@code Allow: /} plus one {@code Disallow:} line per extra path. */
	private static void appendAllowWithExclusions(StringBuilder out, List<String> extra) {
		out.append("Allow: /\n");
		// An empty extra list leaves just "Allow: /".
		for (String path : extra) out.append("Disallow: ").append(path).append('\n');
	}

	/** Parse {@code robots.extra-disallow} into clean, leading-slash paths. */
	private static List<String> extraDisallow(Map<String, Object> cfg) {
		List<String> paths = new ArrayList<>();
		for (String p : SiteConfig.list(cfg, "robots.extra-disallow")) {
			// CR/LF are removed so a configured path cannot split a Disallow line. A missing
			// leading slash is added, so " private\n" becomes "/private"; blank entries are
			// dropped.
			String v = p.replaceAll("[\\r\\n]", "").trim();
			if (!v.isEmpty()) paths.add(v.startsWith("/") ? v : "/" + v);
		}
		return paths;
	}

	private static String ensureTrailingNewline(String s) {
		// Adds one "\n" only when absent; a body ending in "\r\n" already ends with "\n" and is
		// left unchanged.
		return s.endsWith("\n") ? s : s + "\n";
	}

	@Override
	public Capabilities capabilities() {
		return Capabilities.of("endpoint.tenant", "endpoint.robots");
	}
}
