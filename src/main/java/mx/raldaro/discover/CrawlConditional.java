/*
 * Keeps a Last-Modified validator per site and crawl document, and answers conditional requests
 * against it. lastModified hashes the rendered inputs and, inside one atomic update of the
 * process-wide STATE map, either keeps the stored validator or advances it. notModified compares
 * an If-Modified-Since header with that instant, while cacheHeaders and notModifiedResponse turn
 * it into response headers; all three should receive the instant lastModified just returned. reset
 * clears STATE and restores the replaceable clock together.
 */
package mx.raldaro.discover;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import mx.raldaro.runway.spi.model.CatalogEntry;
import mx.raldaro.runway.spi.model.LocalizedUrl;
import mx.raldaro.runway.spi.model.RouteRequest;
import mx.raldaro.runway.spi.model.RouteResponse;

/**
 * Per-site conditional-crawl state for the generated crawl documents
 * (sitemap.xml, llms.txt): a stable {@code Last-Modified} plus the
 * HTTP-date revalidation endpoints use ({@code If-Modified-Since} →
 * {@code 304}).
 *
 * <p>The validator derives from the enumerated state: when a refresh
 * would emit a different fingerprint than the previous one for the same
 * site and document, the new validator is strictly later, so a
 * crawler's stored date also picks up a change made within the same
 * second. An unchanged state keeps its old validator, so revisits stay
 * warm.
 */
final class CrawlConditional {

    /**
     * Formatting an Instant needs a zone, so the RFC 1123 formatter is pinned to UTC. The same
     * formatter also parses incoming headers.
     */
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

    /**
     * Pairs the fingerprint a validator was issued for with the second it was issued at.
     */
    private record Validator(String fingerprint, Instant emitted) {
    }

    /** Key: siteId + "|" + document. */
    private static final ConcurrentMap<String, Validator> STATE = new ConcurrentHashMap<>();

    /** The sitemap document key — the default for the multi-document hook. */
    static final String SITEMAP = "sitemap.xml";

    /** The llms.txt document key. */
    static final String LLMS = "llms.txt";

    /** Source of "now"; replaceable so validator behavior can be pinned. */
    static Supplier<Instant> clock = Instant::now;

    private CrawlConditional() {
    }

    /** Forget all conditional-crawl state and restore the clock source. */
    static void reset() {
        STATE.clear();
        clock = Instant::now;
    }

    /**
     * The stable validator for one site's sitemap — see the class doc for
     * the strictly-later rule. The date never exceeds {@code now} (a
     * future content timestamp must not make the document look modified
     * from the future).
     */
    static Instant lastModified(String siteId, List<CatalogEntry> entries) {
        return lastModified(siteId, SITEMAP, entries, List.of());
    }

    /**
     * The stable validator for one site's {@code document}. {@code facts}
     * are the other inputs rendered into the document outside the entry
     * list: they enter the fingerprint too, so editing them changes the
     * validator. Same strictly-later rule, same per-document keying.
     */
    static Instant lastModified(
            String siteId, String document,
            List<CatalogEntry> entries, List<String> facts) {
        // Second precision matches HTTP dates, so a stored validator round-trips through
        // Last-Modified and If-Modified-Since without a fractional part making it look newer.
        Instant now = clock.get().truncatedTo(ChronoUnit.SECONDS);
        Instant newest = newestUpdatedAt(entries, now);
        String fingerprint = fingerprint(entries, facts);
        // compute runs atomically per key, so two refreshes of the same site and document can't
        // both read the old validator and then write different ones.
        Validator computed = STATE.compute(siteId + "|" + document, (k, prev) -> {
            if (prev == null) {
                // The first fingerprint seen for a key is stamped with now, not with the newest
                // updatedAt.
                return new Validator(fingerprint, now);
            }
            if (prev.fingerprint().equals(fingerprint)) {
                return prev;
            }
            // A changed state prefers the newest updatedAt when it is later than the stored
            // instant, and otherwise uses now. Stored at T with newest at T+3 gives T+3; newest at
            // T-2 with now at T+5 gives T+5.
            Instant advanced = newest != null && newest.isAfter(prev.emitted()) ? newest : now;
            if (!advanced.isAfter(prev.emitted())) {
                // When neither candidate is later, as with a change in the same second as the
                // stored one, the old validator and its old fingerprint both stay. A later call
                // then sees the change again and advances once the clock moves on.
                return prev; // never move the validator backwards
            }
            return new Validator(fingerprint, advanced);
        });
        return computed.emitted();
    }

