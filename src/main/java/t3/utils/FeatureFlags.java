package t3.utils;

import java.util.Locale;

/**
 * Build switches for whole areas of the program. Each is on unless the system property
 * "3t.feature.&lt;name in lower case&gt;" is "false".
 */
public enum FeatureFlags {
    TEAM_SHARING, BOOKMARK_MANAGER_TAB, ITEM_ALIASES, ITEM_ANNOTATIONS, ITEM_LABELS, STARRED_ITEMS;

    public boolean isEnabled() {
        return !"false".equals(System.getProperty("3t.feature." + name().toLowerCase(Locale.ROOT)));
    }
}
