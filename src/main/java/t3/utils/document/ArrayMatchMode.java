package t3.utils.document;

/**
 * Which field names are merged into arrays: none, only names with an index in brackets, or
 * also names ending in ".n" or "_n".
 */
public enum ArrayMatchMode
{
    NONE("Don't create arrays"),
    EXACT("From a[0], a[1], ..."),
    ANY("From a[0], a.0, a_0, ...");

    private final String description;

    ArrayMatchMode(String description)
    {
        this.description = description;
    }

    public String getUserFriendlyDescription()
    {
        return description;
    }

    public static String getHelpText()
    {
        return "Merge fields with an array index in their names into arrays:\n\n"
            + "e.g. phone[0], phone[1] --> phone: [\"..\", \"..\"]";
    }
}
