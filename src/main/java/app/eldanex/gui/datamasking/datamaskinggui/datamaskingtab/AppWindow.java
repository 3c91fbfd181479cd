/*
 * Public static final default values for masking settings, gathered in a class that keeps no
 * instance state. Each value is a plain literal with no checks or derived logic.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Date;

/**
 * Default settings of the masking methods, used by the settings classes and their editors.
 */
public final class AppWindow {
    public static final String DEFAULT_FIXED_STRING = "****";
    public static final int DEFAULT_NUMBER_OF_CHARACTERS = 8;
    /**
     * A regular-expression character class that matches one ASCII letter or digit.
     */
    public static final String DEFAULT_PATTERN = "[A-Za-z0-9]";
    public static final String DEFAULT_FLAGS = "g";
    public static final double DEFAULT_NUMERIC_VALUE = 0;
    public static final boolean DEFAULT_BOOLEAN_VALUE = false;
    public static final int DEFAULT_SHOW_FIRST_CHARS = 3;
    public static final int DEFAULT_SHOW_LAST_CHARS = 4;
    public static final int DEFAULT_RANDOMNESS_FACTOR = 100;
    public static final boolean DEFAULT_USE_ADD_FIXED_PERCENTAGE = false;
    public static final int DEFAULT_ADD_FIXED_PERCENTAGE = 10;
    public static final int DEFAULT_ADD_RANDOM_PERCENTAGE1 = 5;
    public static final int DEFAULT_ADD_RANDOM_PERCENTAGE2 = 15;
    /** 2000-01-01 00:00:00 UTC. */
    public static final Date DEFAULT_FIXED_DATE = new Date(946684800000L);
    /** 1970-01-01 and 2030-01-01, UTC. */
    public static final Date DEFAULT_RANDOM_INF_DATE = new Date(0L);
    public static final Date DEFAULT_RANDOM_SUP_DATE = new Date(1893456000000L);
    public static final String DEFAULT_TIMEZONE = "GMT";

    /**
     * The private constructor means the class is only used through its static fields.
     */
    private AppWindow() {
    }
}
