package t3.utils.gui.preferences;

import java.util.Optional;

/**
 * Unit of the Collection history size limit; value is both the shown label and the stored form.
 */
public enum ProgressPanel
{
    MB("MB"),
    GB("GB");

    private final String value;

    private ProgressPanel(final String value)
    {
        this.value = value;
    }

    /**
     * Exact match on value; no match gives an empty Optional.
     */
    public static Optional<ProgressPanel> fromString(final String value)
    {
        for (final ProgressPanel next : values())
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
