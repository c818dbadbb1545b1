/*
 * Renders robots.txt from DiscoverabilityConfig for the cafe site under varying site settings and
 * deployment properties. The robots helper puts the deployment AI default and the extra agents on
 * a fresh DiscoverabilityProperties, then returns the body of a GET. The tests pin the layout: AI
 * agent groups first, the catch-all * group after them, and the Sitemap line last. They also pin
 * the order in which a per-class setting, the site-wide ai-policy and the deployment default
 * override one another.
 */
package mx.raldaro.discover;

import static mx.raldaro.discover.TestSite.CONFIG;
import static mx.raldaro.discover.TestSite.body;
import static mx.raldaro.discover.TestSite.get;
import static mx.raldaro.discover.TestSite.site;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import mx.raldaro.runway.host.ExampleSite;

import org.junit.jupiter.api.Test;

class RobotsTxtEndpointTest {

    /**
     * Extra agents are passed as given; the later tests use the forms "class=Name", a bare name
     * and an empty string.
     */
    private static String robots(String settings, String aiDefault, String... extraAgents) {
        DiscoverabilityProperties props = new DiscoverabilityProperties();
        props.getRobots().setAiDefault(aiDefault);
        props.getRobots().setAiAgentsExtra(List.of(extraAgents));
        ExampleSite site = site(settings);
        return body(get(CONFIG.discoverabilityRobots(site, props), site, "/robots.txt"));
    }

    @Test
    void allowsEveryoneAndAdvertisesTheSitemap() {
        String robots = robots("settings: {}", "allow");
        assertTrue(robots.startsWith("User-agent: GPTBot\nUser-agent: OAI-SearchBot\n"));
        assertTrue(robots.contains("User-agent: YouBot\nAllow: /\n\nUser-agent: *\nAllow: /\n"));
        assertTrue(robots.endsWith("\nSitemap: https://cafe.example/sitemap.xml\n"));
        assertFalse(robots.contains("Disallow"));
    }

    @Test
    void aiPolicyResolvesPerClassThenSiteWideThenDeploymentDefault() {
        // ai-retrieval allow beats the deployment disallow for retrieval agents such as YouBot.
        // Timpibot and Perplexity-User fall back to disallow, while the * group stays allowed.
        String perClass = robots("settings: {robots.ai-retrieval: allow}", "disallow");
        assertTrue(perClass.contains("User-agent: Timpibot\nDisallow: /\n"));
        assertTrue(perClass.contains("User-agent: YouBot\nAllow: /\n"));
        assertTrue(perClass.contains("User-agent: Perplexity-User\nDisallow: /\n"));
        assertTrue(perClass.contains("User-agent: *\nAllow: /\n"));

        // ai-policy " Allow " is trimmed and matched regardless of case, and it covers each class
        // without its own setting. ai-user disallow still wins for Perplexity-User.
        String siteWide = robots("settings: {robots.ai-policy: ' Allow ', robots.ai-user: disallow}", "disallow");
        assertTrue(siteWide.contains("User-agent: Timpibot\nAllow: /\n"));
        assertTrue(siteWide.contains("User-agent: Perplexity-User\nDisallow: /\n"));

        assertTrue(robots("settings: {}", "disallow").contains("User-agent: YouBot\nDisallow: /\n"));
    }

    @Test
    void extraAgentsTakeTheirDeclaredClassOrTheSiteWidePolicy() {
        // "retrieval= My Bot" ends up in the retrieval group as MyBot, with its spaces removed.
        // "gptbot" repeats a built-in agent, and the count below checks without case that GPTBot
        // is still listed once.
        String robots = robots("settings: {robots.ai-training: disallow, robots.ai-policy: allow}", "allow",
                "retrieval= My Bot", "weird=OtherBot", "gptbot", "");
        assertTrue(robots.contains("User-agent: YouBot\nUser-agent: MyBot\nAllow: /\n"));
        // An unknown class keeps the agent, which then follows the site-wide policy.
        assertTrue(robots.contains("User-agent: Perplexity-User\nAllow: /\n\nUser-agent: OtherBot\nAllow: /\n"));
        // Splitting on a match that occurs n times inside the text gives n+1 parts, so subtracting
        // one counts the GPTBot lines.
        assertEquals(1, robots.split("(?i)User-agent: GPTBot").length - 1);

        String allClassesDisallowed = robots("settings: {robots.ai-training: disallow, robots.ai-retrieval: disallow, "
                + "robots.ai-user: disallow, robots.ai-policy: allow}", "disallow", "MyBot");
        // Even with every class disallowed, an extra agent without a class follows the site-wide
        // allow.
        assertTrue(allClassesDisallowed.contains("User-agent: Perplexity-User\nDisallow: /\n\nUser-agent: MyBot\nAllow: /\n"));
    }

    @Test
    void extraDisallowGoesIntoEveryAllowingGroup() {
        // " private" is trimmed and gains a leading slash. Each line becomes a Disallow under
        // every allowing group, but not under Timpibot, whose group already disallows /.
        String robots = robots("settings: {robots.ai-training: disallow, robots.extra-disallow: \" private\\n/tmp\\n\"}", "allow");
        assertTrue(robots.contains("User-agent: Timpibot\nDisallow: /\n\n"));
        assertTrue(robots.contains("User-agent: YouBot\nAllow: /\nDisallow: /private\nDisallow: /tmp\n"));
        assertTrue(robots.contains("User-agent: *\nAllow: /\nDisallow: /private\nDisallow: /tmp\n"));
    }

    @Test
    void customTextReplacesTheDocumentAndTheSitemapLineFollowsTheSitemap() {
        // robots.custom replaces the whole body and gains a trailing newline; extra-disallow and
        // the Sitemap line are both dropped.
        assertEquals("User-agent: *\nDisallow: /\n",
                robots("settings: {robots.custom: \"User-agent: *\\nDisallow: /\", robots.extra-disallow: /x}", "allow"));
        // Turning the sitemap off also removes the Sitemap line from the generated document.
        assertFalse(robots("settings: {sitemap.enabled: false}", "allow").contains("Sitemap:"));
    }
}
