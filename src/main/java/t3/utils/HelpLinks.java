/*
 * Builds browser links from a fixed set of base addresses plus optional UTM tags. Each tagging
 * call copies the tag map into a new instance, so shared constants such as UPGRADE stay unchanged
 * and derived constants can be chained from them. getUrl appends the tags as URL-encoded query
 * parameters in insertion order. getValue, toLink and asLinkText turn a link into plain text or an
 * anchor for display.
 */
package t3.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Web pages opened in the browser, with optional UTM tags that say where in the program the link
 * was clicked. A link is immutable: campaign, medium, source and content return a tagged copy.
 */
public final class HelpLinks {

    private static final String SITE = "https://vendor.example/";
    private static final String DOCS = SITE + "knowledge-base/";

    public static final String SUPPORT_EMAIL = "support@vendor.example";

    public static final HelpLinks BUY = new HelpLinks(SITE + "buy");
    public static final HelpLinks UPGRADE = new HelpLinks(SITE + "upgrade");
    /**
     * Chained tagging yields a copy whose tags are in call order: source, medium, campaign;
     * UPGRADE itself keeps no tags.
     */
    public static final HelpLinks INCREMENTAL_UPGRADE = UPGRADE.source("dialog").medium("trial").campaign("incremental-export");
    public static final HelpLinks MASKING_UPGRADE = UPGRADE.source("dialog").medium("trial").campaign("data-masking");
    public static final HelpLinks ACCOUNT_BUY = new HelpLinks(SITE + "account/buy");
    public static final HelpLinks RENEW = new HelpLinks(SITE + "renew");
    public static final HelpLinks RENEW_PRO = new HelpLinks(SITE + "renew/pro");
    public static final HelpLinks RENEW_ULTIMATE = new HelpLinks(SITE + "renew/ultimate");
    public static final HelpLinks RENEW_ENTERPRISE = new HelpLinks(SITE + "renew/enterprise");
    public static final HelpLinks ACCOUNT_RENEW = new HelpLinks(SITE + "account/renew");
    public static final HelpLinks LICENSE_MANAGER = new HelpLinks(SITE + "account/licenses");
    public static final HelpLinks PRODUCT_COMPARISON = new HelpLinks(SITE + "compare-editions");
    public static final HelpLinks CONTACT_SUPPORT = new HelpLinks(SITE + "support/contact");
    public static final HelpLinks LICENSE_SUPPORT = new HelpLinks(SITE + "support/licensing");
    public static final HelpLinks SALES_CONTACT = new HelpLinks("mailto:sales@vendor.example");
    public static final HelpLinks FEATURE_REQUEST = new HelpLinks(SITE + "feature-request");
    public static final HelpLinks FEEDBACK = new HelpLinks(SITE + "feedback");
    public static final HelpLinks PRIVACY_POLICY = new HelpLinks(SITE + "privacy-policy");
    public static final HelpLinks TELEMETRY = new HelpLinks(DOCS + "usage-data");
    public static final HelpLinks KNOWLEDGE_BASE = new HelpLinks(DOCS);
    public static final HelpLinks LICENSE_SETUP = new HelpLinks(DOCS + "license-setup");
    public static final HelpLinks ACTIVATION_TROUBLESHOOTING = new HelpLinks(DOCS + "activation-troubleshooting");
    public static final HelpLinks GETTING_STARTED = new HelpLinks(DOCS + "getting-started");
    public static final HelpLinks LEARN_MORE = new HelpLinks(DOCS + "connection-tree");
    public static final HelpLinks SQL_QUERY_GUIDE = new HelpLinks(DOCS + "sql-query");
    public static final HelpLinks SQL_TUTORIAL = new HelpLinks(DOCS + "sql-query-tutorial");
    public static final HelpLinks MIGRATION_FROM_SQL = new HelpLinks(DOCS + "sql-to-mongodb-migration");
    public static final HelpLinks UUID_BEST_PRACTICES = new HelpLinks("https://blog.vendor.example/uuid-best-practices");
    public static final HelpLinks SHELL_METHODS_REFERENCE = new HelpLinks("https://www.mongodb.com/docs/manual/reference/method/");
    public static final HelpLinks MONGO_ATLAS = new HelpLinks("https://www.mongodb.com/atlas/database");

    private final String address;
    /**
     * Insertion-ordered so the query string lists tags in the order they were added; a replaced
     * key keeps its first position.
     */
    private final Map<String, String> tags;

    /**
     * Starts with an empty tag map, so getUrl returns the address unchanged.
     */
    private HelpLinks(String address) {
        this(address, new LinkedHashMap<>());
    }

    private HelpLinks(String address, Map<String, String> tags) {
        this.address = address;
        this.tags = tags;
    }

    /** The documentation page of a feature, tagged with the place it is linked from. */
    public static String linkFor(Feature feature, String campaign) {
        // Turns the constant's name into a page slug: SQL_QUERY becomes sql_query when lowercased,
        // then each run of characters other than a-z and 0-9 becomes one hyphen, giving sql-query.
        String page = String.valueOf(feature).toLowerCase().replaceAll("[^a-z0-9]+", "-");
        // Fixes the source tag to inapp and sets the caller's campaign, returning the finished URL
        // string rather than a HelpLinks.
        return new HelpLinks(DOCS + page).source("inapp").campaign(campaign).getUrl();
    }

    public HelpLinks campaign(String value) {
        return tag("utm_campaign", value);
    }

    public HelpLinks medium(String value) {
        return tag("utm_medium", value);
    }

    public HelpLinks source(String value) {
        return tag("utm_source", value);
    }

    public HelpLinks content(String value) {
        return tag("utm_content", value);
    }

    private HelpLinks tag(String key, String value) {
        // Copying before the put keeps this instance unchanged; setting an existing key replaces
        // its value in the copy.
        Map<String, String> copy = new LinkedHashMap<>(tags);
        copy.put(key, value);
        return new HelpLinks(address, copy);
    }

    /** The address with its tags as query parameters. */
    public String getUrl() {
        // An untagged link is returned as is, with no trailing '?'.
        if (tags.isEmpty()) {
            return address;
        }
        // Uses '&' when the address already has a query string. Only values are encoded: source
        // "inapp" and campaign "a b" give ?utm_source=inapp&utm_campaign=a+b.
        return address + (address.contains("?") ? "&" : "?") + tags.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /** The bare address; for a mail link, the mail address. */
    public String getValue() {
        // Strips the mailto: scheme so a mail link shows just the mailbox; other links return the
        // untagged address.
        return address.startsWith("mailto:") ? address.substring("mailto:".length()) : address;
    }

    /** An SWT Link / HTML anchor for this link with the given text. */
    public String toLink(String text) {
        // The text is inserted as given, and the href carries the tagged URL.
        return "<a href=\"" + getUrl() + "\">" + text + "</a>";
    }

    /** An anchor that shows the bare address, e.g. the mail address. */
    public String asLinkText() {
        return toLink(getValue());
    }

    @Override
    public String toString() {
        // Returns the tagged URL, so concatenating a link into a string includes its tags.
        return getUrl();
    }
}
