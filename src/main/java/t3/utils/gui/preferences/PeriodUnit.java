/*
 * Units for a time period, each tied to the display text that also appears in setting strings.
 */
package t3.utils.gui.preferences;

import java.util.Optional;

public enum PeriodUnit
{
    DAY("Day(s)"),
    MONTH("Month(s)");

    final String value;

    private PeriodUnit(final String value)
    {
        this.value = value;
    }

    /**
     * Matches the exact, case-sensitive text; a null or unknown value gives an empty Optional.
     */
    public static Optional<PeriodUnit> fromString(final String value)
    {
        for (final PeriodUnit next : values())
        {
            if (next.value.equals(value))
            {
                return Optional.of(next);
            }
        }
        return Optional.empty();
    }

    public String getValue()
    {
        return value;
    }
}
