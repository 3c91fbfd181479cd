/*
 * Two sort directions whose toString returns a display label. fromString maps such a label back to
 * its constant by exact string match.
 */
package app.eldanex.gui;

enum SortOrder
{
    NATURAL("Natural order"),REVERSE("Reverse order");




    private final String displayValue;

    private SortOrder(String displayValue) {
        this.displayValue = displayValue;
    }

    @Override
    public String toString()
    {
        return this.displayValue;
    }

    public static SortOrder fromString(final String so) {
        if (NATURAL.toString().equals(so))
        {
            return NATURAL;
        }
        if (REVERSE.toString().equals(so))
        {
            return REVERSE;
        }
        // Any other text, including null or a label in different casing, yields null rather than
        // an exception.
        return null;
    }


}
