/*
 * Exposes the default masking option values, each taken from an AppWindow constant, under the
 * names the option info classes use in their field initialisers. The class only holds constants,
 * and its private constructor keeps it from being instantiated.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Date;

/**
 * Default values the masking option editors start with and fall back to.
 */
public final class PercentageDefaults {
    public static final boolean DEFAULT_USE_FIXED_PERCENTAGE = AppWindow.DEFAULT_USE_ADD_FIXED_PERCENTAGE;
    public static final int DEFAULT_FIXED_PERCENTAGE = AppWindow.DEFAULT_ADD_FIXED_PERCENTAGE;
    /**
     * The random minimum and maximum read the same AppWindow constants as
     * DEFAULT_RANDOM_PERCENTAGE_1 and DEFAULT_RANDOM_PERCENTAGE_2 below, so the two pairs always
     * hold equal values.
     */
    public static final int DEFAULT_RANDOM_MIN = AppWindow.DEFAULT_ADD_RANDOM_PERCENTAGE1;
    public static final int DEFAULT_RANDOM_MAX = AppWindow.DEFAULT_ADD_RANDOM_PERCENTAGE2;
    public static final int DEFAULT_RANDOM_PERCENTAGE_1 = AppWindow.DEFAULT_ADD_RANDOM_PERCENTAGE1;
    public static final int DEFAULT_RANDOM_PERCENTAGE_2 = AppWindow.DEFAULT_ADD_RANDOM_PERCENTAGE2;
    public static final boolean DEFAULT_BOOLEAN_VALUE = AppWindow.DEFAULT_BOOLEAN_VALUE;
    public static final int DEFAULT_SHOW_FIRST_CHARS = AppWindow.DEFAULT_SHOW_FIRST_CHARS;
    public static final int DEFAULT_SHOW_LAST_CHARS = AppWindow.DEFAULT_SHOW_LAST_CHARS;
    /**
     * Reads the first-characters default, so it always equals DEFAULT_SHOW_FIRST_CHARS.
     */
    public static final int defaultCharCount = AppWindow.DEFAULT_SHOW_FIRST_CHARS;
    public static final String defaultPattern = AppWindow.DEFAULT_PATTERN;
    public static final String defaultFlags = AppWindow.DEFAULT_FLAGS;
    public static final double defaultNumericValue = AppWindow.DEFAULT_NUMERIC_VALUE;
    public static final Date defaultInfDate = AppWindow.DEFAULT_RANDOM_INF_DATE;
    public static final Date defaultSupDate = AppWindow.DEFAULT_RANDOM_SUP_DATE;

    private PercentageDefaults() {
    }
}
