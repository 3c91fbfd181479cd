package t3.utils.gui.preferences;

import org.apache.commons.lang3.StringUtils;

/**
 * A size limit with its unit, stored as "value:unit value", for example 500 MB becomes "500:MB".
 */
public class CountRules
{
    public final int value;
    public final ProgressPanel unit;

    public CountRules(final int value, final ProgressPanel unit)
    {
        this.value = value;
        this.unit = unit;
    }

    public static boolean isMegabyteUnit(final String value)
    {
        return ProgressPanel.MB.getValue().equals(value);
    }

    public static boolean isGigabyteUnit(final String value)
    {
        return ProgressPanel.GB.getValue().equals(value);
    }

    public static String toSettingString(final CountRules count)
    {
        return count.value + ":" + count.unit.getValue();
    }

    /**
     * Parses {@link #toSettingString}; blank gives null, an unknown unit falls back to MB.
     */
    public static CountRules parseSetting(final String settingString)
    {
        if (StringUtils.isBlank(settingString))
        {
            return null;
        }
        final int colon = settingString.indexOf(':');
        final int value = Integer.parseInt(settingString.substring(0, colon));
        return new CountRules(value, ProgressPanel.fromString(settingString.substring(colon + 1)).orElse(ProgressPanel.MB));
    }
}
