/*
 * Holds an amount paired with a PeriodUnit and converts it to and from a settings string of the
 * form amount, colon, unit value.
 */
package t3.utils.gui.preferences;

import org.apache.commons.lang3.StringUtils;

public class TimePeriod
{
    public final int amount;
    public final PeriodUnit unit;

    public static boolean isDayUnit(final String value)
    {
        return PeriodUnit.DAY.getValue().equals(value);
    }

    public static boolean isMonthUnit(final String value)
    {
        return PeriodUnit.MONTH.getValue().equals(value);
    }

    public TimePeriod(final int amount, final PeriodUnit unit)
    {
        this.amount = amount;
        this.unit = unit;
    }

    public static String toSettingString(final TimePeriod period)
    {
        // For example, a TimePeriod(30, DAY) yields "30:" followed by DAY's value.
        return period.amount + ":" + period.unit.getValue();
    }

    /**
     * Parses format from: {@link TimePeriod#toSettingString}
     */
    public static TimePeriod parseSetting(final String settingString)
    {
        // A null, empty or whitespace-only string returns null instead of a period.
        if (StringUtils.isBlank(settingString))
        {
            return null;
        }
        final int semicolumn = settingString.indexOf(":");
        // With no colon, indexOf gives -1 and substring throws; a non-numeric amount throws
        // NumberFormatException.
        final int amount = Integer.parseInt(settingString.substring(0, semicolumn));
        // An unrecognised unit text falls back to DAY instead of failing.
        final PeriodUnit unit = PeriodUnit.fromString(settingString.substring(semicolumn + 1)).orElse(PeriodUnit.DAY);
        return new TimePeriod(amount, unit);
    }
}
