/*
 * Preference tabs and the titles shown on them. Declaration order is not tab order, and MONGODUMP
 * and MONGORESTORE have no page of their own: PreferencesDialog opens the MONGOTOOLS tab for
 * either.
 */
package t3.utils.gui.preferences;

public enum PreferenceTab
{
    GENERAL("General"),
    INTELLISHELL("IntelliShell"),
    MONGOTOOLS("MongoDB Tools"),
    MONGODUMP("mongodump"),
    MONGORESTORE("mongorestore"),
    JDBC_DRIVERS("JDBC Drivers"),
    LEGACY_UUID("Legacy UUID"),
    BACKGROUND("Background"),
    NETWORK("Network"),
    APPEARANCE("Appearance"),
    SECURITY("Security"),
    KEYMAP("Keymap"),
    UPDATES("Online"),
    COLLECTION_HISTORY("Collection history");

    private final String name;

    private PreferenceTab(final String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