    /** Newest explicit {@code updatedAt}, never after now; null when none declared. */
    private static Instant newestUpdatedAt(
            List<CatalogEntry> entries, Instant now) {
        Instant newest = null;
        for (CatalogEntry entry : entries) {
            Instant updated = entry.ref().updatedAt();
            if (updated != null && (newest == null || updated.isAfter(newest))) {
                newest = updated;
            }
        }
        if (newest == null) {
            return null;
        }
        newest = newest.truncatedTo(ChronoUnit.SECONDS);
        // A future updatedAt is clamped to now, so it is never issued as a validator ahead of the
        // clock.
        return newest.isAfter(now) ? now : newest;
    }

    /**
     * SHA-256 over the document's inputs: the facts first (each
     * length-prefixed, a null fact counted as empty), then per entry its
     * identity, paths, updatedAt, noindex flag, x-default target and
     * locale→url map, one line per entry.
     */
    private static String fingerprint(
            List<CatalogEntry> entries, List<String> facts) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
        StringBuilder sb = new StringBuilder(128);
        // The count and length prefixes keep fact boundaries unambiguous: ["ab","c"] hashes
        // "facts#2;2:ab1:c" while ["a","bc"] hashes "facts#2;1:a2:bc".
        sb.append("facts#").append(facts.size()).append(';');
        for (String fact : facts) {
            String value = fact == null ? "" : fact;
            sb.append(value.length()).append(':').append(value);
        }
        sb.append('\n');
        digest.update(sb.toString().getBytes(StandardCharsets.UTF_8));
        for (CatalogEntry entry : entries) {
            // The builder is reused for each entry, and each line is fed to the digest in list
            // order, so reordering entries changes the fingerprint.
            sb.setLength(0);
            // Null components append as the text "null", so clearing a field still changes the
            // line.
            sb.append(entry.compositeId()).append('|')
                    .append(entry.ref().path()).append('|')
                    .append(entry.ref().localizedPaths()).append('|')
                    .append(entry.ref().updatedAt()).append('|')
                    .append(entry.ref().noindex()).append('|')
                    .append(entry.xDefaultPath());
            for (LocalizedUrl url : entry.urls()) {
                sb.append('|').append(url.locale().toLanguageTag())
                        .append('=').append(url.path())
                        .append('>').append(url.canonical());
            }
            sb.append('\n');
            digest.update(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * True when {@code If-Modified-Since} proves the revisitor already
     * holds this version. Compared at second precision (the stored
     * validator has integer seconds). An unparseable header is ignored
     * (full 200).
     */
    static boolean notModified(RouteRequest req, Instant lastModified) {
        if (lastModified == null) {
            return false;
        }
        String header = header(req, "If-Modified-Since");
        if (header == null || header.isBlank()) {
            return false;
        }
        try {
            Instant since = Instant.from(HTTP_DATE.parse(header.trim()));
            // A 304 applies when the validator is not after the header's date, meaning the header
            // names the validator's second or a later one.
            return !lastModified.truncatedTo(ChronoUnit.SECONDS).isAfter(since);
        } catch (RuntimeException unparseable) {
            // Both the formatter's parse failure and a failing Instant.from are runtime
            // exceptions, so either one falls through to a full response.
            return false;
        }
    }

    /** A zero-byte 304 carrying the validator and the standard cache posture. */
    static RouteResponse notModifiedResponse(Instant lastModified) {
        // Passing no content type leaves Content-Type off the empty 304.
        return new RouteResponse(304, cacheHeaders(lastModified, null), new byte[0]);
    }

    /** The conditional + freshness headers for a generated document. */
    static Map<String, String> cacheHeaders(Instant lastModified, String contentType) {
        Map<String, String> headers = new LinkedHashMap<>();
        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }
        if (lastModified != null) {
            headers.put("Last-Modified",
                    HTTP_DATE.format(lastModified.truncatedTo(ChronoUnit.SECONDS)));
        }
        // The validator is derived from state, not time: store, but always revalidate.
        headers.put("Cache-Control", "no-cache");
        return headers;
    }

    /**
     * Scans every header and returns the first whose name matches case-insensitively, or null when
     * none does.
     */
    private static String header(RouteRequest req, String name) {
        // HTTP header names are case-insensitive.
        for (Map.Entry<String, String> header : req.headers().entrySet()) {
            if (header.getKey().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }
}
