/*
 * Holds the plugin's settings bound under runway.plugin.discoverability in two nested groups,
 * robots and indexnow. Spring Boot binding delivers keys such as
 * runway.plugin.discoverability.indexnow.batch-seconds or robots.ai-default to these setters.
 * Every field starts at a default, so a key that is never set leaves that default in place.
 */
package mx.raldaro.discover;

import java.util.ArrayList;
import java.util.List;

public class DiscoverabilityProperties {

    /**
     * Initialized so getRobots returns a usable group even when no robots keys are set.
     */
    private Robots robots = new Robots();

    public Robots getRobots() {
        return robots;
    }

    public void setRobots(Robots robots) {
        this.robots = robots;
    }

    private IndexNow indexnow = new IndexNow();

    public IndexNow getIndexnow() {
        return indexnow;
    }

    public void setIndexnow(IndexNow indexnow) {
        // Null means "use the defaults", not "no settings": mirror the
        // field's initializing default instead of storing the null.
        this.indexnow = indexnow == null ? new IndexNow() : indexnow;
    }

    /** IndexNow push settings. Disabled by default. */
    public static class IndexNow {

        /**
         * Push stays off unless indexnow.enabled is set to true.
         */
        private boolean enabled = false;

        /**
         * This default is used when no endpoint is configured; a configured value replaces it as
         * given.
         */
        private String endpoint = "https://api.indexnow.org/indexnow";

        /**
         * The numeric limits below are stored as given; nothing here rejects zero or negative
         * values.
         */
        private int batchSeconds = 60;

        private int maxUrlsPerSubmission = 1000;

        private int maxQueuedPerSite = 5000;

        private int timeoutSeconds = 10;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public void setEndpoint(String endpoint) {
            this.endpoint = endpoint;
        }

        public int getBatchSeconds() {
            return batchSeconds;
        }

        public void setBatchSeconds(int batchSeconds) {
            this.batchSeconds = batchSeconds;
        }

        public int getMaxUrlsPerSubmission() {
            return maxUrlsPerSubmission;
        }

        public void setMaxUrlsPerSubmission(int maxUrlsPerSubmission) {
            this.maxUrlsPerSubmission = maxUrlsPerSubmission;
        }

        public int getMaxQueuedPerSite() {
            return maxQueuedPerSite;
        }

        public void setMaxQueuedPerSite(int maxQueuedPerSite) {
            this.maxQueuedPerSite = maxQueuedPerSite;
        }

        public int getTimeoutSeconds() {
            return timeoutSeconds;
        }

        public void setTimeoutSeconds(int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
        }
    }

    public static class Robots {

        /** Global default for AI crawler posture. */
        private String aiDefault = "allow";

        public String getAiDefault() {
            return aiDefault;
        }

        public void setAiDefault(String aiDefault) {
            this.aiDefault = aiDefault;
        }

        /**
         * Starts as an empty mutable list, and getAiAgentsExtra returns the held list itself
         * rather than a copy.
         */
        private List<String> aiAgentsExtra = new ArrayList<>();

        public List<String> getAiAgentsExtra() {
            return aiAgentsExtra;
        }

        public void setAiAgentsExtra(List<String> aiAgentsExtra) {
            // A null assignment degrades to the empty default, never a null list.
            this.aiAgentsExtra = aiAgentsExtra == null ? new ArrayList<>() : aiAgentsExtra;
        }
    }
}
